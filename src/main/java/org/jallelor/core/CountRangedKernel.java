/*
 * Searches for integer values of two variables that lie within per-variable bounds and satisfy
 * every row a·x0 + b·x1 ≤ upper, doing one bounded unit of work per step call. The first steps
 * fold each row into a range on the primitive coefficient direction it constrains. The tightest
 * range with span at most 127 is then chosen, and each value t in it is tried by solving all rows
 * along the integer line where that direction equals t. counts holds the first solution found and
 * stays null if the search proves infeasibility or gives up.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CountRangedKernel implements AutoCloseable {
    private final List<ExactLinearProgram.Constraint> rows;
    /**
     * Inclusive bounds of the two variables, indexed 0 and 1.
     */
    private final BigInteger[] low;
    private final BigInteger[] high;
    private final PlanningBudget budget;
    /**
     * Primitive coefficient pair whose first nonzero entry is positive; rows that are multiples of
     * each other, of either sign, share one key.
     */
    private record Direction(BigInteger a, BigInteger b) {}
    /**
     * Inclusive interval, either of a Direction's value a·x0 + b·x1 or of the step multiple k
     * during a trial; a null end means unbounded.
     */
    private static final class Range {
        BigInteger low;
        BigInteger high;
        Range(BigInteger low, BigInteger high) {
            this.low = low;
            this.high = high;
        }
    }
    private final Map<Direction, Range> ranges = new LinkedHashMap<>();
    private Direction direction;
    /**
     * next and last run through the chosen direction's range; firstX and firstY satisfy a·firstX +
     * b·firstY = 1.
     */
    private BigInteger next;
    private BigInteger last;
    private BigInteger firstX;
    private BigInteger firstY;
    private BigInteger[] counts;
    private int cursor;
    private long memory;
    /**
     * Number of direction values tried, added to cursor for progress.
     */
    private long activities;
    private boolean prepared;
    private boolean complete;

    /**
     * An unsupported shape marks the kernel complete with no counts: not two variables, over 768
     * rows, a missing or inverted bound, or a bound wider than 512 bits. A failed reservation does
     * the same.
     */
    CountRangedKernel(List<ExactLinearProgram.Constraint> rows, BigInteger[] low,
            BigInteger[] high, PlanningBudget budget) {
        this.rows = rows;
        this.low = low;
        this.high = high;
        this.budget = budget;
        if (low.length != 2 || rows.size() > 768) {
            complete = true;
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (high[i] == null || low[i].compareTo(high[i]) > 0
                    || Math.max(low[i].bitLength(), high[i].bitLength()) > 512) {
                complete = true;
                return;
            }
        }
        // Example: 100 rows reserve 4096 + 102,400 = 106,496 bytes.
        long required = 4096L + 1024L * rows.size();
        if (!budget.tryReserve(required)) {
            complete = true;
        } else {
            memory = required;
        }
    }

    /**
     * Returns true once complete, when counts is either a solution or null.
     */
    boolean step() {
        if (complete) {
            return true;
        }
        budget.check();
        if (!prepared) {
            if (cursor < rows.size()) {
                ExactLinearProgram.Constraint constraint = rows.get(cursor++);
                BigInteger a = constraint.terms().getOrDefault(0, BigInteger.ZERO);
                BigInteger b = constraint.terms().getOrDefault(1, BigInteger.ZERO);
                // A row naming another variable, or with a coefficient or limit over 512 bits,
                // ends the search without a result.
                if (constraint.terms().keySet().stream().anyMatch(id -> id < 0 || id >= 2)
                        || Math.max(Math.max(a.bitLength(), b.bitLength()),
                                constraint.upper().bitLength()) > 512) {
                    complete = true;
                    return true;
                }
                integerCost(a, b);
                BigInteger gcd = a.gcd(b);
                // With both coefficients zero the row reads 0 ≤ upper, so it either proves
                // infeasibility or is ignored.
                if (gcd.signum() == 0) {
                    boolean infeasible = constraint.upper().signum() < 0;
                    if (infeasible) {
                        complete = true;
                    }
                    return infeasible;
                }
                // Example: 4x0 − 6x1 ≤ 10 has gcd 2 and a positive lead, so key (2, −3) gets high
                // ≤ floor(10/2) = 5; −4x0 + 6x1 ≤ 7 divides by −2 to the same key and gives low ≥
                // −floor(7/2) = −3.
                boolean positive = (a.signum() == 0 ? b : a).signum() > 0;
                BigInteger divisor = positive ? gcd : gcd.negate();
                Direction key = new Direction(a.divide(divisor), b.divide(divisor));
                // A new direction starts from the range its value takes over the variable box.
                Range range = ranges.computeIfAbsent(key, this::box);
                if (positive) {
                    range.high = range.high.min(floor(constraint.upper(), gcd));
                } else {
                    range.low = range.low.max(floor(constraint.upper(), gcd).negate());
                }
                return false;
            }
            // Choose the direction with the fewest values, at most 128, since each costs one later
            // step; an empty range anywhere proves infeasibility.
            BigInteger best = null;
            for (Map.Entry<Direction, Range> entry : ranges.entrySet()) {
                budget.check();
                Range range = entry.getValue();
                BigInteger span = range.high.subtract(range.low);
                if (span.signum() < 0) {
                    complete = true;
                    return true;
                }
                if (span.compareTo(BigInteger.valueOf(127)) <= 0
                        && (best == null || span.compareTo(best) < 0)) {
                    direction = entry.getKey();
                    next = range.low;
                    last = range.high;
                    best = span;
                }
            }
            if (direction == null) {
                complete = true;
                return true;
            }
            // Direction entries are coprime, so the Bézout pair gives an integer point on every
            // line a·x0 + b·x1 = t.
            BigInteger[] bezout = bezout(direction.a, direction.b);
            firstX = bezout[0];
            firstY = bezout[1];
            prepared = true;
            budget.note("count_ranged_kernel",
                    "activities=" + last.subtract(next).add(BigInteger.ONE));
            return false;
        }
        if (next.compareTo(last) > 0) {
            complete = true;
            return true;
        }
        // (t·firstX, t·firstY) lies on the line for t = next; every other integer point on it is
        // that point plus k·(b, −a).
        BigInteger x = multiply(firstX, next);
        BigInteger y = multiply(firstY, next);
        BigInteger dx = direction.b;
        BigInteger dy = direction.a.negate();
        Range interval = new Range(null, null);
        // Each call reduces one inequality to slope·k ≤ rhs and narrows the interval of k; the
        // chain stops as soon as the interval is empty.
        boolean feasible = bound(interval, dx, high[0].subtract(x))
                && bound(interval, dx.negate(), x.subtract(low[0]))
                && bound(interval, dy, high[1].subtract(y))
                && bound(interval, dy.negate(), y.subtract(low[1]));
        for (ExactLinearProgram.Constraint row : rows) {
            if (!feasible) {
                break;
            }
            budget.check();
            BigInteger a = row.terms().getOrDefault(0, BigInteger.ZERO);
            BigInteger b = row.terms().getOrDefault(1, BigInteger.ZERO);
            feasible = bound(interval, multiply(a, dx).add(multiply(b, dy)),
                    row.upper().subtract(multiply(a, x)).subtract(multiply(b, y)));
        }
        next = next.add(BigInteger.ONE);
        activities++;
        // Pick the feasible k nearest zero; the interval is bounded on both sides because the
        // direction is nonzero and the box is finite.
        if (feasible) {
            BigInteger value = BigInteger.ZERO;
            if (interval.low != null) {
                value = value.max(interval.low);
            }
            if (interval.high != null) {
                value = value.min(interval.high);
            }
            counts = new BigInteger[]{
                x.add(multiply(dx, value)),
                y.add(multiply(dy, value))
            };
            complete = true;
        }
        return complete;
    }

    /**
     * Minimum and maximum of a·x0 + b·x1 over the box, taking each variable's lower or upper bound
     * according to its coefficient's sign.
     */
    private Range box(Direction key) {
        return new Range(
                multiply(key.a, key.a.signum() >= 0 ? low[0] : high[0])
                        .add(multiply(key.b, key.b.signum() >= 0 ? low[1] : high[1])),
                multiply(key.a, key.a.signum() >= 0 ? high[0] : low[0])
                        .add(multiply(key.b, key.b.signum() >= 0 ? high[1] : low[1])));
    }

    /**
     * Adds slope·k ≤ rhs: k ≤ floor(rhs / slope) for a positive slope, and k ≥ −floor(rhs /
     * −slope), the ceiling, for a negative one. Zero slope changes nothing and holds only when rhs
     * ≥ 0. Returns whether the interval is still nonempty.
     */
    private boolean bound(Range range, BigInteger slope, BigInteger rhs) {
        budget.check();
        if (slope.signum() == 0) {
            return rhs.signum() >= 0;
        }
        if (slope.signum() > 0) {
            BigInteger value = floor(rhs, slope);
            range.high = range.high == null ? value : range.high.min(value);
        } else {
            BigInteger value = floor(rhs, slope.negate()).negate();
            range.low = range.low == null ? value : range.low.max(value);
        }
        return range.low == null || range.high == null || range.low.compareTo(range.high) <= 0;
    }

    /**
     * Extended Euclid on the absolute values with signs restored afterwards, so a·x + b·y = gcd(a,
     * b). Example: a = 1, b = 0 skips the loop and returns (1, 0).
     */
    private BigInteger[] bezout(BigInteger a, BigInteger b) {
        BigInteger r = a.abs();
        BigInteger next = b.abs();
        BigInteger x = BigInteger.ONE;
        BigInteger nx = BigInteger.ZERO;
        BigInteger y = BigInteger.ZERO;
        BigInteger ny = BigInteger.ONE;
        while (next.signum() != 0) {
            budget.check();
            integerCost(r, next);
            BigInteger[] qr = r.divideAndRemainder(next);
            r = next;
            next = qr[1];
            BigInteger change = x.subtract(multiply(qr[0], nx));
            x = nx;
            nx = change;
            change = y.subtract(multiply(qr[0], ny));
            y = ny;
            ny = change;
        }
        return new BigInteger[]{
            a.signum() < 0 ? x.negate() : x,
            b.signum() < 0 ? y.negate() : y
        };
    }

    // Exact floor division for a positive divisor.
    private BigInteger floor(BigInteger value, BigInteger divisor) {
        // Example: floor(−7, 2) truncates to quotient −3 with remainder −1, so the result is −4.
        integerCost(value, divisor);
        BigInteger[] qr = value.divideAndRemainder(divisor);
        return qr[1].signum() < 0 ? qr[0].subtract(BigInteger.ONE) : qr[0];
    }

    private BigInteger multiply(BigInteger a, BigInteger b) {
        integerCost(a, b);
        return a.multiply(b);
    }

    /**
     * Charges the budget for one integer operation sized by the wider operand.
     */
    private void integerCost(BigInteger a, BigInteger b) {
        budget.operation(PlanningBudget.Operation.INTEGER,
                Math.max(a.bitLength(), b.bitLength()));
    }

    BigInteger[] counts() { return counts; }
    /**
     * Rows consumed plus direction values tried.
     */
    long progress() { return cursor + activities; }
    /**
     * Releases the reservation and zeroes memory so a repeated close releases nothing; step
     * reports completion from then on.
     */
    @Override public void close() {
        ranges.clear();
        budget.release(memory);
        memory = 0;
        complete = true;
    }
}
