/*
 * Repairs supply shortages in a plan by searching, a bounded amount of work per step() call, for a
 * prefix of recipe runs that lowers the plan's missing amounts when placed ahead of its existing
 * steps. For each missing key on a producer cycle, the search gathers that cycle's recipes and
 * keys. It then tries several supplied amounts of the key through a backward coverability search,
 * summarizes the witness prefix, and rebuilds the initial and deficit maps. The candidate plan is
 * verified before it can replace the result. When a pass runs out of roots or allowance, finish
 * and stop may start further passes with compiled macros, with repeat sizing of earlier prefixes,
 * or with a trade-off frontier. Scratch state lives in fields that endTrial and endRoot clear, and
 * reserved bytes are tallied so close can release them.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Kernelized supply-shortage repair over original and rebuilt sources. */
final class RefillSupplySearch<K> implements AutoCloseable {
  /**
   * Plan being repaired. complete compares result with it by identity to report whether anything
   * was adopted, and PREFIXES stops peeling at its steps object.
   */
  private final GraphPlan<K> original;
  /**
   * Best plan so far. It starts as original and is replaced by a verified candidate or by the
   * frontier's result.
   */
  private GraphPlan<K> result;
  /**
   * Plan the current trial is built against. It is set at each root (the frontier's primary plan
   * when trading) and at each sized word.
   */
  private GraphPlan<K> base;
  private GraphPlan<K> candidate;
  private final RefillProducerOrder<K> order;
  private final Map<K, Long> stock;
  private final Set<K> external;
  private final boolean force;
  private final boolean ignoreTargetStock;
  private final PlanningBudget budget;
  /**
   * Budget node count at construction, used for the work figure in complete's note.
   */
  private final long started;
  /**
   * passStarted and allowance bound one pass: once budget.nodes() has moved allowance past
   * passStarted, step() calls finish. For example, 20000 remaining work gives min(8192, 5000) =
   * 5000 nodes.
   */
  private long passStarted;
  private long allowance;
  /**
   * Failure detail present when the search was built. It is handed back to the budget when the
   * budget is exhausted.
   */
  private final String retainedFailure;
  /**
   * Keys still to try as roots, taken from the missing map of the plan current when the pass
   * began.
   */
  private Iterator<K> roots;
  /**
   * Each phase names the next unit of work. COMPILE, MACRO_SUMMARY, CYCLES, COMPLETION,
   * OPTION_SIZE, REFINE, FRONTIER, SEARCH, SIZE_SUMMARY, SIZE, SUMMARY and VERIFY wrap a
   * sub-computation that step() drives until it reports done; the others run in advance().
   */
  private enum Phase {
    ROOT, DISCOVER, INPUTS, OUTPUTS, COMPILE, MACROS, MACRO_SUMMARY, CYCLES, COMPLETION, OPTION_SIZE, OPTIONS,
    REFINE, FRONTIER, TRIAL, SUPPLY, SEARCH, PREFIXES, WORDS, SIZE_SUMMARY, SIZE, SUMMARY, COPY, NEEDS, BINDINGS, MISSING,
    VERIFY, DONE
  }
  /**
   * Depth-first frame over a PlanStep tree. child is the next child index of a Sequence; for a
   * Repeat, 0 means its body has not been pushed yet.
   */
  private static final class WordFrame {
    final PlanStep step;
    int child;
    WordFrame(PlanStep step) {
      this.step = step;
    }
  }
  private Phase phase = Phase.ROOT;
  private K root;
  /**
   * rank is the root node's rank; only cycle nodes of the same rank join the discovery. trial
   * counts the TRIAL amounts used (at most four).
   */
  private int rank;
  private int trial;
  /**
   * Running total of input plus output entries over the gathered recipes, capped at 128 in
   * DISCOVER.
   */
  private int incidences;
  private BigInteger missing;
  private BigInteger trialAmount;
  /**
   * Trial amounts already searched for this root, so equal amounts from different formulas run
   * once.
   */
  private Set<BigInteger> tried;
  /**
   * Working recipes keyed by id: gathered per root, or the base plan's own map while resizing.
   */
  private Map<String, GraphRecipe<K>> recipes;
  /**
   * Recipe map for the candidate: the base plan's recipes, then the working ones, with later puts
   * replacing equal ids.
   */
  private Map<String, GraphRecipe<K>> bindings;
  /**
   * Breadth-first queue of cycle nodes whose source recipes are still to scan. visited holds their
   * keys, and domain holds every key that any gathered recipe touches.
   */
  private Deque<RefillProducerOrder<K>.Node> pending;
  private Set<K> visited;
  private Set<K> domain;
  private Set<K> trialExternal;
  private Iterator<RefillProducerOrder<K>.Source> sources;
  private Iterator<K> ports;
  private GraphRecipe<K> recipe;
  /**
   * Per domain key, supplied holds the amount treated as on hand and goals holds the amount the
   * search must cover.
   */
  private Map<K, BigInteger> supplied;
  private Map<K, BigInteger> goals;
  /**
   * initial is the candidate's initial requirement map. deficits holds the shortfalls left after
   * the prefix and becomes the candidate's missing map.
   */
  private Map<K, BigInteger> initial;
  private Map<K, BigInteger> deficits;
  private Iterator<Map.Entry<K, BigInteger>> entries;
  private Iterator<Map.Entry<String, GraphRecipe<K>>> bindingEntries;
  private BackwardCoverability<K> searching;
  private LinearMacroCompilation<K> compiling;
  private RefillCycleActions<K> cycling;
  private RefillCycleCompletion<K> completing;
  private List<BackwardCoverability.Action<K>> macros;
  private Iterator<GraphRecipe<K>> compiledRecipes;
  private PlanStep macro;
  private SummaryComputation<K> summarizing;
  private SequenceSummary<K> summary;
  private PlanVerification<K> verifying;
  private SeedStartupGuard<K> startup;
  private PlanStep prefix;
  /**
   * Set when the candidate lowers at least one shortfall or drops a deficit key; without it the
   * candidate is rejected.
   */
  private boolean strict;
  /**
   * Marks the second BINDINGS sweep, over the working recipes, so it runs only once.
   */
  private boolean mergingBindings;
  private boolean accelerated;
  /**
   * Set when a root reaches TRIAL in the plain pass; the accelerated and trading passes start only
   * if it is true.
   */
  private boolean shortcutsRelevant;
  private boolean resizing;
  /**
   * Tail of result's steps still to peel. Each peel splits off the left child of a two-child
   * Sequence.
   */
  private PlanStep retainedWord;
  private Deque<WordFrame> words;
  /**
   * Identity set, so a subtree shared by several words is walked and sized once.
   */
  private Set<PlanStep> seenWords;
  /**
   * wordVisits caps the walk at 256 frame visits, and sizedWords caps it at 16 sized words, per
   * resizing pass.
   */
  private int wordVisits;
  private int sizedWords;
  private RefillRepeatSizing<K> sizing;
  private GraphCompiler<K> tradeoffCompiler;
  private Set<String> tradeoffExcluded;
  private boolean trading;
  private RefillFrontier<K> frontier;
  private MissingMaterialExpansion<K> refining;
  private Iterator<BackwardCoverability.Action<K>> optionActions;
  private BackwardCoverability.Action<K> optionAction;
  /**
   * optionRuns is the run count that closes the root's gap. optionFundedRuns is the repeat
   * sizing's count, or null. optionTrial selects among one run, optionRuns and optionFundedRuns.
   */
  private BigInteger optionRuns;
  private BigInteger optionFundedRuns;
  private int optionTrial;
  /**
   * Prefixes offered across the whole trading pass; it is never reset, and reaching 8 completes
   * the search.
   */
  private int offered;
  /**
   * Bytes reserved through reserve plus refinement charges, released together in close.
   */
  private long memory;

  /**
   * The first pass walks the original plan's missing keys with an allowance of a quarter of the
   * remaining work, capped at 8192 nodes.
   */
  RefillSupplySearch(GraphPlan<K> original, RefillProducerOrder<K> order, Map<K, Long> stock, Set<K> external,
      boolean force, boolean ignoreTargetStock, PlanningBudget budget) {
    this.result = original;
    this.original = original;
    this.order = order;
    this.stock = stock;
    this.external = external;
    this.force = force;
    this.ignoreTargetStock = ignoreTargetStock;
    this.budget = budget;
    roots = original.missingExact().keySet().iterator();
    started = budget.nodes();
    passStarted = started;
    allowance = Math.min(8_192L, budget.remainingWork() / 4L);
    retainedFailure = budget.failureDetail();
  }
  /**
   * Supplies the compiler and excluded recipe ids the trading pass needs. stop starts that pass
   * only when a compiler is set, so this must be called before stepping ends. Returns this for
   * chaining.
   */
  RefillSupplySearch<K> tradeoffs(GraphCompiler<K> compiler, Set<String> excluded) {
    tradeoffCompiler = compiler;
    tradeoffExcluded = excluded;
    return this;
  }
  /**
   * Returns true once the search is done. Each call either steps one pending sub-computation or
   * runs up to 64 advance() calls. Budget exhaustion at any point completes the search and keeps
   * the current result.
   */
  boolean step() {
    try {
      budget.checkpoint();
      if (phase == Phase.DONE) return true;
      // The pass has used its allowance, so finish either starts the next pass or ends the search.
      if (budget.nodes() - passStarted >= allowance) return finish();
      if (phase == Phase.COMPILE) {
        if (!compiling.step())
          return false;
        compiledRecipes = compiling.recipes().values().iterator();
        phase = Phase.MACROS;
        return false;
      }
      // The expanded macro and its summary become one action, then MACROS moves to the next
      // compiled recipe.
      if (phase == Phase.MACRO_SUMMARY) {
        if (!summarizing.step())
          return false;
        macros.add(new BackwardCoverability.Action<K>(macro, summarizing.result()));
        summarizing.close();
        summarizing = null;
        macro = null;
        phase = Phase.MACROS;
        return false;
      }
      // Cycle actions feed the trading options or, in the accelerated pass, the search as macros.
      // An empty list outside trading leaves nothing to try for this root.
      if (phase == Phase.CYCLES) {
        if (!cycling.step())
          return false;
        macros = cycling.actions();
        if (trading) {
          optionActions = macros.iterator();
          phase = Phase.OPTIONS;
          return false;
        }
        if (macros.isEmpty()) {
          endRoot();
          return false;
        }
        phase = Phase.TRIAL;
        return false;
      }
      // completing stays non-null until endRoot, so OPTIONS asks for a completion at most once per
      // root.
      if (phase == Phase.COMPLETION) {
        if (!completing.step())
          return false;
        optionActions = completing.actions().iterator();
        phase = Phase.OPTIONS;
        return false;
      }
      // The funded count is kept only when it exceeds 1 and differs from optionRuns. For example,
      // with optionRuns 4, a sized count of 4 or 1 leaves optionFundedRuns null.
      if (phase == Phase.OPTION_SIZE) {
        if (!sizing.step())
          return false;
        final BigInteger runs = sizing.result();
        sizing = null;
        if (runs.compareTo(BigInteger.ONE) > 0 && !runs.equals(optionRuns))
          optionFundedRuns = runs;
        phase = Phase.OPTIONS;
        return false;
      }
      // A fresh plan from refinement carries its own reserved charge, which is added to memory so
      // close releases it too.
      if (phase == Phase.REFINE) {
        if (!refining.step())
          return false;
        if (refining.result() != candidate)
          memory += refining.takeResultCharge();
        candidate = refining.result();
        refining.close();
        refining = null;
        frontier.offer(candidate);
        phase = Phase.FRONTIER;
        return false;
      }
      if (phase == Phase.FRONTIER) {
        if (!frontier.step())
          return false;
        result = frontier.result();
        endTrial();
        return false;
      }
      // Without a witness this amount fails. Otherwise the witness becomes the prefix and is
      // summarized before the maps are rebuilt.
      if (phase == Phase.SEARCH) {
        if (!searching.step())
          return false;
        if (searching.result() != BackwardCoverability.Result.WITNESS) {
          endTrial();
          return false;
        }
        prefix = searching.witness();
        searching.close();
        searching = null;
        summarizing = new SummaryComputation<>(prefix, recipes, budget);
        phase = Phase.SUMMARY;
        return false;
      }
      // Resizing path: the word's summary decides how many repeats the base plan can fund.
      if (phase == Phase.SIZE_SUMMARY) {
        if (!summarizing.step())
          return false;
        sizing = new RefillRepeatSizing<>(summarizing.result(), base, stock, external, force, ignoreTargetStock,
            budget);
        phase = Phase.SIZE;
        return false;
      }
      // Zero runs ends this word. Otherwise the repeated word is summarized afresh and follows the
      // same SUMMARY path as a search witness.
      if (phase == Phase.SIZE) {
        if (!sizing.step())
          return false;
        final BigInteger runs = sizing.result();
        sizing = null;
        if (runs.signum() == 0) {
          endTrial();
          return false;
        }
        prefix = PlanStep.repeat(prefix, runs);
        summarizing.close();
        summarizing = new SummaryComputation<>(prefix, recipes, budget);
        phase = Phase.SUMMARY;
        return false;
      }
      // Under force, a prefix whose net effect on the target is negative is dropped.
      if (phase == Phase.SUMMARY) {
        if (!summarizing.step())
          return false;
        summary = summarizing.result();
        if (force && summary.delta(base.target()).signum() < 0) {
          endTrial();
          return false;
        }
        initial = new LinkedHashMap<>();
        deficits = new LinkedHashMap<>();
        bindings = new LinkedHashMap<>();
        mergingBindings = false;
        entries = base.initialExact().entrySet().iterator();
        phase = Phase.COPY;
        return false;
      }
      // After verification, a candidate that preserves seeds must also pass the startup guard. The
      // guard is built once and stepped across calls until it finishes.
      if (phase == Phase.VERIFY) {
        if (!verifying.step())
          return false;
        if (candidate.preserveSeeds()) {
          if (startup == null)
            startup = new SeedStartupGuard<>(
                tradeoffCompiler == null ? bindings.values() : tradeoffCompiler.catalog(),
                tradeoffCompiler == null ? Set.of() : tradeoffExcluded,
                verifying.summary(), stock, candidate.seeds(), external, candidate.target(), candidate.amount(),
                budget);
          if (!startup.step())
            return false;
          final boolean lost = !startup.lost().isEmpty();
          startup.close();
          startup = null;
          if (lost) {
            rejectCandidate();
            return false;
          }
        }
        // When trading, a feasible candidate goes straight to the frontier; an infeasible one is
        // first refined through alternative recipes.
        if (trading) {
          verifying.close();
          verifying = null;
          if (candidate.feasible()) {
            frontier.offer(candidate);
            phase = Phase.FRONTIER;
            return false;
          }
          refining = MissingMaterialExpansion.alternative(tradeoffCompiler, candidate, stock, external,
              tradeoffExcluded, force, ignoreTargetStock, budget, order);
          phase = Phase.REFINE;
          return false;
        }
        // Outside trading, a verified candidate is adopted. Resizing moves on to the next word,
        // while the plain and accelerated passes move on to the next root.
        result = candidate;
        if (resizing) {
          endTrial();
          return false;
        }
        endRoot();
        return false;
      }
      // Stops early when advance() enters a phase that wraps a sub-computation, so that
      // computation is stepped on the next call.
      for (int i = 0; i < 64; i++) {
        budget.check();
        if (advance())
          return true;
        if (phase == Phase.COMPILE || phase == Phase.MACRO_SUMMARY || phase == Phase.CYCLES
            || phase == Phase.COMPLETION || phase == Phase.OPTION_SIZE || phase == Phase.SEARCH
            || phase == Phase.SIZE_SUMMARY || phase == Phase.SIZE || phase == Phase.SUMMARY || phase == Phase.VERIFY
            || phase == Phase.REFINE || phase == Phase.FRONTIER)
          return false;
      }
      return false;
    } catch (PlanningBudget.Exhausted limit) {
      budget.failureDetail(retainedFailure);
      return complete();
    }
  }
  private boolean advance() {
    switch (phase) {
    // At 8 offers the whole search completes, not just this root.
    case OPTIONS: {
      if (offered == 8)
        return complete();
      if (optionAction == null) {
        // Once the actions run out, one cycle completion is tried. This happens only if cycling
        // found no round trip, the root is still missing, and the base needs more than one of it.
        if (!optionActions.hasNext()) {
          if (completing == null && !cycling.hasRoundTrip() && result.missingExact().containsKey(root)
              && base.initialExact().getOrDefault(root, BigInteger.ZERO).compareTo(BigInteger.ONE) > 0) {
            completing = new RefillCycleCompletion<>(recipes, cycling.components(), visited, root, budget);
            phase = Phase.COMPLETION;
            return false;
          }
          endRoot();
          break;
        }
        optionAction = optionActions.next();
        final SequenceSummary<K> actionSummary = optionAction.summary();
        // gain is the net per-run yield of the root. gap is the base's need less the larger of
        // what the action requires and what stock holds. For example, need 10, required 2 and
        // available 3 give gap 7; with gain 2, optionRuns is ceil(7/2) = 4.
        final BigInteger gain = actionSummary.delta(root);
        final BigInteger gap = base.initialExact().getOrDefault(root, BigInteger.ZERO)
            .subtract(actionSummary.required(root).max(available(root)));
        if (gain.signum() <= 0 || gap.signum() <= 0
            || force && actionSummary.delta(base.target()).signum() < 0) {
          optionAction = null;
          break;
        }
        optionRuns = CheckedAmounts.ceilDiv(gap, gain);
        optionTrial = 0;
        optionFundedRuns = null;
        if (completing != null) {
          sizing = new RefillRepeatSizing<>(actionSummary, base, stock, external, force, ignoreTargetStock, budget);
          phase = Phase.OPTION_SIZE;
          return false;
        }
      }
      // Try one run, the runs needed to close the gap, then the funded run count.
      final BigInteger runs = switch (optionTrial++) {
      case 0 -> BigInteger.ONE;
      case 1 -> optionRuns;
      default -> optionFundedRuns;
      };
      prefix = PlanStep.repeat(optionAction.program(), runs);
      // When closing the gap needs only one run, the second trial would repeat the first, so it
      // skips to the funded count.
      if (optionTrial == 1 && optionRuns.equals(BigInteger.ONE))
        optionTrial = 2;
      if (optionTrial == 3 || optionTrial == 2 && optionFundedRuns == null)
        optionAction = null;
      offered++;
      summarizing = new SummaryComputation<>(prefix, recipes, budget);
      phase = Phase.SUMMARY;
      break;
    }
    case PREFIXES:
      // Peels right-nested two-child sequences: the left child is a word to walk and the right
      // child becomes the new tail. The walk stops when the tail is the original plan's steps
      // object.
      if (retainedWord != original.steps() && retainedWord instanceof PlanStep.Sequence sequence
          && sequence.children().size() == 2) {
        final PlanStep next = sequence.children().get(0);
        retainedWord = sequence.children().get(1);
        if (seenWords.add(next)) {
          reserve(128);
          words.push(new WordFrame(next));
        }
        phase = Phase.WORDS;
        break;
      }
      return stop();
    case WORDS:
      // Post-order walk: children are pushed before a frame is finished, so inner words are sized
      // before the words that contain them.
      if (++wordVisits <= 256 && sizedWords != 16) {
        if (words.isEmpty()) {
          phase = Phase.PREFIXES;
          break;
        }
        final WordFrame frame = words.peek();
        PlanStep child = null;
        if (frame.step instanceof PlanStep.Sequence sequence && frame.child < sequence.children().size())
          child = sequence.children().get(frame.child++);
        else if (frame.step instanceof PlanStep.Repeat repeat && repeat.times() > 0L && frame.child++ == 0)
          child = repeat.body();
        if (child != null) {
          if (seenWords.add(child)) {
            reserve(128);
            words.push(new WordFrame(child));
          }
          break;
        }
        words.pop();
        // Only a Sequence of two or more steps is sized, against the latest result and its own
        // recipes.
        if (frame.step instanceof PlanStep.Sequence word && word.children().size() > 1) {
          reserve(512);
          sizedWords++;
          base = result;
          recipes = base.recipes();
          prefix = frame.step;
          summarizing = new SummaryComputation<>(prefix, recipes, budget);
          phase = Phase.SIZE_SUMMARY;
        }
        break;
      }
      return stop();
    case ROOT: {
      if (!roots.hasNext())
        return finish();
      root = roots.next();
      final RefillProducerOrder<K>.Node node = order.get(root);
      missing = result.missingExact().getOrDefault(root, BigInteger.ZERO);
      // Roots with no shortfall, no producer node, or a node off a cycle are skipped without
      // reserving anything.
      if (missing.signum() == 0 || node == null || !node.cycle)
        break;
      reserve(768);
      base = trading ? frontier.primary() : result;
      rank = node.rank;
      incidences = 0;
      trial = 0;
      recipes = new LinkedHashMap<>();
      pending = new ArrayDeque<>();
      visited = new HashSet<>();
      domain = new LinkedHashSet<>();
      tried = new HashSet<>();
      sources = null;
      pending.add(node);
      visited.add(root);
      phase = Phase.DISCOVER;
      break;
    }
    // Breadth-first over the root's cycle. Each pending node's source recipes are scanned, and
    // each new recipe's ports are walked in INPUTS and then OUTPUTS.
    case DISCOVER:
      if (sources != null && sources.hasNext()) {
        recipe = sources.next().recipe;
        // A recipe already gathered, or one whose id the base plan binds to a different recipe, is
        // skipped.
        if (recipes.containsKey(recipe.id()))
          break;
        final GraphRecipe<K> bound = base.recipes().get(recipe.id());
        if (bound != null && !bound.equals(recipe))
          break;
        // Batch-sensitive inputs, a 13th recipe, or more than 128 incidences abandon the root
        // rather than let the search grow.
        if (recipe.batchSensitiveInputs() || recipes.size() >= 12
            || (long) incidences + recipe.inputs().size() + recipe.outputs().size() > 128L) {
          endRoot();
          break;
        }
        reserve(192 + 128L * (recipe.inputs().size() + recipe.outputs().size()));
        incidences += recipe.inputs().size() + recipe.outputs().size();
        recipes.put(recipe.id(), recipe);
        ports = recipe.inputs().keySet().iterator();
        phase = Phase.INPUTS;
        break;
      }
      if (!pending.isEmpty()) {
        sources = pending.removeFirst().sources.iterator();
        break;
      }
      sources = null;
      recipe = null;
      // Discovery needs at least one recipe and a second cycle key; otherwise there is no cycle to
      // exploit.
      if (recipes.isEmpty() || visited.size() < 2) {
        endRoot();
        break;
      }
      // The accelerated pass first compiles linear macros over the gathered recipes; the plain
      // pass searches with no macros.
      if (accelerated) {
        macros = new ArrayList<>();
        compiling = new LinearMacroCompilation<>(recipes, base.target(), Set.of(), budget);
        phase = Phase.COMPILE;
        break;
      }
      shortcutsRelevant = true;
      macros = List.of();
      phase = Phase.TRIAL;
      break;
    case INPUTS:
    case OUTPUTS:
      if (ports.hasNext()) {
        final K key = ports.next();
        // A 17th distinct key abandons the root.
        if (domain.add(key) && domain.size() > 16) {
          endRoot();
          break;
        }
        if (phase == Phase.INPUTS) {
          final RefillProducerOrder<K>.Node node = order.get(key);
          // Only input keys extend the discovery, and only through cycle nodes of the root's rank
          // that were not seen before.
          if (node != null && node.cycle && node.rank == rank && visited.add(key))
            pending.addLast(node);
        }
        break;
      }
      if (phase == Phase.INPUTS) {
        ports = recipe.outputs().keySet().iterator();
        phase = Phase.OUTPUTS;
        break;
      }
      ports = null;
      phase = Phase.DISCOVER;
      break;
    case MACROS:
      if (!compiledRecipes.hasNext()) {
        compiledRecipes = null;
        compiling.close();
        compiling = null;
        cycling = new RefillCycleActions<>(recipes, macros, root, budget);
        phase = Phase.CYCLES;
        break;
      }
      final GraphRecipe<K> compiled = compiledRecipes.next();
      // Compiled recipes whose id is already a working recipe add nothing new and are skipped.
      if (recipes.containsKey(compiled.id()))
        break;
      reserve(512L * (domain.size() + recipes.size()));
      macro = compiling.expand(new PlanStep.Batch(compiled.id(), 1L));
      summarizing = new SummaryComputation<>(macro, recipes, budget);
      phase = Phase.MACRO_SUMMARY;
      break;
    case TRIAL: {
      // Trial amounts of the root taken as supplied are 0, 1, missing/2 and missing-1. Amounts at
      // or above missing, or already tried, are skipped. For example, missing 5 tries 0, 1, 2 and
      // 4, while missing 1 tries only 0.
      if (trial == 4) {
        endRoot();
        break;
      }
      trialAmount = switch (trial++) {
      case 0 -> BigInteger.ZERO;
      case 1 -> BigInteger.ONE;
      case 2 -> missing.shiftRight(1);
      default -> missing.subtract(BigInteger.ONE);
      };
      if (trialAmount.compareTo(missing) >= 0 || !tried.add(trialAmount))
        break;
      reserve(1_024 + 384L * (domain.size() + incidences));
      supplied = new LinkedHashMap<>();
      goals = new LinkedHashMap<>();
      trialExternal = new HashSet<>();
      ports = domain.iterator();
      phase = Phase.SUPPLY;
      break;
    }
    case SUPPLY:
      if (ports.hasNext()) {
        final K key = ports.next();
        // Keys other than the root are treated as if their current shortfall were on hand, so the
        // search only has to fix the root.
        BigInteger have = available(key).add(
            key.equals(root) ? trialAmount : base.missingExact().getOrDefault(key, BigInteger.ZERO));
        BigInteger need = base.initialExact().getOrDefault(key, BigInteger.ZERO);
        // Under force, the target's goal is raised to at least what is supplied, so the search
        // cannot spend target stock.
        if (force && key.equals(base.target()))
          need = need.max(have);
        supplied.put(key, have);
        goals.put(key, need);
        if (external.contains(key) && (!force || !key.equals(base.target())))
          trialExternal.add(key);
        break;
      }
      ports = null;
      // The search gets at most 2048 nodes and never more than what is left of the pass allowance,
      // floored at zero.
      final long allowed = Math.min(2_048L, Math.max(0L, allowance - (budget.nodes() - passStarted)));
      searching = new BackwardCoverability<>(List.copyOf(recipes.values()), supplied, goals, trialExternal, macros,
          budget, allowed, true);
      phase = Phase.SEARCH;
      break;
    case COPY:
      if (entries.hasNext()) {
        final Map.Entry<K, BigInteger> e = entries.next();
        reserve(128);
        initial.put(e.getKey(), e.getValue());
        break;
      }
      entries = summary.delta().entrySet().iterator();
      phase = Phase.NEEDS;
      break;
    // Each key the prefix changes needs the larger of what the prefix requires and the base's need
    // less the prefix's net delta. For example, need 10, delta +4 and required 3 give 6. A result
    // of zero removes the key.
    case NEEDS:
      if (entries.hasNext()) {
        final Map.Entry<K, BigInteger> e = entries.next();
        final K key = e.getKey();
        final BigInteger need = summary.required(key).max(
            base.initialExact().getOrDefault(key, BigInteger.ZERO).subtract(e.getValue()));
        if (need.signum() == 0)
          initial.remove(key);
        else {
          if (!initial.containsKey(key))
            reserve(128);
          initial.put(key, need);
        }
        break;
      }
      entries = null;
      bindingEntries = base.recipes().entrySet().iterator();
      phase = Phase.BINDINGS;
      break;
    case BINDINGS:
      if (bindingEntries.hasNext()) {
        final Map.Entry<String, GraphRecipe<K>> e = bindingEntries.next();
        reserve(96);
        bindings.put(e.getKey(), e.getValue());
        break;
      }
      // While resizing, recipes is the base's own map, so the second sweep is skipped.
      if (!mergingBindings && recipes != base.recipes()) {
        mergingBindings = true;
        bindingEntries = recipes.entrySet().iterator();
        break;
      }
      bindingEntries = null;
      entries = initial.entrySet().iterator();
      strict = false;
      phase = Phase.MISSING;
      break;
    case MISSING:
      if (entries.hasNext()) {
        final Map.Entry<K, BigInteger> e = entries.next();
        // External keys never count as short. Any other key's gap is its need less stock, clipped
        // at zero.
        final BigInteger gap = external.contains(e.getKey()) ? BigInteger.ZERO
            : e.getValue().subtract(available(e.getKey())).max(BigInteger.ZERO);
        final int comparison = gap.compareTo(base.missingExact().getOrDefault(e.getKey(), BigInteger.ZERO));
        // Outside trading, any key that ends up shorter than before rejects the candidate.
        if (comparison > 0 && !trading) {
          rejectCandidate();
          break;
        }
        strict |= comparison < 0;
        if (gap.signum() > 0) {
          reserve(128);
          deficits.put(e.getKey(), gap);
        }
        break;
      }
      entries = null;
      // Dropping a deficit key also counts as an improvement. When trading, a lower shortfall on
      // the root counts too.
      strict |= deficits.size() < base.missingExact().size();
      if (trading)
        strict |= deficits.getOrDefault(root, BigInteger.ZERO)
            .compareTo(base.missingExact().getOrDefault(root, BigInteger.ZERO)) < 0;
      if (!strict) {
        rejectCandidate();
        break;
      }
      // The candidate runs the prefix before the base steps. It is labelled feasible but not
      // proven optimal when no deficits remain; otherwise it keeps the base's result label.
      candidate = GraphPlan.ownedRefill(base, new PlanStep.Sequence(List.of(prefix, base.steps())), bindings, initial,
          deficits, deficits.isEmpty() ? GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL : base.result(), budget.nodes());
      // Verification runs on a copy with no deficits and a feasible label, so the prefixed plan is
      // checked as a whole.
      verifying = PlanVerification.refill(
          GraphPlan.ownedRefill(candidate, candidate.steps(), candidate.recipes(), candidate.initialExact(), Map.of(),
              GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL, budget.nodes()),
          budget);
      phase = Phase.VERIFY;
      break;
    default:
      throw new IllegalStateException("Unexpected refill supply phase " + phase);
    }
    return false;
  }
  /**
   * The original target counts as zero on hand when target stock is ignored.
   */
  private BigInteger available(K key) {
    return ignoreTargetStock && original.target().equals(key) ? BigInteger.ZERO
        : PlanningInventory.exactAmount(stock, key);
  }
  /**
   * In the plain and accelerated passes a rejected candidate abandons the root; while resizing or
   * trading, only the current trial is dropped.
   */
  private void rejectCandidate() {
    if (!resizing && !trading)
      endRoot();
    else
      endTrial();
  }
  /**
   * Closes every per-trial sub-computation and returns to the phase that picks the next attempt
   * for the current pass.
   */
  private void endTrial() {
    if (searching != null) {
      searching.close();
      searching = null;
    }
    if (summarizing != null) {
      summarizing.close();
      summarizing = null;
    }
    if (verifying != null) {
      verifying.close();
      verifying = null;
    }
    if (startup != null) {
      startup.close();
      startup = null;
    }
    if (refining != null) {
      refining.close();
      refining = null;
    }
    summary = null;
    prefix = null;
    candidate = null;
    entries = null;
    bindingEntries = null;
    ports = null;
    sizing = null;
    phase = trading ? Phase.OPTIONS : resizing ? Phase.WORDS : Phase.TRIAL;
  }
  /**
   * Clears all per-root state on top of the trial state and returns to ROOT. When resizing, phase
   * is still ROOT after this, and finish sets PREFIXES afterwards.
   */
  private void endRoot() {
    endTrial();
    sources = null;
    recipe = null;
    pending = null;
    visited = null;
    domain = null;
    if (compiling != null) {
      compiling.close();
      compiling = null;
    }
    if (completing != null) {
      completing.close();
      completing = null;
    }
    if (cycling != null) {
      cycling.close();
      cycling = null;
    }
    macros = null;
    compiledRecipes = null;
    macro = null;
    optionActions = null;
    optionAction = null;
    optionFundedRuns = null;
    optionRuns = null;
    recipes = null;
    bindings = null;
    initial = null;
    deficits = null;
    supplied = null;
    goals = null;
    trialExternal = null;
    tried = null;
    phase = Phase.ROOT;
  }
  /**
   * Pass order: the plain pass may be followed by an accelerated pass over the remaining missing
   * keys, and then by a resizing pass over prefixes already adopted. Each needs enough remaining
   * work and a shortfall still left.
   */
  private boolean finish() {
    if (!trading && !accelerated && !resizing && shortcutsRelevant && !result.missingExact().isEmpty()
        && budget.remainingWork() >= 4_096L) {
      endRoot();
      accelerated = true;
      roots = result.missingExact().keySet().iterator();
      passStarted = budget.nodes();
      allowance = Math.min(8_192L, budget.remainingWork() / 4L);
      return false;
    }
    if (!trading && !resizing && result != original && !result.missingExact().isEmpty()
        && budget.remainingWork() >= 1_024L) {
      endRoot();
      resizing = true;
      retainedWord = result.steps();
      reserve(512);
      words = new ArrayDeque<>();
      seenWords = Collections.newSetFromMap(new IdentityHashMap<>());
      passStarted = budget.nodes();
      allowance = Math.min(4_096L, budget.remainingWork() / 4L);
      phase = Phase.PREFIXES;
      return false;
    }
    return stop();
  }
  /**
   * The trading pass runs last, only when a compiler is set, no alternatives exist yet, and a
   * shortfall remains. It takes an eighth of the remaining work, capped at 8192 nodes.
   */
  private boolean stop() {
    if (!trading && tradeoffCompiler != null && shortcutsRelevant && !result.missingExact().isEmpty()
        && result.alternatives().isEmpty() && budget.remainingWork() >= 4_096L) {
      endRoot();
      trading = true;
      accelerated = true;
      resizing = false;
      reserve(512);
      frontier = new RefillFrontier<>(result, budget);
      roots = result.missingExact().keySet().iterator();
      passStarted = budget.nodes();
      allowance = Math.min(8_192L, budget.remainingWork() / 8L);
      phase = Phase.ROOT;
      return false;
    }
    return complete();
  }
  private boolean complete() {
    phase = Phase.DONE;
    budget.note("refill_supply", (result == original ? "retained_original" : "improved") + "; work="
        + (budget.nodes() - started));
    return true;
  }
  GraphPlan<K> result() {
    return result;
  }
  /**
   * Every reservation is tallied, so close can release the total in one call.
   */
  private void reserve(long bytes) {
    budget.reserve(bytes);
    memory += bytes;
  }
  /**
   * Closes any open sub-computations through endRoot and releases all tallied memory, leaving the
   * search done.
   */
  @Override
  public void close() {
    endRoot();
    phase = Phase.DONE;
    words = null;
    seenWords = null;
    retainedWord = null;
    budget.release(memory);
    memory = 0;
  }
}
