/*
 * Checks the two views PlanningInventory keeps of amounts. One is a map of longs capped at
 * Long.MAX_VALUE; the other is the exact BigInteger amounts, which it still recovers for wide
 * values. Snapshots and availability drop zero amounts and refuse negative ones.
 */
package org.jallelor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jallelor.core.PlanningInventory;
import org.junit.jupiter.api.Test;

/** J2: exact inventory arithmetic beyond the long range. */
class ExactInventoryJobTest {
    /**
     * WIDE lies 10 past the top of the long range.
     */
    private static final BigInteger WIDE = BigInteger.valueOf(Long.MAX_VALUE).add(BigInteger.TEN);

    @Test
    void keepsWideAmountsExactWhileTheLongViewIsCapped() {
        Map<String, Number> source = new LinkedHashMap<>();
        source.put("ingot", WIDE);
        source.put("dust", 0L);
        source.put("plank", 5);
        // The source mixes a BigInteger, a Long and an Integer under Number.
        var snapshot = PlanningInventory.exactSnapshot(source);
        // The ingot is capped at Long.MAX_VALUE, the zero dust is dropped, and the int plank
        // becomes 5L.
        assertEquals(Map.of("ingot", Long.MAX_VALUE, "plank", 5L), snapshot);
        assertTrue(PlanningInventory.hasWideAmounts(snapshot));
        // The exact view still returns WIDE, even though the long view shows only the cap.
        assertEquals(Map.of("ingot", WIDE, "plank", BigInteger.valueOf(5)), PlanningInventory.exactAmounts(snapshot));

        // Adding 5 ingots keeps the long view at the cap while the exact ingot becomes WIDE plus
        // 5; the zero dust is again dropped.
        var available = PlanningInventory.availability(snapshot, Map.of("ingot", 5L, "dust", 0L, "gear", 2L));
        assertEquals(Map.of("ingot", Long.MAX_VALUE, "plank", 5L, "gear", 2L), available);
        assertEquals(WIDE.add(BigInteger.valueOf(5)), PlanningInventory.exactAmount(available, "ingot"));
        // 1 plus 2 gears stays well within range, so nothing is wide.
        assertFalse(PlanningInventory.hasWideAmounts(PlanningInventory.availability(Map.of("gear", 1L), Map.of("gear", 2L))));
    }

    @Test
    void requirementsSplitTheSurplusBetweenExternalSupplyAndNeeds() {
        var requirements = PlanningInventory.requirements(Map.of("gear", 10L), Map.of("gear", 4L), Map.of("gear", 3L));
        assertEquals(Map.of("gear", 3L), requirements.emitted());
        assertEquals(Map.of("gear", 3L), requirements.needed());
    }

    @Test
    void refusesNegativeAmounts() {
        // Negative amounts are refused in either argument, including when the snapshot holds wide
        // values.
        assertThrows(IllegalArgumentException.class, () -> PlanningInventory.availability(Map.of("gear", -1L), Map.of()));
        assertThrows(IllegalArgumentException.class,
                () -> PlanningInventory.availability(PlanningInventory.exactSnapshot(Map.of("ingot", WIDE)), Map.of("gear", -1L)));
        assertThrows(IllegalArgumentException.class, () -> PlanningInventory.exactSnapshot(Map.of("gear", -1L)));
    }
}
