/*
 * Runs the stepped planning job of CapturedCatalog over a two-recipe chain, ore to ingot to gear,
 * and reads back the plan it produces. The plan helper opens a budget and the job in one
 * try-with-resources, steps the job to completion and reads the result before both are closed.
 */
package org.jallelor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jallelor.core.CapturedCatalog;
import org.jallelor.core.CapturedRecipe;
import org.jallelor.core.GraphPlan;
import org.jallelor.core.PlanningBudget;
import org.jallelor.core.PlanningMemory;
import org.junit.jupiter.api.Test;

/** J6: a crafting request over a small catalog gives the runs it needs, or exactly what is missing. */
class CatalogPlanningJobTest {
    private static CapturedCatalog.Entry<String> recipe(String output, String input, long each) {
        // Each recipe has one input slot with a single candidate of 1 unit, asked for `each` times
        // per run as INDIVISIBLE, and makes 1 of its output.
        var stack = new CapturedRecipe.Candidate<>(new CapturedRecipe.Amount<>(input, 1), null, false, false, null);
        var inputs = List.of(new CapturedRecipe.Input<>(each, List.of(stack), CapturedRecipe.InputMode.INDIVISIBLE));
        return new CapturedCatalog.Entry<>(output, output, new CapturedRecipe<>(inputs, List.of(new CapturedRecipe.Amount<>(output, 1)), false, true));
    }

    static <K> GraphPlan<K> plan(CapturedCatalog<K> catalog, K target, long amount, Map<K, Long> stock) {
        try (var budget = new PlanningBudget(new PlanningMemory(64L << 20), 2_000_000);
             var work = catalog.begin(target, amount, stock, Set.of(), Map.of(), false, false, budget)) {
            // step returns true once the job has finished; the result is read only after that.
            while (!work.step()) {
            }
            return work.result().plan();
        }
    }

    @Test
    void plansTheRunsOrTheExactShortage() {
        var catalog = new CapturedCatalog<>(List.of(recipe("ingot", "ore", 1), recipe("gear", "ingot", 2)), false);

        // 3 gears at 2 ingots each need 6 ingots, and at 1 ore each those need 6 ore, which the
        // stock holds exactly; the runs are keyed by recipe pattern.
        var plan = plan(catalog, "gear", 3, Map.of("ore", 6L));
        assertTrue(plan.feasible());
        assertEquals(Map.of("ingot#0", BigInteger.valueOf(6), "gear#0", BigInteger.valueOf(3)), plan.patternTimesExact());

        // With 4 ore against the 6 needed, the plan is infeasible and reports 2 ore missing.
        var shortPlan = plan(catalog, "gear", 3, Map.of("ore", 4L));
        assertFalse(shortPlan.feasible());
        assertEquals(Map.of("ore", BigInteger.TWO), shortPlan.missingExact());
    }
}
