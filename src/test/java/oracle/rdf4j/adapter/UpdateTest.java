/*
 * Runs SPARQL Update through prepareUpdate: INSERT DATA into the default graph and a named graph
 * with a blank node, DELETE/INSERT WHERE inside a transaction, DELETE DATA of an absent triple, a
 * long literal inside the update text, refusal of a dataset set outside the update string, and
 * relative IRIs resolved against a base URI.
 */
package oracle.rdf4j.adapter;

import static oracle.rdf4j.adapter.Repos.VF;
import static oracle.rdf4j.adapter.Repos.iri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import oracle.rdf4j.adapter.exception.OracleRuntimeException;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.Update;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.Test;

class UpdateTest {

	@Test
	void updatesChangeExactlyWhatTheyAskFor() {
		OracleRepository repository = Repos.open("update", "M");
		try (RepositoryConnection conn = repository.getConnection()) {
			conn.prepareUpdate("INSERT DATA { <http://example.org/a> <http://example.org/p> \"1\" . "
					+ "GRAPH <http://example.org/g> { <http://example.org/b> <http://example.org/p> _:n } }").execute();
			assertEquals(2, conn.size());
			// The label behind _:n is not known after the insert, so the statement is read back
			// and its blank node reused in later checks.
			Statement withBlank = conn.getStatements(iri("b"), null, null, false).next();
			assertEquals(iri("g"), withBlank.getContext());
			assertTrue(conn.hasStatement(iri("b"), iri("p"), withBlank.getObject(), false, iri("g")));

			conn.begin();
			conn.prepareUpdate("DELETE { ?s <http://example.org/p> \"1\" } INSERT { ?s <http://example.org/q> \"2\" } "
					+ "WHERE { ?s <http://example.org/p> \"1\" }").execute();
			conn.commit();
			// This triple was never added, so nothing changes: the store still holds the rewritten
			// (a,q,"2") and withBlank.
			conn.prepareUpdate("DELETE DATA { GRAPH <http://example.org/g> { <http://example.org/b> <http://example.org/p> <http://example.org/c> } }").execute();
			assertEquals(Set.of(VF.createStatement(iri("a"), iri("q"), VF.createLiteral("2")), withBlank), new HashSet<>(Repos.statements(conn)));
			// 4200 characters, past a standard Oracle VARCHAR2 limit, sent inside the update
			// string itself.
			String longText = "z".repeat(4200);
			conn.prepareUpdate("INSERT DATA { <http://example.org/a> <http://example.org/text> \"" + longText + "\" }").execute();
			assertTrue(conn.hasStatement(iri("a"), iri("text"), VF.createLiteral(longText), false));
			conn.remove(iri("a"), iri("text"), null);

			Update outside = conn.prepareUpdate("CLEAR ALL");
			// Even an empty SimpleDataset counts as a dataset outside the update string; the error
			// comes at execute, not at prepare.
			outside.setDataset(new SimpleDataset());
			OracleRuntimeException e = assertThrows(OracleRuntimeException.class, outside::execute);
			assertTrue(e.getMessage().contains("Dataset specification outside of SPARQL update string is not supported"));
		} finally {
			repository.shutDown();
		}
	}

	@Test
	void relativeIrisResolveAgainstTheBaseUri() {
		OracleRepository repository = Repos.open("updatebase", "M");
		try (RepositoryConnection conn = repository.getConnection()) {
			conn.prepareUpdate(QueryLanguage.SPARQL, "INSERT DATA { <a> <p> <b> }", "http://example.org/").execute();
			assertEquals(Set.of(VF.createStatement(iri("a"), iri("p"), iri("b"))), new HashSet<>(Repos.statements(conn)));
		} finally {
			repository.shutDown();
		}
	}
}
