package org.jallelor.core;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Resumable exact depth-first search for integers within the bounds that satisfy every row. The
 * variables go largest coefficient first, and the values of each are tried outward from the one
 * that puts its equality window's remaining target in the middle. A node is cut when a row cannot
 * be met by the rest at its least, or when an equality window holds no multiple of the gcd of the
 * remaining coefficients. An exhausted search ends with no counts.
 */
final class CountDiophantine implements AutoCloseable {
    private static final int NODES_PER_STEP = 64;

    private final List<ExactLinearProgram.Constraint> rows;
    private final BigInteger[] lower, upper;
    private final PlanningBudget budget;
    private final int n, m;
    private int[] order, partner;
    /** By row and depth: coefficient, least contribution from this depth on (null = unbounded), gcd from this depth on, contribution at the lower bounds from this depth on. */
    private BigInteger[][] coefficient, least, divisor, base;
    private BigInteger[] sum, value, low, high, up, down;
    private boolean[] upward;
    private int depth, bits = 1;
    private long memory, work, until, nodes;
    private boolean retained, paused, complete;
    private BigInteger[] counts;

    CountDiophantine(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower, BigInteger[] upper,
            PlanningBudget budget, long quantum) {
        this.rows = rows;
        this.lower = lower.clone();
        this.upper = upper.clone();
        this.budget = budget;
        n = lower.length;
        m = rows.size();
        until = CountContinuation.deadline(0, quantum, budget);
        // For 2 rows and 100 variables: 2,048 + 12,800 + 38,400 = 53,248 bytes. When refused the
        // search starts complete without counts, and close releases nothing.
        long bytes = 2_048L + 128L * n + 192L * m * (n + 1L);
        if (!budget.tryReserve(bytes)) {
            complete = true;
            return;
        }
        memory = bytes;
    }

    /** Keeps the state when the quantum is spent, so the search pauses and can be resumed. */
    CountDiophantine retained() {
        retained = true;
        return this;
    }

    /**
     * Returns true once a point was found, the search was exhausted, or the quantum was spent;
     * paused() tells the last apart.
     */
    boolean step() {
        if (complete || paused) return true;
        long before = budget.threadWork();
        try {
            if (order == null) {
                prepare();
                return complete;
            }
            for (int node = 0; node < NODES_PER_STEP && !complete; node++) {
                if (work + budget.threadWork() - before >= until) return stop();
                advance();
            }
            return complete;
        } finally {
            work += budget.threadWork() - before;
        }
    }

    private void prepare() {
        order = new int[n];
        Integer[] sorted = new Integer[n];
        BigInteger[] weight = new BigInteger[n];
        Arrays.fill(weight, BigInteger.ZERO);
        for (ExactLinearProgram.Constraint row : rows) {
            for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
                budget.check();
                weight[term.getKey()] = weight[term.getKey()].max(term.getValue().abs());
                bits = Math.max(bits, term.getValue().bitLength());
            }
            bits = Math.max(bits, row.upper().bitLength());
        }
        for (int i = 0; i < n; i++) {
            budget.check();
            sorted[i] = i;
            // A crossed box has no point.
            if (upper[i] != null && lower[i].compareTo(upper[i]) > 0) { finish(null); return; }
            bits = Math.max(bits, Math.max(lower[i].bitLength(), upper[i] == null ? 0 : upper[i].bitLength()));
        }
        // Largest coefficient first; stable, so ties keep index order.
        Arrays.sort(sorted, Comparator.comparing((Integer i) -> weight[i]).reversed());
        int[] position = new int[n];
        for (int d = 0; d < n; d++) position[order[d] = sorted[d]] = d;
        coefficient = new BigInteger[m][n];
        least = new BigInteger[m][n + 1];
        divisor = new BigInteger[m][n + 1];
        base = new BigInteger[m][n + 1];
        partner = new int[m];
        for (int r = 0; r < m; r++) {
            Arrays.fill(coefficient[r], BigInteger.ZERO);
            for (Map.Entry<Integer, BigInteger> term : rows.get(r).terms().entrySet()) coefficient[r][position[term.getKey()]] = term.getValue();
            least[r][n] = divisor[r][n] = base[r][n] = BigInteger.ZERO;
            for (int d = n - 1; d >= 0; d--) {
                budget.check();
                BigInteger a = coefficient[r][d];
                BigInteger top = upper[order[d]];
                BigInteger lowest = a.signum() >= 0 ? a.multiply(lower[order[d]]) : top == null ? null : a.multiply(top);
                least[r][d] = least[r][d + 1] == null || lowest == null ? null : least[r][d + 1].add(lowest);
                divisor[r][d] = divisor[r][d + 1].gcd(a);
                base[r][d] = base[r][d + 1].add(a.multiply(lower[order[d]]));
            }
            // A partner has the negated terms, so the two rows hold the sum inside a window.
            partner[r] = -1;
            for (int p = 0; p < m && partner[r] < 0; p++) {
                budget.check();
                if (p != r && negated(rows.get(p), rows.get(r))) partner[r] = p;
            }
        }
        sum = new BigInteger[m];
        Arrays.fill(sum, BigInteger.ZERO);
        value = new BigInteger[n];
        low = new BigInteger[n];
        high = new BigInteger[n];
        up = new BigInteger[n];
        down = new BigInteger[n];
        upward = new boolean[n];
        if (n == 0) {
            finish(feasible() ? new BigInteger[0] : null);
            return;
        }
        depth = 0;
        if (!open(0)) finish(null);
    }

    private boolean negated(ExactLinearProgram.Constraint left, ExactLinearProgram.Constraint right) {
        if (left.terms().size() != right.terms().size()) return false;
        for (Map.Entry<Integer, BigInteger> term : left.terms().entrySet()) {
            budget.check();
            if (!term.getValue().negate().equals(right.terms().get(term.getKey()))) return false;
        }
        return true;
    }

    /** Visits one node: the next value at the current depth, or a step back when none is left. */
    private void advance() {
        budget.check();
        nodes++;
        int d = depth;
        if (value[d] != null) shift(d, value[d].negate());
        value[d] = next(d);
        if (value[d] == null) {
            if (--depth < 0) finish(null);
            return;
        }
        shift(d, value[d]);
        if (d + 1 < n) {
            if (open(d + 1)) depth = d + 1;
        } else if (feasible()) {
            BigInteger[] found = new BigInteger[n];
            for (int e = 0; e < n; e++) found[order[e]] = value[e];
            finish(found);
        }
    }

    private void shift(int d, BigInteger amount) {
        for (int r = 0; r < m; r++) {
            if (coefficient[r][d].signum() == 0) continue;
            integer(sum[r], amount);
            sum[r] = sum[r].add(coefficient[r][d].multiply(amount));
        }
    }

    private boolean feasible() {
        for (int r = 0; r < m; r++) {
            budget.check();
            if (sum[r].compareTo(rows.get(r).upper()) > 0) return false;
        }
        return true;
    }

    /**
     * Prepares depth d: cuts it when a row fails, else narrows the variable's range by every row
     * with the rest at its least and picks the first value to try.
     */
    private boolean open(int d) {
        BigInteger lo = lower[order[d]], hi = upper[order[d]], center = null;
        for (int r = 0; r < m; r++) {
            budget.check();
            BigInteger room = rows.get(r).upper().subtract(sum[r]);
            if (least[r][d] != null && least[r][d].compareTo(room) > 0) return false;
            int p = partner[r];
            // The remaining sum lies in [floor, room]; it must hold a multiple of the gcd. Window
            // [7, 9] with gcd 5 fails, [4, 6] passes.
            BigInteger floor = p < 0 ? null : sum[p].subtract(rows.get(p).upper());
            BigInteger g = divisor[r][d];
            if (floor != null && g.signum() > 0) {
                integer(floor, room, g);
                if (CheckedAmounts.ceilDiv(floor, g).compareTo(floorDiv(room, g)) > 0) return false;
            }
            BigInteger a = coefficient[r][d];
            if (a.signum() == 0 || least[r][d + 1] == null) continue;
            BigInteger rest = room.subtract(least[r][d + 1]);
            integer(rest, a);
            if (a.signum() > 0) {
                BigInteger bound = floorDiv(rest, a);
                hi = hi == null ? bound : hi.min(bound);
            } else lo = lo.max(CheckedAmounts.ceilDiv(rest, a));
            // The first window row sets the target: the value that puts the middle of the window
            // on this variable with the rest at their lower bounds.
            if (center == null && floor != null) center = floorDiv(floor.add(room).shiftRight(1).subtract(base[r][d + 1]), a);
        }
        if (hi != null && lo.compareTo(hi) > 0) return false;
        if (center == null || center.compareTo(lo) < 0) center = lo;
        if (hi != null && center.compareTo(hi) > 0) center = hi;
        low[d] = lo;
        high[d] = hi;
        up[d] = center;
        down[d] = center.subtract(BigInteger.ONE);
        upward[d] = true;
        value[d] = null;
        return true;
    }

    /** Alternates above and below the first value: 5, 4, 6, 3, 7 ... within the range. */
    private BigInteger next(int d) {
        boolean upOpen = high[d] == null || up[d].compareTo(high[d]) <= 0;
        boolean downOpen = down[d].compareTo(low[d]) >= 0;
        if (!upOpen && !downOpen) return null;
        boolean takeUp = upOpen && (upward[d] || !downOpen);
        upward[d] = !takeUp;
        if (takeUp) {
            BigInteger result = up[d];
            up[d] = result.add(BigInteger.ONE);
            return result;
        }
        BigInteger result = down[d];
        down[d] = result.subtract(BigInteger.ONE);
        return result;
    }

    private static BigInteger floorDiv(BigInteger value, BigInteger divisor) {
        BigInteger[] result = value.divideAndRemainder(divisor);
        return result[1].signum() != 0 && result[1].signum() != divisor.signum() ? result[0].subtract(BigInteger.ONE) : result[0];
    }

    private void integer(BigInteger... values) {
        int widest = bits;
        for (BigInteger value : values) widest = Math.max(widest, value.bitLength());
        budget.operation(PlanningBudget.Operation.INTEGER, widest);
    }

    /** A spent quantum pauses a retained search and ends any other without counts. */
    private boolean stop() {
        if (retained) paused = true;
        else finish(null);
        return true;
    }

    private void finish(BigInteger[] found) {
        complete = true;
        paused = false;
        counts = found;
        budget.note("count_diophantine", "solution=" + (found != null) + "; variables=" + n + "; rows=" + m
                + "; nodes=" + nodes + "; work=" + work);
        if (!retained) release();
    }

    boolean paused() { return paused; }

    void resume(long quantum) {
        if (!paused) throw new IllegalStateException("Diophantine search is not paused");
        until = CountContinuation.deadline(work, quantum, budget);
        paused = false;
    }

    BigInteger[] counts() { return counts == null ? null : counts.clone(); }

    private void release() {
        coefficient = least = divisor = base = null;
        sum = value = low = high = up = down = null;
        budget.release(memory);
        memory = 0;
    }

    /** Zeroing memory makes a second close release nothing. */
    @Override
    public void close() {
        complete = true;
        paused = false;
        release();
    }
}
