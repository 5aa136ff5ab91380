package oracle.rdf4j.adapter;

import static oracle.rdf4j.adapter.Repos.VF;
import static oracle.rdf4j.adapter.Repos.iri;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.Test;

class QueryTest {

	@Test
	void selectReturnsTheAddedValuesInOrder() {
		OracleRepository repository = Repos.open("select", "M");
		try (RepositoryConnection conn = repository.getConnection()) {
			conn.add(iri("bob"), iri("age"), VF.createLiteral("42", XSD.INTEGER));
			conn.add(iri("alice"), iri("name"), VF.createLiteral("Alice", "en"));
			conn.add(iri("alice"), iri("knows"), iri("bob"));
			List<String> rows = new ArrayList<>();
			try (TupleQueryResult result = conn.prepareTupleQuery("SELECT ?s ?p ?o WHERE { ?s ?p ?o } ORDER BY ?s ?p").evaluate()) {
				for (BindingSet row : result) {
					rows.add(row.getValue("s") + " " + row.getValue("p") + " " + row.getValue("o"));
				}
			}
			assertEquals(List.of(
					"http://example.org/alice http://example.org/knows http://example.org/bob",
					"http://example.org/alice http://example.org/name \"Alice\"@en",
					"http://example.org/bob http://example.org/age \"42\"^^<http://www.w3.org/2001/XMLSchema#integer>"), rows);
		} finally {
			repository.shutDown();
		}
	}
}
