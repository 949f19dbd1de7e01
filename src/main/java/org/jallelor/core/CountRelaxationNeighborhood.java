/*
 * Searches, in resumable steps, for integer counts that meet every row's upper bound and each
 * variable's domain, starting from an LP relaxation point. The relaxation is solved in slices, and
 * its point is rounded and clamped into a seed, which is accepted directly if it verifies.
 * Otherwise up to four repair attempts pick a core of fractional variables and widen it on later
 * attempts. All other variables are fixed at the seed, and the projected subproblem goes to
 * CountQuickSolve, whose result is spliced back and rechecked over all rows. Budget thread work
 * caps the whole search and its LP share, and the search pauses at each quantum deadline.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class CountRelaxationNeighborhood implements CountContinuation {
	private final List<ExactLinearProgram.Constraint> rows;
	private final BigInteger[] lower;
	private final BigInteger[] upper;
	private final PlanningBudget budget;
	private final CountLpHint.Session relaxation = new CountLpHint.Session();
	private final long maximumWork;
	/**
	 * Rounded relaxation point; variables outside the repair core keep these values.
	 */
	private BigInteger[] seed;
	private BigInteger[] counts;
	private double[] point;
	/**
	 * Original variable indices of the current repair core, in ascending order, matching the
	 * positions used by the subproblem.
	 */
	private int[] free;
	private CountQuickSolve repair;
	private long memory;
	private long repairMemory;
	private long work;
	/**
	 * Work level at which step pauses; it is set from the first quantum and moved by resume.
	 */
	private long until;
	private long lpWork;
	private long trialStarted;
	private long visits;
	private int attempt;
	private boolean complete;
	private boolean paused;

	static CountRelaxationNeighborhood create(CountModelViews.View view, CountModelViews.Domains domains,
			PlanningBudget budget, long quantum) {
		int variables = domains.lower().length;
		// Gates on size and remaining work, so only 64 to 512 variables with bounded rows and
		// terms are tried.
		if (variables < 64 || variables > 512 || view.rows().size() > 1024
				|| view.shape().terms() > 1L << 15
				|| budget.remainingWork() < 1L << 18) {
			return null;
		}
		boolean wide = false;
		for (int index = 0; index < variables; index++) {
			budget.check();
			BigInteger lower = domains.lower()[index];
			BigInteger upper = domains.upper()[index];
			if (lower == null || upper == null || lower.signum() < 0 || upper.bitLength() > 31
					|| lower.compareTo(upper) > 0) {
				return null;
			}
			// At least one domain must span more than 64 values; otherwise the search is not
			// created.
			wide |= upper.subtract(lower).compareTo(BigInteger.valueOf(64)) > 0;
		}
		if (!wide) {
			return null;
		}
		long reservation = 4096L + 256L * variables + 16L * view.rows().size();
		if (!budget.tryReserve(reservation)) {
			return null;
		}
		return new CountRelaxationNeighborhood(view.rows(), domains.lower(), domains.upper(),
				budget, quantum, reservation);
	}

	private CountRelaxationNeighborhood(List<ExactLinearProgram.Constraint> rows,
			BigInteger[] lower, BigInteger[] upper, PlanningBudget budget, long quantum, long memory) {
		this.rows = List.copyOf(rows);
		this.lower = lower.clone();
		this.upper = upper.clone();
		this.budget = budget;
		this.memory = memory;
		// The whole search may use at most 2^22 work units or an eighth of the remaining work,
		// whichever is smaller.
		this.maximumWork = Math.min(1L << 22, budget.remainingWork() / 8);
		this.until = quantum;
	}

	@Override
	public boolean step() {
		if (complete || paused) {
			return true;
		}
		budget.checkpoint();
		if (work >= maximumWork) {
			return finish("local_limit");
		}
		if (work >= until) {
			paused = true;
			return true;
		}
		long start = budget.threadWork();
		try {
			if (point == null) {
				// The relaxation may use only half of the search's work; each slice is also capped
				// at 2^18 units and at the remaining budget.
				if (lpWork >= maximumWork / 2) {
					return finish("relaxation_limit");
				}
				var admission = new CountLpHint.Attempt();
				long slice = Math.min(Math.min(1L << 18, maximumWork / 2 - lpWork), budget.remainingWork());
				if (slice < 1024L) {
					return finish("relaxation_limit");
				}
				try (var result = relaxation.pending()
						? relaxation.resume(slice, admission)
						: relaxation.start(rows, lower, upper, budget, slice, admission)) {
					if (result == null) {
						if (!relaxation.pending()) {
							return finish("no_relaxation_point");
						}
						// A pending relaxation that did no work in this step counts as stalled, so
						// the search cannot spin without progress.
						return budget.threadWork() == start ? finish("relaxation_stalled") : false;
					}
					point = result.point.clone();
					seed = new BigInteger[lower.length];
					for (int index = 0; index < seed.length; index++) {
						budget.check();
						if (!Double.isFinite(point[index])
								|| point[index] < lower[index].doubleValue() - 1.0e-5
								|| point[index] > upper[index].doubleValue() + 1.0e-5) {
							return finish("invalid_point");
						}
						// For example, a point of 3.6 in the domain [0, 3] rounds to 4 and is
						// clamped to 3.
						seed[index] = BigInteger.valueOf(Math.round(point[index]))
								.max(lower[index]).min(upper[index]);
					}
					visits++;
					if (valid(seed)) {
						counts = seed;
						return finish("rounded_witness");
					}
					// Point is now set, so the next step goes straight to repair.
					return false;
				} finally {
					lpWork += budget.threadWork() - start;
				}
			}
			if (repair == null && !beginRepair()) {
				return finish("unsupported_core");
			}
			boolean exhausted = repair.step();
			if (exhausted) {
				BigInteger[] local = repair.counts();
				if (local != null) {
					BigInteger[] candidate = seed.clone();
					// The subproblem's values replace only the core positions of a copy of the
					// seed, and the whole vector is then checked against every row.
					for (int index = 0; index < free.length; index++) {
						budget.check();
						candidate[free[index]] = local[index];
					}
					if (valid(candidate)) {
						counts = candidate;
						return finish("verified_candidate");
					}
				}
			}
			long trialLimit = Math.min(1L << 19, maximumWork / 4);
			// A trial ends when the solver is exhausted or its work since trialStarted reaches
			// min(2^19, maximumWork/4); it ends even if the result failed the final check.
			if (!exhausted && work + budget.threadWork() - start - trialStarted < trialLimit) {
				return false;
			}
			clearRepair();
			// Attempts 0 to 3 are tried, each with a wider core, before giving up.
			if (++attempt < 4) {
				return false;
			}
			return finish("cores_unresolved");
		} finally {
			work += budget.threadWork() - start;
		}
	}

	private boolean beginRepair() {
		BitSet selected = new BitSet(lower.length);
		// The core starts with open variables whose relaxation value lies more than 1e-6 from an
		// integer.
		for (int index = 0; index < point.length; index++) {
			budget.check();
			if (!lower[index].equals(upper[index])
					&& Math.abs(point[index] - Math.rint(point[index])) > 1.0e-6) {
				selected.set(index);
			}
		}
		// On later attempts, widen the core with every open variable of short rows that touch it.
		if (attempt > 0) {
			for (var row : rows) {
				if (row.terms().size() < 2 || row.terms().size() > 8) {
					continue;
				}
				boolean touched = false;
				for (int index : row.terms().keySet()) {
					budget.check();
					touched |= selected.get(index);
				}
				if (!touched) {
					continue;
				}
				for (int index : row.terms().keySet()) {
					if (!lower[index].equals(upper[index])) {
						selected.set(index);
					}
				}
			}
		}
		// Extra variables added per attempt: 0, then 4, 8 and 16; the most interior variables,
		// those farthest from both bounds, are taken first.
		int expansions = attempt == 0 ? 0 : 4 << (attempt - 1);
		var order = new ArrayList<Integer>();
		for (int index = 0; index < point.length; index++) {
			if (!selected.get(index) && !lower[index].equals(upper[index])) {
				order.add(index);
			}
		}
		order.sort(Comparator.comparingDouble((Integer index) -> Math.min(
					Math.abs(point[index] - lower[index].doubleValue()),
					Math.abs(upper[index].doubleValue() - point[index])))
				.reversed());
		for (int index = 0; index < Math.min(expansions, order.size()); index++) {
			selected.set(order.get(index));
		}
		// An empty core or one with more than 64 variables is not repaired.
		if (selected.isEmpty() || selected.cardinality() > 64) {
			return false;
		}
		free = selected.stream().toArray();
		long reservation = 4096L + 256L * lower.length
				+ 384L * rows.stream().mapToLong(row -> row.terms().size()).sum();
		if (!budget.tryReserve(reservation)) {
			return false;
		}
		repairMemory = reservation;
		int[] position = new int[lower.length];
		Arrays.fill(position, -1);
		BigInteger[] projectedLower = new BigInteger[free.length];
		BigInteger[] projectedUpper = new BigInteger[free.length];
		for (int index = 0; index < free.length; index++) {
			budget.check();
			int variable = free[index];
			position[variable] = index;
			// The first attempt confines each core variable to the floor and ceiling of its point
			// within its domain, so 2.4 becomes [2, 3]; later attempts use the full domain.
			projectedLower[index] = attempt == 0
					? BigInteger.valueOf((long) Math.floor(point[variable])).max(lower[variable])
					: lower[variable];
			projectedUpper[index] = attempt == 0
					? BigInteger.valueOf((long) Math.ceil(point[variable])).min(upper[variable])
					: upper[variable];
		}
		var projected = new ArrayList<ExactLinearProgram.Constraint>();
		for (var row : rows) {
			var terms = new TreeMap<Integer, BigInteger>();
			BigInteger bound = row.upper();
			for (var term : row.terms().entrySet()) {
				budget.check();
				int variable = term.getKey();
				BigInteger coefficient = term.getValue();
				if (position[variable] >= 0) {
					terms.put(position[variable], coefficient);
				} else {
					budget.operation(PlanningBudget.Operation.INTEGER,
							Math.max(bound.bitLength(), coefficient.bitLength() + seed[variable].bitLength()));
					// Non-core terms move into the bound at their seed value: with x1 outside the
					// core and fixed at 2, the row 2x0 + 3x1 <= 10 becomes 2x0 <= 4.
					bound = bound.subtract(coefficient.multiply(seed[variable]));
				}
			}
			projected.add(new ExactLinearProgram.Constraint(terms, bound));
		}
		trialStarted = work;
		repair = new CountQuickSolve(projected, projectedLower, projectedUpper, budget, false, true, 1L << 14);
		visits++;
		return true;
	}

	/**
	 * Checks every domain and every row's upper bound exactly, charging each multiplication by its
	 * operand bit lengths.
	 */
	private boolean valid(BigInteger[] candidate) {
		for (int index = 0; index < candidate.length; index++) {
			budget.check();
			if (candidate[index].compareTo(lower[index]) < 0
					|| candidate[index].compareTo(upper[index]) > 0) {
				return false;
			}
		}
		for (var row : rows) {
			BigInteger sum = BigInteger.ZERO;
			for (var term : row.terms().entrySet()) {
				budget.check();
				budget.operation(PlanningBudget.Operation.INTEGER,
						Math.max(sum.bitLength(),
								term.getValue().bitLength() + candidate[term.getKey()].bitLength()));
				sum = sum.add(term.getValue().multiply(candidate[term.getKey()]));
			}
			if (sum.compareTo(row.upper()) > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Ends the search for good, and records the reason along with attempt and work totals; it
	 * returns true so step can return it directly.
	 */
	private boolean finish(String strategy) {
		complete = true;
		paused = false;
		budget.note("count_relaxation_neighborhood", strategy + "; variables=" + lower.length
				+ "; attempts=" + (attempt + 1) + "; lp_work=" + lpWork + "; work=" + work);
		return true;
	}

	private void clearRepair() {
		if (repair != null) {
			repair.close();
			repair = null;
		}
		// Zeroing the recorded amount after release keeps a later call, including one from close,
		// from releasing it twice.
		budget.release(repairMemory);
		repairMemory = 0L;
	}

	@Override
	public boolean paused() {
		return paused;
	}

	@Override
	public void resume(long quantum) {
		until = CountContinuation.deadline(work, quantum, budget);
		paused = false;
	}

	@Override
	public BigInteger[] counts() {
		return counts;
	}

	@Override
	public long work() {
		return work;
	}

	@Override
	public long progress() {
		return visits;
	}

	@Override
	public boolean matches(List<ExactLinearProgram.Constraint> candidate, BigInteger[] lower, BigInteger[] upper) {
		return rows.equals(candidate) && Arrays.equals(this.lower, lower) && Arrays.equals(this.upper, upper);
	}

	@Override
	public void close() {
		clearRepair();
		relaxation.close();
		budget.release(memory);
		memory = 0L;
	}
}
