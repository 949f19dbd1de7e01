/*
 * Tracks planning memory in one shared counter checked against a global limit that can be changed
 * at any time. Each Account reserves bytes with a compare-and-set loop and remembers what it
 * holds, so close hands every remaining byte back at once.
 */
package org.jallelor.core;

import java.util.concurrent.atomic.AtomicLong;

/** Global memory limit shared by all planning accounts created from it. */
public final class PlanningMemory {
    private final AtomicLong used = new AtomicLong();
    private volatile long limit;

    public PlanningMemory(long global) { limit(global); }
    public void limit(long global) {
        if (global <= 0) throw new IllegalArgumentException("Nonpositive global planning memory limit");
        this.limit = global;
    }
    public long used() { return used.get(); }
    public long available() { return Math.max(0, limit - used.get()); }

    Account account() { return new Account(); }

    final class Account {
        private long held;
        private boolean closed;

        synchronized boolean reserve(long bytes) {
            if (closed) return false;
            long previous;
            do {
                previous = used.get();
                // Comparing with the room left, rather than adding first, keeps previous + bytes
                // from overflowing.
                if (bytes > limit - previous) return false;
            } while (!used.compareAndSet(previous, previous + bytes));
            held += bytes;
            return true;
        }

        synchronized void release(long bytes) {
            // After close has returned all held bytes, a later release is ignored.
            if (closed) return;
            // Releasing more than this account holds would take bytes from other accounts.
            if (bytes > held) throw new IllegalStateException("Unbalanced global planning memory");
            held -= bytes;
            used.addAndGet(-bytes);
        }

        synchronized long available() { return closed ? 0 : PlanningMemory.this.available(); }

        synchronized void close() {
            if (closed) return;
            closed = true;
            used.addAndGet(-held);
            held = 0;
        }
    }
}
