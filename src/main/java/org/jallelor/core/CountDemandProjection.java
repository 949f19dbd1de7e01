package org.jallelor.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reservations accumulate in memory and are returned only by close() or, in part, by
 * releasePivot(), so an instance needs closing even after step() has returned true; close() also
 * makes every later step() return true at once.
 */
final class CountDemandProjection implements AutoCloseable {
    /**
     * Caps both the variable count and the row count accepted by the constructor; larger input
     * leaves the run done from the start with no result.
     */
    private static final int MAX_VARIABLES = 8192;
    /**
     * Limit on the total number of terms across all rows, checked while the constructor scans
     * them.
     */
    private static final int MAX_TERMS = 65536;
    /**
     * Largest group of mutually dependent pivot variables that eliminate() solves as one dense
     * system; buildBlocks() throws Limit for a bigger group.
     */
    private static final int MAX_BLOCK = 32;
    private static final int MAX_EXPRESSION = 128;
    /**
     * freeVariableLimit caps how many free variables the numeric relaxation may receive: 512
     * normally, 1024 in wide mode.
     */
    private final int variables, expressionLimit, freeVariableLimit;
    /**
     * When set, a pivot whose expression turns out to be a negative constant is released instead
     * of producing an infeasible projected row.
     */
    private final boolean repairPivots;
    private final List<ExactLinearProgram.Constraint> original;
    private final PlanningBudget budget;
    /**
     * Work this instance may spend over all calls, in budget.threadWork() units; negative values
     * are clamped to zero.
     */
    private final long allowance;
    /**
     * memory is the byte total reserved and not yet released, work is the total of finished
     * visits, and projectionBase is the memory level releasePivot() rolls back to.
     */
    private long memory, work, projectionBase;

    /**
     * One term of a row seen from its variable's column; record equality lets whole columns be
     * compared as lists in prepareProjection().
     */
    private record Edge(int row, BigInteger coefficient) { }

    /**
     * Thrown from any depth to abandon the run; step() and the constructor catch it and finish
     * with result() null.
     */
    private static final class Limit extends RuntimeException { }

    /**
     * Per variable, the rows it appears in with their coefficients, in increasing row order
     * because the constructor adds them row by row.
     */
    private final List<List<Edge>> columns = new ArrayList<>();
    /**
     * Row queue plus a membership bitset so a row is queued at most once at a time; phase 0 uses
     * it for propagation and phase 5 for repair.
     */
    private final ArrayDeque<Integer> queue = new ArrayDeque<>();
    private final BitSet queued = new BitSet();
    /**
     * high entries are null while unbounded. debts holds, per original row, activity minus upper,
     * so a positive debt is a violated row. result is set only after validation passes.
     */
    private BigInteger[] low, high, counts, debts, result;
    /**
     * canonical maps each variable to the first variable with the same column; pivot holds an
     * index into rows or -1; freeIndex gives a free variable's position in free, or -1.
     */
    private int[] canonical, pivot, freeIndex;
    private final List<Integer> free = new ArrayList<>();
    /**
     * Deduplicated rows over canonical variables; pivot indices refer to this list, not to
     * original.
     */
    private final List<ExactLinearProgram.Constraint> rows = new ArrayList<>();
    /**
     * Groups of pivoted variables, ordered so each group comes after every group its pivot rows
     * depend on.
     */
    private final List<int[]> blocks = new ArrayList<>();
    /**
     * Affine expression per canonical variable over free-variable keys, with key -1 holding the
     * constant term.
     */
    private final Map<Integer, Map<Integer, ExactRational>> expressions = new LinkedHashMap<>();
    /**
     * Projected integer rows keyed by coefficients over free positions, each keeping the smallest
     * bound seen for that coefficient vector.
     */
    private final LinkedHashMap<Map<Integer, BigInteger>, BigInteger> projected = new LinkedHashMap<>();
    private List<ExactLinearProgram.Constraint> reduced;
    private BigInteger[] costs;
    private final CountNumericRelaxation.Session numeric;
    /**
     * phase is the resumption point (0 to 6); cursor is shared by phases 2 and 3; updates counts
     * repairs; validation is the next original row to check.
     */
    private int phase, block, cursor, updates, validation;
    /**
     * threadWork() reading at the start of the current constructor or step() visit, used by
     * remaining() to charge work done so far.
     */
    private long visitStart;
    private boolean done;

    CountDemandProjection(int variables, List<ExactLinearProgram.Constraint> rows,
            PlanningBudget budget, long allowance) {
        this(variables, rows, budget, allowance, MAX_EXPRESSION);
    }

    CountDemandProjection(int variables, List<ExactLinearProgram.Constraint> rows,
            PlanningBudget budget, long allowance, int expressionLimit) {
        this(variables, rows, budget, allowance, expressionLimit, false);
    }

    /**
     * wideProjection raises the free-variable cap, enables pivot release and is passed on to the
     * numeric session.
     */
    CountDemandProjection(int variables, List<ExactLinearProgram.Constraint> rows,
            PlanningBudget budget, long allowance, int expressionLimit, boolean wideProjection) {
        if (expressionLimit < 1 || expressionLimit > 512) {
            throw new IllegalArgumentException("Invalid expression limit");
        }
        this.expressionLimit = expressionLimit;
        freeVariableLimit = wideProjection ? 1024 : 512;
        repairPivots = wideProjection;
        numeric = new CountNumericRelaxation.Session(true, wideProjection);
        this.variables = variables;
        original = rows;
        this.budget = budget;
        this.allowance = Math.max(0L, allowance);
        // Rejected sizes or a non-positive allowance mark the run done before any reservation, so
        // step() returns true at once and result() stays null.
        if (variables <= 0 || variables > MAX_VARIABLES || rows.size() > MAX_VARIABLES || allowance <= 0L) {
            done = true;
            return;
        }
        visitStart = budget.threadWork();
        try {
            // The first pass only counts terms and checks upper bounds, so the memory reservation
            // below is sized from known counts before any arrays are built.
            long terms = 0;
            for (ExactLinearProgram.Constraint row : rows) {
                hit();
                terms += row.terms().size();
                bounded(row.upper());
                if (terms > MAX_TERMS) throw new Limit();
            }
            reserve(4096L + 512L * variables + 256L * rows.size() + 128L * terms);
            low = new BigInteger[variables];
            high = new BigInteger[variables];
            // Every lower bound starts at zero, which is what keeps counts nonnegative; high
            // entries stay null, meaning no upper bound yet.
            Arrays.fill(low, BigInteger.ZERO);
            for (int i = 0; i < variables; i++) columns.add(new ArrayList<>());
            for (int r = 0; r < rows.size(); r++) {
                for (Map.Entry<Integer, BigInteger> t : rows.get(r).terms().entrySet()) {
                    hit();
                    bounded(t.getValue());
                    // An out-of-range variable index abandons the run, so later indexing by
                    // variable stays inside the arrays.
                    if (t.getKey() < 0 || t.getKey() >= variables) throw new Limit();
                    columns.get(t.getKey()).add(new Edge(r, t.getValue()));
                }
                // Every row is queued once so phase 0 propagates each row at least once.
                enqueue(r);
            }
        } catch (Limit ignored) {
            done = true;
        } catch (RuntimeException | Error error) {
            close();
            throw error;
        } finally {
            work += budget.threadWork() - visitStart;
        }
    }

    /**
     * Does one bounded unit of work and returns false while more remains, true once the run has
     * finished successfully or been abandoned. Every call, including an abandoned one, adds its
     * elapsed threadWork to work.
     */
    boolean step() {
        if (done) return true;
        visitStart = budget.threadWork();
        // The failure detail read here is put back if this step ends by Limit.
        String detail = budget.failureDetail();
        try {
            hit();
            switch (phase) {
                // Phase 0 propagates one queued row per call; once no row is queued, the bounds
                // are final and the projection is prepared.
                case 0 -> {
                    if (!queue.isEmpty()) {
                        propagate(pop());
                        return false;
                    }
                    prepareProjection();
                    phase = 1;
                    return false;
                }
                case 1 -> {
                    // Phase 1 solves one block per call, in blocks order, so every expression a
                    // block needs already exists.
                    if (block < blocks.size()) {
                        eliminate(blocks.get(block++));
                        return false;
                    }
                    cursor = 0;
                    phase = 2;
                    return false;
                }
                case 2 -> {
                    // Phase 2 substitutes expressions into one deduplicated row per call.
                    if (cursor < rows.size()) {
                        project(rows.get(cursor++));
                        return false;
                    }
                    cursor = 0;
                    phase = 3;
                    return false;
                }
                case 3 -> {
                    if (cursor < variables) {
                        int v = cursor++;
                        // Phase 3 requires each pivoted variable's expression to be nonnegative by
                        // adding the row -expression <= 0.
                        if (canonical[v] == v && pivot[v] >= 0) {
                            Map<Integer, ExactRational> expression = new LinkedHashMap<>();
                            add(expression, expressions.get(v), ExactRational.ONE.negate());
                            // A single positive constant in the negated expression means the
                            // pivoted value would be a fixed negative number; in wide mode the
                            // pivot is dropped and elimination restarts with that variable free.
                            if (repairPivots && expression.size() == 1 &&
                                    expression.getOrDefault(-1, ExactRational.ZERO).signum() > 0) {
                                releasePivot(v);
                                return false;
                            }
                            constrain(expression, BigInteger.ZERO);
                        }
                        return false;
                    }
                    finishProjection();
                    phase = 4;
                    return false;
                }
                case 4 -> {
                    // With no free variables every expression is constant, so counts come straight
                    // from the constants.
                    if (free.isEmpty()) {
                        restore(new double[0]);
                        phase = 5;
                        return false;
                    }
                    // The solver gets at most 262144 work units of what remains in the allowance,
                    // and at least 1.
                    CountNumericRelaxation.Result answer = numeric.solve(
                            free.size(), reduced, costs, budget, Math.max(1L, Math.min(
                                    262144L, remaining())));
                    if (answer == null) {
                        // A null answer while the session is still pending means the solve
                        // continues on the next call.
                        if (numeric.pending()) return false;
                        throw new Limit();
                    }
                    if (answer.point() == null || answer.phaseOneInfeasible()) throw new Limit();
                    restore(answer.point());
                    numeric.close();
                    phase = 5;
                    return false;
                }
                case 5 -> {
                    // Phase 5 repairs one violated row per call until no row has positive debt.
                    if (!queue.isEmpty()) {
                        repair(pop());
                    } else {
                        validation = 0;
                        phase = 6;
                    }
                    return false;
                }
                case 6 -> {
                    // Phase 6 checks one original row per call in exact arithmetic; any row above
                    // its upper bound abandons the run.
                    if (validation < original.size()) {
                        ExactLinearProgram.Constraint row = original.get(validation++);
                        BigInteger sum = BigInteger.ZERO;
                        for (Map.Entry<Integer, BigInteger> t : row.terms().entrySet()) {
                            hit();
                            sum = sum.add(t.getValue().multiply(counts[t.getKey()]));
                        }
                        if (sum.compareTo(row.upper()) > 0) throw new Limit();
                        return false;
                    }
                    // result shares the counts array rather than copying it.
                    result = counts;
                    done = true;
                    budget.note("count_demand_projection", "verified; variables=" +
                            variables + "; projected=" + free.size() + "; rows=" +
                            reduced.size() + "; repairs=" + updates);
                    return true;
                }
                default -> throw new IllegalStateException("projection phase");
            }
        } catch (Limit | ExactRational.PrecisionLimit ignored) {
            budget.failureDetail(detail);
            done = true;
            return done;
        } finally {
            work += budget.threadWork() - visitStart;
        }
    }

    /**
     * Computes the row's smallest possible activity from current bounds and tightens the bound of
     * any term whose own contribution is the only one left unknown. For example, with x - 2y <=
     * -3, low[x] = 0 and high[y] unset, y is the single unbounded term, rhs = -3 and low[y]
     * becomes ceil(3 / 2) = 2.
     */
    private void propagate(int id) {
        ExactLinearProgram.Constraint row = original.get(id);
        BigInteger minimum = BigInteger.ZERO;
        int unbounded = 0;
        for (Map.Entry<Integer, BigInteger> t : row.terms().entrySet()) {
            hit();
            // A positive coefficient contributes least at the lower bound and a negative one at
            // the upper bound; a null upper bound makes that contribution unbounded below.
            BigInteger value = t.getValue().signum() > 0 ? low[t.getKey()] : high[t.getKey()];
            if (value == null) {
                unbounded++;
                continue;
            }
            minimum = minimum.add(t.getValue().multiply(value));
        }
        // With every term bounded, a minimum above upper proves the row cannot be met.
        if (unbounded == 0 && minimum.compareTo(row.upper()) > 0) throw new Limit();
        for (Map.Entry<Integer, BigInteger> t : row.terms().entrySet()) {
            hit();
            int v = t.getKey();
            BigInteger a = t.getValue();
            BigInteger old = a.signum() > 0 ? low[v] : high[v];
            // A term can be tightened only if every other term is bounded, that is, the unknown
            // count excluding itself is zero.
            if (unbounded - (old == null ? 1 : 0) != 0 || a.signum() == 0) continue;
            BigInteger rhs = row.upper().subtract(minimum);
            // Adding back this term's own contribution leaves rhs as what upper allows after the
            // other terms' minimum.
            if (old != null) rhs = rhs.add(a.multiply(old));
            BigInteger next;
            if (a.signum() > 0) {
                if (rhs.signum() < 0) throw new Limit();
                // rhs is nonnegative here, so truncating division is floor: 3x <= 7 gives high[x]
                // = 2.
                next = rhs.divide(a);
                if (high[v] != null && next.compareTo(high[v]) >= 0) continue;
                high[v] = next;
            } else {
                // With a negative coefficient only a negative rhs forces a positive lower bound;
                // otherwise zero already satisfies it.
                if (rhs.signum() >= 0) continue;
                next = CheckedAmounts.ceilDiv(rhs.negate(), a.negate());
                if (next.compareTo(low[v]) <= 0) continue;
                low[v] = next;
            }
            bounded(next);
            // Crossing bounds prove the rows infeasible.
            if (high[v] != null && low[v].compareTo(high[v]) > 0) throw new Limit();
            // Every row containing the changed variable is requeued, so propagation runs until no
            // bound moves.
            for (Edge e : columns.get(v)) {
                hit();
                enqueue(e.row());
            }
        }
    }

    /**
     * Groups variables with equal columns, folds the rows onto canonical variables, then picks
     * pivot rows before building expressions.
     */
    private void prepareProjection() {
        canonical = new int[variables];
        pivot = new int[variables];
        Arrays.fill(pivot, -1);
        HashMap<List<Edge>, Integer> signatures = new HashMap<>();
        for (int v = 0; v < variables; v++) {
            for (Edge e : columns.get(v)) hit();
            // Columns compare by row and coefficient in row order, so each variable maps to the
            // first variable with an identical column.
            Integer first = signatures.putIfAbsent(columns.get(v), v);
            canonical[v] = first == null ? v : first;
        }
        BigInteger[] groupedLow = new BigInteger[variables];
        Arrays.fill(groupedLow, BigInteger.ZERO);
        for (int v = 0; v < variables; v++) {
            hit();
            // Each group's lower bounds are summed onto its canonical variable, which stands for
            // the group's total.
            groupedLow[canonical[v]] = groupedLow[canonical[v]].add(low[v]);
        }
        int[] produced = new int[variables];
        LinkedHashMap<Map<Integer, BigInteger>, BigInteger> distinct = new LinkedHashMap<>();
        for (ExactLinearProgram.Constraint row : original) {
            LinkedHashMap<Integer, BigInteger> terms = new LinkedHashMap<>();
            for (Map.Entry<Integer, BigInteger> t : row.terms().entrySet()) {
                hit();
                // Grouped variables share a coefficient in every row, so overwriting folds a*x +
                // a*y into a on the canonical variable: x + y <= 5 becomes x <= 5.
                terms.put(canonical[t.getKey()], t.getValue());
            }
            BigInteger old = distinct.get(terms);
            if (old == null) {
                reserve(192L + 80L * terms.size());
                distinct.put(terms, row.upper());
            } else if (row.upper().compareTo(old) < 0) distinct.put(terms, row.upper());
        }
        for (Map.Entry<Map<Integer, BigInteger>, BigInteger> entry : distinct.entrySet()) {
            hit();
            Map<Integer, BigInteger> terms = entry.getKey();
            rows.add(new ExactLinearProgram.Constraint(terms, entry.getValue()));
            for (Map.Entry<Integer, BigInteger> t : terms.entrySet()) {
                // produced counts, per variable, the deduplicated rows where it has a negative
                // coefficient.
                if (t.getValue().signum() < 0) produced[t.getKey()]++;
            }
        }
        ExactRational[] strength = new ExactRational[variables];
        for (int r = 0; r < rows.size(); r++) {
            int producer = -1;
            ExactLinearProgram.Constraint row = rows.get(r);
            BigInteger other = BigInteger.ZERO;
            for (Map.Entry<Integer, BigInteger> t : row.terms().entrySet()) {
                hit();
                if (t.getValue().signum() >= 0) continue;
                // A second negative coefficient marks the row with -2 so it is never a pivot row.
                if (producer >= 0) {
                    producer = -2;
                    break;
                }
                producer = t.getKey();
            }
            // A row qualifies only with exactly one negative term, whose variable is negative in
            // no other row, and not when that variable's grouped lower bound is zero while upper
            // is positive.
            if (producer < 0 || produced[producer] > 1 || groupedLow[producer].signum() == 0 &&
                    row.upper().signum() > 0) continue;
            for (Map.Entry<Integer, BigInteger> t : row.terms().entrySet()) {
                hit();
                if (t.getKey() != producer) other = other.add(t.getValue().multiply(
                        groupedLow[t.getKey()]));
            }
            // The lower bound the row implies for the producer at the grouped lower bounds: for 2a
            // + 3b - 4p <= 1 with lows a = 1, b = 2, other = 8 and the value is (8 - 1) / 4 = 7/4.
            ExactRational value = new ExactRational(other.subtract(row.upper()),
                    row.terms().get(producer).negate());
            if (strength[producer] == null || value.compareTo(strength[producer]) > 0) {
                strength[producer] = value;
                pivot[producer] = r;
            }
        }
        // Everything reserved after this point belongs to the expressions and can be rolled back
        // by releasePivot().
        projectionBase = memory;
        buildExpressions();
    }

    /**
     * Orders the pivoted variables into blocks, then gives every unpivoted canonical variable the
     * identity expression 1 * v and a position among the free variables.
     */
    private void buildExpressions() {
        buildBlocks();
        for (int v = 0; v < variables; v++) {
            hit();
            if (canonical[v] != v || pivot[v] >= 0) continue;
            free.add(v);
            LinkedHashMap<Integer, ExactRational> expression = new LinkedHashMap<>();
            put(expression, v, ExactRational.ONE);
            expressions.put(v, expression);
        }
        // The free-variable count is the numeric relaxation's dimension, so an excess abandons the
        // run.
        if (free.size() > freeVariableLimit) throw new Limit();
        freeIndex = new int[variables];
        Arrays.fill(freeIndex, -1);
        for (int i = 0; i < free.size(); i++) freeIndex[free.get(i)] = i;
    }

    /**
     * Makes the variable free and discards every derived structure, rolling memory back to
     * projectionBase, so phases 1 to 3 rerun from the first block with one more free variable.
     */
    private void releasePivot(int variable) {
        budget.note("count_demand_repivot", "released_optional_equality; variable=" +
                variable + "; row=" + pivot[variable]);
        pivot[variable] = -1;
        free.clear();
        blocks.clear();
        expressions.clear();
        projected.clear();
        freeIndex = null;
        budget.release(memory - projectionBase);
        memory = projectionBase;
        cursor = 0;
        block = 0;
        phase = 1;
        buildExpressions();
    }

    /**
     * Builds a dependency graph among pivoted variables and splits it into strongly connected
     * groups by two depth-first passes, the second over reversed edges.
     */
    private void buildBlocks() {
        ArrayList<List<Integer>> edges = new ArrayList<>();
        ArrayList<List<Integer>> reverse = new ArrayList<>();
        for (int v = 0; v < variables; v++) {
            edges.add(new ArrayList<>());
            reverse.add(new ArrayList<>());
        }
        // An edge v to k means k is pivoted and appears in v's pivot row, so v's expression needs
        // k's.
        for (int v = 0; v < variables; v++) {
            if (pivot[v] < 0) continue;
            for (int k : rows.get(pivot[v]).terms().keySet()) {
                hit();
                if (k == v || pivot[k] < 0) continue;
                edges.get(v).add(k);
                reverse.get(k).add(v);
            }
        }
        BitSet seen = new BitSet();
        ArrayList<Integer> order = new ArrayList<>();
        int[] stack = new int[variables];
        int[] position = new int[variables];
        // The first pass is an iterative depth-first search with an explicit stack and a per-node
        // cursor in position, recording each variable when it finishes.
        for (int first = 0; first < variables; first++) {
            if (pivot[first] < 0 || seen.get(first)) continue;
            int depth = 0;
            stack[0] = first;
            seen.set(first);
            while (depth >= 0) {
                hit();
                int v = stack[depth];
                List<Integer> next = edges.get(v);
                if (position[v] < next.size()) {
                    int k = next.get(position[v]++);
                    if (!seen.get(k)) {
                        seen.set(k);
                        stack[++depth] = k;
                    }
                } else {
                    order.add(v);
                    depth--;
                }
            }
        }
        seen.clear();
        // Taking variables by decreasing finish time and walking reversed edges collects one
        // strongly connected group per start; groups come out dependents first, which the final
        // reverse turns into dependencies first.
        for (int p = order.size() - 1; p >= 0; p--) {
            int first = order.get(p);
            if (seen.get(first)) continue;
            ArrayList<Integer> members = new ArrayList<>();
            int size = 1;
            stack[0] = first;
            seen.set(first);
            while (size > 0) {
                hit();
                int v = stack[--size];
                members.add(v);
                for (int k : reverse.get(v)) {
                    hit();
                    if (!seen.get(k)) {
                        seen.set(k);
                        stack[size++] = k;
                    }
                }
            }
            if (members.size() > MAX_BLOCK) throw new Limit();
            members.sort(Integer::compare);
            blocks.add(members.stream().mapToInt(Integer::intValue).toArray());
        }
        Collections.reverse(blocks);
    }

    /**
     * Treats each member's pivot row as an equality and solves for the members by Gauss-Jordan
     * elimination, with right-hand sides kept as expressions over free variables. For block {p}
     * with row 2a - 4p <= 1 and a free, the right side {-1: 1, a: -2} divided by -4 gives p = a/2
     * - 1/4.
     */
    private void eliminate(int[] block) {
        int n = block.length;
        reserve(1024L + 768L * n * n);
        HashMap<Integer, Integer> indices = new HashMap<>();
        for (int i = 0; i < n; i++) indices.put(block[i], i);
        ExactRational[][] matrix = new ExactRational[n][n];
        ArrayList<Map<Integer, ExactRational>> rhs = new ArrayList<>();
        for (int p = 0; p < n; p++) {
            Arrays.fill(matrix[p], ExactRational.ZERO);
            ExactLinearProgram.Constraint row = rows.get(pivot[block[p]]);
            LinkedHashMap<Integer, ExactRational> value = new LinkedHashMap<>();
            put(value, -1, ExactRational.of(row.upper()));
            for (Map.Entry<Integer, BigInteger> t : row.terms().entrySet()) {
                hit();
                Integer at = indices.get(t.getKey());
                if (at != null) matrix[p][at] = ExactRational.of(t.getValue());
                else add(value, expressions.get(t.getKey()), ExactRational.of(t.getValue().negate()));
            }
            rhs.add(value);
        }
        for (int c = 0; c < n; c++) {
            int p = c;
            while (p < n && matrix[p][c].signum() == 0) {
                hit();
                p++;
            }
            // A column with no nonzero entry at or below the diagonal means the block's equalities
            // cannot be solved.
            if (p == n) throw new Limit();
            ExactRational[] saved = matrix[c];
            matrix[c] = matrix[p];
            matrix[p] = saved;
            Map<Integer, ExactRational> value = rhs.get(c);
            rhs.set(c, rhs.get(p));
            rhs.set(p, value);
            ExactRational divisor = matrix[c][c];
            // Entries left of column c are already zero in row c, so only columns from c onward
            // change.
            for (int j = c; j < n; j++) {
                hit();
                matrix[c][j] = matrix[c][j].divide(divisor);
            }
            divide(rhs.get(c), divisor);
            for (p = 0; p < n; p++) {
                if (p == c || matrix[p][c].signum() == 0) continue;
                ExactRational scale = matrix[p][c];
                for (int j = c; j < n; j++) {
                    hit();
                    matrix[p][j] = matrix[p][j].subtract(matrix[c][j].multiply(scale));
                }
                add(rhs.get(p), rhs.get(c), scale.negate());
            }
        }
        // The matrix is now the identity, so row i's right side is block[i]'s expression.
        for (int i = 0; i < n; i++) expressions.put(block[i], rhs.get(i));
    }

    private void project(ExactLinearProgram.Constraint row) {
        LinkedHashMap<Integer, ExactRational> value = new LinkedHashMap<>();
        for (Map.Entry<Integer, BigInteger> t : row.terms().entrySet()) {
            hit();
            add(value, expressions.get(t.getKey()), ExactRational.of(t.getValue()));
        }
        constrain(value, row.upper());
    }

    /**
     * Turns an affine row "expression <= upper" into an integer row over free positions and keeps
     * the tightest bound per coefficient vector. For 2x + 4y <= 7 the gcd is 2, giving x + 2y <=
     * floor(7 / 2) = 3.
     */
    private void constrain(Map<Integer, ExactRational> terms, BigInteger upper) {
        ExactRational constant = terms.remove(-1);
        ExactRational bound = ExactRational.of(upper);
        if (constant != null) bound = bound.subtract(constant);
        if (terms.isEmpty()) {
            // With no variable terms left the row is a plain check on the constant.
            if (bound.signum() < 0) throw new Limit();
            return;
        }
        // Multiplying through by the lcm of all denominators makes every coefficient and the bound
        // integers.
        BigInteger denominator = bound.denominator();
        for (ExactRational v : terms.values()) {
            hit();
            denominator = lcm(denominator, v.denominator());
        }
        LinkedHashMap<Integer, BigInteger> integers = new LinkedHashMap<>();
        BigInteger common = BigInteger.ZERO;
        for (Map.Entry<Integer, ExactRational> t : terms.entrySet()) {
            hit();
            BigInteger a = t.getValue().numerator().multiply(
                    denominator.divide(t.getValue().denominator()));
            bounded(a);
            // Keys become positions in free because the solver works over free.size() columns.
            integers.put(freeIndex[t.getKey()], a);
            common = common.gcd(a.abs());
        }
        BigInteger b = bound.numerator().multiply(denominator.divide(bound.denominator()));
        if (common.signum() == 0) throw new Limit();
        BigInteger divisor = common;
        integers.replaceAll((k, v) -> v.divide(divisor));
        // The left side is an integer for integer counts, so rounding the bound down after
        // dividing by the gcd keeps every integer solution and only tightens the row.
        b = floor(b, common);
        bounded(b);
        BigInteger old = projected.get(integers);
        if (old == null) {
            reserve(128L + 192L * integers.size());
            projected.put(integers, b);
        } else if (b.compareTo(old) < 0) projected.put(integers, b);
        // More than 2048 distinct projected rows abandons the run.
        if (projected.size() > 2048) throw new Limit();
    }

    /**
     * Freezes the projected rows and derives an integer cost per free variable: the negated sum of
     * that variable's coefficients over all expressions, constants ignored, scaled by the lcm of
     * their denominators.
     */
    private void finishProjection() {
        reduced = projected.entrySet().stream().map(e -> new ExactLinearProgram.Constraint(
                e.getKey(), e.getValue())).toList();
        LinkedHashMap<Integer, ExactRational> sum = new LinkedHashMap<>();
        for (Map<Integer, ExactRational> e : expressions.values()) {
            for (Map.Entry<Integer, ExactRational> t : e.entrySet()) {
                hit();
                if (t.getKey() < 0) continue;
                ExactRational old = sum.getOrDefault(t.getKey(), ExactRational.ZERO);
                if (!sum.containsKey(t.getKey())) reserve(768);
                sum.put(t.getKey(), old.subtract(t.getValue()));
            }
        }
        BigInteger denominator = BigInteger.ONE;
        for (ExactRational value : sum.values()) {
            hit();
            denominator = lcm(denominator, value.denominator());
        }
        costs = new BigInteger[free.size()];
        Arrays.fill(costs, BigInteger.ZERO);
        for (Map.Entry<Integer, ExactRational> t : sum.entrySet()) {
            hit();
            costs[freeIndex[t.getKey()]] = t.getValue().numerator().multiply(
                    denominator.divide(t.getValue().denominator()));
            bounded(costs[freeIndex[t.getKey()]]);
        }
        budget.note("count_demand_projection", "compiled; variables=" + variables +
                "; projected=" + free.size() + "; rows=" + reduced.size());
    }

    /**
     * Turns the solver's point into exact counts, then computes each original row's debt and
     * queues the violated rows for repair.
     */
    private void restore(double[] point) {
        if (point.length != free.size()) throw new Limit();
        ExactRational[] values = new ExactRational[point.length];
        for (int i = 0; i < point.length; i++) {
            hit();
            if (!Double.isFinite(point[i])) throw new Limit();
            // BigDecimal.valueOf uses the double's shortest decimal form, so 2.5 becomes 25/10
            // exactly, and 1.0E10 has unscaled value 10 with scale -9.
            BigDecimal number = BigDecimal.valueOf(point[i]);
            int scale = number.scale();
            if (Math.abs(scale) > 256) throw new Limit();
            values[i] = scale >= 0 ? new ExactRational(number.unscaledValue(),
                    BigInteger.TEN.pow(scale)) : ExactRational.of(number.unscaledValue()
                    .multiply(BigInteger.TEN.pow(-scale)));
        }
        counts = new BigInteger[variables];
        Arrays.fill(counts, BigInteger.ZERO);
        // Only canonical variables have expressions, so every other variable keeps zero and its
        // group's total sits on the canonical one.
        for (Map.Entry<Integer, Map<Integer, ExactRational>> entry : expressions.entrySet()) {
            ExactRational sum = ExactRational.ZERO;
            for (Map.Entry<Integer, ExactRational> t : entry.getValue().entrySet()) {
                hit();
                sum = sum.add(t.getKey() < 0 ? t.getValue() :
                        t.getValue().multiply(values[freeIndex[t.getKey()]]));
            }
            hit();
            int v = entry.getKey();
            // Positive values round up and the rest become zero before clamping to the bounds:
            // 2.25 becomes 3, -0.4 becomes 0.
            BigInteger proposed = sum.signum() <= 0 ? BigInteger.ZERO : sum.ceil();
            proposed = proposed.max(low[v]);
            if (high[v] != null) proposed = proposed.min(high[v]);
            counts[v] = proposed;
            bounded(counts[v]);
        }
        debts = new BigInteger[original.size()];
        queue.clear();
        queued.clear();
        for (int r = 0; r < original.size(); r++) {
            ExactLinearProgram.Constraint row = original.get(r);
            BigInteger value = row.upper().negate();
            for (Map.Entry<Integer, BigInteger> t : row.terms().entrySet()) {
                hit();
                value = value.add(t.getValue().multiply(counts[t.getKey()]));
            }
            debts[r] = value;
            if (value.signum() > 0) enqueue(r);
        }
    }

    /**
     * Raises one variable with a negative coefficient in the row just enough to clear its debt,
     * choosing the candidate that leaves the fewest other rows in debt, then the smallest weighted
     * leftover, then the smallest increase. With debt 5 and a term -2p, p rises by ceil(5 / 2) =
     * 3.
     */
    private void repair(int row) {
        if (debts[row].signum() <= 0) return;
        if (++updates > 131072) throw new Limit();
        int best = -1, bestDebts = Integer.MAX_VALUE;
        double bestWeight = Double.POSITIVE_INFINITY;
        BigInteger runs = null;
        for (Map.Entry<Integer, BigInteger> source : original.get(row).terms().entrySet()) {
            hit();
            int v = source.getKey();
            // Only canonical variables carry counts, and only negative coefficients lower this
            // row's debt.
            if (source.getValue().signum() >= 0 || canonical[v] != v) continue;
            BigInteger extra = CheckedAmounts.ceilDiv(debts[row], source.getValue().negate());
            int negative = 0;
            double weight = 0.0;
            for (Edge e : columns.get(v)) {
                hit();
                BigInteger after = debts[e.row()].add(e.coefficient().multiply(extra));
                if (after.signum() <= 0) continue;
                negative++;
                BigInteger gain = BigInteger.ONE;
                for (BigInteger a : original.get(e.row()).terms().values()) {
                    hit();
                    if (a.signum() < 0) gain = gain.max(a.negate());
                }
                // Leftover debt is divided by the largest negative coefficient magnitude in that
                // row, at least 1, as a rough measure of how hard the row is to clear later.
                weight += after.doubleValue() / gain.doubleValue();
            }
            if (negative < bestDebts || negative == bestDebts && (weight < bestWeight ||
                    weight == bestWeight && (runs == null || extra.compareTo(runs) < 0))) {
                best = v;
                runs = extra;
                bestDebts = negative;
                bestWeight = weight;
            }
        }
        // A violated row with no usable producing variable ends the run.
        if (best < 0) throw new Limit();
        counts[best] = counts[best].add(runs);
        bounded(counts[best]);
        for (Edge e : columns.get(best)) {
            hit();
            // Every row of the raised variable gets its debt updated, and any row left in debt is
            // queued again.
            debts[e.row()] = debts[e.row()].add(e.coefficient().multiply(runs));
            if (debts[e.row()].signum() > 0) enqueue(e.row());
        }
    }

    /**
     * Adds factor times source into target; a null source means a needed expression is missing and
     * abandons the run.
     */
    private void add(Map<Integer, ExactRational> target, Map<Integer, ExactRational> source,
            ExactRational factor) {
        if (source == null) throw new Limit();
        for (Map.Entry<Integer, ExactRational> t : source.entrySet()) {
            hit();
            put(target, t.getKey(), target.getOrDefault(t.getKey(), ExactRational.ZERO).add(
                    t.getValue().multiply(factor)));
        }
    }

    private void put(Map<Integer, ExactRational> target, int key, ExactRational value) {
        // Zero entries are removed so expressions hold only nonzero coefficients.
        if (value.signum() == 0) {
            target.remove(key);
            return;
        }
        if (!target.containsKey(key)) {
            // Only a new key counts against expressionLimit and reserves memory.
            if (target.size() >= expressionLimit) throw new Limit();
            reserve(768);
        }
        target.put(key, value);
    }

    private void divide(Map<Integer, ExactRational> row, ExactRational divisor) {
        for (Map.Entry<Integer, ExactRational> t : row.entrySet()) {
            hit();
            t.setValue(t.getValue().divide(divisor));
        }
    }

    /**
     * Floor division for a positive divisor: divideAndRemainder truncates, so -7 by 2 gives -3
     * remainder -1, corrected to -4.
     */
    private static BigInteger floor(BigInteger value, BigInteger positive) {
        BigInteger[] parts = value.divideAndRemainder(positive);
        return value.signum() < 0 && parts[1].signum() != 0 ?
                parts[0].subtract(BigInteger.ONE) : parts[0];
    }

    private static BigInteger lcm(BigInteger a, BigInteger b) {
        // Dividing before multiplying keeps the intermediate no larger than the result, which is
        // then size-checked.
        BigInteger next = a.divide(a.gcd(b)).multiply(b);
        bounded(next);
        return next;
    }

    private static void bounded(BigInteger value) {
        // Any number beyond 1024 bits abandons the run instead of letting arithmetic grow without
        // bound.
        if (value.bitLength() > 1024) throw new Limit();
    }

    private void enqueue(int row) {
        if (!queued.get(row)) {
            queued.set(row);
            queue.addLast(row);
        }
    }

    private int pop() {
        int row = queue.removeFirst();
        queued.clear(row);
        return row;
    }

    private long remaining() {
        // Allowance left after finished visits and the work done so far in the current visit.
        return allowance - work - (budget.threadWork() - visitStart);
    }

    /**
     * Called inside every loop so both the budget's own check and this instance's allowance can
     * stop work partway through a step.
     */
    private void hit() {
        budget.check();
        if (remaining() <= 0) throw new Limit();
    }

    private void reserve(long bytes) {
        // A refused reservation abandons the run; granted bytes are recorded so close() or
        // releasePivot() can return them.
        if (!budget.tryReserve(bytes)) throw new Limit();
        memory += bytes;
    }

    /**
     * Null unless phase 6 validated every original row.
     */
    BigInteger[] result() { return result; }
    long work() { return work; }

    @Override
    public void close() {
        numeric.close();
        budget.release(memory);
        memory = 0;
        columns.clear();
        rows.clear();
        blocks.clear();
        queue.clear();
        expressions.clear();
        projected.clear();
        free.clear();
        reduced = null;
        costs = null;
        freeIndex = null;
        pivot = null;
        canonical = null;
        debts = null;
        high = null;
        low = null;
        done = true;
    }
}
