/*
 * Tries to turn a fractional LP point over 0/1 variables into an integer solution by solving a
 * small core exactly. The point is rounded at 0.5 into a seed. The fractional variables plus a
 * growing number of integral ones, cheapest absolute price first, stay free, and every other
 * variable is fixed at its seed. Rows are projected onto the free variables one per step call. A
 * CountCdcl search then runs in resumable slices, and any result is lifted into the seed and
 * rechecked against the original rows. A failing core is dropped and rebuilt with twice as many
 * released variables. Callers create, call step until true, read counts and close.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Incremental verifier for a released weak-LP tight core. */
final class CountLpCoreSearch implements AutoCloseable {
  /**
   * Caps on the core size, fractional plus released.
   */
  private static final int MAX_CORE = 32;
  /**
   * Cap on how many integral variables one core may release.
   */
  private static final int MAX_RELEASED = 16;
  /**
   * Cap on work units one search may spend.
   */
  private static final long MAX_WORK = 1L << 22;
  private final List<ExactLinearProgram.Constraint> original;
  private final BigInteger[] lower;
  private final BigInteger[] upper;
  private final BigInteger[] seed;
  private final int[] fractional;
  private final int[] integral;
  private final PlanningBudget budget;
  private final long allowance;
  private final int maximumReleased;
  /**
   * Work from earlier visits, including create; spent adds the running visit.
   */
  private long work;
  private long memory;
  /**
   * Bytes reserved for the current core, returned by clearCore.
   */
  private long projectionMemory;
  private long visitStarted;
  /**
   * Value of spent when the current core began, used to give each core a quarter of the allowance.
   */
  private long coreStarted;
  private int released;
  /**
   * Next original row to project.
   */
  private int cursor;
  private int attempts;
  /**
   * map gives each original variable its core index, or -1 when fixed at its seed; free is the
   * inverse list.
   */
  private int[] map;
  private int[] free;
  private List<ExactLinearProgram.Constraint> projected;
  private CountCdcl search;
  private BigInteger[] counts;
  private boolean complete;

  /**
   * Returns null, holding no memory, unless all of these hold: 2 to 128 variables, 1 to 64 rows, a
   * finite point and bounds inside [0,1]. Price terms must be in range and within 1,024 bits.
   * There must be at least one integral and 1 to 31 fractional unfixed variables. The work
   * allowance, an eighth of remaining work capped at 2^22, must be at least 2^18.
   */
  static CountLpCoreSearch create(
      List<ExactLinearProgram.Constraint> rows,
      BigInteger[] lower,
      BigInteger[] upper,
      double[] point,
      ExactLinearProgram.Constraint prices,
      PlanningBudget budget) {
    budget.checkpoint();
    int n = lower.length;
    long allowance = Math.min(MAX_WORK, budget.remainingWork() / 8);
    if (n < 2
        || n > 128
        || upper.length != n
        || point == null
        || point.length != n
        || prices == null
        || rows.isEmpty()
        || rows.size() > 64
        || allowance < 1 << 18) {
      return null;
    }
    long bytes = 2048L + 256L * n + 32L * rows.size();
    if (!budget.tryReserve(bytes)) return null;
    long started = budget.threadWork();
    try {
      ArrayList<Integer> fractional = new ArrayList<>();
      ArrayList<Integer> integral = new ArrayList<>();
      BigInteger[] seed = new BigInteger[n];
      for (int i = 0; i < n; i++) {
        budget.check();
        if (lower[i] == null
            || upper[i] == null
            || lower[i].signum() < 0
            || lower[i].compareTo(upper[i]) > 0
            || upper[i].compareTo(BigInteger.ONE) > 0
            || !Double.isFinite(point[i])) {
          return null;
        }
        // Rounds at 0.5 then clamps, so a fixed variable keeps its value: 0.7 in [0,1] seeds 1,
        // but 0.7 with both bounds 0 seeds 0.
        seed[i] =
            (point[i] >= 0.5 ? BigInteger.ONE : BigInteger.ZERO)
                .max(lower[i])
                .min(upper[i]);
        if (!lower[i].equals(upper[i])) {
          // Values within 1e-6 of 0 or 1 count as integral.
          if (point[i] > 1e-6 && point[i] < 0.999999) fractional.add(i);
          else integral.add(i);
        }
      }
      if (fractional.isEmpty() || fractional.size() >= MAX_CORE || integral.isEmpty()) return null;
      for (Map.Entry<Integer, BigInteger> term : prices.terms().entrySet()) {
        budget.check();
        if (term.getKey() < 0 || term.getKey() >= n || term.getValue().bitLength() > 1_024) {
          return null;
        }
      }
      // Absent prices count as zero, so unpriced variables come first.
      integral.sort(
          (a, b) -> {
            BigInteger x = prices.terms().getOrDefault(a, BigInteger.ZERO);
            BigInteger y = prices.terms().getOrDefault(b, BigInteger.ZERO);
            budget.operation(
                PlanningBudget.Operation.INTEGER, Math.max(x.bitLength(), y.bitLength()));
            return x.abs().compareTo(y.abs());
          });
      CountLpCoreSearch result =
          new CountLpCoreSearch(
              rows,
              lower,
              upper,
              seed,
              fractional,
              integral,
              budget,
              allowance,
              bytes,
              budget.threadWork() - started);
      // Ownership of the reservation passes to the new object; zeroing bytes keeps the finally
      // block from releasing it.
      bytes = 0;
      return result;
    } finally {
      budget.release(bytes);
    }
  }

  private CountLpCoreSearch(
      List<ExactLinearProgram.Constraint> rows,
      BigInteger[] lower,
      BigInteger[] upper,
      BigInteger[] seed,
      List<Integer> fractional,
      List<Integer> integral,
      PlanningBudget budget,
      long allowance,
      long memory,
      long work) {
    this.original = List.copyOf(rows);
    this.lower = lower.clone();
    this.upper = upper.clone();
    this.seed = seed;
    this.fractional = fractional.stream().mapToInt(Integer::intValue).toArray();
    this.integral = integral.stream().mapToInt(Integer::intValue).toArray();
    this.budget = budget;
    this.allowance = allowance;
    this.memory = memory;
    this.work = work;
    // Keeps the core within MAX_CORE. Example: 5 fractional and 40 integral give min(16, 40, 27) =
    // 16, with a first core releasing 8.
    this.maximumReleased = Math.min(MAX_RELEASED, Math.min(integral.size(), MAX_CORE - fractional.size()));
    this.released = Math.min(8, maximumReleased);
  }

  /**
   * Does one bounded slice of work and returns true once finished, after which counts holds any
   * verified solution. A slice begins a core, projects one row, or steps or resumes the exact
   * search. Work from the call is added in the finally block, and exceeding the allowance anywhere
   * finishes with work_limit.
   */
  boolean step() {
    if (complete) return true;
    budget.checkpoint();
    visitStarted = budget.threadWork();
    try {
      check();
      if (projected == null && !beginCore()) return finish("workspace_declined");
      if (cursor < original.size()) {
        ExactLinearProgram.Constraint row = original.get(cursor++);
        if (row.upper().bitLength() > 1_024) return finish("magnitude_declined");
        TreeMap<Integer, BigInteger> terms = new TreeMap<>();
        BigInteger bound = row.upper();
        for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
          check();
          int id = term.getKey();
          BigInteger a = term.getValue();
          if (id < 0 || id >= map.length || a.bitLength() > 1_024)
            return finish("magnitude_declined");
          // Free variables keep their coefficient under their core index. A variable fixed at one
          // moves its coefficient to the right side, and one fixed at zero drops out. Example: 3x
          // + 2y ≤ 4 with x fixed at 1 becomes 2y ≤ 1.
          if (map[id] >= 0) {
            terms.put(map[id], a);
          } else if (seed[id].signum() != 0) {
            integer(Math.max(bound.bitLength(), a.bitLength()));
            bound = bound.subtract(a);
          }
        }
        projected.add(new ExactLinearProgram.Constraint(terms, bound));
        return false;
      }
      if (search == null) {
        BigInteger[] low = new BigInteger[free.length];
        BigInteger[] high = new BigInteger[free.length];
        Arrays.fill(low, BigInteger.ZERO);
        Arrays.fill(high, BigInteger.ONE);
        // Once every row is projected, the search runs over a 0/1 box on the core variables.
        search = new CountCdcl(projected, low, high, budget, 1L << 16).retained();
      }
      if (!search.step()) return false;
      BigInteger[] candidate = search.counts();
      if (candidate != null) {
        BigInteger[] restored = seed.clone();
        for (int i = 0; i < free.length; i++) {
          check();
          restored[free[i]] = candidate[i];
        }
        // The projection only holds for this seed, so the lifted assignment is rechecked against
        // every original bound and row before it is accepted.
        if (!valid(restored)) return finish("candidate_rejected");
        counts = restored;
        return finish("verified_candidate");
      }
      // A paused search with no result keeps running in slices of at most 2^16 units while the
      // core has used under a quarter of the allowance, or without that cutoff once the core is at
      // its largest.
      if (search.paused()
          && (released == maximumReleased
              || spent() - coreStarted < allowance / 4)) {
        long quantum = Math.min(1L << 16, Math.max(1L, allowance - spent()));
        search.resume(quantum);
        return false;
      }
      // Otherwise the core is dropped and the next step builds a larger one; 8 released becomes
      // 16, and failing at the maximum ends with core_unresolved.
      clearCore();
      if (released == maximumReleased) return finish("core_unresolved");
      released = Math.min(maximumReleased, released * 2);
      return false;
    } catch (Stop stopped) {
      return finish("work_limit");
    } finally {
      work += budget.threadWork() - visitStarted;
    }
  }

  /**
   * Reserves 1,024 + 32 per variable + 128 per row + 320 per row per core variable, and declines
   * beyond an eighth of available bytes. Example: 50 variables, 10 rows and a core of 5 + 8 need
   * 45,504 bytes. Fractional variables come first in the core, then the cheapest released integral
   * ones.
   */
  private boolean beginCore() {
    long bytes =
        1_024L
            + 32L * lower.length
            + 128L * original.size()
            + 320L * original.size() * (fractional.length + released);
    if (bytes > budget.availableBytes() / 8 || !budget.tryReserve(bytes)) return false;
    projectionMemory = bytes;
    map = new int[lower.length];
    Arrays.fill(map, -1);
    free = new int[fractional.length + released];
    for (int i = 0; i < free.length; i++) {
      check();
      free[i] = i < fractional.length ? fractional[i] : integral[i - fractional.length];
      map[free[i]] = i;
    }
    cursor = 0;
    projected = new ArrayList<>();
    coreStarted = spent();
    attempts++;
    return true;
  }

  /**
   * Adding the coefficient for each nonzero value equals the true product because create only
   * admits bounds within 0 and 1.
   */
  private boolean valid(BigInteger[] candidate) {
    for (int i = 0; i < candidate.length; i++) {
      check();
      if (candidate[i].compareTo(lower[i]) < 0 || candidate[i].compareTo(upper[i]) > 0)
        return false;
    }
    for (ExactLinearProgram.Constraint row : original) {
      BigInteger sum = BigInteger.ZERO;
      for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
        check();
        if (candidate[term.getKey()].signum() == 0) continue;
        integer(Math.max(sum.bitLength(), term.getValue().bitLength()));
        sum = sum.add(term.getValue());
      }
      if (sum.compareTo(row.upper()) > 0) return false;
    }
    return true;
  }

  private long spent() { return work + budget.threadWork() - visitStarted; }

  /**
   * Throws Stop once the allowance is used; step turns it into a work_limit finish.
   */
  private void check() {
    if (spent() >= allowance) throw new Stop();
    budget.check();
  }

  private void integer(int bits) {
    if (spent() >= allowance) throw new Stop();
    budget.operation(PlanningBudget.Operation.INTEGER, bits);
  }

  /**
   * Marks the search complete and records the outcome with core statistics as a budget note;
   * returns true so step can return it directly.
   */
  private boolean finish(String detail) {
    complete = true;
    budget.note("count_lp_core", detail + "; fractional=" + fractional.length
        + "; released=" + released + "; attempts=" + attempts + "; work=" + spent());
    return true;
  }

  boolean complete() { return complete; }

  BigInteger[] counts() { return counts == null ? null : counts.clone(); }

  private void clearCore() {
    if (search != null) search.close();
    search = null;
    projected = null;
    free = null;
    map = null;
    budget.release(projectionMemory);
    projectionMemory = 0;
  }

  @Override
  public void close() {
    clearCore();
    budget.release(memory);
    memory = 0;
  }

  private static final class Stop extends RuntimeException {
    /**
     * Built with no message, cause, suppression or stack trace, so throwing it stays cheap.
     */
    Stop() { super(null, null, false, false); }
  }
}
