/*
 * Decides whether the demands can be drawn from the supplies' counts over the eligible pairs, and
 * builds the picks when they can, doing a small piece of work on each step() call. The demands are
 * sorted with whole ones first and largest first. A depth-first search puts each whole demand
 * entirely on one supply. Then a max-flow stage spreads the other demands across supplies using
 * augmenting paths. When the search stalls, it tries once each a relaxed flow that may split every
 * demand, and a StateEntityCohorts or StateEntityPacking check, which can end the search early. A
 * feasible result can go on to StateEntityMinCost repair, and deficit() and fragmentation()
 * describe failures.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.ToIntBiFunction;
import java.util.function.ToLongBiFunction;

final class StateEntityMatching < K > implements AutoCloseable {
	private final PlanningBudget budget;
	private final List < StateEntityAllocation.Demand > demands;
	private final List < StateEntityAllocation.Supply < K > > supplies;
	/**
	 * Filled once every demand is met. result() hands out this list itself, and close() empties
	 * it.
	 */
	private final List < StateEntityAllocation.Pick < K > > result = new ArrayList < > ();
	/**
	 * The units each supply still has free, in sorted supply order.
	 */
	private final BigInteger[] remaining;
	private final boolean allowed[];
	/**
	 * For each demand and supply pair, true when the allowed supply ranks below the demand's best
	 * allowed one by score or cost. Null when this is not tracked.
	 */
	private final boolean[] nonMinimum;
	/**
	 * Both arrays are indexed as demand * width + supply. flow holds the units a demand draws from
	 * a supply, and left holds each demand's units still unserved.
	 */
	private final long[] flow, left;
	/**
	 * chosen holds each whole demand's supply, or -1 while it is unplaced. next is the next
	 * ordinal to try at each depth. priority lists each demand's supplies best first, or is null
	 * when there is no ranking.
	 */
	private final int[] chosen, next, parentDemand, parentSupply, queue, priority;
	/**
	 * fixed counts the whole demands, which form the sorted list's prefix. depth counts how many
	 * of them are placed. unmet is the first demand the flow stage still serves.
	 */
	private int fixed, width, depth, unmet, failedSlot;
	private long memory;
	private boolean done, feasible, flowing, totalShortage, hallDeficit, partialEligibility,
		relaxationTried, relaxing, failedFlow, packingTried, wholeKeyFailure, preferenceLoss;
	private StateEntityCohorts < K > cohorts;
	private StateEntityPacking < K > packing;
	private StateEntityMinCost < K > costRepair;
	private ToIntBiFunction < StateEntityAllocation.Demand, K > repairPreference;
	private ToLongBiFunction < StateEntityAllocation.Demand, K > repairCost;

	/**
	 * Also needs either no whole demand, or all demands whole with one shared amount. Because the
	 * list is sorted by descending amount, the first and last amounts are equal only in that case.
	 */
	boolean canMinimizePreferences() {
		return demands.size() > 1 && demands.size() <= 32 && width > 1 && width <= 256
			&& allowed.length <= 1024 && (fixed == 0 || fixed == demands.size()
			&& demands.get(0).amount() == demands.get(fixed - 1).amount());
	}

	boolean hasPreferenceLoss() {
		return feasible() && preferenceLoss;
	}

	void minimizePreferences(
		ToIntBiFunction < StateEntityAllocation.Demand, K > preference,
		ToLongBiFunction < StateEntityAllocation.Demand, K > cost
	) {
		// Only stores the callbacks, which are used once a feasible result is found. They are
		// dropped when the shape checks fail.
		if (! canMinimizePreferences()) return;
		repairPreference = preference;
		repairCost = cost;
	}

	static < K > StateEntityMatching < K > create(
	List < StateEntityAllocation.Demand > demands,
	List < StateEntityAllocation.Supply < K > > supplies,
	BiPredicate < StateEntityAllocation.Demand, K > eligible,
	PlanningBudget budget
) {
		return create(demands, supplies, eligible, null, budget);
	}

	static < K > StateEntityMatching < K > create(
	List < StateEntityAllocation.Demand > demands,
	List < StateEntityAllocation.Supply < K > > supplies,
	BiPredicate < StateEntityAllocation.Demand, K > eligible,
	ToIntBiFunction < StateEntityAllocation.Demand, K > preference,
	PlanningBudget budget
) {
		return create(demands, supplies, eligible, preference, null, budget);
	}

	static < K > StateEntityMatching < K > create(
	List < StateEntityAllocation.Demand > demands,
	List < StateEntityAllocation.Supply < K > > supplies,
	BiPredicate < StateEntityAllocation.Demand, K > eligible,
	ToIntBiFunction < StateEntityAllocation.Demand, K > preference,
	ToLongBiFunction < StateEntityAllocation.Demand, K > cost,
	PlanningBudget budget
) {
		var edges = (long) demands.size() * supplies.size();
		// The flat edge arrays are int-indexed, so too many pairs give null.
		if (edges > Integer.MAX_VALUE - 8L) return null;
		var ranked = preference != null || cost != null;
		var bytes = 768L + 192L * demands.size() + (ranked ? 256L : 224L) * supplies.size() +
			(ranked ? 104L : 96L) * edges + (cost == null ? 0L : 32L + 8L * supplies.size());
		// If the estimate cannot be reserved, it retries without cost, then without preference. It
		// gives null only when even the plain form does not fit.
		if (! budget.tryReserve(bytes)) return cost != null ? create(demands, supplies, eligible, preference, budget) :
			preference == null ? null : create(demands, supplies, eligible, budget);
		try { return new StateEntityMatching <> (demands, supplies, eligible, preference, cost, budget, bytes); } catch (RuntimeException | Error fault) { budget.release(bytes); throw fault; }
	}

	private StateEntityMatching(
		List < StateEntityAllocation.Demand > demands,
		List < StateEntityAllocation.Supply < K > > supplies,
		BiPredicate < StateEntityAllocation.Demand, K > eligible,
		ToIntBiFunction < StateEntityAllocation.Demand, K > preference,
		ToLongBiFunction < StateEntityAllocation.Demand, K > cost,
		PlanningBudget budget,
		long bytes
	) {
		this.budget = budget;
		this.memory = bytes;
		this.demands = new ArrayList <> (demands);
		this.supplies = new ArrayList <> (supplies);
		// Sorting whole demands first, largest first, makes indices 0 to fixed-1 the whole
		// demands, and the search places the largest first.
		this.demands.sort((left, right) -> {
			budget.check();
			var kind = Boolean.compare(! whole(left), ! whole(right));
			return kind != 0 ? kind : Long.compare(right.amount(), left.amount());
		});
		this.supplies.sort((left, right) -> {
			budget.check();
			return Long.compare(right.capacity(), left.capacity());
		});
		width = supplies.size();
		var count = demands.size();
		allowed = new boolean[count * width];
		flow = new long[allowed.length];
		priority = preference == null && cost == null ? null : new int[allowed.length];
		// The minimality flags are kept only within the same size limits that
		// canMinimizePreferences checks.
		nonMinimum = priority == null || count <= 1 || count > 32 || width <= 1 || width > 256
			|| allowed.length > 1024 ? null : new boolean[allowed.length];
		var scores = priority == null ? null : new int[width];
		var costs = cost == null ? null : new long[width];
		var order = priority == null ? null : new Integer[width];
		remaining = new BigInteger[width];
		left = new long[count];
		var available = BigInteger.ZERO;
		var needed = BigInteger.ZERO;
		var indivisible = 0;
		for (var supply = 0; supply < width; supply++) {
			budget.check();
			remaining[supply] = this.supplies.get(supply).count();
			available = available.add(remaining[supply]);
		}
		for (var compact = 0; compact < count; compact++) {
			budget.check();
			var demand = this.demands.get(compact);
			if (whole(demand)) indivisible++;
			needed = needed.add(BigInteger.valueOf(demand.amount()));
			left[compact] = demand.amount();
			for (var supply = 0; supply < width; supply++) {
				budget.check();
				allowed[compact * width + supply] = eligible.test(demand, this.supplies.get(supply).state());
				partialEligibility |= ! allowed[compact * width + supply];
				if (scores == null) continue;
				// Ineligible supplies get the worst score and cost, so they sort last. Equal
				// scores are ordered by cost when costs exist.
				scores[supply] = ! allowed[compact * width + supply] ? Integer.MAX_VALUE :
					preference == null ? 0 : preference.applyAsInt(demand, this.supplies.get(supply).state());
				if (costs != null) costs[supply] = allowed[compact * width + supply] ?
					cost.applyAsLong(demand, this.supplies.get(supply).state()) : Long.MAX_VALUE;
				order[supply] = supply;
			}
			if (scores == null) continue;
			Arrays.sort(order, (left, right) -> {
				budget.check();
				var comparison = Integer.compare(scores[left], scores[right]);
				return comparison == 0 && costs != null ? Long.compare(costs[left], costs[right]) : comparison;
			});
			// Example with no costs: scores 2, 1, 1 for supplies 0, 1, 2 sort to 1, 2, 0. Supply 1
			// is best, supply 2 ties it and gets false, and supply 0 gets true.
			var firstAllowed = - 1;
			for (var position = 0; position < width; position++) {
				budget.check();
				var supply = order[position];
				priority[compact * width + position] = supply;
				if (! allowed[compact * width + supply]) continue;
				if (firstAllowed < 0) firstAllowed = supply;
				else if (nonMinimum != null) nonMinimum[compact * width + supply] =
					scores[supply] != scores[firstAllowed] || costs != null &&
						costs[supply] != costs[firstAllowed];
			}
		}
		fixed = indivisible;
		unmet = fixed;
		chosen = new int[fixed];
		next = new int[fixed];
		Arrays.fill(chosen, - 1);
		parentDemand = new int[count];
		parentSupply = new int[width];
		queue = new int[count];
		// failedSlot() has a value before any search fails, and it is -1 when there are no
		// demands.
		failedSlot = count == 0 ? - 1 : this.demands.get(0).slot();
		// When total demand exceeds total supply, the search ends before it starts.
		if (needed.compareTo(available) > 0) {
			done = totalShortage = true;
		}
	}

	private static boolean whole(StateEntityAllocation.Demand demand) {
		// A demand of amount 1 is left to the flow stage, where its single unit lands on one
		// supply anyway.
		return ! demand.mixed() && demand.amount() > 1L;
	}

	boolean step() {
		budget.checkpoint();
		if (done) return true;
		budget.check();
		// A finished repair falls through, so the picks are rebuilt from the state the repair
		// left. repairPreference is already null, so that pass completes.
		if (costRepair != null) {
			if (! costRepair.step()) return false;
			costRepair.close();
			costRepair = null;
		}
		// A passing cohort test is closed and the search resumes on the next call. A failing one
		// stays open so that fragmentation() can read its deficit.
		if (cohorts != null) {
			if (! cohorts.step()) return false;
			if (! cohorts.possible()) {
				failedSlot = cohorts.failedSlot();
				done = true;
				wholeKeyFailure = true;
			} else {
				cohorts.close();
				cohorts = null;
			}
			return done;
		}
		// The packing check closes either way, and only a negative answer ends the search.
		if (packing != null) {
			if (! packing.step()) return false;
			var possible = packing.possible();
			packing.close();
			packing = null;
			if (! possible) {
				done = true;
				wholeKeyFailure = true;
			}
			return done;
		}
		if (! flowing) {
			if (depth == fixed) {
				flowing = true;
				unmet = fixed;
				return false;
			}
			var demand = demands.get(depth);
			// Every supply has been tried at this depth. First the relaxation is tried, then the
			// cohort or packing check, each only once. After a check passes, the next call comes
			// back here and backtracks.
			if (next[depth] == width) {
				if (startRelaxation(false)) return false;
				failedSlot = demand.slot();
				if (startPacking()) return false;
				// Resets this depth so a later return to it starts again from its best supply.
				next[depth] = 0;
				if (depth == 0) {
					done = true;
					wholeKeyFailure = true;
					return true;
				}
				undoFixed();
				return false;
			}
			var ordinal = next[depth]++;
			var supply = priority == null ? ordinal : priority[depth * width + ordinal];
			var use = BigInteger.valueOf(demand.amount());
			// Skips ineligible supplies and supplies too small for the whole amount, one per step.
			if (! allowed[depth * width + supply] || remaining[supply].compareTo(use) < 0) return false;
			remaining[supply] = remaining[supply].subtract(use);
			chosen[depth++] = supply;
			return false;
		}
		while (unmet < demands.size() && left[unmet] == 0L) {
			budget.check();
			unmet++;
		}
		if (unmet == demands.size()) {
			// The relaxed flow succeeded, but it does not place the whole demands. So it rebuilds
			// remaining from the whole choices made so far and backtracks if the relaxation came
			// from a flow failure. It then runs the pending check and goes on searching.
			if (relaxing) {
				relaxing = false;
				flowing = false;
				unmet = fixed;
				resetFlow();
				for (var demand = 0; demand < depth; demand++) {
					budget.check();
					var supply = chosen[demand];
					remaining[supply] = remaining[supply].subtract(BigInteger.valueOf(demands.get(demand).amount()));
				}
				if (failedFlow) undoFixed();
				startPacking();
				return false;
			}
			// Any pick flagged in nonMinimum counts as a preference loss.
			preferenceLoss = false;
			for (var demand = 0; demand < demands.size(); demand++) {
				budget.check();
				var entry = demands.get(demand);
				if (demand < fixed) {
					preferenceLoss |= nonMinimum != null && nonMinimum[demand * width + chosen[demand]];
					result.add(new StateEntityAllocation.Pick < > (entry.slot(), supplies.get(chosen[demand]).state(), entry.amount()));
				} else for (var supply = 0; supply < width; supply++) {
					budget.check();
					var use = flow[demand * width + supply];
					if (use > 0L) {
						preferenceLoss |= nonMinimum != null && nonMinimum[demand * width + supply];
						result.add(new StateEntityAllocation.Pick < > (entry.slot(), supplies.get(supply).state(), use));
					}
				}
			}
			if (repairPreference != null) {
				// Repair runs when a loss is seen or cannot be tracked. Divisible-only inputs pass
				// flow, and all-whole inputs pass chosen. The callbacks are cleared so that repair
				// starts only once.
				if (preferenceLoss || nonMinimum == null) costRepair = fixed == 0 ?
					StateEntityMinCost.create(demands, supplies, allowed, flow, remaining,
						repairPreference, repairCost, budget) : StateEntityMinCost.createWhole(
							demands, supplies, allowed, chosen, remaining, repairPreference, repairCost, budget);
				repairPreference = null;
				repairCost = null;
				if (costRepair != null) {
					result.clear();
					return false;
				}
			}
			done = feasible = true;
			return true;
		}
		// Finds one augmenting path per step. The demand stays unmet until its left count reaches
		// zero.
		if (augment(unmet)) return false;
		failedSlot = demands.get(unmet).slot();
		// With no whole demands, or inside the relaxation, a failed path shows that the demands
		// the search reached need more than the supplies allowed to them hold.
		if (relaxing || fixed == 0) {
			done = hallDeficit = true;
			return true;
		}
		if (startRelaxation(true)) return false;
		// Gives every divisible flow back to remaining and undoes the last whole choice, so
		// next[depth] moves on to that demand's next supply.
		for (var demand = fixed; demand < demands.size(); demand++) {
			budget.check();
			left[demand] = demands.get(demand).amount();
			for (var supply = 0; supply < width; supply++) {
				budget.check();
				var edge = demand * width + supply;
				if (flow[edge] > 0L) remaining[supply] = remaining[supply].add(BigInteger.valueOf(flow[edge]));
				flow[edge] = 0L;
			}
		}
		flowing = false;
		undoFixed();
		return false;
	}

	/**
	 * Runs at most once, only when some pair is ineligible and whole demands exist. It clears all
	 * flow and serves every demand, whole ones included, as divisible from index 0. fromFlow
	 * records whether a whole choice must be undone afterwards.
	 */
	private boolean startRelaxation(boolean fromFlow) {
		if (relaxationTried || !partialEligibility || fixed == 0) return false;
		flowing = relaxing = true;
		relaxationTried = true;
		failedFlow = fromFlow;
		unmet = 0;
		resetFlow();
		return true;
	}

	/**
	 * Prefers the cohort test when eligibility is partial and the budget allows it, otherwise the
	 * packing check. Returns true when one was started.
	 */
	private boolean startPacking() {
		if (packingTried) return false;
		packingTried = true;
		if (partialEligibility) {
			cohorts = StateEntityCohorts.create(demands, fixed, supplies, allowed, budget);
			if (cohorts != null) return true;
		}
		packing = StateEntityPacking.create(demands, fixed, supplies, budget);
		return packing != null;
	}

	private void resetFlow() {
		for (var supply = 0; supply < width; supply++) {
			budget.check();
			remaining[supply] = supplies.get(supply).count();
		}
		for (var demand = 0; demand < demands.size(); demand++) {
			budget.check();
			left[demand] = demands.get(demand).amount();
			for (var supply = 0; supply < width; supply++) {
				budget.check();
				flow[demand * width + supply] = 0L;
			}
		}
	}

	private void undoFixed() {
		depth--;
		var supply = chosen[depth];
		remaining[supply] = remaining[supply].add(BigInteger.valueOf(demands.get(depth).amount()));
		chosen[depth] = - 1;
	}

	/**
	 * Breadth-first search of the residual graph, visiting supplies in priority order. A supply
	 * with free units ends the path, and a used-up one leads to the demands drawing from it.
	 * Example: the root needs 4 and reaches full A, which gives D 3 units, and D reaches B, which
	 * has 5 free. The path amount is min(5, 4, 3) = 3, so B keeps 2, D moves 3 from A to B, and
	 * the root takes 3 from A and still needs 1.
	 */
	private boolean augment(int root) {
		Arrays.fill(parentDemand, - 1);
		Arrays.fill(parentSupply, - 1);
		int head = 0, tail = 0;
		queue[tail++] = root;
		parentDemand[root] = - 2;
		while (head < tail) {
			int demand = queue[head++];
			for (var ordinal = 0; ordinal < width; ordinal++) {
				int supply = priority == null ? ordinal : priority[demand * width + ordinal];
				budget.check();
				if (! allowed[demand * width + supply] || parentSupply[supply] != - 1) continue;
				parentSupply[supply] = demand;
				if (remaining[supply].signum() > 0) {
					var use = remaining[supply].min(BigInteger.valueOf(left[root])).longValueExact();
					var back = demand;
					while (back != root) {
						budget.check();
						var previous = parentDemand[back];
						// The path amount is capped by the flow each rerouted demand has on the
						// supply it was reached through.
						use = Math.min(use, flow[back * width + previous]);
						back = parentSupply[previous];
					}
					remaining[supply] = remaining[supply].subtract(BigInteger.valueOf(use));
					int used = supply;
					back = demand;
					while (true) {
						budget.check();
						flow[back * width + used] = Math.addExact(flow[back * width + used], use);
						if (back == root) break;
						used = parentDemand[back];
						flow[back * width + used] -= use;
						back = parentSupply[used];
					}
					left[root] -= use;
					return true;
				}
				// Outside the relaxation, whole demands carry no flow, so the search follows only
				// the divisible ones.
				for (var other = relaxing ? 0 : fixed; other < demands.size(); other++) {
					budget.check();
					if (parentDemand[other] == - 1 && flow[other * width + supply] != 0L) {
						parentDemand[other] = supply;
						queue[tail++] = other;
					}
				}
			}
		}
		return false;
	}

	boolean feasible() {
		return done && feasible;
	}

	int failedSlot() {
		return failedSlot;
	}

	Fragmentation fragmentation() {
		// Answers only for failures of whole placement, and gives null after close().
		if (! done || feasible || ! wholeKeyFailure || memory == 0L) return null;
		if (cohorts != null) {
			var deficit = cohorts.deficit();
			if (deficit != null) return new Fragmentation(deficit.slots(), deficit.threshold(), deficit.available());
		}
		// When there is no cohort deficit, it lists every demand slot, up to 32, with zero
		// threshold and zero availability.
		if (demands.size() > 32) return null;
		var slots = new ArrayList < Integer > ();
		for (var demand : demands) {
			budget.check();
			slots.add(demand.slot());
		}
		return new Fragmentation(List.copyOf(slots), 0L, 0);
	}

	Deficit deficit() {
		// Gives null unless the failure came from total shortage or a failed flow path, and also
		// gives null after close() or when there are more than 32 demands.
		if (! done || feasible || memory == 0L || (! totalShortage && ! hallDeficit) || demands.size() > 32)
			return null;
		var slots = new ArrayList < Integer > ();
		var required = BigInteger.ZERO;
		var available = BigInteger.ZERO;
		for (var demand = 0; demand < demands.size(); demand++) {
			budget.check();
			// For a failed path, only the demands reached by the last search count. Each supply
			// adds its full count once if it is allowed to any demand that counts.
			if (! totalShortage && parentDemand[demand] == - 1) continue;
			slots.add(demands.get(demand).slot());
			required = required.add(BigInteger.valueOf(demands.get(demand).amount()));
		}
		for (var supply = 0; supply < width; supply++)
			for (var demand = 0; demand < demands.size(); demand++) {
				budget.check();
				if ((totalShortage || parentDemand[demand] != - 1) && allowed[demand * width + supply]) {
					available = available.add(supplies.get(supply).count());
					break;
				}
			}
		// Gives null when the supplies counted cover the units required.
		return required.compareTo(available) > 0 ? new Deficit(List.copyOf(slots), required, available) : null;
	}

	List < StateEntityAllocation.Pick < K > > result() {
		if (! feasible()) throw new IllegalStateException("No matching witness");
		return result;
	}

	@Override
	public void close() {
		if (costRepair != null) costRepair.close();
		costRepair = null;
		repairPreference = null;
		repairCost = null;
		if (packing != null) packing.close();
		packing = null;
		if (cohorts != null) cohorts.close();
		cohorts = null;
		demands.clear();
		supplies.clear();
		result.clear();
		Arrays.fill(remaining, null);
		// After memory drops to zero, deficit() and fragmentation() return null.
		budget.release(memory);
		memory = 0L;
		done = true;
	}

	record Deficit(List < Integer > slots, BigInteger required, BigInteger available) {}
	record Fragmentation(List < Integer > slots, long threshold, int available) {}
}
