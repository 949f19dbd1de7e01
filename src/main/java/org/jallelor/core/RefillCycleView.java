/*
 * Finds, for each root sort marked as a cycle boundary, a path of recipes that leads from the root
 * back to itself, making one small move per advance() call. A breadth-first search from the root
 * follows source inputs only within the root's component and records a Trace for the first arrival
 * at each node. When an input is the root again, the trace chain is unwound into a recipe list
 * that is stored in cycles(). Nodes on a stored cycle are not used as roots again. Per-search
 * memory is released when each search ends, while cycle memory stays reserved until close().
 */
package org.jallelor.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A bounded, suspendable walk over a symbolic cyclic kernel. Sources are
 * traversed only within the contracted component containing the root, so
 * distinct components and disconnected sources cannot be joined by mistake.
 *
 * @param <K> logical sort type
 */
final class RefillCycleView<K> implements AutoCloseable {
    private final GraphPlan<K> plan;
    private final RefillProducerOrder<K> order;
    private final PlanningBudget budget;
    private final Iterator<Map.Entry<K, GraphPlan.MissingSource>> roots;
    private final List<List<GraphRecipe<K>>> cycles = new ArrayList<>();
    /**
     * Nodes on any stored cycle, compared by identity; a later root already in this set is
     * skipped.
     */
    private final Set<RefillProducerOrder<K>.Node> covered = Collections
            .newSetFromMap(new IdentityHashMap<>());

    /**
     * First trace to reach each node; since the queue is FIFO, this is a fewest-step route from
     * the root.
     */
    private Map<RefillProducerOrder<K>.Node, Trace> seen;
    private Deque<Trace> queue;
    private RefillProducerOrder<K>.Node root;
    private RefillProducerOrder<K>.Source source;
    private Trace active;
    /**
     * Trace being unwound into the current path; it moves up one parent per call.
     */
    private Trace walking;
    private int sourceAt;
    private int inputAt;
    private List<GraphRecipe<K>> path;
    private long memory;
    /**
     * Part of memory that belongs only to the current search and is released by reset().
     */
    private long workspace;

    RefillCycleView(GraphPlan<K> plan,
                    RefillProducerOrder<K> order,
                    PlanningBudget budget,
                    Map<K, GraphPlan.MissingSource> sources) {
        this.plan = plan;
        this.order = order;
        this.budget = budget;
        roots = sources.entrySet().iterator();
    }

    /**
     * Returns true when all roots are done or when the budget refuses a reservation, and false
     * when there is more work. The state is chosen by which fields are set, checked in this order:
     * unwinding a path, picking a root, dequeuing a trace, picking a source, scanning that
     * source's inputs.
     */
    boolean advance() {
        if (path != null) {
            if (!reserve(96)) {
                return true;
            }
            // Each unwinding step marks the node covered and adds the recipe that first reached
            // it, until the root's trace (no parent) is reached.
            covered.add(walking.node);
            if (walking.parent != null) {
                path.add(walking.via);
                walking = walking.parent;
            } else {
                // Only the first cycle found for a root is kept: storing it ends that root's
                // search.
                cycles.add(Collections.unmodifiableList(path));
                path = null;
                walking = null;
                reset();
            }
        } else if (root == null) {
            if (!roots.hasNext()) {
                return true;
            }
            Map.Entry<K, GraphPlan.MissingSource> entry = roots.next();
            // Entries that are not cycle boundaries are skipped, one per call.
            if (entry.getValue() != GraphPlan.MissingSource.CYCLE_BOUNDARY) {
                return false;
            }
            RefillProducerOrder<K>.Node node = order.get(entry.getKey());
            if (node == null || covered.contains(node)) {
                return false;
            }
            if (!reserveWorkspace(384)) {
                return true;
            }
            root = node;
            seen = new IdentityHashMap<>();
            queue = new ArrayDeque<>();
            Trace trace = new Trace(root, null, null);
            seen.put(root, trace);
            queue.add(trace);
        } else if (active == null) {
            if (queue.isEmpty()) {
                reset();
                return false;
            }
            active = queue.removeFirst();
            sourceAt = 0;
        } else if (source == null) {
            if (sourceAt == active.node.sources.size()) {
                active = null;
                return false;
            }
            RefillProducerOrder<K>.Source candidate = active.node.sources.get(sourceAt++);
            GraphRecipe<K> recipe = candidate.recipe;
            // Recipes with more than 512 inputs or outputs are not followed.
            if (recipe.inputs().size() > 512
                    || recipe.outputs().size() > 512) {
                return false;
            }
            GraphRecipe<K> selected = plan.recipes().get(recipe.id());
            // A recipe whose id maps to a different recipe in the plan is skipped; ids the plan
            // does not know are allowed.
            if (selected != null && !selected.equals(recipe)) {
                return false;
            }
            source = candidate;
            inputAt = 0;
        } else if (inputAt == source.inputs.size()) {
            source = null;
        } else {
            RefillProducerOrder<K>.Node next = source.inputs.get(inputAt++);
            // Inputs in a different component are never followed, so the search stays inside the
            // root's component.
            if (next.componentId != root.componentId) {
                return false;
            }
            if (next == root) {
                if (!reserve(96)) {
                    return true;
                }
                path = new ArrayList<>();
                path.add(source.recipe);
                walking = active;
            } else if (!seen.containsKey(next)) {
                if (!reserveWorkspace(160)) {
                    return true;
                }
                Trace trace = new Trace(next, active, source.recipe);
                seen.put(next, trace);
                queue.addLast(trace);
            }
        }
        return false;
    }

    List<List<GraphRecipe<K>>> cycles() {
        return cycles;
    }

    private boolean reserve(long bytes) {
        if (!budget.tryReserve(bytes)) {
            return false;
        }
        memory += bytes;
        return true;
    }

    private boolean reserveWorkspace(long bytes) {
        if (!reserve(bytes)) {
            return false;
        }
        workspace += bytes;
        return true;
    }

    /**
     * Only the search workspace is released; memory keeps the path reservations, which close()
     * releases later.
     */
    private void reset() {
        budget.release(workspace);
        memory -= workspace;
        workspace = 0;
        root = null;
        active = null;
        source = null;
        seen = null;
        queue = null;
    }

    @Override
    public void close() {
        budget.release(memory);
        memory = 0;
        workspace = 0;
        root = null;
        source = null;
        walking = null;
        active = null;
        path = null;
        seen = null;
        queue = null;
    }

    /**
     * One step of the backward search: the node reached, the trace it was reached from, and the
     * recipe used to get there.
     */
    private final class Trace {
        final RefillProducerOrder<K>.Node node;
        final Trace parent;
        final GraphRecipe<K> via;

        Trace(RefillProducerOrder<K>.Node node, Trace parent, GraphRecipe<K> via) {
            this.node = node;
            this.parent = parent;
            this.via = via;
        }
    }
}
