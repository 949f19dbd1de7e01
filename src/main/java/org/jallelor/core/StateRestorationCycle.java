/*
 * Summarises a repeating sequence of recorded transitions as a cycle that can later be replayed in
 * bulk against a stock of keyed amounts. start snapshots the owned amounts per family, and matches
 * later checks whether a state at the anchor transition equals that snapshot. Each record call
 * appends a plan step and folds its amounts into two per-key totals: the least starting amount the
 * whole sequence needs, and its net change. copies and copiesOfWord use those totals to bound how
 * many replays the free stock supports, and apply charges them. Every allocation is reserved
 * against the shared budget and released together by close.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StateRestorationCycle<K> implements AutoCloseable {
    /**
     * One owned key with its amount, kept in the order the source map yielded it.
     */
    private record Entity<K>(K key, BigInteger count) {}

    private record Pool<K>(String family, List<Entity<K>> entities) {}

    /**
     * Transition at which this cycle starts; matches rejects any other transition.
     */
    private final String anchor;
    private final PlanningBudget budget;
    private final List<Pool<K>> pools = new ArrayList<>();
    private final List<PlanStep> word = new ArrayList<>();
    /**
     * Least amount of each key that must be free before the first step so that no step's need goes
     * unmet.
     */
    private final Map<K, BigInteger> required = new LinkedHashMap<>();
    /**
     * Net change in each key after one pass over the whole word; negative means the cycle drains
     * that key.
     */
    private final Map<K, BigInteger> delta = new LinkedHashMap<>();
    private long memory;
    /**
     * Plan nodes in the word: a plain batch counts one, and a repeat counts one more.
     */
    private long nodes;
    private BigInteger exactFirings = BigInteger.ZERO;

    private StateRestorationCycle(String anchor, PlanningBudget budget) {
        this.anchor = anchor;
        this.budget = budget;
    }

    /**
     * Returns null without failing when the memory reservation is refused, after releasing
     * anything already held.
     */
    static <K> StateRestorationCycle<K> start(
            String anchor, Map<String, Map<K, BigInteger>> owned, PlanningBudget budget) {
        var cycle = new StateRestorationCycle<K>(anchor, budget);
        try {
            // Fixed 256 bytes plus 96 per family and 128 per entity, summed with overflow checks.
            var bytes = 256L;
            for (var pool : owned.values()) {
                budget.check();
                bytes = Math.addExact(bytes, 96L + 128L * pool.size());
            }
            if (!cycle.reserve(bytes)) {
                cycle.close();
                return null;
            }
            for (var pool : owned.entrySet()) {
                var entities = new ArrayList<Entity<K>>();
                for (var entity : pool.getValue().entrySet()) {
                    budget.check();
                    entities.add(new Entity<>(entity.getKey(), entity.getValue()));
                }
                cycle.pools.add(new Pool<>(pool.getKey(), List.copyOf(entities)));
            }
            return cycle;
        } catch (RuntimeException | Error failure) {
            cycle.close();
            throw failure;
        }
    }

    boolean record(
            String transition,
            Map<K, BigInteger> needed,
            Map<K, BigInteger> spent,
            Map<K, BigInteger> produced) {
        return record(transition, 1L, 1L, needed, spent, produced);
    }

    /**
     * The requirement for each needed key is computed against the delta accumulated before this
     * step, and only then is this step's spending and production added. Amounts are scaled by
     * repetitions only, not by runs.
     */
    boolean record(
            String transition,
            long runs,
            long repetitions,
            Map<K, BigInteger> needed,
            Map<K, BigInteger> spent,
            Map<K, BigInteger> produced) {
        if (runs <= 0L || repetitions <= 0L) {
            throw new IllegalArgumentException("Empty observed dispatch");
        }
        if (!reserve(repetitions == 1L ? 96L : 160L)) {
            return false;
        }
        PlanStep step = new PlanStep.Batch(transition, runs);
        word.add(repetitions == 1L ? step : new PlanStep.Repeat(step, repetitions));
        nodes += repetitions == 1L ? 1L : 2L;
        var count = BigInteger.valueOf(repetitions);
        // Exact firings are runs times repetitions, e.g. runs 2 and repetitions 3 add 6.
        exactFirings = exactFirings.add(BigInteger.valueOf(runs).multiply(count));
        for (var value : needed.entrySet()) {
            budget.check();
            if (!key(value.getKey())) return false;
            var need = value.getValue();
            // Over repeated firings, the last repetition sees every earlier net loss. For example,
            // need 2, spent 3 and produced 1 over 3 repetitions gives loss 2 and need 2 + 2·2 = 6.
            if (repetitions > 1L) {
                var loss =
                        spent.getOrDefault(value.getKey(), BigInteger.ZERO)
                                .subtract(produced.getOrDefault(value.getKey(), BigInteger.ZERO));
                if (loss.signum() > 0) {
                    need = need.add(loss.multiply(count.subtract(BigInteger.ONE)));
                }
            }
            // Subtracting the prior delta converts a mid-word need into a start-of-word need. For
            // example, need 6 after a delta of -1 requires 7 at the start.
            required.put(
                    value.getKey(),
                    required.get(value.getKey()).max(need.subtract(delta.get(value.getKey()))));
        }
        for (var value : spent.entrySet()) {
            budget.check();
            if (!key(value.getKey())) return false;
            delta.put(
                    value.getKey(),
                    delta.get(value.getKey()).subtract(value.getValue().multiply(count)));
        }
        for (var value : produced.entrySet()) {
            budget.check();
            if (!key(value.getKey())) return false;
            delta.put(
                    value.getKey(),
                    delta.get(value.getKey()).add(value.getValue().multiply(count)));
        }
        return true;
    }

    /**
     * Both maps are compared in iteration order, so equal contents in a different order do not
     * match.
     */
    boolean matches(String transition, Map<String, Map<K, BigInteger>> owned) {
        if (word.isEmpty() || !anchor.equals(transition) || owned.size() != pools.size()) {
            return false;
        }
        // Sizes are already equal, so each next() call has a matching element.
        var rows = owned.entrySet().iterator();
        for (var expected : pools) {
            budget.check();
            var actual = rows.next();
            if (!expected.family().equals(actual.getKey())
                    || expected.entities().size() != actual.getValue().size()) return false;
            var entities = actual.getValue().entrySet().iterator();
            for (var wanted : expected.entities()) {
                budget.check();
                var got = entities.next();
                if (!wanted.key().equals(got.getKey())
                        || !wanted.count().equals(got.getValue())) return false;
            }
        }
        return true;
    }

    /**
     * Folds a completed inner cycle in as a repeated block. The appended step is the caller's
     * body, while the amounts come from nested's totals.
     */
    boolean record(StateRestorationCycle<K> nested, PlanStep body, long copies) {
        if (nested == this || copies <= 0L || nested.word.isEmpty()) {
            throw new IllegalArgumentException("Invalid nested word");
        }
        // Reserves 128 bytes plus 96 per nested node.
        if (!reserve(Math.addExact(128L, Math.multiplyExact(96L, nested.nodes)))) return false;
        word.add(new PlanStep.Repeat(body, copies));
        nodes += nested.nodes + 2L;
        var count = BigInteger.valueOf(copies);
        exactFirings = exactFirings.add(nested.exactFirings.multiply(count));
        for (var value : nested.required.entrySet()) {
            budget.check();
            if (!key(value.getKey())) return false;
            var need = value.getValue();
            var change = nested.delta.get(value.getKey());
            if (change.signum() < 0) {
                // A draining inner cycle needs its requirement plus the loss of all earlier
                // copies. For example, required 5 with delta -2 over 4 copies needs 5 + 2·3 = 11.
                need = need.subtract(change.multiply(count.subtract(BigInteger.ONE)));
            }
            required.put(
                    value.getKey(),
                    required.get(value.getKey()).max(need.subtract(delta.get(value.getKey()))));
        }
        for (var value : nested.delta.entrySet()) {
            budget.check();
            if (!key(value.getKey())) return false;
            delta.put(
                    value.getKey(),
                    delta.get(value.getKey()).add(value.getValue().multiply(count)));
        }
        return true;
    }

    /**
     * Spreads the remaining firing allowance over the word's top-level steps to get an upper bound
     * on copies.
     */
    long copies(long remainingFirings, Map<K, BigInteger> free, Set<K> external) {
        if (word.isEmpty()) return 0L;
        return copiesOfWord(remainingFirings / word.size(), free, external);
    }

    /**
     * Returns the input bound when no key limits it, and zero as soon as one non-external key
     * cannot meet its requirement.
     */
    long copiesOfWord(long copies, Map<K, BigInteger> free, Set<K> external) {
        if (word.isEmpty()) return 0L;
        for (var value : required.entrySet()) {
            budget.check();
            var key = value.getKey();
            // External keys are never checked or limited here.
            if (external.contains(key)) continue;
            var available = free.getOrDefault(key, BigInteger.ZERO);
            if (available.compareTo(value.getValue()) < 0) return 0L;
            var change = delta.get(key);
            if (change.signum() < 0) {
                // Copy k starts with available - (k-1)·drain, which must stay at least the
                // requirement. For example, available 10, required 4 and delta -3 allow (10-4)/3 +
                // 1 = 3 copies.
                copies = Math.min(
                        copies, ExactAmounts.capped(available
                                   .subtract(value.getValue())
                                   .divide(change.negate())
                                   .add(BigInteger.ONE)));
            }
        }
        return copies;
    }

    /**
     * Applies the net change of every key touched by the word, including external ones, and clamps
     * each result at zero.
     */
    void apply(long copies, Map<K, BigInteger> free) {
        var count = BigInteger.valueOf(copies);
        for (var value : delta.entrySet()) {
            budget.check();
            free.put(
                    value.getKey(),
                    free.getOrDefault(value.getKey(), BigInteger.ZERO)
                            .add(value.getValue().multiply(count))
                            .max(BigInteger.ZERO));
        }
    }

    /**
     * Counts top-level steps, not individual firings; exactFirings holds the firing total.
     */
    int firings() {
        return word.size();
    }

    BigInteger exactFirings() {
        return exactFirings;
    }

    long nodes() {
        return nodes;
    }

    PlanStep word() {
        return new PlanStep.Sequence(word);
    }

    /**
     * Registers a key on first use with zero requirement and zero change. It fails, leaving the
     * caller to return false, when 256 more bytes cannot be reserved.
     */
    private boolean key(K key) {
        if (delta.containsKey(key)) return true;
        if (!reserve(256L)) return false;
        required.put(key, BigInteger.ZERO);
        delta.put(key, BigInteger.ZERO);
        return true;
    }

    private boolean reserve(long bytes) {
        if (!budget.tryReserve(bytes)) return false;
        memory += bytes;
        return true;
    }

    /**
     * Releases everything reserved so far and zeroes the tally, so a second close releases nothing
     * more.
     */
    @Override
    public void close() {
        pools.clear();
        word.clear();
        required.clear();
        delta.clear();
        budget.release(memory);
        memory = 0L;
    }
}
