/*
 * Base class that walks a JDBC result set and hands each row to subclasses: getValuesFromResultSet
 * reads the row into Values, and processValues turns them into the object that next returns.
 * hasNext and next share a look-ahead protocol. The first hasNext moves the cursor onto row one
 * and sets nextInvoked; after that, next reads the current row and moveCursor advances, recording
 * in nextExhausted whether another row exists. If that first move finds no row, the result set and
 * its statement are closed and rs becomes null. SQL error code 1013 surfaces as
 * OracleQueryTimeoutException and other SQL errors as OracleRuntimeException; close-time cleanup
 * runs through handleClose.
 */
package oracle.rdf4j.adapter.iterator;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import oracle.rdf4j.adapter.exception.OracleQueryTimeoutException;
import oracle.rdf4j.adapter.exception.OracleRuntimeException;
import oracle.rdf4j.adapter.query.OracleTranslator;

import org.eclipse.rdf4j.common.iteration.AbstractCloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.Var;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for OracleIterators which are returned from the db
 *
 */
public abstract class OracleSemIterator extends AbstractCloseableIteration<Object, Exception> {

    private static final Logger log = LoggerFactory.getLogger(OracleSemIterator.class);

    private OracleTranslator translator;

    /**
     * Remembered fetch size, also applied to the result set when one is present at the time it is
     * set.
     */
    private int queryFetchSize;
    private ValueFactory valueFactory;
    /**
     * Counts cursor moves: one in the first hasNext and one in each moveCursor, including the
     * final move that finds no row; three rows therefore end at 4.
     */
    protected int physicalRecordCount;
    protected ResultSet rs;
    /**
     * Projection variable names in order, with null or empty names skipped; subclasses pair row
     * values with them by position.
     */
    protected ArrayList<String> unMappedNames;

    protected List<HashMap<String, ArrayList<String>>> listMapSrcToTarget;
    protected int numberOfColumns;

    private int queryID;

    private boolean isAskQuery = false;

    /**
     * True once the cursor has made its first move; from then on hasNext reports only
     * nextExhausted.
     */
    protected boolean nextInvoked = false;

    /**
     * Set by moveCursor when advancing finds no row or when rs is already null.
     */
    protected boolean nextExhausted = false;

    /**
     * Set through setProjectionjVarLists, separately from the constructor's projVars, which only
     * fill unMappedNames.
     */
    protected List<Var> projectionVariablesList = null;

    public abstract Object processValues(Value[] nodes);

    public abstract Value[] getValuesFromResultSet() throws SQLException;

    public OracleSemIterator(ResultSet rs) {
        this(rs, null);
    }

    /**
     * 
     * @param rs
     * @param projVars
     */
    public OracleSemIterator(ResultSet rs, List<Var> projVars) {
        log.debug("Start iterator");

        this.physicalRecordCount = 0;
        this.setRs(rs);

        // var lists
        unMappedNames = new ArrayList<String>();

        buildListNamesFromProjVarListNoMap(projVars, unMappedNames);

        // Metadata failures are only logged, leaving numberOfColumns at its default of 0.
        try {
            if (rs != null) {
                ResultSetMetaData rsmd = rs.getMetaData();
                this.numberOfColumns = rsmd.getColumnCount();
                log.debug("Number of columns: {}", this.numberOfColumns);
            }
        } catch (SQLException sqle) {
            log.error("Iterator exception {}", sqle);
        }

        nextInvoked = false;
        nextExhausted = false;
    }

    protected final void buildListNamesFromProjVarListNoMap(List<Var> projVars, ArrayList<String> listNames) {
        if (projVars != null && listNames != null) {
            for (final Var var : projVars) {
                final String varName = var.getName();

                if (varName == null || varName.isEmpty()) {
                    continue;
                }

                log.debug("Iterate through projection variables name : {}", varName);

                // Looking at the sql names in unmapped set
                listNames.add(varName);
            }
        }
    }

    @Override
    public boolean hasNext() throws Exception {
        log.debug("Has next record");

        // rs is null when none was given, after the first move found no rows, or after
        // handleClose.
        if (rs == null) {
            log.debug("Resultset is null");
            return false;
        }

        boolean nextRecord = false;

        try {
            // Only the first call moves the cursor; later calls skip to the final return, which
            // reflects the last moveCursor.
            if (!nextInvoked) {
                log.debug("Move cursor");
                nextRecord = this.rs.next();

                if (!nextRecord) {
                    log.debug("Close statement");
                    quietlyCloseResultSetAndStmt();
                    rs = null;
                } else {
                    physicalRecordCount++;
                }

                nextInvoked = true;
                log.debug("Physical record count = {}", Long.toString(physicalRecordCount));

                // The first row's ASK column text decides the answer: "true" gives true and
                // anything else, null included, gives false; with no row, false is returned.
                if (isAskQuery && rs != null) { // ASK queries return their result in the ASK column
                    return Boolean.parseBoolean(rs.getString("ASK"));
                } else {
                    return nextRecord;
                }
            } else {
                log.debug("Not moving cursor");
            }
        } catch (SQLException sqle) {
            // Database errors reach the caller as they do from next(), not as an empty result.
            log.error("Has next exception: {}", sqle);
            // As in next, code 1013 becomes OracleQueryTimeoutException.
            if (sqle.getErrorCode() == 1013) {
                throw new OracleQueryTimeoutException(sqle);
            }
            throw new OracleRuntimeException(sqle);
        }

        // With 2 rows this returns true after the first next and false after the second, once
        // moveCursor finds no third row.
        return !nextExhausted;
    }

    public void setQueryID(int queryID) {
        this.queryID = queryID;
    }

    public int getQueryID() {
        return this.queryID;
    }

    /**
     * The statement is fetched before the result set is closed because a closed result set cannot
     * supply it; a failure closing either one is logged and the other is still attempted, and an
     * already closed result set is skipped.
     */
    private void quietlyCloseResultSetAndStmt() throws SQLException {
        if (rs != null) {
            if (!rs.isClosed()) {
                Statement s = rs.getStatement();

                try {
                    rs.close();
                } catch (Exception e) {
                    log.error("Issue closing resultset", e);
                }
                if (s != null) {
                    try {
                        s.close();
                    } catch (Exception e) {
                        log.error("Issue closing statement", e);
                    }

                }
            }

        }
    }

    @Override
    public Object next() throws Exception {

        log.debug("Get next record");
        Value[] nodes = null;
        Object retVal = null;
        try {
            // Calling next without hasNext first moves the cursor onto row one; if there is none,
            // rs is null by the time the subclass reads.
            if (!nextInvoked) {
                hasNext();
                nextInvoked = true;
            }

            // The row is read before the cursor advances, so the subclass sees the row that
            // hasNext or the previous next positioned on.
            nodes = getValuesFromResultSet();

            retVal = processValues(nodes);

            log.debug("Move cursor physically");
            moveCursor();

            return retVal;
        } catch (SQLException sqle) {
            try {
                // On a SQL error the iteration is closed through the parent, which runs
                // handleClose, before the mapped exception is thrown.
                super.close();
            } catch (Exception t) {
                log.debug("Issue quietlyCloseResultSetAndStmt", t);
            }
            // 1013 is the Oracle error code for a cancelled/timed-out operation
            if (sqle.getErrorCode() == 1013) {
                log.debug("Next hit SQL: 1013");
                throw new OracleQueryTimeoutException(sqle);
            } else {
                log.error("Next exception {}", sqle);
                throw new OracleRuntimeException(sqle);
            }
        }
    }

    protected void moveCursor() throws SQLException {

        // With no result set the iteration is simply marked exhausted.
        if (rs == null) {
            nextExhausted = true;
            return;
        }

        try {
            // Errors here are wrapped as OracleRuntimeException, which next does not catch, so
            // they bypass its close-and-map handling.
            nextExhausted = !this.rs.next();
            physicalRecordCount++;
        } catch (SQLException sqle) {
            throw new OracleRuntimeException("Query execution aborted or database error. ", sqle);
        }

        if (!rs.isAfterLast()) {
            if (nextExhausted) {
            }
        }
    }

    // Removal is not supported and is silently ignored
    @Override
    public void remove() throws Exception {
    }

    /**
     * Releases the JDBC resources and drops the helper and name-list references, so subclass code
     * reading them after close sees null.
     */
    protected void handleClose() throws Exception {
        quietlyCloseResultSetAndStmt();
        this.translator = null;
        this.valueFactory = null;
        this.setRs(null);
        this.unMappedNames = null;
        this.listMapSrcToTarget = null;
    }

    /**
     * May be called before a result set exists; the size is stored either way and applied to rs
     * only when one is present.
     */
    public void setQueryFetchSize(int size) throws SQLException {
        queryFetchSize = size;

        if (rs != null) {
            rs.setFetchSize(size);
            log.debug("Set query fetch size: {}", size);
        }
    }

    public int getQueryFetchSize() {
        return queryFetchSize;
    }

    public void setTranslator(OracleTranslator translator) {
        Objects.requireNonNull(translator, "Critical argument was passed through as null");
        this.translator = translator;
    }

    public List<Var> getProjectionVariablesLists() {
        return this.projectionVariablesList;
    }

    public void setProjectionjVarLists(List<Var> projectionVariablesList) {
        this.projectionVariablesList = projectionVariablesList;
    }

    public OracleTranslator getTranslator() {
        return translator;
    }

    public void setValueFactory(ValueFactory valueFactory) {
        Objects.requireNonNull(valueFactory, "Critical argument was passed through as null");
        this.valueFactory = valueFactory;
    }

    public ValueFactory getValueFactory() {
        return this.valueFactory;
    }

    public boolean isAskQuery() {
        return isAskQuery;
    }

    public void setAskQuery(boolean isAskQuery) {
        this.isAskQuery = isAskQuery;
    }

    public ResultSet getRs() {
        return rs;
    }

    public void setRs(ResultSet rs) {
        this.rs = rs;
    }
}
