/*
 * Retries a plan's target with the plan's missing materials added to the stock, doing one small
 * unit of work per step() call. The phases run in order: collect distinct state families from
 * every recipe input candidate, copy the stock as exact amounts, then take each missing key from
 * the preview. A missing key that some collected family accepts is withheld; any other key has its
 * missing amount added to the supplied totals. A catalog work run is then started on that supplied
 * inventory and stepped until it finishes. Its plan is checked against the real stock and rebuilt
 * with deficits, and all memory reserved on the budget is released in close().
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/** Cancellable, step-wise retry of a plan with its missing materials funded. */
final class CapturedRefillRecovery<K> implements AutoCloseable {
    private final CapturedCatalog<K> catalog;
    private final List<CapturedCatalog.Entry<K>> entries;
    private final GraphPlan<K> preview;
    private final Map<K, Long> stock;
    private final Map<K, Long> seeds;
    private final Set<K> external;
    private final boolean force;
    private final CatalystPolicy catalysts;
    private final PlanningBudget budget;
    /**
     * Node count when the recovery was created; step() measures the recovery's own node use
     * against this.
     */
    private final long started;
    /**
     * Node allowance for the whole recovery: a quarter of the remaining work, capped at 1048576.
     * For example, 8,000,000 remaining work gives 2,000,000, so the cap of 1,048,576 applies.
     */
    private final long allowance;
    private final List<StateFamily<K>> families = new ArrayList<>();
    /**
     * Ids of families already collected, so a family offered by several candidates is added once.
     */
    private final Set<String> identities = new LinkedHashSet<>();
    /**
     * Exact stock amounts plus funded missing amounts; a snapshot of this becomes the retry's
     * inventory.
     */
    private final Map<K, BigInteger> supplied = new LinkedHashMap<>();
    private Iterator<Map.Entry<K, BigInteger>> missing;
    private Iterator<Map.Entry<K, Long>> inventory;
    private Map.Entry<K, BigInteger> current;
    private int entry;
    private int input;
    private int candidate;
    private int family;
    private boolean removedToolRefill;
    private boolean done;
    /**
     * Bytes reserved on the budget so far, so that close() can release exactly this total.
     */
    private long memory;
    private CapturedCatalog<K>.Work work;
    private GraphPlan<K> result;

    CapturedRefillRecovery(CapturedCatalog<K> catalog, List<CapturedCatalog.Entry<K>> entries,
                           GraphPlan<K> preview, Map<K, Long> stock, Set<K> external,
                           Map<K, Long> seeds, boolean force, CatalystPolicy catalysts,
                           PlanningBudget budget) {
        this.catalog = catalog;
        this.entries = entries;
        this.preview = preview;
        this.stock = stock;
        this.external = external;
        this.seeds = seeds;
        this.force = force;
        this.catalysts = catalysts;
        this.budget = budget;
        started = budget.nodes();
        allowance = Math.min(1048576L, budget.remainingWork() / 4);
        inventory = stock.entrySet().iterator();
    }

    /**
     * Returns true once finished; result() is null if the allowance ran out, the retry never ran,
     * or its plan was infeasible.
     */
    boolean step() {
        if (done) return true;
        budget.checkpoint();
        if (budget.nodes() - started >= allowance) {
            done = true;
            return true;
        }
        if (entry < entries.size()) {
            budget.compilationCheck();
            CapturedRecipe<K> recipe = entries.get(entry).recipe();
            if (input < recipe.inputs().size()) {
                List<CapturedRecipe.Candidate<K>> choices = recipe.inputs().get(input).candidates();
                if (candidate < choices.size()) {
                    // The post-increment means each call inspects one candidate and then moves on
                    // to the next.
                    StateFamily<K> rule = choices.get(candidate++).family();
                    if (rule != null && !identities.contains(rule.id())) {
                        reserve(128L);
                        identities.add(rule.id());
                        families.add(rule);
                    }
                } else {
                    input++;
                    candidate = 0;
                }
            } else {
                entry++;
                candidate = 0;
                input = 0;
            }
        } else if (inventory.hasNext()) {
            budget.compilationCheck();
            Map.Entry<K, Long> value = inventory.next();
            reserve(96L);
            supplied.put(value.getKey(), PlanningInventory.exactAmount(stock, value.getKey()));
        } else if (work == null) {
            budget.compilationCheck();
            // Created lazily, once the family and inventory phases are exhausted.
            if (missing == null) missing = preview.missingExact().entrySet().iterator();
            if (current == null && missing.hasNext()) {
                current = missing.next();
                family = 0;
            }
            if (current != null) {
                if (family < families.size()) {
                    // One family is tested per call; a match withholds this key from funding and
                    // records that a refill was withheld.
                    if (families.get(family++).accepts(current.getKey())) {
                        removedToolRefill = true;
                        current = null;
                    }
                } else {
                    // For example, 3 in stock plus a missing amount of 5 supplies 8.
                    BigInteger available = supplied.getOrDefault(current.getKey(), BigInteger.ZERO)
                            .add(current.getValue());
                    // Only a key not seen before adds a new map entry, so only then is memory
                    // reserved.
                    if (!supplied.containsKey(current.getKey())) reserve(96L);
                    supplied.put(current.getKey(), available);
                    current = null;
                }
            } else if (!missing.hasNext()) {
                // With no families collected, the recovery finishes without starting a retry.
                if (families.isEmpty()) {
                    done = true;
                    return true;
                }
                budget.note("candidate_refill", "retry_funded_materials; withheld_tool_refill="
                        + removedToolRefill + "; allowance=" + allowance + "; negative_proofs=false");
                work = catalog.begin(preview.target(), preview.amount(),
                        PlanningInventory.exactSnapshot(supplied), external, seeds,
                        preview.preserveSeeds(), force, budget).catalysts(catalysts);
            }
        } else if (work.step()) {
            accept(work.result().plan());
            done = true;
        }
        return done;
    }

    private void accept(GraphPlan<K> plan) {
        // An infeasible plan leaves result null.
        if (!plan.feasible()) return;
        Map<K, BigInteger> deficits = new LinkedHashMap<>();
        for (Map.Entry<K, BigInteger> value : plan.initialExact().entrySet()) {
            budget.compilationCheck();
            if (external.contains(value.getKey())) continue;
            // Apart from external keys, the plan may not start with more of a key than the
            // supplied totals hold.
            if (value.getValue().compareTo(supplied.getOrDefault(value.getKey(), BigInteger.ZERO)) > 0) {
                throw new IllegalStateException("Refill retry borrowed unavailable stock");
            }
            // The deficit is measured against the real stock. For example, a plan starting with 8
            // against a stock of 3 gives a deficit of 5.
            BigInteger deficit = value.getValue().subtract(PlanningInventory.exactAmount(stock, value.getKey()));
            if (deficit.signum() > 0) deficits.put(value.getKey(), deficit);
        }
        // The plan is rebuilt as not proven optimal when nothing is short, and as an incomplete
        // model when some key is short.
        result = new GraphPlan<>(plan.target(), plan.amount(), plan.preserveSeeds(), plan.steps(),
                plan.recipes(), plan.initialExact(), plan.seeds(), deficits,
                deficits.isEmpty() ? GraphPlan.Result.FEASIBLE_NOT_PROVEN_OPTIMAL
                    : GraphPlan.Result.INCOMPLETE_MODEL, budget.nodes(), plan.planningNanos());
        budget.note("candidate_refill", "state_refill_verified; missing_keys=" + deficits.size()
                + "; verified_physical_execution=true");
    }

    GraphPlan<K> result() { return result; }
    /**
     * Returns null until the retry work has started.
     */
    CompletableFuture<?> waitingFor() { return work == null ? null : work.waitingFor(); }
    private void reserve(long bytes) { budget.reserve(bytes); memory += bytes; }

    @Override
    public void close() {
        // Calling close a second time releases nothing more, because the memory total is reset to
        // zero.
        if (work != null) work.close();
        work = null;
        budget.release(memory);
        memory = 0L;
    }
}
