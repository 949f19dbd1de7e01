/*
 * Scans a reversed step list position by position, putting each atom into groups unless a run of
 * equal blocks starts there. Such a run becomes one repeat, and the scan jumps past it. Periods
 * are tried upward from 2 by comparing one atom pair per visit. With the optional Window, the
 * trial skips to the next distance where the current atom reappears. step() is called in slices
 * until it returns true. result() is null unless something folded within the allowance, and
 * close() returns all reserved bytes, including the window's.
 */
package org.jallelor.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Folds adjacent copies of short blocks (period up to {@link #MAX_PERIOD})
 * into repeat steps. At each position the smallest period whose next copy
 * matches is taken and extended over as many copies as follow.
 */
final class RefillWordBlocks implements AutoCloseable {

    /**
     * Also read by RefillWordAnchors to flag periods this class can handle.
     */
    static final int MAX_PERIOD = 16;

    private enum Phase { FIND, EXTEND, BODY, EMIT, OUTPUT, DONE }

    private final List<PlanStep> reverse;
    private final List<PlanStep> groups = new ArrayList<>();
    private final List<PlanStep> output = new ArrayList<>();
    private final PlanningBudget budget;
    private final long started;
    private final long allowance;

    private List<PlanStep> body;
    private PlanStep result;
    private Phase phase = Phase.FIND;
    private int position;
    /**
     * Trials start at 2, so runs of one repeated atom are never folded here.
     */
    private int period = 2;
    private int offset;
    private int copies;
    private int next;
    private long memory;
    private boolean changed;
    private boolean allocated;
    /**
     * Null unless requested and affordable; it can be dropped later to free memory, and the search
     * then continues without it.
     */
    private Window window;

    RefillWordBlocks(List<PlanStep> reverse, PlanningBudget budget, long allowance) {
        this(reverse, budget, allowance, false);
    }

    RefillWordBlocks(List<PlanStep> reverse, PlanningBudget budget, long allowance, boolean indexed) {
        this.reverse = reverse;
        this.budget = budget;
        this.allowance = allowance;
        this.started = budget.nodes();
        // Built only when 4096 bytes is at most a sixteenth of free space and the reservation
        // succeeds.
        if (indexed && Window.BYTES <= budget.availableBytes() / 16L && budget.tryReserve(Window.BYTES)) {
            window = new Window();
        }
    }

    boolean step() {
        budget.checkpoint();
        if (phase == Phase.DONE) return true;
        if (!allocated) {
            reserve(256L);
            allocated = true;
        }
        for (int i = 0; i < 64; i++) {
            if (budget.nodes() - started >= allowance) {
                discardWindow();
                phase = Phase.DONE;
                return true;
            }
            budget.check();
            switch (phase) {
                case FIND -> {
                    // The window is consulted only when a new period trial begins, never partway
                    // through comparing a block.
                    if (window != null && offset == 0 && position < reverse.size()) {
                        // prepare does one unit of work per visit; until it reports ready, the
                        // visit ends without progress.
                        if (!window.prepare(position)) break;
                        period = window.nextPeriod(reverse.get(position), position, period);
                    }
                    if (position == reverse.size()) {
                        discardWindow();
                        if (!changed) {
                            phase = Phase.DONE;
                            return true;
                        }
                        next = groups.size();
                        phase = Phase.OUTPUT;
                    } else if (period > MAX_PERIOD || period > (reverse.size() - position) / 2) {
                        reserve(32L);
                        groups.add(reverse.get(position++));
                        period = 2;
                        offset = 0;
                    } else if (same(reverse.get(position + offset), reverse.get(position + period + offset))) {
                        if (++offset == period) {
                            copies = 2;
                            offset = 0;
                            phase = Phase.EXTEND;
                        }
                    } else {
                        // A mismatch moves to the next period; with a window, the next visit may
                        // skip several periods at once.
                        period++;
                        offset = 0;
                    }
                }
                case EXTEND -> {
                    // Copies stop at a mismatch or when no further full copy fits, e.g. size 20,
                    // position 4 and period 5 cap at 3.
                    if (copies == (reverse.size() - position) / period
                            || !same(reverse.get(position + offset), reverse.get(position + copies * period + offset))) {
                        reserve(64L);
                        body = new ArrayList<>();
                        next = period;
                        phase = Phase.BODY;
                    } else if (++offset == period) {
                        copies++;
                        offset = 0;
                    }
                }
                case BODY -> {
                    if (next > 0) {
                        reserve(32L);
                        // The body holds the block in reverse order.
                        body.add(reverse.get(position + --next));
                    } else phase = Phase.EMIT;
                }
                case EMIT -> {
                    reserve(160L);
                    groups.add(new PlanStep.Repeat(FrozenPlanSteps.owned(body), copies));
                    body = null;
                    // Skips every folded copy and restarts the period trial at 2.
                    position += period * copies;
                    period = 2;
                    offset = 0;
                    changed = true;
                    phase = Phase.FIND;
                }
                case OUTPUT -> {
                    // Reverses groups into output.
                    if (next > 0) {
                        reserve(32L);
                        output.add(groups.get(--next));
                    } else {
                        reserve(64L);
                        result = FrozenPlanSteps.owned(output);
                        phase = Phase.DONE;
                        return true;
                    }
                }
                default -> throw new IllegalStateException("Unexpected block phase " + phase);
            }
        }
        return false;
    }

    private static boolean same(PlanStep a, PlanStep b) {
        return a == b || a instanceof PlanStep.Batch x
                && b instanceof PlanStep.Batch y
                && x.runs() == y.runs()
                && x.recipe().equals(y.recipe());
    }

    PlanStep result() {
        return result;
    }

    private void reserve(long bytes) {
        // When free space is below the request, the window is dropped first so its 4096 bytes can
        // serve the reservation.
        if (window != null && budget.availableBytes() < bytes) discardWindow();
        budget.reserve(bytes);
        memory += bytes;
    }

    /**
     * Safe to call repeatedly; the window's bytes are released only once.
     */
    private void discardWindow() {
        if (window != null) {
            window = null;
            budget.release(Window.BYTES);
        }
    }

    @Override
    public void close() {
        discardWindow();
        budget.release(memory);
        memory = 0L;
    }

    /**
     * Ring of the atoms just ahead of the current position, with a bit mask of
     * ring slots per distinct atom, used to jump straight to the next candidate period.
     */
    private final class Window {

        private static final long BYTES = 4096L;
        private Map<BatchKey, Integer> batches = new HashMap<>();
        private Map<PlanStep, Integer> composites = new IdentityHashMap<>();
        /**
         * Slot index is the absolute list position & 31; first and end bound the positions
         * currently held.
         */
        private Object[] ring = new Object[32];
        private int first;
        private int end;

        boolean prepare(int position) {
            int begin = (int) Math.min(reverse.size(), position + 2L);
            int limit = (int) Math.min(reverse.size(), position + MAX_PERIOD + 1L);
            // The position jumped past the window, as after a fold, so the window restarts empty
            // at begin and fills over later visits.
            if (begin > end) {
                batches = new HashMap<>();
                composites = new IdentityHashMap<>();
                ring = new Object[32];
                end = begin;
                first = begin;
                return false;
            }
            if (first < begin) {
                // Evicts the oldest held position by clearing its slot bit in that atom's mask.
                int slot = first++ & 31;
                int bit = 1 << slot;
                Object key = ring[slot];
                ring[slot] = null;
                if (key instanceof BatchKey b) remove(batches, b, bit);
                else remove(composites, (PlanStep) key, bit);
                return false;
            }
            if (end < limit) {
                PlanStep atom = reverse.get(end);
                int slot = end++ & 31;
                int bit = 1 << slot;
                if (atom instanceof PlanStep.Batch b) {
                    BatchKey key = new BatchKey(b.recipe(), b.runs());
                    ring[slot] = key;
                    batches.put(key, batches.getOrDefault(key, 0) | bit);
                } else {
                    ring[slot] = atom;
                    composites.put(atom, composites.getOrDefault(atom, 0) | bit);
                }
                // Ready once the window covers begin up to limit, i.e. positions two to MAX_PERIOD
                // ahead.
                return end == limit;
            }
            return true;
        }

        private <T> void remove(Map<T, Integer> entries, T key, int bit) {
            int mask = entries.get(key) & ~bit;
            // Keys with an empty mask are removed, so the maps hold only atoms inside the window.
            if (mask == 0) entries.remove(key);
            else entries.put(key, mask);
        }

        int nextPeriod(PlanStep atom, int position, int period) {
            if (period > MAX_PERIOD) return period;
            int mask = atom instanceof PlanStep.Batch b
                    ? batches.getOrDefault(new BatchKey(b.recipe(), b.runs()), 0)
                    : composites.getOrDefault(atom, 0);
            int allowed = (1 << (MAX_PERIOD + 1)) - 1;
            // Rotating by position turns slot bits into distances. The atom at 40, seen again at
            // 43 and 47 (slots 11 and 15), gives bits 3 and 7; with period 2, the result is 3. If
            // period 3 then fails, period 4 yields 7.
            int distances = Integer.rotateRight(mask, position & 31) & allowed & -1 << period;
            // With no qualifying distance, MAX_PERIOD + 1 is returned, so FIND copies the atom as
            // is.
            return distances == 0 ? MAX_PERIOD + 1 : Integer.numberOfTrailingZeros(distances);
        }
    }

    private record BatchKey(String recipe, long runs) {}
}
