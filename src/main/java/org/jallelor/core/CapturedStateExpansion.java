/*
 * Builds a catalogue in which single-unit state-rule ingredients may also take their one-step
 * successor states, then searches and verifies a plan over it, one bounded step per call to
 * step(). Phases run in a fixed order kept by flags and cursors: prepare copies each entry's input
 * domains and gathers rule uses and material needs, seed queues known keys that some rule can act
 * on, expand applies every use to every queued state, and freeze rebuilds the entries and indexes
 * their producers. A reachable-witness search runs first, then the finite planner if no witness is
 * found. Any proposal is verified, and forced runs also need a force-craft proof.
 */
package org.jallelor.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/// Resumable construction of a state-expanded planning catalogue.
/// Each unresolved single-unit ingredient edge may take one unit of every state rule; successor states that become
/// eligible for another rule are explored further, within fixed state, rule and port limits. The expanded catalogue is
/// then searched for a reachable witness, falling back to a finite catalogue plan, and the proposal is verified.
final class CapturedStateExpansion<K> implements AutoCloseable {
	/**
	 * Counts ports across outputs, inputs and candidates in prepare, plus the candidates added in
	 * expand. It also caps the number of distinct material needs.
	 */
	private static final int MAX_PORTS = 4096;
	private static final int MAX_RULES = 32;
	/**
	 * Catalogues with more entries make create return null before anything is reserved.
	 */
	private static final int MAX_ENTRIES = 128;
	private static final int MAX_STATES = 128;

	/**
	 * Mutable copy of one recipe input. candidates starts as a copy of the original's candidates
	 * and expand appends transition candidates; the set keeps insertion order and drops a
	 * candidate already present.
	 */
	private static final class Domain<K> {
		final CapturedRecipe.Input<K> original;
		final Set<CapturedRecipe.Candidate<K>> candidates = new LinkedHashSet<>();

		Domain(CapturedRecipe.Input<K> original) {
			this.original = original;
		}
	}

	/**
	 * Pairs a rule with an input domain it may act on; prepare records at most one Use per family
	 * id per input.
	 */
	private record Use<K>(Domain<K> domain, StateFamily<K> family) {
	}

	private final List<CapturedCatalog.Entry<K>> entries;
	private final Iterator<K> known;
	private final K target;
	private final long amount;
	private final Map<K, Long> stock, seeds;
	private final Set<K> external;
	private final boolean preserve, force;
	private final PlanningBudget budget;
	private final long started, allowance;
	/**
	 * Indexed like entries: drafts.get(i) holds the domains of entry i, and freeze reads them at
	 * that same index.
	 */
	private final List<List<Domain<K>>> drafts = new ArrayList<>();
	private final List<Use<K>> uses = new ArrayList<>();
	/**
	 * Keyed by family id; when two families share an id, the first one seen is kept.
	 */
	private final Map<String, StateFamily<K>> rules = new LinkedHashMap<>();
	/**
	 * Worklist walked by the index state, so states queued during expansion are expanded later in
	 * the same pass; seen stops a key from being queued twice.
	 */
	private final List<K> states = new ArrayList<>();
	private final Set<K> seen = new LinkedHashSet<>();
	/**
	 * Keys the plan needs as plain materials: the target, seeds with a positive amount, and
	 * ingredients without a family. A successor that is one of them counts as a boundary.
	 */
	private final Set<K> materialNeeds = new LinkedHashSet<>();
	private final List<CapturedCatalog.Entry<K>> expanded = new ArrayList<>();
	/**
	 * Maps each key an expanded entry can yield to that entry's positions in expanded.
	 */
	private final Map<K, List<Integer>> producers = new LinkedHashMap<>();
	private CapturedReachableWitness<K> reachable;
	private long reachableStarted, reachableAllowance;
	private boolean reachableExtended;
	private CapturedCatalog<K>.Work planning;
	private PlanVerification<K> verification;
	private ForceCraftProof<K> production;
	private GraphPlan<K> proposed, result;
	/**
	 * entry is the next entry to prepare, state and use form the expand cursor, freeze is the next
	 * entry to rebuild, ports counts prepare's ports, and added counts candidates appended by
	 * expand.
	 */
	private int entry, state, use, freeze, ports, added;
	/**
	 * Total bytes granted so far, released once by close; starts at the 2,048 bytes reserved in
	 * create.
	 */
	private long memory;
	private boolean requestedTarget, prepared, seeded, boundary, closed, done;

	/// Returns null when the catalogue is too large, the work allowance too small, or the initial reservation fails.
	static <K> CapturedStateExpansion<K> create(List<CapturedCatalog.Entry<K>> entries, Iterable<K> known, K target, long amount,
			Map<K, Long> stock, Set<K> external, Map<K, Long> seeds, boolean preserve, boolean force, PlanningBudget budget) {
		// Takes an eighth of the remaining work. Below 16,384 it passes zero, so the other
		// overload returns null. For example, 20,000 remaining gives 2,500.
		long work = budget.remainingWork() / 8L;
		if (budget.remainingWork() < 16_384L) work = 0L;
		return create(entries, known, target, amount, stock, external, seeds, preserve, force, budget, work);
	}

	static <K> CapturedStateExpansion<K> create(List<CapturedCatalog.Entry<K>> entries, Iterable<K> known, K target, long amount,
			Map<K, Long> stock, Set<K> external, Map<K, Long> seeds, boolean preserve, boolean force, PlanningBudget budget,
			long allowance) {
		// Usable work is capped at 262,144 and at what the budget still holds. For example, an
		// allowance of 2,500 with 20,000 remaining gives 2,500; under 1,024 the run is refused.
		long usable = Math.min(262_144L, Math.min(allowance, budget.remainingWork()));
		if (entries.size() > MAX_ENTRIES || usable < 1_024L || !budget.tryReserve(2_048L)) return null;
		return new CapturedStateExpansion<>(entries, known, target, amount, stock, external, seeds, preserve, force, budget, usable);
	}

	private CapturedStateExpansion(List<CapturedCatalog.Entry<K>> entries, Iterable<K> known, K target, long amount,
			Map<K, Long> stock, Set<K> external, Map<K, Long> seeds, boolean preserve, boolean force,
			PlanningBudget budget, long allowance) {
		this.entries = entries;
		// Consumed lazily by seed, one key per step.
		this.known = known.iterator();
		this.target = target;
		this.amount = amount;
		this.stock = stock;
		this.external = external;
		this.seeds = seeds;
		this.preserve = preserve;
		this.force = force;
		// Consumed lazily by prepare, one seed per step, after every entry has been prepared.
		this.requiredSeeds = seeds.entrySet().iterator();
		this.budget = budget;
		this.memory = 2_048L;
		// Baseline for active(), which measures the nodes spent since construction against
		// allowance.
		this.started = budget.nodes();
		this.allowance = allowance;
	}

	/// Advances one bounded step, charging every frontier state, edge, domain copy, and nested catalogue operation.
	boolean step() {
		if (done) return true;
		// The trace stage is VERIFY during verification and PREPARE while no search object exists,
		// so seed, expand and freeze count as preparation. Otherwise it is SEARCH.
		try (PlanningCostTrace.Scope costs = budget.trace(PlanningCostTrace.Origin.ALLOCATION,
				verification != null ? PlanningCostTrace.Stage.VERIFY : planning == null && reachable == null
						? PlanningCostTrace.Stage.PREPARE : PlanningCostTrace.Stage.SEARCH)) {
			budget.checkpoint();
			if (!active()) {
				return decline("work_limit");
			}
			// Exactly one phase advances per call, chosen by the first unmet condition, so
			// prepare, seed, expand, freeze, witness search, finite planning and verification run
			// in that order.
			if (!prepared) prepare();
			else if (!seeded) seed();
			else if (state < states.size()) expand();
			else if (verification != null) verify();
			else if (reachable != null) {
				// The witness gets one chance at extension, the first time its spend reaches its
				// allowance. The new limit is half the work left when it started, capped at 8,192:
				// allowance 65,536 with 1,536 spent before gives min(8,192, 32,000) = 8,192 over
				// an initial 4,096. It is granted only if promising accepts 8,192 minus spent.
				if (!reachableExtended && budget.nodes() - reachableStarted >= reachableAllowance) {
					reachableExtended = true;
					long maximum = Math.min(8_192L, Math.max(0L, allowance - (reachableStarted - started)) / 2L);
					long spent = budget.nodes() - reachableStarted;
					if (maximum > reachableAllowance && reachable.promising(maximum - spent)) {
						reachableAllowance = maximum;
						budget.note("candidate_state_boundary",
								"continue_funded_prefix; spent=" + spent + "; allowance=" + reachableAllowance);
					}
				}
				// Once its allowance is spent the witness stops being stepped and whatever result
				// it holds is taken; an unfinished step returns false and the run stays pending.
				if (budget.nodes() - reachableStarted < reachableAllowance && !reachable.step()) return done;
				proposed = reachable.result();
				reachable.close();
				reachable = null;
				// A witness goes straight to verification. Without one, the finite planner
				// searches the same expanded entries.
				if (proposed != null) verification = new PlanVerification<>(proposed, budget);
				else planning = new CapturedCatalog<>(expanded, false)
						.begin(target, amount, stock, external, seeds, preserve, force, budget);
			} else if (planning != null) {
				if (!planning.step()) return done;
				proposed = planning.result().plan();
				planning.close();
				planning = null;
				// An infeasible finite plan ends the run with no result.
				if (!proposed.feasible()) return decline("finite_result");
				verification = new PlanVerification<>(proposed, budget);
			} else {
				freeze();
			}
			return done;
		} catch (PlanningBudget.Exhausted limit) {
			// Only memory exhaustion becomes a decline; other budget limits propagate to the
			// caller. Overflow declines instead of failing.
			if (limit.limit() != PlanningBudget.Limit.MEMORY_LIMIT) throw limit;
			return decline("memory_limit");
		} catch (ArithmeticException overflow) {
			return decline("arithmetic_limit");
		}
	}

	private boolean active() {
		// For example, started at 1,000 with allowance 4,096 stays active until nodes reaches
		// 5,096.
		return budget.nodes() - started < allowance;
	}

	/// Charges one unit of compilation work and declines once the work allowance is spent.
	private boolean charge() {
		budget.compilationCheck();
		// Callers return at once on false; decline has already set done, so the run never resumes.
		if (!active()) {
			decline("work_limit");
			return false;
		}
		return true;
	}

	private boolean reserve(long bytes) {
		// memory grows only by what the budget granted, so close releases exactly that amount.
		if (!budget.tryReserve(bytes)) {
			decline("memory_limit");
			return false;
		}
		memory += bytes;
		return true;
	}

	private void prepare() {
		// After all entries, the target is required first and then each seed with a positive
		// amount, one per step, before preparation is marked finished.
		if (entry == entries.size()) {
			if (!requestedTarget) {
				if (!charge()) return;
				requestedTarget = true;
				requireMaterial(target);
				return;
			}
			if (requiredSeeds.hasNext()) {
				if (!charge()) return;
				Map.Entry<K, Long> requested = requiredSeeds.next();
				if (requested.getValue() > 0) requireMaterial(requested.getKey());
				return;
			}
			prepared = true;
			// With no single-unit rule use there is nothing to expand.
			if (rules.isEmpty()) decline("no_state_domain");
			return;
		}
		CapturedCatalog.Entry<K> original = entries.get(entry++);
		// Outputs only count toward the port cap and memory; they are not copied.
		for (int i = 0; i < original.recipe().outputs().size(); i++) {
			if (!charge()) return;
			if (++ports > MAX_PORTS) {
				decline("domain_limit");
				return;
			}
			if (!reserve(128L)) return;
		}
		if (!reserve(256L)) return;
		ArrayList<Domain<K>> inputs = new ArrayList<>();
		drafts.add(inputs);
		for (CapturedRecipe.Input<K> input : original.recipe().inputs()) {
			if (!charge()) return;
			if (++ports > MAX_PORTS) {
				decline("domain_limit");
				return;
			}
			if (!reserve(256L)) return;
			Domain<K> domain = new Domain<>(input);
			inputs.add(domain);
			Set<String> seenRules = new LinkedHashSet<>();
			for (CapturedRecipe.Candidate<K> candidate : input.candidates()) {
				if (!charge()) return;
				if (++ports > MAX_PORTS) {
					decline("domain_limit");
					return;
				}
				if (!reserve(256L)) return;
				// Every original candidate is copied into the domain before the rule test, so it
				// stays available whether or not it becomes a use.
				domain.candidates.add(new CapturedRecipe.Candidate<>(candidate.stack(), candidate.remaining(),
						candidate.configuration(), candidate.reusable()));
				StateFamily<K> family = candidate.family();
				// A family-less candidate with a positive amount is a plain material need.
				if (family == null && candidate.stack().amount() > 0L && !requireMaterial(candidate.stack().what())) return;
				// Only single-unit candidates that are neither configuration nor reusable become
				// rule uses. seenRules keeps one use per family id within this input.
				if (family != null && candidate.stack().amount() == 1L && !candidate.configuration()
						&& !candidate.reusable() && seenRules.add(family.id())) {
					if (!reserve(256L)) return;
					uses.add(new Use<>(domain, family));
					rules.putIfAbsent(family.id(), family);
					if (rules.size() > MAX_RULES) {
						decline("rule_limit");
						return;
					}
				}
			}
		}
	}

	private boolean requireMaterial(K key) {
		// Repeated keys cost nothing; the cap counts distinct keys.
		if (materialNeeds.contains(key)) return true;
		if (materialNeeds.size() == MAX_PORTS) {
			decline("material_domain_limit");
			return false;
		}
		if (!reserve(128L)) return false;
		materialNeeds.add(key);
		return true;
	}

	private final Iterator<Map.Entry<K, Long>> requiredSeeds;

	private void seed() {
		// One known key per call. A key is queued as soon as any rule can act on it, and the
		// remaining rules are not tried.
		if (!known.hasNext()) {
			seeded = true;
			return;
		}
		K key = known.next();
		for (StateFamily<K> family : rules.values()) {
			if (!charge()) return;
			if (eligible(family, key)) {
				remember(key);
				return;
			}
		}
	}

	private boolean eligible(StateFamily<K> family, K key) {
		// A rule can act on a key only if the key is non-null, accepted and has positive capacity.
		return key != null && family.accepts(key) && family.capacity(key) > 0;
	}

	private void remember(K key) {
		// Duplicates are ignored, and the 129th distinct state declines the whole run instead of
		// being dropped.
		if (seen.contains(key)) return;
		if (states.size() == MAX_STATES) {
			decline("state_limit");
			return;
		}
		if (!reserve(192L)) return;
		seen.add(key);
		states.add(key);
	}

	private void expand() {
		// Every use is tried against the current state before moving on; use resets to zero for
		// the next state.
		if (use == uses.size()) {
			use = 0;
			state++;
			return;
		}
		Use<K> transition = uses.get(use++);
		StateFamily<K> family = transition.family();
		K before = states.get(state);
		if (!charge()) return;
		// Pairs where the rule cannot act are skipped without a note.
		if (!eligible(family, before)) return;
		long capacity = family.capacity(before);
		K after = family.nominalAfterOne(before);
		// A successor the family rejects counts as zero capacity. One unit must cost at most one
		// unit of capacity: capacity 5 requires at least 4 after. Otherwise the rule is
		// inconsistent and the run declines.
		long remaining = after == null || !family.accepts(after) ? 0L : family.capacity(after);
		if (remaining < capacity - 1L) {
			decline("invalid_state_algebra");
			return;
		}
		// Transition candidate: one unit of the state before, leaving the successor as remainder.
		CapturedRecipe.Candidate<K> candidate = new CapturedRecipe.Candidate<>(new CapturedRecipe.Amount<>(before, 1L), after, false);
		if (!transition.domain().candidates.contains(candidate)) {
			// Added candidates share the port cap with the ports counted in prepare.
			if (ports + added == MAX_PORTS) {
				decline("domain_limit");
				return;
			}
			if (!reserve(256L)) return;
			transition.domain().candidates.add(candidate);
			added++;
		}
		if (after == null) return;
		// Reaching a required material marks a boundary but does not queue the successor.
		if (materialNeeds.contains(after)) boundary = true;
		for (StateFamily<K> other : rules.values()) {
			if (!charge()) return;
			// The successor is queued only when some rule can act on it that could not act on the
			// state before; the first such rule suffices.
			if (!eligible(other, before) && eligible(other, after)) {
				boundary = true;
				remember(after);
				return;
			}
		}
	}

	private void freeze() {
		// Freezing needs both a boundary, meaning a successor that gained eligibility or hit a
		// material need, and at least one added candidate.
		if (!boundary) {
			decline("no_eligibility_gain");
			return;
		}
		if (added == 0) {
			decline("unchanged_domain");
			return;
		}
		// One entry per call. Its domains become fixed inputs, and every key it can yield, from
		// positive outputs and candidate remainders, is indexed to its position in expanded.
		if (freeze < entries.size()) {
			CapturedCatalog.Entry<K> original = entries.get(freeze);
			ArrayList<CapturedRecipe.Input<K>> inputs = new ArrayList<>();
			for (Domain<K> domain : drafts.get(freeze)) {
				if (!charge() || !reserve(128L + 16L * domain.candidates.size())) return;
				inputs.add(new CapturedRecipe.Input<>(domain.original.multiplier(), List.copyOf(domain.candidates), domain.original.mode()));
			}
			if (!reserve(256L)) return;
			Set<K> produced = new LinkedHashSet<>();
			for (CapturedRecipe.Amount<K> output : original.recipe().outputs()) {
				if (!charge()) return;
				if (output.amount() > 0L) produced.add(output.what());
			}
			for (CapturedRecipe.Input<K> input : inputs) {
				for (CapturedRecipe.Candidate<K> candidate : input.candidates()) {
					if (!charge()) return;
					if (candidate.remaining() != null) produced.add(candidate.remaining());
				}
			}
			for (K key : produced) {
				if (!charge() || !reserve(160L)) return;
				// Entries are frozen in order, one appended per call, so freeze equals the new
				// entry's index in expanded.
				producers.computeIfAbsent(key, ignored -> new ArrayList<>()).add(freeze);
			}
			expanded.add(new CapturedCatalog.Entry<>("state_boundary_" + freeze++, original.binding(),
					new CapturedRecipe<>(inputs, original.recipe().outputs(), original.recipe().external(), true)));
			return;
		}
		budget.note("candidate_state_boundary",
				"expanded; states=" + states.size() + "; added=" + added + "; allowance=" + allowance + "; negative_proofs=false");
		reachableStarted = budget.nodes();
		// The witness starts with a sixteenth of the allowance, at most 8,192 nodes; step may
		// extend it once.
		reachableAllowance = Math.min(8_192L, allowance / 16L);
		reachable = new CapturedReachableWitness<>(expanded, producers, target, amount, stock, external, seeds, preserve, force, budget);
	}

	private void verify() {
		// Verification, and then the force-craft proof when forcing, each run to completion across
		// steps before the proposal becomes the result.
		if (!verification.step()) return;
		if (force) {
			if (production == null) production = new ForceCraftProof<>(proposed, verification, seeds, budget);
			if (!production.step()) return;
			if (!production.proved()) {
				decline("force_craft_not_proved");
				return;
			}
		}
		result = proposed;
		done = true;
		budget.note("candidate_state_boundary",
				"verified; states=" + states.size() + "; added=" + added + "; work=" + (budget.nodes() - started));
	}

	private boolean decline(String reason) {
		// Always reports finished, so step returns true; result stays null.
		done = true;
		budget.note("candidate_state_boundary",
				"declined; reason=" + reason + "; states=" + states.size() + "; added=" + added);
		return true;
	}

	GraphPlan<K> result() {
		return result;
	}

	CompletableFuture<?> waitingFor() {
		// Only the finite planner can be waited on; in every other phase this is null.
		return planning == null ? null : planning.waitingFor();
	}

	@Override
	public void close() {
		// Repeated calls do nothing. The first call closes any nested search still open and
		// releases every reserved byte.
		if (closed) return;
		closed = true;
		if (planning != null) planning.close();
		planning = null;
		if (reachable != null) reachable.close();
		reachable = null;
		if (verification != null) verification.close();
		verification = null;
		if (production != null) production.close();
		production = null;
		drafts.clear();
		uses.clear();
		rules.clear();
		states.clear();
		seen.clear();
		materialNeeds.clear();
		expanded.clear();
		producers.clear();
		proposed = null;
		budget.release(memory);
		memory = 0L;
		done = true;
	}
}
