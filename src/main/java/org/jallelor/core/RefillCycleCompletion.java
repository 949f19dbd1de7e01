/*
 * Searches for short chains of component actions whose combined effect on the root sort is
 * positive, advancing one small piece of work per step() call. Each component that lowers the root
 * is first queued as a one-action partial. Then each queued partial is paired with each component
 * it has not used, and one repeated pair is built for every transfer sort that the partial yields
 * and the component consumes. Each pair's summary is computed across later step() calls, and pairs
 * that raise the root go to actions(), while the rest are queued again one level deeper. Memory
 * reserved from the budget is counted so that close() can return it.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bounded pair-cycle completion.
 *
 * @param <K> logical sort type
 */
final class RefillCycleCompletion<K> implements AutoCloseable {
    /**
     * At most 64 components, because a partial records the components it used as bits of one long
     * (1L << index), so index 63 is the last usable bit.
     */
    private static final int MAX_COMPONENT = 64;
    private static final int MAX_RETAIN = 32;
    private static final int MAX_ACCEPT = 32;
    private static final int MAX_RESULT = 4;
    private static final int SLICE = 64;
    private static final int MAX_VISITS = 1024;
    private static final int MAX_DEPTH = 12;

    private final Map<String, GraphRecipe<K>> recipes;
    private final List<BackwardCoverability.Action<K>> components;
    private final Set<K> transfers;
    private final K root;
    private final PlanningBudget budget;
    /**
     * FIFO queue of partials; since deeper partials are appended at the end, shallower ones are
     * paired first.
     */
    private final ArrayDeque<Partial<K>> pending = new ArrayDeque<>();
    private final List<BackwardCoverability.Action<K>> actions = new ArrayList<>();
    private Partial<K> current;
    private BackwardCoverability.Action<K> next;
    private Iterator<Map.Entry<K, BigInteger>> gains;
    /**
     * Index of the next component to consider as a seed; all seeds are handled before any pairing
     * starts.
     */
    private int seed;
    /**
     * Index of the next component to pair with the current partial.
     */
    private int cursor;
    private int visits;
    private int composed;
    private int retained;
    /**
     * nextDepth and nextUsed are captured when pairing begins, because the summary finishes on a
     * later call and its result is queued with them.
     */
    private int nextDepth;
    private long nextUsed;
    private long memory;
    private boolean done;
    private SummaryComputation<K> summarizing;
    private PlanStep word;

    RefillCycleCompletion(Map<String, GraphRecipe<K>> recipes,
                          List<BackwardCoverability.Action<K>> components,
                          Set<K> transfers, K root, PlanningBudget budget) {
        this.recipes = recipes;
        this.components = components;
        this.transfers = transfers;
        this.root = root;
        this.budget = budget;
        // With more than 64 components nothing is searched: step() returns true at once and
        // actions() stays empty.
        done = components.size() > MAX_COMPONENT;
        if (!done) {
            reserve(512);
        }
    }

    /**
     * Returns true once the search is over. A pending summary is advanced first; otherwise up to
     * SLICE iterations run, moving through seeding, picking a partial, picking a partner component
     * and scanning transfer sorts, in that order.
     */
    boolean step() {
        budget.checkpoint();
        if (done) {
            return true;
        }
        if (summarizing != null) {
            if (!summarizing.step()) {
                return false;
            }
            BackwardCoverability.Action<K> action = new BackwardCoverability.Action<>(
                    word, summarizing.result());
            summarizing.close();
            summarizing = null;
            word = null;
            // A raised root is a result; anything else is kept for deeper pairing only while the
            // depth and retention limits allow.
            if (action.summary().delta(root).signum() > 0) {
                actions.add(action);
            } else if (nextDepth < MAX_DEPTH && retained < MAX_RETAIN) {
                reserve(128);
                pending.addLast(new Partial<>(action, nextUsed, nextDepth));
                retained++;
            }
            return false;
        }
        for (int i = 0; i < SLICE; i++) {
            budget.check();
            // The search ends on too many visits, too many composed pairs or enough results,
            // whichever comes first.
            if (++visits > MAX_VISITS || composed == MAX_ACCEPT
                    || actions.size() == MAX_RESULT) {
                done = true;
                return true;
            }
            if (seed < components.size()) {
                int index = seed++;
                BackwardCoverability.Action<K> action = components.get(index);
                // Only components that lower the root start a partial: its mask holds only its own
                // bit and its depth is 1.
                if (action.summary().delta(root).signum() < 0
                        && retained < MAX_RETAIN) {
                    reserve(128);
                    pending.addLast(new Partial<>(action, 1L << index, 1));
                    retained++;
                }
                continue;
            }
            if (current == null) {
                if (pending.isEmpty()) {
                    done = true;
                    return true;
                }
                current = pending.removeFirst();
                cursor = 0;
            }
            if (gains == null) {
                if (cursor == components.size()) {
                    current = null;
                    continue;
                }
                int index = cursor++;
                // Components already in this partial's chain are skipped, so no component appears
                // twice in one chain.
                if ((current.used() & 1L << index) != 0) {
                    continue;
                }
                next = components.get(index);
                nextUsed = current.used() | 1L << index;
                nextDepth = current.depth() + 1;
                // Walks every sort whose amount the partial changes, looking for ones the partner
                // consumes.
                gains = current.action().summary().delta().entrySet().iterator();
                continue;
            }
            if (!gains.hasNext()) {
                gains = null;
                continue;
            }
            Map.Entry<K, BigInteger> gain = gains.next();
            if (!transfers.contains(gain.getKey())) {
                continue;
            }
            BigInteger produced = gain.getValue();
            BigInteger consumed = next.summary().delta(gain.getKey()).negate();
            // The sort must be produced by the partial (positive delta) and consumed by the
            // partner (negative delta).
            if (produced.signum() <= 0 || consumed.signum() <= 0) {
                continue;
            }
            // Repeat counts balance the transfer sort: produced 6 and consumed 4 give gcd 2, so a
            // = 2 and b = 3, and 2 × 6 = 3 × 4 = 12 units pass across.
            BigInteger gcd = produced.gcd(consumed);
            BigInteger a = consumed.divide(gcd);
            BigInteger b = produced.divide(gcd);
            reserve(1024 + 512L * (current.action().summary().delta().size()
                    + next.summary().delta().size()));
            word = new PlanStep.Sequence(List.of(
                    PlanStep.repeat(current.action().program(), a),
                    PlanStep.repeat(next.program(), b)));
            // Hands the summaries already known for both programs to the computation, keyed by
            // object identity.
            IdentityHashMap<PlanStep, SequenceSummary<K>> known = new IdentityHashMap<>(2);
            known.put(current.action().program(), current.action().summary());
            known.put(next.program(), next.summary());
            composed++;
            // Returning here lets the next calls advance this computation before any further
            // scanning.
            summarizing = new SummaryComputation<>(word, recipes, budget, known);
            return false;
        }
        return false;
    }

    List<BackwardCoverability.Action<K>> actions() {
        return actions;
    }

    /**
     * Every reservation is also added to memory, so that close() can release the total in one
     * call.
     */
    private void reserve(long bytes) {
        budget.reserve(bytes);
        memory += bytes;
    }

    /**
     * Releases all reserved memory and any pending computation; later step() calls return true at
     * once.
     */
    @Override
    public void close() {
        if (summarizing != null) {
            summarizing.close();
            summarizing = null;
        }
        budget.release(memory);
        memory = 0;
        done = true;
    }

    /**
     * A chain of actions in progress: its combined action, a bitmask of the component indices
     * used, and how many levels deep it is.
     */
    private record Partial<K>(BackwardCoverability.Action<K> action, long used,
                              int depth) {
    }
}
