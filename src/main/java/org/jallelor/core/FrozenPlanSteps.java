package org.jallelor.core;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/**
 * A read-only view of a step list whose caller hands over ownership, so a Sequence keeps it
 * without a copy.
 */
final class FrozenPlanSteps extends AbstractList<PlanStep> implements RandomAccess {
    private final List<PlanStep> steps;

    private FrozenPlanSteps(List<PlanStep> steps) {
        this.steps = steps;
    }

    /** The caller must not change steps afterwards. */
    static PlanStep.Sequence owned(List<PlanStep> steps) {
        return new PlanStep.Sequence(new FrozenPlanSteps(steps));
    }

    @Override public PlanStep get(int index) { return steps.get(index); }
    @Override public int size() { return steps.size(); }
}
