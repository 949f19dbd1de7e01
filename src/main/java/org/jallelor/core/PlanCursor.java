package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Walks a plan word batch by batch in execution order. A repeat whose body reduces to one batch
 * is presented as that batch with all its runs when they fit in a long. Repeats of any other body
 * are mixed loops, whose iteration starts can be reported and skipped.
 */
final class PlanCursor {
    /** One loop activation and the iterations it had not started when the boundary was taken. */
    static final class LoopBoundary {
        private final Frame activation;
        private final long remaining;

        private LoopBoundary(Frame activation, long remaining) {
            this.activation = activation;
            this.remaining = remaining;
        }

        long remaining() { return remaining; }

        boolean sameLoop(LoopBoundary other) { return other != null && other.activation == activation; }
    }

    /**
     * A sequence or repeat being walked. index is the child or the iteration in progress. For a
     * repeat, mark holds the dispatch count when that iteration began.
     */
    private static final class Frame {
        final PlanStep step;
        final long size;
        final boolean mixed;
        long index;
        long mark;
        boolean active = true;

        Frame(PlanStep step, long mark) {
            this.step = step;
            this.mark = mark;
            if (step instanceof PlanStep.Repeat repeat) {
                size = repeat.times();
                mixed = size >= 2 && !reduces(repeat.body());
            } else {
                size = ((PlanStep.Sequence) step).children().size();
                mixed = false;
            }
        }

        PlanStep child() {
            return step instanceof PlanStep.Repeat repeat ? repeat.body()
                    : ((PlanStep.Sequence) step).children().get((int) index);
        }
    }

    private final List<Frame> stack = new ArrayList<>();
    private final boolean mixedLoops;
    private PlanStep.Batch current;
    // Counts dispatches and skips, so a frame whose mark equals it has dispatched nothing of its
    // iteration.
    private long dispatches;

    PlanCursor(PlanStep word) {
        mixedLoops = mixed(word);
        seek(word);
    }

    /** The next batch with the runs of it not yet dispatched, or null once the word is done. */
    PlanStep.Batch current() { return current; }

    /** Marks runs runs of the current batch as done, between 1 and current().runs(). */
    void dispatched(long runs) {
        dispatches++;
        long left = current.runs() - runs;
        if (left > 0) current = new PlanStep.Batch(current.recipe(), left);
        else seek(null);
    }

    boolean hasMixedLoops() { return mixedLoops; }

    /**
     * The outermost mixed loop whose iteration starts exactly here, or null. Each frame inspected
     * costs one check.
     */
    LoopBoundary loopBoundary(PlanningBudget budget) {
        if (current == null) return null;
        for (var frame : stack) {
            budget.check();
            if (frame.mixed && frame.mark == dispatches) return new LoopBoundary(frame, frame.size - frame.index);
        }
        return null;
    }

    /** Whether some iteration of that loop activation is still to be dispatched or skipped. */
    boolean insideLoop(LoopBoundary boundary) {
        return boundary != null && boundary.activation.active;
    }

    /**
     * Skips iterations whole iterations, right after loopBoundary returned boundary. The cursor then
     * stands at the start of the next iteration, or after the loop.
     */
    void skipLoop(LoopBoundary boundary, long iterations) {
        dispatches++;
        var frame = boundary.activation;
        while (stack.getLast() != frame) stack.removeLast().active = false;
        frame.index += iterations - 1;
        seek(null);
    }

    /**
     * Walks down from step, or on from the top frame when step is null, to the next batch with runs.
     * Zero-run batches, zero-times repeats and empty sequences are passed over.
     */
    private void seek(PlanStep step) {
        while (true) {
            if (step != null) {
                var batch = single(step);
                if (batch == null) {
                    var frame = new Frame(step, dispatches);
                    if (frame.size > 0) {
                        stack.add(frame);
                        step = frame.child();
                        continue;
                    }
                } else if (batch.runs() > 0) {
                    current = batch;
                    return;
                }
                step = null;
                continue;
            }
            if (stack.isEmpty()) {
                current = null;
                return;
            }
            var top = stack.getLast();
            if (++top.index < top.size) {
                top.mark = dispatches;
                step = top.child();
            } else stack.removeLast().active = false;
        }
    }

    /**
     * The one batch that step reduces to through single-child sequences and repeats, with all its
     * runs, or null when it holds several batches or more runs than a long.
     */
    private static PlanStep.Batch single(PlanStep step) {
        var factor = BigInteger.ONE;
        while (!(step instanceof PlanStep.Batch)) {
            if (step instanceof PlanStep.Repeat repeat) {
                factor = factor.multiply(BigInteger.valueOf(repeat.times()));
                step = repeat.body();
            } else {
                var children = ((PlanStep.Sequence) step).children();
                if (children.size() != 1) return null;
                step = children.getFirst();
            }
        }
        var batch = (PlanStep.Batch) step;
        var runs = factor.multiply(BigInteger.valueOf(batch.runs()));
        return runs.compareTo(ExactAmounts.LONG_MAX) > 0 ? null : new PlanStep.Batch(batch.recipe(), runs.longValueExact());
    }

    /** Whether step is one batch under single-child sequences and repeats. */
    private static boolean reduces(PlanStep step) {
        while (!(step instanceof PlanStep.Batch)) {
            if (step instanceof PlanStep.Repeat repeat) step = repeat.body();
            else {
                var children = ((PlanStep.Sequence) step).children();
                if (children.size() != 1) return false;
                step = children.getFirst();
            }
        }
        return true;
    }

    /** Whether the word holds a repeat of at least two iterations whose body is not one batch. */
    private static boolean mixed(PlanStep word) {
        Set<PlanStep> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        var pending = new ArrayList<PlanStep>();
        pending.add(word);
        while (!pending.isEmpty()) {
            var step = pending.removeLast();
            if (!seen.add(step)) continue;
            if (step instanceof PlanStep.Repeat repeat) {
                if (repeat.times() >= 2 && !reduces(repeat.body())) return true;
                pending.add(repeat.body());
            } else if (step instanceof PlanStep.Sequence sequence) pending.addAll(sequence.children());
        }
        return false;
    }
}
