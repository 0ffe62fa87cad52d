/*
 * Defines one DTO type, Book, with three value fields and no child/parent slots, plus a handle
 * that turns inserts, updates and deletes into SQL, and a creator factory for group 0. main first
 * registers that factory, the group's DtoInfo and a client creator factory. It then drives
 * DtoHandleUtil to create and empty the table, insert three books, list, filter and count them,
 * change one, convert one to a client DTO and delete one. find pages through a DBQuery until the
 * last row is reported.
 */
import com.melvitro.cldto.base.ClientDtoBase;
import com.melvitro.cldto.base.creator.DtoCreatorFacCl;
import com.melvitro.cldto.base.creator.DtoGroupCreatorFacCl;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoGroupInfoFac;
import com.melvitro.cldto.base.shared.DtoInfo;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.FastVecInt;
import com.melvitro.dto.base.creator.BaseDtoCreator;
import com.melvitro.dto.base.creator.DtoCreatorFac;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.dto.base.mapping.DtoToClientDto;
import com.melvitro.dto.base.util.DtoHandleUtil;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.db.DBQuery;
import com.melvitro.dto.db.SQLInfo;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * How a program uses the library: it supplies one DTO type, Book, of DTO group 0 (IDP), and then
 * writes, finds, counts, changes, converts and deletes books in the database of dto.properties and
 * backend-ds.xml. Run it from the project root (see README).
 */
public class DtoExample {

  /**
   * Each index matches the value position used by setDtoValue, and id is the only primary field,
   * matching the int[] {0} that BookHandle passes. Each objTypeIndex is 1, so DtoInfo counts all
   * three as values: three values, no slots.
   */
  static final DTOFieldDef[] FIELDS = {field("id", "VARCHAR", 10, 0, true), field("title", "VARCHAR", 80, 1, false),
                                       field("pages", "INTEGER", 0, 2, false)};
  static final DtoInfo INFO = new DtoInfo(FIELDS);

  /**
   * The name doubles as the column name. Each field gets jtype "String", is not foreign, holds no
   * DTO (dict index -1), and belongs to group 0 and table example_book.
   */
  static DTOFieldDef field(String name, String dbtype, int len, int index, boolean primary) {
    return new DTOFieldDef(name, name, dbtype, "String", len, index, primary, false, null, false, null, -1, 0, 1,
                           null, "example_book");
  }

  /**
   * Group 0, dict index 0. INFO gives it three value cells, three modified flags and no
   * child/parent slots.
   */
  public static class Book extends DtoBase {
    public Book() {
      super((short) 0, (short) 0, INFO);
    }
  }

  public static class BookHandle extends DTOBaseHandle {
    public BookHandle() {
      super("Book", "", "example_book", "a book", 0, FIELDS, new int[] {0});
    }

    public void insert(DBConnect c, DtoBase dto, FastVecInt errCols, DTOBaseHandle[] childs) throws Exception {
      c.executeInsertUpdate(createInsertSql(c, dto.getValues(), getFields()));
    }

    /**
     * The HashMap is ignored; this delegates to insert.
     */
    public void _insert(DBConnect c, DtoBase dto, FastVecInt e, DTOBaseHandle[] ch, HashMap m) throws Exception {
      insert(c, dto, e, ch);
    }

    public void updateWithPk(DBConnect c, DtoBase dto, FastVecInt errCols, DTOBaseHandle[] childs) throws Exception {
      // getAllModifiedFields returns the DTO's own flag array, one byte per field.
      c.executeInsertUpdate(createUpdateSql(c, dto.getValues(), getFields(), dto.getAllModifiedFields()));
    }

    public void insertOrUpdate(DBConnect c, DtoBase dto, FastVecInt e, DTOBaseHandle[] ch) throws Exception {
      // Updates first with every field flagged ({1,1,1}, one byte per field). Only when the update
      // reports 0 rows does it insert. For example, a Book with a new id "4" matches no row, so it
      // is inserted.
      if (c.executeInsertUpdate(createUpdateSql(c, dto.getValues(), getFields(), new byte[] {1, 1, 1})) == 0) {
        insert(c, dto, e, ch);
      }
    }

    public void _insertOrUpdate(DBConnect c, DtoBase dto, FastVecInt e, DTOBaseHandle[] ch, HashMap m)
        throws Exception {
      insertOrUpdate(c, dto, e, ch);
    }

    public void deleteWithPk(DBConnect c, DtoBase dto, FastVecInt errCols, DTOBaseHandle[] childs) throws Exception {
      c.executeInsertUpdate(createDeleteSql(c, dto.getValues(), getFields()));
    }

    public DtoBase getNewDto() {
      return new Book();
    }

    public DTOBaseHandle getNewHandle() {
      return new BookHandle();
    }
  }

  /** The creators of group 0, registered with DtoGroupCreatorFac. */
  static class IdpFac extends DtoCreatorFac {
    /**
     * Only one creator, so 0 is the only dict index getDtoCreator(int) accepts.
     */
    private final BaseDtoCreator[] creators = {new BaseDtoCreator(new BookHandle())};

    IdpFac() {
      dtoGroup = 0;
      dtoGroupName = "IDP";
    }

    public void initDtoHolders() {
    }

    public BaseDtoCreator getDtoCreator(int dtoIndex) {
      return creators[dtoIndex];
    }

    public BaseDtoCreator getDtoCreator(String name) {
      // Any name, even an unknown one, yields the Book creator.
      return creators[0];
    }

    public BaseDtoCreator[] getDtoCreators() {
      return creators;
    }

    public HashMap getDtoCreatorsMap() {
      // A new map is built on each call.
      HashMap map = new HashMap();
      map.put("Book", creators[0]);
      return map;
    }

    public Vector getDtoHandlesAsVec() {
      return new Vector(Arrays.asList(creators[0].getDtoHandle()));
    }

    public Vector getAllNotNullHandles() {
      return getDtoHandlesAsVec();
    }

    public DtoCreatorFac getNewDtoCreatorFac() {
      return new IdpFac();
    }

    public int getDtoGroupVersion() {
      return 1;
    }
  }

  static Book book(String id, String title, int pages) {
    Book book = new Book();
    // setDtoValue flags each field modified, so a new book has flags {1,1,1}. pages is boxed to an
    // Integer.
    book.setDtoValue(0, id);
    book.setDtoValue(1, title);
    book.setDtoValue(2, pages);
    return book;
  }

  /** The books the filter finds, read back from the database in blocks of 10. */
  static ArrayList<String> find(String title) throws Exception {
    FilterElement element = new FilterElement(new BookHandle(), null);
    // A null title adds no condition, so every row is read.
    if (title != null) {
      // Field index 1 is title.
      element.createANDFilterGroup(new FilterValue(1, FilterValue.EQUAL_OPERATOR, title));
    }
    Filter filter = new Filter();
    filter.addFilterElement(element);
    filter.setFetchDTORows(10);
    DBQuery query = new DBQuery(filter, null);
    ArrayList<String> found = new ArrayList<String>();
    try {
      SQLInfo info;
      // Runs at least once, so an empty table still makes one SQLMore call. Each row is a Vector
      // whose element 0 is the Book. Its values print as, for example, "[1, Java Basics, 320]".
      do {
        info = query.SQLMore();
        for (Object row : info.getRootDataV()) {
          found.add(Arrays.asList(((DtoBase) ((Vector) row).elementAt(0)).getValues()).toString());
        }
      } while (!info.isLastRow());
    }
    finally {
      // Runs even when a block fails, so the query is always closed.
      query.close();
    }
    return found;
  }

  public static void main(String[] args) throws Exception {
    DtoGroupCreatorFac.registerDtoGroupCreatorFac(new IdpFac());
    DtoGroupInfoFac.registerInfoFac(0, new DtoGroupInfoFac(new DtoInfo[] {INFO}));
    // The client factory maps every dict index to a plain ClientDtoBase.
    DtoGroupCreatorFacCl.registerDtoGroupCreatorFacCl(new DtoCreatorFacCl() {
      {
        // Must be set before registration. registerDtoGroupCreatorFacCl uses getDtoGroup as the
        // array slot, and the default -1 would throw ArrayIndexOutOfBoundsException.
        dtoGroup = 0;
      }

      public DtoCreatorCl getDtoCreatorCl(int dtoIndex) {
        return ClientDtoBase::new;
      }
    });
    BookHandle handle = new BookHandle();
    Vector handles = new Vector(Arrays.asList(handle));
    DtoHandleUtil util = new DtoHandleUtil();

    // Creating and then emptying the table lets each run start from zero rows.
    util.createTable(handle);
    util.deleteAll(handle, "OnlyDeleteWithSuperTypenPassWD");
    System.out.println("table example_book ready and empty");

    util.inserts(new ArrayList(Arrays.asList(book("1", "Java Basics", 320), book("2", "SQL in Depth", 410),
                                             book("3", "Java Streams", 180))), handles);
    System.out.println("inserted:        " + find(null));
    System.out.println("found 'Java*':   " + find("Java*"));
    FilterElement element = new FilterElement(new BookHandle(), null);
    element.createANDFilterGroup(new FilterValue(1, FilterValue.EQUAL_OPERATOR, "*Java*"));
    Filter filter = new Filter();
    filter.addFilterElement(element);
    System.out.println("count '*Java*':  " + util.count(filter, handle));

    // id is set with setDtoValueFast and pages with setDtoValue, so the flags are {0,0,1}.
    // updateWithPk hands exactly those flags to createUpdateSql.
    Book change = new Book();
    change.setDtoValueFast(0, "2");
    change.setDtoValue(2, 420);
    util.updateWithPk(change, handles);
    System.out.println("changed book 2:  " + find("SQL*"));

    ClientDtoBase client = DtoToClientDto.convert(book("3", "Java Streams", 180), false);
    System.out.println("client DTO:      " + client.getClass().getSimpleName() + " "
                       + Arrays.asList(client.getValues()));

    // Only id is a key field, so "1" identifies the row. The title and pages given here are not
    // key values.
    util.deleteWithPk(book("1", null, 0), handles);
    System.out.println("deleted book 1:  " + find(null));
  }
}
