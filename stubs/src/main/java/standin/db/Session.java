// Part of the stand-in for an Oracle Database (see Database): one session, handed out as a
// java.sql.Connection proxy. Changes made with auto-commit off are kept in an undo log until
// commit or rollback.
package standin.db;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;

final class Session {
	final Database db;
	final String user;
	private boolean autoCommit = true;
	private boolean closed;
	private int isolation = Connection.TRANSACTION_READ_COMMITTED;
	private final List<Runnable> undoLog = new ArrayList<>();
	private Connection proxy;

	Session(Database db, String user) {
		this.db = db;
		this.user = user;
	}

	Connection proxy() {
		if (proxy == null) {
			proxy = (Connection) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {OracleConnection.class},
					(p, m, a) -> invoke(m, a));
		}
		return proxy;
	}

	/** Records how to undo a change; kept only inside a transaction. */
	void undo(Runnable r) {
		if (!autoCommit) {
			undoLog.add(r);
		}
	}

	void commit() {
		undoLog.clear();
	}

	void rollback() {
		synchronized (db) {
			for (int i = undoLog.size() - 1; i >= 0; i--) {
				undoLog.get(i).run();
			}
			undoLog.clear();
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
		if (closed) {
			throw new SQLException("Closed Connection", "08003", 17008);
		}
		switch (name) {
		case "prepareStatement":
		case "prepareCall":
			return new Stmt(this, (String) a[0]).proxy();
		case "createStatement":
			return new Stmt(this, null).proxy();
		case "createClob":
			return new TextClob(null);
		case "getMetaData":
			return metaData();
		case "setAutoCommit":
			if ((Boolean) a[0] && !autoCommit) {
				commit();
			}
			autoCommit = (Boolean) a[0];
			return null;
		case "getAutoCommit":
			return autoCommit;
		case "commit":
			commit();
			return null;
		case "rollback":
			if (a != null) {
				throw new SQLFeatureNotSupportedException(name);
			}
			rollback();
			return null;
		// Closing rolls back pending changes here. The Oracle driver, by contrast, commits them by
		// default when a connection with auto-commit off is closed.
		case "close":
			rollback();
			closed = true;
			return null;
		// Any level is stored here. The Oracle driver accepts only read committed and serializable
		// and rejects the others.
		case "setTransactionIsolation":
			isolation = (Integer) a[0];
			return null;
		case "getTransactionIsolation":
			return isolation;
		// Always false here, although the proxy implements OracleConnection, for which a real
		// Oracle connection reports true. unwrap is not handled and throws.
		case "isWrapperFor":
			return false;
		default:
			throw new SQLFeatureNotSupportedException("Connection." + name + Arrays.toString(m.getParameterTypes()));
		}
	}

	private DatabaseMetaData metaData() {
		return (DatabaseMetaData) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {DatabaseMetaData.class}, (p, m, a) -> {
			switch (m.getName()) {
			case "getUserName":
				return user;
			case "getDatabaseProductName":
				return "Oracle";
			case "getDatabaseProductVersion":
				return "Oracle Database 19c (in-memory stand-in) Version 19.0.0.0.0";
			case "getDatabaseMajorVersion":
				return 19;
			case "getDatabaseMinorVersion":
				return 0;
			case "getConnection":
				return proxy;
			case "getSearchStringEscape":
				return "\\";
			case "getTables":
				return tables((String) a[1], (String) a[2]);
			default:
				if (m.getDeclaringClass() == Object.class) {
					return Sql.objectMethod(this, p, m, a);
				}
				throw new SQLFeatureNotSupportedException("DatabaseMetaData." + m.getName());
			}
		});
	}

	private Object tables(String schemaPattern, String namePattern) {
		Result r = new Result("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS");
		Pattern schema = like(schemaPattern);
		Pattern p = like(namePattern);
		synchronized (db) {
			for (Database.Table t : db.tables.values()) {
				if (schema.matcher(t.owner).matches() && p.matcher(t.name).matches()) {
					r.rows.add(new Object[] {null, t.owner, t.name, "TABLE", null});
				}
			}
		}
		return r.resultSet(null);
	}

	/** A metadata search pattern: % any text, _ any character, a backslash escapes the next character. */
	private static Pattern like(String pattern) {
		StringBuilder re = new StringBuilder(pattern == null ? ".*" : "");
		for (int i = 0; pattern != null && i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\\' && i + 1 < pattern.length()) {
				re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
			} else {
				re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(re.toString());
	}
}
