/*
 * Checked SQL exception that carries only a message, so any SQLException handler catches it.
 */
package oracle.rdf4j.adapter.exception;

import java.sql.SQLException;

public class NoEntailmentException extends SQLException {

	private static final long serialVersionUID = 1L;

	public NoEntailmentException(String msg) {
		super(msg);
	}

}
