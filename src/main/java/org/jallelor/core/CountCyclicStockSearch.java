/*
 * Runs a resumable search for a plan that makes amount of target, doing one piece of work per call
 * of step, which returns true once finished. It builds a count model, projects recipe counts and
 * groups recipes into components. For stocked keys in components with used recipes, it then raises
 * their goals to their stock and tightens their rows before projecting again. The counts drive a
 * component-balanced forward schedule, with a reverse schedule tried when that stalls or fails.
 * Any witness step goes to an allocation candidate, and a feasible candidate plan becomes the
 * result. If the tightened model yields nothing, the untightened counts are retried once; close
 * releases every sub-search and undoes the model changes.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class CountCyclicStockSearch<K> implements AutoCloseable {
  private final GraphCompiler<K> compiler;
  private final K target;
  private final long amount;
  private final long started;
  private final long allowance;
  private final Map<K, Long> stock;
  private final Map<K, Long> seeds;
  private final Set<K> external;
  private final Set<String> excluded;
  private final boolean preserve;
  private final boolean force;
  private final PlanningBudget budget;
  private final Map<String, GraphRecipe<K>> recipes = new LinkedHashMap<>();
  /**
   * Rows and goals replaced by retainCyclicStock, keyed by row index and by key, so restore can
   * put them back. A goal saved as null is removed on restore.
   */
  private final Map<Integer, ExactLinearProgram.Constraint> originalRows = new LinkedHashMap<>();
  private final Map<K, BigInteger> originalGoals = new LinkedHashMap<>();
  /**
   * Components holding at least one recipe with a positive count in the first projection.
   */
  private final BitSet recipeComponents = new BitSet();
  private RecipeCountModel<K> model;
  private CountDemandProjection projection;
  private CountScheduleTopology<K> topology;
  private CountSchedule<K> schedule;
  private CountReverseSchedule<K> reverse;
  private AllocationSearch.Candidate<K> candidate;
  private BigInteger[] counts;
  /**
   * Counts and components from the first, untightened projection and topology, kept for the single
   * fallback in tryOriginal.
   */
  private BigInteger[] originalCounts;
  private int[] originalComponents;
  private GraphPlan<K> result;
  /**
   * Budget work spent inside step so far, compared against allowance.
   */
  private long work;
  /**
   * Bytes reserved for the model, released by close.
   */
  private long memory;
  /**
   * Next row index to examine in phase 2.
   */
  private int row;
  /**
   * 0 builds the model, 1 projects and schedules, and 2 tightens one row per step.
   */
  private int phase;
  private int retainedGoals;
  private boolean tightened;
  private boolean originalTried;
  private boolean reverseTried;
  private boolean reverseCandidate;
  private boolean done;

  CountCyclicStockSearch(GraphCompiler<K> compiler, K target, long amount,
      Map<K, Long> stock, Set<K> external, Map<K, Long> seeds,
      Set<String> excluded, boolean preserve, boolean force,
      PlanningBudget budget, long started
  ) {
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
    // With 10,000,000 work left, the allowance is 5,000,000.
    allowance = Math.min(8_388_608L, budget.remainingWork() / 2L);
  }

  boolean step() {
    if (done) return true;
    var beforeWork = budget.threadWork();
    // Saved so that a memory failure caught below leaves the earlier failure detail in place.
    var beforeFailure = budget.failureDetail();
    try {
      budget.checkpoint();
      if (work >= allowance) return finish();
      // Phase 0 runs once. An allowance below 65,536, a missing model or no room for the model's
      // memory estimate ends the search without a result.
      if (phase == 0) {
        if (allowance < 65_536L) return finish();
        model = RecipeCountModel.create(compiler, target, amount, stock,
            seeds, external, excluded, force, budget);
        if (model == null) return finish();
        var modelBytes = 4_096L + 768L * (model.recipes.size() + model.rowKeys.size());
        if (!budget.tryReserve(modelBytes)) return finish();
        memory = modelBytes;
        for (var recipe : model.recipes) {
          budget.check();
          recipes.put(recipe.id(), recipe);
        }
        phase = 1;
        return project();
      }
      // The order of the checks below sets the priority: an active projection, then topology, row
      // tightening, reverse schedule, candidate and forward schedule.
      if (projection != null) {
        if (!projection.step()) return false;
        counts = projection.result();
        projection.close();
        projection = null;
        if (counts == null) return tryOriginal();
        // Only the first, untightened counts are kept for the fallback.
        if (originalCounts == null) originalCounts = counts;
        topology = new CountScheduleTopology<>(model, counts, budget, true);
        return false;
      }
      if (topology != null && phase == 1) {
        if (!topology.step()) return false;
        var computed = topology.result();
        if (computed == null) {
          topology.close();
          topology = null;
          return tryOriginal();
        }
        // The first topology result stays open for component lookups and switches to phase 2. A
        // later one, after the tightened projection, is closed and its components feed the
        // schedule.
        if (originalComponents == null) {
          originalComponents = computed;
          for (int index = 0; index < counts.length; index++) {
            budget.check();
            if (counts[index].signum() > 0)
              recipeComponents.set(computed[index]);
          }
          phase = 2;
          return false;
        }
        topology.close();
        topology = null;
        schedule = CountSchedule.componentBalanced(
            model, counts, computed, budget, 512);
        return false;
      }
      if (phase == 2) {
        // One row per call, so tightening can pause between rows.
        if (row < model.rowKeys.size()) {
          retainCyclicStock(row++);
          return false;
        }
        topology.close();
        topology = null;
        phase = 1;
        // With no row tightened there is nothing new to project, so the original counts are
        // scheduled instead.
        if (originalRows.isEmpty()) return tryOriginal();
        tightened = true;
        retainedGoals = originalRows.size();
        budget.note("count_cyclic_stock",
            "optional_terminal_goals=" + retainedGoals);
        return project();
      }
      if (reverse != null) return stepReverse();
      if (candidate != null) {
        if (!candidate.step()) return false;
        if (candidate.plan != null && candidate.plan.feasible()) {
          result = candidate.plan;
          return finish();
        }
        candidate.close();
        candidate = null;
        if (reverseCandidate) return afterReverse();
        return tryReverse();
      }
      if (schedule != null) {
        // After 64 forward passes the reverse schedule is started once while the forward schedule
        // stays open. Because reverse is checked first, it runs until it ends.
        if (!reverseTried && schedule.completedPasses() >= 64) return tryReverse();
        if (!schedule.step()) return false;
        var step = schedule.witness();
        schedule.close();
        schedule = null;
        if (step == null) return tryReverse();
        candidate = new AllocationSearch.Candidate<>(step, recipes, target,
            amount, stock, seeds, external, preserve, force, false, budget, started);
        reverseCandidate = false;
        return false;
      }
      return finish();
    } catch (PlanningBudget.Exhausted expired) {
      // Only a memory limit is absorbed here: everything is closed, the model changes are undone
      // and the search finishes without a result. Any other limit propagates to the caller.
      if (expired.limit() != PlanningBudget.Limit.MEMORY_LIMIT) throw expired;
      close();
      budget.failureDetail(beforeFailure);
      return finish();
    } finally {
      // Runs on every exit, so work is counted even when an exception leaves step.
      work += budget.threadWork() - beforeWork;
    }
  }

  private boolean project() {
    // A projection needs 32,768 work left in the allowance and gets three quarters of what
    // remains. With 400,000 left it gets 300,000.
    if (allowance - work < 32_768L) return finish();
    projection = new CountDemandProjection(model.recipes.size(),
        model.constraints, budget, Math.max(0, allowance - work) * 3L / 4L, 512, true);
    return false;
  }

  private void retainCyclicStock(int id) {
    budget.check();
    var key = model.rowKeys.get(id);
    var component = topology.component(key);
    // A key is tightened only when it sits in a component holding a used recipe, is not external,
    // has positive stock and has a positive row value under the current counts.
    if (component < 0 || !recipeComponents.get(component) || external.contains(key)) return;
    var original = PlanningInventory.exactAmount(stock, key);
    if (original.signum() <= 0) return;
    var constraint = model.constraints.get(id);
    var consumption = BigInteger.ZERO;
    for (var term : constraint.terms().entrySet()) {
      budget.check();
      consumption = consumption.add(term.getValue().multiply(counts[term.getKey()]));
    }
    if (consumption.signum() <= 0) return;
    // For the target, the level also includes amount. The goal rises to this level and the row
    // bound drops by the same rise: stock 5 over a goal of 0 sets the goal to 5 and lowers the
    // bound by 5.
    var upper = target.equals(key) ? original.add(BigInteger.valueOf(amount)) : original;
    var current = model.goal(key);
    // Nothing changes when the goal already reaches the level or the level needs more than 1,024
    // bits.
    if (upper.compareTo(current) <= 0 || upper.bitLength() > 1_024) return;
    originalRows.put(id, constraint);
    // The old goal is saved before it is overwritten. It is null when the key had no goal.
    originalGoals.put(key, model.goals.get(key));
    model.goals.put(key, upper);
    model.constraints.set(id, new ExactLinearProgram.Constraint(
        constraint.terms(), constraint.upper().subtract(upper.subtract(current))));
  }

  private boolean tryOriginal() {
    // Runs at most once and needs the first counts and components. It undoes tightening, clears
    // reverseTried so a reverse schedule may run again for these counts, and starts a forward
    // schedule.
    if (originalTried || originalCounts == null || originalComponents == null)
      return finish();
    originalTried = true;
    reverseTried = false;
    restore();
    counts = originalCounts;
    phase = 1;
    schedule = CountSchedule.componentBalanced(model, counts, originalComponents, budget, 512);
    return false;
  }

  private boolean tryReverse() {
    if (reverseTried) return afterReverse();
    reverseTried = true;
    var remaining = Math.max(0, allowance - work);
    // The reverse schedule gets half of the remaining allowance, at most 1,048,576.
    reverse = new CountReverseSchedule<>(model, counts, budget, Math.min(1_048_576L, remaining / 2L));
    budget.note("count_cyclic_stock_reverse", "forward_passes="
        + (schedule == null ? "finished" : schedule.completedPasses()));
    return false;
  }

  private boolean stepReverse() {
    var beforeFailure = budget.failureDetail();
    PlanStep step;
    try {
      if (!reverse.step()) return false;
      step = reverse.witness();
    } catch (PlanningBudget.Exhausted expired) {
      if (expired.limit() != PlanningBudget.Limit.MEMORY_LIMIT) throw expired;
      reverse.close();
      reverse = null;
      budget.failureDetail(beforeFailure);
      return afterReverse();
    }
    reverse.close();
    reverse = null;
    if (step == null) return afterReverse();
    candidate = new AllocationSearch.Candidate<>(step, recipes, target,
        amount, stock, seeds, external, preserve, force, false, budget, started);
    reverseCandidate = true;
    return false;
  }

  private boolean afterReverse() {
    // While the forward schedule is still open, false lets the next step resume it. Otherwise the
    // original counts are tried, which finishes the search if that was already done.
    return schedule == null && tryOriginal();
  }

  private void restore() {
    if (model == null) return;
    // Saved row indexes and keys get their old values back, and the saved maps are cleared so a
    // second restore does nothing.
    originalRows.forEach(model.constraints::set);
    originalGoals.forEach((key, value) -> {
      if (value == null) model.goals.remove(key);
      else model.goals.put(key, value);
    });
    originalRows.clear();
    originalGoals.clear();
  }

  private boolean finish() {
    done = true;
    budget.note("count_cyclic_stock", "witness=" + (result != null)
        + "; goals=" + retainedGoals + "; tightened=" + tightened
        + "; original_retry=" + originalTried + "; work=" + work);
    return true;
  }

  GraphPlan<K> result() {return result;}

  @Override
  public void close() {
    if (candidate != null) candidate.close();
    candidate = null;
    if (schedule != null) schedule.close();
    schedule = null;
    if (reverse != null) reverse.close();
    reverse = null;
    if (projection != null) projection.close();
    projection = null;
    if (topology != null) topology.close();
    topology = null;
    // Tightening is undone before the model is closed, then the reserved bytes are returned.
    // Zeroing memory makes a second close release nothing more.
    restore();
    if (model != null) model.close();
    model = null;
    budget.release(memory);
    memory = 0;
  }
}
