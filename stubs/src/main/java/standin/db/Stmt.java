// Part of the stand-in for an Oracle Database (see Database): a prepared or callable statement,
// handed out as a proxy. It keeps positional and named binds and batches, and hands the text to Sql.
package standin.db;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.jdbc.OracleCallableStatement;

/**
 * Answers every call on a statement proxy by method name: binds go to maps, addBatch snapshots
 * them, and executions pass the text to Sql under the database lock.
 */
final class Stmt {
	/** Bind values of one execution: by position (from 1) and by name (lower case). */
	static final class Binds {
		final Map<Integer, Object> byIndex = new HashMap<>();
		final Map<String, Object> byName = new HashMap<>();
		final Map<Integer, Object> out = new HashMap<>();

		Binds copy() {
			Binds b = new Binds();
			b.byIndex.putAll(byIndex);
			b.byName.putAll(byName);
			return b;
		}

		Object index(int i) {
			return byIndex.get(i);
		}

		Object name(String n) {
			return byName.get(n.toLowerCase(Locale.ROOT));
		}
	}

	private final Session session;
	private final String sql;
	private Binds binds = new Binds();
	private final List<Binds> batch = new ArrayList<>();
	private Result last;
	private boolean closed;
	private Statement proxy;

	Stmt(Session session, String sql) {
		this.session = session;
		this.sql = sql;
	}

	Statement proxy() {
		proxy = (Statement) Proxy.newProxyInstance(Stmt.class.getClassLoader(), new Class<?>[] {OracleCallableStatement.class},
				(p, m, a) -> invoke(m, a));
		return proxy;
	}

	private Result run(String text, Binds b) throws SQLException {
		if (text == null) {
			throw new SQLException("No SQL statement given", "99999", 17104);
		}
		synchronized (session.db) {
			return new Sql(session, b).execute(text);
		}
	}

	private Object invoke(Method m, Object[] a) throws Throwable {
		String name = m.getName();
		if (m.getDeclaringClass() == Object.class) {
			return Sql.objectMethod(this, proxy, m, a);
		}
		if (name.equals("isClosed")) {
			return closed;
		}
		if (name.equals("close")) {
			// Only sets the flag; JDBC also closes the statement's current ResultSet.
			closed = true;
			return null;
		}
		if (closed) {
			throw new SQLException("Closed Statement", "99999", 17009);
		}
		if (name.endsWith("AtName")) {
			binds.byName.put(((String) a[0]).toLowerCase(Locale.ROOT), a[1]);
			return null;
		}
		if (name.startsWith("set") && a != null && a.length == 2 && a[0] instanceof Integer && !name.equals("setFetchSize")) {
			binds.byIndex.put((Integer) a[0], name.equals("setNull") ? null : a[1]);
			return null;
		}
		if (sql != null && a != null && a.length > 0 && a[0] instanceof String && name.startsWith("execute")) {
			throw new SQLException("Statement." + name + "(String) is not allowed on a prepared statement", "99999", 17000);
		}
		switch (name) {
		// Ignored here, though the Oracle driver applies them.
		case "registerOutParameter":
		case "setFetchSize":
		case "setQueryTimeout":
		case "setEscapeProcessing":
			return null;
		case "clearParameters":
			binds = new Binds();
			return null;
		case "getConnection":
			return session.proxy();
		case "addBatch":
			if (a != null) {
				throw new SQLFeatureNotSupportedException("Statement.addBatch(String)");
			}
			batch.add(binds.copy());
			return null;
		case "executeBatch": {
			int[] counts = new int[batch.size()];
			for (int i = 0; i < counts.length; i++) {
				counts[i] = run(sql, batch.get(i)).updateCount;
			}
			batch.clear();
			return counts;
		}
		case "execute":
			last = run(a == null ? sql : (String) a[0], a == null ? binds : new Binds());
			return last.isQuery();
		case "executeQuery":
			last = run(a == null ? sql : (String) a[0], a == null ? binds : new Binds());
			if (!last.isQuery()) {
				throw new SQLException("Cannot perform fetch on a PLSQL statement or DML", "99999", 17166);
			}
			return last.resultSet(proxy);
		case "executeUpdate":
			last = run(a == null ? sql : (String) a[0], a == null ? binds : new Binds());
			return Math.max(last.updateCount, 0);
		case "getResultSet":
			return last != null && last.isQuery() ? last.resultSet(proxy) : null;
		case "getUpdateCount":
			return last == null ? -1 : last.updateCount;
		default:
			break;
		}
		if (name.startsWith("get") && a != null && a.length == 1 && a[0] instanceof Integer) {
			return Sql.convert(binds.out.get(a[0]), m.getReturnType());
		}
		// Any other method throws, where the real driver implements it.
		throw new SQLFeatureNotSupportedException("Statement." + name);
	}
}
