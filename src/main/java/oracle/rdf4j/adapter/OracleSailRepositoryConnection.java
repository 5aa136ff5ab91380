package oracle.rdf4j.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import oracle.rdf4j.adapter.parser.OracleSailUpdate;
import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.Update;
import org.eclipse.rdf4j.query.parser.ParsedUpdate;
import org.eclipse.rdf4j.query.parser.QueryParserUtil;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.repository.sail.SailRepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.sail.SailException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the SailRepositoryConnection interface.
 *
 */
@SuppressWarnings("deprecation")
public class OracleSailRepositoryConnection extends SailRepositoryConnection {
  private static final Logger log = LoggerFactory.getLogger(OracleSailRepositoryConnection.class);
    
  // error messages
  private static final String OSC_NULL_MESSAGE = "OracleSailConnection cannot be null";
  private static final String QL_NULL_MESSAGE = "QueryLang cannot be null";
  private static final String REPO_NULL_MESSAGE = "SailRepository cannot be null"; 

  /**
   * Creates a new SailRepositoryConnection object that operates on the supplied
   * repository. The specified {@link OracleSailConnection} is used to
   * interact transactionally with the sail.
   *
   * @param repository
   * 
   * @param oracleSailConnection connection to the database
   */
  public OracleSailRepositoryConnection(SailRepository repository, OracleSailConnection oracleSailConnection) {
    
    super(repository, oracleSailConnection);
    // These checks run after super because the superclass constructor must come first, so a null
    // argument reaches it before being rejected here.
    Objects.requireNonNull(repository, REPO_NULL_MESSAGE);
    Objects.requireNonNull(oracleSailConnection, OSC_NULL_MESSAGE);
    
  }

  /**
   * Prepare an update statement
   * 
   * @param update string
   * 
   * @return OracleSailUpdate object with a parsedQuery
   */
  @Override
  @SuppressWarnings("deprecation")
  public Update prepareUpdate(String update) {
    log.debug("Executing prepareUpdate with SPARQL");
    // The single-argument form always uses SPARQL.
    return prepareUpdate(QueryLanguage.SPARQL, update);
  }
  
  /**
   * Prepare an update statement
   * 
   * @param ql - query language
   * @param update - string
   * 
   * @return OracleSailUpdate object with a parsedQuery
   */
  @Override
  public Update prepareUpdate(QueryLanguage ql, String update) {

    log.debug("Executing prepareUpdate with QueryLanguage");
    // A null baseURI means no BASE declaration is added.
    return prepareUpdate(ql, update, null);
  }

  
  /**
   * Prepare an update statement
   * 
   * @param ql - query language
   * @param update - string
   * @param baseURI
   * 
   * @return OracleSailUpdate object with a parsedQuery
   */
  @Override
  public Update prepareUpdate(QueryLanguage ql, String update, String baseURI) {
    
    log.debug("Executing prepareUpdate with QueryLanguage and baseURI");
    // The language is null-checked first, then the update text is rejected if null or empty, and
    // only then is the language validated.
    Objects.requireNonNull(ql, QL_NULL_MESSAGE);

    // Check update
    OracleUtils.checkforNullandEmptiness(update);
    OracleUtils.validateQueryLanguage(ql);

    String modUpdate = update;
    // BASE is prepended only when a non-empty baseURI is given and the text has no BASE
    // declaration of its own. For example, baseURI "b" and "INSERT DATA {...}" become "BASE
    // <b>\nINSERT DATA {...}".
    if ( baseURI!=null && !baseURI.isEmpty()
            && !OracleUtils.sparqlContainsBaseDecl(update) ) {
      log.debug("Adding BASE declaration to original SPARQL string");
      modUpdate = "BASE <" + baseURI + ">\n" + update;
    }
    
    // baseURI is still passed to the parser, including when the text already declared its own
    // BASE.
    ParsedUpdate parsedUpdate = QueryParserUtil.parseUpdate(ql, modUpdate, baseURI);
    // The possibly modified text is handed over together with its parsed form, so both carry the
    // same BASE.
    return new OracleSailUpdate(parsedUpdate, (OracleSailConnection)getSailConnection(), modUpdate);
  }
  
  
  /**
   * Public implementation of the SailRepositoryConnection.
   * 
   * Fast way to add bullk data into Oracle based on a stream. 
   * 
   * @param in inputstream
   * @param baseURI namespace
   * @param dataFormat RDF_XML, etc...
   * @param contexts rdfgraph
   * 
   */
  @Override
  public void add(InputStream in, String baseURI, RDFFormat dataFormat, Resource... contexts) 
              throws IOException, RDFParseException, RepositoryException {
    
    log.debug("Importing dataset inputream using add method");
    Objects.requireNonNull(in, "InputStream cannot be null");
    Objects.requireNonNull(dataFormat, "DataFormat cannot be null");
    // A null array, an empty array or a single context are accepted. Two or more contexts throw
    // before the stream is read.
    if (contexts!=null && contexts.length > 1) {
      throw new IllegalArgumentException("Contexts cannot be empty have more than one element for bulk load");
    }
    
    try {
      // The three null arguments are passed as given. The returned count is used only for logging.
      long count = ((OracleSailConnection)getSailConnection()).getBulkUpdateHandler().addInBulk(in, baseURI, dataFormat, null, null, null, contexts);
      log.debug("Number of record imported: {}", count);
    } catch (RepositoryException ex) {
      log.debug("RepositoryException with add import", ex);
      throw new RepositoryException(ex);
    } catch (RDFParseException ex) {
      log.debug("RDFParseException with add import", ex);
      throw new RDFParseException(ex);
    } catch (IOException ex) {
      log.debug("IOException with add import", ex);
      throw new IOException(ex);
    }
  }
  
  /**
   * @return RepositoryResult<Resource>
   */
  @Override
  public RepositoryResult<Resource> getContextIDs() {
    log.debug("Getting ContextIDs");
	return createRepositoryResult(getSailConnection().getContextIDs());
  }
  
  /**
   * @param subj
   * @param pred
   * @param obj
   * @param includeInferred
   * @param contexts
   * @return RepositoryResult<Statement>
   * @throws RepositoryException 
   */
  @Override
  public RepositoryResult<Statement> getStatements(Resource subj, IRI pred, Value obj, boolean includeInferred, Resource... contexts)
	      throws RepositoryException {
	  
	  	log.debug("Executing getStatements");
	  	Objects.requireNonNull(getSailConnection(), OSC_NULL_MESSAGE);
	    return createRepositoryResult(getSailConnection().getStatements(subj, pred, obj, includeInferred, contexts));
	  }

  /**
   * @param subj
   * @param pred
   * @param obj
   * @param includeInferred
   * @param contexts
   * @return boolean
   * @throws RepositoryException 
   */
  @Override
  public boolean hasStatement(Resource subj, IRI pred, Value obj, boolean includeInferred, Resource... contexts)
      throws RepositoryException {
	  log.debug("Executing hasStatement");
	  Objects.requireNonNull(getSailConnection(), OSC_NULL_MESSAGE);
	    return getSailConnection().hasStatement(subj, pred, obj, includeInferred, contexts);
	}
	
	/**
	 * @param contexts
	 * @return long
	 * @throws RepositoryException 
	 */
	 public long size(Resource... contexts) throws RepositoryException {
		    Objects.requireNonNull(getSailConnection(), OSC_NULL_MESSAGE);
		    // A null contexts array is rejected. An empty array is passed on unchanged.
		    Objects.requireNonNull(contexts, OSC_NULL_MESSAGE);
		    
		    log.debug("Getting data count for all contexts. Num contexts is {}", contexts.length);
		    
		    try {
				// SailException from the count is rethrown as RepositoryException.
				return getSailConnection().size(contexts);
			} catch (SailException e) {
				throw new RepositoryException(e);
			}
	 }
}
