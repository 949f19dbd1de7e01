/*
 * Static coordinate tests over flat minima stored as index * dimensions + coordinate, each
 * returning the first coordinate where a stored value exceeds the query, or -1, and charging every
 * comparison to the budget. join derives a parent's minima from two children and records, per
 * child, the coordinates where that child is strictly higher than the other, which the masked
 * reject overload then restricts its checks to.
 */
package org.jallelor.core;

/** Coordinate checks that reject queries against stored minima. */
final class CountPackingQuery {
    private CountPackingQuery() {}

    /**
     * Ties set neither bit; left [3, 5] and right [4, 5] give parent [3, 5], mask 0 for the left
     * child and bit 0 for the right.
     */
    static void join(long[] minimum, long[] stricter, int dimensions,
            int parent, int left, int right, PlanningBudget budget) {
        budget.operations(PlanningBudget.Operation.INTEGER, 64, 3 * dimensions);
        long leftRows = 0L;
        long rightRows = 0L;
        for (int r = 0; r < dimensions; r++) {
            long leftValue = minimum[left * dimensions + r];
            long rightValue = minimum[right * dimensions + r];
            int order = Long.compare(leftValue, rightValue);
            minimum[parent * dimensions + r] = order < 0 ? leftValue : rightValue;
            if (order > 0) {
                leftRows |= 1L << r;
            } else if (order < 0) {
                rightRows |= 1L << r;
            }
        }
        stricter[left] = leftRows;
        stricter[right] = rightRows;
    }

    static int reject(long[] values, int base, long[] query, int first,
            long rows, PlanningBudget budget) {
        int checks = 0;
        int rejected = -1;
        // The hinted coordinate is tested first, and only if it is in rows; it is then cleared so
        // it is not tested twice.
        long preferred = 1L << first;
        if ((rows & preferred) != 0L) {
            checks++;
            rows ^= preferred;
            if (values[base + first] > query[first]) {
                rejected = first;
            }
        }
        if (rejected < 0) {
            // Sparse masks, at most two thirds of the coordinates, walk the set bits; denser ones
            // scan every coordinate. Both go from highest to lowest, so the result is the same.
            if (3 * Long.bitCount(rows) <= 2 * query.length) {
                for (int r; rows != 0L;) {
                    r = 63 - Long.numberOfLeadingZeros(rows);
                    rows ^= 1L << r;
                    checks++;
                    if (values[base + r] > query[r]) {
                        rejected = r;
                        break;
                    }
                }
            } else {
                for (int r = query.length - 1; r >= 0; r--) {
                    if (((rows >>> r) & 1L) != 0L) {
                        checks++;
                        if (values[base + r] > query[r]) {
                            rejected = r;
                            break;
                        }
                    }
                }
            }
        }
        budget.operations(PlanningBudget.Operation.SCAN, 0, checks);
        return rejected;
    }

    /**
     * Tests first, then every other coordinate from highest to lowest.
     */
    static int reject(long[] values, int base, long[] query, int first,
            PlanningBudget budget) {
        int checks = 1;
        int rejected = values[base + first] > query[first] ? first : -1;
        if (rejected < 0) {
            for (int r = query.length - 1; r >= 0; r--) {
                if (r != first) {
                    checks++;
                    if (values[base + r] > query[r]) {
                        rejected = r;
                        break;
                    }
                }
            }
        }
        budget.operations(PlanningBudget.Operation.SCAN, 0, checks);
        return rejected;
    }

    /**
     * Same test as the overload above, reading packed CountPackingValues.
     */
    static int reject(CountPackingValues values, int base, long[] query,
            int first, PlanningBudget budget) {
        int checks = 1;
        int rejected = values.get(base + first) > query[first] ? first : -1;
        if (rejected < 0) {
            for (int r = query.length - 1; r >= 0; r--) {
                if (r != first) {
                    checks++;
                    if (values.get(base + r) > query[r]) {
                        rejected = r;
                        break;
                    }
                }
            }
        }
        budget.operations(PlanningBudget.Operation.SCAN, 0, checks);
        return rejected;
    }
}
