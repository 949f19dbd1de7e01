/*
 * Looks for a contradiction among a short list of recently used constraint rows by adding rows
 * with positive multipliers so that a shared variable cancels, in the manner of Fourier–Motzkin
 * elimination. From each starting row, a beam of at most sixteen combined states grows for up to
 * seven steps. Each new state is divided by the gcd of its coefficients, its bound is rounded
 * down, and it is tested against the variable bounds. The first infeasible state is returned as a
 * cut together with the multipliers of its source rows. Every step charges work, and a stop
 * request ends the search with no cut.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

final class CountCycleElimination {
  private final List<ExactLinearProgram.Constraint> rows;
  private final List<Integer> recent;
  private final BigInteger[] low;
  private final BigInteger[] high;
  private final Runnable charge;
  private final BooleanSupplier stopped;

  /**
   * A combined row. Terms and upper hold the sum, parents maps each source row index to its
   * multiplier, and used is a bit mask of the positions in recent already taken.
   */
  private record State(Map<Integer, BigInteger> terms, BigInteger upper,
      Map<Integer, BigInteger> parents, int used) {}

  @SuppressWarnings("serial")
  private static final class Stop extends RuntimeException {
    private Stop() {super(null, null, false, false);}
  }

  private CountCycleElimination(
      List<ExactLinearProgram.Constraint> rows, List<Integer> recent,
      BigInteger[] low, BigInteger[] high, Runnable charge,
      BooleanSupplier stopped
  ) {
    this.rows = rows;
    this.recent = recent;
    this.low = low;
    this.high = high;
    this.charge = charge;
    this.stopped = stopped;
  }

  static CountLpLearning.Cut find(List<ExactLinearProgram.Constraint> rows,
      List<Integer> recent, BigInteger[] low, BigInteger[] high,
      Runnable charge, BooleanSupplier stopped
  ) {
    // Only three to sixteen recent rows are searched; any other count gives no cut.
    if (recent.size() < 3 || recent.size() > 16) return null;
    try {
      return new CountCycleElimination(
          rows, recent, low, high, charge, stopped).search();
    } catch (Stop ignored) {
      return null;
    }
  }

  private void check() {
    if (stopped.getAsBoolean()) throw new Stop();
    charge.run();
  }

  /**
   * Charges one unit per 64 bits of the operands' combined length before multiplying, so large
   * products cost work in proportion to their size.
   */
  private BigInteger product(BigInteger left, BigInteger right) {
    var units = 1 + ((long) left.bitLength() + right.bitLength()) / 64L;
    for (long index = 0; index < units; index++) check();
    return left.multiply(right);
  }

  private CountLpLearning.Cut search() {
    for (int start = 0; start < recent.size(); start++) {
      check();
      int startRow = recent.get(start);
      var row = rows.get(startRow);
      var base = new State(row.terms(), row.upper(),
          Map.of(startRow, BigInteger.ONE), 1 << start);
      var beam = List.of(base);
      // Up to seven combining steps from each start, so a state joins at most eight rows. With
      // three recent rows there are two steps.
      for (int length = 1; length < Math.min(8, recent.size()); length++) {
        var next = new ArrayList<State>();
        for (var left : beam) for (int index = 0; index < recent.size(); index++) {
          check();
          if ((left.used & (1 << index)) != 0) continue;
          var option = rows.get(recent.get(index));
          for (var pivot : left.terms.entrySet()) {
            check();
            var match = option.terms().get(pivot.getKey());
            // Only a row whose coefficient on this variable has the opposite sign can cancel it.
            if (match == null || match.signum() * pivot.getValue().signum() >= 0) continue;
            var state = combine(left, option, recent.get(index), index,
                pivot.getValue(), match);
            if (state == null) continue;
            var cut = contradicted(state);
            if (cut != null) return cut;
            // Duplicate states are dropped by record equality. Once there are more than sixteen,
            // the state with the most terms is removed.
            if (!next.contains(state)) next.add(state);
            if (next.size() > 16) {
              next.sort(Comparator.comparingInt(value -> value.terms.size()));
              next.remove(next.size() - 1);
            }
          }
        }
        if (next.isEmpty()) break;
        beam = next;
      }
    }
    return null;
  }

  private State combine(State left, ExactLinearProgram.Constraint option,
      int row, int position, BigInteger leftCoefficient, BigInteger rightCoefficient
  ) {
    // The gcd is nonnegative, so both scales are positive and the sum keeps the <= direction. With
    // coefficients 4 and -6 the gcd is 2, the scales are 3 and 2, and 4*3 + (-6)*2 cancels the
    // variable.
    var divisor = leftCoefficient.gcd(rightCoefficient);
    var leftScale = rightCoefficient.abs().divide(divisor);
    var rightScale = leftCoefficient.abs().divide(divisor);
    var terms = new TreeMap<Integer, BigInteger>();
    for (var term : left.terms.entrySet()) {
      check();
      terms.put(term.getKey(), product(term.getValue(), leftScale));
    }
    for (var term : option.terms().entrySet()) {
      check();
      terms.merge(term.getKey(), product(term.getValue(), rightScale), BigInteger::add);
    }
    // A combination is kept only if it has at most sixteen terms and no more terms than the larger
    // of its two rows, and all its numbers fit in 2,048 bits.
    terms.values().removeIf(value -> value.signum() == 0);
    if (terms.size() > 16 || terms.size() > Math.max(
        left.terms.size(), option.terms().size())) return null;
    var upper = product(left.upper, leftScale).add(product(option.upper(), rightScale));
    if (upper.bitLength() > 2_048
        || terms.values().stream().anyMatch(value -> value.bitLength() > 2_048)) return null;
    var parents = new LinkedHashMap<Integer, BigInteger>();
    for (var parent : left.parents.entrySet()) {
      check();
      parents.put(parent.getKey(), product(parent.getValue(), leftScale));
    }
    // Merge adds to an existing multiplier if the same row index appears more than once in recent.
    parents.merge(row, rightScale, BigInteger::add);
    if (parents.values().stream().anyMatch(value -> value.bitLength() > 2_048)) return null;
    return new State(terms, upper, parents, left.used | (1 << position));
  }

  private CountLpLearning.Cut contradicted(State state) {
    // Dividing by the gcd of the coefficients and rounding the bound down tightens the row for
    // integer variables. A row with no terms keeps divisor 1.
    var divisor = BigInteger.ZERO;
    for (var value : state.terms.values()) {
      check();
      divisor = divisor.gcd(value);
    }
    if (divisor.signum() == 0) divisor = BigInteger.ONE;
    var pair = state.upper.divideAndRemainder(divisor);
    // divideAndRemainder truncates toward zero, so a negative remainder moves the quotient down to
    // the floor: upper -3 over divisor 2 gives -1 with remainder -1, hence -2.
    var upper = pair[1].signum() < 0 ? pair[0].subtract(BigInteger.ONE) : pair[0];
    var terms = new TreeMap<Integer, BigInteger>();
    var minimum = BigInteger.ZERO;
    for (var entry : state.terms.entrySet()) {
      check();
      var coefficient = entry.getValue().divide(divisor);
      // The least value of the left side uses the lower bound for positive coefficients and the
      // upper bound for negative ones. A missing bound means there is no finite minimum, so there
      // is no cut.
      var bound = coefficient.signum() > 0 ? low[entry.getKey()] : high[entry.getKey()];
      if (bound == null) return null;
      terms.put(entry.getKey(), coefficient);
      minimum = minimum.add(product(coefficient, bound));
    }
    // A minimum above the bound means no values within the bounds satisfy the combined row. The
    // cut carries the row multipliers and the divisor used.
    return minimum.compareTo(upper) > 0 ? new CountLpLearning.Cut(
        new ExactLinearProgram.Constraint(terms, upper), Map.copyOf(state.parents),
        divisor) : null;
  }
}
