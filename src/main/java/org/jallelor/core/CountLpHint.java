package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A point of the LP relaxation of lower <= x <= upper and every row sum(coefficient * x) <= upper,
 * found in slices of work. The rows are shifted to y = x - lower >= 0, each y[j] is bounded by
 * upper[j] - lower[j] in one more row, and the numeric relaxation's phase one, with zero costs,
 * yields a vertex.
 */
final class CountLpHint {
    private CountLpHint() {}

    /** Per-call admission token; callers pass a fresh one to each start or resume. */
    static final class Attempt {}

    /** The point found, inside the box. */
    static final class Result implements AutoCloseable {
        final double[] point;

        Result(double[] point) {
            this.point = point;
        }

        /** The point is the result's own array, so there is nothing to give back. */
        @Override
        public void close() {}
    }

    static final class Session implements AutoCloseable {
        private final CountNumericRelaxation.Session relaxation = new CountNumericRelaxation.Session(true);
        private List<ExactLinearProgram.Constraint> shifted;
        private BigInteger[] costs;
        private BigInteger[] lower, upper;
        private PlanningBudget budget;
        private long memory;

        boolean pending() {
            return relaxation.pending();
        }

        /**
         * Discards any earlier state and starts on these rows and bounds. Null with pending() true
         * means the slice ran out and resume continues; null otherwise means the relaxation is
         * infeasible or was declined.
         */
        Result start(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower, BigInteger[] upper,
                PlanningBudget budget, long work, Attempt attempt) {
            close();
            long before = budget.threadWork();
            long terms = 0;
            for (var row : rows) {
                terms += row.terms().size();
            }
            // 128 bytes per shifted row and 96 per term, the bound rows included.
            long bytes = 1024L + 128L * (rows.size() + lower.length) + 96L * (terms + lower.length);
            if (!budget.tryReserve(bytes)) {
                return null;
            }
            this.budget = budget;
            memory = bytes;
            this.lower = lower;
            this.upper = upper;
            // x = lower + y moves sum(a * lower) into each bound: 2x + 3y <= 20 with lower 1 and 2
            // becomes 2x' + 3y' <= 12.
            shifted = new ArrayList<>(rows.size() + lower.length);
            for (var row : rows) {
                BigInteger bound = row.upper();
                for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
                    budget.operation(PlanningBudget.Operation.INTEGER,
                            term.getValue().bitLength() + lower[term.getKey()].bitLength());
                    bound = bound.subtract(term.getValue().multiply(lower[term.getKey()]));
                }
                shifted.add(new ExactLinearProgram.Constraint(row.terms(), bound));
            }
            for (int j = 0; j < lower.length; j++) {
                budget.check();
                shifted.add(new ExactLinearProgram.Constraint(Map.of(j, BigInteger.ONE), upper[j].subtract(lower[j])));
            }
            costs = new BigInteger[lower.length];
            Arrays.fill(costs, BigInteger.ZERO);
            return resume(Math.max(1L, work - (budget.threadWork() - before)), attempt);
        }

        /** Continues the pending relaxation with the rows, bounds and budget given to start. */
        Result resume(long work, Attempt attempt) {
            if (shifted == null) {
                return null;
            }
            CountNumericRelaxation.Result answer = relaxation.solve(lower.length, shifted, costs, budget, work);
            if (answer == null && relaxation.pending()) {
                return null;
            }
            if (answer == null || answer.phaseOneInfeasible()) {
                close();
                return null;
            }
            double[] point = new double[lower.length];
            for (int j = 0; j < point.length; j++) {
                // Rounding error may leave y a little outside [0, upper - lower].
                point[j] = Math.min(upper[j].doubleValue(),
                        Math.max(lower[j].doubleValue(), lower[j].doubleValue() + answer.point()[j]));
            }
            close();
            return new Result(point);
        }

        @Override
        public void close() {
            relaxation.close();
            if (budget != null) {
                budget.release(memory);
            }
            memory = 0;
            shifted = null;
            costs = null;
        }
    }
}
