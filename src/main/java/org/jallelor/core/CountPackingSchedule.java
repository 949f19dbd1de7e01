/*
 * Sizes the two halves of a packing exchange search with CountPackingExchange.combinations.
 * expansion() splits the variables at size / 2 and compares that split with a rotated one, keeping
 * whichever fits 65,536 points per side at lower cost. analyze() admits a rounding search, lowers
 * its radius until both sides fit, measures coupling of flexible variables through rows that could
 * overflow, and scales the resume allowance.
 */
package org.jallelor.core;

/** Sizes the left and right point sets of packing exchange searches. */
final class CountPackingSchedule {
    record Expansion(boolean rotate, int leftPoints, int rightPoints) {}

    static Expansion expansion(int size, long flexible, PlanningBudget budget) {
        // Requires 2 to 40 variables and 1 to 10 flexible bits, all below size; otherwise null.
        if (size < 2 || size > 40 || flexible == 0L || flexible >>> size != 0L
                || Long.bitCount(flexible) > 10) {
            return null;
        }
        int split = size / 2;
        long mask = (1L << size) - 1L;
        long left = (1L << split) - 1L;
        // Rotates right by split within size bits; for size 6, flexible 0b000111 becomes 0b111000.
        long rotated = (flexible >>> split | flexible << (size - split)) & mask;
        int lf = Long.bitCount(flexible & left);
        int rf = Long.bitCount(flexible >>> split);
        int rlf = Long.bitCount(rotated & left);
        int rrf = Long.bitCount(rotated >>> split);
        int plainLeft = CountPackingExchange.combinations(split, 1, lf, budget);
        int plainRight = CountPackingExchange.combinations(size - split, 4, rf,
                budget);
        int rotatedLeft = CountPackingExchange.combinations(split, 1, rlf,
                budget);
        int rotatedRight = CountPackingExchange.combinations(size - split, 4, rrf,
                budget);
        boolean first = plainLeft <= 65_536 && plainRight <= 65_536;
        boolean second = rotatedLeft <= 65_536 && rotatedRight <= 65_536;
        if (!first && !second) {
            return null;
        }
        // Rotation wins only if the plain split does not fit or the rotated total is strictly
        // smaller; sums are taken as long to avoid int overflow.
        boolean rotate = second && (!first || (long) rotatedLeft + rotatedRight
                < (long) plainLeft + plainRight);
        return rotate ? new Expansion(true, rotatedLeft, rotatedRight)
                : new Expansion(false, plainLeft, plainRight);
    }

    record Analysis(boolean admitted, int fractional, int coupled,
            long covered, long roundings, int leftPoints, int rightPoints,
            long resumeWork) {}

    static Analysis analyze(long[][] coefficients, long[] bounds, int capacities,
            long seed, long flexible, long maximumResume, PlanningBudget budget) {
        int size = coefficients[0].length;
        int split = size / 2;
        int fractional = Long.bitCount(flexible);
        int cap = CountPackingExchange.combinations(size - split, 4, 0, budget);
        int lf = fractional / 2;
        int rf = fractional - lf;
        if (fractional == 0 || CountPackingExchange.combinations(split, 0, lf,
                budget) > cap || CountPackingExchange.combinations(size - split, 0,
                rf, budget) > cap) {
            return new Analysis(false, fractional, 0, 0L, 0L, 0, 0, 0L);
        }
        long roundings = 1L << fractional;
        // Unlike lf, this counts flexible bits actually lying in the left half.
        int oldLeft = Long.bitCount(flexible & ((1L << split) - 1L));
        long covered = (long) CountPackingExchange.combinations(oldLeft, 3, 0,
                budget) * CountPackingExchange.combinations(
                fractional - oldLeft, 3, 0, budget);
        // Radius steps down from 3 until both sides fit cap; the admission check above guarantees
        // radius 0 fits, so the loop stops there.
        int radius = 3;
        int left;
        int right;
        do {
            left = CountPackingExchange.combinations(split, radius, lf, budget);
            right = CountPackingExchange.combinations(size - split, radius, rf,
                    budget);
        } while ((left > cap || right > cap) && --radius >= 0);
        // Each flexible variable starts as its own one-bit component; fixed variables start empty.
        long[] components = new long[size];
        for (int i = 0; i < size; i++) {
            components[i] = 1L << i & flexible;
        }
        for (int r = 0; r < capacities; r++) {
            long maximum = 0L;
            long support = 0L;
            for (int i = 0; i < size; i++) {
                budget.operation(PlanningBudget.Operation.SCAN, 0);
                long bit = 1L << i;
                if ((flexible & bit) != 0L) {
                    // Largest possible row sum: every flexible coefficient plus those of fixed
                    // variables set in seed.
                    maximum += coefficients[r][i];
                    if (coefficients[r][i] != 0L) {
                        support |= bit;
                    }
                } else if ((seed & bit) != 0L) {
                    maximum += coefficients[r][i];
                }
                budget.operation(PlanningBudget.Operation.INTEGER, 64);
            }
            // Only a row that could exceed its bound merges the components of all its nonzero
            // flexible variables, and every member gets the joined mask.
            if (maximum > bounds[r]) {
                long joined = support;
                for (long bits = support; bits != 0L; bits &= bits - 1L) {
                    budget.operation(PlanningBudget.Operation.SCAN, 0);
                    joined |= components[Long.numberOfTrailingZeros(bits)];
                }
                for (long bits = joined; bits != 0L; bits &= bits - 1L) {
                    budget.operation(PlanningBudget.Operation.SCAN, 0);
                    components[Long.numberOfTrailingZeros(bits)] = joined;
                }
            }
        }
        int coupled = 0;
        for (long component : components) {
            budget.operation(PlanningBudget.Operation.SCAN, 0);
            coupled = Math.max(coupled, Long.bitCount(component));
        }
        long resume = 0L;
        // Loosely coupled cases keep the full allowance; otherwise it scales with covered /
        // roundings, rounded up, when covered is at least half, so 100, covered 5, roundings 8
        // give 63.
        if (coupled <= 3) {
            resume = maximumResume;
        } else if (covered >= roundings - covered) {
            resume = (maximumResume * covered + roundings - 1L) / roundings;
        }
        budget.operations(PlanningBudget.Operation.INTEGER, 64, 5);
        return new Analysis(true, fractional, coupled, covered, roundings, left,
                right, resume);
    }
}
