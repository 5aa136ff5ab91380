/*
 * Checked exception wrapping a SQLException as its cause, with the cause's toString as its
 * message; it is not itself a SQLException.
 */
package oracle.rdf4j.adapter.exception;

import java.sql.SQLException;

public class OracleQueryTimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public OracleQueryTimeoutException(SQLException sqle) {
        super(sqle);
    }
}
