package org.jallelor.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Producer order by a structural cost, worked out eagerly within a work allowance. A key held in
 * stock or external costs 0; any other key costs the least, over its producers, of 1 plus the
 * costs of the producer's inputs, and a key with no producer cannot be made. Costs are relaxed
 * round by round, so cycles settle. Keys not ranked when the allowance runs out keep the
 * compiler's order.
 */
final class GraphSourceRanking<K> implements AutoCloseable {

    /// The cost of a key that cannot be made; sums saturate at it.
    private static final long UNAVAILABLE = Long.MAX_VALUE;

    private final GraphCompiler<K> compiler;
    private final PlanningBudget budget;
    /// Cost per ranked key.
    private final Map<K, Long> costs = new HashMap<>();
    private long memory;

    private GraphSourceRanking(GraphCompiler<K> compiler, PlanningBudget budget) {
        this.compiler = compiler;
        this.budget = budget;
    }

    /// Ranks every key the target's producers reach.
    static <K> GraphSourceRanking<K> create(GraphCompiler<K> compiler, Map<K, Long> stock,
            Set<K> external, K target, boolean force, PlanningBudget budget, long maximumWork) {
        return ranked(compiler, stock, external, target, force, budget, maximumWork,
                Integer.MAX_VALUE);
    }

    /// Ranks only the target's neighbourhood: its producers and their direct inputs.
    static <K> GraphSourceRanking<K> createLocal(GraphCompiler<K> compiler, Map<K, Long> stock,
            Set<K> external, K target, boolean force, PlanningBudget budget, long maximumWork) {
        return ranked(compiler, stock, external, target, force, budget, maximumWork, 1);
    }

    /// The caller never receives a ranking that fails, so it releases its reservations first.
    private static <K> GraphSourceRanking<K> ranked(GraphCompiler<K> compiler, Map<K, Long> stock,
            Set<K> external, K target, boolean force, PlanningBudget budget, long maximumWork,
            int depth) {
        var ranking = new GraphSourceRanking<K>(compiler, budget);
        try {
            ranking.rank(stock, external, target, force, maximumWork, depth);
            return ranking;
        } catch (RuntimeException | Error failure) {
            ranking.close();
            throw failure;
        }
    }

    /**
     * Discovers keys breadth-first up to depth, then relaxes their costs until they settle. A key
     * past the depth costs 0 when held and 1 otherwise. Work stops at maximumWork, counted in the
     * calling thread's work; a refused reservation stops discovery.
     */
    private void rank(Map<K, Long> stock, Set<K> external, K target, boolean force,
            long maximumWork, int depth) {
        long started = budget.threadWork();
        List<K> keys = new ArrayList<>();
        Map<K, Integer> depths = new HashMap<>();
        ArrayDeque<K> pending = new ArrayDeque<>();
        depths.put(target, 0);
        pending.add(target);
        while (!pending.isEmpty() && budget.threadWork() - started < maximumWork) {
            budget.check();
            if (!budget.tryReserve(96)) {
                break;
            }
            memory += 96;
            K key = pending.removeFirst();
            int level = depths.get(key);
            // Under force the target's own stock does not count.
            boolean held = external.contains(key) || (!force || !key.equals(target))
                    && PlanningInventory.exactAmount(stock, key).signum() > 0;
            if (held || level == depth) {
                costs.put(key, held ? 0L : 1L);
                continue;
            }
            costs.put(key, UNAVAILABLE);
            keys.add(key);
            for (GraphRecipe<K> producer : compiler.producers(key)) {
                for (K input : producer.inputs().keySet()) {
                    budget.check();
                    if (depths.putIfAbsent(input, level + 1) == null) {
                        pending.addLast(input);
                    }
                }
            }
        }
        // Keys still queued are not ranked. Relaxation goes deepest first, so inputs settle
        // before the keys made from them.
        boolean changed = true;
        while (changed && budget.threadWork() - started < maximumWork) {
            changed = false;
            for (int i = keys.size() - 1; i >= 0; i--) {
                K key = keys.get(i);
                long best = costs.get(key);
                for (GraphRecipe<K> producer : compiler.producers(key)) {
                    best = Math.min(best, cost(producer));
                }
                if (best < costs.get(key)) {
                    costs.put(key, best);
                    changed = true;
                }
            }
        }
    }

    /// 1 plus the costs of the recipe's inputs; an input not ranked counts as 1.
    private long cost(GraphRecipe<K> recipe) {
        long total = 1;
        for (K input : recipe.inputs().keySet()) {
            budget.check();
            long cost = costs.getOrDefault(input, 1L);
            total = cost == UNAVAILABLE || total > UNAVAILABLE - cost ? UNAVAILABLE : total + cost;
        }
        return total;
    }

    /**
     * The compiler's producers of key, cheapest first; ties keep the compiler's order. Excluded
     * recipes are kept. The flag is false at every call site and does not change the order.
     */
    List<GraphRecipe<K>> sources(K key, boolean flag) {
        List<GraphRecipe<K>> producers = compiler.producers(key);
        if (!costs.containsKey(key) || producers.size() < 2) {
            return producers;
        }
        Map<GraphRecipe<K>, Long> scores = new IdentityHashMap<>();
        for (GraphRecipe<K> producer : producers) {
            scores.put(producer, cost(producer));
        }
        List<GraphRecipe<K>> sorted = new ArrayList<>(producers);
        sorted.sort(Comparator.comparing(scores::get));
        return sorted;
    }

    @Override
    public void close() {
        costs.clear();
        budget.release(memory);
        memory = 0;
    }
}
