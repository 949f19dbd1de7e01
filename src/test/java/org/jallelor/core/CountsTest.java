/*
 * Exercises the exact integer side of planning: the count model that turns recipes, stock and
 * goals into rows of the form "sum of terms is at most upper", the schedules that order counted
 * runs, and several exact searches over integer boxes. Each search is driven by calling step until
 * it returns true. A search built with retained() may instead report paused and is then resumed
 * with a fresh work quantum, which the run helpers loop over. Rows come from the row, window,
 * bins, dense and pigeons helpers, and assertSolves checks any returned counts against bounds and
 * rows without relying on the search. Each test closes its searches inside one budget and, where
 * it checks, expects reservedBytes back at zero.
 */
package org.jallelor.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Rules of the count model, its schedules and the exact integer searches. */
class CountsTest {
    /**
     * SMELT turns 2 ore and 1 coal into 1 ingot, and PRESS turns 3 ingots into 1 plate; both are
     * shared by the model and schedule tests.
     */
    private static final GraphRecipe<String> SMELT = recipe("smelt", Map.of("ore", 2L, "coal", 1L), Map.of("ingot", 1L));
    private static final GraphRecipe<String> PRESS = recipe("press", Map.of("ingot", 3L), Map.of("plate", 1L));

    @Test
    void modelRowsChargeConsumptionAgainstStockLessGoal() {
        // buy is a second plate producer, excluded by id through Set.of("buy") below; wire
        // consumes ingot, but nothing the plate goal needs requires wire.
        var buy = recipe("buy", Map.of("coin", 1L), Map.of("plate", 1L));
        var unused = recipe("wire", Map.of("ingot", 1L), Map.of("wire", 2L));
        // The producer map lists buy ahead of PRESS for plate, so the exclusion, not the order, is
        // what keeps buy out.
        var compiler = new GraphCompiler<>(List.of(SMELT, PRESS, buy, unused),
                Map.of("plate", List.of(buy, PRESS), "ingot", List.of(SMELT), "wire", List.of(unused)));
        try (var budget = budget();
                var model = RecipeCountModel.create(compiler, "plate", 2, Map.of("ore", 10L, "plate", 1L),
                        Map.of("plate", 1L), Set.of("coal"), Set.of("buy"), true, budget)) {
            // The excluded producer and the recipe nothing needs stay out; the external coal has
            // no row.
            assertEquals(List.of(PRESS, SMELT), model.recipes);
            // coal is in the external set, so it appears among the keys but not among rowKeys.
            assertEquals(List.of("ingot", "plate", "coal", "ore"), model.keys);
            assertEquals(List.of("ingot", "plate", "ore"), model.rowKeys);
            // The goal is 3: the requested 2 plus the 1 plate given in the second map.
            assertEquals(BigInteger.valueOf(3), model.goal("plate"));
            // Columns follow model.recipes, so 0 is PRESS and 1 is SMELT, and each row reads
            // consumption minus production at most stock minus goal: ingot 3·press − smelt ≤ 0,
            // plate −press ≤ 1 − 3 with the held plate covering one of the 3, and ore 2·smelt ≤
            // 10.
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
        // Counts are exact: 6 smelts use all 12 ore and make 6 ingots, which the 2 presses
        // consume; "press" is passed as the recipe to try first.
        try (var budget = budget();
                var repair = StateScheduleRepair.create(Map.of("smelt", SMELT, "press", PRESS),
                        Map.of("smelt", BigInteger.valueOf(6), "press", BigInteger.TWO),
                        Map.of("ore", 12L), Set.of("coal"), "press", budget)) {
            while (!repair.step()) { }
            // The preferred press cannot start, so the smelting runs first.
            assertEquals(new PlanStep.Sequence(List.of(new PlanStep.Batch("smelt", 6), new PlanStep.Batch("press", 2))),
                    repair.witness());
        }
        // forShell builds the model straight from the recipe list, with SMELT and PRESS taking the
        // counts 7 and 2 in that order.
        try (var budget = budget();
                var model = RecipeCountModel.forShell(List.of(SMELT, PRESS), Map.of(), Map.of("ore", 12L), Set.of("coal"), budget);
                var schedule = new CountSchedule<>(model, counts(7, 2), budget)) {
            // Seven smelts need 14 ore.
            while (!schedule.step()) { }
            // With only 12 ore the schedule ends with NO_WITNESS rather than a partial order.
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
            // The plain schedule stops after 512 completed passes without a witness.
            assertEquals(512, plain.completedPasses());
            while (!compact.step()) { }
            // The compact witness is expanded by PlanCountComputation back into 1000 runs of each
            // recipe.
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
            // The six counts range over 0..100 and the work quantum is 100,000. One split in the
            // first bin is 7·62 + 11·6 = 434 + 66 = 500.
            var partition = CountGroupedPartition.createWide(bins(500), box(6, 0), box(6, 100), budget, 100_000);
            run(partition);
            var values = partition.counts();
            assertNotNull(values);
            assertEquals(BigInteger.valueOf(500), values[0].multiply(BigInteger.valueOf(7)).add(values[3].multiply(BigInteger.valueOf(11))));
            // Group 0 covers columns 0, 1 and 2, so its counts must add to its 100.
            assertEquals(BigInteger.valueOf(100), values[0].add(values[1]).add(values[2]));
            partition.close();
            // No 7a + 11b makes 5.
            var none = CountGroupedPartition.createWide(bins(5), box(6, 0), box(6, 100), budget, 100_000);
            run(none);
            assertNull(none.counts());
            none.close();
            // 10a + 15b between 1,000,001 and 1,000,004 would be a multiple of 5, so the first step
            // proves that no split exists.
            var window = List.of(row(1_000_004, Map.of(0, 10L, 1, 15L)), row(-1_000_001, Map.of(0, -10L, 1, -15L)));
            try (var search = new CountDiophantine(window, box(2, 0), box(2, 100_000), budget, 4096).retained()) {
                // The first step finishes the search, so it is not paused, and its null counts are
                // a proof.
                assertTrue(search.step());
                assertFalse(search.paused());
                assertNull(search.counts());
            }
            // Every search above has been closed, so all of its reservations are released.
            assertEquals(0, budget.reservedBytes());
        }
    }

    @Test
    void meetInMiddleMatchesHalvesOrProvesNoMatchExists() {
        // a + 2b + 3c + 4d + 5e + 6f = 33 and a + c + e = 9 over 0..3. The second row forces a = c
        // = e = 3, which uses 27 of the 33 and leaves 2b + 4d + 6f = 6, met for example by b = 3.
        var rows = new ArrayList<ExactLinearProgram.Constraint>();
        rows.addAll(window(33, 1, 2, 3, 4, 5, 6));
        rows.addAll(window(9, 1, 0, 1, 0, 1, 0));
        try (var budget = budget()) {
            // scoutWork gives a positive estimate of the work for these rows and this box.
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
                // Not retained, so step runs to its end; infeasible then marks the null counts as
                // a proof.
                while (!none.step()) { }
                assertNull(none.counts());
                assertTrue(none.infeasible());
            }
            // An unbounded variable declines at once, without a proof.
            var open = box(3, 9);
            open[0] = null;
            try (var declined = new CountMeetInMiddle(window(7, 2, 4, 6), box(3, 0), open, budget, 32_768)) {
                // The search ends at the first step, and infeasible stays false, so the missing
                // answer proves nothing.
                assertTrue(declined.step());
                assertFalse(declined.infeasible());
            }
        }
    }

    @Test
    void clauseLearningFindsAPackingAndProvesThatNoneExists() {
        // Four rows over 14 columns, each at most its entry in bounds, with every column between 0
        // and 1.
        long[][] coefficients = {
                {0, 11, 0, 1, -2, 0, 6, 0, 0, 5, 12, 8, -4, 2},
                {0, -1, 0, 1, -4, -6, 2, 1, 11, 10, 9, 0, -8, 0},
                {0, -5, -2, 12, 0, 3, 1, 4, -1, 0, 0, 3, 4, 0},
                {0, 4, 0, 3, 0, -1, -8, 0, 6, 0, -6, 0, -6, -2}};
        long[] bounds = {3, -2, 2, -5};
        try (var budget = budget()) {
            // The two searches share rows, bounds and the 43L argument and differ only in the
            // final flag that turns clause learning on.
            try (var learning = new CountPackingNeighborhood(coefficients, bounds, 43L, budget, true);
                    var propagation = new CountPackingNeighborhood(coefficients, bounds, 43L, budget, false)) {
                while (!learning.step()) { }
                assertTrue(learning.feasible());
                var values = new BigInteger[14];
                // assignment() is a bit mask in which bit i gives column i.
                for (int i = 0; i < 14; i++) values[i] = BigInteger.valueOf(learning.assignment() >>> i & 1L);
                assertSolves(dense(coefficients, bounds), box(14, 0), box(14, 1), values);
                // The learned conflicts, handed to a propagation search, rule out no packing.
                propagation.reuse(learning);
                while (!propagation.step()) { }
                assertTrue(propagation.feasible());
            }
            // pigeons fills holes with the 7 bounds of 4 pigeons and 3 holes, over 12 columns.
            var holes = new long[7];
            try (var learning = new CountPackingNeighborhood(pigeons(4, 3, holes), holes, 5L, budget, true)) {
                while (!learning.step()) { }
                assertFalse(learning.feasible());
                // provedInfeasible separates this proof from a search that merely gave up.
                assertTrue(learning.provedInfeasible());
            }
            assertEquals(0, budget.reservedBytes());
        }
    }

    @Test
    void clauseLearningPausesOnlyWhenRetainedAndResumesToTheSameAnswer() {
        // 5 pigeons and 4 holes give 9 rows over 20 columns.
        var bounds = new long[9];
        var impossible = dense(pigeons(5, 4, bounds), bounds);
        // Five pigeons in five holes, none in the hole of its own number.
        var derangement = new long[10];
        var rows = dense(pigeons(5, 5, derangement), derangement);
        // Column p·5 + p puts pigeon p in hole p, so columns 0, 6, 12, 18 and 24 summing to at
        // most 0 forbid every fixed point.
        rows.add(row(0, Map.of(0, 1L, 6, 1L, 12, 1L, 18, 1L, 24, 1L)));
        try (var budget = budget()) {
            try (var search = new CountCdcl(impossible, box(20, 0), box(20, 1), budget, 128).retained()) {
                // With a quantum of 128 the first step pauses instead of ending, and the helper
                // resumes it by 128 at a time until the proof is done.
                assertTrue(search.step() && search.paused());
                assertNull(run(search, 128));
                assertTrue(search.infeasible());
            }
            // Without retained() the spent quantum ends the search, which proves nothing.
            try (var search = new CountCdcl(impossible, box(20, 0), box(20, 1), budget, 128)) {
                while (!search.step()) { }
                assertFalse(search.paused());
                assertNull(search.counts());
                assertFalse(search.infeasible());
            }
            BigInteger[] whole;
            // A quantum of 1 << 30 lets the search finish without pausing, which gives the
            // reference answer.
            try (var search = new CountCdcl(rows, box(25, 0), box(25, 1), budget, 1L << 30).retained()) {
                whole = run(search, 1L << 30);
            }
            assertSolves(rows, box(25, 0), box(25, 1), whole);
            try (var search = new CountCdcl(rows, box(25, 0), box(25, 1), budget, 32).retained()) {
                assertTrue(search.step() && search.paused());
                // Many pauses of 32 must still end at the same array as the single run.
                assertArrayEquals(whole, run(search, 32));
            }
            assertEquals(0, budget.reservedBytes());
        }
    }

    @Test
    void lazyClauseGenerationSolvesWeightedEqualitiesAndEndsWithoutOneWhenNoneExists() {
        // 3a + 5b + 7c + 2d = 23 and 2a + 3b + 4c + 6d = 19 over 0..10, met for example by (2, 3,
        // 0, 1): 6 + 15 + 2 = 23 and 4 + 9 + 6 = 19.
        var rows = new ArrayList<ExactLinearProgram.Constraint>();
        rows.addAll(window(23, 3, 5, 7, 2));
        rows.addAll(window(19, 2, 3, 4, 6));
        // The test expects no point in the 0..10 box to meet both of these equalities.
        var none = new ArrayList<ExactLinearProgram.Constraint>();
        none.addAll(window(41, 3, 5, 7, 2));
        none.addAll(window(20, 4, 3, -2, 5));
        try (var budget = budget()) {
            // The last argument of create is switched both ways, and each setting must still
            // solve.
            for (boolean domains : new boolean[] {false, true}) {
                var search = CountSupportedSearch.create(rows, box(4, 0), box(4, 10), budget, 4_096, domains);
                run(search);
                assertSolves(rows, box(4, 0), box(4, 10), search.counts());
                search.close();
            }
            var search = CountSupportedSearch.create(none, box(4, 0), box(4, 10), budget, 4_096);
            run(search);
            assertNull(search.counts());
            search.close();
            // Unbounded counts above their lower bounds, as a repair of earlier counts searches them.
            var balance = List.of(row(-7, Map.of(0, -2L, 1, 1L)), row(0, Map.of(0, 3L, 1, -2L, 2, -1L)),
                    row(4, Map.of(1, 1L, 2, -1L)));
            var earlier = counts(1, 2, 0);
            // The earlier counts serve as lower bounds, and an array of nulls leaves every upper
            // bound open.
            var unbounded = new CountLcg(balance, earlier, new BigInteger[3], budget, 1L << 20);
            while (!unbounded.step()) { }
            assertSolves(balance, earlier, new BigInteger[3], unbounded.counts());
            unbounded.close();
            assertEquals(0, budget.reservedBytes());
        }
    }

    @Test
    void lazyClauseGenerationResumesToTheSameAnswer() {
        var rows = new ArrayList<ExactLinearProgram.Constraint>();
        rows.addAll(window(97, 3, 5, 7, 2, 9, 4));
        rows.addAll(window(61, 4, 3, -2, 5, 2, 6));
        // The third row bounds the alternating sum a − b + c − d + e − f by 9.
        rows.add(row(9, Map.of(0, 1L, 1, -1L, 2, 1L, 3, -1L, 4, 1L, 5, -1L)));
        var answers = new BigInteger[2][];
        try (var budget = budget()) {
            for (int pass = 0; pass < 2; pass++) {
                var search = CountSupportedSearch.create(rows, box(6, 0), box(6, 12), budget, 1_024);
                int resumes = 0;
                // Keep stepping while step returns false or the search is paused, and resume each
                // pause.
                while (!search.step() || search.paused()) {
                    if (search.paused()) {
                        // Pass 0 resumes with a quantum large enough to finish at once; pass 1
                        // resumes by 1,024 at a time and must pause more than twice.
                        search.resume(pass == 0 ? 1L << 30 : 1_024);
                        resumes++;
                    }
                }
                assertTrue(pass == 0 || resumes > 2);
                answers[pass] = search.counts();
                search.close();
            }
            assertEquals(0, budget.reservedBytes());
        }
        assertSolves(rows, box(6, 0), box(6, 12), answers[0]);
        // Both passes must reach the same counts, so the number of pauses leaves the answer
        // unchanged.
        assertArrayEquals(answers[0], answers[1]);
    }

    @Test
    void affineLatticeFindsBoxPointsAndMissesWhenTheEqualitiesHaveNone() {
        var rows = new ArrayList<ExactLinearProgram.Constraint>(window(40, 3, 5, 7));
        // The box 0..10 and 3a + 5b + 7c = 40 with a + b + c ≤ 8 hold the points this test
        // enumerates.
        rows.add(row(8, Map.of(0, 1L, 1, 1L, 2, 1L)));
        try (var budget = budget()) {
            try (var search = new CountAffineLattice(rows, box(3, 0), box(3, 10), budget, 1L << 20).retained()
                    .enumerateBox()) {
                while (!search.step()) { }
                assertFalse(search.boxSearchMissed());
                // Further candidates differ from every earlier one; six points exist.
                var found = new HashSet<List<BigInteger>>();
                // Each candidate must solve the rows and be new; the loop ends when nextCandidate
                // returns false, the counts come back null, or seven distinct points have been
                // seen.
                do {
                    assertSolves(rows, box(3, 0), box(3, 10), search.counts());
                    assertTrue(found.add(List.of(search.counts())));
                    if (!search.nextCandidate()) break;
                    while (!search.step()) { }
                } while (search.counts() != null && found.size() <= 6);
                assertTrue(found.size() > 1);
            }
            // An odd target for even coefficients, and a line that passes beside the box.
            for (var none : List.of(window(7, 2, 4), window(10, 1, 1))) {
                try (var search = new CountAffineLattice(none, box(2, 0), box(2, 3), budget, 1L << 20).retained()
                        .enumerateBox()) {
                    while (!search.step()) { }
                    assertNull(search.counts());
                    assertTrue(search.boxSearchMissed());
                    // Once the box search has missed, nextCandidate keeps returning false on
                    // repeated calls.
                    assertFalse(search.nextCandidate());
                    assertFalse(search.nextCandidate());
                }
            }
            assertEquals(0, budget.reservedBytes());
        }
    }

    @Test
    void affineLatticePausesOnlyWhenRetainedAndResumesToTheSameAnswer() {
        var rows = new ArrayList<ExactLinearProgram.Constraint>();
        rows.addAll(window(101, 3, 5, 7, 2, 9, 4, 6, 8));
        rows.addAll(window(77, 4, 3, -2, 5, 2, 6, 1, 3));
        try (var budget = budget()) {
            BigInteger[] whole;
            try (var search = new CountAffineLattice(rows, box(8, 0), box(8, 9), budget, 1L << 30).retained()
                    .enumerateBox()) {
                while (!search.step()) { }
                whole = search.counts();
            }
            assertSolves(rows, box(8, 0), box(8, 9), whole);
            // With a quantum of 64 the retained search pauses, and resuming by 64 at a time must
            // reach the answer of the single large run.
            try (var search = new CountAffineLattice(rows, box(8, 0), box(8, 9), budget, 64).retained().enumerateBox()) {
                while (!search.step()) { }
                assertTrue(search.paused());
                while (!search.step() || search.paused()) if (search.paused()) search.resume(64);
                assertArrayEquals(whole, search.counts());
            }
            // Without retained() the same quantum of 64 ends the search with no counts and no
            // pause.
            try (var search = new CountAffineLattice(rows, box(8, 0), box(8, 9), budget, 64).enumerateBox()) {
                while (!search.step()) { }
                assertFalse(search.paused());
                assertNull(search.counts());
            }
            assertEquals(0, budget.reservedBytes());
        }
    }

    /**
     * Steps until done and resumes each pause with 100,000; a search that ends without pausing is
     * left as it is.
     */
    private static void run(CountContinuation search) {
        while (!search.step() || search.paused()) if (search.paused()) search.resume(100_000);
    }

    /**
     * Resumes with 32,768, the quantum the meet-in-the-middle tests construct with.
     */
    private static void run(CountMeetInMiddle search) {
        while (!search.step() || search.paused()) if (search.paused()) search.resume(32_768);
    }

    /**
     * Resumes with the caller's quantum, so a resumed search keeps the same slice size it started
     * with, and returns the final counts, which are null when none were found.
     */
    private static BigInteger[] run(CountCdcl search, long quantum) {
        while (!search.step() || search.paused()) if (search.paused()) search.resume(quantum);
        return search.counts();
    }

    /**
     * Each test gets its own budget, so reservedBytes reflects only that test's searches.
     */
    private static PlanningBudget budget() {
        return new PlanningBudget(new PlanningMemory(1L << 28), 50_000_000L);
    }

    /**
     * Copying through a TreeMap keeps the terms in ascending column order; the row means the sum
     * of value times column is at most upper.
     */
    private static ExactLinearProgram.Constraint row(long upper, Map<Integer, Long> terms) {
        var exact = new LinkedHashMap<Integer, BigInteger>();
        new TreeMap<>(terms).forEach((column, value) -> exact.put(column, BigInteger.valueOf(value)));
        return new ExactLinearProgram.Constraint(exact, BigInteger.valueOf(upper));
    }

    /** The weighted sum equals target: sum <= target and -sum <= -target. */
    private static List<ExactLinearProgram.Constraint> window(long target, long... weights) {
        // Zero weights are left out, so window(9, 1, 0, 1, 0, 1, 0) touches only columns 0, 2 and
        // 4.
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
        // The third sum is 1,800 − 600 − first, so the three bins together weigh 7·100 + 11·100 =
        // 1,800, the full weight of both groups.
        long[] sums = {first, 600, 1_800 - 600 - first};
        for (int bin = 0; bin < 3; bin++) {
            rows.add(row(sums[bin], Map.of(bin, 7L, 3 + bin, 11L)));
            rows.add(row(-sums[bin], Map.of(bin, -7L, 3 + bin, -11L)));
        }
        return rows;
    }

    /** Each row of coefficients, with zeros left out, at most its bound. */
    private static List<ExactLinearProgram.Constraint> dense(long[][] coefficients, long[] bounds) {
        var rows = new ArrayList<ExactLinearProgram.Constraint>();
        for (int r = 0; r < bounds.length; r++) {
            var terms = new TreeMap<Integer, Long>();
            for (int i = 0; i < coefficients[r].length; i++) if (coefficients[r][i] != 0) terms.put(i, coefficients[r][i]);
            rows.add(row(bounds[r], terms));
        }
        return rows;
    }

    /** Every pigeon in some hole and no two in one hole: impossible with fewer holes than pigeons. */
    private static long[][] pigeons(int pigeons, int holes, long[] bounds) {
        var rows = new long[pigeons + holes][pigeons * holes];
        for (int p = 0; p < pigeons; p++) {
            for (int h = 0; h < holes; h++) {
                rows[p][p * holes + h] = -1;
                rows[pigeons + h][p * holes + h] = 1;
            }
            bounds[p] = -1;
        }
        for (int h = 0; h < holes; h++) bounds[pigeons + h] = 1;
        return rows;
    }

    /**
     * A null lower or upper bound skips that side of the check; each row's sum must not exceed its
     * upper, and a failure message shows the row and the values.
     */
    private static void assertSolves(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower, BigInteger[] upper,
            BigInteger[] values) {
        assertNotNull(values);
        for (int i = 0; i < values.length; i++) {
            assertTrue(lower[i] == null || values[i].compareTo(lower[i]) >= 0);
            assertTrue(upper[i] == null || values[i].compareTo(upper[i]) <= 0);
        }
        for (var row : rows) {
            var sum = BigInteger.ZERO;
            for (var term : row.terms().entrySet()) sum = sum.add(term.getValue().multiply(values[term.getKey()]));
            assertTrue(sum.compareTo(row.upper()) <= 0, row + " at " + Arrays.toString(values));
        }
    }

    /**
     * The same value fills each slot.
     */
    private static BigInteger[] box(int size, long value) {
        var bounds = new BigInteger[size];
        Arrays.fill(bounds, BigInteger.valueOf(value));
        return bounds;
    }

    /**
     * Inputs are added in key order, and the id also serves as the recipe's second argument.
     */
    private static GraphRecipe<String> recipe(String id, Map<String, Long> inputs, Map<String, Long> outputs) {
        var slots = new ArrayList<GraphRecipe.Slot<String>>();
        new TreeMap<>(inputs).forEach((key, amount) -> slots.add(new GraphRecipe.Slot<>(key, amount)));
        return new GraphRecipe<>(id, id, slots, outputs);
    }

    /**
     * Converts longs into BigIntegers, keeping their order.
     */
    private static BigInteger[] counts(long... values) {
        return Arrays.stream(values).mapToObj(BigInteger::valueOf).toArray(BigInteger[]::new);
    }
}
