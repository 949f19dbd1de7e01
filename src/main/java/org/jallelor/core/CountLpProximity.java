/*
 * Looks for a 0/1 vector inside given bounds whose activity in every row stays within that row's
 * upper limit. Coordinates with a target strictly between 0 and 1 are tried in all combinations,
 * while the other free coordinates start at their rounded target and only a few are flipped.
 * create validates the inputs, may fix coordinates using the preference, reserves budgeted memory
 * and returns null whenever the problem is out of range. step() is then called until it returns
 * true, after which counts() gives the witness or null. All phases share one work allowance, and
 * close() returns the reserved memory.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Searches a small neighbourhood of a rounded LP point for a 0/1 count vector that satisfies every
 * row. The work is spread over repeated calls to {@link #step()}: rows are converted to scaled
 * long coefficients, candidate points for the fractional coordinates (plus at most one extra flip)
 * are enumerated and indexed either by a dominance tree or by an equality hash, and then
 * neighbourhoods of flipped integral coordinates are queried against that index.
 */
final class CountLpProximity implements AutoCloseable {
    /**
     * Caps the number of entries, 2^fractional times (integral count + 1); with eight fractional
     * coordinates this allows at most 127 integral ones.
     */
    private static final int MAX_STATES = 1 << 15;
    /**
     * Ranges of at most this many entries become leaves that are scanned directly; larger ranges
     * are sampled at about this many points when choosing a split row.
     */
    private static final int LEAF_SIZE = 8;

    /**
     * Thrown from check() when the work allowance is used up and caught in step(); the superclass
     * arguments turn off suppression and stack-trace capture, so throwing it is cheap.
     */
    private static final class Stop extends RuntimeException {
        private Stop() {
            super(null, null, false, false);
        }
    }

    /**
     * Tree node over order[from, to); once build is done, minimum holds the per-row minimum of
     * every point in that range, which find uses to skip the whole range.
     */
    private static final class Node {
        private final int from;
        private final int to;
        private final long[] minimum;
        private Node left;
        private Node right;

        private Node(int from, int to, int dimensions) {
            this.from = from;
            this.to = to;
            minimum = new long[dimensions];
        }
    }

    private final List<ExactLinearProgram.Constraint> rows;
    private final BigInteger[] lower;
    private final BigInteger[] upper;
    private final BigInteger[] seed;
    private final PlanningBudget budget;
    private final long allowance;
    /**
     * Coordinates whose target lies inside (1e-6, 0.999999); bit i of an entry's mask is the value
     * of fractional[i].
     */
    private final int[] fractional;
    /**
     * Free coordinates with a near-integral target, sorted by absolute preference coefficient when
     * a preference is given; the neighbourhood flips are indices into this array.
     */
    private final int[] integral;
    private final int dimensions;
    private final int states;
    /**
     * Each entry encodes mask * stride + extra + 1, where extra is -1 for no extra flip or else an
     * index into integral.
     */
    private final int stride;
    private final long[][] coefficients;
    /**
     * Per-row scaled bound minus the seed's own activity, so a set of flips fits a row when its
     * summed delta is at most this value.
     */
    private final long[] capacity;
    /**
     * Room left in each row after the flips fixed by the current query.
     */
    private final long[] goal;
    /**
     * Row deltas relative to the seed; in equality mode only one point per fractional mask is
     * stored and the extra flip is added on read.
     */
    private long[] points;
    /**
     * In tree mode a permutation of entries reordered by partition; in equality mode the next link
     * of each bucket chain, with -1 ending it.
     */
    private final int[] order;
    private int[] equalityRows;
    /**
     * Bucket heads for equality mode; null selects the dominance tree instead.
     */
    private int[] buckets;
    private CountLpPriceQueue priced;
    /**
     * Stack of nodes still to be handled by build, one per step.
     */
    private final Deque<Node> building = new ArrayDeque<>();
    private Node root;
    private BigInteger[] counts;
    /**
     * Bytes reserved from the budget by this instance and returned by close().
     */
    private long memory;
    private long queries;
    /**
     * Work of earlier steps, including the scalar work done in create; check adds the work of the
     * step in progress, measured from visitStarted.
     */
    private long work;
    private long visitStarted;
    /**
     * 0 converts rows, 1 enumerates entries, 2 builds the tree, 3 runs queries.
     */
    private int phase;
    private int rowCursor;
    private int entryCursor;
    /**
     * Indices into integral of the two coordinates flipped by the current unpriced query, -1
     * meaning none.
     */
    private int first = -1;
    private int second = -1;
    private boolean complete;

    /**
     * Unpriced search without a preference; integral coordinates keep their given order.
     */
    static CountLpProximity create(
            List<ExactLinearProgram.Constraint> rows,
            BigInteger[] lower,
            BigInteger[] upper,
            double[] target,
            PlanningBudget budget) {
        return create(rows, lower, upper, target, null, budget);
    }

    /**
     * Unpriced search in which a non-null preference only reorders the integral coordinates by
     * absolute coefficient.
     */
    static CountLpProximity create(
            List<ExactLinearProgram.Constraint> rows,
            BigInteger[] lower,
            BigInteger[] upper,
            double[] target,
            ExactLinearProgram.Constraint preference,
            PlanningBudget budget) {
        return create(rows, lower, upper, target, preference, budget, false);
    }

    /**
     * Search in which a price queue chooses sets of integral flips whose preference cost must fit
     * the preference slack; returns null without a preference.
     */
    static CountLpProximity createPriced(
            List<ExactLinearProgram.Constraint> rows,
            BigInteger[] lower,
            BigInteger[] upper,
            double[] target,
            ExactLinearProgram.Constraint preference,
            PlanningBudget budget) {
        return create(rows, lower, upper, target, preference, budget, true);
    }

    /**
     * Returns null whenever an input is out of range or the scalar work or memory would not fit,
     * releasing anything it reserved; on success the reservation passes to the new instance.
     */
    private static CountLpProximity create(
            List<ExactLinearProgram.Constraint> rows,
            BigInteger[] lower,
            BigInteger[] upper,
            double[] target,
            ExactLinearProgram.Constraint preference,
            PlanningBudget budget,
            boolean priceOrdered) {
        budget.checkpoint();
        int n = lower.length;
        if (target == null || n < 2 || n > 128
                || upper.length != n || target.length != n || rows.isEmpty()
                || rows.size() > 16 || (priceOrdered && preference == null)) return null;
        long scalarStart = budget.threadWork();
        // The allowance is a capped fraction of the remaining work: with 1,000,000 units left the
        // unpriced allowance is 62,500, and below 65,536 units (4,096 * 16) unpriced creation
        // returns null.
        long allowance = Math.min(priceOrdered ? 524_288L : 131_072L, budget.remainingWork()
                / (priceOrdered ? 32 : 16));
        if (allowance < 4_096) return null;
        long reserved = 2_048 + (long) n * 192 + rows.size() * 128L;
        if (!budget.tryReserve(reserved)) return null;
        try {
            // Priced mode checks bounds and targets first because the preference pass reads the
            // bounds; unpriced mode checks them in the classification loop below.
            if (priceOrdered) {
                for (int i = 0; i < n; i++) {
                    budget.operation(PlanningBudget.Operation.SCAN, 0);
                    if (lower[i] == null || upper[i] == null || lower[i].signum() < 0
                            || lower[i].compareTo(upper[i]) > 0 || upper[i].compareTo(BigInteger.ONE) > 0
                            || !Double.isFinite(target[i])) return null;
                }
            }
            BigInteger slack = null;
            if (priceOrdered) {
                // Cloned because the preference pass tightens bounds and must not change the
                // caller's arrays.
                lower = lower.clone();
                upper = upper.clone();
                BigInteger minimum = BigInteger.ZERO;
                if (preference.upper().bitLength() > 1_024) return null;
                // minimum is the smallest preference value the bounds allow: a positive
                // coefficient counts only when its lower bound is 1, a negative one only when its
                // upper bound is 1.
                for (Map.Entry<Integer, BigInteger> term : preference.terms().entrySet()) {
                    int id = term.getKey();
                    BigInteger a = term.getValue();
                    if (id < 0 || id >= n || a.bitLength() > 1_024) return null;
                    budget.operation(PlanningBudget.Operation.INTEGER,
                            Math.max(a.bitLength(), minimum.bitLength()));
                    if ((a.signum() > 0 ? lower[id] : upper[id]).signum() != 0) {
                        minimum = minimum.add(a);
                    }
                }
                budget.operation(PlanningBudget.Operation.INTEGER,
                        Math.max(minimum.bitLength(), preference.upper().bitLength()));
                // slack is how far the preference may rise above that minimum; a negative slack
                // means the preference row cannot hold.
                slack = preference.upper().subtract(minimum);
                if (slack.signum() < 0) return null;
                // A coordinate whose coefficient exceeds the slack in size is pinned at its
                // cheaper end; with slack 5, a coefficient of 7 fixes it to its lower bound.
                for (Map.Entry<Integer, BigInteger> term : preference.terms().entrySet()) {
                    budget.operation(PlanningBudget.Operation.INTEGER,
                            Math.max(slack.bitLength(), term.getValue().bitLength()));
                    if (term.getValue().abs().compareTo(slack) <= 0) continue;
                    int id = term.getKey();
                    if (term.getValue().signum() > 0) upper[id] = lower[id];
                    else lower[id] = upper[id];
                }
            }
            ArrayList<Integer> fractional = new ArrayList<>();
            ArrayList<Integer> integral = new ArrayList<>();
            BigInteger[] seed = new BigInteger[n];
            for (int i = 0; i < n; i++) {
                budget.operation(PlanningBudget.Operation.SCAN, 0);
                if (!priceOrdered && (lower[i] == null || upper[i] == null
                        || lower[i].signum() < 0 || lower[i].compareTo(upper[i]) > 0
                        || upper[i].compareTo(BigInteger.ONE) > 0 || !Double.isFinite(target[i]))) return null;
                // The seed rounds the target at 0.5 and clamps it into the bounds; fixed
                // coordinates keep it and join neither list.
                seed[i] = (target[i] >= 0.5 ? BigInteger.ONE : BigInteger.ZERO)
                        .max(lower[i]).min(upper[i]);
                if (lower[i].equals(upper[i])) continue;
                // Fractional coordinates are seeded at 0 and enumerated in every combination, up
                // to 256 masks since at most eight are allowed.
                if (target[i] > 1.0e-6 && target[i] < 0.999_999) {
                    fractional.add(i);
                    seed[i] = BigInteger.ZERO;
                }
                else integral.add(i);
            }
            if (fractional.size() > 8) return null;
            // Ascending by absolute coefficient, so the low indices that the unpriced
            // neighbourhood tries first carry the smallest coefficients.
            if (preference != null) integral.sort((leftId, rightId) -> {
                BigInteger x = preference.terms().getOrDefault(leftId, BigInteger.ZERO);
                BigInteger y = preference.terms().getOrDefault(rightId, BigInteger.ZERO);
                budget.operation(PlanningBudget.Operation.INTEGER,
                        Math.max(x.bitLength(), y.bitLength()));
                return x.abs().compareTo(y.abs());
            });
            long[] prices = null;
            long priceCapacity = 0;
            if (priceOrdered) {
                // Slack and prices are shifted right by the same amount so the slack fits in 48
                // bits; a 51-bit slack gives shift 3.
                int shift = Math.max(0, slack.bitLength() - 48);
                priceCapacity = slack.shiftRight(shift).longValueExact();
                prices = new long[integral.size()];
                // Every flip away from the seed must cost a non-negative price.
                for (int i = 0; i < integral.size(); i++) {
                    int id = integral.get(i);
                    BigInteger a = preference.terms().getOrDefault(id, BigInteger.ZERO);
                    budget.operation(PlanningBudget.Operation.INTEGER,
                            Math.max(slack.bitLength(), a.bitLength()));
                    // A positive coefficient needs seed 0 and a negative one seed 1, otherwise the
                    // flip would lower the preference.
                    if (a.signum() != 0 && (seed[id].signum() == 0) != (a.signum() > 0)) return null;
                    prices[i] = a.abs().shiftRight(shift).longValueExact();
                }
            }
            // Gives up if the scalar checks above already used the whole allowance.
            if (budget.threadWork() - scalarStart >= allowance) return null;
            // For example 3 fractional and 10 integral coordinates give 8 * 11 = 88 states.
            int states = (1 << fractional.size()) * (integral.size() + 1);
            if (states > MAX_STATES) return null;
            // leaves is the smallest power of two with leaves * 8 >= states (16 for 88 states),
            // bounding the tree at 2 * leaves - 1 nodes for the memory estimate.
            int leaves = 1;
            while (leaves * LEAF_SIZE < states) leaves *= 2;
            long extra = 4_096 + (long) n * 8 * rows.size() + rows.size() * 32L
                    + states * (24L + rows.size() * 8L)
                    + (2L * leaves - 1) * (160L + rows.size() * 8L);
            // Declines when the estimate exceeds a quarter of the available bytes or cannot be
            // reserved.
            if (extra > budget.availableBytes() / 4 || !budget.tryReserve(extra)) return null;
            reserved += extra;
            CountLpProximity proximity = new CountLpProximity(rows, lower, upper, seed,
                    fractional, integral, states, budget, scalarStart, allowance, reserved);
            // check is passed so the queue can apply the same work allowance.
            if (priceOrdered) proximity.priced = new CountLpPriceQueue(prices, priceCapacity,
                    budget, proximity::check);
            // Zeroing reserved hands the reservation to the instance, so the finally block
            // releases it only when create declines or throws.
            reserved = 0;
            return proximity;
        } finally {
            budget.release(reserved);
        }
    }

    private CountLpProximity(
            List<ExactLinearProgram.Constraint> rows,
            BigInteger[] lower,
            BigInteger[] upper,
            BigInteger[] seed,
            List<Integer> fractional,
            List<Integer> integral,
            int states,
            PlanningBudget budget,
            long scalarStart,
            long allowance,
            long initialMemory) {
        this.rows = List.copyOf(rows);
        this.lower = lower.clone();
        this.upper = upper.clone();
        this.seed = seed;
        this.fractional = fractional.stream().mapToInt(Integer::intValue).toArray();
        this.integral = integral.stream().mapToInt(Integer::intValue).toArray();
        this.states = states;
        stride = integral.size() + 1;
        this.budget = budget;
        // Starting from the scalar work spent in create makes the allowance cover creation and
        // steps together.
        this.work = budget.threadWork() - scalarStart;
        this.allowance = allowance;
        memory = initialMemory;
        dimensions = rows.size();
        // coefficients[id][row] stays zero for coordinates the row does not mention.
        coefficients = new long[lower.length][dimensions];
        capacity = new long[dimensions];
        goal = new long[dimensions];
        order = new int[states];
    }

    /**
     * Advances the search by one bounded piece and returns true once finished, with or without a
     * witness; after that each call returns true at once. A Stop from any budget charge ends the
     * search as local_work_limit.
     */
    boolean step() {
        if (complete) return true;
        budget.checkpoint();
        visitStarted = budget.threadWork();
        try {
            return stepUnlocked();
        } catch (Stop ignored) {
            return finish("local_work_limit");
        } finally {
            // Done in finally so work includes the whole step, also one that ended in Stop.
            work += budget.threadWork() - visitStarted;
        }
    }

    /**
     * Runs one unit of the current phase so long phases spread over many calls; false asks for
     * another call.
     */
    private boolean stepUnlocked() {
        scan();

        if (phase == 0) {
            // One row is scaled per call; a row that is too large ends the search.
            if (rowCursor < rows.size()) {
                if (!convert(rowCursor++)) return finish("magnitude_declined");
                return false;
            }
            prepareEqualities();
            // Hash mode stores states / stride points, one per fractional mask; tree mode one per
            // entry.
            points = new long[(buckets == null ? states : states / stride) * dimensions];
            phase++;
        }

        if (phase == 1) {
            // Enumerates at most 128 entries per call, in increasing order, which enumerate relies
            // on.
            int until = Math.min(states, entryCursor + 128);
            while (entryCursor < until)
                enumerate(entryCursor++);
            if (entryCursor < states) return false;
            // Equality mode skips tree building and goes straight to queries.
            if (buckets != null) {
                phase = 3;
                return false;
            }
            root = new Node(0, states, dimensions);
            building.addLast(root);
            phase++;
            return false;
        }

        if (phase == 2) {
            build(building.removeLast());
            if (building.isEmpty()) phase++;
            return false;
        }

        // In unpriced mode the neighbourhood is exhausted once first runs past the end of
        // integral.
        if (priced == null ? first >= integral.length : priced.complete()) {
            return finish(priced != null && priced.limited() ? "queue_limit"
                    : "neighborhood_exhausted");
        }
        // A query fixes flips of a and b, plus those listed by the queue in priced mode, and asks
        // the index for an entry whose own deltas fit what is left in every row.
        int a = first < 0 ? -1 : integral[first];
        int b = second < 0 ? -1 : integral[second];
        for (int r = 0; r < dimensions; r++) {
            scalar();
            goal[r] = capacity[r] - delta(a, r) - delta(b, r);
            if (priced != null) for (int k = 0; k < priced.length(); k++) {
                scalar();
                goal[r] -= delta(integral[priced.at(k)], r);
            }
        }
        queries++;
        int hit = buckets == null ? find(root, a, b) : findEquality(a, b);
        if (hit >= 0) {
            BigInteger[] value = seed.clone();
            // Decoding example: stride 11 and hit 37 give mask 3, so fractional[0] and
            // fractional[1] are 1, and extra 3, an extra flip of integral[3].
            int mask = hit / stride;
            int extra = hit % stride - 1;
            for (int i = 0; i < fractional.length; i++) {
                scan();
                value[fractional[i]] = (mask & 1 << i) == 0 ? BigInteger.ZERO : BigInteger.ONE;
            }
            if (a >= 0) value[a] = BigInteger.ONE.subtract(value[a]);
            if (b >= 0) value[b] = BigInteger.ONE.subtract(value[b]);
            if (priced != null) for (int k = 0; k < priced.length(); k++) {
                scan();
                int id = integral[priced.at(k)];
                value[id] = BigInteger.ONE.subtract(value[id]);
            }
            if (extra >= 0) {
                int id = integral[extra];
                value[id] = BigInteger.ONE.subtract(value[id]);
            }
            // The long arithmetic is rechecked exactly against the unscaled rows and bounds; a
            // mismatch ends the search.
            if (!valid(value)) return finish("candidate_rejected");
            counts = value;
            return finish("verified_witness");
        }
        if (priced != null) priced.advance();
        else {
            // Unpriced order is no flip, then each single flip (-1, k), then each pair (i, j) with
            // i < j; with three integral coordinates: (-1,-1), (-1,0), (-1,1), (-1,2), (0,1),
            // (0,2), (1,2), after which first becomes 3.
            second++;
            if (second >= integral.length) {
                first++;
                second = first + 1;
                if (second >= integral.length) first = integral.length;
            }
        }
        return false;
    }

    /**
     * Scales a row to long coefficients and stores its capacity; returns false when a coefficient
     * or the bound leaves the range the long arithmetic relies on.
     */
    private boolean convert(int index) {
        ExactLinearProgram.Constraint row = rows.get(index);
        if (row.upper().bitLength() > 1_024) return false;
        // Dividing by the gcd keeps the row equivalent for integer vectors while shrinking its
        // magnitudes.
        BigInteger gcd = BigInteger.ZERO;
        for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
            scan();
            if (term.getKey() < 0 || term.getKey() >= seed.length
                    || term.getValue().bitLength() > 1_024) return false;
            integer(gcd, term.getValue());
            gcd = gcd.gcd(term.getValue());
        }
        // A row with no nonzero terms keeps divisor 1.
        if (gcd.signum() == 0) gcd = BigInteger.ONE;
        integer(row.upper(), gcd);
        BigInteger[] qr = row.upper().divideAndRemainder(gcd);
        // divideAndRemainder truncates toward zero, so a negative remainder needs one less to
        // reach the floor: upper -7 with gcd 2 gives -3 remainder -1, so the bound is -4; upper 7
        // gives 3.
        BigInteger bound = qr[1].signum() < 0 ? qr[0].subtract(BigInteger.ONE) : qr[0];
        BigInteger magnitude = BigInteger.ZERO;
        for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
            scan();
            integer(term.getValue(), gcd);
            BigInteger coefficient = term.getValue().divide(gcd);
            integer(magnitude, coefficient);
            magnitude = magnitude.add(coefficient.abs());
            // Keeping the sum of absolute scaled coefficients within 60 bits keeps every point, a
            // signed sum of some of them, inside a long.
            if (magnitude.bitLength() > 60) return false;
            int id = term.getKey();
            coefficients[id][index] = coefficient.longValueExact();
            // Subtracting the seed's activity turns the bound into room for changes from the seed.
            if (seed[id].signum() != 0) {
                integer(bound, coefficient);
                bound = bound.subtract(coefficient);
            }
        }
        if (bound.bitLength() > 60) return false;
        capacity[index] = bound.longValueExact();
        return true;
    }

    /**
     * Change in a row when id flips away from its seed: +coefficient from 0 to 1, -coefficient
     * from 1 to 0, and 0 for id -1.
     */
    private long delta(int id, int row) {
        return id < 0 ? 0 : seed[id].signum() == 0 ? coefficients[id][row] : -coefficients[id][row];
    }

    /**
     * Finds pairs of rows where one is the exact negation of the other, capacity included, which
     * together force that row to equal its capacity; only the first row of each pair is kept. If
     * any pair exists it switches to a hash index keyed on those rows and returns memory reserved
     * for the unused tree and per-entry points.
     */
    private void prepareEqualities() {
        int[] selected = new int[dimensions];
        boolean[] paired = new boolean[dimensions];
        int size = 0;
        pairing:
        for (int a = 0; a < dimensions; a++) {
            if (paired[a]) continue;
            // A row touching only fixed coordinates cannot vary and is not used as a key.
            boolean active = false;
            for (int i = 0; i < seed.length; i++) {
                scan();
                if (coefficients[i][a] != 0 && !lower[i].equals(upper[i])) active = true;
            }
            if (!active) continue;
            for (int b = a + 1; b < dimensions; b++) {
                scan();
                if (paired[b] || capacity[a] != -capacity[b]) continue;
                boolean negated = true;
                for (int i = 0; i < seed.length; i++) {
                    scalar();
                    if (coefficients[i][a] != -coefficients[i][b]) {
                        negated = false;
                        break;
                    }
                }
                if (!negated) continue;
                selected[size++] = a;
                paired[b] = true;
                paired[a] = true;
                continue pairing;
            }
        }
        if (size == 0) return;
        equalityRows = Arrays.copyOf(selected, size);
        // slots is the smallest power of two at least twice states, so signature can mask the
        // hash; 88 states give 256.
        int slots = 1;
        while (slots < states * 2) slots <<= 1;
        buckets = new int[slots];

        int leaves = 1;
        while (leaves * LEAF_SIZE < states) leaves *= 2;
        // Reserved in create but unused in hash mode: points beyond one per mask, and the tree
        // estimate.
        long unused = 8L * (states - states / stride) * dimensions
                + (2L * leaves - 1) * (160L + 8L * dimensions);
        budget.release(unused);
        memory -= unused;
    }

    /**
     * Builds each point from one enumerated earlier: a mask's base point adds the coefficient of
     * its lowest set fractional bit to the point of the mask without that bit, since fractional
     * seeds are 0, and an extra flip adds its delta to its mask's base point.
     */
    private void enumerate(int entry) {
        int mask = entry / stride, extra = entry % stride - 1, base = entry * dimensions;
        if (buckets != null) {
            if (extra < 0) {
                // mask & mask - 1 clears the lowest set bit; mask 6 builds on mask 4 by adding
                // fractional[1].
                int previous = (mask & mask - 1) * dimensions;
                int added = mask == 0 ? -1 : fractional[Integer.numberOfTrailingZeros(mask)];
                for (int r = 0; r < dimensions; r++) {
                    scalar();
                    points[mask * dimensions + r] = added < 0 ? 0 : points[previous + r] + coefficients[added][r];
                }
            }
            // Pushes the entry onto the head of its bucket chain; order keeps the link to the
            // former head, -1 when the bucket was empty.
            int bucket = signature(entry);
            order[entry] = buckets[bucket] - 1;
            buckets[bucket] = entry + 1; // Bucket heads are stored one-based so that zero means empty.
            return;
        }
        // With stride 4, entry 9 (mask 2, extra 0) builds on entry 8, and entry 12 (mask 3) builds
        // on entry 8 for mask 2.
        int previous = extra >= 0 ? (entry - extra - 1) * dimensions : (mask & mask - 1) * stride * dimensions;
        int added = mask == 0 ? -1 : fractional[Integer.numberOfTrailingZeros(mask)];
        for (int r = 0; r < dimensions; r++) {
            scalar();
            points[base + r] = extra >= 0 ? points[previous + r] + delta(integral[extra], r)
                    : added < 0 ? 0 : points[previous + r] + coefficients[added][r];
        }
        order[entry] = entry;
    }

    /**
     * Hashes an entry's equality-row values, or for entry -1 the goal values; since those rows
     * must meet goal exactly, a fitting entry can only be in the goal's bucket, and matches sorts
     * out collisions.
     */
    private int signature(int entry) {
        int hash = 1;
        for (int row : equalityRows) {
            scalar();
            hash = 31 * hash + Long.hashCode(entry < 0 ? goal[row] : point(entry, row));
        }
        return hash & buckets.length - 1;
    }

    /**
     * In hash mode the extra flip's delta is added to the stored mask point on each read.
     */
    private long point(int entry, int row) {
        if (buckets == null) return points[entry * dimensions + row];
        int extra = entry % stride - 1;
        return points[entry / stride * dimensions + row]
                + delta(extra < 0 ? -1 : integral[extra], row);
    }

    /**
     * Walks the goal's bucket chain and returns the first entry that fits every row, or -1.
     */
    private int findEquality(int first, int second) {
        for (int entry = buckets[signature(-1)] - 1; entry >= 0; entry = order[entry]) {
            if (matches(entry, first, second)) return entry;
        }
        return -1;
    }

    /**
     * On a node's first visit it takes per-row minima and maxima, over every entry of a leaf but
     * only about LEAF_SIZE samples otherwise, splits the range at its middle along the row with
     * the widest sampled spread, and pushes the node back under its children. On the second visit
     * the minimum becomes the exact minimum of the children's minima.
     */
    private void build(Node node) {
        if (node.left != null) {
            for (int r = 0; r < dimensions; r++) {
                scan();
                node.minimum[r] = Math.min(node.left.minimum[r], node.right.minimum[r]);
            }
            return;
        }
        long[] maximum = new long[dimensions];
        int base = order[node.from] * dimensions;
        for (int r = 0; r < dimensions; r++) scan();
        System.arraycopy(points, base, node.minimum, 0, dimensions);
        System.arraycopy(node.minimum, 0, maximum, 0, dimensions);
        boolean leaf = node.to - node.from <= LEAF_SIZE;
        // This local stride is a sampling step, not the entry stride field.
        int stride = leaf ? 1 : Math.max(1, (node.to - node.from) / LEAF_SIZE);
        for (int i = node.from + 1; i < node.to; i += stride) for (int r = 0; r < dimensions; r++) {
            scan();
            long value = points[order[i] * dimensions + r];
            node.minimum[r] = Math.min(node.minimum[r], value);
            maximum[r] = Math.max(maximum[r], value);
        }
        if (leaf) return;
        int axis = 0;
        for (int r = 1; r < dimensions; r++) {
            scalar();
            if (maximum[r] - node.minimum[r] > maximum[axis] - node.minimum[axis]) axis = r;
        }
        int middle = node.from + node.to >>> 1;
        partition(node.from, node.to, middle, axis);
        node.left = new Node(node.from, middle, dimensions);
        node.right = new Node(middle, node.to, dimensions);
        // Pushing the node below its children revisits it only after both are built; left is
        // pushed last so it is built first.
        building.addLast(node);
        building.addLast(node.right);
        building.addLast(node.left);
    }

    /**
     * Quickselect with a three-way split: afterwards no entry in order[from, middle) exceeds any
     * in order[middle, to) on the given row. Each round keeps [from, less) below the pivot, [less,
     * greater) equal and [greater, to) above, then narrows to the part holding middle or stops
     * when middle is in the equal part.
     */
    private void partition(int from, int to, int middle, int dimension) {
        while (to - from > 1) {
            long pivot = points[order[from + to >>> 1] * dimensions + dimension];
            int less = from, cursor = from, greater = to;
            while (cursor < greater) {
                scan();
                long value = points[order[cursor] * dimensions + dimension];
                if (value < pivot) swap(cursor++, less++);
                else if (value > pivot) swap(cursor, --greater);
                else cursor++;
            }
            if (middle < less) to = less;
            else if (middle < greater) return;
            else from = greater;
        }
    }

    private void swap(int a, int b) {
        int value = order[a];
        order[a] = order[b];
        order[b] = value;
    }

    /**
     * Depth-first search for the first fitting entry, skipping a subtree once its minimum exceeds
     * goal in some row, since no point inside can fit.
     */
    private int find(Node node, int first, int second) {
        for (int r = 0; r < dimensions; r++) {
            scan();
            if (node.minimum[r] > goal[r]) return -1;
        }
        if (node.left != null) {
            int hit = find(node.left, first, second);
            return hit >= 0 ? hit : find(node.right, first, second);
        }
        for (int i = node.from; i < node.to; i++) {
            if (matches(order[i], first, second)) return order[i];
        }
        return -1;
    }

    private boolean matches(int entry, int first, int second) {
        scan();
        int extra = entry % stride - 1;
        // An extra flip of a coordinate the query already flips would undo it, so such entries
        // never match; in priced mode the queue also decides which extra flips are allowed.
        if (extra >= 0 && (integral[extra] == first || integral[extra] == second)) return false;
        if (extra >= 0 && priced != null && !priced.permits(extra)) return false;
        for (int r = 0; r < dimensions; r++) {
            scan();
            // Hash mode also charges the addition done inside point.
            if (buckets != null) scalar();
            if (point(entry, r) > goal[r]) return false;
        }
        return true;
    }

    /**
     * Exact check: each value within its bounds and each row's sum over coordinates with value 1
     * at most its upper limit.
     */
    private boolean valid(BigInteger[] value) {
        for (int i = 0; i < value.length; i++) {
            scan();
            if (value[i].compareTo(lower[i]) < 0 || value[i].compareTo(upper[i]) > 0) return false;
        }
        for (ExactLinearProgram.Constraint row : rows) {
            BigInteger sum = BigInteger.ZERO;
            for (Map.Entry<Integer, BigInteger> term : row.terms().entrySet()) {
                scan();
                integer(sum, term.getValue());
                if (value[term.getKey()].signum() != 0) sum = sum.add(term.getValue());
            }
            if (sum.compareTo(row.upper()) > 0) return false;
        }
        return true;
    }

    /**
     * Every budget charge first calls check, so the allowance is enforced at each unit of work.
     */
    private void scan() {
        check();
        budget.operation(PlanningBudget.Operation.SCAN, 0);
    }

    private void scalar() {
        check();
        budget.operation(PlanningBudget.Operation.INTEGER, 63);
    }

    private void integer(BigInteger a, BigInteger b) {
        check();
        budget.operation(PlanningBudget.Operation.INTEGER, Math.max(a.bitLength(), b.bitLength()));
    }

    /**
     * Throws Stop once earlier steps plus the current step reach the allowance.
     */
    private void check() {
        if (work + budget.threadWork() - visitStarted >= allowance) throw new Stop();
    }

    /**
     * Marks the search complete, records the outcome with its counters, and returns true so
     * callers can return it directly.
     */
    private boolean finish(String detail) {
        complete = true;
        budget.note("count_lp_proximity",
                detail + "; states=" + states + "; fractional=" + fractional.length
                        + "; neighborhood=" + (priced == null ? "three_changes"
                        : "priced_five_changes") + "; pending_peak=" + (priced == null ? 0
                        : priced.peak()) + "; index=" + (buckets == null
                        ? "dominance" : "equality") + "; phase=" + phase
                        + "; queries=" + queries + "; work=" + (work
                        + budget.threadWork() - visitStarted));
        return true;
    }

    boolean complete() {
        return complete;
    }

    /**
     * A copy of the witness, or null if none was found.
     */
    BigInteger[] counts() {
        return counts == null ? null : counts.clone();
    }

    @Override
    public void close() {
        complete = true;
        if (priced != null) priced.close();
        building.clear();
        root = null;
        budget.release(memory);
        memory = 0;
    }
}
