package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Streams a reversed schedule for the recipes with nonzero counts and checks it against the original
 * rules and stock.
 */

final class CountReverseSchedule<K> implements AutoCloseable {
  /** Number of frames visited before control is returned to the bounded request loop. */
    private static final int FRAMES_PER_TICK = 32;
  /** Synthetic output used only to keep otherwise void recipes alive in reverse scheduling. */
    private static final int SINK = 0;

  /** Original inventory and rules. */
    private final RecipeCountModel<K> original;
  /** Counts proposed by the LP. */
    private final BigInteger[] counts;

  /** Shared request budget. */
    private final PlanningBudget budget;

  /** Local work cap. */
    private final long allowance;
  /** Original resource key to local-code mapping. */
    private final Map<K, Integer> keys = new LinkedHashMap<>();

  /** Stock by local code after every selected recipe has run its count; a negative value stops the
   * stage. */
    private final Map<Integer, BigInteger> finalStock = new LinkedHashMap<>();
  /** Original recipe rules by ID. */
    private final Map<String, GraphRecipe<K>> originals = new LinkedHashMap<>();
  /** Proposed execution count for each recipe ID. */
    private final Map<String, BigInteger> expected = new LinkedHashMap<>();

  /** Support recipes sent to the count-schedule model. */
    private final List<GraphRecipe<Integer>> recipes = new ArrayList<>();
  /** Positive count of each support recipe. */
    private final List<BigInteger> positiveCounts = new ArrayList<>();

  /** Reversed step for each step already processed. */
    private final Map<PlanStep, PlanStep> reversed = new IdentityHashMap<>();
  /** Stack of steps being reversed. */
    private final Deque<Frame> frames = new ArrayDeque<>();
  /** Recipe-order scan index. */
    private int recipe;
  /** Finite retained bytes allocated for the streamed lowering and scheduler. */
    private long memory;
  /** Local work units charged by this stage. */
    private long work;
  /** True after output, internal failure, or an exceeded budget. */
    private boolean done;

  /** Support recipe rules for the reversed stream. */
    private RecipeCountModel<Integer> model;
  /** Streamed component topology. */
    private CountScheduleTopology<Integer> topology;
  /** Streamed component-ordered SCC scheduler. */
    private CountSchedule<Integer> schedule;
  /** Schedule found for the support recipes, before reversal. */
    private PlanStep backwards;
  /** Current stage. */
    private int phase;

    /**
   * Creates the reverse schedule.
   *
   * @param original original inventory and rules
   * @param counts exact recipe counts
   * @param budget request budget
   */

    CountReverseSchedule(RecipeCountModel<K> original, BigInteger[] counts, PlanningBudget budget) {
        // The default cap is half the remaining request work, at most 1,048,576 units, so this
        // stage cannot use up all the work left for later stages.
        this(original, counts, budget, Math.min(1_048_576L, budget.remainingWork() / 2));
    }

    /**
   * Creates a reverse schedule with a local work ceiling.
   *
   * @param original original inventory and rules
   * @param counts exact recipe counts
   * @param budget request budget
   * @param maximumWork local work ceiling
   */

    CountReverseSchedule(RecipeCountModel<K> original, BigInteger[] counts, PlanningBudget budget, long maximumWork) {
        this.original = original;
        this.budget = budget;
        // The cap is clamped into 0..remainingWork, so a negative maximumWork gives 0 and the
        // check below stops the stage at once.
        allowance = Math.max(0, Math.min(maximumWork, budget.remainingWork()));
        // counts is indexed in parallel with original.recipes, so a length mismatch is rejected
        // before any state is kept.
        if (counts.length != original.recipes.size()) throw new IllegalArgumentException("Incomplete counts");
        this.counts = counts;
        // Below 4,096 units the stage never starts, and step returns true on its first call with a
        // null witness.
        if (allowance < 4_096) { done = true; return; }
        long recipes = 0;
        long bits = 64;
        long start = budget.threadWork();
        for (int index = 0; index < counts.length; index++) {
            budget.check();
            if (budget.threadWork() - start >= allowance) { done = true; return; }
            // A negative count cannot be scheduled, so the stage ends with no witness.
            if (counts[index].signum() < 0) { done = true; return; }
            if (counts[index].signum() == 0) continue;
            GraphRecipe<K> recipe = original.recipes.get(index);
            // recipes counts the input and output entries of the selected recipes, which is the
            // unit of the memory estimate below.
            recipes += (long) recipe.inputs().size() + recipe.outputs().size();
            // bits tracks the widest exact amount expected plus 64 bits of headroom, and it never
            // drops below 64.
            bits = Math.max(bits, counts[index].bitLength() + 64L);
            for (K key : recipe.inputs().keySet()) {
                budget.check();
                if (budget.threadWork() - start >= allowance) { done = true; return; }
                if (!original.external.contains(key)) bits = Math.max(bits, PlanningInventory.exactAmount(original.stock, key).bitLength() + 64L);
            }
            for (K key : recipe.outputs().keySet()) {
                budget.check();
                if (budget.threadWork() - start >= allowance) { done = true; return; }
                if (!original.external.contains(key)) bits = Math.max(bits, PlanningInventory.exactAmount(original.stock, key).bitLength() + 64L);
            }
        }
        work = budget.threadWork() - start;
        // For 10 recipes, 50 entries and bits 64 this is 4,096 + 6,400 + (768 + 32) × 50 = 50,496
        // bytes.
        long bytes = 4_096 + 640L * counts.length
                + (768 + 4 * ((bits + 7) / 8)) * recipes;
        // This is reserved once and released only by close; push adds its own reservations to the
        // same memory total.
        if (!budget.tryReserve(bytes)) { done = true; return; }
        memory = bytes;
    }

    /**
   * Advances one bounded reverse-schedule step.
   *
   * @return {@code true} after a schedule, straightforward no-schedule result, or limit exit
   */

    boolean step() {
        if (done) return true;
        long start = budget.threadWork();
        try {
            budget.check();
            // work already includes the constructor's scan, so the allowance covers the whole
            // stage.
            if (work >= allowance) return stop();
            if (phase == 0) {
                // Each call prepares one recipe, and prepareRecipe returns true only after a stop.
                if (recipe < counts.length) return prepareRecipe(recipe++);
                // After every selected recipe has run its full count, any negative stock means the
                // counts overdraw that resource whatever the order.
                for (BigInteger amount : finalStock.values()) {
                    budget.check();
                    if (amount.signum() < 0) return stop();
                }
                values = positiveCounts.toArray(BigInteger[]::new);
                // Reverse rules run from the final stock, and whatever they yield is kept only if
                // it passes the checks in phases 4 and 5.
                model = RecipeCountModel.forShell(recipes, Map.of(),
                    PlanningInventory.exactSnapshot(finalStock), Set.of(SINK), budget);
                if (model == null) return stop();
                // values lines up with recipes by position, so prepareRecipe must add to both
                // lists together.
                topology = new CountScheduleTopology<>(model, values, budget);
                phase = 1;
                return false;
            }
            if (phase == 1) {
                if (!topology.step()) return false;
                int[] component = topology.result();
                topology.close(); topology = null;
                // A null component result ends the stage with a null witness.
                if (component == null) return stop();
                schedule = CountSchedule.componentOrdered(model, values, component, budget, 512);
                phase = 2;
                return false;
            }
            if (phase == 2) {
                if (!schedule.step()) return false;
                backwards = schedule.witness();
                // A null witness from the scheduler means no schedule was found.
                if (backwards == null) return stop();
                // push fails only when its memory reservation is refused.
                if (!push(backwards)) return stop();
                phase = 3;
                return false;
            }
            if (phase == 3) {
                if (!reverseStep()) return false;
                // reversed is keyed by identity, so this lookup needs the exact backwards instance
                // that was pushed in phase 2.
                proposed = reversed.get(backwards);
                counting = new PlanCountComputation(proposed);
                phase = 4;
                return false;
            }
            if (phase == 4) {
                if (!counting.step(budget)) return false;
                Map<String, BigInteger> actual = counting.result();
                // The reversed plan must run exactly the selected recipe IDs, each exactly its
                // proposed count; an extra, missing or different entry stops the stage.
                if (actual.size() != expected.size()) return stop();
                for (Map.Entry<String, BigInteger> entry : expected.entrySet()) {
                    budget.check();
                    if (!entry.getValue().equals(actual.get(entry.getKey()))) return stop();
                }
                summary = new SummaryComputation<>(proposed, originals, budget);
                phase = 5;
                return false;
            }
            if (!summary.step()) return false;
            // Only non-external resources are bounded by the original stock, and needing more than
            // that stock rejects the plan.
            for (Map.Entry<K, BigInteger> entry : summary.result().required().entrySet()) {
                budget.check();
                if (!original.external.contains(entry.getKey())
                        && entry.getValue().compareTo(PlanningInventory.exactAmount(original.stock, entry.getKey())) > 0)
                    return stop();
            }
            witness = proposed;
            done = true;
            return true;
        } catch (RuntimeException | Error error) {
            close(); throw error;
        } finally {
            // This runs on every exit, including stop returns and thrown errors, so the next
            // allowance check sees all the work done.
            work += budget.threadWork() - start;
        }
    }

    /**
   * Adds reverse-stream rules for a recipe that the count LP executed a positive number of times.
   *
   * @param index recipe index
   * @return false so recipe preparation continues incrementally, true after a stop
   */

    private boolean prepareRecipe(int index) {
        BigInteger count = counts[index];
        // Zero-count recipes stay out of the reverse stream; negative counts were already rejected
        // by the constructor.
        if (count.signum() == 0) return false;
        GraphRecipe<K> recipe = original.recipes.get(index);
        for (GraphRecipe.Slot<K> slot : recipe.slots()) {
            budget.check();
            // A non-reusable configuration slot on a non-external key stops the stage.
            if (slot.configuration() && !slot.reusable() && !original.external.contains(slot.key())) return stop();
        }
        // expected and originals are keyed by recipe ID, so a repeated ID would merge two recipes;
        // the stage stops instead.
        if (originals.putIfAbsent(recipe.id(), recipe) != null) return stop();
        expected.put(recipe.id(), count);
        List<GraphRecipe.Slot<Integer>> inputs = new ArrayList<>();
        Map<Integer, Long> outputs = new LinkedHashMap<>();
        // Inputs and outputs are swapped, so original inputs become reverse outputs and original
        // outputs become reverse inputs.
        for (var entry : recipe.inputs().entrySet()) {
            budget.check();
            if (original.external.contains(entry.getKey())) continue;
            // key must run before the merge, because it seeds finalStock with the original stock
            // for a new code.
            int code = key(entry.getKey());
            outputs.put(code, entry.getValue());
            // With stock 10, input amount 3 and count 2, this leaves 10 − 6 = 4 before outputs are
            // added.
            finalStock.merge(code, BigInteger.valueOf(entry.getValue()).multiply(count).negate(), BigInteger::add);
        }
        for (var entry : recipe.outputs().entrySet()) {
            budget.check();
            if (original.external.contains(entry.getKey())) continue;
            int code = key(entry.getKey());
            inputs.add(new GraphRecipe.Slot<>(code, entry.getValue()));
            finalStock.merge(code, BigInteger.valueOf(entry.getValue()).multiply(count), BigInteger::add);
        }
        // A recipe with no non-external inputs gets one unit of SINK as output, so its reverse
        // rule still produces something.
        if (outputs.isEmpty()) outputs.put(SINK, 1L);
        recipes.add(new GraphRecipe<>(recipe.id(), recipe.binding(), inputs, outputs));
        positiveCounts.add(count);
        return false;
    }

    /** Streamed count verifier for the reversed plan. */
    private PlanCountComputation counting;
    /** Streamed precondition summary for the constructed reverse witness. */
    private SummaryComputation<K> summary;

    /**
   * Maps one original resource key to a reverse-stream local ID.
   *
   * @param key original resource
   * @return local integer
   */

    private int key(K key) {
        Integer found = keys.get(key);
        if (found != null) return found;
        // Codes start at 1, so they never collide with SINK.
        int value = keys.size() + 1;
        keys.put(key, value);
        finalStock.put(value, PlanningInventory.exactAmount(original.stock, key));
        return value;
    }

    /** Positive counts of the support recipes. */
    private BigInteger[] values;
    /** Reversed plan under verification. */
    private PlanStep proposed;
    /** Verified reverse plan, or null. */
    private PlanStep witness;

    /**
     * Memory is reserved before the frame is pushed, and false means nothing was pushed.
     */
    private boolean push(PlanStep step) {
        // Each frame costs 256 bytes plus 16 per sequence child for its reversed children list.
        long needed = 256
            + (step instanceof PlanStep.Sequence sequence ? 16L * sequence.children().size() : 0);
        if (!budget.tryReserve(needed)) return false;
        memory += needed;
        frames.push(new Frame(step));
        return true;
    }

    /**
   * Reverses the step order of the selected schedule, children first.
   *
   * @return true once every frame has been reversed
   */

    private boolean reverseStep() {
        for (int local = 0; local < FRAMES_PER_TICK; local++) {
            budget.check();
            if (frames.isEmpty()) return true;
            Frame frame = frames.peek();
            PlanStep child = frame.next();
            // A child already reversed, compared by identity, reuses its result, so a shared
            // subplan is reversed only once.
            if (child != null && !reversed.containsKey(child)) {
                // stop sets done, so this call returns false and the next step call returns true.
                if (!push(child)) { stop(); return false; }
            } else {
                if (child != null) frame.add(reversed.get(child));
                else {
                    // Batch steps are kept as they are, and a Repeat wraps its reversed body with
                    // the same count. A Sequence lists its reversed children, which were collected
                    // last to first.
                    PlanStep value = frame.step instanceof PlanStep.Batch ? frame.step
                        : frame.step instanceof PlanStep.Repeat repeat
                            ? new PlanStep.Repeat(frame.children.get(0), repeat.times())
                            : new PlanStep.Sequence(frame.children);
                    reversed.put(frame.step, value);
                    frames.pop();
                }
            }
        }
        return false;
    }

    /** One step on the reversal stack. */

    private static final class Frame {
        /** Step currently being reversed. */
        final PlanStep step;
        /** Children already reversed. */
        final List<PlanStep> children = new ArrayList<>();
        /** Next child index/state. */
        int position;
        Frame(PlanStep step) {
            this.step = step;
            // A Sequence frame walks from its last child down to -1, which puts the children list
            // in reverse order; other steps start at 0.
            position = step instanceof PlanStep.Sequence sequence ? sequence.children().size() - 1 : 0;
        }
        PlanStep next() {
            // A Repeat yields its body once, and add then moves position to 1.
            if (step instanceof PlanStep.Repeat repeat) return position == 0 ? repeat.body() : null;
            if (step instanceof PlanStep.Sequence sequence) return position >= 0 ? sequence.children().get(position) : null;
            return null;
        }
        void add(PlanStep child) { children.add(child); position += step instanceof PlanStep.Sequence ? -1 : 1; }
    }

    /** Marks the stage complete and returns its control token. */

    private boolean stop() { done = true; return true; }

    /**
   * Returns the original-rule reverse plan.
   *
   * @return verified plan, or null
   */

    PlanStep witness() { return witness; }


    @Override public void close() {
        done = true;
        if (summary != null) { summary.close(); summary = null; }
        if (schedule != null) { schedule.close(); schedule = null; }
        if (topology != null) { topology.close(); topology = null; }
        if (model != null) { model.close(); model = null; }
        counting = null; values = null; proposed = null;
        backwards = null; recipes.clear(); positiveCounts.clear();
        keys.clear(); finalStock.clear(); originals.clear(); expected.clear();
        reversed.clear(); frames.clear();
        // memory is reset after release, so a second close releases nothing more.
        budget.release(memory); memory = 0;
    }
}
