/*
 * Implements an RDF4J SAIL connection over an Oracle RDF model. Reads become SPARQL that is
 * translated to SQL, adds become SDO_RDF_TRIPLE_S inserts, removes become DELETEs matched on value
 * ids, and maintenance calls run SEM_APIS and DBMS_STATS procedures. Each connection owns one
 * OracleDB handle, which it hands back to the store's pool on close. The pending-add and
 * pending-delete flags, and the CLOBs made for long literals, are shared state; queries, size
 * counts, flush and the opposite kind of DML release them first. A transaction turns JDBC
 * autocommit off, and commit or rollback turns it back on; commit may rebuild the entailment when
 * the store's attachment asks for it.
 */
package oracle.rdf4j.adapter;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;
import oracle.rdf4j.adapter.bulk.OracleBulkUpdateHandler;
import oracle.rdf4j.adapter.exception.OracleRuntimeException;
import oracle.rdf4j.adapter.iterator.OracleResourceIteration;
import oracle.rdf4j.adapter.iterator.OracleStatementIterator;
import oracle.rdf4j.adapter.namespace.OracleNamespaceIteration;
import oracle.rdf4j.adapter.namespace.OracleNamespaceManager;
import oracle.rdf4j.adapter.parser.OracleSPARQLParser;
import oracle.rdf4j.adapter.query.OracleQueryGenerator;
import oracle.rdf4j.adapter.query.OracleTranslator;
import oracle.rdf4j.adapter.utils.Constant;
import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.IsolationLevel;
import org.eclipse.rdf4j.IsolationLevels;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.parser.ParsedQuery;
import org.eclipse.rdf4j.query.parser.sparql.SPARQLParser;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.UnknownSailTransactionStateException;
import org.eclipse.rdf4j.sail.UpdateContext;
import org.eclipse.rdf4j.sail.helpers.AbstractSailConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Called from {@link org.eclipse.rdf4j.repository.sail.SailRepositoryConnection}.
 * 
 *
 */
public class OracleSailConnection extends AbstractSailConnection 
{
    /**
     * One logger for all connections; most steps log at debug level, while failed adds, removes
     * and closes log at error or warn level.
     */
    private static final Logger log = LoggerFactory.getLogger(OracleSailConnection.class);
    /**
     * Store this connection works on; it supplies the model, rulebase, network and table names
     * used to build every SQL string here.
     */
    private OracleSailStore     oracleStore                 = null;
    /**
     * Database handle this connection owns; it is handed back to the store's pool in
     * closeInternal.
     */
    private OracleDB            oracleDB                    = null;
    /**
     * CLOBs created in addStatementInternal for literals longer than Constant.OBJECT_LIMIT; they
     * are kept until flushAdd frees them and empties the list.
     */
    private List<Clob>          clobUsedForAdd              = null;
    /**
     * CLOB list that flushDelete frees and empties.
     */
    private List<Clob>          clobUsedForRem              = null;
    /**
     * Callable statement prepared in the constructor when a connection exists; closeWithoutCommit
     * closes it and clears the field.
     */
    private OracleCallableStatement refreshStmt             = null;
    /**
     * Function call prepared in the constructor: parameter 1 is its VARCHAR return value and
     * parameter 3 an INTEGER out argument, so only parameter 2 is an input.
     */
    private OracleCallableStatement getPListStmt            = null;
    /**
     * Insert statement of the most recent add; it is closed at the end of each add, again at
     * commit, and in closeWithoutCommit.
     */
    private OraclePreparedStatement addStmt = null;
    /**
     * Repository-level wrapper around this connection, built once in the constructor and returned
     * by asRepositoryConnection.
     */
    private OracleSailRepositoryConnection osrc;
    /**
     * Set when an add has run and its CLOBs may still be held; flushAdd clears it.
     */
    private boolean              addPerformed              = false;
    /**
     * Set after a delete has run; flushDelete and rollbackTransaction clear it.
     */
    private boolean              deletePerformed           = false;
    /**
     * When true, the view used by size counts is built for the inference graph only; the flag is
     * passed on to the store's view builder.
     */
    private boolean              queryInferenceGraphOnly   = false;
    /**
     * Controls whether performInference changes optimizer session settings around the entailment
     * call; it starts as true, and this code has no setter for it.
     */
    private boolean              useSessionParams          = true;
    /**
     * Caller-supplied start of the entailment options string; null means a single space is used
     * instead.
     */
    private String               inferenceOption           = null;
    /**
     * Chooses whether performInference leaves out the DEP_OPT=F option; it starts as false.
     */
    private boolean              isDepOptOn                = false;
    /**
     * Bulk update handler, created on first request by getBulkUpdateHandler and then reused.
     */
    private OracleBulkUpdateHandler bulkHandler            = null;
    /**
     * Parser used by prepareQuery to turn SPARQL text into a query algebra tree.
     */
    private OracleSPARQLParser   parser                    = null;    
    
    /**
     * Message used by begin and startTransactionInternal when an isolation level other than
     * READ_COMMITTED, NONE, READ_UNCOMMITTED or null is requested.
     */
    private static final String  UNSUPPORTED_ISO_LEVEL_MSG     = "Only READ_COMMITTED transaction isolation is supported";
    private static final String  UNSUPPORTED_QUERY_TYPE_MSG    = "Only BOOLEAN, GRAPH, and TUPLE queries are supported";

    /**
     *  Creates a connection for the given store using the given database handle.
     * @param store the store this connection works on.
     * @param oracleDB the database handle used for all SQL calls.
     */
    public OracleSailConnection(OracleSailStore store, OracleDB oracleDB)  throws SQLException {
        // The store goes to the base class before the null checks below, so a null store reaches
        // the base constructor first.
        super(store);
        log.debug("Create new OracleSailConnection");
        Objects.requireNonNull(store , "OracleSailStore cannot be null");
        Objects.requireNonNull(oracleDB , "OracleDB cannot be null");
        oracleStore = store;
        this.oracleDB  = oracleDB; 
        // Both CLOB lists start empty; their contents stay tied to this connection's database
        // connection.
        clobUsedForAdd = new ArrayList<Clob>();
        clobUsedForRem = new ArrayList<Clob>();
        parser = new OracleSPARQLParser(new SPARQLParser());
     
        // Both callable statements are prepared only when the handle already holds a live Oracle
        // connection; otherwise they stay null, which closeStatement accepts.
        OracleConnection oc = this.oracleDB.getConnection();
        if (oc != null) {
            refreshStmt = (OracleCallableStatement) oc.prepareCall( 
                    "BEGIN SEM_APIS.REFRESH_QUERY_STATE(" + oracleStore.getNetworkParams(false,true) + "); END;");
            getPListStmt = (OracleCallableStatement) oc.prepareCall( 
                    "BEGIN ? := ORACLE_ORARDF_GETPLIST(?, ?" + oracleStore.getNetworkParams(false,false) + "); END;");
            // Out parameters are registered once here, so each later execution of this statement
            // can read them without registering again.
            if(getPListStmt != null) {
                getPListStmt.registerOutParameter (1, OracleTypes.VARCHAR);
                getPListStmt.registerOutParameter (3, OracleTypes.INTEGER);
            }
        }
        // A SailRepository over the same store is needed only to build the repository-level
        // wrapper, which is tied to this connection instance.
        SailRepository sr = new SailRepository(store);
        log.debug("Create a SailRepository");
        osrc =  new OracleSailRepositoryConnection(sr, this);
    }

    public String getQuotedTripleColName() {
        return oracleStore.getQuotedTripleColName();
    }
    
    public String getQualTabName() {
        return oracleStore.getQualTabName();
    }

    
    public RepositoryConnection asRepositoryConnection() {
        return osrc;
    }

    /**
     * Builds the entailment for the store's models and rulebases by calling
     * SEM_APIS.CREATE_ENTAILMENT. Pending work is committed first with tryInf false, because
     * commitTransaction(true) may call back into this method, and passing false keeps it from
     * recursing. Nothing is built when the store has no attachment or the attachment has no
     * rulebase.
     */
    public synchronized void performInference()  throws SQLException{
        Attachment attachment;
        log.debug("Perform inference");
        commitTransaction( false );
        attachment  = getAttachment();
        try {
            if ( attachment != null && attachment.hasAnyRulebase() ) {
                // These two session settings are changed only for the entailment call and are set
                // back in the finally block below.
                if ( getUseSessionParams() ) {
                    getOracleDB().executeSQL("alter session set \"_with_subquery\"=INLINE");
                    getOracleDB().executeSQL("alter session set \"_optimizer_sortmerge_join_enabled\"=false");
                }
                // The first bind is the rule index name in upper case and the second is the
                // options string; the model list, rulebase list and network parameters are written
                // into the SQL text.
                final String stmt = "BEGIN SEM_APIS.CREATE_ENTAILMENT(?, SEM_MODELS(" + oracleStore.getModelNameListForQuery() + "), " +
                        oracleStore.getRulebaseNameListForQuery() + ", SEM_APIS.REACH_CLOSURE, OPTIONS=>?"
                            + oracleStore.getNetworkParams(false,false) + "); END;";
                // With no inference option and isDepOptOn false, the option becomes " " +
                // ",USER_RULES=T,DEP_OPT=F ", which is " ,USER_RULES=T,DEP_OPT=F ".
                String option = " " ;
                if ( getInferenceOption() != null ) {
                    option = getInferenceOption();
                }
                if(isDepOptOn){
                    // When the option is on, only USER_RULES=T is appended, so DEP_OPT keeps the
                    // database default.
                    option = option + ",USER_RULES=T ";
                }else{
                    option = option + ",USER_RULES=T,DEP_OPT=F ";
                }
                log.debug("Perform inference SQL stmt: {}, option = {}",stmt,option);
                try {
                    getOracleDB().executeCall(stmt, getRuleIndexName().toUpperCase(), option );
                } finally {
                    // The session settings are restored whether or not the entailment was built.
                    if ( getUseSessionParams()) {
                        getOracleDB().executeSQL("alter session set \"_with_subquery\"=OPTIMIZER");
                        getOracleDB().executeSQL("alter session set \"_optimizer_sortmerge_join_enabled\"=true");
                    }
                }
            } else {
                log.debug("No rulebase specified");
            } 
        } catch ( SQLException sqle ) {
            // 8988: entailment is already valid
            if ( Constant.VALID_ENTAILMENT == getStatusForEntailedGraph() ) {
                log.debug("Perform Inference has valid entailment already");
            } else {                                
                throw sqle;
            }
        }
        log.debug("Perform Inference completed");
    }

    /**
     * Looks up the rule index status for the current user and maps it to a Constant code. VALID,
     * INCOMPLETE and INVALID are matched ignoring case, any other text counts as invalid, a
     * missing row gives NO_SUCH_ENTAILMENT, and a store without a rulebase gives NO_RULEBASE
     * without running a query.
     */
    public int getStatusForEntailedGraph() throws SQLException {
        log.debug("Get status for entailed graph");
        ResultSet rs = null;
        try {
            final Attachment attachment  = getAttachment();
            if ( attachment != null && attachment.hasAnyRulebase() ) {
                // The owner is the login name with any enclosing double quotes removed, and the
                // index name is upper-cased, so both match the dictionary's stored form.
                rs = oracleDB.executeQueryWithArg(
                        "SELECT STATUS FROM " + oracleStore.getNetworkPrefix() +  
                            "SEM_RULES_INDEX_INFO WHERE OWNER=? AND INDEX_NAME=?", 
                            OracleUtils.stripEnclosingDoubleQuotes(oracleDB.getUsername()), 
                            getRuleIndexName().toUpperCase());
                if (rs.next()) {
                    String val = rs.getString(1);
                    log.debug("Get status for entailed graph status: {}", val);
                    if("VALID".equalsIgnoreCase(val)){
                        return Constant.VALID_ENTAILMENT;
                    }
                    if("INCOMPLETE".equalsIgnoreCase(val)){
                        return Constant.INCOMPLETE_ENTAILMENT;
                    }
                    if("INVALID".equalsIgnoreCase(val)){
                        return Constant.INVALID_ENTAILMENT;
                    }
                    else{
                        return Constant.INVALID_ENTAILMENT;
                    }
                } else {
                    return Constant.NO_SUCH_ENTAILMENT;
                }
            } else {
                return Constant.NO_RULEBASE;
            }
        } finally {
            // Runs on every exit path, including the one where no query ran and rs is still null.
            OracleUtils.closeResultSetandStatement(rs);
            log.debug("Get status for entailed graph completed");
        }
    }

    /**
     * Drops the entailment of the store's rule index after committing pending work without
     * inference. Any exception, not only SQLException, is logged at debug level and swallowed, so
     * the caller cannot tell whether the drop succeeded.
     */
    public synchronized void deleteInference()  throws SQLException{
        Attachment attachment;
        log.debug("Delete inference");
        commitTransaction(false);
        attachment  = getAttachment();
        try {
            if ( attachment != null && attachment.hasAnyRulebase() ) {
                final String stmt = "BEGIN sem_apis.drop_entailment(?"
                         + oracleStore.getNetworkParams(false,false) + "); END;";
                log.debug("Delete inference SQL stmt: {}",stmt);
                // The rule index name is upper-cased here, as in performInference and
                // getStatusForEntailedGraph.
                oracleDB.executeCall(stmt, getRuleIndexName().toUpperCase() );
            } else {
                log.debug("No rulebase specified");
            } 
        } catch ( Exception sqle ) {
            log.debug("Exception happened during deletion of inference",sqle);
        }
        log.debug("Delete inference completed");
    }
 
    private String getRuleIndexName() {
        return oracleStore.getRuleIndexName();
    }
    
    public String getInferenceOption() {
        return inferenceOption;
    }
    
    public void setInferenceOption(String option) {
        inferenceOption = option;
    }

    /**
     * Issues <code>SEM_APIS.ANALYZE_MODEL</code> with proper model  name.
     * @throws SQLException Reflects underlying error.
     */
    public void analyze() throws SQLException {
        log.debug("analyze: start");
        // The model name is upper-cased and passed as the only bind; the network parameters are
        // appended to the SQL text.
        final String stmt = "BEGIN SEM_APIS.ANALYZE_MODEL(?,CASCADE=>TRUE,NO_INVALIDATE=>FALSE"
                + oracleStore.getNetworkParams(false,false) + "); END;";
        getOracleDB().executeCall(stmt, oracleStore.getModelName().toUpperCase());
        log.debug("analyze: done");
    }

    /**
     * Issues <code>SEM_APIS.ANALYZE_MODEL</code> with proper model  name.
     * @param estimatePercent Percentage of rows to estimate.
     * @param methodOpt Collect histogram only on columns that have been used in predicates, for example, default value is "FOR ALL COLUMNS SIZE AUTO"
     *                  Passing null in this parameter will cause code to get stats on entire table
     * @param dop The number of parallel slave processes.
     * @throws SQLException Reflects underlying error.
     */
    public void analyze( final float estimatePercent, final String methodOpt, final int dop) throws SQLException {
	    // The connection is read from the handle on each call, so this works on whatever
	    // connection the handle currently holds.
	    final OracleConnection conn = getOracleDB().getConnection();
        log.debug("analyze: start");
        OraclePreparedStatement stmt  = null;
        try{
            // Parameters 1 to 4 are the model name, estimate percent, method option and degree; a
            // null methodOpt is bound as SQL NULL.
            stmt = (OraclePreparedStatement) conn.prepareCall("BEGIN SEM_APIS.ANALYZE_MODEL(?,?,?,CASCADE=>TRUE,NO_INVALIDATE=>FALSE, DEGREE=>?); END;");
            stmt.setString(1,oracleStore.getModelName().toUpperCase());
            stmt.setFloat(2, estimatePercent);
            stmt.setString(3,methodOpt);
            stmt.setInt(4,dop);
            stmt.execute();
        } finally {
            // The statement is closed even when preparing or executing failed; a failure to close
            // is only logged, so the original exception is the one that reaches the caller.
            if (stmt != null) {
                try {
                    stmt.close();
                }catch (Exception ex) {
                    log.warn("analyze: Unable to close statment");
                }
            }
        }
        log.debug("analyze: done");
    }

    /**
     * Issues <code>SEM_APIS.ANALYZE_RULES_INDEX</code> with proper model or network name.
     * @throws SQLException Reflects underlying error.
     */
    public void analyzeInferredGraph() throws SQLException {
        log.debug("analyzeInferredGraph: start");
        // Unlike the model analysis, the rule index name is passed here exactly as the store
        // returns it, without upper-casing.
        final String stmt =  "BEGIN SEM_APIS.ANALYZE_RULES_INDEX(?,CASCADE=>TRUE,NO_INVALIDATE=>FALSE"
                + oracleStore.getNetworkParams(false,false) + "); END;";
        log.debug("analyzeInferredGraph: RuleIndexName: " + oracleStore.getRuleIndexName());
        getOracleDB().executeCall(stmt, oracleStore.getRuleIndexName() );
        log.debug("analyzeInferredGraph: done");
    }

    /**
     * Issues <code>SEM_APIS.ANALYZE_RULES_INDEX</code> with proper model or network name.
     * @param estimatePercent Percentage of rows to estimate.
     * @param methodOpt Collect histogram only on columns that have been used in predicates, for example, default value is "FOR ALL COLUMNS SIZE AUTO"
     *                  Passing null in this parameter will cause code to get stats on entire table
     * @param dop The number of parallel slave processes.
     * @throws SQLException Reflects underlying error.
     */
    public void analyzeInferredGraph( final float estimatePercent, final String methodOpt, final int dop) throws SQLException {
	    final OracleConnection conn = getOracleDB().getConnection();
        log.debug("analyzeInferredGraph: start");
        OraclePreparedStatement stmt  = null;
        try {
        	// Same four binds as the model variant, with the rule index name in place of the model
        	// name.
        	stmt = (OraclePreparedStatement) conn.prepareCall("BEGIN SEM_APIS.ANALYZE_RULES_INDEX(?,?,?,CASCADE=>TRUE,NO_INVALIDATE=>FALSE, DEGREE=>?); END;");
    	    stmt.setString(1,oracleStore.getRuleIndexName());
            stmt.setFloat(2, estimatePercent);
            stmt.setString(3,methodOpt);
            stmt.setInt(4,dop);
            stmt.execute();
        } finally {
            try {
            	stmt.close();
            } catch (Exception ex) {
            	log.warn("analyzeInferredGraph: Unable to close statment");
            }
        }
        log.debug("analyzeInferredGraph: done");
    }

    /**
     * Issues <code>DBMS_STATS.GATHER_TABLE_STATS</code> on the application table.
     * @throws SQLException Reflects underlying error.
     */
    public void analyzeApplicationTable() throws SQLException {
      	// A store without an application table has nothing to gather statistics on, so the method
      	// returns quietly.
      	if (getOracleStore().getTableName() == null) {
    		/* not an  application table */
    		return;
    	}
      	final OracleConnection conn = getOracleDB().getConnection();
        log.debug("analyzeApplicationTable: start");
        OraclePreparedStatement stmt  = null;
        try {
        	stmt = (OraclePreparedStatement) conn.prepareCall("BEGIN DBMS_STATS.GATHER_TABLE_STATS(:ownname, :tabname, " +
        			"CASCADE=>TRUE, NO_INVALIDATE=>FALSE);  END;");
    	    // Owner and table name are bound by name after OracleUtils.enquoteIdentifier has
    	    // processed them, so the procedure receives identifiers in that form rather than raw
    	    // names.
    	    stmt.setStringAtName("ownname",OracleUtils.enquoteIdentifier(oracleStore.getOwner(), false));
   	        stmt.setStringAtName("tabname",OracleUtils.enquoteIdentifier(oracleStore.getApplicationTableNameOnly(), false));
    	    stmt.execute();
        } finally {
            try {
            	stmt.close();
            } catch (Exception ex) {
            	log.warn("analyzeApplicationTable: Unable to close statment");
            }
        }
        log.debug("analyzeApplicationTable: done");
    }

    /**
     * Issues <code>DBMS_STATS.GATHER_TABLE_STATS</code> on the application table.
     * @param estimatePercent Percentage of rows to estimate.
     * @param methodOpt Collect histogram only on columns that have been used in predicates, for example, default value is "FOR ALL COLUMNS SIZE AUTO"
     *                  Passing null in this parameter will cause code to get stats on entire table
     * @param dop The number of parallel slave processes.
     * @throws SQLException Reflects underlying error.
     */
    public void analyzeApplicationTable( final float estimatePercent, final String methodOpt, final int dop) throws SQLException {
    	if (getOracleStore().getTableName() == null) {
    		/* not an  application table */
    		return;
    	}
    	final OracleConnection conn = getOracleDB().getConnection();
        log.debug("analyzeApplicationTable: start");
        String analyze_string =null;
        OraclePreparedStatement stmt  = null;
        try{
        	// Named binds map each Java argument to its DBMS_STATS parameter by name, so their
        	// order in the string does not matter.
        	analyze_string =  "BEGIN DBMS_STATS.GATHER_TABLE_STATS(OWNNAME=>:ownname, TABNAME=>:tabname," +
                      "ESTIMATE_PERCENT=> :estimate_percent, METHOD_OPT=> :method_opt, DEGREE=>:degree, CASCADE=>TRUE, NO_INVALIDATE=>FALSE); END;";
        	stmt = (OraclePreparedStatement) conn.prepareCall(analyze_string);
        	stmt.setStringAtName("ownname",OracleUtils.enquoteIdentifier(oracleStore.getOwner(), false));
        	stmt.setStringAtName("tabname",OracleUtils.enquoteIdentifier(oracleStore.getApplicationTableNameOnly(), false));
        	stmt.setFloatAtName("estimate_percent", estimatePercent);
        	stmt.setStringAtName("method_opt",methodOpt);
        	stmt.setIntAtName("degree",dop);
        	stmt.execute();
        } finally {
            try {
            	stmt.close();
            } catch (Exception ex) {
            	log.warn("analyzeApplicationTable: Unable to close statment");
            }
        }
        log.debug("analyzeApplicationTable: done");
    }

    /**
     * Issues <code>SEM_APIS.ANALYZE_MODEL</code> with proper model  name.
     * @param estimatePercent Percentage of rows to estimate.
     * @param methodOpt Collect histogram only on columns that have been used in predicates, for example, default value is "FOR ALL COLUMNS SIZE AUTO"
     *                  Passing null in this parameter will cause code to get stats on entire table
     * @throws SQLException Reflects underlying error.
     */
    public void analyze( final float estimatePercent, final String methodOpt) throws SQLException {
        // Uses a degree of 1, so statistics are gathered without extra parallel processes.
        analyze(estimatePercent, methodOpt, 1);
    }
    
    /**
     * Issues <code>SEM_APIS.ANALYZE_RULES_INDEX</code> with proper model or network name.
     * @param estimatePercent Percentage of rows to estimate.
     * @param methodOpt Collect histogram only on columns that have been used in predicates, for example, default value is "FOR ALL COLUMNS SIZE AUTO"
     *                  Passing null in this parameter will cause code to get stats on entire table
     * @throws SQLException Reflects underlying error.
     */
    public void analyzeInferredGraph( final float estimatePercent, final String methodOpt) throws SQLException {
        analyzeInferredGraph(estimatePercent, methodOpt, 1);
    }
    
    
    /**
     * Issues <code>DBMS_STATS.GATHER_TABLE_STATS</code> on the application table.
     * @param estimatePercent Percentage of rows to estimate.
     * @param methodOpt Collect histogram only on columns that have been used in predicates, for example, default value is "FOR ALL COLUMNS SIZE AUTO"
     *                  Passing null in this parameter will cause code to get stats on entire table
     * @throws SQLException Reflects underlying error.
     */
    public void analyzeApplicationTable( final float estimatePercent, final String methodOpt) throws SQLException {
        analyzeApplicationTable(estimatePercent, methodOpt, 1);
    }
    
    /**
     * Counts the rows of the inference table, named from the network prefix, "rdfi_" and the rule
     * index name. It returns 0 without querying when the handle or the rule index name is missing,
     * and wraps SQL errors in an unchecked OracleRuntimeException.
     */
    public int getInferredGraphSize() {
        int size = 0;
        try {
            if ( oracleDB != null && getRuleIndexName() != null ) {
                List<Map<String, Object>> triples = oracleDB.executeQuery("select count(1) from " + oracleStore.getNetworkPrefix() + "rdfi_" + getRuleIndexName() ); 
                // The count comes back as text under the column label "COUNT(1)" and is parsed to
                // an int.
                size = Integer.parseInt(OracleUtils.getSingleStringFromMap(triples, "COUNT(1)"));
            }
        } catch (SQLException sqle) {
            log.warn("Get inferred graph size exception {}", sqle);
            throw new OracleRuntimeException(sqle);
        }
        return size; 
    }

    private boolean getUseSessionParams() {
        return useSessionParams;
    }
    
    /**
     * Closes this connection's statements without committing, gives the database handle back to
     * the store's pool, then tells the store this connection is gone. The statements are closed
     * before the handle is returned so it goes back without this connection's open statements.
     */
    @Override
    protected void closeInternal() throws SailException {
        log.debug("Close connection ");
        Objects.requireNonNull(oracleStore, "oracleStore Should not be null");
        Objects.requireNonNull(oracleDB, "oracleDB Should not be null");
        closeWithoutCommit();
        try {
            // Any failure while returning the handle is rethrown unchecked, and in that case the
            // store is not notified.
            OracleUtils.returnOracleDBtoPool(oracleStore.getOraclePool(), oracleDB);
        } catch(Exception e) {
            throw  new OracleRuntimeException(e);
        }
        oracleStore.connectionClosed(this);
        log.debug("Connection closed");
    }

    /**
     * Closes the add statement and the two prepared calls. Each close has its own try block, so
     * one failure does not stop the others. refreshStmt and getPListStmt are set to null only when
     * their close succeeded, while addStmt is always set to null.
     */
    private void closeWithoutCommit() {
        log.debug("Close without commit start");
        try {
            if(addStmt != null) {
                log.debug("Close add");
                addStmt.close();
            }
        }catch (SQLException sqle) {
            log.error("Could not close {}", sqle);
        }
        addStmt = null;
        try { 
            closeStatement(refreshStmt);
            refreshStmt = null;
        } catch (SQLException sqle) {
            log.error("Could not close {}", sqle);
        }
        try { 
            closeStatement(getPListStmt);
            getPListStmt = null;
        } catch (SQLException sqle) {
            log.error("Could not close {}", sqle);
        }
        log.debug("Closed without commit");
    }

    /**
     * Skips null and already-closed statements; a failing close is logged and then rethrown to the
     * caller.
     */
    private void closeStatement(OraclePreparedStatement ps) throws SQLException {
        if(ps != null) {
            if(!ps.isClosed()) {
                try {
                    ps.close();
                } catch (SQLException sqle) {
                    log.debug("Issue closing preparedstatement", sqle);
                    throw sqle;
                }
            }
        }
    }

    /**
     * Releases pending add and delete bookkeeping before the query runs, then hands the algebra
     * tree, dataset, bindings and inference flag to the query generator built for this connection.
     */
    @Override
    protected CloseableIteration<? extends BindingSet, QueryEvaluationException> evaluateInternal(TupleExpr te, Dataset ds, BindingSet bs,
            boolean inf) throws SailException {
        log.debug("Evaluating te = {} inf flag {}", te.toString(), Boolean.toString(inf));
        try {
            if (getAddPerformed() ) {
                flushAdd();
            }
        } catch (SQLException sqle) {
            log.error("TupleExpr having trouble flushing add {}", sqle);
            throw new SailException(sqle); 
        }
        // Check if any delete had been made prior, if so, flush them first.
        try {
            if (getDeletePerformed() ) {
                flushDelete();
            }
        } catch (SQLException sqle) {
            log.error("TupleExpr having trouble flushing delete{}",sqle);
            throw new SailException(sqle);
        }
        
        OracleQueryGenerator queryGenerator = OracleQueryGenerator.getInstance(this);   
        return queryGenerator.evaluate(te, ds, bs, inf);
    }

    /**
     * Frees each remove CLOB. If one free fails, the rest of the loop is skipped, but the finally
     * block still empties the list and clears the delete flag.
     */
    private void flushDelete() throws SQLException {
        try {
            for (int idx = 0; idx < clobUsedForRem.size(); idx++){
                Clob clob = clobUsedForRem.get(idx);
                if (clob != null) {
                    clob.free();
                }
            }
        } catch (SQLException e) {
            log.debug("SQLException freeing clob", e);
        } finally {
            clobUsedForRem.clear();
            setDeletePerformed(false);
            log.debug("flushRemove: ends");
        }
    }

    /**
     * The flag setters and getters are synchronized on this connection, so a thread reading a flag
     * sees the latest value written through them.
     */
    private synchronized void setDeletePerformed(boolean b) {
        deletePerformed = b;
    }

    synchronized boolean getDeletePerformed() {
        return deletePerformed;
    }

    private synchronized void setAddPerformed(boolean addPerf) {
        addPerformed = addPerf;
    }

    synchronized boolean getAddPerformed() {
        return addPerformed;
    }

    
    /**
     * Same as flushDelete for the add CLOBs, except that any Exception from freeing is caught
     * here, not only SQLException.
     */
    private void flushAdd() throws SQLException {
        log.debug("Flush add");
        try {    
            for (int idx = 0; idx < clobUsedForAdd.size(); idx++) {
                Clob clob = clobUsedForAdd.get(idx);
                if (clob != null) {
                    clob.free();
                }
            }
        } catch ( Exception e ) {
            log.debug("SQLException freeing clob", e);
        } finally {
            clobUsedForAdd.clear();
            setAddPerformed(false);
        }
        log.debug("Flushed add");
    }

    /**
     * Lists the distinct named graphs by translating a fixed SPARQL query to SQL with the
     * PLUS_RDFT=VC option. The result iterates over the graph resources; it is null if the handle
     * or the translator is missing.
     */
    @Override
    protected CloseableIteration<? extends Resource, SailException> getContextIDsInternal() throws SailException {
        String sparqlQuery = "SELECT DISTINCT ?g WHERE {GRAPH ?g {?s ?p ?o}}";
        String sqlStr = null;
        try {
            // Translation errors are turned into a SailException that carries the SQL error code
            // and message.
            sqlStr = OracleUtils.translateSparqlToSql(sparqlQuery, "PLUS_RDFT=VC ", getOracleDB().getConnection(), getOracleStore());
            sqlStr = OracleUtils.validateSparqlToSqlString(sqlStr);
            log.debug("translateSparqlToSql executed: sqlStr="+sqlStr);
        } catch (SQLException e1) {
            throw new SailException("SQLException error code="+e1.getErrorCode()+" and error message:\n"+e1.getMessage());
        }
        OracleResourceIteration ori = null;
        if (getOracleDB() != null && getTranslator() != null) {
            try {
                ori = new OracleResourceIteration(sqlStr, getOracleDB(), getTranslator(), false);
            } catch (SailException e) {
                throw e;
            }
        }

        return ori;
    }

    /**
     * Builds a SPARQL SELECT that binds ?subject, ?predicate, ?object and ?context, translates it
     * to SQL and returns an iterator over the result set. The contexts argument picks the graphs:
     * null or empty means every graph, a single null means the default graph only, and anything
     * else means the listed graphs. Null subject, predicate or object are left unconstrained.
     */
    @Override
    protected CloseableIteration<? extends Statement, SailException> getStatementsInternal(Resource sub, IRI pred, Value obj, boolean includeInferred,
            Resource... contexts) throws SailException {
        log.debug("Executing getStatements");
        boolean hasContext = false;
        int retrieveGraphs = -1;
        final int RETRIEVE_DEFAULT_GRAPH_ONLY = 0;
        final int RETRIEVE_DEFAULT_AND_ALL_NAMED_GRAPHS = 1;
        final int RETRIEVE_GIVEN_NAMED_GRAPHS_ONLY = 3;
        String targetGraphFlag = "";

        // A null or empty contexts array asks for every graph; GRAPH_MATCH_UNNAMED=T lets the
        // GRAPH ?g pattern also match triples in the default graph.
        if (contexts == null) {
            log.debug("contexts IS NULL: retrieve all statements regardless of context");
            retrieveGraphs = RETRIEVE_DEFAULT_AND_ALL_NAMED_GRAPHS;
            targetGraphFlag = " GRAPH_MATCH_UNNAMED=T ";
        } else if (contexts.length == 0) {
            log.debug("contexts is EMPTY: retrieve all statements regardless of context");
            retrieveGraphs = RETRIEVE_DEFAULT_AND_ALL_NAMED_GRAPHS;
            targetGraphFlag = " GRAPH_MATCH_UNNAMED=T ";
        } else if (contexts.length == 1 && contexts[0] == null) {
            log.debug("contexts[0] IS NULL: retrieve statements that have no associated context");
            retrieveGraphs = RETRIEVE_DEFAULT_GRAPH_ONLY;
            targetGraphFlag = " STRICT_DEFAULT=T ";
        } else {
            log.debug("contexts.length=" + contexts.length+": retrieve statements associated with the specified contexts");
            hasContext = true;
            retrieveGraphs = RETRIEVE_GIVEN_NAMED_GRAPHS_ONLY;
        }

        // Construct SPARQL query 
        StringBuilder query = new StringBuilder();
        StringBuilder filterStmt = new StringBuilder();

        boolean andOpt = false;
        OracleTranslator trans = getTranslator();
        // Each bound term adds an equality test, joined with &&. For example, a subject <a> and an
        // object literal give "FILTER ( ?s = <a> && ?o = <encoded literal>)".
        if (sub != null || pred != null || obj != null) {
            filterStmt.append("FILTER ( ");
            if (sub != null) {
                // Subject and object are encoded with BNODE_ADD_BRACKETS, while the predicate is
                // encoded with ADD_REMOVE.
                filterStmt.append("?s = " + trans.encode(sub, OracleTranslator.BNODE_ADD_BRACKETS));
                andOpt = true;
            }

            if (pred != null) {
                if (andOpt) {
                    filterStmt.append(" && ");
                }
                filterStmt.append("?p = " + trans.encode(pred, OracleTranslator.ADD_REMOVE));
                andOpt = true;
            }

            if (obj != null) {
                if (andOpt) {
                    filterStmt.append(" && ");
                }            
                filterStmt.append("?o = " + trans.encode(obj, OracleTranslator.BNODE_ADD_BRACKETS));
            }
            filterStmt.append(")");
            if (filterStmt.toString().equals("FILTER ( )")) {
                filterStmt.delete(0, filterStmt.length());
            }
        }

        boolean graphMatchUnnamed = false;
        if (!hasContext) {
            if (retrieveGraphs == RETRIEVE_DEFAULT_GRAPH_ONLY) {
                query.append("select (?s as ?subject)  (?p  as ?predicate) (?o as ?object)  (?g  as ?context) where { ?s ?p ?o  "+filterStmt.toString()+"}");
            } else {
                query.append("select (?s as ?subject)  (?p  as ?predicate) (?o as ?object)  (?g  as ?context) where { GRAPH ?g { ?s ?p ?o  "+filterStmt.toString()+"} }");
            }
        } else {
            // Each non-null context becomes a FROM NAMED clause. A null among them sets
            // graphMatchUnnamed instead, so for contexts {<g1>, null} the query has "FROM NAMED
            // <g1>" and the flag " GRAPH_MATCH_UNNAMED=T " is added below.
            StringBuilder contextsSB = new StringBuilder();
            for(int i=0; i < contexts.length; i++) {
                if (contexts[i] != null) {
                    contextsSB.append("FROM NAMED "+trans.encode(contexts[i], OracleTranslator.BNODE_ADD_BRACKETS)+" ");
                } else {
                    if (!graphMatchUnnamed) {
                        graphMatchUnnamed = true;
                    } 
                }
            }
            // In this form the filter follows the graph block instead of sitting inside it.
            query.append("select (?s as ?subject)  (?p  as ?predicate) (?o as ?object)  (?g  as ?context) "+contextsSB.toString()+" where { graph ?g { ?s ?p ?o } "
                    +filterStmt.toString()+"}");
        }

        // The contains check keeps the flag from being appended twice.
        if (graphMatchUnnamed && ! targetGraphFlag.contains(" GRAPH_MATCH_UNNAMED=T ")) { // not graphMatchUnnamed yet
            targetGraphFlag = targetGraphFlag + " GRAPH_MATCH_UNNAMED=T ";
        }

        final String modelName = getModelName();
        // Fails before any SQL is built if the store has no model name.
        OracleUtils.checkforNullandEmptiness( modelName );
        
        log.debug("SPARQL Query string: \n"+query.toString());


        PreparedStatement ps = null;
        try{     
            // PLUS_RDFT=T is combined with the graph flag chosen above; the SQL text that comes
            // back is checked before it is prepared.
            String sqlStr = OracleUtils.translateSparqlToSql(query.toString(), "PLUS_RDFT=T " + targetGraphFlag + " ", getOracleDB().getConnection(), getOracleStore());
            log.debug("translateSparqlToSql executed ");
            sqlStr = OracleUtils.validateSparqlToSqlString(sqlStr);
            ps = getOracleDB().getConnection().prepareStatement(sqlStr);
            ResultSet rs = ps.executeQuery();
            // The iterator takes the open result set; the statement is not closed on this path, so
            // its lifetime follows the iterator.
            OracleStatementIterator osi = new OracleStatementIterator( rs, sub, pred, obj) ;       
            osi.setValueFactory(getValueFactory());
            osi.setQueryFetchSize(Constant.QUERY_FETCH_SIZE);
            osi.setTranslator(trans);
            return (CloseableIteration) osi;

        } catch (SQLException sqle) {
            // Error code 1013 gets an extra debug line of its own; every error is then passed on
            // for common handling.
            if (sqle.getErrorCode() == 1013) {
                log.debug("SQL hit 1013 error");
            }
            log.debug("SQL error: {}, error code {}", sqle.getMessage(), sqle.getErrorCode());
            // The iterator never got the statement, so it is closed here.
            OracleBulkUpdateHandler.quietlyClose(ps);
            try {
                // The shared handler decides how to report the error; if it returns without
                // throwing, this method returns null.
                OracleUtils.processSqlExceptionAfterQueryExecution(this, sqle);
            } catch (SQLException sqle1) {
                throw new SailException(sqle1);
            }
        }
        return null;
    }

    public ValueFactory getValueFactory() {
        return oracleStore.getValueFactory();
    }

    @Override
    protected long sizeInternal(Resource... contexts) throws SailException {
        return sizeHelper(true, contexts);
    }

    /**
     * Counts only asserted triples, while sizeInternal passes true so that inferred triples are
     * counted as well.
     */
    public long assertedSize(Resource... contexts) throws SailException {
        return sizeHelper(false, contexts);
    }
    /**
     * Releases pending bookkeeping, then runs "WITH quads AS <view> select count(1) from ...",
     * with a graph filter when contexts are given. For contexts {null, <g1>, <g2>} the filter is
     * "gid is null or  gid in (res2vid(..., :c1),res2vid(..., :c2))", and :c1 and :c2 are bound to
     * <g1> and <g2>.
     */
    private long sizeHelper(boolean includeInferred, Resource... contexts) throws SailException {
        // release pending add/remove bookkeeping before counting
        try {
            if(getAddPerformed()) {
                flushAdd();
            } 
        } catch (SQLException sqle) {
            log.warn("Get size exception: {}", sqle);
            throw new SailException(sqle);
        } 
        try {
            if(getDeletePerformed()) {
                flushDelete();
            }
        } catch (SQLException sqle) {
            log.warn("Get size exception: {}", sqle);
            throw new SailException(sqle);
        } 
        long size = 0;
        ResultSet rs = null;
        OraclePreparedStatement countStmt = null;
        try {
            final String VIEW_NAME="quads";
            boolean handleNullContext = false;
            boolean handleNonNullContext = false;
            StringBuilder sb = new StringBuilder();
            // The view text comes from the store and depends on includeInferred and the
            // inference-graph-only flag.
            sb.append("WITH quads AS \n").append(buildViewWithInfIfNeeded(includeInferred));
            sb.append("select count(1) from ");
            if (contexts != null && contexts.length > 0) {
                sb.append("(\n");
                sb.append("select sid, pid, cid, gid from ").append(VIEW_NAME).append(" where ");
                // A null context stands for the default graph and matches rows whose gid is null;
                // non-null contexts are matched by value id.
                for(Resource r : contexts) {
                    if (r == null) {
                        handleNullContext = true;
                    } else {
                        handleNonNullContext = true;
                    }
                }
                if(handleNullContext){
                    sb.append("gid is null");
                    if(handleNonNullContext) {
                        sb.append(" or ");
                    }
                } 
                if(handleNonNullContext) {
                    sb.append(" gid in ");
                    sb.append(buildContextsBindVarsClause(contexts));
                }
                sb.append("\n)");
            } else {
                sb.append(VIEW_NAME);
            }

            log.debug("Get size SQL stmt: {}", sb.toString());

            countStmt = (OraclePreparedStatement) getOracleDB().getConnection().prepareStatement(sb.toString());
            // count(1) without GROUP BY always returns exactly one row, so a single next() is
            // enough to read the total.
            if(countStmt != null) {
                if(handleNonNullContext) {
                    bindVarsContext(countStmt,contexts);
                }
                rs = countStmt.executeQuery();
                if(rs != null) {
                    rs.next();
                    size = rs.getLong(1);
                }
            }
        } catch (Exception e) {
            log.warn("Get size exception: {}", e );
            // Any failure, including one while binding, surfaces as a SailException; the finally
            // block still closes whatever was opened.
            throw new SailException(e);
        } finally {
            try {
                // The statement is closed even when binding or executing failed before rs was set.
                OracleUtils.closeResultSetandStatement(rs, countStmt);
            } catch (SQLException sqle) {
                log.debug("Issue closing resultset and statement", sqle);
            }
        }
        return size;
    }

    /**
     * Returns an empty builder when there is no store, which would leave the WITH clause without a
     * view body.
     */
    private StringBuilder buildViewWithInfIfNeeded(boolean b) {
        if (oracleStore != null) {
            return oracleStore.buildViewWithInfIfNeeded(b,getQueryInferenceGraphOnly()); 
        }
        return new StringBuilder();
    }

    public synchronized boolean getQueryInferenceGraphOnly() {
        return queryInferenceGraphOnly;
    }
    
    public synchronized void setQueryInferenceGraphOnly(final boolean inf) {
        log.debug("setQueryInferenceGraphOnly: starts with setting {}",inf?"true":"false");
        queryInferenceGraphOnly = inf;
    }

    /* Builds the parenthesized list of res2vid calls with bind variables :c1, :c2, ...
     * for the non-null contexts, used for the graph id IN clause.
     * @param contexts the contexts being queried
     * @return the SQL fragment, or null if contexts is null
     */
    private StringBuilder buildContextsBindVarsClause(Object[] contexts) 
    {
        if(contexts != null ){
            StringBuilder sb = new StringBuilder ();
            boolean first = true;
            int idx = 1;
            for(Object r : contexts) {
                if (r != null) {
                    if(first) {
                        first = false;
                        sb.append("(");
                    } else {
                        sb.append(",");
                    }
                    // calling vid for named graphs
                    sb.append("sem_apis.res2vid('" + oracleStore.getNetworkPrefix() + "RDF_VALUE$', :c" + idx++ + ")");
                }
            }
            if (!first) {
                sb.append(")");
            }
            return sb;
        }
        return null;
    }

    /**
     * Binds :c1, :c2, ... to the encoded non-null contexts wrapped in angle brackets, in the order
     * buildContextsBindVarsClause numbered them. For contexts {null, <g1>}, it binds c1 to "<" +
     * encoded g1 + ">".
     */
    private void bindVarsContext(OraclePreparedStatement countStmt,
            Resource[] contexts) throws SQLException {
        Objects.requireNonNull(countStmt, "Critical argunment OraclePreparedStatement was null");
        Objects.requireNonNull(contexts, "Critical argument was contexts");
        int idx = 1;
        for(Resource r : contexts) {
            if (r != null && getTranslator() != null ) {
                String val = "<" + getTranslator().encodeContext(r, OracleTranslator.ADD_REMOVE) + ">";
                countStmt.setStringAtName("c" + idx++, val);
                log.debug("Context: c{} set to: {}",idx - 1, val);
            } 
        }
    }


    /**
     * Commits through the base class before the level check, so earlier work is committed even
     * when the requested level is then rejected. Only null, READ_COMMITTED, NONE and
     * READ_UNCOMMITTED are accepted; the others throw. Autocommit is switched on before the base
     * begin.
     */
    @Override
    public void begin(IsolationLevel level) 
            throws UnknownSailTransactionStateException, SailException {
        super.commit();	
        if (level != null) {
            if (level != IsolationLevels.READ_COMMITTED) {
                if(level != IsolationLevels.NONE && level != IsolationLevels.READ_UNCOMMITTED) {
                    throw new UnknownSailTransactionStateException(UNSUPPORTED_ISO_LEVEL_MSG);
                }
            }
        }
        oracleDB.setAutoCommit(true);
        super.begin(level);
    }

    /**
     * Only frees the add and remove CLOBs and clears both flags; the database transaction itself
     * is not committed here.
     */
    @Override
    public void flush() throws SailException {
        try {
            flushAdd();
            flushDelete();
        } catch (SQLException e) {
           throw new SailException(e);
        }
    }

    @Override
    protected void commitInternal() throws SailException {
        log.debug("Commit transaction");
        try {
            // Goes through commitTransaction(true), so a commit can also rebuild the entailment.
            commitTransaction();
        } catch( Exception e ) {
            log.debug("Commit exception: {}",e );
            throw new SailException(e);
        }
    }

    public synchronized void commitTransaction() throws SQLException {
        commitTransaction(true);
    }
                 
    /**
     * Closes the add statement, commits only if the connection is open and autocommit is off, and
     * then turns autocommit back on. With tryInf true, and when the attachment asks for updates on
     * commit, the entailment is rebuilt afterwards; performInference calls this method with false
     * to avoid looping.
     */
    public synchronized void commitTransaction(boolean tryInf) throws  SQLException {
        log.debug("Execute and commit transaction");        
        if( addStmt != null && !addStmt.isClosed()){
            addStmt.close();
        }
        if ( !oracleDB.getConnection().isClosed() && ! oracleDB.getConnection().getAutoCommit()) {
            oracleDB.commitTransaction();
            oracleDB.getConnection().setAutoCommit(true);
        }
        if(tryInf && getAttachment() != null ){
            if ( getAttachment().updateEntailmentWhenCommit() ) {
                performInference();
            }
        }
    }

    public Attachment getAttachment() {
        return oracleStore.getAttachment();
    }

    @Override
    protected void rollbackInternal() throws SailException {
        log.debug("Rolling back transaction");
        try {
            rollbackTransaction();
        } catch( Exception e) {
            log.debug("Rollback error: {}", e);
            throw new SailException(e);
        }
    }

    /**
     * A transaction counts as active only when the connection exists, is open, and has autocommit
     * off; a missing handle or connection means inactive.
     */
    @Override
    public boolean isActive() throws UnknownSailTransactionStateException {
        if(getOracleDB() != null && getOracleDB().getConnection() != null) {
            try {
                if ( getOracleDB().getConnection().isClosed() ) {
                    return false;
                }
                return !getOracleDB().getConnection().getAutoCommit();
            } catch (SQLException e) {
                log.debug("SQLException", e);
                // A failure to read the connection state is reported as an unknown transaction
                // state rather than as inactive.
                throw new  UnknownSailTransactionStateException(e.toString());
            }
        }
        return false;
    }
    
    /**
     * Inserts one triple per target graph through SDO_RDF_TRIPLE_S into the application table or
     * the model's view. It fails with IllegalArgumentException when the store cannot take DML, and
     * on any error it rolls back and rethrows as SailException. The statement is closed in the
     * finally block.
     */
    @Override
    protected void addStatementInternal(Resource subj, IRI pred, Value obj, Resource... contexts) throws SailException {
        log.debug("Executing addStatement");
        OracleConnection conn = getOracleDB().getConnection();
        Objects.requireNonNull(conn, "connection cannot be null");
        OracleTranslator trans = getTranslator();
        Objects.requireNonNull(trans, "Translator cannot be null");
        String encoded = null;
        // A null object, or one whose string value is empty, is sent as two double-quote
        // characters.
        if (obj != null) {
            if( obj.stringValue().isEmpty() ) {
                encoded = "\"\"";
            } else {
                encoded = trans.encode(obj, OracleTranslator.ADD_REMOVE);
                log.debug("Encoded Data: {} Length: {}", encoded, encoded.length());
            }
        } else {
            encoded = "\"\"";
        }
        
        final OracleSailStore store = getOracleStore();
        if( !store.isDmlCapable()) {
            throw new IllegalArgumentException("This OraclSailStore does not allow DML because it is not a single regular RDF model.");
        }
        
        try {
            // The store's network parameters are written into the SQL text after the :o bind,
            // inside the SDO_RDF_TRIPLE_S call.
            String addStmtStr = "INSERT INTO " + (store.getTableName()!=null? getQualTabName() : store.getRdftViewForModel()) + " (" + getQuotedTripleColName() + 
                    ")VALUES(SDO_RDF_TRIPLE_S( "
                + ":m" + 
                ", :s" +
                ", :p" +
                ", :o" +
               store.getNetworkParams(true,false) +
                "))";
            log.debug(addStmtStr);
            addStmt = (OraclePreparedStatement) conn.prepareStatement(addStmtStr);
            Clob clobObj = null;
            // A null or empty subject or predicate leaves its bind unset.
            if (subj != null && !subj.stringValue().isEmpty()) {
                addStmt.setStringAtName("s", trans.encode(subj, OracleTranslator.ADD_REMOVE));
            } 
            if (pred != null && !pred.stringValue().isEmpty()) {
                addStmt.setStringAtName("p", trans.encode(pred, OracleTranslator.ADD_REMOVE));
            }
            if (encoded != null) {
                // literals longer than the SQL VARCHAR limit go in a CLOB
                if (obj instanceof Literal && encoded.length() > Constant.OBJECT_LIMIT) {
                    clobObj = conn.createClob();
                    clobObj.setString(1, encoded);
                    addStmt.setClobAtName("o", clobObj);
                } else {
                    addStmt.setStringAtName("o", encoded);
                }
            }
            // The add flag is set before the inserts run, so it stays set even if one of them
            // fails.
            setAddPerformed(true);
            
            // release pending remove bookkeeping before adding
            if (getDeletePerformed()){
                flushDelete();
            }
            
            // The CLOB must stay alive until the statement has used it, so it is kept in the list
            // and freed by a later flushAdd.
            if (clobObj != null) {
                clobUsedForAdd.add(clobObj);
            }
            // one insert per non-null context, plus one into the default graph for a null context
            if (contexts != null && contexts.length > 0) {
                boolean handleNullContext = false;
                // Repeated null contexts insert into the default graph only once. For {<g1>, null,
                // <g2>, null}, there are three inserts: g1, then g2, then the default graph last.
                for(Resource r : contexts) {
                    if (r == null) {
                        handleNullContext = true;
                    } else { 
                        addStmt.setStringAtName("m",trans.encodeModelGraph(r,getModelName(), OracleTranslator.ADD_REMOVE));
                        addStmt.executeUpdate();
                    } 
                }
                if(handleNullContext) {
                    addStmt.setStringAtName("m", trans.encodeModelGraph(null, getModelName(), OracleTranslator.ADD_REMOVE));
                    addStmt.executeUpdate();
                }
            } else { // no contexts: insert into the default graph
                addStmt.setStringAtName("m", trans.encodeModelGraph(null, getModelName(), OracleTranslator.ADD_REMOVE));
                addStmt.executeUpdate();
            }
        } catch (Exception e) {
            log.error("Could not add statement. Exception is {}", e);
            try{ 
                rollbackTransaction();
            } catch(Exception e1) {
                log.error("Cannot rollback (in addStatement): {}", e1);
            }
            throw new SailException(e);
        } finally {
            if(addStmt != null) {
                try {
                    addStmt.close();
                } catch (SQLException ex) {
                    log.error("Cannot close add statement PreparedStatement");
                }
            }
        }
    }
    
    public void addStatement(UpdateContext op, Resource subj, IRI pred, Value obj, Resource... contexts) throws SailException {
        addStatementInternal(subj ,  pred,  obj,  contexts); 
    }
    
    /**
     * Checks the query text and language, rejects query types other than BOOLEAN, GRAPH and TUPLE
     * (a null type passes), and parses the text into an algebra tree. A RepositoryException is
     * thrown if the parser returns null.
     */
    public Optional<TupleExpr> prepareQuery(QueryLanguage ql, Query.QueryType type, String query, String baseURI) {
        OracleUtils.checkforNullandEmptiness(query);
        OracleUtils.validateQueryLanguage(ql);

        if (type != null) {
            if (type != Query.QueryType.BOOLEAN && type != Query.QueryType.GRAPH && type != Query.QueryType.TUPLE) {
                log.error("Attempted execution of unsupported query type {}",type);
                throw new OracleRuntimeException(UNSUPPORTED_QUERY_TYPE_MSG);
            }
        }
        String modQuery = query;
        // A BASE line is added only when a non-empty base is given and the query has no BASE of
        // its own; base <b> turns "SELECT ..." into "BASE <b>\nSELECT ...".
        if (baseURI != null && !baseURI.isEmpty()) {
            if( !OracleUtils.sparqlContainsBaseDecl(query)) {
                log.debug("Adding BASE declaration to original SPARQL string {}",baseURI);
                modQuery = "BASE <" + baseURI + ">\n" + query;
            }
        }

        final ParsedQuery parsedQuery = parser.parseQuery(modQuery, baseURI);
        if (parsedQuery != null) {
            return Optional.ofNullable(parsedQuery.getTupleExpr());
        } else {
            throw new RepositoryException("ParsedQuery returned as null cannot continue");
        }
    }

    
    @Override
    protected void prepareInternal() throws SailException {
        super.prepareInternal();
    }
    
    /**
     * Rolls back only when autocommit is off, closes the statements, turns autocommit back on and
     * clears both flags. The CLOB lists are left as they are.
     */
    public synchronized void rollbackTransaction() throws  SQLException {
        log.debug("Rollback transaction");
        if ( oracleDB != null && oracleDB.getConnection() != null && !oracleDB.getConnection().getAutoCommit()) {
            oracleDB.rollbackTransaction();
        }
        closeWithoutCommit();
        if(oracleDB != null) {
            oracleDB.setAutoCommit(true); 
        }
        setDeletePerformed(false);
        setAddPerformed(false);
    }
    
    public int getModelID() {
        if(oracleStore != null) {
            return oracleStore.getModelID();
        } 
        throw new SailException("OraclSailConnection has no OracleStore");
    }
    
    public OracleDB getOracleDB() {
        return oracleDB;
    }
    
    public OracleTranslator getTranslator() {
        return oracleStore.getTranslator();
    }
    
    public String getNetworkOwner() {
        return oracleStore.getNetworkOwner();
    }
    
    public String getNetworkName() {
        return oracleStore.getNetworkName();
    }
    
    public String getModelName() {
        return oracleStore.getModelName();
    }
    
    /**
     * Deletes the triples that match the given subject, predicate, object and contexts by
     * comparing value ids. A null or empty term is not used as a condition. It fails with
     * IllegalArgumentException when the store cannot take DML, and on any error it rolls back and
     * rethrows as SailException.
     */
    @Override
    protected void removeStatementsInternal(Resource subj, IRI pred, Value obj,  Resource... contexts) throws SailException {
        final OracleSailStore store = getOracleStore();
        if( !store.isDmlCapable()) {
            throw new IllegalArgumentException("This OraclSailStore does not allow DML because it is not a single regular RDF model.");
        }
        // All four null means clear everything. After removeAll succeeds, control continues into
        // the general DELETE below, which then has no conditions.
        if (subj == null && pred == null && obj == null && contexts == null) {
            log.debug("Remove all data");
            try {
                removeAll();
            } catch( Exception t ) {
                log.error("Could not delete all triples: {}"+ t);
                try {
                    rollbackTransaction();
                } catch( SQLException t1) {
                    log.error("Cannot rollback (in removeStatements): {}"+ t1);
                }
                throw new SailException(t);
            }
        }
        OraclePreparedStatement removeStmt  = null;
        log.debug("Execute removeStatements with triple (modelID={})",
                getModelID());
        try {
            StringBuilder stmt = new StringBuilder();
            
            String tmpSubStr = null;
            String tmpPredStr = null;
            String tmpObjStr = null;
            // "WHERE 1=1" lets every later condition start with "AND", whichever of them are
            // present.
            stmt.append("DELETE FROM " + 
                    (store.getTableName()!=null? getQualTabName() : store.getRdftViewForModel()) +
                    " a WHERE 1=1 ");

            OracleTranslator trans = getTranslator();
            // The translator is shared through the store, so setting the model id here affects
            // every later user of it.
            trans.setModelID(getModelID());
            
            if (subj != null && subj.stringValue().length() > 0) {
                tmpSubStr  = trans.encode(subj, OracleTranslator.ADD_REMOVE);
                if (tmpSubStr != null && tmpSubStr.length() > 0) {
                    stmt.append("AND a."+getOracleStore().getQuotedTripleColName() +
                            ".rdf_s_id=sem_apis.res2vid('" + oracleStore.getNetworkPrefix() + "RDF_VALUE$', :tmpSub) ");
                }
            } 
            if (pred != null && pred.stringValue().length() > 0) {
                tmpPredStr = trans.encode(pred, OracleTranslator.ADD_REMOVE);
                if (tmpPredStr != null && tmpPredStr.length() > 0) {
                    stmt.append("AND a."+getOracleStore().getQuotedTripleColName() +
                            ".rdf_p_id=sem_apis.res2vid('" + oracleStore.getNetworkPrefix() + "RDF_VALUE$', :tmpPred) ");
                }
            }

            String lt = null;
            String lang = null;

            if (obj != null) {
                // A resource object is matched with a single-argument res2vid call; a literal
                // passes its label, datatype and language as separate binds.
                if (obj instanceof Resource) {
                    tmpObjStr = trans.encode(obj, OracleTranslator.ADD_REMOVE);
                    log.debug("Remove Statements :o set to {}", tmpObjStr);
                    stmt.append("AND a."+getOracleStore().getQuotedTripleColName() +
                            ".rdf_c_id=sem_apis.res2vid('" + oracleStore.getNetworkPrefix() + "RDF_VALUE$', :tmpObj) ");
                } else if (obj instanceof Literal) {
                    final Optional<String> emptyLanguage = Optional.empty();
                    Literal lit = (Literal) obj;
                    // The literal label is escaped and wrapped in double quotes; the datatype IRI
                    // and the language are escaped separately.
                    tmpObjStr = "\"" + OracleTranslator.escapeLiteralObjectVal(lit.getLabel(), OracleTranslator.ADD_REMOVE) + "\"";
                    if (lit.getDatatype() != null) {
                        IRI uriDT = lit.getDatatype(); //get DT
                        lt = OracleTranslator.escapeLiteralObjectVal(uriDT.stringValue(), OracleTranslator.ADD_REMOVE);
                        log.debug(":lt set to {}",lt);
                    }
                    if (lit.getLanguage() != emptyLanguage) {
                        lang = OracleTranslator.escapeLiteralObjectVal(lit.getLanguage().get(), OracleTranslator.ADD_REMOVE);
                        log.debug(":lang set to {}",lang);

                    }
                    // literals longer than the SQL VARCHAR limit are passed as CLOB argument
                    if (tmpObjStr.length() <= Constant.OBJECT_LIMIT) {
                        log.debug("Remove Statements :o set to {}", tmpObjStr);
                        stmt.append("AND a."+getOracleStore().getQuotedTripleColName() +
                                ".rdf_c_id=sem_apis.res2vid('" + oracleStore.getNetworkPrefix() + "RDF_VALUE$', :tmpObj, :lt, :lang) ");
                    } else {
                        log.debug("Remove Statements CLOB :o set to {}: \n length {} literal type {} language {}", tmpObjStr, tmpObjStr.length(), lt, lang );
                        stmt.append("AND a."+getOracleStore().getQuotedTripleColName() +
                                ".rdf_c_id=sem_apis.res2vid('" + oracleStore.getNetworkPrefix() + "RDF_VALUE$', null, :lt, :lang, :tmpObj) ");
                    }
                }
            }

            boolean handleNullContext = false;
            boolean handleNonNullContext = false;
            // Computes a graph id from rdf_m_id with a mask and a division; the null-context test
            // below compares it with 0.
            String gidExpr = "BITAND(a."+getOracleStore().getQuotedTripleColName() + ".rdf_m_id,"
                + "79228162514264337589248983040)/4294967296"; 
            // For contexts {null, <g1>} the condition is "AND (<gid> = 0 or <gid> in (res2vid(...,
            // :c1)))".
            if (contexts != null && contexts.length > 0) {
                stmt.append("AND (");
                for(Resource r : contexts) {
                    if (r == null) {
                        handleNullContext = true;
                    } else {
                        handleNonNullContext = true;
                    }
                }
                if(handleNullContext){
                    stmt.append(gidExpr).append(" = 0");
                    if(handleNonNullContext) {
                        stmt.append(" or ");
                    }
                } 
                if(handleNonNullContext) {
                    stmt.append(gidExpr).append(" in ");
                    stmt.append(buildContextsBindVarsClause(contexts));
                }
                stmt.append(")");
            }
            
            log.debug("Remove statements SQL statement: {}",stmt.toString());

            removeStmt = (OraclePreparedStatement) getOracleDB().getConnection().prepareStatement(stmt.toString());
            
            // Binds are set only for the conditions actually written above, so the SQL and its
            // bind names stay in step.
            if (tmpSubStr != null) {
                log.debug("Remove Statements tmpSub set to {}", tmpSubStr);
                removeStmt.setStringAtName("tmpSub", tmpSubStr);
            }
            if (tmpPredStr != null) {
                log.debug("Remove Statements tmpPred set to {}", tmpPredStr);
                removeStmt.setStringAtName("tmpPred", tmpPredStr);
            }
            if (tmpObjStr != null) {
                log.debug("Remove Statements tmpObj set to {}", tmpObjStr);
                removeStmt.setStringAtName("tmpObj", tmpObjStr);
                if (obj instanceof Literal) {
                    log.debug ("tmpObj=" + tmpObjStr + " | lt=" + lt + " | lang=" + lang);
                    removeStmt.setStringAtName("lt", lt);
                    removeStmt.setStringAtName("lang", lang);
                }   
            }
            
            if(handleNonNullContext) { 
                bindVarsContext(removeStmt,contexts);
            }
            
            // release pending add bookkeeping before executing the delete
            if ( getAddPerformed() ) {
                flushAdd();
            }
            if (removeStmt != null) {
                removeStmt.executeUpdate();
                setDeletePerformed(true);
            }
        } catch (Exception t) {
            log.error("Could not delete triple: {}"+ t);
            try {
                rollbackTransaction();
            } catch( SQLException t1) {
                log.error("Cannot rollback (in removeStatements): {}"+ t1);
            }
            throw new SailException(t);
        } finally {
            if (removeStmt != null) {
                try{
                    removeStmt.close();
                } catch (Exception rex) {
                    log.error("Cannot close remove statement (in removeStatements): {}"+ rex);
                }
            }
        }
    }

    public void startUpdate(UpdateContext op) throws SailException {
        //nop    
    }

  
    public void removeStatement(UpdateContext op, Resource subj, IRI pred, Value obj, Resource... contexts) throws SailException {
        removeStatementsInternal(subj, pred, obj, contexts); 
    }

    /**
     * With no contexts, it empties the whole model through removeAll after releasing add CLOBs.
     * Otherwise it goes through removeStatements with only the contexts as a filter. Any failure
     * rolls back and is rethrown as SailException.
     */
    protected void clearInternal(Resource... contexts) throws SailException {
        log.debug("clearInternal: Clear Triples");
        try {
            if (contexts == null || contexts.length == 0) {
                setDeletePerformed(true);
                if (getAddPerformed()) {
                    flushAdd();
                }
                removeAll();
            } else {
                removeStatements(null, null, null, contexts);
            }
        } catch (Exception t ) {
            log.error("Could not delete triple {}"+ t);
            try {
                rollbackTransaction();
            } catch( SQLException t1) {
                log.error("Cannot rollback (in clear): {}"+ t1);
            }
            throw new SailException(t);
        }
    }


    /**
     * Truncates the application table when the store has one, or otherwise calls
     * truncate_sem_model on the model. It then calls commitTransaction(), which may also rebuild
     * the entailment.
     */
    public void removeAll() throws SQLException {
        log.debug("Removing all triples");
        final OracleSailStore store = getOracleStore();
        if( !store.isDmlCapable()) {
            throw new IllegalArgumentException("This OraclSailStore does not allow DML because it is not a single regular RDF model.");
        }
        if (getOracleDB() != null) {
            try {
                if (store.getTableName() != null) {
                    // TRUNCATE TABLE is DDL and ends the current transaction in Oracle, so work
                    // still pending in the same session is committed along with it.
                    getOracleDB().executeUpdate("TRUNCATE TABLE "+getQualTabName());
                } else {
                    final String truncateStmt = "BEGIN sem_apis.truncate_sem_model(?"
                            + store.getNetworkParams(false,false) + "); END;";
                    getOracleDB().executeCall(truncateStmt, store.getModelName());    
                }
                commitTransaction();
            }catch (SQLException se) {
                log.error("error trying to truncate application table", se);
                throw se;
            }
        }
        log.debug("Removed all triples");
    }


    public OracleSailStore getOracleStore() {
        return oracleStore; 
    }
    
    /**
     * Throws a SailException when the store is missing, so the namespace methods below never
     * receive null from it.
     */
    private OracleNamespaceManager getNamespaceManager() {
        if (oracleStore != null) { 
            return oracleStore.getNamespaceManager();
        } 
        log.error("oracleStore was not set");
        throw new SailException("OracleNamespaceManager could not be provided as oracleStore was not set properly"); 
    }
    

    /**
     * Wraps the manager's namespace collection in an iteration; the empty fallback is used only if
     * the manager returns null.
     */
    protected CloseableIteration<? extends Namespace, SailException> getNamespacesInternal()
            throws SailException {
        log.debug("Retriving namespaces");

        OracleNamespaceManager onm = getNamespaceManager();
        if (onm != null) {
            final Collection<Namespace> ns = onm.getNamespaces();
            return new OracleNamespaceIteration(ns.iterator());
        }
        log.debug("namespace manager was empty");
        return new OracleNamespaceIteration(Collections.<Namespace>emptyIterator());
    }

    protected String getNamespaceInternal(String prefix) throws SailException {
        log.debug("Retriving namespaces using prefix: {}", prefix);
        OracleUtils.checkforNull(prefix);
        return getNamespaceManager().getNamespace(prefix);
    }
  

    /**
     * A null prefix is rejected, and the name must be neither null nor empty before the manager
     * stores the mapping.
     */
    protected void setNamespaceInternal(String prefix, String name) throws SailException {
        log.debug("Set namespace with prefix and name");

        OracleUtils.checkforNull(prefix);
        OracleUtils.checkforNullandEmptiness(name);
        getNamespaceManager().setNamespace(prefix, name);
    }

    protected void removeNamespaceInternal(String prefix) throws SailException {
        log.debug("Remove namepsace using prefix: {}", prefix);
        OracleUtils.checkforNull(prefix);
        getNamespaceManager().removeNamespace(prefix);
    }

    protected void clearNamespacesInternal() throws SailException {
        log.debug("Clear all namespaces");
        getNamespaceManager().clearNamespaces();
    }

    public boolean pendingRemovals() {
        return false;
    }

    /**
     * Created on first use and reused after that, so every caller of this connection shares the
     * same handler.
     */
    public OracleBulkUpdateHandler getBulkUpdateHandler() {
        if(bulkHandler == null) {
            bulkHandler = new OracleBulkUpdateHandler(this);
        }
        return bulkHandler;
    }


    /**
     * Turns autocommit off and commits at once, so the new transaction does not include earlier
     * work; a failed commit is only logged. It then rejects unsupported isolation levels and sets
     * the JDBC isolation to READ_COMMITTED for every accepted level.
     */
    @Override
    protected void startTransactionInternal() throws SailException {
        log.debug("Begin transaction");
        OracleConnection oracleConn = null;
        if (getOracleDB() != null) {
            oracleConn = getOracleDB().getConnection();
        }
        if (oracleConn != null) {
            try {
                oracleConn.setAutoCommit(false);
                try {
                    oracleConn.commit();
                } catch( SQLException e ) {
                    log.debug("Commit exception: {}",e );
                }
                if (getTransactionIsolation() != IsolationLevels.READ_COMMITTED) {
                    if(getTransactionIsolation() != IsolationLevels.NONE && getTransactionIsolation() != IsolationLevels.READ_UNCOMMITTED) {
                        throw new UnknownSailTransactionStateException(UNSUPPORTED_ISO_LEVEL_MSG);
                    }
                }
                oracleConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            } catch (SQLException e) {
                throw new SailException(e);
            }
        }
        // Marks the transaction as active in the base class only after the JDBC connection has
        // been configured.
        super.transactionActive();
    }

}
