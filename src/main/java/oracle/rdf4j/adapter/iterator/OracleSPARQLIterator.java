/*
 * Turns each row of a SPARQL result set from the database into an RDF4J binding set. The parent's
 * next calls getValuesFromResultSet to build one Value per projection variable from the row's
 * value, type, datatype, language and CLOB columns. It then passes that array to processValues,
 * which names the values after the variables and merges in preset bindings. The CONSTRUCT flag
 * switches column names to SUBJ, PRED, OBJ and GRAPH and adds a graph variable to both the
 * projection list and the unmapped names. The translator and value factory are read from the
 * parent to build URI, blank node and literal values.
 */
package oracle.rdf4j.adapter.iterator;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.rdf4j.adapter.query.OracleStrUriMap;
import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.impl.ListBindingSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for iterating over query results from an underlying RDF model in the
 * Oracle database (VModels/RDFModels etc...)
 *
 */
public class OracleSPARQLIterator extends OracleSemIterator {

    private static final Logger log = LoggerFactory.getLogger(OracleSPARQLIterator.class);

    /**
     * Preset bindings merged into each row's result; they fill only the names the row leaves
     * unbound.
     */
    BindingSet bs = null;
    private boolean isConstructQuery = false;
    /**
     * Maps a projection variable to a generated variable whose name is the result-set column to
     * read; variables not in the map read the column with their own name.
     */
    Map<Var, Var> originalVarToGenerated = new HashMap<Var, Var>();

    public OracleSPARQLIterator(ResultSet rs) {
        super(rs);
    }

    public OracleSPARQLIterator(ResultSet rs, List<Var> projectionVariables) {
        super(rs, projectionVariables);
    }

    // invoked in the parent
    @Override
    public Object processValues(Value[] nodes) {
        Objects.requireNonNull(nodes, "Critical argument was passed through as null");

        log.debug("Iterator start processing values");
        ArrayList<Value> valueList = new ArrayList<Value>();

        for (Value val : nodes) {
            valueList.add(val);
        }

        // For CONSTRUCT queries, 'graph' is a projection var not returned by iterator.
        // Not ideal, but create here if needbe.
        if (isConstructQuery && !unMappedNames.contains("graph")) {
            unMappedNames.add("graph");
        }
        // Values pair with unMappedNames by position, so that list must follow the same order as
        // the projection list used to fill the array.
        ListBindingSet unmappedBindings = new ListBindingSet(unMappedNames, valueList);

        ArrayList<String> namesLocal = new ArrayList<String>();

        // Names come from the current projection list, which for CONSTRUCT queries already holds
        // the graph variable added while the row was read.
        buildListNamesFromProjVarListNoMap(this.projectionVariablesList, namesLocal);

        // Rebuild the binding set namespaces
        QueryBindingSet qbs = new QueryBindingSet();
        for (String varName : namesLocal) {
            Binding binding = unmappedBindings.getBinding(varName);
            // Names with no binding in the row are left out of the result.
            if (binding != null) {
                log.debug("Add binding to: {}", varName);
                addBindingToVar(binding.getValue(), varName, qbs);
            } else {
                log.debug("No binding value (so skipping) for: {}", varName);
                continue;
            }
        }

        BindingSet bsPre = getBindingSet();

        if (bsPre != null && bsPre.size() > 0) {
            // The row's bindings are copied first, so a preset binding is added only for a name
            // the row left unbound; for example, presets {s=a, p=b} and row {s=c} give {s=c, p=b}.
            QueryBindingSet queryBindingSet = new QueryBindingSet(qbs);

            // Add the preset bindings that are not already bound
            Iterator<Binding> iterator = bsPre.iterator();
            if (iterator != null) {
                Binding b;
                while (iterator.hasNext()) {
                    b = iterator.next();

                    if (!queryBindingSet.hasBinding(b.getName())) {
                        queryBindingSet.addBinding(b);
                    }
                }
            }
            return queryBindingSet;
        } else {
            return qbs;
        }
    }

    /**
     * Sets rather than adds, so a repeated name keeps its last value; the null branch differs from
     * the other only in its log message.
     */
    private static void addBindingToVar(final Value val, String varName, final QueryBindingSet qbs) {
        Objects.requireNonNull(qbs, "Critical argument was passed through as null");
        OracleUtils.checkforNullandEmptiness(varName);

        if (val == null) {
            log.debug("No value. Set to null");
            qbs.setBinding(varName, null);
        } else {
            log.debug("Set binding with value ");
            qbs.setBinding(varName, val);
        }

    }

    public Value[] getValuesFromResultSet() throws SQLException {
        log.debug("Get values from resultset");

        int projVarSize = 0;

        // For CONSTRUCT queries a graph variable is appended once, judged by Var equality, so the
        // array gets a slot for the GRAPH column.
        if (isContructQuery()) {
            // add graph to projection variables list
            Var graph = new Var();
            graph.setName("graph");
            if (this.projectionVariablesList != null && this.projectionVariablesList.contains(graph) == false) {
                this.projectionVariablesList.add(graph);
            }
        }

        if (this.projectionVariablesList != null) {
            projVarSize = this.projectionVariablesList.size();
            Value[] nodes = new Value[projVarSize];
            int i = 0;  // Nodes array index

            if (this.projectionVariablesList != null) {
                for (Var var : this.projectionVariablesList) {
                    String vtype = null;
                    String ltyp = null;
                    String lang = null;
                    Clob clob = null;
                    String val = null;
                    String varName = null;
                    // CONSTRUCT columns are fixed: variables named Subject, Predicate and Object,
                    // in any case, read SUBJ, PRED and OBJ, and every other variable reads GRAPH.
                    if (isConstructQuery) {                     
                        if (var.getName().equalsIgnoreCase("Subject")) {
                            varName = "SUBJ";
                        }else if(var.getName().equalsIgnoreCase("Predicate")) {
                            varName = "PRED";
                        }
                        else if(var.getName().equalsIgnoreCase("Object")) {
                            varName = "OBJ";
                        }
                        else {
                            varName = "GRAPH";
                        }
                    }else {
                        if(originalVarToGenerated.containsKey(var)) {
                            varName = originalVarToGenerated.get(var).getName();
                        }else {
                            varName = var.getName();
                        }
                        
                        
                    }

                    // With a null result set no column is read and every slot stays null.
                    if (this.rs != null) {
                        // Each variable spans several columns sharing its name as prefix; for a
                        // column X the code reads X, X$RDFVTYP, X$RDFLTYP, X$RDFLANG and
                        // X$RDFCLOB.
                        val = this.rs.getString(varName);
                        vtype = this.rs.getString(varName + "$RDFVTYP");
                        ltyp = this.rs.getString(varName + "$RDFLTYP");
                        lang = this.rs.getString(varName + "$RDFLANG");
                        try {
                            clob = this.rs.getClob(varName + "$RDFCLOB");

                            // The value-type column picks the node kind; any other or null type
                            // still fills its slot with null, keeping array positions aligned with
                            // the variables.
                            if ("URI".equals(vtype)) {
                                nodes[i++] = OracleStrUriMap.getInstance().getUri(val, getTranslator());
                            } else if ("BLN".equals(vtype)) {
                                nodes[i++] = OracleUtils.createBNode(val, getTranslator());
                            } else if ("LIT".equals(vtype)) {   
                                nodes[i++] = OracleUtils.createLiteralNode(val, ltyp, lang, clob, getValueFactory());

                            } else {
                                nodes[i++] = null;
                            }
                        } finally {
                            // The CLOB is freed once the node is built, even when building throws,
                            // so the literal must take what it needs from the CLOB before this
                            // point.
                            if (clob != null)
                                clob.free();
                        }
                    }
                }
            }
            return nodes;
        }

        // A null projection list yields null rather than an empty array, and processValues then
        // fails its null check.
        return null;
    }

    public BindingSet getBindingSet() {
        return bs;
    }

    public void setBindingSet(BindingSet bs) {
        this.bs = bs;
    }

    public boolean isContructQuery() {
        return isConstructQuery;
    }

    /**
     * Must be set before rows are read, since it changes column naming and adds the graph
     * variable.
     */
    public void setContructQuery(boolean isContructQuery) {
        this.isConstructQuery = isContructQuery;
    }

    public Map<Var, Var> getOriginalVarToGenerated() {
        return originalVarToGenerated;
    }

    /**
     * Stores the caller's map itself, so later changes made through that reference are seen here.
     */
    public void setOriginalVarToGenerated(Map<Var, Var> originalVarToGenerated) {
        this.originalVarToGenerated = originalVarToGenerated;
    }
}
