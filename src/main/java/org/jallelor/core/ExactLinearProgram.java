package org.jallelor.core;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Exact rows over integer count variables. */
final class ExactLinearProgram {
    private ExactLinearProgram() {}

    /**
     * One row: the sum of coefficient times variable is at most upper. Equalities are two opposite
     * rows. Zero coefficients are kept as given.
     *
     * @param terms coefficient by variable id
     * @param upper right-hand side
     */
    record Constraint(Map<Integer, BigInteger> terms, BigInteger upper) {
        Constraint {
            terms = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(terms)));
            Objects.requireNonNull(upper);
        }
    }
}
