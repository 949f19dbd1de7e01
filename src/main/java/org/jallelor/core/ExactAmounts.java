package org.jallelor.core;

import java.math.BigInteger;
import java.util.Objects;

/** Exact integer amounts and their long view, which saturates at Long.MAX_VALUE. */
final class ExactAmounts {
    static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    private ExactAmounts() {}

    /**
     * The exact value of an integral amount. Fractional number types and negative amounts are
     * refused.
     */
    static BigInteger of(Number value) {
        Objects.requireNonNull(value);
        BigInteger exact;
        if (value instanceof BigInteger big) exact = big;
        else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
            exact = BigInteger.valueOf(value.longValue());
        else throw new IllegalArgumentException("Amounts must be integral: " + value.getClass().getName());
        if (exact.signum() < 0) throw new IllegalArgumentException("Negative amount: " + exact);
        return exact;
    }

    /** Values above Long.MAX_VALUE give Long.MAX_VALUE. */
    static long capped(BigInteger value) {
        return value.min(LONG_MAX).longValueExact();
    }
}
