package org.jallelor.core;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Plans an amount of one key from a given stock. Each trial compiles and solves the graph; when a
 * trial gives no feasible plan, the next one pins another producer of the target, in the order of
 * the ranking, up to maximumTrials trials in all. The ranking is asked for only when a second
 * trial is due, and is not closed here.
 */
final class GraphStockViewWork<K> implements AutoCloseable {
    private final GraphCompiler<K> compiler;
    private final K target;
    private final long amount;
    private final Map<K, Long> stock;
    private final Set<K> external;
    private final Map<K, Long> seeds;
    private final Set<String> excluded;
    private final boolean preserve, force;
    private final CatalystPolicy policy;
    private final PlanningBudget budget;
    private final long started;
    private final int maximumTrials;
    private final Supplier<GraphSourceRanking<K>> ranking;
    private int trials;
    private Iterator<GraphRecipe<K>> alternatives;
    private GraphRecipe<K> firstChoice;
    private GraphPlanningWork<K> trial;
    private GraphPlan<K> result;
    private boolean done;

    GraphStockViewWork(GraphCompiler<K> compiler, K target, long amount, Map<K, Long> stock,
            Set<K> external, Map<K, Long> seeds, Set<String> excluded, boolean preserve,
            boolean force, CatalystPolicy policy, PlanningBudget budget, long started,
            int maximumTrials, Supplier<GraphSourceRanking<K>> ranking) {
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
        this.maximumTrials = maximumTrials;
        this.ranking = ranking;
    }

    /// Advances the current trial by one step; true once a plan is found or the trials are spent.
    boolean step() {
        if (done) {
            return true;
        }
        if (trial == null) {
            return begin();
        }
        if (!trial.step()) {
            return false;
        }
        GraphPlan<K> plan = trial.result();
        trial.close();
        trial = null;
        if (plan.feasible()) {
            result = plan;
            done = true;
        }
        return done;
    }

    /**
     * Starts the next trial. The first keeps the compiler's order, which selects the first
     * producer that is not excluded; each later one pins the next ranked producer other than that
     * one. A pinned rank counts only producers that are not excluded, in the compiler's order.
     */
    private boolean begin() {
        if (trials == maximumTrials) {
            done = true;
            return true;
        }
        Map<K, Integer> preferences = Map.of();
        if (trials > 0) {
            if (alternatives == null) {
                int allowed = 0;
                for (GraphRecipe<K> producer : compiler.producers(target)) {
                    budget.check();
                    if (!excluded.contains(producer.id())) {
                        firstChoice = firstChoice == null ? producer : firstChoice;
                        allowed++;
                    }
                }
                if (allowed < 2) {
                    done = true;
                    return true;
                }
                alternatives = ranking.get().sources(target, false).iterator();
            }
            GraphRecipe<K> pinned = null;
            while (pinned == null && alternatives.hasNext()) {
                budget.check();
                GraphRecipe<K> next = alternatives.next();
                if (next != firstChoice && !excluded.contains(next.id())) {
                    pinned = next;
                }
            }
            if (pinned == null) {
                done = true;
                return true;
            }
            int rank = 0;
            for (GraphRecipe<K> producer : compiler.producers(target)) {
                budget.check();
                if (producer == pinned) {
                    break;
                }
                if (!excluded.contains(producer.id())) {
                    rank++;
                }
            }
            preferences = Map.of(target, rank);
        }
        trials++;
        // A stock witness stays cheap, so the count search is not scouted.
        trial = new GraphPlanningWork<>(compiler, target, amount, stock, external, seeds, excluded,
                preserve, force, policy, budget, started, preferences, false);
        return false;
    }

    /// A feasible plan, or null.
    GraphPlan<K> result() {
        return result;
    }

    @Override
    public void close() {
        if (trial != null) {
            trial.close();
            trial = null;
        }
        done = true;
    }
}
