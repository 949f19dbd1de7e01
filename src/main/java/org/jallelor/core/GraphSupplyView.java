/*
 * Projects a compiler's recipe catalog onto the keys that are not already supplied, building a
 * smaller GraphCompiler whose recipes lose every supplied slot and output and whose producer lists
 * keep the source order. Construction first reserves an estimated byte count from the shared
 * PlanningBudget, then does all copying while polling the budget at each inner step. A failed
 * construction closes itself before rethrowing, and close hands the reservation back. The bounded
 * factory adds a per-view work allowance, measured on the budget's thread work counter, and turns
 * its exhaustion into a null result.
 */
package org.jallelor.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Bounded restriction of a compiler's catalog with supplied keys removed.
final class GraphSupplyView<K> implements AutoCloseable {
    private final PlanningBudget budget;
    /**
     * Work this view may spend, counted from started; Long.MAX_VALUE turns the local limit off, so
     * the package constructor never raises LocalLimit.
     */
    private final long allowance;
    private final long started;

    private static final class LocalLimit extends RuntimeException {
    }

    /**
     * Every source recipe by id, including recipes dropped from the projection; a repeated id
     * keeps the later recipe.
     */
    private final Map<String, GraphRecipe<K>> originals = new LinkedHashMap<>();
    private GraphCompiler<K> compiler;
    private long memory;

    GraphSupplyView(GraphCompiler<K> source, Set<K> supplied, PlanningBudget budget) {
        this(source, supplied, budget, Long.MAX_VALUE);
    }

    static <K> GraphSupplyView<K> bounded(
            GraphCompiler<K> source,
            Set<K> supplied,
            PlanningBudget budget,
            long maximumWork) {
        try {
            // Negative allowances clamp to zero, and zero fails the very first requireRoom because
            // elapsed work starts at zero, so that case returns null.
            return new GraphSupplyView<>(source, supplied, budget, Math.max(0, maximumWork));
        } catch (LocalLimit ignored) {
            return null;
        }
    }

    private GraphSupplyView(GraphCompiler<K> source, Set<K> supplied, PlanningBudget budget, long maximumWork) {
        this.budget = budget;
        this.allowance = maximumWork;
        // An unlimited view never compares elapsed work, so it skips reading the counter.
        this.started = allowance == Long.MAX_VALUE ? 0 : budget.threadWork();
        try {
            requireRoom();
            // Estimate before copying, e.g. two recipes with 3 slots + 1 output and 2 slots + 2
            // outputs: 1024 + 2*256 + 192*8 = 3072 bytes.
            long bytes = 1_024 + 256L * source.catalog().size();
            for (var recipe : source.catalog()) {
                check();
                bytes += 192L * (recipe.slots().size() + recipe.outputs().size());
            }
            budget.reserve(bytes);
            memory = bytes;
            var catalog = new ArrayList<GraphRecipe<K>>();
            var projected = new LinkedHashMap<String, GraphRecipe<K>>();
            var keys = new LinkedHashSet<K>();
            for (var recipe : source.catalog()) {
                check();
                originals.put(recipe.id(), recipe);
                var slots = new ArrayList<GraphRecipe.Slot<K>>();
                var outputs = new LinkedHashMap<K, Long>();
                for (var slot : recipe.slots()) {
                    check();
                    if (!supplied.contains(slot.key())) {
                        slots.add(slot);
                    }
                }
                for (var output : recipe.outputs().entrySet()) {
                    check();
                    if (!supplied.contains(output.getKey())) {
                        outputs.put(output.getKey(), output.getValue());
                    }
                }
                // A recipe is dropped when every output was supplied, or when all keys of its
                // original execution outputs are supplied.
                if (outputs.isEmpty() || recipe.executionOutputs().keySet().stream().allMatch(supplied::contains)) {
                    continue;
                }
                // When nothing was removed the original object is reused, keeping its identity.
                var view = slots.size() == recipe.slots().size() && outputs.size() == recipe.outputs().size()
                        ? recipe
                        : new GraphRecipe<>(recipe.id(), recipe.binding(), slots, outputs);
                projected.put(recipe.id(), view);
                catalog.add(view);
                keys.addAll(view.executionOutputs().keySet());
            }
            var order = new LinkedHashMap<K, List<GraphRecipe<K>>>();
            for (var key : keys) {
                var producers = new ArrayList<GraphRecipe<K>>();
                // Producers keep the source compiler's order, limited to recipes that survived
                // projection.
                for (var producer : source.producers(key)) {
                    check();
                    var view = projected.get(producer.id());
                    if (view != null) {
                        producers.add(view);
                    }
                }
                order.put(key, List.copyOf(producers));
            }
            compiler = new GraphCompiler<>(List.copyOf(catalog), Collections.unmodifiableMap(order));
        } catch (RuntimeException | Error failure) {
            close();
            throw failure;
        }
    }

    private void requireRoom() {
        // The budget gets a checkpoint before the local limit unwinds construction.
        if (allowance != Long.MAX_VALUE && budget.threadWork() - started >= allowance) {
            budget.checkpoint();
            throw new LocalLimit();
        }
    }

    private void check() {
        requireRoom();
        budget.check();
    }

    GraphCompiler<K> compiler() {
        return compiler;
    }

    Map<String, GraphRecipe<K>> originals() {
        return originals;
    }

    @Override
    public void close() {
        compiler = null;
        originals.clear();
        budget.release(memory);
        memory = 0;
    }
}
