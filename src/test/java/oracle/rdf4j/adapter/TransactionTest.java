/*
 * Checks transactions on one repository through two connections: committed adds and removes show
 * up on the second connection, rollback undoes both kinds of change, and begin refuses isolation
 * levels stronger than read committed while leaving the connection usable.
 */
package oracle.rdf4j.adapter;

import static oracle.rdf4j.adapter.Repos.iri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.rdf4j.IsolationLevels;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.junit.jupiter.api.Test;

class TransactionTest {

	@Test
	void commitKeepsAndRollbackUndoes() {
		OracleRepository repository = Repos.open("tx", "M");
		try (RepositoryConnection conn = repository.getConnection(); RepositoryConnection other = repository.getConnection()) {
			conn.add(iri("s"), iri("p"), iri("old"));
			conn.begin();
			assertTrue(conn.isActive());
			conn.add(iri("s"), iri("p"), iri("a"));
			conn.add(iri("s"), iri("p"), iri("b"), iri("g"));
			conn.remove(iri("s"), iri("p"), iri("old"));
			conn.commit();
			assertFalse(conn.isActive());
			// old was removed and a plus b (in graph g) were added, so the other connection sees
			// exactly 2.
			assertEquals(2, other.size());

			conn.begin();
			conn.add(iri("s"), iri("p"), iri("c"));
			conn.remove(iri("s"), iri("p"), iri("a"));
			conn.rollback();
			assertFalse(conn.isActive());
			// Rollback undoes both the add of c and the removal of a, so both connections still
			// count 2.
			assertEquals(2, conn.size());
			assertEquals(2, other.size());
			assertTrue(other.hasStatement(iri("s"), iri("p"), iri("a"), false));
			assertFalse(other.hasStatement(iri("s"), iri("p"), iri("c"), false));
		} finally {
			repository.shutDown();
		}
	}

	@Test
	void onlyReadCommittedLikeIsolationLevelsAreAccepted() {
		OracleRepository repository = Repos.open("isolation", "M");
		try (RepositoryConnection conn = repository.getConnection()) {
			// SERIALIZABLE is refused at begin and no transaction is left open, so the later
			// begins succeed.
			RepositoryException e = assertThrows(RepositoryException.class, () -> conn.begin(IsolationLevels.SERIALIZABLE));
			assertTrue(e.getMessage().contains("Only READ_COMMITTED transaction isolation is supported"), e.getMessage());
			assertFalse(conn.isActive());
			// Each begin is closed by commit before the next one, since a second begin on an
			// active connection is not what is tested.
			for (IsolationLevels level : new IsolationLevels[] {IsolationLevels.READ_COMMITTED, IsolationLevels.NONE, IsolationLevels.READ_UNCOMMITTED}) {
				conn.begin(level);
				assertTrue(conn.isActive());
				conn.commit();
			}
		} finally {
			repository.shutDown();
		}
	}
}
