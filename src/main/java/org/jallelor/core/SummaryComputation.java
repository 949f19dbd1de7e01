package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Budgeted computation of the SequenceSummary of a step tree. A Batch is its runs copies of one
 * run of the recipe, a Repeat its times copies of the body, and a Sequence its children composed
 * left to right. Finished Repeat and Sequence nodes are kept by instance identity, so a shared
 * node is summarized once; known summaries given at construction are used the same way.
 */
final class SummaryComputation<K> implements AutoCloseable {
    // A step handles about 64 units: one per node visited plus one per key composed.
    private static final int UNITS_PER_STEP = 64;
    private static final long FRAME_BYTES = 64L;
    // Counted as 128 bytes per entry across required, delta and peak, as callers retain them.
    private static final long ENTRY_BYTES = 128L;

    private final PlanStep steps;
    private final Map<String, GraphRecipe<K>> recipes;
    private final PlanningBudget budget;
    private final Map<PlanStep, SequenceSummary<K>> finished = new IdentityHashMap<>();
    private final Map<String, SequenceSummary<K>> runs = new HashMap<>();
    private final Deque<Frame<K>> stack = new ArrayDeque<>();
    private SequenceSummary<K> result;
    private boolean started;
    private long memory;

    SummaryComputation(PlanStep steps, Map<String, GraphRecipe<K>> recipes, PlanningBudget budget) {
        this(steps, recipes, budget, Map.of());
    }

    /**
     * known maps program instances to their summaries; any node of the tree that is one of those
     * instances (the root included) is not walked again.
     */
    SummaryComputation(PlanStep steps, Map<String, GraphRecipe<K>> recipes, PlanningBudget budget,
            Map<PlanStep, SequenceSummary<K>> known) {
        this.steps = steps;
        this.recipes = recipes;
        this.budget = budget;
        finished.putAll(known);
    }

    boolean step() {
        if (result != null) return true;
        if (!started) {
            budget.check();
            SequenceSummary<K> known = summaryOf(steps);
            if (known != null) {
                result = known;
                return true;
            }
            push(steps);
            started = true;
        }
        int units = 0;
        while (units < UNITS_PER_STEP && result == null) {
            budget.check();
            units++;
            Frame<K> frame = stack.peek();
            if (frame.step instanceof PlanStep.Sequence sequence) {
                if (frame.child == sequence.children().size()) {
                    finish(frame, frame.summary);
                    continue;
                }
                PlanStep child = sequence.children().get(frame.child);
                SequenceSummary<K> next = summaryOf(child);
                if (next == null) {
                    push(child);
                    continue;
                }
                units += compose(frame, next);
                frame.child++;
            } else {
                PlanStep.Repeat repeat = (PlanStep.Repeat) frame.step;
                SequenceSummary<K> body = summaryOf(repeat.body());
                if (body == null) {
                    push(repeat.body());
                    continue;
                }
                units += body.delta().size();
                budget.charge(body.delta().size());
                finish(frame, copies(body, BigInteger.valueOf(repeat.times())));
            }
        }
        return result != null;
    }

    /**
     * Null until step has returned true; stays readable after close.
     */
    SequenceSummary<K> result() {
        return result;
    }

    /**
     * The summary of a node that needs no walk: a known or finished node, or a Batch. Null for a
     * Repeat or Sequence not summarized yet.
     */
    private SequenceSummary<K> summaryOf(PlanStep step) {
        SequenceSummary<K> known = finished.get(step);
        if (known != null || !(step instanceof PlanStep.Batch batch)) return known;
        SequenceSummary<K> once = runs.get(batch.recipe());
        if (once == null) {
            GraphRecipe<K> recipe = recipes.get(batch.recipe());
            if (recipe == null) throw new IllegalArgumentException("Unknown recipe id " + batch.recipe());
            once = SequenceSummary.recipe(recipe);
            reserve(bytes(once));
            runs.put(batch.recipe(), once);
        }
        return copies(once, BigInteger.valueOf(batch.runs()));
    }

    private void push(PlanStep step) {
        reserve(FRAME_BYTES);
        stack.push(new Frame<>(step));
    }

    /**
     * Appends next to the frame's partial summary; returns the keys composed.
     */
    private int compose(Frame<K> frame, SequenceSummary<K> next) {
        int keys = frame.summary.delta().size() + next.delta().size();
        budget.charge(keys);
        // The first child's summary is taken as it is.
        SequenceSummary<K> composed = frame.child == 0 ? next : frame.summary.then(next);
        long size = bytes(composed);
        if (size > frame.bytes) reserve(size - frame.bytes);
        else release(frame.bytes - size);
        frame.bytes = size;
        frame.summary = composed;
        return keys;
    }

    /**
     * Pops the frame and records its summary under its node; the root's summary is the result.
     */
    private void finish(Frame<K> frame, SequenceSummary<K> summary) {
        long size = bytes(summary);
        if (size > frame.bytes) reserve(size - frame.bytes);
        else release(frame.bytes - size);
        stack.pop();
        release(FRAME_BYTES);
        finished.put(frame.step, summary);
        if (stack.isEmpty()) result = summary;
    }

    /**
     * n runs one after another. Example: required 5, delta -2 and n 3 give required
     * 5 + 2 * 2 = 9 and delta -6; a gaining key's peak grows by its delta per extra copy.
     */
    static <K> SequenceSummary<K> copies(SequenceSummary<K> once, BigInteger n) {
        if (n.signum() == 0) return SequenceSummary.empty();
        if (n.equals(BigInteger.ONE)) return once;
        BigInteger extra = n.subtract(BigInteger.ONE);
        Map<K, BigInteger> required = new LinkedHashMap<>();
        Map<K, BigInteger> delta = new LinkedHashMap<>();
        Map<K, BigInteger> peak = new LinkedHashMap<>();
        for (K key : once.keys()) {
            BigInteger change = once.delta(key);
            BigInteger need = once.required(key).add(extra.multiply(change.negate().max(BigInteger.ZERO)));
            BigInteger high = once.peak(key).add(extra.multiply(change.max(BigInteger.ZERO)));
            if (need.signum() > 0) required.put(key, need);
            delta.put(key, change.multiply(n));
            if (high.signum() > 0) peak.put(key, high);
        }
        return SequenceSummary.owned(required, delta, peak);
    }

    private static long bytes(SequenceSummary<?> summary) {
        return ENTRY_BYTES * ((long) summary.required().size() + summary.delta().size() + summary.peak().size());
    }

    private void reserve(long bytes) {
        budget.reserve(bytes);
        memory += bytes;
    }

    private void release(long bytes) {
        budget.release(bytes);
        memory -= bytes;
    }

    /**
     * Releases everything reserved; a second call releases nothing.
     */
    @Override
    public void close() {
        stack.clear();
        finished.clear();
        runs.clear();
        budget.release(memory);
        memory = 0L;
    }

    private static final class Frame<K> {
        final PlanStep step;
        SequenceSummary<K> summary = SequenceSummary.empty();
        int child;
        long bytes;

        Frame(PlanStep step) {
            this.step = step;
        }
    }
}
