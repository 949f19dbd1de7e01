/*
 * Sets up and runs a small, budget-capped integer bound propagation over a compiled graph's recipe
 * counts for a target amount plus seed goals. create refuses large or poorly funded inputs by
 * returning null, reserves memory, builds a RecipeCountModel and a propagation-only CountBounds,
 * and charges its setup work against the view's own allowance. Callers then call step until it
 * returns true and read blocked; close frees the bounds, the model and the reservation.
 */
package org.jallelor.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Bounded integer propagation over one amount-projected shell.
final class GraphViewBounds<K> implements AutoCloseable {
    private final PlanningBudget budget;
    private final long allowance;
    private long memory, work;
    private RecipeCountModel<K> model;
    private CountBounds bounds;
    private boolean complete, blocked;

    static <K> GraphViewBounds<K> create(GraphCompiler.Compiled<K> graph, K target,
            long amount, Map<K, Long> stock, Map<K, Long> seeds, Set<K> external,
            boolean force, PlanningBudget budget, long allowance) {
        // Refuses graphs over 64 recipes or 64 seeds, allowances under 1024, and budgets with
        // under 8192 work left.
        if (graph.recipes().size() > 64 || seeds.size() > 64 || allowance < 1_024
                || budget.remainingWork() < 8_192) {
            return null;
        }
        long started = budget.threadSearchWork();
        long ports = 0;
        for (var recipe : graph.recipes().values()) {
            budget.check();
            ports += (long) recipe.inputs().size() + recipe.outputs().size();
            // Stops counting as soon as total input and output ports exceed 256.
            if (ports > 256) {
                return null;
            }
        }
        // E.g. 10 recipes and 2 seeds reserve 512 + 320 + 384 = 1216 bytes; forcing production
        // adds 2*(128 + 960) = 2176.
        long bytes = 512 + 32L * graph.recipes().size() + 128L * (seeds.size() + 1);
        if (force && !external.contains(target)) {
            bytes += 2L * (128 + 96L * graph.recipes().size());
        }
        if (!budget.tryReserve(bytes)) {
            return null;
        }
        // Allowance is capped at 4096; building the view only after the reservation lets close
        // return those bytes on every later exit.
        var check = new GraphViewBounds<K>(budget, Math.min(4_096, allowance), bytes);
        try {
            Map<K, java.math.BigInteger> goals = new LinkedHashMap<>();
            for (var seed : seeds.entrySet()) {
                budget.check();
                goals.put(seed.getKey(), java.math.BigInteger.valueOf(seed.getValue()));
            }
            // A target that is also a seed gets the sum, e.g. seed 5 plus amount 3 gives goal 8.
            goals.merge(target, java.math.BigInteger.valueOf(amount), java.math.BigInteger::add);
            check.model = RecipeCountModel.forShell(List.copyOf(graph.recipes().values()),
                    goals, stock, external, budget);
            if (check.model != null && force && !external.contains(target)) {
                check.model.requireProduction(target, amount);
            }
            // Also gives up when setup alone used the whole allowance.
            if (check.model == null
                    || budget.threadSearchWork() - started >= check.allowance) {
                check.close();
                return null;
            }
            check.bounds = CountBounds.propagationOnly(check.model.recipes.size(),
                    check.model.constraints, budget);
            return check;
        } catch (RuntimeException | Error failure) {
            check.close();
            throw failure;
        } finally {
            // Runs on every exit, so setup work counts toward the allowance that step checks.
            check.work = budget.threadSearchWork() - started;
        }
    }

    private GraphViewBounds(PlanningBudget budget, long allowance, long memory) {
        this.budget = budget;
        this.allowance = allowance;
        this.memory = memory;
    }

    boolean step() {
        long before = budget.threadSearchWork();
        try {
            budget.checkpoint();
            if (complete) {
                return true;
            }
            // A blocked propagation wins; an exhausted allowance ends with blocked left false,
            // meaning undecided.
            if (bounds.blocked()) {
                complete = true;
                blocked = true;
            } else if (work >= allowance) {
                complete = true;
            } else if (bounds.step()) {
                blocked = bounds.blocked();
                complete = true;
            }
            return complete;
        } finally {
            // Adds this call's work, including the checkpoint, to the running total.
            work += budget.threadSearchWork() - before;
        }
    }

    boolean blocked() {
        return blocked;
    }

    @Override
    public void close() {
        if (bounds != null) {
            bounds.close();
        }
        if (model != null) {
            model.close();
        }
        bounds = null;
        model = null;
        budget.release(memory);
        memory = 0;
        // Marking complete makes any later step return true without touching the freed bounds.
        complete = true;
    }
}
