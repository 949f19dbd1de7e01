/*
 * Assigns entity counts from supplies to demands, one small step at a time. Each whole demand must
 * come entirely from one supply. Whole demands are placed largest first by a backtracking search
 * over the supplies; the first time a demand runs out of options, a separate packing check runs
 * before the search continues. Once every whole demand has a supply, mixed demands are filled in
 * slot order, drawing on the supplies in their sorted order and splitting across them where
 * needed. The list of picks can be read only after step has reached a feasible end.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

/**
 * Reparte entidades de varios estados entre demandas, paso a paso.
 *
 * <p>
 * Las demandas enteras se asignan a un único estado con retroceso; si la búsqueda se agota se
 * intenta un empaquetado. Las demandas mixtas se cubren después repartiéndolas entre los estados
 * restantes en orden. La preferencia y el coste opcionales ordenan los estados.
 * </p>
 */
final class StateEntityAllocation<K> implements AutoCloseable {

    enum Failure { NONE, ENTITY_SHORTAGE, WHOLE_KEY_FRAGMENTATION }

    record Demand(int slot, long amount, boolean mixed) {
        Demand {
            if (slot<0 || amount<=0L)
                throw new IllegalArgumentException("Entity demand");
        }
    }

    record Supply<K>(K state, BigInteger count, long capacity) {
        Supply {
            if (state==null || count.signum()<=0 || capacity<=0L)
                throw new IllegalArgumentException("Entity supply");
        }
    }

    record Pick<K> (int slot, K state, long amount) {}

    private final PlanningBudget budget;
    private final List<Supply<K>> supplies;
    private final List<Demand> demands;
    /**
     * Entities left per supply, indexed like the sorted supplies; selecting subtracts from it and
     * backtracking adds back.
     */
    private final BigInteger[] remaining;
    /**
     * Per whole demand: the chosen supply, or -1 when none is chosen.
     */
    private final int[] selected;
    private final int[] candidate;
    /**
     * -2 until computed, then the best-fitting supply, or -1 if none fits; candidate is -1 until
     * that supply has been tried, then holds the next index to try.
     */
    private final int[] preferred;
    private final int[] priorities;
    private final long[] costs;
    private final List<Pick<K>> result = new ArrayList<>();
    private final int whole;
    private int index;
    /**
     * edge is the next mixed demand to fill, piece the supply being drawn from, and missing what
     * the current mixed demand still needs.
     */
    private int edge;
    private int piece;
    private long missing;
    private long memory;
    private boolean done;
    private boolean possible;
    private boolean packing;
    private Failure failure = Failure.NONE;
    private boolean needPack;
    private StateEntityPacking<K> pack;

    static <K> StateEntityAllocation<K> create(List<Demand> demands, List<Supply<K>> supplies,
            PlanningBudget budget) {
        return create(demands,supplies,null,budget);
    }

    static <K> StateEntityAllocation<K> create(List<Demand> demands, List<Supply<K>> supplies,
            ToIntFunction<K> preference, PlanningBudget budget) {
        return create(demands,supplies,preference,null,budget);
    }

    static <K> StateEntityAllocation<K> create(List<Demand> demands, List<Supply<K>> supplies,
            ToIntFunction<K> preference, ToLongFunction<K> cost, PlanningBudget budget) {
        // Example: 2 demands and 3 supplies, with no preference and no cost, give 512 + 320 + 672
        // = 1504 bytes.
        long bytes = 512L + 160L*demands.size() + (preference==null ? 224L : 320L)*supplies.size()
            + (cost==null ? 0L : 128L + 128L*supplies.size());
        // When the reservation fails, cost is dropped first and preference next; with neither
        // left, the result is null.
        if (!budget.tryReserve(bytes))
            return cost!=null ? create(demands,supplies,preference,budget)
                : preference==null ? null : create(demands,supplies,budget);
        try { return new StateEntityAllocation<>(demands,supplies,preference,cost,budget,bytes); }
        catch (RuntimeException|Error e) { budget.release(bytes); throw e; }
    }

    private StateEntityAllocation(List<Demand> demands, List<Supply<K>> supplies,
            ToIntFunction<K> preference, ToLongFunction<K> cost, PlanningBudget budget, long bytes) {
        this.budget = budget;
        this.memory = bytes;
        this.demands = new ArrayList<>(demands);
        this.supplies = new ArrayList<>(supplies);
        // false compares lower, so whole demands come first, largest amount first; mixed demands
        // follow by ascending slot.
        this.demands.sort((a,b) -> {
            budget.check();
            int k = Boolean.compare(a.mixed(),b.mixed());
            return k!=0 ? k : a.mixed()
                ? Integer.compare(a.slot(),b.slot())
                : Long.compare(b.amount(),a.amount());
        });
        var priority = preference==null ? null : new HashMap<K, Integer>();
        if (priority!=null) {
            for (var supply : this.supplies) {
                budget.check();
                priority.put(supply.state(),preference.applyAsInt(supply.state()));
            }
        }
        var loss = cost==null ? null : new HashMap<K, Long>();
        if (loss!=null) {
            for (var supply : this.supplies) {
                budget.check();
                loss.put(supply.state(),cost.applyAsLong(supply.state()));
            }
        }
        // Ascending preference, then ascending cost, then larger capacity first; this order drives
        // both the candidate search and the filling of mixed demands.
        this.supplies.sort((a,b) -> {
            budget.check();
            int c = priority==null ? 0
                : Integer.compare(priority.get(a.state()),priority.get(b.state()));
            if (c==0 && loss!=null)
                c = Long.compare(loss.get(a.state()),loss.get(b.state()));
            return c!=0 ? c : Long.compare(b.capacity(),a.capacity());
        });
        this.priorities = priority==null ? null : new int[supplies.size()];
        this.costs = loss==null ? null : new long[supplies.size()];
        remaining = new BigInteger[supplies.size()];
        BigInteger total = BigInteger.ZERO;
        BigInteger required = BigInteger.ZERO;
        for (int i = 0; i<this.supplies.size(); i++) {
            budget.check();
            remaining[i] = this.supplies.get(i).count();
            total = total.add(remaining[i]);
            if (priorities!=null)
                priorities[i] = priority.get(this.supplies.get(i).state());
            if (costs!=null)
                costs[i] = loss.get(this.supplies.get(i).state());
        }
        int count = 0;
        for (var demand : this.demands) {
            budget.check();
            required = required.add(BigInteger.valueOf(demand.amount()));
            if (!demand.mixed())
                count++;
        }
        whole = count;
        edge = count;
        selected = new int[count];
        candidate = new int[count];
        preferred = new int[count];
        Arrays.fill(selected,-1);
        Arrays.fill(preferred,-2);
        // Checked on totals up front. When this check passes, whole demands leave at least the
        // mixed total behind, so filling mixed demands never runs past the last supply.
        if (required.compareTo(total)>0) {
            done = true;
            failure = Failure.ENTITY_SHORTAGE;
        }
    }

    boolean step() {
        budget.checkpoint();
        if (done)
            return true;
        budget.check();
        if (pack!=null) {
            if (!pack.step())
                return false;
            boolean packed = pack.possible();
            pack.close();
            pack = null;
            // Only a failed packing ends the allocation; a successful one does not end it, and the
            // search resumes at the demand where it stalled.
            if (!packed) {
                done = true;
                failure = Failure.WHOLE_KEY_FRAGMENTATION;
            }
            return done;
        }
        if (packing) {
            if (edge==demands.size()) {
                done = true;
                possible = true;
                return true;
            }
            Demand current = demands.get(edge);
            if (missing==0L)
                missing = current.amount();
            // Empty supplies are skipped, one per step.
            if (remaining[piece].signum()==0) {
                piece++;
                return false;
            }
            // Fits in a long because it never exceeds missing; each step adds one pick.
            long amount = remaining[piece].min(BigInteger.valueOf(missing)).longValueExact();
            result.add(new Pick<>(current.slot(), supplies.get(piece).state(), amount));
            remaining[piece] = remaining[piece].subtract(BigInteger.valueOf(amount));
            missing -= amount;
            if (missing==0L)
                edge++;
            return false;
        }
        if (index==whole) {
            // Every whole demand now has a supply; its picks are emitted, and mixed filling
            // starts.
            for (int i = 0; i<whole; i++) {
                budget.check();
                var demand = demands.get(i);
                result.add(new Pick<>(demand.slot(),supplies.get(selected[i]).state(),demand.amount()));
            }
            packing = true;
            return false;
        }
        var amount = BigInteger.valueOf(demands.get(index).amount());
        // Among supplies that still hold the whole amount, the preferred one has the lowest
        // priority, then the lowest cost, then the smallest remainder; the earlier index wins
        // ties. Example: remaining [5,3] with amounts 4 then 3 gives supply 0 for the 4, leaving
        // [1,3], and then supply 1 for the 3.
        if (preferred[index]==-2) {
            int find = -1;
            for (int i = 0; i<remaining.length; i++) {
                budget.check();
                int forward = find>=0 && priorities!=null ? Integer.compare(priorities[i],priorities[find]) : 0;
                if (forward==0 && find>=0 && costs!=null)
                    forward = Long.compare(costs[i],costs[find]);
                if (remaining[i].compareTo(amount)<0)
                    continue;
                if (find<0 || forward<0 || forward==0 && remaining[i].compareTo(remaining[find])<0)
                    find = i;
            }
            preferred[index] = find;
            candidate[index] = -1;
        }
        int choice;
        // The preferred supply is tried first; after that, indices from 0 up are tried, and
        // skipping the preferred one costs a step.
        if (candidate[index]==-1) {
            choice = preferred[index];
            candidate[index] = 0;
        }
        else {
            choice = candidate[index]++;
            if (choice==preferred[index])
                return false;
        }
        // No option is left, or none ever fitted (preferred -1). The first time this happens,
        // packing starts and the search pauses; otherwise this demand is reset and the previous
        // one returns its amount and moves on to its next candidate.
        if (choice<0 || choice>=remaining.length) {
            if (!needPack) {
                needPack = true;
                pack = StateEntityPacking.create(demands, whole, supplies, budget);
                if (pack!=null)
                    return false;
            }
            preferred[index] = -2;
            // With no earlier demand left to revise, every combination has failed even though the
            // totals suffice.
            if (index==0) {
                done = true;
                failure = Failure.WHOLE_KEY_FRAGMENTATION;
                return true;
            }
            index--;
            remaining[selected[index]] = remaining[selected[index]].add(BigInteger.valueOf(demands.get(index).amount()));
            selected[index] = -1;
            return false;
        }
        // A candidate that does not fit costs one step, and the next one is tried.
        if (remaining[choice].compareTo(amount)<0)
            return false;
        remaining[choice] = remaining[choice].subtract(amount);
        selected[index++] = choice;
        return false;
    }

    boolean feasible() { return done && possible; }

    Failure failure() { return failure; }

    List<Pick<K>> result() {
        if (!feasible())
            throw new IllegalStateException("No allocation witness");
        // This is the internal list itself, so close empties it.
        return result;
    }

    @Override
    public void close() {
        if (pack!=null)
            pack.close();
        pack = null;
        supplies.clear();
        demands.clear();
        result.clear();
        Arrays.fill(remaining,null);
        budget.release(memory);
        memory = 0L;
        // Any later step returns true at once.
        done = true;
    }
}
