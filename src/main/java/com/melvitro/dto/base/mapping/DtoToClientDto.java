/*
 * Builds a client-side ClientDtoBase tree from a server-side DtoBase tree, the reverse of
 * ClientDtoToDto. convert copies the group and dictionary indexes, child end index, values and
 * modified flags. It then walks the child slots up to the child end index and converts each child
 * recursively, passing the same createOnlyBaseDtos flag. The list and array overloads convert
 * element by element and log the elapsed time.
 */
package com.melvitro.dto.base.mapping;

import com.melvitro.cldto.base.ClientDtoBase;
import com.melvitro.cldto.base.creator.DtoCreatorFacCl;
import com.melvitro.cldto.base.creator.DtoGroupCreatorFacCl;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoGroupInfoFac;
import com.melvitro.cldto.base.shared.DtoInfo;
import com.melvitro.dto.base.DtoBase;

import java.util.ArrayList;

import org.apache.log4j.Category;

public class DtoToClientDto {

	private static Category sysLog=Category.getInstance("spirit.dtos.base.convert.DtoToClientDto");
	
	
	
	/**
	 * When createOnlyBaseDtos is true every node, children included, is a plain ClientDtoBase;
	 * otherwise the group's client creator supplies the specific subclass for the dictionary
	 * index.
	 */
	public static ClientDtoBase convert(DtoBase dto, boolean createOnlyBaseDtos) throws Exception {
		DtoInfo dtoInfo=DtoGroupInfoFac.getInfoFac(dto.getDtoGroupIndex()).getDtoInfo(dto.getDtoDictIndex());
		ClientDtoBase webDto=null;
            	if (!createOnlyBaseDtos) {
                    DtoCreatorFacCl dtoCreaFac = DtoGroupCreatorFacCl.getCreatorFac(dto.getDtoGroupIndex());
                    webDto = dtoCreaFac.getDtoCreatorCl(dto.getDtoDictIndex()).getNewDto();
                } else {                    
                    webDto = new ClientDtoBase();
                }
		webDto.setDtoDictIndex(dto.getDtoDictIndex());
		webDto.setDtoGroupIndex(dto.getDtoGroupIndex());
		webDto.setChildEndIndex(dto.getChildEndIndex());
		webDto.setValues(dto.getValues());
                webDto.setModified(dto.getAllModifiedFields());
		Object[] childParents=dto.getChildsParents();
		// The slot count comes from the type's DtoInfo, not from the source DTO; when it is zero
		// no new child array is set on the client DTO.
		if (dtoInfo.getChildParentLen()>0) { //do not create arrays if no childparents exists
			webDto.setChildsParents(new Object[dtoInfo.getChildParentLen()]);
		}
		int usedChildEndIndex=webDto.getChildEndIndex();
		// For group 2, dictionary 1 only slot 0 is walked. The list in that child's slot 0 is
		// cleared on the source DtoBase before conversion, so those grandchildren are dropped from
		// both trees.
		if (webDto.getDtoGroupIndex()==2 && webDto.getDtoDictIndex()==1) {
			usedChildEndIndex=1; //only the first child is converted here
			if (childParents[0]!=null && ((DtoBase)childParents[0]).getChildsParents()[0]!=null) { //clear the nested child list of the first child
				((ArrayList)((DtoBase)childParents[0]).getChildsParents()[0]).clear();
			}
		}
		for (int i=0;i<usedChildEndIndex;i++) {
			Object child=childParents[i];
			if (child==null) continue;
			// Slot i maps to field valueslen+i, as in the reverse direction. A single child goes
			// into slot i with setChildParent. List entries are appended to slot i one by one with
			// addChild, keeping their order.
			DTOFieldDef fieldDef=dtoInfo.getFields()[dtoInfo.getValueslen()+i];
			if (fieldDef.getObjTypeIndex()==7) { //single dto child
				webDto.setChildParent(i,convert((DtoBase)child,createOnlyBaseDtos));
			}else if (fieldDef.getObjTypeIndex()==8) { //list of dto children
				ArrayList<DtoBase> v=(ArrayList<DtoBase>)child;
				for (int j=0;j<v.size();j++) {
					webDto.addChild(i,convert(v.get(j),createOnlyBaseDtos));
				}
			}else {
				throw(new Exception("DtoToWebDto.convert -> unknown ObjTypeIndex "+fieldDef));
			}
		}
		return webDto;
	}
	
	/**
	 * Every element must be a DtoBase, or the cast throws ClassCastException; the result keeps the
	 * input order.
	 */
	public static ArrayList convert(ArrayList list, boolean createOnlyBaseDtos) throws Exception {

		long stop=System.currentTimeMillis();
		ArrayList<ClientDtoBase> listWebDtos=new ArrayList(list.size());
		for (int i=0;i<list.size();i++) {
			listWebDtos.add(convert((DtoBase)list.get(i),createOnlyBaseDtos));
		}
		sysLog.debug("convert in :"+(System.currentTimeMillis()-stop)+"ms , ArrayList len '"+listWebDtos.size()+"'");
		return listWebDtos;
	}

	
	/**
	 * cl_Dtos must be at least as long as db_Dtos; each result is stored at its source's index.
	 */
	public static void convert(DtoBase[] db_Dtos,ClientDtoBase[] cl_Dtos, boolean createOnlyBaseDtos) throws Exception {
		long stop=System.currentTimeMillis();
		for (int i=0;i<db_Dtos.length;i++) {
			cl_Dtos[i]=convert(db_Dtos[i],createOnlyBaseDtos);
		}
		sysLog.debug("convert in :"+(System.currentTimeMillis()-stop)+"ms , Array len '"+cl_Dtos.length+"'");
	}
}
