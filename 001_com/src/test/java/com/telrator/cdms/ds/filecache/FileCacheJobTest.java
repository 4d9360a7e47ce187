package com.telrator.cdms.ds.filecache;

import com.telrator.common.config.NewConfig;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.ResourceCacheConfigInfo;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.repository.Container;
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
    ServerHarness.execute(null, "drop database if exists filecache_src", "create database filecache_src");
    ServerHarness.execute("filecache_src", "create table items(id int primary key, name varchar(40), price decimal(8,2))",
        "insert into items values (1, 'pen', 1.50), (2, 'ink', 7.25)");
    h = ServerHarness.start("filecache_repo");
    h.moveToLevel(10);
    TransactionContext t = h.transaction();
    Container shared = (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1);
    h.introspectDataSource(t, shared, ServerHarness.mariaDbProperties("src", "filecache_src")).commit();
    t.commit();
    h.cacheDataSourcesOnEveryConnection();
  }

  static String query(String sql) {
    return h.query(sql);
  }

  static void refresh() {
    TransactionContext t = h.transaction();
    CacheApi.refreshResourceCache(t, new Path("/shared/v_items"), (short) 2, true, 200L);
    t.commit();
  }

  @Test
  public void viewCachedInTheFileCacheIsStoredReadAndRefreshed() throws Exception {
    assertTrue(h.failedSteps.stream().noneMatch(step -> step.startsWith("createCacheDataSource")), h.failedSteps.toString());
    TransactionContext t = h.transaction();
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 2, (short) -121, "v_items", null, true);
    UpdateResourceApi.updateQuery(t, new Path("/shared/v_items"), "SELECT id, name, price FROM /shared/src/filecache_src/items",
        null, null, Boolean.FALSE, null, null, null, null);
    ResourceCacheConfigInfo info = new ResourceCacheConfigInfo();
    info.setConfigured(true);
    info.setEnabled(true);
    CacheApi.updateResourceCacheConfigInfo(t, new Path("/shared/v_items"), (short) 2, info);
    String target = "view" + t.getRepositoryConnection().getResource(new Path("/shared/v_items"), (short) 2).getId();
    t.commit();
    File file = new File(NewConfig.getString("/server/config/files/tempDirectory") + "/cache/" + target, target);

    refresh();
    ServerHarness.execute("filecache_src", "update items set price = 9.99 where id = 1");
    assertEquals("1,pen,1.50;2,ink,7.25;", query("SELECT id, name, price FROM /shared/v_items"));
    assertTrue(Files.readString(file.toPath()).contains("\tpen\t1.50\n"), file.toString());

    Thread.sleep(1100);
    refresh();
    assertEquals("1,pen,9.99;2,ink,7.25;", query("SELECT id, name, price FROM /shared/v_items"));
    assertTrue(Files.readString(file.toPath()).contains("\tpen\t9.99\n"));
  }
}
