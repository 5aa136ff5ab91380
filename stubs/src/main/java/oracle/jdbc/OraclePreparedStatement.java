// Stand-in for the Oracle JDBC driver type of the same name: the members the adapter calls.
package oracle.jdbc;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement {
	void setStringAtName(String name, String value) throws SQLException;

	void setClobAtName(String name, Clob value) throws SQLException;

	void setFloatAtName(String name, float value) throws SQLException;

	void setIntAtName(String name, int value) throws SQLException;

	void setStringForClob(int index, String value) throws SQLException;
}
