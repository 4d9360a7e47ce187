package com.telrator.server.api.core;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.driver.AdapterManager;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.archive.ArchiveMetadataCoderUtil;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;
import com.telrator.data.coder.XmlDataTypeCoder;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.Trigger;
import com.telrator.server.repository.User;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes repository resources, deletes, renames and privilege updates as one archiveMetadata XML
 * document. While doing so, it collects jar, offline and adapter information into caller-supplied
 * collections.
 */
public class ArchiveMetadataCoder extends ArchiveMetadataCoderUtil {

    static Logger logger = Logger.getLogger(ArchiveMetadataCoder.class.getName());

    /**
     * The main encode operation.
     */
    public static void encodeMetadata(RepositoryConnection repoConn, OutputStream os,
                                      Map settings,
                                      Collection metadata,
                                      Collection creates,
                                      Collection deletes,
                                      Collection renames,
                                      Collection jarIds,
                                      Collection offlineIds,
                                      Collection<Adapter> adapters,
                                      Collection<String> adapterRelativeExtensionHomes
                                      ) throws Exception {
        // Passing null for privilegeUpdates means no metadataPrivilegeUpdates element is written.
        encodeMetadata(repoConn, os, settings, metadata, creates, deletes, renames, null, jarIds, offlineIds, adapters, adapterRelativeExtensionHomes);
    }

    /**
     * The main encode operation.
     */
    public static void encodeMetadata(RepositoryConnection repoConn, OutputStream os,
                                      Map settings,
                                      Collection metadata,
                                      Collection creates,
                                      Collection deletes,
                                      Collection renames,
                                      Collection privilegeUpdates,
                                      Collection jarIds,
                                      Collection offlineIds,
                                      Collection<Adapter> adapters,
                                      Collection<String> adapterRelativeExtensionHomes
                                      ) throws Exception {
        // parse special handling settings
        boolean includeSecurity = false;
        boolean includeCaching = false;
        boolean includeSourceInfo = false;
        String license = null;
        String licenseVersion = null;
        Object obj = (Boolean) settings.get("includeSecurity");
        if (obj != null && obj instanceof Boolean)
            includeSecurity = ((Boolean)obj).booleanValue();
		obj = (Boolean) settings.get("noCaching");
		if (obj != null && obj instanceof Boolean)
			includeCaching = ((Boolean)obj).booleanValue();
		obj = (Boolean) settings.get("includePhysicalSourceInfo");
		if (obj != null && obj instanceof Boolean)
			includeSourceInfo = ((Boolean)obj).booleanValue();
        obj = settings.get("license");
        if (obj != null && obj instanceof String)
            license = (String)obj;
        obj = settings.get("licenseVersion");
        if (obj != null && obj instanceof String)
            licenseVersion = (String)obj;

        // open our xml writing
		OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
 	    // The writer pattern used throughout this class is that attributes are written first and
 	    // attach to the next start or empty element. Moving a writeAttribute call after its
 	    // element would put the attribute on the wrong tag.
 	    XmlWriter xw = new StreamWriter(osw, "UTF-8", true, "1.1");

        // start a new document
	    xw.writeXmlDeclaration();
	    xw.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        xw.writeStartElement("archiveMetadata", null);

        // add the document header
        xw.writeElement("packageFormatVersion", null, VALUE_HEADER_VERSION);

        // store explicit deletes and renames
        if (deletes!=null && deletes.size()>0) {
            // Each deletes entry is a String[] of path then type.
            xw.writeStartElement("deletes", null);
            Iterator ii = deletes.iterator();
            while ( ii.hasNext() ) {
                String[] d = (String[])ii.next();
                xw.writeAttribute("path", d[0]);
                xw.writeAttribute("type", d[1]);

                xw.writeEmptyElement("delete", null);
            }
            xw.writeEndElement("deletes", null);
        }

        if (renames!=null && renames.size()>0) {
            xw.writeStartElement("renames", null);
            Iterator ii = renames.iterator();
            while ( ii.hasNext() ) {
                // Each renames entry is {from Path, type String, to Path}. The same type is
                // written on both the from and to elements.
                Object[] r = (Object[])ii.next();

                xw.writeStartElement("rename", null);
                xw.writeAttribute("path", ((Path)r[0]).toString());
                xw.writeAttribute("type", (String)r[1]);

                xw.writeEmptyElement("from", null);

                xw.writeAttribute("path", ((Path)r[2]).toString());
                xw.writeAttribute("type", (String)r[1]);

                xw.writeEmptyElement("to", null);

                xw.writeEndElement("rename", null);
            }
            xw.writeEndElement("renames", null);
        }

        if (privilegeUpdates!=null && privilegeUpdates.size()>0) {
            xw.writeStartElement("metadataPrivilegeUpdates", null);
            Iterator ii = privilegeUpdates.iterator();
            while ( ii.hasNext() ) {
                // Entries are Integer resource ids; ids with no resource are skipped without
                // output.
                Integer resid = (Integer)ii.next();
                Resource res = repoConn.getResource(resid.intValue());
                if (res!=null) {
                    encodeMetadataPrivilegeFragment(xw, res);
                }
            }
            xw.writeEndElement("metadataPrivilegeUpdates", null);
        }

        // store each resource
        boolean done = false;
        Iterator ii = metadata.iterator();
        final int chunkSize=1000;
        ArrayList pairs = new ArrayList(chunkSize);
        // Ids are fetched from the repository in chunks of 1000. With exactly 2000 ids, the loop
        // makes three getResources calls, and the last one gets an empty list, because the end of
        // the iterator is only noticed on the next pass.
        while (!done) {
            pairs.clear();
            while (pairs.size()<chunkSize) {
                if (!ii.hasNext()) {
                    done = true;
                    break;
                }
                pairs.add(ii.next());
            }
            List resources = repoConn.getResources(pairs);
            Iterator rr = resources.iterator();
            while (rr.hasNext()) {
                Resource resource = (Resource)rr.next();
                // Every fetched resource is checked before the skip test below, including those
                // that end up not encoded.
                ArchiveSecurity.verifyExportResource(resource);
                boolean isCluster = "CHANGES".equals(settings.get("archiveType"));
                // Resources with a project or external file are skipped. In a CHANGES archive they
                // are still encoded unless their id is in creates.
                if (!isIgnorableDeployable(resource) || (isCluster && !(creates!=null && creates.contains(resource.getId()))))
                {
                    encodeMetadataFragment(xw, resource, includeSecurity, includeCaching, includeSourceInfo, license, licenseVersion, creates);
                    // if it's a custom procedure data source, keep track of its id
                    if (resource.getType() == 8 && "CustomProc".equals(resource.getAttribute("type")))
                    {
                        // Custom procedure data sources are recorded in jarIds in addition to the
                        // adapter tracking below.
                        jarIds.add(new Integer(resource.getId()));
                    }
                    // if its a data source, track the jar files that it depends on
                    if (resource.getType() == 8) {
                        String adapterName =(String)resource.getAttribute("driverName");
                        try {
                            Adapter adapter;
                            if (adapterName == null) {
                                // if the driverName is not set, then get the adapter BY TYPE instead of by name
                                adapter = ((AdapterManager) AdapterManager.Provider.getInstance()).getAdapterByType((String)resource.getAttribute("type"));
                            } else {
                                adapter = ((AdapterManager) AdapterManager.Provider.getInstance()).getAdapter(adapterName);
                            }
                            String d = adapter.getRelativeExtensionHome();
                            // Adapters are kept unique by relative extension home, so adapters and
                            // adapterRelativeExtensionHomes grow in step. Two data sources sharing
                            // a home record only the first adapter.
                            if (!adapterRelativeExtensionHomes.contains(d)) {
                                adapterRelativeExtensionHomes.add(d);
                                adapters.add(adapter);
                            }

                        } catch (DataSourceException e) {
                            // For the two tolerated codes, the data source stays in the archive
                            // but no adapter or extension home is recorded for it.
                            int errorCode = e.getErrorCode();
                            // these error codes are tolerated; any other error is rethrown
                            if (errorCode == 2962080 ||
                                    errorCode == 3954041)
                            {
                                // do nothing
                            } else {
                                throw e;
                            }
                        }
                    }
                    // if its got statistics that havent been gathered.
                    if ( (StatisticsApi.isTable(resource) && StatisticsApi.isDataSource(StatisticsApi.getDataSource(resource))
                         || StatisticsApi.isCachedRes(resource)) && StatisticsApi.resourceNeedsGathering(resource) )
                    {
                        offlineIds.add(resource.getId());
                    }
                }
            }
        }

        // end the document
        xw.writeEndElement("archiveMetadata", null);

        // done
        osw.flush();
    }

    /**
     * True when either attribute is set at all, even to an empty string.
     */
    public static boolean isIgnorableDeployable(Resource resource) {
        String projectName = (String)resource.getAttribute("projectName");
        String externalFile = (String)resource.getAttribute("externalFile");
        return (projectName != null || externalFile != null);
    }

    /**
     * Only type 1 resources can be bundle roots. A null resource or a missing flag gives false.
     */
    public static boolean isBundleRoot(Metadata resource) {
        if (resource != null && resource.getType() == 1) {
            Boolean isBundleRoot = (Boolean)resource.getAttribute("isProjectRoot");
            return (isBundleRoot != null && isBundleRoot.booleanValue());
        }
        return false;
    }


    /**
     * Encode a fragment for a single metadata object.
     */
    public static void encodeMetadataFragment(XmlWriter xw, Resource resource,
                                              boolean includeSecurity, boolean includeCaching, boolean includePhysicalSourceInfo,
                                              String license, String licenseVersion,
                                              Collection creates) throws Exception {
        // convert type names to what is expected in the fragment format
        String typeString = encodeType(resource.getType());
        String subtypeString = encodeSubtype(resource.getSubType());
        String tableTypeString = null;
        // The table type is only written for type 2 resources, which are cast to Table here.
        if (resource.getType() == 2)
            tableTypeString = encodeTableType((short) ((Table)resource).getTableType());

        // write the base attributes
        if ( resource.getName() == null ) {
            xw.writeAttribute("name", "");
        } else {
            xw.writeAttribute("name", resource.getName());
        }
        if (resource.getPath() != null) {
            xw.writeAttribute("path", resource.getPath().toString());
        } else {
            xw.writeAttribute("path", "");
        }
        xw.writeAttribute("type", typeString);
        xw.writeAttribute("subtype", subtypeString);
        xw.writeAttribute("changeToken", Long.toString(resource.getChangeToken()));
        if (tableTypeString != null)
            xw.writeAttribute("tableType", tableTypeString);
        // getId is boxed to Integer so it can match Integer ids held in creates.
        if (creates!=null && creates.contains(new Integer(resource.getId())))
            xw.writeAttribute("create", "true");
        // if this is a service/rpc resource, write the virtual="true" attribute
        Path p = resource.getPath();
        // Only paths with more than two parts under "services" are marked virtual. For example,
        // services/a/b is marked, but services/a is not.
        if (p != null && p.getNumParts()>2 && p.getPart(0).equals("services")) {
            xw.writeAttribute("virtual", "true");
        }
        // if this is a procedure resource, write hookPosition and isFunction attributes
        if (resource.getType() == 3) {
            Procedure proc = (Procedure)resource;
            if (proc.isFunction()) {
                xw.writeAttribute("isFunction", "true");
            }
            int hookPosition = proc.getHookPosition();
            // A hook position of 0 is left out rather than written.
            if (hookPosition != 0) {
                xw.writeAttribute("hookPosition", Integer.toString(hookPosition));
            }
        }

        // start next portion
        xw.writeStartElement("metadata", null);

        // store the resource
        encodeResource(resource.getConnection(), xw, resource, includeSecurity, includeCaching, includePhysicalSourceInfo, license, licenseVersion);

        // end metadata
        xw.writeEndElement("metadata", null);
    }

    /**
     * Writes only path and type plus privileges, with no name or content. For tables, column
     * privileges come before the table's own privileges.
     */
    private static void encodeMetadataPrivilegeFragment(XmlWriter xw, Resource resource)
            throws Exception {
        // convert type names to what is expected in the fragment format
        String typeString = encodeType(resource.getType());

        // write the base attributes
        if (resource.getPath() != null) {
            xw.writeAttribute("path", resource.getPath().toString());
        } else {
            xw.writeAttribute("path", "");
        }
        xw.writeAttribute("type", typeString);

        // start next portion
        xw.writeStartElement("metadata", null);

        // store the resource
        if (resource.getType() == 2) {
            encodeTablePrivileges(resource.getConnection(), xw, resource);
        }

        ArchivePrivilegeCoder.encodePrivileges(resource.getConnection(), xw, resource);

        // end metadata
        xw.writeEndElement("metadata", null);
    }

    private static void encodeResource(RepositoryConnection repoConn, XmlWriter xw, Resource resource,
                                       boolean includeSecurity, boolean includeCaching, boolean includePhysicalSourceInfo,
                                       String license, String licenseVersion) throws Exception {
        // write the annotation, if it is present
        String annot = resource.getAnnotation();
        if (annot != null)
            xw.writeElement("annotation", null, annot);

        // store by type
        switch (resource.getType()) {
            case 2: encodeTable(repoConn, xw, resource, includeSecurity); break;
            case 3: encodeProcedure(xw, resource); break;
            case 4: encodeTree(xw, resource); break;
            case 10: encodeDefinitionSet(xw, resource); break;
            default: break;
        }

        // store security
        if (includeSecurity) {
            encodeSecurity(repoConn, xw, resource);
        }

        // store the dependencies
        List deps = resource.getDependencies();
        // Sorted so dependencies appear in a stable order in the archive. This needs Dependency to
        // be Comparable, and it reorders the list returned by getDependencies.
        Collections.sort(deps);
        for (int i=0; i<deps.size(); ++i) {
            Dependency d = (Dependency)deps.get(i);
            xw.writeAttribute("target", d.getPath().toString());
            xw.writeAttribute("type", encodeType(d.getType()));

            // write its start tag
            xw.writeStartElement("dependency", null);
            // add its data type info
            if ( d.getSignature() != null ) {
                XmlDataTypeCoder.encode(xw, d.getSignature());
            }
            // write its end tag
            xw.writeEndElement("dependency", null);
        }

        // encode the attributes
        Iterator ii = resource.getSortedAttributeNames();
        while (ii.hasNext()) {
            String name = (String)ii.next();
            // Attributes with a null or empty name are skipped entirely.
            if (name == null || name.length()==0) continue;
            Object value = resource.getAttribute(name);
            boolean skip = false;
            // Suppressed source attributes are still written, but with a blanked value: "0" for
            // Integer values and "" for anything else. The attribute name therefore stays in the
            // archive.
            if (!includePhysicalSourceInfo && resource.getType() == 8) {
                for (int i=0; i<ArchiveConstants.SUPPRESS_SOURCE_ATTRS.length; i++) {
                    if (ArchiveConstants.SUPPRESS_SOURCE_ATTRS[i].equals(name)) {
                        if (value instanceof Integer)
                            value = "0";
                        else
                            value = "";
                        break;
                    }
                }
            }
            // This attribute is always left out of data sources, whatever the settings.
            if (resource.getType() == 8 &&
                "introspectionReport".equals(name)) {
                skip = true;
            }
            // Unless caching is included, cache attributes are dropped from tables and procedures
            // only. Other types keep them.
            if (!includeCaching && (resource.getType() == 2 || resource.getType() == 3)) {
                for (int i=0; i<ArchiveConstants.SUPPRESS_CACHE_ATTRS.length; i++)
                    if (ArchiveConstants.SUPPRESS_CACHE_ATTRS[i].equals(name)) {
                        skip = true;
                        break;
                    }
            }
            // Table foreign keys are written as structured foreignKeys elements by encodeTable, so
            // the raw attribute is not repeated here.
            if ("foreignKeyData".equals(name) && resource.getType() == 2) {
                skip = true;
            }
            if (!skip) {
                try {
                    ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, name, value);
                } catch (Exception ex) {
                    // Logged with the attribute name and resource path, then rethrown, so one bad
                    // attribute aborts the whole export.
                    logger.log("Error encoding attribute '" + name + "' on resource '" + resource.getPath() + "'", ex);
                    throw ex;
                }
            }
        }

        // only on tables and procedures, if the license is set, then write the license attributes
        if (license != null && (resource.getType() == 2 || resource.getType() == 3)) {
            // licenseVersion is written even when it is null, as long as license is set.
            ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "license", license);
            ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "licenseVersion", licenseVersion);
        }

        // add its trigger, if present
        Trigger trigger = resource.getTrigger(false);
        // A trigger is encoded recursively with the same flags and nested inside a trigger element
        // of its owner.
        if (trigger != null) {
            xw.writeStartElement("trigger", null);
            encodeResource(repoConn, xw, trigger, includeSecurity, includeCaching, includePhysicalSourceInfo, license, licenseVersion);
            xw.writeEndElement("trigger", null);
        }
    }

    private static void encodeSecurity(RepositoryConnection repoConn, XmlWriter xw, Metadata meta)
            throws Exception {
        xw.writeStartElement("security", null);

        // write the "owner" information
        int uid = meta.getUserId();
        User u = repoConn.getUser(uid);
        // If the owner cannot be found, the owner element is omitted, but security still holds the
        // privileges.
        if (u != null) {
            xw.writeAttribute("user", u.getName());
            xw.writeAttribute("domain", u.getDomain().getName());
            xw.writeEmptyElement("owner", null);
        }

        // write the privileges
        ArchivePrivilegeCoder.encodePrivileges(repoConn, xw, meta);

        xw.writeEndElement("security", null);
    }

    private static void encodeTablePrivileges(RepositoryConnection repoConn, XmlWriter xw, Resource resource)
            throws Exception {
        // write the columns
        Table t = (Table)resource;
        xw.writeStartElement("columns", null);
        for (int i=0; i < t.getNumColumns(); i++) {
            Column c = t.getColumn(i);
            if (c==null) {
                logger.log("Ignoring null-valued Column on table " + resource.getPath() + ".  Metadata repository or cache may be corrupt.");
                continue;
            }
            if (c.getName()==null) {
                logger.log("Ignoring null-named Column on table " + resource.getPath() + ".  Metadata repository or cache may be corrupt.");
                continue;
            }
            // Columns without explicit privileges produce no column element. The columns element
            // itself is always written, even when it ends up empty.
            List privs = ((AuthorizationManager) AuthorizationManager.Provider.getInstance()).getExplicitColumnPrivileges(repoConn, c.getParent().getId(), c.getId());
            if (privs==null || privs.size()==0) {
                continue;
            }
            xw.writeAttribute("name", c.getName());
            xw.writeStartElement("column", null);

            ArchivePrivilegeCoder.encodePrivileges(repoConn, xw, c);

            xw.writeEndElement("column", null);
        }
        xw.writeEndElement("columns", null);
    }

    private static void encodeTable(RepositoryConnection repoConn, XmlWriter xw, Resource resource,
                                    boolean includeSecurity) throws Exception {
        // write the columns
        Table t = (Table)resource;
        xw.writeStartElement("columns", null);
        for (int i=0; i < t.getNumColumns(); i++) {
            Column c = t.getColumn(i);
            if (c==null) {
                logger.log("Ignoring null-valued Column on table " + resource.getPath() + ".  Metadata repository or cache may be corrupt.");
                continue;
            }
            if (c.getName()==null) {
                logger.log("Ignoring null-named Column on table " + resource.getPath() + ".  Metadata repository or cache may be corrupt.");
                continue;
            }
            xw.writeAttribute("name", c.getName());
            // Nullable codes 1 and 2 map to true and false; any other code is written as unknown.
            switch (c.getNullable()) {
                case 1: xw.writeAttribute("nullable", "true"); break;
                case 2: xw.writeAttribute("nullable", "false"); break;
                default: xw.writeAttribute("nullable", "unknown"); break;
            }
            xw.writeStartElement("column", null);

            XmlDataTypeCoder.encode(xw, c.getDataType());

            // encode the attributes
            Iterator jj = c.getSortedAttributeNames();
            while (jj.hasNext()) {
                String name = (String)jj.next();
                Object value = c.getAttribute(name);
                ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, name, value);
            }

            if (includeSecurity) {
                encodeSecurity(repoConn, xw, c);
            }

            // write the column annotation
            if (c.getAnnotation() != null) {
                xw.writeElement("annotation", c.getAnnotation());
            }

            xw.writeEndElement("column", null);
        }
        xw.writeEndElement("columns", null);

        // write the indexes
        Iterator ii = t.getIndexNames();
        xw.writeStartElement("indexes", null);
        while (ii.hasNext()) {
            Index ndx = t.getIndex( (String)ii.next() );
            if (ndx==null) {
                logger.log("Ignoring null-valued Index on table " + resource.getPath() + ".  Metadata repository or cache may be corrupt.");
                continue;
            }
            xw.writeAttribute("name", ndx.getName());
            xw.writeAttribute("type", ConvertApi.convertIndexTypeToString(ndx.getIndexType()));
            xw.writeAttribute("unique", Boolean.toString(ndx.isUnique()));
            xw.writeStartElement("index", null);

            for (int k=0; k < ndx.getNumColumns(); k++) {
                // missing column names are skipped
                if (ndx.getColumnName(k)==null) {
                    logger.log("Ignoring null-valued column on Index " + ndx.getName() + " on table " + resource.getPath() + ".  Metadata repository or cache may be corrupt.");
                    continue;
                }
                xw.writeAttribute("name", ndx.getColumnName(k));
                // Sort sequence codes 1 and 2 map to ASCENDING and DESCENDING; anything else is
                // written as NONE.
                switch ( ndx.getColumnSortSequence(k) ) {
                    case 1: xw.writeAttribute("sortOrder", "ASCENDING"); break;
                    case 2: xw.writeAttribute("sortOrder", "DESCENDING"); break;
                    default: xw.writeAttribute("sortOrder", "NONE"); break;
                }
                // write the indexColumn tag to mark the column
                xw.writeEmptyElement("indexColumn", null);
            }

            // encode the attributes
            Iterator jj = ndx.getSortedAttributeNames();
            while (jj.hasNext()) {
                String name = (String)jj.next();
                Object value = ndx.getAttribute(name);
                ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, name, value);
            }

            xw.writeEndElement("index", null);
        }
        xw.writeEndElement("indexes", null);

        // write the foreign keys
        ii  = t.getForeignKeyNames();
        xw.writeStartElement("foreignKeys", null);
        while (ii.hasNext()) {
            ForeignKey fk = t.getForeignKey((String)ii.next());
            if (fk==null) {
                logger.log("Ignoring null-valued ForeignKey on table " + resource.getPath() + ".  Metadata repository or cache may be corrupt.");
                continue;
            }
            xw.writeAttribute("name", fk.getName());
            // Key name attributes are omitted when null rather than written empty.
            if (fk.getPrimaryKeyName() != null)
                xw.writeAttribute("primaryKeyName", fk.getPrimaryKeyName());
            if (fk.getPrimaryKeyTableName() != null)
                xw.writeAttribute("primaryKeyTableName", fk.getPrimaryKeyTableName());
            xw.writeStartElement("foreignKey", null);

            // A foreignKeyColumn element is written for every column position, even when both
            // column names are null and it carries no attributes.
            for (int k=0; k < fk.getNumColumns(); k++) {
                if (fk.getPrimaryKeyColumnName(k) != null)
                    xw.writeAttribute("primaryColumnName", fk.getPrimaryKeyColumnName(k));
                if (fk.getForeignKeyColumnName(k) != null)
                    xw.writeAttribute("foreignColumnName", fk.getForeignKeyColumnName(k));
                // write the foreignKeyColumn tag to mark the column

                xw.writeEmptyElement("foreignKeyColumn", null);
            }

            // encode the attributes
            Iterator jj = fk.getSortedAttributeNames();
            while (jj.hasNext()) {
                String name = (String)jj.next();
                Object value = fk.getAttribute(name);
                ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, name, value);
            }

            xw.writeEndElement("foreignKey", null);
        }
        xw.writeEndElement("foreignKeys", null);
    }

    private static void encodeRelationship(RepositoryConnection repoConn, XmlWriter xw, Resource resource,
                                           boolean includeSecurity) throws Exception {
        Relationship relationship = (Relationship)resource;

        // write the fromColumns..
        RecordDataType rdt = relationship.getFromColumns();
        String fromTablePath = rdt.getNamespace();
        xw.writeStartElement("fromColumns", null);
        ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "fromTableName", fromTablePath);
        for (int i=0; i<rdt.getNumElements(); i++) {
            xw.writeStartElement("fromColumn", null);

            ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "fromColumnName", rdt.getElementName(i));
            // Ordinal positions are 1-based: the first column is written as "1".
            ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "ordinalPosition", Integer.toString(i+1));

            XmlDataTypeCoder.encode(xw, rdt.getElementType(i));

            xw.writeEndElement("fromColumn", null);
        }
        xw.writeEndElement("fromColumns", null);

        // write the toColumns
        rdt = relationship.getToColumns();
        String toTablePath = rdt.getNamespace();
        xw.writeStartElement("toColumns", null);
        ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "toTableName", toTablePath);
        for (int i=0; i<rdt.getNumElements(); i++) {
            xw.writeStartElement("toColumn", null);

            ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "toColumnName", rdt.getElementName(i));
            ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "ordinalPosition", Integer.toString(i+1));

            XmlDataTypeCoder.encode(xw, rdt.getElementType(i));

            xw.writeEndElement("toColumn", null);
        }
        xw.writeEndElement("toColumns", null);
    }

}
