package org.jallelor.core;

import java.math.BigInteger;
import java.util.List;

/**
 * A plan word: batches of one recipe, repeated bodies and sequences. Nodes may be shared, so
 * walkers memoise composites by identity.
 */
public sealed interface PlanStep permits PlanStep.Batch, PlanStep.Repeat, PlanStep.Sequence {
    /** runs runs of the recipe with id recipe as one batch. Zero runs do nothing. */
    record Batch(String recipe, long runs) implements PlanStep {}

    /** body run times times in a row. Zero times do nothing. */
    record Repeat(PlanStep body, long times) implements PlanStep {}

    /** The children in order. An empty sequence is the empty word. */
    record Sequence(List<PlanStep> children) implements PlanStep {
        /** The list is copied, unless FrozenPlanSteps already owns it. */
        public Sequence {
            children = children instanceof FrozenPlanSteps ? children : List.copyOf(children);
        }
    }

    /**
     * A plain Batch when runs fits in a long. Beyond, runs = q·Long.MAX_VALUE + r gives
     * repeat(Batch(recipe, Long.MAX_VALUE), q) followed by Batch(recipe, r) when r is not zero.
     */
    static PlanStep batch(String recipe, BigInteger runs) {
        if (runs.signum() < 0) throw new IllegalArgumentException("Negative runs: " + runs);
        if (runs.compareTo(ExactAmounts.LONG_MAX) <= 0) return new Batch(recipe, runs.longValueExact());
        BigInteger[] split = runs.divideAndRemainder(ExactAmounts.LONG_MAX);
        PlanStep whole = repeat(new Batch(recipe, Long.MAX_VALUE), split[0]);
        return split[1].signum() == 0 ? whole : new Sequence(List.of(whole, new Batch(recipe, split[1].longValueExact())));
    }

    /**
     * A plain Repeat when times fits in a long. Beyond, the count is split the same way as in
     * batch, so the tree grows with the bit length of times only.
     */
    static PlanStep repeat(PlanStep body, BigInteger times) {
        if (times.signum() < 0) throw new IllegalArgumentException("Negative repeat count: " + times);
        if (times.compareTo(ExactAmounts.LONG_MAX) <= 0) return new Repeat(body, times.longValueExact());
        BigInteger[] split = times.divideAndRemainder(ExactAmounts.LONG_MAX);
        PlanStep whole = repeat(new Repeat(body, Long.MAX_VALUE), split[0]);
        return split[1].signum() == 0 ? whole : new Sequence(List.of(whole, new Repeat(body, split[1].longValueExact())));
    }
}
