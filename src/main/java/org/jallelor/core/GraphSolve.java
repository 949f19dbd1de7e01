package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Solves a compiled graph for an amount of its target. Demand flows from consumers to producers
 * region by region: each selected producer runs often enough to cover the gap between the demand
 * on its keys and the stock, and a cyclic region repeats this closure until it settles, or has its
 * counts projected when it does not. The runs are emitted producers first, cyclic regions in
 * interleaved rounds, and the word is assembled into a plan whose initial and missing amounts are
 * exact for it. With scoutRegions, an infeasible plan over a cyclic graph is retried once with the
 * count search.
 *
 * <p>Catalysts come from stock (CatalystPolicy.STOCK): only what a run consumes of an input is
 * demanded, and the part a recipe returns is never crafted.
 */
final class GraphSolve<K> implements AutoCloseable {

    /// Rounds of the closure in one cyclic region before its counts are projected instead.
    private static final int ROUNDS = 64;

    private enum Phase { GOALS, INDEX, DEMAND, WORD, ASSEMBLE, DONE }

    private final GraphCompiler.Compiled<K> graph;
    private final K target;
    private final long amount;
    private final Map<K, Long> stock;
    private final Set<K> external;
    private final Map<K, Long> seeds;
    private final boolean preserve, force;
    private final PlanningBudget budget;
    private final long started;
    private Collection<GraphRecipe<K>> startupRecipes;
    private Set<String> startupExcluded = Set.of();
    private boolean scout;

    /// The keys each recipe is the selected producer of.
    private final Map<GraphRecipe<K>, List<K>> produces = new IdentityHashMap<>();
    /// Goals plus what the runs so far consume, per key.
    private final Map<K, BigInteger> demand = new HashMap<>();
    private final Map<GraphRecipe<K>, BigInteger> runs = new IdentityHashMap<>();
    private final List<PlanStep> program = new ArrayList<>();
    private Iterator<Map.Entry<K, GraphRecipe<K>>> selections;
    private int region, member, rounds;
    private boolean raised, overflow, cyclic;
    private RecipeCountModel<K> model;
    private CountDemandProjection projection;
    private AllocationSearch.Candidate<K> assembly;
    private CountDemandSearch<K> scouting;
    private GraphPlan<K> result;
    private long memory;
    private Phase phase = Phase.GOALS;

    GraphSolve(GraphCompiler.Compiled<K> graph, K target, long amount, Map<K, Long> stock,
            Set<K> external, Map<K, Long> seeds, boolean preserve, boolean force,
            PlanningBudget budget, long started, CatalystPolicy policy, Map<K, Long> catalystStock) {
        this.graph = graph;
        this.target = target;
        this.amount = amount;
        this.stock = stock;
        this.external = external;
        this.seeds = seeds;
        this.preserve = preserve;
        this.force = force;
        this.budget = budget;
        this.started = started;
        startupRecipes = graph.recipes().values();
    }

    /// Sets the recipes and exclusions the seed startup guard uses; call before the first step.
    GraphSolve<K> startupCatalog(Collection<GraphRecipe<K>> recipes, Set<String> excluded) {
        startupRecipes = recipes;
        startupExcluded = excluded;
        return this;
    }

    /// Lets an infeasible plan over a cyclic graph be retried with the count search.
    GraphSolve<K> scoutRegions() {
        scout = true;
        return this;
    }

    /**
     * Runs one step of an open projection, assembly or count search, or else up to 32 units of
     * the solve. Returns true once the plan is ready.
     */
    boolean step() {
        if (phase == Phase.DONE) {
            return true;
        }
        budget.check();
        if (projection != null) {
            if (projection.step()) {
                projected();
            }
            return false;
        }
        if (assembly != null) {
            if (assembly.step()) {
                assembled();
            }
            return phase == Phase.DONE;
        }
        if (scouting != null) {
            if (scouting.step()) {
                GraphPlan<K> found = scouting.result();
                scouting.close();
                scouting = null;
                if (found != null && found.feasible()) {
                    result = found;
                }
                phase = Phase.DONE;
            }
            return phase == Phase.DONE;
        }
        for (int operation = 0; operation < 32 && projection == null && assembly == null;
                operation++) {
            budget.check();
            switch (phase) {
                case GOALS -> goals();
                case INDEX -> index();
                case DEMAND -> demand();
                case WORD -> word();
                default -> assemble();
            }
        }
        return false;
    }

    /// Never null once step() has returned true.
    GraphPlan<K> result() {
        return result;
    }

    /**
     * The goal of a seed is its amount; the target adds the requested amount. Under force the
     * target's own stock does not count, so it must remain on top of the amount.
     */
    private void goals() {
        reserve(128L * (seeds.size() + 1L));
        for (Map.Entry<K, Long> seed : seeds.entrySet()) {
            budget.check();
            demand.put(seed.getKey(), BigInteger.valueOf(seed.getValue()));
        }
        BigInteger goal = BigInteger.valueOf(seeds.getOrDefault(target, 0L));
        if (force) {
            goal = goal.max(PlanningInventory.exactAmount(stock, target));
        }
        demand.put(target, goal.add(BigInteger.valueOf(amount)));
        selections = graph.selected().entrySet().iterator();
        phase = Phase.INDEX;
    }

    private void index() {
        if (selections.hasNext()) {
            Map.Entry<K, GraphRecipe<K>> selection = selections.next();
            reserve(64);
            produces.computeIfAbsent(selection.getValue(), ignored -> new ArrayList<>())
                    .add(selection.getKey());
            return;
        }
        selections = null;
        region = graph.regions().size() - 1;
        phase = Phase.DEMAND;
    }

    /// Regions are visited consumers first, so a producer sees all demand on its keys.
    private void demand() {
        if (region < 0) {
            region = 0;
            phase = Phase.WORD;
            return;
        }
        GraphCompiler.Region<K> current = graph.regions().get(region);
        List<GraphRecipe<K>> members = current.recipes();
        if (!current.cyclic()) {
            // A count past the limit leaves the recipe where it was, and its keys short.
            raise(members.get(0));
            overflow = false;
            region--;
            return;
        }
        if (member < members.size()) {
            raised |= raise(members.get(member++));
            if (!overflow) {
                return;
            }
        } else if (!raised) {
            // A round that raised nothing settles the region.
            member = 0;
            rounds = 0;
            region--;
            return;
        }
        member = 0;
        raised = false;
        if (overflow || ++rounds == ROUNDS) {
            overflow = false;
            rounds = 0;
            retract(members);
            project(members);
        }
    }

    /**
     * Raises the recipe's runs to cover the largest gap among the keys it is selected for, in
     * runs of its net gain. Returns whether the runs grew.
     */
    private boolean raise(GraphRecipe<K> recipe) {
        BigInteger wanted = BigInteger.ZERO;
        for (K key : produces.getOrDefault(recipe, List.of())) {
            budget.check();
            if (external.contains(key)) {
                continue;
            }
            long gain = recipe.outputs().getOrDefault(key, 0L) - recipe.inputs().getOrDefault(key, 0L);
            BigInteger gap = demand.getOrDefault(key, BigInteger.ZERO)
                    .subtract(PlanningInventory.exactAmount(stock, key));
            if (gain > 0 && gap.signum() > 0) {
                wanted = wanted.max(CheckedAmounts.ceilDiv(gap, BigInteger.valueOf(gain)));
            }
        }
        BigInteger current = runs.getOrDefault(recipe, BigInteger.ZERO);
        if (wanted.compareTo(current) <= 0) {
            return false;
        }
        // Counts that outgrow 1024 bits end the closure of the region.
        if (wanted.bitLength() > 1_024) {
            overflow = true;
            return false;
        }
        add(recipe, wanted.subtract(current));
        return true;
    }

    /// Adds runs, and the inputs they consume to the demand; a negative count takes them back.
    private void add(GraphRecipe<K> recipe, BigInteger more) {
        if (!runs.containsKey(recipe)) {
            reserve(96);
        }
        runs.merge(recipe, more, BigInteger::add);
        for (Map.Entry<K, Long> input : recipe.inputs().entrySet()) {
            budget.check();
            // Only what a run consumes is demanded. What it returns of an input is a catalyst
            // held in stock, not crafted.
            long consumed = input.getValue() - recipe.outputs().getOrDefault(input.getKey(), 0L);
            if (consumed > 0) {
                if (!demand.containsKey(input.getKey())) {
                    reserve(128);
                }
                demand.merge(input.getKey(), more.multiply(BigInteger.valueOf(consumed)),
                        BigInteger::add);
            }
        }
    }

    private void retract(List<GraphRecipe<K>> members) {
        for (GraphRecipe<K> recipe : members) {
            BigInteger count = runs.getOrDefault(recipe, BigInteger.ZERO);
            if (count.signum() > 0) {
                add(recipe, count.negate());
            }
            runs.remove(recipe);
        }
    }

    /**
     * Projects the counts of a region whose closure did not settle. The region's keys get balance
     * rows with the demand from outside as goals; every other key is left to the regions it
     * comes from. Without a projection the region stays at zero runs.
     */
    private void project(List<GraphRecipe<K>> members) {
        Set<GraphRecipe<K>> inside = Collections.newSetFromMap(new IdentityHashMap<>());
        inside.addAll(members);
        Map<K, BigInteger> goals = new LinkedHashMap<>();
        Set<K> untracked = new HashSet<>(external);
        reserve(256L + 128L * members.size());
        for (GraphRecipe<K> recipe : members) {
            for (K key : produces.getOrDefault(recipe, List.of())) {
                budget.check();
                goals.put(key, demand.getOrDefault(key, BigInteger.ZERO));
            }
            for (K key : recipe.inputs().keySet()) {
                budget.check();
                if (!inside.contains(graph.selected().get(key))) {
                    untracked.add(key);
                }
            }
            for (K key : recipe.outputs().keySet()) {
                budget.check();
                if (!inside.contains(graph.selected().get(key))) {
                    untracked.add(key);
                }
            }
        }
        model = RecipeCountModel.forShell(members, goals, stock, untracked, budget);
        if (model == null) {
            region--;
            return;
        }
        projection = new CountDemandProjection(model.recipes.size(), model.constraints, budget,
                Math.min(1L << 20, budget.remainingWork() / 8L));
    }

    private void projected() {
        BigInteger[] counts = projection.result();
        projection.close();
        projection = null;
        if (counts != null) {
            for (int i = 0; i < counts.length; i++) {
                if (counts[i].signum() > 0) {
                    add(model.recipes.get(i), counts[i]);
                }
            }
        }
        model.close();
        model = null;
        region--;
    }

    /**
     * Emits one region, producers first. A cyclic region runs in rounds, each running every
     * member its share of the smallest count, and starts with a member whose inputs from the
     * region are held in stock.
     */
    private void word() {
        if (region == graph.regions().size()) {
            phase = Phase.ASSEMBLE;
            return;
        }
        GraphCompiler.Region<K> current = graph.regions().get(region++);
        cyclic |= current.cyclic();
        List<GraphRecipe<K>> active = new ArrayList<>();
        BigInteger smallest = null;
        for (GraphRecipe<K> recipe : current.recipes()) {
            budget.check();
            BigInteger count = runs.get(recipe);
            if (count != null && count.signum() > 0) {
                active.add(recipe);
                smallest = smallest == null ? count : smallest.min(count);
            }
        }
        if (active.isEmpty()) {
            return;
        }
        reserve(64L + 96L * active.size());
        if (active.size() == 1) {
            program.add(PlanStep.batch(active.get(0).id(), smallest));
            return;
        }
        int start = 0;
        while (start < active.size() && !startable(active.get(start), current.recipes())) {
            start++;
        }
        if (start == active.size()) {
            start = 0;
        }
        List<PlanStep> round = new ArrayList<>();
        List<PlanStep> rest = new ArrayList<>();
        for (int i = 0; i < active.size(); i++) {
            GraphRecipe<K> recipe = active.get((start + i) % active.size());
            BigInteger[] share = runs.get(recipe).divideAndRemainder(smallest);
            round.add(PlanStep.batch(recipe.id(), share[0]));
            if (share[1].signum() > 0) {
                rest.add(PlanStep.batch(recipe.id(), share[1]));
            }
        }
        program.add(PlanStep.repeat(new PlanStep.Sequence(round), smallest));
        if (!rest.isEmpty()) {
            program.add(new PlanStep.Sequence(rest));
        }
    }

    /// Whether stock holds one run's worth of each input the recipe takes from its own region.
    private boolean startable(GraphRecipe<K> recipe, List<GraphRecipe<K>> region) {
        for (Map.Entry<K, Long> input : recipe.inputs().entrySet()) {
            budget.check();
            GraphRecipe<K> producer = graph.selected().get(input.getKey());
            if (producer != null && region.contains(producer) && PlanningInventory.exactAmount(
                    stock, input.getKey()).compareTo(BigInteger.valueOf(input.getValue())) < 0) {
                return false;
            }
        }
        return true;
    }

    private void assemble() {
        assembly = new AllocationSearch.Candidate<>(new PlanStep.Sequence(program), graph.recipes(),
                target, amount, stock, seeds, external, preserve, force, true, budget, started)
                .startupCatalog(startupRecipes, startupExcluded);
    }

    private void assembled() {
        result = assembly.plan;
        assembly.close();
        assembly = null;
        if (!scout || !cyclic || result.feasible()) {
            phase = Phase.DONE;
            return;
        }
        // The count search sees only the selected producers, so it stays within this graph.
        budget.charge(graph.selected().size());
        reserve(256L + 64L * graph.selected().size());
        Map<K, List<GraphRecipe<K>>> order = new LinkedHashMap<>();
        for (Map.Entry<K, GraphRecipe<K>> selection : graph.selected().entrySet()) {
            order.put(selection.getKey(), List.of(selection.getValue()));
        }
        scouting = new CountDemandSearch<>(
                new GraphCompiler<>(List.copyOf(graph.recipes().values()), order), target, amount,
                stock, external, seeds, Set.of(), preserve, force, budget, started);
    }

    private void reserve(long bytes) {
        budget.reserve(bytes);
        memory += bytes;
    }

    /// Releases the working memory; a plan already handed out stays as it is.
    @Override
    public void close() {
        if (projection != null) {
            projection.close();
            projection = null;
        }
        if (model != null) {
            model.close();
            model = null;
        }
        if (assembly != null) {
            assembly.close();
            assembly = null;
        }
        if (scouting != null) {
            scouting.close();
            scouting = null;
        }
        budget.release(memory);
        memory = 0;
        demand.clear();
        runs.clear();
        produces.clear();
        program.clear();
        selections = null;
    }
}
