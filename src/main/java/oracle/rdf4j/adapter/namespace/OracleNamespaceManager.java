package oracle.rdf4j.adapter.namespace;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.rdf4j.adapter.OracleDB;
import oracle.rdf4j.adapter.OraclePool;
import oracle.rdf4j.adapter.OracleSailStore;
import oracle.rdf4j.adapter.exception.OracleRuntimeException;
import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.impl.SimpleNamespace;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prefix handling for an instance of Sail Store.
 *
 */
public class OracleNamespaceManager {

    private static final Logger log = LoggerFactory.getLogger(OracleNamespaceManager.class);
    private String tableName;
    private OracleSailStore oracleStore;
    /**
     * Oracle returns this error from CREATE TABLE when the name is already taken, for example when
     * another session created the table after the existence check.
     */
    private static final int ORA_NAME_IN_USE_BY_EXISTING_OBJECT = 955;

    /**
     * In-memory cache of the table. getNamespaces returns its values in insertion order.
     */
    private Map<String, Namespace> byPrefix = new LinkedHashMap<>();

    /**
     * Creates an {@link OracleNamespaceManager}.
     *
     * @param oracleSailStore the store providing the connection pool
     * @param prefixMappingTableName name of the prefix mapping table
     */
    public OracleNamespaceManager(OracleSailStore oracleSailStore,
                                  String prefixMappingTableName) {
        Objects.requireNonNull(oracleSailStore,
                "Critical argument was passed through as null");
        setTableName(prefixMappingTableName);
        setOracleStore(oracleSailStore);
        // The constructor goes to the database: it creates the table if needed and loads every
        // prefix. Failures surface as OracleRuntimeException.
        initialize();
    }

    /**
     * This function does the initialization and loading of the namespace table.
     */
    private void initialize() {
        OraclePool op = null;
        OracleDB oracleDB = null;
        try {
            op = oracleStore.getOraclePool();
            oracleDB = op.getOracleDB();
            // The table must exist before load selects from it.
            createTableIfNotExists(oracleDB);

            load(oracleDB);
        } catch (SQLException e) {
            throw new OracleRuntimeException(e);
        } finally {
            // The handle is returned to the pool on both success and failure.
            if (oracleDB != null) {
                OracleUtils.returnOracleDBtoPool(op, oracleDB);
            }
        }
    }

    /**
     * This method retrieves the namespaces from the namespace's table.
     *
     * @param oracleDB database handle to read from
     * @throws SQLException
     */
    private void load(OracleDB oracleDB) throws SQLException {
        Objects.requireNonNull(oracleDB, "Critical argument was passed through as null");
        Map<String, Namespace> prefixes = new HashMap<String, Namespace>();

        try {

            List<Map<String, Object>> prefixRS = oracleDB.executeQuery("SELECT /*+ result_cache */ prefix, namespace from " + this.getTableName());

            if (prefixRS != null && !prefixRS.isEmpty()) {
                for (Map<String, Object> row : prefixRS) {
                    // Each row starts afresh. Oracle stores the empty prefix as NULL, so NULL
                    // reads back as "".
                    String prefix = "";
                    String namespace = null;

                    Object p = row.get("PREFIX");
                    if (p != null) {
                        prefix = p.toString();
                    }

                    Object n = row.get("NAMESPACE");
                    if (n != null) {
                        namespace = n.toString();
                    }

                    prefixes.put(prefix, new SimpleNamespace(prefix, namespace));
                    log.debug("Loading namespaces and set prefix: {} and namespace: {}", prefix, namespace);
                }
            }
        } catch (SQLException e) {
            // On a read failure the cache is kept as it was and the caller gets the error.
            log.error("SQL Exception getting database info {}", e);
            throw e;
        }
        // The cache is replaced wholesale, so prefixes deleted from the table do not linger.
        byPrefix.clear();
        byPrefix.putAll(prefixes);
    }

    /**
     * This method creates a namespace table if it does not exists.
     *
     * @param oracleDB database handle to use
     */
    private void createTableIfNotExists(OracleDB oracleDB) {
        Objects.requireNonNull(oracleDB, "Critical argument was passed through as null");
        // Checking the metadata first avoids issuing a CREATE that would fail on every start.
        if (tableExists(oracleDB)) {
            // If the table exists, we don't have to try to recreate it.
            log.debug("Namespace table already exists, don't try to create it: {}", this.getTableName());
            return;
        }
        String safetableName;

        try {
            safetableName = OracleUtils.enquoteIdentifier(this.getTableName(), false);

        } catch (SQLException e) {
            log.debug("Issue with enquoteNameandCheckSQLName of table name", this.getTableName());
            throw new OracleRuntimeException("Issue with table name" + e);
        }
        try {
            // Prefixes are limited to VARCHAR2(50) and namespaces to VARCHAR2(4000).
            oracleDB.executeUpdate("CREATE TABLE " + safetableName + "( prefix VARCHAR2(50), namespace VARCHAR2(4000))");
        } catch (SQLException ex) {
            // Only the name-in-use error is tolerated; any other failure stops initialization.
            if (ex.getErrorCode() != ORA_NAME_IN_USE_BY_EXISTING_OBJECT) {
                throw new OracleRuntimeException(ex);
            } else {
                log.debug("Namespace table already exists: {}", this.getTableName());
            }
        }
    }

    /**
     * This method does a quick check if the namespaces table exists.
     *
     * @param oracleDB database handle to use
     * @return boolean - if the namespaces table exists
     */
    private boolean tableExists(OracleDB oracleDB) {
        Objects.requireNonNull(oracleDB, "Critical argument was passed through as null");
        ResultSet rs = null;
        OracleConnection conn = null;
        try {

            conn = oracleDB.getConnection();
            DatabaseMetaData metadata = conn.getMetaData();
            // JDBC treats these arguments as patterns, so '_' and '%' are escaped, and the case
            // must match the stored name. The schema is the connected user, who owns the table.
            String escaped = Matcher.quoteReplacement(metadata.getSearchStringEscape()) + "$1";
            rs = metadata.getTables(null, metadata.getUserName().replaceAll("([_%])", escaped),
                    this.getTableName().replaceAll("([_%])", escaped), null);


            // Any matching row counts as the table existing.
            if (rs != null && rs.next()) {
                        return true;
            }
        } catch ( SQLException e) {
            throw new OracleRuntimeException(e);
        } finally {
            try {
                // Only the result set is closed here; the connection stays with oracleDB, and the
                // caller returns it to the pool.
                OracleUtils.closeResultSetandStatement(rs);
            } catch (SQLException e) {
                log.debug("Issue clearing namespaces", e);
            }
        }
        return false;
    }

    /**
     * This method is used to set a namespaces to the Oracle database table.
     * This method requires a prefix name and namespace to be specified.
     *
     * @param prefix namespace prefix
     * @param name namespace name
     */
    public void setNamespace(String prefix, String name) {
        // An empty prefix is allowed but null is not. The namespace must be non-empty.
        OracleUtils.checkforNull(prefix);
        OracleUtils.checkforNullandEmptiness(name);

        OraclePool op = null;
        OracleDB oracleDB = null;

        try {
            op = oracleStore.getOraclePool();
            oracleDB = op.getOracleDB();
            // The cache is updated only after the write succeeds, and a failure reaches the
            // caller, so the cache never holds a prefix the table lacks.
            setNsPrefix(prefix, name, oracleDB);
            byPrefix.put(prefix, new SimpleNamespace(prefix, name));
        } catch (Exception ex) {
            log.error("setNamespace exception: " + ex.getMessage());
            throw new OracleRuntimeException(ex);
        } finally {
            if (oracleDB != null) {
                OracleUtils.returnOracleDBtoPool(op, oracleDB);
            }
        }
    }


    /**
     * This function retrieves the namespace prefix value from the name space
     * map table based on the specified prefix value.
     *
     * @param prefix namespace prefix
     * @return the namespace value in string format
     */
    public String getNamespace(String prefix) {
        OracleUtils.checkforNull(prefix);
        // Returns null for a prefix that is not cached.
        if (byPrefix.get(prefix) == null) {
            return null;
        }
        return byPrefix.get(prefix).getName();
    }

    /**
     * This function removes a namespace prefix and its associated namespace
     * value from the in-memory store and the db table based on the specified
     * prefix value.
     *
     * @param prefix namespace prefix
     */
    public void removeNamespace(String prefix) {
        OracleUtils.checkforNull(prefix);
        OraclePool op = null;
        OracleDB oracleDB = null;
        try {
            op = oracleStore.getOraclePool();
            oracleDB = op.getOracleDB();
            // A null namespace makes setNsPrefix delete only. The cache entry is removed only
            // after the delete succeeds.
            setNsPrefix(prefix, null, oracleDB);

            byPrefix.remove(prefix);
        } catch (Exception ex) {
            log.error("removeNamespace exception: " + ex.getMessage());
            throw new OracleRuntimeException(ex);
        } finally {
            if (oracleDB != null) {
                OracleUtils.returnOracleDBtoPool(op, oracleDB);
            }
        }
    }

    /**
     * This function returns the namespaces loaded from the namespace table.
     *
     * @return a collection containing namespace string values.
     */
    public Collection<Namespace> getNamespaces() {
        // This is a live view of the cache, so later set, remove and clear calls show through it.
        return byPrefix.values();
    }

    /**
     * This function clears all the Namespaces associated with the namespace
     * table.
     */
    public void clearNamespaces() {
        OraclePool op = null;
        OracleDB oracleDB = null;
        try {

            op =  oracleStore.getOraclePool();
            oracleDB = op.getOracleDB();
            // TRUNCATE is DDL, so Oracle commits it at once and it cannot be rolled back. The
            // reload that follows empties the cache.
            oracleDB.executeSQL("TRUNCATE table " + this.getTableName());

            load(oracleDB);
        } catch (SQLException e) {
            log.debug("Issue clearing namespaces", e);
            throw new OracleRuntimeException(e);
        } finally {
            if (oracleDB != null) {
                OracleUtils.returnOracleDBtoPool(op, oracleDB);
            }
        }
    }

    /**
     * This is an internal function to delete/insert values into the
     * corresponding namespace map table.
     *
     * @param prefix namespace prefix
     * @param namespace namespace name; null or empty only deletes
     */
    private void setNsPrefix(String prefix, String namespace, OracleDB oracleDB) {
        OracleUtils.checkforNull(prefix);
        Objects.requireNonNull(oracleDB, "Critical argument was passed through as null");
        try {
            // Oracle stores '' as NULL, and '=' never matches NULL. nvl maps NULL on both sides to
            // the same marker, so a null or empty prefix still matches its row.
            oracleDB.executeSQL("DELETE from " + this.getTableName() + " where nvl(prefix,' 1: ')=nvl(?, ' 1: ')", prefix);

            // A null or empty namespace turns this call into a delete only.
            if (namespace != null && !namespace.isEmpty()) {

                oracleDB.executeSQL("INSERT INTO " + this.getTableName() + " VALUES(?,?) ", prefix, namespace);

            }
        } catch (SQLException ex) {
            log.warn("Could not set namespace prefix {} {}", prefix, ex);
            throw new OracleRuntimeException(ex);
        }
    }

    /**
     * This function adds namespaces in batch.
     *
     * @param namespaceMap map of prefixes to namespace names
     */
    public void addNamespacesBatch(HashMap<String, String> namespaceMap) {
        Objects.requireNonNull(namespaceMap, "Critical argument was passed through as null");
        log.debug("Adding namespace data in batch");
        OraclePreparedStatement deleteStmt = null;
        OraclePreparedStatement insertStmt = null;
        OraclePool op = null;
        OracleDB oracleDB = null;
        try {
            op = this.oracleStore.getOraclePool();
            oracleDB = op.getOracleDB();
            // Both statements use the same connection, so the deletes and inserts share one
            // session.
            deleteStmt = (OraclePreparedStatement) oracleDB.getConnection()
                    .prepareStatement("DELETE from " + this.getTableName() + " where nvl(prefix,' 1: ')=nvl(?, ' 1: ')");

            insertStmt = (OraclePreparedStatement) oracleDB.getConnection().prepareStatement("INSERT /*+ append nologging */ INTO " +this.getTableName() + " VALUES(?,?) ");

            for (Map.Entry<String, String> entry : namespaceMap.entrySet()) {

                String prefix = entry.getKey();
                String name = entry.getValue();

                // Prefixes that are already cached are skipped, so this batch never overwrites an
                // existing mapping.
                if (getNamespace(prefix) == null) {

                    // The cache is filled before either batch runs, so a failed batch leaves these
                    // entries cached.
                    byPrefix.put(prefix, new SimpleNamespace(prefix, name));

                    if (deleteStmt != null) {
                        deleteStmt.setString(1, prefix);
                        deleteStmt.addBatch();
                    }
                    // A null name still queues a delete, which removes any existing row for that
                    // prefix.
                    if (name != null && insertStmt != null) {
                        insertStmt.setString(1, prefix);
                        insertStmt.setString(2, name);
                        insertStmt.addBatch();
                    }
                }
            }
            // The deletes run before the inserts, so a prefix already in the table ends up with a
            // single row.
            if (deleteStmt != null) {
                int[] deleteCount = deleteStmt.executeBatch();
                log.debug("Add namespace batch executed: {} deleted ", deleteCount.length);
            }
            if (insertStmt != null) {
                int[] insertCount = insertStmt.executeBatch();
                log.debug("Add namespace batch executed: {} added", insertCount.length);
            }
        } catch (SQLException e) {
            // Batch failures are reported as RDFHandlerException rather than
            // OracleRuntimeException.
            throw new RDFHandlerException(e);
        } finally {
            if (deleteStmt != null) {
                try {
                    deleteStmt.close();
                } catch (Exception e2) {
                    log.error("Issue closing statement", e2);
                }
            }
            if (insertStmt != null) {
                try {
                    insertStmt.close();
                } catch (Exception e2) {
                    log.error("Issue closing statement", e2);
                }
            }
            if (oracleDB != null) {
                OracleUtils.returnOracleDBtoPool(op, oracleDB);
            }
        }
    }

    /**
     * Get the Oracle Sail store
     *
     * @return the Oracle Sail store
     */
    public OracleSailStore getOracleStore() {
        return oracleStore;
    }

    /**
     * Set the Oracle Sail store
     *
     * @param oracleStore the Oracle Sail store
     */
    public void setOracleStore(OracleSailStore oracleStore) {
        this.oracleStore = oracleStore;
    }

    /**
     * Get the name space table
     *
     * @return name space table as a string
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * Set the namespace mapping table name.
     *
     * @param tableName namespace mapping table name
     */
    private void setTableName(String tableName) {
        // The table name must be non-empty.
        OracleUtils.checkforNullandEmptiness(tableName);
        this.tableName = tableName;
    }
}
