/*
 * Checks the table lifecycle that DtoHandleUtil drives for the Person and Address handles: drop,
 * create with columns and indexes, repair of a damaged table, keeping rows on a repeated create,
 * and refusing to drop. Existence is probed through DTOBaseHandle's static checks on a fresh
 * connection each time. The steps depend on each other in order, since each one starts from the
 * table state the previous step left.
 */
package com.melvitro.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.util.DtoHandleUtil;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.db.SQLExecuter;

import java.util.Vector;

import org.junit.Test;

/** Create, verify and extend a DTO's table with its indexes; drop tables. */
public class TableTest {

  /**
   * Returns whether the table exists when column is null; otherwise whether the column or its
   * index exists, depending on index. The connection is closed in finally, so a failed probe
   * leaves none open.
   */
  private static boolean exists(String table, String column, boolean index) throws Exception {
    DBConnect c = new DBConnect(0);
    try {
      if (column == null) {
        return DTOBaseHandle._DBTableExists(c, table);
      }
      return index ? DTOBaseHandle._DBColumnIndexExists(c, table, column)
          : DTOBaseHandle._DBColumnExists(c, table, column);
    }
    finally {
      c.CloseConnection();
    }
  }

  @Test
  public void createsVerifiesExtendsAndDrops() throws Exception {
    TestDtos.freshTables();
    DtoHandleUtil util = new DtoHandleUtil();
    Vector handles = TestDtos.handles(new TestDtos.AddressHandle(), new TestDtos.PersonHandle());
    // Dropping first ensures createTables below really builds the tables rather than finding them
    // already there.
    util.dropTables(handles);
    assertFalse(exists("dto_person", null, false));

    util.createTables(handles);
    assertTrue(exists("dto_person", "note", false));
    assertTrue(exists("dto_person", "name", true));
    assertTrue(exists("dto_address", "person_id", true));
    // The query returns one row per distinct index name, sorted, so the expected list is exact:
    // any extra or missing index fails.
    assertEquals("[name_I, note_I, PRIMARY]", TestDtos.fetch(
        "select distinct index_name from information_schema.statistics where table_schema = database()"
        + " and table_name = 'dto_person' order by index_name").toString());

    // a column and an index that went missing are added again
    SQLExecuter sql = new SQLExecuter(TestDtos.dsCfg());
    // Removes one index and one column by hand so that the next createTable must notice and re-add
    // both.
    sql.executeMoreSqlStmt("drop index name_I on dto_person; alter table dto_person drop column age");
    sql.closeConnection();
    util.createTable(new TestDtos.PersonHandle());
    assertTrue(exists("dto_person", "age", false));
    assertTrue(exists("dto_person", "name", true));

    // an existing table is kept with its rows
    util.insert(TestDtos.person("1", "Smith", 30), TestDtos.handles(new TestDtos.PersonHandle()));
    // Creating again over a table that already holds a row must not recreate it; the single
    // fetched name shows the row survived.
    util.createTable(new TestDtos.PersonHandle());
    assertEquals("[Smith]", TestDtos.fetch("select name from dto_person").toString());

    // With productiveSite set to true, dropTable must throw and leave the table in place. The
    // finally clears the property so later tests can drop tables again.
    System.setProperty("productiveSite", "true");
    try {
      util.dropTable(new TestDtos.PersonHandle());
      fail("dropTable on a productive site");
    }
    catch (Exception expected) {
      assertTrue(exists("dto_person", null, false));
    }
    finally {
      System.clearProperty("productiveSite");
    }
  }
}
