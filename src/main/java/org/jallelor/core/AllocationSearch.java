package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/// Assembly of words into checked plans.
final class AllocationSearch {

    private AllocationSearch() {
    }

    /**
     * Restores a word against a recipe map and a stock and turns it into a checked plan. The word
     * is summarized, its initial and missing amounts are worked out from the goals, and with
     * preserve set the seed startup guard runs over the startup catalog. Without refill a plan is
     * published only when nothing is short and no seed is lost; with refill a short word still
     * gives an infeasible plan, and lost seeds raise the seeds instead.
     */
    static final class Candidate<K> implements AutoCloseable {
        /// Null until step() has returned true, and null when the word is refused.
        GraphPlan<K> plan;
        /// The summary of the word, set once it is computed.
        SequenceSummary<K> summary;
        /// The seeds the startup guard found lost, empty when it did not run or passed.
        Map<K, Long> startupLoans = Map.of();

        private final PlanStep word;
        private final Map<String, GraphRecipe<K>> recipes;
        private final K target;
        private final long amount;
        private final Map<K, Long> stock;
        private final Map<K, Long> seeds;
        private final Set<K> external;
        private final boolean preserve, force, refill;
        private final PlanningBudget budget;
        private final long started;
        private Collection<GraphRecipe<K>> startupRecipes;
        private Set<String> startupExcluded = Set.of();

        private final ArrayDeque<PlanStep> walk = new ArrayDeque<>();
        private final Set<PlanStep> walked = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Map<String, GraphRecipe<K>> used = new LinkedHashMap<>();
        private final Map<K, BigInteger> initial = new LinkedHashMap<>();
        private final Map<K, BigInteger> missing = new LinkedHashMap<>();
        private SummaryComputation<K> summarizing;
        private SeedStartupGuard<K> guard;
        private Iterator<K> keys;
        private Map<K, Long> finalSeeds;
        private long memory;
        private int phase;
        private boolean done;

        Candidate(PlanStep word, Map<String, GraphRecipe<K>> recipes, K target, long amount,
                Map<K, Long> stock, Map<K, Long> seeds, Set<K> external, boolean preserve,
                boolean force, boolean refill, PlanningBudget budget, long started) {
            this.word = word;
            this.recipes = recipes;
            this.target = target;
            this.amount = amount;
            this.stock = stock;
            this.seeds = seeds;
            this.external = external;
            this.preserve = preserve;
            this.force = force;
            this.refill = refill;
            this.budget = budget;
            this.started = started;
            startupRecipes = recipes.values();
            walk.add(word);
        }

        /// Sets the recipes and exclusions the startup guard uses; call before the first step.
        Candidate<K> startupCatalog(Collection<GraphRecipe<K>> recipes, Set<String> excluded) {
            startupRecipes = recipes;
            startupExcluded = excluded;
            return this;
        }

        /**
         * Phases: 0 collects the recipes the word uses, 1 summarizes it, 2 works out initial and
         * missing amounts, 3 runs the startup guard and 4 publishes. Returns true once done.
         */
        boolean step() {
            if (done) {
                return true;
            }
            budget.check();
            switch (phase) {
                case 0 -> collect();
                case 1 -> {
                    if (summarizing == null) {
                        summarizing = new SummaryComputation<>(word, used, budget);
                    }
                    if (summarizing.step()) {
                        summary = summarizing.result();
                        summarizing.close();
                        summarizing = null;
                        keys = goalKeys().iterator();
                        phase = 2;
                    }
                }
                case 2 -> amounts();
                case 3 -> startup();
                default -> publish(missing.isEmpty()
                        ? GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL
                        : GraphPlan.Result.MISSING_INPUT);
            }
            return done;
        }

        /// Walks up to 32 nodes of the word, each shared node once, binding the ids it uses.
        private void collect() {
            for (int visit = 0; visit < 32 && !walk.isEmpty(); visit++) {
                budget.check();
                PlanStep step = walk.removeLast();
                if (!walked.add(step)) {
                    continue;
                }
                reserve(48);
                if (step instanceof PlanStep.Batch batch) {
                    if (used.containsKey(batch.recipe())) {
                        continue;
                    }
                    GraphRecipe<K> recipe = recipes.get(batch.recipe());
                    // An id the recipe map does not know refuses the word.
                    if (recipe == null) {
                        done = true;
                        return;
                    }
                    reserve(96);
                    used.put(batch.recipe(), recipe);
                } else if (step instanceof PlanStep.Repeat repeat) {
                    walk.addLast(repeat.body());
                } else {
                    var children = ((PlanStep.Sequence) step).children();
                    // Pushed in reverse, so recipes are bound in execution order.
                    for (int i = children.size() - 1; i >= 0; i--) {
                        walk.addLast(children.get(i));
                    }
                }
            }
            if (walk.isEmpty()) {
                walked.clear();
                phase = 1;
            }
        }

        /// The target and seed keys first, then every key the word touches.
        private Set<K> goalKeys() {
            reserve(64L * (2L + seeds.size() + summary.keys().size()));
            Set<K> result = new LinkedHashSet<>();
            result.add(target);
            result.addAll(seeds.keySet());
            result.addAll(summary.keys());
            return result;
        }

        /// Works out up to 32 keys: initial is the need before the word, missing its gap to stock.
        private void amounts() {
            for (int scan = 0; scan < 32 && keys.hasNext(); scan++) {
                budget.check();
                K key = keys.next();
                BigInteger need = need(key, seeds);
                if (need.signum() > 0) {
                    reserve(128);
                    initial.put(key, need);
                    BigInteger gap = gap(key, need);
                    if (gap.signum() > 0) {
                        reserve(128);
                        missing.put(key, gap);
                    }
                }
            }
            if (keys.hasNext()) {
                return;
            }
            keys = null;
            if (!refill && !missing.isEmpty()) {
                done = true;
            } else {
                phase = preserve ? 3 : 4;
            }
        }

        /**
         * The larger of the word's peak requirement and what must be on hand so that the goal
         * remains after its net change. The goal is the seed, plus the amount for the target;
         * under force the target's own stock does not count, so it must stay on top.
         */
        private BigInteger need(K key, Map<K, Long> kept) {
            BigInteger goal = BigInteger.valueOf(kept.getOrDefault(key, 0L));
            if (key.equals(target)) {
                if (force) {
                    goal = goal.max(PlanningInventory.exactAmount(stock, key));
                }
                goal = goal.add(BigInteger.valueOf(amount));
            }
            return summary.required(key).max(goal.subtract(summary.delta(key)));
        }

        /// External items never count as a gap.
        private BigInteger gap(K key, BigInteger need) {
            return external.contains(key) ? BigInteger.ZERO
                    : need.subtract(PlanningInventory.exactAmount(stock, key));
        }

        private void startup() {
            if (guard == null) {
                guard = new SeedStartupGuard<>(startupRecipes, startupExcluded, summary, stock,
                        seeds, external, target, amount, budget);
            }
            if (!guard.step()) {
                return;
            }
            Map<K, Long> lost = guard.lost();
            if (lost.isEmpty()) {
                closeGuard();
                phase = 4;
                return;
            }
            reserve(96L * lost.size());
            startupLoans = Collections.unmodifiableMap(new LinkedHashMap<>(lost));
            closeGuard();
            if (!refill) {
                // The caller may retry with seeds raised by the loans.
                done = true;
                return;
            }
            // Reseeding: each lost seed is raised to its loan, and its need and gap are raised to
            // match. Any remaining shortage makes the result MISSING_SEED.
            reserve(96L * (seeds.size() + startupLoans.size()));
            finalSeeds = new LinkedHashMap<>(seeds);
            for (Map.Entry<K, Long> loan : startupLoans.entrySet()) {
                budget.check();
                finalSeeds.merge(loan.getKey(), loan.getValue(), Math::max);
            }
            for (K key : startupLoans.keySet()) {
                budget.check();
                BigInteger need = need(key, finalSeeds);
                reserve(256);
                initial.merge(key, need, BigInteger::max);
                BigInteger gap = gap(key, need);
                if (gap.signum() > 0) {
                    missing.merge(key, gap, BigInteger::max);
                }
            }
            publish(missing.isEmpty() ? GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL
                    : GraphPlan.Result.MISSING_SEED);
        }

        private void publish(GraphPlan.Result result) {
            plan = new GraphPlan<>(target, amount, preserve, word, used, initial,
                    finalSeeds == null ? seeds : finalSeeds, missing, result, budget.nodes(),
                    System.nanoTime() - started);
            done = true;
        }

        private void reserve(long bytes) {
            budget.reserve(bytes);
            memory += bytes;
        }

        private void closeGuard() {
            if (guard != null) {
                guard.close();
                guard = null;
            }
        }

        /// Releases the working memory; the plan, summary and loans handed out stay as they are.
        @Override
        public void close() {
            if (summarizing != null) {
                summarizing.close();
                summarizing = null;
            }
            closeGuard();
            walk.clear();
            walked.clear();
            keys = null;
            budget.release(memory);
            memory = 0;
            done = true;
        }
    }
}
