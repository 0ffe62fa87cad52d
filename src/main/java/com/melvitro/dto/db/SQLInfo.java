/*
 * Holds the bookkeeping for one executed query: the first and last row positions of the fetched
 * block, whether the last row was reached, the block size, and the query and read timings,
 * together with the row collections. It is a plain serializable holder with accessors, with two
 * exceptions. The read time accumulates across calls, and setting the result list empties the row
 * collections.
 */
package com.melvitro.dto.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * 
 * <p>
 * This class contains execute statement doc information (fromRow,toRow, LastRow and
 * time data for jdbc and db). 
 * 
 */

public class SQLInfo implements Serializable {
	/**
	 * Both positions start at -1 and keep that value until a caller sets them.
	 */
	private int FirstResultPosition = -1;

	private int LastResultPosition = -1;

	private long dbExecuteQueryTime = 0;

	private long jdbcReadTime = 0;

	private boolean isLastRow = false;

	/**
	 * dataH and rootDataV stay null until they are set; toString and setResultList dereference
	 * them and throw NullPointerException if neither setter ran first.
	 */
	private HashMap dataH = null;

	private Vector rootDataV = null;

	private long times = 0;

	private ArrayList resultList = null;

	private int fetchRowBlockSize = 0;

	@Override
	public String toString() {
		return "\n*******************************s\nFirstResultPosition:"
				+ FirstResultPosition + "\nLastResultPosition:"
				+ LastResultPosition + "\ndbExecuteQueryTime:"
				+ dbExecuteQueryTime + "\njdbcReadTime:" + jdbcReadTime
				+ "\nTime:" + times + "\ndtoRowsH:" + dataH.size()
				+ "\njdbcRowsV:" + rootDataV.size()+ "\nblockSize:" + fetchRowBlockSize + "\nisLastRow:"+ isLastRow+ "\n ";
	}

	public int getFirstResultPosition() {
		return FirstResultPosition;
	}

	public void setFirstResultPosition(int firstResultPosition) {
		FirstResultPosition = firstResultPosition;
	}

	public int getLastResultPosition() {
		return LastResultPosition;
	}

	public void setLastResultPosition(int lastResultPosition) {
		LastResultPosition = lastResultPosition;
	}

	public long getDbExecuteQueryTime() {
		return dbExecuteQueryTime;
	}

	public void setDbExecuteQueryTime(long dbExecuteQueryTime) {
		this.dbExecuteQueryTime = dbExecuteQueryTime;
	}

	public long getJdbcReadTime() {
		return jdbcReadTime;
	}

	/**
	 * Adds to the stored value rather than replacing it, so repeated calls sum the read time of
	 * several fetches; calls with 30 and then 20 leave 50.
	 */
	public void setJdbcReadTime(long jdbcReadTime) {
		this.jdbcReadTime += jdbcReadTime;
	}

	public boolean isLastRow() {
		return isLastRow;
	}

	public void setLastRow(boolean isLastRow) {
		this.isLastRow = isLastRow;
	}

	public HashMap getDataH() {
		return dataH;
	}

	public void setDataH(HashMap data) {
		this.dataH = data;
	}

	public Vector getRootDataV() {
		return rootDataV;
	}

	public void setRootDataV(Vector data) {
		this.rootDataV = data;
	}

	public long getTimes() {
		return times;
	}

	public void setTimes(long times) {
		this.times = times;
	}

	public ArrayList getResultList() {
		return resultList;
	}
	
	/**
	 * Empties the current row vector and map before storing the list, so the earlier row data is
	 * dropped even though the same collection objects stay referenced.
	 */
	public void setResultList(ArrayList resultList) {
		rootDataV.removeAllElements();
		dataH.clear();
		this.resultList = resultList;
	}

	/**
	 * @Methode: getFetchRowBlockSize
	 * @Beschreibung: der RBlockSize
	 * 
	 */
	public int getFetchRowBlockSize() {
		return fetchRowBlockSize;
	}

	/**
	 * @Methode: setFetchRowBlockSize
	 * @Beschreibung: der RBlockSize
	 * 
	 * @param fetchRowBlockSize
	 *            The fetchRowBlockSize to set.
	 */
	public void setFetchRowBlockSize(int fetchRowBlockSize) {
		// Stored exactly as given; it starts at 0 and is not checked against the row positions.
		this.fetchRowBlockSize = fetchRowBlockSize;
	}
}
