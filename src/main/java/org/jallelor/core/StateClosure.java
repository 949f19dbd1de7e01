/*
 * Explores, one small step at a time, every state reachable from the offered seeds. The resolver
 * captures each pending state, and the keys of every outcome map in that state's return are
 * offered as new states. The state being expanded stays at the head of the pending queue, and new
 * states are appended behind it. coverage reports how far the exploration got; the memory charged
 * to the shared budget is tallied and released on close.
 */
package org.jallelor.core;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Recorre por pasos el cierre de estados alcanzables desde unas siembras.
 *
 * <p>
 * Cada estado pendiente se captura con el resolvedor y sus sucesores se encolan hasta el límite
 * de estados; la memoria se reserva en el presupuesto compartido.
 * </p>
 */
public final class StateClosure<K> implements AutoCloseable {

    /** Captura el retorno de un estado; null lo rechaza. */
    @FunctionalInterface
    public interface Resolver<K> {
        StateReturn<K> capture(K state);
    }

    public record Coverage (
        int discovered,
        int resolved,
        int rejected,
        int pending,
        boolean stateLimit,
        boolean seedsComplete,
        boolean returnsComplete,
        boolean deterministic,
        boolean complete) {}

    private final PlanningBudget budget;
    private final int maximumStates;
    private final Resolver<K> resolver;
    private final Set<K> discovered = new LinkedHashSet<>();
    private final Deque<K> pending = new ArrayDeque<>();
    /**
     * Insertion-ordered, so captured lists states in the order in which they were expanded.
     */
    private final Map<K, StateReturn<K>> captured = new LinkedHashMap<>();

    private K active;
    private StateReturn<K> activeReturn;
    /**
     * Kept across the offer, so that if offer throws, the next step retries this successor instead
     * of skipping it.
     */
    private K successor;
    private Iterator<Map<K, Long>> outcomes;
    private Iterator<K> successors = Collections.emptyIterator();
    private long memory;
    private int rejected;
    private boolean stateLimit;
    private boolean seedsIncomplete;
    private boolean returnsIncomplete;
    private boolean uncertain;
    private boolean closed;

    public StateClosure(PlanningBudget budget, int maximumStates, Resolver<K> resolver) {
        this.budget = Objects.requireNonNull(budget);
        if (maximumStates<=0) throw new IllegalArgumentException("Non-positive state limit");
        this.maximumStates = maximumStates;
        this.resolver = Objects.requireNonNull(resolver);
        budget.checkpoint();
        reserve(192L);
    }

    /** Encola un estado nuevo; devuelve false si se alcanzó el límite de estados. */
    public boolean offer(K key) {
        open();
        Objects.requireNonNull(key);
        budget.compilationCheck();
        // A known state returns true at no charge, so duplicates never count towards the limit.
        if (discovered.contains(key))
            return true;
        // The limit counts every discovered state, rejected ones included; reaching it is recorded
        // and makes coverage incomplete.
        if (discovered.size()==maximumStates) {
            stateLimit = true;
            return false;
        }
        reserve(112L);
        discovered.add(key);
        pending.addLast(key);
        return true;
    }

    /** Marca las siembras como incompletas. */
    public void incomplete() {
        open();
        seedsIncomplete = true;
    }

    /** Avanza un paso; devuelve true cuando no queda ningún estado pendiente. */
    public boolean step() {
        open();
        budget.compilationCheck();
        if (active==null) {
            if (pending.isEmpty())
                return true;
            // The head is captured without being removed; only a null return removes it and counts
            // a rejection.
            K next = pending.peekFirst();
            StateReturn<K> captured = resolver.capture(next);
            if (captured==null) {
                pending.removeFirst();
                rejected++;
                return pending.isEmpty();
            }
            active = next;
            activeReturn = captured;
        }
        // Memory is reserved before the return is recorded; if reserve throws, outcomes stays null
        // and the next step retries this phase without capturing again.
        if (outcomes==null) {
            reserve(activeReturn.estimatedBytes());
            captured.put(active, activeReturn);
            returnsIncomplete |= !activeReturn.complete();
            uncertain |= !activeReturn.deterministic();
            outcomes = activeReturn.outcomes().iterator();
            return false;
        }
        if (successor==null && !successors.hasNext()) {
            if (outcomes.hasNext()) {
                // Opening an outcome map takes one step, and offering each of its keys takes one
                // more; the map values are not read.
                successors = outcomes.next().keySet().iterator();
                return false;
            }
            // Offers only append, so the expanded state is still the head and removeFirst drops
            // exactly that state.
            pending.removeFirst();
            active = null;
            activeReturn = null;
            outcomes = null;
            return pending.isEmpty();
        }
        if (successor==null)
            successor = successors.next();
        // A refusal at the state limit is not returned here; it only sets stateLimit.
        offer(successor);
        successor = null;
        return false;
    }

    public Coverage coverage() {
        open();
        // complete needs an empty queue, no limit reached, and complete seeds and returns;
        // rejections and nondeterminism leave it unaffected.
        return new Coverage(discovered.size(), captured.size(), rejected, pending.size(),
            stateLimit, !seedsIncomplete, !returnsIncomplete, !uncertain,
            pending.isEmpty() && !stateLimit && !seedsIncomplete && !returnsIncomplete);
    }

    public Map<K, StateReturn<K>> captured() {
        open();
        // A read-only view of the live map, so it reflects later steps until close clears it.
        return Collections.unmodifiableMap(captured);
    }

    private void reserve(long bytes) {
        budget.reserve(bytes);
        memory += bytes;
    }

    private void open() {
        if (closed)
            throw new IllegalStateException("State closure is closed");
    }

    @Override
    public void close() {
        // A second close does nothing; every other public method throws once the closure is
        // closed.
        if (closed)
            return;
        closed = true;
        discovered.clear();
        pending.clear();
        captured.clear();
        active = null;
        activeReturn = null;
        successor = null;
        outcomes = null;
        successors = Collections.emptyIterator();
        budget.release(memory);
        memory = 0L;
    }
}
