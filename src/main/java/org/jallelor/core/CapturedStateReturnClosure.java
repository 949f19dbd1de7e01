/*
 * Walks the graph whose edges take a state to its successor after one unit of any rule, recording
 * which states are reached as successors and which lie on cycles. First, every candidate of every
 * rule is read: its source and remainder are marked seen and queued, and the remainder is also
 * recorded as returned. Then an iterative Tarjan search visits each queued state, one small action
 * per advance. It follows every rule that accepts the state with positive capacity and pops
 * strongly connected components one member at a time. A refused reservation or the state cap stops
 * the search with complete() false.
 */
package org.jallelor.core;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Resumable search over state-rule transitions that records the states reached as transition results and marks states
/// lying on cycles, found as strongly connected components of the state graph.
final class CapturedStateReturnClosure<K> implements AutoCloseable {
	/**
	 * Caps the number of distinct seen states.
	 */
	private static final int MAX_STATES = 32 * 1_024;

	private record Frame<K>(K state, Iterator<StateFamily<K>> rules) {
	}

	/**
	 * Tarjan bookkeeping: visit index, low-link, and whether the state is still on the component
	 * stack.
	 */
	private static final class Node {
		final int index;
		int low;
		boolean stacked = true;

		Node(int index) {
			this.index = index;
			this.low = index;
		}
	}

	private final Map<StateFamily<K>, List<CapturedRecipe.Candidate<K>>> states;
	private final PlanningBudget budget;
	private final Iterator<List<CapturedRecipe.Candidate<K>>> rules;
	private Iterator<CapturedRecipe.Candidate<K>> transitions;
	private final Set<K> seen = new HashSet<>();
	private final Set<K> returned = new HashSet<>();
	private final Set<K> cyclic = new HashSet<>();
	private final Deque<K> pending = new ArrayDeque<>();
	private final Deque<Frame<K>> frames = new ArrayDeque<>();
	private final Map<K, Node> nodes = new HashMap<>();
	private final Deque<K> component = new ArrayDeque<>();
	private long memory;
	private K componentRoot;
	private K firstMember;
	private boolean done, complete;

	CapturedStateReturnClosure(Map<StateFamily<K>, List<CapturedRecipe.Candidate<K>>> states, PlanningBudget budget) {
		this.states = states;
		this.budget = budget;
		this.rules = states.values().iterator();
	}

	boolean step() {
		// Up to 16 advances per call.
		for (int i = 0; i < 16 && !done; i++) advance();
		return done;
	}

	private void advance() {
		budget.compilationCheck();
		// While a component is popped, one member is removed per advance. The first member and
		// each later one are marked cyclic, so every state in a component of two or more is cyclic
		// and a lone state never is.
		if (componentRoot != null) {
			K member = component.removeLast();
			nodes.get(member).stacked = false;
			if (firstMember == null) firstMember = member;
			else {
				markCycle(firstMember);
				markCycle(member);
			}
			if (member.equals(componentRoot)) {
				firstMember = null;
				componentRoot = null;
			}
			return;
		}
		// First phase: each rule's candidates, one per advance, feed the seen set and the pending
		// queue.
		if (transitions != null) {
			if (transitions.hasNext()) {
				CapturedRecipe.Candidate<K> transition = transitions.next();
				remember(transition.stack().what(), true);
				rememberReturn(transition.remaining(), true);
			} else {
				transitions = null;
			}
			return;
		}
		if (rules.hasNext()) {
			transitions = rules.next().iterator();
			return;
		}
		if (frames.isEmpty()) {
			if (pending.isEmpty()) {
				done = true;
				complete = true;
				return;
			}
			K seed = pending.removeFirst();
			// Seeds already reached by an earlier depth-first walk are skipped.
			if (nodes.containsKey(seed)) return;
			enter(seed);
			if (done) return;
		}
		Frame<K> frame = frames.peekLast();
		// Finished frame: its low-link lowers the parent's, and if it is a component root, it is
		// either popped alone or the component pop starts.
		if (!frame.rules().hasNext()) {
			frames.removeLast();
			Node node = nodes.get(frame.state());
			if (!frames.isEmpty()) {
				Node parent = nodes.get(frames.peekLast().state());
				parent.low = Math.min(parent.low, node.low);
			}
			if (node.low == node.index) {
				// The root on top of the stack means its component is itself alone, so it is
				// popped without marking.
				if (component.peekLast().equals(frame.state())) {
					component.removeLast();
					node.stacked = false;
				} else {
					componentRoot = frame.state();
				}
			}
			return;
		}
		StateFamily<K> rule = frame.rules().next();
		// A rule that rejects the state or has no capacity adds no edge.
		if (!rule.accepts(frame.state()) || rule.capacity(frame.state()) <= 0L) return;
		K next = rule.nominalAfterOne(frame.state());
		// Successors are recorded as returned but not queued, because the depth-first walk visits
		// them directly.
		rememberReturn(next, false);
		// Self-loops add no edge, so a state whose only cycle is itself is not marked cyclic.
		if (done || next == null || next.equals(frame.state())) return;
		Node child = nodes.get(next);
		if (child == null) enter(next);
		else if (child.stacked) {
			Node node = nodes.get(frame.state());
			node.low = Math.min(node.low, child.index);
		}
	}

	private void remember(K state, boolean traverse) {
		if (state == null || seen.contains(state)) return;
		// Once 32,768 states are seen, any new state ends the search.
		if (seen.size() == MAX_STATES || !reserve(96L)) {
			done = true;
			return;
		}
		seen.add(state);
		if (traverse) pending.addLast(state);
	}

	private void rememberReturn(K state, boolean traverse) {
		remember(state, traverse);
		if (done || state == null || returned.contains(state)) return;
		// A state is recorded as returned only if this reservation succeeds; a refusal has already
		// set done.
		if (reserve(48L)) returned.add(state);
	}

	private void enter(K state) {
		if (!reserve(128L)) return;
		// Nodes are removed only in close, so indexes rise by one in visit order.
		nodes.put(state, new Node(nodes.size()));
		component.addLast(state);
		// Each frame iterates every family key of states.
		frames.addLast(new Frame<>(state, states.keySet().iterator()));
	}

	private void markCycle(K state) {
		if (cyclic.contains(state) || !reserve(48L)) return;
		cyclic.add(state);
	}

	private boolean reserve(long bytes) {
		if (!budget.tryReserve(bytes)) {
			done = true;
			return false;
		}
		memory += bytes;
		return true;
	}

	/**
	 * True only when every seed was processed without hitting a limit.
	 */
	boolean complete() {
		return complete;
	}

	Iterator<K> cycles() {
		return cyclic.iterator();
	}

	/// Whether `state` was reached as the result of a transition.
	boolean returns(K state) {
		return returned.contains(state);
	}

	@Override
	public void close() {
		// Releases every byte reserved by this search.
		budget.release(memory);
		memory = 0L;
		transitions = null;
		firstMember = null;
		componentRoot = null;
		seen.clear();
		returned.clear();
		cyclic.clear();
		pending.clear();
		nodes.clear();
		frames.clear();
		component.clear();
	}
}
