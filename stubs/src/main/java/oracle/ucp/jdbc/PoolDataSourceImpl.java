// Stand-in for the Oracle UCP pool: connections to the in-memory database of standin.db are kept
// after close() and handed out again; getStatistics() counts them.
package oracle.ucp.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayDeque;
import java.util.Deque;

import oracle.jdbc.OracleConnection;
import standin.db.DataSourceBase;
import standin.db.Database;

public class PoolDataSourceImpl extends DataSourceBase implements PoolDataSource {
	private String url;
	private String user;
	private final Deque<Connection> available = new ArrayDeque<>();
	private int total;

	@Override
	public void setConnectionFactoryClassName(String className) {
	}

	@Override
	public void setURL(String url) {
		this.url = url;
	}

	@Override
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * The password is dropped in this stub, unlike UCP, which uses it when opening connections.
	 */
	@Override
	public void setPassword(String password) {
	}

	@Override
	public void setConnectionPoolName(String name) {
	}

	@Override
	public synchronized JDBCConnectionPoolStatistics getStatistics() {
		final int totalCount = total;
		final int availableCount = available.size();
		return new JDBCConnectionPoolStatistics() {
			@Override
			public int getTotalConnectionsCount() {
				return totalCount;
			}

			@Override
			public int getAvailableConnectionsCount() {
				return availableCount;
			}
		};
	}

	@Override
	public synchronized Connection getConnection() throws SQLException {
		Connection physical = available.poll();
		if (physical == null) {
			physical = Database.connect(url, user);
			total++;
		}
		return borrow(physical);
	}

	private synchronized void giveBack(Connection physical) throws SQLException {
		if (!physical.getAutoCommit()) {
			physical.rollback();
			physical.setAutoCommit(true);
		}
		available.push(physical);
	}

	private Connection borrow(Connection physical) {
		boolean[] closed = {false};
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {OracleConnection.class}, (proxy, method, args) -> {
			switch (method.getName()) {
			case "close":
				if (!closed[0]) {
					closed[0] = true;
					giveBack(physical);
				}
				return null;
			case "isClosed":
				return closed[0];
			default:
				if (closed[0] && method.getDeclaringClass() != Object.class) {
					throw new SQLException("Closed Connection", "08003", 17008);
				}
				try {
					return method.invoke(physical, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		// This stub refuses per-call credentials, unlike UCP, which hands out a connection for the
		// given user and password.
		throw new SQLFeatureNotSupportedException();
	}
}
