/*
 * Runs SQL against the System data source through SystemQuery and flattens each row to a
 * comma-joined string for comparison. One test reads a SELECT without FROM and its own session
 * from SYS_SESSIONS. The other creates two views under /services/databases, gives one a foreign
 * key to the other, and reads the stored row back over JDBC from the repository's backing
 * database. Each test starts its harness with the same repository name.
 */
package com.telrator.cdms.ds.system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrator.common.repository.Path;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.SystemQuery;
import com.telrator.server.request.TransactionContext;
import com.telrator.test.ServerHarness;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** The System data source serves DUAL and the SYS_* tables, computed when read, to SQL. */
public class SystemDataSourceTest {

  /**
   * The query is closed in the finally block even when executing or reading throws. A query with
   * no rows gives an empty list.
   */
  private static List<String> rows(TransactionContext t, String sql) {
    SystemQuery query = new SystemQuery(t);
    try {
      TableCursor cursor = query.executeQuery(sql);
      List<String> rows = new ArrayList<String>();
      // One value array is reused for every row, so each row is turned into a string before the
      // next call to next fills the array again.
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
      // Filtering by this transaction's own session id picks out its row, which reports as an
      // internal, active session.
      long session = t.getSession().getId();
      assertEquals(List.of("INTERNAL,ACTIVE"), rows(t, "SELECT session_type, status FROM /services/databases/system/SYS_SESSIONS"
          + " WHERE session_id = " + session));
    } finally {
      // Committing in finally ends the transaction even when an assertion fails.
      t.commit();
    }
  }

  /** A view published under /services/databases with a foreign key to an existing table gets its row in system_foreign_keys. */
  @Test
  public void aPublishedViewsForeignKeyIsStored() throws Exception {
    ServerHarness h = ServerHarness.start("system_ds_repo");
    Path databases = new Path("/services/databases");
    TransactionContext t = h.transaction();
    // dept_v is created and committed first, so the foreign key added to emp_v points at a table
    // that already exists.
    CreateResourceApi.createResource(t, databases, (short) 2, (short) -121, "dept_v", null, false);
    t.commit();
    t = h.transaction();
    Table emp = (Table) CreateResourceApi.createResource(t, databases, (short) 2, (short) -121, "emp_v", null, false);
    // The key has one column pair: emp_v.dept_id references dept_v.id.
    ForeignKey fk = emp.createForeignKey("emp_dept");
    fk.setPrimaryKeyTableName("/services/databases/dept_v");
    fk.setNumColumns(1);
    fk.setForeignKeyColumnName(0, "dept_id");
    fk.setPrimaryKeyColumnName(0, "id");
    t.commit();
    // Reads the repository's backing database directly, since that is where system_foreign_keys is
    // stored.
    try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + h.database, "root", "");
         ResultSet rs = c.createStatement().executeQuery(
             "select fk_name, fk_column_name, pk_table_name from system_foreign_keys where fk_table_name = 'emp_v'")) {
      assertEquals(true, rs.next());
      // The row holds the key's name, its column and the full repository path of the referenced
      // view.
      assertEquals("emp_dept,dept_id,/services/databases/dept_v", rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3));
    }
  }
}
