/*
 * Exports the discovery data objects held in the repository to an XML entry of a zip archive and
 * imports them back. Encoding writes one dataObject element per object, with each field as an
 * attribute element written through ArchiveAttributeCoder. Decoding finds the
 * discovery_data_objects.xml entry in the archive bytes and parses each dataObject. It creates
 * only the objects that match no existing object field for field, giving each new one an id from a
 * repository sequence. Import problems are returned as WMessage objects with code 223, and the
 * method taking the archive bytes catches exceptions from the parse rather than throwing them.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.archive.UnclosableInputStream;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.DiscoveryDataObject;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Sequence;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Handle the encoding and decoding of an archive discovery data object file.
 */
public class ArchiveDiscoveryDataObjectCoder implements ArchiveConstants {
    private static Logger logger = Logger.getLogger(ArchiveDiscoveryDataObjectCoder.class.getName());

    /**
     * Supplies the ids of objects created on import; ids read from the archive are replaced by
     * values from this sequence before creation.
     */
    private static Sequence dataObjectIdSequence;    
    
    static {
        // Runs when the class is loaded, so the repository must already be reachable then; an
        // exception here leaves the class unusable for the rest of the JVM run.
        Repository repository = RepositoryManager.Provider.getInstance().getRepository();
        dataObjectIdSequence = repository.getSequence("data_object.id", 100, 1L);    
    }
    
    
    /** Encode the contents of the DDO repository into the Archive File
     * @param repoConn
     * @param zos
     * @throws Exception
     */
    public static void encodeDiscoveryDataObjects(RepositoryConnection repoConn,
                                                  ZipOutputStream      zos) throws Exception {

        XmlWriter xw = null;
        OutputStreamWriter osw = null;
        try {
            List<DiscoveryDataObject> dataObjects = repoConn.getAllDiscoveryDataObjects();
            // A null list writes no entry at all, while an empty list still writes an entry
            // holding an empty dataObjects element.
            if (dataObjects == null) {
                return;
            }

            logger.debug("Creating Discovery Data Objects archive file");

            ZipEntry entry = new ZipEntry("discovery_data_objects.xml");
            zos.putNextEntry(entry);

            // The writer sits on top of zos and is only flushed, never closed, so the zip stream
            // stays open for later entries.
            osw = new OutputStreamWriter(zos, "UTF-8");
            xw = new StreamWriter(osw, "UTF-8", true, "1.1");
            xw.writeXmlDeclaration();
            xw.writeStartElement("dataObjects", null);

            for (Iterator<DiscoveryDataObject> iterator = dataObjects.iterator(); iterator.hasNext();) {
                DiscoveryDataObject ddo = iterator.next();
                
                int id = ddo.getId();
                String name = ddo.getName();
                String desc = ddo.getDescription();
                String patternName = ddo.getPatternName();
                String pattern = ddo.getPattern();
                String transform = ddo.getTransform();
                // Stored as 1 or 0; decodeDataObject treats only 1 as enabled.
                int enabled = ddo.isEnabled() ? 1 : 0;
                
                xw.writeStartElement("dataObject", null);
                // Id and enabled are always written, while the string fields are written only when
                // not null, so on import a missing field is simply left unset.
                ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "dataObjectId", Integer.toString(id));
                if (name != null) ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "dataObjectName", name);
                if (desc != null) ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "dataObjectDesc", desc);
                if (patternName != null) ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "dataObjectPatternName", patternName);
                if (pattern != null) ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "dataObjectPattern", pattern);
                if (transform != null) ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "dataObjectTransform", transform);
                ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "dataObjectEnabled", Integer.toString(enabled));
                xw.writeEndElement("dataObject", null);
            }

        } catch (Throwable t) {
            // Any Throwable, errors included, is rethrown wrapped in a checked Exception; the
            // finally block still runs first.
            throw new Exception(t);
        } finally {
            // The root end element is written only if the writer was created, and closeEntry is
            // called from finally so the entry is closed after both the normal and the exceptional
            // path.
            if (xw != null) {
                xw.writeEndElement("dataObjects", null);
            }
            if (osw != null) {
                osw.flush();
            }

            zos.closeEntry();
        }
    }
    

    /** Decode the Discovery Data Objects File in the Archive Stream and store immediately.
     * @param repoConn
     * @param data the bytes of the archive zip
     * @throws Exception
     */
    public static List decodeDiscoveryDataObjects(RepositoryConnection repoConn, byte[] data) throws Exception {
        List messages = new ArrayList();

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ZipInputStream zis = new ZipInputStream(bis);
        try {
            ZipEntry entry = zis.getNextEntry();
            while (entry != null) {
                String name = entry.getName();
                // Only the first entry with this exact name is decoded and the loop stops there;
                // if no such entry exists the returned list is empty.
                if (name.equals("discovery_data_objects.xml")) {
                    ArchiveDiscoveryDataObjectCoder.decodeDiscoveryDataObjects(repoConn, zis, messages);
                    break;
                }
                entry = zis.getNextEntry();
            }
        } catch (Exception ex) {
            String message = " Error importing Discovery Data Objects File.";
            logger.log(message);
            messages.add(new WMessage(1,
                    223, -1, message));

        } finally {
            zis.close();
        }

        return messages;
    }



    /** Decode the DDO file and store immediately
     * @param repoConn
     * @param is the InputStream containing the DDO file
     * @param messages
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private static void decodeDiscoveryDataObjects(RepositoryConnection repoConn, InputStream is, List messages) throws Exception {
        XmlReader reader;
        // The stream is positioned at the matching zip entry, and ZipInputStream reports end of
        // data at the end of that entry, so the reader sees only this file.
        reader = new StreamReader(null, null, new UnclosableInputStream(is));

        String name = null;

        // An empty file or a root other than dataObjects adds a message and returns before
        // anything is created.
        boolean nextElement = reader.firstChildElement();
        if (!nextElement) {
            String message = "Discovery Data Objects file is empty";
            logger.log(message);
            messages.add(new WMessage(1,
                    223, -1, message));
            return;
        }

        if (!"dataObjects".equals(reader.getName())) {
            String message = "Discovery Data Objects file missing main element";
            logger.log(message);
            messages.add(new WMessage(1,
                    223, -1, message));
            return;
        }
        
        ArrayList<DiscoveryDataObject> dataObjects = new ArrayList<DiscoveryDataObject>();
        
        for (nextElement = reader.firstChildElement(); nextElement; 
              nextElement = reader.nextSiblingElement()) {
            name = reader.getName();
            if (name.equals("dataObject")) {
                DiscoveryDataObject ddo = decodeDataObject(reader, messages);
                if (ddo != null) {
                    dataObjects.add(ddo);
                }
            } else {
                // Unlike a malformed attribute, an unknown element is only logged and never
                // reported in messages.
                logger.warn(" Unknown element " + name
                                  + " found in Discovery Data Objects file.");
            }
        }

        // Only create the data objects that don't already exist with the same values
        List<DiscoveryDataObject> currDataObjects = repoConn.getAllDiscoveryDataObjects();
        // Matching compares name, description, pattern name, pattern, transform and enabled, using
        // Objects.equals so two nulls count as equal; the id is ignored. Example: an archived
        // object with id 7 and the same six values as existing object 3 is skipped, while one that
        // differs only in description is created.
        for (DiscoveryDataObject ddo : dataObjects) {
            boolean found = false;
            if(currDataObjects != null) {
                for (DiscoveryDataObject currDDO : currDataObjects) {
                    if (Objects.equals(currDDO.getName(), ddo.getName()) 
                          && Objects.equals(currDDO.getDescription(), ddo.getDescription())
                          && Objects.equals(currDDO.getPatternName(), ddo.getPatternName())
                          && Objects.equals(currDDO.getPattern(), ddo.getPattern())
                          && Objects.equals(currDDO.getTransform(), ddo.getTransform())
                          && currDDO.isEnabled() == ddo.isEnabled()) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                // The id read from the archive is discarded here and replaced by the next sequence
                // value.
                ddo.setId((int)dataObjectIdSequence.getNextValue());
                repoConn.createDiscoveryDataObject(ddo);
            }
        }

    }

    /**
     * Builds one object from the attribute children of the current dataObject element. A decode
     * failure or an attribute with no name adds a message and returns null, which drops the whole
     * object, while unknown child elements are only logged. An unparsable dataObjectId or
     * dataObjectEnabled value throws out of this method, since Integer.valueOf sits outside the
     * try, and the caller's catch then ends the whole import.
     */
    private static DiscoveryDataObject decodeDataObject(XmlReader reader, List messages) 
              throws Exception {
        
        DiscoveryDataObject ddo = new DiscoveryDataObject();
        
        for (boolean nextChild = reader.firstChildElement(); nextChild; nextChild = reader.nextSiblingElement()) {
            String elemName = reader.getName();
            if (elemName.equals("attribute")) {
                String attrName = reader.getAttributeValue("name");
                Object value;
                try {
                    value = ArchiveAttributeCoder.decodeAttribute(reader,
                            attrName, null);
                } catch (Throwable t) {
                    String message = " Malformed attribute " + attrName
                            + " found in Discovery Data Objects file.";
                    logger.log(message);
                    messages.add(new WMessage(1,
                            223, -1, message));
                    return null;
                }
                if (attrName == null) {
                    String message = " Malformed attribute found in Discovery Data Objects file.";
                    logger.log(message);
                    messages.add(new WMessage(1,
                            223, -1, message));
                    return null;
                }
                // A null decoded value leaves that field at the object's default; for every field,
                // the decoded value is cast to String.
                if (value != null) {
                    if (attrName.equals("dataObjectId")) {
                        ddo.setId(Integer.valueOf((String)value));
                    }
                    if (attrName.equals("dataObjectName")) {
                        ddo.setName(((String)value).toString());
                    }
                    if (attrName.equals("dataObjectDesc")) {
                        ddo.setDescription(((String)value).toString());
                    }
                    if (attrName.equals("dataObjectPatternName")) {
                        ddo.setPatternName(((String)value).toString());
                    }
                    if (attrName.equals("dataObjectPattern")) {
                        ddo.setPattern(((String)value).toString());
                    }
                    if (attrName.equals("dataObjectTransform")) {
                        ddo.setTransform(((String)value).toString());
                    }
                    if (attrName.equals("dataObjectEnabled")) {
                        // Any number other than 1, such as 0 or 2, sets enabled to false.
                        int val = Integer.valueOf((String)value);
                        ddo.setEnabled(val == 1);
                    }
                }
            } else {
                logger.warn(" Unknown element " + elemName + " found in Discovery Data Object file.");
            }
        }
        
        return ddo;
    }

}
