/*
 * Packs binary payloads into an archive and restores them on import. On export, encodeBinaryFiles
 * writes a UTF-8 XML manifest rooted at "binaryfile" that lists Java procedure jars, statistics
 * files and keystores. While it writes, it fills a map from archive name to source file URI, and
 * encodeJarFiles later streams that map into a zip under "binary"; encodeNormalFiles adds
 * configuration files under "files". On import, decodeBinaryFiles walks the manifest and hands
 * each element to decodeJar, decodeKeystore or the statistics reader, and those pull payload bytes
 * from the zip byte array through getJarFromBinary. Statistics are restored in two passes:
 * manifest elements are collected first, then the zip is scanned once.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.FileUtil;
import com.telrator.common.Pair;
import com.telrator.common.api.ApiResources;
import com.telrator.common.archive.ArchiveChangeInfo;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.archive.ArchiveMetadataCoderUtil;
import com.telrator.common.archive.UnclosableInputStream;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.server.qe.stats.StatisticsManager;
import com.telrator.server.qe.stats.StatsStatus;
import com.telrator.server.qe.stats.Util;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.security.KeyStoreUtil;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stateless helper made of static methods; implementing ArchiveConstants gives unqualified access
 * to constants such as VALUE_HEADER_VERSION.
 */
public class ArchiveBinaryFileCoder implements ArchiveConstants {
	static Logger logger = Logger.getLogger(ArchiveBinaryFileCoder.class.getName());

    /**
     * Adds files, given relative to the configured server configuration install directory, as zip
     * entries named "files" plus the platform separator plus the relative path. A null collection
     * adds nothing, and paths that do not exist are skipped without any log. A directory is
     * expanded into its children, and the method recurses on them.
     */
    public static void encodeNormalFiles(ZipOutputStream zos, Collection<String> files) throws Exception {
        if (files == null) return;
        for(String relativeFilePath : files) {
            // The install directory is looked up again for every path, including every recursive
            // call, so each relative path resolves against the same root.
            File f = new File(NewConfig.getString("/server/config/files/serverConfInstallDirectory"), relativeFilePath);
            if (!f.exists()) continue;
            if (f.isDirectory()) {
                String[] dirFiles = f.list();
                if (dirFiles != null) {
                    Collection<String>subFiles = new ArrayList<String>();
                    for (String subFile : dirFiles) {
                        // Names starting with "." are left out. For example, a directory "conf"
                        // holding "a.xml" and ".svn" contributes only "conf" plus separator plus
                        // "a.xml".
                        if (subFile != null && !subFile.startsWith(".")) {
                            subFiles.add(relativeFilePath + File.separator + subFile);
                        }
                    }
                    // The child paths keep the parent's relative prefix, so nested files come out
                    // as entries such as files/conf/sub/b.xml on a system whose separator is a
                    // slash.
                    encodeNormalFiles(zos, subFiles);
                }
                continue;
            }
            // The separator comes from the exporting platform, so a Windows export uses
            // backslashes; decodeNormalFiles accepts both kinds.
            zos.putNextEntry(new ZipEntry("files" + File.separator + relativeFilePath));

            FileInputStream in = null;
            try {
                in = new FileInputStream(f);
                byte buf[] = new byte[2048];
                int len;
                // The file is copied in chunks of up to 2048 bytes. The loop stops when read
                // returns -1 at end of file.
                while ((len = in.read(buf)) > 0) {
                    zos.write(buf, 0, len);
                }
                zos.closeEntry();
            } finally {
                if (in != null) try {in.close();} catch (IOException ex) {};
            }

            zos.closeEntry();
        }
    }

    /**
     * Writes the payload for each map entry produced by encodeBinaryFiles. The key becomes the
     * entry name after "binary" and the platform separator, and the value's path, a file URI
     * string, names the bytes to copy. The map must not be null.
     */
    public static void encodeJarFiles(ZipOutputStream zos, Map<String, PathHashPair> fileMapping) throws Exception {
        if (fileMapping.isEmpty()) return;
        Iterator iterator = fileMapping.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry entry = (Entry)iterator.next();
            String name = (String)entry.getKey();
            ZipEntry zipEntry = new ZipEntry("binary" + File.separatorChar + name);
            zos.putNextEntry(zipEntry);

            String jar = ((PathHashPair)entry.getValue()).getPath();
            // The stored string goes through URL and URI before it becomes a File. A string that
            // is not an absolute file URI throws here or in the File constructor, and the whole
            // export stops.
            URL url = new URL(jar);
            jar = url.toString();
            URI uri = new URI(jar);

            File file = new File(uri);
            // A source file that no longer exists is logged at info level and skipped, and the
            // loop goes on to the next map entry.
            if (!file.exists()) {
                logger.info("File " + jar + " does not exist.  Skipping.");
                continue;
            }

            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                byte buf[] = new byte[2048];
                int len;
                while ((len = in.read(buf)) > 0) {
                    zos.write(buf, 0, len);
                }
                zos.closeEntry();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {}
                }
            }
        }
    }

    /**
     * Writes the manifest to outputStream and returns the map from archive name to source path and
     * optional MD5. The caller must hand that map to encodeJarFiles so the named payloads reach
     * the zip. Sections come in a fixed order: jars, then statistics, then keystores. Each later
     * section picks names that avoid keys already in the map, so changing the order changes the
     * archive names. The writer is flushed, not closed, so outputStream stays open for the caller.
     */
    public static Map encodeBinaryFiles(RepositoryConnection repoConn, OutputStream outputStream, Map settings,
            Collection jarMetadata, Collection offlineMetadata, boolean includeJars,
            boolean includeOfflineCardinality, boolean includeKeystore) throws Exception {
        OutputStreamWriter osw = new OutputStreamWriter(outputStream, "UTF-8");
        XmlWriter xw = new StreamWriter(osw, "UTF-8", true, "1.1");
        xw.writeXmlDeclaration();

        xw.writeStartElement("binaryfile", null);
        // The format version is the first child, ahead of any payload element.
        xw.writeElement("packageFormatVersion", null, VALUE_HEADER_VERSION);

        // This map is the only link between the manifest names and the bytes written later. Every
        // "file", "fileKey" or "statusKey" text in the XML is a key in it.
        Map<String, PathHashPair> fileMapping = new HashMap<String,PathHashPair>();

        if (includeJars)
            processJars(repoConn, xw, settings, jarMetadata, fileMapping);

        if (includeOfflineCardinality)
            encodeStatisticsData(repoConn, xw, offlineMetadata, fileMapping);

        if (includeKeystore)
            processKeystoreFiles(repoConn, xw, settings, fileMapping);

        xw.writeEndElement("binaryfile", null);
        osw.flush();

        return fileMapping;
    }

    /**
     * Checks four keystore locations in fixed order: keystore, truststore, strong keystore, strong
     * truststore. Each found file becomes its own manifest element.
     */
    private static void processKeystoreFiles(RepositoryConnection repoConn, XmlWriter xw, Map settings,
            Map<String, PathHashPair> fileMapping) throws Exception {
        processKeystoreFile(xw, fileMapping, "keyStore", "/server/communications/keystoreLocation");
        processKeystoreFile(xw, fileMapping, "trustStore", "/server/communications/truststoreLocation");
        processKeystoreFile(xw, fileMapping, "strongKeyStore", "/server/communications/strongKeystoreLocation");
        processKeystoreFile(xw, fileMapping, "strongTrustStore", "/server/communications/strongTruststoreLocation");
    }

    /**
     * Adds one keystore file under elemName when its configured location is set and exists;
     * otherwise nothing is written. On a name clash the base name gets a counter starting at 1.
     * For example, if "server.jks" is already a key, the next file is stored as "server.jks1",
     * then "server.jks2". No hash is stored, so keystores never take part in the content matching
     * done for jars.
     */
    private static void processKeystoreFile(XmlWriter xw, Map<String, PathHashPair> fileMapping, String elemName, String cfgName) throws Exception {
        String loc = (String) NewConfig.getString(cfgName);
        if (loc == null) {
            return;
        }
        File file = new File(loc);
        if (!file.exists()) {
            return;
        }
        String name = file.getName();
        int suffix = 1;
        while (fileMapping.containsKey(name)) {
            name = file.getName() + (suffix++);
        }

        fileMapping.put(name, new PathHashPair(file.toURI().toString(), null));
        xw.writeStartElement(elemName, null);
        xw.writeElement("file", null, name);
        xw.writeEndElement(elemName, null);
    }

    /**
     * Restores one keystore or truststore element. The "file" child names the zip entry, and the
     * destination comes from the location configured for the kind chosen by isStrong and keystore.
     * Archives whose header "archiveVersion" is below 8 are written to a temporary name, validated
     * by loading, then renamed onto the configured location. Newer archives keep the archive's own
     * file name, or use "imported.keystore" when the configured file already exists. Every outcome
     * is reported by adding a WMessage to messages. The header must hold an integer string under
     * "archiveVersion", or parseInt fails.
     */
    public static void decodeKeystore(XmlReader reader, RepositoryConnection repoConn, Map settings,
            ArchiveChangeInfo changeInfo, List messages, byte[] data,
             boolean isStrong, Map header, boolean keystore) throws Exception {
        String keystoreLoc = null;
        // The children are read before any early return, so the reader has finished the element
        // whatever is decided below. If several "file" children exist, the last one wins.
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            String name = reader.getName();
            if ("file".equals(name)) {
                keystoreLoc = reader.getAllCharacters();
            }
        }
        // When the settings exclude keystores, only a message is added and nothing is written to
        // disk.
        if (Archive.excludeKeystores(settings)) {
            String message = ApiResources.getBundleMessage(9902105, new Object[] {keystoreLoc});
            messages.add(new WMessage(3, 309, -1, message));
            return;
        }

        // The configured value is a file path. Only its parent is used as the target directory,
        // and the full path is the rename target for older archives.
        String keystoreDirectory = null;
        if (keystore) {
            keystoreDirectory = NewConfig.getString(isStrong ? "/server/communications/strongKeystoreLocation" : "/server/communications/keystoreLocation");
        } else {
            keystoreDirectory = NewConfig.getString(isStrong ? "/server/communications/strongTruststoreLocation" : "/server/communications/truststoreLocation");
        }
        if (keystoreDirectory == null || keystoreDirectory.trim().length() == 0) {
            Object[] args = {"Invalid keystore location specified in configuration.  Please specify a valid "+(isStrong ? "strong" : "weak")+" keystore location."};
            String message = ApiResources.getBundleMessage(9902104, args);
            messages.add(new WMessage(3, 309, -1, message));
            return;
        }

        // Whether the configured file already exists decides both the destination name and the
        // warning added at the end.
        File file = new File(keystoreDirectory);
        boolean existed = false;
        if (file.exists()) {
            existed = true;
        }
        // A configured path with no directory part, such as a bare "server.jks", has no parent,
        // and the method returns without writing anything or adding a message.
        File dir = file.getParentFile();
        if (dir == null) {
            return;
        }

        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        // Example: archiveVersion "7" makes older true, so the data goes to temp.keystore, or
        // temp.keystore1, temp.keystore2 and so on if those exist. Version "8" with the configured
        // file present gives imported.keystore with the same numbering.
        boolean older = (Integer.parseInt((String)header.get("archiveVersion")) < 8);
        if (older || existed) {
            file = new File(dir, (older ? "temp.keystore" : "imported.keystore"));
            int  suffix = 1;
            while (file.exists()){
                file = new File(dir,  (older ? "temp.keystore" + (suffix++) : "imported.keystore" + (suffix++)));
            }
        } else {
            // A newer archive with no existing configured file lands in the configured directory
            // under the archive's name for the keystore. For example, configured /opt/ks/a.jks and
            // archive name "b.jks" produce /opt/ks/b.jks.
            file = new File(dir, new File(keystoreLoc).getName());
        }

        // The stream comes back positioned at the start of the matching "binary" entry, or null if
        // the zip has no such entry.
        ZipInputStream zis = getJarFromBinary(data, keystoreLoc);

        OutputStream out = null;
        try {
            // With no matching entry an error message is added and the method returns. Nothing is
            // created, because the output stream is opened only in the other branch.
            if (zis == null) {
            	String name = "binary/" + keystoreLoc;
                String message = ApiResources.getBundleMessage(9902087, new Object[] {name});
                messages.add(new WMessage(1, 116, -1, message));
                return;
            } else {
                out = new FileOutputStream(file);
                byte buf[] = new byte[2048];
                int len;
                while ((len = zis.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        } finally {
            if (out != null) {
                out.close();
            }
            if (zis != null) {
                zis.close();
            }
        }

        // Only older archives are loaded, using the keystore or truststore type and password from
        // configuration. For any error code other than 1900707 the written file is deleted and the
        // method stops. For that one code, the rename target below switches to the strong keystore
        // location.
        if (older) {
            try {
                if (keystore) {
                    KeyStoreUtil.loadKeyStore(file, NewConfig.getString("/server/communications/keystoreType"),
                        NewConfig.getPasswordString("/server/communications/keystorePassword").getClearText(), true);
                } else {
                    KeyStoreUtil.loadKeyStore(file, NewConfig.getString("/server/communications/truststoreType"),
                        NewConfig.getPasswordString("/server/communications/truststorePassword").getClearText(), true);
                }
            } catch (CompositeSecurityException e) {
                if (e.getErrorCode() != 1900707) {
                    String message = ApiResources.getBundleMessage(9902104, new Object[] {keystoreLoc, keystoreDirectory, e.getMessage()});
                    messages.add(new WMessage(1, 455, -1, message));
                    file.delete();
                    return;
                }
                keystoreDirectory = (String) NewConfig.getString("/server/communications/strongKeystoreLocation");
                if (keystoreDirectory == null || keystoreDirectory.trim().length() == 0) {
                    Object[] args = {"Invalid keystore location specified in configuration.  Please specify a valid strong keystore location."};
                    String message = ApiResources.getBundleMessage(9902104, args);
                    messages.add(new WMessage(3, 309, -1, message));
                    return;
                }
            }
            // The temporary file is moved onto the configured path only if nothing is there. If
            // the rename fails, the file keeps its temporary name, the failure is logged, and the
            // success message below names that file.
            File target = new File(keystoreDirectory);
            if (!target.exists()) {
                if (file.renameTo(target)) {
                    file = target;
                } else {
                    logger.log("Unable to rename " + file + " to " + keystoreDirectory);
                }
            }
        }
        String message = ApiResources.getBundleMessage(9302086, new Object[] {keystoreLoc, file});
        messages.add(new WMessage(3, 306, -1, message));
        // When a file was already configured, the import sits next to it under a new name, and
        // this warning asks for a manual switch.
        if (existed) {
            Object[] args = {keystoreLoc, keystoreDirectory,
                "the keystore file:"+keystoreDirectory+" already existed, if you want to use the keystore file from archive file, please switch it manually!"};
            message = ApiResources.getBundleMessage(9902104, args);
            messages.add(new WMessage(2, 309, -1, message));
        }
        System.out.println("\n***** Keystore : " + keystoreLoc + " : " + keystoreDirectory + ": file :" + file + "***** " );
    }

    /**
     * For each resource id whose metadata supports statistics, writes a "statisticsData" element.
     * It holds the container's path, the table's path, and archive keys for the statistics file
     * and the status file when they exist on disk. Resources with neither file are skipped. A key
     * is the file's base name, or that name plus a counter if the name is already in the map. The
     * counter starts at 0, is kept separately for statistics and status names, and is applied once
     * without checking again.
     */
    private static void encodeStatisticsData(RepositoryConnection repoConn, XmlWriter xw, Collection<Integer>metaIDs, Map<String, PathHashPair> fileMapping) throws Exception {

        int nameCount = 0;
        int statusNameCount = 0;

        // Example for a collision: the first clashing statistics file "t.stats" becomes "t.stats0"
        // and the next one "t.stats1", while status names count from 0 on their own counter.
        for (int metaId : metaIDs) {
            Metadata m = repoConn.getResource(metaId);
            if (!StatisticsApi.isStatsSupported(m)) {
                continue;
            }

            Metadata ds = StatisticsApi.getContainer(m);
            File f = new File (Util.getFileName(m));
            File statusFile = new File(Util.getStatusFileName(m));
            if (!f.exists() && !statusFile.exists()) {
                continue;
            }

            xw.writeStartElement("statisticsData");
            xw.writeElement("datasourcePath", ds.getPath().toString());
            xw.writeElement("tablePath", m.getPath().toString());

            if (f.exists()) {
                String name;
                if (fileMapping.containsKey(f.getName())) {
                    name = f.getName() + (nameCount++);
                } else {
                    name = f.getName();
                }
                // The value is the file's URI with no hash, so encodeJarFiles copies it like any
                // other entry.
                fileMapping.put(name, new PathHashPair(f.toURI().toString(), null));
                xw.writeElement("fileKey", name);
            }

            if (statusFile.exists()) {
                String name;
                if (fileMapping.containsKey(statusFile.getName())) {
                    name = statusFile.getName() + (statusNameCount++);
                } else {
                    name = statusFile.getName();
                }
                fileMapping.put(name, new PathHashPair(statusFile.toURI().toString(), null));
                xw.writeElement("statusKey", name);
            }

            xw.writeEndElement("statisticsData");
        }

    }

    /**
     * Decides the archive name for one jar given as a URL string. It returns a pair whose left
     * side is that name and whose right side is an MD5 digest if one was computed, otherwise null.
     * It returns null, after logging, when the string cannot become a file, or when the file is
     * unreadable or a directory. When the base name is already mapped, an earlier entry with the
     * same path string, or with the same name, hash and bytes, is reused. Otherwise the name gets
     * a numeric suffix.
     */
    private static PathHashPair prepareJarForBinary(Metadata m, Map<String, PathHashPair> fileMapping, String jar) throws Exception {
        try {
            // When the string is not an existing plain path, the URL, URI and File conversions run
            // only so that a malformed string throws into the catch below; the File they build is
            // discarded.
            if (!new File(jar).exists()) {
                String uriString = new URL(jar).toString();
                new File(new URI(uriString));
            }
            // From here the string must be an absolute "file" URI. A plain path such as /opt/a.jar
            // is not absolute as a URI, so the File constructor throws and the jar is skipped
            // through the catch.
            File newFile = new File(new URI(jar));
            if (!newFile.canRead()) {
                logger.log("Jar file " + jar + " cannot be read for resource " +
                    m.getPath() + ". Continuing on without exporting this jar file");
                return null;
            } else if (newFile.isDirectory()) {
                logger.log("Jar file " + jar + " for resource " + m.getPath() +
                        " is a directory. Continuing on without exporting this file.");
                return null;
            }
        } catch (Exception e) {
            String msg = "Unable to decode url: " + jar + " for resource " + m.getPath() +
                "  due to exception: " + e.getMessage() +
                ".  Continuing export without including this JAR in the export file.";
            logger.log(msg);
            return null;
        }
        // This File is built from the raw string only to take its last name segment. For example,
        // "file:/opt/lib/a.jar" gives "a.jar".
        File file = new File(jar);
        String name = file.getName();
        boolean renameJar = true;
        byte[] newJarHash = null;
        if ( fileMapping.containsKey(name) ) {
            String mappingString = getNameAtPath(fileMapping, jar);
            if ( mappingString == null ) {
                // The hash is null when the jar is not a regular file or is larger than
                // Integer.MAX_VALUE bytes. Arrays.equals counts two nulls as equal, so the final
                // byte comparison is then what decides.
                newJarHash = md5Hash(new File(new URI(jar)));
                Iterator<Entry<String, PathHashPair>> iter = fileMapping.entrySet().iterator();
                Entry<String, PathHashPair> entry;
                while ( iter.hasNext() ) {
                    entry = iter.next();
                    File f = new File(new URI(entry.getValue().getPath()));
                    // A name match, then a hash match, then a full byte comparison must all hold
                    // before an earlier entry's name is reused for this jar.
                    if ( f.getName().equals(name) && entry.getValue().hashEquals(newJarHash)
                            && compareFileAtPath(entry.getValue().getPath(), jar) ) {
                        name = entry.getKey();
                        renameJar = false;
                        break;
                    }
                }
            } else {
                name = mappingString;
                renameJar = false;
            }
        }
        // Example: if "a.jar" is taken by a different file, the jar becomes "a.jar1", or "a.jar2"
        // if that is taken too.
        if (renameJar) {
            int suffix = 1;
            while (fileMapping.containsKey(name)) {
                name = file.getName() + (suffix++);
            }
        }
        // The left side is an archive name, not a path, even though it is read back with getPath.
        // The caller fills in the hash when it is still null.
        return new PathHashPair(name, newJarHash);
    }

    /**
     * Exports each resource of type 8 whose "type" attribute is "CustomProc" as a "javaProcedure"
     * element. The element holds the resource path as "target", the jar from its "url" attribute
     * as the first "file", and one further "file" per classpath jar, each with an "originalName"
     * attribute. Ids that do not resolve are logged and skipped. Jars that prepareJarForBinary
     * rejects leave no element, and rejected classpath jars are left out of the element.
     */
    private static void processJars(RepositoryConnection repoConn, XmlWriter xw, Map settings, Collection jarMetadata,
            Map<String, PathHashPair> fileMapping) throws Exception {
        Iterator iterator = jarMetadata.iterator();
        while (iterator.hasNext()) {
            Integer id = (Integer)iterator.next();
            Metadata m = repoConn.getResource(id.intValue());
            if (m == null) {
                logger.log("Unable to load resource id " + id.intValue() + ".  Continuing export.");
                continue;
            }
            if (m.getType() == 8 && m.getAttribute("type").equals("CustomProc")) {
                String path = m.getPath().toString();
                String jar = (String)m.getAttribute("url");
                PathHashPair newJarEntry = prepareJarForBinary(m, fileMapping, jar);
                if (newJarEntry != null) {
                    // An archive name that is already a key means the same bytes are already
                    // queued, so the map is left as it is. Otherwise the name is added with the
                    // jar's URI and its MD5, computing the hash here if deduplication did not.
                    if (!fileMapping.containsKey(newJarEntry.getPath())) {
                        if (newJarEntry.getHash() == null) {
                            newJarEntry.setRight(md5Hash(new File(new URI(jar))));
                        }
                        fileMapping.put(newJarEntry.getLeft(), new PathHashPair(jar, newJarEntry.getHash()));
                    }
                    xw.writeStartElement("javaProcedure", null);
                    xw.writeElement("target", null, path);
                    xw.writeElement("file", null, newJarEntry.getPath());
                    String classpath = (String)m.getAttribute("classpath");
                    if (classpath != null) {
                        // Classpath entries are expanded into file paths and turned into file
                        // URIs. This gives prepareJarForBinary the same form of string as the
                        // "url" attribute.
                        String[] classpathJars = FileUtil.getFilesFromClasspath(classpath, m.getPath().toString(), true);
                        for (int i = 0; i < classpathJars.length; i++) {
                            String classpathEntry = classpathJars[i];
                            File classpathFile = new File(classpathEntry);
                            String jarPath = classpathFile.toURI().toString();
                            PathHashPair newInclJarEntry = prepareJarForBinary(m, fileMapping, jarPath);
                            if (newInclJarEntry != null) {
                                String fileMappingKey = newInclJarEntry.getPath();
                                if (!fileMapping.containsKey(fileMappingKey)) {
                                    if (newInclJarEntry.getHash() == null) {
                                        newInclJarEntry.setRight(md5Hash(new File(new URI(jarPath))));
                                    }
                                    fileMapping.put(fileMappingKey, new PathHashPair(jarPath, newInclJarEntry.getHash()));
                                }
                                // decodeJar reads "originalName" from every "file" after the
                                // first, in the same order, to name the restored classpath jar.
                                xw.writeAttribute("originalName", null, classpathFile.getName());
                                xw.writeElement("file", null, fileMappingKey);
                            }
                        }
                    }
                    xw.writeEndElement("javaProcedure", null);
                }
            }
        }
    }

    /**
     * Holds a string with an MD5 digest or null. As a map value the string is the source file URI;
     * as the result of prepareJarForBinary it is an archive name. The constructor rejects a null
     * string, and Pair's setRight is used to add the hash later.
     */
    private static class PathHashPair extends Pair<String, byte[]> {

        public PathHashPair(String path, byte[] hash) {
            super(path, hash);
            if ( path == null )
                throw new IllegalArgumentException("[PathHashPair] Illegal Argument Exception - Path cannot be null");
        }

        private String getPath() {
            return (String) getLeft();
        }

        private byte[] getHash() {
            return (byte[]) getRight();
        }

        private boolean pathEquals(String path) {
            if ( getLeft() == null )
                throw new IllegalStateException("[PathHashPair] NULL Path found while comparing paths");
            return ((String)getLeft()).equals(path);
        }

        /**
         * Arrays.equals treats two null arrays as equal, so an entry with no hash matches a query
         * whose hash is also null.
         */
        private boolean hashEquals(byte[] hash) {
            return Arrays.equals((byte[])(byte[])getRight(), (byte[])hash);
        }
    }

    @SuppressWarnings("unused")
    private static boolean pathExists(Map<String, PathHashPair> fileMapping, String path) {
        Iterator<Entry<String, PathHashPair>> iter = fileMapping.entrySet().iterator();
        while ( iter.hasNext() ) {
            Entry<String, PathHashPair> entry = iter.next();
            if (entry.getValue().pathEquals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the key of the first value whose stored path equals the string exactly. Which entry
     * is first depends on HashMap iteration order when several match.
     */
    private static String getNameAtPath(Map<String, PathHashPair> fileMapping, String path) {
        Iterator<Entry<String, PathHashPair>> iter = fileMapping.entrySet().iterator();
        while ( iter.hasNext() ) {
            Entry<String, PathHashPair> entry = iter.next();
            if (entry.getValue().pathEquals(path)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @SuppressWarnings("unused")
    private static boolean hashExists(Map<String, PathHashPair> fileMapping, byte[] hash) {
        Iterator<Entry<String, PathHashPair>> iter = fileMapping.entrySet().iterator();
        while ( iter.hasNext() ) {
            Entry<String, PathHashPair> entry = iter.next();
            if ( entry.getValue().hashEquals(hash) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the manifest from inputStream and restores its payloads from the zip bytes in data. It
     * returns the messages collected along the way. If the root is missing or is not "binaryfile",
     * a single error message is returned and nothing is restored. Keystore elements go to
     * decodeKeystore whatever includeKeystore says; the settings check inside that method decides
     * whether they are excluded. Statistics are gathered while the manifest is read and applied
     * afterwards in decodeStatisticsData2.
     */
    public static List decodeBinaryFiles(RepositoryConnection repoConn, InputStream inputStream,
            Map settings, ArchiveChangeInfo changeInfo, boolean includeJars, boolean includeOfflineProcessing,
            boolean includeKeystore, byte[] data, Map header) throws Exception {
        String version = null;
        List messages = new ArrayList();
        XmlReader reader = new StreamReader(null, null, new UnclosableInputStream(inputStream));
        if (!reader.firstChildElement()) {
            messages.add(new WMessage(1, 102, -1,  ApiResources.getBundleMessage(9902061, new Object[] {"schedule"})));
            return messages;
        }

        if (!"binaryfile".equals(reader.getName())) {
            messages.add(new WMessage(1, 102, -1,  ApiResources.getBundleMessage(9902061, new Object[] {"schedule"})));
            return messages;
        }

        RepositoryConnection readRepoConn = null;
        Map<String, StatsDataMeta> statsData = null;
        try {
            if (includeJars)
                readRepoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();

            // Each statistics element is stored under both its statistics key and its status key,
            // and the two keys point to the same object.
            statsData = new HashMap<String, StatsDataMeta>();
            boolean offlineMsgGenerated = false;
            for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
                String name = reader.getName();

                if (name.equals("javaProcedure")) {
                    if (includeJars) {
                        decodeJar(reader, repoConn, readRepoConn, settings, changeInfo, includeJars, messages, data);
                    }
                } else if ("offlineCardinality".equals(name)) {
                    // "offlineCardinality" elements carry no data that is restored. They only add
                    // one warning per call, however many such elements appear.
                    if (includeOfflineProcessing && !offlineMsgGenerated) {
                        offlineMsgGenerated = true;
                        messages.add(new WMessage(2, 212, -1,  ApiResources.getBundleMessage(9902071)));
                    }
                } else if ("statisticsData".equals(name)) {
                    if (includeOfflineProcessing) {
                        decodeStatsDataPhaseI(reader, statsData);
                    }
                } else if (name.equals("packageFormatVersion")) {
                    // The version is captured, but it does not change how later elements are
                    // handled.
                    version = reader.getAllCharacters();
                } else if ("keyStore".equals(name)) {
                    decodeKeystore(reader, repoConn, settings, changeInfo, messages, data, false, header, true);
                } else if ("trustStore".equals(name)) {
                    decodeKeystore(reader, repoConn, settings, changeInfo, messages, data, false, header, false);
                } else if ("strongKeyStore".equals(name)) {
                    decodeKeystore(reader, repoConn, settings, changeInfo, messages, data, true, header, true);
                } else if ("strongTrustStore".equals(name)) {
                    decodeKeystore(reader, repoConn, settings, changeInfo, messages, data, true, header, false);
                }
            }
        } finally {
            if (readRepoConn != null) {
                readRepoConn.close(false);
            }
        }
        // The second statistics pass runs after the manifest loop and after the read-only
        // connection is closed. With no statistics gathered it still scans the zip but matches
        // nothing.
        decodeStatisticsData2(repoConn, changeInfo, messages, data, statsData);
        return messages;
    }

    /**
     * Writes each zip entry whose name starts with "files" to the configured install directory,
     * overwriting existing files, and adds one message per file written. The prefix and one
     * separator character are removed, and both slash kinds become the local separator. Example:
     * "files\conf\a.xml" on a slash platform becomes conf/a.xml under the install directory.
     * Directory entries and other entries are skipped.
     */
    public static List decodeNormalFiles(byte[] data) throws Exception {
        List messages = new ArrayList();
        long start = System.currentTimeMillis();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(bis);
            ZipEntry entry = zis.getNextEntry();
            while (entry != null) {
                if (entry.isDirectory()) {
                    entry = zis.getNextEntry();
                    continue;
                }
                String name = entry.getName();

                if (name.startsWith("files")) {
                    String replaceWith = File.separator;
                    // replaceAll reads backslashes in its replacement string as escapes, so on
                    // Windows the separator must be given as an escaped backslash.
                    if (File.separator.equals("\\")) {
                        replaceWith = "\\\\";
                    }
                    String toFileName = name.substring("files".length()+1).replaceAll("[\\\\/]", replaceWith);
                    String installDirectory = NewConfig.getString("/server/config/files/serverConfInstallDirectory");
                    File newFile = new File(installDirectory, toFileName);
                    // The base is given as installDirectory/"." so its canonical form is the
                    // directory itself. An entry like "files/../../x" resolves outside it, is
                    // logged and is skipped.
                    if (!isInsideDirectory(new File(installDirectory, "."), newFile)) {
                        logger.log("Skipping archive entry '" + name + "' that resolves outside of the configuration directory.");
                        entry = zis.getNextEntry();
                        continue;
                    }
                    // Its parent cannot be null here: the containment check passed, so the file
                    // lies strictly below the install directory.
                    newFile.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(newFile);
                    try {
                        byte buf[] = new byte[2048];
                        int len;
                        while ((len = zis.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                    String message = ApiResources.getBundleMessage(9302128, new Object[] {name, toFileName});
                    messages.add(new WMessage(3, 310, -1, message));
                    if (logger.isDebug()) {
                        logger.debug("Unzipped normal file '" + name + "'");
                    }
                }
                entry = zis.getNextEntry();
            }
        } finally {
            if (zis != null)
                zis.close();
        }
        return messages;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The base path is given a
     * trailing separator so that "/opt/conf2/x" is not taken as inside "/opt/conf". The base
     * itself counts as outside, because its canonical path lacks that trailing separator.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Carries one "statisticsData" manifest element through both passes. It holds the paths and
     * keys read from XML, the table and container resolved later, flags and output names for each
     * file restored, and the "binary/"-prefixed names used in log text. Because the map stores one
     * instance under two keys, msgRecorded stops the final report from visiting it twice.
     */
    private final static class StatsDataMeta {
        private String      _dsPath         = null;
        private String      _tblPath        = null;
        private String      _fileKey        = null;
        private String      _statusFileKey       = null;
        private boolean     _statsFileFound    = false;
        private boolean     _statusFileFound   = false;
        private String      _statsOutputFile   = null;
        private String      _statusOutputFile  = null;
        private Metadata    _ds             = null;
        private Metadata    _table          = null;
        private boolean     _msgRecorded    = false;
        private String      _carStatsFileName = null;
        private String      _carStatusFileName = null;

        StatsDataMeta(String dsPath, String tblPath, String fileKey, String statusFileKey) {
            _dsPath = dsPath;
            _tblPath = tblPath;
            if (fileKey != null) {
                _fileKey = fileKey;
                // The "binary/" prefix is used only when logging failures; lookups in the zip use
                // the bare key.
                _carStatsFileName = "binary/" + fileKey;
            }
            if (statusFileKey != null) {
                _statusFileKey = statusFileKey;
                _carStatusFileName = "binary/" + statusFileKey;
            }
        }

        void setDatasource(Metadata ds) {_ds = ds;}
        void setTable(Metadata table) {_table = table;}

        String getDsPath() {return _dsPath;}
        String getTblPath() {return _tblPath;}
        String getFileKey() {return _fileKey;}
        String getStatusFileKey() {return _statusFileKey;}
        boolean isStatsFileFound() {return _statsFileFound;}
        boolean isStatusFileFound() {return _statusFileFound;}
        Metadata getDatasource() {return _ds;}
        Metadata getTable() {return _table;}

        void setStatusFileFound() {_statusFileFound = true;}
        void setStatsFileFound() {_statsFileFound = true;}
        void setStatsFileName(String fileName) {_statsOutputFile = fileName;}
        String getStatsFileName() {return _statsOutputFile;}
        void setStatusFileName(String fileName) {_statusOutputFile = fileName;}
        String getStatusFileName() {return _statusOutputFile;}
        void setMsgRecorded() {_msgRecorded = true;}
        boolean isMsgRecorded() {return _msgRecorded;}
        String getCarStatFileName() {return _carStatsFileName;}
        String getCarStatusFileName() {return _carStatusFileName;}
    }

    /**
     * Reads the children of one "statisticsData" element and registers the result in entries under
     * each non-null key. An element with neither key is built but not stored. A key repeated by a
     * later element replaces the earlier object. Unexpected children are logged and passed to
     * StatisticsManager.handleUnexpectedElement. Both path elements are then checked with
     * StatisticsManager.testNullObject. The same map is returned.
     */
    private static Map<String, StatsDataMeta> decodeStatsDataPhaseI(XmlReader reader, Map<String, StatsDataMeta> entries) throws Exception {
        String  dsPath     = null;
        String  tblPath    = null;
        String  fileKey    = null;
        String  statusFileKey   = null;
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            if ("datasourcePath".equals(reader.getName())) {
                dsPath = reader.getAllCharacters();
            } else if ("tablePath".equals(reader.getName())) {
                tblPath = reader.getAllCharacters();
            } else if ("fileKey".equals(reader.getName())) {
                fileKey = reader.getAllCharacters();
            } else if ("statusKey".equals(reader.getName())) {
                statusFileKey = reader.getAllCharacters();
            } else {
                logger.log("Unexpected element found by decodeStatisticsData(): " + reader.getName());
                StatisticsManager.handleUnexpectedElement(reader);
            }
        }

        StatisticsManager.testNullObject(dsPath, "datasourcePath");
        StatisticsManager.testNullObject(tblPath, "tablePath");
        StatsDataMeta statsDataMeta = new StatsDataMeta(dsPath, tblPath, fileKey, statusFileKey);
        if (fileKey != null) {
            entries.put(fileKey, statsDataMeta);
        }
        if (statusFileKey != null) {
            entries.put(statusFileKey, statsDataMeta);
        }
        return entries;
    }

    /**
     * We need to find the resource using the same logic as decodeJar (which uses remapPath() to find customjar metadata).
     */
    private static boolean findResoucesAndPaths(StatsDataMeta sdm, ArchiveChangeInfo changeInfo, RepositoryConnection repoConn) throws Exception {


        // Resolves the table and then its container, caching both on sdm, so the call for the
        // second key of the same element reuses the results. The table path is remapped with the
        // archive's relocations; a null result means it was excluded and the method returns false.
        // A missing table or container also returns false. A container that is neither type 1 with
        // subtype -10 nor type 8 throws. That error is raised outside the per-entry catch in
        // decodeStatisticsData2, so it ends the whole scan.
        if (sdm.getTable() == null) {
            Path tablePath = ArchiveMetadataCoderUtil.remapPath(
                    new Path(sdm.getTblPath()), changeInfo.getRelocates(), (short) 2, changeInfo.getRelocateMap());
            if (tablePath == null) {
                //paths excluded by remapping
                return false;
            }
            Metadata table = repoConn.getResource(tablePath, (short) 2, 1);
            if (table == null) {
                if (logger.isDebug()) {
                    logger.debug("Could not find datasource in repository: " + sdm.getTblPath());
                }
                return false;
            }
            sdm.setTable(table);
        }

        if (sdm.getDatasource() == null) {
            if (sdm.getTable() == null) {
                //can't get datasource without table
                return false;
            }
            Metadata container = StatisticsApi.getContainer(sdm.getTable());
            if (container == null) {
                if (logger.isDebug()) {
                    logger.debug("Could not find container in repository: " + sdm.getDsPath());
                }
                return false;
            }
            // The container is stored before the type check, so after a throw sdm already holds a
            // datasource that failed the check.
            sdm.setDatasource( container );
            if (container.getType() == 1) {
                if (container.getSubType() != -10) {
                    throw new RuntimeException("Container is not a folder: " + container.getPath());
                }
            } else if (container.getType() != 8) {
                throw new RuntimeException("Container is not a data source: " + container.getPath());
            }
        }
        return true;
    }


    /**
     * Makes one pass over every zip entry. Each name is cut to its last segment and looked up in
     * statsData. A statistics entry is parsed by StatisticsManager.archiveProcessStatsFile, and a
     * status entry is loaded into StatsStatus and written out. A failure for one entry is only
     * logged, and the entry then counts as not found. The map is then walked to warn about each
     * file whose table was resolved but whose data was never restored.
     */
    private static void decodeStatisticsData2(RepositoryConnection repoConn, ArchiveChangeInfo changeInfo,
            List messages, byte[] data, Map<String, StatsDataMeta> statsData) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ZipInputStream zis = new ZipInputStream(bis);
        UnclosableInputStream uZis = new UnclosableInputStream(zis);
        try {
            // Readers for an entry are built on the uZis wrapper, and the zip stream is read again
            // for the next entry after each reader is closed.
            ZipEntry entry = zis.getNextEntry();
            while (entry != null) {
                String entryName = entry.getName();

                if (entryName == null) {
                    zis.closeEntry();
                    entry = zis.getNextEntry();
                    continue;
                }
                // Example: "binary/t.stats0" and "binary\t.stats0" both reduce to "t.stats0".
                // Entries from other folders with the same last segment would match too.
                int idx = entryName.lastIndexOf('/');
                if (idx >= 0) {
                    entryName = entryName.substring(idx+1);
                } else {
                    idx = entryName.lastIndexOf('\\');
                    if (idx >= 0) {
                        entryName = entryName.substring(idx+1);
                    }
                }
                StatsDataMeta statsDataMeta = statsData.get(entryName);
                if (statsDataMeta != null) {
                    if (entryName.equals(statsDataMeta.getFileKey())) {
                        if (findResoucesAndPaths(statsDataMeta, changeInfo, repoConn)) {
                            try {
                                StreamReader inputFile = new StreamReader(null, "UTF-8", uZis);
                                File outputFile = StatisticsManager.archiveProcessStatsFile(inputFile,
                                    statsDataMeta.getDatasource(), statsDataMeta.getTable());
                                StatisticsManager.statsFileUpdated(statsDataMeta.getTable());
                                statsDataMeta.setStatsFileFound();
                                statsDataMeta.setStatsFileName(outputFile.toString());
                                close(inputFile);
                            } catch (Exception ex) {
                                logger.log("Could not extract statistics data(" + statsDataMeta.getCarStatFileName() +") file for '" + statsDataMeta.getTable().getPath() +"'", ex);
                            }
                        }
                    } else if (entryName.equals(statsDataMeta.getStatusFileKey())) {
                        if (findResoucesAndPaths(statsDataMeta, changeInfo, repoConn)) {
                            try {
                                StreamReader inputFile = new StreamReader(null, "UTF-8", uZis);
                                File newStatusFileName = new File(Util.getStatusFileName(statsDataMeta.getTable()));
                                StatsStatus ss = new StatsStatus(statsDataMeta.getTable());
                                ss.loadFromStream(inputFile, entryName);
                                ss.writeStatus();
                                StatisticsManager.statsStatusFileUpdated(statsDataMeta.getTable().getId());
                                statsDataMeta.setStatusFileFound();
                                statsDataMeta.setStatusFileName(newStatusFileName.toString());
                                close(inputFile);
                            } catch (Exception ex) {
                                logger.log("Could not extract statistics status (" + statsDataMeta.getCarStatusFileName() + ")file for '" + statsDataMeta.getTable().getPath() +"'", ex);
                            }
                        }
                    } else {
                        // Every key in the map is one of its object's two keys, so reaching this
                        // branch means the map and its objects disagree.
                        throw new RuntimeException("Unexpected entry name: " + entryName);
                    }
                }
                entry = zis.getNextEntry();
            }
        } finally {
            if (zis != null) {
                zis.close();
            }
        }

        // Found files are only debug-logged. Missing ones produce a warning only when the table
        // was resolved; excluded or unknown tables stay silent. setMsgRecorded stops the second
        // key of the same element from repeating this.
        for (Entry<String, StatsDataMeta> ent : statsData.entrySet()) {
            StatsDataMeta sdm = ent.getValue();
            if (sdm.isMsgRecorded()) continue;

            if (sdm.getFileKey() != null) {
                if (sdm.isStatsFileFound()) {
                    if (logger.isDebug()) {
                        String message = ApiResources.getBundleMessage(9302089, new Object[] {sdm.getFileKey(), sdm.getStatsFileName()});
                        logger.debug(message);
                    }
                } else if (sdm.getTable() != null) {
                    String message = ApiResources.getBundleMessage(9902088, new Object[] {sdm.getFileKey(), sdm.getTable().getPath()});
                    messages.add(new WMessage(2, 450, -1, message));
                }
            }
            if (sdm.getStatusFileKey() != null) {
                if (sdm.isStatusFileFound()) {
                    if (logger.isDebug()) {
                        String message = ApiResources.getBundleMessage(9302089, new Object[] {sdm.getStatusFileKey(), sdm.getStatusFileName()});
                        logger.debug(message);
                    }
                } else if (sdm.getTable() != null) {
                    String message = ApiResources.getBundleMessage(9902088, new Object[] {sdm.getStatusFileKey(), sdm.getTable().getPath()});
                    messages.add(new WMessage(2, 450, -1, message));
                }
            }
            sdm.setMsgRecorded();
        }
    }

    /**
     * Closes a reader and ignores any XmlException from it.
     */
    private static void close(StreamReader sr) {
        if (sr != null) {
            try {
                sr.close();
            } catch (XmlException ex) {}
        }
    }

    /**
     * Returns true only when both streams give the same bytes and both end together; a null stream
     * gives false. The streams are read in matching chunks of up to 2048 bytes, and a chunk count
     * that differs counts as a mismatch. A short final chunk is compared on its filled part only.
     * Once the first stream ends, the second must also be at its end. Neither stream is closed
     * here; callers own them.
     */
    private static boolean compareDataFromInputStream(InputStream firstInput, InputStream secondInput) throws IOException {
        if ( firstInput == null || secondInput == null ) return false;

        BufferedInputStream firstBuffered = new BufferedInputStream(firstInput);
        BufferedInputStream secondBuffered = new BufferedInputStream(secondInput);
        byte[] firstBuf = new byte[2048];
        byte[] secondBuf = new byte[2048];
        int firstLen = 0;
        int secondLen = 0;
        try {
            // A zip stream positioned at an entry reports end of data at the end of that entry, so
            // a jar inside the archive can be compared directly with a file on disk.
            while ( ( firstLen = firstBuffered.read(firstBuf) ) > 0 ) {
                secondLen = secondBuffered.read(secondBuf);
                if ( firstLen != secondLen ) {
                    return false;
                } else {
                    if (firstLen < firstBuf.length) {
                        if ( !Arrays.equals(Arrays.copyOf(firstBuf, firstLen), Arrays.copyOf(secondBuf, secondLen)) ) {
                            return false;
                        }
                    } else {
                        if ( !Arrays.equals(firstBuf, secondBuf) ) {
                            return false;
                        }
                    }
                }
            }
            return secondBuffered.read() < 0;
        } finally {
            firstBuf = null;
            secondBuf = null;
        }
    }

    /**
     * Compares two files named by file URI strings. A file that is missing, or a difference in
     * length, gives false before any bytes are read. An IOException while comparing also gives
     * false.
     */
    private static boolean compareFileAtPath(String firstPath, String secondPath) throws IOException, URISyntaxException {
        File firstFile = new File(new URI(firstPath));
        File secondFile = new File(new URI(secondPath));
        InputStream firstInput = null;
        InputStream secondInput = null;
        if ( !firstFile.exists() || !secondFile.exists() || firstFile.length() != secondFile.length() ) return false;
        try {
            firstInput = new FileInputStream(firstFile);
            secondInput = new FileInputStream(secondFile);
            return compareDataFromInputStream(firstInput, secondInput);
        } catch (IOException e) {
            return false;
        } finally {
            firstInput.close();
            secondInput.close();
        }
    }

    /**
     * Returns the MD5 of a regular file, or null when the path is not a regular file or is longer
     * than Integer.MAX_VALUE bytes; both cases are logged. Null digests compare equal to each
     * other in hashEquals.
     */
    private static byte[] md5Hash(File file) throws IllegalStateException, IOException {

        if (!file.isFile()) {
            logger.log("md5Hash: File " + file + " not found");
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            if (file.length() > Integer.MAX_VALUE) {
                logger.info("Large file encountered. Unable to compute hash of file " + file +
                    ". Size  (" + file.length() + ")"+ ". Maximum processable hash is " + Integer.MAX_VALUE + " bytes");
                return null;
            }
            return md5Hash(fis);
        } finally {
            if (fis != null)
                fis.close();
        }
    }

    /**
     * Reads the stream to its end through a DigestInputStream and returns the 16-byte MD5 digest.
     * The buffered wrapper is closed in finally, and with it the given stream. If the MD5
     * algorithm is unavailable, the method throws IllegalStateException.
     */
    private static byte[] md5Hash(InputStream input) throws IllegalStateException, IOException {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(input);
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            DigestInputStream dis = new DigestInputStream(bis, algorithm);
            byte[] buffer = new byte[2048];
            // The loop body is empty because DigestInputStream updates the digest as a side effect
            // of each read.
            while (dis.read(buffer) > 0){
                /* No Operation */
            }
            return algorithm.digest();
        } catch (NoSuchAlgorithmException e) {
            logger.log(e);
            throw new IllegalStateException("Hash Algorithm - MD5 not found : " + e);
        } finally {
            bis.close();
        }

    }

    @SuppressWarnings("unused")
    private static byte[] md5Hash(byte[] input) throws IllegalStateException, IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(input);
        return md5Hash(bais);
    }

    /**
     * Restores the jars of one "javaProcedure" element into the configured custom jar directory
     * and points the imported resource at them. The resource must already exist at the remapped
     * target path, or an error is reported and nothing is copied. The first jar's name comes from
     * the resource's "url", and each later jar uses its "originalName". A jar whose bytes match an
     * existing file is not copied; that file is used instead. The first jar sets the resource's
     * "url", and the others form its new "classpath".
     */
    public static void decodeJar(XmlReader reader, RepositoryConnection repoConn, RepositoryConnection readRepoConn,
            Map settings, ArchiveChangeInfo changeInfo,
            boolean includeScheduling, List messages, byte[] data) throws Exception {
        String jar = null;
        String path = null;
        String existingResourceUrl = null;
        StringBuilder newClasspath = new StringBuilder();
        List<String> jarFiles = new LinkedList<String>();
        List<String> origJarFiles = new LinkedList<String>();
        boolean firstJar = true;
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            String name = reader.getName();
            if ("file".equals(name)) {
                // "originalName" is read only for the second and later "file" children, so
                // origJarFiles stays one shorter than jarFiles. The loop at 1081 relies on this
                // alignment.
                if (!firstJar) {
                    origJarFiles.add(reader.getAttributeValue("originalName"));
                } else {
                    firstJar = false;
                }
                jarFiles.add(reader.getAllCharacters());
            } else if ("target".equals(name)) {
                path = reader.getAllCharacters();
            }
        }
        Resource existingResource = null;
        try {
            Path existingPath = new Path(path);
            // The existing resource is looked up at the path from the archive, before remapping,
            // on the read-only connection. Any failure, including a missing target, is treated as
            // no existing resource.
            existingResource = readRepoConn.getResource(existingPath, (short) 8, 2);
            if (existingResource != null) {
                existingResourceUrl = (String)existingResource.getAttribute("url");
            }
        } catch( Exception e) {
            // treated as no existing resource
        }
        Path remappedPath = ArchiveMetadataCoderUtil.remapPath(
                new Path(path), changeInfo.getRelocates(), (short) 8, changeInfo.getRelocateMap());

        if (remappedPath == null) {
            //path excluded from import.
            return;
        }
        Resource resource = null;
        try {
            // Any Throwable from the lookup becomes an error message, and this procedure is
            // abandoned.
            resource = repoConn.getResource(remappedPath, (short) 8, 2);

        } catch( Throwable t ) {
            String message = ApiResources.getBundleMessage(9902030, new Object[] {path});
            messages.add(new WMessage(1, 107, -1, message));
            if (logger.isDebug()) {
                logger.debug(message);
            }
            return;
        }
        if (resource == null) {
            String message = ApiResources.getBundleMessage(9902063, new Object[] {path});
            messages.add(new WMessage(1, 201, -1, message));
            if (logger.isDebug()) {
                logger.debug(message);
            }
            return;
        }

        // The resource's "url" attribute must be a file URI here, because only its file name is
        // used, as the destination name for the first jar.
        String sendersResourcePath = (String)resource.getAttribute("url");
        File sendersResourceUrlFile = new File(new URI(sendersResourcePath));
        String customJarTargetDirectory = NewConfig.getString("/server/config/files/customJarImportDirectory");

        File dir = new File(customJarTargetDirectory);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        // The check runs again after mkdirs, so a directory that could not be created is reported
        // instead of failing later on each write.
        if (!dir.exists() || !dir.isDirectory()) {
            String message = ApiResources.getBundleMessage(9302090, new Object[] {customJarTargetDirectory});
            messages.add(new WMessage(1, 124, -1, message));
            return;
        }
        Path customJarDirectoryPath = new Path(customJarTargetDirectory);
        customJarDirectoryPath.setAbsolute(false);

        // These are the classpath files of the resource at the remapped path. Classpath jars are
        // compared against them below.
        String[] classpathFiles = FileUtil.getFilesFromClasspath((String)resource.getAttribute("classpath"), null, false);
        boolean firstJarFlag = true;
        Iterator<String> jarIterator = jarFiles.iterator();
        Iterator<String> origJarIterator = origJarFiles.iterator();
        while (jarIterator.hasNext()) {
            jar = jarIterator.next();
            boolean copyBinary = true;
            String destJar = null;
            if (firstJarFlag) {
                destJar = sendersResourceUrlFile.getName();
            } else {
                destJar = origJarIterator.next();
            }
            String destCustomJarDirectory = "file:///" + customJarDirectoryPath.toUrlString() + '/' + destJar;
            File destCustomJarfile = new File(new URI(destCustomJarDirectory));
            // A name such as "../x.jar" resolves outside the directory and is skipped. The skip
            // comes before any url or classpath update for that jar.
            if (!isInsideDirectory(new File(new URI("file:///" + customJarDirectoryPath.toUrlString())), destCustomJarfile)) {
                logger.log("Skipping jar '" + destJar + "' that resolves outside of the custom jar directory.");
                continue;
            }

            File existingResourceUrlFile = null;
            if (existingResourceUrl != null) {
                existingResourceUrlFile = new File(new URI(existingResourceUrl));
            }
            ZipInputStream zis = null;
            // Identical files already in use are looked for only when the existing resource's jar
            // is still on disk.
            if (existingResourceUrl != null && existingResourceUrlFile.exists()) {
                FileInputStream fis = null;
                try {
                    // For the first jar, the existing jar is compared only when its file name
                    // equals the sender's. Identical bytes make the resource keep its current
                    // "url", and nothing is copied.
                    if (firstJarFlag && existingResourceUrlFile.getName().equals(sendersResourceUrlFile.getName())) {
                        zis = getJarFromBinary(data, jar);
                        fis = new FileInputStream(existingResourceUrlFile);
                        if (compareDataFromInputStream(zis, fis)) {
                            destCustomJarDirectory = existingResourceUrl;
                            copyBinary = false;
                        }
                    } else {
                        // Other jars, and a first jar whose name differs, are compared against
                        // same-named files on the resource's classpath. A match is appended to the
                        // new classpath as it stands. continue then skips copying and the url and
                        // classpath updates below, so firstJarFlag is not cleared on that path.
                        String currClasspathFile = null;
                        for (int i=0; i < classpathFiles.length; i++) {
                            currClasspathFile = classpathFiles[i];
                            File fileFromClasspath = new File(currClasspathFile);
                            if (fileFromClasspath.getName().equals(destJar)) {
                                // Each candidate reopens the archive, because a compared zip
                                // stream cannot be rewound.
                                zis = getJarFromBinary(data, jar);
                                FileInputStream classFis = null;
                                try {
                                    classFis = new FileInputStream(fileFromClasspath);
                                    if (compareDataFromInputStream(zis, classFis)) {
                                        copyBinary = false;
                                        break;
                                    }
                                } finally {
                                    if(classFis != null) {
                                        classFis.close();
                                    }
                                }
                            }
                        }
                        if (!copyBinary) {
                            newClasspath.append( currClasspathFile + ";");
                            String message = ApiResources.getBundleMessage(9302064, new Object[] {jar, currClasspathFile});
                            messages.add(new WMessage(3, 303, -1, message));
                            continue;
                        }
                    }
                } finally {
                    if (zis != null) {
                        zis.close();
                    }
                    if ( fis != null )
                        fis.close();
                }
            }
            // The chosen destination file already exists. Identical bytes mean it is reused as is.
            // Different bytes lead to a new name built from a prefix: "lib.jar" gives "lib_",
            // "lib.jar.bak" gives "lib_", and a name with no ".jar" after its first character
            // leaves the prefix null.
            if ( copyBinary && destCustomJarfile.exists() ) {
                String prefix = null;
                FileInputStream destFis = null;
                try {
                    zis = getJarFromBinary(data, jar);
                    destFis = new FileInputStream(destCustomJarfile);
                    if (!compareDataFromInputStream( zis, destFis ) ) {
                        if (destJar.toLowerCase().endsWith(".jar")) {
                            prefix = destJar.substring(0, (destJar.length()-4));
                            prefix = prefix + "_";
                        } else {
                            int index = destJar.toLowerCase().indexOf(".jar");
                            if ( index > 0 ) prefix = destJar.substring(0, index) + "_";
                        }
                    } else {
                        copyBinary = false;
                    }
                } finally {
                    if (zis != null) {
                        zis.close();
                    }
                    if (destFis != null) {
                        destFis.close();
                    }
                }
                //rename import jar
                if (copyBinary) {
                    int suffix = 1;
                    // Example: prefix "lib_" tries lib_1.jar, lib_2.jar and so on, stopping at a
                    // name not on disk or at an existing file with identical bytes. Without a
                    // prefix the archive name plus a counter is tried, such as "tool1". After a
                    // match break, the destination string points at that identical file, which is
                    // then reused.
                    do {
                        try {
                            zis = getJarFromBinary(data, jar);
                            if (prefix != null) {
                                destCustomJarDirectory = "file:///" + customJarDirectoryPath.toUrlString()
                                    + '/' + prefix + (suffix++) + ".jar";
                            } else {
                                destCustomJarDirectory = "file:///" + customJarDirectoryPath.toUrlString()
                                    + '/' + jar + (suffix++);
                            }
                            destCustomJarfile = new File(new URI(destCustomJarDirectory));
                            if (destCustomJarfile.exists()) {
                                FileInputStream candidateFis = new FileInputStream(destCustomJarfile);
                                try {
                                    if (compareDataFromInputStream(zis, candidateFis)) {
                                        copyBinary = false;
                                        break;
                                    }
                                } finally {
                                    candidateFis.close();
                                }
                            }
                        } finally {
                            if (zis != null) {
                                zis.close();
                            }
                        }
                    } while ( destCustomJarfile.exists() );
                }
            }
            //copy the jar file to the proper location.
            if (copyBinary) {
                OutputStream out = null;
                try {
                    // A missing zip entry adds an error and returns. The remaining jars are then
                    // skipped, and the classpath update at the end never runs.
                    zis = getJarFromBinary(data, jar);
                    if (zis == null) {
                    	String name = "binary/" + jar;
                        String message = ApiResources.getBundleMessage(9902070, new Object[] {name, remappedPath});
                        messages.add(new WMessage(1, 114, -1, message));
                        return;
                    } else {
                        out = new FileOutputStream(destCustomJarfile);
                        byte buf[] = new byte[2048];
                        int len;
                        while ((len = zis.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    }
                } finally {
                    if (zis != null) {
                        zis.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                }
            }
            if (firstJarFlag) {
                resource.setAttribute("url", destCustomJarDirectory);
                firstJarFlag = false;
            } else {
                URI relativeURI = (new File(FileUtil.getInstallationPath())).
                    toURI().relativize(new URI(destCustomJarDirectory));
                String newClasspathEntry = relativeURI.getPath();
                newClasspath.append( newClasspathEntry + ";" );
            }
            String message = ApiResources.getBundleMessage(9302064, new Object[] {jar, destCustomJarDirectory});
            messages.add(new WMessage(3, 303, -1, message));

        }
        String newClasspathStr = newClasspath.toString();
        // When a resource already existed at the archive path, its old classpath and the new
        // string are merged through FileUtil.reuseWildCards before being stored.
        if (existingResource != null) {
            newClasspathStr = FileUtil.reuseWildCards(
                    (String)existingResource.getAttribute("classpath"), newClasspathStr );
        }
        resource.setAttribute("classpath", newClasspathStr);
    }

    /**
     * Opens a new zip stream over data and scans it in order for "binary/" plus the name, or
     * "binary\" plus the name, so archives written on either platform are found. It returns the
     * stream positioned at the start of that entry, for the caller to read and close, or null if
     * no entry matches.
     */
    private static ZipInputStream getJarFromBinary(byte[] data, String file) throws IOException {
        InputStream bis = new ByteArrayInputStream(data);
        ZipInputStream zis = new ZipInputStream(bis);
        ZipEntry entry = zis.getNextEntry();
        String name = "binary/" + file;
        String backslashName = "binary\\" + file;
        while (entry != null) {
            if (entry.getName().equals( name ) || entry.getName().equals(backslashName) ) break;
            entry = zis.getNextEntry();
        }
        return entry != null ? zis : null;
    }

}
