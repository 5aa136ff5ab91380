package oracle.rdf4j.adapter;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.datasource.OracleDataSource;
import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.config.RepositoryConfigException;
import org.eclipse.rdf4j.repository.config.RepositoryFactory;
import org.eclipse.rdf4j.repository.config.RepositoryImplConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the factory class for creating OracleRepository instances.
 */
public class OracleRepositoryFactory implements RepositoryFactory {
  
  private static final Logger log = LoggerFactory.getLogger(OracleRepositoryFactory.class);

  /** type of repository. */
  public static final String REPOSITORY_TYPE = "openrdf:OracleRepository";

  /** Fully qualified name of org.apache.catalina.ContainerServlet. */
  public static final String CLASSNAME = "org.apache.catalina.ContainerServlet";                                          
                                          
  /**
   * Shared instance returned by getInstance; the implicit public constructor still lets callers
   * create other instances.
   */
  private static OracleRepositoryFactory osf = new OracleRepositoryFactory();
                                          
  public static OracleRepositoryFactory getInstance() {
    return osf;
  }
                                          
  @Override
  public String getRepositoryType() {
    return REPOSITORY_TYPE;
  }

  @Override
  public RepositoryImplConfig getConfig() {
    return new OracleRepositoryConfig();
  }
  /**
   * 
   * @param config must be an OracleRepositoryConfig object
   * @return the OracleRepository built from the config
   * @throws RepositoryConfigException if the type is wrong or the store cannot be built
   */
  @Override
  public Repository getRepository(RepositoryImplConfig config)
      throws RepositoryConfigException {
    
    if (config == null || config.getType() == null ||  config.getClass().getName()==null) {
      throw new IllegalArgumentException(
              "Supplied config objects should not be/contain null");
    }
    
    log.debug("RepositoryImplConfig {}",config.getClass().getName());
    // The type string is checked before the class. A config of another class that reports this
    // type reaches the IllegalArgumentException below.
    if (!REPOSITORY_TYPE.equals(config.getType())) {
      throw new RepositoryConfigException(
              "Invalid Repository type: " + config.getType());
    }

    // should be an OracleRepositoryConfig
    if (config instanceof OracleRepositoryConfig) {
      log.debug("Process Oracle repository config ");
      OracleRepositoryConfig ossc = (OracleRepositoryConfig)config;

      // get the connection 
      OracleSailStore store;
      // Any failure here, including NamingException and SQLException from the lookup, reaches the
      // caller as RepositoryConfigException with the original cause attached.
      try {
        OraclePool op = getOraclePool(ossc);
        log.debug("Model name {}", ossc.getModelName());
        // The model name is trimmed. A null model name throws here and is wrapped by the catch
        // below.
        store = new OracleSailStore(op, ossc.getModelName().trim());
      } catch (Exception e) {
        log.error("Exception {}", e);
        throw new RepositoryConfigException("While constructing OracleSailStore", e);
      }
      
      return new OracleRepository(store);
    } else {
      throw new IllegalArgumentException(
              "Supplied config objects should be an OracleRepositoryConfig, is: "
              + config.getClass());
    }
  }
  
  
   /** return an OraclePool object 
    * @param ossc  must be an OracleRepositoryConfig object
    * @return the OraclePool, or null if the config is null
    */
  private synchronized OraclePool getOraclePool(OracleRepositoryConfig ossc)
    throws NamingException, SQLException {
    
    // Returns null rather than throwing. getRepository never passes null here because it rejects a
    // null config first.
    if (ossc == null) {
      log.error("OracleRepositoryConfig was null");
      return null;
    } else {
      return getOraclePool(ossc.getDataSourceName());
    }
  }


   /** return an OraclePool object based on the data source name
    * @param  dataSourceName must be an non-empty String
    * @return the OraclePool for the data source
    */
  private synchronized static OraclePool getOraclePool(String dataSourceName)
    throws NamingException, SQLException {
    
    log.debug("Get data source");
    
    // Rejects a null or empty name before any naming lookup is attempted.
    OracleUtils.checkforNullandEmptiness(dataSourceName);
    InitialContext ic = new InitialContext();
    // Lookups go through the java:/comp/env naming context, and the name gets a "jdbc/" prefix.
    // For example, "myDS" is looked up as "jdbc/myDS".
    Context envContext = (Context) ic.lookup("java:/comp/env");
    
    DataSource ds = (DataSource) envContext.lookup("jdbc/"+dataSourceName); 

    // Check the type of the datasource to retrieve OracleDataSource 
    // or PoolDataSource.
    String dataSourceType = ds.getClass().getName();

    // Matching is by implementation class name, ignoring case. Any other DataSource class,
    // including other pool classes, falls through to the plain branch below and is wrapped with a
    // null second argument.
    if (dataSourceType.equalsIgnoreCase("oracle.ucp.jdbc.PoolDataSourceImpl")) {
      log.debug("Type of datasource: {}" , dataSourceType); 
      return new OraclePool(ds);
    } else {
      log.debug("Type of datasource: {}", dataSourceType);
      if (ds instanceof OracleDataSource) {
          OracleDataSource ods = (OracleDataSource) ds;
          log.debug("Implicit cache enabled: {}", ods.getImplicitCachingEnabled());
          log.debug("Connection properties: {}" , ods.getConnectionProperties());
          
          // Properties are iterated only when debug logging is on. getConnectionProperties may
          // yield null, hence the check.
          if (log.isDebugEnabled()) {
            // Check what connection properties are specified in the Resource.
            Properties prop = ods.getConnectionProperties();
            if (prop != null) {
              for (Map.Entry<Object, Object> ce : prop.entrySet()) {
                log.debug("Connection property: {} : {}",ce.getKey(),ce.getValue());
              }
            }
          }
      }
      return new OraclePool(ds, null);
    } 
  }
}
