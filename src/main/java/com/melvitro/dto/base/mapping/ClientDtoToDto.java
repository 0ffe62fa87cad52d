/*
 * Rebuilds a server-side DtoBase tree from a client-side ClientDtoBase tree. The single-object
 * convert creates the DTO through the group and dictionary creator factories and copies its
 * values. It then recurses into each child slot up to the child end index. The list and array
 * overloads apply it element by element and log the elapsed time.
 */
package com.melvitro.dto.base.mapping;

import com.melvitro.cldto.base.ClientDtoBase;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoGroupInfoFac;
import com.melvitro.cldto.base.shared.DtoInfo;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;

import java.util.ArrayList;

import org.apache.log4j.Category;

public class ClientDtoToDto {

	private static Category sysLog=Category.getInstance("spirit.dtos.base.convert.ClientDtoToDto");
	
	
	/**
	 * Child slot i is described by field definition valueslen+i, because child definitions follow
	 * the value fields; e.g. with 5 value fields, slot 0 uses field 5. Type 7 holds one child,
	 * type 8 an ArrayList of children, and any other type throws. Children are attached with
	 * addOrSetDto, not by slot index.
	 */
	public static DtoBase convert(ClientDtoBase webDto) throws Exception {
		DtoBase dto=DtoGroupCreatorFac.getCreatorFac(webDto.getDtoGroupIndex()).getDtoCreator(webDto.getDtoDictIndex()).getNewDto(webDto.getValues(),webDto.getModified(),null);
		dto.setValues(webDto.getValues());
		Object[] childParents=webDto.getChildsParents();
		int usedChildEndIndex=webDto.getChildEndIndex();
		// For group 2, dictionary 1 only slot 0 is walked. The list in that child's own slot 0 is
		// emptied on the input object itself before recursion, so those grandchildren are never
		// converted.
		if (webDto.getDtoGroupIndex()==2 && webDto.getDtoDictIndex()==1) {
			usedChildEndIndex=1; //only the first child is converted here
			if (childParents[0]!=null && ((ClientDtoBase)childParents[0]).getChildsParents()[0]!=null) { //clear the nested child list of the first child
				((ArrayList)((ClientDtoBase)childParents[0]).getChildsParents()[0]).clear();
			}
		}
		DtoInfo dtoInfo=DtoGroupInfoFac.getInfoFac(dto.getDtoGroupIndex()).getDtoInfo(webDto.getDtoDictIndex());
		for (int i=0;i<usedChildEndIndex;i++) {
			Object child=childParents[i];
			if (child==null) continue;
			DTOFieldDef fieldDef=dtoInfo.getFields()[dtoInfo.getValueslen()+i];
			if (fieldDef.getObjTypeIndex()==7) { //single dto child
				dto.addOrSetDto(convert((ClientDtoBase)child));
			}else if (fieldDef.getObjTypeIndex()==8) { //list of dto children
				ArrayList v=(ArrayList)child;
				for (int j=0;j<v.size();j++) {
					dto.addOrSetDto(convert((ClientDtoBase)v.get(j)));
				}
			}else {
				throw(new Exception("DtoToWebDto.convert -> unknown ObjTypeIndex "+fieldDef));
			}
		}
		return dto;
	}
        
	/**
	 * Output keeps the input order and has one entry per input element.
	 */
	public static ArrayList<DtoBase> convert(ArrayList<ClientDtoBase> list) throws Exception {
		
		long stop=System.currentTimeMillis();

		ArrayList<DtoBase> listWebDtos=new ArrayList(list.size());
		for (int i=0;i<list.size();i++) {
			listWebDtos.add(convert(list.get(i)));
		}
		sysLog.debug("convert in :"+(System.currentTimeMillis()-stop)+"ms , ArrayList len '"+listWebDtos.size()+"'");
		return listWebDtos;
	}

	
	/**
	 * db_Dtos must be at least as long as cl_Dtos, or indexing throws
	 * ArrayIndexOutOfBoundsException. Each result lands at the same position as its source.
	 */
	public static void convert(ClientDtoBase[] cl_Dtos,DtoBase[] db_Dtos) throws Exception {
		long stop=System.currentTimeMillis();
		for (int i=0;i<cl_Dtos.length;i++) {
			db_Dtos[i]=convert(cl_Dtos[i]);
		}
		sysLog.debug("convert in :"+(System.currentTimeMillis()-stop)+"ms , Array len '"+db_Dtos.length+"'");
	}
}
