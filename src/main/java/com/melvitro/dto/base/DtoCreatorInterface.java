package com.melvitro.dto.base;

/**
 * Creates the DTOs a query reads in place of the handle's getNewDto.
 */
public interface DtoCreatorInterface {
  DtoBase newDto() throws Exception;
}
