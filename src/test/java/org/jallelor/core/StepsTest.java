/*
 * Checks the value types that plans are built on. These are how GraphRecipe sorts its slots into
 * consumed, configuration and reusable inputs, and how PlanStep factories keep counts exact beyond
 * the long range. They also cover how ExactRational normalizes its values and stops at a precision
 * cap, and how PlanCursor walks a nested plan, reporting loop boundaries and skipping the rest of
 * a repeat. The helper totals multiplies a step tree out into exact runs per recipe, and the
 * wide-count test uses it to read back the factory results.
 */
package org.jallelor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Rules of recipes, plan steps and exact values that the plans rest on. */
class StepsTest {
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    @Test
    void recipeMapsSeparateConsumedHeldAndPerBatchInputs() {
        var outputs = new LinkedHashMap<String, Long>();
        outputs.put("gear", 2L);
        outputs.put("mold", 1L);
        outputs.put("bucket", 1L);
        // From the assertions below, the fourth slot flag puts a slot in the configuration inputs
        // and the fifth puts it in the reusable inputs; the press sets both.
        var recipe = new GraphRecipe<>("r", "b", List.of(
                new GraphRecipe.Slot<>("iron", 3L, 0),
                new GraphRecipe.Slot<>("bucket", 1L, 1),
                new GraphRecipe.Slot<>("mold", 1L, 2, false, true),
                new GraphRecipe.Slot<>("iron", 1L, 3, true, false),
                new GraphRecipe.Slot<>("press", 2L, 4, true, true)), outputs);
        assertEquals(outputs, recipe.outputs());
        // Inputs add up per item across slots, so iron is 3 plus 1, giving 4.
        assertEquals(Map.of("iron", 4L, "bucket", 1L, "mold", 1L, "press", 2L), recipe.inputs());
        assertEquals(Map.of("iron", 1L, "press", 2L), recipe.configurationInputs());
        assertEquals(Map.of("mold", 1L, "press", 2L), recipe.reusableInputs());
        // The held mold comes back as an output but is not produced; the bucket is.
        assertEquals(Map.of("gear", 2L, "bucket", 1L), recipe.executionOutputs());
        // Because it has configuration inputs, the recipe counts as batch sensitive, and
        // LoopBatching does not treat it as fixed per run.
        assertTrue(recipe.batchSensitiveInputs());
        assertTrue(recipe.hasInputReturns());
        assertFalse(LoopBatching.fixedPerRun(recipe));
        // A run needs the held mold on hand and gives it back, so it does not make one.
        var run = SequenceSummary.recipe(recipe);
        assertEquals(BigInteger.ONE, run.required("mold"));
        assertEquals(BigInteger.ZERO, run.delta("mold"));
        // Per run, the count rows take inputs net of configuration plus reusable inputs: the
        // per-batch iron drops out.
        assertEquals(3L, recipe.inputs().get("iron") - recipe.configurationInputs().get("iron")
                + recipe.reusableInputs().getOrDefault("iron", 0L));
        var zero = new LinkedHashMap<>(outputs);
        zero.put("slag", 0L);
        // An output of zero does not affect equality, so adding slag at 0 keeps the recipe equal;
        // dropping real outputs makes it differ.
        assertEquals(recipe, new GraphRecipe<>("r", "b", recipe.slots(), zero));
        assertFalse(recipe.equals(new GraphRecipe<>("r", "b", recipe.slots(), Map.of("gear", 2L))));
        assertThrows(IllegalArgumentException.class, () -> GraphRecipe.amounts(Map.of("gear", -1L)));
    }

    @Test
    void countsBeyondTheLongRangeStayExact() {
        // Counts that fit come back as the plain record forms, and that includes a repeat of zero
        // times.
        assertInstanceOf(PlanStep.Batch.class, PlanStep.batch("a", LONG_MAX));
        assertInstanceOf(PlanStep.Repeat.class, PlanStep.repeat(new PlanStep.Batch("a", 1), BigInteger.ZERO));
        // 32 times Long.MAX_VALUE plus 2 is far past a long, so the factory has to build it from
        // long-sized batches and repeats that totals adds back up.
        var runs = LONG_MAX.multiply(BigInteger.valueOf(32)).add(BigInteger.TWO);
        assertEquals(Map.of("a", runs), totals(PlanStep.batch("a", runs)));
        // Each repeat runs a twice and b once, so a totals 2·times (the shift by one) and b totals
        // times.
        var times = runs.multiply(runs);
        var body = new PlanStep.Sequence(List.of(new PlanStep.Batch("a", 2), new PlanStep.Batch("b", 1)));
        assertEquals(Map.of("a", times.shiftLeft(1), "b", times), totals(PlanStep.repeat(body, times)));
        assertThrows(IllegalArgumentException.class, () -> PlanStep.batch("a", BigInteger.ONE.negate()));
    }

    /**
     * Batch and Repeat hold long counts, so the exact totals come from recursion. A batch adds its
     * runs, a repeat scales its body's totals by its times, and a sequence merges its children's
     * totals by addition.
     */
    private static Map<String, BigInteger> totals(PlanStep step) {
        var result = new LinkedHashMap<String, BigInteger>();
        switch (step) {
            case PlanStep.Batch batch -> result.put(batch.recipe(), BigInteger.valueOf(batch.runs()));
            case PlanStep.Repeat repeat -> totals(repeat.body()).forEach((recipe, runs) ->
                    result.put(recipe, runs.multiply(BigInteger.valueOf(repeat.times()))));
            case PlanStep.Sequence sequence -> sequence.children().forEach(child ->
                    totals(child).forEach((recipe, runs) -> result.merge(recipe, runs, BigInteger::add)));
        }
        return result;
    }

    @Test
    void rationalsStayExactAndGiveUpPastThePrecisionCap() {
        // -2/-6 reduces to 1/3, with the sign moved so that the denominator is positive.
        var third = new ExactRational(BigInteger.valueOf(-2), BigInteger.valueOf(-6));
        assertEquals(BigInteger.valueOf(3), third.denominator());
        // 1/3 plus 1/2 gives 5/6.
        var sum = third.add(ExactRational.ONE.divide(ExactRational.of(BigInteger.TWO)));
        assertEquals(new ExactRational(BigInteger.valueOf(5), BigInteger.valueOf(6)), sum);
        assertEquals(ExactRational.ZERO, sum.subtract(sum));
        // 7/-3 is -7/3, about -2.33, so its ceiling is -2; its negation, 7/3, has a ceiling of 3.
        var negative = new ExactRational(BigInteger.valueOf(7), BigInteger.valueOf(-3));
        assertEquals(BigInteger.valueOf(-2), negative.ceil());
        assertEquals(BigInteger.valueOf(3), negative.negate().ceil());
        // 1/3 times 7/3 is 7/9, which lies above -7/3.
        assertTrue(negative.compareTo(third.multiply(negative.negate())) < 0);
        assertThrows(ArithmeticException.class, () -> sum.divide(ExactRational.ZERO));
        // Squaring 2^4000 would give 2^8000, so the multiply throws PrecisionLimit instead of
        // building the value.
        var wide = ExactRational.of(BigInteger.ONE.shiftLeft(4000));
        assertThrows(ExactRational.PrecisionLimit.class, () -> wide.multiply(wide));
    }

    @Test
    void cursorWalksAndSkipsARepeatInsideASequence() {
        var body = new PlanStep.Sequence(List.of(new PlanStep.Batch("a", 2), new PlanStep.Batch("b", 1)));
        // The plan is c once, then (a 2, b 1) repeated 3 times, then d 2 repeated 4 times.
        var cursor = new PlanCursor(new PlanStep.Sequence(List.of(new PlanStep.Batch("c", 1),
                new PlanStep.Repeat(body, 3), new PlanStep.Repeat(new PlanStep.Batch("d", 2), 4))));
        assertTrue(cursor.hasMixedLoops());
        try (var budget = new PlanningBudget(new PlanningMemory(1L << 20), 1_000L)) {
            // The cursor starts on c, which is outside any loop, so there is no boundary yet.
            assertNull(cursor.loopBoundary(budget));
            cursor.dispatched(1);
            // Once c is dispatched, the cursor stands at the start of the first repeat, with all 3
            // iterations left.
            var first = cursor.loopBoundary(budget);
            assertEquals(3L, first.remaining());
            cursor.dispatched(1);
            // Half a batch is dispatched: the same batch stays current with one run left.
            assertEquals(new PlanStep.Batch("a", 1), cursor.current());
            // In the middle of an iteration there is no boundary to report.
            assertNull(cursor.loopBoundary(budget));
            cursor.dispatched(1);
            cursor.dispatched(1);
            // The second run of a and then b finish an iteration; the next one starts in the same
            // loop with 2 left.
            var second = cursor.loopBoundary(budget);
            assertTrue(second.sameLoop(first));
            assertEquals(2L, second.remaining());
            // Skipping the 2 remaining iterations moves the cursor past the repeat.
            cursor.skipLoop(second, 2);
            assertFalse(cursor.insideLoop(first));
            // A repeat of one batch comes as a single batch of all its runs.
            assertEquals(new PlanStep.Batch("d", 8), cursor.current());
            cursor.dispatched(8);
            // Once the last batch is dispatched, current is null, which marks the end of the plan.
            assertNull(cursor.current());
        }
    }
}
