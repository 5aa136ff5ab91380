package oracle.rdf4j.adapter.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.rdf4j.adapter.utils.OracleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of networks.
 *
 */
public class PoolCacheMap {
    /**
     * Keeps two independent maps keyed by OracleUtils.getNetworkPrefix(owner, name): one for query
     * translations and one for vids. An owner/name pair can have an entry in each.
     */
    private static Logger log = LoggerFactory.getLogger(PoolCacheMap.class);

    /** All sub-maps with their mapping queries */
    private Map<String,NetworkCacheMap> networksMappings = null; 

    /** All sub-maps with their networks (vids) mapping queries */
    private Map<String,NetworkCacheMap> networksVidMappings = null; 

    /**
     * Creates a pool cache.
     */
    public PoolCacheMap() {
		networksMappings = Collections.synchronizedMap(new HashMap<String,NetworkCacheMap>()); 
		networksVidMappings = Collections.synchronizedMap(new HashMap<String,NetworkCacheMap>()); 
    }

    /**
     * Clear the cache.
     */
    public void clearCache() {
		// Clears only the translation map. The vid map is cleared by clearVidCache().
		if (networksMappings == null) { return; }
		
		networksMappings.clear();
    }
    
    /**
     * Returns the cache size, i.e., the number of networks stored.
     */
    public int size() {
		// Counts only the translation map, not the vid map.
		if (networksMappings == null) { return 0; }
		
		return networksMappings.size();
    }
    
    /**
     * Gets the cache associated with a particular network owner and network name.
     * 
     * @param networkOwner The network owner.
     * @param networkName  The network name.
     */
	public NetworkCacheMap getNetworkFromCache(String networkOwner, String networkName) {
    	if (networksMappings == null) { return null; }
    	
    	// Add, get and remove all derive the key the same way, so the same owner/name pair always
    	// reaches the same entry.
    	return networksMappings.get(OracleUtils.getNetworkPrefix(networkOwner, networkName));
	}
	
	/**
     * Adds a network to cache.
     * 
     * @param networkOwner The network owner.
     * @param networkName  The network name.
     */
	public NetworkCacheMap addNetworkToCache(String networkOwner, String networkName) {
    	if (networksMappings == null) { return null; }
    	
    	// Add the network if necessary
       	String networkPrefix = OracleUtils.getNetworkPrefix(networkOwner, networkName);
    	
    	// The lookup and the put hold the map's lock together, so concurrent callers share one cache.
    	synchronized (networksMappings) {
    		NetworkCacheMap nc = networksMappings.get(networkPrefix);
    		if (nc == null) {
    			// The network cache receives the raw owner and name and applies its own MDSYS default
    			// and trimming, independent of the prefix key.
    			nc = new NetworkCacheMap(networkOwner, networkName);
    			networksMappings.put(networkPrefix, nc);
    		}
    		
    		return nc;
    	}
	}
	
	/**
     * Removes a network from cache.
     * 
     * @param networkOwner The network owner.
     * @param networkName  The network name.
     */
	public void removeNetworkFromCache(String networkOwner, String networkName) {
    	if (networksMappings == null) { return; }
    	
       	String networkPrefix = OracleUtils.getNetworkPrefix(networkOwner, networkName);
       	
    	networksMappings.remove(networkPrefix);
	}
	
	/**
     * Returns the networks mappings.
     */
	public Map<String,NetworkCacheMap> getNetworksMappings() {
		// The live synchronized map is returned. Iterating it requires locking on it.
		return networksMappings;
	}

	/**
	 * Methods of the network Vid cache 
	 */

	public void clearVidCache() {
		if (networksVidMappings == null) { return; }		
		networksVidMappings.clear();
    }    
    
    public int vidCacheSize() {
		if (networksVidMappings == null) { return 0; }		
		return networksVidMappings.size();
    }
    
	public NetworkCacheMap getNetworkFromVidCache(String networkOwner, String networkName) {
    	if (networksVidMappings == null) { return null; }
    	
    	return networksVidMappings.get(OracleUtils.getNetworkPrefix(networkOwner, networkName));
	}
	
	/**
     * Adds a network Vid to cache.
     * 
     * @param networkOwner The network owner.
     * @param networkName  The network name.
     */
	public NetworkCacheMap addNetworkToVidCache(String networkOwner, String networkName) {
    	if (networksVidMappings == null) { return null; }
    	
    	// Add the network if necessary
       	String networkPrefix = OracleUtils.getNetworkPrefix(networkOwner, networkName);
    	
    	synchronized (networksVidMappings) {
    		NetworkCacheMap nc = networksVidMappings.get(networkPrefix);
    		if (nc == null) {
    			// Built the same way as in the translation map but stored only in the vid map.
    			nc = new NetworkCacheMap(networkOwner, networkName);
    			networksVidMappings.put(networkPrefix, nc);
    		}
    		
    		return nc;
    	}
	}
	
	/**
     * Removes a network from the Vid cache.
     * 
     * @param networkOwner The network owner.
     * @param networkName  The network name.
     */
	public void removeNetworkFromVidCache(String networkOwner, String networkName) {
    	if (networksVidMappings == null) { return; }
    	
       	String networkPrefix = OracleUtils.getNetworkPrefix(networkOwner, networkName);
       	
    	networksVidMappings.remove(networkPrefix);
	}
	
	/**
     * Returns the networks Vid mappings.
     */
	public Map<String,NetworkCacheMap> getNetworksVidMappings() {
		return networksVidMappings;
	}
}
