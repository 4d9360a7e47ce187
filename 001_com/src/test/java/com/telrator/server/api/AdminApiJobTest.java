/*
 * Drives the admin web-service operations in-process against one harness server with Jetty
 * running. Each operation gets an XML request body through invoke, which runs it in a transaction
 * of a session and turns an InvocationFailedException into a string starting with "FAULT ".
 * Sessions come from admin(), which binds a new built-in admin session to the identity service, or
 * from login, which goes through HTTP Basic authentication. LDAP tests start a local slapd on a
 * free port and stop it in finally blocks; HTTP tests go through get. The harness is started once
 * in start and shared by every test, so repository state carries over between them.
 */
package com.telrator.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.telrator.common.api.ApiException;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.api.ws.resource.GetResourceOperation;
import com.telrator.server.api.ws.resource.GetResourcePrivilegesOperation;
import com.telrator.server.api.ws.resource.PathTypePair;
import com.telrator.server.api.ws.resource.UpdateOperationProcedureOperation;
import com.telrator.server.api.ws.resource.UpdateResourceEnabledOperation;
import com.telrator.server.api.ws.resource.UpdateResourcePrivilegesOperation;
import com.telrator.server.api.ws.server.GetServerActionsOperation;
import com.telrator.server.api.ws.server.PerformServerActionOperation;
import com.telrator.server.api.ws.user.CreateDomainOperation;
import com.telrator.server.api.ws.user.CreateGroupOperation;
import com.telrator.server.api.ws.user.CreateUserOperation;
import com.telrator.server.api.ws.user.GetDomainGroupsOperation;
import com.telrator.server.api.ws.user.GetGroupsByUserOperation;
import com.telrator.server.api.ws.user.UpdateDomainOperation;
import com.telrator.server.api.ws.user.UpdateUserOperation;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.internal.IdCidPair;
import com.telrator.server.repository.internal.JdbcRepository;
import com.telrator.server.request.FakeParameter;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.token.HttpBasicAuthenticator;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.server.wsapi.WsapiServlet;
import com.telrator.test.ServerHarness;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/**
 * The jobs of the admin API behind the licence check: sessions, resources, users and domains,
 * privileges and server actions, each through its operations with the SOAP bodies a client sends.
 */
public class AdminApiJobTest {

  /**
   * Default-namespace declarations pasted into the root or attribute element of each request, so
   * its child elements fall in the namespace the operation reads.
   */
  static final String RESOURCE = "xmlns='http://www.telrator.com/services/system/admin/resource'";
  static final String USER = "xmlns='http://www.telrator.com/services/system/admin/user'";
  static final String SERVER = "xmlns='http://www.telrator.com/services/system/admin/server'";
  static final String COMMON = "xmlns='http://www.telrator.com/services/system/util/common'";

  /**
   * Set once in start and read by get for its HTTP port, and by the tests for transactions and the
   * repository database name.
   */
  static ServerHarness h;

  @BeforeAll
  static void start() throws Exception {
    h = ServerHarness.start("admin_api_repo");
    h.startJetty();
    h.moveToLevel(9);
  }

  /**
   * Logs in with HTTP Basic as a client does: the session, or null. The connection is closed as the
   * server's authentication filter closes it, committed if the login wrote (a first LDAP login).
   */
  static Session login(String credentials) throws Exception {
    AuthenticatorContext ctx = new AuthenticatorContext(true);
    RepositoryConnection c = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
    ctx.setRepositoryConnection(c);
    HttpBasicAuthenticator auth = new HttpBasicAuthenticator(ctx, "Basic");
    try {
      // The credentials are Base64-encoded as they would follow "Basic " in a header; "admin:" is
      // a user with an empty password.
      auth.authenticate(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
      // A login counts as refused whenever the context holds an error message, and tests then
      // assert refusal with assertNull.
      return ctx.getErrorMessage() == null ? auth.getSession() : null;
    } finally {
      c.close(!c.isReadOnly());
      // The context drops its reference once the connection is closed.
      ctx.setRepositoryConnection(null);
    }
  }

  /** A session of the built-in admin, as the server makes its own. */
  public static Session admin() {
    // Each call makes a new admin session and rebinds the identity service to it, so the latest
    // call's session is the current identity.
    Session s = SessionManager.Provider.getInstance().createAdminSession();
    IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(s));
    return s;
  }

  /** Runs the operation in a transaction of the session: the response, or "FAULT " and the fault. */
  public static String invoke(Session s, ApiOperation op, String request) throws Exception {
    TransactionContext t = CisSessionHelper.getTransactionContext(s);
    // The request becomes a one-element XML input array. The output array has two slots: the
    // response in slot 0 and the fault in slot 1.
    Value in = JdbcDataTypes.XML.createValue();
    in.setString(request);
    Value[] out = {JdbcDataTypes.XML.createValue(), JdbcDataTypes.XML.createValue()};
    try {
      // Commits only when the operation returns, and rolls back on InvocationFailedException so a
      // failed operation leaves no writes. A null response is returned as "" rather than "null".
      op.invoke(null, t, new Value[] {in}, out);
      t.commit();
      return out[0].isNull() ? "" : out[0].toString();
    } catch (InvocationFailedException e) {
      t.rollback();
      // Tests match this text with regexes, such as "FAULT (?s).*9901203.*enabled.*".
      return "FAULT " + out[1];
    }
  }

  /**
   * True when a TCP connect to loopback on the port succeeds; used to wait for slapd. The socket
   * is closed at once by try-with-resources.
   */
  static boolean listens(int port) {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Builds one attribute element in the common namespace. The value is inserted as is, so any
   * markup in it must already be escaped.
   */
  static String attr(String name, String type, String value) {
    return "<attribute " + COMMON + "><name>" + name + "</name><type>" + type + "</type><value>" + value
        + "</value></attribute>";
  }

  @Test
  public void adminOfANewInstallationLogsInWithoutPasswordAndSetsOne() throws Exception {
    // A new installation's admin gets a session with an empty password.
    Session s = login("admin:");
    assertNotNull(s);
    invoke(s, new UpdateUserOperation(), "<updateUser " + USER
        + "><domainName>composite</domainName><userName>admin</userName><password>first1</password></updateUser>");
    // After updateUser sets a password, that password logs in and the empty one is refused.
    assertNotNull(login("admin:first1"));
    assertNull(login("admin:"));
  }

  @Test
  public void builtInProceduresPoliciesAndSystemTablesAreLoaded() throws Exception {
    Session s = admin();
    // Each row holds a path, a resource type and a text the FULL response must contain; a failure
    // prints the whole response.
    for (String[] r : new String[][] {{"/lib/util/SendEMail", "PROCEDURE", "Sends an e-mail"},
        {"/policy/security/system/Http-Basic-Authentication.xml", "POLICY", "Http Basic Authentication"},
        {"/services/webservices/system/admin/server/operations/getServerActions", "PROCEDURE", "performServerAction"},
        {"/services/databases/system/ALL_USERS", "TABLE", "each user"},
        {"/lib/resource/ResourceDefs", "DEFINITION_SET", "RESOURCE_SUBTYPE_SQL_DEFINITION_SET"}}) {
      String response = invoke(s, new GetResourceOperation(), "<getResource " + RESOURCE + "><path>" + r[0]
          + "</path><type>" + r[1] + "</type><detail>FULL</detail></getResource>");
      assertTrue(response.contains(r[2]), response);
    }
  }

  /**
   * Debian's slapd on {@code port} of loopback, its directory dc=example,dc=com (administrator
   * cn=admin, password secret) holding {@code entries}; the test is skipped without slapd.
   */
  static Process slapd(File dir, int port, String entries) throws Exception {
    // assumeTrue makes the test skipped rather than failed when the binary is absent.
    assumeTrue(new File("/usr/sbin/slapd").exists(), "Debian's slapd is not installed");
    // The db directory must exist before slapadd fills it, because the config's directory line
    // points at it.
    new File(dir, "db").mkdir();
    // The config loads the schemas that the entries' object classes use, and an mdb database for
    // the suffix with the root DN and password that the domain attributes repeat.
    Files.writeString(new File(dir, "slapd.conf").toPath(), "include /etc/ldap/schema/core.schema\n"
        + "include /etc/ldap/schema/cosine.schema\ninclude /etc/ldap/schema/inetorgperson.schema\n"
        + "modulepath /usr/lib/ldap\nmoduleload back_mdb\ndatabase mdb\nsuffix dc=example,dc=com\n"
        + "rootdn cn=admin,dc=example,dc=com\nrootpw secret\ndirectory " + dir + "/db\n");
    // The base entry comes first, followed by a blank line, so the caller's entries must be LDIF
    // records separated by blank lines.
    Files.writeString(new File(dir, "data.ldif").toPath(),
        "dn: dc=example,dc=com\nobjectClass: dcObject\nobjectClass: organization\no: Example\ndc: example\n\n" + entries);
    String conf = new File(dir, "slapd.conf").getPath();
    // slapadd loads the LDIF offline before the server starts; a nonzero exit fails the test.
    assertEquals(0, new ProcessBuilder("/usr/sbin/slapadd", "-f", conf, "-l", dir + "/data.ldif")
        .inheritIO().start().waitFor());
    // With -d slapd stays in the foreground, so the returned Process is the server itself and
    // destroy stops it. Its output goes to slapd.log in the temp dir.
    Process slapd = new ProcessBuilder("/usr/sbin/slapd", "-f", conf, "-h", "ldap://127.0.0.1:" + port + "/", "-d", "0")
        .redirectErrorStream(true).redirectOutput(new File(dir, "slapd.log")).start();
    // Polls at most 100 times, 100 ms apart, which is about ten seconds. If the port never opens,
    // the method returns anyway and the later steps fail.
    for (int i = 0; i < 100 && !listens(port); i++) {
      Thread.sleep(100);
    }
    return slapd;
  }

  static void stop(Process slapd) throws Exception {
    slapd.destroy();
    // Waits at most ten seconds for the process to exit; a timeout is not reported.
    slapd.waitFor(10, TimeUnit.SECONDS);
  }

  /** The attributes of an LDAP domain over the directory of slapd on {@code port}, without its administrator password. */
  static String ldapAttributes(int port) {
    // Shared by create and update. The URL's base DN matches the slapd suffix, and the admin name
    // matches its rootdn.
    return attr("a_domain_subtype", "STRING", "iPlanet")
        + attr("a_domain_url", "STRING", "ldap://127.0.0.1:" + port + "/dc=example,dc=com")
        + attr("a_domain_admin_name", "STRING", "cn=admin,dc=example,dc=com");
  }

  /** Creates the LDAP domain {@code name} over slapd on {@code port}: the response. */
  static String createLdapDomain(Session s, String name, int port) throws Exception {
    // the administrator's password in clear text, as a client sends it
    return invoke(s, new CreateDomainOperation(), "<createDomain " + USER + "><domainName>" + name
        + "</domainName><domainType>LDAP</domainType><isBlocking>true</isBlocking><attributes>" + ldapAttributes(port)
        + attr("a_domain_admin_password", "PASSWORD_STRING", "secret") + "</attributes></createDomain>");
  }

  @Test
  public void ldapDomainLetsInTheUsersOfItsGroupsOnly(@TempDir File dir) throws Exception {
    // A port found free just now, so parallel or repeated runs do not collide on a fixed port.
    int port = ServerHarness.freePort();
    // Two users with passwords, and a group that lists only the first of them as a member.
    Process slapd = slapd(dir, port,
        "dn: uid=alice,dc=example,dc=com\nobjectClass: inetOrgPerson\nuid: alice\ncn: Alice\nsn: A\nuserPassword: apw\n\n"
        + "dn: uid=bob,dc=example,dc=com\nobjectClass: inetOrgPerson\nuid: bob\ncn: Bob\nsn: B\nuserPassword: bpw\n\n"
        + "dn: cn=analysts,dc=example,dc=com\nobjectClass: groupOfNames\ncn: analysts\n"
        + "member: uid=alice,dc=example,dc=com\n");
    try {
      Session s = admin();
      String created = createLdapDomain(s, "ldap1", port);
      assertTrue(created.contains("SUCCESS"), created);
      // a new administrator password is taken on the current one
      String updated = invoke(s, new UpdateDomainOperation(), "<updateDomain " + USER
          + "><domainName>ldap1</domainName><attributes>" + ldapAttributes(port)
          + attr("a_domain_admin_password", "PASSWORD_STRING", "secret")
          + attr("a_domain_admin_new_password", "PASSWORD_STRING", "secret") + "</attributes></updateDomain>");
      // The new password equals the current one, so the domain still binds to slapd for the logins
      // below.
      assertFalse(updated.startsWith("FAULT"), updated);
      // The local group has the directory group's name. The asserts below then expect the member
      // to log in, a wrong password to be refused, and the non-member to be refused even with the
      // right password.
      invoke(s, new CreateGroupOperation(), "<createGroup " + USER
          + "><domainName>ldap1</domainName><groupName>analysts</groupName></createGroup>");
      assertNotNull(login("alice@ldap1:apw"));
      assertNull(login("alice@ldap1:wrong"));
      assertNull(login("bob@ldap1:bpw"));
    } finally {
      stop(slapd);
    }
  }

  @Test
  public void firstLdapLoginDropsALocalGroupTheDirectoryLacksAndJoinsTheUsersGroups(@TempDir File dir) throws Exception {
    int port = ServerHarness.freePort();
    Process slapd = slapd(dir, port,
        "dn: uid=lara,dc=example,dc=com\nobjectClass: inetOrgPerson\nuid: lara\ncn: Lara\nsn: L\nuserPassword: lpw\n\n"
        + "dn: cn=ldapstaff,dc=example,dc=com\nobjectClass: groupOfNames\ncn: ldapstaff\n"
        + "member: uid=lara,dc=example,dc=com\n");
    try {
      Session s = admin();
      // Its name differs from the earlier domain, since both tests share one repository.
      createLdapDomain(s, "b_ldap2", port);
      // One local group that exists in the directory and one that does not.
      for (String group : new String[] {"ldapstaff", "stale"}) {
        invoke(s, new CreateGroupOperation(), "<createGroup " + USER
            + "><domainName>b_ldap2</domainName><groupName>" + group + "</groupName></createGroup>");
      }
      // This first login is the one that writes, and login commits its connection in that case.
      assertNotNull(login("lara@b_ldap2:lpw"));
      s = admin();
      String groups = invoke(s, new GetDomainGroupsOperation(), "<getDomainGroups " + USER
          + "><domainName>b_ldap2</domainName><scope>LOCAL_ONLY</scope></getDomainGroups>");
      // LOCAL_ONLY lists the groups stored in the repository. After the login the directory's
      // group must remain and the other must be gone.
      assertTrue(groups.contains(">ldapstaff<") && !groups.contains(">stale<"), groups);
      String laras = invoke(s, new GetGroupsByUserOperation(), "<getGroupsByUser " + USER
          + "><domainName>b_ldap2</domainName><userName>lara</userName></getGroupsByUser>");
      // The user is now a member of the directory's group.
      assertTrue(laras.contains(">ldapstaff<"), laras);
    } finally {
      stop(slapd);
    }
  }

  @Test
  public void privilegesGrantedToAUserAreListed() throws Exception {
    Session s = admin();
    invoke(s, new CreateUserOperation(), "<createUser " + USER
        + "><domainName>composite</domainName><userName>carol</userName><password>carolpw</password></createUser>");
    // A non-recursive grant on /shared. The privileges are one space-separated list in the privs
    // element.
    invoke(s, new UpdateResourcePrivilegesOperation(), "<updateResourcePrivileges " + RESOURCE
        + "><updateRecursively>false</updateRecursively><privilegeEntries><privilegeEntry><path>/shared</path>"
        + "<type>CONTAINER</type><privileges><privilege><domain>composite</domain><name>carol</name>"
        + "<nameType>USER</nameType><privs>READ WRITE</privs></privilege></privileges></privilegeEntry>"
        + "</privilegeEntries></updateResourcePrivileges>");
    String listed = invoke(s, new GetResourcePrivilegesOperation(), "<getResourcePrivileges " + RESOURCE
        + "><entries><entry><path>/shared</path><type>CONTAINER</type></entry></entries></getResourcePrivileges>");
    // (?s) lets .* cross line breaks, and [^>]* allows a namespace prefix on each element name.
    // The user's name must come before the privileges.
    assertTrue(listed.matches("(?s).*<[^>]*name>carol<.*<[^>]*privs>READ WRITE<.*"), listed);
  }

  @Test
  public void updateOperationProcedureIsDeclaredWithItsOwnRequestAndResponse() {
    // Parameters 0 and 1 are the request and the response. Each data type name must be the
    // operation's own element name, with "Response" added for the output.
    List<?> params = new UpdateOperationProcedureOperation().getBuiltInProcedureInfo().getParameters();
    assertEquals("updateOperationProcedure", ((FakeParameter) params.get(0)).getDataType().getName());
    assertEquals("updateOperationProcedureResponse", ((FakeParameter) params.get(1)).getDataType().getName());
  }

  @Test
  public void updateResourceEnabledWithoutEnabledIsRefusedAsMissingIt() throws Exception {
    // The request leaves out the enabled element. The fault must carry the number in the pattern
    // and name enabled.
    String fault = invoke(admin(), new UpdateResourceEnabledOperation(), "<updateResourceEnabled " + RESOURCE
        + "><path>/shared</path><type>CONTAINER</type><detail>SIMPLE</detail></updateResourceEnabled>");
    assertTrue(fault.matches("FAULT (?s).*9901203.*enabled.*"), fault);
  }

  @Test
  public void serverActionsAreListedAndRefuseAMissingRequiredAttribute() throws Exception {
    Session s = admin();
    // a request in the schema's namespace
    String actions = invoke(s, new GetServerActionsOperation(), "<getServerActions " + SERVER + "/>");
    assertTrue(actions.contains("Returns the given message"), actions);
    // %s is filled with an attributes element, or with nothing to leave out the required message
    // attribute.
    String echo = "<performServerAction " + SERVER + "><actionName>Echo</actionName>%s</performServerAction>";
    // Echo returns the message it is given.
    assertTrue(invoke(s, new PerformServerActionOperation(),
        String.format(echo, "<attributes>" + attr("message", "STRING", "hi") + "</attributes>")).contains("hi"));
    // Without attributes, the fault must name the common namespace, the number in the pattern and
    // the attribute message, in that order.
    String fault = invoke(s, new PerformServerActionOperation(), String.format(echo, ""));
    assertTrue(fault.matches("FAULT (?s).*http://www.telrator.com/services/system/util/common.*9901056.*message.*"), fault);
  }

  /** A GET of {@code path} over HTTP as the admin, with HTTP Basic as a client sends it. */
  static HttpURLConnection get(String path) throws Exception {
    // The request goes to loopback on the harness's HTTP port; the client names the host
    // 127.0.0.1.
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + h.httpPort + path).openConnection();
    // The user part carries the token of a fresh admin session after the domain; the password part
    // is x.
    String credentials = "admin@composite?sessionToken=" + admin().getSessionToken() + ":x";
    // The Basic header is set by hand and sent when the connection is first used.
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    return c;
  }

  @Test
  public void aResourceNameThatCannotBeLookedUpIsAnsweredWithAnError() throws Exception {
    // %25 is an encoded percent sign, so the last path segment is "100%"; the server must answer
    // with status 500.
    assertEquals(500, get("/services/system/admin/100%25").getResponseCode());
  }

  /** The host a client names (127.0.0.1 here) builds the links of its own request only, not those of other threads. */
  @Test
  public void aClientsHostNameStaysWithItsRequest() throws Exception {
    get("/services/system/admin/100%25").getResponseCode();
    assertFalse(WsapiServlet.getBaseURL().startsWith("http://127.0.0.1:"), WsapiServlet.getBaseURL());
  }

  /**
   * Reads the WSDL at {@code path} over HTTP with WSDL4J, as a client does, and checks that it names
   * the operation with its input and output elements of namespace {@code ns} and holds that schema.
   */
  static void assertWsdlOperation(String path, String ns, String operation) throws Exception {
    // The WSDL is parsed from the HTTP response stream with a null base URI.
    Definition d = WSDLFactory.newInstance().newWSDLReader().readWSDL(null, new InputSource(get(path).getInputStream()));
    Operation op = null;
    // Every binding is asked for the operation. The last one that has it wins, and op stays null
    // when none does.
    for (Object binding : d.getAllBindings().values()) {
      BindingOperation bop = ((Binding) binding).getBindingOperation(operation, null, null);
      op = bop == null ? op : bop.getOperation();
    }
    assertNotNull(op, path);
    // Only the first part of each message is checked: the input's element must be the operation in
    // ns, and the output's the operation plus "Response".
    assertEquals(new QName(ns, operation), ((Part) op.getInput().getMessage().getParts().values().iterator().next()).getElementName());
    assertEquals(new QName(ns, operation + "Response"), ((Part) op.getOutput().getMessage().getParts().values().iterator().next()).getElementName());
    boolean held = false;
    // held turns true if any schema in the types section has ns as its targetNamespace.
    for (Object schema : d.getTypes().getExtensibilityElements()) {
      held |= ns.equals(((Schema) schema).getElement().getAttribute("targetNamespace"));
    }
    assertTrue(held, path);
  }

  @Test
  public void wsdlsOfTheAdminAndUtilServicesNameTheirOperationsAndHoldTheirSchemas() throws Exception {
    // as the start builds them: the data services' definitions, then their impact tested over the loaded operations
    TransactionContext t = h.transaction();
    // For the admin and util services, creates the Definitions metadata in each webservices
    // container and runs the impact test on it, as the server start does.
    for (String service : new String[] {"admin", "util"}) {
      Container ds = (Container) t.getWritableRepositoryConnection().getResource(new Path("/services/webservices/system/" + service), (short) 8);
      ImpactApi.testImpact(t.getWritableRepositoryConnection(), ds.createMetadata("Definitions", (short) 10, (short) -124));
    }
    t.commit();
    // Data sources are cached on every connection before the HTTP requests read the WSDLs.
    h.cacheDataSourcesOnEveryConnection();
    assertWsdlOperation("/services/system/admin/resource/resourcePort?wsdl", "http://www.telrator.com/services/system/admin/resource", "getResource");
    // The util WSDL is checked against the session namespace for beginSession.
    assertWsdlOperation("/services/system/util?wsdl", "http://www.telrator.com/services/system/util/session", "beginSession");
  }

  /** Unlocking a list in which one resource is missing fails with NotFound, not with an empty answer. */
  @Test
  public void unlockingAListWithAMissingResourceFails() throws Exception {
    TransactionContext t = h.transaction();
    // One entry whose path was never created.
    List<PathTypePair> entries = List.of(new PathTypePair(new Path("/shared/unlock_missing"), (short) 1));
    // The thrown ApiException must carry code 9901012. The transaction is rolled back because
    // nothing in it is kept.
    assertEquals(9901012, assertThrows(ApiException.class, () -> ResourceApi.unlockResources(t, entries, null)).getCode());
    t.rollback();
  }

  /** All resource ids at a commit come with the cid of their latest version; a deleted resource is left out. */
  @Test
  public void allResourceIdCidsAreThoseOfTheLatestVersions() throws Exception {
    TransactionContext t = h.transaction();
    // Both resources are created in one commit. The next transaction changes one and deletes the
    // other.
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 1, (short) -10, "cids_kept", "first", false);
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 1, (short) -10, "cids_gone", null, false);
    t.commit();
    t = h.transaction();
    RepositoryConnection repo = t.getWritableRepositoryConnection();
    // The annotation change gives cids_kept a newer version than its creation.
    repo.getResource(new Path("/shared/cids_kept"), (short) 1).setAnnotation("second");
    Metadata gone = repo.getResource(new Path("/shared/cids_gone"), (short) 1);
    // The id is kept before the delete so the result can be searched for it afterwards.
    int goneId = gone.getId();
    gone.delete();
    t.commit();
    t = h.transaction();
    // Read in a new transaction after the commit, so the pair holds the cid of the stored latest
    // version.
    Metadata kept = t.getRepositoryConnection().getResource(new Path("/shared/cids_kept"), (short) 1);
    IdCidPair latest = new IdCidPair(kept.getId(), kept.getCid());
    t.commit();
    // The private repository method is run by reflection with Integer.MAX_VALUE as its argument.
    List<?> idCids = (List<?>) ServerHarness.invoke(JdbcRepository.class, RepositoryManager.Provider.getInstance().getRepository(),
        "fetchAllResourceIdCids", Integer.MAX_VALUE);
    // contains relies on IdCidPair equality, so both the id and the cid must match.
    assertTrue(idCids.contains(latest));
    assertFalse(idCids.stream().anyMatch(p -> ((IdCidPair) p).id == goneId));
  }

  /** A group marked external stays marked when it is changed after its domain's groups were loaded. */
  @Test
  public void anExternalGroupChangedAfterItsDomainsGroupsWereLoadedStaysExternal() throws Exception {
    invoke(admin(), new CreateGroupOperation(), "<createGroup " + USER
        + "><domainName>composite</domainName><groupName>ext_staff</groupName></createGroup>");
    TransactionContext t = h.transaction();
    // Marked external in its own committed transaction, before the cache flush.
    t.getWritableRepositoryConnection().getDomain("composite").getGroup("ext_staff").setExternal(true);
    t.commit();
    // With the cache flushed, getGroups loads the domain's groups again from the repository.
    RepositoryManager.Provider.getInstance().getRepository().flushCache(); // as the Clear Repository Cache action
    t = h.transaction();
    // The change goes through the list loaded by getGroups rather than getGroup, which is the case
    // under test.
    for (Object g : t.getWritableRepositoryConnection().getDomain("composite").getGroups()) {
      if (((Group) g).getName().equals("ext_staff")) ((Group) g).setAnnotation("changed");
    }
    t.commit();
    // Reads the stored rows over JDBC with the newest cid first, so the first row is the latest
    // version of the group.
    try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + h.database, "root", "");
         java.sql.ResultSet r = c.createStatement().executeQuery("select isexternal, annotation from security_members where name = 'ext_staff' order by cid desc")) {
      // r.next() must be true first. The newest row must then hold the new annotation and still be
      // marked external.
      assertTrue(r.next() && "changed".equals(r.getString(2)));
      assertTrue(r.getBoolean(1));
    }
  }
}
