package org.jallelor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Rules of the count model, its schedules and the exact integer searches. */
class CountsTest {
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
        java.util.Arrays.fill(bounds, BigInteger.valueOf(value));
        return bounds;
    }


}
