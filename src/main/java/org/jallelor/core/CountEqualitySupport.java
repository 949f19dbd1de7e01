/*
 * Finds pairs of rows whose term maps and upper bounds are exact negations of each other, so that
 * together they force a weighted sum to equal a constant. It then narrows the bounds of that sum's
 * variables exactly and, when masks are given, their per-value masks too. create builds one shared
 * Equation per pair and reserves memory from the budget, which close releases. propagate rewrites
 * the equation as a sum of non-negative reduced coefficients times offsets that must hit a small
 * target. It builds forward (prefix) and backward (suffix) reachable-sum bitsets through spread,
 * left, right and expand, and keeps each value that intersects finds linking the two. All
 * equations share the scratch arrays, so calls must not overlap.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

/// Exact propagation for small weighted equations formed by a row and its exact negation.
final class CountEqualitySupport implements AutoCloseable
{
    /// Result of an exact local equation propagation.
    record Result(int[] variables,
                  BigInteger[] lower,
                  BigInteger[] upper,
                  boolean empty,
                  int[] supports)
    {}

    /**
     * Largest number of terms an equation may have; it also sizes the per-term scratch arrays and
     * the number of bitset rows.
     */
    private static final int MAX_TERMS = 12;

    /**
     * Largest domain width high - low; with masks, the width plus the offset from the anchor must
     * fit in mask bits 0 to 15.
     */
    private static final int MAX_WIDTH = 15;

    /**
     * Cap on each reduced coefficient and on the reduced sum range; equations above it make
     * propagate return null.
     */
    private static final int MAX_RANGE = 1 << 11;

    /// Words per bitset row: enough bits for every sum up to MAX_RANGE.
    private static final int STRIDE = MAX_RANGE / Long.SIZE + 1;

    /**
     * State shared by both rows of a pair, including a one-entry cache of the last input and its
     * result.
     */
    private static final class Equation
    {
        /**
         * Row examined when the pair was found; its upper bound is the constant the weighted sum
         * must equal.
         */
        final ExactLinearProgram.Constraint row;

        /**
         * ids and coefficients are both read in the iteration order of the same terms map, and
         * index k of both is used as one term.
         */
        final int[] ids;

        final BigInteger[] coefficients;

        /**
         * Snapshot of the bounds, and below of the masks, from the last propagate call; a cache
         * hit needs every entry to be equal.
         */
        final BigInteger[] previousLow;

        final BigInteger[] previousHigh;

        final int[] previousMasks;

        /**
         * Whether the last call passed masks, so that a masked call and an unmasked call never
         * share a cached result.
         */
        boolean previousMasked;

        /**
         * Result of the last call; null caches "no change" or "not handled" as well.
         */
        Result previousResult;

        Equation(ExactLinearProgram.Constraint row)
        {
            this.row = row;
            ids = row.terms().keySet().stream().mapToInt(Integer::intValue).toArray();
            coefficients = row.terms().values().toArray(BigInteger[]::new);
            previousLow = new BigInteger[ids.length];
            previousHigh = new BigInteger[ids.length];
            previousMasks = new int[ids.length];
        }
    }

    private final PlanningBudget budget;

    /**
     * Indexed by row id; both rows of a pair point at one Equation, and every other entry is null.
     */
    private Equation[] equations;

    /**
     * Lower bounds given to create; bit 0 of a variable's mask stands for this anchor value.
     */
    private BigInteger[] anchors;

    /**
     * Row k holds as bits the reduced sums reachable by terms 0..k-1; row 0 holds only the sum 0.
     */
    private long[] prefix = new long[(MAX_TERMS + 1) * STRIDE];

    /**
     * Row k holds the sums s from which terms k..n-1 can still reach the target exactly; row n
     * holds only the target.
     */
    private long[] suffix = new long[(MAX_TERMS + 1) * STRIDE];

    /**
     * Per-term scratch filled by propagate: the domain width, the coefficient reduced by the gcd
     * (0 for fixed terms), the allowed offsets from the current low, and the shift of that low
     * from the anchor.
     */
    private int[] width = new int[MAX_TERMS];

    private int[] coefficient = new int[MAX_TERMS];

    private int[] allowed = new int[MAX_TERMS];

    private int[] shifts = new int[MAX_TERMS];

    /**
     * Supported offsets from the current low for each term, kept as the least offset, the greatest
     * offset and a bit set.
     */
    private int[] minimum = new int[MAX_TERMS];

    private int[] maximum = new int[MAX_TERMS];

    private int[] supports = new int[MAX_TERMS];

    /**
     * When true, the term's offset v counts down from its high bound, so every reduced coefficient
     * stays non-negative.
     */
    private boolean[] negative = new boolean[MAX_TERMS];

    /**
     * Bytes reserved from the budget; it is zero after close, which makes a second close do
     * nothing.
     */
    private long memory;

    /**
     * Counters reported by close: handled calls, changed results, empty results, and calls with
     * more than four free terms.
     */
    private long calls;

    private long changes;

    private long failures;

    private long expandedCalls;

    /**
     * Set once by expandDomains; it lets masked calls handle more than four free terms.
     */
    private boolean expanded;

    private CountEqualitySupport(PlanningBudget budget, long memory)
    {
        this.budget = budget;
        this.memory = memory;
    }

    /// Detects pairs of rows that are exact negations of each other and have small, weighted domains.
    static CountEqualitySupport create(List<ExactLinearProgram.Constraint> rows,
                                       BigInteger[] low,
                                       BigInteger[] high,
                                       PlanningBudget budget)
    {
        // Large inputs are refused before anything is reserved; a null return means no support
        // object is used.
        if (low.length > 512
                || rows.size() > 2048
                || low.length != high.length) {
            return null;
        }
        long terms = 0;
        for (ExactLinearProgram.Constraint row : rows) {
            terms += row.terms().size();
        }
        if (terms > 16384L) {
            return null;
        }
        // Rough byte estimate scaled by terms, rows and variables; if the budget cannot reserve
        // it, no object is built.
        long bytes = 65536L
                + 512L * terms
                + 192L * rows.size()
                + 128L * low.length;
        if (!budget.tryReserve(bytes)) {
            return null;
        }
        CountEqualitySupport result = new CountEqualitySupport(budget, bytes);
        try {
            // Maps each term map to the row with the smallest upper bound among rows with exactly
            // that map, so a match always uses the tightest duplicate.
            HashMap<Map<Integer, BigInteger>, Integer> known = new HashMap<>();
            for (int r = 0; r < rows.size(); ++r) {
                budget.check();
                ExactLinearProgram.Constraint row = rows.get(r);
                Integer prior = known.get(row.terms());
                if (prior == null
                        || row.upper().compareTo(rows.get(prior).upper()) < 0) {
                    known.put(row.terms(), r);
                }
            }
            result.equations = new Equation[rows.size()];
            result.anchors = low.clone();
            int pairs = 0;
            for (int r = 0; r < rows.size(); ++r) {
                budget.check();
                ExactLinearProgram.Constraint row = rows.get(r);
                // Rows already claimed as the reverse of an earlier row are skipped, so each pair
                // is counted once.
                if (result.equations[r] != null
                        || row.terms().size() < 2
                        || row.terms().size() > MAX_TERMS) {
                    continue;
                }
                HashMap<Integer, BigInteger> opposite = new HashMap<>();
                boolean small = row.upper().bitLength() <= 1024;
                boolean weighted = false;
                for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
                    budget.check();
                    int i = term.getKey();
                    // A variable outside the bounds arrays or without bounds rules the row out.
                    if (i < 0 || i >= low.length || low[i] == null || high[i] == null) {
                        small = false;
                        break;
                    }
                    BigInteger width = high[i].subtract(low[i]);
                    // Width is checked here against the bounds given to create; masked propagation
                    // later also requires the narrowed window to stay within MAX_WIDTH of the
                    // anchor.
                    small &= width.signum() >= 0
                            && width.compareTo(BigInteger.valueOf(MAX_WIDTH)) <= 0
                            && Math.max(low[i].bitLength(), high[i].bitLength()) <= 1024
                            && term.getValue().bitLength() <= 1024;
                    // weighted requires at least one coefficient whose magnitude is above 1.
                    weighted |= term.getValue().abs().compareTo(BigInteger.ONE) > 0;
                    opposite.put(i, term.getValue().negate());
                }
                Integer reverse = known.get(opposite);
                // The reverse row reads sum(-a*x) <= -u, that is sum(a*x) >= u, and with sum(a*x)
                // <= u this fixes the sum to u. Example: 2x + 3y <= 7 and -2x - 3y <= -7 give 2x +
                // 3y = 7.
                if (small && weighted
                        && reverse != null
                        && reverse != r
                        && row.upper().negate().equals(rows.get(reverse).upper())) {
                    Equation equation = new Equation(row);
                    result.equations[r] = equation;
                    result.equations[reverse] = equation;
                    ++pairs;
                }
            }
            // Without any pair, the reservation is released at once and null is returned.
            if (pairs == 0) {
                result.close();
                return null;
            }
            budget.note("count_equality_support",
                        "pairs=" + pairs + "; variables=" + low.length
                                + "; private_candidate_scope");
            return result;
        } catch (RuntimeException | Error failure) {
            result.close();
            throw failure;
        }
    }

    /// Propagates the equation of the given row over plain bounds.
    Result propagate(int rowId, BigInteger[] low, BigInteger[] high)
    {
        return propagate(rowId, low, high, null);
    }

    /// Allows masked propagation of equations with more than four free terms and wakes every equation row.
    void expandDomains(IntConsumer wake)
    {
        if (expanded) {
            return;
        }
        expanded = true;
        for (int r = 0; r < equations.length; ++r) {
            budget.check();
            if (equations[r] != null) {
                // A null first snapshot entry forces a cache miss because no bound equals null, so
                // each woken row is recomputed under the larger term limit.
                equations[r].previousLow[0] = null;
                equations[r].previousResult = null;
                wake.accept(r);
            }
        }
        budget.note("count_equality_expansion",
                    "bounded_sum_range=" + MAX_RANGE + "; max_terms=" + MAX_TERMS);
    }

    /// Propagates the equation of the given row over bounds and, when given, value masks
    /// anchored at the original lower bounds.
    Result propagate(int rowId, BigInteger[] low, BigInteger[] high, int[] masks)
    {
        if (rowId >= equations.length || equations[rowId] == null) {
            return null;
        }
        Equation equation = equations[rowId];
        int n = equation.ids.length;
        // Compares every term's bounds, and its mask if given, with the snapshot; on a match the
        // cached result, possibly null, is returned without further work.
        boolean same = equation.previousMasked == (masks != null);
        for (int k = 0; k < n; ++k) {
            budget.check();
            int i = equation.ids[k];
            same &= low[i].equals(equation.previousLow[k])
                    && high[i].equals(equation.previousHigh[k]);
            if (masks != null) {
                same &= masks[i] == equation.previousMasks[k];
            }
        }
        if (same) {
            return equation.previousResult;
        }
        // Cleared first, so every early null return below also caches null for this input.
        equation.previousResult = null;
        for (int k = 0; k < n; ++k) {
            equation.previousLow[k] = low[equation.ids[k]];
            equation.previousHigh[k] = high[equation.ids[k]];
            if (masks != null) {
                equation.previousMasks[k] = masks[equation.ids[k]];
            }
        }
        equation.previousMasked = masks != null;

        // Substitutes x = low + v for positive coefficients and x = high - v for negative ones,
        // giving sum |a|*v = target with each v in 0..width. Example: 2x - 3y = 1 with x and y in
        // 0..2 gives target 1 + 3*2 = 7 and 2v + 3w = 7 with w = 2 - y.
        BigInteger target = equation.row.upper();
        BigInteger gcd = BigInteger.ZERO;
        int free = 0;
        for (int k = 0; k < n; ++k) {
            budget.check();
            int i = equation.ids[k];
            BigInteger a = equation.coefficients[k];
            negative[k] = a.signum() < 0;
            target = target.subtract(a.multiply(negative[k] ? high[i] : low[i]));
            // intValueExact throws if a width does not fit in an int.
            width[k] = high[i].subtract(low[i]).intValueExact();
            if (masks != null) {
                // Mask bits count from the anchor, so the current low must sit 0..MAX_WIDTH above
                // it and the whole window must fit in bits 0..15; otherwise propagation is
                // skipped.
                BigInteger offset = low[i].subtract(anchors[i]);
                if (offset.signum() < 0
                        || offset.compareTo(BigInteger.valueOf(MAX_WIDTH)) > 0
                        || width[k] < 0
                        || width[k] + offset.intValue() > MAX_WIDTH) {
                    return null;
                }
                shifts[k] = offset.intValue();
                // Bit j of allowed means the value low + j. Example: anchor 10, low 12, high 14
                // and mask 0b1101100 give offset 2 and allowed (0b11011) & 0b111 = 0b011.
                allowed[k] = (masks[i] >>> shifts[k]) & ((1 << (width[k] + 1)) - 1);
                if (allowed[k] == 0) {
                    return empty(equation);
                }
            }
            // Only terms with a non-zero width and coefficient count as free and enter the gcd;
            // fixed terms have already moved into the target.
            if (width[k] > 0 && a.signum() != 0) {
                gcd = gcd.gcd(a);
                ++free;
            }
        }
        // Fewer than two free terms, or more than four unless expandDomains has run and masks are
        // given, are not handled; && binds tighter than ||.
        if (free < 2 || free > 4 && !(expanded && masks != null)
                || gcd.signum() == 0) {
            return null;
        }
        ++calls;
        // Each term |a|*v is non-negative and a multiple of the gcd, so a negative target or one
        // the gcd does not divide has no solution.
        if (target.signum() < 0 || !target.mod(gcd).equals(BigInteger.ZERO)) {
            return empty(equation);
        }
        target = target.divide(gcd);
        if (target.bitLength() > 30) {
            return null;
        }
        int rhs = target.intValue();
        int range = 0;
        // Reduced coefficients are |a|/gcd for free terms and 0 for fixed ones, and range is the
        // largest reachable sum. Example: coefficients 4 and 6 with widths 3 and 2 and gcd 2 give
        // 2 and 3, so range = 2*3 + 3*2 = 12.
        for (int k = 0; k < n; ++k) {
            budget.check();
            BigInteger value = width[k] == 0
                    ? BigInteger.ZERO
                    : equation.coefficients[k].abs().divide(gcd);
            if (value.compareTo(BigInteger.valueOf(MAX_RANGE)) > 0) {
                return null;
            }
            coefficient[k] = value.intValue();
            range += coefficient[k] * width[k];
        }
        // Checked before the range cap, so a target above the largest sum is still reported empty.
        if (rhs > range) {
            return empty(equation);
        }
        if (range > MAX_RANGE) {
            return null;
        }
        if (free > 4) {
            ++expandedCalls;
        }

        // Measuring every offset from its other end turns sum c*v = rhs into sum c*v' = range -
        // rhs, so rhs stays at most range/2 and fewer bitset words are used. Example: range 12 and
        // rhs 9 become rhs 3.
        if (rhs > range / 2) {
            rhs = range - rhs;
            for (int k = 0; k < n; ++k) {
                negative[k] = !negative[k];
            }
        }
        // Only the words holding bits 0..rhs are cleared and used; a sum above rhs can never lead
        // back to rhs, because every shift is non-negative.
        int words = (rhs >>> 6) + 1;
        for (int k = 0; k <= n; ++k) {
            Arrays.fill(prefix, k * STRIDE, k * STRIDE + words, 0L);
            Arrays.fill(suffix, k * STRIDE, k * STRIDE + words, 0L);
        }
        prefix[0] = 1L;
        suffix[n * STRIDE + (rhs >>> 6)] =
                1L << (rhs & (Long.SIZE - 1));
        // Keeps bits 0 to rhs mod 64 of the top word, dropping sums above rhs. Example: rhs 70
        // gives 2 words and a mask over the low 7 bits.
        long lastMask = -1L >>> (Long.SIZE - 1 - (rhs & (Long.SIZE - 1)));
        long wordWork = 1L + (range >>> 6);
        for (int k = 0; k < n; ++k) {
            spread(k, words, wordWork, masks != null, true);
            prefix[(k + 1) * STRIDE + words - 1] &= lastMask;
        }
        // The forward pass must reach rhs exactly; otherwise no assignment satisfies the equation.
        if ((prefix[n * STRIDE + (rhs >>> 6)]
                & (1L << (rhs & (Long.SIZE - 1)))) == 0L) {
            return empty(equation);
        }
        // Runs from the last term down, because suffix row k is built from row k+1.
        for (int k = n - 1; k >= 0; --k) {
            spread(k, words, wordWork, masks != null, false);
        }

        // A value v of term k is supported when some prefix sum s of the earlier terms has s + c*v
        // in suffix row k+1, which is what intersects tests.
        boolean changed = false;
        for (int k = 0; k < n; ++k) {
            int min = width[k] + 1;
            int max = -1;
            int support = 0;
            for (int v = 0; v <= width[k]; ++v) {
                budget.charge(wordWork);
                // Masks and results use the offset from low, so for terms measured from high, v is
                // turned back with width - v.
                if ((masks == null || (allowed[k] & (1 << (negative[k] ? width[k] - v : v))) != 0)
                        && intersects(k * STRIDE,
                                      (k + 1) * STRIDE,
                                      words,
                                      coefficient[k] * v)) {
                    int value = negative[k] ? width[k] - v : v;
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                    support |= 1 << value;
                }
            }
            if (max < 0) {
                return empty(equation);
            }
            minimum[k] = min;
            maximum[k] = max;
            supports[k] = support;
            // Any narrowing of the bounds counts as a change, and with masks so does any dropped
            // allowed value.
            changed |= min > 0 || max < width[k];
            if (masks != null) {
                changed |= support != allowed[k];
            }
        }
        // Nothing narrowed: null is returned and, because previousResult was cleared, cached.
        if (!changed) {
            return null;
        }
        BigInteger[] resultLow = new BigInteger[n];
        BigInteger[] resultHigh = new BigInteger[n];
        int[] resultMasks = masks == null ? null : new int[n];
        for (int k = 0; k < n; ++k) {
            resultLow[k] = low[equation.ids[k]].add(BigInteger.valueOf(minimum[k]));
            resultHigh[k] = low[equation.ids[k]].add(BigInteger.valueOf(maximum[k]));
            if (masks != null) {
                // span covers the window low..high in anchor-relative mask bits; those bits are
                // replaced by the supported ones, and bits outside the window are kept.
                int span = ((1 << (width[k] + 1)) - 1) << shifts[k];
                resultMasks[k] = (masks[equation.ids[k]] & ~span) | (supports[k] << shifts[k]);
            }
        }
        ++changes;
        return equation.previousResult =
                new Result(equation.ids, resultLow, resultHigh, false, resultMasks);
    }

    /**
     * Adds term k to the bitsets. Forward, it ORs prefix row k shifted left by c*v into row k+1;
     * backward, it ORs suffix row k+1 shifted right by c*v into row k, for each allowed v.
     */
    private void spread(int k, int words, long wordWork, boolean masked, boolean forward)
    {
        // values is indexed by v; for terms measured from high, the bits are mirrored so that bit
        // j becomes bit width - j.
        int values = masked ? allowed[k] : (1 << (width[k] + 1)) - 1;
        if (negative[k]) {
            values = Integer.reverse(values) >>> (Integer.SIZE - 1 - width[k]);
        }
        int from = (forward ? k : k + 1) * STRIDE;
        int to = (forward ? k + 1 : k) * STRIDE;
        int first = Integer.numberOfTrailingZeros(values);
        int size = Integer.bitCount(values);
        // A run of at least four consecutive values takes one shift for the first value, then
        // in-place doubling shifts by c*1, c*2, c*4 and so on, capped by what remains. Example:
        // six values take one shift plus parts 1, 2 and 2, four passes instead of six.
        if (size >= 4 && (values >>> first) == (1 << size) - 1) {
            budget.charge(wordWork);
            if (forward) {
                left(from, to, words, coefficient[k] * first);
            } else {
                right(from, to, words, coefficient[k] * first);
            }
            int remaining = size - 1;
            int next = 1;
            while (remaining > 0) {
                int part = Math.min(next, remaining);
                budget.charge(wordWork);
                expand(to, words, coefficient[k] * part, forward);
                remaining -= part;
                next <<= 1;
            }
            return;
        }
        // Otherwise one shift is made per allowed value, each charged to the budget.
        for (int bits = values; bits != 0; bits &= bits - 1) {
            budget.charge(wordWork);
            int shift = coefficient[k] * Integer.numberOfTrailingZeros(bits);
            if (forward) {
                left(from, to, words, shift);
            } else {
                right(from, to, words, shift);
            }
        }
    }

    /**
     * ORs a bitset row with a copy of itself shifted by shift bits, in place.
     */
    private void expand(int at, int words, int shift, boolean forward)
    {
        int whole = shift >>> 6;
        int bits = shift & (Long.SIZE - 1);
        if (forward) {
            // Left shifts read lower words, so words are updated from the top down and each source
            // is read before it changes.
            for (int i = words - 1; i >= whole; --i) {
                long value = prefix[at + i - whole] << bits;
                // The carry from the lower word is skipped when bits is 0, because Java reduces a
                // shift by 64 to a shift by 0.
                if (bits != 0 && i > whole) {
                    value |= prefix[at + i - whole - 1] >>> (Long.SIZE - bits);
                }
                prefix[at + i] |= value;
            }
        } else {
            // Right shifts read higher words, so the update runs upward.
            for (int i = 0; i + whole < words; ++i) {
                long value = suffix[at + i + whole] >>> bits;
                if (bits != 0 && i + whole + 1 < words) {
                    value |= suffix[at + i + whole + 1] << (Long.SIZE - bits);
                }
                suffix[at + i] |= value;
            }
        }
    }

    /**
     * ORs prefix row from, shifted left by shift bits across words, into row to; bits pushed past
     * the words in use are dropped.
     */
    private void left(int from, int to, int words, int shift)
    {
        int whole = shift >>> 6;
        int bits = shift & (Long.SIZE - 1);
        for (int i = whole; i < words; ++i) {
            long value = prefix[from + i - whole] << bits;
            if (bits != 0 && i > whole) {
                value |= prefix[from + i - whole - 1] >>> (Long.SIZE - bits);
            }
            prefix[to + i] |= value;
        }
    }

    /**
     * ORs suffix row from, shifted right by shift bits across words, into row to; bits shifted
     * below 0 are dropped.
     */
    private void right(int from, int to, int words, int shift)
    {
        int whole = shift >>> 6;
        int bits = shift & (Long.SIZE - 1);
        for (int i = 0; i + whole < words; ++i) {
            long value = suffix[from + i + whole] >>> bits;
            if (bits != 0 && i + whole + 1 < words) {
                value |= suffix[from + i + whole + 1] << (Long.SIZE - bits);
            }
            suffix[to + i] |= value;
        }
    }

    /**
     * Tests whether some s in the prefix row at before has s + shift in the suffix row at after,
     * returning at the first match.
     */
    private boolean intersects(int before, int after, int words, int shift)
    {
        int whole = shift >>> 6;
        int bits = shift & (Long.SIZE - 1);
        for (int i = 0; i + whole < words; ++i) {
            long value = suffix[after + i + whole] >>> bits;
            if (bits != 0 && i + whole + 1 < words) {
                value |= suffix[after + i + whole + 1] << (Long.SIZE - bits);
            }
            if ((prefix[before + i] & value) != 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts a failure and caches an empty result, whose bounds and masks are null.
     */
    private Result empty(Equation equation)
    {
        ++failures;
        return equation.previousResult = new Result(equation.ids, null, null, true, null);
    }

    @Override
    public void close()
    {
        if (memory == 0) {
            return;
        }
        budget.note("count_equality_support",
                    "calls=" + calls + "; changes=" + changes + "; empty_boxes="
                            + failures + "; expanded_calls=" + expandedCalls);
        // The object must not be used after close, since propagate reads the nulled equations
        // array.
        equations = null;
        anchors = null;
        suffix = null;
        prefix = null;
        supports = null;
        maximum = null;
        minimum = null;
        shifts = null;
        allowed = null;
        coefficient = null;
        width = null;
        negative = null;
        budget.release(memory);
        memory = 0L;
    }
}
