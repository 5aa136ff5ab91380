/*
 * Pairs a bound RDF value, turned into its term string once at construction, with a database value
 * id; the query generator binds both into prepared SQL.
 */
package oracle.rdf4j.adapter.query;

import oracle.rdf4j.adapter.utils.RdfUtils;

import org.eclipse.rdf4j.model.Value;

public class OracleBindValueInfo
{
  private final String rdfTerm;
  private final Long valueId;

  public OracleBindValueInfo(Value v, Long valueId) {
    this.rdfTerm = RdfUtils.valueToRdfTermStr(v);
    this.valueId = valueId;
  }


  public String getRdfTerm() {
    return rdfTerm;
  }

  public Long getValueId() {
    return valueId;
  }


  @Override
  public String toString() {
    return "(" + this.rdfTerm + "," + this.valueId + ")";
  }
}
