/*
 * Checks the two limits a PlanningBudget enforces. Running out of work in nodes is permanent for
 * that budget. Running out of memory, which is drawn from a shared PlanningMemory, refuses only
 * the one reservation. Each budget is opened in try-with-resources, so closing it hands its
 * reserved bytes back to the memory.
 */
package org.jallelor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The budget's rules for work and memory. */
class PlanningBudgetTest {
    @Test
    void runningOutOfWorkIsPermanent() {
        // The budget has 1,000 bytes of shared memory and a work limit of 5 nodes.
        try (var budget = new PlanningBudget(new PlanningMemory(1_000), 5)) {
            budget.check();
            budget.compilationCheck();
            // A charge past the limit consumes what is left and fails.
            var first = assertThrows(PlanningBudget.Exhausted.class, () -> budget.charge(4));
            assertEquals(PlanningBudget.Limit.NODE_LIMIT, first.limit());
            // The node count stops at the limit of 5 rather than adding the whole refused charge.
            assertEquals(5, budget.nodes());
            assertEquals(first.getMessage(), budget.failureDetail());
            // Clearing the recorded detail does not lift the exhaustion: every later check still
            // throws, and the try methods answer false.
            budget.failureDetail(null);
            assertThrows(PlanningBudget.Exhausted.class, budget::checkpoint);
            assertThrows(PlanningBudget.Exhausted.class, budget::check);
            assertThrows(PlanningBudget.Exhausted.class, budget::compilationScan);
            assertFalse(budget.tryCacheCharge(1));
            assertFalse(budget.tryRefillDiagnostic());
            // The refused calls leave the work counters where the failed charge left them.
            assertEquals(5, budget.nodes());
            assertEquals(5, budget.threadWork());
            assertEquals(4, budget.threadSearchWork());
        }
    }

    @Test
    void tryReserveRefusesWhereReserveThrowsMemoryLimit() {
        var memory = new PlanningMemory(100);
        try (var budget = new PlanningBudget(memory, 10)) {
            // The try form refuses 150 of 100 bytes quietly and records no failure detail; the
            // throwing form below records its message.
            assertFalse(budget.tryReserve(150));
            assertNull(budget.failureDetail());
            var refused = assertThrows(PlanningBudget.Exhausted.class, () -> budget.reserve(150));
            assertEquals(PlanningBudget.Limit.MEMORY_LIMIT, refused.limit());
            assertEquals(refused.getMessage(), budget.failureDetail());
            // The refused reservation takes nothing, either from the shared memory or from the
            // budget.
            assertEquals(0, memory.used());
            assertEquals(0, budget.reservedBytes());
            // A memory refusal is not permanent: a smaller reservation still succeeds.
            budget.reserve(60);
            // 60 plus 40 fills the 100 bytes exactly, so a request equal to what remains is
            // granted.
            assertTrue(budget.tryReserve(40));
            assertEquals(100, memory.used());
            budget.release(40);
            assertEquals(60, budget.reservedBytes());
            assertEquals(40, budget.availableBytes());
        }
        // Closing the budget returned its 60 reserved bytes to the shared memory.
        assertEquals(0, memory.used());
    }
}
