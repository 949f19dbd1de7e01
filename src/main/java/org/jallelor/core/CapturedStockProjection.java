package org.jallelor.core;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// Cancellable exact projection of captured stock onto a support fixpoint's
/// named stacks. Missing and non-positive balances are left out, and wide
/// amounts need the exact snapshot view.
///
/// @param <K> stock key type.
///
final class CapturedStockProjection<K> implements AutoCloseable {
  private final List<K> keys;
  private final Map<K, Long> stock;
  private final PlanningBudget budget;
  private final Map<K, Long> values = new LinkedHashMap<>();
  private final Map<K, Long> view = Collections.unmodifiableMap(values);
  private long memory = 256;
  private int next;
  private boolean done;
  private boolean declined;
  private boolean closed;

  /// @return scan for strict intersections, or `null` for no benefit/memory.
  static <K> CapturedStockProjection<K> create(List<K> keys, Map<K, Long> stock, PlanningBudget budget) {
    // A projection is built only when the keys are fewer than half the stock entries. For example,
    // 10 keys need more than 20 entries.
    if (keys == null || keys.isEmpty() || 2L * keys.size() >= stock.size() || !budget.tryReserve(256))
      return null;
    return new CapturedStockProjection<>(keys, stock, budget);
  }

  private CapturedStockProjection(List<K> keys, Map<K, Long> stock, PlanningBudget budget) {
    this.keys = keys;
    this.stock = stock;
    this.budget = budget;
  }

  /// @return `true` once the projection is complete or memory-declined.
  boolean step() {
    if (closed) throw new IllegalStateException("Closed stock projection");
    // The checkpoint runs on every call, even after completion.
    budget.checkpoint();
    if (done) return true;
    if (next == keys.size()) {
      done = true;
      return true;
    }
    budget.compilationCheck();
    var key = keys.get(next++);
    // Only positive stored balances enter the projection; a missing entry counts as zero.
    var amount = stock.getOrDefault(key, 0L);
    if (amount > 0) {
      if (!budget.tryReserve(96)) {
        // A failed reservation ends the projection, and result() then returns null rather than a
        // partial map.
        declined = done = true;
        return true;
      }
      memory += 96;
      values.put(key, amount);
    }
    return false;
  }

  Map<K, Long> result() {
    if (!done || closed) throw new IllegalStateException("Stock projection is not available");
    // Without wide amounts, the result is a read-only view of values, which close() clears. With
    // wide amounts, exact amounts are rebuilt for the kept keys only.
    if (declined || !PlanningInventory.hasWideAmounts(stock)) return declined ? null : view;
    var exact = new LinkedHashMap<K, BigInteger>();
    values.keySet().forEach(key -> exact.put(key, PlanningInventory.exactAmount(stock, key)));
    return PlanningInventory.exactSnapshot(exact);
  }

  @Override public void close() {
    if (closed) return;
    closed = true;
    values.clear();
    budget.release(memory);
    memory = 0;
  }
}
