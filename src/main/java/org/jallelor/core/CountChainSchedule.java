/*
 * Plans exact repeated batches for recipe chains in which one recipe's sole output feeds the next
 * recipe in exactly the amount that recipe needs. The constructor indexes consumers and starting
 * stock. Each step() call then does one bounded slice of work: phase 0 grows chains breadth-first
 * from recipes with a positive count, and phase 1 walks the sorted calls in passes, taking as many
 * copies of each as counts and held stock allow. Work is measured against a private allowance, and
 * memory is reserved from the shared budget, so close() must be called to release it.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds chains of recipes linked through single outputs and schedules them as exact repeated batches,
 * within a bounded work and memory allowance.
 */
final class CountChainSchedule<K> implements AutoCloseable {
    /**
     * A candidate chain: recipe indices in run order, their combined summary, and the plan step
     * that runs each of them once.
     */
    private record Call<K>(List<Integer> word, SequenceSummary<K> summary, PlanStep program) {}

    /**
     * Thrown by tick() when the allowance runs out; it has no message, cause or stack trace, so
     * unwinding a slice with it is cheap.
     */
    private static final class Stop extends RuntimeException {
        Stop() { super(null, null, false, false); }
    }

    private final RecipeCountModel<K> model;
    private final PlanningBudget budget;
    /**
     * Copies still to schedule for each recipe index; a recipe at zero neither seeds chains nor
     * lets its calls run.
     */
    private final BigInteger[] remaining;
    private final Set<K> produced = new HashSet<>();
    private final Set<K> entries = new HashSet<>();
    /**
     * Exact stock for each key touched by a live recipe, starting from model stock and advanced by
     * each scheduled call's delta times its copies.
     */
    private final Map<K, BigInteger> held = new HashMap<>();
    /**
     * Maps an input key to the live recipes that consume it, so a chain can be extended from its
     * last recipe's output.
     */
    private final Map<K, List<Integer>> consumers = new HashMap<>();
    private final List<SequenceSummary<K>> primitive = new ArrayList<>();
    private final Deque<Call<K>> pending = new ArrayDeque<>();
    private final List<Call<K>> calls = new ArrayList<>();
    /**
     * Non-external keys that some discovered chain requires without net consuming them; calls that
     * gain or keep these keys rank higher.
     */
    private final Set<K> returned = new HashSet<>();
    private final boolean entriesOnly;
    private final List<PlanStep> program = new ArrayList<>();
    private final long allowance;
    /**
     * Bytes reserved so far, all released together by close().
     */
    private long memory;
    private long work;
    private long sliceStarted;
    private int phase;
    private int cursor;
    private int expanded;
    private int rounds;
    private boolean complete;
    private boolean progress;
    private PlanStep witness;

    /**
     * Returns null above 256 recipes or 512 keys. Otherwise every count is set to the total of all
     * stock, so copies are limited by held stock rather than counts; stock of 3 and 5 gives each
     * recipe a count of 8.
     */
    static <K> CountChainSchedule<K> entries(RecipeCountModel<K> model, PlanningBudget budget) {
        if (model.recipes.size() > 256 || model.keys.size() > 512) return null;
        BigInteger total = BigInteger.ZERO;
        for (K key : model.keys) {
            budget.check();
            total = total.add(PlanningInventory.exactAmount(model.stock, key));
        }
        BigInteger[] counts = new BigInteger[model.recipes.size()];
        Arrays.fill(counts, total);
        return new CountChainSchedule<>(model, counts, budget, true);
    }

    CountChainSchedule(RecipeCountModel<K> model, BigInteger[] counts, PlanningBudget budget) {
        this(model, counts, budget, false);
    }

    private CountChainSchedule(RecipeCountModel<K> model, BigInteger[] counts, PlanningBudget budget, boolean entriesOnly) {
        this.model = model; this.budget = budget; this.entriesOnly = entriesOnly;
        this.remaining = counts.length > 256 ? new BigInteger[0] : counts.clone();
        // The allowance is a sixteenth of the remaining work, capped at 131072; below 4096 no
        // search runs.
        this.allowance = Math.min(131_072L, budget.remainingWork() / 16);
        // Any of these leaves the schedule complete and empty; outside entries mode, a model whose
        // counts are all 512 or less gets no schedule.
        if (counts.length > 256 || model.keys.size() > 512 || allowance < 4096
                || model.recipes.stream().anyMatch(GraphRecipe::batchSensitiveInputs) || Arrays.stream(counts).anyMatch(n -> n.signum() < 0)
                || (!entriesOnly && Arrays.stream(counts).noneMatch(n -> n.compareTo(BigInteger.valueOf(512)) > 0))) { complete = true; return; }
        long reserved = 2048L + 192L * counts.length + 640L * model.recipes.stream()
                .mapToLong(recipe -> (long) recipe.inputs().size() + recipe.outputs().size()).sum();
        if (!reserve(reserved)) return;
        long before = sliceStarted = budget.threadWork();
        // Running out of allowance here just ends planning; any other failure releases reserved
        // memory before propagating.
        try {
            for (int i = 0; i < counts.length; i++) {
                tick();
                GraphRecipe<K> r = model.recipes.get(i); primitive.add(SequenceSummary.recipe(r));
                // Recipes with no count still get a primitive summary so indices line up, but they
                // register no consumers or held keys.
                if (counts[i].signum() <= 0) continue;
                for (K key : r.inputs().keySet()) { tick(); consumers.computeIfAbsent(key, unused -> new ArrayList<>()).add(i);
                    held.put(key, PlanningInventory.exactAmount(model.stock, key)); }
                for (K key : r.outputs().keySet()) { tick(); held.put(key, PlanningInventory.exactAmount(model.stock, key));
                    // An entry is the sole output of its recipe, has no goal, is not external and
                    // is already in stock.
                    produced.add(key); if (r.outputs().size() == 1 && model.goal(key).signum() == 0
                            && !model.external.contains(key) && model.stock.getOrDefault(key, 0L) > 0) entries.add(key); }
            }
        } catch (Stop exhausted) { complete = true; return; }
        catch (RuntimeException | Error failure) { close(); throw failure; }
        finally { work += budget.threadWork() - before; }
    }

    /**
     * Runs one slice and reports whether planning has finished; callers repeat until it returns
     * true.
     */
    boolean step() {
        if (complete) return true;
        long before = sliceStarted = budget.threadWork();
        try { tick(); if (work >= allowance) complete = true; else if (phase == 0) discover(); else schedule(); return complete; }
        catch (Stop exhausted) { complete = true; return true; }
        finally { work += budget.threadWork() - before; }
    }

    private void discover() {
        // While nothing is pending, each call seeds at most one recipe as a length-one chain.
        if (pending.isEmpty() && cursor < remaining.length && expanded < 512) {
            int id = cursor++;
            if (remaining[id].signum() > 0 && reserve(256))
                pending.add(new Call<>(List.of(id), primitive.get(id), new PlanStep.Batch(model.recipes.get(id).id(), 1)));
            return;
        }
        // Discovery ends when the queue drains or 512 chains have been expanded; kept chains
        // define returned keys, then every live recipe is added as a single call.
        if (pending.isEmpty() || expanded >= 512) { pending.clear(); for (Call<K> call : calls) for (K key : call.summary.required().keySet()) { tick();
            if (!model.external.contains(key) && call.summary.required(key).signum() > 0 && call.summary.delta(key).signum() >= 0) returned.add(key);
        } for (int i = 0; i < remaining.length; i++) if (remaining[i].signum() > 0) { tick(); calls.add(new Call<>(List.of(i), primitive.get(i), new PlanStep.Batch(model.recipes.get(i).id(), 1))); }
            // Highest priority first, then longer chains first, so composite chains are tried
            // before their parts.
            calls.sort(Comparator.comparingInt(this::priority).reversed().thenComparingInt(c -> -c.word.size())); phase = 1; cursor = 0; return; }
        Call<K> call = pending.removeFirst(); expanded++; GraphRecipe<K> last = model.recipes.get(call.word.get(call.word.size() - 1)); boolean extended = false;
        // A chain grows only past a recipe with exactly one output, and only while it has fewer
        // than 32 recipes.
        if (last.outputs().size() == 1 && call.word.size() < 32) { var out = last.outputs().entrySet().iterator().next();
            // Outputs with more than 16 consumers end the chain, which bounds fan-out.
            List<Integer> next = consumers.getOrDefault(out.getKey(), List.of()); if (next.size() > 16) next = List.of();
            for (int id : next) { tick(); GraphRecipe<K> r = model.recipes.get(id);
                // The consumer must be new to the chain, which prevents cycles, and must take
                // exactly the amount produced, so the link leaves nothing spare.
                if (call.word.contains(id) || r.inputs().get(out.getKey()).longValue() != out.getValue().longValue()) continue;
                charge(call.summary.keys().size() + primitive.get(id).keys().size() + call.word.size());
                long cost = 512L + 320L * (call.summary.keys().size() + primitive.get(id).keys().size()) + 32L * call.word.size();
                if (!reserve(cost)) return;
                ArrayList<Integer> word = new ArrayList<>(call.word); word.add(id); extended = true;
                PlanStep.Sequence body = new PlanStep.Sequence(List.of(call.program, new PlanStep.Batch(r.id(), 1)));
                pending.addLast(new Call<>(List.copyOf(word), call.summary.then(primitive.get(id)), body)); } }
        // Only maximal chains of two or more recipes are kept here.
        if (!extended && call.word.size() > 1) calls.add(call);
    }

    /**
     * Returns 2 if the call net gains a returned key, 1 if it requires one and gives it back
     * exactly, otherwise 0.
     */
    private int priority(Call<K> call) { boolean preserves = false; for (K key : returned) { tick();
            if (call.summary.delta(key).signum() > 0) return 2; if (call.summary.required(key).signum() > 0 && call.summary.delta(key).signum() == 0) preserves = true; }
        return preserves ? 1 : 0;
    }

    private void schedule() {
        // A pass ends; the plan counts as done only when every count is zero. Otherwise a pass
        // with no progress, or the 32nd pass, stops planning.
        if (cursor == calls.size()) { if (Arrays.stream(remaining).allMatch(n -> n.signum() == 0)) { witness = new PlanStep.Sequence(program);
                budget.note("count_chain_schedule", "exact_repetitions; words=" + program.size() + "; calls=" + calls.size()); complete = true; }
            else if (!progress || ++rounds == 32) complete = true; else { cursor = 0; progress = false; }
            // In entries mode a partial program still becomes the witness once planning stops.
            if (entriesOnly && complete && !program.isEmpty()) witness = new PlanStep.Sequence(program); return;
        }
        Call<K> call = calls.get(cursor++);
        // Entries mode only takes calls that net consume an entry, whose other required internally
        // produced keys are all entries, and that have priority 2.
        if (entriesOnly) { boolean consumesEntry = false;
            for (K key : call.summary.required().keySet()) { if (call.summary.required(key).signum() <= 0) continue;
                tick(); if (entries.contains(key) && call.summary.delta(key).signum() < 0) consumesEntry = true;
                else if (produced.contains(key) && !model.external.contains(key)) return; }
            if (!consumesEntry || priority(call) != 2) return; }
        // Copies start at the smallest remaining count among the chain's recipes.
        BigInteger copies = null; for (int id : call.word) { tick(); copies = copies == null ? remaining[id] : copies.min(remaining[id]); }
        if (copies == null || copies.signum() == 0) return;
        // A call whose requirement for a non-external key exceeds held stock is skipped for this
        // pass.
        for (K key : call.summary.keys()) { if (model.external.contains(key)) continue; tick(); BigInteger available = held.getOrDefault(key, BigInteger.ZERO);
            BigInteger need = call.summary.required(key); if (available.compareTo(need) < 0) return; BigInteger delta = call.summary.delta(key);
            // A net consumer repeats while stock covers its requirement: with 10 held, a need of 4
            // and a delta of -3, (10-4)/3+1 gives 3 copies, leaving 1.
            if (delta.signum() < 0) copies = copies.min(available.subtract(need).divide(delta.negate()).add(BigInteger.ONE)); }
        // The reservation grows with the bit length of the copy count.
        if (!reserve(256L + 16L * copies.bitLength())) return;
        for (int id : call.word) { tick(); remaining[id] = remaining[id].subtract(copies); }
        for (var e : call.summary.delta().entrySet()) if (!model.external.contains(e.getKey())) { tick(); held.merge(e.getKey(), e.getValue().multiply(copies), BigInteger::add); }
        program.add(PlanStep.repeat(call.program, copies)); progress = true;
    }

    /**
     * A failed reservation ends planning instead of throwing.
     */
    private boolean reserve(long bytes) { if (!budget.tryReserve(bytes)) { complete = true; return false; } memory += bytes; return true; }
    PlanStep witness() { return witness; }
    /**
     * Returns model stock overwritten by held amounts after an entries-mode plan, or null without
     * a witness, without memory, or when a held amount is negative.
     */
    Map<K, Long> entryStock() {
        if (!entriesOnly || witness == null) return null;
        if (!reserve(256L + 96L * (model.stock.size() + held.size()))) return null;
        Map<K, BigInteger> result = new LinkedHashMap<>(PlanningInventory.exactAmounts(model.stock));
        for (var e : held.entrySet()) { budget.check(); if (e.getValue().signum() < 0) return null; result.put(e.getKey(), e.getValue()); }
        return PlanningInventory.exactSnapshot(result); }
    /**
     * Counts finished slices plus the current slice against the allowance, and lets the shared
     * budget abort.
     */
    private void tick() { if (work + budget.threadWork() - sliceStarted >= allowance) throw new Stop(); budget.check(); }
    private void charge(long amount) { tick(); budget.charge(amount); }
    /**
     * A second call releases zero bytes because memory is reset.
     */
    @Override public void close() { budget.release(memory); memory = 0; }
}
