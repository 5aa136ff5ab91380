/*
 * Checks two things the repository stores in the database: RDF streams parsed into a model, and
 * namespace prefixes. The first test loads Turtle into the default graph and N-Triples into a
 * named graph. The second sets, replaces and removes prefixes, then reopens the repository twice,
 * so each read must come from the database and not from the earlier connection.
 */
package oracle.rdf4j.adapter;

import static oracle.rdf4j.adapter.Repos.VF;
import static oracle.rdf4j.adapter.Repos.iri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.rdf4j.adapter.exception.OracleRuntimeException;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.junit.jupiter.api.Test;

class BulkLoadTest {
	/**
	 * A literal of 4500 repetitions of one character, checked below to be stored and matched back
	 * unchanged.
	 */
	private static final String LONG = "y".repeat(4500);

	/**
	 * Yields six statements: three about ex:a, ex:b linked to a blank node, the blank node's ex:q
	 * value and ex:c's long text. A fresh stream is built on each call because reading consumes
	 * it.
	 */
	private static InputStream turtle() {
		String text = "@prefix ex: <http://example.org/> .\n@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
				+ "ex:a ex:p ex:b ; ex:age \"5\"^^xsd:integer ; ex:name \"A\"@en .\n"
				+ "ex:b ex:p [ ex:q \"inner\" ] .\n"
				+ "ex:c ex:text \"" + LONG + "\" .\n";
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void loadsAStreamWithItsPrefixes() throws Exception {
		OracleRepository repository = Repos.open("bulk", "M");
		try (RepositoryConnection conn = repository.getConnection()) {
			conn.add(turtle(), "http://example.org/", RDFFormat.TURTLE);
			assertEquals(6, conn.size());
			assertTrue(conn.hasStatement(iri("a"), iri("age"), VF.createLiteral("5", XSD.INTEGER), false));
			// Casting null to Resource passes a one-element context array holding null, which
			// RDF4J reads as the default graph, instead of a null array.
			assertTrue(conn.hasStatement(iri("c"), iri("text"), VF.createLiteral(LONG), false, (org.eclipse.rdf4j.model.Resource) null));
			// The blank node has no stable label, so it is found through its own ex:q statement,
			// and its subject is then matched as the object of ex:b's link.
			Statement inner = conn.getStatements(null, iri("q"), VF.createLiteral("inner"), false).next();
			assertTrue(conn.hasStatement(iri("b"), iri("p"), inner.getSubject(), false));
			assertEquals("http://example.org/", conn.getNamespace("ex"));

			conn.add(new ByteArrayInputStream("<http://example.org/n> <http://example.org/p> \"nt\" .\n".getBytes(StandardCharsets.UTF_8)),
					"http://example.org/", RDFFormat.NTRIPLES, iri("g"));
			assertEquals(1, conn.size(iri("g")));
			// Two target contexts are refused for a stream, and the size of 7 below shows that
			// nothing from the failed load was stored.
			assertThrows(IllegalArgumentException.class,
					() -> conn.add(turtle(), "http://example.org/", RDFFormat.TURTLE, iri("g1"), iri("g2")));
			assertEquals(7, conn.size());
		} finally {
			repository.shutDown();
		}
	}

	@Test
	void namespacesPersistInTheDatabase() {
		new OracleRepository(Repos.url("namespaces"), "other", "other", "M").shutDown();
		OracleRepository repository = Repos.open("namespaces", "M");
		try (RepositoryConnection conn = repository.getConnection()) {
			conn.setNamespace("ex", "http://example.org/");
			conn.setNamespace("foaf", "http://xmlns.com/foaf/0.1/");
			conn.setNamespace("ex", "http://example.com/");
			conn.setNamespace("old", "http://old.example.org/");
			conn.removeNamespace("old");
			conn.setNamespace("", "http://example.org/default#");
			// A 51-character prefix is refused by the store and leaves no binding behind.
			String tooLong = "p".repeat(51);
			assertThrows(OracleRuntimeException.class, () -> conn.setNamespace(tooLong, "http://example.org/long#"));
			assertNull(conn.getNamespace(tooLong));
		} finally {
			repository.shutDown();
		}
		OracleRepository reopened = Repos.open("namespaces", "M");
		try (RepositoryConnection conn = reopened.getConnection()) {
			Map<String, String> all = new HashMap<>();
			conn.getNamespaces().forEach(ns -> all.put(ns.getPrefix(), ns.getName()));
			assertEquals(Map.of("ex", "http://example.com/", "foaf", "http://xmlns.com/foaf/0.1/", "", "http://example.org/default#"), all);
			conn.clearNamespaces();
			assertNull(conn.getNamespace("foaf"));
		} finally {
			reopened.shutDown();
		}
		// A third repository checks that clearing reached the database.
		OracleRepository cleared = Repos.open("namespaces", "M");
		try (RepositoryConnection conn = cleared.getConnection()) {
			Set<String> prefixes = new HashSet<>();
			conn.getNamespaces().forEach(ns -> prefixes.add(ns.getPrefix()));
			assertEquals(Set.of(), prefixes);
		} finally {
			cleared.shutDown();
		}
	}
}
