/*
 * Labels each material the plan still lacks with the reason it stays missing, checking 64
 * materials per step. When any label is a cycle boundary, it then advances a cycle view to gather
 * the refill cycles. finish attaches the labels and cycles to the plan, but close must still run
 * to release reserved memory and the view.
 */
package org.jallelor.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class RefillBoundaryDiagnostics<K> implements AutoCloseable {
	private final GraphCompiler<K> compiler;
	private final RefillProducerOrder<K> order;
	private final PlanningBudget budget;
	private final Iterator<K> keys;
	private final String retainedFailure;
	private Map<K, GraphPlan.MissingSource> sources = new LinkedHashMap<>();
	private GraphPlan<K> result;
	private long memory;
	private boolean done;
	private boolean cyclic;
	private RefillCycleView<K> cycleView;

	RefillBoundaryDiagnostics(GraphPlan<K> plan, GraphCompiler<K> compiler,
			RefillProducerOrder<K> completedOrder, PlanningBudget budget) {
		this.result = plan;
		this.compiler = compiler;
		this.order = completedOrder;
		this.budget = budget;
		this.keys = plan.missingExact().keySet().iterator();
		// Captured so that budget exhaustion during diagnostics restores the failure detail that
		// was current before.
		this.retainedFailure = budget.failureDetail();
	}

	boolean step() {
		if (done) {
			return true;
		}
		try {
			budget.checkpoint();
			for (int count = 0; count < 64; count++) {
				if (!keys.hasNext()) {
					// The cycle view runs only when some material ended at a cycle boundary, with
					// one advance per loop turn.
					if (!cyclic) {
						return finish();
					}
					if (!budget.tryRefillCycleView()) {
						return finish();
					}
					if (cycleView == null) {
						cycleView = new RefillCycleView<>(result, order, budget, sources);
					}
					if (cycleView.advance()) {
						return finish();
					}
					continue;
				}
				if (!budget.tryRefillDiagnostic()) {
					return finish();
				}
				K key = keys.next();
				RefillProducerOrder<K>.Node node = order == null ? null : order.get(key);
				GraphPlan.MissingSource source;
				// The first matching reason wins: no producers, then an excluded source with no
				// allowed one, then a cycle, else unexpanded.
				if (compiler.producers(key).isEmpty()) {
					source = GraphPlan.MissingSource.TERMINAL_UNDER_CURRENT_COVERAGE;
				} else if (node != null && node.excludedSource && !node.allowedSource) {
					source = GraphPlan.MissingSource.EXCLUDED_SOURCES;
				} else if (node != null && node.cycle) {
					source = GraphPlan.MissingSource.CYCLE_BOUNDARY;
				} else {
					source = GraphPlan.MissingSource.UNEXPANDED_SOURCE;
				}
				if (!budget.tryReserve(96)) {
					return finish();
				}
				memory += 96;
				sources.put(key, source);
				cyclic |= source == GraphPlan.MissingSource.CYCLE_BOUNDARY;
			}
			return false;
		} catch (PlanningBudget.Exhausted limit) {
			// Labels gathered so far are still attached.
			budget.failureDetail(retainedFailure);
			return finish();
		}
	}

	private boolean finish() {
		if (!sources.isEmpty()) {
			// Leaves the plan untouched when nothing was classified.
			result = result.withMissingSources(GraphPlan.MissingSource.UNASSESSED, sources);
		}
		if (cycleView != null && !cycleView.cycles().isEmpty()) {
			result = result.withRefillCycles(cycleView.cycles());
		}
		// Drops the map without releasing its memory; that release happens in close.
		sources = null;
		done = true;
		return true;
	}

	GraphPlan<K> result() {
		return result;
	}

	@Override
	public void close() {
		if (cycleView != null) {
			cycleView.close();
			cycleView = null;
		}
		sources = null;
		budget.release(memory);
		memory = 0;
	}
}
