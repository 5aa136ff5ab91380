/*
 * Runs SPARQL through the adapter against a live database, each test on its own database with
 * model M seeded by addPeople's three statements. The rows helper flattens results into RDF4J's
 * string forms, so the expected values are written that way. The tests cover ordering, SQL
 * keywords used as variable names, bindings, JDBC bind variables, ASK and CONSTRUCT, the refusal
 * of DESCRIBE, direct evaluation on the sail connection, and the per-model cache of translated
 * SQL.
 */
package oracle.rdf4j.adapter;

import static oracle.rdf4j.adapter.Repos.VF;
import static oracle.rdf4j.adapter.Repos.iri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.rdf4j.adapter.cache.ModelCacheElement;
import oracle.rdf4j.adapter.cache.ModelCacheMap;
import oracle.rdf4j.adapter.parser.OracleSPARQLParser;
import oracle.rdf4j.adapter.parser.OracleTripleSource;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.eclipse.rdf4j.query.parser.sparql.SPARQLParser;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.Test;

class QueryTest {

	/**
	 * Each row becomes the named variables' values joined by single spaces. String.valueOf turns
	 * an unbound value into the text null, and the result is closed after the last row.
	 */
	private static List<String> rows(TupleQuery query, String... names) {
		List<String> rows = new ArrayList<>();
		try (TupleQueryResult result = query.evaluate()) {
			for (BindingSet row : result) {
				List<String> values = new ArrayList<>();
				for (String name : names) {
					values.add(String.valueOf(row.getValue(name)));
				}
				rows.add(String.join(" ", values));
			}
		}
		return rows;
	}

	private static void addPeople(RepositoryConnection conn) {
		conn.add(iri("bob"), iri("age"), VF.createLiteral("42", XSD.INTEGER));
		conn.add(iri("alice"), iri("name"), VF.createLiteral("Alice", "en"));
		conn.add(iri("alice"), iri("knows"), iri("bob"));
	}

	@Test
	void selectReturnsTheAddedValuesInOrder() {
		OracleRepository repository = Repos.open("select", "M");
		try (RepositoryConnection conn = repository.getConnection()) {
			addPeople(conn);
			// Sorting by subject then predicate puts alice's knows before her name, and both
			// before bob's age.
			assertEquals(List.of(
					"http://example.org/alice http://example.org/knows http://example.org/bob",
					"http://example.org/alice http://example.org/name \"Alice\"@en",
					"http://example.org/bob http://example.org/age \"42\"^^<http://www.w3.org/2001/XMLSchema#integer>"),
					rows(conn.prepareTupleQuery("SELECT ?s ?p ?o WHERE { ?s ?p ?o } ORDER BY ?s ?p"), "s", "p", "o"));
			// Sorted descending by subject, bob comes first, and LIMIT 1 keeps only that row.
			assertEquals(List.of("http://example.org/bob"), rows(conn.prepareTupleQuery("SELECT ?s WHERE { ?s ?p ?o } ORDER BY DESC(?s) LIMIT 1"), "s"));
		} finally {
			repository.shutDown();
		}
	}

	@Test
	void reservedWordsBindingsAndJdbcBindValuesAnswer() {
		OracleRepository repository = Repos.open("bindings", "M");
		try (RepositoryConnection conn = repository.getConnection()) {
			addPeople(conn);
			// ORDER and DATE are SQL keywords, yet as variable names they still return bob's age
			// statement.
			assertEquals(List.of("http://example.org/age \"42\"^^<http://www.w3.org/2001/XMLSchema#integer>"),
					rows(conn.prepareTupleQuery("SELECT ?order ?date WHERE { <http://example.org/bob> ?order ?date }"), "order", "date"));

			TupleQuery bound = conn.prepareTupleQuery("SELECT ?p ?o WHERE { ?s ?p ?o } ORDER BY ?p");
			// Binding s limits the pattern to alice's two statements, and clearBindings below
			// brings back all three.
			bound.setBinding("s", iri("alice"));
			assertEquals(List.of("http://example.org/knows http://example.org/bob", "http://example.org/name \"Alice\"@en"), rows(bound, "p", "o"));
			bound.clearBindings();
			assertEquals(3, rows(bound, "p").size());
			assertEquals(List.of("http://example.org/age \"42\"^^<http://www.w3.org/2001/XMLSchema#integer>"),
					rows(conn.prepareTupleQuery("SELECT ?order ?orderValue WHERE { <http://example.org/bob> ?order ?orderValue }"), "order", "orderValue"));
			TupleQuery reserved = conn.prepareTupleQuery("SELECT ?s ?date WHERE { ?s ?p ?date}");
			// Binding the keyword-named variable date to "Alice"@en selects alice as the subject.
			reserved.setBinding("date", VF.createLiteral("Alice", "en"));
			assertEquals(List.of("http://example.org/alice"), rows(reserved, "s"));

			// The ORACLE_SEM_SM_NS prefix carries the USE_BIND_VAR=JDBC option, and the BIND of an
			// empty string marks ?s as the placeholder filled by setBinding on each run.
			TupleQuery jdbc = conn.prepareTupleQuery("PREFIX ORACLE_SEM_SM_NS: <http://oracle.com/semtech#USE_BIND_VAR=JDBC>\n"
					+ "SELECT ?s ?o WHERE { BIND (\"\" AS ?s) ?s <http://example.org/knows> ?o }");
			jdbc.setBinding("s", iri("alice"));
			assertEquals(List.of("http://example.org/alice http://example.org/bob"), rows(jdbc, "s", "o"));
			// On the same prepared query, bob knows no one and nobody is not stored, so both runs
			// return no rows.
			jdbc.setBinding("s", iri("bob"));
			assertEquals(List.of(), rows(jdbc, "s", "o"));
			jdbc.setBinding("s", iri("nobody"));
			assertEquals(List.of(), rows(jdbc, "s", "o"));
			TupleQuery path = conn.prepareTupleQuery("PREFIX ORACLE_SEM_SM_NS: <http://oracle.com/semtech#USE_BIND_VAR=JDBC>\n"
					+ "SELECT ?o WHERE { BIND (\"\" AS ?o) }");
			// A literal holding a backslash must come back unchanged through the bind variable.
			path.setBinding("o", VF.createLiteral("C:\\temp"));
			assertEquals(List.of(VF.createLiteral("C:\\temp").toString()), rows(path, "o"));
		} finally {
			repository.shutDown();
		}
	}

	@Test
	void askConstructAndDescribe() {
		OracleRepository repository = Repos.open("ask", "M");
		try (RepositoryConnection conn = repository.getConnection()) {
			addPeople(conn);
			assertTrue(conn.prepareBooleanQuery("ASK { ?s <http://example.org/knows> ?o }").evaluate());
			assertFalse(conn.prepareBooleanQuery("ASK { ?s <http://example.org/hates> ?o }").evaluate());
			Set<Statement> built = new HashSet<>();
			conn.prepareGraphQuery("CONSTRUCT { ?o <http://example.org/knownBy> ?s } WHERE { ?s <http://example.org/knows> ?o }").evaluate()
					.forEach(built::add);
			assertEquals(Set.of(VF.createStatement(iri("bob"), iri("knownBy"), iri("alice"))), built);
			// The lambda also reads the result, so the refusal is caught whether it is raised on
			// evaluation or on the first read.
			QueryEvaluationException e = assertThrows(QueryEvaluationException.class,
					() -> conn.prepareGraphQuery("DESCRIBE <http://example.org/alice>").evaluate().hasNext());
			assertTrue(e.getMessage().contains("SPARQL DESCRIBE queries are not supported"), e.getMessage());
		} finally {
			repository.shutDown();
		}
	}

	@Test
	void parserEvaluateAndTripleSourceRunOnTheSailConnection() throws Exception {
		OracleRepository repository = Repos.open("parser", "M");
		try (RepositoryConnection conn = repository.getConnection()) {
			addPeople(conn);
			OracleSailConnection osc = (OracleSailConnection) ((OracleSailRepositoryConnection) conn).getSailConnection();
			// The parsed tuple expression goes straight to the sail connection, with no dataset,
			// empty bindings and inferred statements excluded.
			OracleSPARQLParser parser = new OracleSPARQLParser(new SPARQLParser());
			List<String> names = new ArrayList<>();
			try (CloseableIteration<? extends BindingSet, QueryEvaluationException> it = osc.evaluate(
					parser.parseQuery("SELECT ?s WHERE { ?s ?p ?o } ORDER BY ?s", null).getTupleExpr(), null, EmptyBindingSet.getInstance(), false)) {
				while (it.hasNext()) {
					names.add(it.next().getValue("s").stringValue());
				}
			}
			// There is one row per statement, so alice appears twice and bob once.
			assertEquals(List.of("http://example.org/alice", "http://example.org/alice", "http://example.org/bob"), names);
			String select = "SELECT ?s WHERE { ?s ?p ?o }";
			// Parsing the same text twice must give equal tuple expressions.
			assertEquals(parser.parseQuery(select, null).getTupleExpr(), parser.parseQuery(select, null).getTupleExpr());
			// The triple source answers a statement pattern directly, and alice knows only bob, so
			// exactly one statement comes back.
			try (CloseableIteration<? extends Statement, QueryEvaluationException> it = OracleTripleSource.createInstance(osc, VF)
					.getStatements(iri("alice"), iri("knows"), null)) {
				assertEquals(iri("bob"), it.next().getObject());
				assertFalse(it.hasNext());
			}
		} finally {
			repository.shutDown();
		}
	}

	@Test
	void translationsAreCachedPerModel() throws Exception {
		OraclePool pool = new OraclePool(Repos.url("cache"), Repos.USER, Repos.USER);
		OracleRepository repository = new OracleRepository(new OracleSailStore(pool, "M"));
		try (RepositoryConnection conn = repository.getConnection()) {
			addPeople(conn);
			rows(conn.prepareTupleQuery("SELECT ?s WHERE { ?s ?p ?o }"), "s");
			rows(conn.prepareTupleQuery("SELECT ?o WHERE { ?s ?p ?o }"), "o");
			// The cache is reached through the pool, then the network looked up with null
			// arguments, then model M.
			ModelCacheMap cache = pool.getPoolCacheMap().getNetworkFromCache(null, null).getModelCache("M");
			// The two different SELECT texts count as two queries.
			assertEquals(2, cache.getStats().getTotalQueries());
			List<ModelCacheElement> items = cache.getModelInfo().getItems();
			// Each cached item pairs a SPARQL text with SQL that contains a SEM_MATCH call.
			assertTrue(items.stream().anyMatch(i -> i.getSparql().equals("SELECT ?o WHERE { ?s ?p ?o }") && i.getSql().contains("SEM_MATCH")));
			// Removing one item by its full cache ID leaves the other.
			cache.removeCacheId(items.get(0).getCacheId());
			assertEquals(1, cache.size());
		} finally {
			repository.shutDown();
			pool.close();
		}
	}
}
