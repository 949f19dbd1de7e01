/*
 * Improves an existing assignment of demands to supply states by cancelling negative-price cycles
 * in a residual graph. The graph has demand nodes, supply nodes and one reservoir node. create or
 * createWhole checks the sizes and reserves estimated memory on the shared PlanningBudget, and the
 * constructor prices every allowed edge. The caller then calls step until it returns true, and
 * close releases the reserved bytes. Each step runs a Bellman-Ford search from an all-zero start
 * and pushes as much along the found cycle as it allows, writing the result into the caller's flow
 * or choice array and remaining array.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntBiFunction;
import java.util.function.ToLongBiFunction;

/** Bounded transportation engine driven by shared allocation preferences and costs. */
final class StateEntityMinCost<K> implements AutoCloseable {
    /**
     * Byte estimates per object, per edge and per node, summed in create and reserved on the
     * budget; close releases the reserved total.
     */
    private static final long BASE_BYTES = 1024L;
    private static final long ALLOCATION_BYTES = 160L;
    private static final long ROW_BYTES = 256L;
    private static final long POTENTIAL_BYTES = 128L;
    private static final long INDEX_BYTES = 8L;
    private static final long SUPPLY_BYTES = 96L;
    private final PlanningBudget budget;
    private final List<StateEntityAllocation.Demand> demands;
    private final List<StateEntityAllocation.Supply<K>> supplies;
    /**
     * Flattened demand-by-supply matrices: the edge index is demand * width + supply.
     */
    private final boolean[] allowed;
    /**
     * Units sent along each edge; in flow mode this is the caller's array, in whole mode a private
     * 0/1 matrix built from the choices.
     */
    private final long[] flow;
    /**
     * Unused stock per supply, in entities or, in whole mode, in cohort-sized keys; moving a unit
     * from a demand into a supply lowers it.
     */
    private final BigInteger[] remaining;
    private final BigInteger[] prices;
    private final BigInteger[] distance;
    /**
     * Whole mode only: the caller's remaining array in entity units, kept in step with remaining
     * by multiples of quantum.
     */
    private final BigInteger[] wholeRemaining;
    private final BigInteger[] cohortStock;
    /**
     * Whole mode only: the cohort size, the one amount that every demand shares.
     */
    private final BigInteger quantum;
    /**
     * Whole mode only: the caller's array of chosen supply per demand, rewritten when a cycle
     * moves that demand.
     */
    private final int[] wholeChoices;
    /**
     * parent holds the Bellman-Ford predecessor of each node; cycle is scratch space for the nodes
     * of one found cycle.
     */
    private final int[] parent;
    private final int[] cycle;
    private final int width;
    /**
     * Index of the reservoir node: demands occupy 0 to demands-1, and supplies take the next width
     * indices.
     */
    private final int reservoir;
    /**
     * Most budget nodes this instance may consume, counted from started.
     */
    private final long allowance;
    private final long started;
    private long memory;
    /**
     * Count of cancelled cycles; step ends the engine after eight.
     */
    private int cycles;
    private boolean done;

    /**
     * Stackless exception that abandons construction or a step once a limit or an unusable case is
     * hit; create turns it into null, and step turns it into done.
     */
    private static final class Stop extends RuntimeException {
        Stop() {
            super(null, null, false, false);
        }
    }

    /**
     * Flow mode: initialFlow gives the units on each edge, and every demand must be mixed or have
     * an amount of at most one.
     */
    static <K> StateEntityMinCost<K> create(
            final List<StateEntityAllocation.Demand> demands,
            final List<StateEntityAllocation.Supply<K>> supplies,
            final boolean[] allowed,
            final long[] initialFlow,
            final BigInteger[] remaining,
            final ToIntBiFunction<StateEntityAllocation.Demand, K> preference,
            final ToLongBiFunction<StateEntityAllocation.Demand, K> cost,
            final PlanningBudget budget) {
        return create(demands, supplies, allowed, initialFlow, remaining, null,
                preference, cost, budget);
    }

    /**
     * Whole mode: each demand takes one whole key of the shared cohort amount from the supply
     * named in initialChoices, and all demands must be unmixed with the same amount above one.
     */
    static <K> StateEntityMinCost<K> createWhole(
            final List<StateEntityAllocation.Demand> demands,
            final List<StateEntityAllocation.Supply<K>> supplies,
            final boolean[] allowed,
            final int[] initialChoices,
            final BigInteger[] remaining,
            final ToIntBiFunction<StateEntityAllocation.Demand, K> preference,
            final ToLongBiFunction<StateEntityAllocation.Demand, K> cost,
            final PlanningBudget budget) {
        return create(demands, supplies, allowed, null, remaining, initialChoices,
                preference, cost, budget);
    }

    private static <K> StateEntityMinCost<K> create(
            final List<StateEntityAllocation.Demand> demands,
            final List<StateEntityAllocation.Supply<K>> supplies,
            final boolean[] allowed,
            final long[] initialFlow,
            final BigInteger[] remaining,
            final int[] initialChoices,
            final ToIntBiFunction<StateEntityAllocation.Demand, K> preference,
            final ToLongBiFunction<StateEntityAllocation.Demand, K> cost,
            final PlanningBudget budget) {
        // The allowance is a thirty-second of the remaining budget work, capped at 4096; below 128
        // no engine is built. Example: remainingWork 64000 gives 2000.
        final long cap = Math.min(4096L, budget.remainingWork() / 32L);
        if (demands.size() < 2 || demands.size() > 32 || supplies.size() < 2
                || supplies.size() > 256 || allowed.length > 1024 || cap < 128L) {
            return null;
        }
        long cohort = 0L;
        // Whole mode needs exactly one initial choice per demand.
        if (initialChoices != null && initialChoices.length != demands.size()) {
            return null;
        }
        for (final StateEntityAllocation.Demand demand : demands) {
            if (initialChoices == null) {
                if (demand.mixed() || demand.amount() <= 1L) {
                    continue;
                }
                return null;
            }
            // cohort keeps the first amount, and any later demand with a different amount rejects
            // whole mode. Example: amounts 3, 3, 5 return null at the third.
            if (demand.mixed() || demand.amount() <= 1L
                    || (cohort != 0L && cohort != demand.amount())) {
                return null;
            }
            cohort = demand.amount();
        }
        // Example: 2 demands, 4 supplies and 8 edges in flow mode give 1024 + 160*8 + 256*7 = 4096
        // bytes.
        long bytes = BASE_BYTES + ALLOCATION_BYTES * allowed.length
                + ROW_BYTES * (demands.size() + supplies.size() + 1);
        if (initialChoices != null) bytes += POTENTIAL_BYTES
                + INDEX_BYTES * allowed.length + SUPPLY_BYTES * supplies.size();
        // Nothing is built if the budget refuses the bytes; after this point every failure path
        // releases them before leaving.
        if (!budget.tryReserve(bytes)) return null;
        try {
            return new StateEntityMinCost<>(demands, supplies, allowed, initialFlow,
                    remaining, initialChoices, cohort, preference, cost, budget, cap, bytes);
        } catch (final Stop refused) {
            // A Stop during construction means there is nothing to improve or the allowance ran
            // out, so the reservation is returned and null reported.
            budget.release(bytes);
            return null;
        } catch (final RuntimeException | Error failure) {
            // Other failures also release the reservation before they propagate.
            budget.release(bytes);
            throw failure;
        }
    }

    private StateEntityMinCost(
            final List<StateEntityAllocation.Demand> demands,
            final List<StateEntityAllocation.Supply<K>> supplies,
            final boolean[] allowed,
            final long[] initialFlow,
            final BigInteger[] remaining,
            final int[] initialChoices,
            final long cohort,
            final ToIntBiFunction<StateEntityAllocation.Demand, K> preference,
            final ToLongBiFunction<StateEntityAllocation.Demand, K> cost,
            final PlanningBudget budget,
            final long cap,
            final long bytes) {
        this.demands = demands;
        this.supplies = supplies;
        this.allowed = allowed;
        this.budget = budget;
        this.allowance = cap;
        // Work is measured as budget nodes counted from this point.
        this.started = budget.nodes();
        this.memory = bytes;
        this.width = supplies.size();
        this.reservoir = demands.size() + width;
        this.wholeChoices = initialChoices;
        this.wholeRemaining = initialChoices == null ? null : remaining;
        this.quantum = initialChoices == null ? null : BigInteger.valueOf(cohort);
        // In whole mode each demand is one unit, so flow, remaining and stock are rescaled into
        // cohort keys.
        this.flow = initialChoices == null ? initialFlow : new long[allowed.length];
        this.remaining = initialChoices == null ? remaining : new BigInteger[width];
        this.cohortStock = initialChoices == null ? null : new BigInteger[width];
        if (initialChoices != null) {
            for (int supply = 0; supply < width; supply++) {
                charge();
                // Example: cohort 3 and a supply count of 10 give 3 whole keys, and the leftover
                // entity is never offered.
                cohortStock[supply] = supplies.get(supply).count().divide(quantum);
                this.remaining[supply] = remaining[supply].divide(quantum);
            }
            for (int demand = 0; demand < initialChoices.length; demand++) {
                charge();
                // Marks each demand's current choice as one unit on that edge.
                this.flow[demand * width + initialChoices[demand]] = 1L;
            }
        }
        prices = new BigInteger[flow.length];
        // One slot per demand, one per supply and one for the reservoir.
        distance = new BigInteger[reservoir + 1];
        parent = new int[distance.length];
        cycle = new int[distance.length];
        final int[] ranks = new int[flow.length];
        final long[] losses = new long[flow.length];
        BigInteger entities = BigInteger.ZERO;
        long one = 0L;
        boolean optional = false;
        for (int demand = 0; demand < demands.size(); demand++) {
            charge();
            final StateEntityAllocation.Demand input = demands.get(demand);
            // entities totals all units that can be routed, which bounds the loss that any whole
            // plan can carry.
            entities = entities.add(BigInteger.valueOf(amount(demand)));
            for (int supply = 0; supply < width; supply++) {
                charge();
                final int edge = demand * width + supply;
                if (!allowed[edge]) continue;
                // Stops when fewer than 16 nodes of allowance remain before the user callbacks are
                // called.
                if (budget.nodes() - started + 16L > allowance) throw new Stop();
                final K state = supplies.get(supply).state();
                ranks[edge] = preference == null ? 0 : preference.applyAsInt(input, state);
                losses[edge] = cost == null ? 0L : cost.applyAsLong(input, state);
                // Negative ranks or costs stop construction.
                if (ranks[edge] < 0 || losses[edge] < 0L) throw new Stop();
                one = Math.max(one, losses[edge]);
                // optional records whether any edge in use has a nonzero rank or cost; if none
                // does, the plan already has the lowest price and no engine is returned.
                optional |= flow[edge] > 0L && (ranks[edge] > 0 || losses[edge] > 0L);
            }
        }
        if (!optional) throw new Stop();
        // infinite exceeds the largest possible total loss, so in price = infinite * rank + loss
        // one rank step outweighs any loss difference. Example: 10 units and a largest loss of 5
        // give infinite 51, so rank 1 with loss 0 costs 51 while rank 0 with loss 5 costs 5.
        final BigInteger infinite = entities.multiply(BigInteger.valueOf(one)).add(BigInteger.ONE);
        for (int edge = 0; edge < flow.length; edge++) {
            charge();
            if (!allowed[edge]) continue;
            prices[edge] = infinite.multiply(BigInteger.valueOf(ranks[edge]))
                    .add(BigInteger.valueOf(losses[edge]));
        }
    }

    /**
     * Performs at most one cycle cancellation per call. Returns true once no further call helps:
     * no negative cycle exists, eight cycles were cancelled, or a Stop ended the search.
     */
    boolean step() {
        budget.checkpoint();
        if (done) return true;
        try {
            // All distances start at zero, as if a virtual source reached every node, so a
            // negative cycle anywhere in the graph is found.
            Arrays.fill(distance, BigInteger.ZERO);
            Arrays.fill(parent, -1);
            int relaxed = -1;
            // Runs one Bellman-Ford pass per node; a pass with no relaxation proves there is no
            // negative cycle, so the engine finishes.
            for (int pass = 0; pass < distance.length; pass++) {
                relaxed = -1;
                for (int demand = 0; demand < demands.size(); demand++) {
                    for (int supply = 0; supply < width; supply++) {
                        charge();
                        final int edge = demand * width + supply;
                        final int node = demands.size() + supply;
                        if (!allowed[edge]) continue;
                        // Adds a forward residual edge while the demand can still take units, and
                        // a reverse edge with negated price while flow exists.
                        if (flow[edge] < amount(demand) && relax(demand, node, prices[edge])) relaxed = node;
                        if (flow[edge] > 0L && relax(node, demand, prices[edge].negate())) relaxed = demand;
                    }
                }
                for (int supply = 0; supply < width; supply++) {
                    charge();
                    final int node = demands.size() + supply;
                    // A supply with unused stock can pass units to the reservoir, and the
                    // reservoir can return units up to that supply's full stock, which lets flow
                    // shift between supplies.
                    if (remaining[supply].signum() > 0 && relax(node, reservoir, BigInteger.ZERO)) relaxed = reservoir;
                    if (remaining[supply].compareTo(stock(supply)) < 0
                            && relax(reservoir, node, BigInteger.ZERO)) relaxed = node;
                }
                if (relaxed < 0) {
                    done = true;
                    return true;
                }
            }
            // Every pass still relaxed something, so walking parent once per node from the last
            // relaxed node must end inside the negative cycle.
            int at = relaxed;
            for (int ignored = 0; ignored < distance.length; ignored++) {
                charge();
                at = parent[at];
                if (at < 0) throw new Stop();
            }
            final int start = at;
            int size = 0;
            BigInteger limit = null;
            BigInteger price = BigInteger.ZERO;
            // Walks the cycle backwards through parent; each step takes the edge previous -> at,
            // folds its residual room into limit and adds its price to price.
            do {
                charge();
                if (size == cycle.length || parent[at] < 0) throw new Stop();
                cycle[size++] = at;
                final int previous = parent[at];
                final BigInteger reverse;
                if (at == reservoir) {
                    reverse = remaining[previous - demands.size()];
                } else if (previous == reservoir) {
                    reverse = stock(at - demands.size()).subtract(remaining[at - demands.size()]);
                } else if (previous < demands.size()) {
                    final int edge = previous * width + at - demands.size();
                    reverse = BigInteger.valueOf(amount(previous) - flow[edge]);
                    price = price.add(prices[edge]);
                } else {
                    final int edge = at * width + previous - demands.size();
                    reverse = BigInteger.valueOf(flow[edge]);
                    price = price.subtract(prices[edge]);
                }
                limit = limit == null ? reverse : limit.min(reverse);
                at = previous;
            } while (at != start);
            // Only a cycle with negative total price and positive room is applied; any other cycle
            // stops the search.
            if (price.signum() >= 0 || limit == null || limit.signum() <= 0) throw new Stop();
            final long moved = limit.longValueExact();
            // Whole-mode moves are counted in keys; movedWholeKeys converts them back to entities
            // for the caller's remaining array.
            final BigInteger movedWholeKeys = quantum == null ? null : quantum.multiply(limit);
            // Moves limit units along every edge of the cycle, updating supply stock and the
            // caller's arrays; in whole mode a forward edge also sets the demand's chosen supply.
            for (int index = 0; index < size; index++) {
                final int node = cycle[index];
                final int previous = parent[node];
                if (node == reservoir) {
                    final int supply = previous - demands.size();
                    remaining[supply] = remaining[supply].subtract(limit);
                    if (wholeRemaining != null) wholeRemaining[supply] =
                            wholeRemaining[supply].subtract(movedWholeKeys);
                } else if (previous == reservoir) {
                    final int supply = node - demands.size();
                    remaining[supply] = remaining[supply].add(limit);
                    if (wholeRemaining != null) wholeRemaining[supply] =
                            wholeRemaining[supply].add(movedWholeKeys);
                } else if (previous < demands.size()) {
                    flow[previous * width + node - demands.size()] += moved;
                    if (wholeChoices != null) wholeChoices[previous] = node - demands.size();
                } else {
                    flow[node * width + previous - demands.size()] -= moved;
                }
            }
            // The first improvement is noted on the budget, and the eighth one ends the engine.
            if (++cycles == 1) budget.note("state_matching", "improved_assignment; negative_proofs=false");
            if (cycles == 8) done = true;
        } catch (final Stop cutoff) {
            done = true;
        }
        return done;
    }

    /**
     * Lowers distance[to] through from only on a strict improvement, and records from as its
     * parent.
     */
    private boolean relax(
            final int from,
            final int to,
            final BigInteger weight) {
        final BigInteger candidate = distance[from].add(weight);
        if (candidate.compareTo(distance[to]) >= 0) return false;
        distance[to] = candidate;
        parent[to] = from;
        return true;
    }

    /**
     * Each demand needs one unit in whole mode, otherwise its own amount.
     */
    private long amount(
            final int demand) {
        return wholeChoices == null ? demands.get(demand).amount() : 1L;
    }

    /**
     * Supply capacity in the current unit: whole keys in whole mode, entities otherwise.
     */
    private BigInteger stock(
            final int supply) {
        return cohortStock == null ? supplies.get(supply).count() : cohortStock[supply];
    }

    /**
     * Throws Stop once the allowance since construction is used up, then lets the budget apply its
     * own check.
     */
    private void charge() {
        if (budget.nodes() - started >= allowance) throw new Stop();
        budget.check();
    }

    /**
     * Releases the reserved bytes only once, since memory is zeroed, and drops the large arrays;
     * in whole mode only the private remaining array is cleared, never the caller's.
     */
    @Override
    public void close() {
        budget.release(memory);
        memory = 0L;
        Arrays.fill(prices, null);
        Arrays.fill(distance, null);
        if (cohortStock != null) {
            Arrays.fill(cohortStock, null);
            Arrays.fill(remaining, null);
        }
        done = true;
    }
}
