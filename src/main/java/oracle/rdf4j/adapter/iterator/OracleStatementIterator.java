package oracle.rdf4j.adapter.iterator;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import oracle.rdf4j.adapter.query.OracleStatement;
import oracle.rdf4j.adapter.query.OracleStrUriMap;
import oracle.rdf4j.adapter.query.OracleTranslator;
import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.Var;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the functions for constructing and returning {@link
 * Statement} objects.This class provides the iterator class to convert result
 * set to a iteration to return statements.
 *
 */
public class OracleStatementIterator extends OracleSemIterator {
    private static final Logger log = LoggerFactory.getLogger(OracleStatementIterator.class);
    /**
     * Values bound by the caller; a null here means that position is read from the result set for
     * each row.
     */
    Resource subject;
    IRI predicate;
    Value object;
    Resource[] contexts;

    Value[] valueArrayPreviousCall = null;
    private boolean hasContextOnly = false;
    List<ArrayList<Var>> projVars = null;
    private boolean hasSubject = false;
    private boolean hasPredicate = false;
    private boolean hasObject = false;
    private boolean hasContext = false;

    public OracleStatementIterator(ResultSet rs, Resource subject,
            IRI predicate, Value object) {
        super(rs);
        this.subject = subject;
        this.predicate = predicate;
        this.object = object;

        // With nothing bound, the SUBJECT, PREDICATE and OBJECT$RDFTERM columns are read even if
        // the metadata check finds no matching column.
        if (subject == null && predicate == null && object == null) {
            hasContextOnly = true;
        }

    }

    /**
     * Creates statement object from the specified given nodes.
     *
     * @param nodes array of values
     * @return returns a statement object created from the Node array
     */
    @Override
    public Object processValues(Value[] nodes) {
        log.debug("OracleStatementIterator: processNodes: start");
        // A bound value always wins over the row's value. Slots 0 to 3 hold subject, predicate,
        // object and context.
        Resource sub = subject == null ? (Resource) nodes[0] : subject;
        IRI pre = predicate == null ? (IRI) nodes[1] : predicate;
        Value obj = object == null ? nodes[2] : object;
        // Null when the row had no context column or its context was null.
        Resource context = (Resource) nodes[3];
        OracleStatement statement = new OracleStatement(sub, pre, obj, context);
        log.debug("statement is {}", statement.toString());
        return statement;
    }

    /**
     * Collects the values of an RDF quad that are derived from a particular row
     * in a specified reult set.
     *
     * @return Values[] returns an array of nodes that can be parsed and
     * projected
     * @throws SQLException if reading the result set fails
     */
    @Override
    public Value[] getValuesFromResultSet() throws SQLException {
        log.debug("Get values from resultset");
        Value[] nodes = new Value[4];
        // Sets the column flags from the metadata. They are cleared again at the end of this
        // method, so every row repeats the check.
        checkIfColumnExist();
        String context = null;
        String subjectStr = null;
        String predicateStr = null;
        Clob objectClob = null;
        final OracleTranslator translator = getTranslator();
        Objects.requireNonNull(translator,
                "Critical argument was passed through as null");
        if (rs != null) {
            // The object comes from the OBJECT$RDFTERM column as a CLOB, because terms may be
            // longer than a VARCHAR allows.
            if (hasSubject || hasContextOnly) {
                subjectStr = rs.getString("SUBJECT");
            }
            if (hasPredicate || hasContextOnly) {
                predicateStr = rs.getString("PREDICATE");
            }
            if (hasObject || hasContextOnly) {
                objectClob = rs.getClob("OBJECT$RDFTERM");
            }
            if (hasContext) {
                context = rs.getString("Context");
            }
        }

        if (subjectStr != null) {
            // Labels starting with "_:" are blank nodes and are never decoded as IRIs.
            if (subjectStr.startsWith("_:")) {
                nodes[0] = OracleUtils
                        .createBNode(subjectStr, translator);
            } else {
                // decodeURI is used here only as a type check; the IRI actually stored comes from
                // the shared OracleStrUriMap. A term that is not an IRI leaves the slot null.
                if (translator.decodeURI(subjectStr) instanceof IRI) {
                    nodes[0] = OracleStrUriMap.getInstance()
                            .getUri(subjectStr, translator);
                } else {
                    nodes[0] = null;
                }
            }
        }

        if (predicateStr != null) {
            if (translator.decodeURI(predicateStr) instanceof IRI) {
                nodes[1] = OracleStrUriMap.getInstance()
                        .getUri(predicateStr, translator);
            } else {
                nodes[1] = null;
            }
        }

        if (objectClob != null) {

            // CLOB positions start at 1, so this copies the whole value. The length is cast to
            // int, which limits it to Integer.MAX_VALUE characters.
            String objStr = objectClob.getSubString(1, (int) objectClob.length());
            // The literal test comes first, so quoted terms never reach the blank node or IRI
            // branches.
            Literal literal = convertToLiteral(objStr, translator);

            if (literal != null) {
                nodes[2] = literal;
            } else {
                if (objStr.startsWith("_:")) {
                    nodes[2] = OracleUtils
                            .createBNode(objStr, translator);
                } else {
                    if (translator.decodeURI(objStr) instanceof IRI) {
                        nodes[2] = OracleStrUriMap.getInstance()
                                .getUri(objStr, translator);
                    } else {
                        nodes[2] = null;
                    }
                }
            }
        }

        if (context != null) {
            nodes[3] = OracleStrUriMap.getInstance().getUri(context, getTranslator());
        }

        // hasContextOnly is also cleared here, so it only affects the first row; later rows depend
        // on the metadata flags alone.
        hasSubject = false;
        hasPredicate = false;
        hasObject = false;
        hasContextOnly = false;

        // Freed only after its text has been copied into objStr.
        if (objectClob != null) {
            objectClob.free();
        }

        return nodes;
    }

    /**
     * Checks which of the subject, predicate, object and context columns
     * exist in the result set.
     *
     */
    private void checkIfColumnExist() {
        if (rs != null) {
            try {
                ResultSetMetaData rsmd = rs.getMetaData();
                int numberOfColumns = rsmd.getColumnCount();

                for (int i = 1; i <= numberOfColumns; i++) {
                    String colName = rsmd.getColumnName(i);

                    if (colName.equalsIgnoreCase("subject")) {
                        hasSubject = true;
                    } else if (colName.equalsIgnoreCase("predicate")) {
                        hasPredicate = true;
                    } else if (colName.equalsIgnoreCase("object")) {
                        hasObject = true;
                    } else if (colName.equalsIgnoreCase("context")) {
                        hasContext = true;
                    }
                }

            } catch (SQLException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Converts the given string representation of a nquad string into a
     * {@link Literal} object.
     *
     * @param s string representation to be converted into a nquad Object.
     * @param translator translator providing the value factory
     * @return Literal, or null if the string is not a literal
     */
    private Literal convertToLiteral(String s, OracleTranslator translator) {

        if (s == null || s.isEmpty()) {
            return null;
        }

        Literal lit = null;
        // Terms in angle brackets are IRIs, so null is returned for them.
        if(s.startsWith("<") && s.endsWith(">")) { // Enclosed within <..>
            return null;
        }

        // lastIndexOf finds the closing quote, so quotes inside the label do not split it. For
        // "chat"@fr, languageTagPos is 5, the label is "chat" and the tag is "fr".
        int languageTagPos = s.lastIndexOf("\"@");
        int datatypeURIPos = s.lastIndexOf("\"^^");

        ValueFactory vf = translator.getValueFactory();

        // The language form is checked before the datatype form. A term matching neither form and
        // not fully quoted returns null.
        if (languageTagPos != -1) { // Literal with specified language
            int pos = languageTagPos;
            String label = OracleTranslator.unescapeLiteral(s.substring(1, pos));
            lit = vf.createLiteral(label, s.substring(pos + 2, s.length()));
        } else if (datatypeURIPos != -1) { // Literal with datatype URI
            // For "5"^^<...>, pos is 2, the label is "5" and everything from index 5 is decoded as
            // the datatype.
            int pos = datatypeURIPos;
            IRI dataType = translator.decodeURI(
                    s.substring(pos + 3, s.length()));
            String label = OracleTranslator.unescapeLiteral(s.substring(1,pos));
            lit = vf.createLiteral(label, dataType);
        } else if (s.startsWith("\"") && s.endsWith("\"")) {// Literal without datatype or language
            // Removes exactly one quote from each end before unescaping.
            String label = OracleTranslator.unescapeLiteral(s.substring(1, s.length()-1));
            lit = vf.createLiteral(label);
        }

        return lit;
    }
}
