/*
 * Chooses how many batches of each of two recipes to run so their combined net output meets a
 * positive deficit on every sort they produce, and then summarizes that batch sequence. In the
 * general mode, step() builds one row (a, b, need) per such sort, meaning a·x + b·y ≥ need, adds x
 * ≥ 1 and y ≥ 1, and intersects every pair of rows. It tries integer points around each
 * non-negative crossing and keeps the point that meets all rows with the smallest x + y.
 * sameInput() hands the count search to RefillBatchCounts instead. Either way the chosen counts
 * become a sequence summarized across later calls, and close() releases the reserved memory.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Suspends the choice between different counts of two shared-input producers.
 * The candidate counts are corners of the exact output-demand overlap; exact
 * original rational coordinates are rounded to integer points, so one chosen
 * batch vector is summarized exactly rather than the whole rational relaxation.
 *
 * @param <K> logical sort type
 */
final class RefillPairCounts<K> implements AutoCloseable {
    private static final int MAX_PORTS = 32;
    private static final int MAX_ROWS = 16;
    private static final int MAX_BITS = 4096;

    record Choice<K>(K key, GraphRecipe<K> first, GraphRecipe<K> second) {
    }

    private final Choice<K> choice;
    private final Function<K, BigInteger> deficit;
    private final PlanningBudget budget;
    private final List<Row> rows = new ArrayList<>();
    private Iterator<K> keys;
    private boolean second;
    private boolean done;
    private int i;
    /**
     * i and j start at the pair of rows (0, 1), and j runs ahead of i.
     */
    private int j = 1;
    private int rounding;
    /**
     * -1 means no point is being checked; any other value is the next row to test.
     */
    private int checking = -1;
    private BigInteger x;
    private BigInteger y;
    private BigInteger cornerX;
    private BigInteger cornerY;
    private BigInteger bestX;
    private BigInteger bestY;
    private BigInteger bestSize;
    private SummaryComputation<K> computation;
    private PlanStep word;
    private RefillBatchCounts<K> batches;
    private boolean exactSameInput;
    private long memory;

    RefillPairCounts(Choice<K> choice, Function<K, BigInteger> deficit,
                     PlanningBudget budget) {
        this.choice = choice;
        this.deficit = deficit;
        this.budget = budget;
        GraphRecipe<K> a = choice.first();
        GraphRecipe<K> b = choice.second();
        // A same-id pair, batch-sensitive inputs or too many ports end the search with no counts,
        // so firstCount() and summary() return null.
        if (a.id().equals(b.id())
                || a.batchSensitiveInputs()
                || b.batchSensitiveInputs()
                || a.inputs().size() + a.outputs().size() > MAX_PORTS
                || b.inputs().size() + b.outputs().size() > MAX_PORTS) {
            done = true;
            return;
        }
        // The reservation grows with port count: 10 ports in total reserve 8192 + 10240 = 18432
        // bytes.
        long bytes = 8192L
                + 1024L * (a.inputs().size() + a.outputs().size()
                + b.inputs().size() + b.outputs().size());
        if (!budget.tryReserve(bytes)) {
            done = true;
            return;
        }
        memory = bytes;
        keys = a.outputs().keySet().iterator();
    }

    /**
     * Builds the search with a zero deficit and lets RefillBatchCounts choose the counts for the
     * given need.
     */
    static <K> RefillPairCounts<K> sameInput(Choice<K> choice, BigInteger need,
                                              PlanningBudget budget) {
        RefillPairCounts<K> result = new RefillPairCounts<>(choice,
                key -> BigInteger.ZERO, budget);
        result.exactSameInput = true;
        if (!result.done) {
            result.batches = new RefillBatchCounts<>(choice, need, budget);
        }
        return result;
    }

    boolean exactSameInput() {
        return exactSameInput;
    }

    boolean step() {
        budget.checkpoint();
        if (done) {
            return true;
        }
        if (computation != null) {
            if (!computation.step()) {
                return false;
            }
            done = true;
            return true;
        }
        if (batches != null) {
            if (!batches.step()) {
                return false;
            }
            bestX = batches.firstCount();
            bestY = batches.secondCount();
            batches = null;
            // A null count from the batch search means no usable counts were found.
            if (bestX == null) {
                done = true;
                return true;
            }
            beginSummary();
            return false;
        }
        for (int n = 0; n < 32; n++) {
            budget.check();
            if (keys != null) {
                if (!keys.hasNext()) {
                    if (!second) {
                        second = true;
                        keys = choice.second().outputs().keySet().iterator();
                    } else {
                        keys = null;
                        // At least two demand rows are needed before the two lower-bound rows are
                        // added; otherwise the search ends with no counts.
                        if (rows.size() < 2) {
                            done = true;
                            return true;
                        }
                        rows.add(new Row(BigInteger.ONE, BigInteger.ZERO,
                                BigInteger.ONE));
                        rows.add(new Row(BigInteger.ZERO, BigInteger.ONE,
                                BigInteger.ONE));
                    }
                    continue;
                }
                K key = keys.next();
                // During the second recipe's pass, sorts already seen in the first recipe's
                // outputs are skipped, so each sort gets one row.
                if (second && choice.first().outputs().containsKey(key)) {
                    continue;
                }
                BigInteger a = gain(choice.first(), key);
                BigInteger b = gain(choice.second(), key);
                // If either recipe uses up more of a sort than it makes, the pair is rejected.
                if (a.signum() < 0 || b.signum() < 0) {
                    done = true;
                    return true;
                }
                BigInteger need = deficit.apply(key);
                // Rows are made only for sorts with a positive deficit that at least one recipe
                // adds to.
                if ((a.signum() != 0 || b.signum() != 0) && need.signum() > 0) {
                    if (rows.size() == MAX_ROWS || need.bitLength() > MAX_BITS) {
                        done = true;
                        return true;
                    }
                    rows.add(new Row(a, b, need));
                }
                continue;
            }
            if (checking >= 0) {
                if (checking == rows.size()) {
                    // Every row holds at this point; a smaller x + y replaces the best, and ties
                    // keep the earlier point.
                    BigInteger size = x.add(y);
                    if (bestSize == null || size.compareTo(bestSize) < 0) {
                        bestX = x;
                        bestY = y;
                        bestSize = size;
                    }
                    checking = -1;
                    continue;
                }
                Row row = rows.get(checking++);
                // One row not met abandons the point.
                if (row.a.multiply(x).add(row.b.multiply(y))
                        .compareTo(row.need) < 0) {
                    checking = -1;
                }
                continue;
            }
            if (cornerX != null) {
                if (rounding == 4) {
                    cornerY = null;
                    cornerX = null;
                    continue;
                }
                // The two low bits of rounding choose +0 or +1 for each coordinate, so corner (2,
                // 3) tries (2,3), (3,3), (2,4) and (3,4).
                x = cornerX.add((rounding & 1) == 0 ? BigInteger.ZERO : BigInteger.ONE);
                y = cornerY.add((rounding & 2) == 0 ? BigInteger.ZERO : BigInteger.ONE);
                rounding++;
                // Points with a zero count in either coordinate are not checked.
                if (x.signum() > 0 && y.signum() > 0) {
                    checking = 0;
                }
                continue;
            }
            // When j runs past the last row, i moves on and j restarts just after it, so every
            // pair i < j is tried once.
            if (j == rows.size()) {
                i++;
                j = i + 1;
            }
            if (j >= rows.size()) {
                if (bestSize == null) {
                    done = true;
                    return true;
                }
                beginSummary();
                return false;
            }
            Row a = rows.get(i);
            Row b = rows.get(j++);
            // Cramer's rule: rows (2,1,7) and (1,3,6) give determinant 5, nx = 15 and ny = 5, so
            // the corner is (3,1), where 2·3 + 1 = 7 and 3 + 3·1 = 6.
            BigInteger determinant = a.a.multiply(b.b).subtract(b.a.multiply(a.b));
            if (determinant.signum() == 0) {
                continue;
            }
            BigInteger nx = a.need.multiply(b.b).subtract(b.need.multiply(a.b));
            BigInteger ny = a.a.multiply(b.need).subtract(b.a.multiply(a.need));
            // Making the determinant positive lets the division below round non-negative
            // numerators down.
            if (determinant.signum() < 0) {
                determinant = determinant.negate();
                nx = nx.negate();
                ny = ny.negate();
            }
            // Crossings with a negative coordinate are skipped.
            if (nx.signum() >= 0 && ny.signum() >= 0) {
                cornerX = nx.divide(determinant);
                cornerY = ny.divide(determinant);
                rounding = 0;
            }
        }
        return false;
    }

    /**
     * Recipes with a zero count are left out of the sequence, and the summary is given exactly the
     * two recipes.
     */
    private void beginSummary() {
        ArrayList<PlanStep> steps = new ArrayList<>(2);
        if (bestX.signum() > 0) {
            steps.add(PlanStep.batch(choice.first().id(), bestX));
        }
        if (bestY.signum() > 0) {
            steps.add(PlanStep.batch(choice.second().id(), bestY));
        }
        word = new PlanStep.Sequence(steps);
        computation = new SummaryComputation<>(word,
                Map.of(choice.first().id(), choice.first(),
                        choice.second().id(), choice.second()),
                budget);
    }

    /**
     * Net change in a sort from one run: its output minus its input, with an absent entry counting
     * as zero.
     */
    private static <K> BigInteger gain(GraphRecipe<K> recipe, K key) {
        return BigInteger.valueOf(recipe.outputs().getOrDefault(key, 0L))
                .subtract(BigInteger.valueOf(recipe.inputs().getOrDefault(key, 0L)));
    }

    Choice<K> choice() {
        return choice;
    }

    PlanStep word() {
        return word;
    }

    BigInteger firstCount() {
        return bestX;
    }

    /**
     * Returns null until the summary computation has finished.
     */
    SequenceSummary<K> summary() {
        return computation != null && done ? computation.result() : null;
    }

    @Override
    public void close() {
        if (computation != null) {
            computation.close();
            computation = null;
        }
        budget.release(memory);
        memory = 0;
    }

    private record Row(BigInteger a, BigInteger b, BigInteger need) {
    }
}
