/*
 * Packs bundle deploy and undeploy requests into a zip archive and replays them on import.
 * encodeBundleFile writes an XML definition into the zip entry already open on the stream. The
 * definition lists the undeploy paths and the deploy bundle basenames. It then adds one
 * "bundles"-prefixed zip entry per bundle file. decodeBundleFile reads that definition from the
 * current entry of a ZipInputStream and runs the undeploys. It then walks the remaining entries to
 * deploy each listed bundle, so the definition must come before the bundle entries. Undeploy and
 * deploy failures are returned as WMessage objects rather than thrown.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.api.ApiResources;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.archive.UnclosableInputStream;
import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.server.session.SessionTlv;
import com.telrator.server.soa.deployment.DeploymentWork;
import com.telrator.server.soa.deployment.Message;
import com.telrator.server.soa.deployment.store.BundleStoreManager;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ArchiveBundleFileCoder implements ArchiveConstants {

    static Logger logger = Logger.getLogger(ArchiveBundleFileCoder.class.getName());


    public ArchiveBundleFileCoder() {
    }

    /**
     * Encode the bundle deploy and undeploy lists into the Archive File
     *
     * @param bundleDeploies entries of { path, bundle file }
     * @param bundleUndeploies paths of the bundles to undeploy
     * @param zos the ZipOutputStream where the definition file is to be stored
     * @throws Exception
     */
    public static void encodeBundleFile(List<String[]> bundleDeploies, List<String> bundleUndeploies,
            ZipOutputStream zos) throws Exception {
        // Runs first so that a path which is both redeployed and listed for undeploy is dropped
        // from the undeploy list; it changes the caller's list in place.
        processRedeployBundles(bundleDeploies, bundleUndeploies);
        
        // The writer wraps the zip stream directly and is flushed, not closed, at the end, since
        // closing it would close zos while the bundle entries still have to be written.
        OutputStreamWriter osw = new OutputStreamWriter(zos, "UTF-8");
        XmlWriter xw = new StreamWriter(osw, "UTF-8", true, "1.1");

        xw.writeXmlDeclaration();
        xw.writeStartElement("bundles", null);
        xw.writeElement("packageFormatVersion", null, ArchiveConstants.VALUE_HEADER_VERSION);

        // Store the bundleUndeploies in the archive file
        if (bundleUndeploies != null && bundleUndeploies.size() > 0) {
            xw.writeStartElement("undeploies", null);
            for (Iterator iterator = bundleUndeploies.iterator(); iterator.hasNext();) {
                String path = (String) iterator.next();
                xw.writeElement("path", null, path);
            }
            xw.writeEndElement("undeploies", null);
        }

        // Store the bundleDeploies in the archive file
        // Store just the basenames in the file
        if (bundleDeploies != null && bundleDeploies.size() > 0) {
            xw.writeStartElement("deploies", null);
            for (Iterator iterator = bundleDeploies.iterator(); iterator.hasNext();) {
                String[] bundle = (String[]) iterator.next();
                // Only the basename of the file path in bundle[1] is stored; the project path in
                // bundle[0] is not written, and the decoder matches zip entries by this basename,
                // so "/tmp/out/orders.zip" is listed as "orders.zip".
                xw.writeElement("bundle", null, getBasename(bundle[1]));
            }
            xw.writeEndElement("deploies", null);
        }

        xw.writeEndElement("bundles", null);
        // The flush pushes the buffered XML into the current zip entry before encodeBundles opens
        // new entries; without it the tail of the definition could land inside the first bundle
        // entry.
        osw.flush();

        // Now create the individual bundle entries within the zip
        if (bundleDeploies != null && bundleDeploies.size() > 0) {
            encodeBundles(zos, bundleDeploies);
        }
        
    }


    /**
     * Removes from bundleUndeploies each path that is also the project path (element 0) of a
     * deploy entry. Example: deploys [{"/p/a", "/tmp/a.zip"}] with undeploys ["/p/a", "/p/b"]
     * leaves undeploys as ["/p/b"]. Returns without change when either list is null or empty.
     */
    private static void processRedeployBundles(List<String[]> bundleDeploies, List bundleUndeploies) {
        if (bundleDeploies == null || bundleDeploies.size() == 0) {
            return;
        }
        if (bundleUndeploies == null || bundleUndeploies.size() == 0) {
            return;
        }
        
        for (Iterator iterator = bundleDeploies.iterator(); iterator.hasNext();) {
            String[] deploy = (String[]) iterator.next();
            String path = deploy[0];
            if (bundleUndeploies.contains(path)) {
                bundleUndeploies.remove(path);
            }
        }
    }


    /**
     * Decodes the Bundle definition file found in the Zip Archive stream
     * @param repoConn
     * @param zis the ZipInputStream containing the bundle file and all of its bundle entries
     * @param passClusterCheck
     * @return the list of messages
     * @throws Exception
     */
    public static List decodeBundleFile(RepositoryConnection repoConn, ZipInputStream zis, boolean passClusterCheck) throws Exception {
        List<String> bundleDeploies = new ArrayList<String>();
        List<String> bundleUndeploies = new ArrayList<String>();
        
        List messages = new ArrayList();
        String name = null;
        String path = null;
        String bundle = null;
        String version = null;

        // The reader consumes only the current zip entry; zis is read on afterwards by
        // processBundleDeploies for the bundle entries, so it has to remain usable after this
        // parse.
        XmlReader reader = new StreamReader(null, null, new UnclosableInputStream(zis));

        // An empty stream or a root other than "bundles" yields one message and returns before any
        // undeploy or deploy runs.
        boolean nextElement = reader.firstChildElement();
        if (!nextElement) {
            logger.debug("Archive bundle definition file is empty");
            messages.add(new WMessage(1,
                    102, -1, ApiResources.getBundleMessage(
                            9902061,
                            new Object[] { "bundles" })));
            return messages;
        }

        if (!"bundles".equals(reader.getName())) {
            logger.debug("Archive bundle definition missing main element");
            messages.add(new WMessage(1,
                    102, -1,
                    ApiResources.getBundleMessage(9902061,
                            new Object[] { "bundles" })));
            return messages;
        }

        // Iterate through this element's children
        for (nextElement = reader.firstChildElement(); nextElement; nextElement = reader
            .nextSiblingElement()) {
            name = reader.getName();
            if (name.equals("packageFormatVersion")) {
                version = reader.getAllCharacters();
            } else if (name.equals("undeploies")) {
                // loop though and store the bundleUndeploies
                for (boolean nextChild = reader.firstChildElement(); nextChild; nextChild = reader.nextSiblingElement()) {
                    if (reader.getName().equals("path")) {
                        path = reader.getAllCharacters();
                        bundleUndeploies.add(path);
                    }
                }
            } else if (name.equals("deploies")) {
                // loop though and store the bundleDeploies
                for (boolean nextChild = reader.firstChildElement(); nextChild; nextChild = reader.nextSiblingElement()) {
                    if (reader.getName().equals("bundle")) {
                        bundle = reader.getAllCharacters();
                        bundleDeploies.add(bundle);
                    }
                }
            }
        }
        
        // If no session is bound to the thread, one is started with the thread user's credentials
        // and set as the identity context. The deploy and undeploy calls below then run under that
        // session, which is closed afterwards, and the thread's previous context is put back.
        Session session = SessionTlv.getSessionInThread();
        SecurityContext previousContext = null;
        if (session == null) {
            User user = SessionTlv.getUserInThread(repoConn);
            SessionManager sm = SessionManager.Provider.getInstance();
            session = sm.startSession(user, 4, -1, "localhost", -1, null, user.getPassword().getClearText());
            previousContext = IdentityService.Provider.getInstance().setContext( new ServerSecurityContext(session) );

        }
        
        try {
            // Undeploys run before deploys; each step records its failures in messages and carries
            // on instead of stopping the import.
            processBundleUndeploies(repoConn, bundleUndeploies, messages, passClusterCheck);

            processBundleDeploies(repoConn, zis, bundleDeploies, messages, passClusterCheck);
        } finally {
            // previousContext is only assigned in the branch that started a new session, so a
            // session that was already bound to the thread is left open here.
            if (previousContext != null) {
                session.close(Session.REASON_CLOSED);
                IdentityService.Provider.getInstance().setContext(previousContext);
            }
        }
        
        return messages;
    }

    
    /**
     * Calls undeployProject for each path in order; a failing path adds a message with code 125
     * and the exception text, and the remaining paths are still processed.
     */
    private static void processBundleUndeploies(RepositoryConnection repoConn, List<String> bundleUndeploies, List messages, boolean passClusterCheck) {
        if (bundleUndeploies == null || bundleUndeploies.size() == 0) {
            return;
        }

        for (Iterator<String> iterator = bundleUndeploies.iterator(); iterator.hasNext();) {
            String path = iterator.next();
            try {
                BundleStoreManager.getInstance().undeployProject(repoConn, path);
            } catch (Exception e) {
                messages.add(new WMessage(1, 125, -1, e.getMessage() ));
            }
        }
    }
    
    
    /**
     * Reads the zip entries that follow the definition entry. An entry is deployed only when its
     * name starts with "bundles" and its basename is in the definition's list:
     * "bundles/orders.zip" gives "orders.zip" and is deployed if listed, while "extra/orders.zip"
     * is skipped. Entries that are not listed are passed over without a message.
     */
    private static void processBundleDeploies(RepositoryConnection repoConn, ZipInputStream zis, List bundleDeploies, List messages, boolean passClusterCheck) throws Exception {
        if (bundleDeploies == null || bundleDeploies.size() == 0) {
            return;
        }

        ZipEntry entry = zis.getNextEntry();
        while (entry != null) {
            String name = entry.getName();
            String bname = getBasename( name );
            if (name.startsWith("bundles") && bundleDeploies.contains(bname)) {
                try {
                    // DeploymentWork is given zis itself, positioned at the current entry, so the
                    // bundle content is read straight from the archive; the following getNextEntry
                    // call moves past whatever the deployment left unread.
                    List<Message> msgs = BundleStoreManager.getInstance().deployProject(repoConn, new DeploymentWork(bname, zis), true );
                    for (Iterator<Message> iterator = msgs.iterator(); iterator.hasNext();) {
                        Message msg = iterator.next();
                        // Only deployment messages with code SERIOUS_ERROR are returned, as code
                        // 127, and other messages are dropped; a thrown exception becomes code 126
                        // instead.
                        if (msg.getMsgCode() != null && msg.getMsgCode().equals("SERIOUS_ERROR")) {
                            messages.add(new WMessage(1, 127, -1, msg.getMsgText() ));
                        }
                    }
                } catch (Exception e) {
                    messages.add(new WMessage(1, 126, -1, e.getMessage() ));
                }
            }
            entry = zis.getNextEntry();
        }
    }


    /**
     * Writes one entry per deploy bundle, named "bundles" plus the platform separator plus the
     * basename, and copies the file into it in 2048-byte chunks.
     */
    private static void encodeBundles(ZipOutputStream zos, List<String[]> bundleDeploies) throws Exception {
        if (bundleDeploies == null)
            return;

        for (Iterator iterator = bundleDeploies.iterator(); iterator.hasNext();) {
            String[] bundle = (String[]) iterator.next();

            File file = new File(bundle[1]);
            // A missing file is only logged; its basename is already in the definition, so on
            // import no entry matches it and nothing is deployed for it.
            if (!file.exists()) {
                logger
                        .info("File " + bundle[1] + " does not exist.  Skipping.");
                continue;
            }
            FileInputStream in = null;

            try {
                String name = getBasename(bundle[1]);

                ZipEntry zipEntry = new ZipEntry("bundles" + File.separatorChar + name);
                zos.putNextEntry(zipEntry);

                in = new FileInputStream(file);
                byte buf[] = new byte[2048];
                int len;
                // FileInputStream.read returns -1 at end of file, which ends the copy loop.
                while ((len = in.read(buf)) > 0) {
                   zos.write(buf, 0, len);
                }
                zos.closeEntry();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
    }
    
    
    /**
     * Returns the text after the last '/' or, when no '/' appears past the first character, after
     * the last '\\', so names built with either separator reduce the same way. Examples:
     * "a/b/c.zip" and "a\\b\\c.zip" both give "c.zip", and "c.zip" comes back unchanged. A
     * separator at index 0 alone is kept, because both checks need idx > 0.
     */
    private static String getBasename( String filename ) {
        String name;
        int idx;

        idx = filename.lastIndexOf('/');
        if (idx > 0) {
            name = filename;
            if (idx >= filename.length())
                return name;
            name = filename.substring(1 + idx);
            return name;
        }

        idx = filename.lastIndexOf('\\');
        if (idx > 0) {
            name = filename;
            if (idx >= filename.length())
                return name;
            name = filename.substring(1 + idx);
            return name;
        }

        return filename;
    }


}
