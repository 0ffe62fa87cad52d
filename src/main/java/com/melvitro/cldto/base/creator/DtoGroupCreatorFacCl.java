package com.melvitro.cldto.base.creator;

/**
 * The registered client creator factories, one of 11 slots per group, as DtoGroupCreatorFac
 * holds them for the server side.
 */
public class DtoGroupCreatorFacCl {

  private static final DtoCreatorFacCl[] listGroup = new DtoCreatorFacCl[11];

  public static void registerDtoGroupCreatorFacCl(DtoCreatorFacCl creatorFac) {
    listGroup[creatorFac.getDtoGroup()] = creatorFac;
  }

  public static DtoCreatorFacCl getCreatorFac(int groupIndex) throws Exception {
    DtoCreatorFacCl fac = listGroup[groupIndex];
    if (fac == null) {
      throw new Exception("DtoGroupCreatorFacCl.group is NULL for index: " + groupIndex);
    }
    return fac;
  }
}
