/*
 * Picks between a retained and a proposed plan across step() calls, looking at both whether every
 * missing sort is terminal and how large the missing amounts are. The first pass walks the
 * proposed plan's missing sorts, comparing each amount with the retained plan's. The second pass
 * walks the retained plan's sorts, recording their terminal status and counting sorts missing only
 * there as the proposed plan having less. A plan whose missing sorts are all terminal wins when
 * the other's are not; otherwise the proposed plan wins unless it is worse somewhere and better
 * nowhere.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;

/**
 * Suspended pareto selection between the retained and proposed refill fronts.
 *
 * @param <K> logical sort type
 */
final class RefillPreviewSelection<K> {
    private final GraphPlan<K> retained;
    private final GraphPlan<K> proposed;
    private final PlanningBudget budget;
    private Iterator<Map.Entry<K, BigInteger>> entries;
    private boolean reverse;
    private boolean less;
    private boolean more;
    /**
     * Both flags start true, so a plan with nothing missing counts as terminal.
     */
    private boolean retainedTerminal = true;
    private boolean proposedTerminal = true;
    private GraphPlan<K> result;

    RefillPreviewSelection(GraphPlan<K> retained, GraphPlan<K> proposed,
                           PlanningBudget budget) {
        this.retained = retained;
        this.proposed = proposed;
        this.budget = budget;
        entries = proposed.missingExact().entrySet().iterator();
    }

    boolean step() {
        if (result != null) {
            return true;
        }
        for (int i = 0; i < 64; i++) {
            budget.check();
            if (entries.hasNext()) {
                Map.Entry<K, BigInteger> entry = entries.next();
                GraphPlan<K> plan = reverse ? retained : proposed;
                boolean terminal = plan.missingBoundary(entry.getKey()).source()
                        == GraphPlan.MissingSource.TERMINAL_UNDER_CURRENT_COVERAGE;
                if (reverse) {
                    retainedTerminal &= terminal;
                } else {
                    proposedTerminal &= terminal;
                }
                if (reverse && proposed.missingExact().containsKey(entry.getKey())) {
                    continue;
                }
                // A sort missing only from the retained plan counts as the proposed plan having
                // less, so the comparison is fixed at -1.
                int comparison = reverse ? -1 : entry.getValue()
                        .compareTo(retained.missingExact()
                                .getOrDefault(entry.getKey(), BigInteger.ZERO));
                less |= comparison < 0;
                more |= comparison > 0;
            } else if (!reverse) {
                reverse = true;
                entries = retained.missingExact().entrySet().iterator();
            } else {
                // If only one side is all terminal, that side wins. Otherwise, more without less
                // (the proposed plan worse somewhere and better nowhere) keeps the retained plan,
                // and ties or mixed results choose the proposed plan.
                result = proposedTerminal != retainedTerminal
                        ? (proposedTerminal ? proposed : retained)
                        : more && !less ? retained : proposed;
                return true;
            }
        }
        return false;
    }

    GraphPlan<K> result() {
        return result;
    }
}
