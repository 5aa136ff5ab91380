/*
 * Round-trips statements through an OracleRepository via RDF4J's RepositoryConnection: every kind
 * of term, reads and counts by pattern and graph, null and several contexts, and removal by
 * pattern followed by clear. Each test opens its repository under its own first argument and shuts
 * it down in finally, even when an assertion fails.
 */
package oracle.rdf4j.adapter;

import static oracle.rdf4j.adapter.Repos.VF;
import static oracle.rdf4j.adapter.Repos.iri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.Test;

class StatementsTest {
	private static final IRI S = iri("s");
	private static final IRI P = iri("p");
	private static final IRI G1 = iri("g1");
	private static final IRI G2 = iri("g2");

	@Test
	void addedStatementsOfEveryKindAreReadBack() {
		OracleRepository repository = Repos.open("add", "M");
		try (RepositoryConnection conn = repository.getConnection()) {
			BNode b = VF.createBNode("node-1");
			// At 5000 characters this literal is past the 4000-byte limit of a standard Oracle
			// VARCHAR2 column.
			Literal longText = VF.createLiteral("x".repeat(5000));
			Set<Statement> added = new HashSet<>(List.of(VF.createStatement(S, P, iri("o")), VF.createStatement(S, P, b),
					VF.createStatement(b, P, VF.createLiteral("it's \"quoted\"")), VF.createStatement(S, P, VF.createLiteral("7", XSD.INT)),
					VF.createStatement(S, P, VF.createLiteral("chat", "fr")), VF.createStatement(S, P, longText)));
			conn.add(added);
			// Comparing sets checks that nothing is lost, changed or added, whatever the order of
			// results.
			assertEquals(added, new HashSet<>(Repos.statements(conn)));
			// The blank node is taken from a statement found by its quoted literal, so the next
			// check queries with a value that came out of the store, now as an object.
			Statement bnodeSubject = conn.getStatements(null, null, VF.createLiteral("it's \"quoted\""), false).next();
			assertTrue(conn.hasStatement(S, P, bnodeSubject.getSubject(), false));
			assertTrue(conn.hasStatement(null, null, longText, false));
		} finally {
			repository.shutDown();
		}
	}

	@Test
	void statementsAreReadByPatternAndCounted() {
		OracleRepository repository = Repos.open("read", "M");
		try (RepositoryConnection conn = repository.getConnection()) {
			conn.add(S, P, iri("a"));
			conn.add(S, P, iri("b"), G1);
			conn.add(iri("t"), P, VF.createLiteral("lit"), G2);
			conn.add(S, iri("q"), iri("a"), G2);
			// Data: (S,P,a) in the default graph, (S,P,b) in G1, (t,P,"lit") and (S,q,a) in G2;
			// with no context every graph is searched, so S P ? matches a and b.
			assertEquals(2, conn.getStatements(S, P, null, false).stream().count());
			assertEquals(1, conn.getStatements(null, null, VF.createLiteral("lit"), false).stream().count());
			assertEquals(G2, conn.getStatements(null, iri("q"), null, false).next().getContext());
			// Contexts narrow the search: (S,q,a) is in G2, but (S,P,a) is only in the default
			// graph, not G1.
			assertTrue(conn.hasStatement(S, null, iri("a"), false, G2));
			assertFalse(conn.hasStatement(S, P, iri("a"), false, G1));
			assertEquals(Set.of(G1, G2), new HashSet<>(conn.getContextIDs().asList()));
			assertEquals(4, conn.size());
			assertEquals(2, conn.size(G2));
			assertEquals(4, ((OracleSailConnection) ((OracleSailRepositoryConnection) conn).getSailConnection()).assertedSize());
		} finally {
			repository.shutDown();
		}
	}

	@Test
	void nullAndSeveralContextsSelectTheirGraphs() {
		OracleRepository repository = Repos.open("contexts", "M");
		try (RepositoryConnection conn = repository.getConnection()) {
			// One add with G1, G2 and null stores three copies, one per graph, so with b in the
			// default graph and c in G2 the store holds 5.
			conn.add(S, P, iri("a"), G1, G2, null);
			conn.add(S, P, iri("b"));
			conn.add(S, P, iri("c"), G2);
			assertEquals(5, conn.size());
			assertEquals(2, conn.size((Resource) null));
			// Contexts are joined: default a and b plus G1's a give 3.
			assertEquals(3, conn.size(null, G1));
			assertEquals(2, conn.getStatements(null, null, null, false, (Resource) null).stream().count());
			// G2 holds a and c; adding G1 only repeats a, which the set in objects drops.
			assertEquals(Set.of(iri("a"), iri("c")), objects(conn, G2));
			assertEquals(Set.of(iri("a"), iri("c")), objects(conn, G1, G2));
			assertEquals(Set.of(iri("a"), iri("b")), objects(conn, G1, null));
		} finally {
			repository.shutDown();
		}
	}

	private static Set<Object> objects(RepositoryConnection conn, Resource... contexts) {
		Set<Object> objects = new HashSet<>();
		conn.getStatements(null, null, null, false, contexts).forEach(st -> objects.add(st.getObject()));
		return objects;
	}

	@Test
	void statementsAreRemovedByPatternAndCleared() {
		OracleRepository repository = Repos.open("remove", "M");
		try (RepositoryConnection conn = repository.getConnection()) {
			BNode b = VF.createBNode("b1");
			conn.add(S, P, iri("a"));
			conn.add(S, P, VF.createLiteral("7", XSD.INTEGER));
			conn.add(S, P, VF.createLiteral("chat", "fr"), G1);
			conn.add(S, P, b, G1);
			conn.add(S, P, iri("a"), G2);
			conn.add(iri("t"), P, iri("a"), G2);
			conn.remove(S, P, iri("a"), G2);
			assertTrue(conn.hasStatement(S, P, iri("a"), false));
			// Without a context, removal reaches every graph and null acts as a wildcard, so these
			// calls also delete the French literal and blank node stored in G1.
			conn.remove(S, null, VF.createLiteral("7", XSD.INTEGER));
			conn.remove((Resource) null, P, VF.createLiteral("chat", "fr"));
			conn.remove(S, P, b);
			assertEquals(Set.of(VF.createStatement(S, P, iri("a")), VF.createStatement(iri("t"), P, iri("a"), G2)),
					new HashSet<>(Repos.statements(conn)));
			conn.add(S, P, iri("x"), G1);
			// Clearing G2 drops (t,P,a), leaving (S,P,a) and (S,P,x) in G1, so 2; clear() then
			// empties every graph.
			conn.clear(G2);
			assertEquals(2, conn.size());
			conn.clear();
			assertEquals(0, conn.size());
		} finally {
			repository.shutDown();
		}
	}
}
