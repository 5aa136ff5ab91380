/*
 * Adapts an OracleSailConnection to the RDF4J TripleSource contract, so query evaluation can read
 * statements through that connection. createInstance is the only way to build one, and it rejects
 * a null connection or value factory; the setters keep that non-null rule afterwards.
 * getStatements forwards to getFromSail, which asks the connection for matching statements and
 * wraps the SailException-based iteration it gets back. The wrapper reports
 * QueryEvaluationException instead. It holds the underlying iteration, so callers must close it to
 * release that iteration.
 */
package oracle.rdf4j.adapter.parser;

import java.util.Objects;

import oracle.rdf4j.adapter.OracleSailConnection;
import oracle.rdf4j.adapter.exception.OracleRuntimeException;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.sail.SailException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleTripleSource implements TripleSource {
  private static final Logger log = LoggerFactory.getLogger(OracleTripleSource.class);
  private OracleSailConnection osc = null;
  private ValueFactory vf = null;

  private OracleTripleSource(OracleSailConnection osc, ValueFactory vf) {
    Objects.requireNonNull(osc, "OracleSailConnection cannot be null");
    Objects.requireNonNull(vf, "ValueFactory cannot be null");
    setOracleSailConnection(osc);
    setValueFactory(vf);
  }

  @Override
  public CloseableIteration<? extends Statement, QueryEvaluationException> getStatements(Resource subj,
      IRI pred, Value obj, Resource... contexts) throws QueryEvaluationException {
    return getFromSail(subj, pred, obj, contexts);

  }

  /**
   * Failures while opening the iteration, including a null result, surface as
   * OracleRuntimeException. That exception must be unchecked because this method declares nothing.
   * Only failures after the iteration exists become QueryEvaluationException.
   */
  private CloseableIteration<? extends Statement, QueryEvaluationException> getFromSail(Resource subj,
      IRI pred, Value obj, Resource... contexts) {
    final CloseableIteration<? extends Statement, SailException> iter;
    try {
      // The true argument asks for inferred statements as well as explicit ones. An empty contexts
      // array puts no limit on the graph, following the usual RDF4J convention.
      iter = osc.getStatements(subj, pred, obj, true, contexts);
      if (iter == null) {
        log.warn("Iteration returned was null");
        throw new OracleRuntimeException("Iteration returned was null");
      }
    } catch (Exception ex) {
      log.warn("Get from Sail excception: {}", ex);
      throw new OracleRuntimeException(ex);
    }
    // Each method forwards to iter and rewraps any exception, runtime ones included, as
    // QueryEvaluationException, so callers handle a single exception type. close must still be
    // called, or the underlying iteration stays open.
    return new CloseableIteration<Statement, QueryEvaluationException>() {

      @Override
      public boolean hasNext() throws QueryEvaluationException {
        try {
          return iter.hasNext();
        } catch (Exception ex) {
          throw new QueryEvaluationException(ex);
        }
      }

      @Override
      public Statement next() throws QueryEvaluationException {
        try {
          return iter.next();
        } catch (Exception ex) {
          throw new QueryEvaluationException(ex);
        }
      }

      @Override
      public void remove() throws QueryEvaluationException {
        try {
          iter.remove();
        } catch (Exception ex) {
          throw new QueryEvaluationException(ex);
        }

      }

      @Override
      public void close() throws QueryEvaluationException {
        try {
          iter.close();
        } catch (Exception ex) {
          throw new QueryEvaluationException(ex);
        }

      }
    };

  }

  public static TripleSource createInstance(OracleSailConnection osc, ValueFactory vf) {
    return new OracleTripleSource(osc, vf);
  }

  public OracleSailConnection getOracleSailConnection() {
    return osc;
  }

  public void setOracleSailConnection(OracleSailConnection osc) {
    Objects.requireNonNull(osc, "OracleSailConnection cannot be null");
    this.osc = osc;
  }

  public ValueFactory getValueFactory() {
    return vf;
  }

  /**
   * The value factory is kept only to be handed back through getValueFactory. getStatements never
   * uses it.
   */
  public void setValueFactory(ValueFactory vf) {
    Objects.requireNonNull(vf, "ValueFactory cannot be null");
    this.vf = vf;
  }


}
