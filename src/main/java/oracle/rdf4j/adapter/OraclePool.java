package oracle.rdf4j.adapter;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.rdf4j.adapter.cache.PoolCacheMap;
import oracle.rdf4j.adapter.exception.ConnectionSetupException;
import oracle.rdf4j.adapter.exception.OracleRuntimeException;
import oracle.rdf4j.adapter.utils.OracleUtils;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one DataSource and hands out OracleDB objects built on its connections. Product name and
 * major and minor version are read from the first connection and kept. The database version and
 * reserved keywords are filled once by addHelper during construction, then copied onto every later
 * OracleDB.
 */
public class OraclePool {
	
    private static final Logger log = LoggerFactory.getLogger(OraclePool.class);
    private DataSource ds;
	private String name = null;

	private String dbProductName = null;
	private String dbVersion = null;
	private int dbMajorVersion = 0;
	private int dbMinorVersion = 0;
	private Set <String> reservedKeywords = new HashSet<>();
	private PoolCacheMap pcm = null; 

    /**
     * Creates a pool from an DataSource that was defined in a web server (e.g. Tomcat / Jetty) environment
     * @param ods {@link DataSource}
     * @throws ConnectionSetupException if errors setting up an Oracle database connection
	 */
	public OraclePool (DataSource ods) throws ConnectionSetupException
	{
		// A null name makes setName assign a random UUID, so the pool always has a name.
		this(ods, null);
	}
	
	/**
	 * Creates a pool from an DataSource that was defined in a web server (e.g. Tomcat / Jetty) environment
	 *
	 * @param ods  {@link DataSource}
	 * @param poolName the name of this pool; a random name is used if null
	 * @throws ConnectionSetupException if errors setting up an Oracle database connection
	 */
	public OraclePool (DataSource ods, String poolName)
			throws ConnectionSetupException
	{
	    log.debug("OraclePool OracleDataSource: start");

	    
    	setName(poolName);
        this.ds = ods;	
        
        try {
            // This must run after ds is set, because addHelper opens a connection through it.
            // Construction therefore fails with ConnectionSetupException when the database cannot
            // be reached, and only the cause message is kept.
            addHelper();
		} catch (Throwable t) {
			log.debug("OraclePool OracleDataSource: constructor ", t.getMessage());
			throw new ConnectionSetupException(t.getMessage());
		}
        log.debug("OraclePool OracleDataSource: end");
	}
	
	/**
	 * Creates a pool using the Oracle JDBC UCP driver or the regular JDBC driver (depending on optional setting as parameter "useUCP")
     * @param jdbcURL the database URL to use for this pool
     * @param user the database login account username
     * @param pwd the database login account password
     * @param useUCP If true, this pool will connect to the Oracle database using the Oracle UCP driver
     * @param poolName the human-readable name of this pool
     * @throws ConnectionSetupException if errors setting up an Oracle database connection
	 */
	public OraclePool(String jdbcURL, String user, String pwd, boolean useUCP, String poolName) throws ConnectionSetupException {
		log.debug("OraclePool:  Connecting to oracle database...");
		this.setName(poolName);
		if (null == jdbcURL) {
			throw new ConnectionSetupException("Invalid Oracle URL - jdbcURL cannot be null");
		}

		log.debug("Database URL is {}", jdbcURL);

		if (null == user)
			throw new ConnectionSetupException("database user cannot be null");
		if (null == pwd)
			throw new ConnectionSetupException("database password cannot be null");
		
        if (useUCP) {
    		try
    		{
    			log.debug("OraclePool Constructor: Using UCP driver");
    			PoolDataSource dataSource = PoolDataSourceFactory.getPoolDataSource();
    			dataSource.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
    			dataSource.setURL(jdbcURL);
    			dataSource.setUser(user);
    			dataSource.setPassword(pwd);
    			// The UCP pool gets poolName exactly as passed, so a null reaches UCP unchanged
    			// while this.name holds the generated UUID.
    			dataSource.setConnectionPoolName(poolName);
    
    			this.ds = dataSource;
    		}
    		catch (Exception e)
    		{
    			// Setup failures on this path surface as the unchecked OracleRuntimeException, not
    			// as ConnectionSetupException.
    			throw new OracleRuntimeException("OraclePool Constructor using UCP:", e);
    		}        	
        } else {
    		try
    		{
    			log.debug("OraclePool Constructor: Using normal jdbc driver");
    			OracleDataSource ods = new OracleDataSource();
    			ods.setURL(jdbcURL);
    			ods.setUser(user);
    			ods.setPassword(pwd);
    			ods.setConnectionCachingEnabled(true);
    			// The default cache limits apply only on this non-UCP path; see
    			// getDefaultJdbcUrlPoolCacheProperties.
    			Properties cacheProps = OraclePool.getDefaultJdbcUrlPoolCacheProperties();
    			ods.setConnectionCacheProperties(cacheProps);
    			this.ds = ods;
    
    		}
    		catch (SQLException e)
    		{
    			throw new OracleRuntimeException("OraclePool Constructor:", e);
    		}
        }
		
        try {
            addHelper();
		} catch (Throwable t) {
			log.debug("OraclePool OracleDataSource: constructor ", t.getMessage());
			throw new ConnectionSetupException(t.getMessage());
		}		
	}

    /**
     * Creates a pool using the Oracle JDBC regular (non-UCP) driver
     * @param jdbcURL the database URL to use for this pool
     * @param user the database login account username
     * @param pwd the database login account password
     * @throws ConnectionSetupException if errors setting up an Oracle database connection
     */
    public OraclePool(String jdbcURL, String user, String pwd) throws ConnectionSetupException {
        // Uses the non-UCP path with default cache properties and a random pool name.
        this(jdbcURL, user, pwd, false, null);
    }

    /**
     * Creates a pool using the Oracle JDBC regular (non-UCP) driver
     * @param jdbcURL the database URL to use for this pool
     * @param user the database login account username
     * @param password the database login account password
     * @param connectionCacheProperties the Oracle JDBC connection cache properties to set on this pool's {@link OracleDataSource} object
     * @param connCacheName name of the connection cache to use
     * @throws ConnectionSetupException if errors setting up an Oracle database connection
     */
    public OraclePool(String jdbcURL, String user, String password, Properties connectionCacheProperties, String connCacheName) throws ConnectionSetupException{
        this(jdbcURL, user, password, connectionCacheProperties, connCacheName, null);
    }
    
    /**
     * Creates a pool using the Oracle JDBC regular (non-UCP) driver
     * @param jdbcURL the database URL to use for this pool
     * @param user the database login account username
     * @param password the database login account password
     * @param connectionCacheProperties the Oracle JDBC connection cache properties to set on this pool's {@link OracleDataSource} object
     * @param connCacheName name of the connection cache to use, if not null
     * @param poolName the human-readable name of this pool
     * @throws ConnectionSetupException if errors setting up an Oracle database connection
	 */
    public OraclePool(String jdbcURL, String user, String password, Properties connectionCacheProperties, String connCacheName, String poolName) throws ConnectionSetupException
    {
        log.debug("OraclePool jdbcURL: constructor");
	   	 setName(poolName);
        try {
            OracleDataSource ods = new OracleDataSource();
            ods.setURL(jdbcURL);
            ods.setUser(user);
            ods.setPassword(password);
            ods.setConnectionCachingEnabled(true);
            ods.setConnectionCacheProperties(connectionCacheProperties);
            // The cache name is set only when one is given; otherwise the data source is left as
            // configured.
            if (connCacheName != null) {
                ods.setConnectionCacheName(connCacheName);
            }
            this.ds = ods;
		} catch (SQLException e) {
			throw new OracleRuntimeException("OraclePool Constructor:", e);
		}

		try {
		    addHelper();
		} catch (Throwable t) {
			log.debug("OraclePool jdbcUrl: constructor ", t.getMessage());
			throw new ConnectionSetupException(t.getMessage());
		}
        log.debug("OraclePool jdbcURL: end");
    }
    
	/**
	 * Get an Oracle semantic technologies connection from the pool.
	 * @return {@link OracleDB}
	 * @throws ConnectionSetupException when Oracle connection setup fails
	 */
	public OracleDB getOracleDB()
			throws ConnectionSetupException
	{
		// This is also reached after close(), which clears ds.
		if (this.ds == null)
		{
			throw new RuntimeException("getOracle: DataSource not initialized! ");
		}

		OracleConnection oc = null;
		try
		{
			log.debug("getOracle: getting a connection from the datasource");
			oc = (OracleConnection) ds.getConnection();
			
			if (oc == null)
			{
				throw new ConnectionSetupException("getOracle: Get a NULL connection from the datasource");
			}
			
			// get DB product name from the connection object
			if (dbProductName == null)
			{
				// Metadata is read only from the first connection. Later connections reuse these
				// values without checking them again.
				DatabaseMetaData metaData = oc.getMetaData();
				dbProductName = metaData.getDatabaseProductName();
				dbMajorVersion = metaData.getDatabaseMajorVersion();
				dbMinorVersion = metaData.getDatabaseMinorVersion();
			}
			// This must follow the metadata read. is19cOrLater depends on dbMajorVersion, which is
			// still 0 before the first connection, and 0 counts as pre-19c.
			setRDF4JDbConnProperties(oc);
			
			OracleDB oracleDB = new OracleDB(oc,false,false);
			// returnOracleDBtoPool checks this name tag before disposing.
			oracleDB.setOraclePoolName(this.getName());
			oracleDB.setDbProductName(dbProductName);
			// During construction this call comes from addHelper before dbVersion and
			// reservedKeywords are filled. That first OracleDB therefore carries a null version
			// and an empty keyword set.
			oracleDB.setDbVersion(dbVersion);
			oracleDB.setReservedKeywords(reservedKeywords);
			log.debug("getOracle: end");
			return oracleDB;
		}
		catch (SQLException e)
		{
			// A connection taken before the failure goes back to the data source.
			if (oc != null) {
				try {
					oc.close();
				} catch (SQLException sqle) {
					log.debug("getOracle: issue closing connection", sqle);
				}
			}
			throw new ConnectionSetupException ("getOracle: OraclePool error getting exception: ", e);
		}
	}

	public boolean is19cOrLater(){
		// Only the major version is compared. For example, 19.3 and 21.0 return true and 18.0
		// returns false. The result stays false until a connection has been made.
		return this.dbMajorVersion >= 19;
	}
	
	/**
	 * Set connection default properties
	 * @param oc
	 * @throws SQLException
	 */
	private void setRDF4JDbConnProperties(OracleConnection oc) throws SQLException {
		// Every connection handed out is set to read-committed with autocommit on.
		oc.setTransactionIsolation(OracleConnection.TRANSACTION_READ_COMMITTED);
	    oc.setAutoCommit(true);

	    // On databases older than 19c, turn off fix control 13836796 for this session
	    if ( ! this.is19cOrLater() ) {
	    	PreparedStatement ps = null;
	        try
	        {
	            // A failure here is only logged; the connection is still returned to the caller.
	            ps = oc.prepareStatement (
	                "alter session set \"_fix_control\"='13836796:off'");
	            ps.execute();
	        }
	        catch (Exception ex)
	        {
	            log.error ("Error turning off fix 13836796", ex);
	        }
	        finally {
		    	if (ps != null)
		    	{
		    		try {
		    			ps.close();
		    		} catch (SQLException sqle) {
		    			log.debug("Exception closing PreparedStatement", sqle);
		    		}
		    	}
	        }
	    }
	}


	/**
	 * @return the OraclePool name
	 */
	public String getName() {
		if (name == null)
			setName(null);
		return name;
	}

	/**
	 * @param name the name to set
	 */
	private void setName(String name) {
		// Null yields a random UUID string; any other value, including an empty one, is kept as
		// is.
		if (name == null)
			this.name = UUID.randomUUID().toString();
		else {
			this.name = name;
		}
	}
	
	
	/**
	 * @return the pcm
	 */
	public synchronized PoolCacheMap getPoolCacheMap() {
		// The map is created on first use under the lock, so concurrent callers share one map.
		if (this.pcm == null)
			this.pcm = new PoolCacheMap();
		return pcm;
	}

	/**
	 * @param pcm the pcm to set
	 */
	public synchronized void setPoolCacheMap(PoolCacheMap pcm) {
		this.pcm = pcm;
	}

	/**
	 * Close the current pool
	 * by releasing its data source
	 */
	public void close() {
	       // Only the reference is dropped. Connections already handed out are not touched, and
	       // later getOracleDB calls throw.
	       this.ds = null; 
	}

	/**
	 * Return an OracleDB object to an Oracle Pool
	 * @param oracleDB - {@link OracleDB}
	 * @throws SQLException
	 */
	public synchronized void returnOracleDBtoPool(OracleDB oracleDB) throws SQLException {
		// Only OracleDBs tagged with this pool's name, compared ignoring case, are disposed.
		// Anything else, including null, is just logged.
		if (oracleDB!=null && name.equalsIgnoreCase(oracleDB.getOraclePoolName())) {
			oracleDB.dispose();
			log.debug("OracleDB returned to pool");
		} else {
			log.warn("returnOracleDBtoPool: Oracle DB is null or is not associated whith this Oracle pool.");
		}	
	}

    /**
     * Adds helper functions on the Oracle database side and populates the private attributes
     * with the database version and reserved keywords.
     * 
     * @throws Exception if the data source is null or the helper setup fails
     */
private void addHelper() throws Exception {
    	
		// Constructors call this after assigning ds.
		if (ds == null)
		{
			throw new Exception("addHelper: Pool datasource object is null.");
		}
		
		OracleDB oracleDB = null;
    	try {
            // Get database product name, version and reserved keywords from the connection object
            oracleDB = getOracleDB();
            OracleUtils.addHelperFunctions(oracleDB);
            OracleUtils.populateDatabaseInfo(oracleDB);
            this.dbVersion = oracleDB.getDbVersion();
            OracleUtils.populateReservedKeywords(oracleDB);
            this.reservedKeywords = oracleDB.getReservedKeywords();
		} catch (Throwable t) {
			log.debug("addHelper: constructor ", t);
			// Any failure, including Errors, is wrapped so the constructors can turn it into
			// ConnectionSetupException.
			throw new Exception(t);
		} finally {
			if (oracleDB!=null) {
				try {
					// The probe connection is disposed whether setup succeeded or not. A dispose
					// failure is only logged.
					oracleDB.dispose();
				} catch (SQLException sqle) {
					log.debug("addHelper: OraclePool sql exception: " + sqle.getMessage());
				}
			}			
		}
			
	}
	
	/**
	 * Log the Oracle JDBC UCP Driver metrics.  Should be used only when the UCP Driver is in use.
	 * This method uses the statistics of the {@link PoolDataSource}
	 * to get the connection counts.
	 */
	public void logTotalUCPConnectionCount() {
	        // Only if the PoolDataSource is in use
	        if (ds instanceof PoolDataSource){
	            log.debug("this is a pooldatasource");
	            PoolDataSource oracleDataSource = (PoolDataSource) ds;
	            
	            int totalConnsCount = oracleDataSource.getStatistics().getTotalConnectionsCount();
	            int availableConnsCount=oracleDataSource.getStatistics().getAvailableConnectionsCount();
	            log.debug ("Total Oracle UCP Connection Pool Count: {}",totalConnsCount);
	            log.debug ("Available Oracle UCP Connection Pool Count: {}", availableConnsCount);
	            // Used is total minus available. For example, 10 total and 4 available logs 6 in
	            // use.
	            log.debug ("Current Used Oracle UCP Connection Pool Count: {}", (totalConnsCount-availableConnsCount));
	        }
	        else {
	            log.debug ("Not a pooled datasource");
	        }
	}

	public DataSource getDataSource() {
		return ds;
	}
	
    /**
     * Get the default JDBC connection cache properties specification
     * AKA properties to be used on the {@link OracleDataSource#setConnectionCacheProperties(Properties)} method
     * @return {@link Properties} object containing the default JDBC connection pool cache properties
     */
    public static Properties getDefaultJdbcUrlPoolCacheProperties() {
        // A new Properties object is built on each call, so callers may change the result without
        // affecting other pools.
        Properties cacheProps = new Properties();
        cacheProps.setProperty("MaxLimit","100"); // Maximum number of connections
        cacheProps.setProperty("InactivityTimeout","300"); // Number of seconds before connection is closed due to inactivity
        cacheProps.setProperty("ConnectionWaitTimeout","60"); // Number of seconds to wait for connection before throwing exception
        cacheProps.setProperty("ValidateConnection", "true"); // Validate connections before handing them to callers
        
        return cacheProps;
    }
}
