/*
 * Each step call advances one phase. It first centres the box on the point and takes the box's
 * squared half-diagonal as the radius. It then projects the residual onto one Gram–Schmidt
 * direction per call, removes the part outside the span and converts to doubles, and builds one
 * orthogonal direction per call. Finally it walks the enumeration tree one node per call, from the
 * top basis vector down. The tree walk uses doubles with tolerances; only a leaf candidate is
 * checked in exact integers against the bounds and rows, and any non-finite value, oversized
 * coordinate or precision refusal ends the search with no counts.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Resumable search for an integer point of the form point + sum(values[j] *
// basis[j]) that lies within the bounds and satisfies every row. Each call to
// step does a bounded amount of work; close releases the memory charge.
final class CountLatticeEnumeration implements AutoCloseable {

    /**
     * Bound on enumerated values and centres; integers up to 2^40 convert between long and double
     * exactly, so the floor and the outward stepping stay exact.
     */
    private static final long MAX_COORDINATE = 1L << 40;

    private final List<ExactLinearProgram.Constraint> rows;
    private final BigInteger[] lower;
    private final BigInteger[] upper;
    private final BigInteger[] point;
    private final List<BigInteger[]> basis;
    private final ExactRational[][] mu;
    private final ExactRational[] norms;
    private final PlanningBudget budget;
    private ExactRational[] residual;
    private ExactRational[] projections;
    /**
     * Double copies of the centre's coefficient along each direction, of norms and of mu, filled
     * once the exact phases end.
     */
    private double[] projectedValues;
    private double[] centerValues;
    /**
     * distances[level] is the squared length accumulated by the values chosen at that level and
     * above; index d stays 0 as the start of the sum.
     */
    private double[] distances;
    private double[] normValues;
    private double[][] muValues;
    /**
     * orthogonal[j] is the j-th orthogonal direction in doubles; reach[j][i] sums
     * orthogonal[k][i]^2 / norm[k] for k up to j, which bounds how far coordinate i can still move
     * using levels 0..j.
     */
    private double[][] orthogonal;
    private double[][] reach;
    /**
     * offsets[level] holds, relative to the box centre, the point reached with values fixed at
     * that level and above and the lower levels at their centres; row d is the projected centre
     * itself.
     */
    private double[][] offsets;
    private double[] halfWidths;
    /**
     * Next candidate below and above the centre at each level; both move outward as candidates are
     * taken.
     */
    private long[] leftValues;
    private long[] rightValues;
    private double radiusValue;
    private BigInteger[] values;
    private BigInteger[] counts;
    private ExactRational radius = ExactRational.ZERO;
    private long memory;
    private long work;
    private long nodes;
    /**
     * prepared and geometry count the per-direction calls of the projection and direction phases;
     * ready, level and entered drive the tree walk.
     */
    private int prepared;
    private int geometry;
    private int level;
    private boolean complete;
    private boolean entered;
    private boolean ready;

    CountLatticeEnumeration(
            List<ExactLinearProgram.Constraint> rows,
            BigInteger[] lower,
            BigInteger[] upper,
            BigInteger[] point,
            List<BigInteger[]> basis,
            ExactRational[][] mu,
            ExactRational[] norms,
            PlanningBudget budget) {
        this.rows = rows;
        this.lower = lower;
        this.upper = upper;
        this.point = point;
        this.basis = basis;
        this.mu = mu;
        this.norms = norms;
        this.budget = budget;
        // Estimated scratch memory; for 10 coordinates and 3 basis vectors it is 4,096 + 2,048*13
        // + 32*30 = 31,680 bytes.
        long bytes = 4_096L
                + 2_048L * (lower.length + basis.size())
                + 32L * lower.length * basis.size();
        // Out-of-range sizes or a refused reservation mark the search complete at once with memory
        // left at 0, so step returns true with no counts and close releases nothing.
        if (basis.size() < 2
                || basis.size() > 48
                || lower.length > 128
                || !budget.tryReserve(bytes)) {
            complete = true;
            return;
        }
        memory = bytes;
    }

    boolean step() {
        if (complete) {
            return true;
        }
        // Work the budget charges during this call is added to work in the finally block, whether
        // the call returns or throws.
        long before = budget.threadWork();
        try {
            budget.checkpoint();
            budget.check();
            // First call: each width is half the range, so radius becomes the squared
            // half-diagonal of the box and residual the box centre minus point; lower [0,0], upper
            // [2,4] and point [0,0] give radius 5 and residual [1,2].
            if (residual == null) {
                int n = point.length;
                int d = basis.size();
                residual = new ExactRational[n];
                projections = new ExactRational[d];
                values = new BigInteger[d];
                for (int i = 0; i < n; i++) {
                    budget.check();
                    ExactRational width = new ExactRational(
                            upper[i].subtract(lower[i]),
                            BigInteger.TWO);
                    radius = add(radius, multiply(width, width));
                    residual[i] = add(
                            ExactRational.of(lower[i].subtract(point[i])),
                            width);
                }
                return false;
            }
            // One direction per call: direction j is basis j minus mu[j][i] times direction i for
            // each i < j, so the dot product of the residual with it is its dot with basis j minus
            // mu[j][i] times the earlier projections.
            if (prepared < basis.size()) {
                int j = prepared++;
                ExactRational projected = ExactRational.ZERO;
                for (int i = 0; i < point.length; i++) {
                    budget.check();
                    projected = add(projected, multiply(
                            residual[i],
                            ExactRational.of(basis.get(j)[i])));
                }
                for (int i = 0; i < j; i++) {
                    projected = subtract(projected, multiply(
                            mu[j][i], projections[i]));
                }
                projections[j] = projected;
                return false;
            }
            // outside is the squared residual length left after removing its components along the
            // directions, with norms[j] as divisor; lattice points lie in point plus the span, so
            // only radius minus outside remains for the in-span part, and a negative value means
            // the box cannot be reached.
            if (projectedValues == null) {
                ExactRational outside = ExactRational.ZERO;
                for (ExactRational x : residual) {
                    outside = add(outside, multiply(x, x));
                }
                for (int j = 0; j < basis.size(); j++) {
                    outside = subtract(
                            outside,
                            divide(
                                    multiply(projections[j],
                                            projections[j]),
                                    norms[j]));
                }
                radius = subtract(radius, outside);
                if (radius.signum() < 0) {
                    complete = true;
                    return true;
                }
                // Turns each dot product into the centre's coefficient along that direction.
                for (int j = 0; j < basis.size(); j++) {
                    projections[j] = divide(projections[j], norms[j]);
                }
                int d = basis.size();
                projectedValues = new double[d];
                centerValues = new double[d];
                distances = new double[d + 1];
                normValues = new double[d];
                leftValues = new long[d];
                rightValues = new long[d];
                muValues = new double[d][d];
                // numeric divides two doubles, so very large numerators or denominators yield
                // infinity or NaN; those values, and non-positive norms, end the search.
                radiusValue = numeric(radius);
                if (!Double.isFinite(radiusValue)) {
                    complete = true;
                    return true;
                }
                for (int j = 0; j < d; j++) {
                    budget.check();
                    projectedValues[j] = numeric(projections[j]);
                    normValues[j] = numeric(norms[j]);
                    if (!Double.isFinite(projectedValues[j])
                            || !Double.isFinite(normValues[j])
                            || normValues[j] <= 0) {
                        complete = true;
                        return true;
                    }
                    for (int k = 0; k < j; k++) {
                        budget.check();
                        muValues[j][k] = numeric(mu[j][k]);
                        if (!Double.isFinite(muValues[j][k])) {
                            complete = true;
                            return true;
                        }
                    }
                }
                int n = point.length;
                orthogonal = new double[d][n];
                reach = new double[d][n];
                offsets = new double[d + 1][n];
                halfWidths = new double[n];
                for (int i = 0; i < n; i++) {
                    budget.check();
                    halfWidths[i] = upper[i]
                            .subtract(lower[i])
                            .doubleValue()
                            / 2.0;
                    // offsets[d] starts as point minus the box centre; the direction phase adds
                    // the centre's in-span component.
                    offsets[d][i] = -numeric(residual[i]);
                    if (!Double.isFinite(halfWidths[i])
                            || !Double.isFinite(offsets[d][i])) {
                        complete = true;
                        return true;
                    }
                }
                return false;
            }
            // One direction per call, rebuilt in doubles from the basis and muValues; each call
            // extends reach and moves offsets[d] along the direction by the centre coefficient.
            if (geometry < basis.size()) {
                int j = geometry++;
                for (int i = 0; i < point.length; i++) {
                    budget.check();
                    double value = basis.get(j)[i].doubleValue();
                    for (int k = 0; k < j; k++) {
                        budget.check();
                        value -= muValues[j][k] * orthogonal[k][i];
                    }
                    orthogonal[j][i] = value;
                    reach[j][i] = (j == 0 ? 0.0 : reach[j - 1][i])
                            + value * value
                            / normValues[j];
                    offsets[basis.size()][i] +=
                            projectedValues[j] * value;
                    if (!Double.isFinite(reach[j][i])
                            || !Double.isFinite(
                                    offsets[basis.size()][i])) {
                        complete = true;
                        return true;
                    }
                }
                return false;
            }
            // Enumeration starts at the top level with entered false, so that level's centre is
            // computed first.
            if (!ready) {
                ready = true;
                level = basis.size() - 1;
                return false;
            }
            // Backing up past the top level means every node within the radius was tried without a
            // match.
            if (level == basis.size()) {
                complete = true;
                return true;
            }
            // On entering a level, its centre is the centre coefficient minus mu[k][level] times
            // each value fixed above; the two candidate pointers start at the floor and at the
            // next integer.
            if (!entered) {
                double center = projectedValues[level];
                for (int k = level + 1; k < basis.size(); k++) {
                    budget.check();
                    center -= muValues[k][level]
                            * values[k].longValue();
                }
                if (!Double.isFinite(center)
                        || Math.abs(center) > MAX_COORDINATE) {
                    complete = true;
                    return true;
                }
                centerValues[level] = center;
                leftValues[level] = (long) Math.floor(center);
                rightValues[level] = leftValues[level] + 1;
                entered = true;
            }
            // The nearer pointer is taken next, so candidates alternate outward by distance; with
            // centre 2.3 the order is 2 (0.3), 3 (0.7), 1 (1.3), 4 (1.7).
            double a = centerValues[level] - leftValues[level];
            double b = rightValues[level] - centerValues[level];
            double delta = Math.min(a, b);
            double total = distances[level + 1]
                    + delta * delta * normValues[level];
            // If even the nearer candidate exceeds the radius, allowing a small relative tolerance
            // for rounding, the farther one does too, so the level is exhausted and the walk
            // returns to the parent with entered kept true; the parent then resumes its own
            // candidates.
            if (!Double.isFinite(total)
                    || total > radiusValue
                    + 1e-9 * Math.max(1.0, radiusValue)) {
                level++;
                entered = true;
                return false;
            }
            if (Math.abs(a <= b ? leftValues[level]
                            : rightValues[level]) > MAX_COORDINATE) {
                complete = true;
                return true;
            }
            // The post-decrement or post-increment records the taken value and moves that pointer
            // outward in one step.
            values[level] = BigInteger.valueOf(
                    a <= b ? leftValues[level]-- : rightValues[level]++);
            distances[level] = total;
            nodes++;
            // Box pruning: deficit is how far the partial point lies outside the box on coordinate
            // i; by Cauchy–Schwarz the lower levels can shift that coordinate by at most the
            // square root of available times reach[level-1][i], and at level 0 not at all.
            boolean boxPossible = true;
            double coefficient = values[level].longValue()
                    - centerValues[level];
            double available = Math.max(0.0, radiusValue - total);
            double boxDistance = 0.0;
            for (int i = 0; i < point.length; i++) {
                budget.check();
                offsets[level][i] = offsets[level + 1][i]
                        + coefficient * orthogonal[level][i];
                double deficit = Math.max(0.0,
                        Math.abs(offsets[level][i]) - halfWidths[i]);
                boxDistance += deficit * deficit;
                double allowance = level == 0 ? 0.0
                        : available * reach[level - 1][i];
                if (deficit * deficit
                        > allowance + 1e-7 * Math.max(1.0, radiusValue)) {
                    boxPossible = false;
                }
            }
            // A pruned candidate returns with the level unchanged, so the next call tries the next
            // value at the same level.
            if (!boxPossible || boxDistance
                    > available + 1e-7 * Math.max(1.0, radiusValue)) {
                return false;
            }
            // Descending clears entered so the child's centre is recomputed from the value just
            // chosen.
            if (level > 0) {
                level--;
                entered = false;
                return false;
            }
            // At a leaf the point is rebuilt exactly in integers, each operation charged to the
            // budget, and checked against the bounds and then every row; a failure just continues
            // the search at level 0.
            BigInteger[] candidate = point.clone();
            for (int i = 0; i < point.length; i++) {
                for (int j = 0; j < basis.size(); j++) {
                    budget.check();
                    integer(candidate[i], values[j], basis.get(j)[i]);
                    candidate[i] = candidate[i].add(
                            values[j].multiply(basis.get(j)[i]));
                }
                if (candidate[i].compareTo(lower[i]) < 0
                        || candidate[i].compareTo(upper[i]) > 0) {
                    return false;
                }
            }
            for (ExactLinearProgram.Constraint row : rows) {
                BigInteger sum = BigInteger.ZERO;
                for (Map.Entry<Integer, BigInteger> term
                        : row.terms().entrySet()) {
                    budget.check();
                    integer(sum, term.getValue(),
                            candidate[term.getKey()]);
                    sum = sum.add(term.getValue().multiply(
                            candidate[term.getKey()]));
                }
                if (sum.compareTo(row.upper()) > 0) {
                    return false;
                }
            }
            // A match stores the point and ends the search; close does not clear counts.
            counts = candidate;
            complete = true;
            return true;
        } catch (ExactRational.PrecisionLimit refusal) {
            // Precision exhaustion ends the search without a result.
            complete = true;
            return true;
        } finally {
            work += budget.threadWork() - before;
        }
    }

    /**
     * Charges one integer operation sized by the widest operand, and at least one bit.
     */
    private void integer(BigInteger... values) {
        int bits = 1;
        for (BigInteger value : values) {
            bits = Math.max(bits, value.bitLength());
        }
        budget.operation(PlanningBudget.Operation.INTEGER, bits);
    }

    private static double numeric(ExactRational value) {
        return value.numerator().doubleValue()
                / value.denominator().doubleValue();
    }

    /**
     * Charges one rational operation sized by the largest numerator or denominator bit length of
     * either operand; the four wrappers below charge before computing.
     */
    private void rational(ExactRational a, ExactRational b) {
        budget.operation(PlanningBudget.Operation.RATIONAL, Math.max(
                Math.max(a.numerator().bitLength(),
                        a.denominator().bitLength()),
                Math.max(b.numerator().bitLength(),
                        b.denominator().bitLength())));
    }

    private ExactRational add(ExactRational a, ExactRational b) {
        rational(a, b);
        return a.add(b);
    }

    private ExactRational subtract(ExactRational a, ExactRational b) {
        rational(a, b);
        return a.subtract(b);
    }

    private ExactRational multiply(ExactRational a, ExactRational b) {
        rational(a, b);
        return a.multiply(b);
    }

    private ExactRational divide(ExactRational a, ExactRational b) {
        rational(a, b);
        return a.divide(b);
    }

    BigInteger[] counts() {
        return counts;
    }

    long work() {
        return work;
    }

    /**
     * Sum of direction-phase calls and tree nodes visited, which only grows during the search.
     */
    long progress() {
        return prepared + geometry + nodes;
    }

    /**
     * Drops the scratch arrays and releases the reservation; setting complete makes later step
     * calls return true without touching the dropped arrays, while counts and work stay readable.
     */
    @Override
    public void close() {
        projections = null;
        residual = null;
        halfWidths = null;
        normValues = null;
        distances = null;
        centerValues = null;
        projectedValues = null;
        offsets = null;
        reach = null;
        orthogonal = null;
        muValues = null;
        rightValues = null;
        leftValues = null;
        values = null;
        budget.release(memory);
        memory = 0L;
        complete = true;
    }
}
