/*
 * Runs a budgeted, step-at-a-time search for the catalog entries that support a target key, then
 * exposes them as an ascending-index slice. Each step call does one small unit of work: requiring
 * a key queues it, its producers are selected, each selected source's outputs and input candidates
 * are scanned, and every single-unit, non-configuration, non-reusable state family found there
 * queues a scan of catalog keys that family accepts. In recover mode, rounds then sweep all
 * entries, or only the hinted ones, for family inputs linked to requests made in the previous
 * round. Work is measured as budget nodes since construction against an allowance, memory
 * reservations are summed for release in close, and any cap ends the search by declining.
 */
package org.jallelor.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/// Cancellable, budgeted search for the catalog sources that support a target.
/// It follows the producers of requested keys and, for single-unit state
/// families found in their inputs, the producer keys those families accept.
///
/// @param <K> stock key type.
///
final class CapturedStateSupport<K> implements AutoCloseable {
  /**
   * Hitting any of these caps declines the whole search instead of returning a truncated
   * selection.
   */
  private static final int MAX_SOURCES = 128;
  private static final int MAX_PORTS = 4096;
  private static final int MAX_RULES = 32;
  private static final int MAX_KEYS = 8192;

  private final List<CapturedCatalog.Entry<K>> entries;
  private final Map<K, List<Integer>> producers;
  private final CapturedStateProducers<K> retained;
  private final PlanningBudget budget;
  private final long started;
  private final long allowance;
  private final boolean recover;
  private final List<K> recoveryRequests;
  private final List<Integer> sourceHints;

  /**
   * A TreeSet, so finish and retainedIndices see the selected indices in ascending order.
   */
  private final Set<Integer> selected = new TreeSet<>();
  private final Set<K> requested = new HashSet<>();
  /**
   * Requested keys whose producers have not yet been expanded; pending holds selected sources not
   * yet scanned.
   */
  private final ArrayDeque<K> keys = new ArrayDeque<>();
  private final ArrayDeque<Integer> pending = new ArrayDeque<>();
  private final Map<String, StateFamily<K>> rules = new LinkedHashMap<>();
  private final ArrayDeque<StateFamily<K>> pendingRules = new ArrayDeque<>();
  private final Iterator<K> seeds;
  private StateFamily<K> scanningRule;
  private Iterator<K> producerKeys;
  private CapturedStateProducers<K>.Capture capturing;
  private boolean projected;
  private List<Integer> providers = List.of();
  private List<CapturedCatalog.Entry<K>> result;
  private int provider;
  private int scanning = -1;
  private int output;
  private int input;
  private int candidate;
  private int ports;
  private int recoveryEntry;
  private int recoveryInput;
  private int recoveryCandidate;
  /**
   * Requests in recoveryRequests from recoveryStart up to recoveryEnd are the window that a
   * recovery round tests family rules against; recoveryEnd is -1 between rounds.
   */
  private int recoveryStart;
  private int recoveryEnd = -1;
  private int recoveryRounds;
  private int relatedKey;
  private StateFamily<K> relatedRule;
  /**
   * Starts at the 2 KiB reserved by every factory, so close releases that reservation together
   * with later ones.
   */
  private long memory = 2L * 1024L;
  private boolean done;
  private boolean closed;
  private boolean hintMatched;

  /// @return active support scan, or `null` when work or memory is unavailable.
  static <K> CapturedStateSupport<K> create(
      List<CapturedCatalog.Entry<K>> entries,
      Map<K, List<Integer>> producers,
      K target,
      Set<K> seeds,
      PlanningBudget budget
  ) {
    return create(entries, producers, target, seeds, budget, null);
  }

  /// Starts a support scan optionally supplied by exact producer projections.
  ///
  /// @param retained exact reusable projections, or `null`.
  /// @return active support scan, or `null` when work or memory is unavailable.
  static <K> CapturedStateSupport<K> create(
      List<CapturedCatalog.Entry<K>> entries,
      Map<K, List<Integer>> producers,
      K target,
      Set<K> seeds,
      PlanningBudget budget,
      CapturedStateProducers<K> retained
  ) {
    if (budget.remainingWork() < 16384L || !budget.tryReserve(2L * 1024L)) return null;
    return new CapturedStateSupport<>(entries, producers, target, seeds, budget, retained,
        false, Long.MAX_VALUE, null);
  }

  /// Starts a resource-bounded recovery search that follows state families
  /// backward from the requested keys.
  static <K> CapturedStateSupport<K> recover(
      List<CapturedCatalog.Entry<K>> entries,
      Map<K, List<Integer>> producers,
      K target,
      Set<K> seeds,
      PlanningBudget budget,
      CapturedStateProducers<K> retained,
      long maximumWork
  ) {
    if (budget.remainingWork() < 16384L || maximumWork < 4096L
        || !budget.tryReserve(2L * 1024L)) return null;
    return new CapturedStateSupport<>(entries, producers, target, seeds, budget, retained,
        true, maximumWork, null);
  }

  /// Starts a recovery search restricted to retained source hints. It declines
  /// when no hinted source matches.
  static <K> CapturedStateSupport<K> recoverHints(
      List<CapturedCatalog.Entry<K>> entries,
      Map<K, List<Integer>> producers,
      K target,
      Set<K> seeds,
      PlanningBudget budget,
      CapturedStateProducers<K> retained,
      long maximumWork,
      List<Integer> hints
  ) {
    if (hints == null || hints.isEmpty() || budget.remainingWork() < 16384L
        || maximumWork < 4096L || !budget.tryReserve(2L * 1024L)) return null;
    return new CapturedStateSupport<>(entries, producers, target, seeds, budget, retained,
        true, maximumWork, hints);
  }

  private CapturedStateSupport(
      List<CapturedCatalog.Entry<K>> entries,
      Map<K, List<Integer>> producers,
      K target,
      Set<K> seeds,
      PlanningBudget budget,
      CapturedStateProducers<K> retained,
      boolean recover,
      long maximumWork,
      List<Integer> sourceHints
  ) {
    this.entries = entries;
    this.producers = producers;
    this.seeds = seeds.iterator();
    this.budget = budget;
    this.retained = retained;
    this.recover = recover;
    this.sourceHints = sourceHints;
    recoveryRequests = recover ? new ArrayList<>() : List.of();
    started = budget.nodes();
    // For example, with 1,000,000 work remaining and maximumWork 40,000, hints give min(8192,
    // 5000, 62500) = 5000, recovery gives min(262144, 10000, 125000) = 10000, and a plain scan
    // gives min(65536, 62500) = 62500.
    allowance = sourceHints != null
        ? Math.min(8192L, Math.min(maximumWork / 8, budget.remainingWork() / 16))
        : recover ? Math.min(256L * 1024L, Math.min(maximumWork / 4, budget.remainingWork() / 8))
        : Math.min(64L * 1024L, budget.remainingWork() / 16);
    try {
      require(target);
    } catch (RuntimeException | Error failure) {
      // The caller never receives this instance, so the factory's memory reservation must be
      // released here before the failure propagates.
      close();
      throw failure;
    }
  }

  /// @return `true` after completion or a declined bounded exploration.
  boolean step() {
    if (done) return true;
    try (var costs = budget.trace(PlanningCostTrace.Origin.ALLOCATION,
        PlanningCostTrace.Stage.PREPARE)) {
      budget.compilationCheck();
      budget.phase(PlanningBudget.Phase.BUILD);
      // Recovery stops selected.size() + 8 short of the allowance and finishes with what it has,
      // rather than declining later at the limit.
      if (recover && budget.nodes() - started >= allowance - selected.size() - 8L) {
        finishBounded();
        return done;
      }
      if (budget.nodes() - started >= allowance) return decline("work_limit");
      // The branches run in a fixed priority: seeds, the current source scan, providers of the
      // current key, the next pending source, the next key, keys for the current rule, and finally
      // the next rule, recovery, or finish.
      if (seeds.hasNext()) require(seeds.next());
      else if (scanning >= 0) scanSource();
      else if (provider < providers.size()) select(providers.get(provider++));
      else if (!pending.isEmpty()) {
        scanning = pending.removeFirst();
        candidate = input = output = 0;
      } else if (!keys.isEmpty()) {
        providers = producers.getOrDefault(keys.removeFirst(), List.of());
        provider = 0;
      } else if (producerKeys != null && producerKeys.hasNext()) {
        var key = producerKeys.next();
        // Keys from a retained projection are taken as they are; catalog keys must be accepted by
        // the rule with positive capacity.
        if (projected || (scanningRule.accepts(key) && scanningRule.capacity(key) > 0)) {
          require(key);
          // The key is captured only after require has accepted it, so a declined search never
          // records it.
          if (!done && capturing != null) capturing.add(key);
        }
      }
      else {
        // The current rule's keys are exhausted, so its capture is completed before the next rule
        // is chosen.
        if (capturing != null) {
          capturing.complete();
          capturing = null;
        }
        if (!pendingRules.isEmpty()) {
          scanningRule = pendingRules.removeFirst();
          // This local name shadows the keys field; it holds the retained projection for the rule,
          // or null when none exists.
          var keys = retained == null ? null
              : retained.get(scanningRule, producers, budget);
          projected = keys != null;
          producerKeys = (projected ? keys : producers.keySet()).iterator();
          if (projected) budget.note("candidate_state_producers",
              "reused; keys=" + keys.size() + "; catalog_keys=" + producers.size());
          else if (retained != null) capturing =
              retained.begin(scanningRule, producers, budget);
        } else if (recover) recoverSource();
        else finish();
      }
      return done;
    } catch (PlanningBudget.Exhausted limit) {
      // Only memory exhaustion becomes a decline; other budget limits propagate to the caller.
      if (limit.limit() != PlanningBudget.Limit.MEMORY_LIMIT) throw limit;
      return decline("memory_limit");
    } catch (ArithmeticException overflow) {
      if (!recover) throw overflow;
      return decline("state_arithmetic_limit");
    }
  }

  private void recoverSource() {
    // At the start of a round, the window end is fixed at the current number of requests.
    if (recoveryEnd < 0) {
      recoveryEnd = recoveryRequests.size();
      recoveryRounds++;
    }
    if (recoveryEntry == (sourceHints == null ? entries.size() : sourceHints.size())) {
      // Requests added during this sweep trigger another round whose window begins at the old end;
      // with no new requests the search has reached a fixpoint.
      if (recoveryEnd != recoveryRequests.size()) {
        recoveryEntry = 0;
        recoveryStart = recoveryEnd;
        recoveryEnd = -1;
        return;
      }
      budget.note(recoveryStage(), "closed; rounds=" + recoveryRounds
          + "; selected=" + selected.size());
      finish();
      return;
    }
    var source = sourceHints == null ? recoveryEntry : sourceHints.get(recoveryEntry);
    if (selected.contains(source)) {
      nextRecoverySource();
      return;
    }
    // One pending request is tested per step until one is accepted, which selects the source, or
    // the window is exhausted.
    if (relatedRule != null) {
      if (relatedKey < recoveryEnd) {
        if (relatedRule.accepts(recoveryRequests.get(relatedKey++))) {
          relatedRule = null;
          hintMatched = true;
          select(source);
        }
      } else relatedRule = null;
      return;
    }
    var recipe = entries.get(source).recipe();
    if (recipe.size() == 0) {
      nextRecoverySource();
      return;
    }
    // At most 32 candidates are examined per call, so a single step stays short.
    for (var scan = 0; scan < 32; scan++) {
      budget.compilationScan();
      if (budget.nodes() - started >= allowance - selected.size() - 8L) {
        finishBounded();
        return;
      }
      if (recoveryInput == recipe.inputs().size()) {
        nextRecoverySource();
        return;
      }
      var candidates = recipe.inputs().get(recoveryInput).candidates();
      if (recoveryCandidate == candidates.size()) {
        recoveryInput++;
        recoveryCandidate = 0;
        continue;
      }
      var value = candidates.get(recoveryCandidate++);
      var family = value.family();
      if (family == null || value.stack().amount() != 1
          || value.configuration() || value.reusable()) continue;
      var rest = value.remaining();
      budget.compilationCheck();
      // Selects the source when one more unit moves the remaining key to a key that is already
      // requested.
      if (rest != null && family.accepts(rest) && family.capacity(rest) > 0) {
        var after = family.nominalAfterOne(rest);
        if (after != null && requested.contains(after)) {
          hintMatched = true;
          select(source);
          return;
        }
      }
      // Check the requests appended during this round against the family,
      // one per step, starting from the round's first request.
      relatedRule = family;
      relatedKey = recoveryStart;
      return;
    }
  }

  /**
   * Moves to the next entry and resets the per-entry input, candidate and related-rule cursors.
   */
  private void nextRecoverySource() {
    recoveryEntry++;
    recoveryCandidate = recoveryInput = 0;
    relatedRule = null;
  }

  private void finishBounded() {
    budget.note(recoveryStage(), "bounded; rounds=" + recoveryRounds
        + "; selected=" + selected.size() + "; negative_proofs=false");
    finish();
  }

  private String recoveryStage() {
    return sourceHints == null ? "candidate_state_support_recovery"
        : "candidate_state_source_hints";
  }

  private void require(K key) {
    // Duplicate keys are ignored; recover mode reserves 16 extra bytes for the additional
    // recoveryRequests entry.
    if (requested.contains(key)) return;
    if (requested.size() == MAX_KEYS) {
      decline("key_limit");
      return;
    }
    if (!reserve(recover ? 176L : 160L)) return;
    requested.add(key);
    keys.addLast(key);
    if (recover) recoveryRequests.add(key);
  }

  /**
   * Each newly selected source is queued once for scanning; a duplicate index is ignored.
   */
  private void select(int index) {
    if (selected.contains(index)) return;
    if (selected.size() == MAX_SOURCES) {
      decline("source_limit");
      return;
    }
    if (!reserve(160L)) return;
    selected.add(index);
    pending.addLast(index);
  }

  /**
   * Each output costs one port, each input slot one port, and each candidate one more. For
   * example, two outputs and one input with three candidates use 2 + 1 + 3 = 6 ports across six
   * step calls.
   */
  private void scanSource() {
    var recipe = entries.get(scanning).recipe();
    if (output < recipe.outputs().size()) {
      output++;
      port();
    }
    else if (input < recipe.inputs().size()) {
      var slot = recipe.inputs().get(input);
      // The slot itself is charged only once, when its first candidate is reached.
      if (candidate == 0 && !port()) return;
      if (candidate < slot.candidates().size()) {
        if (!port()) return;
        var value = slot.candidates().get(candidate++);
        // Every candidate key is required so its producers are explored, and require may end the
        // search.
        require(value.stack().what());
        if (done) return;
        var family = value.family();
        // Each family id queues at most one producer-key scan, however many candidates share that
        // family.
        if (family != null && value.stack().amount() == 1 && !value.configuration()
            && !value.reusable() && !rules.containsKey(family.id())) {
          if (rules.size() == MAX_RULES) {
            decline("rule_limit");
            return;
          }
          if (!reserve(192L)) return;
          rules.put(family.id(), family);
          pendingRules.addLast(family);
        }
      } else {
        input++;
        candidate = 0;
      }
    } else scanning = -1;
  }

  private boolean port() {
    if (++ports > MAX_PORTS) {
      decline("port_limit");
      return false;
    }
    return true;
  }

  private void finish() {
    if (sourceHints != null && !hintMatched) {
      decline("no_retained_state_source");
      return;
    }
    // An empty selection or one covering every entry would not narrow the catalog, so neither
    // counts as a result.
    if (selected.isEmpty() || selected.size() == entries.size()) {
      decline("unchanged_support");
      return;
    }
    var sources = new ArrayList<CapturedCatalog.Entry<K>>(selected.size());
    for (var index : selected) {
      budget.compilationCheck();
      // The allowance is rechecked while copying, so a large selection can still decline here.
      if (budget.nodes() - started >= allowance) {
        decline("work_limit");
        return;
      }
      sources.add(entries.get(index));
    }
    result = List.copyOf(sources);
    done = true;
    budget.note("candidate_state_support", "selected=" + result.size()
        + "; catalog=" + entries.size() + "; rules=" + rules.size()
        + "; ports=" + ports + "; work=" + (budget.nodes() - started)
        + "; negative_proofs=false");
  }

  private boolean reserve(long bytes) {
    if (!budget.tryReserve(bytes)) {
      decline("memory_limit");
      return false;
    }
    // Only successful reservations are added, so close releases exactly what was reserved.
    memory += bytes;
    return true;
  }

  private boolean decline(String reason) {
    // Declining is terminal and leaves result null; returning true lets step return it as done.
    done = true;
    budget.note("candidate_state_support", "declined; reason=" + reason
        + "; selected=" + selected.size() + "; catalog=" + entries.size());
    return true;
  }

  /// @return selected exact slice, or `null` unless finished productively.
  List<CapturedCatalog.Entry<K>> result() {
    return result;
  }

  /// @return exact selected source indices for retained exploration narrowing.
  List<Integer> retainedIndices() {
    // Yields null without a productive result, or when the cache charge for the copy is refused.
    return result == null || selected.size() > MAX_SOURCES
        || !budget.tryCacheCharge(selected.size()) ? null : List.copyOf(selected);
  }

  @Override
  public void close() {
    // Repeated calls return early, so memory is released only once and the search stays done.
    if (closed) return;
    closed = true;
    selected.clear();
    requested.clear();
    keys.clear();
    pending.clear();
    rules.clear();
    pendingRules.clear();
    if (capturing != null) capturing.close();
    capturing = null;
    producerKeys = null;
    scanningRule = null;
    providers = List.of();
    relatedRule = null;
    if (recover) recoveryRequests.clear();
    budget.release(memory);
    memory = 0;
    done = true;
  }
}
