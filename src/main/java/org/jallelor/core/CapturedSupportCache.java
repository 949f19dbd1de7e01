/*
 * Keeps a small, copy-on-write list of hints. Each hint is keyed by a target and an exact seed
 * set, and holds the source entries found for that pair, plus an optional set of stock keys those
 * sources touch. Lookups scan the current immutable snapshot and count hits and misses. Writes
 * build a new snapshot: the new or updated hint comes first, then older hints in order until the
 * entry or byte cap is reached, and the result is installed with one compare-and-set. A write that
 * raced another is dropped rather than merged. Every scan and charge goes through the
 * PlanningBudget, and any refused charge abandons the write.
 */
package org.jallelor.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.jallelor.core.CapturedCatalog.Entry;

final class CapturedSupportCache<K> {
    private static final int MAX_ENTRIES = 32;
    private static final int MAX_SEEDS = 64;
    private static final int MAX_STOCK_KEYS = 256;
    private static final int MAX_PORTS = 4096;
    /**
     * Caps the sum of the hints' estimated bytes within one snapshot, and is reported as the
     * maximum in Metrics.
     */
    static final long MAX_BYTES = 64 * 1024L;
    /**
     * stockKeys stays null until retainStockKeys fills it for a hint already stored with identical
     * sources.
     */
    record Hint<K>(K target, Set<K> seeds, List<Entry<K>> sources,
                   List<K> stockKeys, long bytes) {}
    /**
     * The byte total travels with the list so both change together in one compare-and-set.
     */
    private record Snapshot<K>(List<Hint<K>> hints, long bytes) {}
    record Metrics(long hits, long misses, int entries, long bytes,
                   long maximumBytes) {}
    /**
     * The snapshot is replaced wholesale and never mutated, so readers iterate it without locking.
     */
    private final AtomicReference<Snapshot<K>> saved =
            new AtomicReference<>(new Snapshot<>(List.of(), 0L));
    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();
    /**
     * A miss yields null, which cannot be confused with a stored list because retain never stores
     * an empty one.
     */
    List<Entry<K>> get(K target, Set<K> seeds, PlanningBudget budget) {
        Hint<K> hint = select(target, seeds, budget);
        return hint == null ? null : hint.sources;
    }
    /**
     * A hint matches when its target is equal and its seed set has the same size and contains
     * every requested seed, which amounts to set equality. The first match wins, and since writes
     * put the newest hint first, the newest wins. A seed set larger than MAX_SEEDS skips the scan
     * and counts as a miss because retain never stores one.
     */
    Hint<K> select(K target, Set<K> seeds, PlanningBudget budget) {
        if (seeds.size() <= MAX_SEEDS) {
            for (Hint<K> hint : saved.get().hints) {
                budget.compilationScan();
                if (hint.target.equals(target)
                        && hint.seeds.size() == seeds.size()) {
                    boolean same = true;
                    for (K seed : seeds) {
                        budget.compilationScan();
                        if (!hint.seeds.contains(seed)) {
                            same = false;
                            break;
                        }
                    }
                    if (same) {
                        // Saturating increment: the counter sticks at Long.MAX_VALUE instead of
                        // wrapping negative.
                        hits.updateAndGet(x ->
                                x == Long.MAX_VALUE ? x : x + 1L);
                        return hint;
                    }
                }
            }
        }
        misses.updateAndGet(x -> x == Long.MAX_VALUE ? x : x + 1L);
        return null;
    }
    /**
     * Plain retain never overwrites an existing hint with the same target and seeds.
     */
    void retain(K target, Set<K> seeds, List<Entry<K>> sources,
                PlanningBudget budget) {
        retain(target, seeds, sources, budget, false);
    }
    /**
     * This variant may replace an existing hint, but only with a strictly longer source list that
     * still contains the old one.
     */
    void retainExpanded(K target, Set<K> seeds, List<Entry<K>> sources,
                        PlanningBudget budget) {
        retain(target, seeds, sources, budget, true);
    }
    private void retain(K target, Set<K> seeds, List<Entry<K>> sources,
                        PlanningBudget budget, boolean expand) {
        // Null or empty lists, more than 128 sources, or too many seeds are never cached.
        if (sources == null || sources.isEmpty()
                || sources.size() > 128 || seeds.size() > MAX_SEEDS) {
            return;
        }
        Snapshot<K> before = saved.get();
        // The charge covers the new hint plus a pass over the existing hints, and a refusal drops
        // the write.
        if (!budget.tryCacheCharge(
                1L + seeds.size() + sources.size() + before.hints.size())) {
            return;
        }
        Hint<K> replaced = null;
        for (Hint<K> hint : before.hints) {
            if (!budget.tryCacheScan(1)) return;
            if (hint.target.equals(target)
                    && hint.seeds.size() == seeds.size()) {
                boolean same = true;
                for (K seed : seeds) {
                    if (!budget.tryCacheScan(1)) return;
                    if (!hint.seeds.contains(seed)) {
                        same = false;
                        break;
                    }
                }
                if (same) {
                    if (!expand || sources.size()
                            <= hint.sources.size()) return;
                    // An expansion must keep the cached sources as an ordered subsequence.
                    int matched = 0;
                    for (Entry<K> source : sources) {
                        if (!budget.tryCacheScan(1)) return;
                        // Matching is greedy and by reference. For example, cached [A,B] against
                        // new [A,C,B] matches both, so the hint is replaced. New [B,A,C] matches
                        // only A, so matched is 1, not 2, and nothing is written.
                        if (matched < hint.sources.size()
                                && source == hint.sources.get(matched)) {
                            matched += 1;
                        }
                    }
                    if (matched != hint.sources.size()) return;
                    replaced = hint;
                    break;
                }
            }
        }
        // Rough footprint estimate of the new hint.
        long bytes = 192L + 48L * seeds.size() + 16L * sources.size();
        // For example, 3 seeds and 10 sources give 192 + 144 + 160 = 496 estimated bytes. The new
        // hint goes first so select finds it before older ones.
        ArrayList<Hint<K>> hints = new ArrayList<>();
        hints.add(new Hint<>(target, Set.copyOf(seeds),
                List.copyOf(sources), null, bytes));
        for (Hint<K> hint : before.hints) {
            if (replaced != null && hint == replaced) {
                continue;
            }
            // Copying stops at the first hint that breaks either cap, so every older hint after it
            // is evicted, even a smaller one that would fit. Subtracting from MAX_BYTES avoids
            // overflowing the sum.
            if (hints.size() == MAX_ENTRIES
                    || hint.bytes > MAX_BYTES - bytes) {
                break;
            }
            hints.add(hint);
            bytes += hint.bytes;
        }
        // If another write installed a snapshot since before was read, this fails and the new hint
        // is lost, while the budget charges stay spent.
        saved.compareAndSet(before, new Snapshot<>(List.copyOf(hints), bytes));
    }
    void retainStockKeys(K target, Set<K> seeds, List<Entry<K>> sources,
                         Set<K> used, int stockSize, PlanningBudget budget) {
        // The stock must exceed twice the planned content. For example, 3 seeds, 10 sources and 5
        // used keys need a stockSize above 2 × 19 = 38.
        if (sources.size() > 128 || seeds.size() > MAX_SEEDS
                || used.size() > MAX_STOCK_KEYS
                || stockSize <= 2L * (
                1L + seeds.size() + sources.size() + used.size())) {
            return;
        }
        Snapshot<K> before = saved.get();
        Hint<K> matched = null;
        for (Hint<K> hint : before.hints) {
            if (!budget.tryCacheScan(1)) return;
            if (hint.target.equals(target)
                    && hint.seeds.size() == seeds.size()) {
                boolean same = true;
                for (K seed : seeds) {
                    if (!budget.tryCacheScan(1)) return;
                    if (!hint.seeds.contains(seed)) {
                        same = false;
                        break;
                    }
                }
                if (same) {
                    // The sources must equal the stored list element by element, otherwise the
                    // write is abandoned rather than treated as a new hint.
                    if (!budget.tryCacheCharge(sources.size())
                            || !hint.sources.equals(sources)) {
                        return;
                    }
                    matched = hint;
                    break;
                }
            }
        }
        if (matched == null) return;
        // Insertion order is target, seeds, used keys, previously stored stock keys, then recipe
        // keys; the set drops duplicates and keeps the first position.
        LinkedHashSet<K> keys = new LinkedHashSet<>();
        if (!budget.tryCacheCharge(1L + seeds.size() + used.size())) {
            return;
        }
        keys.add(target);
        keys.addAll(seeds);
        keys.addAll(used);
        if (matched.stockKeys != null) {
            if (!budget.tryCacheCharge(matched.stockKeys.size())) return;
            keys.addAll(matched.stockKeys);
        }
        // Collect every key touched by the sources, bounded by the port limit.
        int ports = 0;
        // ports counts each source, output and candidate visited. Passing MAX_PORTS or
        // MAX_STOCK_KEYS abandons the whole write instead of storing a partial set.
        for (Entry<K> source : sources) {
            if (!budget.tryCacheScan(1) || ++ports > MAX_PORTS) return;
            for (CapturedRecipe.Amount<K> output
                    : source.recipe().outputs()) {
                if (!budget.tryCacheScan(1)
                        || ++ports > MAX_PORTS) return;
                keys.add(output.what());
                if (keys.size() > MAX_STOCK_KEYS) return;
            }
            for (CapturedRecipe.Input<K> input
                    : source.recipe().inputs()) {
                if (!budget.tryCacheScan(1)
                        || ++ports > MAX_PORTS) return;
                for (CapturedRecipe.Candidate<K> candidate
                        : input.candidates()) {
                    if (!budget.tryCacheScan(1)
                            || ++ports > MAX_PORTS) return;
                    keys.add(candidate.stack().what());
                    if (candidate.remaining() != null) {
                        keys.add(candidate.remaining());
                    }
                    if (keys.size() > MAX_STOCK_KEYS) return;
                }
            }
        }
        // The stock must also be more than twice the key count, so 20 keys need a stockSize above
        // 40.
        if (keys.size() > MAX_STOCK_KEYS
                || 2L * keys.size() >= stockSize) return;
        // For example, 3 seeds, 10 sources and 20 keys estimate 224 + 144 + 160 + 1280 = 1808
        // bytes.
        long bytes = 224L + 48L * seeds.size() + 16L * sources.size()
                + 64L * keys.size();
        if (bytes > MAX_BYTES
                || !budget.tryCacheCharge(
                keys.size() + before.hints.size())) return;
        ArrayList<Hint<K>> hints = new ArrayList<>();
        // The enriched hint reuses the matched hint's stored seeds and sources and takes its place
        // at the front.
        hints.add(new Hint<>(matched.target, matched.seeds,
                matched.sources, List.copyOf(keys), bytes));
        for (Hint<K> hint : before.hints) {
            if (hint == matched) {
                continue;
            }
            if (hints.size() == MAX_ENTRIES
                    || hint.bytes > MAX_BYTES - bytes) {
                break;
            }
            hints.add(hint);
            bytes += hint.bytes;
        }
        saved.compareAndSet(before,
                new Snapshot<>(List.copyOf(hints), bytes));
    }
    /**
     * hits, misses and the snapshot are read separately, so under concurrent use they may not
     * describe one single instant.
     */
    Metrics metrics() {
        Snapshot<K> snapshot = saved.get();
        return new Metrics(hits.get(), misses.get(), snapshot.hints.size(),
                snapshot.bytes, MAX_BYTES);
    }
}
