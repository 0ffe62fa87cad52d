/*
 * Wraps one JDBC connection for one data source configuration and runs SQL on it. On first use the
 * class decides, once for the whole JVM, whether it runs in a JBoss server: there the connection
 * comes from the JNDI DataSource, elsewhere from a connection borrowed from DtoConnectionPool.
 * createJDBCConnection builds a physical connection from a matching -ds.xml file in the working
 * directory, and keeps the parsed settings in a static map that createDataSourceConnection also
 * fills from metadata. Callers create statements, run them with executeSearch or
 * executeInsertUpdate, and end with commitAndClose, rollback or CloseConnection. Calling
 * setAutoCommit(false) turns the instance into a transaction connection that CloseConnection will
 * not release.
 */
package com.melvitro.dto.db;

import com.melvitro.cfg.ConfigProps;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.cfg.DataSourceCfgs.DataSourceCfg;
import com.melvitro.dto.base.Utilities;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DBConnect implements Serializable
{

    /**
     * Constant reported by isSCROLLABLE; it is always true.
     */
    private static final boolean IS_SCROLLABLE = true;

    private java.sql.Connection connection = null;
    /**
     * Static, so logMetaData writes the connection details once for all instances together, not
     * once per connection.
     */
    private static boolean isInfoPrinted = false;

    /**
     * Lazily filled by getURL and getUserName, then reused for the life of this instance.
     */
    private String DB_Connection_URL = null;
    private String DB_User_Name = null;

    private static final byte APPLICATION_SERVER_CONNECTION = 1;
    private static final byte CLIENT_CONNECTION = 2;
    private static final byte UNKNOWN_CONNECTION = 0;
    /**
     * Tri-state flag shared by all instances: UNKNOWN until the first isApplicationServer call,
     * then fixed to APPLICATION_SERVER or CLIENT for good.
     */
    private static byte isApplicationServer = UNKNOWN_CONNECTION;

    
    /**
     * One shared factory, used by getConfig to create a new DocumentBuilder for each -ds.xml file.
     */
    private static DocumentBuilderFactory factory = newSafeFactory();

    private static final Category sysLog = Category.getInstance("spirit.dtos.db.connect.DBConnect");

    /**
     * Shared by all instances: the settings of the data source last read from a -ds.xml file (a
     * pool of another data source reads its file again), or the first data source connection's
     * metadata.
     */
    private static HashMap<String,String> jdbcConnCfgCache = new HashMap<String,String>();
    
    /**
     * Set by init; it stays null after the package-private no-arg constructor, and the statement
     * methods and getUserName read it.
     */
    private DataSourceCfg usedDsCfg = null;
    
    /**
     * Read on the pooled instance: closeCon sets it on poolInstance to hand the connection back.
     */
    boolean isFreeConnection = true;
    
    /**
     * mark for the free connection holding by the DtoConnectionPool
     */
    private DBConnect poolInstance = null;
    
    /**
     * Mirrors the mode last pushed to the connection by setAutoCommit; it starts true without
     * asking the connection.
     */
    private boolean autoCommit = true;
    
    /**
     * DocumentBuilderFactory that does not resolve external entities or DTDs
     */
    private static DocumentBuilderFactory newSafeFactory() {
        // Each setFeature throws ParserConfigurationException if the parser lacks that feature,
        // and the later setFeature calls are then skipped.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        try {
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features; keep its defaults
        }
        return f;
    }
    
    /**
     * Looks up the data source configured for the DTO group index, then connects as the other
     * constructor does.
     */
    public DBConnect(int dtoGrIndex) throws NamingException, SQLException, ClassNotFoundException, ParserConfigurationException {
        init(DataSourceCfgs.instance().getDsCfgForDtoGroup(dtoGrIndex));
    }
    
    /**
     * Konstruktor
     * 
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    public DBConnect(DataSourceCfg usedDsCfg) throws NamingException, SQLException, ClassNotFoundException, ParserConfigurationException
    {
        init(usedDsCfg);
    }
    
    /**
     * Leaves connection, usedDsCfg and poolInstance null; nothing is opened.
     */
    DBConnect() throws NamingException, SQLException, ClassNotFoundException, ParserConfigurationException {}
    
    private void init(DataSourceCfg usedDsCfg) throws NamingException, SQLException, ClassNotFoundException, ParserConfigurationException
    {
        // Must come first, because createDataSourceConnection looks up usedDsCfg.getDatasource().
        this.usedDsCfg = usedDsCfg;
        if (sysLog.isDebugEnabled()){sysLog.debug( "-----> init new DB-Connection (id:"+this.hashCode()+"), DS:"+usedDsCfg );}
        if(isApplicationServer()){
            createDataSourceConnection();
        }else{
            long stop = System.currentTimeMillis();
            
            // This wrapper uses the pooled instance's physical connection; poolInstance is kept so
            // closeCon can flag that pool entry free again.
            poolInstance = DtoConnectionPool.instance(usedDsCfg).getNextFreeConnection();
            connection = poolInstance.connection;
            
            if (sysLog.isDebugEnabled()){sysLog.debug( "get connection from DtoConnectionPool in :" + (System.currentTimeMillis()-stop));
            }
        }
    }
    
    /**
     * Example: with jboss.home.dir set to a non-empty path the first call stores
     * APPLICATION_SERVER and returns true; when it is absent or empty it stores CLIENT. Later
     * calls return the stored answer and ignore later property changes.
     */
    public boolean isApplicationServer(){
        if (isApplicationServer == APPLICATION_SERVER_CONNECTION) return true;
        if (isApplicationServer == UNKNOWN_CONNECTION){
            String jbossHome =System.getProperty("jboss.home.dir");
            if (jbossHome != null && jbossHome.length() > 0) {
                sysLog.info("Found JBOSS Environment ! Using DataSource DB connection");
                isApplicationServer=APPLICATION_SERVER_CONNECTION;
                return true;
            } else {
                sysLog.info("No JBOSS Environment !");
                isApplicationServer=CLIENT_CONNECTION;
                return false;
            }    
        }    
        // Reached only once the flag holds CLIENT.
        return false;
    }
    
    /**
     * create JDBC DB-Connection using the local *-ds.xml data source files
     * 
     * @throws SQLException
     * @throws ConfigurationException 
     * @throws ClassNotFoundException
     */
    void createJDBCConnection(DataSourceCfg usedDsCfg) throws ClassNotFoundException, SQLException, ConfigurationException, ParserConfigurationException
    {
        // Only the current working directory is searched, not its subdirectories.
        File dir = new File(".");
        
        sysLog.debug("search for DS >"+usedDsCfg.getDatasource());
        sysLog.debug("search in dir >"+dir.getAbsolutePath());
        File[] files = dir.listFiles( new FilenameFilter(){

            public boolean accept(File dir, String name ) {
                return name.endsWith("-ds.xml");
            }
        });
        sysLog.debug("getDsCfg.leng >"+ files.length);
        
        // try to get the jndiName from the local ds files and set it to the properties
        // a null cache is what an earlier search that found no file left
        if(jdbcConnCfgCache == null || !usedDsCfg.getDatasource().equals(jdbcConnCfgCache.get("datasource"))){
            jdbcConnCfgCache = getConfig(files, usedDsCfg);
        }
        // Drops the first six characters of the JNDI name, e.g. "java:/TestDS" gives "TestDS"; a
        // name shorter than six characters throws StringIndexOutOfBoundsException.
        String dataSourceName = usedDsCfg.getDatasource().substring(6);
        if(jdbcConnCfgCache == null) 
            throw new ConfigurationException("**** jordan **** No datasource xml found for configured data source jndi name '" + dataSourceName + "' in " + dir.getAbsolutePath() + " (file must end with '-ds.xml')");
        
        // Loads the driver class named in the file so that DriverManager can find a driver for the
        // URL.
        Class.forName(jdbcConnCfgCache.get("driver-class"));
        
        // Property-Liste zum Connection-Objekt hinzufügen
        Properties p = new Properties();
        p.put("user", jdbcConnCfgCache.get("user-name"));
        p.put("password", jdbcConnCfgCache.get("password"));
        
        // The optional settings are passed to the driver only when the file had them.
        if(jdbcConnCfgCache.get("clientTimeout") != null)
            p.put("clientTimeout", jdbcConnCfgCache.get("clientTimeout"));
        if(jdbcConnCfgCache.get("closeEachConnection") != null)
            p.put("closeEachConnection", jdbcConnCfgCache.get("closeEachConnection"));
        
        sysLog.debug("DriverManager.getConnection to : "+jdbcConnCfgCache.get("connection-url")+" / usr :"+jdbcConnCfgCache.get("user-name") + " / passwd : ......" );
        
        // Connection-Objekt erzeugen
        connection = DriverManager.getDriver(jdbcConnCfgCache.get("connection-url")).connect(jdbcConnCfgCache.get("connection-url"), p);
        
        logMetaData(connection);
    }
    
    /**
     * Returns the settings of the first file whose first jndi-name element equals the JNDI name
     * without its first six characters, or null when none matches. A file that fails to parse or
     * read is printed and skipped. A file without jndi-name, or a matching file without one of the
     * four required elements, throws NullPointerException.
     */
    private static HashMap getConfig(File[] files, DataSourceCfg usedDsCfg) throws ParserConfigurationException{
        String dataSourceName = usedDsCfg.getDatasource().substring(6);
        for(int i=0; i < files.length; ++i){
            try {
                Document doc = factory.newDocumentBuilder().parse(files[i]);
                
                // Only the first jndi-name in a file is compared, so a file declaring several data
                // sources matches on its first one alone.
                if(doc.getElementsByTagName("jndi-name").item(0).getTextContent().equals(dataSourceName)){
                    HashMap config = new HashMap();
                    config.put("datasource", usedDsCfg.getDatasource());
                    config.put("connection-url", doc.getElementsByTagName("connection-url").item(0).getTextContent());
                    config.put("driver-class", doc.getElementsByTagName("driver-class").item(0).getTextContent());
                    config.put("user-name", doc.getElementsByTagName("user-name").item(0).getTextContent());
                    config.put("password", doc.getElementsByTagName("password").item(0).getTextContent());
                    
                    // Optionale Parameter; existieren evt. nicht und müssen dann auch nicht in die Config eingetragen werden
                    NodeList nl = doc.getElementsByTagName("closeEachConnection");
                    // getElementsByTagName gives an empty list, not null, for an absent tag; the
                    // length check is what skips the option.
                    if(nl != null && nl.getLength() > 0)
                        config.put("closeEachConnection", nl.item(0).getTextContent());
                    nl = doc.getElementsByTagName("clientTimeout");
                    if(nl != null && nl.getLength() > 0)
                        config.put("clientTimeout", nl.item(0).getTextContent());
                    
                    return config;
                }
                else
                    sysLog.debug("jndiName = " + doc.getElementsByTagName("jndi-name").item(0).getTextContent() + ", search for " + dataSourceName);
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace(); 
            }
        }
        // A null result is stored in the static map, so createJDBCConnection throws
        // ConfigurationException, and the next call searches the files again.
        return null;
    }
    
    
    /**
     * get the DB-Connection from the configured JNDI data source
     * 
     * @throws NamingException
     * @throws SQLException
     */
    private void createDataSourceConnection() throws NamingException, SQLException{
        long stop = System.currentTimeMillis();
        DataSource ds = null;
        try
        {
            Context ctx = new InitialContext();
            try
            {
                // Looks up the full configured name; unlike the file search, no prefix is removed.
                ds = (DataSource) ctx.lookup( usedDsCfg.getDatasource() );
            }
            finally
            {
                // The context is closed even when the lookup fails. Close errors are ignored,
                // while lookup errors are logged as fatal and rethrown.
                try {
                    ctx.close();
                } catch (NamingException unimportant) {
                    // not important
                }
            }
        }
        catch (NamingException ex)
        {
            sysLog.fatal("Failed to access Data Source: "+usedDsCfg.getDatasource() , ex );
            throw ex;
        }
        connection = ds.getConnection();
        // Locks on the class because the map is static. It is filled only while empty, so it keeps
        // the URL and user of the first data source connected this way.
        synchronized (DBConnect.class) {
            if(jdbcConnCfgCache.size() == 0){
                DatabaseMetaData metad = connection.getMetaData();
                jdbcConnCfgCache.put("connection-url", metad.getURL());
                jdbcConnCfgCache.put("user-name",metad.getUserName());
            }
        }
        
        logMetaData(connection);
        sysLog.debug( "-----> Opening DatatSource DB-Connection (id:"+this.hashCode()+")  in >"+ (System.currentTimeMillis()-stop) );
    }
    
    /**
     * Gets the connection attribute of the DBConnect object
     * 
     * @return  The connection value
     */
    public java.sql.Connection getConnection()
    {
        // Null after closeCon in pool mode, and before init.
        return connection;
    }
    /**
     * liefert die URL der Datenbank
     * 
     * @return URL
     */
    public String getURL() throws Exception
    {
        // The value is cached from this instance's connection.
        if( DB_Connection_URL != null )
        {
            return DB_Connection_URL;
        }
        // Needs the connection; after a pool-mode release the connection is null and this throws
        // NullPointerException.
        DatabaseMetaData metad = connection.getMetaData();
        DB_Connection_URL = metad.getURL();
        return DB_Connection_URL;
    }

    /**
     * liefert den Usernamen
     * 
     * @return user
     */
    public String getUserName() throws Exception
    {
        // Same per-instance caching as getURL.
        if( DB_User_Name != null )
        {
            return DB_User_Name;
        }
        DatabaseMetaData metad = connection.getMetaData();
        // The user name comes from the data-source-specific ConfigProps, not directly from
        // metadata. Like the URL, it is cached for this instance.
        DB_User_Name = ConfigProps.specialize( usedDsCfg ).getDatabaseUserName( metad );
        sysLog.debug(" *********** DBUSER: "+DB_User_Name+"   ");
        return DB_User_Name;
    }

    /**
     * The check and the flag update are not synchronized, so two threads may both log the details.
     */
    private static void logMetaData(Connection connection){
        if (!isInfoPrinted){
            String info = _createMetaData(connection);
            sysLog.info( info );
            isInfoPrinted = true;
        }
    }
    
    /**
     * On SQLException the text appended before the failure is still returned, after the error is
     * logged.
     */
    private static String _createMetaData(Connection connection){
        StringBuffer sb = new StringBuffer();
        try{
            DatabaseMetaData metad = connection.getMetaData();
            sb.append( "\nConnection Information" );
            sb.append( "\n\tURL:"+metad.getURL() );
            sb.append( "\n\tDriverName:"+metad.getDriverName() );
            sb.append( "\n\tDriverVersion:"+metad.getDriverVersion() );
            sb.append( "\n\tUser:"+metad.getUserName() );
            sb.append( "\n\tMaxColumnsInSelect:"+metad.getMaxColumnsInSelect() );
            sb.append( "\n\tDatabaseProductName:"+metad.getDatabaseProductName() );
            sb.append( "\n\tDatabaseProductVersion:"+metad.getDatabaseProductVersion() );

            // Driver Info
            sb.append( "\n\tgetDriverName:"+metad.getDriverName() );
            sb.append( "\n\tgetJDBCMajorVersion:"+metad.getJDBCMajorVersion() );
            sb.append( "\n\tgetJDBCMinorVersion:"+metad.getJDBCMinorVersion() );
            sb.append( "\n\tgetURL:"+metad.getURL() );
        }catch (SQLException ex)  {
            sysLog.fatal( "Error Getting DatabaseMetaData : " + Utilities.CreateSQLExceptionString(ex) );
        }
        return sb.toString();
    }
    
    /**
     * 
     * @throws SQLException
     */
    public void commitAndClose() throws SQLException{
        // The connection is released even when commit throws; the commit exception then
        // propagates.
        sysLog.debug("-----> commitAndClose DB-Connection (id:"+this.hashCode()+")");
        try {
            connection.commit();
        } finally {
            closeCon();
        }
    }

    
    /**
     * The rollback runs on the current transaction and leaves the connection held by this wrapper.
     */
    public void rollback() throws SQLException{
        sysLog.debug("-----> rollback DB-Connection (id:"+this.hashCode()+")");
        // Does not release the connection, but ends the transaction: the connection is back in
        // auto-commit mode, so a later CloseConnection releases it.
        connection.rollback();
        setAutoCommit(true);
    }
    
    /**
     * A transaction connection (auto-commit off) is kept open; commitAndClose or rollback must end
     * it. Errors while releasing are printed, not thrown.
     */
    public void CloseConnection(){
        try{
            if(!autoCommit){
                sysLog.debug("-----> isTransactionConnection do NOT close DB-Connection (id:"+this.hashCode()+")");
                return;
            }
            
            closeCon();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * In server mode the connection is closed, which hands it back to the container's pool; in
     * client mode it is kept open for DtoConnectionPool.
     */
    private void closeCon() throws SQLException{
        if(isApplicationServer()){
            sysLog.debug("-----> Closing DB-Connection (id:"+this.hashCode()+") is ApplicationServer - close connection");
            connection.close();
        }else{
            sysLog.debug("-----> Closing DB-Connection (id:"+this.hashCode()+") is NO ApplicationServer - set connection to free for DtoConnectionPool");
            // The physical pooled connection stays open; only the pool entry is flagged free, and
            // this wrapper drops its reference. It goes back in auto-commit mode, as the next
            // borrower expects it.
            if(!autoCommit) connection.setAutoCommit(true);
            // Flags the shared pool entry, not this wrapper, so the pool can hand the physical
            // connection out again.
            poolInstance.isFreeConnection = true;
            connection = null;
        }
    }
    
    /**
     * getPreparedStatement
     */
    public PreparedStatement createPrepareStatment(String sql, boolean isReadOnly) throws SQLException
    {
        
        long stop = System.currentTimeMillis();
        // Covers a wrapper already released in pool mode (connection null) as well as a closed
        // connection.
        if (connection == null || connection.isClosed()){
            // set connection free for DtoConnectionPool
            isFreeConnection = true;

            throw new SQLException("Connection is NULL or Closed !! connection :"+connection );
        }
        sysLog.debug("createPrepareStatment:"+sql);
        // A default forward-only statement; isReadOnly does not change it.
        PreparedStatement stmt = connection.prepareStatement( sql );
        
        sysLog.debug( "prepareStatement Handle in " + (System.currentTimeMillis()-stop) );
        return stmt;
    }

    public Statement createStatment(String sql) throws SQLException{
        if (connection == null || connection.isClosed()){
            throw new SQLException("Connection is NULL or Closed !!");
        } 
        sysLog.debug("createStatment:"+sql); 
        // The returned Statement carries no SQL; sql is only logged, and the caller passes it
        // again when executing.
        return connection.createStatement();
    }

    public DtoStatement createStatment(String sql, boolean isReadOnly) throws SQLException{
        long stop = System.currentTimeMillis();
        if (connection == null || connection.isClosed()){
            throw new SQLException("Connection is NULL or Closed !!");
        }
        Statement stmt = null;
        // The data source setting decides the statement type. A prepared statement is compiled
        // from sql; a plain one is executed later with the SQL text that DtoStatement gives.
        if(usedDsCfg.isUsePrepareStatement()){
            stmt = connection.prepareStatement(sql);
        }else{
            stmt = connection.createStatement();
        }
        // DtoStatement keeps the configuration, the statement and the SQL that executeSearch
        // needs.
        DtoStatement s = new DtoStatement(getDsCfg(), stmt, sql);
        sysLog.debug("createStatment is prepare '"+usedDsCfg.isUsePrepareStatement()+"' :"+sql);
        sysLog.debug( "createStatment in " + (System.currentTimeMillis()-stop) );
        return s;
    }

    public DtoStatement createScrollableStatment(String sql, boolean isReadOnly) throws SQLException{
        long stop = System.currentTimeMillis();
        if (connection == null || connection.isClosed()){
            throw new SQLException("Connection is NULL or Closed !!");
        }
        Statement stmt = null;
        if(usedDsCfg.isUsePrepareStatement()){
            // Scroll-insensitive and read-only, so the result set can move back and forth but does
            // not show later changes.
            stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
        }else{
            stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
        }
        DtoStatement s = new DtoStatement(getDsCfg(), stmt, sql);
        sysLog.debug("createScrollableStatment is prepare '"+usedDsCfg.isUsePrepareStatement()+"'  :"+sql);
        sysLog.debug( "createScrollableStatment ( TYPE_SCROLL_INSENSITIVE ) in " + (System.currentTimeMillis()-stop) );
        return s;
    }

    /**
     * execute an insert - update statement
     * 
     * @param stmt PreparedStatement
     * @return  number changed rows
     */
    public int executeInsertUpdate(PreparedStatement stmt) throws SQLException
    {
        try {
            
            long time = System.currentTimeMillis();
            // Returns the row count reported by the driver for the update.
            int numberOfChangedRows = stmt.executeUpdate();
            long stop = System.currentTimeMillis() - time;
            
            sysLog.debug("Number of modified Rows:"+numberOfChangedRows+"time:"+stop);
            
            return numberOfChangedRows;
        }catch (SQLException e) {
            // The rethrow adds nothing; the finally block closes the statement on both paths.
            throw e;
        }finally {
            // Closes the statement passed in, after the update or its failure, so callers must
            // not reuse it.
            stmt.close();
        }
    }
    
    /**
     * Runs a prepared statement as bound, or a plain one with the text of getReplacedSql. Only
     * successful runs are timed into SqlStatistic, under getPrepareableSql. The statement stays
     * open, because the ResultSet needs it.
     */
    public ResultSet executeSearch(DtoStatement s) throws SQLException
    {
        try {
            ResultSet res = null;
            Statement stmt = s.getStmt();
            long time = System.currentTimeMillis();
            
            if(stmt instanceof PreparedStatement){
                res = ((PreparedStatement)stmt).executeQuery();
            }else{
                res = stmt.executeQuery(s.getReplacedSql());
            }
            long stop = System.currentTimeMillis() - time;
            
            SqlStatistic.getInstance().add(s.getPrepareableSql(), stop);
            return res; 
        }catch (SQLException e) {
            throw e;
        }
    }
    
    /**
     * Always true, from IS_SCROLLABLE.
     */
    public static boolean isSCROLLABLE() {
        return IS_SCROLLABLE;
    }
    
    /**
     * @return Returns the usedDsCfg.
     */
    public DataSourceCfg getDsCfg() {
        return usedDsCfg;
    }
    
    /**
     * is prepareStatement is use for the current data source
     */
    public boolean isUSE_PreparedStatement() {
        // Tells which statement type createStatment and createScrollableStatment build.
        return usedDsCfg.isUsePrepareStatement();
    }
    /**
     * @return Returns the autoCommit.
     */
    public boolean isAutoCommit() {
        return autoCommit;
    }
    /**
     * @param autoCommit The autoCommit to set.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // The field changes before the connection call, so a failing connection.setAutoCommit
        // leaves the two out of step. Passing false here is what makes CloseConnection keep the
        // connection.
        this.autoCommit = autoCommit;
        connection.setAutoCommit(autoCommit);
    }
}
