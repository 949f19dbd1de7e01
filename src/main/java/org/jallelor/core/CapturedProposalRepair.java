/*
 * Tries, step by step under a shared planning budget, to rebuild a plan from recipe counts kept
 * from an earlier proposal. create screens the inputs and reserves memory. Each step call then
 * does one unit of work in one of four phases: enumerating each catalog entry's resolved variants
 * into graph recipes, building a count model over the seeds and target, running a count search
 * bounded below by the old counts, and verifying the counts it finds with a flow witness. step
 * returns true once finished, after which result holds the verified plan or null, and close
 * releases everything reserved.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CapturedProposalRepair<K> implements AutoCloseable {
    private final List<CapturedCatalog.Entry<K>> entries;
    private final Map<String, BigInteger> previous;
    private final K target;
    private final long amount;
    private final long started;
    /**
     * Cap on budget nodes this repair may consume, measured from started.
     */
    private final long allowance;
    private final Map<K, Long> stock;
    private final Map<K, Long> seeds;
    private final Set<K> external;
    private final boolean preserve;
    private final boolean force;
    private final PlanningBudget budget;
    private final List<GraphRecipe<K>> recipes = new ArrayList<>();
    private final Map<String, BigInteger> counts = new LinkedHashMap<>();
    private CapturedRecipeDomain<K> domain;
    private RecipeCountModel<K> model;
    private CountLcg search;
    private CapturedFlowWitness<K> witness;
    private GraphPlan<K> result;
    /**
     * Bytes reserved from the budget so far, all released together in close.
     */
    private long memory;
    private long ports;
    /**
     * Index of the catalog entry whose domain is being enumerated.
     */
    private int entry;
    /**
     * How many generated recipe ids also appear in previous.
     */
    private int matched;
    private boolean done;

    static <K> CapturedProposalRepair<K> create(
            List<CapturedCatalog.Entry<K>> entries, Map<String, BigInteger> previous,
            K target, long amount, Map<K, Long> stock, Set<K> external, Map<K, Long> seeds,
            boolean preserve, boolean force, PlanningBudget budget) {
        return create(entries, previous, target, amount, stock, external, seeds,
                preserve, force, budget, Long.MAX_VALUE);
    }

    static <K> CapturedProposalRepair<K> create(
            List<CapturedCatalog.Entry<K>> entries, Map<String, BigInteger> previous,
            K target, long amount, Map<K, Long> stock, Set<K> external, Map<K, Long> seeds,
            boolean preserve, boolean force, PlanningBudget budget, long maximumWork) {
        // Returns null rather than a repair when there are no previous counts, when there are more
        // than 128 of them or of entries, or when less than 16,384 work remains.
        if (previous == null || previous.isEmpty() || previous.size() > 128
                || entries.size() > 128 || budget.remainingWork() < 16_384L) return null;
        if (maximumWork < 1_024L) return null;
        CapturedProposalRepair<K> repair = new CapturedProposalRepair<>(
                entries, previous, target, amount, stock, external, seeds, preserve, force,
                budget, maximumWork);
        boolean retained = false;
        try {
            // Memory estimate: 1,024 bytes plus 192 per previous count plus each count's byte
            // length; counts 5, 300 and 0 give 1,024 + 576 + 1 + 2 + 0 = 1,603.
            long bytes = 1_024L + 192L * previous.size();
            for (BigInteger count : previous.values()) {
                budget.check();
                // A single negative previous count rejects the whole repair.
                if (count.signum() < 0) return null;
                bytes += (count.bitLength() + 7L) / 8L;
            }
            if (!budget.tryReserve(bytes)) return null;
            repair.memory = bytes;
            retained = true;
            return repair;
        } finally {
            // Any early return or exception closes the half-built repair and marks it done; memory
            // is still zero here, so nothing is released.
            if (!retained) repair.close();
        }
    }

    private CapturedProposalRepair(
            List<CapturedCatalog.Entry<K>> entries, Map<String, BigInteger> previous,
            K target, long amount, Map<K, Long> stock, Set<K> external, Map<K, Long> seeds,
            boolean preserve, boolean force, PlanningBudget budget, long maximumWork) {
        this.entries = entries;
        this.previous = previous;
        this.target = target;
        this.amount = amount;
        this.stock = stock;
        this.external = external;
        this.seeds = seeds;
        this.preserve = preserve;
        this.force = force;
        this.budget = budget;
        this.started = budget.nodes();
        // Allowance is the smallest of maximumWork, 65,536 and a sixteenth of the remaining work;
        // 100,000 remaining gives 6,250.
        allowance = Math.min(maximumWork, Math.min(65_536L, budget.remainingWork() / 16));
    }

    boolean step() {
        if (done) return true;
        budget.checkpoint();
        // The local limit counts budget nodes spent since creation, across all phases.
        if (budget.nodes() - started >= allowance) return finish("local_limit");
        try {
            // Phases are tested latest first, so once a later phase object exists, the earlier
            // branches are not reached again.
            if (witness != null) {
                if (!witness.step()) return false;
                result = witness.result();
                // A witness that yields no plan ends as unexecutable, and result stays null.
                return finish(result == null ? "unexecutable" : "verified");
            }
            if (search != null) {
                if (!search.step()) return false;
                BigInteger[] values = search.counts();
                if (values == null) return finish("restricted_search");
                // Search values line up by index with recipes, so each count is keyed by that
                // recipe's id.
                for (int i = 0; i < values.length; i++) {
                    budget.check();
                    counts.put(recipes.get(i).id(), values[i]);
                }
                // Model and search are closed before the witness is built, so only the current
                // phase holds resources.
                search.close(); search = null;
                model.close(); model = null;
                witness = new CapturedFlowWitness<>(recipes, counts, target, amount,
                        stock, external, seeds, preserve, force, budget);
                return false;
            }
            if (entry < entries.size()) {
                CapturedCatalog.Entry<K> source = entries.get(entry);
                if (domain == null) {
                    domain = source.recipe().domain(budget);
                    // An entry whose variants would push the total past 128 recipes ends the
                    // repair; with 120 recipes already built, a domain of 9 stops it.
                    if (domain.size().compareTo(BigInteger.valueOf(128 - recipes.size())) > 0)
                        return finish("domain_limit");
                }
                if (!domain.hasNext()) {
                    domain.close(); domain = null;
                    entry++; return false;
                }
                // The prefix covered before next() becomes the variant's ordinal, forming ids like
                // entryId#3 that are looked up among the keys of previous.
                BigInteger ordinal = domain.coveredPrefix();
                CapturedRecipe.Resolved<K> value = domain.next();
                ports += value.slots().size() + value.outputs().size();
                // Slots and outputs across all recipes are capped at 2,048.
                if (ports > 2_048L) return finish("port_limit");
                // Each recipe reserves 384 bytes plus 256 per slot or output.
                long bytes = 384L + 256L * (value.slots().size() + value.outputs().size());
                if (!budget.tryReserve(bytes)) return finish("workspace");
                memory += bytes;
                String id = source.id() + "#" + ordinal;
                recipes.add(new GraphRecipe<>(id, source.binding(), value.slots(), value.outputs()));
                if (previous.containsKey(id)) matched++;
                return false;
            }
            // The old counts are reused only when the enumeration reproduced as many of their ids
            // as previous holds; otherwise the domain is treated as changed.
            if (matched != previous.size()) return finish("changed_domain");
            var goals = new LinkedHashMap<K, BigInteger>();
            seeds.forEach((key, seed) -> {
                budget.check();
                goals.put(key, BigInteger.valueOf(seed));
            });
            // The target amount is added to any seed for the same key: seed 3 and amount 5 give a
            // goal of 8.
            goals.merge(target, BigInteger.valueOf(amount), BigInteger::add);
            model = RecipeCountModel.forShell(recipes, goals, stock, external, budget);
            if (model == null) return finish("workspace");
            BigInteger[] lower = new BigInteger[recipes.size()];
            BigInteger[] upper = new BigInteger[recipes.size()];
            for (int i = 0; i < lower.length; i++) {
                budget.check();
                // Old counts become per-recipe lower bounds, with zero for new variants; upper is
                // passed with every element null.
                lower[i] = previous.getOrDefault(recipes.get(i).id(), BigInteger.ZERO);
            }
            // The search gets at most half the allowance, capped at 32,768.
            search = new CountLcg(model.constraints, lower, upper, budget,
                    Math.min(32_768L, allowance / 2L));
            return false;
        } catch (PlanningBudget.Exhausted test) {
            // Only memory exhaustion is absorbed as a workspace result; other budget limits
            // propagate to the caller.
            if (test.limit() != PlanningBudget.Limit.MEMORY_LIMIT) throw test;
            return finish("workspace");
        } catch (ArithmeticException arithmetic) {
            // Any ArithmeticException raised in a step ends the repair as unrepresentable_variant
            // rather than propagating.
            return finish("unrepresentable_variant");
        }
    }

    private boolean finish(String reason) {
        // Records the outcome, recipe count and nodes spent before releasing state.
        budget.note("candidate_state_repair", "result=" + reason + "; recipes="
                + recipes.size() + "; work=" + (budget.nodes() - started)
                + "; negative_proofs=false");
        close(); return true;
    }

    /**
     * Non-null only after a step ended with verified.
     */
    GraphPlan<K> result() { return result; }

    @Override
    public void close() {
        if (domain != null) domain.close();
        domain = null;
        if (search != null) search.close();
        search = null;
        if (model != null) model.close();
        model = null;
        if (witness != null) witness.close();
        witness = null;
        recipes.clear();
        counts.clear();
        // Returns all reserved bytes at once; zeroing memory keeps a second close from releasing
        // them again.
        budget.release(memory);
        memory = 0L;
        // Marks the repair finished, so later step calls return true immediately.
        done = true;
    }
}
