/*
 * Tests compiling a recipe graph with GraphCompiler, solving it with GraphSolve, and reading the
 * steps, exact initial stock and shortfalls from the resulting GraphPlan. The compiler helper
 * lists each output's producers in argument order. compile drives a compilation step by step to
 * its result with empty restrictions. solve compiles again and runs GraphSolve with the STOCK
 * catalyst policy, passing the stock both as the stock argument and as the final argument. Chains,
 * missing inputs, self-feeding cycles and a cycle that only the output view can resolve are
 * covered, along with memory release when the work limit runs out.
 */
package org.jallelor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Rules of compiling and solving a recipe graph into a plan. */
class GraphTest {

    /**
     * Unlike the recipe helper of the count tests, slots keep the order of the given map.
     */
    private static GraphRecipe<String> recipe(String id, Map<String, Long> inputs,
            Map<String, Long> outputs) {
        List<GraphRecipe.Slot<String>> slots = new ArrayList<>();
        inputs.forEach((key, amount) -> slots.add(new GraphRecipe.Slot<>(key, amount)));
        return new GraphRecipe<>(id, id, slots, outputs);
    }

    /**
     * Pairs alternate a String key and an Integer amount, and the LinkedHashMap keeps them in the
     * order given.
     */
    private static Map<String, Long> amounts(Object... pairs) {
        Map<String, Long> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            result.put((String) pairs[i], ((Integer) pairs[i + 1]).longValue());
        }
        return result;
    }

    /// Producers of each execution output, in catalog order.
    @SafeVarargs
    private static GraphCompiler<String> compiler(GraphRecipe<String>... recipes) {
        Map<String, List<GraphRecipe<String>>> order = new LinkedHashMap<>();
        for (var recipe : recipes) {
            for (var key : recipe.executionOutputs().keySet()) {
                order.computeIfAbsent(key, ignored -> new ArrayList<>()).add(recipe);
            }
        }
        return new GraphCompiler<>(List.of(recipes), order);
    }

    /**
     * The compilation is closed by try-with-resources even after its result has been taken.
     */
    private static GraphCompiler.Compiled<String> compile(GraphCompiler<String> compiler,
            String target, PlanningBudget budget) {
        try (var compilation = compiler.begin(target, Set.of(), Map.of(), Set.of(), budget)) {
            while (!compilation.step()) {
            }
            return compilation.result();
        }
    }

    private static GraphPlan<String> solve(GraphCompiler<String> compiler, String target,
            long amount, Map<String, Long> stock, PlanningBudget budget) {
        var graph = compile(compiler, target, budget);
        try (var solve = new GraphSolve<>(graph, target, amount, stock, Set.of(), Map.of(), false,
                false, budget, System.nanoTime(), CatalystPolicy.STOCK, stock)
                .startupCatalog(compiler.catalog(), Set.of()).scoutRegions()) {
            while (!solve.step()) {
            }
            return solve.result();
        }
    }

    private static PlanningBudget budget() {
        return new PlanningBudget(new PlanningMemory(1L << 26), 10_000_000L);
    }

    /**
     * planks turns 1 log into 4 planks; sticks turns 2 planks into 4 sticks.
     */
    private final GraphRecipe<String> planks = recipe("planks", amounts("log", 1), amounts("plank", 4));
    private final GraphRecipe<String> sticks = recipe("sticks", amounts("plank", 2), amounts("stick", 4));

    @Test
    void chainIsSolvedProducersFirstWithExactRuns() {
        try (var budget = budget()) {
            var plan = solve(compiler(planks, sticks), "stick", 10, amounts("log", 5), budget);
            assertTrue(plan.feasible());
            // 10 sticks take 3 runs and 6 planks, and 6 planks take 2 runs and 2 logs.
            assertEquals(new PlanStep.Sequence(List.of(new PlanStep.Batch("planks", 2),
                    new PlanStep.Batch("sticks", 3))), plan.steps());
            // Only 2 of the 5 held logs are needed.
            assertEquals(Map.of("log", BigInteger.TWO), plan.initialExact());
            assertEquals(Set.of("planks", "sticks"), plan.recipes().keySet());
            assertEquals(0, budget.reservedBytes());
        }
    }

    @Test
    void missingRawMaterialGivesTheExactShortfall() {
        try (var budget = budget()) {
            // With 1 plank held, 5 planks remain to make, which still takes 2 runs and 2 logs, one
            // more than the single log held.
            var plan = solve(compiler(planks, sticks), "stick", 10, amounts("log", 1, "plank", 1),
                    budget);
            assertFalse(plan.feasible());
            assertEquals(GraphPlan.Result.MISSING_INPUT, plan.result());
            // The held plank leaves 5 to make, still 2 runs of planks: 2 logs, 1 held.
            assertEquals(Map.of("log", BigInteger.ONE), plan.missingExact());
            // No producer at all: the whole goal is the shortfall, with nothing to run.
            var gold = solve(compiler(planks, sticks), "gold", 3, amounts("gold", 1), budget);
            assertEquals(new PlanStep.Sequence(List.of()), gold.steps());
            assertEquals(Map.of("gold", BigInteger.TWO), gold.missingExact());
        }
    }

    @Test
    void rankingThatRunsOutOfWorkReleasesItsMemory() {
        // A work limit of 2 makes the ranking run out of budget while it is being created.
        try (var budget = new PlanningBudget(new PlanningMemory(1L << 26), 2L)) {
            // The third check fails after the target's key has been reserved.
            assertThrows(PlanningBudget.Exhausted.class, () -> GraphSourceRanking.create(
                    compiler(planks, sticks), Map.of(), Set.of(), "stick", false, budget, 1_000L));
            assertEquals(0, budget.reservedBytes());
        }
    }

    @Test
    void cycleThatReturnsPartOfItsInputIsSolved() {
        // A sapling grows into two, so each run nets one and needs one on hand.
        var grow = recipe("grow", amounts("sapling", 1, "water", 1), amounts("sapling", 2));
        try (var budget = budget()) {
            var graph = compile(compiler(grow), "sapling", budget);
            assertTrue(graph.regions().get(0).cyclic());
            // From 1 sapling to 5 takes 4 runs netting one each, so 4 water.
            var plan = solve(compiler(grow), "sapling", 5, amounts("sapling", 1, "water", 9), budget);
            assertTrue(plan.feasible());
            assertEquals(new PlanStep.Sequence(List.of(new PlanStep.Batch("grow", 4))), plan.steps());
            assertEquals(Map.of("sapling", BigInteger.ONE, "water", BigInteger.valueOf(4)),
                    plan.initialExact());
            // Without a sapling to start from, the cycle cannot begin.
            var empty = solve(compiler(grow), "sapling", 5, amounts("water", 9), budget);
            assertEquals(Map.of("sapling", BigInteger.ONE), empty.missingExact());
        }
    }

    @Test
    void outputViewRetriesWithoutTheCyclicByproduct() {
        // The target's producer also yields the spare part that makes its own input, so with the
        // byproduct's first producer selected the region is a cycle that cannot start.
        var assemble = recipe("assemble", amounts("frame", 1), amounts("engine", 1, "part", 1));
        var press = recipe("press", amounts("part", 1), amounts("frame", 1));
        var cast = recipe("cast", amounts("ore", 1), amounts("part", 1));
        var compiler = compiler(assemble, press, cast);
        var stock = amounts("ore", 2);
        try (var budget = budget()) {
            // The plain solve finds no feasible plan for 2 engines from 2 ore.
            assertFalse(solve(compiler, "engine", 2, stock, budget).feasible());
            var graph = compile(compiler, "engine", budget);
            assertTrue(GraphOutputView.eligible(graph, budget));
            try (var view = new GraphOutputView<>(compiler, graph, "engine", 2L, stock, Map.of(),
                    Set.of(), Set.of(), false, false, CatalystPolicy.STOCK, budget, System.nanoTime())) {
                while (!view.step()) {
                }
                var plan = view.result();
                assertNotNull(plan);
                assertTrue(plan.feasible());
                // The plan runs the original assemble, with the part it returns in place.
                assertEquals(assemble, plan.recipes().get("assemble"));
                // The view's plan uses both ore.
                assertEquals(Map.of("ore", BigInteger.TWO), plan.initialExact());
            }
            assertEquals(0, budget.reservedBytes());
        }
    }
}
