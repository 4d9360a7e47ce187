/*
 * Creates a MariaDB database with an items table, starts a repository and introspects the database
 * as the data source src under /shared. Two tests then use the server's cache data source. The
 * first defines a view over items, enables caching with no other setting, and follows its rows
 * into a tab-separated file that each refresh rewrites. The second sends native DDL straight to
 * the cache data source and counts the rows changed by INSERT and DELETE. Both share the harness
 * started once in start(), and refresh and update each commit their own transaction.
 */
package com.telrator.cdms.ds.filecache;

import com.telrator.common.config.NewConfig;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.api.core.ResourceCacheConfigInfo;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.repository.Container;
import com.telrator.server.request.HookManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.test.ServerHarness;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server's own cache data source (/lib/sources/cacheDataSource) as the default storage of a cached view. */
public class FileCacheJobTest {
  static ServerHarness h;

  @BeforeAll
  static void start() throws Exception {
    // The database is recreated on each run so items holds just the two rows inserted next.
    ServerHarness.execute(null, "drop database if exists filecache_src", "create database filecache_src");
    ServerHarness.execute("filecache_src", "create table items(id int primary key, name varchar(40), price decimal(8,2))",
        "insert into items values (1, 'pen', 1.50), (2, 'ink', 7.25)");
    h = ServerHarness.start("filecache_repo");
    h.moveToLevel(10);
    TransactionContext t = h.transaction();
    Container shared = (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1);
    // The data source and then the transaction are committed before any test queries through
    // /shared/src.
    h.introspectDataSource(t, shared, ServerHarness.mariaDbProperties("src", "filecache_src")).commit();
    t.commit();
    h.cacheDataSourcesOnEveryConnection();
  }

  static String query(String sql) {
    return h.query(sql);
  }

  /**
   * Refreshes the cache of v_items in its own committed transaction, so the next query reads the
   * refreshed rows.
   */
  static void refresh() {
    TransactionContext t = h.transaction();
    CacheApi.refreshResourceCache(t, new Path("/shared/v_items"), (short) 2, true, 200L);
    t.commit();
  }

  @Test
  public void viewCachedInTheFileCacheIsStoredReadAndRefreshed() throws Exception {
    // A failed createCacheDataSource step during start would leave no cache data source, so the
    // test stops here first and shows the list of failed steps.
    assertTrue(h.failedSteps.stream().noneMatch(step -> step.startsWith("createCacheDataSource")), h.failedSteps.toString());
    TransactionContext t = h.transaction();
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 2, (short) -121, "v_items", null, true);
    UpdateResourceApi.updateQuery(t, new Path("/shared/v_items"), "SELECT id, name, price FROM /shared/src/filecache_src/items",
        null, null, Boolean.FALSE, null, null, null, null);
    // Only configured and enabled are set, so the view's cache goes to the default storage under
    // test.
    ResourceCacheConfigInfo info = new ResourceCacheConfigInfo();
    info.setConfigured(true);
    info.setEnabled(true);
    CacheApi.updateResourceCacheConfigInfo(t, new Path("/shared/v_items"), (short) 2, info);
    // The cache target is "view" plus the resource id. For id 42 it is view42, and the file is
    // <tempDirectory>/cache/view42/view42.
    String target = "view" + t.getRepositoryConnection().getResource(new Path("/shared/v_items"), (short) 2).getId();
    t.commit();
    File file = new File(NewConfig.getString("/server/config/files/tempDirectory") + "/cache/" + target, target);

    refresh();
    // The source changes after the refresh, so a query that still shows 1.50 proves the rows come
    // from the cache, not the source.
    ServerHarness.execute("filecache_src", "update items set price = 9.99 where id = 1");
    assertEquals("1,pen,1.50;2,ink,7.25;", query("SELECT id, name, price FROM /shared/v_items"));
    // Rows are written with tabs between values and a newline after each row.
    assertTrue(Files.readString(file.toPath()).contains("\tpen\t1.50\n"), file.toString());

    Thread.sleep(1100);
    refresh();
    // After the second refresh, both the query and the file carry the new price 9.99.
    assertEquals("1,pen,9.99;2,ink,7.25;", query("SELECT id, name, price FROM /shared/v_items"));
    assertTrue(Files.readString(file.toPath()).contains("\tpen\t9.99\n"));
  }

  /** Native DDL on the cache data source replaces a table; DELETE with an IN list over a NULL, then with no WHERE. */
  @Test
  public void tableReplacedAndItsRowsDeleted() throws Exception {
    // The second statement replaces fc_rows with a one-column table. Each statement runs as a
    // native request on the cache data source in its own transaction.
    for (String ddl : new String[] {"CREATE TABLE fc_rows (id INTEGER, name VARCHAR(10))", "CREATE OR REPLACE TABLE fc_rows (id INTEGER)"}) {
      TransactionContext t = h.transaction();
      int ds = t.getRepositoryConnection().getResource(NamespaceConstants.PATH_CACHE_DATASOURCE, (short) 8).getId();
      HookManager.Provider.getInstance().createSqlRequest(null, 0, t, ds, ddl).execute();
      t.commit();
    }
    String table = NamespaceConstants.PATH_CACHE_DATASOURCE + "/fc_rows";
    // Two one-value rows are inserted, one of them NULL.
    assertEquals("n=2", update("INSERT INTO " + table + " VALUES (1), (NULL)"));
    // Only the row holding 1 is deleted. NULL IN (1, 2) is unknown in SQL rather than true, so the
    // NULL row stays.
    assertEquals("n=1", update("DELETE FROM " + table + " WHERE id IN (1, 2)"));
    // With no WHERE, the remaining NULL row goes, so one row is affected and the table ends empty.
    assertEquals("n=1", update("DELETE FROM " + table));
    assertEquals("", query("SELECT id FROM " + table));
  }

  /**
   * Runs one statement in its own committed transaction and reports the request's affected-row
   * count, for example "n=2".
   */
  static String update(String sql) {
    TransactionContext t = h.transaction();
    SqlRequest r = (SqlRequest) ExecuteApi.executeSql(null, t, null, sql, null, null, false, true, false, null, null).getRequest();
    t.commit();
    return "n=" + r.getNumRowsAffected();
  }
}
