/*
 * Recognizes a 0/1 model whose rows, treated as terms ≤ upper, are all packing rows with
 * non-negative coefficients and bound, apart from one demand row with only negative coefficients.
 * Fixed variables are folded into the bounds first, and rows that cannot be violated are dropped.
 * The result is a packing matrix over the free columns plus a profit vector that must reach
 * target. create() performs the detection and hands its memory reservation to the instance, which
 * close() releases. explain() turns capacity-row prices into a combined cut over the original
 * rows, and ranks orders the free columns.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class CountPackingStructure implements AutoCloseable {
    final List<ExactLinearProgram.Constraint> rows;
    final BigInteger[] lower, upper;
    /**
     * columns maps each free column to its model variable, ranks gives each free column's sorted
     * position, and capacityRows maps each matrix row to its original row id.
     */
    final int[] columns, ranks, capacityRows;
    final int demandRow;
    final long[][] matrix;
    final long[] rhs, profit;
    final long target;
    private final PlanningBudget budget;
    private long memory;

    static CountPackingStructure create(
            final CountModelViews.View view, final CountModelViews.Domains domains,
            final PlanningBudget budget) {
        final BigInteger[] low = domains.lower();
        final BigInteger[] high = domains.upper();
        final int n = low.length;
        // Declines models with fewer than 64 or more than 512 variables, more than 2048 rows or
        // 32,768 terms, or less than 2^19 remaining work.
        if (n < Long.SIZE || n > 512 || view.rows().size() > 2048
                || view.shape().terms() > 32_768 || budget.remainingWork() < 1 << 19) return null;
        // Reserve memory for the model-sized packing detection.
        long bytes = 8_192L + 128L * n + 128L * view.rows().size() + 96L * view.shape().terms();
        if (!budget.tryReserve(bytes)) return null;
        try {
            final ArrayList<Integer> ids = new ArrayList<>();
            for (int i = 0; i < n; ++i) {
                budget.check();
                // Every domain must lie within 0..1; variables whose bounds are equal are fixed
                // and left out of the columns.
                if (low[i] == null || high[i] == null || low[i].signum() < 0
                        || high[i].compareTo(BigInteger.ONE) > 0 || low[i].compareTo(high[i]) > 0) return null;
                if (!low[i].equals(high[i])) ids.add(i);
            }
            if (ids.size() < 2) return null;
            final int[] map = new int[n];
            Arrays.fill(map, -1);
            for (int i = 0; i < ids.size(); ++i) map[ids.get(i)] = i;
            final ArrayList<long[]> packed = new ArrayList<>();
            final ArrayList<Long> bounds = new ArrayList<>();
            final ArrayList<Integer> sources = new ArrayList<>();
            int demandRow = -1; long[] profit = null; long target = 0;
            for (int rowId = 0; rowId < view.rows().size(); ++rowId) {
                final ExactLinearProgram.Constraint row = view.rows().get(rowId);
                BigInteger bound = row.upper(), min = BigInteger.ZERO, max = BigInteger.ZERO;
                final long[] vector = new long[ids.size()];
                boolean positive = false, negative = false;
                for (final Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
                    budget.check();
                    final int id = term.getKey();
                    final BigInteger a = term.getValue();
                    if (a.abs().bitLength() > 45) return null;
                    // A fixed variable moves to the bound as coefficient times its fixed value.
                    if (map[id] < 0) { bound = bound.subtract(a.multiply(low[id])); continue; }
                    vector[map[id]] = a.longValueExact();
                    if (a.signum() > 0) { max = max.add(a); positive = true; }
                    else if (a.signum() < 0) { min = min.add(a); negative = true; }
                }
                // max is the largest activity the free variables can reach, so a bound at or above
                // it never binds and the row is skipped.
                if (bound.compareTo(max) >= 0) continue;
                if (bound.abs().bitLength() > 50 || max.subtract(min).bitLength() > 50) return null;
                if (positive && !negative && bound.signum() >= 0) {
                    if (packed.size() == 32) return null;
                    packed.add(vector); bounds.add(bound.longValueExact()); sources.add(rowId);
                } else if (negative && !positive && bound.signum() < 0 && profit == null) {
                    profit = vector;
                    for (int i = 0; i < profit.length; ++i) profit[i] = -profit[i];
                    target = bound.negate().longValueExact(); demandRow = rowId;
                } else return null;
            }
            if (profit == null || packed.isEmpty() || packed.size() > 32) return null;
            final CountPackingStructure result = new CountPackingStructure(view.rows(), low, high,
                ids.stream().mapToInt(Integer::intValue).toArray(),
                packed.toArray(long[][]::new), bounds.stream().mapToLong(Long::longValue).toArray(),
                profit, target, sources.stream().mapToInt(Integer::intValue).toArray(),
                demandRow, budget, bytes);
            // Ownership of the reservation passes to the instance, so the finally block releases
            // nothing.
            bytes = 0;
            return result;
        } finally {
            budget.release(bytes);
        }
    }

    private CountPackingStructure(
            final List<ExactLinearProgram.Constraint> rows, final BigInteger[] lower, final BigInteger[] upper,
            final int[] columns, final long[][] matrix, final long[] rhs, final long[] profit,
            final long target, final int[] capacityRows, final int demandRow,
            final PlanningBudget budget, final long bytes) {
        this.rows = List.copyOf(rows);
        this.lower = lower.clone();
        this.upper = upper.clone();
        this.columns = columns;
        this.matrix = matrix; this.rhs = rhs; this.profit = profit; this.target = target;
        this.capacityRows = capacityRows; this.demandRow = demandRow; this.budget = budget;
        memory = bytes;
        ranks = rankColumns();
    }

    /**
     * Weights the demand row by 65,536 and each capacity row by its price times 65,536, rounded.
     * Prices that are not positive, not finite, or that scale above 10^12 are skipped. The
     * weighted original rows are summed, the coefficients are divided by their gcd, and the bound
     * is floored. The Cut records the row weights and the divisor.
     */
    CountLpLearning.Cut explain(final double[] prices) {
        if (prices.length != capacityRows.length) throw new IllegalArgumentException("Capacity price count");
        final TreeMap<Integer, BigInteger> parents = new TreeMap<>();
        parents.put(demandRow, BigInteger.valueOf(65_536));
        for (int r = 0; r < prices.length; ++r) {
            final double price = prices[r];
            if (price <= 0 || !Double.isFinite(price) || price * 65_536d > 1e12) continue;
            final long weight = Math.round(price * 65_536d);
            if (weight != 0) parents.put(capacityRows[r], BigInteger.valueOf(weight));
        }
        final TreeMap<Integer, BigInteger> terms = new TreeMap<>();
        BigInteger bound = BigInteger.ZERO;
        for (final Map.Entry<Integer, BigInteger> parent : parents.entrySet()) {
            final ExactLinearProgram.Constraint row = rows.get(parent.getKey());
            final BigInteger weight = parent.getValue();
            budget.check();
            bound = bound.add(row.upper().multiply(weight));
            for (final Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
                budget.operation(PlanningBudget.Operation.INTEGER,
                    Math.max(term.getValue().bitLength(), weight.bitLength()));
                terms.merge(term.getKey(), term.getValue().multiply(weight), BigInteger::add);
            }
        }
        terms.values().removeIf(value -> value.signum() == 0);
        BigInteger gcd = BigInteger.ZERO;
        for (final BigInteger a : terms.values()) { budget.check(); gcd = gcd.gcd(a); }
        // BigInteger.gcd is never negative, so the divisor is positive; if every term cancelled,
        // it is 1.
        final BigInteger divisor = gcd.signum() == 0 ? BigInteger.ONE : gcd;
        terms.replaceAll((id, value) -> { budget.check(); return value.divide(divisor); });
        // Floor division of the combined bound by the coefficient gcd.
        final BigInteger[] qr = bound.divideAndRemainder(divisor);
        // divideAndRemainder truncates toward zero, so a negative remainder steps the quotient
        // down: bound -9 with divisor 2 gives -4 remainder -1, hence -5, while 9 gives 4.
        final BigInteger upper = qr[1].signum() < 0 ? qr[0].subtract(BigInteger.ONE) : qr[0];
        return new CountLpLearning.Cut(
            new ExactLinearProgram.Constraint(terms, upper), parents, divisor);
    }
    /**
     * Builds a signature for each free column: its negated profit, then (rhs, coefficient) pairs
     * over rows sorted by rhs and then by that column's coefficient. Columns are ordered by
     * signature, so larger profit ranks first and the rank does not depend on row order.
     */
    private int[] rankColumns() {
        final int n = columns.length, m = matrix.length;
        final long[][] signatures = new long[n][1 + 2 * m];
        for (int i = 0; i < n; ++i) {
            final int column = i;
            final Integer[] order = new Integer[m];
            for (int r = 0; r < m; ++r) order[r] = r;
            Arrays.sort(order, (a, b) -> {
                budget.operation(PlanningBudget.Operation.SCAN, 0);
                final int compared = Long.compare(rhs[a], rhs[b]);
                return compared != 0 ? compared : Long.compare(matrix[a][column], matrix[b][column]);
            });
            signatures[i][0] = -profit[i];
            for (int r = 0; r < m; ++r) {
                budget.operation(PlanningBudget.Operation.SCAN, 0);
                signatures[i][1 + 2 * r] = rhs[order[r]];
                signatures[i][2 + 2 * r] = matrix[order[r]][i];
            }
        }
        final Integer[] order = new Integer[n];
        for (int i = 0; i < n; ++i) order[i] = i;
        // Arrays.sort on objects is stable, so columns with identical signatures keep their index
        // order.
        Arrays.sort(order, (a, b) -> {
            for (int j = 0; j < signatures[a].length; ++j) {
                budget.operation(PlanningBudget.Operation.SCAN, 0);
                final int compared = Long.compare(signatures[a][j], signatures[b][j]);
                if (compared != 0) return compared;
            }
            return 0;
        });
        final int[] ranks = new int[n];
        // Inverts the order: ranks[column] is that column's position in the sorted order.
        for (int i = 0; i < n; ++i) ranks[order[i]] = i;
        return ranks;
    }

    @Override
    public void close() {
        // Returns the reservation taken over from create(); zeroing it makes a second close
        // release nothing.
        budget.release(memory); memory = 0;
    }
}
