/*
 * Drives StateClosure from seed 3 through a resolver in which each state wears to the one below it
 * and state 0 is used up, then reads the captured states and the Coverage. Three runs show the
 * whole chain, a state limit cutting it short, and a resolver that answers null for one state.
 */
package org.jallelor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.jallelor.core.PlanningBudget;
import org.jallelor.core.PlanningMemory;
import org.jallelor.core.StateClosure;
import org.jallelor.core.StateReturn;
import org.junit.jupiter.api.Test;

/** J5: every state reachable from the seeds through the resolver, within a state limit. */
class StateClosureJobTest {
    /**
     * The captured keys are copied so they stay readable after the closure and its budget close.
     */
    private record Closed(List<Integer> captured, StateClosure.Coverage coverage) {}

    /** A tool that wears from state 3 down to 0 and is then used up. */
    private static StateReturn<Integer> wear(Integer state) {
        // Each wear leaves exactly one unit of the next lower state; state 0 is consumed, so the
        // chain ends there.
        return state == 0 ? StateReturn.consumed("wear") : StateReturn.exact("wear", Map.of(state - 1, 1L));
    }

    private static Closed close(int maximumStates, StateClosure.Resolver<Integer> resolver) {
        try (var budget = new PlanningBudget(new PlanningMemory(1 << 20), 10_000);
             var closure = new StateClosure<>(budget, maximumStates, resolver)) {
            // The seed is new, so the offer is accepted.
            assertTrue(closure.offer(3));
            while (!closure.step()) {
            }
            // The captured keys come out in the order the states were reached, from 3 down to 0.
            return new Closed(List.copyOf(closure.captured().keySet()), closure.coverage());
        }
    }

    @Test
    void reachesTheWholeChainWithinTheStateLimit() {
        var full = close(8, StateClosureJobTest::wear);
        assertEquals(List.of(3, 2, 1, 0), full.captured());
        assertEquals(new StateClosure.Coverage(4, 4, 0, 0, false, true, true, true, true), full.coverage());
        // A limit of 2 stops discovery at two states and leaves the closure incomplete.
        var limited = close(2, StateClosureJobTest::wear).coverage();
        assertTrue(limited.stateLimit());
        assertFalse(limited.complete());
        assertEquals(2, limited.discovered());
        // A null answer for state 1 counts it as discovered and rejected but not captured, so 0 is
        // never reached and 3 states are discovered.
        var rejecting = close(8, state -> state == 1 ? null : wear(state));
        assertEquals(List.of(3, 2), rejecting.captured());
        assertEquals(1, rejecting.coverage().rejected());
        assertEquals(3, rejecting.coverage().discovered());
    }
}
