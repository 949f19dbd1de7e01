/*
 * Tests for captured recipes: a recipe's choice domain keeps its size and ordinal numbering when
 * an input with one candidate is appended, a catalog plan still succeeds after the stock changes
 * between plans, and a candidate built with a true fourth flag is required on hand but not
 * consumed. Every plan runs through a budgeted work object that is stepped until it reports done.
 */
package org.jallelor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** Rules of the captured recipes. */
class CapturedTest {
    /**
     * A one-unit candidate of key, built with the three-argument constructor; the tests use it for
     * ordinary choices.
     */
    private static CapturedRecipe.Candidate<String> stack(String key) {
        return new CapturedRecipe.Candidate<>(new CapturedRecipe.Amount<>(key, 1), null, false);
    }

    @Test
    void domainNumberingStaysWhenASingleChoiceInputIsAppended() {
        // The list is mutable so a third input can be appended to it to build the marked recipe
        // from the same first two inputs.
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
            // The first input picks one of two candidates and the second splits two units over c
            // and d as 2+0, 1+1 or 0+2, so 2 * 3 = 6; the marker's single candidate multiplies
            // this by one.
            assertEquals(BigInteger.valueOf(6), domain.size());
            assertEquals(domain.size(), markedDomain.size());
            // b, then one unit each of c and d: 1 * 3 + 1.
            var choices = new ArrayList<Map<Integer, Long>>(List.of(Map.of(1, 1L), Map.of(0, 1L, 1, 1L)));
            assertEquals(BigInteger.valueOf(4), domain.ordinal(choices));
            choices.add(Map.of(0, 1L));
            // The extra choice for the marker input is its only option, so it adds nothing to the
            // ordinal.
            assertEquals(BigInteger.valueOf(4), markedDomain.ordinal(choices));
            // Each resolution of the plain domain, resolved on the marked domain by its ordinal,
            // must give the same slots plus the marker slot; coveredPrefix is read before next,
            // and the assertion needs it to be the ordinal of the item next returns.
            while (domain.hasNext()) {
                var ordinal = domain.coveredPrefix();
                var slots = new ArrayList<>(domain.next().slots());
                slots.add(new GraphRecipe.Slot<>("marker", 4, 2, true, true));
                assertEquals(slots, markedDomain.resolve(ordinal).slots());
            }
            // Here the second input is given one unit where its choices above sum to two, so the
            // choice is refused.
            assertThrows(IllegalArgumentException.class, () -> domain.ordinal(List.of(Map.of(0, 1L), Map.of(0, 1L))));
        }
    }

    @Test
    void aStatePlanOverACachedStockProjectionFallsBackToTheWholeStock() {
        // A state "pick:N" has capacity N and one use turns it into pick:(N-1); at capacity 1
        // there is no state after one use.
        var pick = new StateFamily<String>() {
            @Override public String id() { return "pick"; }
            @Override public boolean accepts(String state) { return state.startsWith("pick:"); }
            @Override public long capacity(String state) { return Long.parseLong(state.substring(5)); }
            @Override public String nominalAfterOne(String state) { return capacity(state) > 1 ? "pick:" + (capacity(state) - 1) : null; }
        };
        // The tool is taken as pick:3 and left as pick:2.
        var tool = new CapturedRecipe.Candidate<>(new CapturedRecipe.Amount<>("pick:3", 1), "pick:2", false, false, pick);
        var mine = new CapturedRecipe<>(List.of(new CapturedRecipe.Input<>(1, List.of(tool), CapturedRecipe.InputMode.INDIVISIBLE)),
                List.of(new CapturedRecipe.Amount<>("ore", 1)), false, true);
        var dig = new CapturedRecipe<>(List.of(new CapturedRecipe.Input<>(1, List.of(stack("dirt")), CapturedRecipe.InputMode.INDIVISIBLE)),
                List.of(new CapturedRecipe.Amount<>("clay", 1)), false, true);
        var catalog = new CapturedCatalog<>(List.of(new CapturedCatalog.Entry<>("mine", "mine", mine),
                new CapturedCatalog.Entry<>("dig", "dig", dig)), true);
        // Ten filler keys that no recipe names sit beside the pick in the stock.
        var stock = new HashMap<String, Long>();
        for (var i = 0; i < 10; i++) stock.put("filler" + i, 1L);
        stock.put("pick:3", 1L);
        // The first plan narrows the catalog to mine and caches the stock keys the catalog names.
        assertTrue(plan(catalog, "ore", 3, stock).feasible());
        // The second plan sees pick:5 instead of pick:3 and asks for five ore; the test requires
        // it to be feasible.
        stock.remove("pick:3");
        stock.put("pick:5", 1L);
        // No recipe names pick:5, so the cached projection leaves it out.
        assertTrue(plan(catalog, "ore", 5, stock).feasible());
    }

    @Test
    void aHeldStackIsNeededOnHandButNotSpent() {
        var mold = new CapturedRecipe.Candidate<>(new CapturedRecipe.Amount<>("mold", 1), null, false, true);
        var cast = new CapturedRecipe<>(List.of(
                new CapturedRecipe.Input<>(1, List.of(mold), CapturedRecipe.InputMode.INDIVISIBLE),
                new CapturedRecipe.Input<>(1, List.of(stack("iron")), CapturedRecipe.InputMode.INDIVISIBLE)),
                List.of(new CapturedRecipe.Amount<>("gear", 1)), false, true);
        var catalog = new CapturedCatalog<>(List.of(new CapturedCatalog.Entry<>("cast", "cast", cast)), false);
        // One mold serves all three runs, while each run spends one iron.
        assertTrue(plan(catalog, "gear", 3, Map.of("mold", 1L, "iron", 3L)).feasible());
        // Without a mold, exactly one is reported missing and iron is not.
        assertEquals(Map.of("mold", BigInteger.ONE), plan(catalog, "gear", 3, Map.of("iron", 3L)).missingExact());
    }

    /**
     * Steps the work until it reports done and reads its plan while budget and work are still
     * open.
     */
    private static GraphPlan<String> plan(CapturedCatalog<String> catalog, String target, long amount, Map<String, Long> stock) {
        try (var budget = new PlanningBudget(new PlanningMemory(1 << 20), 1_000_000);
             var work = catalog.begin(target, amount, stock, Set.of(), Map.of(), false, false, budget)) {
            while (!work.step()) {
            }
            return work.result().plan();
        }
    }
}
