/*
 * Scans a list of plan steps, given back to front, for a span of at least two atoms that occurs
 * twice without overlap, and replaces both occurrences with one shared count-1 Repeat of that
 * span. step advances a phase machine at most 64 transitions per call: FIND and MATCH locate a
 * pair, PREFIX through EMIT_SECOND write the pieces into groups, and TAIL and OUTPUT copy the rest
 * and reverse groups into the result. After each replacement the scan resumes past the second
 * occurrence with fresh anchors, and an identical next body reuses the same Repeat object. result
 * stays null when nothing matched or the node allowance ran out.
 */
package org.jallelor.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Peephole pass that shares repeated spans of a candidate word in one repeat step. */
final class RefillWordSpans implements AutoCloseable {
    private record BatchKey(String recipe, long runs) {}

    /**
     * Each transition does one small piece of work, so the pass can be suspended between calls.
     */
    private enum Phase {
        FIND,
        MATCH,
        PREFIX,
        BODY,
        EMIT_FIRST,
        GAP,
        EMIT_SECOND,
        TAIL,
        OUTPUT,
        DONE
    }

    private final List<PlanStep> reverse;
    /**
     * Pieces are written in the input's back-to-front order; OUTPUT copies them reversed.
     */
    private final List<PlanStep> groups = new ArrayList<>();
    private final List<PlanStep> output = new ArrayList<>();
    private final PlanningBudget budget;
    private final long started;
    private final long allowance;

    /**
     * Latest index of each atom since the last replacement: batches by value, other steps by
     * identity.
     */
    private Map<BatchKey, Integer> batches = new HashMap<>();
    private Map<PlanStep, Integer> composites = new IdentityHashMap<>();
    private List<PlanStep> body;
    private List<PlanStep> previousBody;
    private PlanStep span;
    private PlanStep previousSpan;
    private PlanStep result;
    private Phase phase = Phase.FIND;
    private int scan;
    /**
     * Index from which input is not yet written to groups.
     */
    private int committed;
    private int start;
    /**
     * start is the first occurrence, period the distance to the second, matched the span length
     * found so far.
     */
    private int period;
    private int matched;
    private int next;
    private long memory;
    private long anchorBytes;
    private long bodyBytes;
    private boolean allocated;
    private boolean changed;
    private boolean reuseSpan;

    RefillWordSpans(List<PlanStep> reverse, PlanningBudget budget, long allowance) {
        this.reverse = reverse;
        this.budget = budget;
        this.allowance = allowance;
        started = budget.nodes();
    }

    boolean step() {
        budget.checkpoint();
        if (phase == Phase.DONE) return true;
        if (!allocated) {
            reserve(384);
            allocated = true;
        }

        for (var i = 0; i < 64; i++) {
            // Only OUTPUT sets result and it returns at once, so stopping here leaves result null.
            if (budget.nodes() - started >= allowance) {
                phase = Phase.DONE;
                return true;
            }
            budget.check();
            switch (phase) {
                case FIND -> {
                    if (scan == reverse.size()) {
                        if (changed) {
                            next = committed;
                            phase = Phase.TAIL;
                        } else {
                            phase = Phase.DONE;
                            return true;
                        }
                        continue;
                    }
                    var atom = reverse.get(scan);
                    Integer previous;
                    if (atom instanceof PlanStep.Batch batch) {
                        var key = new BatchKey(batch.recipe(), batch.runs());
                        previous = batches.get(key);
                        // Anchor bytes are charged only for a new key; a later occurrence just
                        // moves the stored index forward.
                        if (previous == null) reserveAnchor();
                        batches.put(key, scan);
                    } else {
                        previous = composites.get(atom);
                        if (previous == null) reserveAnchor();
                        composites.put(atom, scan);
                    }
                    if (previous != null && scan - previous >= 2) {
                        // An earlier occurrence at least two atoms back starts a candidate span.
                        start = previous;
                        period = scan - start;
                        matched = 1;
                        phase = Phase.MATCH;
                    } else scan++;
                }
                case MATCH -> {
                    // The match grows while shorter than period, so the copies never overlap, and
                    // while the second copy stays in the list; for A B C A B D, A at 3 pairs with
                    // index 0 with period 3, B matches, C against D fails, leaving matched 2.
                    if (matched != period
                            && matched != reverse.size() - scan
                            && same(reverse.get(start + matched), reverse.get(scan + matched)))
                        matched++;
                    else if (matched < 2) {
                        scan++;
                        phase = Phase.FIND;
                    } else {
                        next = committed;
                        phase = Phase.PREFIX;
                    }
                }
                case PREFIX -> {
                    // Atoms between the committed point and the first occurrence are written
                    // unchanged.
                    if (next < start) emit(reverse.get(next++));
                    else {
                        reserve(64);
                        bodyBytes = 64;
                        body = new ArrayList<>();
                        next = matched;
                        // Reuse the previous span while its body stays equal to this one.
                        reuseSpan = previousBody != null && previousBody.size() == matched;
                        phase = Phase.BODY;
                    }
                }
                case BODY -> {
                    if (next > 0) {
                        // The body is collected back to front.
                        var body = reverse.get(start + --next);
                        // Reuse is checked element by element as the body is built and turns off
                        // at the first difference.
                        if (reuseSpan) reuseSpan = same(previousBody.get(this.body.size()), body);
                        reserve(32);
                        bodyBytes += 32;
                        // body[0] is the atom at start + matched - 1, so the span runs opposite to
                        // the input, the order the result uses; in the example it is B A.
                        this.body.add(body);
                    } else {
                        if (reuseSpan) {
                            span = previousSpan;
                            // A reused span drops this body, so its bytes go back to the budget.
                            budget.release(bodyBytes);
                            memory -= bodyBytes;
                        } else {
                            reserve(128);
                            span = new PlanStep.Repeat(FrozenPlanSteps.owned(body), 1);
                            previousSpan = span;
                            previousBody = body;
                        }
                        body = null;
                        bodyBytes = 0;
                        phase = Phase.EMIT_FIRST;
                    }
                }
                case EMIT_FIRST -> {
                    emit(span);
                    // The gap runs from the end of the first occurrence to scan and is empty when
                    // matched equals period.
                    next = start + matched;
                    phase = Phase.GAP;
                }
                case GAP -> {
                    if (next < scan) emit(reverse.get(next++));
                    else phase = Phase.EMIT_SECOND;
                }
                case EMIT_SECOND -> {
                    emit(span);
                    span = null;
                    // Anchors are cleared so a later match cannot start before the committed
                    // point; in the example groups is now span, C, span and scanning resumes at D.
                    committed = scan + matched;
                    scan = committed;
                    changed = true;
                    batches = new HashMap<>();
                    composites = new IdentityHashMap<>();
                    budget.release(anchorBytes);
                    memory -= anchorBytes;
                    anchorBytes = 0;
                    phase = Phase.FIND;
                }
                case TAIL -> {
                    if (next < reverse.size()) emit(reverse.get(next++));
                    else {
                        next = groups.size();
                        phase = Phase.OUTPUT;
                    }
                }
                case OUTPUT -> {
                    // Reversing groups gives D, span, C, span for the example.
                    if (next > 0) {
                        reserve(32);
                        output.add(groups.get(--next));
                    } else {
                        reserve(64);
                        result = FrozenPlanSteps.owned(output);
                        phase = Phase.DONE;
                        return true;
                    }
                }
                default -> throw new IllegalStateException("Unexpected span phase " + phase);
            }
        }
        return false;
    }

    /**
     * Batches match by recipe and runs; other steps match only when they are the same object.
     */
    private static boolean same(PlanStep a, PlanStep b) {
        return a == b
                || a instanceof PlanStep.Batch x
                        && b instanceof PlanStep.Batch y
                        && x.runs() == y.runs()
                        && x.recipe().equals(y.recipe());
    }

    private void emit(PlanStep step) {
        reserve(32);
        groups.add(step);
    }

    /**
     * Every reservation is tracked so close can return the total.
     */
    private void reserve(long bytes) {
        budget.reserve(bytes);
        memory += bytes;
    }

    private void reserveAnchor() {
        reserve(128);
        anchorBytes += 128;
    }

    PlanStep result() {
        return result;
    }

    @Override
    public void close() {
        body = null;
        previousBody = null;
        span = null;
        previousSpan = null;
        budget.release(memory);
        memory = 0;
        bodyBytes = 0;
        anchorBytes = 0;
    }
}
