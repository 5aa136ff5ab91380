/*
 * Turns a SPARQL query carried by an OracleTuple into SQL through the database, runs that SQL as a
 * prepared statement and hands the result set to an iterator of binding sets. evaluate rejects
 * DESCRIBE and any separate dataset, then either reuses SQL cached on the tuple or rebuilds it.
 * When the query's options ask for USE_BIND_VAR=JDBC, bindings go in as JDBC parameters; otherwise
 * they are written into the text as BIND clauses. Projected or ordered variables that are not
 * valid SQL names are renamed in the text, and the rename map goes to the iterator. Per-call state
 * lives in instance fields, and the generator passes itself to the model visitor.
 */
package oracle.rdf4j.adapter.query;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rdf4j.adapter.OracleSailConnection;
import oracle.rdf4j.adapter.bulk.OracleBulkUpdateHandler;
import oracle.rdf4j.adapter.exception.IllegalQueryPatternException;
import oracle.rdf4j.adapter.exception.OracleRuntimeException;
import oracle.rdf4j.adapter.iterator.OracleSPARQLIterator;
import oracle.rdf4j.adapter.iterator.OracleSemIteratorEmpty;
import oracle.rdf4j.adapter.parser.OracleSPARQLParser;
import oracle.rdf4j.adapter.parser.OracleTuple;
import oracle.rdf4j.adapter.utils.OracleUtils;
import oracle.rdf4j.adapter.utils.ReservedKeywordHandler;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.parser.sparql.SPARQLParser;
import org.eclipse.rdf4j.sail.SailException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleQueryGenerator
{
  private final static String NOT_ORACLE_TUPLE_MSG = "Input TupleExpr is not an OracleTuple. TupleExpr must be generated with OracleSPARQLParser or through OracleSailConnection.";
  private final static String UNSUPPORTED_DATASET_MSG = "Dataset specification outside of SPARQL query string is not supported";
  private final static String UNSUPPORTED_DESCRIBE_MSG = "SPARQL DESCRIBE queries are not supported";
  private final static String UNABLE_TO_GET_SPARQL_MSG = "Unable to get the original SPARQL";
  private final static String UNSUPPORTED_JDBC_BIND_CONSTRUCT_MSG = "JDBC bind variables are not supported for SPARQL CONSTRUCT queries";
  private final static String QUERY_PATTERN_EXCEPTION_MSG = "Query pattern exception";
  private final static String NO_BIND_VALUE_FOUND_MSG = "No bind value found for ";
  private final static String ASK_QUERY = "AskQuery";
  private final static String CONSTRUCT_QUERY = "ConstructQuery";
  private final static String DESCRIBE_QUERY = "DescribeQuery";
  private final static String SELECT_QUERY = "SelectQuery";
  private final static String JDBC_BIND_VAR_OPTION = "USE_BIND_VAR=JDBC";
  private final static Pattern SUB_SELECT_PATTERN = Pattern.compile("\\s*SELECT", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
  /**
   * Lazy match from the first SELECT to the first "{" after it, case-insensitive even though the
   * literal is quoted; the end of the match is where the binds go.
   */
  private final static Pattern SELECT_BIND_POSITION_PATTERN = Pattern.compile(Pattern.quote("SELECT") + "(.*?)" + Pattern.quote("{"), Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
  private final static Pattern ASK_BIND_POSITION_PATTERN = Pattern.compile(Pattern.quote("ASK") + "(.*?)" + Pattern.quote("{"), Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
  /**
   * Must pass a WHERE before the brace, so the binds land in the WHERE group and not in the
   * CONSTRUCT template; text without WHERE gives no match.
   */
  private final static Pattern CONSTRUCT_BIND_POSITION_PATTERN = Pattern.compile(Pattern.quote("CONSTRUCT") + "(.*?)"+ Pattern.quote("WHERE") + "(.*?)" + Pattern.quote("{"), Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
  private final static Logger log = LoggerFactory.getLogger(OracleQueryGenerator.class);
  private OracleSailConnection osc;
  private Dataset ds = null;
  /**
   * Binding set of the current evaluate call, replaced on each call and read by replaceBindings
   * and resolveBindingIds.
   */
  private BindingSet bs = null;
  private boolean includeInferred;
  private boolean inferenceOnly = false;
  /**
   * Counts instances across all generators and is used only in the constructor's debug message.
   */
  private static int objectCount = 0;

  /**
   * Private, so instances come from getInstance; each one keeps the connection for its lifetime.
   */
  private OracleQueryGenerator(OracleSailConnection osc)
  {
    Objects.requireNonNull(osc, "OracleSailConnection cannot be null");
    objectCount++;
    log.debug("OracleQueryGenerator: a new instance created #{}", Integer.toString(objectCount));
    this.osc = osc;
  }

  public static OracleQueryGenerator getInstance(OracleSailConnection oracleSailConnection)
  {
    return new OracleQueryGenerator(oracleSailConnection);
  }

  /**
   * The dataset check and cast come before any state is set, and the binding set must be stored
   * before bindVarQuery is derived from it. A null binding set fails with a NullPointerException
   * in setBindingSet. The result is null only when processSqlExceptionAfterQueryExecution returns
   * without throwing.
   */
  public CloseableIteration<BindingSet, QueryEvaluationException>
  evaluate(TupleExpr te, Dataset ds, BindingSet bs, boolean inf) throws SailException
  {
    Objects.requireNonNull(te, "TupleExpr cannot be null");
    setDataset(ds);
    OracleTuple ot = null;

    try
    {
      // A TupleExpr that is not an OracleTuple ends here as an OracleRuntimeException.
      ot = (OracleTuple) te;
    }
    catch(ClassCastException ex)
    {
      log.error("Unable to cast TupleExpr to OracleTuple");
      throw new OracleRuntimeException(NOT_ORACLE_TUPLE_MSG);
    }

    OracleTuple.QueryType queryType = ot.getQueryType();

    if(queryType == OracleTuple.QueryType.DESCRIBE)
    {
      log.error("Unsupported SPARQL DESCRIBE query attempted");
      throw new SailException(UNSUPPORTED_DESCRIBE_MSG);
    }

    boolean isAskQuery = queryType == OracleTuple.QueryType.ASK;
    boolean isConstructQuery = queryType == OracleTuple.QueryType.CONSTRUCT;
    setBindingSet(bs);
    // True when the binding set holds at least one binding; it decides both rebuilding and caching
    // below.
    boolean bindVarQuery = this.bs   !=   null &&  this.bs.size() > 0;
    setIncludeInferred(inf);

    /*
     * If the query for the given TupleExpr has already been generated, retrieve
     * that query rather than regenerating and reparsing it.
     */

    String sparql = ot.getQueryStr();

    if((sparql == null) || (sparql.length() == 0))
    {
      throw new OracleRuntimeException(UNABLE_TO_GET_SPARQL_MSG);
    }

    String sqlStr = null;
    List<String> bindVarList = null;
    List<Var> topProjectionVariables = null;
    List<Var> topProjectionVariablesList = null;
    Map<Var, Var>  originalVarToGenerated = null;
    boolean jdbcBindVarEnabled = false;

    // Non-null SQL on the tuple means an earlier call cached all six values together, so they are
    // read back as one set.
    if(ot.getSqlStr() !=  null)
    {
      sqlStr = ot.getSqlStr();
      bindVarList = ot.getBindVarList();
      topProjectionVariables = ot.getTopProjectionVariables();
      topProjectionVariablesList = ot.getTopProjectionVariablesList();
      originalVarToGenerated = ot.getOriginalVarToGenerated();
      jdbcBindVarEnabled = ot.isJdbcBindVarEnabled();
    }

    // Rebuild when nothing is cached, or when bindings are present but the cached SQL takes no
    // JDBC parameters. Example: a first call with no bindings caches its SQL; a second call
    // binding ?x without the JDBC option must inline ?x into the text, so it rebuilds here and, by
    // the caching check below, leaves the cache alone.
    if ((sqlStr ==  null) || (bindVarQuery  && !jdbcBindVarEnabled))
    {
      String semMatchOptions = extractSemMatchOptions(sparql);
      log.debug("semMatchOptions=[" +semMatchOptions+"]");

      // JDBC parameter mode is decided only by the option text; when the query has none of the
      // recognised prefixes the options are empty and this is false.
      jdbcBindVarEnabled = semMatchOptions.contains(JDBC_BIND_VAR_OPTION);

      if (jdbcBindVarEnabled  &&  isConstructQuery)
        throw new SailException(UNSUPPORTED_JDBC_BIND_CONSTRUCT_MSG);

      // Inlined bindings change the text, so the tuple is reparsed to keep the visited expression
      // in step with the SQL that will be produced.
      if (!jdbcBindVarEnabled  && bs  !=   null  &&  bs.size() > 0)
      {
        log.debug("Process binding set provided");
        sparql = replaceBindings(sparql, queryType);
        SPARQLParser parser = new OracleSPARQLParser(new SPARQLParser());
        te = parser.parseQuery(sparql, null).getTupleExpr();
        log.debug("Done process binding set ");
      }

      OracleQueryModelVisitor<SailException> oqmv = OracleQueryModelVisitor.getInstance(this);
      // Fresh map per rebuild, filled only with the renames made in the loop below.
      originalVarToGenerated = new HashMap<Var, Var>();

      log.debug("Start visiting");

      try
      {
        te.visit(oqmv);

        List<Var> projectionList = oqmv.getAllProjectionVariables();
        List<Var> orderByVariablesList = oqmv.getOrderVariablesList();
        ReservedKeywordHandler reservedKeywordHandler = new ReservedKeywordHandler(osc.getOracleDB().getReservedKeywords());

        // Projected and ORDER BY variables are checked against SQL reserved words
        // before translation, so that the SPARQL query string can be rewritten.

        List<Var> varsToCheckForSqlResWords = new ArrayList<Var>();
        varsToCheckForSqlResWords.addAll(projectionList);
        varsToCheckForSqlResWords.addAll(orderByVariablesList);

        // A variable already in the map is skipped, so one that appears in both the projection and
        // ORDER BY lists is renamed only once.
        for(Var variable : varsToCheckForSqlResWords)
        {
          if (!originalVarToGenerated.containsKey(variable))
          {
            if (reservedKeywordHandler.isValidSQLName(variable))
            {
              log.debug("SQL column name is valid: {}", variable.getName());
            }
            else
            {
              Var generated = reservedKeywordHandler.mapToSQLSafeVariable(variable);
              log.debug("SQL column name is invalid: {} Using generated SQL column name is : {}", variable.getName(), generated.getName());

              // Replace the variables with the generated variables
              sparql = replaceVariable(variable, generated, sparql);
              // Only the text is rewritten; the visited expression keeps the original name, and
              // this map records the pair for the iterator.
              originalVarToGenerated.put(variable, generated);
            }
          }
        }
      }
      catch(IllegalQueryPatternException iqpe)
      {
        log.error("Illegal Query Pattern Exception {}", iqpe);
        // A pattern the visitor rejects yields an empty result instead of an error, and nothing is
        // cached.
        return (CloseableIteration) OracleSemIteratorEmpty.getInstance();
      }
      catch (OracleRuntimeException osre)
      {
        log.error(QUERY_PATTERN_EXCEPTION_MSG + " ", osre);
        // Other runtime failures during visiting are rethrown under a generic message with the
        // cause kept.
        throw new OracleRuntimeException(QUERY_PATTERN_EXCEPTION_MSG, osre);
      }

      log.debug("Done visiting");
      topProjectionVariables = oqmv.getTopProjectionVariables();
      topProjectionVariablesList = oqmv.getTopProjectionVariablesList();

      try
      {
        // The translation always gets " PLUS_RDFT=T " ahead of the query's own options, and it
        // works from the renamed text, not from the parsed expression.
        sqlStr = OracleUtils.translateSparqlToSql(sparql, " PLUS_RDFT=T " + semMatchOptions, osc.getOracleDB().getConnection(), osc.getOracleStore());
        log.debug("translateSparqlToSql executed ");
        sqlStr = OracleUtils.validateSparqlToSqlString(sqlStr);

        // The bind variable list is needed, and extracted, only in JDBC mode; otherwise it stays
        // null.
        if (jdbcBindVarEnabled)
          bindVarList = extractBindVarListFromSql(sqlStr);
      }
      catch(SQLException sqle)
      {
        throw new SailException(sqle);
      }


      // Cached on the tuple so the next evaluation can skip parsing and translation. SQL that
      // holds bindings written into the SPARQL text is not cached, since it fits only them.
      if (!bindVarQuery || jdbcBindVarEnabled)
      {
        ot.setSqlStr(sqlStr);
        ot.setBindVarList(bindVarList);
        ot.setTopProjectionVariables(topProjectionVariables);
        ot.setTopProjectionVariablesList(topProjectionVariablesList);
        ot.setOriginalVarToGenerated(originalVarToGenerated);
        ot.setJdbcBindVarEnabled(jdbcBindVarEnabled);
      }
    }

    PreparedStatement ps = null;
    try
    {
      // The statement belongs to this method until the iterator is built; the failure paths below
      // close it before leaving.
      ps = osc.getOracleDB().getConnection().prepareStatement(sqlStr);

      if (jdbcBindVarEnabled)
      {
        // Keys are variable names, matched against the names read from the SQL.
        Map<String, OracleBindValueInfo> bvMap = resolveBindingIds();

        int i = 0;
        for (String var : bindVarList)
        {
          // Each variable the SQL expects must have a bound value; a missing one closes the
          // statement and fails the call.
          if (!bvMap.containsKey(var))
          {
            OracleBulkUpdateHandler.quietlyClose(ps);
            throw new SailException(NO_BIND_VALUE_FOUND_MSG  + var);
          }

          OracleBindValueInfo bvInfo = bvMap.get(var);

          // Each bind variable takes two consecutive parameters, value id then term string, in the
          // BV0, BV1, ... order the list was read in: i=0 fills 1 and 2, i=1 fills 3 and 4.
          ps.setLong(i * 2 + 1, bvInfo.getValueId());
          ps.setString(i * 2 + 2, bvInfo.getRdfTerm());
          i++;
        }
      }



      ResultSet rs = ps.executeQuery();
      // The iterator gets the result set and the projection, plus the binding set, query kind and
      // rename map set on it below.
      OracleSPARQLIterator qi = new OracleSPARQLIterator(rs, topProjectionVariables);

      qi.setValueFactory(osc.getValueFactory());
      qi.setTranslator(osc.getTranslator());
      qi.setBindingSet(bs);
      qi.setContructQuery(isConstructQuery);
      qi.setProjectionjVarLists(topProjectionVariablesList);
      qi.setAskQuery(isAskQuery);
      qi.setOriginalVarToGenerated(originalVarToGenerated);

      return (CloseableIteration) qi;
    }
    catch(SQLException sqle)
    {
      // Code 1013 only adds its own debug line; handling after it is the same for every code.
      if (sqle.getErrorCode() == 1013)
      {
        log.debug("SQL hit 1013 error", sqle);
      }
      log.debug("",sqle);
      log.debug("SQL error: {}, error code {}", sqle.getMessage(), sqle.getErrorCode());
      // The iterator never got the statement, so it is closed here.
      OracleBulkUpdateHandler.quietlyClose(ps);

      // always walk through this code and normally an exception will be thrown.
      // if no exception is expected, then null will be returned by this method.
      try
      {
        OracleUtils.processSqlExceptionAfterQueryExecution(osc, sqle);
        return null;
      }
      catch(SQLException sqle1)
      {
        throw new SailException(sqle1);
      }
    }
  }

  /**
   * @return the osc
   */
  public OracleSailConnection getOracleSailConnection()
  {
    return osc;
  }

  /**
   * Rewrites every "?original" (or "$original") in the query text to "?generated" ("$generated");
   * a longer name that starts with the original is left alone. Neither name may be null or empty.
   */
  private String replaceVariable(Var original, Var generated, String sparql)
  {
    Objects.requireNonNull(original, "Var original cannot be null");
    Objects.requireNonNull(generated, "Var generated cannot be null");

    OracleUtils.checkforNullandEmptiness(sparql);

    String orig = original.getName();
    String gen = generated.getName();

    OracleUtils.checkforNullandEmptiness(orig);
    OracleUtils.checkforNullandEmptiness(gen);

    // Names are quoted on both sides, so regex and replacement characters in them stay literal.
    // Example: with original "date" and generated "d1", "?date ?dates $date" becomes "?d1 ?dates
    // $d1".
    return sparql.replaceAll("([?$])" + Pattern.quote(orig) + "(?![\\p{L}\\p{N}_])", "$1" + Matcher.quoteReplacement(gen));
  }

  public Dataset getDataset()
  {
    return ds;
  }

  /**
   * Any non-null dataset is refused, so the stored dataset, and therefore getDataset, is always
   * null.
   */
  public void setDataset(Dataset ds) throws SailException
  {
    if(ds != null)
    {
      log.error("Unsupported Dataset specification attempted");
      throw new OracleRuntimeException(UNSUPPORTED_DATASET_MSG);
    }

    this.ds = ds;
  }

  public BindingSet getBindingSet()
  {
    return bs;
  }

  public void setBindingSet(BindingSet bs)
  {
    // A null binding set fails here, before evaluate goes further.
    Objects.requireNonNull(bs, "BindingSet cannot be null");
    this.bs = bs;
  }

  private void setIncludeInferred(boolean inf)
  {
    this.includeInferred = inf;
  }

  public boolean getIncludeInferred()
  {
    return includeInferred;
  }

  public boolean getInfOnly()
  {
    // True if set on this generator or if the connection asks to query only the inference graph.
    return inferenceOnly || getOracleSailConnection().getQueryInferenceGraphOnly();
  }

  public void setInfOnly(boolean inf)
  {
    inferenceOnly = inf;
  }

  /**
   * Each binding with a value and a non-empty name becomes " BIND (<encoded value> AS ?name) "; a
   * name that is not a valid SQL name is first renamed in the query text, and the BIND uses the
   * new name. The joined clauses are placed by the pattern for the query type, and any other type
   * gets only the renames.
   */
  private String replaceBindings(String query, OracleTuple.QueryType queryType)
  {
    OracleUtils.checkforNullandEmptiness(query);
    Objects.requireNonNull(bs, "BindingSet cannot be null");
    Objects.requireNonNull(bs.iterator(), "BindingSet iterator cannot be null");

    StringBuilder queryStringBuilder = new StringBuilder(query);
    OracleTranslator translator = osc.getTranslator();
    StringBuilder bindingsEvaluated = new StringBuilder();

    Iterator<Binding> iterator = bs.iterator();

    while(iterator.hasNext())
    {
      Binding binding = iterator.next();
      String name = binding.getName();
      Value val = binding.getValue();
      if (val ==  null || name  == null || name.isEmpty()) continue;

      ReservedKeywordHandler rk = new ReservedKeywordHandler(this.osc.getOracleDB().getReservedKeywords());

      if(!rk.isValidSQLName(name))
      {
        String newName = rk.mapToSQLSafeName(name);

        // Renames every "?name" or "$name" variable, whatever follows it, and nothing else.
        String renamed = replaceVariable(new Var(name), new Var(newName), queryStringBuilder.toString());
        // The builder takes the renamed text, so later renames and the search for the bind
        // position both see it.
        queryStringBuilder.replace(0, queryStringBuilder.length(), renamed);

        name = newName;
      }

      // new name replacing old
      bindingsEvaluated.append(" BIND (" + translator.encode(val, OracleTranslator.SELECT) + " AS ?" + name + ") ");
    }

    bindingsEvaluated.append(" ");

    log.debug("BINDINGS TO INSERT " + bindingsEvaluated.toString());

    if (queryType == OracleTuple.QueryType.SELECT)   // Select query
    {
      log.debug("adding BIND statements to SELECT query");
      addBindStatements(queryStringBuilder, bindingsEvaluated, queryStringBuilder.toString(), SELECT_BIND_POSITION_PATTERN);
      log.debug("query after adding BIND statements:");
      log.debug(queryStringBuilder.toString());
    }
    else if (queryType == OracleTuple.QueryType.ASK)   // Ask query
    {
      log.debug("adding BIND statements to ASK query");
      addBindStatements(queryStringBuilder, bindingsEvaluated, queryStringBuilder.toString(), ASK_BIND_POSITION_PATTERN);
      log.debug("query after adding BIND statements:");
      log.debug(queryStringBuilder.toString());
    } else if (queryType == OracleTuple.QueryType.CONSTRUCT)
    {
      log.debug("adding BIND statements to CONSTRUCT query");
      addBindStatements(queryStringBuilder, bindingsEvaluated, queryStringBuilder.toString(), CONSTRUCT_BIND_POSITION_PATTERN);
      log.debug("query after adding BIND statements:");
      log.debug(queryStringBuilder.toString());
    }

    return queryStringBuilder.toString();
  }

  /**
   * Positions are taken from the query text as it stands before the inserts, renamed variables
   * included. Example: "SELECT * { SELECT ?x { ... } }" gets "}" inserted before the last "}"
   * first. The binds plus " { " then go after the first "{", so the sub-select becomes its own
   * group. The later insert is done first so the earlier index stays valid. If the pattern finds
   * no match, the query is left without the binds.
   */
  private void addBindStatements(StringBuilder queryStringBuilder, StringBuilder bindingsEvaluated, String originalQuery,
                                 Pattern bindLocationPattern)
  {
    Matcher m = bindLocationPattern.matcher(originalQuery);

    // Positions come from the text before the inserts below change the builder
    // SELECT  ...where...{   insert bind statements following the {
    if (m.find())
    {
      // Index just past the matched "{", where the binds go.
      int locationOfbracket = m.end();
      String afterBindChar = "";

      // if there's a sub-select, need to close {, following inserting the bind statements
      if (SUB_SELECT_PATTERN.matcher(originalQuery.substring(locationOfbracket)).find())
      {
        int locationOfLastCloseBrace = originalQuery.lastIndexOf("}");
        // insert "}" before the last }, do this first
        queryStringBuilder.insert(locationOfLastCloseBrace, "}");
        afterBindChar = " { ";
      }

      queryStringBuilder.insert(locationOfbracket, bindingsEvaluated.toString() + afterBindChar);
    }
  }

  private Map<String, OracleBindValueInfo> resolveBindingIds() throws SQLException
  {
    // Uses the binding set last stored by evaluate; an SQLException from here falls into
    // evaluate's query error handling.
    return OracleUtils.resolveBindingSetVids(this.bs, this.osc);
  }

  /**
   * Reads the names in marker order: for each i it looks for "BV<i>.VALUE_ID AS " and takes the
   * text up to the next "$RDFVID", stopping at the first i with no marker. Example: "BV0.VALUE_ID
   * AS X$RDFVID" starts the name at the match plus 13 (length of ".VALUE_ID AS ") plus 3 (length
   * of "BV0"), giving "X". Each marker must have "$RDFVID" after it.
   */
  private List<String> extractBindVarListFromSql(String sql)
  {
    List<String> bvList = new ArrayList<String>();

    boolean foundBV = true;
    int i = 0;

    while (foundBV)
    {
      String currBV = "BV" + i;
      int startIdx = sql.indexOf(currBV + ".VALUE_ID AS ");

      if (startIdx >= 0)
      {
        int dollarRDFVIDidx = sql.indexOf("$RDFVID", startIdx);
        String varName = sql.substring(startIdx+13+currBV.length(), dollarRDFVIDidx);

        bvList.add(varName);
      }
      else
        foundBV = false;

      i++;
    }

    return bvList;
  }

  private String extractSemMatchOptions(String sparql)
  {
    // Options are read only when the query mentions one of the three ORACLE_SEM prefixes; they
    // come from the ORACLE_SEM_SM_NS prefix, with a fixed hint option appended. Otherwise the
    // result is empty.
    String semMatchOptions = "";

    if (sparql.contains("ORACLE_SEM_FS_NS")  || sparql.contains("ORACLE_SEM_HT_NS") || sparql.contains("ORACLE_SEM_SM_NS"))
    {
      log.debug("Handling user-specified query options");
      semMatchOptions += OracleUtils.genOptionsStringFromOraPrefix(sparql, "ORACLE_SEM_SM_NS");
      semMatchOptions += "  USE_JENA_HINTS=T  ";
      log.debug("semMatchOptions=[" +semMatchOptions + "]");
    }

    return semMatchOptions;
  }
}
