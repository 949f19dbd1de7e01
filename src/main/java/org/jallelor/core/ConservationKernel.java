/*
 * Captures a bounded set of integer vectors over an ordered key list and can later restore them
 * into a caller's list. Before any vector is copied, capture rejects the input if it is too large
 * or mismatched and estimates its memory footprint. It marks each vector whose nonzero entries all
 * share one sign as a ray. canProbe decides whether restoring the rays is affordable and whether
 * the caller's key map covers the captured keys. restore then either copies every vector unchanged
 * or emits only the rays, reindexed through the map and made nonnegative.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

final class ConservationKernel<K> {
    static final long MAX_BYTES = 256 * 1024;

    private final List<K> keys;
    private final BigInteger[][] vectors;
    private final int[] positiveSigns;
    final long bytes;
    /**
     * Grows with both dimensions. For example, 10 keys and 3 vectors give 10 × 4 = 40.
     */
    final long weight;
    private final int rays;

    private ConservationKernel(List<K> keys, BigInteger[][] vectors,
                               int[] signs, long bytes, int rays) {
        this.keys = List.copyOf(keys);
        this.vectors = vectors;
        positiveSigns = signs;
        this.bytes = bytes;
        this.rays = rays;
        weight = keys.size() * (1L + vectors.length);
    }

    static <K> ConservationKernel<K> capture(List<K> keys,
                                             List<BigInteger[]> source,
                                             PlanningBudget budget) {
        int n = keys.size();
        if (n > 192 || source.size() > 16) {
            return null;
        }
        // For example, 4 keys and 2 vectors start at 192 + 64 + 64 = 320. Each value then adds 48
        // plus 4 per 32-bit word, so a 40-bit value adds 56.
        long bytes = 192L + 16L * n + 32L * source.size();
        for (BigInteger[] vector : source) {
            if (vector.length != n) {
                return null;
            }
            if (!budget.tryCacheScan(n)) {
                return null;
            }
            for (BigInteger value : vector) {
                bytes += 48L + 4L * ((value.bitLength() + 31L) / 32L);
            }
            if (bytes > MAX_BYTES) {
                return null;
            }
        }
        BigInteger[][] vectors = new BigInteger[source.size()][];
        int[] signs = new int[source.size()];
        int rays = 0;
        for (int i = 0; i < source.size(); i++) {
            if (!budget.tryCacheScan(n)) {
                return null;
            }
            // The clone keeps later changes to the caller's arrays out of the kernel, though the
            // BigInteger elements themselves are shared.
            vectors[i] = source.get(i).clone();
            boolean positive = false;
            boolean negative = false;
            for (BigInteger value : vectors[i]) {
                positive |= value.signum() > 0;
                negative |= value.signum() < 0;
            }
            // A vector whose nonzero entries share one sign is a ray.
            if (positive != negative) {
                signs[i] = positive ? 1 : -1;
                rays += 1;
            }
        }
        if (!budget.tryCacheScan(n)) {
            return null;
        }
        return new ConservationKernel<>(keys, vectors, signs, bytes, rays);
    }

    boolean sameOrder(List<K> current) {
        return keys.equals(current);
    }

    boolean canProbe(Map<K, Integer> current, PlanningBudget budget,
                     long allowance) {
        if (rays == 0 || current.size() != keys.size()) {
            return false;
        }
        // For example, 10 keys and 2 rays cost 1 + 10 × 8 = 81. This needs an allowance of at
        // least 1296 and at least 2592 remaining budget work.
        long work = 1L + keys.size() * (2L + 3L * rays);
        if (work > allowance / 16
                || work > budget.remainingWork() / 32) {
            return false;
        }
        budget.operations(PlanningBudget.Operation.SCAN, 0, keys.size());
        // Runs only after the size check, so a true result means the map holds exactly the
        // captured keys.
        return keys.stream().allMatch(current::containsKey);
    }

    void restore(List<BigInteger[]> destination,
                 Map<K, Integer> current, boolean positiveOnly,
                 PlanningBudget budget) {
        for (int i = 0; i < vectors.length; i++) {
            // When positiveOnly is set, vectors that are not rays are skipped entirely.
            if (positiveOnly && positiveSigns[i] == 0) {
                continue;
            }
            budget.operations(PlanningBudget.Operation.SCAN, 0, keys.size());
            BigInteger[] copy = new BigInteger[keys.size()];
            if (!positiveOnly) {
                // Without remapping, the copy keeps the captured key order regardless of current.
                System.arraycopy(vectors[i], 0, copy, 0, copy.length);
            } else {
                // Remap to the current key order, flipping negative rays.
                for (int j = 0; j < keys.size(); j++) {
                    // Each value in current must be a distinct index below keys.size(), otherwise
                    // this throws or overwrites an entry.
                    copy[current.get(keys.get(j))] = positiveSigns[i] > 0
                            ? vectors[i][j] : vectors[i][j].negate();
                }
            }
            destination.add(copy);
        }
    }
}
