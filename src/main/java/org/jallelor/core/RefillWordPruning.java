/*
 * Shrinks the run counts of a refill plan's steps within a node and byte budget, as a resumable
 * state machine that step() advances one bounded slice at a time until it reports done. It first
 * screens the recipes. Unless a feedback recipe or an inherited structure skips it, it then scans
 * the steps forward for an output that the same or an earlier batch consumed; without one, or when
 * that scan runs past its node limit, the original plan is kept. Next it rebuilds the final
 * inventory from a verified summary and walks the steps backwards, giving each atom the fewest
 * runs that still cover what later steps and the goals need, then re-verifies the rebuilt plan. An
 * accepted plan may be regrouped by the block, anchor, shape, normal-form and span searches and
 * pruned again by nested instances, with optional period factoring and one more nested pruning;
 * bytes taken through reserve() are tallied so close() can return them.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RefillWordPruning<K> implements AutoCloseable {
    /**
     * Plan under pruning; result starts as this same object, and finish() reports
     * "retained_original" while result is still identical to it.
     */
    private final GraphPlan<K> original;
    /**
     * Stock and external keys are read only when deficits are computed and by the seed startup
     * guard.
     */
    private final Map<K, Long> stock;
    private final Set<K> external;
    /**
     * When set, the pruned plan must still produce at least targetCredit of the target, checked
     * during the backward walk and again after verification.
     */
    private final boolean forceCraft;
    /**
     * When set, the target's own stock counts as zero in the deficit calculation.
     */
    private final boolean ignoreTargetStock;
    private final PlanningBudget budget;
    /**
     * Catalog handed to the seed startup guard and to nested prunings; it can be replaced only
     * through startupCatalog before work starts.
     */
    private Collection<GraphRecipe<K>> startupRecipes;
    private Set<String> startupExcluded = Set.of();
    /**
     * Budget node count at construction; every "spent" or "left" figure compares budget.nodes()
     * minus this against allowance.
     */
    private final long started;
    private final long allowance;
    /**
     * Failure detail present at construction, put back when budget exhaustion ends pruning so that
     * exhaustion is not left as the recorded failure.
     */
    private final String retainedFailure;
    /**
     * During the backward walk, the amount of each key held just before the next atom, following
     * the original run counts; it starts as the plan's final inventory.
     */
    private final Map<K, BigInteger> inventory = new LinkedHashMap<>();
    /**
     * Amount of each key needed at the current walk point by the kept later steps plus the target
     * and seed goals; it later becomes the candidate's initial amounts.
     */
    private final Map<K, BigInteger> required = new LinkedHashMap<>();
    /**
     * Deficits beyond stock for required keys; none of the three maps ever stores a zero, because
     * put() removes such entries.
     */
    private final Map<K, BigInteger> missing = new LinkedHashMap<>();
    /**
     * Kept steps in emission order, which is last plan step first; steps holds the same steps
     * turned back into plan order.
     */
    private final List<PlanStep> reversed = new ArrayList<>(), steps = new ArrayList<>();
    /**
     * Backward-walk cursors, one per nested step list still being visited.
     */
    private final Deque<Cursor> stack = new ArrayDeque<>();
    private Iterator<GraphRecipe<K>> recipes;
    private Iterator<Map.Entry<K, BigInteger>> entries;
    private Iterator<Map.Entry<K, Long>> seeds;
    /**
     * Forward iterators for the structure scan, which walks steps in plan order, unlike the
     * backward walk.
     */
    private Deque<Iterator<PlanStep>> structure;
    private Set<K> consumed;
    private Iterator<K> ports;
    /**
     * Recipe whose inputs and then outputs are scanned during CONSUMED and PRODUCED; unitRecipe is
     * set when the current unit is a one-run batch, so its keys come from the recipe rather than
     * from a computed summary.
     */
    private GraphRecipe<K> inspecting, unitRecipe;
    /**
     * Whether ports has moved from the unit recipe's inputs to its outputs.
     */
    private boolean unitOutputs;
    private PlanVerification<K> verification;
    private SeedStartupGuard<K> startup;
    private SummaryComputation<K> computation;
    private RefillWordBlocks blocks;
    private RefillShortBlockHint shortHint;
    private RefillWordAnchors anchors;
    private RefillWordShapes shapes;
    private RefillWordNormalForms normalForms;
    private RefillWordSpans spans;
    private List<PlanStep> groupedAtoms;
    private RefillWordPruning<K> blockPruning;
    private RefillUnitPeriods periods;
    private RefillWordPruning<K> periodPruning;
    private GraphPlan<K> factored;
    private PlanStep roundedUnit;
    private boolean trackRounding, unitRounded;
    /**
     * When reuseUnit is set, lastUnit and lastUnitSummary cache the most recent computed opaque
     * unit, so identical following units reuse it and verification can fold it; verifiedOriginal
     * lets a nested pruning skip verifying its input plan.
     */
    private SequenceSummary<K> summary, unitSummary, lastUnitSummary, verifiedOriginal;
    /**
     * Atom is the step as found in the plan; unit is its innermost body reduced to one run, and
     * oldRuns counts how often the original executed that unit.
     */
    private PlanStep atom, unit, lastUnit;
    private GraphPlan<K> candidate, result, regrouped;
    /**
     * targetCredit is the original plan's net target production, and tailTarget is the net target
     * production of the kept steps after the current atom, summed as they are emitted.
     */
    private BigInteger oldRuns, runs, targetCredit = BigInteger.ZERO, tailTarget = BigInteger.ZERO;
    private boolean feedback, changed, allocated, compactCursors, hintTried;
    private boolean shortBlocksImpossible, allowBlocks = true, inheritedStructure, reuseUnit;
    private Phase phase = Phase.RECIPES;
    /**
     * flatBatches counts kept atoms that were batches and opaqueAtoms counts kept atoms that were
     * not; both gate the later regrouping searches.
     */
    private int reverseIndex, flatBatches, opaqueAtoms;
    private boolean shapesTried, normalTried, spansTried;
    /**
     * memory is the total still reserved by this instance; the other byte fields track shares of
     * it so they can be released at the right moment.
     */
    private long memory, summaryBytes, unitBytes, lastUnitBytes, structureBytes, structureStarted;

    RefillWordPruning(GraphPlan<K> original, Map<K, Long> stock, Set<K> external, boolean forceCraft,
            boolean ignoreTargetStock, PlanningBudget budget, long allowance) {
        this(original, stock, external, forceCraft, ignoreTargetStock, budget, allowance, null);
    }

    RefillWordPruning(GraphPlan<K> original, Map<K, Long> stock, Set<K> external, boolean forceCraft,
            boolean ignoringTargetStock, PlanningBudget budget, long allowance, SequenceSummary<K> verifiedOriginal) {
        this.original = original;
        this.result = original;
        this.stock = stock;
        this.external = external;
        this.forceCraft = forceCraft;
        this.ignoreTargetStock = ignoringTargetStock;
        this.budget = budget;
        this.allowance = allowance;
        started = budget.nodes();
        retainedFailure = budget.failureDetail();
        // Large allowances start with compact cursors; step() also turns them on once 2048 nodes
        // have been spent.
        compactCursors = allowance >= 8192L;
        // A non-null verifiedOriginal becomes the summary, so startOriginal skips verifying the
        // original plan.
        this.summary = verifiedOriginal;
        this.verifiedOriginal = verifiedOriginal;
        recipes = original.recipes().values().iterator();
        startupRecipes = original.recipes().values();
    }

    RefillWordPruning<K> startupCatalog(Collection<GraphRecipe<K>> startupRecipes, Set<String> excluded) {
        // The catalog may be swapped only before the first step reserves memory or leaves the
        // RECIPES phase.
        if (allocated || phase != Phase.RECIPES) throw new IllegalStateException("Refill pruning already started");
        this.startupRecipes = startupRecipes;
        this.startupExcluded = excluded;
        return this;
    }

    // Performs one bounded slice of work; returns true once pruning has finished.
    boolean step() {
        // Each call spends at most one sub-computation step or up to 64 advance() calls, so a
        // caller can interleave pruning with other work.
        try {
            budget.checkpoint();
            if (phase == Phase.DONE) return true;
            long spent = budget.nodes() - started;
            // Running out of allowance ends pruning with the best plan accepted so far, not with a
            // failure.
            if (spent >= allowance) return finish();
            compactCursors |= spent >= 2048L;
            if (!allocated) {
                // A fixed 256-byte base reservation is taken once, on the first working call.
                reserve(256L);
                allocated = true;
            }
            // Verification of the original plan has finished; its summary seeds the final
            // inventory.
            if (phase == Phase.ORIGINAL) {
                if (!verification.step()) return false;
                summary = verification.summary();
                verification.close();
                verification = null;
                summaryBytes = retain(summary);
                return beginOriginal();
            }
            if (phase == Phase.SUMMARY) {
                if (!computation.step()) return false;
                unitSummary = computation.result();
                computation.close();
                computation = null;
                unitBytes = retain(unitSummary);
                // For reused units the cache takes over the summary's bytes, and unitBytes is
                // zeroed so emit() does not release them; they are released when the cache is
                // replaced or the instance closes.
                if (reuseUnit) {
                    lastUnit = unit;
                    lastUnitSummary = unitSummary;
                    lastUnitBytes = unitBytes;
                    unitBytes = 0L;
                }
                startUnit();
                return false;
            }
            if (phase == Phase.VERIFY) {
                // Once the startup guard exists the verification has already completed and is not
                // stepped again.
                if (startup == null && !verification.step()) return false;
                // Under forceCraft a candidate whose verified target delta falls below the
                // original's credit is rejected and the earlier result is kept.
                if (forceCraft && verification.summary()
                        .delta(original.target()).compareTo(targetCredit) < 0) return finish();
                if (candidate.preserveSeeds()) {
                    if (startup == null) {
                        startup = new SeedStartupGuard<>(startupRecipes, startupExcluded, verification.summary(), stock,
                                candidate.seeds(), external, candidate.target(), candidate.amount(), budget);
                    }
                    if (!startup.step()) return false;
                    boolean lost = !startup.lost().isEmpty();
                    startup.close();
                    startup = null;
                    // A candidate that loses any seed at startup is rejected.
                    if (lost) return finish();
                }
                return complete(true);
            }
            if (phase == Phase.BLOCKS) {
                if (!blocks.step()) return false;
                if (blocks.result() != null) return pruneBlocks(blocks.result());
                blocks.close();
                blocks = null;
                // When the block search finds nothing, anchors are tried next unless normal forms
                // already ran.
                return normalTried ? finishGrouping() : startAnchors();
            }
            if (phase == Phase.ANCHORS) {
                if (!anchors.step()) return false;
                return anchors.result() == null ? finishGrouping() : pruneBlocks(anchors.result());
            }
            if (phase == Phase.SHAPES) {
                if (!shapes.step()) return false;
                // No shape result, or an unchanged one while at least four flat batches were kept,
                // skips the block search over shapes.
                if (shapes.result() == null || !shapes.changed() && flatBatches >= 4) {
                    return finishGrouping();
                }
                groupedAtoms = shapes.result();
                // The block search gets half of what remains, capped at 2048 nodes, and needs at
                // least 512 nodes left to start.
                long left = allowance - (budget.nodes() - started);
                if (left < 512L) return finish();
                blocks = new RefillWordBlocks(groupedAtoms, budget,
                        Math.min(2048L, left / 2L), compactCursors);
                phase = Phase.BLOCKS;
                return false;
            }
            if (phase == Phase.NORMAL_FORMS) {
                if (!normalForms.step()) return false;
                if (normalForms.result() == null || !normalForms.changed()) return finishGrouping();
                groupedAtoms = normalForms.result();
                long left = allowance - (budget.nodes() - started);
                if (left < 512L) return finish();
                blocks = new RefillWordBlocks(groupedAtoms, budget,
                        Math.min(2048L, left / 2L), compactCursors);
                phase = Phase.BLOCKS;
                return false;
            }
            if (phase == Phase.SPANS) {
                if (!spans.step()) return false;
                return spans.result() == null ? finish() : pruneBlocks(spans.result());
            }
            if (phase == Phase.BLOCK_PRUNE) {
                if (!blockPruning.step()) return false;
                // An identical result means the nested pruning accepted nothing from the regrouped
                // plan.
                if (blockPruning.result() != regrouped) {
                    result = blockPruning.result();
                    long left = allowance - (budget.nodes() - started);
                    // Period factoring needs a kept step whose run count was rounded up and at
                    // least 1024 nodes left.
                    if (blockPruning.roundedUnit == null || left < 1024L) return finish();
                    periods = new RefillUnitPeriods(blockPruning.reversed, blockPruning.roundedUnit,
                            budget, Math.min(2048L, left / 2L));
                    phase = Phase.PERIODS;
                    return false;
                }
                // Retrying only makes sense after a block search or an anchor search that used
                // short blocks; otherwise grouping moves on.
                if (blocks == null && (anchors == null || !anchors.hasShortBlocks())) {
                    return finishGrouping();
                }
                blockPruning.close();
                blockPruning = null;
                regrouped = null;
                if (blocks != null) {
                    blocks.close();
                    blocks = null;
                }
                if (anchors != null) {
                    anchors.close();
                    anchors = null;
                }
                // The retry asks anchors for longer blocks only.
                return normalTried ? finishGrouping() : startAnchors(true);
            }
            if (phase == Phase.PERIODS) {
                if (!periods.step()) return false;
                if (periods.result() == null) return finish();
                factored = GraphPlan.ownedRefill(result, periods.result(), result.recipes(),
                        result.initialExact(), result.missingExact(), result.result(), budget.nodes());
                // The nested pruning starts from the block pruning's verified candidate summary,
                // so it does not verify the factored plan again.
                periodPruning = new RefillWordPruning<>(factored, stock, external, forceCraft,
                        ignoreTargetStock, budget, allowance - (budget.nodes() - started),
                        blockPruning.verification.summary())
                        .startupCatalog(startupRecipes, startupExcluded);
                periodPruning.allowBlocks = false;
                periodPruning.inheritedStructure = true;
                periodPruning.compactCursors = true;
                periodPruning.reuseUnit = true;
                phase = Phase.PERIOD_PRUNE;
                return false;
            }
            if (phase == Phase.PERIOD_PRUNE) {
                if (!periodPruning.step()) return false;
                // Only a changed factored plan replaces the block pruning's result.
                if (periodPruning.result() != factored) result = periodPruning.result();
                return finish();
            }
            // Loop-driven phases run here; once advance() enters a phase backed by its own
            // sub-computation, the call returns so the next call steps that computation directly.
            for (int i = 0; i < 64; i++) {
                budget.check();
                if (advance()) return true;
                if (phase == Phase.ORIGINAL || phase == Phase.SUMMARY || phase == Phase.VERIFY
                        || phase == Phase.BLOCKS || phase == Phase.ANCHORS || phase == Phase.SHAPES
                        || phase == Phase.NORMAL_FORMS || phase == Phase.SPANS) {
                    return false;
                }
            }
            return false;
        } catch (PlanningBudget.Exhausted limit) {
            budget.failureDetail(retainedFailure);
            return finish();
        }
    }

    private boolean advance() {
        switch (phase) {
            case RECIPES -> {
                if (inheritedStructure) {
                    recipes = null;
                    return startOriginal();
                }
                if (recipes.hasNext()) {
                    GraphRecipe<K> recipe = recipes.next();
                    // A recipe with batch-sensitive inputs stops pruning and keeps the original
                    // plan.
                    if (recipe.batchSensitiveInputs()) return finish();
                    feedback |= recipe.hasInputReturns();
                } else {
                    recipes = null;
                    // With input returns present the structure scan is skipped and pruning goes
                    // straight to the original summary.
                    if (feedback) return startOriginal();
                    structure = new ArrayDeque<>();
                    consumed = new HashSet<>();
                    structureStarted = budget.nodes();
                    pushStructure(List.of(original.steps()));
                    phase = Phase.STRUCTURE;
                }
            }
            case STRUCTURE, CONSUMED, PRODUCED -> {
                // The scan's node limit is a quarter of the allowance clamped to 128..1024; for
                // example an allowance of 2000 gives 500, 100 gives 128 and 10000 gives 1024.
                if (budget.nodes() - structureStarted
                        > Math.min(1024L, Math.max(128L, allowance / 4L))) {
                    return finishStructure(false);
                }
                if (phase == Phase.CONSUMED) {
                    if (ports.hasNext()) {
                        K key = ports.next();
                        // Each distinct consumed key is charged 96 bytes once.
                        if (!consumed.contains(key)) {
                            reserveStructure(96L);
                            consumed.add(key);
                        }
                    } else {
                        ports = inspecting.outputs().keySet().iterator();
                        phase = Phase.PRODUCED;
                    }
                } else if (phase == Phase.PRODUCED) {
                    if (ports.hasNext()) {
                        // An output already consumed by this or an earlier batch shows that the
                        // plan feeds itself, so pruning may help and proceeds.
                        if (consumed.contains(ports.next())) return finishStructure(true);
                    } else {
                        ports = null;
                        inspecting = null;
                        phase = Phase.STRUCTURE;
                    }
                } else if (structure.isEmpty()) {
                    return finishStructure(false);
                } else if (!structure.peek().hasNext()) {
                    structure.pop();
                    release(64L);
                    structureBytes -= 64L;
                } else {
                    PlanStep step = structure.peek().next();
                    if (step instanceof PlanStep.Sequence sequence) {
                        pushStructure(sequence.children());
                    } else if (step instanceof PlanStep.Repeat repeat) {
                        // Repeats run zero times and batches with zero runs add nothing and are
                        // not scanned.
                        if (repeat.times() > 0L) pushStructure(List.of(repeat.body()));
                    } else if (((PlanStep.Batch) step).runs() > 0L) {
                        inspecting = original.recipes().get(((PlanStep.Batch) step).recipe());
                        ports = inspecting.inputs().keySet().iterator();
                        phase = Phase.CONSUMED;
                    }
                }
            }
            // Inventory is first set to the initial amounts; FINAL then adds the whole plan's net
            // delta, giving the inventory after the last step.
            case INITIAL -> {
                if (entries.hasNext()) {
                    Map.Entry<K, BigInteger> value = entries.next();
                    put(inventory, value.getKey(), value.getValue());
                } else {
                    entries = summary.delta().entrySet().iterator();
                    phase = Phase.FINAL;
                }
            }
            case FINAL -> {
                if (entries.hasNext()) {
                    Map.Entry<K, BigInteger> value = entries.next();
                    put(inventory, value.getKey(), value(inventory, value.getKey()).add(value.getValue()));
                } else {
                    summary = null;
                    release(summaryBytes);
                    summaryBytes = 0L;
                    entries = null;
                    seeds = original.seeds().entrySet().iterator();
                    phase = Phase.GOALS;
                    // Required starts with the target amount; GOALS then adds each seed amount on
                    // top.
                    put(required, original.target(), BigInteger.valueOf(original.amount()));
                }
            }
            case GOALS -> {
                if (seeds.hasNext()) {
                    Map.Entry<K, Long> value = seeds.next();
                    put(required, value.getKey(), value(required, value.getKey())
                            .add(BigInteger.valueOf(value.getValue())));
                } else {
                    seeds = null;
                    push(List.of(original.steps()));
                    phase = Phase.NEXT;
                }
            }
            case NEXT -> {
                if (stack.isEmpty()) {
                    // The short-block hint is judged only after the whole walk has offered every
                    // kept step to it.
                    shortBlocksImpossible = shortHint != null && !shortHint.possible();
                    discardHint();
                    // Without any reduced run count no candidate is built and the current result
                    // is kept.
                    if (!changed) return complete(false);
                    reverseIndex = reversed.size();
                    phase = Phase.STEPS;
                } else if (stack.peek().index == 0) {
                    stack.pop();
                    release(64L);
                } else {
                    atom = stack.peek().previous();
                    // Compact mode pops a finished cursor right away rather than spending a later
                    // call on it.
                    if (compactCursors && stack.peek().index == 0) {
                        stack.pop();
                        release(64L);
                    }
                    if (atom instanceof PlanStep.Sequence sequence) {
                        push(sequence.children());
                    } else if (!compactCursors || !(atom instanceof PlanStep.Batch small)) {
                        unit = atom;
                        oldRuns = BigInteger.ONE;
                        phase = Phase.UNWRAP;
                    } else if (small.runs() != 0L) {
                        oldRuns = BigInteger.valueOf(small.runs());
                        unit = small.runs() == 1L ? atom : new PlanStep.Batch(small.recipe(), 1L);
                        unitRecipe = original.recipes().get(small.recipe());
                        startUnit();
                    }
                }
            }
            // Nested counts multiply: Repeat(3, Batch(r, 2)) gives oldRuns 1, then 3, then 6, with
            // unit Batch(r, 1).
            case UNWRAP -> {
                if (oldRuns.signum() == 0) {
                    phase = Phase.NEXT;
                } else if (unit instanceof PlanStep.Repeat repeat) {
                    oldRuns = oldRuns.multiply(BigInteger.valueOf(repeat.times()));
                    unit = repeat.body();
                } else if (unit instanceof PlanStep.Sequence sequence && sequence.children().size() == 1) {
                    unit = sequence.children().get(0);
                } else {
                    if (unit instanceof PlanStep.Batch batch) {
                        oldRuns = oldRuns.multiply(BigInteger.valueOf(batch.runs()));
                        unit = new PlanStep.Batch(batch.recipe(), 1L);
                    }
                    if (oldRuns.signum() == 0) phase = Phase.NEXT;
                    else if (unit instanceof PlanStep.Batch batch) {
                        unitRecipe = original.recipes().get(batch.recipe());
                        startUnit();
                    } else {
                        // A multi-child body needs a computed summary; an identical unit object
                        // reuses the cached one.
                        discardHint();
                        if (reuseUnit && unit == lastUnit) {
                            unitSummary = lastUnitSummary;
                            startUnit();
                        } else {
                            release(lastUnitBytes);
                            lastUnitBytes = 0L;
                            lastUnit = null;
                            lastUnitSummary = null;
                            computation = new SummaryComputation<>(unit, original.recipes(), budget);
                            phase = Phase.SUMMARY;
                        }
                    }
                }
            }
            case SUPPORT -> {
                if (!visitUnit(false)) {
                    // Needing more runs than the original is treated as a failed prune and ends
                    // the work, keeping the current result.
                    if (runs.compareTo(oldRuns) > 0) return finish();
                    unitKeys();
                    phase = Phase.APPLY;
                    // In compact mode the first apply visit happens in the same call, and an atom
                    // with zero runs is emitted at once.
                    if (compactCursors && (runs.signum() == 0 || !visitUnit(true))) emit();
                }
            }
            case APPLY -> {
                if (runs.signum() == 0 || !visitUnit(true)) {
                    if (compactCursors) emit();
                    else {
                        entries = null;
                        ports = null;
                        phase = Phase.EMIT;
                    }
                } else if (compactCursors && unitKeysFinished()) emit();
            }
            case EMIT -> emit();
            case STEPS -> {
                if (reverseIndex > 0) {
                    reserve(16L);
                    steps.add(reversed.get(--reverseIndex));
                } else {
                    entries = required.entrySet().iterator();
                    phase = Phase.DEFICITS;
                }
            }
            // Each requirement is checked against the original plan's funding before the candidate
            // is built.
            case DEFICITS -> {
                if (entries.hasNext()) {
                    Map.Entry<K, BigInteger> value = entries.next();
                    K key = value.getKey();
                    BigInteger need = value.getValue();
                    // A candidate may not demand more of a key than the original plan started
                    // with.
                    if (need.compareTo(original.initialExact().getOrDefault(key, BigInteger.ZERO)) > 0) {
                        return finish();
                    }
                    BigInteger have = ignoreTargetStock && key.equals(original.target())
                            ? BigInteger.ZERO : PlanningInventory.exactAmount(stock, key);
                    // For example need 10 and stock 4 give deficit 6; an external key never has a
                    // deficit.
                    BigInteger deficit = external.contains(key)
                            ? BigInteger.ZERO : need.subtract(have).max(BigInteger.ZERO);
                    if (deficit.compareTo(original.missingExact().getOrDefault(key, BigInteger.ZERO)) > 0) {
                        return finish();
                    }
                    if (deficit.signum() > 0) put(missing, key, deficit);
                } else {
                    entries = null;
                    // The requirements become the candidate's initial amounts; with nothing
                    // missing its result is downgraded to FEASIBLE_NOT_PROVEN_OPTIMAL.
                    candidate = GraphPlan.ownedRefill(original, FrozenPlanSteps.owned(steps),
                            original.recipes(), required, missing,
                            missing.isEmpty()
                                    ? GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL : original.result(),
                            budget.nodes());
                    verification = verify(candidate);
                    phase = Phase.VERIFY;
                }
            }
            default -> throw new IllegalStateException("Unexpected refill pruning phase " + phase);
        }
        return false;
    }

    /**
     * Shared entry to SUPPORT for compact batches, unwrapped batches and summarised units: it
     * restarts the key iteration and the run count at zero.
     */
    private void startUnit() {
        unitKeys();
        runs = BigInteger.ZERO;
        unitRounded = false;
        phase = Phase.SUPPORT;
    }

    private void emit() {
        // Any unit whose run count differs from the original marks the plan as changed.
        changed |= !runs.equals(oldRuns);
        BigInteger delta = unitDelta(original.target());
        // Target production of kept steps is summed so that earlier atoms in the plan know what
        // later ones still contribute to targetCredit.
        if (delta.signum() != 0) tailTarget = tailTarget.add(delta.multiply(runs));
        if (runs.signum() > 0) {
            reserve(64L);
            // An unchanged atom is kept as the original step object; a reduced one becomes a
            // repeat of the one-run unit.
            PlanStep kept = runs.equals(oldRuns) ? atom : PlanStep.repeat(unit, runs);
            reversed.add(kept);
            // The first kept step whose runs were set by a rounded-up bound is recorded for period
            // factoring.
            if (unitRounded && roundedUnit == null) roundedUnit = kept;
            if (atom instanceof PlanStep.Batch) flatBatches++;
            else opaqueAtoms++;
            // The short-block hint is created at most once, on the first kept step, and only for
            // large allowances with more than 16 recipes.
            if (!hintTried) {
                hintTried = true;
                if (allowBlocks && allowance >= 4096L
                        && original.recipes().size() > 16) {
                    shortHint = RefillShortBlockHint.tryCreate(budget);
                }
            }
            if (shortHint != null) shortHint.offer(kept);
        }
        entries = null;
        ports = null;
        atom = unit = null;
        unitSummary = null;
        unitRecipe = null;
        phase = Phase.NEXT;
        release(unitBytes);
        unitBytes = 0L;
    }

    /**
     * Summarised units iterate their delta keys; recipe units iterate inputs first and outputs
     * afterwards.
     */
    private void unitKeys() {
        if (unitRecipe == null) entries = unitSummary.delta().entrySet().iterator();
        else {
            ports = unitRecipe.inputs().keySet().iterator();
            unitOutputs = false;
        }
    }

    /**
     * True only after a recipe unit has exhausted both its inputs and its outputs; a summarised
     * unit is finished when its delta iterator runs out.
     */
    private boolean unitKeysFinished() {
        if (unitRecipe == null) return !entries.hasNext();
        if (!ports.hasNext() && !unitOutputs) {
            ports = unitRecipe.outputs().keySet().iterator();
            unitOutputs = true;
        }
        return unitOutputs && !ports.hasNext();
    }

    /**
     * For a recipe unit the delta is one run's net change; for example inputs A:2 and outputs A:1,
     * B:1 give A -1 and B +1.
     */
    private BigInteger unitDelta(K key) {
        return unitRecipe == null ? unitSummary.delta(key)
                : BigInteger.valueOf(unitRecipe.outputs().getOrDefault(key, 0L)
                        - unitRecipe.inputs().getOrDefault(key, 0L));
    }

    private boolean visitUnit(boolean applying) {
        K key;
        BigInteger delta;
        if (unitRecipe == null) {
            if (!entries.hasNext()) return false;
            Map.Entry<K, BigInteger> value = entries.next();
            key = value.getKey();
            delta = value.getValue();
        } else {
            if (!ports.hasNext()) {
                if (unitOutputs) return false;
                ports = unitRecipe.outputs().keySet().iterator();
                unitOutputs = true;
                // Outside compact mode switching from inputs to outputs uses up one call without
                // visiting a key.
                if (!compactCursors) return true;
                if (!ports.hasNext()) return false;
            }
            key = ports.next();
            // An output that is also an input was already handled with its net delta while inputs
            // were visited.
            if (unitOutputs && unitRecipe.inputs().containsKey(key)) return true;
            delta = unitDelta(key);
        }
        // The requirement before the unit is the larger of two values: what the first run needs
        // plus the net use of the remaining runs, or the later requirement minus net production.
        // For example a unit needing 2 A per run (delta -2) with runs 3 and later need 0 gives
        // max(2 + 2*2, 0 + 6) = 6.
        if (applying) {
            BigInteger need = unitRecipe == null ? unitSummary.required(key)
                    : BigInteger.valueOf(unitRecipe.inputs().getOrDefault(key, 0L));
            BigInteger first = need.add(delta.negate().max(BigInteger.ZERO)
                    .multiply(runs.subtract(BigInteger.ONE)));
            put(required, key, first.max(value(required, key).subtract(delta.multiply(runs))));
        } else {
            // Undoing the unit with the original run count gives the inventory just before this
            // atom in the original plan.
            BigInteger before = value(inventory, key).subtract(delta.multiply(oldRuns));
            put(inventory, key, before);
            // A net-producing key bounds runs so that inventory before plus production covers the
            // later requirement; for example requirement 7, before 2 and gain 2 need ceil(5/2) = 3
            // runs.
            if (delta.signum() > 0) {
                supportRuns(value(required, key).subtract(before), delta);
                // Under forceCraft, target crafted before the unit plus this unit plus kept later
                // steps must still reach targetCredit.
                if (forceCraft && key.equals(original.target())) {
                    BigInteger prefix = before.subtract(
                            original.initialExact().getOrDefault(key, BigInteger.ZERO));
                    supportRuns(targetCredit.subtract(prefix).subtract(tailTarget), delta);
                }
            }
        }
        return true;
    }

    /**
     * Runs ends up as the largest bound over all producing keys.
     */
    private void supportRuns(BigInteger gap, BigInteger gain) {
        BigInteger bound = ceil(gap, gain);
        // With rounding tracking, a bound that raises runs decides unitRounded; a tying bound
        // keeps it only if both rounded. For example gap 5 and gain 2 give bound 3 with 6 > 5, so
        // rounded, while a later gap of 6 with gain 2 ties at 3 and clears it.
        if (trackRounding && unitRecipe == null) {
            int comparison = bound.compareTo(runs);
            if (comparison >= 0) {
                boolean rounded = gap.signum() > 0 && gain.multiply(bound).compareTo(gap) > 0;
                unitRounded = comparison > 0 ? rounded : unitRounded && rounded;
            }
        }
        runs = runs.max(bound);
    }

    private boolean startOriginal() {
        if (summary != null) return beginOriginal();
        verification = verify(original);
        phase = Phase.ORIGINAL;
        return false;
    }

    /**
     * Structure bytes are counted apart so finishStructure can release them all at once.
     */
    private void reserveStructure(long bytes) {
        reserve(bytes);
        structureBytes += bytes;
    }

    private void pushStructure(List<PlanStep> children) {
        reserveStructure(64L);
        structure.push(children.iterator());
    }

    /**
     * Found leads to the pruning walk; otherwise pruning ends with the original plan.
     */
    private boolean finishStructure(boolean found) {
        structure = null;
        consumed = null;
        ports = null;
        inspecting = null;
        release(structureBytes);
        structureBytes = 0L;
        return found ? startOriginal() : finish();
    }

    /**
     * Under forceCraft an original whose net target production is below the requested amount is
     * left as it is.
     */
    private boolean beginOriginal() {
        if (forceCraft) {
            targetCredit = summary.delta(original.target());
            if (targetCredit.compareTo(BigInteger.valueOf(original.amount())) < 0) return finish();
        }
        entries = original.initialExact().entrySet().iterator();
        phase = Phase.INITIAL;
        return false;
    }

    /**
     * A gap of zero or less needs no runs.
     */
    private static BigInteger ceil(BigInteger gap, BigInteger gain) {
        return CheckedAmounts.ceilDiv(gap.max(BigInteger.ZERO), gain);
    }

    private BigInteger value(Map<K, BigInteger> values, K key) {
        return values.getOrDefault(key, BigInteger.ZERO);
    }

    /**
     * Zero amounts are removed rather than stored, and each stored key costs 128 bytes.
     */
    private void put(Map<K, BigInteger> values, K key, BigInteger value) {
        if (value.signum() == 0) {
            if (values.remove(key) != null) release(128L);
            return;
        }
        if (!values.containsKey(key)) reserve(128L);
        values.put(key, value);
    }

    /**
     * Summaries are charged 128 bytes per entry across delta, required and peak maps.
     */
    private long retain(SequenceSummary<K> value) {
        long bytes = 128L * ((long) value.delta().size() + value.required().size()
                + value.peak().size());
        reserve(bytes);
        return bytes;
    }

    /**
     * Verification runs on a copy whose missing amounts are cleared and whose result is
     * FEASIBLE_NOT_PROVEN_OPTIMAL; a cached unit summary switches to folded verification.
     */
    private PlanVerification<K> verify(GraphPlan<K> plan) {
        GraphPlan<K> funded = GraphPlan.ownedRefill(plan, plan.steps(), plan.recipes(),
                plan.initialExact(), Map.of(), GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL,
                budget.nodes());
        return lastUnitSummary == null ? PlanVerification.refill(funded, budget)
                : PlanVerification.refillFolded(funded, budget, lastUnit, lastUnitSummary);
    }

    private void push(List<PlanStep> children) {
        reserve(64L);
        stack.push(new Cursor(children));
    }

    /**
     * Block search starts from the kept word only when blocks are allowed, at least four flat
     * batches were kept and 512 nodes remain; a hint showing short blocks impossible goes straight
     * to anchors.
     */
    private boolean complete(boolean accept) {
        if (accept) result = candidate;
        long left = allowance - (budget.nodes() - started);
        if (allowBlocks && flatBatches >= 4 && left >= 512L) {
            if (shortBlocksImpossible) return startAnchors();
            blocks = new RefillWordBlocks(reversed, budget, Math.min(2048L, left / 2L),
                    compactCursors || budget.nodes() - started >= 2048L);
            phase = Phase.BLOCKS;
            return false;
        }
        return finishGrouping();
    }

    /**
     * The word produced by the shape search replaces the raw kept word once it exists.
     */
    private List<PlanStep> groupingWord() {
        return groupedAtoms == null ? reversed : groupedAtoms;
    }

    /**
     * Grouping order is shapes (at least two opaque atoms), then normal forms (at least one), then
     * spans; once spans have run, the next call finishes. Earlier searches and nested prunings are
     * closed before a new search starts.
     */
    private boolean finishGrouping() {
        if (allowBlocks && !spansTried && reversed.size() >= 4) {
            long left = allowance - (budget.nodes() - started);
            if (left < 1024L) return finish();
            if (blockPruning != null) {
                blockPruning.close();
                blockPruning = null;
                regrouped = null;
            }
            if (blocks != null) {
                blocks.close();
                blocks = null;
            }
            if (anchors != null) {
                anchors.close();
                anchors = null;
            }
            if (!shapesTried && opaqueAtoms >= 2) {
                shapesTried = true;
                shapes = new RefillWordShapes(reversed, budget, Math.min(2048L, left / 2L));
                phase = Phase.SHAPES;
                return false;
            }
            if (!normalTried && opaqueAtoms > 0) {
                normalTried = true;
                normalForms = new RefillWordNormalForms(groupingWord(), budget, Math.min(2048L, left / 2L));
                phase = Phase.NORMAL_FORMS;
                return false;
            }
            spansTried = true;
            spans = new RefillWordSpans(groupingWord(), budget, Math.min(2048L, left / 2L));
            phase = Phase.SPANS;
            return false;
        }
        return finish();
    }

    private boolean startAnchors() {
        return startAnchors(false);
    }

    private boolean startAnchors(boolean longerOnly) {
        long left = allowance - (budget.nodes() - started);
        // Anchors need a word of at least 34 steps and 1024 nodes left; the longer-only retry
        // passes 17 where the first try passes 2.
        if (left < 1024L || groupingWord().size() < 34) {
            return finishGrouping();
        }
        anchors = new RefillWordAnchors(groupingWord(), budget, Math.min(2048L, left / 2L),
                longerOnly ? 17 : 2);
        phase = Phase.ANCHORS;
        return false;
    }

    /**
     * Wraps the regrouped word in a plan like the current result and prunes it with a nested
     * instance that may not regroup again.
     */
    private boolean pruneBlocks(PlanStep word) {
        regrouped = GraphPlan.ownedRefill(result, word, result.recipes(), result.initialExact(),
                result.missingExact(), result.result(), budget.nodes());
        // A summary already verified for the current result is handed down so the nested pruning
        // need not verify it again.
        SequenceSummary<K> known = verification != null && result == candidate
                ? verification.summary() : null;
        boolean scheduledFloor = budget.nodes() - started >= 2048L;
        if (known == null && result == original) known = verifiedOriginal;
        blockPruning = new RefillWordPruning<>(regrouped, stock, external, forceCraft,
                ignoreTargetStock, budget, allowance - (budget.nodes() - started), known).startupCatalog(
                        startupRecipes, startupExcluded);
        blockPruning.compactCursors = compactCursors || scheduledFloor;
        // The structure scan is skipped only when the current result is still the original plan.
        blockPruning.inheritedStructure = result == original;
        blockPruning.reuseUnit = normalTried || spansTried;
        blockPruning.trackRounding = opaqueAtoms >= 2 && !normalTried;
        blockPruning.allowBlocks = false;
        phase = Phase.BLOCK_PRUNE;
        return false;
    }

    /**
     * Finishing keeps whatever result holds and records whether it differs from the original, with
     * the nodes spent.
     */
    private boolean finish() {
        phase = Phase.DONE;
        budget.note("refill_word", (result != original ? "pruned" : "retained_original")
                + "; work=" + (budget.nodes() - started));
        return true;
    }

    /**
     * Either the original plan or the last accepted candidate; it stays readable after close().
     */
    GraphPlan<K> result() {
        return result;
    }

    private void discardHint() {
        if (shortHint != null) {
            shortHint.close();
            shortHint = null;
        }
    }

    private void reserve(long bytes) {
        // The optional hint is dropped before a reservation the budget cannot cover.
        if (shortHint != null && budget.availableBytes() < bytes) discardHint();
        budget.reserve(bytes);
        memory += bytes;
    }

    private void release(long bytes) {
        budget.release(bytes);
        memory -= bytes;
    }

    /**
     * Closes every sub-computation still open, drops cached state and returns all bytes still
     * tallied in memory to the budget.
     */
    @Override
    public void close() {
        if (startup != null) {
            startup.close();
            startup = null;
        }
        if (periodPruning != null) {
            periodPruning.close();
            periodPruning = null;
        }
        if (periods != null) {
            periods.close();
            periods = null;
        }
        if (blockPruning != null) {
            blockPruning.close();
            blockPruning = null;
        }
        if (blocks != null) {
            blocks.close();
            blocks = null;
        }
        discardHint();
        if (anchors != null) {
            anchors.close();
            anchors = null;
        }
        if (shapes != null) {
            shapes.close();
            shapes = null;
        }
        if (normalForms != null) {
            normalForms.close();
            normalForms = null;
        }
        if (spans != null) {
            spans.close();
            spans = null;
        }
        groupedAtoms = null;
        lastUnit = null;
        lastUnitSummary = null;
        lastUnitBytes = 0L;
        if (verification != null) {
            verification.close();
            verification = null;
        }
        if (computation != null) {
            computation.close();
            computation = null;
        }
        entries = null;
        seeds = null;
        recipes = null;
        structure = null;
        consumed = null;
        ports = null;
        inspecting = null;
        unitRecipe = null;
        budget.release(memory);
        memory = 0L;
    }

    // Walks a list of steps backwards, from the last child to the first.
    private static final class Cursor {
        final List<PlanStep> children;
        /**
         * Counts down from the list size; the next step returned is at index - 1, and 0 means the
         * list is used up.
         */
        int index;

        Cursor(List<PlanStep> children) {
            this.children = children;
            index = children.size();
        }

        PlanStep previous() {
            return children.get(--index);
        }
    }

    /**
     * Phases roughly in pipeline order: screening, original summary, backward walk, candidate
     * build and verification, then regrouping, nested pruning and periods.
     */
    private enum Phase {
        RECIPES, STRUCTURE, CONSUMED, PRODUCED, ORIGINAL, INITIAL, FINAL, GOALS, NEXT,
        UNWRAP, SUMMARY, SUPPORT, APPLY, EMIT, STEPS, DEFICITS, VERIFY, BLOCKS,
        ANCHORS, SHAPES, NORMAL_FORMS, SPANS, BLOCK_PRUNE, PERIODS, PERIOD_PRUNE, DONE
    }
}
