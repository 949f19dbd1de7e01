/*
 * Replaces each step of a list, given back to front, with the first step seen of the same
 * structural shape, so equal subtrees share one object. Each call to step does at most 64
 * instructions over an explicit frame stack and interns children before parents: batches by recipe
 * and runs, repeats by body id and count, singleton sequences by child id, and other sequences by
 * a hash-consed chain of child ids. Memory is charged to the planning budget under a local cap;
 * running out of it or of node allowance ends with a null result. Close returns whatever finish
 * kept for the output.
 */
package org.jallelor.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Interns the shapes of the steps of a candidate word. */
final class RefillWordShapes implements AutoCloseable {
    private record BatchKey(String recipe, long runs) {}

    private record RepeatKey(int body, long times) {}

    private record SingletonKey(int child) {}

    private record SequenceKey(int tail) {}

    private record Link(int child, int tail) {}

    /**
     * An entry is only an id and the first step seen with that shape; sequences are not flattened
     * and repeats are not folded.
     */
    private record Entry(int id, PlanStep representative) {}

    private static final class Stop extends RuntimeException {
        Stop() {
            super(null, null, false, false);
        }
    }

    /**
     * next indexes the sequence child to link next, walking last to first, and is -1 for other
     * steps; tail is the link id of the children already linked.
     */
    private static final class Frame {
        final PlanStep step;
        int next;
        int tail;

        Frame(PlanStep step) {
            this.step = step;
            next = step instanceof PlanStep.Sequence s ? s.children().size() - 1 : -1;
        }
    }

    private final List<PlanStep> reverse;
    private final PlanningBudget budget;
    private final long started;
    private final long allowance;
    private final long memoryLimit;

    private Map<PlanStep, Entry> known = new IdentityHashMap<>();
    private Map<Object, Entry> nodes = new HashMap<>();
    private Map<Link, Integer> links = new HashMap<>();
    private Deque<Frame> stack = new ArrayDeque<>();
    private List<PlanStep> output = new ArrayList<>();
    private List<PlanStep> result;
    private int next;
    private int nextNode;
    private int nextLink;
    private long memory;
    private long outputBytes;
    private boolean allocated;
    private boolean changed;
    private boolean done;

    RefillWordShapes(List<PlanStep> reverse, PlanningBudget budget, long allowance) {
        this.reverse = reverse;
        this.budget = budget;
        this.allowance = allowance;
        started = budget.nodes();
        memoryLimit = Math.min(256L * 1024L, budget.availableBytes() / 16L);
    }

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
                if (budget.nodes() - started >= allowance) return finish(false);
                budget.check();
                if (stack.isEmpty()) {
                    // Each top-level atom becomes its shape's representative; changed records
                    // whether any of them is a different object, which decides whether finish
                    // returns the new list.
                    if (next == reverse.size()) return finish(true);
                    var atom = reverse.get(next);
                    var known = this.known.get(atom);
                    if (known == null) push(atom);
                    else {
                        reserve(32);
                        outputBytes += 32;
                        output.add(known.representative());
                        changed |= known.representative() != atom;
                        next++;
                    }
                    continue;
                }
                var frame = stack.peek();
                var step = frame.step;
                if (step instanceof PlanStep.Batch batch)
                    complete(frame, new BatchKey(batch.recipe(), batch.runs()));
                else if (step instanceof PlanStep.Repeat repeat) {
                    var body = known.get(repeat.body());
                    // Repeats share an entry when their bodies have one shape and their counts
                    // match, so two repeats of 2 over equal-shaped bodies meet.
                    if (body == null) push(repeat.body());
                    else complete(frame, new RepeatKey(body.id(), repeat.times()));
                } else {
                    var children = ((PlanStep.Sequence) step).children();
                    if (children.size() == 1) {
                        var child = children.get(0);
                        var known = this.known.get(child);
                        if (known == null) push(child);
                        else complete(frame, new SingletonKey(known.id()));
                    } else if (frame.next < 0) complete(frame, new SequenceKey(frame.tail));
                    else {
                        var child = children.get(frame.next);
                        var known = this.known.get(child);
                        if (known == null) push(child);
                        else {
                            // For children a and b, b is joined onto 0 first and a onto that
                            // result, so equal lists of child ids end at one tail id.
                            var link = new Link(known.id(), frame.tail);
                            var tail = links.get(link);
                            if (tail == null) {
                                reserve(128);
                                tail = ++nextLink;
                                links.put(link, tail);
                            }
                            frame.tail = tail;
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

    private void push(PlanStep step) {
        reserve(64);
        stack.push(new Frame(step));
    }

    /**
     * The known-map slot stays charged for the rest of the pass, while the frame's 64 bytes are
     * returned on pop.
     */
    private void complete(Frame frame, Object key) {
        var node = nodes.get(key);
        if (node == null) {
            reserve(160);
            node = new Entry(++nextNode, frame.step);
            nodes.put(key, node);
        }
        reserve(96);
        known.put(frame.step, node);
        stack.pop();
        budget.release(64);
        memory -= 64;
    }

    private void reserve(long bytes) {
        if (bytes > memoryLimit - memory || !budget.tryReserve(bytes)) throw new Stop();
        memory += bytes;
    }

    /**
     * The new list is kept only when complete and changed, the input when complete and unchanged,
     * and null otherwise; just its output bytes stay charged.
     */
    private boolean finish(boolean complete) {
        result = !complete ? null : changed ? output : reverse;
        var retainedOutput = complete && changed ? outputBytes : 0;
        known = null;
        nodes = null;
        links = null;
        stack = null;
        output = null;
        budget.release(memory - retainedOutput);
        memory = retainedOutput;
        done = true;
        return true;
    }

    List<PlanStep> result() {
        return result;
    }

    boolean changed() {
        return changed;
    }

    @Override
    public void close() {
        known = null;
        nodes = null;
        links = null;
        stack = null;
        output = null;
        budget.release(memory);
        memory = 0;
    }
}
