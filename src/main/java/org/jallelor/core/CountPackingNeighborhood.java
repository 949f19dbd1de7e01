/*
 * Runs one search engine over a 0/1 packing system, chosen by Mode, behind a stepwise interface:
 * callers call step() until it returns true, read feasible(), assignment() or provedInfeasible(),
 * then close(). Only the LEARNING path builds its engine here, turning rows into exact constraints
 * with each variable in 0..1 and reserving memory from the shared PlanningBudget; at most one
 * engine field is ever set.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

/** Packing-neighbourhood adapter over several search strategies. */
final class CountPackingNeighborhood implements AutoCloseable {
    private final PlanningBudget budget;
    private final long[][] sourceRows;
    private final long[] sourceBounds;
    private CountPackingSearch propagation;
    private CountPackingExchange exchange;
    private CountCdcl learning;
    private CountPackingLpSearch relaxation;
    /**
     * Bytes reserved by the LEARNING path only; released and zeroed by close().
     */
    private long memory;
    /**
     * Learning witness with bit i set when variable i has a nonzero count.
     */
    private long assignment;
    /**
     * Latched when the relaxation, propagation or learning engine finishes or when none could be
     * built; the exchange path never sets it.
     */
    private boolean complete;
    private boolean feasible;

    enum Mode {
        PROPAGATION, LEARNING, EXCHANGE, EXCHANGE_FOUR, EXCHANGE_ASYMMETRIC,
        EXCHANGE_ROUNDING, EXCHANGE_ROUNDING_TAIL,
        EXCHANGE_ROUNDING_WIDE, RELAXATION
    }

    CountPackingNeighborhood(long[][] coefficients, long[] bounds, long seed,
            PlanningBudget budget, boolean learned) {
        this(coefficients, bounds, seed, budget,
                learned ? Mode.LEARNING : Mode.PROPAGATION);
    }

    CountPackingNeighborhood(long[][] coefficients, long[] bounds, long seed,
            PlanningBudget budget, Mode mode) {
        this(coefficients, bounds, seed, budget, mode, 0L);
    }

    CountPackingNeighborhood(long[][] coefficients, long[] bounds, long seed,
            PlanningBudget budget, Mode mode, long flexible) {
        this.budget = budget;
        sourceRows = coefficients;
        sourceBounds = bounds;
        // A null engine finishes the neighbourhood at once with no witness and no proof of
        // infeasibility.
        if (mode == Mode.RELAXATION) {
            relaxation = CountPackingLpSearch.create(coefficients, bounds, budget);
            complete = relaxation == null;
            return;
        }
        // Exchange variants differ only in the integers passed on: wide 2 and 2, rounding 3 and 3,
        // tail 4 and 2, asymmetric 1 and 4.
        if (mode == Mode.EXCHANGE_ROUNDING_WIDE) {
            exchange = new CountPackingExchange(coefficients, bounds, seed, budget,
                    2, flexible, 2);
            return;
        }
        if (mode == Mode.EXCHANGE_ROUNDING || mode == Mode.EXCHANGE_ROUNDING_TAIL) {
            exchange = new CountPackingExchange(coefficients, bounds, seed, budget,
                    mode == Mode.EXCHANGE_ROUNDING ? 3 : 4, flexible,
                    mode == Mode.EXCHANGE_ROUNDING ? 3 : 2);
            return;
        }
        if (mode == Mode.EXCHANGE_ASYMMETRIC) {
            exchange = new CountPackingExchange(coefficients, bounds, seed, budget,
                    1, flexible, 4);
            return;
        }
        if (mode == Mode.EXCHANGE || mode == Mode.EXCHANGE_FOUR) {
            exchange = new CountPackingExchange(coefficients, bounds, seed, budget,
                    mode == Mode.EXCHANGE_FOUR ? 4 : 3, flexible);
            return;
        }
        if (mode == Mode.PROPAGATION) {
            propagation = new CountPackingSearch(coefficients, bounds, seed, budget);
            return;
        }

        // Only LEARNING reaches here: it needs at least one row, 1 to 64 columns so the witness
        // fits a long, at most 35 rows and one bound per row.
        if (coefficients.length == 0) {
            throw new IllegalArgumentException("Empty packing neighborhood");
        }
        int n = coefficients[0].length;
        if (n < 1 || n > 64 || coefficients.length != bounds.length || bounds.length > 35) {
            throw new IllegalArgumentException("Packing neighborhood shape");
        }
        // For 10 columns and 3 rows this is 2048 + 1280 + (256 + 1280) * 3 = 7936 bytes.
        long bytes = 2_048L + 128L * n + (256L + 128L * n) * bounds.length;
        // On refusal learning stays null, so step() reports completion with no witness and no
        // proof.
        if (!budget.tryReserve(bytes)) {
            complete = true;
            return;
        }
        memory = bytes;
        try {
            ArrayList<ExactLinearProgram.Constraint> rows = new ArrayList<>();
            for (int r = 0; r < coefficients.length; r++) {
                // A row of another width throws, and the catch below releases the reservation
                // recorded just above.
                if (coefficients[r].length != n) {
                    throw new IllegalArgumentException("Packing row width");
                }
                TreeMap<Integer, BigInteger> terms = new TreeMap<>();
                for (int i = 0; i < n; i++) {
                    budget.check();
                    if (coefficients[r][i] != 0L) {
                        terms.put(i, BigInteger.valueOf(coefficients[r][i]));
                    }
                }
                rows.add(new ExactLinearProgram.Constraint(terms,
                        BigInteger.valueOf(bounds[r])));
            }
            BigInteger[] lower = new BigInteger[n];
            BigInteger[] upper = new BigInteger[n];
            Arrays.fill(lower, BigInteger.ZERO);
            Arrays.fill(upper, BigInteger.ONE);
            // The same 262,144 allowance is granted again whenever step() resumes a paused search.
            learning = new CountCdcl(rows, lower, upper, budget, 262_144L)
                    .retained();
            learning.preferPhases(seed);
        } catch (RuntimeException failure) {
            close();
            throw failure;
        }
    }

    void warm(CountPackingLpSearch.Root source) {
        if (relaxation != null) {
            relaxation.warm(source);
        }
    }

    /**
     * Relaxation and propagation results are latched, so later calls return true without touching
     * the engine.
     */
    boolean step() {
        if (complete) {
            return true;
        }
        if (relaxation != null) {
            return complete = relaxation.step();
        }
        if (propagation != null) {
            return complete = propagation.step();
        }
        if (exchange != null) {
            return exchange.step();
        }
        if (!learning.step()) {
            return false;
        }
        // A paused engine gets a fresh allowance and the call still reports unfinished, so the
        // caller keeps stepping.
        if (learning.paused()) {
            learning.resume(262_144L);
            return false;
        }
        // Null means no model; otherwise counts 0, 1, 1 give assignment 0b110 = 6.
        BigInteger[] values = learning.counts();
        feasible = values != null;
        if (values != null) {
            budget.operations(PlanningBudget.Operation.SCAN, 0, values.length);
            for (int i = 0; i < values.length; i++) {
                if (values[i].signum() != 0) {
                    assignment |= 1L << i;
                }
            }
        }
        complete = true;
        return true;
    }

    /**
     * Propagation borrows another neighbourhood's learning engine only with the same budget and
     * the very same row and bound arrays, compared by reference.
     */
    void reuse(CountPackingNeighborhood source) {
        if (propagation != null && source.learning != null
                && budget == source.budget
                && sourceRows == source.sourceRows
                && sourceBounds == source.sourceBounds) {
            propagation.reuse(source.learning);
        }
    }

    boolean feasible() {
        return relaxation != null ? relaxation.feasible() : exchange != null
                ? exchange.feasible() : propagation != null
                ? propagation.feasible() : feasible;
    }

    /**
     * Only propagation or a learning engine that reports infeasible can prove infeasibility;
     * relaxation and exchange runs never do.
     */
    boolean provedInfeasible() {
        return complete && !feasible()
                && (propagation != null
                || learning != null && learning.infeasible());
    }

    /**
     * Callers must check feasible() first.
     */
    long assignment() {
        if (!feasible()) {
            throw new IllegalStateException("No neighborhood witness");
        }
        return relaxation != null ? relaxation.assignment() : exchange != null
                ? exchange.assignment() : propagation != null
                ? propagation.assignment() : assignment;
    }

    long forcedValues() {
        return propagation == null ? 0L : propagation.forcedValues();
    }

    /**
     * Fields are cleared and memory zeroed, so a repeated call releases nothing more; relaxation
     * statistics are noted before that engine closes.
     */
    @Override
    public void close() {
        if (relaxation != null) {
            budget.note("count_packing_lp", relaxation.statistics());
            relaxation.close();
            relaxation = null;
        }
        if (propagation != null) {
            propagation.close();
        }
        propagation = null;
        if (exchange != null) {
            exchange.close();
        }
        exchange = null;
        if (learning != null) {
            learning.close();
        }
        learning = null;
        budget.release(memory);
        memory = 0L;
    }
}
