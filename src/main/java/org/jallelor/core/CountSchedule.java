package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders given recipe counts into a plan that the model's stock can carry, one forward pass per
 * step() call. A pass visits the recipes of the current group in order and runs each as large a
 * batch as the held amounts allow. The witness runs every recipe with a positive count exactly
 * that many times and no other recipe.
 */
final class CountSchedule<K> implements AutoCloseable {
    enum Result { WITNESS, NO_WITNESS }

    private static final int PASSES = 512;

    private final RecipeCountModel<K> model;
    private final PlanningBudget budget;
    private final BigInteger[] counts;
    private final int[] order;
    private final int[] components;
    private final boolean balanced;
    private final boolean compact;
    private final int limit;
    private final long allowance;
    /** Recipe indexes with a positive count, in base order. */
    private final int[] positive;
    private final List<SequenceSummary<K>> summaries = new ArrayList<>();
    private final Map<K, BigInteger> held = new HashMap<>();
    private final List<PlanStep> program = new ArrayList<>();
    /** Positions into positive in pass order, and the component of each. */
    private int[] active, group;
    private BigInteger[] remaining;
    private CountScheduleWord<K> word;
    private int rotation, passes, start, end;
    /** Fixed bytes held until close, and bytes of the program, given back on a retry. */
    private long work, memory, programMemory;
    private boolean retained, done;
    private Result result;
    private PlanStep witness;

    CountSchedule(RecipeCountModel<K> model, BigInteger[] counts, PlanningBudget budget) {
        this(model, counts, budget, false);
    }

    /**
     * A plain schedule over all recipes in index order. Compact collapses repeated blocks of
     * passes into repeats, which counts far beyond the pass limit need.
     */
    CountSchedule(RecipeCountModel<K> model, BigInteger[] counts, PlanningBudget budget, boolean compact) {
        this(model, counts, null, null, false, compact, PASSES, budget);
    }

    /** Passes visit the recipes in the given order, a permutation of recipe indexes. */
    static <K> CountSchedule<K> preferred(RecipeCountModel<K> model, BigInteger[] counts, int[] order, PlanningBudget budget) {
        return new CountSchedule<>(model, counts, order.clone(), null, false, true, PASSES, budget);
    }

    static <K> CountSchedule<K> componentOrdered(RecipeCountModel<K> model, BigInteger[] counts, int[] components, PlanningBudget budget) {
        return componentOrdered(model, counts, components, budget, PASSES);
    }

    /**
     * Runs the components one after another in ascending number, each to completion; numbers are
     * topological, upstream first.
     */
    static <K> CountSchedule<K> componentOrdered(RecipeCountModel<K> model, BigInteger[] counts, int[] components,
            PlanningBudget budget, int limit) {
        return new CountSchedule<>(model, counts, null, components.clone(), false, true, limit, budget);
    }

    /**
     * Every pass visits all components in ascending number, and each recipe runs at most its
     * share of what is left over the passes left, so recipes sharing cyclic stock advance
     * together instead of one draining it.
     */
    static <K> CountSchedule<K> componentBalanced(RecipeCountModel<K> model, BigInteger[] counts, int[] components,
            PlanningBudget budget, int limit) {
        return new CountSchedule<>(model, counts, null, components.clone(), true, true, limit, budget);
    }

    private CountSchedule(RecipeCountModel<K> model, BigInteger[] counts, int[] order, int[] components,
            boolean balanced, boolean compact, int limit, PlanningBudget budget) {
        this.model = model;
        this.budget = budget;
        this.counts = counts.clone();
        this.order = order;
        this.components = components;
        this.balanced = balanced;
        this.compact = compact;
        this.limit = limit;
        // An eighth of the remaining work, at most 1,048,576. For example, 800,000 remaining gives
        // 100,000.
        allowance = Math.min(1_048_576L, budget.remainingWork() / 8L);
        int size = 0;
        long ports = 0;
        int[] base = order == null ? new int[counts.length] : order;
        if (order == null) for (int i = 0; i < base.length; i++) base[i] = i;
        int[] selected = new int[base.length];
        for (int index : base) {
            budget.check();
            // A negative count cannot be scheduled.
            if (this.counts[index].signum() < 0) { size = 0; done = true; break; }
            if (this.counts[index].signum() == 0) continue;
            selected[size++] = index;
            GraphRecipe<K> recipe = model.recipes.get(index);
            ports += (long) recipe.inputs().size() + recipe.outputs().size();
        }
        positive = Arrays.copyOf(selected, size);
        if (done) { result = Result.NO_WITNESS; return; }
        // For 10 recipes with 30 ports: 2,048 + 1,920 + 3,840 = 7,808 bytes. If refused, the
        // first step ends without a witness and close releases nothing.
        long bytes = 2_048L + 192L * size + 128L * ports;
        if (!budget.tryReserve(bytes)) { done = true; result = Result.NO_WITNESS; return; }
        memory = bytes;
        for (int index : positive) summaries.add(SequenceSummary.recipe(model.recipes.get(index)));
    }

    /**
     * Keeps the search state after a witness, so a rejected witness can be retried in another
     * order until close.
     */
    CountSchedule<K> retainWitnessForAssembly() {
        retained = true;
        return this;
    }

    /** Does one pass; returns true once finished, with or without a witness. */
    boolean step() {
        if (done) return true;
        long before = budget.threadWork();
        try {
            if (active == null) reset();
            if (work >= allowance) return finish(Result.NO_WITNESS, "allowance");
            if (start == active.length) return finish(Result.WITNESS, "complete");
            if (passes >= limit) return finish(Result.NO_WITNESS, "pass_limit");
            return pass();
        } finally {
            work += budget.threadWork() - before;
        }
    }

    private boolean pass() {
        List<PlanStep> batches = new ArrayList<>();
        BigInteger[] used = new BigInteger[positive.length];
        Arrays.fill(used, BigInteger.ZERO);
        SequenceSummary<K> summary = SequenceSummary.empty();
        for (int position = start; position < end; position++) {
            int local = active[position];
            if (remaining[local].signum() == 0) continue;
            SequenceSummary<K> unit = summaries.get(local);
            BigInteger runs = remaining[local];
            // A balanced pass runs at most ceil(remaining / passes left), at least 1: 10 left
            // over 4 passes gives 3.
            if (balanced) runs = CheckedAmounts.ceilDiv(runs, BigInteger.valueOf(limit - passes));
            for (K key : unit.keys()) {
                budget.check();
                if (model.external.contains(key)) continue;
                BigInteger available = held.getOrDefault(key, BigInteger.ZERO);
                BigInteger need = unit.required(key);
                if (available.compareTo(need) < 0) { runs = BigInteger.ZERO; break; }
                BigInteger change = unit.delta(key);
                // With 10 held, 4 required and a loss of 3 per run, (10-4)/3+1 = 3 runs, leaving 1.
                if (change.signum() < 0) runs = runs.min(available.subtract(need).divide(change.negate()).add(BigInteger.ONE));
            }
            if (runs.signum() == 0) continue;
            add(unit, runs);
            remaining[local] = remaining[local].subtract(runs);
            used[local] = runs;
            GraphRecipe<K> recipe = model.recipes.get(positive[local]);
            batches.add(PlanStep.batch(recipe.id(), runs));
            if (compact) summary = summary.then(SummaryComputation.copies(unit, runs));
        }
        // A pass that runs nothing is stuck, and so is the schedule.
        if (batches.isEmpty()) return finish(Result.NO_WITNESS, "stuck");
        long bytes = 64L + 48L * batches.size();
        if (!budget.tryReserve(bytes)) return finish(Result.NO_WITNESS, "workspace");
        programMemory += bytes;
        program.addAll(batches);
        passes++;
        if (compact) {
            CountScheduleWord.Jump<K> jump = word.observe(new PlanStep.Sequence(batches), summary, used, remaining, held, model.external);
            if (jump != null) {
                // The block ran once already; the jump appends its further copies.
                program.add(PlanStep.repeat(jump.body(), jump.copies()));
                for (int local = 0; local < remaining.length; local++) {
                    budget.check();
                    remaining[local] = remaining[local].subtract(jump.counts()[local].multiply(jump.copies()));
                }
                for (Map.Entry<K, BigInteger> change : jump.summary().delta().entrySet()) {
                    budget.check();
                    if (!model.external.contains(change.getKey())) held.merge(change.getKey(), change.getValue().multiply(jump.copies()), BigInteger::add);
                }
                word.reset();
            }
        }
        advance();
        return start == active.length && finish(Result.WITNESS, "complete");
    }

    /** Adds the net change of runs copies of unit to the held amounts. */
    private void add(SequenceSummary<K> unit, BigInteger runs) {
        for (Map.Entry<K, BigInteger> change : unit.delta().entrySet()) {
            budget.check();
            if (!model.external.contains(change.getKey())) held.merge(change.getKey(), change.getValue().multiply(runs), BigInteger::add);
        }
    }

    /**
     * Moves start past finished components. Outside component order one group holds every
     * recipe.
     */
    private void advance() {
        while (start < active.length) {
            boolean finished = true;
            for (int position = start; position < end && finished; position++) {
                budget.check();
                finished = remaining[active[position]].signum() == 0;
            }
            if (!finished) return;
            start = end;
            end = groupEnd(start);
        }
    }

    private int groupEnd(int from) {
        if (components == null || balanced) return active.length;
        int to = from;
        while (to < active.length && group[to] == group[from]) to++;
        return to;
    }

    /** Starts the search over in the current rotation. */
    private void reset() {
        int n = positive.length;
        Integer[] sorted = new Integer[n];
        for (int i = 0; i < n; i++) sorted[i] = (i + rotation) % n;
        // Sorting is stable, so recipes of one component keep the rotated base order.
        if (components != null) Arrays.sort(sorted, Comparator.comparingInt(local -> components[positive[local]]));
        active = new int[n];
        group = new int[n];
        remaining = new BigInteger[n];
        for (int i = 0; i < n; i++) {
            active[i] = sorted[i];
            group[i] = components == null ? 0 : components[positive[sorted[i]]];
            remaining[i] = counts[positive[i]];
        }
        held.clear();
        for (int local = 0; local < n; local++) {
            for (K key : summaries.get(local).keys()) {
                budget.check();
                if (!model.external.contains(key) && !held.containsKey(key)) held.put(key, PlanningInventory.exactAmount(model.stock, key));
            }
        }
        program.clear();
        passes = 0;
        start = 0;
        end = groupEnd(0);
        if (compact) {
            if (word != null) word.close();
            word = new CountScheduleWord<>(summaries, remaining, budget);
        }
        witness = null;
        result = null;
    }

    private boolean finish(Result outcome, String reason) {
        done = true;
        result = outcome;
        if (outcome == Result.WITNESS) witness = new PlanStep.Sequence(program);
        budget.note("count_schedule", "result=" + outcome + "; reason=" + reason + "; passes=" + passes
                + "; steps=" + program.size());
        // Without retention the working state goes at once.
        if (!retained && word != null) { word.close(); word = null; }
        return true;
    }

    Result result() { return result; }

    /** The same instance on every call, kept valid after close. */
    PlanStep witness() { return witness; }

    /**
     * After a rejected witness, starts over in the next rotation of the pass order, at most one
     * per recipe after the first. Returns false when none is left or the state was not retained.
     */
    boolean retryAfterRejectedWitness() {
        if (!retained || result != Result.WITNESS || rotation + 1 >= positive.length) return false;
        rotation++;
        done = false;
        budget.release(programMemory);
        programMemory = 0;
        reset();
        return true;
    }

    int completedPasses() { return passes; }

    /**
     * Releases the reservations; the witness stays valid. Zeroing memory makes a second close
     * release nothing.
     */
    @Override
    public void close() {
        if (word != null) word.close();
        word = null;
        done = true;
        budget.release(memory + programMemory);
        memory = programMemory = 0;
    }
}
