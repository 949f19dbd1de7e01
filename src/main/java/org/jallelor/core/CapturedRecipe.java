package org.jallelor.core;

import java.util.List;
import java.util.Map;

/**
 * A recipe as captured from a source: inputs with alternative candidates, and declared outputs.
 * One captured recipe stands for one exact recipe per way of filling its inputs, its variants.
 */
public record CapturedRecipe<K>(List<Input<K>> inputs, List<Amount<K>> outputs, boolean external, boolean captureBounded) {
    public CapturedRecipe {
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
    }

    /** How the multiplier of an input may be filled from its candidates. */
    public enum InputMode {
        /** One candidate, and at restoration one state, covers the whole multiplier. */
        INDIVISIBLE,
        /** The multiplier may be split over several candidates or states. */
        MIXED
    }

    /** A stack: an amount of one key. */
    public record Amount<K>(K what, long amount) {
    }

    /**
     * One alternative of an input. A use consumes stack per unit of the input's multiplier and
     * leaves remaining, if any; a reusable stack is only held and comes back. A non-null family makes a single-unit consumable candidate a state
     * rule: any state of that family may stand in for it.
     */
    public record Candidate<K>(Amount<K> stack, K remaining, boolean configuration, boolean reusable, StateFamily<K> family) {
        Candidate(Amount<K> stack, K remaining, boolean configuration, boolean reusable) {
            this(stack, remaining, configuration, reusable, null);
        }

        Candidate(Amount<K> stack, K remaining, boolean configuration) {
            this(stack, remaining, configuration, false, null);
        }
    }

    public record Input<K>(long multiplier, List<Candidate<K>> candidates, InputMode mode) {
        public Input {
            candidates = List.copyOf(candidates);
        }
    }

    /** The body of one variant: its slots in input order, then candidate order, and its outputs. */
    record Resolved<K>(List<GraphRecipe.Slot<K>> slots, Map<K, Long> outputs) {
    }

    /** True when the input may be split over several candidates or states. */
    boolean mixed(Input<K> input) {
        return input.mode() != InputMode.INDIVISIBLE;
    }

    /** A new numbering of this recipe's variants. The caller closes it. */
    CapturedRecipeDomain<K> domain(PlanningBudget budget) {
        return new CapturedRecipeDomain<>(this, budget);
    }

    /** Zero when the recipe has no input to scan. */
    int size() {
        return inputs.size();
    }
}
