/*
 * Builds the same two related tables, view and rows in a local MariaDB and a local PostgreSQL
 * database, starts one server repository shared by every test, and registers JDBC data sources
 * under /shared against them. introspect, ddl and assertIntrospected each open a harness
 * transaction and commit it before returning, so later reads see only committed work. props builds
 * the connection map, introspect stores and reloads a source, and assertIntrospected checks its
 * stored shape. Every test uses a distinct data-source name, and the tests that need another
 * database create it first and drop it in a finally block.
 */
package com.telrator.cdms.datasource.jdbc;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.introspect.IntrospectionCompareAndUpdater;
import com.telrator.cdms.datasource.introspect.IntrospectionDriver;
import com.telrator.cdms.datasource.introspect.IntrospectionHandler;
import com.telrator.cdms.datasource.introspect.IntrospectionPlan;
import com.telrator.cdms.datasource.introspect.IntrospectionPlanAction;
import com.telrator.cdms.datasource.introspect.IntrospectionPlanEntry;
import com.telrator.cdms.datasource.introspect.resource.IntroParameter;
import com.telrator.cdms.datasource.introspect.resource.IntroProcedure;
import com.telrator.common.api.Attribute;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.ddl.DDLEngine;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Table;
import com.telrator.server.request.TransactionContext;
import com.telrator.test.ServerHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * JDBC data sources on the local MariaDB (adapter "MySQL 5.0") and PostgreSQL (adapter
 * "PostgreSQL", served driver), built as the data-source factory builds them behind the licence
 * check: introspected with their keys and only their own database, stored, read back, tested,
 * queried and given cache tables.
 */
public class JdbcDataSourceTest {
  /**
   * These run in order on both engines. dept is created before emp because emp's foreign key
   * references it, and the view needs emp. emp's rows need dept rows 1 and 2 to satisfy that key.
   * The statements stay within SQL that both engines accept, so one array feeds both.
   */
  private static final String[] TABLES = {
      "create table dept(id int primary key, name varchar(40) unique)",
      "create table emp(id int primary key, name varchar(50), salary decimal(10,2), dept_id int,"
          + " constraint emp_dept foreign key (dept_id) references dept(id))",
      "create view emp_v as select id, name from emp",
      "insert into dept values (1, 'eng'), (2, 'ops')",
      "insert into emp values (1, 'ann', 10.5, 1), (2, 'bob', 20, 2)"};
  private static ServerHarness h;

  @BeforeAll
  static void start() throws Exception {
    // Dropping before creating lets a run start from an empty jdbc_src even when an earlier run
    // left one behind.
    ServerHarness.execute(null, "drop database if exists jdbc_src", "create database jdbc_src");
    ServerHarness.execute("jdbc_src", TABLES);
    // PostgreSQL cannot drop the database a session is connected to, so the drop and create run
    // while connected to the test database instead.
    postgres("test", "drop database if exists jdbc_src", "create database jdbc_src");
    postgres("jdbc_src", TABLES);
    // The repository starts only after both source databases hold their tables, so every
    // introspection below finds them.
    h = ServerHarness.start("jdbc_repo");
    h.moveToLevel(10);
  }

  /**
   * Opens a new connection for each call and runs the statements in order on one Statement. The
   * first statement that throws stops the rest, and try-with-resources closes the statement and
   * connection either way.
   */
  private static void postgres(String db, String... sql) throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "");
         Statement s = c.createStatement()) {
      for (String q : sql) {
        s.execute(q);
      }
    }
  }

  /**
   * The postgres flag switches the type, adapter, port (5432 against 3306), login and kind of
   * pattern together. For example, props("pg", true, "") gives adapter PostgreSQL, port 5432,
   * login postgres and schemaPatterns=public.
   */
  private static Map<String, Object> props(String name, boolean postgres, String password) {
    Map<String, Object> props = new HashMap<String, Object>();
    props.put("name", name);
    props.put("type", postgres ? "PostgreSQL" : "MySql");
    props.put("driverName", postgres ? "PostgreSQL" : "MySQL 5.0");
    props.put("urlIP", "127.0.0.1");
    props.put("urlPort", postgres ? 5432 : 3306);
    props.put("urlDatabaseName", "jdbc_src");
    props.put("login", postgres ? "postgres" : "root");
    props.put("password", password);
    // The pattern limits introspection to one schema or catalog. That is why assertIntrospected
    // expects a single child, named public for PostgreSQL and jdbc_src for MariaDB.
    props.put(postgres ? "schemaPatterns" : "catalogPatterns", postgres ? "public" : "jdbc_src");
    return props;
  }

  /** Introspects and commits a data source under /shared, then reads it back from the repository. */
  private static DataSource introspect(Map<String, Object> props) throws Exception {
    // The data source is committed before the transaction. The reload then runs in a second
    // transaction after both commits, so the returned object can only reflect what was stored.
    TransactionContext t = h.transaction();
    // /shared is fetched writable because the new data source is created inside it.
    Container shared = (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1);
    DataSource ds = h.introspectDataSource(t, shared, props);
    ds.commit();
    t.commit();
    t = h.transaction();
    DataSource loaded = h.loadDataSource(t.getWritableRepositoryConnection(), ds.getId());
    t.commit();
    return loaded;
  }

  /**
   * The result is a string of rows, with each value joined by commas and each row ended by a
   * semicolon, as in "bob,20.00,ops;".
   */
  private static String query(String sql) {
    return h.query(sql);
  }

  /**
   * The script may hold several statements, such as a USE SOURCE line followed by the statement it
   * applies to, and it runs in its own committed transaction.
   */
  private static void ddl(String ddl) {
    TransactionContext t = h.transaction();
    DDLEngine.executeCompositeDDL(t, ddl);
    t.commit();
  }

  /** The data source's one container, its tables, emp's foreign key and the columns' sizes. */
  private static void assertIntrospected(DataSource ds, String container) {
    TransactionContext t = h.transaction();
    // The plain repository connection is enough here, since the checks only read.
    Container root = (Container) t.getRepositoryConnection().getResource(ds.getId());
    List<String> names = new ArrayList<String>();
    for (Metadata m : root.getChildrenAsArray()) {
      names.add(m.getName());
    }
    // Comparing against a one-element list fails if the pattern let in a second catalog or schema.
    assertEquals(Collections.singletonList(container), names);
    Table emp = (Table) ((Container) root.getMetadata(container, (short) 1)).getMetadata("emp", (short) 2);
    // emp has exactly one foreign key in TABLES, so the first name from the iterator is emp_dept.
    ForeignKey fk = emp.getForeignKey(emp.getForeignKeyNames().next());
    // The referenced table is stored as a full repository path, for example
    // /shared/maria/jdbc_src/dept for the MariaDB source.
    assertEquals(root.getPath() + "/" + container + "/dept", fk.getPrimaryKeyTableName());
    assertEquals("dept_id", fk.getForeignKeyColumnName(0));
    assertEquals("id", fk.getPrimaryKeyColumnName(0));
    assertEquals("VARCHAR(50)", JdbcDataTypes.getBestJdbcDataTypeName(emp.getColumn("name").getDataType()));
    // Only the trailing precision and scale are compared, which leaves the engine's own name for
    // the decimal type free.
    assertTrue(JdbcDataTypes.getBestJdbcDataTypeName(emp.getColumn("salary").getDataType()).endsWith("(10,2)"));
    t.commit();
  }

  @Test
  public void mariaDbDataSource() throws Exception {
    DataSource ds = introspect(props("maria", false, ""));
    assertIntrospected(ds, "jdbc_src");
    // The join runs across two tables of the same source. 20 was inserted but comes back as 20.00
    // because salary is decimal(10,2).
    assertEquals("bob,20.00,ops;", query("SELECT e.name, e.salary, d.name FROM /shared/maria/jdbc_src/emp e,"
        + " /shared/maria/jdbc_src/dept d WHERE e.dept_id = d.id AND e.name = 'bob'"));
    // The cache table is created through the server's DDL on the source. The direct insert that
    // follows succeeds only if the table exists in MariaDB with three columns.
    ddl("USE SOURCE /shared/maria;\nCREATE TABLE jdbc_src.cache1 (cachekey INTEGER NOT NULL, name VARCHAR(20), loaded TIMESTAMP)\n");
    // now() fills the TIMESTAMP column.
    ServerHarness.execute("jdbc_src", "insert into cache1 values (1, 'x', now())");
    // Dropping the table through the same DDL path lets the test create it again on the next run
    // against the same database.
    ddl("USE SOURCE /shared/maria;\nDROP TABLE jdbc_src.cache1;\n");
  }

  @Test
  public void postgreSqlDataSource() throws Exception {
    DataSource ds = introspect(props("pg", true, ""));
    assertIntrospected(ds, "public");
    // 10.5 was inserted and is read back as 10.50 through the decimal(10,2) column.
    assertEquals("ann,10.50;", query("SELECT name, salary FROM /shared/pg/public/emp WHERE id = 1"));
    ddl("USE SOURCE /shared/pg;\nCREATE TABLE public.cache1 (cachekey INTEGER NOT NULL, name VARCHAR(20), loaded TIMESTAMP)\n");
    // The insert proves the cache table reached PostgreSQL. The drop then runs directly in the
    // source, on the same connection and in order.
    postgres("jdbc_src", "insert into cache1 values (1, 'x', now())", "drop table cache1");
  }

  @Test
  public void wrongPasswordIsDownWithTheDriversError() throws Exception {
    TransactionContext t = h.transaction();
    Container shared = (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1);
    // The source is only created, not introspected, so the wrong password first shows up in
    // testConnectivity.
    DataSource ds = h.createDataSource(t, shared, props("badpw", false, "wrong"));
    DataSourceManager dsm = DataSourceManager.Provider.getInstance();
    DataSourceException e = assertThrows(DataSourceException.class,
        () -> dsm.testConnectivity(ds.getId(), t.getWritableRepositoryConnection()));
    // The driver's own message sits at the end of the cause chain, so the loop walks to the
    // innermost cause.
    Throwable cause = e;
    while (cause.getCause() != null) {
      cause = cause.getCause();
    }
    // The cause's message doubles as the assertion message, so a failure shows what the driver
    // said.
    assertTrue(cause.getMessage().contains("Access denied"), cause.getMessage());
    // A failed connectivity test leaves the source reported as DOWN.
    assertEquals("DOWN", dsm.getDataSourceStatus(ds));
    // Rolling back keeps the badpw source out of the shared repository.
    t.rollback();
  }

  @Test
  public void planIntrospectionOfADataSourceNeverConnected() throws Exception {
    TransactionContext t = h.transaction();
    Container shared = (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1);
    DataSource ds = h.createDataSource(t, shared, props("fresh", false, ""));
    // The source is committed with no introspection, so the plan below is the first thing that
    // reads it.
    t.commit();
    // A single entry covers the jdbc_src catalog. ADD_OR_UPDATE_RECURSIVELY brings in its tables
    // with their columns and keys, not just the catalog itself.
    List<IntrospectionPlanEntry> entries = Collections.singletonList(new IntrospectionPlanEntry(
        new PathTypeSubtype("jdbc_src", (short) 1, (short) -102), IntrospectionPlanAction.ADD_OR_UPDATE_RECURSIVELY, null));
    t = h.transaction();
    long task = DataSourceApi.scheduleIntrospectResourcesTask(t, new Path("/shared/fresh"),
        new IntrospectionPlan(false, false, true, false, false, entries), null);
    // The task must finish with no errors before the repository is checked.
    assertEquals(0, DataSourceApi.introspectResourcesResult(task, true, null).getStatus().getErrorCount());
    t.commit();
    // These are the same checks as after a full introspection, so the one-entry plan alone must
    // build the container, tables and foreign key.
    assertIntrospected(ds, "jdbc_src");
  }

  /** The driver takes a table or procedure name as a pattern, so "t_1" also matches "tx1". */
  @Test
  public void namesWithAnUnderscoreGetOnlyTheirOwnColumnsAndParameters() throws Exception {
    // A separate database keeps the lookalike names away from jdbc_src.
    ServerHarness.execute(null, "drop database if exists underscores", "create database underscores");
    try {
      // t_1 has one column and tx1 has two. If "t_1" were used as a pattern, t_1 would get 1 + 2 =
      // 3 columns, and p_1 would likewise get 3 parameters instead of 1.
      ServerHarness.execute("underscores", "create table t_1(a int)", "create table tx1(b int, c int)",
          "create procedure p_1(in a int) select a", "create procedure px1(in b int, in c int) select b");
      // The paths below are source name, then catalog; both are "underscores" here.
      introspect(ServerHarness.mariaDbProperties("underscores", "underscores"));
      TransactionContext t = h.transaction();
      RepositoryConnection repo = t.getRepositoryConnection();
      assertEquals(1, ((Table) repo.getResource(new Path("/shared/underscores/underscores/t_1"), (short) 2)).getNumColumns());
      assertEquals(1, ((Procedure) repo.getResource(new Path("/shared/underscores/underscores/p_1"), (short) 3)).getNumParameters());
      t.commit();
    } finally {
      // The database is dropped even when an assertion fails, so the next run's create starts
      // clean.
      ServerHarness.execute(null, "drop database if exists underscores");
    }
  }

  /**
   * Re-introspection as the admin API and the REINTROSPECT trigger run it: a table and a procedure
   * that the source dropped are removed and reported, the other kind of child of their schema
   * stays, a new table is added.
   */
  @Test
  public void reintrospectionRemovesWhatTheSourceDropped() throws Exception {
    // Both databases are recreated so each one starts with exactly the objects created below.
    ServerHarness.execute(null, "drop database if exists reint_src_a", "drop database if exists reint_src_b",
        "create database reint_src_a", "create database reint_src_b");
    try {
      ServerHarness.execute("reint_src_a", "create table kept(id int)", "create procedure gone_p() select 1");
      ServerHarness.execute("reint_src_b", "create table loc(id int)", "create procedure kept_p() select 2");
      Map<String, Object> props = ServerHarness.mariaDbProperties("reint", "reint_src_a");
      // The wildcard widens introspection from reint_src_a alone to both catalogs, giving two
      // containers under /shared/reint.
      props.put("catalogPatterns", "reint_src_%");
      introspect(props);
      // After the first introspection, each schema loses one kind of child: reint_src_a its
      // procedure and reint_src_b its table. reint_src_b also gains a new table.
      ServerHarness.execute("reint_src_a", "drop procedure gone_p");
      ServerHarness.execute("reint_src_b", "drop table loc", "create table added(id int)");

      TransactionContext t = h.transaction();
      long task = DataSourceApi.scheduleReintrospectResourcesTask(t, new Path("/shared/reint"), false, true, false, null);
      // The full report is read from the finished task before the transaction commits.
      String report = DataSourceApi.introspectResourcesResult(task, true, null).getStatus().getFullReport(false);
      t.commit();
      // Report lines take the form "REMOVE: catalog/name [n]", where n is the same type code later
      // passed to getResource for that resource. The absence of "kept" shows that neither kept nor
      // kept_p, both unchanged, is reported.
      assertTrue(report.contains("REMOVE: reint_src_b/loc [2]") && report.contains("REMOVE: reint_src_a/gone_p [3]")
          && report.contains("ADD: reint_src_b/added [2]") && !report.contains("kept"), report);

      t = h.transaction();
      RepositoryConnection repo = t.getRepositoryConnection();
      // The report goes with each check, so a failure shows what re-introspection did.
      assertNull(repo.getResource(new Path("/shared/reint/reint_src_b/loc"), (short) 2), report);
      assertNull(repo.getResource(new Path("/shared/reint/reint_src_a/gone_p"), (short) 3), report);
      assertNotNull(repo.getResource(new Path("/shared/reint/reint_src_b/kept_p"), (short) 3), report);
      assertNotNull(repo.getResource(new Path("/shared/reint/reint_src_a/kept"), (short) 2), report);
      assertNotNull(repo.getResource(new Path("/shared/reint/reint_src_b/added"), (short) 2), report);
      t.commit();
    } finally {
      ServerHarness.execute(null, "drop database if exists reint_src_a", "drop database if exists reint_src_b");
    }
  }

  /**
   * Comparing a procedure with its introspected form drops the parameters the source no longer has
   * and keeps the one a user added after them.
   */
  @Test
  public void comparingAProcedureKeepsAParameterAUserAdded() throws Exception {
    ServerHarness.execute(null, "drop database if exists user_param", "create database user_param");
    try {
      // p starts with parameters a and b, and q with a, b and c.
      ServerHarness.execute("user_param", "create procedure p(in a int, in b int) select a",
          "create procedure q(in a int, in b int, in c int) select a");
      introspect(ServerHarness.mariaDbProperties("user_param", "user_param"));
      Path path = new Path("/shared/user_param/user_param/p");
      TransactionContext t = h.transaction();
      Procedure p = (Procedure) t.getWritableRepositoryConnection().getResource(path, (short) 3);
      Parameter a = p.getParameter(0);
      // Growing p from 2 to 3 parameters opens slot 2. The lines below fill it as the user's
      // parameter c, copying a's type and direction.
      p.setNumParameters(3);
      Parameter added = p.getParameter(2);
      // c carries Customized=metadata.added, which b lacks. The expected result keeps c and drops
      // b.
      added.setAttribute("Customized", "metadata.added");
      added.setName("c");
      added.setDataType(a.getDataType());
      added.setDirection(a.getDirection());

      // The introspected form is built by hand with only parameter a, as if the source had dropped
      // b.
      IntroProcedure source = new IntroProcedure(new Path("user_param/p"), (short) 3, (short) 0, new HashMap<String, Attribute>());
      source.addParameter(new IntroParameter("a", a.getDataType(), a.getDirection(), a.getNullable()));
      source.setCurrParamNdx(1);
      // The comparison is called by name through the harness with a fresh message list and updates
      // p in place.
      ServerHarness.invoke(IntrospectionCompareAndUpdater.class, new IntrospectionCompareAndUpdater(new IntrospectionDriver(null), null),
          "compareAndUpdateProcedureParameters", p, source, new ArrayList<MessageEntry>());
      List<String> names = new ArrayList<String>();
      for (int i = 0; i < p.getNumParameters(); i++) {
        names.add(p.getParameter(i).getName());
      }
      t.commit();
      // b is gone, and c moves from index 2 to index 1.
      assertEquals(List.of("a", "c"), names);

      // re-introspection of a procedure that lost two parameters, with the user's one after them
      t = h.transaction();
      Procedure q = (Procedure) t.getWritableRepositoryConnection().getResource(new Path("/shared/user_param/user_param/q"), (short) 3);
      // q grows from 3 to 4 parameters, and the user's d lands at index 3, after a, b and c.
      q.setNumParameters(4);
      added = q.getParameter(3);
      added.setAttribute("Customized", "metadata.added");
      added.setName("d");
      added.setDataType(q.getParameter(0).getDataType());
      added.setDirection(q.getParameter(0).getDirection());
      // This is committed before the source changes, so re-introspection compares against the
      // stored d.
      t.commit();
      // Recreating q with only a removes b and c at the source.
      ServerHarness.execute("user_param", "drop procedure q", "create procedure q(in a int) select a");
      t = h.transaction();
      DataSourceApi.introspectResourcesResult(DataSourceApi.scheduleReintrospectResourcesTask(t, new Path("/shared/user_param"),
          false, true, false, null), true, null);
      t.commit();
      t = h.transaction();
      q = (Procedure) t.getRepositoryConnection().getResource(new Path("/shared/user_param/user_param/q"), (short) 3);
      names.clear();
      for (int i = 0; i < q.getNumParameters(); i++) {
        names.add(q.getParameter(i).getName());
      }
      t.commit();
      // Both dropped source parameters are removed, while the user's d stays right after a.
      assertEquals(List.of("a", "d"), names);
    } finally {
      ServerHarness.execute(null, "drop database if exists user_param");
    }
  }

  /** Listing all that a data source offers caches every id listed, and the next listing reads them back. */
  @Test
  public void aWholeListingOfIntrospectableIdsIsCached() throws Exception {
    // The source is introspected first so the handler has a stored data source to list.
    introspect(props("idcache", false, ""));
    TransactionContext t = h.transaction();
    RepositoryConnection repo = t.getWritableRepositoryConnection();
    IntrospectionHandler handler = DataSourceApi.getIntrospectionHandler(repo, new Path("/shared/idcache"), 1);
    LinkedBlockingQueue<LinkableResourceId> ids = new LinkedBlockingQueue<LinkableResourceId>();
    // The first listing fills ids with everything the source offers.
    DataSourceApi.internalGetIntrospectableResourceIds(repo, handler, null, null, true, ids, false);
    // The cached count must equal the number of ids just listed.
    assertEquals(Integer.valueOf(ids.size()), handler.getIntrospectableResourceIdCount(repo));
    LinkedBlockingQueue<LinkableResourceId> cached = new LinkedBlockingQueue<LinkableResourceId>();
    DataSourceApi.internalGetIntrospectableResourceIds(repo, handler, null, null, true, cached, false);
    // Comparing as sets checks the two listings without regard to order.
    assertEquals(new HashSet<Object>(ids), new HashSet<Object>(cached));
    t.commit();
  }
}
