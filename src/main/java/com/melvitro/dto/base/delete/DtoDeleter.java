/*
 * Deletes a DTO and everything below it from the database: the root row goes by primary key, then
 * child DTOs are walked depth first. Each child list is deleted either row by row by primary key
 * or by one foreign key statement against the parent. SQL comes from each DTO's handle, found
 * through a per-deleter cache of group factory copies, and runs on the shared DBConnect; an
 * optional DeleteListener may veto any single delete.
 */
package com.melvitro.dto.base.delete;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.base.ForeignHolder;
import com.melvitro.dto.base.creator.DtoGroupCreatorHolder;
import com.melvitro.dto.db.DBConnect;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Vector;

public class DtoDeleter {
	private DeleteHandle deleteHandle;
	private DtoGroupCreatorHolder groupCreatorHolder=new DtoGroupCreatorHolder();
	private DBConnect connect;
	private DtoOutputListner listener;

	private DeleteListener delListener;
	public DtoDeleter(DBConnect connect){
		this.connect=connect;
	}
	public void deleteTree( DtoBase dto,DeleteHandle deleteHandle)throws Exception{
		// deleteTree sets these fields, so they are in place before the private helpers run; they
		// also replace any listener given through setListener.
		this.deleteHandle=deleteHandle;
		this.listener=deleteHandle.getOutputListener();
		this.delListener=deleteHandle.getDeleteListener();
		deleteWithPk(dto);
		deleteChilds(dto);
	}
	private void deleteChilds(DtoBase dto) throws Exception {
		short [] childs=dto.getChildsParentsDictMap();
		// the Dto has no childs
		if(childs==null){
			return;
		}
		// Only slots below getChildEndIndex are visited; each position maps through the dict map
		// to the DTO slot holding a child or a list of children.
		for(int i=0;i<dto.getChildEndIndex();i++){		
			Object value = dto.getDto(childs[i]);
			if(value instanceof  ArrayList){
				if (value != null && ((ArrayList)value).size() > 0 ) {
					ArrayList list = (ArrayList) value;
					// The first element's dict index decides for the whole list: types listed in
					// getNoForeighnDtoDicts are deleted one by one by primary key, and all others
					// in a single statement keyed on the parent.
					if(contains(deleteHandle.getNoForeighnDtoDicts(),((DtoBase) list.get(0)).getDtoDictIndex())){
						for (int j = 0; j < list.size(); j++ ) {
							deleteWithPk(((DtoBase) list.get(j)));
						}
					}else{
						deleteWithForeign(list,dto);
					}

					for (int j = 0; j < list.size(); j++ ) {
						deleteChilds(((DtoBase) list.get(j)));
					}
				}

			}else {
				if (value != null  ) {
					deleteWithPk(((DtoBase) value));
					deleteChilds(((DtoBase) value));
				}
			}

		}
		
	}
	private void  deleteWithForeign(ArrayList childs,DtoBase parent) throws Exception{
		if(delListener != null){
			// A false return from the listener skips the delete for this list; deleteChilds still
			// descends into the children afterwards.
			if(!delListener.deleteWithForeign(childs,parent,connect)){
				return;
			}
		}
		ForeignHolder fholder = getForeignKeyFromChildIndex(((DtoBase) childs.get(0)),parent);
		DtoBase child = ((DtoBase)childs.get(0));

		DTOBaseHandle handle=groupCreatorHolder.getCreatorFac(child.getDtoGroupIndex()).getDtoCreator(child.getDtoDictIndex()).getDtoHandle();

		handle.setOutPutListener(listener);
		// Deletes every child row whose foreign key field equals the parent's matching key value.
		PreparedStatement sql = handle.createDeleteSql(connect, parent.getDtoValue(fholder.getParentIndex()), fholder.getMyIndex() );
		connect.executeInsertUpdate(sql);
	}
	
	private ForeignHolder getForeignKeyFromChildIndex(DtoBase child, DtoBase parent)throws Exception {
		DTOBaseHandle handleChild =groupCreatorHolder.getCreatorFac(child.getDtoGroupIndex()).getDtoCreator(child.getDtoDictIndex()).getDtoHandle();
		handleChild.setOutPutListener(listener); 
		Vector childForeign = handleChild.getVecForeign();
		DTOBaseHandle handleparent =groupCreatorHolder.getCreatorFac(parent.getDtoGroupIndex()).getDtoCreator(parent.getDtoDictIndex()).getDtoHandle();  
		handleparent.setOutPutListener(listener); 

		int [] parentPks = handleparent.getpKIndexes();
		for(int i=0;i<parentPks.length;i++){   
			Object parentValue=parent.getDtoValue(parentPks[i]);
			if(parentValue==null){
				throw new Exception("DtoDeleter getForeignKeyFromChildIndex parent pk null "+parent);
			}
			// Example: with a parent primary key value of 7, a child foreign holder whose field in
			// the child also holds 7 is returned; the first match wins, checked in parent key
			// order.
			for (int k = 0; k < childForeign.size() ; k++) {
				ForeignHolder fholder = (ForeignHolder) childForeign.get(k);
				Object childValue=child.getDtoValue(fholder.getMyIndex());
				if(parentValue.equals(childValue)){
					return fholder;
				}
			}
		}
		// Reached when no foreign field in the child equals any parent primary key value.
		throw new Exception("DtoDeleter getForeignKeyFromChildIndex key found in child parent>"+parent+" child >"+child)   ;    

	}
	
	
	
	public void deleteWithPk(DtoBase dto)throws Exception{
		if(delListener != null){
			if(!delListener.deleteWithPk(dto,connect)){
				return;
			}
		}
		DTOBaseHandle handle=groupCreatorHolder.getCreatorFac(dto.getDtoGroupIndex()).getDtoCreator(dto.getDtoDictIndex()).getDtoHandle(); 
		handle.setOutPutListener(listener);
		// Refuses to build a delete when any primary key value is null.
		if(!handle.arePrimaryKeysNotNull(dto.getValues())){
			throw new Exception("DtoDeleter.deleteWithPk Dto Primary null  !!!!" +  dto   );
		}
		PreparedStatement sql = handle.createDeleteSql(connect, dto.getValues(), handle.getFields() );
		connect.executeInsertUpdate(sql);
		
	}
		
 	
	private boolean contains(short[] exclude, short index) {
		for (int i = 0; i < exclude.length; i++) {
			if (exclude[i] == index) {
				return true;
			}
		}
		return false;
	}
	
	public void setListener(DtoOutputListner listener) {
		this.listener = listener;
	}

}
