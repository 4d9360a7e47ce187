/*
 * Moves server configuration attributes and database driver definitions between a running server
 * and an XML settings archive. encodeSettings writes an archiveSettings document with a format
 * version, an attribute list and, on request, each non-custom driver with its owner and
 * properties. decodeSettings reads such a document back. It renames legacy names through
 * settingsUpgradeMap and drops names listed in settingsObsoleteMap. It then filters out unknown,
 * non-importable and unchanged attributes before storing the rest through the repository
 * connection, while driver entries go straight to the adapter manager. makeUpgradeMap builds both
 * static maps once, and decodeSettings calls it before anything reads them.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.driver.AdapterDefinition;
import com.telrator.cdms.datasource.util.driver.AdapterDefinitionImpl;
import com.telrator.cdms.datasource.util.driver.AdapterImpl;
import com.telrator.cdms.datasource.util.driver.AdapterManager;
import com.telrator.cdms.datasource.util.driver.AdapterProperty;
import com.telrator.cdms.datasource.util.driver.DbUtil;
import com.telrator.cdms.datasource.util.driver.JdbcAdapter;
import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeDef;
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

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Has only static members, so the logger and both upgrade maps are shared by every caller in the
 * process. Implementing ArchiveConstants brings VALUE_HEADER_VERSION into scope without
 * qualification, and it is used as the archive's version text.
 */
public class ArchiveSettingsCoder implements ArchiveConstants {

    /**
     * Receives the same text that goes into returned warnings, debug notes for attributes skipped
     * without a warning, and info-level entries for driver failures that never reach the caller.
     */
    static Logger logger = Logger.getLogger(ArchiveSettingsCoder.class.getName());

    /**
     * Encode the application settings of the source into the output stream provided.
     *
     * @param repoConn     the repository connection to encode resources
     * @param os           the output stream to write XML data to
     * @param settings     settings to apply to the import process
     * @param attrList the attributes to include in the archive.
     * @param includeDrivers true if drivers should be included on export.
     * @throws Exception if an error occurs
     */
    public static void encodeSettings(
            RepositoryConnection repoConn,
            OutputStream os,
            Map settings,
            AttributeList attrList,
            boolean includeDrivers
    ) throws Exception
    {
        // Characters are encoded as UTF-8, the same encoding named to StreamWriter on the next
        // line, so the declared encoding and the bytes written agree.
        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
        // The XML writer is layered on osw, so everything it produces collects in osw's buffer
        // until the flush at the end of this method.
        XmlWriter xw = new StreamWriter(osw, "UTF-8", true, "1.1");
        xw.writeXmlDeclaration();
        // archiveSettings is the root name that decodeSettings checks first; a document with any
        // other root is rejected there with one warning, and nothing in it is applied.
        xw.writeStartElement("archiveSettings", null);
        // Written first, but decodeSettings only reads past this element and never compares its
        // text with VALUE_HEADER_VERSION, so a changed version value does not change how an
        // archive is imported.
        xw.writeElement("packageFormatVersion", null, VALUE_HEADER_VERSION);

        // Encode Settings and Attributes
        encodeAttributes(xw, attrList);

        // Encode Drivers
        if(includeDrivers){
            // Driver definitions come from the process-wide adapter manager, not from repoConn;
            // repoConn is only used inside encodeDriverNode to turn each driver's stored user id
            // into an owner name and domain.
            AdapterManager am = AdapterManager.Provider.getInstance();
            // Only non-custom adapters are exported, so custom drivers never appear in the archive
            // and cannot be recreated from it on import.
            AdapterDefinition[] drivers = am.getNonCustomAdapters();
            encodeDriverNode(repoConn, drivers, xw);
        }

        // The root is closed only after the optional driver element, so the driver element is a
        // direct child of archiveSettings, which is where decodeSettings looks for it.
        xw.writeEndElement("archiveSettings", null);
        // The flush pushes buffered characters into os. Neither osw nor os is closed here, so the
        // caller keeps ownership of the stream and must close it, and may go on writing other
        // archive content to it.
        osw.flush();
    }

    /**
     * Writes the attribute list under an attributes element. With a null list it instead exports
     * every attribute that has a set value, followed by a defaultAttributes element with all
     * default attributes, which decodeSettings rewrites to the importing server's own defaults. A
     * non-null list, even an empty one, produces no default section.
     */
    static void encodeAttributes(XmlWriter xw, AttributeList attrList) throws Exception {
        // Stays null unless the caller passed no list. That null is what decides, further down,
        // whether the defaultAttributes element is written at all.
        AttributeList defaultAttrs = null;
        if (attrList == null) {
            // No list given: write all set attributes plus the defaults.
            attrList = NewConfig.getAllSetAttributes();
            defaultAttrs = NewConfig.getAllDefaultAttributes();
        }

        // The element names used here must match the branch names in decodeSettings, which
        // dispatches on attributes and defaultAttributes. Any other name would be read past on
        // import without effect.
        ApiAttributeCoder.writeAttributeList(xw, "attributes", null, attrList);
        if (defaultAttrs != null) {
            ApiAttributeCoder.writeAttributeList(xw, "defaultAttributes", null, defaultAttrs);
        }
    }

    /**
     * Writes one driver element holding a driverNode child per adapter definition. Each child
     * carries the type, the owner's name and domain, and whichever of the driverClass, urlPattern
     * and jarUrls properties exist. The owner is written as a name plus domain rather than a
     * numeric id, which is the pair decodeDriverNode looks up on import. An empty array still
     * yields an empty driver element.
     */
    static void encodeDriverNode(RepositoryConnection repoConn, AdapterDefinition[] drivers, XmlWriter xw) throws Exception {
        xw.writeStartElement("driver", null);

        for (int ndx = 0; ndx < drivers.length; ndx++) {
            // The adapter name is written as a name attribute; on import, decodeDriverNode reads a
            // name attribute for each child of the driver element and uses it, after legacy
            // renaming, to find the adapter to update.
            xw.writeAttribute("name", drivers[ndx].getAdapterName());
            xw.writeStartElement("driverNode", null);
            xw.writeElement("type", null, drivers[ndx].getAdapterType());
            // The user id stored on the definition may not resolve to a user in this repository. A
            // null result from getUser triggers the thread-session fallback below instead of
            // failing the export.
            int uid = drivers[ndx].getUserId();
            User user = repoConn.getUser(uid);
            if (user == null) {
                // Falls back to the user bound to the current thread's session, so in this case
                // the archived owner is the user running the export, not the driver's original
                // owner.
                user = SessionTlv.getUserInThread(repoConn);
            }
            // getName and getDomain are called on the user without a null check, so one of the two
            // lookups above has to produce a user for every exported driver.
            xw.writeElement("owner", null, user.getName());
            xw.writeElement("ownerDomain", null, user.getDomain().getName());
            // Each property is written only when the definition has it. On import an absent
            // element leaves the matching variable null, and decodeDriverNode then neither adds
            // nor changes that property.
            if (drivers[ndx].getAdapterProperty("driverClass") != null) {
                xw.writeElement("driverClass", null, drivers[ndx].getAdapterProperty("driverClass").getValue());
            }
            if (drivers[ndx].getAdapterProperty("urlPattern") != null) {
                xw.writeElement("urlPattern", null, drivers[ndx].getAdapterProperty("urlPattern").getValue());
            }
            if (drivers[ndx].getAdapterProperty("jarUrls") != null) {
                xw.writeElement("jarUrls", null, drivers[ndx].getAdapterProperty("jarUrls").getValue());
            }
            // Each definition gets its own driverNode element, closed before the next one starts,
            // so the children of the driver element appear in the order of the drivers array.
            xw.writeEndElement("driverNode", null);
        }
        xw.writeEndElement("driver", null);
    }

    /**
     * Apply settings from the input stream provided.
     *
     * @param repoConn the repository connection to decode resources into
     * @param is       the input stream to read XML data from
     * @param settings the settings to apply to the import process
     * @return list of warning messages
     * @throws Exception if an error occurs
     */
    public static List decodeSettings(
            RepositoryConnection repoConn,
            InputStream is,
            Map settings
    ) throws Exception
    {
        // Per-item problems are collected here as messages instead of thrown, so one bad setting
        // or attribute does not stop the rest of the import. Driver problems are logged only and
        // never added.
        List messages = new ArrayList();
        
        // Must run before any lookup in settingsUpgradeMap or settingsObsoleteMap: both are null
        // until this call builds them, and every later call returns at once.
        makeUpgradeMap();

        // The reader gets the stream through an UnclosableInputStream wrapper rather than
        // directly; this method never closes the reader or the stream itself.
        XmlReader xr = new StreamReader(null, null, new UnclosableInputStream(is));

        // A document with no root element ends the import with one warning. Nothing is applied,
        // not even drivers.
        if (! xr.firstChildElement())
        {
            messages.add(new WMessage(1,
                                      102,
                                      -1,
                                      ApiResources.getBundleMessage(9902061, new Object[]{"settings"})));
            return messages;
        }

        // A root with any other name gets the same warning as an empty document, and none of its
        // children are read.
        if (! "archiveSettings".equals(xr.getName()))
        {
            messages.add(new WMessage(1,
                                      102,
                                      -1,
                                      ApiResources.getBundleMessage(9902061, new Object[]{"settings"})));
            return messages;
        }

        // Collects attributes from setting, attributes and defaultAttributes elements in document
        // order. It is filtered twice below before being stored, and the same name can appear more
        // than once, because several legacy names map to one target.
        AttributeList attrList = new AttributeList();

        // Walks only the direct children of the root. An element whose name matches none of the
        // branches below is passed over with no message.
        for (boolean next = xr.firstChildElement(); next; next = xr.nextSiblingElement())
        {
            String name = xr.getName();

            if (name.equals("setting"))
            {
                // The legacy single-value form: decodeConfigNode maps the name, converts the text
                // to the local attribute's type and appends the result to attrList itself.
                decodeConfigNode(xr, attrList, messages);
            }
            else if (name.equals("attributes"))
            {
                AttributeList attrs = ApiAttributeCoder.readAttributeList(xr);
                // Names are upgraded and obsolete entries removed before the lists are merged, so
                // the later passes see only current names.
                upgradeAndRemoveObsoleteAttributes(attrs);
                // addAll keeps every entry, so an attribute present both here and in a setting
                // element ends up twice in attrList.
                attrList.addAll(attrs);
            }
            else if (name.equals("defaultAttributes"))
            {
                // Default values from the archive are not kept as they are. Each one whose local
                // definition has a non-null default is rewritten to that local default: an
                // archived default of 100 where this server's definition says 200 is imported as
                // 200.
                AttributeList attrs = ApiAttributeCoder.readAttributeList(xr);
                upgradeAndRemoveObsoleteAttributes(attrs);
                for (Iterator iter = attrs.iterator(); iter.hasNext(); )
                {
                    Attribute attribute = (Attribute) iter.next();
                    try
                    {
                        AttributeDef def = NewConfig.getAttributeDef(attribute.getName());
                        // A null local default, or a local default equal to the archived value,
                        // leaves the archived value untouched.
                        if (def.getDefaultValue() != null && ! def.getDefaultValue().equals(attribute.getValue())) {
                            attribute.setValue(def.getDefaultValue());
                        }
                    }
                    catch (Exception ex)
                    {
                        // getAttributeDef throwing means this server has no definition for the
                        // name. The attribute is reported with the same message used in the filter
                        // pass below, logged with the exception and removed through the iterator.
                        String message = ApiResources.getBundleMessage(9902022,
                                                                       new Object[]{attribute.getName()});
                        messages.add(new WMessage(3,
                                                  102,
                                                  -1,
                                                  message));
                        logger.log(message, ex);
                        iter.remove();//remove the invalid attribute/value pair
                    }
                }
                // The rewritten defaults join attrList like ordinary attributes, so a default that
                // already equals the current value is dropped by the last pass and not written
                // again.
                attrList.addAll(attrs);
            }
            else if (name.equals("driver"))
            {
                // Drivers are applied as soon as their element is read, independent of the
                // attribute passes and of the final setConfigAttributes call. They stay applied
                // even if storing the attributes fails afterwards.
                decodeDriverNode(repoConn, xr);
            }
            else if(name.equals("packageFormatVersion")) {
                // The version text is read only to move past it; its value is discarded.
                xr.getAllCharacters(); // Iterate over it and ignore it.
            }
        }

        // now go through the attribute list we just created and remove the attributes if the user cannot import them.
        // At this point we will just silently skip them.
        for (Iterator iter = attrList.iterator(); iter.hasNext(); )
        {
            // Second pass over the merged list. An attribute whose definition forbids import is
            // dropped without a warning, and one with no definition on this server is dropped with
            // a warning; neither reaches the repository.
            Attribute attribute = (Attribute) iter.next();
            try
            {
                AttributeDef def = NewConfig.getAttributeDef(attribute.getName());
                // getCanImport is the only per-attribute permission checked. Everything that
                // passes here goes on to the value comparison in the next loop.
                if (! def.getCanImport()) {
                    iter.remove();
                    if (logger.isDebug()) {
                        logger.debug("Silently skipping no-import attribute " + attribute.getName());
                    }
                }
            }
            catch (Exception ex)
            {
                // A failed lookup here can only hit names that came from the attributes element or
                // from setting elements. Unknown defaultAttributes entries were already removed,
                // and decodeConfigNode already checked its mapped names the same way.
                String message = ApiResources.getBundleMessage(9902022,
                                                               new Object[]{attribute.getName()});
                messages.add(new WMessage(3,
                                          102,
                                          -1,
                                          message));
                logger.log(message, ex);
                iter.remove();//remove the invalid attribute/value pair
            }
        }

        // now go through the attribute list we just created and remove the attribute if the value is the same as the
        // existing value in the repository...
        for (Iterator iter = attrList.iterator(); iter.hasNext(); )
        {
            // Third pass: drops attributes whose value already matches the repository's current
            // value, so setConfigAttributes only receives actual changes. An attribute whose
            // archived value is null is never dropped here and is always passed on.
            Attribute attribute = (Attribute) iter.next();

            // get the current attributes' value in the repository...
            Attribute current = NewConfig.getAttribute(attribute.getName());

            // equals is called on the archived value, so a null current value simply counts as a
            // difference. For example, an archived 30 against a current 30 is removed, while 30
            // against 60 stays and is written below.
            if (attribute.getValue() != null && attribute.getValue().equals(current.getValue()))
            {
                iter.remove();
            }
        }

        // Stores everything that survived the three passes in a single call, even when that leaves
        // the list empty. An exception from the repository propagates to the caller, and the
        // collected messages are then lost.
        repoConn.setConfigAttributes(attrList, false);

        // The returned list holds warnings from setting, attribute and default decoding and from
        // the filter passes. Driver failures are logged only and never appear in it.
        return messages;
    }

    /**
     * Decodes one legacy setting element, whose name and type attributes and text content describe
     * a single value. The name must be a key in settingsUpgradeMap. The value is converted using
     * the type of the mapped attribute's local definition; the archived type only has to be
     * present and is quoted in messages. A converted value is appended to attrList. A rejected
     * setting adds at most one warning, but non-numeric text for an integer attribute throws.
     */
    static void decodeConfigNode(XmlReader xr, AttributeList attrList, List messages) throws Exception {
        String name = xr.getAttributeValue("name");
        String type = xr.getAttributeValue("type");
        String value = xr.getAllCharacters();

        // Both attributes are required. A missing one produces a warning that quotes the element
        // and both values, at least one of which is then null, and the setting is skipped.
        if (name == null || type == null) {
            String message = ApiResources.getBundleMessage(9902021,
                                                           new Object[]{"<setting>",
                                                                        "name",
                                                                        name,
                                                                        "type",
                                                                        type});
            messages.add(new WMessage(1, 102, -1, message));
            logger.debug (message);
            return;
        }

        // If the archived attribute will upgrade/map.
        String newname = (String)settingsUpgradeMap.get(name);
        // A name with no mapping is either obsolete, which is skipped with only a debug note, or
        // unknown, which gets a warning naming it. A setting already written under a new path name
        // has no key in the upgrade map, so it ends up in the unknown branch.
        if (newname == null) {
            if (settingsObsoleteMap.get(name) != null) {
                // Filtering an obsolete attribute is ok just do it silently
                if (logger.isDebug()) {
                    logger.debug("Silently skipping obsolete attribute " + name);
                }
                return;
            }
            // Unknown names are logged at normal level and returned as a warning, and nothing is
            // added for this setting.
            String message = ApiResources.getBundleMessage(9902067, new Object[]{name});
            messages.add(new WMessage(3, 102, -1, message));
            logger.log(message);
            return;
        }

        AttributeDef def;
        try {
            // The mapping can name an attribute this server does not define. That lookup failure
            // gets the same warning as an unmapped name and quotes the archived name, not the
            // mapped one.
            def = NewConfig.getAttributeDef(newname);
        }
        catch (Exception ex) {
            // The mapped attribute is not found on this server.
            String message = ApiResources.getBundleMessage(9902067, new Object[]{name});
            messages.add(new WMessage(3, 102, -1, message));
            logger.log(message);
            return;
        }

        // Conversion follows the local definition's type code. Codes other than the four handled
        // below produce a warning that quotes the archived type string, not the local type.
        int newType = def.getType();
        Object newValue;
        switch (newType) {
            case 1:
                // Any text other than exactly true, including True or TRUE, becomes FALSE; a null
                // value also becomes FALSE.
                newValue = "true".equals(value) ? Boolean.TRUE : Boolean.FALSE;
                break;
            case 6:
                // Parses the text as a decimal int. Text such as 12.5 or abc throws
                // NumberFormatException, which is not caught anywhere in this class and ends the
                // whole decodeSettings call.
                newValue = new Integer (value);
                break;
            // These two type codes keep the raw text unchanged as a String value.
            case 9:
            case 37:
                newValue = value;
                break;
            default: {
                 // Other types are reported rather than converted. The message quotes the archived
                 // name and type, and nothing is added for this setting.
                 String message = ApiResources.getBundleMessage(9902025, new Object[]{name, type});

                 messages.add(new WMessage(2,
                                          102,
                                          -1,
                                          message));
               logger.debug(message);
                return;
            }
        }

        // Store the value under the mapped name and type
        attrList.add(new Attribute(newname, newType, newValue));
   }

    /**
     * Applies each child of the driver element as an adapter definition. A legacy adapter name is
     * first rewritten to its current form. An existing adapter of that name is updated in place if
     * the manager allows it and skipped if not, and an unknown name creates a new adapter. The
     * owner is the archived user when domain and name resolve, otherwise the user in context.
     * Manager failures are logged and the loop moves on.
     */
    static void decodeDriverNode(RepositoryConnection repoConn, XmlReader xr) throws Exception {
        // The element name of each child is not checked; any child element is treated as a driver
        // entry.
        for (boolean next = xr.firstChildElement(); next; next = xr.nextSiblingElement()) {
            // The name attribute is read and compared at once with equals, so every child element
            // is expected to carry it.
            String name = xr.getAttributeValue("name");
            AdapterManager am = AdapterManager.Provider.getInstance();
            AdapterDefinition ad = null;
            // Starts as true and is cleared only when no adapter of that name exists, which
            // switches every step below from updating ad to building a new definition.
            boolean updateAdapter = true;

            //Needed for backwards compatibility...
            if (name.equals("DB2 v8")) {
                // The rename groups are separate if chains checked in order, so a name produced by
                // one group is seen by every later group. One short name in the second group is
                // rewritten there and then rewritten again by the standalone check two groups
                // further on.
                name = "DB2 v8 (Type 4)";
            } else if (name.equals("DB2 v7")) {
                name = "DB2 v7 (Type 4)";
            } else if (name.equals("Composite 2.5")) {
                name = "Composite";
            }
            if (name.equals("MS Access")) {
                name = "Microsoft Access";
            } else if (name.equals("MS Excel")) {
                name = "Microsoft Excel";
            } else if (name.equals("MS SQL Server")) {
                name = "Microsoft SQL Server";
            }
            if (name.equals("MySQL 4.x")) {
                name = "MySQL 4.0";
            }
            if (name.equals("Microsoft SQL Server")) {
                name = "Microsoft SQL Server 2000";
            }
            if (name.equals("Oracle 8i")) {
                name = "Oracle 8i (Thin Driver)";
            } else if (name.equals("Oracle 9i")) {
                name = "Oracle 9i (Thin Driver)";
            } else if (name.equals("Oracle 10g")) {
                name = "Oracle 10g (Thin Driver)";
            }

            // The lookup uses the name after all renames, so an archive written with a legacy name
            // updates the adapter registered under the current one.
            try {
                // A DataSourceException here is logged at info level and then treated the same as
                // a null result: a new adapter will be created under this name.
                ad = am.getAdapter(name, false);
            } catch (DataSourceException e) {
                logger.info(e);
            }
            
            // A missing adapter leads to creating a new one. An existing one that the manager
            // reports as not updatable is skipped before its child elements are read.
            if(ad == null) {
                updateAdapter = false;
            } else if (! AdapterManager.Provider.getInstance().isAdapterUpdatable(ad)) {
                // Moves on to the next driver child without reading this one's properties, and no
                // warning is produced for the skipped driver.
                continue;
            } 

            // Each variable stays null when its element is absent. A null type is still set on the
            // adapter below, while null property values leave the corresponding property as it
            // was.
            String type = null;
            String owner = null;
            String domain = null;
            String driverClass = null;
            String pattern = null;
            String jar = null;

            // Reads the entry's children in any order. Unrecognised element names are ignored, and
            // a repeated element overwrites the earlier value.
            for (boolean next2 = xr.firstChildElement(); next2; next2 = xr.nextSiblingElement()) {
                String nodeName = xr.getName();
                if ("type".equals(nodeName)) {
                    type = xr.getAllCharacters();
                } else if ("owner".equals(nodeName)) {
                    owner = xr.getAllCharacters();
                } else if ("ownerDomain".equals(nodeName)) {
                    domain = xr.getAllCharacters();
                } else if ("driverClass".equals(nodeName)) {
                    driverClass = xr.getAllCharacters();
                } else if ("urlPattern".equals(nodeName)) {
                    pattern = xr.getAllCharacters();
                } else if ("jarUrls".equals(nodeName)) {
                    jar = xr.getAllCharacters();
                }
            }

            User user = null;
            // The owner is looked up by domain name and then by user name within that domain, the
            // same pair that encodeDriverNode writes.
            Domain domainObj = repoConn.getDomain(domain);
            if(domainObj != null) {
                user = domainObj.getUser(owner);
            }
            // Without a matching domain or user, the owner id comes from the current identity
            // context. For an existing adapter this id is only used for the calls below, because
            // its owner is not changed.
            int uid = (user != null) ? user.getId()
                    : IdentityService.Provider.getInstance().getUserIdInContext();

            AdapterProperty ap;
            if(! updateAdapter) {
                // A new definition already gets uid, name and type from its constructor; the
                // setters that follow repeat them so both cases share one path.
                ad = new AdapterDefinitionImpl(uid, name, type);
            }
            // For an existing adapter the name and type are overwritten from the archive, but its
            // owner is kept, because setUserId runs only for new definitions.
            ad.setAdapterName(name);
            ad.setAdapterType(type);
            if(! updateAdapter) {
                ad.setUserId(uid);
            }

            if (driverClass != null) {
                ap = null;
                // On update, an existing property object is changed in place and marked required.
                // A new adapter, or an existing one lacking the property, gets a freshly added
                // required property. The assignment inside the condition runs only when
                // updateAdapter is true, because of short-circuit evaluation.
                if (updateAdapter && (ap = ad.getAdapterProperty("driverClass")) != null) {
                    ap.setValue(driverClass);
                    ap.setRequired(true);
                } else {
                    ad.addAdapterProperty(new AdapterProperty("driverClass", driverClass, true));
                }
            }
            // The URL pattern follows the same update-or-add rule as the driver class.
            if (pattern != null) {
                ap = null;
                if (updateAdapter && (ap = ad.getAdapterProperty("urlPattern")) != null) {
                    ap.setValue(pattern);
                    ap.setRequired(true);
                } else {
                    ad.addAdapterProperty(new AdapterProperty("urlPattern", pattern, true));
                }
            }
            // The jar list follows the same update-or-add rule, and is marked required like the
            // other two properties.
            if (jar != null) {
                ap = null;
                if (updateAdapter && (ap = ad.getAdapterProperty("jarUrls")) != null) {
                    ap.setValue(jar);
                    ap.setRequired(true);
                } else {
                    ad.addAdapterProperty(new AdapterProperty("jarUrls", jar, true));
                }
            }

            try {
                // The loaded flag depends on the definition's runtime class. A JdbcAdapter gets
                // the result of DbUtil.isJdbcDriverLoaded, while any other kind of definition is
                // marked loaded unconditionally.
                if (JdbcAdapter.class.isInstance(ad)) {
                    ad.setAdapterLoaded(DbUtil.isJdbcDriverLoaded((JdbcAdapter) ad));
                } else {
                    ad.setAdapterLoaded(true);
                }

                // An update passes the existing object cast to Adapter. A new definition is
                // wrapped in AdapterImpl and registered under uid. Both calls pass true.
                if (updateAdapter) {
                    am.updateAdapter((Adapter) ad, true);
                } else {
                    am.addAdapter(uid, new AdapterImpl(ad), true);
                }
            } catch (DataSourceException e) {
                // A manager failure for one driver is logged at info level. It neither stops the
                // loop nor reaches the caller's message list.
                logger.info(e);
            }
        }
    }

    /**
     * Map previous attribute names to new names and drop obsolete ones.
     * @param attrList  the list of attributes in which to remove or upgrade the names, if applicable.
     */
    private static void upgradeAndRemoveObsoleteAttributes(AttributeList attrList)
    {
        // Works on the list in place. Names found in settingsObsoleteMap are removed through the
        // iterator, and names found in settingsUpgradeMap are renamed to their mapped path. Each
        // lookup is a single step on the original name, so a mapped name is not looked up again.
        // Names in neither map pass through unchanged, and decodeSettings later drops them if this
        // server has no definition.
        for (Iterator iter = attrList.iterator(); iter.hasNext(); )
        {
            Attribute attribute = (Attribute) iter.next();
            String name = attribute.getName();
            String newname;
            if (settingsObsoleteMap.get(name) != null) {
                iter.remove();
            }

            if (settingsUpgradeMap.get(name) != null)
            {
                // Attribute name/id is changing to archive:attr@name value.
                newname = (String)settingsUpgradeMap.get(name);
                // setName changes the Attribute object that is already in the list, so the renamed
                // entry keeps its position and its value.
                attribute.setName(newname);
            }
        }
    }

    /*
     * Map of old setting identifier to new setting identifier.
     */
    static Map settingsUpgradeMap = null;

    /*
     * Map of attributes that are obsolete and should not be imported.
     */
    static Map settingsObsoleteMap = null;

    /*
     * Initialize the attribute Map arrays
     */
    private static synchronized void makeUpgradeMap()
    {
        // The method lock means concurrent first imports build the maps only once. The null check
        // on the upgrade map alone stands for both maps, because both are filled within the same
        // locked call.
        if(settingsUpgradeMap != null) return;

        settingsUpgradeMap = new HashMap();
        // map is a local alias reused for both tables: it points at the upgrade map here, then at
        // the obsolete map from the obsolete section on.
        Map map = settingsUpgradeMap;
        /*
         * The key is the old attribute name.
         * The value is the new attribute name.
         */

        map.put("database.admin.user", "/server/config/database/databaseUser" );
        map.put("database.installDirectory", "/server/config/files/databaseInstallDirectory" );
        map.put("database.host", "/server/config/database/databaseHost" );
        map.put("database.password", "/server/config/database/databasePassword" );
        map.put("database.port", "/server/config/database/databasePort" );
        // Several legacy keys share one target: the admin user, database user and system user keys
        // all become databaseUser. An archive holding more than one of them therefore yields
        // duplicate names in the decoded list.
        map.put("database.user", "/server/config/database/databaseUser" );
        map.put("datasource.custom_jar_import_dir", "/server/config/files/customJarImportDirectory" );
        map.put("datasource.disable_case_sensitivity_correction", "/server/sql/overrides/disableCaseSensitivityCorrection" );
        map.put("datasource.disable_ignore_trailing_space_correction", "/server/sql/overrides/disableIgnoreTrailingSpacesCorrection" );
        // Dotted keys are the legacy setting names. Values are the slash-separated paths that
        // NewConfig.getAttributeDef must resolve on this server, or decodeConfigNode rejects the
        // setting.
        map.put("datasource.executionTimeout", "/sources/common/defaultExecutionTimeout" );
        map.put("datasource.file.backupFileOnCommit", "/sources/delimitedFile/createBackupFile" );
        map.put("datasource.file.changeBufferCapacity", "/sources/delimitedFile/changeBufferSize" );
        map.put("datasource.file.introspectFloppyDrives", "/sources/delimitedFile/introspectFloppyDrives" );
        map.put("datasource.file.maxvaluelength", "/sources/delimitedFile/maxValueLength" );
        map.put("datasource.file.nullstring", "/sources/delimitedFile/nullString" );
        map.put("datasource.ignore_case_sensitivity_differences", "/server/sql/overrides/ignoreCaseSensitivityMismatch" );
        map.put("datasource.ignore_trailing_space_differences", "/server/sql/overrides/ignoreIgnoreTrailingSpacesMismatch" );
        map.put("datasource.oracle817AllObjects", "/sources/oracle/introspectAllObjects" );
        map.put("datasource.sizes.defaultCSVCharColumnSize", "/sources/delimitedFile/defaultCharacterColumnSize" );
        map.put("datasource.sizes.defaultLDAPCharColumnSize", "/sources/ldap/defaultCharacterColumnSize" );
        map.put("datasource.sizes.defaultTransformationCharColumnSize", "/sources/transformation/defaultCharacterColumnSize" );
        map.put("datasource.sizes.defaultTransformationBinaryColumnSize", "/sources/transformation/defaultBinaryColumnSize" );
        map.put("datasource.sizes.defaultTransformationDecimalPrecision", "/sources/transformation/defaultDecimalPrecision" );
        map.put("datasource.sizes.defaultTransformationDecimalScale", "/sources/transformation/defaultDecimalScale" );
        map.put("datasource.sizes.defaultXMLHTTPParameterSize", "/sources/xmlHttp/defaultInputParameterSize" );
        map.put("datasource.sp.cursorFetchLimit", "/studio/data/cursorFetchLimit" );
        map.put("datasource.ws.disableHostnameVerification", "/server/config/net/disableHttpsHostnameVerification" );
        map.put("datasource.xmlfile.introspectFloppyDrives", "/sources/xmlFile/introspectFloppyDrives" );
        map.put("jdbc.odbc.fetchBytes", "/server/jdbc/data/defaultFetchByteSize" );
        map.put("jdbc.odbc.fetchRows", "/server/jdbc/data/defaultFetchRows" );
        map.put("jdbc.odbc.host", "/server/jdbc/communications/hostname" );
        map.put("jdbc.odbc.maxRequests", "/server/jdbc/request/maxRequests" );
        map.put("jdbc.odbc.maxSessions", "/server/jdbc/session/maxSessions" );
        map.put("jdbc.odbc.port", "/server/jdbc/communications/port" );
        map.put("jdbc.odbc.requestTimeout", "/server/jdbc/request/defaultRequestTimeout" );
        map.put("jdbc.odbc.sessionTimeout", "/server/jdbc/session/defaultSessionTimeout" );
        map.put("monitor.port", "/server/config/monitor/port" );
        map.put("ping.interval", "/server/config/monitor/pingInterval" );
        map.put("ping.timeout", "/server/config/monitor/pingTimeout" );
        map.put("product.name", "/server/config/info/name" );
        map.put("product.version", "/server/config/info/version" );
        map.put("qe.dead.request.age.purgeInterval", "/server/processing/requests/requestPurgePeriod" );
        map.put("qe.dead.request.age.purgeMaxSize", "/server/processing/requests/maxRequestsTracked" );
        // This key and qe.memory.reservedMemory below both map to unmanagedBase, so either legacy
        // value can set that attribute.
        map.put("qe.memory.freeMemoryPercentage", "/server/memory/managed/unmanagedBase" );
        map.put("qe.memory.queryMemoryQuotaPercentage", "/server/memory/managed/requestQuotaPercent" );
        map.put("qe.memory.reservedMemory", "/server/memory/managed/unmanagedBase" );
        map.put("qe.throttle.period", "/server/processing/waitQueue/retryPeriod" );
        map.put("qe.throttle.sizeMb", "/server/processing/waitQueue/minMemory" );
        map.put("qe.wait.queue.threshold", "/server/processing/waitQueue/threshold" );
        map.put("query.statistics.file.count", "/server/sql/logging/statistics/rolloverLimit" );
        map.put("query.statistics.file.filename", "/server/sql/logging/statistics/logFileName" );
        map.put("query.statistics.file.level", "/server/sql/logging/statistics/enableLogging" );
        map.put("query.statistics.file.policy", "/server/sql/logging/statistics/fileRotationPolicy" );
        map.put("query.statistics.file.row.limit", "/server/sql/logging/statistics/maxFileRows" );
        map.put("query.statistics.file.size", "/server/sql/logging/statistics/maxFileSize" );
        map.put("query.statistics.file.time.type", "/server/sql/logging/statistics/fileTimeType" );
        map.put("resource.utilization.file.count", "/server/sql/logging/resource/rolloverLimit" );
        map.put("resource.utilization.file.filename", "/server/sql/logging/resource/logFileName" );
        map.put("resource.utilization.file.level", "/server/sql/logging/resource/enableLogging" );
        map.put("resource.utilization.file.policy", "/server/sql/logging/resource/fileRotationPolicy" );
        map.put("resource.utilization.file.row.limit", "/server/sql/logging/resource/maxFileRows" );
        map.put("resource.utilization.file.size", "/server/sql/logging/resource/maxFileSize" );
        map.put("resource.utilization.file.time.type", "/server/sql/logging/resource/fileTimeType" );
        map.put("server.caseSensitive", "/server/sql/language/caseSensitive" );
        map.put("server.cboCacheSize", "/server/sql/caches/cardinalityCacheSize" );
        map.put("server.emailFromAddress", "/server/config/email/messageFromAddress" );
        map.put("server.events.console.0.enableAll", "/server/event/generation/systemOverview/enableAll" );
        
        // The monitor event keys map into the same systemOverview group as the server console
        // group 0 keys around them.
        map.put("monitor.events.console.0.monitorStart", "/server/event/generation/systemOverview/monitorStart" );
        map.put("monitor.events.console.0.monitorStop", "/server/event/generation/systemOverview/monitorStop" );
        map.put("monitor.events.console.0.monitorFail", "/server/event/generation/systemOverview/monitorFail" );
        map.put("monitor.events.console.0.serverStopUnplanned", "/server/event/generation/systemOverview/serverStopUnplanned" );
        map.put("monitor.events.console.0.serverStopPlanned", "/server/event/generation/systemOverview/serverStopPlanned" );
        map.put("monitor.events.console.0.serverRestart", "/server/event/generation/systemOverview/serverRestart" );
        map.put("monitor.events.console.0.serverRestartFail", "/server/event/generation/systemOverview/serverRestartFail" );
        map.put("monitor.events.console.0.serverRepositoryUp", "/server/event/generation/systemOverview/serverRepositoryUp" );
        map.put("monitor.events.console.0.serverRepositoryDown", "/server/event/generation/systemOverview/serverRepositoryDown" );
        
        map.put("server.events.console.0.serverStart", "/server/event/generation/systemOverview/serverStart" );
        map.put("server.events.console.0.serverStop", "/server/event/generation/systemOverview/serverStop" );
        map.put("server.events.console.0.userCreate", "/server/event/generation/systemOverview/userCreate" );
        map.put("server.events.console.0.groupCreate", "/server/event/generation/systemOverview/groupCreate" );
        map.put("server.events.console.0.userDelete", "/server/event/generation/systemOverview/userDelete" );
        map.put("server.events.console.0.groupDelete", "/server/event/generation/systemOverview/groupDelete" );
        map.put("server.events.console.0.userAddToGroup", "/server/event/generation/systemOverview/userAddToGroup" );
        map.put("server.events.console.0.userRemoveFromGroup", "/server/event/generation/systemOverview/userRemoveFromGroup" );
        map.put("server.events.console.0.domainCreate", "/server/event/generation/systemOverview/domainCreate" );
        map.put("server.events.console.0.domainDelete", "/server/event/generation/systemOverview/domainDelete" );
        map.put("server.events.console.0.userPasswordModify", "/server/event/generation/systemOverview/userPasswordModify" );
        // Console groups 1, 2, 3, 5, 7, 8 and 10 each map to their own event group path. Group 4
        // has no entries here and appears only in the obsolete table.
        map.put("server.events.console.1.enableAll", "/server/event/generation/requests/enableAll" );
        map.put("server.events.console.1.enableInternal", "/server/event/generation/requests/enableInternal" );
        map.put("server.events.console.1.requestStart", "/server/event/generation/requests/requestStart" );
        map.put("server.events.console.1.requestWait", "/server/event/generation/requests/requestWait" );
        map.put("server.events.console.1.requestEnd", "/server/event/generation/requests/requestEnd" );
        map.put("server.events.console.1.requestFail", "/server/event/generation/requests/requestFail" );
        map.put("server.events.console.1.requestCancel", "/server/event/generation/requests/requestCancel" );
        map.put("server.events.console.1.requestWaitQueueThresholdPass", "/server/event/generation/requests/requestWaitQueueThresholdPass" );
        map.put("server.events.console.1.requestWaitQueueThresholdReset", "/server/event/generation/requests/requestWaitQueueThresholdReset" );
        map.put("server.events.console.1.preparedStatementSuccess", "/server/event/generation/requests/preparedStatementSuccess" );
        map.put("server.events.console.1.preparedStatementFail", "/server/event/generation/requests/preparedStatementFail" );
        map.put("server.events.console.2.enableAll", "/server/event/generation/transactions/enableAll" );
        map.put("server.events.console.2.transactionStart", "/server/event/generation/transactions/transactionStart" );
        map.put("server.events.console.2.transactionCommit", "/server/event/generation/transactions/transactionCommit" );
        map.put("server.events.console.2.transactionFail", "/server/event/generation/transactions/transactionFail" );
        map.put("server.events.console.2.transactionRollBack", "/server/event/generation/transactions/transactionRollBack" );
        map.put("server.events.console.2.transactionCompensate", "/server/event/generation/transactions/transactionCompensate" );
        map.put("server.events.console.3.enableAll", "/server/event/generation/caches/enableAll" );
        // The cache create, delete and refresh names change meaning here, becoming cacheEnable,
        // cacheDisable and cacheRefreshStart rather than keeping their old words.
        map.put("server.events.console.3.cacheCreate", "/server/event/generation/caches/cacheEnable" );
        map.put("server.events.console.3.cacheDelete", "/server/event/generation/caches/cacheDisable" );
        map.put("server.events.console.3.cacheRefresh", "/server/event/generation/caches/cacheRefreshStart" );
        map.put("server.events.console.3.cacheRefreshFail", "/server/event/generation/caches/cacheRefreshFail" );
        map.put("server.events.console.5.enableAll", "/server/event/generation/dataSources/enableAll" );
        map.put("server.events.console.5.dataSourceOn", "/server/event/generation/dataSources/dataSourceOn" );
        map.put("server.events.console.5.dataSourceOff", "/server/event/generation/dataSources/dataSourceOff" );
        map.put("server.events.console.5.dataSourceUp", "/server/event/generation/dataSources/dataSourceUp" );
        map.put("server.events.console.5.dataSourceDown", "/server/event/generation/dataSources/dataSourceDown" );
        map.put("server.events.console.5.dataSourceModify", "/server/event/generation/dataSources/dataSourceModify" );
        map.put("server.events.console.5.dataSourceFail", "/server/event/generation/dataSources/dataSourceFail" );
        map.put("server.events.console.5.introspectStart", "/server/event/generation/dataSources/introspectStart" );
        map.put("server.events.console.5.introspectEnd", "/server/event/generation/dataSources/introspectEnd" );
        map.put("server.events.console.5.introspectCancel", "/server/event/generation/dataSources/introspectCancel" );
        map.put("server.events.console.5.introspectFail", "/server/event/generation/dataSources/introspectFail" );
        map.put("server.events.console.5.testStart", "/server/event/generation/dataSources/testStart" );
        map.put("server.events.console.5.testSuccess", "/server/event/generation/dataSources/testSuccess" );
        map.put("server.events.console.5.testFail", "/server/event/generation/dataSources/testFail" );
        map.put("server.events.console.5.connPoolSizeIncrease", "/server/event/generation/dataSources/connPoolSizeIncrease" );
        map.put("server.events.console.5.connPoolSizeDecrease", "/server/event/generation/dataSources/connPoolSizeDecrease" );
        map.put("server.events.console.5.connCheckOut", "/server/event/generation/dataSources/connCheckOut" );
        map.put("server.events.console.5.connCheckIn", "/server/event/generation/dataSources/connCheckIn" );
        map.put("server.events.console.5.connInvalid", "/server/event/generation/dataSources/connInvalid" );
        map.put("server.events.console.5.connFail", "/server/event/generation/dataSources/connFail" );
        map.put("server.events.console.5.connPoolExhaust", "/server/event/generation/dataSources/connPoolExhaust" );
        map.put("server.events.console.5.statisticsProcessingStartProcess", "/server/event/generation/dataSources/statisticsProcessingStartProcess" );
        map.put("server.events.console.5.statisticsProcessingComplete", "/server/event/generation/dataSources/statisticsProcessingComplete" );
        map.put("server.events.console.5.statisticsProcessingFailed", "/server/event/generation/dataSources/statisticsProcessingFailed" );
        map.put("server.events.console.7.enableAll", "/server/event/generation/sessions/enableAll" );
        map.put("server.events.console.7.sessionLoginFail", "/server/event/generation/sessions/sessionLoginFail" );
        map.put("server.events.console.7.sessionStart", "/server/event/generation/sessions/sessionStart" );
        map.put("server.events.console.7.sessionEnd", "/server/event/generation/sessions/sessionEnd" );
        map.put("server.events.console.7.sessionTerminate", "/server/event/generation/sessions/sessionTerminate" );
        map.put("server.events.console.7.sessionNonLocalhostRequestFail", "/server/event/generation/sessions/sessionNonLocalhostRequestFail" );
        map.put("server.events.console.7.sessionMaxConnectionsExhaust", "/server/event/generation/sessions/sessionMaxConnectionsExhaust" );
        map.put("server.events.console.8.enableAll", "/server/event/generation/resources/enableAll" );
        map.put("server.events.console.8.resourceCreate", "/server/event/generation/resources/resourceCreate" );
        map.put("server.events.console.8.resourceDelete", "/server/event/generation/resources/resourceDelete" );
        map.put("server.events.console.8.statisticsProcessingStartProcess", "/server/event/generation/resources/statisticsProcessingStartProcess" );
        map.put("server.events.console.8.statisticsProcessingComplete", "/server/event/generation/resources/statisticsProcessingComplete" );
        map.put("server.events.console.8.statisticsProcessingFailed", "/server/event/generation/resources/statisticsProcessingFailed" );
        map.put("server.events.console.10.enableAll", "/server/event/generation/storage/enableAll" );
        map.put("server.events.console.10.storageLowWarning", "/server/event/generation/storage/storageLowWarning" );
        map.put("server.events.console.10.storageLowCritical", "/server/event/generation/storage/storageLowCritical" );
        map.put("server.events.customEventHandler.jarLocation", "/server/event/logging/custom/customJarLocation" );
        map.put("server.events.enableAll", "/server/event/enableEvents" );
        map.put("server.events.enableCustom", "/server/event/logging/custom/enableCustomLogging" );
        map.put("server.events.enableDb", "/server/event/logging/database/enableDatabaseLogging" );
        map.put("server.events.enableLog", "/server/event/logging/file/enableFileLogging" );
        map.put("server.events.enableSnmp", "/server/event/logging/snmp/enableSnmp" );
        map.put("server.events.flushPeriod", "/server/event/logging/database/flushPeriod" );
        map.put("server.events.logMaxEventEntries", "/server/event/logging/database/maxLogEntries" );
        map.put("server.events.logPurgeCheck", "/server/event/logging/database/purgeFrequency" );
        map.put("server.events.maxViewableEntries", "/server/event/logging/memory/maxViewableEntries" );
        map.put("server.ignoreTrailingSpaces", "/server/sql/language/ignoreTrailingSpaces" );
        map.put("server.InstallDirectory", "/server/config/files/serverAppsInstallDirectory" );
        map.put("server.licenseFile", "/server/config/license/licenseFile" );
        map.put("server.locale", "/server/config/info/locale" );
        map.put("server.logging.debug", "/server/config/debug/enableDebug" );
        map.put("server.logging.debugExceptionsOnly", "/server/config/debug/onlyDebugExceptions" );
        map.put("server.logging.detailedProfiling", "/server/config/debug/enableDetailedProfiling" );
        map.put("server.semijoin.maxSourceCardinality", "/server/sql/optimizations/semijoin/maxSourceCardinality" );
        map.put("server.semijoin.minTargetToSourceRatio", "/server/sql/optimizations/semijoin/minTargetToSourceRatio" );
        map.put("server.maxMemory", "/server/memory/heap/javaHeapMax" );
        map.put("server.metadata.cacheSize", "/server/config/metadata/resourceCacheSize" );
        map.put("server.metadata.commitCacheSize", "/server/config/metadata/commitCacheSize" );
        map.put("server.metadata.GCThreshold", "/server/config/metadata/purgeThreshold" );
        map.put("server.metadata.optimizeTables", "/server/config/metadata/optimizeDatabaseOnStartup" );
        map.put("server.queryPlanCache", "/server/sql/caches/planCacheEnabled" );
        map.put("server.queryPlanCacheSize", "/server/sql/caches/planCacheSize" );
        map.put("server.parallelUnions", "/server/sql/optimizations/parallelUnions" );
        map.put("server.preparedStatementCacheSize", "/server/sql/caches/preparedStatementCacheSize" );
        map.put("server.probes.disk.historyH", "/server/processing/storage/maxSamples" );
        map.put("server.probes.disk.periodS", "/server/processing/storage/samplePeriod" );
        map.put("server.probes.io.historyH", "/server/processing/io/maxSamples" );
        map.put("server.probes.io.periodS", "/server/processing/io/samplePeriod" );
        map.put("server.probes.memory.historyH", "/server/memory/sampling/maxSamples" );
        map.put("server.probes.memory.periodS", "/server/memory/sampling/samplePeriod" );
        map.put("server.probes.purgeS", "/server/processing/purge/samplePurgePeriod" );
        // Shares its target with server.metadata.cacheSize above, so either legacy key sets the
        // same resource cache size.
        map.put("server.repository.resourceCacheSize", "/server/config/metadata/resourceCacheSize" );
        map.put("server.repository.memberCacheSize", "/server/config/metadata/userCacheSize" );
        map.put("server.secure.service.port", "/server/webservices/communications/https/port" );
        map.put("server.serverConfigDirectory", "/server/config/files/configDirectory" );
        map.put("server.serverDirectory", "/server/config/files/serverDirectory" );
        map.put("server.service.port", "/server/webservices/communications/http/port" );
        map.put("server.sessionEnableDynamicDomain", "/server/config/security/enableDynamicLogin" );
        map.put("server.sessionEnableAnonymousUser", "/server/config/security/enableAnonymousLogin" );
        map.put("server.sessionReaperPeriod", "/server/processing/sessions/sessionPurgeIdlePeriod" );
        map.put("server.sessionTimeout", "/server/processing/sessions/sessionTimeout" );
        map.put("server.smtpHost", "/server/config/email/smtpHost" );
        map.put("server.smtpPort", "/server/config/email/smtpPort" );
        map.put("server.tmpDirectory", "/server/config/files/tempDirectory" );
        map.put("server.useSemiJoinWhileRewritingInSubQueriesAsJoins", "/server/sql/optimizations/useSemiJoinWhileRewritingInSubQueriesAsJoins" );
        map.put("server.ws.system.requestValidation", "/server/webservices/validation/validateRequests" );
        map.put("server.ws.system.responseValidation", "/server/webservices/validation/validateResponses" );
        map.put("session.sessionMaxConnections", "/server/processing/sessions/maxSessions" );
        map.put("snmp.trap.community", "/server/event/logging/snmp/trapCommunity" );
        map.put("snmp.trap.hostlist", "/server/event/logging/snmp/trapHostList" );
        map.put("snmp.trap.port", "/server/event/logging/snmp/trapPort" );
        map.put("studio.fetchRowsSize", "/studio/data/rowFetchSize" );
        map.put("system.driver", "/server/config/database/driverClass" );
        map.put("system.initialConnections", "/server/config/database/connectionPools/systemPool/poolInitialSize" );
        map.put("system.maximumSize", "/server/config/database/connectionPools/systemPool/poolMaxSize" );
        map.put("system.minimumSize", "/server/config/database/connectionPools/systemPool/poolMinSize" );
        map.put("system.password", "/server/config/database/databasePassword" );
        map.put("system.url", "/server/config/database/connectionUrl" );
        map.put("system.user", "/server/config/database/databaseUser" );
        map.put("system.storage.check.period", "/server/event/conditions/storage/storageLowCheckPeriod" );
        map.put("system.storage.storageLowCritical", "/server/event/conditions/storage/storageLowCritical" );
        map.put("system.storage.storageLowWarning", "/server/event/conditions/storage/storageLowWarning" );
        map.put("transform.stream.ramBufferSize", "/sources/transformation/streamBufferSize" );
        map.put("txn.logging.maxParamKb", "/server/config/transactions/maxParameterSizeLogged" );
        map.put("txn.logging.maxTotalKb", "/server/config/transactions/maxTotalSizeLogged" );

        // Renamed config paths
        map.put("/server/config/database/poolInitialSize", "/server/config/database/connectionPools/systemPool/poolInitialSize" );
        // Keys from here on are already path names, for attributes whose path changed.
        // upgradeAndRemoveObsoleteAttributes applies them to lists read from attributes and
        // defaultAttributes elements.
        map.put("/server/config/database/poolInitialSizeOnServerRestart", "/server/config/database/connectionPools/systemPool/poolInitialSizeOnServerRestart" );
        map.put("/server/config/database/poolMaxSize", "/server/config/database/connectionPools/systemPool/poolMaxSize" );
        map.put("/server/config/database/poolMaxSizeOnServerRestart", "/server/config/database/connectionPools/systemPool/poolMaxSizeOnServerRestart" );
        map.put("/server/config/database/poolMinSize", "/server/config/database/connectionPools/systemPool/poolMinSize" );
        map.put("/server/config/database/poolMinSizeOnServerRestart", "/server/config/database/connectionPools/systemPool/poolMinSizeOnServerRestart" );
        map.put("/server/config/debug/memoryLevelCheckPeriod", "/server/config/debug/serverStatusLoggingPeriod" );
        map.put("/server/event/generation/caches/cacheCreate", "/server/event/generation/caches/cacheEnable" );
        map.put("/server/event/generation/caches/cacheDelete", "/server/event/generation/caches/cacheDisable" );
        // The path-form cacheRefresh maps to cacheRefreshEnd, while the dotted console key for
        // cache refresh above maps to cacheRefreshStart.
        map.put("/server/event/generation/caches/cacheRefresh", "/server/event/generation/caches/cacheRefreshEnd" );
        map.put("/server/webservices/communications/httpsPort", "/server/webservices/communications/https/port" );
        map.put("/server/webservices/communications/keystoreLocation", "/server/communications/keystoreLocation" ); 
        map.put("/server/webservices/communications/keystoreLocationOnServerRestart", "/server/communications/keystoreLocationOnServerRestart" ); 
        map.put("/server/webservices/communications/keystorePassword", "/server/communications/keystorePassword" ); 
        map.put("/server/webservices/communications/keystorePasswordOnServerRestart", "/server/communications/keystorePasswordOnServerRestart" ); 
        map.put("/server/webservices/communications/keystoreType", "/server/communications/keystoreType" ); 
        map.put("/server/webservices/communications/keystoreTypeOnServerRestart", "/server/communications/keystoreTypeOnServerRestart" ); 
        map.put("/server/webservices/communications/port", "/server/webservices/communications/http/port" ); 
        map.put("/server/webservices/communications/portOnServerRestart", "/server/webservices/communications/http/portOnServerRestart" ); 
        map.put("/sources/wsdl/disableHttpsHostnameVerification", "/server/config/net/disableHttpsHostnameVerification" );

        // Any non-null value marks an attribute as obsolete.
        Object placeHolderObject = new Integer(42);

        // From here on, map refers to the obsolete table. Only the presence of a key matters,
        // because both lookups compare the result of get with null and never use the value.
        map = settingsObsoleteMap = new HashMap();
        // Legacy dotted names listed here are dropped on import without a warning, whether they
        // arrive as setting elements or inside attribute lists.
        map.put("database.name", placeHolderObject);
        map.put("datasource.commitTimeout", placeHolderObject);
        map.put("logger.autoCommit", placeHolderObject);
        map.put("logger.driver", placeHolderObject);
        map.put("logger.initialConnections", placeHolderObject);
        map.put("logger.maximumSize", placeHolderObject);
        map.put("logger.minimumSize", placeHolderObject);
        map.put("logger.password", placeHolderObject);
        map.put("logger.transactionIsolationLevel", placeHolderObject);
        map.put("logger.url", placeHolderObject);
        map.put("logger.user", placeHolderObject);
        map.put("logger.validationQuery", placeHolderObject);
        map.put("monitor.autoCommit", placeHolderObject);
        map.put("monitor.driver", placeHolderObject);
        map.put("monitor.events.logFile", placeHolderObject);
        map.put("monitor.initialConnections", placeHolderObject);
        map.put("monitor.maximumSize", placeHolderObject);
        map.put("monitor.minimumSize", placeHolderObject);
        map.put("monitor.password", placeHolderObject);
        map.put("monitor.transactionIsolationLevel", placeHolderObject);
        map.put("monitor.url", placeHolderObject);
        map.put("monitor.user", placeHolderObject);
        map.put("monitor.validationQuery", placeHolderObject);
        map.put("product.powerCenter.licenseFile.unix", placeHolderObject);
        map.put("product.powerCenter.licenseFile.win", placeHolderObject);
        map.put("qe.memory.failQueries", placeHolderObject);
        map.put("query.statistics.file.location", placeHolderObject);
        map.put("resource.utilization.file.location", placeHolderObject);
        map.put("security.autoCommit", placeHolderObject);
        map.put("security.driver", placeHolderObject);
        map.put("security.initialConnections", placeHolderObject);
        map.put("security.maximumSize", placeHolderObject);
        map.put("security.minimumSize", placeHolderObject);
        map.put("security.password", placeHolderObject);
        map.put("security.transactionIsolationLevel", placeHolderObject);
        map.put("security.url", placeHolderObject);
        map.put("security.user", placeHolderObject);
        map.put("security.validationQuery", placeHolderObject);
        map.put("server.app.server.shutdown.port", placeHolderObject);
        map.put("system.autoCommit", placeHolderObject);
        map.put("server.cboStaleTimeInMinutes", placeHolderObject);
        map.put("server.eventLogFile", placeHolderObject);
        map.put("server.eventlogger.check", placeHolderObject);
        map.put("server.eventlogger.entries", placeHolderObject);
        map.put("server.eventlogger.rolloverlimit", placeHolderObject);
        map.put("server.eventlogger.rolloverLimit", placeHolderObject);
        map.put("server.eventlogger.size", placeHolderObject);
        // Every console group 4 key is listed as obsolete, so that whole group is dropped on
        // import.
        map.put("server.events.console.4.enableAll", placeHolderObject);
        map.put("server.events.console.4.scheduleStart", placeHolderObject);
        map.put("server.events.console.4.scheduleEnd", placeHolderObject);
        map.put("server.events.console.4.scheduleFail", placeHolderObject);
        map.put("server.events.console.5.statisticsProcessingCompletePartial", placeHolderObject);
        map.put("server.events.console.5.statisticsProcessingUpdate", placeHolderObject);
        map.put("server.events.logFile", placeHolderObject);
        map.put("server.events.logMaxSize", placeHolderObject);
        map.put("server.events.logRolloverLimit", placeHolderObject);
        map.put("server.installDirectory", placeHolderObject);
        map.put("server.logging.files.level1", placeHolderObject);
        map.put("server.logging.files.level2", placeHolderObject);
        map.put("server.sessionMaxConnections", placeHolderObject);
        map.put("server.ws.requestLog", placeHolderObject);
        map.put("server.ws.responseLog", placeHolderObject);
        map.put("snmp.trap.diskLowThreshold", placeHolderObject);
        map.put("snmp.trap.period", placeHolderObject);
        map.put("system.transactionIsolationLevel", placeHolderObject);
        map.put("system.validationQuery", placeHolderObject);
        // Path-form obsolete keys follow. They are removed from decoded attribute lists before the
        // importability and equality passes run.
        map.put("/server/config/files/serverInstallDirectory" , placeHolderObject);
        map.put("/server/event/generation/schedules/enableAll" , placeHolderObject);
        map.put("/server/event/generation/schedules/scheduleEnd" , placeHolderObject);
        map.put("/server/event/generation/schedules/scheduleFail" , placeHolderObject);
        map.put("/server/event/generation/schedules/scheduleStart" , placeHolderObject);
        map.put("/server/config/cluster/serverList" , placeHolderObject);
        map.put("/server/config/powerCenter" , placeHolderObject);
        map.put("/server/config/powerCenter/domainNodeName" , placeHolderObject);
        map.put("/server/config/powerCenter/installationDirectory" , placeHolderObject);
        map.put("/server/config/powerCenter/installationDirectoryUnix" , placeHolderObject);
        map.put("/server/config/powerCenter/licenseName" , placeHolderObject);
        map.put("/server/config/powerCenter/port" , placeHolderObject);
        map.put("/server/config/powerCenter/licenseFile" , placeHolderObject);
        map.put("/server/config/powerCenter/licenseFileUnix" , placeHolderObject);
        map.put("/server/config/files/monitorEventsLogFile" , placeHolderObject);
        map.put("/server/config/files/serverBaseInstallDirectory" , placeHolderObject);
        map.put("/server/config/files/serverEventsLogFile" , placeHolderObject);
        map.put("/server/config/files/serverHomeInstallDirectory" , placeHolderObject);
        map.put("/server/config/monitor/portOnMonitorRestart" , placeHolderObject);
        map.put("/server/event/logging/file/maxFileSize" , placeHolderObject);
        map.put("/server/event/logging/file/rolloverLimit" , placeHolderObject);
        map.put("/server/jdbc/communications/portOnServerRestart" , placeHolderObject);
        map.put("/server/jdbc/communications/sslPortOnServerRestart" , placeHolderObject);
        map.put("/server/sql/caches/cardinalityDataStaleTime" , placeHolderObject);
        map.put("/server/sql/logging/resource/logFileDirectory" , placeHolderObject);
        map.put("/server/sql/logging/statistics/logFileDirectory" , placeHolderObject);
        map.put("/server/webservices/communications/httpsPortOnServerRestart" , placeHolderObject);
        map.put("/server/webservices/communications/https/portOnServerRestart" , placeHolderObject);
        map.put("/server/webservices/communications/httpsauth/portOnServerRestart" , placeHolderObject);
        map.put("/server/webservices/logging/requestLogFile" , placeHolderObject);
        map.put("/server/webservices/logging/responseLogFile" , placeHolderObject);
        map.put("/sources/common/defaultCommitTimeout", placeHolderObject);
        map.put("/server/config/database/databaseUrl", placeHolderObject);
        map.put("/server/config/database/databaseAdminUser", placeHolderObject);
        map.put("/server/event/generation/dataSources/statisticsProcessingUpdate", placeHolderObject);
        map.put("/server/event/generation/dataSources/statisticsProcessingCompletePartial", placeHolderObject);
        map.put("/server/config/cluster/detailedLogging", placeHolderObject);
        map.put("product.powerCenter.installDir.unix", placeHolderObject);
        map.put("product.powerCenter.installDir.win", placeHolderObject);
        map.put("product.powerCenter.port", placeHolderObject);
        map.put("/server/config/powerCenter/pc7InstallationDirectory" , placeHolderObject);
        map.put("/server/config/powerCenter/pc7InstallationDirectoryUnix" , placeHolderObject);
        map.put("/server/config/powerCenter/pc7LicenseFile" , placeHolderObject);
        map.put("/server/config/powerCenter/pc7LicenseFileUnix" , placeHolderObject);
        map.put("/server/config/powerCenter/pc7Port" , placeHolderObject);
        map.put("/server/config/powerCenter8", placeHolderObject);
        map.put("/server/config/powerCenter8/domainNodeName" , placeHolderObject);
        map.put("/server/config/powerCenter8/installationDirectory" , placeHolderObject);
        map.put("/server/config/powerCenter8/installationDirectoryUnix" , placeHolderObject);
        map.put("/server/config/powerCenter8/licenseName" , placeHolderObject);
        map.put("/server/config/powerCenter8/port" , placeHolderObject);
        map.put("/server/config/powerCenter7", placeHolderObject);
        map.put("/server/config/powerCenter7/installationDirectory" , placeHolderObject);
        map.put("/server/config/powerCenter7/installationDirectoryUnix" , placeHolderObject);
        map.put("/server/config/powerCenter7/port" , placeHolderObject);
        map.put("/server/config/powerCenter7/licenseFile" , placeHolderObject);
        map.put("/server/config/powerCenter7/licenseFileUnix" , placeHolderObject);
        map.put("/server/config/metadata/changeLog/useLogDirectory",              placeHolderObject);
        map.put("/server/config/metadata/changeLog/useLogDirectoryOnServerRestart",       placeHolderObject);
        map.put("/server/config/metadata/changeLog/fileName",            placeHolderObject);
        map.put("/server/config/metadata/changeLog/maxFiles",              placeHolderObject);
        map.put("/server/config/metadata/changeLog/maxKBytes",            placeHolderObject);
        map.put("/server/config/debug/repositoryConnClosers",       placeHolderObject);
        map.put("/server/webservices/communications/http/lowResourcesPersistTime" , placeHolderObject);
        map.put("/server/webservices/communications/https/lowResourcesPersistTime" , placeHolderObject);
        map.put("/server/webservices/communications/httpsauth/enabled" ,placeHolderObject );
        map.put("/server/webservices/communications/httpsauth/status" ,placeHolderObject );
        map.put("/server/webservices/communications/httpsauth/port" ,placeHolderObject );
        map.put("/server/webservices/communications/httpsauth/minThreads" ,placeHolderObject );
        map.put("/server/webservices/communications/httpsauth/maxThreads" ,placeHolderObject );
        map.put("/server/webservices/communications/httpsauth/lowResources" ,placeHolderObject );
        map.put("/server/webservices/communications/httpsauth/lowResourcesPersistTime" ,placeHolderObject );
        map.put("/server/webservices/communications/httpsauth/maxIdleTime" ,placeHolderObject );
        map.put("/server/webservices/communications/httpsauth/acceptQueueSize" ,placeHolderObject );
        map.put("/server/webservices/communications/httpsauth/protocol" ,placeHolderObject );

        // These cluster settings are dropped as well, alongside the cluster serverList and
        // detailedLogging entries listed earlier.
        map.put("/server/config/cluster/syncInterval" ,placeHolderObject );
        map.put("/server/config/cluster/replicationTimeout" ,placeHolderObject );
        map.put("/server/config/cluster/interruptThreshold" ,placeHolderObject );
        map.put("/server/config/cluster/collectInterval" ,placeHolderObject );
        map.put("/server/config/cluster/checkConnectionIntervalOnServerRestart" ,placeHolderObject );
        map.put("/server/config/cluster/disconnect" ,placeHolderObject );
        
        map.put("/server/sql/optimizations/maxLeftCardinalityForAutomaticSemiJoin" ,placeHolderObject );
        map.put("/server/sql/optimizations/minRightCardinalityForAutomaticSemiJoin" ,placeHolderObject );
        map.put("/server/config/debug/enableByteStrings" ,placeHolderObject );
        
        map.put("/server/config/debug/dbchannelQueueSize" ,placeHolderObject );
        map.put("/server/processing/processor/timeSlices" ,placeHolderObject );
        map.put("/server/jdbc/communications/enabled" ,placeHolderObject );
        map.put("server.repository.privTableCacheSize", placeHolderObject);

        // Entries ending in OnServerRestart are listed separately from their plain counterparts,
        // so each spelling needs its own key to be dropped.
        map.put("/server/config/metadata/batchParallelizationThresholdOnServerRestart", placeHolderObject);
        
        map.put("/sources/oracle/useResultSetMetadataColumnIntrospection", placeHolderObject);

        // Because makeUpgradeMap returns early once the tables exist, a name added to either table
        // only takes effect when the class is next loaded.
        map.put("/sources/sqlserver/useResultSetMetadataColumnIntrospection", placeHolderObject);
    }

}
