package com.melvitro.dto.filter;

import java.io.Serializable;

/**
 * One ORDER BY entry: the field, its direction and the name it is ordered by.
 */
public class FilterOrder implements Serializable {

  private int field;
  private boolean isASC;
  private String asXy;

  public FilterOrder(int field, boolean isASC, String asXy) {
    this.field = field;
    this.isASC = isASC;
    this.asXy = asXy;
  }

  public boolean isASC() {
    return isASC;
  }

  public String getAsXy() {
    return asXy;
  }
}
