/*
 * Checks query results against fixed strings or against what MariaDB itself returns. The areas
 * covered are plain SQL, native SQL, UPDATE, built-in and analytic functions, prepared statements,
 * views, the privilege check on prepare and request bookkeeping. The start method builds the
 * source tables in MariaDB and PostgreSQL and starts a harness repository. It then introspects
 * both databases as data sources under /shared, using one admin session. Each test gets a
 * transaction from transaction(), which loads both sources first. The helpers sql, prepared and
 * maria all render rows through the same text form, so their outputs compare as plain strings.
 */
package com.telrator.server.qe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.api.core.UserApi;
import com.telrator.server.api.core.execute.TabularResult;
import com.telrator.server.common.thread.ServerCheckingThread;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.SQLProcedure;
import com.telrator.server.request.DefaultRequestManager;
import com.telrator.server.request.HookManager;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.test.ServerHarness;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Run SQL, native SQL and the built-in functions, on a MariaDB data source with tables dept, emp
 * and t, and a PostgreSQL data source with table t.
 */
public class QueryEngineTest {
  /**
   * In query text, sql and prepared replace each "$" with this prefix, while maria deletes it, so
   * one text runs through the server and directly on the MariaDB database qe_src.
   */
  private static final String P = "/shared/maria/qe_src/";
  /**
   * Shared by every test: the harness, the admin session and the two introspected sources, whose
   * ids transaction() reloads each time.
   */
  private static ServerHarness h;
  private static Session session;
  private static DataSource ds;
  private static DataSource pg;

  @BeforeAll
  public static void start() throws Exception {
    // Dropping and recreating the database gives each run the seeded rows again, which matters
    // because tests update emp and shift.
    ServerHarness.execute(null, "drop database if exists qe_src", "create database qe_src");
    ServerHarness.execute("qe_src", "create table dept(id int primary key, name varchar(40))",
        "create table emp(id int primary key, name varchar(50), salary decimal(10,2), dept_id int)",
        "insert into dept values (1,'eng'),(2,'ops'),(3,'hr')",
        "insert into emp values (1,'ann',10,1),(2,'bob',20,2),(3,'cy',30,1),(4,'di',40,3),(6,'ed',5,2),(7,'fy',5,null)",
        "create table shift(g varchar(5), n int)", "insert into shift values ('a',1),('a',2)");
    // Kept as an array because the same two statements also build t in PostgreSQL below.
    String[] tableT = {"create table t(id int primary key, g varchar(5), x int)",
        "insert into t values (1,'a',10),(2,'a',20),(3,'b',5),(4,'b',7)"};
    ServerHarness.execute("qe_src", tableT);
    // PostgreSQL cannot drop the database a connection is open on, so qe_src is dropped and
    // created from the test database first.
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
         Statement s = c.createStatement()) {
      s.execute("drop database if exists qe_src");
      s.execute("create database qe_src");
    }
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/qe_src", "postgres", "");
         Statement s = c.createStatement()) {
      for (String q : tableT)
        s.execute(q);
    }
    h = ServerHarness.start("qe_repo");
    // Moved to this level before any session is created, as the rest of the setup follows the
    // call.
    h.moveToLevel(8);
    session = SessionManager.Provider.getInstance().createAdminSession();
    // Later tests that switch to another identity restore this admin context when they finish.
    IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(session));
    TransactionContext t = CisSessionHelper.getTransactionContext(session);
    Map<String, Object> props = ServerHarness.mariaDbProperties("maria", "qe_src");
    ds = h.introspectDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1), props);
    ds.commit();
    // The PostgreSQL properties start from the MariaDB ones and override the type, driver, port
    // and login. Dropping catalogPatterns and keeping the public schema puts its table at
    // /shared/pg/public/t, as the queries expect.
    props = ServerHarness.mariaDbProperties("pg", "qe_src");
    props.put("type", "PostgreSQL");
    props.put("driverName", "PostgreSQL");
    props.put("urlPort", 5432);
    props.put("login", "postgres");
    props.remove("catalogPatterns");
    props.put("schemaPatterns", "public");
    pg = h.introspectDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1), props);
    pg.commit();
    // Both sources commit on their own first; this commit ends the transaction that created them.
    t.commit();
  }

  /**
   * Every helper and most tests start here, so both data sources are loaded into each transaction
   * they use.
   */
  private static TransactionContext transaction() throws Exception {
    TransactionContext t = CisSessionHelper.getTransactionContext(session);
    h.loadDataSource(t.getRepositoryConnection(), ds.getId());
    h.loadDataSource(t.getRepositoryConnection(), pg.getId());
    return t;
  }

  /** The rows of ExecuteApi.executeSql (the worker of ExecuteSqlOperation), or the rows affected. */
  private static String sql(String text) throws Exception {
    TransactionContext t = transaction();
    // An UPDATE returns no data, so the number of rows affected is reported instead, for example
    // "n=1".
    TabularResult r = ExecuteApi.executeSql(null, t, null, text.replace("$", P), null, null, false, true, false, null, null);
    t.commit();
    return r.getData() == null ? "n=" + ((SqlRequest) r.getRequest()).getNumRowsAffected() : rows(r.getData().getRows());
  }

  /** The rows of a statement prepared with one VARCHAR parameter, run for the value as the JDBC channel runs it. */
  private static String prepared(String text, String value) throws Exception {
    // Mirrors sql but goes through prepareStatement with a single VARCHAR parameter type, then
    // binds one value per call.
    TransactionContext t = transaction();
    QEPreparedStatement ps = QueryEngine.getInstance().prepareStatement(t, text.replace("$", P), null,
        new DataType[] {JdbcDataTypes.VARCHAR});
    Value v = JdbcDataTypes.VARCHAR.createValue();
    v.setString(value);
    SqlRequest r = new QESqlRequest(null, t, Integer.MIN_VALUE, false, ps, new Value[] {v});
    // The result is built around the request before execute, then fetched, and the request is
    // closed before the commit.
    TabularResult result = new TabularResult(r, 0, null);
    r.execute();
    result.fetchData(null, null, true);
    r.close(4);
    t.commit();
    return rows(result.getData().getRows());
  }

  /** The rows that MariaDB itself gives for the query, written as rows writes them. */
  private static String maria(String text) throws Exception {
    StringBuilder sb = new StringBuilder();
    try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/qe_src", "root", "");
         ResultSet rs = c.createStatement().executeQuery(text.replace("$", ""))) {
      while (rs.next()) {
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
          sb.append(i > 1 ? "," : "").append(rs.getString(i) == null ? "[NULL]" : rs.getString(i));
        sb.append(';');
      }
    }
    return sb.toString();
  }

  /**
   * Joins each row's values with commas and ends each row with ';'. An empty result gives the
   * empty string.
   */
  private static String rows(Iterable<Value[]> rows) {
    StringBuilder sb = new StringBuilder();
    for (Value[] row : rows) {
      for (int i = 0; i < row.length; i++)
        sb.append(i > 0 ? "," : "").append(row[i]);
      sb.append(';');
    }
    return sb.toString();
  }

  @Test
  public void runSql() throws Exception {
    // Employee fy has a null dept_id, so the join drops it. That leaves eng = 10 + 30 = 40, ops =
    // 20 + 5 = 25 and hr = 40, and all three pass the HAVING test of more than 20.
    assertEquals("eng,40.00;hr,40.00;ops,25.00;", sql("SELECT d.name, SUM(e.salary) FROM $dept d, $emp e"
        + " WHERE d.id = e.dept_id GROUP BY d.name HAVING SUM(e.salary) > 20 ORDER BY d.name"));
  }

  /** An aggregate only in ORDER BY is computed per group. */
  @Test
  public void orderByAggregateNotSelected() throws Exception {
    // MIN(salary) per department is 10 for dept 1, 5 for dept 2 and 40 for dept 3. Ordering by it
    // gives 2, 1, 3.
    assertEquals("2;1;3;", sql("SELECT dept_id FROM $emp WHERE dept_id IS NOT NULL GROUP BY dept_id ORDER BY MIN(salary)"));
  }

  /** Native SQL goes to the data source as it is; UPDATE computes its values over each row. */
  @Test
  public void statements() throws Exception {
    TransactionContext t = transaction();
    // ExecuteApi.executeNativeSql's request, as the hook manager makes it behind the licence check
    SqlRequest r = HookManager.Provider.getInstance().createSqlRequest(null, 0, t, ds.getId(),
        "select name, `salary` from emp where id < 3");
    TabularResult result = new TabularResult(r, 0, null);
    r.execute();
    result.fetchData(null, null, true);
    assertEquals("ann,10.00;bob,20.00;", rows(result.getData().getRows()));
    r.close(4);
    t.commit();
    // Row 7 goes from salary 5 to 5 * 2 = 10 and from name fy to fy!. Other tests either skip id 7
    // or filter out its null dept_id, so their expectations hold in any test order.
    assertEquals("n=1", sql("UPDATE $emp SET salary = salary * 2, name = name || '!' WHERE id = 7"));
    assertEquals("fy!,10.00;", sql("SELECT name, salary FROM $emp WHERE id = 7"));
  }

  /** An UPDATE of a table without a key, whose new values are the old values of the next row, updates each row once. */
  @Test
  public void updateOverRowsUpdatesEachRowOnce() throws Exception {
    // Both rows match and each is bumped once: (a,1) becomes (a,2) and (a,2) becomes (a,3), giving
    // a count of 2, not more.
    assertEquals("n=2", sql("UPDATE $shift SET n = n + 1"));
    assertEquals("a,2;a,3;", sql("SELECT g, n FROM $shift ORDER BY n"));
  }

  @Test
  public void builtInFunctions() throws Exception {
    assertEquals("y,007,ab**,x,5,z;", sql("SELECT CASE WHEN id = 1 THEN 'y' ELSE 'n' END, LPAD('7',3,'0'),"
        + " RPAD('ab',4,'*'), COALESCE(NULL,'x'), NVL(NULL,5), IFNULL(NULL,'z') FROM $dept WHERE id = 1"));
    assertEquals("<!--c-->,v;", sql("SELECT XMLCOMMENT('c'), XPATH(XMLELEMENT(NAME a, XMLELEMENT(NAME b, 'v')),"
        + " '/a/b/text()') FROM $dept WHERE id = 1"));
    // With id < 7, dept 1 holds ann and cy, listed in descending name order as "cy ann". Dept 2
    // gives "ed bob" and dept 3 gives "di".
    assertEquals("1,cy ann;2,ed bob;3,di;", sql("SELECT dept_id, LISTAGG(name, ' ') WITHIN GROUP (ORDER BY name DESC)"
        + " FROM $emp WHERE id < 7 GROUP BY dept_id ORDER BY dept_id"));
  }

  /** INSTR back from the end past a match at the start, TRANSLATE with a repeated character. */
  @Test
  public void instrAndTranslate() throws Exception {
    // Searching back from the end, 'ab' occurs at positions 3 and 1. A third occurrence does not
    // exist, so the result is 0, and the second is 1. In TRANSLATE, a repeated source character
    // keeps its first mapping, so 'aba' to 'xy' gives xyc and 'aab' to 'xyz' maps b to z, giving
    // xzc.
    assertEquals("0,1,xyc,xzc;", sql("SELECT INSTR('abab', 'ab', -1, 3), INSTR('abab', 'ab', -1, 2), TRANSLATE('abc', 'aba', 'xy'),"
        + " TRANSLATE('abc', 'aab', 'xyz') FROM $dept WHERE id = 1"));
  }

  /**
   * A block with an analytic function goes to its one data source as one statement, written with
   * the patterns of the source's capabilities, its parameters bound; functions with no pattern
   * beside it are computed by the server; else the server refuses the function.
   */
  @Test
  public void pushOnlyFunctions() throws Exception {
    // Numbering by descending id gives id 4 the value 1 and id 1 the value 4.
    assertEquals("1,4;2,3;3,2;4,1;", sql("SELECT id, ROW_NUMBER() OVER (ORDER BY id DESC) FROM $t ORDER BY id"));
    assertEquals("1,1;2,2;3,1;", sql("SELECT id, RANK() OVER (PARTITION BY g ORDER BY x) FROM $t WHERE id < 4 ORDER BY id"));
    assertEquals("1,[NULL];2,1;3,2;4,3;", sql("SELECT id, LAG(id) OVER (ORDER BY id) FROM $t ORDER BY id"));
    // On the PostgreSQL source, in partition a, id 1 takes the next x, 20, and id 2 has no next
    // row, so it takes the default 0.
    assertEquals("1,20;2,0;", sql("SELECT id, LEAD(x, 1, 0) OVER (PARTITION BY g ORDER BY id) FROM /shared/pg/public/t"
        + " WHERE g = 'a' ORDER BY id"));
    // Each query here is checked against MariaDB's own answer rather than a fixed string.
    for (String q : new String[] {"SELECT g, x, RANK() OVER (PARTITION BY g ORDER BY x) FROM $t WHERE x IS NOT NULL ORDER BY 1, 2",
        "SELECT g, x, RANK() OVER (PARTITION BY g ORDER BY x) FROM $t WHERE g IN ('a','c') ORDER BY 1, 2",
        "SELECT id, RANK() OVER (ORDER BY x) FROM $t WHERE g LIKE 'a%' OR x BETWEEN 6 AND 8 ORDER BY id",
        "SELECT id, UPPER(g), LENGTH(g), ROW_NUMBER() OVER (ORDER BY id) FROM $t ORDER BY id",
        "SELECT id, RANK() OVER (ORDER BY x) * 10 + 1 FROM $t ORDER BY id",
        "SELECT g, SUM(x), MIN(x), MAX(x), RANK() OVER (ORDER BY SUM(x) DESC) FROM $t GROUP BY g ORDER BY g",
        "SELECT g, COUNT(*), COUNT(x), ROW_NUMBER() OVER (ORDER BY g) FROM $t WHERE id <> 2 GROUP BY g HAVING SUM(x) > 10 ORDER BY g"})
      assertEquals(maria(q), sql(q), q);
    String text = "SELECT id, RANK() OVER (ORDER BY x DESC) FROM $t WHERE g = ? ORDER BY id";
    // The parameter is bound for each group, and the native query gets the same value as a quoted
    // literal.
    for (String g : new String[] {"a", "b"})
      assertEquals(maria(text.replace("?", "'" + g + "'")), prepared(text, g), g);
    // MariaDB's capabilities give no pattern for RATIO_TO_REPORT, nor for LAG with a default; two sources
    for (String q : new String[] {"SELECT RATIO_TO_REPORT(x) OVER () FROM $t", "SELECT LAG(id, 1, 0) OVER (ORDER BY id) FROM $t",
        "SELECT ROW_NUMBER() OVER (ORDER BY a.id) FROM $t a, /shared/pg/public/t b WHERE a.id = b.id"})
      assertTrue(assertThrows(Exception.class, () -> sql(q)).toString().contains("function-3910001"), q);
  }

  /** A statement that the administrator prepared is resolved again, with the user's rights, for a user's session that prepares it. */
  @Test
  public void preparedStatementIsResolvedForEachSession() throws Exception {
    String text = "SELECT name FROM $dept WHERE name = ?";
    TransactionContext t = transaction();
    // A new user is created in the composite domain, and the admin session first prepares the
    // statement successfully.
    int id = UserApi.createUser(t, "qe_reader", "composite", "qe_readerpw", 0, null).getId();
    t.commit();
    assertEquals("eng;", prepared(text, "eng"));
    RepositoryConnection c = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
    Session reader = SessionManager.Provider.getInstance().startSession(c.getUser(id), 4, -1, "localhost", -1, null, null, null, null, null);
    c.close(false);
    // From here the identity is the reader's, so the prepare is checked against that user's rights
    // and must fail with insufficient privileges.
    IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(reader));
    try {
      TransactionContext u = CisSessionHelper.getTransactionContext(reader);
      assertTrue(assertThrows(RuntimeException.class, () -> QueryEngine.getInstance().prepareStatement(u, text.replace("$", P), null,
          new DataType[] {JdbcDataTypes.VARCHAR})).getMessage().contains("insufficient privileges"));
      u.rollback();
    } finally {
      // Restores the admin identity even when an assertion fails, because later tests rely on it.
      IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(session));
    }
  }

  /** A statement prepared again after its view changed reads the view as it is now. */
  @Test
  public void preparedStatementFollowsChangedView() throws Exception {
    Path view = new Path("/shared/v_dept");
    String text = "SELECT name FROM /shared/v_dept WHERE name <> ?";
    // On the first pass the view is created and selects dept 1. On the second it is changed to
    // dept 2, so the prepared result moves from eng; to ops;.
    for (String id : new String[] {"1", "2"}) {
      TransactionContext t = transaction();
      if (id.equals("1"))
        CreateResourceApi.createResource(t, view.getParentPath(), (short) 2, (short) -121, view.getName(), null, true);
      UpdateResourceApi.updateQuery(t, view, "SELECT name FROM " + P + "dept WHERE id = " + id, null, null, Boolean.FALSE, null, null, null, null);
      t.commit();
      assertEquals(sql(text.replace("?", "'x'")), prepared(text, "x"));
    }
  }

  /** Two closed requests of the same peak memory are both kept among the top requests. */
  @Test
  public void topRequestsKeepRequestsOfEqualMemory() throws Exception {
    RequestManager m = RequestManager.Provider.getInstance();
    // Dead requests from earlier tests are purged so they do not fill the list and push out the
    // two requests made here.
    m.purgeAllDeadRequests();
    TransactionContext t = transaction();
    SqlRequest a = m.createSqlRequest(t, "SELECT id FROM " + P + "dept");
    SqlRequest b = m.createSqlRequest(t, "SELECT id FROM " + P + "dept");
    a.close(4);
    b.close(4);
    t.commit();
    List<Long> ids = new ArrayList<Long>();
    for (Request r : m.getTopMemoryRequests())
      ids.add(r.getRequestId());
    assertTrue(ids.contains(a.getRequestId()) && ids.contains(b.getRequestId()), ids.toString());
  }

  /** A packaged query that its data source cannot run leaves its request failed. */
  @Test
  public void failedPackagedQueryFailsItsRequest() throws Exception {
    TransactionContext t = transaction();
    // Builds a pass-through procedure on the MariaDB source with one table-typed parameter that
    // has a single INT32 column id.
    SQLProcedure p = (SQLProcedure) ((Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED,
        (short) 1)).createMetadata("packaged", (short) 3, (short) -111);
    p.setPassThroughDataSource("/shared/maria");
    p.setSQL("SELECT id FROM dept");
    p.setNumParameters(1);
    RecordDataType rows = DataTypeFactory.createTableDataType("result");
    rows.addElement("id", DataTypeFactory.DATA_TYPE_INT32, 0);
    p.getParameter(0).setDataType(rows);
    p.getParameter(0).setDirection((byte) 4);
    ProcedureRequest r = RequestManager.Provider.getInstance().createProcedureRequestNoAuthCheck(null, t, Integer.MIN_VALUE, p.getPath(), p);
    assertThrows(RuntimeException.class, () -> r.invoke(new Value[0]));
    assertEquals(Request.REQUEST_STATUS_FAILED, r.getStatus());
    // Rolled back so the procedure is not kept in the repository.
    t.rollback();
  }

  /** A request that moved bytes since its inactivity check is not reported inactive; it is checked again the set minutes later. */
  @Test
  public void activeRequestIsCheckedAgainLater() throws Exception {
    TransactionContext t = transaction();
    SqlRequest r = RequestManager.Provider.getInstance().createSqlRequest(t, "SELECT id FROM " + P + "dept");
    // Ten bytes in counts as activity since the entry below was queued.
    r.incrementBytesIn(10);
    // The private static fields staleRequests and staleCheckingThread are reached by reflection.
    // The queue is cleared so that the check sees only this entry.
    java.lang.reflect.Field f = DefaultRequestManager.class.getDeclaredField("staleRequests");
    f.setAccessible(true);
    @SuppressWarnings("unchecked")
    Queue<DefaultRequestManager.CheckedRequest> queue = (Queue<DefaultRequestManager.CheckedRequest>) f.get(null);
    queue.clear();
    // The entry is due now, because its time is the current time.
    DefaultRequestManager.CheckedRequest due = new DefaultRequestManager.StaleRunningRequest(r, 1, System.currentTimeMillis());
    queue.add(due);
    f = DefaultRequestManager.class.getDeclaredField("staleCheckingThread");
    f.setAccessible(true);
    ((ServerCheckingThread) f.get(null)).check();
    assertTrue(queue.contains(due));
    // The entry must stay queued with a new time more than 50000 ms ahead, not be dropped or
    // reported.
    assertTrue(due.checkTime > System.currentTimeMillis() + 50000);
    r.close(4);
    t.commit();
  }
}
