package org.jallelor.core;

import java.util.Map;
import java.util.Set;

/**
 * The planning work: compiles the graph of a goal, checks its count bounds when it may scout, and
 * solves it into a plan. A graph the bounds find blocked is still solved, for its exact missing
 * amounts, but not scouted with the count search. No refill expansion is started here.
 */
final class GraphPlanningWork<K> implements AutoCloseable {
    private final GraphCompiler<K> compiler;
    private final K target;
    private final long amount;
    private final Map<K, Long> stock;
    private final Set<K> external;
    private final Map<K, Long> seeds;
    private final Set<String> excluded;
    private final boolean preserve, force, scout;
    private final CatalystPolicy policy;
    private final PlanningBudget budget;
    private final long started;
    private GraphCompilation<K> compiling;
    private GraphCompiler.Compiled<K> graph;
    private long graphMemory;
    private GraphViewBounds<K> checking;
    private GraphSolve<K> solving;
    private GraphPlan<K> result;

    /**
     * A work over compiler with the given producer preferences. With scout, a graph the bounds do
     * not block may have its infeasible plan retried by the count search.
     */
    GraphPlanningWork(GraphCompiler<K> compiler, K target, long amount, Map<K, Long> stock,
            Set<K> external, Map<K, Long> seeds, Set<String> excluded, boolean preserve,
            boolean force, CatalystPolicy policy, PlanningBudget budget, long started,
            Map<K, Integer> preferences, boolean scout) {
        this.compiler = compiler;
        this.target = target;
        this.amount = amount;
        this.stock = stock;
        this.external = external;
        this.seeds = seeds;
        this.excluded = excluded;
        this.preserve = preserve;
        this.force = force;
        this.policy = policy;
        this.budget = budget;
        this.started = started;
        this.scout = scout;
        compiling = compiler.begin(target, seeds.keySet(), preferences, excluded, budget);
    }

    /**
     * Plans goal's target, amount, seeds and seed preservation on compiler, with external keys
     * unlimited and catalysts from stock. The goal is only a carrier; its steps are not used.
     */
    static <K> GraphPlanningWork<K> refillView(GraphCompiler<K> compiler, GraphPlan<K> goal,
            Map<K, Long> stock, Set<K> external, Set<String> excluded, boolean force,
            PlanningBudget budget) {
        return new GraphPlanningWork<>(compiler, goal.target(), goal.amount(), stock, external,
                goal.seeds(), excluded, goal.preserveSeeds(), force, CatalystPolicy.STOCK, budget,
                System.nanoTime(), Map.of(), true);
    }

    /// Advances the current stage by one step; true once the plan is ready.
    boolean step() {
        if (result != null) {
            return true;
        }
        if (solving != null) {
            if (!solving.step()) {
                return false;
            }
            result = solving.result();
            solving.close();
            solving = null;
            return true;
        }
        if (checking != null) {
            if (!checking.step()) {
                return false;
            }
            boolean blocked = checking.blocked();
            checking.close();
            checking = null;
            solve(scout && !blocked);
            return false;
        }
        if (!compiling.step()) {
            return false;
        }
        graph = compiling.result();
        compiling.close();
        compiling = null;
        // Held until close.
        budget.reserve(graph.estimatedBytes());
        graphMemory = graph.estimatedBytes();
        // The check only decides whether to scout. Without one the graph counts as not blocked.
        checking = scout ? GraphViewBounds.create(graph, target, amount, stock, seeds, external,
                force, budget, 4_096L) : null;
        if (checking == null) {
            solve(scout);
        }
        return false;
    }

    private void solve(boolean scout) {
        solving = new GraphSolve<>(graph, target, amount, stock, external, seeds, preserve, force,
                budget, started, policy, stock)
                .startupCatalog(compiler.catalog(), excluded);
        if (scout) {
            solving.scoutRegions();
        }
    }

    /// Never null once step() has returned true.
    GraphPlan<K> result() {
        return result;
    }

    @Override
    public void close() {
        if (compiling != null) {
            compiling.close();
            compiling = null;
        }
        if (checking != null) {
            checking.close();
            checking = null;
        }
        if (solving != null) {
            solving.close();
            solving = null;
        }
        graph = null;
        budget.release(graphMemory);
        graphMemory = 0;
    }
}
