package com.melvitro.cfg;

import com.melvitro.cfg.DataSourceCfgs.DataSourceCfg;
import com.melvitro.cfg.db.EscapeStringHolder;

import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

/**
 * The settings of dto.properties (a system property of the same name overrides one) and the base
 * of the database-specific rules. specialize gives the implementation that the data source names
 * in datasource.NAME.configProps.
 */
public abstract class ConfigProps {

  private static final Properties settings = new Properties();
  private static final HashMap<String, ConfigProps> specialized = new HashMap<String, ConfigProps>();

  static {
    try (InputStream in = ConfigProps.class.getResourceAsStream("/dto.properties")) {
      settings.load(in);
    }
    catch (Exception e) {
      throw new ExceptionInInitializerError("dto.properties not loaded: " + e);
    }
  }

  static String getSetting(String key, String defaultValue) {
    return System.getProperty(key, settings.getProperty(key, defaultValue));
  }

  public static ConfigProps specialize(DataSourceCfg dsCfg) {
    synchronized (specialized) {
      ConfigProps props = specialized.get(dsCfg.getConfigProps());
      if (props == null) {
        try {
          props = (ConfigProps) Class.forName(dsCfg.getConfigProps()).getDeclaredConstructor()
              .newInstance();
        }
        catch (ReflectiveOperationException e) {
          throw new IllegalStateException("ConfigProps " + dsCfg.getConfigProps() + " of " + dsCfg, e);
        }
        specialized.put(dsCfg.getConfigProps(), props);
      }
      return props;
    }
  }

  public static ConfigProps specialize(int dtoGroup) {
    return specialize(DataSourceCfgs.instance().getDsCfgForDtoGroup(dtoGroup));
  }

  /**
   * The column type of the group's data source for a DTO dbtype, from
   * datasource.NAME.columnType.DBTYPE; a dbtype not listed there is used as it is.
   */
  public static String getDBColumnType(int dtoGroup, String dbtype) {
    DataSourceCfg dsCfg = DataSourceCfgs.instance().getDsCfgForDtoGroup(dtoGroup);
    return getSetting("datasource." + dsCfg.getName() + ".columnType." + dbtype.toUpperCase(), dbtype);
  }

  public static boolean isDumpSql() {
    return Boolean.parseBoolean(getSetting("dumpSql", "false"));
  }

  public static boolean isProductiveSite() {
    return Boolean.parseBoolean(getSetting("productiveSite", "true"));
  }

  public static int getDbFetchLogLevel() {
    return Integer.parseInt(getSetting("dbFetchLogLevel", "0"));
  }

  public static boolean isDumpFilterValuesAsByte() {
    return Boolean.parseBoolean(getSetting("dumpFilterValuesAsByte", "false"));
  }

  /**
   * The escape clause that follows an escaped value in plain SQL.
   */
  public abstract String getEscapeChar(boolean isLike);

  /**
   * Escapes, in a like value, the SQL wildcard characters that the user typed literally, and
   * records in the holder whether it did.
   */
  public abstract void escapeShitChars(EscapeStringHolder holder, boolean isLike);

  /**
   * Turns the marker Q-#-M, a '?' typed in a filter value, into the one-character wildcard.
   */
  public abstract String escapeQMarkAndQ(String value);

  public abstract boolean useUpper(String dbtype);

  public abstract ResultSet getTables(String table, DatabaseMetaData md) throws SQLException;

  public abstract ResultSet getIndexInfo(String table, DatabaseMetaData md) throws SQLException;

  public abstract ResultSet getColumns(String table, String column, DatabaseMetaData md) throws SQLException;

  /**
   * The fetch size for a query read in blocks of fetchRows; -1 leaves the driver's size.
   */
  public abstract int getSqlFetchSize(int fetchRows, boolean useStreamingConnection);

  public abstract int getSQL_NULL_TYPE();

  public abstract String getDatabaseUserName(DatabaseMetaData md) throws SQLException;

  public abstract boolean useFullTextIndexes();

  /**
   * The expression an index of the column is built on.
   */
  public abstract String toUpperIndex(String jType, int len, String colname, boolean isForeign);

  public abstract void appendIndexPostfix(StringBuffer sql);

  /**
   * The statement that adds the column definitions in sql to the table.
   */
  public abstract String createAlterTable(String table, String sql);
}
