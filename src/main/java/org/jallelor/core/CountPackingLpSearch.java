/*
 * Searches for a 0/1 assignment over at most 64 columns that satisfies every row of rows·x ≤
 * bounds, using depth-first branch and bound driven by a bounded-variable simplex. create takes
 * the first row with no positive and some negative coefficient as the demand, whose negated
 * coefficients are profits that must reach target, and every row with no negative and some
 * positive coefficient as a capacity. The LP and its dual prices use only the demand and capacity
 * rows, while valid checks every row. Callers may call warm once before the first step, then call
 * step until it returns true, read feasible and assignment, and finally close to return the
 * reserved budget. Frames form a stack indexed by depth and are reused across siblings, and the
 * rounded price certificate is cached across nodes until the weights change.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * One budgeted dual simplex continuation for a count packing.
 * The package exposes only LP feasibility diagnostics and a proved integer
 * witness; the LP relaxation never proves integer infeasibility.
 */
final class CountPackingLpSearch implements AutoCloseable {
    /**
     * Every coefficient and bound, and each row's running |bound| plus absolute coefficient sum,
     * is kept strictly below 2^60 by create.
     */
    private static final long MAGNITUDE_LIMIT = 1L << 60;
    /**
     * Fixed-point scale for dual prices: a price p becomes the integer weight round(p·65536), and
     * profits and target are multiplied by the same factor so the bound compares like with like.
     */
    private static final BigInteger PRICE_SCALE = BigInteger.valueOf(65_536L);
    private final long[][] rows;
    /**
     * Capacity rows in input order, each the same array as its entry in rows; rhs holds their
     * bounds.
     */
    private final long[][] capacity;
    private final long[] bounds;
    private final long[] rhs;
    /**
     * Negated demand coefficients, so each is nonnegative; target is the profit sum an assignment
     * must reach.
     */
    private final long[] profit;
    private final long target;
    /**
     * Holds (|demand bound| + profit sum)·65536, or -1 when that product would overflow, which
     * rules out the long certificate.
     */
    private final long objectiveMagnitude;
    private final PlanningBudget budget;
    private final int n;
    private final int m;
    /**
     * Column count of every tableau: n structural columns bounded to [0,1], followed by one slack
     * column per capacity row, slack r at n + r.
     */
    private final int total;
    /**
     * Largest coefficient of each capacity row, at least 1; tableau rows are divided by it, and
     * objectiveScale, the largest profit, divides the cost row.
     */
    private final double[] scales;
    private final double objectiveScale;
    /**
     * Stack of branch-and-bound nodes with frames[depth] active; slots are allocated on first use
     * and overwritten when a sibling replaces them.
     */
    private final Frame[] frames;
    /**
     * Current rounded dual weight per capacity row, and per column the scaled profit minus the
     * weighted column sum.
     */
    private final long[] priceWeights;
    private final long[] reducedCosts;
    /**
     * Bound plus coefficient sum of each capacity row, used by narrowCertificate to bound the
     * weighted sums before choosing long arithmetic.
     */
    private final long[] rowMagnitudes;
    private final BigInteger[] weights, exactReducedCosts;
    private long weightedRhs, priceBuilds, priceReuses;
    private BigInteger exactWeightedRhs;
    /**
     * 0 means no cached certificate, 1 means reducedCosts and weightedRhs are current, 2 means the
     * BigInteger versions are current.
     */
    private int certificate;
    private long memory, assignment, nodes, pivots, refusals, implications, narrowBounds;
    private long wideBounds;
    /**
     * Drops below zero once the root's subtree is exhausted, which ends the search without a
     * witness.
     */
    private int depth;
    private boolean initialized, complete, feasible, warm;

    /** Root simplex data used to warm start a search. */
    record Root(long[][] rows, long[] bounds, PlanningBudget budget, double[][] tableau, double[] point,
            double[] cost, int[] basis, double[] scales, double objectiveScale, int[] free, boolean[] seed) {}

    /**
     * One node: the tableau in its current basis, the value of every column, reduced costs and the
     * basic column of each row. fixed marks columns pinned by branching or reduced-cost fixing and
     * ones gives their values; branch, turn and first record the branching column, how many
     * children were created (0 to 2) and which value is tried first.
     */
    private static final class Frame {
        final double[][] tableau;
        final double[] point;
        final double[] cost;
        final int[] basis;
        final boolean[] basic;
        long fixed, ones;
        int branch = -1, turn, iterations;
        boolean first;

        Frame(int rows, int variables) {
            tableau = new double[rows][variables];
            point = new double[variables];
            cost = new double[variables];
            basis = new int[rows];
            basic = new boolean[variables];
        }
    }

    /**
     * Returns null for an unsupported shape: no rows, more than 35 rows, width outside 1..64,
     * mismatched lengths, an oversized magnitude, or no demand or no capacity row.
     */
    static CountPackingLpSearch create(long[][] rows, long[] bounds, PlanningBudget budget) {
        if (rows.length == 0 || rows.length != bounds.length || rows.length > 35) return null;
        int n = rows[0].length;
        if (n < 1 || n > 64) return null;
        int demand = -1, capacities = 0;
        for (int r = 0; r < rows.length; r++) {
            if (rows[r].length != n || bounds[r] <= -MAGNITUDE_LIMIT || bounds[r] >= MAGNITUDE_LIMIT) return null;
            long magnitude = Math.abs(bounds[r]);
            boolean positive = false, negative = false;
            for (long value : rows[r]) {
                budget.check();
                if (value <= -MAGNITUDE_LIMIT || value >= MAGNITUDE_LIMIT) return null;
                long absolute = Math.abs(value);
                // Checking before adding keeps the running row magnitude itself from overflowing.
                if (absolute >= MAGNITUDE_LIMIT - magnitude) return null;
                magnitude += absolute;
                positive |= value > 0L;
                negative |= value < 0L;
            }
            // Only the first qualifying demand row is used; later all-nonpositive rows, like
            // mixed-sign or all-zero rows, are left to valid.
            if (negative && !positive && demand < 0) demand = r;
            else if (positive && !negative) capacities++;
        }
        if (demand < 0 || capacities == 0) return null;
        int total = n + capacities;
        long bytes = 16_384L + (n + 1L) * (512L + 24L * total + 8L * capacities * total + 48L * capacities);
        if (!budget.tryReserve(bytes)) return null;
        CountPackingLpSearch result = null;
        try {
            result = new CountPackingLpSearch(rows, bounds, demand, capacities, budget, bytes);
            return result;
        } finally {
            if (result == null) budget.release(bytes);
        }
    }

    private CountPackingLpSearch(long[][] rows, long[] bounds, int demand, int capacities,
            PlanningBudget budget, long memory) {
        this.rows = rows;
        this.bounds = bounds;
        this.budget = budget;
        this.memory = memory;
        n = rows[0].length;
        m = capacities;
        total = n + m;
        capacity = new long[m][];
        rhs = new long[m];
        profit = new long[n];
        scales = new double[m];
        frames = new Frame[n + 1];
        weights = new BigInteger[m];
        priceWeights = new long[m];
        reducedCosts = new long[n];
        rowMagnitudes = new long[m];
        exactReducedCosts = new BigInteger[n];
        // largest starts at 1 so objectiveScale stays positive even when every profit is zero.
        long largest = 1L, magnitude = Math.abs(bounds[demand]);
        for (int i = 0; i < n; i++) {
            profit[i] = -rows[demand][i];
            largest = Math.max(largest, profit[i]);
            magnitude += profit[i];
        }
        objectiveMagnitude = magnitude <= Long.MAX_VALUE / 65_536L
                ? magnitude * 65_536L : -1L;
        objectiveScale = largest;
        target = -bounds[demand];
        // The root basis is all slacks with every structural column nonbasic at 0, which is primal
        // feasible because each slack value is a nonnegative bound divided by its scale.
        Frame root = frames[0] = new Frame(m, total);
        for (int i = 0; i < n; i++) root.cost[i] = profit[i] / objectiveScale;
        int at = 0;
        for (int r = 0; r < rows.length; r++) {
            boolean positive = false, negative = false;
            for (long value : rows[r]) {
                budget.check();
                positive |= value > 0L;
                negative |= value < 0L;
            }
            if (!positive || negative) continue;
            capacity[at] = rows[r];
            this.rhs[at] = bounds[r];
            // No 0/1 vector can meet a negative bound on a row with only nonnegative coefficients,
            // so the search is marked complete without a witness and later capacity rows stay
            // unset.
            if (bounds[r] < 0L) { complete = true; return; }
            long scale = 1L;
            rowMagnitudes[at] = bounds[r];
            for (long value : rows[r]) {
                scale = Math.max(scale, value);
                rowMagnitudes[at] += value;
            }
            scales[at] = scale;
            budget.charge((total + 3L) / 4L);
            // Dividing by the row's largest coefficient puts every structural entry in [0,1]; e.g.
            // row (4, 2) with bound 6 becomes (1, 0.5) with slack value 1.5.
            for (int i = 0; i < n; i++) root.tableau[at][i] = rows[r][i] / scales[at];
            root.tableau[at][n + at] = 1.0;
            root.point[n + at] = bounds[r] / scales[at];
            root.basic[n + at] = true;
            root.basis[at] = n + at;
            at++;
        }
    }

    /** Installs a normalized parent tableau.  Rejection leaves the cold root intact. */
    boolean warm(Root source) {
        // Accepts only a root built over the very same rows, bounds and budget objects, and only
        // before the first step.
        if (initialized || complete || source == null || source.rows != rows || source.bounds != bounds
                || source.budget != budget || source.free.length != n || source.basis.length != m
                || source.tableau.length != m || source.scales.length != m) return false;
        // The parent has width structural columns plus m slacks; seed gives the 0/1 value each
        // parent column takes when no child column maps to it.
        int width = source.seed.length;
        if (width < n || source.point.length != width + m || source.cost.length != width + m
                || !Double.isFinite(source.objectiveScale) || source.objectiveScale <= 0.0) return false;
        long bytes = 256L + 4L * width + 16L * total;
        if (!budget.tryReserve(bytes)) return false;
        try {
            // mapping sends each parent structural column to its child column or -1; factors
            // converts parent units to child units, staying 1 for structurals and becoming
            // scales[r]/source.scales[r] for slack r.
            int[] mapping = new int[width]; budget.charge(width); Arrays.fill(mapping, -1);
            double[] factors = new double[total]; Arrays.fill(factors, 1.0);
            // Validate every inherited coordinate and establish the row residual scale
            // before creating or reading any parent row operation.
            for (int j = 0; j < n; j++) { budget.check();
                // Each child column must map to a distinct in-range parent column.
                int column = source.free[j]; if (column < 0 || column >= width || mapping[column] >= 0) return false;
                mapping[column] = j; }
            for (int r = 0; r < m; r++) { budget.check();
                // The r-th capacity row must be the array rows[r], so parent row r and child row r
                // describe the same constraint.
                if (capacity[r] != rows[r] || source.tableau[r].length != width + m
                        || !Double.isFinite(source.scales[r]) || source.scales[r] <= 0.0) return false;
                factors[n + r] = scales[r] / source.scales[r]; if (!Double.isFinite(factors[n + r]) || factors[n + r] <= 0.0) return false;
                // Every parent basic column must be a slack or a mapped structural, so the child
                // basis names only child columns.
                int column = source.basis[r]; if (column < 0 || column >= width + m
                        || (column < width && mapping[column] < 0)) return false; }
            // The new frame is built in frames[1] and swapped into frames[0] only at the end, so
            // any earlier return leaves the cold root in place.
            Frame next = frames[1] == null ? (frames[1] = new Frame(m, total)) : frames[1];
            Arrays.fill(next.basic, false);
            for (int j = 0; j < total; j++) { budget.check();
                int from = j < n ? source.free[j] : width + j - n;
                // A slack value scales inversely with the factor and its reduced cost directly,
                // with costs also rescaled by the ratio of objective scales; e.g. parent row scale
                // 2 and child scale 4 give factor 2, so a parent slack of 3 becomes 1.5.
                double point = source.point[from] / factors[j], cost = source.cost[from] * factors[j]
                        * source.objectiveScale / objectiveScale;
                if (!Double.isFinite(point) || !Double.isFinite(cost)) return false;
                next.point[j] = point; next.cost[j] = cost;
            }
            for (int r = 0; r < m; r++) {
                int from = source.basis[r], id = from < width ? mapping[from] : n + from - width;
                // A parent basis that names one child column twice is rejected.
                if (next.basic[id]) return false;
                next.basis[r] = id; next.basic[id] = true;
                // B^-1(b-A s) recovers the inherited coordinate in the child basis.
                double point = source.point[from];
                // Each unmapped parent column moves from its current value to its seed value,
                // shifting the basic value by minus its tableau entry times that change.
                for (int j = 0; j < width; j++) {
                    budget.check();
                    if (mapping[j] < 0) point -= source.tableau[r][j] * ((source.seed[j] ? 1 : 0) - source.point[j]);
                }
                point /= factors[id]; if (!Double.isFinite(point)) return false;
                next.point[id] = point;
                for (int j = 0; j < total; j++) { budget.check();
                    int column = j < n ? source.free[j] : width + j - n;
                    // Rescaling by the ratio of column factor to basic factor keeps the row
                    // expressing the basic column in child units.
                    double value = source.tableau[r][column] * factors[j] / factors[id];
                    if (!Double.isFinite(value)) return false; next.tableau[r][j] = value; }
            }
            // Because initialized is set, step skips the primal phase and lets dual pivots repair
            // any bound violation in the inherited values.
            next.ones = next.fixed = 0L; next.branch = -1; next.iterations = next.turn = 0;
            next.first = false; frames[1] = frames[0]; frames[0] = next;
            warm = initialized = true; return true;
        } finally { budget.release(bytes); }
    }

    /**
     * Does one unit of work and returns true once the search is complete, with a witness or with
     * the tree exhausted or abandoned. Before initialization each call makes one primal pivot on
     * the root, capped at 8192; afterwards a call creates the next child of a branched node, pops
     * a finished node, or makes one dual pivot and, once the node is LP-feasible, bounds, fixes,
     * rounds and chooses a branch column.
     */
    boolean step() {
        if (complete) return true;
        budget.checkpoint();
        if (depth < 0) { complete = true; return true; }
        Frame frame = frames[depth];
        if (!initialized) {
            if (++frame.iterations > 8_192) { refusals++; complete = true; return true; }
            int state = primal(frame);
            if (state < 0) { refusals++; complete = true; return true; }
            if (state == 0) return false;
            initialized = true;
            frame.iterations = 0;
        }
        if (frame.branch >= 0) {
            // Popping returns to the parent frame, whose own turn decides what happens next.
            if (frame.turn == 2) { depth--; return false; }
            boolean value = frame.turn++ == 0 ? frame.first : !frame.first;
            // copy fills frames[depth + 1] before depth is raised, overwriting whatever the
            // previous sibling left there.
            Frame child = copy(frame);
            fix(child, frame.branch, value);
            depth++;
            return false;
        }
        // A node needing more than 512 dual pivots, or with no entering column, is abandoned
        // rather than proved empty; refusals counts such cases.
        if (++frame.iterations > 512) { refusals++; depth--; return false; }
        int state = dual(frame);
        if (state < 0) { refusals++; depth--; return false; }
        if (state == 0) return false;
        nodes++;
        long fixed = frame.fixed;
        // If possible pinned any column, the node is re-solved with more dual pivots before
        // branching, since a pinned basic column may now violate its bounds.
        if (!possible(frame)) { depth--; return false; }
        if (frame.fixed != fixed) return false;
        int branch = -1;
        double nearest = 1.0;
        // The candidate rounds each free column at 0.5 and keeps columns fixed to one; e.g. free
        // values (0.7, 0.3) with column 2 fixed to one give mask 0b101.
        long mask = frame.ones;
        for (int i = 0; i < n; i++) {
            budget.check();
            double value = frame.point[i];
            if (!Double.isFinite(value)) { refusals++; depth--; return false; }
            if ((frame.fixed & 1L << i) == 0L) {
                if (value >= 0.5) mask |= 1L << i;
                // The branch column is the free column nearest 0.5, ignoring values within 1e-6 of
                // an integer.
                if (value > 1e-6 && value < 0.999999 && Math.abs(value - 0.5) < nearest) {
                    nearest = Math.abs(value - 0.5); branch = i; }
            }
        }
        // valid checks every input row, including mixed-sign rows the LP never saw, so a rounded
        // point becomes the witness only when it satisfies them all.
        if (valid(mask)) { assignment = mask; complete = feasible = true; return true; }
        // An integral LP point whose rounding fails some row leaves nothing to branch on, so the
        // node is abandoned.
        if (branch < 0) { refusals++; depth--; return false; }
        frame.branch = branch;
        frame.first = frame.point[branch] >= 0.5;
        return false;
    }

    /**
     * Copies the whole node into the next stack slot, allocating it only on first use, and clears
     * branching state so the child starts unbranched.
     */
    private Frame copy(Frame source) {
        Frame target = frames[depth + 1] == null ? (frames[depth + 1] = new Frame(m, total)) : frames[depth + 1];
        for (int r = 0; r < m; r++) {
            budget.charge((total + 3L) / 4L);
            System.arraycopy(source.tableau[r], 0, target.tableau[r], 0, total);
        }
        budget.charge(total + m);
        System.arraycopy(source.point, 0, target.point, 0, total);
        System.arraycopy(source.cost, 0, target.cost, 0, total);
        System.arraycopy(source.basis, 0, target.basis, 0, m);
        System.arraycopy(source.basic, 0, target.basic, 0, total);
        target.fixed = source.fixed; target.ones = source.ones; target.branch = -1; target.iterations = 0; target.turn = 0; target.first = false;
        return target;
    }

    /**
     * One iteration of a maximizing bounded-variable primal simplex: returns 1 at optimality, 0
     * after a bound flip or pivot, -1 for an unbounded step or a tiny pivot. Nonbasic columns sit
     * at 0 or 1, with a value above 0.5 read as the upper bound; slacks have no upper bound.
     */
    private int primal(Frame frame) {
        int enter = -1;
        double gain = 1e-8;
        budget.charge((total + 3L) / 4L);
        for (int i = 0; i < total; i++) {
            if (frame.basic[i]) continue;
            // Raising a column at 0 gains its reduced cost and lowering a column at 1 gains its
            // negation; the largest gain above 1e-8 enters.
            double improvement = frame.point[i] > 0.5 ? -frame.cost[i] : frame.cost[i];
            if (improvement > gain) { enter = i; gain = improvement; }
        }
        if (enter < 0) return 1;
        double direction = frame.point[enter] > 0.5 ? -1.0 : 1.0;
        // A structural column can move at most one unit before it flips to its other bound; a
        // slack can move without limit.
        double delta = enter < n ? 1.0 : Double.POSITIVE_INFINITY;
        int leave = -1;
        budget.charge(m);
        for (int r = 0; r < m; r++) {
            double coefficient = frame.tableau[r][enter] * direction;
            double value = frame.point[frame.basis[r]];
            // A positive signed entry drives the basic value down to 0 and a negative one drives a
            // structural basic up to 1; e.g. basic value 0.4 with entry 0.8 limits the step to
            // 0.5.
            double step = coefficient > 1e-10 ? value / coefficient
                    : coefficient < -1e-10 && frame.basis[r] < n ? (1.0 - value) / -coefficient : Double.POSITIVE_INFINITY;
            // Near-ties go to the row whose basic column has the lower index, keeping the choice
            // deterministic.
            if (step < delta - 1e-9 || Math.abs(step - delta) <= 1e-9 && leave >= 0 && frame.basis[r] < frame.basis[leave]) {
                delta = Math.max(0.0, step); leave = r;
            }
        }
        if (!Double.isFinite(delta)) return -1;
        for (int r = 0; r < m; r++) frame.point[frame.basis[r]] -= frame.tableau[r][enter] * direction * delta;
        frame.point[enter] += direction * delta;
        // No row limited the step, so the entering column just flipped bounds and the basis is
        // unchanged.
        if (leave < 0) return 0;
        int outgoing = frame.basis[leave];
        // The leaving column is snapped exactly onto the bound it reached, removing floating
        // drift.
        frame.point[outgoing] = outgoing < n && frame.point[outgoing] > 0.5 ? 1.0 : 0.0;
        return pivot(frame, leave, enter) ? 0 : -1;
    }

    /**
     * One dual simplex iteration for a node whose reduced costs are already optimal: returns 1
     * when every basic column is in bounds, 0 after a pivot, -1 when no column can enter or the
     * pivot is tiny. A fixed structural has equal lower and upper bounds taken from ones.
     */
    private int dual(Frame frame) {
        int leave = -1;
        double violation = 1e-7, required = 0.0;
        budget.charge(m);
        for (int r = 0; r < m; r++) {
            int id = frame.basis[r];
            double low = id < n && (frame.fixed & 1L << id) != 0L ? (frame.ones & 1L << id) != 0L ? 1 : 0 : 0.0;
            double high = id < n ? (frame.fixed & 1L << id) != 0L ? low : 1.0 : Double.POSITIVE_INFINITY;
            // need is the signed move that would bring the basic value back in range; the row with
            // the largest violation above 1e-7 leaves.
            double need = frame.point[id] < low ? low - frame.point[id] : frame.point[id] > high ? high - frame.point[id] : 0.0;
            if (Math.abs(need) > violation) { violation = Math.abs(need); leave = r; required = need; }
        }
        if (leave < 0) return 1;
        int enter = -1;
        double best = Double.POSITIVE_INFINITY;
        budget.charge((total + 3L) / 4L);
        for (int i = 0; i < total; i++) {
            if (frame.basic[i] || i < n && (frame.fixed & 1L << i) != 0L) continue;
            double direction = i < n && frame.point[i] > 0.5 ? -1.0 : 1.0;
            // improve is positive when moving column i in its allowed direction pushes the leaving
            // value toward its bound.
            double improve = -frame.tableau[leave][i] * direction * Math.signum(required);
            if (improve <= 1e-10) continue;
            // Taking the smallest ratio of reduced cost to improvement keeps every reduced cost on
            // the optimal side after the pivot.
            double ratio = Math.max(0.0, -frame.cost[i] * direction) / improve;
            if (ratio < best - 1e-10) { best = ratio; enter = i; }
        }
        if (enter < 0) return -1;
        // delta changes the leaving basic value by exactly required; rint then removes rounding
        // error at the bound it now sits on.
        double delta = -required / frame.tableau[leave][enter];
        budget.charge(m + 1);
        for (int r = 0; r < m; r++) frame.point[frame.basis[r]] -= frame.tableau[r][enter] * delta;
        frame.point[enter] += delta;
        frame.point[frame.basis[leave]] = Math.rint(frame.point[frame.basis[leave]]);
        return pivot(frame, leave, enter) ? 0 : -1;
    }

    /**
     * Gauss-Jordan pivot: normalizes the pivot row, eliminates the entering column from the other
     * rows and the reduced costs, then updates basis bookkeeping; point values are the caller's
     * job. Pivots below 1e-12 in magnitude are refused.
     */
    private boolean pivot(Frame frame, int leave, int enter) {
        double pivot = frame.tableau[leave][enter];
        if (!Double.isFinite(pivot) || Math.abs(pivot) < 1e-12) return false;
        budget.charge((total + 3L) / 4L);
        for (int i = 0; i < total; i++) frame.tableau[leave][i] /= pivot;
        for (int r = 0; r < m; r++) {
            if (r == leave) continue;
            budget.charge((total + 3L) / 4L);
            double factor = frame.tableau[r][enter];
            for (int i = 0; i < total; i++) frame.tableau[r][i] -= factor * frame.tableau[leave][i];
        }
        budget.charge((total + 3L) / 4L);
        double factor = frame.cost[enter];
        for (int i = 0; i < total; i++) frame.cost[i] -= factor * frame.tableau[leave][i];
        frame.basic[frame.basis[leave]] = false;
        frame.basic[enter] = true;
        frame.basis[leave] = enter;
        pivots++;
        return true;
    }

    /**
     * With nonnegative weights w, any 0/1 x meeting the capacity rows has 65536·profit·x ≤ Σ
     * w_r·rhs_r + Σ reduced_j·x_j, so the node is pruned when the best right side under its
     * fixings falls below 65536·target. This holds for any nonnegative weights, so rounding and
     * capping the LP prices only weaken the bound.
     */
    private boolean possible(Frame frame) {
        budget.charge(m);
        for (int r = 0; r < m; r++) {
            // Converts the scaled slack reduced cost back to a price per unit of the original row;
            // e.g. objectiveScale 10, row scale 4 and slack cost -0.2 give price 0.5 and weight
            // 32768.
            double price = -frame.cost[n + r] * objectiveScale / scales[r];
            long weight = Double.isFinite(price) && price > 0.0
                    ? Math.min(1_000_000_000_000L, Math.round(price * 65_536.0)) : 0L;
            // A changed weight invalidates the cached certificate; unchanged weights let later
            // nodes reuse it.
            if (priceWeights[r] != weight) { certificate = 0; priceWeights[r] = weight; }
        }
        if (certificate == 0) {
            // Long arithmetic is tried when the precheck allows it; BigInteger is used when the
            // precheck fails or the long build overflows.
            if (narrowCertificate()) buildNarrowCertificate();
            if (certificate == 0) buildExactCertificate();
            priceBuilds++;
        } else priceReuses++;
        if (certificate == 2) return possibleExact(frame);
        long upper = weightedRhs;
        for (int j = 0; j < n; j++) {
            budget.operation(PlanningBudget.Operation.SCAN, 64);
            long reduced = reducedCosts[j];
            if ((frame.fixed & 1L << j) == 0L ? reduced > 0 : (frame.ones & 1L << j) != 0L) upper = Math.addExact(upper, reduced);
        }
        long gap = Math.subtractExact(upper, Math.multiplyExact(target, 65_536));
        narrowBounds++;
        if (gap < 0) return false;
        // E.g. weightedRhs 5·65536, target 8 and free reduced costs 6·65536 and -4·65536 give gap
        // 3·65536: without column 0 the bound drops to 5 < 8, so it is fixed to one, and with
        // column 1 it drops to 7 < 8, so it is fixed to zero.
        for (int j = 0; j < n; j++) {
            budget.operation(PlanningBudget.Operation.SCAN, 64);
            if ((frame.fixed & 1L << j) != 0L) continue;
            if (reducedCosts[j] > gap) { fix(frame, j, true); implications++; }
            else if (reducedCosts[j] < -gap) { fix(frame, j, false); implications++; }
        }
        return true;
    }

    /** Builds the dual certificate in long arithmetic; leaves none on overflow. */
    private void buildNarrowCertificate() {
        // Any overflow aborts the build and leaves certificate 0, so a partly written reducedCosts
        // array is never read.
        try {
            long upper = 0L;
            for (int r = 0; r < m; r++) {
                budget.operation(PlanningBudget.Operation.INTEGER, 64);
                upper = Math.addExact(upper, Math.multiplyExact(priceWeights[r], rhs[r]));
            }
            for (int j = 0; j < n; j++) {
                long reduced = Math.multiplyExact(profit[j], 65_536);
                for (int r = 0; r < m; r++) {
                    budget.operation(PlanningBudget.Operation.INTEGER, 64);
                    reduced = Math.subtractExact(reduced, Math.multiplyExact(priceWeights[r], capacity[r][j]));
                }
                reducedCosts[j] = reduced;
            }
            weightedRhs = upper;
            certificate = 1;
        } catch (ArithmeticException overflow) {
            certificate = 0;
        }
    }

    /** Checks that the scaled objective and all weighted row magnitudes fit in a long. */
    private boolean narrowCertificate() {
        if (objectiveMagnitude < 0L) return false;
        long remaining = Long.MAX_VALUE - objectiveMagnitude;
        for (int r = 0; r < m; r++) {
            budget.operation(PlanningBudget.Operation.SCAN, 64);
            long weight = priceWeights[r];
            if (weight == 0L) continue;
            // Comparing against remaining / weight avoids forming a product that would overflow.
            if (rowMagnitudes[r] > remaining / weight) return false;
            remaining -= weight * rowMagnitudes[r];
        }
        return true;
    }

    /**
     * Builds the same certificate in BigInteger, which cannot overflow; weights keeps the
     * BigInteger form of each price weight.
     */
    private void buildExactCertificate() {
        BigInteger upper = BigInteger.ZERO;
        for (int r = 0; r < m; r++) {
            budget.operation(PlanningBudget.Operation.INTEGER, 128);
            weights[r] = BigInteger.valueOf(priceWeights[r]);
            upper = upper.add(weights[r].multiply(BigInteger.valueOf(rhs[r])));
        }
        for (int j = 0; j < n; j++) {
            BigInteger reduced = BigInteger.valueOf(profit[j]).multiply(PRICE_SCALE);
            for (int r = 0; r < m; r++) {
                budget.operation(PlanningBudget.Operation.INTEGER, 128);
                reduced = reduced.subtract(weights[r].multiply(BigInteger.valueOf(capacity[r][j])));
            }
            exactReducedCosts[j] = reduced;
        }
        exactWeightedRhs = upper; certificate = 2;
    }

    private boolean possibleExact(Frame frame) {
        wideBounds++;
        BigInteger upper = exactWeightedRhs;
        for (int j = 0; j < n; j++) {
            budget.operation(PlanningBudget.Operation.INTEGER, 128);
            BigInteger reduced = exactReducedCosts[j];
            if ((frame.fixed & 1L << j) == 0 ? reduced.signum() > 0 : (frame.ones & 1L << j) != 0L) upper = upper.add(reduced);
        }
        BigInteger gap = upper.subtract(BigInteger.valueOf(target).multiply(PRICE_SCALE));
        if (gap.signum() < 0) return false;
        // Negating once lets the fixing loop compare each reduced cost against both gap and -gap.
        BigInteger negativeGap = gap.negate();
        for (int j = 0; j < n; j++) {
            budget.operation(PlanningBudget.Operation.INTEGER, 128);
            if ((frame.fixed & 1L << j) != 0L) continue;
            BigInteger reduced = exactReducedCosts[j];
            if (reduced.compareTo(gap) > 0) { fix(frame, j, true); implications++; }
            else if (reduced.compareTo(negativeGap) < 0) { fix(frame, j, false); implications++; }
        }
        return true;
    }

    /**
     * Pins column to value in the node masks; a nonbasic column moves to that bound and each basic
     * value shifts by its tableau entry times the change, while a basic column keeps its value for
     * later dual pivots to pull into range.
     */
    private void fix(Frame frame, int column, boolean value) {
        frame.fixed |= 1L << column;
        if (value) frame.ones |= 1L << column; else frame.ones &= ~(1L << column);
        if (frame.basic[column]) return;
        double delta = (value ? 1 : 0) - frame.point[column];
        budget.charge(1L);
        if (delta == 0.0) return;
        budget.charge(m);
        for (int r = 0; r < m; r++) frame.point[frame.basis[r]] -= frame.tableau[r][column] * delta;
        frame.point[column] = value ? 1.0 : 0.0;
    }

    /**
     * Checks the mask against every input row; create keeps each row's absolute sum below 2^60, so
     * the long sum cannot overflow.
     */
    private boolean valid(long mask) {
        for (int r = 0; r < rows.length; r++) {
            long sum = 0;
            budget.charge(n);
            for (int i = 0; i < n; i++) if ((mask & 1L << i) != 0) sum += rows[r][i];
            if (sum > bounds[r]) return false;
        }
        return true;
    }

    boolean feasible() { return feasible; }
    /**
     * Bit i of the result means column i is chosen.
     */
    long assignment() { if (!feasible) throw new IllegalStateException("No LP candidate"); return assignment; }
    String statistics() { return "nodes=" + nodes + "; pivots=" + pivots + "; refusals=" + refusals
            + "; implications=" + implications + "; narrow=" + narrowBounds + "; wide=" + wideBounds
            + "; price_builds=" + priceBuilds + "; price_reuses=" + priceReuses
            + "; warm=" + warm + "; witness=" + feasible; }

    /**
     * Marks the search complete so later step calls return true at once, drops frames and
     * certificates, and returns create's reservation; zeroing memory makes a second close release
     * nothing.
     */
    @Override public void close() { complete = true; Arrays.fill(frames, null); Arrays.fill(weights, null); Arrays.fill(exactReducedCosts, null); certificate = 0; exactWeightedRhs = null; budget.release(memory); memory = 0; }
}
