/*
 * Keeps ints in an array that starts with 8 slots and doubles when full; cloneMe copies that
 * array, so copy and original then change independently.
 */
package com.melvitro.dto.base;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable list of ints.
 */
public class FastVecInt implements Serializable {

  private int[] data = new int[8];
  private int size = 0;

  public void add(int value) {
    if (size == data.length) {
      data = Arrays.copyOf(data, size * 2);
    }
    data[size++] = value;
  }

  public FastVecInt cloneMe() {
    FastVecInt copy = new FastVecInt();
    copy.data = data.clone();
    copy.size = size;
    return copy;
  }
}
