/*
 * Checks the adapter's string rules without a database. These cover blank node label encoding, SQL
 * identifier quoting, qualified table names and reading the SPARQL prologue. They also cover
 * mapping variable names that clash with reserved words, and least-recently-used eviction in the
 * model cache.
 */
package oracle.rdf4j.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.Set;

import oracle.rdf4j.adapter.cache.ModelCacheMap;
import oracle.rdf4j.adapter.query.OracleTranslator;
import oracle.rdf4j.adapter.utils.OracleUtils;
import oracle.rdf4j.adapter.utils.ReservedKeywordHandler;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.query.algebra.Var;
import org.junit.jupiter.api.Test;

class RulesTest {

	@Test
	void blankNodeLabelsSurviveTheTranslatorEncoding() {
		OracleTranslator translator = new OracleTranslator();
		// A label of letters and digits is kept as is. A label with - and . is rewritten to a
		// fixed encoded form, which decodeBNode turns back into the original label.
		assertEquals("_:abc9", translator.encodeBNode("_:abc9"));
		String encoded = translator.encodeBNode("_:a-b.c");
		assertEquals("_:ORABNENC2P1H5HCa45Eb46Ec", encoded);
		assertEquals("a-b.c", translator.decodeBNode(encoded).getID());
		translator.setModelID(7);
		BNode b = Repos.VF.createBNode("x1");
		// The flags are OR-ed bits. With model ID 7, the label x1 gets the m7m prefix and angle
		// brackets, and the bind-variable form below has the same prefix without brackets.
		assertEquals("<_:m7mx1>", translator.encode(b, OracleTranslator.SELECT | OracleTranslator.BNODE_ADD_BRACKETS | OracleTranslator.BNODE_ADD_MODEL_PREFIX));
		assertEquals("_:m7mx1", translator.encodeForRes2VidBindVar(b, 7));
	}

	@Test
	void identifiersAreQuotedByTheJdbcRule() throws SQLException {
		// A plain name is kept as is. A name forced to quote or containing a space is wrapped in
		// double quotes, and an already quoted name is kept. Empty names, names with an embedded
		// quote and 129-character names throw SQLException.
		assertEquals("ABC_1$#", OracleUtils.enquoteIdentifier("ABC_1$#", false));
		assertEquals("\"abc\"", OracleUtils.enquoteIdentifier("abc", true));
		assertEquals("\"a b\"", OracleUtils.enquoteIdentifier("a b", false));
		assertEquals("\"Q\"", OracleUtils.enquoteIdentifier("\"Q\"", false));
		assertThrows(SQLException.class, () -> OracleUtils.enquoteIdentifier("", false));
		assertThrows(SQLException.class, () -> OracleUtils.enquoteIdentifier("a\"b", false));
		assertThrows(SQLException.class, () -> OracleUtils.enquoteIdentifier("A".repeat(129), false));
		assertEquals("O.T", OracleUtils.validateQualifiedTableName("O.T"));
		assertThrows(SQLException.class, () -> OracleUtils.validateQualifiedTableName("T"));
	}

	@Test
	void prologueDeclarationsAreRead() {
		// A lower-case base after a PREFIX line counts as a declaration, but BASE inside a string
		// literal does not.
		assertTrue(OracleUtils.sparqlContainsBaseDecl("PREFIX ex: <http://example.org/>\n base <http://b/> SELECT * { ?s ?p ?o }"));
		assertFalse(OracleUtils.sparqlContainsBaseDecl("SELECT * { ?s ?p \"BASE <http://b/>\" }"));
		String sparql = "PREFIX ORACLE_SEM_SM_NS: <http://oracle.com/semtech#A=T,B=F>\nSELECT * { ?s ?p ?o }";
		// The options after # in the named prefix's IRI come back separated and surrounded by
		// single spaces. A prefix that the query lacks gives an empty result.
		assertEquals(" A=T B=F ", OracleUtils.genOptionsStringFromOraPrefix(sparql, "ORACLE_SEM_SM_NS"));
		assertEquals("", OracleUtils.genOptionsStringFromOraPrefix(sparql, "ORACLE_SEM_UM_NS"));
	}

	@Test
	void reservedWordsAreMappedToSafeNames() {
		ReservedKeywordHandler handler = new ReservedKeywordHandler(Set.of("DATE", "ORDER"));
		assertTrue(handler.isValidSQLName("subject"));
		// Reserved words match in lower case too, and a leading underscore or this 30-character
		// name is also refused.
		assertFalse(handler.isValidSQLName("date"));
		assertFalse(handler.isValidSQLName("_x"));
		assertFalse(handler.isValidSQLName("a_very_long_variable_name_here"));
		String mapped = handler.mapToSQLSafeName("date");
		assertTrue(handler.isValidSQLName(mapped));
		// Mapping gives the same result for the same name and different results for date and
		// order. mapFromSQLSafeName restores the original name, case included.
		assertEquals(mapped, handler.mapToSQLSafeName("date"));
		assertNotEquals(mapped, handler.mapToSQLSafeVariable(new Var("order")).getName());
		assertEquals("Subject", handler.mapFromSQLSafeName(handler.mapToSQLSafeName("Subject")));
	}

	@Test
	void modelCacheEvictsTheLeastRecentlyUsedAndRemovesById() {
		ModelCacheMap cache = new ModelCacheMap("M", 2);
		cache.add("q1:###:o", "sql1");
		cache.add("q2:###:o", "sql2");
		cache.get("q1:###:o");
		// With capacity 2, reading q1 leaves q2 least recently used, so adding q3 evicts q2.
		cache.add("q3:###:o", "sql3");
		assertNull(cache.get("q2:###:o"));
		assertEquals("sql1", cache.get("q1:###:o"));
		String id = cache.getModelInfo().getItems().stream().filter(e -> e.getSql().equals("sql3")).findFirst().get().getCacheId();
		// An eight-character prefix of the ID removes nothing, and only the full ID removes the
		// entry.
		cache.removeCacheId(id.substring(0, 8));
		assertEquals(2, cache.size());
		cache.removeCacheId(id);
		assertNull(cache.get("q3:###:o"));
		assertEquals(1, cache.size());
	}
}
