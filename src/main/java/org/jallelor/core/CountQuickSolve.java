package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * Exact search for any integer x with lower <= x <= upper that meets every row, where a row means
 * sum(coefficient * x) <= upper. Depth-first, it halves the narrowest open domain and propagates
 * row bounds after each split; an explicit stack lets each step() stop after a slice of work and
 * the next one continue.
 */
final class CountQuickSolve implements AutoCloseable {
    private final PlanningBudget budget;
    private final boolean propagate;
    private final long quantum;
    private final int[][] variables;
    private final BigInteger[][] coefficients;
    private final BigInteger[] bounds;
    private final List<List<Integer>> incidence = new ArrayList<>();
    private long[] low, high;
    /** Undo entries: variable, then its old low and high. */
    private long[] trail = new long[48];
    private int trailSize;
    /** Decisions: variable, split value, trail mark, and 1 once the upper half is taken. */
    private final ArrayDeque<long[]> decisions = new ArrayDeque<>();
    private final ArrayDeque<Integer> queue = new ArrayDeque<>();
    private final BitSet queued = new BitSet();
    private BigInteger[] counts;
    private boolean done;

    /**
     * @param rows rows over positions 0 to lower.length - 1; a row without terms reads 0 <= upper
     * @param optimize only false is passed: the first point found ends the search
     * @param propagate tighten domains from every row, not only test rows against them
     * @param quantum work of one step()
     */
    CountQuickSolve(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower, BigInteger[] upper,
            PlanningBudget budget, boolean optimize, boolean propagate, long quantum) {
        this.budget = budget;
        this.propagate = propagate;
        this.quantum = quantum;
        int n = lower.length;
        low = new long[n];
        high = new long[n];
        for (int j = 0; j < n; j++) {
            low[j] = lower[j].longValueExact();
            high[j] = upper[j].longValueExact();
            incidence.add(new ArrayList<>());
        }
        variables = new int[rows.size()][];
        coefficients = new BigInteger[rows.size()][];
        bounds = new BigInteger[rows.size()];
        for (int r = 0; r < rows.size(); r++) {
            var terms = rows.get(r).terms();
            budget.charge(1L + terms.size());
            variables[r] = new int[terms.size()];
            coefficients[r] = new BigInteger[terms.size()];
            bounds[r] = rows.get(r).upper();
            int k = 0;
            for (Map.Entry<Integer, BigInteger> term : terms.entrySet()) {
                variables[r][k] = term.getKey();
                coefficients[r][k++] = term.getValue();
                incidence.get(term.getKey()).add(r);
            }
            enqueue(r);
        }
        // An empty box has no point.
        for (int j = 0; j < n; j++) {
            if (low[j] > high[j]) {
                done = true;
            }
        }
    }

    /**
     * Runs one slice of at most quantum work, plus the unit under way. Returns true once a point is
     * found or the whole box has been searched; counts() is then final.
     */
    boolean step() {
        if (done) {
            return true;
        }
        long start = budget.threadWork();
        while (budget.threadWork() - start < quantum) {
            if (!queue.isEmpty()) {
                int row = queue.removeFirst();
                queued.clear(row);
                budget.charge(1L + 2L * variables[row].length);
                if (!propagate(row) && !backtrack()) {
                    return finish();
                }
                continue;
            }
            budget.charge(1L + low.length);
            // The narrowest open domain is split first, the lowest index on ties.
            int variable = -1;
            for (int j = 0; j < low.length; j++) {
                if (low[j] < high[j] && (variable < 0 || high[j] - low[j] < high[variable] - low[variable])) {
                    variable = j;
                }
            }
            if (variable < 0) {
                // Every row has been propagated since its last change, so the fixed point meets
                // them all; counts() gives it.
                counts = new BigInteger[low.length];
                for (int j = 0; j < low.length; j++) {
                    counts[j] = BigInteger.valueOf(low[j]);
                }
                return finish();
            }
            long middle = low[variable] + (high[variable] - low[variable]) / 2;
            decisions.push(new long[]{variable, middle, trailSize, 0});
            set(variable, low[variable], middle);
        }
        return false;
    }

    /**
     * Tests one row at the least value its terms can take in the domains and, when propagating,
     * bounds each term by the slack left. For example, 3x + 2y <= 10 with x, y in [1, 9] gives
     * slack 5, so x <= 1 + 5/3 = 2 and y <= 1 + 5/2 = 3. Returns false when the row cannot hold.
     */
    private boolean propagate(int row) {
        BigInteger minimum = BigInteger.ZERO;
        for (int k = 0; k < variables[row].length; k++) {
            BigInteger a = coefficients[row][k];
            int j = variables[row][k];
            minimum = minimum.add(a.multiply(BigInteger.valueOf(a.signum() > 0 ? low[j] : high[j])));
        }
        BigInteger slack = bounds[row].subtract(minimum);
        if (slack.signum() < 0) {
            return false;
        }
        if (!propagate) {
            return true;
        }
        for (int k = 0; k < variables[row].length; k++) {
            BigInteger a = coefficients[row][k];
            int j = variables[row][k];
            if (a.signum() == 0) {
                continue;
            }
            // A positive term may rise and a negative one fall by at most slack / |a|.
            BigInteger room = slack.divide(a.abs());
            if (room.compareTo(BigInteger.valueOf(high[j] - low[j])) >= 0) {
                continue;
            }
            if (a.signum() > 0) {
                set(j, low[j], low[j] + room.longValueExact());
            } else {
                set(j, high[j] - room.longValueExact(), high[j]);
            }
        }
        return true;
    }

    /** Narrows a domain, records the old one and queues the variable's rows. */
    private void set(int variable, long lower, long upper) {
        if (trailSize + 3 > trail.length) {
            trail = Arrays.copyOf(trail, trail.length * 2);
        }
        trail[trailSize++] = variable;
        trail[trailSize++] = low[variable];
        trail[trailSize++] = high[variable];
        low[variable] = lower;
        high[variable] = upper;
        for (int row : incidence.get(variable)) {
            enqueue(row);
        }
    }

    /**
     * Undoes to the latest decision whose upper half is untried and takes it. Returns false when no
     * such decision is left, which means the box holds no point.
     */
    private boolean backtrack() {
        queue.clear();
        queued.clear();
        while (!decisions.isEmpty()) {
            long[] decision = decisions.peek();
            while (trailSize > decision[2]) {
                budget.check();
                trailSize -= 3;
                int variable = (int) trail[trailSize];
                low[variable] = trail[trailSize + 1];
                high[variable] = trail[trailSize + 2];
            }
            if (decision[3] == 0) {
                decision[3] = 1;
                int variable = (int) decision[0];
                set(variable, decision[1] + 1, high[variable]);
                return true;
            }
            decisions.pop();
        }
        return false;
    }

    private void enqueue(int row) {
        if (!queued.get(row)) {
            queued.set(row);
            queue.addLast(row);
        }
    }

    private boolean finish() {
        done = true;
        queue.clear();
        decisions.clear();
        return true;
    }

    /** The point found, or null. */
    BigInteger[] counts() {
        return counts;
    }

    @Override
    public void close() {
        done = true;
        queue.clear();
        queued.clear();
        decisions.clear();
        trail = new long[0];
        trailSize = 0;
    }
}
