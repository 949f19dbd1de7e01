/*
 * Searches for an integer point that satisfies all given rows. Every variable other than x, y and
 * z stays at its lower bound, y is eliminated through a*x + b*y + c*z = rhs, and z steps from next
 * by stride up to end. The constructor reserves memory, and each step call then does one unit of
 * work. It first compiles one row per call, the original rows followed by y's upper and lower
 * bounds, then prepares the congruence that makes y integral, then tests one z slice per call.
 * counts returns the verified point; close ends the search.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/// Searches arithmetic slices of one count equation for a solution that satisfies all rows.
final class CountEquationSlices implements AutoCloseable
{
    private final List<ExactLinearProgram.Constraint> original;

    private final BigInteger[] lower;

    private final BigInteger[] upper;

    private final PlanningBudget budget;

    /**
     * Indices of the three variables; a z below 0 is never written into a found point.
     */
    private final int x;

    private final int y;

    private final int z;

    private final BigInteger a;

    private final BigInteger b;

    private final BigInteger c;

    private final BigInteger rhs;

    private final BigInteger stride;

    /**
     * Rows still involving both x and z after elimination, each read as row.x * x + row.z * z <=
     * row.upper.
     */
    private List<Row> rows;

    /**
     * z value of the next slice to test; compile may raise it and lower end.
     */
    private BigInteger next;

    private BigInteger end;

    /**
     * Bounds on x, narrowed by rows that involve only x.
     */
    private BigInteger lowX;

    private BigInteger highX;

    /**
     * x must be congruent to residue modulo period for y to be an integer; residueStep is how much
     * residue moves when z grows by stride.
     */
    private BigInteger period;

    private BigInteger residue;

    private BigInteger residueStep;

    /**
     * The found point, or null until one is found; it stays null if the search ends without one.
     */
    private BigInteger[] counts;

    /**
     * Index of the next row to compile; the two indices past the original rows stand for y's upper
     * and lower bounds.
     */
    private int cursor;

    private long memory;

    /**
     * Set when the search ends by success, exhaustion, proved infeasibility, failed reservation or
     * close.
     */
    private boolean complete;

    private boolean prepared;

    private record Row(BigInteger x, BigInteger z, BigInteger upper) {}

    CountEquationSlices(List<ExactLinearProgram.Constraint> rows,
                        BigInteger[] lower,
                        BigInteger[] upper,
                        int x,
                        int y,
                        int z,
                        BigInteger a,
                        BigInteger b,
                        BigInteger c,
                        BigInteger rhs,
                        BigInteger next,
                        BigInteger end,
                        BigInteger stride,
                        PlanningBudget budget)
    {
        original = rows;
        this.lower = lower;
        this.upper = upper;
        this.x = x;
        this.y = y;
        this.z = z;
        this.a = a;
        this.b = b;
        this.c = c;
        this.rhs = rhs;
        this.next = next;
        this.end = end;
        this.stride = stride;
        this.budget = budget;
        lowX = lower[x];
        highX = upper[x];
        // Sizes each BigInteger for a product of two coefficients and a value; if the reservation
        // fails, the search is complete at once with no counts.
        long coefficientBits = 1;
        long valueBits = rhs.bitLength();
        for (int i = 0; i < lower.length; ++i) {
            budget.check();
            valueBits = Math.max(valueBits,
                                 Math.max(lower[i].bitLength(), upper[i].bitLength()));
        }
        for (ExactLinearProgram.Constraint row : rows) {
            budget.check();
            valueBits = Math.max(valueBits, row.upper().bitLength());
            for (BigInteger value : row.terms().values()) {
                budget.check();
                coefficientBits = Math.max(coefficientBits, value.bitLength());
            }
        }
        long integerBytes = 32L + ((2 * coefficientBits + valueBits + 32) / Byte.SIZE);
        long bytes = 1024L + 256L * lower.length
                + (rows.size() + 2L) * (256L + 8L * integerBytes);
        if (!budget.tryReserve(bytes)) {
            complete = true;
            return;
        }
        memory = bytes;
        this.rows = new ArrayList<>(rows.size() + 2);
    }

    /// Returns true once a solution has been found or the search is closed.
    boolean step()
    {
        if (complete) {
            return true;
        }
        budget.checkpoint();

        if (!prepared) {
            if (cursor < original.size() + 2) {
                // Index size gives y <= upper[y] and index size + 1 gives -y <= -lower[y], so y's
                // domain is enforced after elimination as well.
                ExactLinearProgram.Constraint row = cursor < original.size()
                        ? original.get(cursor)
                        : new ExactLinearProgram.Constraint(
                        Map.of(y, cursor == original.size()
                                ? BigInteger.ONE
                                : BigInteger.ONE.negate()),
                        cursor == original.size()
                                ? upper[y]
                                : lower[y].negate());
                ++cursor;
                compile(row);
                return complete;
            }
            budget.check();
            // b*y = rhs - c*z - a*x needs (a/g)*x congruent to (rhs - c*z)/g modulo |b|/g, solved
            // with the inverse of a/g; a period of 1 accepts every x. Example: a = 3, b = 4 and
            // rhs - c*next = 5 give period 4, inverse 3 and residue 15 mod 4 = 3.
            BigInteger g = a.gcd(b);
            period = b.abs().divide(g);
            BigInteger inverse = period.equals(BigInteger.ONE)
                    ? BigInteger.ZERO
                    : a.divide(g).mod(period).modInverse(period);
            residue = rhs.subtract(c.multiply(next)).divide(g)
                    .multiply(inverse).mod(period);
            residueStep = c.multiply(stride).divide(g).negate()
                    .multiply(inverse).mod(period);
            prepared = true;
            return false;
        }

        BigInteger low = lowX;
        BigInteger high = highX;
        // For this z, a positive row.x caps x through floor division and a negative one raises the
        // lower bound through ceil, since dividing by a negative flips the inequality.
        for (Row row : rows) {
            budget.check();
            BigInteger bound = row.upper.subtract(row.z.multiply(next));
            if (row.x.signum() > 0) {
                high = high.min(floor(bound, row.x));
            } else {
                low = low.max(ceil(bound, row.x));
            }
            if (low.compareTo(high) > 0) {
                break;
            }
        }
        budget.check();
        if (low.compareTo(high) <= 0) {
            // Smallest x >= low that is congruent to residue. Example: low 5, residue 2 and period
            // 4 give 5 + ((2 - 5) mod 4) = 6.
            BigInteger value = low.add(residue.subtract(low).mod(period));
            if (value.compareTo(high) <= 0) {
                // Other variables stay at their lower bounds, matching the substitution made by
                // compile.
                BigInteger[] found = lower.clone();
                found[x] = value;
                found[y] = rhs.subtract(c.multiply(next))
                        .subtract(a.multiply(value)).divide(b);
                if (z >= 0) {
                    found[z] = next;
                }
                verify(found);
                counts = found;
                complete = true;
                return true;
            }
        }
        // Moves to the next slice; the search ends without a solution once next passes end.
        next = next.add(stride);
        residue = residue.add(residueStep).mod(period);
        return complete = next.compareTo(end) > 0;
    }

    private void compile(ExactLinearProgram.Constraint row)
    {
        // Moves every variable other than x, y and z to the right-hand side at its lower bound.
        BigInteger bound = row.upper();
        for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
            budget.check();
            int id = term.getKey();
            if (id != x && id != y && id != z) {
                bound = bound.subtract(term.getValue().multiply(lower[id]));
            }
        }
        // The row is multiplied by |b|, and |b|*y is replaced by sign(b)*(rhs - a*x - c*z),
        // leaving x and z only. Example: row y <= 5 with a = 1, b = 2, c = 0 and rhs = 4 gives -x
        // <= 6, that is x >= -6.
        BigInteger ax = row.terms().getOrDefault(x, BigInteger.ZERO);
        BigInteger ay = row.terms().getOrDefault(y, BigInteger.ZERO)
                .multiply(BigInteger.valueOf(b.signum()));
        BigInteger az = row.terms().getOrDefault(z, BigInteger.ZERO);
        budget.charge(4);
        ax = ax.multiply(b.abs()).subtract(ay.multiply(a));
        az = az.multiply(b.abs()).subtract(ay.multiply(c));
        bound = bound.multiply(b.abs()).subtract(ay.multiply(rhs));
        // Dividing by the gcd and flooring the bound keeps the same integer solutions.
        BigInteger gcd = ax.gcd(az);
        // With no variable left, the row holds for every slice, or for none when the bound is
        // negative.
        if (gcd.signum() == 0) {
            if (bound.signum() < 0) {
                complete = true;
            }
            return;
        }
        ax = ax.divide(gcd);
        az = az.divide(gcd);
        bound = floor(bound, gcd);
        // A z-only row lowers end, or raises next to the first value of the stride sequence at or
        // above its minimum.
        if (ax.signum() == 0) {
            if (az.signum() > 0) {
                end = end.min(floor(bound, az));
            } else {
                BigInteger minimum = ceil(bound, az);
                if (minimum.compareTo(next) > 0) {
                    next = next.add(
                            ceil(minimum.subtract(next), stride).multiply(stride));
                }
            }
        } else if (az.signum() == 0) {
            if (ax.signum() > 0) {
                highX = highX.min(floor(bound, ax));
            } else {
                lowX = lowX.max(ceil(bound, ax));
            }
        } else {
            rows.add(new Row(ax, az, bound));
        }
        if (lowX.compareTo(highX) > 0 || next.compareTo(end) > 0) {
            complete = true;
        }
    }

    /**
     * Checks the found point against every original domain and row, throwing IllegalStateException
     * on any violation.
     */
    private void verify(BigInteger[] found)
    {
        for (int i = 0; i < found.length; ++i) {
            budget.check();
            if (found[i].compareTo(lower[i]) < 0 || found[i].compareTo(upper[i]) > 0) {
                throw new IllegalStateException("Equation slice exceeds original domain");
            }
        }
        for (ExactLinearProgram.Constraint row : original) {
            BigInteger value = BigInteger.ZERO;
            for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
                budget.check();
                value = value.add(term.getValue().multiply(found[term.getKey()]));
            }
            if (value.compareTo(row.upper()) > 0) {
                throw new IllegalStateException("Equation slice violates original row");
            }
        }
    }

    /**
     * BigInteger division truncates toward zero, so a non-zero remainder with differing signs
     * needs one less. Example: -7 / 2 truncates to -3 and floors to -4.
     */
    private static BigInteger floor(BigInteger a, BigInteger b)
    {
        BigInteger[] qr = a.divideAndRemainder(b);
        return qr[1].signum() != 0 && a.signum() != b.signum()
                ? qr[0].subtract(BigInteger.ONE)
                : qr[0];
    }

    /**
     * Example: ceil(7, 2) = -floor(-7, 2) = 4.
     */
    private static BigInteger ceil(BigInteger a, BigInteger b)
    {
        return floor(a.negate(), b).negate();
    }

    BigInteger[] counts()
    {
        return counts;
    }

    /// Releases the remaining private state.
    @Override
    public void close()
    {
        // Releases the reservation, which is zero if it failed, and marks the search complete so
        // that step returns true.
        budget.release(memory);
        memory = 0;
        rows = null;
        complete = true;
    }
}
