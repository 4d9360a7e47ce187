/*
 * Feeds SchemaParser a schema text and reads statements one by one with nextStatement until it
 * returns null. A quoted ';', a doubled quote and a lone '-' must not split a statement, and a
 * "--" comment is dropped. A body containing ';' stays whole up to a line holding only '/'. Each
 * "\r\n" comes back as "\n", and reset restarts reading from the beginning.
 */
package com.telrator.server.repository.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

public class SchemaParserTest {

  @Test
  public void splitsTheSchemaFileIntoStatements() {
    SchemaParser p = new SchemaParser(new StringReader(
        "-- repository tables\r\n"
        + "CREATE TABLE t (a INT); -- trailing note\r\n"
        + "INSERT INTO t VALUES ('x;y', 'it''s', 1-2);\r\n"
        + "CREATE PROCEDURE p() BEGIN SELECT 1; SELECT 2; END\r\n"
        + "/\r\n"
        + "DROP TABLE t"));
    // The leading comment line is dropped with its line break, and the ';' that ends the statement
    // is not returned.
    assertEquals("CREATE TABLE t (a INT)", p.nextStatement());
    // The space before the trailing comment and that line's break are kept as " \n" in front of
    // the next statement.
    assertEquals(" \nINSERT INTO t VALUES ('x;y', 'it''s', 1-2)", p.nextStatement());
    // The inner semicolons do not split the procedure body. The '/' line ends it, and its text
    // keeps its final line break.
    assertEquals("CREATE PROCEDURE p() BEGIN SELECT 1; SELECT 2; END\n", p.nextStatement());
    // The last statement has no terminator and is returned at end of input, after which the parser
    // returns null.
    assertEquals("DROP TABLE t", p.nextStatement());
    assertNull(p.nextStatement());
    p.reset();
    assertEquals("CREATE TABLE t (a INT)", p.nextStatement());
  }

  @Test
  public void keepsTheFirstLineBreakOfAStatementSpanningLines() {
    SchemaParser p = new SchemaParser(new StringReader("SELECT a\r\nFROM t;\r\nSELECT b\r\nFROM t;"));
    assertEquals("SELECT a\nFROM t", p.nextStatement());
    assertEquals("SELECT b\nFROM t", p.nextStatement());
  }
}
