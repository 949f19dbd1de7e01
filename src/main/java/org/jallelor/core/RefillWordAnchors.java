/*
 * Folds tandem repeats with a period of at least minimumPeriod, and no upper bound, in a reversed
 * step list into repeat steps. FIND remembers the last index of each atom: batches by recipe and
 * run count, other steps by reference. When an atom recurs at a usable distance, MATCH confirms
 * that the block starting at the earlier index is followed by an equal copy, and EXTEND counts
 * further copies. PREFIX and BODY then copy the untouched atoms and the block, and EMIT records a
 * repeat and resumes scanning after it. TAIL and OUTPUT append the rest and reverse the groups.
 * step() runs in slices until true; result() stays null if nothing folded or the allowance ran
 * out.
 */
package org.jallelor.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class RefillWordAnchors implements AutoCloseable {

    private enum Phase {
        FIND, MATCH, EXTEND, PREFIX, BODY, EMIT, TAIL, OUTPUT, DONE
    }

    private final List<PlanStep> reverse;
    /**
     * Pieces in input order: unchanged atoms and emitted repeats, reversed into output at the end.
     */
    private final List<PlanStep> groups = new ArrayList<>();
    private final List<PlanStep> output = new ArrayList<>();
    private final PlanningBudget budget;
    private final long started;
    private final long allowance;
    private final int minimumPeriod;

    /**
     * Last index of each atom seen since the latest emission; both maps are replaced after every
     * fold so no anchor points before committed.
     */
    private Map<BatchKey, Integer> batches = new HashMap<>();
    private Map<PlanStep, Integer> composites = new IdentityHashMap<>();
    private List<PlanStep> body;
    private PlanStep result;
    private Phase phase = Phase.FIND;
    private int scan;
    /**
     * Index of the first atom not yet copied into groups.
     */
    private int committed;
    private int start;
    private int period;
    private int offset;
    /**
     * Number of consecutive equal blocks found from start, at least 2 once EXTEND begins.
     */
    private int copies;
    private int next;
    private long memory;
    private long anchorBytes;
    private boolean allocated;
    private boolean changed;
    /**
     * Set when any emitted period is at most RefillWordBlocks.MAX_PERIOD.
     */
    private boolean shortBlocks;

    RefillWordAnchors(List<PlanStep> reverse, PlanningBudget budget, long allowance) {
        this(reverse, budget, allowance, 2);
    }

    RefillWordAnchors(
            List<PlanStep> reverse,
            PlanningBudget budget,
            long allowance,
            int minimumPeriod
    ) {
        if (minimumPeriod < 2) throw new IllegalArgumentException("Invalid minimum tandem period");
        this.reverse = reverse;
        this.budget = budget;
        this.allowance = allowance;
        this.started = budget.nodes();
        this.minimumPeriod = minimumPeriod;
    }

    boolean step() {
        budget.checkpoint();
        if (phase == Phase.DONE) return true;
        if (!allocated) {
            // A one-time base reservation, counted in memory like every later one.
            reserve(384L);
            allocated = true;
        }
        for (int i = 0; i < 64; i++) {
            if (budget.nodes() - started >= allowance) {
                phase = Phase.DONE;
                return true;
            }
            budget.check();
            switch (phase) {
                case FIND -> {
                    if (scan == reverse.size()) {
                        if (!changed) {
                            phase = Phase.DONE;
                            return true;
                        }
                        // Something folded, so everything from committed on is copied before the
                        // reversal.
                        next = committed;
                        phase = Phase.TAIL;
                        break;
                    }
                    PlanStep atom = reverse.get(scan);
                    Integer previous;
                    if (atom instanceof PlanStep.Batch batch) {
                        BatchKey key = new BatchKey(batch.recipe(), batch.runs());
                        previous = batches.get(key);
                        // Each new anchor key costs 128 bytes, tracked separately so that clearing
                        // the maps can give exactly those bytes back.
                        if (previous == null) reserveAnchor();
                        if (replace(previous)) batches.put(key, scan);
                    } else {
                        previous = composites.get(atom);
                        if (previous == null) reserveAnchor();
                        if (replace(previous)) composites.put(atom, scan);
                    }
                    // The second copy must fit: with size 10, previous 2 and scan 7, the distance
                    // 5 exceeds (10-2)/2 = 4, so scan just moves on.
                    if (previous == null || scan - previous < minimumPeriod || scan - previous > (reverse.size() - previous) / 2) {
                        scan++;
                    } else {
                        start = previous;
                        period = scan - previous;
                        offset = 0;
                        phase = Phase.MATCH;
                    }
                }
                case MATCH -> {
                    // On a mismatch the candidate is dropped and scanning resumes at scan+1; the
                    // anchor update already made stays in place.
                    if (!same(reverse.get(start + offset), reverse.get(start + period + offset))) {
                        scan++;
                        phase = Phase.FIND;
                        break;
                    }
                    if (++offset == period) {
                        copies = 2;
                        offset = 0;
                        phase = Phase.EXTEND;
                    }
                }
                case EXTEND -> {
                    // Copies are capped by what fits: start 1, period 3 and size 11 allow at most
                    // 10/3 = 3 copies.
                    if (copies == (reverse.size() - start) / period
                            || !same(reverse.get(start + offset), reverse.get(start + copies * period + offset))) {
                        next = committed;
                        phase = Phase.PREFIX;
                        break;
                    }
                    if (++offset == period) {
                        copies++;
                        offset = 0;
                    }
                }
                case PREFIX -> {
                    // Atoms between committed and start were not folded and go into groups
                    // unchanged.
                    if (next < start) {
                        reserve(32L);
                        groups.add(reverse.get(next++));
                    } else {
                        reserve(64L);
                        body = new ArrayList<>();
                        next = period;
                        phase = Phase.BODY;
                    }
                }
                case BODY -> {
                    if (next > 0) {
                        reserve(32L);
                        // Reads the block from its last atom back, so the body is the block in
                        // reverse order.
                        body.add(reverse.get(start + --next));
                    } else phase = Phase.EMIT;
                }
                case EMIT -> {
                    shortBlocks |= period <= RefillWordBlocks.MAX_PERIOD;
                    reserve(160L);
                    groups.add(new PlanStep.Repeat(FrozenPlanSteps.owned(body), copies));
                    body = null;
                    // The scan restarts just past the folded run, with fresh maps and the anchor
                    // bytes returned.
                    committed = start + period * copies;
                    scan = committed;
                    changed = true;
                    batches = new HashMap<>();
                    composites = new IdentityHashMap<>();
                    budget.release(anchorBytes);
                    memory -= anchorBytes;
                    anchorBytes = 0L;
                    phase = Phase.FIND;
                }
                case TAIL -> {
                    if (next < reverse.size()) {
                        reserve(32L);
                        groups.add(reverse.get(next++));
                    } else {
                        next = groups.size();
                        phase = Phase.OUTPUT;
                    }
                }
                case OUTPUT -> {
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
                default -> throw new IllegalStateException("Unexpected anchor phase " + phase);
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

    /**
     * With minimumPeriod 2, every occurrence moves the anchor. Otherwise, a closer occurrence
     * keeps the older one: with minimumPeriod 4 and the atom at 3 and 5, the anchor stays at 3, so
     * a third occurrence at 7 is tested at distance 4.
     */
    private boolean replace(Integer previous) {
        return previous == null || minimumPeriod == 2 || scan - previous >= minimumPeriod;
    }

    PlanStep result() {
        return result;
    }

    boolean hasShortBlocks() {
        return shortBlocks;
    }

    private void reserve(long bytes) {
        budget.reserve(bytes);
        memory += bytes;
    }

    private void reserveAnchor() {
        reserve(128L);
        anchorBytes += 128L;
    }

    /**
     * Value key, so distinct batch objects with equal recipe and run count share an anchor.
     */
    private record BatchKey(String recipe, long runs) {}

    @Override
    public void close() {
        // Releases the base reservation, all copies and any anchor bytes still counted, leaving
        // nothing reserved.
        budget.release(memory);
        memory = 0L;
        anchorBytes = 0L;
    }
}
