package com.telrator.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.api.ApiException;
import com.telrator.common.config.NewConfig;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.api.core.UserApi;
import com.telrator.server.cluster.ClusterDefinition;
import com.telrator.server.cluster.ClusterException;
import com.telrator.server.qe.stats.CardinalityCache;
import com.telrator.server.qe.stats.CardinalityCacheKey;
import com.telrator.server.qe.stats.StatisticsManager;
import com.telrator.server.repository.ClusterMember;
import com.telrator.server.repository.Container;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.test.ServerHarness;

import com.telrator.common.security.EncryptionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Base64;
import java.util.TreeSet;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * Two servers, each in a JVM of its own with its own ports and repository database, form a
 * cluster behind the cluster licence check: this one creates it, the second ({@link #main}, told
 * what to do on its standard input) joins and gets what the cluster holds; this one, the lower
 * server ID, is the primary; a change committed on either is seen on the other, a repair brings the
 * second back up to date, statistics gathered here reach it, and a removal takes it out.
 */
public class ClusterJobTest {

  @Test
  public void twoServersFormAClusterThatReplicatesRepairsAndRemoves() throws Exception {
    int port = start("cluster_a_repo");
    NewClusterNode node = (NewClusterNode) ServerHarness.start("cluster_a_repo").moduleManager.getClusterManager().getServerNode();
    // the cluster licence stays in force: the stand-in refuses it, and the API says so
    assertEquals(9901403, assertThrows(ApiException.class, () -> ServerApi.getClusterConfig(adminTransaction())).getCode());
    assertEquals(9902077, assertThrows(ApiException.class, () -> ServerApi.createCluster(adminTransaction(), "cluster")).getCode());
    // behind it, no cluster is made while CMS runs
    NewConfig.setBoolean("/cms/central/started", true, null);
    assertEquals(2900044, assertThrows(ClusterException.class,
        () -> ServerHarness.invoke(NewClusterNode.class, node, "create", "cluster")).getCode());
    NewConfig.setBoolean("/cms/central/started", false, null);
    ServerHarness.invoke(NewClusterNode.class, node, "create", "cluster");
    // the user the second server joins as, with the right to modify the cluster
    TransactionContext t = adminTransaction();
    UserApi.createUser(t, "joiner", "composite", "joinerpw", 169, null);
    t.commit();
    commitFolder("folder_zero");

    Process second = ServerHarness.startJvm(ClusterJobTest.class, "cluster_b_repo", Integer.toString(port),
        new File(ServerHarness.start("cluster_a_repo").confDir, "conf/server/encryption.key").getPath());
    BufferedReader in = new BufferedReader(new InputStreamReader(second.getInputStream()));
    PrintWriter out = new PrintWriter(second.getOutputStream(), true);
    try {
      int secondPort = Integer.parseInt(answer(in));
      String both = "cluster " + new TreeSet<String>(java.util.Arrays.asList("localhost:" + port, "localhost:" + secondPort));
      assertEquals(both, describe(ServerApi.getClusterConfig(adminTransaction())));
      assertEquals(both + " primary=false", ask(in, out, "config"));
      assertTrue(node.isPrimary());

      // the join brought what the cluster held, and each commit after it follows
      assertEquals("true", ask(in, out, "has /shared/folder_zero"));
      commitFolder("folder_one");
      assertEquals("true", ask(in, out, "has /shared/folder_one"));

      // the second server away: it misses a change, and the repair brings it
      ask(in, out, "noconnect");
      commitFolder("folder_two");
      assertEquals("false", ask(in, out, "has /shared/folder_two"));
      ask(in, out, "repair");
      assertEquals("true", ask(in, out, "has /shared/folder_two"));
      // a commit on the second server takes the primary's lock and comes here
      ask(in, out, "commit folder_three");
      assertNotNull(adminTransaction().getRepositoryConnection().getResource(new Path("/shared/folder_three"), (short) 1));

      // a table's statistics gathered here reach the second server's CardinalityCache
      ServerHarness.execute(null, "drop database if exists cluster_src", "create database cluster_src");
      ServerHarness.execute("cluster_src", "create table items(id int)", "insert into items values (1), (2), (3)");
      t = adminTransaction();
      ServerHarness.start("cluster_a_repo").introspectDataSource(t, (Container) t.getWritableRepositoryConnection()
          .getResource(new Path("/shared"), (short) 1), ServerHarness.mariaDbProperties("src", "cluster_src")).commit();
      t.commit();
      ServerHarness.start("cluster_a_repo").cacheDataSourcesOnEveryConnection();
      StatisticsManager.gather(adminTransaction().getRepositoryConnection().getResource(new Path("/shared/src/cluster_src/items"), (short) 2), true);
      assertEquals("3", ask(in, out, "rows /shared/src/cluster_src/items"));

      // nor is a member removed while CMS runs, which the API tells as such
      NewConfig.setBoolean("/cms/central/started", true, null);
      assertEquals(9901554, assertThrows(ApiException.class,
          () -> ServerApi.removeFromCluster(adminTransaction(), "localhost", secondPort)).getCode());
      NewConfig.setBoolean("/cms/central/started", false, null);
      ServerApi.removeFromCluster(adminTransaction(), "localhost", secondPort);
      assertEquals("cluster [localhost:" + port + "]", describe(ServerApi.getClusterConfig(adminTransaction())));
      assertEquals("none primary=true", ask(in, out, "config"));
    } finally {
      out.println("exit");
      second.waitFor();
    }
  }

  /**
   * The second server: starts, joins the cluster of the server at base port {@code args[1]} and then
   * does what its input says. The members of a cluster share the server key {@code args[2]} (the
   * users' passwords travel encrypted).
   */
  public static void main(String[] args) throws Exception {
    try {
      ServerHarness.field(EncryptionManager.class, "serverKey").set(null, new SecretKeySpec(
          Base64.getDecoder().decode(new String(Files.readAllBytes(new File(args[2]).toPath())).trim()), "AES"));
      int port = start(args[0]);
      NewClusterNode node = (NewClusterNode) ServerHarness.start(args[0]).moduleManager.getClusterManager().getServerNode();
      ServerHarness.invoke(NewClusterNode.class, node, "join", "localhost", Integer.parseInt(args[1]), "joiner", "joinerpw", "composite");
      System.out.println("= " + port);
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line = in.readLine(); line != null && !line.equals("exit"); line = in.readLine()) {
        String result = "ok";
        if (line.startsWith("has ")) {
          result = "" + (adminTransaction().getRepositoryConnection().getResource(new Path(line.substring(4)), (short) 1) != null);
        } else if (line.startsWith("rows ")) {
          result = "" + CardinalityCache.getInstance(null).get(new CardinalityCacheKey(
              adminTransaction().getRepositoryConnection().getResource(new Path(line.substring(5)), (short) 2).getId()));
        } else if (line.equals("config")) {
          result = (node.getClusterDefinition() == null ? "none" : describe(node.getClusterDefinition())) + " primary=" + node.isPrimary();
        } else if (line.startsWith("commit ")) {
          commitFolder(line.substring(7));
        } else if (line.equals("noconnect")) {
          node.setNoConnect(true, "test");
        } else if (line.equals("repair")) {
          ServerApi.repairCluster(adminTransaction(), 0, null, 0, null, null, null);
        }
        System.out.println("= " + result);
      }
    } catch (Throwable e) {
      e.printStackTrace(System.out);
      System.exit(1);
    }
    System.exit(0);
  }

  /** The server of this JVM on its repository database, at a base port whose next port (its JDBC port) is free too. */
  private static int start(String database) throws Exception {
    int port;
    do {
      port = ServerHarness.freePort();
    } while (!free(port + 1));
    ServerHarness.start(database, "/server/config/database/databaseCatalog = " + database,
        "/server/webservices/communications/http/port = " + port, "/server/jdbc/communications/port = " + (port + 1),
        "/server/config/debug/disableSSL = true").moveToLevel(8);
    return port;
  }

  private static boolean free(int port) {
    try (java.net.ServerSocket s = new java.net.ServerSocket(port)) {
      return true;
    } catch (java.io.IOException e) {
      return false;
    }
  }

  private static String ask(BufferedReader in, PrintWriter out, String command) throws Exception {
    out.println(command);
    return answer(in);
  }

  /** The second server's answer: its next line that starts with "= " (its log lines pass). */
  private static String answer(BufferedReader in) throws Exception {
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      if (line.startsWith("= ")) {
        return line.substring(2);
      }
      System.out.println("second: " + line);
    }
    throw new IllegalStateException("the second server ended");
  }

  /** The cluster's name and its members' hosts and base ports, as getClusterConfig reports them. */
  private static String describe(ClusterDefinition def) {
    TreeSet<String> members = new TreeSet<String>();
    for (ClusterMember m : def.getClusterMembers()) {
      members.add(m.getHostName() + ":" + com.telrator.server.cluster.ClusterManager.getBasePort(m.getJdbcPort()));
    }
    return def.getDisplayName() + " " + members;
  }

  private static void commitFolder(String name) {
    TransactionContext t = adminTransaction();
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 1, (short) -10, name, null, false);
    t.commit();
  }

  private static TransactionContext adminTransaction() {
    Session s = SessionManager.Provider.getInstance().createAdminSession();
    IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(s));
    return CisSessionHelper.getTransactionContext(s);
  }
}
