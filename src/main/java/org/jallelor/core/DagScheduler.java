/*
 * Hands out batches of planned recipe executions in dependency order and tracks how many of each
 * remain. create() accepts a plan only if all seeds are conserved and every other input is
 * produced earlier in plan order. Callers alternate poll(tick) with accepted(executions) or
 * retry(deadline), and report resource changes through resourceChanged; poll interleaves recipes
 * woken by those changes with the round-robin ready queue. Per-recipe generation counters
 * invalidate stale retries whenever a recipe is re-queued, woken or finished.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/** Exact DAG scheduler with run-tick retries and resource-indexed wakeups. */
final class DagScheduler<K> {
    private final List<String> recipes; private final BigInteger[] remaining; private final long[] generation;
    private final ReadyQueue ready, awakened; private final PriorityQueue<Retry> retries = new PriorityQueue<>(Comparator.comparingLong(Retry::tick));
    private final DagWakeIndex<K> consumers; private long wakeupVisits;
    /**
     * active is the index last returned by poll, or -1 when none, and accepted and retry act on
     * it; preferAwakened makes the two queues take turns.
     */
    private int unfinished, active = -1; private boolean preferAwakened = true;

    private DagScheduler(Map<String, BigInteger> planned, Map<String, GraphRecipe<K>> graph,
            Map<String, BigInteger> accepted) {
        recipes = List.copyOf(planned.keySet()); remaining = new BigInteger[planned.size()];
        ready = new ReadyQueue(planned.size());
        awakened = new ReadyQueue(planned.size());
        generation = new long[planned.size()];
        for (int i = 0; i < recipes.size(); i++) {
            String recipe = recipes.get(i);
            // remaining starts as the planned count minus executions already accepted; more
            // accepted than planned throws.
            remaining[i] = planned.get(recipe).subtract(accepted.getOrDefault(recipe, BigInteger.ZERO));
            if (remaining[i].signum() < 0) throw new IllegalArgumentException("DAG accepted count exceeds plan");
        }
        consumers = new DagWakeIndex<>(recipes.stream().map(graph::get).toList(), remaining);
        for (int i = 0; i < recipes.size(); i++) if (remaining[i].signum() > 0) {
            unfinished++;
            enqueue(i);
        }
    }

    static <K> DagScheduler<K> create(GraphPlan<K> plan, Map<String, BigInteger> accepted) {
        Map<String, BigInteger> planned = plan.patternTimesExact();
        List<String> names = new ArrayList<>(planned.keySet());
        Set<K> stable = conserved(names.stream().map(plan.recipes()::get).toList());
        // Seeds must be conserved materials, such as catalysts every recipe returns unchanged.
        if (!stable.containsAll(plan.seeds().keySet())) return null;
        Map<K, Integer> lastProducer = new HashMap<>();
        // Keeps, per material, the highest plan index that produces it, later entries overwriting
        // earlier ones.
        for (int i = 0; i < names.size(); i++) for (K key : plan.recipes().get(names.get(i)).executionOutputs().keySet())
            lastProducer.put(key, i);
        for (int i = 0; i < names.size(); i++) for (K key : plan.recipes().get(names.get(i)).inputs().keySet()) {
            // Each non-conserved input needs its last producer before the consumer; a material no
            // recipe produces maps to -1 and passes, otherwise the plan is refused with null.
            if (stable.contains(key) || lastProducer.getOrDefault(key, -1) < i) continue;
            return null;
        }
        return new DagScheduler<>(planned, plan.recipes(), accepted);
    }

    /**
     * A material is conserved when each recipe taking it as input, never as configuration input,
     * returns exactly that amount, and no recipe emits an amount other than it takes.
     */
    static <K> Set<K> conserved(Collection<GraphRecipe<K>> graph) {
        Set<K> stable = new HashSet<>(), unstable = new HashSet<>();
        for (GraphRecipe<K> node : graph) {
            node.inputs().forEach((key, amount) -> {
                if (node.configurationInputs().containsKey(key)
                        || !node.executionOutputs().getOrDefault(key, 0L).equals(amount)) unstable.add(key);
                else stable.add(key);
            });
            node.executionOutputs().forEach((key, amount) -> {
                if (!node.inputs().getOrDefault(key, 0L).equals(amount)) unstable.add(key);
            });
        }
        stable.removeAll(unstable); return stable;
    }

    PlanStep.Batch poll(long tick) {
        while (!retries.isEmpty() && retries.peek().tick <= tick) {
            Retry retry = retries.remove();
            // A retry whose generation no longer matches was superseded by a wake, re-queue or
            // completion and is dropped.
            if (generation[retry.index] == retry.generation) enqueue(retry.index);
        }
        if (ready.isEmpty() && awakened.isEmpty()) { active = -1; return null; }
        // With both queues non-empty, preferAwakened flips on each poll; otherwise the non-empty
        // queue is used.
        boolean nextAwakened = !awakened.isEmpty() && (preferAwakened || ready.isEmpty());
        active = (nextAwakened ? awakened : ready).removeFirst(); consumers.enable(active);
        preferAwakened = !nextAwakened;
        // The batch requests all remaining executions, passed through ExactAmounts.capped.
        return new PlanStep.Batch(recipes.get(active), ExactAmounts.capped(remaining[active]));
    }

    void accepted(long executions) {
        // Zero executions, more than remain, or no active batch all throw.
        if (active < 0 || executions <= 0 || BigInteger.valueOf(executions).compareTo(remaining[active]) > 0)
            throw new IllegalArgumentException("No prepared DAG batch");
        remaining[active] = remaining[active].subtract(BigInteger.valueOf(executions));
        // A partly accepted recipe is appended to the ready tail, giving round-robin order; a
        // finished one leaves both queues and the wake index.
        if (remaining[active].signum() == 0) {
            unfinished--;
            ready.remove(active);
            awakened.remove(active);
            consumers.disable(active);
            // Bumping the generation discards any retry still scheduled for the finished recipe.
            generation[active]++;
        } else enqueue(active);
    }

    void retry(long deadline) {
        if (active >= 0 && remaining[active].signum() > 0) {
            // The recipe leaves both queues until its deadline, but stays enabled in the wake
            // index so a resource change can bring it back sooner.
            ready.remove(active);
            awakened.remove(active);
            consumers.enable(active);
            retries.add(new Retry(active, deadline, ++generation[active]));
        }
    }

    void resourceChanged(K key) {
        int index;
        // Each found index is disabled before the next lookup, so the loop visits each enabled
        // consumer of the key once.
        while ((index = consumers.first(key)) >= 0) {
            wakeupVisits++;
            consumers.disable(index);
            ready.remove(index);
            // The generation bump cancels any pending retry, since the wake supersedes it.
            generation[index]++;
            awakened.addLast(index);
        }
    }

    private void enqueue(int index) {
        // Finished or already queued recipes are skipped, so repeated calls never duplicate
        // entries.
        if (remaining[index].signum() <= 0 || ready.contains(index) || awakened.contains(index)) return;
        generation[index]++;
        consumers.enable(index);
        ready.addLast(index);
    }

    long wakeupVisits() { return wakeupVisits; }
    long wakeupIndexWordVisits() { return consumers.wordVisits(); }
    boolean finished() { return unfinished == 0; }
    /**
     * Intrusive doubly linked list over recipe indexes kept in two arrays, giving constant-time
     * append, removal and membership; previous of -2 marks an absent index and -1 marks a list
     * end.
     */
    private static final class ReadyQueue {
        private final int[] previous, next;
        private int head = -1, tail = -1;

        ReadyQueue(int recipes) {
            previous = new int[recipes];
            next = new int[recipes];
            Arrays.fill(previous, -2);
        }

        boolean isEmpty() { return head < 0; }
        boolean contains(int index) { return previous[index] != -2; }

        void addLast(int index) {
            if (contains(index)) return;
            previous[index] = tail;
            next[index] = -1;
            if (tail < 0) head = index; else next[tail] = index;
            tail = index;
        }

        /**
         * Callers must check isEmpty first, as poll does.
         */
        int removeFirst() { int index = head; remove(index); return index; }

        void remove(int index) {
            if (!contains(index)) return;
            int before = previous[index], after = next[index];
            if (before < 0) head = after; else next[before] = after;
            if (after < 0) tail = before; else previous[after] = before;
            previous[index] = -2;
        }
    }

    /**
     * tick is when the retry falls due; generation is the counter value it was scheduled under.
     */
    private record Retry(int index, long tick, long generation) {}
}
