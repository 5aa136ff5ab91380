/*
 * Wraps an RDF4J TupleExpr so that the query text, base URI and query type travel with the
 * algebra, along with the other OracleTuple fields. Every TupleExpr method delegates to the
 * wrapped expression, so visitors, parent links, child replacement and binding names all act on
 * that expression rather than on this wrapper. Instances come from getInstance, which requires a
 * non-null expression and passes the query string to OracleUtils.checkforNullandEmptiness. The
 * remaining fields start as null or false and are filled in through setters.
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
import org.eclipse.rdf4j.query.algebra.Var;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleTupleExpr implements TupleExpr, OracleTuple {
  private static final long serialVersionUID = 1L;
  private static final Logger log = LoggerFactory.getLogger(OracleTupleExpr.class);

  /**
   * Never null after construction, because the constructor and setTupleExpr both reject null.
   * Every delegating method dereferences it without a check.
   */
  private TupleExpr tupleExpr = null;
  private String queryStr = null;
  private String baseURI = null;
  private QueryType queryType = null;

  private String sqlStr = null;
  private List<Var> topProjectionVariables = null;
  private List<Var> topProjectionVariablesList = null;
  private Map<Var,Var> originalVarToGenerated = null;
  private List<String> bindVarList = null;
  private boolean jdbcBindVarEnabled = false;

  private OracleTupleExpr(TupleExpr te, String queryStr, String baseURI, QueryType queryType) {
    log.debug("OracleTupleExpr : Query String: {} Base URI: {}", queryStr, baseURI);
    Objects.requireNonNull(te, "TupleExpr cannot be null");
    // Only construction checks queryStr. setQueryStr stores any value unchecked, null included.
    OracleUtils.checkforNullandEmptiness(queryStr);
    setTupleExpr(te);
    setQueryStr(queryStr);
    setBaseURI(baseURI);
    setQueryType(queryType);
  }

  public static OracleTupleExpr getInstance(TupleExpr te, String queryStr, String baseURI, QueryType queryType) {
    return new OracleTupleExpr(te, queryStr, baseURI, queryType);
  }

  /**
   * Visiting goes straight to the wrapped expression. The visitor therefore meets that node's own
   * type and never sees this wrapper as a node.
   */
  @Override
  public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
    Objects.requireNonNull(visitor, "Critical argument was passed through as null");
    tupleExpr.visit(visitor);
  }

  @Override
  public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
    Objects.requireNonNull(visitor, "Critical argument was passed through as null");
    tupleExpr.visitChildren(visitor);
  }

  @Override
  public QueryModelNode getParentNode() {
    return tupleExpr.getParentNode();
  }

  /**
   * The parent is stored on the wrapped expression, since this wrapper keeps no parent of its own.
   * getParentNode then reports whatever was set here or on the inner node directly.
   */
  @Override
  public void setParentNode(QueryModelNode parent) {
    Objects.requireNonNull(parent, "Critical argument was passed through as null");
    tupleExpr.setParentNode(parent);
  }

  @Override
  public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
    Objects.requireNonNull(current, "Critical argument was passed through as null");
    Objects.requireNonNull(replacement, "Critical argument was passed through as null");
    tupleExpr.replaceChildNode(current, replacement);
  }

  /**
   * replaceWith runs on the wrapped expression, so it is the inner node that gets swapped out
   * inside its parent's tree.
   */
  @Override
  public void replaceWith(QueryModelNode replacement) {
    Objects.requireNonNull(replacement, "Critical argument was passed through as null");
    tupleExpr.replaceWith(replacement);
  }

  @Override
  public String getSignature() {
    return tupleExpr.getSignature();
  }

  @Override
  public Set<String> getBindingNames() {
    return tupleExpr.getBindingNames();
  }

  @Override
  public Set<String> getAssuredBindingNames() {
    return tupleExpr.getAssuredBindingNames();
  }

  /**
   * Clones the inner expression and wraps the copy with the same query string, base URI and query
   * type. sqlStr, both projection lists, the variable map, the bind list and the JDBC flag are not
   * carried over, so in the copy they start as null or false.
   */
  @Override
  public TupleExpr clone() {
    return getInstance(tupleExpr.clone(),queryStr, baseURI, queryType);
  }

  public TupleExpr getTupleExpr() {
    return tupleExpr;
  }

  public void setTupleExpr(TupleExpr tupleExpr) {
    Objects.requireNonNull(tupleExpr, "TupleExpr cannot be null");
    this.tupleExpr = tupleExpr;
  }

  @Override
  public void setQueryStr(String queryStr) {
    this.queryStr = queryStr;
  }

  @Override
  public String getQueryStr() {
    return queryStr;
  }

  @Override
  public void setBaseURI(String baseURI) {
    this.baseURI = baseURI;
  }

  @Override
  public String getBaseURI() {
    return baseURI;
  }

  /**
   * Neither this setter nor the constructor checks the value, so a null query type is kept and
   * getQueryType returns null.
   */
  public void setQueryType(QueryType queryType) {
    this.queryType = queryType;
  }

  @Override
  public QueryType getQueryType() {
    return queryType;
  }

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
