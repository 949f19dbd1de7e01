package org.jallelor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Rules of the count model, its schedules and the exact integer searches. */
class CountsTest {
    private static final GraphRecipe<String> SMELT = recipe("smelt", Map.of("ore", 2L, "coal", 1L), Map.of("ingot", 1L));
    private static final GraphRecipe<String> PRESS = recipe("press", Map.of("ingot", 3L), Map.of("plate", 1L));

    @Test
    void modelRowsChargeConsumptionAgainstStockLessGoal() {
        var buy = recipe("buy", Map.of("coin", 1L), Map.of("plate", 1L));
        var unused = recipe("wire", Map.of("ingot", 1L), Map.of("wire", 2L));
        var compiler = new GraphCompiler<>(List.of(SMELT, PRESS, buy, unused),
                Map.of("plate", List.of(buy, PRESS), "ingot", List.of(SMELT), "wire", List.of(unused)));
        try (var budget = budget();
                var model = RecipeCountModel.create(compiler, "plate", 2, Map.of("ore", 10L, "plate", 1L),
                        Map.of("plate", 1L), Set.of("coal"), Set.of("buy"), true, budget)) {
            // The excluded producer and the recipe nothing needs stay out; the external coal has
            // no row.
            assertEquals(List.of(PRESS, SMELT), model.recipes);
            assertEquals(List.of("ingot", "plate", "coal", "ore"), model.keys);
            assertEquals(List.of("ingot", "plate", "ore"), model.rowKeys);
            assertEquals(BigInteger.valueOf(3), model.goal("plate"));
            assertEquals(List.of(
                    row(0, Map.of(0, 3L, 1, -1L)),
                    row(1 - 3, Map.of(0, -1L)),
                    row(10, Map.of(1, 2L)),
                    // The forced target is produced in full, whatever the stock.
                    row(-2, Map.of(0, -1L))), model.constraints);
        }
    }

    @Test
    void scheduleRunsExactCountsInAnOrderTheStockCarries() {
        try (var budget = budget();
                var repair = StateScheduleRepair.create(Map.of("smelt", SMELT, "press", PRESS),
                        Map.of("smelt", BigInteger.valueOf(6), "press", BigInteger.TWO),
                        Map.of("ore", 12L), Set.of("coal"), "press", budget)) {
            while (!repair.step()) { }
            // The preferred press cannot start, so the smelting runs first.
            assertEquals(new PlanStep.Sequence(List.of(new PlanStep.Batch("smelt", 6), new PlanStep.Batch("press", 2))),
                    repair.witness());
        }
        try (var budget = budget();
                var model = RecipeCountModel.forShell(List.of(SMELT, PRESS), Map.of(), Map.of("ore", 12L), Set.of("coal"), budget);
                var schedule = new CountSchedule<>(model, counts(7, 2), budget)) {
            // Seven smelts need 14 ore.
            while (!schedule.step()) { }
            assertEquals(CountSchedule.Result.NO_WITNESS, schedule.result());
            assertNull(schedule.witness());
        }
        // One x circulates: each turn of the loop runs each recipe once, far past the pass limit.
        var forth = recipe("forth", Map.of("x", 1L), Map.of("y", 1L));
        var back = recipe("back", Map.of("y", 1L), Map.of("x", 1L, "z", 1L));
        try (var budget = budget();
                var model = RecipeCountModel.forShell(List.of(forth, back), Map.of(), Map.of("x", 1L), Set.of(), budget);
                var plain = new CountSchedule<>(model, counts(1000, 1000), budget);
                var compact = new CountSchedule<>(model, counts(1000, 1000), budget, true)) {
            while (!plain.step()) { }
            assertNull(plain.witness());
            assertEquals(512, plain.completedPasses());
            while (!compact.step()) { }
            var runs = new PlanCountComputation(compact.witness());
            while (!runs.step(budget)) { }
            assertEquals(Map.of("forth", BigInteger.valueOf(1000), "back", BigInteger.valueOf(1000)), runs.result());
        }
    }

    @Test
    void diophantineSplitsWideGroupsAcrossBinsOrFindsNoSplit() {
        // Two groups of 100, weighing 7 and 11, split over three bins whose weighted sums are
        // fixed; the first bin's sum is solved exactly.
        try (var budget = budget()) {
            var partition = CountGroupedPartition.createWide(bins(500), box(6, 0), box(6, 100), budget, 100_000);
            run(partition);
            var values = partition.counts();
            assertNotNull(values);
            assertEquals(BigInteger.valueOf(500), values[0].multiply(BigInteger.valueOf(7)).add(values[3].multiply(BigInteger.valueOf(11))));
            assertEquals(BigInteger.valueOf(100), values[0].add(values[1]).add(values[2]));
            partition.close();
            // No 7a + 11b makes 5.
            var none = CountGroupedPartition.createWide(bins(5), box(6, 0), box(6, 100), budget, 100_000);
            run(none);
            assertNull(none.counts());
            none.close();
            assertEquals(0, budget.reservedBytes());
        }
    }

    @Test
    void meetInMiddleMatchesHalvesOrProvesNoMatchExists() {
        var rows = new ArrayList<ExactLinearProgram.Constraint>();
        rows.addAll(window(33, 1, 2, 3, 4, 5, 6));
        rows.addAll(window(9, 1, 0, 1, 0, 1, 0));
        try (var budget = budget()) {
            assertTrue(CountMeetInMiddle.scoutWork(rows, box(6, 0), box(6, 3), budget) > 0);
            try (var found = new CountMeetInMiddle(rows, box(6, 0), box(6, 3), budget, 32_768).retained()) {
                run(found);
                var values = found.counts();
                assertNotNull(values);
                assertEquals(BigInteger.valueOf(9), values[0].add(values[2]).add(values[4]));
                assertFalse(found.infeasible());
            }
            // Parity again: 2a + 4b + 6c is never 7.
            try (var none = new CountMeetInMiddle(window(7, 2, 4, 6), box(3, 0), box(3, 9), budget, 32_768)) {
                while (!none.step()) { }
                assertNull(none.counts());
                assertTrue(none.infeasible());
            }
            // An unbounded variable declines at once, without a proof.
            var open = box(3, 9);
            open[0] = null;
            try (var declined = new CountMeetInMiddle(window(7, 2, 4, 6), box(3, 0), open, budget, 32_768)) {
                assertTrue(declined.step());
                assertFalse(declined.infeasible());
            }
        }
    }

    private static void run(CountContinuation search) {
        while (!search.step() || search.paused()) if (search.paused()) search.resume(100_000);
    }

    private static void run(CountMeetInMiddle search) {
        while (!search.step() || search.paused()) if (search.paused()) search.resume(32_768);
    }

    private static PlanningBudget budget() {
        return new PlanningBudget(new PlanningMemory(1L << 28), 50_000_000L);
    }

    private static ExactLinearProgram.Constraint row(long upper, Map<Integer, Long> terms) {
        var exact = new LinkedHashMap<Integer, BigInteger>();
        new TreeMap<>(terms).forEach((column, value) -> exact.put(column, BigInteger.valueOf(value)));
        return new ExactLinearProgram.Constraint(exact, BigInteger.valueOf(upper));
    }

    /** The weighted sum equals target: sum <= target and -sum <= -target. */
    private static List<ExactLinearProgram.Constraint> window(long target, long... weights) {
        var positive = new TreeMap<Integer, Long>();
        var negative = new TreeMap<Integer, Long>();
        for (int i = 0; i < weights.length; i++) {
            if (weights[i] == 0) continue;
            positive.put(i, weights[i]);
            negative.put(i, -weights[i]);
        }
        return List.of(row(target, positive), row(-target, negative));
    }

    /** Groups {0, 1, 2} and {3, 4, 5} of 100 each; bin j holds j and 3 + j, with sums first, 600 and the rest. */
    private static List<ExactLinearProgram.Constraint> bins(long first) {
        var rows = new ArrayList<ExactLinearProgram.Constraint>();
        rows.add(row(100, Map.of(0, 1L, 1, 1L, 2, 1L)));
        rows.add(row(100, Map.of(3, 1L, 4, 1L, 5, 1L)));
        long[] sums = {first, 600, 1_800 - 600 - first};
        for (int bin = 0; bin < 3; bin++) {
            rows.add(row(sums[bin], Map.of(bin, 7L, 3 + bin, 11L)));
            rows.add(row(-sums[bin], Map.of(bin, -7L, 3 + bin, -11L)));
        }
        return rows;
    }

    private static BigInteger[] box(int size, long value) {
        var bounds = new BigInteger[size];
        Arrays.fill(bounds, BigInteger.valueOf(value));
        return bounds;
    }

    private static GraphRecipe<String> recipe(String id, Map<String, Long> inputs, Map<String, Long> outputs) {
        var slots = new ArrayList<GraphRecipe.Slot<String>>();
        new TreeMap<>(inputs).forEach((key, amount) -> slots.add(new GraphRecipe.Slot<>(key, amount)));
        return new GraphRecipe<>(id, id, slots, outputs);
    }

    private static BigInteger[] counts(long... values) {
        return Arrays.stream(values).mapToObj(BigInteger::valueOf).toArray(BigInteger[]::new);
    }
}
