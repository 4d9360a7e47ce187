/*
 * Wraps a writer and replaces &, <, > and double quotes with their HTML entities as the characters
 * pass through.
 */
package com.telrator.xml.html;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Escapes the characters that are markup in HTML on their way to the writer.
 */
public class HtmlEscapedWriter extends FilterWriter {

  public HtmlEscapedWriter(Writer out) {
    super(out);
  }

  public void write(int c) throws IOException {
    switch (c) {
      case '&': out.write("&amp;"); break;
      case '<': out.write("&lt;"); break;
      case '>': out.write("&gt;"); break;
      case '"': out.write("&quot;"); break;
      default: out.write(c);
    }
  }

  /**
   * Each character goes through write(int); FilterWriter's own array and string writes would pass
   * them on unescaped.
   */
  public void write(char[] cbuf, int off, int len) throws IOException {
    for (int i = off; i < off + len; i++) {
      write(cbuf[i]);
    }
  }

  public void write(String str, int off, int len) throws IOException {
    for (int i = off; i < off + len; i++) {
      write(str.charAt(i));
    }
  }
}
