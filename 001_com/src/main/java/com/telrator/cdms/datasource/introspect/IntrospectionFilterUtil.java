/*
 * Decides which introspected resources pass the name filters set as attributes on a container.
 * matchFilterPattern picks a check by subtype. Each check reads a pattern attribute; getPatterns
 * uppercases and splits it, getJavaPatterns compiles each piece through getRegexStr, which turns
 * SQL-style wildcards into a regex, and matchPatterns tests the resource name. A missing or blank
 * pattern attribute accepts every name of that kind, while subtypes not listed are rejected. The
 * two applyFilterPatterns overloads run matchFilterPattern over a set or a list.
 */
package com.telrator.cdms.datasource.introspect;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class IntrospectionFilterUtil {
  private static Logger logger = Logger.getLogger(IntrospectionFilterUtil.class);

  /**
   * Returns a new HashSet of the matching members; the input is left as is and its order is not
   * kept.
   */
  public static Set<PathTypeSubtype> applyFilterPatterns(Container container,
                                                   Set<PathTypeSubtype> inputPathTypeSubtypeSet) {
    if (logger.isDebug()) {
      logger.debug("Applying filter patterns to the data source to return the matched resources");
    }
    Set<PathTypeSubtype> outputPathTypeSubtypeSet = new HashSet<PathTypeSubtype>();

    for (PathTypeSubtype current : inputPathTypeSubtypeSet) {
        if (matchFilterPattern(container, current) ){
            outputPathTypeSubtypeSet.add(current);
        }
    }
    return outputPathTypeSubtypeSet;
  }

  public static boolean matchFilterPattern(Container container, PathTypeSubtype resource) {
    if (logger.isDebug()) {
      logger.debug("Checking if the resource " + resource.getPath().getName() + " matches any pattern");
    }
    // The helpers are instance methods that hold no state, so a throwaway instance is made on each
    // call.
    IntrospectionFilterUtil introspectionFilterUtil = new IntrospectionFilterUtil();

    // table, procedure, schema and catalog subtypes are checked against their own patterns;
    // subtypes -3903 and -3904 always match
    short subType = resource.getSubtype();
    // A failed kind-specific check falls through to the shared no-match log and false, as does any
    // subtype not listed here.
    if (subType == -120){
        if (introspectionFilterUtil.applyTableFilterPattern(container, resource.getPath())) {
          return true;
        }
    }
    else if (subType == -110){
        if (introspectionFilterUtil.applyProcedureFilterPattern(container, resource.getPath())){
          return true;
        }
    }
    else if (subType == -102){
        if (introspectionFilterUtil.applySchemaFilterPattern(container, resource.getPath())){
          return true;
        }
    }
    else if (subType == -101){
        if (introspectionFilterUtil.applyCatalogFilterPattern(container, resource.getPath())){
          return true;
        }
    }
    else if (subType == -3903){
        return true;
    }
    else if (subType == -3904){
        return true;
    }
    if (logger.isDebug()) {
      logger.debug("Resource " + resource.getPath().getName() + " didn't match any patterns");
    }
    return false;
  }

  /**
   * Null patterns mean there is no catalog filter, so every catalog passes, even one without a
   * name.
   */
  private boolean applyCatalogFilterPattern(Container container, Path catalogPath) {
    String catalogPatternStr = getCatalogPatternStr(container);
    Pattern[] catalogPattern = getJavaPatterns(container, getPatterns(container, catalogPatternStr));
    if (catalogPattern == null) {
      return true;
    }

    // Unlike the schema, table and procedure checks, this one trims the name first, so a
    // whitespace-only catalog name is rejected rather than tested against the patterns.
    if (catalogPath != null && !catalogPath.getName().trim().equals("")) {
      if (!matchPatterns(catalogPattern, catalogPath.getName())) {
        if (logger.isDebug()) {
          logger.debug("Catalog " + catalogPath.getName() + " doesn't match filter string");
        }
        return false;
      }
    } else {
        if (logger.isDebug()) {
          logger.debug("Cannot accept a null catalog");
        }
        return false;
    }
    return true;
  }

  /**
   * Same rules as the catalog check: no patterns accepts all, a null path or empty name is
   * rejected, and otherwise the name must match one pattern.
   */
  private boolean applySchemaFilterPattern(Container container, Path schemaPath) {
    String schemaPatternStr = getSchemaPatternStr(container);
    Pattern[] schemaPattern = getJavaPatterns(container, getPatterns(container, schemaPatternStr));
    if (schemaPattern == null) {
      return true;
    }

    if (schemaPath != null && !schemaPath.getName().equals("")) {
      if (!matchPatterns(schemaPattern, schemaPath.getName())) {
        if (logger.isDebug()) {
          logger.debug("Schema " + schemaPath.getName() + " doesn't match filter string");
        }
        return false;
      }
    } else {
      if (logger.isDebug()) {
        logger.debug("Cannot accept a null schema");
      }
      return false;
    }
    return true;
  }

  /**
   * Tables follow the schema rules; only the name part of the path is tested, not its parents.
   */
  private boolean applyTableFilterPattern(Container container, Path tablePath) {
      String tablePatternStr = getTablePatternStr(container);
      Pattern[] tablePattern = getJavaPatterns(container, getPatterns(container, tablePatternStr));
      if (tablePattern == null) {
        return true;
      }

      if (tablePath != null && !tablePath.getName().equals("")) {
          if (!matchPatterns(tablePattern, tablePath.getName())) {
            if (logger.isDebug()) {
              logger.debug("Table " + tablePath.getName() + " doesn't match filter string");
            }
            return false;
          }
      } else {
        if (logger.isDebug()) {
          logger.debug("Cannot accept a null Table");
        }
        return false;
      }
      return true;
  }

  /**
   * Procedures follow the schema rules as well.
   */
  private boolean applyProcedureFilterPattern(Container container, Path procedurePath) {
      String procedurePatternStr = getProcedurePatternStr(container);
      Pattern[] procedurePattern = getJavaPatterns(container, getPatterns(container, procedurePatternStr));
      if (procedurePattern == null) {
        return true;
      }

      if (procedurePath != null && !procedurePath.getName().equals("")) {
          if (!matchPatterns(procedurePattern, procedurePath.getName())) {
            if (logger.isDebug()) {
              logger.debug("Procedure " + procedurePath.getName() + "' doesn't match filter string");
            }
            return false;
          }
      } else {
        if (logger.isDebug()) {
          logger.debug("Cannot accept a null Procedure");
        }
        return false;
      }
      return true;
  }

  private String getCatalogPatternStr(Container container) {
      // A whitespace-only attribute counts as no patterns, the same as a missing one; the cast
      // assumes the attribute is a String.
      String catalogPatterns = (String) container.getAttribute("catalogPatterns");
      if (catalogPatterns != null && catalogPatterns.trim().equals("")) {
        catalogPatterns = null;
      }
      return catalogPatterns;
    }

  private String getSchemaPatternStr(Container container) {
      String schemaPatterns = (String) container.getAttribute("schemaPatterns");
      if (schemaPatterns != null && schemaPatterns.trim().equals("")) {
        schemaPatterns = null;
      }
      return schemaPatterns;
    }

  private String getTablePatternStr(Container container) {
        // The four pattern readers differ only in the attribute name they read.
        String tablePatterns = (String) container.getAttribute("tablePatterns");
        if (tablePatterns != null && tablePatterns.trim().equals("")) {
          tablePatterns = null;
        }
        return tablePatterns;
      }

  private String getProcedurePatternStr(Container container) {
      String procedurePatterns = (String) container.getAttribute("procedurePatterns");
      if (procedurePatterns != null && procedurePatterns.trim().equals("")) {
        procedurePatterns = null;
      }
      return procedurePatterns;
    }


  /**
   * matches() requires the whole name to match. A name equal to the converted regex text also
   * counts.
   */
  private boolean matchPatterns(Pattern[] patterns, String name) {
    // Returns on the first pattern that matches; for example, "orders" matches the piece "ORD%"
    // because the pattern is compiled case-insensitively unless searchCaseSensitively is true.
    for (int ndx = 0; ndx < patterns.length; ndx++) {
      if (name.equals(patterns[ndx].pattern()) ||
          patterns[ndx].matcher(name).matches()) {
        return true;
      }
    }
    return false;
  }

  private String[] getPatterns(Container container, String str) {
    // A one-element array holding null is the no-filter marker that getJavaPatterns turns into a
    // null result.
    if (str == null) {
      return new String[] {null};
    }
    Boolean caseSensitive = (Boolean) container.getAttribute("searchCaseSensitively");
    // A missing setting counts as not case sensitive; uppercasing matters for the literal
    // comparison in matchPatterns, since the regex is compiled case-insensitively anyway.
    if (caseSensitive == null || !caseSensitive) {
        str = str.toUpperCase();
    }
    String separator = (String) container.getAttribute("patternSeparator");
    if (separator == null) {
      separator = ",";
    }
    // split takes the separator as a regex and drops trailing empty strings; "ORD%, cust_" gives
    // "ORD%" and "CUST_" after trimming, while "A,,B" keeps an empty middle piece.
    String[] patterns = str.split(separator);
    for (int ndx = 0; ndx < patterns.length; ndx++) {
      patterns[ndx] = patterns[ndx].trim();
    }
    return patterns;
  }

  private Pattern[] getJavaPatterns(Container container, String[] patStrs) {
    // Reads searchCaseSensitively the same way as getPatterns: only an explicit true compiles
    // without CASE_INSENSITIVE.
    Pattern[] patterns = new Pattern[patStrs.length];
    Boolean caseSensitive = (Boolean) container.getAttribute("searchCaseSensitively");
    for (int ndx = 0; ndx < patStrs.length; ndx++) {
      // Only the first slot is checked for the marker, since getPatterns yields null only as a
      // lone element.
      if (ndx == 0 && patStrs[ndx] == null) {
        // no patterns specified
        return null;
      }
      if (caseSensitive != null && caseSensitive.booleanValue()) {
        patterns[ndx] = Pattern.compile(getRegexStr(container, patStrs[ndx]));
      } else {
        patterns[ndx] = Pattern.compile(getRegexStr(container, patStrs[ndx]), Pattern.CASE_INSENSITIVE);
      }
    }
    return patterns;
  }

  private String getRegexStr(Container container, String patStr) {
    // Each ordinary character is quoted on its own, so regex metacharacters in names stay literal;
    // with the defaults, "A_B%" becomes quote(A), then .?, then quote(B), then .*.
    StringBuffer buf = new StringBuffer();
    String singleCharWc = (String) container.getAttribute("singleCharWildcard");
    if (singleCharWc == null) singleCharWc = "_";
    String anyCharWc = (String) container.getAttribute("anyCharWildcard");
    if (anyCharWc == null) anyCharWc = "%";
    String escapeChar = (String) container.getAttribute("searchEscape");
    if (escapeChar == null) escapeChar = "\\";
    int len = patStr.length();
    for (int ndx = 0; ndx < len; ndx++) {
      char cc = patStr.charAt(ndx);
      /*
       * If character is a literal . (dot) then it needs to be
       * escaped so Java doesn't wildcard it.
       */
      if (cc == '.') {
        buf.append('\\');
        buf.append('.');
        continue;
      }
      // indexOf(cc) == 0 holds when cc equals the first character of the setting, so only that
      // character of a multi-character wildcard or escape setting is honoured.
      if (escapeChar.indexOf(cc) == 0) {
        if (ndx + 1 < len) {
          char nextcc = patStr.charAt(ndx + 1);
          // An escape before a wildcard or another escape emits that character backslash-quoted
          // and skips it, so "\%" matches a literal percent sign. An escape before anything else,
          // or at the end, is taken literally.
          if (singleCharWc.indexOf(nextcc) == 0 ||
              anyCharWc.indexOf(nextcc) == 0 ||
              escapeChar.indexOf(nextcc) == 0) {
            buf.append('\\');
            buf.append(nextcc);
            ndx++;
            continue;
          }
        }
        buf.append(Pattern.quote(String.valueOf(cc)));
      } else if (singleCharWc.indexOf(cc) == 0) {
        // The single-character wildcard becomes .? rather than a bare dot, so its slot may also be
        // empty.
        buf.append('.');
        buf.append('?');
      } else if (anyCharWc.indexOf(cc) == 0) {
        buf.append('.');
        buf.append('*');
      } else {
        buf.append(Pattern.quote(String.valueOf(cc)));
      }
    }
    return buf.toString().trim();
  }

/**
 * The list version keeps input order and duplicates; parent must actually be a Container, since it
 * is cast before each check.
 */
public static List<PathTypeSubtype> applyFilterPatterns(Metadata parent, List<PathTypeSubtype> childIds) {
    List<PathTypeSubtype> matchingList = new ArrayList<>();;
    for (PathTypeSubtype resourceId : childIds){
        if (matchFilterPattern((Container)parent,resourceId) ){
            matchingList.add(resourceId);
        }
    }
    return matchingList;
}



}
