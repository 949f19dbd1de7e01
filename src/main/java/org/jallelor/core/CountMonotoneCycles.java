/*
 * Derives combined cuts from cycles among constraints that each have exactly one negatively
 * weighted variable. Each variable is matched to the shortest source row in which it is the only
 * negative term. An edge runs from that variable to every positively weighted variable that also
 * has a matched row. Strongly connected components of this graph, found with two iterative
 * depth-first passes, are eliminated variable by variable, scaling row pairs so one variable's
 * coefficients cancel. Each row built from at least two source rows becomes a cut, divided by the
 * gcd of its coefficients with its bound rounded down. Every step calls check, so a stop request
 * ends the work and keeps the cuts found so far.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

final class CountMonotoneCycles
{
    /**
     * Working row during elimination; parents maps each source row index to the multiplier it was
     * scaled by, so the row always equals the sum of those scaled source rows.
     */
    private record Row(Map<Integer, BigInteger> terms, BigInteger upper,
                       Map<Integer, BigInteger> parents)
    {
    }

    /**
     * Thrown by check to unwind from any depth; suppression and the stack trace are disabled, so
     * throwing it stays cheap.
     */
    private static final class Stop extends RuntimeException
    {
        private Stop ()
        {
            super (null, null, false, false);
        }
    }

    private final List<ExactLinearProgram.Constraint> source;
    private final int variables;
    private final Runnable charge;
    private final BooleanSupplier stopped;
    /**
     * Cuts collected so far, capped at 64 by the loops in compile.
     */
    private final List<CountLpLearning.Cut> result = new ArrayList<>();

    private CountMonotoneCycles (List<ExactLinearProgram.Constraint> source, int variables,
                                 Runnable charge, BooleanSupplier stopped)
    {
        this.source = source;
        this.variables = variables;
        this.charge = charge;
        this.stopped = stopped;
    }

    /**
     * A Stop leaves result holding whatever was added before it, so a stopped run returns a
     * partial list.
     */
    static List<CountLpLearning.Cut> compile (List<ExactLinearProgram.Constraint> source, int variables,
                                              Runnable charge, BooleanSupplier stopped)
    {
        var compilation = new CountMonotoneCycles (source, variables, charge, stopped);
        try
        {
            compilation.compile ();
        }
        catch (Stop _)
        {
        }
        return List.copyOf (compilation.result);
    }

    private void check ()
    {
        if (stopped.getAsBoolean ())
            throw new Stop ();
        // One unit of work is charged only after the stop flag was found unset.
        charge.run ();
    }

    private BigInteger multiply (BigInteger a, BigInteger b)
    {
        // Work is charged per 64-bit word of the operands, e.g. 100-bit and 30-bit factors give 1
        // + 130 / 64 = 3 checks.
        long units = 1L + ((long) a.bitLength () + b.bitLength ()) / Long.SIZE;
        for (long i = 0; i < units; i++)
            check ();
        return a.multiply (b);
    }

    private void compile ()
    {
        // chosen[v] holds the index of the source row where v is the only negative term, or -1 if
        // there is none.
        int[] chosen = new int[variables];
        Arrays.fill (chosen, -1);
        for (int i = 0; i < source.size (); i++)
        {
            check ();
            var row = source.get (i);
            int negative = -1;
            // Rows with fewer than two terms, more than 64, or a bound above 1,024 bits are never
            // matched.
            if (row.terms ().size () < 2 || row.terms ().size () > 64 || row.upper ().bitLength () > 1_024)
                continue;
            for (var term : row.terms ().entrySet ())
            {
                check ();
                // An oversized coefficient disqualifies the whole row, even one already holding a
                // negative.
                if (term.getValue ().bitLength () > 1_024)
                {
                    negative = -1;
                    break;
                }
                if (term.getValue ().signum () >= 0)
                    continue;
                // A second negative term disqualifies the row as well.
                if (negative >= 0)
                {
                    negative = -1;
                    break;
                }
                negative = term.getKey ();
            }
            // The shorter row wins; on equal length the earlier row is kept.
            if (negative >= 0 && (chosen[negative] < 0
                || row.terms ().size () < source.get (chosen[negative]).terms ().size ()))
                chosen[negative] = i;
        }
        var edges = new ArrayList<List<Integer>> ();
        var reverse = new ArrayList<List<Integer>> ();
        for (int i = 0; i < variables; i++)
        {
            check ();
            edges.add (new ArrayList<> ());
            reverse.add (new ArrayList<> ());
        }
        for (int i = 0; i < variables; i++)
        {
            if (chosen[i] < 0)
                continue;
            for (var term : source.get (chosen[i]).terms ().entrySet ())
            {
                check ();
                // Only variables with their own matched row become targets, so every node on a
                // cycle has a row to eliminate with.
                if (term.getValue ().signum () > 0 && chosen[term.getKey ()] >= 0)
                {
                    edges.get (i).add (term.getKey ());
                    reverse.get (term.getKey ()).add (i);
                }
            }
        }
        var seen = new BitSet (variables);
        var order = new ArrayList<Integer> ();
        var stack = new ArrayDeque<Integer> ();
        // cursor[v] is the next neighbour of v to visit, letting the explicit stack resume a node
        // without recursion.
        int[] cursor = new int[variables];
        for (int root = 0; root < variables; root++)
        {
            check ();
            if (seen.get (root))
                continue;
            seen.set (root);
            stack.push (root);
            while (!stack.isEmpty ())
            {
                check ();
                int at = stack.peek ();
                var next = edges.get (at);
                if (cursor[at] < next.size ())
                {
                    int to = next.get (cursor[at]++);
                    if (!seen.get (to))
                    {
                        seen.set (to);
                        stack.push (to);
                    }
                }
                else
                {
                    stack.pop ();
                    // A node is appended once all its neighbours are done, so order ends with the
                    // roots of the first pass.
                    order.add (at);
                }
            }
        }
        seen.clear ();
        // Strongly connected components on the reverse graph, in decreasing finish order
        for (int position = order.size () - 1; position >= 0 && result.size () < 64; position--)
        {
            check ();
            // Each tree found here, taken in decreasing finish order on the reverse graph, is
            // exactly one strongly connected component.
            int root = order.get (position);
            if (seen.get (root))
                continue;
            var component = new ArrayList<Integer> ();
            seen.set (root);
            stack.push (root);
            while (!stack.isEmpty ())
            {
                check ();
                int at = stack.pop ();
                component.add (at);
                for (int to : reverse.get (at))
                {
                    check ();
                    if (!seen.get (to))
                    {
                        seen.set (to);
                        stack.push (to);
                    }
                }
            }
            // Singletons cannot close a cycle, and components above 24 variables are skipped.
            if (component.size () < 2 || component.size () > 24)
                continue;
            Collections.sort (component);
            var rows = new ArrayList<Row> ();
            for (int variable : component)
            {
                check ();
                int id = chosen[variable];
                var original = source.get (id);
                // Every row starts as its own source row with multiplier 1.
                rows.add (new Row (original.terms (), original.upper (), Map.of (id, BigInteger.ONE)));
            }
            boolean admitted = true;
            // Components are eliminated in ascending variable order, each variable using the row
            // currently at its own position.
            for (int pivot = 0; pivot < component.size () && admitted; pivot++)
            {
                int variable = component.get (pivot);
                var eliminating = rows.get (pivot);
                var coefficient = eliminating.terms ().getOrDefault (variable, BigInteger.ZERO);
                // Earlier combinations may have changed this row, so a variable whose coefficient
                // is no longer negative is not eliminated.
                if (coefficient.signum () >= 0)
                    continue;
                for (int i = 0; i < rows.size (); i++)
                {
                    if (i == pivot)
                        continue;
                    check ();
                    var row = rows.get (i);
                    var positive = row.terms ().getOrDefault (variable, BigInteger.ZERO);
                    if (positive.signum () <= 0)
                        continue;
                    // For example a coefficient of 4 in row i and -6 in the pivot row gives gcd 2,
                    // so row i is scaled by 3 and the pivot by 2, and 12 - 12 cancels the
                    // variable.
                    var next = combine (row, eliminating, positive, coefficient);
                    if (next == null)
                    {
                        // One failed combination drops the whole component, including rows already
                        // combined.
                        admitted = false;
                        break;
                    }
                    rows.set (i, next);
                }
            }
            if (!admitted)
                continue;
            for (var row : rows)
            {
                check ();
                // A single parent means the row is an unmodified source row and adds nothing new.
                if (row.parents ().size () < 2 || result.size () >= 64)
                    continue;
                var divisor = BigInteger.ZERO;
                for (var value : row.terms ().values ())
                {
                    check ();
                    divisor = divisor.gcd (value);
                }
                // Every term cancelled, so the gcd is zero; dividing by one keeps the bound
                // unchanged.
                if (divisor.signum () == 0)
                    divisor = BigInteger.ONE;
                var scale = divisor;
                var terms = new LinkedHashMap<Integer, BigInteger> ();
                row.terms ().forEach ((key, amount) ->
                {
                    check ();
                    terms.put (key, amount.divide (scale));
                });
                // Floor division of the bound
                var qr = row.upper ().divideAndRemainder (scale);
                // For a bound of -7 and scale 2 the quotient is -3 with remainder -1, giving -4.
                var upper = qr[1].signum () < 0 ? qr[0].subtract (BigInteger.ONE) : qr[0];
                result.add (new CountLpLearning.Cut (new ExactLinearProgram.Constraint (terms, upper),
                                                     row.parents (), scale));
            }
        }
    }

    /**
     * Scales left by -negative / g and right by positive / g, g being their gcd; both factors are
     * positive, so the direction of the inequality is kept. Returns null when the result has more
     * than 128 terms or any value above 2,048 bits.
     */
    private Row combine (Row left, Row right, BigInteger positive, BigInteger negative)
    {
        var gcd = positive.gcd (negative);
        var lm = negative.negate ().divide (gcd);
        var rm = positive.divide (gcd);
        var terms = new TreeMap<Integer, BigInteger> ();
        var parents = new TreeMap<Integer, BigInteger> ();
        for (var e : left.terms ().entrySet ())
        {
            check ();
            terms.put (e.getKey (), multiply (e.getValue (), lm));
        }
        for (var e : right.terms ().entrySet ())
        {
            check ();
            terms.merge (e.getKey (), multiply (e.getValue (), rm), BigInteger::add);
        }
        // Dropping zero entries removes the eliminated variable and any other coefficient that
        // cancelled.
        terms.values ().removeIf (value -> value.signum () == 0);
        if (terms.size () > 128)
            return null;
        var upper = multiply (left.upper (), lm).add (multiply (right.upper (), rm));
        for (var e : left.parents ().entrySet ())
        {
            check ();
            parents.put (e.getKey (), multiply (e.getValue (), lm));
        }
        for (var e : right.parents ().entrySet ())
        {
            check ();
            parents.merge (e.getKey (), multiply (e.getValue (), rm), BigInteger::add);
        }
        if (upper.bitLength () > 2_048)
            return null;
        for (var value : terms.values ())
        {
            check ();
            if (value.bitLength () > 2_048)
                return null;
        }
        for (var value : parents.values ())
        {
            check ();
            if (value.bitLength () > 2_048)
                return null;
        }
        // Dividing terms, bound and multipliers by their common gcd keeps the row equal to the
        // scaled sum of its parents; for instance 6x + 4y <= 10 with multipliers 2 and 4 becomes
        // 3x + 2y <= 5 with 1 and 2.
        var common = upper.abs ();
        for (var value : terms.values ())
        {
            check ();
            common = common.gcd (value);
        }
        for (var value : parents.values ())
        {
            check ();
            common = common.gcd (value);
        }
        if (common.compareTo (BigInteger.ONE) > 0)
        {
            var divisor = common;
            terms.replaceAll ((key, amount) ->
            {
                check ();
                return amount.divide (divisor);
            });
            parents.replaceAll ((key, amount) ->
            {
                check ();
                return amount.divide (divisor);
            });
            upper = upper.divide (divisor);
        }
        return new Row (terms, upper, parents);
    }
}
