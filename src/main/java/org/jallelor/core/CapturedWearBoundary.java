/*
 * Decides, in small resumable steps, whether a state family can be certified as never feeding back
 * through the captured recipes. It stops uncertified as soon as it finds a cycle key the family
 * accepts, an input that the family or closure touches, or a memory reservation the budget
 * refuses. The search first indexes every entry whose outputs, or whose candidates' leftover keys,
 * the family accepts. It then walks breadth-first from those entries through the producers of each
 * input key. Only a search that drains its queue sets certified. close must be called to return
 * the reserved memory to the budget.
 */
package org.jallelor.core;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jallelor.core.CapturedCatalog.Entry;

final class CapturedWearBoundary<K> implements AutoCloseable {
    private final List<Entry<K>> entries;
    private final Map<K, List<Integer>> producers;
    private final StateFamily<K> family;
    private final PlanningBudget budget;
    private final CapturedStateReturnClosure<K> closure;
    /**
     * Set to null once exhausted, which moves the search on to indexing.
     */
    private Iterator<K> cycles;
    private final Set<Integer> visited = new HashSet<>();
    private final Deque<Integer> pending = new ArrayDeque<>();
    /**
     * These cursors are shared by the indexing pass and the examining pass; each pass resets them
     * when it moves to a new entry.
     */
    private int entry, output, input, candidate;
    /**
     * -1 means no entry is currently being examined.
     */
    private int examining = -1;
    private List<Integer> dependencies = List.of();
    private int dependency;
    /**
     * Total bytes reserved through add, handed back in close.
     */
    private long memory;
    private boolean indexed, done, certified;
    CapturedWearBoundary(List<Entry<K>> entries,
                         Map<K, List<Integer>> producers,
                         StateFamily<K> family,
                         CapturedStateReturnClosure<K> closure,
                         PlanningBudget budget) {
        this.entries = entries;
        this.producers = producers;
        this.family = family;
        this.budget = budget;
        this.closure = closure;
        // An incomplete closure ends the search immediately, and certified stays false.
        if (!closure.complete()) {
            done = true;
        }
        cycles = closure.cycles();
    }
    /**
     * Runs at most 16 units per call so a caller can interleave other work. It returns true once
     * finished, and certified() then tells the outcome.
     */
    boolean step() {
        if (done) return true;
        for (int work = 0; work < 16; work++) {
            if (advance()) return true;
        }
        return false;
    }
    // Performs one unit of the incremental search; returns true once finished.
    private boolean advance() {
        if (done) return true;
        budget.compilationCheck();
        if (cycles != null) {
            if (cycles.hasNext()) {
                if (family.accepts(cycles.next())) {
                    done = true;
                    return true;
                }
            } else {
                cycles = null;
            }
        } else if (!indexed) {
            if (entry == entries.size()) {
                indexed = true;
                return false;
            }
            CapturedRecipe<K> recipe = entries.get(entry).recipe();
            if (output < recipe.outputs().size()) {
                if (family.accepts(recipe.outputs()
                        .get(output++).what())) add(entry);
            } else if (input < recipe.inputs().size()) {
                List<CapturedRecipe.Candidate<K>> choices =
                        recipe.inputs().get(input).candidates();
                if (candidate < choices.size()) {
                    CapturedRecipe.Candidate<K> value =
                            choices.get(candidate++);
                    // A candidate without its own family whose leftover key the family accepts
                    // also seeds the search.
                    if (value.family() == null
                            && value.remaining() != null
                            && family.accepts(value.remaining())) {
                        add(entry);
                    }
                } else {
                    input += 1;
                    candidate = 0;
                }
            } else {
                entry += 1;
                candidate = 0;
                input = 0;
                output = 0;
            }
        } else if (dependency < dependencies.size()) {
            add(dependencies.get(dependency++));
        } else if (examining >= 0) {
            CapturedRecipe<K> recipe = entries.get(examining).recipe();
            if (input == recipe.inputs().size()) {
                examining = -1;
                return false;
            }
            List<CapturedRecipe.Candidate<K>> choices =
                    recipe.inputs().get(input).candidates();
            if (candidate < choices.size()) {
                CapturedRecipe.Candidate<K> value = choices.get(candidate++);
                // Any candidate that has its own family, or whose key the family or closure
                // touches, ends the search uncertified.
                if (value.family() != null
                        || family.accepts(value.stack().what())
                        || closure.returns(value.stack().what())) {
                    done = true;
                } else {
                    dependencies = producers.getOrDefault(
                            value.stack().what(), List.of());
                    dependency = 0;
                }
            } else {
                input += 1;
                candidate = 0;
            }
        } else if (!pending.isEmpty()) {
            examining = pending.removeFirst();
            candidate = 0;
            input = 0;
        } else {
            done = true;
            certified = true;
        }
        return done;
    }
    private void add(int index) {
        if (visited.contains(index)) return;
        // Each visited entry reserves 96 bytes; a refused reservation ends the search without
        // certifying it.
        if (!budget.tryReserve(96L)) {
            done = true;
            return;
        }
        memory += 96L;
        visited.add(index);
        pending.addLast(index);
    }
    boolean certified() { return certified; }
    @Override
    public void close() {
        budget.release(memory);
        memory = 0;
        visited.clear();
        pending.clear();
        dependencies = List.of();
        cycles = null;
    }
}
