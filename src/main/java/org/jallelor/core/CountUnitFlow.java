/*
 * Decides whether a recipe model is only a chain of unit conversions ending in the target, where
 * net production of the target settles the plan. Each recipe may fully consume at most one
 * material and must then produce exactly one new material; inputs returned in the same amount
 * count as catalysts. Batch amounts per material are gathered in one shared map and must agree
 * across recipes, and the target's amount must be exactly one. A memory reservation sized by the
 * key count is held for the whole check and released in the finally block.
 */
package org.jallelor.core;

import java.util.HashMap;
import java.util.Map;

/** Recognizes recipe flows that only convert one material unit into another. */
final class CountUnitFlow {
    private CountUnitFlow() {}

    /**
     * Returns false, not an exception, when the reservation fails or any recipe breaks the shape;
     * only a fully matching model gets the note and true.
     */
    static <K> boolean requiresNetProduction(RecipeCountModel<K> model, K target) {
        PlanningBudget budget = model.budget;
        long memory = 1024L + 256L * model.keys.size(); if (!budget.tryReserve(memory)) return false;
        try {
        Map<K, Long> unit = new HashMap<>();
        Map<K, Long> catalysts = new HashMap<>();
        for (GraphRecipe<K> recipe : model.recipes) {
            budget.check();
            if (recipe.batchSensitiveInputs()) return false;
            K source = null, destination = null;
            for (Map.Entry<K, Long> input : recipe.inputs().entrySet()) {
                budget.check();
                long output = recipe.outputs().getOrDefault(input.getKey(), 0L);
                // An input returned in equal amount is a catalyst, keeping the largest amount any
                // recipe holds because stock must cover that. A partial consumption, or a second
                // consumed material in one recipe, rejects the model.
                if (output == input.getValue()) catalysts.merge(input.getKey(), input.getValue(), Math::max);
                else if (output == 0 && source == null) {
                    source = input.getKey();
                    if (!unit(unit, source, input.getValue())) return false;
                } else return false;
            }
            for (Map.Entry<K, Long> output : recipe.outputs().entrySet()) {
                budget.check();
                // Catalyst keys also appear among outputs; any other input key with an output was
                // already rejected above, so only new materials reach the destination check.
                if (recipe.inputs().containsKey(output.getKey())) continue;
                if (destination != null) return false;
                destination = output.getKey();
                if (!unit(unit, destination, output.getValue())) return false;
            }
            // A recipe that consumes without producing, or produces from nothing, rejects; a
            // recipe with only catalysts passes.
            if ((source == null) != (destination == null)) return false;
        }
        // Example: 2 A to 3 B and 3 B to 1 C give unit A=2, B=3, C=1, so target C passes;
        // Long.equals also rejects a target that no recipe moves.
        if (!Long.valueOf(1L).equals(unit.get(target))) return false;
        for (K key : unit.keySet()) {
            budget.check();
            if (!key.equals(target) && model.goal(key).signum() > 0) return false;
        }
        for (Map.Entry<K, Long> catalyst : catalysts.entrySet()) {
            budget.check();
            // By operator precedence this fails when the catalyst is itself converted, or when it
            // is not external and stock is below the largest required amount.
            if (unit.containsKey(catalyst.getKey()) || !model.external.contains(catalyst.getKey())
                    && model.stock.getOrDefault(catalyst.getKey(), 0L) < catalyst.getValue()) return false;
        }
        budget.note("count_unit_flow", "unit_conversion_certificate; materials=" + unit.size()
                + "; recipes=" + model.recipes.size() + "; target_quantum=1; all_model_sources");
        return true;
        } finally {
            budget.release(memory);
        }
    }

    /**
     * Stores the amount on first sight and afterwards accepts only the same amount, so a material
     * moved in 2s by one recipe and in 3s by another rejects the model.
     */
    private static <K> boolean unit(Map<K, Long> unit, K key, long amount) {
        Long old = unit.putIfAbsent(key, amount);
        return old == null || old.longValue() == amount;
    }
}
