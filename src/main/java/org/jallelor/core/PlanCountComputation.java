package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts how often each recipe id runs in a step tree: a Batch adds its runs times the product of
 * the enclosing Repeat counts. Ids come in order of first run; ids that never run are left out.
 * It reserves no budget memory, so nobody needs to close it.
 */
final class PlanCountComputation {
    // A counting step visits at most 32 nodes.
    private static final int NODES_PER_STEP = 32;

    private final Deque<Frame> stack = new ArrayDeque<>();
    private final Map<String, BigInteger> counts = new LinkedHashMap<>();
    private Map<String, BigInteger> result;

    PlanCountComputation(PlanStep steps) {
        stack.push(new Frame(steps, BigInteger.ONE));
    }

    /**
     * A null budget counts without charging. Returns true once every node has been visited.
     */
    boolean step(PlanningBudget budget) {
        if (result != null) return true;
        for (int visits = 0; visits < NODES_PER_STEP && !stack.isEmpty(); visits++) {
            if (budget != null) budget.check();
            Frame frame = stack.peek();
            if (frame.step instanceof PlanStep.Sequence sequence) {
                if (frame.child < sequence.children().size()) {
                    stack.push(new Frame(sequence.children().get(frame.child++), frame.times));
                } else {
                    stack.pop();
                }
            } else if (frame.step instanceof PlanStep.Repeat repeat) {
                stack.pop();
                // A zero-times repeat runs nothing, so its body is skipped.
                if (repeat.times() > 0L) {
                    stack.push(new Frame(repeat.body(), frame.times.multiply(BigInteger.valueOf(repeat.times()))));
                }
            } else {
                stack.pop();
                PlanStep.Batch batch = (PlanStep.Batch) frame.step;
                if (batch.runs() > 0L) {
                    counts.merge(batch.recipe(), frame.times.multiply(BigInteger.valueOf(batch.runs())), BigInteger::add);
                }
            }
        }
        if (!stack.isEmpty()) return false;
        result = Collections.unmodifiableMap(counts);
        return true;
    }

    /**
     * Null until step has returned true.
     */
    Map<String, BigInteger> result() {
        return result;
    }

    private static final class Frame {
        final PlanStep step;
        final BigInteger times;
        int child;

        Frame(PlanStep step, BigInteger times) {
            this.step = step;
            this.times = times;
        }
    }
}
