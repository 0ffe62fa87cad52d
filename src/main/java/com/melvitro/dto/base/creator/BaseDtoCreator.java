package com.melvitro.dto.base.creator;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Creates the DTOs of one handle's type.
 */
public class BaseDtoCreator {

  private DTOBaseHandle dtoHandle;

  public BaseDtoCreator(DTOBaseHandle dtoHandle) {
    this.dtoHandle = dtoHandle;
  }

  public DTOBaseHandle getDtoHandle() {
    return dtoHandle;
  }

  /**
   * A new DTO of the handle's type holding the given values and modified flags, and the child and
   * parent slots when they are not null.
   */
  public DtoBase getNewDto(Object[] values, byte[] modified, Object[] childsParents) throws Exception {
    DtoBase dto = dtoHandle.getNewDto();
    dto.setValues(values);
    dto.setModified(modified);
    if (childsParents != null) {
      dto.setChildsParents(childsParents);
    }
    return dto;
  }
}
