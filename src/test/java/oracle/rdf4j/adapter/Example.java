/*
 * Shows the order of calls a client needs. Construct the repository with JDBC URL, user, password
 * and model name, then call init before asking for a connection. The nested try-with-resources
 * closes the query result before the connection, and the repository is shut down in finally even
 * when adding or querying fails.
 */
package oracle.rdf4j.adapter;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FOAF;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;

/**
 * Opens a repository on model EXAMPLE, adds three statements about two people and lists them with a
 * SPARQL SELECT. Run it with the README's example command.
 */
public class Example {
	public static void main(String[] args) {
		OracleRepository repository = new OracleRepository("jdbc:oracle:thin:@localhost:1521/FREEPDB1", "rdfuser", "rdfuser", "EXAMPLE");
		repository.init();
		try (RepositoryConnection conn = repository.getConnection()) {
			ValueFactory vf = conn.getValueFactory();
			IRI alice = vf.createIRI("http://example.org/people/alice");
			IRI bob = vf.createIRI("http://example.org/people/bob");
			conn.add(alice, FOAF.NAME, vf.createLiteral("Alice", "en"));
			conn.add(alice, FOAF.KNOWS, bob);
			// ORDER BY ?s ?p below prints alice's two statements before bob's age.
			conn.add(bob, FOAF.AGE, vf.createLiteral("42", vf.createIRI("http://www.w3.org/2001/XMLSchema#integer")));
			try (TupleQueryResult result = conn.prepareTupleQuery("SELECT ?s ?p ?o WHERE { ?s ?p ?o } ORDER BY ?s ?p").evaluate()) {
				for (BindingSet row : result) {
					System.out.println(row.getValue("s") + " " + row.getValue("p") + " " + row.getValue("o"));
				}
			}
		} finally {
			repository.shutDown();
		}
	}
}
