// Part of the stand-in for an Oracle Database (see Database): runs one SQL statement the adapter
// sends. A statement it does not know fails with ORA-00900 naming the text.
package standin.db;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;

import standin.db.Database.Entailment;
import standin.db.Database.Index;
import standin.db.Database.Model;
import standin.db.Database.Network;
import standin.db.Database.Table;

final class Sql {
	private static final int CI = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	private static final String NAME = "(\"[^\"]+\"|[\\w$#]+)(?:\\.(\"[^\"]+\"|[\\w$#]+))?";
	/** A fixed list of common Oracle reserved words, as V$RESERVED_WORDS reports them. */
	static final List<String> RESERVED = Arrays.asList("ACCESS", "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "AUDIT", "BETWEEN",
			"BY", "CHAR", "CHECK", "CLUSTER", "COLUMN", "COMMENT", "COMPRESS", "CONNECT", "CREATE", "CURRENT", "DATE", "DECIMAL", "DEFAULT",
			"DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "EXCLUSIVE", "EXISTS", "FILE", "FLOAT", "FOR", "FROM", "GRANT", "GROUP", "HAVING",
			"IDENTIFIED", "IMMEDIATE", "IN", "INCREMENT", "INDEX", "INITIAL", "INSERT", "INTEGER", "INTERSECT", "INTO", "IS", "LEVEL", "LIKE",
			"LOCK", "LONG", "MAXEXTENTS", "MINUS", "MODE", "MODIFY", "NOAUDIT", "NOCOMPRESS", "NOT", "NOWAIT", "NULL", "NUMBER", "OF",
			"OFFLINE", "ON", "ONLINE", "OPTION", "OR", "ORDER", "PCTFREE", "PRIOR", "PUBLIC", "RAW", "RENAME", "RESOURCE", "REVOKE", "ROW",
			"ROWID", "ROWNUM", "ROWS", "SELECT", "SESSION", "SET", "SHARE", "SIZE", "SMALLINT", "START", "SYNONYM", "SYSDATE", "TABLE",
			"THEN", "TO", "TRIGGER", "UID", "UNION", "UNIQUE", "UPDATE", "USER", "VALIDATE", "VALUES", "VARCHAR", "VARCHAR2", "VIEW",
			"WHENEVER", "WHERE", "WITH");

	final Session s;
	final Database db;
	final Stmt.Binds b;
	private int nextParam = 1;

	Sql(Session s, Stmt.Binds b) {
		this.s = s;
		this.db = s.db;
		this.b = b;
	}

	Object nextParam() {
		return b.index(nextParam++);
	}

	Result execute(String text) throws SQLException {
		if (Pattern.compile("^\\s*SELECT\\b.*\\bFROM\\s+TABLE\\s*\\(\\s*SEM_MATCH\\s*\\(", CI).matcher(text).find()) {
			return new Sparql(this).match(text);
		}
		String t = text.replaceAll("(?s)/\\*.*?\\*/", " ").trim();
		if (t.regionMatches(true, 0, "BEGIN", 0, 5)) {
			return new Plsql(this).call(t);
		}
		Matcher m;
		if (t.matches("(?is)alter\\s+session\\s.*")) {
			// Every ALTER SESSION succeeds and changes nothing here, whereas Oracle applies the
			// setting to the session.
			return Result.count(0);
		}
		// No privilege is recorded: the statement only commits and checks that the table exists,
		// whereas Oracle grants the privilege to the grantee.
		if ((m = match("grant\\s+\\w+\\s+on\\s+(\\S+)\\s+to\\s+\\S+", t)) != null) {
			s.commit();
			table(m.group(1));
			return Result.count(0);
		}
		// No lock is taken here, whereas Oracle holds a table lock until the transaction ends.
		if ((m = match("lock\\s+table\\s+(\\S+)\\s+in\\s+.*", t)) != null) {
			table(m.group(1));
			return Result.count(0);
		}
		// Tables made with GLOBAL TEMPORARY are ordinary shared tables here, so rows stay after
		// commit and every session sees them. Oracle keeps such rows private to the session and by
		// default deletes them at commit.
		if ((m = match("create\\s+(global\\s+temporary\\s+)?table\\s+(\\S+?)\\s*\\((.*)\\)[^)]*", t)) != null) {
			return createTable(m.group(2), m.group(3));
		}
		if ((m = match("(drop|truncate)\\s+table\\s+(\\S+)", t)) != null) {
			return dropOrTruncate(m.group(1).equalsIgnoreCase("drop"), m.group(2));
		}
		if ((m = match("create\\s+index\\s+(\\S+)\\s+on\\s+(\\S+?)(?:\\s+\\w+)?\\s*\\((.*)\\)([^)]*)", t)) != null) {
			return createIndex(m.group(1), m.group(2), m.group(3), m.group(4));
		}
		if ((m = match("drop\\s+index\\s+(\\S+)", t)) != null) {
			s.commit();
			db.indexes.remove(index(m.group(1)));
			return Result.count(0);
		}
		if ((m = match("alter\\s+index\\s+(\\S+)\\s+(rebuild|unusable)\\b.*", t)) != null) {
			s.commit();
			db.indexes.get(index(m.group(1))).status = m.group(2).equalsIgnoreCase("rebuild") ? "VALID" : "UNUSABLE";
			return Result.count(0);
		}
		if ((m = match("insert\\s+into\\s+(\\S+)\\s*\\(\\s*\\S+\\s*\\)\\s*values\\s*\\(\\s*sdo_rdf_triple_s\\s*\\((.*)\\)\\s*\\)", t)) != null) {
			return insertTriple(m.group(1), m.group(2));
		}
		if ((m = match("insert\\s+into\\s+(\\S+)\\s*\\(\\s*\\S+\\s*\\)\\s*select\\s+sdo_rdf_triple_s\\s*\\(\\s*'([^']*)'.*\\)\\s+from\\s+(\\S+)", t)) != null) {
			return insertTriplesFromClobTable(m.group(1), m.group(2), m.group(3));
		}
		if ((m = match("insert\\s+into\\s+(\\S+?)\\s*(?:\\(([^)]*)\\))?\\s*values\\s*\\((.*)\\)", t)) != null) {
			return insertRow(m.group(1), m.group(2), m.group(3));
		}
		if ((m = match("delete\\s+from\\s+(\\S+)\\s+a\\s+where\\s+1=1(.*)", t)) != null) {
			return new Sparql(this).deleteTriples(m.group(1), m.group(2));
		}
		if ((m = match("delete\\s+from\\s+(\\S+)\\s+where\\s+nvl\\((\\w+)\\s*,\\s*'([^']*)'\\)\\s*=\\s*nvl\\(\\?\\s*,\\s*'([^']*)'\\)", t)) != null) {
			return deleteRows(m.group(1), m.group(2), m.group(3), m.group(4));
		}
		if ((m = match("with\\s+quads\\s+as\\s+(.*)", t)) != null) {
			return new Sparql(this).countQuads(m.group(1));
		}
		if ((m = match("select\\s+sem_apis\\.res2vid\\s*\\(\\s*\\?\\s*,\\s*\\?\\s*\\)\\s+from\\s+dual", t)) != null) {
			Result r = new Result("RES2VID");
			r.rows.add(new Object[] {res2vid(text(nextParam()), text(nextParam()))});
			return r;
		}
		if ((m = match("select\\s+(.*?)\\s+from\\s+(\\S+)(?:\\s+where\\s+(.*))?", t)) != null) {
			return select(m.group(1), m.group(2), m.group(3));
		}
		throw Database.error(900, "invalid SQL statement: " + text);
	}

	private static Matcher match(String regex, String text) {
		Matcher m = Pattern.compile(regex, CI).matcher(text);
		return m.matches() ? m : null;
	}

	/** The value id of an RDF term, or null when the network does not know it. */
	Long res2vid(String valueTable, String term) throws SQLException {
		if (term == null) {
			return null;
		}
		return network(valueTable, "RDF_VALUE$").id(Sparql.term(term), false);
	}

	/** The network an object such as MDSYS.SEM_MODEL$ or RDFUSER.NET1#RDF_VALUE$ belongs to. */
	Network network(String qualified, String object) throws SQLException {
		String[] q = split(qualified);
		if (!q[1].endsWith(object)) {
			throw Database.error(942, "table or view does not exist: " + qualified);
		}
		return db.network(q[0] + "." + q[1].substring(0, q[1].length() - object.length()));
	}

	/** Owner and name of a possibly qualified name, unquoted ones upper-cased. */
	String[] split(String qualified) throws SQLException {
		Matcher m = Pattern.compile(NAME).matcher(qualified.trim());
		if (!m.matches()) {
			throw Database.error(903, "invalid table name: " + qualified);
		}
		return m.group(2) == null ? new String[] {s.user, ident(m.group(1))} : new String[] {ident(m.group(1)), ident(m.group(2))};
	}

	static String ident(String part) {
		String p = part.trim();
		return p.startsWith("\"") ? p.substring(1, p.length() - 1) : p.toUpperCase();
	}

	Table table(String qualified) throws SQLException {
		String[] q = split(qualified);
		Table t = db.tables.get(q[0] + "." + q[1]);
		if (t == null) {
			throw Database.error(942, "table or view does not exist: " + qualified);
		}
		return t;
	}

	private String index(String qualified) throws SQLException {
		String[] q = split(qualified);
		String key = q[0] + "." + q[1];
		if (!db.indexes.containsKey(key)) {
			throw Database.error(1418, "specified index does not exist: " + qualified);
		}
		return key;
	}

	/** The model a triple statement writes to: an RDFT_ view of a network, or an application table. */
	Model tripleTarget(String target) throws SQLException {
		String[] q = split(target);
		int h = q[1].indexOf('#');
		if (q[1].startsWith("RDFT_", h + 1)) {
			return db.network(q[0] + "." + q[1].substring(0, h + 1)).model(q[1].substring(h + 6));
		}
		Table t = table(target);
		for (Network n : db.networks.values()) {
			for (Model m : n.models.values()) {
				if ((t.owner + "." + t.name).equals(m.tableKey)) {
					return m;
				}
			}
		}
		throw Database.error(55300, "no model is stored in table " + target);
	}

	Network networkOf(Model model) {
		for (Network n : db.networks.values()) {
			if (n.models.get(model.name) == model) {
				return n;
			}
		}
		throw new IllegalStateException(model.name);
	}

	private Result insertTriple(String target, String argText) throws SQLException {
		List<Object> args = new Plsql(this).values(argText);
		Model model = tripleTarget(target);
		String m = text(args.get(0));
		int colon = m.indexOf(':');
		if (!m.substring(0, colon < 0 ? m.length() : colon).trim().equalsIgnoreCase(model.name)) {
			throw Database.error(55300, "model " + m + " does not exist");
		}
		Resource graph = colon < 0 ? null : (Resource) Sparql.term(m.substring(colon + 1));
		Statement st = Sparql.quad(text(args.get(1)), text(args.get(2)), text(args.get(3)), graph);
		networkOf(model).add(s, model, st);
		return Result.count(1);
	}

	private Result insertTriplesFromClobTable(String target, String modelName, String source) throws SQLException {
		Model model = tripleTarget(target);
		if (!model.name.equalsIgnoreCase(modelName)) {
			throw Database.error(55300, "model " + modelName + " does not exist");
		}
		Table t = table(source);
		int n = 0;
		for (Object[] row : new ArrayList<>(t.rows)) {
			Object g = row[t.column("G")];
			networkOf(model).add(s, model, Sparql.quad(text(row[t.column("S")]), text(row[t.column("P")]), text(row[t.column("O")]),
					g == null ? null : (Resource) Sparql.term(text(g))));
			n++;
		}
		return Result.count(n);
	}

	static String text(Object v) {
		return v == null ? null : v.toString();
	}

	private Result createTable(String name, String columnText) throws SQLException {
		s.commit();
		String[] q = split(name);
		String key = q[0] + "." + q[1];
		if (db.tables.containsKey(key)) {
			throw Database.error(955, "name is already used by an existing object");
		}
		Table t = new Table(q[0], q[1]);
		for (String col : Plsql.splitTopLevel(columnText)) {
			String[] parts = col.trim().split("\\s+");
			t.columns.add(ident(parts[0]));
			// Only the column name and the first word of its type are kept. Constraints such as
			// NOT NULL or PRIMARY KEY, and defaults, are not enforced, unlike in Oracle.
			t.types.add(parts.length > 1 ? parts[1].toUpperCase() : "");
		}
		db.tables.put(key, t);
		return Result.count(0);
	}

	private Result dropOrTruncate(boolean drop, String name) throws SQLException {
		s.commit();
		Table t = table(name);
		String key = t.owner + "." + t.name;
		if (drop) {
			db.tables.remove(key);
			db.indexes.values().removeIf(i -> (i.tableOwner + "." + i.tableName).equals(key));
		} else {
			t.rows.clear();
			if (t.holdsTriples()) {
				Model m = tripleTarget(name);
				m.quads.clear();
				networkOf(m).invalidate(m);
			}
		}
		return Result.count(0);
	}

	private Result createIndex(String name, String tableName, String columns, String options) throws SQLException {
		s.commit();
		String[] q = split(name);
		Table t = table(tableName);
		if (db.indexes.containsKey(q[0] + "." + q[1])) {
			throw Database.error(955, "name is already used by an existing object");
		}
		Matcher c = Pattern.compile("\\bCOMPRESS\\s+(\\d+)", CI).matcher(options);
		int prefix = c.find() ? Integer.parseInt(c.group(1)) : options.toUpperCase().contains("COMPRESS") ? Plsql.splitTopLevel(columns).size() : 0;
		db.indexes.put(q[0] + "." + q[1], new Index(q[0], q[1], t.owner, t.name, prefix));
		return Result.count(0);
	}

	private Result insertRow(String name, String columnText, String valueText) throws SQLException {
		Table t = table(name);
		List<String> cols = columnText == null ? t.columns : new ArrayList<>();
		if (columnText != null) {
			for (String c : columnText.split(",")) {
				cols.add(ident(c));
			}
		}
		List<Object> values = new Plsql(this).values(valueText);
		if (values.size() != cols.size()) {
			throw Database.error(values.size() < cols.size() ? 947 : 913, "not enough or too many values");
		}
		Object[] row = new Object[t.columns.size()];
		for (int i = 0; i < cols.size(); i++) {
			Object v = "".equals(values.get(i)) ? null : values.get(i);
			int c = t.column(cols.get(i));
			Matcher size = Pattern.compile("VARCHAR2\\((\\d+)\\)").matcher(t.types.get(c));
			if (v != null && size.matches() && v.toString().getBytes(StandardCharsets.UTF_8).length > Integer.parseInt(size.group(1))) {
				throw Database.error(12899, "value too large for column \"" + t.owner + "\".\"" + t.name + "\".\"" + t.columns.get(c) + "\"");
			}
			row[c] = v instanceof Clob ? new TextClob(v.toString()) : v;
		}
		t.rows.add(row);
		s.undo(() -> t.rows.remove(row));
		return Result.count(1);
	}

	private Result deleteRows(String name, String column, String marker, String marker2) throws SQLException {
		Table t = table(name);
		int c = t.column(column);
		Object p = nextParam();
		String key = p == null || p.toString().isEmpty() ? marker2 : p.toString();
		int n = 0;
		for (Object[] row : new ArrayList<>(t.rows)) {
			if ((row[c] == null ? marker : row[c].toString()).equals(key)) {
				int at = t.rows.indexOf(row);
				t.rows.remove(at);
				s.undo(() -> t.rows.add(Math.min(at, t.rows.size()), row));
				n++;
			}
		}
		return Result.count(n);
	}

	/** SELECT items FROM source [WHERE col = ? AND col <> 'x' ...] over tables and dictionary views. */
	private Result select(String items, String source, String where) throws SQLException {
		Result all = source(source);
		List<Object[]> rows = new ArrayList<>();
		List<String[]> conditions = new ArrayList<>();
		if (where != null) {
			for (String cond : where.split("(?i)\\s+AND\\s+")) {
				Matcher m = match("\\s*(\\w+)\\s*(=|<>|!=)\\s*(\\?|'[^']*'|\\d+)\\s*", cond);
				if (m == null) {
					throw Database.error(900, "invalid SQL statement: unsupported condition " + cond);
				}
				String v = m.group(3).equals("?") ? text(nextParam()) : m.group(3).replaceAll("^'|'$", "");
				conditions.add(new String[] {m.group(1), m.group(2), v});
			}
		}
		for (Object[] row : all.rows) {
			boolean keep = true;
			for (String[] c : conditions) {
				int col = columnOf(all, c[0]);
				boolean equal = row[col] != null && row[col].toString().equals(c[2]);
				// A NULL cell fails = and passes <> or != here. In Oracle a comparison with NULL
				// is unknown, so such a row is left out for either operator.
				keep &= c[1].equals("=") == equal;
			}
			if (keep) {
				rows.add(row);
			}
		}
		if (items.trim().equals("*")) {
			all.rows.clear();
			all.rows.addAll(rows);
			return all;
		}
		List<String> names = new ArrayList<>();
		for (String item : items.split(",")) {
			names.add(item.trim().startsWith("\"") ? ident(item) : item.trim().toUpperCase());
		}
		Result r = new Result(names);
		// Any COUNT item, including COUNT(column), counts every kept row here. Oracle's
		// COUNT(column) skips rows where that column is NULL.
		if (names.size() == 1 && names.get(0).matches("COUNT\\(.*\\)")) {
			r.rows.add(new Object[] {rows.size()});
			return r;
		}
		for (Object[] row : rows) {
			Object[] out = new Object[names.size()];
			for (int i = 0; i < out.length; i++) {
				out[i] = names.get(i).matches("\\d+") ? Integer.valueOf(names.get(i)) : row[columnOf(all, names.get(i))];
			}
			r.rows.add(out);
		}
		return r;
	}

	private static int columnOf(Result r, String name) throws SQLException {
		int i = r.columns.indexOf(ident(name));
		if (i < 0) {
			throw Database.error(904, "\"" + name.toUpperCase() + "\": invalid identifier");
		}
		return i;
	}

	/** The rows of a table or of a dictionary view the adapter reads. */
	private Result source(String source) throws SQLException {
		String upper = source.toUpperCase();
		Result r;
		if (upper.endsWith("SEM_MODEL$")) {
			r = new Result("MODEL_NAME", "OWNER", "MODEL_ID", "TABLE_NAME", "COLUMN_NAME", "MODEL_TYPE");
			for (Model m : network(source, "SEM_MODEL$").models.values()) {
				r.rows.add(new Object[] {m.name, m.owner, m.id, m.tableName, m.column, "M"});
			}
		} else if (upper.endsWith("SEM_RULES_INDEX_INFO")) {
			r = new Result("OWNER", "INDEX_NAME", "STATUS");
			for (Entailment e : network(source, "SEM_RULES_INDEX_INFO").entailments.values()) {
				r.rows.add(new Object[] {e.owner, e.name, e.status});
			}
		} else if (upper.equals("SYS.ALL_INDEXES")) {
			r = new Result("OWNER", "INDEX_NAME", "TABLE_OWNER", "TABLE_NAME", "STATUS", "PREFIX_LENGTH");
			for (Index i : db.indexes.values()) {
				r.rows.add(new Object[] {i.owner, i.name, i.tableOwner, i.tableName, i.status, i.prefixLength});
			}
		} else if (upper.equals("V$RESERVED_WORDS")) {
			// The word list is fixed here and every row says Y. Oracle's V$RESERVED_WORDS lists
			// many more keywords, with Y or N as each is reserved or not.
			r = new Result("KEYWORD", "RESERVED");
			for (String w : RESERVED) {
				r.rows.add(new Object[] {w, "Y"});
			}
		} else if (upper.equals("USER_USERS")) {
			r = new Result("USERNAME", "DEFAULT_TABLESPACE");
			r.rows.add(new Object[] {s.user, "USERS"});
		} else if (upper.matches("[^.]+\\.([^.#]+#)?RDFI_.+")) {
			String[] q = split(source);
			int h = q[1].indexOf('#');
			Entailment e = db.network(q[0] + "." + q[1].substring(0, h + 1)).entailments.get(q[1].substring(h + 6));
			if (e == null) {
				throw Database.error(942, "table or view does not exist: " + source);
			}
			r = new Result("S", "P", "O", "G");
			for (Statement st : e.inferred) {
				r.rows.add(new Object[] {st.getSubject(), st.getPredicate(), st.getObject(), st.getContext()});
			}
		} else {
			Table t = table(source);
			r = new Result(new ArrayList<>(t.columns));
			r.rows.addAll(t.rows);
		}
		return r;
	}

	/** Converts a stored value to what a JDBC getter returns. */
	static Object convert(Object v, Class<?> type) throws SQLException {
		if (type == Clob.class) {
			return Result.clob(v);
		}
		if (type == String.class) {
			return v == null ? null : v.toString();
		}
		if (type == long.class || type == int.class || type == float.class || type == double.class) {
			// A string that is not a number makes Double.valueOf throw NumberFormatException here,
			// not the SQLException a JDBC getter raises.
			Number n = v == null ? 0 : v instanceof Number ? (Number) v : Double.valueOf(v.toString());
			return type == long.class ? (Object) n.longValue() : type == int.class ? (Object) n.intValue()
					: type == float.class ? (Object) n.floatValue() : (Object) n.doubleValue();
		}
		if (type == Object.class) {
			return v;
		}
		// Getters for other types, such as getBoolean, getBigDecimal or getTimestamp, throw here,
		// while the Oracle driver supports them.
		throw new java.sql.SQLFeatureNotSupportedException("get " + type.getSimpleName());
	}

	/** equals, hashCode and toString of a proxy. */
	static Object objectMethod(Object owner, Object proxy, Method m, Object[] a) {
		switch (m.getName()) {
		case "equals":
			return proxy == a[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		default:
			return owner.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
		}
	}

	static Set<String> upper(List<?> names) {
		Set<String> r = new LinkedHashSet<>();
		for (Object n : names) {
			r.add(n.toString().trim().toUpperCase());
		}
		return r;
	}
}
