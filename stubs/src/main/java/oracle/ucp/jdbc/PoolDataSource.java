// Stand-in for the Oracle UCP type of the same name: the members the adapter calls.
package oracle.ucp.jdbc;

import java.sql.SQLException;

import javax.sql.DataSource;

public interface PoolDataSource extends DataSource {
	void setConnectionFactoryClassName(String className) throws SQLException;

	void setURL(String url) throws SQLException;

	void setUser(String user) throws SQLException;

	void setPassword(String password) throws SQLException;

	void setConnectionPoolName(String name) throws SQLException;

	JDBCConnectionPoolStatistics getStatistics();
}
