package org.jallelor.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

/** Rules of the integer searches: clause learning, lazy clause generation and affine lattices. */
class CountSearchesTest {
    private static PlanningBudget budget() {
        return new PlanningBudget(new PlanningMemory(1L << 26), 50_000_000L);
    }

    private static BigInteger[] values(int n, long value) {
        BigInteger[] result = new BigInteger[n];
        Arrays.fill(result, BigInteger.valueOf(value));
        return result;
    }

    /** The row sum(coefficients[i] * x_i) <= upper. */
    private static ExactLinearProgram.Constraint row(long upper, long... coefficients) {
        TreeMap<Integer, BigInteger> terms = new TreeMap<>();
        for (int i = 0; i < coefficients.length; i++) {
            if (coefficients[i] != 0) terms.put(i, BigInteger.valueOf(coefficients[i]));
        }
        return new ExactLinearProgram.Constraint(terms, BigInteger.valueOf(upper));
    }

    /** Adds the two rows that force sum(coefficients[i] * x_i) == target. */
    private static void equal(List<ExactLinearProgram.Constraint> rows, long target, long... coefficients) {
        rows.add(row(target, coefficients));
        rows.add(row(-target, Arrays.stream(coefficients).map(a -> -a).toArray()));
    }

    private static void assertSolves(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower,
            BigInteger[] upper, BigInteger[] counts) {
        assertNotNull(counts);
        for (int i = 0; i < counts.length; i++) {
            assertTrue(lower[i] == null || counts[i].compareTo(lower[i]) >= 0);
            assertTrue(upper[i] == null || counts[i].compareTo(upper[i]) <= 0);
        }
        for (ExactLinearProgram.Constraint row : rows) {
            BigInteger sum = BigInteger.ZERO;
            for (var term : row.terms().entrySet()) {
                sum = sum.add(term.getValue().multiply(counts[term.getKey()]));
            }
            assertTrue(sum.compareTo(row.upper()) <= 0, row + " at " + Arrays.toString(counts));
        }
    }

    /** Every pigeon in some hole, no two in one hole: impossible with fewer holes than pigeons. */
    private static long[][] pigeons(int pigeons, int holes, long[] bounds) {
        long[][] rows = new long[pigeons + holes][pigeons * holes];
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

    private static List<ExactLinearProgram.Constraint> constraints(long[][] coefficients, long[] bounds) {
        List<ExactLinearProgram.Constraint> rows = new ArrayList<>();
        for (int r = 0; r < bounds.length; r++) rows.add(row(bounds[r], coefficients[r]));
        return rows;
    }

    private static BigInteger[] run(CountCdcl search, long quantum) {
        while (!search.step() || search.paused()) {
            if (search.paused()) search.resume(quantum);
        }
        return search.counts();
    }

    @Test
    void clauseLearningFindsAPackingAndProvesThatNoneExists() {
        PlanningBudget budget = budget();
        long[][] coefficients = {
                {0, 11, 0, 1, -2, 0, 6, 0, 0, 5, 12, 8, -4, 2},
                {0, -1, 0, 1, -4, -6, 2, 1, 11, 10, 9, 0, -8, 0},
                {0, -5, -2, 12, 0, 3, 1, 4, -1, 0, 0, 3, 4, 0},
                {0, 4, 0, 3, 0, -1, -8, 0, 6, 0, -6, 0, -6, -2}};
        long[] bounds = {3, -2, 2, -5};
        try (var learning = new CountPackingNeighborhood(coefficients, bounds, 43L, budget, true);
                var propagation = new CountPackingNeighborhood(coefficients, bounds, 43L, budget, false)) {
            while (!learning.step()) {}
            assertTrue(learning.feasible());
            BigInteger[] counts = new BigInteger[14];
            for (int i = 0; i < 14; i++) counts[i] = BigInteger.valueOf(learning.assignment() >>> i & 1L);
            assertSolves(constraints(coefficients, bounds), values(14, 0), values(14, 1), counts);
            // The learned conflicts, handed to a propagation search, rule out no packing.
            propagation.reuse(learning);
            while (!propagation.step()) {}
            assertTrue(propagation.feasible());
        }
        long[] holes = new long[7];
        try (var learning = new CountPackingNeighborhood(pigeons(4, 3, holes), holes, 5L, budget, true)) {
            while (!learning.step()) {}
            assertFalse(learning.feasible());
            assertTrue(learning.provedInfeasible());
        }
        assertTrue(budget.reservedBytes() == 0);
    }

    @Test
    void clauseLearningPausesOnlyWhenRetainedAndResumesToTheSameAnswer() {
        PlanningBudget budget = budget();
        long[] bounds = new long[9];
        List<ExactLinearProgram.Constraint> impossible = constraints(pigeons(5, 4, bounds), bounds);
        try (var search = new CountCdcl(impossible, values(20, 0), values(20, 1), budget, 128).retained()) {
            assertTrue(search.step() && search.paused());
            assertNull(run(search, 128));
            assertTrue(search.infeasible());
        }
        // Without retained() the spent quantum ends the search, which proves nothing.
        try (var search = new CountCdcl(impossible, values(20, 0), values(20, 1), budget, 128)) {
            while (!search.step()) {}
            assertFalse(search.paused());
            assertNull(search.counts());
            assertFalse(search.infeasible());
        }
        // Five pigeons in five holes, none in the hole of its own number.
        bounds = new long[10];
        List<ExactLinearProgram.Constraint> rows = constraints(pigeons(5, 5, bounds), bounds);
        rows.add(row(0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1));
        BigInteger[] whole;
        try (var search = new CountCdcl(rows, values(25, 0), values(25, 1), budget, 1L << 30).retained()) {
            whole = run(search, 1L << 30);
        }
        assertSolves(rows, values(25, 0), values(25, 1), whole);
        try (var search = new CountCdcl(rows, values(25, 0), values(25, 1), budget, 32).retained()) {
            assertTrue(search.step() && search.paused());
            assertArrayEquals(whole, run(search, 32));
        }
        assertTrue(budget.reservedBytes() == 0);
    }

    @Test
    void lazyClauseGenerationSolvesWeightedEqualitiesAndEndsWithoutOneWhenNoneExists() {
        PlanningBudget budget = budget();
        List<ExactLinearProgram.Constraint> rows = new ArrayList<>();
        equal(rows, 23, 3, 5, 7, 2);
        equal(rows, 19, 2, 3, 4, 6);
        BigInteger[] lower = values(4, 0);
        BigInteger[] upper = values(4, 10);
        for (boolean domains : new boolean[] {false, true}) {
            var search = CountSupportedSearch.create(rows, lower, upper, budget, 4_096, domains);
            search.resume(1L << 20);
            while (!search.step()) {}
            assertSolves(rows, lower, upper, search.counts());
            search.close();
        }
        List<ExactLinearProgram.Constraint> none = new ArrayList<>();
        equal(none, 41, 3, 5, 7, 2);
        equal(none, 20, 4, 3, -2, 5);
        var search = CountSupportedSearch.create(none, lower, upper, budget, 4_096);
        search.resume(1L << 20);
        while (!search.step()) {}
        assertFalse(search.paused());
        assertNull(search.counts());
        search.close();
        // Unbounded counts above their lower bounds, as a repair of earlier counts searches them.
        List<ExactLinearProgram.Constraint> balance = List.of(row(-7, -2, 1, 0), row(0, 3, -2, -1),
                row(4, 0, 1, -1));
        BigInteger[] earlier = {BigInteger.ONE, BigInteger.TWO, BigInteger.ZERO};
        var unbounded = new CountLcg(balance, earlier, new BigInteger[3], budget, 1L << 20);
        while (!unbounded.step()) {}
        assertSolves(balance, earlier, new BigInteger[3], unbounded.counts());
        unbounded.close();
        assertTrue(budget.reservedBytes() == 0);
    }

    @Test
    void lazyClauseGenerationResumesToTheSameAnswer() {
        PlanningBudget budget = budget();
        List<ExactLinearProgram.Constraint> rows = new ArrayList<>();
        equal(rows, 97, 3, 5, 7, 2, 9, 4);
        equal(rows, 61, 4, 3, -2, 5, 2, 6);
        rows.add(row(9, 1, -1, 1, -1, 1, -1));
        BigInteger[] lower = values(6, 0);
        BigInteger[] upper = values(6, 12);
        BigInteger[][] answers = new BigInteger[2][];
        for (int pass = 0; pass < 2; pass++) {
            var search = CountSupportedSearch.create(rows, lower, upper, budget, 1_024);
            int resumes = 0;
            while (!search.step() || search.paused()) {
                if (search.paused()) {
                    search.resume(pass == 0 ? 1L << 30 : 1_024);
                    resumes++;
                }
            }
            assertTrue(pass == 0 || resumes > 2);
            answers[pass] = search.counts();
            search.close();
        }
        assertSolves(rows, lower, upper, answers[0]);
        assertArrayEquals(answers[0], answers[1]);
        assertTrue(budget.reservedBytes() == 0);
    }

    @Test
    void affineLatticeFindsBoxPointsAndMissesWhenTheEqualitiesHaveNone() {
        PlanningBudget budget = budget();
        List<ExactLinearProgram.Constraint> rows = new ArrayList<>();
        equal(rows, 40, 3, 5, 7);
        rows.add(row(8, 1, 1, 1));
        BigInteger[] lower = values(3, 0);
        BigInteger[] upper = values(3, 10);
        try (var search = new CountAffineLattice(rows, lower, upper, budget, 1L << 20).retained().enumerateBox()) {
            while (!search.step()) {}
            assertFalse(search.boxSearchMissed());
            // Further candidates differ from every earlier one; six points exist.
            Set<List<BigInteger>> found = new HashSet<>();
            do {
                assertSolves(rows, lower, upper, search.counts());
                assertTrue(found.add(List.of(search.counts())));
                if (!search.nextCandidate()) break;
                while (!search.step()) {}
            } while (search.counts() != null && found.size() <= 6);
            assertTrue(found.size() > 1);
        }
        // An odd target for even coefficients, and a line that passes beside the box.
        List<ExactLinearProgram.Constraint> odd = new ArrayList<>();
        equal(odd, 7, 2, 4);
        List<ExactLinearProgram.Constraint> beside = new ArrayList<>();
        equal(beside, 10, 1, 1);
        for (var none : List.of(odd, beside)) {
            try (var search = new CountAffineLattice(none, values(2, 0), values(2, 3), budget, 1L << 20)
                    .retained().enumerateBox()) {
                while (!search.step()) {}
                assertNull(search.counts());
                assertTrue(search.boxSearchMissed());
                assertFalse(search.nextCandidate());
                assertFalse(search.nextCandidate());
            }
        }
        assertTrue(budget.reservedBytes() == 0);
    }

    @Test
    void affineLatticePausesOnlyWhenRetainedAndResumesToTheSameAnswer() {
        PlanningBudget budget = budget();
        List<ExactLinearProgram.Constraint> rows = new ArrayList<>();
        equal(rows, 101, 3, 5, 7, 2, 9, 4, 6, 8);
        equal(rows, 77, 4, 3, -2, 5, 2, 6, 1, 3);
        BigInteger[] lower = values(8, 0);
        BigInteger[] upper = values(8, 9);
        BigInteger[] whole;
        try (var search = new CountAffineLattice(rows, lower, upper, budget, 1L << 30).retained().enumerateBox()) {
            while (!search.step()) {}
            whole = search.counts();
        }
        assertSolves(rows, lower, upper, whole);
        try (var search = new CountAffineLattice(rows, lower, upper, budget, 64).retained().enumerateBox()) {
            while (!search.step()) {}
            assertTrue(search.paused());
            while (!search.step() || search.paused()) {
                if (search.paused()) search.resume(64);
            }
            assertArrayEquals(whole, search.counts());
        }
        try (var search = new CountAffineLattice(rows, lower, upper, budget, 64).enumerateBox()) {
            while (!search.step()) {}
            assertFalse(search.paused());
            assertNull(search.counts());
        }
        assertTrue(budget.reservedBytes() == 0);
    }
}
