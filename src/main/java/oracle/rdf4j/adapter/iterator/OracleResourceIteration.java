/*
 * Runs one SQL query and yields the first column of each row as an RDF resource, which the
 * supplied translator decodes as a blank node or a URI. The constructor executes the statement at
 * once and keeps only the result set; doSPARQLQuery chooses between the logged helper and a plain
 * prepared statement. hasNext and next share the advanced and hasNext flags, so a hasNext call
 * moves the cursor once and the following next reads that same row without moving again.
 */
package oracle.rdf4j.adapter.iterator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import oracle.jdbc.OracleConnection;
import oracle.rdf4j.adapter.OracleDB;
import oracle.rdf4j.adapter.bulk.OracleBulkUpdateHandler;
import oracle.rdf4j.adapter.query.OracleTranslator;
import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.sail.SailException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleResourceIteration implements CloseableIteration<Resource, SailException> {

	private static final Logger log = LoggerFactory.getLogger(OracleResourceIteration.class);

	private ResultSet rs = null;
	/**
	 * True while a cursor move made by hasNext has not yet been consumed by next; repeated hasNext
	 * calls then return the stored answer without moving.
	 */
	private boolean advanced;
	private boolean hasNext;
	private OracleTranslator translator;

	public OracleResourceIteration(final String stmt, final OracleDB oracleDB, final OracleTranslator trans)
			throws SailException {
		this(stmt, oracleDB, trans, true);
	}

	public OracleResourceIteration(final String stmt, final OracleDB oracleDB, final OracleTranslator trans,
			final boolean doSPARQLQuery) throws SailException {
		this.translator = trans;
		PreparedStatement ps = null;
		// With a null statement or database nothing runs and rs stays null, so hasNext and next
		// then fail their null checks.
		if (stmt != null && oracleDB != null)
			try {
				if (doSPARQLQuery) {
					this.rs = executeQuery(oracleDB, stmt);
				} else {
					ps = oracleDB.getConnection().prepareStatement(stmt);
					this.rs = ps.executeQuery();
				}
			} catch (final SQLException e) {
				// A statement that failed to execute is closed here, as no result set holds it.
				OracleBulkUpdateHandler.quietlyClose(ps);
				throw new SailException(e);
			}
	}

	@Override
	public void close() throws SailException {
		try {
			OracleUtils.closeResultSetandStatement(this.rs);
		} catch (final SQLException e) {
			throw new SailException(e);
		}
	}

	@Override
	public boolean hasNext() throws SailException {
		if (this.advanced) {
			return this.hasNext;
		}
		this.advanced = true;
		Objects.requireNonNull(this.rs, "Resultset was null");
		try {
			this.hasNext = this.rs.next();
			return this.hasNext;
		} catch (final SQLException e) {
			throw new SailException(e);
		}
	}

	@Override
	public Resource next() throws SailException {

		Objects.requireNonNull(this.rs, "Resultset was null");

		try {
			// When hasNext was not called first, next moves the cursor itself before reading
			// column 1.
			if (!this.advanced) {
				this.hasNext = this.rs.next();
			}
			this.advanced = false;

			final String szResource = this.rs.getString(1);
			// A value that starts with _: after trimming becomes a blank node, any other non-null
			// value becomes a URI, and null raises SailException.
			if (szResource != null && szResource.trim().startsWith("_:")) {
				return this.translator.decodeBNode(szResource);
			} else if (szResource == null) {
				throw new SailException("ResultSet getString() was null");
			}

			return this.translator.decodeURI(szResource);
		} catch (final SQLException e) {
			throw new SailException(e);
		}
	}

	@Override
	public void remove() throws SailException {
		throw new UnsupportedOperationException("Remove in iterator is not supported");

	}

	/**
	 * Returns null without running anything when the database or its connection is null.
	 */
	private static ResultSet executeQuery(final OracleDB oracleDB, final String sql) throws SQLException {

		log.debug("Execute Query: {}", sql);

		PreparedStatement ps = null;
		ResultSet resultSet = null;

		if (oracleDB != null) {
			OracleConnection oc = oracleDB.getConnection();
			if (oc != null) {
				try {
					ps = oc.prepareStatement(sql);
					resultSet = ps.executeQuery();
				} catch (final SQLException sqle) {
					// The statement is closed and the error reaches the caller.
					OracleUtils.closeResultSetandStatement(resultSet, ps);
					throw sqle;
				}
			}
		}
		return resultSet;
	}
}
