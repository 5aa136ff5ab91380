/*
 * Manages the indexes on the store's application table by building Oracle DDL strings and running
 * them over connections borrowed from the store's pool. The bulk operations (rebuild, drop,
 * disable) list the table's indexes from SYS.ALL_INDEXES for the store's owner and hand each name
 * to a private helper. Each helper borrows its own connection while the listing cursor is still
 * open. Index creation is driven by a signature made of the letters s, p, o and c, checked by
 * checkSignature, which sets both the index name and the order of its key columns. Every
 * connection goes back to the pool in a finally block, even when a statement throws.
 */
package oracle.rdf4j.adapter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Objects;

import oracle.rdf4j.adapter.utils.OracleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Oracle database index manager class
 */
public class OracleIndexManager {

	private static final Logger log = LoggerFactory.getLogger(OracleIndexManager.class);

	/**
	 * Supplies the pool, owner, table and model names; it is set once in the constructor.
	 */
	private OracleSailStore oracleStore;

	public OracleIndexManager(OracleSailStore oracleSailStore) {
		this.oracleStore = oracleSailStore;
		// The check runs after the assignment, but a null argument still throws
		// NullPointerException, so no manager is left with a null store.
		Objects.requireNonNull(oracleStore, "OracleStore cannot be null");
	}

	public OracleSailStore getOracleStore() {
		return this.oracleStore;
	}

	/**
	 * Rebuild all indexes
	 * <p>
	 * ALTER INDEX index_name REBUILD { [ COMPRESS integer | NOCOMPRESS ] }
	 * [ parallel_clause ]
	 *
	 * @param parallel
	 * @throws SQLException
	 */
	public synchronized void rebuildAllIndexes(int parallel) throws SQLException {

		// Zero is accepted; rebuildIndexGivenName then writes the PARALLEL keyword with no degree.
		if (parallel < 0) {
			throw new IllegalArgumentException("Parallel degree cannot be negative: " + parallel);
		}

		// Only indexes whose status is not VALID are rebuilt. PREFIX_LENGTH is passed on as the
		// COMPRESS value, so each index keeps its compression prefix.
		String stmt = "SELECT INDEX_NAME, PREFIX_LENGTH FROM SYS.ALL_INDEXES WHERE STATUS<>'VALID' AND TABLE_NAME=? AND OWNER=?";
		ResultSet rs = null;
		String indexName = null;

		OraclePool op = null;
		OracleDB oracleDB = null;
		try {

			op = oracleStore.getOraclePool();
			oracleDB = op.getOracleDB();
			// Arguments are bound in placeholder order: table name first, then owner.
			rs = oracleDB.executeQueryWithArg(stmt, getOracleStore().getApplicationTableNameOnly(),
					getOracleStore().getOwner());

			if (rs != null) {
				while (rs.next()) {
					indexName = rs.getString(1);
					int prefixLength = rs.getInt(2); // prefix_length
					// If a rebuild throws, the loop stops there; indexes rebuilt before it stay
					// rebuilt and the rest are left as they were.
					rebuildIndexGivenName(indexName, prefixLength, parallel);
				}
			}

		} finally {
			OracleUtils.closeResultSetandStatement(rs);
			OracleUtils.returnOracleDBtoPool(op, oracleDB);
		}

	}

	private void rebuildIndexGivenName(String indexName, int compress, int parallel) throws SQLException {

		OracleUtils.checkforNullandEmptiness(indexName);

		if (compress < 0 || parallel < 0) {
			throw new IllegalArgumentException(
					"compress or parallel cannot be negative: compress=" + compress + " parallel=" + parallel);
		}

		StringBuilder sb = new StringBuilder();

		sb.append(" ALTER INDEX ");
		sb.append(OracleUtils.enquoteIdentifier(getOracleStore().getOwner(), false)).append(".")
				.append(OracleUtils.enquoteIdentifier(indexName, false));
		sb.append(" REBUILD ");

		// Example: compress 2 and parallel 4 give ALTER INDEX owner.name REBUILD COMPRESS 2
		// PARALLEL 4 NOLOGGING. Compress 0 leaves out COMPRESS, and parallel 0 leaves PARALLEL
		// with no degree.
		sb.append(compress > 0 ? "COMPRESS " + compress : "").append(" ");
		sb.append(" PARALLEL " + (parallel > 0 ? parallel : ""));
		sb.append(" NOLOGGING ");

		log.debug("Rebuild index SQL stmt: {}", sb.toString());

		OraclePool op = null;
		OracleDB oracleDB = null;

		try {

			op = oracleStore.getOraclePool();
			oracleDB = op.getOracleDB();
			oracleDB.executeUpdate(sb.toString());
		} catch (SQLException ex) {
			// The error is logged and rethrown so that the caller's loop stops at the first
			// failure.
			log.warn("Rebuild index error: {}", ex);
			throw ex;

		} finally {
			OracleUtils.returnOracleDBtoPool(op, oracleDB);
		}

	}

	public synchronized void dropAllIndexes() throws SQLException {
		// Unlike the rebuild query, this one has no status filter, so every index on the table is
		// dropped, including the default and update indexes.
		String stmt = "SELECT INDEX_NAME FROM SYS.ALL_INDEXES WHERE TABLE_NAME=? AND OWNER=?";
		ResultSet rs = null;
		String indexName = null;

		log.debug("Drop all indexes SQL stmt: {}", stmt);

		OraclePool op = null;
		OracleDB oracleDB = null;
		try {

			op = oracleStore.getOraclePool();
			oracleDB = op.getOracleDB();
			rs = oracleDB.executeQueryWithArg(stmt, getOracleStore().getApplicationTableNameOnly(),
					getOracleStore().getOwner());

			if (rs != null) {
				while (rs.next()) {
					indexName = rs.getString(1);
					dropIndexGivenName(getOracleStore().getQuotedOwner(), indexName);
				}
			}

		} finally {
			OracleUtils.closeResultSetandStatement(rs);
			OracleUtils.returnOracleDBtoPool(op, oracleDB);
		}
	}

	private void dropIndexGivenName(String owner, String indexName) throws SQLException {
		OracleUtils.checkforNullandEmptiness(owner);
		OracleUtils.checkforNullandEmptiness(indexName);

		StringBuilder sb = new StringBuilder();
		sb.append(" DROP INDEX ").append(OracleUtils.enquoteIdentifier(owner, false)).append(".")
				.append(OracleUtils.enquoteIdentifier(indexName, false));

		log.debug("Drop index SQL stmt: {}", sb.toString());

		OraclePool op = null;
		OracleDB oracleDB = null;
		try {
			op = oracleStore.getOraclePool();
			oracleDB = op.getOracleDB();
			oracleDB.executeUpdate(sb.toString());

		} catch (SQLException e) {
			// A failed drop ends dropAllIndexes' loop; indexes already dropped are not restored.
			log.warn("Issue dropping index: {}", e);
			throw e;
		} finally {
			OracleUtils.returnOracleDBtoPool(op, oracleDB);
		}

	}

	private synchronized void dropIndex(String signature) throws SQLException {
		OracleUtils.checkforNullandEmptiness(signature);

		// The signature is normalised before the name is built, so "CPSO" and " cpso " name the
		// same index.
		String sig = checkSignature(signature);
		log.debug("Drop Index with suffix: {}", sig);

		dropIndexGivenName(getOracleStore().getQuotedOwner(), getIndexName(sig));
	}

	private String checkSignature(String sig) {
		OracleUtils.checkforNullandEmptiness(sig);
		// Accepts only the letters s, p, o and c, each at most once. For example, "CPSO" returns
		// "cpso", while "spos" (repeated s) or "spx" throws IllegalArgumentException.
		String signature = sig.trim().toLowerCase();
		// Used only as a set of letters already seen.
		HashMap<Character, Character> exists = new HashMap<>();
		for (int i = 0; i < signature.length(); i++) {
			char c = signature.charAt(i);
			if (c != 's' && c != 'p' && c != 'o' && c != 'c') {
				throw new IllegalArgumentException("Invalid index suffix:" + signature);
			}
			if (exists.containsKey(c)) {
				throw new IllegalArgumentException("Invalid index suffix:" + signature);
			} else {
				exists.put(c, c);
			}
		}
		return signature;
	}


	private synchronized void createIndex(String signature, int compress, int parallel) throws SQLException {
		// Adds the PARALLEL keyword, which the String overload expects its caller to supply.
		createIndex(signature, compress, "PARALLEL " + Integer.toString(parallel));
	}

	/**
	 * Create quadIndex
	 *
	 * @param signature
	 * @param compress
	 * @param parallel
	 * @throws SQLException
	 */
	void createIndex(String signature, int compress, String parallel) throws SQLException {
		OracleUtils.checkforNullandEmptiness(signature);

		String sig = checkSignature(signature);

		// Returns without error if an index with the derived name already exists, so repeated
		// calls never create it twice.
		if (indexExists(getOracleStore().getOwner(), getIndexName(sig), getOracleStore().getApplicationTableNameOnly())) {
			log.debug("Index already exists, skipped");
			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(" CREATE ").append(" INDEX ").append(getOracleStore().getQuotedOwner()).append(".")
				.append(getIndexName(sig))
				.append(" ON ").append(getQualTabName()).append(" ( ");

		// Key columns follow the signature's letter order. "cpso" keys on the c expression first,
		// then the subject, predicate and object IDs.
		for (int i = 0; i < sig.length(); i++) {
			char c = sig.charAt(i);

			// If it's not the first column, add comma separator
			if (i > 0) {
				sb.append(", ");
			}

			String quotedColName = OracleUtils.enquoteIdentifier(getQuotedTripleColName(), false);
			switch (c) {
				case 'c':
					// The c key is an expression over rdf_m_id rather than a plain column, so the
					// result is a function-based index.
					sb.append("BITAND(" + quotedColName).append(".rdf_m_id,79228162514264337589248983040)/4294967296");
					break;
				case 'o':
					sb.append(quotedColName).append(".RDF_O_ID");
					break;
				case 'p':
					sb.append(quotedColName).append(".RDF_P_ID");
					break;
				case 's':
					sb.append(quotedColName).append(".RDF_S_ID");
					break;
				default:
					// This case should ideally not be reachable due to checkSignature validation
					log.debug("spoc is not defined properly");
					break;
			}
		}

		sb.append(" ) ");

		// parallel is appended as given, so callers include the PARALLEL keyword themselves; null
		// adds nothing.
		sb.append(compress > 0 ? "COMPRESS " + compress : "").append(" ");
		sb.append(parallel != null ? parallel : "");
		sb.append(" NOLOGGING ");

		log.debug("Create Index SQL Stmt: {}", sb.toString());
		OraclePool op = null;
		OracleDB oracleDB = null;
		try {
			op = oracleStore.getOraclePool();
			oracleDB = op.getOracleDB();
			oracleDB.executeUpdate(sb.toString());
		} catch (SQLException e) {
			log.warn("Issue creating index: {}", e);
			throw e;
		} finally {
			OracleUtils.returnOracleDBtoPool(op, oracleDB);
		}
	}

	/**
	 * Create rdf update index UidxIndex
	 *
	 * @throws SQLException
	 */
	public synchronized void createUpdateIndex() throws SQLException {
		// Unquoted index names are stored upper-cased in the dictionary
		String updateIndexName = (getOracleStore().getModelName() + "_uidx").toUpperCase();
		// Returns quietly, with no error raised, when the index already exists on the table.
		if (indexExists(getOracleStore().getOwner(), updateIndexName,
				getOracleStore().getApplicationTableNameOnly())) {
			log.debug("Issue creating or updating index");
			return;
		}

		log.debug("Creating update index");
		// The table name is spliced into the DDL text, because identifiers cannot be bound as
		// parameters, so it is validated first.
		String qualTbName = OracleUtils.validateQualifiedTableName(getOracleStore().getQualTabName());

		StringBuilder sb = new StringBuilder();
		// Keys are the same c expression that createIndex uses, then subject, predicate and
		// rdf_c_id, through the alias app. The index is always compressed and has no PARALLEL or
		// NOLOGGING clause.
		sb.append("CREATE INDEX ").append(
						OracleUtils.enquoteIdentifier(getOracleStore().getQuotedOwner(), false)).append(".")
				.append(getOracleStore().getModelName()).append("_uidx ON ").append(qualTbName).
				append(" app").
				append(" ( BITAND(app.triple.rdf_m_id,79228162514264337589248983040)/4294967296, app.triple" +
						".rdf_s_id, app" +
						".triple" +
						".rdf_p_id, app.triple.rdf_c_id) COMPRESS");

		log.debug("Create update index: SQL Stmt: {}", sb.toString());

		OraclePool op = null;
		OracleDB oracleDB = null;

		try {

			op = oracleStore.getOraclePool();
			oracleDB = op.getOracleDB();
			oracleDB.executeUpdate(sb.toString());

		} catch (SQLException e) {
			log.warn("Issue creating/updating index: {}", e);
			throw e;

		} finally {
			OracleUtils.returnOracleDBtoPool(op, oracleDB);
		}

	}

	/**
	 * Returns true as soon as one row matches. Names are compared exactly, so callers pass
	 * upper-cased index names, the form used for unquoted names in the dictionary.
	 */
	private boolean indexExists(String quotedOwner, String indexName, String tableName)
			throws SQLException {
		OracleUtils.checkforNullandEmptiness(quotedOwner);
		OracleUtils.checkforNullandEmptiness(indexName);
		OracleUtils.checkforNullandEmptiness(tableName);

		String stmt = "SELECT 1 FROM SYS.ALL_INDEXES WHERE OWNER=? AND INDEX_NAME=? AND TABLE_NAME=?";
		ResultSet rs = null;
		boolean exists = false;
		OraclePool op = null;
		OracleDB oracleDB = null;

		try {
			op = oracleStore.getOraclePool();
			oracleDB = op.getOracleDB();
			// Bound in the order owner, index name, table, matching the placeholders.
			rs = oracleDB.executeQueryWithArg(stmt, quotedOwner, indexName, tableName);
			if (rs != null && rs.next()) {
				exists = true;
			}

		} finally {
			OracleUtils.closeResultSetandStatement(rs);
			OracleUtils.returnOracleDBtoPool(op, oracleDB);
		}

		return exists;
	}

	private void createDefaultIndex(int parallel) throws SQLException {
		// Default index: signature cpso, COMPRESS 2, and the caller's parallel degree.
		createIndex("cpso", 2, " PARALLEL " + Integer.toString(parallel)); // NOLOGGING
	}

	private void createDefaultIndex() throws SQLException {
		// Uses a parallel degree of 1.
		createDefaultIndex(1);
	}

	private String getQualTabName() throws SQLException {
		return getOracleStore().getQualTabName();
	}

	private String getQuotedTripleColName() throws SQLException {
		return getOracleStore().getQuotedTripleColName();
	}

	private String getIndexName(String signature) {
		// Example: model M1 with signature cpso gives M1_CPSO. Upper-casing matches the stored
		// name that indexExists compares against.
		return (getOracleStore().getModelName() + "_" + signature).toUpperCase();
	}

	private void dropDefaultIndex() throws SQLException {
		dropIndex("cpso");
	}

	//default IndexName 
	String getIndexName() 
	{
		return getIndexName("cpso");
	}

	/**
	 * Indexes marked UNUSABLE here have a status other than VALID, so a later rebuildAllIndexes
	 * picks them up again.
	 */
	public synchronized void disableAllIndexes() throws SQLException {
		String stmt = "SELECT INDEX_NAME FROM SYS.ALL_INDEXES WHERE TABLE_NAME=? AND OWNER=?";
		ResultSet rs = null;
		String indexName = null;

		OraclePool op = null;
		OracleDB oracleDB = null;
		
		try {

			op = oracleStore.getOraclePool();
			oracleDB = op.getOracleDB();
			rs = oracleDB.executeQueryWithArg(stmt, getOracleStore().getApplicationTableNameOnly(),
					getOracleStore().getOwner());
			if (rs != null) {
				while (rs.next()) {
					indexName = rs.getString(1);
					markIndexUnusable(indexName);
				}
			}

		} finally {
			OracleUtils.closeResultSetandStatement(rs);
			OracleUtils.returnOracleDBtoPool(op, oracleDB);
		}

	}

	private void markIndexUnusable(String indexName) throws SQLException {
		OracleUtils.checkforNullandEmptiness(indexName);

		String cleanIdxName = OracleUtils.enquoteIdentifier(getOracleStore().getOwner(), false) + "."
				+ OracleUtils.enquoteIdentifier(indexName, false);
		log.debug("Marking index {} unusable", cleanIdxName);

		String stmt = "ALTER INDEX " + cleanIdxName + " UNUSABLE";

		OraclePool op = null;
		OracleDB oracleDB = null;

		try {
			op = oracleStore.getOraclePool();
			oracleDB = op.getOracleDB();
			// Unlike the other helpers, failures are not logged here; the exception simply ends
			// disableAllIndexes' loop.
			oracleDB.executeUpdate(stmt);
		} finally {
			OracleUtils.returnOracleDBtoPool(op, oracleDB);
		}
	}

}
