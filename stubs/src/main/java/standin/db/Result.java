// Part of the stand-in for an Oracle Database (see Database): rows a query returns, read through a
// java.sql.ResultSet proxy; column names are matched without regard to case.
package standin.db;

import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Result {
	final List<String> columns;
	final List<Object[]> rows = new ArrayList<>();
	int updateCount = -1;

	Result(String... columns) {
		this.columns = new ArrayList<>(Arrays.asList(columns));
	}

	Result(List<String> columns) {
		this.columns = columns;
	}

	static Result count(int n) {
		Result r = new Result();
		r.updateCount = n;
		return r;
	}

	boolean isQuery() {
		return updateCount < 0;
	}

	ResultSet resultSet(Statement statement) {
		int[] cursor = {-1};
		boolean[] state = {false, false};
		return (ResultSet) Proxy.newProxyInstance(Result.class.getClassLoader(), new Class<?>[] {ResultSet.class}, (p, m, a) -> {
			String name = m.getName();
			if (m.getDeclaringClass() == Object.class) {
				return Sql.objectMethod(this, p, m, a);
			}
			switch (name) {
			case "close":
				state[0] = true;
				return null;
			case "isClosed":
				return state[0];
			case "getStatement":
				return statement;
			case "setFetchSize":
				return null;
			// getFetchSize reports the number of rows here, and setFetchSize above ignores its
			// argument. JDBC's getFetchSize returns the fetch size hint in force instead.
			case "getFetchSize":
				return rows.size();
			case "getMetaData":
				return metaData();
			default:
				break;
			}
			if (state[0]) {
				throw new SQLException("Closed Resultset", "99999", 17010);
			}
			switch (name) {
			case "next":
				cursor[0] = Math.min(cursor[0] + 1, rows.size());
				return cursor[0] < rows.size();
			case "isAfterLast":
				return cursor[0] >= rows.size() && !rows.isEmpty();
			case "isBeforeFirst":
				return cursor[0] < 0 && !rows.isEmpty();
			case "wasNull":
				return state[1];
			case "findColumn":
				return column(a[0]) + 1;
			default:
				break;
			}
			if (!name.startsWith("get") || a == null || a.length != 1) {
				throw new SQLFeatureNotSupportedException("ResultSet." + name);
			}
			if (cursor[0] < 0 || cursor[0] >= rows.size()) {
				throw new SQLException("Exhausted Resultset", "99999", 17011);
			}
			Object v = rows.get(cursor[0])[column(a[0])];
			state[1] = v == null;
			return Sql.convert(v, m.getReturnType());
		});
	}

	private int column(Object key) throws SQLException {
		if (key instanceof Integer) {
			int i = (Integer) key - 1;
			if (i < 0 || i >= columns.size()) {
				throw new SQLException("Invalid column index", "99999", 17003);
			}
			return i;
		}
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).equalsIgnoreCase((String) key)) {
				return i;
			}
		}
		throw new SQLException("Invalid column name: " + key, "99999", 17006);
	}

	private ResultSetMetaData metaData() {
		return (ResultSetMetaData) Proxy.newProxyInstance(Result.class.getClassLoader(), new Class<?>[] {ResultSetMetaData.class},
				(p, m, a) -> {
					switch (m.getName()) {
					case "getColumnCount":
						return columns.size();
					case "getColumnName":
					case "getColumnLabel":
						return columns.get(column(a[0]));
					// Only the column count, name and label are answered. getColumnType and the
					// other metadata getters throw here, whereas a real driver answers them.
					default:
						if (m.getDeclaringClass() == Object.class) {
							return Sql.objectMethod(this, p, m, a);
						}
						throw new SQLFeatureNotSupportedException("ResultSetMetaData." + m.getName());
					}
				});
	}

	static Clob clob(Object v) {
		return v == null || v instanceof Clob ? (Clob) v : new TextClob(v.toString());
	}
}
