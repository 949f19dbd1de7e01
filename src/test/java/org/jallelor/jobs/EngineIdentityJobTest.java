/*
 * Checks that EngineInfo reports the version given by the engine.version system property and a
 * revision other than "unknown". It must also accept its own compatibility string and throw on
 * another one.
 */
package org.jallelor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jallelor.core.EngineInfo;
import org.junit.jupiter.api.Test;

/** J1: the build's identity, and refusing an integration written for another API. */
class EngineIdentityJobTest {
    @Test
    void reportsTheBuiltIdentityAndRefusesAnotherApi() {
        assertEquals(System.getProperty("engine.version"), EngineInfo.version());
        assertNotEquals("unknown", EngineInfo.revision());
        EngineInfo.requireCompatibility(EngineInfo.compatibility());
        // The refusal message names both the engine's own API and the one the caller requires.
        var error = assertThrows(IllegalStateException.class, () -> EngineInfo.requireCompatibility("0-other"));
        assertTrue(error.getMessage().contains("API " + EngineInfo.compatibility()));
        assertTrue(error.getMessage().contains("requires 0-other"));
    }
}
