/*
 * Finds loops of recipes in a scheduling window whose planned runs strictly gain on the keys they
 * pass around, then uses AdaptiveScheduling feedback to favour those loops. index builds loop
 * groups and the keys they protect, cached per set of window recipes and feedback generation;
 * regroup and limit read that cache. regroup greedily reorders a window against forecast stock,
 * trying preferred loop members first, and limit trims runs of other recipes so they leave
 * forecast input for preferred members. A refused feedback spend makes regroup return null and
 * leaves index's earlier groups in place.
 */
package org.jallelor.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Batch regrouping for strictly growing recipe loops within a scheduling window.
final class GrowthWindow<K> {
    private final Map<String, GraphRecipe<K>> recipes;
    /**
     * Planned runs per recipe id, multiplied into each loop key's net change.
     */
    private final Map<String, java.math.BigInteger> planned;
    private final AdaptiveScheduling<K> feedback;
    /**
     * indexed and generation together form the cache key for groups and protectedKeys.
     */
    private Set<String> indexed = Set.of();
    private long generation = -1;
    /**
     * Member id to its loop group; all members of a group share one set.
     */
    private final Map<String, Set<String>> groups = new HashMap<>();
    /**
     * Internal loop key to the ids of every kept loop that both produces and consumes it.
     */
    private final Map<K, Set<String>> protectedKeys = new HashMap<>();

    GrowthWindow(Map<String, GraphRecipe<K>> recipes,
            Map<String, java.math.BigInteger> planned, AdaptiveScheduling<K> feedback) {
        this.recipes = recipes;
        this.planned = planned;
        this.feedback = feedback;
    }

    boolean enabled() { return feedback.enabled(); }

    /// A recipe is preferred while every member of its loop group is growing.
    boolean preferred(String id) {
        var group = groups.get(id);
        return feedback.enabled() && group != null
                && group.stream().allMatch(feedback::growing);
    }

    /// Whether any indexed group is preferred, spending a fixed amount of feedback work.
    boolean extend() {
        // Short-circuit order means feedback work is spent only when some group is preferred.
        return groups.keySet().stream().anyMatch(this::preferred)
                && feedback.spend(256);
    }

    /// Groups the window's recipes into strongly connected loops that strictly
    /// gain on their internal keys, and records which keys those loops consume.
    private void index(List<PlanStep.Batch> window) {
        Set<String> selected = new java.util.LinkedHashSet<>();
        for (var batch : window) {
            selected.add(batch.recipe());
        }
        // Same recipe set under the same feedback generation keeps the cached groups.
        if (selected.equals(indexed) && generation == feedback.generation()) {
            return;
        }
        int n = selected.size();
        int incidences = 0;
        for (var id : selected) {
            var recipe = recipes.get(id);
            incidences += recipe.inputs().size() + recipe.outputs().size();
            // A recipe that is not fixed per run, or more than 256 ports in total, yields no
            // groups; recording the set avoids retrying until the window or generation changes.
            if (!LoopBatching.fixedPerRun(recipe) || incidences > 256) {
                groups.clear();
                protectedKeys.clear();
                indexed = selected;
                generation = feedback.generation();
                return;
            }
        }
        // A refused spend returns before recording the cache key, so the next call retries.
        if (!feedback.spend(n * n + incidences * 4)) {
            return;
        }
        indexed = selected;
        generation = feedback.generation();
        groups.clear();
        protectedKeys.clear();
        List<String> ids = new ArrayList<>(selected);
        Map<K, Long> producers = new HashMap<>();
        Map<K, Long> consumers = new HashMap<>();
        // Conserved keys create no edges between recipes.
        var conserved = DagScheduler.conserved(ids.stream()
                .map(recipes::get).toList());
        for (int i = 0; i < n; i++) {
            // Bit i stands for ids[i] in every mask below.
            long bit = 1L << i;
            var recipe = recipes.get(ids.get(i));
            for (var key : recipe.outputs().keySet()) {
                if (!conserved.contains(key)) {
                    producers.merge(key, bit, (a, b) -> a | b);
                }
            }
            for (var key : recipe.inputs().keySet()) {
                if (!conserved.contains(key)) {
                    consumers.merge(key, bit, (a, b) -> a | b);
                }
            }
        }
        long[] reach = new long[n];
        // Direct edges: recipe i reaches j when i produces a key j consumes.
        producers.forEach((key, mask) -> {
            long targets = consumers.getOrDefault(key, 0L);
            for (int i = 0; i < n; i++) {
                if ((mask & (1L << i)) != 0) {
                    reach[i] |= targets;
                }
            }
        });
        // Warshall closure over bitsets: afterwards bit j of reach[i] is set exactly when a path
        // runs from i to j; A feeding B and B feeding A gives both masks both bits.
        for (int k = 0; k < n; k++) {
            for (int i = 0; i < n; i++) {
                if ((reach[i] & (1L << k)) != 0) {
                    reach[i] |= reach[k];
                }
            }
        }
        long assigned = 0;
        for (int i = 0; i < n; i++) {
            // Skips recipes already placed and recipes not on any cycle.
            if ((assigned & (1L << i)) != 0 || (reach[i] & (1L << i)) == 0) {
                continue;
            }
            Set<String> group = new java.util.LinkedHashSet<>();
            long mask = 0;
            for (int j = 0; j < n; j++) {
                // Mutual reachability with i gives i's strongly connected component.
                if ((reach[i] & (1L << j)) != 0 && (reach[j] & (1L << i)) != 0) {
                    group.add(ids.get(j));
                    mask |= 1L << j;
                }
            }
            // Members are marked even if the group is discarded, so they are not examined again.
            assigned |= mask;
            Set<K> internal = new java.util.LinkedHashSet<>();
            boolean productive = false;
            boolean drains = false;
            // Only keys both produced and consumed inside the group count as internal.
            for (var key : producers.keySet()) {
                if ((producers.get(key) & mask) == 0
                        || (consumers.getOrDefault(key, 0L) & mask) == 0) {
                    continue;
                }
                internal.add(key);
                var delta = java.math.BigInteger.ZERO;
                for (var id : group) {
                    var recipe = recipes.get(id);
                    var net = java.math.BigInteger.valueOf(
                            recipe.outputs().getOrDefault(key, 0L))
                            .subtract(java.math.BigInteger.valueOf(
                                    recipe.inputs().getOrDefault(key, 0L)));
                    // E.g. A takes 1 x, B makes 2 x, both planned 3 runs: delta for x is -3 + 6 =
                    // 3, a gain.
                    delta = delta.add(net.multiply(planned.get(id)));
                }
                productive |= delta.signum() > 0;
                drains |= delta.signum() < 0;
            }
            // A group is kept only if some internal key gains and none loses.
            if (!productive || drains) {
                continue;
            }
            for (var id : group) {
                groups.put(id, group);
                // Feedback watches each member's outputs that feed back into the loop.
                var returns = new java.util.LinkedHashSet<>(recipes.get(id).outputs().keySet());
                returns.retainAll(internal);
                feedback.watch(id, returns);
            }
            for (var key : internal) {
                protectedKeys.computeIfAbsent(key, ignored -> new java.util.LinkedHashSet<>())
                        .addAll(group);
            }
        }
    }

    /// Rebuilds the window batch by batch, running preferred loop members first
    /// against forecast stock; returns null when no different complete order is found.
    List<PlanStep.Batch> regroup(List<PlanStep.Batch> window,
            java.util.function.ToLongFunction<K> forecast) {
        if (!feedback.enabled()) {
            return null;
        }
        index(window);
        // Nothing to reorder without groups, or when every batch already belongs to a loop.
        if (groups.isEmpty() || window.stream().allMatch(batch -> groups.containsKey(batch.recipe()))) {
            return null;
        }
        // Runs are summed per recipe, kept in order of first appearance in the window.
        Map<String, java.math.BigInteger> remaining = new LinkedHashMap<>();
        Map<K, java.math.BigInteger> stock = new HashMap<>();
        for (var batch : window) {
            remaining.merge(batch.recipe(), java.math.BigInteger.valueOf(batch.runs()),
                    java.math.BigInteger::add);
            var recipe = recipes.get(batch.recipe());
            for (var key : recipe.inputs().keySet()) {
                // Each touched key is seeded from the forecast once.
                stock.computeIfAbsent(key, k -> java.math.BigInteger.valueOf(forecast.applyAsLong(k)));
            }
            for (var key : recipe.outputs().keySet()) {
                stock.computeIfAbsent(key, k -> java.math.BigInteger.valueOf(forecast.applyAsLong(k)));
            }
        }
        List<PlanStep.Batch> result = new ArrayList<>();
        // At most 32 batches are emitted; needing more leaves runs over and yields null.
        while (!remaining.isEmpty() && result.size() < 32) {
            boolean moved = false;
            // Pass 0 tries preferred recipes, pass 1 the rest; the first recipe that can run
            // moves, and the scan restarts.
            for (int pass = 0; pass < 2 && !moved; pass++) {
                for (var id : new ArrayList<>(remaining.keySet())) {
                    if (preferred(id) != (pass == 0)) {
                        continue;
                    }
                    var recipe = recipes.get(id);
                    if (!feedback.spend(1 + recipe.inputs().size()
                            + recipe.outputs().size())) {
                        return null;
                    }
                    // E.g. 10 runs left and 20 stock of an input used 3 per run gives min(10, 6) =
                    // 6 runs.
                    long count = ExactAmounts.capped(remaining.get(id));
                    for (var input : recipe.inputs().entrySet()) {
                        count = Math.min(count, stock.get(input.getKey())
                                .divide(java.math.BigInteger.valueOf(input.getValue()))
                                .longValueExact());
                    }
                    for (var output : recipe.outputs().entrySet()) {
                        // Keeps runs times output per run within a long.
                        count = Math.min(count, Long.MAX_VALUE / output.getValue());
                        long net = output.getValue() - recipe.inputs().getOrDefault(output.getKey(), 0L);
                        // For a net-gaining output, caps runs so its stock stays at or below
                        // Long.MAX_VALUE.
                        if (net > 0) {
                            count = Math.min(count, ExactAmounts.capped(
                                    ExactAmounts.LONG_MAX.subtract(stock.get(output.getKey()))
                                            .divide(java.math.BigInteger.valueOf(net))));
                        }
                    }
                    // Cannot run now; the next candidate is tried.
                    if (count == 0) {
                        continue;
                    }
                    var runs = java.math.BigInteger.valueOf(count);
                    recipe.inputs().forEach((key, amount) -> stock.put(key,
                            stock.get(key).subtract(runs.multiply(
                                    java.math.BigInteger.valueOf(amount)))));
                    recipe.outputs().forEach((key, amount) -> stock.put(key,
                            stock.get(key).add(runs.multiply(
                                    java.math.BigInteger.valueOf(amount)))));
                    result.add(new PlanStep.Batch(id, count));
                    var left = remaining.get(id).subtract(runs);
                    if (left.signum() == 0) {
                        remaining.remove(id);
                    } else {
                        remaining.put(id, left);
                    }
                    moved = true;
                    break;
                }
            }
            // No recipe could run in either pass, so no complete order exists.
            if (!moved) {
                return null;
            }
        }
        // An order identical to the input window counts as no change.
        return remaining.isEmpty() && !result.equals(window) ? result : null;
    }

    /// Caps runs of a recipe outside a loop so it leaves forecast input reserved
    /// for preferred loop members in the window.
    long limit(String id, long requested, List<PlanStep.Batch> window,
            java.util.function.ToLongFunction<K> forecast) {
        if (!feedback.enabled() || groups.isEmpty()) {
            return requested;
        }
        var recipe = recipes.get(id);
        for (var input : recipe.inputs().entrySet()) {
            long loss = input.getValue() - recipe.outputs().getOrDefault(input.getKey(), 0L);
            var suppliers = protectedKeys.get(input.getKey());
            // Skips inputs the recipe does not net consume, keys no loop protects, and keys of the
            // recipe's own loop.
            if (loss <= 0 || suppliers == null || suppliers.contains(id)) {
                continue;
            }
            long reserve = 0;
            long available = forecast.applyAsLong(input.getKey());
            Set<String> seen = new HashSet<>();
            for (var batch : window) {
                // seen.add comes before preferred, so only the first batch of each supplier is
                // looked at.
                if (suppliers.contains(batch.recipe()) && seen.add(batch.recipe())
                        && preferred(batch.recipe())) {
                    long perRun = recipes.get(batch.recipe()).inputs().getOrDefault(input.getKey(), 0L);
                    // The reserve is the largest single supplier need, not the sum.
                    reserve = Math.max(reserve, ExactAmounts.capped(
                            java.math.BigInteger.valueOf(perRun)
                                    .multiply(java.math.BigInteger.valueOf(batch.runs()))));
                }
            }
            // E.g. 100 forecast, 40 reserved and a loss of 3 per run allow (100 - 40) / 3 = 20
            // runs; a reserve at or above the forecast allows none.
            requested = Math.min(requested, (available - Math.min(available, reserve)) / loss);
        }
        return requested;
    }
}
