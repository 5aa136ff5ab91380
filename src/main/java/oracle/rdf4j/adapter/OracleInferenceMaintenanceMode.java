/*
 * Represents the inference maintenance mode as one of two shared instances, each tagged with an
 * integer id. convertStringToImm maps the names NO_UPDATE and UPDATE_WHEN_COMMIT to them, and any
 * other text to DEFAULT, which is NO_UPDATE.
 */
package oracle.rdf4j.adapter;

import oracle.rdf4j.adapter.utils.OracleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For specifying what Oracle Inference Engine maintenance mode is
 *
 */
public class OracleInferenceMaintenanceMode {

	private static final Logger log = LoggerFactory.getLogger(OracleInferenceMaintenanceMode.class);

	public static final OracleInferenceMaintenanceMode NO_UPDATE = new OracleInferenceMaintenanceMode(1);

	public static final OracleInferenceMaintenanceMode UPDATE_WHEN_COMMIT = new OracleInferenceMaintenanceMode(4);

	public static final OracleInferenceMaintenanceMode DEFAULT = NO_UPDATE;

	private int id;

	private OracleInferenceMaintenanceMode(int id) {
		this.setId(id);
	}

	public boolean updateWhenCommit() {
		log.debug("Get update When Commit status ");
		// equals is not overridden, so this is an identity test; only the shared
		// UPDATE_WHEN_COMMIT instance returns true.
		return UPDATE_WHEN_COMMIT.equals(this);
	}

	public static OracleInferenceMaintenanceMode convertStringToImm(String imm) {
		OracleUtils.checkforNullandEmptiness(imm);
		// Matching is case-sensitive after trimming, so "update_when_commit" falls through to
		// DEFAULT.
		if (imm.trim().equals("NO_UPDATE")) {
			return NO_UPDATE;
		} else if (imm.trim().equals("UPDATE_WHEN_COMMIT")) {
			return UPDATE_WHEN_COMMIT;
		} else {
			return DEFAULT;
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

}
