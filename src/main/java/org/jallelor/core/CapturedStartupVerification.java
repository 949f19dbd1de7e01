/*
 * Decides, one bounded unit of work per step() call, whether a seed-preserving plan can start up
 * from the captured producers of the inputs it consumes. With state families enabled it first
 * collects every known key, turns each family used by a captured input slot into per-key
 * candidates, and records which entries produce each resulting state. It then summarises the plan,
 * picks as roots the consumed inputs that are spent after delivery, and checks whether retained
 * stock already covers every producer's demand for them. If some producer needs more, it walks
 * producers breadth-first into startup recipes and hands them, with the plan's own recipes, to a
 * SeedStartupGuard. Callers repeat step() until it returns true, read accepted() and reason(),
 * then call close() to release the reserved workspace.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Incrementally checks that a seed-preserving plan can start up from the
 * captured producers of the inputs it consumes.
 */
final class CapturedStartupVerification<K> implements AutoCloseable {
    /**
     * Caps on startup variants, distinct source entries and total slot-plus-output ports across
     * one verification; going over any of them declines.
     */
    private static final int MAX_VARIANTS = 2048;
    private static final int MAX_SOURCES = 256;
    private static final int MAX_PORTS = 32768;
    private final List<CapturedCatalog.Entry<K>> entries;
    /**
     * Maps a key to the indices into entries whose captured recipes produce it; these are the
     * finite sources used during expansion.
     */
    private final Map<K, List<Integer>> producers;
    private final GraphPlan<K> plan;
    private final Map<K, Long> stock;
    /**
     * Keys that are never taken as roots.
     */
    private final Set<K> external;
    private final PlanningBudget budget;
    /**
     * Node count at construction; step() declines once the nodes spent since then reach allowance.
     */
    private final long started;
    /**
     * Half the remaining work, capped at 131072; for example 100000 remaining work gives an
     * allowance of 50000 nodes.
     */
    private final long allowance;
    private final SummaryComputation<K> computation;
    private final boolean stateFamilies;

    // A state family used by one input slot of a captured entry.
    private record StateUse<K>(int entry, int slot, StateFamily<K> family) {}
    /**
     * Every key seen during state preparation, bounded to 32768 entries by remember().
     */
    private final Set<K> known = new LinkedHashSet<>();
    /**
     * One record per distinct family per input slot, appended in entry order, so expandStates()
     * visits entries in nondecreasing order.
     */
    private final List<StateUse<K>> uses = new ArrayList<>();
    /**
     * Keyed by identity, so two equal but distinct family objects get separate candidate lists.
     */
    private final IdentityHashMap<StateFamily<K>, List<CapturedRecipe.Candidate<K>>>
            states = new IdentityHashMap<>();
    /**
     * Maps the key left after a state step to the entries whose state candidates leave it.
     */
    private final Map<K, List<Integer>> stateProducers = new LinkedHashMap<>();
    /**
     * Per entry index and slot, the state candidates merged into that slot when the entry is
     * expanded.
     */
    private final Map<Integer, Map<Integer, Set<CapturedRecipe.Candidate<K>>>>
            stateChoices = new LinkedHashMap<>();
    private Iterator<K> stockKeys;
    private Iterator<GraphRecipe<K>> wordRecipes;
    private Iterator<K> wordInputs, wordOutputs;
    private int scanningEntry, scanningInput, scanningCandidate, scanningOutput;
    private int use;
    private Iterator<K> stateKeys; private StateFamily<K> activeFamily;
    private final Set<StateFamily<K>> slotFamilies = Collections.newSetFromMap(new IdentityHashMap<>());
    private Iterator<CapturedRecipe.Candidate<K>> applyingStates;
    private StateUse<K> applyingUse;
    private Iterator<StateFamily<K>> rootFamilies; private K checkedRoot; private boolean unknownReturn, checkedState;
    private CapturedWearBoundary<K> wearBoundary; private CapturedStateReturnClosure<K> stateClosure;
    private StateFamily<K> boundaryFamily; private final Set<StateFamily<K>> acyclicWear = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Startup recipes built from expanded domains, later joined by the plan's recipes and passed
     * to the guard.
     */
    private final List<GraphRecipe<K>> available = new ArrayList<>();
    private final Set<K> seen = new LinkedHashSet<>();
    private final Deque<K> pending = new ArrayDeque<>();
    /**
     * Roots in discovery order; checkRetained() walks them by thresholdRoot.
     */
    private final List<K> consumed = new ArrayList<>();
    private int thresholdRoot, thresholdEntry, thresholdInput, thresholdCandidate;
    private BigInteger thresholdRecipe = BigInteger.ZERO;
    private BigInteger thresholdSlot = BigInteger.ZERO;
    /**
     * Null while the current root's final amount has not yet been computed.
     */
    private BigInteger thresholdFinal;
    /**
     * Entry indices already expanded, so an entry producing several pending keys is enumerated
     * once.
     */
    private final Set<Integer> selected = new HashSet<>();
    /**
     * Every domain opened, kept so close() can close them all.
     */
    private final List<CapturedRecipeDomain<K>> retained = new ArrayList<>();
    private SequenceSummary<K> summary;
    private Iterator<K> roots;
    private List<Integer> sources = List.of();
    private int source;
    // phase: -2/-1 state preparation, 0 summary, 1 roots, 2 expanding, 3 guard, 4 retained check, 5 state closure
    private int variants, ports, phase;
    private CapturedRecipeDomain<K> domain; private CapturedCatalog.Entry<K> entry;
    private Iterator<K> dependencies; private SeedStartupGuard<K> guard; private long memory;
    private boolean done, accepted;
    private boolean targetChecked;
    /**
     * Stays "unfinished" until a phase ends or a decline sets it.
     */
    private String reason = "unfinished";

    /**
     * Phase starts at -2 with state families and at 0 otherwise, since int fields default to zero.
     */
    CapturedStartupVerification(List<CapturedCatalog.Entry<K>> entries,
                                Map<K, List<Integer>> producers, GraphPlan<K> plan,
                                Map<K, Long> stock, Set<K> external,
                                PlanningBudget budget, boolean stateFamilies) {
        this.entries = entries;
        this.producers = producers;
        this.plan = plan;
        this.stock = stock;
        this.external = external;
        this.budget = budget;
        this.stateFamilies = stateFamilies;
        this.started = budget.nodes();
        this.allowance = Math.min(131072L, budget.remainingWork() / 2);
        this.computation = new SummaryComputation<>(plan.steps(), plan.recipes(), budget);
        if (stateFamilies) {
            stockKeys = stock.keySet().iterator();
            wordRecipes = plan.recipes().values().iterator();
            phase = -2;
        }
        // A plan that does not preserve seeds is accepted at once, and every later step() returns
        // true without work.
        if (!plan.preserveSeeds()) {
            done = true; accepted = true; reason = "ordinary_order";
        }
    }

    /**
     * Returns true once a verdict exists; a false return only means more steps are needed.
     */
    boolean step() {
        if (done) return true;
        budget.checkpoint();
        // The local allowance is checked before the budget so a long verification declines rather
        // than exhausting the shared budget.
        if (budget.nodes() - started >= allowance) return decline("local_work_limit");
        try {
            budget.check();
            if (phase == -2) {
                prepareStates();
            } else if (phase == -1) {
                expandStates();
            } else if (phase == 0) {
                // The summary is itself computed incrementally, so phase 0 may take many calls.
                if (!computation.step()) return false;
                summary = computation.result();
                roots = summary.required().keySet().iterator();
                phase = 1;
            } else if (phase == 1) {
                if (roots.hasNext()) {
                    K key = roots.next();
                    // A required key becomes a root only if it is spent after the target is
                    // delivered and is not external.
                    if (SeedStartupGuard.spendsAfterDelivery(summary, key,
                            plan.target(), plan.amount()) && !external.contains(key)) root(key);
                } else if (!targetChecked) {
                    targetChecked = true;
                    if (!external.contains(plan.target()) && SeedStartupGuard.spendsAfterDelivery(
                            summary, plan.target(), plan.target(), plan.amount())) {
                        root(plan.target());
                    }
                } else if (pending.isEmpty()) { done = true; accepted = true;
                    reason = "no_consumed_produced_inputs"; }
                else phase = 4; // check retained startup before expanding producers
            } else if (phase == 2) {
                expand();
            } else if (phase == 4) {
                checkRetained();
            } else if (phase == 5) {
                if (!stateClosure.step()) return false;
                if (!stateClosure.complete()) return decline("state_return_limit");
                // All threshold cursors are rewound so every root is re-checked against the
                // now-known state returns.
                thresholdRoot = thresholdEntry = thresholdInput = thresholdCandidate = 0;
                thresholdFinal = null;
                thresholdRecipe = thresholdSlot = BigInteger.ZERO;
                // Restart the retained check now that state returns are known.
                phase = 4;
                return false;
            } else if (guard.step()) {
                accepted = guard.lost().isEmpty();
                done = true;
                reason = accepted ? "checked_finite_producers" : "lost_startup";
            }
            return done;
        } catch (PlanningBudget.Exhausted exhausted) {
            if (exhausted.limit() == PlanningBudget.Limit.MEMORY_LIMIT) {
                return decline("workspace_declined");
            }
            throw exhausted;
        } catch (ArithmeticException unrepresentable) {
            return decline("unrepresentable_domain");
        }
    }

    /**
     * Enqueues a key for breadth-first expansion at most once; if the reservation fails the run is
     * already declined and the key stays unseen.
     */
    private void discover(K key) {
        if (seen.contains(key)) return;
        if (!reserve(128)) return;
        seen.add(key); pending.addLast(key);
    }

    /**
     * A key becomes a root only when newly seen and successfully reserved, so each root appears
     * once in consumed.
     */
    private void root(K key) {
        if (seen.contains(key)) return;
        discover(key);
        if (done) return;
        consumed.add(key);
    }

    /**
     * One unit of the retained-startup check: for each root, each entry's demand is the sum over
     * its inputs of the largest matching candidate amount times the multiplier. If stock 3 and
     * initial 2 give max 3 plus delta -1, final is 2; an entry with two slots each demanding 1×2
     * totals 4 > 2, which triggers expansion. If no entry exceeds final for any root, the plan is
     * accepted.
     */
    private void checkRetained() {
        if (thresholdRoot == consumed.size()) {
            done = true; accepted = true; reason = "retained_physical_startup";
            return;
        }
        K key = consumed.get(thresholdRoot);
        if (thresholdFinal == null) {
            // A root with no captured producer, no state producer, no returning state and no
            // accepting family cannot lose its startup, so it is skipped.
            boolean produced = producers.containsKey(key) || stateProducers.containsKey(key)
                    || (stateFamilies && (stateClosure == null || stateClosure.returns(key)));
            if (!produced) for (StateFamily<K> family : states.keySet()) {
                budget.compilationCheck();
                if (family.accepts(key)) { produced = true; break; }
            }
            if (!produced) { thresholdRoot++; return; }
            // The larger of stock and initial amounts plus the plan's net change is what remains
            // after the plan runs.
            thresholdFinal = PlanningInventory.exactAmount(stock, key)
                    .max(plan.initialExact().getOrDefault(key, BigInteger.ZERO))
                    .add(summary.delta(key));
            // For the target, the delivered amount is taken away because it leaves the inventory.
            if (key.equals(plan.target())) thresholdFinal = thresholdFinal.subtract(
                    BigInteger.valueOf(plan.amount()));
        }
        // Every entry fits within the retained amount for this root, so the next root is checked.
        if (thresholdEntry == entries.size()) {
            thresholdRoot++; thresholdCandidate = thresholdInput = thresholdEntry = 0; thresholdFinal = null;
            return;
        }
        CapturedRecipe<K> captured = entries.get(thresholdEntry).recipe();
        if (thresholdInput == captured.inputs().size()) {
            // First exceeding entry: with state families the state-return closure is built and the
            // whole check restarts; once it exists, expansion begins instead.
            if (thresholdRecipe.compareTo(thresholdFinal) > 0) {
                if (stateFamilies) {
                    if (stateClosure == null) {
                        stateClosure = new CapturedStateReturnClosure<>(states, budget);
                        phase = 5; return;
                    }
                }
                phase = 2; return;
            }
            // This entry fits; its cursors and sums are reset for the next entry.
            thresholdEntry++; thresholdCandidate = thresholdInput = 0;
            thresholdRecipe = thresholdSlot = BigInteger.ZERO;
            return;
        }
        CapturedRecipe.Input<K> input = captured.inputs().get(thresholdInput);
        // Within a slot only one candidate is used, so the slot contributes its largest match, not
        // the sum of matches.
        if (thresholdCandidate < input.candidates().size()) {
            CapturedRecipe.Candidate<K> candidate = input.candidates().get(thresholdCandidate++);
            if (candidate.stack().what().equals(key) || (candidate.family() != null
                    && candidate.family().accepts(key)))
                thresholdSlot = thresholdSlot.max(BigInteger.valueOf(candidate.stack().amount())
                        .multiply(BigInteger.valueOf(input.multiplier())));
        }
        else { thresholdRecipe = thresholdRecipe.add(thresholdSlot);
            thresholdSlot = BigInteger.ZERO; thresholdInput++;
            thresholdCandidate = 0; }
    }

    /**
     * Skips null and duplicate keys; reaching 32768 keys or failing to reserve declines the run.
     */
    private void remember(K key) {
        if (key == null || known.contains(key)) return;
        if (known.size() == 32768 || !reserve(96))
            { decline("state_boundary_limit"); return; }
        known.add(key);
    }

    /**
     * Visits one key per call: stock keys, then each plan recipe's inputs and outputs, then each
     * captured entry's outputs and each candidate's consumed and remaining keys.
     */
    private void prepareStates() {
        if (stockKeys.hasNext()) { remember(stockKeys.next()); return; }
        if (wordInputs != null) {
            if (wordInputs.hasNext()) remember(wordInputs.next());
            else if (wordOutputs.hasNext()) remember(wordOutputs.next());
            else { wordInputs = null; wordOutputs = null; }
            return;
        }
        if (wordRecipes.hasNext()) {
            GraphRecipe<K> recipe = wordRecipes.next();
            wordInputs = recipe.inputs().keySet().iterator();
            wordOutputs = recipe.outputs().keySet().iterator();
            return;
        }
        // All entries scanned, so the families recorded in uses are expanded next.
        if (scanningEntry == entries.size()) { phase = -1; return; }
        CapturedRecipe<K> recipe = entries.get(scanningEntry).recipe();
        if (scanningOutput < recipe.outputs().size()) {
            remember(recipe.outputs().get(scanningOutput++).what()); return;
        }
        if (scanningInput < recipe.inputs().size()) {
            CapturedRecipe.Input<K> input = recipe.inputs().get(scanningInput);
            if (scanningCandidate < input.candidates().size()) {
                CapturedRecipe.Candidate<K> candidate = input.candidates().get(scanningCandidate++);
                remember(candidate.stack().what()); remember(candidate.remaining());
                StateFamily<K> family = candidate.family();
                if (family != null) {
                    // Family candidates must consume exactly one unit and be neither configuration
                    // nor reusable; anything else declines.
                    if (candidate.stack().amount() != 1 || candidate.configuration()
                            || candidate.reusable()) {
                        decline("unsupported_state_rule"); return;
                    }
                    // slotFamilies keeps one record per family within a slot and is cleared when
                    // the slot advances.
                    if (slotFamilies.add(family) && reserve(128))
                        uses.add(new StateUse<>(scanningEntry, scanningInput, family));
                }
            } else { scanningInput++; scanningCandidate = 0; slotFamilies.clear(); }
        } else { scanningEntry++; scanningInput = scanningCandidate = scanningOutput = 0; }
    }

    /**
     * For each recorded use, the family's candidate list is built once from all known keys, then
     * its candidates are applied to that entry's slot one per call.
     */
    private void expandStates() {
        if (applyingStates != null) {
            if (applyingStates.hasNext()) {
                CapturedRecipe.Candidate<K> candidate = applyingStates.next();
                if (!reserve(128)) return;
                stateChoices.computeIfAbsent(applyingUse.entry(), ignored -> new LinkedHashMap<>())
                        .computeIfAbsent(applyingUse.slot(), ignored -> new LinkedHashSet<>())
                        .add(candidate);
                K after = candidate.remaining();
                // Only a step that changes the key makes the entry a producer of the new state.
                if (after != null && !after.equals(candidate.stack().what())) {
                    List<Integer> producers = stateProducers.computeIfAbsent(after,
                            ignored -> new ArrayList<>());
                    // Entries arrive in nondecreasing order, so comparing with the last element is
                    // enough to keep each list free of duplicates.
                    if (producers.isEmpty()
                            || producers.get(producers.size() - 1) != applyingUse.entry())
                        producers.add(applyingUse.entry());
                }
            } else { applyingStates = null; applyingUse = null; }
            return;
        }
        if (activeFamily != null) {
            if (stateKeys.hasNext()) {
                K before = stateKeys.next();
                if (!activeFamily.accepts(before)) return;
                // Keys the family accepts but with no remaining capacity yield no candidate.
                long capacity = activeFamily.capacity(before);
                if (capacity <= 0) return;
                K after = activeFamily.nominalAfterOne(before);
                if (!reserve(192)) return;
                states.get(activeFamily).add(new CapturedRecipe.Candidate<>(
                        new CapturedRecipe.Amount<>(before, 1), after, false));
            } else { activeFamily = null; stateKeys = null; }
            return;
        }
        // All uses applied; the plan summary is computed next.
        if (use == uses.size()) { phase = 0; return; }
        StateUse<K> value = uses.get(use);
        // The first use of a family builds its list without advancing use, so the next call
        // applies that list to this same use.
        if (!states.containsKey(value.family())) {
            if (!reserve(128)) return;
            states.put(value.family(), new ArrayList<>());
            activeFamily = value.family(); stateKeys = known.iterator(); return;
        }
        use++; applyingUse = value; applyingStates = states.get(value.family()).iterator();
    }

    /**
     * Each call does one unit, with priority given to the newest recipe's inputs, then the current
     * domain, the current key's sources, a running wear check, the key's families, the next
     * pending key, and finally the guard.
     */
    private void expand() {
        if (dependencies != null) {
            // Each input of a new startup recipe is discovered, which drives the breadth-first
            // walk.
            if (dependencies.hasNext()) discover(dependencies.next()); else dependencies = null;
        } else if (domain != null) {
            if (domain.hasNext()) {
                if (++variants > MAX_VARIANTS) {
                    decline("variant_limit"); return;
                }
                // The covered prefix before next() numbers the variant, giving ids such as
                // "id#startup#0" that stay unique per entry.
                BigInteger ordinal = domain.coveredPrefix();
                var value = domain.next();
                ports += value.slots().size() + value.outputs().size();
                if (ports > MAX_PORTS || !reserve(256 + 64L
                        * (value.slots().size() + value.outputs().size()))) {
                    decline("port_limit"); return;
                }
                GraphRecipe<K> recipe = new GraphRecipe<>(entry.id() + "#startup#" + ordinal,
                        entry.binding(), value.slots(), value.outputs());
                available.add(recipe);
                dependencies = recipe.inputs().keySet().iterator();
            } else { domain = null; entry = null; }
        } else if (source < sources.size()) {
            int index = sources.get(source++);
            // An entry already expanded for another key is skipped.
            if (!selected.add(index)) return;
            if (!reserve(96)) return;
            if (selected.size() > MAX_SOURCES) { decline("source_limit"); return; }
            entry = entries.get(index);
            CapturedRecipe<K> captured = entry.recipe();
            // State candidates are merged into each slot after the captured ones; the
            // LinkedHashSet keeps the original order and drops duplicates.
            if (stateChoices.containsKey(index)) {
                List<CapturedRecipe.Input<K>> inputs = new ArrayList<>();
                for (int i = 0; i < captured.inputs().size(); i++) {
                    budget.compilationCheck();
                    CapturedRecipe.Input<K> input = captured.inputs().get(i);
                    LinkedHashSet<CapturedRecipe.Candidate<K>> candidates =
                            new LinkedHashSet<>(input.candidates());
                    candidates.addAll(stateChoices.get(index).getOrDefault(i, Set.of()));
                    if (!reserve(96 + 64L * candidates.size())) return;
                    inputs.add(new CapturedRecipe.Input<>(input.multiplier(),
                            List.copyOf(candidates), input.mode()));
                }
                captured = new CapturedRecipe<>(inputs, captured.outputs(),
                        captured.external(), true);
            }
            // The domain is kept for close() even when the size check below declines.
            domain = captured.domain(budget); retained.add(domain);
            // Stop before enumerating a domain larger than the remaining variant allowance.
            if (domain.size().compareTo(BigInteger.valueOf(MAX_VARIANTS - variants)) > 0)
            { decline("variant_limit"); return; }
        } else if (wearBoundary != null) {
            if (!wearBoundary.step()) return;
            boolean safe = wearBoundary.certified(); wearBoundary.close(); wearBoundary = null;
            if (!safe) { decline("open_state_feedback"); return; }
            acyclicWear.add(boundaryFamily); boundaryFamily = null;
        } else if (rootFamilies != null) {
            if (rootFamilies.hasNext()) {
                StateFamily<K> family = rootFamilies.next();
                if (!family.accepts(checkedRoot)) return;
                checkedState = true;
                if (!acyclicWear.contains(family))
                { boundaryFamily = family; wearBoundary = new CapturedWearBoundary<>(
                        entries, producers, family, stateClosure, budget); }
            } else {
                // A state return that no family accepted cannot be checked here.
                if (unknownReturn && !checkedState)
                { decline("unexpanded_state_return"); return; }
                rootFamilies = null; checkedRoot = null;
            }
        } else if (!pending.isEmpty()) {
            // The key's finite producers and state producers are merged without duplicates into
            // the next source list.
            K key = pending.removeFirst();
            List<Integer> finite = producers.getOrDefault(key, List.of());
            List<Integer> dynamic = stateProducers.getOrDefault(key, List.of());
            if (dynamic.isEmpty()) sources = finite;
            else {
                if (!reserve(96 + 32L * (finite.size() + dynamic.size()))) return;
                LinkedHashSet<Integer> combined = new LinkedHashSet<>(finite);
                combined.addAll(dynamic); sources = List.copyOf(combined);
            }
            source = 0;
            // stateClosure is always built before phase 2 when state families are enabled, because
            // checkRetained() constructs it first.
            if (stateFamilies) {
                checkedRoot = key; rootFamilies = states.keySet().iterator();
                // A state return without state producers must be covered by an accepting family.
                unknownReturn = stateClosure.returns(key) && dynamic.isEmpty();
                checkedState = false;
            }
        } else {
            if (!reserve(64L * plan.recipes().size())) return;
            available.addAll(plan.recipes().values());
            guard = new SeedStartupGuard<>(available, summary, stock,
                    plan.seeds(), external, plan.target(), plan.amount(), budget);
            phase = 3;
        }
    }

    /**
     * Reserved bytes accumulate in memory so close() releases them all at once.
     */
    private boolean reserve(long bytes) {
        if (!budget.tryReserve(bytes))
        { decline("workspace_declined"); return false; }
        memory += bytes; return true;
    }

    /**
     * Returns true so step() can return the decline directly as a finished verdict.
     */
    private boolean decline(String why) {
        done = true; accepted = false; reason = why; return true;
    }
    boolean accepted() { return done && accepted; }
    String reason() { return reason; }

    /**
     * Closes the summary computation, guard, wear check, state closure and every retained domain,
     * returns the reserved workspace to the budget and clears all collected state.
     */
    @Override public void close() {
        computation.close();
        if (guard != null) guard.close(); guard = null;
        if (wearBoundary != null) wearBoundary.close(); wearBoundary = null;
        if (stateClosure != null) stateClosure.close(); stateClosure = null;
        for (CapturedRecipeDomain<K> value : retained) value.close();
        retained.clear(); domain = null;
        budget.release(memory); memory = 0;
        available.clear(); seen.clear(); pending.clear(); selected.clear();
        consumed.clear(); known.clear(); uses.clear(); states.clear();
        stateProducers.clear(); stateChoices.clear(); slotFamilies.clear();
        applyingStates = null; applyingUse = null;
        acyclicWear.clear(); boundaryFamily = null;
    }
}
