/*
 * Exercises DtoHandleUtil's writes on dto_person: single and list inserts, updates and deletes by
 * primary key, and insert-or-update. A delete on a two-column key is built directly with
 * createDeleteSql. The second test covers applying one change to a list of rows, deleting a list,
 * and the guard word on deleteAll. setUp empties both tables before each test, so row contents are
 * predictable.
 */
package com.melvitro.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melvitro.dto.base.util.DtoHandleUtil;
import com.melvitro.dto.db.DBConnect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Writing DTOs by primary key; one change to several rows, list and guarded deletes. */
public class WriteTest {

  /**
   * Holds only the Person handle, which is enough for every write on dto_person.
   */
  private Vector handles;

  @Before
  public void setUp() throws Exception {
    // Runs before each test, so neither test sees rows the other wrote.
    TestDtos.freshTables();
    handles = TestDtos.handles(new TestDtos.PersonHandle());
  }

  @Test
  public void writesByPrimaryKey() throws Exception {
    DtoHandleUtil util = new DtoHandleUtil();
    util.insert(TestDtos.person("1", "Smith", 30), handles);
    util.inserts(new ArrayList(Arrays.asList(TestDtos.person("2", "Jones", 40),
                                             TestDtos.person("3", "Brown", 50))), handles);
    TestDtos.Person changed = TestDtos.person("2", "Jones", 41);
    // Only the name is marked modified after this, so the update writes Miller and row 2 keeps age
    // 40, not 41.
    changed.setAllModifiedFields(false);
    changed.setDtoValue(1, "Miller");
    util.updateWithPk(changed, handles);
    // Person 1 exists, so every column is updated (Smyth, 31); person 4 on the next line is
    // missing and is inserted.
    util.insertOrUpdate(TestDtos.person("1", "Smyth", 31), handles);
    util.insertsOrUpdates(new ArrayList(Arrays.asList(TestDtos.person("4", "Gray", 20))), handles);
    // A delete needs only the key, so the name and age here do not matter.
    util.deleteWithPk(TestDtos.person("3", null, 0), handles);
    assertEquals("[1 Smyth 31, 2 Miller 40, 4 Gray 20]",
                 TestDtos.fetch("select concat_ws(' ', id, name, age) from dto_person order by id").toString());

    util.updateWithPks(new ArrayList(Arrays.asList(changed)), handles);
    util.deleteWithPks(new ArrayList(Arrays.asList(TestDtos.person("4", null, 0))), handles);
    assertEquals("[1, 2]", TestDtos.fetch("select id from dto_person order by id").toString());

    // a key of two columns
    new DtoHandleUtil().inserts(new ArrayList(Arrays.asList(TestDtos.address("a1", "1", "Graz"),
        TestDtos.address("a2", "1", "Wien"))), TestDtos.handles(new TestDtos.AddressHandle()));
    // The key is two definitions, id and person_id, the latter built here with the primary flag
    // set. The delete matches "a2" on id and "1" on person_id, so only a2 goes.
    Object[] key = {TestDtos.ADDRESS_FIELDS[0],
                    TestDtos.field("person_id", "VARCHAR", 20, 1, true, null, false, 1, "dto_address")};
    DBConnect c = new DBConnect(0);
    c.executeInsertUpdate(new TestDtos.AddressHandle().createDeleteSql(c, new Object[] {"a2", "1"}, key));
    c.CloseConnection();
    assertEquals("[a1]", TestDtos.fetch("select id from dto_address").toString());
  }

  @Test
  public void updatesAndDeletesLists() throws Exception {
    DtoHandleUtil util = new DtoHandleUtil();
    util.inserts(new ArrayList(Arrays.asList(TestDtos.person("1", "A", 1), TestDtos.person("2", "B", 2),
                                             TestDtos.person("3", "C", 3), TestDtos.person("4", "D", 4))), handles);
    // The assertion shows rows 1 and 2 from the list and row 4 named by this change's own id all
    // get the name Z, while row 3 is left alone.
    TestDtos.Person change = new TestDtos.Person();
    change.setDtoValueFast(0, "4");
    change.setDtoValue(1, "Z");
    TestDtos.PersonHandle handle = new TestDtos.PersonHandle();
    util.updateWithPkOrList(new ArrayList(Arrays.asList(TestDtos.person("1", null, 0),
                                                        TestDtos.person("2", null, 0))), change, handle);
    assertEquals("[Z, Z, C, Z]", TestDtos.fetch("select name from dto_person order by id").toString());

    util.deleteWithPkOrList(new ArrayList(Arrays.asList(TestDtos.person("1", null, 0),
                                                        TestDtos.person("3", null, 0))), handle);
    assertEquals("[2, 4]", TestDtos.fetch("select id from dto_person order by id").toString());

    try {
      // Any word other than the exact guard string throws and deletes nothing.
      util.deleteAll(handle, "wrong");
      fail("deleteAll without the guard word");
    }
    catch (Exception expected) {
      assertEquals("[2, 4]", TestDtos.fetch("select id from dto_person order by id").toString());
    }
    util.deleteAll(handle, "OnlyDeleteWithSuperTypenPassWD");
    assertEquals("[]", TestDtos.fetch("select id from dto_person").toString());
  }
}
