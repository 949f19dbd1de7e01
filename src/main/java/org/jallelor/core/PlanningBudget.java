package org.jallelor.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Work and memory of one planning request, shared by every search it runs.
 *
 * <p>Work is one node counter against a fixed limit; every charge of every thread adds to it, and
 * once the limit is reached every later charge and checkpoint fails. Memory is drawn from a
 * {@link PlanningMemory} account, and close returns all of it at once.
 */
public final class PlanningBudget implements AutoCloseable {

    enum Operation { SCAN, INTEGER, RATIONAL }

    public enum Limit { NODE_LIMIT, MEMORY_LIMIT }

    enum Phase { BUILD, SOLVE, VERIFY }

    enum CandidateOrigin { ALLOCATION }

    enum CandidateOutcome { ACCEPTED, REJECTED, INCONCLUSIVE, ABANDONED }

    /** Thrown when the work limit is reached or a memory reservation is refused. */
    public static final class Exhausted extends RuntimeException {
        private final Limit limit;

        private Exhausted(Limit limit, String detail) {
            super(detail);
            this.limit = limit;
        }

        public Limit limit() { return limit; }
    }

    private static final int NOTE_LIMIT = 256;
    private static final int REFILL_DIAGNOSTICS = 4_096;
    private static final int REFILL_CYCLE_VIEWS = 65_536;

    private final PlanningMemory.Account account;
    private final long maximumWork;
    private final AtomicLong nodes = new AtomicLong();
    /** Per thread: [0] all work, [1] search work. */
    private final ThreadLocal<long[]> thread = ThreadLocal.withInitial(() -> new long[2]);
    private final AtomicLong reserved = new AtomicLong();
    private final PlanningCostTrace costs = new PlanningCostTrace(this::threadWork);
    /** Per origin and outcome: candidates, steps, work, nanos. Guarded by itself. */
    private final long[][][] candidates =
        new long[CandidateOrigin.values().length][CandidateOutcome.values().length][4];
    /** The first notes in order; later ones are only counted. Guarded by itself. */
    private final List<String> notes = new ArrayList<>();
    private long droppedNotes;
    private final AtomicInteger refillDiagnostics = new AtomicInteger(REFILL_DIAGNOSTICS);
    private final AtomicInteger refillCycleViews = new AtomicInteger(REFILL_CYCLE_VIEWS);
    private final AtomicBoolean terminalProjection = new AtomicBoolean();
    private volatile String failureDetail;
    private volatile Phase phase;
    private volatile boolean closed;

    /** A budget of {@code maximumWork} nodes whose memory is drawn from {@code memory}. */
    public PlanningBudget(PlanningMemory memory, long maximumWork) {
        Objects.requireNonNull(memory);
        if (maximumWork <= 0) throw new IllegalArgumentException("Nonpositive planning work limit");
        this.maximumWork = maximumWork;
        this.account = memory.account();
    }

    /** One unit of search work. */
    void check() { spend(1, true); }

    void charge(long units) { spend(requireUnits(units), true); }

    /** One operation, one unit per 64-bit word of the widest operand and at least one. */
    void operation(Operation kind, int bits) { spend(cost(kind, bits), true); }

    void operations(Operation kind, int bits, long count) {
        long cost = cost(kind, bits);
        requireUnits(count);
        // A product past the long range simply exhausts the budget.
        spend(count > Long.MAX_VALUE / cost ? Long.MAX_VALUE : cost * count, true);
    }

    /** Charges nothing; fails once the work limit is reached. */
    void checkpoint() {
        if (remainingWork() == 0) throw exhausted(Limit.NODE_LIMIT, nodeDetail());
    }

    void compilationCheck() { spend(1, false); }

    void compilationScan() { spend(1, false); }

    void compilationCharge(long units) { spend(requireUnits(units), false); }

    /** Optional work: charges {@code scans} units only if all of them fit, and never throws. */
    boolean tryCacheScan(int scans) { return scans <= 0 || tryCharge(scans); }

    boolean tryCacheCharge(long units) { return units <= 0 || tryCharge(units); }

    /** Grants one missing-key classification from this budget's quota. */
    boolean tryRefillDiagnostic() { return grant(refillDiagnostics); }

    /** Grants one unit of refill cycle view work from this budget's quota. */
    boolean tryRefillCycleView() { return grant(refillCycleViews); }

    /** True for the first caller only. */
    boolean claimTerminalProjection() { return terminalProjection.compareAndSet(false, true); }

    long nodes() { return nodes.get(); }

    long remainingWork() { return Math.max(0, maximumWork - nodes.get()); }

    /** Work of every category charged by the calling thread. */
    long threadWork() { return thread.get()[0]; }

    /** Search work charged by the calling thread; compilation and optional work are left out. */
    long threadSearchWork() { return thread.get()[1]; }

    /** Reserves {@code bytes}, or returns false without reserving anything. */
    boolean tryReserve(long bytes) {
        if (bytes < 0) throw new IllegalArgumentException("Negative planning memory");
        if (bytes == 0) return true;
        if (!account.reserve(bytes)) return false;
        reserved.addAndGet(bytes);
        return true;
    }

    /** Reserves {@code bytes}, or throws MEMORY_LIMIT without reserving anything. */
    void reserve(long bytes) {
        if (!tryReserve(bytes)) {
            throw exhausted(Limit.MEMORY_LIMIT, "memory_limit; phase=" + phase + "; requested=" + bytes
                + "; available=" + availableBytes() + "; reserved=" + reservedBytes());
        }
    }

    void release(long bytes) {
        if (bytes < 0) throw new IllegalArgumentException("Negative planning memory");
        if (bytes == 0) return;
        account.release(bytes);
        // After close the account ignores releases, and nothing is held any more.
        if (!closed) reserved.addAndGet(-bytes);
    }

    long availableBytes() { return account.available(); }

    long reservedBytes() { return reserved.get(); }

    void note(String category, String detail) {
        Objects.requireNonNull(category);
        Objects.requireNonNull(detail);
        synchronized (notes) {
            if (notes.size() < NOTE_LIMIT) notes.add(category + ": " + detail);
            else droppedNotes++;
        }
    }

    /** The detail of the last exhaustion, or the value last restored; null for none. */
    String failureDetail() { return failureDetail; }

    void failureDetail(String detail) { failureDetail = detail; }

    /** Named in failure details; null until a planner sets it. */
    void phase(Phase phase) { this.phase = phase; }

    /** Journaling is opt-in, and no budget attaches a journal. */
    ProofJournal proofJournal() { return null; }

    PlanningCostTrace.Scope trace(PlanningCostTrace.Origin origin, PlanningCostTrace.Stage stage) {
        return costs.open(origin, stage);
    }

    CandidateObservation observeCandidate(CandidateOrigin origin) {
        return new CandidateObservation(Objects.requireNonNull(origin));
    }

    /** Returns every reserved byte at once; later reservations fail. Work is unaffected. */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        account.close();
        reserved.set(0);
    }

    private static long requireUnits(long units) {
        if (units < 0) throw new IllegalArgumentException("Negative planning work");
        return units;
    }

    private static long cost(Operation kind, int bits) {
        long words = Math.max(1, (Math.max(0, bits) + 63L) / 64);
        // A rational operand holds a numerator and a denominator.
        return Objects.requireNonNull(kind) == Operation.RATIONAL ? 2 * words : words;
    }

    /** Adds {@code units}; past the limit the rest is consumed and NODE_LIMIT is thrown. */
    private void spend(long units, boolean search) {
        long previous, taken;
        do {
            previous = nodes.get();
            taken = Math.min(units, maximumWork - previous);
        } while (!nodes.compareAndSet(previous, previous + taken));
        count(taken, search);
        if (taken < units) throw exhausted(Limit.NODE_LIMIT, nodeDetail());
    }

    private boolean tryCharge(long units) {
        long previous;
        do {
            previous = nodes.get();
            if (units > maximumWork - previous) return false;
        } while (!nodes.compareAndSet(previous, previous + units));
        count(units, false);
        return true;
    }

    private void count(long units, boolean search) {
        long[] work = thread.get();
        work[0] += units;
        if (search) work[1] += units;
    }

    private boolean grant(AtomicInteger quota) {
        if (remainingWork() == 0) return false;
        int left;
        do {
            left = quota.get();
            if (left == 0) return false;
        } while (!quota.compareAndSet(left, left - 1));
        return tryCharge(1);
    }

    private String nodeDetail() {
        return "node_limit; phase=" + phase + "; nodes=" + nodes.get() + "; limit=" + maximumWork;
    }

    private Exhausted exhausted(Limit limit, String detail) {
        failureDetail = detail;
        return new Exhausted(limit, detail);
    }

    /** Work, time and outcome of one candidate across the steps that handle it. */
    final class CandidateObservation {
        private final CandidateOrigin origin;
        private long steps;
        private long work;
        private long nanos;
        private CandidateOutcome outcome;

        private CandidateObservation(CandidateOrigin origin) {
            this.origin = origin;
        }

        /** Records one step from the thread work and nano time read before it. */
        synchronized void step(long threadWorkAtStart, long nanoTimeAtStart) {
            long spent = Math.max(0, threadWork() - threadWorkAtStart);
            long elapsed = Math.max(0, System.nanoTime() - nanoTimeAtStart);
            steps++;
            work += spent;
            nanos += elapsed;
            // A step that finishes the candidate still counts toward its outcome.
            if (outcome != null) aggregate(0, 1, spent, elapsed);
        }

        /** Fixes the outcome; later calls are ignored. */
        synchronized void finish(CandidateOutcome outcome) {
            Objects.requireNonNull(outcome);
            if (this.outcome != null) return;
            this.outcome = outcome;
            aggregate(1, steps, work, nanos);
        }

        private void aggregate(long count, long steps, long work, long nanos) {
            synchronized (candidates) {
                long[] cell = candidates[origin.ordinal()][outcome.ordinal()];
                cell[0] += count;
                cell[1] += steps;
                cell[2] += work;
                cell[3] += nanos;
            }
        }
    }

    /** Proofs recorded in order, and whether some results were produced without one. */
    static final class ProofJournal {
        private final List<Object> proofs = new ArrayList<>();
        private boolean incomplete;

        synchronized void add(Object proof) { proofs.add(Objects.requireNonNull(proof)); }

        synchronized void markIncomplete() { incomplete = true; }
    }
}
