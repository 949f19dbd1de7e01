/*
 * Chooses batch counts for two recipes that turn the same single input into one material, so
 * combined output reaches the need at the least total input. The constructor rejects unsuitable
 * pairs and orders the two so the first uses no more input per output. step then tries successive
 * counts of the second, 32 per call, filling the rest with the first.
 */
package org.jallelor.core;

import java.math.BigInteger;

final class RefillBatchCounts<K> {
	private static final int MAX_PERIOD = 128;

	private final PlanningBudget budget;
	private BigInteger need;
	private BigInteger ao;
	private BigInteger bo;
	private BigInteger ai;
	private BigInteger bi;
	private BigInteger best;
	private BigInteger x;
	private BigInteger y;
	private int at;
	private int limit;
	private boolean swapped;
	private boolean done;

	RefillBatchCounts(RefillPairCounts.Choice<K> choice, BigInteger need, PlanningBudget budget) {
		this.budget = budget;
		this.need = need;
		var firstRecipe = choice.first();
		var secondRecipe = choice.second();
		K key = choice.key();
		if (!ordinary(firstRecipe, key) || !ordinary(secondRecipe, key)
				|| !firstRecipe.inputs().keySet().equals(secondRecipe.inputs().keySet())) {
			done = true;
			return;
		}
		K input = firstRecipe.inputs().keySet().iterator().next();
		ao = BigInteger.valueOf(firstRecipe.outputs().get(key));
		bo = BigInteger.valueOf(secondRecipe.outputs().get(key));
		ai = BigInteger.valueOf(firstRecipe.inputs().get(input));
		bi = BigInteger.valueOf(secondRecipe.inputs().get(input));
		// Cross-multiplies to compare input per output; ties prefer the smaller output, then the
		// smaller id.
		int ratio = ai.multiply(bo).compareTo(bi.multiply(ao));
		if (ratio > 0 || ratio == 0 && (ao.compareTo(bo) > 0
				|| ao.equals(bo) && firstRecipe.id().compareTo(secondRecipe.id()) > 0)) {
			BigInteger temporary = ao;
			ao = bo;
			bo = temporary;
			temporary = ai;
			ai = bi;
			bi = temporary;
			swapped = true;
		}
		// Counts of the second recipe beyond one output period never improve the cost.
		BigInteger trials = ao.divide(ao.gcd(bo))
				.min(CheckedAmounts.ceilDiv(need, bo).add(BigInteger.ONE));
		// The count is also bounded by one past the second-recipe count that covers the need
		// alone. More than 128 trials gives up, and both count accessors then return null.
		if (trials.compareTo(BigInteger.valueOf(MAX_PERIOD)) > 0) {
			done = true;
			return;
		}
		limit = trials.intValueExact();
	}

	static boolean ordinary(GraphRecipe<?> recipe, Object key) {
		return recipe.configurationInputs().isEmpty() && recipe.inputs().size() == 1
				&& recipe.outputs().size() == 1 && recipe.outputs().containsKey(key)
				&& !recipe.inputs().containsKey(key);
	}

	/**
	 * Tries second counts from 0 to limit-1 and keeps the first strictly cheaper pair. With the
	 * first making 5 from 5, the second 3 from 4, and need 6, the limit is 3. Pairs (2,0), (1,1)
	 * and (0,2) cost 10, 9 and 8, so (0,2) wins.
	 */
	boolean step() {
		if (done) {
			return true;
		}
		for (int count = 0; count < 32; count++) {
			budget.check();
			if (at == limit) {
				done = true;
				return true;
			}
			BigInteger second = BigInteger.valueOf(at++);
			BigInteger first = CheckedAmounts.ceilDiv(need.subtract(bo.multiply(second)).max(BigInteger.ZERO), ao);
			BigInteger cost = ai.multiply(first).add(bi.multiply(second));
			if (best == null || cost.compareTo(best) < 0) {
				best = cost;
				x = first;
				y = second;
			}
		}
		return false;
	}

	/**
	 * Undoes the constructor's swap so counts line up with the choice's own recipes.
	 */
	BigInteger firstCount() {
		return swapped ? y : x;
	}

	BigInteger secondCount() {
		return swapped ? x : y;
	}
}
