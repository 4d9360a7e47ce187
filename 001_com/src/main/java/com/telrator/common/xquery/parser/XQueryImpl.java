package com.telrator.common.xquery.parser;

import java.text.ParseException;
import java.util.regex.Pattern;

/**
 * Splits XQuery text into prolog statements and body. A prolog statement starts with "xquery
 * version", "module namespace", "declare" or "import" and ends at the first semicolon outside
 * string literals, comments and brackets; what follows the last one is the body.
 */
public class XQueryImpl {

  private static final Pattern PROLOG_START =
      Pattern.compile("^(xquery\\s+version|module\\s+namespace|declare\\s|import\\s)");
  private static final Pattern MODULE_IMPORT = Pattern.compile("^import\\s+module\\b");

  private XQueryImpl() {
  }

  public static XQueryParserModel parse(String text) throws ParseException {
    XQueryParserModel model = new XQueryParserModel();
    int pos = skipSpaceAndComments(text, 0);
    while (pos < text.length() && PROLOG_START.matcher(text.substring(pos)).find()) {
      int end = statementEnd(text, pos);
      String statement = text.substring(pos, end).trim();
      model.getPrologStatements().add(MODULE_IMPORT.matcher(statement).find()
          ? new ModuleImport(statement) : new PrologStatement(statement));
      pos = skipSpaceAndComments(text, end + 1);
    }
    model.setBody(new XQueryParserModel.Body(text.substring(Math.min(pos, text.length())).trim()));
    return model;
  }

  private static int skipSpaceAndComments(String text, int pos) throws ParseException {
    while (pos < text.length()) {
      if (Character.isWhitespace(text.charAt(pos))) {
        pos++;
      } else if (text.startsWith("(:", pos)) {
        pos = commentEnd(text, pos);
      } else {
        break;
      }
    }
    return pos;
  }

  /** The index after the (possibly nested) comment starting at pos. */
  private static int commentEnd(String text, int pos) throws ParseException {
    int depth = 0;
    for (int i = pos; i < text.length() - 1; i++) {
      if (text.startsWith("(:", i)) {
        depth++;
        i++;
      } else if (text.startsWith(":)", i)) {
        depth--;
        i++;
        if (depth == 0) {
          return i + 1;
        }
      }
    }
    throw new ParseException("Unterminated comment", pos);
  }

  /** The index of the semicolon that ends the statement starting at pos. */
  private static int statementEnd(String text, int pos) throws ParseException {
    int depth = 0;
    for (int i = pos; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '"' || c == '\'') {
        int close = text.indexOf(c, i + 1);
        if (close < 0) {
          throw new ParseException("Unterminated string literal", i);
        }
        i = close;
      } else if (text.startsWith("(:", i)) {
        i = commentEnd(text, i) - 1;
      } else if (c == '(' || c == '{' || c == '[') {
        depth++;
      } else if (c == ')' || c == '}' || c == ']') {
        depth--;
      } else if (c == ';' && depth == 0) {
        return i;
      }
    }
    throw new ParseException("Prolog statement without ';'", pos);
  }
}
