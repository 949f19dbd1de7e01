/*
 * Ranks each candidate choice by how much capacity it takes from up to eight protected rules, and
 * can also price it by the capacity that one failed rule loses. All work has two limits: a node
 * window fixed at creation, counted on the shared budget's node counter, and memory reserved from
 * that same budget, which close gives back. protect reorders the rule list and therefore empties
 * the score cache, and score fills that cache again. refineCosts runs a single probe to check
 * whether equal scores hide different losses. fork copies the rules and the cost state into an
 * instance that shares the same node window.
 */
package org.jallelor.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Protege hasta ocho reglas y puntúa cada elección según la capacidad que les quita.
 *
 * <p>
 * La puntuación combina, por regla protegida, un bit de pérdida total (desplazado ocho posiciones)
 * y un bit de desgaste parcial. Opcionalmente puede activar un coste que mide la capacidad perdida
 * por la regla fallida.
 * </p>
 */
final class StateChoiceRepair<K> implements AutoCloseable {

    /**
     * Cache key: a choice is identified by the rule's id and the state, not by the rule object.
     */
    private record Choice<K> (String rule, K state) {}

    private final PlanningBudget budget;
    private final List<StateFamily<K>> protectedRules = new ArrayList<>();
    private final Map<Choice<K>, Integer> scores = new HashMap<>();
    /**
     * started and allowance define the node window; a fork copies both, so it does not get a fresh
     * window.
     */
    private final long started;
    private final long allowance;

    private StateFamily<K> costRule;
    private StateFamily<K> witnessedCostRule;
    private boolean costTried;
    /**
     * Bytes reserved by this instance, starting with the 512 reserved in create; zero marks it
     * closed.
     */
    private long memory = 512L;

    static <K> StateChoiceRepair<K> create(PlanningBudget budget) {
        if (budget.remainingWork()<16384 || !budget.tryReserve(512L))
            return null;
        return new StateChoiceRepair<>(budget);
    }

    private StateChoiceRepair(PlanningBudget budget) {
        // Example: 100000 remaining work gives an allowance of min(32768, 6250) = 6250 nodes.
        this(budget, budget.nodes(), Math.min(32_768L, budget.remainingWork()/16L));
    }

    private StateChoiceRepair(PlanningBudget budget, long started, long allowance) {
        this.budget = budget;
        this.started = started;
        this.allowance = allowance;
    }

    boolean active() {
        return memory>0L && budget.nodes()-started<allowance;
    }

    long remainingWork() { return memory==0 ? 0 : Math.max(0, allowance-(budget.nodes()-started)); }

    StateChoiceRepair<K> fork() {
        // Covers the base plus 128 bytes per copied rule; the score cache is not copied, so the
        // fork starts with an empty cache.
        long bytes = 512L + 128L*protectedRules.size();
        if (!active() || !budget.tryReserve(bytes))
            return null;
        try {
            var copy = new StateChoiceRepair<K>(budget, started, allowance);
            copy.memory = bytes;
            copy.protectedRules.addAll(protectedRules);
            // A fork turns costs back on whenever the parent has witnessed a cost rule, even if
            // finishCosts has turned them off in the parent.
            copy.costRule = costRule!=null ? costRule : witnessedCostRule;
            copy.witnessedCostRule = witnessedCostRule;
            copy.costTried = costTried;
            return copy;
        }
        catch (RuntimeException|Error e) {
            budget.release(bytes);
            throw e;
        }
    }

    boolean protect(StateFamily<K> failed) { return protect(failed, false); }

    /** Protege una regla afectada con la menor prioridad, al final de la lista. */
    boolean protectSecondary(StateFamily<K> affected) { return protect(affected, true); }

    private boolean protect(StateFamily<K> failed, boolean secondary) {
        budget.checkpoint();
        if (!active() || protectedRules.size()==8)
            return false;
        // Rules are compared by id, so a different object with the same id counts as a duplicate.
        for (var rule : protectedRules) {
            budget.check();
            if (rule.id().equals(failed.id()))
                return false;
        }
        if (!budget.tryReserve(128L))
            return false;
        memory += 128L;
        // Position decides a rule's bit in score: the first rule gets the highest bit, so primary
        // rules outrank earlier ones and secondary rules rank lowest.
        if (secondary)
            protectedRules.add(failed);
        else
            protectedRules.add(0, failed);
        // Every rule's bit position moves, so all cached scores go stale; they are dropped and
        // their 160 bytes each are released.
        long old = 160L*scores.size();
        scores.clear();
        memory -= old;
        budget.release(old);
        return true;
    }

    int score(StateFamily<K> used, K state) {
        budget.check();
        var key = new Choice<K>(used.id(), state);
        Integer cached = scores.get(key);
        if (cached!=null)
            return cached;
        K after = used.nominalAfterOne(state);
        int lost = 0;
        int wear = 0;
        for (var rule : protectedRules) {
            budget.check();
            // Each rule shifts both words, so the first rule ends up in the highest bit. Example
            // with two rules, the first losing all capacity and the second only part of it: lost
            // goes 1 then 2, wear goes 0 then 1, giving (2<<8)|1 = 513.
            lost <<= 1;
            wear <<= 1;
            long before = rule.accepts(state) ? rule.capacity(state) : 0L;
            long next = after!=null && rule.accepts(after) ? rule.capacity(after) : 0L;
            // A rule that did not accept the state has before 0 and can set neither bit; a null
            // after counts as no capacity.
            if (before>0L && next<=0L)
                lost++;
            else if (next>0L && next<before)
                wear++;
        }
        // With at most eight rules, the loss bits fill bits 8 to 15, above all the wear bits, so
        // any total loss outranks any amount of wear.
        int score = (lost<<8) | wear;
        // Once the cache holds 512 entries or the reservation fails, the score is returned without
        // being cached.
        if (scores.size()<512 && budget.tryReserve(160L)) {
            scores.put(key, score);
            memory += 160L;
        }
        return score;
    }

    /** Activa costes si una misma puntuación muestra pérdidas distintas para la regla fallida. */
    boolean refineCosts(StateFamily<K> failed, List<StateFamily<K>> used, List<K> states) {
        if (costTried || !active() || used.size()>8 || states.size()>256)
            return false;
        boolean protectedPrimary = false;
        for (var rule : protectedRules) {
            budget.check();
            protectedPrimary |= rule.id().equals(failed.id());
        }
        // Only a failed rule that is already protected can become the cost rule; this return
        // leaves costTried unset, so a later call may try again.
        if (!protectedPrimary)
            return false;
        // From here the single attempt is used up, even if the probe budget or the reservation
        // below fails.
        costTried = true;
        long remaining = allowance-(budget.nodes()-started);
        // An eighth of the remaining window, capped at 1024 and refused below 64; for example,
        // 4000 remaining gives 500.
        long probeBudget = Math.min(1_024L, remaining/8L);
        if (probeBudget<64L)
            return false;
        long bytes = 256L + 96L*states.size();
        if (!budget.tryReserve(bytes))
            return false;
        long probeStarted = budget.nodes();
        try {
            var seen = new HashMap<Integer, Long>();
            for (var rule : used) {
                if (rule.id().equals(failed.id()))
                    continue;
                seen.clear();
                for (var state : states) {
                    // Stops before a state whose scoring could overrun the probe budget, keeping a
                    // margin of the rule count plus two.
                    if (budget.nodes()-probeStarted+protectedRules.size()+2>probeBudget)
                        return false;
                    budget.check();
                    if (!rule.accepts(state) || rule.capacity(state)<=0L)
                        continue;
                    int scannerOffer = score(rule,state);
                    long scannerLoss = loss(failed,rule,state);
                    // For each used rule, the first loss seen per score is kept; a later state
                    // with the same score but a different loss shows that scores alone cannot tell
                    // these choices apart, so costs are turned on.
                    Long previous = seen.putIfAbsent(scannerOffer,scannerLoss);
                    if (previous!=null && previous!=scannerLoss) {
                        costRule = failed;
                        witnessedCostRule = failed;
                        return true;
                    }
                }
            }
        }
        finally { budget.release(bytes); }
        return false;
    }

    boolean costsEnabled() { return costRule!=null; }
    boolean canRefineCosts() { return !costTried && active(); }

    /** Desactiva los costes; la regla testigo se conserva para las copias. */
    void finishCosts() { costRule = null; }

    long cost(StateFamily<K> used, K state) {
        budget.check();
        return costRule==null ? 0L : loss(costRule,used,state);
    }

    private long loss(StateFamily<K> protectedRule, StateFamily<K> used, K state) {
        long before = protectedRule.accepts(state) ?
            Math.max(0L,protectedRule.capacity(state)) : 0L;
        K next = used.nominalAfterOne(state);
        long after = next!=null && protectedRule.accepts(next) ?
            Math.max(0L,protectedRule.capacity(next)) : 0L;
        // Capacities are clamped at zero, so a cost is never negative.
        return before>after ? before-after : 0L;
    }

    @Override
    public void close() {
        protectedRules.clear();
        scores.clear();
        costRule = null;
        witnessedCostRule = null;
        // Once memory is zero, active is false and remainingWork is zero.
        budget.release(memory);
        memory = 0L;
    }
}
