/*
 * Caches the key list captured for each pair of state family and producer scope, shared across
 * threads as an immutable snapshot swapped atomically. get scans the snapshot by identity and
 * counts hits and misses. begin opens a Capture, add collects keys, and complete publishes them as
 * the newest entry, keeping older entries while the count and byte limits allow.
 */
package org.jallelor.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/// Copy-on-write cache of the keys produced for a state family within a producer scope.
final class CapturedStateProducers<K> {
	/**
	 * bytes is the entry's estimated size, 160 plus 32 per key.
	 */
	private record Entry<K>(StateFamily<K> family, Map<K, List<Integer>> scope, List<K> keys, long bytes) {
	}

	private record Snapshot<K>(List<Entry<K>> entries, long bytes) {
	}

	record Metrics(long hits, long misses, int entries, long bytes) {
	}

	static final int MAX_KEYS = 256;
	static final int MAX_ENTRIES = 32;
	static final long MAX_BYTES = 64L * 1024;

	private final AtomicReference<Snapshot<K>> saved = new AtomicReference<>(new Snapshot<>(List.of(), 0L));
	private final AtomicLong hits = new AtomicLong(), misses = new AtomicLong();

	List<K> get(StateFamily<K> family, Map<K, List<Integer>> scope, PlanningBudget budget) {
		for (Entry<K> entry : saved.get().entries) {
			budget.compilationScan();
			// Matches by identity, so an equal but distinct family or scope misses.
			if (entry.family == family && entry.scope == scope) {
				// Counters stop at Long.MAX_VALUE instead of wrapping.
				hits.updateAndGet(n -> n == Long.MAX_VALUE ? n : n + 1L);
				return entry.keys;
			}
		}
		misses.updateAndGet(n -> n == Long.MAX_VALUE ? n : n + 1L);
		return null;
	}

	Capture begin(StateFamily<K> family, Map<K, List<Integer>> scope, PlanningBudget budget) {
		// Returns null when the cache charge is refused, so no capture is opened.
		return budget.tryCacheCharge(1L) ? new Capture(family, scope, budget) : null;
	}

	final class Capture implements AutoCloseable {
		private final StateFamily<K> family;
		private final Map<K, List<Integer>> scope;
		private final PlanningBudget budget;
		private ArrayList<K> keys = new ArrayList<>();

		private Capture(StateFamily<K> family, Map<K, List<Integer>> scope, PlanningBudget budget) {
			this.family = family;
			this.scope = scope;
			this.budget = budget;
		}

		void add(K key) {
			if (keys == null) return;
			// Reaching 256 keys or a refused charge abandons the capture: later adds and complete
			// do nothing, so only lists of at most 256 keys are cached.
			if (keys.size() == MAX_KEYS || !budget.tryCacheCharge(1L)) close();
			else keys.add(key);
		}

		void complete() {
			if (keys == null) return;
			try {
				Snapshot<K> before = saved.get();
				if (!budget.tryCacheCharge(1L + keys.size() + before.entries.size())) return;
				for (Entry<K> cached : before.entries) {
					// An existing entry for the same pair is kept and the new keys are discarded.
					if (cached.family == family && cached.scope == scope) return;
				}
				// For example, 10 keys give 160 + 320 = 480 bytes.
				long bytes = 160L + 32L * keys.size();
				ArrayList<Entry<K>> replacement = new ArrayList<>();
				replacement.add(new Entry<>(family, scope, List.copyOf(keys), bytes));
				for (Entry<K> cached : before.entries) {
					// Older entries are kept newest first until there are 32 entries or one would
					// push the total past 64 KiB. That entry and every older one are dropped.
					if (replacement.size() == MAX_ENTRIES || cached.bytes > MAX_BYTES - bytes) break;
					replacement.add(cached);
					bytes += cached.bytes;
				}
				// If another thread published first, the swap fails and this capture is lost, not
				// retried.
				saved.compareAndSet(before, new Snapshot<>(List.copyOf(replacement), bytes));
			} finally {
				// Closes in every case, so a capture publishes at most once.
				close();
			}
		}

		@Override
		public void close() {
			if (keys != null) {
				keys.clear();
				keys = null;
			}
		}
	}

	Metrics metrics() {
		Snapshot<K> snapshot = saved.get();
		return new Metrics(hits.get(), misses.get(), snapshot.entries.size(), snapshot.bytes);
	}
}
