/*
 * Turns archive export and import requests into the string-keyed option map that the archive layer
 * reads. Along the way it checks the caller's permissions and validates every path, domain, user,
 * group and attribute it names against the repository connection. Export decodes an option
 * bitmask, fills the map and returns the resource entries to archive. Import decodes a similar
 * bitmask, checks it against what the archive recorded through ArchiveApi.fetchInfo, and then
 * applies exclude, user-rebind, relocate, rebind and attribute-remap hints to that archive. The
 * validate methods are shared by both paths and throw an ApiException when a named item cannot be
 * found, or for attributes when the name is not on a fixed list; the caller owns the map and sees
 * it partly filled if a check throws midway.
 */
package com.telrator.server.api.core.archive;

import com.telrator.cdms.webapi.support.WResourceEntry;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.server.api.ws.resource.PathTypePair;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.User;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.permissions.ArchivePermissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static, so the class is used without instances, and its two static fields are
 * shared by every call.
 */
public class ArchiveAdapter implements ArchiveApiConstants {

    /**
     * Fetched once when the class loads. In both conversions every permission check runs before
     * the map is first written.
     */
    static AuthorizationManager authorizationManager = AuthorizationManager.Provider.getInstance();
    /**
     * Registered under ArchiveApi rather than this class, so its output appears under that class's
     * name. Here it is used only for the debug warning about recommended rebindings that the
     * import request did not cover.
     */
    static Logger logger = Logger.getLogger(ArchiveApi.class);

    /**
     * convert the given ExportSettings to the parameters used
     * by the project indicated
     * @param tcontext the context for this transaction
     * @param settings the settings of the project to backup/export
     * @param mapsettings the map that receives the converted settings
     * @return the resource entries to export, or null if no resources were given
     */
    public static WResourceEntry[] convertExportSettingsToMapSettings(
            TransactionContext tcontext, ExportSettings settings,
            Map mapsettings) {
        // ArchiveOperations is needed for any export. The narrower permissions for jars, security
        // and source info are checked after the bitmask is decoded, and each only when its bit is
        // set.
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        // make sure caller is ready to modify archive info
        authorizationManager.verifyPermission(
                repoConn, ArchivePermissions.ArchiveOperations);

        // Stays null when the settings carry no resources, and that null is what the method then
        // returns.
        WResourceEntry[] entries = null;

        // include options, one bit per option
        int exportOptions = settings.getExportOptions();

        // Worked example: exportOptions 0x15 (1 + 4 + 0x10) sets includeCaching, includeAccess and
        // includeDependency and clears the other four. The only permission checked beyond
        // ArchiveOperations is then IncludeSecurity. Bits above 0x40 are not read during export.
        Boolean includeCaching = ((exportOptions
                & 1) != 0);
        Boolean includeSourceinfo = ((exportOptions
                & 2) != 0);
        Boolean includeAccess = ((exportOptions
                & 4) != 0);
        Boolean includeJars = ((exportOptions
                & 8) != 0);
        Boolean includeDependency = ((exportOptions
                & 0x10) != 0);
        Boolean includeStatistics = ((exportOptions
                & 0x20) != 0);
        Boolean includeRequiredUsers = ((exportOptions
                & 0x40) != 0);

        // Each of these checks is skipped when its bit is clear, so a request that asks for none
        // of the three needs only ArchiveOperations.
        if (includeJars) {
            authorizationManager.verifyPermission(
                    repoConn, ArchivePermissions.IncludeCustomJars);
        }
        if (includeAccess) {
            authorizationManager.verifyPermission(
                    repoConn, ArchivePermissions.IncludeSecurity);
        }
        if (includeSourceinfo) {
            authorizationManager.verifyPermission(
                    repoConn, ArchivePermissions.IncludeSourceInfo);
        }

        try {
            // archive options
            mapsettings.put("packageName", settings.name);
            mapsettings.put("packageDescription", settings.description);

            // Types 1, 2 and 3 become BACKUP, ROOT and FRAGMENT. Any other value leaves
            // "archiveType" out of the map instead of failing.
            switch (settings.type) {
            case 1:
                mapsettings.put("archiveType", "BACKUP");
                break;
            case 2:
                mapsettings.put("archiveType", "ROOT");
                break;
            case 3:
                mapsettings.put("archiveType", "FRAGMENT");
                break;
            }

            // All seven decoded flags are written whether true or false. Bit 0x1 goes under the
            // key "noCaching".
            mapsettings.put("includeSecurity", includeAccess);
            mapsettings.put("noCaching", includeCaching);
            mapsettings.put("includePhysicalSourceInfo", includeSourceinfo);
            mapsettings.put("includeCustomJars", includeJars);
            mapsettings.put("includeDependencies", includeDependency);
            mapsettings.put("includeStatistics", includeStatistics);
            mapsettings.put("includeRequiredUsers", includeRequiredUsers);

            ArchiveResources archiveResources = settings.getResources();
            // be sure to validate each path supplied by the user for export
            // they must exist in the hierarchy
            if (archiveResources != null) {
                // An "all" selection ignores any listed resources and exports the root "/" with
                // its children. Nothing is validated in that case.
                if (archiveResources.isAll()) {
                    // root with all children
                    entries = new WResourceEntry[1];
                    entries[0] = new WResourceEntry(-1, "/", true);
                } else {
                    // walk the resources and add each resource to the entries,
                    // of course, we need to validate the path first.
                    int size = 0;
                    // The array is sized by a first full pass over the iterator, so
                    // getResourceIterator must yield the same resources on both passes. For three
                    // listed resources the array has length 3 and i runs from 0 to 2.
                    Iterator itr = archiveResources.getResourceIterator();
                    while (itr.hasNext()) {
                        size++;
                        itr.next();
                    }
                    entries = new WResourceEntry[size];
                    int i = 0;
                    for (Iterator it = archiveResources.getResourceIterator();
                            it.hasNext();) {
                        // Every item must be an ExportResource, or the cast fails. Its type is
                        // narrowed to a short to build the PathTypePair.
                        ExportResource res = (ExportResource) it.next();
                        // ensure path is valid
                        validatePath(
                                new PathTypePair(
                                        res.getPath(),
                                        new Short((short)res.getType())),
                                repoConn);
                        // validatePath throws before this entry is stored, so one unknown path
                        // aborts the whole conversion and the partly filled array is never
                        // returned.
                        String r = res.getPath().toString();
                        // Whether children are included comes from each resource, unlike the "all"
                        // case where it is always true.
                        entries[i] = new WResourceEntry(
                                -1,r,res.isIncludeChildren());
                        i++;
                    }
                }
            }

            // users and groups are collected as flat lists of
            // domain name / user or group name pairs
            List<String> includeUser = new ArrayList<String>();
            // Each list is flat, with two strings per member. Two users of domain "d1" read
            // ["d1","u1","d1","u2"], so consumers must read the list in pairs.
            List<String> includeGroup = new ArrayList<String>();
            // handling of the domain list - if it is "All" then
            // add every domain, otherwise validate and add each listed one
            Set<String> includeDomain = new HashSet<String>();
            // Everything under users is optional. A null ArchiveUsers leaves all three collections
            // empty, so none of the include keys below is written.
            ArchiveUsers archiveUsers = settings.getUsers();
            if (archiveUsers != null) {
                // users of domains already included as a whole are skipped below
                boolean includeUsers = archiveUsers.isAll();
                // "includeUsers" is written only when true; otherwise the key is absent rather
                // than false.
                if (includeUsers)
                    mapsettings.put("includeUsers", true);

                ArchiveDomainList archiveDomains = archiveUsers.getDomains();
                if (archiveDomains != null) {
                    // An "all" domain list copies every domain name the repository returns, with
                    // no further check because the names come from the repository itself.
                    if (archiveDomains.isAll()) {
                        List domains = repoConn.getDomains();
                        for (int i=0; i<domains.size(); i++) {
                            Domain domain = (Domain) domains.get(i);
                            includeDomain.add(domain.getName());
                        }
                    } else {
                        Iterator itr = archiveDomains.getDomainNameIterator();
                        while (itr.hasNext()) {
                            String domainName = (String) itr.next();
                            // Each listed domain must exist, or NotFound is thrown carrying its
                            // name. The set drops a domain listed twice.
                            Domain domain = repoConn.getDomain(domainName);
                            if (domain == null) {
                                throw new ApiException("NotFound",
                                        9905004,
                                        new Object[] {domainName});
                            }
                            includeDomain.add(domainName);
                        }
                    }
                }

                ArchiveDomainUserList users = archiveUsers.getUsers();
                if (users != null) {
                    Iterator itr = users.getDomainUserIterator();
                    while (itr.hasNext()) {
                        ArchiveNamedUserList archiveNamedUser = (ArchiveNamedUserList) itr.next();
                        String domainName = archiveNamedUser.getName();
                        // A domain named under users must exist even if it was already included as
                        // a whole.
                        Domain domain = repoConn.getDomain(domainName);
                        if (domain == null) {
                            throw new ApiException("NotFound",
                                    9905004,
                                    new Object[] {domainName});
                        }
                        // Domains already included whole are skipped, so their users are not
                        // listed a second time. With "d1" in includeDomain, any user entry for d1
                        // adds nothing.
                        if (!includeDomain.contains(domainName)) {
                            if (archiveNamedUser.isAll()) {
                                // "All" takes every current user of the domain, so no per-user
                                // validation is needed.
                                List myUsers = domain.getUsers();
                                for (int i=0; i<myUsers.size(); i++) {
                                    User user = (User) myUsers.get(i);
                                    includeUser.add(domainName);
                                    includeUser.add(user.getName());
                                }
                            } else {
                                Iterator it = archiveNamedUser.getUserNames();
                                while (it.hasNext()) {
                                    String userName = (String) it.next();   
                                    // An unknown user name throws NotFound and aborts the
                                    // conversion.
                                    validateUser(domain,userName);
                                    includeUser.add(domainName);
                                    includeUser.add(userName);
                                }
                            }
                        }
                    }
                }

                ArchiveDomainGroupList groups = archiveUsers.getGroups();
                if (groups != null) {
                    Iterator itr = groups.getDomainGroupIterator();
                    while (itr.hasNext()) {
                        ArchiveNamedGroupList archiveNamedGroup = (ArchiveNamedGroupList) itr.next();
                        String domainName = archiveNamedGroup.getName();
                        // Group entries get the same domain check and the same whole-domain skip
                        // as user entries.
                        Domain domain = repoConn.getDomain(domainName);
                        if (domain == null) {
                            throw new ApiException("NotFound",
                                    9905004,
                                    new Object[] {domainName});
                        }
                        if (!includeDomain.contains(domainName)) {
                            if (archiveNamedGroup.isAll()) {
                                List myGroups = domain.getGroups();
                                for (int i=0; i<myGroups.size(); i++) {
                                    Group group = (Group) myGroups.get(i);
                                    includeGroup.add(domainName);
                                    includeGroup.add(group.getName());
                                }
                            } else {
                                Iterator it = archiveNamedGroup.getGroupNames();
                                while (it.hasNext()) {
                                    // Each group entry is an ArchiveNamedUserList: its name is the
                                    // group and its user names are members to include. Naming
                                    // group g1 with user u1 in d1 adds ["d1","g1"] to includeGroup
                                    // and ["d1","u1"] to includeUser, after both are validated.
                                    ArchiveNamedUserList archiveNamedUser
                                            = (ArchiveNamedUserList) it.next();
                                    String groupName = archiveNamedUser.getName();
                                    validateGroup(domain,groupName);
                                    includeGroup.add(domainName);
                                    includeGroup.add(groupName);
                                    Iterator itt = archiveNamedUser.getUserNames();
                                    while (itt.hasNext()) {
                                        String userName = (String) itt.next();
                                        validateUser(domain, userName);
                                        includeUser.add(domainName);
                                        includeUser.add(userName);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // hand the validated domains, groups and users to the settings
            if (includeDomain != null && !includeDomain.isEmpty()) {
                // Each key is written only when something was collected, so an empty selection
                // leaves the key absent.
                mapsettings.put("includeDomain", includeDomain);
            }
            if (includeGroup != null && !includeGroup.isEmpty()) {
                mapsettings.put("includeGroup", includeGroup);
            }
            if (includeUser != null && !includeUser.isEmpty()) {
                // The flat user list is stored under "includeSpecificUser".
                mapsettings.put("includeSpecificUser", includeUser);
            }
            // import hints
            ImportHints importHints = settings.getImportHints();
            // When hints are present, the three keys "rebindPaths", "rebindUsers" and
            // "remapAttributes" are all written, even if their lists are empty. Every path,
            // domain, user and attribute name is validated first.
            if (importHints != null) {
                List<List> rebindables = new ArrayList<List>();
                Iterator itr = importHints.getRebindResourcesIterator();
                while (itr.hasNext()) {
                    PathTypePair pair = (PathTypePair) itr.next();
                    // make sure path is valid
                    validatePath(pair, repoConn);
                    List<String> entry = new ArrayList<String>(2);
                    entry.add(pair.getPath().toString());
                    // The type is stored as the Short's decimal text, so type 5 becomes "5" rather
                    // than the type name that ConvertApi produces.
                    entry.add(pair.getType().toString());
                    rebindables.add(entry);
                }
                if (rebindables != null)
                    mapsettings.put("rebindPaths", rebindables);

                List<List> rebindUsers = new ArrayList<List>();
                itr = importHints.getRebindUsersIterator();
                while (itr.hasNext()) {
                    ArchiveNamedUserList userList = (ArchiveNamedUserList) itr.next();
                    String domainName = userList.getName();
                    // The domain must exist before either branch runs, so an unknown domain fails
                    // even when no user names follow.
                    validateDomain(domainName, repoConn);
                    Boolean isAll = userList.isAll();
                    if (isAll) {
                        Domain domain = repoConn.getDomain(domainName);
                        if (domain == null) {
                            throw new ApiException("NotFound",
                                    9905004,
                                    new Object[] {domainName});
                        }
                        // "All" expands to one [domain, user] entry for each current user of the
                        // domain.
                        List includeUsers = domain.getUsers();
                        for (int i=0; i<includeUsers.size(); i++) {
                            User user = (User) includeUsers.get(i);
                            String userName = user.getName();
                            List<String> entry = new ArrayList<String>(2);
                            entry.add(domainName);
                            entry.add(userName);
                            rebindUsers.add(entry);
                        }
                    } else {
                        for (Iterator it = userList.getUserNames();
                                it.hasNext();) {
                            String userName = (String) it.next();
                            // Each named user is checked inside its domain, and an unknown one
                            // throws NotFound.
                            validateUser(
                                    repoConn.getDomain(domainName), userName);
                            List<String> entry = new ArrayList<String>(2);
                            entry.add(domainName);
                            entry.add(userName);
                            rebindUsers.add(entry);
                        }
                    }
                }
                if (rebindUsers != null)
                    mapsettings.put("rebindUsers", rebindUsers);

                List<List> remapAttributes = new ArrayList<List>();
                itr = importHints.getRemapAttributesIterator();
                while (itr.hasNext()) {
                    ResourceAttributeNames attributes
                            = (ResourceAttributeNames) itr.next();
                    String pathString = attributes.getPath().toString();
                    // As with rebind paths, the type is kept as decimal text of the short value.
                    String typeString = String.valueOf(attributes.getType());
                    PathTypePair pair = new PathTypePair(
                            attributes.getPath(),
                            new Short(attributes.getType()));
                    validatePath(pair, repoConn);
                    for (Iterator it = attributes.getAttributeNameIterator();
                            it.hasNext();) {
                        String attrName = (String) it.next();
                        // Only the name is checked against the fixed list; validateAttribute does
                        // not examine the empty value.
                        validateAttribute(new Attribute(attrName, ""));
                        // Each entry is [path, type, attribute name], one per attribute, so two
                        // names on one path give two entries.
                        List<String> entry = new ArrayList<String>(3);
                        entry.add(pathString);
                        entry.add(typeString);
                        entry.add(attrName);
                        remapAttributes.add(entry);
                    }
                }
                if (remapAttributes != null)
                    mapsettings.put("remapAttributes", remapAttributes);
            }

            // Export Settings
            ExportServerAttributes serverAttributes
                    = settings.getServerAttributes();
            if (serverAttributes != null) {
                // Written as true whenever a server attribute selection is present, even if it
                // lists no names.
                mapsettings.put("includeSettings", true);
                AttributeList serverAttrList = new AttributeList();
                // Set values and defaults are read separately from NewConfig. Both lists feed the
                // "all" case and the per-name lookup.
                AttributeList attrList = NewConfig.getAllSetAttributes();
                AttributeList defaultAttrs = NewConfig.getAllDefaultAttributes();
                if (serverAttributes.isAll()) {
                    // Set values are added first and defaults after them, so a name present in
                    // both lists is added once from each.
                    serverAttrList.addAll(attrList);
                    serverAttrList.addAll(defaultAttrs);
                } else {
                    // validate each attribute by scanning the list of attributes
                    Boolean found = false;
                    for (Iterator itr
                            = serverAttributes.getAttributeIterator();
                            itr.hasNext();) {
                        String attrName = (String)itr.next();
                        found = false;
                        // Set attributes are searched first and defaults only on a miss, and the
                        // first name match wins. If "x" has a set value and a default, the entry
                        // with the set value is added.
                        for (int i=0; i < attrList.size(); i++) {
                            Attribute attr = (Attribute) attrList.get(i);
                            if (attr.getName().equals(attrName)) {
                                serverAttrList.add(attr);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            for (int j=0; j < defaultAttrs.size(); j++) {
                                Attribute attr = (Attribute) defaultAttrs.get(j);
                                if (attr.getName().equals(attrName)) {
                                    serverAttrList.add(attr);
                                    found = true;
                                    break;
                                }
                            }
                        }
                        // A name found in neither list throws IllegalArgument with that name and
                        // aborts the whole export conversion.
                        if (!found) {
                            // throw error, attribute not found
                            throw new ApiException("IllegalArgument",
                                    9902125,
                                    new Object[] {attrName});
                        }
                    }
                }
                mapsettings.put("serverAttributes", serverAttrList);
            }
        } catch (ApiException ae) {
            throw ae;
        }
        // Null unless resources were given; otherwise either the single root entry or one entry
        // per validated resource, in iterator order.
        return entries;
    }

    /**
     * Convert the import time settings to the settings map and apply
     * the import hints to the archive.
     * 
     * @param tcontext the context for this transaction
     * @param archiveId the ID of the archive to restore from
     * @param settings the settings set in the context of a restore operation
     * @param mapsettings the map that receives the converted settings
     */
    public static void convertImportSettingsToMapSettings(
            TransactionContext tcontext,
            int archiveId,
            ImportSettings settings,
            Map mapsettings) {
        // Import needs the same base permission as export. The narrower checks below follow the
        // same bits.
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        tcontext.getSession();
        // make sure caller is ready to modify archive info
        authorizationManager.verifyPermission(
                repoConn, ArchivePermissions.ArchiveOperations);

        // include options, one bit per option
        int importOptions = settings.getImportOptions();

        // The bit layout matches export, plus 0x80 for users. For example, importOptions 0x84
        // (0x80 + 4) asks for users and security and requires IncludeSecurity beyond
        // ArchiveOperations.
        Boolean includeAccess = ((importOptions
                & 4) != 0);
        Boolean includeCaching = ((importOptions
                & 1) != 0);
        Boolean includeDataSourceInfo = ((importOptions
                & 2) != 0);
        Boolean includeCustomJars = ((importOptions
                & 8) != 0);
        Boolean includeStatistics = ((importOptions
                & 0x20) != 0);
        Boolean includeRequiredUsers = ((importOptions
                & 0x40) != 0);
        Boolean includeDependency = ((importOptions
                & 0x10) != 0);
        Boolean includeUsers = ((importOptions
                & 0x80) != 0);

        if (includeCustomJars) {
            authorizationManager.verifyPermission(
                    repoConn, ArchivePermissions.IncludeCustomJars);
        }
        if (includeAccess) {
            authorizationManager.verifyPermission(
                    repoConn, ArchivePermissions.IncludeSecurity);
        }
        if (includeDataSourceInfo) {
            authorizationManager.verifyPermission(
                    repoConn, ArchivePermissions.IncludeSourceInfo);
        }
        try {
            // gather the arguments
            mapsettings.put("includeSecurity", new Boolean(includeAccess));
            mapsettings.put("noCaching", new Boolean(includeCaching));
            mapsettings.put("includeCustomJars", new Boolean(includeCustomJars));
            mapsettings.put("includePhysicalSourceInfo",
                    new Boolean(includeDataSourceInfo));
            mapsettings.put("includeStatistics",
                    new Boolean(includeStatistics));
            mapsettings.put("includeRequiredUsers",
                    new Boolean(includeRequiredUsers));
            mapsettings.put("includeDependencies",
                    new Boolean(includeDependency));
            // Unlike export, "includeUsers" is always written here, set to the decoded bit whether
            // it is true or false.
            mapsettings.put("includeUsers", includeUsers);

            // ok let's look at the archive to restore from
            // if any requested option is not present in the archive, then we
            // throw an error naming that option
            Map info = ArchiveApi.fetchInfo(archiveId);

            // A requested option fails only when the archive recorded it as a Boolean false. A
            // missing key or a non-Boolean value lets it through, and options not requested are
            // never checked. For example, with includeAccess true and "includeSecurity" recorded
            // as false, NotFound is thrown naming INCLUDE_SECURITY. The users bit 0x80 has no such
            // check.
            Object obj = info.get("includeSecurity");
            if (includeAccess
                    && obj != null && obj instanceof Boolean
                    && ! ((Boolean)obj).booleanValue()) {
                throw new ApiException("NotFound",
                        9902127,
                        new Object[] {"INCLUDE_SECURITY"});
            }
            obj = info.get("noCaching");
            if (includeCaching
                    && obj != null && obj instanceof Boolean
                    && ! ((Boolean) obj).booleanValue()) {
                throw new ApiException("NotFound",
                        9902127,
                        new Object[] {"INCLUDE_CACHING"});
            }
            obj = info.get("includeCustomJars");
            if (includeCustomJars
                    && obj != null && obj instanceof Boolean
                    && ! ((Boolean) obj).booleanValue()) {
                throw new ApiException("NotFound",
                        9902127,
                        new Object[] {"INCLUDE_CUSTOM_JAVA_JARS"});
            }
            obj = info.get("includePhysicalSourceInfo");
            if (includeDataSourceInfo
                    && obj != null && obj instanceof Boolean
                    && ! ((Boolean) obj).booleanValue()) {
                throw new ApiException("NotFound",
                        9902127,
                        new Object[] {"INCLUDE_PHYSICAL_SOURCE_INFO"});
            }
            obj = info.get("includeStatistics");
            if (includeStatistics
                    && obj != null && obj instanceof Boolean
                    && ! ((Boolean) obj).booleanValue()) {
                throw new ApiException("NotFound",
                        9902127,
                        new Object[] {"INCLUDE_STATISTICS"});
            }
            obj = info.get("includeRequiredUsers");
            if (includeRequiredUsers
                    && obj != null && obj instanceof Boolean
                    && ! ((Boolean) obj).booleanValue()) {
                throw new ApiException("NotFound",
                        9902127,
                        new Object[] {"INCLUDE_REQUIRED_USERS"});
            }
            obj = info.get("includeDependencies");
            if (includeDependency
                    && obj != null && obj instanceof Boolean
                    && ! ((Boolean) obj).booleanValue()) {
                throw new ApiException("NotFound",
                        9902127,
                        new Object[] {"INCLUDE_DEPENDENCY"});
            }
            List<Map> rebindResources = settings.getRebindResources();
            // let's take a look at any rebind hints for this archive
            // and see if they were not included in the set of rebindings
            // listed in the import settings. If they were not supplied in the
            // import settings, then log a message and proceed.
            if (info.get("rebindPaths") != null) {
                // Each recommended entry is a list whose first element is the path; its type
                // element is not read here.
                List rebindables = (List) info.get("rebindPaths");
                for (int i=0; i<rebindables.size(); i++) {
                    List entry = (List) rebindables.get(i);
                    String path = (String)entry.get(0);
                    boolean found = false;
                    if (rebindResources != null) {
                        for (int j=0; j<rebindResources.size(); j++) {
                            Map map = (Map)rebindResources.get(j);
                            PathTypePair from = null;
                            // Each rebind map is read by taking the last key from its key set,
                            // which expects one entry per map. With more keys, the one used
                            // depends on the map's iteration order.
                            for (Iterator itr = map.keySet().iterator();
                                    itr.hasNext();) {
                                from = (PathTypePair) itr.next();
                            }
                            // Only paths are compared, so a rebind of the same path with a
                            // different type still counts as covering the recommendation.
                            if (from != null && from.getPath().equals(new Path(path))) {
                                found = true;
                                break;
                            }
                        }
                    }
                    // An uncovered recommendation is only logged at debug level, and the import
                    // goes on.
                    if (!found && logger.isDebug())
                        logger.debug("WARNING: Did not rebind recommended rebinding of:"
                                +path);
                }
            }

            // collect the import hints given in the import settings
            List<String[]> excludes = new ArrayList<String[]>();
            List<String[]> reusers = new ArrayList<String[]>();
            List<String[]> rebinds = new ArrayList<String[]>();
            List<String[]> relocates = new ArrayList<String[]>();
            List<String[]> changes = new ArrayList<String[]>();
            List<PathTypePair> excludeResources = settings.getExcludeResources();
            if (excludeResources != null) {
                for (int j=0; j<excludeResources.size(); j++) {
                    PathTypePair pair = excludeResources.get(j);
                    if (pair != null) {
                        // make sure path is valid
                        validatePath(pair, repoConn);
                        String path = pair.getPath().toString();
                        short type = pair.getType();
                        // Unlike export hints, the type here is turned into its type string by
                        // ConvertApi.
                        String typeString = ConvertApi.convertMetadataTypeToTypeString(type);
                        excludes.add(new String[] {path, typeString});
                    }
                }
            }
            List<Map> rebindUsers = settings.getRebindUsers();
            if (rebindUsers != null) {
                for (int j=0; j<rebindUsers.size(); j++) {
                    Map map = rebindUsers.get(j);
                    DomainUserPair fromPair = null;
                    DomainUserPair toPair = null;
                    for (Iterator itr = map.keySet().iterator(); itr.hasNext();) {
                        // The last key is taken as the source user, following the same
                        // one-entry-per-map reading used for resources.
                        fromPair = (DomainUserPair) itr.next();
                    }
                    validateDomainUserPair(fromPair, repoConn);
                    toPair = (DomainUserPair) map.get(fromPair);
                    if (toPair != null) {
                        validateDomainUserPair(toPair, repoConn);
                        reusers.add(new String[] {fromPair.getDomainName(),
                                fromPair.getUserName(), toPair.getDomainName(),
                                toPair.getUserName()});
                    }
                }
            }
            if (rebindResources != null) {
                for (int j=0; j<rebindResources.size(); j++) {
                    Map map = rebindResources.get(j);
                    PathTypePair from = null;
                    PathTypePair to = null;
                    String newPath = null;
                    String oldPath = null;
                    for (Iterator itr = map.keySet().iterator(); itr.hasNext();) {
                        from = (PathTypePair) itr.next();
                    }
                    to = (PathTypePair) map.get(from);
                    // A missing source or target leaves null in that slot of the [old, new] pair
                    // later passed to ArchiveApi.rebind. Any path that is present must exist.
                    if (from != null) {
                        oldPath = from.getPath().toString();
                        validatePath(from, repoConn);
                    }
                    if (to != null) {
                        newPath = to.getPath().toString();
                        validatePath(to, repoConn);
                    }
                    rebinds.add(new String[] {oldPath, newPath});
                }
            }
            List<Map> relocateResources = settings.getRelocateResources();
            if (relocateResources != null) {
                for (int j=0; j<relocateResources.size(); j++) {
                    Map map = relocateResources.get(j);
                    PathTypePair from = null;
                    String newPath = null;
                    String oldPath = null;
                    for (Iterator itr = map.keySet().iterator(); itr.hasNext();) {
                        from = (PathTypePair) itr.next();
                    }
                    // Relocations are read and validated the same way as rebinds and produce the
                    // same [old, new] pairs.
                    PathTypePair to = (PathTypePair) map.get(from);
                    if (from != null) {
                        oldPath = from.getPath().toString();
                        validatePath(from, repoConn);
                    }
                    if (to != null) {
                        newPath = to.getPath().toString();
                        validatePath(to, repoConn);
                    }
                    relocates.add(new String[] {oldPath, newPath});
                }
            }
            List<Map> recordStoreEntries = settings.getRemapAttributes();
            if (recordStoreEntries != null) {
                for (int j=0; j<recordStoreEntries.size(); j++) {
                    Map map = recordStoreEntries.get(j);
                    PathTypePair pair = null;
                    String path = null;
                    String typeString = null;
                    String attrName = null;
                    String attrValue = null;
                    for (Iterator itr = map.keySet().iterator(); itr.hasNext();) {
                        pair = (PathTypePair) itr.next();
                    }
                    // The path is validated before the attribute, so an unknown path is reported
                    // even when the attribute name is also bad.
                    validatePath(pair, repoConn);
                    Attribute attr = (Attribute) map.get(pair);
                    if (attr != null) {
                        // make sure attribute is valid
                        validateAttribute(attr);
                    }
                    if (pair != null) {
                        path = pair.getPath().toString();
                        Short type = pair.getType();
                        typeString = ConvertApi.convertMetadataTypeToTypeString(type);
                    }
                    if (attr != null) {
                        attrName = attr.getName();
                        // The value is cast to String, so an attribute holding any other value
                        // type fails with a ClassCastException.
                        attrValue = (String) attr.getValue();
                    }
                    // Each change is [path, typeString, name, value], the same order as the
                    // arguments later passed to ArchiveApi.mapAttribute.
                    changes.add(new String[] {path, typeString, attrName, attrValue});
                }
            }

            // now apply the collected hints to the archive

            // excludes
            if (excludes != null) {
                // Hints are applied in this order: excludes, user rebinds, relocates, rebinds,
                // then remaps. Relocates run before rebinds even though they were collected after
                // them.
                for (int i=0; i<excludes.size(); i++) {
                    String[] r = (String[])excludes.get(i);
                    ArchiveApi.exclude(archiveId, r[0], r[1]);
                }
            }
            // reusers
            if (reusers != null) {
                for (int i=0; i<reusers.size(); i++) {
                    String[] r = (String[])reusers.get(i);
                    // The four strings are passed in the order they were collected: source domain
                    // and user, then target domain and user.
                    ArchiveApi.reuser(archiveId,r[0],r[1],r[2],r[3]);
                }
            }
            // relocates
            if (relocates != null) {
                for (int i=0; i<relocates.size(); i++) {
                    String[] r = (String[])relocates.get(i);
                    ArchiveApi.relocate(archiveId, r[0], r[1]);
                }
            }
            // rebinds
            if (rebinds != null) {
                for (int i=0; i<rebinds.size(); i++) {
                    String[] r = (String[])rebinds.get(i);
                    ArchiveApi.rebind(archiveId, r[0], r[1]);
                }
            }
            // remaps
            if (changes != null) {
                for (int i=0; i<changes.size(); i++) {
                    String[] r = (String[])changes.get(i);
                    ArchiveApi.mapAttribute(archiveId, r[0], r[1], r[2], r[3]);
                }
            }
        } catch (ApiException ae) {
            throw ae;
        }
    }

    /**
     * Dereferences domain, so callers must pass a domain that exists. An unknown user throws
     * NotFound carrying the user name, the domain name and "None.".
     */
    public static void validateUser(Domain domain, String userName)
    throws ApiException {
        User user = domain.getUser(userName);
        if (user == null) {
            throw new ApiException("NotFound",
                    9905017,
                    new Object[] {userName,domain.getName(),"None."});
        }
    }

    /**
     * Same rule as validateUser but for groups: NotFound carries the group name, the domain name
     * and "None.".
     */
    public static void validateGroup(Domain domain, String groupName)
    throws ApiException {
        Group group = domain.getGroup(groupName);
        if (group == null) {
            throw new ApiException("NotFound",
                    9905016,
                    new Object[] {groupName,domain.getName(),"None."});
        }
    }

    /**
     * Throws NotFound with the name when the repository returns no domain for it.
     */
    public static void validateDomain(String domainName,
            RepositoryConnection repoConn)
    throws ApiException {
        Domain domain = repoConn.getDomain(domainName);
        if (domain == null) {
            throw new ApiException("NotFound",
                    9905004,
                    new Object[] {domainName});
        }
    }

    /**
     * Looks the resource up by path and numeric type, passing the third argument 1 as it stands. A
     * null result throws IllegalArgument carrying the path and the type string from ConvertApi.
     */
    public static void validatePath(PathTypePair pair, RepositoryConnection repoConn)
    throws ApiException {
        Resource res = repoConn.getResource(
                pair.getPath(), pair.getType().shortValue(),
                1);
        if (res == null) {
            throw new ApiException("IllegalArgument",
                    9902120,
                    new Object[] {pair.getPath(),
                    ConvertApi.convertMetadataTypeToTypeString(pair.getType().shortValue())});
        }
    }

    /**
     * The domain is checked first, so the lookup handed to validateUser is never null. Either
     * failure throws its own NotFound.
     */
    public static void validateDomainUserPair(DomainUserPair pair,
            RepositoryConnection repoConn)
    throws ApiException {
        String domainName = pair.getDomainName();
        validateDomain(domainName, repoConn);
        Domain domain = repoConn.getDomain(domainName);
        validateUser(domain, pair.getUserName());
    }

    /**
     * Accepts exactly five names: host, port, database, user and password. The match is
     * case-sensitive and the value is ignored, so "Host" is rejected with IllegalArgument naming
     * it.
     */
    public static void validateAttribute(Attribute attribute)
    throws ApiException {
        Boolean found = false;
        String attrName = attribute.getName();
        if (attrName.equals("host")
                || attrName.equals("port")
                || attrName.equals("database")
                || attrName.equals("user")
                || attrName.equals("password")) {
            found = true;
        }
        if (!found) {
            throw new ApiException("IllegalArgument",
                    9902125,
                    new Object[] {attrName});
        }
    }
}
