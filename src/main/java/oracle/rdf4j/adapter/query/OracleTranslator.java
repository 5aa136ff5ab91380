package oracle.rdf4j.adapter.query;

import java.util.Objects;
import java.util.StringTokenizer;

import oracle.rdf4j.adapter.exception.OracleRuntimeException;
import oracle.rdf4j.adapter.utils.OracleUtils;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleTranslator {
  private static final Logger log = LoggerFactory.getLogger(OracleTranslator.class);

  /**
   * Operation value indicating add/remove operations.
   */
  public final static int ADD_REMOVE = 0;

  /**
   * Operation value indicating a SELECT operation.
   */
  public final static int SELECT = 1;

  /**
   * For blank nodes, enclose the encoded label in angle brackets.
   */
  public final static int BNODE_ADD_BRACKETS = 2;

  /**
   * For blank nodes, prefix the encoded label with the model id.
   */
  public final static int BNODE_ADD_MODEL_PREFIX = 4;

  private ValueFactory valueFactory;

  /**
   * RDFModel ID that this translator's encodings are tied to.
   */
  private int modelID;

  public OracleTranslator() {
    super();
    this.valueFactory = SimpleValueFactory.getInstance();
  }

  /**
   * Get the string representation for NTriples, NQuads Rule: use value.stringValue to get string
   * representation (either a String or a URI), and surround by the following: <> -- URI "" --
   * Literal (Plain) "" + '^^' + <datatype> -- for typed Literals "" + '@' + lang -- for Literal
   * with languages _: -- for blank nodes
   *
   * double quote has to be properly escaped before you add quotes.
   *
   * @param value RDF value
   * @param operationType operation type; currently only support SELECT and ADD/REMOVE
   * @return nTriples string for value
   */

  public String encode(final Value value, final int operationType) {
    Objects.requireNonNull(value, "Critical argument was passed through as null");
    String val = encode(value, operationType, false);
    log.debug("Encode: {} Encoded: {}", value.toString(), val);
    return val;
  }

  /**
   * Encode the value using this translator's model id. Namespace encoding is not supported yet.
   * 
   * @param value
   * @param operationType
   * @param useNamespace
   * @return String encoding
   */
  public String encode(final Value value, final int operationType, final boolean useNamespace) {
    return encode(value, operationType, useNamespace, getModelID());
  }

  /**
   * 
   * @param value
   * @param operationType operation type, optionally combined with the blank node flags
   * @param useNamespace example bookNamespace or plain uri
   * @param iModelID model id used for blank node prefixes
   * @return String encoding
   */
  String encode(final Value value, final int operationType, final boolean useNamespace,
      final int iModelID) {
    Objects.requireNonNull(value, "Critical argument was passed through as null");
    // The low bits carry the operation and bits 2 and 4 carry blank node flags, e.g.
    // SELECT|BNODE_ADD_MODEL_PREFIX = 5 splits into opType 1 and flags 4.
    int BNODE_BITS = BNODE_ADD_BRACKETS | BNODE_ADD_MODEL_PREFIX;
    int opType = operationType & (~BNODE_BITS);
    int bNodeFlags = operationType & BNODE_BITS;
    if (value instanceof IRI) {
      return encodeIRI((IRI) value, opType, useNamespace, iModelID);
    } else if (value instanceof Literal) {
      return encodeLiteral((Literal) value, opType, iModelID);
    } else if (value instanceof BNode) {
      return encodeBNode((BNode) value, opType, useNamespace, iModelID,
          bNodeFlags);
    }
    // Any Value that is not an IRI, Literal or BNode is rejected.
    log.error("Issue encoding", value, operationType, useNamespace, iModelID);
    throw new OracleRuntimeException("Issue encoding");
  }


  private String encodeBNode(final BNode value, final int operationType,
      final boolean useNamespace, final int iModelID, final int bNodeFlags) {
    Objects.requireNonNull(value, "BNode cannot be null");
    return encodeBNodeLabel(value.toString(), operationType, iModelID, bNodeFlags);

  }

  private String encodeBNodeLabel(final String label, final int operationType, final int iModelID,
      int bNodeFlags) {
    String encoded = encodeBNode(label);
    // With no flags the label is returned as "_:<body>" or the ORABNENC form.
    if (bNodeFlags > 0) {
      //check to see if contents need to be enclosed in <>
      boolean bAddBracket = ((bNodeFlags & BNODE_ADD_BRACKETS) == BNODE_ADD_BRACKETS);
      boolean bAddModelPrefix = ((bNodeFlags & BNODE_ADD_MODEL_PREFIX) == BNODE_ADD_MODEL_PREFIX);
      StringBuilder sb = new StringBuilder();
      if (bAddBracket) {
        sb.append("<");
      }
      if (bAddModelPrefix) {
        // substring(2) drops the "_:" of the encoded label, e.g. model 7 and "_:abc" give
        // "_:m7mabc", or "<_:m7mabc>" with brackets too.
        sb.append("_:m").append("" + iModelID).append("m").append(encoded.substring(2));
      } else {
        sb.append(encoded);
      }
      //close the bracket
      if (bAddBracket) {
        sb.append(">");
      }
      return sb.toString();
    }

    return encoded;

  }


  /**
   * For representation of RDF blank node ids that may contain characters that cannot be passed to
   * the RDF storage procedure (e.g. & # % ), performing the following translation:
   *
   * Each character NOT in (0-9, a-z, A-Z) is replaced by its decimal code followed by 'E', and
   * its position in the body is recorded followed by 'H'.
   *
   * Labels containing such characters are written as _:ORABNENC<count>P<positions>C<body>,
   * all others as _:<body>
   *
   *
   * @param text blank node id
   * @return encoded blank node label
   */

  public String encodeBNode(String text) {
    if (text == null || text.length() == 0) {
      return text;
    }
    int convertCount = 0;

    StringBuilder sbPrefix = new StringBuilder();
    StringBuilder sbBody = new StringBuilder();
    char[] contents = text.toCharArray();
    int idx = 0;
    // A leading "_:" is skipped so that its '_' and ':' are not themselves encoded.
    if (contents[0] == '_' && contents[1] == ':') {
      idx = 2;
    }
    boolean hasWeirdChar = false;
    while (idx < contents.length) {
      char c = contents[idx++];
      if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z'))
          || ((c >= 'a') && (c <= 'z'))) {
        sbBody.append(c);
      } else {
        hasWeirdChar = true;
        // Any char outside ASCII letters and digits, including non-ASCII ones, becomes the decimal
        // value of its UTF-16 unit. The recorded position is the offset in the encoded body, e.g.
        // "_:a-b" gives "_:ORABNENC1P1HCa45Eb".
        String convert = Integer.toString((int) c);
        convertCount++;
        int pos = sbBody.length();
        sbBody.append(convert).append('E');
        sbPrefix.append("" + pos).append('H');

      }
    }
    StringBuilder sbAll = new StringBuilder();
    if (hasWeirdChar) {
      sbAll.append("_:ORABNENC").append(convertCount).append('P').append(sbPrefix).append('C')
          .append(sbBody);
      return sbAll.toString();
    } else {
      sbAll.append("_:").append(sbBody);
      return sbAll.toString();
    }

  }

  private String encodeLiteral(final Literal value, final int operationType, final int iModelID) {
    Objects.requireNonNull(value, "Literal cannot be null");
    String val = null;

    // Language-tagged literals are checked first because in RDF4J they also report a datatype
    // (rdf:langString); reordering would emit them as typed literals.
    if (value.getLanguage() != null && value.getLanguage().isPresent()) {
      val =
          concat("\"", escapeLiteralObjectVal(value.getLabel(), operationType), "\"@"+ value.getLanguage().get());
      log.debug("Literal with langugage = ", value.getLanguage().get());
    } else if (value.getDatatype() != null) {
      IRI datatypeIRI = value.getDatatype();
      val = concat("\"", escapeLiteralObjectVal(value.getLabel(), operationType),
          "\"^^" + encodeIRI(datatypeIRI, operationType, false, iModelID));
      log.debug("Typed Literal with type = ", datatypeIRI.stringValue());
    } else {
      val = concat("\"", escapeLiteralObjectVal(value.getLabel(), operationType),
          "\"");
      log.debug("Plain Literal");
    }
    log.debug("Val : {}", val);
    return val;
  }

  public static String escapeLiteralObjectVal(String text, int operationType) {
    // A null or empty label yields "", so the literal is written as a pair of quotes.
    if ((text == null) || (text.length() == 0)) {
      return "";
    }
    return escapeQuote(NTriplesUtil.escapeString(text), operationType);
  }

  private String encodeIRI(final IRI value, final int operationType, final boolean useNamespace,
      final int iModelID) {
    // IRIs on this path are always wrapped in angle brackets.
    return encodeIRI(value, operationType, useNamespace, true);
  }

  private String encodeIRI(final IRI value, final int operationType, final boolean useNamespace,
      final boolean bBracket) {
    Objects.requireNonNull(value, "IRI cannot be null");
    if (useNamespace) {
      //TODO: implement
      throw new OracleRuntimeException("useNamespace not implemented yet");
    }
    // Brackets are added only when the text has neither a leading '<' nor a trailing '>'.
    if ((bBracket)
        && !value.toString().startsWith("<") && !value.toString().endsWith(">")) {
      return concat("<", escapeQuote(NTriplesUtil.escapeString(value.toString()), operationType), ">");
    } else {
      return escapeQuote(NTriplesUtil.escapeString(value.toString()), operationType);
    }
  }

  private String concat(String first, String second, String third) {
    StringBuilder sb = new StringBuilder();
    if (first != null) {
      sb.append(first);
    }
    if (second != null) {
      sb.append(second);
    }
    if (third != null) {
      sb.append(third);
    }
    return sb.toString();
  }

  /**
   * takes a unicoded text, and Oracle uses single slash for escaping quotes, whereas Java code uses
   * double slash, so if there is any quote in the text, unescape the text
   * 
   * @param text the string to unescape quote
   * @return unescaped string
   */
  private static String unescapeQuote(String text) {
    // optimization, most string does not have quotes
    if (text.indexOf('\'') == -1)
      return text;

    final int len = text.length();
    StringBuilder sb = new StringBuilder(len + 10);

    // contains that character
    for (int i = 0; i < len; i++) {
      char ch = text.charAt(i);
      // A backslash and the char after it are consumed together, so only a backslash-quote pair
      // loses its backslash and any other escape pair is copied as is. A backslash in last
      // position is copied unchanged.
      if (i < len - 1 && ch == '\\') {
        char ch2 = text.charAt(i + 1);
        if (ch2 == '\'') {
          sb.append(ch2);
        } else {
          sb.append(ch).append(ch2);
        }

        i++;
      } else {
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  /**
   * escape quotes for strings to quote
   * 
   * @param text the string to escape
   * @param operationType operation type; SELECT adds an extra quote after each escaped quote
   * @return escaped string
   */

  private static String escapeQuote(String text, int operationType) {
    if ((text == null) || (text.length() == 0)) {
      return text;
    }
    // Text without a single quote is returned as is.
    if (text.indexOf('\'') == -1)
      return text;

    final int len = text.length();
    StringBuilder sb = new StringBuilder(len + 10);

    // contains that character
    for (int i = 0; i < len; i++) {
      char ch = text.charAt(i);
      // This runs after NTriplesUtil.escapeString, so the backslash added here is not escaped
      // again. "it's" becomes "it\'s" for ADD_REMOVE and "it\''s" for SELECT.
      if (ch == '\'') {
        sb.append("\\\'");
        if (operationType == SELECT) {
          sb.append("'");
        }
      } else {
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  public void setModelID(final int modelID) {
    this.modelID = modelID;
  }

  int getModelID() {
    return modelID;
  }

  public String encodeContext(final Resource value, final int operationType) {
    if (value == null) {
      return null;
    }
    String val = null;
    // Blank node contexts are encoded without brackets or model prefix.
    if (value instanceof BNode) {
      val = encodeBNode(value.toString());
    } else {
      val = encode(value, operationType, false);
    }
    if (val != null) {
      if (!val.startsWith("_:")) {
        val = val.substring(1, val.length() - 1);
      }
      log.debug("Encode context: {} encoded: {}", value.toString(), val);
    }
    return val;
  }


  /**
   * Convert a String to an BNode given ORABNENC prefix the string can be decoded back to the raw
   * bNode string
   */

  public BNode decodeBNode(String text) {
    OracleUtils.checkforNullandEmptiness(text);
    String bValueLabel = null;
    // Reverses encodeBNode. "ORABNENC" contains no 'P' and the guide holds only digits and 'H', so
    // the first 'P' and the next 'C' are the separators.
    if (text.startsWith("_:ORABNENC")) {
      int posP = text.indexOf("P");
      int posC = text.indexOf("C", posP);
      String guide = text.substring(posP + 1, posC);
      String body = text.substring(posC + 1);
      StringTokenizer st = new StringTokenizer(guide, "H");
      StringBuilder sb = new StringBuilder();
      char c;
      String convert;
      int pos;
      int previous = 0;
      int e;
      while (st.hasMoreTokens()) {
        pos = Integer.parseInt(st.nextToken());
        // Each guide offset points into the encoded body: plain chars run from the previous end up
        // to it, then the decimal code runs up to the next 'E'.
        sb.append(body.substring(previous, pos));
        e = body.indexOf("E", pos);
        previous = e + 1;
        convert = body.substring(pos, e);
        c = (char) Integer.parseInt(convert);
        sb.append(c);
      }
      sb.append(body.substring(previous, body.length()));
      bValueLabel = sb.toString();
    } else if (text.startsWith("_:")) {
      bValueLabel = text.substring(2);
    }
    return valueFactory.createBNode(bValueLabel);
  }

  public IRI decodeURI(String iri) {
    OracleUtils.checkforNullandEmptiness(iri);
    String iriStr = iri;
    // Angle brackets are stripped only when both ends carry them.
    if (iriStr.startsWith("<") && iriStr.endsWith(">")) {
      iri = iriStr.substring(1, iriStr.length() - 1);
    }
    return valueFactory.createIRI(unescapeQuote(NTriplesUtil.unescapeString(iri)));
  }

  public static String unescapeLiteral(final String text) {
    if (text == null || text.length() == 0) {
      return text;
    }
    return unescapeQuote(NTriplesUtil.unescapeString(text));
  }

  /**
   * @return the valueFactory
   */
  public ValueFactory getValueFactory() {
    return valueFactory;
  }

  public void setValueFactory(final ValueFactory valueFactory) {
    Objects.requireNonNull(valueFactory, "valueFactory cannot be null");
    this.valueFactory = valueFactory;
  }

  /**
   *
   * encode a value for SELECT without enclosing brackets
   *
   * @param value
   * @param modelID
   * @return String encoding, or null for a null value
   */
  public String encodeWithoutBracket(final Value value, final int modelID) {
    return encodeValue(value, modelID, SELECT, false);
  }

  String encodeValue(final Value value, final int modelID, final int operationType,
      final boolean addBracket) {
    if (value == null) {
      return null;
    }
    log.debug("Var value class {}", value.getClass().getName());
    return encodeValue(value, operationType, false, modelID, addBracket);
  }

  String encodeValue (final Value value, final int operationType, final boolean useNamespace,
      final int iModelID, final boolean addBracket) {
    if (value instanceof IRI) {
      return encodeIRI((IRI) value, operationType, useNamespace, addBracket);
    } else if (value instanceof Literal) {
      return encodeLiteral((Literal) value, operationType, iModelID);
    } else if (value instanceof BNode) {
      // For SELECT, blank nodes get the model prefix but no brackets. Other operations get the
      // plain label.
      return encodeBNode((BNode) value, operationType, useNamespace, iModelID,
          operationType == SELECT ? BNODE_ADD_MODEL_PREFIX : 0);
    }

    return null;
  }

  public String encodeForRes2VidBindVar(final Value value, final int modelID) {
    if (value == null) {
      return null;
    }
    log.debug("Var value class {}", value.getClass().getName());
    // Blank nodes, and any value whose text starts with "_:", get the model prefix without
    // brackets. Everything else is encoded as ADD_REMOVE in brackets, so quotes are not doubled.
    if (value instanceof BNode) {
      return encodeBNode((BNode) value, SELECT, false, modelID, BNODE_ADD_MODEL_PREFIX);
    } else if (value.toString().startsWith("_:")) {
      return encodeBNodeLabel(value.toString(), SELECT, modelID, BNODE_ADD_MODEL_PREFIX);
    }

    return encodeValue(value, ADD_REMOVE, false, modelID, true);
  }

  public String encodeModelGraph(final Value value, final String modelName, final int operationType) {
    OracleUtils.checkforNullandEmptiness(modelName);
    String modelGraph = "";
    if (value != null) {
      modelGraph = modelName.trim() + ":<"
          + escapeQuote(NTriplesUtil.escapeString(value.toString()), operationType) + ">";
    } else {
      modelGraph = modelName.trim();
    }
    log.debug("Encode model and graph, context: {} model: {} encoded: {}",
        value != null ? value.toString() : "no context", modelName, modelGraph);
    return modelGraph;
  }
}
