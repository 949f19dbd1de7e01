package org.jallelor.core;

import java.math.BigInteger;

/** Checked arithmetic on amounts. */
final class CheckedAmounts {
    private CheckedAmounts() {}

    /** The ceiling of dividend / divisor for any signs. A zero divisor throws ArithmeticException. */
    static BigInteger ceilDiv(BigInteger dividend, BigInteger divisor) {
        BigInteger[] division = dividend.divideAndRemainder(divisor);
        // The quotient is truncated toward zero, so it is one short when the exact quotient is
        // positive and not whole: 10 / 3 gives 3 and remainder 1, so 4.
        return division[1].signum() != 0 && dividend.signum() == divisor.signum()
                ? division[0].add(BigInteger.ONE) : division[0];
    }

    static long nonNegative(long amount) {
        if (amount < 0) throw new IllegalArgumentException("Negative amount: " + amount);
        return amount;
    }
}
