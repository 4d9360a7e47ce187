package com.telrator.server.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.ws.binding.WSBindingModel;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Container;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.test.ServerHarness;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A web service over a SQL script procedure on a MariaDB table, published on the server's Jetty:
 * its WSDL and page, a SOAP request and REST (XML and JSON) requests.
 */
public class PublishedServiceJobTest {

  static ServerHarness h;

  /**
   * HTTP Basic credentials that resume a new admin session; the session's open transaction holds
   * the data sources, loaded behind the licence check, which the request's own code then uses.
   */
  static String session() throws Exception {
    Session session = ((SessionManager) SessionManager.Provider.getInstance(new Object[0])).createAdminSession();
    h.cacheDataSources(TransactionManager.createTransaction(session, 3, 0).getRepositoryConnection());
    String credentials = "admin@composite?sessionToken=" + session.getSessionToken() + ":x";
    return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8"));
  }

  static String http(String method, String path, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + h.httpPort + path).openConnection();
    c.setRequestMethod(method);
    if (body != null) {
      c.setRequestProperty("Authorization", session());
      c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      c.setDoOutput(true);
      c.getOutputStream().write(body.getBytes("UTF-8"));
    } else if (!path.contains("?wsdl") && !path.endsWith(".html")) {
      c.setRequestProperty("Authorization", session());
    }
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    return c.getResponseCode() + " " + new String(in.readAllBytes(), "UTF-8");
  }

  @Test
  public void publishedOperationAnswersRows() throws Exception {
    ServerHarness.execute(null, "drop database if exists t19_src", "create database t19_src");
    ServerHarness.execute("t19_src", "create table items(id int primary key, name varchar(40), price decimal(8,2))",
        "insert into items values (1,'pen',1.50),(2,'ink',7.25),(3,'pad',3.00),(4,'cap',2.50),(5,'box',9.75)");
    h = ServerHarness.start("t19_ws");
    h.startJetty();
    TransactionContext t = h.transaction();
    Map<String, Object> props = ServerHarness.mariaDbProperties("src", "t19_src");
    h.introspectDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1), props).commit();
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 3, (short) -115, "items_over", null, false);
    UpdateResourceApi.updateSqlScript(t, new Path("/shared/items_over"),
        "PROCEDURE items_over(OUT result CURSOR(name VARCHAR(40), price DECIMAL(8,2)))\nBEGIN\n"
        + "  OPEN result FOR SELECT name, price * 2 FROM /shared/src/t19_src/items WHERE price > 2.5 ORDER BY price DESC;\nEND",
        null, null, null, null, null, null);
    Map<String, Object> ws = new HashMap<String, Object>();
    ws.put("name", "ws1");
    ws.put("type", "CompositeWebService");
    h.createDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(new Path("/services/webservices"), (short) 1), ws);
    CreateResourceApi.createLink(t, new Path("/services/webservices/ws1"), "itemsOver", new Path("/shared/items_over"), (short) 3, null);
    t.commit();
    // the REST port over plain HTTP (its HTTPS needs a key store)
    t = h.transaction();
    CompositeWebService service = (CompositeWebService) t.getWritableRepositoryConnection().getResource(new Path("/services/webservices/ws1"), (short) 8);
    WSBindingModel model = service.getBindingModel();
    for (WSPortBinding port : model.getPortBindings()) {
      if (port instanceof RestfulPortBinding) {
        ((RestfulPortBinding) port).getHttpSecurityModel().getTransportSecurity().clear();
      }
    }
    service.setBindingModelAsString(WSBindingModel.marshall(model));
    t.commit();
    h.moveToLevel(8);

    assertTrue(http("GET", "/soap11/ws1?wsdl", null).contains("<wsdl:operation name=\"itemsOver\">"));
    assertTrue(http("GET", "/soap11/ws1.html", null).contains("/soap11/ws1?wsdl</a>"));
    String rows = "<ns2:row><ns2:name>box</ns2:name><ns2:price>19.50</ns2:price></ns2:row>"
        + "<ns2:row><ns2:name>ink</ns2:name><ns2:price>14.50</ns2:price></ns2:row>"
        + "<ns2:row><ns2:name>pad</ns2:name><ns2:price>6.00</ns2:price></ns2:row>";
    assertTrue(http("POST", "/soap11/ws1", "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body>"
        + "<WrappereditemsOver xmlns=\"http://tempuri.org/\"/></e:Body></e:Envelope>").contains(rows));
    assertTrue(http("GET", "/xml/ws1/itemsOver", null).contains(rows.replace("ns2:", "ns1:")));
    assertEquals("200 {\"itemsOverResponse\":{\"itemsOverresult\":{\"row\":[{\"name\":\"box\",\"price\":19.50},"
        + "{\"name\":\"ink\",\"price\":14.50},{\"name\":\"pad\",\"price\":6.00}]}}", http("GET", "/json/ws1/itemsOver", null));
  }
}
