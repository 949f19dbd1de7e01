/*
 * Checks whether the whole demands could each be placed on one supply, doing a small piece of work
 * on each step() call. It relies on the demands arriving with whole ones first, largest amount
 * first. Each distinct amount t becomes a threshold, and every demand of at least t is admitted.
 * Each supply can host floor(count / t) of those demands, capped at the number admitted. A
 * capacitated bipartite matching over the allowed pairs is grown one demand at a time and kept
 * across thresholds. If any demand cannot be matched, no such placement exists.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

final class StateEntityCohorts < K > implements AutoCloseable {
	private final List < StateEntityAllocation.Demand > demands;
	private final List < StateEntityAllocation.Supply < K > > supplies;
	private final boolean[] allowed;
	private final PlanningBudget budget;
	private final int fixed, width;
	/**
	 * assigned holds each admitted demand's supply, or -1 until it is matched. parentDemand holds
	 * the supply through which the last search reached a demand, with -2 for the root and -1 for
	 * an unreached demand.
	 */
	private final int[] capacity, used, assigned, parentDemand, parentSupply, queue;
	private long memory;
	private long threshold;
	private BigInteger divisor;
	private int index, active, root;
	private boolean done, possible;
	private Phase phase = Phase.THRESHOLD;

	static < K > StateEntityCohorts < K > create(
	List < StateEntityAllocation.Demand > demands,
	int fixed,
	List < StateEntityAllocation.Supply < K > > supplies,
	boolean[] allowed,
	PlanningBudget budget
) {
		// Returns null when there are no whole demands or when the budget refuses the estimate.
		// The reservation is released if construction throws.
		if (fixed == 0) return null;
		var bytes = 384L + 64L * fixed + 24L * supplies.size();
		if (! budget.tryReserve(bytes)) return null;
		try { return new StateEntityCohorts <> (demands, fixed, supplies, allowed, budget, bytes); } catch (RuntimeException | Error fault) { budget.release(bytes); throw fault; }
	}

	boolean step() {
		budget.checkpoint();
		if (done) return true;
		budget.check();
		switch (phase) {
			case THRESHOLD -> {
				if (active == fixed) {
					done = possible = true;
					return true;
				}
				threshold = demands.get(active).amount();
				divisor = BigInteger.valueOf(threshold);
				phase = Phase.GROUP;
			}
			case GROUP -> {
				// Admits every demand that has exactly the current amount, one per step.
				if (active < fixed && demands.get(active).amount() == threshold) assigned[active++] = - 1;
				else {
					index = 0;
					phase = Phase.SUPPLIES;
				}
			}
			case SUPPLIES -> {
				if (index < width) {
					// Each admitted demand needs at least threshold units from a single supply, so
					// a count of 10 at threshold 3 hosts 3 demands. Lower thresholds only raise
					// this value, so the used counts kept from earlier rounds stay within it.
					capacity[index] = supplies.get(index).count().divide(divisor)
						.min(BigInteger.valueOf(active)).intValueExact();
					index++;
				} else phase = Phase.MATCH;
			}
			case MATCH -> {
				// A failed augment leaves root on the demand that could not be placed, which is
				// what failedSlot() reports.
				if (root == active) phase = Phase.THRESHOLD;
				else if (augment(root)) root++;
				else done = true;
			}
		}
		return done;
	}

	/**
	 * Breadth-first search from start. A full supply leads on to the demands assigned to it. The
	 * first allowed supply with spare room ends the path. Walking back, each demand takes the
	 * supply that led to its successor, so only the last supply's used count rises.
	 */
	private boolean augment(int start) {
		for (var demand = 0; demand < active; demand++) {
			budget.check();
			parentDemand[demand] = - 1;
		}
		for (var supply = 0; supply < width; supply++) {
			budget.check();
			parentSupply[supply] = - 1;
		}
		int head = 0, tail = 0;
		queue[tail++] = start;
		parentDemand[start] = - 2;
		while (head < tail) {
			var demand = queue[head++];
			for (var supply = 0; supply < width; supply++) {
				budget.check();
				if (! allowed[demand * width + supply] || parentSupply[supply] != - 1) continue;
				parentSupply[supply] = demand;
				if (used[supply] < capacity[supply]) {
					used[supply]++;
					var mapped = supply;
					while (true) {
						budget.check();
						var backDemand = parentSupply[mapped];
						var previous = assigned[backDemand];
						assigned[backDemand] = mapped;
						if (backDemand == start) return true;
						mapped = previous;
					}
				}
				for (var other = 0; other < active; other++) {
					budget.check();
					if (parentDemand[other] == - 1 && assigned[other] == supply) {
						parentDemand[other] = supply;
						queue[tail++] = other;
					}
				}
			}
		}
		return false;
	}

	boolean possible() {
		return done && possible;
	}

	int failedSlot() {
		return demands.get(root).slot();
	}

	Deficit deficit() {
		// Gives null before a failure, after success, after close(), or when more than 32 demands
		// were reached.
		if (! done || possible || memory == 0L) return null;
		var slots = new ArrayList < Integer > ();
		for (var demand = 0; demand < active; demand++) {
			budget.check();
			if (parentDemand[demand] == - 1) continue;
			if (slots.size() == 32) return null;
			slots.add(demands.get(demand).slot());
		}
		long available = 0L;
		for (var supply = 0; supply < width; supply++) {
			budget.check();
			if (parentSupply[supply] != - 1) available += capacity[supply];
		}
		// A failed search must have reached more demands than the places it reached can hold.
		if (slots.isEmpty() || available >= slots.size()) throw new IllegalStateException("Invalid cohort deficit");
		return new Deficit(List.copyOf(slots), threshold, (int) available);
	}

	@Override
	public void close() {
		budget.release(memory);
		memory = 0L;
		divisor = null;
		done = true;
	}

	private enum Phase {THRESHOLD, GROUP, SUPPLIES, MATCH}

	private StateEntityCohorts(
		List < StateEntityAllocation.Demand > demands,
		int fixed,
		List < StateEntityAllocation.Supply < K > > supplies,
		boolean[] allowed,
		PlanningBudget budget,
		long bytes
	) {
		this.demands = demands;
		this.fixed = fixed;
		this.supplies = supplies;
		this.allowed = allowed;
		this.budget = budget;
		this.memory = bytes;
		this.width = supplies.size();
		capacity = new int[width];
		used = new int[width];
		parentSupply = new int[width];
		assigned = new int[fixed];
		parentDemand = new int[fixed];
		queue = new int[fixed];
	}

	record Deficit(List < Integer > slots, long threshold, int available) {}
}
