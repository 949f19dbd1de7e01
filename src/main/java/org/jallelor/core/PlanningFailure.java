package org.jallelor.core;

import java.util.Objects;

/** A planning request that cannot be carried out, with the result it ends in. */
public final class PlanningFailure extends RuntimeException {
    private final GraphPlan.Result result;

    PlanningFailure(GraphPlan.Result result, String detail) {
        super(detail);
        this.result = Objects.requireNonNull(result);
    }

    public GraphPlan.Result result() { return result; }
}
