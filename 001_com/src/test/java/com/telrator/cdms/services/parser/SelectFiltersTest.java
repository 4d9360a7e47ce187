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

  /** A timeseries clause is written back as it was given. */
  @Test
  public void timeseriesClauseIsWrittenBack() throws Exception {
    String sql = "SELECT a FROM t WHERE b > 1 TIMESERIES ts AS INTERVAL '1' DAY OVER (PARTITION BY g ORDER BY d)";
    assertEquals(sql, filter(sql));
  }

  /** A table constraint may name a column in another letter case than its definition. */
  @Test
  public void constraintColumnsIgnoreCase() throws Exception {
    CreateTableFilter.checkColumns((CreateTable) ParserImpl.parseSql("CREATE TABLE t (Id INT, name VARCHAR(9), PRIMARY KEY (ID), UNIQUE (Name))"));
  }
}
