/*
 * Searches for nonnegative integer values, one per variable, that keep each row's weighted sum at
 * or below its upper bound, by propagating bounds and branching depth-first with an undo trail.
 * Callers call step() until it returns true; result() then holds the chosen values, or null if the
 * search gave up or the budget refused memory. reject() throws away a found answer and resumes the
 * search, and close() returns every byte reserved from the PlanningBudget. Queued rows are
 * propagated first; once the queue empties, the most constrained violated row is branched on, and
 * a failure undoes the newest choice.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

final class CountDemandAllocation implements AutoCloseable {

    /**
     * Bytes reserved from the budget for each trail entry and released when that entry is undone.
     */
    private static final long CHANGE_BYTES = 256L;

    private final List<ExactLinearProgram.Constraint> rows;
    private final List<int[]> producers;
    private final PlanningBudget budget;
    /**
     * For each variable, the rows it appears in with its coefficient, so a bound change can reach
     * the affected rows.
     */
    private final List<List<Edge>> columns = new ArrayList<>();
    private final ArrayDeque<Integer> queue = new ArrayDeque<>();
    private final BitSet queued = new BitSet();
    private final ArrayList<Change> trail = new ArrayList<>();
    private final ArrayDeque<Choice> choices = new ArrayDeque<>();
    /**
     * Current lower bounds; they start at zero and become the answer once no row is in deficit.
     */
    private BigInteger[] low;
    /**
     * Upper bounds, where null means unbounded.
     */
    private BigInteger[] high;
    /**
     * Per row, the sum of coefficient times lower bound minus the upper bound; a positive value
     * means the row is violated at the current lower bounds.
     */
    private BigInteger[] deficits;
    private BigInteger[] result;
    /**
     * Decision depth at which each bound was last saved on the trail, so it is saved at most once
     * per depth.
     */
    private int[] lowDepth;
    private int[] highDepth;
    private long memory;
    private long trailMemory;
    /**
     * Counts backtracks; beyond 256 the search stops.
     */
    private int reversals;
    private boolean done;

    CountDemandAllocation(
            int variables,
            List<ExactLinearProgram.Constraint> rows,
            List<int[]> producers,
            PlanningBudget budget) {
        this.rows = rows;
        this.producers = producers;
        this.budget = budget;
        long terms = 0;
        for (ExactLinearProgram.Constraint row : rows) {
            budget.check();
            terms += row.terms().size();
        }
        // Rough estimate of the memory held by the bound arrays, rows and column edges.
        long reserved = 4096L
                + 648L * variables
                + 512L * rows.size()
                + 64L * terms;
        // If the reservation fails the object starts finished, with null arrays and no result.
        if (!budget.tryReserve(reserved)) {
            done = true;
            return;
        }
        memory = reserved;
        try {
            low = new BigInteger[variables];
            high = new BigInteger[variables];
            lowDepth = new int[variables];
            highDepth = new int[variables];
            Arrays.fill(low, BigInteger.ZERO);
            deficits = new BigInteger[rows.size()];
            for (int variable = 0; variable < variables; variable++) {
                columns.add(new ArrayList<>());
            }
            for (int row = 0; row < rows.size(); row++) {
                budget.check();
                // With every lower bound at zero, a row's deficit is just its negated upper bound.
                deficits[row] = rows.get(row).upper().negate();
                for (Map.Entry<Integer, BigInteger> term : rows.get(row).terms().entrySet()) {
                    budget.check();
                    columns.get(term.getKey()).add(new Edge(row, term.getValue()));
                }
            }
            enqueueAll();
        } catch (RuntimeException | Error failure) {
            close();
            throw failure;
        }
    }

    /**
     * Returns true once finished; each call does one unit of work: a single row propagation, a
     * branch, or recording the answer.
     */
    boolean step() {
        if (done) return true;
        budget.check();
        if (!queue.isEmpty()) {
            int row = queue.removeFirst();
            queued.clear(row);
            if (!propagate(row) && !done) backtrack();
            return done;
        }
        // Picks the violated row with the fewest producers that can still grow, keeping the first
        // row on ties.
        int row = -1;
        int width = Integer.MAX_VALUE;
        for (int current = 0; current < deficits.length; current++) {
            budget.check();
            if (deficits[current].signum() <= 0) continue;
            int available = 0;
            for (int variable : producers.get(current)) {
                budget.check();
                if (high[variable] == null || high[variable].compareTo(low[variable]) > 0) available++;
            }
            // A violated row with no producer left able to grow cannot be repaired, so the newest
            // choice is undone.
            if (available == 0) {
                backtrack();
                return done;
            }
            if (available < width) {
                row = current;
                width = available;
            }
        }
        if (row < 0) {
            result = low.clone();
            done = true;
            return true;
        }
        return branch(row);
    }

    /**
     * Enforces sum(coefficient * x) <= upper. Positive terms contribute at their lower bound and
     * negative terms at their upper bound, which gives the smallest possible left side; a missing
     * upper bound makes that minimum unbounded.
     */
    private boolean propagate(int row) {
        ExactLinearProgram.Constraint value = rows.get(row);
        BigInteger minimum = BigInteger.ZERO;
        int unbounded = 0;
        for (Map.Entry<Integer, BigInteger> term : value.terms().entrySet()) {
            budget.check();
            BigInteger bound = term.getValue().signum() > 0
                    ? low[term.getKey()] : high[term.getKey()];
            if (bound == null) unbounded++;
            else minimum = minimum.add(term.getValue().multiply(bound));
        }
        if (unbounded == 0 && minimum.compareTo(value.upper()) > 0) return false;
        for (Map.Entry<Integer, BigInteger> term : value.terms().entrySet()) {
            budget.check();
            int variable = term.getKey();
            BigInteger coefficient = term.getValue();
            BigInteger old = coefficient.signum() > 0 ? low[variable] : high[variable];
            // A term can be bounded only when every other term is bounded. Example: 2x - 3y <= -5
            // with low x = 2 and y unbounded gives residual -9, so y >= ceilDiv(9, 3) = 3.
            if (unbounded - (old == null ? 1 : 0) != 0) continue;
            BigInteger residual = value.upper().subtract(minimum);
            if (old != null) residual = residual.add(coefficient.multiply(old));
            // A positive coefficient caps x at floor(residual / coefficient); a negative one
            // raises x only when the residual is negative, because lower bounds are already at
            // least zero.
            if (coefficient.signum() > 0) {
                if (residual.signum() < 0
                        || !tighten(variable, false, residual.divide(coefficient))) return false;
            } else if (residual.signum() < 0
                    && !tighten(variable, true,
                            CheckedAmounts.ceilDiv(residual.negate(), coefficient.negate()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Chooses, among producers that can still grow, the one whose raise would clear the most
     * violated rows, and raises its lower bound by just enough to clear this row.
     */
    private boolean branch(int row) {
        int bestVariable = -1;
        int bestCoverage = -1;
        BigInteger bestRuns = null;
        for (int variable : producers.get(row)) {
            budget.check();
            BigInteger width = high[variable] == null ? null : high[variable].subtract(low[variable]);
            if (width != null && width.signum() <= 0) continue;
            BigInteger gain = rows.get(row).terms().get(variable).negate();
            // Example: deficit 7 and coefficient -3 give gain 3 and ceil(7 / 3) = 3 runs, which a
            // remaining width of 2 would cut to 2.
            BigInteger runs = CheckedAmounts.ceilDiv(deficits[row], gain);
            if (width != null) runs = runs.min(width);
            int coverage = 0;
            for (Edge edge : columns.get(variable)) {
                budget.check();
                if (edge.coefficient.signum() < 0 && deficits[edge.row].signum() > 0
                        && edge.coefficient.negate().multiply(runs).compareTo(deficits[edge.row]) >= 0)
                    coverage++;
            }
            if (coverage > bestCoverage) {
                bestCoverage = coverage;
                bestVariable = variable;
                bestRuns = runs;
            }
        }
        if (bestVariable < 0) {
            backtrack();
            return done;
        }
        // Past 64 nested choices the search gives up with no result.
        if (choices.size() == 64) {
            done = true;
            return true;
        }
        BigInteger value = low[bestVariable].add(bestRuns);
        choices.push(new Choice(trail.size(), bestVariable, value));
        if (!tighten(bestVariable, true, value) && !done) backtrack();
        return done;
    }

    /**
     * Moves a bound only when the new value is tighter; returns false when the bounds cross or a
     * limit stops the search.
     */
    private boolean tighten(int variable, boolean lower, BigInteger value) {
        BigInteger old = lower ? low[variable] : high[variable];
        if (old != null && (lower ? value.compareTo(old) <= 0 : value.compareTo(old) >= 0)) {
            return true;
        }
        // Values too large to be plausible stop the search.
        if (value.bitLength() > 1024) {
            done = true;
            return false;
        }
        if (!choices.isEmpty()) {
            // Record the previous bound once per decision level so it can be restored.
            int[] depths = lower ? lowDepth : highDepth;
            if (depths[variable] != choices.size()) {
                if (trail.size() >= 65536 || !budget.tryReserve(CHANGE_BYTES)) {
                    done = true;
                    return false;
                }
                trailMemory += CHANGE_BYTES;
                trail.add(new Change(variable, lower, old, depths[variable]));
                depths[variable] = choices.size();
            }
        }
        if (lower) setLow(variable, value);
        else high[variable] = value;
        for (Edge edge : columns.get(variable)) {
            budget.check();
            // A raised lower bound changes the minimum of rows where the coefficient is positive;
            // a lowered upper bound changes rows where it is negative.
            if (lower == edge.coefficient.signum() > 0) enqueue(edge.row);
        }
        return !done && (high[variable] == null || low[variable].compareTo(high[variable]) <= 0);
    }

    /**
     * Updates the deficits along with the bound, so they always match the current lower bounds.
     */
    private void setLow(int variable, BigInteger value) {
        BigInteger delta = value.subtract(low[variable]);
        low[variable] = value;
        for (Edge edge : columns.get(variable)) {
            // Charges work roughly in proportion to the size of the multiplication in machine
            // words.
            budget.charge(1 + (delta.bitLength() + edge.coefficient.bitLength()) / 64);
            deficits[edge.row] = deficits[edge.row].add(edge.coefficient.multiply(delta));
            if (deficits[edge.row].bitLength() > 2048) done = true;
        }
    }

    /**
     * Undoes the newest choice and forbids the value it tried. Changes made with no open choice
     * are never trailed, so they are permanent.
     */
    private void backtrack() {
        if (choices.isEmpty() || ++reversals > 256) {
            done = true;
            return;
        }
        Choice choice = choices.pop();
        // Restores bounds newest first, so each variable ends up with the value it had before the
        // choice.
        for (int index = trail.size() - 1; index >= choice.mark; index--) {
            budget.check();
            Change change = trail.remove(index);
            (change.lower ? lowDepth : highDepth)[change.variable] = change.depth;
            if (change.lower) setLow(change.variable, change.old);
            else high[change.variable] = change.old;
            trailMemory -= CHANGE_BYTES;
            budget.release(CHANGE_BYTES);
        }
        queue.clear();
        queued.clear();
        // Exclude the reverted choice by capping the variable below the value it tried.
        if (!tighten(choice.variable, false, choice.value.subtract(BigInteger.ONE))) {
            done = true;
            return;
        }
        // Any bound may have changed, so every row is checked again.
        enqueueAll();
    }

    /**
     * Rows with no producers go to the front of the queue, because nothing can raise them if they
     * fail.
     */
    private void enqueueAll() {
        for (int row = 0; row < rows.size(); row++) {
            budget.check();
            if (producers.get(row).length == 0) enqueue(row);
        }
        for (int row = 0; row < rows.size(); row++) {
            budget.check();
            enqueue(row);
        }
    }

    /**
     * Returns true when the search can go on to look for another answer, and false when no answer
     * is held or no choice is left to undo.
     */
    boolean reject() {
        if (result == null) return false;
        result = null;
        done = false;
        backtrack();
        return !done;
    }

    private void enqueue(int row) {
        if (!queued.get(row)) {
            queued.set(row);
            queue.addLast(row);
        }
    }

    /**
     * Null until an answer is found, and again after reject().
     */
    BigInteger[] result() { return result; }

    @Override
    public void close() {
        budget.release(memory + trailMemory);
        memory = 0;
        trailMemory = 0;
        trail.clear();
        choices.clear();
    }

    private record Edge(int row, BigInteger coefficient) {
    }

    /**
     * A bound value saved before it changed, together with the depth value to restore.
     */
    private record Change(int variable, boolean lower, BigInteger old, int depth) {
    }

    /**
     * The trail size when the choice was made, and the lower bound value it set on the variable.
     */
    private record Choice(int mark, int variable, BigInteger value) {
    }
}
