/*
 * Unchecked exception that carries only a message and extends the adapter's
 * OracleRuntimeException.
 */
package oracle.rdf4j.adapter.exception;

public class IllegalQueryPatternException extends OracleRuntimeException {

	private static final long serialVersionUID = 1L;

	public IllegalQueryPatternException(String msg) {
		super(msg);
	}

}
