/*
 * A count search that runs in steps and can be paused, resumed with more work, matched against a
 * problem and closed; deadline gives the work mark at which the next quantum ends.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.List;

interface CountContinuation extends AutoCloseable {
  boolean step();
  boolean paused();
  void resume(long work);
  BigInteger[] counts();
  boolean matches(
      List<ExactLinearProgram.Constraint> constraints,
      BigInteger[] lower, BigInteger[] upper);
  long work();
  default long progress() { return 0; }
  @Override
  void close();

  static long deadline(long work, long quantum, PlanningBudget budget) {
    if (quantum <= 0) throw new IllegalArgumentException("Nonpositive continuation quantum");
    budget.checkpoint();
    if (budget.remainingWork() == 0) budget.check();
    long allotted = Math.min(quantum, budget.remainingWork());
    // The deadline is current work plus the smaller of the quantum and the remaining budget,
    // saturating at Long.MAX_VALUE instead of overflowing.
    return allotted > Long.MAX_VALUE - work ? Long.MAX_VALUE : work + allotted;
  }
}
