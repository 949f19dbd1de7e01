/*
 * Turns a plan that is short of materials into a longer one by choosing producer batches for each
 * short key and placing them in front of the original steps, working backwards from what the
 * original plan needs at its start. The expansion is a resumable state machine: callers invoke
 * step() until it returns true, and each call does a bounded slice of work or advances one child
 * search. After the prefixed plan is published it is verified, checked for seeds spent after
 * delivery, optionally improved by a mixed-source rerun, pruned, and passed through a chain of
 * source, cycle and boundary searches. Byte reservations are charged against the shared budget and
 * returned by close() or handed over through takeResultCharge().
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Guided refill expansion using exact material transfer propagated backwards
 * through prefixes placed before the original plan.
 */
final class MissingMaterialExpansion<K> implements AutoCloseable {
    /**
     * Upper bound on advance() calls that one step() call makes before yielding; improve() uses
     * the same bound for the keys it compares per call.
     */
    private static final int OPERATIONS_PER_STEP = 64;
    /**
     * Cap on the work granted to the mixed-source rerun and to pruning; see the formula traced at
     * pruningAllowance().
     */
    private static final long MIX_WORK_LIMIT = 8192L;

    /**
     * States of the backward expansion, roughly in execution order. RANK, PAIR, VERIFY and PRUNE
     * are driven from step() itself, so advance() must never be entered in them, and its default
     * branch throws if it is.
     */
    private enum Phase {
        START, REQUIREMENTS, RECIPES, RANK, QUEUE, SELECT, SOURCE, PAIR, FUNDING,
        SUPPORT, COMPARE, APPLY, STEPS, DEFICITS, PUBLISH, VERIFY, PRUNE, DONE
    }

    /**
     * Plan being repaired; its steps are kept intact and appended after every chosen prefix batch.
     */
    private final GraphPlan<K> original;
    private final GraphCompiler<K> compiler;
    /**
     * Inventory used to decide how much of each key is already on hand; external keys, and the
     * target when ignoreTargetStock is set, are handled separately by missing() and available().
     */
    private final Map<K, Long> stock;
    private final Set<K> external;
    private final Set<String> excluded;
    private final boolean forceCraft;
    private final boolean ignoreTargetStock;
    private final PlanningBudget budget;
    private final boolean allowMixed;
    private final boolean borrowedOrder;
    /**
     * Net amount of the target the prefix must produce when forceCraft is set; zero means no
     * production obligation. fromRequest and fromGoals set it to the requested amount unless the
     * target is external.
     */
    private final BigInteger targetProduction;
    /**
     * Budget node count at construction; work allowances and the verification floor are measured
     * from it.
     */
    private final long startedWork;

    /**
     * Amount of each key that must exist before the plan starts. It is seeded from the original's
     * initialExact and rewritten as each selected batch is applied, so it describes the start of
     * the current prefix.
     */
    private final Map<K, BigInteger> required = new LinkedHashMap<>();
    /**
     * Recipe bindings by id for the candidate plan; a source whose id is already bound to a
     * different recipe is skipped, so one id never names two recipes.
     */
    private final Map<String, GraphRecipe<K>> recipes = new LinkedHashMap<>();
    /**
     * Batches in the order they were chosen. Each new batch runs before all earlier ones, so STEPS
     * emits this list back to front.
     */
    private final List<PlanStep> prefix = new ArrayList<>();
    /**
     * Mirror of pending's contents, so enqueue() adds a key at most once while it waits.
     */
    private final Set<K> queued = new HashSet<>();
    /**
     * Producer ranking and source lists per key. It is built and ranked here in RANK, or borrowed
     * from the caller, in which case close() leaves it open.
     */
    private RefillProducerOrder<K> order;
    /**
     * Keys with a positive deficit waiting for a producer, highest rank first.
     */
    private PriorityQueue<K> pending;
    private PlanVerification<K> verification;
    /**
     * Plan under verification; after a successful VERIFY it becomes result.
     */
    private GraphPlan<K> candidate;
    private GraphPlan<K> result;
    private SeedStartupGuard<K> startupGuard;
    private boolean startupChecked;
    private boolean checkOriginal;
    private Iterator<K> startupKeys;
    private boolean startupNeeded;
    private MissingMaterialExpansion<K> startupRepair;
    /**
     * False only on the child created by repairStartup(). This stops that child from starting
     * another repair round and lets it accept the seed boundary when preservesStartupBoundary()
     * holds.
     */
    private boolean startupRepairAllowed = true;
    private boolean startupRepairPending;
    /**
     * Keys whose lost seeds a self-feeding producer could restore; repairStartup() accepts the
     * child's result only if it lowers the missing amount of one of these.
     */
    private final Set<K> startupRepairKeys = new LinkedHashSet<>();
    private long startupRepairStart;
    private long startupRepairWork;
    private String startupRepairFailure;
    private Phase phase = Phase.START;
    private Iterator<Map.Entry<K, BigInteger>> entries;
    private Iterator<Map.Entry<String, GraphRecipe<K>>> bindings;
    private Iterator<K> keys;
    private Iterator<RefillProducerOrder<K>.Source> sources;
    private K expanding;
    private GraphRecipe<K> source;
    private BigInteger plateauRuns;
    /**
     * Upper bound on affordable runs while a mixing pass scans a source's inputs in FUNDING.
     */
    private BigInteger fundedRuns;
    /**
     * Best proposal so far for the key being expanded; once a funded one is selected, the source
     * scan ends early.
     */
    private Proposal selected;
    private Proposal proposal;
    private boolean outputSupport;
    private boolean comparingSelected;
    private boolean strict;
    private boolean mayMix;
    private boolean mixing;
    /**
     * Set when some unfunded proposal could have been cut to fewer, affordable runs that still
     * lower the deficit. Such a hint for any key raises mixtureOpportunity, which later triggers
     * the mixed-source rerun.
     */
    private boolean partialOpportunity;
    private boolean mixtureOpportunity;
    private boolean comparingMixture;
    private MissingMaterialExpansion<K> improvement;
    private RefillWordPruning<K> pruning;
    private RefillSupplySearch<K> cycleSearch;
    private RefillSourceSearch<K> sourceSearch;
    private boolean sourceSearchDone;
    private boolean sourceSearchEnabled = true;
    private RefillSourceSearch<K> reallocation;
    private boolean reallocationDone;
    private RefillSourceSearch<K> jointSearch;
    private boolean jointSearchDone;
    private boolean pairTried;
    private RefillPairCounts.Choice<K> jointChoice;
    private RefillPairCounts<K> pair;
    /**
     * Set by sourceAlternative. Recipes with batch-sensitive inputs are skipped, the
     * targetProduction terms of restoringProduction() and losesProtectedProduction() are switched
     * off, and a lost production credit ends the run with the original plan.
     */
    private boolean simpleSourcesOnly;
    /**
     * Turned on the first time the finished prefix consumes more target than it makes under
     * forceCraft. From then on proposals may not push targetDelta below zero, and the target is
     * queued again for expansion.
     */
    private boolean protectProductionCredit;
    /**
     * Set for expansions built from bare goals; it lets a proposal raise an input ranked at or
     * above the expanding key when both keys lie in the same producer cycle component.
     */
    private boolean goalConstruction;
    /**
     * Keys whose selected batch already crossed within a cycle; a further crossing through either
     * key is refused.
     */
    private final Set<K> crossedCycle = new HashSet<>();
    /**
     * Recipe id to favour per key, each honoured once; usedSourcePreferences records the keys
     * where it was applied.
     */
    private Map<K, String> preferredSources = Map.of();
    private Set<K> usedSourcePreferences = Set.of();
    private RefillBoundaryDiagnostics<K> diagnostics;
    private RefillPlanningSearch<K> boundarySearch;
    private boolean boundarySearchDone;
    private boolean boundarySearchEnabled = true;
    private boolean cycleSearchEnabled;
    private boolean cycleSearchTried;
    private long improvementStart;
    private long improvementWork;
    private String retainedFailure;
    private List<PlanStep> steps;
    private Map<K, BigInteger> deficits;
    /**
     * Read position while STEPS copies prefix back to front.
     */
    private int prefixIndex;
    /**
     * Bytes reserved on behalf of this instance and not yet released or handed over through
     * takeResultCharge().
     */
    private long memory;
    /**
     * Net change in target amount produced by the prefix batches selected so far.
     */
    private BigInteger targetDelta = BigInteger.ZERO;
    /**
     * Optional precomputed summary of the original steps, letting verification fold it in instead
     * of simulating them again; its reservation is kept in originalSummaryBytes.
     */
    private SequenceSummary<K> originalSummary;
    private long originalSummaryBytes;
    /**
     * Seeds passed on to the boundary search; defaults to the original's seeds.
     */
    private Map<K, Long> requestedSeeds;

    /**
     * Package entry point: no mixing, builds its own producer order, and carries no
     * target-production obligation.
     */
    MissingMaterialExpansion(
            GraphCompiler<K> compiler,
            GraphPlan<K> original,
            Map<K, Long> stock,
            Set<K> external,
            Set<String> excluded,
            boolean forceCraft,
            boolean ignoreTargetStock,
            PlanningBudget budget) {
        this(compiler, original, stock, external, excluded, forceCraft,
                ignoreTargetStock, budget, false, null, BigInteger.ZERO);
    }

    /**
     * Shared constructor; a non-null completedOrder is reused rather than rebuilt and is not
     * closed by this instance.
     */
    private MissingMaterialExpansion(
            GraphCompiler<K> compiler,
            GraphPlan<K> original,
            Map<K, Long> stock,
            Set<K> external,
            Set<String> excluded,
            boolean forceCraft,
            boolean ignoreTargetStock,
            PlanningBudget budget,
            boolean allowMixed,
            RefillProducerOrder<K> completedOrder,
            BigInteger targetProduction) {
        this.compiler = compiler;
        this.original = original;
        this.stock = stock;
        this.external = external;
        this.excluded = excluded;
        this.forceCraft = forceCraft;
        this.ignoreTargetStock = ignoreTargetStock;
        this.budget = budget;
        this.allowMixed = allowMixed;
        this.startedWork = budget.nodes();
        this.targetProduction = targetProduction;
        this.requestedSeeds = original.seeds();
        this.order = completedOrder;
        this.borrowedOrder = completedOrder != null;
        // Without mixing, an original whose short keys all lack producers has nothing to expand.
        // It goes straight to verification when seeds must be preserved, so the seed-startup check
        // still runs, and otherwise straight to pruning with the original as result.
        if (!allowMixed && !hasProducibleMissing(compiler, original)) {
            if (original.preserveSeeds()) {
                this.checkOriginal = true;
            } else {
                this.result = original;
                this.phase = Phase.PRUNE;
            }
        }
    }

    /**
     * Same as the three-argument form, with the target's alternative producers taken into account.
     */
    static <K> boolean needed(
            GraphCompiler<K> compiler,
            GraphPlan<K> plan) {
        return needed(compiler, plan, true);
    }

    /**
     * Expansion is worth running only for an infeasible plan with missing amounts, and then if its
     * steps are not a single batch, if the target has more than one producer (when sourceChoices
     * is set), or if some missing key can be produced. A lone batch whose missing keys have no
     * producer and whose target has one producer is left as is.
     */
    static <K> boolean needed(
            GraphCompiler<K> compiler,
            GraphPlan<K> plan,
            boolean sourceChoices) {
        return !plan.feasible() && !plan.missingExact().isEmpty()
                && (!(plan.steps() instanceof PlanStep.Batch)
                || sourceChoices && compiler.producers(
                plan.target()).size() > 1
                || hasProducibleMissing(compiler, plan));
    }

    /**
     * Labels a still-short plan as terminal under current coverage, with an empty source map;
     * feasible plans and plans with nothing missing come back unchanged.
     */
    static <K> GraphPlan<K> terminalResult(
            GraphPlan<K> plan) {
        return !plan.feasible() && !plan.missingExact().isEmpty()
                ? plan.withMissingSources(
                GraphPlan.MissingSource
                        .TERMINAL_UNDER_CURRENT_COVERAGE,
                Map.of()) : plan;
    }

    /**
     * Builder setting; it only matters if set before step() reaches searchCycles().
     */
    MissingMaterialExpansion<K> refineCycles(boolean enabled) {
        this.cycleSearchEnabled = enabled;
        return this;
    }

    /**
     * Also gates the reallocation, joint and boundary searches, since explainBoundary() checks
     * this flag before each of them.
     */
    MissingMaterialExpansion<K> refineSources(boolean enabled) {
        this.sourceSearchEnabled = enabled;
        return this;
    }

    MissingMaterialExpansion<K> requestedSeeds(
            Map<K, Long> seeds) {
        this.requestedSeeds = seeds;
        return this;
    }

    /**
     * Leaves only the ordinary backward expansion, the source searches (unless disabled
     * separately) and diagnostics: no cycle search and no boundary search.
     */
    MissingMaterialExpansion<K> ordinaryFallback() {
        this.cycleSearchEnabled = false;
        this.boundarySearchEnabled = false;
        return this;
    }

    /**
     * Accepts a summary only for the exact plan instance this expansion started from, before any
     * step has run, and only once. Otherwise the call is ignored and plain verification is used.
     */
    MissingMaterialExpansion<K> reuseSuffix(
            GraphPlan<K> verified,
            SequenceSummary<K> summary) {
        if (verified != original
                || phase != Phase.START
                || summary == null
                || originalSummary != null) {
            return this;
        }
        // Rough size of the summary's three maps: 256 bytes plus 128 per entry. For 10 required, 5
        // delta and 5 peak entries that is 256 + 128 × 20 = 2816 bytes. The summary is declined
        // when this exceeds a sixteenth of the free bytes or cannot be reserved.
        long bytes = 256L + 128L * ((long) summary.required().size()
                + summary.delta().size() + summary.peak().size());
        if (bytes > budget.availableBytes() / 16L
                || !budget.tryReserve(bytes)) {
            return this;
        }
        this.memory += bytes;
        this.originalSummaryBytes = bytes;
        this.originalSummary = summary;
        return this;
    }

    /**
     * Starts from a boundary plan of goals. With force, the target's stock is ignored and its
     * requested amount becomes production the prefix must make, unless the target is external;
     * goalConstruction enables cycle crossing during support checks.
     */
    static <K> MissingMaterialExpansion<K> fromGoals(
            GraphCompiler<K> compiler,
            GraphPlan<K> boundary,
            Map<K, Long> stock,
            Set<K> external,
            boolean force,
            PlanningBudget budget) {
        BigInteger production = force && !external.contains(
                boundary.target())
                ? BigInteger.valueOf(boundary.amount())
                : BigInteger.ZERO;
        MissingMaterialExpansion<K> work = new MissingMaterialExpansion<>(
                compiler, boundary, stock, external, Set.of(), force, force,
                budget, false, null, production);
        work.goalConstruction = true;
        return work;
    }

    /**
     * Builds the boundary plan directly from a request, then wraps it as fromGoals does. The local
     * charge tracks reservations until they are moved into the result's memory; if anything throws
     * first, the finally block returns them to the budget.
     */
    static <K> MissingMaterialExpansion<K> fromRequest(
            GraphCompiler<K> compiler,
            K target,
            long amount,
            Map<K, Long> stock,
            Set<K> external,
            Map<K, Long> seeds,
            Set<String> excluded,
            boolean preserve,
            boolean force,
            PlanningBudget budget) {
        long charge = 0L;
        try {
            Map<K, BigInteger> initial = new LinkedHashMap<>();
            Map<K, BigInteger> missing = new LinkedHashMap<>();
            // 384 bytes are charged per seed entry for the working maps.
            for (Map.Entry<K, Long> entry : seeds.entrySet()) {
                budget.check();
                budget.reserve(384);
                charge += 384;
                initial.put(entry.getKey(),
                        BigInteger.valueOf(entry.getValue()));
            }
            budget.check();
            // The target needs its own entry only when it is not already seeded.
            if (!initial.containsKey(target)) {
                budget.reserve(384);
                charge += 384;
            }
            // The requested amount is added on top of any seed of the target. For example, seeds
            // {T: 1} and amount 3 give T an initial need of 4.
            initial.merge(target, BigInteger.valueOf(amount),
                    BigInteger::add);
            for (Map.Entry<K, BigInteger> entry : initial.entrySet()) {
                budget.check();
                // Under force the target's stock does not count, and external keys never become
                // missing. Continuing the example with 1 T in stock and no force, the gap is 4 − 1
                // = 3, so T is missing 3.
                BigInteger available = force && target.equals(
                        entry.getKey())
                        ? BigInteger.ZERO
                        : PlanningInventory.exactAmount(
                        stock, entry.getKey());
                BigInteger gap = entry.getValue().subtract(available);
                if (gap.signum() > 0 && !external.contains(
                        entry.getKey())) {
                    missing.put(entry.getKey(), gap);
                }
            }
            // The step sequence is empty, so all work must come from prefix batches; the plan is
            // marked missing input whenever any gap exists.
            GraphPlan<K> boundary = new GraphPlan<>(target, amount,
                    preserve, new PlanStep.Sequence(List.of()), Map.of(),
                    initial, seeds, missing,
                    missing.isEmpty()
                            ? GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL
                            : GraphPlan.Result.MISSING_INPUT,
                    budget.nodes(), 0L);
            BigInteger production = force && !external.contains(target)
                    ? BigInteger.valueOf(amount) : BigInteger.ZERO;
            MissingMaterialExpansion<K> result =
                    new MissingMaterialExpansion<>(
                            compiler, boundary, stock, external, excluded,
                            force, force, budget, false, null, production);
            result.goalConstruction = true;
            result.memory += charge;
            // The charge now belongs to the result, so the finally block releases nothing.
            charge = 0L;
            return result;
        } finally {
            budget.release(charge);
        }
    }

    /**
     * Mixed-source rerun sharing a finished producer order; with allowMixed set it skips pruning
     * and boundary explanation, leaving those to its parent.
     */
    static <K> MissingMaterialExpansion<K> alternative(
            GraphCompiler<K> compiler,
            GraphPlan<K> plan,
            Map<K, Long> stock,
            Set<K> external,
            Set<String> excluded,
            boolean force,
            boolean ignoreTargetStock,
            PlanningBudget budget,
            RefillProducerOrder<K> order) {
        return new MissingMaterialExpansion<>(compiler, plan, stock, external,
                excluded, force, ignoreTargetStock, budget, true, order,
                BigInteger.ZERO);
    }

    /**
     * Variant that favours a given recipe per key, once each, and ignores producers with
     * batch-sensitive inputs.
     */
    static <K> MissingMaterialExpansion<K> sourceAlternative(
            GraphCompiler<K> compiler,
            GraphPlan<K> goals,
            Map<K, Long> stock,
            Set<K> external,
            Set<String> excluded,
            boolean force,
            boolean ignoreTargetStock,
            PlanningBudget budget,
            RefillProducerOrder<K> order,
            BigInteger production,
            Map<K, String> preferred) {
        MissingMaterialExpansion<K> work = new MissingMaterialExpansion<>(
                compiler, goals, stock, external, excluded, force,
                ignoreTargetStock, budget, true, order, production);
        work.preferredSources = preferred;
        work.usedSourcePreferences = new HashSet<>();
        work.simpleSourcesOnly = true;
        return work;
    }

    /**
     * Adds a fixed pair attempt: when the choice's key is expanded and its first recipe is still
     * preferred, the two recipes are sized together through RefillPairCounts before the expansion
     * gives up on that key.
     */
    static <K> MissingMaterialExpansion<K> jointAlternative(
            GraphCompiler<K> compiler,
            GraphPlan<K> goals,
            Map<K, Long> stock,
            Set<K> external,
            Set<String> excluded,
            boolean force,
            boolean ignoreTargetStock,
            PlanningBudget budget,
            RefillProducerOrder<K> order,
            BigInteger production,
            RefillPairCounts.Choice<K> choice) {
        MissingMaterialExpansion<K> work = sourceAlternative(compiler, goals,
                stock, external, excluded, force, ignoreTargetStock, budget,
                order, production, Map.of(choice.key(), choice.first().id()));
        work.jointChoice = choice;
        return work;
    }

    /**
     * True if at least one missing key has a producer in the compiler.
     */
    private static <K> boolean hasProducibleMissing(
            GraphCompiler<K> compiler,
            GraphPlan<K> plan) {
        for (K key : plan.missingExact().keySet()) {
            if (!compiler.producers(key).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Advances the expansion by one slice and returns true only when result() is final. Child
     * searches are stepped first, in a fixed order, so at most one of them progresses per call;
     * when one finishes, its result replaces this.result and control passes to the next
     * post-processing stage.
     */
    boolean step() {
        if (boundarySearch != null && !boundarySearchDone) {
            if (!boundarySearch.step()) return false;
            result = boundarySearch.result();
            boundarySearchDone = true;
            return explainBoundary();
        }
        if (diagnostics != null) {
            if (!diagnostics.step()) return false;
            // Diagnostics are the last stage: once they finish, the expansion is done.
            result = diagnostics.result();
            diagnostics.close();
            diagnostics = null;
            return true;
        }
        if (sourceSearch != null && !sourceSearchDone) {
            if (!sourceSearch.step()) return false;
            result = sourceSearch.result();
            sourceSearchDone = true;
            // The source, reallocation and joint searches remain open after finishing;
            // explainBoundary() still reads their completed orders and flags.
            return explainBoundary();
        }
        if (reallocation != null && !reallocationDone) {
            if (!reallocation.step()) return false;
            result = reallocation.result();
            reallocationDone = true;
            return explainBoundary();
        }
        if (jointSearch != null && !jointSearchDone) {
            if (!jointSearch.step()) return false;
            result = jointSearch.result();
            jointSearchDone = true;
            return explainBoundary();
        }
        if (cycleSearch != null) {
            if (!cycleSearch.step()) return false;
            result = cycleSearch.result();
            cycleSearch.close();
            cycleSearch = null;
            return explainBoundary();
        }
        // Pruning gets a real allowance only if at least 512 work remains; otherwise it runs with
        // zero allowance.
        if (phase == Phase.PRUNE) {
            phase = Phase.DONE;
            pruning = new RefillWordPruning<>(
                    result, stock, external, forceCraft, ignoreTargetStock,
                    budget, budget.remainingWork() >= 512L
                    ? pruningAllowance() : 0L)
                    .startupCatalog(compiler.catalog(), excluded);
        }
        if (pruning != null) {
            if (!pruning.step()) return false;
            result = pruning.result();
            pruning.close();
            pruning = null;
            return searchCycles();
        }
        if (improvement != null) return improve();
        if (phase == Phase.RANK) {
            // Once the producer order is ranked, requirements are queued and the inner loop
            // continues on the next call.
            if (!order.step()) return false;
            queueRequirements();
            return false;
        }
        // Sizes two same-input sources as a pair. The pair is dropped, and the single-source scan
        // resumes, when it yields no summary, would lose protected target production, or does not
        // strictly lower the expanding key's deficit while the target's production is not being
        // restored.
        if (phase == Phase.PAIR) {
            if (!pair.step()) return false;
            SequenceSummary<K> summary = pair.summary();
            if (summary == null) {
                pair.close();
                pair = null;
                phase = Phase.SOURCE;
                return false;
            }
            BigInteger delta = targetDelta.add(summary.delta(
                    original.target()));
            if (losesProtectedProduction(delta)) {
                pair.close();
                pair = null;
                phase = Phase.SOURCE;
                return false;
            }
            // What the key must hold before the pair runs: at least the pair's own peak need, and
            // enough that what remains after its net change still meets the current requirement.
            BigInteger need = summary.required(expanding).max(required
                    .getOrDefault(expanding, BigInteger.ZERO)
                    .subtract(summary.delta(expanding)));
            if (!restoringProduction() && deficit(expanding, need, delta)
                    .compareTo(deficit(expanding,
                            required.getOrDefault(
                                    expanding, BigInteger.ZERO),
                            targetDelta)) >= 0) {
                pair.close();
                pair = null;
                phase = Phase.SOURCE;
                return false;
            }
            proposal = new Proposal(pair, delta);
            pair = null;
            // Only keys the pair changes are checked; outputSupport is already true, so
            // inspectSupport() does not start a second pass over outputs.
            keys = summary.delta().keySet().iterator();
            outputSupport = true;
            phase = Phase.SUPPORT;
            return false;
        }
        if (phase == Phase.VERIFY) {
            if (!verification.step()) return false;
            // verifyStartup() may install a new verification and return false, in which case the
            // next call verifies again.
            if (!verifyStartup()) return false;
            if (startupRepairPending || startupRepair != null) {
                repairStartup();
                return false;
            }
            result = candidate;
            phase = Phase.DONE;
            budget.note("missing_expansion",
                    "backward_requirements; prefixes=" + prefix.size()
                            + "; missing_keys=" + result.missingExact()
                            .size());
            // Mixing is tried only from a non-mixed run that saw an affordable partial batch,
            // still ended infeasible and has at least 512 work left.
            if (!allowMixed && mixtureOpportunity
                    && !result.feasible() && budget.remainingWork()
                    >= 512L) {
                verification.close();
                verification = null;
                improvementStart = budget.nodes();
                // Allowance for the rerun: four times the work spent so far, kept between 512 and
                // 8192, and never more than a quarter of what remains. Having spent 1000 with
                // 10000 left gives min(2500, 4000) = 2500.
                improvementWork = Math.min(budget.remainingWork() / 4L,
                        Math.min(MIX_WORK_LIMIT, Math.max(512L, Math.min(
                                MIX_WORK_LIMIT, improvementStart
                                        - startedWork) * 4L)));
                retainedFailure = budget.failureDetail();
                improvement = new MissingMaterialExpansion<>(compiler,
                        original, stock, external, excluded, forceCraft,
                        ignoreTargetStock, budget, true, order,
                        targetProduction);
                return false;
            }
            return complete();
        }

        // Bounded inner loop; it yields early whenever a phase or child needs a dedicated step()
        // call, because advance() handles none of those.
        for (int i = 0; i < OPERATIONS_PER_STEP; i++) {
            budget.check();
            if (advance()) return true;
            if (phase == Phase.RANK || phase == Phase.PAIR
                    || phase == Phase.VERIFY || pruning != null
                    || cycleSearch != null || sourceSearch != null
                    && !sourceSearchDone || reallocation != null
                    && !reallocationDone || jointSearch != null
                    && !jointSearchDone || boundarySearch != null
                    && !boundarySearchDone || diagnostics != null) {
                return false;
            }
        }
        return false;
    }

    /**
     * Checks, once per candidate that preserves seeds, whether the plan spends a producible seed
     * after delivering the target. Returns true when checking is finished and false when it needs
     * another call, including after it installs a re-verification with raised seeds.
     */
    private boolean verifyStartup() {
        if (startupChecked || !candidate.preserveSeeds()) return true;
        if (!startupNeeded) {
            SequenceSummary<K> summary = verification.summary();
            if (startupKeys == null) {
                K target = candidate.target();
                // The target is tested first, since it need not appear among the summary's
                // required keys.
                if (!summary.required().containsKey(target)
                        && SeedStartupGuard.spendsAfterDelivery(summary,
                        target, target, candidate.amount())) {
                    budget.check();
                    if (!external.contains(target)
                            && !compiler.producers(target).isEmpty()) {
                        startupNeeded = true;
                        return false;
                    }
                }
                startupKeys = summary.required().keySet().iterator();
            }
            // Required keys are scanned 24 per call to keep each slice short; startupKeys holds
            // the position between calls.
            for (int i = 0; i < 24 && startupKeys.hasNext(); i++) {
                budget.check();
                K key = startupKeys.next();
                if (SeedStartupGuard.spendsAfterDelivery(summary, key,
                        candidate.target(), candidate.amount())
                        && !external.contains(key)
                        && !compiler.producers(key).isEmpty()) {
                    startupNeeded = true;
                    startupKeys = null;
                    return false;
                }
            }
            if (startupKeys.hasNext()) return false;
            startupKeys = null;
            startupChecked = true;
            return true;
        }
        // Inside a repair child, a plan that keeps every producible key's net change and ending
        // level at least as high as the original's is accepted without running the guard.
        if (!startupRepairAllowed && originalSummary != null
                && preservesStartupBoundary()) {
            startupChecked = true;
            return true;
        }
        if (startupGuard == null) {
            Collection<GraphRecipe<K>> available =
                    compiler.catalog();
            // The guard sees only recipes that are not excluded; filtering reserves 48 bytes per
            // catalog recipe.
            if (!excluded.isEmpty()) {
                reserve(48L * available.size());
                ArrayList<GraphRecipe<K>> allowed =
                        new ArrayList<>();
                for (GraphRecipe<K> recipe : available) {
                    budget.check();
                    if (!excluded.contains(recipe.id())) {
                        allowed.add(recipe);
                    }
                }
                available = allowed;
            }
            startupGuard = new SeedStartupGuard<>(
                    available, verification.summary(), stock,
                    candidate.seeds(), external, candidate.target(),
                    candidate.amount(), budget);
        }
        if (!startupGuard.step()) return false;
        startupChecked = true;
        // A guard that reports no lost seeds ends the check with the candidate unchanged.
        if (startupGuard.lost().isEmpty()) {
            startupGuard.close();
            startupGuard = null;
            return true;
        }
        SequenceSummary<K> summary = verification.summary();
        reserve(256L + 192L * ((long) candidate.initialExact().size()
                + candidate.seeds().size()
                + startupGuard.lost().size()));
        LinkedHashMap<K, Long> seeds =
                new LinkedHashMap<>(candidate.seeds());
        LinkedHashMap<K, BigInteger> initial =
                new LinkedHashMap<>(candidate.initialExact());
        LinkedHashMap<K, BigInteger> missing =
                new LinkedHashMap<>(candidate.missingExact());
        for (Map.Entry<K, Long> entry
                : startupGuard.lost().entrySet()) {
            budget.check();
            K key = entry.getKey();
            // Each lost seed raises the seed to the larger of the two amounts; for the target, the
            // goal also includes the delivered amount.
            seeds.merge(key, entry.getValue(), Math::max);
            BigInteger goal = BigInteger.valueOf(
                    seeds.get(key));
            if (key.equals(candidate.target())) {
                goal = goal.add(BigInteger.valueOf(
                        candidate.amount()));
            }
            // Starting need is the larger of the summary's own requirement and the goal minus the
            // plan's net change. With goal 5, required 2 and delta −1, the need is max(2, 6) = 6.
            BigInteger need = summary.required(key).max(goal
                    .subtract(summary.delta(key)));
            initial.merge(key, need, BigInteger::max);
            BigInteger gap = missing(key, need);
            if (!external.contains(key) && gap.signum() > 0) {
                missing.merge(key, gap, BigInteger::max);
            }
            if (!startupRepairAllowed || gap.signum() <= 0) continue;
            // A repair is scheduled only when some producer of the key both consumes and net-gains
            // it, has no batch-sensitive inputs, is not excluded and is the very recipe already
            // bound under its id in the candidate.
            for (GraphRecipe<K> producer : compiler.producers(key)) {
                budget.check();
                if (producer.inputs().getOrDefault(key, 0L) > 0
                        && gain(producer, key).signum() > 0
                        && !producer.batchSensitiveInputs()
                        && !excluded.contains(producer.id())
                        && producer.equals(
                        candidate.recipes().get(producer.id()))) {
                    reserve(64L);
                    startupRepairKeys.add(key);
                    startupRepairPending = true;
                    break;
                }
            }
        }
        startupGuard.close();
        startupGuard = null;
        // The candidate keeps its steps but now carries the raised seeds and initial needs, and is
        // marked missing seed when any gap remains; missing sources are carried over from the
        // previous candidate.
        candidate = new GraphPlan<>(candidate.target(),
                candidate.amount(), true, candidate.steps(),
                candidate.recipes(), initial, seeds, missing,
                missing.isEmpty()
                        ? GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL
                        : GraphPlan.Result.MISSING_SEED,
                budget.nodes(), candidate.planningNanos())
                .withMissingSourcesFrom(candidate);
        // The funded copy drops missing amounts so verification simulates the steps as if every
        // need were met; its summary is folded onto the existing one.
        GraphPlan<K> funded = new GraphPlan<>(
                candidate.target(), candidate.amount(), true,
                candidate.steps(), candidate.recipes(), initial, seeds,
                Map.of(), GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL,
                budget.nodes(), candidate.planningNanos());
        verification.close();
        verification = PlanVerification.refillFolded(funded, budget,
                candidate.steps(), summary);
        // startupChecked is already true, so after this re-verification the next call returns true
        // at once.
        return false;
    }

    /**
     * For each producible, non-external key in the candidate's summary, the candidate's net change
     * must not be lower than the original's, and its starting level (stock or initial need,
     * whichever is larger) plus net change must not fall below the original's. With stock 2,
     * original initial 5 and delta −3 the original ends at 2; a candidate with initial 4 and delta
     * −1 ends at 3 and passes.
     */
    private boolean preservesStartupBoundary() {
        SequenceSummary<K> summary = verification.summary();
        for (Map.Entry<K, BigInteger> entry
                : summary.delta().entrySet()) {
            budget.check();
            K key = entry.getKey();
            if (external.contains(key)
                    || compiler.producers(key).isEmpty()) {
                continue;
            }
            if (entry.getValue().compareTo(
                    originalSummary.delta(key)) < 0) {
                return false;
            }
            BigInteger have = PlanningInventory.exactAmount(
                    stock, key);
            BigInteger before = have.max(original.initialExact()
                    .getOrDefault(key, BigInteger.ZERO))
                    .add(originalSummary.delta(key));
            BigInteger after = have.max(candidate.initialExact()
                    .getOrDefault(key, BigInteger.ZERO))
                    .add(entry.getValue());
            if (after.compareTo(before) < 0) return false;
        }
        return true;
    }

    /**
     * Runs the seed repair child within its own work allowance. The raised-seed candidate is
     * stored as result first, so it stands whatever the repair does.
     */
    private void repairStartup() {
        if (startupRepairPending) {
            result = candidate;
        }
        try {
            budget.checkpoint();
            if (startupRepairPending) {
                startupRepairPending = false;
                startupRepairStart = budget.nodes();
                // Allowance: 64 work per bound recipe, kept between 8192 and 65536, while leaving
                // 512 of the remaining budget. With 200 recipes and 5000 remaining, min(4488,
                // 12800) = 4488. Below 512 no child is started and the raised-seed candidate
                // stands.
                startupRepairWork = Math.min(Math.max(0L,
                        budget.remainingWork() - 512L), Math.min(
                        65536L, Math.max(8192L, 64L * candidate
                                .recipes().size())));
                startupRepairFailure = budget.failureDetail();
                if (startupRepairWork < 512L) return;
                startupRepair = new MissingMaterialExpansion<>(
                        compiler, candidate, stock, external, excluded,
                        forceCraft, ignoreTargetStock, budget, true,
                        order, BigInteger.ZERO);
                // The child may not repair seeds itself, skips cycle, boundary and source
                // searches, and folds the parent's verified summary.
                startupRepair.startupRepairAllowed = false;
                startupRepair.ordinaryFallback()
                        .refineSources(false)
                        .reuseSuffix(candidate,
                                verification.summary());
            }
            if (budget.nodes() - startupRepairStart
                    >= startupRepairWork) {
                finishStartupRepair(false);
                return;
            }
            if (!startupRepair.step()) return;
            GraphPlan<K> repaired = startupRepair.result();
            boolean improved = false;
            // The repair is accepted only if it lowers the missing amount of some repair key,
            // raises no producible key's missing amount, and finishes within the allowance.
            for (K key : startupRepairKeys) {
                budget.check();
                improved |= repaired.missingExact().getOrDefault(key,
                        BigInteger.ZERO).compareTo(candidate
                        .missingExact().getOrDefault(key,
                        BigInteger.ZERO)) < 0;
            }
            for (Map.Entry<K, BigInteger> entry
                    : repaired.missingExact().entrySet()) {
                budget.check();
                if (budget.nodes() - startupRepairStart
                        >= startupRepairWork
                        || !compiler.producers(entry.getKey())
                        .isEmpty() && entry.getValue().compareTo(
                        candidate.missingExact().getOrDefault(
                                entry.getKey(), BigInteger.ZERO))
                        > 0) {
                    improved = false;
                    break;
                }
            }
            finishStartupRepair(improved);
        } catch (PlanningBudget.Exhausted limit) {
            startupRepairPending = false;
            if (startupRepairFailure != null) {
                budget.failureDetail(startupRepairFailure);
            }
            finishStartupRepair(false);
        }
    }

    /**
     * On acceptance the child's candidate, memory charge and verification move to this instance;
     * the child's field is cleared first, so closing the child does not close the adopted
     * verification.
     */
    private void finishStartupRepair(boolean accept) {
        if (startupRepair == null) return;
        if (accept) {
            candidate = startupRepair.result();
            startupRepair.releaseOriginalSummary();
            memory += startupRepair.takeResultCharge();
            verification.close();
            verification = startupRepair.verification;
            startupRepair.verification = null;
        }
        startupRepair.close();
        startupRepair = null;
        budget.note("fallback_seed_repair",
                (accept ? "accepted" : "retained_safe_boundary") + "; work="
                        + (budget.nodes() - startupRepairStart));
    }

    /**
     * One unit of the state machine. Returns true only when the expansion has finished; a phase
     * that starts a child leaves that phase set so step() stops its loop.
     */
    private boolean advance() {
        switch (phase) {
            case START:
                // The original is verified as is, with its missing amounts treated as funded, so
                // the seed-startup check can still run.
                if (checkOriginal) {
                    candidate = original;
                    GraphPlan<K> funded = GraphPlan.ownedRefill(
                            original, original.steps(), original.recipes(),
                            original.initialExact(), Map.of(),
                            GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL,
                            budget.nodes());
                    verification = originalSummary == null
                            ? PlanVerification.refill(funded, budget)
                            : PlanVerification.refillFolded(
                            funded, budget, original.steps(),
                            originalSummary);
                    phase = Phase.VERIFY;
                    break;
                }
                // Reservation for copying initial needs and recipe bindings into the working maps.
                reserve(256L + 128L * original.initialExact().size() + 96L
                        * original.recipes().size());
                entries = original.initialExact().entrySet().iterator();
                phase = Phase.REQUIREMENTS;
                break;
            case REQUIREMENTS:
                if (entries.hasNext()) {
                    Map.Entry<K, BigInteger> entry = entries.next();
                    required.put(entry.getKey(), entry.getValue());
                } else {
                    entries = null;
                    bindings = original.recipes().entrySet().iterator();
                    phase = Phase.RECIPES;
                }
                break;
            case RECIPES:
                if (bindings.hasNext()) {
                    Map.Entry<String, GraphRecipe<K>> entry =
                            bindings.next();
                    recipes.put(entry.getKey(), entry.getValue());
                } else {
                    bindings = null;
                    // A borrowed order is already ranked, so requirements are queued at once;
                    // otherwise the order is built here and ranked in RANK.
                    if (order == null) {
                        order = new RefillProducerOrder<>(
                                compiler, original.missingExact().keySet(),
                                external, excluded, budget);
                        phase = Phase.RANK;
                    } else {
                        queueRequirements();
                    }
                }
                break;
            case QUEUE:
                if (keys.hasNext()) {
                    enqueue(keys.next());
                } else {
                    keys = null;
                    phase = Phase.SELECT;
                }
                break;
            case SELECT:
                // No keys left to expand. Without prefix batches and seed preservation, the
                // original is already the answer.
                if (pending.isEmpty()) {
                    if (prefix.isEmpty() && !original.preserveSeeds()) {
                        result = original;
                        return complete();
                    }
                    // Under forceCraft the finished prefix consumed more target than it produced.
                    // A simple-source alternative returns the original; otherwise one retry
                    // expands the target with production protection on, and a second loss, or
                    // failing to queue the target, is an error.
                    if (forceCraft && targetDelta.signum() < 0) {
                        if (simpleSourcesOnly) {
                            result = original;
                            phase = Phase.DONE;
                            return true;
                        }
                        if (!protectProductionCredit) {
                            protectProductionCredit = true;
                            enqueue(original.target());
                            if (!pending.isEmpty()) break;
                        }
                        throw new IllegalStateException(
                                "Refill lost verified production credit");
                    }
                    steps = new ArrayList<>();
                    prefixIndex = prefix.size();
                    phase = Phase.STEPS;
                    break;
                }
                // Highest-ranked key first. A key whose deficit was already closed by later
                // choices is dropped, as is one without sources.
                expanding = pending.remove();
                queued.remove(expanding);
                if (deficit(expanding, required.getOrDefault(expanding,
                        BigInteger.ZERO), targetDelta).signum() == 0) break;
                RefillProducerOrder<K>.Node node = order.get(expanding);
                if (node == null || node.sources.isEmpty()) break;
                sources = node.sources.iterator();
                mayMix = false;
                mixing = false;
                partialOpportunity = false;
                pairTried = false;
                phase = Phase.SOURCE;
                // Exactly two distinct producers with identical input keys, both ordinary for this
                // key and consistent with existing bindings, are first sized together as a pair
                // before single sources are tried.
                if (node.sources.size() == 2) {
                    GraphRecipe<K> a = node.sources.get(0).recipe;
                    GraphRecipe<K> b = node.sources.get(1).recipe;
                    if (!a.id().equals(b.id())
                            && RefillBatchCounts.ordinary(a, expanding)
                            && RefillBatchCounts.ordinary(b, expanding)
                            && a.inputs().keySet().equals(b.inputs().keySet())
                            && (recipes.get(a.id()) == null
                            || recipes.get(a.id()).equals(a))
                            && (recipes.get(b.id()) == null
                            || recipes.get(b.id()).equals(b))) {
                        pair = RefillPairCounts.sameInput(
                                new RefillPairCounts.Choice<>(expanding, a, b),
                                deficit(expanding, required.getOrDefault(
                                        expanding, BigInteger.ZERO),
                                        targetDelta), budget);
                        phase = Phase.PAIR;
                    }
                }
                break;
            case SOURCE:
                // A plateau count computed for the previous source is proposed before the next
                // source is read.
                if (plateauRuns != null) {
                    BigInteger runs = plateauRuns;
                    plateauRuns = null;
                    beginProposal(runs);
                    break;
                }
                // After every source has been tried unmixed, a mixing pass rescans them once,
                // provided mixing is allowed, a reason for it was seen, nothing funded was
                // selected, and the selection is not an exact same-input pair.
                if (allowMixed && !mixing && mayMix
                        && (selected == null || !selected.funded)
                        && (selected == null || selected.pair == null
                        || !selected.pair.exactSameInput())
                        && !sources.hasNext()) {
                    mixing = true;
                    sources = order.get(expanding).sources.iterator();
                    break;
                }
                if (selected != null && selected.funded
                        || !sources.hasNext()) {
                    // For a joint alternative the fixed pair is tried once, when its key is being
                    // expanded, its first recipe is still preferred and both recipes are allowed
                    // and either unbound or bound to themselves.
                    if ((selected == null || !selected.funded)
                            && !pairTried && jointChoice != null
                            && expanding.equals(jointChoice.key())
                            && preferred(expanding, jointChoice.first())) {
                        pairTried = true;
                        GraphRecipe<K> first = jointChoice.first();
                        GraphRecipe<K> second = jointChoice.second();
                        if (!excluded.contains(first.id())
                                && !excluded.contains(second.id())
                                && (recipes.get(first.id()) == null
                                || recipes.get(first.id()).equals(first))
                                && (recipes.get(second.id()) == null
                                || recipes.get(second.id()).equals(second))) {
                            pair = new RefillPairCounts<>(jointChoice, key ->
                                    deficit(key, required.getOrDefault(
                                            key, BigInteger.ZERO),
                                            targetDelta), budget);
                            phase = Phase.PAIR;
                            break;
                        }
                    }
                    // A partial-run hint only counts when no funded selection was reached.
                    mixtureOpportunity |= partialOpportunity
                            && (selected == null || !selected.funded);
                    sources = null;
                    source = null;
                    // With no proposal the key stays short and the next pending key is taken.
                    if (selected == null) {
                        phase = Phase.SELECT;
                    } else {
                        reserve(160L + 128L * selected.ports());
                        targetDelta = selected.delta;
                        entries = selected.needs.entrySet().iterator();
                        phase = Phase.APPLY;
                    }
                    break;
                }
                source = sources.next().recipe;
                if (simpleSourcesOnly
                        && source.batchSensitiveInputs()) {
                    break;
                }
                GraphRecipe<K> existing = recipes.get(source.id());
                if (existing != null && !existing.equals(source)) break;
                // Runs needed to close the deficit, rounded up. A deficit of 7 with a net gain of
                // 3 per run gives 3 runs.
                BigInteger count = CheckedAmounts.ceilDiv(deficit(
                        expanding, required.getOrDefault(expanding,
                                        BigInteger.ZERO), targetDelta),
                        gain(source, expanding));
                // The mixing pass proposes one run fewer than full, further limited by what each
                // input can fund; single-run counts are skipped.
                if (mixing) {
                    if (count.compareTo(BigInteger.ONE) <= 0) break;
                    fundedRuns = count.subtract(BigInteger.ONE);
                    keys = source.inputs().keySet().iterator();
                    phase = Phase.FUNDING;
                    break;
                }
                // Mixing is worth considering later only when several runs are needed, there is
                // stock to draw on and the key has another source.
                mayMix |= count.compareTo(BigInteger.ONE) > 0
                        && !stock.isEmpty()
                        && order.get(expanding).sources.size() > 1;
                // When one run needs more of the key than is available, a second count is proposed
                // on the next pass through SOURCE.
                BigInteger plateau = plateau(source, expanding, count);
                plateauRuns = plateau.equals(count) ? null : plateau;
                beginProposal(count);
                break;
            case FUNDING:
                // Each input lowers the affordable run count; the scan stops early once it reaches
                // zero.
                if (fundedRuns.signum() > 0 && keys.hasNext()) {
                    K key = keys.next();
                    fundedRuns = limitFunding(key, fundedRuns,
                            deficit(key, required.getOrDefault(key,
                                            BigInteger.ZERO), targetDelta));
                }
                if (fundedRuns.signum() == 0 || !keys.hasNext()) {
                    keys = null;
                    phase = Phase.SOURCE;
                    BigInteger runs = fundedRuns;
                    fundedRuns = null;
                    if (runs.signum() > 0) beginProposal(runs);
                }
                break;
            case SUPPORT:
                inspectSupport();
                break;
            case COMPARE:
                compare();
                break;
            case APPLY:
                // Applying a selection rewrites required to the proposal's needs; a need of zero
                // drops the key, and every touched key is queued again if it now has a deficit.
                if (entries.hasNext()) {
                    Map.Entry<K, BigInteger> entry = entries.next();
                    if (entry.getValue().signum() == 0) {
                        required.remove(entry.getKey());
                    } else {
                        required.put(entry.getKey(), entry.getValue());
                    }
                    enqueue(entry.getKey());
                } else {
                    if (selected.crossedCycle
                            && !crossedCycle.contains(expanding)) {
                        reserve(64L);
                        crossedCycle.add(expanding);
                    }
                    // Applying a preferred recipe uses up that key's preference.
                    if (preferred(expanding, selected.recipe)) {
                        reserve(64L);
                        usedSourcePreferences.add(expanding);
                    }
                    recipes.put(selected.recipe.id(), selected.recipe);
                    // A pair binds both recipes and contributes its combined word; a single source
                    // contributes a batch of the chosen runs.
                    if (selected.pair != null) {
                        GraphRecipe<K> second = selected.pair.choice().second();
                        recipes.put(second.id(), second);
                        prefix.add(selected.pair.word());
                    } else {
                        prefix.add(PlanStep.batch(selected.recipe.id(),
                                selected.runs));
                    }
                    selected.close();
                    selected = null;
                    entries = null;
                    phase = Phase.SELECT;
                }
                break;
            case STEPS:
                // The prefix is emitted from last chosen to first, then the original steps,
                // reversing the backward order in which batches were added.
                if (prefixIndex > 0) {
                    steps.add(prefix.get(--prefixIndex));
                } else {
                    steps.add(original.steps());
                    deficits = new LinkedHashMap<>();
                    entries = required.entrySet().iterator();
                    phase = Phase.DEFICITS;
                }
                break;
            case DEFICITS:
                if (entries.hasNext()) {
                    Map.Entry<K, BigInteger> entry = entries.next();
                    // Remaining shortfall per key after stock; external keys are never short.
                    BigInteger value = missing(entry.getKey(),
                            entry.getValue());
                    if (value.signum() > 0) {
                        deficits.put(entry.getKey(), value);
                    }
                } else {
                    entries = null;
                    phase = Phase.PUBLISH;
                }
                break;
            case PUBLISH:
                // The candidate reports feasible only when no deficit remains; otherwise it keeps
                // the original's result kind.
                candidate = GraphPlan.ownedRefill(original,
                        FrozenPlanSteps.owned(steps), recipes, required,
                        deficits, deficits.isEmpty()
                                ? GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL
                                : original.result(), budget.nodes());
                GraphPlan<K> funded = GraphPlan.ownedRefill(
                        candidate, candidate.steps(), candidate.recipes(),
                        candidate.initialExact(), Map.of(),
                        GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL,
                        budget.nodes());
                // Verification floor: 2048 work past the start, saturating at Long.MAX_VALUE
                // instead of overflowing.
                long floor = startedWork > Long.MAX_VALUE - 2048L
                        ? Long.MAX_VALUE : startedWork + 2048L;
                // A repair child always folds the parent's summary; otherwise the summary is
                // dropped when less work than the floor has been spent so far.
                if (!startupRepairAllowed && originalSummary != null) {
                    verification = PlanVerification.refillFolded(
                            funded, budget, original.steps(),
                            originalSummary);
                } else {
                    if (budget.nodes() < floor) {
                        releaseOriginalSummary();
                    }
                    verification = originalSummary == null
                            ? PlanVerification.refillAfterWork(
                            funded, budget, floor)
                            : PlanVerification.refillAfterWork(
                            funded, budget, floor, original.steps(),
                            originalSummary);
                }
                phase = Phase.VERIFY;
                break;
            case DONE:
                return true;
            default:
                // Reached only for RANK, PAIR, VERIFY or PRUNE, which step() handles itself.
                throw new IllegalStateException(
                        "Child continuation must use its own slice");
        }
        return false;
    }

    /**
     * Marks the expansion done and starts post-processing. A non-mixed infeasible result is pruned
     * first when 512 work remains, reusing the verification summary only if the verified candidate
     * is the result; otherwise the cycle search or boundary explanation follows.
     */
    private boolean complete() {
        if (verification == null) {
            // With no verification holding it, the summary's bytes are returned before
            // post-processing.
            releaseOriginalSummary();
        }
        phase = Phase.DONE;
        if (!allowMixed && !result.feasible()
                && budget.remainingWork() >= 512L) {
            SequenceSummary<K> known = verification != null
                    && candidate == result
                    ? verification.summary() : null;
            pruning = new RefillWordPruning<>(result, stock, external,
                    forceCraft, ignoreTargetStock, budget,
                    pruningAllowance(), known)
                    .startupCatalog(compiler.catalog(), excluded);
            return false;
        }
        return searchCycles();
    }

    /**
     * The cycle trade-off search runs at most once, and needs a producer order, an infeasible
     * result and 4096 remaining work.
     */
    private boolean searchCycles() {
        if (cycleSearchEnabled && !cycleSearchTried
                && order != null
                && !result.feasible() && budget.remainingWork() >= 4096L) {
            cycleSearchTried = true;
            cycleSearch = new RefillSupplySearch<>(result, order, stock,
                    external, forceCraft, ignoreTargetStock, budget)
                    .tradeoffs(compiler, excluded);
            return false;
        }
        return explainBoundary();
    }

    /**
     * Walks the post-processing chain for a non-mixed infeasible result with missing keys,
     * starting at most one search per call and returning false so step() drives it. Each stage is
     * created once; when it finishes, step() calls back here and the null checks move on. The
     * order is source search, reallocation, joint search, boundary search, then diagnostics, and
     * later stages use the most recent completed producer order.
     */
    private boolean explainBoundary() {
        if (!allowMixed && !result.feasible()
                && !result.missingExact().isEmpty()) {
            if (sourceSearchEnabled && sourceSearch == null
                    && result.alternatives().isEmpty()
                    && budget.remainingWork() >= 512L) {
                sourceSearch = new RefillSourceSearch<>(compiler,
                        result, stock, external, excluded, forceCraft,
                        ignoreTargetStock, budget);
                return false;
            }
            RefillProducerOrder<K> diagnosticOrder =
                    sourceSearch == null ? null
                            : sourceSearch.completedOrder();
            if (sourceSearchEnabled && reallocation == null
                    && sourceSearch != null
                    && sourceSearch.mayReallocate()
                    && result.alternatives().isEmpty()
                    && budget.remainingWork() >= 512L) {
                reallocation = RefillSourceSearch.reallocate(
                        compiler, result, stock, external, excluded,
                        forceCraft, ignoreTargetStock, budget,
                        diagnosticOrder);
                return false;
            }
            if (reallocation != null
                    && reallocation.completedOrder() != null) {
                diagnosticOrder = reallocation.completedOrder();
            }
            if (sourceSearchEnabled && jointSearch == null
                    && sourceSearch != null
                    && (sourceSearch.mayJoint()
                    || reallocation != null
                    && reallocation.mayJoint())
                    && result.alternatives().isEmpty()
                    && budget.remainingWork() >= 512L) {
                jointSearch = RefillSourceSearch.joint(
                        compiler, result, stock, external, excluded,
                        forceCraft, ignoreTargetStock, budget,
                        diagnosticOrder);
                return false;
            }
            if (jointSearch != null
                    && jointSearch.completedOrder() != null) {
                diagnosticOrder = jointSearch.completedOrder();
            }
            if (boundarySearchEnabled && sourceSearchEnabled
                    && boundarySearch == null
                    && budget.remainingWork() >= 4096L
                    && hasProducibleMissing(compiler, result)) {
                boundarySearch = new RefillPlanningSearch<>(compiler,
                        result, diagnosticOrder == null ? order
                        : diagnosticOrder, stock, external, excluded,
                        forceCraft, ignoreTargetStock, budget)
                        .retainTrades(cycleSearchEnabled)
                        .requestedSeeds(requestedSeeds);
                return false;
            }
            if (diagnosticOrder != null) {
                diagnostics = new RefillBoundaryDiagnostics<>(result,
                        compiler, diagnosticOrder, budget);
                return false;
            }
            // With no order at all, the result is only labelled terminal.
            if (order == null) {
                result = terminalResult(result);
                return true;
            }
            diagnostics = new RefillBoundaryDiagnostics<>(result,
                    compiler, order, budget);
            return false;
        }
        // Feasible results, results with nothing missing and mixed reruns need no explanation.
        return true;
    }

    /**
     * Four times the work spent since construction, kept between 512 and 8192, capped at a quarter
     * of the remaining work. After 3000 work with 20000 left: min(8192, 3000 × 4) = 8192, then
     * min(5000, 8192) = 5000.
     */
    private long pruningAllowance() {
        return Math.min(budget.remainingWork() / 4L,
                Math.min(MIX_WORK_LIMIT, Math.max(512L, Math.min(
                        MIX_WORK_LIMIT, budget.nodes() - startedWork) * 4L)));
    }

    /**
     * The comparator is reversed, so the queue pops the highest rank first.
     */
    private void queueRequirements() {
        pending = new PriorityQueue<>(Comparator.comparingInt(order::rank)
                .reversed());
        keys = required.keySet().iterator();
        phase = Phase.QUEUE;
    }

    /**
     * Runs the mixed rerun within its allowance, then compares its missing amounts key by key. The
     * rerun wins only if no key is shorter than in result and either fewer keys are short or one
     * key is strictly less short. Result {A: 5, B: 2} against rerun {A: 3} is accepted.
     */
    private boolean improve() {
        try {
            budget.checkpoint();
            if (budget.nodes() - improvementStart >= improvementWork) {
                return finishImprovement(false);
            }
            if (!comparingMixture) {
                if (improvement.step()) {
                    candidate = improvement.result();
                    keys = candidate.missingExact().keySet().iterator();
                    strict = candidate.missingExact().size()
                            < result.missingExact().size();
                    comparingMixture = true;
                }
                return false;
            }
            for (int i = 0; i < OPERATIONS_PER_STEP; i++) {
                if (!keys.hasNext()) {
                    return finishImprovement(strict);
                }
                budget.check();
                K key = keys.next();
                int comparison = candidate.missingExact().get(key)
                        .compareTo(result.missingExact().getOrDefault(
                                key, BigInteger.ZERO));
                if (comparison > 0) {
                    return finishImprovement(false);
                }
                strict |= comparison < 0;
            }
            return false;
        } catch (PlanningBudget.Exhausted limit) {
            // Exhaustion during the rerun restores the failure detail saved before it began and
            // keeps the original result.
            budget.failureDetail(retainedFailure);
            return finishImprovement(false);
        }
    }

    /**
     * On acceptance the rerun's memory charge moves here. candidate is reset to result either way,
     * then completion continues as for a plan without a rerun.
     */
    private boolean finishImprovement(boolean accept) {
        if (accept) {
            result = candidate;
            memory += improvement.takeResultCharge();
        }
        improvement.close();
        improvement = null;
        keys = null;
        candidate = result;
        budget.note("missing_mix",
                (accept ? "accepted" : "retained_original") + "; work="
                        + (budget.nodes() - improvementStart));
        return complete();
    }

    /**
     * Proposes running the current source for the given runs. It is dropped if it would lose
     * protected target production or, unless the target is being restored, fail to lower the
     * expanding key's deficit. The reservation is held by the proposal and released when it is
     * closed.
     */
    private void beginProposal(BigInteger runs) {
        BigInteger nextDelta = targetDelta.add(gain(source,
                original.target()).multiply(runs));
        if (losesProtectedProduction(nextDelta)) return;
        BigInteger old = deficit(expanding, required.getOrDefault(
                expanding, BigInteger.ZERO), targetDelta);
        if (!restoringProduction() && deficit(expanding,
                before(source, expanding, runs), nextDelta)
                .compareTo(old) >= 0) {
            return;
        }
        proposal = new Proposal(source, runs, nextDelta);
        // 192 bytes plus 128 per input and output port; a recipe with two inputs and one output
        // reserves 576.
        long bytes = 192L + 128L * ((long) source.inputs().size()
                + source.outputs().size());
        budget.reserve(bytes);
        proposal.bytes = bytes;
        keys = source.inputs().keySet().iterator();
        outputSupport = false;
        phase = Phase.SUPPORT;
    }

    /**
     * Checks one touched key per call: inputs first, then outputs that are not also inputs. For
     * each it records the need before the batch and marks the proposal unfunded when that key's
     * deficit would grow.
     */
    private void inspectSupport() {
        if (!keys.hasNext() && !outputSupport) {
            keys = proposal.recipe.outputs().keySet().iterator();
            outputSupport = true;
        }
        if (!keys.hasNext()) {
            finishSupport();
            return;
        }
        K input = keys.next();
        if (proposal.pair != null || !outputSupport
                || !proposal.recipe.inputs().containsKey(input)) {
            BigInteger need = proposal.pair == null
                    ? before(proposal.recipe, input, proposal.runs)
                    : proposal.pair.summary().required(input).max(
                    required.getOrDefault(input, BigInteger.ZERO)
                            .subtract(proposal.pair.summary()
                                    .delta(input)));
            proposal.needs.put(input, need);
            BigInteger previous = deficit(input, required.getOrDefault(
                    input, BigInteger.ZERO), targetDelta);
            BigInteger next = deficit(input, need, proposal.delta);
            // An unfunded proposal still trims its partial run count to what this key can fund.
            if (next.compareTo(previous) > 0) {
                proposal.funded = false;
                if (proposal.partialRuns != null
                        && proposal.partialRuns.signum() > 0) {
                    proposal.partialRuns = limitFunding(input,
                            proposal.partialRuns, previous);
                }
                // Raising a key ranked at or above the expanding one is refused, except for a
                // preferred recipe, while restoring production, or when goal construction crosses
                // between two different keys of one cycle component and neither key has crossed
                // before.
                if (order.rank(input) >= order.rank(expanding)
                        && !preferred(expanding, proposal.recipe)
                        && !restoringProduction()) {
                    RefillProducerOrder<K>.Node from =
                            order.get(expanding);
                    RefillProducerOrder<K>.Node to = order.get(input);
                    if (!goalConstruction || from == null || to == null
                            || !from.cycle
                            || from.componentId != to.componentId
                            || input.equals(expanding)
                            || crossedCycle.contains(expanding)
                            || crossedCycle.contains(input)) {
                        finishComparison(false);
                        return;
                    }
                    proposal.crossedCycle = true;
                }
            }
        }
        // The pass switch and completion are repeated here so the last key ends the support check
        // in the same call.
        if (!keys.hasNext() && !outputSupport) {
            keys = proposal.recipe.outputs().keySet().iterator();
            outputSupport = true;
        }
        if (!keys.hasNext()) finishSupport();
    }

    /**
     * Flags a partial opportunity, then decides against the current selection. A funded proposal
     * replaces an unfunded selection; a preferred pair or a difference in preference decides
     * between unfunded ones; under forceCraft a proposal producing less target loses; otherwise
     * needs are compared key by key.
     */
    private void finishSupport() {
        if (!allowMixed && !proposal.funded
                && proposal.partialRuns != null
                && proposal.partialRuns.signum() > 0
                && deficit(expanding, before(source, expanding,
                proposal.partialRuns), targetDelta.add(gain(source,
                original.target()).multiply(proposal.partialRuns)))
                .compareTo(deficit(expanding, required.getOrDefault(
                                expanding, BigInteger.ZERO), targetDelta))
                        < 0) {
            partialOpportunity = true;
        }
        if (selected == null || !selected.funded && proposal.funded) {
            finishComparison(true);
        } else if (!selected.funded && proposal.pair != null
                && preferred(expanding, proposal.recipe)) {
            finishComparison(true);
        } else if (!selected.funded && preferred(expanding,
                proposal.recipe) != preferred(expanding,
                selected.recipe)) {
            finishComparison(preferred(expanding, proposal.recipe));
        } else if (forceCraft
                && proposal.delta.compareTo(selected.delta) < 0) {
            finishComparison(false);
        } else {
            strict = false;
            comparingSelected = false;
            keys = proposal.needs.keySet().iterator();
            phase = Phase.COMPARE;
        }
    }

    /**
     * The proposal wins only if no key needs more than under the selection and at least one needs
     * less. Keys of the proposal are read first, then keys present only in the selection; a key
     * absent from one side falls back to the current requirement.
     */
    private void compare() {
        if (!keys.hasNext() && !comparingSelected) {
            keys = selected.needs.keySet().iterator();
            comparingSelected = true;
        }
        if (!keys.hasNext()) {
            finishComparison(strict);
            return;
        }
        K key = keys.next();
        if (!comparingSelected || !proposal.needs.containsKey(key)) {
            int comparison = proposal.need(key).compareTo(
                    selected.need(key));
            if (comparison > 0) {
                finishComparison(false);
                return;
            }
            strict |= comparison < 0;
        }
        if (!keys.hasNext() && !comparingSelected) {
            keys = selected.needs.keySet().iterator();
            comparingSelected = true;
        }
        if (!keys.hasNext()) finishComparison(strict);
    }

    /**
     * The losing proposal is closed to return its reservation; either way scanning continues at
     * the next source.
     */
    private void finishComparison(boolean accept) {
        if (accept) {
            if (selected != null) selected.close();
            selected = proposal;
        } else {
            proposal.close();
        }
        proposal = null;
        keys = null;
        phase = Phase.SOURCE;
    }

    /**
     * A preference applies to a key at most once.
     */
    private boolean preferred(
            K key,
            GraphRecipe<K> recipe) {
        return recipe.id().equals(preferredSources.get(key))
                && !usedSourcePreferences.contains(key);
    }

    /**
     * True while the target itself is being expanded to recover production: either protection is
     * on and the prefix consumes more target than it makes, or the required target production is
     * not yet met. While true, target proposals need not lower its deficit and may raise
     * higher-ranked inputs.
     */
    private boolean restoringProduction() {
        return expanding.equals(original.target())
                && (protectProductionCredit && targetDelta.signum() < 0
                || !simpleSourcesOnly
                && targetProduction.signum() > 0
                && targetDelta.compareTo(targetProduction) < 0);
    }

    /**
     * True when a step would take the prefix's target delta negative under protection, or would
     * drop it back below the required production after it had been reached.
     */
    private boolean losesProtectedProduction(BigInteger next) {
        return protectProductionCredit && next.signum() < 0
                || !simpleSourcesOnly && targetProduction.signum() > 0
                && targetDelta.compareTo(targetProduction) >= 0
                && next.compareTo(targetProduction) < 0;
    }

    /**
     * Only keys that have sources and a current positive deficit are queued, once each.
     */
    private void enqueue(K key) {
        RefillProducerOrder<K>.Node node = order.get(key);
        if (node != null && !node.sources.isEmpty()
                && deficit(key, required.getOrDefault(key,
                BigInteger.ZERO), targetDelta).signum() > 0
                && queued.add(key)) {
            pending.add(key);
        }
    }

    /**
     * Shortfall after stock: need minus available, never negative; external keys are never short.
     */
    private BigInteger missing(
            K key,
            BigInteger need) {
        if (external.contains(key)) return BigInteger.ZERO;
        return need.subtract(available(key)).max(BigInteger.ZERO);
    }

    private BigInteger available(K key) {
        return ignoreTargetStock && original.target().equals(key)
                ? BigInteger.ZERO
                : PlanningInventory.exactAmount(stock, key);
    }

    /**
     * For a forced target the deficit also covers production the prefix has not yet made. With
     * production 4, a prefix delta of 1 and no stock shortfall, the deficit is 3.
     */
    private BigInteger deficit(
            K key,
            BigInteger need,
            BigInteger prefixDelta) {
        BigInteger value = missing(key, need);
        return forceCraft && original.target().equals(key) ? value.max(
                targetProduction.subtract(prefixDelta)) : value;
    }

    /**
     * Net amount of the key that one run of the recipe adds; negative when it consumes more than
     * it makes.
     */
    private BigInteger gain(
            GraphRecipe<K> recipe,
            K key) {
        return BigInteger.valueOf(recipe.outputs().getOrDefault(
                key, 0L)).subtract(BigInteger.valueOf(
                recipe.inputs().getOrDefault(key, 0L)));
    }

    /**
     * Amount of the key required before running the recipe the given number of times. The first
     * term is the peak that keeps every run supplied: one run's input plus the net loss of the
     * earlier runs. The second is what must remain after the batch. A recipe using 3 and making
     * none, run twice with 1 required afterwards, needs max(3 + 3, 1 + 6) = 7.
     */
    private BigInteger before(
            GraphRecipe<K> recipe,
            K key,
            BigInteger runs) {
        BigInteger delta = gain(recipe, key);
        BigInteger first = BigInteger.valueOf(recipe.inputs()
                        .getOrDefault(key, 0L)).add(delta.negate().max(
                        BigInteger.ZERO).multiply(
                        runs.subtract(BigInteger.ONE)));
        return first.max(required.getOrDefault(key, BigInteger.ZERO)
                .subtract(delta.multiply(runs)));
    }

    /**
     * Caps the runs that this key can fund within stock plus its previous deficit. A single run
     * that needs more than that funds none; with a net loss, runs are limited both by the peak and
     * by what must stay for the current requirement. With 10 available, previous 0, input 3, loss
     * 3 and 4 required: min(7 / 3 + 1, 6 / 3) = 2.
     */
    private BigInteger limitFunding(
            K key,
            BigInteger limit,
            BigInteger previous) {
        BigInteger delta = gain(source, key);
        BigInteger loss = delta.negate();
        if (!external.contains(key)) {
            BigInteger ceiling = available(key).add(previous);
            BigInteger input = BigInteger.valueOf(source.inputs()
                    .getOrDefault(key, 0L));
            if (input.compareTo(ceiling) > 0) return BigInteger.ZERO;
            if (loss.signum() > 0) {
                limit = limit.min(ceiling.subtract(input).divide(loss)
                                .add(BigInteger.ONE))
                        .min(ceiling.subtract(required.getOrDefault(
                                key, BigInteger.ZERO)).divide(loss));
            }
        }
        // For a forced target with net loss, the cap also divides the margin targetDelta +
        // previous − targetProduction by the loss.
        if (forceCraft && original.target().equals(key)
                && loss.signum() > 0) {
            limit = limit.min(targetDelta.add(previous)
                    .subtract(targetProduction).divide(loss));
        }
        return limit;
    }

    /**
     * When one run needs more of the key than is available, returns the fewest runs whose net gain
     * covers the requirement beyond one run's input, and for a forced target the unmet production
     * too. Required 10, input 4, gain 2 gives ceil(6 / 2) = 3. If one run is affordable, old comes
     * back and no second proposal is made.
     */
    private BigInteger plateau(
            GraphRecipe<K> recipe,
            K key,
            BigInteger old) {
        long input = recipe.inputs().getOrDefault(key, 0L);
        if (BigInteger.valueOf(input).compareTo(available(key)) <= 0) {
            return old;
        }
        BigInteger delta = gain(recipe, key);
        BigInteger gap = required.getOrDefault(key, BigInteger.ZERO)
                .subtract(BigInteger.valueOf(input))
                .max(BigInteger.ZERO);
        BigInteger runs = CheckedAmounts.ceilDiv(gap, delta)
                .max(BigInteger.ONE);
        if (forceCraft && original.target().equals(key)) {
            runs = runs.max(CheckedAmounts.ceilDiv(
                    targetProduction.subtract(targetDelta)
                            .max(BigInteger.ZERO), delta));
        }
        return runs;
    }

    /**
     * One candidate batch, or pair, for the expanding key together with the needs it would leave
     * at the start of the prefix.
     */
    private final class Proposal implements AutoCloseable {
        final GraphRecipe<K> recipe;
        final BigInteger runs;
        final BigInteger delta;
        final RefillPairCounts<K> pair;
        /**
         * New required amount for each key the batch touches; other keys keep their current
         * requirement.
         */
        final Map<K, BigInteger> needs = new LinkedHashMap<>();
        /**
         * Stays true only while no touched key's deficit grows.
         */
        boolean funded = true;
        boolean crossedCycle;
        /**
         * In a non-mixed run where mixing could help, starts one run below runs and is trimmed by
         * each underfunded key; a positive remainder signals a partial opportunity.
         */
        BigInteger partialRuns;
        long bytes;

        Proposal(
                GraphRecipe<K> recipe,
                BigInteger runs,
                BigInteger delta) {
            this.recipe = recipe;
            this.runs = runs;
            this.delta = delta;
            this.pair = null;
            if (!allowMixed && mayMix
                    && runs.compareTo(BigInteger.ONE) > 0) {
                partialRuns = runs.subtract(BigInteger.ONE);
            }
        }

        /**
         * Pair proposals take their first recipe and count from the pair sizing, and carry no
         * partial runs.
         */
        Proposal(
                RefillPairCounts<K> pair,
                BigInteger delta) {
            this.pair = pair;
            this.recipe = pair.choice().first();
            this.runs = pair.firstCount();
            this.delta = delta;
        }

        /**
         * Port count across both recipes of a pair, used to size the APPLY reservation.
         */
        long ports() {
            long size = (long) recipe.inputs().size()
                    + recipe.outputs().size();
            return pair == null ? size : size + pair.choice()
                    .second().inputs().size()
                    + pair.choice().second().outputs().size();
        }

        BigInteger need(K key) {
            return needs.getOrDefault(key, required.getOrDefault(
                    key, BigInteger.ZERO));
        }

        /**
         * Also closes the pair sizing it owns.
         */
        @Override
        public void close() {
            if (pair != null) pair.close();
            budget.release(bytes);
            bytes = 0L;
        }
    }

    /**
     * While a source or boundary search is unfinished, its current result is reported instead of
     * this expansion's.
     */
    GraphPlan<K> result() {
        if (boundarySearch != null && !boundarySearchDone) {
            return boundarySearch.result();
        }
        if (sourceSearch != null && !sourceSearchDone) {
            return sourceSearch.result();
        }
        if (reallocation != null && !reallocationDone) {
            return reallocation.result();
        }
        if (jointSearch != null && !jointSearchDone) {
            return jointSearch.result();
        }
        return cycleSearch == null ? result : cycleSearch.result();
    }

    /**
     * Net target produced by the selected prefix batches.
     */
    BigInteger prefixProduction() {
        return targetDelta;
    }

    /**
     * Hands the bytes reserved here to the caller, so close() no longer releases them; allowed
     * only once a result exists.
     */
    long takeResultCharge() {
        if (result == null) {
            throw new IllegalStateException(
                    "No completed refill to retain");
        }
        long charge = memory;
        memory = 0L;
        return charge;
    }

    boolean diagnosing() {
        return diagnostics != null;
    }

    private void reserve(long bytes) {
        budget.reserve(bytes);
        memory += bytes;
    }

    /**
     * Repeated calls release nothing further, since the byte count is zeroed.
     */
    private void releaseOriginalSummary() {
        originalSummary = null;
        budget.release(originalSummaryBytes);
        memory -= originalSummaryBytes;
        originalSummaryBytes = 0L;
    }

    /**
     * Closes each child and pending proposal it holds, the order only if this instance built it,
     * and the verification, then returns the remaining reserved bytes.
     */
    @Override
    public void close() {
        if (startupRepair != null) {
            startupRepair.close();
        }
        startupRepair = null;
        if (startupGuard != null) {
            startupGuard.close();
        }
        startupGuard = null;
        releaseOriginalSummary();
        if (diagnostics != null) {
            diagnostics.close();
            diagnostics = null;
        }
        if (boundarySearch != null) {
            boundarySearch.close();
            boundarySearch = null;
        }
        if (pair != null) {
            pair.close();
            pair = null;
        }
        if (jointSearch != null) {
            jointSearch.close();
            jointSearch = null;
        }
        if (reallocation != null) {
            reallocation.close();
            reallocation = null;
        }
        if (sourceSearch != null) {
            sourceSearch.close();
            sourceSearch = null;
        }
        if (cycleSearch != null) {
            cycleSearch.close();
            cycleSearch = null;
        }
        if (pruning != null) {
            pruning.close();
            pruning = null;
        }
        if (improvement != null) {
            improvement.close();
            improvement = null;
        }
        if (proposal != null) {
            proposal.close();
            proposal = null;
        }
        if (selected != null) {
            selected.close();
            selected = null;
        }
        keys = null;
        entries = null;
        bindings = null;
        sources = null;
        source = null;
        startupKeys = null;
        if (order != null && !borrowedOrder) {
            order.close();
        }
        if (verification != null) {
            verification.close();
        }
        budget.release(memory);
        memory = 0L;
    }
}
