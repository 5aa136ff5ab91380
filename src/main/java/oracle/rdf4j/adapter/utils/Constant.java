package oracle.rdf4j.adapter.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants class, contains all default system settings
 */
public class Constant {
	/**
	 * The default name of the semantic data source
	 */
	public static final String DEFAULT_SEM_DS_NAME = "OracleSemDS";
	/**
	 * The default name of the semantic model
	 */
	public static final String DEFAULT_MODEL_NAME = "OracleModel";
	/**
	 * The default index signature
	 */
	public static final String DEFAULT_INDEX_SIG = "cpso";

	/**
	 * The index value representing if a add-remove operation is performed in a batchUpdate
	 * The actual type must be an Integer, and only non-negative values are valid
	 */
	public static final int ADDREM = 0;
	/**
	 * The index value representing if a select operation is performed in a batchUpdate
	 * The actual type must be an Integer, and only non-negative values are valid
	 */
	public static final int SELECT = 1;
	/**
	 * The index value representing if brackets are to be added to blanknode strings during batchUpdate
	 * The actual type must be an Integer, and only non-negative values are valid
	 */
	public static final int BNODE_ADD_BRACKETS = 2;

	/**
	 * The limit to the amount of characters an object can have
	 */
	public static final int OBJECT_LIMIT = 4000;
	/**
	 * The default fetch size for all queries in RDF4J
	 */
	public static final int QUERY_FETCH_SIZE = 1000;

	/**
	 * Numeric entailment status codes. Each value is distinct and must not collide with the other
	 * integer codes in this class.
	 */
	public static final int INVALID_ENTAILMENT = 8990;
	public static final int NO_SUCH_ENTAILMENT = 8991;
	public static final int VALID_ENTAILMENT = 8988;
	public static final int INCOMPLETE_ENTAILMENT = 8989;
	public static final int NO_RULEBASE = 8992;

	/**
	 * Integer database error codes, kept as plain numbers for comparison.
	 */
	public static final int ORA_INDEX_DOES_NOT_EXIST = 1418;
	public static final int ORA_TABLE_DOES_NOT_EXIST = 942;
	public static final int ORA_NAME_IN_USE_BY_EXISTING_OBJECT = 955;
	public static final int ORA_INVALID_ID = 904;
	public static final int ORA_FEATURE_IS_NOT_ENABLED = 439;

	public static final int OER_RDF_MODEL_DOES_NOT_EXIST = 55300;
	public static final int OER_RDF_RULEBASE_DOES_NOT_EXIST = 55301;
	public static final int OER_RDF_VALID_ENT_DOES_NOT_EXIST = 55340;

	public static final int ORA_VM_USER_NOT_OWNER_OF_MODELS = 55336;
	public static final int ORA_VM_WITH_SAME_NAME_EXISTS = 55337;
	public static final int ORA_VM_WITH_SAME_MODEL_RB_COMB_EXISTS = 55339;

	/**
	 * Default parallel level for the destructive operations and the inserts of a batchUpdate
	 */
	public static final int DEFAULT_UPDATE_PARALLEL = 1;
	/**
	 * Custom property to change the parallel level for the destructive operations and the inserts of a batchUpdate
	 */
	@SuppressWarnings("unused")
	public static final String CUSTOM_UPDATE_PARALLEL = getSystemPropertyInt("oracle.rdf4j.adapter.updateDOP");

	/**
	 * Default dynamic sampling level for the destructive operations and the inserts of a batchUpdate
	 */
	public static final int DEFAULT_UPDATE_DYNAMICSAMPLING = 2;
	/**
	 * Custom property to change the dynamic sampling level for the destructive operations and the inserts of a batchUpdate
	 */
	@SuppressWarnings("unused")
	public static final String CUSTOM_UPDATE_DYNAMICSAMPLING = getSystemPropertyInt("oracle.rdf4j.adapter.dynamicsampling");


	/**
	 * The default compression level for the indexes
	 */
	public static final int DEFAULT_INDEX_COMPRESS = 4;
	/**
	 * Custom property to change the compression level used in creating the indexes.
	 */
	@SuppressWarnings("unused")
	public static final String CUSTOM_INDEX_COMPRESS = getSystemPropertyInt("oracle.rdf4j.adapter.indexcompress");


	/**
	 * Default parallel level for the index creation
	 */
	public static final int DEFAULT_INDEX_PARALLEL = 4;
	/**
	 * Custom property to change the parallel level for the index creation
	 */
	@SuppressWarnings("unused")
	public static final String CUSTOM_INDEX_PARALLEL = getSystemPropertyInt("oracle.rdf4j.adapter.indexDOP");

	/**
	 * Default max parallel level
	 */
	public static final int DEFAULT_MAX_PARALLEL = 128;
	/**
	 * Custom property to change the maximum parallel level for all the parallel statements
	 */
	@SuppressWarnings("unused")
	public static final String CUSTOM_MAX_PARALLEL = getSystemPropertyInt("oracle.rdf4j.adapter.maxDOP");

	/**
	 * The size of one batch in a batchUpdate to the RDFStore when using the writerAddRemove method
	 */
  public static final int DEFAULT_BULK_BATCHSIZE = getBulkBatchSize();

  /**
   * The default size of one batch in a batchUpdate to the RDFStore when using the writerAddRemove method
   */
  public static final int DEFAULT_BULK_BATCHSIZE_IF_NULL = 2000;

  /**
	 * The size of one batch in a batchUpdate to the RDFStore when using the addRemove method
	 * The batchupdate statement only actually executes when the interval is reached,
	 * thus the amount of rows executed in one run of the API may be less if the total amount of rows
	 * is less than the interval.
	 */
	public static final int DEFAULT_BULK_COMMIT_INTERVAL = 100000;

	/**
	 * The database versions supported. The list is read-only, so the supported versions stay fixed
	 * after class initialization.
	 */
	public static final List<String> SUPPORTED_DB_VERSION = Collections.unmodifiableList(Arrays.asList("18", "19", "21", "23"));


	/**
	 * The maximum connection retries for RDF4J adapter
	 */
	public static final int CONN_MAX_RETRIES = 10;
	/**
	 * The interval between each connection retry of the RDF4J adapter
	 */
	public static final long CONN_WAKEUP_INTERVAL = 3000;

	/**
	 * Default auto commit settings
	 */
	public static final boolean DEFAULT_AUTOCOMMIT = true;

  /**
   * Name of the system property that holds the location of the reserved keywords file.
   */
  public static final String SQL_RESERVED_KEYWORDS_PROPERTY = "oracle.rdf4j.reservedKeywordsFile";

  public static final String ARGUMENT_NULL = "Critical argument was passed through as null";
  public static final int MAX_TABLENAME_LENGTH = 100;
  public static final int MAX_COLUMNNAME_LENGTH = 100;
  public static final int MAX_INDEXNAME_LENGTH=100;

  public static final String STORE_NOT_DML_CAPABLE = "This OraclSailStore does not allow DML because it is not a single regular RDF model.";


  public static final String MODEL_TYPE_REGULAR = "M";
  public static final String MODEL_TYPE_VIRTUAL = "V";
  public static final String MODEL_TYPE_RDFCTX = "X";
  public static final String MODEL_TYPE_RDB2RDF = "D";
  public static final String MODEL_TYPE_ENTAILMENT = "E";

  /**
   * Holds four of the five model type codes. MODEL_TYPE_ENTAILMENT is left out, so looking up "E"
   * in this array finds nothing.
   */
  public static final String[] MODEL_TYPES =
      {MODEL_TYPE_REGULAR, MODEL_TYPE_VIRTUAL, MODEL_TYPE_RDFCTX, MODEL_TYPE_RDB2RDF};

  public static final String ERROR_MSG_UNKNOWN_ENTAILMENT_STATUS= "Unrecognized entailment status";

  public static final String ENTAILMENT_STATUS_VALID = "VALID";
  public static final String ENTAILMENT_STATUS_INCOMPLETE = "INCOMPLETE";
  public static final String ENTAILMENT_STATUS_INVALID = "INVALID";

  /**
   * Order is VALID, INCOMPLETE, INVALID; code that relies on an index into this array depends on
   * that order.
   */
  public static final String[] ENTAILMENT_STATUSES = {
      ENTAILMENT_STATUS_VALID,
      ENTAILMENT_STATUS_INCOMPLETE,
    ENTAILMENT_STATUS_INVALID};


	private Constant() {
		// Prevents instantiation
	}

	/**
	 * Reads the batch size property once, while the class initializes. A missing or empty value,
	 * one over 8 characters, or one that is not a number gives 2000; "5000" gives 5000.
	 * DEFAULT_BULK_BATCHSIZE_IF_NULL is declared below its first use here, so it must stay a
	 * compile-time constant or this would read 0.
	 */
	private static int getBulkBatchSize() {
		String size = System.getProperty("oracle.rdf4j.adapter.batchsize");
		// If missing or over 8 characters
		// then return default
		if (size == null ||
				size.isEmpty() ||
				size.length() > 8)
			return DEFAULT_BULK_BATCHSIZE_IF_NULL;
		try {
			return Integer.parseInt(size);
		} catch (NumberFormatException e) {
			return DEFAULT_BULK_BATCHSIZE_IF_NULL;
		}
	}

	/**
	 * Returns the property text itself, not a parsed number. It returns null when the property is
	 * missing, empty or over 3 characters, or when its value exceeds DEFAULT_MAX_PARALLEL. For
	 * example "64" returns "64", while "129", "1000" and text that is not a number return null.
	 * This runs from static initializers, so DEFAULT_MAX_PARALLEL must stay a compile-time constant.
	 */
	private static String getSystemPropertyInt(String propertyName) {
		String value = System.getProperty(propertyName);

		if (value == null ||
				value.isEmpty() ||
				// Not allowed to be more than 3 digits
				value.length() > 3) {
			return null;
		}

		int intSize;
		try {
			intSize = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return null;
		}

		// Only the upper bound is checked, so "0" and "-5" are returned unchanged.
		if ((intSize <= Constant.DEFAULT_MAX_PARALLEL)) {
			return value;
		} else {
			return null;
		}
	}

	private static String getSystemPropertyBoolean(String propertyName) {
		String value = System.getProperty(propertyName);

		if (value == null ||
				value.isEmpty() ||
				// Must be T or F
				!(value.matches("T") || value.matches("F"))) {
			return null;
		}

		return value;
	}
}
