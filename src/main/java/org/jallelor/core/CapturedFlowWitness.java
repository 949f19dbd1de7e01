package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns exact firing counts of captured variants into a verified plan that fires every variant
 * exactly its count. The counts are ordered by a schedule, the schedule is assembled against the
 * stock and verified, and under force production must be proved as well. A rejected schedule asks
 * the scheduler for another order. result() is null when no order is found.
 */
final class CapturedFlowWitness<K> implements AutoCloseable {
    private final long started = System.nanoTime();
    private final List<GraphRecipe<K>> recipes;
    private final Map<String, BigInteger> counts;
    private final K target;
    private final long amount;
    private final Map<K, Long> stock;
    private final Map<K, Long> seeds;
    private final Set<K> external;
    private final boolean preserve;
    private final boolean force;
    private final PlanningBudget budget;
    private final Map<String, GraphRecipe<K>> active = new LinkedHashMap<>();
    private RecipeCountModel<K> model;
    private CountSchedule<K> schedule;
    private AllocationSearch.Candidate<K> assembly;
    private PlanVerification<K> verification;
    private ForceCraftProof<K> production;
    private GraphPlan<K> result;
    private long memory;
    private boolean done;

    CapturedFlowWitness(List<GraphRecipe<K>> recipes, Map<String, BigInteger> counts, K target, long amount,
            Map<K, Long> stock, Set<K> external, Map<K, Long> seeds, boolean preserve, boolean force,
            PlanningBudget budget) {
        this.recipes = recipes;
        this.counts = counts;
        this.target = target;
        this.amount = amount;
        this.stock = stock;
        this.external = external;
        this.seeds = seeds;
        this.preserve = preserve;
        this.force = force;
        this.budget = budget;
    }

    /**
     * One stage per call: model, schedule, assembly, verification, then the force proof. Returns
     * true once result() is final.
     */
    boolean step() {
        if (done) return true;
        budget.checkpoint();
        if (model == null) return schedule();
        if (production != null) {
            if (!production.step()) return false;
            return production.proved() ? accept() : finish();
        }
        if (verification != null) {
            if (!verification.step()) return false;
            if (!force) return accept();
            production = new ForceCraftProof<>(assembly.plan, verification, seeds, budget);
            return false;
        }
        if (assembly != null) {
            if (!assembly.step()) return false;
            if (assembly.plan != null) {
                verification = new PlanVerification<>(assembly.plan, budget, assembly);
                return false;
            }
            // A schedule the stock cannot carry is rejected, and the scheduler tries another order.
            assembly.close();
            assembly = null;
            if (!schedule.retryAfterRejectedWitness()) return finish();
            return false;
        }
        if (!schedule.step()) return false;
        if (schedule.result() != CountSchedule.Result.WITNESS) return finish();
        assembly = new AllocationSearch.Candidate<>(schedule.witness(), active, target, amount, stock, seeds,
                external, preserve, force, false, budget, started);
        return false;
    }

    /**
     * Only recipes with a positive count take part. The schedule keeps its state after a witness,
     * so a rejected witness can be retried.
     */
    private boolean schedule() {
        var bytes = 512L + 128L * counts.size();
        if (!budget.tryReserve(bytes)) return finish();
        memory += bytes;
        var columns = new ArrayList<GraphRecipe<K>>();
        for (var recipe : recipes) {
            budget.check();
            var count = counts.getOrDefault(recipe.id(), BigInteger.ZERO);
            if (count.signum() <= 0) continue;
            columns.add(recipe);
            active.put(recipe.id(), recipe);
        }
        model = RecipeCountModel.forShell(columns, Map.of(), stock, external, budget);
        if (model == null) return finish();
        var values = new BigInteger[columns.size()];
        for (var i = 0; i < values.length; i++) {
            budget.check();
            values[i] = counts.get(columns.get(i).id());
        }
        schedule = new CountSchedule<>(model, values, budget).retainWitnessForAssembly();
        return false;
    }

    private boolean accept() {
        result = assembly.plan;
        budget.note("candidate_flow", "verified; recipes=" + active.size());
        return finish();
    }

    private boolean finish() {
        done = true;
        closeStages();
        return true;
    }

    /** A verified plan, or null when no executable order was found. */
    GraphPlan<K> result() {
        return result;
    }

    private void closeStages() {
        if (production != null) production.close();
        production = null;
        if (verification != null) verification.close();
        verification = null;
        if (assembly != null) assembly.close();
        assembly = null;
        if (schedule != null) schedule.close();
        schedule = null;
        if (model != null) model.close();
        active.clear();
        budget.release(memory);
        memory = 0;
    }

    @Override
    public void close() {
        // The result is kept, so it stays readable after close.
        closeStages();
        done = true;
    }
}
