/*
 * Searches, one bounded slice per step() call, for other producers of keys that two or more
 * recipes can make, and keeps a candidate plan only when it improves the missing materials. A scan
 * over the original plan's recipes collects up to eight Choice entries, grouped by key. The
 * unfunded original is then verified to fix the target credit, seeds plus the target become goal
 * totals, and their stock gaps become the missing map of a step-free boundary plan. Each trial
 * passes that boundary and a set of producer preferences to a MissingMaterialExpansion, then a
 * RefillFrontier.Comparison, both run as child continuations. Callers step until true, read
 * result() and must close().
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Tries alternative producers for ports that several recipes can supply and
/// keeps a candidate only when it improves the missing materials of the plan.

final class RefillSourceSearch<K> implements AutoCloseable {
    /**
     * Caps both the choices list and each key's local list at eight, which also bounds the number
     * of key groups kept in the three int arrays used by nextCombination.
     */
    private static final int MAX_CHOICES = 8;
    private final GraphPlan<K> original;
    private final GraphCompiler<K> compiler;
    private final Map<K, Long> stock;
    private final Set<K> external;
    private final Set<String> excluded;
    private final boolean force;
    private final boolean ignoreTargetStock;
    private final boolean reallocate;
    private final boolean joint;
    private final boolean borrowedOrder;
    private final PlanningBudget budget;
    /**
     * Node count at construction; allowance and scanAllowance are compared against nodes spent
     * since this value.
     */
    private final long started;
    private final long allowance;
    private final long scanAllowance;
    /**
     * Failure detail present at construction, put back on the budget when an Exhausted limit ends
     * this search, so that this search does not leave its own failure detail there.
     */
    private final String retainedFailure;
    /**
     * Starts as the original plan and changes only when a trial's candidate is accepted.
     */
    private GraphPlan<K> result;
    /**
     * Plan with no steps whose missing map holds the goal gaps; every trial expands from it.
     */
    private GraphPlan<K> boundary;
    private GraphPlan<K> candidate;

    private record Choice<K>(K key, GraphRecipe<K> source) {}

    /**
     * Phases up to INPUTS form the scan, which step() bounds with scanAllowance; ORIGINAL, RANK,
     * EXPAND and COMPARE drive a child continuation from step() itself and never reach advance().
     */
    private enum Phase {
        BINDINGS, SCAN, PORTS, SOURCES, INPUTS, ORIGINAL, GOALS, MISSING, RANK, TRIAL, EXPAND, COMPARE, DONE
    }

    private Phase phase = Phase.BINDINGS;
    private final java.util.Set<K> seen = new java.util.HashSet<>();
    private final List<Choice<K>> choices = new ArrayList<>();
    private final List<Choice<K>> local = new ArrayList<>();
    /**
     * Key to preferred producer recipe id; in the default mode preferences from accepted trials
     * accumulate, reallocate mode rebuilds it for each combination, and joint mode does not read
     * it.
     */
    private final java.util.Map<K, String> preferred = new java.util.LinkedHashMap<>();
    /**
     * Per key group: half-open index range into choices and the currently selected index, stepped
     * like an odometer by nextCombination.
     */
    private final int[] groupStart = new int[MAX_CHOICES], groupEnd = new int[MAX_CHOICES], groupAt = new int[MAX_CHOICES];
    private int groups;
    private boolean combinationsStarted;
    private java.util.Iterator<GraphRecipe<K>> recipes;
    private java.util.Iterator<K> ports;
    private java.util.Iterator<K> inputs;
    private java.util.Iterator<GraphRecipe<K>> sources;
    private java.util.Iterator<? extends java.util.Map.Entry<K, ? extends Number>> entries;
    private GraphRecipe<K> recipe;
    private K key;
    /**
     * outputs tells whether ports has moved from the recipe's inputs to its outputs; multihop is
     * set when some source of the current key has an input that is not external and has producers.
     */
    private boolean outputs, multihop, scanComplete, boundChoicesSeen, declined;
    /**
     * next counts trials started other than the baseline; accepted counts accepted candidates;
     * pairSecond starts one past pairFirst.
     */
    private int boundSources, jointSources, pairFirst, next, accepted, pairSecond = 1;
    private boolean jointChoicesSeen, reversePair;
    private String previousPreference;
    private Choice<K> choice;
    /**
     * Under force, the target amount the funded original produces; a forced trial whose prefix
     * produces less is rejected.
     */
    private BigInteger credit = BigInteger.ZERO;
    private java.util.Map<K, BigInteger> initial, missing;
    private PlanVerification<K> verification;
    private RefillProducerOrder<K> order;
    private MissingMaterialExpansion<K> expansion;
    private RefillFrontier.Comparison<K> comparison;
    /**
     * ranked starts true for a borrowed order; while normalizing is set, step() ignores allowance;
     * ordinaryWord stays true only while every bound recipe has one input key, one output key, no
     * configuration inputs and different input and output keys.
     */
    private boolean ranked, allocated, baselineTried, normalizing, ordinaryWord = true;
    /**
     * Bytes reserved on the budget by this search plus result charges taken over from accepted
     * expansions; close() releases the total.
     */
    private long memory;

    /**
     * Default mode: keeps producers not bound in the original plan and tries them one preference
     * at a time.
     */
    RefillSourceSearch(GraphCompiler<K> compiler, GraphPlan<K> original, Map<K, Long> stock, Set<K> external, Set<String> excluded, boolean force, boolean ignoreTargetStock, PlanningBudget budget) {
        this(compiler, original, stock, external, excluded, force, ignoreTargetStock, budget, false, false, null);
    }

    /**
     * Varies producers already bound in the original plan, for keys reached through a multi-hop
     * input; the given order is borrowed, is not closed here, and lets the search skip RANK.
     */
    static <K> RefillSourceSearch<K> reallocate(GraphCompiler<K> compiler,
            GraphPlan<K> original,
            Map<K, Long> stock,
            Set<K> external,
            Set<String> excluded,
            boolean force,
            boolean ignoreTargetStock,
            PlanningBudget budget,
            RefillProducerOrder<K> order) {
        return new RefillSourceSearch<>(compiler, original, stock, external,
                excluded, force, ignoreTargetStock, budget, true, false, order);
    }

    /**
     * Tries only producers with more than one output, as ordered pairs of producers of the same
     * key; the order is borrowed as in reallocate.
     */
    static <K> RefillSourceSearch<K> joint(GraphCompiler<K> compiler,
            GraphPlan<K> original,
            Map<K, Long> stock,
            Set<K> external,
            Set<String> excluded,
            boolean force,
            boolean ignoreTargetStock,
            PlanningBudget budget,
            RefillProducerOrder<K> order) {
        return new RefillSourceSearch<>(compiler, original, stock, external,
                excluded, force, ignoreTargetStock, budget, false, true, order);
    }

    private RefillSourceSearch(GraphCompiler<K> compiler,
            GraphPlan<K> original,
            Map<K, Long> stock,
            Set<K> external,
            Set<String> excluded,
            boolean force,
            boolean ignoreTargetStock,
            PlanningBudget budget,
            boolean reallocate,
            boolean joint,
            RefillProducerOrder<K> completedOrder) {
        this.compiler = compiler;
        this.result = original;
        this.original = original;
        this.stock = stock;
        this.external = external;
        this.excluded = excluded;
        this.force = force;
        this.ignoreTargetStock = ignoreTargetStock;
        this.budget = budget;
        started = budget.nodes();
        retainedFailure = budget.failureDetail();
        this.reallocate = reallocate;
        this.joint = joint;
        this.order = completedOrder;
        borrowedOrder = completedOrder != null;
        ranked = borrowedOrder;
        // The cap grows by 128 nodes per recipe, clamped to 8 192..65 536: 10 recipes give 1 280,
        // so 8 192; 1 000 recipes give 65 536. With a large remaining budget and 10 recipes in
        // default mode, allowance is 8 192 and scanAllowance is min(1 024, 2 048) = 1 024.
        long cap = Math.min(65_536, Math.max(8_192, 128L * original.recipes().size()));
        allowance = Math.min(cap, budget.remainingWork() / 4);
        scanAllowance = Math.min(reallocate || cap > 8_192 ? 8_192 : 1_024, Math.max(128, allowance / 4));
        // First pass of BINDINGS; the iterator is replaced for the SCAN pass.
        recipes = original.recipes().values().iterator();
    }

    /**
     * Returns true once the search is done and false when it needs another call; each call runs
     * one child step or up to 64 advance() moves.
     */
    boolean step() {
        try {
            budget.checkpoint();
            if (phase == Phase.DONE) return true;
            // While normalizing, only budget exhaustion can stop the search, so the setup and
            // baseline trial run to completion.
            if (!normalizing && budget.nodes() - started >= allowance) return finish();
            if (!allocated) {
                // Single 1 KiB reservation made on the first call.
                reserve(1_024);
                allocated = true;
            }
            if (phase == Phase.ORIGINAL) {
                if (!verification.step()) return false;
                credit = force ? verification.summary().delta(original.target()) : BigInteger.ZERO;
                verification.close(); verification = null;
                // Declining makes mayReallocate() and mayJoint() false, so callers skip those
                // modes when the funded original cannot cover the plan's amount.
                if (force && credit.compareTo(BigInteger.valueOf(original.amount())) < 0) {
                    declined = true;
                    return finish();
                }
                initial = new java.util.LinkedHashMap<>();
                missing = new java.util.LinkedHashMap<>();
                entries = original.seeds().entrySet().iterator();
                phase = Phase.GOALS;
                return false;
            } else if (phase == Phase.RANK) {
                if (!order.step()) return false;
                ranked = true;
                phase = Phase.TRIAL;
                return false;
            } else if (phase == Phase.EXPAND) {
                if (!expansion.step()) return false;
                candidate = expansion.result();
                // A forced candidate whose prefix makes less target than the original's credit is
                // rejected without comparison.
                if (force && expansion.prefixProduction().compareTo(credit) < 0) {
                    endTrial(false);
                    return false;
                }
                comparison = new RefillFrontier.Comparison<>(candidate, result, budget);
                phase = Phase.COMPARE;
                return false;
            } else if (phase == Phase.COMPARE) {
                if (!comparison.step()) return false;
                endTrial(comparison.improvesMissing());
                return false;
            }
            // Scan phases stop when scanAllowance is spent, and trials then use whatever choices
            // were collected so far.
            for (int i = 0; i < 64; i++) {
                budget.check();
                if (phase.ordinal() <= Phase.INPUTS.ordinal() && budget.nodes() - started >= scanAllowance) return beginTrials();
                if (advance()) return true;
                // Returns once a child phase starts, because advance() throws for those phases and
                // the child's first step must come from the next call.
                if (phase == Phase.ORIGINAL || phase == Phase.RANK || phase == Phase.EXPAND) return false;
            }
            return false;
        } catch (PlanningBudget.Exhausted limit) {
            budget.failureDetail(retainedFailure);
            return finish();
        }
    }

    private boolean advance() {
        switch (phase) {
            case BINDINGS -> {
                if (!recipes.hasNext()) {
                    recipes = original.recipes().values().iterator();
                    phase = Phase.SCAN;
                } else {
                    GraphRecipe<K> bound = recipes.next();
                    // A single bound recipe with a finite batch configuration ends the whole
                    // search as declined.
                    if (finiteBatchConfiguration(bound)) {
                        declined = true;
                        return finish();
                    }
                    ordinaryWord &= bound.inputs().size() == 1 && bound.outputs().size() == 1 && bound.configurationInputs().isEmpty() && !bound.inputs().keySet().equals(bound.outputs().keySet());
                }
            }
            case SCAN -> {
                if (!recipes.hasNext()) {
                    scanComplete = true;
                    return beginTrials();
                }
                // A full choices list ends the scan early; scanComplete then stays false.
                if (choices.size() == MAX_CHOICES) return beginTrials();
                recipe = recipes.next();
                ports = recipe.inputs().keySet().iterator();
                outputs = false;
                phase = Phase.PORTS;
            }
            case PORTS -> {
                // The outputs flag lets the iterator switch from input to output ports only once
                // per recipe.
                if (!ports.hasNext() && !outputs) {
                    outputs = true;
                    ports = recipe.outputs().keySet().iterator();
                }
                if (!ports.hasNext()) {
                    phase = Phase.SCAN;
                    break;
                }
                key = ports.next();
                // A key qualifies once only, across all input and output ports of all recipes,
                // when it is not external and two or more producers exist.
                if (!external.contains(key) && compiler.producers(key).size() >= 2 && !seen.contains(key)) {
                    reserve(96);
                    seen.add(key);
                    multihop = false;
                    jointSources = 0;
                    boundSources = 0;
                    local.clear();
                    sources = compiler.producers(key).iterator();
                    phase = Phase.SOURCES;
                }
            }
            case SOURCES -> {
                if (!sources.hasNext()) {
                    boundChoicesSeen |= multihop && boundSources >= 2;
                    jointChoicesSeen |= jointSources >= 2;
                    // Joint mode keeps a key with two or more multi-output sources, the default
                    // mode keeps every kept source, and reallocate needs a multi-hop input plus
                    // two or more bound sources; copying stops when choices is full.
                    if (joint ? local.size() >= 2 : !reallocate || multihop && local.size() >= 2) for (Choice<K> option : local) {
                        if (choices.size() == MAX_CHOICES) break;
                        reserve(96);
                        choices.add(option);
                    }
                    local.clear(); sources = null; phase = Phase.PORTS;
                    break;
                }
                GraphRecipe<K> source = sources.next();
                // Skips producers that are excluded, have a finite batch configuration, or do not
                // net-produce the key; a recipe that outputs 1 and consumes 1 of the key is
                // skipped.
                if (excluded.contains(source.id()) || finiteBatchConfiguration(source)
                        || source.outputs().getOrDefault(key, 0L)
                        <= source.inputs().getOrDefault(key, 0L)) break;
                // A producer whose id is bound in the plan to a different recipe is skipped.
                GraphRecipe<K> binding = original.recipes().get(source.id());
                if (binding != null && !binding.equals(source)) break;
                if (binding != null) boundSources = Math.min(2, boundSources + 1);
                if (source.outputs().size() > 1) {
                    jointSources = Math.min(2, jointSources + 1);
                }
                // Joint keeps multi-output producers; otherwise a producer is kept when whether it
                // is bound matches reallocate.
                if ((joint ? source.outputs().size() > 1 : binding != null == reallocate) && local.size() < MAX_CHOICES)
                    local.add(new Choice<>(key, source));
                // Inputs are checked for multihop even when the producer was not added to local.
                inputs = source.inputs().keySet().iterator();
                phase = Phase.INPUTS;
            }
            case INPUTS -> {
                // Once multihop is true for this key, the remaining inputs and later sources skip
                // the check.
                if (!inputs.hasNext() || multihop) { inputs = null; phase = Phase.SOURCES; break; }
                K input = inputs.next();
                multihop = !external.contains(input) && !compiler.producers(input).isEmpty();
            }
            case GOALS -> {
                if (!entries.hasNext()) {
                    reserve(256);
                    // The target amount adds to any seed of the same key: seed 3 of the target
                    // plus amount 5 gives a goal of 8.
                    initial.merge(original.target(), BigInteger.valueOf(original.amount()), BigInteger::add);
                    entries = initial.entrySet().iterator();
                    phase = Phase.MISSING;
                    break;
                }
                var e = entries.next();
                reserve(256);
                initial.put(e.getKey(), BigInteger.valueOf(e.getValue().longValue()));
            }
            case MISSING -> {
                if (!entries.hasNext()) {
                    entries = null;
                    boundary = GraphPlan.ownedRefill(original, new PlanStep.Sequence(List.of()),
                            original.recipes(), initial, missing,
                            original.result(), budget.nodes());
                    // A borrowed order is already ranked, so RANK is skipped.
                    if (order == null) {
                        order = new RefillProducerOrder<>(compiler, initial.keySet(), external, excluded, budget);
                        phase = Phase.RANK;
                    } else {
                        phase = Phase.TRIAL;
                    }
                    break;
                }
                var e = entries.next();
                // Goal 8 with stock 5 leaves 3 missing; with ignoreTargetStock the target's stock
                // counts as zero, leaving 8.
                BigInteger have = ignoreTargetStock && original.target().equals(e.getKey())
                        ? BigInteger.ZERO : PlanningInventory.exactAmount(stock, e.getKey());
                // The cast is needed because entries is typed with a Number wildcard, while in
                // this phase it iterates initial.
                BigInteger gap = ((BigInteger) e.getValue()).subtract(have);
                if (gap.signum() > 0 && !external.contains(e.getKey()))
                    missing.put(e.getKey(), gap);
            } case TRIAL -> {
                // Trials stop as soon as a feasible result is held.
                if (result.feasible()) return finish();
                // One baseline trial with no preferences comes first in the default mode when
                // ordinaryWord holds; a null choice marks it for endTrial.
                if (!reallocate && !joint && ordinaryWord && !baselineTried) {
                    baselineTried = true;
                    choice = null;
                    expansion = MissingMaterialExpansion.sourceAlternative(
                            compiler, boundary, stock, external, excluded, force,
                            ignoreTargetStock, budget, order, credit, Map.of());
                    phase = Phase.EXPAND;
                    break;
                }
                if (joint) {
                    var pair = nextPair();
                    if (pair == null) return finish();
                    next++;
                    expansion = MissingMaterialExpansion.jointAlternative(
                            compiler, boundary, stock, external, excluded, force,
                            ignoreTargetStock, budget, order, credit, pair);
                } else if (reallocate) {
                    if (!nextCombination()) return finish();
                    next++;
                } else {
                    if (next == choices.size()) return finish();
                    choice = choices.get(next++);
                    // The previous preference is kept so a rejected trial can restore it.
                    previousPreference = preferred.put(choice.key(), choice.source().id());
                }
                if (!joint) expansion = MissingMaterialExpansion.sourceAlternative(
                        compiler, boundary, stock, external, excluded, force,
                        ignoreTargetStock, budget, order, credit, preferred);
                phase = Phase.EXPAND;
            }
            default -> throw new IllegalStateException("Child continuation must use its own slice");
        }
        return false;
    }

    /**
     * Reached when the scan ends, choices fill up or scanAllowance runs out; with no choices
     * nothing is verified.
     */
    private boolean beginTrials() {
        inputs = null; ports = null; sources = null; local.clear();
        if (choices.isEmpty()) return finish();
        normalizing = ordinaryWord && !reallocate && !joint;
        reserve(1_024);
        // The original's steps with an empty missing map, verified only to measure how much target
        // they produce.
        GraphPlan<K> funded = GraphPlan.ownedRefill(original, original.steps(),
                original.recipes(), original.initialExact(), Map.of(),
                GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL, budget.nodes());
        verification = PlanVerification.refill(funded, budget);
        phase = Phase.ORIGINAL;
        return false;
    }

    private void endTrial(boolean accept) {
        // The end of the baseline trial clears normalizing, so allowance applies from then on.
        if (choice == null && baselineTried) normalizing = false;
        if (accept) {
            result = candidate;
            accepted++;
            // Takes over the result's budget charge so close() releases it with this search's own
            // memory.
            memory += expansion.takeResultCharge();
        } else if (!reallocate && !joint && choice != null) {
            if (previousPreference == null) preferred.remove(choice.key());
            else preferred.put(choice.key(), previousPreference);
        }
        expansion.close();
        expansion = null;
        candidate = null;
        comparison = null;
        phase = Phase.TRIAL;
    }

    /**
     * Enumerates one choice per key group, last group fastest: groups at indices 0-1 and 2-4 yield
     * (0,2), (0,3), (0,4), (1,2), (1,3), (1,4), then false.
     */
    private boolean nextCombination() {
        if (combinationsStarted) {
            int group;
            for (group = groups - 1; group >= 0 && ++groupAt[group] == groupEnd[group]; group--)
                groupAt[group] = groupStart[group];
            if (group < 0) return false;
        } else {
            int at = 0;
            // Groups are runs of equal keys; each key's choices are appended together when its
            // sources run out.
            while (at < choices.size()) {
                int start = at++;
                while (at < choices.size() && choices.get(at).key().equals(choices.get(start).key()))
                    at++;
                groupStart[groups] = groupAt[groups] = start;
                groupEnd[groups++] = at;
            }
            combinationsStarted = true;
        }
        preferred.clear();
        for (int group = 0; group < groups; group++) {
            Choice<K> selected = choices.get(groupAt[group]);
            preferred.put(selected.key(), selected.source().id());
        }
        return true;
    }

    /**
     * Yields each same-key pair twice, in both orders: three choices of one key give (0,1), (1,0),
     * (0,2), (2,0), (1,2), (2,1), then null.
     */
    private RefillPairCounts.Choice<K> nextPair() {
        while (pairFirst < choices.size() - 1) {
            if (pairSecond == choices.size()) {
                // Source lists are bounded, so per-key choice groups stay tiny.
                pairFirst++;
                pairSecond = pairFirst + 1;
                continue;
            }
            var a = choices.get(pairFirst);
            var b = choices.get(pairSecond);
            if (!a.key().equals(b.key())) {
                pairSecond++;
                continue;
            }
            var pair = reversePair
                    ? new RefillPairCounts.Choice<>(a.key(), b.source(), a.source())
                    : new RefillPairCounts.Choice<>(a.key(), a.source(), b.source());
            if (reversePair) pairSecond++;
            reversePair = !reversePair;
            return pair;
        }
        return null;
    }

    /**
     * Notes trials, accepted count and work spent, only when the scan found choices.
     */
    private boolean finish() {
        phase = Phase.DONE;
        if (!choices.isEmpty())
            budget.note(joint ? "refill_joint_sources" : reallocate ? "refill_reallocate"
                            : "refill_sources",
                    "trials=" + next + "; accepted=" + accepted + "; work="
                            + (budget.nodes() - started));
        return true;
    }

    GraphPlan<K> result() { return result; }

    /**
     * True unless declined, when the scan was cut short or some multi-hop key had two bound
     * sources.
     */
    boolean mayReallocate() { return !declined && (!scanComplete || boundChoicesSeen); }

    boolean mayJoint() { return !declined && jointChoicesSeen; }

    /**
     * Returns the order only once ranking has completed, either here or before it was borrowed.
     */
    RefillProducerOrder<K> completedOrder() { return ranked ? order : null; }

    private void reserve(long bytes) {
        budget.reserve(bytes);
        memory += bytes;
    }

    /**
     * True when batch-sensitive inputs need more of a configuration input than is reusable and
     * that key is not external: a need of 2 against 1 reusable qualifies.
     */
    private boolean finiteBatchConfiguration(GraphRecipe<K> recipe) {
        if (!recipe.batchSensitiveInputs()) return false;
        for (var entry : recipe.configurationInputs().entrySet()) {
            budget.check();
            if (entry.getValue() > recipe.reusableInputs().getOrDefault(entry.getKey(), 0L)
                    && !external.contains(entry.getKey())) return true;
        }
        return false;
    }

    /**
     * Can be called in any phase: closes active children and an owned order, then releases all
     * tracked memory.
     */
    @Override
    public void close() {
        if (verification != null) {
            verification.close();
            verification = null;
        }
        if (expansion != null) {
            expansion.close();
            expansion = null;
        }
        if (order != null) {
            if (!borrowedOrder) order.close();
            order = null;
        }
        budget.release(memory);
        memory = 0;
    }
}
