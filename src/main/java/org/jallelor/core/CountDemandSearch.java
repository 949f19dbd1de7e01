/*
 * Searches, within a work and memory budget, for whole-number recipe run counts that satisfy a
 * count model's row constraints, then turns those counts into a feasible plan. Each step() call
 * does a bounded slice of work and returns true once the search has ended, after which result()
 * gives the plan or null. prepare builds the model, the per-recipe row incidences and the per-row
 * producer choices. Greedy deficit closure, or a projection in structural-only mode, yields counts
 * that are checked and then handed to topology, schedule, reverse or allocation sub-searches, with
 * a candidate plan checked last. nextAttempt moves through fallbacks when a stage fails.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Callers must close the search to release its sub-searches and memory reservation and to undo any
 * temporarily raised goals.
 */
final class CountDemandSearch<K> implements AutoCloseable {
    private final GraphCompiler<K> compiler;
    private final K target;
    private final long amount;
    private final long started;
    /**
     * Work cap for the whole search, by default the smaller of 2,000,000 and an eighth of the
     * remaining budget work; with 8,000,000 remaining it is 1,000,000.
     */
    private long allowance;
    private final Map<K, Long> stock;
    private final Map<K, Long> seeds;
    private final Set<K> external;
    private final Set<String> excluded;
    private final boolean preserve;
    private final boolean force;
    private final PlanningBudget budget;
    /**
     * One nonzero coefficient of a recipe in a constraint row; adding r runs of that recipe
     * changes the row's deficit by coefficient times r.
     */
    private record Incidence(int row, BigInteger coefficient) {}

    private final Map<String, GraphRecipe<K>> recipes = new LinkedHashMap<>();
    /**
     * Indexed by recipe; lists the rows that recipe touches. Built only outside structural-only
     * mode.
     */
    private final List<List<Incidence>> columns = new ArrayList<>();
    /**
     * Indexed by row; recipe indices with a negative coefficient in that row, so raising them
     * lowers its deficit. Producers the compiler lists for the row key come first.
     */
    private final List<int[]> producers = new ArrayList<>();
    /**
     * Rows with a positive deficit waiting for closure; the queued bits keep each row in the queue
     * at most once.
     */
    private final ArrayDeque<Integer> pending = new ArrayDeque<>();
    private final BitSet queued = new BitSet();
    private RecipeCountModel<K> model;
    private BigInteger[] counts;
    /**
     * deficits[i] is the row's term sum at the current counts minus its upper bound; positive
     * means the row is violated.
     */
    private BigInteger[] deficits;
    private CountSchedule<K> schedule;
    private AllocationSearch.Candidate<K> candidate;
    private CountDemandAllocation allocation;
    private CountDemandProjection projection;
    private CountReverseSchedule<K> reverse;
    private CountScheduleTopology<K> topology;
    /**
     * Set when the schedule is component-ordered, so a failure first retries an unordered schedule
     * on the same counts.
     */
    private boolean structuredSchedule;
    /**
     * Set when counts came from projection, so failures try a reverse schedule and then
     * allocation.
     */
    private boolean projectedCounts;
    private boolean reverseTried;
    private boolean structuralOnly;
    private GraphPlan<K> result;
    /**
     * Budget work charged while this search stepped; attemptStarted marks where the current greedy
     * attempt began.
     */
    private long work;
    private long attemptStarted;
    private long memory;
    /**
     * Greedy attempt index: 0 and 1 select different producers, and reaching 2 switches to
     * allocation.
     */
    private int attempt;
    private int phase;
    private boolean done;
    /**
     * Non-null only while goals are raised by a candidate's startup loans; the two maps below hold
     * the replaced goals and rows for restoreStartup.
     */
    private Map<K, Long> startupSeeds;
    private final Map<K, java.math.BigInteger> oldStartupGoals = new LinkedHashMap<>();
    private final Map<Integer, ExactLinearProgram.Constraint> oldStartupRows =
            new LinkedHashMap<>();
    private long startupMemory;
    /**
     * State saved by completeStartup so restoreStartup can resume the fallback sequence where it
     * stopped.
     */
    private CountDemandAllocation startupAllocation;
    private BigInteger[] startupCounts;
    private boolean startupStructured;
    private boolean startupProjected;
    private boolean startupReverse;

    CountDemandSearch(GraphCompiler<K> compiler, K target, long amount, Map<K, Long> stock,
            Set<K> external, Map<K, Long> seeds, Set<String> excluded, boolean preserve,
            boolean force, PlanningBudget budget, long started) {
        this.compiler = compiler;
        this.target = target;
        this.amount = amount;
        this.stock = stock;
        this.external = external;
        this.seeds = seeds;
        this.excluded = excluded;
        this.preserve = preserve;
        this.force = force;
        this.budget = budget;
        this.started = started;
        allowance = Math.min(2_000_000L, budget.remainingWork() / 8L);
    }

    /**
     * Must be called before the first step. Clamps the allowance to between zero and the remaining
     * budget work, skips building columns and producers, and replaces greedy closure with
     * projection.
     */
    CountDemandSearch<K> structuralOnly(long maximumWork) {
        if (phase != 0) {
            throw new IllegalStateException("Search already started");
        }
        structuralOnly = true;
        allowance = Math.max(0L, Math.min(maximumWork, budget.remainingWork()));
        return this;
    }

    /**
     * Active sub-searches are checked in a fixed order: candidate, projection, reverse, schedule,
     * topology, allocation, then greedy closure.
     */
    boolean step() {
        if (done) {
            return true;
        }
        // The work total before this slice lets the finally block charge only this call's work;
        // the previous failure detail is restored if memory exhaustion is absorbed.
        long before = budget.threadWork();
        String previous = budget.failureDetail();
        try {
            budget.checkpoint();
            if (work >= allowance) {
                return finish();
            }
            if (phase == 0) {
                if (!prepare()) {
                    return finish();
                }
                // Structural-only mode skips reset because prepare did not allocate the count and
                // deficit arrays.
                if (structuralOnly) {
                    phase = 1;
                    return beginProjection();
                }
                reset();
                phase = 1;
                return false;
            }
            if (candidate != null) {
                if (!candidate.step()) {
                    return false;
                }
                // A feasible plan ends the search. Otherwise the goals may be raised for startup
                // loans before the next fallback is tried.
                if (candidate.plan != null && candidate.plan.feasible()) {
                    result = candidate.plan;
                    return finish();
                }
                if (completeStartup()) {
                    return false;
                }
                return nextAttempt();
            }
            if (projection != null) {
                if (!projection.step()) {
                    return false;
                }
                counts = projection.result();
                projection.close();
                projection = null;
                // Without projected counts, structural-only mode ends; otherwise allocation is
                // tried.
                if (counts == null) {
                    return structuralOnly ? finish() : beginAllocation();
                }
                projectedCounts = true;
                scheduleCounts();
                return false;
            }
            if (reverse != null) {
                if (!reverse.step()) {
                    return false;
                }
                PlanStep word = reverse.witness();
                reverse.close();
                reverse = null;
                if (word == null) {
                    return nextAttempt();
                }
                candidate = new AllocationSearch.Candidate<>(word, recipes, target, amount, stock,
                        activeSeeds(), external, preserve, force, false, budget, started);
                return false;
            }
            if (schedule != null) {
                if (!schedule.step()) {
                    return false;
                }
                if (schedule.witness() == null) {
                    return nextAttempt();
                }
                candidate = new AllocationSearch.Candidate<>(schedule.witness(), recipes, target,
                        amount, stock, activeSeeds(), external, preserve, force, false, budget,
                        started);
                return false;
            }
            if (topology != null) {
                if (!topology.step()) {
                    return false;
                }
                int[] components = topology.result();
                topology.close();
                topology = null;
                // With component results the schedule follows component order and is marked
                // structured, so a failure falls back to an unordered schedule.
                structuredSchedule = components != null;
                schedule = components == null
                        ? new CountSchedule<>(model, counts, budget, true)
                        : CountSchedule.componentOrdered(model, counts, components, budget);
                return false;
            }
            if (allocation != null) {
                if (!allocation.step()) {
                    return false;
                }
                counts = allocation.result();
                // A null allocation result means it has no more count vectors, so the search ends
                // without a plan.
                if (counts == null) {
                    return finish();
                }
                scheduleCounts();
                return false;
            }
            // Each greedy attempt gets at most a quarter of the allowance before falling back.
            if (work - attemptStarted >= allowance / 4L) {
                return nextAttempt();
            }
            // Greedy deficit closure: raise one producer per deficient row and propagate.
            for (int visit = 0; visit < 32; visit++) {
                budget.check();
                if (pending.isEmpty()) {
                    scheduleCounts();
                    return false;
                }
                int row = pending.removeFirst();
                queued.clear(row);
                if (deficits[row].signum() > 0) {
                    int[] choices = producers.get(row);
                    if (choices.length == 0) {
                        return nextAttempt();
                    }
                    // Attempt 0 takes the last choice and attempt 1 the first; with choices [4,
                    // 7], attempt 0 raises recipe 7 and attempt 1 raises recipe 4.
                    int recipe = choices[attempt == 0 ? choices.length - 1 : 0];
                    java.math.BigInteger gain =
                            model.constraints.get(row).terms().get(recipe).negate();
                    // The coefficient is negative, so the gain is positive. With deficit 10 and
                    // coefficient -3, gain is 3, runs is ceil(10/3) = 4, and the row's deficit
                    // becomes 10 - 12 = -2.
                    java.math.BigInteger runs = CheckedAmounts.ceilDiv(deficits[row], gain);
                    java.math.BigInteger next = counts[recipe].add(runs);
                    // Bit-length caps on counts and deficits bound BigInteger growth by abandoning
                    // the attempt.
                    if (next.bitLength() > 1024) {
                        return nextAttempt();
                    }
                    counts[recipe] = next;
                    for (Incidence incidence : columns.get(recipe)) {
                        // The charge grows with the operand sizes in 64-bit words, so huge
                        // multiplications cost more budget.
                        budget.charge(1 + (runs.bitLength()
                                + incidence.coefficient.bitLength()) / 64);
                        int id = incidence.row;
                        deficits[id] = deficits[id].add(incidence.coefficient.multiply(runs));
                        if (deficits[id].bitLength() > 2048) {
                            return nextAttempt();
                        }
                        // A positive coefficient means the raised recipe consumes from that row,
                        // which can push it into deficit; it is queued once.
                        if (deficits[id].signum() > 0 && !queued.get(id)) {
                            queued.set(id);
                            pending.addLast(id);
                        }
                    }
                }
            }
            return false;
        } catch (PlanningBudget.Exhausted limit) {
            // Only memory exhaustion is absorbed. Sub-searches are closed, the earlier failure
            // detail is restored and the search ends without a plan; other limits propagate.
            if (limit.limit() != PlanningBudget.Limit.MEMORY_LIMIT) {
                throw limit;
            }
            close();
            budget.failureDetail(previous);
            return finish();
        } finally {
            // Runs on every return and throw, so all work done in this slice is counted against
            // the allowance.
            work += budget.threadWork() - before;
        }
    }

    /**
     * Returns false to end the search without a plan when the allowance is under 32,768, no model
     * is built, any row bound exceeds 1024 bits, or the memory reservation is refused.
     */
    private boolean prepare() {
        if (allowance < 32_768L) {
            return false;
        }
        model = RecipeCountModel.create(compiler, target, amount, stock, seeds, external,
                excluded, force, budget);
        if (model == null) {
            return false;
        }
        long terms = 0L;
        for (ExactLinearProgram.Constraint row : model.constraints) {
            budget.check();
            terms += row.terms().size();
            if (row.upper().bitLength() > 1024) {
                return false;
            }
        }
        // Memory estimate; for example 10 terms, 3 recipes and 2 rows outside structural-only mode
        // give 4,096 + 6,400 + 2,560 = 13,056 bytes.
        long bytes = 4_096L + (structuralOnly ? 0L : 640L * terms)
                + 512L * (model.recipes.size() + model.constraints.size());
        if (!budget.tryReserve(bytes)) {
            return false;
        }
        memory = bytes;
        // Maps recipe id to model index so compiler-listed producers can be matched to columns.
        java.util.HashMap<String, Integer> ids = new java.util.HashMap<>();
        for (int i = 0; i < model.recipes.size(); i++) {
            budget.check();
            GraphRecipe<K> recipe = model.recipes.get(i);
            recipes.put(recipe.id(), recipe);
            if (!structuralOnly) {
                ids.put(recipe.id(), i);
                columns.add(new ArrayList<>());
            }
        }
        if (structuralOnly) {
            return true;
        }
        for (int i = 0; i < model.constraints.size(); i++) {
            ExactLinearProgram.Constraint row = model.constraints.get(i);
            LinkedHashSet<Integer> choices = new LinkedHashSet<>();
            // Rows past the keyed rows have no item key, so only their negative terms supply
            // choices.
            if (i < model.rowKeys.size()) {
                for (GraphRecipe<K> recipe : compiler.producers(model.rowKeys.get(i))) {
                    budget.check();
                    Integer id = ids.get(recipe.id());
                    // A compiler producer counts only if it is in the model and lowers this row's
                    // deficit.
                    if (id != null
                            && row.terms().getOrDefault(id, BigInteger.ZERO).signum() < 0) {
                        choices.add(id);
                    }
                }
            }
            for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
                budget.check();
                columns.get(term.getKey()).add(new Incidence(i, term.getValue()));
                if (term.getValue().signum() < 0) {
                    choices.add(term.getKey());
                }
            }
            // The linked set removes duplicates while keeping compiler producers ahead of the
            // other negative terms.
            producers.add(choices.stream().mapToInt(Integer::intValue).toArray());
        }
        counts = new java.math.BigInteger[model.recipes.size()];
        deficits = new java.math.BigInteger[model.constraints.size()];
        return true;
    }

    /**
     * With all counts zero each row's deficit is minus its upper bound, so only rows with a
     * negative bound start in the queue.
     */
    private void reset() {
        pending.clear();
        queued.clear();
        Arrays.fill(counts, BigInteger.ZERO);
        for (int i = 0; i < deficits.length; i++) {
            budget.check();
            deficits[i] = model.constraints.get(i).upper().negate();
            if (deficits[i].signum() > 0) {
                queued.set(i);
                pending.addLast(i);
            }
        }
        attemptStarted = work;
    }

    /**
     * Fallback order: a reverse schedule once for projected counts, an unordered schedule after a
     * structured one, allocation after projection, another allocation solution after a rejected
     * one, then the second greedy attempt, then allocation. Any raised startup goals are undone
     * first.
     */
    private boolean nextAttempt() {
        if (candidate != null) {
            candidate.close();
        }
        candidate = null;
        if (schedule != null) {
            schedule.close();
        }
        schedule = null;
        restoreStartup();
        if (projectedCounts && !reverseTried) {
            reverseTried = true;
            // The reverse search gets the smaller of 1,048,576 and the allowance left.
            reverse = new CountReverseSchedule<>(model, counts, budget,
                    Math.min(1_048_576L, allowance - work));
            return false;
        }
        if (structuredSchedule) {
            structuredSchedule = false;
            schedule = new CountSchedule<>(model, counts, budget, true);
            return false;
        }
        if (projectedCounts) {
            projectedCounts = false;
            return structuralOnly ? finish() : beginAllocation();
        }
        if (allocation != null) {
            // A true reject keeps the allocation stepping toward another count vector; false ends
            // the search.
            return allocation.reject() ? false : finish();
        }
        if (++attempt == 2) {
            return beginAllocation();
        }
        reset();
        return false;
    }

    /**
     * While startup goals are raised, candidates see the enlarged seed map.
     */
    private Map<K, Long> activeSeeds() {
        return startupSeeds == null ? seeds : startupSeeds;
    }

    // Raises goals by the candidate's startup loans and resumes closure from the current counts.
    private boolean completeStartup() {
        // Returns true only when a resumed closure was set up. It runs at most once at a time,
        // never in structural-only mode, and needs 32,768 units of allowance left.
        if (structuralOnly || startupSeeds != null || candidate.startupLoans.isEmpty()
                || allowance - work < 32_768L) {
            return false;
        }
        long bytes = 256L + 16L * counts.length
                + 192L * (seeds.size() + candidate.startupLoans.size());
        if (!budget.tryReserve(bytes)) {
            return false;
        }
        startupMemory = bytes;
        startupSeeds = new LinkedHashMap<>(seeds);
        for (Map.Entry<K, Long> loan : candidate.startupLoans.entrySet()) {
            budget.check();
            int row = -1;
            // Linear search for the loan's row; a loan on an item with no row undoes all changes.
            for (int i = 0; i < model.rowKeys.size(); i++) {
                budget.check();
                if (model.rowKeys.get(i).equals(loan.getKey())) {
                    row = i;
                    break;
                }
            }
            if (row < 0) {
                restoreStartup();
                return false;
            }
            // Example: seed 2, loan 5 and target amount 3 give goal 8. If the previous goal was 6,
            // the row's upper bound drops by 2, raising its deficit by 2.
            long value = Math.max(
                    startupSeeds.getOrDefault(loan.getKey(), 0L), loan.getValue());
            java.math.BigInteger goal = java.math.BigInteger.valueOf(value);
            if (target.equals(loan.getKey())) {
                goal = goal.add(java.math.BigInteger.valueOf(amount));
            }
            java.math.BigInteger previous = model.goal(loan.getKey());
            // Goals are only raised; loans that do not exceed the current goal change nothing.
            if (goal.compareTo(previous) > 0) {
                startupSeeds.put(loan.getKey(), value);
                oldStartupGoals.put(loan.getKey(), model.goals.get(loan.getKey()));
                model.goals.put(loan.getKey(), goal);
                ExactLinearProgram.Constraint original = model.constraints.get(row);
                oldStartupRows.put(row, original);
                model.constraints.set(row, new ExactLinearProgram.Constraint(original.terms(),
                        original.upper().subtract(goal.subtract(previous))));
            }
        }
        if (oldStartupRows.isEmpty()) {
            restoreStartup();
            return false;
        }
        candidate.close();
        candidate = null;
        if (schedule != null) {
            schedule.close();
            schedule = null;
        }
        // Saves the allocation, counts and flags so restoreStartup can resume the earlier fallback
        // sequence. The counts are cloned so greedy closure does not change the saved array.
        startupAllocation = allocation;
        allocation = null;
        startupCounts = counts;
        counts = counts.clone();
        startupStructured = structuredSchedule;
        startupProjected = projectedCounts;
        startupReverse = reverseTried;
        reverseTried = false;
        projectedCounts = false;
        structuredSchedule = false;
        pending.clear();
        queued.clear();
        // Recomputes every deficit under the raised goals from the existing counts, so closure
        // only adds runs on top of them.
        for (int i = 0; i < model.constraints.size(); i++) {
            ExactLinearProgram.Constraint row = model.constraints.get(i);
            java.math.BigInteger deficit = row.upper().negate();
            for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
                budget.check();
                deficit = deficit.add(term.getValue().multiply(counts[term.getKey()]));
            }
            deficits[i] = deficit;
            if (deficit.signum() > 0) {
                pending.addLast(i);
                queued.set(i);
            }
        }
        attemptStarted = work;
        budget.note("count_startup",
                "complete_existing_counts; loans=" + oldStartupRows.size());
        return true;
    }

    /**
     * Does nothing unless goals were raised. Saved rows and goals go back, and a null saved goal
     * means the key had none, so it is removed.
     */
    private void restoreStartup() {
        if (startupSeeds == null) {
            return;
        }
        oldStartupRows.forEach(model.constraints::set);
        oldStartupGoals.forEach((key, goal) -> {
            if (goal == null) {
                model.goals.remove(key);
            } else {
                model.goals.put(key, goal);
            }
        });
        // startupCounts is null when completeStartup gave up before saving state, leaving counts
        // and flags as they were.
        if (startupCounts != null) {
            counts = startupCounts;
            startupCounts = null;
            allocation = startupAllocation;
            startupAllocation = null;
            structuredSchedule = startupStructured;
            projectedCounts = startupProjected;
            reverseTried = startupReverse;
        }
        startupSeeds = null;
        oldStartupRows.clear();
        oldStartupGoals.clear();
        budget.release(startupMemory);
        startupMemory = 0L;
    }

    /**
     * Needs 32,768 units of allowance left and gives the projection three quarters of what
     * remains.
     */
    private boolean beginProjection() {
        if (allowance - work < 32_768L) {
            return finish();
        }
        projection = new CountDemandProjection(model.recipes.size(), model.constraints,
                budget, Math.max(0L, allowance - work) * 3L / 4L);
        return false;
    }

    private boolean beginAllocation() {
        if (allowance - work < 32_768L) {
            return finish();
        }
        allocation = new CountDemandAllocation(model.recipes.size(), model.constraints,
                producers, budget);
        return false;
    }

    /**
     * Checks every row's term sum against its upper bound and throws if greedy or external counts
     * break it. Greedy counts go straight to a schedule; allocation or projection counts go
     * through topology first.
     */
    private void scheduleCounts() {
        reverseTried = false;
        for (ExactLinearProgram.Constraint row : model.constraints) {
            java.math.BigInteger total = BigInteger.ZERO;
            for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
                budget.check();
                total = total.add(counts[term.getKey()].multiply(term.getValue()));
            }
            if (total.compareTo(row.upper()) > 0) {
                throw new IllegalStateException("Invalid deficit closure");
            }
        }
        if (allocation == null && !projectedCounts) {
            schedule = new CountSchedule<>(model, counts, budget, true);
        } else {
            topology = new CountScheduleTopology<>(model, counts, budget);
        }
    }

    /**
     * Always returns true so callers of step stop; the note records whether a plan was found,
     * attempt + 1 as the attempt count, and the work used.
     */
    private boolean finish() {
        done = true;
        budget.note("count_demand", "witness=" + (result != null)
                + "; attempts=" + (attempt + 1) + "; work=" + work);
        return true;
    }

    GraphPlan<K> result() {
        return result;
    }

    @Override
    public void close() {
        restoreStartup();
        if (candidate != null) {
            candidate.close();
        }
        candidate = null;
        if (schedule != null) {
            schedule.close();
        }
        schedule = null;
        if (allocation != null) {
            allocation.close();
        }
        allocation = null;
        if (projection != null) {
            projection.close();
        }
        projection = null;
        if (reverse != null) {
            reverse.close();
        }
        reverse = null;
        if (topology != null) {
            topology.close();
        }
        topology = null;
        if (model != null) {
            model.close();
        }
        model = null;
        budget.release(memory);
        memory = 0L;
    }
}
