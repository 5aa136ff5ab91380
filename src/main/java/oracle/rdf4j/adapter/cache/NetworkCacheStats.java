/*
 * Plain holder for a network's cache figures: its owner and name, plus one ModelCacheStats per
 * model, which NetworkCacheMap.getStats adds to items.
 */
package oracle.rdf4j.adapter.cache;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkCacheStats {
	private static Logger log = LoggerFactory.getLogger(NetworkCacheStats.class);

	private String networkOwner	= null;
	private String networkName 	= null;
	
	/**
	 * Starts empty so callers can add to the list returned by getItems; setModelsStats replaces
	 * it.
	 */
	private ArrayList<ModelCacheStats> items	= new ArrayList<ModelCacheStats>();
	
	public String getNetworkOwner() {
		return networkOwner;
	}
	public void setNetworkOwner(String networkOwner) {
		this.networkOwner = networkOwner;
	}
	public String getNetworkName() {
		return networkName;
	}
	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}
	public ArrayList<ModelCacheStats> getItems() {
		return items;
	}
	public void setModelsStats(ArrayList<ModelCacheStats> items) {
		this.items = items;
	}
}
