/*
 * Defines the DTO model the tests share: field definitions for Person and Address, their DtoInfo
 * objects, DTO classes, handles that write through the handle's SQL builders, and a creator
 * factory. A static block registers group 0 with the framework's creator, info and client creator
 * registries when the class loads, so any test that touches TestDtos has the group ready before it
 * calls the framework. Helpers build filled DTOs and handle vectors, reset both tables and run
 * single-column queries against group 0's data source.
 */
package com.melvitro.dto;

import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.cldto.base.ClientDtoBase;
import com.melvitro.cldto.base.creator.DtoCreatorFacCl;
import com.melvitro.cldto.base.creator.DtoGroupCreatorFacCl;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoGroupInfoFac;
import com.melvitro.cldto.base.shared.DtoInfo;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.FastVecInt;
import com.melvitro.dto.base.ForeignHolder;
import com.melvitro.dto.base.creator.BaseDtoCreator;
import com.melvitro.dto.base.creator.DtoCreatorFac;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.db.SQLExecuter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * The DTO types a caller supplies, for the tests: group 0 (IDP) with Person (dict 0), which holds
 * a list of Address (dict 1), which names its Person by the foreign key person_id.
 */
public class TestDtos {

  /**
   * Builds a column definition. The name serves as both field and column name, the Java type is
   * always "String", and the foreign flag is true exactly when a foreign reference is given.
   */
  static DTOFieldDef field(String name, String dbtype, int len, int index, boolean primary,
                           String foreign, boolean dbindex, int objType, String table) {
    return new DTOFieldDef(name, name, dbtype, "String", len, index, primary, foreign != null,
                           foreign, dbindex, null, -1, 0, objType, null, table);
  }

  /**
   * Builds a non-column slot that holds nested DTOs of dictionary dict. It has no column name or
   * database type, and its index is -1.
   */
  static DTOFieldDef slot(String name, int dict, boolean parent, int objType, String table) {
    return new DTOFieldDef(name, null, null, null, 0, -1, false, parent, null, false, null, dict,
                           0, objType, null, table);
  }

  /**
   * The index argument of each field is the position used by setDtoValue and getDtoValue. For
   * example, person() below stores the id at 0, the name at 1 and the age at 2.
   */
  public static final DTOFieldDef[] PERSON_FIELDS = {
      field("id", "VARCHAR", 20, 0, true, null, false, 1, "dto_person"),
      field("name", "VARCHAR", 50, 1, false, null, true, 1, "dto_person"),
      field("age", "INTEGER", 0, 2, false, null, false, 2, "dto_person"),
      field("active", "INTEGER", 0, 3, false, null, false, 3, "dto_person"),
      field("born", "TIMESTAMP", 0, 4, false, null, false, 4, "dto_person"),
      field("note", "LONGTEXT", 0, 5, false, null, false, 1, "dto_person"),
      slot("addresses", 1, false, 8, "dto_person")};

  /**
   * person_id refers to dto_person.id and gets a database index. The person slot points back to
   * dictionary 0 with the parent flag set.
   */
  public static final DTOFieldDef[] ADDRESS_FIELDS = {
      field("id", "VARCHAR", 20, 0, true, null, false, 1, "dto_address"),
      field("person_id", "VARCHAR", 20, 1, false, "dto_person.id", true, 1, "dto_address"),
      field("city", "VARCHAR", 50, 2, false, null, false, 1, "dto_address"),
      slot("person", 0, true, 7, "dto_address")};

  public static final DtoInfo PERSON_INFO = new DtoInfo(PERSON_FIELDS);
  public static final DtoInfo ADDRESS_INFO = new DtoInfo(ADDRESS_FIELDS);

  /**
   * Group 0, dictionary 0; Address below is group 0, dictionary 1.
   */
  public static class Person extends DtoBase {
    public Person() {
      super((short) 0, (short) 0, PERSON_INFO);
    }
  }

  public static class Address extends DtoBase {
    public Address() {
      super((short) 0, (short) 1, ADDRESS_INFO);
    }
  }

  /** The write methods a caller's handle implements, through the handle's SQL builders. */
  abstract static class Handle extends DTOBaseHandle {
    Handle(String name, String table, int dict, DTOFieldDef[] fields) {
      super(name, "com.melvitro.dto", table, name, dict, fields, new int[] {0});
    }

    /**
     * errCols and childs are ignored; only this DTO's row is written, and nested addresses must be
     * inserted separately.
     */
    public void insert(DBConnect c, DtoBase dto, FastVecInt errCols, DTOBaseHandle[] childs) throws Exception {
      c.executeInsertUpdate(createInsertSql(c, dto.getValues(), getFields()));
    }

    public void _insert(DBConnect c, DtoBase dto, FastVecInt errCols, DTOBaseHandle[] childs,
                        HashMap mapForeign) throws Exception {
      insert(c, dto, errCols, childs);
    }

    /**
     * Only the fields the DTO marks as modified are set, so unchanged values stay as they are in
     * the row.
     */
    public void updateWithPk(DBConnect c, DtoBase dto, FastVecInt errCols, DTOBaseHandle[] childs) throws Exception {
      c.executeInsertUpdate(createUpdateSql(c, dto.getValues(), getFields(), dto.getAllModifiedFields()));
    }

    /**
     * Marks every field as modified so the update sets all columns. If no row has this key, the
     * update count is 0 and the DTO is inserted instead. Example: an existing person "1" is
     * updated in place, while an absent "4" is inserted.
     */
    public void insertOrUpdate(DBConnect c, DtoBase dto, FastVecInt errCols, DTOBaseHandle[] childs) throws Exception {
      byte[] all = new byte[dto.getValues().length];
      Arrays.fill(all, (byte) DTOBaseHandle.isModified);
      if (c.executeInsertUpdate(createUpdateSql(c, dto.getValues(), getFields(), all)) == 0) {
        insert(c, dto, errCols, childs);
      }
    }

    public void _insertOrUpdate(DBConnect c, DtoBase dto, FastVecInt errCols, DTOBaseHandle[] childs,
                                HashMap mapForeign) throws Exception {
      insertOrUpdate(c, dto, errCols, childs);
    }

    public void deleteWithPk(DBConnect c, DtoBase dto, FastVecInt errCols, DTOBaseHandle[] childs) throws Exception {
      c.executeInsertUpdate(createDeleteSql(c, dto.getValues(), getFields()));
    }
  }

  public static class PersonHandle extends Handle {
    public PersonHandle() {
      super("Person", "dto_person", 0, PERSON_FIELDS);
    }

    public DtoBase getNewDto() {
      return new Person();
    }

    public DTOBaseHandle getNewHandle() {
      return new PersonHandle();
    }
  }

  public static class AddressHandle extends Handle {
    public AddressHandle() {
      super("Address", "dto_address", 1, ADDRESS_FIELDS);
      // Records the foreign link of Address in the inherited vecForeign list.
      vecForeign.addElement(new ForeignHolder(1, 0));
    }

    public DtoBase getNewDto() {
      return new Address();
    }

    public DTOBaseHandle getNewHandle() {
      return new AddressHandle();
    }
  }

  /**
   * The order of creators matches the dictionary numbers: index 0 is Person and index 1 is
   * Address. getDtoCreator(int) has no check for other indexes and fails on them.
   */
  static class Fac extends DtoCreatorFac {
    private BaseDtoCreator[] creators = {new BaseDtoCreator(new PersonHandle()),
                                         new BaseDtoCreator(new AddressHandle())};

    Fac() {
      dtoGroup = 0;
      dtoGroupName = "IDP";
    }

    public void initDtoHolders() {
    }

    public BaseDtoCreator getDtoCreator(int dtoIndex) {
      return creators[dtoIndex];
    }

    /**
     * The map is rebuilt on every call and keyed by handle name ("Person" or "Address"); an
     * unknown name yields null.
     */
    public BaseDtoCreator getDtoCreator(String name) {
      return (BaseDtoCreator) getDtoCreatorsMap().get(name);
    }

    public BaseDtoCreator[] getDtoCreators() {
      return creators;
    }

    public HashMap getDtoCreatorsMap() {
      HashMap map = new HashMap();
      for (BaseDtoCreator c : creators) {
        map.put(c.getDtoHandle().getName(), c);
      }
      return map;
    }

    public Vector getDtoHandlesAsVec() {
      Vector v = new Vector();
      for (BaseDtoCreator c : creators) {
        v.addElement(c.getDtoHandle());
      }
      return v;
    }

    public Vector getAllNotNullHandles() {
      return getDtoHandlesAsVec();
    }

    /**
     * Each new factory builds its own pair of handles and creators.
     */
    public DtoCreatorFac getNewDtoCreatorFac() {
      return new Fac();
    }

    public int getDtoGroupVersion() {
      return 1;
    }
  }

  /** The client class of group 0. */
  public static class IdpClientDto extends ClientDtoBase {
  }

  static {
    // The infos are passed in dictionary order, 0 then 1. The client creator returns an
    // IdpClientDto factory for every dtoIndex.
    DtoGroupCreatorFac.registerDtoGroupCreatorFac(new Fac());
    DtoGroupInfoFac.registerInfoFac(0, new DtoGroupInfoFac(new DtoInfo[] {PERSON_INFO, ADDRESS_INFO}));
    DtoGroupCreatorFacCl.registerDtoGroupCreatorFacCl(new DtoCreatorFacCl() {
      {
        dtoGroup = 0;
      }

      public DtoCreatorCl getDtoCreatorCl(int dtoIndex) {
        return IdpClientDto::new;
      }
    });
  }

  public static Person person(String id, String name, int age) {
    Person p = new Person();
    p.setDtoValue(0, id);
    p.setDtoValue(1, name);
    p.setDtoValue(2, age);
    return p;
  }

  public static Address address(String id, String personId, String city) {
    Address a = new Address();
    a.setDtoValue(0, id);
    a.setDtoValue(1, personId);
    a.setDtoValue(2, city);
    return a;
  }

  /**
   * Returns a new modifiable Vector in the order given.
   */
  public static Vector handles(DTOBaseHandle... handles) {
    return new Vector(Arrays.asList(handles));
  }

  /** Creates both tables if needed and empties them. */
  public static void freshTables() throws Exception {
    // createTable leaves existing tables and rows in place, so the deletes that follow are what
    // empty them. Addresses are deleted first because they refer to persons through person_id.
    new PersonHandle().createTable();
    new AddressHandle().createTable();
    SQLExecuter sql = new SQLExecuter(dsCfg());
    try {
      sql.executeMoreSqlStmt("delete from dto_address; delete from dto_person;");
    }
    finally {
      sql.closeConnection();
    }
  }

  /** The first column of each row of the query, read through SQLExecuter. */
  public static Vector<String> fetch(String query) throws Exception {
    // The connection is closed in finally even when the query fails.
    SQLExecuter sql = new SQLExecuter(dsCfg());
    try {
      return sql.fetchSqlStmt(query);
    }
    finally {
      sql.closeConnection();
    }
  }

  /**
   * Every helper and test here uses the data source configured for group 0.
   */
  public static DataSourceCfgs.DataSourceCfg dsCfg() {
    return DataSourceCfgs.instance().getDsCfgForDtoGroup(0);
  }
}
