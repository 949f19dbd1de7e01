package org.jallelor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.jallelor.core.PlanningBudget;
import org.jallelor.core.PlanningMemory;
import org.jallelor.core.StateClosure;
import org.junit.jupiter.api.Test;

/** J3: budgets draw from one global memory limit and give their bytes back when closed. */
class SharedMemoryJobTest {
    @Test
    void budgetsShareTheGlobalLimitAndCloseGivesTheirBytesBack() {
        var memory = new PlanningMemory(300);
        StateClosure.Resolver<String> resolver = state -> null;
        var first = new PlanningBudget(memory, 1_000);
        var second = new PlanningBudget(memory, 1_000);
        var held = new StateClosure<>(first, 4, resolver);
        long used = memory.used();
        // The second closure needs as much again, which would pass the global limit.
        var refused = assertThrows(PlanningBudget.Exhausted.class, () -> new StateClosure<>(second, 4, resolver));
        assertEquals(PlanningBudget.Limit.MEMORY_LIMIT, refused.limit());
        assertEquals(used, memory.used());
        first.close();
        assertEquals(0, memory.used());
        assertEquals(300, memory.available());
        held.close();
        try (second; var closure = new StateClosure<>(second, 4, resolver)) {
            assertEquals(used, memory.used());
        }
        assertEquals(0, memory.used());
    }
}
