/*
 * Searches for at most eight pools of internal keys whose combined count no recipe can raise, each
 * chosen so that the pool's current stock falls short of what some multi-input recipe takes from
 * it. Every recipe becomes a row of an exact 0/1 program. For each recipe that no earlier pool
 * accounts for, a cut row is added and a CountCdcl solve picks a pool, which is rechecked against
 * all rows before it is kept. All work counts against a private limit and the shared budget, and a
 * reserved memory estimate is released on every exit.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

final class CountConservationPools {
  private CountConservationPools() {}

  @SuppressWarnings("serial")
  private static final class Stop extends RuntimeException {
    /**
     * Built with no message, no cause, no suppression and no stack trace, so throwing it from the
     * charge hook to end the search costs little.
     */
    Stop() {super(null, null, false, false);}
  }

  static <K> List<List<K>> separate(
      RecipeCountModel<K> model, PlanningBudget budget) {
    // Large models, and any recipe with batch-sensitive inputs, give no pools rather than an
    // attempt.
    if (model.keys.size() > 96 || model.recipes.size() > 128
        || model.recipes.stream().anyMatch(GraphRecipe::batchSensitiveInputs)
    ) return List.of();
    // The search may use one thirty-second of the remaining work, capped at 65,536. With 1,000,000
    // left the limit is 31,250; with less than 65,536 left it falls below 2,048 and nothing is
    // tried.
    long limit = Math.min(65_536L, budget.remainingWork() / 32L);
    if (limit < 2_048L) return List.of();
    List<K> keys = model.keys.stream().filter(key -> !model.external.contains(key)).toList();
    if (keys.size() < 2) return List.of();
    long edges = model.recipes.stream().mapToLong(
        recipe -> recipe.inputs().size() + (long) recipe.outputs().size()).sum();
    // Rough memory estimate for ids, rows and solver state, held from tryReserve until the finally
    // block releases it.
    long bytes = 4_096L + 512L * keys.size() + 256L * model.recipes.size()
        + 192L * edges + 96L * keys.size() * model.recipes.size();
    if (!budget.tryReserve(bytes)) return List.of();
    var started = budget.threadWork();
    // Run before each unit of work. Once this call's own work reaches the limit it throws Stop,
    // which ends the search with the pools found so far.
    Runnable charge = () -> {
      if (budget.threadWork() - started >= limit) throw new Stop();
      budget.check();
    };
    var returned = new ArrayList<List<K>>();
    try {
      var ids = new HashMap<K, Integer>();
      for (int index = 0; index < keys.size(); index++) {
        charge.run();
        ids.put(keys.get(index), index);
      }
      // One row per recipe: outputs minus inputs over internal keys, bounded above by zero, so for
      // any chosen pool no recipe can raise the pool's total count. External keys have no id and
      // drop out.
      var base = new ArrayList<ExactLinearProgram.Constraint>();
      for (var recipe : model.recipes) {
        var row = new TreeMap<Integer, BigInteger>();
        for (var entry : recipe.inputs().entrySet()) {
          charge.run();
          var id = ids.get(entry.getKey());
          if (id != null) row.merge(id, BigInteger.valueOf(entry.getValue()).negate(), BigInteger::add);
        }
        for (var entry : recipe.outputs().entrySet()) {
          charge.run();
          var id = ids.get(entry.getKey());
          if (id != null) row.merge(id, BigInteger.valueOf(entry.getValue()), BigInteger::add);
        }
        row.values().removeIf(BigInteger.ZERO::equals);
        base.add(new ExactLinearProgram.Constraint(row, BigInteger.ZERO));
      }
      // Every key variable is 0 or 1, meaning out of or in the pool.
      var lower = new BigInteger[keys.size()];
      var upper = new BigInteger[keys.size()];
      Arrays.fill(lower, BigInteger.ZERO);
      Arrays.fill(upper, BigInteger.ONE);
      for (var recipe : model.recipes) {
        charge.run();
        if (recipe.inputs().size() < 2) continue;
        var explained = false;
        // The recipe is skipped when a pool already found holds less total stock than the recipe
        // takes from that pool. The deficit sums inputs minus stock over the pool's keys.
        for (var pool : returned) {
          var deficit = BigInteger.ZERO;
          for (var key : pool) {
            charge.run();
            deficit = deficit.add(BigInteger.valueOf(
                    recipe.inputs().getOrDefault(key, 0L)))
                .subtract(PlanningInventory.exactAmount(model.stock, key));
          }
          if (deficit.signum() <= 0) continue;
          explained = true;
          break;
        }
        if (explained) continue;
        // The cut asks for a pool whose stock minus this recipe's inputs sums to at most -1. With
        // stock A=1, B=0 and input A=2, the cut is -x_A <= -1, which forces A into the pool. If no
        // coefficient is negative, 0/1 values cannot meet the cut, so the recipe is skipped.
        var cut = new TreeMap<Integer, BigInteger>();
        for (int index = 0; index < keys.size(); index++) {
          charge.run();
          var key = keys.get(index);
          var value = PlanningInventory.exactAmount(model.stock, key)
              .subtract(BigInteger.valueOf(recipe.inputs().getOrDefault(key, 0L)));
          if (value.signum() != 0) cut.put(index, value);
        }
        if (cut.values().stream().noneMatch(value -> value.signum() < 0)) continue;
        var rows = new ArrayList<>(base);
        rows.add(new ExactLinearProgram.Constraint(cut, BigInteger.ONE.negate()));
        charge.run();
        // Each solve gets at most 8,192 work. When less than 256 of the limit is left, the search
        // stops with what it has.
        var slice = Math.min(8_192L, limit - (budget.threadWork() - started));
        if (slice < 256L) return List.copyOf(returned);
        try (var solver = new CountCdcl(rows, lower, upper, budget, slice)) {
          while (!solver.step()) {/* bounded by charged CDCL work */}
          var selected = solver.counts();
          // With no selection, the loop moves on to the next recipe.
          if (selected == null) continue;
          // The selection is rechecked against every row, both the base rows and the cut, before
          // it becomes a pool.
          for (var row : rows) {
            var immutable = selected;
            var sum = BigInteger.ZERO;
            for (var term : row.terms().entrySet()) {
              charge.run();
              sum = sum.add(term.getValue().multiply(immutable[term.getKey()]));
            }
            if (sum.compareTo(row.upper()) > 0)
              throw new IllegalStateException("Invalid conservation pool");
          }
          var pool = new ArrayList<K>();
          for (int index = 0; index < keys.size(); index++) {
            charge.run();
            if (selected[index].signum() > 0) pool.add(keys.get(index));
          }
          returned.add(List.copyOf(pool));
          // The result is capped at eight pools.
          if (returned.size() == 8) return List.copyOf(returned);
        }
      }
      return List.copyOf(returned);
    } catch (Stop ignored) {
      return List.copyOf(returned);
    } finally {
      // Runs on every exit, including Stop and budget exceptions, so the note is written and the
      // reserved bytes are returned.
      budget.note("count_conservation_pools",
          "verified=" + returned.size() + "; work=" + (budget.threadWork() - started));
      budget.release(bytes);
    }
  }
}
