package com.melvitro.cldto.base.shared;

import java.io.Serializable;

/**
 * The DICOM tag a DTO field is mapped to.
 */
public class DtoDcmTag implements Serializable {

  private int dcmTag;

  public DtoDcmTag(int dcmTag) {
    this.dcmTag = dcmTag;
  }

  public int getDcmTag() {
    return dcmTag;
  }
}
