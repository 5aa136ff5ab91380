/*
 * Adds no behaviour of its own: it is a named subtype of the library's context statement, built
 * from subject, predicate, object and context unchanged.
 */
package oracle.rdf4j.adapter.query;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.ContextStatement;

public class OracleStatement extends ContextStatement
{
  private static final long serialVersionUID = 1L;

  public OracleStatement(Resource subject, IRI predicate, Value object,
    Resource context)
  {
    super(subject, predicate, object, context);
  }
}
