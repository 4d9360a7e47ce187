/*
 * Runs one end-to-end scenario. It creates a source database, starts the server harness, makes RSA
 * key stores with keytool and sets HTTPS configuration before starting Jetty. It then builds a SQL
 * script procedure and three web services linked to it, changing the REST port security of two.
 * Requests go through http(), which prefixes plain-HTTP paths with the harness port and attaches
 * Basic credentials from session() to every request except WSDL and .html pages. The test checks
 * SOAP, REST XML and JSON answers, a cookie-resumed session, HTTPS with and without a client
 * certificate, and XML-typed parameters in a fourth service.
 */
package com.telrator.server.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.api.Attribute;
import com.telrator.common.config.NewConfig;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.ws.binding.HTTPTransportSecurity;
import com.telrator.common.ws.binding.WSBindingModel;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.test.ServerHarness;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * A web service over a SQL script procedure on a MariaDB table, published on the server's Jetty:
 * its WSDL and page, a SOAP request and REST (XML and JSON) requests; REST over HTTPS with 512-bit keys
 * (the largest without the strong-encryption licence), with and without a client certificate.
 */
public class PublishedServiceJobTest {

  static { // before any TLS class loads: this JVM's server and clients take 512-bit keys
    // An empty value lifts every certificate path algorithm constraint, including the limit on
    // small RSA keys.
    java.security.Security.setProperty("jdk.certpath.disabledAlgorithms", "");
  }

  /**
   * Set by the test itself, so session() and http() work only after the harness has started.
   */
  static ServerHarness h;

  /**
   * HTTP Basic credentials that resume a new admin session; the session's open transaction holds
   * the data sources, loaded behind the licence check, which the request's own code then uses.
   */
  static String session() throws Exception {
    // Each call makes a new admin session and caches the data sources on an explicit-commit
    // transaction that stays open.
    Session session = SessionManager.Provider.getInstance().createAdminSession();
    h.cacheDataSources(TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0).getRepositoryConnection());
    // Basic scheme: base64 of user:password, where the user part carries the session token and the
    // password is x.
    String credentials = "admin@composite?sessionToken=" + session.getSessionToken() + ":x";
    return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8"));
  }

  static String http(String method, String path, String body) throws Exception {
    // Relative paths get the harness's plain HTTP address, and full https URLs are used as given.
    HttpURLConnection c = (HttpURLConnection) new URL((path.startsWith("https:") ? "" : "http://127.0.0.1:" + h.httpPort) + path).openConnection();
    c.setRequestMethod(method);
    // A body means a SOAP POST, which is authenticated and sent as UTF-8 XML. For GETs, only WSDL
    // and .html requests go without credentials.
    if (body != null) {
      c.setRequestProperty("Authorization", session());
      c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      c.setDoOutput(true);
      c.getOutputStream().write(body.getBytes("UTF-8"));
    } else if (!path.contains("?wsdl") && !path.endsWith(".html")) {
      c.setRequestProperty("Authorization", session());
    }
    // getInputStream throws on error statuses, so for 400 and above the error stream is read. The
    // result is the status, a space, then the body, for example 200 followed by the JSON.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    return c.getResponseCode() + " " + new String(in.readAllBytes(), "UTF-8");
  }

  @Test
  public void publishedOperationAnswersRows() throws Exception {
    ServerHarness.execute(null, "drop database if exists published_src", "create database published_src");
    ServerHarness.execute("published_src", "create table items(id int primary key, name varchar(40), price decimal(8,2))",
        "insert into items values (1,'pen',1.50),(2,'ink',7.25),(3,'pad',3.00),(4,'cap',2.50),(5,'box',9.75)");
    h = ServerHarness.start("published_repo");
    // HTTPS: a key pair for the server and one for a client, each key store the other's trust store
    File keys = Files.createTempDirectory("published_keys").toFile();
    for (String alias : new String[] {"server", "client"}) {
      new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA",
          "-keysize", "512", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storepass", "secret",
          "-keystore", keys + "/" + alias + ".jks").inheritIO().start().waitFor();
    }
    int httpsPort = ServerHarness.freePort();
    // The server presents server.jks and trusts client.jks, so the only client key it accepts is
    // the one generated as client.
    String[] settings = {"/server/communications/keystoreLocation", keys + "/server.jks", "/server/communications/keystoreKeyAlias", "server",
        "/server/communications/keystorePassword", "secret", "/server/communications/truststoreLocation", keys + "/client.jks",
        "/server/communications/truststorePassword", "secret", "/server/webservices/communications/https/enabled", "true",
        "/server/webservices/communications/https/port", "" + httpsPort};
    // settings holds configuration path and value pairs, read two at a time.
    for (int i = 0; i < settings.length; i += 2) {
      NewConfig.setAttribute(new Attribute(settings[i], 9, settings[i + 1]), null, true);
    }
    h.startJetty();
    TransactionContext t = h.transaction();
    Map<String, Object> props = ServerHarness.mariaDbProperties("src", "published_src");
    h.introspectDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1), props).commit();
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 3, (short) -115, "items_over", null, false);
    // Doubling the prices gives box 19.50, ink 14.50 and pad 6.00, which are the rows expected in
    // every answer below.
    UpdateResourceApi.updateSqlScript(t, new Path("/shared/items_over"),
        "PROCEDURE items_over(OUT result CURSOR(name VARCHAR(40), price DECIMAL(8,2)))\nBEGIN\n"
        + "  OPEN result FOR SELECT name, price * 2 FROM /shared/src/published_src/items WHERE price > 2.5 ORDER BY price DESC;\nEND",
        null, null, null, null, null, null);
    // One property map serves three services, with only the name changing. Each service gets a
    // link named itemsOver, which becomes the operation in paths such as /xml/ws1/itemsOver.
    Map<String, Object> ws = new HashMap<String, Object>();
    ws.put("type", "CompositeWebService");
    for (String name : new String[] {"ws1", "ws2", "ws3"}) {
      ws.put("name", name);
      h.createDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(new Path("/services/webservices"), (short) 1), ws);
      CreateResourceApi.createLink(t, new Path("/services/webservices/" + name), "itemsOver", new Path("/shared/items_over"), (short) 3, null);
    }
    t.commit();
    // ws1's REST port over plain HTTP; ws2's and ws3's over HTTPS (the default), ws2's asking for a client certificate
    t = h.transaction();
    for (String name : new String[] {"ws1", "ws2"}) {
      CompositeWebService service = (CompositeWebService) t.getWritableRepositoryConnection().getResource(new Path("/services/webservices/" + name), (short) 8);
      WSBindingModel model = service.getBindingModel();
      for (WSPortBinding port : model.getPortBindings()) {
        if (port instanceof RestfulPortBinding) {
          java.util.EnumSet<HTTPTransportSecurity> security = ((RestfulPortBinding) port).getHttpSecurityModel().getTransportSecurity();
          if (name.equals("ws1")) {
            security.clear();
          } else {
            security.add(HTTPTransportSecurity.VALIDATE_CLIENT_CERTIFICATE);
          }
        }
      }
      // The edited binding model is saved by marshalling it back into the service's string form.
      service.setBindingModelAsString(WSBindingModel.marshall(model));
    }
    t.commit();
    h.moveToLevel(8);

    // WSDL and .html requests are sent with no credentials.
    assertTrue(http("GET", "/soap11/ws1?wsdl", null).contains("<wsdl:operation name=\"itemsOver\">"));
    assertTrue(http("GET", "/soap11/ws1.html", null).contains("/soap11/ws1?wsdl</a>"));
    String rows = "<ns2:row><ns2:name>box</ns2:name><ns2:price>19.50</ns2:price></ns2:row>"
        + "<ns2:row><ns2:name>ink</ns2:name><ns2:price>14.50</ns2:price></ns2:row>"
        + "<ns2:row><ns2:name>pad</ns2:name><ns2:price>6.00</ns2:price></ns2:row>";
    // The wrapper element is named after the itemsOver operation and has no children, because the
    // procedure's only parameter is OUT.
    assertTrue(http("POST", "/soap11/ws1", "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body>"
        + "<WrappereditemsOver xmlns=\"http://tempuri.org/\"/></e:Body></e:Envelope>").contains(rows));
    // The REST XML answer carries the same rows with the ns1 prefix instead of ns2.
    assertTrue(http("GET", "/xml/ws1/itemsOver", null).contains(rows.replace("ns2:", "ns1:")));
    // Exact match: the status, the JSON nesting by operation and parameter, and prices keeping two
    // decimals.
    assertEquals("200 {\"itemsOverResponse\":{\"itemsOverresult\":{\"row\":[{\"name\":\"box\",\"price\":19.50},"
        + "{\"name\":\"ink\",\"price\":14.50},{\"name\":\"pad\",\"price\":6.00}]}}", http("GET", "/json/ws1/itemsOver", null));
    // a path that no operation matches is answered with the error's message, not the server's stack trace
    String unmatched = http("GET", "/xml/ws1/nothing", null);
    // Java stack trace frames start with a tab followed by at, so their absence shows no trace
    // leaked.
    assertTrue(unmatched.contains("<error") && !unmatched.contains("\tat "), unmatched);
    // a client resumes its session by the session cookie alone
    Session cookieSession = SessionManager.Provider.getInstance().createAdminSession();
    h.cacheDataSources(TransactionManager.createTransaction(cookieSession, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0).getRepositoryConnection());
    HttpURLConnection cookie = (HttpURLConnection) new URL("http://127.0.0.1:" + h.httpPort + "/xml/ws1/itemsOver").openConnection();
    cookie.setRequestProperty("Cookie", "session=" + cookieSession.getSessionToken());
    assertEquals(200, cookie.getResponseCode());
    assertTrue(new String(cookie.getInputStream().readAllBytes(), "UTF-8").contains(rows.replace("ns2:", "ns1:")));

    // HTTPS clients trusting the server's key, without and with the trusted client key
    KeyManagerFactory clientKey = KeyManagerFactory.getInstance("SunX509");
    clientKey.init(KeyStore.getInstance(new File(keys, "client.jks"), "secret".toCharArray()), "secret".toCharArray());
    TrustManagerFactory serverKey = TrustManagerFactory.getInstance("PKIX");
    serverKey.init(KeyStore.getInstance(new File(keys, "server.jks"), "secret".toCharArray()));
    // The first pass offers no client key and the second offers it. ws2 answers 401 without a
    // certificate, while ws3 answers both times.
    for (boolean certificate : new boolean[] {false, true}) {
      SSLContext ssl = SSLContext.getInstance("TLSv1.2"); // 512-bit RSA keys cannot sign TLS 1.3 handshakes
      ssl.init(certificate ? clientKey.getKeyManagers() : null, serverKey.getTrustManagers(), null);
      // New HttpsURLConnection objects pick up this default, so each pass's http() calls use the
      // context just built.
      HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
      String ws2 = http("GET", "https://127.0.0.1:" + httpsPort + "/xml/ws2/itemsOver", null);
      assertTrue(certificate ? ws2.contains(rows.replace("ns2:", "ns1:"))
          : ws2.startsWith("401 ") && ws2.contains("must be accessed with a client certificate"), ws2);
      assertTrue(http("GET", "https://127.0.0.1:" + httpsPort + "/xml/ws3/itemsOver", null).contains(rows.replace("ns2:", "ns1:")));
    }

    // XML parameters: typed by an element of an XML schema set and of a WSDL set's schema, and untyped
    t = h.transaction();
    // Template whose %s fills the target namespace urn:%s. It is used for urn:x, urn:i and urn:w,
    // each defining an Order element with an int id.
    String schema = "<x:schema xmlns:x='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:%s'><x:element name='Order'>"
        + "<x:complexType><x:sequence><x:element name='id' type='x:int'/></x:sequence></x:complexType></x:element></x:schema>";
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 10, (short) -123, "xsd", null, false);
    UpdateResourceApi.updateDefinitionSet(t, new Path("/shared/xsd"), null, null, null, String.format(schema, "x"), null, null);
    // a set's schemaLocation hint names where an imported namespace is, before the import's own location
    File imported = File.createTempFile("imp", ".xsd");
    Files.writeString(imported.toPath(), String.format(schema, "i"));
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 10, (short) -123, "xsdi", null, false);
    // The hint maps urn:i to the temporary file. The test never creates old/i.xsd, so an impact
    // level of 0 shows that the import was resolved through the hint.
    DefinitionSet set = UpdateResourceApi.updateDefinitionSet(t, new Path("/shared/xsdi"), null, "urn:i " + imported.toURI(), null,
        "<x:schema xmlns:x='http://www.w3.org/2001/XMLSchema' xmlns:i='urn:i' targetNamespace='urn:y'><x:import namespace='urn:i'"
        + " schemaLocation='old/i.xsd'/><x:element name='Y'><x:complexType><x:sequence><x:element ref='i:Order'/></x:sequence>"
        + "</x:complexType></x:element></x:schema>", null, null);
    assertEquals(0, set.getImpactLevel(), set.getImpactMessage());
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 10, (short) -124, "wsdl", null, false);
    UpdateResourceApi.updateWsdlDefinitionSet(t, new Path("/shared/wsdl"), null, "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' "
        + "targetNamespace='urn:w'><types>" + String.format(schema, "w") + "</types></definitions>", null, new ArrayList<>());
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 3, (short) -115, "echo", null, false);
    // x and r are typed by the XML schema set and w by the WSDL set's schema, while u is untyped
    // XML. r and u are set from x, and w is never set.
    UpdateResourceApi.updateSqlScript(t, new Path("/shared/echo"), "PROCEDURE echo(IN x /shared/xsd.\"{urn:x}Order\", OUT r /shared/xsd.\"{urn:x}Order\","
        + " OUT w /shared/wsdl.\"{urn:w}Order\", OUT u XML)\nBEGIN\n  SET r = x;\n  SET u = x;\nEND", null, null, null, null, null, null);
    ws.put("name", "ws4");
    h.createDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(new Path("/services/webservices"), (short) 1), ws);
    CreateResourceApi.createLink(t, new Path("/services/webservices/ws4"), "echo", new Path("/shared/echo"), (short) 3, null);
    t.commit();
    String order = "<o:Order xmlns:o=\"urn:x\"><o:id>7</o:id></o:Order>";
    String answer = http("POST", "/soap11/ws4", "<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'><e:Body><Wrapperedecho "
        + "xmlns='http://tempuri.org/'>" + order + "</Wrapperedecho></e:Body></e:Envelope>");
    // r echoes the order and w comes back as an empty Order in urn:w, because it was never set. u
    // wraps the order in an echou element.
    assertTrue(answer.contains(order + "<ns3:Order xmlns:ns3=\"urn:w\" /><ns2:echou>" + order + "</ns2:echou>"), answer);
    // the WSDL set's schema is served where the WSDL's schema imports it from
    Matcher w = Pattern.compile("namespace=\"urn:w\" schemaLocation=\"[^\"]*(\\?xsd=\\d+)\"").matcher(http("GET", "/soap11/ws4?xsd=1", null));
    assertTrue(w.find() && http("GET", "/soap11/ws4" + w.group(1), null).contains("targetNamespace=\"urn:w\""));
  }
}
