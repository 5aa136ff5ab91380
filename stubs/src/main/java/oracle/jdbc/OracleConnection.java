// Stand-in for the Oracle JDBC driver type of the same name (the real driver is not shipped here).
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
