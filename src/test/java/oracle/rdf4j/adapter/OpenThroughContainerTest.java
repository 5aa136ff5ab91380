/*
 * Opens repositories through each way of supplying connections shown here. These are an OraclePool
 * with or without the Universal Connection Pool, a wrapped data source, data sources looked up by
 * name in Tomcat's naming library, and RDF4J's repository manager reading a Turtle configuration.
 * bindDataSources runs before all tests, because name lookups resolve through the context bound to
 * the current thread's class loader. Other tests check that named networks keep statements and
 * namespaces apart, and that the configuration survives export and reparse.
 */
package oracle.rdf4j.adapter;

import static oracle.rdf4j.adapter.Repos.VF;
import static oracle.rdf4j.adapter.Repos.iri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import javax.naming.Context;

import oracle.jdbc.pool.OracleDataSource;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceImpl;

import org.apache.naming.ContextBindings;
import org.apache.naming.NamingContext;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfigException;
import org.eclipse.rdf4j.repository.config.RepositoryConfigSchema;
import org.eclipse.rdf4j.repository.manager.LocalRepositoryManager;
import org.eclipse.rdf4j.repository.sail.config.SailRepositoryConfig;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OpenThroughContainerTest {
	/**
	 * The data source name here matches the binding made in bindDataSources, and the repository
	 * type is the one the adapter's factory accepts.
	 */
	private static final String CONFIG = "@prefix rep: <http://www.openrdf.org/config/repository#> .\n"
			+ "@prefix ora: <http://oracle.com/semtech/repo#> .\n"
			+ "[] a rep:Repository ; rep:repositoryID \"oracle\" ;\n"
			+ "   rep:repositoryImpl [ rep:repositoryType \"openrdf:OracleRepository\" ;\n"
			+ "      ora:oracleSemDataSourceName \"OracleSemDS\" ; ora:oracleSemModelName \"CONFIGURED\" ] .\n";

	/** Plays the container: Tomcat's naming holds the data sources under java:/comp/env/jdbc. */
	@BeforeAll
	static void bindDataSources() throws Exception {
		// These properties make new initial contexts use Tomcat's java: URL context factory, which
		// resolves names through ContextBindings.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
		NamingContext root = new NamingContext(null, "container");
		Context jdbc = root.createSubcontext("comp").createSubcontext("env").createSubcontext("jdbc");
		OracleDataSource ods = new OracleDataSource();
		ods.setURL(Repos.url("jndi"));
		ods.setUser(Repos.USER);
		jdbc.bind("OracleSemDS", ods);
		PoolDataSource ucp = new PoolDataSourceImpl();
		ucp.setURL(Repos.url("jndi"));
		ucp.setUser(Repos.USER);
		jdbc.bind("OracleSemUCP", ucp);
		// The root context is bound under the name container first, because the class loader
		// binding after it refers to that name. Lookups made under this thread's context class
		// loader then reach comp/env/jdbc.
		ContextBindings.bindContext("container", root, null);
		ContextBindings.bindClassLoader("container", null, Thread.currentThread().getContextClassLoader());
	}

	private static void addAndReadBack(Repository repository, String local) {
		try (RepositoryConnection conn = repository.getConnection()) {
			conn.add(iri(local), iri("p"), VF.createLiteral(local));
			assertTrue(conn.hasStatement(iri(local), iri("p"), VF.createLiteral(local), false));
		} finally {
			repository.shutDown();
		}
	}

	@Test
	void poolsOpenRepositories() throws Exception {
		// The true flag and the name pool1 build a UCP-backed pool, whose statistics are read
		// below.
		OraclePool ucp = new OraclePool(Repos.url("pools"), Repos.USER, Repos.USER, true, "pool1");
		OracleRepository repository = new OracleRepository(new OracleSailStore(ucp, "M"));
		try (RepositoryConnection conn = repository.getConnection()) {
			conn.add(iri("s"), iri("p"), iri("o"));
			ucp.logTotalUCPConnectionCount();
			PoolDataSource ds = (PoolDataSource) ucp.getDataSource();
			// Total minus available gives the borrowed count, so exactly one database connection
			// is held while the repository connection is open.
			assertEquals(1, ds.getStatistics().getTotalConnectionsCount() - ds.getStatistics().getAvailableConnectionsCount());
		} finally {
			repository.shutDown();
		}
		// Three other ways to build a pool: plain, with properties and two extra names, and
		// wrapping the UCP pool's data source. Each must read back the statement stored above.
		for (OraclePool pool : new OraclePool[] {new OraclePool(Repos.url("pools"), Repos.USER, Repos.USER),
				new OraclePool(Repos.url("pools"), Repos.USER, Repos.USER, new Properties(), "cache", "pool2"),
				new OraclePool(ucp.getDataSource())}) {
			try (RepositoryConnection conn = new OracleRepository(new OracleSailStore(pool, "M")).getConnection()) {
				assertTrue(conn.hasStatement(iri("s"), iri("p"), iri("o"), false));
			}
		}
	}

	@Test
	void namedNetworksKeepTheirDataApart() throws Exception {
		OraclePool pool = new OraclePool(Repos.url("networks"), Repos.USER, Repos.USER);
		OracleRepository mdsys = new OracleRepository(new OracleSailStore(pool, "M"));
		// The trailing arguments select the network NET1 owned by RDFUSER. Its model M is kept
		// apart from the default network's model M, as the counts of 1 and 2 below show.
		OracleRepository net1 = new OracleRepository(new OracleSailStore(pool, "M", null, "RDFUSER", "NET1"));
		try (RepositoryConnection a = mdsys.getConnection(); RepositoryConnection b = net1.getConnection()) {
			a.add(iri("s"), iri("p"), iri("mdsys"));
			b.add(iri("s"), iri("p"), iri("net1"), iri("g"));
			b.add(iri("s"), iri("p"), iri("net1b"));
			assertEquals(1, a.size());
			assertEquals(2, b.size());
			assertEquals(iri("net1"), b.getStatements(null, null, null, false, iri("g")).next().getObject());
			assertTrue(b.prepareBooleanQuery("ASK { ?s ?p <http://example.org/net1b> }").evaluate());
			// Removing from NET1 leaves the default network's single statement in place.
			b.remove(iri("s"), iri("p"), iri("net1b"));
			assertEquals(1, b.size());
			assertEquals(1, a.size());
			a.setNamespace("ex", "http://example.org/");
			OracleRepository net1Again = new OracleRepository(new OracleSailStore(pool, "M", null, "RDFUSER", "NET1"));
			try (RepositoryConnection c = net1Again.getConnection()) {
				// A prefix set through the default network is not visible in NET1.
				assertNull(c.getNamespace("ex"));
			} finally {
				net1Again.shutDown();
			}
		} finally {
			mdsys.shutDown();
			net1.shutDown();
		}
	}

	@Test
	void containerDataSourcesOpenRepositories() {
		// The two-argument constructor takes a data source name resolved in the bound jdbc context
		// and a model name. It is tried with both the plain data source and the UCP data source.
		addAndReadBack(new OracleRepository("OracleSemDS", "JNDI1"), "viaDataSource");
		addAndReadBack(new OracleRepository("OracleSemUCP", "JNDI2"), "viaUcp");
	}

	@Test
	void repositoryConfigurationIsFoundByRdf4j() throws Exception {
		Model model = Rio.parse(new StringReader(CONFIG), "", RDFFormat.TURTLE);
		LocalRepositoryManager manager = new LocalRepositoryManager(Files.createTempDirectory("repositories").toFile());
		manager.init();
		try {
			// The subject of the repositoryID triple is the configuration's root resource, and the
			// manager builds the repository from the implementation type when it is requested.
			manager.addRepositoryConfig(RepositoryConfig.create(model, Models.subject(model.filter(null, RepositoryConfigSchema.REPOSITORYID, null)).get()));
			addAndReadBack(manager.getRepository("oracle"), "viaConfig");
		} finally {
			manager.shutDown();
		}
	}

	@Test
	void configurationRoundTripsAndOtherTypesAreRefused() throws Exception {
		Model model = Rio.parse(new StringReader(CONFIG), "", RDFFormat.TURTLE);
		Resource impl = Models.objectResource(model.filter(null, RepositoryConfigSchema.REPOSITORYIMPL, null)).get();
		OracleRepositoryConfig parsed = new OracleRepositoryConfig();
		parsed.parse(model, impl);
		Model exported = new LinkedHashModel();
		OracleRepositoryConfig again = new OracleRepositoryConfig();
		// Exporting into an empty model returns the implementation node, which is parsed again to
		// show that the data source name, model name and parallel setting survive.
		again.parse(exported, parsed.export(exported));
		assertEquals("OracleSemDS", again.getDataSourceName());
		assertEquals("CONFIGURED", again.getModelName());
		assertEquals(parsed.getParallel(), again.getParallel());
		RepositoryConfigException e = assertThrows(RepositoryConfigException.class,
				() -> OracleRepositoryFactory.getInstance().getRepository(new SailRepositoryConfig()));
		assertTrue(e.getMessage().contains("Invalid Repository type"), e.getMessage());
	}

}
