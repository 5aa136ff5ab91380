/*
 * Checks that data added through one repository is found by the next one opened on the same model
 * name, and that an empty model name is refused at construction.
 */
package oracle.rdf4j.adapter;

import static oracle.rdf4j.adapter.Repos.VF;
import static oracle.rdf4j.adapter.Repos.iri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.Test;

class OpenRepositoryTest {

	@Test
	void createsTheModelAndFindsItsDataWhenReopened() {
		OracleRepository repository = Repos.open("open", "people");
		try (RepositoryConnection conn = repository.getConnection()) {
			conn.add(iri("alice"), iri("name"), VF.createLiteral("Alice"));
		}
		repository.shutDown();

		// The model was opened as people and is reopened as PEOPLE, and the same statement is
		// found, so both spellings reach one model.
		OracleRepository reopened = Repos.open("open", "PEOPLE");
		try (RepositoryConnection conn = reopened.getConnection()) {
			assertEquals(1, conn.size());
			assertTrue(conn.hasStatement(iri("alice"), iri("name"), VF.createLiteral("Alice"), false));
		} finally {
			reopened.shutDown();
		}
	}

	@Test
	void refusesAnEmptyModelNameBeforeConnecting() {
		// The empty name is refused with IllegalArgumentException even though the URL is not a
		// JDBC URL.
		assertThrows(IllegalArgumentException.class, () -> new OracleRepository("not a jdbc url", "u", "p", ""));
	}
}
