/*
 * Keeps per-key stock amounts in read-only maps whose long values cap at Long.MAX_VALUE, while a
 * parallel map keeps the exact value of any key above that cap. exactSnapshot and snapshot build
 * these FrozenAmounts maps, and exactAmount reads a key's exact value back from them. availability
 * adds network and forecast stock, switching to BigInteger sums whenever a total could overflow.
 * requirements splits the stock still needed into an externally supplied part and a part still to
 * be found.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Inventory arithmetic over frozen amount maps that keep exact values beyond the long range.
 */
public final class PlanningInventory {
    private PlanningInventory() {}

    /** Freezes the non-zero amounts, capping the long view and keeping exact values above Long.MAX_VALUE. */
    public static <K> Map<K, Long> exactSnapshot(Map<K, ? extends Number> source) {
        // An already frozen map is returned as is, so freezing twice costs nothing.
        if (source instanceof FrozenAmounts<?> frozen) return (Map<K, Long>) frozen;
        Map<K, Long> values = new LinkedHashMap<>();
        Map<K, BigInteger> wide = new LinkedHashMap<>();
        source.forEach((key, number) -> {
            Objects.requireNonNull(key);
            var count = ExactAmounts.of(number);
            // Zero amounts are dropped, so a frozen map never holds a zero entry.
            if (count.signum() == 0) return;
            values.put(key, ExactAmounts.capped(count));
            if (count.compareTo(ExactAmounts.LONG_MAX) > 0) wide.put(key, count);
        });
        return new FrozenAmounts<>(Collections.unmodifiableMap(values), Collections.unmodifiableMap(wide));
    }

    public static BigInteger exactAmount(Map<?, Long> stock, Object key) {
        if (stock instanceof FrozenAmounts<?> frozen) {
            // The wide map only holds keys above Long.MAX_VALUE, so any other key falls through to
            // its long value.
            BigInteger wide = frozen.wide.get(key);
            if (wide != null) return wide;
        }
        return BigInteger.valueOf(stock.getOrDefault(key, 0L));
    }

    public static <K> Map<K, BigInteger> exactAmounts(Map<K, Long> stock) {
        Map<K, BigInteger> result = new LinkedHashMap<>();
        stock.forEach((key, value) -> result.put(key, exactAmount(stock, key)));
        return Collections.unmodifiableMap(result);
    }

    public static boolean hasWideAmounts(Map<?, Long> stock) {
        return stock instanceof FrozenAmounts<?> frozen && !frozen.wide.isEmpty();
    }

    static <K> boolean sameAmounts(Map<K, Long> left, Map<K, Long> right) {
        // Equal long views can still hide different exact values when both are capped at
        // Long.MAX_VALUE, so the exact maps are compared only when either side holds wide amounts.
        return left == right || left.equals(right)
            && (!hasWideAmounts(left) && !hasWideAmounts(right)
                || exactAmounts(left).equals(exactAmounts(right)));
    }

    static <K> Map<K, Long> withAmount(Map<K, Long> source, K key, BigInteger amount) {
        // The map is rebuilt from exact values so no wide amount is lost, and re-freezing drops
        // the key when amount is zero.
        var values = new LinkedHashMap<>(exactAmounts(source));
        values.put(key, amount);
        return exactSnapshot(values);
    }

    public static <K> Map<K, Long> availability(Map<K, Long> network, Map<K, Long> forecast) {
        return availability(network, forecast, null);
    }

    static <K> Map<K, Long> snapshot(Map<K, Long> source) {
        if (source instanceof FrozenAmounts) return source;
        // No wide map is attached, so the result carries only long values.
        return new FrozenAmounts<>(GraphRecipe.amounts(source), Map.of());
    }

    static <K> Map<K, Long> availability(Map<K, Long> network, Map<K, Long> forecast, K excluded) {
        // Fall back to exact arithmetic when any sum could leave the long range
        if (hasWideAmounts(network) || hasWideAmounts(forecast)
                || forecast.entrySet().stream().anyMatch(entry ->
                    entry.getValue() > Long.MAX_VALUE - network.getOrDefault(entry.getKey(), 0L))) {
            Map<K, BigInteger> exact = new LinkedHashMap<>(exactAmounts(network));
            exactAmounts(forecast).forEach((key, count) -> exact.merge(key, count, BigInteger::add));
            if (excluded != null) exact.remove(excluded);
            return exactSnapshot(exact);
        }
        Map<K, Long> result = new LinkedHashMap<>();
        network.forEach((key, count) -> {
            Objects.requireNonNull(key);
            CheckedAmounts.nonNegative(count);
            if (count != 0) result.put(key, count);
        });
        forecast.forEach((key, count) -> {
            Objects.requireNonNull(key);
            CheckedAmounts.nonNegative(count);
            if (count == 0) return;
            // The sum saturates at Long.MAX_VALUE; for example, stored 5 and owned 3 gives 8.
            result.merge(key, count, (stored, owned) -> stored + Math.min(owned, Long.MAX_VALUE - stored));
        });
        if (excluded != null) result.remove(excluded);
        return new FrozenAmounts<>(Collections.unmodifiableMap(result), Map.of());
    }

    /**
     * AbstractMap builds equals and hashCode from entrySet, so they compare only the capped long
     * view and ignore wide.
     */
    static final class FrozenAmounts<K> extends AbstractMap<K, Long> {
        private final Map<K, Long> values;
        private final Map<K, BigInteger> wide;

        private FrozenAmounts(Map<K, Long> values, Map<K, BigInteger> wide) {
            this.values = values;
            this.wide = wide;
        }

        @Override public Set<Entry<K, Long>> entrySet() { return values.entrySet(); }
        @Override public Long get(Object key) { return values.get(key); }
        @Override public Long getOrDefault(Object key, Long fallback) { return values.getOrDefault(key, fallback); }
        @Override public boolean containsKey(Object key) { return values.containsKey(key); }
        @Override public int size() { return values.size(); }
    }

    public static <K> Requirements<K> requirements(Map<K, Long> initial,
            Map<K, Long> forecast, Map<K, Long> external) {
        Map<K, Long> needed = new LinkedHashMap<>();
        Map<K, Long> emitted = new LinkedHashMap<>();
        initial.forEach((key, count) -> {
            // Stock beyond the forecast is the shortfall, floored at zero; for example, initial
            // 10, forecast 4 and external 3 give extra 6, supplied 3, emitted 3 and needed 3.
            long extra = Math.max(0, count - forecast.getOrDefault(key, 0L));
            long supplied = Math.min(extra, external.getOrDefault(key, 0L));
            if (supplied > 0) emitted.put(key, supplied);
            if (extra > supplied) needed.put(key, extra - supplied);
        });
        return new Requirements<>(needed, emitted);
    }

    public record Requirements<K>(Map<K, Long> needed, Map<K, Long> emitted) {}
}
