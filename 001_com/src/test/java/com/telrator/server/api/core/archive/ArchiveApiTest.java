/*
 * Builds a package of nested folders, a group and two users on one server, exports it as a PACKAGE
 * and as a BACKUP archive, and has a child JVM import each archive into another database. The
 * child prints a status, the report's messages and a description of what it finds. The parent
 * compares that description with one taken from its own repository, so describe sorts children and
 * groups to give the same text for the same content on both sides. A second test builds a bundle
 * zip and applies it on a thread that has an identity context but no session, then compares the
 * active session count and the thread's session before and after.
 */
package com.telrator.server.api.core.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.repository.Path;
import com.telrator.common.security.EncryptionManager;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.api.core.Archive;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.DomainMemberReference;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.UserApi;
import com.telrator.server.api.ws.archive.ArchiveCoder;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Member;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.server.session.SessionTlv;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.test.ServerHarness;
import com.telrator.xml.stream.StreamReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipOutputStream;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * A package with users and a backup exported from one repository database and imported into
 * another, as the archive operations call ArchiveApi. One server a JVM: the import runs in a
 * second JVM, {@link #main}, on a repository database of its own.
 */
public class ArchiveApiTest {

  /**
   * Namespace of the settings documents read by ArchiveCoder.
   */
  private static final String NS = "http://www.telrator.com/services/system/admin/archive";
  /**
   * Declares the c prefix inside the userNames and importOptions start tags, whose c:name children
   * use it.
   */
  private static final String NAMES = " xmlns:c='http://www.telrator.com/services/system/util/common'";

  @Test
  public void exportedArchivesImportIntoAnotherRepository() throws Exception {
    ServerHarness h = start("archive_export_repo");
    TransactionContext t = adminTransaction();
    Path pkg = new Path("/shared/e_pkg");
    // The tree is e_pkg holding sub1 (which holds deeper) and sub2; sub2 and e_user2 get null
    // where the others get text, so the comparison also covers an absent value.
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 1, (short) -10, "e_pkg", "package", false);
    CreateResourceApi.createResource(t, pkg, (short) 1, (short) -10, "sub1", "first", false);
    CreateResourceApi.createResource(t, new Path("/shared/e_pkg/sub1"), (short) 1, (short) -10, "deeper", "deeper", false);
    CreateResourceApi.createResource(t, pkg, (short) 1, (short) -10, "sub2", null, false);
    UserApi.createGroup(t, "e_group", "composite", 0, "group");
    UserApi.createUser(t, "e_user1", "composite", "pw1", 0, "user one");
    UserApi.createUser(t, "e_user2", "composite", "pw2", 0, null);
    // Only e_user1 is added to e_group, so the two users' group sets printed by describe differ.
    UserApi.addUserToGroups(t, "composite", "e_user1", Arrays.asList(new DomainMemberReference("e_group", "composite")));
    t.commit();

    // The export runs in a new transaction, after the setup was committed.
    t = adminTransaction();
    // With every "all" set to false, only e_pkg and its children, the two named users and e_group
    // (with no user names listed) are selected.
    File pkgFile = export(t, "PACKAGE", "<resources><all>false</all><resources><resource><path>/shared/e_pkg</path>"
        + "<type>CONTAINER</type><includeChildren>true</includeChildren></resource></resources></resources>"
        + "<users><users><domain><name>composite</name><all>false</all><userNames" + NAMES + ">"
        + "<c:name>e_user1</c:name><c:name>e_user2</c:name></userNames></domain></users>"
        + "<groups><domain><name>composite</name><all>false</all><group><name>e_group</name><all>false</all>"
        + "<userNames/></group></domain></groups></users>");
    // a backup is of the whole server: no resource list
    File backupFile = export(t, "BACKUP", "<users><all>true</all></users>");
    // Taken from the exporting repository; the child's output has to contain this text verbatim.
    String expected = describe(t.getRepositoryConnection());

    for (File archive : new File[] {pkgFile, backupFile}) {
      // Arguments go in the order main reads them: database, archive file, key file; both archives
      // are imported into the same database name, each in its own JVM.
      String out = ServerHarness.runJvm(ArchiveApiTest.class, "archive_import_repo", archive.getPath(),
          new File(h.confDir, "conf/server/encryption.key").getPath());
      // Drops whatever the child printed while starting up; if no "STATUS " line was printed,
      // indexOf returns -1 and substring throws.
      String result = out.substring(out.indexOf("STATUS "));
      // the import report carries the code's messages (9302068: resources imported)
      assertTrue(result.startsWith("STATUS SUCCESS") && result.contains("9302068"), result);
      // The REPORT line comes from reading the report again after the import.
      assertTrue(result.contains("REPORT SUCCESS"), result);
      assertTrue(result.contains(expected), archive.getName() + ":\n" + expected + "\n--- imported:\n" + result);
    }
  }

  @Test
  public void aBundleFileAppliedOnAThreadWithoutASessionLeavesNoSessionOpen() throws Exception {
    ServerHarness h = start("archive_export_repo");
    TransactionContext t = adminTransaction();
    UserApi.createUser(t, "b_user", "composite", "pw", 0, null);
    t.commit();
    // Removes the admin context left by adminTransaction, so the beginContext below gives the
    // thread only b_user's identity.
    IdentityService.Provider.getInstance().clearCurrentContext();
    // h.transaction rather than adminTransaction, so that no session is created or bound for this
    // thread.
    t = h.transaction();
    // the thread acts as the user and has no session bound
    IdentityService.Provider.getInstance().beginContext(t.getRepositoryConnection().getDomain("composite").getUser("b_user").getId());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
      // The bundle names one path that this test never creates; the list is copied into an
      // ArrayList, so the list passed is mutable.
      Archive.createBundleFile(null, new ArrayList<String>(List.of("/shared/no_project")), zos);
    }
    // Counted right before applying, so the equal count afterwards, together with no session in
    // the thread, shows that anything applyBundleFile opened was closed again.
    int sessions = SessionManager.Provider.getInstance().getNumActiveSessions();
    Archive.applyBundleFile(t.getRepositoryConnection(), List.of("bundle.xml"), bytes.toByteArray(), true);
    assertEquals(sessions, SessionManager.Provider.getInstance().getNumActiveSessions());
    assertNull(SessionTlv.getSessionInThread());
    t.commit();
  }

  private static File export(TransactionContext t, String type, String parts) throws Exception {
    // Name and type both take the archive type and description is "d"; parts follows the type
    // element, and the returned id is what performExport needs.
    String id = ArchiveApi.createExportArchive(t, ArchiveCoder.readExportSettings(reader("<settings xmlns='" + NS
        + "'><name>" + type + "</name><description>d</description><type>" + type + "</type>" + parts + "</settings>"), t));
    // The temporary .car file is removed when the JVM exits.
    File file = File.createTempFile("archive_" + type, ".car");
    file.deleteOnExit();
    ArchiveApi.performExport(t, id, file.getPath());
    return file;
  }

  private static StreamReader reader(String xml) throws Exception {
    // Leaves the reader on the root element, where the ArchiveCoder readers start.
    StreamReader r = new StreamReader(null, "UTF-8", new StringReader(xml));
    r.firstChildElement();
    return r;
  }

  /**
   * The second server: imports the archive {@code args[1]} into repository database {@code args[0]}.
   * It shares the first server's encryption key {@code args[2]}, as the servers of one site do
   * (the archive carries the users' passwords encrypted).
   */
  public static void main(String[] args) throws Exception {
    // Every failure is printed to stdout, the only stream the parent reads, and ends the JVM with
    // status 1; System.exit ends it even while server threads are still running.
    try {
      // Overwrites the static serverKey by reflection with an AES key decoded from the trimmed
      // Base64 text of the first server's key file, before this server starts.
      ServerHarness.field(EncryptionManager.class, "serverKey").set(null, new SecretKeySpec(
          Base64.getDecoder().decode(new String(Files.readAllBytes(new File(args[2]).toPath())).trim()), "AES"));
      start(args[0]);
      TransactionContext t = adminTransaction();
      // The archive is created from the raw file bytes; the returned id ties the settings, the
      // import and the report together.
      String id = ArchiveApi.createImportArchive(t, Files.readAllBytes(new File(args[1]).toPath()));
      // INCLUDE_USERS makes the users and group part of the import, which the printed description
      // then shows.
      ArchiveApi.updateImportSettings(t, id, ArchiveCoder.readImportSettings(reader("<settings xmlns='" + NS
          + "'><importOptions" + NAMES + "><c:name>INCLUDE_USERS</c:name></importOptions></settings>"), t));
      List<MessageEntry> report = new ArrayList<MessageEntry>();
      // performImport fills report, and each entry is printed as "MSG code message", which is
      // where the parent finds the imported-resources code.
      System.out.println("STATUS " + ArchiveApi.performImport(t, id, true, report) + " report=" + report.size());
      for (MessageEntry m : report) {
        System.out.println("MSG " + m.getCode() + " " + m.getMessage());
      }
      // the report of a finished import is still there to read
      System.out.println("REPORT " + ArchiveApi.getArchiveImportReport(t, id, false, new ArrayList<MessageEntry>()));
      // A fresh admin transaction reads the imported repository for the comparison.
      System.out.println(describe(adminTransaction().getRepositoryConnection()));
    } catch (Throwable e) {
      e.printStackTrace(System.out);
      System.exit(1);
    }
    System.exit(0);
  }

  /** The server on its repository database, which alone its repository data source introspects. */
  private static ServerHarness start(String database) throws Exception {
    // The extra configuration line sets the repository's database catalog to the name given.
    ServerHarness h = ServerHarness.start(database, "/server/config/database/databaseCatalog = " + database);
    h.moveToLevel(8);
    return h;
  }

  /**
   * Every call creates a new admin session, sets the current thread's identity context from it and
   * returns that session's transaction context; nothing here closes the session.
   */
  private static TransactionContext adminTransaction() {
    Session s = SessionManager.Provider.getInstance().createAdminSession();
    IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(s));
    return CisSessionHelper.getTransactionContext(s);
  }

  /** The folders under /shared/e_pkg with their annotations, the users with theirs, their rights and their groups. */
  private static String describe(RepositoryConnection c) {
    StringBuilder sb = new StringBuilder();
    describe((Metadata) c.getResource(new Path("/shared/e_pkg"), (short) 1), sb);
    Domain d = c.getDomain("composite");
    for (String name : new String[] {"e_user1", "e_user2"}) {
      User u = d.getUser(name);
      TreeSet<String> groups = new TreeSet<String>();
      // A TreeSet, so the group order does not depend on what getMemberGroups returns.
      for (Object g : u.getMemberGroups()) {
        groups.add(((Member) g).getName());
      }
      sb.append(name).append(' ').append(u.getAnnotation()).append(' ').append(u.getExplicitRights()).append(' ')
          .append(groups).append('\n');
    }
    return sb.append("e_group ").append(d.getGroup("e_group").getAnnotation()).toString();
  }

  private static void describe(Metadata folder, StringBuilder sb) {
    sb.append(folder.getPath()).append(' ').append(folder.getAnnotation()).append('\n');
    // Children are keyed by name, so sub1 and its child print before sub2 whatever order the
    // repository gives; a second child with the same name would replace the first.
    java.util.TreeMap<String, Metadata> children = new java.util.TreeMap<String, Metadata>();
    for (Object child : folder.getChildren()) {
      children.put(((Metadata) child).getName(), (Metadata) child);
    }
    for (Metadata child : children.values()) {
      describe(child, sb);
    }
  }
}
