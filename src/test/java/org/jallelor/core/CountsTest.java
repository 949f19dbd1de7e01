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
    void diophantineFindsAWeightedSumOrProvesThereIsNone() {
        try (var budget = budget();
                var found = new CountDiophantine(window(31, 6, 10, 15), box(3, 0), box(3, 5), budget, 4096).retained()) {
            run(found);
            assertFalse(found.paused());
            var values = found.counts();
            assertNotNull(values);
            assertEquals(BigInteger.valueOf(31), values[0].multiply(BigInteger.valueOf(6))
                    .add(values[1].multiply(BigInteger.TEN)).add(values[2].multiply(BigInteger.valueOf(15))));
        }
        try (var budget = budget();
                var none = new CountDiophantine(window(41, 6, 10, 14), box(3, 0), box(3, 1_000_000), budget, 4096).retained()) {
            // Every sum is even: the gcd cuts the search at its root.
            run(none);
            assertFalse(none.paused());
            assertNull(none.counts());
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

    private static void run(CountDiophantine search) {
        while (!search.step() || search.paused()) if (search.paused()) search.resume(4096);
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

    private static BigInteger[] box(int size, long value) {
        var bounds = new BigInteger[size];
        java.util.Arrays.fill(bounds, BigInteger.valueOf(value));
        return bounds;
    }


}
