package com.melvitro.cldto.base;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A DTO as the client sees it: its group and dict index, its values with their modified flags
 * and its child/parent slots. Slots before childEndIndex hold children, the others parents; a
 * slot holds one DTO or an ArrayList of DTOs.
 */
public class ClientDtoBase implements Serializable {

  private short dtoGroupIndex = -1;
  private short dtoDictIndex = -1;
  private Object[] values;
  private byte[] modified;
  private Object[] childsParents;
  private int childEndIndex = 0;

  public ClientDtoBase() {
  }

  public short getDtoGroupIndex() {
    return dtoGroupIndex;
  }

  public void setDtoGroupIndex(short dtoGroupIndex) {
    this.dtoGroupIndex = dtoGroupIndex;
  }

  public short getDtoDictIndex() {
    return dtoDictIndex;
  }

  public void setDtoDictIndex(short dtoDictIndex) {
    this.dtoDictIndex = dtoDictIndex;
  }

  public Object[] getValues() {
    return values;
  }

  public void setValues(Object[] values) {
    this.values = values;
  }

  public byte[] getModified() {
    return modified;
  }

  public void setModified(byte[] modified) {
    this.modified = modified;
  }

  public Object[] getChildsParents() {
    return childsParents;
  }

  public void setChildsParents(Object[] childsParents) {
    this.childsParents = childsParents;
  }

  public int getChildEndIndex() {
    return childEndIndex;
  }

  public void setChildEndIndex(int childEndIndex) {
    this.childEndIndex = childEndIndex;
  }

  public void setChildParent(int slot, Object dto) {
    childsParents[slot] = dto;
  }

  /**
   * Appends dto to the list in the slot, creating the list when the slot is empty.
   */
  public void addChild(int slot, Object dto) {
    if (childsParents[slot] == null) {
      childsParents[slot] = new ArrayList();
    }
    ((ArrayList) childsParents[slot]).add(dto);
  }
}
