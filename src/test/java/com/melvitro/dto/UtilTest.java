/*
 * Tests four separate utilities that need no shared state: in-place sorting of DTOs by field
 * index, SQL scripts run through SQLExecuter, the DBCache keyed by query and parameters, and the
 * DTO group list offered by DtoGroupValuesLoader.
 */
package com.melvitro.dto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.creator.DtoGroupValuesLoader;
import com.melvitro.dto.base.util.DtoHandleUtil;
import com.melvitro.dto.db.DBCache;
import com.melvitro.dto.db.SQLExecuter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import net.sf.ehcache.CacheManager;

import org.junit.Test;

/** Sorting, plain SQL, the result cache and the DTO group choice. */
public class UtilTest {

  @Test
  public void sortsDtosByField() {
    // Sorting by field 1, the name, puts the null name first, then Abel, then Cole, giving ids 2,
    // 3, 1. The identity check shows the same list is returned, sorted in place.
    ArrayList dtos = new ArrayList(Arrays.asList(TestDtos.person("1", "Cole", 3),
        TestDtos.person("2", null, 1), TestDtos.person("3", "Abel", 2)));
    assertTrue(dtos == DtoHandleUtil.sortDtos(dtos, 1));
    assertEquals(Arrays.asList("2", "3", "1"), Arrays.asList(((DtoBase) dtos.get(0)).getDtoValue(0),
        ((DtoBase) dtos.get(1)).getDtoValue(0), ((DtoBase) dtos.get(2)).getDtoValue(0)));
  }

  @Test
  public void runsPlainSql() throws Exception {
    SQLExecuter sql = new SQLExecuter(TestDtos.dsCfg());
    try {
      // Dropping first lets the test start over even if a dto_plain table was left behind.
      sql.executeOneSqlStmt("drop table if exists dto_plain");
      assertFalse(sql.DBTableExists("dto_plain"));
      // The comment line is skipped and the failing insert into missing_table does not stop the
      // script: row 3 from the last statement is still present.
      sql.executeMoreSqlStmt("-- a script\ncreate table dto_plain (n int);\n"
          + "insert into dto_plain values (1), (2);\ninsert into missing_table values (9);\n"
          + "insert into dto_plain values (3);");
      assertTrue(sql.DBTableExists("dto_plain"));
      assertEquals("[1, 2, 3]", sql.fetchSqlStmt("select n from dto_plain order by n").toString());
      sql.executeOneSqlStmt("drop table dto_plain");
    }
    finally {
      sql.closeConnection();
    }
  }

  @Test
  public void cachesResults() throws Exception {
    DBCache cache = DBCache.getInstance();
    // Entries are keyed by query plus parameter values, so parameter 6 misses. The two parameters
    // x and y do not match a single parameter "x,y".
    cache.AddElement("select * from t where a = ?", new Vector(Arrays.asList(5)), "five");
    cache.AddElement("key", "value");
    assertEquals("five", cache.getResult("select * from t where a = ?", new Vector(Arrays.asList(5))));
    assertNull(cache.getResult("select * from t where a = ?", new Vector(Arrays.asList(6))));
    cache.AddElement("select * from t where a in (?, ?)", new Vector(Arrays.asList("x", "y")), "two");
    assertNull(cache.getResult("select * from t where a in (?, ?)", new Vector(Arrays.asList("x,y"))));
    assertEquals("value", cache.getResult("key"));

    // reInit reads cache.maximumSize, so the property only has to be set around that call. The
    // reinitialised cache is empty and its TMED cache is limited to 7 entries on the heap.
    System.setProperty("cache.maximumSize", "7");
    try {
      cache.reInit();
    }
    finally {
      System.clearProperty("cache.maximumSize");
    }
    assertNull(DBCache.getInstance().getResult("key"));
    assertEquals(7, CacheManager.getInstance().getCache("TMED").getCacheConfiguration().getMaxEntriesLocalHeap());
  }

  @Test
  public void offersDtoGroups() {
    // Six groups as label and number pairs, from NO_DTO_GR with -1 to XDS with 4.
    String[][] groups = new DtoGroupValuesLoader().getLabeledMultiValues();
    assertEquals(6, groups.length);
    assertArrayEquals(new String[] {"NO_DTO_GR", "-1"}, groups[0]);
    assertArrayEquals(new String[] {"XDS", "4"}, groups[5]);
  }
}
