/*
 * Plain holder for one cached translation as listed by ModelCacheMap.getModelInfo: the SPARQL text
 * and options split out of the cache key, and the cache id and SQL split out of the stored value.
 */
package oracle.rdf4j.adapter.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelCacheElement {
	private static final Logger log = LoggerFactory.getLogger(ModelCacheElement.class);
	
	private String cacheId	= null;
	private String sparql	= null;
	private String options	= null;
	private String sql		= null;
	
	public String getCacheId() {
		return cacheId;
	}
	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}
	public String getSparql() {
		return sparql;
	}
	public void setSparql(String sparql) {
		this.sparql = sparql;
	}
	public String getOptions() {
		return options;
	}
	public void setOptions(String options) {
		this.options = options;
	}
	public String getSql() {
		return sql;
	}
	public void setSql(String sql) {
		this.sql = sql;
	}
}
