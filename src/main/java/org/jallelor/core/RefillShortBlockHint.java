/*
 * Detects whether a step repeats one of the previous sixteen offered steps. Batch steps match by
 * recipe and run count, and other steps match by identity. Their keys sit in a ring window backed
 * by two sets. On the first repeat it marks possible and releases its fixed reservation, and later
 * offers are ignored.
 */
package org.jallelor.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/** Detects a step that repeats one of the last offered steps within a short window. */
final class RefillShortBlockHint implements AutoCloseable {
    private static final int WINDOW = 16;
    /**
     * Fixed memory reserved in tryCreate and released once, by the first close.
     */
    private static final long BYTES = 2_304;

    private final PlanningBudget budget;
    private record BatchKey(String recipe, long runs) {}
    private Set<BatchKey> batches = new HashSet<>();
    /**
     * Non-batch steps are held by identity, so equal but distinct steps don't match.
     */
    private Set<PlanStep> composites = Collections.newSetFromMap(new IdentityHashMap<>());
    private Object[] window = new Object[WINDOW];
    private int next;
    private boolean possible;
    private boolean released;

    static RefillShortBlockHint tryCreate(PlanningBudget budget) {
        // Requires at least sixteen times the reservation to be available, i.e. 36,864 bytes, and
        // returns null otherwise.
        if (BYTES <= budget.availableBytes() / 16 && budget.tryReserve(BYTES)) {
            return new RefillShortBlockHint(budget);
        }
        return null;
    }

    private RefillShortBlockHint(PlanningBudget budget) {
        this.budget = budget;
    }

    void offer(PlanStep atom) {
        if (possible) return;
        Object key = atom instanceof PlanStep.Batch b
                ? new BatchKey(b.recipe(), b.runs()) : atom;
        // The check runs before eviction, so a step repeating one offered sixteen steps earlier is
        // still caught, while one offered seventeen steps earlier is not.
        if (key instanceof BatchKey b ? batches.contains(b) : composites.contains(atom)) {
            possible = true;
            close();
            return;
        }
        Object old = window[next];
        // The evicted key is removed from its set; a repeat would already have ended offers, so a
        // key can't appear twice in the window.
        if (old instanceof BatchKey b) batches.remove(b);
        else if (old != null) composites.remove(old);
        if (key instanceof BatchKey b) batches.add(b);
        else composites.add(atom);
        window[next] = key;
        if (++next == WINDOW) next = 0;
    }

    boolean possible() { return possible; }

    @Override
    public void close() {
        // Repeated closes, including the one after a repeat is found, release the bytes only once.
        if (released) return;
        released = true;
        batches = null;
        composites = null;
        window = null;
        budget.release(BYTES);
    }
}
