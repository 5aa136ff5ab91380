/*
 * Wraps an RDF4J UnaryTupleOperator so that query text, base URI, query type and the other
 * OracleTuple fields ride along with it. Because the wrapper is itself a UnaryTupleOperator, it
 * can sit wherever one is expected. Argument access, binding names, visiting, child replacement,
 * equality and hashing all go to the wrapped operator. getInstance requires a non-null operator
 * and checks the query string, and setQueryStr repeats that check on later changes. Methods not
 * overridden here, such as the parent-node ones, run on the wrapper's own inherited state rather
 * than the wrapped operator's.
 */
package oracle.rdf4j.adapter.parser;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.Var;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleUnaryTupleOperator extends UnaryTupleOperator implements OracleTuple {
  private static final long serialVersionUID = 1L;
  private static final Logger log = LoggerFactory.getLogger(OracleUnaryTupleOperator.class);

  /**
   * The real operator. getArg and setArg read and write this operator's argument, never the
   * argument slot this class inherits.
   */
  private UnaryTupleOperator unaryTupleOperator = null;
  private String queryStr = null;
  private String baseURI = null;
  private QueryType queryType = null;

  private String sqlStr = null;
  private List<Var> topProjectionVariables = null;
  private List<Var> topProjectionVariablesList = null;
  private Map<Var,Var> originalVarToGenerated = null;
  private List<String> bindVarList = null;
  private boolean jdbcBindVarEnabled = false;

  /**
   * The implicit superclass constructor leaves the inherited operator state empty. getInstance
   * checks te and queryStr before this runs, and setQueryStr below checks the string a second
   * time.
   */
  private OracleUnaryTupleOperator(UnaryTupleOperator te, String queryStr, String baseURI, QueryType queryType) {
    log.debug("OracleUnaryTupleOperator: Query String {} Base URI: {}", queryStr, baseURI);
    setUnaryTupleOperator(te);
    setQueryStr(queryStr);
    setBaseURI(baseURI);
    setQueryType(queryType);
  }

  public static OracleUnaryTupleOperator getInstance(UnaryTupleOperator te, String queryStr, String baseURI, QueryType queryType) {
    Objects.requireNonNull(te, "UnaryTupleOperator cannot be null");
    OracleUtils.checkforNullandEmptiness(queryStr);
    return new OracleUnaryTupleOperator(te, queryStr, baseURI, queryType);
  }

  @Override
  public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
    Objects.requireNonNull(visitor, "Critical argument was passed through as null");
    unaryTupleOperator.visit(visitor);
  }

  @Override
  public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
    Objects.requireNonNull(visitor, "Critical argument was passed through as null");
    unaryTupleOperator.visitChildren(visitor);
  }

  /**
   * Returns a clone of the wrapped operator alone, not a new wrapper. The copy therefore is not an
   * OracleUnaryTupleOperator and carries none of the query string, base URI, query type or other
   * OracleTuple fields.
   */
  @Override
  public UnaryTupleOperator clone() {
    return unaryTupleOperator.clone();
  }

  /**
   * equals and hashCode both go to the wrapped operator, which keeps them consistent with each
   * other. Change them together. Two wrappers are equal when their wrapped operators are.
   */
  @Override
  public boolean equals(Object other) {
    return other instanceof OracleUnaryTupleOperator
        && unaryTupleOperator.equals(((OracleUnaryTupleOperator) other).unaryTupleOperator);
  }

  @Override
  public TupleExpr getArg() {
    return unaryTupleOperator.getArg();
  }

  @Override
  public Set<String> getAssuredBindingNames() {
    return unaryTupleOperator.getAssuredBindingNames();
  }

  @Override
  public Set<String> getBindingNames() {
    return unaryTupleOperator.getBindingNames();
  }

  @Override
  public int hashCode() {
    return unaryTupleOperator.hashCode();
  }

  /**
   * Replaces a child inside the wrapped operator. Because getArg reads from that operator,
   * replacing the argument this way shows up through getArg at once.
   */
  @Override
  public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
    Objects.requireNonNull(current, "Critical argument was passed through as null");
    Objects.requireNonNull(replacement, "Critical argument was passed through as null");
    unaryTupleOperator.replaceChildNode(current, replacement);
  }

  /**
   * Changes the wrapped operator's own tree, so any other holder of that operator sees the new
   * argument as well.
   */
  @Override
  public void setArg(TupleExpr arg) {
    Objects.requireNonNull(arg, "Critical argument was passed through as null");
    unaryTupleOperator.setArg(arg);
  }

  public UnaryTupleOperator getUnaryTupleOperator() {
    return unaryTupleOperator;
  }

  /**
   * Also used by the constructor, so this null check guards construction and every later swap of
   * the wrapped operator.
   */
  public void setUnaryTupleOperator(UnaryTupleOperator unaryTupleOperator) {
    Objects.requireNonNull(unaryTupleOperator, "UnaryTupleOperator cannot be null");
    this.unaryTupleOperator = unaryTupleOperator;
  }

  @Override
  public String getQueryStr() {
    return queryStr;
  }

  /**
   * Applies the same check as getInstance, so a query string set later must meet the rule that
   * construction applies. OracleTupleExpr's setter does not do this.
   */
  @Override
  public void setQueryStr(String queryStr) {
    OracleUtils.checkforNullandEmptiness(queryStr);
    this.queryStr = queryStr;
  }

  @Override
  public String getBaseURI() {
    return baseURI;
  }

  @Override
  public void setBaseURI(String baseURI) {
    this.baseURI = baseURI;
  }

  /**
   * No check here or at construction, so a null query type is accepted and getQueryType then
   * returns null.
   */
  public void setQueryType(QueryType queryType) {
    this.queryType = queryType;
  }

  @Override
  public QueryType getQueryType() {
    return queryType;
  }

  /**
   * This and the setters below store their argument as given, null included. These fields start as
   * null or false until they are set.
   */
  @Override
  public void setSqlStr(String sqlStr) {
    this.sqlStr = sqlStr;
  }

  @Override
  public String getSqlStr() {
    return sqlStr;
  }

  @Override
  public void setTopProjectionVariables(List<Var> topProjectionVariables) {
    this.topProjectionVariables = topProjectionVariables;
  }

  @Override
  public List<Var> getTopProjectionVariables() {
    return topProjectionVariables;
  }

  @Override
  public void setTopProjectionVariablesList(List<Var> topProjectionVariablesList) {
    this.topProjectionVariablesList = topProjectionVariablesList;
  }

  @Override
  public List<Var> getTopProjectionVariablesList() {
    return topProjectionVariablesList;
  }

  @Override
  public void setOriginalVarToGenerated(Map<Var,Var> originalVarToGenerated) {
    this.originalVarToGenerated = originalVarToGenerated;
  }

  @Override
  public Map<Var,Var> getOriginalVarToGenerated() {
    return originalVarToGenerated;
  }

  @Override
  public void setBindVarList(List<String> bindVarList) {
    this.bindVarList = bindVarList;
  }

  @Override
  public List<String> getBindVarList() {
    return bindVarList;
  }

  @Override
  public void setJdbcBindVarEnabled(boolean jdbcBindVarEnabled) {
    this.jdbcBindVarEnabled = jdbcBindVarEnabled;
  }

  @Override
  public boolean isJdbcBindVarEnabled() {
    return jdbcBindVarEnabled;
  }
}
