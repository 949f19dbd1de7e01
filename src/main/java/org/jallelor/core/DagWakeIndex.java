/*
 * Tracks, for each input key, which recipes that read it are enabled, and finds the first enabled
 * one. The constructor lays out recipe-to-row edges in flat arrays and builds one bitmap per row.
 * enable and disable flip a recipe's bit in every row it reads, and first reads one row's bitmap.
 * Bitmap word accesses add to a shared visit counter.
 */
package org.jallelor.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Wake index with one hierarchical bitmap of enabled consumers per resource row. */
final class DagWakeIndex<K> {
  /**
   * Maps each input key to its row, numbered in order of first appearance among recipes with
   * positive remaining.
   */
  private final Map<K, Integer> rows = new HashMap<>();
  /**
   * Per row, recipe indices in ascending order, so bit position p in that row's bitmap stands for
   * consumers[row][p].
   */
  private final int[][] consumers;
  private final List<ActiveBits> pending;
  /**
   * The edges of recipe i run from starts[i] up to starts[i + 1]; resources and positions hold,
   * per edge, the row and the bit position within that row.
   */
  private final int[] starts;
  private final int[] resources;
  private final int[] positions;
  private final boolean[] enabled;
  /**
   * Counts bitmap words read or written by first and set, as a cost measure.
   */
  private long wordVisits;

  /**
   * The first pass counts consumers per row and edges, and the second fills them in. Only recipes
   * with positive remaining get edges and start enabled; the others get an empty edge range.
   * addExact turns int overflow into ArithmeticException.
   */
  DagWakeIndex(final List<GraphRecipe<K>> recipes, final BigInteger[] remaining) {
    starts = new int[Math.addExact(recipes.size(), 1)];
    enabled = new boolean[recipes.size()];
    final var sizes = new ArrayList<Integer>();
    var edges = 0;
    for (var i = 0; i < recipes.size(); i++) {
      starts[i] = edges;
      if (remaining[i].signum() > 0) {
        enabled[i] = true;
        for (final var key : recipes.get(i).inputs().keySet()) {
          var row = this.rows.get(key);
          if (row == null) {
            row = Integer.valueOf(sizes.size());
            this.rows.put(key, row);
            sizes.add(Integer.valueOf(0));
          }
          sizes.set(row.intValue(), Math.addExact(sizes.get(row.intValue()).intValue(), 1));
          edges = Math.addExact(edges, 1);
        }
      }
    }
    starts[recipes.size()] = edges;
    resources = new int[edges];
    positions = new int[edges];
    consumers = new int[sizes.size()][];
    final var building = new ArrayList<ActiveBits>(sizes.size());
    for (var row = 0; row < sizes.size(); row++) {
      consumers[row] = new int[sizes.get(row).intValue()];
      building.add(new ActiveBits(sizes.get(row).intValue()));
    }
    // Every bitmap starts with all bits set, because each recipe that received edges starts
    // enabled.
    pending = List.copyOf(building);
    final var filled = new int[sizes.size()];
    for (var i = 0; i < recipes.size(); i++) {
      if (enabled[i]) {
        var edge = starts[i];
        for (final var key : recipes.get(i).inputs().keySet()) {
          final var row = this.rows.get(key).intValue();
          // Filling rows in ascending recipe order keeps each consumers row sorted.
          final var position = filled[row]++;
          consumers[row][position] = i;
          resources[edge] = row;
          positions[edge++] = position;
        }
      }
    }
  }

  /**
   * Returns the lowest-indexed enabled recipe that reads key, or -1 when the key has no row or
   * none of its consumers is enabled.
   */
  int first(final K key) {
    final var row = this.rows.get(key);
    if (row == null) {
      return -1;
    }
    final var position = pending.get(row.intValue()).first();
    return position < 0 ? -1 : consumers[row.intValue()][position];
  }

  /**
   * The flag check makes a repeat call a no-op instead of walking the edges again; disable does
   * the same.
   */
  void enable(final int recipe) {
    if (enabled[recipe]) {
      return;
    }
    enabled[recipe] = true;
    for (var edge = starts[recipe]; edge < starts[recipe + 1]; edge++) {
      pending.get(resources[edge]).set(positions[edge], true);
    }
  }

  void disable(final int recipe) {
    if (!enabled[recipe]) {
      return;
    }
    enabled[recipe] = false;
    for (var edge = starts[recipe]; edge < starts[recipe + 1]; edge++) {
      pending.get(resources[edge]).set(positions[edge], false);
    }
  }

  long wordVisits() {
    return wordVisits;
  }

  int incidences() {
    return resources.length;
  }

  /**
   * Storage size in longs; a row of at most 64 consumers counts as one word.
   */
  long bitmapWords() {
    var words = 0L;
    for (final var row : pending) {
      if (row.levels == null) {
        words++;
      } else {
        for (final var level : row.levels) {
          words += level.length;
        }
      }
    }
    return words;
  }

  /**
   * Inner class so its methods can add to the enclosing wordVisits. Level 0 has one bit per
   * position, and each higher level has one bit per word below, up to a single top word.
   */
  private final class ActiveBits {
    private final long[][] levels;
    private long singleWord;

    ActiveBits(final int size) {
      if (size <= Long.SIZE) {
        // Size 0 needs its own case because a shift by 64 is taken mod 64 and would give all ones;
        // size 5 gives the low five bits, 0b11111.
        singleWord = size == 0 ? 0L : -1L >>> Long.SIZE - size;
        levels = null;
        return;
      }
      final var building = new ArrayList<long[]>();
      var bits = size;
      // For size 100: level 0 has two words, the second holding 100 & 63 = 36 bits; level 1 is one
      // word 0b11, and the loop stops there.
      do {
        final var length = (int) ((bits + 63L) / Long.SIZE);
        final var words = new long[length];
        Arrays.fill(words, -1L);
        if (length > 0 && (bits & 63) != 0) {
          words[length - 1] = -1L >>> Long.SIZE - (bits & 63);
        }
        building.add(words);
        bits = length;
      } while (bits > 1);
      levels = building.toArray(long[][]::new);
    }

    /**
     * Descends from the top word, taking the lowest set bit at each step as the next six bits of
     * index; with size 100 the top word 0b11 leads to word 0, then to its lowest set bit.
     */
    int first() {
      if (levels == null) {
        wordVisits++;
        return singleWord == 0L ? -1 : Long.numberOfTrailingZeros(singleWord);
      }
      var index = 0;
      for (var level = levels.length - 1; level >= 0; level--) {
        wordVisits++;
        final var word = levels[level][index];
        if (word == 0L) {
          return -1;
        }
        index = (index << 6) + Long.numberOfTrailingZeros(word);
      }
      return index;
    }

    /**
     * Updates level 0, then walks up only while a word switches between empty and nonempty; a word
     * that does not change ends the walk.
     */
    void set(final int position, final boolean value) {
      if (levels == null) {
        wordVisits++;
        final var mask = 1L << position;
        singleWord = value ? singleWord | mask : singleWord & ~mask;
        return;
      }
      var index = position;
      for (final var level : levels) {
        final var word = index >>> 6;
        final var mask = 1L << (index & 63);
        wordVisits++;
        final var old = level[word];
        final var updated = value ? old | mask : old & ~mask;
        if (old == updated) {
          return;
        }
        level[word] = updated;
        // The parent bit only changes when this word becomes empty or stops being empty.
        if ((value ? old : updated) != 0L) {
          return;
        }
        // This word's index is the bit position one level up.
        index = word;
      }
    }
  }
}
