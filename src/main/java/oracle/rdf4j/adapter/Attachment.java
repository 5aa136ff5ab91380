/*
 * Holds the model, rulebase and entailment names, plus the inference maintenance mode and query
 * options, that are attached to a repository connection. Every static factory ends in the one
 * private constructor, which rejects more than one entailment name. Most overloads only wrap
 * single names into arrays and fill in a null mode and default query options. The array getters
 * hand out copies of the stored names, while package code replaces the list of model objects as a
 * whole through setOracleModels.
 */
package oracle.rdf4j.adapter;

import java.util.ArrayList;
import java.util.List;

import oracle.rdf4j.adapter.model.OracleSemModel;
import oracle.rdf4j.adapter.query.OracleQueryOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents models and rulebases that are attached to an Oracle repository connection. In
 * addition, an {@link Attachment} object indicates the inference maintenance mode and
 * {@link OracleQueryOptions}.
 */
public class Attachment {
  private static final Logger log = LoggerFactory.getLogger(Attachment.class);

  public static final String[] NO_ADDITIONAL_MODELS = new String[0];
  /**
   * Any of these may be null; the getters below turn a null array into an empty one.
   */
  private String[] modelNames, ruleBaseNames, entailmentNames;
  private OracleInferenceMaintenanceMode inferenceMode;
  private OracleQueryOptions queryOptions;
  /**
   * Starts empty and is replaced, not copied, by setOracleModels, so getOracleModels returns
   * whichever list was stored last.
   */
  List<OracleSemModel> mModels = new ArrayList<>();

  private Attachment(String[] modelNames, String[] ruleBaseNames, String[] entailmentNames,
      OracleInferenceMaintenanceMode infMaintenanceMode, OracleQueryOptions queryOptions) {
    // A null array or a single name passes. With two or more names, the message depends on
    // rulebases: for example, entailments {"A","B"} with rulebases {"R"} get the single-entailment
    // message.
    if(entailmentNames != null && entailmentNames.length > 1) {
      //multiple entailment names were passed
      if(ruleBaseNames != null && ruleBaseNames.length > 0) {
        throw new IllegalArgumentException("Only a single entailment name is allowed if at least one ruleBase name is present");
      } else {
        throw new IllegalArgumentException("inclusion of multiple entailment names is not yet supported");
      }
    }
    this.modelNames = modelNames;
    this.ruleBaseNames = ruleBaseNames;
    this.entailmentNames = entailmentNames;
    this.inferenceMode = infMaintenanceMode;
    this.queryOptions = queryOptions;
  }

  List<OracleSemModel> getOracleModels(){
    return this.mModels;
  }

  void setOracleModels(List<OracleSemModel> models) {
    this.mModels = models;
  }

  public static Attachment createInstance(String[] modelNames, String[] ruleBaseNames,
      OracleInferenceMaintenanceMode infMaintenanceMode, OracleQueryOptions queryOptions) {
    // A null entailment array makes getEntailmentName return null rather than an empty string.
    return new Attachment(modelNames, ruleBaseNames, null, infMaintenanceMode, queryOptions);
  }
  
  public static Attachment createInstance(String[] modelNames, String[] ruleBaseNames) {
    return new Attachment(modelNames, ruleBaseNames, null, null, OracleQueryOptions.DEFAULT);
  }

  public static Attachment createInstance(String modelName) {
    return createInstanceWithOneModel(modelName);
  }

  public static Attachment createInstanceWithOneModel(String modelName) {
    return createInstance(new String[] {modelName}, new String[] {},  null,
        OracleQueryOptions.DEFAULT);    
  }
  public static Attachment createInstanceWithOneRulebase(String ruleBaseName) {
    return createInstance(NO_ADDITIONAL_MODELS, new String[] {ruleBaseName}, null,
        OracleQueryOptions.DEFAULT);
  }

  public static Attachment createInstance(String modelName, String ruleBaseName,
      OracleInferenceMaintenanceMode infMaintenanceMode, OracleQueryOptions queryOptions) {
    log.debug("Attachement.createInstance: modelName: {} and ruleBaseName: {}", modelName, ruleBaseName);
    return createInstance(new String[] {modelName}, new String[] {ruleBaseName}, infMaintenanceMode,
        queryOptions);
  }
  
  public static Attachment createInstance(String[] modelNames, String ruleBaseName, OracleInferenceMaintenanceMode infMaintenanceMode, OracleQueryOptions queryOptions){
      log.debug("Attachment.createInstance: ruleBaseName {}", ruleBaseName);
      return createInstance(modelNames, new String[] {ruleBaseName}, infMaintenanceMode, queryOptions);
  }

  public static Attachment createInstance(String[] modelNames, String[] ruleBaseNames,
      String entailmentName, OracleInferenceMaintenanceMode infMaintenanceMode,
      OracleQueryOptions queryOptions) {
    // Wrapping the one name always yields a length-one array, so the constructor check passes; a
    // null name gives {null}, and getEntailmentName then returns null.
    return new Attachment(modelNames, ruleBaseNames, new String[] {entailmentName},
        infMaintenanceMode, queryOptions);
  }

  private static Attachment createInstance(String[] modelNames, String noRuleBase,
      String[] entailmentNames, OracleInferenceMaintenanceMode infMaintenanceMode,
      OracleQueryOptions queryOptions) {
    return new Attachment(modelNames, new String[0], entailmentNames, infMaintenanceMode, queryOptions);
  }

  /**
   * The four-argument array overload is chosen here, so this has no models, no rulebases, and a
   * null mode and null query options; hasAnyAttachment is false for it.
   */
  public static final Attachment NO_ATTACHMENT = createInstance(new String[0], new String[0], null, null);

  /**
   * Entailment names do not count here, so an attachment holding only an entailment reports false.
   */
  public boolean hasAnyAttachment() {
    if(ruleBaseNames != null && ruleBaseNames.length >= 1)
      return true;
    if(modelNames != null && modelNames.length >= 1)
      return true;
    return false;
  }

  public boolean hasAnyRulebase() {
    return ruleBaseNames != null && ruleBaseNames.length >= 1;
  }

  public String[] getModels() {
    // The clone keeps callers from changing the stored names through the returned array.
    if(this.modelNames != null)
      return this.modelNames.clone();
    else
      return new String[0];
  }

  public String[] getRulebases() {
    if(this.ruleBaseNames != null)
      return this.ruleBaseNames.clone();
    else
      return new String[0];
  }

  private String[] getEntailments() {
    if(this.entailmentNames != null)
      return this.entailmentNames.clone();
    else
      return new String[0];
  }

  public String getEntailmentName() {
    // Returns the only name when exactly one is stored, null when none was given, and an empty
    // string for a zero-length array.
    if(entailmentNames != null && entailmentNames.length == 1)
      return entailmentNames[0];
    return entailmentNames == null ? null : "";
  }

  public OracleInferenceMaintenanceMode getInferenceMaintenanceMode() {
    return inferenceMode;
  }

  public OracleQueryOptions getQueryOptions() {
    return queryOptions;
  }

  boolean updateEntailmentWhenCommit() {
    // A null mode counts as no update at commit.
    return this.inferenceMode != null && this.inferenceMode.updateWhenCommit();
  }
}
