/*
 * Wraps an RDF4J parsed DESCRIBE query with its original query string and base URI. The private
 * constructor leaves validation to getInstance, which rejects a null parsed query and checks the
 * query string. Dataset, expression and string calls pass through to the wrapped query.
 * getTupleExpr turns the wrapped expression into an Oracle tuple wrapper tagged DESCRIBE and
 * caches it.
 */
package oracle.rdf4j.adapter.parser;

import java.util.Objects;

import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.parser.ParsedDescribeQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oracle implementation of ParsedDescribeQuery.
 *
 */
public class OracleParsedDescribeQuery extends ParsedDescribeQuery {

	public String getQueryStr() {
		return queryStr;
	}

	private final static Logger log = LoggerFactory.getLogger(OracleParsedDescribeQuery.class);
	private String queryStr = null;
	/**
	 * Cached wrapper returned by getTupleExpr; null means it must be rebuilt from the wrapped
	 * query's expression.
	 */
	TupleExpr te = null;
	ParsedDescribeQuery ptq;
	private String baseURI = null;

	private OracleParsedDescribeQuery(ParsedDescribeQuery ptq, String queryStr, String baseURI) {
		this.ptq = ptq;
		this.queryStr = queryStr;
		this.baseURI = baseURI;
	}

	public static OracleParsedDescribeQuery getInstance(ParsedDescribeQuery ptq, String queryStr, String baseURI) {
		Objects.requireNonNull(ptq, "ParsedDescribeQuery cannot be null");
		OracleUtils.checkforNullandEmptiness(queryStr);

		log.debug("Create an OracleParsedTupleQuery instance ");
		return new OracleParsedDescribeQuery(ptq, queryStr, baseURI);
	}

	@Override
	public Dataset getDataset() {
		return ptq.getDataset();
	}

	@Override
	public TupleExpr getTupleExpr() {
		log.debug("OracleParsedTupleQuery return the original tuple expr");
		// The wrapper is built once, on the first call, and cached in te. Later calls return that
		// same instance until setTupleExpr gives a new expression.
		if (te == null) {
			// A UnaryTupleOperator root, such as a projection, gets the unary wrapper and any
			// other root gets the generic one; both carry the query string and base URI alongside
			// the expression.
			if (ptq.getTupleExpr() instanceof UnaryTupleOperator) {
				te = OracleUnaryTupleOperator.getInstance((UnaryTupleOperator)ptq.getTupleExpr(), getQueryStr(), baseURI, OracleTuple.QueryType.DESCRIBE);
			} else {
				te = OracleTupleExpr.getInstance(ptq.getTupleExpr(), getQueryStr(), baseURI, OracleTuple.QueryType.DESCRIBE);
			}
		}
		return te;
	}

	@Override
	public void setDataset(Dataset ds) {
		// A null dataset is rejected before it reaches the wrapped query.
		Objects.requireNonNull(ds, "Dataset should not be null");
		ptq.setDataset(ds);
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

}
