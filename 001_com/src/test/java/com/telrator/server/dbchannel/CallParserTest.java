/*
 * Feeds SQL text through CallLexer and CallParser and checks the ParseInfo they build for JDBC
 * call escapes: whether a return slot is present, how the procedure name becomes a path, which
 * argument slots hold literals and which are null, and that text that is not a call escape is
 * rejected.
 */
package com.telrator.server.dbchannel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import antlr.RecognitionException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.jupiter.api.Test;

public class CallParserTest {

  /**
   * Encodes the text as UTF-8 bytes and wraps them in a DataInputStream for the lexer; parse()
   * either returns the ParseInfo or throws.
   */
  private static ParseInfo parse(String sql) throws Exception {
    return new CallParser(new CallLexer(new DataInputStream(new ByteArrayInputStream(sql.getBytes("UTF-8"))))).parse();
  }

  @Test
  public void jdbcCallEscapes() throws Exception {
    // The dotted name cat.sch.myproc becomes the path /cat/sch/myproc, and the doubled quote in
    // 'it''s' is unescaped to it's.
    ParseInfo p = parse("{? = call cat.sch.myproc(12, 'it''s', ?, -1.5)}");
    assertTrue(p.hasReturn());
    assertEquals("/cat/sch/myproc", p.getPath().toString());
    // Four written arguments plus the return marker make five slots, with the return slot last.
    assertEquals(5, p.getArgs().length);
    assertEquals("12", p.getArgs()[0].toString());
    assertEquals("it's", p.getArgs()[1].toString());
    // A ? placeholder leaves its slot null, just as the return slot at index 4 is null.
    assertNull(p.getArgs()[2]);
    assertEquals("-1.5", p.getArgs()[3].toString());
    assertNull(p.getArgs()[4]);  // the return slot

    // A slash path with a double-quoted segment keeps the space in my proc and drops the quotes.
    p = parse("{call /shared/\"my proc\"(1)}");
    assertFalse(p.hasReturn());
    assertArrayEquals(new String[] {"shared", "my proc"}, p.getFullName());
    assertEquals(1, p.getArgs().length);

    // A call with no parentheses gives an empty argument array rather than null.
    assertEquals(0, parse("{call myproc}").getArgs().length);
    assertThrows(RecognitionException.class, () -> parse("select 1"));
  }
}
