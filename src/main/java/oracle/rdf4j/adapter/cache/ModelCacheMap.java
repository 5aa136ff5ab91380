/*
 * Keeps, for one model, a size-bounded least-recently-used map from a SPARQL key to its SQL
 * translation. add stores each translation behind a random cache id, get strips that id off again,
 * and removeCacheId finds an entry by it. getStats and getModelInfo iterate the map while holding
 * its own lock, as iteration over a synchronized wrapper requires.
 */
package oracle.rdf4j.adapter.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of translated queries.
 *
 */
public class ModelCacheMap {
    private static final Logger log = LoggerFactory.getLogger(ModelCacheMap.class);

    /** Max cache capacity configurable by user */
    private static int MAX_CACHE_SIZE = 4096;
    /**
     * Read only when a cache is built, so a change through setDefaultCacheSize affects caches
     * created afterwards, not existing ones.
     */
    private static int DEFAULT_CACHE_SIZE = 1024;
    
    /** Model whose queries are cached */
    private String model = null;

    /** All SPARQL queries to SQL translated */
    Map<String,String> mappings = null; 
    
    /**
     * Access-ordered map that evicts its least recently used entry once it grows past the capacity
     * it was built with.
     */
    private class ModelLinkedHashMap<K1,K2> extends LinkedHashMap<K1,K2> {
    	private static final long serialVersionUID = 1L;
    	private int m_initialCapacity;
    	
    	public ModelLinkedHashMap(int initialCapacity, float loadFactor, boolean accessOrder) {
    		super(initialCapacity, loadFactor, accessOrder);
    		m_initialCapacity = initialCapacity;
    	}
    	
		@Override
		protected boolean removeEldestEntry(Map.Entry<K1,K2> eldest) {
			// Called by put after inserting; with capacity 1024, the 1025th entry makes size 1025,
			// so the eldest entry is dropped and size returns to 1024.
			boolean b = size() > m_initialCapacity;
			if (b) {
				log.debug("remove Eldest Entry: " + b);
			}
			return b;
		}
    }
    
    public static void setDefaultCacheSize(int cacheSize) {
    	// Accepts 1 to MAX_CACHE_SIZE inclusive; 0, negatives and 4097 throw.
    	if (cacheSize <= 0 || cacheSize > MAX_CACHE_SIZE) {
    		throw new IllegalArgumentException("Specified cache size (" + cacheSize + ") not in the allowed range: (0," + MAX_CACHE_SIZE + "].");
    	}
    	DEFAULT_CACHE_SIZE = cacheSize;
    }
    
    /**
     * Creates a model cache.
     */
    public ModelCacheMap(String model) {
		// Access order true makes each get move the entry to the newest end, which is what makes
		// eviction least-recently-used.
		mappings = Collections.synchronizedMap(new ModelLinkedHashMap<>(DEFAULT_CACHE_SIZE, 0.75f, true));        
		this.model = model;
    }

    /**
     * Creates a model cache.
     */
    public ModelCacheMap(String model, int cacheSize) {
    	// Zero or negative sizes fall back to the default; no upper limit is applied here.
    	if (cacheSize <= 0) {
    		cacheSize = DEFAULT_CACHE_SIZE;
    	}
		mappings = Collections.synchronizedMap(new ModelLinkedHashMap<>(cacheSize, 0.75f, true));        
		this.model = model;
    }
    
    public void add(String key, String query) {
    	if (key == null || query == null) { return; }
		// A fresh id on every put, so re-adding the same key replaces both the SQL and its id.
		String cacheId = UUID.randomUUID().toString();    	
    	query = "###" + cacheId + "###" + query.trim();
		mappings.put(key, query);
    }
    
    public void remove(String key) {
    	if (key == null) { return; }
    	mappings.remove(key);
    }
    
    public String get(String key) {
    	if (key == null) { return null; }
    	String query = mappings.get(key);
    	if (query == null) { return null; }
    	// getting from idx 3, to skip the first "###"
    	int idx = query.indexOf("###", 3); 
    	return query.substring(idx + 3);
    }
    
    public void clear() {
		mappings.clear();
    }

    public int size() {
		return mappings.size();
    }

	public String getModel() {
		return model;
	}
	
	public ModelCacheStats getStats() {
		ModelCacheStats stats = new ModelCacheStats();
		stats.setModel(model);
		stats.setTotalQueries(size());
		
		int keysLength = 0;
		synchronized (mappings) {
			for (String key : mappings.keySet()) {
		    	keysLength += key.length();
			}
		}
		stats.setTotalSparqlLength(keysLength);
		
		int valuesLength = 0;
		synchronized (mappings) {
			// Values still carry the "###id###" prefix, so this total counts it as well as the
			// SQL.
			for (String value : mappings.values()) {
				valuesLength += value.length();
			}
		}
		stats.setTotalSqlLength(valuesLength);
		
		return stats;
	}
	
	public ModelCacheInfo getModelInfo() {
		ModelCacheInfo modelInfo = new ModelCacheInfo();
		modelInfo.setModel(model);
		
		ArrayList<String> keys = new ArrayList<>();
		// Keys are copied under the lock and then read without it; entries evicted or removed in
		// between come back null and are skipped. Each get also marks its entry as recently used.
		synchronized (mappings) {
			for (String key : mappings.keySet()) {
				keys.add(key);
			}
		}
		
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			
			ModelCacheElement element = new ModelCacheElement();
			
			// Keys are expected to hold ":###:" between the SPARQL text and the options, which
			// start five characters after it.
			int idx = key.indexOf(":###:");
			String sparql = key.substring(0, idx);
			element.setSparql(sparql);
			String options = key.substring(idx + 5);
			element.setOptions(options);
			
			String value = mappings.get(key);
			if (value != null) {
				int idx1 = value.indexOf("###", 3);
				String cacheId = value.substring(3, idx1);
				element.setCacheId(cacheId);
			
				String sql = value.substring(idx1 + 3);
				element.setSql(sql);
				
				modelInfo.getItems().add(element);
			}
		}
		
		return modelInfo;
	}

	/**
	 * Removes a SPARQL query translation with the given <i>cacheId</i> from cache.
	 *
	 * @param cacheId The cache identification returned after the SPARQL translation.
	 * 
	 * @see #getModelInfo()
	 * */
	public void removeCacheId(String cacheId) {
		if (cacheId == null || cacheId.trim().isEmpty()) { return; }
		cacheId = cacheId.trim();

		String targetKey = null;
		ArrayList<String> keys = new ArrayList<>();
		synchronized (mappings) {
			for (String key : mappings.keySet()) {
				keys.add(key);
			}
		}
		
		// Linear scan over the snapshot; only the first matching entry is removed.
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = mappings.get(key);
			// The id is matched together with its surrounding markers, so a fragment of an id does
			// not match another entry. An entry removed or evicted since the snapshot is skipped.
			if (value != null && value.contains("###" + cacheId + "###")) {
				targetKey = key;
				break;
			}
		}
		
		if (targetKey != null) {
			mappings.remove(targetKey);
			log.info("Cache Id [" + cacheId + "] removed from model [" + this.model + "] cache. New size: " + mappings.size());
		} else {
			log.warn("Unable to remove cache Id [" + cacheId + "]. Not found.");
			
		}
	}
}
