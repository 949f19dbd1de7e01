/*
 * Searches, one small unit of work per call, for a sequence of recipe batches that raises a
 * simulated inventory to the target goal and to every seed amount, then turns those batches into
 * an allocation candidate and verifies it. The constructor queues the target and seed keys.
 * Repeated step() calls then index reachable producers breadth-first, greedily choose input
 * candidates and fire batches, and finally assemble, verify and, under force, prove production.
 * All phases share cursor fields and the simulated inventory, and each byte reserved from the
 * budget is tallied so close() can release it; step() returns true once a result or stop reason is
 * recorded.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CapturedReachableWitness<K> implements AutoCloseable {
	/**
	 * Ties each distinct resolved recipe to the catalog entry and domain ordinal it came from,
	 * stored in variants under the recipe id.
	 */
	record Variant<K>(int entry, BigInteger ordinal, GraphRecipe<K> recipe) {
	}

	/**
	 * Start time handed on to the allocation candidate.
	 */
	private final long started = System.nanoTime();
	private final List<CapturedCatalog.Entry<K>> entries;
	private final Map<K, List<Integer>> producers;
	private final K target;
	private final long amount;
	private final Map<K, Long> stock;
	private final Map<K, Long> seeds;
	private final Set<K> external;
	private final boolean preserve;
	private final boolean force;
	private final PlanningBudget budget;
	/**
	 * Budget node count at construction; local work is measured against it and capped by
	 * allowance, one eighth of the work remaining then.
	 */
	private final long workStarted;
	private final long allowance;
	private final BigInteger targetGoal;
	/**
	 * keys holds items whose producers are not yet listed; pending holds entries whose inputs are
	 * not yet walked.
	 */
	private final ArrayDeque<K> keys = new ArrayDeque<>();
	private final ArrayDeque<Integer> pending = new ArrayDeque<>();
	private final Set<K> discovered = new HashSet<>();
	/**
	 * relevant stops an entry from being queued twice, and order keeps discovery order, which
	 * choose scans from the front.
	 */
	private final Set<Integer> relevant = new HashSet<>();
	/**
	 * Entries choose always skips: those with a configuration or reusable candidate, or a
	 * non-positive input quantity.
	 */
	private final Set<Integer> declined = new HashSet<>();
	private final List<Integer> order = new ArrayList<>();
	private final Map<Integer, CapturedRecipeDomain<K>> domains = new LinkedHashMap<>();
	/**
	 * Overlay on stock holding only the items a fired batch has changed.
	 */
	private final Map<K, BigInteger> inventory = new LinkedHashMap<>();
	/**
	 * Per-item demand and per-slot picks (candidate index to multiplier) of the partial selection
	 * for the entry at cursor.
	 */
	private final Map<K, BigInteger> needed = new LinkedHashMap<>();
	private final List<Map<Integer, Long>> choices = new ArrayList<>();
	private final Map<String, GraphRecipe<K>> recipes = new LinkedHashMap<>();
	private final Map<String, Variant<K>> variants = new LinkedHashMap<>();
	private final List<PlanStep> steps = new ArrayList<>();
	private List<Integer> providers = List.of();
	private int provider;
	private int discovering = -1;
	private int discoverSlot;
	private int discoverCandidate;
	private int cursor;
	private int slot;
	private int candidate;
	private boolean indexed;
	private boolean done;
	private long memory;
	private AllocationSearch.Candidate<K> assembly;
	private PlanVerification<K> verification;
	private ForceCraftProof<K> production;
	private PlanningBudget.CandidateObservation observation;
	private GraphPlan<K> result;

	CapturedReachableWitness(List<CapturedCatalog.Entry<K>> entries, Map<K, List<Integer>> producers, K target,
			long amount, Map<K, Long> stock, Set<K> external, Map<K, Long> seeds, boolean preserve, boolean force,
			PlanningBudget budget) {
		this.entries = entries;
		this.producers = producers;
		this.target = target;
		this.amount = amount;
		this.stock = stock;
		this.external = external;
		this.seeds = seeds;
		this.preserve = preserve;
		this.force = force;
		this.budget = budget;
		workStarted = budget.nodes();
		allowance = budget.remainingWork() / 8;
		// Example: amount 10, a target seed of 3 and stock 5 give a goal of 10+max(3,5)=15 under
		// force, else 10+3=13.
		BigInteger reserve = BigInteger.valueOf(seeds.getOrDefault(target, 0L));
		targetGoal = BigInteger.valueOf(amount)
				.add(force ? reserve.max(PlanningInventory.exactAmount(stock, target)) : reserve);
		// With too small an allowance or no workspace the witness is done at once, and step()
		// returns true with no result.
		if (allowance < 1024 || !reserve(1024)) {
			done = true;
			return;
		}
		try {
			discover(target);
			for (K key : seeds.keySet()) {
				budget.compilationCheck();
				discover(key);
			}
			budget.note("candidate_reachable",
					"start; allowance=" + allowance + "; exact_returns=true; negative_proofs=false");
		} catch (RuntimeException | Error failure) {
			close();
			throw failure;
		}
	}

	boolean step() {
		if (done) {
			return true;
		}
		// The observation active when the step begins is charged with its work and time in
		// finally; the step that creates one times itself below.
		PlanningBudget.CandidateObservation observed = observation;
		long observedWork = observed == null ? 0 : budget.threadWork();
		long observedNanos = observed == null ? 0 : System.nanoTime();
		try (PlanningCostTrace.Scope costs = budget.trace(PlanningCostTrace.Origin.ALLOCATION, !indexed
				? PlanningCostTrace.Stage.PREPARE
				: assembly == null ? PlanningCostTrace.Stage.SEARCH : PlanningCostTrace.Stage.VERIFY)) {
			budget.checkpoint();
			// Ends the search once this witness has used its own share of work, whatever the
			// global budget still allows.
			if (budget.nodes() - workStarted >= allowance) {
				return stop("local_work_limit");
			}
			if (!indexed) {
				index();
			} else if (verification != null) {
				verify();
			} else if (assembly != null) {
				// A finished assembly without a plan means the candidate was declined.
				if (assembly.step()) {
					if (assembly.plan == null) {
						return stop("assembly_declined");
					}
					verification = new PlanVerification<>(assembly.plan, budget);
				}
			} else if (goalsReached()) {
				observation = budget.observeCandidate(PlanningBudget.CandidateOrigin.ALLOCATION);
				long work = budget.threadWork();
				long nanos = System.nanoTime();
				try {
					assembly = new AllocationSearch.Candidate<K>(new PlanStep.Sequence(steps), recipes, target, amount,
							stock, seeds, external, preserve, force, false, budget, started);
				} finally {
					if (observation != null) {
						observation.step(work, nanos);
					}
				}
			} else {
				choose();
			}
			return done;
		} catch (PlanningBudget.Exhausted failure) {
			// Only memory exhaustion becomes a local stop; other limits end the whole planning
			// run.
			if (failure.limit() == PlanningBudget.Limit.MEMORY_LIMIT) {
				return stop("workspace_declined");
			}
			throw failure;
		} catch (ArithmeticException overflow) {
			return stop("unrepresentable_candidate");
		} finally {
			if (observed != null) {
				observed.step(observedWork, observedNanos);
			}
		}
	}

	/**
	 * Each key is queued at most once; a failed reservation has already set done through stop.
	 */
	private void discover(K key) {
		if (discovered.contains(key)) {
			return;
		}
		if (!reserve(128)) {
			return;
		}
		discovered.add(key);
		keys.addLast(key);
	}

	/**
	 * Each call takes one step of a state machine: walk one candidate of the entry being walked,
	 * else take one producer of the current key, else pop the next key, else pop the next pending
	 * entry, else mark indexing complete.
	 */
	private void index() {
		budget.compilationCheck();
		if (discovering >= 0) {
			CapturedRecipe<K> recipe = entries.get(discovering).recipe();
			if (discoverSlot == recipe.inputs().size()) {
				discovering = -1;
				return;
			}
			CapturedRecipe.Input<K> input = recipe.inputs().get(discoverSlot);
			if (discoverCandidate == input.candidates().size()) {
				discoverSlot++;
				discoverCandidate = 0;
				return;
			}
			CapturedRecipe.Candidate<K> value = input.candidates().get(discoverCandidate++);
			// The entry is declined for choose, but its candidates are still discovered so their
			// producers are indexed.
			if (value.configuration() || value.reusable()) {
				declined.add(discovering);
			}
			discover(value.stack().what());
		} else if (provider < providers.size()) {
			int entry = providers.get(provider++);
			if (relevant.add(entry)) {
				CapturedRecipe<K> recipe = entries.get(entry).recipe();
				// Reservation grows with the number of input slots the entry will later be walked
				// over.
				if (!reserve(256 + 256L * recipe.inputs().size())) {
					return;
				}
				pending.addLast(entry);
				order.add(entry);
			}
		} else if (!keys.isEmpty()) {
			providers = producers.getOrDefault(keys.removeFirst(), List.of());
			provider = 0;
		} else if (!pending.isEmpty()) {
			discovering = pending.removeFirst();
			discoverCandidate = 0;
			discoverSlot = 0;
		} else {
			indexed = true;
			if (order.isEmpty()) {
				stop("no_relevant_producers");
			}
		}
	}

	private BigInteger have(K key) {
		// Untouched items fall back to their exact stock amount.
		return inventory.getOrDefault(key, PlanningInventory.exactAmount(stock, key));
	}

	/**
	 * External items count as unlimited and are never tracked, except the target under force,
	 * which must actually be produced.
	 */
	private boolean supplied(K key) {
		return external.contains(key) && (!force || !key.equals(target));
	}

	private boolean goalsReached() {
		budget.check();
		if (!supplied(target) && have(target).compareTo(targetGoal) < 0) {
			return false;
		}
		for (Map.Entry<K, Long> seed : seeds.entrySet()) {
			budget.check();
			if (seed.getKey().equals(target) || supplied(seed.getKey()))
				continue;
			if (have(seed.getKey()).compareTo(BigInteger.valueOf(seed.getValue())) < 0)
				return false;
		}
		// Under force the goal counts only after at least one batch was fired.
		return !force || !steps.isEmpty();
	}

	/**
	 * Builds, one candidate per call, a selection for the entry at cursor: each slot takes the
	 * first candidate in list order whose total demand fits current holdings, and a slot with no
	 * fitting candidate moves on to the next entry.
	 */
	private void choose() {
		budget.check();
		if (cursor == order.size()) {
			stop("no_executable_combination");
			return;
		}
		int entry = order.get(cursor);
		CapturedRecipe<K> recipe = entries.get(entry).recipe();
		if (declined.contains(entry)) {
			next();
			return;
		}
		if (slot == recipe.inputs().size()) {
			fire(entry);
			return;
		}
		CapturedRecipe.Input<K> input = recipe.inputs().get(slot);
		if (candidate == input.candidates().size()) {
			next();
			return;
		}
		int at = candidate++;
		CapturedRecipe.Amount<K> value = input.candidates().get(at).stack();
		BigInteger quantity = BigInteger.valueOf(value.amount()).multiply(BigInteger.valueOf(input.multiplier()));
		if (quantity.signum() <= 0) {
			declined.add(entry);
			next();
			return;
		}
		// Skip candidates whose accumulated demand exceeds what is currently held.
		BigInteger total = needed.getOrDefault(value.what(), BigInteger.ZERO).add(quantity);
		// candidate was already advanced, so the next call tries the following candidate of the
		// same slot.
		if (!supplied(value.what()) && total.compareTo(have(value.what())) > 0) {
			return;
		}
		needed.put(value.what(), total);
		choices.add(Map.of(at, input.multiplier()));
		slot++;
		candidate = 0;
	}

	/**
	 * Drops the partial selection and moves on to the next entry.
	 */
	private void next() {
		cursor++;
		candidate = 0;
		slot = 0;
		needed.clear();
		choices.clear();
	}

	/**
	 * Resolves the chosen combination into a concrete recipe through the entry's domain ordinal,
	 * cached by the id entryId#ordinal, runs it as many times as the goal and inputs allow, and
	 * rescans all entries.
	 */
	private void fire(int entry) {
		CapturedCatalog.Entry<K> source = entries.get(entry);
		CapturedRecipeDomain<K> domain = domains.get(entry);
		if (domain == null) {
			domain = source.recipe().domain(budget);
			domains.put(entry, domain);
		}
		BigInteger ordinal = domain.ordinal(choices);
		String id = source.id() + "#" + ordinal;
		GraphRecipe<K> recipe = recipes.get(id);
		if (recipe == null) {
			CapturedRecipe.Resolved<K> resolved = domain.resolve(ordinal);
			if (!reserve(512 + 192L * (resolved.slots().size() + resolved.outputs().size()))) {
				return;
			}
			recipe = new GraphRecipe<>(id, source.binding(), resolved.slots(), resolved.outputs());
			recipes.put(id, recipe);
			variants.put(id, new Variant<>(entry, ordinal, recipe));
		}
		// Runs needed to close the gap to the target goal, then capped by what each consumed input affords.
		BigInteger deltaTarget = BigInteger.valueOf(recipe.outputs().getOrDefault(target, 0L))
				.subtract(BigInteger.valueOf(recipe.inputs().getOrDefault(target, 0L)));
		// Ceiling division: goal 15, holding 4, net gain 3 gives ceil(11/3)=4 runs; when the goal
		// is already met the gap clamps to 1, so one run.
		BigInteger runs = deltaTarget.signum() > 0
				? targetGoal.subtract(have(target)).max(BigInteger.ONE).add(deltaTarget).subtract(BigInteger.ONE)
						.divide(deltaTarget)
				: BigInteger.ONE;
		runs = runs.min(BigInteger.valueOf(Long.MAX_VALUE));
		for (Map.Entry<K, Long> input : recipe.inputs().entrySet()) {
			budget.check();
			if (supplied(input.getKey()))
				continue;
			BigInteger required = BigInteger.valueOf(input.getValue());
			BigInteger available = have(input.getKey());
			// If even one run is unaffordable the whole entry is abandoned.
			if (required.compareTo(available) > 0) {
				next();
				return;
			}
			BigInteger loss = required
					.subtract(BigInteger.valueOf(recipe.outputs().getOrDefault(input.getKey(), 0L)));
			if (loss.signum() > 0) {
				// Example: holding 10, needing 4, returning 1 (loss 3) allows (10-4)/3+1=3 runs,
				// leaving 1 after the third.
				runs = runs.min(available.subtract(required).divide(loss).add(BigInteger.ONE));
			}
		}
		// Inputs are subtracted first and outputs then added, so items both consumed and produced
		// end at their net amount.
		for (Map.Entry<K, Long> input : recipe.inputs().entrySet()) {
			budget.check();
			if (!supplied(input.getKey())) {
				put(input.getKey(),
						have(input.getKey()).subtract(BigInteger.valueOf(input.getValue()).multiply(runs)));
			}
		}
		for (Map.Entry<K, Long> output : recipe.outputs().entrySet()) {
			budget.check();
			if (!supplied(output.getKey())) {
				put(output.getKey(),
						have(output.getKey()).add(BigInteger.valueOf(output.getValue()).multiply(runs)));
			}
		}
		if (!reserve(64)) {
			return;
		}
		steps.add(PlanStep.batch(id, runs));
		candidate = 0;
		slot = 0;
		// Restarts at the first entry because the new inventory may make earlier entries
		// affordable.
		cursor = 0;
		needed.clear();
		choices.clear();
	}

	private void put(K key, BigInteger value) {
		// Only a newly tracked item costs workspace.
		if (!inventory.containsKey(key) && !reserve(160)) {
			return;
		}
		inventory.put(key, value);
	}

	/**
	 * Advances verification, then under force the production proof, one step per call; the plan
	 * becomes the result only when all finish.
	 */
	private void verify() {
		if (!verification.step()) {
			return;
		}
		if (force) {
			if (production == null) {
				production = new ForceCraftProof<>(assembly.plan, verification, seeds, budget);
			}
			if (!production.step()) {
				return;
			}
			if (!production.proved()) {
				stop("production_not_proved");
				return;
			}
		}
		result = assembly.plan;
		done = true;
		finishObservation(PlanningBudget.CandidateOutcome.ACCEPTED);
		budget.note("candidate_reachable", "verified_execution; variants=" + variants.size() + "; batches="
				+ steps.size() + "; work=" + (budget.nodes() - workStarted));
	}

	private boolean reserve(long bytes) {
		if (!budget.tryReserve(bytes)) {
			stop("workspace_declined");
			return false;
		}
		memory += bytes;
		return true;
	}

	/**
	 * Only a declined assembly or an unproved production is reported as a rejection; every other
	 * reason is inconclusive.
	 */
	private boolean stop(String reason) {
		done = true;
		finishObservation((reason.equals("assembly_declined") || reason.equals("production_not_proved"))
				? PlanningBudget.CandidateOutcome.REJECTED
				: PlanningBudget.CandidateOutcome.INCONCLUSIVE);
		budget.note("candidate_reachable",
				reason + "; variants=" + variants.size() + "; work=" + (budget.nodes() - workStarted));
		return true;
	}

	GraphPlan<K> result() {
		return result;
	}

	List<Variant<K>> variants() {
		return List.copyOf(variants.values());
	}

	/**
	 * Returns true while assembly or verification is under way; otherwise it estimates whether the
	 * target goal can be reached within remainingWork.
	 */
	boolean promising(long remainingWork) {
		if (remainingWork <= 0) {
			return false;
		}
		budget.operation(PlanningBudget.Operation.SCAN, 0);
		if (assembly != null || verification != null) {
			return true;
		}
		if (!indexed) {
			return false;
		}
		BigInteger available = have(target);
		budget.operations(PlanningBudget.Operation.INTEGER,
				Math.max(available.bitLength(), targetGoal.bitLength()) + 64, 8);
		BigInteger progress = available.subtract(PlanningInventory.exactAmount(stock, target));
		// With no gain over stock yet there is nothing to extrapolate, so it answers false.
		if (progress.signum() <= 0) {
			return false;
		}
		// Extrapolate the work spent so far linearly over the remaining gap to the goal.
		long spent = budget.nodes() - workStarted;
		BigInteger left = targetGoal.subtract(available).max(BigInteger.ZERO);
		// Example: 100 work spent for a gain of 5 with 10 left predicts ceil(10*100/5)+100=300,
		// compared against remainingWork.
		BigInteger predicted = left.multiply(BigInteger.valueOf(spent)).add(progress.subtract(BigInteger.ONE))
				.divide(progress).add(BigInteger.valueOf(spent));
		return predicted.compareTo(BigInteger.valueOf(remainingWork)) <= 0;
	}

	private void finishObservation(PlanningBudget.CandidateOutcome outcome) {
		if (observation != null) {
			observation.finish(outcome);
		}
		observation = null;
	}

	@Override
	public void close() {
		finishObservation(PlanningBudget.CandidateOutcome.ABANDONED);
		if (production != null) {
			production.close();
		}
		production = null;
		if (verification != null) {
			verification.close();
		}
		verification = null;
		if (assembly != null) {
			assembly.close();
		}
		assembly = null;
		domains.values().forEach(CapturedRecipeDomain::close);
		domains.clear();
		budget.release(memory);
		memory = 0;
		done = true;
	}
}
