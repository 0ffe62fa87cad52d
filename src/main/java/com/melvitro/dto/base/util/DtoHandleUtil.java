/*
 * Runs single and batch database writes, deletes, counts and table setup for DTOs, each through
 * one DBConnect. A public method either uses the connection given to the constructor or opens one
 * from the group index of the first handle, the given handle or the first DTO. It then passes that
 * connection to the handle or to a DtoDeleter, and calls CloseConnection in a finally block. The
 * elapsed time is logged only when the method returns without throwing. Setup methods for tables
 * call the handles directly and never touch a connection.
 */
package com.melvitro.dto.base.util;

import com.melvitro.cldto.base.DtoSorter;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.delete.DeleteHandle;
import com.melvitro.dto.base.delete.DtoDeleter;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.filter.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.apache.log4j.Category;

public class DtoHandleUtil {
	/**
	 * Shared log4j category for the timing messages of all instances.
	 */
	private static Category sysLog = Category.getInstance("spirit.dtos.db.util.DtoHandleUtil");

	/**
	 * When this is null, each method opens its own connection. When it is set, every method that
	 * uses a connection calls CloseConnection on it before returning.
	 */
	private DBConnect con = null;

	public DtoHandleUtil() {

	}
	public DtoHandleUtil(DBConnect con) {
		this.con = con;
	}
	/**
	 * Sorts the given list in place with a DtoSorter on sortField and returns that same list, not
	 * a copy.
	 */
	public static ArrayList sortDtos(ArrayList dtos, int sortField) {
		DtoSorter sorter = new DtoSorter(sortField, true);
		Collections.sort (dtos, sorter);
		return dtos;
	} 	
	
	/**
	 * Only the first element of dtoHandles does the work and gives the group index. The whole
	 * vector is turned into name and field data for it. An empty vector throws
	 * ArrayIndexOutOfBoundsException from elementAt(0).
	 */
	public void updateWithPk(DtoBase dto, Vector dtoHandles) throws Exception{
		long stop = System.currentTimeMillis();
		
		DBConnect dbconn = this.con;
		if (dbconn == null)
			dbconn = new DBConnect( ((DTOBaseHandle) dtoHandles.elementAt(0)).getDtoGroupIndex() );
		
		try {
		((DTOBaseHandle) dtoHandles.elementAt(0)).updateWithPk(dbconn, dto, Utilities.getDtoNameVector(dtoHandles), Utilities.getDtoFields(dtoHandles) );
				
		} finally {
			dbconn.CloseConnection();
		}
		
		// Skipped when the update throws, because the exception leaves the method before this
		// line.
		sysLog.info("Time-Check Breakpoint: DtoUtil.updateWithPk in " + (System.currentTimeMillis()-stop));
	}
	
	public void insert(DtoBase dto, Vector dtoHandles) throws Exception {
		long stop = System.currentTimeMillis();
		
		DBConnect dbconn = this.con;
		if (dbconn == null)
			dbconn = new DBConnect( ((DTOBaseHandle) dtoHandles.elementAt(0)).getDtoGroupIndex() );
		
		try {
			((DTOBaseHandle) dtoHandles.elementAt(0)).insert(dbconn, dto, Utilities.getDtoNameVector(dtoHandles), Utilities.getDtoFields(dtoHandles) );
		} finally {
			
			dbconn.CloseConnection();
		}
		
		sysLog.info("Time-Check Breakpoint: DtoUtil.insert in " + (System.currentTimeMillis()-stop));
	}
	
	/**
	 * Same connection handling as insert. The choice between insert and update is left to the
	 * handle.
	 */
	public void insertOrUpdate(DtoBase dto, Vector dtoHandles) throws Exception {
		long stop = System.currentTimeMillis();
		
		DBConnect dbconn = this.con;
		if (dbconn == null)
			dbconn = new DBConnect( ((DTOBaseHandle) dtoHandles.elementAt(0)).getDtoGroupIndex() );
		
		try {
			((DTOBaseHandle) dtoHandles.elementAt(0)).insertOrUpdate(dbconn, dto, Utilities.getDtoNameVector(dtoHandles), Utilities.getDtoFields(dtoHandles) );
		} finally {
			
			dbconn.CloseConnection();
		}
		
		// The message carries the insert label, so log searches for insertOrUpdate timings will
		// not match it.
		sysLog.info("Time-Check Breakpoint: DtoUtil.insert in " + (System.currentTimeMillis()-stop));
	}
	
	
	
	public void deleteWithPk(DtoBase dto, Vector dtoHandles) throws Exception{
		long stop = System.currentTimeMillis();
		
		DBConnect dbconn = this.con;
		if (dbconn == null)
			dbconn = new DBConnect( ((DTOBaseHandle) dtoHandles.elementAt(0)).getDtoGroupIndex() );
		
		try {
			((DTOBaseHandle) dtoHandles.elementAt(0)).deleteWithPk(dbconn, dto, Utilities.getDtoNameVector(dtoHandles), Utilities.getDtoFields(dtoHandles) );
			
		} finally {
			
			dbconn.CloseConnection();
		}
		
		sysLog.info("Time-Check Breakpoint: DtoUtil.deleteWithPk in " + (System.currentTimeMillis()-stop));
	}
	
	/**
	 * Every DTO in the list is updated on the same connection, in list order. An empty list still
	 * opens and closes a connection. The first failure stops the loop, so earlier DTOs stay
	 * updated and later ones are not tried.
	 */
	public void updateWithPks(ArrayList dtos, Vector dtoHandles) throws Exception {
		long stop = System.currentTimeMillis();
		
		DBConnect dbconn = this.con;
		if (dbconn == null)
			dbconn = new DBConnect( ((DTOBaseHandle) dtoHandles.elementAt(0)).getDtoGroupIndex() );
	
		try {
			// Each pass takes a new name vector from cloneMe and rebuilds the field data, instead
			// of reusing one vector for all DTOs.
			for (int i = 0; i < dtos.size(); i++) {
				((DTOBaseHandle) dtoHandles.elementAt(0)).updateWithPk(dbconn, (DtoBase) dtos.get(i), Utilities.getDtoNameVector(dtoHandles).cloneMe(), Utilities.getDtoFields(dtoHandles) );
			} 
		} finally {
			
			dbconn.CloseConnection();
		}
		
		sysLog.info("Time-Check Breakpoint: DtoUtil.updateWithPk in " + (System.currentTimeMillis()-stop));		
	}

	
	/**
	 * The handle gets the whole list and the changed DTO in one call, unlike the batch methods
	 * that loop here.
	 */
	public void updateWithPkOrList(ArrayList<DtoBase> dtoOrList, DtoBase dtoChanged, DTOBaseHandle handle) throws Exception {
		long stop = System.currentTimeMillis();
		
		DBConnect dbconn = this.con;
		if (dbconn == null)
			dbconn = new DBConnect(handle.getDtoGroupIndex());
	
		try { 
			handle.updateWithPkOrList(dbconn, dtoOrList, dtoChanged);
		} finally {			
			dbconn.CloseConnection();
		}
		
		sysLog.info("Time-Check Breakpoint: DtoUtil.updateWithPkOrList in " + (System.currentTimeMillis()-stop));
	}
	
	
	
	
	/**
	 * passwd is passed to the handle unchanged. This class does not check it.
	 */
	public void deleteAll(DTOBaseHandle handle, String passwd) throws Exception {
		long stop = System.currentTimeMillis();
		
		DBConnect dbconn = this.con;
		if (dbconn == null)
			dbconn = new DBConnect(handle.getDtoGroupIndex());
	
		try { 
			handle.deleteAll(dbconn, passwd);
		} finally {			
			dbconn.CloseConnection();
		}
		
		sysLog.info("Time-Check Breakpoint: DtoUtil.deleteAll in " + (System.currentTimeMillis()-stop));
	}		
	
	
	/**
	 * Hands the whole list to the handle in a single call on one connection.
	 */
	public void deleteWithPkOrList(ArrayList<DtoBase> dtoOrList, DTOBaseHandle handle) throws Exception {
		long stop = System.currentTimeMillis();
		
		DBConnect dbconn = this.con;
		if (dbconn == null)
			dbconn = new DBConnect(handle.getDtoGroupIndex());
	
		try { 
			handle.deleteWithPkOrList(dbconn, dtoOrList);
		} finally {			
			dbconn.CloseConnection();
		}
		
		sysLog.info("Time-Check Breakpoint: DtoUtil.deleteWithPkOrList in " + (System.currentTimeMillis()-stop));
	}		
	
	
	
	/**
	 * Inserts in list order and stops at the first exception, so earlier rows remain inserted.
	 */
	public void inserts(ArrayList dtos, Vector dtoHandles) throws Exception{
		long stop = System.currentTimeMillis();
		
		DBConnect dbconn = this.con;
		if (dbconn == null)
			dbconn = new DBConnect( ((DTOBaseHandle) dtoHandles.elementAt(0)).getDtoGroupIndex() );
		
		try { 
			for (int i = 0; i < dtos.size(); i++) {
				((DTOBaseHandle) dtoHandles.elementAt(0)).insert(dbconn, (DtoBase) dtos.get(i), Utilities.getDtoNameVector(dtoHandles).cloneMe(), Utilities.getDtoFields(dtoHandles) );
			} 
		} finally {
			
			dbconn.CloseConnection();
		}
		
		sysLog.info("Time-Check Breakpoint: DtoUtil.insert in " + (System.currentTimeMillis()-stop));		
	}
	
	public void insertsOrUpdates(ArrayList dtos, Vector dtoHandles) throws Exception{
		long stop = System.currentTimeMillis();
		
		DBConnect dbconn = this.con;
		if (dbconn == null)
			dbconn = new DBConnect( ((DTOBaseHandle) dtoHandles.elementAt(0)).getDtoGroupIndex() );
		// Keeps only the most recent failure, so the loop goes on through the list after an error.
		Exception lastEx = null;
		try { 
			for (int i = 0; i < dtos.size(); i++) {
				try {
					((DTOBaseHandle) dtoHandles.elementAt(0)).insertOrUpdate(dbconn, (DtoBase) dtos.get(i), Utilities.getDtoNameVector(dtoHandles).cloneMe(), Utilities.getDtoFields(dtoHandles) );
				} catch (Exception ex) { 
					// An earlier exception is printed here and then replaced. For example, if the
					// second and third of three DTOs fail, all three are tried and only the
					// third's exception is thrown.
					ex.printStackTrace();
					lastEx = ex;
				} 
			}
			
			// The rethrow happens inside the try, so the connection is still closed and the timing
			// line below is skipped.
			if (lastEx != null)
				throw lastEx;
		} finally {
			
			dbconn.CloseConnection();
		}
		
		sysLog.info("Time-Check Breakpoint: DtoUtil.insertsOrUpdates in " + (System.currentTimeMillis()-stop));		
	}		
	
	/**
	 * Deletes by primary key in list order. The first failure stops the loop.
	 */
	public void deleteWithPks(ArrayList dtos, Vector dtoHandles) throws Exception {
		long stop = System.currentTimeMillis();
		
		DBConnect dbconn = this.con;
		if (dbconn == null)
			dbconn = new DBConnect( ((DTOBaseHandle) dtoHandles.elementAt(0)).getDtoGroupIndex() );
		 
		try {		
			for (int i = 0; i < dtos.size(); i++) {
				((DTOBaseHandle) dtoHandles.elementAt(0)).deleteWithPk(dbconn, (DtoBase) dtos.get(i), Utilities.getDtoNameVector(dtoHandles).cloneMe(), Utilities.getDtoFields(dtoHandles) );
			}
		} finally {
			
			dbconn.CloseConnection();
		}
		
		sysLog.info("Time-Check Breakpoint: DtoUtil.deleteWithPk in " + (System.currentTimeMillis()-stop));
	}
	
	/**
	 * The group index comes from the first DTO in the list, so an empty list with no injected
	 * connection throws IndexOutOfBoundsException. All trees share one DtoDeleter and one
	 * connection.
	 */
	public void deleteTrees(ArrayList list, DeleteHandle deleteHandle) throws Exception {
		long stop = System.currentTimeMillis();

		DBConnect dbconn = this.con;
		if (dbconn == null)
			dbconn = new DBConnect( ((DtoBase) list.get(0)).getDtoGroupIndex() );
		
		try { 
			DtoDeleter del = new DtoDeleter(dbconn);
			for (int i = 0; i < list.size(); i++)
				del.deleteTree( (DtoBase) list.get(i), deleteHandle);
			
			// Logged inside the try, so the time does not include closing the connection.
			sysLog.info("Time-Check Breakpoint: DtoUtil.deleteTrees in " + (System.currentTimeMillis()-stop));
		} finally {
			 
			dbconn.CloseConnection();
		}
	}
	
	
	/**
	 * Same as deleteTrees for one DTO, whose own group index picks the connection.
	 */
	public void deleteTree(DtoBase dto, DeleteHandle deleteHandle) throws Exception {
		long stop = System.currentTimeMillis();

		DBConnect dbconn = this.con;
		if (dbconn == null)
			dbconn = new DBConnect(dto.getDtoGroupIndex());
		
		try { 
			DtoDeleter del = new DtoDeleter(dbconn);
			del.deleteTree( dto, deleteHandle);
			
			sysLog.info("Time-Check Breakpoint: DtoUtil.deleteTree in " + (System.currentTimeMillis()-stop));
		} finally {
			
			dbconn.CloseConnection();
		}
	} 
	
	
	
	/**
	 * Returns what handle.count reports for the filter. If counting throws, nothing is logged and
	 * the exception propagates after the finally block.
	 */
	public int count(Filter filter, DTOBaseHandle handle) throws Exception {
		long stop = System.currentTimeMillis();
		
		DBConnect dbconn = this.con;
		if (dbconn == null)
			dbconn = new DBConnect(handle.getDtoGroupIndex());

		try { 
			int cnt = handle.count(dbconn, filter);
			// CloseConnection runs here before the log and return, and the finally block calls it
			// again.
			dbconn.CloseConnection();
			
			sysLog.info("Time-Check Breakpoint: DtoUtil.count in " + (System.currentTimeMillis()-stop));
			
			return cnt;
		} finally {
			 
			dbconn.CloseConnection();
		}
	}
	
	
	

	
	/**
	 * Uses no DBConnect. The handle creates the table by itself.
	 */
	public void createTable(DTOBaseHandle handle) throws Exception {
		long stop = System.currentTimeMillis();

		handle.createTable();
		
		sysLog.info("Time-Check Breakpoint: DtoUtil.createTable in " + (System.currentTimeMillis()-stop));
	}
	/**
	 * Handles are processed in vector order. Each one is logged before its table is created.
	 */
	public void createTables(Vector handles) throws Exception {
		long stop = System.currentTimeMillis();

            for (int i=0; i<handles.size(); i++)  {
            try {
                sysLog.info("handles >" + handles.elementAt(i));
                ((DTOBaseHandle) handles.elementAt(i)).createTable();
            } catch (Exception e) {
                // A failure for one table is printed and the remaining tables are still created
                e.printStackTrace();
            }
		}
		
		// Logged even when some tables failed, since those errors are caught in the loop.
		sysLog.info("Time-Check Breakpoint: DtoUtil.createTable in " + (System.currentTimeMillis()-stop));
	}	
	public void dropTable(DTOBaseHandle handle) throws Exception {
		long stop = System.currentTimeMillis();

		handle.dropTable();
		
		sysLog.info("Time-Check Breakpoint: DtoUtil.dropTable in " + (System.currentTimeMillis()-stop));
	}
	
	/**
	 * Unlike createTables, the first failing drop throws at once and the remaining tables are left
	 * in place.
	 */
	public void dropTables(Vector handles) throws Exception {
		long stop = System.currentTimeMillis();

		for (int i=0; i<handles.size(); i++) 
			((DTOBaseHandle) handles.elementAt(i)).dropTable();
		
		sysLog.info("Time-Check Breakpoint: DtoUtil.dropTables in " + (System.currentTimeMillis()-stop));
	}	
	
	
}
