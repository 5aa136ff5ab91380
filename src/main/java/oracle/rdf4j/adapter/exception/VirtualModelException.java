/*
 * Checked SQL exception with a message, optionally chained through the standard cause slot to the
 * SQLException behind it.
 */
package oracle.rdf4j.adapter.exception;

import java.sql.SQLException;

public class VirtualModelException extends SQLException {

	private static final long serialVersionUID = 1L;

	public VirtualModelException(String msg) {
		super(msg);
	}

	public VirtualModelException(String msg, SQLException sqle) {
		super(msg, sqle);
	}

}
