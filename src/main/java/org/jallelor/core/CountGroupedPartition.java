/*
 * Searches for integer counts where the free variables form equal-capacity groups, each group's
 * variables are spread one per vector bin, and the bins are filled one at a time from each group's
 * shared stock. create screens the rows cheaply and prepare substitutes lower bounds, finds the
 * group rows and turns the remaining multi-term rows into weighted-sum ranges per bin. step then
 * runs in small resumable increments. For each bin, a subset-sum bitset over power-of-two stock
 * chunks, or a CountDiophantine solver in wide mode, picks how much stock the bin takes. The last
 * bin takes the rest, and the candidate is then checked against every original row. A failed bin
 * or check restarts with rotated bin and group orders, up to four attempts, and all work and
 * memory are charged to the shared PlanningBudget.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Resumable search for a candidate assignment in which equal-capacity groups of
 * variables are split across vector bins, one bin at a time, followed by a
 * verification pass over all original rows.
 */
final class CountGroupedPartition implements CountContinuation {
    /**
     * Upper limit on the largest sum a bitset table may cover, so the parent table holds at most
     * about eight million entries.
     */
    private static final int MAX_RANGE = 1 << 23;
    /**
     * Largest per-variable range, and largest group capacity, accepted outside wide mode.
     */
    static final int MAX_CAPACITY = 64;

    /**
     * Variable ids of one group row, all with the same coefficient and a range equal to capacity,
     * which is the group's total stock.
     */
    private record Group(int[] variables, BigInteger capacity) {}
    /**
     * A piece of one group's stock: quantity units weighing quantity times the group weight, used
     * as a single 0/1 item in the subset-sum table.
     */
    private record Chunk(int group, int quantity, int weight) {}
    /**
     * Thrown without message or stack trace when the rows do not fit this shape or a limit is hit.
     * create turns it into null and step turns it into "range_declined".
     */
    private static final class Declined extends RuntimeException {
        Declined() { super(null, null, false, false); }
    }

    private final List<ExactLinearProgram.Constraint> rows;
    private final List<Group> groups = new ArrayList<>();
    private final List<Bin> bins = new ArrayList<>();
    private final List<Chunk> chunks = new ArrayList<>();
    private final PlanningBudget budget;
    private final BigInteger[] lower, upper;
    private final boolean wide;
    /**
     * Per-group normalized weight, the candidate count per variable, and the stock each group
     * still has to give out.
     */
    private BigInteger[] weights, counts, left;
    /**
     * Bitset of reachable weighted sums for the current bin. Bit s of word w means sum 64*w+s, and
     * it is null between bins.
     */
    private long[] reachable;
    /**
     * In mask mode, the bits each chunk newly made reachable, used in place of parent for
     * recovery.
     */
    private long[][] predecessorMasks;
    /**
     * parent[sum] is one plus the index of the chunk that first reached sum, and 0 means unset.
     * used collects the quantity per group during recovery.
     */
    private int[] parent, used, itemOrder, scalarOrder;
    /**
     * memory is the base reservation, and scalarMemory and tableMemory are the per-bin
     * reservations. prepareUntil bounds work during preparation and is lifted once create
     * succeeds. signatures counts newly reached sums and scalar allocations.
     */
    private long memory, scalarMemory, tableMemory, work, until, maximumWork, prepareUntil, signatures;
    private CountDiophantine scalar;
    /**
     * bin counts bins already filled, and attempt selects the rotation. chunk and word locate the
     * shift in progress, floor and cap bound the searched sum, and selected is a reachable sum in
     * range or -1.
     */
    private int bin, attempt, chunk, word, cap, floor, selected = -1, verifyRow;
    /**
     * complement means the table searches the stock left over rather than the stock taken.
     */
    private boolean complete, paused, complement, verifying;

    static CountGroupedPartition create(List<ExactLinearProgram.Constraint> rows, BigInteger[] minimum, BigInteger[] maximum, PlanningBudget budget, long quantum) {
        return create(rows, minimum, maximum, budget, quantum, false, false);
    }

    static CountGroupedPartition createMultiway(List<ExactLinearProgram.Constraint> rows, BigInteger[] minimum, BigInteger[] maximum, PlanningBudget budget, long quantum) {
        return create(rows, minimum, maximum, budget, quantum, true, false);
    }

    static CountGroupedPartition createWide(List<ExactLinearProgram.Constraint> rows, BigInteger[] minimum, BigInteger[] maximum, PlanningBudget budget, long quantum) {
        return create(rows, minimum, maximum, budget, quantum, true, true);
    }

    private static CountGroupedPartition create(List<ExactLinearProgram.Constraint> rows, BigInteger[] minimum, BigInteger[] maximum, PlanningBudget budget, long quantum, boolean multiway, boolean wide) {
        // Cheap shape screen before reserving anything: 4 to 512 variables, at most 2048 rows, and
        // enough remaining budget work.
        if (minimum.length < 4 || minimum.length > 512 || minimum.length != maximum.length || rows.size() > 2048 || quantum <= 0 || budget.remainingWork() < 1 << 15) return null;
        // Outside wide mode every variable range must be at most MAX_CAPACITY.
        for (int i = 0; i < minimum.length; i++) { budget.check(); if (maximum[i] == null || minimum[i].bitLength() > 1024 || maximum[i].bitLength() > 1024 || maximum[i].compareTo(minimum[i]) < 0 || (!wide && maximum[i].subtract(minimum[i]).compareTo(BigInteger.valueOf(MAX_CAPACITY)) > 0)) return null; }
        long entries = 0; int possibleGroups = 0;
        // Counts rows that could be group rows: 2 to 8 terms (3 to 8 for multiway) sharing one
        // positive coefficient. More than 32768 total terms declines.
        for (ExactLinearProgram.Constraint row : rows) { budget.check(); entries += row.terms().size(); if (entries > 1 << 15) return null; if (row.terms().size() >= (multiway ? 3 : 2) && row.terms().size() <= 8) { BigInteger coefficient = row.terms().values().iterator().next(); if (coefficient.signum() > 0 && row.terms().values().stream().allMatch(coefficient::equals)) possibleGroups++; } }
        if (possibleGroups < 2) return null;
        // Base reservation estimate, which must fit within an eighth of the available bytes.
        long bytes = 4096L + 256L * minimum.length + 192L * rows.size() + 256L * entries;
        if (bytes > budget.availableBytes() / 8 || !budget.tryReserve(bytes)) return null;
        CountGroupedPartition result = new CountGroupedPartition(rows, minimum, maximum, budget, bytes, quantum, wide);
        try {
            result.prepare();
            // Multiway needs at least three bins. Wide mode needs at most 256 groups and at least
            // one group whose capacity exceeds MAX_CAPACITY.
            if ((multiway && result.bins.size() < 3) || (wide && (result.groups.size() > 256 || result.groups.stream().noneMatch(g -> g.capacity.compareTo(BigInteger.valueOf(MAX_CAPACITY)) > 0)))) throw new Declined();
            // Lifting prepareUntil stops charge and integer from declining during the search,
            // which is then limited only by maximumWork.
            result.prepareUntil = Long.MAX_VALUE;
            result.until = CountContinuation.deadline(result.work, quantum, budget);
            return result;
        } catch (Declined rejected) { result.close(); return null;
        } catch (RuntimeException | Error failure) { result.close(); throw failure; }
    }

    private CountGroupedPartition(List<ExactLinearProgram.Constraint> rows, BigInteger[] minimum, BigInteger[] maximum, PlanningBudget budget, long bytes, long quantum, boolean wide) {
        this.rows = List.copyOf(rows); lower = minimum.clone(); upper = maximum.clone(); this.budget = budget; this.wide = wide; memory = bytes;
        maximumWork = Math.min(1L << 22, budget.remainingWork() / 8);
        // Preparation may spend at most 32768 units, or an eighth of the local limit if that is
        // smaller.
        prepareUntil = Math.min(1L << 15, maximumWork / 8);
        until = quantum;
    }

    private void prepare() {
        List<ExactLinearProgram.Constraint> reduced = new ArrayList<>();
        int[] owner = new int[lower.length]; Arrays.fill(owner, -1);
        for (int i = 0; i < lower.length; i++) { charge(); if (upper[i] == null || lower[i].bitLength() > 1024 || upper[i].bitLength() > 1024 || lower[i].compareTo(upper[i]) > 0) throw new Declined(); }
        for (ExactLinearProgram.Constraint row : rows) { charge(); if (row.upper().bitLength() > 1024) throw new Declined();
            BigInteger bound = row.upper(); TreeMap<Integer, BigInteger> terms = new TreeMap<>();
            for (var term : row.terms().entrySet()) { charge(); int id = term.getKey(); BigInteger coefficient = term.getValue();
                if (id < 0 || id >= lower.length || coefficient.bitLength() > 1024) throw new Declined();
                // Substitutes each variable's lower bound so rows bound offsets from 0, and drops
                // fixed variables and zero coefficients. For example, 2x+3y ≤ 20 with x≥1 and y
                // fixed at 4 becomes 2x' ≤ 6.
                integer(coefficient, lower[id], bound); bound = bound.subtract(coefficient.multiply(lower[id])); if (!lower[id].equals(upper[id]) && coefficient.signum() != 0) terms.put(id, coefficient); }
            // A row left with no terms only checks feasibility. A negative remaining bound means
            // it can never hold.
            if (terms.isEmpty()) { if (bound.signum() < 0) throw new Declined(); continue; }
            reduced.add(new ExactLinearProgram.Constraint(terms, bound));
        }
        // Identify independent equal-budget groups before using any row as a
        // vector bin.
        for (ExactLinearProgram.Constraint row : reduced) { charge(); if (row.terms().size() < 2 || row.terms().size() > 8) continue;
            BigInteger coefficient = row.terms().values().iterator().next(); if (coefficient.signum() <= 0 || row.upper().signum() < 0) continue;
            // Capacity is floor(bound/coefficient). For example, 3a+3b+3c ≤ 10 gives capacity 3.
            BigInteger capacity = row.upper().divide(coefficient); if (capacity.signum() <= 0 || (!wide && capacity.compareTo(BigInteger.valueOf(MAX_CAPACITY)) > 0)) continue; boolean valid = true;
            // A group row must not share variables with an earlier group, must use one
            // coefficient, and needs every member's range equal to the capacity.
            for (var term : row.terms().entrySet()) { charge(); int id = term.getKey(); valid &= owner[id] < 0 && term.getValue().equals(coefficient) && upper[id].subtract(lower[id]).equals(capacity); }
            if (!valid) continue;
            Group group = new Group(row.terms().keySet().stream().mapToInt(Integer::intValue).toArray(), capacity);
            for (int id : group.variables) owner[id] = groups.size(); groups.add(group); }
        if (groups.size() < 2) throw new Declined();
        // Every free variable must belong to some group, since only group stock is allocated.
        for (int i = 0; i < lower.length; i++) { charge(); if (!lower[i].equals(upper[i]) && owner[i] < 0) throw new Declined(); }
        for (ExactLinearProgram.Constraint row : reduced) { charge(); if (row.terms().size() == 1) continue; int first = owner[row.terms().keySet().iterator().next()];
            // A row with one coefficient covering exactly one group's variables, such as a
            // repeated group row, adds no bin and is skipped.
            boolean uniformGroup = row.terms().size() == groups.get(first).variables.length;
            BigInteger coefficient = row.terms().values().iterator().next(), gcd = BigInteger.ZERO;
            // All signs in a bin row must match, and the gcd is taken over the absolute
            // coefficients so the vector can be normalized.
            for (var term : row.terms().entrySet()) { charge(); uniformGroup &= owner[term.getKey()] == first && term.getValue().equals(coefficient); if (term.getValue().signum() != coefficient.signum()) throw new Declined(); integer(gcd, term.getValue()); gcd = gcd.gcd(term.getValue().abs()); }
            if (uniformGroup) continue;
            // Any other row must take exactly one variable from each group, and that row becomes a
            // bin.
            if (row.terms().size() != groups.size()) throw new Declined();
            TreeMap<Integer, BigInteger> vector = new TreeMap<>(); BitSet occupied = new BitSet(groups.size());
            for (var term : row.terms().entrySet()) { charge(); int g = owner[term.getKey()]; if (occupied.get(g)) throw new Declined(); occupied.set(g); integer(term.getValue(), gcd); vector.put(term.getKey(), term.getValue().abs().divide(gcd)); }
            // Rows with the same normalized vector share one bin and tighten its range.
            Bin target = null; for (Bin candidate : bins) if (candidate.vector.equals(vector)) { target = candidate; break; } if (target == null) bins.add(target = new Bin(vector));
            BigInteger quotient = floorDiv(row.upper(), gcd);
            // A positive row gives sum ≤ floor(upper/gcd). A negative row gives sum ≥
            // -floor(upper/gcd), the ceiling of -upper/gcd. For example, with upper -7 and gcd 2,
            // floorDiv gives -4 and the low bound becomes 4.
            if (coefficient.signum() > 0) target.high = target.high == null ? quotient : target.high.min(quotient); else target.low = target.low.max(quotient.negate());
        }
        if (bins.size() < 2 || bins.size() > 8) throw new Declined();
        weights = new BigInteger[groups.size()];
        BitSet seen = new BitSet(lower.length);
        // Records each bin's variable for every group and rejects any variable used in two bins.
        // The weight of a group must be the same in every bin.
        for (Bin target : bins) { target.variables = new int[groups.size()]; for (var term : target.vector.entrySet()) { charge(); int id = term.getKey(), g = owner[id]; if (seen.get(id)) throw new Declined(); seen.set(id); target.variables[g] = id;
                if (weights[g] == null) weights[g] = term.getValue(); else if (!weights[g].equals(term.getValue())) throw new Declined(); } }
        // With one variable per bin, no reuse and group size equal to the bin count, each group
        // variable lies in exactly one bin.
        for (int g = 0; g < groups.size(); g++) { charge(); if (groups.get(g).variables.length != bins.size()) throw new Declined(); }
        Integer[] order = new Integer[groups.size()]; for (int g = 0; g < order.length; g++) { charge(); order[g] = g; }
        // Groups are ordered by weight, then by capacity, and this order is rotated on later
        // attempts.
        Arrays.sort(order, (x, y) -> { charge(); integer(weights[x], weights[y]); int cmp = weights[x].compareTo(weights[y]); return cmp != 0 ? cmp : groups.get(x).capacity.compareTo(groups.get(y).capacity); });
        itemOrder = Arrays.stream(order).mapToInt(Integer::intValue).toArray();
        // Bins are ordered by low, then high, with unbounded highs last.
        bins.sort((x, y) -> { charge(); integer(x.low, y.low); int cmp = x.low.compareTo(y.low); if (cmp != 0) return cmp; if (x.high != null && y.high != null) { integer(x.high, y.high); return x.high.compareTo(y.high); } return x.high == y.high ? 0 : x.high == null ? 1 : -1; });
        left = new BigInteger[groups.size()]; used = new int[groups.size()]; restart();
    }

    @Override public boolean step() {
        // Pausing or completion returns true at once. The local limit ends the search, and the
        // quantum deadline pauses it until resume.
        if (complete || paused) return true; budget.checkpoint();
        if (work >= maximumWork) return finish("local_limit");
        if (work >= until) { paused = true; return true; }
        try { charge();
            // Verification checks one original row per step on the final counts. A violation
            // starts the next attempt.
            if (verifying) { if (verifyRow == rows.size()) return finish("verified_candidate");
                ExactLinearProgram.Constraint row = rows.get(verifyRow++); BigInteger sum = BigInteger.ZERO;
                for (var term : row.terms().entrySet()) { charge(); integer(term.getValue(), counts[term.getKey()], sum); sum = sum.add(term.getValue().multiply(counts[term.getKey()])); }
                if (sum.compareTo(row.upper()) > 0) retry(); return complete; }
            if (scalar != null) { stepScalar(); return complete; }
            if (reachable == null) { beginBin(); return complete; }
            if (selected >= 0) { recover(); return complete; }
            // All chunks are processed and no sum in [floor, cap] appeared, so this decomposition
            // fails.
            if (chunk == chunks.size()) { retry(); return complete; }
            Chunk item = chunks.get(chunk);
            // Moving to the next chunk resets word to the top, because each chunk's shift runs
            // from the highest word down.
            if (word < 0) { chunk++; word = reachable.length - 1; return false; }
            // Shift the reachable-sum bitset by the chunk weight, one word per step.
            int source = word - (item.weight >>> 6), bits = item.weight & 63;
            long moved = source < 0 ? 0 : reachable[source] << bits;
            if (bits != 0 && source > 0) moved |= reachable[source - 1] >>> (64 - bits);
            // The top-word mask keeps only sums up to cap. For example, with cap 70 it keeps bits
            // 0..6 of word 1, which are sums 64..70. added holds only sums reached for the first
            // time.
            if (word == reachable.length - 1) moved &= -1L >>> (63 - (cap & 63)); long added = moved & ~reachable[word]; reachable[word] |= moved;
            // eligible drops bits below floor. Words under floor's word contribute nothing, and
            // floor's own word is masked from bit floor&63 upward.
            if (predecessorMasks != null) { predecessorMasks[chunk][word] = added; signatures += Long.bitCount(added); long eligible = word < (floor >>> 6) ? 0 : word == (floor >>> 6) ? added & (-1L << (floor & 63)) : added; if (selected < 0 && eligible != 0) selected = (word << 6) + Long.numberOfTrailingZeros(eligible); word--; return false; }
            // Each newly reached sum records its chunk. Its predecessor, sum minus the chunk
            // weight, was reached by an earlier chunk, so recovery walks down through distinct
            // chunks.
            for (; added != 0; added &= added - 1) { charge(); int sum = (word << 6) + Long.numberOfTrailingZeros(added); parent[sum] = chunk + 1; signatures++; if (sum >= floor && selected < 0) selected = sum; } word--; return false;
        } catch (Declined rejected) { return finish("range_declined"); }
    }

    /**
     * The bin filled at position bin is rotated by attempt, so each retry fills the bins in a
     * different order.
     */
    private void beginBin() { Bin target = bins.get((bin + attempt) % bins.size());
        // The last bin takes all remaining stock without a search, and then the full candidate is
        // verified.
        if (bin == bins.size() - 1) { for (int g = 0; g < groups.size(); g++) { charge(); counts[target.variables[g]] = lower[target.variables[g]].add(left[g]); } verifying = true; verifyRow = 0; return; }
        BigInteger total = BigInteger.ZERO; for (int g = 0; g < groups.size(); g++) { charge(); integer(total, weights[g]); total = total.add(weights[g].multiply(left[g])); }
        BigInteger lo = target.low, hi = target.high == null ? total : target.high.min(total), otherLow = BigInteger.ZERO, otherHigh = BigInteger.ZERO;
        for (int k = bin + 1; k < bins.size(); k++) { charge(); Bin next = bins.get((k + attempt) % bins.size()); otherLow = otherLow.add(next.low); otherHigh = otherHigh.add(next.high == null ? total : next.high); }
        // This bin's sum must leave the other bins feasible: at least total minus their highs and
        // at most total minus their lows, with an unbounded high counting as total.
        lo = lo.max(total.subtract(otherHigh)); hi = hi.min(total.subtract(otherLow)); if (lo.compareTo(hi) > 0) { retry(); return; }
        if (wide) { beginScalar(lo, hi); return; }
        // When total-lo < hi, the leftover sum in [total-hi, total-lo] is searched instead because
        // its upper end is smaller. For example, total 100 with range [80,95] searches [5,20].
        complement = total.subtract(lo).compareTo(hi) < 0; if (complement) { BigInteger saved = lo; lo = total.subtract(hi); hi = total.subtract(saved); }
        if (hi.compareTo(BigInteger.valueOf(MAX_RANGE)) > 0) throw new Declined();
        floor = lo.intValueExact(); cap = hi.intValueExact(); chunks.clear();
        // Split each group's remaining stock into power-of-two chunks.
        for (int i = 0; i < groups.size(); i++) { int g = itemOrder[(i + attempt / bins.size()) % groups.size()], remaining = left[g].intValueExact(), size = 1;
            while (remaining > 0) { charge(); int take = Math.min(size, remaining); remaining -= take; BigInteger weight = weights[g].multiply(BigInteger.valueOf(take));
                // A chunk heavier than cap is never added.
                if (weight.compareTo(BigInteger.valueOf(cap)) <= 0) chunks.add(new Chunk(g, take, weight.intValueExact())); size *= 2; } }
        int words = (cap >>> 6) + 1;
        long maskBytes = 128L + 8L * words + chunks.size() * (32L + 8L * words);
        // Predecessor masks replace the int parent table only for at least 32 groups, a cap of at
        // least 65536 and a mask footprint within a quarter of the available bytes.
        boolean masks = groups.size() >= 32 && cap >= 65536 && maskBytes <= budget.availableBytes() / 4;
        long bytes = masks ? maskBytes : 64L + 4L * (cap + 1L) + 8L * words;
        if (bytes > budget.availableBytes() / 4 || !budget.tryReserve(bytes)) throw new Declined(); tableMemory = bytes;
        if (masks) predecessorMasks = new long[chunks.size()][words]; else parent = new int[cap + 1];
        // Only sum 0 starts reachable. When floor is 0, the empty allocation is selected at once.
        reachable = new long[words]; reachable[0] = 1; chunk = 0; word = reachable.length - 1; selected = floor == 0 ? 0 : -1; }

    private void recover() { Arrays.fill(used, 0);
        for (int sum = selected; sum > 0;) { charge(); int id;
            // Without parents, the chunk for a sum is the only one whose mask holds that bit,
            // since each sum is marked as added once. The search goes down from the current chunk.
            if (predecessorMasks == null) id = parent[sum] - 1; else for (id = Math.min(chunk, chunks.size() - 1); id >= 0 && (predecessorMasks[id][sum >>> 6] & (1L << (sum & 63))) == 0; id--) charge();
            if (id < 0 || id >= chunks.size()) throw new IllegalStateException("Invalid grouped partition predecessor");
            Chunk item = chunks.get(id); used[item.group] += item.quantity; sum -= item.weight; }
        Bin target = bins.get((bin + attempt) % bins.size());
        // In complement mode the selected sum is the stock kept back, so the bin takes remaining
        // minus used.
        for (int g = 0; g < groups.size(); g++) { charge(); int remaining = left[g].intValueExact(), value = complement ? remaining - used[g] : used[g]; if (value < 0 || value > remaining) throw new IllegalStateException("Reused partition stock");
            counts[target.variables[g]] = lower[target.variables[g]].add(BigInteger.valueOf(value)); left[g] = left[g].subtract(BigInteger.valueOf(value)); }
        clearTable(); bin++; }

    /**
     * Wide mode hands the bin to a solver with each group's allocation bounded in [0, left] and lo
     * ≤ weighted sum ≤ hi, written as two ≤ rows.
     */
    private void beginScalar(BigInteger lo, BigInteger hi) { long bytes = 2048L + 1024L * groups.size(); if (!budget.tryReserve(bytes)) throw new Declined(); scalarMemory = bytes;
        scalarOrder = new int[groups.size()]; BigInteger[] low = new BigInteger[groups.size()], high = new BigInteger[groups.size()]; LinkedHashMap<Integer, BigInteger> positive = new LinkedHashMap<>(), negative = new LinkedHashMap<>();
        for (int i = 0; i < groups.size(); i++) { charge(); int g = itemOrder[(i + attempt / bins.size()) % groups.size()]; scalarOrder[i] = g; low[i] = BigInteger.ZERO; high[i] = left[g]; positive.put(i, weights[g]); negative.put(i, weights[g].negate()); }
        scalar = new CountDiophantine(List.of(new ExactLinearProgram.Constraint(positive, hi), new ExactLinearProgram.Constraint(negative, lo.negate())), low, high, budget, 4096).retained(); }

    private void stepScalar() { long before = budget.threadWork(), previousWork = work;
        // A paused solver resumes with at most 4096 units and never more than the local work left.
        // Null counts mean no allocation fits this bin, and the next attempt starts.
        try { if (!scalar.step()) return; if (scalar.paused()) { scalar.resume(Math.max(1, Math.min(4096, maximumWork - work))); return; } BigInteger[] values = scalar.counts(); if (values == null) { retry(); return; }
            Bin target = bins.get((bin + attempt) % bins.size());
            for (int i = 0; i < values.length; i++) { budget.check(); int g = scalarOrder[i]; if (values[i].signum() < 0 || values[i].compareTo(left[g]) > 0) throw new IllegalStateException("Reused scalar allocation stock"); counts[target.variables[g]] = lower[target.variables[g]].add(values[i]); left[g] = left[g].subtract(values[i]); }
            signatures++; clearTable(); bin++;
        } finally { work = previousWork + budget.threadWork() - before; } }

    /**
     * At most four attempts, numbered 0 to 3, are made before giving up.
     */
    private void retry() { clearTable(); if (++attempt >= 4) { finish("decompositions_unresolved"); return; } restart(); }
    /**
     * Each attempt starts from the lower bounds with every group's full capacity as stock.
     */
    private void restart() { counts = lower.clone(); for (int i = 0; i < left.length; i++) { charge(); left[i] = groups.get(i).capacity; } bin = 0; verifying = false; }
    /**
     * Counts survive only a verified candidate. Every other ending leaves counts() returning null.
     */
    private boolean finish(String reason) { complete = true; paused = false; if (!reason.equals("verified_candidate")) counts = null; budget.note("count_grouped_partition", reason + "; groups=" + groups.size() + "; bins=" + bins.size() + "; attempts=" + Math.min(4, attempt + 1) + "; scalar=" + wide + "; work=" + work); clearTable(); return true; }
    /**
     * Each call costs one unit. During preparation, passing prepareUntil declines.
     */
    private void charge() { if (work >= prepareUntil) throw new Declined(); budget.check(); work++; }
    /**
     * Charges one unit per 64 bits of the widest value, with at least one unit. For example, a
     * 130-bit value costs 3 units.
     */
    private void integer(BigInteger... values) { if (work >= prepareUntil) throw new Declined(); int bits = 0; for (BigInteger value : values) bits = Math.max(bits, value.bitLength()); long units = Math.max(1, (bits + 63L) / 64); budget.charge(units); work += units; }
    /**
     * BigInteger division truncates toward zero, so a negative remainder moves the quotient down
     * by one. For example, -7 divided by 2 gives -4.
     */
    private static BigInteger floorDiv(BigInteger value, BigInteger divisor) { BigInteger[] result = value.divideAndRemainder(divisor); return result[1].signum() < 0 ? result[0].subtract(BigInteger.ONE) : result[0]; }
    /**
     * Zeroing the reserved amounts after release means repeated calls release nothing a second
     * time.
     */
    private void clearTable() { if (scalar != null) { scalar.close(); scalar = null; } scalarOrder = null; budget.release(scalarMemory); scalarMemory = 0; reachable = null; parent = null; predecessorMasks = null; chunks.clear(); budget.release(tableMemory); tableMemory = 0; }

    @Override public boolean paused() { return paused; }
    /**
     * The new deadline is measured from the work done so far.
     */
    @Override public void resume(long quantum) { if (complete) throw new IllegalStateException("Completed partition search"); until = CountContinuation.deadline(work, quantum, budget); paused = false; }
    @Override public BigInteger[] counts() { return complete && counts != null ? counts.clone() : null; }
    /**
     * True only for the same rows and bounds this search was built from.
     */
    @Override public boolean matches(List<ExactLinearProgram.Constraint> other, BigInteger[] minimum, BigInteger[] maximum) { return rows.equals(other) && Arrays.equals(lower, minimum) && Arrays.equals(upper, maximum); }
    @Override public long work() { return work; }
    @Override public long progress() { return signatures; }
    @Override public void close() { clearTable(); budget.release(memory); memory = 0; }

    private static final class Bin {
        /**
         * vector maps each variable id to its normalized weight. The bin's weighted offset sum
         * must lie in [low, high], and a null high means no upper bound.
         */
        final Map<Integer, BigInteger> vector; BigInteger low = BigInteger.ZERO, high; int[] variables; Bin(Map<Integer, BigInteger> vector) { this.vector = vector; }
    }
}
