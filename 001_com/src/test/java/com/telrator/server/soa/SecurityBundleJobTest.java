/*
 * Drives a server in child JVMs through two runs that share one folder. The first run creates two
 * users, deploys a security bundle whose login module lets only alice in, enables it through the
 * PAM operations and checks both logins. The second run restarts on the stored repository. It
 * checks that the module still decides, that a redeploy or archive import clashing with a shared
 * bundle's name and version leaves the stored bundle active, and that undeploying lets bob in
 * again. The JUnit method only launches the JVMs; main picks the phase from its arguments, and
 * conf.txt carries the first run's configuration folder to the second.
 */
package com.telrator.server.soa;

import static com.telrator.server.api.AdminApiJobTest.admin;
import static com.telrator.server.api.AdminApiJobTest.invoke;
import static com.telrator.server.soa.SoaDeployJobTest.deploy;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.api.ApiException;
import com.telrator.server.api.ws.security.pam.AddLoginModuleOperation;
import com.telrator.server.api.ws.security.pam.GetAvailableLoginModuleNamesOperation;
import com.telrator.server.api.ws.security.pam.GetLoginModuleListOperation;
import com.telrator.server.api.ws.security.pam.GetSecurityBundleListOperation;
import com.telrator.server.api.ws.security.pam.UpdateGeneralSettingsOperation;
import com.telrator.server.api.ws.security.pam.UpdateSecurityBundleOperation;
import com.telrator.server.api.ws.user.CreateUserOperation;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.token.HttpBasicAuthenticator;
import com.telrator.server.session.Session;
import com.telrator.server.soa.runtime.core.CompositeOSGiRuntime;
import com.telrator.test.ServerHarness;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * A security bundle deployed from the tools (a multipart POST to /eclipse/deploy) whose JAAS login
 * module, registered by the bundle's activator, is taken into the login sequence through the PAM
 * operations and then decides who logs in. The server runs in a JVM of its own whose working
 * directory (its apps folder, where the bundles and Felix's cache are written) is a temp folder
 * linking the checkout's apps.
 */
public class SecurityBundleJobTest {

  /**
   * The PAM operations' namespace as an attribute in single quotes, spliced into the root element
   * of each request.
   */
  static final String PAM = "xmlns='http://www.telrator.com/services/system/util/security'";

  @Test
  public void loginModuleOfADeployedSecurityBundleDecidesWhoLogsIn() throws Exception {
    File dir = ServerHarness.ownFolder();
    // Both child JVMs run in the same folder, so the second one finds the conf.txt and files the
    // first left behind; the argument restart makes main call restarted.
    ServerHarness.runJvmInFolder(SecurityBundleJobTest.class, dir);
    // the server restarted on the same repository and apps folder
    ServerHarness.runJvmInFolder(SecurityBundleJobTest.class, dir, "restart");
  }

  /**
   * With no argument it runs the first phase, and with any argument the restart phase. Any
   * Throwable, assertion failures included, is printed and ends the JVM with status 1; success
   * ends it with 0.
   */
  public static void main(String[] args) {
    try {
      if (args.length == 0) {
        run();
      } else {
        restarted();
      }
      System.exit(0);
    } catch (Throwable e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  static void run() throws Exception {
    ServerHarness h = ServerHarness.start("security_bundle_repo");
    SoaDeployJobTest.h = h; // whose deploy sends the tools' requests
    h.startJetty();
    h.moveToLevel(8);
    Session admin = admin();
    // Creates alice and bob in composite with passwords alicepw and bobpw, the credentials login()
    // tries later, so both are valid repository users.
    for (String user : new String[] {"alice", "bob"}) {
      invoke(admin, new CreateUserOperation(), "<createUser xmlns='http://www.telrator.com/services/system/admin/user'><domainName>composite"
          + "</domainName><userName>" + user + "</userName><password>" + user + "pw</password><explicitRights/></createUser>");
    }
    // deploy answers with the code, the deploymentID header and the body; index 1 is the id that
    // getStatus is polled with.
    String id = deploy("deployProject", "securitybundle.jar", bundle("1.0.0"))[1];
    String status = "";
    // Polls every 500 ms, at most 30 times, and stops at the first answer that contains a status
    // element; the assertion then requires bundle id 1 and status deployed.
    for (int i = 0; i < 30 && !status.contains("<status>"); i++) {
      Thread.sleep(500);
      status = deploy("getStatus", null, null, "deploymentID", id)[2];
    }
    assertTrue(status.contains("<bundleID>1</bundleID>") && status.contains("<status>deployed</status>"), status);
    // The name the module is listed under: the bundle's symbolic name, one backslash (doubled in
    // the literal), then the class name.
    String module = "securitybundle\\oneuser.OneUserModule";
    assertTrue(invoke(admin, new GetAvailableLoginModuleNamesOperation(), "<getAvailableLoginModuleNames " + PAM + "/>")
        .contains("<ns1:name>" + module + "</ns1:name>"));
    // Keeps the text of the last ns1:id element, because the greedy .* before it skips earlier
    // ones; since . does not match line breaks, this extraction relies on a one-line answer.
    String bundleId = invoke(admin, new GetSecurityBundleListOperation(), "<getSecurityBundleList " + PAM + "/>")
        .replaceAll(".*<ns1:id>(.*)</ns1:id>.*", "$1");
    invoke(admin, new UpdateSecurityBundleOperation(), "<updateSecurityBundle " + PAM + "><id>" + bundleId + "</id><isEnabled>true</isEnabled></updateSecurityBundle>");
    invoke(admin, new UpdateGeneralSettingsOperation(), "<updateGeneralSettings " + PAM + "><enablePAM>true</enablePAM><mayDisallowUser>true</mayDisallowUser></updateGeneralSettings>");
    // Adds the module, enabled, to the login sequence; its id is extracted as for the bundle and
    // must then appear in the module list.
    String moduleId = invoke(admin, new AddLoginModuleOperation(), "<addLoginModule " + PAM + "><name>" + module + "</name><enabled>true</enabled></addLoginModule>")
        .replaceAll(".*<ns1:id>(.*)</ns1:id>.*", "$1");
    assertTrue(invoke(admin, new GetLoginModuleListOperation(), "<getLoginModuleList " + PAM + "/>").contains(moduleId));
    assertTrue(login("alice:alicepw"));
    // bob is a valid repository user with the right password, so his refusal comes from the
    // module, which lets in only alice.
    assertFalse(login("bob:bobpw"));
    ServerHarness.keepDatabase = true;
    // Writes the harness's configuration folder to conf.txt in the working folder; restarted()
    // reads it to restart on the same setup.
    Files.writeString(Path.of("conf.txt"), h.confDir.getAbsolutePath());
  }

  /** After the restart the stored bundle is installed again and its module still decides, also after a failed redeploy; then it is undeployed. */
  static void restarted() throws Exception {
    ServerHarness h = ServerHarness.restart("security_bundle_repo", new File(Files.readString(Path.of("conf.txt"))));
    SoaDeployJobTest.h = h;
    h.startJetty();
    h.moveToLevel(8);
    Session admin = admin();
    String module = "securitybundle\\oneuser.OneUserModule";
    assertTrue(invoke(admin, new GetAvailableLoginModuleNamesOperation(), "<getAvailableLoginModuleNames " + PAM + "/>")
        .contains("<ns1:name>" + module + "</ns1:name>"));
    assertTrue(login("alice:alicepw"));
    assertFalse(login("bob:bobpw"));
    // an archive import, then a redeploy, whose bundle fails validation (a shared bundle holds its name and version) keep the stored bundle running
    assertTrue(SoaDeployJobTest.deployed("securityshared", SoaDeployJobTest.project("securityshared",
        "shared\nBundle-SymbolicName: securitybundle\nBundle-Version: 2.0.0", "", "Lib", "public class Lib { }")).contains("<status>deployed</status>"));
    // The shared project deployed just before adds the headers Bundle-SymbolicName securitybundle
    // and Bundle-Version 2.0.0, so an import bringing bundle 2.0.0 for this project must fail with
    // ApiException.
    assertThrows(ApiException.class, () -> SoaDeployJobTest.imported("/security/securitybundle", bundle("2.0.0")));
    // After the failed import, the stored securitybundle must still be installed and in the ACTIVE
    // state.
    assertTrue(Arrays.stream(CompositeOSGiRuntime.getInstance().getBundleContext().getBundles())
        .anyMatch(b -> "securitybundle".equals(b.getSymbolicName()) && b.getState() == Bundle.ACTIVE));
    String refused = SoaDeployJobTest.deployed("securitybundle", bundle("2.0.0"));
    assertTrue(refused.contains("<status>failure") && refused.contains("already exists"), refused);
    // getProject still returns the stored archive, whose bytes start with PK as every zip file's
    // do.
    assertTrue(SoaDeployJobTest.post("getProject", "projectPath", "/security/securitybundle")[2].startsWith("PK"));
    assertTrue(Arrays.stream(CompositeOSGiRuntime.getInstance().getBundleContext().getBundles())
        .anyMatch(b -> "securitybundle".equals(b.getSymbolicName()) && b.getState() == Bundle.ACTIVE));
    assertTrue(login("alice:alicepw"));
    String bundleId = invoke(admin, new GetSecurityBundleListOperation(), "<getSecurityBundleList " + PAM + "/>")
        .replaceAll(".*<ns1:id>(.*)</ns1:id>.*", "$1");
    // undeployed (an enabled bundle may not be), the module is gone and bob logs in again
    invoke(admin, new UpdateSecurityBundleOperation(), "<updateSecurityBundle " + PAM + "><id>" + bundleId + "</id><isEnabled>false</isEnabled></updateSecurityBundle>");
    deploy("undeployProject", null, null, "projectPath", "/security/securitybundle");
    // After the undeploy the module name is gone from the available names, and bob can log in
    // again.
    assertFalse(invoke(admin, new GetAvailableLoginModuleNamesOperation(), "<getAvailableLoginModuleNames " + PAM + "/>").contains(module));
    assertTrue(login("bob:bobpw"));
  }

  /** The security bundle: a login module that lets alice in and refuses everyone else, and the activator that registers it. */
  static byte[] bundle(String version) throws Exception {
    Path src = Files.createTempDirectory("src");
    Path classes = Files.createTempDirectory("classes");
    Files.createDirectories(src.resolve("oneuser"));
    // The module asks the callback handler for the name only, never for the password, and throws
    // FailedLoginException for any name but alice; commit, abort and logout do nothing, so it adds
    // no principals.
    Files.writeString(src.resolve("oneuser/OneUserModule.java"), "package oneuser;\n"
        + "import java.util.Map; import javax.security.auth.Subject; import javax.security.auth.callback.*;\n"
        + "import javax.security.auth.login.*; import javax.security.auth.spi.LoginModule;\n"
        + "public class OneUserModule implements LoginModule {\n"
        + "  CallbackHandler handler;\n"
        + "  public void initialize(Subject s, CallbackHandler h, Map<String, ?> state, Map<String, ?> options) { handler = h; }\n"
        + "  public boolean login() throws LoginException {\n"
        + "    NameCallback name = new NameCallback(\"name\");\n"
        + "    try { handler.handle(new Callback[] {name}); } catch (Exception e) { throw new LoginException(e.toString()); }\n"
        + "    if (!\"alice\".equals(name.getName())) throw new FailedLoginException(name.getName());\n"
        + "    return true;\n"
        + "  }\n"
        + "  public boolean commit() { return true; }\n"
        + "  public boolean abort() { return true; }\n"
        + "  public boolean logout() { return true; }\n"
        + "}\n");
    // On start the activator looks up the SecurityRegistrar service and registers the module class
    // with it; stop does not unregister anything.
    Files.writeString(src.resolve("oneuser/Activator.java"), "package oneuser;\n"
        + "import com.telrator.common.security.api.SecurityRegistrar; import org.osgi.framework.*;\n"
        + "public class Activator implements BundleActivator {\n"
        + "  public void start(BundleContext ctx) {\n"
        + "    ((SecurityRegistrar) ctx.getService(ctx.getServiceReference(SecurityRegistrar.class.getName())))\n"
        + "        .registerLoginModule(ctx, OneUserModule.class);\n"
        + "  }\n"
        + "  public void stop(BundleContext ctx) {}\n"
        + "}\n");
    // getSystemJavaCompiler gives null when the running Java has no compiler; run returns 0 only
    // when both files compile.
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "-cp", System.getProperty("java.class.path"),
        src.resolve("oneuser/OneUserModule.java").toString(), src.resolve("oneuser/Activator.java").toString()) != 0) {
      throw new IllegalStateException("the bundle's classes do not compile");
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // CompositeProjectRoot /security/securitybundle is the path that undeployProject, getProject
      // and the import use later. The line that starts with a space continues the Import-Package
      // header, as the manifest format defines.
      zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
      zip.write(("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: securitybundle\nBundle-Version: " + version + "\n"
          + "CompositeProjectRoot: /security/securitybundle\nCompositeProjectName: securitybundle\nBundle-Category: security\n"
          + "Bundle-Activator: oneuser.Activator\nImport-Package: org.osgi.framework, javax.security.auth, javax.security.auth.callback,\n"
          + " javax.security.auth.login, javax.security.auth.spi, com.telrator.common.security.api\n").getBytes(StandardCharsets.UTF_8));
      for (String c : new String[] {"oneuser/OneUserModule.class", "oneuser/Activator.class"}) {
        zip.putNextEntry(new ZipEntry(c));
        zip.write(Files.readAllBytes(classes.resolve(c)));
      }
    }
    return bytes.toByteArray();
  }

  /** Logs in with HTTP Basic as a client does, taking no session: whether the login went through. */
  static boolean login(String credentials) throws Exception {
    AuthenticatorContext ctx = new AuthenticatorContext(true);
    RepositoryConnection c = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
    ctx.setRepositoryConnection(c);
    try {
      new HttpBasicAuthenticator(ctx, "Basic").authenticate(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
      return ctx.getErrorMessage() == null;
    } finally {
      // The connection is closed and detached from the context even when authenticate throws.
      c.close(!c.isReadOnly());
      ctx.setRepositoryConnection(null);
    }
  }
}
