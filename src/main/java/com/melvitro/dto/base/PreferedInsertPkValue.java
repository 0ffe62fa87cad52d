package com.melvitro.dto.base;

import java.io.Serializable;

/**
 * A value that stands for the primary key to insert; the insert and update statements write the
 * key it holds and put it into the DTO's values.
 */
public class PreferedInsertPkValue implements Serializable {

  private Object pk;

  public PreferedInsertPkValue(Object pk) {
    this.pk = pk;
  }

  public Object getPkFor() {
    return pk;
  }
}
