/*
 * Wraps an RDF4J parsed ASK query with its original query string and base URI, and passes dataset,
 * expression and string calls to the wrapped object. The constructor is private, so getInstance is
 * the only way to build one, and it checks the inputs first. getTupleExpr hands the wrapped
 * expression, the query string and base URI to an Oracle tuple wrapper tagged ASK, using the unary
 * variant when the root expression is a UnaryTupleOperator.
 */
package oracle.rdf4j.adapter.parser;

import java.util.Objects;

import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.parser.ParsedBooleanQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oracle implementation of ParsedBooleanQuery.
 *
 */
public class OracleParsedBooleanQuery extends ParsedBooleanQuery {

	private final static Logger log = LoggerFactory.getLogger(OracleParsedBooleanQuery.class);
	private String queryStr = null;
	private String baseURI = null;

	public String getQueryStr() {
		return queryStr;
	}

	/**
	 * Wrapped parsed query; every override reads or writes through it rather than through
	 * superclass state.
	 */
	ParsedBooleanQuery ptq;
	/**
	 * internal TupleExpr
	 */
	TupleExpr te = null;

	private OracleParsedBooleanQuery(ParsedBooleanQuery ptq, String queryStr, String baseURI) {
		this.ptq = ptq;
		this.queryStr = queryStr;
		this.baseURI = baseURI;
	}

	public static OracleParsedBooleanQuery getInstance(ParsedBooleanQuery ptq, String queryStr, String baseURI) {
		Objects.requireNonNull(ptq, "ParsedBooleanQuery cannot be null");
		OracleUtils.checkforNullandEmptiness(queryStr);

		log.debug("Create an OracleParsedBooleanQuery instance ");
		return new OracleParsedBooleanQuery(ptq, queryStr, baseURI);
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
		log.debug("OracleParsedBooleanQuery return the original tuple expr");
		// No cache check here: each call builds a fresh wrapper from the wrapped query's current
		// expression, so a change made by setTupleExpr is picked up without resetting te.
		if (ptq.getTupleExpr() instanceof UnaryTupleOperator) {
			log.debug("OracleParsedBooleanQuery use OracleUnaryTupleOperator");
			te = OracleUnaryTupleOperator.getInstance((UnaryTupleOperator)ptq.getTupleExpr(), getQueryStr(), baseURI, OracleTuple.QueryType.ASK);
		} else {
			log.debug("OracleParsedBooleanQuery use OracleTupleExpr");
			te = OracleTupleExpr.getInstance(ptq.getTupleExpr(), getQueryStr(), baseURI, OracleTuple.QueryType.ASK);
		}

		return te;
	}

	@Override
	public void setTupleExpr(TupleExpr te) {
		Objects.requireNonNull(te, "TupleExpr cannot be null");
		ptq.setTupleExpr(te);
	}


	@Override
	public String toString() {
		return ptq.toString();
	}

}
