package oracle.rdf4j.adapter;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.jdbc.OracleConnection;
import oracle.rdf4j.adapter.exception.OracleRuntimeException;
import oracle.rdf4j.adapter.utils.Constant;
import oracle.rdf4j.adapter.utils.OracleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleDB {
  private static final Logger log = LoggerFactory.getLogger(OracleDB.class);
  private OracleConnection conn;
  private String pass;
  private String url;
  private String user;
  private String dbProductName = null;
  private int dbMajorVersion;
  private int dbMinorVersion;
  private String dbProductVersion;
  private String dbVersion = null;
  private static final String ARGUMENT_NULL ="Critical argument was passed through as null";
  private static final String PREPAREDSTATEMENT_ISSUE = "Issue closing preparedstatement";
  private String oraclePoolName;
  private Set<String> reservedKeywords = new HashSet<>();

  public OracleDB(OracleConnection conn) {
    this(conn, true, true);
  }

  /**
   * Creates a new OracleDB object.
   * 
   * @param conn Already opened connection to the DB.
   * @param addHelperFunctions whether to add helper functions to the DB.
   * @param readDBinfo whether to read database information.
   */
  public OracleDB(OracleConnection conn, boolean addHelperFunctions, boolean readDBinfo) {
    // Metadata is read before the helper functions and database info, which both receive this
    // partly built object. Any failure surfaces as OracleRuntimeException.
    log.debug("Creating OracleDB object");
    Objects.requireNonNull(conn, ARGUMENT_NULL);
    try {
      this.conn = conn;
      user = conn.getMetaData().getUserName();
      OracleUtils.checkforNullandEmptiness(user);
      conn.setAutoCommit(true); //by default we set transaction mode to autocommit
      dbMajorVersion = conn.getMetaData().getDatabaseMajorVersion();
      dbMinorVersion = conn.getMetaData().getDatabaseMinorVersion();
      dbProductVersion = conn.getMetaData().getDatabaseProductVersion();
    } catch (SQLException sqle) {
      throw new OracleRuntimeException("OracleDB error: ", sqle);
    }
    if(addHelperFunctions){
      try {
        OracleUtils.addHelperFunctions(this);
      } catch (Throwable t) {
        log.debug("Oracle: constructor ", t);
        throw new OracleRuntimeException(t);
      }
    }
    if(readDBinfo) {
      try {
        OracleUtils.populateDatabaseInfo(this);
      } catch (Throwable t) {
        log.debug("Oracle: constructor ", t);
        throw new OracleRuntimeException(t);
      }
    }
  }
  
  /**
   * The statement stays open behind the returned ResultSet, so the caller must close both. It is
   * closed here only when the query fails. A null connection yields null, not an exception.
   */
  public synchronized ResultSet executeQueryWithArg(String sql, String... args)
      throws SQLException {
    log.debug("Execute Query with argument: {} args: {}", sql, Arrays.toString(args));
    OracleUtils.checkforNullandEmptiness(sql);
    PreparedStatement ps = null;
    OracleConnection oc = getConnection();
    if (oc != null) {
      try {
        ps=oc.prepareStatement(sql);
        if (args!=null) {
          for (int i = 0; i < args.length; i++)
            ps.setString(i + 1, args[i]);
        }
        return ps.executeQuery();
        } catch (SQLException ex) {
        log.error("executeQueryWithArg: " + ex.getMessage());
        if (ps != null) {
          try {
            ps.close();
          } catch (Exception e) {
          }
        }
        throw ex;
      }
    }
    log.error("executeQueryWithArg: Connection object is null. No resultset returned");
    return null;
  }


  synchronized void dispose() throws SQLException{
    log.debug("Start displose connection and rollback");
    if(conn != null && !conn.isClosed()) {
      log.debug("Rollback and then close connection");
        try {
          // JDBC rejects rollback while auto-commit is on, so roll back only uncommitted manual
          // transactions before closing.
          if(!conn.getAutoCommit()){
            conn.rollback();
          }
          conn.close();
        }catch (SQLException sqle) {
          if(sqle.getErrorCode() == 17008) {
            //We get connection-already-closed error.. should not happen, but can silently ignore it.
            log.debug("dispose: connection already closed. done.");
          } else throw sqle;
        }
    }
  }
  
  /**
    * Executes a query and returns the query result.
    * The list holds a HashMap<String, Object> for each row, keyed by column name.
    * @param sql
    * @return list of HashMaps <column name, value>.
    * @throws SQLException
    */
  public synchronized List<Map<String, Object>> executeQuery(String sql) throws SQLException {
    return executeQuery(sql, 0, 1);
  }
  
  public synchronized List<Map<String, Object>> executeQuery(String sql, int timeout,  int dop)
    throws SQLException {
    return executeQuery(sql,  timeout,  dop, null);
  }
  
  /**
   * @param sql
   * @param timeout
   * @param dop
   * @param bindValuesList
   * @return
   * @throws SQLException
   */
  synchronized List<Map<String, Object>> executeQuery(String sql, int timeout, int dop, List<?> bindValuesList)
    throws SQLException {
    // Every row is materialized before returning, so memory grows with the result size. A null
    // connection gives an empty list.
    log.debug("Execute Query: in [{}] seconds, dop[{}], SQL Stmt: {}", timeout, dop, sql);
    OracleUtils.checkforNullandEmptiness(sql);
    List<Map<String, Object>> list = new ArrayList<>();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try{
          // get the connection reference
          if (conn != null) {
            ps = conn.prepareStatement(sql);
            // execute the query statement
            if (ps != null) {
              // set the bindvalues
              if (bindValuesList != null && !bindValuesList.isEmpty()) {
                for (int idx = 0; idx < bindValuesList.size(); idx++) {
                  // Bind values go in as strings via toString, in list order starting at parameter
                  // 1. A null element throws NullPointerException.
                  ps.setString(idx + 1, bindValuesList.get(idx).toString());
                }
              }
              rs = ps.executeQuery();
            }
            if (rs != null) {
              ResultSetMetaData md = rs.getMetaData();
              int columns = md.getColumnCount();
              while (rs.next()) {
                Map<String, Object> row = new HashMap<String, Object>(columns);
                for (int i = 1; i <= columns; ++i) {
                  // Keys are column names. If two columns share a name, the later value replaces
                  // the earlier one in the row.
                  row.put(md.getColumnName(i), rs.getObject(i));
                }
                list.add(row);
              }
            }
          }
        } catch(SQLException sqle){
          log.warn("Exception executing query");
          throw sqle;
        } finally {
          // Runs on both success and failure, so neither the cursor nor the statement outlives
          // this call.
          OracleUtils.closeResultSetandStatement(rs, ps);
        }
        return list;
  }
  
  public synchronized void executeSQL(String sql) throws SQLException {
    log.debug("Execute SQL stmt: {}", sql);
    OracleUtils.checkforNullandEmptiness(sql);
    PreparedStatement ps = null;
    try {
          ps = getConnection().prepareStatement(sql);
          if (ps != null){
            ps.execute();
          }
    } finally {
      if (ps != null) {
            try {
                ps.close();
            } catch (SQLException sqle) {
                log.debug(PREPAREDSTATEMENT_ISSUE, sqle);
            }
        }
    }
  }
  
  /**
   * Executes "sql" while using bind variables defined in "bindVarValues".
   * Caller needs to pass bind variables in the same order as they appear in the "sql" sequence. 
   * @param sql, statement with bind variables.
   * @param bindVarValues, bind values for bind variables.
   * @throws SQLException
   */
  public synchronized void executeSQL(String sql, String... bindVarValues) throws SQLException{
    log.debug("Execute SQL stmt: {}, Bind values: {}", sql, Arrays.toString(bindVarValues));
    OracleUtils.checkforNullandEmptiness(sql);
    PreparedStatement ps = null;
    OracleConnection oc = getConnection();
    if (oc != null) {
      try {
        ps=oc.prepareStatement(sql);
        if (ps!=null) {
          // Parameter indexes are 1-based and follow the order of bindVarValues. A null array
          // executes with no binds set.
          int i = 1;
          if (bindVarValues!=null) {
            for (String value : bindVarValues) {
              ps.setString(i, value);
              i++;
            }
          }
          ps.execute();
        }
      } finally {
        if (ps!=null) {
          try {
            ps.close();
          } catch (SQLException sqle) {
            log.debug(PREPAREDSTATEMENT_ISSUE, sqle);
          }
        }
      }
    }
  }
  
  /**
    * executeUpdate uses executeUpdate on prepareStatement and can be used for execution of DDL statements.
    * @param sql - SQL statement to execute.
    * @return the update count, or 0 if no statement could be prepared
    * @throws SQLException 
    */
  public synchronized int executeUpdate(String sql) throws SQLException{
    OracleUtils.checkforNullandEmptiness(sql);
    log.debug("Execute update SQL stmt: {}", sql);
    PreparedStatement ps = null;
    try {
      OracleConnection oc = getConnection();
      if (oc != null) {
        ps = oc.prepareStatement(sql);
        if (ps != null)
          return ps.executeUpdate();
          }
          } finally {
      if (ps != null) {
            try {
                ps.close();
            } catch (SQLException sqle) {
                log.debug(PREPAREDSTATEMENT_ISSUE, sqle);
          }
        }
    }
    log.error("Error executeUpdate connection or prepared stmt was null ");
    return 0;
  }

  public synchronized void executeCall(String sql) throws SQLException {
    OracleUtils.checkforNullandEmptiness(sql);
    log.debug("Execute call stmt: {}", sql);
    CallableStatement cs = null;
    try {
      OracleConnection oc = getConnection();
      if (oc != null) {
        cs = oc.prepareCall(sql);
        if (cs != null) {
          cs.execute();
        }
      }
    } finally {
      if (cs != null) {
        try {
          cs.close();
        } catch (SQLException sqle) {
          log.debug(PREPAREDSTATEMENT_ISSUE, sqle);
        }
      }
    }
  }
  
  public synchronized void executeCall(String sql, String... bindVarValues)
      throws SQLException {
    OracleUtils.checkforNullandEmptiness(sql);
    CallableStatement cs = null; 
    try {
      cs = getConnection().prepareCall(sql);
      int i = 1;
      if (bindVarValues != null) {
        log.debug("Execute call stmt: {}, Bind values: {}", sql, Arrays.toString(bindVarValues));
        for (String value : bindVarValues) {
          cs.setString(i, value);
          i++;
        }
      }
      cs.execute();
    } finally {
      if (cs != null) {
        try {
          cs.close();
        } catch (SQLException sqle) {
          log.debug(PREPAREDSTATEMENT_ISSUE, sqle);
        }
      }
    }
  }
  
  /*Returns Degree of Parallelism for the main DB connection.*/
  public int getDop() {
    // An unset custom value means 0, the automatic degree. A non-numeric value throws
    // NumberFormatException, and anything above 128 is rejected.
    int customDOP = (Constant.CUSTOM_MAX_PARALLEL != null)? Integer.parseInt((Constant.CUSTOM_MAX_PARALLEL)):0;
    if(customDOP > Constant.DEFAULT_MAX_PARALLEL){
      throw new OracleRuntimeException("Degree of parallel should be less than or equal to 128");
    }
    return customDOP;
  }
  
  /*Returns the right hint to be added along with SQL statement for parallelism*/
  public String buildParallelHint() {
    int dop = getDop();
    // For example, 0 gives " parallel(AUTO) ", 4 gives " parallel(4) ", and 1 or any negative
    // gives "". The surrounding spaces let the result be spliced into existing hint text.
    if((dop >= 0) && dop !=1){
      if(dop == 0){
        return " parallel(AUTO) ";
      }
      else{
        return " parallel(" + dop + ") ";
      }
    }
    else{
        return "";
      }
  }
  
  public Set<String> getReservedKeywords() {
    return reservedKeywords;
  }

  public void setReservedKeywords(Set<String> reservedKeywords) {
    this.reservedKeywords = reservedKeywords;
  }

  public String getUsername() {
        return user;
    }
  
  /**
   * Commits the current transaction.
   * @throws SQLException
   */
  synchronized public void commitTransaction() throws SQLException {
    // Has effect only after auto-commit was turned off, since the constructor switches it on.
    getConnection().commit();
  }
  
  synchronized public void rollbackTransaction() throws SQLException {
    getConnection().rollback();
  }

  synchronized public OracleConnection getConnection() {
          return conn;
   }

    /**
     * A failure is only logged, so the connection keeps its previous mode.
     */
    public void setAutoCommit(boolean autoCommit) {
        try {
            conn.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            log.warn("Unable to set auto commit, default is false");
        }
    }

  /**
   * @return the dbMajorVersion
   */
  public int getDbMajorVersion() {
    return this.dbMajorVersion;
  }

  /**
   * @return the dbMinorVersion
   */
  public int getDbMinorVersion() {
    return this.dbMinorVersion;
  }

  /**
   * @return the dbProductVersion
   */
  public String getDbProductVersion() {
    return this.dbProductVersion;
  }

  /**
   * @return the dbVersion
   */
  public String getDbVersion() {
    return this.dbVersion;
  }

  /**
   * @param dbVersion the dbVersion to set
   */
  public void setDbVersion(String dbVersion) {
    this.dbVersion = dbVersion;
  }

  /**
   * @return the dbProductName
   */
  public String getDbProductName() {
    return this.dbProductName;
  }

  /**
   * @param dbProductName the dbProductName to set
   */
  public void setDbProductName(String dbProductName) {
    this.dbProductName = dbProductName;
  }

  /**
   * @return the oraclePoolName
   */
  public String getOraclePoolName() {
    return this.oraclePoolName;
  }

  /**
   * @param oraclePoolName the oraclePoolName to set
   */
  protected void setOraclePoolName(String oraclePoolName) {
    this.oraclePoolName = oraclePoolName;
  }

}
