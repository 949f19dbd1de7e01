package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Exact split enumeration. The free variables are split into two halves of balanced enumeration
 * size; every assignment of the smaller half is stored with its row activities, and every
 * assignment of the other half looks for a stored partner that leaves each row within its upper
 * bound. Rows that pair into equalities are matched by exact lookup, other rows by a box query on
 * a CountRangeIndex. Every combination examined without a match proves the problem infeasible.
 */
final class CountMeetInMiddle implements AutoCloseable {
    private static final long MAX_STORED = 65_536;
    private static final long MAX_SCANNED = 1L << 24;
    private static final int UNITS_PER_STEP = 256;

    /**
     * The halves with their domain sizes, the rows kept as matching dimensions with their terms on
     * free variables and their uppers net of the fixed variables, and whether the dimensions are
     * equalities. A row without free terms that fails at once makes the problem infeasible.
     */
    private record Split(int[] stored, long[] storedSizes, long storedCount, int[] scanned, long[] scannedSizes,
            long scannedCount, List<Map<Integer, BigInteger>> terms, BigInteger[] uppers, boolean exact, boolean infeasible) {}

    private final List<ExactLinearProgram.Constraint> rows;
    private final BigInteger[] lower, upper;
    private final PlanningBudget budget;
    private Split split;
    private BigInteger[][] entries;
    private Map<List<BigInteger>, Integer> exact;
    private CountRangeIndex index;
    /** Enumeration state of the half in progress: digits, activities and entries done. */
    private long[] digits;
    private BigInteger[] activity;
    private long done;
    private int phase, cursor = -1;
    private boolean querying;
    private long memory, work, until, progress;
    private boolean retained, paused, complete, infeasible;
    private BigInteger[] counts;

    CountMeetInMiddle(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower, BigInteger[] upper,
            PlanningBudget budget, long quantum) {
        this.rows = rows;
        this.lower = lower.clone();
        this.upper = upper.clone();
        this.budget = budget;
        until = CountContinuation.deadline(0, quantum, budget);
        // Oversized instances, unbounded variables or refused memory end at once, without counts
        // and without a proof.
        split = split(rows, lower, upper, budget);
        if (split == null) {
            complete = true;
            return;
        }
        if (split.infeasible) {
            complete = infeasible = true;
            return;
        }
        // For 4,096 stored entries of 4 dimensions: 4,096 + 4,096 × (160 + 192) = 1,445,888 bytes.
        long bytes = 4_096L + split.storedCount * (160L + 48L * split.uppers.length);
        if (!budget.tryReserve(bytes)) {
            complete = true;
            return;
        }
        memory = bytes;
    }

    /**
     * Estimated work of the whole search in budget units: both enumerations times the dimensions
     * plus the lookups. Zero when the matcher does not apply; saturates at Long.MAX_VALUE.
     */
    static long scoutWork(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower, BigInteger[] upper,
            PlanningBudget budget) {
        Split split = split(rows, lower, upper, budget);
        if (split == null) return 0;
        if (split.infeasible) return 1;
        long dimensions = split.uppers.length;
        // An exact lookup costs a few units, a box query about the depth of the tree per
        // dimension, and a scan without an index every stored entry.
        long lookup = split.exact ? 4
                : indexed(split) ? dimensions * (64 - Long.numberOfLeadingZeros(split.storedCount)) * 4
                : split.storedCount * dimensions;
        long stored = saturated(split.storedCount, dimensions + 4), scanned = saturated(split.scannedCount, dimensions + lookup);
        return stored > Long.MAX_VALUE - scanned ? Long.MAX_VALUE : stored + scanned;
    }

    private static long saturated(long left, long right) {
        return right != 0 && left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
    }

    private static boolean indexed(Split split) {
        return split.storedCount >= 128 && split.uppers.length >= 2 && split.uppers.length <= 64;
    }

    private static Split split(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower, BigInteger[] upper,
            PlanningBudget budget) {
        int n = lower.length;
        List<Integer> free = new ArrayList<>();
        long[] size = new long[n];
        for (int i = 0; i < n; i++) {
            budget.check();
            if (upper[i] == null || upper[i].compareTo(lower[i]) < 0) return null;
            BigInteger width = upper[i].subtract(lower[i]).add(BigInteger.ONE);
            if (width.compareTo(BigInteger.valueOf(MAX_SCANNED)) > 0) return null;
            size[i] = width.longValueExact();
            if (size[i] > 1) free.add(i);
        }
        // Largest domains first, each to the half with the smaller product so far.
        free.sort((a, b) -> Long.compare(size[b], size[a]));
        List<Integer> left = new ArrayList<>(), right = new ArrayList<>();
        long leftCount = 1, rightCount = 1;
        for (int i : free) {
            budget.check();
            if (leftCount <= rightCount) { left.add(i); leftCount = saturated(leftCount, size[i]); }
            else { right.add(i); rightCount = saturated(rightCount, size[i]); }
        }
        boolean swap = leftCount > rightCount;
        List<Integer> stored = swap ? right : left, scanned = swap ? left : right;
        long storedCount = Math.min(leftCount, rightCount), scannedCount = Math.max(leftCount, rightCount);
        if (storedCount > MAX_STORED || scannedCount > MAX_SCANNED) return null;
        boolean[] isFree = new boolean[n];
        for (int i : free) isFree[i] = true;
        List<Map<Integer, BigInteger>> terms = new ArrayList<>();
        List<BigInteger> uppers = new ArrayList<>();
        for (ExactLinearProgram.Constraint row : rows) {
            Map<Integer, BigInteger> kept = new LinkedHashMap<>();
            BigInteger bound = row.upper();
            for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
                budget.check();
                if (term.getValue().signum() == 0) continue;
                if (isFree[term.getKey()]) kept.put(term.getKey(), term.getValue());
                else bound = bound.subtract(term.getValue().multiply(lower[term.getKey()]));
            }
            if (kept.isEmpty()) {
                if (bound.signum() < 0) return new Split(null, null, 0, null, null, 0, null, null, false, true);
                continue;
            }
            terms.add(kept);
            uppers.add(bound);
        }
        // Equalities: every row has a partner with negated terms and the opposite upper. One row
        // of each pair is then a dimension matched exactly.
        boolean exact = true;
        List<Integer> dimensions = new ArrayList<>();
        boolean[] paired = new boolean[terms.size()];
        for (int r = 0; r < terms.size() && exact; r++) {
            if (paired[r]) continue;
            int partner = -1;
            for (int p = r + 1; p < terms.size() && partner < 0; p++) {
                budget.check();
                if (!paired[p] && uppers.get(p).equals(uppers.get(r).negate()) && negated(terms.get(p), terms.get(r))) partner = p;
            }
            if (partner < 0) exact = false;
            else { paired[partner] = true; dimensions.add(r); }
        }
        if (exact) {
            terms = dimensions.stream().map(terms::get).toList();
            uppers = dimensions.stream().map(uppers::get).toList();
        }
        return new Split(ints(stored), sizes(stored, size), storedCount, ints(scanned), sizes(scanned, size), scannedCount,
                terms, uppers.toArray(BigInteger[]::new), exact, false);
    }

    private static boolean negated(Map<Integer, BigInteger> left, Map<Integer, BigInteger> right) {
        if (left.size() != right.size()) return false;
        for (Map.Entry<Integer, BigInteger> term : left.entrySet()) if (!term.getValue().negate().equals(right.get(term.getKey()))) return false;
        return true;
    }

    private static int[] ints(List<Integer> values) {
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    private static long[] sizes(List<Integer> variables, long[] size) {
        return variables.stream().mapToLong(i -> size[i]).toArray();
    }

    /** Keeps the state when the quantum is spent, so the search pauses and can be resumed. */
    CountMeetInMiddle retained() {
        retained = true;
        return this;
    }

    /**
     * Returns true once a match was found, every combination failed, or the quantum was spent;
     * paused() tells the last apart.
     */
    boolean step() {
        if (complete || paused) return true;
        long before = budget.threadWork();
        try {
            for (int unit = 0; unit < UNITS_PER_STEP && !complete; unit++) {
                if (work + budget.threadWork() - before >= until) return stop();
                if (phase == 0) store();
                else if (phase == 1) build();
                else scan();
            }
            return complete;
        } finally {
            work += budget.threadWork() - before;
        }
    }

    /** Stores one assignment of the smaller half with its activities. */
    private void store() {
        if (entries == null) {
            entries = new BigInteger[(int) split.storedCount][];
            if (split.exact) exact = new HashMap<>();
            start(split.stored);
        }
        int entry = (int) done;
        entries[entry] = activity.clone();
        if (exact != null) exact.putIfAbsent(Arrays.asList(entries[entry]), entry);
        progress++;
        if (!increment(split.stored, split.storedSizes)) {
            phase = 1;
            if (exact == null && indexed(split)) index = CountRangeIndex.create(entries.length, split.uppers.length, e -> entries[e], budget, budget::check);
        }
    }

    /** One build step of the range index, when there is one. */
    private void build() {
        if (index == null || index.buildStep()) {
            phase = 2;
            start(split.scanned);
        }
    }

    /**
     * One piece of the lookup for the current assignment of the scanned half; a failed lookup
     * moves to the next assignment, and after the last the problem is infeasible.
     */
    private void scan() {
        BigInteger[] room = new BigInteger[split.uppers.length];
        for (int r = 0; r < room.length; r++) room[r] = split.uppers[r].subtract(activity[r]);
        int match;
        if (exact != null) {
            budget.check();
            Integer found = exact.get(Arrays.asList(room));
            match = found == null ? -1 : found;
        } else if (index != null) {
            if (!querying) {
                index.begin(new BigInteger[room.length], room);
                querying = true;
            }
            if (!index.queryStep()) return;
            querying = false;
            match = index.match();
        } else {
            // Without an index the stored entries are scanned one per unit.
            cursor++;
            if (cursor < entries.length && !fits(entries[cursor], room)) return;
            match = cursor < entries.length ? cursor : -1;
            cursor = -1;
        }
        progress++;
        if (match >= 0) {
            finish(assemble(match));
            return;
        }
        if (!increment(split.scanned, split.scannedSizes)) {
            infeasible = true;
            finish(null);
        }
    }

    private boolean fits(BigInteger[] entry, BigInteger[] room) {
        for (int r = 0; r < room.length; r++) {
            budget.check();
            if (entry[r].compareTo(room[r]) > 0) return false;
        }
        return true;
    }

    /** The full point: fixed variables at their lower bound, stored entry and current digits. */
    private BigInteger[] assemble(int entry) {
        BigInteger[] point = lower.clone();
        long rest = entry;
        for (int k = 0; k < split.stored.length; k++) {
            point[split.stored[k]] = lower[split.stored[k]].add(BigInteger.valueOf(rest % split.storedSizes[k]));
            rest /= split.storedSizes[k];
        }
        for (int k = 0; k < split.scanned.length; k++) point[split.scanned[k]] = lower[split.scanned[k]].add(BigInteger.valueOf(digits[k]));
        for (ExactLinearProgram.Constraint row : rows) {
            BigInteger total = BigInteger.ZERO;
            for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
                budget.check();
                total = total.add(term.getValue().multiply(point[term.getKey()]));
            }
            if (total.compareTo(row.upper()) > 0) throw new IllegalStateException("Invalid split match");
        }
        return point;
    }

    /** Starts an enumeration of half with every variable at its lower bound. */
    private void start(int[] half) {
        digits = new long[half.length];
        done = 0;
        activity = new BigInteger[split.uppers.length];
        for (int r = 0; r < activity.length; r++) {
            activity[r] = BigInteger.ZERO;
            for (int variable : half) {
                budget.check();
                BigInteger a = split.terms.get(r).get(variable);
                if (a != null) activity[r] = activity[r].add(a.multiply(lower[variable]));
            }
        }
    }

    /**
     * Moves to the next assignment like an odometer, the first variable fastest, updating the
     * activities; false after the last.
     */
    private boolean increment(int[] half, long[] sizes) {
        done++;
        for (int k = 0; k < half.length; k++) {
            // A digit that wraps from size - 1 to 0 moves its activities back by size - 1 steps.
            long change = digits[k] + 1 < sizes[k] ? 1 : 1 - sizes[k];
            digits[k] = change == 1 ? digits[k] + 1 : 0;
            for (int r = 0; r < activity.length; r++) {
                BigInteger a = split.terms.get(r).get(half[k]);
                if (a == null) continue;
                budget.operation(PlanningBudget.Operation.INTEGER, Math.max(a.bitLength(), activity[r].bitLength()) + 64);
                activity[r] = activity[r].add(a.multiply(BigInteger.valueOf(change)));
            }
            if (change == 1) return true;
        }
        return false;
    }

    /** A spent quantum pauses a retained search and ends any other without counts or proof. */
    private boolean stop() {
        if (retained) paused = true;
        else finish(null);
        return true;
    }

    private void finish(BigInteger[] found) {
        complete = true;
        paused = false;
        counts = found;
        budget.note("count_meet_in_middle", "solution=" + (found != null) + "; infeasible=" + infeasible
                + "; stored=" + split.storedCount + "; scanned=" + split.scannedCount + "; exact=" + split.exact
                + "; work=" + work);
        release();
    }

    boolean infeasible() { return infeasible; }

    boolean paused() { return paused; }

    void resume(long quantum) {
        if (!paused) throw new IllegalStateException("Split search is not paused");
        until = CountContinuation.deadline(work, quantum, budget);
        paused = false;
    }

    BigInteger[] counts() { return counts == null ? null : counts.clone(); }

    long progress() { return progress; }

    private void release() {
        if (index != null) index.close();
        index = null;
        entries = null;
        exact = null;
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
