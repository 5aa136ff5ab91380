/*
 * Unchecked exception for the adapter that takes a message, a cause, or both; the cause-only form
 * uses the cause's toString as its message.
 */
package oracle.rdf4j.adapter.exception;

public class OracleRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OracleRuntimeException(String msg) {
		super(msg);
	}

    public OracleRuntimeException(Throwable cause) {
        super(cause);
    }

    public OracleRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
