package com.melvitro.cldto.base.shared;

import java.io.Serializable;

/**
 * Describes one DTO type: its value fields, followed by one field per child/parent slot
 * (objTypeIndex 7 or 8).
 */
public class DtoInfo implements Serializable {

  private DTOFieldDef[] fields;
  private int valueslen = 0;

  public DtoInfo(DTOFieldDef[] fields) {
    this.fields = fields;
    for (int i = 0; i < fields.length; i++) {
      if (fields[i].getObjTypeIndex() != 7 && fields[i].getObjTypeIndex() != 8) {
        valueslen++;
      }
    }
  }

  public DTOFieldDef[] getFields() {
    return fields;
  }

  public int getValueslen() {
    return valueslen;
  }

  public int getChildParentLen() {
    return fields.length - valueslen;
  }
}
