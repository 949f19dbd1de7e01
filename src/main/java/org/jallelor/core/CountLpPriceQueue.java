/*
 * Walks sets of up to four distinct indices into prices best-first, cheapest pending set next,
 * dropping sets whose total exceeds capacity. Each set packs into an int: up to four 7-bit indices
 * in increasing order, first in the highest bits, with the size above bit 28. Each advance offers
 * the successors of the current set to a min-heap, then pops the cheapest as the new current set,
 * read through length and at. The walk completes when the heap empties or a size or memory limit
 * drops an offer, which limited then reports.
 */
package org.jallelor.core;

/** Bounded cost-ordered frontier for a fixed signed-price projection. */
final class CountLpPriceQueue implements AutoCloseable {
  private static final int MAX_PENDING = 1 << 15;
  private static final int MAX_CHANGES = 4;
  private final PlanningBudget budget;
  private final Runnable check;
  private final long[] prices;
  private final long capacity;
  private int[] parts = new int[0];
  private long[] costs = new long[0];
  private int size;
  private int code;
  private int length;
  private int peak;
  private long cost;
  private long memory;
  private boolean complete;
  private boolean limited;

  CountLpPriceQueue(long[] prices, long capacity, PlanningBudget budget, Runnable check) {
    this.prices = prices;
    this.capacity = capacity;
    this.budget = budget;
    this.check = check;
  }

  int length() { return length; }

  /**
   * Example: the set {2, 5} has code 2·128 + 5 = 261 and length 2, so at(0) shifts by 7 to get 2
   * and at(1) gives 5.
   */
  int at(int index) { return (code >>> (7 * (length - index - 1))) & 127; }

  boolean complete() { return complete; }

  boolean limited() { return limited; }

  int peak() { return peak; }

  /**
   * Whether extra could join the current set: it must be absent and keep the total within
   * capacity.
   */
  boolean permits(int extra) {
    for (int k = 0; k < length; k++) {
      charge();
      if (at(k) == extra) return false;
    }
    charge();
    return cost + prices[extra] <= capacity;
  }

  /**
   * Each set has two successors: its last index replaced by the next one, and, below four entries,
   * the next index appended. Each increasing sequence has exactly one parent under these moves, so
   * no set is offered twice. Example: {2, 5} offers {2, 6} and {2, 5, 6}.
   */
  void advance() {
    if (complete) return;
    if (length == 0) {
      if (prices.length > 0) offer(0, 1, prices[0]);
    } else {
      int last = code & 127;
      int following = last + 1;
      if (following < prices.length) {
        offer((code & ~127) | following, length, cost - prices[last] + prices[following]);
        if (length < MAX_CHANGES) offer((code << 7) | following, length + 1, cost + prices[following]);
      }
    }
    // The empty starting set is never popped; an empty heap or a limited offer ends the walk.
    if (limited || size == 0) { complete = true; return; }
    int part = parts[0];
    code = part & ((1 << 28) - 1);
    length = part >>> 28;
    cost = costs[0];
    // Removes the root by sifting the last entry down; equal costs are ordered by packed code, so
    // the order is deterministic.
    int moved = parts[--size];
    long movedCost = costs[size];
    int index;
    for (index = 0; index * 2 + 1 < size; ) {
      int child = index * 2 + 1;
      if (child + 1 < size && less(costs[child + 1], parts[child + 1], costs[child], parts[child])) {
        child++;
      }
      if (!less(costs[child], parts[child], movedCost, moved)) break;
      parts[index] = parts[child];
      costs[index] = costs[child];
      index = child;
    }
    if (size > 0) {
      parts[index] = moved;
      costs[index] = movedCost;
    }
  }

  private void offer(int nextCode, int nextLength, long nextCost) {
    charge();
    // Sets above capacity are dropped silently and do not set limited.
    if (limited || nextCost > capacity) return;
    if (size == MAX_PENDING || !grow()) { limited = true; return; }
    int part = (nextLength << 28) | nextCode;
    int index = size++;
    peak = Math.max(peak, size);
    while (index > 0) {
      int parent = (index - 1) >>> 1;
      if (!less(nextCost, part, costs[parent], parts[parent])) break;
      parts[index] = parts[parent];
      costs[index] = costs[parent];
      index = parent;
    }
    parts[index] = part;
    costs[index] = nextCost;
  }

  /**
   * Doubles storage from 64 slots up to MAX_PENDING, reserving 128 + 12 bytes per slot for an int
   * and a long. The old reservation is released only after the copy, and a failed allocation
   * returns the new one.
   */
  private boolean grow() {
    if (size < parts.length) return true;
    int capacity = Math.min(MAX_PENDING, Math.max(64, parts.length * 2));
    long bytes = 128L + 12L * capacity;
    if (!budget.tryReserve(bytes)) return false;
    boolean transferred = false;
    try {
      int[] newParts = new int[capacity];
      long[] newCosts = new long[capacity];
      for (int i = 0; i < size; i++) {
        charge();
        newParts[i] = parts[i];
        newCosts[i] = costs[i];
      }
      budget.release(memory);
      parts = newParts;
      costs = newCosts;
      memory = bytes;
      transferred = true;
      return true;
    } finally {
      if (!transferred) budget.release(bytes);
    }
  }

  private boolean less(long a, int partA, long b, int partB) {
    charge();
    return a < b || (a == b && partA < partB);
  }

  /**
   * Runs the caller's check callback, then charges a 63-bit integer operation for each step or
   * comparison.
   */
  private void charge() {
    check.run();
    budget.operation(PlanningBudget.Operation.INTEGER, 63);
  }

  @Override
  public void close() {
    complete = true;
    parts = new int[0]; costs = new long[0]; size = 0;
    budget.release(memory);
    memory = 0;
  }
}
