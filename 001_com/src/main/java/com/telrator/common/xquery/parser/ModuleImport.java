package com.telrator.common.xquery.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An "import module" statement; its location URLs are the string literals after "at", as written
 * (with their quotes).
 */
public class ModuleImport extends PrologStatement {

  private static final Pattern AT = Pattern.compile("\\bat\\s+(.*)$", Pattern.DOTALL);
  private static final Pattern LITERAL = Pattern.compile("\"[^\"]*\"|'[^']*'");

  public ModuleImport(String text) {
    super(text);
  }

  public List<String> getUrls() {
    List<String> urls = new ArrayList<String>();
    Matcher at = AT.matcher(getText());
    if (at.find()) {
      Matcher literal = LITERAL.matcher(at.group(1));
      while (literal.find()) {
        urls.add(literal.group());
      }
    }
    return urls;
  }
}
