package org.jallelor.core;

import java.math.BigInteger;
import java.util.Map;

/**
 * Under force, proves that a verified plan makes the delivered amount itself: its steps must net
 * at least the requested amount of the target, so neither stock nor a target seed that is borrowed
 * and returned counts as production.
 */
final class ForceCraftProof<K> implements AutoCloseable {
    private final GraphPlan<K> plan;
    private final PlanVerification<K> verification;
    private final PlanningBudget budget;
    private boolean done;
    private boolean proved;

    /**
     * The verification must have finished. A seed on the target is already part of the goal that
     * verification enforces, so the seeds need no check of their own here.
     */
    ForceCraftProof(GraphPlan<K> plan, PlanVerification<K> verification, Map<K, Long> seeds, PlanningBudget budget) {
        this.plan = plan;
        this.verification = verification;
        this.budget = budget;
    }

    boolean step() {
        if (done) return true;
        budget.check();
        proved = verification.summary().delta(plan.target()).compareTo(BigInteger.valueOf(plan.amount())) >= 0;
        done = true;
        return true;
    }

    /**
     * False until step has returned true.
     */
    boolean proved() {
        return proved;
    }

    @Override
    public void close() {
        done = true;
    }
}
