/*
 * Searches for a schedule that fires each recipe its given number of times, and learns from
 * rejected witnesses by reordering recipes. create builds a count model over the recipes with
 * positive counts. Callers then drive step until it returns true, read witness, and may call
 * reject, preferBefore or beginFeedback. A preferred, order-driven schedule is tried first, with
 * an ordinary schedule as the fallback. All work is capped by a node allowance taken from the
 * shared budget, and close releases the model, the schedules and the reserved memory.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/** Incremental schedule search with bounded order learning. */
final class StateScheduleRepair<K> implements AutoCloseable {

    private final PlanningBudget budget;
    /**
     * Budget node count at creation; work done by this search is measured from here.
     */
    private final long started;
    /**
     * At most 32,768 nodes, and at most one sixteenth of the remaining work.
     */
    private final long allowance;
    private long memory;
    private RecipeCountModel<K> model;
    private CountSchedule<K> schedule;
    private CountSchedule<K> preferred;
    /**
     * Target firing count for each recipe, indexed like model.recipes.
     */
    private BigInteger[] counts;
    /**
     * Permutation of recipe indices guiding the preferred schedule; index 0 is tried first.
     */
    private int[] order;
    /**
     * Bit i of predecessors[j] means recipe i should come before recipe j, so at most 64 recipes
     * are supported.
     */
    private long[] predecessors;
    /**
     * Order saved before hint ranking replaced it, or null when the current order is not
     * hint-ranked.
     */
    private int[] unhintedOrder;
    private boolean preferredWitness;
    private boolean ordinaryDone;
    private boolean feedbackTried;
    private boolean hintsTried;
    private boolean hintedWitness;
    /**
     * Witnesses counted toward the limit of 8 that reject and beginFeedback enforce.
     */
    private int candidates;
    private PlanStep witness;

    private StateScheduleRepair(PlanningBudget budget) {
        this.budget = budget;
        started = budget.nodes();
        allowance = Math.min(32_768L, budget.remainingWork() / 16L);
    }

    /**
     * Returns null when the input is too large, the budget is too small, fewer than two recipes
     * have positive counts, or no model can be built.
     */
    static <K> StateScheduleRepair<K> create(Map<String, GraphRecipe<K>> recipes, Map<String, BigInteger> counts,
            Map<K, Long> stock, Set<K> external, String preferred, PlanningBudget budget) {
        // Returns null before anything is reserved.
        if (counts.size() > 128 || budget.remainingWork() < 16_384L) return null;
        var work = new StateScheduleRepair<K>(budget);
        var retained = false;
        try {
            var bytes = 512L + 128L * counts.size();
            for (var count : counts.values()) {
                budget.check();
                bytes += (count.bitLength() + 7L) / 8L;
            }
            if (!budget.tryReserve(bytes)) return null;
            work.memory = bytes;
            long ports = 0;
            var active = new ArrayList<GraphRecipe<K>>();
            for (var value : counts.entrySet()) {
                budget.check();
                if (value.getValue().signum() <= 0) continue;
                var recipe = recipes.get(value.getKey());
                ports += recipe.inputs().size() + recipe.outputs().size();
                if (ports > 2_048) return null;
                // The preferred recipe goes to index 0, so the identity order tries it first.
                if (recipe.id().equals(preferred)) active.add(0, recipe);
                else active.add(recipe);
            }
            if (active.size() < 2) return null;
            work.model =
                    RecipeCountModel.forShell(active, Map.of(), stock, external, budget);
            if (work.model == null) return null;
            work.counts = new BigInteger[active.size()];
            work.order = new int[active.size()];
            for (var index = 0; index < work.counts.length; index++) {
                budget.check();
                work.counts[index] = counts.get(active.get(index).id());
                work.order[index] = index;
            }
            work.preferred = CountSchedule.preferred(work.model, work.counts, work.order, budget);
            retained = true;
            return work;
        } finally {
            if (!retained) work.close();
        }
    }

    /**
     * Returns false while more work remains, and true once witness() holds a result or null for
     * none.
     */
    boolean step() {
        budget.checkpoint();
        if (!available()) {
            witness = null;
            return true;
        }
        if (preferred != null) {
            // While the preferred schedule is still running, the ordinary one is not started.
            if (!preferred.step()) return false;
            witness = preferred.result() == CountSchedule.Result.WITNESS ? preferred.witness() : null;
            if (witness != null) {
                preferredWitness = true;
                // A witness found under a hint-ranked order is flagged and left out of the
                // candidate count.
                hintedWitness = unhintedOrder != null;
                if (!hintedWitness) candidates++;
                return true;
            }
            preferred.close();
            preferred = null;
            // A failed hint-ranked order falls back once to the order that was in use before
            // ranking.
            if (unhintedOrder != null) {
                order = unhintedOrder;
                unhintedOrder = null;
                preferred = CountSchedule.preferred(model, counts, order, budget);
                return false;
            }
        }
        if (ordinaryDone) {
            witness = null;
            return true;
        }
        // The ordinary schedule is created lazily, only after the preferred schedule is exhausted
        // or dropped.
        if (schedule == null) {
            schedule = new CountSchedule<>(model, counts, budget).retainWitnessForAssembly();
        }
        if (!schedule.step()) return false;
        witness = schedule.result() == CountSchedule.Result.WITNESS ? schedule.witness() : null;
        preferredWitness = false;
        if (witness != null) candidates++;
        return true;
    }

    /**
     * Discards the current witness and prepares another search. blocked names the recipe to move
     * to the front. Returns false once the allowance or eight candidates are used up, or when no
     * search remains.
     */
    boolean reject(String blocked) {
        witness = null;
        if (!available() || candidates >= 8) return false;
        if (preferredWitness) {
            preferred.close();
            preferred = null;
        } else if (schedule != null) {
            ordinaryDone = !schedule.retryAfterRejectedWitness();
        }
        if (hintedWitness) {
            hintedWitness = false;
            order = unhintedOrder;
            unhintedOrder = null;
            preferred = CountSchedule.preferred(model, counts, order, budget);
            return true;
        }
        var changed = false;
        // Starts at index 1 because a recipe already at index 0 needs no move. For example, order
        // [2,0,1] with recipe 1 blocked becomes [1,2,0].
        for (var index = 1; blocked != null && index < order.length; index++) {
            budget.check();
            if (!model.recipes.get(order[index]).id().equals(blocked)) continue;
            var selected = order[index];
            System.arraycopy(order, 0, order, 1, index);
            order[0] = selected;
            changed = true;
            break;
        }
        if (rankWithHints()) changed = true;
        if (changed) {
            preferred = CountSchedule.preferred(model, counts, order, budget);
            return true;
        }
        // With no new order, only the ordinary schedule's retry can still produce a witness.
        return !ordinaryDone;
    }

    /**
     * Records that one recipe should precede another. Returns true only for a new constraint
     * between two distinct known recipes.
     */
    boolean preferBefore(String before, String after) {
        if (!available() || order.length > 64 || before.equals(after)) return false;
        var from = -1;
        var to = -1;
        for (var index = 0; index < model.recipes.size(); index++) {
            budget.check();
            var id = model.recipes.get(index).id();
            if (id.equals(before)) from = index;
            if (id.equals(after)) to = index;
        }
        if (from < 0 || to < 0) return false;
        if (predecessors == null) {
            var bytes = 128L + 32L * order.length;
            if (!budget.tryReserve(bytes)) return false;
            memory += bytes;
            predecessors = new long[order.length];
        }
        // from and to are model indices, which are the same values that order holds.
        var bit = 1L << from;
        if ((predecessors[to] & bit) != 0L) return false;
        predecessors[to] |= bit;
        return true;
    }

    /**
     * Grants a one-time node allowance for feedback, or 0 when that is not possible. For example,
     * with an allowance of 32,768 and 20,000 nodes used, the grant is (12,768 / 4) = 3,192.
     */
    long beginFeedback(int minimumCandidates) {
        if (feedbackTried
                || !available()
                || candidates < minimumCandidates
                || candidates >= 8
                || order.length > 64) return 0L;
        feedbackTried = true;
        // Grants below 256 nodes are treated as not worth starting.
        var limit = Math.min(4_096L, (allowance - (budget.nodes() - started)) / 4L);
        return limit >= 256L ? limit : 0L;
    }

    /**
     * Runs at most once: it topologically sorts the order under the recorded predecessors, and at
     * each position takes the earliest recipe in the current order whose predecessors are all
     * placed.
     */
    private boolean rankWithHints() {
        if (predecessors == null || hintsTried || !available()) return false;
        hintsTried = true;
        var ranked = new int[order.length];
        // Java masks shift distances to six bits, so 1L << 64 equals 1. The full 64-bit mask is
        // therefore written as -1.
        var remaining = order.length == 64 ? -1L : (1L << order.length) - 1L;
        var changed = false;
        for (var position = 0; position < order.length; position++) {
            if (!available()) return false;
            var next = -1;
            // Scanning the current order keeps the ranking stable. For example, [0,1,2] with 2
            // required before 0 becomes [1,2,0].
            for (var index : order) {
                budget.check();
                if ((remaining & (1L << index)) != 0L
                        && (predecessors[index] & remaining) == 0L) {
                    next = index;
                    break;
                }
            }
            // A cycle in the constraints leaves no eligible recipe, and the order is kept
            // unchanged.
            if (next < 0) return false;
            ranked[position] = next;
            remaining &= ~(1L << next);
            changed |= next != order[position];
        }
        if (changed) {
            unhintedOrder = order;
            order = ranked;
        }
        return changed;
    }

    /**
     * The search is available only while the model exists and the nodes used since creation stay
     * under the allowance.
     */
    private boolean available() {
        return model != null && budget.nodes() - started < allowance;
    }

    PlanStep witness() { return witness; }

    @Override
    public void close() {
        if (schedule != null) schedule.close();
        schedule = null;
        if (preferred != null) preferred.close();
        preferred = null;
        if (model != null) model.close();
        model = null;
        predecessors = null;
        unhintedOrder = null;
        budget.release(memory);
        memory = 0L;
        witness = null;
    }
}
