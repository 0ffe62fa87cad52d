package com.melvitro.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitro.cfg.DataSourceCfgs.DataSourceCfg;
import com.melvitro.dto.base.util.DtoHandleUtil;
import com.melvitro.dto.db.DBConnect;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Connections from the application server's JNDI data source. The test plays the server:
 * it sets jboss.home.dir and binds the MariaDB data source in simple-jndi's in-memory context.
 * Runs in a JVM of its own (surefire reuseForks=false).
 */
public class JndiConnectTest {

  @BeforeClass
  public static void serveDataSource() throws Exception {
    System.setProperty("jboss.home.dir", "/opt/jboss");
    System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
    System.setProperty("org.osjava.sj.jndi.shared", "true");
    // DBConnect closes its context after the lookup; the server's names stay bound
    System.setProperty("org.osjava.sj.jndi.ignoreClose", "true");
    MariaDbDataSource ds = new MariaDbDataSource("jdbc:mariadb://127.0.0.1:3306/test?user=root");
    new InitialContext().bind(TestDtos.dsCfg().getDatasource(), ds);
  }

  @Test
  public void connectsThroughJndi() throws Exception {
    TestDtos.freshTables();
    DBConnect c = new DBConnect(0);
    assertTrue(c.isApplicationServer());
    c.executeInsertUpdate(c.createPrepareStatment("insert into dto_person (id, name) values ('1', 'Smith')", false));
    c.CloseConnection();
    assertTrue(c.getConnection().isClosed());
    new DtoHandleUtil().insert(TestDtos.person("2", "Jones", 1), TestDtos.handles(new TestDtos.PersonHandle()));
    assertEquals("[Smith, Jones]", TestDtos.fetch("select name from dto_person order by id").toString());
  }

  @Test
  public void failsOnUnboundName() throws Exception {
    DataSourceCfg ds = TestDtos.dsCfg();
    try {
      new DBConnect(new DataSourceCfg("NODS", "java:/NODS", "nodb", 1, true, ds.getConfigProps()));
      fail("java:/NODS is not bound");
    }
    catch (NamingException expected) {
    }
  }
}
