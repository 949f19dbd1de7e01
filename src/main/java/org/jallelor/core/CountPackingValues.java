/*
 * Stores the flat point-by-row sums either as ints, when every possible sum fits, or as longs
 * otherwise. Callers read and write through long-valued methods, so both forms look the same.
 */
package org.jallelor.core;

final class CountPackingValues {
  private final int[] compact;

  private final long[] wide;

  /**
   * Returns true when, for every row, each value lies within plus or minus Integer.MAX_VALUE and
   * the absolute values sum to at most Integer.MAX_VALUE, so any subset sum fits in an int.
   */
  static boolean canPack(final long[][] rows, final int from, final int to, final PlanningBudget budget) {
    for (final var row : rows) {
      if (row.length < to) {
        throw new IllegalArgumentException("Packing row width");
      }
      long sum = 0L;
      for (var i = from; i < to; ++i) {
        budget.operation(PlanningBudget.Operation.INTEGER, 64);
        final var value = row[i];
        if (value < -Integer.MAX_VALUE || value > Integer.MAX_VALUE) {
          return false;
        }
        final var magnitude = Math.abs(value);
        // Written as a subtraction so the check itself cannot overflow.
        if (magnitude > Integer.MAX_VALUE - sum) {
          return false;
        }
        sum += magnitude;
      }
    }
    return true;
  }

  CountPackingValues(final int length, final boolean small) {
    compact = small ? new int[length] : null;
    wide = small ? null : new long[length];
  }

  long get(final int index) {
    return compact == null ? wide[index] : compact[index];
  }

  void set(final int index, final long value) {
    if (compact == null) {
      wide[index] = value;
    } else {
      // toIntExact throws if a value does not fit, so a wrong canPack result fails loudly instead
      // of wrapping.
      compact[index] = Math.toIntExact(value);
    }
  }

  void copy(final int index, final long[] destination, final int offset, final int length) {
    if (compact == null) {
      System.arraycopy(wide, index, destination, offset, length);
    } else {
      for (var i = 0; i < length; ++i) {
        destination[offset + i] = compact[index + i];
      }
    }
  }

  void put(final long[] source, final int offset, final int index, final int length) {
    if (compact == null) {
      System.arraycopy(source, offset, wide, index, length);
    } else {
      for (var i = 0; i < length; ++i) {
        compact[index + i] = Math.toIntExact(source[offset + i]);
      }
    }
  }
}
