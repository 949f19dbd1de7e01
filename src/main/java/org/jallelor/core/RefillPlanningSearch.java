/*
 * Tries to improve a refill plan that is missing materials. It re-plans with chosen boundary
 * materials treated as supplied, counts whatever stays unfunded as deficits, and keeps a candidate
 * only if it compares well against the current plan and its alternatives. The search is a
 * resumable state machine. Each step() call advances the active nested search and, when none is
 * pending, runs up to 64 phase iterations; it returns true once finished. Phases 0, 1 and 5 run
 * once, then trials cycle through phases 2, 3, 4, 7 and 6, with optional canonical expansion,
 * rescheduling and a terminal projection around them. Every byte reserved on the shared budget is
 * tracked in memory, so endTrial, finish and close can release it.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Resource-bounded refill search that advances through its phases step by step. */
final class RefillPlanningSearch<K> implements AutoCloseable {
    private final GraphCompiler<K> compiler;
    private final GraphPlan<K> original;
    private final RefillProducerOrder<K> order;
    private final Map<K, Long> stock;
    private final Map<K, Long> trialStock;
    private final Set<K> external;
    private final Set<String> excluded;
    private final boolean force;
    private final boolean ignoreTargetStock;
    private final PlanningBudget budget;
    private final long started;
    /**
     * Work cap for the boundary search, in budget nodes counted from started; the terminal
     * projection branches in step() run before this cap is checked.
     */
    private final long allowance;
    /**
     * Failure detail captured at construction and written back on finish and on exhaustion, so
     * details set by nested searches during trials don't remain.
     */
    private final String failure;
    /**
     * Recipe inputs that are neither external nor net-produced, filled in phase 5; every trial
     * adds all of them to supplied.
     */
    private final Set<K> terminal = new LinkedHashSet<>();
    /**
     * Keys that some recipe outputs in greater amount than it consumes, found in phase 1.
     */
    private final Set<K> produced = new HashSet<>();
    /**
     * Missing keys on producer cycles, grouped by cycle component id; each component trial after
     * the first supplies one member per group.
     */
    private final Map<Integer, List<K>> components = new LinkedHashMap<>();
    /**
     * The same cycle keys in the order of the result's missing keys; coordinate trials take them
     * by index, one key per trial.
     */
    private final List<K> boundaryKeys = new ArrayList<>();
    private Iterator<GraphRecipe<K>> recipes;
    private Iterator<Map.Entry<K, Long>> outputs;
    private GraphRecipe<K> producing;
    private Iterator<K> inputs;
    private Iterator<K> missing;
    private Iterator<List<K>> groups;
    private Set<K> supplied;
    private GraphPlan<K> result;
    private GraphPlan<K> proposal;
    private MissingMaterialExpansion<K> canonical;
    private RefillPreviewSelection<K> canonicalSelection;
    private RefillFrontier<K> canonicalFrontier;
    private Iterator<GraphPlan<K>> canonicalOptions;
    private boolean retainTrades;
    private boolean terminalTried;
    /**
     * Enables the canonical expansion pass before trials, provided cycle components exist. It also
     * lets phase 4 keep candidates that are neither better nor concentrated, as long as the result
     * has fewer than four alternatives.
     */
    RefillPlanningSearch<K> retainTrades(boolean enabled) {
        retainTrades = enabled;
        return this;
    }
    private RefillTerminalSearch<K> terminalSearch;
    private RefillFrontier<K> terminalFrontier;
    private Iterator<GraphPlan<K>> terminalOptions;
    private Map<K, BigInteger> deficits;
    private Iterator<Map.Entry<K, BigInteger>> funding;
    private RefillFrontier.Comparison<K> comparing;
    private boolean preferCandidate;
    private int compareOption;
    private AllocationSearch.Candidate<K> restoring;
    private RefillRescheduling<K> rescheduling;
    /**
     * Current phase: 0, 1 and 5 run once in that order, then 2, 3, 4, 7 and 6 repeat for each
     * trial; any other value throws.
     */
    private int phase;
    /**
     * Trial index: the first coordinateTrials trials each remove one boundary key, and the later
     * ones use cycle components.
     */
    private int trial;
    private int originalProduced;
    private int proposedProduced;
    private BigInteger proposedTotal = BigInteger.ZERO;
    /**
     * Bytes reserved on the budget by this search that are not yet released.
     */
    private long memory;
    /**
     * Value of memory when the current trial began; endTrial releases everything above it, so
     * setting it to memory first keeps the charges of an accepted candidate.
     */
    private long trialMemory;
    private long trialStarted;
    private long trialAllowance;
    private GraphPlanningWork<K> work;
    private GraphSupplyView<K> supplyView;
    private Map<K, Long> requestedSeeds;
    private SeedStartupGuard<K> startup;
    private SequenceSummary<K> restoredSummary;
    /**
     * Seeds handed only to the terminal projection; the constructor sets them to the original
     * plan's seeds.
     */
    RefillPlanningSearch<K> requestedSeeds(Map<K, Long> seeds) {
        requestedSeeds = seeds;
        return this;
    }
    private boolean done;
    private int coordinateTrials;
    private boolean coordinateTrial;
    private Map<K, Long> prefixStock;
    private GraphPlan<K> prefixGoal;
    private GraphStockViewWork<K> prefixSearch;
    private GraphSourceRanking<K> prefixRanking;
    private long prefixStarted;
    private long prefixAllowance;
    /**
     * True while the candidate being replayed came from the prefix search, so a failed replay
     * retries with a full refill search on prefixGoal instead of ending the trial.
     */
    private boolean prefixProposal;

    RefillPlanningSearch(GraphCompiler<K> compiler, GraphPlan<K> original,
                         RefillProducerOrder<K> order,
                         Map<K, Long> stock, Set<K> external, Set<String> excluded,
                         boolean force, boolean ignoreTargetStock,
                         PlanningBudget budget) {
        this.compiler = compiler;
        result = original;
        this.original = original;
        this.order = order;
        this.stock = stock;
        requestedSeeds = original.seeds();
        this.external = external;
        this.excluded = excluded;
        this.force = force;
        this.ignoreTargetStock = ignoreTargetStock;
        this.budget = budget;
        started = budget.nodes();
        failure = budget.failureDetail();
        long modelAllowance = Math.max(32_768L, 2_048L * (long)compiler.catalog().size());
        // For a 100-recipe catalog the model allowance is max(32,768, 204,800) = 204,800. With 0
        // nodes spent and 1,000,000 remaining work, the allowance is min(8,000,000, 204,800,
        // 500,000) = 204,800.
        allowance = Math.min(Math.min(8_000_000L, Math.max(modelAllowance,
                started / 4L)), budget.remainingWork() / 2L);
        // When ignoreTargetStock is set and the target is held, trial planning sees a copy with
        // the target at zero, so held target units can't fund the refill.
        trialStock = ignoreTargetStock && stock.containsKey(original.target())
                ? PlanningInventory.withAmount(stock, original.target(),
                BigInteger.ZERO)
                : stock;
        // Both iterators are consumed lazily: missing by phase 0, and recipes by phase 1 and then,
        // after a reset, by phase 5.
        recipes = compiler.catalog().iterator();
        missing = original.missingExact().keySet().iterator();
    }

    /**
     * Returns false while more calls are needed and true once done; calls after completion return
     * true at once. Budget exhaustion restores the saved failure detail and goes to finish, which
     * may still start the terminal projection.
     */
    boolean step() {
        if (done) return true;
        try {
            budget.checkpoint();
            // The terminal projection frontier is seeded with the projected plan. It is then
            // offered the previous result and each of its alternatives in turn, with their own
            // alternatives stripped, and result is replaced after each offer.
            if (terminalFrontier != null) {
                if (!terminalFrontier.step()) return false;
                result = terminalFrontier.result();
                if (terminalOptions.hasNext()) {
                    terminalFrontier.offer(terminalOptions.next()
                            .withAlternatives(List.of()));
                    return false;
                }
                terminalFrontier = null;
                terminalOptions = null;
                return finish();
            }
            if (terminalSearch != null) {
                if (!terminalSearch.step()) return false;
                GraphPlan<K> next = terminalSearch.result();
                // A null projection leaves the current result; terminalTried keeps finish from
                // starting the projection again.
                if (next == null) {
                    terminalSearch.close();
                    terminalSearch = null;
                    return finish();
                }
                reserve(512L + 160L * (long)(next.initialExact().size()
                        + next.recipes().size()));
                terminalSearch.close();
                terminalSearch = null;
                ArrayList<GraphPlan<K>> options = new ArrayList<>();
                options.add(result);
                options.addAll(result.alternatives());
                terminalFrontier = new RefillFrontier<>(next, budget);
                terminalOptions = options.iterator();
                terminalFrontier.offer(terminalOptions.next()
                        .withAlternatives(List.of()));
                return false;
            }
            // Checked after the terminal branches, so this cap stops the boundary search but never
            // a projection already running.
            if (budget.nodes() - started >= allowance) return finish();
            // After an accepted canonical expansion, the frontier is offered the earlier result,
            // its alternatives and the expansion's alternatives one by one; rescheduling of the
            // winner follows.
            if (canonicalFrontier != null) {
                if (!canonicalFrontier.step()) return false;
                result = canonicalFrontier.result();
                if (canonicalOptions.hasNext()) {
                    canonicalFrontier.offer(canonicalOptions.next()
                            .withAlternatives(List.of()));
                    return false;
                }
                canonicalFrontier = null;
                canonicalOptions = null;
                rescheduling = new RefillRescheduling<>(result, stock,
                        external, force, ignoreTargetStock, compiler.catalog(),
                        excluded, budget);
                return false;
            }
            // When rescheduling ends, the search continues with phase 1, which was set when
            // canonical expansion began.
            if (rescheduling != null) {
                if (!rescheduling.step()) return false;
                result = rescheduling.result();
                rescheduling.close();
                rescheduling = null;
                return false;
            }
            if (canonical != null) {
                if (canonicalSelection == null) {
                    if (!canonical.step()) return false;
                    GraphPlan<K> next = canonical.result();
                    // An infeasible expansion is rewrapped as an owned refill that keeps its
                    // steps, recipes, amounts and alternatives but takes the original plan's
                    // result kind.
                    proposal = next.feasible() ? next : GraphPlan.ownedRefill(next,
                            next.steps(), next.recipes(), next.initialExact(),
                            next.missingExact(), original.result(),
                            budget.nodes()).withAlternatives(next.alternatives());
                    canonicalSelection = new RefillPreviewSelection<>(result,
                            proposal, budget);
                }
                if (!canonicalSelection.step()) return false;
                // Acceptance is by identity: the selection hands back either the current result or
                // this proposal object.
                boolean accept = canonicalSelection.result() == proposal;
                if (accept) {
                    // The expansion's result charge moves into memory, so this search releases it
                    // later through close.
                    memory += canonical.takeResultCharge();
                    reserve(128L + 32L * (1L + result.alternatives().size()
                            + proposal.alternatives().size()));
                    ArrayList<GraphPlan<K>> options = new ArrayList<>();
                    options.add(result);
                    options.addAll(result.alternatives());
                    options.addAll(proposal.alternatives());
                    result = proposal.withAlternatives(List.of());
                    canonicalFrontier = new RefillFrontier<>(result, budget);
                    canonicalOptions = options.iterator();
                    canonicalFrontier.offer(canonicalOptions.next()
                            .withAlternatives(List.of()));
                }
                canonical.close();
                canonical = null;
                canonicalSelection = null;
                proposal = null;
                return false;
            }
            // Prefix search of a coordinate trial. Two caps apply: the trial allowance ends the
            // trial, while the smaller prefix allowance switches to a full refill search on the
            // same goal.
            if (prefixSearch != null) {
                if (budget.nodes() - trialStarted >= trialAllowance) {
                    endTrial();
                    return false;
                }
                if (budget.nodes() - prefixStarted >= prefixAllowance) {
                    closePrefix();
                    beginPrefixFallback();
                    return false;
                }
                if (!prefixSearch.step()) return false;
                proposal = prefixSearch.result();
                closePrefix();
                // A feasible prefix is only a stock witness; restoreTrial replays it before the
                // current result's steps against real stock before it can count.
                if (proposal != null && proposal.feasible()) {
                    budget.note("refill_prefix", "stock_witness; work="
                            + (budget.nodes() - prefixStarted));
                    prefixProposal = true;
                    restoreTrial();
                    return false;
                }
                proposal = null;
                beginPrefixFallback();
                return false;
            }
            // Refill search of a trial. An infeasible plan or an exhausted trial allowance ends
            // the trial; otherwise restoreTrial replays the plan.
            if (work != null) {
                if (budget.nodes() - trialStarted >= trialAllowance) {
                    endTrial();
                    return false;
                }
                if (!work.step()) return false;
                proposal = work.result();
                if (!proposal.feasible()) {
                    endTrial();
                    return false;
                }
                if (supplyView != null) {
                    restoreTrial();
                    return false;
                }
            }
            // Replay of a candidate's steps; with preserveSeeds, its sequence summary is kept for
            // the seed startup guard in phase 4.
            if (restoring != null) {
                if (!restoring.step()) return false;
                proposal = restoring.plan;
                if (proposal != null && proposal.feasible()
                        && original.preserveSeeds()) {
                    restoredSummary = restoring.summary;
                    reserve(128L * ((long)restoredSummary.required().size()
                            + restoredSummary.delta().size()
                            + restoredSummary.peak().size()));
                }
                restoring.close();
                restoring = null;
                // A failed replay of a prefix candidate falls back to a full search for the prefix
                // goal; any other failure ends the trial.
                if (proposal == null || !proposal.feasible()) {
                    if (prefixProposal) {
                        proposal = null;
                        beginPrefixFallback();
                        return false;
                    }
                    endTrial();
                    return false;
                }
                // The replay succeeded, so the prefix goal is no longer needed for a fallback.
                prefixGoal = null;
                prefixProposal = false;
            }
            // A replayed proposal reaching phase 3 starts the funding pass of phase 4, and the
            // trial's search work is closed because its plan has been replayed.
            if (proposal != null && phase == 3) {
                reserve(512L + 128L * (long)(proposal.initialExact().size()
                        + proposal.recipes().size()));
                deficits = new LinkedHashMap<>();
                funding = proposal.initialExact().entrySet().iterator();
                proposedProduced = 0;
                proposedTotal = BigInteger.ZERO;
                phase = 4;
                if (work != null) {
                    work.close();
                    work = null;
                }
            }
            // At most 64 phase iterations per call keep each step bounded. Arrow cases don't fall
            // through, so break only leaves the switch and the loop moves on.
            for (int i = 0; i < 64; i++) {
                budget.check();
                switch (phase) {
        // Phase 0 counts missing keys that have producer sources and records those on producer
        // cycles as boundary keys, grouped by component. If no missing key has a source, the
        // search finishes without trials.
        case 0 -> {
            if (!missing.hasNext()) {
                if (originalProduced == 0) return finish();
                phase = 1;
                if (retainTrades && !components.isEmpty()) {
                    canonical = MissingMaterialExpansion
                            .fromRequest(compiler, original.target(),
                                    original.amount(), stock, external,
                                    original.seeds(), excluded,
                                    original.preserveSeeds(), force, budget)
                            .refineSources(false)
                            .refineCycles(true);
                    return false;
                }
                break;
            }
            K key = missing.next();
            RefillProducerOrder<K>.Node node = order == null ? null : order.get(key);
            if (node == null || node.sources.isEmpty()) break;
            originalProduced++;
            if (node.cycle) {
                reserve(96L);
                components.computeIfAbsent(node.componentId,
                        ignored -> new ArrayList<>()).add(key);
                boundaryKeys.add(key);
            }
        }
        // Phase 1 marks a key as produced when one recipe outputs more of it than that recipe
        // consumes. For example, taking 1 and giving 2 counts, while giving back 1 for 1 doesn't.
        case 1 -> {
            if (outputs != null && outputs.hasNext()) {
                Map.Entry<K, Long> entry = outputs.next();
                if (entry.getValue() > producing.inputs()
                        .getOrDefault(entry.getKey(), 0L)
                        && !produced.contains(entry.getKey())) {
                    reserve(64L);
                    produced.add(entry.getKey());
                }
            } else if (recipes.hasNext()) {
                producing = recipes.next();
                outputs = producing.outputs().entrySet().iterator();
            } else {
                producing = null;
                outputs = null;
                recipes = compiler.catalog().iterator();
                phase = 5;
            }
        }
        // Phase 5 collects terminal keys. At its end, boundary keys are recomputed from the
        // current result, which canonical expansion may have replaced. Coordinate trials are
        // enabled only for catalogs over 192 recipes with at least two boundary keys, up to 8
        // trials.
        case 5 -> {
            if (inputs != null && inputs.hasNext()) {
                K key = inputs.next();
                if (!external.contains(key) && !terminal.contains(key)
                        && !produced.contains(key)) {
                    reserve(96L);
                    terminal.add(key);
                }
            } else if (recipes.hasNext()) {
                    inputs = recipes.next().inputs().keySet().iterator();
            } else {
                recipes = null;
                inputs = null;
                phase = 2;
                refreshBoundaries();
                coordinateTrials = compiler.catalog().size() > 192
                        && boundaryKeys.size() > 1
                        ? Math.min(8, boundaryKeys.size()) : 0;
            }
        }
        // Phase 2 starts a trial: coordinateTrials coordinate trials come first, then four
        // component trials. With no cycle components only trial 0 runs. For example, with 3
        // coordinate trials, trials 0 to 2 each remove a key and trials 3 to 6 use components.
        case 2 -> {
            if (trial >= 4 + coordinateTrials
                    || trial > 0 && components.isEmpty()) return finish();
            coordinateTrial = trial < coordinateTrials;
            // A coordinate trial is skipped when the current result no longer misses its key, or
            // when the key's initial amount exceeds a long, because the prefix goal below takes
            // that amount with longValueExact.
            if (coordinateTrial && !result.missingExact()
                    .containsKey(boundaryKeys.get(trial))) {
                trial++;
                break;
            }
            if (coordinateTrial && result.initialExact()
                    .getOrDefault(boundaryKeys.get(trial), BigInteger.ZERO)
                    .compareTo(ExactAmounts.LONG_MAX) > 0) {
                trial++;
                break;
            }
            trialMemory = memory;
            reserve(128L + 64L * ((long)external.size() + terminal.size()));
            // Every trial supplies the external and terminal keys. A coordinate trial also
            // supplies every missing key except the one it removes, so only that key has to be
            // produced.
            supplied = new LinkedHashSet<>(external);
            supplied.addAll(terminal);
            if (coordinateTrial) {
                for (K key : result.missingExact().keySet()) {
                    budget.check();
                    if (key.equals(boundaryKeys.get(trial))) continue;
                    reserve(64L);
                    supplied.add(key);
                }
            }
            groups = components.values().iterator();
            phase = 3;
        }
        case 3 -> {
            // Component trials with boundaryTrial above 0 add one key per component per iteration,
            // rotating by index. For example, boundaryTrial 3 in a two-key component picks (3 - 1)
            // % 2 = 0, the first key. boundaryTrial 0 adds no cycle keys.
            int boundaryTrial = trial - coordinateTrials;
            if (!coordinateTrial && boundaryTrial > 0 && groups.hasNext()) {
                List<K> choices = groups.next();
                reserve(64L);
                supplied.add(choices.get((boundaryTrial - 1)
                        % choices.size()));
                break;
            }
            // If nothing is supplied beyond the external keys, as in trial 0 with no terminal
            // keys, there is nothing to try.
            if (supplied.equals(external)) {
                endTrial();
                break;
            }
            // Each trial is capped by the allowance left. With an allowance of 204,800, the first
            // component trial gets 153,600 and later ones get max(4,096, 51,200) = 51,200. With 4
            // coordinate trials, each gets max(65,536, min(524,288, 25,600)) = 65,536.
            trialStarted = budget.nodes();
            trialAllowance = Math.min(allowance - (trialStarted - started),
                    coordinateTrial
                            ? Math.max(65_536L, Math.min(524_288L,
                                    allowance / (2L * (long)coordinateTrials)))
                            : boundaryTrial == 0 ? allowance * 3L / 4L
                            : Math.max(4_096L, allowance / 4L));
            supplyView = new GraphSupplyView<>(compiler, supplied, budget);
            if (coordinateTrial) {
                K key = boundaryKeys.get(trial);
                reserve(256L + 160L * (trialStock.size()
                        + result.initialExact().size()));
                // The prefix may use trial stock minus what the current plan needs of each other
                // unsupplied key, floored at zero. For example, 10 held with 7 needed elsewhere
                // leaves 3.
                LinkedHashMap<K, BigInteger> available = new LinkedHashMap<>();
                for (K held : trialStock.keySet()) {
                    budget.check();
                    available.put(held, PlanningInventory.exactAmount(
                            trialStock, held));
                }
                for (Map.Entry<K, BigInteger> need :
                        result.initialExact().entrySet()) {
                    budget.check();
                    if (!supplied.contains(need.getKey())
                            && !key.equals(need.getKey()))
                        available.compute(need.getKey(),
                                (ignored, current) -> (current == null
                                ? BigInteger.ZERO : current)
                                .subtract(need.getValue()).max(BigInteger.ZERO));
                }
                prefixStock = PlanningInventory.exactSnapshot(available);
                // The goal is to produce the removed key in the amount the current plan starts
                // with.
                prefixGoal = new GraphPlan<>(key, result.initialExact().get(key)
                        .longValueExact(), false, new PlanStep.Sequence(List.of()),
                        Map.of(), Map.of(), Map.of(), Map.of(),
                        GraphPlan.Result.UNKNOWN, 0L, 0L);
                prefixStarted = budget.nodes();
                // The prefix gets at most half the trial allowance and no more than 131,072 nodes.
                // Its ranking is built lazily by the supplier and kept so that closePrefix can
                // close it.
                prefixAllowance = Math.min(131_072L, trialAllowance / 2L);
                prefixSearch = new GraphStockViewWork<>(supplyView.compiler(), key,
                        prefixGoal.amount(), prefixStock, supplied, Map.of(),
                        excluded, false, false, CatalystPolicy.STOCK, budget,
                        System.nanoTime(), 4, () -> {
                            prefixRanking = GraphSourceRanking.createLocal(
                                    supplyView.compiler(), prefixStock,
                                    supplied, key, false, budget,
                                    prefixAllowance);
                            return prefixRanking;
                        });
            } else {
                work = GraphPlanningWork.refillView(supplyView.compiler(),
                        original, trialStock, supplied, excluded, force,
                        budget);
            }
            budget.note("refill_boundary_search", "trial=" + trial
                    + "; terminal_keys=" + terminal.size()
                    + "; cycle_anchors=" + (supplied.size() - external.size()
                    - terminal.size()) + "; allowance=" + trialAllowance
                    + (coordinateTrial ? "; removing="
                    + boundaryKeys.get(trial) : ""));
            return false;
        }
        // Phase 4 walks the proposal's initial needs. Any amount above held stock for a
        // non-external key becomes a deficit, and that key must be one the trial supplied. The
        // target counts as zero held when ignoreTargetStock is set.
        case 4 -> {
            if (!funding.hasNext()) {
                int currentProduced = 0;
                BigInteger currentTotal = BigInteger.ZERO;
                for (Map.Entry<K, BigInteger> entry :
                        result.missingExact().entrySet()) {
                    budget.check();
                    currentTotal = currentTotal.add(entry.getValue());
                    if (produced.contains(entry.getKey())) currentProduced++;
                }
                // A candidate is better if nothing is missing, if none of its deficits are
                // produced keys, or if it is concentrated with no larger total. Example: a result
                // missing produced A=5 and B=3 has 2 produced keys and total 8; deficits {A: 6}
                // give 1 and 6, so the candidate is better.
                boolean concentrated = proposedProduced < currentProduced
                        && deficits.size() <= result.missingExact().size();
                boolean better = deficits.isEmpty() || proposedProduced == 0
                        || concentrated
                        && proposedTotal.compareTo(currentTotal) <= 0;
                if (!better && (!concentrated && !retainTrades
                        || result.alternatives().size() >= 4)) {
                    endTrial();
                    break;
                }
                // The plan is rebuilt under the original target, amount and seed mode, with the
                // deficits as missing amounts; no deficits marks it feasible but not proven
                // optimal.
                GraphPlan<K> next = new GraphPlan<>(original.target(),
                        original.amount(), original.preserveSeeds(),
                        proposal.steps(), proposal.recipes(),
                        proposal.initialExact(), proposal.seeds(), deficits,
                        deficits.isEmpty() ? GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL
                                : original.result(),
                        budget.nodes(), original.planningNanos());
                proposal = next;
                preferCandidate = better;
                compareOption = -1;
                // With preserveSeeds, the seed startup guard runs first in phase 7, using the
                // catalog minus excluded recipes and the summary kept from the replay.
                if (proposal.preserveSeeds()) {
                    Collection<GraphRecipe<K>> available = compiler.catalog();
                    if (!excluded.isEmpty()) {
                        reserve(48L * available.size());
                        ArrayList<GraphRecipe<K>> allowed = new ArrayList<>();
                        for (GraphRecipe<K> recipe : available) {
                            budget.check();
                            if (!excluded.contains(recipe.id())) allowed.add(recipe);
                        }
                        available = allowed;
                    }
                    startup = new SeedStartupGuard<>(available, restoredSummary,
                            trialStock, proposal.seeds(), external, proposal.target(),
                            proposal.amount(), budget);
                    phase = 7;
                    return false;
                }
                comparing = new RefillFrontier.Comparison<>(proposal, result, budget);
                phase = 6;
                return false;
            }
            Map.Entry<K, BigInteger> entry = funding.next();
            K key = entry.getKey();
            if (external.contains(key)) break;
            BigInteger have = ignoreTargetStock && original.target().equals(key)
                    ? BigInteger.ZERO : PlanningInventory.exactAmount(stock, key);
            BigInteger gap = entry.getValue().subtract(have);
            if (gap.signum() > 0) {
                if (!supplied.contains(key)) throw new IllegalStateException(
                        "Unfunded refill boundary witness");
                deficits.put(key, gap);
                proposedTotal = proposedTotal.add(gap);
                if (produced.contains(key)) proposedProduced++;
            }
        }
        // Phase 6 compares the candidate first with the result (compareOption -1) and then with
        // each alternative; any compared plan that dominates it drops the candidate.
        case 6 -> {
            if (!comparing.step()) return false;
            if (comparing.rightDominates()) {
                endTrial();
                break;
            }
            // Against the main result, a phase 4 preference, fewer missing keys or domination
            // promotes the candidate. An infeasible candidate that doesn't dominate keeps the old
            // result as its first alternative, and at most four alternatives are kept in all.
            if (compareOption < 0 && (preferCandidate || comparing.improvesMissing()
                    || comparing.leftDominates())) {
                ArrayList<GraphPlan<K>> options = new ArrayList<>();
                if (!proposal.feasible() && !comparing.leftDominates())
                    options.add(result.withAlternatives(List.of()));
                for (GraphPlan<K> old : result.alternatives()) {
                    if (options.size() < 4) options.add(old);
                }
                result = proposal.withAlternatives(options);
                budget.note("refill_boundary_search", "verified; missing_keys="
                        + deficits.size() + "; produced_boundaries="
                        + proposedProduced + "; original_missing="
                        + original.missingExact().size());
                // A coordinate trial moves on to the next trial with the new result, keeping its
                // memory charge; any other accepted candidate finishes the search.
                if (coordinateTrial) {
                    trialMemory = memory;
                    endTrial();
                    return false;
                }
                return finish();
            }
            // If the candidate isn't accepted over the result, it is compared with the next
            // alternative.
            if (++compareOption < result.alternatives().size()) {
                comparing = new RefillFrontier.Comparison<>(proposal,
                        result.alternatives().get(compareOption), budget);
                return false;
            }
            // No plan dominated the candidate, so it is kept as an extra alternative together with
            // its charges.
            ArrayList<GraphPlan<K>> options = new ArrayList<>(result.alternatives());
            options.add(proposal);
            result = result.withAlternatives(options);
            trialMemory = memory;
            endTrial();
        }
        case 7 -> {
            if (!startup.step()) return false;
            // Any seed the startup guard reports as lost drops the candidate before comparison.
            boolean lost = !startup.lost().isEmpty();
            startup.close();
            startup = null;
            if (lost) {
                endTrial();
                return false;
            }
            comparing = new RefillFrontier.Comparison<>(proposal, result, budget);
            phase = 6;
            return false;
        }
        default -> throw new IllegalStateException("Refill search phase " + phase);
                }
            }
            return false;
        } catch (PlanningBudget.Exhausted exhausted) {
            budget.failureDetail(failure);
            return finish();
        }
    }

    /**
     * Rebuilds boundary keys and components from the current result's missing keys. It releases
     * the 96 bytes per key charged for the old list and charges 96 for each new key; only keys on
     * a producer cycle with sources count.
     */
    private void refreshBoundaries() {
        long bytes = 96L * boundaryKeys.size();
        boundaryKeys.clear();
        components.clear();
        budget.release(bytes);
        memory -= bytes;
        for (K key : result.missingExact().keySet()) {
            budget.check();
            RefillProducerOrder<K>.Node node = order == null ? null : order.get(key);
            if (node != null && node.cycle && !node.sources.isEmpty()) {
                reserve(96L);
                boundaryKeys.add(key);
                components.computeIfAbsent(node.componentId,
                        ignored -> new ArrayList<>()).add(key);
            }
        }
    }

    private void closePrefix() {
        if (prefixSearch != null) {
            prefixSearch.close();
            prefixSearch = null;
        }
        if (prefixRanking != null) {
            prefixRanking.close();
            prefixRanking = null;
        }
    }

    /**
     * Switches a coordinate trial to a full refill search for the prefix goal on the prefix stock.
     * Work spent on the prefix is added back to the trial allowance, capped by what remains: a
     * 65,536-node trial whose prefix used 20,000 gets 85,536.
     */
    private void beginPrefixFallback() {
        prefixProposal = false;
        trialAllowance = Math.min(trialAllowance + budget.nodes()
                - prefixStarted, allowance - (trialStarted - started));
        work = GraphPlanningWork.refillView(supplyView.compiler(), prefixGoal,
                prefixStock, supplied, excluded, false, budget);
        prefixGoal = null;
    }

    /**
     * Replays a candidate against trial stock, original recipes and current seeds. A coordinate
     * trial runs the prefix's steps before the current result's steps, so the removed key exists
     * before the rest of the plan. prefixGoal survives only for prefix candidates, so a failed
     * replay can fall back.
     */
    private void restoreTrial() {
        PlanStep word = coordinateTrial
                ? new PlanStep.Sequence(List.of(proposal.steps(),
                        result.steps()))
                : proposal.steps();
        restoring = new AllocationSearch.Candidate<>(word,
                supplyView.originals(), original.target(), original.amount(),
                trialStock, result.seeds(), supplied, original.preserveSeeds(),
                force, true, budget, System.nanoTime())
                .startupCatalog(compiler.catalog(), excluded);
        if (work != null) {
            work.close();
            work = null;
        }
        if (!prefixProposal) prefixGoal = null;
    }

    /**
     * Closes all trial state, releases memory charged since trialMemory, and returns to phase 2
     * for the next trial.
     */
    private void endTrial() {
        closePrefix();
        prefixGoal = null;
        prefixProposal = false;
        if (work != null) {
            work.close();
            work = null;
        }
        if (restoring != null) {
            restoring.close();
            restoring = null;
        }
        if (startup != null) {
            startup.close();
            startup = null;
        }
        restoredSummary = null;
        if (supplyView != null) {
            supplyView.close();
            supplyView = null;
        }
        proposal = null;
        funding = null;
        deficits = null;
        supplied = null;
        comparing = null;
        prefixStock = null;
        budget.release(memory - trialMemory);
        memory = trialMemory;
        trial++;
        phase = 2;
    }

    /**
     * Closes leftover work, takes a running rescheduling's result and restores the saved failure
     * detail. Once, for catalogs over 512 recipes with terminal keys, when some missing key is
     * neither external nor terminal and the budget grants it, it starts a terminal projection and
     * returns false instead of finishing.
     */
    private boolean finish() {
        closePrefix();
        if (startup != null) {
            startup.close();
            startup = null;
        }
        restoredSummary = null;
        if (work != null) {
            work.close();
            work = null;
        }
        if (rescheduling != null) {
            result = rescheduling.result();
            rescheduling.close();
            rescheduling = null;
        }
        if (canonical != null) {
            canonical.close();
            canonical = null;
        }
        canonicalSelection = null;
        canonicalFrontier = null;
        canonicalOptions = null;
        budget.failureDetail(failure);
        if (!terminalTried && phase >= 2
                && compiler.catalog().size() > 512 && !terminal.isEmpty()
                && result.missingExact().keySet().stream()
                .anyMatch(key -> !external.contains(key)
                        && !terminal.contains(key))
                && budget.claimTerminalProjection()) {
            terminalTried = true;
            if (restoring != null) {
                restoring.close();
                restoring = null;
            }
            if (supplyView != null) {
                supplyView.close();
                supplyView = null;
            }
            terminalSearch = new RefillTerminalSearch<>(compiler, result, trialStock,
                    external, terminal, excluded, force, budget)
                    .requestedSeeds(requestedSeeds);
            return false;
        }
        done = true;
        return true;
    }

    /**
     * Reads through a running rescheduling so callers see its current plan.
     */
    GraphPlan<K> result() { return rescheduling == null ? result : rescheduling.result(); }

    /**
     * Every reservation is mirrored in memory so it can be released in bulk.
     */
    private void reserve(long bytes) { budget.reserve(bytes); memory += bytes; }

    /**
     * Closes every nested search whatever the phase and releases all memory this search still
     * holds; result() stays readable afterwards.
     */
    @Override public void close() {
        closePrefix();
        prefixGoal = null;
        if (work != null) work.close();
        work = null;
        if (restoring != null) {
            restoring.close();
            restoring = null;
        }
        if (startup != null) {
            startup.close();
            startup = null;
        }
        restoredSummary = null;
        if (supplyView != null) {
            supplyView.close();
            supplyView = null;
        }
        if (canonical != null) canonical.close();
        canonical = null;
        canonicalSelection = null;
        if (rescheduling != null) {
            rescheduling.close();
            rescheduling = null;
        }
        if (terminalSearch != null) {
            terminalSearch.close();
            terminalSearch = null;
        }
        terminalFrontier = null;
        terminalOptions = null;
        canonicalFrontier = null;
        canonicalOptions = null;
        budget.release(memory);
        memory = 0L;
    }
}
