package oracle.rdf4j.adapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.rdf4j.adapter.exception.OracleSailStoreInitException;
import oracle.rdf4j.adapter.model.OracleSemModel;
import oracle.rdf4j.adapter.namespace.OracleNamespaceManager;
import oracle.rdf4j.adapter.query.OracleQueryOptions;
import oracle.rdf4j.adapter.query.OracleTranslator;
import oracle.rdf4j.adapter.utils.Constant;
import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.IsolationLevels;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.sail.SailConnection;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.helpers.AbstractSail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An RDF4J Sail over one model of an Oracle semantic network, with an optional attachment of
 * further models and rulebases. The model is created when it does not exist yet.
 */
public class OracleSailStore extends AbstractSail {
	private static final Logger log = LoggerFactory.getLogger(OracleSailStore.class);
	private static final String QUAD_COLUMNS = "SELECT start_node_id sid, p_value_id pid, canon_end_node_id cid, g_id gid FROM ";

	private final OraclePool oraclePool;
	private final Attachment attachment;
	private final String networkOwner;
	private final String networkName;
	private final OracleSemModel model;
	private final OracleTranslator translator;
	private final OracleNamespaceManager namespaceManager;
	private final OracleIndexManager indexManager;

	public OracleSailStore(OraclePool pool, String modelName) {
		this(pool, modelName, null);
	}

	public OracleSailStore(OraclePool pool, String modelName, Attachment attachment) {
		this(pool, modelName, attachment, null, null);
	}

	/**
	 * @param pool the pool to borrow connections from
	 * @param modelName the model, created when it does not exist
	 * @param attachment further models and rulebases; null for none
	 * @param networkOwner the owner of a named semantic network
	 * @param networkName the name of a named semantic network; null for the MDSYS network
	 */
	public OracleSailStore(OraclePool pool, String modelName, Attachment attachment, String networkOwner, String networkName) {
		Objects.requireNonNull(pool, Constant.ARGUMENT_NULL);
		OracleUtils.checkforNullandEmptiness(modelName);
		this.oraclePool = pool;
		this.attachment = attachment == null ? Attachment.NO_ATTACHMENT : attachment;
		boolean namedNetwork = networkName != null && !networkName.trim().isEmpty();
		this.networkOwner = namedNetwork ? networkOwner.trim().toUpperCase() : null;
		this.networkName = namedNetwork ? networkName.trim().toUpperCase() : null;
		// the isolation levels OracleSailConnection accepts
		setSupportedIsolationLevels(IsolationLevels.NONE, IsolationLevels.READ_UNCOMMITTED, IsolationLevels.READ_COMMITTED);

		String name = modelName.trim().toUpperCase();
		String select = "SELECT OWNER, MODEL_ID, TABLE_NAME, COLUMN_NAME, MODEL_TYPE FROM " + getNetworkPrefix()
				+ "SEM_MODEL$ WHERE MODEL_NAME = ?";
		OracleDB oracleDB = null;
		try {
			oracleDB = pool.getOracleDB();
			List<Map<String, Object>> rows = oracleDB.executeQuery(select, 0, 1, Collections.singletonList(name));
			if (rows.isEmpty()) {
				log.debug("Model {} does not exist, creating it", name);
				oracleDB.executeCall("BEGIN SEM_APIS.CREATE_SEM_MODEL(?, null, null, network_owner=>?, network_name=>?); END;",
						name, this.networkOwner, this.networkName);
				rows = oracleDB.executeQuery(select, 0, 1, Collections.singletonList(name));
			}
			Map<String, Object> row = rows.get(0);
			this.model = new OracleSemModel((String) row.get("OWNER"), (String) row.get("TABLE_NAME"), name,
					(String) row.get("COLUMN_NAME"), (String) row.get("MODEL_TYPE"), ((Number) row.get("MODEL_ID")).intValue());
		} catch (SQLException e) {
			throw new OracleSailStoreInitException("Unable to open model " + name, e);
		} finally {
			OracleUtils.returnOracleDBtoPool(pool, oracleDB);
		}
		this.translator = new OracleTranslator();
		this.translator.setModelID(model.getmodelID());
		this.namespaceManager = new OracleNamespaceManager(this, getNetworkNamePrefix() + name + "_NS");
		this.indexManager = new OracleIndexManager(this);
	}

	@Override
	public OracleSailConnection getConnection() throws SailException {
		return (OracleSailConnection) super.getConnection();
	}

	@Override
	protected SailConnection getConnectionInternal() throws SailException {
		try {
			return new OracleSailConnection(this, oraclePool.getOracleDB());
		} catch (SQLException e) {
			throw new SailException(e);
		}
	}

	/**
	 * Open to this package, where OracleSailConnection reports its close.
	 */
	@Override
	protected void connectionClosed(SailConnection connection) {
		super.connectionClosed(connection);
	}

	/**
	 * Connections give their database handles back when they close; the store holds nothing else.
	 */
	@Override
	protected void shutDownInternal() throws SailException {
		log.debug("Shut down store for model {}", getModelName());
	}

	@Override
	public boolean isWritable() throws SailException {
		return isDmlCapable();
	}

	@Override
	public ValueFactory getValueFactory() {
		return translator.getValueFactory();
	}

	public OraclePool getOraclePool() {
		return oraclePool;
	}

	public String getModelName() {
		return model.getModelName();
	}

	public int getModelID() {
		return model.getmodelID();
	}

	public String getOwner() {
		return model.getOwner();
	}

	public String getQuotedOwner() {
		return "\"" + getOwner() + "\"";
	}

	public String getTableName() {
		return model.getTableName();
	}

	public String getApplicationTableNameOnly() {
		String table = getTableName();
		return table == null ? null : table.substring(table.lastIndexOf('.') + 1);
	}

	public String getQualTabName() {
		return model.getQualTabName();
	}

	public String getQuotedTripleColName() {
		return "\"" + (model.getColumnName() != null ? model.getColumnName() : "TRIPLE") + "\"";
	}

	public String getRdftViewForModel() {
		return getNetworkPrefix() + "RDFT_" + getModelName();
	}

	public boolean isDmlCapable() {
		return Constant.MODEL_TYPE_REGULAR.equals(model.getmodelType());
	}

	public OracleTranslator getTranslator() {
		return translator;
	}

	public OracleNamespaceManager getNamespaceManager() {
		return namespaceManager;
	}

	public OracleIndexManager getIndexManager() {
		return indexManager;
	}

	public Attachment getAttachment() {
		return attachment;
	}

	public String getNetworkOwner() {
		return networkOwner;
	}

	public String getNetworkName() {
		return networkName;
	}

	public String getNetworkPrefix() {
		return OracleUtils.getNetworkPrefix(networkOwner, networkName);
	}

	public String getNetworkNamePrefix() {
		return networkName == null ? "" : networkName + "#";
	}

	/**
	 * The network arguments of a SEM_APIS call: "" for the MDSYS network, otherwise
	 * ", 'OWNER', 'NAME'" (positional) or ", network_owner=>'OWNER', network_name=>'NAME'".
	 */
	public String getNetworkParams(boolean positional, boolean noLeadingComma) {
		if (networkName == null) {
			return "";
		}
		String params = positional ? "'" + networkOwner + "', '" + networkName + "'"
				: "network_owner=>'" + networkOwner + "', network_name=>'" + networkName + "'";
		return noLeadingComma ? params : ", " + params;
	}

	/**
	 * The model, then the attachment's models, each once and quoted: 'M','A1'.
	 */
	public String getModelNameListForQuery() {
		Set<String> names = new LinkedHashSet<>();
		names.add(getModelName());
		names.addAll(Arrays.asList(attachment.getModels()));
		return quotedList(names);
	}

	/**
	 * SEM_RULEBASES('R1','R2'), or null without rulebases.
	 */
	public String getRulebaseNameListForQuery() {
		String[] rulebases = attachment.getRulebases();
		return rulebases.length == 0 ? "null" : "SEM_RULEBASES(" + quotedList(Arrays.asList(rulebases)) + ")";
	}

	private static String quotedList(Iterable<String> names) {
		List<String> quoted = new ArrayList<>();
		for (String n : names) {
			quoted.add("'" + n.replace("'", "''") + "'");
		}
		return String.join(",", quoted);
	}

	public String getRuleIndexName() {
		String entailment = attachment.getEntailmentName();
		return entailment != null && !entailment.isEmpty() ? entailment : getModelName() + "_ENT";
	}

	/**
	 * The entailment status a query accepts beside VALID: INVALID, INCOMPLETE, or null for VALID only.
	 */
	public String getQueryEntailmentStatus() {
		OracleQueryOptions qo = attachment.getQueryOptions();
		if (OracleQueryOptions.ALLOW_QUERY_INVALID.equals(qo) || OracleQueryOptions.ALLOW_QUERY_INVALID_AND_DUP.equals(qo)) {
			return Constant.ENTAILMENT_STATUS_INVALID;
		}
		if (OracleQueryOptions.ALLOW_QUERY_INCOMPLETE.equals(qo) || OracleQueryOptions.ALLOW_QUERY_INCOMPLETE_AND_DUP.equals(qo)) {
			return Constant.ENTAILMENT_STATUS_INCOMPLETE;
		}
		return null;
	}

	/**
	 * The quads of the store's models as (sid, pid, cid, gid), with the entailment's when asked for
	 * and the attachment has rulebases, or the entailment's alone.
	 */
	public StringBuilder buildViewWithInfIfNeeded(boolean includeInferred, boolean inferenceOnly) {
		String np = getNetworkPrefix();
		String inferred = QUAD_COLUMNS + np + "RDFI_" + getRuleIndexName();
		StringBuilder sb = new StringBuilder("(");
		if (inferenceOnly) {
			sb.append(inferred);
		} else {
			sb.append(QUAD_COLUMNS).append(np).append("RDF_LINK$ WHERE model_id IN (SELECT model_id FROM ").append(np)
					.append("SEM_MODEL$ WHERE model_name IN (").append(getModelNameListForQuery()).append("))");
			if (includeInferred && attachment.hasAnyRulebase()) {
				sb.append(" UNION ").append(inferred);
			}
		}
		return sb.append(")");
	}
}
