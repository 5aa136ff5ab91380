package oracle.rdf4j.adapter.cache;

import java.util.ArrayList;

/**
 * The cached translations of one model, one ModelCacheElement each, filled by
 * ModelCacheMap.getModelInfo().
 */
public class ModelCacheInfo {
	private String model = null;

	private ArrayList<ModelCacheElement> items = new ArrayList<ModelCacheElement>();

	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public ArrayList<ModelCacheElement> getItems() {
		return items;
	}
}
