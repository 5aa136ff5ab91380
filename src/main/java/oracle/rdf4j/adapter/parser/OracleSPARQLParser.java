package oracle.rdf4j.adapter.parser;

import java.util.Objects;

import oracle.rdf4j.adapter.exception.OracleRuntimeException;
import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.parser.ParsedBooleanQuery;
import org.eclipse.rdf4j.query.parser.ParsedDescribeQuery;
import org.eclipse.rdf4j.query.parser.ParsedGraphQuery;
import org.eclipse.rdf4j.query.parser.ParsedQuery;
import org.eclipse.rdf4j.query.parser.ParsedTupleQuery;
import org.eclipse.rdf4j.query.parser.QueryParser;
import org.eclipse.rdf4j.query.parser.sparql.SPARQLParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oracle implementation of SPARQLParser
 *
 */
public class OracleSPARQLParser extends SPARQLParser {

	private final static Logger log = LoggerFactory.getLogger(OracleSPARQLParser.class);
	/**
	 * The parser used
	 */
	QueryParser queryParser = null;

	private String baseURI = null;

	String getBaseURI() {
		return baseURI;
	}

	/**
	 * Create an OracleSPARQLParser
	 * @param qp the QueryParser to use
	 */
	public OracleSPARQLParser(QueryParser qp) {
		Objects.requireNonNull(qp, "QueryParser cannot be null");
		this.queryParser = qp;
	}

	/**
	 * Parses the supplied query to an OracleTupleQuery, OracleBooleanQuery,
	 * OracleGraphQuery or OracleDescribeQuery, depending on the query type.
	 *
	 * @param queryStr
	 *        A query string.
	 * @param baseURI
	 *        The base URI to resolve any relative URIs that are in the
	 *        query against, can be <tt>null</tt> if the query does not
	 *        contain any relative URIs.
	 * @return An OracleTupleQuery, OracleBooleanQuery, OracleGraphQuery or
	 *         OracleDescribeQuery that corresponds with the supplied query.
	 * @throws MalformedQueryException
	 *         If the supplied query is malformed.
	 */
	@Override
	public ParsedQuery parseQuery(String queryStr, String baseURI)
			throws MalformedQueryException
	{
		// Null or empty strings are rejected here, before the inherited SPARQL parser sees them.
		OracleUtils.checkforNullandEmptiness(queryStr);
		// The base URI of the latest call is kept for getBaseURI. It is shared by all calls on
		// this instance.
		this.baseURI = baseURI;
		// The inherited parser decides the query form, and the result is then wrapped with the
		// original string and base URI.
		ParsedQuery pq = super.parseQuery(queryStr, baseURI);
		if (pq instanceof ParsedTupleQuery) {
			log.debug("Using OracleParsedTupleQuery");
			return OracleParsedTupleQuery.getInstance((ParsedTupleQuery)pq, queryStr, baseURI);
		} else if (pq instanceof ParsedBooleanQuery) {
			log.debug("Using OracleParsedBooleanQuery");
			return OracleParsedBooleanQuery.getInstance((ParsedBooleanQuery)pq, queryStr, baseURI);
		} else if (pq instanceof ParsedDescribeQuery) {
			log.debug("Using OracleParsedDescribeQuery");
			return OracleParsedDescribeQuery.getInstance((ParsedDescribeQuery)pq, queryStr, baseURI);
		} else if (pq instanceof ParsedGraphQuery) {
			log.debug("Using OracleParsedGraphQuery");
			return OracleParsedGraphQuery.getInstance((ParsedGraphQuery)pq, queryStr, baseURI);
		} else {
			// Any other ParsedQuery subtype fails with an unchecked OracleRuntimeException, not
			// MalformedQueryException.
			throw new OracleRuntimeException("Unexpected query type: " + pq.getClass());
		}
	}

}
