/*
 * Runs a filter's SQL query and turns its rows into DTOs in blocks. The constructor reuses or
 * opens a connection, builds and executes the statement, records the column types and moves to the
 * filter's start row. Callers then call SQLMore or SQLMoreMoveable until the returned SQLInfo
 * reports the last row, and finally close. Each JDBC row is split across the filter's handles,
 * each reading its own column range into one DTO; mapTree holds keys already produced so a keyed
 * DTO repeated within one block is emitted once. The constructor and every fetch or cursor method
 * close the query on failure and rethrow.
 */
package com.melvitro.dto.db;

import com.melvitro.cfg.ConfigProps;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.filter.Filter;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

public class DBQuery implements Serializable  {
	
	/**
	 * May be a connection shared by the caller; close() closes it either way.
	 */
	private DBConnect dbconn=null;
	/**
	 * JDBC column type per column number, rebuilt on each execution and passed to each handle's
	 * readValue.
	 */
	private int[] dbcoltypes;
	private ResultSet result=null;
	
	/**
	 * One handle per DTO type in a row, in column order; a handle's position in this array is part
	 * of each lookup key.
	 */
	private DTOBaseHandle[] handles=null;
	/**
	 * Keys already read in the current block; only the keys matter, values stay null. It is
	 * cleared at each fetch and replaced when the cursor moves back or the query is re-executed.
	 */
	private HashMap mapTree=null;
	private DtoStatement sql=null;
		
	/**
	 * Duration of the last statement execution in milliseconds; -1 until one has run.
	 */
	private long DbExecuteQueryTime=-1;
        
        //gesamt Abarbeitung dieser Query (von new DBQuery() bis last row)
	private long times=0;
        
        //Abgeleitet von Filter.getFetchRows etc and stopRow
	private int filter_fetchRows=0;
	/**
	 * Remaining count of DTO-producing rows before the query counts as finished; -1 means no
	 * limit.
	 */
	private int filter_stopRow=-1;
	
	private static final Category sysLog=Category.getInstance("spirit.dtos.db.query.DBQuery");
	 	
	/**
	 * dbconn is set before _initFilter so a shared connection is reused. filter_fetchRows is set
	 * before it because the fetch size is derived from it.
	 */
	public DBQuery(Filter filter,DBConnect dbconnShared) throws Exception {
            
		try {
                    dbconn=dbconnShared;
                    sysLog.debug(" init new DBQuery :" + this.hashCode());
                    long stop=System.currentTimeMillis();
                    times=System.currentTimeMillis();
                    filter_fetchRows = filter.getFetchDTORows();
                    filter_stopRow = filter.getStopJdbcRow();                    
                    sql=_initFilter(filter);
                    sysLog.debug("_initFilter in :"+(System.currentTimeMillis()-stop));
                    _initResult(sql);
                    sysLog.debug("_initResult in :"+(System.currentTimeMillis()-stop));
                    // Moves onto the start row so the first fetch reads the row after it; e.g. a
                    // start row of 10 leaves the cursor on row 10, and reading begins at row 11.
                    if (filter.getStartJdbcRow()>0) {
                            setAbsoluteCursorPosition(filter.getStartJdbcRow());
                    }
                    handles=filter.getDtoFields();
                    sysLog.debug("init DBQuery in :"+(System.currentTimeMillis()-stop));

                } catch (Exception e) {                    
                    // A failure here releases the result set, statement and connection before
                    // rethrowing, so a half-built query holds no JDBC resources.
                    sysLog.error(" Error-DBQuery.init .... close()",e);
                    close();
                    throw(e);
		}
                
	}
	
	/**
	 * Repeated calls do nothing more, since each resource is nulled after closing. SQL errors
	 * while closing are printed, not thrown. The connection is closed even when it was passed in
	 * shared. No fetch or cursor call may follow, because result, sql and mapTree are then null.
	 */
	public void close() {
            sysLog.debug(" close :" + this.hashCode());
            if (mapTree!=null) {
                mapTree.clear();
                mapTree=null;
            }
            if (result != null) try { result.close(); } catch (SQLException ex) {ex.printStackTrace();}
            if (sql != null && sql.getStmt() != null) try {sql.getStmt().close();} catch (SQLException ex) {ex.printStackTrace();}
            sql = null;
            result = null;
            if (dbconn != null) dbconn.CloseConnection();
            dbconn = null;
	}
	/**
	 * Fetches the next block using the filter's fetch size.
	 */
	public SQLInfo SQLMore() throws Exception {
            try {
                return SQLMoreMoveable(filter_fetchRows);
            } catch (Exception e) {
                sysLog.error(" Error-DBQuery.SQLMore .... close()",e);
                close();
                throw(e);
            }
	}

	/**
	 * A negative fetchRows first moves the cursor back that many rows and then reads the same
	 * number forward (see _getNext). Because mapTree is cleared first, keys are deduplicated only
	 * within one returned block.
	 */
	public SQLInfo SQLMoreMoveable(int fetchRows) throws Exception {		
            try {
                long stop=System.currentTimeMillis();
                mapTree.clear(); //clear pks from the last cycle
                SQLInfo sqlinfo=new SQLInfo();
                sqlinfo.setDbExecuteQueryTime(DbExecuteQueryTime);
                _getNext(sqlinfo,fetchRows);
                // The block reached the stop row exactly, so the query is marked finished even if
                // more JDBC rows exist.
                if (sqlinfo.getRootDataV().size()==filter_stopRow) {
                        sqlinfo.setLastRow(true);
                }
                // Example: a stop row of 100 with 40 rows returned leaves 60 for the next call; -1
                // (no stop row) stays.
                if (filter_stopRow!=-1) filter_stopRow=filter_stopRow-sqlinfo.getRootDataV().size();  //reduce by returned rows ... to have the right stop at the end !!!    
                // times holds the construction timestamp, so this is the total time since the
                // query was created.
                sqlinfo.setTimes(System.currentTimeMillis()-times);
                sysLog.debug("SQLMore in :"+(System.currentTimeMillis()-stop));
                if (sqlinfo.isLastRow()) {
                    sysLog.debug("All done in :"+sqlinfo.getTimes()+", DbExecuteQueryTime :"+sqlinfo.getDbExecuteQueryTime()+", JdbcReadTime:"+sqlinfo.getJdbcReadTime()+", rows:"+sqlinfo.getLastResultPosition());
                }
                return(sqlinfo);
            } catch (Exception e) {
                sysLog.error(" Error-DBQuery.SQLMoreMoveable .... close()",e);
                close();
                throw(e);
            }
	}

	public void setAbsoluteCursorPosition(int pos) throws Exception {
            try {
                // Scroll-insensitive results jump directly. Moving backwards resets the tracked
                // keys so that rows read again produce DTOs again.
                if (sql.getStmt().getResultSetType()==ResultSet.TYPE_SCROLL_INSENSITIVE) {
                    if (pos<result.getRow()) {mapTree=new HashMap();} //reset tracked pks when moving backwards
                    result.absolute(pos);
                }else{
                    // Any other result set type is treated as forward-only. A backward move
                    // re-executes the query, which also resets mapTree and the column types. The
                    // cursor then steps forward with next() until its row number reaches pos; e.g.
                    // moving from row 3 to pos 7 takes four next() calls.
                    if (pos<result.getRow()) {_initResult(sql);}
                    for (int i=result.getRow();i<pos;i++) {
                        result.next();
                    }
                }
            } catch (Exception e) {
                sysLog.error(" Error-DBQuery.setAbsoluteCursorPosition .... close()",e);
                close();
                throw(e);
            }
        }

	public void setRelativeCursorPosition(int pos) throws Exception {
            try {
                // pos is relative to the current row: negative moves back, positive forward.
                if (sql.getStmt().getResultSetType()==ResultSet.TYPE_SCROLL_INSENSITIVE) {
                    if (pos<0) {mapTree=new HashMap();}  //reset tracked pks when moving backwards
                    result.relative(pos);
                }else{
                    // On the forward-only path a backward move becomes an absolute target. E.g. at
                    // row 50 with pos -20 the query is re-executed and stepped 30 times, ending on
                    // row 30.
                    if (pos<0) {
                        int actpos=result.getRow();
                        pos=actpos+pos;
                        _initResult(sql);
                    }
                    for (int i=0;i<pos;i++) {
                        result.next();
                    }
                }
            } catch (Exception e) {
                sysLog.error(" Error-DBQuery.setRelativeCursorPosition .... close()",e);
                close();
                throw(e);
            }
	}

	/**
	 * Reads JDBC rows until fetchJdbcRows rows have produced at least one new DTO, the stop row is
	 * reached or the result ends. Each such row becomes a Vector of its new DTOs in rootDataV, and
	 * every DTO is also stored in dataH under its key. row counts the JDBC rows actually consumed.
	 */
	private void _getNext(SQLInfo sqlinfo,int fetchJdbcRows) throws Exception {
		
            long stop=System.currentTimeMillis();
            HashMap map=new HashMap();//key: pk , value: dto
            Vector v=new Vector();
            sqlinfo.setDataH(map);
            sqlinfo.setRootDataV(v);
            int row=0;
            
            // E.g. -20 moves the cursor 20 rows back, and then 20 rows are read forward.
            if (fetchJdbcRows<0) {
                setRelativeCursorPosition(fetchJdbcRows); //move back before reading
                fetchJdbcRows=fetchJdbcRows*(-1); //fetchrows nun positiv ... wird in _getNext im Folgenden weiterverwendet ...
            }
            if (ConfigProps.getDbFetchLogLevel() >= 4) sysLog.debug("fetch nextRows fetchJdbcRows : '"+fetchJdbcRows + "' ###########################################################");

            sqlinfo.setFetchRowBlockSize(fetchJdbcRows);
		
            // Only rows that yielded a DTO count toward the block, so rows whose DTOs were all
            // skipped make the loop read extra JDBC rows.
            while (v.size() < fetchJdbcRows) {
                row++;
                // Checked before next(), so no JDBC row is consumed once the limit is met.
                if (filter_stopRow!=-1 && filter_stopRow <= v.size()) {
                    sqlinfo.setLastRow(true);
                    row--; //this row is not read
                    if (ConfigProps.getDbFetchLogLevel() >= 5) sysLog.debug("lastRow (filterStopRow) actRow : "+row+",... break ... ******************************************* ");
                    break;
                }

                if (result.next()) {
                    try {
                        // If getRow() throws here, the first position falls back to 1.
                        if (row==1) sqlinfo.setFirstResultPosition(result.getRow());
                    } catch (Exception e) {
                        if (ConfigProps.getDbFetchLogLevel() >= 1) sysLog.warn("Error setFirstResultPosition on SQLInfo (ResultSet.getRow())...... ignore and set to one !!!!! (MySql streaming result ??) ");
                        sqlinfo.setFirstResultPosition(1);
                    }
                    if (ConfigProps.getDbFetchLogLevel() >= 4) sysLog.debug("readNextJDBCRow : handles.length  '"+handles.length+"' ---------------------------------------------- ");
                    Vector rowV=new Vector();
                    for (int lw=0;lw<handles.length;lw++) {
                            DTOBaseHandle actHandle=handles[lw];

                            int readCnt=actHandle.getStartPos()+1; //+1  ->  spaltenzähler
                            if (ConfigProps.getDbFetchLogLevel() >= 5) sysLog.debug("start readNextDto : "+actHandle.getName()+", rowPos :"+readCnt+", ............................................");
                            String id=lw+":"; //the handle's position keeps equal keys of different handles apart
                            // Key columns are read only when the handle has key fields among its
                            // return fields. Otherwise the key array is empty and the id stays
                            // just the handle position.
                            boolean existsTMP = actHandle.containsTmpFieldsPK();
                            int[] pKIndexes = actHandle.getpKIndexes();
                            Object[] objPrimKeys ;
                            if (existsTMP) {
                                objPrimKeys = new Object[pKIndexes.length];
                            } else {
                                objPrimKeys = new Object[0];
                            }
                            
                            boolean isPKNotNull = true;
                            if (ConfigProps.getDbFetchLogLevel() >= 6) sysLog.debug("objPrimKeys size : "+objPrimKeys.length);
                            for (int i=0;i<objPrimKeys.length;i++) {                                
                                // Key columns are located relative to the handle's first column;
                                // e.g. startPos 4 and key index 0 read column 5.
                                Object obj=result.getObject(readCnt+pKIndexes[i]);
                                if (ConfigProps.getDbFetchLogLevel() >= 6) sysLog.debug("readPK : "+obj+", rowPos :"+(readCnt+pKIndexes[i]));
                                // isPKNotNull becomes false as soon as any key column is null, and
                                // the handle then yields no DTO for this row.
                                if (obj==null) isPKNotNull=false;
                                // The lookup key is the handle's position followed by the key values
                                // concatenated in field order.
                                id=id+obj;
                                objPrimKeys[i]=obj;
                            }
                            // A null key skips this handle for the row; the remaining handles are
                            // still read.
                            if (!isPKNotNull) {
                                if (ConfigProps.getDbFetchLogLevel() >= 6) {
                                    sysLog.debug("PK == null fetch next row ... rowPos: "+readCnt);
                                }
                            } else if (mapTree.containsKey(id)) {
                                //Key (PK) bereits in globaler Verwaltung
                                if (ConfigProps.getDbFetchLogLevel() >= 6) {
                                    sysLog.debug("dto already exists -> read next... pk: "+id+", actHandle: "+actHandle.getName()+",... continue... rowPos: "+readCnt);
                                }
                            } else {
                                //Key noch nicht in globaler Verwaltung ->create ...
				if (ConfigProps.getDbFetchLogLevel() >= 6) sysLog.debug("dto NOT exists -> read "+id+" "+actHandle.getName()+" ... create emptyDto ....");
		
				DtoBase dto=null;

				// An alternative creator, when set, takes precedence over the handle's own DTO
				// creation.
				if (actHandle.getAlternativedtoCreator()!=null) {
					dto=actHandle.getAlternativedtoCreator().newDto();
				}else {
					dto=actHandle.getNewDto();
				}
				
                            
                                Object[] columnsinfo=actHandle.getTmpReturnFields();
                            
                                int valuesLen=columnsinfo.length;

				//set PKs to new DTO
				for (int i=0;i<objPrimKeys.length;i++) {
					Object value = objPrimKeys[i];
                                    // Null key values leave the DTO field unset.
                                    if (value!=null) {
                                        if (ConfigProps.getDbFetchLogLevel() >= 6) sysLog.debug("set PK to DTO index '"+pKIndexes[i]+"', actHandle: "+actHandle.getName());
                                        dto.setDtoValueFast(pKIndexes[i], value);
                                    }
				}
				// Value columns follow the key columns: readCnt skips one column per key, and
				// field reading resumes at position objPrimKeys.length of getTmpReturnFields. E.g.
				// startPos 4, one key at index 0 and four return fields read the key from column 5
				// and fields 1 to 3 from columns 6, 7 and 8.
				readCnt=readCnt+objPrimKeys.length;
				if (ConfigProps.getDbFetchLogLevel() >= 6) {
                                    sysLog.debug("start readValues actDtoPos :"+objPrimKeys.length+", dtoColumnLen :"+valuesLen+", rowPos: "+readCnt+", actHandle: "+actHandle.getName());
                                }
				for (int i=objPrimKeys.length;i<valuesLen;i++) {
                            
					Object value = actHandle.readValue(result,readCnt++,dbcoltypes,(DTOFieldDef)columnsinfo[i]);
                                    if (ConfigProps.getDbFetchLogLevel() >= 7) {
                                        sysLog.debug("getValue '"+value+"',  actDtoPos :"+i+",fullDtoLen :"+valuesLen+", rowPos: "+readCnt);
                                    }
                                    //setValue
                                    if (value!=null) {
                                        // Values go to the DTO index given by their field
                                        // definition, not to their position in the return fields.
                                        // Null values are skipped, leaving the DTO's default.
                                        DTOFieldDef fdef=(DTOFieldDef)columnsinfo[i];
                                        dto.setDtoValueFast(fdef.getIndex(),value);
                                        if (ConfigProps.getDbFetchLogLevel() >= 6) {
                                            sysLog.debug("setValueToDto field: '"+fdef.getName()+"',  fieldIndex :"+fdef.getIndex()+",fullDtoLen :"+fdef.getDbname()+", rowPos: "+readCnt+", value: "+value+", class: "+value.getClass());
                                        }
				    }
				}
				// A freshly read DTO starts with no field marked modified.
				dto.setAllModifiedFields(false);
                                // Keyed DTOs are entered in mapTree, so the same key later in this
                                // block is skipped. Keyless DTOs are never entered, so every row
                                // yields a new one. Their key becomes the DTO's hashCode, which is
                                // also written into field 0.
                                if (objPrimKeys.length>0) { //only track dtos with pk ...
                                    mapTree.put(id,null);
                                } else {
                                    if (ConfigProps.getDbFetchLogLevel() >= 6) sysLog.debug("use dto.hashCode for PK (DISTINCT) oldPK "+id+", newPK : '"+dto.hashCode()+"', "+actHandle.getName()+", rowPos: "+readCnt);

                                    id=""+dto.hashCode();
                                    dto.setDtoValueFast(0, id); //no pk was selected -> use the hashcode as pk
                                }
				if (ConfigProps.getDbFetchLogLevel() >= 6) sysLog.debug("save pk&Dto for reuse DTO..  pk: '"+id+"', "+actHandle.getName()+", rowPos: "+readCnt);
                                if (ConfigProps.getDbFetchLogLevel() >= 8) sysLog.debug("dto finished :"+dto);
				// E.g. handle 0 with key value 42 is stored under "0:42".
				map.put(id,dto);
				rowV.addElement(dto);
				if (ConfigProps.getDbFetchLogLevel() >= 5) sysLog.debug("end Dto : "+actHandle.getName()+", rowPos :"+readCnt);
                            }
			}
                        // Rows where every handle was skipped add nothing and do not count toward
                        // the block.
                        if (rowV.size() >0) v.addElement(rowV);
                    } else {  //rs.next (result.next)
                        sqlinfo.setLastRow(true);
                        // Undoes the increment for the row that did not exist.
                        row--;
                        if (ConfigProps.getDbFetchLogLevel() >= 5) sysLog.debug("lastRow (JDBCResult.next = false) actRow : "+row+",... break ...  ******************************************* ");
                        break;
                    }

                }//while
                // E.g. a first position of 11 with 20 rows read gives 31.
                sqlinfo.setLastResultPosition(row+sqlinfo.getFirstResultPosition());                
                // Adds this read's time to whatever read time sqlinfo already holds.
                sqlinfo.setJdbcReadTime(sqlinfo.getJdbcReadTime()+ (System.currentTimeMillis()-stop));
                
        }
        
        @Override
        protected void finalize() throws Throwable {
            // Releases JDBC resources if the query is garbage-collected without close(); close()
            // tolerates being called again.
            close();
        }
	
	/**
	 * Opens its own connection only when no shared one was given. A fetch size of -1 from the data
	 * source configuration leaves the driver's default.
	 */
	private DtoStatement _initFilter(Filter filter) throws Exception {              
		DataSourceCfgs.DataSourceCfg dsCfg = filter.getDataSourceCfg();
                if (dbconn==null) {
                       dbconn=new DBConnect(dsCfg);
                }
		DtoStatement stmt=filter.createSQL(dbconn);
                int sqlFetchSize = ConfigProps.specialize(dsCfg).getSqlFetchSize(filter_fetchRows, filter.isUseStreaminigConnection());
                if (sqlFetchSize != -1) {
                    stmt.getStmt().setFetchSize(sqlFetchSize);
                }
		return stmt;
	}
	
	/**
	 * Each execution replaces the result, starts an empty key map and records the execution time.
	 * It runs at construction and whenever a forward-only cursor must move back.
	 */
	private void _initResult(DtoStatement sql) throws Exception {
		long stop=System.currentTimeMillis();
		result=_execute(sql);
		mapTree=new HashMap();
		DbExecuteQueryTime=System.currentTimeMillis()-stop;		
	}
        
        /**
         * Builds the table that readValue receives for every value column.
         */
        private int[] _createColumnTypes(ResultSet result) throws Exception {
            ResultSetMetaData md=result.getMetaData();
            int[] dbcoltypes=new int[md.getColumnCount()+1]; //index 0 unused, JDBC columns begin with 1
            for (int i=1;i<dbcoltypes.length;i++) {
                    dbcoltypes[i]=md.getColumnType(i);
            }
            return dbcoltypes;
        }

	
	/**
	 * Also stores the result in the field directly. A null result from executeSearch is turned
	 * into an exception.
	 */
	private ResultSet _execute(DtoStatement sql) throws Exception {
		result=dbconn.executeSearch(sql);
                if (result==null) {
                    throw new Exception("ResultSet is NULL");
                }
                dbcoltypes=_createColumnTypes(result);
		return result;
	}
}
