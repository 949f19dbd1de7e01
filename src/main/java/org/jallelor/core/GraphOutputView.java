/*
 * Searches for a feasible plan by recompiling the recipe graph with one byproduct removed from a
 * cyclic multi-output recipe, then replaying any feasible plan against the unmodified recipes. The
 * constructor reserves estimated memory, builds up to eight omission trials and snapshots the
 * catalog. step() then moves one trial at a time through compile, bounds check, solve and restore.
 * Each of those stages has its own field and only one is live. Work is measured from the budget's
 * thread counter and accumulates across the constructor and every step; the view stops once it
 * reaches its allowance. close() releases every stage and the reserved memory, and the constructor
 * also calls it on failure.
 */
package org.jallelor.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Retries compilation on restricted views in which one byproduct of a cyclic
/// multi-output recipe is omitted, then restores the original outputs on a found plan.
final class GraphOutputView<K> implements AutoCloseable {

    /**
     * Caps the trial list; both collection phases and the target-source combinations stop once it
     * is reached.
     */
    private static final int MAXIMUM_OMISSIONS = 8;
    /// Upper bound on the work this view may spend.
    private static final long MAX_ELIGIBILITY_WORK = 256L * 1024L;
    /**
     * Minimum allowance worth starting with, and also the largest catalog size the view handles;
     * failing either marks the view complete in the constructor.
     */
    private static final long CHECK_INTERVAL = 8192L;

    /**
     * One trial: which recipe loses which output, and optionally which producer id the target
     * should prefer in the recompiled graph; null keeps the selected producer.
     */
    private record Omission<K>(String recipe, K output, String targetSource) {
    }

    private final GraphCompiler<K> compiler;
    private final Map<K, GraphRecipe<K>> selected;
    private final K target;
    private final long amount;
    private final long started;
    private final Map<K, Long> stock;
    private final Map<K, Long> seeds;
    private final Set<K> external;
    private final Set<String> excluded;
    private final boolean preserve, force;
    private final CatalystPolicy policy;
    private final PlanningBudget budget;
    private final List<Omission<K>> omissions = new ArrayList<>();
    /**
     * Recipe id to catalog recipe, filled once trials exist; each trial looks its source up here,
     * and restoration uses it as the unmodified recipe set.
     */
    private final Map<String, GraphRecipe<K>> originals = new LinkedHashMap<>();

    /**
     * Work ceiling for the whole view: the smaller of the constant bound and a sixteenth of the
     * budget's remaining work, e.g. 1,048,576 remaining gives 65,536.
     */
    private final long allowance;
    private long work;
    /**
     * Bytes reserved in the constructor for the catalog estimate; released only by close().
     */
    private long memory;
    /**
     * Bytes reserved for the latest compiled graph, kept through checking and solving and released
     * when the next trial starts or on close.
     */
    private long graphMemory;
    /**
     * Index of the next trial in omissions, also reported as the trial count in notes.
     */
    private int next;
    /**
     * Pipeline stages, at most one non-null at a time: a compilation yields checkedGraph, which is
     * bounds-checked, then solved, then restored.
     */
    private GraphCompilation<K> compiling;
    private GraphCompiler.Compiled<K> checkedGraph;
    private GraphViewBounds<K> checking;
    private GraphSolve<K> solving;
    private AllocationSearch.Candidate<K> restoring;
    private GraphPlan<K> result;
    private boolean complete;

    /// Whether any cyclic region holds a recipe with more than one execution output.
    static <K> boolean eligible(GraphCompiler.Compiled<K> graph, PlanningBudget budget) {
        for (GraphCompiler.Region<K> region : graph.regions()) {
            budget.check();
            if (!region.cyclic()) continue;
            for (GraphRecipe<K> recipe : region.recipes()) {
                budget.check();
                if (recipe.executionOutputs().size() > 1) return true;
            }
        }
        return false;
    }

    GraphOutputView(GraphCompiler<K> compiler, GraphCompiler.Compiled<K> graph, K target, long amount,
                    Map<K, Long> stock, Map<K, Long> seeds, Set<K> external, Set<String> excluded,
                    boolean preserve, boolean force, CatalystPolicy policy, PlanningBudget budget, long started) {
        this.compiler = compiler;
        this.selected = graph.selected();
        this.target = target;
        this.amount = amount;
        this.stock = stock;
        this.seeds = seeds;
        this.external = external;
        this.excluded = excluded;
        this.preserve = preserve;
        this.force = force;
        this.policy = policy;
        this.budget = budget;
        this.started = started;
        allowance = Math.min(MAX_ELIGIBILITY_WORK, budget.remainingWork() / 16L);
        // Bails out when the allowance cannot cover one check interval or the catalog is larger
        // than the view is sized for.
        if (allowance < CHECK_INTERVAL || compiler.catalog().size() > CHECK_INTERVAL) {
            complete = true;
            return;
        }
        // Work is the change in the thread's search counter, so the eligibility scan and the
        // catalog walk count against the allowance.
        long before = budget.threadSearchWork();
        try {
            if (!eligible(graph, budget)) { complete = true; return; }
            // Memory estimate is 4096 bytes, plus 192 per recipe, plus 128 per slot and output;
            // e.g. two recipes with three slots and two outputs each give 4096 + 384 + 1280 =
            // 5760.
            long bytes = 4096L + 192L * compiler.catalog().size();
            for (GraphRecipe<K> recipe : compiler.catalog()) {
                budget.check();
                bytes += 128L * (recipe.slots().size() + recipe.outputs().size());
            }
            // If the scans alone used up the allowance or the reservation is refused, no trials
            // are built and nothing stays reserved.
            if (budget.threadSearchWork() - before >= allowance || !budget.tryReserve(bytes)) {
                complete = true;
                return;
            }
            memory = bytes;
            // First pass covers recipes that produce the target, the second the rest.
            boolean preferredPhase = true;
            // The body runs at most twice: first the target-producing phase, then the other phase
            // only while trial slots remain; the second flip ends the loop.
            do {
                for (GraphCompiler.Region<K> region : graph.regions()) {
                    budget.check();
                    if (!region.cyclic() || omissions.size() == MAXIMUM_OMISSIONS) continue;
                    // Only outputs that some recipe in the same region takes as an input become
                    // candidates.
                    Set<K> consumed = new HashSet<>();
                    for (GraphRecipe<K> regionRecipe : region.recipes()) {
                        for (K regionInput : regionRecipe.inputs().keySet()) {
                            budget.check();
                            consumed.add(regionInput);
                        }
                    }
                    for (GraphRecipe<K> recipe : region.recipes()) {
                        budget.check();
                        // Skips single-output recipes and recipes outside the current phase.
                        if (recipe.executionOutputs().size() < 2
                                || recipe.outputs().containsKey(target) != preferredPhase) continue;
                        for (K output : recipe.outputs().keySet()) {
                            budget.check();
                            // An output is omitted only if it is not the target, is not also a
                            // reusable input of the same recipe, and is consumed within the
                            // region.
                            if (!output.equals(target)
                                    && !recipe.reusableInputs().containsKey(output)
                                    && consumed.contains(output)
                                    && omissions.size() < MAXIMUM_OMISSIONS) {
                                omissions.add(new Omission<>(recipe.id(), output, null));
                            }
                        }
                    }
                }
                preferredPhase = !preferredPhase;
            } while (!preferredPhase && omissions.size() < MAXIMUM_OMISSIONS);
            // With no candidate the view is complete at once, and close() hands back the reserved
            // memory.
            complete = omissions.isEmpty();
            if (complete) close();
            else {
                // Snapshot of the base trials, so the combinations below can append to omissions
                // without iterating the list they extend.
                List<Omission<K>> initial = List.copyOf(omissions);
                List<GraphRecipe<K>> producers = compiler.producers(target);
                // Ranks producers only when there are more than one plus the free slots per base
                // trial; e.g. two base trials leave six slots, 1 + 6/2 = 4, so ranking starts at
                // five producers.
                boolean rank = producers.size() > 1
                        + (MAXIMUM_OMISSIONS - initial.size()) / initial.size();
                // The ranking gets a quarter of the allowance, at most 32768 work, and
                // try-with-resources closes it; a null resource is skipped.
                try (GraphSourceRanking<K> ranked = rank ? GraphSourceRanking.create(compiler, stock, external,
                        target, force, budget, Math.min(32768L, allowance / 4L)) : null) {
                    List<GraphRecipe<K>> targetSources = ranked == null
                            ? producers : ranked.sources(target, false);
                    for (GraphRecipe<K> producer : targetSources) {
                        budget.check();
                        // The selected producer is already the default, so only non-excluded
                        // alternatives add trials, each pairing every base trial with that
                        // producer before the next producer.
                        if (excluded.contains(producer.id())
                                || producer.equals(selected.get(target))) continue;
                        for (Omission<K> omission : initial) {
                            if (omissions.size() == MAXIMUM_OMISSIONS) break;
                            omissions.add(new Omission<>(
                                    omission.recipe(), omission.output(), producer.id()));
                        }
                        if (omissions.size() == MAXIMUM_OMISSIONS) break;
                    }
                }
                for (GraphRecipe<K> recipe : compiler.catalog()) {
                    budget.check();
                    originals.put(recipe.id(), recipe);
                }
            }
        } catch (RuntimeException | Error failure) {
            close();
            throw failure;
        } finally {
            work += budget.threadSearchWork() - before;
        }
    }

    /**
     * Advances the current trial by one stage and returns true once the view is finished; callers
     * repeat until then and read result(). Stages are checked from last to first, so an active
     * stage resumes before any new trial starts, and a failed stage falls through to the next
     * trial within the same call.
     */
    boolean step() {
        if (complete) return true;
        long before = budget.threadSearchWork();
        // Saved so a memory-limit failure inside the view is dropped without overwriting the
        // detail recorded before.
        String failure = budget.failureDetail();
        try {
            budget.checkpoint();
            // Spending the allowance across all calls ends the search without a result.
            if (work >= allowance) { complete = true; return true; }
            if (restoring != null) {
                // Restoration replays the trial plan's steps against the original recipes; only a
                // plan it produces becomes the result.
                if (!restoring.step()) return false;
                result = restoring.plan;
                if (result != null) {
                    budget.note("output_view",
                            "original_outputs_restored; witness; trials=" + next + "; work=" + work);
                    complete = true;
                    return true;
                }
                // A failed restoration discards the trial and falls through to start the next one.
                restoring.close();
                restoring = null;
            }
            if (solving != null) {
                if (!solving.step()) return false;
                GraphPlan<K> plan = solving.result();
                solving.close();
                solving = null;
                // Infeasible plans fall through to the next trial; graphMemory stays reserved
                // until then.
                if (plan.feasible()) {
                    restoring = new AllocationSearch.Candidate<>(plan.steps(), originals, target, amount,
                            stock, seeds, external, preserve, force, false, budget, started)
                            .startupCatalog(compiler.catalog(), excluded);
                    return false;
                }
            }
            if (checkedGraph != null) {
                // Bounds checking gets at most 4096 work, or whatever remains of the allowance.
                if (checking == null) {
                    checking = GraphViewBounds.create(checkedGraph, target, amount, stock, seeds,
                            external, force, budget, Math.min(4096L, allowance - work));
                }
                // When create yields no checker, the graph counts as not blocked and goes straight
                // to solving.
                if (checking != null && !checking.step()) return false;
                boolean blocked = checking != null && checking.blocked();
                if (checking != null) checking.close();
                checking = null;
                // A blocked graph skips solving and falls through to the next trial in the same
                // call.
                if (!blocked) {
                    solving = new GraphSolve<>(checkedGraph, target, amount, stock, external,
                            seeds, preserve, force, budget, started, policy, stock)
                            .startupCatalog(compiler.catalog(), excluded).scoutRegions();
                } else budget.note("output_view", "selected_graph_blocked; trial=" + next + "; no_negative_transfer");
                checkedGraph = null;
                if (!blocked) return false;
            }
            if (compiling != null) {
                if (!compiling.step()) return false;
                GraphCompiler.Compiled<K> graph = compiling.result();
                // The graph's estimated size stays reserved until the next trial begins; a
                // memory-limit failure here is handled below by ending the view.
                long bytes = graph.estimatedBytes();
                budget.reserve(bytes);
                graphMemory = bytes;
                compiling.close();
                compiling = null;
                checkedGraph = graph;
                return false;
            }
            // Reached only with no stage active, so the previous trial's graph memory is freed
            // before the next one is built.
            budget.release(graphMemory);
            graphMemory = 0L;
            // Every trial has run without a restored plan.
            if (next == omissions.size()) { complete = true; return true; }
            Omission<K> omission = omissions.get(next++);
            GraphRecipe<K> source = originals.get(omission.recipe());
            budget.charge((long) source.outputs().size() + source.slots().size());
            // The replacement keeps id, binding and slots and differs only in lacking the omitted
            // output.
            Map<K, Long> outputs = new LinkedHashMap<>(source.outputs());
            outputs.remove(omission.output());
            GraphRecipe<K> replacement = new GraphRecipe<>(
                    source.id(), source.binding(), source.slots(), outputs);
            List<GraphRecipe<K>> recipes = new ArrayList<>();
            Map<K, List<GraphRecipe<K>>> order = new LinkedHashMap<>();
            // Swaps the source by identity, which works because originals holds the same instances
            // as the catalog.
            for (GraphRecipe<K> recipe : compiler.catalog()) {
                budget.check();
                recipes.add(recipe == source ? replacement : recipe);
                // Keys come from the original recipes, so the omitted output still gets a producer
                // list, one that lacks the replacement.
                for (K key : recipe.executionOutputs().keySet()) {
                    budget.check();
                    if (order.containsKey(key)) continue;
                    List<GraphRecipe<K>> ordered = new ArrayList<>();
                    for (GraphRecipe<K> producer : compiler.producers(key)) {
                        budget.check();
                        if (producer == source) {
                            if (replacement.executionOutputs().containsKey(key)) ordered.add(replacement);
                        } else ordered.add(producer);
                    }
                    order.put(key, List.copyOf(ordered));
                }
            }
            // The wanted producer is the trial's target source for the target, otherwise the
            // originally selected one; its rank counts the non-excluded producers before it. E.g.
            // producers [A excluded, B, C] with C wanted give rank 1; rank 0 or no match records
            // nothing.
            Map<K, Integer> preferences = new LinkedHashMap<>();
            for (Map.Entry<K, List<GraphRecipe<K>>> entry : order.entrySet()) {
                GraphRecipe<K> preferred = selected.get(entry.getKey());
                String wanted = entry.getKey().equals(target) && omission.targetSource() != null
                        ? omission.targetSource() : preferred == null ? null : preferred.id();
                int rank = 0;
                for (GraphRecipe<K> producer : entry.getValue()) {
                    budget.check();
                    if (excluded.contains(producer.id())) continue;
                    if (producer.id().equals(wanted)) {
                        if (rank > 0) preferences.put(entry.getKey(), rank);
                        break;
                    }
                    rank++;
                }
            }
            // Compilation then proceeds incrementally through later step() calls.
            compiling = new GraphCompiler<>(recipes, order).begin(target, seeds.keySet(),
                    preferences, excluded, budget);
            budget.note("output_view", "restricted_credit; trial=" + next + "; no_negative_transfer");
            return false;
        } catch (PlanningBudget.Exhausted budgetFailure) {
            if (budgetFailure.limit() != PlanningBudget.Limit.MEMORY_LIMIT) throw budgetFailure;
            budget.failureDetail(failure);
            complete = true;
            return true;
        } finally {
            work += budget.threadSearchWork() - before;
        }
    }

    /**
     * Null unless a trial's plan was restored against the original recipes.
     */
    GraphPlan<K> result() {
        return result;
    }

    boolean compilationActive() {
        return compiling != null;
    }

    @Override
    public void close() {
        if (compiling != null) compiling.close();
        if (checking != null) checking.close();
        if (solving != null) solving.close();
        if (restoring != null) restoring.close();
        compiling = null;
        checking = null;
        checkedGraph = null;
        solving = null;
        restoring = null;
        budget.release(memory + graphMemory);
        graphMemory = 0L;
        memory = 0L;
        originals.clear();
        omissions.clear();
        complete = true;
    }
}
