/*
 * Recognizes a bounded linear system whose free variables form capped groups, each group having
 * one variable per bin, and whose other rows pin each bin's weighted totals to exact values; it
 * then searches for integer counts one bin at a time. create screens the input sizes and reserves
 * memory, and prepare shifts rows by the lower bounds, finds groups and bins, and derives each
 * bin's targets; any mismatch throws Declined, so create returns null. step is a resumable state
 * machine. Each bin but the last runs a lattice, meet-in-the-middle or neighborhood child search
 * over the groups' unallocated counts, the last bin takes what remains, and the candidate is then
 * checked against the original rows one row per call. Failed attempts rotate the bin and group
 * order, reuse saved first-bin searches as repairs or deferred bases, and charge all work to
 * slice, local and shared budgets.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Resumable exact search for linked capped groups split across bins. */
final class CountVectorPartition implements CountContinuation {
  /**
   * Groups at or below this count skip the plain neighborhood search and have the lattice
   * enumerate its box, even for the first bin.
   */
  private static final int FIRST_BIN_ENUMERATION_GROUPS = 32;
  /**
   * Variables of one capped row, one per bin once preparation succeeds; capacity is the row's
   * shifted bound divided by the shared coefficient and equals each member's range.
   */
  private record Group(int[] variables, BigInteger capacity) {}
  /**
   * Bounds on one weighted total within a bin; a null high means no row bounded it above, and the
   * dimension's total over all group capacities stands in for it.
   */
  private static final class Interval {
    BigInteger low = BigInteger.ZERO;
    BigInteger high;
  }
  /**
   * Variables of one bin indexed by group, the interval collected for each scaled coefficient
   * vector, and, after preparation, the exact value each dimension must reach.
   */
  private static final class Bin {
    final int[] variables;
    final Map<List<BigInteger>, Interval> dimensions = new LinkedHashMap<>();
    BigInteger[] target;
    Bin(int[] variables) { this.variables = variables; }
  }
  /**
   * Signals an unrecognized structure; suppression and stack traces are disabled, so throwing it
   * costs little.
   */
  private static final class Declined extends RuntimeException {
    Declined() { super(null, null, false, false); }
  }

  /**
   * Copies of the caller's rows and bounds; verification checks candidates against these unshifted
   * rows, and matches compares against them.
   */
  private final List<ExactLinearProgram.Constraint> rows;
  private final BigInteger[] lower, upper;
  private final PlanningBudget budget;
  private final List<Group> groups = new ArrayList<>();
  private final List<Bin> bins = new ArrayList<>();
  /**
   * Scaled coefficient vectors shared by every bin, in the first bin's insertion order; index d
   * matches Bin.target[d].
   */
  private List<List<BigInteger>> dimensions;
  /**
   * remaining holds each group's capacity not yet given to earlier bins, candidate holds a value
   * per original variable, and counts is set only after a candidate passes verification.
   */
  private BigInteger[] remaining, candidate, counts;
  /**
   * Group indices sorted by vector entries and capacity; groupAt rotates this order for each
   * attempt.
   */
  private int[] order;
  /**
   * affine is the current bin's lattice search; alternatives keeps a first-bin search that found
   * an allocation, so its further candidates can repair later failures.
   */
  private CountAffineLattice affine, alternatives;
  /**
   * A saved lattice and the attempt it ran under; next says its current candidate was already
   * tried and must be advanced before reuse.
   */
  private record Deferred(CountAffineLattice search, int attempt, boolean next) {}
  private final Deque<Deferred> deferred = new ArrayDeque<>();
  /**
   * Residual states a matching search proved infeasible, capped at 512 keys, each with memory
   * reserved.
   */
  private final Set<BigInteger> rejectedResiduals = new HashSet<>();
  private BigInteger residualKey;
  /**
   * Set once every rotation has failed and saved bases are being replayed; it turns on residual
   * keys and immediate matching.
   */
  private boolean deferredActive;
  /**
   * Work left for repairs; retry lowers it once to half the work so far, and deferred mode resets
   * it.
   */
  private long alternativeRemaining = 32768L;
  private boolean repairing, alternativesPriced;
  private CountMeetInMiddle matching;
  private CountVectorNeighborhood neighborhood;
  /**
   * neighborhoodTried and centeredTried are reset per bin, centeredAllocation per attempt, and
   * wideCapacity picks the residual key width.
   */
  private boolean neighborhoodTried, centeredTried, centeredAllocation, wideCapacity;
  private int interiorCompletionDepth;
  /**
   * work counts everything charged to this search, until ends the current slice, maximumWork is
   * the local cap, and memory is the reserved byte count released on close.
   */
  private long neighborhoodAt, memory, work, until, maximumWork, completedProgress, prepareStarted;
  /**
   * bin counts bins already allocated in this attempt, attempt selects the bin and group rotation,
   * and verified is the next original row to check.
   */
  private int bin, attempt, verified;
  private boolean complete, paused, verifying;
  /** Per-bin row projections and bounds. */
  private List<ExactLinearProgram.Constraint> projected;
  private BigInteger[] binLower, binUpper;
  /** The meet-in-the-middle search starts once work passes matchingAt or the box search misses. */
  private long matchingAt;
  private boolean matchingTried, matchingEntered;

  /** Returns null when this cross-group structure is not proved safe. */
  static CountVectorPartition create(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower,
      BigInteger[] upper, PlanningBudget budget, long quantum) {
    // Every row is scanned during recognition; bound it before spending on it.
    if (lower.length < 4 || lower.length > 384 || upper.length != lower.length || rows.size() > 2_048
        || quantum <= 0 || budget.remainingWork() < 262_144) return null;
    // Counting terms first lets oversized systems be declined before memory is reserved or
    // preparation runs.
    long terms = 0;
    for (ExactLinearProgram.Constraint row : rows) {
      budget.check();
      terms += row.terms().size();
      if (terms > 32_768) return null;
    }
    // The estimate grows with variables, rows and terms; for example 8 variables, 10 rows and 30
    // terms reserve 4096+4096+1920+11520 = 21632 bytes.
    long bytes = 4_096L + 512L * lower.length + 192L * rows.size() + 384L * terms;
    if (bytes > budget.availableBytes() / 8 || !budget.tryReserve(bytes)) return null;
    CountVectorPartition result = null;
    try {
      result = new CountVectorPartition(rows, lower, upper, budget, bytes);
      long before = budget.threadWork();
      // Preparation work is charged here, so the first slice's deadline counts from after it.
      try { result.prepare(); } finally { result.work += budget.threadWork() - before; }
      result.until = CountContinuation.deadline(result.work, quantum, budget);
      budget.note("count_vector_partition", "admitted; groups=" + result.groups.size() + "; bins="
          + result.bins.size() + "; dimensions=" + result.dimensions.size());
      return result;
    } catch (Declined declined) {
      if (result == null) budget.release(bytes); else result.close();
      return null;
    } catch (RuntimeException | Error failure) {
      if (result == null) budget.release(bytes); else result.close();
      throw failure;
    }
  }

  private CountVectorPartition(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower,
      BigInteger[] upper, PlanningBudget budget, long bytes) {
    this.rows = List.copyOf(rows);
    this.lower = lower.clone();
    this.upper = upper.clone();
    this.budget = budget;
    memory = bytes;
    // The local cap is the smaller of 8,388,608 and a quarter of the shared remaining work.
    maximumWork = Math.min(8_388_608L, budget.remainingWork() / 4);
    prepareStarted = budget.threadWork();
  }

  /**
   * Throws Declined unless all free variables sit in 4 to 128 capped groups, the other multi-term
   * rows take one variable from every group in 2 to 8 bins, and 2 to 10 weighted totals narrow to
   * one value per bin. It ends with restart, so step begins at the first bin of attempt 0.
   */
  private void prepare() {
    ArrayList<ExactLinearProgram.Constraint> reduced = new ArrayList<>();
    int[] owner = new int[lower.length];
    Arrays.fill(owner, -1);
    for (int i = 0; i < lower.length; i++) {
      prepareCheck();
      // Each range must fit in 30 bits, so remaining counts fit an int in residualKey.
      if (upper[i] == null || lower[i].bitLength() > 1_024 || upper[i].bitLength() > 1_024
          || upper[i].compareTo(lower[i]) < 0 || upper[i].subtract(lower[i]).bitLength() > 30)
        throw new Declined();
      // Any range above 64 switches residual keys to four bytes per group.
      wideCapacity |= upper[i].subtract(lower[i]).compareTo(BigInteger.valueOf(64)) > 0;
    }
    for (ExactLinearProgram.Constraint row : rows) {
      prepareCheck();
      if (row.upper().bitLength() > 1_024) throw new Declined();
      BigInteger rhs = row.upper();
      TreeMap<Integer, BigInteger> terms = new TreeMap<>();
      for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
        prepareCheck();
        int id = term.getKey();
        BigInteger a = term.getValue();
        if (id < 0 || id >= lower.length || a.bitLength() > 1_024) throw new Declined();
        // Shifting by the lower bounds makes each row bound offsets from zero; fixed variables and
        // zero coefficients fold into the right-hand side.
        integer(a, lower[id], rhs);
        rhs = rhs.subtract(a.multiply(lower[id]));
        if (a.signum() != 0 && !lower[id].equals(upper[id])) terms.put(id, a);
      }
      // A row with no free variable left must already hold, or the system is declined.
      if (terms.isEmpty()) {
        if (rhs.signum() < 0) throw new Declined();
        continue;
      }
      reduced.add(new ExactLinearProgram.Constraint(terms, rhs));
    }
    for (ExactLinearProgram.Constraint row : reduced) {
      prepareCheck();
      // A group row has 2 to 8 terms sharing one positive coefficient and a positive bound; for
      // example 3x+3y+3z ≤ 10 gives capacity 3, so each member's range must also be 3.
      if (row.terms().size() < 2 || row.terms().size() > 8) continue;
      BigInteger a = row.terms().values().iterator().next();
      if (a.signum() <= 0 || row.upper().signum() <= 0) continue;
      BigInteger capacity = row.upper().divide(a);
      boolean valid = capacity.signum() > 0;
      for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
        prepareCheck();
        int id = term.getKey();
        // A variable joins at most one group; a later row reusing it is not taken as a group row.
        valid &= owner[id] < 0 && term.getValue().equals(a)
            && upper[id].subtract(lower[id]).equals(capacity);
      }
      if (!valid) continue;
      int[] variables = row.terms().keySet().stream().mapToInt(Integer::intValue).toArray();
      for (int id : variables) owner[id] = groups.size();
      groups.add(new Group(variables, capacity));
    }
    if (groups.size() < 4 || groups.size() > 128) throw new Declined();
    for (int i = 0; i < lower.length; i++) {
      prepareCheck();
      if (!lower[i].equals(upper[i]) && owner[i] < 0) throw new Declined();
    }

    // Every other multi-term row either restates one group's row and is skipped, or is a weighted
    // total with exactly one variable from every group.
    for (ExactLinearProgram.Constraint row : reduced) {
      prepareCheck();
      if (row.terms().size() == 1) continue;
      int first = owner[row.terms().keySet().iterator().next()];
      BigInteger a = row.terms().values().iterator().next();
      boolean uniform = row.terms().size() == groups.get(first).variables.length;
      BigInteger gcd = BigInteger.ZERO;
      for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
        prepareCheck();
        uniform &= owner[term.getKey()] == first && term.getValue().equals(a);
        // Coefficients must share one sign, so the row bounds its weighted total from one side.
        if (term.getValue().signum() != a.signum()) throw new Declined();
        integer(gcd, term.getValue());
        gcd = gcd.gcd(term.getValue().abs());
      }
      if (uniform) continue;
      if (row.terms().size() != groups.size()) throw new Declined();
      BigInteger[] vector = new BigInteger[groups.size()];
      int[] variables = new int[groups.size()];
      Arrays.fill(variables, -1);
      for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
        prepareCheck();
        int g = owner[term.getKey()];
        if (variables[g] >= 0) throw new Declined();
        variables[g] = term.getKey();
        // Dividing by the gcd makes rows that differ only in scale share a vector; for example
        // coefficients 4 and 6 give gcd 2 and entries 2 and 3.
        vector[g] = term.getValue().abs().divide(gcd);
      }
      Bin target = null;
      // Rows over the same variable tuple belong to the same bin.
      for (Bin existing : bins) if (Arrays.equals(existing.variables, variables)) {
        target = existing;
        break;
      }
      if (target == null) {
        target = new Bin(variables);
        bins.add(target);
      }
      Interval interval = target.dimensions.computeIfAbsent(List.of(vector), ignored -> new Interval());
      // A positive row caps the total at floor(rhs/gcd); a negative row -gcd·v·x ≤ rhs gives v·x ≥
      // -floor(rhs/gcd), which raises low.
      BigInteger bound = floor(row.upper(), gcd);
      if (a.signum() > 0) interval.high = interval.high == null ? bound : interval.high.min(bound);
      else interval.low = interval.low.max(bound.negate());
    }
    if (bins.size() < 2 || bins.size() > 8) throw new Declined();
    dimensions = new ArrayList<>(bins.get(0).dimensions.keySet());
    if (dimensions.size() < 2 || dimensions.size() > 10) throw new Declined();
    // Every bin must constrain the same vectors, so each bin has a target in each dimension.
    for (Bin target : bins) if (!target.dimensions.keySet().equals(bins.get(0).dimensions.keySet()))
      throw new Declined();
    for (int g = 0; g < groups.size(); g++) {
      prepareCheck();
      HashSet<Integer> variables = new HashSet<>();
      for (Bin target : bins) variables.add(target.variables[g]);
      // Each group must place exactly one distinct variable in each bin, so the bins share the
      // group's capacity.
      if (variables.size() != bins.size() || groups.get(g).variables.length != bins.size())
        throw new Declined();
    }
    for (Bin target : bins) target.target = new BigInteger[dimensions.size()];
    for (int d = 0; d < dimensions.size(); d++) {
      List<BigInteger> vector = dimensions.get(d);
      BigInteger total = BigInteger.ZERO;
      for (int g = 0; g < groups.size(); g++) {
        prepareCheck();
        integer(total, vector.get(g));
        total = total.add(vector.get(g).multiply(groups.get(g).capacity));
      }
      for (Bin target : bins) {
        Interval own = target.dimensions.get(vector);
        BigInteger lo = own.low;
        BigInteger hi = own.high == null ? total : own.high.min(total);
        BigInteger otherLow = BigInteger.ZERO;
        BigInteger otherHigh = BigInteger.ZERO;
        for (Bin other : bins) if (other != target) {
          prepareCheck();
          Interval interval = other.dimensions.get(vector);
          otherLow = otherLow.add(interval.low);
          otherHigh = otherHigh.add(interval.high == null ? total : interval.high);
        }
        // Each bin's range is intersected with what the other bins leave of the total and must
        // narrow to one nonnegative value; with total 10, bin A low 6, bin B low 4 and no highs, A
        // gets max(6, 0) = 6 and min(10, 6) = 6, and B gets 4.
        lo = lo.max(total.subtract(otherHigh));
        hi = hi.min(total.subtract(otherLow));
        if (!lo.equals(hi) || lo.signum() < 0) throw new Declined();
        target.target[d] = lo;
      }
    }
    Integer[] sorted = new Integer[groups.size()];
    for (int g = 0; g < sorted.length; g++) sorted[g] = g;
    // Groups sort lexicographically by their entries across dimensions, then by capacity; the
    // comparator also charges preparation work.
    Arrays.sort(sorted, (left, right) -> {
      prepareCheck();
      for (List<BigInteger> vector : dimensions) {
        int cmp = vector.get(left).compareTo(vector.get(right));
        if (cmp != 0) return cmp;
      }
      return groups.get(left).capacity.compareTo(groups.get(right).capacity);
    });
    order = Arrays.stream(sorted).mapToInt(Integer::intValue).toArray();
    restart();
  }

  /**
   * Advances one stage per call and returns true only when finished or paused: local-limit finish,
   * slice pause, spent repair allowance, one verification row, filling the last bin, starting a
   * bin, or stepping one child and taking its result.
   */
  @Override public boolean step() {
    if (complete || paused) return true;
    budget.checkpoint();
    if (work >= maximumWork) return finish("local_limit");
    if (work >= until) {
      paused = true;
      return true;
    }
    long before = budget.threadWork();
    // Captured at entry, so this call's work still counts against repairs if the call ends repair.
    boolean repairVisit = repairing;
    try {
      budget.check();
      // With the repair allowance spent, the current search is saved for deferred use where
      // possible, all children are closed, and the next attempt begins.
      if (repairing && alternativeRemaining <= 0) {
        deferAlternatives();
        clearChildren();
        repairing = false;
        retry();
        return complete;
      }
      if (verifying) {
        // Every original row passed, so the candidate becomes the result.
        if (verified == rows.size()) {
          counts = candidate.clone();
          return finish("verified_candidate");
        }
        ExactLinearProgram.Constraint row = rows.get(verified++);
        BigInteger total = BigInteger.ZERO;
        for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
          budget.check();
          integer(total, term.getValue(), candidate[term.getKey()]);
          total = total.add(term.getValue().multiply(candidate[term.getKey()]));
        }
        // One violated row abandons this candidate.
        if (total.compareTo(row.upper()) > 0) retry();
        return complete;
      }
      // The last bin takes each group's leftover count without a search; only verification checks
      // its totals.
      if (bin == bins.size() - 1) {
        Bin target = currentBin();
        for (int g = 0; g < groups.size(); g++) {
          budget.check();
          candidate[target.variables[g]] = lower[target.variables[g]].add(remaining[g]);
        }
        verifying = true;
        return false;
      }
      if (affine == null) {
        // Residuals already proved infeasible are skipped without a new search.
        residualKey = deferredActive && bin > 0 ? residualKey() : null;
        if (residualKey != null && rejectedResiduals.contains(residualKey)) {
          budget.note("count_vector_residual", "exact_conflict_reused; bin=" + bin);
          retry();
          return complete;
        }
        beginBin();
        return false;
      }
      // Timed matching starts once work reaches matchingAt, unless a child is already running or
      // matching was ruled out for this bin.
      if (neighborhood == null && matching == null && !matchingTried && work >= matchingAt)
        beginMatching();
      // The expensive retry is for exact-search misses.
      if (neighborhood == null && matching == null && !matchingEntered && projected != null
          && affine.boxSearchMissed()) {
        matchingEntered = true;
        // A box miss grants matching up to 262,144 work, less if the local cap is nearer, even
        // when timed matching was ruled out.
        long grant = Math.min(262_144, maximumWork - work);
        budget.note("count_vector_matching", "after_box_miss; bin=" + bin + "; allowance=" + grant);
        matching = new CountMeetInMiddle(projected, binLower, binUpper, budget, grant);
      }
      // The neighborhood starts once work reaches neighborhoodAt; a centered success earlier in
      // this attempt makes the centered variant go first.
      if (neighborhood == null && !neighborhoodTried && matching == null && work >= neighborhoodAt) {
        if (centeredAllocation && !centeredTried) beginCenteredNeighborhood();
        else { neighborhoodTried = true;
          neighborhood = CountVectorNeighborhood.create(projected, binLower, binUpper, budget, 32_768);
        }
      }
      // Only one child advances per call, neighborhood first, then matching, then the lattice; an
      // unfinished child ends the call.
      if (neighborhood != null ? !neighborhood.step() : matching == null ? !affine.step() : !matching.step()) return false;
      if (childPaused()) {
        // The child's grant is clipped to what remains of this slice.
        long available = Math.min(maximumWork, until) - work - (budget.threadWork() - before);
        if (available > 0) resumeChild(Math.min(262_144, available));
        return false;
      }
      // Recorded before the field is cleared, so the retention check below still knows the source.
      boolean fromNeighborhood = neighborhood != null;
      BigInteger[] found;
      if (neighborhood != null) {
        found = neighborhood.counts();
        // A centered success marks this attempt, so later bins start with the centered
        // neighborhood.
        if (found != null && neighborhood.isCentered()) centeredAllocation = true;
        completedProgress += neighborhood.progress();
        neighborhood.close();
        neighborhood = null;
        if (found == null) {
          // A failed neighborhood starts the centered variant if not yet tried; either way later
          // calls continue with matching or the lattice.
          if (!centeredTried) beginCenteredNeighborhood();
          return false;
        }
      } else if (matching != null) {
        found = matching.counts();
        boolean impossible = matching.infeasible();
        completedProgress += matching.progress();
        matching.close();
        matching = null;
        // Only a proved infeasibility on a keyed residual is cached, and only if its memory can be
        // reserved.
        if (impossible && residualKey != null && rejectedResiduals.size() < 512
            && !rejectedResiduals.contains(residualKey)) {
          long bytes = 192L + (wideCapacity ? 8 : 4) * groups.size();
          if (budget.tryReserve(bytes)) {
            memory += bytes;
            rejectedResiduals.add(residualKey);
          }
        }
        // A matching miss without proof hands the bin back to the lattice search.
        if (found == null && !impossible) return false;
      } else {
        found = affine.counts();
        // An empty box search is not yet conclusive; try matching first.
        if (found == null && !matchingTried) {
          beginMatching();
          if (matching != null) return false;
        }
      }
      // Retain only first-bin searches that found an allocation.
      if (found == null || bin != 0 || (fromNeighborhood && affine.counts() == null)
          || (alternativeRemaining <= 0 && !canDefer())) {
        completedProgress += affine.progress();
        affine.close();
      }
      else alternatives = affine;
      affine = null;
      projected = null;
      binUpper = binLower = null;
      // No allocation for this bin ends the attempt.
      if (found == null) { retry(); return complete; }

      Bin target = currentBin();
      // found is indexed by position in the rotated order, so groupAt maps each entry back to its
      // group.
      for (int i = 0; i < order.length; i++) {
        budget.check();
        int g = groupAt(i);
        if (found[i].signum() < 0 || found[i].compareTo(remaining[g]) > 0)
          throw new IllegalStateException("Allocation outside multiplicity");
        candidate[target.variables[g]] = lower[target.variables[g]].add(found[i]);
        remaining[g] = remaining[g].subtract(found[i]);
      }
      bin++;
      completedProgress += 1;
      return false;
    } finally {
      long spent = budget.threadWork() - before;
      work += spent;
      if (repairVisit || repairing) alternativeRemaining -= spent;
    }
  }

  /**
   * attempt shifts which bin is filled first; with 3 bins, attempt 4 fills bins 1, 2, 0.
   */
  private Bin currentBin() { return bins.get((bin + attempt) % bins.size()); }
  /** The centered neighborhood is tried at most once per bin. */
  private void beginCenteredNeighborhood() {
    centeredTried = true;
    neighborhood = CountVectorNeighborhood.centered(projected, binLower, binUpper, budget, 32_768);
    if (neighborhood != null) interiorCompletionDepth = Math.max(interiorCompletionDepth, bin);
  }
  /** Deepest bin at which a centered neighborhood was started. */
  int interiorCompletionDepth() { return interiorCompletionDepth; }

  /**
   * Zero once finished; otherwise the local cap minus work so far, never negative.
   */
  long remainingAllowance() { return complete ? 0 : Math.max(0, maximumWork - work); }
  /**
   * The first bin-count attempts use the sorted order; the next bin-count attempts shift it by one
   * group.
   */
  private int groupAt(int i) { return order[(i + attempt / bins.size()) % order.length]; }

  /**
   * Builds the current bin's subproblem over positions in the rotated group order: each position
   * ranges from zero to its group's remaining count, and each dimension adds a ≤ row and its
   * negation, forcing the weighted sum to equal the bin's target. It then schedules the
   * neighborhood and matching children.
   */
  private void beginBin() {
    projected = new ArrayList<>();
    Bin target = currentBin();
    BigInteger[] lo = new BigInteger[order.length];
    BigInteger[] hi = new BigInteger[order.length];
    Arrays.fill(lo, BigInteger.ZERO);
    for (int i = 0; i < order.length; i++) {
      budget.check();
      hi[i] = remaining[groupAt(i)];
    }
    for (int d = 0; d < dimensions.size(); d++) for (int sign = 1; sign >= -1; sign -= 2) {
      TreeMap<Integer, BigInteger> terms = new TreeMap<>();
      for (int i = 0; i < order.length; i++) {
        budget.check();
        BigInteger a = dimensions.get(d).get(groupAt(i));
        terms.put(i, sign > 0 ? a : a.negate());
      }
      projected.add(new ExactLinearProgram.Constraint(terms, sign > 0
          ? target.target[d] : target.target[d].negate()));
    }
    binLower = lo;
    binUpper = hi;
    // Small bins skip the plain neighborhood and rely on box enumeration.
    neighborhoodTried = order.length <= FIRST_BIN_ENUMERATION_GROUPS;
    centeredTried = false;
    // Over 48 groups the neighborhood may start at once; otherwise it waits for 3,145,728 more
    // work.
    neighborhoodAt = work + (order.length > 48 ? 0 : 3_145_728);
    affine = new CountAffineLattice(projected, lo, hi, budget, 32_768).retained();
    // Large first bins leave box enumeration off and rely on lattice candidates.
    if (bin > 0 || order.length <= FIRST_BIN_ENUMERATION_GROUPS) affine.enumerateBox();
    // Matching is considered only when its scouted cost fits the remaining work.
    long estimate = bin == 0 ? 0 : CountMeetInMiddle.scoutWork(projected, lo, hi, budget);
    // The first bin never scouts, so its zero estimate rules out timed matching.
    matchingTried = estimate <= 0 || estimate > maximumWork - work;
    matchingEntered = false;
    // Deferred bases start matching at once; otherwise the delay is estimate/8 clamped to
    // 32,768..131,072, so an estimate of 800,000 waits 100,000.
    matchingAt = work + (deferredActive ? 0 : Math.min(131_072, Math.max(32_768, estimate / 8)));
  }

  /**
   * Scouts the current subproblem and starts matching only when the estimate fits remaining local
   * work; either way it is not tried again this bin.
   */
  private void beginMatching() {
    matchingTried = true;
    long estimate = CountMeetInMiddle.scoutWork(projected, binLower, binUpper, budget);
    if (estimate > 0 && estimate <= maximumWork - work) {
      matchingEntered = true;
      matching = new CountMeetInMiddle(projected, binLower, binUpper, budget, 32_768).retained();
    }
  }

  /**
   * Uses the same neighborhood, matching, lattice priority as step.
   */
  private boolean childPaused() {
    return neighborhood != null ? neighborhood.paused()
        : matching == null ? affine.paused() : matching.paused();
  }

  private void resumeChild(long quantum) {
    if (neighborhood != null) neighborhood.resume(quantum);
    else if (matching == null) affine.resume(quantum);
    else matching.resume(quantum);
  }

  /**
   * Ends the current attempt. A saved first-bin search with allowance and another candidate
   * restarts the attempt from it; otherwise that search is deferred or closed, and then the next
   * deferred base resumes, the rotation advances, or after 2 × bins attempts deferred mode starts
   * or the search finishes unresolved.
   */
  private void retry() {
    if (alternatives != null) {
      if (!alternativesPriced) {
        // Repairs may spend at most half the work done so far.
        alternativeRemaining = Math.min(alternativeRemaining, work / 2);
        // Priced once, so later retries share one allowance; for example 40,000 work so far caps
        // it at 20,000.
        alternativesPriced = true;
      }
      // The first bin's alternatives may repair later failures; otherwise
      // they are deferred or closed.
      if (alternativeRemaining > 0 && alternatives.nextCandidate()) {
        // restart returns to bin 0 under the same attempt, where the lattice supplies its already
        // advanced candidate.
        restart();
        repairing = true;
        affine = alternatives;
        alternatives = null;
        // The selected parent has already supplied the primary basis. Do not
        // also race a whole-bin matching search against its repair lattice.
        matchingTried = true;
        return;
      }
      if (canDefer() && alternatives.nextCandidate())
        deferred.addLast(new Deferred(alternatives, attempt, false));
      else { completedProgress += alternatives.progress(); alternatives.close(); }
      alternatives = null;
    }
    repairing = false;
    if (deferredActive) { resumeDeferred(); return; }
    if (++attempt >= 2 * bins.size()) {
      // Deferred mode needs at least 32,768 local work and gives repairs at most 1,048,576.
      if (!deferred.isEmpty() && maximumWork - work >= 32_768) {
        deferredActive = true;
        alternativeRemaining = Math.min(1_048_576, maximumWork - work);
        resumeDeferred();
        return;
      }
      finish("decompositions_unresolved");
      return;
    }
    restart();
  }

  /**
   * Deferral is closed while deferred bases run, allows at most 2 × bins entries, and needs
   * reserved memory within a quarter of what is available.
   */
  private boolean canDefer() {
    return !deferredActive && deferred.size() < 2 * bins.size()
        && budget.reservedBytes() <= budget.availableBytes() / 4;
  }

  /**
   * A first-bin lattice still running is saved as is; a retained result is saved with next set,
   * since its current candidate was already used.
   */
  private void deferAlternatives() {
    if (!canDefer()) return;
    if (bin == 0 && affine != null) {
      deferred.addLast(new Deferred(affine, attempt, false));
      affine = null;
    } else if (alternatives != null) {
      deferred.addLast(new Deferred(alternatives, attempt, true));
      alternatives = null;
    }
  }

  /**
   * Takes deferred bases oldest first, widens their targets, drops any without a further
   * candidate, and replays the first usable one under its own attempt with matching disabled; an
   * empty queue or spent allowance finishes the search.
   */
  private void resumeDeferred() {
    while (!deferred.isEmpty() && alternativeRemaining > 0) {
      Deferred pending = deferred.removeFirst();
      affine = pending.search;
      affine.widenAlternativeTargets();
      if (pending.next && !affine.nextCandidate()) {
        completedProgress += affine.progress();
        affine.close();
        affine = null;
        continue;
      }
      attempt = pending.attempt;
      restart();
      repairing = true;
      matchingTried = true;
      budget.note("count_vector_deferred", "basis_resumed; attempt=" + attempt
          + "; allowance=" + alternativeRemaining);
      return;
    }
    finish("alternatives_unresolved");
  }

  /**
   * Packs each group's remaining count little-endian in one byte, or four when ranges exceed 64,
   * then the rotated bin index; remaining (3,0,5,1) at index 1 packs as 03 00 05 01 01.
   */
  private BigInteger residualKey() {
    int width = wideCapacity ? 4 : 1;
    byte[] packed = new byte[width * remaining.length + 1];
    for (int g = 0; g < remaining.length; g++) {
      budget.check();
      // Cannot overflow, since remaining never exceeds a capacity below 2^30.
      int value = remaining[g].intValueExact();
      for (int b = 0; b < width; b++) packed[width * g + b] = (byte) (value >>> (8 * b));
    }
    packed[packed.length - 1] = (byte) ((bin + attempt) % bins.size());
    // All keys of one search share a length, so distinct byte arrays give distinct unsigned
    // values.
    return new BigInteger(1, packed);
  }

  /**
   * Resets one attempt's allocation state without touching attempt, children or deferred bases.
   */
  private void restart() {
    centeredAllocation = false;
    candidate = lower.clone();
    remaining = new BigInteger[groups.size()];
    for (int g = 0; g < groups.size(); g++) {
      budget.check();
      remaining[g] = groups.get(g).capacity;
    }
    bin = 0;
    verifying = false;
    verified = 0;
    residualKey = null;
  }

  /** Preparation is bounded deliberately; a stalled problem is not admitted. */
  private void prepareCheck() {
    budget.check();
    // Preparation may spend at most 32,768 work counted from construction.
    if (budget.threadWork() - prepareStarted > 32_768) throw new Declined();
  }

  /**
   * Charges one integer operation sized by the widest operand, at least one bit.
   */
  private void integer(BigInteger... values) {
    int bits = 1;
    for (BigInteger value : values) bits = Math.max(bits, value.bitLength());
    budget.operation(PlanningBudget.Operation.INTEGER, bits);
  }
  /**
   * Floored division for positive b; floor(-7, 2) turns quotient -3 with remainder -1 into -4.
   */
  private static BigInteger floor(BigInteger a, BigInteger b) {
    BigInteger[] qr = a.divideAndRemainder(b);
    return a.signum() < 0 && qr[1].signum() != 0 ? qr[0].subtract(BigInteger.ONE) : qr[0];
  }

  /**
   * Returns true so step can return it directly.
   */
  private boolean finish(String reason) {
    complete = true;
    paused = false;
    budget.note("count_vector_partition", reason + "; groups=" + groups.size()
        + "; bins=" + bins.size() + "; completed_bins=" + bin
        + "; attempts=" + (attempt + 1) + "; work=" + work);
    return true;
  }

  @Override public boolean paused() { return paused; }
  @Override public void resume(long quantum) {
    // A resume sets a new slice end and passes it on to a paused child, capped at 262,144.
    until = CountContinuation.deadline(work, quantum, budget);
    paused = false;
    if (affine != null && childPaused()) resumeChild(Math.min(262_144, until - work));
  }
  @Override public BigInteger[] counts() { return counts == null ? null : counts.clone(); }
  @Override public long work() { return work; }
  /**
   * Adds the progress of live children and every deferred base to what finished children reported.
   */
  @Override public long progress() {
    long progress = completedProgress + (matching == null ? 0 : matching.progress())
        + (affine == null ? 0 : affine.progress()) + (alternatives == null ? 0 : alternatives.progress());
    progress += neighborhood == null ? 0 : neighborhood.progress();
    for (Deferred pending : deferred) progress += pending.search.progress();
    return progress;
  }
  @Override public boolean matches(List<ExactLinearProgram.Constraint> other,
      BigInteger[] low, BigInteger[] high) {
    // A caller may reuse this search only for identical rows and bounds.
    return rows.equals(other) && Arrays.equals(lower, low) && Arrays.equals(upper, high);
  }
  /**
   * Releases the whole reservation, including bytes added for residual keys.
   */
  @Override public void close() {
    clearChildren();
    while (!deferred.isEmpty()) { CountAffineLattice child = deferred.removeFirst().search; completedProgress += child.progress(); child.close(); }
    rejectedResiduals.clear();
    residualKey = null;
    budget.release(memory);
    memory = 0;
  }
  /**
   * Each child's progress is added before closing it, so progress keeps counting finished work.
   */
  private void clearChildren() {
    completedProgress += (matching == null ? 0 : matching.progress()) + (affine == null ? 0 : affine.progress())
        + (alternatives == null ? 0 : alternatives.progress());
    if (matching != null) matching.close();
    matching = null;
    if (affine != null) affine.close();
    affine = null;
    if (alternatives != null) alternatives.close();
    alternatives = null;
    if (neighborhood != null) { completedProgress += neighborhood.progress(); neighborhood.close(); neighborhood = null; }
    projected = null;
    binUpper = binLower = null;
  }
}
