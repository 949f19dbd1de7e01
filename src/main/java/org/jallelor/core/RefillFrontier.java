/*
 * Holds a primary plan and up to four alternatives, and folds candidate plans into them one step()
 * call at a time. offer() starts comparing a candidate with the primary; each later step()
 * finishes one comparison and then moves on to the next retained option. A candidate that no
 * existing entry beats either becomes the primary, with the old primary demoted to an option, or
 * is added as an option, and any options it dominates are dropped. Each offer() must be driven by
 * step() until it returns true, because a new offer resets the comparison state.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Suspends the quantified refill front: every candidate is compared against the
 * primary plan and each retained alternative by pareto dominance. Dominated
 * options are removed and dominated candidates are dropped.
 *
 * @param <K> logical sort type
 */
final class RefillFrontier<K> {
    private static final int MAX_OPTIONS = 4;

    private final PlanningBudget budget;
    private GraphPlan<K> primary;
    private GraphPlan<K> published;
    private GraphPlan<K> candidate;
    private final List<GraphPlan<K>> options = new ArrayList<>();
    /**
     * Slot 0 marks the primary as dominated by the candidate; slot i + 1 marks options.get(i).
     */
    private final boolean[] removed = new boolean[MAX_OPTIONS + 1];
    private Comparison<K> comparison;
    /**
     * Which entry is being compared: -1 means the primary, and any other value indexes options.
     */
    private int at;
    private boolean promote;

    RefillFrontier(GraphPlan<K> primary, PlanningBudget budget) {
        published = primary;
        this.primary = primary;
        this.budget = budget;
        if (!primary.alternatives().isEmpty()) {
            throw new IllegalArgumentException("Existing frontier must be retained by its owner");
        }
    }

    void offer(GraphPlan<K> plan) {
        if (!plan.alternatives().isEmpty()) {
            throw new IllegalArgumentException("Nested refill frontier");
        }
        candidate = plan;
        at = -1;
        promote = false;
        Arrays.fill(removed, false);
        comparison = new Comparison<>(candidate, primary, budget);
    }

    boolean step() {
        if (candidate == null) {
            return true;
        }
        if (!comparison.step()) {
            return false;
        }
        // rightDominates means the candidate is better in no dimension, so a candidate equal to an
        // existing entry is also dropped.
        if (comparison.rightDominates()) {
            candidate = null;
            comparison = null;
            return true;
        }
        removed[at + 1] = comparison.leftDominates();
        if (at < 0) {
            // The candidate replaces the primary if it dominates it, is strictly better on missing
            // amounts alone, or is feasible where the primary is not.
            promote = comparison.leftDominates() || comparison.improvesMissing()
                    || candidate.feasible() && !primary.feasible();
        }
        if (++at < options.size()) {
            comparison = new Comparison<>(candidate, options.get(at), budget);
            return false;
        }
        // Removing from the highest index keeps the lower indices valid.
        for (int i = options.size() - 1; i >= 0; i--) {
            if (removed[i + 1]) {
                options.remove(i);
            }
        }
        if (promote) {
            // The old primary is kept as an option unless the candidate dominated it or the list
            // is full.
            if (!removed[0] && options.size() < MAX_OPTIONS) {
                options.add(primary);
            }
            primary = candidate;
        } else if (options.size() < MAX_OPTIONS) {
            options.add(candidate);
        }
        published = options.isEmpty() ? primary : primary.withAlternatives(options);
        candidate = null;
        comparison = null;
        return true;
    }

    GraphPlan<K> primary() {
        return primary;
    }

    GraphPlan<K> result() {
        return published;
    }

    /**
     * Compares two plans on three maps in turn (missing amounts, initial amounts, then seeds),
     * where a smaller amount is better and an absent key counts as zero. Feasibility sets the
     * starting flags.
     */
    static final class Comparison<K> {
        private final GraphPlan<K> left;
        private final GraphPlan<K> right;
        private final PlanningBudget budget;
        private Map<K, ? extends Number> a;
        private Map<K, ? extends Number> b;
        private Iterator<? extends Map.Entry<K, ? extends Number>> entries;
        private int dimension;
        private boolean reverse;
        private boolean leftBetter;
        private boolean rightBetter;
        private boolean missingLess;
        private boolean missingMore;
        private boolean done;

        Comparison(GraphPlan<K> left, GraphPlan<K> right, PlanningBudget budget) {
            this.left = left;
            this.right = right;
            this.budget = budget;
            leftBetter = left.feasible() && !right.feasible();
            rightBetter = right.feasible() && !left.feasible();
            a = left.missingExact();
            b = right.missingExact();
            entries = a.entrySet().iterator();
        }

        boolean step() {
            if (done) {
                return true;
            }
            for (int i = 0; i < 64; i++) {
                budget.check();
                if (entries.hasNext()) {
                    Map.Entry<K, ? extends Number> e = entries.next();
                    // The second pass over b only handles keys absent from a, since keys in both
                    // were compared in the first pass.
                    if (reverse && a.containsKey(e.getKey())) {
                        continue;
                    }
                    Number other = (reverse ? a : b).get(e.getKey());
                    int sign = amount(e.getValue())
                            .compareTo(other == null ? BigInteger.ZERO : amount(other));
                    if (reverse) {
                        // Flipping the sign keeps negative meaning the left plan is smaller. For
                        // example, left {x:3} against right {x:5, y:1} gives -1 for x and, in the
                        // reverse pass, -1 for y, so only leftBetter is set.
                        sign = -sign;
                    }
                    leftBetter |= sign < 0;
                    rightBetter |= sign > 0;
                    // missingLess and missingMore record only the missing-amount map, for
                    // improvesMissing().
                    if (dimension == 0) {
                        missingLess |= sign < 0;
                        missingMore |= sign > 0;
                    }
                } else if (!reverse) {
                    reverse = true;
                    entries = b.entrySet().iterator();
                } else if (++dimension == 3 || leftBetter && rightBetter) {
                    done = true;
                    return true;
                } else {
                    a = dimension == 1 ? left.initialExact() : left.seeds();
                    b = dimension == 1 ? right.initialExact() : right.seeds();
                    reverse = false;
                    entries = a.entrySet().iterator();
                }
            }
            return false;
        }

        private static BigInteger amount(Number number) {
            // Non-BigInteger amounts are read through longValue().
            return number instanceof BigInteger exact ? exact : BigInteger.valueOf(number.longValue());
        }

        /**
         * Both dominance tests are true when neither side is better anywhere.
         */
        boolean leftDominates() {
            return !rightBetter;
        }

        boolean rightDominates() {
            return !leftBetter;
        }

        boolean improvesMissing() {
            return missingLess && !missingMore;
        }
    }
}
