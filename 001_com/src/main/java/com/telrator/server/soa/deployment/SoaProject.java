/*
 * Holds the deployment status of one project and stores it as a small XML status file. writeToFile
 * emits a namespaced status root whose project child carries one element per field, followed by
 * any messages as siblings of project. loadFromFile walks the same nesting back into local
 * variables, builds an instance through the constructor, then restores the creation time and the
 * message list. Instances are ordered by deployment ID. After construction only the status and the
 * messages can change, apart from the creation time that loadFromFile restores.
 */
package com.telrator.server.soa.deployment;

import com.telrator.common.FileUtil;
import com.telrator.common.logging.Logger;
import com.telrator.common.soa.deployment.DeploymentConstants;
import com.telrator.xml.XmlException;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class SoaProject
            implements Comparable<SoaProject>, DeploymentConstants
{
    private static final Logger _log = Logger.getLogger(SoaProject.class);

    private final String _name;
    private final String _projctRootPath;
    private final String _deploymentID;
    private final String _bundleSymbolicName;
    private final String _owner;
    private final int _ownerID;
    private final String _type;
    /**
     * The only field besides the message list that can change after construction, through the
     * package-private setStatus.
     */
    private String _stauts;
    private final long _expireStatusFileAt;
    /**
     * Defaults to the time the object is built; loadFromFile overwrites it with the value stored
     * in the file, or with -1 when the file has no statusCreatedAt element.
     */
    private long _createdStatusFileAt = System.currentTimeMillis();
    private final long _bundleId;
    private final String _bundleURL;

    /**
     * Stays null until setMessages or addMessage is called; while it is null, writeToFile writes
     * no message elements.
     */
    private List<Message> _msgs;

    public SoaProject(String name, String projctRootPath, String depId, String bundleSymName, String owner, int ownerid,
                      String type, String status, long expireStatusFileAt, long bundleId, String bundleURL)
    {
        _name = name;
        _projctRootPath = projctRootPath;
        _deploymentID = depId;
        _bundleSymbolicName = bundleSymName;
        _owner = owner;
        _ownerID = ownerid;
        // A null type becomes "soa", so getType never returns null for an instance built here.
        _type = type == null ? "soa" : type;
        _stauts = status;
        _expireStatusFileAt = expireStatusFileAt;
        _bundleId = bundleId;
        _bundleURL = bundleURL;
    }

    @Override
    public int compareTo(SoaProject o)
    {
        // Orders by deployment ID in natural String order; a null ID on either side throws
        // NullPointerException.
        return _deploymentID.compareTo(o._deploymentID);
    }

    public String getBundleSymbolicName()
    {
        return _bundleSymbolicName;
    }

    public String getDeploymentID()
    {
        return _deploymentID;
    }

    public String getName()
    {
        return _name;
    }

    public String getOwner()
    {
        return _owner;
    }

    public int getOwnerID()
    {
        return _ownerID;
    }

    public String getPath()
    {
        return _projctRootPath;
    }

    public String getStauts()
    {
        return _stauts;
    }

    void setStatus(String newStatus)
    {
        _stauts = newStatus;
    }

    public String getType()
    {
        return _type;
    }

    public String getBundleUrl()
    {
        return _bundleURL;
    }

    public long getExpireAt()
    {
        return _expireStatusFileAt;
    }

    public long getCreatedAt()
    {
        return _createdStatusFileAt;
    }

    public void writeToFile(File statusFile)
                throws Exception
    {
        StreamWriter sw = null;
        try {
            // The file is truncated and rewritten in UTF-8, and the finally block closes the
            // writer whether or not writing succeeded.
            sw = new StreamWriter(new OutputStreamWriter(new FileOutputStream(statusFile), "UTF-8"), "UTF-8", true, "1.0");
            sw.writeXmlDeclaration();
            sw.writeStartElement("status", "http://www.telrator.com/REST/v1/status");
            sw.writeStartElement("project");

            // loadFromFile matches these children by name, so their order is free; numeric fields
            // are written as decimal strings that loadFromFile parses back with Long.parseLong and
            // Integer.parseInt.
            writeElement(sw, "deploymentID", _deploymentID);
            writeElement(sw, "projectRootPath", _projctRootPath);
            writeElement(sw, "statusCreatedAt", Long.toString(_createdStatusFileAt));
            writeElement(sw, "statusExpireAt", Long.toString(_expireStatusFileAt));
            writeElement(sw, "bundleSymbolicName", _bundleSymbolicName);
            writeElement(sw, "bundleURL", _bundleURL);
            writeElement(sw, "bundleID", Long.toString(_bundleId));
            writeElement(sw, "projectName", _name);
            writeElement(sw, "owner", _owner);
            writeElement(sw, "ownerId", Integer.toString(_ownerID));
            writeElement(sw, "resourceType", _type == null? "project": _type);
            writeElement(sw, "status", _stauts);

            // The project element is closed before messages are written, so each message becomes a
            // sibling of project under status, which is the layout loadFromFile expects.
            sw.writeEndElement("project");

            if (_msgs != null) {
                for (final Message m : _msgs) {
                    m.toXML(sw);
                }
            }

            sw.writeEndElement("status", "http://www.telrator.com/REST/v1/status");
        }
        finally {
            FileUtil.close(sw);
        }
    }

    private static void writeElement(StreamWriter sw, String name, String value)
                throws XmlException
    {
        // A null value is written as an empty element rather than left out.
        if (value == null) sw.writeEmptyElement(name);
        else sw.writeElement(name, value);
    }

    /**
     * Replaces the list by reference without copying it and returns the previous list, which may
     * be null; passing null makes writeToFile emit no messages.
     */
    public List<Message> setMessages(List<Message> msgs)
    {
        List<Message> oldList = _msgs;
        _msgs = msgs;
        return oldList;
    }

    public void addMessage(Message msg)
    {
        // Creates the list on the first add, so a project that never gets messages keeps a null
        // list.
        if (_msgs == null) _msgs = new ArrayList<Message>();
        _msgs.add(msg);
    }

    public static SoaProject loadFromFile(File statusFile)
                throws Exception
    {
        InputStreamReader isr = null;
        StreamReader sr = null;

        // Each field starts at null or -1, which is what the result carries when its element is
        // missing from the file.
        String depId = null;
        String projectRootPath = null;
        String bndlSymName = null;
        String projName = null;
        String owner = null;
        int ownerId = -1;
        String resType = null;
        String status = null;
        long expireStatusFileAt = -1;
        long _createdStatusFileAt = -1;
        long bundleId = -1;
        String bundleURL = null;

        List<Message> msgs = new ArrayList<Message>();

        try {
            InputStream is = new FileInputStream(statusFile);
            isr = new InputStreamReader(is, "UTF-8");
            sr = new StreamReader(null, "UTF-8", isr);
            // Only top-level elements named status are read; any other top-level element is
            // skipped without a log entry.
            for (boolean next = sr.firstChildElement(); next; next = sr.nextSiblingElement()) {
                if ("status".equals(sr.getName())) {
                    for (boolean nextStatusChild = sr.firstChildElement(); nextStatusChild; nextStatusChild = sr.nextSiblingElement()) {
                        if ("project".equals(sr.getName())) {
                            for (boolean nextProjectChild = sr.firstChildElement(); nextProjectChild; nextProjectChild = sr.nextSiblingElement()) {
                                // Children are matched by name, so their order is free and a
                                // repeated element overwrites the earlier value. A non-numeric
                                // value in a numeric element throws NumberFormatException, which
                                // propagates after the finally block closes the readers.
                                if ("deploymentID".equals(sr.getName())) depId = sr.getAllCharacters();
                                else if ("projectRootPath".equals(sr.getName())) projectRootPath = sr.getAllCharacters();
                                else if ("statusCreatedAt".equals(sr.getName()))
                                    _createdStatusFileAt = Long.parseLong(sr.getAllCharacters());
                                else if ("statusExpireAt".equals(sr.getName()))
                                    expireStatusFileAt = Long.parseLong(sr.getAllCharacters());
                                else if ("bundleSymbolicName".equals(sr.getName())) bndlSymName = sr.getAllCharacters();
                                else if ("projectName".equals(sr.getName())) projName = sr.getAllCharacters();
                                else if ("owner".equals(sr.getName())) owner = sr.getAllCharacters();
                                else if ("ownerId".equals(sr.getName())) ownerId = Integer.parseInt(sr.getAllCharacters());
                                else if ("resourceType".equals(sr.getName())) resType = sr.getAllCharacters();
                                else if ("status".equals(sr.getName())) status = sr.getAllCharacters();
                                else if ("bundleID".equals(sr.getName()))
                                    bundleId = Long.parseLong(sr.getAllCharacters());
                                else if ("bundleURL".equals(sr.getName())) bundleURL = sr.getAllCharacters();
                                else _log.info(
                                            "Unexpected element '" + sr.getName() + "' in file: " + statusFile.getAbsolutePath());
                            }
                        }
                        else if ("message".equals(sr.getName())) {
                            // Message.fromXML receives the reader positioned on the message
                            // element, together with the status file.
                            Message msg = Message.fromXML(sr, statusFile);
                            msgs.add(msg);
                        }
                        else {
                            // Unknown children of status are logged at info level and skipped
                            // rather than failing the load.
                            _log.info("Unexpected element '" + sr.getName() + "' in file: " + statusFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
        finally {
            // Both readers are closed even when parsing throws.
            FileUtil.close(sr);
            FileUtil.close(isr);
        }

        // A missing resourceType element leaves resType null, which the constructor turns into
        // "soa".
        SoaProject sp = new SoaProject(projName, projectRootPath, depId, bndlSymName, owner, ownerId, resType, status,
                    expireStatusFileAt, bundleId, bundleURL);
        // This is set after construction because the constructor stamps the current time; the
        // assignment restores the time stored in the file.
        sp._createdStatusFileAt = _createdStatusFileAt;
        // msgs is always a non-null list here, empty when the file has no message elements.
        sp.setMessages(msgs);

        return sp;
    }
}
