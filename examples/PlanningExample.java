import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jallelor.core.CapturedCatalog;
import org.jallelor.core.CapturedRecipe;
import org.jallelor.core.EngineInfo;
import org.jallelor.core.GraphPlan;
import org.jallelor.core.PlanningBudget;
import org.jallelor.core.PlanningInventory;
import org.jallelor.core.PlanningMemory;
import org.jallelor.core.StateClosure;
import org.jallelor.core.StateFamily;
import org.jallelor.core.StateReturn;

/** Each job of the library once, on small made-up input, through the public API only. */
public class PlanningExample {
    /** "pick:n" has n uses left; the last use breaks it. */
    record Pick() implements StateFamily<String> {
        public String id() { return "pick"; }
        public boolean accepts(String state) { return state.startsWith("pick:"); }
        public long capacity(String state) { return Long.parseLong(state.substring(5)); }
        public String nominalAfterOne(String state) { return capacity(state) > 1 ? "pick:" + (capacity(state) - 1) : null; }
    }

    static CapturedCatalog.Entry<String> entry(String id, String input, long each, String output, long made, String remaining,
            StateFamily<String> family) {
        var candidate = new CapturedRecipe.Candidate<>(new CapturedRecipe.Amount<>(input, 1), remaining, false, false, family);
        var inputs = List.of(new CapturedRecipe.Input<>(each, List.of(candidate), CapturedRecipe.InputMode.INDIVISIBLE));
        return new CapturedCatalog.Entry<>(id, id, new CapturedRecipe<>(inputs, List.of(new CapturedRecipe.Amount<>(output, made)), false, true));
    }

    static GraphPlan<String> plan(CapturedCatalog<String> catalog, PlanningMemory memory, String target, long amount,
            Map<String, Long> stock) {
        try (var budget = new PlanningBudget(memory, 2_000_000);
             var work = catalog.begin(target, amount, stock, Set.of(), Map.of(), false, false, budget)) {
            while (!work.step()) {
            }
            return work.result().plan();
        }
    }

    public static void main(String[] args) {
        // J1: the build's identity, and a check an integration makes before it plans.
        EngineInfo.requireCompatibility(EngineInfo.compatibility());
        System.out.println("engine " + EngineInfo.version() + ", API " + EngineInfo.compatibility() + ", revision " + EngineInfo.revision());

        // J2: amounts beyond the long range stay exact.
        var network = PlanningInventory.exactSnapshot(Map.of("ingot", BigInteger.valueOf(Long.MAX_VALUE).add(BigInteger.TEN)));
        var available = PlanningInventory.availability(network, Map.of("ingot", 5L));
        System.out.println("ingots: " + PlanningInventory.exactAmount(available, "ingot") + " (long view " + available.get("ingot") + ")");

        // J3: budgets draw their memory from one global limit and give it back when closed.
        var memory = new PlanningMemory(64L << 20);
        try (var budget = new PlanningBudget(memory, 10_000);
             var closure = new StateClosure<>(budget, 8, (String state) -> {
                 // J4: a pick wears by one use, and its last use consumes it.
                 long left = Long.parseLong(state.substring(5));
                 return left > 1 ? StateReturn.exact("wear", Map.of("pick:" + (left - 1), 1L)) : StateReturn.consumed("wear");
             })) {
            System.out.println("memory: limit " + (64L << 20) + ", used " + memory.used() + ", available " + memory.available());
            // J5: every state the pick passes through.
            closure.offer("pick:3");
            while (!closure.step()) {
            }
            System.out.println("pick states: " + closure.captured().keySet() + ", complete " + closure.coverage().complete());
            System.out.println("pick:2 wears to " + closure.captured().get("pick:2").requireSingleRemainder());
        }
        System.out.println("memory used after close: " + memory.used());

        // J6: ore -> ingot -> gear, two ingots a gear.
        var catalog = new CapturedCatalog<>(List.of(entry("ingot", "ore", 1, "ingot", 1, null, null),
                entry("gear", "ingot", 2, "gear", 1, null, null)), false);
        var plan = plan(catalog, memory, "gear", 3, Map.of("ore", 6L));
        System.out.println("3 gears from 6 ore: " + plan.result() + ", runs " + plan.patternTimesExact() + ", steps " + plan.steps());
        var shortPlan = plan(catalog, memory, "gear", 3, Map.of("ore", 4L));
        System.out.println("3 gears from 4 ore: " + shortPlan.result() + ", missing " + shortPlan.missingExact());

        // J7: mining wears the pick; three iron make a fresh pick of three uses.
        var tools = new CapturedCatalog<>(List.of(entry("mine", "pick:3", 1, "ore", 1, "pick:2", new Pick()),
                entry("craft", "iron", 3, "pick:3", 1, null, null)), true);
        var mined = plan(tools, memory, "ore", 5, Map.of("pick:1", 1L, "iron", 6L));
        System.out.println("5 ore with a worn pick and 6 iron: " + mined.result() + ", runs " + mined.patternTimesExact());
        mined.patternTimesExact().forEach((id, runs) -> System.out.println("  " + id + " x" + runs + ": "
                + mined.recipes().get(id).inputs() + " -> " + mined.recipes().get(id).outputs()));
    }
}
