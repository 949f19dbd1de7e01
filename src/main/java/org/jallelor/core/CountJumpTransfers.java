package org.jallelor.core;

import java.math.BigInteger;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

// Pairs of non-fixed variables that share a group row (a short row whose
// positive coefficients are all equal and whose members have finite upper
// bounds). The retained pair storage is charged to the planning budget;
// close releases that charge.
final class CountJumpTransfers implements AutoCloseable {

    // A row is a group only with at least this many non-fixed members.
    private static final int MINIMUM_FREE_VARIABLES = 2;

    private final PlanningBudget budget;
    private final long[] pairs;
    private long memory;

    // Builds the pair list, or returns null when the problem is too large,
    // no group has a member with a range wider than one, there are no pairs,
    // or the memory reservation fails.
    static CountJumpTransfers create(
            List<ExactLinearProgram.Constraint> rows,
            BigInteger[] lower,
            BigInteger[] upper,
            PlanningBudget budget) {
        // These size caps bound the pair count and the reservation before any scan starts.
        if (lower.length > 1_024 || rows.size() > 4_096) {
            return null;
        }
        int possible = 0;
        boolean general = false;
        for (ExactLinearProgram.Constraint row : rows) {
            budget.check();
            if (!group(row, lower, upper, budget)) {
                continue;
            }
            int n = row.terms().size();
            // A group of n members adds n(n-1)/2 candidate pairs, at most 28 for 8 terms; for
            // example, n = 5 gives 10. Fixed members are counted too, so this is an upper bound on
            // the final pairs.
            possible += n * (n - 1) / 2;
            if (possible > 4_096) {
                return null;
            }
            for (Integer integer : row.terms().keySet()) {
                int id = integer;
                budget.check();
                // Fixed members have range zero, so only a member with upper - lower of at least 2
                // sets general.
                general |= upper[id]
                        .subtract(lower[id])
                        .compareTo(BigInteger.ONE) > 0;
            }
        }
        if (!general || possible == 0) {
            return null;
        }
        // The reservation is sized from the upper bound. For example, possible = 10 reserves 1,024
        // + 1,280 = 2,304 bytes.
        long bytes = 1_024L + 128L * possible;
        if (!budget.tryReserve(bytes)) {
            return null;
        }
        try {
            // The set drops pairs repeated across groups and keeps first-seen order.
            LinkedHashSet<Long> unique = new LinkedHashSet<>();
            for (ExactLinearProgram.Constraint row : rows) {
                budget.check();
                if (!group(row, lower, upper, budget)) {
                    continue;
                }
                for (Integer integer : row.terms().keySet()) {
                    int first = integer;
                    for (Integer integer1 : row.terms().keySet()) {
                        int second = integer1;
                        budget.check();
                        if (first < second
                                && !lower[first].equals(upper[first])
                                && !lower[second].equals(upper[second])) {
                            // first goes into the high 32 bits and second into the low 32. Ids are
                            // non-negative, so widening second adds no high bits. For ids 3 and 7
                            // the key is 3 * 2^32 + 7.
                            unique.add((((long) first) << 32) | second);
                        }
                    }
                }
            }
            if (unique.isEmpty()) {
                return null;
            }
            long[] pairs = new long[unique.size()];
            int index = 0;
            for (long pair : unique) {
                budget.check();
                pairs[index++] = pair;
            }
            // 10 pairs keep 208 bytes of the 2,304 reserved, and finally releases the other 2,096.
            // On a null return or an exception nothing was subtracted, so the whole reservation is
            // released.
            long retained = 128L + 8L * pairs.length;
            CountJumpTransfers result =
                    new CountJumpTransfers(budget, pairs, retained);
            // The retained part stays reserved until close.
            bytes -= retained;
            return result;
        } finally {
            budget.release(bytes);
        }
    }

    // A group is a row of 2 to 8 terms whose coefficients are all positive
    // and equal, whose members all have a finite upper bound, and which has
    // at least two non-fixed members.
    private static boolean group(
            ExactLinearProgram.Constraint row,
            BigInteger[] lower,
            BigInteger[] upper,
            PlanningBudget budget) {
        if (row.terms().size() < 2
                || row.terms().size() > 8) {
            return false;
        }
        BigInteger coefficient = null;
        int free = 0;
        for (Map.Entry<Integer, BigInteger> term
                : row.terms().entrySet()) {
            budget.check();
            int id = term.getKey();
            if (term.getValue().signum() <= 0
                    || upper[id] == null) {
                return false;
            }
            if (coefficient == null) {
                coefficient = term.getValue();
            } else if (!coefficient.equals(term.getValue())) {
                return false;
            }
            if (!lower[id].equals(upper[id])) {
                free++;
            }
        }
        return free >= MINIMUM_FREE_VARIABLES;
    }

    private CountJumpTransfers(
            PlanningBudget budget, long[] pairs, long bytes) {
        this.budget = budget;
        this.pairs = pairs;
        memory = bytes;
    }

    int size() {
        return pairs.length;
    }

    int first(int index) {
        // The unsigned shift recovers the high half, which is the smaller id.
        return (int) (pairs[index] >>> 32);
    }

    int second(int index) {
        return (int) pairs[index];
    }

    @Override
    public void close() {
        // memory is zeroed so a repeated close releases nothing more.
        budget.release(memory);
        memory = 0L;
    }
}
