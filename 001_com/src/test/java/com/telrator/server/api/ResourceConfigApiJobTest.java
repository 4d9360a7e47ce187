/*
 * Sets up a MariaDB schema with two tables and its own login, starts a server on its own
 * repository, then drives one admin session through the resource operations in a fixed order. The
 * order is: create a data source, introspect it through the harness, toggle a child table's
 * introspect state, then set statistics and cache configuration on a table and a view. Each
 * operation is invoked by wrapping a body in a root element named after the operation, and each
 * reply is checked by substring or regex matching on its XML. All steps share the static harness
 * and the repository state left by earlier steps, so the child listing and the table statistics
 * depend on the introspection having committed first.
 */
package com.telrator.server.api;

import static com.telrator.server.api.AdminApiJobTest.RESOURCE;
import static com.telrator.server.api.AdminApiJobTest.admin;
import static com.telrator.server.api.AdminApiJobTest.attr;
import static com.telrator.server.api.AdminApiJobTest.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.cdms.datasource.util.CryptoUtil;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.security.EncryptedString;
import com.telrator.server.api.ws.resource.CreateDataSourceOperation;
import com.telrator.server.api.ws.resource.CreateResourceOperation;
import com.telrator.server.api.ws.resource.GetCachedResourceStatisticsConfig;
import com.telrator.server.api.ws.resource.GetDataSourceChildResourcesOperation;
import com.telrator.server.api.ws.resource.GetResourceCacheConfigOperation;
import com.telrator.server.api.ws.resource.GetResourceStatisticsConfigOperation;
import com.telrator.server.api.ws.resource.UpdateCachedResourceStatisticsConfigOperation;
import com.telrator.server.api.ws.resource.UpdateDataSourceChildInfosOperation;
import com.telrator.server.api.ws.resource.UpdateDataSourceOperation;
import com.telrator.server.api.ws.resource.UpdateDataSourceStatisticsConfigOperation;
import com.telrator.server.api.ws.resource.UpdateResourceCacheConfigOperation;
import com.telrator.server.api.ws.resource.UpdateResourceStatisticsConfigOperation;
import com.telrator.server.repository.Container;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;
import com.telrator.test.ServerHarness;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Caching, statistics, introspection and data sources through the admin API's resource operations. */
public class ResourceConfigApiJobTest {

  /**
   * Set once in start and read by password and the test, so no helper that opens a transaction
   * works before start has run.
   */
  static ServerHarness h;

  /** A MariaDB database read by a user with a password. */
  @BeforeAll
  static void start() throws Exception {
    // The first batch runs with no database selected and drops the schema and user before
    // recreating them, so repeated runs begin from the same state; the grant covers only the
    // schema the data source reads.
    ServerHarness.execute(null, "drop database if exists resource_config_src", "create database resource_config_src",
        "drop user if exists 'config_user'@'%'", "create user 'config_user'@'%' identified by 'config_pw'",
        "grant all on resource_config_src.* to 'config_user'@'%'");
    // The single row 'pen' is what the query check reads back later; extra stays empty and serves
    // only as the child whose introspect state is toggled.
    ServerHarness.execute("resource_config_src", "create table items(id int primary key, name varchar(40))",
        "create table extra(id int)", "insert into items values (1, 'pen')");
    h = ServerHarness.start("resource_config_repo");
    h.moveToLevel(10);
    h.cacheDataSourcesOnEveryConnection();
  }

  /**
   * Builds "<name RESOURCE>body</name>", so RESOURCE is placed verbatim inside the start tag and
   * has to be valid attribute text there; returns the reply from invoke unchanged.
   */
  static String call(Session s, ApiOperation op, String name, String body) throws Exception {
    return invoke(s, op, "<" + name + " " + RESOURCE + ">" + body + "</" + name + ">");
  }

  /** The introspect state of each child of the catalog, as getDataSourceChildResources writes it. */
  static String children(Session s) throws Exception {
    // Group 1 captures a child's name and group 2 its introspectState, but only for TABLE children
    // whose elements come in exactly this order with nothing between them; any child that does not
    // match is skipped, and the result is then shorter.
    Matcher m = Pattern.compile("<resource:name>(\\w+)</resource:name><resource:path>[^<]*</resource:path>"
        + "<resource:type>TABLE</resource:type><resource:subtype>\\w+</resource:subtype><resource:introspectState>(\\w+)<")
        .matcher(call(s, new GetDataSourceChildResourcesOperation(), "getDataSourceChildResources",
            "<path>/shared/ds</path><dsPath>/resource_config_src</dsPath><detail>SIMPLE</detail>"));
    // Each match is written as "name=STATE " with a trailing space, in reply order, so the two
    // tables give "extra=SELF_AND_CHILDREN items=SELF_AND_CHILDREN "; if nothing matches, the
    // result is the empty string.
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      sb.append(m.group(1)).append('=').append(m.group(2)).append(' ');
    }
    return sb.toString();
  }

  /**
   * Reads the stored password attribute straight from the repository rather than through the API,
   * so the caller sees the value as persisted; the cast fails if the attribute is not a String.
   */
  static String password(String path) {
    TransactionContext t = h.transaction();
    String stored = (String) t.getRepositoryConnection().getResource(new Path(path), (short) 8).getAttribute("password");
    t.commit();
    return stored;
  }

  @Test
  public void cachingAndStatisticsAreConfiguredThroughTheAdminApi() throws Exception {
    // One admin session serves every operation call in this test.
    Session s = admin();
    // a password sent as PASSWORD_STRING passes the attribute check; the licence check stops the create
    String created = call(s, new CreateDataSourceOperation(), "createDataSource", "<path>/shared</path><name>ds</name>"
        + "<detail>SIMPLE</detail><dataSourceType>MySQL 5.0</dataSourceType><attributes>"
        + attr("urlIP", "STRING", "127.0.0.1") + attr("urlPort", "INTEGER", "3306") + attr("urlDatabaseName", "STRING", "resource_config_src")
        + attr("login", "STRING", "config_user") + attr("password", "PASSWORD_STRING", "config_pw") + "</attributes>");
    // On failure the whole reply is shown, so the code that is actually returned can be seen.
    assertTrue(created.contains("datasrc-3910003"), created);
    // behind it, the encrypted string the attribute coder reads is stored encrypted and connects
    TransactionContext t = h.transaction();
    // Starts from the harness's connection properties for "ds" on the schema, then overrides the
    // login and password so that the connection uses config_user.
    Map<String, Object> props = ServerHarness.mariaDbProperties("ds", "resource_config_src");
    props.put("login", "config_user");
    props.put("password", EncryptedString.getEncryptedString("config_pw"));
    // /shared is fetched writable because introspectDataSource adds the data source under it; the
    // inner result is committed before the outer transaction.
    Container shared = (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1);
    h.introspectDataSource(t, shared, props).commit();
    t.commit();
    // "pen;" reflects the one row inserted in start, read through the data source's path in the
    // server.
    assertEquals("pen;", h.query("SELECT name FROM /shared/ds/resource_config_src/items"));

    // child infos: the states getDataSourceChildResources writes remove a table and add it back
    assertEquals("extra=SELF_AND_CHILDREN items=SELF_AND_CHILDREN ", children(s));
    // Only extra is sent, so items has to keep its state; setting IGNORED and then
    // SELF_AND_CHILDREN restores the listing checked just before.
    String info = "<path>/shared/ds</path><childInfos><childInfo><path>resource_config_src/extra</path><type>TABLE</type>"
        + "<introspectState>%s</introspectState></childInfo></childInfos>";
    call(s, new UpdateDataSourceChildInfosOperation(), "updateDataSourceChildInfos", String.format(info, "IGNORED"));
    assertEquals("extra=IGNORED items=SELF_AND_CHILDREN ", children(s));
    call(s, new UpdateDataSourceChildInfosOperation(), "updateDataSourceChildInfos", String.format(info, "SELF_AND_CHILDREN"));
    assertEquals("extra=SELF_AND_CHILDREN items=SELF_AND_CHILDREN ", children(s));

    // statistics of a table left on its data source's default
    String table = "<path>/shared/ds/resource_config_src/items</path><type>TABLE</type>";
    // The reply echoes the data source level default, which the table inherits below.
    assertTrue(call(s, new UpdateDataSourceStatisticsConfigOperation(), "updateDataSourceStatisticsConfig",
        "<path>/shared/ds</path><type>DATA_SOURCE</type><detail>SIMPLE</detail><dataSourceStatisticsConfig>"
        + "<configured>true</configured><tableGatherDefault>BOUNDARY</tableGatherDefault></dataSourceStatisticsConfig>")
        .contains("<resource:tableGatherDefault>BOUNDARY<"));
    // A table with no setting of its own reports DEFAULT.
    assertTrue(call(s, new GetResourceStatisticsConfigOperation(), "getResourceStatisticsConfig", table)
        .contains("<resource:gatherEnabled>DEFAULT<"));
    String stats = "<detail>SIMPLE</detail><statisticsConfig>%s</statisticsConfig>";
    // Sending only maxTime leaves gatherEnabled at DEFAULT, and the asserted substring also
    // requires maxTime to follow gatherEnabled directly.
    assertTrue(call(s, new UpdateResourceStatisticsConfigOperation(), "updateResourceStatisticsConfig",
        table + String.format(stats, "<maxTime>7</maxTime>")).contains("<resource:gatherEnabled>DEFAULT</resource:gatherEnabled><resource:maxTime>7<"));
    // Sending DEFAULT explicitly is accepted and reads back the same.
    assertTrue(call(s, new UpdateResourceStatisticsConfigOperation(), "updateResourceStatisticsConfig",
        table + String.format(stats, "<gatherEnabled>DEFAULT</gatherEnabled>")).contains("<resource:gatherEnabled>DEFAULT<"));

    // a view: its statistics before and after it is cached, its cache's clear rule unset and set
    String view = "<path>/shared/v</path><type>TABLE</type>";
    // The view is created empty; no SQL text is sent.
    call(s, new CreateResourceOperation(), "createResource",
        "<path>/shared</path><name>v</name><type>TABLE</type><subtype>SQL_TABLE</subtype><detail>SIMPLE</detail>");
    // Before any cache is configured, the view's cached statistics report configured false.
    assertTrue(call(s, new GetCachedResourceStatisticsConfig(), "getCachedResourceStatisticsConfig", view)
        .contains("<resource:configured>false<"));
    // The %s is filled with an optional clearRule element: empty first, which reads back as
    // MANUAL, then ON_FAILURE.
    String cache = view + "<detail>SIMPLE</detail><cacheConfig><configured>true</configured><enabled>true</enabled>%s</cacheConfig>";
    assertTrue(call(s, new UpdateResourceCacheConfigOperation(), "updateResourceCacheConfig", String.format(cache, ""))
        .contains("<resource:clearRule>MANUAL<"));
    assertTrue(call(s, new GetResourceCacheConfigOperation(), "getResourceCacheConfig", view).contains("<resource:clearRule>MANUAL<"));
    call(s, new UpdateResourceCacheConfigOperation(), "updateResourceCacheConfig", String.format(cache, "<clearRule>ON_FAILURE</clearRule>"));
    assertTrue(call(s, new GetResourceCacheConfigOperation(), "getResourceCacheConfig", view).contains("<resource:clearRule>ON_FAILURE<"));
    // With only maxTime sent, the cached statistics come back with gatherEnabled ON_CACHE_REFRESH
    // followed by maxTime 5.
    assertTrue(call(s, new UpdateCachedResourceStatisticsConfigOperation(), "updateCachedResourceStatisticsConfig", view
        + "<detail>SIMPLE</detail><cachedStatisticsConfig><configured>true</configured><maxTime>5</maxTime></cachedStatisticsConfig>")
        .contains("<resource:gatherEnabled>ON_CACHE_REFRESH</resource:gatherEnabled><resource:maxTime>5<"));

    // a new password sent as PASSWORD_STRING is stored encrypted
    String updated = call(s, new UpdateDataSourceOperation(), "updateDataSource",
        "<path>/shared/ds</path><detail>SIMPLE</detail><attributes>" + attr("password", "PASSWORD_STRING", "config_new_pw") + "</attributes>");
    // The update reply names the updated data source.
    assertTrue(updated.contains("<resource:path>/shared/ds<"), updated);
    // The stored value differs from the plain text, yet CryptoUtil.decrypt turns it back into the
    // new password.
    assertNotEquals("config_new_pw", password("/shared/ds"));
    assertEquals("config_new_pw", CryptoUtil.decrypt(password("/shared/ds")));
  }
}
