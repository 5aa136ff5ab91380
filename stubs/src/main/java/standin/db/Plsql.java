// Part of the stand-in for an Oracle Database (see Database): runs a PL/SQL call
// "BEGIN [? :=] PKG.PROC(args); END;" of SEM_APIS or DBMS_STATS. Arguments are ? and :name binds,
// 'literals', numbers, null, names, nested SEM_MODELS(...)/SEM_RULEBASES(...) and named x=>v.
package standin.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;

import standin.db.Database.Entailment;
import standin.db.Database.Model;
import standin.db.Database.Network;
import standin.db.Database.Table;

final class Plsql {
	/**
	 * Only these four rulebases exist here, unlike Oracle Database, which also ships others such
	 * as OWLSIF and SKOSCORE; any other name is rejected when an entailment is created.
	 */
	static final List<String> RULEBASES = Arrays.asList("RDFS", "RDFS++", "OWLPRIME", "OWL2RL");
	private static final Pattern CALL = Pattern.compile("BEGIN\\s+(\\?\\s*:=\\s*)?([\\w$.]+)\\s*\\((.*)\\)\\s*;\\s*END\\s*;?",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern NAMED = Pattern.compile("([A-Za-z_][\\w$]*)\\s*=>");
	private static final Pattern WORD = Pattern.compile("[\\w$#.]+");

	/** One argument of a call: its name when given as name=>value. */
	static final class Arg {
		final String name;
		final Object value;

		Arg(String name, Object value) {
			this.name = name;
			this.value = value;
		}
	}

	private final Sql sql;
	private String text;
	private int pos;

	Plsql(Sql sql) {
		this.sql = sql;
	}

	Result call(String t) throws SQLException {
		Matcher m = CALL.matcher(t);
		if (!m.matches()) {
			throw Database.error(6550, "PLS-00103: unsupported PL/SQL block: " + t);
		}
		if (m.group(1) != null) {
			sql.nextParam();
		}
		List<Arg> args = parse(m.group(3));
		String proc = m.group(2).toUpperCase(Locale.ROOT);
		switch (proc) {
		case "SEM_APIS.CREATE_SEM_MODEL":
			createModel(args);
			break;
		case "SEM_APIS.TRUNCATE_SEM_MODEL": {
			sql.s.commit();
			Network n = net(args, -1, -1);
			Model model = n.model(str(args, 0, null));
			model.quads.clear();
			n.invalidate(model);
			break;
		}
		case "SEM_APIS.SPARQL_TO_SQL":
			sql.b.out.put(1, new TextClob(new Sparql(sql).toSql(str(args, 0, null), list(args, 1), list(args, 2), str(args, 4, null),
					str(args, 5, null), str(args, 8, "NETWORK_OWNER"), str(args, 9, "NETWORK_NAME"))));
			break;
		case "SEM_APIS.UPDATE_MODEL":
			new Sparql(sql).update(net(args, 7, 8), str(args, 0, null), str(args, 1, null), list(args, 2), list(args, 3), str(args, 4, null),
					str(args, 6, null));
			break;
		case "SEM_APIS.BULK_LOAD_FROM_STAGING_TABLE":
			bulkLoad(net(args, -1, -1), str(args, 0, null), str(args, 1, null), str(args, 2, null));
			break;
		case "SEM_APIS.CREATE_ENTAILMENT":
			createEntailment(net(args, -1, -1), str(args, 0, null), list(args, 1), list(args, 2));
			break;
		case "SEM_APIS.DROP_ENTAILMENT": {
			sql.s.commit();
			Network n = net(args, -1, -1);
			n.entailments.remove(entailment(n, str(args, 0, null)).name);
			break;
		}
		// Only checks that the model exists and gathers no statistics, unlike Oracle Database,
		// where SEM_APIS.ANALYZE_MODEL collects optimizer statistics for the model.
		case "SEM_APIS.ANALYZE_MODEL":
			net(args, -1, -1).model(str(args, 0, null));
			break;
		// Only checks that the entailment exists, unlike Oracle Database, which collects
		// statistics on it.
		case "SEM_APIS.ANALYZE_RULES_INDEX":
			entailment(net(args, -1, -1), str(args, 0, null));
			break;
		// Only checks that the table exists, unlike DBMS_STATS.GATHER_TABLE_STATS in Oracle
		// Database, which gathers optimizer statistics for it.
		case "DBMS_STATS.GATHER_TABLE_STATS":
			sql.table(str(args, 0, "OWNNAME") + "." + str(args, 1, "TABNAME"));
			break;
		default:
			throw Database.error(6550, "PLS-00201: identifier '" + m.group(2) + "' must be declared");
		}
		return Result.count(0);
	}

	private void createModel(List<Arg> args) throws SQLException {
		sql.s.commit();
		Network n = net(args, 5, 6);
		String name = str(args, 0, "MODEL_NAME");
		if (n.models.containsKey(name.toUpperCase())) {
			throw Database.error(20000, "model " + name + " already exists");
		}
		String table = str(args, 1, "TABLE_NAME");
		Table t = table == null ? null : sql.table(table);
		String column = t == null ? null : t.columns.get(t.column(str(args, 2, "COLUMN_NAME")));
		Model m = n.newModel(name, sql.s.user);
		if (t != null) {
			m.tableKey = t.owner + "." + t.name;
			m.tableName = t.name;
			m.column = column;
		}
	}

	private void bulkLoad(Network n, String modelName, String owner, String tableName) throws SQLException {
		sql.s.commit();
		Model model = n.model(modelName);
		Table t = sql.table(owner + "." + tableName);
		for (Object[] row : t.rows) {
			Object g = row[t.column("RDF$STC_GRAPH")];
			n.add(sql.s, model, Sparql.quad(Sql.text(row[t.column("RDF$STC_SUB")]), Sql.text(row[t.column("RDF$STC_PRED")]),
					Sql.text(row[t.column("RDF$STC_OBJ")]), g == null ? null : (Resource) Sparql.term(g.toString())));
		}
		sql.s.commit();
	}

	private void createEntailment(Network n, String name, List<Object> models, List<Object> rulebases) throws SQLException {
		sql.s.commit();
		List<Statement> quads = new ArrayList<>();
		for (String m : Sql.upper(models)) {
			quads.addAll(n.model(m).quads);
		}
		for (String r : Sql.upper(rulebases == null ? new ArrayList<>() : rulebases)) {
			if (!RULEBASES.contains(r)) {
				throw Database.error(55301, "rulebase " + r + " does not exist");
			}
		}
		Entailment old = n.entailments.get(name.toUpperCase());
		if (old != null && old.status.equals("VALID")) {
			throw Database.error(20000, "entailment " + name + " already exists and is valid");
		}
		Entailment e = new Entailment(name.toUpperCase(), sql.s.user, new ArrayList<>(Sql.upper(models)),
				new ArrayList<>(Sql.upper(rulebases == null ? new ArrayList<>() : rulebases)));
		e.inferred = Sparql.entail(quads);
		for (Statement st : e.inferred) {
			Sparql.register(n, st);
		}
		n.entailments.put(e.name, e);
	}

	private static Entailment entailment(Network n, String name) throws SQLException {
		Entailment e = n.entailments.get(name.toUpperCase());
		if (e == null) {
			throw Database.error(20000, "entailment " + name + " does not exist");
		}
		return e;
	}

	private Network net(List<Arg> a, int ownerAt, int nameAt) throws SQLException {
		String name = str(a, nameAt, "NETWORK_NAME");
		return sql.db.network(name == null ? "MDSYS." : str(a, ownerAt, "NETWORK_OWNER").toUpperCase() + "." + name.toUpperCase() + "#");
	}

	private static Object arg(List<Arg> args, int at, String name) {
		for (Arg a : args) {
			if (a.name != null && a.name.equalsIgnoreCase(name)) {
				return a.value;
			}
		}
		return at >= 0 && at < args.size() && args.get(at).name == null ? args.get(at).value : null;
	}

	private static String str(List<Arg> args, int at, String name) {
		return Sql.text(arg(args, at, name));
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(List<Arg> args, int at) {
		return (List<Object>) arg(args, at, null);
	}

	/** The values of a comma-separated argument list. */
	List<Object> values(String argText) throws SQLException {
		List<Object> r = new ArrayList<>();
		for (Arg a : parse(argText)) {
			r.add(a.value);
		}
		return r;
	}

	/** Parses an argument list from the start of the text up to its closing parenthesis. */
	List<Arg> parse(String argText) throws SQLException {
		text = argText;
		pos = 0;
		return list();
	}

	private List<Arg> list() throws SQLException {
		List<Arg> r = new ArrayList<>();
		skip();
		if (pos >= text.length() || text.charAt(pos) == ')') {
			return r;
		}
		while (true) {
			skip();
			String name = null;
			Matcher m = NAMED.matcher(text).region(pos, text.length());
			if (m.lookingAt()) {
				name = m.group(1);
				pos = m.end();
			}
			r.add(new Arg(name, value()));
			skip();
			if (pos < text.length() && text.charAt(pos) == ',') {
				pos++;
			} else {
				return r;
			}
		}
	}

	private Object value() throws SQLException {
		skip();
		if (pos >= text.length()) {
			throw Database.error(936, "missing expression");
		}
		char c = text.charAt(pos);
		if (c == '?') {
			pos++;
			return sql.nextParam();
		}
		if (c == '\'') {
			StringBuilder sb = new StringBuilder();
			while (true) {
				int q = text.indexOf('\'', pos + 1);
				if (q < 0) {
					throw Database.error(1756, "quoted string not properly terminated");
				}
				sb.append(text, pos + 1, q);
				pos = q + 1;
				if (pos < text.length() && text.charAt(pos) == '\'') {
					sb.append('\'');
				} else {
					return sb.toString();
				}
			}
		}
		boolean bind = c == ':';
		Matcher m = WORD.matcher(text).region(bind ? pos + 1 : pos, text.length());
		if (!m.lookingAt()) {
			throw Database.error(936, "missing expression at: " + text.substring(pos));
		}
		String word = m.group();
		pos = m.end();
		if (bind) {
			return sql.b.name(word);
		}
		if (Character.isDigit(word.charAt(0))) {
			return word.contains(".") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
		}
		skip();
		if (pos < text.length() && text.charAt(pos) == '(') {
			pos++;
			List<Object> inner = new ArrayList<>();
			for (Arg a : list()) {
				inner.add(a.value);
			}
			skip();
			pos++;
			return inner;
		}
		switch (word.toUpperCase(Locale.ROOT)) {
		case "NULL":
			return null;
		case "TRUE":
			return Boolean.TRUE;
		case "FALSE":
			return Boolean.FALSE;
		default:
			return word;
		}
	}

	private void skip() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	/** Splits at the commas that are outside parentheses and quotes. */
	static List<String> splitTopLevel(String s) {
		List<String> r = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				r.add(s.substring(start, i));
				start = i + 1;
			}
		}
		r.add(s.substring(start));
		return r;
	}
}
