/*
 * Sizes in slices of up to 32 keys per step() how often a step sequence may repeat. Each
 * non-external key in the sequence's net change is checked against its limit, which is stock plus
 * the plan's missing amount. A net loss adds a ceiling, and a net gain on a missing key adds a
 * plateau, the runs needed to reach the plan's initial amount. The result is the plateau capped by
 * the smallest ceiling, or zero when any key can't afford a run.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Resumable exact repeat bound for one exact refill seed. */
final class RefillRepeatSizing<K> {
    private static final int OPERATIONS_PER_STEP = 32;

    private final SequenceSummary<K> word;
    private final GraphPlan<K> plan;
    private final Map<K, Long> stock;
    private final Set<K> external;
    private final boolean ignoreTargetStock;
    private final PlanningBudget budget;
    private final Iterator<K> keys;
    private BigInteger plateau = BigInteger.ZERO;
    private BigInteger ceiling;
    private BigInteger result = BigInteger.ZERO;
    private boolean done;

    RefillRepeatSizing(SequenceSummary<K> word, GraphPlan<K> plan,
            Map<K, Long> stock, Set<K> external, boolean force,
            boolean ignoreTargetStock, PlanningBudget budget) {
        this.word = word;
        this.plan = plan;
        this.stock = stock;
        this.external = external;
        this.ignoreTargetStock = ignoreTargetStock;
        this.budget = budget;
        this.keys = word.delta().keySet().iterator();
        // With force, a sequence that consumes the target on net is sized zero before any key is
        // read.
        this.done = force && word.delta(plan.target()).signum() < 0;
    }

    boolean step() {
        budget.checkpoint();
        if (done) return true;
        for (int i = 0; i < OPERATIONS_PER_STEP; i++) {
            budget.check();
            if (!keys.hasNext()) {
                // Example: plateau 3 and ceiling 2 give 2; with no losing key the plateau stands
                // alone.
                result = ceiling == null ? plateau : plateau.min(ceiling);
                done = true;
                return true;
            }
            K key = keys.next();
            if (external.contains(key)) continue;
            BigInteger available = ignoreTargetStock && key.equals(plan.target())
                    ? BigInteger.ZERO : PlanningInventory.exactAmount(stock, key);
            BigInteger limit = available.add(plan.missingExact()
                    .getOrDefault(key, BigInteger.ZERO));
            BigInteger required = word.required(key);
            BigInteger delta = word.delta(key);
            BigInteger suffix = plan.initialExact()
                    .getOrDefault(key, BigInteger.ZERO);
            if (required.compareTo(limit) > 0) {
                // Even one run needs more than the limit, so the result stays zero.
                done = true;
                return true;
            }
            if (delta.signum() < 0) {
                BigInteger loss = delta.negate();
                // Example: limit 10, required 4, loss 3 and suffix 2 give min(6 / 3 + 1, 8 / 3) =
                // min(3, 2) = 2 runs.
                BigInteger maximum = limit.subtract(required).divide(loss)
                        .add(BigInteger.ONE)
                        .min(limit.subtract(suffix).divide(loss));
                if (maximum.signum() <= 0) { done = true; return true; }
                ceiling = ceiling == null ? maximum : ceiling.min(maximum);
            } else if (delta.signum() > 0
                    && plan.missingExact().containsKey(key)) {
                // Example: suffix 10, required 3, available 4 and gain 2 give a gap of 6 and a
                // plateau of 3 runs.
                BigInteger gap = suffix.subtract(required.max(available))
                        .max(BigInteger.ZERO);
                plateau = plateau.max(CheckedAmounts.ceilDiv(gap, delta));
            }
        }
        return false;
    }

    BigInteger result() {
        return result;
    }
}
