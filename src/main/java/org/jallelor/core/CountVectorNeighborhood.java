/*
 * Searches for an integer count vector inside box bounds that meets every upper-bounded linear
 * row, as a resumable continuation charging all its work to a shared planning budget. Plain mode
 * first rounds a relaxed LP point obtained in granted slices; centered mode instead starts from
 * box midpoints pushed inside violated rows. When rounding fails, each attempt fixes most
 * variables at rounded values, projects the rows onto a few free variables and steps a lattice
 * enumerator over that small box, then checks its result against the full rows. Callers repeat
 * step() until completion or pause, read counts(), and finally call close() to release the
 * reservation.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/** Bounded rounding/local search around and inside the rational LP envelope. */
final class CountVectorNeighborhood implements CountContinuation {
    /**
     * Work allowance for one repair attempt, measured from trialStarted; past it the attempt is
     * abandoned and the next one begins.
     */
    private static final long REPAIR_WORK = 768L * 1024L;
    private final List<ExactLinearProgram.Constraint> rows; private final BigInteger[] lower, upper;
    private final PlanningBudget budget; private final boolean centered; private final CountLpHint.Session relaxation = new CountLpHint.Session();
    /**
     * point is the relaxed or centered real point, seed the rounded full vector, free maps lattice
     * columns back to variable indexes, and counts is set only after a vector passed valid().
     */
    private final long maximumWork; private CountAffineLattice repair; private double[] point; private BigInteger[] seed, counts; private int[] free;
    /**
     * work sums the budget's thread work across step calls, until is the pause deadline for the
     * current quantum, and lpWork counts relaxation work only.
     */
    private long memory, work, until, lpWork, trialStarted, completedProgress; private int attempt, centerSweep, centerRow;
    private boolean centerReady, complete, paused;

    static CountVectorNeighborhood create(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower,
            BigInteger[] upper, PlanningBudget budget, long quantum) { return create(rows, lower, upper, budget, quantum, false); }
    static CountVectorNeighborhood centered(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower,
            BigInteger[] upper, PlanningBudget budget, long quantum) { return create(rows, lower, upper, budget, quantum, true); }
    private static CountVectorNeighborhood create(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower,
            BigInteger[] upper, PlanningBudget budget, long quantum, boolean centered) {
        // Only mid-sized problems are taken: 33 to 128 variables, at most 20 rows, nonnegative
        // lower bounds, finite upper bounds and 30-bit limits; null tells the caller to use
        // another method.
        if (lower.length <= 32 || lower.length > 128 || upper.length != lower.length
                || rows.size() > 20 || quantum <= 0 || budget.remainingWork() < 32_768L) return null;
        long width = 0; for (var row : rows) { budget.check(); width += row.terms().size(); }
        if (width > 2560L) return null;
        for (int i = 0; i < lower.length; i++) {
            budget.check();
            if (upper[i] == null || lower[i].signum() < 0 || lower[i].bitLength() > 30
                    || upper[i].bitLength() > 30 || lower[i].compareTo(upper[i]) > 0) return null;
        }
        // Example: 64 variables and 1000 row terms reserve 8192 + 24576 + 384000 = 416768 units. A
        // throwing constructor releases it here; otherwise close() does.
        long needed = 8L*1024 + 384L*lower.length + 384L*width;
        if (!budget.tryReserve(needed)) return null;
        try { return new CountVectorNeighborhood(rows, lower, upper, budget, quantum, needed, centered); }
        catch (RuntimeException | Error e) { budget.release(needed); throw e; }
    }

    private CountVectorNeighborhood(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower, BigInteger[] upper,
            PlanningBudget budget, long quantum, long memory, boolean centered) {
        this.rows = rows; this.lower = lower; this.upper = upper; this.budget = budget; this.centered = centered;
        // The search may use at most an eighth of the remaining budget, capped at 2,359,296 units.
        this.memory = memory; maximumWork = Math.min(2_359_296L, budget.remainingWork() / 8); until = CountContinuation.deadline(0, quantum, budget);
    }

    /**
     * Returns true on both completion and pause, which callers tell apart through paused(); the
     * finally block adds each call's thread work to work.
     */
    @Override public boolean step() {
        if (complete || paused) return true;
        budget.checkpoint(); if (work >= maximumWork) return finish("local_limit");
        if (work >= until) { paused = true; return true; }
        long before = budget.threadWork(); try {
            budget.check();
        // Centered mode fills point itself, so the relaxation branch below is never entered in
        // that mode.
        if (centered && !centerReady) return center();
        if (point == null) {
            if (lpWork >= 256L * 1024) return finish("relaxation_limit");
            // Relaxation work is capped at 256K units in total and granted in slices of at most
            // 32K; a slice under 1024 is not started.
            long grant = Math.min(32L * 1024, Math.min(256L * 1024 - lpWork, maximumWork - work));
            if (grant < 1024) return finish("relaxation_limit");
            CountLpHint.Attempt attempt = new CountLpHint.Attempt();
            long lpBefore = budget.threadWork();
            try (CountLpHint.Result hint = relaxation.pending() ? relaxation.resume(grant, attempt)
                    : relaxation.start(rows, lower, upper, budget, grant, attempt)) {
                if (hint == null) {
                    // A null result while the session is still pending and work was spent means
                    // the slice ran out, so returning false lets the next call resume it.
                    if (relaxation.pending() && budget.threadWork() != lpBefore) return false;
                    return finish("no_relaxation");
                }
                point = hint.point.clone(); seed = new BigInteger[point.length];
                for (int i = 0; i < point.length; i++) {
                    budget.check();
                    // A non-finite coordinate, or one more than 1e-5 outside the box, ends the
                    // search; others are rounded to nearest and clamped.
                    if (!Double.isFinite(point[i]) || point[i] < lower[i].doubleValue() - 1e-5
                            || point[i] > upper[i].doubleValue() + 1e-5) return finish("invalid_hint");
                    seed[i] = BigInteger.valueOf(Math.round(point[i])).max(lower[i]).min(upper[i]);
                }
                completedProgress++;
            if (valid(seed)) {
                counts = seed.clone();
                return finish("rounded_candidate");
            }
            // The rounded point broke a row, so the next call moves on to repair.
            return false;
            } finally { lpWork += budget.threadWork() - before; }
        }
        if (repair == null && !beginRepair()) return finish("unsupported_core");
        if (counts != null) return finish("rounded_candidate");
        // A paused enumerator resumes with the least of 32K, the remaining local work and the
        // attempt's remaining REPAIR_WORK, minus what this call already spent; if nothing is left
        // the attempt is dropped below.
        boolean done = repair.step(); if (done && repair.paused()) {
            long child = Math.min(32L * 1024, Math.min(maximumWork - work,
                    REPAIR_WORK - (work - trialStarted))) - (budget.threadWork() - before);
            if (child > 0) { repair.resume(child); return false; }
        } else if (done && repair.counts() != null) {
            BigInteger[] local = repair.counts();
            // The enumerator yields values for free columns only, so they overwrite the fixed seed
            // and the whole vector is rechecked against the original rows.
            for (int i = 0; i < free.length; i++) { budget.check(); seed[free[i]] = local[i]; }
            if (valid(seed)) { counts = seed.clone(); return finish("verified_candidate"); }
        }
        // An unfinished attempt continues while within REPAIR_WORK; a finished attempt without a
        // valid vector falls through to the next one.
        if (!done && (work + budget.threadWork() - before - trialStarted) < REPAIR_WORK) return false;
        completedProgress += repair.progress(); repair.close(); repair = null;
        // Plain mode runs three attempts and centered mode two, each with a fresh repair using
        // another shuffle or free-variable limit.
        if (++attempt != (centered ? 2 : 3)) return false;
        return finish("cores_unresolved");
        } finally { work += budget.threadWork() - before; }
    }

    /**
     * Handles one row per call so the budget can pause between rows. Example: x0 + x1 ≤ 4 at (3,
     * 3) gives activity 6, norm 2 and step -1, moving to (2, 2); clamping into the box can bring
     * violations back, hence up to 64 sweeps.
     */
    private boolean center() {
        if (point == null) {
            point = new double[lower.length];
            for (int i = 0; i < point.length; i++) { budget.check(); point[i] = (lower[i].doubleValue()+upper[i].doubleValue())/2; }
        }
        if (centerSweep == 64 || rows.isEmpty()) { centerReady = true; completedProgress++; return false; }
        var row = rows.get(centerRow); double activity = 0, norm = 0;
        for (var term : row.terms().entrySet()) {
            budget.check();
            if (term.getKey() < 0 || term.getKey() >= point.length) return finish("invalid_center");
            double a = term.getValue().doubleValue(); activity += a * point[term.getKey()]; norm += a * a;
        }
        double limit = row.upper().doubleValue();
        if (!Double.isFinite(activity) || !Double.isFinite(norm) || !Double.isFinite(limit)) return finish("invalid_center");
        if (activity > limit && norm > 0) {
            double step = (limit - activity) / norm;
            for (var term : row.terms().entrySet()) { budget.check(); int i = term.getKey(); point[i] = Math.max(lower[i].doubleValue(),
                    Math.min(upper[i].doubleValue(), point[i] + step * term.getValue().doubleValue())); }
        }
        if (++centerRow == rows.size()) { centerRow = 0; centerSweep++; }
        return false;
    }

    private boolean beginRepair() {
        ArrayList<Integer> ordered = new ArrayList<>(); seed = new BigInteger[lower.length];
        // Fixed seeds make the jitter and shuffles repeat identically between runs.
        Random jitter = centered ? new Random(172_937L) : null;
        for (int i = 0; i < lower.length; i++) {
            budget.check();
            // Centered attempt 0 uses randomized rounding, floor(x + u) with u uniform in [0, 1);
            // later attempts round to nearest.
            long base = centered && attempt == 0 ? (long)Math.floor(point[i] + jitter.nextDouble())
                    : Math.round(point[i]);
            seed[i] = BigInteger.valueOf(base).max(lower[i]).min(upper[i]);
            if (!lower[i].equals(upper[i])) ordered.add(i);
        }
        // In centered mode a seed already meeting every row is taken directly, without a lattice
        // search.
        if (centered && valid(seed)) { counts = seed.clone(); return true; }
        // Seed offsets: centered attempts 0 and 1 add 1 and 0, plain attempts 0, 1 and 2 add 0, 1
        // and 0, so plain attempts 0 and 2 share an order and differ only in the free limit.
        Random random = new Random(731_243L + (centered ? 1-attempt : attempt == 2 ? 0 : attempt)); for (int i = ordered.size(); i > 1; i--) {
            budget.check();
            Collections.swap(ordered, i - 1, random.nextInt(i));
        }
        // The stable sort moves variables with fractional relaxed values to the front so they are
        // freed first.
        if (!centered) ordered.sort(Comparator.comparingInt(i -> { budget.check(); return fractional(i) ? 0 : 1; }));
        long fractional = 0; for (int i : ordered) { budget.check(); if (!centered && fractional(i)) fractional++; }
        int maximum = centered ? (attempt == 0 ? 32 : 28) : (attempt == 2 ? 28 : 24);
        // Failing here ends the whole search through unsupported_core, not just this attempt.
        if (ordered.size() < 2 || fractional > maximum) return false;
        // The first maximum candidates become free, sorted so lattice columns follow variable
        // order.
        free = ordered.stream().limit(maximum).sorted().mapToInt(Integer::intValue).toArray();
        int[] column = new int[lower.length]; Arrays.fill(column, -1); BigInteger[] l = new BigInteger[free.length], u = new BigInteger[free.length];
        for (int i = 0; i < free.length; i++) { budget.check(); int v = free[i]; column[v] = i; l[i] = lower[v]; u[i] = upper[v]; }
        ArrayList<ExactLinearProgram.Constraint> projected = new ArrayList<>();
        for (var row : rows) {
            BigInteger rhs = row.upper();
            TreeMap<Integer, BigInteger> terms = new TreeMap<>();
            for (var term : row.terms().entrySet()) { budget.check(); int v = term.getKey(); BigInteger a = term.getValue();
                // Fixed variables move into the right-hand side as coefficient times seed; for
                // example 2x + 3y ≤ 10 with y fixed at 2 becomes 2x ≤ 4.
                if (column[v] >= 0) terms.put(column[v], a);
                else { budget.operation(PlanningBudget.Operation.INTEGER, Math.max(rhs.bitLength(), a.bitLength() + seed[v].bitLength())); rhs = rhs.subtract(a.multiply(seed[v])); }
            }
            projected.add(new ExactLinearProgram.Constraint(terms, rhs));
        }
        trialStarted = work;
        repair = new CountAffineLattice(projected, l, u, budget, 32L*1024).retained().enumerateBox();
        budget.note("count_vector_neighborhood", "attempt=" + attempt + "; variables=" + lower.length
                + "; free=" + free.length + "; centered=" + centered);
        return true;
    }

    private boolean fractional(int index) { return Math.abs(point[index] - Math.rint(point[index])) > 1e-6; }
    /**
     * Checks box bounds first, then each row's exact sum against its upper limit, charging each
     * product's bit size to the budget.
     */
    private boolean valid(BigInteger[] value) {
        for (int i = 0; i < value.length; i++) { budget.check();
            if (value[i].compareTo(lower[i]) < 0 || value[i].compareTo(upper[i]) > 0) return false;
        }
        for (var row : rows) { BigInteger sum = BigInteger.ZERO; for (var term : row.terms().entrySet()) { budget.check();
            BigInteger p = term.getValue(); BigInteger x = value[term.getKey()]; budget.operation(PlanningBudget.Operation.INTEGER, Math.max(sum.bitLength(), p.bitLength() + x.bitLength())); sum = sum.add(p.multiply(x)); }
                if (sum.compareTo(row.upper()) > 0) return false;
        }
        return true;
    }

    /**
     * Always returns true so step callers see completion; the reported attempts are capped at the
     * mode's limit.
     */
    private boolean finish(String reason) {
        complete = true; paused = false;
        budget.note("count_vector_neighborhood", reason + "; work=" + work
                + "; attempts=" + Math.min(attempt + 1, centered ? 2 : 3) + "; centered=" + centered);
        return true;
    }
    @Override public boolean paused() { return paused; }
    boolean isCentered() { return centered; }
    /**
     * The deadline is measured from work already done, so each quantum extends the allowance
     * rather than resetting it.
     */
    @Override public void resume(long quantum) { until=CountContinuation.deadline(work,quantum,budget); paused=false; }
    @Override public BigInteger[] counts() { return counts == null ? null : counts.clone(); }
    @Override public long work() { return work; }
    /**
     * Adds the live enumerator's progress so the value grows during a repair.
     */
    @Override public long progress() { return completedProgress + (repair == null ? 0 : repair.progress()); }
    @Override public boolean matches(List<ExactLinearProgram.Constraint> other, BigInteger[] low, BigInteger[] high) {
        // Compares by value, so the same rows and bounds match even in other array instances.
        return rows.equals(other) && Arrays.equals(lower, low) && Arrays.equals(upper, high);
    }
    /**
     * Zeroing memory makes a second close release nothing more.
     */
    @Override public void close() { relaxation.close();
        if (repair != null) { completedProgress += repair.progress(); repair.close(); repair = null; }
        budget.release(memory); memory = 0; complete = true; paused = false; }
}
