package com.melvitro.cldto.base.shared;

/**
 * The DtoInfos of one DTO group, indexed by dict index. Like DtoGroupCreatorFac it has 11 group
 * slots.
 */
public class DtoGroupInfoFac {

  private static final DtoGroupInfoFac[] listGroup = new DtoGroupInfoFac[11];

  private DtoInfo[] dtoInfos;

  public DtoGroupInfoFac(DtoInfo[] dtoInfos) {
    this.dtoInfos = dtoInfos;
  }

  public static void registerInfoFac(int groupIndex, DtoGroupInfoFac infoFac) {
    listGroup[groupIndex] = infoFac;
  }

  public static DtoGroupInfoFac getInfoFac(int groupIndex) throws Exception {
    DtoGroupInfoFac fac = listGroup[groupIndex];
    if (fac == null) {
      throw new Exception("DtoGroupInfoFac.group is NULL for index: " + groupIndex);
    }
    return fac;
  }

  public DtoInfo getDtoInfo(int dtoDictIndex) {
    return dtoInfos[dtoDictIndex];
  }
}
