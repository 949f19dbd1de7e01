package org.jallelor.core;

/** How the runs of a recipe may be grouped into batches. */
final class LoopBatching {
    private LoopBatching() {}

    /**
     * True when a batch of n runs has exactly n times the effect of one run: no slot is taken once
     * per batch and no slot is only held.
     */
    static <K> boolean fixedPerRun(GraphRecipe<K> recipe) {
        return recipe.configurationInputs().isEmpty() && recipe.reusableInputs().isEmpty();
    }
}
