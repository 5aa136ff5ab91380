/*
 * Declares the contract shared by the parser's wrapper nodes. They keep a SPARQL query's text,
 * base URI and query type beside its algebra, along with slots for a SQL string, two projection
 * variable lists, a map from original to generated variables, a bind-variable list and a JDBC
 * bind-variable flag, each reached through paired accessors.
 */
package oracle.rdf4j.adapter.parser;

import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.query.algebra.Var;

public interface OracleTuple {

  enum QueryType {
    ASK(1), CONSTRUCT(2), DESCRIBE(3), SELECT(4);

    /**
     * The numeric code given to each constant. toString reads it back to choose the keyword.
     */
    private int type;

    /**
     * Maps each constant's code back to its keyword, so ASK(1) prints "ASK" and SELECT(4) prints
     * "SELECT". Each of the four codes has a case, so the result matches the constant's name.
     */
    public String toString() {
      String value = null;
      switch (type) {
        case 1:
          value = "ASK";
          break;
        case 2:
          value = "CONSTRUCT";
          break;
        case 3:
          value = "DESCRIBE";
          break;
        case 4:
          value = "SELECT";
          break;
      }
      return value;
    }

    private QueryType(int type) {
      this.type = type;
    }

  }

  public void setBaseURI(String baseURI);
  public String getBaseURI();
  public void setQueryStr(String queryStr);
  public String getQueryStr();
  public QueryType getQueryType();
  public void setSqlStr(String sqlStr);
  public String getSqlStr();
  public void setTopProjectionVariables(List<Var> topProjectionVariables);
  public List<Var> getTopProjectionVariables();
  public void setTopProjectionVariablesList(List<Var> topProjectionVariablesList);
  public List<Var> getTopProjectionVariablesList();
  public void setOriginalVarToGenerated(Map<Var, Var> originalVarToGenerated);
  public Map<Var,Var> getOriginalVarToGenerated();
  public void setBindVarList(List<String> bindVarList);
  public List<String> getBindVarList();
  public void setJdbcBindVarEnabled(boolean jdbcBindVarEnabled);
  public boolean isJdbcBindVarEnabled();

}
