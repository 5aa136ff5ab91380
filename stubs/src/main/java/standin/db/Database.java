// Stand-in for an Oracle Database with its RDF semantic network, held in memory: one database per
// JDBC URL, nothing is opened on the network. It holds networks (value dictionary, models,
// entailments), plain tables and indexes, and runs the SQL and PL/SQL the adapter sends (see Sql).
package standin.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;

public final class Database {
	private static final Map<String, Database> BY_URL = new HashMap<>();

	final Map<String, Network> networks = new HashMap<>();
	final Map<String, Table> tables = new LinkedHashMap<>();
	final Map<String, Index> indexes = new LinkedHashMap<>();

	private Database() {
	}

	/** Opens a session on the database of the URL; the user name is reported upper-cased. */
	public static Connection connect(String url, String user) throws SQLException {
		// No password is checked here, unlike Oracle Database, which refuses a logon with a wrong
		// one; only a missing or blank user name gives ORA-01017.
		if (url == null || !url.startsWith("jdbc:oracle:thin:")) {
			throw new SQLException("Invalid Oracle URL specified: " + url, "99999", 17067);
		}
		if (user == null || user.trim().isEmpty()) {
			throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
		}
		Database db;
		synchronized (BY_URL) {
			db = BY_URL.computeIfAbsent(url, u -> new Database());
		}
		return new Session(db, user.trim().toUpperCase()).proxy();
	}

	Network network(String prefix) {
		return networks.computeIfAbsent(prefix.toUpperCase(), k -> new Network());
	}

	static SQLException error(int code, String message) {
		return new SQLException(String.format("ORA-%05d: %s", code, message), "99999", code);
	}

	/** A semantic network: its value dictionary, models and entailments. */
	static final class Network {
		final Map<Value, Long> ids = new HashMap<>();
		final Map<Long, Value> values = new HashMap<>();
		final Map<String, Model> models = new LinkedHashMap<>();
		final Map<String, Entailment> entailments = new LinkedHashMap<>();
		private int nextModelId = 1;

		Long id(Value v, boolean create) {
			Long id = ids.get(v);
			if (id == null && create) {
				id = (long) ids.size() + 1;
				ids.put(v, id);
				values.put(id, v);
			}
			return id;
		}

		Model model(String name) throws SQLException {
			Model m = models.get(name.toUpperCase());
			if (m == null) {
				throw error(55300, "model " + name + " does not exist");
			}
			return m;
		}

		Model newModel(String name, String owner) {
			Model m = new Model(name.toUpperCase(), owner, nextModelId++);
			models.put(m.name, m);
			return m;
		}

		void add(Session s, Model m, Statement st) {
			for (Value v : new Value[] {st.getSubject(), st.getPredicate(), st.getObject(), st.getContext()}) {
				if (v != null) {
					id(v, true);
				}
			}
			if (m.quads.add(st)) {
				invalidate(m);
				s.undo(() -> m.quads.remove(st));
			}
		}

		void remove(Session s, Model m, Statement st) {
			if (m.quads.remove(st)) {
				invalidate(m);
				s.undo(() -> m.quads.add(st));
			}
		}

		void invalidate(Model m) {
			for (Entailment e : entailments.values()) {
				if (e.models.contains(m.name)) {
					e.status = "INVALID";
				}
			}
		}
	}

	static final class Model {
		final String name;
		final String owner;
		final int id;
		String tableKey;
		String tableName;
		String column;
		final Set<Statement> quads = new LinkedHashSet<>();

		Model(String name, String owner, int id) {
			this.name = name;
			this.owner = owner;
			this.id = id;
		}
	}

	static final class Entailment {
		final String name;
		final String owner;
		final List<String> models;
		final List<String> rulebases;
		String status = "VALID";
		Set<Statement> inferred = new LinkedHashSet<>();

		Entailment(String name, String owner, List<String> models, List<String> rulebases) {
			this.name = name;
			this.owner = owner;
			this.models = models;
			this.rulebases = rulebases;
		}
	}

	static final class Table {
		final String owner;
		final String name;
		final List<String> columns = new ArrayList<>();
		final List<String> types = new ArrayList<>();
		final List<Object[]> rows = new ArrayList<>();

		Table(String owner, String name) {
			this.owner = owner;
			this.name = name;
		}

		int column(String name) throws SQLException {
			int i = columns.indexOf(Sql.ident(name));
			if (i < 0) {
				throw error(904, "\"" + name + "\": invalid identifier");
			}
			return i;
		}

		boolean holdsTriples() {
			return types.contains("SDO_RDF_TRIPLE_S");
		}
	}

	static final class Index {
		final String owner;
		final String name;
		final String tableOwner;
		final String tableName;
		final int prefixLength;
		String status = "VALID";

		Index(String owner, String name, String tableOwner, String tableName, int prefixLength) {
			this.owner = owner;
			this.name = name;
			this.tableOwner = tableOwner;
			this.tableName = tableName;
			this.prefixLength = prefixLength;
		}
	}
}
