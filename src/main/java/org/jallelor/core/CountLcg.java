package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Lazy clause generation over bounded integer counts. Rows propagate bounds, every bound change
 * keeps its reason, and a conflict is analysed into a learned clause over bound literals
 * [x >= v] and [x <= v], which is then propagated like the rows. Branching splits a domain, low
 * side first; restarts follow the Luby sequence. Over 0/1 variables this is conflict-driven
 * clause learning, which is how CountCdcl runs it.
 */
final class CountLcg implements AutoCloseable {
    /** Bounds wider than this are not recorded, so cyclic propagation cannot run away. */
    private static final int MAX_BITS = 1_024;
    /** Work done per step call before it returns. */
    private static final long SLICE = 4_096L;
    /** Conflicts per unit of the Luby restart sequence. */
    private static final int RESTART_UNIT = 64;
    /** Domains up to this width are branched value by value; wider ones are halved. */
    private static final int VALUE_BRANCHING = 16;
    /** Masks cover at most this many values above the original lower bound. */
    private static final int MASK_WIDTH = 30;
    /** Event kinds; LOW and HIGH are also the sides of a bound literal. */
    private static final byte LOW = 0, HIGH = 1, MASK = 2;
    /** Reason kinds of events and conflicts. */
    private static final byte DECISION = 0, ROW = 1, CLAUSE = 2, SUPPORT = 3, SNAP = 4, EMPTY = 5,
            NONE = -1;
    private static final long EVENT_BYTES = 96L;
    private static final int EVENT_CHUNK = 1_024;

    /**
     * A clause of bound literals: literal k is [variables[k] >= values[k]] for side LOW and
     * [variables[k] <= values[k]] for side HIGH. Literals 0 and 1 are watched.
     */
    private static final class Clause {
        final int[] variables;
        final byte[] sides;
        final BigInteger[] values;
        final long bytes;
        double activity;
        boolean deleted;

        Clause(int[] variables, byte[] sides, BigInteger[] values, long bytes) {
            this.variables = variables;
            this.sides = sides;
            this.values = values;
            this.bytes = bytes;
        }
    }

    private final PlanningBudget budget;
    private final int n;
    private final BigInteger[] rootLow;
    private final BigInteger[] rootHigh;
    private int[][] rowVariables;
    private BigInteger[][] rowCoefficients;
    private BigInteger[] rowUpper;
    private int[][] occurrences;
    private BigInteger[] low;
    private BigInteger[] high;
    private int[] masks;
    private int[] rootMasks;
    /** Latest event per side (LOW, HIGH, MASK) and variable, or -1. */
    private int[][] last;
    private BigInteger[] phases;
    private double[] activity;
    private double activityStep = 1.0;
    private double clauseStep = 1.0;

    private int trail;
    private int capacity;
    private int[] eventVariable;
    private byte[] eventSide;
    private BigInteger[] eventValue;
    private int[] eventMask;
    private int[] eventPrevious;
    private int[] eventLevel;
    private byte[] reasonKind;
    private int[] reasonRef;
    private Clause[] reasonClause;
    private int[] levelStarts = new int[16];
    private int level;
    private int head;

    private ArrayDeque<Integer> rowQueue;
    private boolean[] queued;
    private List<ArrayList<Clause>> watches;
    private final List<Clause> learned = new ArrayList<>();
    private int maximumLearned;

    private byte conflictKind = NONE;
    private int conflictRef;
    private Clause conflictClause;
    private final TreeMap<Integer, BigInteger> pending = new TreeMap<>();

    private CountEqualitySupport support;
    private boolean started;
    private boolean complete;
    private boolean paused;
    private boolean infeasible;
    private BigInteger[] counts;
    private long memory;
    private long work;
    private long deadline;
    private long conflicts;
    private long decisions;
    private long restartConflicts;
    private int restarts;

    CountLcg(List<ExactLinearProgram.Constraint> rows, BigInteger[] lower, BigInteger[] upper,
            PlanningBudget budget, long quantum) {
        this.budget = budget;
        this.n = lower.length;
        this.rootLow = lower.clone();
        this.rootHigh = upper.length == n ? upper.clone() : new BigInteger[n];
        this.deadline = quantum;
        long terms = 0;
        boolean supported = upper.length == n;
        for (int i = 0; i < n && supported; i++) {
            supported = (rootLow[i] == null || rootLow[i].bitLength() <= MAX_BITS)
                    && (rootHigh[i] == null || rootHigh[i].bitLength() <= MAX_BITS);
        }
        for (ExactLinearProgram.Constraint row : rows) {
            terms += row.terms().size();
            for (int id : row.terms().keySet()) {
                supported &= id >= 0 && id < n;
            }
        }
        // Example: 10 variables and 4 rows of 5 terms reserve 4,096 + 2,560 + 1,920 + 384 = 8,960
        // bytes.
        long bytes = 4_096L + 256L * n + 96L * terms + 96L * rows.size();
        // Unsupported input or a refused reservation leaves the search complete without counts,
        // which proves nothing.
        if (!supported || !budget.tryReserve(bytes)) {
            complete = true;
            return;
        }
        memory = bytes;
        rowVariables = new int[rows.size()][];
        rowCoefficients = new BigInteger[rows.size()][];
        rowUpper = new BigInteger[rows.size()];
        int[] degree = new int[n];
        // Row indexes stay as given: the equality support addresses rows by their index.
        for (int r = 0; r < rows.size(); r++) {
            ExactLinearProgram.Constraint row = rows.get(r);
            int size = 0;
            for (BigInteger a : row.terms().values()) {
                if (a.signum() != 0) size++;
            }
            rowVariables[r] = new int[size];
            rowCoefficients[r] = new BigInteger[size];
            rowUpper[r] = row.upper();
            int k = 0;
            for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
                if (term.getValue().signum() == 0) continue;
                rowVariables[r][k] = term.getKey();
                rowCoefficients[r][k++] = term.getValue();
                degree[term.getKey()]++;
            }
        }
        occurrences = new int[n][];
        for (int i = 0; i < n; i++) occurrences[i] = new int[degree[i]];
        Arrays.fill(degree, 0);
        for (int r = 0; r < rowVariables.length; r++) {
            for (int v : rowVariables[r]) occurrences[v][degree[v]++] = r;
        }
        low = rootLow.clone();
        high = rootHigh.clone();
        last = new int[3][n];
        for (int[] side : last) Arrays.fill(side, -1);
        phases = new BigInteger[n];
        activity = new double[n];
        watches = new ArrayList<>(2 * n);
        for (int i = 0; i < 2 * n; i++) watches.add(new ArrayList<>());
        rowQueue = new ArrayDeque<>();
        queued = new boolean[rows.size()];
        maximumLearned = 256 + 4 * n;
    }

    /** Attaches the exact equation propagator, before the first step. */
    void supportEqualities(CountEqualitySupport support) {
        this.support = support;
    }

    /**
     * Switches on value masks anchored at the original lower bounds. Returns false when no
     * support is attached or the mask memory is refused.
     */
    boolean supportDomains() {
        if (support == null || complete || !budget.tryReserve(16L * n)) return false;
        memory += 16L * n;
        masks = new int[n];
        for (int i = 0; i < n; i++) {
            // Untracked variables keep every bit, so no mask ever removes a value of theirs.
            masks[i] = tracked(i) ? (int) ((1L << (width(i) + 1)) - 1) : -1;
        }
        rootMasks = masks.clone();
        return true;
    }

    /** Lets the support propagate its wider equations with masks and wakes their rows. */
    void expandEqualityDomains() {
        if (support == null || queued == null) return;
        support.expandDomains(this::enqueue);
    }

    /** Sets the value tried first for each of the first 64 variables: bit i of seed. */
    void preferPhases(long seed) {
        if (phases == null) return;
        for (int i = 0; i < Math.min(n, Long.SIZE); i++) {
            phases[i] = BigInteger.valueOf((seed >>> i) & 1L);
        }
    }

    /**
     * Does up to one slice of work. Returns true once finished or paused: counts() is then the
     * solution, or null after a proof (infeasible()) or a refusal.
     */
    boolean step() {
        if (complete || paused) return true;
        long before = budget.threadWork();
        try {
            budget.checkpoint();
            if (!started) {
                started = true;
                for (int r = 0; r < rowVariables.length; r++) enqueue(r);
                for (int i = 0; i < n; i++) {
                    budget.check();
                    if (low[i] != null && high[i] != null && low[i].compareTo(high[i]) > 0) {
                        return finish(true);
                    }
                }
            }
            while (!complete) {
                long spent = budget.threadWork() - before;
                if (work + spent >= deadline) {
                    paused = true;
                    return true;
                }
                if (spent >= SLICE) return false;
                if (conflictKind != NONE) {
                    if (!learn()) return complete;
                    continue;
                }
                if (propagate()) continue;
                if (restartConflicts >= luby(restarts) * RESTART_UNIT && level > 0) {
                    restartConflicts = 0;
                    restarts++;
                    backjump(0);
                    continue;
                }
                int variable = branch();
                if (variable >= 0) {
                    decide(variable);
                    continue;
                }
                // Every variable is fixed. The rows are checked once more, since bounds above
                // MAX_BITS are never recorded.
                if (violated()) continue;
                counts = low.clone();
                return finish(false);
            }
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
        if (!paused) throw new IllegalStateException("Integer search is not paused");
        paused = false;
        deadline = quantum > Long.MAX_VALUE - work ? Long.MAX_VALUE : work + quantum;
    }

    BigInteger[] counts() {
        return counts == null ? null : counts.clone();
    }

    /** True only when the search proved that no integer point satisfies the rows. */
    boolean infeasible() {
        return infeasible;
    }

    /** Decisions and conflicts so far. */
    long progress() {
        return decisions + conflicts;
    }

    /**
     * Copies up to masks.length learned clauses over 0/1 variables below size, newest first, as
     * nogoods: masks[c] holds the variables and ones[c] those whose forbidden value is 1.
     */
    int copyBooleanConflicts(int size, long[] masks, long[] ones) {
        int count = 0;
        for (int c = learned.size() - 1; c >= 0 && count < masks.length; c--) {
            Clause clause = learned.get(c);
            long mask = 0L;
            long one = 0L;
            boolean fits = true;
            for (int k = 0; k < clause.variables.length && fits; k++) {
                int v = clause.variables[k];
                fits = v < Math.min(size, Long.SIZE) && (mask & (1L << v)) == 0L
                        && BigInteger.ZERO.equals(rootLow[v]) && BigInteger.ONE.equals(rootHigh[v]);
                // [x >= 1] is violated by 0; [x <= 0] is violated by 1.
                if (clause.sides[k] == LOW) {
                    fits &= clause.values[k].equals(BigInteger.ONE);
                } else {
                    fits &= clause.values[k].signum() == 0;
                    one |= 1L << v;
                }
                mask |= 1L << v;
            }
            if (!fits) continue;
            masks[count] = mask;
            ones[count++] = one;
        }
        return count;
    }

    private boolean finish(boolean proved) {
        complete = true;
        infeasible = proved;
        return true;
    }

    // Propagation.

    /** Processes one event or one row. Returns false at the fixpoint. */
    private boolean propagate() {
        if (head < trail) {
            int e = head++;
            int v = eventVariable[e];
            if (eventSide[e] != MASK) {
                // A raised lower bound can falsify [v <= c]; a lowered upper bound [v >= c].
                visitWatches(v, eventSide[e] == LOW ? HIGH : LOW);
            }
            for (int r : occurrences[v]) enqueue(r);
            return true;
        }
        if (rowQueue.isEmpty()) return false;
        int r = rowQueue.poll();
        queued[r] = false;
        if (propagateRow(r) && support != null) propagateSupport(r);
        return true;
    }

    private void enqueue(int r) {
        if (!queued[r]) {
            queued[r] = true;
            rowQueue.add(r);
        }
    }

    /**
     * Bounds every term of the row by the others' minimum activity. Returns false on a conflict.
     */
    private boolean propagateRow(int r) {
        int[] variables = rowVariables[r];
        BigInteger[] a = rowCoefficients[r];
        BigInteger minimum = BigInteger.ZERO;
        int infinite = 0;
        int unbounded = -1;
        for (int k = 0; k < variables.length; k++) {
            budget.check();
            BigInteger bound = a[k].signum() > 0 ? low[variables[k]] : high[variables[k]];
            if (bound == null) {
                infinite++;
                unbounded = k;
                continue;
            }
            integer(minimum, a[k], bound);
            minimum = minimum.add(a[k].multiply(bound));
        }
        // Terms whose bound is missing contribute no finite minimum, so with two of them nothing
        // follows, and with one only that term is bounded.
        if (infinite > 1) return true;
        BigInteger slack = rowUpper[r].subtract(minimum);
        if (infinite == 0 && slack.signum() < 0) {
            conflict(ROW, r, null);
            return false;
        }
        for (int k = 0; k < variables.length; k++) {
            if (infinite == 1 && k != unbounded) continue;
            budget.check();
            int v = variables[k];
            BigInteger residual = slack;
            if (infinite == 0) {
                BigInteger bound = a[k].signum() > 0 ? low[v] : high[v];
                integer(slack, a[k], bound);
                residual = slack.add(a[k].multiply(bound));
            }
            boolean kept = a[k].signum() > 0
                    ? tighten(v, HIGH, floor(residual, a[k]), ROW, r, null)
                    : tighten(v, LOW, floor(residual, a[k].negate()).negate(), ROW, r, null);
            if (!kept) return false;
        }
        return true;
    }

    /** Applies the exact equation propagator of the row, if it has one. */
    private void propagateSupport(int r) {
        CountEqualitySupport.Result result =
                masks == null ? support.propagate(r, low, high) : support.propagate(r, low, high, masks);
        if (result == null) return;
        if (result.empty()) {
            conflict(SUPPORT, r, null);
            return;
        }
        for (int k = 0; k < result.variables().length; k++) {
            int v = result.variables()[k];
            if (!tighten(v, LOW, result.lower()[k], SUPPORT, r, null)
                    || !tighten(v, HIGH, result.upper()[k], SUPPORT, r, null)) {
                return;
            }
            if (masks != null && result.supports() != null && tracked(v)
                    && !restrict(v, result.supports()[k], r)) {
                return;
            }
        }
    }

    /**
     * Tightens one bound and records why. Returns false when the domain became empty, with the
     * conflict recorded.
     */
    private boolean tighten(int v, byte side, BigInteger value, byte kind, int ref, Clause clause) {
        BigInteger current = side == LOW ? low[v] : high[v];
        if (value.bitLength() > MAX_BITS
                || current != null && (side == LOW ? value.compareTo(current) <= 0
                        : value.compareTo(current) >= 0)) {
            return true;
        }
        if (!push(v, side, value, 0, kind, ref, clause)) return false;
        if (low[v] != null && high[v] != null && low[v].compareTo(high[v]) > 0) {
            conflict(EMPTY, v, null);
            return false;
        }
        return masks == null || !tracked(v) || snap(v, side);
    }

    /** Removes the values the support no longer allows; bounds then move to allowed values. */
    private boolean restrict(int v, int allowed, int r) {
        int mask = masks[v] & allowed;
        if (mask == masks[v]) return true;
        if (!push(v, MASK, null, mask, SUPPORT, r, null)) return false;
        return snap(v, LOW) && snap(v, HIGH);
    }

    /** Moves a bound to the nearest value its mask still allows. */
    private boolean snap(int v, byte side) {
        int from = low[v].subtract(rootLow[v]).intValueExact();
        int to = high[v].subtract(rootLow[v]).intValueExact();
        int at = side == LOW ? from : to;
        if ((masks[v] & (1 << at)) != 0) return true;
        while (at >= from && at <= to && (masks[v] & (1 << at)) == 0) {
            budget.check();
            at += side == LOW ? 1 : -1;
        }
        if (at < from || at > to) {
            conflict(EMPTY, v, null);
            return false;
        }
        return push(v, side, rootLow[v].add(BigInteger.valueOf(at)), 0, SNAP, 0, null);
    }

    private boolean tracked(int v) {
        return rootLow[v] != null && rootHigh[v] != null && rootLow[v].compareTo(rootHigh[v]) <= 0
                && rootHigh[v].subtract(rootLow[v]).compareTo(BigInteger.valueOf(MASK_WIDTH)) <= 0;
    }

    private int width(int v) {
        return rootHigh[v].subtract(rootLow[v]).intValueExact();
    }

    /** Visits the clauses watching a literal of this side on v, which may have become false. */
    private void visitWatches(int v, byte side) {
        ArrayList<Clause> list = watches.get(side * n + v);
        int i = 0;
        while (i < list.size() && conflictKind == NONE && !complete) {
            budget.check();
            Clause clause = list.get(i);
            // A clause watches each (variable, side) pair at most once.
            int w = clause.deleted ? -1 : clause.variables[0] == v && clause.sides[0] == side ? 0
                    : clause.variables[1] == v && clause.sides[1] == side ? 1 : -1;
            if (w < 0) {
                list.set(i, list.get(list.size() - 1));
                list.remove(list.size() - 1);
                continue;
            }
            if (value(clause, w) >= 0 || value(clause, 1 - w) > 0) {
                i++;
                continue;
            }
            int replacement = -1;
            for (int k = 2; k < clause.variables.length && replacement < 0; k++) {
                budget.check();
                if (value(clause, k) >= 0) replacement = k;
            }
            if (replacement >= 0) {
                swap(clause, w, replacement);
                watches.get(clause.sides[w] * n + clause.variables[w]).add(clause);
                list.set(i, list.get(list.size() - 1));
                list.remove(list.size() - 1);
                continue;
            }
            if (value(clause, 1 - w) < 0) {
                conflict(CLAUSE, 0, clause);
                return;
            }
            tighten(clause.variables[1 - w], clause.sides[1 - w], clause.values[1 - w], CLAUSE,
                    1 - w, clause);
            i++;
        }
    }

    /** 1 when literal k is true, -1 when false, 0 when open. */
    private int value(Clause clause, int k) {
        int v = clause.variables[k];
        BigInteger c = clause.values[k];
        if (clause.sides[k] == LOW) {
            if (low[v] != null && low[v].compareTo(c) >= 0) return 1;
            return high[v] != null && high[v].compareTo(c) < 0 ? -1 : 0;
        }
        if (high[v] != null && high[v].compareTo(c) <= 0) return 1;
        return low[v] != null && low[v].compareTo(c) > 0 ? -1 : 0;
    }

    private static void swap(Clause clause, int i, int j) {
        int v = clause.variables[i];
        clause.variables[i] = clause.variables[j];
        clause.variables[j] = v;
        byte s = clause.sides[i];
        clause.sides[i] = clause.sides[j];
        clause.sides[j] = s;
        BigInteger c = clause.values[i];
        clause.values[i] = clause.values[j];
        clause.values[j] = c;
    }

    private void conflict(byte kind, int ref, Clause clause) {
        conflictKind = kind;
        conflictRef = ref;
        conflictClause = clause;
    }

    /** With every variable fixed, records a conflict for the first row the values break. */
    private boolean violated() {
        for (int r = 0; r < rowVariables.length; r++) {
            BigInteger total = BigInteger.ZERO;
            for (int k = 0; k < rowVariables[r].length; k++) {
                budget.check();
                BigInteger x = low[rowVariables[r][k]];
                integer(total, rowCoefficients[r][k], x);
                total = total.add(rowCoefficients[r][k].multiply(x));
            }
            if (total.compareTo(rowUpper[r]) > 0) {
                conflict(ROW, r, null);
                return true;
            }
        }
        return false;
    }

    // Trail.

    private boolean push(int v, byte side, BigInteger value, int mask, byte kind, int ref,
            Clause clause) {
        if (trail == capacity && !grow()) return false;
        int e = trail++;
        eventVariable[e] = v;
        eventSide[e] = side;
        eventValue[e] = value;
        eventMask[e] = mask;
        eventPrevious[e] = last[side][v];
        eventLevel[e] = level;
        reasonKind[e] = kind;
        reasonRef[e] = ref;
        reasonClause[e] = clause;
        last[side][v] = e;
        if (side == LOW) low[v] = value;
        else if (side == HIGH) high[v] = value;
        else masks[v] = mask;
        return true;
    }

    /**
     * Grows the trail by one chunk. A refused reservation ends the search without a result.
     */
    private boolean grow() {
        long bytes = EVENT_BYTES * EVENT_CHUNK;
        if (!budget.tryReserve(bytes)) {
            finish(false);
            conflictKind = NONE;
            return false;
        }
        memory += bytes;
        capacity += EVENT_CHUNK;
        eventVariable = Arrays.copyOf(eventVariable == null ? new int[0] : eventVariable, capacity);
        eventSide = Arrays.copyOf(eventSide == null ? new byte[0] : eventSide, capacity);
        eventValue = Arrays.copyOf(eventValue == null ? new BigInteger[0] : eventValue, capacity);
        eventMask = Arrays.copyOf(eventMask == null ? new int[0] : eventMask, capacity);
        eventPrevious = Arrays.copyOf(eventPrevious == null ? new int[0] : eventPrevious, capacity);
        eventLevel = Arrays.copyOf(eventLevel == null ? new int[0] : eventLevel, capacity);
        reasonKind = Arrays.copyOf(reasonKind == null ? new byte[0] : reasonKind, capacity);
        reasonRef = Arrays.copyOf(reasonRef == null ? new int[0] : reasonRef, capacity);
        reasonClause = Arrays.copyOf(reasonClause == null ? new Clause[0] : reasonClause, capacity);
        return true;
    }

    /** Undoes every event above the given level; fixed values are kept as phases. */
    private void backjump(int target) {
        if (target >= level) return;
        int start = levelStarts[target];
        for (int e = trail - 1; e >= start; e--) {
            budget.check();
            int v = eventVariable[e];
            int previous = eventPrevious[e];
            if (low[v] != null && low[v].equals(high[v])) phases[v] = low[v];
            if (eventSide[e] == LOW) {
                low[v] = previous < 0 ? rootLow[v] : eventValue[previous];
            } else if (eventSide[e] == HIGH) {
                high[v] = previous < 0 ? rootHigh[v] : eventValue[previous];
            } else {
                masks[v] = previous < 0 ? rootMasks[v] : eventMask[previous];
            }
            last[eventSide[e]][v] = previous;
            eventValue[e] = null;
            reasonClause[e] = null;
        }
        trail = start;
        head = Math.min(head, trail);
        level = target;
    }

    // Branching.

    /** The open variable of highest activity, or -1 when all are fixed. */
    private int branch() {
        int best = -1;
        for (int v = 0; v < n; v++) {
            budget.check();
            if (low[v] != null && low[v].equals(high[v])) continue;
            if (best < 0 || activity[v] > activity[best]) best = v;
        }
        return best;
    }

    /**
     * Opens a level with one bound literal: a saved phase for two-value domains, the lowest value
     * for small ones and the lower half for wide ones. Unbounded variables try the low side.
     */
    private void decide(int v) {
        decisions++;
        if (level == levelStarts.length) levelStarts = Arrays.copyOf(levelStarts, 2 * level);
        levelStarts[level++] = trail;
        if (low[v] == null) {
            BigInteger start = high[v] == null ? BigInteger.ZERO : high[v].min(BigInteger.ZERO);
            tighten(v, LOW, start, DECISION, 0, null);
            return;
        }
        if (high[v] == null) {
            tighten(v, HIGH, low[v], DECISION, 0, null);
            return;
        }
        BigInteger width = high[v].subtract(low[v]);
        if (width.equals(BigInteger.ONE) && high[v].equals(phases[v])) {
            tighten(v, LOW, high[v], DECISION, 0, null);
        } else if (width.compareTo(BigInteger.valueOf(VALUE_BRANCHING)) <= 0
                || masks != null && tracked(v)) {
            tighten(v, HIGH, low[v], DECISION, 0, null);
        } else {
            tighten(v, HIGH, low[v].add(width.shiftRight(1)), DECISION, 0, null);
        }
    }

    private static long luby(int i) {
        // 1, 1, 2, 1, 1, 2, 4, ...: find the finished subsequence containing position i.
        long size = 1;
        int sequence = 0;
        while (size < i + 1L) {
            sequence++;
            size = 2 * size + 1;
        }
        long x = i;
        while (size - 1 != x) {
            size = (size - 1) >> 1;
            sequence--;
            x %= size;
        }
        return 1L << sequence;
    }

    // Conflict analysis.

    /**
     * Analyses the recorded conflict into a clause, jumps back and asserts it. Returns false when
     * the search ended: the conflict needed no decision, or memory was refused.
     */
    private boolean learn() {
        conflicts++;
        restartConflicts++;
        if (level == 0) {
            conflictKind = NONE;
            return !finish(true);
        }
        pending.clear();
        explain(conflictKind, conflictRef, conflictClause, -1, NONE, trail);
        conflictKind = NONE;
        conflictClause = null;
        // Events are explained latest first until one event of the conflict level is left: the
        // first unique implication point. Mask events are always explained, so clauses hold bound
        // literals only.
        int current = level;
        int asserting = -1;
        TreeMap<Integer, BigInteger> kept = new TreeMap<>();
        while (!pending.isEmpty()) {
            budget.check();
            Map.Entry<Integer, BigInteger> top = pending.pollLastEntry();
            int e = top.getKey();
            // When every event of the conflict level was explained away, the highest lower level
            // becomes the one to find the asserting literal at.
            if (asserting < 0 && eventLevel[e] < current) current = eventLevel[e];
            boolean others = pending.ceilingKey(levelStarts[current - 1]) != null;
            if (eventSide[e] == MASK
                    || eventLevel[e] == current && others && reasonKind[e] != DECISION) {
                if (reasonClause[e] != null) reasonClause[e].activity += clauseStep;
                explain(reasonKind[e], reasonRef[e], reasonClause[e], eventVariable[e],
                        eventSide[e], e);
                continue;
            }
            if (asserting < 0) asserting = e;
            kept.put(e, top.getValue());
        }
        if (kept.isEmpty()) return !finish(true);
        // Latest first, so the asserting literal comes first and the highest other level second;
        // both are watched. Of two events on one side of a variable the later one's requirement
        // implies the earlier one's, so only it is kept.
        List<Integer> events = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (int e : kept.descendingKeySet()) {
            if (seen.add(2 * eventVariable[e] + eventSide[e])) events.add(e);
        }
        int size = events.size();
        int[] variables = new int[size];
        byte[] sides = new byte[size];
        BigInteger[] values = new BigInteger[size];
        for (int k = 0; k < size; k++) {
            int e = events.get(k);
            // The clause holds the negation of each kept literal: [x >= v] becomes [x <= v - 1].
            variables[k] = eventVariable[e];
            sides[k] = eventSide[e] == LOW ? HIGH : LOW;
            values[k] = eventSide[e] == LOW ? kept.get(e).subtract(BigInteger.ONE)
                    : kept.get(e).add(BigInteger.ONE);
            activity[variables[k]] += activityStep;
        }
        rescale();
        Clause clause = new Clause(variables, sides, values, 64L + 48L * size);
        if (!budget.tryReserve(clause.bytes) && !(reduce() && budget.tryReserve(clause.bytes))) {
            return !finish(false);
        }
        memory += clause.bytes;
        learned.add(clause);
        clause.activity = clauseStep;
        if (size > 1) {
            watches.get(sides[0] * n + variables[0]).add(clause);
            watches.get(sides[1] * n + variables[1]).add(clause);
        }
        backjump(size > 1 ? eventLevel[events.get(1)] : 0);
        tighten(variables[0], sides[0], values[0], CLAUSE, 0, clause);
        if (learned.size() > maximumLearned) reduce();
        return true;
    }

    /**
     * Adds the literals that explain an event (or a conflict, at time trail) to the pending set.
     */
    private void explain(byte kind, int ref, Clause clause, int v, byte side, int time) {
        switch (kind) {
            case ROW -> {
                int[] variables = rowVariables[ref];
                BigInteger[] a = rowCoefficients[ref];
                for (int k = 0; k < variables.length; k++) {
                    if (variables[k] == v) continue;
                    byte used = a[k].signum() > 0 ? LOW : HIGH;
                    require(variables[k], used, boundAt(variables[k], used, time));
                }
            }
            case CLAUSE -> {
                for (int k = 0; k < clause.variables.length; k++) {
                    if (time < trail && k == ref) continue;
                    // A false [x <= c] means x >= c + 1; a false [x >= c] means x <= c - 1.
                    if (clause.sides[k] == HIGH) {
                        require(clause.variables[k], LOW, clause.values[k].add(BigInteger.ONE));
                    } else {
                        require(clause.variables[k], HIGH, clause.values[k].subtract(BigInteger.ONE));
                    }
                }
            }
            case SUPPORT -> {
                for (int u : rowVariables[ref]) {
                    require(u, LOW, boundAt(u, LOW, time));
                    require(u, HIGH, boundAt(u, HIGH, time));
                    requireMasks(u, time);
                }
            }
            case SNAP -> {
                require(v, side, boundAt(v, side, time));
                requireMasks(v, time);
            }
            case EMPTY -> {
                require(ref, LOW, low[ref]);
                require(ref, HIGH, high[ref]);
                requireMasks(ref, time);
            }
            default -> throw new IllegalStateException("Unexplained count event");
        }
    }

    /** The bound of v on this side as it stood before the event at time. */
    private BigInteger boundAt(int v, byte side, int time) {
        int e = last[side][v];
        while (e >= time) {
            budget.check();
            e = eventPrevious[e];
        }
        return e < 0 ? (side == LOW ? rootLow[v] : rootHigh[v]) : eventValue[e];
    }

    /**
     * Adds the earliest event that made [v >= value] (LOW) or [v <= value] (HIGH) true. Literals
     * true from the start or at level 0 need no explanation.
     */
    private void require(int v, byte side, BigInteger value) {
        BigInteger root = side == LOW ? rootLow[v] : rootHigh[v];
        if (value == null || root != null && holds(root, side, value)) return;
        int e = last[side][v];
        if (e < 0 || !holds(eventValue[e], side, value)) return;
        while (eventPrevious[e] >= 0 && holds(eventValue[eventPrevious[e]], side, value)) {
            budget.check();
            e = eventPrevious[e];
        }
        if (eventLevel[e] == 0) return;
        pending.merge(e, value, side == LOW ? BigInteger::max : BigInteger::min);
    }

    private void requireMasks(int v, int time) {
        if (masks == null) return;
        for (int e = last[MASK][v]; e >= 0; e = eventPrevious[e]) {
            budget.check();
            if (e < time && eventLevel[e] > 0) pending.putIfAbsent(e, BigInteger.ZERO);
        }
    }

    private static boolean holds(BigInteger bound, byte side, BigInteger value) {
        return side == LOW ? bound.compareTo(value) >= 0 : bound.compareTo(value) <= 0;
    }

    /** Decays activities by raising the step, rescaling both before they overflow. */
    private void rescale() {
        activityStep /= 0.95;
        clauseStep /= 0.999;
        if (activityStep > 1e100) {
            for (int v = 0; v < n; v++) activity[v] *= 1e-100;
            activityStep *= 1e-100;
        }
        if (clauseStep > 1e100) {
            for (Clause clause : learned) clause.activity *= 1e-100;
            clauseStep *= 1e-100;
        }
    }

    /**
     * Deletes the less active half of the learned clauses that no current event rests on.
     * Returns whether any clause was deleted.
     */
    private boolean reduce() {
        List<Clause> candidates = new ArrayList<>();
        Set<Clause> locked = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int e = 0; e < trail; e++) {
            if (reasonClause[e] != null) locked.add(reasonClause[e]);
        }
        for (Clause clause : learned) {
            budget.check();
            if (clause.variables.length > 1 && !locked.contains(clause)) candidates.add(clause);
        }
        candidates.sort((x, y) -> Double.compare(x.activity, y.activity));
        int removed = candidates.size() / 2;
        for (int k = 0; k < removed; k++) {
            Clause clause = candidates.get(k);
            clause.deleted = true;
            budget.release(clause.bytes);
            memory -= clause.bytes;
        }
        learned.removeIf(clause -> clause.deleted);
        maximumLearned += maximumLearned / 10;
        return removed > 0;
    }

    private void integer(BigInteger... values) {
        int bits = 1;
        for (BigInteger value : values) bits = Math.max(bits, value.bitLength());
        budget.operation(PlanningBudget.Operation.INTEGER, bits);
    }

    /** Rounds a / b toward negative infinity for b > 0. */
    private static BigInteger floor(BigInteger a, BigInteger b) {
        BigInteger[] qr = a.divideAndRemainder(b);
        return qr[1].signum() < 0 ? qr[0].subtract(BigInteger.ONE) : qr[0];
    }

    /** Releases every reservation; counts() and infeasible() stay readable. Safe to repeat. */
    @Override
    public void close() {
        complete = true;
        paused = false;
        rowVariables = null;
        rowCoefficients = null;
        occurrences = null;
        watches = null;
        queued = null;
        rowQueue = null;
        learned.clear();
        pending.clear();
        eventVariable = null;
        eventValue = null;
        reasonClause = null;
        budget.release(memory);
        memory = 0L;
    }
}
