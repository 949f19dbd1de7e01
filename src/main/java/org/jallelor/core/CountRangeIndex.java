/*
 * Answers box queries over a fixed set of integer points by returning the smallest row index whose
 * point lies in the box, or -1 if none does. create validates and copies the rows and reserves
 * budget. It can also add up to four derived coordinates, each summing a strongly anti-correlated
 * column pair, and buildStep then builds a tree over the points one node per call. A query is
 * begin, then queryStep until it returns true, then match. The first tree splits rows by index
 * only; once unrefined query work passes a size-based threshold, begin discards it and queryStep
 * rebuilds it with value-based median splits before searching.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.function.IntFunction;

final class CountRangeIndex implements AutoCloseable {
    /**
     * Nodes with at most this many rows are leaves, scanned point by point; larger refined nodes
     * also sample their bounds with a stride of their size divided by this.
     */
    private static final int LEAF = 16;

    /**
     * Upper limit on the derived plane coordinates appended to each point.
     */
    private static final int MAX_PLANES = 4;

    /**
     * Rows with any coordinate wider than this many bits make create return null; it also caps the
     * width gap allowed between a plane's two columns.
     */
    private static final int MAX_BITS = 1024;

    private final PlanningBudget budget;
    private final Runnable charge;
    private final BigInteger[][] points;
    /**
     * Permutation of row indices; each node covers order[from, to). It stays the identity until
     * refinement, when partition reorders it.
     */
    private final int[] order;
    private final int sourceDimensions;
    private final int dimensions;
    private final Plane[] planes;
    private final Node root;

    /**
     * Stack of nodes still to build; a split node is pushed back beneath its children so it is
     * popped again after both, to merge their bounds.
     */
    private final Deque<Node> building = new ArrayDeque<>();
    /**
     * Stack of nodes still to visit in the current query.
     */
    private final Deque<Node> querying = new ArrayDeque<>();
    /**
     * Query box clipped to the root's bounds, with plane coordinates appended after the source
     * ones; filled by begin.
     */
    private final BigInteger[] low;
    private final BigInteger[] high;
    /**
     * Leaf whose rows are scanned one per queryStep, with cursor as the next position in order.
     */
    private Node leaf;
    private int cursor;
    /**
     * Smallest matching row index found so far in the current query, or -1.
     */
    private int match = -1;
    private boolean queryStarted;
    private boolean queryDone;
    private boolean closed;
    /**
     * Switches buildStep to median splits on the widest axis and switches queries to a full
     * minimum search instead of stopping at the first hit.
     */
    private boolean refined;
    /**
     * Bytes reserved from the budget; close releases them and zeroes this.
     */
    private long memory;
    /**
     * Query work counted only before refinement; begin rebuilds the tree once it passes the
     * threshold.
     */
    private long queryWork;

    static CountRangeIndex create(int size, int dimensions,
            IntFunction<BigInteger[]> source, PlanningBudget budget, Runnable charge) {
        budget.checkpoint();
        // Out-of-range sizes return null before anything is reserved.
        if (size < 128 || size > 65_536 || dimensions < 2 || dimensions > 64) {
            return null;
        }
        // Use at most an eighth of the available budget. Example: size 1000 with 3 dimensions
        // estimates 65,536 + 1000 × 144 = 209,536 bytes.
        long limit = budget.availableBytes() / 8L;
        long bytes = 65_536L + size * (96L + 16L * dimensions);
        if (bytes > limit || !budget.tryReserve(bytes)) {
            return null;
        }
        // From here bytes holds the reservation; the finally block returns it on every early null,
        // and zeroing bytes once the index owns it disarms that release.
        try {
            BigInteger[][] points = new BigInteger[size][];
            for (int r = 0; r < size; r++) {
                charge.run();
                BigInteger[] row = source.apply(r);
                if (row == null || row.length != dimensions) {
                    return null;
                }
                // The row array is cloned so it is not shared with the source; a null or over-wide
                // value aborts the build.
                points[r] = row.clone();
                for (BigInteger value : points[r]) {
                    charge.run();
                    if (value == null || value.bitLength() > MAX_BITS) {
                        return null;
                    }
                }
            }
            Plane[] discovered = planes(points, dimensions, charge);
            int chosen = discovered.length;
            // Drop planes from the weakest end until their 528 bytes per point each fit in what is
            // left of the eighth; a failed extra reservation keeps no planes and leaves the base
            // reservation in place.
            while (chosen > 0 && 528L * size * chosen > limit - bytes) {
                chosen--;
            }
            long extra = 528L * size * chosen;
            if (extra != 0 && !budget.tryReserve(extra)) {
                chosen = 0;
            } else {
                bytes += extra;
            }
            CountRangeIndex index = new CountRangeIndex(points, Arrays.copyOf(discovered, chosen), budget, charge, bytes);
            bytes = 0;
            return index;
        } finally {
            budget.release(bytes);
        }
    }

    /**
     * Widens each row in place to hold the plane values after the source columns and seeds the
     * build stack with the root; no tree work happens here.
     */
    private CountRangeIndex(BigInteger[][] source, Plane[] discovered,
            PlanningBudget budget, Runnable charge, long memory) {
        this.budget = budget;
        this.charge = charge;
        this.memory = memory;
        sourceDimensions = source[0].length;
        planes = discovered;
        dimensions = sourceDimensions + discovered.length;
        points = source;
        order = new int[source.length];
        for (int r = 0; r < source.length; r++) {
            charge.run();
            BigInteger[] original = source[r];
            points[r] = Arrays.copyOf(original, dimensions);
            order[r] = r;
            for (int p = 0; p < discovered.length; p++) {
                charge.run();
                // Plane values are computed from the original row, before padding added the null
                // slots.
                points[r][sourceDimensions + p] = discovered[p].value(original);
            }
        }
        root = new Node(0, points.length, dimensions);
        building.add(root);
        low = new BigInteger[dimensions];
        high = new BigInteger[dimensions];
    }

    /**
     * Samples up to 32 evenly spaced rows and scales each column to [0, 1) from its top 40 bits.
     * It then computes the Pearson correlation of every column pair and turns pairs below -0.5
     * into planes, most negative first.
     */
    private static Plane[] planes(BigInteger[][] source, int d, Runnable charge) {
        int limit = Math.min(32, source.length);
        double[][] sample = new double[limit][d];
        BigInteger[] lower = new BigInteger[d];
        BigInteger[] upper = new BigInteger[d];
        for (int j = 0; j < d; j++) {
            lower[j] = upper[j] = source[0][j];
            for (int r = 1; r < limit; r++) {
                charge.run();
                // Row r * size / limit spreads the sample evenly; with 128 rows and 32 samples it
                // picks rows 0, 4, 8 and so on.
                BigInteger value = source[r * source.length / limit][j];
                lower[j] = lower[j].min(value);
                upper[j] = upper[j].max(value);
            }
        }
        int[] width = new int[d];
        for (int j = 0; j < d; j++) {
            // Example: a column of width 50 is shifted right 10 bits and divided by 2^40; a
            // constant column has width 0 and every sample becomes 0.
            width[j] = upper[j].subtract(lower[j]).bitLength();
            for (int r = 0; r < limit; r++) {
                charge.run();
                sample[r][j] = source[r * source.length / limit][j].subtract(lower[j])
                        .shiftRight(Math.max(0, width[j] - 40)).doubleValue()
                        / Math.scalb(1.0, Math.min(40, width[j]));
            }
        }
        record Pair(int a, int b, double correlation) {}
        ArrayList<Pair> useful = new ArrayList<>();
        for (int a = 0; a < d; a++) {
            for (int b = a + 1; b < d; b++) {
                double dot = 0;
                double aa = 0;
                double bb = 0;
                double aSum = 0;
                double bSum = 0;
                for (int r = 0; r < limit; r++) {
                    charge.run();
                    double av = sample[r][a];
                    double bv = sample[r][b];
                    dot += av * bv;
                    aa += av * av;
                    bb += bv * bv;
                    aSum += av;
                    bSum += bv;
                }
                // Each factor is n times a column's variance; a constant column makes the product
                // zero, so its correlation is 0 and it never forms a plane.
                double denominator = (aa - aSum * aSum / limit) * (bb - bSum * bSum / limit);
                double correlation = denominator <= 0 ? 0
                        : (dot - aSum * bSum / limit) / Math.sqrt(denominator);
                // Strong negative correlation keeps the pair's sum in a narrow band, so a bound on
                // that sum cuts diagonal regions that bounds on each axis alone cannot.
                if (correlation < -0.5 && Math.abs(width[a] - width[b]) <= MAX_BITS) {
                    useful.add(new Pair(a, b, correlation));
                }
            }
        }
        useful.sort(Comparator.comparingDouble(Pair::correlation));
        Plane[] result = new Plane[Math.min(MAX_PLANES, useful.size())];
        for (int i = 0; i < result.length; i++) {
            Pair pair = useful.get(i);
            // The narrower column is shifted left by the width gap so both terms weigh alike;
            // widths 10 and 30 give shiftA 20 and shiftB 0.
            result[i] = new Plane(pair.a, pair.b,
                    Math.max(0, width[pair.b] - width[pair.a]),
                    Math.max(0, width[pair.a] - width[pair.b]));
        }
        return result;
    }

    /**
     * Does one unit of tree construction and returns true once the build stack is empty. A popped
     * node that has children merges their bounds and smallest row index. A leaf computes exact
     * bounds. A larger node splits at its middle position and is pushed back under its right then
     * left child, so the left subtree is built first and the parent is finished last.
     */
    boolean buildStep() {
        checkOpen();
        if (building.isEmpty()) {
            return true;
        }
        Node node = building.removeLast();
        if (node.left != null) {
            node.first = Math.min(node.left.first, node.right.first);
            for (int d = 0; d < dimensions; d++) {
                charge.run();
                node.min[d] = node.left.min[d].min(node.right.min[d]);
                node.max[d] = node.left.max[d].max(node.right.max[d]);
            }
            return building.isEmpty();
        }
        // Before refinement, inner nodes compute no bounds here; theirs come only from the later
        // merge of their children.
        boolean terminal = node.to - node.from <= LEAF;
        if (terminal || refined) {
            // In a refined inner node, bounds from every (size / 16)th row serve only to pick the
            // split axis; the merge later replaces them with exact ones.
            bounds(node, terminal ? 1 : Math.max(1, (node.to - node.from) / LEAF));
        }
        if (terminal) {
            if (refined) {
                for (int i = node.from; i < node.to; i++) {
                    charge.run();
                    node.first = Math.min(node.first, order[i]);
                }
            } else {
                // Unrefined order is the identity, so the leaf's smallest row index is its first
                // position.
                node.first = node.from;
            }
            return building.isEmpty();
        }
        int middle = (node.from + node.to) >>> 1;
        if (refined) {
            // Split on the axis with the widest bound spread, and select the median there so
            // positions below middle hold values no larger than those above.
            int axis = 0;
            for (int d = 1; d < dimensions; d++) {
                charge.run();
                if (node.max[d].subtract(node.min[d]).compareTo(node.max[axis].subtract(node.min[axis])) > 0) {
                    axis = d;
                }
            }
            partition(node.from, node.to, middle, axis);
        }
        node.left = new Node(node.from, middle, dimensions);
        node.right = new Node(middle, node.to, dimensions);
        building.addLast(node);
        building.addLast(node.right);
        building.addLast(node.left);
        return false;
    }

    /**
     * Sets min and max per dimension from the first row, then widens them with every stride-th row
     * after it; stride 1 gives exact bounds.
     */
    private void bounds(Node node, int stride) {
        for (int d = 0; d < dimensions; d++) {
            charge.run();
            node.min[d] = node.max[d] = points[order[node.from]][d];
        }
        for (int i = node.from + 1; i < node.to; i += stride) {
            for (int d = 0; d < dimensions; d++) {
                charge.run();
                BigInteger value = points[order[i]][d];
                node.min[d] = node.min[d].min(value);
                node.max[d] = node.max[d].max(value);
            }
        }
    }

    /**
     * Quickselect with a three-way partition. After each pass, [from, less) holds values below the
     * pivot, [less, greater) equal values and [greater, to) larger ones. The loop keeps only the
     * side that contains middle and stops once middle falls in the equal block.
     */
    private void partition(int from, int to, int middle, int axis) {
        while (to - from > 1) {
            BigInteger pivot = points[order[(from + to) >>> 1]][axis];
            int less = from;
            int at = from;
            int greater = to;
            while (at < greater) {
                charge.run();
                int comparison = points[order[at]][axis].compareTo(pivot);
                if (comparison < 0) {
                    swap(at++, less++);
                } else if (comparison > 0) {
                    swap(at, --greater);
                } else {
                    at++;
                }
            }
            if (middle < less) {
                to = less;
            } else if (middle >= greater) {
                from = greater;
            } else {
                return;
            }
        }
    }

    private void swap(int a, int b) {
        int value = order[a];
        order[a] = order[b];
        order[b] = value;
    }

    /**
     * Starts a box query over the source dimensions, where a null bound means that side is open.
     * Each bound is clipped to the root's bounds, and an empty clipped interval ends the query at
     * once with match -1.
     */
    void begin(BigInteger[] lower, BigInteger[] upper) {
        checkOpen();
        if (!building.isEmpty()) {
            throw new IllegalStateException("Index still building");
        }
        if (lower.length != sourceDimensions || upper.length != sourceDimensions) {
            throw new IllegalArgumentException("Box dimensions differ");
        }
        querying.clear();
        leaf = null;
        match = -1;
        queryDone = false;
        queryStarted = true;
        for (int d = 0; d < sourceDimensions; d++) {
            charge.run();
            low[d] = lower[d] == null ? root.min[d] : lower[d].max(root.min[d]);
            high[d] = upper[d] == null ? root.max[d] : upper[d].min(root.max[d]);
            if (low[d].compareTo(high[d]) > 0) {
                queryDone = true;
                return;
            }
        }
        // A plane is a non-decreasing sum of its two coordinates, so its values at the clipped low
        // and high corners bound it for every point in the box.
        for (int p = 0; p < planes.length; p++) {
            charge.run();
            low[sourceDimensions + p] = planes[p].value(low);
            high[sourceDimensions + p] = planes[p].value(high);
        }
        // Threshold example: 1000 points in 5 dimensions allow 1000 × 36 = 36,000 units of query
        // work. Dropping the root's children makes buildStep rebuild from the root, and queryStep
        // drives that rebuild before searching.
        if (!refined && queryWork >= (long) points.length * (4L * dimensions + 16L)) {
            refined = true;
            Node root = this.root;
            this.root.right = null;
            root.left = null;
            building.add(this.root);
        }
        querying.add(root);
    }

    /**
     * Advances the query by one unit, which is one build step, one leaf row or one node, and
     * returns true when match is final.
     */
    boolean queryStep() {
        checkOpen();
        if (!queryStarted) {
            throw new IllegalStateException("No box query");
        }
        if (queryDone) {
            return true;
        }
        if (!building.isEmpty()) {
            buildStep();
            return false;
        }
        if (leaf != null) {
            // Once a match exists, a row whose index is not below it cannot improve the result and
            // is skipped.
            int id = order[cursor++];
            if (match >= 0 && id >= match) {
                queryCharge();
                if (cursor == leaf.to) {
                    leaf = null;
                }
                return false;
            }
            boolean inside = true;
            // Only source coordinates are tested, since plane coordinates are derived from them.
            for (int d = 0; d < sourceDimensions; d++) {
                queryCharge();
                BigInteger value = points[id][d];
                if ((low[d] != null && value.compareTo(low[d]) < 0)
                        || (high[d] != null && value.compareTo(high[d]) > 0)) {
                    inside = false;
                    break;
                }
            }
            if (inside) {
                match = id;
                // Unrefined traversal reaches rows in ascending index order, so the first hit is
                // the minimum; after refinement only index 0 is certainly minimal.
                if (!refined || id == 0) {
                    queryDone = true;
                    return true;
                }
            }
            if (cursor == leaf.to) {
                leaf = null;
            }
            return false;
        }
        if (querying.isEmpty()) {
            queryDone = true;
            return true;
        }
        Node node = querying.removeLast();
        // Every row under this node has an index at or above node.first, so none can beat the
        // current match.
        if (match >= 0 && node.first >= match) {
            queryCharge();
            return false;
        }
        for (int d = 0; d < dimensions; d++) {
            queryCharge();
            if ((low[d] != null && node.max[d].compareTo(low[d]) < 0)
                    || (high[d] != null && node.min[d].compareTo(high[d]) > 0)) {
                return false;
            }
        }
        if (node.left != null) {
            // The child with the smaller first index is pushed last so it is visited first; a
            // small match found early prunes more of the tree.
            if (node.left.first < node.right.first) {
                querying.addLast(node.right);
                querying.addLast(node.left);
            } else {
                querying.addLast(node.left);
                querying.addLast(node.right);
            }
        } else {
            leaf = node;
            cursor = node.from;
        }
        return false;
    }

    int match() {
        checkOpen();
        if (!queryDone) {
            throw new IllegalStateException("Unfinished query");
        }
        return match;
    }

    /**
     * Work after refinement is not counted, since the rebuild in begin happens only once.
     */
    private void queryCharge() {
        charge.run();
        if (!refined) {
            queryWork++;
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Closed range index");
        }
        budget.checkpoint();
    }

    /**
     * Releases the reservation and zeroes memory so a repeated close releases nothing; every other
     * call afterwards throws.
     */
    @Override
    public void close() {
        budget.release(memory);
        memory = 0;
        closed = true;
        building.clear();
        querying.clear();
        leaf = null;
    }

    /**
     * Derived coordinate (point[a] << shiftA) + (point[b] << shiftB); null when either coordinate
     * is null.
     */
    private record Plane(int a, int b, int shiftA, int shiftB) {
        BigInteger value(BigInteger[] point) {
            return point[a] == null || point[b] == null
                    ? null
                    : point[a].shiftLeft(shiftA).add(point[b].shiftLeft(shiftB));
        }
    }

    /**
     * Covers positions [from, to) of order. first is the smallest row index beneath it and stays
     * MAX_VALUE until built; a leaf has both children null.
     */
    private static final class Node {
        final int from;
        final int to;
        final BigInteger[] min;
        final BigInteger[] max;
        Node left;
        Node right;
        int first = Integer.MAX_VALUE;

        Node(int from, int to, int dimensions) {
            this.from = from;
            this.to = to;
            min = new BigInteger[dimensions];
            max = new BigInteger[dimensions];
        }
    }
}
