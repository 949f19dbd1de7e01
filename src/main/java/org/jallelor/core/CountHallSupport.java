/*
 * Picks from a list of rows a bounded set of at-least-one and at-most-one rows over 0/1 variables,
 * together with the variables they use. Rows are read in order while a work counter stays below
 * the allowance; the counter rises once per row and once per term, carries into the second pass
 * and is returned. The first pass keeps rows whose coefficients and right side are all -1. The
 * second pass keeps rows whose coefficients and right side are all 1 and that share a variable
 * with a row kept in the first pass. With fewer than two first-pass rows the result is empty but
 * still reports the work.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

final class CountHallSupport {

    /**
     * The kept rows in the order they were accepted, the ascending ids of every variable they
     * mention, and the work units spent.
     */
    record Selection(
            List<ExactLinearProgram.Constraint> rows, int[] variables, long work) {
    }

    static Selection select(
            List<ExactLinearProgram.Constraint> source,
            BigInteger[] lower,
            BigInteger[] upper,
            PlanningBudget budget,
            long allowance) {
        ArrayList<ExactLinearProgram.Constraint> selected =
                new ArrayList<>();
        ArrayList<ExactLinearProgram.Constraint> positive =
                new ArrayList<>();
        BitSet variables = new BitSet(lower.length);
        long work = 0;
        int demands = 0;
        outer:
        for (ExactLinearProgram.Constraint row : source) {
            if (work >= allowance) {
                break;
            }
            budget.check();
            work++;
            // Only rows with 2 to 512 terms and a right side of exactly 1 or -1 are considered;
            // the others still cost one work unit.
            if (row.terms().size() < 2
                    || row.terms().size() > 512
                    || !row.upper().abs().equals(BigInteger.ONE)) {
                continue;
            }
            // A right side of 1 is held back for the second pass, at most 2,048 such rows, and
            // only from rows seen before the allowance ran out.
            if (row.upper().signum() > 0) {
                if (positive.size() < 2_048) {
                    positive.add(row);
                }
                continue;
            }
            int added = 0;
            for (Map.Entry<Integer, BigInteger> term
                    : row.terms().entrySet()) {
                if (work >= allowance) {
                    break outer;
                }
                budget.check();
                work++;
                int id = term.getKey();
                // Every coefficient must equal the right side (-1), and each variable must have
                // bounds within [0,1] with upper at least lower; terms {3:-1, 5:-1} with right
                // side -1 say x3 + x5 >= 1.
                if (!term.getValue().equals(row.upper())
                        || lower[id].signum() < 0
                        || upper[id] == null
                        || upper[id].compareTo(BigInteger.ONE) > 0
                        || upper[id]
                        .compareTo(lower[id]) < 0) {
                    continue outer;
                }
                if (!variables.get(id)) {
                    added++;
                }
            }
            // A row whose new variables would push the union past 512, or that arrives once 2,048
            // rows are kept, is skipped, but later rows may still fit.
            if (variables.cardinality() + added > 512
                    || selected.size() == 2_048) {
                continue;
            }
            selected.add(row);
            for (Integer id : row.terms().keySet()) {
                variables.set(id);
            }
            demands++;
        }
        // Snapshot of the first-pass variables, so a second-pass row must touch one of them, not
        // merely a variable added by another second-pass row.
        BitSet demandsOnly = (BitSet) variables.clone();
        if (demands >= 2) {
            outer:
            for (ExactLinearProgram.Constraint row : positive) {
                boolean touches = false;
                int added = 0;
                for (Map.Entry<Integer, BigInteger> term
                        : row.terms().entrySet()) {
                    if (work >= allowance) {
                        break outer;
                    }
                    budget.check();
                    work++;
                    int id = term.getKey();
                    if (!term.getValue().equals(BigInteger.ONE)
                            || lower[id].signum() < 0
                            || upper[id] == null
                            || upper[id].compareTo(BigInteger.ONE) > 0
                            || upper[id]
                            .compareTo(lower[id]) < 0) {
                        continue outer;
                    }
                    touches |= demandsOnly.get(id);
                    if (!variables.get(id)) {
                        added++;
                    }
                }
                if (touches && variables.cardinality() + added <= 512
                        && selected.size() != 2_048) {
                    selected.add(row);
                    for (Integer id : row.terms().keySet()) {
                        variables.set(id);
                    }
                }
            }
        }
        if (demands < 2) {
            return new Selection(List.of(), new int[0], work);
        }
        return new Selection(
                List.copyOf(selected),
                variables.stream().toArray(),
                work);
    }

    private CountHallSupport() {
    }
}
