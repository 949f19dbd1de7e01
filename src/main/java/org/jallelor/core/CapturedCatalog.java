package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A catalog of captured recipes, and the planning entry. begin() starts one step-wise planning run
 * for a target; the catalog is reusable and may serve several runs at once. The plain run turns
 * every variant of every entry into an exact recipe, compiles and solves, and when the plan is
 * infeasible tries the output view, the cyclic stock search and the refill expansion. With state
 * families switched on and some candidate carrying a StateFamily, the run first plans through the
 * captured-state planner over the slice of entries that supports the target, and falls back to the
 * plain run, then to a refill retry that funds the missing materials.
 */
public final class CapturedCatalog<K> {
    /** Variants taken from all entries together. */
    private static final int MAX_VARIANTS = 4096;
    /** Variants taken from one entry whose capture is bounded. */
    private static final int MAX_BOUNDED_VARIANTS = 256;

    /**
     * A captured recipe under a catalog-unique id. Its variants are named id + "#" + ordinal, and
     * binding names the executable source they map back to.
     */
    public record Entry<K>(String id, String binding, CapturedRecipe<K> recipe) {
    }

    /** The finished run's plan. */
    public record Result<K>(GraphPlan<K> plan) {
    }

    /** Which entries produce a key, as outputs or remainders, and whether any candidate has a family. */
    private record Index<K>(Map<K, List<Integer>> producers, boolean families) {
    }

    /**
     * What every run over the same entries shares. The caches compare the entry list and the
     * producer index by identity, so both stay the same objects for the catalog's life.
     */
    private static final class Shared<K> {
        final CapturedSupportCache<K> support = new CapturedSupportCache<>();
        final CapturedStateSources<K> sources = new CapturedStateSources<>();
        final CapturedStateProducers<K> producers = new CapturedStateProducers<>();
        final AtomicReference<Index<K>> index = new AtomicReference<>();
    }

    private enum Phase {
        INDEX, HINT, PROJECT, SUPPORT, STATES, STARTUP, RECOVER, ENUMERATE, ORDER, COMPILE, BOUNDS, SOLVE, VIEW, CYCLIC,
        EXPAND, REFILL
    }

    private final List<Entry<K>> entries;
    private final boolean stateFamilies;
    private final boolean refill;
    private final Shared<K> shared;

    /**
     * @param stateFamilies whether candidates carrying a StateFamily are planned as states; when
     *                      false they are planned as the physical stacks they name.
     */
    public CapturedCatalog(List<Entry<K>> entries, boolean stateFamilies) {
        this(List.copyOf(entries), stateFamilies, true, new Shared<>());
    }

    /** A refill retry shares everything but may not start another retry. */
    private CapturedCatalog(List<Entry<K>> entries, boolean stateFamilies, boolean refill, Shared<K> shared) {
        this.entries = entries;
        this.stateFamilies = stateFamilies;
        this.refill = refill;
        this.shared = shared;
    }

    /**
     * Starts planning amount of target. seeds are amounts that must be held after the plan,
     * external keys are supplied without limit, preserve requires the seeds to survive the plan's
     * startup, and force requires the target to be produced rather than taken from stock.
     */
    public Work begin(K target, long amount, Map<K, Long> stock, Set<K> external, Map<K, Long> seeds, boolean preserve,
            boolean force, PlanningBudget budget) {
        return new Work(target, amount, stock, external, seeds, preserve, force, budget);
    }

    /**
     * One planning run, advanced by step() until it returns true. A budget that runs out before a
     * plan exists throws its PlanningBudget.Exhausted; once a plan exists the run ends with it.
     */
    public final class Work implements AutoCloseable {
        private final long started = System.nanoTime();
        private final K target;
        private final long amount;
        private final Map<K, Long> stock;
        private final Set<K> external;
        private final Map<K, Long> seeds;
        private final boolean preserve;
        private final boolean force;
        private final PlanningBudget budget;
        private final List<GraphRecipe<K>> recipes = new ArrayList<>();
        private CatalystPolicy catalysts = CatalystPolicy.STOCK;
        private Phase phase;
        private Index<K> index;
        private Map<K, List<Integer>> building;
        private boolean families;
        private int indexed;
        private List<Entry<K>> slice;
        private Map<K, Long> planningStock;
        private boolean narrowed, recovered, solveAfterExpansion;
        private CapturedStockProjection<K> projection;
        private CapturedStateSupport<K> support;
        private CapturedStatePlanning<K> planner;
        private GraphPlan<K> proposal;
        private CapturedStartupVerification<K> startup;
        private int entry, ordered;
        private CapturedRecipeDomain<K> domain;
        private int[] single;
        private BigInteger next;
        private final Set<BigInteger> taken = new HashSet<>();
        private Map<K, List<GraphRecipe<K>>> order;
        private GraphCompiler<K> compiler;
        private GraphCompilation<K> compiling;
        private GraphCompiler.Compiled<K> graph;
        private GraphViewBounds<K> bounds;
        private GraphSolve<K> solving;
        private GraphOutputView<K> view;
        private CountCyclicStockSearch<K> cyclic;
        private MissingMaterialExpansion<K> expansion;
        private CapturedRefillRecovery<K> recovery;
        private GraphPlan<K> plan;
        private Result<K> result;
        private long memory;
        private boolean done;

        private Work(K target, long amount, Map<K, Long> stock, Set<K> external, Map<K, Long> seeds, boolean preserve,
                boolean force, PlanningBudget budget) {
            this.target = target;
            this.amount = amount;
            this.stock = stock;
            this.external = external;
            this.seeds = seeds;
            this.preserve = preserve;
            this.force = force;
            this.budget = budget;
            planningStock = stock;
            phase = stateFamilies ? Phase.INDEX : Phase.ENUMERATE;
        }

        /** Sets how catalysts are covered. Called before the first step(). */
        Work catalysts(CatalystPolicy policy) {
            catalysts = policy;
            return this;
        }

        /** Advances one bounded unit of work and returns true once the plan is final. */
        public boolean step() {
            if (done) return true;
            // Restored when a memory limit ends the run with a plan, so the earlier detail stays.
            var failure = budget.failureDetail();
            try {
                budget.checkpoint();
                switch (phase) {
                    case INDEX -> index();
                    case HINT -> hint();
                    case PROJECT -> project();
                    case SUPPORT -> support();
                    case STATES -> states();
                    case STARTUP -> startup();
                    case RECOVER -> recover();
                    case ENUMERATE -> enumerate();
                    case ORDER -> order();
                    case COMPILE -> compile();
                    case BOUNDS -> bounds();
                    case SOLVE -> solve();
                    case VIEW -> view();
                    case CYCLIC -> cyclic();
                    case EXPAND -> expand();
                    case REFILL -> refill();
                }
                return done;
            } catch (PlanningBudget.Exhausted limit) {
                // Once the solve has given a plan, running out ends the run with that plan.
                if (plan == null) throw limit;
                if (limit.limit() == PlanningBudget.Limit.MEMORY_LIMIT) budget.failureDetail(failure);
                return finish(plan);
            } catch (ArithmeticException overflow) {
                if (plan == null) throw overflow;
                return finish(plan);
            }
        }

        /** The finished run; its plan is never null. */
        public Result<K> result() {
            if (result == null) throw new IllegalStateException("Planning has not finished");
            return result;
        }

        /** The outside future the run waits on, or null when it is not blocked. */
        CompletableFuture<?> waitingFor() {
            return planner != null ? planner.waitingFor() : recovery != null ? recovery.waitingFor() : null;
        }

        /**
         * Producers of each key in entry order, one entry per step. The first index published for
         * the catalog is the one every run uses.
         */
        private void index() {
            var ready = shared.index.get();
            if (ready == null && indexed < entries.size()) {
                if (building == null) building = new LinkedHashMap<>();
                var recipe = entries.get(indexed).recipe();
                for (var output : recipe.outputs()) {
                    budget.compilationScan();
                    if (output.amount() > 0) produces(output.what());
                }
                for (var input : recipe.inputs())
                    for (var candidate : input.candidates()) {
                        budget.compilationScan();
                        // What a use leaves behind counts as produced.
                        if (candidate.remaining() != null) produces(candidate.remaining());
                        families |= candidate.family() != null;
                    }
                indexed++;
                return;
            }
            if (ready == null) {
                budget.compilationCheck();
                var producers = building == null ? Map.<K, List<Integer>>of() : Collections.unmodifiableMap(building);
                shared.index.compareAndSet(null, new Index<>(producers, families));
                ready = shared.index.get();
            }
            index = ready;
            building = null;
            phase = index.families() ? Phase.HINT : Phase.ENUMERATE;
        }

        private void produces(K key) {
            var producers = building.get(key);
            if (producers == null) {
                reserve(160);
                building.put(key, producers = new ArrayList<>());
            }
            if (producers.isEmpty() || producers.getLast() != indexed) producers.add(indexed);
        }

        /** A support slice cached for the same target and seeds is reused, with its stock keys. */
        private void hint() {
            var hint = shared.support.select(target, seeds.keySet(), budget);
            if (hint == null) {
                phase = Phase.SUPPORT;
                return;
            }
            slice = hint.sources();
            narrowed = true;
            if (hint.stockKeys() != null) projection = CapturedStockProjection.create(hint.stockKeys(), stock, budget);
            if (projection != null) phase = Phase.PROJECT;
            else startStates();
        }

        /** The projection stays open while the state planner reads it, since close clears the view. */
        private void project() {
            if (!projection.step()) return;
            var projected = projection.result();
            if (projected != null) planningStock = projected;
            startStates();
        }

        /** Narrows the entries to the sources that support the target and remembers the slice. */
        private void support() {
            if (support == null) {
                support = CapturedStateSupport.create(entries, index.producers(), target, seeds.keySet(), budget,
                        shared.producers);
                if (support == null) {
                    slice = entries;
                    startStates();
                }
                return;
            }
            if (!support.step()) return;
            var selected = support.result();
            if (selected != null) {
                slice = selected;
                narrowed = true;
                shared.support.retain(target, seeds.keySet(), selected, budget);
                shared.sources.retain(entries, support.retainedIndices(), budget);
            } else slice = entries;
            support.close();
            support = null;
            startStates();
        }

        private void startStates() {
            planner = new CapturedStatePlanning<>(slice, target, amount, planningStock, external, seeds, preserve, force, budget);
            phase = Phase.STATES;
        }

        private void states() {
            if (!planner.step()) return;
            var verified = planner.outcome().status() == CapturedStatePlanning.Status.VERIFIED ? planner.result() : null;
            planner.close();
            planner = null;
            if (verified == null) {
                declineStates();
                return;
            }
            proposal = verified;
            if (!preserve) {
                acceptStates();
                return;
            }
            // The state planner checks startup over the recipes it restored; this checks it over
            // every captured producer of what the plan consumes.
            startup = new CapturedStartupVerification<>(entries, index.producers(), proposal, stock, external, budget, true);
            phase = Phase.STARTUP;
        }

        private void startup() {
            if (!startup.step()) return;
            var accepted = startup.accepted();
            var reason = startup.reason();
            startup.close();
            startup = null;
            if (accepted) acceptStates();
            else {
                budget.note("captured_catalog", "state_startup_declined; reason=" + reason);
                declineStates();
            }
        }

        private void acceptStates() {
            if (narrowed)
                shared.support.retainStockKeys(target, seeds.keySet(), slice, proposal.initialExact().keySet(), stock.size(),
                        budget);
            finish(proposal);
        }

        /**
         * A plan over a projected stock is tried once more over the whole stock: the projection
         * keeps only the stacks the catalog names, and a family may accept a state it does not
         * name. A narrowed slice is widened once; after that the plain run takes over.
         */
        private void declineStates() {
            proposal = null;
            if (planningStock != stock) {
                closeProjection();
                planningStock = stock;
                startStates();
            } else if (narrowed && !recovered) phase = Phase.RECOVER;
            else toPlain();
        }

        private void recover() {
            if (support == null) {
                recovered = true;
                var hints = shared.sources.get(entries, budget);
                var work = budget.remainingWork() / 4;
                support = hints != null
                        ? CapturedStateSupport.recoverHints(entries, index.producers(), target, seeds.keySet(), budget,
                                shared.producers, work, hints)
                        : CapturedStateSupport.recover(entries, index.producers(), target, seeds.keySet(), budget,
                                shared.producers, work);
                if (support == null) toPlain();
                return;
            }
            if (!support.step()) return;
            var expanded = support.result();
            var indices = expanded == null ? null : support.retainedIndices();
            support.close();
            support = null;
            // Only a strictly wider slice is worth another state plan.
            if (expanded == null || expanded.size() <= slice.size()) {
                toPlain();
                return;
            }
            shared.support.retainExpanded(target, seeds.keySet(), expanded, budget);
            shared.sources.retain(entries, indices, budget);
            closeProjection();
            slice = expanded;
            planningStock = stock;
            startStates();
        }

        private void toPlain() {
            closeProjection();
            planningStock = stock;
            phase = Phase.ENUMERATE;
        }

        /**
         * One variant per step, named as the domain numbers it. An entry whose capture is bounded
         * gives at most MAX_BOUNDED_VARIANTS variants, and the catalog at most MAX_VARIANTS in all.
         * When a bounded entry has more variants than it may give, those filling every input from
         * a single candidate come first, then the rest in ordinal order.
         */
        private void enumerate() {
            if (entry == entries.size() || recipes.size() == MAX_VARIANTS) {
                if (entry < entries.size())
                    budget.note("captured_catalog", "variant_limit; entries=" + entry + "/" + entries.size());
                closeDomain();
                order = new LinkedHashMap<>();
                phase = Phase.ORDER;
                return;
            }
            var source = entries.get(entry);
            var bounded = source.recipe().captureBounded();
            if (domain == null) {
                domain = source.recipe().domain(budget);
                next = BigInteger.ZERO;
                taken.clear();
                if (bounded && domain.size().compareTo(BigInteger.valueOf(MAX_BOUNDED_VARIANTS)) > 0) {
                    reserve(64L + 4L * source.recipe().inputs().size() + 32L * MAX_BOUNDED_VARIANTS);
                    single = new int[source.recipe().inputs().size()];
                }
            }
            if (bounded && taken.size() == MAX_BOUNDED_VARIANTS) {
                budget.note("captured_catalog", "entry_variant_limit; entry=" + source.id() + "; variants=" + domain.size());
                nextEntry();
                return;
            }
            try {
                if (single != null) {
                    var choices = new ArrayList<Map<Integer, Long>>();
                    for (var i = 0; i < single.length; i++)
                        choices.add(Map.of(single[i], source.recipe().inputs().get(i).multiplier()));
                    // The next single-candidate fill, odometer style with the last input fastest.
                    var at = single.length - 1;
                    while (at >= 0 && ++single[at] == source.recipe().inputs().get(at).candidates().size()) single[at--] = 0;
                    if (at < 0) single = null;
                    add(source, domain.ordinal(choices));
                    return;
                }
                if (next.compareTo(domain.size()) >= 0) {
                    nextEntry();
                    return;
                }
                var ordinal = next;
                next = next.add(BigInteger.ONE);
                add(source, ordinal);
            } catch (ArithmeticException unrepresentable) {
                // Amounts past the long range leave the rest of this entry out.
                budget.note("captured_catalog", "unrepresentable_variant; entry=" + source.id());
                nextEntry();
            }
        }

        private void add(Entry<K> source, BigInteger ordinal) {
            if (!taken.add(ordinal)) return;
            var value = domain.resolve(ordinal);
            var recipe = new GraphRecipe<>(source.id() + "#" + ordinal, source.binding(), value.slots(), value.outputs());
            reserve(256L + 64L * (recipe.slots().size() + recipe.outputs().size()));
            recipes.add(recipe);
        }

        private void nextEntry() {
            closeDomain();
            entry++;
        }

        private void closeDomain() {
            if (domain != null) domain.close();
            domain = null;
            single = null;
        }

        /** Producers of each key in catalog order, one recipe per step; the first is preferred. */
        private void order() {
            if (ordered == recipes.size()) {
                compiler = new GraphCompiler<>(recipes, order);
                phase = Phase.COMPILE;
                return;
            }
            var recipe = recipes.get(ordered++);
            for (var key : recipe.executionOutputs().keySet()) {
                budget.compilationCheck();
                order.computeIfAbsent(key, ignored -> new ArrayList<>()).add(recipe);
            }
        }

        private void compile() {
            if (compiling == null) {
                compiling = compiler.begin(target, seeds.keySet(), Map.of(), Set.of(), budget);
                return;
            }
            if (!compiling.step()) return;
            graph = compiling.result();
            compiling.close();
            compiling = null;
            reserve(graph.estimatedBytes());
            phase = Phase.BOUNDS;
        }

        /**
         * A shell whose counts cannot meet the goals skips the solve: the refill expansion starts
         * from the request instead.
         */
        private void bounds() {
            if (bounds == null) {
                bounds = GraphViewBounds.create(graph, target, amount, stock, seeds, external, force, budget, 4096L);
                if (bounds == null) phase = Phase.SOLVE;
                return;
            }
            if (!bounds.step()) return;
            var blocked = bounds.blocked();
            bounds.close();
            bounds = null;
            if (!blocked) {
                phase = Phase.SOLVE;
                return;
            }
            budget.note("captured_catalog", "selected_graph_blocked; expand_request");
            solveAfterExpansion = true;
            expansion = MissingMaterialExpansion.fromRequest(compiler, target, amount, stock, external, seeds, Set.of(), preserve,
                    force, budget);
            phase = Phase.EXPAND;
        }

        private void solve() {
            if (solving == null) {
                solving = new GraphSolve<>(graph, target, amount, stock, external, seeds, preserve, force, budget, started,
                        catalysts, stock).startupCatalog(compiler.catalog(), Set.of()).scoutRegions();
                return;
            }
            if (!solving.step()) return;
            plan = solving.result();
            solving.close();
            solving = null;
            if (plan.feasible()) conclude(plan);
            // After a request expansion that gave nothing, the solve's plan is the last word.
            else if (solveAfterExpansion) conclude(MissingMaterialExpansion.terminalResult(plan));
            else phase = Phase.VIEW;
        }

        private void view() {
            if (view == null) {
                if (!GraphOutputView.eligible(graph, budget)) {
                    phase = Phase.CYCLIC;
                    return;
                }
                view = new GraphOutputView<>(compiler, graph, target, amount, stock, seeds, external, Set.of(), preserve, force,
                        catalysts, budget, started);
                return;
            }
            if (!view.step()) return;
            var restored = view.result();
            view.close();
            view = null;
            if (restored != null) conclude(restored);
            else phase = Phase.CYCLIC;
        }

        /** Only a graph with a cyclic region can hold cyclic stock. */
        private void cyclic() {
            if (cyclic == null) {
                var regions = false;
                for (var region : graph.regions()) {
                    budget.check();
                    regions |= region.cyclic();
                }
                if (!regions) {
                    phase = Phase.EXPAND;
                    return;
                }
                cyclic = new CountCyclicStockSearch<>(compiler, target, amount, stock, external, seeds, Set.of(), preserve, force,
                        budget, started);
                return;
            }
            if (!cyclic.step()) return;
            var found = cyclic.result();
            cyclic.close();
            cyclic = null;
            if (found != null) conclude(found);
            else phase = Phase.EXPAND;
        }

        private void expand() {
            if (expansion == null) {
                if (!MissingMaterialExpansion.needed(compiler, plan)) {
                    conclude(MissingMaterialExpansion.terminalResult(plan));
                    return;
                }
                expansion = new MissingMaterialExpansion<>(compiler, plan, stock, external, Set.of(), force, force, budget)
                        .requestedSeeds(seeds);
                return;
            }
            if (!expansion.step()) return;
            var expanded = expansion.result();
            // The expansion's charge covers the plan it hands over, and is released with this run.
            if (expanded != null) memory += expansion.takeResultCharge();
            expansion.close();
            expansion = null;
            if (expanded != null) conclude(expanded);
            else if (plan == null) phase = Phase.SOLVE;
            else conclude(MissingMaterialExpansion.terminalResult(plan));
        }

        /**
         * With state families, an infeasible plain plan is retried once with its missing materials
         * funded, except those a state family accepts.
         */
        private void conclude(GraphPlan<K> found) {
            plan = found;
            if (found.feasible() || index == null || !index.families() || !refill) {
                finish(found);
                return;
            }
            var retry = new CapturedCatalog<>(entries, true, false, shared);
            recovery = new CapturedRefillRecovery<>(retry, entries, found, stock, external, seeds, force, catalysts, budget);
            phase = Phase.REFILL;
        }

        private void refill() {
            if (!recovery.step()) return;
            var recovered = recovery.result();
            recovery.close();
            recovery = null;
            finish(recovered != null ? recovered : plan);
        }

        private void reserve(long bytes) {
            budget.reserve(bytes);
            // Counted only after reserve returns, so a refusal leaves nothing to release.
            memory += bytes;
        }

        private boolean finish(GraphPlan<K> found) {
            result = new Result<>(found);
            done = true;
            closeStages();
            return true;
        }

        private void closeProjection() {
            if (projection != null) projection.close();
            projection = null;
        }

        private void closeStages() {
            closeProjection();
            closeDomain();
            if (support != null) support.close();
            support = null;
            if (planner != null) planner.close();
            planner = null;
            if (startup != null) startup.close();
            startup = null;
            if (compiling != null) compiling.close();
            compiling = null;
            if (bounds != null) bounds.close();
            bounds = null;
            if (solving != null) solving.close();
            solving = null;
            if (view != null) view.close();
            view = null;
            if (cyclic != null) cyclic.close();
            cyclic = null;
            if (expansion != null) expansion.close();
            expansion = null;
            if (recovery != null) recovery.close();
            recovery = null;
        }

        /** Releases everything the run holds, possibly mid-run. The result stays readable. */
        @Override
        public void close() {
            closeStages();
            graph = null;
            compiler = null;
            proposal = null;
            building = null;
            budget.release(memory);
            memory = 0;
            done = true;
        }
    }
}
