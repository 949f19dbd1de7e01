/*
 * Builds round-trip actions for the root material by pairing an action that uses up the root with
 * one that produces it. Each is repeated so a material the first makes and the second consumes
 * balances exactly, and the pair is kept when the root comes out ahead. Components are the given
 * macros plus one single-batch action per recipe, added one per step. Each kept pair is summarised
 * over further calls and placed at the front of actions. Round trips never join components, so
 * they do not combine further.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class RefillCycleActions<K> implements AutoCloseable {
	private final PlanningBudget budget;
	private final Map<String, GraphRecipe<K>> recipes;
	private final K root;
	private final Iterator<GraphRecipe<K>> primitives;
	private final List<BackwardCoverability.Action<K>> components;
	private final List<BackwardCoverability.Action<K>> actions;
	private Iterator<Map.Entry<K, BigInteger>> gains;
	private BackwardCoverability.Action<K> first;
	private BackwardCoverability.Action<K> second;
	private int left;
	private int right;
	private int visits;
	private int added;
	private boolean initialized;
	private boolean done;
	private SummaryComputation<K> summarizing;
	private PlanStep word;
	private long memory;

	RefillCycleActions(Map<String, GraphRecipe<K>> recipes,
			List<BackwardCoverability.Action<K>> macros, K root, PlanningBudget budget) {
		this.recipes = recipes;
		this.root = root;
		this.budget = budget;
		primitives = recipes.values().iterator();
		// Each reservation adds to memory so close can release the total.
		reserve(256L + 32L * (recipes.size() + macros.size()));
		components = new ArrayList<>(macros);
		actions = new ArrayList<>(macros);
	}

	boolean step() {
		budget.checkpoint();
		if (done) {
			return true;
		}
		// A pending summary takes the whole step until it completes.
		if (summarizing != null) {
			if (!summarizing.step()) {
				return false;
			}
			actions.add(0, new BackwardCoverability.Action<>(word, summarizing.result()));
			summarizing.close();
			summarizing = null;
			word = null;
			added++;
			return false;
		}
		if (!initialized) {
			if (primitives.hasNext()) {
				var recipe = primitives.next();
				int ports = recipe.inputs().size() + recipe.outputs().size();
				budget.charge(1L + ports);
				reserve(256L + 384L * ports);
				components.add(new BackwardCoverability.Action<>(
						new PlanStep.Batch(recipe.id(), 1L), SequenceSummary.recipe(recipe)));
				return false;
			}
			initialized = true;
		}
		// Pairs an action that consumes the root with one that produces it, repeated so that
		// a shared intermediate balances out.
		for (int count = 0; count < 64; count++) {
			budget.check();
			// Stops after 512 inspected positions, after 8 round trips, or once every pair is
			// scanned.
			if (++visits > 512 || added == 8 || left == components.size()) {
				done = true;
				return true;
			}
			// Unread gains of the current pair carry over to later calls, so one pair can yield
			// one round trip per shared material.
			if (gains != null) {
				if (!gains.hasNext()) {
					gains = null;
				} else {
					var gain = gains.next();
					BigInteger produced = gain.getValue();
					BigInteger consumed = second.summary().delta(gain.getKey()).negate();
					if (produced.signum() <= 0 || consumed.signum() <= 0) {
						continue;
					}
					// Repeats cross over through the gcd. If the first makes 3 of a material and
					// the second consumes 2, the first runs 2 times and the second 3, each side
					// moving 6. With root changes of -1 and +1, the net root change is +1, so the
					// pair is kept.
					BigInteger gcd = produced.gcd(consumed);
					BigInteger firstRepeat = consumed.divide(gcd);
					BigInteger secondRepeat = produced.divide(gcd);
					if (first.summary().delta(root).multiply(firstRepeat)
							.add(second.summary().delta(root).multiply(secondRepeat)).signum() <= 0) {
						continue;
					}
					reserve(1024L + 512L * (first.summary().delta().size()
							+ second.summary().delta().size()));
					word = new PlanStep.Sequence(List.of(
							PlanStep.repeat(first.program(), firstRepeat),
							PlanStep.repeat(second.program(), secondRepeat)));
					summarizing = new SummaryComputation<>(word, recipes, budget);
					return false;
				}
			} else if (right == components.size()) {
				left++;
				right = 0;
			} else {
				first = components.get(left);
				second = components.get(right++);
				// Only pairs whose first consumes the root and whose second produces it go on to
				// scan gains.
				if (first.summary().delta(root).signum() < 0
						&& second.summary().delta(root).signum() > 0) {
					gains = first.summary().delta().entrySet().iterator();
				}
			}
		}
		return false;
	}

	List<BackwardCoverability.Action<K>> actions() {
		return actions;
	}

	List<BackwardCoverability.Action<K>> components() {
		return components;
	}

	boolean hasRoundTrip() {
		return added != 0;
	}

	private void reserve(long bytes) {
		budget.reserve(bytes);
		memory += bytes;
	}

	@Override
	public void close() {
		if (summarizing != null) {
			summarizing.close();
			summarizing = null;
		}
		budget.release(memory);
		memory = 0;
		done = true;
	}
}
