/*
 * Builds the SELECT, the COUNT and the printable SQL of a list of FilterElements, and binds their
 * values into a DtoStatement. Select list, FROM with WHERE, GROUP BY and ORDER BY each walk the
 * elements in the same order, so columns, tables and bound parameters line up. The first element
 * picks the data source config and the default order, so at least one element must be added before
 * any SQL or config is asked for, or elementAt(0) throws. A table with a virtual name is aliased
 * by it wherever a column is qualified.
 */
package com.melvitro.dto.filter;

import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoKeyHolder;
import com.melvitro.dto.base.ForeignHolder;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.db.DtoStatement;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A query over DTOs: the first FilterElement is the main DTO, each further one is joined to its
 * join handle through the foreign keys. Its columns are read from JDBC column 1 on, element by
 * element, in the order of getDtoFields.
 */
public class Filter implements Serializable {

  /**
   * Element 0 is the main DTO; the order here fixes column order, table order and parameter
   * numbering.
   */
  private Vector<FilterElement> filterElements = new Vector<FilterElement>();
  private String extSql = null;
  /**
   * Rows per block handed out to a query reading this filter; QueryTest shows 2 giving blocks of
   * 2, 2 and 1 from five rows.
   */
  private int fetchDTORows = 100;
  private int startJdbcRow = 0;
  private int stopJdbcRow = -1;
  private boolean useStreaminigConnection = false;

  public void addFilterElement(FilterElement element) {
    filterElements.addElement(element);
  }

  public DTOBaseHandle[] getDtoFields() {
    DTOBaseHandle[] handles = new DTOBaseHandle[filterElements.size()];
    for (int i = 0; i < handles.length; i++) {
      handles[i] = filterElements.elementAt(i).getDTOBaseUtil();
    }
    return handles;
  }

  public DataSourceCfgs.DataSourceCfg getDataSourceCfg() {
    return DataSourceCfgs.instance().getDsCfgForDtoGroup(
        filterElements.elementAt(0).getDTOBaseUtil().getDtoGroupIndex());
  }

  public DtoStatement createSQL(DBConnect dbconn) throws Exception {
    // GROUP BY has to precede ORDER BY; either part is an empty string when nothing applies.
    String sql = _select(false) + _from(false) + _groupBy() + _orderBy();
    return _statement(dbconn, sql);
  }

  /**
   * Counts the rows createSQL reads; a DISTINCT or GROUP BY select is counted as a whole.
   */
  public DtoStatement createCountSQL(DBConnect dbconn) throws Exception {
    String sql;
    String groupBy = _groupBy();
    // COUNT(*) over the FROM alone would count rows before DISTINCT or grouping merges them;
    // addresses of persons 1, 1 and 2 with a distinct person field count 3 that way but 2 through
    // the subquery.
    if (_isDistinct() || groupBy.length() > 0) {
      sql = "SELECT COUNT(*) FROM (" + _select(false) + _from(false) + groupBy + ") cnt";
    }
    else {
      sql = "SELECT COUNT(*)" + _from(false);
    }
    return _statement(dbconn, sql);
  }

  private DtoStatement _statement(DBConnect dbconn, String sql) throws Exception {
    DtoStatement stmt;
    // The scrollable statement is used only when scrollable statements are enabled and this filter
    // has not asked for streaming.
    if (DBConnect.isSCROLLABLE() && !useStreaminigConnection) {
      stmt = dbconn.createScrollableStatment(sql, true);
    }
    else {
      stmt = dbconn.createStatment(sql, true);
    }
    // Parameter numbers run on across elements: each element gets the count the previous one
    // returned, in the same element order in which _from writes their conditions.
    int valueCnt = 0;
    for (FilterElement element : filterElements) {
      valueCnt = element.appendValuesToStmt(stmt, valueCnt);
    }
    return stmt;
  }

  private boolean _isDistinct() {
    for (FilterElement element : filterElements) {
      if (element.isDistinct()) {
        return true;
      }
    }
    return false;
  }

  private static String _alias(DTOBaseHandle handle) {
    return handle.getVirtDbtable() != null ? handle.getVirtDbtable() : handle.getDbtable();
  }

  private String _select(boolean printable) {
    StringBuffer sb = new StringBuffer(_isDistinct() ? "SELECT DISTINCT " : "SELECT ");
    // A one-element array, so the same counter passes through every element's fetchColumns call.
    int[] jdbcPos = {0};
    for (int i = 0; i < filterElements.size(); i++) {
      FilterElement element = filterElements.elementAt(i);
      if (i > 0) {
        sb.append(",");
      }
      sb.append(element.fetchColumns(_alias(element.getDTOBaseUtil()) + ".", printable, jdbcPos));
    }
    return sb.toString();
  }

  private String _from(boolean printable) {
    StringBuffer from = new StringBuffer(" FROM ");
    Vector<String> where = new Vector<String>();
    for (int i = 0; i < filterElements.size(); i++) {
      FilterElement element = filterElements.elementAt(i);
      DTOBaseHandle handle = element.getDTOBaseUtil();
      if (i > 0) {
        from.append(", ");
      }
      if (printable) {
        from.append(element.getPrintableTableName());
      }
      else {
        // The real table name, followed by the virtual name as its alias when there is one, as in
        // "dbtable virt".
        from.append(handle.getDbtable());
        if (handle.getVirtDbtable() != null) {
          from.append(" " + handle.getVirtDbtable());
        }
      }
      StringBuffer sb = new StringBuffer();
      element.createSQL(sb, printable);
      // An element's own conditions are put in parentheses, so an OR inside them cannot bind to
      // other elements' conditions or to the join conditions once all are joined with AND.
      if (sb.length() > 0) {
        where.addElement("(" + sb + ")");
      }
      // Called in both directions because the foreign key may sit on either handle; a direction
      // with no matching foreign key adds nothing.
      if (element.isJoin()) {
        _joinConditions(handle, element.getJOINDTOBaseUtil(), where);
        _joinConditions(element.getJOINDTOBaseUtil(), handle, where);
      }
    }
    // The first condition opens WHERE and the rest are joined with AND; with no conditions no
    // WHERE is written.
    for (int i = 0; i < where.size(); i++) {
      from.append(i == 0 ? " WHERE " : " AND ");
      from.append(where.elementAt(i));
    }
    return from.toString();
  }

  /**
   * Adds "child.foreign = parent.key" for each foreign key of child that names a key of parent.
   */
  private static void _joinConditions(DTOBaseHandle child, DTOBaseHandle parent, Vector<String> where) {
    Vector foreign = child.getVecForeign();
    for (int i = 0; i < foreign.size(); i++) {
      ForeignHolder fholder = (ForeignHolder) foreign.elementAt(i);
      DTOFieldDef def = child.getFieldDef(fholder.getMyIndex());
      DTOFieldDef parentDef = DtoKeyHolder.getInstance().getMapParentForeign(def.getForeign());
      // A null parentDef, or a key that belongs to another table, adds no condition; table names
      // are compared ignoring case.
      if (parentDef != null && parentDef.getDbTable().equalsIgnoreCase(parent.getDbtable())) {
        where.addElement(_alias(child) + "." + def.getDbname() + " = " + _alias(parent) + "." +
                         parent.getFieldDef(fholder.getParentIndex()).getDbname());
      }
    }
  }

  private String _groupBy() {
    StringBuffer sb = new StringBuffer();
    for (FilterElement element : filterElements) {
      for (DTOFieldDef def : element.getGroupBys()) {
        sb.append(sb.length() == 0 ? " GROUP BY " : ", ");
        sb.append(_alias(element.getDTOBaseUtil()) + "." + def.getDbname());
      }
    }
    return sb.toString();
  }

  /**
   * The orders of all elements; without any, the primary key of the main DTO unless its element
   * avoids the automatic order.
   */
  private String _orderBy() {
    StringBuffer sb = new StringBuffer();
    for (FilterElement element : filterElements) {
      Enumeration en = element.getFilterOrders();
      while (en.hasMoreElements()) {
        FilterOrder order = (FilterOrder) en.nextElement();
        sb.append(sb.length() == 0 ? " ORDER BY " : ", ");
        sb.append(order.getAsXy() + (order.isASC() ? " ASC" : " DESC"));
      }
    }
    FilterElement main = filterElements.elementAt(0);
    // Applies only when no element supplied an order; a main handle with key fields 0 and 2 gives
    // " ORDER BY alias.f0, alias.f2".
    if (sb.length() == 0 && !main.isAvoidAutoOrderBy()) {
      DTOBaseHandle handle = main.getDTOBaseUtil();
      int[] pks = handle.getpKIndexes();
      for (int i = 0; i < pks.length; i++) {
        sb.append(i == 0 ? " ORDER BY " : ", ");
        sb.append(_alias(handle) + "." + handle.getFieldDef(pks[i]).getDbname());
      }
    }
    return sb.toString();
  }

  public String getExtSql() {
    return extSql;
  }

  /**
   * SQL of the caller's own that count runs in place of the filter.
   */
  public void setExtSql(String extSql) {
    this.extSql = extSql;
  }

  public int getFetchDTORows() {
    return fetchDTORows;
  }

  public void setFetchDTORows(int fetchDTORows) {
    this.fetchDTORows = fetchDTORows;
  }

  public int getStartJdbcRow() {
    return startJdbcRow;
  }

  public void setStartJdbcRow(int startJdbcRow) {
    this.startJdbcRow = startJdbcRow;
  }

  /**
   * -1: no stop row.
   */
  public int getStopJdbcRow() {
    return stopJdbcRow;
  }

  public void setStopJdbcRow(int stopJdbcRow) {
    this.stopJdbcRow = stopJdbcRow;
  }

  public boolean isUseStreaminigConnection() {
    return useStreaminigConnection;
  }

  public void setUseStreaminigConnection(boolean useStreaminigConnection) {
    this.useStreaminigConnection = useStreaminigConnection;
  }

  /**
   * The printable form of the query, with DTO and field names.
   */
  @Override
  public String toString() {
    // Uses printable names and leaves out GROUP BY and ORDER BY, so it is not the exact text
    // createSQL runs.
    return _select(true) + _from(true);
  }
}
