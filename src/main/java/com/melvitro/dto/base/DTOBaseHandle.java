/*
 * Holds the column definitions, primary key positions and foreign key relations of one DTO type
 * mapped to a database table, and turns DTO value arrays into JDBC statements for that table.
 * Subclasses supply the concrete write flows and factories. This base class builds the INSERT,
 * UPDATE and DELETE PreparedStatements from value arrays that run parallel to the field
 * definitions. Blank strings are bound as SQL NULL and dates by column type, and the bulk update
 * and delete by primary key run through a DBConnect. A temporary return-field list narrows which
 * columns a select reads, cached as an array and falling back to every field that has a database
 * column name. Schema helpers read JDBC metadata to create a missing table or add missing columns
 * and indexes, and logging goes to an optional output listener or else to the log4j category.
 */
package com.melvitro.dto.base;

import com.melvitro.cfg.ConfigProps;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoUtil;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.db.DtoStatement;
import com.melvitro.dto.filter.Filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Inet4Address;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Concrete subclasses implement the abstract insert, update and delete flows and the two
 * factories; this class supplies the shared SQL building, key checks and schema maintenance they
 * can call.
 */
public abstract class DTOBaseHandle implements Serializable {

  /**
   * Logical DTO name, used in log messages and exception texts.
   */
  private String name;
  private String packageName;
  /**
   * Table name; when null or empty the handle counts as not backed by the database, and
   * createTable and dropTable return without touching it.
   */
  private String dbtable;
  private String description;
  private String virtname = null;
  /**
   * Each element is cast to DTOFieldDef and addressed by field position; value arrays, modified
   * flags and pKIndexes all use the same positions.
   */
  private Object[] fields;
  /**
   * Narrowed list of columns to read; null means no narrowing, and getTmpReturnFields then falls
   * back to every field with a database column name.
   */
  private Vector tmpReturnFields;
  /**
   * Cached array form of tmpReturnFields; every mutator either resets it to null so
   * getTmpReturnFields rebuilds it lazily, or rebuilds it on the spot.
   */
  private Object[] tmpReturnFieldsObj;
  private int startPos = 0;
  private int DtoDictIndex = -1;  //keinen index
  /**
   * Positions in fields and in value arrays of the primary key columns; addPKsAndForeigns,
   * containsTmpFieldsPK and arePrimaryKeysNotNull(Object[]) walk it.
   */
  protected int[] pKIndexes;
  /**
   * Each holder's getMyIndex is a position in fields; addPKsAndForeigns adds that column to the
   * return fields.
   */
  protected Vector vecForeign = new Vector();// Inhalt ForeignHolder
  protected HashMap mapEquals = new HashMap();// speichert gleiche indexe
  /**
   * When set, every logging helper forwards to it instead of the log4j category.
   */
  private DtoOutputListner outPutListener = null;

  protected DtoBase dto = null;
  /**
   * Filled by the constructor with field definitions that have a DTO dictionary index of zero or
   * more and are not foreign.
   */
  private Vector childs = new Vector();
  private Vector parents = new Vector(); //nur Foreign keys

  /**
   * Keys are the field index written as a decimal string and values are Booleans; stays null until
   * the first setUpperSelectField call.
   */
  private HashMap mapUpperSelect = null;

  /**
   * Marker compared with each byte of the modified array in createUpdateSql; only fields whose
   * byte equals 1 go into the SET clause.
   */
  public static final short isModified = 1;

  private boolean isStammDatenDto = false;
  /**
   * Overwritten by the constructor with each field's group index, so the last field's value wins;
   * it selects the database configuration and the connection group.
   */
  private short dtoGroupIndex = -1;
  /**
   * Fallback logger used when no output listener is set; isPrintSql and _DBColumnExists always log
   * here.
   */
  private static Category sysLog = Category.getInstance("spirit.dtos.base.BaseHandle");


  // extra print sql mode on/off für diesen dto
  private int dumpSqlOverwrite = -1;
  private DtoCreatorInterface alternativedtoCreator = null;

  /**
   * The abstract write operations receive the connection, the DTO to write, an errCols collector
   * and the child handles; the underscore variants also take a map of foreign values.
   */
  public abstract void _insertOrUpdate(DBConnect dbconn,
                                       DtoBase dto,
                                       FastVecInt errCols,
                                       DTOBaseHandle[] childs,
                                       HashMap mapForeign) throws Exception;

  public abstract void insertOrUpdate(DBConnect dbconn, DtoBase dto, FastVecInt errCols,
                                      DTOBaseHandle[] childs) throws Exception;

  public abstract void _insert(DBConnect dbconn,
                               DtoBase dto,
                               FastVecInt errCols,
                               DTOBaseHandle[] childs,
                               HashMap mapForeign) throws Exception;

  public abstract void updateWithPk(DBConnect dbconn, DtoBase dto, FastVecInt errCols,
                                    DTOBaseHandle[] childs) throws
      Exception;

  public abstract void deleteWithPk(DBConnect dbconn, DtoBase dto, FastVecInt errCols,
                                    DTOBaseHandle[] childs) throws
      Exception;

  public abstract void insert(DBConnect dbconn, DtoBase dto, FastVecInt errCols, DTOBaseHandle[] childs) throws
      Exception;
  /**
   * Factories that let callers obtain a fresh DTO or handle of the same concrete type.
   */
  public abstract DtoBase getNewDto() throws Exception;

  public abstract DTOBaseHandle getNewHandle();

  /**
   * Schreibt die Änderungen aus dtoChanged in einem update für alle dtos der Liste
   * (über deren PK) und den PK von dtoChanged in die db.
   * Die dtos der Liste werden dabei nicht verändert.
   * Die dtos müssen genau einen PK definiert haben.
   * @param dbconn
   * @param dtoOrList beinhaltet die zu ändernden dtos
   * @param dtoChanged beinhaltet die änderungen
   * @throws Exception
   */
  public void updateWithPkOrList(DBConnect dbconn, ArrayList<DtoBase> dtoOrList,
                                  DtoBase dtoChanged
                                 ) throws Exception {

    // The list DTOs supply only their primary key values, while the column values and the modified
    // flags come from dtoChanged alone.
    fine("DtoBaseHandle updateWithPkOrList ....");

    // Start time for the elapsed-time message logged after execution.
    long stop = System.currentTimeMillis();
    // An unmodified dtoChanged ends the call before any key check or SQL is built.
    if (!dtoChanged.isDtoModified()) {
      info("DtoBaseHandle updateWithPkOrList -> dtoChanged is NOT modified ... return ....");
      return;
    }
    info("DtoBaseHandle updateWithPkOrList -> dtoChanged IS modified .......");
    // Reduces the class name to its simple name, e.g. "a.b.OrderDto" becomes "OrderDto", which is
    // the key used for the DtoKeyHolder lookups.
    String dtoName = dtoChanged.getClass().getName();
    dtoName = dtoName.substring(dtoName.lastIndexOf(".") + 1);

    // Every primary key of dtoChanged must be non-null, because createUpdateSql adds dtoChanged's
    // own key value to the WHERE set.
    if (arePrimaryKeysNotNull(dtoChanged.getValues(), dtoName) == false) {
      throw new Exception("DtoBaseHandle updateWithPkOrList --- one of the PKs is NULL !!");
    }
    HashMap map = new HashMap();

    // Collects each list DTO's single primary key value as a map key, so duplicates collapse into
    // one condition; an empty list leaves only dtoChanged's own key. Any key layout other than
    // exactly one primary column throws.
    for (int i = 0; i < dtoOrList.size(); i++) {
      DtoBase dto = dtoOrList.get(i);
      Vector primary = DtoKeyHolder.getInstance().getPrimary(dtoName);
      if (primary == null || primary.size() != 1) {
        throw new Exception(
            "DtoBaseHandle updateWithPkOrList --- primary PK size != 1 !!");
      }
      map.put(dto.getDtoValue(((DTOFieldDef) primary.elementAt(0)).getIndex()), null);
    }

    // createUpdateSql builds SET from the modified non-key fields and a WHERE of the form pk = ?
    // OR pk = ? over the collected keys plus dtoChanged's key.
    PreparedStatement sql = createUpdateSql(dbconn, dtoChanged.getValues(),
                                            getFields(),
                                            dtoChanged.getAllModifiedFields(),
                                            map);
    dbconn.executeInsertUpdate(sql);
    fine("SQL-Execute: CacheTriggerNewDto.updateWithPkOrList in > " +
         (System.currentTimeMillis() - stop));

  }



  /**
   * Deletes the rows of all listed DTOs in one statement, one OR condition per distinct primary
   * key value. A null or empty list throws before any SQL is built.
   */
  public void deleteWithPkOrList(DBConnect dbconn, ArrayList<DtoBase> dtoOrList) throws Exception {

    fine("DtoBaseHandle deleteWithPkOrList ....");

    long stop = System.currentTimeMillis();
    if (dtoOrList == null || dtoOrList.size() == 0) {
      throw new Exception("DtoBaseHandle deleteWithPkOrList --- dtoOrList is empty !!");
    }
    // The key layout is looked up from the first element's class and applied to every element of
    // the list.
    String dtoName = dtoOrList.get(0).getClass().getName();
    dtoName = dtoName.substring(dtoName.lastIndexOf(".") + 1);

    HashMap map = new HashMap();
    DTOFieldDef pkDtoDef = null;
    for (int i = 0; i < dtoOrList.size(); i++) {
      DtoBase dto = dtoOrList.get(i);
      Vector primary = DtoKeyHolder.getInstance().getPrimary(dtoName);
      if (primary == null || primary.size() != 1) {
        throw new Exception(
            "DtoBaseHandle deleteWithPkOrList --- primary PK size != 1 !!");
      }
      pkDtoDef = ((DTOFieldDef) primary.elementAt(0));
      map.put(dto.getDtoValue(pkDtoDef.getIndex()), null);
    }

    // pkDtoDef is set here because the loop ran at least once on the non-empty list.
    PreparedStatement sql = createDeleteSql(dbconn,
                                            map,
                                            pkDtoDef.getDbname());

    dbconn.executeInsertUpdate(sql);
    fine("SQL-Execute: CacheTriggerNewDto.deleteWithPkOrList in > " +
         (System.currentTimeMillis() - stop));
  }

  /**
   * Removes every row of the table with an unconditioned DELETE, and only when the caller passes
   * the fixed passphrase; otherwise it throws before connecting.
   */
  public void deleteAll(DBConnect dbconn, String passwd) throws Exception {
    fine("DtoBaseHandle deleteAll ....");

    if (passwd == null || passwd.equals("OnlyDeleteWithSuperTypenPassWD") == false) {
      throw new Exception("deleteAll only with passwd :) ");
    }
    long stop = System.currentTimeMillis();

    // An empty map makes createDeleteSql omit the WHERE clause, so the null key column is never
    // used.
    PreparedStatement sql = createDeleteSql(dbconn, new HashMap(), null);
    dbconn.executeInsertUpdate(sql);
    fine("SQL-Execute: CacheTriggerNewDto.deleteAll in > " +
         (System.currentTimeMillis() - stop));

  }

  public DtoBase getDto() {
    return this.dto;
  }

  public void setDto(DtoBase dto) {
    this.dto = dto;
  }

  public int[] getpKIndexes() {
    return pKIndexes;
  }

  /**
   * True only for a non-empty table name, so non-persistent handles are skipped by the schema
   * methods.
   */
  public boolean isDbDto() {
    if (dbtable == null || dbtable.length() == 0) {
      return false;
    }
    return true;
  }

  /**
   * add PK und Foreign Keys to defaultReturnedFields
   * @throws Exception
   */
  public DTOBaseHandle addPksAndForeignsToTmpReturnFields() throws Exception {
    // Creates the list when absent, adds the key and foreign columns without duplicates and drops
    // the cached array; returns this so calls can be chained.
    if (tmpReturnFields == null) {
      tmpReturnFields = new Vector();
    }
    addPKsAndForeigns(tmpReturnFields);
    tmpReturnFieldsObj = null;
    return this;
  }

  /**
   * Replaces the narrowed list with every field that has a database column name, and caches the
   * array at once rather than lazily.
   */
  public void addAllToTmpReturnFields() {
    tmpReturnFieldsObj = null;
    tmpReturnFields = (Vector) getAllTmpReturnFields(true);
    tmpReturnFieldsObj = tmpReturnFields.toArray();
  }

  public void addUpperSelectField(int index) {
    setUpperSelectField(index,null);
  }

  /**
   * wie viele werte aus anderen dtos werden nochmal neu als dummy parameter eingelesen
   */
  public void setUpperSelectField(int index,Boolean b) {
    // Created lazily; the key is the index as text, e.g. 5 is stored as "5", so isUpperSelectField
    // must be given that same decimal string. A null flag is stored as true.
    if (this.mapUpperSelect == null) {
      this.mapUpperSelect = new HashMap();
    }
    this.mapUpperSelect.put(index+"", b==null?new Boolean(true):b);
  }

  /**
   * An absent map or an absent key both count as false.
   */
  public boolean isUpperSelectField (String index) {
    if (this.mapUpperSelect==null) {
      return false;
    }
    Boolean  b = (Boolean) mapUpperSelect.get(index);
    if (b==null) return false;
    return b.booleanValue();
  }

  public void removeUpperSelectField(int index) {
    if (this.mapUpperSelect != null) this.mapUpperSelect.remove(index+"");
  }

  /**
   * Drops every entry and the map itself, whatever index is passed.
   */
  public void clearUpperSelectField(int index) {
    if (this.mapUpperSelect != null) {
      this.mapUpperSelect.clear();
      this.mapUpperSelect=null;
    }
  }



  /**
   * Expects the list to exist. Removes every definition whose own index matches, and the i--
   * re-checks the slot that the remaining elements shifted into. The cached array is rebuilt
   * immediately.
   */
  public void removeFromTmpReturnFields(int index) {

    for (int i = 0; i < tmpReturnFields.size(); i++) {
      DTOFieldDef fDef = (DTOFieldDef) tmpReturnFields.get(i);
      if (fDef.getIndex() == index) {
        tmpReturnFields.remove(i);
        i--;
      }
    }
    tmpReturnFieldsObj = tmpReturnFields.toArray();
  }

  /**
   * On first use the list is seeded with the key and foreign columns, so a narrowed select still
   * reads the keys. An index at or past fields.length throws with the handle name, and an already
   * listed column is not added twice.
   */
  public DTOBaseHandle addToTmpReturnFields(int index) throws Exception {
    if (tmpReturnFields == null) {
      tmpReturnFields = new Vector();
      addPKsAndForeigns(tmpReturnFields);
    }
    if (index >= fields.length) {
      throw new Exception("DTOBaseHandle.addToTmpReturnFields index >" + index +
                          " not found in default fields from >" + this.name);
    }
    if (tmpReturnFields.contains(fields[index]) == false) {
      tmpReturnFields.addElement(fields[index]);
    }
    tmpReturnFieldsObj = null;
    return this;
  }

  /**
   * Same as addToTmpReturnFields but never seeds the key and foreign columns, so the list holds
   * only what the caller adds.
   */
  public DTOBaseHandle addWithoutPKToTmpReturnFields(int index) throws Exception {
    if (tmpReturnFields == null) {
      tmpReturnFields = new Vector();
    }
    if (index >= fields.length) {
      throw new Exception("DTOBaseHandle.addToTmpReturnFields index >" + index +
                          " not found in default fields from >" + this.name);
    }
    if (tmpReturnFields.contains(fields[index]) == false) {
      tmpReturnFields.addElement(fields[index]);
    }
    tmpReturnFieldsObj = null;
    return this;
  }

  /**
   * Adds the primary key columns first and then each foreign column, keeping insertion order and
   * skipping columns already present.
   */
  private void addPKsAndForeigns(Vector tmpReturnFields) {
    for (int i = 0; i < pKIndexes.length; i++) {
      if (tmpReturnFields.contains(fields[pKIndexes[i]]) == false) {
        tmpReturnFields.addElement(fields[pKIndexes[i]]);
      }
    }
    for (int lw = 0; lw < vecForeign.size(); lw++) {
      ForeignHolder fholder = (ForeignHolder) vecForeign.get(lw);
      int pindex = fholder.getMyIndex();
      if (tmpReturnFields.contains(fields[pindex]) == false) {
        tmpReturnFields.addElement(fields[pindex]);
      }
    }

  }

  public String getDbtable() {
    return dbtable;
  }

  public String getVirtDbtable() {
    return this.virtname;
  }

  public void setVirtDbtable(String name) {
    this.virtname = name;
  }

  public String getDescription() {
    return description;
  }

  public String getName() {
    return name;
  }

  public String getPackageName() {
    return packageName;
  }

  public Object[] getFields() {
    return fields;
  }

  public void clearTmpReturnFields() {
    tmpReturnFields = null;
    tmpReturnFieldsObj = null;
  }

  public boolean tmpFieldsExists() {
    return tmpReturnFields != null;
  }

  // if null select always
  public boolean containsTmpFieldsPK() {
    if (tmpReturnFields == null) {
      return true;
    }
    // One listed primary key column is enough for true; it does not require every key column.
    for (int i = 0; i < pKIndexes.length; i++) {
      if (tmpReturnFields.contains(fields[pKIndexes[i]])) {
        return true;
      }
    }
    return false;
  }

  /**
   * A null or empty list means no narrowing: a cached array is reused if present, else all
   * database columns are collected and cached. A non-empty list is converted once and the array is
   * cached until the next mutation.
   */
  public Object[] getTmpReturnFields() {
    if (tmpReturnFields == null || tmpReturnFields.size() < 1) {
      if (tmpReturnFieldsObj != null) {
        return tmpReturnFieldsObj;
      }
      return (Object[]) getAllTmpReturnFields(false);
    }
    if (tmpReturnFieldsObj != null) {
      return tmpReturnFieldsObj;
    }
    tmpReturnFieldsObj = tmpReturnFields.toArray();
    return tmpReturnFieldsObj;
  }

  /**
   * Fields whose database name is null or empty are skipped as non-persistent. With returnAsVec
   * true the Vector is returned and the cache is left alone; otherwise the array is stored in
   * tmpReturnFieldsObj and returned.
   */
  private Object getAllTmpReturnFields(boolean returnAsVec) {
    Vector v = new Vector();

    for (int i = 0; i < fields.length; i++) {
      DTOFieldDef fdef = (DTOFieldDef) fields[i];
      if (fdef.getDbname() != null && fdef.getDbname().length() != 0) {
        v.addElement(fdef);
      }
    }
    if (returnAsVec) return v;
    this.tmpReturnFieldsObj = v.toArray();
    return tmpReturnFieldsObj;
  }

  public DTOFieldDef getFieldDef(int index) {
    return (DTOFieldDef) fields[index];
  }

  /**
   * Matches the logical name case-insensitively, returns the first match's own index, and throws
   * when no field matches.
   */
  public int getFieldDefIndex(String name) throws Exception {
    for (int i = 0; i < fields.length; i++) {
      DTOFieldDef fdef = (DTOFieldDef) fields[i];
      if (fdef.getName().equalsIgnoreCase(name)) {
        return fdef.getIndex();
      }
    }
    throw new Exception("DTOBaseHandle.getFieldDefIndex ... FieldDef not found >" + name);
  }

  public DTOBaseHandle(String name, String packageName, String dbtable,
                       String description, int DtoDictIndex, Object[] fields, int[] pKIndexes) {
    this.name = name;
    this.packageName = packageName;
    this.dbtable = dbtable;
    this.description = description;
    this.fields = fields;
    this.DtoDictIndex = DtoDictIndex;
    this.pKIndexes = pKIndexes;

    // Only fields with a DTO dictionary index of zero or more are sorted into parents or childs;
    // with an empty fields array dtoGroupIndex keeps -1.
    for (int i = 0; i < fields.length; i++) {
      DTOFieldDef fdef = (DTOFieldDef) fields[i];
      this.dtoGroupIndex = (short) fdef.getDtoGroupIndex();
      if (fdef.getDtoDictIndex() >= 0) {
        if (fdef.isForeign()) {
          parents.addElement(fdef);
        }
        else {
          childs.addElement(fdef);
        }
      }
    }
  }


  // wenn auch nur ein key null -> false
  public boolean areKeysNotNull(Object[] values, String dtoDict) {
    // The primary key list must exist for dtoDict, while a missing foreign list is tolerated;
    // values is read at each definition's own index.
    Vector primary = DtoKeyHolder.getInstance().getPrimary(dtoDict);
    for (int i = 0; i < primary.size(); i++) {
      if (values[ ( (DTOFieldDef) primary.elementAt(i)).getIndex()] == null) {
        fine("!!!!!! areKeysNotNull primary key == null !!!!!!!! name >" +
             ( (DTOFieldDef) primary.elementAt(i)).getName());
        return false;
      }
    }

    Vector foreign = DtoKeyHolder.getInstance().getForeign(dtoDict);
    for (int i = 0; foreign != null && i < foreign.size(); i++) {
      if (values[ ( (DTOFieldDef) foreign.elementAt(i)).getIndex()] == null) {
        fine("!!!!!! areKeysNotNull foreign key == null !!!!!!!! name >" +
             ( (DTOFieldDef) foreign.elementAt(i)).getName());
        return false;
      }
    }
    return true;
  }

  // wenn auch nur ein key null -> false
  public boolean arePrimaryKeysNotNull(Object[] values, String dtoDict) {
    // Checks primary keys only, logging the first null key at fine level.
    Vector primary = DtoKeyHolder.getInstance().getPrimary(dtoDict);
    for (int i = 0; i < primary.size(); i++) {
      if (values[ ( (DTOFieldDef) primary.elementAt(i)).getIndex()] == null) {
        fine("!!!!!! arePrimaryKeysNotNull primary check failed !!!!!!!! name >" +
             ( (DTOFieldDef) primary.elementAt(i)).getName());
        return false;
      }
    }
    return true;
  }

  // wenn auch nur ein key null -> false
  public boolean arePrimaryKeysNotNull(Object[] values) {
    // Uses this handle's own pKIndexes instead of DtoKeyHolder and logs at warn level; an empty
    // pKIndexes returns true.
    for (int i = 0; i < pKIndexes.length; i++) {
      if (values[pKIndexes[i]] == null) {
        warn("!!!!!! arePrimaryKeysNotNull primary check failed !!!!!!!! >" +
             getName() + " pKIndex >" + pKIndexes[i]);
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the integer in the first column of the first row, from the filter's count SQL or, when
   * the filter carries external SQL, from that SQL run as given.
   */
  public int count(DBConnect dbconn, Filter filter) throws Exception {
    long stop = System.currentTimeMillis();

    ResultSet result = null;
    DtoStatement sql = null;
    try {

      if (filter.getExtSql() == null) {
        fine("filter.getExtSql == null -> createCountSQL ");
        sql = filter.createCountSQL(dbconn);
      }
      else {
        info("filter.getExtSql != null -> createStatment with ExtSql :" + filter.getExtSql());
        sql = dbconn.createStatment(filter.getExtSql(), true);
      }
      result = dbconn.executeSearch(sql);

      fine("DB execute Query Time for count in " +
                                 (System.currentTimeMillis() - stop));
      // The first row is read without checking next's result, so a result with no rows makes
      // getInt fail with an SQLException.
      result.next();
      int cnt = result.getInt(1);
      fine("DB-SQL-Query reading cnt from jdbc in " +
           (System.currentTimeMillis() - stop) + "   cnt = " + cnt);
      return cnt;
    }
    finally {

      // Closing in finally releases the result and the statement even when the query or the read
      // fails.
      if (result != null) {
        result.close();
      }
      if (sql != null && sql.getStmt() != null) {
        sql.getStmt().close();
      }
    }

  }

  /**
   * values and columnsInfo run in parallel; values may be shorter, and then only the first
   * values.length columns are written. With three values the SQL reads "INSERT INTO T (a,b,c )
   * VALUES ( ?,?,?)".
   */
  public PreparedStatement createInsertSql(DBConnect dbconn, Object[] values, Object[] columnsInfo) throws
      Exception {
    if (values == null || columnsInfo == null || values.length == 0 ||
        columnsInfo.length == 0 || values.length > columnsInfo.length) {
      throw new Exception("Wrong Argument Count for values (" +
                          values + ") and columnsInfo (" + columnsInfo + ") !");
    }
    StringBuffer sbval = new StringBuffer(" ) VALUES ( ");
    StringBuffer sbcol = new StringBuffer("INSERT INTO " + dbtable + " (");

    StringBuffer printSql = null;
    if (isPrintSql()) {
      printSql = new StringBuffer("INSERT (" + this.name + "." + dbtable + ") [");
    }
    int cnt = values.length;
    for (int i = 0; i < cnt; i++) {
      DTOFieldDef def = (DTOFieldDef) columnsInfo[i];
      sbval.append("?");
      sbcol.append(def.getDbname());
      if (i + 1 < cnt) {
        sbval.append(",");
        sbcol.append(",");
      }
      if (printSql != null) {
        // The long_message column is printed as a fixed placeholder instead of its content.
        if (def.getName().equals("long_message")) {
          printSql=printSql.append(def.getName() + "='Log.Long_message->NotPrinted'," );
        }
        else {
          printSql = printSql.append(def.getName() + "='" + values[i] + "',");
        }
      }
    }
    sbval.append(")");

    String sql = sbcol.toString() + sbval.toString();

    PreparedStatement stmt = dbconn.createPrepareStatment(sql, false);
    for (int i = 0; i < cnt; i++) {
      DTOFieldDef def = (DTOFieldDef) columnsInfo[i];

      Object val = values[i];

      // setInserted -> PreferedInsertPkValue
      if (val instanceof PreferedInsertPkValue) {
        // Writes the resolved key back into values, so the caller's array holds the real key value
        // after the call.
        val = ( (PreferedInsertPkValue) val).getPkFor();
        values[i] = val;
      }
      // leere strings als null speichern
      if (val instanceof String && val != null &&  val.toString().trim().length()==0) {
        val = null;
      }

      if (val == null) {
        // The JDBC type passed for NULL comes from the connection's data source configuration.
        stmt.setNull(i + 1, ConfigProps.specialize(dbconn.getDsCfg()).getSQL_NULL_TYPE());
      }
      else {
        // TIME columns bind the time of day as java.sql.Time; DATE and TIMESTAMP columns both bind
        // a full java.sql.Timestamp.
        if (val instanceof Date) {
          String coldef = def.getDbtype();
          Date date = (Date) val;
          if (coldef.equalsIgnoreCase("TIME")) {
            stmt.setTime(i + 1, new Time(date.getTime()));
          }
          else if (coldef.equalsIgnoreCase("DATE") ||
                   coldef.equalsIgnoreCase("TIMESTAMP")) {
            stmt.setTimestamp(i + 1, new Timestamp(date.getTime()));
          }
        }
        else {
          // Every other value goes to the driver's own Java-to-SQL type mapping.
          stmt.setObject(i + 1, val);
        }

      }
    }

    if (printSql != null) {
      info(printSql.toString() + "]");
    }

    return stmt;
  }

  /**
   * Shorthand for an equality delete on one column.
   */
  public PreparedStatement createDeleteSql(DBConnect dbconn, Object value, int index ) throws
      Exception {
    return createDeleteSql(dbconn, value, index ,"=");
  }


  /**
   * Builds a one-condition delete with the operator inserted as given, e.g. "<" yields "DELETE
   * FROM T WHERE col < ? ". The value must be a Date or a String, because anything else is cast to
   * String for binding.
   */
  public PreparedStatement createDeleteSql(DBConnect dbconn, Object value, int index , String operator) throws
      Exception {
    StringBuffer sb = new StringBuffer("DELETE FROM " + dbtable + " WHERE ");
    StringBuffer printSql = null;
    if (isPrintSql()) {
      printSql = new StringBuffer("DELETE: " + dbtable + " [");
    }

    DTOFieldDef def = (DTOFieldDef) fields[index];

    sb.append(def.getDbname() + " " + operator+" ? ");
    if (printSql != null) {
      printSql = printSql.append(def.getName() + " "+operator+" '" + value + "', ");
    }

    PreparedStatement stmt = dbconn.createPrepareStatment(sb.toString(), false);

    if (value instanceof Date) {
      String coldef = def.getDbtype();
      Date date = (Date) value;
      if (coldef.equalsIgnoreCase("TIME")) {
        stmt.setTime(1, new Time(date.getTime()));
      }
      else if (coldef.equalsIgnoreCase("DATE") ||
               coldef.equalsIgnoreCase("TIMESTAMP")) {
        stmt.setTimestamp(1, new Timestamp(date.getTime()));
      }
    }
    else {
      stmt.setString(1, (String) value);
    }

    if (printSql != null) {
      info(printSql.toString() + "]");
    }

    return stmt;
  }

  /**
   * Only primary key columns become conditions, joined with AND. For columns id (key), name, sub
   * (key) the SQL ends "WHERE id = ? AND sub = ? " and binds values[0] and values[2] as Strings.
   */
  public PreparedStatement createDeleteSql(DBConnect dbconn, Object[] values, Object[] columnsInfo) throws
      Exception {
    StringBuffer sb = new StringBuffer("DELETE FROM " + dbtable + " WHERE ");

    StringBuffer printSql = null;
    if (isPrintSql()) {
      printSql = new StringBuffer(" ######### DELETE: " + dbtable + " [");
    }
    int cnt = values.length;
    String and = "";

    for (int i = 0; i < cnt; i++) {
      DTOFieldDef def = (DTOFieldDef) columnsInfo[i];
      // nur die PKs sind wichtig !!!!!
      if (def.isPrimary() == false) {
        continue;
      }
      sb.append(and + def.getDbname() + " = ? ");
      and = "AND ";
      if (printSql != null) {
        printSql = printSql.append(def.getName() + "= '" + values[i] + "', ");
      }
    }

    PreparedStatement stmt = dbconn.createPrepareStatment(sb.toString(), false);
    // lw numbers the placeholders in the same skip order as the first loop, so both loops must
    // test the same condition.
    int lw = 1;
    for (int i = 0; i < cnt; i++) {
      DTOFieldDef def = (DTOFieldDef) columnsInfo[i];
      // nur die PKs sind wichtig !!!!!
      if (def.isPrimary() == false) {
        continue;
      }
      stmt.setString(lw++, (String) values[i]);
    }
    if (printSql != null) {
      info(printSql.toString() + "]");
    }

    return stmt;
  }

  /**
   * Each map key is a key value joined with OR, e.g. keys "7" and "9" give "DELETE FROM T WHERE
   * id= ? OR id= ?". An empty map gives no WHERE clause and so empties the table.
   */
  public PreparedStatement createDeleteSql(DBConnect dbconn, HashMap mapOrPks, String pkColumn) throws
      Exception {
    StringBuffer sb = null;
    if (mapOrPks.size() > 0) {
      sb = new StringBuffer("DELETE FROM " + dbtable + " WHERE ");
    }
    else {
      sb = new StringBuffer("DELETE FROM " + dbtable + " ");
    }
    StringBuffer printSql = null;
    if (isPrintSql()) {
      printSql = new StringBuffer(" ######### DELETE: " + dbtable + " [");
    }

    Iterator it = mapOrPks.keySet().iterator();
    int cntW = 0;
    while (it.hasNext()) {
      String pk = it.next().toString();
      // nur die PKs sind wichtig !!!!!
      if (cntW == 0) {
        sb.append(" " + pkColumn + "= ?");
        if (printSql != null) {
          printSql.append(" where " + pkColumn + "= '" + pk + "'");
        }
      }
      else {
        sb.append(" OR " + pkColumn + "= ?");
        if (printSql != null) {
          printSql.append(" OR " + pkColumn + "= '" + pk + "'");
        }
      }
      cntW++;
    }

    PreparedStatement stmt = dbconn.createPrepareStatment(sb.toString(), false);
    // The key set is iterated a second time; with the map unchanged in between it yields the same
    // order, so each placeholder gets the value printed for it.
    it = mapOrPks.keySet().iterator();
    cntW = 1;
    while (it.hasNext()) {
      stmt.setString(cntW++, it.next().toString());
    }

    if (printSql != null) {
      info(printSql.toString() + "]");
    }

    return stmt;
  }

  /**
   * Sets one column for rows matching one other column, e.g. "UPDATE T SET a = ?  WHERE b = ? ";
   * both values are bound as Strings.
   */
  public PreparedStatement createUpdateSql(DBConnect dbconn, Object valueUpd, int indexUpd,Object valueWh, int indexWh) throws
      Exception {
    StringBuffer sb = new StringBuffer("UPDATE " + dbtable + " SET ");
    StringBuffer printSql=null;
    if (this.isPrintSql()) {
      printSql=new StringBuffer("UPDATE " + dbtable + " SET ");
    }
    DTOFieldDef def = (DTOFieldDef) fields[indexUpd];

    sb.append(def.getDbname() + " = ? ");
    if (printSql != null) {
      printSql = printSql.append(def.getName() + "= '" + valueUpd + "'"+
                                 " WHERE " + def.getDbname()+" = '"+valueWh+"'");
    }
    def = (DTOFieldDef) fields[indexWh];
    sb.append(" WHERE " + def.getDbname() + " = ? ");


    PreparedStatement stmt = dbconn.createPrepareStatment(sb.toString(), false);

    stmt.setString(1,(String) valueUpd);
    stmt.setString(2,(String) valueWh);
    return stmt;
  }


  /**
   * Update keyed only by the DTO's own primary key value, with no extra keys.
   */
  public PreparedStatement createUpdateSql(DBConnect dbconn, Object[] values, Object[] columnsInfo, byte[] modified) throws
      Exception {
    return createUpdateSql(dbconn, values, columnsInfo, modified, null);
  }
  /**
   * Arguments are checked as in createInsertSql, and modified must be at least as long as values.
   * The first primary column becomes the key column, and its value plus the keys of mapOrPks form
   * the WHERE set.
   */
  public PreparedStatement createUpdateSql(DBConnect dbconn, Object[] values, Object[] columnsInfo, byte[] modified, HashMap mapOrPks) throws
      Exception {
    if (values == null || columnsInfo == null || values.length == 0 ||
        columnsInfo.length == 0 || values.length > columnsInfo.length) {
      throw new Exception("Wrong Argument Count for values (" +
                          values + ") and columnsInfo (" + columnsInfo + ") !");
    }
    StringBuffer sbval = new StringBuffer("UPDATE " + dbtable + " SET ");

    StringBuffer printSql = null;
    if (isPrintSql()) {
      printSql = new StringBuffer("UPDATE (" + this.name + "." + dbtable + ") SET [");
    }
    // Copying into a fresh map keeps the caller's map unchanged when the DTO's own key is added.
    HashMap hash = new HashMap();
    String pkColumn = null;
    if (mapOrPks != null) {
      hash.putAll(mapOrPks);
    }

    int cnt = values.length;
    for (int i = 0; i < cnt; i++) {
      DTOFieldDef def = (DTOFieldDef) columnsInfo[i];
      // Key columns are never written; later primary columns are skipped without adding their
      // values to the WHERE set.
      if (def.isPrimary()) {
        if (pkColumn == null) {
          pkColumn = def.getDbname();
          hash.put(values[i], null);
        }
        continue;
      }
      else if (modified[i] != isModified) {
        continue;
      }
      sbval.append(def.getDbname() + "=?");
      sbval.append(",");
      if (printSql != null) {
        printSql = printSql.append(def.getName() + "= '" + values[i] + "', ");
      }
    }
    // Drops the trailing comma, e.g. "UPDATE T SET a=?,b=?," becomes "UPDATE T SET a=?,b=?".
    if (sbval.lastIndexOf(",") != -1) {
      sbval = sbval.deleteCharAt(sbval.lastIndexOf(","));
    }

    // Without any primary column in columnsInfo there is nothing to restrict the update, so it
    // throws.
    if (pkColumn == null) {
      throw new Exception("createUpdateSql pkColumn not found !!!");
    }
    // One placeholder per distinct key, e.g. keys "1" and "4" add " where id= ? OR id= ?".
    Iterator it = hash.keySet().iterator();
    int cntW = 0;
    while (it.hasNext()) {
      it.next();
      if (cntW == 0) {
        sbval.append(" where " + pkColumn + "= ?");
      }
      else {
        sbval.append(" OR " + pkColumn + "= ?");
      }
      cntW++;
    }

    String sql = sbval.toString();


    PreparedStatement stmt = dbconn.createPrepareStatment(sql, false);
    // SET placeholders are numbered from 1 in the first loop's skip order, so the conditions here
    // must match it exactly.
    int valueCnt = 0;
    for (int i = 0; i < cnt; i++) {
      DTOFieldDef def = (DTOFieldDef) columnsInfo[i];
      if (def.isPrimary()) {
        continue;
      }
      else if (modified[i] != isModified) {
        continue;
      }
      valueCnt++;
      Object val = values[i];
      fine("DtoBaseHandle Update "+def.getName()+" val:"+values[i]);
      // setInserted -> PreferedInsertPkValue
      if (val instanceof PreferedInsertPkValue) {
        val = ( (PreferedInsertPkValue) val).getPkFor();
        values[i] = val;
      }
      if (val instanceof String && val != null &&  val.toString().trim().length()==0) {
        val = null;
      }

      if (val == null) {
        stmt.setNull(valueCnt, ConfigProps.specialize(dbconn.getDsCfg()).getSQL_NULL_TYPE());
      }
      else {

        if (val instanceof Date) {
          String coldef = def.getDbtype();
          Date date = (Date) val;
          if (coldef.equalsIgnoreCase("TIME")) {
            stmt.setTime(valueCnt, new Time(date.getTime()));
          }
          else if (coldef.equalsIgnoreCase("DATE") ||
                   coldef.equalsIgnoreCase("TIMESTAMP")) {
            stmt.setTimestamp(valueCnt, new Timestamp(date.getTime()));
          }
        }
        else {
          stmt.setObject(valueCnt, val);
        }

      }
    }
    if (printSql != null) {
      printSql = printSql.append("] WHERE [");
    }
    // Key placeholders continue after the SET ones: with two modified columns and two keys,
    // parameters 1 and 2 take the values and 3 and 4 the keys. The keys are cast to String.
    it = hash.keySet().iterator();
    while (it.hasNext()) {
      valueCnt++;
      String key = (String) it.next();
      if (printSql != null) {
        // cntW holds the total key count, so a single key is printed without OR.
        if (cntW <= 1) {
          printSql.append("  " + pkColumn + "= '" + key + "'");
        }
        else {
          printSql.append(" OR " + pkColumn + "= '" + key + "'");
        }
      }

      stmt.setString(valueCnt, key);
    }
    if (printSql != null) {
      info(printSql.toString() + "]");
    }

    return stmt;
  }

  /**
   * col is the 1-based JDBC column and also indexes dbcoltypes, which must therefore be longer
   * than the highest column read.
   */
  public Object readValue(ResultSet result, int col, int[] dbcoltypes,
                          DTOFieldDef fieldDef) throws
      SQLException {
    if (dbcoltypes[col] == java.sql.Types.NUMERIC) {
      // The null check comes first because getDouble, getLong and getInt return 0 for SQL NULL.
      Object obj = result.getObject(col);
      if (obj == null) {
        return null;
      }
      // The field's declared type picks the Java type: DOUBLE gives Double, LONG gives Long and
      // any other type gives Integer.
      if (fieldDef.getDbtype().equalsIgnoreCase("DOUBLE")) {
        return new Double(result.getDouble(col));
      }
      else if (fieldDef.getDbtype().equalsIgnoreCase("LONG")) {
        return new Long(result.getLong(col));
      }
      else {
        return new Integer(result.getInt(col));
      }

    }
    else if (dbcoltypes[col] == java.sql.Types.TIMESTAMP) {
      return result.getTimestamp(col);
    }
    else if (dbcoltypes[col] == java.sql.Types.LONGVARBINARY || dbcoltypes[col] ==
             java.sql.Types.BLOB) {

          // An absent or zero-length blob yields null, not an empty array; the length is cast to
          // int, so the content must fit an int-sized array.
          Blob blob=result.getBlob(col);
      if (blob==null||blob.length()==0) {
        return null;
      }

      byte[] bi=new byte[(int)blob.length()];
      // readNBytes reads until the buffer is full, whatever size of chunks the stream gives.
      try (InputStream in=blob.getBinaryStream()) {
        in.readNBytes(bi, 0, bi.length);
      }catch (IOException ex) {
        ex.printStackTrace();
        // A read failure is rethrown as SQLException with the column number, the IOException kept
        // as cause.
        throw new SQLException("BLOB of column " + col + " not read", ex);
      }
      return bi;
    }
    else if (dbcoltypes[col] == java.sql.Types.CLOB) {
      // CLOB positions are 1-based, so getSubString(1, length) returns the whole text; an empty
      // clob yields null.
      Clob clob=result.getClob(col);
      if (clob==null||clob.length()==0) {
        return null;
      }
      return clob.getSubString(1,(int)clob.length());
    }
    else {
        // BigBoolean 0/1 Typ
        if (fieldDef.getObjTypeIndex() == 3) {
          return DtoUtil.getBigBoolean01(result.getObject(col));
        }
        return result.getObject(col);
    }

  }

  /**
   * erzeugt das create table sql; index sqls werden in indexV bzw. fulltextindexV gesammelt
   * @return
   */

  public String getCreateTable(Vector indexV,Vector fulltextindexV) {
    try {
      // The SQL type names and index syntax come from the configuration of this handle's group
      // index.
      fine("CreateTable Used DBType:" + ConfigProps.specialize(getDtoGroupIndex()).getClass().getName());

      StringBuffer header = new StringBuffer("create table " + getDbtable() +
                                             " (\n\t\t\t ");

      for (int i = 0; i < fields.length; i++) {
        DTOFieldDef def = (DTOFieldDef) fields[i];

        if (def.getDbname() == null || def.getDbname().length() == 0) {
          continue;
        }

        String column = def.getDbname();
        if (column == null || column.length() == 0) {
          continue;
        }

        // Type names are mapped per group index from the field's declared type; a length above
        // zero is appended, e.g. "col TYPE(40)".
        String type = ConfigProps.getDBColumnType(getDtoGroupIndex(),
                                                  def.getDbtype());
        int len = def.getLen();

        header.append(column + " " + type);

        if (len > 0) {
          header.append("(" + len + ")");
        }
        //not null primary key
        if (def.isPrimary()) {
          // Key columns get no index, constraint text or extra definition.
          header.append(" not null primary key ");
        }
        else {

          if (def.isDbindex()) {
            String val = _toUpperIndex(def.getJtype(), len, column, def.isForeign());
            // Index statements are named column plus "_I" and only collected here; createTable
            // runs them after the table exists.
            String indexsql = "Create INDEX " + column + "_I ON " + getDbtable() +
                " (" + val + ")";
            indexV.addElement(indexsql);

          }
          // Full-text indexes are collected only for LONGTEXT columns when the configuration
          // enables them.
          if (ConfigProps.specialize(getDtoGroupIndex()).useFullTextIndexes()&&
              def.getDbtype().equalsIgnoreCase("LONGTEXT")) {
            String val = _toUpperIndex(def.getJtype(), len, column, def.isForeign());
            String indexsql = "Create FULLTEXT INDEX " + column + "_I ON " + getDbtable() +
                " (" + val + ")";
            fulltextindexV.addElement(indexsql);
          }

          if (def.isForeign()) {
            header.append(" not null ");
            DtoKeyHolder.getInstance().getMapParentForeign(def.getForeign());
          }
          // The field's extra definition text is appended verbatim to the column.
          if (def.getContains() !=
              null && def.getContains().trim().length() > 0) {
            header.append(" " + def.getContains() + " ");
          }
        }

        header.append("\n\t\t\t,");
      }

      // Each column ends with a newline, tabs and a comma; cutting the last character removes the
      // final comma before the closing parenthesis.
      return header.substring(0, header.length() - 1) + ")";
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static boolean _DBTableExists(DBConnect connect,
                                       String table) throws Exception {

    // The table lookup is delegated to the data-source-specific configuration; at least one row
    // means the table exists.
    DatabaseMetaData md = connect.getConnection().getMetaData();
    ResultSet res = ConfigProps.specialize(connect.getDsCfg()).getTables(table, md);

    boolean exists = res.next();
    res.close();
    return exists;
  }

  public static boolean _DBIndexExists(DBConnect connect,
                                       String table,
                                       String index) throws Exception {

    // Compares index names case-insensitively and stops at the first match.
    DatabaseMetaData md = connect.getConnection().getMetaData();
    ResultSet res = ConfigProps.specialize(connect.getDsCfg()).getIndexInfo(table, md);
    boolean exists = false;
    while (res.next()) {
      String iname = res.getString("INDEX_NAME");
      if (iname.equalsIgnoreCase(index)) {
        exists = true;
        break;
      }
    }
    res.close();
    return exists;
  }


  /**
   * True when any index row covers the column, or an index is named column plus "_I", e.g. column
   * "city" matches "CITY_I".
   */
  public static boolean _DBColumnIndexExists(DBConnect connect,
                                             String table,
                                             String column) throws Exception {

    DatabaseMetaData md = connect.getConnection().getMetaData();
    ResultSet res = ConfigProps.specialize(connect.getDsCfg()).getIndexInfo(table, md);
    boolean exists = false;
    while (res.next()) {
      String name = res.getString("COLUMN_NAME");
      String iname = res.getString("INDEX_NAME");

      if (column.equalsIgnoreCase(name)) {
        exists = true;
        break;
      }
      if ( (column + "_I").equalsIgnoreCase(iname)) {
        exists = true;
        break;
      }

    }
    res.close();
    return exists;
  }


  /**
   * The caller receives the open metadata result and must close it.
   */
  public static ResultSet getColumnResultSet(DBConnect connect,
                                             String table,
                                             String column) throws Exception {
    DatabaseMetaData md = connect.getConnection().getMetaData();

    return ConfigProps.specialize(connect.getDsCfg()).getColumns(table, column, md);
  }

  public static boolean _DBColumnExists(DBConnect connect,
                                        String table,
                                        String column) throws Exception {
    DatabaseMetaData md = connect.getConnection().getMetaData();

    // At least one metadata row means the column exists; the answer is logged at info level on
    // sysLog.
    ResultSet res = ConfigProps.specialize(connect.getDsCfg()).getColumns(table, column, md);
    boolean exists = res.next();
    res.close();
    sysLog.info("columnExists ?? Column (" + column + ") for Table (" + table +
                ", exists :" + exists);
    return exists;
  }

  /**
   *
   * @param jType String
   * @param len int
   * @param colname String
   * @param isForeign boolean
   * @return String
   */
  private String _toUpperIndex(String jType, int len, String colname, boolean isForeign) {
    // Delegates to the group's configuration, which yields the column expression used inside the
    // index parentheses.
    return ConfigProps.specialize(getDtoGroupIndex()).toUpperIndex(jType,len,colname,isForeign);
  }

  /**
   * Queues a CREATE INDEX column_I statement in indexV for createTable to run later.
   */
  private void _alterColumnIndex(StringBuffer sql, DTOFieldDef def,
                                 Vector indexV) throws SQLException {
    String column = def.getDbname();
    int len = def.getLen();
    ConfigProps.getDBColumnType(getDtoGroupIndex(),
                                def.getDbtype());

    String val = _toUpperIndex(def.getJtype(), len, column, def.isForeign());
    String indexsql = "Create INDEX " + column + "_I ON " + getDbtable() +
        " (" + val + ")";
    indexV.addElement(indexsql);
  }

  /**
   * Queues a CREATE FULLTEXT INDEX column_I statement in the given list.
   */
  private void _alterFullTextColumnIndex(StringBuffer sql, DTOFieldDef def,
                                 Vector indexV) throws SQLException {
    String column = def.getDbname();
    int len = def.getLen();
    ConfigProps.getDBColumnType(getDtoGroupIndex(),
                                def.getDbtype());



    String val = _toUpperIndex(def.getJtype(), len, column, def.isForeign());
    String indexsql = "Create FULLTEXT INDEX " + column + "_I ON " + getDbtable() +
        " (" + val + ")";
    indexV.addElement(indexsql);


  }

  /**
   * Appends one missing column definition to the comma-separated list in sql, e.g. "a INT" plus a
   * new column gives "a INT,b TYPE(10)", and queues its index statements like getCreateTable does.
   */
  private void _alterTable(StringBuffer sql, DTOFieldDef def,
                           Vector indexV,Vector fulltextindexV) throws SQLException {
    String column = def.getDbname();
    int len = def.getLen();
    String type = ConfigProps.getDBColumnType(getDtoGroupIndex(),
                                              def.getDbtype());

    if (sql.length()>0) {
      sql.append(",");
    }

    sql.append(column + " " + type);

    if (len > 0) {
      sql.append("(" + len + ")");
    }
    //not null primary key
    if (def.isPrimary()) {
      sql.append(" not null primary key ");
    }
    else {

      if (def.isDbindex()) {
        String val = _toUpperIndex(def.getJtype(), len, column, def.isForeign());
        String indexsql = "Create INDEX " + column + "_I ON " + getDbtable() +
            " (" + val + ")";
        indexV.addElement(indexsql);
      }
      if (ConfigProps.specialize(getDtoGroupIndex()).useFullTextIndexes()&&
          def.getDbtype().equalsIgnoreCase("LONGTEXT")) {
        String val = _toUpperIndex(def.getJtype(), len, column, def.isForeign());
        String indexsql = "Create FULLTEXT INDEX " + column + "_I ON " + getDbtable() +
            " (" + val + ")";
        fulltextindexV.addElement(indexsql);

      }
      if (def.isForeign()) {
        // For foreign columns the group's configuration appends its own postfix to the column
        // definition.
        ConfigProps.specialize(getDtoGroupIndex()).appendIndexPostfix(sql);

        DTOFieldDef dtoDef = DtoKeyHolder.getInstance().
            getMapParentForeign(def.getForeign());
        String s = ", CONSTRAINT " + column + "_FI FOREIGN KEY (" + column +
            ") REFERENCES " + dtoDef.getDbTable() + " (" + dtoDef.getDbname() +
            ")";
      }
      if (def.getContains() != null && def.getContains().trim().length() > 0) {
        sql.append(" " + def.getContains() + " ");
      }
    }
  }



  /**
   * Refuses on a productive site before anything else, returns quietly for non-database handles or
   * an empty host name, and drops the table only if metadata finds it. The connection is closed in
   * every case.
   */
  public  void dropTable()  throws Exception {
    // The local host name only feeds the messages and the empty-name guard.
    String name =Inet4Address.getLocalHost().getHostName();
    warn("start dropTable (" + getDbtable() + "," + this.name +
         ") .........");
    if (ConfigProps.isProductiveSite()) {
      throw new Exception(" dropTable isProductiveSite == true !! sorry no dropTable :) on "+name);
    }
    if (isDbDto() == false) {
      return;
    }
    warn("dropTable on HOSTNAME=" + name);

    if (name == null || name.length() == 0) {
      return;
    }
    name = name.toLowerCase();

    DBConnect connect = null;
    try {

      connect = new DBConnect(getDtoGroupIndex());

      boolean exists = _DBTableExists(connect, getDbtable());


      if (exists == false) {
        info("dropTable _DBTableNotExists Table (" + getDbtable() + "," +
             this.name + ") N O T FOUND !");
        return;
      }

      info("dropTable _DBTableExists Table (" + getDbtable() + "," + this.name +
           ") FOUND !");

      PreparedStatement stmt1 = connect.createPrepareStatment("drop table " + getDbtable(), false);
      connect.executeInsertUpdate(stmt1);
      info("dropTable (drop table " + getDbtable() + ") done !");
    }
    catch (Exception ex) {
      error("Can't drop Tables ! " + ex);
      throw ex;
    }
    finally {
      if (connect != null) {
        connect.CloseConnection();
      }
    }
  }

  /**
   * For a new table it runs the generated CREATE TABLE. For an existing table it adds missing
   * columns through one ALTER statement and queues missing indexes. Index statements run
   * afterwards, and the connection is closed in every case.
   */
  public void createTable() throws Exception {

    if (isDbDto() == false) {
      return;
    }
    Vector indexV = new Vector();
    Vector fulltextindexV = new Vector();
    String createSql = null;
    DBConnect connect = null;
    try {
      connect = new DBConnect(getDtoGroupIndex());

      boolean exists = _DBTableExists(connect, getDbtable());

      StringBuffer sql = null;

      // Tabelle vorhanden -> fehlende Spalten und Indexe per alter table ergänzen
      if (exists) {
        info("createTable _DBTableExists  Table (" + getDbtable() + "," + this.name +
             ")  FOUND !");
        sql = new StringBuffer();

        for (int i = 0; i < fields.length; i++) {
          DTOFieldDef def = (DTOFieldDef) fields[i];

          if (def.getDbname() == null || def.getDbname().length() == 0) {
            continue;
          }

          String name = def.getDbname();
          if (name == null || name.length() == 0) {
            continue;
          }

          // Existing columns only get index statements; their type and definition are not
          // compared.
          if (_DBColumnExists(connect, getDbtable(), name)) {
            info("createTable _DBColumnExists (" + name + ") for Table (" +
                 getDbtable() + "," + this.name + ")  FOUND !");

            if (def.isDbindex()) {
              if (_DBColumnIndexExists(connect, getDbtable(), name) == false) {
                info("createTable _DBColumnIndexExists (" + name + ") for Table (" +
                     getDbtable() + "," + this.name + ")  N O T FOUND !");
                _alterColumnIndex(sql, def, indexV);

              }
              else {
                info("createTable _DBColumnIndexNotExists (" + name + ") for Table (" +
                     getDbtable() + "," + this.name + ")  FOUND !");
              }
            }

            // Full-text statements are queued for every existing LONGTEXT column without checking
            // whether the index already exists; failures are tolerated when they run.
            if (ConfigProps.specialize(getDtoGroupIndex()).useFullTextIndexes()&&
                def.getDbtype().equalsIgnoreCase("LONGTEXT")) {
              _alterFullTextColumnIndex(sql, def, fulltextindexV);
            }

          }
          else {
            info("createTable _DBColumnNotExists (" + name + ") for Table (" +
                 getDbtable() + "," + this.name + ")  N O T FOUND !");
            _alterTable(sql, def, indexV,fulltextindexV);
          }
        }
        // Nothing to add means no statement is run and the table counts as verified.
        if (sql.length() == 0 && indexV.size() == 0 && fulltextindexV.size()==0) {
          info("createTable Table " + getDbtable() + " (" + this.name +
               ") successful Verified !");
          return;
        }
        if (sql.length() != 0) {
          // The group's configuration wraps the collected column list in its ALTER TABLE syntax.
          createSql = ConfigProps.specialize(getDtoGroupIndex()).createAlterTable(getDbtable(),
              sql.toString());
        }
      }
      else {
        fine("createTable _DBTableNotExists Table (" + getDbtable() + "," +
             this.name + ") N O T FOUND !");
        createSql = getCreateTable(indexV,fulltextindexV);
        if (createSql == null) {
          throw new Exception("createTable: no create statement for " + getDbtable());
        }
      }

      // The table must exist before the index statements run, so the CREATE or ALTER goes first.
      if (createSql != null) {
        info(createSql);
        PreparedStatement stmt = connect.createPrepareStatment(createSql, false);
        connect.executeInsertUpdate(stmt);
      }
      // now indexes and fulltextindexV
      Enumeration en = indexV.elements();
      // A failing ordinary index aborts through the outer catch, which logs and rethrows.
      while (en.hasMoreElements()) {
        String sql1 = (String) en.nextElement();
        PreparedStatement stmt = connect.createPrepareStatment(sql1, false);
        connect.executeInsertUpdate(stmt);
      }

      en = fulltextindexV.elements();
      while (en.hasMoreElements()) {
        // Each full-text index failure is logged and skipped, so the rest still run and
        // createTable still succeeds.
        try {
          String sql1 = (String) en.nextElement();
          PreparedStatement stmt = connect.createPrepareStatment(sql1, false);
          connect.executeInsertUpdate(stmt);
        }
        catch (Throwable e) {
          error("Error during creation of Full Text Indexes....:" + e.getMessage());
          // do nothing
        }
      }
      info("createTableTable " + getDbtable() + " (" + this.name +
           ") successful created ..... ");
    }
    catch (Exception ex) {
      error("Can't check/create/alter Tables ! " + ex);
      ex.printStackTrace();
      throw ex;
    }
    finally {
      if (connect != null) {
        connect.CloseConnection();
      }

    }
  }

  public int getStartPos() {
    return startPos;
  }

  public void setStartPos(int startPos) {
    this.startPos = startPos;
  }

  public int getDtoDictIndex() {
    return DtoDictIndex;
  }

  public Vector getChilds() {
    return childs;
  }

  public Vector getParents() {
    return parents;
  }

  public Vector getVecForeign() {
    return vecForeign;
  }

  public void setOutPutListener(DtoOutputListner outPutListener) {
    this.outPutListener = outPutListener;
  }

  /**
   * The listener takes precedence over sysLog; fine and finest both map to debug on sysLog.
   */
  protected void info(String print) {
    if (this.outPutListener != null) {
      this.outPutListener.info(print);
    }
    else {
      sysLog.info(print);
    }
  }

  protected void fine(String print) {
    if (this.outPutListener != null) {
      this.outPutListener.fine(print);
    }
    else {
      sysLog.debug(print);
    }
  }

  protected void finest(String print) {
    if (this.outPutListener != null) {
      this.outPutListener.finest(print);
    }
    else {
      sysLog.debug(print);
    }
  }

  protected void warn(String print) {
    if (this.outPutListener != null) {
      this.outPutListener.warn(print);
    }
    else {
      sysLog.warn(print);
    }
  }

  protected void error(String print) {
    if (this.outPutListener != null) {
      this.outPutListener.error(print);
    }
    else {
      sysLog.error(print);
    }
  }

  protected void error(String print, Exception e) {
    if (this.outPutListener != null) {
      this.outPutListener.error(print, e);
    }
    else {
      sysLog.error(print, e);
    }
  }

  // extra print sql mode on/off für diesen dto
  private boolean isPrintSql() {
    // -1 follows the global ConfigProps.isDumpSql setting, 1 forces printing on and any other
    // value turns it off. The decision is logged at debug level on sysLog on every call.
    boolean b = false;
    if (this.dumpSqlOverwrite == -1) {
      if (ConfigProps.isDumpSql()) {
        b = true;
      }
      else {
        b = false;
      }
    }
    else if (this.dumpSqlOverwrite == 1) {
      b = true;
    }

    sysLog.debug("isPrintSql :" + b);
    return b;
  }

  public boolean isStammDatenDto() {
    return this.isStammDatenDto;
  }

  public void setStammDatenDto(boolean isStammDatenDto) {
    this.isStammDatenDto = isStammDatenDto;
  }

  /**
   * Selects the connection group for DBConnect and the configuration passed to
   * ConfigProps.specialize.
   */
  public short getDtoGroupIndex() {
    return dtoGroupIndex;
  }

  public void setDtoGroupIndex(short dtoGroupIndex) {
    this.dtoGroupIndex = dtoGroupIndex;
  }

  public DtoCreatorInterface getAlternativedtoCreator() {
    return alternativedtoCreator;
  }

  public void setAlternativeDtoCreator(DtoCreatorInterface
                                          alternativedtoCreator) {
    this.alternativedtoCreator = alternativedtoCreator;
  }

  /**
   * dump sql für diesen bestimmten dtoBase
   */
  public int getDumpSqlOverwrite() {
    return dumpSqlOverwrite;
  }

  /**
   * set extra dump sql mode overwrite for this dtoBase
   * -1 globale Einstellung, 1 an, sonst aus
   * @param dumpSqlOverwrite int
   */
  public void setDumpSqlOverwrite(int dumpSqlOverwrite) {
    this.dumpSqlOverwrite = dumpSqlOverwrite;
  }


}
