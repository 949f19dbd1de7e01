package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.LongConsumer;

/**
 * Derivations of rows from source rows by nonnegative combinations whose bound is floored, and
 * their exact replay. A row means sum(coefficient * x) <= upper.
 */
final class CountProof {
    private CountProof() {}

    /** Outcome of a replay. */
    enum Verdict { VERIFIED, REJECTED, EXHAUSTED }

    /**
     * Proof-side copy of a row, with its terms sorted by variable.
     *
     * @param terms coefficient by variable
     * @param upper bound
     */
    record Row(Map<Integer, BigInteger> terms, BigInteger upper) {
        Row {
            terms = Collections.unmodifiableMap(new TreeMap<>(terms));
        }
    }

    /**
     * One derived row: floor(sum of multipliers[i] * row i / divisor), over earlier rows only.
     *
     * @param multipliers nonnegative multiplier by row number
     * @param divisor positive divisor of the combined terms
     * @param row the derived row
     */
    record Combination(Map<Integer, BigInteger> multipliers, BigInteger divisor, Row row) {
        Combination {
            multipliers = Collections.unmodifiableMap(new TreeMap<>(multipliers));
        }
    }

    /**
     * Axioms are rows 0 to n - 1, and step k defines row n + k. Both lists are copied, so a
     * producer may clear its own afterwards.
     *
     * @param name proof name
     * @param variables variable ids lie in [0, variables)
     * @param axioms source rows
     * @param steps combinations in order
     */
    record Derivation(String name, int variables, List<Row> axioms, List<Combination> steps) {
        Derivation {
            axioms = List.copyOf(axioms);
            steps = List.copyOf(steps);
        }
    }

    static Row row(ExactLinearProgram.Constraint constraint) {
        return new Row(constraint.terms(), constraint.upper());
    }

    /**
     * Replays the derivation in exact arithmetic. Each term visited costs one unit, and each
     * product its word count times the other operand's, all charged through charge; exceptions it
     * throws propagate. A replay that would need more than work units stops with EXHAUSTED.
     */
    static Verdict verify(Derivation proof, long work, LongConsumer charge) {
        var replay = new Replay(work, charge);
        List<Row> rows = new ArrayList<>(proof.axioms());
        for (Row row : proof.axioms()) {
            if (!replay.charge(1 + row.terms().size())) return Verdict.EXHAUSTED;
            if (!inRange(row, proof.variables())) return Verdict.REJECTED;
        }
        for (Combination step : proof.steps()) {
            Row result = step.row();
            if (!replay.charge(2 + step.multipliers().size() + result.terms().size())) return Verdict.EXHAUSTED;
            if (step.divisor().signum() <= 0 || !inRange(result, proof.variables())) return Verdict.REJECTED;
            TreeMap<Integer, BigInteger> terms = new TreeMap<>();
            BigInteger bound = BigInteger.ZERO;
            for (var multiplier : step.multipliers().entrySet()) {
                int source = multiplier.getKey();
                BigInteger factor = multiplier.getValue();
                // Only earlier rows may be combined, with nonnegative multipliers.
                if (source < 0 || source >= rows.size() || factor.signum() < 0) return Verdict.REJECTED;
                Row row = rows.get(source);
                for (var term : row.terms().entrySet()) {
                    if (!replay.product(term.getValue(), factor)) return Verdict.EXHAUSTED;
                    terms.merge(term.getKey(), term.getValue().multiply(factor), BigInteger::add);
                }
                if (!replay.product(row.upper(), factor)) return Verdict.EXHAUSTED;
                bound = bound.add(row.upper().multiply(factor));
            }
            terms.values().removeIf(value -> value.signum() == 0);
            // The combined terms must be exactly divisor times the derived terms, zeros aside.
            int derived = 0;
            for (var term : result.terms().entrySet()) {
                if (term.getValue().signum() == 0) continue;
                derived++;
                if (!replay.product(term.getValue(), step.divisor())) return Verdict.EXHAUSTED;
                if (!term.getValue().multiply(step.divisor()).equals(terms.get(term.getKey()))) {
                    return Verdict.REJECTED;
                }
            }
            if (derived != terms.size()) return Verdict.REJECTED;
            // A derived bound at or above the floored combined bound is implied. For example, a
            // combined bound of -7 over divisor 2 admits -4 or more.
            if (!replay.product(bound, BigInteger.ONE)) return Verdict.EXHAUSTED;
            BigInteger[] qr = bound.divideAndRemainder(step.divisor());
            BigInteger floor = qr[1].signum() < 0 ? qr[0].subtract(BigInteger.ONE) : qr[0];
            if (result.upper().compareTo(floor) < 0) return Verdict.REJECTED;
            rows.add(result);
        }
        return Verdict.VERIFIED;
    }

    private static boolean inRange(Row row, int variables) {
        for (int variable : row.terms().keySet()) {
            if (variable < 0 || variable >= variables) return false;
        }
        return true;
    }

    /** Charges a replay's work and refuses what would pass its cap. */
    private static final class Replay {
        private final long work;
        private final LongConsumer charge;
        private long spent;

        Replay(long work, LongConsumer charge) {
            this.work = work;
            this.charge = charge;
        }

        boolean charge(long units) {
            if (units > work - spent) return false;
            charge.accept(units);
            spent += units;
            return true;
        }

        /** One unit for the visit plus the word product, as 100 bits times 64 bits costs 1 + 2. */
        boolean product(BigInteger left, BigInteger right) {
            return charge(1 + Math.max(1L, (left.abs().bitLength() + 63L) / 64L)
                    * Math.max(1L, (right.abs().bitLength() + 63L) / 64L));
        }
    }
}
