package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The count integer program of a recipe shell. Column j counts the runs of recipes.get(j); row i
 * is the balance of rowKeys.get(i): consumption minus production is at most stock minus goal.
 * Callers mutate constraints and goals in place and restore them before close.
 */
final class RecipeCountModel<K> implements AutoCloseable {
    final List<GraphRecipe<K>> recipes;
    final List<K> keys;
    final Map<K, Integer> ids;
    final List<K> rowKeys;
    final List<ExactLinearProgram.Constraint> constraints;
    final Map<K, BigInteger> goals;
    final Map<K, Long> stock;
    final Set<K> external;
    final PlanningBudget budget;
    private long memory;

    private RecipeCountModel(List<GraphRecipe<K>> recipes, List<K> keys, Map<K, Integer> ids,
            List<K> rowKeys, List<ExactLinearProgram.Constraint> constraints, Map<K, BigInteger> goals,
            Map<K, Long> stock, Set<K> external, PlanningBudget budget, long memory) {
        this.recipes = recipes;
        this.keys = keys;
        this.ids = ids;
        this.rowKeys = rowKeys;
        this.constraints = constraints;
        this.goals = goals;
        this.stock = stock;
        this.external = external;
        this.budget = budget;
        this.memory = memory;
    }

    /**
     * Models every recipe that can take part in making target: the producers of the goal keys,
     * then of their inputs, breadth-first, each recipe once and excluded ids skipped. Goals are the
     * seeds with amount added to the target's. A forced, non-external target must be produced for
     * the full amount. Returns null when the memory reservation is refused.
     */
    static <K> RecipeCountModel<K> create(GraphCompiler<K> compiler, K target, long amount,
            Map<K, Long> stock, Map<K, Long> seeds, Set<K> external, Set<String> excluded,
            boolean force, PlanningBudget budget) {
        Map<K, BigInteger> goals = new LinkedHashMap<>();
        for (Map.Entry<K, Long> seed : seeds.entrySet()) {
            budget.check();
            goals.put(seed.getKey(), BigInteger.valueOf(seed.getValue()));
        }
        // Seed 5 and amount 3 on the target give goal 8.
        goals.merge(target, BigInteger.valueOf(amount), BigInteger::add);
        List<GraphRecipe<K>> recipes = new ArrayList<>();
        Set<GraphRecipe<K>> taken = new HashSet<>();
        Set<K> reached = new HashSet<>(goals.keySet());
        ArrayDeque<K> pending = new ArrayDeque<>(goals.keySet());
        while (!pending.isEmpty()) {
            K key = pending.removeFirst();
            budget.check();
            if (external.contains(key)) continue;
            for (GraphRecipe<K> recipe : compiler.producers(key)) {
                budget.check();
                if (excluded.contains(recipe.id()) || !taken.add(recipe)) continue;
                recipes.add(recipe);
                for (K input : recipe.inputs().keySet()) {
                    budget.check();
                    if (reached.add(input)) pending.addLast(input);
                }
            }
        }
        RecipeCountModel<K> model = forShell(recipes, goals, stock, external, budget);
        if (model != null && force && !external.contains(target)) model.requireProduction(target, amount);
        return model;
    }

    /**
     * Models exactly the given recipes, in the given order. Returns null when the memory
     * reservation is refused.
     */
    static <K> RecipeCountModel<K> forShell(List<GraphRecipe<K>> recipes, Map<K, BigInteger> goals,
            Map<K, Long> stock, Set<K> external, PlanningBudget budget) {
        long ports = 0;
        for (GraphRecipe<K> recipe : recipes) {
            budget.check();
            ports += (long) recipe.inputs().size() + recipe.outputs().size();
        }
        // For 10 recipes, 30 ports and 2 goals: 1,024 + 1,920 + 4,800 + 192 = 7,936 bytes, plus
        // room for one more row.
        long bytes = 1_024L + 192L * recipes.size() + 160L * ports + 96L * goals.size();
        if (!budget.tryReserve(bytes)) return null;
        try {
            Map<K, Integer> ids = new LinkedHashMap<>();
            List<K> keys = new ArrayList<>();
            for (GraphRecipe<K> recipe : recipes) {
                for (K key : recipe.inputs().keySet()) index(ids, keys, key, budget);
                for (K key : recipe.outputs().keySet()) index(ids, keys, key, budget);
            }
            for (K key : goals.keySet()) index(ids, keys, key, budget);
            // Every non-external key owns a row, in key order.
            Map<K, Integer> rows = new LinkedHashMap<>();
            List<K> rowKeys = new ArrayList<>();
            for (K key : keys) {
                budget.check();
                if (external.contains(key)) continue;
                rows.put(key, rowKeys.size());
                rowKeys.add(key);
            }
            List<TreeMap<Integer, BigInteger>> terms = new ArrayList<>();
            for (int i = 0; i < rowKeys.size(); i++) terms.add(new TreeMap<>());
            for (int j = 0; j < recipes.size(); j++) {
                GraphRecipe<K> recipe = recipes.get(j);
                Set<K> touched = new LinkedHashSet<>(recipe.inputs().keySet());
                touched.addAll(recipe.outputs().keySet());
                for (K key : touched) {
                    budget.check();
                    Integer row = rows.get(key);
                    if (row == null) continue;
                    // Each input counts net of configuration inputs, plus reusable inputs, as in
                    // QuantityPotential's certificate; outputs count negative. Catalysts net to
                    // zero and are left out.
                    BigInteger coefficient = BigInteger.valueOf(recipe.inputs().getOrDefault(key, 0L))
                            .subtract(BigInteger.valueOf(recipe.configurationInputs().getOrDefault(key, 0L)))
                            .add(BigInteger.valueOf(recipe.reusableInputs().getOrDefault(key, 0L)))
                            .subtract(BigInteger.valueOf(recipe.outputs().getOrDefault(key, 0L)));
                    if (coefficient.signum() != 0) terms.get(row).put(j, coefficient);
                }
            }
            List<ExactLinearProgram.Constraint> constraints = new ArrayList<>();
            for (int i = 0; i < rowKeys.size(); i++) {
                budget.check();
                K key = rowKeys.get(i);
                // Stock 10 and goal 3 give upper 7: the recipes may consume 7 on net.
                constraints.add(new ExactLinearProgram.Constraint(terms.get(i),
                        PlanningInventory.exactAmount(stock, key).subtract(goals.getOrDefault(key, BigInteger.ZERO))));
            }
            RecipeCountModel<K> model = new RecipeCountModel<>(List.copyOf(recipes), Collections.unmodifiableList(keys),
                    Collections.unmodifiableMap(ids), Collections.unmodifiableList(rowKeys), constraints,
                    new LinkedHashMap<>(goals), stock, external, budget, bytes);
            // The model now owns the reservation.
            bytes = 0;
            return model;
        } finally {
            budget.release(bytes);
        }
    }

    private static <K> void index(Map<K, Integer> ids, List<K> keys, K key, PlanningBudget budget) {
        budget.check();
        if (ids.putIfAbsent(key, keys.size()) == null) keys.add(key);
    }

    BigInteger goal(K key) {
        return goals.getOrDefault(key, BigInteger.ZERO);
    }

    /**
     * Appends a keyless row: the recipes must produce at least amount of key on net, whatever the
     * stock. rowKeys is unchanged.
     */
    void requireProduction(K key, long amount) {
        int row = rowKeys.indexOf(key);
        Map<Integer, BigInteger> terms = row < 0 ? Map.of() : constraints.get(row).terms();
        constraints.add(new ExactLinearProgram.Constraint(terms, BigInteger.valueOf(amount).negate()));
    }

    /**
     * Zeroing memory makes a second close release nothing.
     */
    @Override
    public void close() {
        budget.release(memory);
        memory = 0;
    }
}
