/*
 * Integration tests against databases reached through Repos. Each test creates, as the named user,
 * a table with one SDO_RDF_TRIPLE_S column and the model APPM stored in it, then opens the adapter
 * over that model. They check three things. Statements written through a repository come back, and
 * remove and clear work. The index manager's one index stays valid across a repeat create, a
 * rebuild and a bulk load, becomes unusable when disabled and is gone after a drop. Every
 * statistics call succeeds, except analysing the entailment before inference has created it.
 */
package oracle.rdf4j.adapter;

import static oracle.rdf4j.adapter.Repos.VF;
import static oracle.rdf4j.adapter.Repos.iri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.pool.OracleDataSource;
import oracle.rdf4j.adapter.query.OracleQueryOptions;

import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.junit.jupiter.api.Test;

class ApplicationTableTest {

	/** As a DBA would: a table with a triple column, and a model stored in it, both owned by the user. */
	private static Connection createApplicationTableModel(String database, String user) throws SQLException {
		OracleDataSource ds = new OracleDataSource();
		ds.setURL(Repos.url(database));
		ds.setUser(user);
		// The password is the user name, as the pools below also assume.
		ds.setPassword(user);
		Connection conn = ds.getConnection();
		// The table must exist before CREATE_SEM_MODEL can store the model in it.
		conn.prepareStatement("CREATE TABLE ATAB (TRIPLE SDO_RDF_TRIPLE_S)").execute();
		// Positional model name, table and triple column with no network arguments, so APPM is
		// made in the default network.
		try (CallableStatement cs = conn.prepareCall("BEGIN SEM_APIS.CREATE_SEM_MODEL(?, ?, ?); END;")) {
			cs.setString(1, "APPM");
			cs.setString(2, "ATAB");
			cs.setString(3, "TRIPLE");
			cs.execute();
		}
		// Returned open so a caller can read the table's indexes as its owner. The other callers
		// close it at once.
		return conn;
	}

	private static Map<String, String> indexes(Connection conn) throws SQLException {
		Map<String, String> status = new HashMap<>();
		// The indexes on ATAB, each name mapped to its status.
		try (ResultSet rs = conn.prepareStatement("SELECT INDEX_NAME, STATUS FROM SYS.ALL_INDEXES WHERE TABLE_NAME = 'ATAB'").executeQuery()) {
			while (rs.next()) {
				status.put(rs.getString(1), rs.getString(2));
			}
		}
		return status;
	}

	@Test
	void aModelInAnApplicationTableIsWrittenAndCleared() throws Exception {
		createApplicationTableModel("apptab", Repos.USER).close();
		OracleRepository repository = Repos.open("apptab", "APPM");
		try (RepositoryConnection conn = repository.getConnection()) {
			// One triple in the default graph and one quad in graph g. Both must be read back
			// exactly.
			conn.add(iri("s"), iri("p"), iri("a"));
			conn.add(iri("s"), iri("p"), VF.createLiteral("b"), iri("g"));
			assertEquals(Set.of(VF.createStatement(iri("s"), iri("p"), iri("a")), VF.createStatement(iri("s"), iri("p"), VF.createLiteral("b"), iri("g"))),
					Set.copyOf(Repos.statements(conn)));
			conn.remove(iri("s"), iri("p"), iri("a"));
			// Removing the triple with the IRI object leaves only the quad.
			assertEquals(1, conn.size());
			conn.clear();
			assertEquals(0, conn.size());
		} finally {
			repository.shutDown();
		}
	}

	@Test
	void indexesAreCreatedDisabledRebuiltAndDropped() throws Exception {
		// The table belongs to appowner while the store connects as Repos.USER, so the store works
		// on a table in another schema.
		try (Connection dba = createApplicationTableModel("indexes", "appowner")) {
			OracleSailStore store = new OracleSailStore(new OraclePool(Repos.url("indexes"), Repos.USER, Repos.USER), "APPM");
			OracleIndexManager manager = store.getIndexManager();
			manager.createUpdateIndex();
			// A second call must neither fail nor add a second index.
			manager.createUpdateIndex();
			assertEquals(Map.of("APPM_UIDX", "VALID"), indexes(dba));
			manager.disableAllIndexes();
			assertEquals(Map.of("APPM_UIDX", "UNUSABLE"), indexes(dba));
			// A negative argument is refused with IllegalArgumentException.
			assertThrows(IllegalArgumentException.class, () -> manager.rebuildAllIndexes(-1));
			manager.rebuildAllIndexes(2);
			assertEquals(Map.of("APPM_UIDX", "VALID"), indexes(dba));
			try (OracleSailConnection osc = store.getConnection()) {
				// A bulk load with null tablespace and flags and staging table STAGE must leave
				// the index valid.
				osc.getBulkUpdateHandler().addInBulk(new ByteArrayInputStream("<http://example.org/s> <http://example.org/p> \"o\" .\n".getBytes(StandardCharsets.UTF_8)),
						"http://example.org/", RDFFormat.NTRIPLES, null, null, "STAGE");
			}
			assertEquals(Map.of("APPM_UIDX", "VALID"), indexes(dba));
			manager.dropAllIndexes();
			assertEquals(Map.of(), indexes(dba));
		}
	}

	@Test
	void statisticsAreGathered() throws Exception {
		createApplicationTableModel("stats", Repos.USER).close();
		OracleRepository plain = Repos.open("stats", "APPM");
		OraclePool pool = new OraclePool(Repos.url("stats"), Repos.USER, Repos.USER);
		// The assertion below expects this store's entailment to be named PLAIN_ENT, the model
		// name with _ENT.
		OracleRepository inferring = new OracleRepository(new OracleSailStore(pool, "PLAIN",
				Attachment.createInstance(new String[0], new String[] {"RDFS"}, OracleInferenceMaintenanceMode.NO_UPDATE, OracleQueryOptions.DEFAULT)));
		try (RepositoryConnection conn = plain.getConnection(); RepositoryConnection inf = inferring.getConnection()) {
			OracleSailConnection osc = (OracleSailConnection) ((OracleSailRepositoryConnection) conn).getSailConnection();
			// Each overload of analyze and analyzeApplicationTable runs. Passing means none of
			// them throws.
			osc.analyze();
			osc.analyze(10f, "FOR ALL COLUMNS SIZE AUTO");
			osc.analyze(10f, null, 2);
			osc.analyzeApplicationTable();
			osc.analyzeApplicationTable(10f, null);
			osc.analyzeApplicationTable(10f, null, 2);

			OracleSailConnection iosc = (OracleSailConnection) ((OracleSailRepositoryConnection) inf).getSailConnection();
			iosc.analyzeApplicationTable();
			// Before performInference the entailment does not exist, so analysing it fails with an
			// error that names it.
			SQLException e = assertThrows(SQLException.class, iosc::analyzeInferredGraph);
			assertTrue(e.getMessage().contains("PLAIN_ENT"), e.getMessage());
			inf.add(iri("A"), RDFS.SUBCLASSOF, iri("B"));
			inf.add(iri("x"), RDF.TYPE, iri("A"));
			// From A subclass of B and x of type A, RDFS derives x of type B. Running inference
			// creates the entailment, so the analyses that follow succeed.
			iosc.performInference();
			iosc.analyzeInferredGraph();
			iosc.analyzeInferredGraph(5f, null);
			iosc.analyzeInferredGraph(5f, null, 2);
		} finally {
			plain.shutDown();
			inferring.shutDown();
		}
	}
}
