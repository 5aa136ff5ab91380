/*
 * Provides a fixed set of query option values, each an instance holding an integer id. The value
 * is picked from a duplicate flag and an index status string, and allowDuplicate tells the three
 * duplicate-allowing values from the rest.
 */
package oracle.rdf4j.adapter.query;

import oracle.rdf4j.adapter.utils.OracleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleQueryOptions
{
  private final static Logger log = LoggerFactory.getLogger(OracleQueryOptions.class);
  private int id;

  private OracleQueryOptions(int id)
  {
    setId(id);
  }

  public final static OracleQueryOptions QUERY_VALID_ONLY = new OracleQueryOptions(1990);
  /**
   * Same instance as QUERY_VALID_ONLY, so identity checks treat the two as one.
   */
  public final static OracleQueryOptions DEFAULT = QUERY_VALID_ONLY;
  public final static OracleQueryOptions ALLOW_QUERY_INVALID = new OracleQueryOptions(1988);
  public final static OracleQueryOptions ALLOW_QUERY_INCOMPLETE = new OracleQueryOptions(1989);
  public final static OracleQueryOptions ALLOW_QUERY_INVALID_AND_DUP = new OracleQueryOptions(1991);
  public final static OracleQueryOptions ALLOW_QUERY_INCOMPLETE_AND_DUP = new OracleQueryOptions(1992);
  public final static OracleQueryOptions ALLOW_QUERY_VALID_AND_DUP = new OracleQueryOptions(1993);

  /**
   * Compares by identity, since the class does not override equals; only the three *_AND_DUP
   * constants give true.
   */
  public boolean allowDuplicate()
  {
    log.debug("QueryOptions.allowDuplicate");

    return (OracleQueryOptions.ALLOW_QUERY_VALID_AND_DUP.equals(this)) ||
           (OracleQueryOptions.ALLOW_QUERY_INCOMPLETE_AND_DUP.equals(this)) ||
           (OracleQueryOptions.ALLOW_QUERY_INVALID_AND_DUP.equals(this));
  }

  public int getId()
  {
    return id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  /**
   * Both strings are trimmed and matched ignoring case. "ALL" maps to the INVALID variant:
   * ("true", "all") gives ALLOW_QUERY_INVALID_AND_DUP, and ("false", " All ") gives
   * ALLOW_QUERY_INVALID. Any other flag or status falls through to DEFAULT.
   */
  public static OracleQueryOptions convertStringToQo(String queryDup, String queryIndexStatus)
  {
    OracleUtils.checkforNullandEmptiness(queryDup);
    OracleUtils.checkforNullandEmptiness(queryIndexStatus);

    queryDup = queryDup.trim();
    queryIndexStatus = queryIndexStatus.trim();

    if (queryDup.equalsIgnoreCase("TRUE"))
    {
      if (queryIndexStatus.equalsIgnoreCase("VALID"))
        return ALLOW_QUERY_VALID_AND_DUP;
      else
      if (queryIndexStatus.equalsIgnoreCase("INVALID"))
        return ALLOW_QUERY_INVALID_AND_DUP;
      else
      if (queryIndexStatus.equalsIgnoreCase("INCOMPLETE"))
        return ALLOW_QUERY_INCOMPLETE_AND_DUP;
      else
      if (queryIndexStatus.equalsIgnoreCase("ALL"))
        return ALLOW_QUERY_INVALID_AND_DUP;
    }
    else
    if (queryDup.equalsIgnoreCase("FALSE"))
    {
      if (queryIndexStatus.equalsIgnoreCase("VALID"))
        return QUERY_VALID_ONLY;
      else
      if (queryIndexStatus.equalsIgnoreCase("INVALID"))
        return ALLOW_QUERY_INVALID;
      else
      if (queryIndexStatus.equalsIgnoreCase("INCOMPLETE"))
        return ALLOW_QUERY_INCOMPLETE;
      else
      if (queryIndexStatus.equalsIgnoreCase("ALL"))
        return ALLOW_QUERY_INVALID;
    }

    return DEFAULT;
  }
}
