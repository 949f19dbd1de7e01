/*
 * Identifies a compiled topology by the exact recipe objects it holds, in order, and moves region
 * lists built for one topology onto another whose recipes differ in identity but match in shape.
 * Equality and the cached hash look only at object identity, so topologies with equal but distinct
 * recipes are different keys. Rebinding is resumable: each step call does at most 32 budgeted
 * operations, first pairing donor and current recipes by position and checking their keys, then
 * rewriting each region's members through the pairs found. Any mismatch ends it with a null
 * result.
 */
package org.jallelor.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/// Identity-based recipe carrier for one compiled topology.
final class GraphTopology<K> {
    final List<GraphRecipe<K>> recipes;
    private final int hash;

    GraphTopology(Map<String, GraphRecipe<K>> recipes, PlanningBudget budget) {
        this.recipes = List.copyOf(recipes.values());
        int value = 1;
        for (var recipe : this.recipes) {
            budget.compilationScan();
            // Same 31-multiplier fold as List.hashCode but over identity hashes; identity hashes 5
            // and 7 give 31*(31*1+5)+7 = 1123.
            value = 31 * value + System.identityHashCode(recipe);
        }
        hash = value;
    }

    /// Starts an incremental rebinding of a donor's regions onto this topology's recipes.
    Rebinding<K> rebind(GraphTopology<K> donor, List<GraphCompiler.Region<K>> regions,
            PlanningBudget budget) { return new Rebinding<>(this, donor, regions, budget); }

    static final class Rebinding<K> {
        private final GraphTopology<K> current, donor;
        private final List<GraphCompiler.Region<K>> regions;
        private final PlanningBudget budget;
        /**
         * Keyed by donor recipe identity, so equal but distinct recipes never share an entry.
         */
        private final Map<GraphRecipe<K>, GraphRecipe<K>> replacements
                = new java.util.IdentityHashMap<>();
        private final List<GraphCompiler.Region<K>> rebound = new ArrayList<>();
        /**
         * Iterators over the donor and current key sets of the pair being compared; both are null
         * between pairs.
         */
        private Iterator<K> left, right;
        private GraphRecipe<K> before, after;
        private List<GraphRecipe<K>> members;
        private List<GraphCompiler.Region<K>> result;
        /**
         * Cursors: recipe pair index, region index, and member index inside the current region.
         */
        private int recipe, region, member;
        /**
         * physical marks the second pass, over execution outputs, which compares keys by
         * reference; complete also means aborted.
         */
        private boolean physical, complete;

        private Rebinding(GraphTopology<K> current, GraphTopology<K> donor,
                List<GraphCompiler.Region<K>> regions, PlanningBudget budget) {
            this.current = current;
            this.donor = donor;
            this.regions = regions;
            this.budget = budget;
            // Differing recipe counts abort before any step, leaving result null.
            complete = current.recipes.size() != donor.recipes.size();
        }

        /// Executes up to 32 unit steps, preserving one-to-one identity replacement.
        boolean step() {
            for (int operation = 0; operation < 32 && !complete; operation++) {
                budget.compilationScan();
                if (left != null) {
                    if (left.hasNext()) {
                        var leftKey = left.next();
                        // right.next cannot run out first: both maps were checked to have equal
                        // sizes.
                        var rightKey = right.next();
                        // Inputs must match by equals in the same iteration order; execution
                        // outputs must match by reference.
                        if (physical ? leftKey != rightKey
                                : !leftKey.equals(rightKey)) {
                            complete = true;
                        }
                    } else if (!physical) {
                        left = before.executionOutputs().keySet().iterator();
                        right = after.executionOutputs().keySet().iterator();
                        physical = true;
                    } else {
                        // Only a pair whose both passes matched becomes a replacement.
                        replacements.put(before, after);
                        left = null;
                        right = null;
                        recipe++;
                    }
                } else if (recipe < current.recipes.size()) {
                    before = donor.recipes.get(recipe);
                    after = current.recipes.get(recipe);
                    if (before == after) {
                        recipe++;
                    } else if (before.inputs().size() != after.inputs().size()
                            || before.executionOutputs().size()
                                    != after.executionOutputs().size()) {
                        complete = true;
                    } else {
                        left = before.inputs().keySet().iterator();
                        right = after.inputs().keySet().iterator();
                        physical = false;
                    }
                } else if (region < regions.size()) {
                    var source = regions.get(region);
                    if (member < source.recipes().size()) {
                        var replacement = replacements.get(source.recipes().get(member));
                        if (replacement != null) {
                            // Members are copied only on the first replacement in a region,
                            // charging a quarter of its size rounded up, e.g. 10 members charge
                            // (10+3)/4 = 3.
                            if (members == null) {
                                budget.compilationCharge((source.recipes().size() + 3L) / 4);
                                members = new ArrayList<>(source.recipes());
                            }
                            members.set(member, replacement);
                        }
                        member++;
                    } else {
                        // Regions with no replaced member keep their original object.
                        rebound.add(members == null ? source
                                : new GraphCompiler.Region<>(List.copyOf(members), source.cyclic()));
                        members = null;
                        member = 0;
                        region++;
                    }
                } else {
                    result = List.copyOf(rebound);
                    complete = true;
                }
            }
            // Returns true both on success and on abort; only a non-null result distinguishes
            // them.
            return complete;
        }

        List<GraphCompiler.Region<K>> result() { return result; }
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GraphTopology<?> key)) {
            return false;
        }
        @SuppressWarnings("unchecked")
        var typed = (GraphTopology<K>) key;
        // Cheap rejections before the element-by-element identity comparison.
        if (hash != typed.hash || recipes.size() != typed.recipes.size()) {
            return false;
        }
        for (int i = 0; i < recipes.size(); i++) {
            if (recipes.get(i) != typed.recipes.get(i)) {
                return false;
            }
        }
        return true;
    }
}
