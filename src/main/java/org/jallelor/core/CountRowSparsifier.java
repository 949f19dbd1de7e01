package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.jallelor.core.ExactLinearProgram.Constraint;

/**
 * Finds pairs of opposite rows that form equalities, and combines rows with those equalities only
 * when the result strictly lowers the nonzero count. The reduced system is adopted when it has at most
 * seven eighths of the original terms.
 */

final class CountRowSparsifier implements AutoCloseable {
  /** Source rows. */
    private final List<Constraint> source;
  /** Shared budget. */
    private final PlanningBudget budget;
  /** Local work cap. */
    private final long limit;
  /** Exactly equivalent rows produced by bounded adoption. */
    private final List<Constraint> result = new ArrayList<>();

  /** Reduced equalities usable as pivots. */
    private final List<Equation> equations = new ArrayList<>();
  /** Recorded combinations for the proof journal. */
    private final List<CountProof.Combination> derivation = new ArrayList<>();
  /** True when a proof journal is attached. */
    private final boolean recording;
  /** Pivot equation indices by variable. */
    private final Map<Integer, List<Integer>> incidence = new HashMap<>();
  /** Source rows already matched into an equality pair. */
    private final BitSet paired = new BitSet();
  /** Local work charged so far. */
    private long work;
  /** Reserved bytes. */
    private long memory;
  /** True once compilation has run. */
    private boolean complete;
  /** True when the reduced rows were adopted. */
    private boolean changed;

    /**
   * Creates a row sparsifier.
   *
   * @param source nonempty row set
   * @param budget budget
   */

    CountRowSparsifier(List<Constraint> source, PlanningBudget budget) {
        this.source = source;
        this.budget = budget;
        recording = budget.proofJournal() != null;
        // The local cap is at most 65,536 units and at most one sixty-fourth of the remaining
        // work.
        limit = Math.min(65_536, budget.remainingWork() / 64);
    }

    /**
   * Returns an equivalent sparser-row system when bounded elimination strictly helps.
   *
   * @return source or equivalent reduced rows
   */

    List<Constraint> compile() {
        // Later calls return the first outcome without repeating any work.
        if (complete) return changed ? List.copyOf(result) : source;
        complete = true;
        long terms = 0;
        for (Constraint row : source) terms += row.terms().size();
        // Small systems are skipped, and so are systems whose scans alone, at about four units per
        // term, would pass the cap.
        if (source.size() < 3 || terms < 12 || 4 * terms + source.size() > limit) return source;
        long bytes = 4_096 + 320L * source.size() + (recording ? 896L : 384L) * terms;
        // A reservation is tried only when it fits in one eighth of the available bytes.
        if (bytes > budget.availableBytes() / 8 || !budget.tryReserve(bytes)) return source;
        memory = bytes;
        try {
            HashMap<Constraint, Integer> index = new HashMap<>();
            for (int i = 0; i < source.size(); i++) {
                charge(1 + source.get(i).terms().size());
                // A zero coefficient or a value over 1,024 bits leaves the source rows unchanged.
                if (source.get(i).upper().abs().bitLength() > 1024
                        || source.get(i).terms().values().stream()
                        .anyMatch(value -> value.signum() == 0 || value.abs().bitLength() > 1024))
                    return source;
                // Duplicate rows map to their first index.
                index.putIfAbsent(source.get(i), i);
            }
            ArrayList<Integer> equalities = new ArrayList<>();
            HashMap<Integer, Integer> negative = new HashMap<>();
            for (int i = 0; i < source.size(); i++) {
                charge(1);
                Constraint row = source.get(i);
                // A row together with its exact negation, bound included, states an equality.
                // Already paired rows, single-term rows and rows over 64 terms are skipped, so
                // each row joins at most one pair.
                if (paired.get(i) || row.terms().size() < 2 || row.terms().size() > 64) continue;
                Integer other = index.get(negate(row));
                if (other != null && other != i && !paired.get(other)) {
                    paired.set(i); paired.set(other);
                    equalities.add(i); negative.put(i, other);
                }
            }
            if (equalities.isEmpty()) return source;
            // The sort is charged at n·log2 n, so 8 equalities cost 8 × 4 = 32.
            charge((long) equalities.size() * (32 - Integer.numberOfLeadingZeros(equalities.size())));
            // Sparsest equalities come first, with ties broken by index. Later seeds are then
            // reduced against the sparsest pivots, and the order is deterministic.
            equalities.sort(Comparator.comparingInt((Integer i) -> source.get(i).terms().size())
                .thenComparingInt(i -> i));
            for (int seed : equalities) {
                Reduced reduced = reduce(seed, negative.get(seed));
                Constraint row = reduced.row;
                // Both directions are kept, so the result still states the equality.
                result.add(row); result.add(negate(row));
                // Rows with fewer than two terms never become pivots.
                if (row.terms().size() >= 2) {
                    int pivot = equations.size();
                    equations.add(new Equation(row, reduced.forward, reduced.reverse));
                    for (int variable : row.terms().keySet()) {
                        charge(1);
                        incidence.computeIfAbsent(variable, ignored -> new ArrayList<>()).add(pivot);
                    }
                }
            }
            // Unpaired rows are reduced as inequalities against all pivots, with no reverse row.
            for (int i = 0; i < source.size(); i++)
                if (!paired.get(i)) result.add(reduce(i, -1).row);
            long remaining = 0;
            for (Constraint row : result) { charge(1); remaining += row.terms().size(); }
            // For example, 40 source terms are replaced only when at most 35 remain.
            changed = remaining * 8 <= terms * 7;
            if (changed && recording) {
                int variables = 0;
                ArrayList<CountProof.Row> axioms = new ArrayList<>();
                for (Constraint row : source) {
                    charge(1 + row.terms().size());
                    axioms.add(CountProof.row(row));
                    for (int variable : row.terms().keySet()) variables = Math.max(variables, variable + 1);
                }
                CountProof.Derivation proof = new CountProof.Derivation(
                    "sparse_equalities_original_coordinates", variables, axioms, derivation);
                // Verification charges through charge, so it stays inside the local cap and can
                // also throw Limit.
                long proofWork = limit - work - 1;
                if (proofWork <= 0) throw new Limit();
                // A proof that fails to verify keeps the source rows.
                if (CountProof.verify(proof, proofWork, this::charge)
                    != CountProof.Verdict.VERIFIED) { changed = false; return source; }
                budget.proofJournal().add(proof);
            }
            if (changed) budget.note("count_row_sparsify", "terms=" + terms + "->" + remaining
                + "; equations=" + equalities.size() + "; work=" + work
                + "; equivalent_original_coordinates");
            return changed ? List.copyOf(result) : source;
        } catch (Limit refused) {
            changed = false;
            return source;
        }
    }

    /**
   * One reduced equality usable as a pivot.
   *
   * @param row reduced equality row
   * @param forward retained row for the equality
   * @param reverse retained row for its negation
   */

    private record Equation(Constraint row, int forward, int reverse) {}

    /**
   * One reduced original-coordinate inequality and its retained row-valued derivation.
   *
   * @param row exact equivalent row
   * @param forward retained row derived from the source row
   * @param reverse retained row derived from negating the source row, or -1 for an inequality
   */

    private record Reduced(Constraint row, int forward, int reverse) {}

    /**
   * Repeatedly pivots on an equality pair while that exactly decreases nonzero count.
   *
   * @param seed source inequality being reduced
   * @param reverse opposite source row, or -1 for an inequality
   * @return retained reduced derivation
   */

    private Reduced reduce(int seed, int reverse) {
        Constraint row = source.get(seed);
        boolean equality = reverse >= 0;
        // Rows with fewer than 2 or more than 128 terms are returned as they stand.
        if (row.terms().size() < 2 || row.terms().size() > 128) return new Reduced(row, seed, reverse);
        int forward = seed; int back = reverse;
        while (true) {
            // The TreeMap scans pivots in index order, so among equally sparse results the lowest
            // pivot index wins.
            TreeMap<Integer, Integer> overlap = new TreeMap<>();
            for (int variable : row.terms().keySet()) {
                charge(1);
                for (int candidate : incidence.getOrDefault(variable, List.of())) {
                    charge(1); overlap.merge(candidate, 1, Integer::sum);
                }
            }
            Candidate best = null;
            for (var entry : overlap.entrySet()) {
                Equation equation = equations.get(entry.getKey());
                    Constraint pivot = equation.row;
                // A pivot is tried only when more than half its terms are shared with the row.
                if (2 * entry.getValue() <= pivot.terms().size()) continue;
                LinkedHashMap<Ratio, Integer> ratios = new LinkedHashMap<>();
                for (var term : pivot.terms().entrySet()) {
                    charge(1);
                    BigInteger value = row.terms().get(term.getKey());
                    if (value == null) continue;
                    BigInteger gcd = value.gcd(term.getValue());
                    // For row coefficient v and pivot coefficient p with g = gcd(v, p), adding
                    // row·|p|/g to pivot·(−v·sign(p)/g) cancels that variable. For v = 4 and p =
                    // −6 the multipliers are 3 and 2, and 12 − 12 = 0. The row multiplier is
                    // always positive, so the inequality keeps its direction.
                    Ratio ratio = new Ratio(term.getValue().abs().divide(gcd),
                        value.negate().multiply(BigInteger.valueOf(term.getValue().signum())).divide(gcd));
                    ratios.merge(ratio, 1, Integer::sum);
                }
                for (var ratio : ratios.entrySet()) {
                    charge(1);
                    // The predicted size is both supports minus their overlap minus the variables
                    // this ratio cancels; only rows smaller than the current best are built.
                    int size = row.terms().size() + pivot.terms().size() - entry.getValue() - ratio.getValue();
                    if (size >= (best == null ? row.terms().size() : best.row.terms().size())) continue;
                    Candidate next = combine(row, equation, ratio.getKey(), equality);
                    if (next != null && (best == null || next.row.terms().size() < best.row.terms().size()))
                        best = next;
                }
            }
            // Each adopted round strictly lowers the term count, so the loop ends.
            if (best == null) return new Reduced(row, forward, back);
            if (recording) {
                // A negative equality multiplier is recorded as its absolute value on the opposite
                // retained row, so every recorded multiplier is nonnegative.
                boolean subtract = best.ratio.equality.signum() < 0;
                forward = record(forward, subtract ? best.pivot.reverse : best.pivot.forward, best, best.row);
                // For the negated row of an equality, the same step is recorded with the pivot
                // directions swapped.
                if (equality) back = record(back, subtract ? best.pivot.forward : best.pivot.reverse, best, negate(best.row));
            }
            row = best.row;
            if (row.terms().size() < 2) return new Reduced(row, forward, back);
        }
    }

    /**
   * Appends one equality elimination to the original row-valued derivation.
   *
   * @param current current retained row
   * @param pivot retained pivot equality
   * @param candidate adopted elimination
   * @param consequence resulting row
   * @return retained row for the consequence
   */

    private int record(int current, int pivot, Candidate candidate, Constraint consequence) {
        charge(2 + consequence.terms().size());
        // Retained rows are numbered after the source rows, so with n rows the k-th combination is
        // n + k.
        int id = source.size() + derivation.size();
        derivation.add(new CountProof.Combination(
            Map.of(current, candidate.ratio.row, pivot, candidate.ratio.equality.abs()),
            candidate.divisor, CountProof.row(consequence)));
        return id;
    }

    /**
   * Coprime and signed equality multipliers for a derivation.
   *
   * @param row inequality multiplier
   * @param equality equality multiplier
   */

    private record Ratio(BigInteger row, BigInteger equality) {}

    /**
     * divisor is the gcd the combined row was divided by, and it is recorded with the proof step.
     */
    private record Candidate(
        Constraint row,
        Ratio ratio,
        Equation pivot,
        BigInteger divisor
    ) {}

    /**
     * Builds row·ratio.row + pivot·ratio.equality divided by its coefficient gcd, or returns null
     * when the result is not strictly sparser or grows too wide.
     */
    private Candidate combine(Constraint row, Equation equation, Ratio ratio, boolean equality) {
        Constraint pivot = equation.row;
        // Multipliers over 256 bits are not tried.
        if (ratio.row.bitLength() > 256 || ratio.equality.bitLength() > 256) return null;
        TreeMap<Integer, BigInteger> terms = new TreeMap<>();
        int beforeBits = row.upper().abs().bitLength();
        for (var term : row.terms().entrySet()) {
            chargeProduct(term.getValue(), ratio.row);
            beforeBits = Math.max(beforeBits, term.getValue().abs().bitLength());
            terms.put(term.getKey(), term.getValue().multiply(ratio.row));
        }
        for (var term : pivot.terms().entrySet()) {
            chargeProduct(term.getValue(), ratio.equality);
            terms.merge(term.getKey(), term.getValue().multiply(ratio.equality), BigInteger::add);
        }
        terms.values().removeIf(value -> value.signum() == 0);
        if (terms.size() >= row.terms().size()) return null;
        chargeProduct(row.upper(), ratio.row);
        chargeProduct(pivot.upper(), ratio.equality);
        BigInteger bound = row.upper().multiply(ratio.row)
            .add(pivot.upper().multiply(ratio.equality));
        BigInteger gcd = BigInteger.ZERO;
        for (BigInteger value : terms.values()) { charge(1); gcd = gcd.gcd(value); }
        // Dividing by the coefficient gcd and flooring the bound keeps the same integer solutions.
        // For an equality the bound joins the gcd, so the division is exact and the row stays an
        // equality. If every term cancelled, the divisor is 1.
        if (gcd.signum() != 0) {
            if (equality) gcd = gcd.gcd(bound);
            for (var term : terms.entrySet()) { charge(1); term.setValue(term.getValue().divide(gcd)); }
            BigInteger[] qr = bound.divideAndRemainder(gcd);
            // divideAndRemainder truncates toward zero, so a negative remainder steps the quotient
            // down, as in −7 / 2 giving −4.
            bound = qr[1].signum() < 0 ? qr[0].subtract(BigInteger.ONE) : qr[0];
        } else gcd = BigInteger.ONE;
        // Values may not grow past 64 bits or the row's widest input value, whichever is larger.
        int maxBits = Math.max(64, beforeBits);
        if (bound.abs().bitLength() > maxBits) return null;
        for (BigInteger value : terms.values()) if (value.abs().bitLength() > maxBits) return null;
        return new Candidate(new Constraint(terms, bound), ratio, equation, gcd);
    }

    /**
   * Negates a row, bound included.
   *
   * @param row source row
   * @return negated row
   */

    private Constraint negate(Constraint row) {
        TreeMap<Integer, BigInteger> terms = new TreeMap<>();
        for (var term : row.terms().entrySet()) {
            charge(1); terms.put(term.getKey(), term.getValue().negate());
        }
        return new Constraint(terms, row.upper().negate());
    }

    /** Charges the word-product cost of one big-integer multiplication. */

    private void chargeProduct(BigInteger left, BigInteger right) {
        // For example, a 100-bit value times a 64-bit value costs 2 × 1 = 2 units.
        charge(Math.max(1L, (left.abs().bitLength() + 63L) / 64L)
            * Math.max(1L, (right.abs().bitLength() + 63L) / 64L));
    }

    /**
   * Charges local and global work.
   *
   * @param amount work units
   */

    private void charge(long amount) {
        // The check comes before the shared budget is charged, so a refused amount is charged
        // nowhere.
        if (amount > limit - work) throw new Limit();
        budget.charge(amount); work += amount;
    }

    @Override public void close() {
        budget.release(memory); memory = 0; result.clear();
        equations.clear(); incidence.clear(); paired.clear(); derivation.clear();
    }

    /** Private exception used only as local-budget control flow. */

    private static final class Limit extends RuntimeException {
        /**
         * With no message, cause, suppression or stack trace, it serves only as control flow.
         */
        Limit() { super(null, null, false, false); }
    }
}
