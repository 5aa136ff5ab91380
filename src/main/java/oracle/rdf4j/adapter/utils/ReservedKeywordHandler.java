package oracle.rdf4j.adapter.utils;

import static oracle.rdf4j.adapter.utils.Constant.ARGUMENT_NULL;
import static oracle.rdf4j.adapter.utils.OracleUtils.checkforNullandEmptiness;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.query.algebra.Var;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class containing the utility method for changing the reserved keywords
 */
public class ReservedKeywordHandler {
  private static final Logger log = LoggerFactory.getLogger(ReservedKeywordHandler.class);

  /**
   * Patttern must start with an upper or lower case alphabet character
   * followed by any combination of alphabet, number, _ or $
   */
  public static final Pattern SQL_SIMPLE_NAME_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_\\$]*$");

  /**
   * The reserved keywords
   */
  private Set<String> sqlReservedKeywords = new HashSet<>();

  /**
   * The prefix we add if we want to generate a valid variable name
   */
  public static final String SQL_GENERATED_NAME_PREFIX = "SEM_VAR";

  /**
   * mapping goes from original name to SQL-safe name, and reverseMapping goes the other way. Both
   * only grow for the life of the handler, so a name keeps its first mapping.
   */
  private final Map<String, String> mapping = new HashMap<>();
  private final Map<String, String> reverseMapping = new HashMap<>();

  /**
   * Counter used for generating names.
   */
  private int counter;

  /**
   * The set is kept by reference, not copied. Lookups use the upper-cased name, so it must hold
   * upper-case words.
   */
  public ReservedKeywordHandler(Set<String> words){
    sqlReservedKeywords = words;
    counter = 0;
  }

  /**
   * Main method to determine whether the variable name is a valid SQL variable
   * It uses a regex pattern to performed a simple name analysis first.
   *
   * @param variable The variable to be analyzed
   * @return true if valid, false if not
   */
  public boolean isValidSQLName(Var variable) {
    Objects.requireNonNull(variable, ARGUMENT_NULL);
    return isValidSQLName(variable.getName());
  }

  /**
   * Main method to determine whether the variable name is a valid SQL variable
   * It uses a regex pattern to performed a simple name analysis first.
   *
   * @param name The variable name to be analyzed
   * @return true if valid, false if not
   */
  public boolean isValidSQLName(final String name) {
    if (name == null || name.isEmpty())
      return false;

    // Check if simple name matches
    Matcher matcher = SQL_SIMPLE_NAME_PATTERN.matcher(name);
    if (matcher != null && !matcher.matches())
      return false;

    // Check if not reserved keyword
    String upper = name.toUpperCase();
    // The name must also fit in 22 bytes of the platform default charset, because 8 bytes are kept
    // back from a 30-byte limit. "abc" (3 + 8 = 11) passes, and any 23-byte name fails.
    if (sqlReservedKeywords.contains(upper))
      return false;

    // Check if more than 30 bytes after adding an 8 byte margin
    return (!(name.getBytes().length + 8 > 30));
  }

  /**
   * Generates a name from the SQL_GENERATED_NAME_PREFIX and the given counter
   */
  private static String generateValidName(int counter) {
    // For example, counter 7 gives "SEM_VAR7", which is 8 bytes and a valid simple name.
    return SQL_GENERATED_NAME_PREFIX + Integer.toString(counter);
  }

  /**
   * Checks for name conflicts in the variable set
   *
   * @param name      Name to check
   * @param variables Set with the variables to check
   * @return true if there is a conflict, false otherwise
   */
  private boolean isConflictingVariableName(final String name, final Collection<? extends Var> variables) {
    checkforNullandEmptiness(name);
    Objects.requireNonNull(variables, ARGUMENT_NULL);

    Set<String> names = new HashSet<>();
    for (Var variable : variables) {
      names.add(variable.getName());
    }

    return isConflictingName(name, names);
  }

  /**
   * Checks for name conflicts in the name set, and determines if a name is SQL-safe.
   *
   * @param name      Name to check
   * @param variables Collection with the variable names to check
   * @return true if there is a conflict, false otherwise
   */
  private boolean isConflictingName(final String name, final Collection<String> variables) {
    Objects.requireNonNull(variables, ARGUMENT_NULL);

    // An invalid name counts as a conflict, so the generation loops keep going until a name is
    // both valid and unused.
    if (!isValidSQLName(name))
      return true;

    // Loop is used here since the name parameter can be uppercase or lowercase
    // so it is just better to do equalsIgnoreCase() here
    for (String variable : variables) {
      // Comparison ignores case, so "x" conflicts with "X".
      if (name.equalsIgnoreCase(variable)) {
        // If found, then we know there are conflicts
        return true;
      }
    }
    return false;
  }


  /**
   * Populates and returns the mapping for the variables whose names are invalid SQL variables
   *
   * @param variables The variables to consider for this mapping
   * @return The mapping, containing both new name to old name and old name to new name entries
   */
  Map<String, String> createInvalidNameMapping(Collection<? extends Var> variables) {
    // Builds a fresh map and never touches mapping, reverseMapping or counter. Each entry appears
    // in both directions in the one map. localCounter restarts at 0 on every call, so separate
    // calls can produce the same generated names.
    Objects.requireNonNull(variables, ARGUMENT_NULL);

    // This map is for the mapping of invalid names to valid names
    Map<String, String> invalidNameMapping = new HashMap<>();

    // Counter used for the generated names of this mapping
    int localCounter = 0;

    // We look for reserved keywords in the variables
    for (Var variable : variables) {
      // If the variable is a reserved keyword, we
      // create a replacement
      String validName = null;
      String variableName = variable.getName();

      if (!isValidSQLName(variableName)) {
        // If the name is invalid in SQL, we make a mapping from an alias to the name
        // To add a mapping that isn't invalid, see the method mapToSQLSafeName()

        /* ===========================================================================================
         * Name generation
         * ===========================================================================================
         */
        // Make # of loops cannot go above 1000
        // This generates a new name until the name fit the following criteria:
        // * Is a valid SQL name
        // * Is not a conflicting with the given variable names
        int loops = 0;
        // Keeps generating until the name is valid and clashes with none of the given variables.
        // After more than 1000 tries it returns only the entries built so far.
        while (validName == null || isConflictingVariableName(validName, variables)) {
          // For generating the name, we use the counter
          validName = generateValidName(localCounter);
          ++localCounter;

          // Make sure there are no infinite loops
          if (loops <= 1000)
            ++loops;
          else {
            log.error("createInvalidNameMapping: hit possible infinite loop for name: '{}'", variableName);
            log.error("createInvalidNameMapping: disabling reserved keyword mapping, only some variables may be mapped");
            return invalidNameMapping;
          }
        }

        // Generate mapping
        invalidNameMapping.put(validName, variableName);
        invalidNameMapping.put(variableName, validName);
        log.debug("createInvalidNameMapping: mapping added [ '{} --> {} ]", variableName, validName);
      }
    }
    return invalidNameMapping;
  }


  /* ========================================================================================================
   * These methods take care of handling the (non-)SQL-compatible mapping
   * ========================================================================================================
   */

  /**
   * Modifies the variable if it is not SQL-safe into a Var that is SQL-safe
   *
   * @param variable Variable in the SPARQL query
   * @return Variable that is SQL-safe
   */
  public Var mapToSQLSafeVariable(final Var variable) {
    Objects.requireNonNull(variable, ARGUMENT_NULL);

    String validName = null;
    String variableName = variable.getName();

    // mapToSQLSafeName records the mapping as a side effect. A result equal to the old name
    // (ignoring case) returns the same Var instance.
    if (variableName != null &&
        !variableName.isEmpty()) {
      // This line generates the mapping if it is missing
      validName = mapToSQLSafeName(variableName);

      // If variableName and new Name has no difference,
      // return the same variable
      if (variableName.equalsIgnoreCase(validName))
        return variable;
    }

    log.debug("mapToSQLSafeName: mapping added [ '{} --> {} ]", variableName, validName);
    return new Var(validName);
  }

  /**
   * Returns SQL-safe name
   *
   * @param variableName Name considered for the mapping
   * @return A SQL-safe name _that is SQL-compatible in the current connection and SPARQL variables will be mapped properly_
   */
  public String mapToSQLSafeName(final String variableName) {
    checkforNullandEmptiness(variableName);
    Objects.requireNonNull(mapping, "Mapping must be set to use this method");

    // If we already created this mapping
    if (mapping.containsKey(variableName))
      return mapping.get(variableName);

    String validName = null;

    // Get only the names
    Collection<String> usedNames = mapping.values();
    /* ===========================================================================================
     * Name generation
     * ===========================================================================================
     */
    if (isValidSQLName(variableName) && !isConflictingName(variableName, usedNames)) {
      // If already SQL-compatible and has no conflicts, just use normal name
      // without mapping the names
      validName = variableName;
    } else {
      // Make # of loops cannot go above 1000
      // This generates a new name until the name fit the following criteria:
      // * Is a valid SQL name
      // * Is not a conflicting with the currently mapped variable names
      int loops = 0;
      // validName starts as null, and isConflictingName treats null as a conflict, so this loop
      // runs at least once. Generated names are lower-cased, for example "sem_var0". counter is a
      // field, so numbers are not reused across calls.
      while (isConflictingName(validName, usedNames)) {
        // For generating the name, we use the counter
        validName = generateValidName(counter).toLowerCase();
        ++counter;

        // Make sure there are no infinite loops
        if (loops <= 1000)
          ++loops;
        else {
          log.error("Hit possible infinite loop for name: '{}'", variableName);
          log.error("Disabling reserved keyword mapping, only some variables may be mapped");
          validName = variableName;
        }
      }
    }

    // Generate mapping
    mapping.put(variableName, validName);
    // Keyed by the lower-cased safe name, the form mapFromSQLSafeName looks up.
    reverseMapping.put(validName.toLowerCase(), variableName);
    log.debug("mapToSQLSafeName: mapping added [ '{} --> {} ]", variableName, validName);
    return validName;
  }


  /**
   * Gets the original Var from the SQLSafe Var
   *
   * @param sqlVariable The SQL Var
   * @return The original Var in the SPARQL query
   */
  public Var mapFromSQLSafeVariable(final Var sqlVariable) {
    Objects.requireNonNull(sqlVariable, ARGUMENT_NULL);
    String sqlName = sqlVariable.getName();

    // Identify the old name
    String originalName = null;
    if (sqlName != null && !sqlName.isEmpty()) {
      originalName = mapFromSQLSafeName(sqlName);
    }

    // There is no reverse entry for this name, so there is no original Var to return.
    if (originalName == null) {
      return null;
    } else if (sqlName.equalsIgnoreCase(originalName)) {
      return sqlVariable;
    }

    return new Var(originalName);
  }

  /**
   * Gets the original name from the SQLSafe name
   *
   * @param sqlName The SQL name
   * @return The original name in the SPARQL query
   */
  public String mapFromSQLSafeName(final String sqlName) {
    checkforNullandEmptiness(sqlName);
    Objects.requireNonNull(reverseMapping, "ReverseMapping must be set to use this method");

    // The lookup key is lower-cased first, as the entries are, so "FOO" and "Foo" both find "Foo".
    return reverseMapping.get(sqlName.toLowerCase());
  }


}
