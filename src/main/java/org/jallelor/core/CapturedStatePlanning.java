/*
 * Builds an exact, state-aware crafting plan in small resumable steps. It scans the captured
 * recipes for their keys and state families, then rewrites each recipe into an auxiliary catalog
 * over physical items, per-family capacity and distinct-entity tokens, and asks a proposal planner
 * for run counts in that catalog. The proposal is replayed batch by batch against concrete states:
 * stock moves through a free inventory and per-family pools, exact recipe variants are minted and
 * appended to a program, and the program is then assembled, verified and, when force is set,
 * proved. When states cannot be bound, it tries early activation claims, choice and order repairs,
 * replays in a child planner, or stricter capacity and entity floors that reshape the catalog and
 * re-propose, and otherwise stops with a reason. Callers call step until it returns true, read
 * result and outcome, then close to return every reserved byte.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

/**
 * Owns sub-workers and budget reservations, so it must be closed. close also sets done, so a later
 * step returns true at once.
 */
final class CapturedStatePlanning<K> implements AutoCloseable {
   /**
    * The factories fill the fields so that no two kinds compare equal, because records compare
    * every field. physical wraps a real key. capacity names a family with entity false.
    * entities(family) has a null group. The list form uses family "" plus a group. support puts an
    * activation id in family with an empty group, which keeps it apart from an entities key of the
    * same string.
    */
   private record Key<K>(K physical, String family, boolean entity, List<String> group) {static <K> Key<K> physical(K value) { return new Key<>(value, null, false, null); }
         static <K> Key<K> capacity(String family) { return new Key<>(null, family, false, null); }
         static <K> Key<K> entities(String family) { return new Key<>(null, family, true, null); }
         static <K> Key<K> entities(List<String> group) { return new Key<>(null, "", true, group); }
         static <K> Key<K> support(String activation) { return new Key<>(null, activation, true, List.of()); }}
   /**
    * A state whose single consumption yields capacity in each listed family, listed in capture
    * order. claim files claimed states in the pool of the first listed family.
    */
   private record Activation<K>(K state, List<String> families) {}
   /**
    * One bound state slot of a firing: the state before use, its state after one use (null when
    * there is none), the owning family, the count bound, and whether the after state keeps
    * positive capacity in that family.
    */
   private record Returned<K>(K before, K state, StateFamily<K> family, long amount, boolean usable) {}
   /**
    * Deduplication key for exact variants. Two firings of the same proposal recipe that bind equal
    * concrete slots and produce equal outputs share one restored variant.
    */
   private record Transition<K>(String variant, List<GraphRecipe.Slot<K>> slots, Map<K, Long> outputs) {}
   /**
    * State-slot demands solved together. Family "" marks a cross-family group, which
    * selectMatching solves against the shared pool.
    */
   private record ToolGroup(String family, List<StateEntityAllocation.Demand> demands) {}
   /**
    * physicalSlots holds the ordinals of every non-entity slot, both ordinary and capacity slots.
    * stateful is set when any slot names a family.
    */
   private record RestoreLayout(List<ToolGroup> groups, int[] physicalSlots, boolean stateful) {}
   /**
    * stop maps the two budget reasons to LIMITED and every other reason to DECLINED. A VERIFIED
    * outcome carries Reason.NONE.
    */
   enum Status { RUNNING, VERIFIED, DECLINED, LIMITED }
   enum Reason { NONE, LOCAL_WORK_LIMIT, WORKSPACE_DECLINED, AUXILIARY_RESULT, ACTIVATION_OWNERSHIP, UNKNOWN_AUXILIARY_BINDING, UNEXPECTED_CAPACITY_OUTPUT,
         INSUFFICIENT_DISTINCT_ENTITIES, INVALID_STATE_ALGEBRA, ORDINARY_INPUT_OWNERSHIP, UNFUNDED_EXACT_RESTORATION, FORCE_CRAFT_NOT_PROVED, UNREPRESENTABLE_RESTORATION }
   record Outcome(Status status, Reason reason) {}
   /**
    * started is handed to assembly. allowance caps the node work counted from workStarted.
    */
   private final long started = System.nanoTime(), allowance;
   private final List<CapturedCatalog.Entry<K>> entries;
   private final K target;
   private final long amount;
   /**
    * stock seeds both the free inventory and the available amounts of each proposal. Seeds that no
    * family accepts become physical requirements.
    */
   private final Map<K, Long> stock, seeds;
   /**
    * Keys treated as unbounded: spend may draw them below zero, and ordinary shortage checks skip
    * them.
    */
   private final Set<K> external;
   private final boolean preserve, force;
   private final PlanningBudget budget;
   private final long workStarted;
   /**
    * Captured families by id, in first-seen order. With more than one family the planner runs in
    * shared mode.
    */
   private final Map<String, StateFamily<K>> families = new LinkedHashMap<>();
   /**
    * Families whose recipes need more than one entity in a single run, plus "" when the combined
    * need across families exceeds one. In unshared mode, activations emit entity tokens only for
    * the families listed here.
    */
   private final Set<String> entityFamilies = new LinkedHashSet<>();
   /**
    * Keys already reserved during capture, so that a key reached again is not reserved twice.
    */
   private final Set<K> known = new LinkedHashSet<>();
   /**
    * The rewritten catalog handed to the proposal planner. Refinements replace entries in place by
    * index, so ids and bindings stay stable.
    */
   private final List<CapturedCatalog.Entry<Key<K>>> auxiliary = new ArrayList<>();
   /**
    * Maps each state_recipe_N id, which is also that entry's binding, back to the captured entry
    * it was built from.
    */
   private final Map<String, CapturedCatalog.Entry<K>> sources = new LinkedHashMap<>();
   /**
    * Maps each state_activate_N binding to the state it consumes and the families it offers.
    */
   private final Map<String, Activation<K>> activations = new LinkedHashMap<>();
   /**
    * Concrete states ready to fill capacity slots, keyed by family id, or by "" in shared mode.
    * Claims and returned states fill the pools, and slot binding drains them.
    */
   private final Map<String, Map<K, BigInteger>> pools = new LinkedHashMap<>();
   /**
    * Exact ordinary inventory during restoration. It starts from stock and is changed by every
    * restored firing, cycle jump and loop jump.
    */
   private final Map<K, BigInteger> free = new LinkedHashMap<>();
   /**
    * Exact variants by name (state_exact_N), passed to assembly together with the program.
    */
   private final Map<String, GraphRecipe<K>> restored = new LinkedHashMap<>();
   /**
    * Reverse lookup from a transition to the variant that already restores it.
    */
   private final Map<Transition<K>, String> transitions = new LinkedHashMap<>();
   /**
    * Layouts keyed by proposal recipe id. They are rebuilt after each resetRestoration.
    */
   private final Map<String, RestoreLayout> toolLayouts = new LinkedHashMap<>();
   /**
    * Picks for the firing being restored, keyed by slot ordinal. clearSelection empties the map
    * after every firing and on failure.
    */
   private final Map<Integer, List<StateEntityAllocation.Pick<K>>> toolChoices = new LinkedHashMap<>();
   /**
    * Kept across proposals. Each refinement only lowers a capacity cap and only raises an entity
    * floor, so retries cannot repeat an earlier bound.
    */
   private final Map<String, Long> capacityCaps = new LinkedHashMap<>(), entityFloors = new LinkedHashMap<>();
   /**
    * Entity-token floors for groups of two or more families. refineEntityUnion admits at most
    * eight groups.
    */
   private final Map<List<String>, Long> entityUnionFloors = new LinkedHashMap<>();
   /**
    * unclaimed holds the activation firings the proposal planned but that have not yet moved into
    * pools. advanced holds firings claimed early, which are deducted when the activation batch
    * itself is reached.
    */
   private final Map<String, BigInteger> unclaimed = new LinkedHashMap<>(), advanced = new LinkedHashMap<>();
   /**
    * The restored program: a sequence of Batch and Repeat steps over exact variants.
    */
   private final List<PlanStep> program = new ArrayList<>();
   /**
    * Every remembered key in order. Each one is offered as a possible activation during prepare.
    */
   private List<K> activationStates = new ArrayList<>();
   private Iterator<Map.Entry<K, Long>> captureStock;
   private Iterator<K> captureExternal;
   /**
    * Resumable positions: capture walks source, output, input and candidate, and prepare walks
    * entry and activation.
    */
   private int captureSource, captureOutput, captureInput, captureCandidate, entry, activation;
   /**
    * supportTried, activationTried and supportFeedbackTried let each of those repairs start at
    * most once per planner. orderTried is cleared with every new proposal.
    */
   private boolean captureStarted, captured, prepared, done, supportTried, manufacturingReplay, activationTried, replayFragmented, replayOnly, supportFeedbackTried, searchingOrder,
         orderTried, cycleDisabled, loopEvidence;
   /**
    * These counters appear only in notes. selectingGroup is the index of the next tool group to
    * solve for the current firing.
    */
   private int choiceCandidates, orderCandidates, refinements, activationAdvances, cycleJumps, loopJumps, selectingGroup;
   /**
    * step advances the first active sub-worker in a fixed order, so the fields below also encode
    * the planner's stage.
    */
   private CapturedCatalog<Key<K>>.Work planning;
   private CapturedProposalRepair<Key<K>> proposalRepair;
   private CapturedStateExpansion<K> expansion;
   private GraphPlan<Key<K>> proposed;
   private PlanCursor cursor;
   private PlanStep restorationWord;
   private StateEntityAllocation<K> allocation;
   private StateEntityMatching<K> matching;
   private StateChoiceRepair<K> choiceRepair;
   private CapturedStatePlanning<K> activationReplay;
   private CapturedProposalRepair<Key<K>> supportRepair;
   private long supportMemory, supportDeadline;
   private StateEntityMatching<K> replayFailure;
   private StateFamily<K> replayFamily;
   private GraphRecipe<Key<K>> replayBlocked;
   private Map<String, BigInteger> replayAdditional;
   private long activationCompletionAllowance;
   private StateScheduleRepair<Key<K>> orderRepair;
   private StateFamily<K> orderFailure;
   private StateRestorationCycle<K> cycle;
   private String cycleVariant;
   private StateRestorationCycle<K> loopCycle;
   private PlanCursor.LoopBoundary loopAnchor, declinedLoop;
   private AllocationSearch.Candidate<K> assembly;
   private PlanVerification<K> verification;
   private ForceCraftProof<K> production;
   private PlanningBudget.CandidateObservation observation;
   private GraphPlan<K> result;
   /**
    * memory totals the bytes taken through reserve. proposalMemory is the level at which the
    * current proposal began restoring, and resetRestoration releases everything above it.
    * programNodes starts at one for the enclosing sequence.
    */
   private long memory, restoreWork, restoreCalls, proposalMemory, choiceMemory, programNodes = 1L;
   /**
    * Exact totals used only in notes; they count restored firings, including those covered by
    * cycle and loop jumps.
    */
   private BigInteger restoredFirings = BigInteger.ZERO, cycleFirings = BigInteger.ZERO, loopFirings = BigInteger.ZERO;
   private Outcome outcome = new Outcome(Status.RUNNING, Reason.NONE);

   /**
    * Defaults the work cap to half of the remaining budget work. The other constructor takes the
    * minimum with that same half, so both bounds coincide.
    */
   CapturedStatePlanning(List<CapturedCatalog.Entry<K>> entries, K target, long amount, Map<K, Long> stock, Set<K> external, Map<K, Long> seeds, boolean preserve, boolean force,
         PlanningBudget budget) { this(entries, target, amount, stock, external, seeds, preserve, force, budget, budget.remainingWork() / 2); }

   /**
    * Only records its inputs and opens the capture iterators. All scanning happens later in step.
    * A child replay is built with this constructor and then has its state overwritten by
    * startSupportReplay.
    */
   CapturedStatePlanning(List<CapturedCatalog.Entry<K>> entries, K target, long amount, Map<K, Long> stock, Set<K> external, Map<K, Long> seeds, boolean preserve, boolean force,
         PlanningBudget budget, long maximumWork) {
      this.entries = entries;
      this.target = target;
      this.amount = amount;
      this.stock = stock;
      this.external = external;
      this.seeds = seeds;
      this.preserve = preserve;
      this.force = force;
      this.budget = budget;
      // Local limits are measured as budget nodes spent since this point, not since the budget
      // began.
      workStarted = budget.nodes();
      allowance = Math.min(maximumWork, budget.remainingWork() / 2);
      // A share this small stops at once, so the first step returns true with a LIMITED outcome.
      if (allowance < 1024) { stop(Reason.LOCAL_WORK_LIMIT); return; }
      // A failed reservation has already stopped the planner. The iterators stay null, but step
      // returns at the done check before capture could use them.
      if (!reserve(2048)) return;
      // If opening the iterators throws, close returns the reservation before the failure is
      // rethrown.
      try {
         captureStock = stock.entrySet().iterator();
         captureExternal = external.iterator();
      } catch (RuntimeException | Error failure) {
         close();
         throw failure;
      }
   }

   /**
    * Performs one bounded unit of work and returns true once done; result and outcome are final
    * only then. Each call advances exactly one stage. Nested work such as the proposal planner,
    * expansion, repairs, child replays, assembly and verification is advanced one step per call as
    * well.
    */
   boolean step() {
      if (done) return true;
      // Timing is sampled only when a candidate observation is open on entry. The finally block
      // reports to that same sample even if this step finishes the observation.
      var sample = observation;
      var allocation = sample == null ? 0L : budget.threadWork();
      var duration = sample == null ? 0L : System.nanoTime();
      // The trace stage is chosen from the same fields that select the branch below, so costs are
      // filed under the stage that incurs them.
      try (var trace = budget.trace(PlanningCostTrace.Origin.ALLOCATION, !prepared ? PlanningCostTrace.Stage.PREPARE
            : searchingOrder ? PlanningCostTrace.Stage.SCHEDULE
            : verification != null ? PlanningCostTrace.Stage.VERIFY
            : assembly != null ? PlanningCostTrace.Stage.ASSEMBLE
            : proposed != null ? PlanningCostTrace.Stage.RESTORE : PlanningCostTrace.Stage.SEARCH)) {
         budget.checkpoint();
         budget.phase(!prepared ? PlanningBudget.Phase.BUILD : assembly == null ? PlanningBudget.Phase.SOLVE : PlanningBudget.Phase.VERIFY);
         // A replay child that has reached assembly may spend the parent's remaining allowance.
         // Before assembly, the next check also holds it to 8192 nodes, so a stalled replay hands
         // control back quickly.
         var limit = replayOnly && assembly != null ? activationCompletionAllowance : allowance;
         if (budget.nodes() - workStarted >= limit) return stop(Reason.LOCAL_WORK_LIMIT);
         if (replayOnly && assembly == null && budget.nodes() - workStarted >= 8192) return stop(Reason.LOCAL_WORK_LIMIT);
         // The branch order is significant: capture and prepare first, then expansion, proposal
         // repair, support repair, child replay, order search, verification, assembly,
         // restoration, and last the base catalog search.
         if (!captured) capture();
         else if (!prepared) prepare();
         else if (expansion != null) {
            // Expansion replaces this planner's own search entirely. Its null result declines the
            // candidate with AUXILIARY_RESULT.
            if (expansion.step()) {
               result = expansion.result();
               expansion.close();
               expansion = null;
               if (result == null) return stop(Reason.AUXILIARY_RESULT);
               done = true;
               outcome = new Outcome(Status.VERIFIED, Reason.NONE);
            }
         } else if (proposalRepair != null) {
            if (proposalRepair.step()) {
               proposed = proposalRepair.result();
               proposalRepair.close();
               proposalRepair = null;
               // With no repaired proposal, beginProposal runs without previous counts; it asks
               // the repair factory again and otherwise starts the base catalog search.
               if (proposed == null) beginProposal();
               else { proposalMemory = memory; startRestoration(proposed.steps()); }
            }
         } else if (supportRepair != null) restoreManufacturingProposal();
         else if (activationReplay != null) restoreActivationReplay();
         else if (searchingOrder) reschedule();
         else if (verification != null) verify();
         else if (assembly != null) {
            if (assembly.step()) {
               // An assembly without a plan first retries another order, then a wider state
               // boundary, and stops only when both decline.
               if (assembly.plan == null) {
                  if (continueOrder()) return false;
                  if (expandStateBoundary(Reason.UNFUNDED_EXACT_RESTORATION)) return false;
                  return stop(Reason.UNFUNDED_EXACT_RESTORATION);
               }
               // Verification wraps the assembled plan; verify later reads assembly.plan as the
               // result.
               verification = new PlanVerification<>(assembly.plan, budget, assembly);
            }
         } else if (proposed != null) restore();
         else if (planning.step()) {
            proposed = planning.result().plan();
            planning.close();
            planning = null;
            // An infeasible abstract plan cannot be restored, so the proposal is dropped before
            // any restoration memory is taken.
            if (!proposed.feasible()) {
               proposed = null;
               if (expandStateBoundary(Reason.AUXILIARY_RESULT)) return false;
               return stop(Reason.AUXILIARY_RESULT);
            }
            // This memory level becomes the baseline that resetRestoration returns to, which keeps
            // the catalog's bytes while restoration scratch is released.
            proposalMemory = memory;
            startRestoration(proposed.steps());
         }
         return done;
      } catch (PlanningBudget.Exhausted limit) {
         // Only memory exhaustion turns into a LIMITED outcome. Any other budget limit propagates
         // to the caller.
         if (limit.limit() != PlanningBudget.Limit.MEMORY_LIMIT) throw limit;
         return stop(Reason.WORKSPACE_DECLINED);
      } catch (ArithmeticException overflow) {
         // Overflow in exact arithmetic anywhere in a step declines the candidate instead of
         // propagating.
         return stop(Reason.UNREPRESENTABLE_RESTORATION);
      } finally { if (sample != null) sample.step(allocation, duration); }
   }

   /**
    * Hands the whole request to CapturedStateExpansion, offering every activation state as
    * eligible and half of the unused local allowance. A replay child never expands. A false return
    * tells the caller to stop instead.
    */
   private boolean expandStateBoundary(Reason reason) {
      if (replayOnly) return false;
      finishObservation(PlanningBudget.CandidateOutcome.INCONCLUSIVE);
      // Any current proposal and its restoration state are discarded first, releasing the
      // restoration memory they hold.
      if (proposed != null) resetProposal();
      var eligible = (Iterable<K>) () -> activations.values().stream().map(Activation::state).iterator();
      var remaining = Math.max(0L, allowance - (budget.nodes() - workStarted));
      expansion = CapturedStateExpansion.create(entries, eligible, target, amount, stock, external, seeds, preserve, force, budget, remaining / 2);
      if (expansion == null) return false;
      budget.note("candidate_state", "expand_boundary; reason=" + reason + "; negative_proofs=false");
      return true;
   }

   /**
    * Scans one item per call: stock entries, each of which also seeds free, then external keys,
    * then, for each captured entry, a start tick, its outputs and every candidate of every input.
    * Each new key is reserved once. The first family object seen for an id is the one kept.
    */
   private void capture() {
      if (captureStock.hasNext()) {
         budget.compilationCheck();
         var value = captureStock.next();
         if (rememberKey(value.getKey())) free.put(value.getKey(), PlanningInventory.exactAmount(stock, value.getKey()));
      } else if (captureExternal.hasNext()) {
         budget.compilationCheck();
         rememberKey(captureExternal.next());
      } else if (captureSource < entries.size()) {
         var recipe = entries.get(captureSource).recipe();
         if (!captureStarted) {
            budget.compilationCheck();
            captureStarted = true;
         } else if (captureOutput < recipe.outputs().size()) {
            budget.compilationScan();
            rememberKey(recipe.outputs().get(captureOutput++).what());
         } else if (captureInput < recipe.inputs().size()) {
            var alternatives = recipe.inputs().get(captureInput).candidates();
            if (captureCandidate < alternatives.size()) {
               budget.compilationCheck();
               var alternative = alternatives.get(captureCandidate++);
               // A false from rememberKey means a reservation failed and the planner has stopped,
               // so this candidate's family is not recorded.
               if (!rememberKey(alternative.stack().what()) || alternative.remaining() != null && !rememberKey(alternative.remaining())) return;
               var family = alternative.family();
               if (family != null) {
                  var id = family.id();
                  // Family ids key the pools and auxiliary keys, and "" already names the shared
                  // pool and the combined entity tokens, so an empty id is rejected.
                  if (id == null || id.isEmpty()) throw new IllegalArgumentException("Empty state family identity");
                  if (!families.containsKey(id) && reserve(160)) families.put(id, family);
               }
            } else {
               budget.compilationScan();
               captureInput++;
               captureCandidate = 0;
            }
         } else {
            budget.compilationScan();
            // Moving to the next source resets all per-entry cursors, including the start tick.
            captureSource++;
            captureCandidate = captureInput = captureOutput = 0;
            captureStarted = false;
         }
      } else {
         budget.compilationCheck();
         // The iterators are dropped because stock and external are read directly from here on.
         captured = true;
         captureStock = null;
         captureExternal = null;
         if (budget.proofJournal() != null) budget.proofJournal().markIncomplete();
         budget.note("candidate_state", "start; families=" + families.size() + "; known=" + known.size() + "; allowance=" + allowance + "; negative_proofs=false");
      }
   }

   /**
    * Returns false only after a failed reservation, when stop has already run. Each new key is
    * also appended to activationStates, so prepare considers it as an activation.
    */
   private boolean rememberKey(K key) {
      if (known.contains(key)) return true;
      if (!reserve(160)) return false;
      known.add(key);
      activationStates.add(key);
      return true;
   }

   /**
    * Builds the auxiliary catalog one item per call: first each captured entry, then each
    * remembered key as a possible activation, and finally the first proposal. The order matters
    * because activation outputs depend on entityFamilies, which the first pass fills.
    */
   private void prepare() {
      budget.compilationCheck();
      if (entry < entries.size()) {
         var source = entries.get(entry++);
         var inputs = new ArrayList<CapturedRecipe.Input<Key<K>>>();
         var entities = new LinkedHashMap<String, Long>();
         for (var input : source.recipe().inputs()) {
            var candidates = new ArrayList<CapturedRecipe.Candidate<Key<K>>>();
            var ids = new LinkedHashSet<String>();
            for (var candidate : input.candidates()) {
               budget.compilationCheck();
               // Ordinary candidates keep amount, remainder, configuration and reusable flags,
               // mapped onto physical keys.
               if (candidate.family() == null) {
                  if (!reserve(128)) return;
                  candidates.add(new CapturedRecipe.Candidate<>(new CapturedRecipe.Amount<>(Key.physical(candidate.stack().what()), candidate.stack().amount()),
                        candidate.remaining() == null ? null : Key.physical(candidate.remaining()), candidate.configuration(), candidate.reusable()));
               } else if (candidate.stack().amount() == 1 && !candidate.configuration() && !candidate.reusable() && ids.add(candidate.family().id())) {
                  if (!reserve(128)) return;
                  candidates.add(new CapturedRecipe.Candidate<>(new CapturedRecipe.Amount<>(Key.capacity(candidate.family().id()), 1), null, false));
               }
            }
            // An input left with no candidates leaves the entry unplannable. It is skipped with no
            // auxiliary entry and no source, and the cursor has already moved past it.
            if (candidates.isEmpty()) return;
            inputs.add(new CapturedRecipe.Input<>(input.multiplier(), candidates, input.mode()));
            // When every surviving candidate of an input draws on one family, the input's
            // multiplier counts toward that family's entity need for one run. Physical keys have a
            // null family, so they never count.
            var family = candidates.getFirst().stack().what().family();
            if (family != null && candidates.stream().allMatch(candidate -> family.equals(candidate.stack().what().family())))
               entities.merge(family, input.multiplier(), Math::addExact);
         }
         // A family needed more than once per run adds an indivisible, reusable demand for that
         // many entity tokens. Tokens come one per activation, so the run needs that many
         // activated states. Example: multipliers 2 and 1 on family f give entities(f) of 3.
         for (var need : entities.entrySet()) {
            if (need.getValue() <= 1) continue;
            budget.compilationCheck();
            if (!reserve(256)) return;
            entityFamilies.add(need.getKey());
            inputs.add(new CapturedRecipe.Input<>(1, List.of(new CapturedRecipe.Candidate<>(
                  new CapturedRecipe.Amount<>(Key.entities(need.getKey()), need.getValue()), null, true, true)), CapturedRecipe.InputMode.INDIVISIBLE));
         }
         // In shared mode the needs of all families are summed. Example: f1 needing 1 and f2
         // needing 1 give a combined demand of 2 on the "" token, even though neither family alone
         // needs more than one.
         if (shared()) {
            var total = entities.values().stream().mapToLong(Long::longValue).reduce(0, Math::addExact);
            if (total > 1) {
               if (!reserve(256)) return;
               entityFamilies.add("");
               inputs.add(new CapturedRecipe.Input<>(1, List.of(new CapturedRecipe.Candidate<>(
                     new CapturedRecipe.Amount<>(Key.<K>entities(""), total), null, true, true)), CapturedRecipe.InputMode.INDIVISIBLE));
            }
         }
         var outputs = new ArrayList<CapturedRecipe.Amount<Key<K>>>();
         for (var output : source.recipe().outputs()) outputs.add(new CapturedRecipe.Amount<>(Key.physical(output.what()), output.amount()));
         // entry has already been incremented, so the id carries the zero-based index of the
         // source entry.
         var id = "state_recipe_" + (entry - 1);
         sources.put(id, source);
         if (!reserve(256 + 160L * (inputs.size() + outputs.size()))) return;
         auxiliary.add(new CapturedCatalog.Entry<>(id, id, new CapturedRecipe<>(inputs, outputs, source.recipe().external(), true)));
      } else if (activation < activationStates.size()) {
         var state = activationStates.get(activation++);
         var offered = new ArrayList<String>();
         var outputs = new ArrayList<CapturedRecipe.Amount<Key<K>>>();
         for (var family : families.values()) {
            budget.compilationCheck();
            if (!family.accepts(state)) continue;
            var capacity = family.capacity(state);
            if (capacity <= 0) continue;
            if (!reserve(!shared() && !entityFamilies.contains(family.id()) ? 128 : 256)) return;
            offered.add(family.id());
            outputs.add(new CapturedRecipe.Amount<>(Key.capacity(family.id()), capacity));
            if (shared() || entityFamilies.contains(family.id()))
               outputs.add(new CapturedRecipe.Amount<>(Key.entities(family.id()), 1));
         }
         // A key that no family can use produces no activation; the loop simply moves on to the
         // next key.
         if (offered.isEmpty()) return;
         // The combined "" token exists only when some recipe needed it, and each activation then
         // yields one.
         if (entityFamilies.contains("")) {
            if (!reserve(128)) return;
            outputs.add(new CapturedRecipe.Amount<>(Key.<K>entities(""), 1));
         }
         if (!reserve(384)) return;
         var id = "state_activate_" + activations.size();
         var input = new CapturedRecipe.Input<Key<K>>(1, List.of(new CapturedRecipe.Candidate<>(
               new CapturedRecipe.Amount<>(Key.physical(state), 1), null, false)), CapturedRecipe.InputMode.INDIVISIBLE);
         activations.put(id, new Activation<>(state, List.copyOf(offered)));
         auxiliary.add(new CapturedCatalog.Entry<>(id, id, new CapturedRecipe<>(List.of(input), outputs, false, false)));
      } else {
         beginProposal();
         prepared = true;
      }
   }

   private void beginProposal() { beginProposal(null); }

   /**
    * Builds the requirements for a proposal and starts either a proposal repair or the base
    * catalog search. previous holds the pattern counts of a discarded proposal, or null.
    */
   private void beginProposal(Map<String, BigInteger> previous) {
      var available = new LinkedHashMap<Key<K>, BigInteger>();
      stock.forEach((key, count) -> available.put(Key.physical(key), PlanningInventory.exactAmount(stock, key)));
      var required = new LinkedHashMap<Key<K>, Long>();
      // Seeds that some family accepts are states, so they are not demanded as physical items. The
      // others become physical requirements with their seed counts.
      for (var seed : seeds.entrySet()) {
         var state = false;
         for (var family : families.values()) {
            budget.compilationCheck();
            if (family.accepts(seed.getKey())) { state = true; break; }
         }
         if (!state) required.put(Key.physical(seed.getKey()), seed.getValue());
      }
      // The floors found by earlier refinements become required entity tokens, forcing enough
      // activations into the new proposal.
      entityFloors.forEach((family, floor) -> required.put(Key.entities(family), floor));
      entityUnionFloors.forEach((group, floor) -> required.put(Key.entities(group), floor));
      var emitted = new LinkedHashSet<Key<K>>();
      external.forEach(key -> emitted.add(Key.physical(key)));
      // When the repair factory returns null, the base catalog search begins with the same inputs.
      proposalRepair = CapturedProposalRepair.create(auxiliary, previous, Key.physical(target), amount, PlanningInventory.exactSnapshot(available),
            emitted, required, preserve, force, budget);
      if (proposalRepair != null) return;
      planning = new CapturedCatalog<>(auxiliary, false).begin(Key.physical(target), amount, PlanningInventory.exactSnapshot(available), emitted, required,
            preserve, force, budget);
   }

   /**
    * Restores the cursor's current batch and adds the thread work spent on it to restoreWork.
    */
   private void restore() {
      var begin = budget.threadWork();
      budget.check();
      // Loop compression is checked only when the word has mixed loops, and it runs before the
      // batch is read, so a skip takes effect first.
      if (cursor.hasMixedLoops()) observeLoop();
      var batch = cursor.current();
      // A null batch means the whole word has been dispatched. The program built so far then goes
      // to assembly together with the exact variants.
      if (batch == null) {
         restoreWork += budget.threadWork() - begin;
         assembly = new AllocationSearch.Candidate<>(new PlanStep.Sequence(program), restored, target, amount, stock, seeds, external, preserve, force, false, budget, started);
         return;
      }
      try { restore(batch); }
      finally {
         restoreWork += budget.threadWork() - begin;
         restoreCalls++;
      }
   }

   /**
    * Restores firings of the current batch. Activation batches move states into pools. Other
    * batches bind concrete states to slots, update free, mint or reuse an exact variant and append
    * it, and may then compress repeats into a cycle. A call that is still choosing states, or that
    * fails, returns without dispatching, so the same batch is seen again.
    */
   private void restore(PlanStep.Batch batch) {
      var source = proposed.recipes().get(batch.recipe());
      // Cycle tracking is tied to one proposal recipe. A switch drops any partial cycle and
      // enables cycles again.
      if (!source.id().equals(cycleVariant)) {
         clearCycle();
         cycleVariant = source.id();
         cycleDisabled = false;
      }
      // Activation batches add no program step. They claim states out of free into the pools,
      // after subtracting firings claimed early. Example: 5 runs with 2 advanced clears the
      // advance and claims 3.
      var activating = activations.get(source.binding());
      if (activating != null) {
         clearLoop();
         var count = BigInteger.valueOf(batch.runs());
         var advance = advanced.getOrDefault(source.binding(), BigInteger.ZERO).min(count);
         if (advance.signum() > 0) advanced.compute(source.binding(), (state, amount) -> amount.subtract(advance));
         count = count.subtract(advance);
         if (count.signum() > 0 && !claim(source.binding(), activating, count)) { stop(Reason.ACTIVATION_OWNERSHIP); return; }
         cursor.dispatched(batch.runs());
         return;
      }
      // Every other auxiliary binding must map back to a captured entry.
      var original = sources.get(source.binding());
      if (original == null) { stop(Reason.UNKNOWN_AUXILIARY_BINDING); return; }
      // selectTools may need several calls. Until it returns true this call returns undispatched,
      // and the same batch comes back.
      if (!selectTools(source, original)) return;
      var layout = toolLayouts.get(source.id());
      var stateful = layout.stateful();
      // Each firing of a stateful batch can change the states it binds, so such batches restore
      // one firing at a time. Stateless batches restore in bulk.
      var runs = stateful ? 1L : batch.runs();
      var slots = new ArrayList<GraphRecipe.Slot<K>>();
      var outputs = new LinkedHashMap<K, Long>();
      var returns = new ArrayList<Returned<K>>();
      // Entity tokens are bookkeeping and are not real outputs. A capacity key among outputs means
      // the catalog is inconsistent.
      for (var output : source.outputs().entrySet()) {
         if (output.getKey().entity()) continue;
         if (output.getKey().family() != null) { stop(Reason.UNEXPECTED_CAPACITY_OUTPUT); return; }
         outputs.merge(output.getKey().physical(), output.getValue(), Math::addExact);
      }
      for (var ordinal : layout.physicalSlots()) {
         var slot = source.slots().get(ordinal);
         budget.check();
         if (slot.key().family() == null) slots.add(new GraphRecipe.Slot<>(slot.key().physical(), slot.amount(), slot.inputSlot(), slot.configuration(),
               slot.reusable()));
         else {
            var family = families.get(slot.key().family());
            var input = original.recipe().inputs().get(slot.inputSlot());
            var selected = toolChoices.get(ordinal);
            // Slots with picks use them. Otherwise the slot is the lone single-unit demand of its
            // family, and takeTools fills it greedily from the pool.
            if (!(selected == null ? takeTools(family, slot, original.recipe().mixed(input), slots, returns) : takeSelected(family, slot, selected, slots, returns))) {
               // A false caused by stop leaves done set, so no recovery is tried. A null source
               // skips early activation claims in allocationFailed.
               if (!done) allocationFailed(family, null);
               return;
            }
         }
      }
      var ordinaryNeeded = new LinkedHashMap<K, BigInteger>();
      var ordinarySpent = new LinkedHashMap<K, BigInteger>();
      var ordinaryProduced = new LinkedHashMap<K, BigInteger>();
      for (var ordinal : layout.physicalSlots()) {
         var slot = source.slots().get(ordinal);
         if (slot.key().family() != null) continue;
         // Configuration slots count once per call and other slots once per run. Reusable slots
         // must be present but are not spent.
         var quantity = BigInteger.valueOf(slot.amount()).multiply(BigInteger.valueOf(slot.configuration() ? 1 : runs));
         ordinaryNeeded.merge(slot.key().physical(), quantity, BigInteger::add);
         if (!slot.reusable()) ordinarySpent.merge(slot.key().physical(), quantity, BigInteger::add);
      }
      // When a stateful firing returns every bound state unchanged, the same exact firing can
      // repeat for the whole batch; otherwise one firing is restored. A null after state never
      // equals its before state.
      var outputBatch = stateful && returns.stream().allMatch(value -> value.before().equals(value.state())) ? batch.runs() : 1L;
      var loop = outputBatch > 1;
      if (loop) for (var output : source.executionOutputs().entrySet()) {
         if (!output.getKey().entity())
            ordinaryProduced.merge(output.getKey().physical(), BigInteger.valueOf(output.getValue()), BigInteger::add);
      }
      // External keys are never short. A real shortfall first asks the order search for another
      // candidate and otherwise stops.
      for (var need : ordinaryNeeded.entrySet()) {
         if (loop) budget.check();
         if (external.contains(need.getKey())) continue;
         var current = this.free.getOrDefault(need.getKey(), BigInteger.ZERO);
         if (current.compareTo(need.getValue()) < 0) {
            if (continueOrder()) return;
            stop(Reason.ORDINARY_INPUT_OWNERSHIP);
            return;
         }
         if (loop) {
            var spent = ordinarySpent.getOrDefault(need.getKey(), BigInteger.ZERO)
                  .subtract(ordinaryProduced.getOrDefault(need.getKey(), BigInteger.ZERO));
            // Repeats are limited by net consumption. Example: free 10, need 4 and net spend 3
            // give (10-4)/3+1 = 3 firings; after two firings 4 remain, which still covers the
            // third.
            if (spent.signum() > 0)
               outputBatch = Math.min(outputBatch, ExactAmounts.capped(current.subtract(need.getValue()).divide(spent).add(BigInteger.ONE)));
         }
      }
      // In a loop, free changes by the net amount times the firings, floored at zero. Otherwise
      // each spent amount goes through spend, which lets external keys go below their count.
      if (loop) {
         var firings = BigInteger.valueOf(outputBatch);
         var affected = new LinkedHashSet<>(ordinarySpent.keySet());
         affected.addAll(ordinaryProduced.keySet());
         for (var key : affected) {
            budget.check();
            var change = ordinaryProduced.getOrDefault(key, BigInteger.ZERO).subtract(ordinarySpent.getOrDefault(key, BigInteger.ZERO));
            free.put(key, free.getOrDefault(key, BigInteger.ZERO).add(change.multiply(firings)).max(BigInteger.ZERO));
         }
      } else ordinarySpent.forEach(this::spend);
      // retained becomes false when any state is used up, or moves to free because no family can
      // use it again. Loop and cycle tracking rely on states staying in the pools.
      var retained = true;
      for (var value : returns) {
         if (value.state() == null) { retained = false; continue; }
         outputs.merge(value.state(), value.amount(), Math::addExact);
         // An after state unusable in its own family still returns to the pool when another family
         // can use it; that can only happen in shared mode.
         if (!value.usable() && !usable(value.state(), value.family())) {
            retained = false;
            free.merge(value.state(), BigInteger.valueOf(value.amount()), BigInteger::add);
         } else pool(value.family()).merge(value.state(), BigInteger.valueOf(value.amount()), BigInteger::add);
      }
      // Without a loop, outputs arrive once per run. With a loop, they were already counted in the
      // net change above.
      if (!loop) for (var output : source.executionOutputs().entrySet())
         if (!output.getKey().entity())
            free.merge(output.getKey().physical(), BigInteger.valueOf(output.getValue()).multiply(BigInteger.valueOf(runs)), BigInteger::add);
      // Equal slots and outputs reuse one variant, which lets cycles and program merging recognise
      // repeats.
      var transition = new Transition<>(source.id(), slots, outputs);
      var variant = transitions.get(transition);
      var repeated = variant != null;
      if (variant == null) {
         if (!reserve(384 + 112L * (slots.size() + outputs.size()))) return;
         variant = "state_exact_" + restored.size();
         var exact = new GraphRecipe<>(variant, original.binding(), slots, outputs);
         restored.put(variant, exact);
         transitions.put(new Transition<>(source.id(), exact.slots(), exact.outputs()), variant);
      }
      if (!append(variant, runs, outputBatch)) return;
      // The number of proposal firings covered: all runs for a stateless batch, one for a stateful
      // single firing, or the full batch when states are unchanged.
      var consumed = Math.multiplyExact(runs, outputBatch);
      restoredFirings = restoredFirings.add(BigInteger.valueOf(consumed));
      cursor.dispatched(consumed);
      // Picks belong to one firing; dropping them also releases their memory before the next
      // firing.
      clearSelection();
      // A firing that reused a stateful variant counts as evidence that the enclosing loop may
      // repeat exactly.
      if (cursor.hasMixedLoops()) {
         if (!retained) clearLoop();
         else {
            loopEvidence |= stateful && repeated;
            if (loopCycle != null) recordLoop(source, variant, runs, outputBatch, ordinaryNeeded, ordinarySpent);
         }
      }
      // A stateful batch with runs left, whose states all stayed in the pools, is a candidate for
      // cycle compression over the remaining runs.
      if (stateful && retained && outputBatch == 1 && batch.runs() > 1)
         repeatCycle(source, variant, repeated, batch.runs() - 1, ordinaryNeeded, ordinarySpent);
      else {
         clearCycle();
         // Cycles are enabled again only when the whole batch was dispatched at once.
         if (batch.runs() == consumed) cycleDisabled = false;
      }
   }

   /**
    * The first firing that reuses a variant only opens a cycle; later firings are recorded into
    * it. Failing to open or reserve disables cycles until the recipe changes.
    */
   private void repeatCycle(GraphRecipe<Key<K>> source, String variant, boolean reused, long remaining, Map<K, BigInteger> needed, Map<K, BigInteger> spent) {
      if (cycleDisabled) return;
      if (cycle == null) {
         if (reused) {
            cycle = StateRestorationCycle.start(variant, pools, budget);
            if (cycle == null) cycleDisabled = true;
         }
         return;
      }
      var bytes = 64 + 160L * source.executionOutputs().size();
      if (!budget.tryReserve(bytes)) { clearCycle(); cycleDisabled = true; return; }
      try { recordCycle(source, variant, remaining, needed, spent); }
      finally { budget.release(bytes); }
   }

   /**
    * Records one firing. Once the pools match the cycle's start, as many copies as free allows are
    * applied and dispatched in one jump, followed by a single Repeat step. Cycles are then
    * disabled until the recipe changes or a whole batch is dispatched.
    */
   private void recordCycle(GraphRecipe<Key<K>> source, String variant, long remaining, Map<K, BigInteger> needed, Map<K, BigInteger> spent) {
      var produced = new LinkedHashMap<K, BigInteger>();
      for (var output : source.executionOutputs().entrySet()) {
         budget.check();
         if (!output.getKey().entity())
            produced.merge(output.getKey().physical(), BigInteger.valueOf(output.getValue()), BigInteger::add);
      }
      // A firing the cycle cannot represent ends the attempt for this run of the recipe.
      if (!cycle.record(variant, needed, spent, produced)) {
         clearCycle();
         cycleDisabled = true;
         return;
      }
      // No match yet: the cycle stays open and keeps recording.
      if (!cycle.matches(variant, pools)) return;
      var copies = cycle.copies(remaining, free, external);
      if (copies > 0) {
         var bytes = 128 + 96L * cycle.firings();
         if (budget.tryReserve(bytes)) {
            memory += bytes;
            var word = cycle.word();
            // A cycle jump nested inside a tracked loop must be recorded by the loop too;
            // otherwise the loop attempt is abandoned.
            if (loopCycle != null && !loopCycle.record(cycle, word, copies)) declineLoop();
            cycle.apply(copies, free);
            program.add(new PlanStep.Repeat(word, copies));
            programNodes += cycle.firings() + 2;
            var skipped = Math.multiplyExact(copies, cycle.firings());
            cursor.dispatched(skipped);
            restoredFirings = restoredFirings.add(BigInteger.valueOf(skipped));
            cycleFirings = cycleFirings.add(BigInteger.valueOf(skipped));
            cycleJumps++;
         }
      }
      // After one match, whether or not copies were applied, the cycle is closed and disabled.
      clearCycle();
      cycleDisabled = true;
   }

   private void clearCycle() {
      if (cycle != null) cycle.close();
      cycle = null;
   }

   /**
    * Tracks whole iterations of a mixed loop. At a repeated boundary of the same loop, the
    * iterations spent since the anchor form a word. Copies of that word are applied to free and
    * the cursor skips them. Any attempt marks its boundary as declined so it is not started again
    * there.
    */
   private void observeLoop() {
      var boundary = cursor.loopBoundary(budget);
      // Leaving the anchored loop invalidates what was recorded.
      if (loopCycle != null && !cursor.insideLoop(loopAnchor)) clearLoop();
      if (boundary == null) return;
      if (loopCycle != null) {
         if (!boundary.sameLoop(loopAnchor)) return;
         // Example: an anchor with 10 iterations left and a boundary with 8 left give 2 per word,
         // so at most 4 copies are offered.
         var consumed = loopAnchor.remaining() - boundary.remaining();
         if (consumed <= 0 || !loopCycle.matches("", pools)) return;
         var copies = loopCycle.copiesOfWord(boundary.remaining() / consumed, free, external);
         if (copies > 0) {
            var bytes = Math.addExact(128, Math.multiplyExact(96L, loopCycle.nodes()));
            if (budget.tryReserve(bytes)) {
               memory += bytes;
               var word = loopCycle.word();
               loopCycle.apply(copies, free);
               program.add(new PlanStep.Repeat(word, copies));
               programNodes += loopCycle.nodes() + 2;
               cursor.skipLoop(boundary, Math.multiplyExact(consumed, copies));
               var skipped = loopCycle.exactFirings().multiply(BigInteger.valueOf(copies));
               restoredFirings = restoredFirings.add(skipped);
               loopFirings = loopFirings.add(skipped);
               loopJumps++;
               // A loop jump changes pools and free amounts, so any per-recipe cycle is dropped
               // and cycles are enabled again.
               clearCycle();
               cycleVariant = null;
               cycleDisabled = false;
            }
         }
         declinedLoop = boundary;
         clearLoop();
      } else if (loopEvidence && !pools.isEmpty() && boundary.remaining() > 1 && !boundary.sameLoop(declinedLoop)) {
         loopCycle = StateRestorationCycle.start("", pools, budget);
         if (loopCycle == null) declinedLoop = boundary;
         else loopAnchor = boundary;
      }
   }

   /**
    * Adds one restored batch to the loop word, with outputs scaled by runs and the repeat count
    * passed separately. A failed reservation or record abandons the loop.
    */
   private void recordLoop(GraphRecipe<Key<K>> source, String variant, long runs, long repeats, Map<K, BigInteger> needed, Map<K, BigInteger> spent) {
      var bytes = 64 + 160L * source.executionOutputs().size();
      if (!budget.tryReserve(bytes)) { declineLoop(); return; }
      try {
         var produced = new LinkedHashMap<K, BigInteger>();
         var firings = BigInteger.valueOf(runs);
         for (var output : source.executionOutputs().entrySet()) {
            budget.check();
            if (!output.getKey().entity())
               produced.merge(output.getKey().physical(), BigInteger.valueOf(output.getValue()).multiply(firings), BigInteger::add);
         }
         if (!loopCycle.record(variant, runs, repeats, needed, spent, produced)) declineLoop();
      } finally { budget.release(bytes); }
   }

   /**
    * The anchor is remembered before clearing, so observeLoop will not restart at the same
    * boundary.
    */
   private void declineLoop() { declinedLoop = loopAnchor; clearLoop(); }

   /**
    * Also clears loopEvidence, so a new loop needs fresh evidence.
    */
   private void clearLoop() {
      if (loopCycle != null) loopCycle.close();
      loopCycle = null;
      loopAnchor = null;
      loopEvidence = false;
   }

   /**
    * Chooses states for the current firing, one tool group per call, and returns true once every
    * group is chosen. The layout is built once per proposal recipe. A false return means either
    * more work remains or the planner has handled a failure.
    */
   private boolean selectTools(GraphRecipe<Key<K>> source, CapturedCatalog.Entry<K> original) {
      var layout = toolLayouts.get(source.id());
      if (layout == null) {
         if (!reserve(128 + 8L * source.slots().size())) return false;
         var physical = new int[source.slots().size()];
         var physicalTotal = 0;
         var stateful = false;
         var grouped = new LinkedHashMap<String, List<StateEntityAllocation.Demand>>();
         for (var ordinal = 0; ordinal < source.slots().size(); ordinal++) {
            budget.check();
            var slot = source.slots().get(ordinal);
            stateful |= slot.key().family() != null;
            if (!slot.key().entity()) physical[physicalTotal++] = ordinal;
            // Each non-entity state slot becomes a demand, tagged with whether its input allows
            // mixed states.
            if (slot.key().family() != null && !slot.key().entity()) {
               grouped.computeIfAbsent(slot.key().family(), ignored -> new ArrayList<>())
                     .add(new StateEntityAllocation.Demand(ordinal, slot.amount(), original.recipe().mixed(original.recipe().inputs().get(slot.inputSlot()))));
            }
         }
         var scopes = new ArrayList<ToolGroup>();
         // Demands on two or more families form one combined group solved by matching. A single
         // family forms a group unless it is unshared with one demand of one unit, which takeTools
         // handles greedily.
         if (grouped.size() > 1) {
            var combined = new ArrayList<StateEntityAllocation.Demand>();
            grouped.values().forEach(combined::addAll);
            if (!reserve(160 + 64L * combined.size())) return false;
            scopes.add(new ToolGroup("", List.copyOf(combined)));
         } else for (var entry : grouped.entrySet()) {
            var demands = entry.getValue();
            if (shared() || demands.size() != 1 || demands.getFirst().amount() != 1) {
               if (!reserve(160 + 64L * demands.size())) return false;
               scopes.add(new ToolGroup(entry.getKey(), List.copyOf(demands)));
            }
         }
         layout = new RestoreLayout(scopes, Arrays.copyOf(physical, physicalTotal), stateful);
         toolLayouts.put(source.id(), layout);
      }
      var groups = layout.groups();
      // Layouts with no groups are ready at once.
      if (selectingGroup == groups.size()) return true;
      var group = groups.get(selectingGroup);
      if (group.family().isEmpty()) return selectMatching(source, group);
      var family = families.get(group.family());
      // A lone demand that does not mix states, over a pool of at most 128 states, tries the
      // single-choice selector first. A null from it falls through to the general allocation.
      if (allocation == null && group.demands().size() == 1 && !group.demands().getFirst().mixed()
            && pool(family).size() <= 128) {
         var repair = choiceRepair != null && choiceRepair.active() ? choiceRepair : null;
         var single = StateEntitySingleChoice.select(group.demands().getFirst(), pool(family), family, shared(),
               repair == null ? null : (state -> repair.score(family, state)),
               repair == null || !repair.costsEnabled() ? null : (state -> repair.cost(family, state)), budget);
         if (single != null) {
            if (single.pick() == null) {
               allocationFailed(family, source, single.failure() == StateEntityAllocation.Failure.WHOLE_KEY_FRAGMENTATION);
               return false;
            }
            var bytes = 320L;
            if (!reserve(bytes)) return false;
            choiceMemory += bytes;
            toolChoices.put(single.pick().slot(), List.of(single.pick()));
            selectingGroup++;
            // Returns true only when this was the last group; otherwise the next call solves the
            // next one.
            return selectingGroup == groups.size();
         }
      }
      // The general allocation is created in one call and stepped in later calls, and its
      // temporary supply list is released straight away.
      if (allocation == null) {
         var bytes = 64 + 80L * pool(family).size();
         if (!budget.tryReserve(bytes)) { stop(Reason.WORKSPACE_DECLINED); return false; }
         try {
            var supplies = new ArrayList<StateEntityAllocation.Supply<K>>();
            for (var entry : pool(family).entrySet()) {
               budget.check();
               // States with no capacity here are invalid in unshared mode. In shared mode the
               // pool also holds other families' states, so they are skipped.
               var capacity = family.accepts(entry.getKey()) ? family.capacity(entry.getKey()) : 0L;
               if (capacity > 0) supplies.add(new StateEntityAllocation.Supply<>(entry.getKey(), entry.getValue(), capacity));
               else if (!shared()) { stop(Reason.INVALID_STATE_ALGEBRA); return false; }
            }
            // Choice-repair scores are used only when there are at most 256 supplies.
            var repair = choiceRepair != null && choiceRepair.active() && supplies.size() <= 256 ? choiceRepair : null;
            allocation = StateEntityAllocation.create(group.demands(), supplies, repair == null ? null : (state -> repair.score(family, state)),
                  repair == null || !repair.costsEnabled() ? null : (state -> repair.cost(family, state)), budget);
         }
         finally { budget.release(bytes); }
         if (allocation == null) stop(Reason.WORKSPACE_DECLINED);
         return false;
      }
      // A finished allocation files its picks by slot, then moves to the next group; the next call
      // returns true if none remain.
      if (!allocation.step()) return false;
      if (!allocation.feasible()) { allocationFailed(family, source); return false; }
      var bytes = 128 + 192L * allocation.result().size();
      if (!reserve(bytes)) return false;
      choiceMemory += bytes;
      for (var pick : allocation.result()) {
         budget.check();
         toolChoices.computeIfAbsent(pick.slot(), ignored -> new ArrayList<>()).add(pick);
      }
      allocation.close();
      allocation = null;
      selectingGroup++;
      return false;
   }

   /**
    * Solves a cross-family group against the shared pool. A state's capacity is taken as the
    * largest among the demanded families that accept it, and each demand admits only states its
    * own family accepts. Creation and stepping happen in separate calls, as in selectTools.
    */
   private boolean selectMatching(GraphRecipe<Key<K>> source, ToolGroup group) {
      if (matching == null) {
         var pool = pools.computeIfAbsent("", ignored -> new LinkedHashMap<>());
         var bytes = 64 + 80L * pool.size();
         if (!budget.tryReserve(bytes)) { stop(Reason.WORKSPACE_DECLINED); return false; }
         try {
            var supplies = new ArrayList<StateEntityAllocation.Supply<K>>();
            for (var entry : pool.entrySet()) {
               var capacity = 0L;
               for (var demand : group.demands()) {
                  budget.check();
                  var family = families.get(source.slots().get(demand.slot()).key().family());
                  if (family.accepts(entry.getKey())) capacity = Math.max(capacity, family.capacity(entry.getKey()));
               }
               if (capacity > 0) supplies.add(new StateEntityAllocation.Supply<>(entry.getKey(), entry.getValue(), capacity));
            }
            // Preferences are used only with at most 256 supplies and 32 demands, and may
            // additionally be minimised when the matching supports it.
            var repair = choiceRepair != null && choiceRepair.active() && supplies.size() <= 256 && group.demands().size() <= 32 ? choiceRepair : null;
            matching = StateEntityMatching.create(group.demands(), supplies,
                  (demand, state) -> {
                     var family = families.get(source.slots().get(demand.slot()).key().family());
                     return family.accepts(state) && family.capacity(state) > 0;
                  },
                  repair == null ? null : (demand, state) -> repair.score(families.get(source.slots().get(demand.slot()).key().family()), state),
                  repair == null || !repair.costsEnabled() ? null : (demand, state) -> repair.cost(families.get(source.slots().get(demand.slot()).key().family()), state),
                  budget);
            if (matching != null && repair != null && matching.canMinimizePreferences())
               matching.minimizePreferences((demand, state) -> repair.score(families.get(source.slots().get(demand.slot()).key().family()), state),
                     repair.costsEnabled() ? (demand, state) -> repair.cost(families.get(source.slots().get(demand.slot()).key().family()), state) : null);
         } finally { budget.release(bytes); }
         if (matching == null) stop(Reason.WORKSPACE_DECLINED);
         return false;
      }
      if (!matching.step()) return false;
      // The family of the slot that could not be matched is passed on to the failure handling.
      if (!matching.feasible()) {
         var slot = source.slots().get(matching.failedSlot());
         allocationFailed(families.get(slot.key().family()), source);
         return false;
      }
      var bytes = 128 + 192L * matching.result().size();
      if (!reserve(bytes)) return false;
      choiceMemory += bytes;
      for (var pick : matching.result()) {
         budget.check();
         toolChoices.computeIfAbsent(pick.slot(), ignored -> new ArrayList<>()).add(pick);
      }
      matching.close();
      matching = null;
      selectingGroup++;
      return false;
   }

   /**
    * Applies precomputed picks to one slot, removing them from the pool. Returns true only when
    * the picks exactly cover the slot amount.
    */
   private boolean takeSelected(StateFamily<K> family, GraphRecipe.Slot<Key<K>> slot, List<StateEntityAllocation.Pick<K>> selected, List<GraphRecipe.Slot<K>> slots, List<Returned<K>> returns) {
      var pool = pool(family);
      var remaining = slot.amount();
      for (var pick : selected) {
         budget.check();
         var state = pick.state();
         var used = BigInteger.valueOf(pick.amount());
         var available = pool.getOrDefault(state, BigInteger.ZERO);
         if (available.compareTo(used) < 0 || pick.amount() > remaining) return false;
         var before = family.capacity(state);
         if (!family.accepts(state) || before <= 0) { stop(Reason.INVALID_STATE_ALGEBRA); return false; }
         // One use may drop capacity by at most one. Example: a state with capacity 5 must leave
         // an after state with at least 4, or the family's algebra is treated as invalid.
         var after = family.nominalAfterOne(state);
         var afterCapacity = after == null || !family.accepts(after) ? 0 : family.capacity(after);
         if (afterCapacity < before - 1) { stop(Reason.INVALID_STATE_ALGEBRA); return false; }
         if (available.equals(used)) pool.remove(state);
         else pool.put(state, available.subtract(used));
         slots.add(new GraphRecipe.Slot<>(state, pick.amount(), slot.inputSlot()));
         returns.add(new Returned<>(state, after, family, pick.amount(), afterCapacity > 0));
         remaining -= pick.amount();
      }
      return remaining == 0;
   }

   /**
    * Closes any in-progress allocation or matching, drops picks and restarts at the first group.
    * Choice memory was added to memory by reserve, so both counters fall together.
    */
   private void clearSelection() {
      if (allocation != null) allocation.close();
      allocation = null;
      if (matching != null) matching.close();
      matching = null;
      toolChoices.clear();
      selectingGroup = 0;
      budget.release(choiceMemory);
      memory -= choiceMemory;
      choiceMemory = 0;
   }

   /**
    * Picks up fragmentation evidence from the general allocation, when one exists, before
    * clearSelection closes it.
    */
   private void allocationFailed(StateFamily<K> family, GraphRecipe<Key<K>> source) {
      var fragmentation = allocation != null
            && allocation.failure() == StateEntityAllocation.Failure.WHOLE_KEY_FRAGMENTATION;
      allocationFailed(family, source, fragmentation);
   }

   /**
    * Tries recoveries in order: early activation claims, then, in a replay child, only choice
    * repairs. Otherwise it tries choice repair, then child replays, whose context is kept for
    * finishSupportReplay, and last the remaining refinements. The failed matching is detached
    * first so clearSelection leaves it open; it is closed here unless a replay takes it.
    */
   private void allocationFailed(StateFamily<K> family, GraphRecipe<Key<K>> source, boolean fragmentation) {
      var failed = matching;
      matching = null;
      try {
         clearSelection();
         if (source != null && advanceActivations(family, source)) return;
         if (done) return;
         if (replayOnly) {
            if (!repairChoices(family) && !repairSupportChoices()) stop(Reason.INSUFFICIENT_DISTINCT_ENTITIES);
            return;
         }
         if (repairChoices(family)) return;
         if (repairActivations() || repairManufacture()) {
            replayFamily = family;
            replayBlocked = source;
            replayFragmented = fragmentation;
            replayFailure = failed;
            failed = null;
            return;
         }
         finishAllocationFailure(family, source, failed, fragmentation);
      } finally {
         if (failed != null) failed.close();
      }
   }

   /**
    * Runs the last recoveries in order: order repair, a union floor from the matching's evidence,
    * an entity count floor on fragmentation, then capacity or entity refinement. A null source
    * stands for the recipe at the cursor.
    */
   private void finishAllocationFailure(StateFamily<K> family, GraphRecipe<Key<K>> source, StateEntityMatching<K> failed,
                                        boolean fragmentation) {
      if (repairOrder(family, source == null ? proposed.recipes().get(cursor.current().recipe()) : source)) return;
      if (failed != null && source != null && refineEntityUnion(failed, source)) return;
      if (!done && fragmentation && refineEntityCount(family)) return;
      if (!done) refineEntities(family);
   }

   /**
    * Looks for stock of activation states that the proposal does not consume physically and whose
    * families the proposal uses. It then replays the same proposal in a child that claims those
    * extra activations up front. Runs at most once, in shared mode with an active choice repair,
    * under fixed size and work bounds.
    */
   private boolean repairActivations() {
      if (activationTried || choiceRepair == null || !choiceRepair.active() || !shared()
            || activations.size() > 128 || families.size() > 32
            || sources.size() > 128 || proposed.patternTimesExact().size() > 128) return false;
      activationTried = true;
      var allowance = Math.min(2048L, choiceRepair.remainingWork() / 8);
      var begin = budget.nodes();
      if (allowance < 128) return false;
      var bytes = 512L + 256L * activations.size() + 128L * proposed.patternTimesExact().size();
      if (!budget.tryReserve(bytes)) return false;
      try {
         // Spare starts as the stock of each non-external activation state.
         var spare = new LinkedHashMap<K, BigInteger>();
         var used = new LinkedHashSet<String>();
         for (var activating : activations.values()) {
            if (budget.nodes() - begin >= allowance) return false;
            budget.check();
            var count = stock.getOrDefault(activating.state(), 0L);
            if (count > 0 && !external.contains(activating.state())) spare.put(activating.state(), BigInteger.valueOf(count));
         }
         var inspected = 0;
         // Example: stock 10 of a state and a pattern run 3 times with a slot taking 2 of it leave
         // 4 spare.
         for (var count : proposed.patternTimesExact().entrySet()) {
            if (count.getValue().signum() <= 0) continue;
            var source = proposed.recipes().get(count.getKey());
            for (var slot : source.slots()) {
               if (++inspected > 2048 || budget.nodes() - begin >= allowance) return false;
               budget.check();
               if (slot.key().family() != null) {
                  if (!slot.key().entity()) used.add(slot.key().family());
               } else if (spare.containsKey(slot.key().physical()))
                  spare.compute(slot.key().physical(), (state, amount) -> amount.subtract(count.getValue().multiply(BigInteger.valueOf(slot.amount()))));
            }
         }
         // Each activation whose state has spare and offers a used family asks for all of that
         // spare as extra claims.
         var additional = new LinkedHashMap<String, BigInteger>();
         for (var activating : activations.entrySet()) {
            if (budget.nodes() - begin >= allowance) return false;
            budget.check();
            var available = spare.getOrDefault(activating.getValue().state(), BigInteger.ZERO);
            if (available.signum() <= 0) continue;
            for (var family : activating.getValue().families()) {
               if (budget.nodes() - begin >= allowance) return false;
               budget.check();
               if (!used.contains(family)) continue;
               additional.put(activating.getKey(), available);
               break;
            }
         }
         if (additional.isEmpty()) return false;
         var remaining = Math.min(choiceRepair.remainingWork(), this.allowance - (budget.nodes() - workStarted));
         if (remaining < 2048) return false;
         // The child gets at most half of what remains, and no more than 16384 nodes.
         if (!startSupportReplay(proposed, restorationWord, additional, inspected, Math.min(16384L, remaining / 2))) return false;
         budget.note("candidate_state_stock", "replay; keys=" + additional.size() + "; same_source_counts=true; negative_proofs=false");
         return true;
      } finally { budget.release(bytes); }
   }

   /**
    * Starts a child of this class that skips capture and prepare and only restores the given word
    * for the given proposal. It claims the additional activations at the start and shares this
    * planner's budget and its forked choice repair. The child is closed unless it is handed over.
    */
   private boolean startSupportReplay(GraphPlan<Key<K>> candidate, PlanStep word, Map<String, BigInteger> additional,
                                      int ports, long maximumWork) {
      var child = new CapturedStatePlanning<>(entries, target, amount, stock, external, seeds, preserve, force, budget, maximumWork);
      var transferred = false;
      try {
         // The child's constructor may already have stopped it, for example on a tiny work share.
         if (child.done || !child.reserve(1024 + 192L * families.size()
               + 224L * (sources.size() + activations.size()) + 160L * ports)) return false;
         child.replayOnly = true;
         child.choiceRepair = choiceRepair.fork();
         if (child.choiceRepair == null) return false;
         // Once assembling, the child may use the parent's allowance that was still unused when
         // the child was built.
         child.activationCompletionAllowance = Math.max(0L, allowance - (child.workStarted - workStarted));
         // replayAdditional must be set before restoreInitialFree and startRestoration, since both
         // read it in replay mode.
         child.captured = child.prepared = true;
         child.captureStock = null;
         child.captureExternal = null;
         child.families.putAll(families);
         child.sources.putAll(sources);
         child.activations.putAll(activations);
         child.proposed = candidate;
         child.replayAdditional = new LinkedHashMap<>(additional);
         child.restoreInitialFree();
         child.proposalMemory = child.memory;
         child.startRestoration(word);
         if (child.done) return false;
         // The parent's own restoration state is left as it was, so a declined replay resumes
         // failure handling on the same prefix.
         finishObservation(PlanningBudget.CandidateOutcome.INCONCLUSIVE);
         activationReplay = child;
         transferred = true;
         return true;
      } finally {
         if (!transferred) child.close();
      }
   }

   /**
    * Tries to fund more activations by manufacturing their state. It picks the producible,
    * non-external activation whose family uses need the fewest entities beyond what the proposal
    * already claims. A support marker then ties that activation to the recipes using its families,
    * and a repair proposal is searched within a bounded deadline. Runs at most once.
    */
   private boolean repairManufacture() {
      if (supportTried || choiceRepair == null || !choiceRepair.active() || !shared() || auxiliary.size() > 128
            || families.size() > 32 || seeds.size() > 128 || proposed.patternTimesExact().size() > 128) return false;
      supportTried = true;
      var remaining = Math.min(choiceRepair.remainingWork(), allowance - (budget.nodes() - workStarted));
      var bounded = Math.min(16_384L, remaining / 2);
      var begin = budget.nodes();
      var allowance = Math.min(2_048L, bounded / 8);
      if (bounded < 4_096) return false;
      var bytes = 1024L + 512L * auxiliary.size() + 256L * (families.size() + seeds.size());
      if (!budget.tryReserve(bytes)) return false;
      var ownership = false;
      try {
         var expected = new LinkedHashMap<String, BigInteger>();
         var demand = new LinkedHashMap<String, Long>();
         var claims = new LinkedHashMap<String, BigInteger>();
         var claimed = new LinkedHashSet<String>();
         var previous = new LinkedHashMap<String, BigInteger>();
         // expected sums capacity uses per family over all planned firings. demand keeps the
         // largest single-run need. claims counts planned firings of each activation.
         for (var pattern : proposed.patternTimesExact().entrySet()) {
            if (budget.nodes() - begin >= allowance) return false;
            budget.check();
            if (pattern.getValue().signum() <= 0) continue;
            var source = proposed.recipes().get(pattern.getKey());
            previous.put(pattern.getKey(), pattern.getValue());
            if (activations.containsKey(source.binding())) {
               claims.merge(source.binding(), pattern.getValue(), BigInteger::add);
               continue;
            }
            claimed.add(source.binding());
            var runDemand = new LinkedHashMap<String, Long>();
            for (var slot : source.slots()) {
               if (budget.nodes() - begin >= allowance) return false;
               budget.check();
               if (slot.key().family() != null && !slot.key().entity())
                  runDemand.merge(slot.key().family(), slot.amount(), Math::addExact);
            }
            for (var entry : runDemand.entrySet()) {
               budget.check();
               expected.merge(entry.getKey(), pattern.getValue().multiply(BigInteger.valueOf(entry.getValue())), BigInteger::add);
               demand.merge(entry.getKey(), entry.getValue(), Math::max);
            }
         }
         // physicalSeen collects physical keys for the repair's inventory. producible collects
         // physical outputs of recipe entries, so that only states some recipe can make are
         // chosen.
         var producible = new LinkedHashSet<K>();
         var physicalSeen = new LinkedHashSet<Key<K>>();
         physicalSeen.add(Key.physical(target));
         var maximumPorts = 0;
         for (var original : auxiliary) {
            for (var input : original.recipe().inputs())
               for (var candidate : input.candidates()) {
                  maximumPorts++;
                  if (maximumPorts > 2048 || budget.nodes() - begin >= allowance) return false;
                  budget.check();
                  if (candidate.stack().what().family() == null && physicalSeen.add(candidate.stack().what())) {
                     if (!budget.tryReserve(160)) return false;
                     bytes += 160;
                  }
               }
            for (var output : original.recipe().outputs()) {
               maximumPorts++;
               if (maximumPorts > 2048 || budget.nodes() - begin >= allowance) return false;
               budget.check();
               if (output.what().family() == null && sources.containsKey(original.binding()) && producible.add(output.what().physical())) {
                  if (!budget.tryReserve(160)) return false;
                  bytes += 160;
               }
            }
         }
         var best = (String) null;
         var uses = (BigInteger) null;
         for (var activating : activations.entrySet()) {
            if (budget.nodes() - begin >= allowance) return false;
            budget.check();
            var state = activating.getValue().state();
            if (!producible.contains(state) || external.contains(state)) continue;
            var minimum = (BigInteger) null;
            for (var entityFamily : activating.getValue().families()) {
               if (budget.nodes() - begin >= allowance) return false;
               budget.check();
               if (!expected.containsKey(entityFamily)) continue;
               var yield = families.get(entityFamily).capacity(state);
               if (yield <= 0) continue;
               var perEntity = BigInteger.valueOf(yield);
               // Entities needed is the ceiling of expected uses over the per-state yield, but at
               // least the largest single-run need. Example: 10 uses and yield 4 give (10+4-1)/4 =
               // 3.
               var needed = expected.get(entityFamily).add(perEntity).subtract(BigInteger.ONE).divide(perEntity)
                     .max(BigInteger.valueOf(demand.get(entityFamily)));
               if (minimum == null || needed.compareTo(minimum) < 0) minimum = needed;
            }
            if (minimum != null && minimum.compareTo(claims.getOrDefault(activating.getKey(), BigInteger.ZERO)) > 0
                  && (uses == null || minimum.compareTo(uses) < 0)) {
               best = activating.getKey();
               uses = minimum;
            }
         }
         if (best == null) return false;
         // The cohort must fit a long because it becomes a recipe amount.
         if (uses.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) return false;
         // The chosen cohort is added to the previous counts under this key, beside the real
         // pattern counts.
         previous.put(best + "#0", uses);
         var marker = Key.<K>support(best);
         var view = new ArrayList<CapturedCatalog.Entry<Key<K>>>();
         var activates = activations.get(best).families();
         // Recipes that consume the activated families need the marker amount to be present
         // without spending it. The activation itself emits one marker per firing, so the plan
         // must fire it at least the cohort size.
         for (var original : auxiliary) {
            if (budget.nodes() - begin >= allowance) return false;
            budget.check();
            var scales = false;
            if (claimed.contains(original.binding()))
               for (var input : original.recipe().inputs())
                  for (var candidate : input.candidates()) {
                     if (budget.nodes() - begin >= allowance) return false;
                     budget.check();
                     var stack = candidate.stack().what();
                     if (!stack.entity() && stack.family() != null && activates.contains(stack.family()))
                        scales = true;
                  }
            if (!scales && !best.equals(original.binding())) {
               view.add(original);
               continue;
            }
            var temporary = 384 + 128L * (original.recipe().inputs().size() + original.recipe().outputs().size());
            if (!budget.tryReserve(temporary)) return false;
            bytes += temporary;
            var inputs = new ArrayList<>(original.recipe().inputs());
            var outputs = new ArrayList<>(original.recipe().outputs());
            if (scales) inputs.add(new CapturedRecipe.Input<>(1, List.of(new CapturedRecipe.Candidate<>(
                  new CapturedRecipe.Amount<>(marker, uses.longValueExact()), null, true, true)),
                  CapturedRecipe.InputMode.INDIVISIBLE));
            else outputs.add(new CapturedRecipe.Amount<>(marker, 1));
            view.add(new CapturedCatalog.Entry<>(original.id(), original.binding(), new CapturedRecipe<>(inputs, outputs,
                  original.recipe().external(), original.recipe().captureBounded())));
         }
         var required = new LinkedHashMap<Key<K>, Long>();
         required.put(marker, uses.longValueExact());
         for (var seed : seeds.entrySet()) {
            var virtual = false;
            for (var family : families.values()) {
               if (budget.nodes() - begin >= allowance) return false;
               budget.check();
               if (family.accepts(seed.getKey())) {
                  virtual = true;
                  break;
               }
            }
            if (!virtual) {
               var key = Key.<K>physical(seed.getKey());
               required.put(key, seed.getValue());
               physicalSeen.add(key);
            }
         }
         entityFloors.forEach((family, floor) -> required.put(Key.entities(family), floor));
         entityUnionFloors.forEach((family, floor) -> required.put(Key.entities(family), floor));
         // Only keys the support view can touch are given stock and external status.
         var available = new LinkedHashMap<Key<K>, BigInteger>();
         var emitted = new LinkedHashSet<Key<K>>();
         for (var key : physicalSeen) {
            if (budget.nodes() - begin >= allowance) return false;
            budget.check();
            var count = stock.getOrDefault(key.physical(), 0L);
            if (count > 0) available.put(key, PlanningInventory.exactAmount(stock, key.physical()));
            if (external.contains(key.physical())) emitted.add(key);
         }
         // The deadline spans the whole bounded share, and the repair itself gets half of what is
         // left of it.
         supportDeadline = Math.addExact(begin, bounded);
         supportRepair = CapturedProposalRepair.create(view, previous, Key.physical(target), amount,
               PlanningInventory.exactSnapshot(available), emitted, required, preserve, force, budget, (supportDeadline - budget.nodes()) / 2);
         if (supportRepair == null) return false;
         supportMemory = bytes;
         // On success the reservation is held in supportMemory until restoreManufacturingProposal
         // releases it. On any false or overflow it is released here.
         ownership = true;
         finishObservation(PlanningBudget.CandidateOutcome.INCONCLUSIVE);
         budget.note("candidate_state_manufacture", "propose; activation=" + best + "; cohort=" + uses
               + "; previous_count_lower_bounds=true; negative_proofs=false");
         return true;
      } catch (ArithmeticException unrepresentable) { return false; }
      finally { if (!ownership) budget.release(bytes); }
   }

   /**
    * Steps the support repair until it finishes or its deadline passes. A result is then replayed
    * in a child, using the repair's own word and no extra claims, within what is left of the
    * deadline.
    */
   private void restoreManufacturingProposal() {
      if (budget.nodes() >= supportDeadline || supportRepair.step()) {
         var candidate = supportRepair.result();
         supportRepair.close();
         supportRepair = null;
         budget.release(supportMemory);
         supportMemory = 0;
         var replayAllowance = Math.min(choiceRepair.remainingWork(), supportDeadline - budget.nodes());
         if (candidate == null || replayAllowance < 1024) { finishSupportReplay(null, true); return; }
         var ports = 0;
         for (var source : candidate.recipes().values()) { budget.check(); ports += source.slots().size(); }
         replayAllowance = Math.min(choiceRepair.remainingWork(), supportDeadline - budget.nodes());
         if (ports > 2048 || replayAllowance < 1024 || !startSupportReplay(candidate, candidate.steps(), Map.of(), ports, replayAllowance))
            finishSupportReplay(null, true);
         else {
            manufacturingReplay = true;
            budget.note("candidate_state_manufacture", "restore; original_sources=true; negative_proofs=false");
         }
      }
   }

   /**
    * When the child finishes, a failed stock replay may still try manufacturing; repairManufacture
    * guards against a second attempt. Otherwise the replay result is settled.
    */
   private void restoreActivationReplay() {
      if (!activationReplay.step()) return;
      var result = activationReplay.result();
      activationReplay.close();
      activationReplay = null;
      var manufacturing = manufacturingReplay;
      manufacturingReplay = false;
      if (result == null && !manufacturing && repairManufacture()) return;
      finishSupportReplay(result, manufacturing);
   }

   /**
    * A successful child's plan becomes this planner's result, since the child already verified it.
    * Otherwise failure handling resumes with the context saved before the replay. The saved
    * matching is closed either way.
    */
   private void finishSupportReplay(GraphPlan<K> result, boolean manufacturing) {
      var reason = manufacturing ? "candidate_state_manufacture" : "candidate_state_stock";
      var failure = replayFailure;
      replayFailure = null;
      var family = replayFamily;
      var source = replayBlocked;
      replayFamily = null;
      replayBlocked = null;
      try {
         if (result != null) {
            this.result = result;
            done = true;
            outcome = new Outcome(Status.VERIFIED, Reason.NONE);
            budget.note(reason, "verified; negative_proofs=false");
         }
         else {
            budget.note(reason, "declined; original_prefix_retained=true; negative_proofs=false");
            finishAllocationFailure(family, source, failure, replayFragmented);
         }
      } finally { if (failure != null) failure.close(); }
   }

   /**
    * Used by replay children. For each restored transition, it finds other families whose capacity
    * a consumed state loses after one use and asks the choice repair to protect them. It then
    * restarts restoration of the same word. Runs once, within a small work allowance.
    */
   private boolean repairSupportChoices() {
      if (supportFeedbackTried || choiceRepair == null || !choiceRepair.active()) return false;
      supportFeedbackTried = true;
      var allowance = Math.min(1024L, choiceRepair.remainingWork() / 8);
      var begin = budget.nodes();
      if (allowance < 128) return false;
      var changed = false;
      l:
      for (var variant : transitions.keySet()) {
         // Proposal slots and the transition's concrete slots are paired by input slot.
         for (var produced : proposed.recipes().get(variant.variant()).slots()) {
            if (budget.nodes() - begin >= allowance) break l;
            budget.check();
            if (produced.key().family() == null || produced.key().entity()) continue;
            var used = families.get(produced.key().family());
            for (var consumed : variant.slots()) {
               if (budget.nodes() - begin >= allowance) break l;
               budget.check();
               if (consumed.inputSlot() != produced.inputSlot()) continue;
               var after = used.nominalAfterOne(consumed.key());
               for (var protectedFamily : families.values()) {
                  if (budget.nodes() - begin + 10 >= allowance) break l;
                  budget.check();
                  if (protectedFamily.id().equals(used.id())) continue;
                  var base = protectedFamily.accepts(consumed.key()) ? protectedFamily.capacity(consumed.key()) : 0L;
                  var remaining = after == null || !protectedFamily.accepts(after) ? 0L : protectedFamily.capacity(after);
                  if (base > remaining) changed |= choiceRepair.protectSecondary(protectedFamily);
               }
            }
         }
      }
      if (!changed) return false;
      finishObservation(PlanningBudget.CandidateOutcome.INCONCLUSIVE);
      resetRestoration();
      startRestoration(restorationWord);
      choiceCandidates++;
      budget.note("candidate_state_stock", "secondary_resource_choices; same_source_counts=true; negative_proofs=false");
      return true;
   }

   /**
    * Turns a failed matching's evidence into a union floor: a deficit sets a minimum amount, while
    * fragmentation sets no minimum.
    */
   private boolean refineEntityUnion(StateEntityMatching<K> failed, GraphRecipe<Key<K>> source) {
      var deficit = failed.deficit();
      if (deficit != null) return refineEntityUnion(deficit.slots(), deficit.required(), false,
            "; matching_required=" + deficit.required() + "; matching_available=" + deficit.available(), source);
      var fragmentation = failed.fragmentation();
      return fragmentation != null && refineEntityUnion(fragmentation.slots(), BigInteger.ZERO, true,
            "; failure=whole_key_fragmentation" + (fragmentation.threshold() <= 0 ? ""
                  : "; cohort_size=" + fragmentation.threshold() + "; matching_slots=" + fragmentation.slots().size()
                  + "; matching_cohorts=" + fragmentation.available()), source);
   }

   /**
    * Requires more entity tokens shared by a group of families whose demands failed together. It
    * applies only when some activation offers part of the group, or on fragmentation. The floor is
    * one more than the planned activations offering any member, or the reported deficit if larger.
    * New groups also add the union token to matching activations, and the proposal is redone.
    */
   private boolean refineEntityUnion(List<Integer> slots, BigInteger minimumAdditional, boolean fragmentation,
                                     String evidence, GraphRecipe<Key<K>> source) {
      if (!shared() || activations.size() > 128 || proposed.patternTimesExact().size() > 128) return false;
      // A sorted set makes the group list canonical, so the same families always map to one floor
      // key.
      var ids = new TreeSet<String>();
      for (var index : slots) { budget.check(); ids.add(source.slots().get(index).key().family()); }
      // Fragmentation within one family is handled by that family's entity count instead.
      if (fragmentation && ids.size() == 1) return refineEntityCount(families.get(ids.first()));
      if (ids.size() < 2) return false;
      var family = List.copyOf(ids);
      var replacement = entityUnionFloors.containsKey(family);
      if (!replacement && entityUnionFloors.size() >= 8) return false;
      var unavailable = false;
      var insufficient = 0;
      for (var activating : activations.values()) {
         var count = 0;
         for (var id : family) {
            budget.check();
            if (activating.families().contains(id)) count++;
         }
         if (count > 0) {
            insufficient++;
            unavailable |= count < family.size();
         }
      }
      if (!unavailable && !fragmentation) return false;
      var required = BigInteger.ZERO;
      // Example: activations A offering f1 planned twice and B offering f1 and f2 planned once
      // give 2+1+1 = 4 tokens.
      for (var pattern : proposed.patternTimesExact().entrySet()) {
         budget.check();
         var activating = activations.get(proposed.recipes().get(pattern.getKey()).binding());
         if (activating == null) continue;
         for (var entityFamily : family) {
            budget.check();
            if (activating.families().contains(entityFamily)) { required = required.add(pattern.getValue()); break; }
         }
      }
      required = required.add(BigInteger.ONE).max(minimumAdditional);
      if (required.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) return false;
      var physicalRequired = required.longValueExact();
      if (physicalRequired <= entityUnionFloors.getOrDefault(family, 0L)) return false;
      finishObservation(PlanningBudget.CandidateOutcome.INCONCLUSIVE);
      budget.note("candidate_state", "refine_entity_union; families=" + family + "; required=" + physicalRequired
            + evidence + "; retry=" + (refinements + 1) + "; negative_proofs=false");
      var previous = proposed.patternTimesExact();
      resetProposal();
      // A failed reservation has already stopped the planner, so returning true just ends
      // recovery.
      if (!replacement && !reserve(256 + 64L * family.size() + 256L * insufficient)) return true;
      entityUnionFloors.put(family, physicalRequired);
      refinements++;
      if (!replacement) for (var index = 0; index < auxiliary.size(); index++) {
         budget.compilationCheck();
         var original = auxiliary.get(index);
         var activating = activations.get(original.binding());
         if (activating == null) continue;
         var demanded = false;
         for (var id : family) { budget.compilationCheck(); if ((demanded = activating.families().contains(id))) break; }
         if (!demanded) continue;
         var outputs = new ArrayList<>(original.recipe().outputs());
         outputs.add(new CapturedRecipe.Amount<>(Key.entities(family), 1));
         auxiliary.set(index, new CapturedCatalog.Entry<>(original.id(), original.binding(),
               new CapturedRecipe<>(original.recipe().inputs(), outputs, original.recipe().external(), original.recipe().captureBounded())));
      }
      // The discarded counts seed the repair of the new proposal.
      beginProposal(previous);
      return true;
   }

   /**
    * Changes which concrete states are chosen, keeping the same counts and order, and restarts
    * restoration of the same word. It first needs evidence that some restored transition lost this
    * family's count, or failing that its capacity. A new repair is created only when the proposal
    * activates more than one distinct state.
    */
   private boolean repairChoices(StateFamily<K> family) {
      if (!shared() || proposed.patternTimesExact().size() > 128) return false;
      if (choiceRepair == null) {
         var shared = (K) null;
         var different = false;
         var ports = 0L;
         for (var id : proposed.patternTimesExact().keySet()) {
            budget.check();
            var source = proposed.recipes().get(id);
            ports += source.inputs().size() + source.outputs().size();
            if (ports > 2048) return false;
            var activating = activations.get(source.binding());
            if (activating == null) continue;
            if (shared == null) shared = activating.state();
            else if (!shared.equals(activating.state())) different = true;
         }
         if (!different) return false;
      } else if (!choiceRepair.active()) return false;
      // Finishing cost collection before deciding means the repair sees the failed attempt's
      // costs.
      if (choiceRepair != null) choiceRepair.finishCosts();
      var feedback = !lostStateResource(family, false);
      if (feedback && !lostStateResource(family, true)) return false;
      if (choiceRepair == null) {
         choiceRepair = StateChoiceRepair.create(budget);
         if (choiceRepair == null) return false;
      }
      var countFeedback = false;
      // When protecting the family changes nothing, cost refinement with the consumed activation
      // states is tried, but only for at most eight families.
      if (!choiceRepair.protect(family)) {
         if (families.size() > 8 || !choiceRepair.canRefineCosts()) return false;
         var bytes = 384 + 48L * (proposed.patternTimesExact().size() + (replayAdditional == null ? 0 : replayAdditional.size()));
         if (!budget.tryReserve(bytes)) return false;
         try {
            var consumed = new ArrayList<K>();
            for (var id : proposed.patternTimesExact().keySet()) {
               budget.check();
               var activating = activations.get(proposed.recipes().get(id).binding());
               if (activating != null) consumed.add(activating.state());
            }
            if (replayAdditional != null) for (var id : replayAdditional.keySet()) {
               budget.check();
               consumed.add(activations.get(id).state());
            }
            countFeedback = choiceRepair.refineCosts(family, new ArrayList<>(families.values()), consumed);
         } finally { budget.release(bytes); }
         if (!countFeedback) return false;
      }
      finishObservation(PlanningBudget.CandidateOutcome.INCONCLUSIVE);
      resetRestoration();
      startRestoration(restorationWord);
      choiceCandidates++;
      budget.note("candidate_state", "retry_entity_choices; family=" + family.id()
            + "; candidate=" + choiceCandidates + "; feedback=" + (countFeedback ? "quantified_uses"
            : feedback ? "guaranteed_uses" : "eligibility") + "; same_counts=true; same_order=true; negative_proofs=false");
      return true;
   }

   /**
    * Tries a capacity horizon, then an entity count floor, and stops once neither applies, unless
    * one of them has already stopped the planner.
    */
   private void refineEntities(StateFamily<K> family) {
      if (!refineCapacity(family) && !done && !refineEntityCount(family) && !done)
         stop(Reason.INSUFFICIENT_DISTINCT_ENTITIES);
   }

   /**
    * With an order search running, the failure adds interference hints and rejects the blocked
    * recipe. Otherwise, once per proposal in shared mode and with loss evidence, it starts a
    * search for another order with the same counts, using the stock of physical inputs.
    */
   private boolean repairOrder(StateFamily<K> family, GraphRecipe<Key<K>> source) {
      if (orderRepair != null) {
         orderFailure = family;
         recordOrderFeedback();
         return continueOrder(source.id());
      }
      if (orderTried || !shared() || proposed.patternTimesExact().size() > 128) return false;
      var ports = 0L;
      for (var id : proposed.patternTimesExact().keySet()) {
         budget.check();
         var candidate = proposed.recipes().get(id);
         ports += candidate.inputs().size() + candidate.outputs().size();
         if (ports > 2048) return false;
      }
      var countFeedback = !lostStateResource(family, false);
      if (countFeedback && !lostStateResource(family, true)) return false;
      orderTried = true;
      var bytes = 128L + 128L * ports;
      if (!budget.tryReserve(bytes)) return false;
      try {
         var expected = new LinkedHashMap<Key<K>, BigInteger>();
         var allowedOnly = new LinkedHashSet<Key<K>>();
         for (var id : proposed.patternTimesExact().keySet())
            for (var input : proposed.recipes().get(id).inputs().keySet()) {
               budget.check();
               if (input.family() != null) continue;
               var amount = stock.getOrDefault(input.physical(), 0L);
               if (amount > 0) expected.put(input, PlanningInventory.exactAmount(stock, input.physical()));
               if (external.contains(input.physical())) allowedOnly.add(input);
            }
         orderRepair = StateScheduleRepair.create(proposed.recipes(), proposed.patternTimesExact(),
               PlanningInventory.exactSnapshot(expected), allowedOnly, source.id(), budget);
      } finally { budget.release(bytes); }
      if (orderRepair == null) return false;
      orderFailure = family;
      // step routes to reschedule while this flag is set.
      searchingOrder = true;
      finishObservation(PlanningBudget.CandidateOutcome.INCONCLUSIVE);
      budget.note("candidate_state", "retry_same_counts; blocked=" + source.binding() + "; family=" + family.id()
            + "; feedback=" + (countFeedback ? "guaranteed_uses" : "eligibility") + "; negative_proofs=false");
      return true;
   }

   /**
    * Adds order preferences, with three or more families only. Where consuming an activated state
    * for one family lowers another family's capacity, the pattern that needs the other family is
    * preferred first. The work is bounded by the allowance that beginFeedback grants.
    */
   private void recordOrderFeedback() {
      if (families.size() < 3) return;
      var allowance = orderRepair.beginFeedback(families.size() == 3 ? 3 : 2);
      if (allowance == 0) return;
      var begin = budget.nodes();
      var hints = 0;
      l:
      for (var candidate : proposed.patternTimesExact().keySet())
         for (var used : proposed.recipes().get(candidate).slots()) {
            if (budget.nodes() - begin >= allowance) break l;
            budget.check();
            if (used.key().family() == null || used.key().entity()) continue;
            var capacity = families.get(used.key().family());
            for (var state : proposed.patternTimesExact().keySet()) {
               if (budget.nodes() - begin >= allowance) break l;
               budget.check();
               var activating = activations.get(proposed.recipes().get(state).binding());
               if (activating == null || !capacity.accepts(activating.state()) || capacity.capacity(activating.state()) <= 0)
                  continue;
               var current = activating.state();
               var next = capacity.nominalAfterOne(current);
               for (var other : proposed.patternTimesExact().keySet()) {
                  if (other.equals(candidate)) continue;
                  for (var required : proposed.recipes().get(other).slots()) {
                     if (budget.nodes() - begin >= allowance) break l;
                     budget.check();
                     if (required.key().family() == null || required.key().entity()
                           || required.key().family().equals(capacity.id())) continue;
                     var protectedFamily = families.get(required.key().family());
                     var originalCapacity = protectedFamily.accepts(current) ? protectedFamily.capacity(current) : 0L;
                     if (originalCapacity <= 0) continue;
                     var remaining = next == null || !protectedFamily.accepts(next) ? 0L : protectedFamily.capacity(next);
                     if (remaining >= originalCapacity) continue;
                     // Stops early when too little allowance is left to record one more hint.
                     if (allowance - (budget.nodes() - begin) < proposed.patternTimesExact().size()) break l;
                     if (orderRepair.preferBefore(other, candidate)) hints++;
                  }
               }
            }
         }
      if (hints > 0) budget.note("candidate_state", "order_interference; hints=" + hints + "; work="
            + (budget.nodes() - begin) + "; initial_states=true; preference_only=true; negative_proofs=false");
   }

   /**
    * Reports whether a restored transition that also binds another family lost this family's state
    * count, or with capacity set, its capacity-weighted total. Example: consuming one state of
    * capacity 5 and returning one of capacity 4 is a loss by capacity but not by count.
    */
   private boolean lostStateResource(StateFamily<K> family, boolean capacity) {
      // Very large transition sets are treated as giving no evidence.
      if (transitions.size() > 512) return false;
      for (var variant : transitions.keySet()) {
         var otherResource = false;
         for (var required : proposed.recipes().get(variant.variant()).slots()) {
            budget.check();
            if (required.key().family() == null || required.key().entity() || family.id().equals(required.key().family())) continue;
            otherResource = true;
         }
         if (!otherResource) continue;
         var before = BigInteger.ZERO;
         var after = BigInteger.ZERO;
         for (var available : variant.slots()) {
            budget.check();
            var current = family.accepts(available.key()) ? family.capacity(available.key()) : 0L;
            if (current > 0) before = before.add(capacity ? BigInteger.valueOf(available.amount()).multiply(BigInteger.valueOf(current))
                  : BigInteger.valueOf(available.amount()));
         }
         for (var produced : variant.outputs().entrySet()) {
            budget.check();
            var current = family.accepts(produced.getKey()) ? family.capacity(produced.getKey()) : 0L;
            if (current > 0) after = after.add(capacity ? BigInteger.valueOf(produced.getValue()).multiply(BigInteger.valueOf(current))
                  : BigInteger.valueOf(produced.getValue()));
         }
         if (before.compareTo(after) > 0) return true;
      }
      return false;
   }

   private boolean continueOrder() { return continueOrder(null); }

   /**
    * Lets a running order search reject the blocked recipe and try again. Returns false when no
    * search is running or it declines.
    */
   private boolean continueOrder(String blocked) {
      if (choiceRepair != null) choiceRepair.finishCosts();
      if (orderRepair == null || !orderRepair.reject(blocked)) return false;
      finishObservation(PlanningBudget.CandidateOutcome.INCONCLUSIVE);
      searchingOrder = true;
      return true;
   }

   /**
    * A search with no witness gives up on ordering and falls back to entity refinement for the
    * stored family. A witness restarts restoration in that order.
    */
   private void reschedule() {
      if (!orderRepair.step()) return;
      var witness = orderRepair.witness();
      if (witness == null) {
         orderRepair.close();
         orderRepair = null;
         searchingOrder = false;
         refineEntities(orderFailure);
      } else {
         resetRestoration();
         startRestoration(witness);
         searchingOrder = false;
         orderCandidates++;
         budget.note("candidate_state", "restore_alternative_order; candidate=" + orderCandidates + "; same_counts=true");
      }
   }

   /**
    * Starts restoring a word from a fresh cursor, marking every planned activation firing as
    * unclaimed. In a replay child, the additional activations are claimed at once. Callers reset
    * restoration first, because unclaimed amounts accumulate.
    */
   private void startRestoration(PlanStep word) {
      restorationWord = word;
      cursor = new PlanCursor(word);
      for (var pattern : proposed.patternTimesExact().entrySet()) {
         budget.check();
         var source = proposed.recipes().get(pattern.getKey());
         if (!activations.containsKey(source.binding())) continue;
         // Memory is reserved once per binding, when its entry first appears.
         if (!unclaimed.containsKey(source.binding()) && !reserve(224)) return;
         unclaimed.merge(source.binding(), pattern.getValue(), BigInteger::add);
      }
      if (replayAdditional != null) for (var additional : replayAdditional.entrySet()) {
         budget.check();
         if (!reserve(320)) return;
         var activating = activations.get(additional.getKey());
         unclaimed.merge(additional.getKey(), additional.getValue(), BigInteger::add);
         if (!claim(additional.getKey(), activating, additional.getValue())) { stop(Reason.ACTIVATION_OWNERSHIP); return; }
      }
      observation = budget.observeCandidate(PlanningBudget.CandidateOrigin.ALLOCATION);
   }

   /**
    * Moves activated states from free into the pool of the first offered family. It cannot claim
    * more than is unclaimed or than free holds, except for external states. Pools change, so
    * partial cycles and loops are dropped.
    */
   private boolean claim(String binding, Activation<K> activating, BigInteger amount) {
      var remaining = unclaimed.getOrDefault(binding, BigInteger.ZERO);
      if (amount.compareTo(remaining) > 0 || !spend(activating.state(), amount)) return false;
      clearCycle();
      clearLoop();
      unclaimed.put(binding, remaining.subtract(amount));
      pool(families.get(activating.families().getFirst())).merge(activating.state(), amount, BigInteger::add);
      return true;
   }

   /**
    * When a firing is blocked, activations that could supply it are claimed ahead of their
    * batches. An activation qualifies if it offers the family, or in shared mode any family the
    * recipe consumes. The amount claimed is what free holds beyond the recipe's own physical use
    * of that state. Example: pending 3, free 5 and recipe use 4 claim 1.
    */
   private boolean advanceActivations(StateFamily<K> family, GraphRecipe<Key<K>> source) {
      var changed = false;
      for (var pending : unclaimed.entrySet()) {
         budget.check();
         var activating = activations.get(pending.getKey());
         if (pending.getValue().signum() <= 0) continue;
         var eligible = activating.families().contains(family.id());
         if (!eligible && shared())
            for (var consumed : source.slots()) {
               budget.check();
               if (consumed.key().family() != null && !consumed.key().entity()
                     && activating.families().contains(consumed.key().family())) { eligible = true; break; }
            }
         if (!eligible) continue;
         var state = activating.state();
         // External states are limited only by the pending count.
         var available = external.contains(state) ? pending.getValue() : free.getOrDefault(state, BigInteger.ZERO);
         for (var reserved : source.slots()) {
            budget.check();
            if (reserved.key().family() == null && state.equals(reserved.key().physical()))
               available = available.subtract(BigInteger.valueOf(reserved.amount()));
         }
         var amount = available.max(BigInteger.ZERO).min(pending.getValue());
         if (amount.signum() == 0) continue;
         if (!claim(pending.getKey(), activating, amount)) { stop(Reason.ACTIVATION_OWNERSHIP); return false; }
         // The advance is recorded so the activation batch later claims only the rest.
         advanced.merge(pending.getKey(), amount, BigInteger::add);
         changed = true;
      }
      if (changed) {
         activationAdvances++;
         budget.note("candidate_state", "advance_owned_activations; family=" + family.id() + "; advances=" + activationAdvances);
      }
      return changed;
   }

   /**
    * Caps each activation's capacity in the family at the family's planned firings, then
    * re-proposes. It applies only when the cap is new or lower, and some planned activation
    * exceeds it. Example: slots using f fire 3 times in total and a state yields 8, so every
    * activation offering f now yields at most 3.
    */
   private boolean refineCapacity(StateFamily<K> family) {
      var firings = BigInteger.ZERO;
      for (var pattern : proposed.patternTimesExact().entrySet()) {
         budget.check();
         var source = proposed.recipes().get(pattern.getKey());
         for (var slot : source.slots()) { budget.check(); if (!slot.key().entity() && family.id().equals(slot.key().family())) { firings = firings.add(pattern.getValue()); break; } }
      }
      var horizon = ExactAmounts.capped(firings);
      if (horizon <= 0 || horizon >= capacityCaps.getOrDefault(family.id(), Long.MAX_VALUE)) return false;
      var capacityEvidence = false;
      for (var pattern : proposed.patternTimesExact().entrySet()) {
         budget.check();
         var activating = activations.get(proposed.recipes().get(pattern.getKey()).binding());
         if (activating != null && activating.families().contains(family.id()) && family.capacity(activating.state()) > horizon) {
            capacityEvidence = true;
            break;
         }
      }
      if (!capacityEvidence) return false;
      finishObservation(PlanningBudget.CandidateOutcome.INCONCLUSIVE);
      budget.note("candidate_state", "refine_entity_horizon; family=" + family.id()
            + "; horizon=" + horizon + "; restored_firings=" + restoredFirings + "; retry=" + (refinements + 1)
            + "; negative_proofs=false");
      var previous = proposed.patternTimesExact();
      resetProposal();
      if (!capacityCaps.containsKey(family.id()) && !reserve(128)) return true;
      capacityCaps.put(family.id(), horizon);
      refinements++;
      for (var index = 0; index < auxiliary.size(); index++) {
         budget.compilationCheck();
         var original = auxiliary.get(index);
         var activating = activations.get(original.binding());
         if (activating == null || !activating.families().contains(family.id())) continue;
         var outputs = new ArrayList<CapturedRecipe.Amount<Key<K>>>();
         for (var output : original.recipe().outputs())
            if (!output.what().entity() && family.id().equals(output.what().family()))
               outputs.add(new CapturedRecipe.Amount<>(output.what(), Math.min(output.amount(), horizon)));
            else outputs.add(output);
         auxiliary.set(index, new CapturedCatalog.Entry<>(original.id(), original.binding(),
               new CapturedRecipe<>(original.recipe().inputs(), outputs, original.recipe().external(), original.recipe().captureBounded())));
      }
      beginProposal(previous);
      return true;
   }

   /**
    * Demands one more entity token than the planned activations offering the family, then
    * re-proposes. Applies only where activations emit tokens for it: in shared mode, or for a
    * family in entityFamilies.
    */
   private boolean refineEntityCount(StateFamily<K> family) {
      if (!shared() && !entityFamilies.contains(family.id())) return false;
      var authorized = BigInteger.ZERO;
      for (var pattern : proposed.patternTimesExact().entrySet()) {
         budget.check();
         var activating = activations.get(proposed.recipes().get(pattern.getKey()).binding());
         if (activating != null && activating.families().contains(family.id())) authorized = authorized.add(pattern.getValue());
      }
      if (authorized.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) >= 0) return false;
      var required = authorized.longValueExact() + 1;
      if (required <= entityFloors.getOrDefault(family.id(), 0L)) return false;
      finishObservation(PlanningBudget.CandidateOutcome.INCONCLUSIVE);
      budget.note("candidate_state", "refine_entity_count; family=" + family.id()
            + "; shared=" + shared() + "; required=" + required + "; retry=" + (refinements + 1) + "; negative_proofs=false");
      var previous = proposed.patternTimesExact();
      resetProposal();
      if (!entityFloors.containsKey(family.id()) && !reserve(128)) return true;
      entityFloors.put(family.id(), required);
      refinements++;
      beginProposal(previous);
      return true;
   }

   /**
    * Drops the proposal together with its choice and order repairs, so the next proposal can try
    * order repair again. Floors, caps and the one-time repair flags persist.
    */
   private void resetProposal() {
      resetRestoration();
      proposed = null;
      restorationWord = null;
      if (choiceRepair != null) choiceRepair.close();
      choiceRepair = null;
      if (orderRepair != null) orderRepair.close();
      orderRepair = null;
      searchingOrder = orderTried = false;
      orderFailure = null;
   }

   /**
    * Returns restoration to its start: sub-workers closed, pools, variants and program cleared,
    * memory released down to the proposal baseline, and free refilled.
    */
   private void resetRestoration() {
      cursor = null;
      clearSelection();
      if (production != null) production.close();
      production = null;
      if (verification != null) verification.close();
      verification = null;
      if (assembly != null) assembly.close();
      assembly = null;
      clearCycle();
      cycleVariant = null;
      cycleDisabled = false;
      clearLoop();
      declinedLoop = null;
      toolLayouts.clear();
      pools.clear();
      restored.clear();
      transitions.clear();
      program.clear();
      free.clear();
      unclaimed.clear();
      advanced.clear();
      budget.release(memory - proposalMemory);
      memory = proposalMemory;
      restoreInitialFree();
      restoredFirings = BigInteger.ZERO;
      programNodes = 1;
   }

   /**
    * A normal planner starts from the whole stock. A replay child starts only with the physical
    * keys its proposal's recipes use, plus the states of its additional activations.
    */
   private void restoreInitialFree() {
      if (!replayOnly) for (var original : stock.entrySet()) {
         budget.check();
         free.put(original.getKey(), PlanningInventory.exactAmount(stock, original.getKey()));
      }
      else {
         for (var pattern : proposed.patternTimesExact().entrySet())
            for (var required : proposed.recipes().get(pattern.getKey()).slots()) {
               budget.check();
               if (required.key().family() != null) continue;
               free.put(required.key().physical(), PlanningInventory.exactAmount(stock, required.key().physical()));
            }
         for (var activating : replayAdditional.keySet()) {
            budget.check();
            var state = activations.get(activating).state();
            free.put(state, PlanningInventory.exactAmount(stock, state));
         }
      }
   }

   /**
    * Appends runs of a variant repeated batch times, merging with the last step when its body is
    * identical. Example: a last Batch(v,1) followed by append(v,1,1) becomes Repeat(Batch(v,1),2)
    * and adds one node for the wrapper. The overflow check keeps the repeat count within a long.
    */
   private boolean append(String recipe, long runs, long batch) {
      var command = new PlanStep.Batch(recipe, runs);
      if (!program.isEmpty()) {
         var index = program.size() - 1;
         var previous = program.get(index);
         var body = previous instanceof PlanStep.Repeat value ? value.body() : previous;
         var previousBatch = previous instanceof PlanStep.Repeat value ? value.times() : 1L;
         if (body.equals(command) && previousBatch <= Long.MAX_VALUE - batch) {
            if (!(previous instanceof PlanStep.Repeat)) programNodes++;
            program.set(index, new PlanStep.Repeat(body, previousBatch + batch));
            return true;
         }
      }
      if (!reserve(96)) return false;
      program.add(batch == 1 ? command : new PlanStep.Repeat(command, batch));
      programNodes += batch == 1 ? 1 : 2;
      return true;
   }

   /**
    * Greedily fills one slot from the pool in insertion order. A slot that does not mix states
    * takes only a state whose count covers the whole rest, so one state fills it. Each use may
    * drop capacity by at most one.
    */
   private boolean takeTools(StateFamily<K> family, GraphRecipe.Slot<Key<K>> slot, boolean mixed, List<GraphRecipe.Slot<K>> slots, List<Returned<K>> returns) {
      var remaining = slot.amount();
      var pool = pool(family);
      for (var available = pool.entrySet().iterator(); available.hasNext(); ) {
         var current = available.next();
         budget.check();
         var state = current.getKey();
         var capacity = family.accepts(state) ? family.capacity(state) : 0L;
         if (capacity <= 0) {
            if (!shared()) {
               stop(Reason.INVALID_STATE_ALGEBRA);
               return false;
            }
            continue;
         }
         if (!mixed && current.getValue().compareTo(BigInteger.valueOf(remaining)) < 0) continue;
         var taken = current.getValue().min(BigInteger.valueOf(remaining)).longValueExact();
         var after = family.nominalAfterOne(state);
         var retained = after == null || !family.accepts(after) ? 0L : family.capacity(after);
         if (retained < capacity - 1) {
            stop(Reason.INVALID_STATE_ALGEBRA);
            return false;
         }
         var left = current.getValue().subtract(BigInteger.valueOf(taken));
         if (left.signum() == 0) available.remove();
         else current.setValue(left);
         slots.add(new GraphRecipe.Slot<>(state, taken, slot.inputSlot()));
         returns.add(new Returned<>(state, after, family, taken, retained > 0));
         remaining -= taken;
         if (remaining == 0) return true;
      }
      return false;
   }

   /**
    * Shared mode keeps every family's states in a single pool keyed by "".
    */
   private Map<K, BigInteger> pool(StateFamily<K> family) {
      return pools.computeIfAbsent(shared() ? "" : family.id(), ignored -> new LinkedHashMap<>());
   }

   /**
    * Shared mode begins as soon as more than one family has been captured.
    */
   private boolean shared() { return families.size() > 1; }

   /**
    * Outside shared mode a state is usable only by its own family. In shared mode any family with
    * positive capacity for it makes it usable.
    */
   private boolean usable(K state, StateFamily<K> returnedFamily) {
      if (!shared()) return returnedFamily.accepts(state) && returnedFamily.capacity(state) > 0;
      for (var family : families.values()) {
         budget.check();
         if (family.accepts(state) && family.capacity(state) > 0) return true;
      }
      return false;
   }

   /**
    * Fails on a shortfall unless the state is external. The balance is floored at zero either way.
    */
   private boolean spend(K state, BigInteger required) {
      var available = free.getOrDefault(state, BigInteger.ZERO);
      if (available.compareTo(required) < 0 && !external.contains(state)) return false;
      free.put(state, available.subtract(required).max(BigInteger.ZERO));
      return true;
   }

   /**
    * After verification, a forced request also needs a production proof. An unproved plan retries
    * another order or stops.
    */
   private void verify() {
      if (!verification.step()) return;
      if (force) {
         if (production == null) production = new ForceCraftProof<>(assembly.plan, verification, seeds, budget);
         if (!production.step()) return;
         if (!production.proved()) {
            if (!continueOrder()) stop(Reason.FORCE_CRAFT_NOT_PROVED);
            return;
         }
      }
      result = assembly.plan;
      done = true;
      outcome = new Outcome(Status.VERIFIED, Reason.NONE);
      finishObservation(PlanningBudget.CandidateOutcome.ACCEPTED);
      budget.note("candidate_state", "verified_exact_execution; variants=" + restored.size() + "; program_nodes=" + programNodes
            + "; restored_firings=" + restoredFirings + "; restore_calls=" + restoreCalls + "; restore_work=" + restoreWork
            + "; refinements=" + refinements + "; activation_advances=" + activationAdvances + "; cycle_jumps=" + cycleJumps
            + "; cycle_firings=" + cycleFirings + "; loop_jumps=" + loopJumps + "; loop_firings=" + loopFirings
            + "; order_candidates=" + orderCandidates + "; choice_candidates=" + choiceCandidates + "; work="
            + (budget.nodes() - workStarted));
   }

   /**
    * Reserves bytes that stay held until a reset or close. On failure the planner stops as
    * LIMITED, so callers just return.
    */
   private boolean reserve(long bytes) {
      if (!budget.tryReserve(bytes)) {
         stop(Reason.WORKSPACE_DECLINED);
         return false;
      }
      memory += bytes;
      return true;
   }

   /**
    * Returns true so that step can report completion with return stop(...).
    */
   private boolean stop(Reason reason) {
      done = true;
      finishObservation(PlanningBudget.CandidateOutcome.INCONCLUSIVE);
      outcome = new Outcome(reason == Reason.LOCAL_WORK_LIMIT || reason == Reason.WORKSPACE_DECLINED ? Status.LIMITED : Status.DECLINED, reason);
      budget.note("candidate_state", "declined; reason=" + reason + "; variants=" + restored.size()
            + "; program_nodes=" + programNodes + "; restored_firings=" + restoredFirings + "; restore_work=" + restoreWork);
      return true;
   }

   GraphPlan<K> result() { return result; }

   Outcome outcome() { return outcome; }

   /**
    * The future the active expansion or catalog search is waiting on, or null when neither is
    * running.
    */
   CompletableFuture<?> waitingFor() { return expansion != null ? expansion.waitingFor() : planning == null ? null : planning.waitingFor(); }

   /**
    * Each observation is finished at most once, because the field is cleared here.
    */
   private void finishObservation(PlanningBudget.CandidateOutcome outcome) {
      if (observation != null) observation.finish(outcome);
      observation = null;
   }

   /**
    * Closes every sub-worker and child, finishes the observation as abandoned, and releases
    * support memory and all reserved memory. It then marks the planner done, so step returns true
    * from then on.
    */
   @Override
   public void close() {
      finishObservation(PlanningBudget.CandidateOutcome.ABANDONED);
      if (activationReplay != null) activationReplay.close();
      activationReplay = null;
      if (supportRepair != null) supportRepair.close();
      supportRepair = null;
      budget.release(supportMemory);
      supportMemory = 0;
      if (replayFailure != null) replayFailure.close();
      replayFailure = null;
      replayFamily = null;
      replayBlocked = null;
      clearSelection();
      clearCycle();
      clearLoop();
      declinedLoop = null;
      if (choiceRepair != null) choiceRepair.close();
      choiceRepair = null;
      if (orderRepair != null) orderRepair.close();
      orderRepair = null;
      if (planning != null) planning.close();
      planning = null;
      if (proposalRepair != null) proposalRepair.close();
      proposalRepair = null;
      if (expansion != null) expansion.close();
      expansion = null;
      if (production != null) production.close();
      production = null;
      if (verification != null) verification.close();
      verification = null;
      if (assembly != null) assembly.close();
      assembly = null;
      cursor = null;
      restorationWord = null;
      proposed = null;
      replayAdditional = null;
      captureStock = null;
      captureExternal = null;
      families.clear();
      entityFamilies.clear();
      known.clear();
      activationStates = List.of();
      auxiliary.clear();
      sources.clear();
      activations.clear();
      pools.clear();
      free.clear();
      restored.clear();
      transitions.clear();
      program.clear();
      toolLayouts.clear();
      capacityCaps.clear();
      entityFloors.clear();
      entityUnionFloors.clear();
      unclaimed.clear();
      advanced.clear();
      budget.release(memory);
      memory = 0;
      done = true;
   }
}
