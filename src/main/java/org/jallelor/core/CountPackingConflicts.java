/*
 * Tracks which copied conflicts are still consistent with the current assignment along a search
 * path, to report a full match or force the last open variable of a conflict. Variables and
 * conflicts are bits in longs: masks holds each conflict's variables and ones those it has at 1.
 * rejectZero and rejectOne invert this per variable, so a single mask clears every conflict an
 * assignment contradicts. create fills eligible for each depth of the existing path, branch
 * derives the next depth, assign narrows one depth in place, and propagate reads it. The reserved
 * memory belongs to the instance until close releases it.
 */
package org.jallelor.core;

final class CountPackingConflicts implements AutoCloseable
{
    private static final int CAPACITY = 64;
    private final PlanningBudget budget;
    private final long[] masks = new long[CAPACITY];
    private final long[] ones = new long[CAPACITY];
    /**
     * Bit c of rejectZero[v] is set when conflict c needs v at 1, so setting v to 0 rules the
     * conflict out; rejectOne is the mirror case. eligible[d] holds the conflicts still possible
     * at depth d.
     */
    private final long[] rejectZero, rejectOne, eligible;
    /**
     * memory is the reserved byte count owned by this instance; hits and forced count detected
     * conflicts and forced variables for the closing note.
     */
    private long memory, hits, forced;
    private int count;

    static CountPackingConflicts create (CountCdcl source, int size, int depth, long seed,
                                         long[] undecided, long[] selected, int[] choices, PlanningBudget budget)
    {
        long bytes = 8_192L + 48L * (size + 1);
        if (depth < 0 || !budget.tryReserve (bytes))
            return null;
        CountPackingConflicts result = null;
        try
        {
            result = new CountPackingConflicts (size, budget, bytes);
            // The reservation now belongs to result, so the finally block releases nothing and
            // close returns it.
            bytes = 0;
            result.count = source.copyBooleanConflicts (size, result.masks, result.ones);
            if (result.count == 0)
                return null;
            for (int c = 0; c < result.count; c++)
            {
                long pending = result.masks[c];
                while (pending != 0)
                {
                    budget.check ();
                    int id = Long.numberOfTrailingZeros (pending);
                    pending &= pending - 1;
                    if ((result.ones[c] & (1L << id)) != 0)
                        result.rejectZero[id] |= 1L << c;
                    else
                        result.rejectOne[id] |= 1L << c;
                }
            }
            // Shifting by 64 would wrap to a shift of 0, so a full width uses all ones explicitly.
            long variables = size == Long.SIZE ? -1 : (1L << size) - 1;
            long all = result.count == Long.SIZE ? -1 : (1L << result.count) - 1;
            long useful = 0;
            for (int d = 0; d <= depth; d++)
            {
                long live = all;
                // Each decided variable removes the conflicts its value at depth d contradicts;
                // the loop ends early once none remain.
                for (long fixed = variables & ~undecided[d]; fixed != 0 && live != 0; fixed &= fixed - 1)
                {
                    budget.check ();
                    int id = Long.numberOfTrailingZeros (fixed);
                    live &= ~((selected[d] & (1L << id)) == 0 ? result.rejectZero[id] : result.rejectOne[id]);
                }
                result.eligible[d] = live;
                // For choice 1, only conflicts that survive the lowest undecided variable taking
                // the opposite of its `seed` value, the branch still to come, count as useful.
                if (choices[d] == 0)
                    useful |= live;
                else if (choices[d] == 1 && undecided[d] != 0)
                {
                    int id = Long.numberOfTrailingZeros (undecided[d]);
                    useful |= live & ~((seed & (1L << id)) != 0 ? result.rejectZero[id] : result.rejectOne[id]);
                }
            }
            // No conflict can matter on this path, so the finally block closes the instance and
            // frees its memory.
            if (useful == 0)
                return null;
            for (int d = 0; d <= depth; d++)
            {
                budget.check ();
                result.eligible[d] &= useful;
            }
            budget.note ("count_packing_conflicts",
                         "retained=" + Long.bitCount (useful) + "; selected=" + result.count);
            var accepted = result;
            // Clearing result keeps the finally block from closing the instance being returned.
            result = null;
            return accepted;
        }
        finally
        {
            if (result != null)
                result.close ();
            budget.release (bytes);
        }
    }

    private CountPackingConflicts (int size, PlanningBudget budget, long memory)
    {
        this.budget = budget;
        this.memory = memory;
        rejectZero = new long[size];
        rejectOne = new long[size];
        eligible = new long[size + 1];
    }

    /**
     * eligible[depth] must already match the assignment at depth, and depth + 1 may not exceed the
     * size given to create.
     */
    void branch (int depth, int variable, boolean value)
    {
        long live = eligible[depth];
        if (live != 0)
            budget.check ();
        eligible[depth + 1] = live
                              & ~(value ? rejectOne[variable] : rejectZero[variable]);
    }

    boolean propagate (int depth, long undecided, long[] forces)
    {
        long pending = eligible[depth];
        while (pending != 0)
        {
            budget.check ();
            int c = Long.numberOfTrailingZeros (pending);
            pending &= pending - 1;
            long remaining = masks[c] & undecided;
            // An eligible conflict has no contradicting decided variable, so when none of its
            // variables is undecided the assignment matches it in full.
            if (remaining == 0)
            {
                hits++;
                return false;
            }
            // A single undecided variable left: it is forced to the non-conflicting value
            if ((remaining & (remaining - 1)) == 0)
            {
                // The conflict wants the other value: if it needs the variable at 1, the bit goes
                // into forces[0].
                forces[(ones[c] & remaining) == 0 ? 1 : 0] |= remaining;
                forced++;
            }
        }
        // A variable forced both ways, including by bits the caller had already put in forces, is
        // a conflict too.
        if ((forces[0] & forces[1]) != 0)
        {
            hits++;
            return false;
        }
        return true;
    }

    /**
     * A bit set in both zero and one is treated as one.
     */
    void assign (int depth, long zero, long one)
    {
        long live = eligible[depth];
        for (long pending = zero | one; pending != 0 && live != 0; pending &= pending - 1)
        {
            budget.check ();
            int id = Long.numberOfTrailingZeros (pending);
            live &= ~((one & (1L << id)) == 0 ? rejectZero[id] : rejectOne[id]);
        }
        eligible[depth] = live;
    }

    @Override
    public void close ()
    {
        // A second close releases zero bytes and adds no note.
        if (memory != 0 && (hits != 0 || forced != 0))
            budget.note ("count_packing_conflicts",
                         "conflicts=" + hits + "; forced=" + forced);
        budget.release (memory);
        memory = 0;
    }
}
