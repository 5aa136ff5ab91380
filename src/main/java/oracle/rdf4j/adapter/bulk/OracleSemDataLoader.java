/*
 * Streams parsed RDF statements into Oracle staging tables and then bulk loads them into a
 * semantic model. startRDF must run first: it commits pending work, creates or empties one staging
 * table for rows whose encoded values fit and one with a clob object column for longer literals,
 * and prepares an insert statement for each. handleStatement then encodes each statement with the
 * connection's translator and routes it to one of the two tables, with periodic batch flushes and
 * commits. endRDF flushes the last batch and, unless a staging table name was supplied, calls
 * SEM_APIS.bulk_load_from_staging_table, copies the clob rows into the model, drops the staging
 * tables and rebuilds indexes. Namespaces are collected in a map during parsing and written in one
 * batch at the end.
 */
package oracle.rdf4j.adapter.bulk;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import oracle.jdbc.OraclePreparedStatement;
import oracle.rdf4j.adapter.OracleDB;
import oracle.rdf4j.adapter.OracleSailConnection;
import oracle.rdf4j.adapter.OracleSailStore;
import oracle.rdf4j.adapter.exception.OracleRuntimeException;
import oracle.rdf4j.adapter.query.OracleTranslator;
import oracle.rdf4j.adapter.utils.Constant;
import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * load non-clob data into tmp table, then load clob data into a separte table that
 * has triple data as clob with other columns as regular.
 */
public class OracleSemDataLoader extends AbstractRDFHandler {

  private static final Logger log = LoggerFactory.getLogger(OracleSemDataLoader.class);

  /**
   * Holds at most one resource, the context passed to the constructor, which then overrides every
   * statement's own context.
   */
  private Resource[] context = null;

  /**
   * Graph written as column 4 of each row; kept between statements and updated in handleStatement.
   */
  private IRI namedGraph;

  private OracleBulkUpdateHandler updateHandler;

  /**
   * The constructor always sets this to true, so incoming blank node IDs are passed through as
   * encoded.
   */
  private boolean preserveBNodeIDs = false;

  /**
   * Prefix to namespace pairs gathered by handleNamespace and written by endRDF in one call.
   */
  private HashMap<String, String> namespaceMap;

  // Map for storing already assigned bnodeIDs
  private HashMap<String, BNode> nodesMap;

  /**
   * Use this table space to create the staging table
   */
  private String tablespaceName = null;

  /**
   * Connection that supplies the JDBC connection, the translator, the model name and the store; it
   * must be non-null, which the constructor checks.
   */
  private OracleSailConnection osc;

  /**
   * Stays null when the caller gives null or an empty string, so endRDF then passes only PARSE.
   */
  private String flags = null;

  /**
   * Batched insert into the varchar2 staging table, prepared in startRDF and flushed by
   * handleStatement and endRDF.
   */
  private OraclePreparedStatement psIns = null;

  /**
   * Insert into the clob table; unlike psIns it runs one row at a time with executeUpdate.
   */
  private OraclePreparedStatement psClobIns = null;

  /**
   * User supplied tmp table name
   */
  private String suppliedTmpTabName = null;

  /**
   * Number of statements loaded.
   */
  private long statementCount = 0l;

  /**
   * Set at the start of startRDF and used only to log elapsed seconds.
   */
  private long startTime = 0L;

  /**
   * Staging table used for SEM_APIS.bulk_load_from_staging_table
   */
  private String tmpTabName = null;

  /**
   * Temporary table for inserting clob data. Clob rows are inserted directly into this table and moved into the
   * target table at the end of the load.
   */
  private String tmpClobTab = null;

  private long skipStatementCount = 0l;

  /**
   * Sum of the row counts returned by each clob insert.
   */
  private int insertedCount = 0;

  // update index name
  private String updateIndexName = null;

  /**
   * A null handler or a handler without a connection throws NullPointerException here, and more
   * than one context throws IllegalArgumentException. A null array, an empty array or a single
   * null element all mean no fixed context.
   */
  public OracleSemDataLoader(OracleBulkUpdateHandler oracleBulkUpdateHandler, String tablespaceName, String flags, String suppliedTmpTabName, Resource... contexts) {
    Objects.requireNonNull(oracleBulkUpdateHandler, "Critical argument was passed through as null");
    if (contexts != null && contexts.length > 1) {
      throw new IllegalArgumentException("Contexts cannot have more than one element");
    }
    if (contexts != null && contexts.length > 0 && contexts[0] != null) {
      log.debug("Load data using supplied context");
      context = new Resource[1];
      context[0] = contexts[0];
      // The cast requires the fixed context to be an IRI; a blank node context throws
      // ClassCastException here.
      namedGraph = (IRI) context[0];
      log.debug("Loading data with context: {}", context[0].toString());
    }
    this.updateHandler = oracleBulkUpdateHandler;
    preserveBNodeIDs = true; // for Oracle
    namespaceMap = new HashMap<>();
    nodesMap = new HashMap<>();
    this.tablespaceName = tablespaceName;

    this.osc = oracleBulkUpdateHandler.getOracleSailConnection();
    Objects.requireNonNull(osc, "OracleSailConnection cannot be null");

    if (flags != null && !flags.isEmpty()) {
      this.flags = flags;
      log.debug("Load data with flags {}", flags);
    } else {
      log.debug("Load data with no flags ");
    }

    this.psIns = null;
    this.psClobIns = null;

    // A name made only of blanks counts as not supplied; otherwise it is kept trimmed, and its
    // presence switches startRDF and endRDF to the user-table path.
    if (suppliedTmpTabName != null && suppliedTmpTabName.trim().length() > 0) {
      this.suppliedTmpTabName = suppliedTmpTabName.trim();
      log.debug("Load data using user supplied temporary table name {}", this.suppliedTmpTabName);
    } else {
      this.suppliedTmpTabName = null;
      log.debug("Load data not using user supplied temporary table name {}", this.suppliedTmpTabName);
    }

  }

  /**
   * Order matters here. The default tablespace is resolved, pending work is committed, indexes of
   * an application table are disabled when there is no network name and no supplied staging table,
   * the staging tables are created or emptied, the insert statements are prepared, and auto-commit
   * is turned off.
   */
  public void startRDF() throws RDFHandlerException {
    log.debug("Processing RDF data");
    Objects.requireNonNull(this.osc, "OracleSailConnection cannot be null");
    OracleSailStore oss = this.osc.getOracleStore();

    this.startTime = System.currentTimeMillis();

    // A null or blank tablespace is replaced by the handler's default; failure to look it up
    // aborts the load.
    if (this.tablespaceName == null || this.tablespaceName.trim().length() == 0) {
      try {
        // Let get default tablespace for this system
        this.tablespaceName = this.updateHandler.getDefaultTablespace();

      } catch (SQLException e) {
        throw new OracleRuntimeException("Cannot continue as no tablespace name defined.", e);
      }
    }

    // Earlier uncommitted work on the connection is committed here, so a later rollback in endRDF
    // does not discard it.
    try {
      // commit the current transaction before loading
      this.osc.commitTransaction();
    } catch (SQLException e) {
      throw new OracleRuntimeException("Unable to commit transaction, not continuing.", e);
    }
    // Indexes are disabled only for an application table loaded here, since endRDF rebuilds them
    // only then; a supplied staging table is not loaded.
    if (oss.getNetworkName() == null && oss.getTableName() != null && !this.userSuppliedStagingTable()) {
      try {
        oss.getIndexManager().disableAllIndexes();
        log.debug("All indexes marked unusable");
      } catch (SQLException e) {
        throw new OracleRuntimeException("Unable to markIndexUnusable, not continuing.", e);
      }
    }

    // Create staging table
    // Lets create staging table name

    try {
      // Both names share the network prefix and the model name, so prefix NET_ and model M give
      // NET_RDFB_M and NET_RDFC_M; each model therefore reuses the same pair of staging tables
      // between loads.
      String networkNamePrefix = oss.getNetworkNamePrefix();
      this.tmpTabName = OracleUtils.enquoteIdentifier(networkNamePrefix + "RDFB_" + this.osc.getModelName(), false);
      this.tmpClobTab = OracleUtils.enquoteIdentifier(networkNamePrefix + "RDFC_" + this.osc.getModelName(), false);

    } catch (SQLException e) {
      throw new OracleRuntimeException("Issue validating table name name, cannot continue", e);
    }

    if (!this.userSuppliedStagingTable()) {
      log.debug("Get an EMPTY global temporay table: " + this.tmpTabName);
      try {
        // Global temporary tables keep rows across commits, so the intermediate commits in
        // handleStatement do not empty them. When a table of that name already exists, the error
        // is tolerated and the existing table is truncated so the load starts empty.
        this.osc.getOracleDB().executeSQL(new StringBuilder("CREATE GLOBAL TEMPORARY TABLE ").append(this.tmpTabName) .append("( RDF$STC_sub varchar2(4000) not null, ")
            .append("  RDF$STC_pred varchar2(4000) not null, ").append("  RDF$STC_obj varchar2(4000) not null, ").append("  RDF$STC_graph varchar2(4000)")
            .append(") ON COMMIT PRESERVE ROWS").toString());
      } catch (SQLException sqle) {
        // its ok if the table exists
        if (OracleUtils.checkforErrorCode(sqle, Constant.ORA_NAME_IN_USE_BY_EXISTING_OBJECT) == false) {
          throw new OracleRuntimeException("Issue getting EMPTY global temp table, cannot continue: " + this.tmpTabName, sqle);
        } else {
          try {
            // dropTempTable truncates rather than drops, so the existing table definition is
            // reused as it is.
            dropTempTable(this.osc.getOracleDB(), this.tmpTabName);
          } catch (SQLException e) {
            throw new OracleRuntimeException("Issue truncating global temp table, cannot continue: " + this.tmpTabName, e);
          }
          log.debug("continuing after truncating global temporary table: " + this.tmpTabName);
        }
      }

      log.debug("Get an EMPTY global temporay table (clob): " + this.tmpClobTab);
      try {
        this.osc.getOracleDB().executeSQL(new StringBuilder("CREATE GLOBAL TEMPORARY TABLE ") .append(this.tmpClobTab).append("( s varchar2(4000), ")
            .append("  p varchar2(4000), ").append("  o clob, ").append("  g varchar2(4000)") .append(") ON COMMIT PRESERVE ROWS ").toString());
      } catch (SQLException e) {
        log.debug("Issue creating temp table", e);
        if (OracleUtils.checkforErrorCode(e, Constant.ORA_NAME_IN_USE_BY_EXISTING_OBJECT) == false) {
          throw new OracleRuntimeException("Issue getting EMPTY global temp table (clob), cannot continue: " + this.tmpClobTab, e);
        } else {
          try {
            dropTempTable(this.osc.getOracleDB(), this.tmpClobTab);
          } catch (SQLException e1) {
            throw new OracleRuntimeException("Issue truncating global temp table (clob), cannot continue: " + this.tmpClobTab, e1);
          }
          log.debug("continuing after truncating global temporary table (clob): " + this.tmpClobTab);
        }
      }
      log.debug("Created two temporary tables: {}", this.tmpTabName);

    } else {
      // Using user supplied table
      log.debug("Create supplied table: {}", this.suppliedTmpTabName);
      // Always true on this branch, since userSuppliedStagingTable returned true.
      if (this.suppliedTmpTabName != null) {
        try {
          this.suppliedTmpTabName = OracleUtils.enquoteIdentifier(this.suppliedTmpTabName, false);
        } catch (SQLException e) {
          log.debug("Issue with supplied name", e);
          // return failure
          throw new OracleRuntimeException("Issue validating table name name, cannot continue", e);
        }
      }
      if (this.tablespaceName != null) {
        // if here the tablespace is provided.
        try {
          this.tablespaceName = OracleUtils.enquoteIdentifier(this.tablespaceName, false);
        } catch (SQLException e) {
          log.debug("Issue with supplied tablespaceName", e);
          throw new OracleRuntimeException("Issue validating tablespaceName, cannot continue", e);
        }
      }
      // The supplied table becomes the staging table, so psIns writes straight into it.
      this.tmpTabName = suppliedTmpTabName;
      StringBuilder sb = new StringBuilder();
      try {
        this.osc.getOracleDB().executeSQL(sb.append("CREATE TABLE ").append(suppliedTmpTabName).append("( RDF$STC_sub varchar2(4000) not null, ")
            .append("  RDF$STC_pred varchar2(4000) not null, ").append("  RDF$STC_obj varchar2(4000) not null, ").append("  RDF$STC_graph varchar2(4000)")
            .append(") nologging compress tablespace ").append(OracleUtils.enquoteIdentifier(this.tablespaceName, false)).toString());
      } catch (SQLException sqle) {
        log.debug("Error creating supplied table", sqle);
        // An existing supplied table is reused as it is and keeps its rows; only the
        // feature-not-enabled error leads to a retry.
        if (OracleUtils.checkforErrorCode(sqle, Constant.ORA_NAME_IN_USE_BY_EXISTING_OBJECT)) {
          log.debug("supplied table name altready exists: " + suppliedTmpTabName);
        } else if (OracleUtils.checkforErrorCode(sqle, Constant.ORA_FEATURE_IS_NOT_ENABLED)) {
          // compress is not supported
          String ddlWithoutCompress = sb.toString().replaceFirst(" compress ", " ");
          try {
            this.osc.getOracleDB().executeSQL(ddlWithoutCompress);
          } catch (SQLException se) {
            throw new OracleRuntimeException("Error creating tmp table: " + suppliedTmpTabName + " : ErrorCode=" + se.getErrorCode(), se);
          }
        }
      }

      // lets get a clob table name
      log.debug("Using supplied temporary table Name {} _", this.suppliedTmpTabName);
      try {
        // The clob table is named after the supplied one with a trailing underscore, so STAGE
        // gives STAGE_ before quoting.
        this.tmpClobTab = OracleUtils.enquoteIdentifier(OracleUtils.stripEnclosingDoubleQuotes(suppliedTmpTabName) + "_", false);
      } catch (SQLException e) {
        log.debug("Issue with tmpClobTab name derived from supplied tableName", e);
        throw new OracleRuntimeException("Issue validating temporary CLOB table name, cannot continue", e);
      }

      // Clears the builder so the clob statement, and any retry without compress, is built from
      // scratch.
      sb.setLength(0);
      try {
        this.osc.getOracleDB().executeSQL(sb.append("CREATE TABLE ").append(this.tmpClobTab).append("( s varchar2(4000), ").append("  p varchar2(4000), ")
            .append("  o clob, ").append("  g varchar2(4000)").append(") nologging compress tablespace ").append(OracleUtils.enquoteIdentifier(this.tablespaceName, false))
            .toString());
      } catch (SQLException e) {
        log.debug("Issue creating temp CLOB table", e);
        if (OracleUtils.checkforErrorCode(e, Constant.ORA_NAME_IN_USE_BY_EXISTING_OBJECT)) {
          log.debug("tmpClobTab altready exists: " + tmpClobTab);
        } else if (OracleUtils.checkforErrorCode(e, Constant.ORA_FEATURE_IS_NOT_ENABLED)) {
          // compress is not supported
          String ddlWithoutCompress = sb.toString().replaceFirst(" compress ", " ");
          try {
            this.osc.getOracleDB().executeSQL(ddlWithoutCompress);
          } catch (SQLException se) {
            throw new OracleRuntimeException("Error creating tmp table: " + tmpClobTab + " : ErrorCode=" + se.getErrorCode(), se);
          }
        }
      }

      log.debug("Created two temporary tables using suppliedTmpTabName: {}", this.suppliedTmpTabName);
      log.debug("Do not truncate staging table");
    }

    try {
      // Both statements are prepared only after the tables exist, because the table names are
      // placed directly into the SQL text.
      this.psIns = (OraclePreparedStatement) this.getConn().prepareStatement(
          "INSERT INTO " + tmpTabName + " (RDF$STC_sub,RDF$STC_pred,RDF$STC_obj,RDF$STC_graph) VALUES (?, ?, ?, ?) ");
    } catch (SQLException e) {
      log.debug("Issue inserting into temp table", e);
      // On failure both staging tables are truncated before the error is thrown, so no partial
      // state is kept for the next attempt.
      try {
        dropTempTable(this.osc.getOracleDB(), this.tmpTabName);
      } catch (SQLException e1) {
        log.debug("Issue dropping temp table", e1);
      } finally {
        try {
          dropTempTable(this.osc.getOracleDB(), this.tmpClobTab);
        } catch (SQLException e1) {
          log.debug("Issue dropping temp clob table", e1);
        }
      }
      throw new OracleRuntimeException("Error creating tmp tables", e);
    }

    try {
      this.psClobIns = (OraclePreparedStatement) this.getConn().prepareStatement("INSERT INTO " + tmpClobTab + " (s,p,o,g) VALUES (?, ?, ?, ?) ");
    } catch (SQLException e) {
      log.debug("Issue dropping temp clob table", e);
      // drop the temp tables
      try {
        dropTempTable(this.osc.getOracleDB(), this.tmpTabName);
      } catch (SQLException e1) {
        log.debug("Issue dropping temp table", e1);
      } finally {
        try {
          dropTempTable(this.osc.getOracleDB(), this.tmpClobTab);
        } catch (SQLException e1) {
          log.debug("Issue dropping temp clob table", e1);
        }
      }

      throw new OracleRuntimeException("Error creating tmp tables", e);
    }

    try {
      // With auto-commit off, endRDF and the intermediate commits in handleStatement decide when
      // rows become durable; a failure here is only logged.
      this.getConn().setAutoCommit(false);
    } catch (SQLException e) {
      log.info("ignore error in setting getAutoCommit()");
    }

    log.debug("Processed RDF data");
  }

  /**
   * Despite the name, this truncates the table and keeps its definition; a failed TRUNCATE is
   * logged and not thrown, so the caller keeps going.
   */
  private static void dropTempTable(OracleDB oracleDB, String tableName) throws SQLException {

    Objects.requireNonNull(oracleDB, "orable db cannot be null");
    log.debug("Dropping temp table for model: " + tableName);

    try {
      oracleDB.executeSQL("TRUNCATE TABLE " + tableName);
      log.debug("{} truncated", tableName);
    } catch (SQLException ex) {
      log.error("issue truncating" + tableName, ex);
    }
  }

  /**
   * If user has supplied staging table then return true;
   *
   * @return true if a staging table name was supplied
   */
  private boolean userSuppliedStagingTable() {
    // The supplied name is non-null only when the constructor got a name with non-blank text.
    return this.suppliedTmpTabName != null;
  }

  public void endRDF() throws RDFHandlerException {

    int[] batchInsertedCount = null;

    log.debug("Completing RDF file processing StatementCount: {} In that amount, SkipStatementCount {}", Long.toString(statementCount), Long.toString(skipStatementCount));

    Objects.requireNonNull(osc, "OracleSailConnection cannot be null");
    // Namespaces are stored before the data load, and this runs even when the flush below fails.
    osc.getOracleStore().getNamespaceManager().addNamespacesBatch(namespaceMap);

    try {
      // flush the pending batch into the staging table
      if (this.psIns != null) {
        // Sends the rows still queued in the batch; the clob table needs no flush because each of
        // its rows was already inserted.
        batchInsertedCount = this.psIns.executeBatch();
        log.debug("batchInsertedCount: {}", Arrays.toString(batchInsertedCount));

        log.debug("RDF file processing commit done. Elapsed time (sec): {}", ((System.currentTimeMillis() - startTime) / 1000));
        this.psIns.close();
      }

      // Makes the staged rows durable before the bulk load reads them.
      if (this.getConn().getAutoCommit() == false) {
        // auto commit is false at the start, then commit the data
        this.getConn().commit();
      }
      if (this.userSuppliedStagingTable()) {
        // Do not use bulk_load_from_Staging_table
        return;
      }
      // This uses sem_apis and sdo_rdf_triple_s
      OracleSailStore store = this.osc.getOracleStore();

      String networkOwner = store.getNetworkOwner();
      // With no network owner set, the staging table is granted to MDSYS and the username is
      // compared with that name.
      String simpleNetworkOwner = (networkOwner == null) ? "MDSYS" : networkOwner;

      // For an application table, MDSYS is granted read on the staging table and insert on the
      // application table, and the table is locked by the handler before the load.
      if (store.getTableName() != null) {
        // application table in use
        this.osc.getOracleDB().executeSQL("grant READ on " + this.tmpTabName + " to mdsys");
        this.osc.getOracleDB().executeSQL("grant INSERT on " + this.osc.getQualTabName() + " to mdsys");
        log.debug("Grant READ on staging table and insert on application table for bulk_load_from_staging_table");
        Objects.requireNonNull(this.updateHandler, "Critical argument was passed through as null");
        this.updateHandler.lockApplicationTable();

      } else {
        // Executing the load from another user

        if (this.osc.getOracleDB().getUsername().equals(simpleNetworkOwner) == false) {
          this.osc.getOracleDB().executeSQL("grant READ on " + this.tmpTabName + " to " + OracleUtils.enquoteIdentifier(simpleNetworkOwner, false));
        }
      }

      // The four placeholders take the model name, the current user, the staging table and the
      // flags; network parameters are appended as text. With flags F1 the call passes PARSE F1,
      // and without flags just PARSE.
      String bulkLoadStmt = "BEGIN SEM_APIS.bulk_load_from_staging_table(?,?,?,flags=>?" + store.getNetworkParams(false, false) + "); END;";
      if (flags != null && !flags.trim().isEmpty()) {
        this.osc.getOracleDB().executeCall(bulkLoadStmt, this.osc.getModelName(), this.osc.getOracleDB().getUsername(), tmpTabName, "PARSE " + flags);
      } else {
        // Load using PARSE - default behavior
        this.osc.getOracleDB().executeCall(bulkLoadStmt, this.osc.getModelName(), this.osc.getOracleDB().getUsername(), tmpTabName, "PARSE");
      }

      log.debug("Executed bulk_load_from_staging_table. Elapsed time (sec): {}", ((System.currentTimeMillis() - startTime) / 1000));

      // Copies each clob row into the application table or the model's RDFT view as an
      // sdo_rdf_triple_s value. NVL2 adds ':' and the graph only when g is not null, so model M
      // with graph G gives M:G, and a row without a graph gives just M.
      String batchStmt = "insert /*+ append */ into " + (store.getTableName() != null ? this.osc.getQualTabName() : store.getRdftViewForModel())
          + " (" + this.osc.getQuotedTripleColName() + ") select sdo_rdf_triple_s('" + this.osc.getModelName() + "' || NVL2(g, ':' || g, null), s, p, o) from "
          + this.tmpClobTab;

      this.osc.getOracleDB().executeSQL(batchStmt);
      log.debug("Executed clob insert. Elapsed time (sec): {}", ((System.currentTimeMillis() - startTime) / 1000));

      if (!this.userSuppliedStagingTable()) {
        // delete stagin table
        this.osc.getOracleDB().executeSQL("TRUNCATE TABLE " + this.tmpTabName);
        this.osc.getOracleDB().executeSQL("TRUNCATE TABLE " + this.tmpClobTab);
        // Each staging table is truncated before it is dropped, so startRDF creates fresh tables
        // on the next load.
        this.osc.getOracleDB().executeSQL("DROP TABLE " + this.tmpTabName);
        this.osc.getOracleDB().executeSQL("DROP TABLE " + this.tmpClobTab);

      }
      log.debug("endRDF: Elapsed time (sec): {}", ((System.currentTimeMillis() - startTime) / 1000));

      if (store.getTableName() != null) { // application table in use
        // CUSTOM_INDEX_PARALLEL must parse as an integer when set; a non-numeric value throws
        // NumberFormatException, which is not caught here, though the finally block still runs.
        int indexParallel = (Constant.CUSTOM_INDEX_PARALLEL != null) ? Integer.parseInt(Constant.CUSTOM_INDEX_PARALLEL) : Constant.DEFAULT_INDEX_PARALLEL;
        // Rebuilds the indexes that startRDF disabled for an application table.
        this.osc.getOracleStore().getIndexManager().rebuildAllIndexes(indexParallel);
        log.debug(this.updateIndexName + " rebuild completed");
      }

    } catch (SQLException sqle) {
      // Any SQL failure in the flush, grants, bulk load, copy or cleanup is rethrown as an
      // RDFHandlerException after the finally block runs.
      log.warn("Error while processing RDF data file: [{}} Exception:", statementCount, sqle);
      throw new RDFHandlerException(sqle);
    } finally {
      // Both statements are closed on every exit, including the early return for a supplied table.
      OracleBulkUpdateHandler.quietlyClose(psIns);
      OracleBulkUpdateHandler.quietlyClose(psClobIns);
      try {
        // With a supplied table the loaded rows are committed and left for the caller; otherwise
        // the load already committed its work, and the rollback only ends the transaction.
        if (this.userSuppliedStagingTable()) {
          osc.commitTransaction();
        } else {
          osc.rollbackTransaction(); // don't need it anymore
        }
      } catch (Exception t) {
        log.debug("Error commit or rollback", t);
      }
    }
    // Reached only when no exception was thrown and no staging table was supplied, because the
    // early return skips these lines.
    namespaceMap.clear();
    nodesMap.clear();
    log.debug("endRDF: Done");
  }

  public void handleStatement(Statement st) throws RDFHandlerException {
    // Every statement is counted, whichever table it goes to; statementCount also drives the flush
    // and commit intervals below.
    Objects.requireNonNull(st, "Critical argument was passed through as null");

    statementCount++;

    Value obj = st.getObject();
    Resource ctxt = st.getContext();
    OracleTranslator trans = this.osc.getTranslator();
    Objects.requireNonNull(trans, "getTranslator returned null");

    // The object is encoded once, and that text serves both the length check and the bound value.
    String encoded = trans.encode(obj, OracleTranslator.ADD_REMOVE, false);
    // A statement without a context compares as the empty string, which never matches an IRI's
    // string value, so namedGraph is reset from it.
    String stmtContext = (ctxt != null) ? ctxt.stringValue() : "";
    // A context given to the constructor replaces every statement's own context. Without one,
    // namedGraph follows each statement, and a statement with no context sets it to null, so
    // column 4 is written as null. IRIs that differ in case or blanks are different graphs.
    if ((namedGraph == null) || (stmtContext.equals(namedGraph.stringValue()) == false)) {
      if ((context != null) && (context.length > 0) && (context[0] != null)) {
        // not null
        ctxt = context[0];
      }
      // The cast requires the chosen context to be an IRI; a blank node context throws
      // ClassCastException.
      namedGraph = (IRI) ctxt;
    }

    if (preserveBNodeIDs == false) {
      if (obj instanceof BNode) {
        obj = mapBNode((BNode) obj);
      }
      if (ctxt instanceof BNode) {
        ctxt = mapBNode((BNode) ctxt);
      }
    }
    try {

      // literals longer than 4000 chars go to the clob table
      if (obj instanceof Literal && encoded.length() > Constant.OBJECT_LIMIT) {
        OracleUtils.checkStatement(this.psClobIns);
        this.psClobIns.setString(1, trans.encode(st.getSubject(), OracleTranslator.ADD_REMOVE, false));
        this.psClobIns.setString(2, trans.encode(st.getPredicate(), OracleTranslator.ADD_REMOVE, false));
        this.psClobIns.setStringForClob(3, encoded);
        this.psClobIns.setString(4, (namedGraph == null || namedGraph.equals("")) ? null : trans.encode(namedGraph, OracleTranslator.ADD_REMOVE, false));
        // Each clob row is sent at once with executeUpdate, so it is visible in the transaction
        // before endRDF runs its copy.
        this.insertedCount += this.psClobIns.executeUpdate();
        log.debug("insertedCount: {}", insertedCount);
      } else {
        // up to 4000 chars, normal setting
        OracleUtils.checkStatement(this.psIns);
        this.psIns.setString(1, trans.encode(st.getSubject(), OracleTranslator.ADD_REMOVE, false));
        this.psIns.setString(2, trans.encode(st.getPredicate(), OracleTranslator.ADD_REMOVE, false));
        // assume less 4K
        if (encoded.length() > Constant.OBJECT_LIMIT) {
          throw new OracleRuntimeException("URI too long in handleStatement: [" + encoded + "].length = " + encoded.length());
        }
        this.psIns.setString(3, encoded);
        this.psIns.setString(4, (namedGraph == null || namedGraph.equals("")) ? null : trans.encode(namedGraph, OracleTranslator.ADD_REMOVE, false));

        this.psIns.addBatch();
        // The counter includes clob rows, so the batch is flushed only when the statement whose
        // count is a multiple of the batch size takes this path; a batch size of zero makes the
        // modulo throw ArithmeticException.
        if (this.statementCount % this.getBatchSize() == 0) {
          this.psIns.executeBatch();
          log.debug("Executed batch, data count: {}", this.statementCount);
        }

        // Intermediate commit every 100,000 statements
        if (this.statementCount % Constant.DEFAULT_BULK_COMMIT_INTERVAL == 0) {
          log.debug("Intermediate commit. line no: {} Elapsed time (sec): {}", this.statementCount, ((System.currentTimeMillis() - startTime) / 1000));
          // Flushes again so no queued rows are missed by the commit that follows.
          this.psIns.executeBatch();
          log.debug("Executed batch, data count: {}", this.statementCount);
          if (this.getConn().getAutoCommit() == false) {
            // auto commit is false at the start, then commit the data
            this.getConn().commit();
            try {
              // Auto-commit is turned off again after the commit, and a failure to do so is only
              // logged.
              this.getConn().setAutoCommit(false);
            } catch (SQLException e) {
              log.info("ignore error in setting getAutoCommit()");
            }
          }
        }
      }

    } catch (SQLException sqle) {
      log.warn("handleStatement error: {}", sqle);
      throw new RDFHandlerException(sqle);
    }
  }

  private BNode mapBNode(BNode bNode) {
    Objects.requireNonNull(bNode, "Critical argument was passed through as null");

    BNode result = nodesMap.get(bNode.getID());
    if (result == null) {
      result = osc.getValueFactory().createBNode();
      nodesMap.put(bNode.getID(), result);
    }
    return result;
  }

  public long getStatementCount() {
    return this.statementCount;
  }

  /**
   * Fetched from the connection on every call rather than cached.
   */
  private Connection getConn() {
    return osc.getOracleDB().getConnection();
  }

  /**
   * Read from the handler each time, so every batch check uses the handler's current value.
   */
  private int getBatchSize() {
    return this.updateHandler.getBatchSize();
  }

  /**
   * Stores {prefix, name} in HashMap. Keeps the existing value if the prefix is already present.
   *
   * @param prefix
   * @param name
   */
  @Override
  public void handleNamespace(String prefix, String name) {
    // The name is checked before the prefix, so an invalid name is handled by that check even when
    // the prefix would be ignored.
    OracleUtils.checkforNullandEmptiness(name);
    // silently ignore null prefix and if alreadying exists
    if (prefix != null && prefix.trim().length() > 0) {
      // The first mapping seen for a prefix wins; a later redefinition is not written.
      if (namespaceMap.containsKey(prefix) == false) {
        namespaceMap.put(prefix, name);
      }
    }
  }

}
