/*
 * Chooses one owned state whose own count covers a whole, unmixed demand, and returns either that
 * pick or the reason none fits. The entries are scanned once. A state replaces the current best
 * when it has a lower preference rank, then lower cost, then a smaller count, then a larger
 * capacity. A null result means this case is not handled here: a mixed demand, more than 128
 * entries, a null or nonpositive entry, or an unusable state when not shared.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

/** Exact one-entity, whole-key selection without constructing flow edges. */
final class StateEntitySingleChoice {
    record Result<K>(
            StateEntityAllocation.Pick<K> pick,
            StateEntityAllocation.Failure failure) {
    }

    private StateEntitySingleChoice() {
    }

    static <K> Result<K> select(
            final StateEntityAllocation.Demand demand,
            final Map<K, BigInteger> owned,
            final StateFamily<K> family,
            final boolean shared,
            final ToIntFunction<K> preference,
            final ToLongFunction<K> cost,
            final PlanningBudget budget) {
        if (demand.mixed() || owned.size() > 128) return null;
        budget.checkpoint();
        final BigInteger required = BigInteger.valueOf(demand.amount());
        BigInteger available = BigInteger.ZERO;
        BigInteger bestCount = null;
        K best = null;
        int bestRank = 0;
        long bestCost = 0L;
        long bestCapacity = 0L;
        boolean bestRanked = false;
        boolean bestCosted = false;
        for (final Map.Entry<K, BigInteger> entity : owned.entrySet()) {
            budget.check();
            if (entity.getKey() == null || entity.getValue() == null
                    || entity.getValue().signum() <= 0) return null;
            final K state = entity.getKey();
            // States the family rejects, or gives no capacity, are skipped when shared; otherwise
            // the whole selection gives up.
            final long capacity = family.accepts(state) ? family.capacity(state) : 0L;
            if (capacity <= 0L) {
                if (shared) continue;
                return null;
            }
            final BigInteger count = entity.getValue();
            available = available.add(count);
            if (count.compareTo(required) < 0) continue;
            int rank = 0;
            int order = -1;
            long loss = 0L;
            // The first candidate wins outright because order stays -1. The best's preference and
            // cost are computed lazily, only once a rival appears, and cost only when the ranks
            // tie.
            boolean ranked = best != null;
            boolean costed = false;
            if (ranked) {
                if (!bestRanked) {
                    bestRank = preference == null ? 0 : preference.applyAsInt(best);
                    bestRanked = true;
                }
                rank = preference == null ? 0 : preference.applyAsInt(state);
                order = Integer.compare(rank, bestRank);
                if (order == 0) {
                    if (!bestCosted) {
                        bestCost = cost == null ? 0L : cost.applyAsLong(best);
                        bestCosted = true;
                    }
                    loss = cost == null ? 0L : cost.applyAsLong(state);
                    costed = true;
                    order = Long.compare(loss, bestCost);
                }
            }
            // Prefers the smallest sufficient pile, then the larger capacity.
            if (order == 0) order = count.compareTo(bestCount);
            if (order == 0) order = Long.compare(bestCapacity, capacity);
            if (order < 0) {
                best = state;
                bestRank = rank;
                bestCost = loss;
                bestRanked = ranked;
                bestCosted = costed;
                bestCount = count;
                bestCapacity = capacity;
            }
        }
        // With no candidate, a total below required is a shortage; otherwise the stock exists but
        // is split. Example: required 5 with counts 3 and 4 gives fragmentation.
        return best == null ? new Result<>(null,
                available.compareTo(required) < 0
                        ? StateEntityAllocation.Failure.ENTITY_SHORTAGE
                        : StateEntityAllocation.Failure.WHOLE_KEY_FRAGMENTATION)
                : new Result<>(new StateEntityAllocation.Pick<>(
                demand.slot(), best, demand.amount()), StateEntityAllocation.Failure.NONE);
    }
}
