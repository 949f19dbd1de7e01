package org.jallelor.core;

import java.math.BigInteger;
import java.util.List;

/**
 * Double-precision linear program: maximize the sum of costs[j] * x[j] subject to every row
 * sum(coefficient * x) <= upper and x >= 0. A session solves it by a two-phase tableau simplex in
 * slices of work and keeps its state between calls.
 */
final class CountNumericRelaxation {
    private CountNumericRelaxation() {}

    /**
     * An optimal point with its row duals, or, when phase one proves the rows infeasible, a null
     * point and the phase-one multipliers y >= 0 with y·A >= 0 on every column and y·upper < 0.
     *
     * @param point value by column, or null
     * @param dual price by row, in the given row order
     * @param phaseOneInfeasible true when the rows admit no point
     */
    record Result(double[] point, double[] dual, boolean phaseOneInfeasible) {}

    /**
     * The tableau holds the m rows, then the phase-two and phase-one objective rows. Its columns
     * are the n variables, one slack per row, one auxiliary column that phase one drives to zero,
     * and the right-hand side. Each row is scaled by a power of two near its largest coefficient,
     * so the scaling itself is exact.
     */
    static final class Session implements AutoCloseable {
        private static final int MAX_ROWS = 2048;
        /** Feasibility, optimality and pivot tolerance on the scaled tableau. */
        private static final double TOLERANCE = 1.0e-9;
        /** Tolerance of the ratio test's ties and of a degenerate step. */
        private static final double TIE = 1.0e-12;
        private static final int FILL = 0, CHOOSE = 1, PIVOT = 2, CHECK = 3;

        private final boolean resumable;
        private final int maximumVariables;
        private int resumed;
        // The problem being solved, kept to recognise the repeated call that resumes it.
        private List<ExactLinearProgram.Constraint> rows;
        private BigInteger[] costs;
        private PlanningBudget budget;
        private long memory;
        private int n, m, width, auxiliary, right;
        private double[][] tableau;
        private double[] scales;
        private double objectiveScale;
        private int[] basis;
        private boolean[] basic;
        private int[] support;
        private int supportSize;
        private int stage, cursor, enter, leave, degenerate;
        private boolean phaseTwo, infeasible;
        // Candidate answer, checked against the exact rows in double before it is returned.
        private double[] point, dual, sums, magnitudes;
        private double product, productMagnitude;

        Session(boolean resumable) {
            this(resumable, false);
        }

        /**
         * @param resumable keep the state when a slice runs out, so the same call continues it
         * @param wide admit 1024 variables instead of 512
         */
        Session(boolean resumable, boolean wide) {
            this.resumable = resumable;
            maximumVariables = wide ? 1024 : 512;
        }

        /**
         * Returns the answer, or null. Null with pending() true means the slice of work ran out and
         * the same call continues it; any other null declines: sizes over the caps, a key out of
         * range, a value that is not finite as a double, refused memory, an unbounded program or
         * numerical breakdown.
         */
        Result solve(int variables, List<ExactLinearProgram.Constraint> rows, BigInteger[] costs,
                PlanningBudget budget, long work) {
            if (tableau != null && (rows != this.rows || costs != this.costs || variables != n
                    || budget != this.budget)) {
                close();
            }
            long spent = 0;
            if (tableau != null) {
                resumed++;
            } else {
                if (variables < 0 || variables > maximumVariables || rows.size() > MAX_ROWS
                        || costs.length != variables) {
                    return null;
                }
                n = variables;
                m = rows.size();
                auxiliary = n + m;
                right = n + m + 1;
                width = n + m + 2;
                long bytes = 1024L + 8L * (m + 2L) * width + 24L * width + 16L * m;
                if (!budget.tryReserve(bytes)) {
                    return null;
                }
                this.budget = budget;
                memory = bytes;
                this.rows = rows;
                this.costs = costs;
                spent = 1 + (m + 2L) * width / 64;
                budget.charge(spent);
                tableau = new double[m + 2][width];
                scales = new double[m];
                basis = new int[m];
                basic = new boolean[width];
                support = new int[width];
                stage = FILL;
                cursor = 0;
                degenerate = 0;
                phaseTwo = false;
                infeasible = false;
            }
            while (true) {
                long cost = cost();
                if (spent > 0 && cost > work - spent) {
                    if (!resumable) {
                        close();
                    }
                    return null;
                }
                budget.charge(cost);
                spent += cost;
                if (!advance()) {
                    close();
                    return null;
                }
                if (stage == CHECK && cursor > m) {
                    Result result = infeasible ? new Result(null, dual, true) : new Result(point, dual, false);
                    close();
                    return result;
                }
            }
        }

        boolean pending() {
            return tableau != null;
        }

        /** Calls that continued saved state, over the session's lifetime. */
        int resumed() {
            return resumed;
        }

        /** Work of the next unit of advance(). */
        private long cost() {
            return switch (stage) {
                case FILL -> 1L + (cursor < m ? 2L * rows.get(cursor).terms().size() : n);
                case CHOOSE -> 3L + (width + m + width) / 4;
                case PIVOT -> cursor == leave || tableau[cursor][enter] == 0.0 ? 1L : 1L + supportSize / 4;
                default -> 1L + (cursor < m ? rows.get(cursor).terms().size() : n);
            };
        }

        /** Does one unit: a row of the fill, a choice of pivot, a row of a pivot or of the check. */
        private boolean advance() {
            switch (stage) {
                case FILL -> {
                    if (cursor < m) {
                        return fill(cursor++);
                    }
                    return start();
                }
                case CHOOSE -> {
                    return choose();
                }
                case PIVOT -> {
                    return eliminate();
                }
                default -> {
                    return check();
                }
            }
        }

        /** Writes row r as a·x + s = upper, scaled, with -1 in the auxiliary column. */
        private boolean fill(int r) {
            ExactLinearProgram.Constraint row = rows.get(r);
            double largest = 0.0;
            for (var term : row.terms().entrySet()) {
                double value = term.getValue().doubleValue();
                if (term.getKey() < 0 || term.getKey() >= n || !Double.isFinite(value)) {
                    return false;
                }
                largest = Math.max(largest, Math.abs(value));
            }
            double upper = row.upper().doubleValue();
            if (!Double.isFinite(upper)) {
                return false;
            }
            int exponent = largest == 0.0 ? 0 : Math.getExponent(largest);
            scales[r] = Math.scalb(1.0, exponent);
            double[] line = tableau[r];
            for (var term : row.terms().entrySet()) {
                line[term.getKey()] = Math.scalb(term.getValue().doubleValue(), -exponent);
            }
            line[n + r] = 1.0;
            line[auxiliary] = -1.0;
            line[right] = Math.scalb(upper, -exponent);
            basis[r] = n + r;
            basic[n + r] = true;
            return true;
        }

        /**
         * Writes the scaled costs, then enters the auxiliary column at the most negative row when
         * some row is violated at x = 0 (Chvátal's phase one), after which every basic value is
         * nonnegative. Phase one maximizes minus the auxiliary value.
         */
        private boolean start() {
            double largest = 0.0;
            for (BigInteger cost : costs) {
                double value = cost.doubleValue();
                if (!Double.isFinite(value)) {
                    return false;
                }
                largest = Math.max(largest, Math.abs(value));
            }
            int exponent = largest == 0.0 ? 0 : Math.getExponent(largest);
            objectiveScale = Math.scalb(1.0, exponent);
            for (int j = 0; j < n; j++) {
                tableau[m][j] = Math.scalb(costs[j].doubleValue(), -exponent);
            }
            tableau[m + 1][auxiliary] = -1.0;
            int worst = -1;
            for (int r = 0; r < m; r++) {
                if (tableau[r][right] < -TOLERANCE && (worst < 0 || tableau[r][right] < tableau[worst][right])) {
                    worst = r;
                }
            }
            if (worst < 0) {
                phaseTwo = true;
                stage = CHOOSE;
                return true;
            }
            enter = auxiliary;
            leave = worst;
            return normalize();
        }

        /**
         * Picks the entering column by the largest reduced cost, or by the lowest index after more
         * than m + n degenerate steps in a row so that it cannot cycle, then the leaving row by the
         * ratio test. With no entering column the phase ends.
         */
        private boolean choose() {
            double[] objective = tableau[phaseTwo ? m : m + 1];
            int columns = phaseTwo ? auxiliary : auxiliary + 1;
            boolean bland = degenerate > m + n;
            enter = -1;
            double best = TOLERANCE;
            for (int j = 0; j < columns; j++) {
                if (!basic[j] && objective[j] > best) {
                    enter = j;
                    best = objective[j];
                    if (bland) {
                        break;
                    }
                }
            }
            if (enter < 0) {
                return phaseTwo ? optimal() : endPhaseOne();
            }
            leave = -1;
            double ratio = Double.POSITIVE_INFINITY;
            for (int r = 0; r < m; r++) {
                double a = tableau[r][enter];
                if (a <= TOLERANCE) {
                    continue;
                }
                double q = Math.max(0.0, tableau[r][right]) / a;
                boolean better = leave < 0 || q < ratio - TIE;
                if (!better && q <= ratio + TIE) {
                    // Ties let the auxiliary column leave first, then go to the lowest basic
                    // index when cycling is guarded against, otherwise to the larger pivot.
                    better = basis[r] == auxiliary || basis[leave] != auxiliary
                            && (bland ? basis[r] < basis[leave] : a > tableau[leave][enter]);
                }
                if (better) {
                    leave = r;
                    ratio = q;
                }
            }
            // No row limits the entering column, so the objective is unbounded.
            if (leave < 0) {
                return false;
            }
            degenerate = ratio < TIE ? degenerate + 1 : 0;
            return normalize();
        }

        /**
         * A positive auxiliary value at the phase-one optimum proves the rows infeasible. At zero,
         * a basic auxiliary column is pivoted out on the largest entry of its row, and phase two
         * begins.
         */
        private boolean endPhaseOne() {
            int row = -1;
            for (int r = 0; r < m; r++) {
                if (basis[r] == auxiliary) {
                    row = r;
                }
            }
            if (row >= 0 && tableau[row][right] > TOLERANCE) {
                // y = minus the phase-one reduced cost of each slack, unscaled by the row scale.
                infeasible = true;
                dual = new double[m];
                for (int r = 0; r < m; r++) {
                    dual[r] = -tableau[m + 1][n + r] / scales[r];
                }
                sums = new double[n];
                magnitudes = new double[n];
                product = 0.0;
                productMagnitude = 0.0;
                stage = CHECK;
                cursor = 0;
                return true;
            }
            if (row < 0) {
                phaseTwo = true;
                return true;
            }
            leave = row;
            enter = -1;
            double best = TOLERANCE;
            for (int j = 0; j < auxiliary; j++) {
                if (Math.abs(tableau[row][j]) > best) {
                    enter = j;
                    best = Math.abs(tableau[row][j]);
                }
            }
            return enter >= 0 && normalize();
        }

        /** Reads the point and the duals y = minus each slack's reduced cost, unscaled. */
        private boolean optimal() {
            point = new double[n];
            for (int r = 0; r < m; r++) {
                if (basis[r] < n) {
                    point[basis[r]] = tableau[r][right];
                }
            }
            dual = new double[m];
            for (int r = 0; r < m; r++) {
                dual[r] = -tableau[m][n + r] * objectiveScale / scales[r];
            }
            stage = CHECK;
            cursor = 0;
            return true;
        }

        /** Divides the leaving row by the pivot and lists its nonzero columns for the elimination. */
        private boolean normalize() {
            double[] line = tableau[leave];
            double pivot = line[enter];
            supportSize = 0;
            for (int j = 0; j < width; j++) {
                if (line[j] != 0.0) {
                    line[j] /= pivot;
                    support[supportSize++] = j;
                }
            }
            line[enter] = 1.0;
            stage = PIVOT;
            cursor = 0;
            return Double.isFinite(line[right]);
        }

        /** Eliminates the entering column from one other row; after the last row, swaps the basis. */
        private boolean eliminate() {
            int r = cursor++;
            if (r != leave) {
                double[] line = tableau[r];
                double factor = line[enter];
                if (factor != 0.0) {
                    double[] pivot = tableau[leave];
                    for (int k = 0; k < supportSize; k++) {
                        int j = support[k];
                        line[j] -= factor * pivot[j];
                    }
                    line[enter] = 0.0;
                    if (!Double.isFinite(line[right])) {
                        return false;
                    }
                    // Rounding below zero within tolerance is cleared so it cannot build up.
                    if (r < m && line[right] < 0.0 && line[right] > -TOLERANCE) {
                        line[right] = 0.0;
                    }
                }
            }
            if (cursor == m + 2) {
                int outgoing = basis[leave];
                basic[outgoing] = false;
                basic[enter] = true;
                basis[leave] = enter;
                // The auxiliary column at zero and nonbasic ends phase one.
                if (outgoing == auxiliary) {
                    phaseTwo = true;
                }
                stage = CHOOSE;
            }
            return true;
        }

        /**
         * Checks the answer in double against the unscaled rows, one row per unit: an optimal point
         * must meet every row within a relative 1e-7, and a certificate must give y·upper < 0 and
         * y·A on every column no lower than -1e-7 relative to the column's and y·upper's
         * magnitudes. A failed check is numerical breakdown.
         */
        private boolean check() {
            if (cursor < m) {
                int r = cursor++;
                ExactLinearProgram.Constraint row = rows.get(r);
                double upper = row.upper().doubleValue();
                if (infeasible) {
                    double y = dual[r];
                    if (!Double.isFinite(y)) {
                        return false;
                    }
                    for (var term : row.terms().entrySet()) {
                        double value = y * term.getValue().doubleValue();
                        sums[term.getKey()] += value;
                        magnitudes[term.getKey()] += Math.abs(value);
                    }
                    product += y * upper;
                    productMagnitude += Math.abs(y * upper);
                    return true;
                }
                double activity = 0.0, magnitude = Math.abs(upper);
                for (var term : row.terms().entrySet()) {
                    double value = term.getValue().doubleValue() * point[term.getKey()];
                    activity += value;
                    magnitude += Math.abs(value);
                }
                return Double.isFinite(activity) && activity <= upper + 1.0e-7 * (1.0 + magnitude);
            }
            cursor++;
            if (!infeasible) {
                return true;
            }
            for (int j = 0; j < n; j++) {
                if (!(sums[j] >= -1.0e-7 * (magnitudes[j] + productMagnitude))) {
                    return false;
                }
            }
            return product < -1.0e-12 * productMagnitude;
        }

        /** Releases the reservation and drops the saved state; the session can solve again. */
        @Override
        public void close() {
            if (budget != null) {
                budget.release(memory);
            }
            memory = 0;
            tableau = null;
            scales = null;
            basis = null;
            basic = null;
            support = null;
            point = null;
            dual = null;
            sums = null;
            magnitudes = null;
            rows = null;
            costs = null;
        }
    }
}
