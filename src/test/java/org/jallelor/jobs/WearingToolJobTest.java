package org.jallelor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import org.jallelor.core.CapturedCatalog;
import org.jallelor.core.CapturedRecipe;
import org.jallelor.core.StateFamily;
import org.junit.jupiter.api.Test;

/** J7: a tool whose state wears with each use is used through its states and replaced when worn out. */
class WearingToolJobTest {
    /** "pick:n" has n uses left; a pick with one use left breaks on use. */
    private static final StateFamily<String> PICK = new StateFamily<>() {
        @Override public String id() { return "pick"; }
        @Override public boolean accepts(String state) { return state.startsWith("pick:"); }
        @Override public long capacity(String state) { return Long.parseLong(state.substring(5)); }
        @Override public String nominalAfterOne(String state) { return capacity(state) > 1 ? "pick:" + (capacity(state) - 1) : null; }
    };

    @Test
    void usesTheToolStatesAndReplacesTheWornTool() {
        var tool = new CapturedRecipe.Candidate<>(new CapturedRecipe.Amount<>("pick:3", 1), "pick:2", false, false, PICK);
        var mine = new CapturedRecipe<>(List.of(new CapturedRecipe.Input<>(1, List.of(tool), CapturedRecipe.InputMode.INDIVISIBLE)),
                List.of(new CapturedRecipe.Amount<>("ore", 1)), false, true);
        var iron = new CapturedRecipe.Candidate<>(new CapturedRecipe.Amount<>("iron", 1), null, false, false, null);
        var craft = new CapturedRecipe<>(List.of(new CapturedRecipe.Input<>(3, List.of(iron), CapturedRecipe.InputMode.INDIVISIBLE)),
                List.of(new CapturedRecipe.Amount<>("pick:3", 1)), false, true);
        var catalog = new CapturedCatalog<>(List.of(new CapturedCatalog.Entry<>("mine", "mine", mine),
                new CapturedCatalog.Entry<>("craft", "craft", craft)), true);

        // The held pick has one use left, and the iron makes two new picks of three uses each. A
        // fresh pick for every ore would need fifteen iron.
        var plan = CatalogPlanningJobTest.plan(catalog, "ore", 5, Map.of("pick:1", 1L, "iron", 6L));
        assertTrue(plan.feasible());
        var crafted = BigInteger.ZERO;
        var worn = new LinkedHashSet<String>();
        for (var count : plan.patternTimesExact().entrySet()) {
            var recipe = plan.recipes().get(count.getKey());
            if (recipe.binding().equals("craft")) crafted = crafted.add(count.getValue());
            else recipe.inputs().keySet().stream().filter(key -> !key.equals("pick:3")).forEach(worn::add);
        }
        assertEquals(BigInteger.TWO, crafted);
        assertTrue(worn.containsAll(List.of("pick:1", "pick:2")), "worn states used: " + worn);
    }
}
