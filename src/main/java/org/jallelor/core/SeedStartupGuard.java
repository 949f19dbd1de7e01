/*
 * Decides, in small budgeted steps, which required keys may run short after the target is
 * delivered, and records in lost the smallest self-use amount for such keys. Recipes are first
 * indexed by the keys they grow or only return, or that index is taken from the catalog. Spent
 * keys become scan roots whose producers are scanned and blocked on inputs with too little final
 * stock. A producer whose blockers all clear is enabled, making its grown outputs unlimited.
 * Remaining spent keys are walked for their smallest self-use, stepping a conversion certificate
 * when stock falls short. Memory is reserved on the shared budget and released in close.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Callers step until true, then read lost and close. Phases run 0, 5, 1, 2 and 3, with 4 as the
 * finished state. Queued enabled recipes, and in phases 1 and 2 supplied keys, are drained before
 * any phase work.
 */
final class SeedStartupGuard<K> implements AutoCloseable {

    /**
     * One blocked input of a scanned producer: recipe is its index in actions and blocked, amount
     * is how much of the waited key that recipe consumes.
     */
    private record Wait(int recipe, long amount) {
    }

    private final PlanningBudget budget;
    /**
     * Key to the recipes whose output of it exceeds their input of it; replaced by the catalog's
     * map when the index is borrowed.
     */
    private Map<K, List<GraphRecipe<K>>> producers = new LinkedHashMap<>();
    /**
     * Key to the recipes that output no more of it than they take in.
     */
    private Map<K, List<GraphRecipe<K>>> returned = new LinkedHashMap<>();
    private final GraphRecipeCatalog<K> catalog;
    /**
     * Set when producers and returned are the catalog's maps, so close drops them without clearing
     * their contents.
     */
    private boolean borrowedIndex;
    /**
     * Bytes reserved for the two local index maps, given back if a catalog index replaces them.
     */
    private long indexMemory;
    private final Collection<GraphRecipe<K>> available;
    private final Set<String> excluded;
    private final SequenceSummary<K> summary;
    private final Map<K, Long> stock;
    private final Map<K, Long> retained;
    private final Set<K> external;
    /**
     * Key to the smallest amount any walked producer consumes of it, filled in phase 3 when the
     * conversion certificate does not certify the key.
     */
    private final Map<K, Long> lost = new LinkedHashMap<>();
    private final K target;
    private final long amount;
    private final Set<K> visited = new HashSet<>();
    /**
     * Keys that an enabled recipe grows; later checks treat them as never running short.
     */
    private final Set<K> unlimited = new HashSet<>();
    private final ArrayDeque<K> pending = new ArrayDeque<>();
    private final ArrayDeque<K> supplied = new ArrayDeque<>();
    /**
     * Key to the scanned producers still waiting for more of it.
     */
    private final Map<K, List<Wait>> waiting = new HashMap<>();
    private final List<GraphRecipe<K>> actions = new ArrayList<>();
    /**
     * Identity set, so each recipe object gets one action slot even when reached from several
     * keys.
     */
    private final Set<GraphRecipe<K>> scanned = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<K> scanKeys = new HashSet<>();
    /**
     * Spent keys not yet made unlimited; once this is empty during phase 1 the guard stops early.
     */
    private final Set<K> unresolvedRoots = new HashSet<>();
    private final ArrayDeque<K> scanPending = new ArrayDeque<>();
    /**
     * Shares indexes with actions: the number of inputs still blocking each scanned recipe.
     */
    private final List<Integer> blocked = new ArrayList<>();

    private Iterator<K> keys;
    private Iterator<GraphRecipe<K>> recipes;
    private GraphRecipe<K> indexing;
    private GraphRecipe<K> scanning;
    private GraphRecipe<K> enabling;
    private Iterator<K> indexedOutputs;
    private Iterator<K> enabledOutputs;
    private Iterator<Map.Entry<K, Long>> scannedInputs;
    private Iterator<Map.Entry<K, Long>> walkedInputs;
    private Iterator<GraphRecipe<K>> walkedRecipes;
    private final ArrayDeque<GraphRecipe<K>> enabled = new ArrayDeque<>();
    private Iterator<Wait> activeConsumers;
    private K suppliedKey;
    private int scanIndex;
    private int scanBlocked;
    private SeedConversionCertificate<K> conversion;
    private K current;
    private K scanRoot;
    private long minimum;
    private long memory;
    private int phase;
    private int visitedCapacity;
    private boolean targetChecked;

    SeedStartupGuard(Collection<GraphRecipe<K>> available, SequenceSummary<K> summary,
                     Map<K, Long> stock, Map<K, Long> retained, Set<K> external,
                     K target, long amount, PlanningBudget budget) {
        this(available, Set.of(), summary, stock, retained, external, target, amount, budget);
    }

    SeedStartupGuard(Collection<GraphRecipe<K>> available, Set<String> excluded,
                     SequenceSummary<K> summary, Map<K, Long> stock, Map<K, Long> retained,
                     Set<K> external, K target, long amount, PlanningBudget budget) {
        this.available = available;
        this.summary = summary;
        this.stock = stock;
        this.excluded = excluded;
        this.retained = retained;
        this.external = external;
        this.target = target;
        this.amount = amount;
        this.budget = budget;
        // The catalog's startup index is consulted only when nothing is excluded; otherwise
        // recipes are indexed here one by one.
        catalog = excluded.isEmpty() && available instanceof GraphRecipeCatalog<K> indexed
                ? indexed : null;
        // Phase 0 walks this iterator; phase 1 reuses the field for one key's producer list.
        recipes = available.iterator();
    }

    // Runs a bounded number of increments; true once the guard has finished.
    boolean step() {
        budget.check();
        for (int work = 0; work < 24; work++) {
            if (advance()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Performs one increment and returns true once phase 4 is reached. Unblocking is spread first,
     * so recipes enabled by earlier scans mark keys unlimited before more scanning happens.
     */
    private boolean advance() {
        budget.check();
        // Every spent root has become unlimited, so the rest of the scan and the later phases are
        // skipped.
        if (phase == 1 && unresolvedRoots.isEmpty()) {
            phase = 4;
            return true;
        }
        if (enabledOutputs != null || !enabled.isEmpty()) {
            if (enabledOutputs == null) {
                enabling = enabled.removeFirst();
                enabledOutputs = enabling.outputs().keySet().iterator();
            }
            if (enabledOutputs.hasNext()) {
                K key = enabledOutputs.next();
                // Only net growth counts: a recipe outputting 3 of a key while taking in 3 does
                // not make it unlimited. The add also keeps a key from being supplied twice.
                if (enabling.outputs().get(key)
                        > enabling.inputs().getOrDefault(key, 0L) && unlimited.add(key)) {
                    reserve(96);
                    unresolvedRoots.remove(key);
                    // Only keys that some consumer waits on need a pass over their consumers.
                    if (waiting.containsKey(key)) {
                        supplied.add(key);
                    }
                }
                if (!enabledOutputs.hasNext()) {
                    enabledOutputs = null;
                    enabling = null;
                }
            } else {
                enabledOutputs = null;
                enabling = null;
            }
            return false;
        }
        if (phase == 1 || phase == 2) {
            if (activeConsumers != null || !supplied.isEmpty()) {
                if (activeConsumers == null) {
                    suppliedKey = supplied.removeFirst();
                    activeConsumers = waiting.getOrDefault(suppliedKey, List.of()).iterator();
                }
                if (activeConsumers.hasNext()) {
                    Wait consumer = activeConsumers.next();
                    // A consumer is released when the key is unlimited or its final stock covers
                    // that consumer's amount. Others stay listed for a later supply of the same
                    // key, such as a lost entry from phase 3.
                    if (unlimited.contains(suppliedKey)
                            || finalStock(suppliedKey).compareTo(BigInteger.valueOf(consumer.amount())) >= 0) {
                        // Removal keeps a consumer from decrementing its count twice.
                        activeConsumers.remove();
                        int index = consumer.recipe();
                        int count = blocked.get(index) - 1;
                        blocked.set(index, count);
                        // Last blocker gone: the recipe is queued, and its grown outputs become
                        // unlimited in turn.
                        if (count == 0) {
                            enable(actions.get(index));
                        }
                    }
                }
                if (!activeConsumers.hasNext()) {
                    activeConsumers = null;
                    suppliedKey = null;
                }
                return false;
            }
        }
        // Phase 0: index recipes by the keys they grow or only return.
        if (phase == 0) {
            // A startup index the catalog already holds replaces local indexing entirely.
            if (catalog != null && catalog.startup() != null) {
                borrowIndex(catalog.startup());
                finishIndex();
                return false;
            }
            if (indexedOutputs != null) {
                if (!indexedOutputs.hasNext()) {
                    indexedOutputs = null;
                    indexing = null;
                    return false;
                }
                K key = indexedOutputs.next();
                // Example: outputs 5 of a key with inputs 2 goes to producers; outputs 2 with
                // inputs 2 goes to returned.
                if (indexing.outputs().get(key) > indexing.inputs().getOrDefault(key, 0L)) {
                    reserve(96);
                    indexMemory += 96;
                    producers.computeIfAbsent(
                            key, ignored -> new ArrayList<>()).add(indexing);
                } else {
                    reserve(96);
                    indexMemory += 96;
                    returned.computeIfAbsent(
                            key, ignored -> new ArrayList<>()).add(indexing);
                }
                if (!indexedOutputs.hasNext()) {
                    indexedOutputs = null;
                    indexing = null;
                }
            } else if (recipes.hasNext()) {
                indexing = recipes.next();
                if (excluded.contains(indexing.id())) {
                    indexing = null;
                    return false;
                }
                indexedOutputs = indexing.outputs().keySet().iterator();
            } else {
                // Offers the finished local index to the catalog; if it hands back a stored one,
                // that replaces the local maps and their memory is released.
                if (catalog != null) {
                    GraphRecipeCatalog.Startup<K> known = catalog.rememberStartup(
                            producers, returned, indexMemory);
                    if (known != null) {
                        borrowIndex(known);
                    }
                }
                finishIndex();
            }
            return false;
        }
        // Phase 5: collect the keys spent after delivery as scan roots.
        if (phase == 5) {
            // Roots come from every required key, then the target, which is added at the end only
            // when it is not already a required key.
            if (!keys.hasNext() && (targetChecked || summary.required().containsKey(target))) {
                keys = null;
                if (scanPending.isEmpty()) {
                    phase = 4;
                    return true;
                }
                phase = 1;
                return false;
            }
            K key;
            if (keys.hasNext()) {
                key = keys.next();
            } else {
                key = target;
                targetChecked = true;
            }
            // A root is a non-external key spent after delivery that some recipe can grow.
            if (!external.contains(key) && spendsAfterDelivery(summary, key, target, amount)
                    && producers.containsKey(key)) {
                if (unresolvedRoots.add(key)) {
                    reserve(48);
                }
                enqueueScan(key);
            }
            return false;
        }
        // Phase 1: scan producers and record which inputs block them.
        if (phase == 1) {
            // The root became unlimited while its producers were being listed, so its remaining
            // producers need no scan.
            if (scannedInputs == null && scanRoot != null && unlimited.contains(scanRoot)) {
                recipes = null;
            }
            if (scannedInputs != null) {
                if (scannedInputs.hasNext()) {
                    Map.Entry<K, Long> input = scannedInputs.next();
                    K key = input.getKey();
                    // An input blocks the producer only if it is internal, not unlimited and
                    // producible, and its final stock is below the amount consumed. The input key
                    // is then scanned too, so blocking spreads down the producer graph.
                    if (!external.contains(key) && !unlimited.contains(key)
                            && producers.containsKey(key)
                            && finalStock(key).compareTo(BigInteger.valueOf(input.getValue())) < 0) {
                        reserve(96);
                        waiting.computeIfAbsent(key, ignored -> new ArrayList<>())
                                .add(new Wait(scanIndex, input.getValue()));
                        scanBlocked++;
                        enqueueScan(key);
                    }
                }
                if (!scannedInputs.hasNext()) {
                    finishScanning();
                }
                return false;
            }
            if (recipes != null && recipes.hasNext()) {
                scanning = recipes.next();
                // A recipe reached again through another key keeps its first action slot and wait
                // entries.
                if (!scanned.add(scanning)) {
                    scanning = null;
                    return false;
                }
                reserve(96);
                // scanIndex becomes this recipe's index in both actions and blocked.
                scanIndex = actions.size();
                actions.add(scanning);
                scanBlocked = 0;
                scannedInputs = scanning.inputs().entrySet().iterator();
                // A recipe without inputs is never blocked and is enabled at once.
                if (!scannedInputs.hasNext()) {
                    finishScanning();
                }
                return false;
            }
            if (!scanPending.isEmpty()) {
                K key = scanPending.removeFirst();
                scanRoot = key;
                recipes = unlimited.contains(key)
                        ? null : producers.getOrDefault(key, List.of()).iterator();
                return false;
            }
            // Scan queue drained: phase 2 will visit the required keys plus the target, ordered by
            // required amount ascending.
            recipes = null;
            reserve(48L * (summary.required().size() + 1L));
            ArrayList<K> entries = new ArrayList<>(summary.required().keySet());
            if (!summary.required().containsKey(target)) {
                entries.add(target);
            }
            entries.sort(Comparator.comparing(summary::required));
            keys = entries.iterator();
            phase = 2;
            return false;
        }
        // Phase 2: pick the next key whose supply may run out.
        if (phase == 2) {
            if (!keys.hasNext()) {
                phase = 4;
                return true;
            }
            K key = keys.next();
            // Only keys that are spent, internal, still limited and producible get a self-use
            // walk.
            if (!external.contains(key) && spendsAfterDelivery(summary, key, target, amount)
                    && !unlimited.contains(key) && producers.containsKey(key)) {
                current = key;
                minimum = 0;
                visited.clear();
                // Starts a breadth-first walk from the key over its producers' inputs, with
                // visited reset for each key.
                enqueue(key);
                phase = 3;
            }
            return false;
        }
        if (phase != 3) {
            return true;
        }
        // Phase 3: walk the producers of the current key to find its smallest self-use.
        if (walkedInputs != null) {
            if (walkedInputs.hasNext()) {
                Map.Entry<K, Long> input = walkedInputs.next();
                // Tracks the smallest amount of current that any walked recipe consumes; zero
                // means none found yet. As soon as final stock covers it, the key is settled and
                // the walk is abandoned.
                if (input.getKey().equals(current)) {
                    minimum = minimum == 0 ? input.getValue() : Math.min(minimum, input.getValue());
                    if (finalStock(current).compareTo(BigInteger.valueOf(minimum)) >= 0) {
                        pending.clear();
                        walkedInputs = null;
                        walkedRecipes = null;
                        current = null;
                        phase = 2;
                        return false;
                    }
                }
                // Every input, current included, is enqueued; visited stops repeats.
                enqueue(input.getKey());
            } else {
                walkedInputs = null;
            }
        } else if (walkedRecipes != null) {
            if (walkedRecipes.hasNext()) {
                walkedInputs = walkedRecipes.next().inputs().entrySet().iterator();
            } else {
                walkedRecipes = null;
            }
        } else if (pending.isEmpty()) {
            // Walk finished with stock below the smallest self-use, so the certificate is stepped
            // across calls until it reports done. Example: minimum 4 with final stock 1 triggers
            // it; minimum 0 means no walked producer consumes the key, so nothing is recorded.
            if (minimum > 0 && finalStock(current).compareTo(BigInteger.valueOf(minimum)) < 0) {
                if (conversion == null) {
                    conversion = new SeedConversionCertificate<>(
                            producers, returned, visited, current, budget);
                }
                if (!conversion.step()) {
                    return false;
                }
                boolean renewable = !conversion.certified();
                conversion.close();
                conversion = null;
                // An uncertified key is recorded with its minimum, which lifts its final stock to
                // at least that amount, and is supplied so its waiting consumers are re-tested.
                if (renewable) {
                    reserve(96);
                    lost.put(current, minimum);
                    supplied.add(current);
                }
            }
            current = null;
            phase = 2;
        } else {
            K key = pending.removeFirst();
            walkedRecipes = producers.getOrDefault(key, List.of()).iterator();
        }
        return false;
    }

    /**
     * Stock of the key left after the plan: the start is at least the held stock, the required
     * amount, and enough to end at the retained goal; the net delta is added, the delivered amount
     * removed, floored at any lost entry. Example: stock 5, required 3, retained 2, delta -4, not
     * target: goal minus delta is 6, start 6, result 2.
     */
    private BigInteger finalStock(K key) {
        BigInteger goal = BigInteger.valueOf(retained.getOrDefault(key, 0L));
        if (key.equals(target)) {
            goal = goal.add(BigInteger.valueOf(amount));
        }
        BigInteger initial = PlanningInventory.exactAmount(stock, key)
                .max(summary.required(key)).max(goal.subtract(summary.delta(key)));
        BigInteger result = initial.add(summary.delta(key));
        if (key.equals(target)) {
            result = result.subtract(BigInteger.valueOf(amount));
        }
        return result.max(BigInteger.valueOf(lost.getOrDefault(key, 0L)));
    }

    /**
     * Drops the phase 0 iterators and moves to phase 5 over the required keys.
     */
    private void finishIndex() {
        recipes = null;
        indexing = null;
        indexedOutputs = null;
        keys = summary.required().keySet().iterator();
        phase = 5;
    }

    /**
     * Adopts the catalog's maps; the memory reserved for local indexing is released here and is
     * therefore not counted again in close.
     */
    private void borrowIndex(GraphRecipeCatalog.Startup<K> index) {
        producers = index.growing();
        returned = index.returned();
        borrowedIndex = true;
        budget.release(indexMemory);
        memory -= indexMemory;
        indexMemory = 0;
    }

    /**
     * True when the summary's net change of the key falls below what must be delivered: below the
     * amount for the target, below zero otherwise. Example: the target with amount 10 and delta 8
     * is spent; another key with delta 0 is not.
     */
    static <K> boolean spendsAfterDelivery(SequenceSummary<K> summary, K key,
                                           K target, long amount) {
        return summary.delta(key).compareTo(
                key.equals(target) ? BigInteger.valueOf(amount) : BigInteger.ZERO) < 0;
    }

    private void finishScanning() {
        // Appended at scanIndex, since actions and blocked grow together.
        blocked.add(scanBlocked);
        if (scanBlocked == 0) {
            enable(scanning);
        }
        scannedInputs = null;
        scanning = null;
    }

    private void enable(GraphRecipe<K> recipe) {
        enabled.add(recipe);
    }

    private void enqueueScan(K key) {
        // scanKeys keeps each key from being queued for scanning more than once.
        if (scanKeys.add(key)) {
            reserve(96);
            scanPending.addLast(key);
        }
    }

    private void enqueue(K key) {
        if (!visited.add(key)) {
            return;
        }
        // Memory is reserved only when visited grows past its largest earlier size, since it is
        // cleared and refilled for each key in phase 2.
        if (visited.size() > visitedCapacity) {
            reserve(96);
            visitedCapacity = visited.size();
        }
        pending.add(key);
    }

    private void reserve(long bytes) {
        // Every reservation is tallied in memory so close can release the total in one call.
        budget.reserve(bytes);
        memory += bytes;
    }

    Map<K, Long> lost() {
        // Returns the live map, not a copy; close does not clear it.
        return lost;
    }

    @Override
    public void close() {
        // Releases the certificate and all reserved memory, then empties working state. Borrowed
        // index maps are dropped without being cleared.
        if (conversion != null) {
            conversion.close();
            conversion = null;
        }
        budget.release(memory);
        memory = 0;
        if (!borrowedIndex && producers != null) {
            producers.clear();
            returned.clear();
        }
        producers = null;
        returned = null;
        indexMemory = 0;
        pending.clear();
        supplied.clear();
        enabled.clear();
        waiting.clear();
        actions.clear();
        blocked.clear();
        visited.clear();
        unlimited.clear();
        scanned.clear();
        scanKeys.clear();
        scanPending.clear();
        unresolvedRoots.clear();
        indexedOutputs = null;
        enabledOutputs = null;
        scannedInputs = null;
        walkedInputs = null;
        walkedRecipes = null;
        activeConsumers = null;
        indexing = null;
        scanning = null;
        enabling = null;
        suppliedKey = null;
    }
}
