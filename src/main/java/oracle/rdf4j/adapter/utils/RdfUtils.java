package oracle.rdf4j.adapter.utils;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.rio.ntriples.NTriplesUtil;

public class RdfUtils {
  /**
   * Convenience method for converting RDF4J value objects to RDF term string representations
   */
  public static String valueToRdfTermStr(Value v) {
    // Stays null for any Value that is neither an IRI nor a Literal.
    String rdfTerm = null;

    if (v instanceof IRI) {
      rdfTerm = "<" + v.stringValue() + ">";
    } else if (v instanceof Literal) {
      Literal lit = (Literal) v;
      String lexVal = lit.getLabel();
      String litType = lit.getDatatype().stringValue();

      // Plain string and language-tagged literals are written without a datatype
      if (litType.equals("http://www.w3.org/2001/XMLSchema#string")
        || (litType.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#langString"))) {
        litType = null;
      }

      String langTag = null;

      if (lit.getLanguage().isPresent()) {
        langTag = lit.getLanguage().get();
      }

      // For example, "chat" with tag fr gives "chat"@fr, and 5 typed xsd:integer gives
      // "5"^^<...#integer>. Quotes, backslashes and line breaks in the label are escaped.
      rdfTerm = "\"" + NTriplesUtil.escapeString(lexVal) + "\""
        + (litType != null ? "^^<" + litType + ">" : "")
        + (langTag != null ? "@" + langTag : "");
    }

    return rdfTerm;
  }

}
