package org.jallelor.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Integer points of the equality lattice inside the box. Fixed variables are folded into the rows,
 * and row pairs that are exact negations with opposite uppers form the equalities. Column Hermite
 * reduction gives a particular point and a basis of their integer kernel, which is LLL-reduced.
 * The candidate search starts at lattice points near target points of the box, the centre first,
 * and moves along the reduced basis vectors to reduce the excess over the box and the rows; the
 * neighbours of every point found are further candidates. Once its targets are spent,
 * enumerateBox() adds an exhaustive search of the box (CountLatticeEnumeration), which costs far
 * more than the walks where they succeed.
 */
final class CountAffineLattice implements AutoCloseable {
    /** Work done per step call before it returns. */
    private static final long SLICE = 4_096L;
    /** Entries wider than this end the reduction without a result. */
    private static final int MAX_BITS = 1_024;
    /** Targets besides the centre before any widening. */
    private static final int FIRST_TARGETS = 4;
    private static final long SEED = 0x5EED_1A77L;

    private enum Phase { FOLD, HERMITE, REDUCE, SHAPE, CANDIDATES, BOX, IDLE, DONE }

    private final List<ExactLinearProgram.Constraint> rows;
    private final BigInteger[] lower;
    private final BigInteger[] upper;
    private final PlanningBudget budget;
    private Phase phase = Phase.FOLD;

    // The folded problem over the free variables.
    private int[] free;
    private BigInteger[] low;
    private BigInteger[] high;
    private int[][] rowVariables;
    private BigInteger[][] rowCoefficients;
    private BigInteger[] rowUpper;
    private List<ExactLinearProgram.Constraint> folded;
    private BigInteger[][] equalities;
    private BigInteger[] targets;

    // Column Hermite reduction: column j of the equalities and of the unimodular transform.
    private BigInteger[][] columns;
    private BigInteger[][] transform;
    private int[] pivots;
    private int hermiteRow;
    private int rank;
    private int cursor = -1;
    private boolean dirty;

    // The lattice and its integral LLL state (determinants dd, scaled coefficients lambda).
    private BigInteger[] point;
    private List<BigInteger[]> basis;
    private BigInteger[] dd;
    private BigInteger[][] lambda;
    private int reduced;
    private int known;
    private boolean sized;
    private int shaped;
    private double[][] orthogonal;
    private double[] lengths;
    private int[][] moveCoordinates;
    private BigInteger[][] moveValues;
    private int[][] moveRows;
    private BigInteger[][] moveDeltas;

    // Searches.
    private boolean box;
    private boolean boxRun;
    private boolean boxMissed;
    private CountLatticeEnumeration enumeration;
    private final List<double[]> aims = new ArrayList<>();
    private int aim;
    private int widenings;
    private BigInteger[] walk;
    private BigInteger[] walkActivity;
    private BigInteger walkExcess;
    private BigInteger bestExcess;
    private long[] tabu;
    private long iteration;
    private long sinceBest;
    private final Set<List<BigInteger>> seen = new HashSet<>();
    private final ArrayDeque<BigInteger[][]> frontier = new ArrayDeque<>();
    private int neighbour;

    private boolean retained;
    private boolean paused;
    private BigInteger[] counts;
    private long memory;
    private long work;
    private long deadline;
    private long units;

    CountAffineLattice(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower,
            BigInteger[] upper, PlanningBudget budget, long quantum) {
        this.rows = rows;
        this.lower = lower.clone();
        this.upper = upper.clone();
        this.budget = budget;
        this.deadline = quantum;
        long terms = 0;
        boolean supported = upper.length == lower.length;
        for (int i = 0; i < lower.length && supported; i++) {
            supported = lower[i] != null && upper[i] != null
                    && Math.max(lower[i].bitLength(), upper[i].bitLength()) <= MAX_BITS;
        }
        for (ExactLinearProgram.Constraint row : rows) {
            terms += row.terms().size();
            for (int id : row.terms().keySet()) supported &= id >= 0 && id < lower.length;
        }
        // The transform holds n x n entries. For example, 10 variables and 4 rows of 10 terms
        // reserve 8,192 + 4,800 + 3,840 + 256 = 17,088 bytes.
        long bytes = 8_192L + 48L * lower.length * lower.length + 96L * terms + 64L * rows.size();
        // An unbounded box or a refused reservation ends the search at once without a point; this
        // proves nothing.
        if (!supported || !budget.tryReserve(bytes)) {
            phase = Phase.DONE;
            boxMissed = true;
            return;
        }
        memory = bytes;
    }

    /** Keeps the search when a step returns, so it can pause and yield further candidates. */
    CountAffineLattice retained() {
        retained = true;
        return this;
    }

    /** Searches the whole box exhaustively once the candidate search has spent its targets. */
    CountAffineLattice enumerateBox() {
        box = true;
        return this;
    }

    /** True once the box search ended without a point, including when it could not run. */
    boolean boxSearchMissed() {
        return box && boxMissed;
    }

    /**
     * Drops the current candidate and returns whether the search may still produce a different
     * one; the next steps look for it.
     */
    boolean nextCandidate() {
        counts = null;
        if (phase == Phase.DONE || phase == Phase.IDLE) return false;
        return phase != Phase.CANDIDATES || walk != null || !frontier.isEmpty() || aim < aims.size()
                || box && !boxRun;
    }

    /** Adds target points spread over the box, so an exhausted search can go on. */
    void widenAlternativeTargets() {
        if (phase == Phase.DONE) return;
        widenings++;
        if (phase.compareTo(Phase.CANDIDATES) >= 0) {
            addTargets(FIRST_TARGETS << Math.min(widenings, 6), SEED + widenings);
            if (phase == Phase.IDLE && aim < aims.size()) phase = Phase.CANDIDATES;
        }
    }

    /**
     * Does up to one slice of work. Returns true once a candidate is held (counts()), the search
     * is exhausted or ended (counts() null), or it paused.
     */
    boolean step() {
        if (paused || counts != null || phase == Phase.IDLE || phase == Phase.DONE) return true;
        long before = budget.threadWork();
        try {
            budget.checkpoint();
            while (true) {
                long spent = budget.threadWork() - before;
                if (work + spent >= deadline) {
                    if (retained) {
                        paused = true;
                    } else {
                        // Without retained() a spent quantum ends the search.
                        end();
                    }
                    return true;
                }
                if (spent >= SLICE) return false;
                units++;
                boolean stop = switch (phase) {
                    case FOLD -> fold();
                    case HERMITE -> hermite();
                    case REDUCE -> reduce();
                    case SHAPE -> shape();
                    case BOX -> searchBox();
                    case CANDIDATES -> searchCandidates();
                    case IDLE, DONE -> true;
                };
                if (stop) {
                    if (!retained && phase != Phase.DONE) end();
                    return true;
                }
            }
        } catch (ExactRational.PrecisionLimit refusal) {
            // Precision exhaustion ends the search without a result.
            end();
            return true;
        } finally {
            work += budget.threadWork() - before;
        }
    }

    boolean paused() {
        return paused;
    }

    /** Grants quantum more work, counted from now. */
    void resume(long quantum) {
        if (!paused) throw new IllegalStateException("Lattice search is not paused");
        paused = false;
        deadline = quantum > Long.MAX_VALUE - work ? Long.MAX_VALUE : work + quantum;
    }

    BigInteger[] counts() {
        return counts == null ? null : counts.clone();
    }

    /** Finished units of every stage, including the box enumeration's. */
    long progress() {
        return units + (enumeration == null ? 0L : enumeration.progress());
    }

    // Setup.

    /** Folds fixed variables into the rows and collects the equalities. */
    private boolean fold() {
        int n = lower.length;
        int[] column = new int[n];
        List<Integer> open = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            budget.check();
            int order = lower[i].compareTo(upper[i]);
            if (order > 0) return noPoint();
            column[i] = order < 0 ? open.size() : -1;
            if (order < 0) open.add(i);
        }
        free = open.stream().mapToInt(Integer::intValue).toArray();
        int size = free.length;
        low = new BigInteger[size];
        high = new BigInteger[size];
        for (int k = 0; k < size; k++) {
            low[k] = lower[free[k]];
            high[k] = upper[free[k]];
        }
        folded = new ArrayList<>();
        for (ExactLinearProgram.Constraint row : rows) {
            BigInteger rhs = row.upper();
            TreeMap<Integer, BigInteger> terms = new TreeMap<>();
            for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
                budget.check();
                int i = term.getKey();
                BigInteger a = term.getValue();
                if (column[i] >= 0) {
                    if (a.signum() != 0) terms.put(column[i], a);
                } else {
                    integer(rhs, a, lower[i]);
                    rhs = rhs.subtract(a.multiply(lower[i]));
                }
            }
            // A row without free terms reads 0 <= rhs.
            if (terms.isEmpty()) {
                if (rhs.signum() < 0) return noPoint();
                continue;
            }
            folded.add(new ExactLinearProgram.Constraint(terms, rhs));
        }
        rowVariables = new int[folded.size()][];
        rowCoefficients = new BigInteger[folded.size()][];
        rowUpper = new BigInteger[folded.size()];
        // The same pairing rule as CountEqualitySupport: the tightest row of each set of terms
        // pairs with the tightest row of the negated terms when their uppers are opposite.
        HashMap<Map<Integer, BigInteger>, Integer> tightest = new HashMap<>();
        for (int r = 0; r < folded.size(); r++) {
            budget.check();
            ExactLinearProgram.Constraint row = folded.get(r);
            rowVariables[r] = row.terms().keySet().stream().mapToInt(Integer::intValue).toArray();
            rowCoefficients[r] = row.terms().values().toArray(BigInteger[]::new);
            rowUpper[r] = row.upper();
            Integer prior = tightest.get(row.terms());
            if (prior == null || row.upper().compareTo(rowUpper[prior]) < 0) tightest.put(row.terms(), r);
        }
        List<Integer> pairs = new ArrayList<>();
        for (int r = 0; r < folded.size(); r++) {
            budget.check();
            TreeMap<Integer, BigInteger> opposite = new TreeMap<>();
            folded.get(r).terms().forEach((id, a) -> opposite.put(id, a.negate()));
            Integer partner = tightest.get(opposite);
            if (tightest.get(folded.get(r).terms()) == r && partner != null && r < partner
                    && rowUpper[partner].equals(rowUpper[r].negate())) {
                pairs.add(r);
            }
        }
        equalities = new BigInteger[pairs.size()][];
        targets = new BigInteger[pairs.size()];
        for (int q = 0; q < pairs.size(); q++) {
            int r = pairs.get(q);
            equalities[q] = new BigInteger[size];
            Arrays.fill(equalities[q], BigInteger.ZERO);
            for (int k = 0; k < rowVariables[r].length; k++) {
                equalities[q][rowVariables[r][k]] = rowCoefficients[r][k];
            }
            targets[q] = rowUpper[r];
        }
        // Column j holds the equalities' coefficients of variable j and column j of the identity.
        columns = new BigInteger[size][equalities.length];
        transform = new BigInteger[size][size];
        for (int j = 0; j < size; j++) {
            budget.check();
            for (int q = 0; q < equalities.length; q++) columns[j][q] = equalities[q][j];
            Arrays.fill(transform[j], BigInteger.ZERO);
            transform[j][j] = BigInteger.ONE;
        }
        pivots = new int[equalities.length];
        phase = Phase.HERMITE;
        return false;
    }

    /**
     * One column operation of the Hermite reduction. Row by row, the smallest nonzero entry among
     * the open columns becomes the pivot and reduces the others, Euclid-like, until it is the
     * only one left; its column then closes.
     */
    private boolean hermite() {
        int size = free.length;
        if (hermiteRow == equalities.length) return particular();
        int q = hermiteRow;
        if (cursor < 0) {
            int best = -1;
            for (int j = rank; j < size; j++) {
                budget.check();
                if (columns[j][q].signum() != 0
                        && (best < 0 || columns[j][q].abs().compareTo(columns[best][q].abs()) < 0)) {
                    best = j;
                }
            }
            if (best < 0) {
                // A row depending on earlier ones is checked when the point is solved.
                pivots[hermiteRow++] = -1;
                return false;
            }
            swapColumns(best, rank);
            cursor = rank + 1;
            dirty = false;
            return false;
        }
        if (cursor < size) {
            int j = cursor++;
            if (columns[j][q].signum() == 0) return false;
            BigInteger factor = nearest(columns[j][q], columns[rank][q]);
            if (!subtract(columns[j], columns[rank], factor)
                    || !subtract(transform[j], transform[rank], factor)) {
                return noPoint();
            }
            dirty |= columns[j][q].signum() != 0;
            return false;
        }
        if (dirty) {
            cursor = -1;
            return false;
        }
        pivots[hermiteRow++] = rank++;
        cursor = -1;
        return false;
    }

    /**
     * Solves the reduced equalities by forward substitution. A non-integral or inconsistent
     * system has no point; otherwise the open columns of the transform are the kernel basis.
     */
    private boolean particular() {
        int size = free.length;
        BigInteger[] y = new BigInteger[size];
        Arrays.fill(y, BigInteger.ZERO);
        for (int q = 0; q < equalities.length; q++) {
            BigInteger rest = targets[q];
            for (int j = 0; j < rank; j++) {
                budget.check();
                integer(rest, columns[j][q], y[j]);
                rest = rest.subtract(columns[j][q].multiply(y[j]));
            }
            if (pivots[q] < 0) {
                if (rest.signum() != 0) return noPoint();
                continue;
            }
            BigInteger[] qr = rest.divideAndRemainder(columns[pivots[q]][q]);
            if (qr[1].signum() != 0) return noPoint();
            y[pivots[q]] = qr[0];
        }
        point = new BigInteger[size];
        Arrays.fill(point, BigInteger.ZERO);
        for (int j = 0; j < rank; j++) {
            for (int i = 0; i < size; i++) {
                budget.check();
                integer(point[i], transform[j][i], y[j]);
                point[i] = point[i].add(transform[j][i].multiply(y[j]));
            }
        }
        basis = new ArrayList<>();
        for (int j = rank; j < size; j++) basis.add(transform[j]);
        columns = null;
        transform = null;
        equalities = null;
        // Only the kernel basis of the transform is kept.
        long spare = 48L * lower.length * lower.length - 48L * size * basis.size();
        budget.release(spare);
        memory -= spare;
        int d = basis.size();
        dd = new BigInteger[d + 1];
        dd[0] = BigInteger.ONE;
        lambda = new BigInteger[d][d];
        known = -1;
        reduced = 0;
        phase = Phase.REDUCE;
        return false;
    }

    /**
     * One stage of integral LLL (delta 3/4) on the kernel basis: the Gram-Schmidt data of a new
     * vector, the size reduction and exchange test of the current one, or its full size
     * reduction.
     */
    private boolean reduce() {
        int d = basis.size();
        if (reduced == d) {
            phase = Phase.SHAPE;
            orthogonal = new double[d][];
            lengths = new double[d];
            moveCoordinates = new int[d][];
            moveValues = new BigInteger[d][];
            moveRows = new int[d][];
            moveDeltas = new BigInteger[d][];
            return false;
        }
        int k = reduced;
        if (k > known) {
            // dd[j + 1] is the product of the first j + 1 squared Gram-Schmidt lengths and
            // lambda[k][j] = dd[j + 1] * mu[k][j], both integers.
            for (int j = 0; j <= k; j++) {
                BigInteger u = dot(basis.get(k), basis.get(j));
                for (int i = 0; i < j; i++) {
                    integer(dd[i + 1], u, lambda[k][i], lambda[j][i]);
                    u = dd[i + 1].multiply(u).subtract(lambda[k][i].multiply(lambda[j][i]))
                            .divide(dd[i]);
                }
                if (j < k) lambda[k][j] = u;
                else dd[k + 1] = u;
            }
            known = k;
            sized = false;
            if (k == 0) reduced = 1;
            return false;
        }
        if (!sized) {
            size(k, k - 1);
            BigInteger left = dd[k + 1].multiply(dd[k - 1]).shiftLeft(2);
            BigInteger right = dd[k].multiply(dd[k]).multiply(BigInteger.valueOf(3))
                    .subtract(lambda[k][k - 1].multiply(lambda[k][k - 1]).shiftLeft(2));
            integer(left, right);
            if (left.compareTo(right) < 0) {
                exchange(k);
                reduced = Math.max(1, k - 1);
                return false;
            }
            sized = true;
            return false;
        }
        for (int l = k - 2; l >= 0; l--) size(k, l);
        if (!fits(basis.get(k))) return noPoint();
        reduced = k + 1;
        sized = false;
        return false;
    }

    /** Subtracts the nearest integer multiple of basis vector l from vector k. */
    private void size(int k, int l) {
        budget.check();
        if (lambda[k][l].shiftLeft(1).abs().compareTo(dd[l + 1]) <= 0) return;
        BigInteger q = nearest(lambda[k][l], dd[l + 1]);
        subtract(basis.get(k), basis.get(l), q);
        lambda[k][l] = lambda[k][l].subtract(q.multiply(dd[l + 1]));
        for (int i = 0; i < l; i++) {
            integer(lambda[k][i], q, lambda[l][i]);
            lambda[k][i] = lambda[k][i].subtract(q.multiply(lambda[l][i]));
        }
    }

    /** Exchanges basis vectors k - 1 and k and updates the integral Gram-Schmidt data. */
    private void exchange(int k) {
        BigInteger[] vector = basis.get(k);
        basis.set(k, basis.get(k - 1));
        basis.set(k - 1, vector);
        for (int j = 0; j < k - 1; j++) {
            BigInteger t = lambda[k][j];
            lambda[k][j] = lambda[k - 1][j];
            lambda[k - 1][j] = t;
        }
        BigInteger l = lambda[k][k - 1];
        BigInteger b = dd[k - 1].multiply(dd[k + 1]).add(l.multiply(l)).divide(dd[k]);
        for (int i = k + 1; i <= known; i++) {
            budget.check();
            BigInteger t = lambda[i][k];
            integer(dd[k + 1], lambda[i][k - 1], l, t, b);
            lambda[i][k] = dd[k + 1].multiply(lambda[i][k - 1]).subtract(l.multiply(t)).divide(dd[k]);
            lambda[i][k - 1] = b.multiply(t).add(l.multiply(lambda[i][k])).divide(dd[k + 1]);
        }
        dd[k] = b;
    }

    /**
     * Prepares basis vector j for the candidate search: its Gram-Schmidt vector as doubles, its
     * nonzero coordinates and its effect on every row.
     */
    private boolean shape() {
        int d = basis.size();
        if (shaped == d) {
            phase = Phase.CANDIDATES;
            addTargets(FIRST_TARGETS, SEED);
            // The particular point moves to the lattice point nearest the box centre, so that the
            // enumeration's coefficients stay small.
            BigInteger[] centre = closest(aims.get(0), point);
            if (centre != null) point = centre;
            // Widenings asked for during the setup add their targets now.
            for (int w = 1; w <= widenings; w++) addTargets(FIRST_TARGETS << Math.min(w, 6), SEED + w);
            return false;
        }
        int j = shaped++;
        int size = free.length;
        BigInteger[] vector = basis.get(j);
        lengths[j] = ratio(dd[j + 1], dd[j]);
        orthogonal[j] = new double[size];
        for (int i = 0; i < size; i++) {
            budget.check();
            double value = vector[i].doubleValue();
            for (int l = 0; l < j; l++) {
                value -= ratio(lambda[j][l], dd[l + 1]) * orthogonal[l][i];
            }
            orthogonal[j][i] = value;
        }
        List<Integer> coordinates = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (vector[i].signum() != 0) coordinates.add(i);
        }
        moveCoordinates[j] = coordinates.stream().mapToInt(Integer::intValue).toArray();
        moveValues[j] = new BigInteger[moveCoordinates[j].length];
        for (int c = 0; c < moveCoordinates[j].length; c++) {
            moveValues[j][c] = vector[moveCoordinates[j][c]];
        }
        List<Integer> touched = new ArrayList<>();
        List<BigInteger> deltas = new ArrayList<>();
        for (int r = 0; r < rowVariables.length; r++) {
            BigInteger delta = BigInteger.ZERO;
            for (int k = 0; k < rowVariables[r].length; k++) {
                budget.check();
                BigInteger b = vector[rowVariables[r][k]];
                if (b.signum() == 0) continue;
                integer(delta, rowCoefficients[r][k], b);
                delta = delta.add(rowCoefficients[r][k].multiply(b));
            }
            if (delta.signum() != 0) {
                touched.add(r);
                deltas.add(delta);
            }
        }
        moveRows[j] = touched.stream().mapToInt(Integer::intValue).toArray();
        moveDeltas[j] = deltas.toArray(BigInteger[]::new);
        return false;
    }

    // Box search.

    /**
     * Kernels of size 0 and 1 are solved exactly; sizes 2 to 48 are enumerated by
     * CountLatticeEnumeration, one of its steps per call.
     */
    private boolean searchBox() {
        int d = basis.size();
        if (d <= 1) {
            BigInteger[] found = d == 0 ? point : line();
            if (found != null && excess(found, activities(found)).signum() != 0) found = null;
            // An exact miss leaves nothing for the candidate search.
            if (found == null) aim = aims.size();
            return boxFound(found);
        }
        if (enumeration == null) {
            ExactRational[][] mu = new ExactRational[d][d];
            ExactRational[] norms = new ExactRational[d];
            for (int j = 0; j < d; j++) {
                budget.check();
                norms[j] = new ExactRational(dd[j + 1], dd[j]);
                for (int l = 0; l < j; l++) mu[j][l] = new ExactRational(lambda[j][l], dd[l + 1]);
            }
            List<BigInteger[]> vectors = new ArrayList<>();
            for (BigInteger[] vector : basis) vectors.add(vector.clone());
            // Past 48 vectors the enumeration starts complete, which counts as a miss.
            enumeration = new CountLatticeEnumeration(folded, low, high, point.clone(), vectors, mu,
                    norms, budget);
        }
        if (!enumeration.step()) return false;
        BigInteger[] found = enumeration.counts();
        units += enumeration.progress();
        enumeration.close();
        enumeration = null;
        return boxFound(found);
    }

    /** Ends the box search; a point the walks already offered is not offered again. */
    private boolean boxFound(BigInteger[] found) {
        boxRun = true;
        boxMissed = found == null;
        phase = Phase.CANDIDATES;
        return found != null && !seen.contains(List.of(found)) && offer(found);
    }

    /**
     * The point of a one-vector lattice nearest the box centre among those inside the box and
     * every row, or null when the interval of multiples is empty.
     */
    private BigInteger[] line() {
        BigInteger[] vector = basis.get(0);
        BigInteger from = null;
        BigInteger to = null;
        List<BigInteger[]> limits = new ArrayList<>();
        // Each limit reads c * t <= rest, from the box on both sides and from every row.
        for (int i = 0; i < vector.length; i++) {
            limits.add(new BigInteger[] {vector[i], high[i].subtract(point[i])});
            limits.add(new BigInteger[] {vector[i].negate(), point[i].subtract(low[i])});
        }
        BigInteger[] activity = activities(point);
        for (int r = 0; r < rowVariables.length; r++) {
            BigInteger c = BigInteger.ZERO;
            for (int k = 0; k < rowVariables[r].length; k++) {
                budget.check();
                c = c.add(rowCoefficients[r][k].multiply(vector[rowVariables[r][k]]));
            }
            limits.add(new BigInteger[] {c, rowUpper[r].subtract(activity[r])});
        }
        for (BigInteger[] limit : limits) {
            budget.check();
            integer(limit);
            if (limit[0].signum() > 0) {
                BigInteger bound = floor(limit[1], limit[0]);
                to = to == null ? bound : to.min(bound);
            } else if (limit[0].signum() < 0) {
                BigInteger bound = floor(limit[1], limit[0].negate()).negate();
                from = from == null ? bound : from.max(bound);
            } else if (limit[1].signum() < 0) {
                return null;
            }
        }
        if (from == null || to == null || from.compareTo(to) > 0) return null;
        double[] centre = aims.get(0);
        double along = 0;
        double norm = 0;
        for (int i = 0; i < vector.length; i++) {
            double b = vector[i].doubleValue();
            along += (centre[i] - point[i].doubleValue()) * b;
            norm += b * b;
        }
        BigInteger t = BigInteger.valueOf(Math.round(along / norm)).max(from).min(to);
        return plus(point, vector, t);
    }

    // Candidate search.

    /**
     * One unit of the candidate search: a neighbour of a point already found, one move of the
     * walk from the current target, or the start of the walk from the next target.
     */
    private boolean searchCandidates() {
        int d = basis.size();
        if (!frontier.isEmpty() && d > 0) {
            BigInteger[][] origin = frontier.peekFirst();
            int move = neighbour++;
            if (neighbour == 2 * d) {
                frontier.pollFirst();
                neighbour = 0;
            }
            int j = move >> 1;
            BigInteger sign = (move & 1) == 0 ? BigInteger.ONE : BigInteger.ONE.negate();
            if (change(origin[0], origin[1], j, sign).signum() == 0) {
                BigInteger[] next = plus(origin[0], basis.get(j), sign);
                if (!seen.contains(List.of(next))) return offer(next);
            }
            return false;
        }
        frontier.clear();
        if (walk != null) return walkStep();
        if (aim < aims.size()) {
            startWalk(aims.get(aim++));
            return false;
        }
        if (box && !boxRun) {
            phase = Phase.BOX;
            return false;
        }
        phase = Phase.IDLE;
        return true;
    }

    /** Starts a walk at the lattice point nearest the target. */
    private void startWalk(double[] target) {
        BigInteger[] x = closest(target, point);
        if (x == null) return;
        walk = x;
        walkActivity = activities(x);
        walkExcess = excess(x, walkActivity);
        bestExcess = walkExcess;
        tabu = new long[2 * basis.size()];
        iteration = 0;
        sinceBest = 0;
    }

    /**
     * The lattice point Babai's nearest plane rounding gives for the target, starting from x.
     * Each pass gains the precision of a double, so passes repeat until the point stays put.
     * Null when the doubles overflow.
     */
    private BigInteger[] closest(double[] target, BigInteger[] x) {
        int d = basis.size();
        int size = free.length;
        for (int pass = 0; pass < 64; pass++) {
            double[] rest = new double[size];
            for (int i = 0; i < size; i++) rest[i] = target[i] - x[i].doubleValue();
            BigInteger[] next = x;
            for (int j = d - 1; j >= 0; j--) {
                double along = 0;
                for (int i = 0; i < size; i++) {
                    budget.check();
                    along += rest[i] * orthogonal[j][i];
                }
                double c = Math.rint(along / lengths[j]);
                if (!Double.isFinite(c)) return null;
                if (c == 0) continue;
                BigInteger[] vector = basis.get(j);
                for (int i = 0; i < size; i++) rest[i] -= c * vector[i].doubleValue();
                // A rounded double is an integer, so the conversion is exact.
                next = plus(next, vector, new BigDecimal(c).toBigInteger());
            }
            if (next == x) return x;
            x = next;
        }
        return x;
    }

    /**
     * One move of the walk: the best move along a basis vector that does not undo a recent one.
     * A point without excess is offered; the walk ends there, or after 2d + 8 moves without a
     * new best.
     */
    private boolean walkStep() {
        int d = basis.size();
        if (walkExcess.signum() == 0 || d == 0 || sinceBest > 2L * d + 8) {
            BigInteger[] found = walkExcess.signum() == 0 ? walk : null;
            walk = null;
            walkActivity = null;
            return found != null && !seen.contains(List.of(found)) && offer(found);
        }
        iteration++;
        int best = -1;
        BigInteger bestChange = null;
        for (int move = 0; move < 2 * d; move++) {
            BigInteger sign = (move & 1) == 0 ? BigInteger.ONE : BigInteger.ONE.negate();
            BigInteger delta = change(walk, walkActivity, move >> 1, sign);
            // A tabu move is still taken when it removes all excess.
            boolean allowed = tabu[move] < iteration || walkExcess.add(delta).signum() == 0;
            if (allowed && (best < 0 || delta.compareTo(bestChange) < 0)) {
                best = move;
                bestChange = delta;
            }
        }
        if (best < 0) {
            sinceBest = Long.MAX_VALUE;
            return false;
        }
        int j = best >> 1;
        BigInteger sign = (best & 1) == 0 ? BigInteger.ONE : BigInteger.ONE.negate();
        walk = plus(walk, basis.get(j), sign);
        for (int r = 0; r < moveRows[j].length; r++) {
            walkActivity[moveRows[j][r]] = walkActivity[moveRows[j][r]]
                    .add(sign.multiply(moveDeltas[j][r]));
        }
        walkExcess = walkExcess.add(bestChange);
        // The reverse move stays forbidden for a few iterations.
        tabu[best ^ 1] = iteration + Math.min(d, 7);
        if (walkExcess.compareTo(bestExcess) < 0) {
            bestExcess = walkExcess;
            sinceBest = 0;
        } else {
            sinceBest++;
        }
        return false;
    }

    /** The change in excess when sign times basis vector j is added to x. */
    private BigInteger change(BigInteger[] x, BigInteger[] activity, int j, BigInteger sign) {
        BigInteger delta = BigInteger.ZERO;
        for (int c = 0; c < moveCoordinates[j].length; c++) {
            budget.check();
            int i = moveCoordinates[j][c];
            BigInteger moved = x[i].add(sign.multiply(moveValues[j][c]));
            delta = delta.add(outside(moved, low[i], high[i])).subtract(outside(x[i], low[i], high[i]));
        }
        for (int r = 0; r < moveRows[j].length; r++) {
            budget.check();
            int row = moveRows[j][r];
            BigInteger moved = activity[row].add(sign.multiply(moveDeltas[j][r]));
            integer(moved, rowUpper[row]);
            delta = delta.add(moved.subtract(rowUpper[row]).max(BigInteger.ZERO))
                    .subtract(activity[row].subtract(rowUpper[row]).max(BigInteger.ZERO));
        }
        return delta;
    }

    /**
     * Holds a point inside the box and every row as the current candidate and remembers it, so
     * its neighbours are tried next and it is never offered twice.
     */
    private boolean offer(BigInteger[] x) {
        long bytes = 64L + 40L * x.length + 40L * rowVariables.length;
        if (budget.tryReserve(bytes)) {
            memory += bytes;
            seen.add(List.of(x));
            frontier.addLast(new BigInteger[][] {x, activities(x)});
        } else {
            // Without memory to remember it, no further candidate can be told apart from it.
            aim = aims.size();
            walk = null;
        }
        counts = lower.clone();
        for (int k = 0; k < free.length; k++) counts[free[k]] = x[k];
        return true;
    }

    /** Appends target points: the box centre first, then seeded random points of the box. */
    private void addTargets(int count, long seed) {
        int size = free.length;
        if (aims.isEmpty()) {
            double[] centre = new double[size];
            for (int i = 0; i < size; i++) {
                centre[i] = (low[i].doubleValue() + high[i].doubleValue()) / 2;
            }
            aims.add(centre);
        }
        Random random = new Random(seed);
        for (int t = 0; t < count; t++) {
            double[] target = new double[size];
            for (int i = 0; i < size; i++) {
                budget.check();
                double from = low[i].doubleValue();
                target[i] = from + random.nextDouble() * (high[i].doubleValue() - from);
            }
            aims.add(target);
        }
    }

    // Arithmetic.

    private BigInteger[] activities(BigInteger[] x) {
        BigInteger[] activity = new BigInteger[rowVariables.length];
        for (int r = 0; r < rowVariables.length; r++) {
            BigInteger sum = BigInteger.ZERO;
            for (int k = 0; k < rowVariables[r].length; k++) {
                budget.check();
                integer(sum, rowCoefficients[r][k], x[rowVariables[r][k]]);
                sum = sum.add(rowCoefficients[r][k].multiply(x[rowVariables[r][k]]));
            }
            activity[r] = sum;
        }
        return activity;
    }

    /** The total distance of x outside the box plus the total excess of the rows. */
    private BigInteger excess(BigInteger[] x, BigInteger[] activity) {
        BigInteger total = BigInteger.ZERO;
        for (int i = 0; i < x.length; i++) {
            budget.check();
            total = total.add(outside(x[i], low[i], high[i]));
        }
        for (int r = 0; r < activity.length; r++) {
            total = total.add(activity[r].subtract(rowUpper[r]).max(BigInteger.ZERO));
        }
        return total;
    }

    private static BigInteger outside(BigInteger value, BigInteger low, BigInteger high) {
        return value.compareTo(low) < 0 ? low.subtract(value)
                : value.compareTo(high) > 0 ? value.subtract(high) : BigInteger.ZERO;
    }

    private BigInteger[] plus(BigInteger[] x, BigInteger[] vector, BigInteger factor) {
        BigInteger[] result = x.clone();
        for (int i = 0; i < x.length; i++) {
            if (vector[i].signum() == 0) continue;
            budget.check();
            integer(x[i], vector[i], factor);
            result[i] = x[i].add(vector[i].multiply(factor));
        }
        return result;
    }

    /** Subtracts factor times from from target; false once an entry leaves MAX_BITS. */
    private boolean subtract(BigInteger[] target, BigInteger[] from, BigInteger factor) {
        boolean fits = true;
        for (int i = 0; i < target.length; i++) {
            if (from[i].signum() == 0) continue;
            budget.check();
            integer(target[i], from[i], factor);
            target[i] = target[i].subtract(from[i].multiply(factor));
            fits &= target[i].bitLength() <= MAX_BITS;
        }
        return fits;
    }

    private boolean fits(BigInteger[] vector) {
        for (BigInteger value : vector) {
            if (value.bitLength() > MAX_BITS) return false;
        }
        return true;
    }

    private BigInteger dot(BigInteger[] a, BigInteger[] b) {
        BigInteger sum = BigInteger.ZERO;
        for (int i = 0; i < a.length; i++) {
            budget.check();
            if (a[i].signum() == 0 || b[i].signum() == 0) continue;
            integer(sum, a[i], b[i]);
            sum = sum.add(a[i].multiply(b[i]));
        }
        return sum;
    }

    private void swapColumns(int a, int b) {
        BigInteger[] column = columns[a];
        columns[a] = columns[b];
        columns[b] = column;
        column = transform[a];
        transform[a] = transform[b];
        transform[b] = column;
    }

    private void integer(BigInteger... values) {
        int bits = 1;
        for (BigInteger value : values) bits = Math.max(bits, value.bitLength());
        budget.operation(PlanningBudget.Operation.INTEGER, bits);
    }

    /** The integer nearest a / b, halves rounded up. */
    private static BigInteger nearest(BigInteger a, BigInteger b) {
        if (b.signum() < 0) {
            a = a.negate();
            b = b.negate();
        }
        return floor(a.shiftLeft(1).add(b), b.shiftLeft(1));
    }

    /** Rounds a / b toward negative infinity for b > 0. */
    private static BigInteger floor(BigInteger a, BigInteger b) {
        BigInteger[] qr = a.divideAndRemainder(b);
        return qr[1].signum() < 0 ? qr[0].subtract(BigInteger.ONE) : qr[0];
    }

    /** a / b as a double, both scaled down first so that neither overflows. */
    private static double ratio(BigInteger a, BigInteger b) {
        int shift = Math.max(0, Math.max(a.bitLength(), b.bitLength()) - 1_000);
        return a.shiftRight(shift).doubleValue() / b.shiftRight(shift).doubleValue();
    }

    // Endings.

    /**
     * Ends the search without a point: the equalities have none, or numbers grew past MAX_BITS.
     */
    private boolean noPoint() {
        boxMissed = true;
        release();
        return true;
    }

    /** Ends a search: kept counts stay readable, everything else is released. */
    private void end() {
        boxMissed |= box && !boxRun && counts == null;
        release();
    }

    private void release() {
        phase = Phase.DONE;
        paused = false;
        if (enumeration != null) {
            units += enumeration.progress();
            enumeration.close();
            enumeration = null;
        }
        columns = null;
        transform = null;
        lambda = null;
        orthogonal = null;
        walk = null;
        walkActivity = null;
        seen.clear();
        frontier.clear();
        aims.clear();
        budget.release(memory);
        memory = 0L;
    }

    @Override
    public void close() {
        release();
    }
}
