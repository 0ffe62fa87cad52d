/*
 * Tests reading DTOs through a Filter, with DBQuery handing out the rows in blocks. The tests
 * cover block size, start and stop rows, cursor moves, wildcard and operator matching, OR groups,
 * orders, selected columns, DISTINCT, GROUP BY, joins, value types and counts. Each row of a block
 * is a Vector with one DTO per filter element. Person fields are 0 id, 1 name, 2 age, 3 active, 4
 * born and 5 note; address fields are 0 id, 1 person and 2 city.
 */
package com.melvitro.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvitro.cfg.DataSourceCfgs.DataSourceCfg;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.util.DtoHandleUtil;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.db.DBQuery;
import com.melvitro.dto.db.DtoStatement;
import com.melvitro.dto.db.SQLInfo;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Querying DTOs with a Filter, read in blocks by DBQuery. */
public class QueryTest {

  private TestDtos.PersonHandle persons;

  @Before
  public void setUp() throws Exception {
    // Every test starts from empty tables holding five persons with ids 1 to 5 and ages 20 to 60
    // in steps of 10, plus three addresses.
    TestDtos.freshTables();
    persons = new TestDtos.PersonHandle();
    ArrayList rows = new ArrayList();
    // These names hold a literal % and a literal _, so the wildcard tests can check that data
    // characters are not treated as SQL patterns.
    String[] names = {"Smith", "Smyth", "10%x", "105", "O_Neil"};
    for (int i = 0; i < names.length; i++) {
      TestDtos.Person p = TestDtos.person("" + (i + 1), names[i], 20 + i * 10);
      // Field 3 alternates 0, 1, 0, 1, 0 through i % 2, and field 4 lies i whole days after the
      // epoch, since 86400000 ms is one day.
      p.setDtoValue(3, i % 2);
      p.setDtoValue(4, new Timestamp(86400000L * i));
      rows.add(p);
    }
    new DtoHandleUtil().inserts(rows, TestDtos.handles(persons));
    // Addresses a1 in Graz and a2 in Wien belong to person 1, and a3 in Linz belongs to person 2.
    new DtoHandleUtil().inserts(new ArrayList(Arrays.asList(TestDtos.address("a1", "1", "Graz"),
        TestDtos.address("a2", "1", "Wien"), TestDtos.address("a3", "2", "Linz"))),
        TestDtos.handles(new TestDtos.AddressHandle()));
  }

  private static Filter filter(DTOBaseHandle handle, FilterValue... values) {
    // The element has no join handle, and each value becomes an AND group of its own.
    FilterElement element = new FilterElement(handle, null);
    for (FilterValue value : values) {
      element.createANDFilterGroup(value);
    }
    Filter filter = new Filter();
    filter.addFilterElement(element);
    return filter;
  }

  /** Field 1 of the first DTO of each row, one list per block. */
  private static List<List<Object>> blocks(Filter filter, DBConnect shared) throws Exception {
    DBQuery query = new DBQuery(filter, shared);
    List<List<Object>> blocks = new ArrayList<List<Object>>();
    SQLInfo info;
    // At least one block is always read, even an empty one, which is why a filter with no match
    // prints [[]].
    do {
      info = query.SQLMore();
      blocks.add(values(info, 0, 1));
    } while (!info.isLastRow());
    query.close();
    return blocks;
  }

  private static List<Object> values(SQLInfo info, int dto, int field) {
    List<Object> values = new ArrayList<Object>();
    // Index dto picks the filter element's DTO within the row, and index field picks the value
    // within that DTO.
    for (Object row : info.getRootDataV()) {
      values.add(((DtoBase) ((Vector) row).elementAt(dto)).getDtoValue(field));
    }
    return values;
  }

  private static String names(FilterValue... values) throws Exception {
    return blocks(filter(new TestDtos.PersonHandle(), values), null).toString();
  }

  @Test
  public void readsInBlocksWithStartAndStopRows() throws Exception {
    Filter filter = filter(persons);
    // A block size of 2 over five rows gives blocks of 2, 2 and 1.
    filter.setFetchDTORows(2);
    assertEquals("[[Smith, Smyth], [10%x, 105], [O_Neil]]", blocks(filter, null).toString());
    // Start row 1 and stop row 3 act as zero-based and inclusive: Smith is skipped and reading
    // ends after 105.
    filter.setStartJdbcRow(1);
    filter.setStopJdbcRow(3);
    assertEquals("[[Smyth, 10%x], [105]]", blocks(filter, null).toString());
  }

  @Test
  public void movesTheCursor() throws Exception {
    Filter filter = filter(persons);
    filter.setFetchDTORows(2);
    DBQuery query = new DBQuery(filter, null);
    // After two blocks the cursor stands behind row 3 (105), so moving by -2 and reading two rows
    // returns rows 2 and 3 again.
    query.SQLMore();
    query.SQLMore();
    assertEquals("[10%x, 105]", values(query.SQLMoreMoveable(-2), 0, 1).toString());
    // Absolute position 0 and one row give Smith; a relative move of 2 from there reaches row 3,
    // so two rows give 105 and O_Neil.
    query.setAbsoluteCursorPosition(0);
    assertEquals("[Smith]", values(query.SQLMoreMoveable(1), 0, 1).toString());
    query.setRelativeCursorPosition(2);
    assertEquals("[105, O_Neil]", values(query.SQLMoreMoveable(2), 0, 1).toString());
    query.close();
  }

  @Test
  public void matchesWildcardsAndOperators() throws Exception {
    // ? matches one character and * any run, ignoring case: smi?h finds Smith but not Smyth.
    assertEquals("[[Smith, Smyth]]", names(new FilterValue(1, "=", "Sm?th")));
    assertEquals("[[Smith]]", names(new FilterValue(1, "=", "smi?h")));
    assertEquals("[[Smith, Smyth]]", names(new FilterValue(1, "=", "sm*")));
    // The % and _ in the data match only themselves: 10%* leaves out 105, and *_N* finds only
    // O_Neil.
    assertEquals("[[10%x]]", names(new FilterValue(1, "=", "10%*")));
    assertEquals("[[O_Neil]]", names(new FilterValue(1, "=", "*_N*")));
    assertEquals("[[Smith]]", names(new FilterValue(1, "=", "smith")));
    // Ages 50 and 60 are at least 50, and ages 20 and 30 are below 40.
    assertEquals("[[105, O_Neil]]", names(new FilterValue(2, FilterValue.GREATER_EQUAL_OPERATOR, 50)));
    assertEquals("[[Smith, Smyth]]", names(new FilterValue(2, FilterValue.SMALLER_OPERATOR, 40)));
    // The IN operator takes its list as literal SQL text.
    assertEquals("[[Smith, 105]]", names(new FilterValue(0, FilterValue.IN_OPERATOR, "('1','4')")));
    // No person has a note, so IS NULL matches all five.
    assertEquals("[[Smith, Smyth, 10%x, 105, O_Neil]]", names(new FilterValue(5, FilterValue.IS_OPERATOR, "NULL")));
    // Only Smyth is 30, and the second group excludes Smyth, so the two AND groups together match
    // nothing.
    assertEquals("[[]]", names(new FilterValue(2, "=", 30, true), new FilterValue(1, "!=", "Smyth")));
  }

  @Test
  public void combinesGroupsOrdersAndPlainStatements() throws Exception {
    FilterElement element = new FilterElement(persons, null);
    FilterGroup group = element.createANDFilterGroup(new FilterValue(1, "=", "Sm*"));
    // The OR value goes into the same group, which gives the parenthesized OR in the printable
    // text below.
    group.setORValue(new FilterValue(1, "=", "105"));
    // Descending age gives 105 (50), Smyth (30), Smith (20) in the blocks below, although the
    // printable text shows no ORDER BY.
    element.createOrderBy(2, false);
    Filter filter = new Filter();
    filter.addFilterElement(element);
    assertEquals("SELECT id,name,age,active,born,note FROM Person WHERE ((name like 'Sm%' OR name = '105' ))",
                 filter.toString().replaceAll("\\s+", " ").trim());
    DataSourceCfg ds = TestDtos.dsCfg();
    // Same settings as the default data source except the fifth constructor argument; the next
    // queries share a DBConnect built from it.
    DataSourceCfg plain = new DataSourceCfg(ds.getName(), ds.getDatasource(), ds.getDatabaseName(),
                                            ds.getDtoPoolConnectionCount(), false, ds.getConfigProps());
    assertEquals("[[105, Smyth, Smith]]", blocks(filter, new DBConnect(plain)).toString());
    // Age 20 together with Sm* leaves only Smith.
    assertEquals("[[Smith]]", blocks(filter(persons, new FilterValue(2, "=", 20, true),
        new FilterValue(1, "=", "Sm*")), new DBConnect(plain)).toString());

    // quotes, backslashes and milliseconds keep their values in the written SQL
    new DtoHandleUtil().insert(TestDtos.person("6", "D'Arcy \\", 1), TestDtos.handles(persons));
    // D'* finds the name with an apostrophe and a trailing backslash on this connection, and the
    // exact match below finds it on the default one.
    assertEquals("[[D'Arcy \\]]", blocks(filter(persons, new FilterValue(1, "=", "D'*")), new DBConnect(plain)).toString());
    assertEquals("[[D'Arcy \\]]", names(new FilterValue(1, "=", "D'Arcy \\", true)));
    // 86400005 ms is one day plus 5 ms, and the inner SQL literal must end in .005'} to keep those
    // milliseconds.
    Timestamp time = new Timestamp(86400005L);
    assertTrue(new FilterValue(4, "=", time, true).getValueForInnerSql(persons).endsWith(".005'}"));
    DBConnect c = new DBConnect(plain);
    // The same string and timestamp, bound as parameters, come back unchanged.
    DtoStatement select = c.createStatment("select ?, ?", true);
    select.setString(1, "D'Arcy \\", false, false);
    select.setTimestamp(2, time);
    ResultSet result = c.executeSearch(select);
    result.next();
    assertEquals("D'Arcy \\", result.getString(1));
    assertEquals(time, result.getTimestamp(2));
    c.CloseConnection();
  }

  @Test
  public void readsSelectedColumnsDistinctGroupsAndJoins() throws Exception {
    TestDtos.PersonHandle handle = new TestDtos.PersonHandle();
    // Only age is added to the returned fields, and the DTO read back holds key "1", age 20 and
    // nulls elsewhere.
    handle.addToTmpReturnFields(2);
    DBQuery query = new DBQuery(filter(handle, new FilterValue(1, "=", "Smith")), null);
    DtoBase smith = (DtoBase) ((Vector) query.SQLMore().getRootDataV().elementAt(0)).elementAt(0);
    query.close();
    assertEquals(Arrays.asList("1", null, 20, null, null, null), Arrays.asList(smith.getValues()));

    TestDtos.AddressHandle addresses = new TestDtos.AddressHandle();
    FilterElement element = new FilterElement(addresses, null);
    // Distinct and grouped on the person field, with only the explicit ascending order, the
    // addresses of persons 1, 1 and 2 give 1 and 2.
    element.setDistinctField(1);
    element.addGroupBy(1);
    element.setAvoidAutoOrderBy(true);
    element.createOrderBy(1, true);
    Filter filter = new Filter();
    filter.addFilterElement(element);
    assertEquals("[[1, 2]]", blocks(filter, null).toString());

    // address 1 of person 1, equal keys of two handles
    new DtoHandleUtil().insert(TestDtos.address("1", "1", "Bern"), TestDtos.handles(new TestDtos.AddressHandle()));
    // The new address id 1 equals person id 1, the case the comment above names, and the main
    // element orders addresses by city.
    FilterElement main = new FilterElement(new TestDtos.AddressHandle(), null);
    main.createOrderBy(2, true);
    // The person element is joined to addresses and keeps only Smith, so Smith's three addresses
    // come back, ordered by city.
    FilterElement joined = new FilterElement(new TestDtos.PersonHandle(), new TestDtos.AddressHandle());
    joined.createANDFilterGroup(new FilterValue(1, "=", "Smith"));
    Filter join = new Filter();
    join.addFilterElement(main);
    join.addFilterElement(joined);
    query = new DBQuery(join, null);
    SQLInfo info = query.SQLMore();
    query.close();
    assertEquals("[Bern, Graz, Wien]", values(info, 0, 2).toString());
    // The first row carries Smith as its second DTO, while the assert below expects the second row
    // to hold a single DTO.
    assertEquals("Smith", ((DtoBase) ((Vector) info.getRootDataV().elementAt(0)).elementAt(1)).getDtoValue(1));
    assertEquals(1, ((Vector) info.getRootDataV().elementAt(1)).size());
  }

  /** An element's OR groups stay apart from the other elements and the join. */
  @Test
  public void keepsAnOrElementApartFromTheJoin() throws Exception {
    // Graz belongs to Smith's a1, so when the element's groups stay in their own parentheses, the
    // joined Smy* condition leaves only a3 in Linz.
    FilterElement child = new FilterElement(new TestDtos.AddressHandle(), null);
    child.createORFilterGroup(new FilterValue(2, "=", "Graz"));
    child.createANDFilterGroup(new FilterValue(2, "=", "Linz"));
    FilterElement parent = new FilterElement(new TestDtos.PersonHandle(), new TestDtos.AddressHandle());
    parent.setJoin(true);
    parent.createANDFilterGroup(new FilterValue(1, "=", "Smy*"));
    Filter join = new Filter();
    join.addFilterElement(child);
    join.addFilterElement(parent);
    DBQuery query = new DBQuery(join, null);
    SQLInfo info = query.SQLMore();
    query.close();
    assertEquals("[a3]", values(info, 0, 0).toString());
    assertEquals("Smyth", ((DtoBase) ((Vector) info.getRootDataV().elementAt(0)).elementAt(1)).getDtoValue(1));
    // The count over the same join agrees with the single row.
    assertEquals(1, new DtoHandleUtil().count(join, persons));
  }

  @Test
  public void readsValuesByColumnType() throws Exception {
    // Person 2 has age 30, active 1, a birth date one day after the epoch and no note.
    DBQuery query = new DBQuery(filter(persons, new FilterValue(0, "=", "2")), null);
    DtoBase smyth = (DtoBase) ((Vector) query.SQLMore().getRootDataV().elementAt(0)).elementAt(0);
    query.close();
    assertEquals(30, smyth.getDtoValue(2));
    // The stored 1 in field 3 reads back as Boolean.TRUE.
    assertEquals(Boolean.TRUE, smyth.getDtoValue(3));
    assertEquals(new Timestamp(86400000L), smyth.getDtoValue(4));
    // Values filled in by the read do not mark the DTO as modified.
    assertFalse(smyth.isDtoModified());
    assertTrue(smyth.getDtoValue(5) == null);
  }

  /** Counting the rows of a Filter, or of its own SQL. */
  @Test
  public void countsFilterAndOwnSql() throws Exception {
    // sm* counts Smith and Smyth.
    assertEquals(2, new DtoHandleUtil().count(filter(persons, new FilterValue(1, "=", "sm*")), persons));
    FilterElement element = new FilterElement(new TestDtos.AddressHandle(), null);
    element.setDistinctField(1);
    Filter distinct = new Filter();
    distinct.addFilterElement(element);
    // The person field of three addresses holds 1, 1 and 2, so the DISTINCT count is 2.
    assertEquals(2, new DtoHandleUtil().count(distinct, persons));
    Filter own = filter(persons);
    // With extSql set, count runs that SQL instead; only Wien starts with W, so the count is 1.
    own.setExtSql("select count(*) from dto_address where city like 'W%'");
    DBConnect c = new DBConnect(0);
    assertEquals(1, persons.count(c, own));
    c.CloseConnection();
  }
}
