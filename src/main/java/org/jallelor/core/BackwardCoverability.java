package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bounded backward coverability search over a small kernel seen as a vector addition system. An
 * action is enabled at amounts m when m covers its required amounts and moves m by its delta.
 * Starting from the goal amounts, it computes minimal predecessors breadth first until one is
 * covered by the supplied amounts; the actions leading from there to the goal form the witness.
 * External keys are unlimited: they neither block an action nor need covering.
 */
final class BackwardCoverability<K> implements AutoCloseable {
    /**
     * A macro transition: running program has the effect summary.
     */
    record Action<K>(PlanStep program, SequenceSummary<K> summary) {
    }

    enum Result {
        WITNESS,
        // Every predecessor is covered by one already found, and none is supplied.
        UNCOVERABLE,
        // The allowance or the memory ran out first.
        LIMIT
    }

    // Predecessors computed per step.
    private static final int PREDECESSORS_PER_STEP = 64;

    private final List<GraphRecipe<K>> recipes;
    private final Map<K, BigInteger> supplied;
    private final Map<K, BigInteger> goals;
    private final Set<K> external;
    private final List<Action<K>> macros;
    private final PlanningBudget budget;
    private final long allowance;
    private final boolean keepWitness;
    private final long started;
    private final List<Action<K>> actions = new ArrayList<>();
    private final List<BigInteger[]> requires = new ArrayList<>();
    private final List<BigInteger[]> deltas = new ArrayList<>();
    private final List<Node> basis = new ArrayList<>();
    private final Deque<Node> queue = new ArrayDeque<>();
    private List<K> keys;
    private BigInteger[] available;
    private Node current;
    private int action;
    private Result result;
    private PlanStep witness;
    private long memory;

    /**
     * allowance caps this search's work in budget nodes since construction; with keepWitness the
     * actions found are returned as a word.
     */
    BackwardCoverability(List<GraphRecipe<K>> recipes, Map<K, BigInteger> supplied, Map<K, BigInteger> goals,
            Set<K> external, List<Action<K>> macros, PlanningBudget budget, long allowance, boolean keepWitness) {
        this.recipes = recipes;
        this.supplied = supplied;
        this.goals = goals;
        this.external = external;
        this.macros = macros;
        this.budget = budget;
        this.allowance = allowance;
        this.keepWitness = keepWitness;
        started = budget.nodes();
    }

    boolean step() {
        if (result != null) return true;
        if (budget.nodes() - started >= allowance) return finish(Result.LIMIT);
        if (keys == null) return start();
        for (int i = 0; i < PREDECESSORS_PER_STEP; i++) {
            if (budget.nodes() - started >= allowance) return finish(Result.LIMIT);
            if (current == null || action == actions.size()) {
                current = null;
                while (!queue.isEmpty() && current == null) {
                    Node next = queue.removeFirst();
                    if (!next.removed) current = next;
                }
                if (current == null) return finish(Result.UNCOVERABLE);
                action = 0;
            }
            budget.charge(1L + basis.size() / 16);
            BigInteger[] required = requires.get(action), delta = deltas.get(action);
            BigInteger[] before = new BigInteger[keys.size()];
            // The least amounts from which the action reaches the current ones: required 3, delta
            // -2 and current 4 give max(3, 6) = 6.
            for (int k = 0; k < before.length; k++) {
                before[k] = required[k].max(current.amounts[k].subtract(delta[k]));
            }
            int used = action++;
            if (covered(before)) continue;
            if (!budget.tryReserve(bytes())) return finish(Result.LIMIT);
            memory += bytes();
            Node node = new Node(before, used, current);
            if (covers(available, before)) return found(node);
            // Elements above the new one are redundant now; a queued one is skipped when reached.
            basis.removeIf(other -> {
                other.removed = covers(other.amounts, before);
                return other.removed;
            });
            basis.add(node);
            queue.addLast(node);
        }
        return false;
    }

    /**
     * Indexes the non-external keys and the actions (the macros, then one run of each recipe),
     * and places the goal as the first basis element.
     */
    private boolean start() {
        List<Action<K>> all = new ArrayList<>(macros);
        for (GraphRecipe<K> recipe : recipes) {
            budget.check();
            all.add(new Action<>(new PlanStep.Batch(recipe.id(), 1L), SequenceSummary.recipe(recipe)));
        }
        Set<K> domain = new LinkedHashSet<>();
        for (K key : goals.keySet()) if (!external.contains(key)) domain.add(key);
        for (K key : supplied.keySet()) if (!external.contains(key)) domain.add(key);
        for (Action<K> each : all) {
            budget.check();
            for (K key : each.summary().keys()) if (!external.contains(key)) domain.add(key);
        }
        List<K> indexed = List.copyOf(domain);
        long bytes = 256L + 32L * (all.size() + 1L) * (indexed.size() + 1L);
        if (!budget.tryReserve(bytes)) return finish(Result.LIMIT);
        memory += bytes;
        for (Action<K> each : all) {
            budget.check();
            BigInteger[] required = new BigInteger[indexed.size()], delta = new BigInteger[indexed.size()];
            for (int k = 0; k < required.length; k++) {
                required[k] = each.summary().required(indexed.get(k));
                delta[k] = each.summary().delta(indexed.get(k));
            }
            actions.add(each);
            requires.add(required);
            deltas.add(delta);
        }
        keys = indexed;
        available = vector(supplied);
        Node goal = new Node(vector(goals), -1, null);
        if (covers(available, goal.amounts)) return found(goal);
        if (!budget.tryReserve(bytes())) return finish(Result.LIMIT);
        memory += bytes();
        basis.add(goal);
        queue.add(goal);
        return false;
    }

    private BigInteger[] vector(Map<K, BigInteger> amounts) {
        BigInteger[] vector = new BigInteger[keys.size()];
        for (int k = 0; k < vector.length; k++) vector[k] = amounts.getOrDefault(keys.get(k), BigInteger.ZERO);
        return vector;
    }

    /**
     * True when some element found so far is at or below amounts, which makes amounts redundant.
     */
    private boolean covered(BigInteger[] amounts) {
        for (Node node : basis) {
            if (covers(amounts, node.amounts)) return true;
        }
        return false;
    }

    private static boolean covers(BigInteger[] larger, BigInteger[] smaller) {
        for (int k = 0; k < larger.length; k++) {
            if (larger[k].compareTo(smaller[k]) < 0) return false;
        }
        return true;
    }

    private long bytes() {
        return 64L + 24L * keys.size();
    }

    /**
     * The actions from node to the goal in execution order; consecutive runs of one action become
     * a repeat.
     */
    private boolean found(Node node) {
        if (keepWitness) {
            List<PlanStep> word = new ArrayList<>();
            for (Node at = node; at.next != null; ) {
                long runs = 0L;
                int used = at.action;
                while (at.next != null && at.action == used) {
                    runs++;
                    at = at.next;
                }
                PlanStep program = actions.get(used).program();
                word.add(runs == 1L ? program : PlanStep.repeat(program, BigInteger.valueOf(runs)));
            }
            witness = new PlanStep.Sequence(word);
        }
        return finish(Result.WITNESS);
    }

    private boolean finish(Result outcome) {
        result = outcome;
        queue.clear();
        basis.clear();
        current = null;
        return true;
    }

    /**
     * Null until step has returned true.
     */
    Result result() {
        return result;
    }

    /**
     * The word that covers the goal, or null unless the result is WITNESS.
     */
    PlanStep witness() {
        return witness;
    }

    @Override
    public void close() {
        queue.clear();
        basis.clear();
        actions.clear();
        requires.clear();
        deltas.clear();
        current = null;
        budget.release(memory);
        memory = 0L;
    }

    private static final class Node {
        final BigInteger[] amounts;
        // The action that leads from these amounts to next; -1 for the goal.
        final int action;
        final Node next;
        boolean removed;

        Node(BigInteger[] amounts, int action, Node next) {
            this.amounts = amounts;
            this.action = action;
            this.next = next;
        }
    }
}
