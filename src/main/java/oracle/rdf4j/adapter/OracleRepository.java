/*
 * Exposes an Oracle-backed RDF4J repository by wrapping an OracleSailStore. The store is either
 * handed in directly or built on an OraclePool opened from a JDBC URL and credentials, or from a
 * JNDI data source name. Repository connections and the value factory both come from the store's
 * connections. Shutdown first shuts the store and then closes any pool this class made.
 * Initialization does no work here, yet isWritable only answers once the base class reports the
 * repository initialized.
 */
package oracle.rdf4j.adapter;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.datasource.OracleDataSource;
import oracle.rdf4j.adapter.exception.OracleRuntimeException;
import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.base.AbstractRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleRepository extends AbstractRepository implements Repository {
	private static final Logger log = LoggerFactory.getLogger(OracleRepository.class);
	/**
	 * Stays null when a store is handed in, so shutdown then closes no pool; only pools made by
	 * the two string constructors are closed here.
	 */
	private OraclePool  oraclePool = null;
	private OracleSailStore oracleStore = null;

	public OracleRepository(OracleSailStore store) {
		Objects.requireNonNull(store, "OracleSailStore cannot be null");
		this.oracleStore = store;
	}

    /**
     * Each argument is checked before any database work. The pool uses the plain JDBC driver with
     * the default cache properties and a random UUID pool name.
     */
    public OracleRepository(String jdbcUrl, String dbUsername, String dbPassword, String modelName) {
		
        OracleUtils.checkforNullandEmptiness(jdbcUrl);
        OracleUtils.checkforNullandEmptiness(dbUsername);
        OracleUtils.checkforNullandEmptiness(dbPassword);
        OracleUtils.checkforNullandEmptiness(modelName);
   	 
		try {
			this.oraclePool = new OraclePool(jdbcUrl, dbUsername, dbPassword);
			this.oracleStore = new OracleSailStore(this.oraclePool, modelName);
		} catch (Exception e) {
			// The pool made here is released when the store cannot be built on it.
			if (this.oraclePool != null) {
				this.oraclePool.close();
			}
			// Any failure, checked or not, is rethrown as an unchecked OracleRuntimeException, so
			// this constructor declares no checked exception.
			throw new OracleRuntimeException(e);
		}

	}

	/**
	 * dataSource is a JNDI name under java:/comp/env, prefixed with "jdbc/"; for example
	 * "OracleSemDS" is looked up as "jdbc/OracleSemDS".
	 */
	public OracleRepository(String dataSource, String modelName) {
		OracleUtils.checkforNullandEmptiness(dataSource);
        OracleUtils.checkforNullandEmptiness(modelName);
		
		try {
			this.oraclePool = getOraclePool(dataSource);
			this.oracleStore = new OracleSailStore(this.oraclePool, modelName);
		} catch (Exception e) {
			// The pool made here is released when the store cannot be built on it.
			if (this.oraclePool != null) {
				this.oraclePool.close();
			}
			throw new OracleRuntimeException(e);
		}
	}

	
    public void setDataDir(File file) {}

    public File getDataDir() {return null;}

    /**
     * Throws instead of returning false when not initialized, so the answer is only true or an
     * exception.
     */
    public boolean isWritable() throws RepositoryException {
    	if (this.isInitialized())
      return true;
      else throw new IllegalStateException("OracleSailRepository has not been initialized.");
    }

    /**
     * Each call opens a new store connection, and the caller is responsible for closing the
     * returned repository connection.
     */
    public RepositoryConnection getConnection() throws RepositoryException {
      return oracleStore.getConnection().asRepositoryConnection();
    }

    public ValueFactory getValueFactory() {
    	// A short-lived store connection is opened only to read its value factory and is closed in
    	// finally even if that read fails; the factory is still returned after its connection is
    	// closed.
    	OracleSailConnection osc = null;
    	try {
    		osc = oracleStore.getConnection();
    		return osc.getValueFactory();
    	} finally {
    		if (osc!=null)
    			osc.close();
    	}
    }
    
    /**
     * The store is shut down before the pool is closed, because the store was built on that pool.
     */
    protected void shutDownInternal() throws RepositoryException {
        log.debug("shutdownInternal called");
        if (oracleStore != null) {
        	oracleStore.shutDown();
        }

    	if (oraclePool!=null) 
    	{
    		oraclePool.close();
    	}
        log.debug("end of shutdownInternal");
      }

	protected void initializeInternal() throws RepositoryException {
  }
	
	private synchronized OraclePool getOraclePool (String dataSourceName) throws NamingException, SQLException
    {
    	OracleUtils.checkforNullandEmptiness(dataSourceName);

    	OraclePool oPool = null;
        
        log.debug ("Get data source");
        
        //Get a handle on the JNDI context
        InitialContext ic = new InitialContext();
        Context envContext  = (Context)ic.lookup("java:/comp/env");
        DataSource ds = (DataSource)envContext.lookup("jdbc/" + dataSourceName);

        String dataSourceType = ds.getClass().getName();
        
        // Both branches build the pool the same way, with a random name. The non-UCP branch only
        // adds debug logging of the OracleDataSource's caching flag and connection properties.
        if (dataSourceType.equalsIgnoreCase("oracle.ucp.jdbc.PoolDataSourceImpl")){
            log.debug("Type of datasource: {}",dataSourceType);

    		oPool = new OraclePool (ds);
        }
        else {
            log.debug("Type of datasource: {}", dataSourceType);
            if (ds instanceof OracleDataSource) {
                OracleDataSource ods = (OracleDataSource)ds;
                log.debug("Implicit cache enabled: {}",ods.getImplicitCachingEnabled());
                log.debug("Connection properties: {}", ods.getConnectionProperties());
                // The per-property loop runs only at debug level, so the properties are not walked
                // otherwise.
                if (log.isDebugEnabled()) {
                    Properties prop = ods.getConnectionProperties();
                    if (prop != null) {
                        for (Map.Entry<Object, Object> e : prop.entrySet()) {
                            log.debug("Connection property: {} : {}", e.getKey(), e.getValue());
                        }
                    }
                }
            }

    		oPool = new OraclePool (ds,null);
        }
        
        return oPool;
    }
}
