/*
 * Starts one server shared by all tests, with a source database and a storage database registered
 * as data sources, and with cache status and tracking tables set on the storage one. Each test
 * creates a view or procedure, creates its cache table and enables caching through the helpers. It
 * then reads through the server with query, whose result joins fields with commas and ends each
 * row with a semicolon. Because the harness h is static, every test depends on the setup done in
 * start.
 */
package com.telrator.server.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.ResourceCacheConfigInfo;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.console.ConsoleManager;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Table;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;
import com.telrator.test.ServerHarness;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Result caching in a MariaDB storage data source: a view's and a procedure's rows stored in
 * their cache tables and read back from them, refreshed on demand and on schedule, expired.
 */
public class CacheJobTest {
  /**
   * Set once by start and used by every helper.
   */
  static ServerHarness h;

  /**
   * Connection properties for a data source over the named database, as the harness builds them.
   */
  static Map<String, Object> mysql(String name, String db) {
    return ServerHarness.mariaDbProperties(name, db);
  }

  /** Two data sources, the storage one with its status and tracking tables, as an administrator sets them up. */
  @BeforeAll
  static void start() throws Exception {
    // Both databases are dropped and recreated, so each run starts with only the rows inserted
    // next: pen at 1.50 and ink at 7.25.
    ServerHarness.execute(null, "drop database if exists cache_src", "create database cache_src",
        "drop database if exists cache_store", "create database cache_store");
    ServerHarness.execute("cache_src", "create table items(id int primary key, name varchar(40), price decimal(8,2))",
        "insert into items values (1, 'pen', 1.50), (2, 'ink', 7.25)");
    ServerHarness.execute("cache_store", "create table other(id int)");
    h = ServerHarness.start("cache_repo");
    h.moveToLevel(10);
    TransactionContext t = h.transaction();
    // The shared container is fetched writable so both data sources can be introspected into it,
    // each committed on its own before the outer transaction commits.
    Container shared = (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1);
    h.introspectDataSource(t, shared, mysql("src", "cache_src")).commit();
    h.introspectDataSource(t, shared, mysql("store", "cache_store")).commit();
    t.commit();
    h.cacheDataSourcesOnEveryConnection();
    // Status and tracking tables are each created in their own committed transaction, as csstatus
    // and cstracking in the storage database.
    for (String table : new String[] {"status", "tracking"}) {
      t = h.transaction();
      CacheApi.createDSTable(t, "/shared/store", "/shared/store/cache_store/cs" + table, table, true, true);
      t.commit();
    }
    t = h.transaction();
    // The storage data source then names those two tables by attribute; the refresh and expiry
    // checks below read and write that status.
    Metadata store = t.getWritableRepositoryConnection().getResource(new Path("/shared/store"), (short) 8);
    store.setAttribute("cacheStatusTable", "/shared/store/cache_store/csstatus");
    store.setAttribute("cacheTrackingTable", "/shared/store/cache_store/cstracking");
    t.commit();
  }

  static String query(String sql) {
    return h.query(sql);
  }

  /** Creates the cache table of the resource's output, then caches the resource in it. */
  static void cache(Path path, short type, String output, String table) {
    // Maps the resource's output name to its cache table path in the storage database; the same
    // map drives table creation and the cache configuration.
    Map<String, String> targets = new HashMap<String, String>();
    targets.put(output, "/shared/store/cache_store/" + table);
    TransactionContext t = h.transaction();
    Metadata resource = t.getRepositoryConnection().getResource(path, type);
    // A type of 2 is read as a Table and its row type is used; any other type is cast to a
    // Procedure and its signature is used.
    RecordDataType signature = type == 2 ? ((Table) resource).getTableDataType() : ((Procedure) resource).getSignatureDataType();
    // Table creation commits in its own transaction before caching is configured, so the
    // configuration refers to a table that already exists.
    CacheApi.createTargetTables(t, "/shared/store", targets, signature, null, "DATA_SOURCE", path, null, false, true);
    t.commit();
    ResourceCacheConfigInfo info = new ResourceCacheConfigInfo();
    info.setConfigured(true);
    info.setEnabled(true);
    info.setStorageMode("DATA_SOURCE");
    info.setStorageSourcePath("/shared/store");
    info.setDatabaseStorageMap(targets);
    configure(path, type, info);
  }

  /** Configures the cache and waits, as a reload of its status does, until the cache manager has taken it in. */
  static void configure(Path path, short type, ResourceCacheConfigInfo info) {
    TransactionContext t = h.transaction();
    // The configuration is committed first, so the status load in the second transaction reads the
    // committed settings.
    CacheApi.updateResourceCacheConfigInfo(t, path, type, info);
    t.commit();
    t = h.transaction();
    CacheApi.loadCacheStatus(t.getRepositoryConnection(), path, type);
    t.commit();
  }

  static void refresh(Path path, short type) {
    TransactionContext t = h.transaction();
    // Each refresh commits on its own, so the next query sees the new load.
    CacheApi.refreshResourceCache(t, path, type, true, 100L);
    t.commit();
  }

  static void price(String price) throws Exception {
    // Changes only the source row with id 1; cached reads keep the old price until a refresh or an
    // expiry brings it in.
    ServerHarness.execute("cache_src", "update items set price = " + price + " where id = 1");
  }

  @Test
  public void cachedViewIsStoredReadRefreshedAndExpires() throws Exception {
    Path view = new Path("/shared/v_items");
    TransactionContext t = h.transaction();
    // Creates the view under /shared and sets its SQL over the source table, committed before
    // caching is set up.
    CreateResourceApi.createResource(t, view.getParentPath(), (short) 2, (short) -121, view.getName(), null, true);
    UpdateResourceApi.updateQuery(t, view, "SELECT id, name, price FROM /shared/src/cache_src/items", null, null,
        Boolean.FALSE, null, null, null, null);
    t.commit();
    cache(view, (short) 2, "result", "c_items");
    String read = "SELECT id, name, price FROM /shared/v_items";

    refresh(view, (short) 2);
    // The key is read from the first cached row so the next check can expect it on both rows; the
    // result's trailing semicolon is stripped.
    String key = query("SELECT cachekey FROM /shared/store/cache_store/c_items WHERE id = 1").replace(";", "");
    assertEquals(key + ",1,pen,1.50;" + key + ",2,ink,7.25;", query("SELECT cachekey, id, name, price FROM /shared/store/cache_store/c_items"));
    price("2.00");
    // The read still shows 1.50 after the source changed to 2.00, so it comes from the cache
    // table.
    assertEquals("1,pen,1.50;2,ink,7.25;", query(read));
    // the status table keeps times to the second: a refresh within the second of the last load reuses it
    Thread.sleep(1100);
    refresh(view, (short) 2);
    assertEquals("1,pen,2.00;2,ink,7.25;", query(read));

    ResourceCacheConfigInfo expiry = new ResourceCacheConfigInfo();
    expiry.setExpirationPeriod(1000L);
    // After sleeping 1500 ms, past the 1000 ms period, the read returns 3.00 without an explicit
    // refresh.
    configure(view, (short) 2, expiry);
    price("3.00");
    Thread.sleep(1500);
    assertEquals("1,pen,3.00;2,ink,7.25;", query(read));

    // every second by the trigger timer, which starts a minute after the trigger module
    ResourceCacheConfigInfo schedule = new ResourceCacheConfigInfo();
    // Expiry is set to zero here, leaving the scheduled refresh to load 4.00.
    schedule.setExpirationPeriod(0L);
    schedule.setRefreshMode("SCHEDULED");
    schedule.setRefreshScheduleMode("INTERVAL");
    schedule.setRefreshScheduleInterval(1);
    schedule.setStartTime(new Date());
    configure(view, (short) 2, schedule);
    price("4.00");
    // Polls once a second for up to 90 tries, which covers the one-minute delay before the trigger
    // timer starts.
    for (int i = 0; i < 90 && !query(read).contains("4.00"); i++) {
      Thread.sleep(1000);
    }
    assertEquals("1,pen,4.00;2,ink,7.25;", query(read));
  }

  @Test
  public void cachedProcedureIsReadFromItsCacheTable() throws Exception {
    Path proc = new Path("/shared/p_items");
    TransactionContext t = h.transaction();
    // Creates a procedure whose script opens a cursor over the source row with id 2 only.
    CreateResourceApi.createResource(t, proc.getParentPath(), (short) 3, (short) -115, proc.getName(), null, true);
    UpdateResourceApi.updateSqlScript(t, proc, "PROCEDURE p_items(OUT result CURSOR(id INTEGER, name VARCHAR(40),"
        + " price DECIMAL(8,2))) BEGIN OPEN result FOR SELECT id, name, price FROM /shared/src/cache_src/items WHERE id = 2; END",
        null, null, Boolean.FALSE, null, null, null);
    t.commit();
    cache(proc, (short) 3, "result", "c_p_items");
    // called from another request (a function, a hook), the cached procedure's request is registered as running
    t = h.transaction();
    // The request is built without an auth check; it must appear among the active requests and is
    // closed before its transaction commits.
    ProcedureRequest r = RequestManager.Provider.getInstance().createProcedureRequestNoAuthCheck(null, t, Integer.MIN_VALUE, proc,
        (Procedure) t.getRepositoryConnection().getResource(proc, (short) 3));
    assertTrue(RequestManager.Provider.getInstance().getActiveRequests().contains(r));
    r.close(4);
    t.commit();
    refresh(proc, (short) 3);
    // The source name changes to gel after the refresh, yet both the call and the cache table
    // still return ink.
    ServerHarness.execute("cache_src", "update items set name = 'gel' where id = 2");
    assertEquals("2,ink,7.25;", query("SELECT id, name, price FROM /shared/p_items()"));
    assertEquals("ink;", query("SELECT name FROM /shared/store/cache_store/c_p_items"));
  }

  @Test
  public void cacheConsoleCountsTheStorageOfAProcedureWithTwoVariantsOnce() throws Exception {
    Path proc = new Path("/shared/p_item");
    TransactionContext t = h.transaction();
    CreateResourceApi.createResource(t, proc.getParentPath(), (short) 3, (short) -115, proc.getName(), null, true);
    UpdateResourceApi.updateSqlScript(t, proc, "PROCEDURE p_item(IN i INTEGER, OUT result CURSOR(id INTEGER, name VARCHAR(40)))"
        + " BEGIN OPEN result FOR SELECT id, name FROM /shared/src/cache_src/items WHERE id = i; END",
        null, null, Boolean.FALSE, null, null, null);
    t.commit();
    cache(proc, (short) 3, "result", "c_p_item");
    // Two calls with different inputs load two variants of the same procedure into one cache
    // table.
    query("SELECT id FROM /shared/p_item(1)");
    query("SELECT id FROM /shared/p_item(2)");
    RepositoryConnection c = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
    // The console with id 3 is cast to the cache console.
    CacheConsoleData ccd = ((CacheConsole) ConsoleManager.getInstance().getConsole(3)).getCacheConsoleData(c);
    c.close(false);
    long rows = 0;
    // Sums each row's storage, treating negative values as zero; the console's total must equal
    // this sum, so storage shared by the two variants is counted once.
    for (CacheConsoleRow row : ccd.rows) {
      rows += Math.max(0L, row.getStorageUsed());
    }
    assertTrue(rows > 0);
    assertEquals(rows, ccd.storageUsed());
  }
}
