package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compiles a small recipe kernel into linear macros. A key that exactly two recipes touch, one
 * making it and one consuming it, and that is neither the target nor retained, is netted out by a
 * macro: a runs of the producer then b runs of the consumer, with a times the net output equal to
 * b times the net input. The macro's inputs and outputs are the net amounts of that pair.
 */
final class LinearMacroCompilation<K> implements AutoCloseable {
    private final Map<String, GraphRecipe<K>> recipes;
    private final K target;
    private final Set<K> retained;
    private final PlanningBudget budget;
    /// The recipes touching each key, each once, in kernel order.
    private final Map<K, List<GraphRecipe<K>>> touching = new LinkedHashMap<>();
    private final Map<String, GraphRecipe<K>> compiled = new LinkedHashMap<>();
    /// The plain word each macro stands for, by macro id.
    private final Map<String, PlanStep> bodies = new HashMap<>();
    private final Iterator<GraphRecipe<K>> indexing;
    private Iterator<Map.Entry<K, List<GraphRecipe<K>>>> keys;
    private long memory;
    private boolean done;

    LinearMacroCompilation(Map<String, GraphRecipe<K>> recipes, K target, Set<K> retained,
            PlanningBudget budget) {
        this.recipes = recipes;
        this.target = target;
        this.retained = retained;
        this.budget = budget;
        indexing = recipes.values().iterator();
    }

    /// Indexes or fuses up to 16 recipes or keys; true once recipes() is ready.
    boolean step() {
        for (int unit = 0; unit < 16 && !done; unit++) {
            budget.check();
            if (indexing.hasNext()) {
                GraphRecipe<K> recipe = indexing.next();
                Set<K> keys = new LinkedHashSet<>(recipe.inputs().keySet());
                keys.addAll(recipe.outputs().keySet());
                reserve(48L * keys.size());
                for (K key : keys) {
                    touching.computeIfAbsent(key, ignored -> new ArrayList<>()).add(recipe);
                }
            } else if (keys == null) {
                reserve(128L * recipes.size());
                compiled.putAll(recipes);
                keys = touching.entrySet().iterator();
            } else if (keys.hasNext()) {
                var entry = keys.next();
                if (!entry.getKey().equals(target) && !retained.contains(entry.getKey())
                        && entry.getValue().size() == 2) {
                    fuse(entry.getKey(), entry.getValue().get(0), entry.getValue().get(1));
                }
            } else {
                done = true;
            }
        }
        return done;
    }

    private static <K> long net(GraphRecipe<K> recipe, K key) {
        return recipe.outputs().getOrDefault(key, 0L) - recipe.inputs().getOrDefault(key, 0L);
    }

    private void fuse(K key, GraphRecipe<K> first, GraphRecipe<K> second) {
        GraphRecipe<K> producer = net(first, key) > 0 ? first : second;
        GraphRecipe<K> consumer = producer == first ? second : first;
        BigInteger made = BigInteger.valueOf(net(producer, key));
        BigInteger taken = BigInteger.valueOf(net(consumer, key)).negate();
        if (made.signum() <= 0 || taken.signum() <= 0) {
            return;
        }
        // For example, a producer netting 2 and a consumer taking 3 give 3 and 2 runs.
        BigInteger divisor = made.gcd(taken);
        BigInteger producerRuns = taken.divide(divisor);
        BigInteger consumerRuns = made.divide(divisor);
        Map<K, BigInteger> totals = new LinkedHashMap<>();
        for (GraphRecipe<K> recipe : List.of(producer, consumer)) {
            BigInteger runs = recipe == producer ? producerRuns : consumerRuns;
            Set<K> keys = new LinkedHashSet<>(recipe.inputs().keySet());
            keys.addAll(recipe.outputs().keySet());
            for (K touched : keys) {
                budget.check();
                totals.merge(touched, runs.multiply(BigInteger.valueOf(net(recipe, touched))),
                        BigInteger::add);
            }
        }
        List<GraphRecipe.Slot<K>> slots = new ArrayList<>();
        Map<K, Long> outputs = new LinkedHashMap<>();
        for (Map.Entry<K, BigInteger> total : totals.entrySet()) {
            // A macro whose net amounts leave the long range is not built.
            if (total.getValue().abs().bitLength() > 63) {
                return;
            }
            long value = total.getValue().longValueExact();
            if (value < 0) {
                slots.add(new GraphRecipe.Slot<>(total.getKey(), -value));
            } else if (value > 0) {
                outputs.put(total.getKey(), value);
            }
        }
        if (outputs.isEmpty()) {
            return;
        }
        // The id joins the pair's ids and is made unique against every id already compiled.
        String id = producer.id() + "+" + consumer.id();
        for (int suffix = 2; compiled.containsKey(id); suffix++) {
            id = producer.id() + "+" + consumer.id() + "#" + suffix;
        }
        reserve(256L + 64L * totals.size());
        compiled.put(id, new GraphRecipe<>(id, producer.binding(), slots, outputs));
        bodies.put(id, new PlanStep.Sequence(List.of(
                PlanStep.batch(producer.id(), producerRuns),
                PlanStep.batch(consumer.id(), consumerRuns))));
    }

    /// The plain recipes under their own ids, then the macros. Valid until close.
    Map<String, GraphRecipe<K>> recipes() {
        return compiled;
    }

    /**
     * Rewrites a word over compiled ids into one over plain ids: a macro batch of r runs becomes
     * its body repeated r times, plain batches are kept, and Sequence and Repeat are mapped
     * structurally.
     */
    PlanStep expand(PlanStep step) {
        if (step instanceof PlanStep.Batch batch) {
            PlanStep body = bodies.get(batch.recipe());
            return body == null ? batch : new PlanStep.Repeat(body, batch.runs());
        }
        if (step instanceof PlanStep.Repeat repeat) {
            return new PlanStep.Repeat(expand(repeat.body()), repeat.times());
        }
        List<PlanStep> children = new ArrayList<>();
        for (PlanStep child : ((PlanStep.Sequence) step).children()) {
            children.add(expand(child));
        }
        return new PlanStep.Sequence(children);
    }

    private void reserve(long bytes) {
        budget.reserve(bytes);
        memory += bytes;
    }

    @Override
    public void close() {
        touching.clear();
        compiled.clear();
        bodies.clear();
        budget.release(memory);
        memory = 0;
    }
}
