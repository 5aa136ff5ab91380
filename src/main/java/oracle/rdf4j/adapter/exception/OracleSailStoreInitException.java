/*
 * Unchecked exception with message, cause and message-plus-cause constructors; it extends
 * RuntimeException directly, so a handler for OracleRuntimeException does not catch it.
 */
package oracle.rdf4j.adapter.exception;

public class OracleSailStoreInitException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OracleSailStoreInitException(String msg) {
        super(msg);
    }

    public OracleSailStoreInitException(Throwable cause) {
        super(cause);
    }

    public OracleSailStoreInitException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
