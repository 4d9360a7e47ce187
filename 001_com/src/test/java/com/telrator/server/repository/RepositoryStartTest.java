package com.telrator.server.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.config.NewConfig;
import com.telrator.common.pool.PoolManager;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.config.NewServerConfig;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.internal.JdbcRepository;
import com.telrator.server.request.DefaultRequestManager;
import com.telrator.server.security.services.ServerIdentityService;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start's level 2: the repository schema built in the local MariaDB from apps/server/repository. */
public class RepositoryStartTest {

  private static final String DB = "repository_start_test";

  @TempDir
  Path conf;

  private static void dropDatabase() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
         Statement s = c.createStatement()) {
      s.execute("drop database if exists " + DB);
    }
  }

  @Test
  public void startBuildsTheSchemaWithTheBuiltInDomainsAndCommits() throws Exception {
    dropDatabase(); // a run killed before its clean-up leaves the database behind
    File values = new File(conf.toFile(), NewConfig.VALUES_FILE);
    values.getParentFile().mkdirs();
    try (FileWriter w = new FileWriter(values)) {
      w.write("/server/config/database/databaseHost = 127.0.0.1\n/server/config/database/databaseName = " + DB + "\n");
    }
    IdentityService.Provider.register(new ServerIdentityService());
    ModuleManager moduleManager = new ModuleManager();
    NewConfig.init(new NewServerConfig(moduleManager), true, conf.toString(), new File("").getAbsolutePath());
    try {
      // what RequestModule and RepositoryModule do at level 2, without the hard exit on failure
      DefaultRequestManager.init();
      DefaultRepositoryManager manager = DefaultRepositoryManager.getInstance();
      manager.init(moduleManager);
      assertTrue(((JdbcRepository) manager.getRepository()).schemaExists());

      RepositoryConnection rw = manager.getReadWriteConnection();
      assertTrue(rw.getResource(1) instanceof Container);
      Domain composite = rw.getDomain("composite");
      assertNotNull(composite);
      assertEquals(-1973, composite.getUser("admin").getId());
      assertNotNull(composite.getGroup("all"));
      assertNotNull(rw.getDomain("dynamic"));
      // as DefaultDomainManager creates an external domain: the category set marks it for the commit
      Domain started = rw.createDomain("started");
      started.setDomainTypeCategory((short) 3);
      int domainId = started.getId();
      // below level 8 only a connection that bypasses the cluster check commits, as the start's own do
      rw.setBypassClusterCheck(true);
      assertTrue(rw.close(true).getCid() > 1);

      RepositoryConnection ro = manager.getReadOnlyConnection();
      assertEquals(domainId, ro.getDomain("started").getId());
      ro.close(false);
      try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + DB, "root", "");
           ResultSet rs = c.createStatement().executeQuery("select count(*) from metadata where name = 'started' and type = 14 and subtype = 3")) {
        assertTrue(rs.next() && rs.getInt(1) == 1);
        // the start rolls back only a commit left in progress: the built-in commit stays committed
        ResultSet commit = c.createStatement().executeQuery("select status from metadata_commits where cid = 1");
        assertTrue(commit.next() && commit.getInt(1) == 2);
      }
    } finally {
      PoolManager.getInstance().destroyPools();
      dropDatabase();
    }
  }
}
