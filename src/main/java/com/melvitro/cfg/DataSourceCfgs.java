/*
 * Builds a DataSourceCfg for a DTO group on first request: dtogroup.N gives the name, and
 * datasource.NAME.* gives the rest, read through ConfigProps.getSetting. Results are cached by
 * data source name, so groups naming the same source share one object. The synchronized lookup
 * guards the cache.
 */
package com.melvitro.cfg;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The data sources of dto.properties: dtogroup.N names the data source of DTO group N, and
 * datasource.NAME.* holds its settings.
 */
public class DataSourceCfgs {

  private static final DataSourceCfgs instance = new DataSourceCfgs();

  /**
   * Keyed by data source name, not by group number.
   */
  private final HashMap<String, DataSourceCfg> mapDsCfgs = new HashMap<String, DataSourceCfg>();

  public static DataSourceCfgs instance() {
    return instance;
  }

  public synchronized DataSourceCfg getDsCfgForDtoGroup(int dtoGroup) {
    // No default applies, so a group without a dtogroup.N entry throws instead of falling back.
    String name = ConfigProps.getSetting("dtogroup." + dtoGroup, null);
    if (name == null) {
      throw new IllegalArgumentException("no data source configured for DTO group " + dtoGroup);
    }
    DataSourceCfg dsCfg = mapDsCfgs.get(name);
    if (dsCfg == null) {
      String prefix = "datasource." + name + ".";
      // Defaults for a source named IDPDS: jndiName java:/IDPDS, pool 5, prepared statements on,
      // and no databaseName or configProps. A non-numeric pool count throws NumberFormatException.
      // Once cached, later setting changes are not read again.
      dsCfg = new DataSourceCfg(name,
                                ConfigProps.getSetting(prefix + "jndiName", "java:/" + name),
                                ConfigProps.getSetting(prefix + "databaseName", null),
                                Integer.parseInt(ConfigProps.getSetting(prefix + "poolConnectionCount", "5")),
                                Boolean.parseBoolean(ConfigProps.getSetting(prefix + "usePrepareStatement", "true")),
                                ConfigProps.getSetting(prefix + "configProps", null));
      mapDsCfgs.put(name, dsCfg);
    }
    return dsCfg;
  }

  /**
   * Has only getters, so its values stay as constructed.
   */
  public static class DataSourceCfg implements Serializable {

    private String name;
    private String datasource;
    private String databaseName;
    private int dtoPoolConnectionCount;
    private boolean usePrepareStatement;
    private String configProps;

    public DataSourceCfg(String name, String datasource, String databaseName,
                         int dtoPoolConnectionCount, boolean usePrepareStatement, String configProps) {
      this.name = name;
      this.datasource = datasource;
      this.databaseName = databaseName;
      this.dtoPoolConnectionCount = dtoPoolConnectionCount;
      this.usePrepareStatement = usePrepareStatement;
      this.configProps = configProps;
    }

    public String getName() {
      return name;
    }

    /**
     * The JNDI name, such as java:/IDPDS.
     */
    public String getDatasource() {
      return datasource;
    }

    public String getDatabaseName() {
      return databaseName;
    }

    public int getDtoPoolConnectionCount() {
      return dtoPoolConnectionCount;
    }

    public boolean isUsePrepareStatement() {
      return usePrepareStatement;
    }

    /**
     * The class name of the ConfigProps of this data source.
     */
    public String getConfigProps() {
      return configProps;
    }

    @Override
    public String toString() {
      return name + "(" + datasource + ", " + databaseName + ")";
    }
  }
}
