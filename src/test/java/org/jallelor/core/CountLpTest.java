/*
 * Tests for the count solvers: a numeric relaxation session that returns an optimum with duals,
 * passes through phase one, proves infeasibility with a certificate, declines bad programs and
 * pauses and resumes under a small step limit; proof replay that accepts a combination only when
 * its floored result matches; and a quick integer search that finds a point or reports none. Every
 * solver draws on a PlanningBudget, and the tests check that memory returns to zero.
 */
package org.jallelor.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

/** Rules of the lp cluster: the numeric relaxation, proof replay and the quick integer search. */
class CountLpTest {
    /**
     * Pairs alternate column index and coefficient, so row(4, 0, 1, 1, 2) is x0 + 2 x1 <= 4.
     */
    private static ExactLinearProgram.Constraint row(long upper, long... pairs) {
        var terms = new TreeMap<Integer, BigInteger>();
        for (int i = 0; i < pairs.length; i += 2) {
            terms.put((int) pairs[i], BigInteger.valueOf(pairs[i + 1]));
        }
        return new ExactLinearProgram.Constraint(terms, BigInteger.valueOf(upper));
    }

    private static BigInteger[] values(long... values) {
        var result = new BigInteger[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = BigInteger.valueOf(values[i]);
        }
        return result;
    }

    private static PlanningBudget budget() {
        return new PlanningBudget(new PlanningMemory(1L << 26), 1L << 24);
    }

    @Test
    void relaxationReachesTheOptimumWithDualsAndProvesInfeasibility() {
        try (var budget = budget(); var session = new CountNumericRelaxation.Session(true)) {
            // max x + y with x + 2y <= 4 and 3x + y <= 6: (1.6, 1.2), duals 0.4 and 0.2.
            var optimum = session.solve(2, List.of(row(4, 0, 1, 1, 2), row(6, 0, 3, 1, 1)),
                    values(1, 1), budget, 1 << 20);
            assertFalse(optimum.phaseOneInfeasible());
            assertArrayEquals(new double[]{1.6, 1.2}, optimum.point(), 1e-9);
            // The duals price the rows at the optimum: 0.4 * 4 + 0.2 * 6 = 2.8 equals 1.6 + 1.2.
            assertArrayEquals(new double[]{0.4, 0.2}, optimum.dual(), 1e-9);
            // x >= 2 needs phase one; minimizing x then prices the first row at 1.
            var shifted = session.solve(1, List.of(row(-2, 0, -1), row(5, 0, 1)), values(-1), budget, 1 << 20);
            assertArrayEquals(new double[]{2.0}, shifted.point(), 1e-9);
            assertArrayEquals(new double[]{1.0, 0.0}, shifted.dual(), 1e-9);
            // x + y <= 1 and x + y + z >= 3 with z <= 1: y·A >= 0 on every column and y·upper < 0.
            var rows = List.of(row(1, 0, 1, 1, 1), row(-3, 0, -1, 1, -1, 2, -1), row(1, 2, 1));
            var infeasible = session.solve(3, rows, values(0, 0, 0), budget, 1 << 20);
            assertTrue(infeasible.phaseOneInfeasible());
            assertNull(infeasible.point());
            // For y = (1, 1, 1) the columns sum to 1 - 1 = 0 for x and for y, and -1 + 1 = 0 for
            // z, while the bound is 1 - 3 + 1 = -1.
            double[] y = infeasible.dual();
            double[] columns = new double[3];
            double bound = 0.0;
            // Accumulates y·A column by column and y·upper, then checks each row weight, each
            // column and the bound.
            for (int r = 0; r < rows.size(); r++) {
                assertTrue(y[r] >= -1e-12);
                bound += y[r] * rows.get(r).upper().doubleValue();
                for (var term : rows.get(r).terms().entrySet()) {
                    columns[term.getKey()] += y[r] * term.getValue().doubleValue();
                }
            }
            for (double column : columns) {
                assertTrue(column >= -1e-12);
            }
            assertTrue(bound < 0.0);
            // An unbounded program, and a key out of range, decline without pending.
            assertNull(session.solve(1, List.of(row(0, 0, -1)), values(1), budget, 1 << 20));
            assertFalse(session.pending());
            assertNull(session.solve(1, List.of(row(1, 1, 1)), values(1), budget, 1 << 20));
            assertFalse(session.pending());
            assertEquals(0L, budget.reservedBytes());
        }
    }

    @Test
    void relaxationPausesAndResumesToTheSameOptimum() {
        var rows = List.of(row(10, 0, 1, 1, 1, 2, 1), row(6, 0, 2, 1, -1), row(4, 1, 1, 2, 3),
                row(-1, 0, -1, 2, -1));
        var costs = values(3, 2, 4);
        try (var budget = budget(); var whole = new CountNumericRelaxation.Session(true);
                var sliced = new CountNumericRelaxation.Session(true)) {
            // With a limit of 1 << 20 the whole solve ends in one call, so nothing is resumed.
            var expected = whole.solve(3, rows, costs, budget, 1 << 20);
            assertEquals(0, whole.resumed());
            CountNumericRelaxation.Result result;
            long before = budget.threadWork();
            // A limit of 8 forces the solve into slices; each null return leaves the session
            // pending.
            while ((result = sliced.solve(3, rows, costs, budget, 8)) == null) {
                // Every pending return has charged work, so repeating the call ends.
                assertTrue(sliced.pending());
                assertTrue(budget.threadWork() > before);
                before = budget.threadWork();
            }
            assertTrue(sliced.resumed() > 0);
            // The sliced solve must match the whole solve to 1e-12.
            assertArrayEquals(expected.point(), result.point(), 1e-12);
            assertArrayEquals(expected.dual(), result.dual(), 1e-12);
            // Closing mid-solve drops the state and its memory.
            assertNull(sliced.solve(3, rows, costs, budget, 8));
            assertTrue(sliced.pending());
            assertTrue(budget.reservedBytes() > 0);
            sliced.close();
            assertFalse(sliced.pending());
            assertEquals(0L, budget.reservedBytes());
        }
    }

    @Test
    void proofReplayAcceptsFlooredCombinationsOnly() {
        // (x + y <= 3) + (x - y <= 0) gives 2x <= 3, and over divisor 2, x <= 1.
        var axioms = List.of(CountProof.row(row(3, 0, 1, 1, 1)), CountProof.row(row(0, 0, 1, 1, -1)));
        var multipliers = Map.of(0, BigInteger.ONE, 1, BigInteger.ONE);
        // Multipliers 1 and 1 add the rows to 2x <= 3, and dividing by 2 floors 3 / 2 to 1.
        var valid = new CountProof.Derivation("test", 2, axioms, List.of(new CountProof.Combination(
                multipliers, BigInteger.TWO, CountProof.row(row(1, 0, 1)))));
        long[] charged = new long[1];
        assertEquals(CountProof.Verdict.VERIFIED, CountProof.verify(valid, 1000, units -> charged[0] += units));
        assertTrue(charged[0] > 0);
        // x <= 0 does not follow, nor does a row whose terms are not the combination's.
        var tooStrong = new CountProof.Derivation("test", 2, axioms, List.of(new CountProof.Combination(
                multipliers, BigInteger.TWO, CountProof.row(row(0, 0, 1)))));
        assertEquals(CountProof.Verdict.REJECTED, CountProof.verify(tooStrong, 1000, units -> { }));
        var otherTerms = new CountProof.Derivation("test", 2, axioms, List.of(new CountProof.Combination(
                multipliers, BigInteger.ONE, CountProof.row(row(3, 0, 2, 1, 1)))));
        assertEquals(CountProof.Verdict.REJECTED, CountProof.verify(otherTerms, 1000, units -> { }));
        // A replay that would pass its work charges no more than it was given.
        charged[0] = 0;
        // A limit of 5 is too small for this replay, so it stops as exhausted.
        assertEquals(CountProof.Verdict.EXHAUSTED, CountProof.verify(valid, 5, units -> charged[0] += units));
        assertTrue(charged[0] <= 5);
    }

    @Test
    void quickSolveFindsAnIntegerPointOrReportsNone() {
        // 7x + 11y = 1000003 over wide domains.
        var equality = List.of(row(1_000_003, 0, 7, 1, 11), row(-1_000_003, 0, -7, 1, -11));
        try (var budget = budget(); var search = new CountQuickSolve(equality, values(0, 0),
                values(1L << 30, 1L << 30), budget, false, true, 1L << 14)) {
            while (!search.step()) {
            }
            BigInteger[] counts = search.counts();
            assertNotNull(counts);
            assertEquals(BigInteger.valueOf(1_000_003), counts[0].multiply(BigInteger.valueOf(7))
                    .add(counts[1].multiply(BigInteger.valueOf(11))));
            // Further steps after completion keep returning true.
            assertTrue(search.step());
        }
        // 2x - 2y = 1 has no integer point, and a row with no terms and a negative bound none at all.
        for (var rows : List.of(List.of(row(1, 0, 2, 1, -2), row(-1, 0, -2, 1, 2)), List.of(row(-1)))) {
            try (var budget = budget(); var search = new CountQuickSolve(rows, values(0, 0),
                    values(1000, 1000), budget, false, true, 1L << 14)) {
                while (!search.step()) {
                }
                assertNull(search.counts());
            }
        }
    }
}
