/*
 * Picks a branching variable for rows of the form sum of coefficient times variable at most an
 * upper bound, given per-variable low and high bounds and an activity weight. A row counts only
 * when its largest possible left side is unbounded or exceeds the bound. Each unfixed variable in
 * such a row gets an up or down lock by coefficient sign and a degree share of one over the row's
 * unfixed count. The static choose recomputes this from scratch. Session caches the counts between
 * calls, redoing only rows and columns whose bounds changed, and falls back to the static path
 * when disabled. Both paths end in select and charge their work to the PlanningBudget.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Incremental exact-watch scorer for dense count branching. */
final class CountLockBranch {
  /** The variable selected for branching and its preferred initial side. */
  record Decision(int variable, boolean up) {}

  /** Reusable solver-owned score state. The owner must call {@link #close()}. */
  static final class Session implements AutoCloseable {
    private final PlanningBudget budget;
    private final int variables;
    /**
     * One nonzero coefficient of a row as seen from its column: the row index and the
     * coefficient's sign, +1 or -1.
     */
    private record Edge(int row, int sign) {}
    /**
     * Rows seen so far, in the caller's order; each later row list must begin with these same
     * objects.
     */
    private List<ExactLinearProgram.Constraint> source = new ArrayList<>();
    /**
     * Per-variable lists of edges from rows that mention the variable with a nonzero coefficient,
     * used to find the rows touched by a bound change.
     */
    private List<List<Edge>> incident = new ArrayList<>();
    /**
     * Per-row cache of whether the row can still be violated.
     */
    private List<Boolean> active = new ArrayList<>();
    /**
     * Per-row count of unfixed nonzero terms; -1 marks a row never evaluated, so its first
     * evaluation always differs and dirties all its columns.
     */
    private List<Integer> unfixed = new ArrayList<>();
    /**
     * Bounds seen on the previous call, compared with equals to detect which columns changed.
     */
    private BigInteger[] previousLow;
    private BigInteger[] previousHigh;
    private int[] up;
    private int[] down;
    private double[] degree;
    private final BitSet dirtyRows = new BitSet();
    private final BitSet dirtyColumns = new BitSet();
    /**
     * Every byte this session has reserved, including rows added before a failed extend, so close
     * can release them in one call.
     */
    private long memory;
    /**
     * Part of memory last reserved for the bound snapshot, so reserveSnapshot can reserve or
     * release only the difference.
     */
    private long snapshotBytes;
    private boolean disabled;

    /**
     * Reserves 512 + 144 bytes per variable up front, for example 14,912 bytes for 100 variables.
     * If that exceeds an eighth of the available bytes or the reservation fails, the session
     * starts disabled with empty arrays and every call uses the static path.
     */
    Session(int variables, PlanningBudget budget) {
      this.variables = variables;
      this.budget = budget;
      long bytes = 512L + 144L * variables;
      disabled = bytes > budget.availableBytes() / 8 || !budget.tryReserve(bytes);
      memory = disabled ? 0L : bytes;
      try {
        int length = disabled ? 0 : variables;
        previousLow = new BigInteger[length];
        previousHigh = new BigInteger[length];
        up = new int[length];
        down = new int[length];
        degree = new double[length];
        for (int i = 0; i < length; i++) {
          scan();
          incident.add(new ArrayList<>());
        }
      } catch (RuntimeException | Error failure) {
        budget.release(memory);
        memory = 0;
        throw failure;
      }
    }

    /**
     * Works in three passes. First it marks columns whose bounds differ from the last call, plus
     * their rows. Then it re-evaluates dirty rows and dirties every column of a row whose
     * activeness or unfixed count changed. Last it rebuilds up, down and degree for dirty columns
     * from their active rows.
     */
    Decision choose(
        List<ExactLinearProgram.Constraint> rows,
        BigInteger[] low,
        BigInteger[] high,
        double[] activity) {
      if (disabled) return CountLockBranch.choose(rows, low, high, activity, budget);
      try {
      // A length mismatch, a row list that does not extend the previous one, or a failed
      // reservation closes the session for good and answers through the static path.
      if (low.length != variables || high.length != variables || activity.length != variables
          || !extend(rows) || !reserveSnapshot(low, high)) {
        close();
        return CountLockBranch.choose(rows, low, high, activity, budget);
      }
      for (int i = 0; i < variables; i++) {
        scan();
        if (!Objects.equals(previousLow[i], low[i])
            || !Objects.equals(previousHigh[i], high[i])) {
          for (Edge edge : incident.get(i)) {
            scan();
            dirtyRows.set(edge.row());
          }
          dirtyColumns.set(i);
          previousLow[i] = low[i];
          previousHigh[i] = high[i];
        }
      }
      for (int r = dirtyRows.nextSetBit(0); r >= 0; r = dirtyRows.nextSetBit(r + 1)) {
        ExactLinearProgram.Constraint row = source.get(r);
        BigInteger maximum = BigInteger.ZERO;
        boolean finite = true;
        int free = 0;
        for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
          scan();
          int id = term.getKey();
          if (term.getValue().signum() != 0 && !low[id].equals(high[id])) free++;
          // Worst-case left side: a positive coefficient takes the high bound and a negative one
          // the low bound, while a null endpoint means unbounded. Example: 3x - 2y with x in [0,4]
          // and y in [1,5] gives 12 - 2 = 10.
          BigInteger endpoint = term.getValue().signum() > 0 ? high[id] : low[id];
          if (endpoint == null) {
            finite = false;
          } else {
            budget.operation(PlanningBudget.Operation.INTEGER,
                Math.max(term.getValue().bitLength(), endpoint.bitLength()));
            maximum = maximum.add(term.getValue().multiply(endpoint));
          }
        }
        // A row whose maximum cannot exceed its upper bound can never be violated and adds no
        // locks.
        boolean enabled = !finite || maximum.compareTo(row.upper()) > 0;
        if (enabled != active.get(r) || free != unfixed.get(r)) {
          active.set(r, enabled);
          unfixed.set(r, free);
          for (int id : row.terms().keySet()) {
            scan();
            dirtyColumns.set(id);
          }
        }
      }
      dirtyRows.clear();
      for (int i = dirtyColumns.nextSetBit(0); i >= 0; i = dirtyColumns.nextSetBit(i + 1)) {
        down[i] = up[i] = 0;
        degree[i] = 0.0;
        // Fixed columns keep zero counts.
        if (low[i].equals(high[i])) continue;
        for (Edge edge : incident.get(i)) {
          scan();
          if (!active.get(edge.row())) continue;
          // A column reaching here is unfixed and has a nonzero coefficient in this row, so the
          // row's cached unfixed count is at least one.
          degree[i] += 1.0 / unfixed.get(edge.row());
          if (edge.sign() > 0) up[i]++;
          else down[i]++;
        }
      }
      dirtyColumns.clear();
      return select(low, high, activity, up, down, degree, budget);
      } catch (RuntimeException | Error failure) {
        close();
        throw failure;
      }
    }

    /**
     * Accepts the list only if it starts with the exact row objects already held, compared by
     * identity. It then appends the rest, reserving 128 + 64 bytes per term for each and marking
     * it dirty. It returns false on a shorter list, a changed prefix, a term index outside the
     * variables or a failed reservation. The caller then closes the session, which releases what
     * was already added.
     */
    private boolean extend(List<ExactLinearProgram.Constraint> rows) {
      if (rows.size() < source.size()) return false;
      for (int r = 0; r < source.size(); r++) {
        scan();
        if (rows.get(r) != source.get(r)) return false;
      }
      for (int r = source.size(); r < rows.size(); r++) {
        ExactLinearProgram.Constraint row = rows.get(r);
        scan();
        long bytes = 128L + 64L * row.terms().size();
        if (bytes > budget.availableBytes() / 8 || !budget.tryReserve(bytes)) return false;
        memory += bytes;
        source.add(row);
        active.add(Boolean.FALSE);
        unfixed.add(-1);
        for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
          scan();
          if (term.getKey() < 0 || term.getKey() >= variables) return false;
          if (term.getValue().signum() != 0)
            incident.get(term.getKey()).add(new Edge(r, term.getValue().signum()));
        }
        dirtyRows.set(r);
      }
      return true;
    }

    /**
     * Estimates the snapshot as 32 bytes plus magnitude bytes for each low bound and each non-null
     * high bound, then adjusts the reservation by the change. Example: bounds 0 and 255 cost 32
     * and 33 bytes.
     */
    private boolean reserveSnapshot(BigInteger[] low, BigInteger[] high) {
      long bytes = 0;
      for (int i = 0; i < variables; i++) {
        scan();
        bytes += 32L + (low[i].bitLength() + 7L) / 8;
        if (high[i] != null) bytes += 32L + (high[i].bitLength() + 7L) / 8;
      }
      long growth = bytes - snapshotBytes;
      if (growth > 0 && !budget.tryReserve(growth)) return false;
      if (growth < 0) budget.release(-growth);
      memory += growth;
      snapshotBytes = bytes;
      return true;
    }

    /**
     * Charges one SCAN operation per visited element.
     */
    private void scan() { budget.operation(PlanningBudget.Operation.SCAN, 0); }

    @Override
    public void close() {
      disabled = true;
      budget.release(memory);
      memory = 0;
      snapshotBytes = 0;
      source = List.of(); incident = List.of(); active = List.of(); unfixed = List.of();
      previousLow = previousHigh = new BigInteger[0];
      up = down = new int[0];
      degree = new double[0];
      dirtyRows.clear(); dirtyColumns.clear();
    }
  }

  /**
   * Non-incremental path. It reserves 256 + 24 bytes per variable, returning null if that fails,
   * recomputes locks from every row, and releases the reservation on every exit.
   */
  static Decision choose(
      List<ExactLinearProgram.Constraint> rows,
      BigInteger[] low,
      BigInteger[] high,
      double[] activity,
      PlanningBudget budget) {
    long bytes = 256L + 24L * low.length;
    if (!budget.tryReserve(bytes)) return null;
    try {
    int[] up = new int[low.length];
    int[] down = new int[low.length];
    double[] degree = new double[low.length];
    for (ExactLinearProgram.Constraint row : rows) {
      BigInteger maximum = BigInteger.ZERO;
      boolean finite = true;
      int unfixed = 0;
      for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
        budget.operation(PlanningBudget.Operation.SCAN, 0);
        if (term.getValue().signum() != 0
            && !low[term.getKey()].equals(high[term.getKey()])) unfixed++;
        BigInteger endpoint =
            term.getValue().signum() > 0 ? high[term.getKey()] : low[term.getKey()];
        if (endpoint == null) {
          finite = false;
        } else {
          budget.operation(PlanningBudget.Operation.INTEGER,
              Math.max(term.getValue().bitLength(), endpoint.bitLength()));
          maximum = maximum.add(term.getValue().multiply(endpoint));
        }
      }
      if (finite && maximum.compareTo(row.upper()) <= 0) continue;
      for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
        budget.operation(PlanningBudget.Operation.SCAN, 0);
        int id = term.getKey();
        // Skips terms in the same way the unfixed count was formed, so unfixed is at least one
        // when division happens.
        if (low[id].equals(high[id]) || term.getValue().signum() == 0) continue;
        degree[id] += 1.0 / unfixed;
        if (term.getValue().signum() > 0) up[id]++;
        else if (term.getValue().signum() < 0) down[id]++;
      }
    }
    return select(low, high, activity, up, down, degree, budget);
    } finally { budget.release(bytes); }
  }

  /**
   * Scores each unfixed variable as its total locks times one plus activity plus degree, and keeps
   * the earliest index on ties because the comparison is strict. Returns null when every variable
   * is fixed. Example: up 2, down 1, activity 0.5 and degree 0.25 score 3 × 1.75 = 5.25, and the
   * decision's up is false since 1 < 2.
   */
  private static Decision select(
      BigInteger[] low, BigInteger[] high, double[] activity, int[] up, int[] down,
      double[] degree, PlanningBudget budget) {
    int best = -1;
    for (int i = 0; i < low.length; i++) {
      budget.operation(PlanningBudget.Operation.SCAN, 0);
      double score = (up[i] + down[i]) * (1.0 + activity[i] + degree[i]);
      if (!low[i].equals(high[i]) && (best < 0
          || score > (up[best] + down[best]) * (1.0 + activity[best] + degree[best]))) best = i;
    }
    return best < 0 ? null : new Decision(best, down[best] >= up[best]);
  }
}
