/*
 * Exercises RDFS entailment maintained by the store. Each repository is built on a pool with an
 * attachment that names the RDFS rulebase, a maintenance mode and query options. The tests follow
 * the entailment's status through commits, explicit inference runs and deletion, and expect
 * queries on a missing or stale entailment to fail unless the options allow invalid entailments.
 * The last test checks the string and factory conversions of the attachment and option types.
 */
package oracle.rdf4j.adapter;

import static oracle.rdf4j.adapter.Repos.iri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.rdf4j.adapter.exception.InvalidStatusException;
import oracle.rdf4j.adapter.exception.NoEntailmentException;
import oracle.rdf4j.adapter.query.OracleQueryOptions;
import oracle.rdf4j.adapter.utils.Constant;

import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.Test;

class InferenceTest {
	private static final String PERSONS = "SELECT ?x WHERE { ?x a <http://example.org/Person> }";

	private static OraclePool pool(String database) throws Exception {
		return new OraclePool(Repos.url(database), Repos.USER, Repos.USER);
	}

	/**
	 * The attachment has no extra models and only the RDFS rulebase, and init is called here so
	 * callers get a ready repository.
	 */
	private static OracleRepository open(OraclePool pool, OracleInferenceMaintenanceMode mode, OracleQueryOptions options) {
		OracleRepository repository = new OracleRepository(new OracleSailStore(pool, "M",
				Attachment.createInstance(new String[0], new String[] {"RDFS"}, mode, options)));
		repository.init();
		return repository;
	}

	private static OracleSailConnection sail(RepositoryConnection conn) {
		return (OracleSailConnection) ((OracleSailRepositoryConnection) conn).getSailConnection();
	}

	/**
	 * Query failures reach the test wrapped in other exceptions, so the cause chain is followed to
	 * its innermost element before its class is compared.
	 */
	private static Throwable rootOf(Throwable t) {
		while (t.getCause() != null) {
			t = t.getCause();
		}
		return t;
	}

	@Test
	void inferredStatementsAppearAndDisappear() throws Exception {
		OracleRepository repository = open(pool("inference"), OracleInferenceMaintenanceMode.UPDATE_WHEN_COMMIT, OracleQueryOptions.DEFAULT);
		try (RepositoryConnection conn = repository.getConnection()) {
			OracleSailConnection osc = sail(conn);
			assertEquals(Constant.NO_SUCH_ENTAILMENT, osc.getStatusForEntailedGraph());
			conn.begin();
			conn.add(iri("Student"), RDFS.SUBCLASSOF, iri("Person"));
			conn.add(iri("ann"), RDF.TYPE, iri("Student"));
			conn.commit();
			// In UPDATE_WHEN_COMMIT mode the commit itself runs inference, which turns
			// NO_SUCH_ENTAILMENT into VALID_ENTAILMENT.
			assertEquals(Constant.VALID_ENTAILMENT, osc.getStatusForEntailedGraph());
			assertTrue(conn.hasStatement(iri("ann"), RDF.TYPE, iri("Person"), true));
			assertEquals(iri("ann"), conn.prepareTupleQuery(PERSONS).evaluate().next().getValue("x"));
			assertTrue(osc.getInferredGraphSize() > 0);
			assertEquals(2, osc.assertedSize());
			// A size that includes inferred statements counts the two asserted statements plus
			// every inferred one.
			assertEquals(2 + osc.getInferredGraphSize(), conn.size());

			conn.begin();
			conn.add(iri("bob"), RDF.TYPE, iri("Student"));
			conn.commit();
			assertEquals(2, conn.prepareTupleQuery(PERSONS).evaluate().stream().count());
			conn.begin();
			// The WHERE clause matches inferred types, so ann and bob each gain one asserted
			// statement. The 2 originals, bob's type and these 2 give the 5 checked below.
			conn.prepareUpdate("INSERT { ?x <http://example.org/is> \"person\" } WHERE { ?x a <http://example.org/Person> }").execute();
			conn.commit();
			assertTrue(conn.hasStatement(iri("bob"), iri("is"), Repos.VF.createLiteral("person"), false));
			assertEquals(5, osc.assertedSize());

			osc.deleteInference();
			assertEquals(Constant.NO_SUCH_ENTAILMENT, osc.getStatusForEntailedGraph());
		} finally {
			repository.shutDown();
		}
	}

	@Test
	void queriesFollowTheEntailmentStatus() throws Exception {
		OraclePool pool = pool("infstatus");
		OracleRepository strict = open(pool, OracleInferenceMaintenanceMode.NO_UPDATE, OracleQueryOptions.DEFAULT);
		// Both repositories share one pool and one model, and neither refreshes the entailment on
		// change. They differ only in whether queries accept an invalid entailment.
		OracleRepository lenient = open(pool, OracleInferenceMaintenanceMode.NO_UPDATE, OracleQueryOptions.ALLOW_QUERY_INVALID);
		try (RepositoryConnection conn = strict.getConnection(); RepositoryConnection other = lenient.getConnection()) {
			conn.add(iri("Student"), RDFS.SUBCLASSOF, iri("Person"));
			// Before any inference run, the strict query fails with NoEntailmentException.
			assertSame(NoEntailmentException.class, rootOf(assertThrows(Exception.class,
					() -> conn.prepareTupleQuery(PERSONS).evaluate().hasNext())).getClass());
			sail(conn).performInference();
			// This is added after inference in NO_UPDATE mode, so the entailment becomes invalid
			// and does not include ann yet.
			conn.add(iri("ann"), RDF.TYPE, iri("Student"));
			assertEquals(Constant.INVALID_ENTAILMENT, sail(conn).getStatusForEntailedGraph());
			// The lenient repository still answers from the stale entailment, which has no Person
			// yet.
			assertFalse(other.prepareTupleQuery(PERSONS).evaluate().hasNext());
			assertSame(InvalidStatusException.class, rootOf(assertThrows(Exception.class,
					() -> conn.prepareTupleQuery(PERSONS).evaluate().hasNext())).getClass());
			// A fresh inference run makes the entailment valid again, and the strict query then
			// finds ann.
			sail(conn).performInference();
			assertEquals(iri("ann"), conn.prepareTupleQuery(PERSONS).evaluate().next().getValue("x"));
		} finally {
			strict.shutDown();
			lenient.shutDown();
		}
	}

	@Test
	void attachmentAndOptionConversions() {
		assertNull(Attachment.createInstance(new String[0], new String[] {"RDFS"}).getEntailmentName());
		assertEquals("E1", Attachment.createInstance(new String[0], new String[] {"RDFS"}, "E1", null, null).getEntailmentName());
		assertFalse(Attachment.NO_ATTACHMENT.hasAnyAttachment());
		assertTrue(Attachment.createInstanceWithOneModel("A").hasAnyAttachment());
		assertSame(OracleInferenceMaintenanceMode.UPDATE_WHEN_COMMIT, OracleInferenceMaintenanceMode.convertStringToImm(" UPDATE_WHEN_COMMIT "));
		// Surrounding spaces are ignored, and an unrecognized string falls back to NO_UPDATE.
		assertSame(OracleInferenceMaintenanceMode.NO_UPDATE, OracleInferenceMaintenanceMode.convertStringToImm("anything"));
		// The first argument is read in either case ("true", "FALSE") and the second is trimmed.
		// "true" with "all" gives ALLOW_QUERY_INVALID_AND_DUP.
		assertSame(OracleQueryOptions.ALLOW_QUERY_INVALID_AND_DUP, OracleQueryOptions.convertStringToQo("true", " all "));
		assertSame(OracleQueryOptions.ALLOW_QUERY_INCOMPLETE, OracleQueryOptions.convertStringToQo("FALSE", "incomplete"));
		assertTrue(OracleQueryOptions.ALLOW_QUERY_VALID_AND_DUP.allowDuplicate());
		assertFalse(OracleQueryOptions.DEFAULT.allowDuplicate());
	}
}
