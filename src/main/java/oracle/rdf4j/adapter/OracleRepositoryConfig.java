/*
 * Holds an Oracle repository's settings as read from and written to an RDF4J configuration model:
 * a JNDI data source name, a semantic model name, an application index string, a degree of
 * parallelism and a compress value. parse fills the fields, defaults first and then any literal
 * found under the implementation node. export writes them back under the same IRIs. Loading the
 * class registers the repository factory with the global registry and builds the property IRIs in
 * the NAMESPACE namespace. Fields change only through parse, since every setter is private.
 */
package oracle.rdf4j.adapter;

import java.util.Objects;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.util.ModelException;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.repository.config.AbstractRepositoryImplConfig;
import org.eclipse.rdf4j.repository.config.RepositoryRegistry;
import org.eclipse.rdf4j.sail.config.SailConfigException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleRepositoryConfig extends AbstractRepositoryImplConfig {
    private static final Logger log = LoggerFactory.getLogger(OracleRepositoryConfig.class);
	/**
	 * Both names stay null until parse runs, and export then omits them; parallel and compress are
	 * written as 0.
	 */
	private String dataSourceName = null;
	private String modelName = null;
	private String appTabIndexes;
	private int parallel;
	private int compress;
	public static final String NAMESPACE = "http://oracle.com/semtech/repo#";
	/**
	 * Property IRIs that parse reads and export writes, each being the namespace plus a local
	 * name.
	 */
	static final IRI ms_uriLookupName;
    static final IRI ms_uriModelName;
    static final IRI ms_uriIndexes;
    static final IRI ms_uriEnforceUniqueness;
    static final IRI ms_uriParallel;
    static final IRI ms_uriCompress;
	
	static {
		// Runs once when the class is loaded, so the factory is registered before any
		// configuration of this type is parsed or exported.
		RepositoryRegistry.getInstance().add(OracleRepositoryFactory.getInstance());
		ValueFactory factory = SimpleValueFactory.getInstance();
		
        ms_uriLookupName = factory.createIRI("http://oracle.com/semtech/repo#", "oracleSemDataSourceName");
        ms_uriModelName = factory.createIRI("http://oracle.com/semtech/repo#", "oracleSemModelName");        
        ms_uriIndexes = factory.createIRI("http://oracle.com/semtech/repo#", "oracleSemAppTabIndexes");        
        ms_uriEnforceUniqueness = factory.createIRI("http://oracle.com/semtech/repo#", "oracleSemEnforceUniqueness");
        ms_uriParallel = factory.createIRI("http://oracle.com/semtech/repo#", "oracleSemParallel");
        ms_uriCompress = factory.createIRI("http://oracle.com/semtech/repo#", "oracleSemCompress");
	}

	public OracleRepositoryConfig() {
		// The type string passed up identifies the repository implementation this configuration
		// describes.
		super("openrdf:OracleRepository");
	}
	
	@Override
	public Resource export(Model model) {
		Objects.requireNonNull(model, "Model cannot be null");
		// The base export creates the implementation node and records the type; every property
		// below is attached to that node.
		Resource implNode = super.export(model);
		ValueFactory vf = SimpleValueFactory.getInstance();
		
		if (modelName != null) {
			model.add(implNode, ms_uriModelName, vf.createLiteral(modelName));
		}
		
		if (dataSourceName != null) {
			model.add(implNode, ms_uriLookupName, vf.createLiteral(dataSourceName));
		}
		
		if (appTabIndexes != null) {
			model.add(implNode, ms_uriIndexes, vf.createLiteral(appTabIndexes));
		}
		
		// The two integers have no null state, so they are always written, as 0 when never set.
		model.add(implNode, ms_uriParallel, vf.createLiteral(parallel));
		
		model.add(implNode, ms_uriCompress, vf.createLiteral(compress));
		
		return implNode;
	}
	
    public void parse(Model model, Resource implNode) throws SailConfigException {
    	log.debug("parse: Parse repository configuration");
    	// A null model or node is rejected with SailConfigException rather than leaving the fields
    	// unset.
    	if(model != null && implNode != null) {
    		//set default values
	    	this.setDataSourceName("OracleSemDS");
	    	this.setModelName("OracleModel");
	    	this.setAppTabIndexes("");
	    	this.setParallel(1);
	    	this.setCompress(0);
	    	try {
	
	    		
	            // Each lookup takes a literal object of the property on implNode, if one is
	            // present, and overwrites the default; non-literal objects are skipped by
	            // objectLiteral.
	            Models.objectLiteral(model.filter(implNode, ms_uriLookupName, null)).ifPresent(lookupNameValue -> {
	                try {
	                    log.debug("Data Source: {}",lookupNameValue.stringValue());
	                    this.setDataSourceName(lookupNameValue.stringValue());
	                } catch (IllegalArgumentException e) {
	                    throw new SailConfigException("String value required for "+ms_uriLookupName+" property, found " + lookupNameValue);
	                }
	            });
	
	            
	    		Models.objectLiteral(model.filter(implNode, ms_uriModelName, null)).ifPresent(modelNameValue -> {
	                try {
	                	log.debug("Model Name: {}",modelNameValue.stringValue());
	                    this.setModelName(modelNameValue.stringValue());
	                } catch (IllegalArgumentException e) {
	                    throw new SailConfigException("String value required for "+ms_uriModelName+" property, found " + modelNameValue);
	                }
	            });
	    		
	    		Models.objectLiteral(model.filter(implNode, ms_uriIndexes, null)).ifPresent(indexesValue -> {
	                try {
	                	log.debug("Application Indexes Surfix: {}",indexesValue.stringValue());
	                    this.setAppTabIndexes(indexesValue.stringValue());
	                } catch (IllegalArgumentException e) {
	                    throw new SailConfigException("String value required for "+ms_uriIndexes+" property, found " + indexesValue);
	                }
	            });	
	
	    		// intValue throws NumberFormatException, an IllegalArgumentException, on a label
	    		// such as "four". This becomes a SailConfigException naming the property and the
	    		// offending literal.
	    		Models.objectLiteral(model.filter(implNode, ms_uriParallel, null)).ifPresent(parallelValue -> {
	                try {
	                	log.debug("Degree Of Parallel: {}",parallelValue.intValue());
	                	this.setParallel(parallelValue.intValue());
	                } catch (IllegalArgumentException e) {
	                    throw new SailConfigException("Integer value required for "+ms_uriParallel+" property, found " + parallelValue);
	                }
	            });
	    		
	    		Models.objectLiteral(model.filter(implNode, ms_uriCompress, null)).ifPresent(compressValue -> {
	                try {
	                	log.debug("Prefix Length To Compress: {}", compressValue.intValue());
	                	this.setCompress(compressValue.intValue());
	                } catch (IllegalArgumentException e) {
	                    throw new SailConfigException("Integer value required for "+ms_uriCompress+" property, found " + compressValue);
	                }
	            });
	    		
	    	} catch (ModelException e) {
	    		// Model errors are rewrapped with their message and cause kept.
	    		throw new SailConfigException(e.getMessage(), e);
	    	}
    	}else throw new SailConfigException("Value required for model and impl were null");
    }

	private void setCompress(int compress) {
		this.compress = compress;
	}

	private void setParallel(int parallel) {
		this.parallel = parallel;
	}

	private void setAppTabIndexes(String appTabIndexes) {
		this.appTabIndexes = appTabIndexes;		
	}

	private void setModelName(String modelName) {
		this.modelName = modelName;
	}

	private void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	/**
	 * Before parse, the getters return null for the names and 0 for the integers. After a
	 * successful parse, none of the strings is null.
	 */
	public String getDataSourceName() {
		return dataSourceName;
	}

	public String getModelName() {
		return modelName;
	}

	public String getAppTabIndexes() {
		return appTabIndexes;
	}
	
	public int getParallel() {
		return parallel;
	}

	public int getCompress() {
		return compress;
	}

	
}
