package oracle.rdf4j.adapter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.repository.RepositoryConnection;

/** Shared by the tests: each test opens its own database through its own JDBC URL. */
final class Repos {
	static final ValueFactory VF = SimpleValueFactory.getInstance();
	static final String USER = "rdfuser";

	private Repos() {
	}

	static String url(String database) {
		return "jdbc:oracle:thin:@localhost:1521/" + database;
	}

	/**
	 * Calls init before returning, so callers can ask for connections at once.
	 */
	static OracleRepository open(String database, String model) {
		OracleRepository repository = new OracleRepository(url(database), USER, USER, model);
		repository.init();
		return repository;
	}

	static IRI iri(String local) {
		return VF.createIRI("http://example.org/" + local);
	}

	static List<Statement> statements(RepositoryConnection conn) {
		List<Statement> all = new ArrayList<>();
		conn.getStatements(null, null, null, false).forEach(all::add);
		return all;
	}
}
