/*
 * Tries to rebuild a refill plan with the same seeds that needs less missing input, within a small
 * share of the work budget. For up to four keys missing two or more units, one unit less is held
 * and a demand expansion runs. Its word is assembled into a plan, and a proposal with the original
 * seeds is compared with the original. The first proposal that improves missing input becomes the
 * result, and a frontier then weighs it against the original and each of its alternatives. Any
 * stage resumes across step() calls, and close() releases the stages and reserved memory.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Bounded search for a refill plan with the same seeds that needs less missing input. */
final class RefillRescheduling<K> implements AutoCloseable {
    private final GraphPlan<K> original;
    private GraphPlan<K> result;
    private final Map<K, Long> stock;
    private final Set<K> external;
    private final Collection<GraphRecipe<K>> available;
    private final Set<String> excluded;
    private final boolean force;
    private final PlanningBudget budget;
    private final String failure;
    private final long allowance;
    private long work;
    private long memory;
    private Iterator<K> missing;
    private Map<K, BigInteger> held;
    private Map<K, BigInteger> goals;
    private DemandExpansion<K> searching;
    private AllocationSearch.Candidate<K> assembling;
    private RefillFrontier.Comparison<K> comparing;
    private RefillFrontier<K> frontier;
    private Iterator<GraphPlan<K>> options;
    private GraphPlan<K> proposal;
    private boolean done;
    private int attempts;

    RefillRescheduling(GraphPlan<K> plan, Map<K, Long> stock, Set<K> external,
            boolean force, boolean ignoreTargetStock, PlanningBudget budget) {
        this(plan, stock, external, force, ignoreTargetStock,
                plan.recipes().values(), Set.of(), budget);
    }

    RefillRescheduling(GraphPlan<K> plan, Map<K, Long> stock, Set<K> external,
            boolean force, boolean ignoreTargetStock,
            Collection<GraphRecipe<K>> available, Set<String> excluded,
            PlanningBudget budget) {
        this.result = plan;
        this.original = plan;
        this.stock = ignoreTargetStock && stock.containsKey(plan.target())
                ? PlanningInventory.withAmount(stock, plan.target(), BigInteger.ZERO)
                : stock;
        this.external = external;
        this.force = force;
        this.budget = budget;
        this.available = available;
        this.excluded = excluded;
        failure = budget.failureDetail();
        // Work cap of one eighth of the remaining budget, at most 16,384; work compares thread
        // work spent here against it.
        allowance = Math.min(16_384, budget.remainingWork() / 8);
        missing = plan.missingExact().keySet().iterator();
        // Nothing is tried without seeds, with more than 256 recipes, or with an allowance under
        // 512; result then stays the original plan.
        done = plan.seeds().isEmpty() || plan.recipes().size() > 256 || allowance < 512;
    }

    boolean step() {
        if (done) return true;
        long before = budget.threadWork();
        try {
            budget.checkpoint();
            if (work >= allowance) return finish();
            // Stages are checked latest first, so the stage in progress resumes and earlier stages
            // aren't restarted.
            if (frontier != null) {
                if (!frontier.step()) return false;
                result = frontier.result();
                if (options.hasNext()) {
                    frontier.offer(options.next().withAlternatives(List.of()));
                    return false;
                }
                return finish();
            }
            if (comparing != null) {
                if (!comparing.step()) return false;
                if (comparing.improvesMissing()) {
                    // An infeasible proposal keeps the original's result value.
                    result = GraphPlan.ownedRefill(proposal, proposal.steps(),
                            proposal.recipes(), proposal.initialExact(),
                            proposal.missingExact(), proposal.feasible()
                                    ? proposal.result() : original.result(),
                            budget.nodes());
                    // The frontier starts with the accepted plan, then gets the original and, one
                    // per finished frontier run, each original alternative with its alternatives
                    // stripped.
                    frontier = new RefillFrontier<>(result, budget);
                    options = original.alternatives().iterator();
                    frontier.offer(original.withAlternatives(List.of()));
                    budget.note("refill_reschedule",
                            "verified_finite_bill; reduced_seed_rounding");
                    return false;
                }
                comparing = null;
                proposal = null;
            }
            if (assembling != null) {
                if (!assembling.step()) return false;
                proposal = assembling.plan;
                assembling.close();
                assembling = null;
                // Only proposals with exactly the original seeds are compared; any other proposal
                // is dropped and the next key is tried.
                if (proposal != null && proposal.seeds().equals(original.seeds())) {
                    comparing = new RefillFrontier.Comparison<>(proposal, original, budget);
                } else {
                    proposal = null;
                }
                return false;
            }
            if (searching != null) {
                if (!searching.step()) return false;
                PlanStep word = searching.result();
                searching.close();
                searching = null;
                if (word != null) {
                    assembling = new AllocationSearch.Candidate<>(word, original.recipes(),
                            original.target(), original.amount(), stock, original.seeds(),
                            external, original.preserveSeeds(), force, true, budget,
                            System.nanoTime())
                            .startupCatalog(available, excluded);
                }
                return false;
            }
            // Each step starts at most one search; the loop resumes on later calls until four
            // attempts are used.
            while (missing.hasNext() && attempts < 4) {
                budget.check();
                K key = missing.next();
                // Keys missing at most one unit are skipped and use no attempt.
                if (original.missingExact().get(key).compareTo(BigInteger.ONE) <= 0) continue;
                // Held amounts are built once, on the first attempt; if that fails, the search
                // ends with the original plan.
                if (held == null && !prepare()) return finish();
                attempts++;
                BigInteger available = held.getOrDefault(key, BigInteger.ZERO);
                held.put(key, available.subtract(BigInteger.ONE));
                try {
                    // Search with one unit less of this key held; the amount is restored afterwards.
                    searching = new DemandExpansion<>(
                            original.recipes(), held, goals, budget)
                            .externallySupplied(external).protectFinalGoals();
                } finally {
                    held.put(key, available);
                }
                return false;
            }
            return finish();
        } catch (PlanningBudget.Exhausted limit) {
            budget.failureDetail(failure);
            return finish();
        } finally {
            // Runs even when a stage throws, so the allowance always sees this call's work.
            work += budget.threadWork() - before;
        }
    }

    /**
     * Returns false for batch-sensitive inputs or a refused reservation. Memory scales with seeds
     * plus recipe inputs, e.g. 2 seeds and recipes with 3 and 4 inputs give support 10 and 512 +
     * 3,840 bytes.
     */
    private boolean prepare() {
        long support = original.seeds().size() + 1L;
        for (GraphRecipe<K> recipe : original.recipes().values()) {
            budget.check();
            if (recipe.batchSensitiveInputs()) return false;
            support += recipe.inputs().size();
        }
        long bytes = 512 + support * 384;
        if (!budget.tryReserve(bytes)) return false;
        memory += bytes;
        held = new LinkedHashMap<>();
        goals = new LinkedHashMap<>();
        for (GraphRecipe<K> recipe : original.recipes().values()) {
            for (K key : recipe.inputs().keySet()) fund(key);
        }
        for (Map.Entry<K, Long> seed : original.seeds().entrySet()) {
            fund(seed.getKey());
            goals.put(seed.getKey(), BigInteger.valueOf(seed.getValue()));
        }
        fund(original.target());
        // Example: a target seed of 5, with force and target stock 8, and an amount of 3 gives a
        // target goal of 11.
        BigInteger reserve = goals.getOrDefault(original.target(), BigInteger.ZERO);
        if (force) reserve = reserve.max(PlanningInventory.exactAmount(stock, original.target()));
        goals.put(original.target(), reserve.add(BigInteger.valueOf(original.amount())));
        return true;
    }

    private void fund(K key) {
        budget.check();
        // The first amount funded for a key wins; later calls leave it unchanged.
        if (held.containsKey(key)) return;
        // External keys hold the plan's initial amount; others hold stock plus the missing amount.
        held.put(key, external.contains(key)
                ? original.initialExact().getOrDefault(key, BigInteger.ZERO)
                : PlanningInventory.exactAmount(stock, key)
                        .add(original.missingExact().getOrDefault(key, BigInteger.ZERO)));
    }

    private boolean finish() {
        done = true;
        return true;
    }

    GraphPlan<K> result() {
        return result;
    }

    @Override
    public void close() {
        if (searching != null) { searching.close(); searching = null; }
        if (assembling != null) { assembling.close(); assembling = null; }
        goals = null;
        held = null;
        comparing = null;
        proposal = null;
        frontier = null;
        options = null;
        budget.release(memory);
        memory = 0;
    }
}
