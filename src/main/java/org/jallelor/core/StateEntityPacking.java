/*
 * Checks, one small step per call, whether the first fixed demands can each receive a whole key
 * from the supplies. Demands are taken in runs of equal amount. For each run, the supplies are
 * scanned until they offer as many whole keys of that amount as the demands counted so far. The
 * sweep succeeds when it reaches fixed or a demand of amount one; the caller steps until true,
 * reads possible, then closes to release the reserved bytes.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.List;

/** Bounded same-cohort feasibility sweep obeying one shared operation allowance. */
final class StateEntityPacking<K> implements AutoCloseable {
    private static final long BYTES = 192L;
    private final List<StateEntityAllocation.Demand> demands;
    private final List<StateEntityAllocation.Supply<K>> supplies;
    private final PlanningBudget budget;
    private final int fixed;
    private int nextDemand;
    private int supply;
    private int available;
    /**
     * Amount of the run being checked; zero means a new run must start.
     */
    private long threshold;
    private long memory = BYTES;
    private BigInteger divisor;
    private boolean done;
    private boolean possible;

    static <K> StateEntityPacking<K> create(
            final List<StateEntityAllocation.Demand> demands,
            final int fixed,
            final List<StateEntityAllocation.Supply<K>> supplies,
            final PlanningBudget budget) {
        if (fixed < 2 || !budget.tryReserve(BYTES)) return null;
        try {
            return new StateEntityPacking<>(demands, fixed, supplies, budget);
        } catch (final RuntimeException | Error failure) {
            budget.release(BYTES);
            throw failure;
        }
    }

    private StateEntityPacking(
            final List<StateEntityAllocation.Demand> demands,
            final int fixed,
            final List<StateEntityAllocation.Supply<K>> supplies,
            final PlanningBudget budget) {
        this.demands = demands;
        this.fixed = fixed;
        this.supplies = supplies;
        this.budget = budget;
    }

    boolean step() {
        budget.checkpoint();
        if (done) return true;
        budget.check();
        if (threshold == 0L) {
            if (nextDemand == fixed || demands.get(nextDemand).amount() == 1L) {
                done = true;
                possible = true;
                return true;
            }
            threshold = demands.get(nextDemand).amount();
            divisor = BigInteger.valueOf(threshold);
        }
        // Counts one more demand of the current run per call.
        if (nextDemand < fixed && demands.get(nextDemand).amount() == threshold) {
            nextDemand++;
            return false;
        }
        // Each supply offers count / threshold keys, capped at what is still missing. Example:
        // amounts 4, 4, 2 with fixed 3 and counts 9 and 3: the run of 4 needs 2 keys and the first
        // supply gives min(2,2); the run of 2 needs 3 keys and the first supply gives min(4,3).
        if (available < nextDemand && supply < supplies.size()) {
            final BigInteger stock = supplies.get(supply++).count().divide(divisor);
            available += stock.min(BigInteger.valueOf(nextDemand - available)).intValueExact();
            return false;
        }
        // The supplies ran out before covering the demands, so the sweep ends with possible false.
        if (available < nextDemand) {
            done = true;
            return true;
        }
        threshold = 0L;
        divisor = null;
        available = 0;
        supply = 0;
        return false;
    }

    boolean possible() {
        return done && possible;
    }

    @Override
    public void close() {
        budget.release(memory);
        memory = 0L;
        divisor = null;
        done = true;
    }
}
