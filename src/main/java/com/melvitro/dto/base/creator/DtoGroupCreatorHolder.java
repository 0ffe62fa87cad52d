/*
 * Lazily caches one copy of each registered group factory per holder instance: the first request
 * for an index takes the registered factory's getNewDtoCreatorFac copy and stores it, and later
 * requests reuse that copy.
 */
package com.melvitro.dto.base.creator;

public class DtoGroupCreatorHolder {
	/**
	 * Sized to match the slots of DtoGroupCreatorFac.
	 */
	private final DtoCreatorFac  [] list=new  DtoCreatorFac[DtoGroupCreatorFac.size()];
	
	private void addDtoGroupCreatorFac(DtoCreatorFac    creatorFac,int index){
		list[index]=creatorFac;
		
	}
	public DtoCreatorFac getCreatorFac(int index) throws Exception{
		DtoCreatorFac creaFac=list[index];
		if(creaFac==null){
			creaFac=DtoGroupCreatorFac.getCreatorFac(index).getNewDtoCreatorFac();
			addDtoGroupCreatorFac(creaFac,index);
		}
		return creaFac;
	}
	

}
