/*
 * Loads RDF in bulk through one OracleSailConnection. addInBulk builds a Rio parser for the format
 * with the connection's value factory and passes every parsed statement to a new
 * OracleSemDataLoader built from this handler and the load settings. Once the stream is parsed, it
 * returns the loader's count. The other methods run their SQL on the same connection's database
 * handle: reading the user's default tablespace and taking an exclusive lock on the model's table.
 * They also give a fixed batch size and a statement close that logs instead of throwing.
 */
package oracle.rdf4j.adapter.bulk;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import oracle.rdf4j.adapter.OracleSailConnection;
import oracle.rdf4j.adapter.utils.Constant;
import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.Rio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads an RDF stream into the model of a connection through an OracleSemDataLoader.
 */
public class OracleBulkUpdateHandler {
  private static final Logger log = LoggerFactory.getLogger(OracleBulkUpdateHandler.class);

  private final OracleSailConnection osc;

  public OracleBulkUpdateHandler(OracleSailConnection osc) {
    Objects.requireNonNull(osc, "OracleSailConnection cannot be null");
    this.osc = osc;
  }

  public OracleSailConnection getOracleSailConnection() {
    return osc;
  }

  /**
   * Parses the stream with the Rio parser of the format and loads its statements.
   *
   * @return the number of statements read
   */
  public long addInBulk(InputStream in, String baseURI, RDFFormat format, String tablespaceName, String flags,
      String suppliedTmpTabName, Resource... contexts) throws IOException, RDFParseException, RepositoryException {
    // The parser makes its statements with the connection's value factory, not a default one, so
    // the loader receives terms of that factory's types.
    RDFParser parser = Rio.createParser(format, osc.getValueFactory());
    // A fresh loader is made for each call. Tablespace, flags, staging table name and contexts go
    // in as passed, so nulls are allowed, as in the tests.
    OracleSemDataLoader loader = new OracleSemDataLoader(this, tablespaceName, flags, suppliedTmpTabName, contexts);
    parser.setRDFHandler(loader);
    // Parsing feeds the loader synchronously. A parse or I/O error propagates, and no count is
    // returned.
    parser.parse(in, baseURI);
    log.debug("Bulk load read {} statements", loader.getStatementCount());
    return loader.getStatementCount();
  }

  public String getDefaultTablespace() throws SQLException {
    // Null when the query gives no row or a null tablespace.
    return OracleUtils.getSingleStringFromMap(
        osc.getOracleDB().executeQuery("SELECT DEFAULT_TABLESPACE FROM USER_USERS"), "DEFAULT_TABLESPACE");
  }

  public void lockApplicationTable() throws SQLException {
    // Oracle holds a table lock taken this way until the session's transaction commits or rolls
    // back.
    osc.getOracleDB().executeSQL("LOCK TABLE " + osc.getQualTabName() + " IN EXCLUSIVE MODE");
  }

  public int getBatchSize() {
    return Constant.DEFAULT_BULK_BATCHSIZE;
  }

  /**
   * Tolerates null. A failed close is logged at debug level and swallowed, so clean-up cannot hide
   * an exception already being thrown.
   */
  public static void quietlyClose(Statement statement) {
    if (statement == null) {
      return;
    }
    try {
      statement.close();
    } catch (SQLException e) {
      log.debug("Issue closing statement", e);
    }
  }
}
