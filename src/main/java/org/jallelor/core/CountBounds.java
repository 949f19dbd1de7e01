package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * Bound propagation without branching over non-negative integer counts and rows of the form
 * sum(coefficient * x) <= upper. Lows start at zero and a null high means unbounded above.
 * Tightening a bound queues the rows it can tighten further; a row that cannot be met, or a low
 * above a high, blocks the system.
 */
final class CountBounds implements AutoCloseable {
    private final List<ExactLinearProgram.Constraint> rows;
    private final PlanningBudget budget;
    private final List<List<Integer>> columns = new ArrayList<>();
    private final ArrayDeque<Integer> queue = new ArrayDeque<>();
    private final BitSet queued = new BitSet();
    private BigInteger[] low, high;
    private long memory;
    private boolean blocked, done;

    private CountBounds(List<ExactLinearProgram.Constraint> rows, PlanningBudget budget) {
        this.rows = rows;
        this.budget = budget;
    }

    /**
     * Sets up propagation over the rows. A row that no count can meet blocks the system at once,
     * before the first step.
     */
    static CountBounds propagationOnly(int variables, List<ExactLinearProgram.Constraint> rows,
            PlanningBudget budget) {
        var bounds = new CountBounds(rows, budget);
        long terms = 0;
        for (ExactLinearProgram.Constraint row : rows) {
            budget.check();
            terms += row.terms().size();
        }
        // Memory estimate: 10 variables, 12 rows and 30 terms give 1024 + 960 + 768 + 960 = 3712.
        long bytes = 1_024L + 96L * variables + 64L * rows.size() + 32L * terms;
        budget.reserve(bytes);
        bounds.memory = bytes;
        try {
            bounds.low = new BigInteger[variables];
            bounds.high = new BigInteger[variables];
            Arrays.fill(bounds.low, BigInteger.ZERO);
            for (int variable = 0; variable < variables; variable++) {
                bounds.columns.add(new ArrayList<>());
            }
            for (int index = 0; index < rows.size(); index++) {
                ExactLinearProgram.Constraint row = rows.get(index);
                boolean lowers = false;
                for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
                    budget.check();
                    bounds.columns.get(term.getKey()).add(index);
                    lowers |= term.getValue().signum() < 0;
                }
                // Without a negative term the row's total is at least zero at the starting lows.
                if (!lowers && row.upper().signum() < 0) {
                    bounds.blocked = true;
                }
                bounds.enqueue(index);
            }
            bounds.done = bounds.blocked;
            return bounds;
        } catch (RuntimeException | Error failure) {
            bounds.close();
            throw failure;
        }
    }

    /// Whether a conflict was found; valid from construction on.
    boolean blocked() {
        return blocked;
    }

    /// Propagates up to 32 queued rows; true at a fixpoint or on a conflict.
    boolean step() {
        for (int visit = 0; visit < 32 && !done; visit++) {
            budget.check();
            Integer row = queue.pollFirst();
            if (row == null) {
                done = true;
            } else {
                queued.clear(row);
                if (!propagate(row)) {
                    blocked = true;
                    done = true;
                }
            }
        }
        return done;
    }

    /**
     * Returns false on conflict. Example: 2a - 3b <= 4 with low a = 5 and high b = 2 gives minimum
     * 10 - 6 = 4, so b's residual is 4 - 4 - 6 = -6 and b >= ceil(6 / 3) = 2.
     */
    private boolean propagate(int index) {
        ExactLinearProgram.Constraint row = rows.get(index);
        BigInteger minimum = BigInteger.ZERO;
        int unbounded = 0;
        for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
            budget.check();
            BigInteger bound = term.getValue().signum() > 0 ? low[term.getKey()] : high[term.getKey()];
            if (bound == null) {
                unbounded++;
            } else {
                minimum = minimum.add(term.getValue().multiply(bound));
            }
        }
        if (unbounded == 0 && minimum.compareTo(row.upper()) > 0) {
            return false;
        }
        for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
            budget.check();
            int variable = term.getKey();
            BigInteger coefficient = term.getValue();
            BigInteger old = coefficient.signum() > 0 ? low[variable] : high[variable];
            // A bound follows only when every other term is bounded.
            if (unbounded - (old == null ? 1 : 0) != 0) {
                continue;
            }
            BigInteger residual = row.upper().subtract(minimum);
            if (old != null) {
                residual = residual.add(coefficient.multiply(old));
            }
            if (coefficient.signum() > 0) {
                // Lows never drop below zero, so a negative cap is a conflict.
                if (residual.signum() < 0 || !tighten(variable, false, residual.divide(coefficient))) {
                    return false;
                }
            } else if (residual.signum() < 0 && !tighten(variable, true,
                    CheckedAmounts.ceilDiv(residual.negate(), coefficient.negate()))) {
                return false;
            }
        }
        return true;
    }

    /// Returns false when the bounds cross.
    private boolean tighten(int variable, boolean lower, BigInteger value) {
        BigInteger old = lower ? low[variable] : high[variable];
        if (old != null && (lower ? value.compareTo(old) <= 0 : value.compareTo(old) >= 0)) {
            return true;
        }
        if (lower) {
            low[variable] = value;
        } else {
            high[variable] = value;
        }
        for (int row : columns.get(variable)) {
            budget.check();
            enqueue(row);
        }
        return high[variable] == null || low[variable].compareTo(high[variable]) <= 0;
    }

    private void enqueue(int row) {
        if (!queued.get(row)) {
            queued.set(row);
            queue.addLast(row);
        }
    }

    @Override
    public void close() {
        queue.clear();
        queued.clear();
        // Zeroing after release makes a second close release nothing.
        budget.release(memory);
        memory = 0;
        done = true;
    }
}
