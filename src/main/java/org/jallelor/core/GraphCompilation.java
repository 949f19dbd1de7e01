package org.jallelor.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Step-wise compilation of one graph: picks one producer per reached key, walking from the target
 * and then each seed key, and splits the selected recipes into strongly connected regions with an
 * iterative Tarjan search. Every unit step charges one compilation scan.
 */
final class GraphCompilation<K> implements AutoCloseable {

    /// Depth-first frame of the region search: a recipe and its input keys still to follow.
    private record Frame<K>(int recipe, Iterator<K> inputs) {
    }

    private final GraphCompiler<K> compiler;
    private final K target;
    private final Set<K> seeds;
    private final Map<K, Integer> preferences;
    private final Set<String> excluded;
    private final PlanningBudget budget;

    private final Set<K> reached = new HashSet<>();
    private final ArrayDeque<K> pending = new ArrayDeque<>();
    private final Map<String, GraphRecipe<K>> recipes = new LinkedHashMap<>();
    private final Map<K, GraphRecipe<K>> selected = new LinkedHashMap<>();
    private final List<GraphCompiler.Region<K>> regions = new ArrayList<>();
    private Iterator<K> roots;
    private boolean targetQueued;
    private K key;
    private Iterator<GraphRecipe<K>> producers;
    private GraphRecipe<K> fallback;
    private int rank, wanted;
    private Iterator<K> inputs;

    private List<GraphRecipe<K>> nodes;
    private final Map<GraphRecipe<K>, Integer> index = new IdentityHashMap<>();
    private final ArrayDeque<Frame<K>> frames = new ArrayDeque<>();
    private final ArrayDeque<Integer> stack = new ArrayDeque<>();
    private int[] number, low;
    private boolean[] onStack, selfLoop;
    private int root, counter;

    private GraphCompiler.Compiled<K> result;
    private long memory;
    private boolean walking = true;

    GraphCompilation(GraphCompiler<K> compiler, K target, Set<K> seeds, Map<K, Integer> preferences,
            Set<String> excluded, PlanningBudget budget) {
        this.compiler = compiler;
        this.target = target;
        this.seeds = seeds;
        this.preferences = preferences;
        this.excluded = excluded;
        this.budget = budget;
    }

    /// Executes up to 32 unit steps; true once the compiled graph is ready.
    boolean step() {
        for (int operation = 0; operation < 32 && result == null; operation++) {
            budget.compilationScan();
            if (walking) {
                walk();
            } else {
                search();
            }
        }
        return result != null;
    }

    GraphCompiler.Compiled<K> result() {
        return result;
    }

    private void walk() {
        if (inputs != null) {
            if (inputs.hasNext()) {
                reach(inputs.next());
            } else {
                inputs = null;
            }
        } else if (producers != null) {
            if (producers.hasNext()) {
                GraphRecipe<K> producer = producers.next();
                if (excluded.contains(producer.id())) {
                    return;
                }
                if (fallback == null) {
                    fallback = producer;
                }
                // The rank counts only producers that are not excluded; rank 0 is the default.
                if (rank++ == wanted) {
                    choose(producer);
                }
            } else {
                // A rank past the producers falls back to the first one. With none, the key stays
                // a leaf.
                choose(fallback);
            }
        } else if (!pending.isEmpty()) {
            key = pending.removeFirst();
            producers = compiler.producers(key).iterator();
            wanted = preferences.getOrDefault(key, 0);
            rank = 0;
        } else if (!targetQueued) {
            targetQueued = true;
            roots = seeds.iterator();
            reach(target);
        } else if (roots.hasNext()) {
            // Each seed's producers are compiled after everything the target reaches.
            reach(roots.next());
        } else {
            walking = false;
            nodes = List.copyOf(recipes.values());
            budget.compilationCharge((nodes.size() + 3L) / 4);
            reserve(64L * nodes.size());
            for (int i = 0; i < nodes.size(); i++) {
                index.put(nodes.get(i), i);
            }
            number = new int[nodes.size()];
            low = new int[nodes.size()];
            onStack = new boolean[nodes.size()];
            selfLoop = new boolean[nodes.size()];
            Arrays.fill(number, -1);
        }
    }

    private void choose(GraphRecipe<K> chosen) {
        producers = null;
        fallback = null;
        if (chosen == null) {
            return;
        }
        reserve(96);
        selected.put(key, chosen);
        // A recipe selected for several keys joins the shell, and queues its inputs, once.
        if (recipes.putIfAbsent(chosen.id(), chosen) == null) {
            reserve(128);
            inputs = chosen.inputs().keySet().iterator();
        }
    }

    private void reach(K next) {
        if (reached.add(next)) {
            reserve(64);
            pending.addLast(next);
        }
    }

    /**
     * One unit of the region search. An edge runs from a recipe to the selected producer of each
     * of its inputs, so a region is emitted only after every region it consumes from.
     */
    private void search() {
        if (frames.isEmpty()) {
            while (root < nodes.size() && number[root] >= 0) {
                root++;
            }
            if (root == nodes.size()) {
                finish();
            } else {
                open(root);
            }
            return;
        }
        Frame<K> frame = frames.peekLast();
        int recipe = frame.recipe();
        if (frame.inputs().hasNext()) {
            GraphRecipe<K> producer = selected.get(frame.inputs().next());
            Integer next = producer == null ? null : index.get(producer);
            if (next == null) {
                return;
            }
            if (next == recipe) {
                selfLoop[recipe] = true;
            } else if (number[next] < 0) {
                open(next);
            } else if (onStack[next]) {
                low[recipe] = Math.min(low[recipe], number[next]);
            }
            return;
        }
        frames.removeLast();
        if (!frames.isEmpty()) {
            int parent = frames.peekLast().recipe();
            low[parent] = Math.min(low[parent], low[recipe]);
        }
        if (low[recipe] != number[recipe]) {
            return;
        }
        List<GraphRecipe<K>> members = new ArrayList<>();
        int member;
        do {
            member = stack.removeLast();
            onStack[member] = false;
            members.add(nodes.get(member));
        } while (member != recipe);
        // The copy is charged at a quarter of its members rounded up, as in GraphTopology.
        budget.compilationCharge((members.size() + 3L) / 4);
        Collections.reverse(members);
        reserve(32L + 16L * members.size());
        regions.add(new GraphCompiler.Region<>(List.copyOf(members),
                members.size() > 1 || selfLoop[recipe]));
    }

    private void open(int recipe) {
        number[recipe] = counter;
        low[recipe] = counter++;
        onStack[recipe] = true;
        stack.addLast(recipe);
        frames.addLast(new Frame<>(recipe, nodes.get(recipe).inputs().keySet().iterator()));
    }

    private void finish() {
        // The estimate covers the shell, the selection and the regions the caller keeps.
        long bytes = 256L + 192L * recipes.size() + 96L * selected.size() + 64L * regions.size();
        result = new GraphCompiler.Compiled<>(Collections.unmodifiableMap(recipes),
                Collections.unmodifiableMap(selected), List.copyOf(regions), bytes);
    }

    private void reserve(long bytes) {
        budget.reserve(bytes);
        memory += bytes;
    }

    /// Releases the working memory; the compiled result stays valid.
    @Override
    public void close() {
        budget.release(memory);
        memory = 0;
        reached.clear();
        pending.clear();
        frames.clear();
        stack.clear();
        index.clear();
        producers = null;
        inputs = null;
        roots = null;
    }
}
