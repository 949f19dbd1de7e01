/*
 * Checks the forms of StateReturn: exact, consumed, alternatives and unknown. A return with
 * alternatives fails requireExact. requireSingleRemainder gives one state for a single unit and
 * null for a consumed return, and fails for two units. Both failures carry
 * UNSUPPORTED_PATTERN_SEMANTICS.
 */
package org.jallelor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.jallelor.core.GraphPlan;
import org.jallelor.core.PlanningFailure;
import org.jallelor.core.StateReturn;
import org.junit.jupiter.api.Test;

/** J4: what an effect may leave behind, and refusing what is not exact. */
class StateReturnJobTest {
    @Test
    void onlyExactReturnsAreExecutedAndOnlySingleUnitsAreRemainders() {
        // With two possible outcomes, worn or broken, the roll is not deterministic.
        var roll = StateReturn.alternatives("roll", List.of(Map.of("worn", 1L), Map.of("broken", 1L)), true);
        assertFalse(roll.deterministic());
        var failure = assertThrows(PlanningFailure.class, roll::requireExact);
        assertEquals(GraphPlan.Result.UNSUPPORTED_PATTERN_SEMANTICS, failure.result());
        assertEquals("worn", StateReturn.exact("wear", Map.of("worn", 1L)).requireSingleRemainder());
        // A consumed return leaves nothing behind, so its remainder is null.
        assertNull(StateReturn.<String>consumed("use").requireSingleRemainder());
        // Two units of one state do not make a single remainder.
        var pair = StateReturn.exact("split", Map.of("half", 2L));
        assertEquals(GraphPlan.Result.UNSUPPORTED_PATTERN_SEMANTICS,
            assertThrows(PlanningFailure.class, pair::requireSingleRemainder).result());
    }

    @Test
    void onlyACompleteContractRefusesAnUnlistedRemainder() {
        var listed = List.of(Map.of("worn", 1L));
        // The third argument marks the list as complete, so an unlisted remainder is refused; an
        // incomplete list or an unknown return permits it.
        assertFalse(StateReturn.alternatives("roll", listed, true).permits(Map.of("broken", 1L)));
        assertTrue(StateReturn.alternatives("roll", listed, false).permits(Map.of("broken", 1L)));
        assertTrue(StateReturn.<String>unknown("roll").permits(Map.of("broken", 1L)));
    }
}
