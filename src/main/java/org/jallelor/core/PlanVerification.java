package org.jallelor.core;

import java.math.BigInteger;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Budgeted check that a plan's steps run with its recipes from its declared start amounts
 * (initial minus missing) and end with its goal: every seed amount, plus the requested amount on
 * the target. Callers accept the plan once step returns true, so a plan that fails the check is an
 * internal fault and is refused with an IllegalStateException. The summary it computes stays
 * readable after close.
 */
final class PlanVerification<K> implements AutoCloseable {
    // Keys checked per step.
    private static final int KEYS_PER_STEP = 32;
    // Summary steps driven per call once the node count has reached the floor.
    private static final int STEPS_AFTER_FLOOR = 4;

    private final GraphPlan<K> plan;
    private final PlanningBudget budget;
    private final long floor;
    private SummaryComputation<K> computation;
    private SequenceSummary<K> summary;
    private Iterator<? extends Iterable<K>> groups;
    private Iterator<K> keys;
    private boolean done;

    PlanVerification(GraphPlan<K> plan, PlanningBudget budget) {
        this(plan, budget, Long.MAX_VALUE, Map.of());
    }

    /// The candidate that assembled plan lends its summary of the same steps.
    PlanVerification(GraphPlan<K> plan, PlanningBudget budget, AllocationSearch.Candidate<K> assembly) {
        this(plan, budget, Long.MAX_VALUE,
                assembly.summary == null ? Map.of() : known(plan.steps(), assembly.summary));
    }

    private PlanVerification(GraphPlan<K> plan, PlanningBudget budget, long floor,
            Map<PlanStep, SequenceSummary<K>> known) {
        this.plan = plan;
        this.budget = budget;
        this.floor = floor;
        computation = new SummaryComputation<>(plan.steps(), plan.recipes(), budget, known);
    }

    static <K> PlanVerification<K> refill(GraphPlan<K> plan, PlanningBudget budget) {
        return new PlanVerification<>(plan, budget, Long.MAX_VALUE, Map.of());
    }

    /**
     * knownSummary is taken as the summary of the knownSteps instance wherever it occurs in the
     * plan's steps, the root included.
     */
    static <K> PlanVerification<K> refillFolded(GraphPlan<K> plan, PlanningBudget budget, PlanStep knownSteps,
            SequenceSummary<K> knownSummary) {
        return new PlanVerification<>(plan, budget, Long.MAX_VALUE, known(knownSteps, knownSummary));
    }

    /**
     * floor is a budget node count; once the budget has reached it, each step drives several
     * summary steps instead of one. The check is the same as refill.
     */
    static <K> PlanVerification<K> refillAfterWork(GraphPlan<K> plan, PlanningBudget budget, long floor) {
        return new PlanVerification<>(plan, budget, floor, Map.of());
    }

    static <K> PlanVerification<K> refillAfterWork(GraphPlan<K> plan, PlanningBudget budget, long floor,
            PlanStep knownSteps, SequenceSummary<K> knownSummary) {
        return new PlanVerification<>(plan, budget, floor, known(knownSteps, knownSummary));
    }

    private static <K> Map<PlanStep, SequenceSummary<K>> known(PlanStep steps, SequenceSummary<K> summary) {
        Map<PlanStep, SequenceSummary<K>> known = new IdentityHashMap<>(1);
        known.put(steps, summary);
        return known;
    }

    boolean step() {
        if (done) return true;
        if (summary == null) {
            int slices = budget.nodes() >= floor ? STEPS_AFTER_FLOOR : 1;
            for (int i = 0; i < slices; i++) {
                if (computation.step()) {
                    summary = computation.result();
                    computation.close();
                    computation = null;
                    // The summary's keys, then the seed keys, then the target.
                    groups = List.of(summary.delta().keySet(), summary.required().keySet(), plan.seeds().keySet(),
                            List.of(plan.target())).iterator();
                    keys = groups.next().iterator();
                    return false;
                }
            }
            return false;
        }
        for (int i = 0; i < KEYS_PER_STEP; i++) {
            while (!keys.hasNext()) {
                if (!groups.hasNext()) {
                    groups = null;
                    keys = null;
                    done = true;
                    return true;
                }
                keys = groups.next().iterator();
            }
            budget.check();
            check(keys.next());
        }
        return false;
    }

    private void check(K key) {
        BigInteger start = plan.initialExact().getOrDefault(key, BigInteger.ZERO)
                .subtract(plan.missingExact().getOrDefault(key, BigInteger.ZERO));
        if (start.compareTo(summary.required(key)) < 0) {
            throw new IllegalStateException("Plan starts short of " + key + ": requires "
                    + summary.required(key) + ", holds " + start);
        }
        BigInteger goal = BigInteger.valueOf(plan.seeds().getOrDefault(key, 0L));
        if (key.equals(plan.target())) goal = goal.add(BigInteger.valueOf(plan.amount()));
        BigInteger end = start.add(summary.delta(key));
        if (end.compareTo(goal) < 0) {
            throw new IllegalStateException("Plan ends short of " + key + ": leaves " + end + ", goal " + goal);
        }
    }

    /**
     * The summary of the plan's steps; null until the summary is computed.
     */
    SequenceSummary<K> summary() {
        return summary;
    }

    @Override
    public void close() {
        if (computation != null) computation.close();
        computation = null;
        groups = null;
        keys = null;
    }
}
