package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Stable numbering of the variants of one captured recipe. An ordinal is a mixed-radix number
 * over the inputs, the first input most significant, each digit the choice made for its input.
 * An indivisible input chooses one candidate. A mixed input chooses how its multiplier is
 * distributed over its candidates, ranked with the most units on the earliest candidate first.
 * Example: two inputs with 3 and 2 choices give 6 variants; choices 2 and 1 give ordinal 2 × 2 +
 * 1 = 5. Appending an input with a single choice leaves every ordinal unchanged.
 */
final class CapturedRecipeDomain<K> implements AutoCloseable {
    private final CapturedRecipe<K> recipe;
    private final PlanningBudget budget;
    private final BigInteger[] radices;
    private final BigInteger size;
    private BigInteger covered = BigInteger.ZERO;
    private long memory;

    CapturedRecipeDomain(CapturedRecipe<K> recipe, PlanningBudget budget) {
        this.recipe = recipe;
        this.budget = budget;
        var inputs = recipe.inputs();
        var bytes = 128L + 64L * inputs.size();
        budget.reserve(bytes);
        // Set only after reserve returns, so a refused reservation leaves nothing to release.
        memory = bytes;
        try {
            radices = new BigInteger[inputs.size()];
            var product = BigInteger.ONE;
            for (var i = 0; i < radices.length; i++) {
                budget.compilationCheck();
                radices[i] = radix(inputs.get(i));
                product = product.multiply(radices[i]);
            }
            size = product;
        } catch (RuntimeException | Error failure) {
            close();
            throw failure;
        }
    }

    /** Number of variants; zero when some input cannot be filled. */
    BigInteger size() {
        return size;
    }

    boolean hasNext() {
        return covered.compareTo(size) < 0;
    }

    /** Variants returned by next() so far, which is the ordinal of the next one. */
    BigInteger coveredPrefix() {
        return covered;
    }

    CapturedRecipe.Resolved<K> next() {
        if (!hasNext()) throw new NoSuchElementException("Captured recipe domain exhausted");
        var value = resolve(covered);
        covered = covered.add(BigInteger.ONE);
        return value;
    }

    /**
     * The ordinal of the variant that takes, for each input in order, the given count from each
     * candidate index. An indivisible input takes its whole multiplier from exactly one candidate.
     */
    BigInteger ordinal(List<Map<Integer, Long>> choices) {
        var inputs = recipe.inputs();
        if (choices.size() != inputs.size()) throw new IllegalArgumentException("Expected one choice per input");
        var ordinal = BigInteger.ZERO;
        for (var i = 0; i < radices.length; i++) {
            budget.compilationCheck();
            var input = inputs.get(i);
            var choice = choices.get(i);
            var n = input.candidates().size();
            var counts = new long[n];
            var total = 0L;
            for (var entry : choice.entrySet()) {
                var index = entry.getKey();
                if (index < 0 || index >= n || entry.getValue() < 0)
                    throw new IllegalArgumentException("Invalid choice " + entry + " for input " + i);
                counts[index] = entry.getValue();
                total = Math.addExact(total, entry.getValue());
            }
            if (total != input.multiplier())
                throw new IllegalArgumentException("Choice of input " + i + " does not sum to its multiplier");
            BigInteger digit;
            if (!recipe.mixed(input)) {
                if (choice.size() != 1) throw new IllegalArgumentException("Indivisible input " + i + " takes one candidate");
                digit = BigInteger.valueOf(choice.keySet().iterator().next());
            } else digit = rank(counts, total);
            ordinal = ordinal.multiply(radices[i]).add(digit);
        }
        return ordinal;
    }

    /** Random access to the variant with this ordinal, in [0, size()). */
    CapturedRecipe.Resolved<K> resolve(BigInteger ordinal) {
        if (ordinal.signum() < 0 || ordinal.compareTo(size) >= 0)
            throw new IllegalArgumentException("Variant " + ordinal + " outside " + size);
        var inputs = recipe.inputs();
        var digits = new BigInteger[radices.length];
        var rest = ordinal;
        for (var i = radices.length - 1; i >= 0; i--) {
            var division = rest.divideAndRemainder(radices[i]);
            digits[i] = division[1];
            rest = division[0];
        }
        var slots = new ArrayList<GraphRecipe.Slot<K>>();
        var outputs = new LinkedHashMap<K, Long>();
        for (var output : recipe.outputs()) {
            budget.compilationCheck();
            outputs.merge(output.what(), output.amount(), Math::addExact);
        }
        for (var i = 0; i < radices.length; i++) {
            var input = inputs.get(i);
            var candidates = input.candidates();
            long[] counts;
            if (recipe.mixed(input)) counts = unrank(digits[i], input.multiplier(), candidates.size());
            else {
                counts = new long[candidates.size()];
                counts[digits[i].intValueExact()] = input.multiplier();
            }
            for (var c = 0; c < counts.length; c++) {
                if (counts[c] <= 0) continue;
                budget.compilationCheck();
                var candidate = candidates.get(c);
                var units = Math.multiplyExact(candidate.stack().amount(), counts[c]);
                slots.add(new GraphRecipe.Slot<>(candidate.stack().what(), units, i, candidate.configuration(),
                        candidate.reusable()));
                // A reusable stack is held, not spent, so it comes back. What one use leaves behind
                // comes back once per consumed unit.
                if (candidate.reusable()) outputs.merge(candidate.stack().what(), units, Math::addExact);
                if (candidate.remaining() != null) outputs.merge(candidate.remaining(), units, Math::addExact);
            }
        }
        return new CapturedRecipe.Resolved<>(List.copyOf(slots), Collections.unmodifiableMap(outputs));
    }

    private BigInteger radix(CapturedRecipe.Input<K> input) {
        var n = input.candidates().size();
        if (n == 0) return BigInteger.ZERO;
        if (!recipe.mixed(input)) return BigInteger.valueOf(n);
        return input.multiplier() < 0 ? BigInteger.ZERO : compositions(input.multiplier(), n);
    }

    /**
     * Rank of a distribution of total units over the candidates. Distributions come in order of
     * the first count descending, then the second, and so on. Example: 2 units over 2 candidates
     * rank (2, 0), (1, 1), (0, 2) as 0, 1, 2.
     */
    private BigInteger rank(long[] counts, long total) {
        var rank = BigInteger.ZERO;
        var left = total;
        for (var i = 0; i < counts.length - 1; i++) {
            // Every distribution with more units on candidate i comes first.
            if (counts[i] < left) rank = rank.add(compositions(left - counts[i] - 1, counts.length - i));
            left -= counts[i];
        }
        return rank;
    }

    private long[] unrank(BigInteger rank, long total, int n) {
        var counts = new long[n];
        var left = total;
        var rest = rank;
        for (var i = 0; i < n - 1; i++) {
            // The smallest count whose predecessors in the order do not exceed the rest.
            long low = 0, high = left;
            while (low < high) {
                var middle = low + (high - low) / 2;
                if (before(left, middle, n - i).compareTo(rest) <= 0) high = middle;
                else low = middle + 1;
            }
            counts[i] = low;
            rest = rest.subtract(before(left, low, n - i));
            left -= low;
        }
        counts[n - 1] = left;
        return counts;
    }

    /** Distributions of left units over parts candidates that put more than count on the first. */
    private BigInteger before(long left, long count, int parts) {
        return count >= left ? BigInteger.ZERO : compositions(left - count - 1, parts);
    }

    /** Distributions of units over parts candidates: C(units + parts - 1, parts - 1). */
    private BigInteger compositions(long units, int parts) {
        budget.compilationCheck();
        var top = BigInteger.valueOf(units).add(BigInteger.valueOf(parts - 1L));
        var value = BigInteger.ONE;
        for (var j = 1; j < parts; j++)
            value = value.multiply(top.subtract(BigInteger.valueOf(parts - 1L - j))).divide(BigInteger.valueOf(j));
        return value;
    }

    @Override
    public void close() {
        // Zeroed after release, so a second close releases nothing.
        budget.release(memory);
        memory = 0;
    }
}
