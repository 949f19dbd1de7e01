/*
 * Sorts point indices by one coordinate and stores componentwise prefix minima after every 8
 * sorted points, so rejects() can show cheaply that no stored point is at or below a query in
 * every coordinate. prepare() works in budgeted slices: a bottom-up merge sort of at most 128
 * moves per call, then one point of prefix minima per call, and it must return true before
 * rejects() is used.
 */
package org.jallelor.core;

/** Points merge sorted along one axis, with blockwise prefix minima for rejecting queries. */
final class CountPackingProjection implements AutoCloseable {
    private static final int BLOCK = 8;

    private final CountPackingValues values;
    private final CountPackingValues minimum;
    /**
     * Running componentwise minimum over the sorted points folded so far.
     */
    private final long[] activity;
    private final PlanningBudget budget;
    private final int points;
    private final int dimensions;
    private final int axis;
    private int[] order;
    private int[] scratch;
    private int width = 1;
    /**
     * start through cursor keep the merge position between prepare() calls, so a pass can stop
     * after any slice.
     */
    private int start;
    private int leftIndex;
    private int rightIndex;
    private int middle;
    private int end;
    private int cursor;
    /**
     * Number of sorted points already folded into the prefix minima.
     */
    private int filled;
    /**
     * Coordinate that last rejected a query, tried first next time.
     */
    private int preferred;
    private boolean merging;
    private boolean sorted;
    private boolean ready;
    private long memory;

    static CountPackingProjection create(CountPackingValues values, int points,
            int dimensions, int axis, boolean compact, PlanningBudget budget) {
        if (points < 1 || points > 4_096 || dimensions < 1 || dimensions > 35
                || axis < 0 || axis >= dimensions) {
            throw new IllegalArgumentException("Packing projection shape");
        }
        // For 100 points, 4 dimensions, not compact: 512 + 32 + 800 + 13 * 8 * 4 = 1760 bytes.
        long bytes = 512L + 8L * dimensions + 8L * points
                + ((points + BLOCK - 1L) / BLOCK)
                * (compact ? 4L : 8L) * dimensions;
        if (!budget.tryReserve(bytes)) {
            return null;
        }
        try {
            return new CountPackingProjection(values, points, dimensions, axis,
                    compact, budget, bytes);
        } catch (RuntimeException failure) {
            // Returns the reservation when construction fails, since no instance exists to close.
            budget.release(bytes);
            throw failure;
        }
    }

    private CountPackingProjection(CountPackingValues values, int points,
            int dimensions, int axis, boolean compact, PlanningBudget budget,
            long memory) {
        this.values = values;
        this.points = points;
        this.dimensions = dimensions;
        this.axis = axis;
        this.budget = budget;
        this.memory = memory;
        preferred = axis;
        order = new int[points];
        scratch = new int[points];
        minimum = new CountPackingValues(((points + BLOCK - 1) / BLOCK)
                * dimensions, compact);
        activity = new long[dimensions];
        budget.operations(PlanningBudget.Operation.SCAN, 0, points);
        for (int i = 0; i < points; i++) {
            order[i] = i;
        }
    }

    boolean prepare() {
        budget.checkpoint();
        if (ready) {
            return true;
        }
        if (!sorted) {
            // A run as long as all points means the order is sorted; with one point this holds at
            // once.
            if (width >= points) {
                sorted = true;
                return false;
            }
            // Sets up merging the run [start, start + width) with the next one, each clipped to
            // points.
            if (!merging) {
                leftIndex = start;
                rightIndex = middle = Math.min(points, start + width);
                end = Math.min(points, middle + width);
                cursor = start;
                merging = true;
            }
            int moves = Math.min(128, end - cursor);
            int comparisons = 0;
            for (int i = 0; i < moves; i++) {
                // Takes from the left run when the right one is exhausted, and on ties, so the
                // merge is stable.
                boolean first = rightIndex == end;
                if (leftIndex < middle && rightIndex < end) {
                    comparisons++;
                    first = values.get(order[leftIndex] * dimensions + axis)
                            <= values.get(order[rightIndex] * dimensions + axis);
                }
                scratch[cursor++] = first ? order[leftIndex++]
                        : order[rightIndex++];
            }
            budget.operations(PlanningBudget.Operation.SCAN, 0,
                    moves + comparisons);
            // After a pass ends, scratch becomes the order and run width doubles; a trailing run
            // with no partner is just copied.
            if (cursor == end) {
                merging = false;
                start = end;
                if (start == points) {
                    int[] swap = order;
                    order = scratch;
                    scratch = swap;
                    width *= 2;
                    start = 0;
                }
            }
            return false;
        }
        if (filled == points) {
            ready = true;
            return true;
        }
        budget.operations(PlanningBudget.Operation.INTEGER, 64, dimensions);
        int source = order[filled] * dimensions;
        int destination = filled / BLOCK * dimensions;
        // Minima are stored after each eighth point and after the last point, so block b holds the
        // minimum of sorted points 0 through 8b + 7, or through the last point.
        boolean boundary = (filled + 1) % BLOCK == 0 || filled + 1 == points;
        for (int r = 0; r < dimensions; r++) {
            long value = values.get(source + r);
            activity[r] = filled == 0 ? value : Math.min(value, activity[r]);
            if (boundary) {
                minimum.set(destination + r, activity[r]);
            }
        }
        filled++;
        return false;
    }

    boolean rejects(long[] query) {
        if (!ready || query.length != dimensions) {
            throw new IllegalStateException("Unprepared packing projection");
        }
        int low = 0;
        int high = points;
        int comparisons = 0;
        // Binary search counts the sorted points whose axis value is at most the query's.
        while (low < high) {
            comparisons++;
            int middle = (low + high) >>> 1;
            if (values.get(order[middle] * dimensions + axis) <= query[axis]) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        budget.operations(PlanningBudget.Operation.SCAN, 0, comparisons);
        // No point is that low on the axis, so none can be at or below the query.
        if (low == 0) {
            return true;
        }
        // When that count ends a stored block, its prefix minima cover exactly those points; for
        // 16 points block 1 covers indices 0 to 15.
        int rejected = low % BLOCK == 0 || low == points
                ? CountPackingQuery.reject(minimum, (low - 1) / BLOCK * dimensions,
                query, preferred, budget)
                : rejectPartial(query, low);
        if (rejected < 0) {
            return false;
        }
        preferred = rejected;
        return true;
    }

    /**
     * Checks the preferred coordinate first, then the rest from highest to lowest; a coordinate is
     * supported by the previous block's minimum or by any point of the partial block. For end 19,
     * block 1 covers points 0 to 15 and points 16 to 18 are scanned.
     */
    private int rejectPartial(long[] query, int end) {
        int block = end / BLOCK;
        int first = block * BLOCK;
        int checks = 0;
        int rejected = -1;
        for (int at = dimensions; at >= 0; at--) {
            int r = at == dimensions ? preferred : at;
            if (at == dimensions || r != preferred) {
                boolean supported = false;
                if (block > 0) {
                    checks++;
                    supported = minimum.get((block - 1) * dimensions + r)
                            <= query[r];
                }
                if (!supported) {
                    for (int p = first; p < end; p++) {
                        checks++;
                        if (values.get(order[p] * dimensions + r) <= query[r]) {
                            supported = true;
                            break;
                        }
                    }
                }
                if (!supported) {
                    rejected = r;
                    break;
                }
            }
        }
        budget.operations(PlanningBudget.Operation.SCAN, 0, checks);
        return rejected;
    }

    @Override
    public void close() {
        budget.release(memory);
        memory = 0L;
    }
}
