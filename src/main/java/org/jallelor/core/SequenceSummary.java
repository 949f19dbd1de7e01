package org.jallelor.core;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Net effect of running a step sequence, relative to its start: per key, the least amount that
 * must be on hand at the start so that no step lacks input, the net change from start to end, and
 * the highest level above the start reached on the way (the start included, so never negative).
 * Immutable; keys keep the order in which the sequence first touches them.
 */
final class SequenceSummary<K> {
    private static final SequenceSummary<Object> EMPTY = new SequenceSummary<>(Map.of(), Map.of(), Map.of());

    private final Map<K, BigInteger> required;
    private final Map<K, BigInteger> delta;
    private final Map<K, BigInteger> peak;

    private SequenceSummary(Map<K, BigInteger> required, Map<K, BigInteger> delta, Map<K, BigInteger> peak) {
        this.required = Collections.unmodifiableMap(required);
        this.delta = Collections.unmodifiableMap(delta);
        this.peak = Collections.unmodifiableMap(peak);
    }

    @SuppressWarnings("unchecked")
    static <K> SequenceSummary<K> empty() {
        return (SequenceSummary<K>) EMPTY;
    }

    /**
     * One run: the inputs are needed at the start and each key changes by outputs minus inputs.
     * A catalyst (input 1, output 1) requires 1 and keeps a zero delta entry.
     */
    static <K> SequenceSummary<K> recipe(GraphRecipe<K> recipe) {
        Map<K, BigInteger> required = new LinkedHashMap<>();
        Map<K, BigInteger> delta = new LinkedHashMap<>();
        Map<K, BigInteger> peak = new LinkedHashMap<>();
        for (Map.Entry<K, Long> input : recipe.inputs().entrySet()) {
            BigInteger amount = BigInteger.valueOf(input.getValue());
            required.put(input.getKey(), amount);
            delta.put(input.getKey(), BigInteger.valueOf(recipe.outputs().getOrDefault(input.getKey(), 0L)).subtract(amount));
        }
        for (Map.Entry<K, Long> output : recipe.outputs().entrySet()) {
            delta.putIfAbsent(output.getKey(), BigInteger.valueOf(output.getValue()));
        }
        for (Map.Entry<K, BigInteger> change : delta.entrySet()) {
            if (change.getValue().signum() > 0) peak.put(change.getKey(), change.getValue());
        }
        return new SequenceSummary<>(required, delta, peak);
    }

    /**
     * Adopts the three maps without copying; the caller hands them over and never changes them
     * again. Zero entries are allowed.
     */
    static <K> SequenceSummary<K> owned(Map<K, BigInteger> required, Map<K, BigInteger> delta, Map<K, BigInteger> peak) {
        return new SequenceSummary<>(required, delta, peak);
    }

    Map<K, BigInteger> required() {
        return required;
    }

    Map<K, BigInteger> delta() {
        return delta;
    }

    Map<K, BigInteger> peak() {
        return peak;
    }

    BigInteger required(K key) {
        return required.getOrDefault(key, BigInteger.ZERO);
    }

    BigInteger delta(K key) {
        return delta.getOrDefault(key, BigInteger.ZERO);
    }

    BigInteger peak(K key) {
        return peak.getOrDefault(key, BigInteger.ZERO);
    }

    /**
     * A fresh set on every call, so callers may add to it.
     */
    Set<K> keys() {
        Set<K> keys = new LinkedHashSet<>(delta.keySet());
        keys.addAll(required.keySet());
        keys.addAll(peak.keySet());
        return keys;
    }

    /**
     * This sequence followed by next. Example: required 2 and delta -2, then required 3, give
     * required max(2, 3 + 2) = 5 and delta -2 plus next's delta.
     */
    SequenceSummary<K> then(SequenceSummary<K> next) {
        Set<K> keys = keys();
        keys.addAll(next.keys());
        Map<K, BigInteger> required = new LinkedHashMap<>();
        Map<K, BigInteger> delta = new LinkedHashMap<>();
        Map<K, BigInteger> peak = new LinkedHashMap<>();
        for (K key : keys) {
            BigInteger before = delta(key);
            BigInteger need = required(key).max(next.required(key).subtract(before));
            BigInteger high = peak(key).max(before.add(next.peak(key)));
            if (need.signum() > 0) required.put(key, need);
            delta.put(key, before.add(next.delta(key)));
            if (high.signum() > 0) peak.put(key, high);
        }
        return new SequenceSummary<>(required, delta, peak);
    }
}
