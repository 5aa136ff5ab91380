// Stand-in for the Oracle JDBC driver type of the same name: the type codes the adapter uses.
package oracle.jdbc;

import java.sql.Types;

public final class OracleTypes {
	public static final int VARCHAR = Types.VARCHAR;
	public static final int INTEGER = Types.INTEGER;
	public static final int CLOB = Types.CLOB;

	private OracleTypes() {
	}
}
