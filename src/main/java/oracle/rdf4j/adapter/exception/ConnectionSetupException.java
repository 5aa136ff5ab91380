package oracle.rdf4j.adapter.exception;

import java.sql.SQLException;

/**
 * An exception indicating that Oracle experienced a connection setup failure.
 *
 */
public class ConnectionSetupException extends SQLException{

    private static final long serialVersionUID = 1L;

    /**
     * Checked SQLException subtype, so existing SQLException handlers also catch it.
     */
    public ConnectionSetupException(String msg) {
        super(msg);
    }

    public ConnectionSetupException(String msg, Exception cause) {
        // The cause is folded into the message text and not chained, so getCause() returns null.
        // Neither msg nor cause may be null.
        super(new StringBuilder(msg).append(cause.toString()).toString());
    }
}
