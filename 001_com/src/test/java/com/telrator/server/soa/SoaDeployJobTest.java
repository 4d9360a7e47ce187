/*
 * Runs a server in a child JVM and, through the tools' deploy endpoint, deploys SCA projects
 * compiled on the fly. It then calls their services over SOAP, JMS, REST, and a local binding to
 * repository procedures. It also checks that a redeploy or archive import clashing with a deployed
 * bundle's name is refused and leaves the running version, that projects can be fetched and
 * undeployed, and that the data service's WSDL refers to its schemas as imports. Static state
 * links the helpers: h is the harness every HTTP helper addresses, and libraries grows with each
 * compiled project. A separate in-process test checks the type of a null made from a nil argument.
 */
package com.telrator.server.soa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.api.ApiException;
import com.telrator.common.services.security.IdentityService;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.api.core.archive.ArchiveApi;
import com.telrator.server.api.ws.archive.ArchiveCoder;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.WsDefinitions;
import com.telrator.server.request.FakeParameter;
import com.telrator.server.request.FakeProcedure;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.server.soa.runtime.core.CompositeOSGiRuntime;
import com.telrator.server.soa.runtime.databinding.OMElement2CISTransformer;
import com.telrator.server.wsapi.util.WsdlDefinitionSetBuilder;
import com.telrator.server.wsapi.util.WsdlDefinitionSetBuilderFactory;
import com.telrator.test.ServerHarness;
import com.telrator.xml.stream.StreamReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.tuscany.sca.interfacedef.impl.OperationImpl;
import org.junit.jupiter.api.Test;

/**
 * Deploys small SCA projects from the tools' multipart POST to /eclipse/deploy and calls their
 * services. The server runs in a JVM of its own whose working directory (its apps folder, where
 * the deployed bundles and Felix's cache are written) is a temp folder linking the checkout's apps.
 */
public class SoaDeployJobTest {

  /**
   * The harness every HTTP helper addresses through its port and data source calls; it must be set
   * before deploy, post, http, session or deployed run, which is why SecurityBundleJobTest assigns
   * its own harness here.
   */
  static ServerHarness h;

  /** The classes of the projects built so far, which later projects compile against. */
  static String libraries = "";

  @Test
  public void deployProjectAndCallItsServices() throws Exception {
    // Only starts the child JVM; the deploys and calls themselves run in its main method.
    ServerHarness.runJvmInOwnFolder(SoaDeployJobTest.class);
  }

  /** The server and the tools' requests, in a JVM whose working directory is the apps folder; exits 1 on a failure. */
  public static void main(String[] args) {
    // Any Throwable, assertion failures included, is printed and ends the JVM with status 1; a
    // complete run ends it with 0.
    try {
      deployAndCall();
      System.exit(0);
    } catch (Throwable e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  static void deployAndCall() throws Exception {
    h = ServerHarness.start("soa_repo");
    h.startJetty();
    h.moveToLevel(8);
    // An embedded ActiveMQ broker on a free loopback port, with no persistence and no JMX;
    // trysoa's binding.jms reaches it through the same port in its jndiURL, and jmsCall sends to
    // it.
    int brokerPort = ServerHarness.freePort();
    BrokerService broker = new BrokerService();
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.addConnector("tcp://127.0.0.1:" + brokerPort);
    broker.start();
    // One transaction creates the procedures, the schema set and the data service's resources, and
    // it is committed before the first project is deployed.
    TransactionContext t = h.transaction();
    CreateResourceApi.createResource(t, new com.telrator.common.repository.Path("/shared"), (short) 3, (short) -115, "twice", null, false);
    // twice sets r to 2a, so 21 gives 42 and 20 gives 40 in the calls below.
    UpdateResourceApi.updateSqlScript(t, new com.telrator.common.repository.Path("/shared/twice"),
        "PROCEDURE twice(IN a INTEGER, OUT r INTEGER)\nBEGIN\n  SET r = a * 2;\nEND", null, null, null, null, null, null);
    CreateResourceApi.createResource(t, new com.telrator.common.repository.Path("/shared"), (short) 3, (short) -115, "mix", null, false);
    // mix ignores its XML input and sets r to 100a + b, so a = 4 and b = 2 give the 402 checked
    // later.
    UpdateResourceApi.updateSqlScript(t, new com.telrator.common.repository.Path("/shared/mix"),
        "PROCEDURE mix(IN a INTEGER, IN x XML, IN b INTEGER, OUT r INTEGER)\nBEGIN\n  SET r = a * 100 + b;\nEND", null, null, null, null, null, null);
    // /shared/echo, whose parameters are an element of the XML schema set /shared/po
    CreateResourceApi.createResource(t, new com.telrator.common.repository.Path("/shared"), (short) 10, (short) -123, "po", null, false);
    // Schema set po defines element {urn:o}Order with an int id; echo's parameters are typed with
    // that element.
    UpdateResourceApi.updateDefinitionSet(t, new com.telrator.common.repository.Path("/shared/po"), null, null, null,
        "<x:schema xmlns:x=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:o\"><x:element name=\"Order\"><x:complexType><x:sequence>"
        + "<x:element name=\"id\" type=\"x:int\"/></x:sequence></x:complexType></x:element></x:schema>", null, null);
    CreateResourceApi.createResource(t, new com.telrator.common.repository.Path("/shared"), (short) 3, (short) -115, "echo", null, false);
    UpdateResourceApi.updateSqlScript(t, new com.telrator.common.repository.Path("/shared/echo"),
        "PROCEDURE echo(IN o /shared/po.\"{urn:o}Order\", OUT r /shared/po.\"{urn:o}Order\")\nBEGIN\n  SET r = o;\nEND", null, null, null, null, null, null);
    // a WSDL data service whose operation runs /shared/twice, for an implementation.cis component
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("name", "tcis");
    map.put("type", "VirtualWsdl");
    map.put("namespaceURIType", "static");
    map.put("namespaceURIStaticText", "http://tcis");
    h.introspectDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(new com.telrator.common.repository.Path("/services/webservices"), (short) 1), map).commit();
    CreateResourceApi.createResource(t, new com.telrator.common.repository.Path("/services/webservices/tcis"), (short) 1, (short) -301, "twiceService", null, false);
    // The service twiceService and its port twicePort; the mix call later posts to the port's .ws
    // address.
    CreateResourceApi.createResource(t, new com.telrator.common.repository.Path("/services/webservices/tcis/twiceService"), (short) 1, (short) -302, "twicePort", null, false);
    // the WSDL is built before the operation's link (which adds a dependency to it) and after
    buildWsdl(t);
    // Each link puts a procedure into the service's operations folder as an operation of the same
    // name: twice, mix and echo.
    CreateResourceApi.createLink(t, new com.telrator.common.repository.Path("/services/webservices/tcis/twiceService/operations"), "twice",
        new com.telrator.common.repository.Path("/shared/twice"), (short) 3, null);
    CreateResourceApi.createLink(t, new com.telrator.common.repository.Path("/services/webservices/tcis/twiceService/operations"), "mix",
        new com.telrator.common.repository.Path("/shared/mix"), (short) 3, null);
    CreateResourceApi.createLink(t, new com.telrator.common.repository.Path("/services/webservices/tcis/twiceService/operations"), "echo",
        new com.telrator.common.repository.Path("/shared/echo"), (short) 3, null);
    buildWsdl(t);
    t.commit();
    // trysoa exposes one Java component, Calc, in two ways: over SOAP at /Calc, and over JMS on
    // queue trysoa.calc, created if missing, with text XML messages. The add method of its
    // remotable interface sums its two arguments.
    byte[] zip = project("trysoa", null,
        "<component name=\"Calc\"><implementation.java class=\"trysoa.CalcImpl\"/>"
        + "<service name=\"Calc\"><binding.ws uri=\"/Calc\"/>"
        + "<binding.jms initialContextFactory=\"org.apache.activemq.jndi.ActiveMQInitialContextFactory\" jndiURL=\"tcp://127.0.0.1:"
        + brokerPort + "\"><destination name=\"trysoa.calc\" create=\"ifnotexist\"/>"
        + "<t:wireFormat.jmsTextXML xmlns:t=\"http://tuscany.apache.org/xmlns/sca/1.0\"/></binding.jms></service></component>",
        "Calc", "@org.osoa.sca.annotations.Remotable public interface Calc { int add(int a, int b); }",
        "CalcImpl", "public class CalcImpl implements Calc { public int add(int a, int b) { return a + b; } }");
    assertTrue(deployed("trysoa", zip).contains("<status>deployed</status>"));
    // soapAdd posts add(20, 22) to /sca/shared/trysoa/Calc, and the SOAP answer must hold a return
    // of 42.
    assertTrue(soapAdd("trysoa", 20, 22).contains("<return>42</return>"));
    assertTrue(jmsCall(brokerPort, "trysoa.calc", "<t:add xmlns:t=\"http://trysoa/\"><arg0>20</arg0><arg1>22</arg1></t:add>")
        .contains("<return>42</return>"));
    // the reference runs /shared/twice through the implementation.cis component that binding.cis builds from proc.wsdl;
    // TwiceWs, a second web service in the folder, through the data service's port
    assertTrue(deployed("trycis", project("trycis", null, "<component name=\"TwiceWs\"><c:implementation.cis"
        + " xmlns:c=\"http://tuscany.apache.org/xmlns/sca/1.0\" location=\"/services/webservices/tcis/twiceService\"/>"
        + "<service name=\"twiceService\"><binding.ws uri=\"/TwiceWs\"/></service></component>"
        + "<component name=\"Twice\"><implementation.java class=\"trycis.TwiceImpl\"/>"
        + "<service name=\"Twice\"><binding.ws uri=\"/Twice\"/></service><reference name=\"proc\"><l:binding.cis"
        + " xmlns:l=\"http://www.telrator.com/sca/localbinding\" wsdlElement=\"http://trycis/proc#wsdl.port(ProcService/local)\"/></reference></component>",
        "Twice", "@org.osoa.sca.annotations.Remotable public interface Twice { int twice(int a); }",
        "TwiceImpl", "public class TwiceImpl implements Twice { @org.osoa.sca.annotations.Reference public Twice proc;"
        + " public int twice(int a) { return proc.twice(a); } }",
        "proc.wsdl", "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:t=\"http://trycis/proc\" xmlns:x=\"http://www.w3.org/2001/XMLSchema\""
        + " targetNamespace=\"http://trycis/proc\" name=\"proc\"><types><x:schema targetNamespace=\"http://trycis/proc\">"
        + "<x:element name=\"twice\"><x:complexType><x:sequence><x:element name=\"a\" type=\"x:int\"/></x:sequence></x:complexType></x:element>"
        + "<x:element name=\"twiceResponse\"><x:complexType><x:sequence><x:element name=\"r\" type=\"x:int\"/></x:sequence></x:complexType></x:element>"
        + "</x:schema></types><message name=\"in\"><part name=\"p\" element=\"t:twice\"/></message>"
        + "<message name=\"out\"><part name=\"p\" element=\"t:twiceResponse\"/></message><portType name=\"Proc\"><operation name=\"twice\">"
        + "<input message=\"t:in\"/><output message=\"t:out\"/></operation></portType><binding name=\"ProcLocal\" type=\"t:Proc\">"
        + "<operation name=\"twice\"><c:operation xmlns:c=\"http://www.telrator.com/wsdlext/reference/2008\" resource=\"/shared/twice\" type=\"PROCEDURE\"/>"
        + "</operation></binding><service name=\"ProcService\"><port name=\"local\" binding=\"t:ProcLocal\"/></service></definitions>"))
        .contains("<status>deployed</status>"));
    // Twice forwards 21 through its proc reference, which binding.cis binds to proc.wsdl's port,
    // and that port's operation runs /shared/twice, so the answer is 42.
    assertTrue(http("POST", "/sca/shared/trycis/Twice", "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body>"
        + "<t:twice xmlns:t=\"http://trycis/\"><arg0>21</arg0></t:twice></e:Body></e:Envelope>").contains("<return>42</return>"));
    // TwiceWs serves the data service's twiceService, so its request uses the data service's
    // namespace, and the answer holds r of 40 with the prefix ns1.
    assertTrue(http("POST", "/sca/shared/trycis/TwiceWs", "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body>"
        + "<t:twice xmlns:t=\"http://tcis/twiceService\"><t:a>20</t:a></t:twice></e:Body></e:Envelope>").contains("<ns1:r>40</ns1:r>"));
    // an operation's inputs after the first, simple or XML, at the data service's own port and through TwiceWs
    String mix = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body><t:mix xmlns:t=\"http://tcis/twiceService\">"
        + "<t:a>4</t:a><t:x><v>1</v></t:x><t:b>2</t:b></t:mix></e:Body></e:Envelope>";
    // The last argument sets SOAPAction to mix; the check matches r>402< whatever prefix r
    // carries.
    String answer = http("POST", "/services/tcis/twiceService/twicePort.ws", mix, "mix");
    assertTrue(answer.contains("r>402<"), answer);
    answer = http("POST", "/sca/shared/trycis/TwiceWs", mix);
    assertTrue(answer.contains("r>402<"), answer);
    // an archive import that redeploys it with a bundle that fails validation fails, and leaves the deployed version running
    assertThrows(ApiException.class, () -> imported("/shared/trysoa", project("trysoa", "soa\nBundle-SymbolicName: trycis", "", "Calc", "public interface Calc { }")));
    assertTrue(soapAdd("trysoa", 20, 22).contains("<return>42</return>"));
    // The project is still known after the failed import, so getProjectID answers 200.
    assertEquals("200", post("getProjectID", "projectPath", "/shared/trysoa")[0]);
    // a redeploy whose bundle fails validation (it takes trycis's name and version) leaves the deployed version running
    String failed = deployed("trysoa", project("trysoa", "soa\nBundle-SymbolicName: trycis", "", "Calc", "public interface Calc { }"));
    assertTrue(failed.contains("<status>failure") && failed.contains("already exists"), failed);
    assertTrue(soapAdd("trysoa", 20, 22).contains("<return>42</return>"));
    // tryrest maps GET /calc/add/{a}/{b} through binding.rest to RestCalc.add, whose path
    // parameters arrive as strings; Sum is a JAXB root element, so the reply is the XML element
    // sum.
    assertTrue(deployed("tryrest", project("tryrest", "rest",
        "<component name=\"RestCalc\"><implementation.java class=\"tryrest.RestCalcImpl\"/><service name=\"RestCalc\">"
        + "<c:binding.rest xmlns:c=\"http://www.telrator.com/xmlns/sca/1.0\" uri=\"/calc\">"
        + "<c:operation name=\"add\" uri=\"/add/{a}/{b}\" mime=\"application/xml\"/></c:binding.rest></service></component>",
        "Sum", "@javax.xml.bind.annotation.XmlRootElement public class Sum { public int value; }",
        "RestCalc", "@org.osoa.sca.annotations.Remotable public interface RestCalc {"
        + " Sum add(@javax.ws.rs.PathParam(\"a\") String a, @javax.ws.rs.PathParam(\"b\") String b); }",
        "RestCalcImpl", "public class RestCalcImpl implements RestCalc { public Sum add(String a, String b) {"
        + " Sum s = new Sum(); s.value = Integer.parseInt(a) + Integer.parseInt(b); return s; } }")).contains("<status>deployed</status>"));
    // GET /sca/calc/add/20/22 must end with the sum 42 as XML.
    assertTrue(http("GET", "/sca/calc/add/20/22", null).endsWith("<sum><value>42</value></sum>"));
    // library bundles, whose packages a soa project imports
    for (String category : new String[] {"shared", "global"}) {
      String lib = "public class Lib { public static int twice(int a) { return 2 * a; } }";
      byte[] bundle = project("try" + category, category + "\nExport-Package: try" + category, "", "Lib", lib);
      assertTrue(deployed("try" + category, bundle).contains("<status>deployed</status>"));
      assertEquals("200", post("getProjectID", "projectPath", "/shared/try" + category)[0]);
      // an archive import, then a redeploy, whose bundle fails validation (it takes trysoa's name and version) keep the deployed bundle
      byte[] taken = project("try" + category, category + "\nBundle-SymbolicName: trysoa", "", "Lib", lib);
      assertThrows(ApiException.class, () -> imported("/shared/try" + category, taken));
      // The library bundle must still be installed; unlike in the security bundle case, its state
      // is not checked.
      assertTrue(Arrays.stream(CompositeOSGiRuntime.getInstance().getBundleContext().getBundles())
          .anyMatch(b -> ("try" + category).equals(b.getSymbolicName())));
      assertEquals("200", post("getProjectID", "projectPath", "/shared/try" + category)[0]);
      String refused = deployed("try" + category, taken);
      assertTrue(refused.contains("<status>failure") && refused.contains("already exists"), refused);
      // getProject's body was decoded as ISO-8859-1, which maps each byte to one character, so
      // getBytes with the same charset restores the exact bytes; the stored bundle is the first
      // one, not the refused one.
      assertTrue(java.util.Arrays.equals(bundle, post("getProject", "projectPath", "/shared/try" + category)[2].getBytes("ISO-8859-1")));
    }
    // trylib imports both library packages and compiles because libraries holds the class folders
    // of tryshared and tryglobal from the loop above. add(20, 1) is Lib.twice(20) + Lib.twice(1) =
    // 40 + 2 = 42.
    assertTrue(deployed("trylib", project("trylib", "soa\nImport-Package: tryshared, tryglobal",
        "<component name=\"Calc\"><implementation.java class=\"trylib.CalcImpl\"/><service name=\"Calc\"><binding.ws uri=\"/Calc\"/></service></component>",
        "Calc", "@org.osoa.sca.annotations.Remotable public interface Calc { int add(int a, int b); }",
        "CalcImpl", "public class CalcImpl implements Calc { public int add(int a, int b) { return tryshared.Lib.twice(a) + tryglobal.Lib.twice(b); } }"))
        .contains("<status>deployed</status>"));
    assertTrue(soapAdd("trylib", 20, 1).contains("<return>42</return>"));

    String[] got = post("getProject", "projectPath", "/shared/trysoa");
    assertEquals("200", got[0]);
    assertTrue(java.util.Arrays.equals(zip, got[2].getBytes("ISO-8859-1")));
    // getProject without a projectPath field is refused with 400.
    assertEquals("400", post("getProject")[0]);
    // Every project deployed here is undeployed, and each undeploy answers 200.
    for (String name : new String[] {"trysoa", "trycis", "tryrest", "trylib", "tryshared", "tryglobal"}) {
      assertEquals("200", post("undeployProject", "projectPath", "/shared/" + name)[0]);
    }
    // http puts the status code first, so a service that is gone answers with text starting with
    // 404.
    assertTrue(soapAdd("trysoa", 20, 22).startsWith("404"));
    assertTrue(http("GET", "/sca/calc/add/20/22", null).startsWith("404"));
    assertEquals("404", post("getProjectID", "projectPath", "/shared/trysoa")[0]);
    // a client reads the data service's WSDL with its schemas as imports, and fetches each where it resolves from the WSDL's address
    h.cacheDataSourcesOnEveryConnection();
    // The WSDL requested with wsdluseImports imports urn:o from ./shared/po; resolved against
    // /services/tcis that is /services/shared/po, which serves the schema.
    assertTrue(http("GET", "/services/tcis?wsdluseImports", null).contains("<xs:import namespace=\"urn:o\" schemaLocation=\"./shared/po\"/>"));
    assertTrue(http("GET", "/services/shared/po", null).startsWith("200 <x:schema"));
  }

  /**
   * Imports, as the archive operations do, a package of the project at path exported from this
   * server, its bundle entry replaced by the given bundle: the import's status.
   */
  static String imported(String path, byte[] bundle) throws Exception {
    // A new admin session, set as the identity service's context, provides the transaction that
    // the archive export and import run in.
    Session s = SessionManager.Provider.getInstance().createAdminSession();
    IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(s));
    TransactionContext t = CisSessionHelper.getTransactionContext(s);
    // Export settings for a package holding only the container at path, without its children;
    // firstChildElement places the reader on settings before readExportSettings.
    StreamReader settings = new StreamReader(null, "UTF-8", new StringReader("<settings xmlns='http://www.telrator.com/services/system/admin/archive'>"
        + "<name>p</name><description>d</description><type>PACKAGE</type><resources><all>false</all><resources><resource><path>" + path
        + "</path><type>CONTAINER</type><includeChildren>false</includeChildren></resource></resources></resources></settings>"));
    settings.firstChildElement();
    String id = ArchiveApi.createExportArchive(t, ArchiveCoder.readExportSettings(settings, t));
    File file = File.createTempFile("archive", ".car");
    file.deleteOnExit();
    // The export is written to a temp .car file that is deleted when the JVM exits.
    ArchiveApi.performExport(t, id, file.getPath());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Copies every entry into a new zip under its name only. contents.xml gets the bundleFiles
    // header entry, and each entry whose name starts with bundles gets the given bundle's bytes
    // instead of its own.
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(file)); ZipOutputStream out = new ZipOutputStream(bytes)) {
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
        byte[] data = in.readAllBytes();
        out.putNextEntry(new ZipEntry(e.getName()));
        if (e.getName().equals("contents.xml")) {
          // the header lists the bundle file, which the export's header keys leave out
          data = new String(data, "UTF-8").replace("</archiveHeader>",
              "<entry name=\"bundleFiles\" type=\"list\"><item>bundle.xml</item></entry></archiveHeader>").getBytes("UTF-8");
        }
        out.write(e.getName().startsWith("bundles") ? bundle : data);
      }
    }
    // Imports the rebuilt archive and returns the import's status; the messages the import
    // collects are discarded.
    return ArchiveApi.performImport(t, ArchiveApi.createImportArchive(t, bytes.toByteArray()), true, new ArrayList<MessageEntry>());
  }

  static void buildWsdl(TransactionContext t) throws Exception {
    WsdlDefinitionSetBuilder builder = WsdlDefinitionSetBuilderFactory.newInstance();
    builder.setMdDefinition((WsDefinitions) t.getWritableRepositoryConnection().getResource(new com.telrator.common.repository.Path("/services/webservices/tcis"), (short) 8));
    builder.buildDefinitionSet();
  }

  /** Deploys the project as the tools do, and waits for its status report. */
  static String deployed(String name, byte[] zip) throws Exception {
    // Polls getStatus every 500 ms, up to 60 times, until the body holds a status other than
    // deploying. If none comes, it returns the text no status for name, which fails every caller's
    // contains check.
    String id = deploy("deployProject", name + ".zip", zip)[1];
    for (int i = 0; i < 60; i++) {
      String status = post("getStatus", "deploymentID", id)[2];
      if (status.contains("<status>") && !status.contains("<status>deploying")) {
        return status;
      }
      Thread.sleep(500);
    }
    return "no status for " + name;
  }

  /** Sends text to the queue as a JMS client does, and answers the text of the reply. */
  static String jmsCall(int brokerPort, String queue, String text) throws Exception {
    // Starts the connection so the consumer can receive, and sends from a non-transacted,
    // auto-acknowledging session with a temporary reply queue. It waits at most 20000 ms, and no
    // reply gives null and so the text null; the connection is closed in every case.
    javax.jms.Connection c = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + brokerPort).createConnection();
    try {
      c.start();
      javax.jms.Session s = c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
      javax.jms.TemporaryQueue replies = s.createTemporaryQueue();
      javax.jms.TextMessage m = s.createTextMessage(text);
      m.setJMSReplyTo(replies);
      s.createProducer(s.createQueue(queue)).send(m);
      javax.jms.Message reply = s.createConsumer(replies).receive(20000);
      return reply instanceof javax.jms.TextMessage ? ((javax.jms.TextMessage) reply).getText() : String.valueOf(reply);
    } finally {
      c.close();
    }
  }

  static String soapAdd(String name, int a, int b) throws Exception {
    return http("POST", "/sca/shared/" + name + "/Calc", "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body>"
        + "<t:add xmlns:t=\"http://" + name + "/\"><arg0>" + a + "</arg0><arg1>" + b + "</arg1></t:add></e:Body></e:Envelope>");
  }

  /**
   * A project bundle rooted at /shared/name: manifest, contribution, one composite of the given
   * components, and the given classes (simple name, body) compiled in package name; a name with a
   * dot is a file of the project (name, text). The category may carry further manifest headers.
   */
  static byte[] project(String name, String category, String components, String... sources) throws Exception {
    Path src = Files.createTempDirectory("src");
    Path classes = Files.createTempDirectory("classes");
    List<String> files = new ArrayList<String>();
    for (int i = 0; i < sources.length; i += 2) {
      if (sources[i].contains(".")) {
        continue;
      }
      Path f = src.resolve(name + "/" + sources[i] + ".java");
      Files.createDirectories(f.getParent());
      Files.write(f, ("package " + name + "; " + sources[i + 1]).getBytes("UTF-8"));
      files.add(f.toString());
    }
    // Compiles against this JVM's class path plus libraries, each entry of which begins with the
    // path separator, so the joined path stays well formed.
    List<String> opts = new ArrayList<String>(java.util.Arrays.asList("-d", classes.toString(), "-cp", System.getProperty("java.class.path") + libraries));
    opts.addAll(files);
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    if (javac.run(null, null, null, opts.toArray(new String[0])) != 0) {
      throw new IllegalStateException("classes of " + name + " do not compile");
    }
    // Adds this project's classes only after they compiled, so later projects in the same JVM,
    // such as trylib, compile against them.
    libraries += java.io.File.pathSeparator + classes;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // Every bundle gets version 1.0.0. A null category leaves out Bundle-Category, and a
      // category containing line breaks adds its further lines as headers, for example
      // Export-Package or a second Bundle-SymbolicName.
      entry(zip, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + name
          + "\nBundle-Version: 1.0.0\nCompositeProjectRoot: /shared/" + name + "\nCompositeProjectName: " + name + "\n"
          + (category == null ? "" : "Bundle-Category: " + category + "\n"));
      entry(zip, "META-INF/sca-contribution.xml", "<contribution xmlns=\"http://www.osoa.org/xmlns/sca/1.0\" xmlns:t=\"http://" + name
          + "\"><deployable composite=\"t:" + name + "\"/></contribution>");
      entry(zip, name + ".composite", "<composite xmlns=\"http://www.osoa.org/xmlns/sca/1.0\" targetNamespace=\"http://" + name
          + "\" name=\"" + name + "\">" + components + "</composite>");
      for (int i = 0; i < sources.length; i += 2) {
        if (sources[i].contains(".")) {
          entry(zip, sources[i], sources[i + 1]);
        }
      }
      // Every compiled class file goes into the zip under its path relative to the classes folder;
      // try-with-resources closes the stream from Files.walk.
      try (java.util.stream.Stream<Path> walk = Files.walk(classes)) {
        for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
          zip.putNextEntry(new ZipEntry(classes.relativize(f).toString()));
          zip.write(Files.readAllBytes(f));
        }
      }
    }
    return bytes.toByteArray();
  }

  private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
    // No closeEntry is needed, because putNextEntry closes the previous entry and closing the
    // stream closes the last one.
    zip.putNextEntry(new ZipEntry(name));
    zip.write(text.getBytes("UTF-8"));
  }

  /** HTTP Basic credentials that resume a new admin session, as PublishedServiceJobTest has them. */
  static String session() throws Exception {
    // Each call makes a new admin session, passes a connection of an explicit-commit transaction
    // for it to cacheDataSources, and encodes user admin@composite with its sessionToken and
    // password x. Each deploy or http request therefore runs in a session of its own.
    Session session = SessionManager.Provider.getInstance().createAdminSession();
    h.cacheDataSources(TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0).getRepositoryConnection());
    String credentials = "admin@composite?sessionToken=" + session.getSessionToken() + ":x";
    return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8"));
  }

  /** The tools' multipart POST to /eclipse/deploy: the answer's code, its deploymentID header and body. */
  static String[] deploy(String requestType, String fileName, byte[] file, String... fields) throws Exception {
    // nanoTime makes each request's boundary distinct from the previous one's.
    String boundary = "----boundary" + System.nanoTime();
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + h.httpPort + "/eclipse/deploy").openConnection();
    c.setRequestMethod("POST");
    c.setRequestProperty("Authorization", session());
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    c.setDoOutput(true);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The requestType pair goes first, then fields, which must come as name, value pairs; an odd
    // count throws ArrayIndexOutOfBoundsException at all[i + 1].
    String[] all = new String[fields.length + 2];
    all[0] = "requestType";
    all[1] = requestType;
    System.arraycopy(fields, 0, all, 2, fields.length);
    for (int i = 0; i < all.length; i += 2) {
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + all[i] + "\"\r\n\r\n" + all[i + 1] + "\r\n").getBytes("UTF-8"));
    }
    // The file becomes the part named project, with the given filename and content type
    // application/zip; the closing boundary follows it.
    if (file != null) {
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"project\"; filename=\"" + fileName
          + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
      body.write(file);
      body.write("\r\n".getBytes("UTF-8"));
    }
    body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
    c.getOutputStream().write(body.toByteArray());
    // Codes below 400 are read from the input stream and others from the error stream, which may
    // be null and then gives an empty body.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    // ISO-8859-1 keeps each body byte as one character, so callers can recover zip bytes; the
    // deploymentID entry is null when the header is absent.
    return new String[] {String.valueOf(c.getResponseCode()), c.getHeaderField("deploymentID"),
        in == null ? "" : new String(in.readAllBytes(), "ISO-8859-1")};
  }

  /** A request of the tools without a file: its code, deploymentID header and body. */
  static String[] post(String requestType, String... fields) throws Exception {
    return deploy(requestType, null, null, fields);
  }

  /**
   * Each soapAction sets the SOAPAction header, a later one replacing an earlier one, and a null
   * body sends no content. The answer is the status code, a space and the UTF-8 body, so callers
   * test its start or contents.
   */
  static String http(String method, String path, String body, String... soapAction) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + h.httpPort + path).openConnection();
    c.setRequestMethod(method);
    c.setRequestProperty("Authorization", session());
    for (String action : soapAction) {
      c.setRequestProperty("SOAPAction", action);
    }
    if (body != null) {
      c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      c.setDoOutput(true);
      c.getOutputStream().write(body.getBytes("UTF-8"));
    }
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), "UTF-8"));
  }

  /** A nil argument of a procedure whose output parameter comes first is a null of its own (input) parameter's type. */
  @Test
  public void nilArgumentAfterOutputParameter() throws Exception {
    // Parameter r comes first and s second. transform gets one nil element named s, and the value
    // must carry VARCHAR, the type of s, not INTEGER, the type of r.
    Parameter[] params = new Parameter[2];
    FakeProcedure proc = new FakeProcedure(null, "p", params);
    params[0] = new FakeParameter(proc, "r", (byte) 4, JdbcDataTypes.INTEGER, (byte) 1);
    params[1] = new FakeParameter(proc, "s", (byte) 1, JdbcDataTypes.VARCHAR, (byte) 1);
    // i:nil, from the XML Schema instance namespace, marks the element as nil.
    OMElement nil = new StAXOMBuilder(new ByteArrayInputStream(
        "<s xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" i:nil=\"true\"/>".getBytes("UTF-8"))).getDocumentElement();
    Object[] values = new OMElement2CISTransformer(new OperationImpl(), proc).transform(new Object[] {nil}, null);
    assertEquals("VARCHAR", ((Value) values[0]).getDataType().getName());
  }
}
