package com.telrator.server.qe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.services.security.IdentityService;
import com.telrator.data.Value;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.api.core.execute.TabularResult;
import com.telrator.server.repository.Container;
import com.telrator.server.request.HookManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.test.ServerHarness;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Run SQL, native SQL and the built-in functions, on a MariaDB data source with tables dept and emp. */
public class QueryEngineTest {
  private static final String P = "/shared/maria/t16_src/";
  private static ServerHarness h;
  private static Session session;
  private static DataSource ds;

  @BeforeAll
  public static void start() throws Exception {
    ServerHarness.execute(null, "drop database if exists t16_src", "create database t16_src");
    ServerHarness.execute("t16_src", "create table dept(id int primary key, name varchar(40))",
        "create table emp(id int primary key, name varchar(50), salary decimal(10,2), dept_id int)",
        "insert into dept values (1,'eng'),(2,'ops'),(3,'hr')",
        "insert into emp values (1,'ann',10,1),(2,'bob',20,2),(3,'cy',30,1),(4,'di',40,3),(6,'ed',5,2),(7,'fy',5,null)");
    h = ServerHarness.start("t16_qe");
    h.moveToLevel(8);
    session = ((SessionManager) SessionManager.Provider.getInstance(new Object[0])).createAdminSession();
    ((IdentityService) IdentityService.Provider.getInstance()).setContext(new ServerSecurityContext(session));
    TransactionContext t = CisSessionHelper.getTransactionContext(session);
    Map<String, Object> props = ServerHarness.mariaDbProperties("maria", "t16_src");
    ds = h.introspectDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1), props);
    ds.commit();
    t.commit();
  }

  private static TransactionContext transaction() throws Exception {
    TransactionContext t = CisSessionHelper.getTransactionContext(session);
    h.loadDataSource(t.getRepositoryConnection(), ds.getId());
    return t;
  }

  /** The rows of ExecuteApi.executeSql (the worker of ExecuteSqlOperation), or the rows affected. */
  private static String sql(String text) throws Exception {
    TransactionContext t = transaction();
    TabularResult r = ExecuteApi.executeSql(null, t, null, text.replace("$", P), null, null, false, true, false, null, null);
    t.commit();
    return r.getData() == null ? "n=" + ((SqlRequest) r.getRequest()).getNumRowsAffected() : rows(r.getData().getRows());
  }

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
    assertEquals("eng,40.00;hr,40.00;ops,25.00;", sql("SELECT d.name, SUM(e.salary) FROM $dept d, $emp e"
        + " WHERE d.id = e.dept_id GROUP BY d.name HAVING SUM(e.salary) > 20 ORDER BY d.name"));
  }

  /** Native SQL goes to the data source as it is; UPDATE computes its values over each row. */
  @Test
  public void statements() throws Exception {
    TransactionContext t = transaction();
    // ExecuteApi.executeNativeSql's request, as the hook manager makes it behind the licence check
    SqlRequest r = ((HookManager) HookManager.Provider.getInstance()).createSqlRequest(null, 0, t, ds.getId(),
        "select name, `salary` from emp where id < 3");
    TabularResult result = new TabularResult(r, 0, null);
    r.execute();
    result.fetchData(null, null, true);
    assertEquals("ann,10.00;bob,20.00;", rows(result.getData().getRows()));
    r.close(4);
    t.commit();
    assertEquals("n=1", sql("UPDATE $emp SET salary = salary * 2, name = name || '!' WHERE id = 7"));
    assertEquals("fy!,10.00;", sql("SELECT name, salary FROM $emp WHERE id = 7"));
  }

  @Test
  public void builtInFunctions() throws Exception {
    assertEquals("y,007,ab**,x,5,z;", sql("SELECT CASE WHEN id = 1 THEN 'y' ELSE 'n' END, LPAD('7',3,'0'),"
        + " RPAD('ab',4,'*'), COALESCE(NULL,'x'), NVL(NULL,5), IFNULL(NULL,'z') FROM $dept WHERE id = 1"));
    assertEquals("<!--c-->,v;", sql("SELECT XMLCOMMENT('c'), XPATH(XMLELEMENT(NAME a, XMLELEMENT(NAME b, 'v')),"
        + " '/a/b/text()') FROM $dept WHERE id = 1"));
    assertEquals("1,cy ann;2,ed bob;3,di;", sql("SELECT dept_id, LISTAGG(name, ' ') WITHIN GROUP (ORDER BY name DESC)"
        + " FROM $emp WHERE id < 7 GROUP BY dept_id ORDER BY dept_id"));
  }
}
