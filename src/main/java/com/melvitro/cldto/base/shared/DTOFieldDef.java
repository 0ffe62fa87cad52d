package com.melvitro.cldto.base.shared;

import java.io.Serializable;
import java.util.Vector;

/**
 * One field of a DTO type. A value field has a dbname (its column) and dtoDictIndex -1; a
 * child/parent slot has no dbname, the dict index of the DTO it holds and objTypeIndex 7 (one
 * DTO) or 8 (a list of DTOs). A foreign column names its parent's key in foreign as
 * "parenttable.parentcolumn".
 */
public class DTOFieldDef implements Serializable {

  private String name;
  private String dbname;
  private String dbtype;
  private String jtype;
  private int len;
  private int index;
  private boolean primary;
  private boolean isForeign;
  private String foreign;
  private boolean dbindex;
  private String contains;
  private int dtoDictIndex;
  private int dtoGroupIndex;
  private int objTypeIndex;
  private Vector dcmTags;
  private String dbTable;

  public DTOFieldDef(String name, String dbname, String dbtype, String jtype, int len, int index,
                     boolean primary, boolean isForeign, String foreign, boolean dbindex,
                     String contains, int dtoDictIndex, int dtoGroupIndex, int objTypeIndex,
                     Vector dcmTags, String dbTable) {
    this.name = name;
    this.dbname = dbname;
    this.dbtype = dbtype;
    this.jtype = jtype;
    this.len = len;
    this.index = index;
    this.primary = primary;
    this.isForeign = isForeign;
    this.foreign = foreign;
    this.dbindex = dbindex;
    this.contains = contains;
    this.dtoDictIndex = dtoDictIndex;
    this.dtoGroupIndex = dtoGroupIndex;
    this.objTypeIndex = objTypeIndex;
    this.dcmTags = dcmTags;
    this.dbTable = dbTable;
  }

  public String getName() {
    return name;
  }

  public String getDbname() {
    return dbname;
  }

  public String getDbtype() {
    return dbtype;
  }

  public String getJtype() {
    return jtype;
  }

  public int getLen() {
    return len;
  }

  public int getIndex() {
    return index;
  }

  public boolean isPrimary() {
    return primary;
  }

  public boolean isForeign() {
    return isForeign;
  }

  /**
   * The parent key this foreign field points to, as "parenttable.parentcolumn".
   */
  public String getForeign() {
    return foreign;
  }

  public boolean isDbindex() {
    return dbindex;
  }

  public String getContains() {
    return contains;
  }

  public int getDtoDictIndex() {
    return dtoDictIndex;
  }

  public int getDtoGroupIndex() {
    return dtoGroupIndex;
  }

  public int getObjTypeIndex() {
    return objTypeIndex;
  }

  public Vector getDcmTags() {
    return dcmTags;
  }

  public String getDbTable() {
    return dbTable;
  }

  @Override
  public String toString() {
    return "DTOFieldDef[" + dbTable + "." + name + ", index " + index + ", objTypeIndex " +
        objTypeIndex + "]";
  }
}
