/*
 * Rewrites a list of plan steps, given back to front, so that structurally equal steps share one
 * representative object and nested sequences are flattened into their parents. Each call to step
 * does at most 64 instructions on an explicit frame stack and interns each atom's subtree children
 * first: batches by recipe and runs, repeats by body entry and count, and sequences by a
 * hash-consed chain of their flattened parts. Memory is charged to the planning budget under a
 * local cap. Running out of memory or node allowance ends the pass with a null result. After step
 * returns true, result holds the rewritten list, the input list or null, and close must still be
 * called to return the bytes kept for the output.
 */
package org.jallelor.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Interns the steps of a candidate word into shared normal forms. */
final class RefillWordNormalForms implements AutoCloseable {
    private record BatchKey(String recipe, long runs) {}

    private record RepeatKey(int body, long times) {}

    private record SequenceKey(int tail) {}

    /**
     * Hash-consing cell: a part's entry id joined to the id of the chain of parts after it, with 0
     * as the empty chain, so equal flattened part lists reach equal tail ids.
     */
    private record Link(int child, int tail) {}

    /**
     * Interned node: reverse holds a flattened sequence's part entries last to first and is null
     * for batches and repeats; body and times are set only for repeat nodes so that nested repeats
     * can be folded.
     */
    private record Entry(
            int id, PlanStep representative, List<Entry> reverse, Entry body, long times) {}

    /**
     * Thrown by reserve when memory runs out; it is built without a stack trace so abandoning the
     * pass stays cheap.
     */
    private static final class Stop extends RuntimeException {
        Stop() {
            super(null, null, false, false);
        }
    }

    /**
     * Work item for one step being interned: original is the step whose entry is recorded on pop,
     * while step is what is examined now, which changes after a count-1 repeat or a singleton
     * sequence is unwrapped; for sequences, next walks children last to first, parts gathers
     * entries in that order, and copying with copied streams in a flattened child's parts.
     */
    private static final class Frame {
        final PlanStep original;
        PlanStep step;
        int next;
        int tail;
        int copied;
        long partBytes;

        List<Entry> parts;
        Entry copying;

        Frame(PlanStep step) {
            original = step;
            unwrap(step);
        }

        void unwrap(PlanStep step) {
            this.step = step;
            if (step instanceof PlanStep.Sequence s && s.children().size() != 1) {
                next = s.children().size() - 1;
                parts = new ArrayList<>();
            }
        }
    }

    private final List<PlanStep> reverse;
    private final PlanningBudget budget;
    private final long started;
    private final long allowance;
    private final long memoryLimit;

    /**
     * Entries of every step already interned, keyed by identity so a shared subtree is walked only
     * once.
     */
    private Map<PlanStep, Entry> known = new IdentityHashMap<>();
    private Map<Object, Entry> nodes = new HashMap<>();
    private Map<Link, Integer> links = new HashMap<>();
    private Deque<Frame> stack = new ArrayDeque<>();
    private List<PlanStep> output = new ArrayList<>();
    private List<PlanStep> result;
    /**
     * Top-level sequence entry whose parts are being appended one per instruction, with emitted
     * counting those already written.
     */
    private Entry emitting;
    private int next;
    private int emitted;
    private int nextNode;
    private int nextLink;
    private long memory;
    private long outputBytes;
    private boolean allocated;
    private boolean changed;
    private boolean done;

    RefillWordNormalForms(List<PlanStep> reverse, PlanningBudget budget, long allowance) {
        this.reverse = reverse;
        this.budget = budget;
        this.allowance = allowance;
        started = budget.nodes();
        // The cap is the smaller of 256 KiB and a sixteenth of the budget's available bytes; with
        // 1 MiB available it is 64 KiB.
        memoryLimit = Math.min(256L * 1024L, budget.availableBytes() / 16L);
    }

    /**
     * Returns true once the pass has finished and false when it should be called again; after
     * finishing, calls only checkpoint the budget.
     */
    boolean step() {
        budget.checkpoint();
        if (done) return true;
        try {
            if (!allocated) {
                reserve(512);
                allocated = true;
            }
            var instructions = 0;
            while (instructions++ < 64) {
                // Budget nodes used since construction are measured against the allowance;
                // reaching it abandons the pass with a null result.
                if (budget.nodes() - started >= allowance) return finish(false);
                budget.check();
                if (emitting != null) {
                    if (emitted == emitting.reverse().size()) {
                        emitting = null;
                        next++;
                    } else
                        append(emitting.reverse().get(emitted++).representative());
                    continue;
                }
                if (stack.isEmpty()) {
                    if (next == reverse.size()) return finish(true);
                    var atom = reverse.get(next);
                    var known = this.known.get(atom);
                    // An atom that interns to a sequence is replaced by its flattened parts, which
                    // always counts as a change; any other atom is replaced by its representative,
                    // a change only if that is a different object.
                    if (known == null) push(atom);
                    else if (known.reverse() != null) {
                        emitting = known;
                        emitted = 0;
                        changed = true;
                    } else {
                        append(known.representative());
                        changed |= known.representative() != atom;
                        next++;
                    }
                    continue;
                }
                var frame = stack.peek();
                if (frame.step instanceof PlanStep.Batch batch)
                    complete(frame, new BatchKey(batch.recipe(), batch.runs()), null, 0);
                else if (frame.step instanceof PlanStep.Repeat repeat) {
                    var body = known.get(repeat.body());
                    // A count-1 repeat equals its body, so an unknown body is examined in place
                    // and a known one is aliased; no repeat node is made.
                    if (body == null && repeat.times() == 1) frame.unwrap(repeat.body());
                    else if (body == null) push(repeat.body());
                    else if (repeat.times() == 1) alias(frame, body);
                    else {
                        // Only one level needs folding, because an inner repeat's entry was
                        // already folded when it was interned.
                        var nested = repeat.times();
                        var bodyId = body;
                        // Fold a repeat of a repeat into one repeat of the product count,
                        // unless the product would overflow.
                        if (bodyId.body() != null
                                && bodyId.times() > 0
                                && nested > 0
                                && nested <= Long.MAX_VALUE / bodyId.times()) {
                            // For example, a repeat of 4 over a repeat of 3 of b is keyed as b
                            // repeated 12 times.
                            nested *= bodyId.times();
                            bodyId = bodyId.body();
                        }
                        complete(frame, new RepeatKey(bodyId.id(), nested), bodyId, nested);
                    }
                } else {
                    var children = ((PlanStep.Sequence) frame.step).children();
                    if (children.size() == 1) {
                        var child = children.get(0); // Never intern an unparsed singleton shell.
                        var known = this.known.get(child);
                        if (known == null) frame.unwrap(child);
                        else alias(frame, known);
                    } else if (frame.copying != null) {
                        // The copied parts are already last to first, so adding them in order
                        // keeps this frame's parts reversed; the child index moves on only after
                        // the last one.
                        if (frame.copied == frame.copying.reverse().size()) {
                            frame.copying = null;
                            frame.next--;
                        } else
                            prepend(frame, frame.copying.reverse().get(frame.copied++));
                    } else if (frame.next < 0) {
                        // After flattening, a single part makes the sequence equal to that part,
                        // and an empty sequence is keyed by tail 0.
                        if (frame.parts.size() == 1) alias(frame, frame.parts.get(0));
                        else complete(frame, new SequenceKey(frame.tail), null, 0);
                    } else {
                        var child = children.get(frame.next);
                        var known = this.known.get(child);
                        // The frame is revisited after the child's frame pops with its entry
                        // recorded.
                        if (known == null) push(child);
                        else if (known.reverse() != null) {
                            frame.copying = known;
                            frame.copied = 0;
                        } else {
                            prepend(frame, known);
                            frame.next--;
                        }
                    }
                }
            }
            return false;
        } catch (Stop ignored) {
            return finish(false);
        }
    }

    /**
     * Joins the part onto the current chain, reusing the link id when the same pair was seen, so
     * sequences with equal flattened parts end at the same tail id.
     */
    private void prepend(Frame frame, Entry child) {
        var link = new Link(child.id(), frame.tail);
        var tail = links.get(link);
        if (tail == null) {
            reserve(128);
            tail = ++nextLink;
            links.put(link, tail);
        }
        reserve(32);
        // Part bytes stay charged with the frame and are freed by alias unless complete hands the
        // parts list to a new entry.
        frame.partBytes += 32;
        frame.parts.add(child);
        frame.tail = tail;
    }

    private void push(PlanStep step) {
        reserve(96);
        stack.push(new Frame(step));
    }

    /**
     * A new entry keeps frame.step as representative and takes ownership of the parts list, so
     * partBytes is zeroed; when an equal entry exists, the parts are dropped and their bytes freed
     * on pop.
     */
    private void complete(Frame frame, Object key, Entry body, long times) {
        var node = nodes.get(key);
        if (node == null) {
            reserve(192);
            node = new Entry(++nextNode, frame.step, frame.parts, body, times);
            nodes.put(key, node);
            frame.partBytes = 0;
        }
        alias(frame, node);
    }

    /**
     * Records the entry for the original step, pops the frame, which is the top, and frees its
     * charge plus any parts no entry kept.
     */
    private void alias(Frame frame, Entry node) {
        reserve(96);
        known.put(frame.original, node);
        stack.pop();
        release(96 + frame.partBytes);
    }

    private void append(PlanStep step) {
        reserve(32);
        outputBytes += 32;
        output.add(step);
    }

    private void reserve(long bytes) {
        // Either the local cap or the shared budget can refuse; Stop unwinds to step, which ends
        // the pass.
        if (bytes > memoryLimit - memory || !budget.tryReserve(bytes)) throw new Stop();
        memory += bytes;
    }

    private void release(long bytes) {
        budget.release(bytes);
        memory -= bytes;
    }

    /**
     * Only when the new output becomes the result do its bytes stay charged; everything else is
     * released and the working maps dropped.
     */
    private boolean finish(boolean complete) {
        result = !complete ? null : changed ? output : reverse;
        var retainedOutput = complete && changed ? outputBytes : 0;
        known = null;
        nodes = null;
        links = null;
        stack = null;
        output = null;
        emitting = null;
        release(memory - retainedOutput);
        done = true;
        return true;
    }

    List<PlanStep> result() {
        return result;
    }

    boolean changed() {
        return changed;
    }

    /**
     * Releases whatever remains charged, including output bytes kept by finish, so it is needed
     * after a finished pass too.
     */
    @Override
    public void close() {
        known = null;
        nodes = null;
        links = null;
        stack = null;
        output = null;
        emitting = null;
        release(memory);
    }
}
