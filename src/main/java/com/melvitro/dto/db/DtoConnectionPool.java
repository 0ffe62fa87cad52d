package com.melvitro.dto.db;

import com.melvitro.cfg.DataSourceCfgs;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;

/**
 * DtoConnectionPool is only used internal by framework, to get free connections
 * for db operation
 * 
 */
public class DtoConnectionPool {
	private static Logger log = Logger.getLogger(DtoConnectionPool.class);
	private static ConcurrentHashMap<String, DtoConnectionPool> poolMap = new ConcurrentHashMap<String, DtoConnectionPool>();
	private ArrayList<DBConnect> pool = new ArrayList<DBConnect>();
	private Object nextFreeLock = new Object();

	static DtoConnectionPool instance(DataSourceCfgs.DataSourceCfg usedDsCfg) throws NamingException, SQLException, ClassNotFoundException,
			ParserConfigurationException {
		// One pool per key, built by concatenating the datasource and database names with no
		// separator.
		String key = usedDsCfg.getDatasource()
				+ usedDsCfg.getDatabaseName();
		DtoConnectionPool instance = poolMap
				.get(key);
		if (instance != null) {
			return instance;
		}

		log.info("pool is null - init new one for :"
				+ key);
		// Re-checked under the lock so that concurrent first callers build only one pool and open
		// its connections only once.
		synchronized (poolMap) {
			instance = poolMap
					.get(key);
			if (instance != null) {
				return instance;
			}
			instance = new DtoConnectionPool();

			// Connections are opened eagerly; a count of zero leaves an empty pool, so every
			// request goes to the waiting path.
			try {
				for (int i = 0; i < usedDsCfg.getDtoPoolConnectionCount(); i++) {
					DBConnect c = new DBConnect();
					c.createJDBCConnection(usedDsCfg);
					log.info("add connection to pool :"
							+ key + ", count :" + i);
					instance.pool.add(c);
				}
			} catch (Exception e) {
				for (DBConnect c : instance.pool) {
					c.getConnection().close();
				}
				throw e;
			}
			// The pool is registered only after every connection has opened; if one fails, those
			// opened are closed, nothing is cached and the next call starts over.
			poolMap.put(key, instance);
			return instance;
		}
	}

	/**
	 * return the first DBConnect which is not used by some
	 * DtoStatements/Prepareable
	 */
	public DBConnect getNextFreeConnection() {
		return getConnection(0);
	}

	/**
	 * cnt is the number of waits already done.
	 */
	private DBConnect getConnection(int cnt) {
		synchronized (pool) {
			for (int i = 0; i < pool.size(); i++) {
				DBConnect c = pool.get(i);
				// The flag is claimed inside the pool lock, so two threads never get the same
				// connection. Setting it back to free happens outside this class.
				if (c.isFreeConnection) {
					c.isFreeConnection = false;
					return c;
				}
				if (log.isDebugEnabled()) {
					log.debug("getNextFreeConnection - connection is used "
							+ c.hashCode());
				}
			}
		}
		// no free connection: wait a growing number of ms and try again, up to 200 times
		synchronized (nextFreeLock) {
			if (cnt < 200) {
				cnt++;
				log.warn("getNextFreeConnection - no more free connections available - wait '"
						+ cnt + ".ms' for next free connection");
				try {
					// Each retry sleeps one ms longer: 1, 2, 3 ms and so on, so ten retries wait
					// 55 ms in total.
					Thread.currentThread().sleep(cnt);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// an interrupted waiter stops waiting and keeps its interrupt
					Thread.currentThread().interrupt();
					throw new IllegalArgumentException(
							"DtoConnectionPool interrupted while waiting for a free connection");
				}
				return getConnection(cnt);
			}
		}
		throw new IllegalArgumentException(
				"DtoConnectionPool unalbe to get free connection");
	}
}
