/*
 * Holds a fixed copy of a recipe list behind a read-only List view, and lets the first caller
 * within the size limit attach a startup index that others read without locking.
 */
package org.jallelor.core;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

/// Immutable recipe sequence with an optional startup graph index.
final class GraphRecipeCatalog<K> extends AbstractList<GraphRecipe<K>> implements RandomAccess {

    /**
     * Indexes estimated above this size are never stored.
     */
    private static final long MAX_STARTUP_BYTES = 16L * 1024L * 1024L;

    private final List<GraphRecipe<K>> recipes;
    /**
     * Volatile so startup() can read without locking while writes stay synchronized.
     */
    private volatile Startup<K> startup;
    private long startupBytes;

    record Startup<K>(Map<K, List<GraphRecipe<K>>> growing, Map<K, List<GraphRecipe<K>>> returned) {
    }

    GraphRecipeCatalog(List<GraphRecipe<K>> recipes) {
        this.recipes = List.copyOf(recipes);
    }

    @Override
    public GraphRecipe<K> get(int index) {
        return recipes.get(index);
    }

    @Override
    public int size() {
        return recipes.size();
    }

    Startup<K> startup() {
        return startup;
    }

    /**
     * Stores the index only if none exists and bytes fit the limit; it returns whatever is stored,
     * possibly an earlier caller's index or null.
     */
    synchronized Startup<K> rememberStartup(
            Map<K, List<GraphRecipe<K>>> growing, Map<K, List<GraphRecipe<K>>> returned, long bytes) {
        if (startup == null && bytes <= MAX_STARTUP_BYTES) {
            startupBytes = bytes;
            startup = new Startup<>(Collections.unmodifiableMap(growing), Collections.unmodifiableMap(returned));
        }
        return startup;
    }

    /**
     * Reports one entry and the combined key count of both maps when an index exists, otherwise
     * zeros.
     */
    synchronized GraphCompiler.CacheEntry startupMetrics() {
        return new GraphCompiler.CacheEntry(
                startup == null ? 0L : 1L,
                startup == null ? 0L : startup.growing.size() + startup.returned.size(),
                startupBytes, 0L, 0L, 0L);
    }
}
