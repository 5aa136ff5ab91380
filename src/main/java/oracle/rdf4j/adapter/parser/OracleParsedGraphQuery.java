/*
 * Wraps an RDF4J parsed CONSTRUCT query and keeps the original query string and base URI next to
 * it. Construction goes through getInstance, which only logs; the private constructor does the
 * null check on the parsed query and the query string check. Dataset, namespace and string calls
 * are forwarded to the wrapped query. getTupleExpr builds an Oracle tuple wrapper tagged CONSTRUCT
 * from the wrapped expression and caches it.
 */
package oracle.rdf4j.adapter.parser;

import java.util.Map;
import java.util.Objects;

import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.parser.ParsedGraphQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oracle implementation of ParsedGraphQuery.
 *
 */
public class OracleParsedGraphQuery extends ParsedGraphQuery {

	private final static Logger log = LoggerFactory.getLogger(OracleParsedGraphQuery.class);
	private String queryStr = null;
	private String baseURI = null;

	public String getQueryStr() {
		return queryStr;
	}

	ParsedGraphQuery ptq;
	/**
	 * internal TupleExpr
	 */
	TupleExpr te = null;

	private OracleParsedGraphQuery(ParsedGraphQuery ptq, String queryStr, String baseURI) {
		// Validation sits in the constructor rather than in getInstance, so the inputs are checked
		// on every path to construction before any field is set.
		Objects.requireNonNull(ptq, "ParsedGraphQuery cannot be null");
		OracleUtils.checkforNullandEmptiness(queryStr);
		this.ptq = ptq;
		this.queryStr = queryStr;
		this.baseURI = baseURI;
	}

	public static OracleParsedGraphQuery getInstance(ParsedGraphQuery ptq, String queryStr, String baseURI) {
		log.debug("Create an OracleParsedGraphQuery instance ");
		return new OracleParsedGraphQuery(ptq, queryStr, baseURI);
	}

	@Override
	public Dataset getDataset() {
		return ptq.getDataset();
	}

	@Override
	public void setDataset(Dataset ds) {
		Objects.requireNonNull(ds, "Dataset should not be null");
		ptq.setDataset(ds);
	}

	@Override
	public TupleExpr getTupleExpr() {
		log.debug("OracleParsedGraphQuery return the original tuple expr");
		// The wrapper is built once and cached in te, so later calls return the same instance until
		// setTupleExpr gives a new expression.
		if (te == null) {
			// This graph query always passes CONSTRUCT as the query type; only the shape of the
			// root expression decides between the unary and the generic wrapper.
			if (ptq.getTupleExpr() instanceof UnaryTupleOperator) {
				log.debug("OracleParsedGraphQuery use OracleUnaryTupleOperator");
				te = OracleUnaryTupleOperator.getInstance((UnaryTupleOperator)ptq.getTupleExpr(), getQueryStr(), baseURI, OracleTuple.QueryType.CONSTRUCT);
			} else {
				log.debug("OracleParsedGraphQuery use OracleTupleExpr");
				te = OracleTupleExpr.getInstance(ptq.getTupleExpr(), getQueryStr(), baseURI, OracleTuple.QueryType.CONSTRUCT);
			}
		}
		return te;
	}

	@Override
	public void setTupleExpr(TupleExpr te) {
		Objects.requireNonNull(te, "TupleExpr cannot be null");
		ptq.setTupleExpr(te);
		// The wrapper is rebuilt from the new expression on the next getTupleExpr call.
		this.te = null;
	}


	@Override
	public String toString() {
		return ptq.toString();
	}

	@Override
	public Map<String, String> getQueryNamespaces() {
		return ptq.getQueryNamespaces();
	}
}
