/*
 * Searches for a set of bit flips to a seed assignment after which each row's total over the
 * selected coordinates stays within its bound. The left half of the coordinates allows at most
 * radius non-flexible flips and the right half at most rightRadius. Each left flip set is turned
 * into a per-row change vector, and these vectors are indexed in a median-split tree whose nodes
 * keep per-row minima. Each right flip set is then matched against that tree: a stored left vector
 * not above the remaining slack in any row completes a witness. Callers drive the work by calling
 * step until it returns true, then read feasible and assignment, then call close to return the
 * memory reserved from the budget.
 */
package org.jallelor.core;

final class CountPackingExchange implements AutoCloseable {
    /**
     * 2^60. Bounds and activities must stay strictly inside plus or minus this value, and so must
     * their running absolute sum, so sums of changes cannot overflow a long.
     */
    private static final long RANGE_LIMIT = 1152921504606846976L;

    private final PlanningBudget budget;
    /**
     * Per node, one plus the row index that last pruned it during querying; 0 means none yet. The
     * next test starts at that row because it is likely to prune again.
     */
    private final int[] rejected;
    private final int[] rejectedPoint;
    /**
     * Per row, the bound minus the total of the seed's selected activities.
     */
    private final long[] slack;
    /**
     * Change in row r from flipping coordinate i, at index r * size + i. It is -v when the seed
     * selects i and +v otherwise.
     */
    private final long[] seedChange;
    private final long[] query;
    /**
     * Rows of dimensions values, where row d + 1 is row d plus the change of the d-th chosen
     * coordinate. Row 0 stays zero, so row count holds the whole subset's change vector.
     */
    private final long[] prefix;
    /**
     * Only in flexible mode: per row, the largest left change that some right flip set could still
     * offset. Left subsets that exceed it in any row are never stored.
     */
    private final long[] leftLimit;
    private final long seed;
    private final int size;
    private final int dimensions;
    private final int split;
    private final int points;
    /**
     * Points a tree node may hold before it is split.
     */
    private final int leafSize;
    private final int rightRadius;
    private final CountPackingValues vectors;
    private final long[] masks;
    private final long[] minimum;
    private final long[] maximum;
    private final long[] spread;
    private final long[] stricter;
    /**
     * Permutation of stored point ids that build reorders so each node owns the contiguous range
     * from[node] to to[node].
     */
    private final int[] order;
    private final int[] from;
    private final int[] to;
    private final int[] left;
    private final int[] right;
    /**
     * Explicit stack for the tree build. A nonnegative entry means build that node, and ~node
     * means join it after its children are done.
     */
    private final int[] building;
    private final int[] querying;
    private final Subsets subsets;
    private int cursor;
    /**
     * 0 enumerates and stores left subsets, 1 builds the tree, and 2 enumerates right subsets and
     * queries the tree.
     */
    private int phase;
    private int nodes = 1;
    private int builds;
    private int queries;
    private long memory;
    private long assignment;
    private long rightMask;
    private boolean complete;
    private boolean feasible;

    /**
     * Defaults to a radius of 3, which the second constructor then passes on.
     */
    CountPackingExchange(long[][] rows, long[] bounds, long seed, PlanningBudget budget) {
        this(rows, bounds, seed, budget, 3);
    }

    CountPackingExchange(long[][] rows, long[] bounds, long seed, PlanningBudget budget, int radius) {
        this(rows, bounds, seed, budget, radius, 0L);
    }

    CountPackingExchange(long[][] rows, long[] bounds, long seed, PlanningBudget budget, int radius, long flexible) {
        this(rows, bounds, seed, budget, radius, flexible, -1);
    }

    /**
     * otherRadius of -1 makes the right half use the same radius as the left.
     */
    CountPackingExchange(long[][] rows, long[] bounds, long seed, PlanningBudget budget, int radius, long flexible, int otherRadius) {
        if (radius < 1 || radius > 4) throw new IllegalArgumentException("Exchange radius");
        if (otherRadius != -1 && otherRadius < 1 || otherRadius > 4) throw new IllegalArgumentException("Right exchange radius");
        if (rows.length == 0) throw new IllegalArgumentException("Empty exchange face");
        size = rows[0].length;
        dimensions = bounds.length;
        // Flexible mode can yield many more points, so leaves grow. For 20 rows, highestOneBit(19)
        // = 16 is doubled to 32.
        leafSize = flexible == 0L ? 8 : Math.max(8, Integer.highestOneBit(Math.max(1, dimensions - 1)) << 1);
        split = size / 2;
        if (size < 2 || size > 64 || dimensions < 1 || dimensions > 35 || rows.length != dimensions)
            throw new IllegalArgumentException("Exchange shape");
        if (size < 64 && flexible >>> size != 0L) throw new IllegalArgumentException("Flexible coordinates outside face");
        this.budget = budget;
        this.seed = seed;
        int combinations = 1;
        int chosen = 1;
        // Counts left subsets of size at most radius: sum of C(split, k). For split 32 and radius
        // 3 that is 1 + 32 + 496 + 4960 = 5489.
        for (int k = 1; k <= Math.min(radius, split); k++) {
            chosen = chosen * (split - k + 1) / k;
            combinations += chosen;
        }
        if (flexible != 0L) {
            // Without an explicit right radius, the cap is the radius-4 count of the larger half
            // (41449 for 32 coordinates) and radius shrinks until both halves fit it. With one
            // given, the cap is fixed at 65536 and only checked.
            int cap = otherRadius < 0 ? combinations(Math.max(split, size - split), 4, 0, budget) : 1 << 16;
            int leftFree = Long.bitCount(flexible & ((1L << split) - 1L));
            int rightFree = Long.bitCount(flexible >>> split);
            for (; otherRadius < 0 && radius > 0 && (combinations(split, radius, leftFree, budget) > cap
                    || combinations(size - split, radius, rightFree, budget) > cap); radius--);
            combinations = combinations(split, radius, leftFree, budget);
            if (combinations > cap
                    || combinations(size - split, otherRadius < 0 ? radius : otherRadius, rightFree, budget) > cap)
                throw new IllegalArgumentException("Unbounded flexible exchange");
        }
        rightRadius = otherRadius < 0 ? radius : otherRadius;
        points = combinations;
        int leaves = 1;
        // Smallest power-of-two leaf count whose leaves can hold every point: 5489 points with
        // leafSize 8 give 1024 leaves and 2048 node slots.
        for (; leaves * leafSize < points; leaves <<= 1);
        int capacity = 2 * leaves;
        boolean compact = CountPackingValues.canPack(rows, 0, split, budget);
        long bytes = 8192L + points * (16L + (compact ? 4L : 8L) * dimensions)
                + (long) capacity * (28L + 8L * dimensions) + 32L * size * dimensions;
        // If the estimate cannot be reserved, the search is marked complete with no witness.
        // memory stays 0, so close releases nothing.
        if (!budget.tryReserve(bytes)) {
            complete = true;
            vectors = null;
            stricter = null;
            spread = null;
            maximum = null;
            minimum = null;
            masks = null;
            leftLimit = null;
            prefix = null;
            query = null;
            seedChange = null;
            slack = null;
            rejectedPoint = null;
            rejected = null;
            querying = null;
            building = null;
            right = null;
            left = null;
            to = null;
            from = null;
            order = null;
            subsets = null;
            return;
        }
        memory = bytes;
        try {
            slack = bounds.clone();
            leftLimit = flexible == 0L ? null : new long[dimensions];
            query = new long[dimensions];
            // Non-flexible subsets hold at most radius entries, but flexible ones can hold any
            // number of coordinates.
            prefix = new long[(flexible == 0L
                    ? Math.max(radius, rightRadius) + 1
                    : size + 1)
                    * dimensions];
            seedChange = new long[dimensions * size];
            for (int r = 0; r < dimensions; r++) {
                long magnitude = Math.abs(bounds[r]);
                // magnitude accumulates the bound plus every absolute activity in the row. Each
                // activity must leave room below the limit, so any partial sum stays within the
                // range.
                if (rows[r].length != size || bounds[r] <= -RANGE_LIMIT
                        || bounds[r] >= RANGE_LIMIT)
                    throw new IllegalArgumentException("Exchange row range");
                for (int i = 0; i < size; i++) {
                    budget.check();
                    long v = rows[r][i];
                    if (v <= -RANGE_LIMIT || v >= RANGE_LIMIT
                            || Math.abs(v) >= RANGE_LIMIT - magnitude)
                        throw new IllegalArgumentException("Exchange activity range");
                    magnitude += Math.abs(v);
                    boolean selected = (seed & (1L << i)) != 0L;
                    if (selected) slack[r] -= v;
                    seedChange[r * size + i] = selected ? -v : v;
                }
            }
            // best keeps the rightRadius smallest non-positive changes, sorted ascending by
            // insertion, while every negative flexible change is summed. Subtracting both from
            // slack gives the most favourable right-half contribution.
            if (leftLimit != null) for (int r = 0; r < dimensions; r++) {
                long[] best = new long[rightRadius];
                for (int i = split; i < size; i++) {
                    long change = seedChange[r * size + i];
                    budget.operation(PlanningBudget.Operation.SCAN, 0);
                    if ((flexible & (1L << i)) != 0L) {
                        budget.operation(PlanningBudget.Operation.INTEGER, 64);
                        leftLimit[r] += Math.min(0L, change);
                        continue;
                    }
                    budget.operations(PlanningBudget.Operation.SCAN, 0, rightRadius);
                    for (int k = 0; k < rightRadius; k++) if (change < best[k]) {
                        long old = best[k];
                        best[k] = change;
                        change = old;
                    }
                }
                leftLimit[r] = slack[r] - leftLimit[r];
                budget.operations(PlanningBudget.Operation.INTEGER, 64, rightRadius + 1);
                for (long value : best) leftLimit[r] -= value;
            }
            vectors = new CountPackingValues(points * dimensions, compact);
            masks = new long[points];
            order = new int[points];
            minimum = new long[capacity * dimensions];
            maximum = new long[dimensions];
            spread = new long[dimensions];
            stricter = new long[capacity];
            // The root's mask starts with one bit set for each row.
            stricter[0] = (1L << dimensions) - 1L;
            from = new int[capacity];
            to = new int[capacity];
            left = new int[capacity];
            right = new int[capacity];
            rejectedPoint = new int[points];
            rejected = new int[capacity];
            building = new int[64];
            querying = new int[64];
            // chosen is sized for the larger radius so the same enumerator can be reset for the
            // right half.
            subsets = new Subsets(0, split, Math.max(radius, rightRadius), flexible, budget);
            subsets.radius = radius;
        } catch (RuntimeException failure) {
            close();
            throw failure;
        }
    }

    /**
     * Does one bounded unit of work and returns true once the search is finished, whether or not a
     * witness was found.
     */
    boolean step() {
        if (complete) return true;
        budget.checkpoint();
        if (phase == 0) {
            long mask = subsets.next();
            // No stored left point means no right set can be matched, so the search ends
            // infeasible. Otherwise the root covers all cursor points and is queued for building.
            if (mask == -1L) {
                if (cursor == 0) { complete = true; return true; }
                phase = 1;
                from[0] = 0;
                to[0] = cursor;
                building[builds++] = 0;
                return false;
            }
            updatePrefix();
            // Pruned left subsets are skipped without taking a slot, so cursor can end below
            // points.
            if (leftLimit != null && CountPackingQuery.reject(prefix, subsets.count * dimensions, leftLimit,
                    dimensions - 1, budget) >= 0) return false;
            masks[cursor] = mask;
            order[cursor] = cursor;
            budget.operations(PlanningBudget.Operation.SCAN, 0, dimensions);
            vectors.put(prefix, subsets.count * dimensions, cursor * dimensions, dimensions);
            cursor++;
            return false;
        }
        if (phase == 1) {
            if (builds == 0) {
                phase = 2;
                subsets.radius = rightRadius;
                subsets.reset(split, size);
                return false;
            }
            int node = building[--builds];
            // Pushing ~node before its children makes the join run only after both subtrees are
            // built.
            if (node >= 0) build(node); else join(~node);
            return false;
        }
        // An empty query stack means the previous right subset is exhausted. The next one sets
        // query to the slack left after its change, and any left vector at or below query in every
        // row completes a witness.
        if (queries == 0) {
            rightMask = subsets.next();
            if (rightMask == -1L) { complete = true; return true; }
            updatePrefix();
            budget.operations(PlanningBudget.Operation.INTEGER, 64, dimensions);
            for (int r = 0; r < dimensions; r++)
                query[r] = slack[r] - prefix[subsets.count * dimensions + r];
            querying[queries++] = 0;
        }
        int node = querying[--queries];
        // Tests the row that pruned this node last time first.
        int first = rejected[node] == 0 ? dimensions - 1 : rejected[node] - 1;
        int rejection = CountPackingQuery.reject(minimum, node * dimensions, query, first,
                stricter[node], budget);
        if (rejection >= 0) {
            rejected[node] = rejection + 1;
            return false;
        }
        // Right is pushed before left so the left child is examined first.
        if (left[node] != 0) {
            querying[queries++] = right[node];
            querying[queries++] = left[node];
            return false;
        }
        for (int p = from[node]; p < to[node]; p++) {
            int id = order[p];
            int pointFirst = rejectedPoint[id] == 0 ? dimensions - 1 : rejectedPoint[id] - 1;
            int pointRejection = CountPackingQuery.reject(vectors, id * dimensions, query,
                    pointFirst, budget);
            if (pointRejection < 0) {
                // XOR with both masks flips exactly the chosen coordinates of the seed.
                assignment = seed ^ masks[id] ^ rightMask;
                complete = true;
                feasible = true;
                return true;
            }
            rejectedPoint[id] = pointRejection + 1;
        }
        return false;
    }

    /**
     * Recomputes only the prefix rows from the first chosen position the enumerator changed,
     * reusing the earlier rows.
     */
    private void updatePrefix() {
        for (int d = subsets.changed; d < subsets.count; d++) {
            budget.operations(PlanningBudget.Operation.INTEGER, 64, dimensions);
            int id = subsets.chosen[d];
            for (int r = 0; r < dimensions; r++)
                prefix[(d + 1) * dimensions + r] = prefix[d * dimensions + r] + seedChange[r * size + id];
        }
    }

    /**
     * Builds one node. A leaf gets its per-row minimum directly. An internal node is median-split
     * on one axis, and its minimum is left to join.
     */
    private void build(int node) {
        int begin = from[node];
        int end = to[node];
        int first = order[begin] * dimensions;
        // For the root, exact per-row minima (held in query, which is not used for querying until
        // phase 2) and maxima of all points give spread, the scale used to compare axes in every
        // later node.
        if (node == 0) {
            budget.operations(PlanningBudget.Operation.SCAN, 0, 2 * dimensions);
            vectors.copy(first, query, 0, dimensions);
            vectors.copy(first, maximum, 0, dimensions);
            for (int p = begin + 1; p < end; p++) {
                budget.operations(PlanningBudget.Operation.INTEGER, 64, 2 * dimensions);
                int id = order[p] * dimensions;
                for (int r = 0; r < dimensions; r++) {
                    query[r] = Math.min(query[r], vectors.get(id + r));
                    maximum[r] = Math.max(maximum[r], vectors.get(id + r));
                }
            }
            budget.operations(PlanningBudget.Operation.INTEGER, 64, dimensions);
            for (int r = 0; r < dimensions; r++) spread[r] = maximum[r] - query[r];
        }
        if (end - begin <= leafSize) {
            budget.operations(PlanningBudget.Operation.SCAN, 0, dimensions);
            vectors.copy(first, minimum, node * dimensions, dimensions);
            for (int p = begin + 1; p < end; p++) {
                int id = order[p] * dimensions;
                budget.operations(PlanningBudget.Operation.INTEGER, 64, dimensions);
                for (int r = 0; r < dimensions; r++) minimum[node * dimensions + r] =
                        Math.min(minimum[node * dimensions + r], vectors.get(id + r));
            }
            return;
        }
        // Non-root nodes estimate their extent from eight evenly spaced points, the first and last
        // included, rather than scanning every point.
        if (node != 0) {
            budget.operations(PlanningBudget.Operation.SCAN, 0, 2 * dimensions);
            vectors.copy(first, query, 0, dimensions);
            vectors.copy(first, maximum, 0, dimensions);
            for (int sample = 1; sample < 8; sample++) {
                int id = order[begin + sample * (end - begin - 1) / 7] * dimensions;
                budget.operations(PlanningBudget.Operation.INTEGER, 64, 2 * dimensions);
                for (int r = 0; r < dimensions; r++) {
                    query[r] = Math.min(query[r], vectors.get(id + r));
                    maximum[r] = Math.max(maximum[r], vectors.get(id + r));
                }
            }
        }
        // Chooses the row with the largest extent relative to the root's spread. Max(1, ...)
        // avoids dividing by zero when a row never varies.
        int axis = 0;
        double widest = -1.0;
        for (int r = 0; r < dimensions; r++) {
            budget.operation(PlanningBudget.Operation.SCAN, 0);
            double relative = (double) (maximum[r] - query[r]) / Math.max(1L, spread[r]);
            if (relative > widest) {
                widest = relative;
                axis = r;
            }
        }
        // Parses as (begin + end) >>> 1, so each child gets half the range.
        int middle = begin + end >>> 1;
        partition(begin, end, middle, axis);
        int leftNode = nodes++;
        int rightNode = nodes++;
        left[node] = leftNode;
        right[node] = rightNode;
        from[leftNode] = begin;
        to[leftNode] = middle;
        from[rightNode] = middle;
        to[rightNode] = end;
        // Join is pushed first so it pops last, after the left then right subtrees.
        building[builds++] = ~node;
        building[builds++] = rightNode;
        building[builds++] = leftNode;
    }

    /**
     * Fills the internal node's minimum and mask from its two children.
     */
    private void join(int node) {
        CountPackingQuery.join(minimum, stricter, dimensions, node, left[node], right[node],
                budget);
    }

    /**
     * Quickselect with Hoare partitioning: afterwards, every id before middle compares no greater
     * along axis than every id from middle on.
     */
    private void partition(int begin, int end, int middle, int axis) {
        int low = begin;
        int high = end - 1;
        while (low < high) {
            int pivot = order[low + high >>> 1];
            int i = low;
            int j = high;
            while (i <= j) {
                for (; compare(order[i], pivot, axis) < 0; i++) ;
                for (; compare(order[j], pivot, axis) > 0; j--) ;
                if (i <= j) {
                    int t = order[i];
                    order[i++] = order[j];
                    order[j--] = t;
                }
            }
            // Continues only in the part that contains middle. If middle lies between j and i, it
            // is already in place.
            if (middle <= j) high = j;
            else if (middle >= i) low = i;
            else break;
        }
    }

    /**
     * Breaks ties by point id so no two distinct points compare equal.
     */
    private int compare(int a, int b, int axis) {
        budget.operation(PlanningBudget.Operation.SCAN, 0);
        int c = Long.compare(vectors.get(a * dimensions + axis), vectors.get(b * dimensions + axis));
        return c != 0 ? c : Integer.compare(a, b);
    }

    boolean feasible() {
        return feasible;
    }

    long assignment() {
        if (!feasible) throw new IllegalStateException("No exchange witness");
        return assignment;
    }

    /**
     * Memory is zeroed after release, so a second close releases nothing.
     */
    @Override
    public void close() {
        budget.release(memory);
        memory = 0L;
    }

    /**
     * Counts subsets of size coordinates, free of them flexible, using at most radius non-flexible
     * ones: sum of C(size - free, k) times 2^free, capped at Integer.MAX_VALUE. For size 4, radius
     * 1 and free 1: (1 + 3) * 2 = 8.
     */
    static int combinations(int size, int radius, int free, PlanningBudget budget) {
        if (size < 0 || size > 32 || radius < 0 || radius > 4 || free < 0 || free > size)
            throw new IllegalArgumentException("Exchange combination shape");
        budget.operations(PlanningBudget.Operation.INTEGER, 64, 1 + Math.min(radius, size - free));
        long count = 1L;
        long term = 1L;
        for (int i = 1; i <= Math.min(radius, size - free); i++) {
            term = term * (size - free - i + 1) / i;
            count += term;
        }
        long result = count << free;
        return (int) Math.min(Integer.MAX_VALUE, result);
    }

    /**
     * Enumerates coordinate subsets of [start, end) as bitmasks, starting with the empty set. It
     * records in changed the first chosen position that differs from the previous subset.
     */
    private static final class Subsets {
        int start;
        int end;
        int count;
        int changed;
        final int[] chosen;
        boolean first = true;
        boolean done;
        final long flexible;
        int radius;
        final int[] costs;
        final PlanningBudget budget;

        Subsets(int start, int end, int radius, long flexible, PlanningBudget budget) {
            this.flexible = flexible;
            this.radius = radius;
            this.budget = budget;
            chosen = new int[flexible == 0L ? radius : 32];
            costs = new int[33];
            reset(start, end);
        }

        void reset(int start, int end) {
            this.start = start;
            this.end = end;
            count = 0;
            changed = 0;
            first = true;
            done = false;
        }

        /**
         * Depth-first, lexicographic walk. costs[k] counts non-flexible coordinates among the
         * first k chosen, and each call extends the current subset by the lowest index that keeps
         * the cost within radius, backtracking when none fits.
         */
        private long nextFlexible() {
            changed = count;
            int next = count == 0 ? start : chosen[count - 1] + 1;
            int scans = 0;
            while (true) {
                if (next < end) {
                    scans++;
                    // only non-flexible coordinates count against the radius
                    int cost = (flexible & (1L << next)) == 0L ? 1 : 0;
                    if (costs[count] + cost <= radius) {
                        chosen[count] = next;
                        costs[count + 1] = costs[count] + cost;
                        count++;
                        long mask = 0L;
                        for (int j = 0; j < count; j++) mask |= 1L << chosen[j];
                        budget.operations(PlanningBudget.Operation.SCAN, 0, scans + count);
                        return mask;
                    }
                    next++;
                    continue;
                }
                // Nothing left to extend and nothing to backtrack means every subset has been
                // produced.
                if (count == 0) {
                    done = true;
                    budget.operations(PlanningBudget.Operation.SCAN, 0, scans);
                    return -1L;
                }
                count--;
                changed = count;
                next = chosen[count] + 1;
            }
        }

        /**
         * Without flexible coordinates, subsets come in order of size, each size in lexicographic
         * order, up to min(radius, end - start) elements.
         */
        long next() {
            if (done) return -1L;
            if (first) {
                first = false;
                return 0L;
            }
            if (flexible != 0L) return nextFlexible();
            int i = count - 1;
            // Finds the rightmost chosen position that can still move right. Position i is at its
            // last value when it equals end - count + i.
            for (; i >= 0 && chosen[i] == end - count + i; i--) ;
            if (i < 0) {
                // When every position is at its end, the next size starts at the first count
                // indices, so all prefix rows must be recomputed.
                if (++count > Math.min(radius, end - start)) {
                    done = true;
                    return -1L;
                }
                changed = 0;
                for (i = 0; i < count; i++) chosen[i] = start + i;
            } else {
                changed = i;
                chosen[i]++;
                for (int j = i + 1; j < count; j++) chosen[j] = chosen[j - 1] + 1;
            }
            long mask = 0L;
            for (int j = 0; j < count; j++) mask |= 1L << chosen[j];
            return mask;
        }
    }
}
