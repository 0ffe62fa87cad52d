/*
 * Implements the ConfigProps rules for MariaDB: like escaping with a backslash, '_' as the
 * one-character wildcard, metadata lookups in the connection's current catalog, streaming fetch
 * sizes and column-name indexes.
 */
package com.melvitro.cfg.db;

import com.melvitro.cfg.ConfigProps;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The rules for MariaDB. Its default like escape character is the backslash, so a bound like value
 * needs no ESCAPE clause; text compares case-insensitively, so indexes are on the plain column.
 */
public class MariaDbConfigProps extends ConfigProps {

  public String getEscapeChar(boolean isLike) {
    // The Java literal yields ESCAPE '\\' in the SQL text. A non-like compare gets no clause.
    return isLike ? "ESCAPE '\\\\'" : "";
  }

  public void escapeShitChars(EscapeStringHolder holder, boolean isLike) {
    if (!isLike) {
      return;
    }
    String value = holder.getOrigValue();
    // "50%_off" becomes "50\%\_off", and escapeDone is true. "abc" is unchanged, so escapeDone is
    // false.
    String escaped = value.replace("%", "\\%").replace("_", "\\_");
    holder.setEscapedValue(escaped);
    holder.setEscapeDone(!escaped.equals(value));
  }

  public String escapeQMarkAndQ(String value) {
    // '_' matches exactly one character in a like pattern.
    return value.replace("Q-#-M", "_");
  }

  public boolean useUpper(String dbtype) {
    return dbtype.equalsIgnoreCase("VARCHAR") || dbtype.equalsIgnoreCase("CHAR");
  }

  public ResultSet getTables(String table, DatabaseMetaData md) throws SQLException {
    // Passes the current catalog, with a null schema, so only tables of the connected database are
    // listed.
    return md.getTables(md.getConnection().getCatalog(), null, table, new String[] {"TABLE"});
  }

  public ResultSet getIndexInfo(String table, DatabaseMetaData md) throws SQLException {
    return md.getIndexInfo(md.getConnection().getCatalog(), null, table, false, false);
  }

  public ResultSet getColumns(String table, String column, DatabaseMetaData md) throws SQLException {
    return md.getColumns(md.getConnection().getCatalog(), null, table, column);
  }

  public int getSqlFetchSize(int fetchRows, boolean useStreamingConnection) {
    // For example, streaming with 10 rows gives 10. Without streaming, or with 0 rows, it gives
    // -1.
    return useStreamingConnection && fetchRows > 0 ? fetchRows : -1;
  }

  public int getSQL_NULL_TYPE() {
    return Types.NULL;
  }

  public String getDatabaseUserName(DatabaseMetaData md) throws SQLException {
    return md.getUserName();
  }

  public boolean useFullTextIndexes() {
    return true;
  }

  public String toUpperIndex(String jType, int len, String colname, boolean isForeign) {
    return colname;
  }

  public void appendIndexPostfix(StringBuffer sql) {
    sql.append(" not null ");
  }

  public String createAlterTable(String table, String sql) {
    // For example, table t and sql "c int" give "alter table t add (c int)".
    return "alter table " + table + " add (" + sql + ")";
  }
}
