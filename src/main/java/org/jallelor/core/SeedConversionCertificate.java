/*
 * Decides, in small resumable steps under a shared planning budget, whether the recipes around the
 * current key can be cycled to yield more than they consume. Each call to step runs one phase
 * body: it sizes and reserves memory, builds an ingredient-to-product graph over the visited keys,
 * walks it breadth-first from the current key to fix the component and its dense ids, then gathers
 * the producing and returned recipes of those keys. Recipes are classified by their component
 * inputs and outputs. If every recipe consumes at least what it yields, the check passes at once;
 * otherwise single-input single-output recipes become weighted edges that are relaxed until stable
 * and then tested for tight cycles. Any size cap, failed reservation or precision limit ends the
 * check uncertified, and callers step until true, read certified, then close to return the
 * reserved bytes.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bounded, step-wise check that the recipes within the component reachable from the current key
 * cannot amplify quantities when cycled. Each call to {@link #step()} performs one small unit of work.
 */
final class SeedConversionCertificate<K> implements AutoCloseable {
    private final Map<K, List<GraphRecipe<K>>> producers;
    private final Map<K, List<GraphRecipe<K>>> returned;
    private final Set<K> visited;
    private final K current;
    private final PlanningBudget budget;
    /**
     * Maps each ingredient key to the keys whose producing recipes consume it, with one entry per
     * such recipe input.
     */
    private final Map<K, List<K>> forward = new HashMap<>();
    /**
     * Maps component keys to dense ids in breadth-first discovery order.
     */
    private final Map<K, Integer> ids = new LinkedHashMap<>();
    private final ArrayDeque<K> queue = new ArrayDeque<>();
    private final List<Edge> edges = new ArrayList<>();
    /**
     * For each node, lists the destinations of tight edges leaving it; it is filled only when some
     * recipe has an extra product.
     */
    private final List<List<Integer>> equal = new ArrayList<>();
    private final ArrayDeque<Integer> ready = new ArrayDeque<>();
    private final Set<GraphRecipe<K>> collected = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<GraphRecipe<K>> relevant = new ArrayList<>();
    private Iterator<K> keys;
    private Iterator<K> ports;
    private Iterator<K> neighbors;
    private Iterator<GraphRecipe<K>> recipes;
    private Iterator<Map.Entry<K, Long>> outputs;
    private Iterator<Integer> children;
    private GraphRecipe<K> recipe;
    private K producing;
    private K source;
    private K destination;
    private ExactRational[] weights;
    private int[] incoming;
    private int terms;
    private int index;
    private int round;
    private int removed;
    private boolean changed;
    private boolean extraProduct;
    private boolean certified;
    /**
     * Set when a key's producer list is opened, so COLLECT reads that key's returned list next.
     */
    private boolean collectingReturns;
    /**
     * Cleared by any shortfall of component input or by any component configuration input; if
     * still true after all recipes, it certifies directly.
     */
    private boolean uniform = true;
    /**
     * Cleared by any recipe with more than one component input or output, or with a component
     * configuration input.
     */
    private boolean simple = true;
    private boolean recipeSimple;
    private boolean recipeExtra;
    private BigInteger internalInput;
    private BigInteger internalOutput;
    /**
     * Running total of bytes granted by reserve, handed back in close.
     */
    private long memory;
    private Phase phase = Phase.COUNT;

    SeedConversionCertificate(Map<K, List<GraphRecipe<K>>> producers, Map<K, List<GraphRecipe<K>>> returned,
                              Set<K> visited, K current, PlanningBudget budget) {
        this.producers = producers;
        this.returned = returned;
        this.visited = visited;
        this.current = current;
        this.budget = budget;
        // More than 128 visited keys, or a failed first reservation, skips every phase and leaves
        // certified false.
        if (visited.size() <= 128 && reserve(512L)) {
            keys = visited.iterator();
        } else {
            phase = Phase.DONE;
        }
    }

    /** Performs one unit of work; returns true once the check has finished. */
    boolean step() {
        budget.check();
        try {
            return advance();
        } catch (ExactRational.PrecisionLimit unsupported) {
            phase = Phase.DONE;
            return true;
        }
    }

    /**
     * Each case is an arrow branch, so exactly one phase body runs per call; a phase that names
     * its successor resumes there on the next call, and the result is true only once DONE is
     * reached.
     */
    private boolean advance() {
        switch (phase) {
            case COUNT -> {
                // Sums the input entries of every recipe producing a visited key, which sizes the
                // reservation in ALLOCATE; more than 1024 terms ends the check.
                if (recipes == null || !recipes.hasNext()) {
                    if (keys.hasNext()) {
                        recipes = producers.getOrDefault(keys.next(), List.of()).iterator();
                        break;
                    }
                    phase = Phase.ALLOCATE;
                    break;
                }
                terms += recipes.next().inputs().size();
                if (terms > 1024) phase = Phase.DONE;
            }
            case ALLOCATE -> {
                // Example: 10 visited keys and 50 terms reserve 4096 + 40960 + 12800 = 57856
                // bytes.
                if (!reserve(4_096L + 4_096L * visited.size() + 256L * terms)) {
                    phase = Phase.DONE;
                    break;
                }
                keys = visited.iterator();
                recipes = null;
                phase = Phase.FORWARD;
            }
            case FORWARD -> {
                if (ports != null && ports.hasNext()) {
                    // Records an edge from the ingredient to the key whose recipe uses it, so the
                    // component walk follows ingredients toward their products.
                    forward.computeIfAbsent(ports.next(), ignored -> new ArrayList<>()).add(producing);
                    break;
                }
                if (recipes != null && recipes.hasNext()) {
                    ports = recipes.next().inputs().keySet().iterator();
                    break;
                }
                if (keys.hasNext()) {
                    producing = keys.next();
                    recipes = producers.getOrDefault(producing, List.of()).iterator();
                    break;
                }
                // The current key takes id 0, and ids.size() supplies each next id, so ids run
                // densely from 0 and can index weights, incoming and equal.
                ids.put(current, 0);
                queue.add(current);
                neighbors = null;
                phase = Phase.COMPONENT;
            }
            case COMPONENT -> {
                if (neighbors != null && neighbors.hasNext()) {
                    K next = neighbors.next();
                    if (!ids.containsKey(next)) {
                        ids.put(next, ids.size());
                        queue.add(next);
                    }
                    // Components of more than 64 keys end the check uncertified.
                    if (ids.size() > 64) phase = Phase.DONE;
                    break;
                }
                if (!queue.isEmpty()) {
                    neighbors = forward.getOrDefault(queue.removeFirst(), List.of()).iterator();
                    break;
                }
                keys = ids.keySet().iterator();
                recipes = null;
                phase = Phase.COLLECT;
            }
            case COLLECT -> {
                if (recipes != null && recipes.hasNext()) {
                    GraphRecipe<K> next = recipes.next();
                    // The identity set stops a recipe listed under several keys from being counted
                    // twice; each new recipe costs 96 bytes, and at most 1024 are kept.
                    if (collected.add(next)) {
                        if (relevant.size() < 1024 && reserve(96L)) relevant.add(next);
                        else phase = Phase.DONE;
                    }
                } else if (collectingReturns) {
                    collectingReturns = false;
                    recipes = returned.getOrDefault(producing, List.of()).iterator();
                } else if (keys.hasNext()) {
                    producing = keys.next();
                    recipes = producers.getOrDefault(producing, List.of()).iterator();
                    collectingReturns = true;
                } else {
                    recipes = relevant.iterator();
                    phase = Phase.RECIPES;
                }
            }
            case RECIPES -> {
                if (!recipes.hasNext()) {
                    // Uniformity certifies without any weight search.
                    if (uniform) {
                        certified = true;
                        phase = Phase.DONE;
                        break;
                    }
                    // Without uniformity, weights are searched only when every recipe touching the
                    // component was single-input and single-output within it.
                    if (!simple) { phase = Phase.DONE; break; }
                    weights = new ExactRational[ids.size()];
                    index = 0;
                    phase = Phase.WEIGHTS;
                    break;
                }
                recipe = recipes.next();
                source = null;
                destination = null;
                recipeSimple = true;
                recipeExtra = false;
                internalInput = internalOutput = BigInteger.ZERO;
                ports = recipe.outputs().keySet().iterator();
                phase = Phase.OUTPUTS;
            }
            case OUTPUTS -> {
                if (ports.hasNext()) {
                    K key = ports.next();
                    if (ids.containsKey(key)) {
                        internalOutput = internalOutput.add(BigInteger.valueOf(recipe.outputs().get(key)));
                        // A second output inside the component makes the recipe non-simple; only
                        // the first becomes the edge destination.
                        if (destination != null) recipeSimple = false;
                        else destination = key;
                    }
                } else if (destination == null) {
                    // Recipes that produce nothing inside the component are ignored.
                    phase = Phase.RECIPES;
                } else if (edges.size() < 1024 && reserve(256L)) {
                    ports = recipe.inputs().keySet().iterator();
                    phase = Phase.INPUTS;
                } else {
                    phase = Phase.DONE;
                }
            }
            case INPUTS -> {
                if (ports.hasNext()) {
                    K key = ports.next();
                    if (ids.containsKey(key)) {
                        internalInput = internalInput.add(BigInteger.valueOf(recipe.inputs().get(key)));
                        // A component key used as configuration input rules out both the uniform
                        // shortcut and the edge model.
                        if (recipe.configurationInputs().containsKey(key)) {
                            uniform = false;
                            recipeSimple = false;
                        }
                        if (source != null) recipeSimple = false;
                        else source = key;
                    }
                } else if (source == null) {
                    phase = Phase.DONE;
                } else {
                    outputs = recipe.outputs().entrySet().iterator();
                    phase = Phase.EXTRA;
                }
            }
            case EXTRA -> {
                if (outputs.hasNext()) {
                    Map.Entry<K, Long> output = outputs.next();
                    // An output outside the component counts as extra only where it exceeds what
                    // the recipe also consumes of that key.
                    if (!ids.containsKey(output.getKey())
                            && output.getValue() > recipe.inputs().getOrDefault(output.getKey(), 0L)) {
                        extraProduct = true;
                        recipeExtra = true;
                    }
                } else {
                    // Component input must reach component output, and must exceed it when the
                    // recipe has an extra product; for example, 2 A making 2 B plus a byproduct
                    // compares 2 against 3 and clears uniform.
                    if (internalInput.compareTo(internalOutput.add(recipeExtra ? BigInteger.ONE : BigInteger.ZERO)) < 0) {
                        uniform = false;
                    }
                    simple &= recipeSimple;
                    // The ratio is source input over destination output, so 3 A making 2 B gives
                    // an edge from A to B with ratio 3/2.
                    if (recipeSimple) edges.add(new Edge(ids.get(source), ids.get(destination),
                            new ExactRational(BigInteger.valueOf(recipe.inputs().get(source)),
                                    BigInteger.valueOf(recipe.outputs().get(destination)))));
                    // Once neither property holds, no later phase can certify, so the remaining
                    // recipes are skipped.
                    phase = uniform || simple ? Phase.RECIPES : Phase.DONE;
                }
            }
            case WEIGHTS -> {
                if (index < weights.length) weights[index++] = ExactRational.ONE;
                else {
                    index = 0;
                    round = 0;
                    changed = false;
                    phase = Phase.RELAX;
                }
            }
            case RELAX -> {
                // Lowers weights along edges until stable; failing to settle within one round per node aborts.
                if (index < edges.size()) {
                    Edge edge = edges.get(index++);
                    // A cycle whose ratios multiply below one, such as 1 A making 2 B (ratio 1/2)
                    // and 1 B making 1 A (ratio 1), halves its weights on every pass and never
                    // settles.
                    ExactRational upper = weights[edge.from()].multiply(edge.ratio());
                    if (weights[edge.to()].compareTo(upper) > 0) {
                        weights[edge.to()] = upper;
                        changed = true;
                    }
                } else if (!changed) {
                    // A settled pass with no extra product anywhere certifies; otherwise cycles
                    // that exactly break even must still be ruled out.
                    if (!extraProduct) {
                        certified = true;
                        phase = Phase.DONE;
                    } else {
                        incoming = new int[weights.length];
                        phase = Phase.EQUAL_SETUP;
                    }
                } else if (++round >= weights.length) {
                    phase = Phase.DONE;
                } else {
                    index = 0;
                    changed = false;
                }
            }
            case EQUAL_SETUP -> {
                if (equal.size() < weights.length) equal.add(new ArrayList<>());
                else {
                    index = 0;
                    phase = Phase.EQUAL;
                }
            }
            case EQUAL -> {
                if (index < edges.size()) {
                    Edge edge = edges.get(index++);
                    // Tight edges are those the final weights meet with equality; incoming holds
                    // each node's tight in-degree for the cycle test.
                    if (weights[edge.to()].compareTo(weights[edge.from()].multiply(edge.ratio())) == 0) {
                        equal.get(edge.from()).add(edge.to());
                        incoming[edge.to()]++;
                    }
                } else {
                    index = 0;
                    phase = Phase.READY;
                }
            }
            case READY -> {
                if (index < incoming.length) {
                    // Nodes with no tight incoming edge seed the removal order.
                    if (incoming[index] == 0) ready.add(index);
                    index++;
                } else {
                    phase = Phase.REMOVE;
                }
            }
            case REMOVE -> {
                // Certified only if the tight edges form no cycle (every node can be removed).
                if (children != null && children.hasNext()) {
                    int next = children.next();
                    if (--incoming[next] == 0) ready.add(next);
                } else if (!ready.isEmpty()) {
                    // Each dequeued node counts as removed, and each of its tight successors then
                    // loses one incoming edge.
                    int key = ready.removeFirst();
                    removed++;
                    children = equal.get(key).iterator();
                } else {
                    // A node on a tight cycle keeps a positive in-degree, so removed falls short
                    // of the node count and certification fails.
                    certified = removed == weights.length;
                    phase = Phase.DONE;
                }
            }
            case DONE -> { return true; }
        }
        return phase == Phase.DONE;
    }

    /**
     * The result is meaningful once step has returned true; it stays false unless a passing phase
     * sets it.
     */
    boolean certified() {
        return certified;
    }

    /**
     * Memory grows only on success, so close releases exactly what the budget granted.
     */
    private boolean reserve(long bytes) {
        if (!budget.tryReserve(bytes)) return false;
        memory += bytes;
        return true;
    }

    @Override
    public void close() {
        // Releases the whole running total in one call, then zeroes it so a second close releases
        // nothing more.
        budget.release(memory);
        memory = 0;
        forward.clear();
        ids.clear();
        queue.clear();
        edges.clear();
        equal.clear();
        ready.clear();
        collected.clear();
        relevant.clear();
        keys = null;
        ports = null;
        neighbors = null;
        recipes = null;
        outputs = null;
        children = null;
        recipe = null;
        weights = null;
        incoming = null;
    }

    /**
     * Constants are listed in the usual visiting order; RECIPES, OUTPUTS, INPUTS and EXTRA repeat
     * once per relevant recipe.
     */
    private enum Phase {
        COUNT, ALLOCATE, FORWARD, COMPONENT, COLLECT, RECIPES, OUTPUTS,
        INPUTS, EXTRA, WEIGHTS, RELAX, EQUAL_SETUP, EQUAL, READY, REMOVE, DONE
    }

    /**
     * from and to are component ids, and ratio is the source input amount per destination output
     * amount.
     */
    private record Edge(int from, int to, ExactRational ratio) {
    }
}
