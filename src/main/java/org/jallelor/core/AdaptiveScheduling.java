/*
 * Paces a host's per-tick work and learns, for each recipe, how long its requested outputs take to
 * come back. tick advances a saturating logical clock once per distinct host tick and refills the
 * work allowance that spend draws down. watch registers a recipe's output keys, and begin opens a
 * sample for a request. returned and confirm close that sample in either order, and complete then
 * folds the measured latency into the recipe's baseline. growing and blocked read this state to
 * decide whether more requests for a recipe should start, while reset discards all of it and bumps
 * generation.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class AdaptiveScheduling<K> {
    private static final int MAX_NODES = 512;
    private static final int MAX_SAMPLES = 512;
    private static final int WORK_PER_TICK = 4096;
    /**
     * Window used before a recipe has any completed sample; after that the window is derived from
     * the baseline.
     */
    private static final long INITIAL_WINDOW = 100L;

    private final Map<String, Node<K>> nodes = new HashMap<>();
    private final Map<Long, Sample<K>> samples = new HashMap<>();
    private boolean enabled = true;
    private boolean ticking;
    private long hostTick;
    private long clock;
    private long generation;
    private int work;

    void enabled(boolean value) {
        // Toggling clears all learned state; setting the value it already has keeps that state.
        if (enabled == value) return;
        enabled = value;
        reset();
    }

    boolean enabled() {
        return enabled;
    }

    boolean observing() {
        return !samples.isEmpty();
    }

    long generation() {
        return generation;
    }

    void reset() {
        generation++;
        nodes.clear();
        samples.clear();
        ticking = false;
        clock = 0L;
        work = 0;
    }

    void tick(long tick, boolean running) {
        if (!running || !enabled) {
            ticking = false;
            return;
        }
        // Repeated calls within one host tick neither advance the clock nor refill work; a stop in
        // between clears ticking, so the same tick value counts again.
        if (ticking && hostTick == tick) return;
        hostTick = tick;
        ticking = true;
        if (clock != Long.MAX_VALUE) clock++;
        work = WORK_PER_TICK;
    }

    boolean spend(int amount) {
        if (!enabled || amount < 0 || amount > work) return false;
        work -= amount;
        return true;
    }

    void watch(String recipe, Set<K> keys) {
        // Parsed as !enabled || (full && unknown): once 512 recipes are tracked, new recipes are
        // ignored, but known ones still accept extra keys.
        if (!enabled || nodes.size() >= MAX_NODES && !nodes.containsKey(recipe)) return;
        Node<K> node = nodes.computeIfAbsent(recipe, ignored -> new Node<>());
        node.keys.addAll(keys);
    }

    boolean growing(String recipe) {
        if (!enabled) return false;
        Node<K> node = nodes.get(recipe);
        if (node == null) return false;
        // While relaxed, the recipe is not grown even with nothing pending.
        if (clock < node.relaxedUntil) return false;
        long window = window(node);
        // Only the oldest pending sample is checked: growth continues while it has been
        // outstanding for at most the window, e.g. 100 ticks before any baseline exists.
        return node.pending.isEmpty() || clock - node.pending.peekFirst().started
                <= window;
    }

    void blocked(String recipe) {
        Node<K> node = nodes.get(recipe);
        // A blocked recipe with nothing in flight backs off for five ticks; with samples pending,
        // their completion decides instead.
        if (node != null && node.pending.isEmpty()) node.relaxedUntil = later(5L);
    }

    void begin(long id, String recipe, long runs, Map<K, Long> outputs) {
        Node<K> node = nodes.get(recipe);
        if (!enabled || node == null || samples.size() >= MAX_SAMPLES) return;
        Map<K, Long> remaining = new HashMap<>();
        for (K key : node.keys) {
            long amount = outputs.getOrDefault(key, 0L);
            // Only watched keys with a positive requested amount are tracked, and a request
            // yielding none of them is not sampled.
            if (amount > 0L) remaining.put(key, amount);
        }
        if (remaining.isEmpty()) return;
        Sample<K> sample = new Sample<>(node, runs, clock, remaining);
        samples.put(id, sample);
        node.pending.addLast(sample);
    }

    void returned(long id, K key, long amount) {
        Sample<K> sample = samples.get(id);
        if (sample == null) return;
        Long remaining = sample.remaining.get(key);
        if (remaining == null) return;
        // Over-delivery simply clears the key; keys outside the sample are ignored.
        if (amount >= remaining) sample.remaining.remove(key);
        else sample.remaining.put(key, remaining - amount);
        if (sample.remaining.isEmpty()) {
            // Elapsed is floored at one tick, so a return within the starting tick still counts as
            // one tick.
            sample.elapsed = Math.max(1L, clock - sample.started);
            // Completion needs both every output returned and confirmation; whichever of returned
            // or confirm comes last triggers it.
            if (sample.confirmed) complete(id, sample);
        }
    }

    void confirm(long id) {
        Sample<K> sample = samples.get(id);
        if (sample == null) return;
        sample.confirmed = true;
        if (sample.remaining.isEmpty()) complete(id, sample);
    }

    void reject(long id) {
        // Drops the sample without touching the recipe's statistics.
        Sample<K> sample = samples.remove(id);
        if (sample != null) sample.node.pending.remove(sample);
    }

    private void complete(long id, Sample<K> sample) {
        samples.remove(id);
        Node<K> node = sample.node;
        node.pending.remove(sample);
        long elapsed = sample.elapsed;

        // Compares against the previous sample only when this one asked for at least twice as many
        // runs, e.g. 8 runs against 4.
        boolean comparedDemand = node.lastRuns > 0L && sample.runs / 2L >= node.lastRuns;
        // No gain means throughput runs/elapsed did not rise, cross-multiplied in BigInteger to
        // avoid overflow: 4 runs in 10 ticks then 8 in 20 gives 80 <= 80, no gain; 8 in 19 gives
        // 80 > 76, a gain.
        boolean noGain = comparedDemand && BigInteger.valueOf(sample.runs)
                .multiply(BigInteger.valueOf(node.lastElapsed))
                .compareTo(BigInteger.valueOf(node.lastRuns)
                        .multiply(BigInteger.valueOf(elapsed))) <= 0;
        if (noGain) node.slowWindows++;
        else node.slowWindows = 0;

        // Relaxes when latency exceeds the window computed before this sample updates the
        // baseline, or after two no-gain samples in a row; baseline 8 gives window 16, so elapsed
        // 20 relaxes for 16 ticks.
        if (node.baseline > 0L && elapsed > window(node) || node.slowWindows >= 2) {
            node.relaxedUntil = later(window(node));
            node.slowWindows = 0;
        }
        // Baseline moves a quarter of the way toward the new latency, using integer division:
        // baseline 8 and elapsed 20 give 11.
        node.baseline = node.baseline == 0L ? elapsed
                : node.baseline + (elapsed - node.baseline) / 4L;
        node.lastRuns = sample.runs;
        node.lastElapsed = elapsed;
    }

    private long later(long duration) {
        // Saturates at Long.MAX_VALUE instead of wrapping.
        return clock > Long.MAX_VALUE - duration ? Long.MAX_VALUE : clock + duration;
    }

    private long window(Node<K> node) {
        // Twice the baseline but at least 2, saturating when doubling would overflow.
        return node.baseline == 0L ? INITIAL_WINDOW
                : node.baseline > Long.MAX_VALUE >> 1
                        ? Long.MAX_VALUE : Math.max(2L, node.baseline * 2L);
    }

    private static final class Node<K> {
        final Set<K> keys = new HashSet<>();
        final Deque<Sample<K>> pending = new ArrayDeque<>();
        long baseline;
        long lastRuns;
        long lastElapsed;
        long relaxedUntil;
        int slowWindows;
    }

    private static final class Sample<K> {
        final Node<K> node;
        final long runs;
        final long started;
        final Map<K, Long> remaining;
        long elapsed;
        boolean confirmed;

        Sample(Node<K> node, long runs, long started, Map<K, Long> remaining) {
            this.node = node;
            this.runs = runs;
            this.started = started;
            this.remaining = remaining;
        }
    }
}
