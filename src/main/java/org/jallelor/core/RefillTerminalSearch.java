/*
 * Builds a structural plan in bounded steps by treating every external and terminal key as
 * supplied, then reports the terminal amounts stock cannot cover. The first step() builds the
 * supplied set, a bounded GraphSupplyView and a structural-only CountDemandSearch; its feasible
 * proposal is re-run as an AllocationSearch.Candidate against the view's original recipes; then
 * the initial amounts are checked against stock, 32 at a time. A gap on a terminal key becomes a
 * deficit in the result's missing map, while a gap on any other non-external key ends the search
 * with no result. Callers step until true, read result() and close().
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/// Finds a bounded structural witness by treating terminal keys as supplied,
/// delegating to the count allocator and reporting the exact top-up needed
/// for terminal keys that stock does not cover.

final class RefillTerminalSearch<K> implements AutoCloseable {
    private final GraphCompiler<K> compiler;
    private final GraphPlan<K> original;
    private final Map<K, Long> stock;
    private final Set<K> external, terminal;
    private final Set<String> excluded;
    private final boolean force;
    private final PlanningBudget budget;
    /**
     * Work units from budget.threadWork(), capped at 4 × 1 048 576 and at a quarter of remaining
     * work; below 32 768 the search finishes at once with no result.
     */
    private final long allowance;
    private GraphSupplyView<K> view;
    private CountDemandSearch<K> search;
    private AllocationSearch.Candidate<K> restoring;
    private GraphPlan<K> proposal, result;
    private Set<K> supplied;
    private Map<K, BigInteger> deficits;
    private Iterator<Map.Entry<K, BigInteger>> funding;
    /**
     * work sums thread work across all calls; memory sums bytes from tryReserve and is released by
     * close().
     */
    private long work, memory;
    private boolean done;
    private Map<K, Long> requestedSeeds;

    RefillTerminalSearch(GraphCompiler<K> compiler, GraphPlan<K> original,
            Map<K, Long> stock, Set<K> external, Set<K> terminal,
            Set<String> excluded, boolean force, PlanningBudget budget) {
        this.compiler = compiler;
        this.original = original;
        this.stock = stock;
        this.external = external;
        this.terminal = terminal;
        this.excluded = excluded;
        this.force = force;
        this.budget = budget;
        this.requestedSeeds = original.seeds();
        allowance = Math.min(4L * 1_048_576L, budget.remainingWork() / 4);
    }

    /**
     * Overrides the seeds; must be set before the first step, since they are read when the count
     * search and candidate are built.
     */
    RefillTerminalSearch<K> requestedSeeds(Map<K, Long> seeds) {
        requestedSeeds = seeds;
        return this;
    }

    boolean step() {
        if (done) return true;
        // Thread work and failure detail at entry, so this call's cost can be counted and a memory
        // failure restored.
        long before = budget.threadWork();
        String failure = budget.failureDetail();
        try {
            budget.checkpoint();
            if (work >= allowance || allowance < 32_768) return finish();
            if (supplied == null) {
                long bytes = 1_024 + 96L * (external.size() + terminal.size());
                if (!budget.tryReserve(bytes)) return finish();
                memory += bytes;
                supplied = new java.util.LinkedHashSet<>(external);
                for (K key : terminal) {
                    // The remaining allowance includes work spent so far in this call.
                    if (remaining(before) <= 0) return finish();
                    budget.check();
                    supplied.add(key);
                }
                // A null view, such as when it cannot be built within the remaining work, ends the
                // search without a result.
                view = GraphSupplyView.bounded(compiler, supplied, budget, remaining(before));
                if (view == null) return finish();
                search = new CountDemandSearch<>(view.compiler(),
                        original.target(), original.amount(), stock, supplied,
                        requestedSeeds, excluded, original.preserveSeeds(), force, budget, System.nanoTime())
                        .structuralOnly(remaining(before));
                return false;
            }
            if (search != null) {
                if (!search.step()) return false;
                proposal = search.result();
                search.close();
                search = null;
                if (proposal == null || !proposal.feasible()) {
                    return finish();
                }
                // Re-runs the proposal's steps against the view's original recipes under the real
                // stock, seeds and supplied set.
                restoring = new AllocationSearch.Candidate<>(
                        proposal.steps(), view.originals(), original.target(),
                        original.amount(), stock, requestedSeeds, supplied,
                        original.preserveSeeds(), force, true, budget, System.nanoTime())
                        .startupCatalog(compiler.catalog(), excluded);
                return false;
            }
            if (restoring != null) {
                if (!restoring.step()) return false;
                proposal = restoring.plan;
                restoring.close();
                restoring = null;
                if (proposal == null || !proposal.feasible()) return finish();
                long bytes = 512 + 160L * proposal.initialExact().size();
                if (!budget.tryReserve(bytes)) return finish();
                memory += bytes;
                deficits = new java.util.LinkedHashMap<>();
                funding = proposal.initialExact().entrySet().iterator();
            }
            // Up to 32 entries per call: an initial 7 of a terminal key against stock 4 records a
            // deficit of 3, while the same gap on a non-terminal key ends the search with no
            // result.
            for (int scan = 0; scan < 32 && funding.hasNext(); scan++) {
                budget.check();
                var entry = funding.next();
                K key = entry.getKey();
                if (external.contains(key)) continue;
                BigInteger gap = entry.getValue().subtract(PlanningInventory.exactAmount(stock, key));
                if (gap.signum() <= 0) continue;
                if (terminal.contains(key)) deficits.put(key, gap); else return finish();
            }
            if (funding.hasNext()) return false;
            // With no deficits the plan is marked FEASIBLE_NOT_PROVEN_OPTIMAL; otherwise it keeps
            // the original's result kind.
            result = new GraphPlan<>(original.target(), original.amount(),
                    original.preserveSeeds(), proposal.steps(), proposal.recipes(),
                    proposal.initialExact(), proposal.seeds(), deficits,
                    deficits.isEmpty() ? GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL : original.result(),
                    budget.nodes(), original.planningNanos());
            return finish();
        } catch (PlanningBudget.Exhausted limit) {
            // Only memory-limit exhaustion is absorbed; any other limit propagates to the caller.
            if (limit.limit() != PlanningBudget.Limit.MEMORY_LIMIT) throw limit;
            budget.failureDetail(failure);
            return finish();
        } finally {
            // Counts this call's thread work even when it finishes or throws.
            work += budget.threadWork() - before;
        }
    }

    /**
     * Allowance 100 000, earlier work 60 000 and 10 000 spent in this call leave 30 000; never
     * below zero.
     */
    private long remaining(long before) {
        return Math.max(0, allowance - work - (budget.threadWork() - before));
    }

    private boolean finish() {
        done = true;
        budget.note("refill_terminal", "structural_witness=" + (result != null) + "; work=" + work);
        return true;
    }

    GraphPlan<K> result() { return result; }

    /**
     * Closes whichever children are still active and releases all reserved memory.
     */
    @Override public void close() {
        if (search != null) {
            search.close();
            search = null;
        }
        if (restoring != null) {
            restoring.close();
            restoring = null;
        }
        if (view != null) {
            view.close();
            view = null;
        }
        budget.release(memory);
        memory = 0;
    }
}
