package org.jallelor.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/// One stock inventory may expose several distinct same-family source slots.
/// Therefore the cached value cannot be a bitmap of families. It is an exact,
/// sorted list of source indices with at least one single-unit, non-reusable
/// state-family input candidate.
///
final class CapturedStateSources<K> {
  static final int MAX_SOURCES = 128;
  static final int MAX_PORTS = 4096;
  static final long MAX_BYTES = 8L * 1024L;

  private record Snapshot<K>(List<CapturedCatalog.Entry<K>> scope, List<Integer> sources, long bytes) {}

  /// @param hits exact scope hits.
  /// @param sources currently saved sources.
  /// @param bytes saved-state memory owned through the shared budget.
  record Metrics(long hits, int sources, long bytes) {}

  private final AtomicReference<Snapshot<K>> saved = new AtomicReference<>();
  private final AtomicLong hits = new AtomicLong();

  /// @param scope exact catalog slice, compared by identity.
  /// @param budget accepted active operation.
  /// @return sorted exact saved source indices, or `null`.
  List<Integer> get(List<CapturedCatalog.Entry<K>> scope, PlanningBudget budget) {
    budget.compilationScan();
    var value = saved.get();
    // Scope matching is by reference, so an equal list held in a different object misses the cache
    // and returns null.
    if (value == null || value.scope != scope) return null;
    // The hit counter saturates at Long.MAX_VALUE instead of wrapping to negative.
    hits.updateAndGet(n -> n == Long.MAX_VALUE ? n : n + 1);
    return value.sources;
  }

  /// Retains only sources supplied by this operation within the exact scope
  /// that are either already saved or have a single-unit, non-reusable
  /// state-family input candidate. A save for a different scope is left in
  /// place; the same scope merges the saved sources up to the fixed bound.
  ///
  void retain(List<CapturedCatalog.Entry<K>> scope, List<Integer> selected, PlanningBudget budget) {
    if (selected == null || selected.isEmpty() || selected.size() > MAX_SOURCES) return;
    var before = saved.get();
    if (before != null && before.scope != scope) return;
    // The charge covers one unit for the call, one per selected source and one per already-saved
    // source, all paid before any scanning.
    if (!budget.tryCacheCharge(1L + selected.size()
        + (before == null ? 0 : before.sources.size()))) return;
    var previous = before == null ? Set.<Integer>of() : new HashSet<>(before.sources);
    var sources = new LinkedHashSet<Integer>();
    var ports = 0;
    var changed = before == null;
    for (var requested : selected) {
      // A single out-of-range index abandons the whole retain, including the sources already
      // proved in this call.
      if (!budget.tryCacheScan(1) || requested < 0 || requested >= scope.size()) return;
      // Sources that are already saved are kept without being proved again.
      if (previous.contains(requested)) {
        sources.add(requested);
        continue;
      }
      var recipe = scope.get(requested).recipe();
      if (recipe.size() == 0) continue;
      var proved = false;
      for (var input : recipe.inputs()) {
        if (!budget.tryCacheScan(1) || ++ports > MAX_PORTS) return;
        for (var candidate : input.candidates()) {
          if (!budget.tryCacheScan(1) || ++ports > MAX_PORTS) return;
          if (candidate.family() != null && candidate.stack().amount() == 1
              && !candidate.configuration() && !candidate.reusable()) {
            proved = true;
            break;
          }
        }
        if (proved) break;
      }
      if (proved) {
        sources.add(requested);
        changed = true;
      }
    }
    // Nothing is written when no new source was proved and a save already exists, or when nothing
    // qualified.
    if (!changed || sources.isEmpty()) return;
    if (before != null) for (var retained : before.sources) {
      if (!budget.tryCacheScan(1)) return;
      // Earlier saved sources fill only the room left below MAX_SOURCES, so newly proved sources
      // win at the bound.
      if (sources.size() == MAX_SOURCES) break;
      sources.add(retained);
    }
    // For example, 10 sources cost 128 + 32 * 10 = 448 bytes. At most 128 sources cost 4224 bytes,
    // which stays under MAX_BYTES.
    var bytes = 128L + 32L * sources.size();
    if (bytes > MAX_BYTES || !budget.tryCacheCharge(8L * sources.size())) return;
    var ordered = new ArrayList<>(sources);
    ordered.sort(Integer::compare);
    // If another thread replaced the save after it was read, this result is dropped rather than
    // merged.
    saved.compareAndSet(before, new Snapshot<>(scope, List.copyOf(ordered), bytes));
  }

  /// @return scope hits, saved source count, and bytes.
  Metrics metrics() {
    var value = saved.get();
    return new Metrics(hits.get(), value == null ? 0 : value.sources.size(),
        value == null ? 0 : value.bytes);
  }
}
