/*
 * Runs a server against a real source database and checks its OData side end to end. The test
 * creates and fills a source table, introspects it under /shared and publishes a VirtualRelational
 * database odb that links to the table. It then reads the service document and $metadata over
 * HTTP. Finally it builds an entity query's SQL from ODProducer metadata and ODSqlGenerator, runs
 * it through the hook manager and checks the rows. The get helper reads the shared harness field
 * h, so it works only after the test has started the server.
 */
package com.telrator.server.odata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.repository.Container;
import com.telrator.server.request.HookManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.test.ServerHarness;
import com.telrator.server.request.Request;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.producer.QueryInfo;
import org.odata4j.producer.resources.OptionsQueryParser;

/** A published database over a MariaDB table: its OData service document, metadata and entity query. */
public class ODataJobTest {

  /**
   * This is set by the test method and read by get for the HTTP port.
   */
  static ServerHarness h;

  /**
   * Each call opens a new admin session and passes its token in the user part of HTTP Basic
   * credentials.
   */
  static String get(String path) throws Exception {
    Session session = SessionManager.Provider.getInstance().createAdminSession();
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + h.httpPort + path).openConnection();
    String credentials = "admin@composite?sessionToken=" + session.getSessionToken() + ":x";
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
    // For status 400 and above the body is read from the error stream, because getInputStream
    // throws for those codes.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    // The status code is put in front of the body so that callers can detect a 404 by its prefix.
    return c.getResponseCode() + " " + new String(in.readAllBytes(), "UTF-8");
  }

  @Test
  public void publishedDatabaseServesMetadata() throws Exception {
    // Dropping the database first lets repeated runs start from an empty source.
    ServerHarness.execute(null, "drop database if exists odata_src", "create database odata_src");
    ServerHarness.execute("odata_src", "create table items(id int primary key, name varchar(40), price decimal(8,2))",
        "insert into items values (1,'pen',1.50),(2,'ink',7.25),(3,'pad',3.00),(4,'cap',2.50),(5,'box',9.75)");
    h = ServerHarness.start("odata_repo");
    h.startJetty();
    TransactionContext t = h.transaction();
    Map<String, Object> props = ServerHarness.mariaDbProperties("src", "odata_src");
    // The introspection of the source under /shared is committed before odb links to its table.
    h.introspectDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1), props).commit();
    Map<String, Object> db = new HashMap<String, Object>();
    db.put("name", "odb");
    db.put("type", "VirtualRelational");
    h.createDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(new Path("/services/databases"), (short) 1), db);
    CreateResourceApi.createLink(t, new Path("/services/databases/odb"), "items", new Path("/shared/src/odata_src/items"), (short) 2, null);
    t.commit();
    h.moveToLevel(8);
    // the deployment manager publishes the producer a few seconds after the change
    String service = get("/odata/odb/");
    // Polls at most 40 times, half a second apart (about 20 seconds), while the service still
    // answers 404.
    for (int i = 0; i < 40 && service.startsWith("404"); i++) {
      Thread.sleep(500);
      service = get("/odata/odb/");
    }
    // Each assertion message carries the whole response so that a failure shows what came back.
    assertTrue(service.contains("<collection href=\"items\">"), service);
    String metadata = get("/odata/odb/$metadata");
    // The entity type name is the table name plus Type, in namespace odb.
    assertTrue(metadata.contains("<Schema Namespace=\"odb\"") && metadata.contains("<EntitySet Name=\"items\" EntityType=\"odb.itemsType\" />"), metadata);

    // items?$filter=price gt 2.5M&$orderby=price desc&$top=2 as ODProducer.getEntities runs it, its
    // request as the hook manager creates it after createSqlRequestWithHooks's licence check
    Path odb = new Path("/services/databases/odb");
    Properties p = new Properties();
    p.put("producer.container.path", odb.toString());
    // The producer is built from the container path property alone, and its metadata supplies the
    // entity set the generator needs.
    EdmEntitySet items = new ODProducer(p).getMetadata().findEdmEntitySet("items");
    // With price gt 2.5M, pen 1.50 and cap 2.50 drop out. Ordering by price desc gives box 9.75,
    // ink 7.25 and pad 3.00, and top 2 keeps the first two.
    QueryInfo q = QueryInfo.newBuilder().setFilter(OptionsQueryParser.parseFilter("price gt 2.5M"))
        .setOrderBy(OptionsQueryParser.parseOrderBy("price desc")).setTop(OptionsQueryParser.parseTop("2")).build();
    t = h.transaction();
    // The request is created in a fresh transaction and tied to the resource id of odb.
    SqlRequest r = HookManager.Provider.getInstance().createSqlRequest(null, 0, t,
        t.getRepositoryConnection().getResource(odb, (short) 8).getId(), new ODSqlGenerator(items, odb).generateSelect(q));
    r.execute();
    TableCursor c = r.getResultCursor();
    StringBuilder rows = new StringBuilder();
    // createValueArray gives one row buffer that each next call fills. With no $select, v[1] and
    // v[2] are name and price.
    for (Value[] v = c.createValueArray(); c.next(v);)
      rows.append(v[1]).append(' ').append(v[2]).append(';');
    assertEquals("box 9.75;ink 7.25;", rows.toString());
    // The request is closed with a success status before its transaction commits.
    r.close(Request.REQUEST_STATUS_SUCCESS);
    t.commit();
  }
}
