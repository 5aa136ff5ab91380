// Stand-in for the Oracle JDBC driver type of the same name.
package oracle.jdbc.datasource;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

public interface OracleDataSource extends DataSource {
	boolean getImplicitCachingEnabled() throws SQLException;

	Properties getConnectionProperties() throws SQLException;
}
