/*
 * Searches the subsets of a block of up to twelve tail columns for one that agrees with the
 * caller's fixed choices and passes a per-row bound. create reserves budget memory and returns the
 * object, or null when the reservation fails. Repeated prepare calls fill one subset-sum vector
 * per point, then build a median-split tree over the points with per-node minimum vectors. A query
 * begins with begin, and step is called until it returns true; feasible and assignment then report
 * the outcome. close releases the reservation.
 */
package org.jallelor.core;

final class CountPackingTail implements AutoCloseable {
  private final PlanningBudget budget;

  /**
   * Per node, one plus the dimension that last rejected the node, or 0 if none has; the next test
   * on that node starts from that dimension.
   */
  private final int[] rejected;

  /**
   * Same as rejected, but kept per point for leaf scans.
   */
  private final int[] rejectedPoint;

  private final int offset;

  private final int size;

  private final int dimensions;

  private final int points;

  private final long[][] coefficients;

  private final CountPackingValues vectors;

  private final boolean compact;

  /**
   * Per-node lower bounds, flattened as node * dimensions + r; each entry is the smallest row sum
   * over the node's points.
   */
  private final long[] minimum;

  /**
   * Scratch for sampled maxima while building, then reused by begin as per-row correction bit
   * masks.
   */
  private final long[] maximum;

  private final long[] spread;

  /**
   * Per node, common is the AND and possible is the OR of the point ids it holds, so each bit says
   * whether a tail variable is set in all or in some of its points.
   */
  private final long[] common;

  private final long[] possible;

  private final long[] query;

  private final long[] stricter;

  /**
   * Sum of the negative tail coefficients per row, which is the smallest value any subset can
   * reach.
   */
  private final long[] suffixMinimum;

  /**
   * Bit i of positive[r] or negative[r] is set when tail column i has that sign in row r; zero
   * coefficients set neither.
   */
  private final long[] positive;

  private final long[] negative;

  /**
   * Starts as the identity permutation of point ids; partition reorders it so each node owns
   * order[from[node]..to[node]).
   */
  private final int[] order;

  private final int[] from;

  private final int[] to;

  private final int[] left;

  private final int[] right;

  private final int[] stack;

  private long memory;

  /**
   * Bit masks relative to the tail: fixed holds decided variables and selected holds those decided
   * as chosen.
   */
  private long fixed;

  private long selected;

  private long assignment;

  private int cursor;

  private int phase;

  /**
   * Starts at 1 because slot 0 is the root.
   */
  private int nodes = 1;

  private int pending;

  private boolean ready;

  private boolean complete;

  private boolean feasible;

  private CountPackingProjection projection;

  private boolean projectionAttempted;

  private boolean projected;

  /**
   * Thread work spent inside advance across all queries; it feeds the projection heuristic in
   * begin.
   */
  private long queryWork;

  private int queries;

  static CountPackingTail create(final long[][] coefficients, final int offset, final PlanningBudget budget) {
    // At most 35 rows keeps the all-dimensions mask (1L << dimensions) - 1 well inside a long.
    if (coefficients.length < 1 || coefficients.length > 35) {
      throw new IllegalArgumentException("Packing row count");
    }
    final var width = coefficients[0].length - offset;
    if (offset < 0 || width < 1 || width > 12) {
      throw new IllegalArgumentException("Packing tail width");
    }
    final var points = 1 << width;
    // Node capacity is twice the number of eight-point groups; with twelve columns that is 2 * 512
    // = 1024 nodes.
    final var nodes = 2 * ((points + 7) / 8);
    final var compact = CountPackingValues.canPack(coefficients, offset, coefficients[0].length, budget);
    // Per node, 44 bytes matches three long and five int arrays; per point, 8 bytes covers order
    // and rejectedPoint, plus 4 or 8 bytes per row for the vectors.
    final var bytes = 8192L + 24L * coefficients.length + points * (8L + (compact ? 4L : 8L) * coefficients.length)
        + nodes * (44L + 8L * coefficients.length);
    if (!budget.tryReserve(bytes)) {
      return null;
    }
    try {
      return new CountPackingTail(coefficients, offset, budget, bytes, compact);
    } catch (final RuntimeException failure) {
      budget.release(bytes);
      throw failure;
    }
  }

  private CountPackingTail(final long[][] coefficients, final int offset, final PlanningBudget budget,
      final long memory, final boolean compact) {
    this.coefficients = coefficients;
    this.offset = offset;
    this.budget = budget;
    this.memory = memory;
    this.compact = compact;
    this.size = coefficients[0].length - offset;
    this.dimensions = coefficients.length;
    this.points = 1 << size;
    final var capacity = 2 * ((points + 7) / 8);
    this.vectors = new CountPackingValues(points * dimensions, compact);
    this.minimum = new long[capacity * dimensions];
    this.maximum = new long[dimensions];
    this.spread = new long[dimensions];
    this.query = new long[dimensions];
    this.suffixMinimum = new long[dimensions];
    this.positive = new long[dimensions];
    this.negative = new long[dimensions];
    this.common = new long[capacity];
    this.possible = new long[capacity];
    this.stricter = new long[capacity];
    // The root starts with every dimension bit set in its stricter mask.
    this.stricter[0] = (1L << dimensions) - 1L;
    this.order = new int[points];
    this.from = new int[capacity];
    this.to = new int[capacity];
    this.rejectedPoint = new int[points];
    this.rejected = new int[capacity];
    this.left = new int[capacity];
    this.right = new int[capacity];
    this.stack = new int[64];
    for (var r = 0; r < dimensions; ++r) {
      // Precomputes per-row totals and sign masks so begin only needs bit scans.
      budget.operations(PlanningBudget.Operation.INTEGER, 64, 3 * size);
      for (var i = offset; i < offset + size; ++i) {
        final var value = coefficients[r][i];
        final var bit = 1L << (i - offset);
        spread[r] += Math.abs(value);
        suffixMinimum[r] += Math.min(0L, value);
        if (value > 0L) {
          positive[r] |= bit;
        } else if (value < 0L) {
          negative[r] |= bit;
        }
      }
    }
  }

  /**
   * Does one unit of preparation per call and returns true once the table is complete; phase 0
   * fills vectors, phase 1 builds the tree.
   */
  boolean prepare() {
    if (ready) {
      return true;
    }
    budget.checkpoint();
    if (phase == 0) {
      // After the last point, the root is set to cover all points and pushed to start tree
      // construction.
      if (cursor == points) {
        phase = 1;
        from[0] = 0;
        to[0] = points;
        stack[pending++] = 0;
        return false;
      }
      // Each point's vector extends the point with its lowest bit cleared.
      final var previous = cursor & (cursor - 1);
      final var variable = Integer.numberOfTrailingZeros(cursor);
      budget.operations(PlanningBudget.Operation.INTEGER, 64, dimensions);
      // Example: cursor 6 (binary 110) has previous 4 and variable 1, so its vector is vector 4
      // plus column offset + 1; previous is always below cursor and therefore already filled.
      for (var r = 0; r < dimensions; ++r) {
        vectors.set(cursor * dimensions + r,
            cursor == 0 ? 0L : vectors.get(previous * dimensions + r) + coefficients[r][offset + variable]);
      }
      // The index is evaluated before the increment, so this stores order[c] = c.
      order[cursor++] = cursor - 1;
      return false;
    }
    if (pending == 0) {
      ready = true;
      return true;
    }
    // Negative stack entries mark nodes whose children are built and need joining.
    final var node = stack[--pending];
    // ~node is negative even for the root, since ~0 is -1.
    if (node >= 0) {
      build(node);
    } else {
      join(~node);
    }
    return false;
  }

  /**
   * Rebases the caller's masks onto the tail bits, derives the per-row bound in query, and resets
   * the node stack to the root.
   */
  void begin(final long undecided, final long selected, final long[] slacks) {
    if (!ready) {
      throw new IllegalStateException("Unprepared suffix table");
    }
    final var mask = (1L << size) - 1L;
    // A tail variable is fixed when its bit is clear in undecided.
    fixed = ~(undecided >>> offset) & mask;
    this.selected = (selected >>> offset) & fixed;
    budget.operations(PlanningBudget.Operation.INTEGER, 64, 3 * dimensions);
    var correctionCount = 0;
    for (var r = 0; r < dimensions; ++r) {
      // Marks fixed columns whose choice moves the row sum away from its minimum: selected
      // positive ones and unselected negative ones.
      maximum[r] = this.selected & positive[r] | (fixed & ~this.selected & negative[r]);
      correctionCount += Long.bitCount(maximum[r]);
    }
    if (correctionCount != 0) {
      budget.operations(PlanningBudget.Operation.INTEGER, 64, 2 * correctionCount);
    }
    for (var r = 0; r < dimensions; ++r) {
      // Example: slack 5 with coefficients 3 and -2, bit 0 selected and bit 1 fixed off, gives
      // both bits marked and bound 5 - 2 + 3 + 2 = 8.
      var bound = slacks[r] + suffixMinimum[r];
      for (var bits = maximum[r]; bits != 0L; bits &= bits - 1) {
        bound += Math.abs(coefficients[r][offset + Long.numberOfTrailingZeros(bits)]);
      }
      query[r] = bound;
    }
    pending = 1;
    stack[0] = 0;
    feasible = false;
    complete = false;
    projected = false;
    ++queries;
    final var estimate = (long) points * (dimensions + size);
    // A projection is tried at most once per table: only after at least max(32, points / 32)
    // queries, with past search work and remaining budget both at least twice one full-scan
    // estimate.
    if (!projectionAttempted && queries >= Math.max(32, points / 32) && queryWork >= 2L * estimate
        && budget.remainingWork() >= 2L * estimate) {
      projectionAttempted = true;
      for (var r = 0; r < dimensions; ++r) {
        budget.operation(PlanningBudget.Operation.SCAN, 0);
        // The first row with negative and no positive coefficients is used, and the loop stops
        // there.
        if (positive[r] == 0L && negative[r] != 0L) {
          projection = CountPackingProjection.create(vectors, points, dimensions, r, compact, budget);
          return;
        }
      }
    }
  }

  /**
   * Advances the current query by one unit of work, returning true when it has an answer; while a
   * projection is still preparing, calls return false without searching.
   */
  boolean step() {
    if (complete) {
      return true;
    }
    budget.checkpoint();
    if (!projected) {
      if (projection != null) {
        if (!projection.prepare()) {
          return false;
        }
        // A projection rejection ends the query as infeasible without searching the tree.
        if (projection.rejects(query)) {
          complete = true;
          return true;
        }
      }
      projected = true;
    }
    final var before = budget.threadWork();
    try {
      return advance();
    } finally {
      queryWork += budget.threadWork() - before;
    }
  }

  /**
   * Pops one node: prunes it, pushes its children, or scans its points if it is a leaf.
   */
  private boolean advance() {
    if (pending == 0) {
      complete = true;
      return true;
    }
    final var node = stack[--pending];
    budget.operation(PlanningBudget.Operation.SCAN, 0);
    // Prunes when some variable fixed off is set in every point of the node, or some selected
    // variable is set in none of them.
    if ((common[node] & fixed & ~selected) != 0L || (selected & ~possible[node]) != 0L) {
      return false;
    }
    // A negative return means no dimension rejects; otherwise the rejecting dimension is recorded
    // for the next query.
    final var first = rejected[node] == 0 ? dimensions - 1 : rejected[node] - 1;
    final var rejection = CountPackingQuery.reject(minimum, node * dimensions, query, first, stricter[node], budget);
    if (rejection >= 0) {
      rejected[node] = rejection + 1;
      return false;
    }
    if (left[node] != 0) {
      // Left is pushed last so it is popped and searched first.
      stack[pending++] = right[node];
      stack[pending++] = left[node];
      return false;
    }
    for (var p = from[node]; p < to[node]; ++p) {
      final var id = order[p];
      budget.operation(PlanningBudget.Operation.SCAN, 0);
      // Skips points whose fixed bits differ from the selected choices.
      if (((id ^ selected) & fixed) != 0L) {
        continue;
      }
      final var pointFirst = rejectedPoint[id] == 0 ? dimensions - 1 : rejectedPoint[id] - 1;
      final var pointRejection = CountPackingQuery.reject(vectors, id * dimensions, query, pointFirst, budget);
      if (pointRejection < 0) {
        // Shifts the point id back to the caller's column positions.
        assignment = ((long) id) << offset;
        complete = true;
        feasible = true;
        return true;
      }
      rejectedPoint[id] = pointRejection + 1;
    }
    return false;
  }

  /**
   * Nodes with more than eight points are split at the median and revisited for joining after both
   * children; smaller nodes become leaves with their bounds computed directly.
   */
  private void build(final int node) {
    final var begin = from[node];
    final var end = to[node];
    final var start = order[begin];
    if (end - begin > 8) {
      // Estimate the widest axis from eight samples, then split at the median.
      budget.operations(PlanningBudget.Operation.SCAN, 0, 2 * dimensions);
      // query and maximum are free scratch here, since begin cannot run before prepare finishes.
      vectors.copy(start * dimensions, query, 0, dimensions);
      vectors.copy(start * dimensions, maximum, 0, dimensions);
      for (var sample = 1; sample < 8; ++sample) {
        // Samples are evenly spaced and include both ends; with sixteen points the offsets are 0,
        // 2, 4, 6, 8, 10, 12 and 15.
        final var id = order[begin + (sample * (end - begin - 1)) / 7];
        budget.operations(PlanningBudget.Operation.INTEGER, 64, 2 * dimensions);
        for (var r = 0; r < dimensions; ++r) {
          final var value = vectors.get(id * dimensions + r);
          query[r] = Math.min(query[r], value);
          maximum[r] = Math.max(maximum[r], value);
        }
      }
      var axis = 0;
      var widest = -1.0;
      for (var r = 0; r < dimensions; ++r) {
        budget.operation(PlanningBudget.Operation.SCAN, 0);
        // The range is divided by the row's total magnitude so rows are comparable; Math.max
        // avoids dividing by zero for all-zero rows.
        final var width = ((double) (maximum[r] - query[r])) / Math.max(1L, spread[r]);
        if (width > widest) {
          widest = width;
          axis = r;
        }
      }
      final var middle = (begin + end) >>> 1;
      partition(begin, end, middle, axis);
      final var leftChild = nodes++;
      final var rightChild = nodes++;
      left[node] = leftChild;
      right[node] = rightChild;
      from[leftChild] = begin;
      to[leftChild] = middle;
      from[rightChild] = middle;
      to[rightChild] = end;
      // Pushed so the left child is built first, then the right, then the join marker for this
      // node.
      stack[pending++] = ~node;
      stack[pending++] = rightChild;
      stack[pending++] = leftChild;
      return;
    }
    budget.operations(PlanningBudget.Operation.SCAN, 0, 2 * dimensions);
    vectors.copy(start * dimensions, minimum, node * dimensions, dimensions);
    long all = start, any = start;
    for (var p = begin + 1; p < end; ++p) {
      final var id = order[p];
      all &= id;
      any |= id;
      budget.operations(PlanningBudget.Operation.INTEGER, 64, dimensions + 2);
      for (var r = 0; r < dimensions; ++r) {
        final var value = vectors.get(id * dimensions + r);
        minimum[node * dimensions + r] = Math.min(minimum[node * dimensions + r], value);
      }
    }
    common[node] = all;
    possible[node] = any;
  }

  /**
   * Merges the children's bounds and masks into the parent after both are built.
   */
  private void join(final int node) {
    final var leftChild = left[node];
    final var rightChild = right[node];
    CountPackingQuery.join(minimum, stricter, dimensions, node, leftChild, rightChild, budget);
    budget.operations(PlanningBudget.Operation.INTEGER, 64, 2);
    common[node] = common[leftChild] & common[rightChild];
    possible[node] = possible[leftChild] | possible[rightChild];
  }

  // Quickselect: orders the range so that position middle splits it along the axis.
  private void partition(final int begin, final int end, final int middle, final int axis) {
    var low = begin;
    var high = end - 1;
    // Hoare partitioning on the shrinking range until the element at middle is placed.
    while (low < high) {
      final var pivot = order[(low + high) >>> 1];
      var i = low;
      var j = high;
      while (i <= j) {
        while (compare(order[i], pivot, axis) < 0) {
          ++i;
        }
        while (compare(order[j], pivot, axis) > 0) {
          --j;
        }
        if (i <= j) {
          final var value = order[i];
          order[i++] = order[j];
          order[j--] = value;
        }
      }
      if (middle <= j) {
        high = j;
      } else {
        // When j < middle < i, middle already sits between the two partitions and no further
        // narrowing is needed.
        if (middle < i) {
          break;
        }
        low = i;
      }
    }
  }

  private int compare(final int first, final int second, final int axis) {
    budget.operation(PlanningBudget.Operation.SCAN, 0);
    final var result = Long.compare(vectors.get(first * dimensions + axis), vectors.get(second * dimensions + axis));
    // Ties are broken by point id so the ordering is total and duplicate sums still split.
    return result == 0 ? Integer.compare(first, second) : result;
  }

  boolean feasible() {
    return feasible;
  }

  /**
   * Only valid after a query ended as feasible.
   */
  long assignment() {
    if (!feasible) {
      throw new IllegalStateException("No suffix witness");
    }
    return assignment;
  }

  @Override
  public void close() {
    if (projection != null) {
      projection.close();
    }
    projection = null;
    // memory is zeroed, so a repeated close passes zero to release.
    budget.release(memory);
    memory = 0L;
  }
}
