// Part of the stand-in for an Oracle Database (see Database): the semantic side. It turns SPARQL
// into its own SEM_MATCH SQL text and runs that text with RDF4J over the models' quads, counts,
// deletes and updates quads, and computes entailments as the RDFS closure. Blank nodes are kept
// as IRIs "_:label" and reported back as blank nodes.
package standin.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.RDF4JException;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.query.parser.QueryParserUtil;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.repository.sail.SailRepositoryConnection;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;
import org.eclipse.rdf4j.sail.Sail;
import org.eclipse.rdf4j.sail.inferencer.InferencerConnection;
import org.eclipse.rdf4j.sail.inferencer.fc.SchemaCachingRDFSInferencer;
import org.eclipse.rdf4j.sail.memory.MemoryStore;

import standin.db.Database.Entailment;
import standin.db.Database.Model;
import standin.db.Database.Network;

final class Sparql {
	private static final ValueFactory VF = SimpleValueFactory.getInstance();
	/** Holds the unnamed triples while a query runs, so that GRAPH ?g can be made to match them. */
	private static final IRI UNNAMED = VF.createIRI("urn:x-standin:unnamed-graph");
	private static final int CI = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	private static final Pattern DUMMY_BIND = Pattern.compile("BIND\\s*\\(\\s*\"\"\\s*AS\\s*\\?(\\w+)\\s*\\)", CI);
	private static final Pattern BIND_COLUMN = Pattern.compile("BV(\\d+)\\.VALUE_ID AS (\\w+)\\$RDFVID");
	private static final Pattern SEM_MATCH = Pattern.compile("FROM\\s+TABLE\\s*\\(\\s*SEM_MATCH\\s*\\(", CI);
	private static final Pattern ASSERTED = Pattern.compile("FROM\\s+(\\S+?)RDF_LINK\\$\\s+WHERE\\s+model_id\\s+IN\\s*\\(\\s*SELECT\\s+model_id\\s+FROM"
			+ "\\s+\\S+\\s+WHERE\\s+model_name\\s+IN\\s*\\(([^)]*)\\)", CI);
	private static final Pattern INFERRED = Pattern.compile("FROM\\s+(\\S+?)RDFI_([\\w$#]+)", CI);

	private final Sql sql;

	Sparql(Sql sql) {
		this.sql = sql;
	}

	/** An RDF term as the adapter writes it: <iri>, _:label, "label", "label"@lang, "label"^^<iri>. */
	static Value term(String text) throws SQLException {
		String s = text.trim();
		try {
			if (s.startsWith("<") && s.endsWith(">")) {
				return VF.createIRI(NTriplesUtil.unescapeString(s.substring(1, s.length() - 1)));
			}
			if (s.startsWith("_:")) {
				return VF.createIRI(s);
			}
			int q = s.lastIndexOf('"');
			if (s.startsWith("\"") && q > 0) {
				String label = NTriplesUtil.unescapeString(s.substring(1, q));
				String rest = s.substring(q + 1);
				if (rest.startsWith("@")) {
					return VF.createLiteral(label, rest.substring(1));
				}
				if (rest.startsWith("^^")) {
					return VF.createLiteral(label, (IRI) term(rest.substring(2)));
				}
				if (rest.isEmpty()) {
					return VF.createLiteral(label);
				}
			}
		} catch (IllegalArgumentException | ClassCastException e) {
			throw Database.error(55303, "invalid RDF term: " + text);
		}
		throw Database.error(55303, "invalid RDF term: " + text);
	}

	static Statement quad(String s, String p, String o, Resource g) throws SQLException {
		try {
			return VF.createStatement((Resource) term(s), (IRI) term(p), term(o), g);
		} catch (ClassCastException | NullPointerException e) {
			throw Database.error(55303, "invalid RDF triple: " + s + " " + p + " " + o);
		}
	}

	static void register(Network n, Statement st) {
		for (Value v : new Value[] {st.getSubject(), st.getPredicate(), st.getObject(), st.getContext()}) {
			if (v != null) {
				n.id(v, true);
			}
		}
	}

	private static String quote(String s) {
		return s == null ? "null" : "'" + s.replace("'", "''") + "'";
	}

	private static String quoteAll(Collection<String> names) {
		List<String> r = new ArrayList<>();
		for (String n : names) {
			r.add(quote(n));
		}
		return String.join(",", r);
	}

	/** SEM_APIS.SPARQL_TO_SQL: the SEM_MATCH SQL text of a SPARQL query. */
	String toSql(String sparql, List<Object> models, List<Object> rulebases, String status, String options, String owner, String name)
			throws SQLException {
		Network n = sql.db.network(name == null ? "MDSYS." : owner.toUpperCase() + "." + name.toUpperCase() + "#");
		for (String m : Sql.upper(models)) {
			n.model(m);
		}
		if (rulebases != null) {
			for (String r : Sql.upper(rulebases)) {
				if (!Plsql.RULEBASES.contains(r)) {
					throw Database.error(55301, "rulebase " + r + " does not exist");
				}
			}
		}
		try {
			QueryParserUtil.parseQuery(QueryLanguage.SPARQL, sparql, null);
		} catch (RDF4JException e) {
			throw Database.error(29532, "SPARQL parse error: " + e.getMessage());
		}
		// The real SEM_APIS.SPARQL_TO_SQL returns Oracle's own translated SQL. This stub returns a
		// SELECT over SEM_MATCH that holds the SPARQL text, which only match can run.
		StringBuilder sb = new StringBuilder("SELECT ");
		int binds = 0;
		if (options != null && options.toUpperCase().contains("USE_BIND_VAR=JDBC")) {
			Matcher m = DUMMY_BIND.matcher(sparql);
			while (m.find()) {
				sb.append("BV").append(binds++).append(".VALUE_ID AS ").append(m.group(1)).append("$RDFVID, ");
			}
		}
		sb.append("SM.* FROM TABLE(SEM_MATCH(").append(quote(sparql)).append(", SEM_MODELS(").append(quoteAll(Sql.upper(models))).append("), ")
				.append(rulebases == null ? "null" : "SEM_RULEBASES(" + quoteAll(Sql.upper(rulebases)) + ")").append(", null, ").append(quote(status))
				.append(", ").append(quote(options)).append(", null, null, ").append(quote(owner)).append(", ").append(quote(name)).append(")) SM");
		for (int i = 0; i < binds; i++) {
			sb.append(", (SELECT ? VALUE_ID, ? TERM FROM DUAL) BV").append(i);
		}
		return sb.toString();
	}

	/** Runs a SEM_MATCH SQL text made by toSql. */
	Result match(String text) throws SQLException {
		Matcher at = SEM_MATCH.matcher(text);
		at.find();
		List<Object> args = new Plsql(sql).values(text.substring(at.end()));
		String sparql = (String) args.get(0);
		@SuppressWarnings("unchecked")
		List<Object> models = (List<Object>) args.get(1);
		@SuppressWarnings("unchecked")
		List<Object> rulebases = (List<Object>) args.get(2);
		String status = (String) args.get(4);
		String options = args.get(5) == null ? "" : args.get(5).toString().toUpperCase();
		Network n = sql.db.network(args.get(9) == null ? "MDSYS." : args.get(8) + "." + args.get(9) + "#");

		Matcher bv = BIND_COLUMN.matcher(text);
		Matcher dummy = DUMMY_BIND.matcher(sparql);
		StringBuffer bound = new StringBuffer();
		while (bv.find() && dummy.find()) {
			int i = Integer.parseInt(bv.group(1));
			Object id = sql.b.index(2 * i + 1);
			Value v = id == null ? null : n.values.get(((Number) id).longValue());
			if (v == null) {
				v = term(Sql.text(sql.b.index(2 * i + 2)));
			}
			dummy.appendReplacement(bound, Matcher.quoteReplacement("BIND (" + sparqlTerm(v) + " AS ?" + dummy.group(1) + ")"));
		}
		dummy.appendTail(bound);

		Set<Statement> quads = new LinkedHashSet<>();
		for (String m : Sql.upper(models)) {
			quads.addAll(n.model(m).quads);
		}
		quads.addAll(inferred(n, models, rulebases, status));
		return evaluate(n, bound.toString(), quads, options);
	}

	/**
	 * The inferred quads of the models' entailment under the rulebases, none without rulebases;
	 * ORA-55340 unless the entailment is VALID or has the status the query allows.
	 */
	private static Set<Statement> inferred(Network n, List<Object> models, List<Object> rulebases, String status) throws SQLException {
		if (rulebases == null) {
			return new HashSet<>();
		}
		Entailment e = entailmentFor(n, Sql.upper(models), Sql.upper(rulebases));
		if (e == null || !(e.status.equals("VALID") || "INVALID".equalsIgnoreCase(status)
				|| ("INCOMPLETE".equalsIgnoreCase(status) && e.status.equals("INCOMPLETE")))) {
			throw Database.error(55340, "no valid entailment for the given models and rulebases");
		}
		return e.inferred;
	}

	private static Entailment entailmentFor(Network n, Set<String> models, Set<String> rulebases) {
		for (Entailment e : n.entailments.values()) {
			if (new HashSet<>(e.models).equals(models) && new HashSet<>(e.rulebases).equals(rulebases)) {
				return e;
			}
		}
		return null;
	}

	private static String sparqlTerm(Value v) {
		if (v instanceof IRI) {
			return "<" + v.stringValue() + ">";
		}
		return NTriplesUtil.toNTriplesString(v);
	}

	private Result evaluate(Network n, String sparql, Set<Statement> quads, String options) throws SQLException {
		Set<IRI> graphs = new LinkedHashSet<>();
		for (Statement st : quads) {
			if (st.getContext() != null) {
				graphs.add((IRI) st.getContext());
			}
		}
		SimpleDataset ds = new SimpleDataset();
		Dataset given;
		try {
			given = QueryParserUtil.parseQuery(QueryLanguage.SPARQL, sparql, null).getDataset();
		} catch (RDF4JException e) {
			throw Database.error(29532, "SPARQL parse error: " + e.getMessage());
		}
		if (given != null && (!given.getDefaultGraphs().isEmpty() || !given.getNamedGraphs().isEmpty())) {
			given.getDefaultGraphs().forEach(ds::addDefaultGraph);
			given.getNamedGraphs().forEach(ds::addNamedGraph);
		} else {
			ds.addDefaultGraph(UNNAMED);
			if (!options.contains("STRICT_DEFAULT=T")) {
				graphs.forEach(ds::addDefaultGraph);
			}
			graphs.forEach(ds::addNamedGraph);
		}
		if (options.contains("GRAPH_MATCH_UNNAMED=T")) {
			ds.addNamedGraph(UNNAMED);
		}
		Matcher rdft = Pattern.compile("PLUS_RDFT=(T|VC)\\b").matcher(options);
		String plusRdft = rdft.find() ? rdft.group(1) : null;

		SailRepository repo = new SailRepository(new MemoryStore());
		repo.init();
		try (RepositoryConnection con = repo.getConnection()) {
			for (Statement st : quads) {
				con.add(st.getSubject(), st.getPredicate(), st.getObject(), st.getContext() == null ? UNNAMED : st.getContext());
			}
			Query q = con.prepareQuery(QueryLanguage.SPARQL, sparql);
			q.setDataset(ds);
			if (q instanceof BooleanQuery) {
				Result r = new Result("ASK");
				r.rows.add(new Object[] {Boolean.toString(((BooleanQuery) q).evaluate())});
				return r;
			}
			if (q instanceof GraphQuery) {
				Result r = columns(new String[] {"SUBJ", "PRED", "OBJ", "GRAPH"}, plusRdft);
				try (GraphQueryResult res = ((GraphQuery) q).evaluate()) {
					for (Statement st : res) {
						r.rows.add(row(n, plusRdft, st.getSubject(), st.getPredicate(), st.getObject(), null));
					}
				}
				return r;
			}
			try (TupleQueryResult res = ((TupleQuery) q).evaluate()) {
				List<String> names = res.getBindingNames();
				for (String name : names) {
					if (Sql.RESERVED.contains(name.toUpperCase())) {
						throw Database.error(904, "\"" + name.toUpperCase() + "\": invalid identifier");
					}
				}
				Result r = columns(names.toArray(new String[0]), plusRdft);
				for (BindingSet bs : res) {
					Value[] vals = new Value[names.size()];
					for (int i = 0; i < vals.length; i++) {
						vals[i] = bs.getValue(names.get(i));
					}
					r.rows.add(row(n, plusRdft, vals));
				}
				return r;
			}
		} catch (RDF4JException e) {
			throw Database.error(29532, "SPARQL error: " + e.getMessage());
		} finally {
			repo.shutDown();
		}
	}

	private static final String[] SUFFIXES = {"", "$RDFVID", "$_PREFIX", "$_SUFFIX", "$RDFVTYP", "$RDFCLOB", "$RDFLTYP", "$RDFLANG", "$RDFTERM"};

	private static Result columns(String[] vars, String plusRdft) {
		List<String> cols = new ArrayList<>();
		for (String v : vars) {
			for (int i = 0; i < SUFFIXES.length - (plusRdft == null ? 1 : 0); i++) {
				cols.add(v + SUFFIXES[i]);
			}
		}
		return new Result(cols);
	}

	private static Object[] row(Network n, String plusRdft, Value... vals) {
		int width = SUFFIXES.length - (plusRdft == null ? 1 : 0);
		Object[] row = new Object[vals.length * width];
		for (int i = 0; i < vals.length; i++) {
			Value v = vals[i];
			if (v == null || v.equals(UNNAMED)) {
				continue;
			}
			String text = v.stringValue();
			String type = "URI";
			String term = "<" + text + ">";
			Object clob = null;
			String ltype = null;
			String lang = null;
			String prefix = null;
			String suffix = null;
			if (v instanceof BNode || text.startsWith("_:")) {
				type = "BLN";
				text = v instanceof BNode ? label((BNode) v) : text;
				term = text;
			} else if (v instanceof Literal) {
				Literal l = (Literal) v;
				type = "LIT";
				term = NTriplesUtil.toNTriplesString(l);
				lang = l.getLanguage().orElse(null);
				ltype = l.getDatatype().equals(XSD.STRING) || l.getDatatype().equals(RDF.LANGSTRING) ? null : l.getDatatype().stringValue();
				if (text.length() > 4000) {
					clob = new TextClob(text);
					text = null;
				}
			} else {
				int cut = Math.max(text.lastIndexOf('#'), text.lastIndexOf('/')) + 1;
				prefix = text.substring(0, cut);
				suffix = text.substring(cut);
			}
			Object[] cells = {text, n.id(v, false), prefix, suffix, type, clob, ltype, lang,
					plusRdft == null ? null : plusRdft.equals("T") ? new TextClob(term) : term};
			System.arraycopy(cells, 0, row, i * width, width);
		}
		return row;
	}

	/** DELETE FROM <view | table> a WHERE 1=1 AND ... as the adapter writes it. */
	Result deleteTriples(String target, String conditions) throws SQLException {
		Model model = sql.tripleTarget(target);
		Network n = sql.networkOf(model);
		Stmt.Binds b = sql.b;
		Value s = conditions.contains(":tmpSub") ? term(Sql.text(b.name("tmpSub"))) : null;
		Value p = conditions.contains(":tmpPred") ? term(Sql.text(b.name("tmpPred"))) : null;
		Value o = null;
		if (conditions.contains(":tmpObj")) {
			String obj = Sql.text(b.name("tmpObj"));
			if (conditions.contains(":lt")) {
				String label = NTriplesUtil.unescapeString(obj.substring(1, obj.length() - 1));
				String lt = Sql.text(b.name("lt"));
				String lang = Sql.text(b.name("lang"));
				o = lang != null ? VF.createLiteral(label, lang)
						: lt != null ? VF.createLiteral(label, VF.createIRI(NTriplesUtil.unescapeString(lt))) : VF.createLiteral(label);
			} else {
				o = term(obj);
			}
		}
		// Only the binds :tmpSub, :tmpPred, :tmpObj, :lt, :lang and :cN and the BITAND graph test
		// are read from the condition text. Any other condition is ignored, unlike Oracle, which
		// applies the whole WHERE clause.
		boolean graphFilter = conditions.toUpperCase().contains("BITAND(");
		boolean unnamed = Pattern.compile("/4294967296\\s*=\\s*0\\b").matcher(conditions).find();
		Set<Value> named = contexts(conditions);
		int count = 0;
		for (Statement st : new ArrayList<>(model.quads)) {
			if ((s == null || s.equals(st.getSubject())) && (p == null || p.equals(st.getPredicate())) && (o == null || o.equals(st.getObject()))
					&& (!graphFilter || (st.getContext() == null ? unnamed : named.contains(st.getContext())))) {
				n.remove(sql.s, model, st);
				count++;
			}
		}
		return Result.count(count);
	}

	private Set<Value> contexts(String text) throws SQLException {
		Set<Value> r = new HashSet<>();
		Matcher c = Pattern.compile(":c(\\d+)\\b").matcher(text);
		while (c.find()) {
			r.add(term(Sql.text(sql.b.name("c" + c.group(1)))));
		}
		return r;
	}

	/** WITH quads AS (<asserted quads> [UNION <inferred quads>]) select count(1) from ... */
	Result countQuads(String text) throws SQLException {
		Set<Statement> quads = new LinkedHashSet<>();
		Matcher a = ASSERTED.matcher(text);
		if (a.find()) {
			Network n = sql.db.network(a.group(1));
			for (String m : Sql.upper(new Plsql(sql).values(a.group(2)))) {
				quads.addAll(n.model(m).quads);
			}
		}
		Matcher i = INFERRED.matcher(text);
		if (i.find()) {
			Entailment e = sql.db.network(i.group(1)).entailments.get(i.group(2).toUpperCase());
			if (e == null) {
				throw Database.error(942, "table or view does not exist: " + i.group(1) + "RDFI_" + i.group(2));
			}
			quads.addAll(e.inferred);
		}
		// After "from quads where", only "gid is null" and the :cN binds are read. Other
		// predicates are ignored, while Oracle would apply them.
		Matcher where = Pattern.compile("from\\s+quads\\s+where(.*)", CI).matcher(text);
		int count = quads.size();
		if (where.find()) {
			boolean unnamed = where.group(1).toLowerCase().contains("gid is null");
			Set<Value> named = contexts(where.group(1));
			count = 0;
			for (Statement st : quads) {
				count += (st.getContext() == null ? unnamed : named.contains(st.getContext())) ? 1 : 0;
			}
		}
		Result r = new Result("COUNT(1)");
		r.rows.add(new Object[] {count});
		return r;
	}

	/**
	 * SEM_APIS.UPDATE_MODEL: runs the update over the named models and their entailment's inferred
	 * statements, and writes the change of the asserted statements to the first.
	 */
	void update(Network n, String modelName, String update, List<Object> models, List<Object> rulebases, String status, String options)
			throws SQLException {
		Set<Statement> inferred = inferred(n, models, rulebases, status);
		boolean join = options != null && options.toUpperCase().matches("(?s).*\\bAUTOCOMMIT=F\\b.*");
		if (!join) {
			sql.s.commit();
		}
		Model target = n.model(modelName);
		Set<Statement> before = new LinkedHashSet<>();
		for (String m : Sql.upper(models == null ? new ArrayList<>() : models)) {
			before.addAll(n.model(m).quads);
		}
		before.addAll(target.quads);
		Set<Statement> after;
		SailRepository repo = new SailRepository(new MemoryStore());
		repo.init();
		try (RepositoryConnection con = repo.getConnection()) {
			con.add(before);
			InferencerConnection ic = (InferencerConnection) ((SailRepositoryConnection) con).getSailConnection();
			ic.begin();
			for (Statement st : inferred) {
				ic.addInferredStatement(st.getSubject(), st.getPredicate(), st.getObject(), st.getContext());
			}
			ic.commit();
			con.prepareUpdate(QueryLanguage.SPARQL, update).execute();
			after = statements(con, false);
		} catch (RDF4JException e) {
			throw Database.error(29532, "SPARQL update error: " + e.getMessage());
		} finally {
			repo.shutDown();
		}
		for (Statement st : before) {
			if (!after.contains(st) && target.quads.contains(st)) {
				n.remove(sql.s, target, st);
			}
		}
		for (Statement st : after) {
			if (!before.contains(st)) {
				n.add(sql.s, target, st);
			}
		}
		if (!join) {
			sql.s.commit();
		}
	}

	/** The statements of a repository as simple values, blank nodes turned into "_:id" IRIs. */
	private static Set<Statement> statements(RepositoryConnection con, boolean inferred) {
		Set<Statement> r = new LinkedHashSet<>();
		try (RepositoryResult<Statement> res = con.getStatements(null, null, null, inferred)) {
			for (Statement st : res) {
				r.add(VF.createStatement((Resource) plain(st.getSubject()), (IRI) plain(st.getPredicate()), plain(st.getObject()),
						(Resource) plain(st.getContext())));
			}
		}
		return r;
	}

	/** The label a blank node made in the database gets: letters and digits only. */
	private static String label(BNode b) {
		return "_:" + b.getID().replaceAll("[^A-Za-z0-9]", "");
	}

	private static Value plain(Value v) {
		if (v instanceof BNode) {
			return VF.createIRI(label((BNode) v));
		}
		if (v instanceof IRI) {
			return VF.createIRI(v.stringValue());
		}
		if (v instanceof Literal) {
			Literal l = (Literal) v;
			return l.getLanguage().isPresent() ? VF.createLiteral(l.getLabel(), l.getLanguage().get()) : VF.createLiteral(l.getLabel(), l.getDatatype());
		}
		return v;
	}

	/** The RDFS closure of the quads, less the asserted ones. */
	static Set<Statement> entail(Collection<Statement> quads) {
		Sail sail = new SchemaCachingRDFSInferencer(new MemoryStore(), false);
		SailRepository repo = new SailRepository(sail);
		repo.init();
		try (RepositoryConnection con = repo.getConnection()) {
			con.add(quads);
			Set<Statement> all = statements(con, true);
			all.removeAll(statements(con, false));
			all.removeAll(quads);
			return all;
		} finally {
			repo.shutDown();
		}
	}
}
