package org.jallelor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** Rules of plan summaries, verification, force proofs and the word searches (cluster plans). */
class PlansTest {
    // smelt: 2 ore -> 1 ingot; gear: 3 ingot -> 1 gear; press: 1 ingot + hammer -> plate + hammer.
    private static final GraphRecipe<String> SMELT = recipe("smelt", Map.of("ore", 2L), Map.of("ingot", 1L));
    private static final GraphRecipe<String> GEAR = recipe("gear", Map.of("ingot", 3L), Map.of("gear", 1L));
    private static final GraphRecipe<String> PRESS = recipe("press", Map.of("ingot", 1L, "hammer", 1L),
            Map.of("plate", 1L, "hammer", 1L));
    // smelt 6 runs, then gear 2 runs: needs 12 ore, makes 2 gears.
    private static final PlanStep GEARS = new PlanStep.Sequence(List.of(new PlanStep.Batch("smelt", 6),
            new PlanStep.Batch("gear", 2)));

    private final PlanningBudget budget = new PlanningBudget(new PlanningMemory(1L << 24), 1_000_000L);

    @Test
    void summarizesASequenceWithARepeat() {
        // Twice (press 1, smelt 2), then three times (smelt 2, press 1).
        PlanStep word = new PlanStep.Sequence(List.of(
                new PlanStep.Repeat(new PlanStep.Sequence(List.of(new PlanStep.Batch("press", 1),
                        new PlanStep.Batch("smelt", 2))), 2),
                new PlanStep.Repeat(new PlanStep.Sequence(List.of(new PlanStep.Batch("smelt", 2),
                        new PlanStep.Batch("press", 1))), 3)));
        SequenceSummary<String> summary;
        try (SummaryComputation<String> computation = new SummaryComputation<>(word, recipes(SMELT, PRESS), budget)) {
            while (!computation.step()) {
                assertNull(computation.result());
            }
            summary = computation.result();
        }
        assertEquals(0L, budget.reservedBytes());
        // The first press needs an ingot; all 20 ore are spent before any is made.
        assertEquals(Map.of("ore", big(20), "ingot", big(1), "hammer", big(1)), summary.required());
        // The hammer is only borrowed, and still listed with a zero delta.
        assertEquals(Map.of("ore", big(-20), "ingot", big(5), "hammer", big(0), "plate", big(5)), summary.delta());
        // Ingot levels run -1, 1, 0, 2, then 4, 3, 5, 4, 6, 5.
        assertEquals(Map.of("ingot", big(6), "plate", big(5)), summary.peak());
        PlanStep unknown = new PlanStep.Batch("melt", 1);
        try (SummaryComputation<String> computation = new SummaryComputation<>(unknown, recipes(SMELT), budget)) {
            assertThrows(IllegalArgumentException.class, computation::step);
        }
    }

    @Test
    void verificationRefusesAPlanTheStockDoesNotCarry() {
        PlanVerification<String> carried = new PlanVerification<>(gears(0L, Map.of()), budget);
        while (!carried.step()) {
            // stepped until verified
        }
        carried.close();
        assertEquals(big(2), carried.summary().delta("gear"));
        // One of the 12 ore the plan needs is recorded as missing, so the stock holds only 11.
        PlanVerification<String> fewOre = new PlanVerification<>(gears(1L, Map.of()), budget);
        assertTrue(assertThrows(IllegalStateException.class, () -> { while (!fewOre.step()) { } })
                .getMessage().contains("ore"));
        fewOre.close();
        // The presses give the hammer back, but need it at hand: a plan without it is refused.
        PlanStep plates = new PlanStep.Sequence(List.of(new PlanStep.Batch("smelt", 2), new PlanStep.Batch("press", 2)));
        PlanVerification<String> noHammer = PlanVerification.refill(plan("plate", plates, recipes(SMELT, PRESS),
                Map.of("ore", big(4)), Map.of(), Map.of()), budget);
        assertTrue(assertThrows(IllegalStateException.class, () -> { while (!noHammer.step()) { } })
                .getMessage().contains("hammer"));
        noHammer.close();
        // The gears spend every ore, so a seed of 1 ore is not left at the end.
        PlanVerification<String> seedLost = PlanVerification.refill(gears(0L, Map.of("ore", 1L)), budget);
        assertThrows(IllegalStateException.class, () -> { while (!seedLost.step()) { } });
        seedLost.close();
        // An empty word with no gear at hand does not deliver the 2 gears.
        PlanVerification<String> noGear = new PlanVerification<>(plan("gear", new PlanStep.Sequence(List.of()),
                recipes(GEAR), Map.of(), Map.of(), Map.of()), budget);
        assertThrows(IllegalStateException.class, () -> { while (!noGear.step()) { } });
        noGear.close();
        assertEquals(0L, budget.reservedBytes());
    }

    @Test
    void forceCraftProofNeedsTheTargetMadeByThePlan() {
        assertTrue(proved(gears(0L, Map.of())));
        // Two gears taken from stock by an empty word are verified but not crafted.
        assertFalse(proved(plan("gear", new PlanStep.Sequence(List.of()), recipes(SMELT, GEAR),
                Map.of("gear", big(2)), Map.of(), Map.of())));
    }

    @Test
    void searchesFindAWordOnATwoRecipeChain() {
        Map<String, BigInteger> ore = new LinkedHashMap<>(Map.of("ore", big(12)));
        Map<String, BigInteger> gears = new LinkedHashMap<>(Map.of("gear", big(2)));
        try (BackwardCoverability<String> search = new BackwardCoverability<>(List.of(SMELT, GEAR), ore, gears,
                Set.of(), List.of(), budget, 2_048L, true)) {
            while (!search.step()) {
                // stepped until a result
            }
            assertEquals(BackwardCoverability.Result.WITNESS, search.result());
            assertCovers(search.witness(), 12, 2);
        }
        try (BackwardCoverability<String> search = new BackwardCoverability<>(List.of(SMELT, GEAR),
                Map.of("ore", big(11)), gears, Set.of(), List.of(), budget, 100_000L, true)) {
            while (!search.step()) {
                // 11 ore make only 5 ingots
            }
            assertNotEquals(BackwardCoverability.Result.WITNESS, search.result());
            assertNull(search.witness());
        }
        Map<String, BigInteger> held = new LinkedHashMap<>(ore);
        DemandExpansion<String> demand = new DemandExpansion<>(recipes(SMELT, GEAR), held, gears, budget)
                .externallySupplied(Set.of()).protectFinalGoals();
        // The expansion keeps its own copy of what is held.
        held.put("ore", BigInteger.ZERO);
        while (!demand.step()) {
            // stepped until a result
        }
        demand.close();
        assertCovers(demand.result(), 12, 2);
        assertEquals(0L, budget.reservedBytes());
    }

    /** The word runs from ore alone and ends with the gears. */
    private void assertCovers(PlanStep word, long ore, long gears) {
        assertNotNull(word);
        try (SummaryComputation<String> computation = new SummaryComputation<>(word, recipes(SMELT, GEAR), budget)) {
            while (!computation.step()) {
                // stepped until summarized
            }
            SequenceSummary<String> summary = computation.result();
            assertTrue(summary.required("ore").compareTo(big(ore)) <= 0);
            assertEquals(Set.of("ore"), summary.required().keySet());
            assertTrue(summary.delta("gear").compareTo(big(gears)) >= 0);
        }
    }

    private boolean proved(GraphPlan<String> plan) {
        try (PlanVerification<String> verification = new PlanVerification<>(plan, budget);
                ForceCraftProof<String> proof = new ForceCraftProof<>(plan, verification, plan.seeds(), budget)) {
            while (!verification.step()) {
                // stepped until verified
            }
            while (!proof.step()) {
                // stepped until decided
            }
            return proof.proved();
        }
    }

    /** smelt 6, gear 2 from 12 ore, of which missing are recorded as short. */
    private static GraphPlan<String> gears(long missing, Map<String, Long> seeds) {
        return plan("gear", GEARS, recipes(SMELT, GEAR), Map.of("ore", big(12)), seeds,
                missing == 0L ? Map.of() : Map.of("ore", big(missing)));
    }

    /** A plan for 2 of target. */
    private static GraphPlan<String> plan(String target, PlanStep steps, Map<String, GraphRecipe<String>> recipes,
            Map<String, BigInteger> initial, Map<String, Long> seeds, Map<String, BigInteger> missing) {
        return new GraphPlan<>(target, 2L, !seeds.isEmpty(), steps, recipes, initial, seeds, missing,
                missing.isEmpty() ? GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL : GraphPlan.Result.MISSING_INPUT,
                0L, 0L);
    }

    @SafeVarargs
    private static Map<String, GraphRecipe<String>> recipes(GraphRecipe<String>... recipes) {
        Map<String, GraphRecipe<String>> byId = new LinkedHashMap<>();
        for (GraphRecipe<String> recipe : recipes) byId.put(recipe.id(), recipe);
        return byId;
    }

    private static GraphRecipe<String> recipe(String id, Map<String, Long> inputs, Map<String, Long> outputs) {
        List<GraphRecipe.Slot<String>> slots = inputs.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(input -> new GraphRecipe.Slot<>(input.getKey(), input.getValue())).toList();
        return new GraphRecipe<>(id, id, slots, outputs);
    }

    private static BigInteger big(long value) {
        return BigInteger.valueOf(value);
    }
}
