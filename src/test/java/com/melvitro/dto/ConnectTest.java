/*
 * Tests pooled JDBC connections read from data source files. A name with no file fails on every
 * attempt, a returned connection goes to the next borrower along with its open transaction, a
 * second file connects to its own catalog, and an exhausted pool refuses until one connection is
 * returned. The methods run in name order and share one JVM's pool, so each test sees the
 * connections earlier tests left behind.
 */
package com.melvitro.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.melvitro.cfg.DataSourceCfgs.DataSourceCfg;
import com.melvitro.dto.db.DBConnect;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.naming.ConfigurationException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Connections from the *-ds.xml file in the working directory, through the pool. Runs in
 * a JVM of its own (surefire reuseForks=false): the data source file is read once per JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectTest {

  /**
   * The id is concatenated into the SQL text, and the statement runs with no parameters bound.
   */
  private static void insert(DBConnect c, String id) throws Exception {
    c.executeInsertUpdate(c.createPrepareStatment("insert into dto_person (id) values ('" + id + "')", false));
  }

  @Test
  public void test1NoMatchingDataSourceFile() throws Exception {
    DataSourceCfg ds = TestDtos.dsCfg();
    DataSourceCfg unknown = new DataSourceCfg("NODS", "java:/NODS", "nodb", 1, true, ds.getConfigProps());
    // Two attempts show that the failure repeats after the first failed lookup.
    for (int i = 0; i < 2; i++) {
      try {
        new DBConnect(unknown);
        fail("no *-ds.xml file names NODS");
      }
      catch (ConfigurationException expected) {
      }
    }
  }

  @Test
  public void test2TransactionsOnPooledConnections() throws Exception {
    TestDtos.freshTables();
    DBConnect c = new DBConnect(0);
    Connection connection = c.getConnection();
    c.setAutoCommit(false);
    insert(c, "1");
    // The rollback drops id 1, so it never shows in the reads below.
    c.rollback();
    c.CloseConnection();
    c = new DBConnect(0);
    // Closing returned the connection to the pool, and the next borrower gets the same object.
    assertSame(connection, c.getConnection());
    c.setAutoCommit(false);
    insert(c, "2");
    c.CloseConnection();
    // Id 2 was inserted without a commit, so this read expects no rows until commitAndClose runs.
    assertEquals("[]", TestDtos.fetch("select id from dto_person").toString());
    c.commitAndClose();
    assertEquals("[2]", TestDtos.fetch("select id from dto_person").toString());

    // A DBConnect built from the config object gets the same pooled connection, and its insert
    // shows in the next read without a commit.
    DBConnect next = new DBConnect(TestDtos.dsCfg());
    assertSame(connection, next.getConnection());
    insert(next, "3");
    assertEquals("[2, 3]", TestDtos.fetch("select id from dto_person order by id").toString());
    next.CloseConnection();
  }

  /** A second data source connects with the settings of its own *-ds.xml file. */
  @Test
  public void test3SecondDataSourceFile() throws Exception {
    new DBConnect(0).CloseConnection();
    File file = new File("other-ds.xml");
    // The copy renames the data source and points its URL at the mysql database, which the catalog
    // assert then checks.
    Files.writeString(file.toPath(), Files.readString(new File("backend-ds.xml").toPath())
        .replace("IDPDS", "OTHERDS").replace("/test", "/mysql"));
    try {
      DBConnect other = new DBConnect(new DataSourceCfg("OTHERDS", "java:/OTHERDS", "mysql", 1, true,
                                                        TestDtos.dsCfg().getConfigProps()));
      assertEquals("mysql", other.getConnection().getCatalog());
      other.CloseConnection();
    }
    finally {
      // Deleted even when an assert fails, so the file does not stay in the working directory.
      file.delete();
    }
  }

  @Test
  public void test4ExhaustedPool() throws Exception {
    List<DBConnect> borrowed = new ArrayList<DBConnect>();
    // Borrows every pooled connection and keeps them; index 2 is used below, so the pool must hold
    // at least three.
    for (int i = 0; i < TestDtos.dsCfg().getDtoPoolConnectionCount(); i++) {
      borrowed.add(new DBConnect(0));
    }
    assertNotSame(borrowed.get(0).getConnection(), borrowed.get(1).getConnection());
    try {
      new DBConnect(0);
      fail("every pooled connection is in use");
    }
    catch (IllegalArgumentException expected) {
    }
    // Returning connection 2 makes that same connection the one the next borrower gets.
    Connection freed = borrowed.get(2).getConnection();
    borrowed.get(2).CloseConnection();
    assertSame(freed, new DBConnect(0).getConnection());
  }
}
