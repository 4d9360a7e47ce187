/*
 * Exports adapter definitions to an XML archive file and imports them back, creating or updating
 * adapters. Export wraps the stream in a UTF-8 writer and writes an adapters root holding one
 * driver element. Inside it, each adapter gets a driverNode with its type, owner, owner domain and
 * any driver class, jar path, URL pattern and parent name. Import checks the root and passes each
 * driver element to decodeDriverNode. That method reads those fields, resolves the owner to a user
 * id, merges the properties into a new or existing definition and saves it through the
 * AdapterManager.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.driver.AdapterDefinition;
import com.telrator.cdms.datasource.util.driver.AdapterDefinitionImpl;
import com.telrator.cdms.datasource.util.driver.AdapterManager;
import com.telrator.cdms.datasource.util.driver.AdapterProperty;
import com.telrator.cdms.datasource.util.driver.CustomJdbcAdapterImpl;
import com.telrator.cdms.datasource.util.driver.DbUtil;
import com.telrator.cdms.datasource.util.driver.JdbcAdapter;
import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.AttributeList;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.archive.UnclosableInputStream;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;
import com.telrator.server.session.SessionTlv;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ArchiveAdapterCoder is the class that has the methods to encode the Adapters list to an archive adapter file
 * and decode the Adapters from it.
 */
public class ArchiveAdapterCoder implements ArchiveConstants {

    static Logger logger = Logger.getLogger(ArchiveAdapterCoder.class.getName());

    /**
     * Write out the adapter file to the outputstream
     *
     * @param repoConn
     * @param os
     * @param settings
     * @param adapters
     * @throws Exception
     */
    static public void encodeAdapterFile(RepositoryConnection repoConn,
            OutputStream os, Map settings,
            Collection<Adapter> adapters)
            throws Exception {

        // The writer is flushed at the end but not closed, so os stays open for the caller.
        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
        XmlWriter xw;
        xw = new StreamWriter(osw, "UTF-8", true, "1.1");
        xw.writeXmlDeclaration();

        // decodeAdatper checks for this root element name on import.
        xw.writeStartElement("adapters", null);
        encodeAdapterNode(repoConn, adapters, xw);

        xw.writeEndElement("adapters", null);
        osw.flush();
    }

    /**
     * encode the Adapter into the xmlwriter
     *
     * @throws Exception
     */
    static void encodeAdapterNode(RepositoryConnection repoConn,
            Collection<Adapter> adapters, XmlWriter xw)
            throws Exception {
        // A single driver element wraps every adapter; each adapter becomes one driverNode inside
        // it.
        xw.writeStartElement("driver", null);

        Iterator adapterIterator = adapters.iterator();
        while (adapterIterator.hasNext()) {
            AdapterDefinition adapter = (Adapter) adapterIterator.next();

            xw.writeAttribute("name", adapter.getAdapterName());
            xw.writeStartElement("driverNode", null);

            xw.writeElement("type", null, adapter.getAdapterType());
            // The owner is written by name and domain name rather than by the numeric uid;
            // decodeDriverNode looks the user up again by domain and name.
            int uid = adapter.getUserId();

            User user = repoConn.getUser(uid);
            if (user == null) // unknown owner id, fall back to the user of the current session
            {
                user = SessionTlv.getUserInThread(repoConn);
            }

            xw.writeElement("owner", null, user.getName());
            xw.writeElement("ownerDomain", null, user.getDomain().getName());
            // Each optional property is written only when the adapter defines it, so an absent
            // property leaves no element and reads back as null.
            if (adapter.getAdapterProperty("driverClass") != null) {
                xw.writeElement("driverClass", null, adapter.getAdapterProperty("driverClass").getValue());
            }

            if (adapter.getAdapterProperty("jarUrls") != null) {
                String jarPath = adapter.getAdapterProperty("jarUrls").getValue();
                // A jar path under the install directory is stored relative to it. With directory
                // /opt/srv, /opt/srv/lib/a.jar becomes lib/a.jar, where the +1 drops the
                // separator.
                if (jarPath.startsWith(NewConfig.getString("/server/config/files/serverConfInstallDirectory"))) {
                    jarPath = jarPath.substring(NewConfig.getString("/server/config/files/serverConfInstallDirectory").length() + 1);
                }
                xw.writeElement("jarUrls", null, jarPath);
            }

            if (adapter.getAdapterProperty("urlPattern") != null) {
                xw.writeElement("urlPattern", null, adapter.getAdapterProperty("urlPattern").getValue());
            }

            if (adapter.getAdapterProperty("adapterParentName") != null) {
                xw.writeElement("adapterParentName", null, adapter.getAdapterProperty("adapterParentName").getValue());
            }

            xw.writeEndElement("driverNode", null);
        }
        xw.writeEndElement("driver", null);
    }

    /**
     * Decode the Adapter from the xmlreader
     *
     * @throws Exception
     */
    static public List decodeAdatper(RepositoryConnection repoConn, InputStream is,
            Map settings)
            throws Exception {
        // Collects WMessage errors for the caller. An empty list means the file had no format
        // error, although failures while saving adapters are only logged.
        List messages = new ArrayList();

        boolean more = false;

        XmlReader reader = new StreamReader(null, null, new UnclosableInputStream(is));

        // An empty document, or a root other than adapters, returns a single error message at once
        // and nothing is imported.
        if (!reader.firstChildElement()) {
            messages.add(new WMessage(1, 102,
                            -1, ApiResources.getBundleMessage(9902061,
                                            new Object[]{"adapter"})));
            return messages;
        } else {
            if (!"adapters".equals(reader.getName())) {
                messages.add(new WMessage(1, 102,
                                -1, ApiResources.getBundleMessage(9902061,
                                                new Object[]{"adapter"})));
                return messages;

            }
        }

        AttributeList actualAttributes = new AttributeList();
        // Walks the root's children; only driver elements are processed and any other element is
        // skipped.
        more = reader.firstChildElement();
        while (more) {
            String name = reader.getName();

            if (name.equals("driver")) {
                decodeDriverNode(repoConn, reader);
            }

            more = reader.nextSiblingElement();

        }
        return (messages);

    }

    /**
     * Decode the Adaper  Node from the XmlReader
     *
     * @throws Exception
     */
    static void decodeDriverNode(RepositoryConnection repoConn, XmlReader reader)
            throws Exception {

        String nodeName;
        boolean more;
        // Each child of driver is one adapter node, identified by its name attribute.
        more = reader.firstChildElement();
        while (more) {
            String name = reader.getAttributeValue("name");

            // A DataSourceException while looking up the adapter is logged and treated like a
            // missing adapter, so a new one is created.
            AdapterManager mgr = AdapterManager.Provider.getInstance();
            AdapterDefinition adapter = null;
            boolean exist = true;
            try {
                adapter = mgr.getAdapter(name, false);
            } catch (DataSourceException e) {
                logger.info(e);
            }
            if (adapter == null) {
                exist = false;
            } else {
                // An existing adapter that the manager reports as not updatable is skipped
                // entirely: the reader moves to the next sibling before any of its child elements
                // are read.
                if (!AdapterManager.Provider.getInstance().isAdapterUpdatable(adapter)) {
                    more = reader.nextSiblingElement();
                    continue;
                }
            }
            String type = null;
            String owner = null;
            String domain = null;
            String driverClass = null;
            String pattern = null;
            String jar = null;
            String adapterParentName = null;
            // Reads the node's child elements by name; unknown elements are ignored, and a missing
            // one leaves its value null.
            more = reader.firstChildElement();
            while (more) {
                nodeName = reader.getName();
                if ("type".equals(nodeName)) {
                    type = reader.getAllCharacters();

                } else if ("owner".equals(nodeName)) {
                    owner = reader.getAllCharacters();

                } else if ("ownerDomain".equals(nodeName)) {
                    domain = reader.getAllCharacters();

                } else if ("driverClass".equals(nodeName)) {
                    driverClass = reader.getAllCharacters();

                } else if ("urlPattern".equals(nodeName)) {
                    pattern = reader.getAllCharacters();

                } else if ("jarUrls".equals(nodeName)) {
                    jar = reader.getAllCharacters();

                } else if ("adapterParentName".equals(nodeName)) {
                    adapterParentName = reader.getAllCharacters();
                }

                more = reader.nextSiblingElement();

            }

            // Looks up the domain, then the owner within it; if either is missing, the user id of
            // the current identity context is used instead.
            User user = null;
            Domain d = repoConn.getDomain(domain);
            if (d != null) {
                user = d.getUser(owner);
            }

            int uid = user != null ? user.getId() : IdentityService.Provider.getInstance().getUserIdInContext();

            // A new definition is built only when none exists. An existing one keeps its owner,
            // while its name and type are overwritten, with null if those elements were absent.
            if (!exist) {
                adapter = new AdapterDefinitionImpl(uid, name, type);
            }
            adapter.setAdapterName(name);
            adapter.setAdapterType(type);
            if (!exist) {
                adapter.setUserId(uid);
            }

            // For a new adapter, or an existing one lacking the property, a required property is
            // added; otherwise the existing property's value is replaced and it is marked
            // required.
            if (driverClass != null) {
                AdapterProperty prop = null;
                if ((!exist) || (prop = adapter.getAdapterProperty("driverClass")) == null) {
                    adapter.addAdapterProperty(new AdapterProperty("driverClass", driverClass, true));
                } else {
                    prop.setValue(driverClass);
                    prop.setRequired(true);
                }
            }

            if (pattern != null) {
                AdapterProperty prop = null;
                if ((!exist) || (prop = adapter.getAdapterProperty("urlPattern")) == null) {
                    adapter.addAdapterProperty(new AdapterProperty("urlPattern", pattern, true));
                } else {
                    prop.setValue(pattern);
                    prop.setRequired(true);
                }
            }

            if (jar != null) {
                AdapterProperty prop = null;
                // A path from the archive that does not exist as given is prefixed with the
                // install directory and a separator, reversing the stripping done on export. For
                // example, lib/a.jar becomes /opt/srv/lib/a.jar.
                File f = new File(jar);
                if (!f.exists()) {
                    jar = NewConfig.getString("/server/config/files/serverConfInstallDirectory") + File.separator + jar;
                }
                if ((!exist) || (prop = adapter.getAdapterProperty("jarUrls")) == null) {
                    adapter.addAdapterProperty(new AdapterProperty("jarUrls", jar, true));
                } else {
                    prop.setValue(jar);
                    prop.setRequired(true);
                }
            }

            if (adapterParentName != null) {
                AdapterProperty prop = null;
                // Applies the same merge rule as the properties above, with the test written the
                // other way round.
                if (exist && (prop = adapter.getAdapterProperty("adapterParentName")) != null) {

                    prop.setValue(adapterParentName);
                    prop.setRequired(true);
                } else {
                    adapter.addAdapterProperty(new AdapterProperty("adapterParentName", adapterParentName, true));
                }
            }

            try {

                // JDBC adapters are marked loaded only if their driver can be loaded; any other
                // adapter is marked loaded unconditionally.
                if (JdbcAdapter.class.isInstance(adapter)) {
                    adapter.setAdapterLoaded(DbUtil.isJdbcDriverLoaded((JdbcAdapter) adapter));
                } else {
                    adapter.setAdapterLoaded(true);
                }
                // Existing adapters are updated in place; new ones are wrapped in a
                // CustomJdbcAdapterImpl and registered under the resolved uid.
                if (exist) {
                    mgr.updateAdapter((Adapter) adapter, true);
                } else {
                    mgr.addAdapter(uid, new CustomJdbcAdapterImpl(adapter), true);
                }
            } catch (DataSourceException e) {
                // A save failure is only logged, so the import goes on with the next adapter and
                // no message reaches the returned list.
                logger.info(e);
            }

            // Moves to the next adapter node after the inner loop over this node's children.
            more = reader.nextSiblingElement();
        }
    }
}
