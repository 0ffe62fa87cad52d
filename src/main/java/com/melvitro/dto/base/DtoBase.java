package com.melvitro.dto.base;

import com.melvitro.cldto.base.ClientDtoBase;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One server DTO. Its values, modified flags (1 = modified) and child/parent slots are laid out by
 * the DtoInfo of its type; a slot of objTypeIndex 8 starts as an empty ArrayList.
 */
public class DtoBase extends ClientDtoBase {

  private short[] childsParentsDictMap;

  public DtoBase(short dtoGroupIndex, short dtoDictIndex, DtoInfo dtoInfo) {
    setDtoGroupIndex(dtoGroupIndex);
    setDtoDictIndex(dtoDictIndex);
    setValues(new Object[dtoInfo.getValueslen()]);
    setModified(new byte[dtoInfo.getValueslen()]);
    int len = dtoInfo.getChildParentLen();
    Object[] childsParents = new Object[len];
    childsParentsDictMap = new short[len];
    int childEndIndex = 0;
    for (int i = 0; i < len; i++) {
      DTOFieldDef def = dtoInfo.getFields()[dtoInfo.getValueslen() + i];
      childsParentsDictMap[i] = (short) def.getDtoDictIndex();
      if (def.getObjTypeIndex() == 8) {
        childsParents[i] = new ArrayList();
      }
      if (!def.isForeign()) {
        childEndIndex++;
      }
    }
    setChildsParents(childsParents);
    setChildEndIndex(childEndIndex);
  }

  public Object getDtoValue(int index) {
    return getValues()[index];
  }

  /**
   * Sets the value and marks the field modified.
   */
  public void setDtoValue(int index, Object value) {
    getValues()[index] = value;
    getModified()[index] = DTOBaseHandle.isModified;
  }

  /**
   * Sets the value without marking the field modified.
   */
  public void setDtoValueFast(int index, Object value) {
    getValues()[index] = value;
  }

  public byte[] getAllModifiedFields() {
    return getModified();
  }

  public void setAllModifiedFields(boolean modified) {
    Arrays.fill(getModified(), (byte) (modified ? DTOBaseHandle.isModified : 0));
  }

  public boolean isDtoModified() {
    for (byte b : getModified()) {
      if (b == DTOBaseHandle.isModified) {
        return true;
      }
    }
    return false;
  }

  /**
   * The dict index of the DTO type each slot holds.
   */
  public short[] getChildsParentsDictMap() {
    return childsParentsDictMap;
  }

  /**
   * The content of the slot for that dict index: a DtoBase, an ArrayList of them, or null.
   */
  public Object getDto(short dtoDictIndex) {
    return getChildsParents()[slotOf(dtoDictIndex)];
  }

  /**
   * Appends dto to its list slot, or sets it into its single slot.
   */
  public void addOrSetDto(DtoBase dto) {
    int slot = slotOf(dto.getDtoDictIndex());
    if (getChildsParents()[slot] instanceof ArrayList) {
      addChild(slot, dto);
    }
    else {
      setChildParent(slot, dto);
    }
  }

  private int slotOf(short dtoDictIndex) {
    for (int i = 0; i < childsParentsDictMap.length; i++) {
      if (childsParentsDictMap[i] == dtoDictIndex) {
        return i;
      }
    }
    throw new IllegalArgumentException(getClass().getSimpleName() + " has no slot for dict " +
                                       dtoDictIndex);
  }
}
