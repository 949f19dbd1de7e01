package org.jallelor.core;

import java.util.List;
import java.util.Map;
import java.util.Set;

/// A recipe catalog and, for each key, its producers in order of preference.
final class GraphCompiler<K> {

    /// Metrics of a stored index: how many, their keys and bytes, and cache counters.
    record CacheEntry(long entries, long keys, long bytes, long hits, long misses, long evictions) {
    }

    /**
     * One strongly connected component of the selected-producer graph. Cyclic when its members
     * depend on each other: more than one member, or one that consumes a key it is itself the
     * selected producer of.
     */
    record Region<K>(List<GraphRecipe<K>> recipes, boolean cyclic) {
    }

    /**
     * A compiled graph. recipes holds every selected recipe by id in discovery order, selected
     * maps each reached key to its chosen producer, and regions partitions the recipes in
     * dependency order, producers before consumers.
     */
    record Compiled<K>(Map<String, GraphRecipe<K>> recipes, Map<K, GraphRecipe<K>> selected,
            List<Region<K>> regions, long estimatedBytes) {
    }

    private final GraphRecipeCatalog<K> catalog;
    private final Map<K, List<GraphRecipe<K>>> order;

    GraphCompiler(List<GraphRecipe<K>> recipes, Map<K, List<GraphRecipe<K>>> order) {
        // The catalog keeps the recipes' order and identity, so producers() hands out the same
        // objects.
        this.catalog = new GraphRecipeCatalog<>(recipes);
        this.order = order;
    }

    /// The one shared catalog, so its startup index serves every guard over this compiler.
    GraphRecipeCatalog<K> catalog() {
        return catalog;
    }

    /**
     * Producers of key, preferred first. Excluded recipes are included; callers filter them.
     */
    List<GraphRecipe<K>> producers(K key) {
        return order.getOrDefault(key, List.of());
    }

    /// Starts a compilation from target, then each seed key; no work is done before its first step.
    GraphCompilation<K> begin(K target, Set<K> seeds, Map<K, Integer> preferences,
            Set<String> excluded, PlanningBudget budget) {
        return new GraphCompilation<>(this, target, seeds, preferences, excluded, budget);
    }
}
