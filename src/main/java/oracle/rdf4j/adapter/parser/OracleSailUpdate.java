/*
 * Runs a SPARQL update against the store behind an OracleSailConnection by calling
 * sem_apis.update_model in an anonymous PL/SQL block. execute first refuses a separately set
 * dataset and stores that cannot take DML. It then builds the option string and the placeholders
 * for models, rulebases and entailment status from the store's attachment, and binds values in
 * that same order. On a lexical error the statement runs once more with single quotes in the
 * update turned into double quotes.
 */
package oracle.rdf4j.adapter.parser;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Objects;

import oracle.rdf4j.adapter.Attachment;
import oracle.rdf4j.adapter.OracleSailConnection;
import oracle.rdf4j.adapter.OracleSailStore;
import oracle.rdf4j.adapter.exception.OracleRuntimeException;
import oracle.rdf4j.adapter.utils.Constant;
import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.query.UpdateExecutionException;
import org.eclipse.rdf4j.query.impl.AbstractParserUpdate;
import org.eclipse.rdf4j.query.parser.ParsedUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An update operation on an {@link OracleSailConnection}.
 *
 */
public class OracleSailUpdate extends AbstractParserUpdate {

	private final static Logger log = LoggerFactory.getLogger(OracleSailUpdate.class);
	/**
	 * Message of the exception thrown when a dataset is set on this update object rather than
	 * inside the update string.
	 */
	private static final String UNSUPPORTED_DATASET_MSG = "Dataset specification outside of SPARQL update string is not supported";

	private OracleSailConnection osc = null;
	private String sparqlUpdateStmt = null;

	/**
	 * Creates an OracleSailUpdate for an {@link OracleSailConnection}.
	 *
	 * @param parsedUpdate The ParsedUpdate.
	 * @param osc The osc to use for execution.
	 * @param updateStatement The SPARQL update string.
	 */
	public OracleSailUpdate(ParsedUpdate parsedUpdate, OracleSailConnection osc, String updateStatement) {
		super(parsedUpdate);
		Objects.requireNonNull(parsedUpdate, "ParsedUpdate cannot be null");
		Objects.requireNonNull(osc, "OracleSailConnection cannot be null");
		OracleUtils.checkforNullandEmptiness(updateStatement);
		this.osc = osc;
		this.sparqlUpdateStmt = updateStatement;
	}

	/**
	 * Executes the update operation on the osc.
	 *
	 * @throws UpdateExecutionException
	 *             If the update could not be executed.
	 */
	@Override
	public void execute()
			throws UpdateExecutionException {
		// TODO: what happens if autocommit is on?
		if (getDataset() != null) {
			// TODO output a warning instead?
			log.error("Unsupported Dataset specification attempted");
			throw new OracleRuntimeException(UNSUPPORTED_DATASET_MSG);
		}

		OracleSailStore store = osc.getOracleStore();

		// A store that cannot take DML is rejected before any statement is prepared, so nothing
		// reaches the database.
		if (!store.isDmlCapable()) {
			throw new IllegalArgumentException(
					"This OraclSailStore does not allow DML because it is not a single regular RDF model.");
		}

		// AUTOCOMMIT is F when osc.isActive() is true and T otherwise; with parallel 4 and
		// sampling 6 inside an active transaction the result is AUTOCOMMIT=F PARALLEL(4)
		// DYNAMIC_SAMPLING(6) CLOB_UPDATE_SUPPORT=T.
		StringBuilder options = new StringBuilder();
		options.append("AUTOCOMMIT=");
		options.append(osc.isActive() ? "F" : "T");

		options.append(" PARALLEL(");
		// A custom value is used only when it is non-null and non-empty; otherwise the default
		// constant applies.
		options.append(Constant.CUSTOM_UPDATE_PARALLEL != null && !Constant.CUSTOM_UPDATE_PARALLEL.isEmpty() ? Constant.CUSTOM_UPDATE_PARALLEL : Constant.DEFAULT_UPDATE_PARALLEL);
		options.append(")");

		options.append(" DYNAMIC_SAMPLING(");
		options.append(Constant.CUSTOM_UPDATE_DYNAMICSAMPLING != null && !Constant.CUSTOM_UPDATE_DYNAMICSAMPLING.isEmpty() ? Constant.CUSTOM_UPDATE_DYNAMICSAMPLING : Constant.DEFAULT_UPDATE_DYNAMICSAMPLING);
		options.append(")");

		// Enable support of input CLOBs in sem_apis.update_model
		options.append(" CLOB_UPDATE_SUPPORT=T");

		String updateModelOptions = "";
		String matchOptions = "";
		// Oracle specific PREFIX declarations ORACLE_SEM_SM_NS and ORACLE_SEM_UM_NS,
		// if provided, supply the match options and the update model options
		if (sparqlUpdateStmt.contains("ORACLE_SEM_SM_NS") || sparqlUpdateStmt.contains("ORACLE_SEM_UM_NS")) {
			matchOptions = matchOptions + OracleUtils.genOptionsStringFromOraPrefix(sparqlUpdateStmt, "ORACLE_SEM_SM_NS");
			log.debug("matchOptions=[" + matchOptions + "]");
			updateModelOptions = updateModelOptions + OracleUtils.genOptionsStringFromOraPrefix(sparqlUpdateStmt, "ORACLE_SEM_UM_NS");
			log.debug("updateModelOptions=[" + updateModelOptions + "]");
		}

		// required update model options override defaults
		if (updateModelOptions != null && updateModelOptions.length() > 0) {
			// Options from ORACLE_SEM_UM_NS replace the whole default string, AUTOCOMMIT and
			// CLOB_UPDATE_SUPPORT included, rather than being appended to it.
			options = new StringBuilder(updateModelOptions);
		}

		Attachment attachment = store.getAttachment();
		String firstModel = store.getModelName();

		// auto set multi-model options
		int modelCount = 1;
		// Without an attachment the model list has one placeholder for the store's model and no
		// rulebase or entailment placeholder, and the empty arrays mean the later bind loops bind
		// nothing.
		String modelBinds = "?";
		String[] models = new String[0];
		String rulebaseBinds = "null";
		int rulebaseCount = 0;
		String[] rulebases = new String[0];
		String queryEntailmentStatusBind = "null";
		String queryEntailmentStatus = null;

		if (attachment != null) {
			models = attachment.getModels();
			modelCount += models.length;
			// One extra placeholder per attached model: two attached models give a modelCount of 3
			// and modelBinds of ?,?,?.
			for (int m = 1; m < modelCount; m++) {
				modelBinds += ",?";
			}

			rulebases = attachment.getRulebases();
			rulebaseCount += rulebases.length;
			if (rulebaseCount > 0) {
				// Three rulebases give sem_rulebases(?,?,?); with none, the SQL literal null stays
				// in place.
				rulebaseBinds = "sem_rulebases(?";
				for (int r = 1; r < rulebaseCount; r++) {
					rulebaseBinds += ",?";
				}
				rulebaseBinds += ")";
			}

			// The placeholder and the value are set together, so queryEntailmentStatus is non-null
			// exactly when the call has a placeholder for it.
			if (store.getQueryEntailmentStatus() != null) {
				queryEntailmentStatusBind = "?";
				queryEntailmentStatus = store.getQueryEntailmentStatus();
			}
		}

		String networkParams = store.getNetworkParams(true, false);

		// Placeholder order is target model, update string, the sem_models list, any rulebases and
		// entailment status, match options, then options; networkParams is appended as text after
		// them.
		String updateStmt = "begin " +
				"sem_apis.update_model(?, ?, "
				+ "sem_models(" + modelBinds + "),"
				+ rulebaseBinds + "," + queryEntailmentStatusBind
				+ ",?,?" + networkParams + "); end;";

		log.debug("execute update sparql: {}", sparqlUpdateStmt);
		log.debug("execute update updateStmt: {}", updateStmt);

		CallableStatement ocs = null;
		Clob sparqlClob = null;
		Clob sparqlClob2 = null;
		try {
			int bindNum = 1;
			ocs = osc.getOracleDB().getConnection().prepareCall(updateStmt);
			ocs.setString(bindNum++, osc.getModelName());
			// An update longer than 4000 characters is bound as a CLOB created on the same
			// connection; a shorter one is bound as a plain string.
			if (sparqlUpdateStmt.length() > 4000) {
				log.debug("using CLOB SPARQL string");
				sparqlClob = osc.getOracleDB().getConnection().createClob();
				sparqlClob.setString(1, sparqlUpdateStmt);
				ocs.setClob(bindNum++, sparqlClob);
			} else {
				log.debug("using non-CLOB SPARQL string");
				ocs.setString(bindNum++, sparqlUpdateStmt);
			}
			ocs.setString(bindNum++, firstModel);
			for (String modelFromAttachment : models) {
				ocs.setString(bindNum++, modelFromAttachment);
			}

			for (int r = 0; r < rulebaseCount; r++) {
				ocs.setString(bindNum++, rulebases[r]);
			}
			if (queryEntailmentStatus != null) {
				ocs.setString(bindNum++, queryEntailmentStatus);
			}
			ocs.setString(bindNum++, matchOptions);
			ocs.setString(bindNum++, options.toString());
			ocs.execute();
			log.debug("sem_apis.update_model call executed in first attempt");
		} catch (SQLException ex) {
			// check if lexical error, then retry
			if (ex.getMessage().contains("Lexical error")) {
				log.debug("sem_apis.update_model call failed in first attempt with parse error ... retrying with double quote", ex);
				// retry with single quotes replaced by double quotes
				try {
					// ocs is null when prepareCall itself failed, so there is no statement to
					// rebind and the original exception is rethrown.
					if (ocs == null) {
						log.warn("Unable to execute sem_apis.update_model call in second attempt: ocs object is null");
						throw ex;
					}
					if (sparqlUpdateStmt.length() > 4000) {
						log.debug("using CLOB SPARQL string");
						sparqlClob2 = osc.getOracleDB().getConnection().createClob();
						sparqlClob2.setString(1, sparqlUpdateStmt.replace('\'', '"'));
						// Only parameter 2, the update string, is rebound; all other values bound
						// in the first attempt stay on the statement.
						ocs.setClob(2, sparqlClob2);
					} else {
						log.debug("using non-CLOB SPARQL string");
						ocs.setString(2, sparqlUpdateStmt.replace('\'', '"'));
					}
					ocs.execute();
					log.debug("sem_apis.update_model call executed in second attempt");
				} catch (SQLException ex2) {
					log.debug("sem_apis.update_model call failed in second attempt", ex2);
					throw new OracleRuntimeException(ex2);
				} finally {
					// The retry CLOB is freed here whatever the outcome; the first CLOB and the
					// statement are released in the outer finally.
					if (sparqlClob2 != null) {
						try {
							sparqlClob2.free();
						} catch (SQLException sqle) {
							log.debug("exception freeing sparqlClob2 in execute update", sqle);
						}
					}
				}
			} else {
				log.debug("sem_apis.update_model call failed in first attempt with unexpected error ... giving up", ex);
				throw new OracleRuntimeException(ex);
			}
		} finally {
			// Failures on close and free are only logged, so they cannot replace an exception that
			// is already being thrown.
			if (ocs != null) {
				try {
					ocs.close();
				} catch (SQLException sqle) {
					log.debug("exception closing callable statment in execute update", sqle);
				}
			}
			if (sparqlClob != null) {
				try {
					sparqlClob.free();
				} catch (SQLException sqle) {
					log.debug("exception freeing sparqlClob in execute update", sqle);
				}
			}
		}
	}

}
