package org.jallelor.core;

import java.util.function.LongSupplier;

/**
 * Work and time of a budget, attributed to (origin, stage) cells by nested scopes.
 *
 * <p>A scope is opened and closed on one thread within one step. Each cell receives the exclusive
 * part of its scopes: what a nested scope spent is counted in the nested cell only.
 */
final class PlanningCostTrace {

    enum Origin { ALLOCATION }

    enum Stage { PREPARE, SEARCH, VERIFY, SCHEDULE, ASSEMBLE, RESTORE }

    private final LongSupplier threadWork;
    private final ThreadLocal<Scope> current = new ThreadLocal<>();
    /** Per cell: scopes, work, nanos. Guarded by itself. */
    private final long[][][] cells = new long[Origin.values().length][Stage.values().length][3];

    PlanningCostTrace(LongSupplier threadWork) {
        this.threadWork = threadWork;
    }

    Scope open(Origin origin, Stage stage) {
        var scope = new Scope(origin, stage, current.get());
        current.set(scope);
        return scope;
    }

    final class Scope implements AutoCloseable {
        private final Origin origin;
        private final Stage stage;
        private final Scope parent;
        private final long work;
        private final long nanos;
        private long childWork;
        private long childNanos;
        private boolean closed;

        private Scope(Origin origin, Stage stage, Scope parent) {
            this.origin = origin;
            this.stage = stage;
            this.parent = parent;
            this.work = threadWork.getAsLong();
            this.nanos = System.nanoTime();
        }

        @Override
        public void close() {
            if (closed)
                return;
            closed = true;
            long spent = Math.max(0, threadWork.getAsLong() - work);
            long elapsed = Math.max(0, System.nanoTime() - nanos);
            synchronized (cells) {
                long[] cell = cells[origin.ordinal()][stage.ordinal()];
                cell[0]++;
                cell[1] += Math.max(0, spent - childWork);
                cell[2] += Math.max(0, elapsed - childNanos);
            }
            if (parent != null) {
                parent.childWork += spent;
                parent.childNanos += elapsed;
            }
            // The parent is current again, or nothing when this was the outermost scope.
            if (parent == null)
                current.remove();
            else
                current.set(parent);
        }
    }
}
