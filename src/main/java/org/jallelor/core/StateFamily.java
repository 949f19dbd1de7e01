package org.jallelor.core;

/**
 * Uniform adapter for one concrete entity family.
 */
public interface StateFamily<K> {
  String id();
  boolean accepts(K state);
  /**
   * Single choice treats a capacity of zero or less as unusable.
   */
  long capacity(K state);
  K nominalAfterOne(K state);
}
