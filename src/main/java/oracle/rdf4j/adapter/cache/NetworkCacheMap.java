package oracle.rdf4j.adapter.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of a network.
 *
 */
public class NetworkCacheMap {
    private static Logger log = LoggerFactory.getLogger(NetworkCacheMap.class);

    /** Network Owner and Network Name of this cache */
    private String networkOwner = null;
    private String networkName  = null;

    /** All sub-maps with their models queries */
    private Map<String,ModelCacheMap> modelsMappings = null; 

	/**
     * Creates a network cache.
     *
     * @param networkOwner The network owner.
     * @param networkName  The network name.
     */
    public NetworkCacheMap(String networkOwner, String networkName) {
    	// A blank owner defaults to MDSYS.
    	if (networkOwner == null || networkOwner.trim().isEmpty()) {
    		log.warn("Network owner is null or empty. MDSYS is assumed.");
    		networkOwner = "MDSYS";
    	}
		this.networkOwner = networkOwner.trim();
		// For owner MDSYS, compared ignoring case, networkName always stays null even if a name is
		// passed.
		if (!networkOwner.trim().equalsIgnoreCase("MDSYS")) {
	    	if (networkName == null || networkName.trim().isEmpty()) {
	    		log.warn("Network name is null or empty.");
	    	} else {
	    		this.networkName = networkName.trim();
	    	}
		}
	
		// Model names are stored trimmed and upper-cased. Every lookup below normalizes the same
		// way, so " my_model" and "MY_MODEL" share one cache.
		modelsMappings = Collections.synchronizedMap(new HashMap<String,ModelCacheMap>());
    }
    
    /**
     * Adds a SPARQL query translation to cache.
     * 
     * @param model The network model.
     * @param sparqlKey The SPARQL query representation used as cache key.
     * @param sql The generated SQL, i.e., the generated SQL translation.
     */    
    public void addQueryToCache(String model, String sparqlKey, String sql) {
    	// Blank model, key or SQL inputs are ignored without caching anything.
    	if (model == null || model.trim().isEmpty()) { return; }
    	if (sparqlKey == null || sparqlKey.trim().isEmpty()) { return; }
    	if (sql == null || sql.trim().isEmpty()) { return; }
    	
    	if (modelsMappings == null) { return; }

    	// Add the model if necessary
    	ModelCacheMap qc = addModelToCache(model);
    	if (qc == null) { return; }
    	
    	// Add the key/sql
    	qc.add(sparqlKey.trim(), sql);
    }

    /**
     * Gets a SPARQL query translation from cache.
     * 
     * @param model The network model.
     * @param sparqlKey The SPARQL query representation for cache lookup.
     * @return The query if exists, or <b>null</b> if not found.
     */
    public String getQueryFromCache(String model, String sparqlKey) {
    	if (model == null || model.trim().isEmpty()) { return null; }
    	if (sparqlKey == null || sparqlKey.trim().isEmpty()) { return null; }
	    	
    	if (modelsMappings == null) { return null; }
	    	
    	// Get the model
    	ModelCacheMap qc = modelsMappings.get(model.trim().toUpperCase());
    	if (qc == null) { return null; }
	    	
    	// Get the sql
    	return qc.get(sparqlKey.trim());
    }

    /**
     * Clear the cache.
     */
    public void clearCache() {
		if (modelsMappings == null) { return; }
		modelsMappings.clear();
    }

    /**
     * Returns the cache size, i.e., the number of models stored.
     */
    public int size() {
		if (modelsMappings == null) { return 0; }
		return modelsMappings.size();
    }

	/**
     * Gets the cache associated with a particular model.
     * 
     * @param model The network model.
     */
	public ModelCacheMap getModelCache(String model) {
    	if (model == null || model.trim().isEmpty()) { return null; }

    	if (modelsMappings == null) { return null; }
    	
    	return modelsMappings.get(model.trim().toUpperCase());
	}

	/**
     * Adds a model to cache.
     * 
     * @param model The network model.
     */
	public ModelCacheMap addModelToCache(String model) {
    	if (model == null || model.trim().isEmpty()) { return null; }

    	if (modelsMappings == null) { return null; }
	    	
    	// Add the model if necessary
    	model = model.trim().toUpperCase();
    	
    	// The lookup and the put hold the map's lock together, so concurrent callers share one cache.
    	synchronized (modelsMappings) {
    		ModelCacheMap qc = modelsMappings.get(model);
    		if (qc == null) {
    			qc = new ModelCacheMap(model);
    			modelsMappings.put(model, qc);
    		}
    		
    		return qc;
    	}
	}

	/**
     * Removes a model from cache.
     * 
     * @param model The network model.
     */
	public void removeModelFromCache(String model) {
    	if (model == null || model.trim().isEmpty()) { return; }
    	if (modelsMappings == null) { return; }
	    	
    	modelsMappings.remove(model.trim().toUpperCase());
	}
	
	/**
     * Removes a SPARQL query translation with the given <i>cacheId</i> from cache.
     * 
     * @param model The network model.
     * @param cacheId The cache identification returned after the SPARQL translation.
     * 
     * @see ModelCacheMap#getModelInfo()
     */
    public void removeModelCacheIdFromCache(String model, String cacheId) {
    	if (model == null || model.trim().isEmpty()) { return; }
    	if (cacheId == null || cacheId.trim().isEmpty()) { return; }
    	if (modelsMappings == null) { return; }

    	model = model.trim().toUpperCase();
    	cacheId = cacheId.trim();
    	
    	// Get the model
    	ModelCacheMap queryCache = modelsMappings.get(model);
    	if (queryCache != null) {
    		// Not finding the id is only logged inside removeCacheId, not reported to the caller.
    		queryCache.removeCacheId(cacheId);
    	} else {
    		log.info("Model [" + model + "] is not present in cache." );
    	}
	}
    
	public String getNetworkOwner() {
		return networkOwner;
	}

	public String getNetworkName() {
		return networkName;
	}
	
	/**
	 * Returns the live synchronized map, not a copy. Callers that iterate it must lock on it.
	 */
	public Map<String, ModelCacheMap> getModelsMappings() {
		return modelsMappings;
	}
	
	public NetworkCacheStats getStats() {
		NetworkCacheStats stats = new NetworkCacheStats();
		
		stats.setNetworkOwner(networkOwner);
		stats.setNetworkName(networkName);

		if (modelsMappings != null) {
			ArrayList<String> keys = new ArrayList<>();
			// Keys are copied under the lock so getStats() on each model runs without holding the
			// network map's lock.
			synchronized (modelsMappings) {
				for (String key : modelsMappings.keySet()) {
					keys.add(key);
				}
			}
			
			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				
				ModelCacheMap modelMap = modelsMappings.get(key);
		    	// A model removed after the snapshot is skipped.
		    	if (modelMap != null) {
		    		ModelCacheStats modelStats = modelMap.getStats();
		    		stats.getItems().add(modelStats);
		    	}
			}
		}
		
		return stats;
	}
}
