/*
 * Rewrites a long sequential plan so that a self-feeding group of recipes runs first as a repeated
 * loop, followed by the rest of the plan. optimize screens the plan cheaply. compile then indexes
 * the plan tree, builds a producer-to-consumer graph over the recipes it uses, and looks for a
 * strongly connected group of at most eight recipes that no outside recipe feeds. prefix builds
 * the loop and its leftover batches, and without strips those recipes from the original tree.
 * contract and a recount then check the joined plan, and compactDag tries to flatten the remainder
 * into one batch per recipe. Work is metered through charge and memory through reserve; either
 * limit throws Stop, and the pass then falls back to the plan it was given.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Each instance serves a single optimize call: it keeps the work counter at start, the per-pass
 * allowance and the bytes reserved so far, and the index that without relies on.
 */
final class PlanSourceCycles<K> {
    /**
     * Upper bound on work units for one pass; half of it is also the minimum remaining budget
     * optimize demands before trying.
     */
    private static final long LOCAL_SEARCH_WORK = 256L * 1024L;
    private final Map<String, GraphRecipe<K>> recipes;
    private final PlanningBudget budget;
    private final long started;
    private final long allowance;
    private final K target;
    private final long amount;
    private final Map<K, Long> seeds;
    private final boolean preserve;
    /**
     * Running total of bytes taken through reserve; optimize releases exactly this amount in its
     * finally block.
     */
    private long memory;

    private PlanSourceCycles(Map<String, GraphRecipe<K>> recipes, PlanningBudget budget,
            K target, long amount, Map<K, Long> seeds, boolean preserve) {
        this.recipes = recipes;
        this.budget = budget;
        this.target = target;
        this.amount = amount;
        this.seeds = seeds;
        this.preserve = preserve;
        started = budget.threadWork();
        // The pass may use at most a sixteenth of the remaining budget, capped at the constant.
        // For example, 1,000,000 remaining gives 62,500, well under 262,144.
        allowance = Math.min(LOCAL_SEARCH_WORK, budget.remainingWork() / 16L);
    }

    /**
     * Uses no target, no seeds and no preservation, so contract builds its stock goals from the
     * before summary alone.
     */
    static <K> PlanStep optimize(PlanStep original, Map<String, GraphRecipe<K>> recipes,
            PlanningBudget budget) {
        return optimize(original, recipes, budget, null, 0L, Map.of(), false);
    }

    static <K> PlanStep optimize(PlanStep original, Map<String, GraphRecipe<K>> recipes,
            PlanningBudget budget, K target, long amount, Map<K, Long> seeds, boolean preserve) {
        // Cheap screening: the pass only looks at a top-level Sequence of eight or more steps, and
        // only when enough budget remains.
        if (!(original instanceof PlanStep.Sequence sequence)
                || sequence.children().size() < 8
                || budget.remainingWork() < LOCAL_SEARCH_WORK / 2L) {
            return original;
        }
        int fragments = 0;
        // Among the first sixteen children, at least four must be single-run Repeat wrappers
        // before the costlier search is attempted.
        for (int i = 0; i < Math.min(16, sequence.children().size()); i++) {
            if (sequence.children().get(i) instanceof PlanStep.Repeat repeat && repeat.times() == 1L) {
                fragments++;
            }
        }
        if (fragments < 4) {
            return original;
        }
        PlanSourceCycles<K> pass = new PlanSourceCycles<>(recipes, budget, target, amount, seeds,
                preserve);
        // A memory exhaustion inside this optional pass would overwrite the budget's failure
        // detail, so the detail is saved here and restored when that case is swallowed.
        String detail = budget.failureDetail();
        try {
            return pass.compile(original);
        } catch (Stop ignored) {
            return original;
        } catch (PlanningBudget.Exhausted limit) {
            // Only memory exhaustion is treated as a reason to keep the original plan; any other
            // exhausted limit still aborts the caller.
            if (limit.limit() != PlanningBudget.Limit.MEMORY_LIMIT) {
                throw limit;
            }
            budget.failureDetail(detail);
            return original;
        } finally {
            // Runs on success and failure alike, so every byte reserved by the pass is returned to
            // the shared budget.
            budget.release(pass.memory);
        }
    }

    private PlanStep compile(PlanStep original) {
        // index fills order, which without walks later, so it has to run before any rewrite.
        index(original);
        // Maps each recipe id to its total run count across the whole plan; the same map later
        // proves that a rewrite kept every count.
        Map<String, BigInteger> counts = counts(original);
        // Plans that use more than 128 distinct recipes are left alone, which keeps the quadratic
        // graph work small.
        if (counts.size() > Integer.SIZE * 4) {
            return original;
        }
        ArrayList<GraphRecipe<K>> used = new ArrayList<>();
        // Maps each item to a bit set of positions in used whose recipes produce it.
        HashMap<K, BitSet> sources = new HashMap<>();
        // Keeps the largest single-run demand for each item over all recipes; contract uses it as
        // a floor on stock it must preserve.
        HashMap<K, Long> maximumInput = new HashMap<>();
        for (String id : counts.keySet()) {
            charge();
            GraphRecipe<K> recipe = recipes.get(id);
            if (recipe == null) {
                throw new IllegalArgumentException("Unknown source-cycle recipe");
            }
            int position = used.size();
            used.add(recipe);
            reserve(512L + 192L * (recipe.inputs().size() + recipe.outputs().size()));
            for (K key : recipe.executionOutputs().keySet()) {
                charge();
                sources.computeIfAbsent(key, ignored -> new BitSet()).set(position);
            }
            for (Map.Entry<K, Long> input : recipe.inputs().entrySet()) {
                charge();
                maximumInput.merge(input.getKey(), input.getValue(), Math::max);
            }
        }
        int size = used.size();
        BitSet[] edges = new BitSet[size];
        BitSet[] reach = new BitSet[size];
        reserve(1024L + 256L * size);
        for (int i = 0; i < size; i++) {
            edges[i] = new BitSet(size);
        }
        for (int i = 0; i < size; i++) {
            for (Map.Entry<K, Long> input : used.get(i).inputs().entrySet()) {
                charge();
                // An input whose amount is fully covered by the reusable allowance is not
                // consumed, so it creates no dependency edge.
                if (input.getValue() <= used.get(i).reusableInputs()
                        .getOrDefault(input.getKey(), 0L)) {
                    continue;
                }
                BitSet providers = sources.get(input.getKey());
                if (providers == null) {
                    continue;
                }
                for (int j = providers.nextSetBit(0); j >= 0; j = providers.nextSetBit(j + 1)) {
                    charge();
                    // Edge j to i means recipe j produces something recipe i consumes.
                    edges[j].set(i);
                }
            }
        }
        for (int i = 0; i < size; i++) {
            reach[i] = (BitSet) edges[i].clone();
            // Reach is made reflexive so that every recipe lands in its own component below.
            reach[i].set(i);
        }
        // Transitive closure of the producer graph.
        for (int k = 0; k < size; k++) {
            for (int i = 0; i < size; i++) {
                charge();
                if (reach[i].get(k)) {
                    reach[i].or(reach[k]);
                }
            }
        }
        // Built lazily because the before summary is only needed when some component passes the
        // cheaper structural tests.
        SequenceSummary<K> before = null;
        BitSet seen = new BitSet(size);
        for (int first = 0; first < size; first++) {
            charge();
            if (seen.get(first)) {
                continue;
            }
            BitSet component = new BitSet(size);
            for (int i = 0; i < size; i++) {
                // The strongly connected component of first is the set of recipes that both reach
                // it and are reached by it.
                if (reach[first].get(i) && reach[i].get(first)) {
                    component.set(i);
                }
            }
            seen.or(component);
            // Components of more than eight recipes are skipped, and so is a single recipe without
            // a self-edge, because it forms no cycle.
            if (component.cardinality() > 8
                    || (component.cardinality() == 1 && !edges[first].get(first))) {
                continue;
            }
            // The component qualifies only as a source: no recipe outside it may feed any recipe
            // inside it, so it can run before everything else.
            boolean source = true;
            for (int i = 0; i < size; i++) {
                charge();
                if (!component.get(i) && edges[i].intersects(component)) {
                    source = false;
                    break;
                }
            }
            if (!source) {
                continue;
            }
            ArrayList<GraphRecipe<K>> cycle = new ArrayList<>();
            HashSet<String> selected = new HashSet<>();
            for (int i = component.nextSetBit(0); i >= 0; i = component.nextSetBit(i + 1)) {
                GraphRecipe<K> recipe = used.get(i);
                // A component that contains any recipe with batch-sensitive inputs is rejected,
                // because prefix reorders and regroups runs.
                if (recipe.batchSensitiveInputs()) {
                    source = false;
                    break;
                }
                cycle.add(recipe);
                selected.add(recipe.id());
            }
            if (!source) {
                continue;
            }
            if (before == null) {
                before = summary(original);
            }
            // before.required() is the starting stock the original plan needs; the loop must be
            // fundable from it.
            PlanStep prefix = prefix(cycle, counts, before.required());
            if (prefix == null) {
                continue;
            }
            PlanStep suffix = without(selected);
            PlanStep candidate = new PlanStep.Sequence(List.of(prefix, suffix));
            SequenceSummary<K> after = summary(candidate);
            // The candidate is kept only if it passes the stock contract and runs every recipe
            // exactly as many times as the original.
            if (!contract(before, after, sources, maximumInput)
                    || !counts(candidate).equals(counts)) {
                continue;
            }
            budget.note("source_cycle_program",
                    "verified; recipes=" + cycle.size()
                            + "; work=" + (budget.threadWork() - started));
            String detail = budget.failureDetail();
            try {
                // A compaction failure of any kind (null, failed check, Stop or memory exhaustion)
                // falls back to the already verified candidate.
                PlanStep compact = compactDag(prefix, used, edges, component, counts, sources);
                if (compact == null || !contract(before, summary(compact), sources, maximumInput)
                        || !counts(compact).equals(counts)) {
                    return candidate;
                }
                budget.note("source_cycle_dag_suffix",
                        "verified; recipes=" + (size - component.cardinality())
                                + "; work=" + (budget.threadWork() - started));
                return compact;
            } catch (Stop ignored) {
                return candidate;
            } catch (PlanningBudget.Exhausted limit) {
                if (limit.limit() != PlanningBudget.Limit.MEMORY_LIMIT) {
                    throw limit;
                }
                budget.failureDetail(detail);
                return candidate;
            }
        }
        return original;
    }

    private boolean contract(SequenceSummary<K> before, SequenceSummary<K> after,
            Map<K, BitSet> sources, Map<K, Long> maximumInput) {
        // Checks every item that either plan mentions.
        Set<K> keys = before.keys();
        keys.addAll(after.keys());
        for (K key : keys) {
            charge();
            // Works out the stock that must be left at the end. Seeds set the base, preservation
            // raises it, and the target adds the requested amount.
            BigInteger goal = BigInteger.valueOf(seeds.getOrDefault(key, 0L));
            if (preserve && sources.containsKey(key) && before.required(key).signum() > 0) {
                goal = goal.max(before.required(key))
                        .max(BigInteger.valueOf(maximumInput.getOrDefault(key, 0L)));
            }
            if (Objects.equals(key, target)) {
                goal = goal.add(BigInteger.valueOf(amount));
            }
            // Starting stock is the larger of what the plan needs up front and what the goal needs
            // given the net change. For example, with required 5, delta +3 and goal 10, initial is
            // max(5, 7) = 7.
            BigInteger initial = before.required(key).max(goal.subtract(before.delta(key)));
            // The rewrite fails if it needs more up-front stock, changes any net delta, or lets
            // the starting stock plus its peak exceed the long range.
            if (after.required(key).compareTo(before.required(key)) > 0
                    || !after.delta(key).equals(before.delta(key))
                    || initial.add(after.peak(key)).compareTo(ExactAmounts.LONG_MAX) > 0) {
                return false;
            }
        }
        return true;
    }

    private PlanStep compactDag(PlanStep prefix, List<GraphRecipe<K>> used, BitSet[] edges,
            BitSet removed, Map<String, BigInteger> counts, Map<K, BitSet> sources) {
        int size = used.size();
        // At least two recipes must remain outside the component for flattening to be worth
        // trying.
        int expected = size - removed.cardinality();
        if (expected < 2) {
            return null;
        }
        reserve(512L + 128L * size);
        int[] indegree = new int[size];
        for (int i = 0; i < size; i++) {
            charge();
            if (!removed.get(i)) {
                GraphRecipe<K> recipe = used.get(i);
                // A remaining recipe with a consumed configuration input that some recipe produces
                // makes the pass give up, because one batch per recipe may change when that input
                // is available.
                for (var config : recipe.configurationInputs().entrySet()) {
                    charge();
                    if (config.getValue() > recipe.reusableInputs()
                            .getOrDefault(config.getKey(), 0L)
                            && sources.containsKey(config.getKey())) {
                        return null;
                    }
                }
                for (int next = edges[i].nextSetBit(0); next >= 0;
                        next = edges[i].nextSetBit(next + 1)) {
                    charge();
                    if (!removed.get(next)) {
                        indegree[next]++;
                    }
                }
            }
        }
        // Topological order of the remaining recipes.
        ArrayDeque<Integer> ready = new ArrayDeque<>();
        for (int i = 0; i < size; i++) {
            charge();
            if (!removed.get(i) && indegree[i] == 0) {
                ready.addLast(i);
            }
        }
        ArrayList<PlanStep> suffix = new ArrayList<>(expected);
        while (!ready.isEmpty()) {
            charge();
            int index = ready.removeFirst();
            GraphRecipe<K> recipe = used.get(index);
            // Each remaining recipe becomes a single batch carrying its full run count from the
            // original plan.
            suffix.add(PlanStep.batch(recipe.id(), counts.get(recipe.id())));
            for (int next = edges[index].nextSetBit(0); next >= 0;
                    next = edges[index].nextSetBit(next + 1)) {
                charge();
                if (!removed.get(next) && --indegree[next] == 0) {
                    ready.addLast(next);
                }
            }
        }
        // If fewer recipes were emitted, a cycle remains among them and no topological order
        // exists.
        if (suffix.size() != expected) {
            return null;
        }
        return new PlanStep.Sequence(List.of(prefix, new PlanStep.Sequence(suffix)));
    }

    private PlanStep prefix(List<GraphRecipe<K>> cycle, Map<String, BigInteger> totals,
            Map<K, BigInteger> initial) {
        // held simulates stock, starting from what the original plan needs up front.
        LinkedHashMap<K, BigInteger> held = new LinkedHashMap<>(initial);
        ArrayList<PlanStep> body = new ArrayList<>();
        ArrayList<GraphRecipe<K>> pending = new ArrayList<>(cycle);
        BigInteger repeats = null;
        for (GraphRecipe<K> recipe : cycle) {
            charge();
            // The loop runs as many times as the least-used recipe in the cycle. For example,
            // totals of 5 and 3 give 3 repeats, leaving 2 and 0 runs for afterwards.
            BigInteger count = totals.get(recipe.id());
            repeats = repeats == null ? count : repeats.min(count);
        }
        // Fewer than two repeats gives nothing to loop, and more than 63 bits would not fit the
        // Repeat count.
        if (repeats == null || repeats.compareTo(BigInteger.TWO) < 0 || repeats.bitLength() > 63) {
            return null;
        }
        // Builds one turn greedily: each sweep runs every recipe already affordable once, and a
        // sweep that runs none means the cycle cannot start from this stock.
        while (!pending.isEmpty()) {
            boolean progressed = false;
            Iterator<GraphRecipe<K>> iterator = pending.iterator();
            while (iterator.hasNext()) {
                GraphRecipe<K> recipe = iterator.next();
                charge();
                if (!funded(recipe, held)) {
                    continue;
                }
                apply(recipe, BigInteger.ONE, held);
                body.add(new PlanStep.Batch(recipe.id(), 1L));
                iterator.remove();
                progressed = true;
            }
            if (!progressed) {
                return null;
            }
        }
        PlanStep turn = new PlanStep.Sequence(body);
        SequenceSummary<K> turnSummary = summary(turn);
        HashSet<K> internal = new HashSet<>();
        for (GraphRecipe<K> recipe : cycle) {
            internal.addAll(recipe.executionOutputs().keySet());
        }
        boolean growing = false;
        // Over one turn, no item the cycle produces may shrink, and at least one must grow, so
        // repeating the turn never runs the cycle dry.
        for (K key : internal) {
            charge();
            if (turnSummary.delta(key).signum() < 0) {
                return null;
            }
            growing |= turnSummary.delta(key).signum() > 0;
        }
        if (!growing) {
            return null;
        }
        PlanStep.Repeat loop = new PlanStep.Repeat(turn, repeats.longValueExact());
        SequenceSummary<K> loopSummary = summary(loop);
        // Stock is reset and the whole loop is checked against it once, then advanced by the
        // loop's net change.
        held = new LinkedHashMap<>(initial);
        for (K key : loopSummary.keys()) {
            charge();
            if (loopSummary.required(key).compareTo(held.getOrDefault(key, BigInteger.ZERO)) > 0) {
                return null;
            }
            held.merge(key, loopSummary.delta(key), BigInteger::add);
        }
        ArrayList<PlanStep> prefix = new ArrayList<>();
        prefix.add(loop);
        LinkedHashMap<GraphRecipe<K>, BigInteger> remaining = new LinkedHashMap<>();
        for (GraphRecipe<K> recipe : cycle) {
            // Runs beyond the loop count still owed by each cycle recipe.
            remaining.put(recipe, totals.get(recipe.id()).subtract(repeats));
        }
        // Leftover runs are placed in at most sixteen sweeps; running out of sweeps or making no
        // progress abandons the prefix.
        for (int pass = 0; pass < 16; pass++) {
            boolean progressed = false;
            boolean complete = true;
            for (GraphRecipe<K> recipe : cycle) {
                charge();
                BigInteger count = remaining.get(recipe);
                if (count.signum() == 0) {
                    continue;
                }
                complete = false;
                if (!funded(recipe, held)) {
                    continue;
                }
                // Limit the batch to what the held stock can fund.
                for (Map.Entry<K, Long> input : recipe.inputs().entrySet()) {
                    charge();
                    // Drain is the net loss of an item per run. For example, with 10 held, 3
                    // consumed and 1 returned, drain 2 allows (10 - 3) / 2 + 1 = 4 runs, leaving
                    // 2.
                    BigInteger drain = BigInteger.valueOf(input.getValue()).subtract(
                            BigInteger.valueOf(recipe.outputs().getOrDefault(input.getKey(), 0L)));
                    if (drain.signum() > 0) {
                        count = count.min(held.getOrDefault(input.getKey(), BigInteger.ZERO)
                                .subtract(BigInteger.valueOf(input.getValue()))
                                .divide(drain).add(BigInteger.ONE));
                    }
                }
                // A recipe that cannot afford even one capped run waits for a later sweep.
                if (count.signum() <= 0) {
                    continue;
                }
                prefix.add(PlanStep.batch(recipe.id(), count));
                apply(recipe, count, held);
                remaining.put(recipe, remaining.get(recipe).subtract(count));
                progressed = true;
            }
            // complete means no recipe had runs left at the start of this sweep; the second test
            // catches sweeps that settled the last ones.
            if (complete || remaining.values().stream().allMatch(v -> v.signum() == 0)) {
                return new PlanStep.Sequence(prefix);
            }
            if (!progressed) {
                return null;
            }
        }
        return null;
    }

    /**
     * True when the held stock covers every input of one run.
     */
    private boolean funded(GraphRecipe<K> recipe, Map<K, BigInteger> held) {
        for (Map.Entry<K, Long> input : recipe.inputs().entrySet()) {
            charge();
            if (held.getOrDefault(input.getKey(), BigInteger.ZERO)
                    .compareTo(BigInteger.valueOf(input.getValue())) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies count runs at once: inputs are removed in full before outputs are added, with no
     * check that stock stays non-negative.
     */
    private void apply(GraphRecipe<K> recipe, BigInteger count, Map<K, BigInteger> held) {
        recipe.inputs().forEach((key, amount) -> {
            charge();
            held.merge(key, count.multiply(BigInteger.valueOf(amount)).negate(), BigInteger::add);
        });
        recipe.outputs().forEach((key, amount) -> {
            charge();
            held.merge(key, count.multiply(BigInteger.valueOf(amount)), BigInteger::add);
        });
    }

    /**
     * Memo from each original node, by identity, to its rewrite, so shared subtrees are rebuilt
     * once.
     */
    private final IdentityHashMap<PlanStep, PlanStep> rewritten = new IdentityHashMap<>();
    /**
     * Distinct nodes in post-order, so every node comes after its children and the root is last.
     */
    private final List<PlanStep> order = new ArrayList<>();

    private void index(PlanStep root) {
        ArrayDeque<Frame> stack = new ArrayDeque<>();
        Set<PlanStep> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        IdentityHashMap<PlanStep, BigInteger> sizes = new IdentityHashMap<>();
        // Expanded plans whose total run count exceeds 32 times the long maximum are not searched.
        BigInteger maximum = ExactAmounts.LONG_MAX.multiply(BigInteger.valueOf(32));
        seen.add(root);
        stack.push(new Frame(root));
        reserve(256L);
        while (!stack.isEmpty()) {
            charge();
            Frame frame = stack.peek();
            // An iterative depth-first walk: a null child means every child is done, so this
            // node's size can be computed.
            PlanStep child = frame.next();
            if (child == null) {
                BigInteger size;
                if (frame.step instanceof PlanStep.Batch batch) {
                    size = BigInteger.valueOf(batch.runs());
                } else if (frame.step instanceof PlanStep.Repeat repeat) {
                    // The body is a child and finished earlier, so its size is already recorded.
                    size = sizes.get(repeat.body()).multiply(BigInteger.valueOf(repeat.times()));
                } else {
                    size = BigInteger.ZERO;
                    for (PlanStep member : ((PlanStep.Sequence) frame.step).children()) {
                        charge();
                        size = size.add(sizes.get(member));
                        if (size.compareTo(maximum) > 0) {
                            throw new Stop();
                        }
                    }
                }
                if (size.compareTo(maximum) > 0) {
                    throw new Stop();
                }
                sizes.put(frame.step, size);
                order.add(frame.step);
                stack.pop();
            } else if (seen.add(child)) {
                // Plans with more than 4096 distinct nodes stop the search.
                if (seen.size() > 1 << 12) {
                    throw new Stop();
                }
                reserve(256L);
                stack.push(new Frame(child));
            }
        }
    }

    private PlanStep without(Set<String> selected) {
        // Cleared so that each call rebuilds from the current selection.
        rewritten.clear();
        for (PlanStep step : order) {
            charge();
            PlanStep result = step;
            if (step instanceof PlanStep.Batch batch) {
                if (selected.contains(batch.recipe())) {
                    result = new PlanStep.Sequence(List.of());
                }
            } else if (step instanceof PlanStep.Repeat repeat) {
                PlanStep body = rewritten.get(repeat.body());
                // A Repeat whose body became empty, or that runs zero times, is dropped; one that
                // runs once is replaced by its body.
                result = empty(body) || repeat.times() == 0L ? new PlanStep.Sequence(List.of())
                        : repeat.times() == 1L ? body
                                : new PlanStep.Repeat(body, repeat.times());
            } else {
                ArrayList<PlanStep> children = new ArrayList<>();
                for (PlanStep child : ((PlanStep.Sequence) step).children()) {
                    charge();
                    PlanStep next = rewritten.get(child);
                    if (!empty(next)) {
                        children.add(next);
                    }
                }
                reserve(64L + 16L * children.size());
                // Empty children are dropped, and a Sequence left with one child is replaced by
                // that child.
                result = children.size() == 1 ? children.get(0) : new PlanStep.Sequence(children);
            }
            rewritten.put(step, result);
        }
        // The root finished last in index, so its rewrite is the whole plan.
        return rewritten.get(order.get(order.size() - 1));
    }

    private static boolean empty(PlanStep step) {
        return step instanceof PlanStep.Sequence sequence && sequence.children().isEmpty();
    }

    /**
     * Advances the count computation one step at a time so each step is charged against the local
     * allowance.
     */
    private Map<String, BigInteger> counts(PlanStep word) {
        PlanCountComputation computation = new PlanCountComputation(word);
        while (!computation.step(budget)) {
            charge();
        }
        return computation.result();
    }

    private SequenceSummary<K> summary(PlanStep word) {
        // The computation is closed through try-with-resources even when charge throws Stop
        // partway.
        try (SummaryComputation<K> computation = new SummaryComputation<>(word, recipes, budget)) {
            while (!computation.step()) {
                charge();
            }
            return computation.result();
        }
    }

    private void charge() {
        // Global budget checks come first and may throw Exhausted; the local allowance then throws
        // Stop.
        budget.check();
        if (budget.threadWork() - started >= allowance) {
            throw new Stop();
        }
    }

    private void reserve(long bytes) {
        // A refused reservation stops the pass instead of exhausting the shared budget.
        if (!budget.tryReserve(bytes)) {
            throw new Stop();
        }
        memory += bytes;
    }

    private static final class Frame {
        final PlanStep step;
        /**
         * Index of the next child to hand out.
         */
        int child;

        Frame(PlanStep step) {
            this.step = step;
        }

        PlanStep next() {
            if (step instanceof PlanStep.Repeat repeat) {
                // A Repeat hands out its body once; Batch steps have no children and return null
                // right away.
                return child++ == 0 ? repeat.body() : null;
            }
            if (step instanceof PlanStep.Sequence sequence && child < sequence.children().size()) {
                return sequence.children().get(child++);
            }
            return null;
        }
    }

    // Abandons the search once its local work or memory allowance is used up.
    private static final class Stop extends RuntimeException {
        Stop() {
            // Suppression and stack trace capture are turned off, so throwing Stop costs little.
            super(null, null, false, false);
        }
    }
}
