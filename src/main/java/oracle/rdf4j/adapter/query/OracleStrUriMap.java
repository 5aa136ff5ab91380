package oracle.rdf4j.adapter.query;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.model.IRI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * takes String representation of a URI (which needs to be decoded) and decode it, and return the
 * IRI result
 */
public class OracleStrUriMap {

  private static final Logger log = LoggerFactory.getLogger(OracleStrUriMap.class);

  private Map<String, WeakReference> uriCache = null;

  long hits = 0;
  long miss = 0;

  /**
   * private constructor
   */
  private OracleStrUriMap() {
    // Keys are held weakly by the map and values through a WeakReference, so an entry can
    // disappear once nothing else holds the key string or the IRI; the synchronized wrapper covers
    // the map only, because one instance is shared by all callers.
    uriCache = Collections.synchronizedMap(new WeakHashMap<String, WeakReference>());
  }

  /**
   * Single shared instance created when the class loads; getInstance always returns it.
   */
  static OracleStrUriMap osum = new OracleStrUriMap();

  /**
   * 
   * @return the instance of this class
   */
  public static OracleStrUriMap getInstance() {
    return osum;
  }

  /**
   * get the URI according to the weak reference
   * 
   * @param wr weak reference
   * @return URI
   */
  private IRI deref(WeakReference<?> wr) {
    if (wr == null)
      return null;
    return (IRI) (wr.get());
  }

  /**
   * return the cached IRI for the string, or create and cache it if not present
   * 
   * @param key the URI string to look for
   * @param ot OracleTranslator for String encoding
   * @return IRI object
   */
  public IRI getUri(String key, OracleTranslator ot) {
    OracleUtils.checkforNullandEmptiness(key);
    Objects.requireNonNull(ot, "OracleTranslator cannot be null");
    // A null here means either no entry or an IRI that was already collected; both are handled as
    // a miss.
    IRI uri = deref(uriCache.get(key));
    if (uri != null) {
      hits++;
      log.debug("URI in cache");

      return uri;
    }
    log.debug("URI not found in cache");
    miss++;
    uri = OracleUtils.createUriNode(key, ot);
    // Overwrites any stale entry whose IRI was cleared.
    uriCache.put(key, new WeakReference<IRI>(uri));
    return uri;
  }


  long getHits() {
    return hits;
  }

  long getMisses() {
    return miss;
  }

  String getCacheType() {
    return uriCache.getClass().getName();
  }

}
