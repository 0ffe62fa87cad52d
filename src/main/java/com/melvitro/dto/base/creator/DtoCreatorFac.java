package com.melvitro.dto.base.creator;

import java.util.HashMap;
import java.util.Vector;

/**
 * Base for one group's DTO creators. The registry uses dtoGroup as an array index, so a subclass
 * must set it to 0..10 and set dtoGroupName before registering.
 */
public abstract class DtoCreatorFac {
	/**
	 * A value of -1 means no group is assigned yet.
	 */
	protected int dtoGroup=-1;
	protected DtoCreatorFac[] dtoInfos=null;
	
	protected  String dtoGroupName=null;
	public abstract void initDtoHolders();
	public abstract BaseDtoCreator getDtoCreator(int dtoIndex);
	public abstract BaseDtoCreator getDtoCreator(String dtoCreatorName);
	public abstract BaseDtoCreator[] getDtoCreators();
	public abstract HashMap getDtoCreatorsMap();
	public abstract Vector getDtoHandlesAsVec();
	public abstract Vector getAllNotNullHandles();
	//  Every creator Fac must implement this interface to create the copy of
	// created Dto's:
	public abstract DtoCreatorFac  getNewDtoCreatorFac();
	/**
	 * Every Group Fac  will return that information
	 * Every time somebody change the IDPDtoCrator
	 * dictionary indexes ( add reduce(ATENTION DONT DO THAT !)
	 * he need to change  the index in this method
	 * */
	public abstract int     getDtoGroupVersion();
	public String getDtoGourpName() {
		return dtoGroupName;
	}
	public int getDtoGroup() {
		return dtoGroup;
	}

}
