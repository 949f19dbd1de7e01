/*
 * Decides whether 0/1 values for up to 64 variables can satisfy up to 35 rows of the form
 * coefficients·x ≤ bound, using a depth-first search that step() advances one move per call. Each
 * depth keeps its own undecided and selected bit masks and every row's slack, which is the bound
 * minus the lowest activity still reachable. propagate() tightens a level in place until no row
 * forces more values; advance() then branches on the lowest undecided variable, trying the seed's
 * bit first and its complement second. Once only the top twelve variables remain and enough work
 * has been spent there, a CountPackingTail may finish the level, and conflict learning attached by
 * reuse() sees each branch and forced assignment.
 */
package org.jallelor.core;

import java.util.Arrays;

final class CountPackingSearch implements AutoCloseable {
    /**
     * Number of highest-index variables a tail handles; a tail is used only when every undecided
     * variable lies among them.
     */
    private static final int TAIL_BITS = 12;

    private final long[][] coefficients;
    /**
     * Per row: thresholds holds each |coefficient| in ascending order, thresholdMasks[r][i] marks
     * the variables at sorted position i or later, slacks is indexed by depth and then row, and
     * suffixMaximum[r][i] is the largest |coefficient| among variables with index i or more.
     */
    private final long[][] thresholds, thresholdMasks, slacks, suffixMaximum;
    private final long[] undecided, selected, positive, negative;
    /**
     * Per depth: 0 before any branch, 1 after the seed's value was tried, and 2 once both values
     * were tried.
     */
    private final int[] choices;
    private int[] shifts;
    /**
     * Both stay null when buildIndex could not reserve its memory; propagate then searches the
     * full threshold range.
     */
    private int[][] buckets;
    private long indexMemory;
    /**
     * Propagation rewrites a level's slacks and masks in place, so this flag makes a return after
     * backtracking go straight to the next choice instead of propagating again.
     */
    private final boolean[] prepared;
    private final PlanningBudget budget;
    private final int size;
    private final long seed;
    /**
     * pendingRows marks rows whose slack changed since they were last examined; forcedValues
     * counts values fixed by propagation.
     */
    private long pendingRows, forcedValues;
    private int depth;
    private boolean complete, feasible;
    private CountPackingTail tail;
    /**
     * Thread work spent in step() calls made while only tail variables were undecided and no tail
     * existed; it must reach the warmup figure before a tail is created.
     */
    private long tailWork;
    /**
     * tailQuery records that begin() already ran for the current tail query, because prepare() and
     * step() on the tail may each need several calls.
     */
    private boolean tailAttempted, tailActive, tailQuery;
    private CountPackingConflicts conflicts;
    private long[] conflictForces;

    /**
     * Attaches conflict learning built from a CountCdcl at most once, and only while the search is
     * unfinished; conflictForces is the two-slot array used to exchange forces with it.
     */
    void reuse(final CountCdcl source) {
        if (complete || conflicts != null) return;
        conflicts = CountPackingConflicts.create(source, size, depth, seed, undecided, selected, choices, budget);
        if (conflicts != null) conflictForces = new long[2];
    }

    /**
     * Bounds and coefficients must stay below 2^60 in magnitude, and so must the running total of
     * |bound| plus every |coefficient|, so slack arithmetic cannot overflow a long.
     */
    CountPackingSearch(final long[][] coefficients, final long[] bounds, final long seed, final PlanningBudget budget) {
        if (coefficients.length == 0 || coefficients.length > 35 || coefficients.length != bounds.length)
            throw new IllegalArgumentException("Packing row count");
        size = coefficients[0].length;
        if (size < 1 || size > 64) throw new IllegalArgumentException("Packing core width");
        this.coefficients = coefficients;
        this.seed = seed;
        this.budget = budget;
        slacks = new long[size + 1][bounds.length];
        suffixMaximum = new long[bounds.length][size + 1];
        undecided = new long[size + 1];
        selected = new long[size + 1];
        choices = new int[size + 1];
        prepared = new boolean[size + 1];
        // Sets the low size bits; the width 64 is special-cased because a Java long shift uses
        // only six bits, so 1L << 64 equals 1.
        undecided[0] = size == 64 ? -1L : (1L << size) - 1;
        thresholds = new long[bounds.length][size];
        thresholdMasks = new long[bounds.length][size + 1];
        positive = new long[bounds.length];
        negative = new long[bounds.length];
        // Every row starts pending, so the root level is fully propagated.
        pendingRows = (1L << bounds.length) - 1;
        for (int r = 0; r < bounds.length; ++r) {
            if (coefficients[r].length != size || bounds[r] <= -(1L << 60)
                    || bounds[r] >= 1L << 60) throw new IllegalArgumentException("Packing row range");
            long magnitude = Math.abs(bounds[r]);
            slacks[0][r] = bounds[r];
            final Integer[] sorted = new Integer[size];
            for (int i = 0; i < size; ++i) {
                budget.check();
                final long a = coefficients[r][i];
                if (a <= -(1L << 60) || a >= 1L << 60
                        || Math.abs(a) >= (1L << 60) - magnitude)
                    throw new IllegalArgumentException("Packing activity range");
                magnitude += Math.abs(a);
                // Negative coefficients lower the minimum activity and so raise the starting
                // slack: bound 5 with coefficients 3 and -2 gives slack 7.
                slacks[0][r] -= Math.min(0L, a);
                sorted[i] = i;
            }
            budget.operations(PlanningBudget.Operation.INTEGER, 64, size);
            for (int i = size - 1; i >= 0; --i)
                suffixMaximum[r][i] = Math.max(suffixMaximum[r][i + 1], Math.abs(coefficients[r][i]));
            final int row = r;
            Arrays.sort(sorted, (left, right) -> {
                budget.check();
                return Long.compare(
                    Math.abs(coefficients[row][left.intValue()]),
                    Math.abs(coefficients[row][right.intValue()]));
            });
            // Walking the sorted order downwards lets each mask add one variable to the mask of
            // the next position.
            for (int i = size - 1; i >= 0; --i) {
                budget.check();
                final int variable = sorted[i];
                thresholds[r][i] = Math.abs(coefficients[r][variable]);
                thresholdMasks[r][i] = thresholdMasks[r][i + 1] | 1L << variable;
                if (coefficients[r][variable] > 0) positive[r] |= 1L << variable;
                else if (coefficients[r][variable] < 0) negative[r] |= 1L << variable;
            }
        }
        buildIndex();
    }

    // Buckets the sorted thresholds of each row by their high bits to narrow the binary search.
    private void buildIndex() {
        final long bytes = 64L + 576L * positive.length;
        if (!budget.tryReserve(bytes)) return;
        try {
            shifts = new int[positive.length];
            buckets = new int[positive.length][];
            for (int r = 0; r < positive.length; ++r) {
                // The shift keeps at most seven significant bits of the row's largest threshold,
                // so a row has at most 128 buckets plus a closing entry.
                final int shift = shifts[r] = Math.max(0,
                    64 - Long.numberOfLeadingZeros(thresholds[r][size - 1]) - 7);
                final int count = (int) (thresholds[r][size - 1] >>> shift) + 1;
                final int[] starts = buckets[r] = new int[count + 1];
                int at = 0;
                budget.operations(PlanningBudget.Operation.SCAN, 0, count + 1 + size);
                // starts[b] is the first sorted position whose threshold is at least b << shift.
                // For example, thresholds 3, 5 and 9 give shift 0 and starts[6] = 2, the position
                // of 9.
                for (int b = 0; b <= count; ++b) {
                    final long limit = (long) b << shift;
                    while (at < size && thresholds[r][at] < limit) ++at;
                    starts[b] = at;
                }
            }
            indexMemory = bytes;
        } catch (final RuntimeException failure) {
            budget.release(bytes);
            throw failure;
        }
    }

    /**
     * Returns true once the search is finished, whether feasible or not; callers repeat it until
     * then.
     */
    boolean step() {
        if (complete) return true;
        budget.checkpoint();
        // True while this level has only tail variables undecided and no tail has been tried; work
        // spent in such calls is added to tailWork.
        final boolean suffix = tail == null && !tailAttempted && depth >= 0
            && size >= 24 && Long.numberOfTrailingZeros(undecided[depth]) >= size - TAIL_BITS;
        final long before = suffix ? budget.threadWork() : 0L;
        try {
            return advance();
        } finally {
            // Runs in finally so the work is counted even when advance throws.
            if (tail == null && suffix) tailWork += budget.threadWork() - before;
        }
    }

    private boolean advance() {
        // Backtracking past the root means every branch failed: the search is finished and
        // infeasible.
        if (depth < 0) { complete = true; return true; }
        if (tailActive) {
            if (!tail.prepare()) return false;
            if (!tailQuery) {
                tail.begin(undecided[depth], selected[depth], slacks[depth]);
                tailQuery = true;
            }
            if (!tail.step()) return false;
            tailQuery = false; tailActive = false;
            if (tail.feasible()) {
                // Keeps the search's choices for the low size − 12 bits and ORs in the tail's
                // assignment.
                final long prefix = (1L << size - TAIL_BITS) - 1;
                selected[depth] = selected[depth] & prefix | tail.assignment();
                complete = feasible = true;
                return true;
            }
            // An infeasible tail rules out this whole level, so the search backtracks.
            --depth; return false;
        }
        if (!prepared[depth]) {
            // A contradiction backtracks to the parent level, which then tries its next value.
            if (!propagate()) { --depth; return false; }
            prepared[depth] = true;
            if (undecided[depth] == 0) { complete = feasible = true; return true; }
            if (size >= 24 && Long.numberOfTrailingZeros(undecided[depth]) >= size - TAIL_BITS) {
                // With 3 rows the warmup is 4096 × (12 + 36) = 196,608 work units, required both
                // as work already spent in the tail region and as remaining budget.
                final long warmup = 4096L * (4 * positive.length + 36);
                if (!tailAttempted && tailWork >= warmup && budget.remainingWork() >= warmup) {
                    tailAttempted = true;
                    tail = CountPackingTail.create(coefficients, size - TAIL_BITS, budget);
                }
                if (tail != null) { tailActive = true; return false; }
            }
        }
        if (choices[depth] == 2) { --depth; return false; }
        final int variable = Long.numberOfTrailingZeros(undecided[depth]);
        final long bit = 1L << variable;
        final boolean value = choices[depth]++ == 0 ? (seed & bit) != 0 : (seed & bit) == 0;
        // Only the child level's slacks are written, so the parent's stay intact for its second
        // choice; rows that lost slack become pending.
        pendingRows = 0;
        budget.operations(PlanningBudget.Operation.INTEGER, 64, positive.length);
        for (int r = 0; r < positive.length; ++r) {
            final long a = coefficients[r][variable];
            final long loss = value ? Math.max(0L, a) : Math.max(0L, -a);
            slacks[depth + 1][r] = slacks[depth][r] - loss;
            if (loss != 0) pendingRows |= 1L << r;
        }
        if (conflicts != null) conflicts.branch(depth, variable, value);
        undecided[depth + 1] = undecided[depth] & ~bit;
        selected[depth + 1] = selected[depth] | (value ? bit : 0L);
        prepared[++depth] = false; choices[depth] = 0;
        return false;
    }
    /**
     * Repeats until a fixed point. Each pending row forces its undecided variables whose
     * |coefficient| exceeds the slack, positive ones to 0 and negative ones to 1; conflict
     * learning may change those forces. The forces are then applied to this level, which makes
     * more rows pending. Returns false on a negative slack or on a variable forced both ways.
     */
    private boolean propagate() {
        for (;;) {
            long forceZero = 0, forceOne = 0;
            while (pendingRows != 0) {
                final int r = Long.numberOfTrailingZeros(pendingRows);
                pendingRows &= pendingRows - 1;
                budget.operation(PlanningBudget.Operation.SCAN, 0);
                final long slack = slacks[depth][r];
                if (slack < 0) return false;
                // Every undecided variable has at least the lowest undecided index, so a slack
                // covering the largest |coefficient| from there forces nothing; Math.min covers an
                // empty mask, whose trailing-zero count is 64.
                if (slack >= suffixMaximum[r][Math.min(size,
                    Long.numberOfTrailingZeros(undecided[depth]))]) continue;
                int low = 0, high = size;
                int scans = 0;
                if (buckets != null) {
                    // Slack is below the row's largest threshold here, so bucket + 1 stays within
                    // starts; with shift 0 the bucket start is already the answer, and otherwise
                    // the search runs between the two starts.
                    final int bucket = (int) (slack >>> shifts[r]);
                    high = buckets[r][bucket + 1];
                    low = shifts[r] == 0 ? high : buckets[r][bucket];
                    scans = shifts[r] == 0 ? 1 : 2;
                }
                // First threshold above the slack: every variable from there on is forced.
                while (low < high) {
                    ++scans;
                    final int mid = (low + high) >>> 1;
                    if (thresholds[r][mid] <= slack) low = mid + 1;
                    else high = mid;
                }
                budget.operations(PlanningBudget.Operation.SCAN, 0, scans);
                // With thresholds 3, 5, 9 and slack 5, low ends at 2, so only the variable whose
                // |coefficient| is 9 is forced, if it is still undecided.
                final long forced = thresholdMasks[r][low] & undecided[depth];
                forceZero |= forced & positive[r];
                forceOne |= forced & negative[r];
                if ((forceZero & forceOne) != 0) return false;
            }
            if (conflicts != null) {
                conflictForces[0] = forceZero;
                conflictForces[1] = forceOne;
                if (!conflicts.propagate(depth, undecided[depth], conflictForces)) return false;
                forceZero = conflictForces[0];
                forceOne = conflictForces[1];
            }
            final long forced = forceZero | forceOne;
            if (forced == 0) return true;
            forcedValues += Long.bitCount(forced);
            budget.operations(PlanningBudget.Operation.SCAN, 0, positive.length);
            for (int r = 0; r < positive.length; ++r) {
                // A value works against a row when it is 1 on a positive coefficient or 0 on a
                // negative one; each such value costs the row |coefficient| of slack.
                long adverse = forceOne & positive[r] | forceZero & negative[r];
                if (adverse != 0) pendingRows |= 1L << r;
                if (adverse != 0) budget.operations(
                    PlanningBudget.Operation.INTEGER, 64, Long.bitCount(adverse));
                while (adverse != 0) {
                    final int variable = Long.numberOfTrailingZeros(adverse);
                    adverse &= adverse - 1;
                    slacks[depth][r] -= Math.abs(coefficients[r][variable]);
                }
            }
            if (conflicts != null) conflicts.assign(depth, forceZero, forceOne);
            selected[depth] |= forceOne;
            undecided[depth] &= ~forced;
        }
    }

    boolean feasible() { return feasible; }
    long assignment() {
        if (!feasible) throw new IllegalStateException("No packing witness");
        return selected[depth];
    }
    long forcedValues() { return forcedValues; }

    @Override
    public void close() {
        if (conflicts != null) conflicts.close();
        conflicts = null;
        conflictForces = null;
        if (tail != null) tail.close();
        tail = null;
        buckets = null; shifts = null; budget.release(indexMemory); indexMemory = 0;
    }
}
