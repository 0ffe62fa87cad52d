package com.melvitro.dto.base;

import java.io.Serializable;

/**
 * Links a foreign field of a DTO (myIndex) to the key field of its parent (parentIndex).
 */
public class ForeignHolder implements Serializable {

  private int myIndex;
  private int parentIndex;

  public ForeignHolder(int myIndex, int parentIndex) {
    this.myIndex = myIndex;
    this.parentIndex = parentIndex;
  }

  public int getMyIndex() {
    return myIndex;
  }

  public int getParentIndex() {
    return parentIndex;
  }
}
