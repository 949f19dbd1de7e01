package org.jallelor.core;

import java.math.BigInteger;
import java.util.List;

/** Views of a count model that its searches read. */
final class CountModelViews {
    private CountModelViews() {}

    /**
     * The model's rows, indexed by row id, with their size.
     *
     * @param rows rows of the model
     * @param shape sizes of the rows
     */
    record View(List<ExactLinearProgram.Constraint> rows, Shape shape) {}

    /**
     * Sizes of a view.
     *
     * @param terms number of terms over all rows
     */
    record Shape(long terms) {}

    /**
     * Bounds on every model variable; a null entry is unbounded.
     *
     * @param lower lower bound by variable
     * @param upper upper bound by variable
     */
    record Domains(BigInteger[] lower, BigInteger[] upper) {}
}
