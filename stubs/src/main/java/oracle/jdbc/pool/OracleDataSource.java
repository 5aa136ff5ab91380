// Stand-in for the Oracle JDBC driver's data source: connects to the in-memory database of
// standin.db that belongs to the JDBC URL.
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import standin.db.DataSourceBase;
import standin.db.Database;

public class OracleDataSource extends DataSourceBase implements oracle.jdbc.datasource.OracleDataSource {
	private String url;
	private String user;
	private String password;
	private Properties cacheProperties;

	public OracleDataSource() throws SQLException {
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setConnectionCachingEnabled(boolean enabled) throws SQLException {
	}

	public void setConnectionCacheProperties(Properties properties) throws SQLException {
		this.cacheProperties = properties;
	}

	public void setConnectionCacheName(String name) throws SQLException {
	}

	@Override
	public boolean getImplicitCachingEnabled() {
		return false;
	}

	@Override
	public Properties getConnectionProperties() {
		return cacheProperties;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return getConnection(user, password);
	}

	@Override
	public Connection getConnection(String username, String pwd) throws SQLException {
		// The password is ignored here, unlike the Oracle driver, which logs on with it and
		// rejects a wrong one.
		return Database.connect(url, username);
	}
}
