/*
 * Decides whether a bounded recipe count problem splits into a modest number of route groups. It
 * merges reactions linked through an intermediate resource into union-find groups, then counts the
 * groups that still hold an open count. After size, bound and work gates and a memory reservation,
 * it collapses recipes with identical input and output maps, records the sole producer and sole
 * consumer of each resource, and joins one-output suppliers to one-input users. It reports a fit
 * only for 4 to 128 groups with at least four open counts per group, and releases the reservation
 * on every path once it is made.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class CountRecoveryShape {
	private record Signature<K>(Map<K, Long> inputs, Map<K, Long> outputs) {}

	private CountRecoveryShape() {}

	static <K> boolean compact(RecipeCountModel<K> model, BigInteger[] lower, BigInteger[] upper,
			PlanningBudget budget) {
		int reactions = model.recipes.size();
		// Only mid-sized models are considered: more than 128 reactions, and at most 8192
		// reactions and 8192 resources.
		if (reactions <= 128 || reactions > 8192 || model.keys.size() > 8192) {
			return false;
		}
		int free = 0;
		for (int index = 0; index < reactions; index++) {
			budget.check();
			// A missing upper bound or an empty range rejects the model outright; a reaction
			// counts as open when its two bounds differ.
			if (upper[index] == null || upper[index].compareTo(lower[index]) < 0) {
				return false;
			}
			free += upper[index].equals(lower[index]) ? 0 : 1;
		}
		if (free <= 128) {
			return false;
		}
		long terms = 0;
		for (GraphRecipe<K> recipe : model.recipes) {
			budget.check();
			terms += recipe.inputs().size() + recipe.outputs().size();
		}
		long work = 8L * reactions + 4L * terms + model.keys.size();
		// The estimated cost must stay within a sixteenth of the remaining work, and the total
		// terms within 65536.
		if (terms > 1L << 16 || work > budget.remainingWork() / 16L) {
			return false;
		}
		long memory = 1024L + 192L * reactions + 64L * model.keys.size();
		if (!budget.tryReserve(memory)) {
			return false;
		}
		try {
			int[] canonical = new int[reactions];
			int[] parent = new int[reactions];
			boolean[] duplicateSafe = new boolean[reactions];
			boolean[] active = new boolean[reactions];
			HashMap<Signature<K>, Integer> canonicalSignature = new HashMap<>();
			for (int index = 0; index < reactions; index++) {
				GraphRecipe<K> recipe = model.recipes.get(index);
				budget.charge(1L + recipe.inputs().size() + recipe.outputs().size());
				// Only recipes without configuration or reusable inputs may merge; a later recipe
				// with equal input and output maps points to the first such index, so it is
				// skipped as a producer or consumer below.
				duplicateSafe[index] = recipe.configurationInputs().isEmpty() && recipe.reusableInputs().isEmpty();
				Integer previous = duplicateSafe[index]
						? canonicalSignature.putIfAbsent(
								new Signature<>(recipe.inputs(), recipe.outputs()), index)
						: null;
				canonical[index] = previous == null ? index : previous;
				parent[index] = index;
			}
			int[] producer = new int[model.keys.size()];
			int[] consumer = new int[model.keys.size()];
			Arrays.fill(producer, -1);
			Arrays.fill(consumer, -1);
			for (int index = 0; index < reactions; index++) {
				budget.check();
				if (canonical[index] != index) {
					continue;
				}
				GraphRecipe<K> recipe = model.recipes.get(index);
				for (K key : recipe.inputs().keySet()) {
					budget.check();
					Integer resource = model.ids.get(key);
					if (resource != null) {
						// -1 means none seen yet and -2 means more than one canonical recipe, so
						// the link test below accepts only a resource with exactly one producer
						// and exactly one consumer.
						consumer[resource] = consumer[resource] == -1 ? index : -2;
					}
				}
				for (K key : recipe.outputs().keySet()) {
					budget.check();
					Integer resource = model.ids.get(key);
					if (resource != null) {
						producer[resource] = producer[resource] == -1 ? index : -2;
					}
				}
			}
			for (int resourceId = 0; resourceId < model.keys.size(); resourceId++) {
				budget.check();
				int supplier = producer[resourceId];
				int user = consumer[resourceId];
				K key = model.keys.get(resourceId);
				// Goal and external resources are never treated as internal links, so reactions
				// never join through them.
				if (supplier < 0 || user < 0 || supplier == user || !duplicateSafe[supplier]
						|| !duplicateSafe[user] || model.goal(key).signum() != 0 || model.external.contains(key)) {
					continue;
				}
				GraphRecipe<K> supply = model.recipes.get(supplier);
				GraphRecipe<K> use = model.recipes.get(user);
				if (supply.outputs().size() != 1 || use.inputs().size() != 1
						|| supply.inputs().containsKey(key) || use.outputs().containsKey(key)) {
					continue;
				}
				int supplierRoot = root(parent, supplier);
				int userRoot = root(parent, user);
				if (supplierRoot != userRoot) {
					// The smaller root index becomes the parent, so each group's root is its
					// lowest member.
					parent[Math.max(supplierRoot, userRoot)] = Math.min(supplierRoot, userRoot);
				}
			}
			int communities = 0;
			for (int index = 0; index < reactions; index++) {
				budget.check();
				if (upper[index].equals(lower[index])) {
					continue;
				}
				int group = root(parent, canonical[index]);
				if (!active[group]) {
					active[group] = true;
					communities++;
				}
			}
			// For example, 200 open counts in 10 groups passes because 40 <= 200, while 3 groups
			// or 129 groups fail.
			boolean useful = communities >= 4 && communities <= 128 && 4L * communities <= free;
			if (useful) {
				budget.note("count_recovery_shape",
						"bounded_counts=" + free + "; route_groups=" + communities);
			}
			return useful;
		} finally {
			budget.release(memory);
		}
	}

	/**
	 * Finds the group root and halves the path on the way, so later lookups walk fewer links.
	 */
	private static int root(int[] parent, int value) {
		while (parent[value] != value) {
			parent[value] = parent[parent[value]];
			value = parent[value];
		}
		return value;
	}
}
