package org.jallelor.core;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A published plan: its request, program, recipes, needs and shortages, and a result status.
 *
 * <p>Plans are compared by identity, never by value. Accessors return the stored objects, so a
 * plan gives the same steps and maps on every call; the {@code with} methods return new plans.
 */
public final class GraphPlan<K> {

    public enum Result {
        FEASIBLE_NOT_PROVEN_OPTIMAL,
        MISSING_INPUT,
        MISSING_SEED,
        INCOMPLETE_MODEL,
        UNKNOWN,
        UNSUPPORTED_PATTERN_SEMANTICS
    }

    /** Why a missing key could not be supplied. */
    enum MissingSource {
        /** No producer under the current compiler. */
        TERMINAL_UNDER_CURRENT_COVERAGE,
        /** Only excluded producers. */
        EXCLUDED_SOURCES,
        /** The key sits on a producer cycle. */
        CYCLE_BOUNDARY,
        /** Producible, but not expanded. */
        UNEXPANDED_SOURCE,
        /** Not classified. */
        UNASSESSED
    }

    record MissingBoundary(MissingSource source) {}

    private final K target;
    private final long amount;
    private final boolean preserveSeeds;
    private final PlanStep steps;
    private final Map<String, GraphRecipe<K>> recipes;
    private final Map<K, BigInteger> initialExact;
    private final Map<K, Long> seeds;
    private final Map<K, BigInteger> missingExact;
    private final Result result;
    private final long nodes;
    private final long planningNanos;
    private final List<GraphPlan<K>> alternatives;
    private final MissingSource fallback;
    private final Map<K, MissingSource> sources;
    private final List<List<GraphRecipe<K>>> cycles;
    /** Computed on first use; copies made afterwards share it. */
    private volatile Map<String, BigInteger> patternTimes;

    GraphPlan(K target, long amount, boolean preserveSeeds, PlanStep steps,
              Map<String, GraphRecipe<K>> recipes, Map<K, BigInteger> initialExact,
              Map<K, Long> seeds, Map<K, BigInteger> missingExact, Result result,
              long nodes, long planningNanos) {
        this(target, amount, preserveSeeds, steps, copy(recipes), copy(initialExact), copy(seeds),
            copy(missingExact), result, nodes, planningNanos, List.of(), MissingSource.UNASSESSED,
            Map.of(), List.of(), null);
    }

    private GraphPlan(K target, long amount, boolean preserveSeeds, PlanStep steps,
                      Map<String, GraphRecipe<K>> recipes, Map<K, BigInteger> initialExact,
                      Map<K, Long> seeds, Map<K, BigInteger> missingExact, Result result,
                      long nodes, long planningNanos, List<GraphPlan<K>> alternatives,
                      MissingSource fallback, Map<K, MissingSource> sources,
                      List<List<GraphRecipe<K>>> cycles, Map<String, BigInteger> patternTimes) {
        this.target = target;
        this.amount = amount;
        this.preserveSeeds = preserveSeeds;
        this.steps = Objects.requireNonNull(steps);
        this.recipes = recipes;
        this.initialExact = initialExact;
        this.seeds = seeds;
        this.missingExact = missingExact;
        this.result = Objects.requireNonNull(result);
        this.nodes = nodes;
        this.planningNanos = planningNanos;
        this.alternatives = alternatives;
        this.fallback = fallback;
        this.sources = sources;
        this.cycles = cycles;
        this.patternTimes = patternTimes;
    }

    /**
     * A refill of {@code base}: the request, seeds and planning time come from base, the rest from
     * the arguments. The maps are adopted without a copy; the caller has accounted for them and
     * never changes them again.
     */
    static <K> GraphPlan<K> ownedRefill(GraphPlan<K> base, PlanStep steps,
                                        Map<String, GraphRecipe<K>> recipes,
                                        Map<K, BigInteger> initialExact,
                                        Map<K, BigInteger> missingExact, Result result, long nodes) {
        return new GraphPlan<>(base.target, base.amount, base.preserveSeeds, steps,
            Collections.unmodifiableMap(recipes), Collections.unmodifiableMap(initialExact),
            base.seeds, Collections.unmodifiableMap(missingExact), result, nodes, base.planningNanos,
            List.of(), MissingSource.UNASSESSED, Map.of(), List.of(), null);
    }

    public K target() { return target; }

    public long amount() { return amount; }

    public boolean preserveSeeds() { return preserveSeeds; }

    public PlanStep steps() { return steps; }

    public Map<String, GraphRecipe<K>> recipes() { return recipes; }

    /** What the plan needs on hand before its first step, external keys included. */
    public Map<K, BigInteger> initialExact() { return initialExact; }

    /** What must be back in stock after the plan. */
    public Map<K, Long> seeds() { return seeds; }

    /** The shortage of the initial needs against real stock; external keys are never listed. */
    public Map<K, BigInteger> missingExact() { return missingExact; }

    public Result result() { return result; }

    /** Budget nodes spent when the plan was published. */
    long nodes() { return nodes; }

    long planningNanos() { return planningNanos; }

    public boolean feasible() { return result == Result.FEASIBLE_NOT_PROVEN_OPTIMAL; }

    List<GraphPlan<K>> alternatives() { return alternatives; }

    /** Executions per recipe id over the whole program, in order of first execution. */
    public Map<String, BigInteger> patternTimesExact() {
        var times = patternTimes;
        if (times == null) {
            var counting = new PlanCountComputation(steps);
            while (!counting.step(null)) {
            }
            patternTimes = times = counting.result();
        }
        return times;
    }

    /** The label of a missing key; keys without one get the plan's fallback. */
    MissingBoundary missingBoundary(K key) {
        return new MissingBoundary(sources.getOrDefault(key, fallback));
    }

    GraphPlan<K> withAlternatives(List<GraphPlan<K>> alternatives) {
        return new GraphPlan<>(target, amount, preserveSeeds, steps, recipes, initialExact, seeds,
            missingExact, result, nodes, planningNanos, List.copyOf(alternatives), fallback, sources,
            cycles, patternTimes);
    }

    GraphPlan<K> withRefillCycles(List<List<GraphRecipe<K>>> cycles) {
        return new GraphPlan<>(target, amount, preserveSeeds, steps, recipes, initialExact, seeds,
            missingExact, result, nodes, planningNanos, alternatives, fallback, sources,
            List.copyOf(cycles), patternTimes);
    }

    GraphPlan<K> withMissingSources(MissingSource fallback, Map<K, MissingSource> sources) {
        return new GraphPlan<>(target, amount, preserveSeeds, steps, recipes, initialExact, seeds,
            missingExact, result, nodes, planningNanos, alternatives, Objects.requireNonNull(fallback),
            copy(sources), cycles, patternTimes);
    }

    GraphPlan<K> withMissingSourcesFrom(GraphPlan<K> other) {
        return new GraphPlan<>(target, amount, preserveSeeds, steps, recipes, initialExact, seeds,
            missingExact, result, nodes, planningNanos, alternatives, other.fallback, other.sources,
            cycles, patternTimes);
    }

    /** An unmodifiable copy that keeps the order of {@code map}. */
    private static <A, B> Map<A, B> copy(Map<A, B> map) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }
}
