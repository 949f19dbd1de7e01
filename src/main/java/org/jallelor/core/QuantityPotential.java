/*
 * Searches, in small resumable steps, for nonnegative integer weights on materials under which
 * weighted stock falls short of weighted goals and no recipe in the given list raises the weighted
 * total. The recipe matrix is transposed once. A column-generation loop then projects it onto a
 * growing set of selected materials and solves the restricted linear program numerically. It tries
 * to round the solution to exact integers, and when rounding fails it prices unselected materials
 * with the duals. Rounded weights are kept only after an exact check against every recipe; once
 * finished or closed, step returns true and certificate() holds the weights or stays empty.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class QuantityPotential<K> implements AutoCloseable {
	/**
	 * Caps on the restricted problem: at most 384 selected materials and 32 solve rounds before
	 * the search gives up.
	 */
	private static final int MAX_COLUMNS = 384;
	private static final int MAX_ROUNDS = 32;

	/**
	 * Cheap gate tested before any work. Every constraint needs a row key, and the target must be
	 * a known, non-external material still short of its goal. Both dimensions are capped at 8192,
	 * and at least 131,072 work units must remain.
	 */
	static <K> boolean applicable(RecipeCountModel<K> model, K target, PlanningBudget budget) {
		return model.rowKeys.size() == model.constraints.size()
				&& model.ids.containsKey(target)
				&& !model.external.contains(target)
				&& model.goal(target).compareTo(PlanningInventory.exactAmount(model.stock, target)) > 0
				&& model.constraints.size() <= 8192
				&& model.recipes.size() <= 8192
				&& budget.remainingWork() >= 131_072L;
	}

	/**
	 * One eighth of the remaining budget, never above 1.5 million: 4,000,000 left gives 500,000,
	 * and 20,000,000 left gives 1,500,000.
	 */
	static long workAllowance(PlanningBudget budget) {
		return Math.min(1_500_000L, budget.remainingWork() / 8L);
	}

	private final RecipeCountModel<K> model;
	private final List<GraphRecipe<K>> recipes;
	private final PlanningBudget budget;
	private final long allowance;
	private final int targetRow;
	private final BitSet selected = new BitSet();
	private final CountNumericRelaxation.Session numerical = new CountNumericRelaxation.Session(true);
	/**
	 * One map per recipe, from row index to negated coefficient, followed by two trailing entries
	 * that touch only the target row.
	 */
	private List<Map<Integer, BigInteger>> full;
	private BigInteger[] objective;
	private BigInteger[] costs;
	private List<ExactLinearProgram.Constraint> rows;
	private List<Integer> rowIds;
	/**
	 * columns lists the selected row indices in ascending order; inverse maps a row index back to
	 * its column, or to -1.
	 */
	private int[] columns;
	private int[] inverse;
	private CountNumericRelaxation.Result candidate;
	private Map<K, BigInteger> proposed;
	/**
	 * Stays empty unless the final exact check passes.
	 */
	private Map<K, BigInteger> certificate = Map.of();
	// 0 build rows, 1 project onto selected columns, 2 solve, 3 rationalize,
	// 4 price new columns, 5 verify against recipes, 6 finished
	private int phase;
	private int index;
	private int rounds;
	private int precision;
	private long memory;
	/**
	 * Cumulative thread work over all step calls; visit is the reading taken at the start of the
	 * current call, so the total spent is work plus the current delta.
	 */
	private long work;
	private long visit;

	QuantityPotential(RecipeCountModel<K> model, K target, List<GraphRecipe<K>> recipes, PlanningBudget budget) {
		this.model = model;
		this.recipes = recipes;
		this.budget = budget;
		budget.charge(model.rowKeys.size());
		// Computed before the applicability test; a failed test leaves the instance finished with
		// no note and no memory reserved.
		targetRow = model.rowKeys.indexOf(target);
		allowance = workAllowance(budget);
		if (!applicable(model, target, budget)) {
			phase = 6;
		}
	}

	/**
	 * Runs one bounded slice of the current phase and returns true once finished. Running out of
	 * allowance or exact precision ends quietly through finish and keeps any certificate. Other
	 * exceptions run close before propagating.
	 */
	boolean step() {
		if (phase == 6) {
			return true;
		}
		visit = budget.threadWork();
		try {
			check();
			return advance();
		} catch (Stop | ExactRational.PrecisionLimit unavailable) {
			return finish();
		} catch (RuntimeException | Error failure) {
			close();
			throw failure;
		} finally {
			// Runs on every exit, including after finish, so the total carries over to the next
			// call.
			work += budget.threadWork() - visit;
		}
	}

	private boolean advance() {
		if (phase == 0) {
			if (full == null) {
				long terms = 0;
				for (var row : model.constraints) {
					check();
					terms += row.terms().size();
				}
				// More than 65,536 nonzero terms ends the search before anything is reserved.
				if (terms > 65_536) {
					return finish();
				}
				// For example, 1,000 terms, 200 constraints and 300 recipes estimate 4096 + 384 *
				// 1500 = 580,096 bytes.
				long bytes = 4096L + 384L * (terms + model.constraints.size() + model.recipes.size());
				if (!budget.tryReserve(bytes)) {
					return finish();
				}
				memory = bytes;
				full = new ArrayList<>();
				for (var recipe : model.recipes) {
					check();
					full.add(new LinkedHashMap<>());
				}
				objective = new BigInteger[model.constraints.size()];
			}
			// Handles 32 constraints per call, scattering each nonzero coefficient into its
			// recipe's map, so each recipe later becomes one LP row over materials.
			for (int count = 0; count < 32 && index < model.constraints.size(); count++, index++) {
				check();
				objective[index] = PlanningInventory.exactAmount(
						model.stock, model.rowKeys.get(index)).negate();
				for (var term : model.constraints.get(index).terms().entrySet()) {
					check();
					if (term.getValue().signum() != 0) {
						full.get(term.getKey()).put(index, term.getValue().negate());
					}
				}
			}
			if (index < model.constraints.size()) {
				return false;
			}
			// These two entries are projected last and receive right-hand sides -1 and +1; the
			// target is the first selected column.
			full.add(Map.of(targetRow, BigInteger.ONE.negate()));
			full.add(Map.of(targetRow, BigInteger.ONE));
			selected.set(targetRow);
			phase = 1;
			index = 0;
		}
		if (phase == 1) {
			if (rows == null) {
				if (rounds >= MAX_ROUNDS || selected.cardinality() > MAX_COLUMNS) {
					return finish();
				}
				columns = selected.stream().toArray();
				inverse = new int[objective.length];
				budget.charge(inverse.length);
				Arrays.fill(inverse, -1);
				costs = new BigInteger[columns.length];
				for (int column = 0; column < columns.length; column++) {
					check();
					inverse[columns[column]] = column;
					costs[column] = objective[columns[column]];
				}
				rows = new ArrayList<>();
				rowIds = new ArrayList<>();
				rounds++;
			}
			// Projects 32 entries per call. Entries with no selected material are dropped, and
			// rowIds records each kept row's source entry so phase 4 can map duals back.
			for (int count = 0; count < 32 && index < full.size(); count++, index++) {
				check();
				var projected = new LinkedHashMap<Integer, BigInteger>();
				for (var term : full.get(index).entrySet()) {
					check();
					if (inverse[term.getKey()] >= 0) {
						projected.put(inverse[term.getKey()], term.getValue());
					}
				}
				if (!projected.isEmpty()) {
					rowIds.add(index);
					rows.add(new ExactLinearProgram.Constraint(projected,
							index == full.size() - 2 ? BigInteger.ONE.negate()
									: index == full.size() - 1 ? BigInteger.ONE : BigInteger.ZERO));
					if (rows.size() > 2048) {
						return finish();
					}
				}
			}
			if (index < full.size()) {
				return false;
			}
			phase = 2;
		}
		if (phase == 2) {
			// Allowance still unspent, counting this call; each solve slice is capped at 16,384
			// units.
			long remaining = allowance - work - (budget.threadWork() - visit);
			if (remaining < 1024L) {
				return finish();
			}
			candidate = numerical.solve(columns.length, rows, costs, budget, Math.min(16_384L, remaining));
			if (candidate == null) {
				// A null result while the session is still pending means the solve resumes on the
				// next call.
				return numerical.pending() ? false : finish();
			}
			precision = 0;
			// An infeasible restricted problem skips rounding and goes straight to pricing.
			phase = candidate.phaseOneInfeasible() ? 4 : 3;
			return false;
		}
		if (phase == 3) {
			if (precision == 3) {
				phase = 4;
				return false;
			}
			// Tolerances tighten from 1e-8 to 1e-12. A rounding that fails or shows no shortfall
			// moves on to the next tolerance, and after all three the loop prices new columns.
			proposed = weights(new double[]{1.0e-8, 1.0e-10, 1.0e-12}[precision++]);
			if (proposed != null && deficit(proposed)) {
				index = 0;
				phase = 5;
			}
			return false;
		}
		if (phase == 4) {
			// Prices every material as the dual-weighted sum of its coefficients in the full rows.
			// A clearly negative dual ends the search; tiny negatives add nothing, since only
			// positive duals contribute.
			double[] prices = new double[objective.length];
			for (int row = 0; row < rowIds.size(); row++) {
				check();
				double price = candidate.dual()[row];
				if (!Double.isFinite(price) || price < -1.0e-8) {
					return finish();
				}
				if (price > 0.0) {
					for (var term : full.get(rowIds.get(row)).entrySet()) {
						check();
						prices[term.getKey()] += price * term.getValue().doubleValue();
					}
				}
			}
			var improving = new ArrayList<Integer>();
			for (int column = 0; column < prices.length; column++) {
				check();
				// Outside phase-one mode the material's objective is subtracted, giving a reduced
				// cost.
				if (!candidate.phaseOneInfeasible()) {
					prices[column] -= objective[column].doubleValue();
				}
				if (!selected.get(column) && Double.isFinite(prices[column]) && prices[column] < -1.0e-10) {
					improving.add(column);
				}
			}
			// Most negative first, ties broken by row index, so the choice is deterministic; at
			// most 16 enter per round.
			improving.sort((left, right) -> {
				check();
				int compared = Double.compare(prices[left], prices[right]);
				return compared == 0 ? Integer.compare(left, right) : compared;
			});
			if (improving.isEmpty()) {
				return finish();
			}
			for (int column : improving.subList(0, Math.min(16, improving.size()))) {
				selected.set(column);
			}
			// Clears the solve state so phase 1 rebuilds the projection over the enlarged
			// selection.
			numerical.close();
			candidate = null;
			rows = null;
			rowIds = null;
			proposed = null;
			phase = 1;
			index = 0;
			return false;
		}
		if (phase == 5) {
			// Exact check, 32 recipes per call. Outputs add weight times amount; inputs subtract
			// weight times amount minus configuration amount plus reusable amount.
			for (int count = 0; count < 32 && index < recipes.size(); count++, index++) {
				var recipe = recipes.get(index);
				BigInteger delta = BigInteger.ZERO;
				for (var output : recipe.outputs().entrySet()) {
					check();
					BigInteger weight = proposed.get(output.getKey());
					if (weight != null) {
						delta = delta.add(product(weight, output.getValue()));
					}
				}
				for (var input : recipe.inputs().entrySet()) {
					check();
					BigInteger weight = proposed.get(input.getKey());
					if (weight != null) {
						delta = delta.subtract(product(weight, input.getValue()
								- recipe.configurationInputs().getOrDefault(input.getKey(), 0L)
								+ recipe.reusableInputs().getOrDefault(input.getKey(), 0L)));
					}
				}
				// This recipe raises the weighted total, so the rounding is rejected and phase 3
				// tries the next tolerance.
				if (delta.signum() > 0) {
					phase = 3;
					return false;
				}
			}
			if (index < recipes.size()) {
				return false;
			}
			certificate = Map.copyOf(proposed);
			return finish();
		}
		return phase == 6;
	}

	/**
	 * Turns the numeric point into exact integer weights by material, or returns null.
	 * Denominators combine by least common multiple and the scaled values are divided by their
	 * gcd. For 2/3 and 4/3 the common denominator 3 gives 2 and 4, which gcd 2 reduces to 1 and 2.
	 */
	private Map<K, BigInteger> weights(double tolerance) {
		var fractions = new LinkedHashMap<K, long[]>();
		BigInteger denominator = BigInteger.ONE;
		for (int column = 0; column < columns.length; column++) {
			check();
			double value = candidate.point()[column];
			// Small negatives clamp to zero; larger negatives, non-finite values and values above
			// one billion reject the point.
			if (!Double.isFinite(value) || value < -1.0e-8 || value > 1.0e9) {
				return null;
			}
			long[] fraction = fraction(Math.max(0.0, value), tolerance);
			if (fraction == null) {
				return null;
			}
			if (fraction[0] != 0) {
				fractions.put(model.rowKeys.get(columns[column]), fraction);
				BigInteger next = BigInteger.valueOf(fraction[1]);
				denominator = denominator.divide(denominator.gcd(next)).multiply(next);
				if (fractions.size() > 128 || denominator.bitLength() > 512) {
					return null;
				}
			}
		}
		var result = new LinkedHashMap<K, BigInteger>();
		BigInteger gcd = BigInteger.ZERO;
		for (var entry : fractions.entrySet()) {
			check();
			var fraction = entry.getValue();
			BigInteger value = denominator.divide(BigInteger.valueOf(fraction[1])).multiply(BigInteger.valueOf(fraction[0]));
			result.put(entry.getKey(), value);
			gcd = gcd.gcd(value);
		}
		if (gcd.signum() > 0) {
			for (var entry : result.entrySet()) {
				check();
				entry.setValue(entry.getValue().divide(gcd));
			}
		}
		return result;
	}

	// Continued-fraction approximation whose denominator stays at most one million.
	private long[] fraction(double value, double tolerance) {
		// Convergents seeded with 0/1 and 1/0, returning the first within tolerance times max(1,
		// value). For 0.5, 0/1 misses, the remainder becomes 2, and 1/2 matches exactly. Returns
		// null after 32 terms.
		double remainder = value;
		long prevNumerator = 0;
		long numerator = 1;
		long prevDenominator = 1;
		long denominator = 0;
		for (int iteration = 0; iteration < 32; iteration++) {
			check();
			double whole = Math.floor(remainder);
			if (!Double.isFinite(whole) || whole > 1.0e9) {
				return null;
			}
			long part = (long) whole;
			// Skipped on the first pass, where denominator is zero; afterwards it stops a step
			// whose new denominator would pass one million or whose numerator would overflow a
			// long.
			if (denominator != 0 && part > (1_000_000L - prevDenominator) / denominator
					|| part != 0 && numerator > (Long.MAX_VALUE - prevNumerator) / part) {
				return null;
			}
			long nextNumerator = part * numerator + prevNumerator;
			long nextDenominator = part * denominator + prevDenominator;
			if (Math.abs(value - (double) nextNumerator / nextDenominator) <= tolerance * Math.max(1.0, value)) {
				return new long[]{nextNumerator, nextDenominator};
			}
			prevNumerator = numerator;
			numerator = nextNumerator;
			prevDenominator = denominator;
			denominator = nextDenominator;
			remainder = 1.0 / (remainder - whole);
		}
		return null;
	}

	/**
	 * True only when every weight is nonnegative, none is on an external material, and the
	 * weighted stock is strictly below the weighted goals.
	 */
	private boolean deficit(Map<K, BigInteger> weights) {
		BigInteger available = BigInteger.ZERO;
		BigInteger required = BigInteger.ZERO;
		for (var entry : weights.entrySet()) {
			check();
			if (entry.getValue().signum() < 0 || model.external.contains(entry.getKey())) {
				return false;
			}
			available = available.add(product(entry.getValue(), model.stock.getOrDefault(entry.getKey(), 0L)));
			budget.charge((entry.getValue().bitLength() + 63L) / 64L);
			required = required.add(entry.getValue().multiply(model.goal(entry.getKey())));
		}
		return available.compareTo(required) < 0;
	}

	/**
	 * Charges one work unit per 64 bits of the weight.
	 */
	private BigInteger product(BigInteger weight, long amount) {
		budget.charge((weight.bitLength() + 63L) / 64L);
		return weight.multiply(BigInteger.valueOf(amount));
	}

	/**
	 * Throws Stop once this instance's cumulative work reaches its allowance; the budget's own
	 * check may stop it earlier.
	 */
	private void check() {
		budget.check();
		if (work + budget.threadWork() - visit >= allowance) {
			throw new Stop();
		}
	}

	/**
	 * Logs the outcome and releases everything; the certificate is left as it stands.
	 */
	private boolean finish() {
		budget.note("quantity_potential", "certified=" + !certificate.isEmpty()
				+ "; materials=" + certificate.size() + "; selected=" + selected.cardinality()
				+ "; rounds=" + rounds + "; resumes=" + numerical.resumed()
				+ "; work=" + (work + budget.threadWork() - visit));
		close();
		return true;
	}

	Map<K, BigInteger> certificate() {
		return certificate;
	}

	@Override
	public void close() {
		numerical.close();
		full = null;
		rows = null;
		rowIds = null;
		costs = null;
		objective = null;
		inverse = null;
		columns = null;
		candidate = null;
		proposed = null;
		// memory is zeroed afterwards, so a second close releases nothing more.
		budget.release(memory);
		memory = 0;
		phase = 6;
	}

	/**
	 * Carries no message, cause, suppression or stack trace, which keeps each throw cheap.
	 */
	private static final class Stop extends RuntimeException {
		Stop() {
			super(null, null, false, false);
		}
	}
}
