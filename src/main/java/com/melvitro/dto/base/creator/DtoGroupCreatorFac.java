/*
 * Keeps a static registry of group creator factories, looked up by group number through an
 * eleven-slot array and by group name through a map. Registering a factory also passes it to
 * DtoKeyHolder, and both lookups throw a checked Exception when nothing is registered under the
 * key.
 */
package com.melvitro.dto.base.creator;

import com.melvitro.dto.base.DtoKeyHolder;

import java.util.HashMap;

import org.apache.log4j.Category;

public class DtoGroupCreatorFac {
	private static final DtoCreatorFac [] listGroup=new DtoCreatorFac[11];
	private static final HashMap<String,DtoCreatorFac> mapGroups=new HashMap<String,DtoCreatorFac>();
	private static Category sysLog;
	static{
		 sysLog = Category.getInstance("spirit.dtos.base.group.GroupCreatorFac");
		
	}
	public static void registerDtoGroupCreatorFac(DtoCreatorFac creatorFac) {
		sysLog.info("registerDtoGroupCreator :"+creatorFac.getDtoGourpName());
		// The group number must lie in 0..10, or ArrayIndexOutOfBoundsException is thrown before
		// the name map is touched; a repeated number or name replaces the earlier factory.
		listGroup[creatorFac.getDtoGroup()]=creatorFac;
		mapGroups.put(creatorFac.getDtoGourpName(), creatorFac);
		DtoKeyHolder.getInstance().addDtoCreatorFac(creatorFac);
	}
	public static DtoCreatorFac getCreatorFac(int groupIndex) throws Exception   {
		DtoCreatorFac fac= listGroup[groupIndex];
		if(fac ==null ){
			throw new Exception ("DtoGroupCreatorFac.group is NULL fror index: " +groupIndex);
		}
		
		return fac;
	}
	public static DtoCreatorFac getCreatorFac(String groupName) throws Exception   {
		DtoCreatorFac fac= mapGroups.get(groupName);
		if(fac ==null ){
			throw new Exception ("DtoGroupCreatorFac.group is NULL for name: " +groupName);
		}
		
		return fac;
	}
	public static int size() {
		
		// Slot count, eleven, not the number of registered groups.
		return listGroup.length;
	}

}
