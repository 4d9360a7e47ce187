package com.telrator.cdms.services.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class SelectFiltersTest {

  /** The resolver-free filters of SelectChain, in its order. */
  private static String filter(String sql) throws Exception {
    Command command = ParserImpl.parseSql(sql);
    CommandChain chain = new CommandChain();
    chain.addFilter(new OrderBySelectFilter());
    chain.addFilter(new GroupByOrdinalPositionFilter());
    chain.addFilter(new NormalizeCrossJoinFilter());
    chain.doFilter(command);
    return command.toString();
  }

  @Test
  public void ordinalsAndCommaJoinsAreRewritten() throws Exception {
    assertEquals("SELECT a, b bb, COUNT(*) FROM t GROUP BY b, a ORDER BY a",
        filter("SELECT a, b AS bb, COUNT(*) FROM t GROUP BY 2, 1 ORDER BY 1"));
    assertEquals("SELECT a, b FROM t1 CROSS JOIN t2 WHERE t1.x = t2.y", filter("SELECT a, b FROM t1, t2 WHERE t1.x = t2.y"));

    // a group-by ordinal past the select list
    ParserRuntimeException e = assertThrows(ParserRuntimeException.class, () -> filter("SELECT a FROM t GROUP BY 3"));
    assertEquals(2902601, e.getCode());
  }
}
