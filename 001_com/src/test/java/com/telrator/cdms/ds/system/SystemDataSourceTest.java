package com.telrator.cdms.ds.system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.repository.SystemQuery;
import com.telrator.server.request.TransactionContext;
import com.telrator.test.ServerHarness;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

/** The System data source serves DUAL and the SYS_* tables, computed when read, to SQL. */
public class SystemDataSourceTest {

  private static List<String> rows(TransactionContext t, String sql) {
    SystemQuery query = new SystemQuery(t);
    try {
      TableCursor cursor = query.executeQuery(sql);
      List<String> rows = new ArrayList<String>();
      Value[] row = cursor.createValueArray();
      while (cursor.next(row)) {
        StringBuilder sb = new StringBuilder();
        for (Value v : row)
          sb.append(sb.length() > 0 ? "," : "").append(v);
        rows.add(sb.toString());
      }
      return rows;
    } finally {
      query.close();
    }
  }

  @Test
  public void selectWithoutFromAndSessions() throws Exception {
    ServerHarness h = ServerHarness.start("system_ds_repo");
    TransactionContext t = h.transaction();
    try {
      assertEquals(List.of("1"), rows(t, "SELECT 1"));
      long session = t.getSession().getId();
      assertEquals(List.of("INTERNAL,ACTIVE"), rows(t, "SELECT session_type, status FROM /services/databases/system/SYS_SESSIONS"
          + " WHERE session_id = " + session));
    } finally {
      t.commit();
    }
  }
}
