package org.jallelor.core;

import java.math.BigInteger;

/**
 * An exact fraction in lowest terms with a positive denominator. A numerator or denominator
 * longer than MAX_BITS throws PrecisionLimit, so every arithmetic result stays bounded.
 */
record ExactRational(BigInteger numerator, BigInteger denominator) implements Comparable<ExactRational> {
    private static final int MAX_BITS = 4096;
    static final ExactRational ZERO = new ExactRational(BigInteger.ZERO, BigInteger.ONE);
    static final ExactRational ONE = new ExactRational(BigInteger.ONE, BigInteger.ONE);

    /** Thrown when an exact value grows past the bit-length cap. Callers give up the search. */
    static final class PrecisionLimit extends RuntimeException {
        /** No stack trace or suppression is recorded, since callers only stop on it. */
        PrecisionLimit() { super(null, null, false, false); }
    }

    /** Reduces to lowest terms and moves the sign to the numerator: 4/-6 gives -2/3. */
    ExactRational {
        if (denominator.signum() == 0) throw new ArithmeticException("Zero denominator");
        if (denominator.signum() < 0) {
            numerator = numerator.negate();
            denominator = denominator.negate();
        }
        BigInteger divisor = numerator.gcd(denominator);
        if (!divisor.equals(BigInteger.ONE)) {
            numerator = numerator.divide(divisor);
            denominator = denominator.divide(divisor);
        }
        if (numerator.bitLength() > MAX_BITS || denominator.bitLength() > MAX_BITS) throw new PrecisionLimit();
    }

    static ExactRational of(BigInteger value) {
        return new ExactRational(value, BigInteger.ONE);
    }

    ExactRational add(ExactRational other) {
        return new ExactRational(numerator.multiply(other.denominator).add(other.numerator.multiply(denominator)),
                denominator.multiply(other.denominator));
    }

    ExactRational subtract(ExactRational other) {
        return add(other.negate());
    }

    ExactRational multiply(ExactRational other) {
        return new ExactRational(numerator.multiply(other.numerator), denominator.multiply(other.denominator));
    }

    /** Dividing by zero throws ArithmeticException. */
    ExactRational divide(ExactRational other) {
        return new ExactRational(numerator.multiply(other.denominator), denominator.multiply(other.numerator));
    }

    ExactRational negate() {
        return new ExactRational(numerator.negate(), denominator);
    }

    int signum() {
        return numerator.signum();
    }

    /** The least integer not below this value: 7/3 gives 3 and -7/3 gives -2. */
    BigInteger ceil() {
        BigInteger[] division = numerator.divideAndRemainder(denominator);
        // Division truncates toward zero, which is the ceiling for negative values.
        return division[1].signum() > 0 ? division[0].add(BigInteger.ONE) : division[0];
    }

    @Override
    public int compareTo(ExactRational other) {
        return numerator.multiply(other.denominator).compareTo(other.numerator.multiply(denominator));
    }
}
