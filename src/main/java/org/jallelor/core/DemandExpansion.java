package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Demand-driven search for a finite bill: a word over the recipes that, run from the held
 * amounts, needs no more than is held and ends with the goals. The word is built backwards: while
 * some key falls short, a recipe with a positive net gain on it is put in front for enough runs to
 * close the gap, and its own inputs become demand in turn. Producers thus run before their
 * consumers, and the word's exact summary decides each next shortage.
 */
final class DemandExpansion<K> implements AutoCloseable {
    // Recipes put in front before the search gives up; cycles among recipes end here.
    private static final int MAX_EXPANSIONS = 64;
    // Keys inspected per step.
    private static final int KEYS_PER_STEP = 32;

    private final Map<String, GraphRecipe<K>> recipes;
    private final Map<K, BigInteger> held;
    private final Map<K, BigInteger> goals;
    private final PlanningBudget budget;
    private Set<K> external = Set.of();
    private boolean protectGoals;
    private final Deque<PlanStep> batches = new ArrayDeque<>();
    private PlanStep word = new PlanStep.Sequence(List.of());
    private SequenceSummary<K> summary = SequenceSummary.empty();
    private SummaryComputation<K> computation;
    private Iterator<K> keys;
    private boolean goalKeys;
    private int expansions;
    private boolean started;
    private boolean done;
    private PlanStep result;
    private long memory;
    private long summaryBytes;

    /**
     * held and goals are copied, so the caller may change its maps right after construction.
     */
    DemandExpansion(Map<String, GraphRecipe<K>> recipes, Map<K, BigInteger> held, Map<K, BigInteger> goals,
            PlanningBudget budget) {
        this.recipes = recipes;
        this.held = new LinkedHashMap<>(held);
        this.goals = new LinkedHashMap<>(goals);
        this.budget = budget;
    }

    /**
     * These keys are unlimited: never short and never expanded.
     */
    DemandExpansion<K> externallySupplied(Set<K> external) {
        this.external = external;
        return this;
    }

    /**
     * The goals must remain after the last step, so a recipe that consumes a goal key raises its
     * demand. Without it a goal only has to be reached at some point of the word.
     */
    DemandExpansion<K> protectFinalGoals() {
        protectGoals = true;
        return this;
    }

    boolean step() {
        if (done) return true;
        if (!started) {
            // The copies of held and goals, 128 bytes an entry.
            reserve(128L * (held.size() + goals.size()));
            started = true;
            scan();
        }
        if (computation != null) {
            if (!computation.step()) return false;
            SequenceSummary<K> next = computation.result();
            computation.close();
            computation = null;
            long bytes = 128L * (next.required().size() + next.delta().size() + next.peak().size());
            reserve(bytes);
            release(summaryBytes);
            summaryBytes = bytes;
            summary = next;
            scan();
            return false;
        }
        for (int i = 0; i < KEYS_PER_STEP; i++) {
            if (!keys.hasNext()) {
                if (goalKeys) {
                    goalKeys = false;
                    keys = summary.required().keySet().iterator();
                    continue;
                }
                // Nothing falls short: the word is a finite bill.
                result = new PlanStep.Sequence(new ArrayList<>(batches));
                return finish();
            }
            budget.check();
            K key = keys.next();
            if (external.contains(key)) continue;
            BigInteger shortfall = need(key).subtract(held.getOrDefault(key, BigInteger.ZERO));
            if (shortfall.signum() > 0) return expand(key, shortfall);
        }
        return false;
    }

    /**
     * What the word needs of key at the start: its requirement, and enough that the goal is left
     * at the end (or, without protection, reached at the word's peak).
     */
    private BigInteger need(K key) {
        BigInteger goal = goals.getOrDefault(key, BigInteger.ZERO);
        BigInteger gained = protectGoals ? summary.delta(key) : summary.peak(key);
        return summary.required(key).max(goal.subtract(gained));
    }

    /**
     * Puts the first recipe with a positive net gain on key in front, with enough runs to close
     * the shortfall: a shortfall of 10 with a gain of 3 takes 4 runs.
     */
    private boolean expand(K key, BigInteger shortfall) {
        if (expansions == MAX_EXPANSIONS) return finish();
        for (GraphRecipe<K> recipe : recipes.values()) {
            budget.check();
            BigInteger gain = BigInteger.valueOf(recipe.outputs().getOrDefault(key, 0L))
                    .subtract(BigInteger.valueOf(recipe.inputs().getOrDefault(key, 0L)));
            if (gain.signum() <= 0) continue;
            reserve(64L);
            PlanStep batch = PlanStep.batch(recipe.id(), CheckedAmounts.ceilDiv(shortfall, gain));
            batches.addFirst(batch);
            expansions++;
            PlanStep rest = word;
            word = new PlanStep.Sequence(List.of(batch, rest));
            Map<PlanStep, SequenceSummary<K>> known = new IdentityHashMap<>(1);
            known.put(rest, summary);
            computation = new SummaryComputation<>(word, recipes, budget, known);
            return false;
        }
        // No recipe makes the key.
        return finish();
    }

    /**
     * Starts a pass over the goal keys, then the keys the word requires.
     */
    private void scan() {
        goalKeys = true;
        keys = goals.keySet().iterator();
    }

    private boolean finish() {
        done = true;
        keys = null;
        return true;
    }

    /**
     * The word found, or null when none was found within the bounds.
     */
    PlanStep result() {
        return result;
    }

    private void reserve(long bytes) {
        budget.reserve(bytes);
        memory += bytes;
    }

    private void release(long bytes) {
        budget.release(bytes);
        memory -= bytes;
    }

    @Override
    public void close() {
        if (computation != null) computation.close();
        computation = null;
        batches.clear();
        word = null;
        keys = null;
        done = true;
        budget.release(memory);
        memory = 0L;
    }
}
