package com.melvitro.cldto.base.creator;

import com.melvitro.cldto.base.ClientDtoBase;

/**
 * Base for one group's client DTO creators, the client side of DtoCreatorFac. A subclass sets
 * dtoGroup (0..10) before it is registered with DtoGroupCreatorFacCl.
 */
public abstract class DtoCreatorFacCl {

  protected int dtoGroup = -1;

  public abstract DtoCreatorCl getDtoCreatorCl(int dtoIndex);

  public int getDtoGroup() {
    return dtoGroup;
  }

  /**
   * Creates the client DTOs of one dict index.
   */
  public interface DtoCreatorCl {
    ClientDtoBase getNewDto();
  }
}
