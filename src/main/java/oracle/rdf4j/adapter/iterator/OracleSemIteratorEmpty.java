package oracle.rdf4j.adapter.iterator;

import java.sql.SQLException;

import org.eclipse.rdf4j.model.Value;

/**
 * Empty result set iterator
 *
 */
public class OracleSemIteratorEmpty extends OracleSemIterator {

    private static OracleSemIteratorEmpty osie;
    static {
        // static instance of the iterator to return for result sets with 0 rows
        osie = new OracleSemIteratorEmpty();
    }

    private OracleSemIteratorEmpty() {
        super(null, null);
    }

    public static OracleSemIteratorEmpty getInstance() {
        return osie;
    }

    @Override
    public Object processValues(Value[] nodes) {
        return null;
    }

    @Override
    public Value[] getValuesFromResultSet() throws SQLException {
        // Zero-length array; processValues ignores it and returns null.
        return new Value[0];
    }


}
