package com.melvitro.cldto.base;

import java.util.Comparator;

/**
 * Orders DTOs by the value of one field; null values come first in ascending order.
 */
public class DtoSorter implements Comparator {

  private int field;
  private boolean asc;

  public DtoSorter(int field, boolean asc) {
    this.field = field;
    this.asc = asc;
  }

  public int compare(Object o1, Object o2) {
    Comparable v1 = (Comparable) ((ClientDtoBase) o1).getValues()[field];
    Comparable v2 = (Comparable) ((ClientDtoBase) o2).getValues()[field];
    int cmp;
    if (v1 == null || v2 == null) {
      cmp = (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
    }
    else {
      cmp = v1.compareTo(v2);
    }
    return asc ? cmp : -cmp;
  }
}
