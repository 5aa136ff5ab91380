/*
 * Plain holder of per-model figures filled in by ModelCacheMap.getStats: the model name, the entry
 * count, and the summed lengths of the keys and of the stored values.
 */
package oracle.rdf4j.adapter.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelCacheStats {
	private static Logger log = LoggerFactory.getLogger(ModelCacheStats.class);

	private String model			= null;
	
	private int totalQueries		= 0;
	private int totalSparqlLength 	= 0;
	/**
	 * Counts stored values whole, including the "###id###" prefix before the SQL.
	 */
	private int totalSqlLength    	= 0;
	
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public int getTotalQueries() {
		return totalQueries;
	}
	public void setTotalQueries(int size) {
		this.totalQueries = size;
	}
	public int getTotalSparqlLength() {
		return totalSparqlLength;
	}
	public void setTotalSparqlLength(int length) {
		this.totalSparqlLength = length;
	}
	public int getTotalSqlLength() {
		return totalSqlLength;
	}
	public void setTotalSqlLength(int length) {
		this.totalSqlLength = length;
	}
}
