/*
 * Builds a script condition from the WHERE clause the SQL parser gives for the text, converts it
 * with whereNodeToSelection and evaluates it with no variables. The checks cover comparison,
 * BETWEEN, IN, NOT, OR and LIKE. For example, 'ab' NOT LIKE 'a_' is false, because '_' matches the
 * single b.
 */
package com.telrator.server.script.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.data.Value;
import com.telrator.server.script.ScriptVariables;

import org.junit.jupiter.api.Test;

public class ConditionExpressionTest {

  /** An IF/WHILE condition of a script, built and evaluated as the compiled steps do. */
  private static String eval(String condition) throws Exception {
    ConditionExpression ce = new ConditionExpression(
        ConditionExpression.whereNodeToSelection(ParserImpl.getParser("WHERE " + condition).where_clause()));
    // The condition uses only literals, so an empty ScriptVariables and null for the other
    // arguments are enough.
    Value v = ce.evaluate(null, new ScriptVariables(new Value[0]), null);
    return v.toString();
  }

  @Test
  public void scriptConditionsFollowSqlLogic() throws Exception {
    assertEquals("true", eval("1 < 2 AND 'a' = 'a'"));
    assertEquals("false", eval("3 BETWEEN 1 AND 2"));
    assertEquals("true", eval("2 IN (1, 2)"));
    assertEquals("true", eval("NOT (1 = 1) OR 'ab' LIKE 'a%'"));
    assertEquals("false", eval("'ab' NOT LIKE 'a_'"));
  }
}
