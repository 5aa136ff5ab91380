/*
 * Static helpers the adapter calls from many places. They check arguments and identifiers, build
 * network table prefixes, return handles to the pool and close JDBC objects, and read error codes
 * and SPARQL prologues. They also turn database values into RDF4J terms and set up database
 * version and reserved words. translateSparqlToSql and resolveBindingSetVids share the pool's
 * cache maps. Both look in the cache of the store's network first, keyed under the store's model
 * name, and call SEM_APIS only on a miss, storing the answer for the next call.
 * processSqlExceptionAfterQueryExecution maps the entailment error of a failed query to the
 * exception for the entailment's status.
 */
package oracle.rdf4j.adapter.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;
import oracle.rdf4j.adapter.Attachment;
import oracle.rdf4j.adapter.OracleDB;
import oracle.rdf4j.adapter.OraclePool;
import oracle.rdf4j.adapter.OracleSailConnection;
import oracle.rdf4j.adapter.OracleSailStore;
import oracle.rdf4j.adapter.cache.NetworkCacheMap;
import oracle.rdf4j.adapter.exception.IncompleteStatusException;
import oracle.rdf4j.adapter.exception.InvalidStatusException;
import oracle.rdf4j.adapter.exception.NoEntailmentException;
import oracle.rdf4j.adapter.exception.OracleRuntimeException;
import oracle.rdf4j.adapter.query.OracleBindValueInfo;
import oracle.rdf4j.adapter.query.OracleTranslator;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.UnsupportedQueryLanguageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by the adapter: argument checks, identifier quoting, JDBC clean-up, RDF
 * term conversion, database set-up and the SPARQL to SQL translation with its cache.
 */
public class OracleUtils {
	private static final Logger log = LoggerFactory.getLogger(OracleUtils.class);
	/**
	 * A letter followed by letters, digits, _, $ or #: the only shape enquoteIdentifier may leave
	 * unquoted.
	 */
	private static final Pattern SIMPLE_IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");
	/**
	 * Two parts around one dot. Each part is either a double-quoted run without inner quotes or a
	 * run with no dot or quote. For example, "My.Schema".T matches, with "My.Schema" as group 1.
	 */
	private static final Pattern QUALIFIED_TABLE_NAME = Pattern.compile("(\"[^\"]*\"|[^.\"]*)\\.(\"[^\"]*\"|[^.\"]*)");
	/**
	 * Used with lookingAt, so it matches from the start only. It skips whitespace, # comments,
	 * PREFIX and BASE declarations until it reaches a BASE declaration, so a BASE counts only when
	 * it is in the prologue.
	 */
	private static final Pattern BASE_IN_PROLOGUE = Pattern.compile(
			"(?:\\s+|#[^\\n]*|PREFIX\\s*[^\\s:]*:\\s*<[^>]*>|BASE\\s*<[^>]*>)*?BASE\\s*<[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final String RESERVED_KEYWORDS_QUERY = "SELECT KEYWORD FROM V$RESERVED_WORDS WHERE RESERVED = 'Y'";
	/**
	 * Binds the qualified value table name and the encoded term.
	 */
	private static final String RES2VID_QUERY = "SELECT SEM_APIS.RES2VID(?, ?) FROM DUAL";

	private OracleUtils() {
		// Prevents instantiation
	}

	public static void checkforNullandEmptiness(String s) {
		checkforNull(s);
		if (s.isEmpty()) {
			throw new IllegalArgumentException("Critical argument was passed through as empty");
		}
	}

	public static void checkforNull(Object o) {
		if (o == null) {
			throw new NullPointerException(Constant.ARGUMENT_NULL);
		}
	}

	/**
	 * Quotes an identifier by the rule of JDBC 4.3 Statement.enquoteIdentifier: a simple one is kept
	 * unless alwaysQuote, a quoted one is kept, anything else is put in double quotes.
	 */
	public static String enquoteIdentifier(String id, boolean alwaysQuote) throws SQLException {
		checkforNull(id);
		// The 1 to 128 bound applies to the text as given, with any enclosing quotes counted.
		int len = id.length();
		if (len < 1 || len > 128) {
			throw new SQLException("Invalid name: " + id);
		}
		if (SIMPLE_IDENTIFIER.matcher(id).matches()) {
			return alwaysQuote ? "\"" + id + "\"" : id;
		}
		// Enclosing quotes are stripped only when something lies between them. For example, my col
		// and "my col" both give "my col".
		String body = (len > 2 && id.startsWith("\"") && id.endsWith("\"")) ? id.substring(1, len - 1) : id;
		// A quote left in the body cannot be written inside a quoted identifier, so the name is
		// refused. The bare pair "" also ends here.
		if (body.contains("\"")) {
			throw new SQLException("Invalid name: " + id);
		}
		return "\"" + body + "\"";
	}

	public static String stripEnclosingDoubleQuotes(String s) {
		if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	/**
	 * Checks that the name is owner.table with each part a valid identifier, and returns it unchanged.
	 */
	public static String validateQualifiedTableName(String name) throws SQLException {
		checkforNullandEmptiness(name);
		Matcher m = QUALIFIED_TABLE_NAME.matcher(name);
		if (!m.matches()) {
			throw new SQLException("Invalid qualified table name: " + name);
		}
		// Called only for the exceptions they may throw. Each part must pass the identifier rules,
		// and the name is returned as given.
		enquoteIdentifier(m.group(1), false);
		enquoteIdentifier(m.group(2), false);
		return name;
	}

	/**
	 * The prefix of the network's tables and views: "MDSYS." for the default network, otherwise
	 * "OWNER.NAME#".
	 */
	public static String getNetworkPrefix(String owner, String name) {
		// A blank name means the default network whatever the owner. Otherwise owner must be
		// non-null. For example, ("scott", " net1 ") gives SCOTT.NET1#.
		if (name == null || name.trim().isEmpty()) {
			return "MDSYS.";
		}
		return owner.trim().toUpperCase() + "." + name.trim().toUpperCase() + "#";
	}

	public static void returnOracleDBtoPool(OraclePool pool, OracleDB oracleDB) {
		// A null pool or handle is a no-op, so finally blocks may call this even when borrowing
		// failed.
		if (pool == null || oracleDB == null) {
			return;
		}
		try {
			pool.returnOracleDBtoPool(oracleDB);
		} catch (SQLException e) {
			// Logged, not thrown, so it cannot replace an exception already in flight.
			log.warn("Unable to return OracleDB to pool", e);
		}
	}

	public static void closeResultSetandStatement(ResultSet rs) throws SQLException {
		// The statement is read from the result set before either is closed.
		closeResultSetandStatement(rs, rs == null ? null : rs.getStatement());
	}

	public static void closeResultSetandStatement(ResultSet rs, Statement st) throws SQLException {
		if (rs != null) {
			rs.close();
		}
		if (st != null) {
			st.close();
		}
	}

	/**
	 * True when the exception, one of its causes or one of its next exceptions has the error code.
	 */
	public static boolean checkforErrorCode(SQLException sqle, int code) {
		// The outer loop walks the cause chain, and the inner loop walks each SQLException's
		// next-exception chain. So a code wrapped in another exception or chained behind a batch
		// error is still found.
		for (Throwable t = sqle; t != null; t = t.getCause()) {
			if (t instanceof SQLException) {
				for (SQLException e = (SQLException) t; e != null; e = e.getNextException()) {
					if (e.getErrorCode() == code) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void checkStatement(OraclePreparedStatement ps) throws SQLException {
		if (ps == null || ps.isClosed()) {
			throw new SQLException("Statement is null or closed");
		}
	}

	public static String getSingleStringFromMap(List<Map<String, Object>> rows, String key) {
		// Only the first row is read. Null when there are no rows or its value under key is null;
		// otherwise the value's toString.
		if (rows == null || rows.isEmpty() || rows.get(0).get(key) == null) {
			return null;
		}
		return rows.get(0).get(key).toString();
	}

	public static void validateQueryLanguage(QueryLanguage ql) {
		if (!QueryLanguage.SPARQL.equals(ql)) {
			throw new UnsupportedQueryLanguageException("Unsupported query language " + ql);
		}
	}

	public static boolean sparqlContainsBaseDecl(String sparql) {
		return sparql != null && BASE_IN_PROLOGUE.matcher(sparql).lookingAt();
	}

	/**
	 * Reads the options of an Oracle prefix declaration, e.g. PREFIX ORACLE_SEM_SM_NS:
	 * &lt;http://oracle.com/semtech#A=T,B=F&gt; gives " A=T B=F "; "" when the prefix is absent.
	 */
	public static String genOptionsStringFromOraPrefix(String sparql, String prefixName) {
		// The prefix name is quoted into the pattern so it matches literally. find takes the first
		// matching declaration only.
		Matcher m = Pattern.compile("PREFIX\\s+" + Pattern.quote(prefixName) + ":\\s*<http://oracle\\.com/semtech#([^>]*)>",
				Pattern.CASE_INSENSITIVE).matcher(sparql);
		// Commas become spaces, and a space goes at each end so the result can be joined to other
		// option text without merging words.
		return m.find() ? " " + m.group(1).replace(',', ' ') + " " : "";
	}

	public static IRI createUriNode(String uri, OracleTranslator translator) {
		return translator.decodeURI(uri);
	}

	public static BNode createBNode(String label, OracleTranslator translator) {
		return translator.decodeBNode(label);
	}

	/**
	 * The CLOB's text is the label when a CLOB is given. A language makes a language literal, a
	 * datatype a typed one.
	 */
	public static Literal createLiteralNode(String value, String datatype, String lang, Clob clob, ValueFactory vf)
			throws SQLException {
		// JDBC CLOB positions start at 1, so this reads the text from its first character for the
		// whole length.
		String label = clob != null ? clob.getSubString(1, (int) clob.length()) : value;
		// A language takes precedence over a datatype when both are given. An empty string counts
		// as absent.
		if (lang != null && !lang.isEmpty()) {
			return vf.createLiteral(label, lang);
		}
		if (datatype != null && !datatype.isEmpty()) {
			return vf.createLiteral(label, vf.createIRI(datatype));
		}
		return vf.createLiteral(label);
	}

	public static void addHelperFunctions(OracleDB oracleDB) {
		// No helper function is needed in the database: ORACLE_ORARDF_GETPLIST is prepared, never run.
	}

	public static void populateDatabaseInfo(OracleDB oracleDB) {
		// Only the major version is checked against the supported list. The stored version is
		// major and minor joined by a dot.
		int major = oracleDB.getDbMajorVersion();
		if (!Constant.SUPPORTED_DB_VERSION.contains(Integer.toString(major))) {
			throw new OracleRuntimeException("Unsupported database version: " + oracleDB.getDbProductVersion());
		}
		oracleDB.setDbVersion(major + "." + oracleDB.getDbMinorVersion());
	}

	/**
	 * Reads the SQL reserved words from the file named by the system property, one a line, or else
	 * from the database.
	 */
	public static void populateReservedKeywords(OracleDB oracleDB) throws SQLException {
		Set<String> words = new HashSet<>();
		// The property takes precedence over the database. Words are kept upper-cased in a set, so
		// case variants and repeats collapse.
		String file = System.getProperty(Constant.SQL_RESERVED_KEYWORDS_PROPERTY);
		if (file != null && !file.trim().isEmpty()) {
			try {
				for (String line : Files.readAllLines(Paths.get(file.trim()), StandardCharsets.UTF_8)) {
					if (!line.trim().isEmpty()) {
						words.add(line.trim().toUpperCase());
					}
				}
			} catch (IOException e) {
				// An unreadable file is fatal rather than falling back to the database query.
				throw new OracleRuntimeException("Unable to read reserved keywords file " + file, e);
			}
		} else {
			for (Map<String, Object> row : oracleDB.executeQuery(RESERVED_KEYWORDS_QUERY)) {
				words.add(row.get("KEYWORD").toString().toUpperCase());
			}
		}
		oracleDB.setReservedKeywords(words);
	}

	/**
	 * Translates SPARQL to SQL with SEM_APIS.SPARQL_TO_SQL over the store's models and rulebases. The
	 * SQL is cached in the pool under the store's network and model.
	 */
	public static String translateSparqlToSql(String sparql, String options, OracleConnection conn, OracleSailStore store)
			throws SQLException {
		Attachment attachment = store.getAttachment();
		Set<String> models = new LinkedHashSet<>();
		models.add(store.getModelName());
		models.addAll(Arrays.asList(attachment.getModels()));
		String[] rulebases = attachment.getRulebases();
		// ALLOW_DUP=T is added, padded with spaces like genOptionsStringFromOraPrefix output, when
		// the query options allow duplicates.
		boolean allowDup = attachment.getQueryOptions() != null && attachment.getQueryOptions().allowDuplicate();
		String boundOptions = options + (allowDup ? " ALLOW_DUP=T " : "");
		// The key holds every input that changes the translation. The :###: separators keep
		// adjacent parts apart. For example, the set [M, A1] prints as "[M, A1]" inside it.
		String key = sparql + ":###:" + models + ":###:" + Arrays.toString(rulebases) + ":###:"
				+ store.getQueryEntailmentStatus() + ":###:" + boundOptions;
		// One cache per network, created on first use. Inside it, entries sit under the store's
		// main model name.
		NetworkCacheMap cache = store.getOraclePool().getPoolCacheMap().addNetworkToCache(store.getNetworkOwner(),
				store.getNetworkName());
		String sql = cache.getQueryFromCache(store.getModelName(), key);
		if (sql != null) {
			log.debug("translateSparqlToSql: cache hit");
			return sql;
		}
		// Mark 1 is the CLOB result, followed by the query, one mark per model, one per rulebase,
		// then status, options, network owner and network name. For example, two models and no
		// rulebase give 8 marks, with null written in place of SEM_RULEBASES.
		String call = "BEGIN ? := SEM_APIS.SPARQL_TO_SQL(?, SEM_MODELS(" + bindMarks(models.size()) + "), "
				+ (rulebases.length == 0 ? "null" : "SEM_RULEBASES(" + bindMarks(rulebases.length) + ")")
				+ ", null, ?, ?, null, null, ?, ?); END;";
		List<String> binds = new ArrayList<>();
		binds.add(sparql);
		binds.addAll(models);
		binds.addAll(Arrays.asList(rulebases));
		binds.add(store.getQueryEntailmentStatus());
		binds.add(boundOptions);
		binds.add(store.getNetworkOwner());
		binds.add(store.getNetworkName());
		log.debug("translateSparqlToSql: {} binds: {}", call, binds);
		try (OracleCallableStatement cs = (OracleCallableStatement) conn.prepareCall(call)) {
			cs.registerOutParameter(1, OracleTypes.CLOB);
			// Inputs start at index 2 because index 1 is the out parameter. The order of binds
			// must match the marks in call.
			for (int i = 0; i < binds.size(); i++) {
				cs.setString(i + 2, binds.get(i));
			}
			cs.execute();
			Clob clob = cs.getClob(1);
			// A null CLOB gives null SQL.
			sql = clob == null ? null : clob.getSubString(1, (int) clob.length());
		}
		// Reached only after the call succeeds. An SQLException from the call leaves the cache
		// unchanged.
		cache.addQueryToCache(store.getModelName(), key, sql);
		return sql;
	}

	private static String bindMarks(int count) {
		// For example, 3 gives ?,?,? and 0 gives an empty string.
		return String.join(",", Collections.nCopies(count, "?"));
	}

	public static String validateSparqlToSqlString(String sql) throws SQLException {
		// Null or blank SQL is an error. Otherwise the SQL is returned trimmed.
		if (sql == null || sql.trim().isEmpty()) {
			throw new SQLException("SPARQL to SQL translation returned no SQL");
		}
		return sql.trim();
	}

	/**
	 * The value id of each bound value, by binding name, from the pool's vid cache or the database;
	 * 0, which no stored value has, for a value the database does not know.
	 */
	public static Map<String, OracleBindValueInfo> resolveBindingSetVids(BindingSet bs, OracleSailConnection osc)
			throws SQLException {
		Map<String, OracleBindValueInfo> result = new HashMap<>();
		OracleSailStore store = osc.getOracleStore();
		// Vids use a cache separate from translations, keyed by model name then encoded term, with
		// values stored as decimal strings.
		NetworkCacheMap vids = store.getOraclePool().getPoolCacheMap().addNetworkToVidCache(store.getNetworkOwner(),
				store.getNetworkName());
		for (Binding binding : bs) {
			// The value is encoded for RES2VID with the store's model id. The encoded form is both
			// the cache key and the second bind.
			String term = osc.getTranslator().encodeForRes2VidBindVar(binding.getValue(), store.getModelID());
			String cached = vids.getQueryFromCache(store.getModelName(), term);
			Long vid = cached == null ? null : Long.valueOf(cached);
			// On a cache miss the database is asked. A value it does not know is not cached, so it
			// is asked for again on each call.
			if (vid == null) {
				try (PreparedStatement ps = osc.getOracleDB().getConnection().prepareStatement(RES2VID_QUERY)) {
					ps.setString(1, store.getNetworkPrefix() + "RDF_VALUE$");
					ps.setString(2, term);
					try (ResultSet rs = ps.executeQuery()) {
						if (rs.next()) {
							long id = rs.getLong(1);
							// wasNull tells a SQL NULL from a real id, since getLong alone returns
							// 0 for NULL.
							vid = rs.wasNull() ? null : id;
						}
					}
				}
				if (vid != null) {
					vids.addQueryToCache(store.getModelName(), term, vid.toString());
				}
			}
			// Every binding gets an entry, and unknown values get id 0.
			result.put(binding.getName(), new OracleBindValueInfo(binding.getValue(), vid == null ? 0L : vid));
		}
		return result;
	}

	/**
	 * Turns "no valid entailment" (55340) into the exception of the entailment's status; every other
	 * case rethrows the given exception.
	 */
	public static void processSqlExceptionAfterQueryExecution(OracleSailConnection osc, SQLException sqle)
			throws SQLException {
		// Only the valid-entailment error is mapped, and only for the three statuses listed. Any
		// other status falls through to the rethrow below, as do all other errors.
		if (checkforErrorCode(sqle, Constant.OER_RDF_VALID_ENT_DOES_NOT_EXIST)) {
			// The status is queried on the same connection after the query has failed.
			switch (osc.getStatusForEntailedGraph()) {
			case Constant.INCOMPLETE_ENTAILMENT:
				throw new IncompleteStatusException("The entailment is incomplete: " + sqle.getMessage());
			case Constant.INVALID_ENTAILMENT:
				throw new InvalidStatusException("The entailment is invalid: " + sqle.getMessage());
			case Constant.NO_SUCH_ENTAILMENT:
				throw new NoEntailmentException("No entailment exists: " + sqle.getMessage());
			default:
				break;
			}
		}
		throw sqle;
	}
}
