package org.jallelor.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Ordered declaration of what an effect may leave behind.
 *
 * <p>Exact returns carry one complete post-effect stock delta. Alternatives are not a permission
 * for the planner to choose freely; they only say which discrete outcomes may be observed.
 * {@code complete=false} keeps the full unknown remainder as a hypothesis. The
 * {@code semantics} identity names the contract in diagnostics.
 */
public final class StateReturn<K> {

    private final String semantics;
    private final List<Map<K, Long>> outcomes;
    private final boolean complete;

    private StateReturn(String semantics, List<Map<K, Long>> outcomes, boolean complete) {
        this.semantics = Objects.requireNonNull(semantics);
        if (semantics.isBlank()) {
            throw new IllegalArgumentException("Missing return semantics identity");
        }
        // Normalize each outcome and drop duplicates while keeping declaration order.
        var amounts = new LinkedHashSet<Map<K, Long>>();
        for (var outcome : outcomes) amounts.add(GraphRecipe.amounts(outcome));
        // An incomplete contract may have no outcomes, but a complete one must have at least one.
        if (complete && amounts.isEmpty()) {
            throw new IllegalArgumentException("Complete return contract without an outcome");
        }
        this.outcomes = List.copyOf(amounts);
        this.complete = complete;
    }

    public static <K> StateReturn<K> exact(String semantics, Map<K, Long> returned) {
        return new StateReturn<>(semantics, List.of(returned), true);
    }

    /** Consumption after which no remainder remains. */
    public static <K> StateReturn<K> consumed(String semantics) {
        // requireSingleRemainder() returns null for this contract.
        return exact(semantics, Map.of());
    }

    public static <K> StateReturn<K> alternatives(
            String semantics, List<Map<K, Long>> outcomes, boolean complete) {
        return new StateReturn<>(semantics, outcomes, complete);
    }

    public static <K> StateReturn<K> unknown(String semantics) {
        // Has no outcomes and is incomplete: successors() is empty and requireExact() throws.
        return new StateReturn<>(semantics, List.of(), false);
    }

    public String semantics() { return semantics; }

    public List<Map<K, Long>> outcomes() { return outcomes; }

    public boolean complete() { return complete; }

    /**
     * Outcomes are counted after de-duplication, so alternatives that list one outcome twice are
     * still deterministic.
     */
    public boolean deterministic() { return complete && outcomes.size() == 1; }

    /** The single exact outcome; fails unless the contract is deterministic. */
    public Map<K, Long> requireExact() {
        if (!deterministic()) {
            throw new PlanningFailure(
                    GraphPlan.Result.UNSUPPORTED_PATTERN_SEMANTICS,
                    "state_return_requires_outcome_execution; semantics="
                            + semantics
                            + "; complete="
                            + complete
                            + "; outcomes="
                            + outcomes.size());
        }
        return outcomes.get(0);
    }

    /**
     * Extracts one exact nested remainder, or {@code null} when nothing remains.
     *
     * <p>Any other exact outcome is refused explicitly.
     */
    public K requireSingleRemainder() {
        var returned = requireExact();
        if (returned.isEmpty()) return null;
        if (returned.size() == 1) {
            var entry = returned.entrySet().iterator().next();
            // Only a single key with amount exactly 1 counts as one remainder. A single key with
            // amount 2 is refused.
            if (entry.getValue() == 1L) return entry.getKey();
        }
        throw new PlanningFailure(
                GraphPlan.Result.UNSUPPORTED_PATTERN_SEMANTICS,
                "state_return_requires_multiple_remainders; semantics=" + semantics);
    }

    /** Checks an observed remainder without granting any freedom to the planner. */
    public boolean permits(Map<K, Long> returned) {
        // An incomplete contract keeps any remainder as a hypothesis, so it permits every outcome.
        return !complete || outcomes.contains(GraphRecipe.amounts(returned));
    }

    /** Stock choices that any declared return can create. */
    public List<K> successors() {
        var keys = new LinkedHashSet<K>();
        for (var outcome : outcomes) keys.addAll(outcome.keySet());
        return new ArrayList<>(keys);
    }

    /** Conservative live-memory estimate for the normalized, de-duplicated contract. */
    long estimatedBytes() {
        // Semantics "abc" with one outcome of 2 entries: 80 + 6 + 48 + 128 = 262.
        var bytes = 48L + 16L + 16L + 2L * semantics.length();
        for (var outcome : outcomes) bytes += 32L + 16L + 64L * outcome.size();
        return bytes;
    }

    @Override
    public boolean equals(Object other) {
        // The semantics identity is part of equality, so equal outcomes under different names
        // differ.
        return other instanceof StateReturn<?> that
                && semantics.equals(that.semantics)
                && outcomes.equals(that.outcomes)
                && complete == that.complete;
    }

    @Override
    public int hashCode() { return Objects.hash(semantics, outcomes, complete); }
}
