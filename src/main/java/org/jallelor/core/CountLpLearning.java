package org.jallelor.core;

import java.math.BigInteger;
import java.util.Map;

/** Rows learned from the exact rows of a count model. */
final class CountLpLearning {
    private CountLpLearning() {}

    /**
     * A rounded combination of source rows: row = floor(sum of parents[r] * rows[r] / divisor),
     * with the terms divided exactly and the bound floored.
     *
     * @param row learned row
     * @param parents nonnegative multiplier by source row index
     * @param divisor positive divisor, one when every term cancelled
     */
    record Cut(ExactLinearProgram.Constraint row, Map<Integer, BigInteger> parents, BigInteger divisor) {
        Cut {
            parents = Map.copyOf(parents);
        }
    }
}
