/*
 * Each observed pass adds its per-slot usage to a running total and folds its summary into the
 * block's composed summary. A Jump is returned only when the block holds at least two passes and
 * at least one whole copy fits. Otherwise observe returns null, and it always does when the
 * constructor reserved nothing. Every loop step spends one unit of a private work allowance, and
 * running out of it closes the instance.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects consecutive passes into a block and reports how many whole copies of that block
 * the remaining counts and held amounts allow.
 */
final class CountScheduleWord<K> implements AutoCloseable {
    private static final int MAX_SLOTS = 128;
    private static final long MAX_BLOCK_WORK = 16_384;
    private static final long MAX_PORTS = 2_048;

    private final PlanningBudget budget; private final long allowance; private final int maxPasses;
    private final List<PlanStep> bodies = new ArrayList<>(); private BigInteger[] counts; private SequenceSummary<K> summary = SequenceSummary.empty();
    private long work; private long memory;
    record Jump<K>(PlanStep body, SequenceSummary<K> summary, BigInteger[] counts, BigInteger copies, int passes) {}
    CountScheduleWord(List<SequenceSummary<K>> actions, BigInteger[] original, PlanningBudget budget) {
        // The allowance is a sixteenth of the remaining budget work, capped at 16384, so 40000
        // remaining gives 2500.
        this.budget = budget; allowance = Math.min(MAX_BLOCK_WORK, budget.remainingWork()/16); maxPasses = Math.min(64, original.length);
        // Returning here, or failing the port check or reservation, leaves memory at 0, which
        // makes observe return null.
        if (original.length > MAX_SLOTS || maxPasses < 2 || allowance < 512) return;
        long ports = actions.stream().mapToLong(a -> a.required().size() + a.delta().size()).sum(); if (ports > MAX_PORTS) return;
        long bits = 80; for (BigInteger count : original) bits = Math.max(bits, count.bitLength() + 80L);
        long bytes = 2L*1024 + 256L*original.length + 64L*maxPasses + (1024+12L*((bits+7)/8))*ports;
        if (!budget.tryReserve(bytes)) return; memory = bytes;
        try { counts = new BigInteger[original.length]; Arrays.fill(counts, BigInteger.ZERO); }
        catch (RuntimeException | Error failure) { close(); throw failure; }
    }
    Jump<K> observe(PlanStep body, SequenceSummary<K> next, BigInteger[] used, BigInteger[] remaining, Map<K,BigInteger> held, Set<K> external) {
        if(memory==0) return null;
        // Start a new block once the pass limit is reached.
        if (bodies.size() >= maxPasses) reset();
        // If this pass would push any accumulated count past what remains, the block restarts with
        // this pass alone.
        for (int i = 0; i < counts.length; i++) { if(!tick()) return null; if (counts[i].add(used[i]).compareTo(remaining[i]) > 0) { reset(); break; } }
        BigInteger copies = null;
        for (int i = 0; i < counts.length; i++) { if(!tick()) return null; counts[i] = counts[i].add(used[i]);
            // copies is the smallest remaining/accumulated ratio over used slots; remaining [10,7]
            // and counts [3,2] give min(3,3) = 3.
            if (counts[i].signum() > 0) { BigInteger bound = remaining[i].divide(counts[i]); copies = copies == null ? bound : copies.min(bound); }
        }
        // A pass that uses no slot, or a block where not one copy fits, discards the block.
        if (copies == null || copies.signum() == 0) { reset(); return null; }
        Map<K, BigInteger> required = new LinkedHashMap<>(), delta = new LinkedHashMap<>(), peak = new LinkedHashMap<>();
        Set<K> keys = summary.keys(); keys.addAll(next.keys());
        // The next pass's requirement is offset by the block's change so far, so a block delta of
        // -2 and a next requirement of 3 need 5 up front.
        for (K key : keys) { if(!tick()) return null; required.put(key, summary.required(key).max(next.required(key).subtract(summary.delta(key))));
            delta.put(key, summary.delta(key).add(next.delta(key))); peak.put(key, summary.peak(key).max(summary.delta(key).add(next.peak(key)))); }
        summary = SequenceSummary.owned(required, delta, peak); bodies.add(body);
        if(bodies.size()<2) return null; // a block needs at least two passes
        for(K key:keys){ if(!tick()) return null; if(external.contains(key)) continue; BigInteger available=held.getOrDefault(key,BigInteger.ZERO);
            // A draining key allows (available - required) / drain + 1 copies: 10 held, 4 required
            // and delta -3 give 3, since a fourth would start with 1.
            if(available.compareTo(summary.required(key))<0) return null; BigInteger change=summary.delta(key); if(change.signum()<0) copies=copies.min(available.subtract(summary.required(key)).divide(change.negate()).add(BigInteger.ONE)); }
        return new Jump<>(new PlanStep.Sequence(bodies), summary, counts.clone(), copies, bodies.size());
    }
    /**
     * reset leaves work untouched, so the allowance covers the instance's whole lifetime.
     */
    private boolean tick(){ if(work>=allowance){close();return false;} budget.check(); work++; return true; }
    void reset() { bodies.clear(); summary = SequenceSummary.empty(); if (counts != null) Arrays.fill(counts, BigInteger.ZERO); }
    @Override public void close() { reset(); counts=null; budget.release(memory); memory=0; }
}
