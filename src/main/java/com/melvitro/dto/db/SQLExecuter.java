package com.melvitro.dto.db;

import com.melvitro.cfg.ConfigProps;
import com.melvitro.cfg.DataSourceCfgs;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * SQLExecuter executes plain sql statements on its own jdbc connection,
 * besides some utility methods which extend the base JDBC layer.
 * 
 */
public class SQLExecuter {
	/** the systemlogging category **/
	private static Category sysLog = Category
			.getInstance("spirit.dtos.db.util.SQLExecuter");

	/** Connection to execute Statements */
	Connection connection = null;

	/** DBConnect which manage connection literial-db-connection for operations */
	DBConnect connect = null;

	/**
	 * ctor, create a jdbc connection to db represented by dsCfg instance.
	 */
	public SQLExecuter(DataSourceCfgs.DataSourceCfg usedDsCfg) throws Exception {
		// Opens a dedicated connection outside DtoConnectionPool; callers must call
		// closeConnection.
		connect = new DBConnect(usedDsCfg);
		connection = connect.getConnection();
	}

	/**
	 * closes jdbc connection and internal DBConnect instance.
	 */
	public void closeConnection() {
		try {
			connect.CloseConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * execute sqlStmt via jdbc statements. This operation is used for
	 * update/insert/delete/.. commands (semicolon separated sql-statements).
	 * 
	 * @param sqlStmt
	 * @throws Exception
	 */
	public void executeMoreSqlStmt(String sqlStmt) throws Exception {
		// Holds the start time; the final log line reports the elapsed ms.
		long stop = System.currentTimeMillis();
		sysLog.info("SQLExecuter try to executeSqlStmts ");
		Statement stmt = connection.createStatement();
		// The text is split at every ';', so a single statement must not contain one.
		StringTokenizer strtk = new StringTokenizer(sqlStmt, ";");
		try {
			while (strtk.hasMoreElements()) {
				String sql = (strtk.nextElement()).toString();
				sql = sql.trim();
				// skip a leading comment line
				if (sql.startsWith("--")) {
					// Drops only the first line; with no newline, indexOf gives -1, the whole text
					// is kept, and the check below skips it.
					sql = sql.substring(sql.indexOf("\n") + 1);
				}
				// Fragments of 10 characters or fewer are skipped, for example the empty text
				// after a trailing ';'.
				if ((sql.length() > 10) && (!sql.startsWith("--"))) {
					try {
						// A failing statement is logged, and the rest still run on the same
						// Statement.
						_executeOneSqlStmt(stmt, sql);
					} catch (Exception ex) {
						sysLog.error(ex.getMessage(), ex);
					}
				} else {
					sysLog.debug("sqlStmt.length < 10 !!!  no execute:" + sql
							+ ":");
				}
			}
		} finally {
			stmt.close();
		}

		sysLog.info("SQLExecuter.executeSqlStmt in >"
				+ (System.currentTimeMillis() - stop));

	}

	/**
	 * execute sqlStmt via jdbc statements. This operation is used for queries.
	 * 
	 * @param sqlStmt
	 * @return Vector of fetched strings from resultSet. No result set meta data
	 *         is fetched/provided. Use manually jdbc-statements, if you need
	 *         more ...
	 * @throws Exception
	 */
	public Vector<String> fetchSqlStmt(String sqlStmt) throws Exception {
		Statement stmt = connection.createStatement();
		Vector v = new Vector();
		try {
			ResultSet rs = stmt.executeQuery(sqlStmt);
			while (rs.next()) {
				// Only the first column of each row is read.
				String val = rs.getString(1);
				v.addElement(val);
			}
			return v;
		} finally {
			stmt.close();
		}
	}

	/**
	 * execute sqlStmt via jdbc statements. This operation is used for
	 * insert/update/delete.
	 * 
	 * @param oneStmt
	 * @throws Exception
	 */
	public void executeOneSqlStmt(String oneStmt) throws Exception {
		Statement stmt = connection.createStatement();
		try {
			_executeOneSqlStmt(stmt, oneStmt);
		} finally {
			stmt.close();
		}
	}

	private void _executeOneSqlStmt(Statement stmt, String oneStmt)
			throws Exception {
		sysLog.info("[SQL]" + oneStmt + ":");
		stmt.execute(oneStmt);
	}

	/**
	 * return true, if table is in db present.
	 */
	public boolean DBTableExists(String table) throws Exception {
		DatabaseMetaData md = connection.getMetaData();
		// True when the dialect-specific lookup returns at least one row.
		ResultSet res = ConfigProps.specialize(connect.getDsCfg()).getTables(table, md);
		boolean exists = res.next();
		sysLog.info("Table (" + table + ") exists  " + exists);
		res.close();
		return exists;

	}
}
