package oracle.rdf4j.adapter.model;

import oracle.rdf4j.adapter.utils.Constant;
import oracle.rdf4j.adapter.utils.OracleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class provides the functions used for model creation. This class
 *         contains necessary information for the model such as model name,
 *         owner, table and column.
 *
 *
 */

public class OracleSemModel {

    private static final Logger log = LoggerFactory.getLogger(OracleSemModel.class);
    private String tableName = null;
    private String modelName = null;
    private String owner = null;
    private String columnName = null;
    private String modelType = null;
    private int modelID = 0;
    private String qualTableName = null;
    private String qualColumnName = null;

    /**
     * Create a RDF Model Instance
     *
     * @param owner       - owner of the table that will stores the model
     * @param tabName     - table name that will stores the model
     * @param modelName   - model name of the RDF graph
     * @param colName     - column name
     * @param modelType   - must be one of the known model types
     * @param modelID     - positive model id
     */
    public OracleSemModel(String owner, String tabName, String modelName, String colName, String modelType, int modelID) {
        // Owner and model name must be non-empty. Table and column names may be null, in which
        // case their quoted forms stay null.
        OracleUtils.checkforNullandEmptiness(owner);
        OracleUtils.checkforNullandEmptiness(modelName);

        log.debug("Create Oracle sementic model");
        setOwner(owner);
        setTableName(tabName);
        setModelName(modelName);
        setColumnName(colName);

        // The match is exact and case-sensitive against Constant.MODEL_TYPES. A null type matches
        // nothing and is rejected.
        for (String t : Constant.MODEL_TYPES) {
            if (t.equals(modelType)) {
                this.modelType = modelType;
                break;
            }
        }


        if (this.modelType == null) {
            throw new IllegalArgumentException("Unrecognized model type: " + modelType);
        }

        // Zero and negative ids are rejected.
        if (modelID > 0) {
            this.modelID = modelID;
        } else {
            throw new IllegalArgumentException("model id MUST be a positive integer: " + modelID);
        }

        // The quoted names are built only once, here. Later calls to setOwner, setTableName or
        // setColumnName do not change what getQualTabName and getQualColName return.
        try {
            qualTableName = tableName != null ? OracleUtils.enquoteIdentifier(owner, false) + '.' + OracleUtils.enquoteIdentifier(tableName, false) : null;
            qualColumnName = colName != null ? OracleUtils.enquoteIdentifier(columnName, false) : null;
        } catch (Exception ex) {
            // Any quoting failure is rethrown as IllegalArgumentException that keeps only the
            // message.
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Returns the fully qualified and quoted SQL table name containing the
     * graph.
     *
     * @return string containing the SQL table name
     */
    public String getQualTabName() {
        // Null when the model was created without a table name.
        return qualTableName;
    }

    /**
     * Returns the fully qualified and quoted SQL column name
     *
     * @return string containing the fully qualified and quoted SQL column name
     */
    public String getQualColName() {
        return qualColumnName;
    }

    /**
     * Returns model name of this graph
     *
     * @return String - model name of this graph
     */
    public String getModelName() {
        return modelName;
    }

    /**
     * Sets the model name of this graph
     *
     * @param modelName - model name of this graph
     */
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * Retrieve the owner of the table that stores the model
     *
     * @return String - name of the owner
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Sets the owner of the table that stores the model.
     *
     * @param owner - owner of the table that stores the model
     */
    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Returns the table name that contains this model
     *
     * @return String -- table name that contains this model
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * Sets the table name that contains this model.
     *
     * @param tableName - table name that contains this model
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Returns column name.
     *
     * @return String -- column name
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * Sets column name.
     *
     * @param columnName - column name.
     */
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /**
     * Returns model type.
     * @return model type
     */
    public String getmodelType() {
        return modelType;
    }

    /**
     * Retrieve the model id
     * @return model id
     */
    public int getmodelID() {
        return modelID;
    }
}
