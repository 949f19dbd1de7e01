/*
 * Finds repeating stretches in a plan tree and counts each one's recipe totals, in bounded work
 * units. advance walks the tree with a frame stack, interning every step as a shape id with a
 * total run volume. Inside a sequence it tracks runs of identical children and the longest prefix
 * made of whole repetitions of a shorter block, using a prefix-function scan over child ids. Each
 * stretch is counted by a PlanCountComputation stepped between visits, and results are stored per
 * sequence by start offset for get. Work is capped at MAX_WORK, after which the index keeps the
 * loops found so far.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

final class SequenceLoopIndex {
    /**
     * counts holds the totals of one pass of the body; start is the first child offset, width the
     * body length in children, extent the child offset where the stretch ends.
     */
    record Loop(Map<String, BigInteger> counts, int start, int width, int extent) {
    }

    private record Atom(String recipe, long runs) {
    }

    private record Repetition(int body, long times) {
    }

    private record Cell(int prefix, int child) {
    }

    private enum Empty {
        INSTANCE
    }

    /**
     * Shared cap on work units and on child slots reserved through Storage.
     */
    static final int MAX_WORK = 65_536;
    /**
     * Stretches whose run volume exceeds this are not counted; volumes are clamped one above it so
     * they stay bounded.
     */
    private static final BigInteger COUNT_LIMIT = ExactAmounts.LONG_MAX
            .multiply(BigInteger.valueOf(32));
    private static final BigInteger COUNT_OVERFLOW = COUNT_LIMIT.add(BigInteger.ONE);

    private final Map<PlanStep, NavigableMap<Integer, Loop>> loops = new IdentityHashMap<>();
    private Map<PlanStep, Integer> shapes = new IdentityHashMap<>();
    private Map<Object, Integer> canonical = new HashMap<>();
    private final Storage storage;
    private ArrayList<BigInteger> volumes = new ArrayList<>();
    private ArrayList<Frame> stack = new ArrayList<>();
    private PlanCountComputation counting;
    private PlanStep countingOwner;
    private int countingStart;
    private int countingWidth;
    private int countingExtent;
    private int work;
    private boolean complete;

    SequenceLoopIndex(PlanStep root) {
        this(root, new Storage());
    }

    SequenceLoopIndex(PlanStep root, Storage storage) {
        this.storage = storage;
        // Slot 0 is the empty volume, so interned ids start at 1 and zero can mean no shape yet in
        // a frame's pending and chain.
        volumes.add(BigInteger.ZERO);
        stack.add(new Frame(root));
    }

    /**
     * Child-slot allowance that several indexes can share when passed to the second constructor.
     */
    static final class Storage {
        private int remaining = MAX_WORK;

        boolean reserve(int children) {
            if (children > remaining) {
                return false;
            }
            remaining -= children;
            return true;
        }
    }

    /**
     * Returns the loop covering offset: the one starting at or below it if offset is before its
     * extent, else the prefix loop at 0, which can reach past later starts. Example: loops at 0
     * with extent 6 and at 4 with extent 5; offset 5 fails the floor entry and gets the loop at 0.
     */
    Loop get(PlanStep sequence, int offset) {
        NavigableMap<Integer, Loop> found = loops.get(sequence);
        if (found == null) {
            return null;
        }
        Map.Entry<Integer, Loop> candidate = found.floorEntry(offset);
        if (candidate != null && offset < candidate.getValue().extent()) {
            return candidate.getValue();
        }
        Loop prefix = found.get(0);
        return prefix != null && offset < prefix.extent() ? prefix : null;
    }

    int work() {
        return work;
    }

    boolean complete() {
        return complete;
    }

    /**
     * A visit costs 1 and a counting step 32. A step that does not fit the remaining allowance
     * waits for the next call, and one that would pass MAX_WORK ends the index.
     */
    void advance(int allowance) {
        while (!complete && allowance > 0) {
            int cost = counting == null ? 1 : 32;
            if (work + cost > MAX_WORK) {
                finish();
                break;
            }
            if (cost > allowance) {
                break;
            }
            work += cost;
            allowance -= cost;
            if (counting != null) {
                if (counting.step(null)) {
                    Map<String, BigInteger> counts = counting.result();
                    // Only counts with 2 to 32 recipes, each fitting a long, become a loop.
                    if (counts.size() >= 2 && counts.size() <= 32
                            && counts.values().stream()
                            .allMatch(n -> n.compareTo(ExactAmounts.LONG_MAX) <= 0)) {
                        loops.computeIfAbsent(countingOwner, ignored -> new TreeMap<>())
                                .put(countingStart, new Loop(
                                        counts,
                                        countingStart,
                                        countingWidth,
                                        countingExtent));
                    }
                    counting = null;
                    countingOwner = null;
                }
                continue;
            }
            if (stack.isEmpty()) {
                finish();
                continue;
            }
            visit(stack.get(stack.size() - 1));
        }
    }

    /**
     * Equal shapes get the same id, so equal subtrees compare by int. The volume is the total
     * runs: a Repetition of a body with volume 3, repeated 4 times, has volume 12.
     */
    private int intern(Object shape) {
        return canonical.computeIfAbsent(shape, ignored -> {
            BigInteger volume;
            if (shape instanceof Atom atom) {
                volume = BigInteger.valueOf(atom.runs());
            } else if (shape instanceof Repetition repeat) {
                volume = volumes.get(repeat.body()).multiply(
                        BigInteger.valueOf(repeat.times()));
            } else if (shape instanceof Cell cell) {
                volume = volumes.get(cell.prefix()).add(volumes.get(cell.child()));
            } else {
                volume = BigInteger.ZERO;
            }
            volumes.add(volume.min(COUNT_OVERFLOW));
            return volumes.size() - 1;
        }).intValue();
    }

    private void resolved(Frame frame, int shape) {
        // Records the step's shape and pops its frame, which must be the top frame.
        shapes.put(frame.step, shape);
        stack.remove(stack.size() - 1);
    }

    private void visit(Frame frame) {
        if (frame.step instanceof PlanStep.Batch batch) {
            resolved(frame, intern(new Atom(batch.recipe(), batch.runs())));
            return;
        }
        if (frame.step instanceof PlanStep.Repeat repeat) {
            Integer child = shapes.get(repeat.body());
            if (child == null) {
                // Body not yet shaped: its frame is visited first and this frame is retried
                // afterwards.
                stack.add(new Frame(repeat.body()));
            } else {
                // A repeat of one time takes the body's shape itself.
                resolved(frame, repeat.times() == 1
                        ? child
                        : intern(new Repetition(child, repeat.times())));
            }
            return;
        }

        PlanStep.Sequence sequence = (PlanStep.Sequence) frame.step;
        List<PlanStep> children = sequence.children();
        if (frame.child == children.size()) {
            // The final run of identical children is flushed once; the frame resolves on a later
            // visit, after the count has run.
            if (!frame.lastRunFlushed && frame.child - frame.sameStart > 1) {
                frame.lastRunFlushed = true;
                count(sequence, children.get(frame.sameStart),
                        frame.sameStart, 1, frame.child);
                return;
            }
            // Resolved before counting, because count reads the owner's shape when width exceeds
            // 1.
            resolved(frame, children.isEmpty()
                    ? intern(Empty.INSTANCE)
                    : children.size() == 1 ? frame.ids[0] : frame.chain);
            // The periodic prefix is counted unless all children are identical, in which case the
            // run flush has already counted them from offset 0.
            if (frame.extent > 0
                    && (frame.width != 1 || frame.sameStart != 0)) {
                PlanStep body = frame.width == 1
                        ? children.get(0)
                        : FrozenPlanSteps.owned(children.subList(0, frame.width));
                count(sequence, body, 0, frame.width, frame.extent);
            }
            return;
        }
        if (frame.ids == null) {
            // Both the work cap and the shared storage must cover one slot per child; otherwise
            // the index finishes.
            if (children.size() > MAX_WORK - work || !storage.reserve(children.size())) {
                finish();
                return;
            }
            frame.ids = new int[children.size()];
            frame.prefix = new int[children.size()];
            return;
        }
        if (frame.pending == 0) {
            PlanStep next = children.get(frame.child);
            Integer shape = shapes.get(next);
            // Batch children are interned inline instead of getting a frame.
            if (shape == null && next instanceof PlanStep.Batch batch) {
                shape = intern(new Atom(batch.recipe(), batch.runs()));
                shapes.put(next, shape);
            }
            if (shape == null) {
                stack.add(new Frame(next));
                return;
            }
            // A child's shape is loaded on one visit and placed on later ones; previous starts
            // from the prior child's border length.
            frame.pending = shape;
            frame.ids[frame.child] = shape;
            frame.previous = frame.child == 0 ? 0 : frame.prefix[frame.child - 1];
            return;
        }
        // The child differs from its predecessor, closing a run; a run of two or more identical
        // children is counted with width 1.
        if (frame.child > 0 && frame.pending != frame.ids[frame.child - 1]) {
            int start = frame.sameStart;
            frame.sameStart = frame.child;
            if (frame.child - start > 1) {
                count(sequence, children.get(start), start, 1, frame.child);
                return;
            }
        }
        // One fallback per visit of the prefix-function scan: the candidate border shrinks until
        // the next id matches or it reaches 0.
        if (frame.child > 0 && frame.pending != frame.ids[frame.previous]
                && frame.previous > 0) {
            frame.previous = frame.prefix[frame.previous - 1];
            return;
        }
        if (frame.child > 0 && frame.pending == frame.ids[frame.previous]) {
            frame.previous++;
        }
        // prefix holds the longest proper border of the children so far; when extent is a multiple
        // of extent minus it, the first extent children repeat a block of that width. Example: ids
        // A B A B give 0 0 1 2, so at extent 4 the width is 2.
        frame.prefix[frame.child] = frame.previous;
        int extent = frame.child + 1;
        int width = extent - frame.previous;
        if (frame.previous > 0 && extent % width == 0) {
            frame.width = width;
            frame.extent = extent;
        }
        // chain interns the children placed so far, giving the whole sequence one shape id.
        frame.chain = intern(new Cell(frame.chain, frame.pending));
        frame.child++;
        frame.pending = 0;
    }

    private void count(PlanStep owner, PlanStep body, int start, int width, int extent) {
        // A single-child body is checked by its own volume; a wider block by the whole sequence's.
        int shape = shapes.get(width == 1 ? body : owner);
        if (volumes.get(shape).compareTo(COUNT_LIMIT) > 0) {
            return;
        }
        counting = new PlanCountComputation(body);
        countingOwner = owner;
        countingStart = start;
        countingWidth = width;
        countingExtent = extent;
    }

    /**
     * Found loops are kept so get still answers; working state is dropped.
     */
    private void finish() {
        complete = true;
        stack = null;
        shapes = null;
        canonical = null;
        volumes = null;
        counting = null;
        countingOwner = null;
    }

    /**
     * Per-step traversal state: child is the next index, pending the loaded shape or 0, previous
     * the border candidate, width and extent the last periodic prefix, sameStart the start of the
     * current identical run.
     */
    private static final class Frame {
        final PlanStep step;
        int child;
        int pending;
        int previous;
        int chain;
        int width;
        int extent;
        int sameStart;
        int[] ids;
        int[] prefix;
        boolean lastRunFlushed;

        Frame(PlanStep step) {
            this.step = step;
        }
    }
}
