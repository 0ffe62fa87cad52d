/*
 * Wraps a JDBC Statement with its SQL text and records each bound parameter twice. Each setter
 * passes the value to the statement when it is a PreparedStatement, and also stores a SQL literal
 * for the same 1-based position. getReplacedSql later walks the '?' marks from left to right and
 * splices in the stored literals. The same object therefore yields both a prepareable SQL string
 * and a fully inlined one.
 */
package com.melvitro.dto.db;

import com.melvitro.cfg.ConfigProps;
import com.melvitro.cfg.DataSourceCfgs;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

/**
 * A Wrapper for ppstatement and statement. Used internal by db modul.
 * </p>
 * setXxx methods will replace the Question Mark "?" in sqlStmts.
 * For "?" are internal replace too...private placeholder "Q-_-M".
 * </p>
 * getReplacedSql(): returns SQLStmt with replaced SQL-Parameters.
 * 
 */
public class DtoStatement {

	/**
	 * Typed bindings reach this statement only when it is a PreparedStatement; for a plain
	 * Statement the setters just record literals.
	 */
	private Statement stmt = null;

	private String sql = null;

	private String origSql = null;

	// <Integer, String>
	private Hashtable data = new Hashtable();

	private SimpleDateFormat time_format = new SimpleDateFormat("HH:mm:ss");

	private SimpleDateFormat timestamp_format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	private DataSourceCfgs.DataSourceCfg dsCfg = null;

	public DtoStatement(DataSourceCfgs.DataSourceCfg dsCfg, Statement stmt, String sql) {
		this.dsCfg = dsCfg;
		setStmt(stmt);
		setSql(sql);
	}

	/**
	 * Keys by boxed position, so setting the same position twice keeps only the last literal.
	 */
	private void _put(int pos, Object o) {
		data.put(new Integer(pos), o);
	}

	/**
	 * Always rejects the call, so callers must use one of the typed setters.
	 */
	public void setObject(int pos, Object o) throws SQLException {
		throw new SQLException("DtoStatement.setObject not implemented!" + o);
	}

	/**
	 * Records 1 for true and 0 for false as the inlined literal; a null Boolean throws
	 * NullPointerException before anything is stored, as do null arguments to the other numeric
	 * setters.
	 */
	public void setBoolean(int pos, Boolean b) throws SQLException {
		_put(pos, "" + (b.booleanValue() ? "1" : "0"));
		if (stmt instanceof PreparedStatement) {
			((PreparedStatement) stmt).setBoolean(pos, b.booleanValue());
		}
	}

	public void setInt(int pos, Integer o) throws SQLException {
		_put(pos, "" + o.intValue());
		if (stmt instanceof PreparedStatement) {
			((PreparedStatement) stmt).setInt(pos, o.intValue());
		}
	}

	public void setDouble(int pos, Double o) throws SQLException {
		_put(pos, "" + o.doubleValue());
		if (stmt instanceof PreparedStatement) {
			((PreparedStatement) stmt).setDouble(pos, o.doubleValue());
		}
	}

	public void setLong(int pos, Long o) throws SQLException {
		_put(pos, "" + o.longValue());
		if (stmt instanceof PreparedStatement) {
			((PreparedStatement) stmt).setLong(pos, o.longValue());
		}
	}

	/**
	 * For O'Brien the stored literal is 'O''Brien' followed by a space and the escape clause, if
	 * any.
	 */
	public void setString(int pos, String o, boolean isEscaped, boolean isLike)
			throws SQLException {
		String escStr = "";
		if (isEscaped) {
			escStr = ConfigProps.specialize(dsCfg).getEscapeChar(isLike);
		}
		// escStr is empty unless isEscaped is set; the dialect's escape clause follows the closing
		// quote. Backslashes and quotes are doubled, so the literal holds the value as it is.
		_put(pos, "'" + o.replace("\\", "\\\\").replace("'", "''") + "' " + escStr);
		if (stmt instanceof PreparedStatement) {
			((PreparedStatement) stmt).setString(pos, o);
		}
	}

	/**
	 * A time of 14:05:09 is stored as {t '14:05:09'}, the JDBC time escape, while the prepared
	 * statement gets a new Time with the same milliseconds.
	 */
	public void setTime(int pos, java.sql.Time o) throws SQLException {
		String s = time_format.format(o);
		String v = "{t '" + s + "'}";
		_put(pos, v);
		if (stmt instanceof PreparedStatement) {
			((PreparedStatement) stmt).setTime(pos, new Time(o.getTime()));
		}
	}

	/**
	 * Inlines the word null padded with spaces, while the prepared statement receives the given
	 * SQL type code.
	 */
	public void setNull(int pos, int define) throws SQLException {
		_put(pos, " null ");
		if (stmt instanceof PreparedStatement) {
			((PreparedStatement) stmt).setNull(pos, define);
		}
	}

	public void setTimestamp(int pos, java.sql.Timestamp o) throws SQLException {
		String s = timestamp_format.format(o);
		String v = "{ts '" + s + "'}";
		_put(pos, v);
		if (stmt instanceof PreparedStatement) {
			((PreparedStatement) stmt).setTimestamp(pos, new Timestamp(o
					.getTime()));
		}
	}

	private String _replace(String src, int count) throws SQLException {
		return __replace(src, count);
	}

	/**
	 * Replaces only the first '?' on each call and recurses with the next position, so the n-th
	 * mark takes the literal of position n. For example, a=? and b=? with 1 set to 5 and 2 set to
	 * x gives a=5 and b='x' . Recursion depth equals the number of marks.
	 */
	private String __replace(String src, int count) throws SQLException {
		int i = src.indexOf('?');
		if (i == -1) {
			return src;
		}
		String value = _getString(count);

		src = src.substring(0, i) + value + src.substring(i + 1);
		return _replace(src, count + 1);
	}

	/**
	 * Throws when a mark has no recorded value, so every '?' must be set before getReplacedSql is
	 * called.
	 */
	private String _getString(int pos) throws SQLException {
		Integer index = new Integer(pos);
		if (!data.containsKey(index)) {
			throw new SQLException("Can't find Parameter for position :" + pos);
		}
		return (String) data.get(index);
	}

	public String getPrepareableSql() {
		return origSql;
	}

	/**
	 * Starts at position 1 to match JDBC numbering, then turns each Q-_-M placeholder back into a
	 * literal question mark only after substitution, so those marks are never taken as parameters.
	 */
	public String getReplacedSql() throws SQLException {
		String s = _replace(sql, 1);
		s = s.replaceAll("Q-_-M", "?");
		return s;
	}

	/**
	 * Both fields receive the same text; getPrepareableSql returns it unchanged, with its '?'
	 * marks.
	 */
	public void setSql(String sql) {
		this.sql = sql;
		this.origSql = sql;
	}

	public Statement getStmt() {
		return stmt;
	}

	public void setStmt(Statement stmt) {
		this.stmt = stmt;
	}

	public DataSourceCfgs.DataSourceCfg getDsCfg() {
		return dsCfg;
	}

}
