package org.jallelor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Rules of the captured recipes. */
class CapturedTest {
    private static CapturedRecipe.Candidate<String> stack(String key) {
        return new CapturedRecipe.Candidate<>(new CapturedRecipe.Amount<>(key, 1), null, false);
    }

    @Test
    void domainNumberingStaysWhenASingleChoiceInputIsAppended() {
        var inputs = new ArrayList<>(List.of(
                new CapturedRecipe.Input<>(1, List.of(stack("a"), stack("b")), CapturedRecipe.InputMode.INDIVISIBLE),
                new CapturedRecipe.Input<>(2, List.of(stack("c"), stack("d")), CapturedRecipe.InputMode.MIXED)));
        var recipe = new CapturedRecipe<>(inputs, List.of(new CapturedRecipe.Amount<>("out", 1)), false, true);
        // The support view appends a marker input with one candidate to consumer recipes.
        inputs.add(new CapturedRecipe.Input<>(1, List.of(new CapturedRecipe.Candidate<>(
                new CapturedRecipe.Amount<>("marker", 4), null, true, true)), CapturedRecipe.InputMode.INDIVISIBLE));
        var marked = new CapturedRecipe<>(inputs, recipe.outputs(), false, true);
        try (var budget = new PlanningBudget(new PlanningMemory(1 << 20), 100_000);
             var domain = recipe.domain(budget); var markedDomain = marked.domain(budget)) {
            assertEquals(BigInteger.valueOf(6), domain.size());
            assertEquals(domain.size(), markedDomain.size());
            // b, then one unit each of c and d: 1 * 3 + 1.
            var choices = new ArrayList<Map<Integer, Long>>(List.of(Map.of(1, 1L), Map.of(0, 1L, 1, 1L)));
            assertEquals(BigInteger.valueOf(4), domain.ordinal(choices));
            choices.add(Map.of(0, 1L));
            assertEquals(BigInteger.valueOf(4), markedDomain.ordinal(choices));
            while (domain.hasNext()) {
                var ordinal = domain.coveredPrefix();
                var slots = new ArrayList<>(domain.next().slots());
                slots.add(new GraphRecipe.Slot<>("marker", 4, 2, true, true));
                assertEquals(slots, markedDomain.resolve(ordinal).slots());
            }
            assertThrows(IllegalArgumentException.class, () -> domain.ordinal(List.of(Map.of(0, 1L), Map.of(0, 1L))));
        }
    }
}
