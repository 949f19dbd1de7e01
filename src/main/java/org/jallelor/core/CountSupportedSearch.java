/*
 * Runs a CountLcg search, backed by CountEqualitySupport, as a resumable count continuation in
 * slices of measured thread work. create returns it paused, so resume must be called before step
 * does any work. step returns false while the inner search still has work to do. All work measured
 * by budget.threadWork during create, step and domain expansion is added to work. Reaching LIMIT
 * ends the search without counts, while a finished inner search stores its counts; close releases
 * both helpers.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

final class CountSupportedSearch implements CountContinuation {
    // Total work after which the search gives up without counts.
    private static final long LIMIT = 1_048_576L;
    // Work spent before pending equality domains are expanded.
    private static final long EXPAND_AFTER = 262_144L;

    private final List<ExactLinearProgram.Constraint> rows;
    private final BigInteger[] lower;
    private final BigInteger[] upper;
    private final PlanningBudget budget;

    private CountEqualitySupport support;
    private CountLcg search;
    /**
     * Stays null unless the inner search finishes before LIMIT is reached.
     */
    private BigInteger[] counts;
    private long work;
    /**
     * Work total at which step pauses; resume sets it, capped at EXPAND_AFTER while expansion is
     * pending and at LIMIT otherwise.
     */
    private long allowance;
    private boolean complete;
    private boolean paused;
    private boolean expandPending;

    private CountSupportedSearch(List<ExactLinearProgram.Constraint> rows,
                                 BigInteger[] lower,
                                 BigInteger[] upper,
                                 PlanningBudget budget) {
        this.rows = rows;
        this.lower = lower;
        this.upper = upper;
        this.budget = budget;
    }

    static CountSupportedSearch create(List<ExactLinearProgram.Constraint> rows,
                                       BigInteger[] lower,
                                       BigInteger[] upper,
                                       PlanningBudget budget,
                                       long quantum) {
        return create(rows, lower, upper, budget, quantum, false);
    }

    static CountSupportedSearch create(List<ExactLinearProgram.Constraint> rows,
                                       BigInteger[] lower,
                                       BigInteger[] upper,
                                       PlanningBudget budget,
                                       long quantum,
                                       boolean domains) {
        // No continuation is offered when a proof journal is active, the quantum is under 1024 or
        // under 16384 work remains.
        if (budget.proofJournal() != null || quantum < 1_024L || budget.remainingWork() < 16_384L) {
            return null;
        }
        CountSupportedSearch result =
                new CountSupportedSearch(rows, lower, upper, budget);
        // Setup cost is charged in finally, so it counts even when create returns null or throws.
        long before = budget.threadWork();
        try {
            result.support = CountEqualitySupport.create(rows, lower, upper, budget);
            if (result.support == null) {
                return null;
            }
            result.search = new CountLcg(rows, lower, upper, budget, quantum);
            result.search.supportEqualities(result.support);
            if (domains && !result.search.supportDomains()) {
                result.close();
                return null;
            }
            result.expandPending = domains;
            result.allowance = Math.min(LIMIT, quantum);
            // Starting paused makes step return true and do nothing until resume sets a real
            // allowance.
            result.paused = true;
            return result;
        } catch (RuntimeException | Error failure) {
            // Partially built helpers are closed before the failure propagates.
            result.close();
            throw failure;
        } finally {
            result.work += budget.threadWork() - before;
        }
    }

    @Override
    public boolean step() {
        if (complete || paused) {
            return true;
        }
        budget.checkpoint();
        // Hitting the hard limit completes the search with counts left null, which callers can
        // tell apart from a result.
        if (work >= LIMIT) {
            complete = true;
            close();
            return true;
        }
        if (work >= allowance) {
            paused = true;
            return true;
        }
        long before = budget.threadWork();
        try {
            if (search.paused()) {
                // The inner slice is the allowance left, at least 1; for example, allowance 5000
                // and work 4000 give resume(1000).
                search.resume(Math.max(1L, allowance - work));
            }
            if (!search.step()) {
                return false;
            }
            // The inner search stopped at its own slice end, so the caller keeps stepping; the
            // next step resumes it or pauses this search once work reaches allowance.
            if (search.paused()) {
                return false;
            }
            counts = search.counts();
            complete = true;
            close();
            return true;
        } finally {
            work += budget.threadWork() - before;
        }
    }

    @Override
    public boolean paused() {
        return paused;
    }

    @Override
    public void resume(long quantum) {
        if (!paused || complete) {
            throw new IllegalStateException("Support search is not paused");
        }
        // Expansion happens only at a resume once work has passed EXPAND_AFTER, and the lower cap
        // below guarantees a pause near that point.
        if (expandPending && work >= EXPAND_AFTER) {
            long before = budget.threadWork();
            try {
                expandPending = false;
                search.expandEqualityDomains();
            } finally {
                work += budget.threadWork() - before;
            }
        }
        // Until domains are expanded, keep the allowance below the expansion point.
        allowance = Math.min(expandPending ? EXPAND_AFTER : LIMIT,
                CountContinuation.deadline(work, quantum, budget));
        paused = false;
    }

    @Override
    public BigInteger[] counts() {
        // A copy is returned so callers cannot change the stored counts.
        return counts == null ? null : counts.clone();
    }

    @Override
    public boolean matches(List<ExactLinearProgram.Constraint> rows,
                           BigInteger[] lower,
                           BigInteger[] upper) {
        // Rows are compared by identity, bounds by content.
        return this.rows == rows
                && Arrays.equals(this.lower, lower)
                && Arrays.equals(this.upper, upper);
    }

    @Override
    public long work() {
        return work;
    }

    @Override
    public long progress() {
        return search == null ? 0L : search.progress();
    }

    @Override
    public void close() {
        // Marking complete makes later steps return true at once and makes resume throw.
        complete = true;
        paused = false;
        if (search != null) {
            search.close();
        }
        if (support != null) {
            support.close();
        }
        search = null;
        support = null;
    }
}
