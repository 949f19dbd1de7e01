/*
 * Rewrites one selected step of a reversed step list so that a sequence made of whole copies of a
 * shorter run becomes a repeat of that run, and returns the list rebuilt in the opposite order.
 * The selected step is stripped of enclosing repeats (their counts kept) and of single-child
 * sequences. The remaining sequence is flattened by RefillWordNormalForms, its smallest period is
 * found with a prefix table, and the kept repeats are rebuilt around the new repeat. step() does a
 * bounded slice per call and returns true once finished; after that, read result() and then call
 * close() to return every reserved byte. A node-budget, memory or shape failure ends the run with
 * result() left null.
 */
package org.jallelor.core;

import java.util.ArrayList;
import java.util.List;

final class RefillUnitPeriods implements AutoCloseable {

    /**
     * Phases run in declared order unless a failure jumps to DONE; NORMALIZE is driven before the
     * bounded loop, one nested step per call.
     */
    private enum Phase {
        UNWRAP, NORMALIZE, PREFIX, BODY, WRAP, OUTPUT, DONE
    }

    private final List<PlanStep> reverse;
    private final PlanStep selected;
    /**
     * Repeat counts peeled off the selected step, outermost first; WRAP pops them from the end so
     * the original nesting comes back.
     */
    private final List<Long> wrappers = new ArrayList<>();
    private final List<PlanStep> body = new ArrayList<>();
    private final List<PlanStep> output = new ArrayList<>();
    private final PlanningBudget budget;
    private final long started;
    /**
     * Node growth since construction after which the run gives up.
     */
    private final long allowance;
    /**
     * Local byte cap: a sixteenth of what the budget had free at construction, never above 65536;
     * for example, 200000 free bytes gives 12500.
     */
    private final long memoryLimit;

    private RefillWordNormalForms normal;
    private List<PlanStep> atoms;
    /**
     * prefix[i] is the length of the longest proper border of atoms 0..i, with atoms compared by
     * reference.
     */
    private int[] prefix;
    private PlanStep unit;
    private PlanStep replacement;
    private PlanStep result;
    private Phase phase = Phase.UNWRAP;
    private int index;
    /**
     * Border length currently being extended while the prefix table is built.
     */
    private int matched;
    private int period;
    /**
     * Bytes this instance still holds; close() returns them in one release.
     */
    private long memory;
    private long prefixBytes;
    private boolean allocated;
    /**
     * Set once the selected step is met in OUTPUT; without it, no result is published.
     */
    private boolean found;

    RefillUnitPeriods(List<PlanStep> reverse, PlanStep selected, PlanningBudget budget, long allowance) {
        this.reverse = reverse;
        this.selected = selected;
        this.unit = selected;
        this.budget = budget;
        this.allowance = allowance;
        this.started = budget.nodes();
        this.memoryLimit = Math.min(65536L, budget.availableBytes() / 16L);
    }

    boolean step() {
        // The checkpoint runs even after DONE, so extra calls still pass through the budget.
        budget.checkpoint();
        if (phase == Phase.DONE) {
            return true;
        }
        if (budget.nodes() - started >= allowance) {
            return finish();
        }
        // A one-time 256-byte base reservation; if it is refused, the run ends with no result.
        if (!allocated) {
            if (reserve(256L)) {
                allocated = true;
            } else {
                return finish();
            }
        }
        if (phase == Phase.NORMALIZE) {
            // The nested normalizer gets one slice per call; false means it needs more calls.
            boolean ready = normal.step();
            if (!ready) {
                return false;
            }
            atoms = normal.result();
            // Fewer than four atoms cannot hold two copies of a run of length at least two, so the
            // run stops here.
            if (atoms == null || atoms.size() < 4) {
                return finish();
            }
            // Sized like an int array plus a header; for example, ten atoms cost 16 + 4*10 = 56
            // bytes.
            prefixBytes = 16L + 4L * atoms.size();
            if (!reserve(prefixBytes)) {
                prefixBytes = 0L;
                return finish();
            }
            prefix = new int[atoms.size()];
            // Starts at 1 because prefix[0] is always 0 and the array starts zeroed.
            index = 1;
            phase = Phase.PREFIX;
            return false;
        }
        for (int visits = 0; visits < 64; visits++) {
            if (budget.nodes() - started >= allowance) {
                return finish();
            }
            budget.check();
            switch (phase) {
                case UNWRAP -> {
                    // Each visit peels one layer; the first layer that is not a repeat or a
                    // single-child sequence decides the path.
                    if (unit instanceof PlanStep.Repeat repeat) {
                        if (!reserve(64L)) {
                            return finish();
                        }
                        wrappers.add(repeat.times());
                        unit = repeat.body();
                    } else if (unit instanceof PlanStep.Sequence sequence && sequence.children().size() == 1) {
                        unit = sequence.children().get(0);
                    } else if (unit instanceof PlanStep.Sequence) {
                        normal = new RefillWordNormalForms(
                                List.of(unit),
                                budget,
                                allowance - (budget.nodes() - started)
                        );
                        phase = Phase.NORMALIZE;
                        return false;
                    } else {
                        return finish();
                    }
                }
                case PREFIX -> {
                    if (index == atoms.size()) {
                        // The last entry gives the smallest period. For A B A B A B (same
                        // references), prefix[5] is 4, so the period is 2 and the atoms fold into
                        // 3 copies. For A B C A B D, prefix[5] is 0, so the period is 6, equals
                        // the size, and the run stops.
                        period = atoms.size() - prefix[index - 1];
                        // A period of 1 is not folded here, and a period that does not divide the
                        // size would leave a partial copy.
                        if (period < 2 || period == atoms.size() || atoms.size() % period != 0) {
                            return finish();
                        }
                        // The table is dropped and its bytes are returned before the body is
                        // built, which keeps the peak under the local cap.
                        prefix = null;
                        budget.release(prefixBytes);
                        memory -= prefixBytes;
                        prefixBytes = 0L;
                        index = period;
                        phase = Phase.BODY;
                    } else if (atoms.get(index) == atoms.get(matched)) {
                        prefix[index++] = ++matched;
                    } else if (matched > 0) {
                        // Falls back to the next shorter border without advancing index; each
                        // fallback costs one visit.
                        matched = prefix[matched - 1];
                    } else {
                        prefix[index++] = 0;
                    }
                }
                case BODY -> {
                    if (index > 0) {
                        if (!reserve(32L)) {
                            return finish();
                        }
                        // Takes atoms period-1 down to 0, so the body holds the first copy in
                        // reverse order.
                        body.add(atoms.get(--index));
                    } else {
                        if (!reserve(128L)) {
                            return finish();
                        }
                        replacement = new PlanStep.Repeat(FrozenPlanSteps.owned(body), atoms.size() / period);
                        index = wrappers.size();
                        phase = Phase.WRAP;
                    }
                }
                case WRAP -> {
                    if (index > 0) {
                        if (!reserve(64L)) {
                            return finish();
                        }
                        // Innermost count first: with wrappers [3, 5], the replacement becomes
                        // Repeat(Repeat(Repeat(body, k), 5), 3).
                        replacement = new PlanStep.Repeat(replacement, wrappers.get(--index));
                    } else {
                        index = reverse.size();
                        phase = Phase.OUTPUT;
                    }
                }
                case OUTPUT -> {
                    if (index > 0) {
                        if (!reserve(32L)) {
                            return finish();
                        }
                        // Walks the input from its end, so output holds it reversed; every
                        // reference-equal occurrence of the selected step is swapped.
                        PlanStep step = reverse.get(--index);
                        found |= step == selected;
                        output.add(step == selected ? replacement : step);
                    } else {
                        if (found) {
                            if (!reserve(64L)) {
                                return finish();
                            }
                            result = FrozenPlanSteps.owned(output);
                        }
                        return finish();
                    }
                }
                default -> throw new IllegalStateException("Unexpected period phase " + phase);
            }
        }
        return false;
    }

    private boolean reserve(long bytes) {
        // Comparing against memoryLimit - memory avoids overflowing the sum, and the local cap is
        // checked before the budget is asked.
        if (bytes > memoryLimit - memory || !budget.tryReserve(bytes)) {
            return false;
        }
        memory += bytes;
        return true;
    }

    private boolean finish() {
        phase = Phase.DONE;
        return true;
    }

    PlanStep result() {
        return result;
    }

    @Override
    public void close() {
        if (normal != null) {
            normal.close();
            normal = null;
        }
        atoms = null;
        prefix = null;
        // memory already excludes prefix bytes that were released early, so this single release
        // returns exactly what is still held.
        budget.release(memory);
        memory = 0L;
    }
}
