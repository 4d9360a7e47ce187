/*
 * Writes the repository's current resource locks into a package zip as a resourcelocks.xml entry,
 * and reads that entry back to replace the repository's locks. On export, each lock's owner and
 * resource IDs are turned into user name, domain name, resource path and encoded type; on import
 * those values are resolved back to IDs through the given RepositoryConnection. Both directions
 * share one XML layout: an archiveResourceLock root holding packageFormatVersion and lock
 * elements, with user, metadata and time children inside each lock. Problems found on import are
 * reported by appending WMessage objects to the caller's list.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.api.ApiResources;
import com.telrator.common.archive.ArchiveChangeInfo;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.archive.UnclosableInputStream;
import com.telrator.common.repository.Path;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.LockState;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.User;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.ByteArrayInputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Class for converting resource lock information
 * to and from the archive format.  The resource
 * lock information is converted to and from the
 * server's internal representation with the Domain,
 * User and Resource objects.  The resource lock
 * information itself is represented with an 
 * LockState object.
 *
 */
public class ResourceLockFileCoder
    implements ArchiveConstants
{
    /**
     * For the given package ZipOutputStream, this method
     * adds resource-lock information in the archive 
     * format.
     */
    public static void createResourceLockFile(RepositoryConnection repoConn,
                                              Map                  settings,
                                              ZipOutputStream      zos)
        throws Exception
    {
        // Look up current resource locks.
        //
        boolean includeLockStates =
            Archive.includeResourceLocks(settings);
        // When settings exclude locks, or when no locks exist, no zip entry is written at all, so
        // importing the package later leaves the target's locks untouched.
        if (!includeLockStates)
        {
            return;
        }

        List<LockState> list =
            RepositoryManager.Provider.getInstance()
                .getRepository().getLockStates();
        if (list.isEmpty())
        {
            return;
        }

        // Start resource locks.
        //
        zos.putNextEntry(new ZipEntry("resourcelocks.xml"));
        // The writer wraps zos and is flushed but never closed below, because closing an
        // OutputStreamWriter also closes the zip stream that later entries still need.
        OutputStreamWriter osw =
            new OutputStreamWriter(zos, "UTF-8");
        XmlWriter xw =
            new StreamWriter(osw, "UTF-8", true, "1.1");

        xw.writeXmlDeclaration();

        xw.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");

        xw.writeStartElement("archiveResourceLock", null);

        // Header version.
        //
        xw.writeElement("packageFormatVersion", null,
                        VALUE_HEADER_VERSION);

        // Process each lock.
        //
        for (LockState lock : list)
        {
            User user =
                repoConn.getUser(lock.getOwnerId());
            Resource resource =
                repoConn.getResource(lock.getResourceId());
            // Locks whose resource can no longer be found are skipped, so the written file can
            // hold fewer locks than the list.
            if (resource == null)
            {
                continue;
            }

            String typeString =
                ArchiveMetadataCoder.encodeType(resource.getType());
            long time =
                lock.getLockTime();

            // Start lock.
            //
            xw.writeStartElement("lock", null);
            // Attributes are written just before the empty element they belong to: name and
            // domainName go on user, and path and type go on metadata, matching where
            // applyResourceLockFile reads them.
            xw.writeAttribute("name", user.getName());
            xw.writeAttribute("domainName",
                              user.getDomain().getName());
            xw.writeEmptyElement("user", null);

            xw.writeAttribute("path", resource.getPath().toString());
            xw.writeAttribute("type", typeString);
            xw.writeEmptyElement("metadata", null);

            // The lock time is stored as the decimal text of the long, which the import side reads
            // back with Long.parseLong.
            xw.writeElement("time", null, Long.toString(time));

            // End lock.
            //
            xw.writeEndElement("lock", null);
        }

        // End resource locks.
        //
        xw.writeEndElement("archiveResourceLock", null);

        // Flushing before closeEntry pushes characters still held in the writer's buffer into this
        // entry before it is closed.
        osw.flush();
        zos.closeEntry();
    }


    /**
     * For the given package data, this method
     * applies the resource-lock information.
     */
    public static void applyResourceLockFile(RepositoryConnection repoConn,
                                             Map                  settings,
                                             ArchiveChangeInfo    changeInfo,
                                             byte[]               data,
                                             List                 messages)
        throws Exception
    {
        // We need to use a ZipInputStream to find the resourcelocks.xml file
        // and process those contents.
        //
        ByteArrayInputStream bis =
            new ByteArrayInputStream(data);
        // Entries are scanned in order until resourcelocks.xml is found; an archive without it
        // ends the loop with no change and no message.
        ZipInputStream zis =
            new ZipInputStream(bis);

        ZipEntry entry = zis.getNextEntry();
        while (entry != null)
        {
            String name =
                entry.getName();
            if ("resourcelocks.xml".equals(name))
            {
                XmlReader reader =
                    new StreamReader(null, null,
                                     new UnclosableInputStream(zis));
                // A missing root element, or one with the wrong name, adds the same error message
                // and returns before any lock in the repository is changed.
                if (!reader.firstChildElement())
                {
                    messages.add(new WMessage(
                        1,
                        102,
                        -1,
                        ApiResources.getBundleMessage(
                            9902061,
                            new Object[] { "archiveResourceLock" })));
                    return;
                }
                if (!"archiveResourceLock".equals(reader.getName()))
                {
                    messages.add(new WMessage(
                        1,
                        102,
                        -1,
                        ApiResources.getBundleMessage(
                            9902061,
                            new Object[] { "archiveResourceLock" })));
                    return;
                }

                // Build up a map of all the locks by resource ID.
                //
                Map map =
                    new HashMap();

                // Process each lock.
                //
                boolean next = reader.firstChildElement();
                while (next)
                {
                    name =
                        reader.getName();
                    if (name.equals("lock"))
                    {
                        String username = null, domainName = null;
                        String path = null;

                        // If a lock has no metadata or time child, type stays 0 and lockTime stays
                        // 0.
                        short type = 0;
                        long lockTime = 0L;

                        // Process each property.
                        //
                        boolean next2 = reader.firstChildElement();
                        while (next2)
                        {
                            name = reader.getName();
                            if ("user".equals(name))
                            {
                                username =
                                    reader.getAttributeValue("name");
                                domainName =
                                    reader.getAttributeValue("domainName");
                            }
                            else if ("metadata".equals(name))
                            {
                                path =
                                    reader.getAttributeValue("path");
                                type =
                                    ArchiveMetadataCoder.decodeType(
                                        reader.getAttributeValue("type"));
                            }
                            else if ("time".equals(name))
                            {
                                // A time value that is not a valid long throws
                                // NumberFormatException out of this method, ending the import.
                                lockTime =
                                    Long.parseLong(reader.getAllCharacters());
                            }

                            next2 = reader.nextSiblingElement();
                        }

                        // Find the Resource that this lock applies to.
                        //
                        Resource r =
                            repoConn.getResource(new Path(path), type);

                        // Find the User that has this lock.
                        //
                        Domain d =
                            repoConn.getDomain(domainName);
                        // The user is looked up only inside the named domain; an unknown domain or
                        // user leaves u null.
                        User u =
                            (d != null) ? d.getUser(username) : null;

                        // Locks whose resource or user cannot be resolved are dropped without
                        // adding a message.
                        if (r != null && u != null)
                        {
                            // Store the LockState into the map.
                            //
                            LockState lock =
                                new LockState(r.getId(), u.getId(), lockTime);
                            // The map is keyed by resource ID, so when two lock elements resolve
                            // to the same resource, the later one replaces the earlier.
                            map.put(r.getId(), lock);
                        }
                    }
                    else if (name.equals("packageFormatVersion"))
                    {
                        // The version value is read and discarded; no version check is made.
                        reader.getAllCharacters(); // read but don't use
                    }
                    else
                    {
                        // This element wasn't needed or recognized.
                        //
                        ArchiveMetadataCoder.addUnknownElementMessage(
                            messages, null/*type*/, name);
                    }

                    next = reader.nextSiblingElement();
                }

                // Finally replace the LockStates in the repository.
                //
                if (!map.isEmpty())
                {
                    // replaceLockStates is called only with a non-empty map, so a file whose locks
                    // all failed to resolve keeps the repository's existing locks rather than
                    // clearing them.
                    RepositoryManager.Provider.getInstance()
                        .getRepository().replaceLockStates(map);
                }

                // Done with resourcelocks.xml.
                //
                break;
            }

            entry = zis.getNextEntry();
        }
    }
}
