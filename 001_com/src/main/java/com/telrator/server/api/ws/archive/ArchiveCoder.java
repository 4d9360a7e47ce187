/*
 * Converts system-administration archive data between streaming XML and the archive API objects:
 * export and import settings, the resources, users, groups, server attributes, options and import
 * hints they carry, archive contents, and archive identifiers. Each read method receives a reader
 * positioned on an element and walks that element's children with firstChildElement and
 * nextSiblingElement. It dispatches on each child's local name, and most readers also require the
 * class namespace; any other child goes to handleUnexpectedElement. Composite readers such as
 * readExportSettings and readImportSettings hand each nested element to a smaller reader, and each
 * writer emits the same element names around nested calls. Apart from its constant element names
 * the class holds no state, and every method is static.
 */
package com.telrator.server.api.ws.archive;

import com.telrator.common.api.AbstractCoder;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ConvertApi;
import com.telrator.server.api.core.archive.ArchiveApiConstants;
import com.telrator.server.api.core.archive.ArchiveDomainGroupList;
import com.telrator.server.api.core.archive.ArchiveDomainList;
import com.telrator.server.api.core.archive.ArchiveDomainUserList;
import com.telrator.server.api.core.archive.ArchiveNamedGroupList;
import com.telrator.server.api.core.archive.ArchiveNamedUserList;
import com.telrator.server.api.core.archive.ArchiveResources;
import com.telrator.server.api.core.archive.ArchiveUsers;
import com.telrator.server.api.core.archive.DomainUserPair;
import com.telrator.server.api.core.archive.ExportCreateInfo;
import com.telrator.server.api.core.archive.ExportResource;
import com.telrator.server.api.core.archive.ExportServerAttributes;
import com.telrator.server.api.core.archive.ExportSettings;
import com.telrator.server.api.core.archive.ImportHints;
import com.telrator.server.api.core.archive.ImportSettings;
import com.telrator.server.api.core.archive.ResourceAttributeNames;
import com.telrator.server.api.ws.common.CommonCoder;
import com.telrator.server.api.ws.resource.PathTypePair;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is the common class for SystemAdmin Archive operations.
 * 
 *
 */
public class ArchiveCoder extends AbstractCoder
		{
	
	
        /**
         * Every element written here is placed in this namespace. The composite readers compare
         * each child's namespace URI with it and route foreign children to
         * handleUnexpectedElement. The leaf readers (readExportResource, readPathTypePair,
         * readDomainUserPair, readResourceAttributeNames) and the entry and map list readers match
         * local names only, so a same-named child from another namespace is accepted there.
         */
        private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/archive";

	/* Archive Identifier Elements */
	private static final String E_ARCHIVE_ID = "archiveId";
	/* Archive Identifier Types */
	private static final String TYPE_EXPORT_ARCHIVE_ID = "exportArchiveId";
	/**
	 * These two type names become the xsi:type value on the element the caller has opened. Both
	 * kinds of id carry the same archiveId child, so this type value is what tells an export id
	 * from an import id.
	 */
	private static final String TYPE_IMPORT_ARCHIVE_ID = "importArchiveId";

	/* Archive Export Settings */
	private static final String E_SETTINGS = "settings";

	/**
	 * E_SETTINGS_NAME and E_NAME hold the same local name. Writers of settings and options use the
	 * first, while readExportSettings and the list readers compare against the second. Because the
	 * strings are equal, the two are interchangeable on the wire, and changing only one of them
	 * would break round trips.
	 */
	private static final String E_SETTINGS_NAME = "name";
	private static final String E_SETTINGS_DESCRIPTION = "description";
	/**
	 * E_SETTINGS_TYPE and E_RESOURCE_TYPE share a local name too. Only the reader currently
	 * walking the children decides whether the value is an archive type or a metadata type.
	 */
	private static final String E_SETTINGS_TYPE = "type";
	/**
	 * This name is used both for the outer resources element of the settings and for the inner
	 * list wrapper that writeResources nests inside it. readArchiveResources relies on that
	 * nesting when it hands the inner element to readExportResourceList.
	 */
	private static final String E_SETTINGS_RESOURCES = "resources";
	/**
	 * E_SETTINGS_USERS and E_USERS are equal strings. The outer users section of the settings and
	 * the per-domain user lists nested inside it therefore share one element name, and nesting
	 * depth tells them apart.
	 */
	private static final String E_SETTINGS_USERS = "users";
	private static final String E_SETTINGS_SERVER_ATTRIBUTES = "serverAttributes";
	private static final String E_SETTINGS_EXPORT_OPTIONS = "exportOptions";
	private static final String E_SETTINGS_IMPORT_HINTS = "importHints";
	private static final String E_SETTINGS_CREATE_INFO = "createInfo";

	/* Resources */

	private static final String E_ALL = "all";
	/**
	 * A resource element carries path, type and, for export resources, includeChildren. Under
	 * remapAttributes it carries an attributeNames list instead of includeChildren.
	 */
	private static final String E_RESOURCE = "resource";
	private static final String E_RESOURCE_PATH = "path";
	private static final String E_RESOURCE_TYPE = "type";
	private static final String E_RESOURCE_INCLUDE_CHILDREN = "includeChildren";

	/* Attributes */

	private static final String E_ATTRIBUTES = "attributes";

	/* Users Settings */

	private static final String E_DOMAINS = "domains";
	/**
	 * E_DOMAINS names the wrapper for the archive domain list and also the inner element that
	 * holds one name child per domain. E_DOMAIN names a single per-domain entry inside the users,
	 * groups and rebindUsers sections.
	 */
	private static final String E_USERS = "users";
	private static final String E_GROUPS = "groups";
	private static final String E_DOMAIN = "domain";
	private static final String E_GROUP = "group";
	private static final String E_NAME = "name";
	/**
	 * Holds one name child per user. It is read through CommonCoder.readNameList and written as
	 * repeated E_NAME elements.
	 */
	private static final String E_USERNAMES = "userNames";

	/* Import Hints */

	private static final String E_REBIND_RESOURCES = "rebindResources";
	/**
	 * The three hint element names are reused by readImportSettings with a different inner shape.
	 * Under import hints they hold entry, domain and resource children, while under import
	 * settings they hold map children.
	 */
	private static final String E_REBIND_USERS = "rebindUsers";
	private static final String E_REMAP_ATTRIBUTES = "remapAttributes";

	/**
	 * An entry wraps one path and type pair. Rebind and exclude lists and the archive contents
	 * resource list each use one entry per resource.
	 */
	private static final String E_ENTRY = "entry";
	/**
	 * Wraps the attribute names of one resource in a remap hint. Its children are read with
	 * CommonCoder.readNameList.
	 */
	private static final String E_ATTRIBUTE_NAMES = "attributeNames";

	/* Export Create Info */

	private static final String E_EXPORT_DOMAIN = "exportDomain";
	/**
	 * The create info element names are written by writeCreateInfo only. readExportCreateInfo
	 * builds its result from the transaction context.
	 */
	private static final String E_EXPORT_USER = "exportUser";
	private static final String E_EXPORT_VERSION = "exportVersion";
	private static final String E_EXPORT_DATE = "exportDate";
	private static final String E_EXPORT_SERVER = "exportServer";
	private static final String E_EXPORT_JVM = "exportJvm";
	private static final String E_EXPORT_OPERATING_SYSTEM = "exportOperatingSystem";

	/* Import Settings */

	private static final String E_EXCLUDE_RESOURCES = "excludeResources";
	/**
	 * relocateResources, like rebindResources in import settings, holds map children. Each map
	 * pairs a from resource with a to resource.
	 */
	private static final String E_RELOCATE_RESOURCES = "relocateResources";
	private static final String E_IMPORT_OPTIONS = "importOptions";

	/**
	 * Each map element describes one mapping. Its from and to children hold resources or domain
	 * and user names, or, for remapped attributes, a resource child and an attribute child.
	 */
	private static final String E_MAP = "map";
	private static final String E_DOMAIN_NAME = "domainName";
	private static final String E_USER_NAME = "userName";
	private static final String E_FROM = "from";
	private static final String E_TO = "to";
	private static final String E_ATTRIBUTE = "attribute";

	/* Archive Contents */

	private static final String E_CONTENTS = "contents";

	/**
	 * This method serializes a ExportArchiveId API object to the XML Writer
	 * 
	 * @param writer
	 *            The XML Writer instance of the API object, never <b>null</b>.
	 * @param archiveId
	 *            The ExportArchiveId API object instance to be serialized, never <b> null</b>.
	 * @throws XmlException
	 *             If there is an error writing the XML object.
	 */
	public static void writeExportArchiveId(XmlWriter writer, String archiveId) throws XmlException
		{
		// getPrefixedName yields a qualified name for the type in this namespace, using whatever
		// prefix the writer has bound to it. The attribute attaches to the element the caller has
		// already started, so it is written before the archiveId child.
		String resourceXsdType = writer.getPrefixedName(TYPE_EXPORT_ARCHIVE_ID, NAMESPACE);
		writer.writeAttribute("type", "http://www.w3.org/2001/XMLSchema-instance", resourceXsdType);
		writer.writeElement(E_ARCHIVE_ID, NAMESPACE, archiveId);
		}

	/**
	 * This method serializes a ImportArchiveId API object to the XML Writer
	 * 
	 * @param writer
	 *            The XML Writer instance of the API object, never <b>null</b>.
	 * @param archiveId
	 *            The ImportArchiveId API object instance to be serialized, never <b> null</b>.
	 * @throws XmlException
	 *             If there is an error writing the XML object.
	 */
	public static void writeImportArchiveId(XmlWriter writer, String archiveId) throws XmlException
		{
		// Only the xsi:type value differs from writeExportArchiveId, so any change to the
		// archiveId element must be made in both methods.
		String resourceXsdType = writer.getPrefixedName(TYPE_IMPORT_ARCHIVE_ID, NAMESPACE);
		writer.writeAttribute("type", "http://www.w3.org/2001/XMLSchema-instance", resourceXsdType);
		writer.writeElement(E_ARCHIVE_ID, NAMESPACE, archiveId);
		}

	/**
	 * This method deserializes a exportResourceList API object from the XML Reader.
	 * 
	 * @param reader
	 *            The XML Reader instance used to read the resource name API object, never <b>null</b>.
	 * @return The deserialized exportResourceList object, never <b>null</b>.
	 * @throws XmlException
	 *             If there is an error reading or deserializing the XML object.
	 */
    public static java.util.List readExportResourceList(XmlReader reader) throws XmlException {
        // The list is created before the loop. An element with no resource children therefore
        // yields an empty list, and entries keep their document order.
        java.util.List exportResourceList = null;
        ExportResource exportResource = null;
        exportResourceList = new java.util.ArrayList();
        boolean next = reader.firstChildElement();
        while (next) {
            // Matching uses the local name only, without a namespace test. Any child that is not a
            // resource is handed to handleUnexpectedElement and then skipped over by the sibling
            // walk.
            if (E_RESOURCE.equals(reader.getName())) {
                exportResource = readExportResource(reader);
                exportResourceList.add(exportResource);
            } else {
                handleUnexpectedElement(reader);
            }
            next = reader.nextSiblingElement();
        }
        testNullObject(exportResourceList, E_SETTINGS_RESOURCES, NAMESPACE);
        return exportResourceList;
    }

    /**
     * Builds one ExportResource from its path, type and optional includeChildren children, which
     * may appear in any order. A repeated child overwrites the earlier value, and unknown children
     * go to handleUnexpectedElement.
     */
    public static ExportResource readExportResource(XmlReader reader) throws XmlException
        {
        com.telrator.common.repository.Path path = null;
        String pathString = null, typeString = null;
        short type;
		// When includeChildren is absent the resource includes its children, which matches what
		// writeResources writes for a resource whose flag is true.
		boolean includeChildren = true;
	boolean next = reader.firstChildElement();
        while (next)
            {
            if (E_RESOURCE_PATH.equals(reader.getName()))
                {
                pathString = reader.getAllCharacters();
                }
            else if (E_RESOURCE_TYPE.equals(reader.getName()))
                {
                typeString = reader.getAllCharacters();
                }
            else if (E_RESOURCE_INCLUDE_CHILDREN.equals(reader.getName()))
                {
                includeChildren = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
				}
            else
                {
                handleUnexpectedElement(reader);
				}
            next = reader.nextSiblingElement();
			}
        // Both required strings go through testNullObject before they are converted.
        // includeChildren skips that step because it already has a default.
        testNullObject(pathString, E_RESOURCE_PATH, NAMESPACE);
        testNullObject(typeString, E_RESOURCE_TYPE, NAMESPACE);
        // The path text becomes a repository Path, and the type text becomes a short metadata type
        // code. writeResources applies convertMetadataTypeToTypeString for the reverse step, so
        // the two conversions must stay inverse for a round trip.
        path = ConvertApi.convertPathString(pathString);
        type = ConvertApi.convertTypeStringToMetadataType(typeString);
        com.telrator.server.api.core.archive.ExportResource exportResource = new com.telrator.server.api.core.archive.ExportResource(
                path, type, includeChildren);
        return exportResource;
		}

    /**
     * Reads the outer resources section: an all flag plus a nested resources list. Other children
     * in this namespace, and any child in another namespace, go to handleUnexpectedElement.
     */
    public static ArchiveResources readArchiveResources(XmlReader reader) throws XmlException {
        boolean all = false;
        java.util.List exportResourceList = null;
        ArchiveResources archiveResources = new ArchiveResources();
        boolean next = reader.firstChildElement();
        while (next) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_ALL.equals(reader.getName())) {
                    String allString = reader.getAllCharacters();
                    // When getAllCharacters yields null, the all flag keeps the value the
                    // ArchiveResources constructor gave it.
                    if (allString != null) {
                        archiveResources.setAll(ConvertApi.convertBooleanStringToBoolean(allString));
                    }
                } else if (E_SETTINGS_RESOURCES.equals(reader.getName())) {
                    // The inner resources element is the one writeResources nests inside the outer
                    // one. Its resource children become the export resource list, and a repeated
                    // inner element replaces the list set earlier.
                    exportResourceList = readExportResourceList(reader);
                    archiveResources.setResources(exportResourceList);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
            next = reader.nextSiblingElement();

        }
        testNullObject(archiveResources, E_SETTINGS_RESOURCES, NAMESPACE);
        return archiveResources;
    }

    /**
     * Reads the all flag and attribute names of the server attributes section. Names from every
     * attributes child are added one by one, so two attributes elements accumulate their names
     * instead of replacing them.
     */
    public static ExportServerAttributes readExportServerAttributes(XmlReader reader) throws XmlException {
        boolean all = false;
        java.util.List attributes = null;
        ExportServerAttributes exportServerAttributes = new ExportServerAttributes();
        boolean next = reader.firstChildElement();
        while (next) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_ALL.equals(reader.getName())) {
                    exportServerAttributes.setAll(ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters()));
                } else if (E_ATTRIBUTES.equals(reader.getName())) {
                    // The cast to String in the loop below relies on readNameList returning a list
                    // of strings.
                    attributes = CommonCoder.readNameList(reader);
                    Iterator iterator = attributes.iterator();
                    while (iterator.hasNext()) {
                        exportServerAttributes.addAttributeName((String) iterator.next());
                    }
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
            next = reader.nextSiblingElement();
        }
        testNullObject(exportServerAttributes, E_SETTINGS_SERVER_ATTRIBUTES, NAMESPACE);
        return exportServerAttributes;
    }

    /**
     * Same pattern as readExportServerAttributes. The nested domains element, which has the same
     * name as its parent, carries one name per domain, and each name is added to the domain list
     * in document order.
     */
    public static ArchiveDomainList readArchiveDomainList(XmlReader reader) throws XmlException {
        boolean all = false;
        java.util.List domains = null;
        ArchiveDomainList archiveDomainList = new ArchiveDomainList();
        boolean next = reader.firstChildElement();
        while (next) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_ALL.equals(reader.getName())) {
                    archiveDomainList.setAll(ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters()));
                } else if (E_DOMAINS.equals(reader.getName())) {
                    domains = CommonCoder.readNameList(reader);
                    Iterator iterator = domains.iterator();
                    while (iterator.hasNext()) {
                        archiveDomainList.addDomainName((String) iterator.next());
                    }
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
            next = reader.nextSiblingElement();
        }
        testNullObject(archiveDomainList, E_DOMAINS, NAMESPACE);
        return archiveDomainList;
    }

    /**
     * Reads one named entry with a name, an all flag and a userNames list.
     * readArchiveDomainUserList, readArchiveNamedGroupList and readRebindUsers all use it, because
     * domains, groups and rebind hints share this shape. A repeated name keeps the last value,
     * while user names from repeated userNames elements accumulate.
     */
    public static ArchiveNamedUserList readArchiveNamedUserList(XmlReader reader) throws XmlException {
        String name = null;
        boolean all = false;
        java.util.List userNames = null;
        ArchiveNamedUserList archiveNamedUserList = new ArchiveNamedUserList();
        boolean next = reader.firstChildElement();
        while (next) {

            if (NAMESPACE.equals(reader.getNamespaceURI())) {

                if (E_ALL.equals(reader.getName())) {
                    archiveNamedUserList.setAll(ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters()));
                } else if (E_NAME.equals(reader.getName())) {
                    name = reader.getAllCharacters();
                    archiveNamedUserList.setName(name);
                } else if (E_USERNAMES.equals(reader.getName())) {
                    userNames = CommonCoder.readNameList(reader);
                    Iterator iterator = userNames.iterator();
                    while (iterator.hasNext()) {
                        archiveNamedUserList.addUserName((String) iterator.next());
                    }
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
            next = reader.nextSiblingElement();
        }
        testNullObject(archiveNamedUserList, E_DOMAINS, NAMESPACE);
        return archiveNamedUserList;
    }

    /**
     * Each domain child becomes one ArchiveNamedUserList, added in document order.
     * writeArchiveUsers produces this shape.
     */
    public static ArchiveDomainUserList readArchiveDomainUserList(XmlReader reader) throws XmlException {
        boolean all = false;
        ArchiveNamedUserList namedUserList = null;
        ArchiveDomainUserList archiveDomainUserList = new ArchiveDomainUserList();
        boolean next = reader.firstChildElement();
        while (next) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {

                if (E_DOMAIN.equals(reader.getName())) {
                    namedUserList = readArchiveNamedUserList(reader);
                    archiveDomainUserList.add(namedUserList);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
            next = reader.nextSiblingElement();

        }
        testNullObject(archiveDomainUserList, E_DOMAIN, NAMESPACE);
        return archiveDomainUserList;
    }

    /**
     * A domain inside the groups section has a name and an all flag, plus one group child per
     * group. Each group has the same shape as a domain's user list (name, all, userNames), so it
     * is read with readArchiveNamedUserList and added in document order.
     */
    public static ArchiveNamedGroupList readArchiveNamedGroupList(XmlReader reader) throws XmlException {
        String name = null;
        boolean all = false;
        ArchiveNamedUserList userNames = null;
        ArchiveNamedGroupList archiveNamedGroupList = new ArchiveNamedGroupList();
        boolean next = reader.firstChildElement();
        while (next) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_ALL.equals(reader.getName())) {

                    archiveNamedGroupList.setAll(ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters()));
                } else if (E_NAME.equals(reader.getName())) {

                    name = reader.getAllCharacters();
                    archiveNamedGroupList.setName(name);
                } else if (E_GROUP.equals(reader.getName())) {

                    userNames = readArchiveNamedUserList(reader);
                    archiveNamedGroupList.addGroupUserList(userNames);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
            next = reader.nextSiblingElement();

        }
        testNullObject(archiveNamedGroupList, E_DOMAINS, NAMESPACE);
        return archiveNamedGroupList;
    }

    /**
     * Each domain child is read as a named group list and appended in order, which matches the
     * nesting writeArchiveGroups produces.
     */
    public static ArchiveDomainGroupList readArchiveDomainGroupList(XmlReader reader) throws XmlException {
        boolean all = false;
        ArchiveNamedGroupList namedGroupList = null;
        ArchiveDomainGroupList archiveDomainGroupList = new ArchiveDomainGroupList();
        boolean next = reader.firstChildElement();
        while (next) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {

                if (E_DOMAIN.equals(reader.getName())) {
                    namedGroupList = readArchiveNamedGroupList(reader);
                    archiveDomainGroupList.add(namedGroupList);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
            next = reader.nextSiblingElement();
        }
        testNullObject(archiveDomainGroupList, E_GROUPS, NAMESPACE);
        return archiveDomainGroupList;
    }

    /**
     * Mirrors writeUsers. The all flag and the domains, users and groups sub-sections are each
     * optional, and a sub-section that is absent leaves the corresponding ArchiveUsers field as
     * the constructor left it.
     */
    public static ArchiveUsers readArchiveUsers(XmlReader reader) throws XmlException {
        boolean all = false;
        ArchiveDomainList domainList = null;
        ArchiveDomainUserList domainUserList = null;
        ArchiveDomainGroupList domainGroupList = null;
        ArchiveUsers archiveUsers = new ArchiveUsers();
        boolean next = reader.firstChildElement();
        while (next) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {

                if (E_ALL.equals(reader.getName())) {
                    archiveUsers.setAll(ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters()));
                } else if (E_DOMAINS.equals(reader.getName())) {
                    domainList = readArchiveDomainList(reader);
                    archiveUsers.setDomains(domainList);
                } else if (E_USERS.equals(reader.getName())) {
                    domainUserList = readArchiveDomainUserList(reader);
                    archiveUsers.setUsers(domainUserList);
                } else if (E_GROUPS.equals(reader.getName())) {
                    domainGroupList = readArchiveDomainGroupList(reader);
                    archiveUsers.setGroups(domainGroupList);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {

                handleUnexpectedElement(reader);
            }
            next = reader.nextSiblingElement();
        }
        testNullObject(archiveUsers, E_USERS, NAMESPACE);
        return archiveUsers;
    }

	/**
	 * Reads the path and type pair used by rebind and exclude entries, by the from and to sides of
	 * resource maps, and by the resource side of attribute maps. The type code is boxed with
	 * Short.valueOf because PathTypePair holds a Short, and the writers unbox it with shortValue.
	 */
	public static com.telrator.server.api.ws.resource.PathTypePair readPathTypePair(XmlReader reader) throws XmlException
	    {
		com.telrator.common.repository.Path path = null;
		String pathString = null;
		String typeString = null;
		short type;
			boolean next = reader.firstChildElement();
	    while (next)
			{
	        if (E_RESOURCE_PATH.equals(reader.getName()))
				{
				pathString = reader.getAllCharacters();
				}
	        else if (E_RESOURCE_TYPE.equals(reader.getName()))
				{
				typeString = reader.getAllCharacters();
				}
			else
				{
				handleUnexpectedElement(reader);
				}
			next = reader.nextSiblingElement();
			}
		// Both children are required. An entry that lacks either value is stopped by
		// testNullObject before any conversion is attempted.
		testNullObject(pathString, E_RESOURCE_PATH, NAMESPACE);
		testNullObject(typeString, E_RESOURCE_TYPE, NAMESPACE);
		path = com.telrator.common.api.ConvertApi.convertPathString(pathString);
		type = com.telrator.common.api.ConvertApi.convertTypeStringToMetadataType(typeString);
		com.telrator.server.api.ws.resource.PathTypePair Pair = new com.telrator.server.api.ws.resource.PathTypePair(
	                path, Short.valueOf(type));
		return Pair;
	    }

    /**
     * Reads the entry list under the import hints' rebindResources. The list is returned untyped,
     * and readImportHints casts each element back to PathTypePair.
     */
    public static java.util.List readRebindResources(XmlReader reader) throws XmlException {
        java.util.List rebindResources = new java.util.ArrayList();
        com.telrator.server.api.ws.resource.PathTypePair pathType = null;
        boolean next = reader.firstChildElement();
        while (next) {
            if (E_ENTRY.equals(reader.getName())) {
                pathType = readPathTypePair(reader);
                rebindResources.add(pathType);
            } else {
                handleUnexpectedElement(reader);
            }
            next = reader.nextSiblingElement();
        }
        testNullObject(rebindResources, E_ENTRY, NAMESPACE);
        return rebindResources;
    }

    /**
     * Reads the domain entries under the import hints' rebindUsers, one ArchiveNamedUserList per
     * domain child. readImportHints adds each entry to the hints individually.
     */
    public static java.util.List readRebindUsers(XmlReader reader) throws XmlException {
        boolean all = false;
        ArchiveNamedUserList namedUserList = null;
        java.util.List namedUserLists = new java.util.ArrayList();
        boolean next = reader.firstChildElement();
        while (next) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {

                if (E_DOMAIN.equals(reader.getName())) {
                    namedUserList = readArchiveNamedUserList(reader);
                    namedUserLists.add(namedUserList);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }

            next = reader.nextSiblingElement();
        }
        testNullObject(namedUserLists, E_DOMAIN, NAMESPACE);
        return namedUserLists;
    }

    /**
     * Reads one resource of a remap hint. Path and type are required, while attributeNames is
     * optional and may appear anywhere among the children.
     */
    public static ResourceAttributeNames readResourceAttributeNames(XmlReader reader) throws XmlException {
        com.telrator.common.repository.Path path = null;
        String pathString = null;
        String typeString = null;
        short type;
        java.util.List attributes = null;
        ResourceAttributeNames resourceAttributeNames = new ResourceAttributeNames();
        boolean next = reader.firstChildElement();
        while (next) {
            if (E_RESOURCE_PATH.equals(reader.getName())) {
                pathString = reader.getAllCharacters();
            } else if (E_RESOURCE_TYPE.equals(reader.getName())) {
                typeString = reader.getAllCharacters();
            } else if (E_ATTRIBUTE_NAMES.equals(reader.getName())) {
                attributes = CommonCoder.readNameList(reader);
            } else {
                handleUnexpectedElement(reader);
            }
            next = reader.nextSiblingElement();
        }
        testNullObject(pathString, E_RESOURCE_PATH, NAMESPACE);
        testNullObject(typeString, E_RESOURCE_TYPE, NAMESPACE);
        path = com.telrator.common.api.ConvertApi.convertPathString(pathString);
        type = com.telrator.common.api.ConvertApi.convertTypeStringToMetadataType(typeString);

        resourceAttributeNames.setPath(path);
        resourceAttributeNames.setType(type);
        // attributes stays null when no attributeNames child was present. In that case the object
        // keeps no attribute names, and an empty attributeNames element gives the same result.
        if (attributes != null) {
            Iterator iterator = attributes.iterator();
            while (iterator.hasNext()) {
                resourceAttributeNames.addAttributeName((String) iterator.next());
            }
        }
        return resourceAttributeNames;
    }

    /**
     * Each resource child in this namespace becomes one ResourceAttributeNames, and the list keeps
     * their document order.
     */
    public static java.util.List readRemapAttributes(XmlReader reader) throws XmlException {

        java.util.List remapAttributesList = new java.util.ArrayList();
        ResourceAttributeNames resourceAttributeNames = null;
        boolean next = reader.firstChildElement();
        while (next) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {

                if (E_RESOURCE.equals(reader.getName())) {
                    resourceAttributeNames = readResourceAttributeNames(reader);
                    remapAttributesList.add(resourceAttributeNames);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
            next = reader.nextSiblingElement();

        }
        testNullObject(remapAttributesList, E_RESOURCE, NAMESPACE);
        return remapAttributesList;
    }

    /**
     * Reads each hint section into a temporary list, then adds its items to ImportHints one at a
     * time. Repeated hint sections therefore accumulate rather than replace. The casts in the
     * loops depend on the list readers returning the matching element types.
     */
    public static ImportHints readImportHints(XmlReader reader) throws XmlException {

        java.util.List rebindResources = null;
        java.util.List rebindUsers = null;
        java.util.List remapAttributes = null;
        ImportHints importHints = new ImportHints();
        boolean next = reader.firstChildElement();
        while (next) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {

                if (E_REBIND_RESOURCES.equals(reader.getName())) {
                    rebindResources = readRebindResources(reader);
                    Iterator iterator = rebindResources.iterator();
                    while (iterator.hasNext()) {
                        importHints.addRebindResource((com.telrator.server.api.ws.resource.PathTypePair) iterator
                                .next());
                    }
                } else if (E_REBIND_USERS.equals(reader.getName())) {
                    rebindUsers = readRebindUsers(reader);
                    Iterator iterator = rebindUsers.iterator();
                    while (iterator.hasNext()) {
                        importHints.addRebindUsers((com.telrator.server.api.core.archive.ArchiveNamedUserList) iterator
                                .next());
                    }
                } else if (E_REMAP_ATTRIBUTES.equals(reader.getName())) {
                    remapAttributes = readRemapAttributes(reader);
                    Iterator iterator = remapAttributes.iterator();
                    while (iterator.hasNext()) {
                        importHints.addRemapAttributes((com.telrator.server.api.core.archive.ResourceAttributeNames) iterator
                                .next());
                    }
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }

            next = reader.nextSiblingElement();
        }
        testNullObject(importHints, E_SETTINGS_IMPORT_HINTS, NAMESPACE);
        return importHints;
    }

    /**
     * The returned object is constructed from tcontext by ExportCreateInfo.
     */
    public static ExportCreateInfo readExportCreateInfo(XmlReader reader, TransactionContext tcontext)
            throws XmlException {
        return new ExportCreateInfo(tcontext);
    }

    /**
     * Walks the settings children in any order. name, description and type go through
     * testNullObject after the loop. Every other section is optional, and when it is absent a null
     * reaches the matching setter.
     */
    public static ExportSettings readExportSettings(XmlReader reader, TransactionContext tcontext) throws XmlException {
        String name = null;
        String description = null;
        Short type = null;
        ArchiveResources resources = null;
        ArchiveUsers users = null;
        ExportServerAttributes serverAttributes = null;
        java.util.List exportOptionsList = null;
        ImportHints importHints = null;
        ExportCreateInfo exportCreateInfo = null;
        int exportOptions = 0;
        boolean next = reader.firstChildElement();
        while (next) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {

                // E_NAME has the same local name that writeExportSettings writes with
                // E_SETTINGS_NAME, so the settings name round-trips.
                if (E_NAME.equals(reader.getName())) {
                    name = reader.getAllCharacters();
                } else if (E_SETTINGS_DESCRIPTION.equals(reader.getName())) {
                    description = reader.getAllCharacters();
                } else if (E_SETTINGS_TYPE.equals(reader.getName())) {
                    // The archive type arrives as a Short from convertTypeStringToArchiveType.
                    // writeExportSettings converts it back with convertArchiveTypeToTypeString.
                    type = ConvertApi.convertTypeStringToArchiveType(reader.getAllCharacters());
                } else if (E_SETTINGS_RESOURCES.equals(reader.getName())) {
                    resources = readArchiveResources(reader);
                } else if (E_SETTINGS_USERS.equals(reader.getName())) {
                    users = readArchiveUsers(reader);
                } else if (E_SETTINGS_SERVER_ATTRIBUTES.equals(reader.getName())) {
                    serverAttributes = readExportServerAttributes(reader);
                } else if (E_SETTINGS_EXPORT_OPTIONS.equals(reader.getName())) {
                    // Options arrive as names here and are folded into the bit field only after
                    // the loop. A later exportOptions element replaces the earlier list rather
                    // than adding to it.
                    exportOptionsList = CommonCoder.readNameList(reader);
                } else if (E_SETTINGS_IMPORT_HINTS.equals(reader.getName())) {
                    importHints = readImportHints(reader);
                } else if (E_SETTINGS_CREATE_INFO.equals(reader.getName())) {
                    // tcontext is passed through because create info is built from the current
                    // transaction.
                    exportCreateInfo = readExportCreateInfo(reader, tcontext);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }

            next = reader.nextSiblingElement();

        }
        testNullObject(name, E_NAME, NAMESPACE);
        testNullObject(description, E_SETTINGS_DESCRIPTION, NAMESPACE);
        testNullObject(type, E_SETTINGS_TYPE, NAMESPACE);
        if (exportOptionsList != null) {
            Iterator iterator = exportOptionsList.iterator();
            while (iterator.hasNext()) {
                // Option values are OR-ed, so a name listed twice sets its bit only once. An
                // absent or empty exportOptions element leaves the options at 0.
                exportOptions |= ConvertApi.convertTypeStringToArchiveOptionsType((String) iterator.next());
            }
        }

        // Name, description and type go to the constructor, and the optional sections are set
        // afterwards. Whatever was not read stays null on the settings object, and exportOptions
        // is 0 when no options were given.
        ExportSettings exportSetting = new ExportSettings(name, description, type);
        exportSetting.setResources(resources);
        exportSetting.setUsers(users);
        exportSetting.setServerAttributes(serverAttributes);
        exportSetting.setExportOptions(exportOptions);
        exportSetting.setImportHints(importHints);
        exportSetting.setExportCreateInfo(exportCreateInfo);
        return exportSetting;
    }

	/**
	 * Reads the exclude list of import settings. It has the same entry shape as
	 * readRebindResources but returns a typed list of PathTypePair.
	 */
	public static java.util.List<com.telrator.server.api.ws.resource.PathTypePair> readExcludeResources(XmlReader reader)
	    throws XmlException
	    {
		java.util.List<com.telrator.server.api.ws.resource.PathTypePair> excludeResources = new java.util.ArrayList<com.telrator.server.api.ws.resource.PathTypePair>();
		com.telrator.server.api.ws.resource.PathTypePair pathType = null;
		boolean next = reader.firstChildElement();
	    while (next)
			{
	        if (E_ENTRY.equals(reader.getName()))
				{

				pathType = readPathTypePair(reader);
				excludeResources.add(pathType);
				}
			else
				{
				handleUnexpectedElement(reader);
				}
			next = reader.nextSiblingElement();
			}
		testNullObject(excludeResources, E_ENTRY, NAMESPACE);
		return excludeResources;
	    }

    /**
     * Builds a HashMap holding exactly one entry, from the from pair to the to pair. If from or to
     * is missing, the entry gets a null key or a null value, which HashMap accepts. A repeated
     * from or to keeps the last pair read.
     */
    public static java.util.HashMap readPathTypeMap(XmlReader reader) throws XmlException {
        com.telrator.server.api.ws.resource.PathTypePair from = null;
        com.telrator.server.api.ws.resource.PathTypePair to = null;
        boolean next = reader.firstChildElement();
        while (next) {
            if (E_FROM.equals(reader.getName())) {
                from = readPathTypePair(reader);
            } else if (E_TO.equals(reader.getName())) {
                to = readPathTypePair(reader);
            } else {
                handleUnexpectedElement(reader);
            }
            next = reader.nextSiblingElement();
        }

        java.util.HashMap pathTypeMap = new java.util.HashMap();
        pathTypeMap.put(from, to);
        testNullObject(pathTypeMap, E_MAP, NAMESPACE);
        return pathTypeMap;
    }

	/**
	 * Used for both relocateResources and rebindResources in import settings. Each map child
	 * becomes one single-entry map, and the list keeps document order.
	 */
	public static java.util.List<Map> readMapResources(XmlReader reader) throws XmlException
	    {
		java.util.List<Map> excludeResources = new java.util.ArrayList<Map>();

		boolean next = reader.firstChildElement();
	    while (next)
			{
	        if (E_MAP.equals(reader.getName()))
				{
				java.util.HashMap pathTypeMap = readPathTypeMap(reader);
				excludeResources.add(pathTypeMap);
				}
			else
				{
				handleUnexpectedElement(reader);
				}
			next = reader.nextSiblingElement();
			}
		testNullObject(excludeResources, E_EXCLUDE_RESOURCES, NAMESPACE);
		return excludeResources;
	    }

	/**
	 * Neither domainName nor userName is required. A missing child leaves that half of the pair
	 * null, while the pair object itself is always created.
	 */
	public static com.telrator.server.api.core.archive.DomainUserPair readDomainUserPair(XmlReader reader) throws XmlException
	    {
		String domainName = null;
		String userName = null;
	boolean next = reader.firstChildElement();
	    while (next)
			{
	        if (E_DOMAIN_NAME.equals(reader.getName()))
				{
				domainName = reader.getAllCharacters();
				}
	        else if (E_USER_NAME.equals(reader.getName()))
				{
				userName = reader.getAllCharacters();
				}
			else
				{
				handleUnexpectedElement(reader);
				}
			next = reader.nextSiblingElement();
			}
		com.telrator.server.api.core.archive.DomainUserPair userPair = new com.telrator.server.api.core.archive.DomainUserPair(
	                domainName, userName);
		testNullObject(userPair, E_EXCLUDE_RESOURCES, NAMESPACE);
		return userPair;
	    }

    /**
     * Same one-entry map shape as readPathTypeMap, but with DomainUserPair on both sides. Because
     * readDomainUserPair always returns an object, an empty from or to element gives a pair with
     * null names rather than a null key.
     */
    public static java.util.HashMap readUserMap(XmlReader reader) throws XmlException {
        com.telrator.server.api.core.archive.DomainUserPair from = null;
        com.telrator.server.api.core.archive.DomainUserPair to = null;
        boolean next = reader.firstChildElement();
        while (next) {
            if (E_FROM.equals(reader.getName())) {
                from = readDomainUserPair(reader);
            } else if (E_TO.equals(reader.getName())) {
                to = readDomainUserPair(reader);
            } else {
                handleUnexpectedElement(reader);
            }
            next = reader.nextSiblingElement();
        }
        java.util.HashMap userMap = new java.util.HashMap();
        userMap.put(from, to);
        testNullObject(userMap, E_MAP, NAMESPACE);
        return userMap;

    }

	/**
	 * Each map child becomes one single-entry user map, which is the shape writeRebindUsers emits
	 * inside the import settings' rebindUsers element.
	 */
	public static java.util.List<Map> readImportRebindUsers(XmlReader reader) throws XmlException
	    {
		java.util.List<Map> rebindUsers = new java.util.ArrayList<Map>();
		boolean next = reader.firstChildElement();
	    while (next)
			{
	        if (E_MAP.equals(reader.getName()))
				{
				java.util.HashMap userMap = readUserMap(reader);
				rebindUsers.add(userMap);
				}
			else
				{
				handleUnexpectedElement(reader);
				}
			next = reader.nextSiblingElement();
			}
		testNullObject(rebindUsers, "rebindUsers", NAMESPACE);
		return rebindUsers;
	    }

	/**
	 * Pairs the resource child, read as a PathTypePair, with the attribute child, read by
	 * ApiAttributeCoder.readAttribute. The result is a one-entry map, and a missing child leaves a
	 * null key or value in it.
	 */
	public static java.util.HashMap readResourceAttributeMap(XmlReader reader) throws XmlException
	    {
		com.telrator.server.api.ws.resource.PathTypePair res = null;
		com.telrator.common.api.Attribute attr = null;
		boolean next = reader.firstChildElement();
	    while (next)
			{
	        if (E_RESOURCE.equals(reader.getName()))
				{
				res = readPathTypePair(reader);
				}
	        else if (E_ATTRIBUTE.equals(reader.getName()))
				{
				attr = ApiAttributeCoder.readAttribute(reader, false);
				}
		    else
				{
		        handleUnexpectedElement(reader);
				}
		    next = reader.nextSiblingElement();
			}	
		java.util.HashMap resourceAttributeMap = new java.util.HashMap();
		resourceAttributeMap.put(res, attr);
		testNullObject(resourceAttributeMap, E_MAP, NAMESPACE);
		return resourceAttributeMap;
		}

	/**
	 * Each map child becomes one resource-to-attribute map, in the order writeRemapAttributes
	 * wrote them.
	 */
	public static java.util.List<Map> readImportRemapAttributes(XmlReader reader) throws XmlException
	    {
		java.util.List<Map> resourceAttributesList = new java.util.ArrayList<Map>();
		boolean next = reader.firstChildElement();
			while (next)
					{
		        if (E_MAP.equals(reader.getName()))
					{
					java.util.HashMap resourceAttributeMap = readResourceAttributeMap(reader);
					resourceAttributesList.add(resourceAttributeMap);
				}
			else
				{
				  handleUnexpectedElement(reader);
				}
		    next = reader.nextSiblingElement();
			}
		testNullObject(resourceAttributesList, E_MAP, NAMESPACE);
		return resourceAttributesList;
		}

    /**
     * Reads every section of the import settings in any order, and every section is optional.
     * relocateResources and rebindResources share readMapResources because both list from and to
     * resource maps. Sections that are absent reach their setters as null.
     */
    public static ImportSettings readImportSettings(XmlReader reader, TransactionContext tcontext) throws XmlException {
        java.util.List<com.telrator.server.api.ws.resource.PathTypePair> excludeResources = null;
        java.util.List<Map> relocateResources = null;
        java.util.List<Map> rebindResources = null;
        java.util.List<Map> rebindUsers = null;
        java.util.List<Map> remapAttributes = null;
        java.util.List importOptionsList = null;
        int importOptions = 0;

        boolean next = reader.firstChildElement();

        while (next) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_EXCLUDE_RESOURCES.equals(reader.getName())) {
                    excludeResources = readExcludeResources(reader);
                } else if (E_RELOCATE_RESOURCES.equals(reader.getName())) {
                    relocateResources = readMapResources(reader);
                } else if (E_REBIND_RESOURCES.equals(reader.getName())) {
                    rebindResources = readMapResources(reader);
                } else if (E_REBIND_USERS.equals(reader.getName())) {
                    rebindUsers = readImportRebindUsers(reader);
                } else if (E_REMAP_ATTRIBUTES.equals(reader.getName())) {
                    remapAttributes = readImportRemapAttributes(reader);
                } else if (E_IMPORT_OPTIONS.equals(reader.getName())) {
                    importOptionsList = CommonCoder.readNameList(reader);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }

            next = reader.nextSiblingElement();
        }
        if (importOptionsList != null) {
            Iterator iterator = importOptionsList.iterator();
            while (iterator.hasNext()) {
                // As with export options, the values are OR-ed, so a repeated name sets its bit
                // only once. An absent importOptions element leaves the options at 0.
                importOptions |= ConvertApi.convertTypeStringToArchiveOptionsType((String) iterator.next());
            }
        }

        // The options bit field has already been combined at this point. It is 0 when no
        // importOptions element was present.
        ImportSettings importSettings = new ImportSettings();
        importSettings.setImportOptions(importOptions);
        importSettings.setExcludeResource(excludeResources);
        importSettings.setRebindResources(rebindResources);
        importSettings.setRelocateResource(relocateResources);
        importSettings.setRebindUsers(rebindUsers);
        importSettings.setRemapAttribute(remapAttributes);
        return importSettings;
    }

	/**
	 * Write the export create info.
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param createInfo
	 *            The create info API object.
	 * @throws XmlException
	 *             If an error occurs.
	 */
	public static void writeCreateInfo(XmlWriter writer, ExportCreateInfo createInfo) throws XmlException
	    {
		// A null create info produces no element at all. The other sections write an empty wrapper
		// in the same situation.
		if (createInfo != null)
			{
			writer.writeStartElement(E_SETTINGS_CREATE_INFO, NAMESPACE);

			writer.writeElement(E_EXPORT_DOMAIN, NAMESPACE, createInfo.getExportDomain());
			writer.writeElement(E_EXPORT_USER, NAMESPACE, createInfo.getExportUser());
			writer.writeElement(E_EXPORT_VERSION, NAMESPACE, createInfo.getExportVersion());
			// The pattern gives an abbreviated month name, an unpadded day, a four-digit year, an
			// unpadded 24-hour hour and two-digit minutes, using the JVM's default locale and time
			// zone. A new formatter is made on each call because SimpleDateFormat instances are
			// not thread-safe.
			String strDate = (new java.text.SimpleDateFormat("MMM d, yyyy H:mm")).format(createInfo.getExportDate());
			writer.writeElement(E_EXPORT_DATE, NAMESPACE, strDate);
			writer.writeElement(E_EXPORT_SERVER, NAMESPACE, createInfo.getExportServer());
			writer.writeElement(E_EXPORT_JVM, NAMESPACE, createInfo.getExportJvm());
			writer.writeElement(E_EXPORT_OPERATING_SYSTEM, NAMESPACE, createInfo.getExportOperatingSystem());

			writer.writeEndElement(E_SETTINGS_CREATE_INFO, NAMESPACE);
			}
	    }

	/**
	 * Write the export/import options.
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param exportOptions
	 *            The integer option flags (bit-field).
	 * @param ArchiveType
	 *            The archive mode (import or export).
	 * @throws XmlException
	 *             If an error occurs.
	 */
	public static void writeArchiveOptions(XmlWriter writer, int exportOptions,Short ArchiveType) throws XmlException
	    {
		// The wrapper name depends on the mode: importOptions for import, exportOptions for
		// export. With any other mode no wrapper is opened, and the option names below are written
		// directly into the enclosing element.
		if(ArchiveType==ArchiveApiConstants.MODE_IMPORT)
			writer.writeStartElement(E_IMPORT_OPTIONS, NAMESPACE);
		else if(ArchiveType==ArchiveApiConstants.MODE_EXPORT)
			writer.writeStartElement(E_SETTINGS_EXPORT_OPTIONS, NAMESPACE);
		
		// Each flag tests one bit of the field. Output order follows the order of the if
		// statements, not the bit values. For example, 0x45 in export mode writes INCLUDE_SECURITY
		// (0x4), then INCLUDE_CACHING (0x1), then INCLUDE_REQUIRED_USERS (0x40). Bits above 0x400
		// are never examined.
		Boolean includeaccess = ((exportOptions & 4) != 0);
		Boolean includecaching = ((exportOptions & 1) != 0);
		Boolean includesourceinfo = ((exportOptions & 2)!= 0);
		Boolean includejars = ((exportOptions & 8)!= 0);
		Boolean includeDependency = ((exportOptions & 0x10)!= 0);
		Boolean includeStatistics = ((exportOptions & 0x20)!= 0);
		Boolean includeRequiredUsers = ((exportOptions & 0x40)!= 0);
		Boolean includeUsers = ((exportOptions & 0x80)!= 0);
		Boolean isReintrospectAll= ((exportOptions & 0x100)!= 0);
		Boolean isReintrospectNone= ((exportOptions & 0x200)!= 0);
		Boolean isKeyOverWrite= ((exportOptions & 0x400)!= 0);
		if (includeaccess)
			{
			writer.writeElement(E_SETTINGS_NAME, NAMESPACE, "INCLUDE_SECURITY");
			}
		if (includecaching)
			{
			writer.writeElement(E_SETTINGS_NAME, NAMESPACE, "INCLUDE_CACHING");
			}
		if (includesourceinfo)
			{
			writer.writeElement(E_SETTINGS_NAME, NAMESPACE, "INCLUDE_PHYSICAL_SOURCE_INFO");
			}
		if (includejars)
			{
			writer.writeElement(E_SETTINGS_NAME, NAMESPACE, "INCLUDE_CUSTOM_JAVA_JARS");
			}
		if (includeDependency)
			{
			 writer.writeElement(E_SETTINGS_NAME, NAMESPACE, "INCLUDE_DEPENDENCY");
			}
		if (includeStatistics)
			{
			writer.writeElement(E_SETTINGS_NAME, NAMESPACE, "INCLUDE_STATISTICS");
			}
		if(includeRequiredUsers)
			{
			writer.writeElement(E_SETTINGS_NAME, NAMESPACE, "INCLUDE_REQUIRED_USERS");
			}
		// Bits 0x80 through 0x400 are written only in import mode. In export mode they produce no
		// element even when set, so they do not survive an export round trip.
		if(ArchiveType==ArchiveApiConstants.MODE_IMPORT)
			{
			if(includeUsers)
				{
				writer.writeElement(E_SETTINGS_NAME, NAMESPACE, "INCLUDE_USERS" );
				}
			if(isReintrospectAll)
				{
				writer.writeElement(E_SETTINGS_NAME, NAMESPACE, "REINTROSPECT_ALL" );
				}
			if(isReintrospectNone)
				{
				writer.writeElement(E_SETTINGS_NAME, NAMESPACE, "REINTROSPECT_NONE" );
				}
			if(isKeyOverWrite)
				{
				writer.writeElement(E_SETTINGS_NAME, NAMESPACE, "OVERWRITE" );
				}
			}
		// The closing element repeats the mode test used for the opening one, so the start and end
		// tags always pair up.
		if(ArchiveType==ArchiveApiConstants.MODE_IMPORT)
			writer.writeEndElement(E_IMPORT_OPTIONS, NAMESPACE);
		else if(ArchiveType==ArchiveApiConstants.MODE_EXPORT)
			writer.writeEndElement(E_SETTINGS_EXPORT_OPTIONS, NAMESPACE);
	    }

	/**
	 * The export resources.
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param resources
	 *            The Export Archive Resources object.
	 * @throws XmlException
	 *             If an error occurs.
	 */
	public static void writeResources(XmlWriter writer, ArchiveResources resources) throws XmlException
	    {

		// The outer resources element is always written, even for a null argument. Inside it come
		// the all flag and then a nested resources element with one resource per export resource,
		// which is the shape readArchiveResources and readExportResourceList walk.
		writer.writeStartElement(E_SETTINGS_RESOURCES, NAMESPACE);
		if (resources != null)
			{
			writer.writeElement(E_ALL, NAMESPACE, Boolean.toString(resources.isAll()));

			// The nested list is written only when getResources is non-null. Its contents,
			// however, come from getResourceIterator.
			if (resources.getResources() != null)
				{
				writer.writeStartElement(E_SETTINGS_RESOURCES, NAMESPACE);
				Iterator i = resources.getResourceIterator();
				while (i.hasNext())
					{
					com.telrator.server.api.core.archive.ExportResource res = (com.telrator.server.api.core.archive.ExportResource) i.next();
					writer.writeStartElement(E_RESOURCE, NAMESPACE);
					writer.writeElement(E_RESOURCE_PATH, NAMESPACE, res.getPath().toString());

					// The type is narrowed to short before conversion to text. readExportResource
					// applies the inverse conversion.
					writer.writeElement(E_RESOURCE_TYPE, NAMESPACE, ConvertApi.convertMetadataTypeToTypeString((short) res.getType()));

					writer.writeElement(E_RESOURCE_INCLUDE_CHILDREN, NAMESPACE, Boolean.toString(res.isIncludeChildren()));

					writer.writeEndElement(E_RESOURCE, NAMESPACE);
					}
				writer.writeEndElement(E_SETTINGS_RESOURCES, NAMESPACE);
				}
			}
		writer.writeEndElement(E_SETTINGS_RESOURCES, NAMESPACE);
	    }

	/**
	 * Write the import hints.
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param importHints
	 *            The Import Hints object.
	 * @throws XmlException
	 *             If an error occurs.
	 */
	public static void writeImportHints(XmlWriter writer, ImportHints importHints) throws XmlException
	    {
		

		// The importHints wrapper is always written. When the hints are non-null, all three
		// sub-sections are written as well, even when they are empty.
		writer.writeStartElement(E_SETTINGS_IMPORT_HINTS, NAMESPACE);
		if (importHints != null)
			{
			writer.writeStartElement(E_REBIND_RESOURCES, NAMESPACE);
			Iterator i = importHints.getRebindResourcesIterator();
			while (i.hasNext())
				{
				com.telrator.server.api.ws.resource.PathTypePair pair = (com.telrator.server.api.ws.resource.PathTypePair) i.next();
				writer.writeStartElement(E_ENTRY, NAMESPACE);
				// Each rebind entry holds a path and a type only, which is the pair
				// readPathTypePair expects.
				writer.writeElement(E_RESOURCE_PATH, NAMESPACE, pair.getPath().toString());
				writer.writeElement(E_RESOURCE_TYPE, NAMESPACE, ConvertApi.convertMetadataTypeToTypeString(pair.getType().shortValue()));
				writer.writeEndElement(E_ENTRY, NAMESPACE);
				}
            writer.writeEndElement(E_REBIND_RESOURCES, NAMESPACE);

			// Each domain entry has the same name, all and userNames shape that writeArchiveUsers
			// uses. readRebindUsers reads it back with readArchiveNamedUserList.
			writer.writeStartElement(E_REBIND_USERS, NAMESPACE);
			Iterator i1 = importHints.getRebindUsersIterator();
			while (i1.hasNext())
				{
				com.telrator.server.api.core.archive.ArchiveNamedUserList namedList = (com.telrator.server.api.core.archive.ArchiveNamedUserList) i1
				        .next();
                writer.writeStartElement(E_DOMAIN, NAMESPACE);
                writer.writeElement(E_NAME, NAMESPACE, namedList.getName());
                writer.writeElement(E_ALL, NAMESPACE, Boolean.toString(namedList.isAll()));
                writer.writeStartElement(E_USERNAMES, NAMESPACE);
                java.util.Iterator itr = namedList.getUserNames();
				while (itr.hasNext())
					{
					String strNames = (String) itr.next();
                    writer.writeElement(E_NAME, NAMESPACE, strNames);
					}
                writer.writeEndElement(E_USERNAMES, NAMESPACE);
                writer.writeEndElement(E_DOMAIN, NAMESPACE);
				}
			writer.writeEndElement(E_REBIND_USERS, NAMESPACE);

			// Each remap resource carries its path, its type and an attributeNames list.
			// readResourceAttributeNames reads it back, and the attribute names keep their
			// iteration order.
			writer.writeStartElement(E_REMAP_ATTRIBUTES, NAMESPACE);
			Iterator i2 = importHints.getRemapAttributesIterator();
			while (i2.hasNext())
				{
				com.telrator.server.api.core.archive.ResourceAttributeNames attrNames = (com.telrator.server.api.core.archive.ResourceAttributeNames) i2.next();
				writer.writeStartElement(E_RESOURCE, NAMESPACE);
				writer.writeElement(E_RESOURCE_PATH, NAMESPACE, attrNames.getPath().toString());
				writer.writeElement(E_RESOURCE_TYPE, NAMESPACE, ConvertApi.convertMetadataTypeToTypeString(attrNames.getType()));
				writer.writeStartElement(E_ATTRIBUTE_NAMES, NAMESPACE);
				java.util.Iterator itr = attrNames.getAttributeNameIterator();
				while (itr.hasNext())
					{
					String attrName = (String) itr.next();
                    writer.writeElement(E_NAME, NAMESPACE, attrName);
					}
                writer.writeEndElement(E_ATTRIBUTE_NAMES, NAMESPACE);
                writer.writeEndElement(E_RESOURCE, NAMESPACE);
				}
                writer.writeEndElement(E_REMAP_ATTRIBUTES, NAMESPACE);
			}
		writer.writeEndElement(E_SETTINGS_IMPORT_HINTS,NAMESPACE);
		}

	/**
	 * Write the export server attributes.
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param serverAttributes
	 *            The ExportServerAttributes object.
	 * @throws XmlException
	 *             If an error occurs.
	 */
	public static void writeServerAttributes(XmlWriter writer, ExportServerAttributes serverAttributes)
	    throws XmlException
	    {
		
		// The wrapper is always written. For non-null attributes it contains the all flag and an
		// attributes list of names, the shape readExportServerAttributes reads.
		writer.writeStartElement(E_SETTINGS_SERVER_ATTRIBUTES, NAMESPACE);
		if (serverAttributes != null)
			{
			writer.writeElement(E_ALL, NAMESPACE, Boolean.toString(serverAttributes.isAll()));

			writer.writeStartElement(E_ATTRIBUTES, NAMESPACE);
			Iterator i = serverAttributes.getAttributeIterator();
			while (i.hasNext())
				{
				String attrName = (String) i.next();
				writer.writeElement(E_NAME, NAMESPACE, attrName);
				}
			writer.writeEndElement(E_ATTRIBUTES, NAMESPACE);
			}
		writer.writeEndElement(E_SETTINGS_SERVER_ATTRIBUTES, NAMESPACE);
	    }

	/**
	 * Write the User Domains.
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param domainList
	 *            The Domain List object.
	 * @throws XmlException
	 *             If an error occurs.
	 */
	public static void writeArchiveDomains(XmlWriter writer, ArchiveDomainList domainList) throws XmlException
	    {
		
		// The outer domains element holds the all flag and a second domains element with one name
		// per domain. readArchiveDomainList expects exactly this nesting. writeUsers calls this
		// method only with a non-null list.
		writer.writeStartElement(E_DOMAINS, NAMESPACE);
		writer.writeElement(E_ALL, NAMESPACE, Boolean.toString(domainList.isAll()));

		if (domainList != null)
			{
			writer.writeStartElement(E_DOMAINS, NAMESPACE);
			Iterator i = domainList.getDomainNameIterator();
			while (i.hasNext())
				{
				String domainName = (String) i.next();
				writer.writeElement(E_NAME, NAMESPACE, domainName);
				}
			writer.writeEndElement(E_DOMAINS, NAMESPACE);
			}
		writer.writeEndElement(E_DOMAINS, NAMESPACE);
	    }

	/**
	 * Write the Archive Users.
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param userList
	 *            The ArchiveDomainUserList object.
	 * @throws XmlException
	 *             If an error occurs.
	 */
    public static void writeArchiveUsers(XmlWriter writer, ArchiveDomainUserList userList) throws XmlException {
        // Each domain becomes a domain element containing its name, its all flag and a userNames
        // list. A null list still writes an empty users element.
        writer.writeStartElement(E_USERS, NAMESPACE);
        if (userList != null) {
            Iterator userIterator = userList.getDomainUserIterator();
            while (userIterator.hasNext()) {
                writer.writeStartElement(E_DOMAIN, NAMESPACE);
                ArchiveNamedUserList namedList = (ArchiveNamedUserList) userIterator.next();
                writer.writeElement(E_NAME, NAMESPACE, namedList.getName());
                writer.writeElement(E_ALL, NAMESPACE, Boolean.toString(namedList.isAll()));
                writer.writeStartElement(E_USERNAMES, NAMESPACE);
                Iterator itr = namedList.getUserNames();
                while (itr.hasNext()) {
                    String strNames = (String) itr.next();
                    writer.writeElement(E_NAME, NAMESPACE, strNames);
                }
                writer.writeEndElement(E_USERNAMES, NAMESPACE);
                writer.writeEndElement(E_DOMAIN, NAMESPACE);
            }
        }
        writer.writeEndElement(E_USERS, NAMESPACE);
    }

	/**
	 * Write the Archive Groups.
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param groupList
	 *            The ArchiveDomainGroupList object.
	 * @throws XmlException
	 *             If an error occurs.
	 */
    public static void writeArchiveGroups(XmlWriter writer, ArchiveDomainGroupList groupList) throws XmlException {

        // The output nests three levels: groups, then one domain per domain entry, then one group
        // per group. Each group carries its own name, all flag and userNames list, so a group can
        // be read like a domain's user list.
        writer.writeStartElement(E_GROUPS, NAMESPACE);
        if (groupList != null) {
            Iterator groupIterator = groupList.getDomainGroupIterator();
            while (groupIterator.hasNext()) {
                writer.writeStartElement(E_DOMAIN, NAMESPACE);
                ArchiveNamedGroupList groupDomain = (ArchiveNamedGroupList) groupIterator.next();
                writer.writeElement(E_NAME, NAMESPACE, groupDomain.getName());
                writer.writeElement(E_ALL, NAMESPACE, Boolean.toString(groupDomain.isAll()));
                Iterator itr = groupDomain.getGroupNames();
                while (itr.hasNext()) {
                    writer.writeStartElement(E_GROUP, NAMESPACE);
                    ArchiveNamedUserList groupUser = (ArchiveNamedUserList) itr.next();
                    writer.writeElement(E_NAME, NAMESPACE, groupUser.getName());
                    writer.writeElement(E_ALL, NAMESPACE, Boolean.toString(groupUser.isAll()));
                    writer.writeStartElement(E_USERNAMES, NAMESPACE);
                    Iterator it = groupUser.getUserNames();
                    while (it.hasNext()) {
                        String strUserName = (String) it.next();
                        writer.writeElement(E_NAME, NAMESPACE, strUserName);
                    }
                    writer.writeEndElement(E_USERNAMES, NAMESPACE);
                    writer.writeEndElement(E_GROUP, NAMESPACE);
                }
                writer.writeEndElement(E_DOMAIN, NAMESPACE);
            }
        }

        writer.writeEndElement(E_GROUPS, NAMESPACE);
    }

	/**
	 * Write the Archive Users.
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param archiveUsers
	 *            The ArchiveUsers object.
	 * @throws XmlException
	 *             If an error occurs.
	 */
	public static void writeUsers(XmlWriter writer, ArchiveUsers archiveUsers) throws XmlException
	    {
		
		// Sub-sections whose getter returns null are omitted entirely, and readArchiveUsers then
		// leaves the matching fields as constructed. The all flag is written only when
		// archiveUsers itself is non-null.
		writer.writeStartElement(E_USERS, NAMESPACE);
		if (archiveUsers != null)
			{
			writer.writeElement(E_ALL, NAMESPACE, Boolean.toString(archiveUsers.isAll()));

			if (archiveUsers.getDomains() != null)
				{
				writeArchiveDomains(writer, archiveUsers.getDomains());
				}
			if (archiveUsers.getUsers() != null)
				{
				writeArchiveUsers(writer, archiveUsers.getUsers());
				}
			if (archiveUsers.getGroups() != null)
				{
				writeArchiveGroups(writer, archiveUsers.getGroups());
				}
			}
		writer.writeEndElement(E_USERS, NAMESPACE);
	    }

	/**
	 * This method serializes a ExportSettings API object to the XML Writer
	 * 
	 * @param writer
	 *            The XML Writer instance of the API object, never <b>null</b>.
	 * @param settings
	 *            The ExportSettings API object instance to be serialized, never <b> null</b>.
	 * @throws XmlException
	 *             If there is an error writing the XML object.
	 */
	public static void writeExportSettings(XmlWriter writer, ExportSettings settings) throws XmlException
	    {
		// Sections are written in a fixed order: name, description, type, resources, users, server
		// attributes, options, import hints and create info. readExportSettings accepts any order,
		// so this order matters only to consumers that depend on it.
		writer.writeStartElement(E_SETTINGS, NAMESPACE);

		writer.writeElement(E_SETTINGS_NAME, NAMESPACE, settings.getName());

		writer.writeElement(E_SETTINGS_DESCRIPTION, NAMESPACE,
		        settings.getDescription());

		  writer.writeElement(E_SETTINGS_TYPE, NAMESPACE, ConvertApi
                .convertArchiveTypeToTypeString(Short.valueOf(settings.getType())));
		writeResources(writer, settings.getResources());
		writeUsers(writer, settings.getUsers());

		writeServerAttributes(writer, settings.getServerAttributes());
		
		// Options are written in export mode, so any bits from 0x80 upward produce no names here.
		writeArchiveOptions(writer, settings.getExportOptions(),ArchiveApiConstants.MODE_EXPORT);
		
		writeImportHints(writer, settings.getImportHints());

		writeCreateInfo(writer, settings.getCreateInfo());
		
		writer.writeEndElement(E_SETTINGS, NAMESPACE);
	    }

	/**
	 * Write the exclude resources element.
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param settings
	 *            The ImportSettings object.
	 * @throws XmlException
	 *             If an error occurs.
	 */
	public static void writeExcludeResources(XmlWriter writer, ImportSettings settings) throws XmlException
	    {
		
		// The wrapper is always written, with one entry per excluded resource.
		// readExcludeResources reads the entries back as PathTypePair objects.
		writer.writeStartElement(E_EXCLUDE_RESOURCES, NAMESPACE);
		if (settings.getExcludeResources() != null)
			{
			Iterator i = settings.getExcludeResourcesIterator();
			while (i.hasNext())
				{

				com.telrator.server.api.ws.resource.PathTypePair res = (com.telrator.server.api.ws.resource.PathTypePair) i.next();
				writer.writeStartElement(E_ENTRY, NAMESPACE);
				writer.writeElement(E_RESOURCE_PATH, NAMESPACE, res.getPath().toString());
				writer.writeElement(E_RESOURCE_TYPE, NAMESPACE, ConvertApi.convertMetadataTypeToTypeString(res.getType().shortValue()));
				writer.writeEndElement(E_ENTRY, NAMESPACE);

				}
			}
		writer.writeEndElement(E_EXCLUDE_RESOURCES, NAMESPACE);
	    }

	/**
	 * Write a single resource/attribute name map.
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param resAttribute
	 *            The Hash Map object resource/attribute.
	 * @throws XmlException
	 *             If an error occurs.
	 */
	public static void writeResourceAttribute(XmlWriter writer, HashMap resAttribute) throws XmlException
	    {
		// Expects a map holding one entry whose key is non-null, because the key's path and type
		// are written unconditionally. Only the first key is used. The resource and attribute are
		// written as sibling children of the enclosing map, and the attribute is left out when its
		// value is null.
		com.telrator.server.api.ws.resource.PathTypePair res = null;
		com.telrator.common.api.Attribute attr = null;
		writer.writeStartElement(E_RESOURCE, NAMESPACE);

		Iterator iter = resAttribute.keySet().iterator();
		if (iter.hasNext())
			{
			res = (com.telrator.server.api.ws.resource.PathTypePair) iter.next();
			}
		writer.writeElement(E_RESOURCE_PATH, NAMESPACE, res.getPath().toString());

		writer.writeElement(E_RESOURCE_TYPE, NAMESPACE, ConvertApi
		        .convertMetadataTypeToTypeString(res.getType().shortValue()));
		writer.writeEndElement(E_RESOURCE, NAMESPACE);

		attr = (com.telrator.common.api.Attribute) resAttribute.get(res);
		if (attr != null)
			{
			ApiAttributeCoder.writeAttribute(writer, attr);
			}
	    }

	/**
	 * Write the remap attribute list.
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param settings
	 *            The ImportSettings object.
	 * @throws XmlException
	 *             If an error occurs.
	 */
	public static void writeRemapAttributes(XmlWriter writer, ImportSettings settings) throws XmlException
	    {
		
		// Each map in the list becomes one map element holding a resource and its attribute, which
		// is what readImportRemapAttributes reads back.
		writer.writeStartElement(E_REMAP_ATTRIBUTES, NAMESPACE);

		if (settings.getRemapAttributes() != null)
			{
			Iterator i = settings.getRemapAttributesIterator();
			while (i.hasNext())
				{
				HashMap resAttribute = (HashMap) i.next();
				writer.writeStartElement(E_MAP, NAMESPACE);

				writeResourceAttribute(writer, resAttribute);

				writer.writeEndElement(E_MAP, NAMESPACE);
				}
			}
		writer.writeEndElement(E_REMAP_ATTRIBUTES, NAMESPACE);
	    }

	/**
	 * Write a single user map.
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param userMap
	 *            The Hash Map object user map.
	 * @throws XmlException
	 *             If an error occurs.
	 */
	public static void writeUserMap(XmlWriter writer, HashMap userMap) throws XmlException	    
		{
		
	

		// from and to are always written as elements and are left empty when their pair is null.
		// Reading an empty side back gives a DomainUserPair with null names rather than a null key
		// or value.
		DomainUserPair from = null;
		DomainUserPair to = null;
		writer.writeStartElement(E_FROM,NAMESPACE);

		// Only the first key of the map is used, so each map is expected to hold exactly one
		// mapping.
		Iterator iter = userMap.keySet().iterator();
		if (iter.hasNext())
			{
			from = (DomainUserPair) iter.next();
			}
		if (from != null)
			{
			writer.writeElement(E_DOMAIN_NAME, NAMESPACE, from.getDomainName());
			writer.writeElement(E_USER_NAME, NAMESPACE, from.getUserName());
			}
		writer.writeEndElement(E_FROM, NAMESPACE);
		writer.writeStartElement(E_TO , NAMESPACE);
		to = (DomainUserPair) userMap.get(from);

		if (to != null)
			{

			writer.writeElement(E_DOMAIN_NAME, NAMESPACE, to.getDomainName());
			writer.writeElement(E_USER_NAME, NAMESPACE, to.getUserName());
			}
		writer.writeEndElement(E_TO, NAMESPACE);
		}

	/**
	 * Write the rebind users.
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param settings
	 *            The ImportSettings object.
	 * @throws XmlException
	 *             If an error occurs.
	 */
	public static void writeRebindUsers(XmlWriter writer, ImportSettings settings) throws XmlException
	    {
		
		// The wrapper is always written. It holds one map element per user mapping, in list order.
		writer.writeStartElement(E_REBIND_USERS, NAMESPACE);

		if (settings.getRebindUsers() != null)
			{
			Iterator i = settings.getRebindUsersIterator();
			while (i.hasNext())
				{
				HashMap userMap = (HashMap) i.next();
				writer.writeStartElement(E_MAP, NAMESPACE);
				writeUserMap(writer, userMap);

				writer.writeEndElement(E_MAP, NAMESPACE);
				}

			}
        writer.writeEndElement(E_REBIND_USERS, NAMESPACE);
	    }

	/**
	 * Write a resource map
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param resourceMap
	 *            The HashMap resource map
	 * @throws XmlException
	 *             If an error occurs.
	 */
	public static void writeResourceMap(XmlWriter writer, HashMap resourceMap)
	        throws XmlException
	    {
		
		// Expects a one-entry map with a non-null key, because the from side is written without a
		// null test. The to side is left empty when its value is null.
		com.telrator.server.api.ws.resource.PathTypePair from = null;
		com.telrator.server.api.ws.resource.PathTypePair to = null;
		writer.writeStartElement(E_FROM, NAMESPACE);
		Iterator iter = resourceMap.keySet().iterator();
		if (iter.hasNext())
			{
			from = (com.telrator.server.api.ws.resource.PathTypePair) iter.next();
			}
		writer.writeElement(E_RESOURCE_PATH, NAMESPACE, from.getPath().toString());
		writer.writeElement(E_RESOURCE_TYPE, NAMESPACE, ConvertApi
		        .convertMetadataTypeToTypeString(from.getType().shortValue()));
		writer.writeEndElement(E_FROM, NAMESPACE);

		writer.writeStartElement(E_TO, NAMESPACE);
		to = (com.telrator.server.api.ws.resource.PathTypePair) resourceMap.get(from);
		if (to != null)
			{
			writer.writeElement(E_RESOURCE_PATH, NAMESPACE, to.getPath().toString());
			writer.writeElement(E_RESOURCE_TYPE, NAMESPACE, ConvertApi
			        .convertMetadataTypeToTypeString(to.getType().shortValue()));
			}
		writer.writeEndElement(E_TO, NAMESPACE);
	    }

	/**
	 * Write the rebind resources.
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param settings
	 *            The ImportSettings object.
	 * @throws XmlException
	 *             If an error occurs.
	 */
	public static void writeRebindResources(XmlWriter writer, ImportSettings settings) throws XmlException
	    {
		
		// Rebind and relocate resources share this map shape and are both read back by
		// readMapResources.
		writer.writeStartElement(E_REBIND_RESOURCES, NAMESPACE);
		if (settings.getRebindResources() != null)
			{
			Iterator i = settings.getRebindResourcesIterator();
			while (i.hasNext())
				{
				HashMap resourceMap = (HashMap) i.next();
				writer.writeStartElement(E_MAP, NAMESPACE);
				writeResourceMap(writer, resourceMap);
				writer.writeEndElement(E_MAP, NAMESPACE);
				}
			}

        writer.writeEndElement(E_REBIND_RESOURCES, NAMESPACE);
	    }

	/**
	 * Write the relocate resources.
	 * 
	 * @param writer
	 *            The XML writer.
	 * @param settings
	 *            The ImportSettings object.
	 * @throws XmlException
	 *             If an error occurs.
	 */
	public static void writeRelocateResources(XmlWriter writer, ImportSettings settings) throws XmlException
	    {
		
		// Same structure as writeRebindResources, only under the relocateResources element.
		writer.writeStartElement(E_RELOCATE_RESOURCES,NAMESPACE);
		if (settings.getRelocateResources() != null)
			{
			Iterator i = settings.getRelocateResourcesIterator();
			while (i.hasNext())
				{
				HashMap resourceMap = (HashMap) i.next();
				writer.writeStartElement(E_MAP,NAMESPACE);
				writeResourceMap(writer, resourceMap);

				writer.writeEndElement(E_MAP,NAMESPACE);
				}
			}
		writer.writeEndElement(E_RELOCATE_RESOURCES, NAMESPACE);
	    }

	/**
	 * This method serializes a ImportSettings API object to the XML Writer
	 * 
	 * @param writer
	 *            The XML Writer instance of the API object, never <b>null</b>.
	 * @param settings
	 *            The ImportSettings API object instance to be serialized, never <b> null</b>.
	 * @throws XmlException
	 *             If there is an error writing the XML object.
	 */
	public static void writeImportSettings(XmlWriter writer, ImportSettings settings) throws XmlException
	    {
		
		// Sections are written in a fixed order, with options last. readImportSettings accepts any
		// order. Options are written in import mode, so all eleven option bits can appear.
		writer.writeStartElement(E_SETTINGS, NAMESPACE);
		writeExcludeResources(writer, settings);
		writeRelocateResources(writer, settings);
		writeRebindResources(writer, settings);
		writeRebindUsers(writer, settings);
		writeRemapAttributes(writer, settings);
		writeArchiveOptions(writer, settings.getImportOptions(),ArchiveApiConstants.MODE_IMPORT);
				
		writer.writeEndElement(E_SETTINGS, NAMESPACE);
	    }

	/**
	 * Writes the archive contents with no null checks, so every collection on contents is expected
	 * to be non-null. Resources appear as entry elements rather than resource elements, users go
	 * through writeUsers, and server attributes and export options are plain name lists with no
	 * all flag.
	 */
	public static void writeArchiveContents(XmlWriter writer,
	        com.telrator.server.api.core.archive.ArchiveContents contents) throws XmlException
	    {
		
		writer.writeStartElement(E_CONTENTS, NAMESPACE);

		writer.writeStartElement(E_SETTINGS_RESOURCES, NAMESPACE);
		Iterator i = contents.getResources().iterator();
		while (i.hasNext())
			{
			writer.writeStartElement(E_ENTRY, NAMESPACE);
			PathTypePair res = (com.telrator.server.api.ws.resource.PathTypePair) i.next();
			writer.writeElement(E_RESOURCE_PATH, NAMESPACE, res.getPath().toString());
			writer.writeElement(E_RESOURCE_TYPE, NAMESPACE, ConvertApi
			        .convertMetadataTypeToTypeString(res.getType().shortValue()));
			writer.writeEndElement(E_ENTRY, NAMESPACE);
			}
		writer.writeEndElement(E_SETTINGS_RESOURCES, NAMESPACE);
		writeUsers(writer, contents.getArchiveUsers());

		writer.writeStartElement(E_SETTINGS_SERVER_ATTRIBUTES, NAMESPACE);
		Iterator i1 = contents.getServerAttributes().iterator();
		while (i1.hasNext())
			{
			String name = (String) i1.next();
			writer.writeElement(E_NAME, NAMESPACE, name);
			
			
			}
		
		
		writer.writeEndElement(E_SETTINGS_SERVER_ATTRIBUTES, NAMESPACE);

		writer.writeStartElement(E_SETTINGS_EXPORT_OPTIONS, NAMESPACE);
		// Export options here are already a collection of option names, so no bit decoding takes
		// place, unlike in writeArchiveOptions.
		Iterator i2 = contents.getExportOptions().iterator();
		while (i2.hasNext())
			{
			String name = (String) i2.next();
			writer.writeElement(E_NAME, NAMESPACE, name);
			}
		writer.writeEndElement(E_SETTINGS_EXPORT_OPTIONS, NAMESPACE);
		writer.writeEndElement(E_CONTENTS, NAMESPACE);
	    }
	}
