package org.jallelor.core;

import java.math.BigInteger;
import java.util.List;

/**
 * Conflict-driven clause learning over 0/1 count variables. Rows are pseudo-Boolean: each
 * propagates by its slack, a coefficient larger than the slack forcing its variable. The search
 * is CountLcg's, whose bound literals over 0/1 variables are exactly the literals x = 0 and x = 1;
 * this class adds the 0/1 gate, the end of a search without retained() once its quantum is spent,
 * preferred phases and the export of learned conflicts.
 */
final class CountCdcl implements AutoCloseable {
    private CountLcg search;
    private BigInteger[] counts;
    private boolean retained;
    private boolean complete;
    private boolean paused;
    private boolean infeasible;

    CountCdcl(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower, BigInteger[] upper,
            PlanningBudget budget, long quantum) {
        boolean binary = lower.length == upper.length;
        for (int i = 0; i < lower.length && binary; i++) {
            binary = lower[i] != null && upper[i] != null && lower[i].signum() >= 0
                    && upper[i].compareTo(BigInteger.ONE) <= 0 && lower[i].compareTo(upper[i]) <= 0;
        }
        // Bounds other than 0/1 are not supported: the search is complete at once without counts,
        // which proves nothing.
        if (!binary) {
            complete = true;
            return;
        }
        search = new CountLcg(rows, lower, upper, budget, quantum);
    }

    /**
     * Keeps the search when a step returns: a spent quantum then pauses it, and its learned
     * conflicts stay readable until close.
     */
    CountCdcl retained() {
        retained = true;
        return this;
    }

    /** Bit i of seed is the value tried first for variable i. */
    void preferPhases(long seed) {
        if (search != null) search.preferPhases(seed);
    }

    boolean step() {
        if (complete || paused) return true;
        if (!search.step()) return false;
        // Without retained() a spent quantum ends the search without a result.
        if (search.paused() && retained) {
            paused = true;
            return true;
        }
        counts = search.counts();
        infeasible = search.infeasible();
        complete = true;
        if (!retained) {
            search.close();
            search = null;
        }
        return true;
    }

    boolean paused() {
        return paused;
    }

    void resume(long quantum) {
        if (!paused) throw new IllegalStateException("Clause learning is not paused");
        paused = false;
        search.resume(quantum);
    }

    BigInteger[] counts() {
        return counts == null ? null : counts.clone();
    }

    /** True only when the search proved that no 0/1 assignment satisfies the rows. */
    boolean infeasible() {
        return infeasible;
    }

    /**
     * Writes up to masks.length learned conflicts over variables below size: masks[c] holds the
     * variables of conflict c and ones[c] those whose conflicting value is 1. Returns the number
     * written.
     */
    int copyBooleanConflicts(int size, long[] masks, long[] ones) {
        return search == null ? 0 : search.copyBooleanConflicts(size, masks, ones);
    }

    @Override
    public void close() {
        complete = true;
        paused = false;
        if (search != null) search.close();
        search = null;
    }
}
