/*
 * Manages authentication domains through one shared instance: a registry of domain types told
 * apart by category (1 composite, 2 dynamic, 3 LDAP) and a cache of ExternalDomain objects keyed
 * by domain id. init() must run first; it registers the instance with DomainManager.Provider,
 * fills the registry, then builds an ExternalDomain for each stored category-3 domain. Public
 * methods change users, groups, memberships, passwords and domain attributes on repository objects
 * reached through the caller's RepositoryConnection. The synchronize methods reconcile category-3
 * domains with the group and user names their ExternalDomain reports, and unexpected failures come
 * back wrapped in CompositeSecurityException with an operation-specific code.
 */
package com.telrator.server.security;

import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.EncryptedString;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.api.core.DomainMemberReference;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.User;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.session.SessionTlv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every method works on the static maps below rather than on instance fields, so the single
 * instance from getInstance and any static code share the same registry and cache. Methods take
 * their RepositoryConnection from the caller; the only connection opened here is the read-only one
 * in loadExternalDomains.
 */
public final class DefaultDomainManager implements DomainManager {

    /**
     * Registered under the DomainManager interface rather than this class. Nearly every debug
     * message here is built only after isDebug() returns true, which keeps the string
     * concatenation out of normal runs.
     */
    private static Logger logger = Logger.getLogger(DomainManager.class);
    /**
     * Assigned lazily by getInstance under the class monitor; init() calls getInstance before it
     * uses this field, so it is non-null during registerDomainTypes and loadExternalDomains.
     */
    private static DefaultDomainManager manager;
    /**
     * Guards init(): it is set to true before any work is done, so a second call returns at once
     * even if the first stopped part way through registering types or loading external domains.
     */
    private static boolean initialized = false;
    /**
     * Maps a type name such as "LDAP" to its DomainType. Filled only by registerDomainType during
     * init(); getDomainType and getDomainTypes read it while holding the map's own monitor. Keys
     * are case-sensitive, so lookups must use the exact names registered in registerDomainTypes.
     */
    private static Map      domainTypes    = new HashMap();
    /**
     * Cache from domain id (a boxed Integer) to the ExternalDomain built for it.
     * createExternalDomain(Domain) puts entries and deleteDomain removes them;
     * getExternalDomain(int) and the getExternal*Names methods only read, so they give null or
     * 1900028 for a domain not loaded yet, while getExternalDomain(Domain) builds a missing entry
     * on demand.
     */
    private static Map      externalDomains = new HashMap();

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private DefaultDomainManager() {
    }

    /**
     * Builds and registers the three domain types. Only COMPOSITE sets can_edit_user, which
     * createUser and changeUserPassword consult; COMPOSITE and DYNAMIC set can_edit_group, which
     * the membership-editing methods consult; LDAP sets neither here but is the only type given
     * attribute definitions and an ExternalDomain class. Must run before loadExternalDomains,
     * because createExternalDomain(Domain) looks a domain's type up by name and fails with 1900002
     * when it is missing.
     */
    private void registerDomainTypes() {
        DomainType domainType;

        // Composite Domain Type
        domainType = new DomainType();
        // Category 1 is what authenticate tests to require an existing user with a matching stored
        // password, and what createGroup and createUser test to lowercase new names.
        domainType.setCategory(1);
        domainType.setName("COMPOSITE");
        domainType.setAnnotation("Composite authentication domain");
        domainType.setCapability("can_edit_user"  , true);
        domainType.setCapability("can_edit_group" , true);
        registerDomainType(domainType);


        // Dynamic Domain Type
        domainType = new DomainType();
        // Category 2 makes authenticate create an unknown user on first login, and makes
        // createUser put new users in group 3 instead of group 2.
        domainType.setCategory(2);
        domainType.setName("DYNAMIC");
        domainType.setAnnotation("Dynamic authentication domain");
        domainType.setCapability("can_edit_group" , true);
        registerDomainType(domainType);

        // LDAP Domain Type
        AttributeDefList attrDefs = new AttributeDefList();
        AttributeDef     attrDef;
        attrDef = new AttributeDef();
        attrDef.setName("a_domain_subtype");
        // Type 9 attributes must carry a String value according to checkAttributeListTypes;
        // getDomainAttributes also reports every stored attribute as type 9 except the
        // administrator password.
        attrDef.setType(9);
        attrDef.setUpdateRule(1);
        attrDef.setAnnotation("LDAP server type (i.e. iplanet, activedirectory)");
        attrDef.setRequired(true);
        attrDefs.add(attrDef);

        attrDef = new AttributeDef();
        attrDef.setName("a_domain_url");
        attrDef.setType(9);
        attrDef.setUpdateRule(2);
        attrDef.setAnnotation("LDAP server URL");
        attrDef.setRequired(true);
        attrDefs.add(attrDef);

        attrDef = new AttributeDef();
        attrDef.setName("a_domain_admin_name");
        attrDef.setType(9);
        attrDef.setUpdateRule(2);
        attrDef.setAnnotation("LDAP administrator user name");
        attrDef.setRequired(true);
        attrDefs.add(attrDef);

        attrDef = new AttributeDef();
        attrDef.setName("a_domain_admin_password");
        // Type 37 accepts String or EncryptedString values in checkAttributeListTypes;
        // updateDomain turns a clear-text String into an EncryptedString and stores its encrypted
        // text in the repository.
        attrDef.setType(37);
        attrDef.setUpdateRule(2);
        attrDef.setAnnotation("LDAP administrator password");
        attrDef.setRequired(true);
        attrDefs.add(attrDef);

        attrDef = new AttributeDef();
        // Optional. updateDomain uses its value to replace the stored administrator password, but
        // only after the incoming a_domain_admin_password matches the stored one.
        attrDef.setName("a_domain_admin_new_password");
        attrDef.setType(37);
        attrDef.setUpdateRule(2);
        attrDef.setAnnotation("LDAP administrator new password");
        attrDef.setRequired(false);
        attrDefs.add(attrDef);

        attrDef = new AttributeDef();
        attrDef.setName("a_domain_authentication");
        attrDef.setType(9);
        attrDef.setUpdateRule(2);
        attrDef.setAnnotation("LDAP server authentication type(i.e. Simple, SASL)");
        attrDef.setRequired(true);
        attrDef.setDefaultValue("Simple");
        attrDefs.add(attrDef);

        domainType = new DomainType();
        // Category 3 marks external domains: loadExternalDomains, both createExternalDomain
        // methods, deleteDomain, updateDomain and synchronizeExternalDomain act on a domain or
        // type only when it has this category.
        domainType.setCategory(3);
        domainType.setName("LDAP");
        domainType.setAnnotation("LDAP authentication domain");
        domainType.setAttributeDefs(attrDefs);
        // createExternalDomain(Domain) instantiates this class with Class.newInstance, so it needs
        // an accessible no-argument constructor. Only the LDAP type sets a class.
        domainType.setExternalDomainClass(LdapExternalDomain.class);
        registerDomainType(domainType);
    }

    /**
     * Runs once from init() over a read-only connection. Each category-3 domain gets an
     * ExternalDomain in the cache; a failure for one domain is logged and the loop goes on, so one
     * broken domain does not keep the others from loading, and a domain left out of the cache is
     * built on demand by getExternalDomain(Domain) when a login or loadExternalUser needs it.
     */
    private void loadExternalDomains() {
        RepositoryManager repoMgr = RepositoryManager.Provider.getInstance();
        RepositoryConnection repoConn = repoMgr.getReadOnlyConnection();
        try {
            List domains = repoConn.getDomains();
            for (Iterator it = domains.iterator(); it.hasNext();) {
                Domain domain = (Domain)it.next();
                if (domain.getDomainTypeCategory() == 3) {
                    try {
                        createExternalDomain(domain);
                    } catch (Exception ex) {
                        logger.log(ex);
                    }

                }
            }
        } finally {
            // The finally block closes the connection even when getDomains or the loop throws, so
            // the read-only connection is not left open after init().
            if (repoConn != null) repoConn.close(true);
        }
    }

    /**
     * Builds the ExternalDomain for a stored domain: an instance of the type's class, given the
     * lowercased domain name and the attributes read by getDomainAttributes, cached under the
     * domain id (replacing any earlier entry for that id) and then sent domainEvent(1). The type
     * lookup sits before the try, so an unknown type surfaces directly as 1900002; every exception
     * after it is wrapped in a new CompositeSecurityException built from it.
     */
    private ExternalDomain createExternalDomain(Domain domain) throws CompositeSecurityException {
        DomainType domainType = getDomainType(domain.getDomainTypeName());
        ExternalDomain externalDomain = null;
        try {
            externalDomain = (ExternalDomain)domainType.getExternalDomainClass().newInstance();
            externalDomain.setName(domain.getName().toLowerCase());
            externalDomain.setAttributes(getDomainAttributes(domain));
            synchronized(externalDomains) {
                // The entry is stored before domainEvent(1) is sent, so if the event throws, the
                // caller sees an exception while the instance stays cached.
                externalDomains.put(new Integer(domain.getId()),externalDomain);
            }
            // The codes sent to domainEvent in this class are 1 here, 2 at the end of updateDomain
            // and 3 when deleteDomain drops the cache entry.
            externalDomain.domainEvent(1);
            return externalDomain;
        } catch (Exception ex) {
            throw new CompositeSecurityException(ex);
        }
    }

    /**
     * Plain cache read by id: it never builds a missing entry and returns null instead.
     * synchronizeExternalDomain checks for null and throws 1900028; the other callers, the
     * synchronizeExternalDomainUsers and synchronizeExternalDomainGroups methods and updateDomain,
     * use the result directly and so rely on the domain having been loaded by init() or
     * createExternalDomain.
     */
    private ExternalDomain getExternalDomain(int domainId) {
        ExternalDomain domain = null;
        synchronized(externalDomains) {
            domain = (ExternalDomain)externalDomains.get(new Integer(domainId));
        }
        return domain;
    }

    /**
     * Creates /users/<domainName> to hold an external domain's home folders. A missing /users
     * container or a null result from createMetadata raises IllegalStateException, which
     * createExternalDomain wraps as 1900003. After creation setExplicitPrivilege is called on the
     * folder with the arguments 2 and 1, and the folder's user id is set.
     */
    private void createDomainFolder(RepositoryConnection repoConn, String domainName) {
        Container users = (Container) repoConn.getResource(new Path(Path.ROOT, "users"), (short) 1);
        if (users == null) {
            throw new IllegalStateException("Invalid parent folder");
        }
        // The fixed id -1974 is set on the parent before createMetadata and on the new folder
        // afterwards; the same id is what authenticate and loadExternalUser pass to
        // IdentityService.beginContext.
        users.setUserId(-1974);

        Metadata meta = users.createMetadata(domainName, (short) 1, (short) -10);
        if (meta == null) {
            throw new IllegalStateException("Invalid /users/"+domainName+" container.");
        }

        AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
        azm.setExplicitPrivilege(repoConn, meta.getId(), 2, 1);
        meta.setUserId(-1974);
    }

    /**
     * Creates the home folder /users/<domain>/<user>, owned by the user, and gives the user
     * explicit privilege 3 on it. Returns false and creates nothing when the domain folder is
     * absent; createUser ignores the result, so users of a domain without that folder get no home
     * folder.
     */
    private boolean createUserFolder(RepositoryConnection repoConn, Domain domain, User user) {
        Path p = new Path(Path.ROOT, "users");
        p.append(domain.getName());

        Container c = (Container)repoConn.getResource(p, (short) 1);
        if (c==null) return false;

        Container homeFolder = (Container) c.createMetadata(user.getName(), (short) 1, (short) -10);
        homeFolder.setUserId(user.getId());
        AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
        azm.setExplicitPrivilege(repoConn, homeFolder.getId(), user.getId(), 3);
        return true;
    }

    /**
     * Looks up /users/<domainName> and deletes it when present; an absent folder is not an error,
     * so deleteDomain goes on to delete the domain itself.
     */
    private void deleteDomainFolder(RepositoryConnection repoConn, String domainName) {
        Path path = new Path(Path.ROOT, "users");
        path.append(domainName);
        Resource resource = repoConn.getResource(path, (short) 1);
        if (resource != null) resource.delete();
    }

    /**
     * Deletes /users/<domain>/<user> when present, then gives every resource the user still owns
     * to the fixed owner id -1975. deleteUser calls this before user.delete(), after removing the
     * user from all its groups.
     */
    private void deleteUserFolder(RepositoryConnection repoConn, Domain domain, User user) {
        Path p = new Path(Path.ROOT, "users");
        p.append(domain.getName());
        p.append(user.getName());
        Resource resource = repoConn.getResource(p, (short) 1);


        if (resource != null) resource.delete();
        // hand over the remaining resources owned by the deleted user
        List objs = repoConn.getResourcesByOwner(user.getId(), (short) 32000);
        for (int i=0;i<objs.size();i++) {
            resource = (Resource)objs.get(i);
            resource.setUserId(-1975);
        }
    }

    //-------------------//
    //   Policy Methods  //
    //-------------------//

    private void enforcePasswordPolicy(String password) throws CompositeSecurityException {
        // Checks run in this order and the first failure decides the code: null or empty gives
        // 1900324, any whitespace 1900325, any character outside \p{Graph} (ASCII letters, digits
        // and punctuation in Java's default regex mode) 1900326, fewer than 6 characters 1900322,
        // more than 64 characters 1900323. For example "ab cd" fails with 1900325 before its
        // length is looked at, "pässwort" fails with 1900326, and "abc12" fails with 1900322.
        if (password==null || password.equals("")) throw new CompositeSecurityException(1900324, null);
        if (!password.matches("[\\S]+")) throw new CompositeSecurityException(1900325, null);
        if (!password.matches("[\\p{Graph}]+")) throw new CompositeSecurityException(1900326, null);
        if (password.length() < 6) throw new CompositeSecurityException(1900322, null);
        if (password.length() > 64) throw new CompositeSecurityException(1900323, null);
    }

    /**
     * Refuses changes to two fixed memberships: group id 2 when the domain argument has id 11, and
     * group id 3 when it has id 12, which the messages call that domain's all group. addUserFlag
     * only picks the code, 1900016 for adding and 1900022 for removing; any other domain id or
     * group id passes. The test keys on the id of the domain argument, not on group.getDomain().
     */
    private void checkForAllGroup(Domain domain, Group group, User user, boolean addUserFlag) throws Exception {
        switch (domain.getId()) {
        case 11:
            if (2 == group.getId()) {
                if (addUserFlag) {
                    throw new CompositeSecurityException(1900016, new Object[] {
                            user.getName(), group.getName(), domain.getName(), "Cannot update the '"+domain.getName()+"' all group."
                        });
                }
                else {
                    throw new CompositeSecurityException(1900022, new Object[] {
                            user.getName(), group.getName(), domain.getName(), "Cannot update the '"+domain.getName()+"' all group."
                        });
                }
            }
            break;
        case 12:
            if (3 == group.getId()) {
                if (addUserFlag) {
                    throw new CompositeSecurityException(1900016, new Object[] {
                            user.getName(), group.getName(), domain.getName(), "Cannot update the '"+domain.getName()+"' all group."
                        });
                }
                else {
                    throw new CompositeSecurityException(1900022, new Object[] {
                            user.getName(), group.getName(), domain.getName(), "Cannot update the '"+domain.getName()+"' all group."
                        });
                }
            }
            break;
        default:
        }
    }

    /**
     * Rejects any group whose own domain has category 3 with 1900018, reporting that domain's type
     * name. updateUserGroups runs it before dropping or adding a membership.
     */
    private void checkForExternalGroup(Group group) throws CompositeSecurityException {
        if (group.getDomain().getDomainTypeCategory()==3) {
            throw new CompositeSecurityException(1900018, new Object[] {
                    getDomainType(group.getDomain().getDomainTypeName()).getName()
                });
        }
    }

    /**
     * Refuses to remove the user with id -1973 from group id 1 of the domain with id 11, with code
     * 1900022. It is called only on removal paths, right after the all-group check.
     */
    private void checkForAdminGroup(Domain domain, Group group, User user) throws Exception {
        switch (domain.getId()) {
        case 11:
            if (1 == group.getId() && user.getId()==-1973) {
                throw new CompositeSecurityException(1900022, new Object[] {
                        user.getName(),
                        group.getName(),
                        domain.getName(),
                        "Cannot update the '"+domain.getName()+"' "+"admin"+" group."
                    });
            }
            break;
        default:
        }
    }

    /**
     * Checks only Java value types: a null list, null entries and attributes with null values are
     * accepted, type 9 needs a String, type 37 a String or EncryptedString, and any other type
     * with a non-null value is refused. Failures are IllegalArgumentException, which the public
     * callers wrap in their own codes, 1900003 on create and 1900004 on update. Example: a type-37
     * attribute holding an Integer fails with the String-and-EncryptedString message.
     */
    private void checkAttributeListTypes(AttributeList attributes) throws Exception {
        if (attributes == null) return;
        for (Iterator it=attributes.iterator();it.hasNext();) {
            Attribute attr = (Attribute)it.next();
            if (attr == null) continue;

            String name = attr.getName();
            int type = attr.getType();
            Object value = attr.getValue();
            if (value != null) {
                switch (type) {
                    case 9:
                        if (!(value instanceof String))
                            throw new IllegalArgumentException("Invalid domain attribute value \""+value.getClass().getName()+"\" for attribute \""+name+"\" with type \""+ConvertApi.convertAttributeTypeIntToString(type)+"\". Only Java String object values are supported for this type.");
                        break;
                    case 37:
                        if (!(value instanceof String) && !(value instanceof EncryptedString))
                            throw new IllegalArgumentException("Invalid domain attribute value \""+value.getClass().getName()+"\" for attribute \""+name+"\" with type \""+ConvertApi.convertAttributeTypeIntToString(type)+"\". Only Java String and EncryptedString object values are supported for this type.");
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid domain attribute type \""+ConvertApi.convertAttributeTypeIntToString(type)+"\". Supported domain attribute types are \""+ConvertApi.convertAttributeTypeIntToString(9)+"\" \""+ConvertApi.convertAttributeTypeIntToString(37)+"\".");
                }
            }
        }
    }

    
    /**
     * Returns the local User for a login, choosing the path by the domain's category: 1 needs an
     * existing user with an equal stored password, 2 creates an unknown user and adds it to group
     * 3, and any other category goes through authenticateExternal. Failures are
     * CompositeSecurityException: 1900202 for an unknown composite user, 1900203 for a wrong
     * password, 1900010 for an empty name in a dynamic domain.
     */
    public User authenticate(RepositoryConnection repoConn, Domain domain, String userName, String clearPassword) throws CompositeSecurityException {
    	// The clear text is encrypted once up front: the composite branch compares it with the
    	// stored EncryptedString, and the external branch passes it on so that a user created at
    	// first login can get it as its password, as far as that domain's type lets createUser set
    	// one.
    	EncryptedString password, encryptedPassword = EncryptedString.createFromClearText(clearPassword);

        User user = null;
        int category = domain.getDomainTypeCategory();

        if (category==1) {
            // The user must exist or error
            user = domain.getUser(userName);
            if (user==null) {
                throw new CompositeSecurityException(1900202, new Object[]{userName, domain.getName()});
            }

            password = user.getPassword();
            // Null-aware comparison: when the encrypted input is null the login passes only if the
            // user has no stored password; otherwise EncryptedString.equals decides. The dynamic
            // branch makes no password check at all.
            if (encryptedPassword==null ? password!=null : !encryptedPassword.equals(password)) {
                throw new CompositeSecurityException(1900203, new Object[]{userName, domain.getName()});
            }
        }
        else if (category==2) {
            // The user may or may not exist.
            user = domain.getUser(userName);
            if (user==null) {
             	// Runs only after the lookup finds no user, so an empty name is refused before
             	// anything is written.
             	if ("".equals (userName)){
            		String msg = "Empty user names are not allowed.";
                    Object[] obj = { userName, domain.getName(), msg };
                    throw new CompositeSecurityException(1900010, obj, null);
            	}
            	
        		// create new user and add the user to the "common" group of this domain
        		repoConn.makeWritable();
        		user            = domain.createUser(userName);
        		IdentityService idService = IdentityService.Provider.getInstance();
        		// Set the user and session for the security
                idService.beginContext(-1974);
        		ServerEvents.logUserCreateEvent(userName, domain.getName());
        		
        		// The new user goes through domain.createUser and acceptMember directly instead of
        		// createUser(...), so unlike createUser no home folder is made and
        		// checkForAllGroup is not applied. Group 3 is fetched by id from the connection,
        		// not from this domain.
        		Group commonGroup = repoConn.getGroup(3);
        		if (logger.isDebug()){ 
        			logger.debug("adding user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' to group '" + commonGroup.getName() + "' in domain '" + domain.getName() + "'");
        		}
        		commonGroup.acceptMember(user);
        		ServerEvents.logAddUserToGroupEvent(user.getName(), user.getDomain().getName(), commonGroup.getName(), commonGroup.getDomain().getName());
            }
        }
        else {
            // external domain
            user = authenticateExternal(repoConn, domain, userName, clearPassword, encryptedPassword);
        }
        return user;
    }

    /**
     * Resolves the ExternalDomain first, building and caching it when missing, then refuses a null
     * or empty password with 1900203 before contacting the external system.
     * ExternalDomain.authenticate signals a failed login by throwing; once it returns,
     * loadExternalUser loads or creates the local user with the encrypted password.
     */
    private User authenticateExternal(RepositoryConnection repoConn, Domain domain, String userName, String clearPassword, EncryptedString encryptedPassword) throws CompositeSecurityException {
        ExternalDomain externalDomain = getExternalDomain(domain);

        if (clearPassword==null || clearPassword.length() < 1) {
            throw new CompositeSecurityException(1900203, new Object[]{userName, domain.getName()});
        }

        if (logger.isDebug()) {
            logger.debug("Authenticating user '" + userName + "'");
        }

        // validated the user password against the domain and throw an exception if the user cannot be authenticated
        externalDomain.authenticate(userName, clearPassword);
        return loadExternalUser(repoConn, domain, userName, encryptedPassword, externalDomain);
    }

    /**
     * Unlike getExternalDomain(int), a cache miss builds and caches the instance through
     * createExternalDomain(Domain), so the caller gets a non-null ExternalDomain or a
     * CompositeSecurityException.
     */
    private ExternalDomain getExternalDomain(Domain domain) throws CompositeSecurityException {
        ExternalDomain externalDomain = (ExternalDomain)externalDomains.get(new Integer(domain.getId()));
        if (externalDomain==null) {
            externalDomain = createExternalDomain(domain);
        }
        return externalDomain;
    }

    @Override
    public User loadExternalUser(RepositoryConnection repoConn, Domain domain, String userName) throws CompositeSecurityException {
        // Public path with no password: a user created here gets none, because createUser sets a
        // password only when one is given. The ExternalDomain is resolved or built before loading
        // starts.
        return loadExternalUser(repoConn, domain, userName, null, getExternalDomain(domain));
    }

    /**
     * Maps the login name to the stored name with LdapUtils.findUserPattern, requires at least one
     * local group of the domain to appear among the groups the external domain lists for the user,
     * creates the local user when absent, then makes its memberships inside this domain match
     * those listed groups. Errors: 1900219 when the domain has no local groups or none matches,
     * 1900220 when the external domain lists no groups for the user, 1900333 when a new user would
     * be created without a module manager.
     */
    private User loadExternalUser(RepositoryConnection repoConn, Domain domain, String userName, EncryptedString encryptedPassword, ExternalDomain externalDomain) throws CompositeSecurityException {
        // see what actual name is used to create the logged in ldap username
        String realLdapUserName = LdapUtils.findUserPattern(getDomainAttributes(domain), userName, domain.getName(), false);
        if (logger.isDebug()) logger.debug("Real ldap user name \""+realLdapUserName+"\" for userName \""+userName+"\"");

        // check if user has already registered before
        User user = domain.getUser(realLdapUserName);
        List groups = domain.getGroups();
        // Checked before the external lookup, so a domain with no local groups refuses every login
        // without contacting the external system.
        if (groups.size()==0) {
            throw new CompositeSecurityException(1900219,
                                                 new Object[]{userName, domain.getName()});
        }
        // The external groups are fetched with the name as typed, while the local user was looked
        // up, and would be created, under realLdapUserName; copying into a HashSet makes the
        // contains tests below constant time.
        Set externalGroupNames = new HashSet(externalDomain.getExternalGroupNames(userName));
        if (externalGroupNames.size()==0) {
            throw new CompositeSecurityException(1900220,
                                                 new Object[]{userName, domain.getName()});
        }
        boolean foundGroup = false;
        // Example: local groups {sales, dev} and external groups {dev, hr} match on dev and the
        // login goes on; external groups {hr} alone end in 1900219. Names are compared with exact
        // String equality.
        for (Iterator i=groups.iterator(); i.hasNext();) {
            Group group = (Group)i.next();
            if (externalGroupNames.contains(group.getName())) {
                foundGroup = true;
                break;
            }
        }
        if (! foundGroup) {
            throw new CompositeSecurityException(1900219,
                                                 new Object[]{userName, domain.getName()});
        }
        // If the user doesn't exist create it. This is only reached when the user belongs
        // to at least one of the locally defined groups of the domain.
        if (user==null) {
            // Checked before makeWritable or any write, so a refused first login leaves the
            // connection untouched.
            if (repoConn.getModuleManager()==null) {
                // no module manager available yet: deny the user
                throw new CompositeSecurityException(1900333, new Object[]{userName, domain.getName()});
            }
            repoConn.makeWritable();
            IdentityService idService = IdentityService.Provider.getInstance();
            // Set the user and session for the security
            idService.beginContext(-1974);

            // must create a new user in domain and add it to the mapped domain groups
            if (!userName.equals(realLdapUserName)) {
                user = createUser(repoConn, domain, realLdapUserName, encryptedPassword, 0, null , true, true);
            }
            else {
                user = createUser(repoConn, domain, userName, encryptedPassword, 0, null , true, true);
            }
        }
        // Drop memberships in this domain's groups that the external domain no longer lists for the user
        List mGroups = user.getMemberGroups();
        for (Iterator i=mGroups.iterator();i.hasNext();) {
            Group g = (Group)i.next();
            if ((g.getDomainId()==domain.getId()) && !externalGroupNames.contains(g.getName())) {
                // For an existing user makeWritable is called only when a membership actually
                // changes, so a repeat login with unchanged groups writes nothing.
                repoConn.makeWritable();
                g.removeMember(user);
            }
        }
        //Group membership must also be synchronized here
        for (Iterator i=groups.iterator();i.hasNext();) {
            Group g = (Group)i.next();
            if (externalGroupNames.contains(g.getName()) && !g.containsMember(user)) {
                repoConn.makeWritable();
                g.acceptMember(user);
            }
        }
        return user;
    }


    /**
     * Adds the user to the group.
     *
     * @param user
     * @param group
     * @param generateEvents
     */
    @Override
    public void addUserToGroup(RepositoryConnection repoConn, User user, Group group, boolean generateEvents) throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("addUserToGroup operation for user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "'" + "' and group '" + group.getName() + "' in domain '" + group.getDomain().getName() + "'");
        }

        // Capability and all-group checks use the group's domain, so a user of any domain may be
        // added to a group whose domain type reports can_edit_group; the user's own domain is not
        // checked.
        Domain domain = group.getDomain();
        try {
            DomainType domainType = getDomainType(domain.getDomainTypeName());

            if (!domainType.getCapability("can_edit_group")) {
                throw new CompositeSecurityException(1900018, new Object[]{
                        domainType.getName()
                    });
            }
            // Called before the membership test, so even a user who is already in a protected all
            // group gets 1900016; an add that passes the check and finds the user already a member
            // only logs.
            checkForAllGroup(domain, group, user, true);
            if (group.containsMember(user)) {
                if (logger.isDebug()) {
                    logger.debug("user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' is already a member of group '" + group.getName() + "' in domain '" + group.getDomain().getName() + "'");
                }
            } else {
                if (logger.isDebug()) {
                    logger.debug("adding user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' to group '" + group.getName() + "' in domain '" + domain.getName() + "'");
                }
                group.acceptMember(user);
                if (generateEvents) {
                    ServerEvents.logAddUserToGroupEvent(user.getName(), user.getDomain().getName(), group.getName(), group.getDomain().getName());
                }
            }
        } catch (CompositeSecurityException se) {
            throw se;
        } catch (Exception ex) {
            Object[] obj = { user.getName(), group.getName(), domain.getName() };
            // Only unexpected failures reach this point; the CompositeSecurityException codes from
            // the checks above are rethrown unchanged by the previous catch.
            throw new CompositeSecurityException(1900016, obj, ex);
        }
    }


    /**
     * Returns the domain attributes.
     *
     * @param domain
     * @return AttributeList
     */
    @Override
    public AttributeList getDomainAttributes(Domain domain) throws CompositeSecurityException {
        // Reads, for each attribute name the domain's type defines, the value stored on the
        // domain, skipping names with no value. Each value comes back typed 9 except
        // a_domain_admin_password, typed 37 but holding whatever text was stored;
        // createExternalDomain and updateDomain write an EncryptedString through getEncrypted, and
        // updateDomain decodes the stored text with createFromEncryptedText. Example: a domain
        // with a stored URL and administrator password yields two attributes, the URL typed 9 and
        // the password typed 37.
        DomainType domainType = getDomainType(domain.getDomainTypeName());

        AttributeDefList attrDefs = domainType.getAttributeDefs();
        AttributeList attributes = new AttributeList();
        for (Iterator it = attrDefs.nameIterator(); it.hasNext();) {
            String attrName = (String) it.next();
            Object attrValue = domain.getAttribute(attrName);
            if (attrValue == null) continue;
            Attribute attr = new Attribute(attrName, 9, attrValue);
            // only the administrator password is typed as an encrypted string
            if ("a_domain_admin_password".equals(attrName)) attr.setType(37);
            attributes.add(attr);
        }

        return attributes;
    }


    /**
     * Fetches the domain type with the name specified.
     *
     * @param domainTypeName
     * @return DomainType object
     */
    @Override
    public DomainType getDomainType(String domainTypeName) throws CompositeSecurityException {
        // Exact, case-sensitive lookup: "LDAP" finds the registered type, while "ldap" or a null
        // name ends in 1900002 carrying the name asked for. Most public methods call this first,
        // so an unknown type name on a stored domain stops them before any change.
        DomainType domainType = null;
        synchronized(domainTypes) {
            domainType = (DomainType) domainTypes.get(domainTypeName);
        }
        if (domainType==null) {
            throw new CompositeSecurityException(1900002, new Object[]{domainTypeName});
        }
        return domainType;
    }


    /**
     * Returns the list all the domain types.
     *
     * @return List of DomainType objects.
     */
    @Override
    public List getDomainTypes() {
        // Returns a new list copied under the map's monitor, so callers can change it without
        // touching the registry. HashMap gives no ordering, so the order of types is not fixed.
        ArrayList list;
        synchronized(domainTypes) {
            list = new ArrayList(domainTypes.values());
        }
        return list;
    }

    
    /**
     * Returns the a list of Strings representing the names
     * of the groups of a domain defined external to Composite.
     *
     * @param domain
     * @return List of Strings representing group names.
     */
    @Override
    public List getExternalGroupNames(Domain domain) throws CompositeSecurityException {
    	int domainType = domain.getDomainTypeCategory();
    	//If this is the LDAP domain type then we delegate the processing to the LDAP implementation
    	//Otherwise we don't do anything and return an empty list
    	if (domainType != 3) return Collections.EMPTY_LIST;
		// For category 3 this reads the cache without building a missing entry, so a domain not
		// yet loaded gives 1900028. Other categories get Collections.EMPTY_LIST, which is
		// immutable; callers that need to change the result must copy it, as
		// setLocallyDefinedGroups does with a HashSet.
		ExternalDomain externalDomain = (ExternalDomain)externalDomains.get(new Integer(domain.getId()));
		if (externalDomain == null) {
            throw new CompositeSecurityException(1900028, new Object[] {domain.getName()});
		}
		return externalDomain.getExternalGroupNames();
    }
    
    
    /**
     * Returns the a list of Strings representing the names
     * of the LDAP users of a domain defined external to Composite.
     *
     * @param domain
     * @return List of Strings representing user names.
     */
    @Override
    public List getExternalUserNames(Domain domain) throws CompositeSecurityException {
    	int domainType = domain.getDomainTypeCategory();
    	//If this is the LDAP domain type then we delegate the processing to the LDAP implementation
    	//Otherwise we don't do anything and return an empty list
    	if (domainType != 3) return Collections.EMPTY_LIST;
		// Same category gate and cache rule as getExternalGroupNames. The list covers every user
		// the external domain reports, and synchronizeExternalDomainUsers deletes local users
		// missing from it.
		ExternalDomain externalDomain = (ExternalDomain)externalDomains.get(new Integer(domain.getId()));
		if (externalDomain == null) {
            throw new CompositeSecurityException(1900028, new Object[] {domain.getName()});
		}
		return externalDomain.getExternalUserNames();		
    }
    
    
    /**
     * Returns the a list of Strings representing the names
     * of the LDAP groups of a domain defined external to Composite.
     * The LDAP groups are the groups retrieved from LDAP registry for the member 
     * user that has the user name passed as a parameter.
     *
     * @param domain
     * 
     * @param userName
     * 
     * @return List of Strings representing group names.
     */
    @Override
    public List getExternalUserGroupNames(Domain domain, String userName) throws CompositeSecurityException {
    	int domainType = domain.getDomainTypeCategory();
    	//If this is the LDAP domain type then we delegate the processing to the LDAP implementation
    	//Otherwise we don't do anything and return an empty list
    	if (domainType != 3) return Collections.EMPTY_LIST;
		// Same gate and cache rule again; this per-user lookup is the one loadExternalUser and the
		// synchronize methods use to decide group memberships.
		ExternalDomain externalDomain = (ExternalDomain)externalDomains.get(new Integer(domain.getId()));
		if (externalDomain == null) {
            throw new CompositeSecurityException(1900028, new Object[] {domain.getName()});
		}
		return externalDomain.getExternalGroupNames(userName);		
    }


    /**
     * Gets the single instance of DefaultDomainManager.
     *
     * @return  the singleton DefaultDomainManager instance
     */
    static DefaultDomainManager getInstance() {
        // Each call takes the class monitor, the same lock the static synchronized init() holds;
        // Java monitors are reentrant, so the call from inside init() does not block. The field is
        // read after the block, once it has been assigned.
        synchronized (DefaultDomainManager.class) {
            if (manager == null) {
                manager = new DefaultDomainManager();
            }
        }
        return manager;
    }


    /**
     * Initializes this implementation.
     */
    public static synchronized void init() {
        // A call after the first returns here, whatever the outcome of the first call.
        if (initialized) return;
        initialized = true;

        // getInstance also assigns manager, which the next two calls use directly.
        DomainManager.Provider.register(DefaultDomainManager.getInstance());

        // Types must be registered before external domains load, because building each
        // ExternalDomain looks its type up by name.
        manager.registerDomainTypes();
        manager.loadExternalDomains();
    }


    /**
     * Registers the domain type.
     *
     * @param domainType the DomainType instance
     */
    private static void registerDomainType(DomainType domainType) {
        // Keyed by name, so registering a second type with the same name replaces the first. Only
        // called from registerDomainTypes, inside the synchronized init().
        domainTypes.put(domainType.getName(), domainType);
    }


    /**
     * Remove the user from the group.
     *
     * @param group
     * @param user
     * @param generateEvents
     */
    @Override
    public void removeUserFromGroup(RepositoryConnection repoConn, Group group, User user, boolean generateEvents) throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("removeUserFromGroup operation for user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' and group '" + group.getName() + "' in domain '" + group.getDomain().getName() + "'");
        }

        // The capability test uses the group's domain. Removing a user who is not a member only
        // logs, and the all-group and admin-group checks run only for members, so removing a
        // non-member from a protected group does nothing and raises nothing.
        Domain domain = group.getDomain();
        try {
            DomainType domainType = getDomainType(domain.getDomainTypeName());

            if (!domainType.getCapability("can_edit_group")) {
                throw new CompositeSecurityException(1900018, new Object[]{
                        domainType.getName()
                    });
            }
            if (!group.containsMember(user)) {
                if (logger.isDebug()) {
                    logger.debug("user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' is not a member of group '" + group.getName() + "' in domain '" + group.getDomain().getName() + "'");
                }
            } else {
                if (logger.isDebug()) {
                    logger.debug("removing user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' from group '" + group.getName() + "' in domain '" + group.getDomain().getName() + "'");
                }
                checkForAllGroup(domain, group, user, false);
                checkForAdminGroup(domain, group, user);
                // Removal happens only after both checks pass, so a refused removal leaves the
                // membership in place.
                group.removeMember(user);
                if (generateEvents) {
                    ServerEvents.logRemoveUserFromGroupEvent(user.getName(), user.getDomain().getName(), group.getName(), group.getDomain().getName());
                }
            }
        } catch (CompositeSecurityException se) {
            throw se;
        } catch (Exception ex) {
            Object[] obj = { user.getName(), group.getName(), domain.getName() };
            // Unexpected failures reuse 1900022, the same code checkForAllGroup and
            // checkForAdminGroup give for a refused removal.
            throw new CompositeSecurityException(1900022, obj, ex);
        }
    }


    /**
     * Creates locally defined groups in an external domain
     * replacing any existing local groups
     * 
     * @param domain The domain where the actions are performed. The domain MUST be an external domain
     * @param groupNames names of the groups the domain should have
     */
    @Override
    public void setLocallyDefinedGroups(RepositoryConnection repoConn, Domain domain, List groupNames) throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("setLocallyDefinedGroups operation for groupNames '" + groupNames + "' in domain '" + domain.getName() + "'");
        }

        // Makes the domain's local groups equal to groupNames: existing groups named in the list
        // are kept, others are deleted with sync enabled, and missing names are created and
        // flagged external when the external domain reports that name. Example: existing {a, b},
        // requested {b, c}, external {c}: a is deleted, b kept, c created with setExternal(true).
        // Duplicate names collapse in the HashSet.
        List existingGroups = domain.getGroups();

        Set groupsToAdd = new HashSet(groupNames);

        // Fetched before any change, so a category-3 domain that is not cached fails with 1900028
        // and nothing is deleted or created. For other categories the set is empty and every new
        // group is flagged non-external.
        Set externalGroupNames = new HashSet(getExternalGroupNames(domain));

        if (logger.isDebug()) {
            logger.debug("externalGroupNames '" + externalGroupNames + "'");
        }

        Iterator it = existingGroups.iterator();
        while (it.hasNext()) {
        	Group group = (Group) it.next();
        	if (groupsToAdd.contains(group.getName())) {
        		if (logger.isDebug()) {
        			logger.debug("removing group '" + group.getName() + "' from groupsToAdd list since group already exists");
        		}
        		groupsToAdd.remove(group.getName());
        	}
        	else {
        		if (logger.isDebug()) {
        			logger.debug("need to delete group '" + group.getName() + "' in domain '" + domain.getName() + "'");
        		}
        		// Deletion passes events and enableSync as true, so for a category-3 domain former
        		// members left with no group other than group 2 are deleted too.
        		deleteGroup(repoConn, group, true, true);
        	}
        }
        
        it = groupsToAdd.iterator();
        String name;
        Group group;
        while (it.hasNext()) {
        	name = (String) it.next();
        	// createGroup gets generateEvents and enableTestConnection true, so in a category-3
        	// domain each new group is filled at once with the local users the external domain
        	// lists as its members.
        	group = createGroup(repoConn, domain, name, 0, null, true, true);
        	group.setExternal(externalGroupNames.contains(name));
        }
    }

    /**
     * Does a synchronization between users in a domain and a specific
     * group of an external domain
     *
     * @param domain The domain where the actions are performed. The domain MUST be an external domain
     * @param generateEvents If true, generate logging events.
     * @param group          This is the group you want to operate on
     */
    @Override
    public void synchronizeExternalDomainUsers(RepositoryConnection repoConn, Domain domain, boolean generateEvents, Group group)
    throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("synchronizeExternalDomainUsers operation for domain '" + domain.getName() + "' and group '" + group.getName() + "'");
        }

        // Only adds: each local user whose external groups include this group's name joins the
        // group, and nobody is removed. It makes one external lookup per local user, so its cost
        // grows with the size of the domain. getExternalDomain(int) does not build a missing
        // entry, so the domain must already be cached.
        ExternalDomain externalDomain = getExternalDomain(domain.getId());

        List users = domain.getUsers();
        for (Iterator it = users.iterator(); it.hasNext();) {
            User user = (User) it.next();
            Set externalUserGroupNames = new HashSet(externalDomain.getExternalGroupNames(user.getName()));

            boolean test = externalUserGroupNames.contains(group.getName());
            if (logger.isDebug()) {
                logger.debug("user '" + user.getName() + "' externalUserGroupNames '" + externalUserGroupNames + "' group '" + group.getName() + "' is group in user groups '" + test + "'" );
            }
            if (test) {
                if (logger.isDebug()) {
                    logger.debug("adding user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' to group '" + group.getName() + "' in domain '" + domain.getName() + "'");
                }
                // There is no containsMember test here, unlike synchronizeExternalDomain;
                // createGroup, the caller in this class, passes a group it has just created.
                group.acceptMember(user);
                if (generateEvents) {
                    ServerEvents.logAddUserToGroupEvent(user.getName(), user.getDomain().getName(), group.getName(), group.getDomain().getName());
                }
            }
        }
    }

    /**
     * Does a synchronization between users in a domain and existing
     * remote users
     *
     * @param domain The domain where the actions are performed. The domain MUST be an external domain
     * @param generateEvents If true, generate logging events.
     */
    @Override
    public void synchronizeExternalDomainUsers(RepositoryConnection repoConn, Domain domain, boolean generateEvents)
    throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("synchronizeExternalDomainUsers operation for domain '" + domain.getName() + "'");
        }

        // Deletes local users the external domain no longer reports, and users who remain but
        // belong to no group or only to group 2. Example: local {ann, bob, cy}, external {ann,
        // bob}, bob only in group 2, ann also in a local group: cy and bob are deleted, ann is
        // kept. deleteUser is called with events and sync on in both cases.
        ExternalDomain externalDomain = getExternalDomain(domain.getId());

        List users = domain.getUsers();
        Set externalUserNames = new HashSet(externalDomain.getExternalUserNames());
        for (Iterator it = users.iterator(); it.hasNext();) {
            User user = (User) it.next();
            // Exact, case-sensitive name match against the external list.
            boolean test = externalUserNames.contains(user.getName());
            if (logger.isDebug()) {
                logger.debug("user '" + user.getName() + "' externalUserNames '" + externalUserNames + "' is user in externalUserNames '" + test + "'" );
            }
            if (!test) {
                if (logger.isDebug()) {
                    logger.debug("user '" + user.getName() + "' does not " + "exist in the external domain '" + domain.getName() + "'. It will be deleted.");
                }
                deleteUser(repoConn, user, true, true);
            } else {
                List userGroups = user.getMemberGroups();
                if (logger.isDebug()) {
                    logger.debug("user '" + user.getName() + "' userGroups.size '" + userGroups.size() + "'" );
                }
                if (logger.isDebug()) {
                    for (Iterator i = userGroups.iterator(); i.hasNext();) {
                        Group g = (Group)i.next();
                        logger.debug("user '" + user.getName() + "' is a member of group '"+ g.getName() + "'");
                    }
                }
                // user exists in external domain; delete it if it is in no group other than the all group
                if (userGroups.size() == 0
                        || (userGroups.size() == 1
                                && ((Group)userGroups.get(0)).getId() == 2)) {
                    if (logger.isDebug()) {
                        logger.debug("user '" + user.getName() + "' does not belong to any locally " + "defined external domain groups. It will be deleted." );
                    }
                    deleteUser(repoConn, user, true, true);
                }
            }
            test = false;
        }
    }


    /**
     * Does a synchronization between the locally defined groups in the internal
     * repository and an external domain, and then adds the given user to the
     * local groups the external domain lists for the user.
     *
     * @param domain The domain where the actions are performed. The domain MUST be an external domain
     * @param generateEvents If true, generate logging events.
     * @param user           This is the user you want to operate on
     */
    @Override
    public void synchronizeExternalDomainGroups(RepositoryConnection repoConn, Domain domain, boolean generateEvents, User user)
    throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("synchronizeExternalDomainGroups operation for domain '" + domain.getName() + "' and user '" + user.getName() + "'");
        }

        // Works in two passes: local groups the external domain no longer lists are deleted with
        // sync, then the user joins each remaining local group whose name the external domain
        // lists for that user and which it is not yet in. Example: local {dev, old}, external
        // {dev, hr}, user's external groups {dev}: old is deleted, then the user joins dev.
        // createUser runs this for a new category-3 user when its test-connection flag is set.
        ExternalDomain externalDomain = getExternalDomain(domain.getId());

        List groups = domain.getGroups();
        Set externalGroupNames = new HashSet(externalDomain.getExternalGroupNames());

        if (logger.isDebug()) {
            logger.debug("externalGroupNames '" + externalGroupNames + "' localGroups.size '" + groups.size() + "'");
        }

        for (Iterator it = groups.iterator(); it.hasNext();) {
            Group group = (Group) it.next();

            boolean test = externalGroupNames.contains(group.getName());
            if (logger.isDebug()) {
                logger.debug("group '" + group.getName() + "' externalGroupNames '" + externalGroupNames + "'is group member of externalGroupNames '" + test + "'" );
            }
            if (!test) {
            	if (logger.isDebug()) {
            		logger.debug("group '" + group.getName() + "' does not " + "exist in the external domain '" + domain.getName() + "'. It will be deleted.");
            	}
            	// With sync on, deleting the group can also delete its former members that are
            	// left only in group 2.
            	deleteGroup(repoConn, group, true, true);
            	// the loop below adds the user to the groups left
            	it.remove();
            }
            test = false;
        }

        Set externalUserGroupNames = new HashSet(externalDomain.getExternalGroupNames(user.getName()));

        if (logger.isDebug()) {
            logger.debug("externalUserGroupNames '" + externalUserGroupNames + "'");
        }

        for (Iterator it = groups.iterator(); it.hasNext();) {
            Group group = (Group) it.next();

            // getMemberGroups is read again for every group, so it reflects memberships added
            // earlier in this loop; the test relies on Group equality through List.contains.
            boolean test = externalUserGroupNames.contains(group.getName()) && !user.getMemberGroups().contains(group);
            if (logger.isDebug()) {
                logger.debug("user '" + user.getName() + "' group '" + group.getName() + "' externalUserGroupNames '" + externalUserGroupNames + "' is user in group '" + test + "'" );
            }
            if (test) {
                if (logger.isDebug()) {
                    logger.debug("adding user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' to group '" + group.getName() + "' in domain '" + domain.getName() + "'");
                }
                group.acceptMember(user);
                if (generateEvents) {
                    ServerEvents.logAddUserToGroupEvent(user.getName(), user.getDomain().getName(), group.getName(), group.getDomain().getName());
                }
            }
            test = false;
        }
    }


    /**
     * Add the given users to the group.
     *
     * @param memberReferences  References to the users to be added to the group.
     * @param group
     * @param generateEvents
     */
    @Override
    public void addUsersToGroup(RepositoryConnection repoConn, List memberReferences, Group group, boolean generateEvents) throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("addUsersToGroup operation for group '" + group.getName() + "' in domain '" + group.getDomain().getName() + "'");
        }

        // Users are resolved and added one reference at a time; the first unknown user stops the
        // loop with 1900014, and users handled before it stay added, since nothing here undoes
        // them. Capability and all-group checks use the group's domain. Unexpected failures are
        // wrapped as 1900019.
        Domain groupDomain = group.getDomain();
        try {
            DomainType domainType = getDomainType(groupDomain.getDomainTypeName());

            if (!domainType.getCapability("can_edit_group")) {
                throw new CompositeSecurityException(1900018, new Object[]{
                        domainType.getName()
                    });
            }
            for (Iterator it = memberReferences.iterator(); it.hasNext();) {
                DomainMemberReference memberRef = (DomainMemberReference)it.next();
                String userName = memberRef.getMemberName();
                String userDomainName = memberRef.getDomainName();

            	// A reference whose domain name matches no domain falls back to the group's
            	// domain. Example: ("ann", "nosuch") looks ann up in the group's domain, and if
            	// she is missing there the 1900014 message names that domain.
            	Domain userDomain = repoConn.getDomain(userDomainName);
            	if (userDomain == null) userDomain = groupDomain;

                User user = userDomain.getUser(userName);
                if (user == null) {
                    Object[] obj = {userName, userDomain.getName() };
                    throw new CompositeSecurityException(1900014, obj);
                }

                checkForAllGroup(groupDomain, group, user, true);
                if (group.containsMember(user)) {
                    if (logger.isDebug()) {
                        logger.debug("user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' is already a member of group '" + group.getName() + "' in domain '" + group.getDomain().getName() + "'");
                    }
                } else {
                    if (logger.isDebug()) {
                        logger.debug("adding user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' to group '" + group.getName() + "' in domain '" + groupDomain.getName() + "'");
                    }
                    group.acceptMember(user);
                    if (generateEvents) {
                        ServerEvents.logAddUserToGroupEvent(userName, user.getDomain().getName(), group.getName(), group.getDomain().getName());
                    }
                }
            }
        } catch (CompositeSecurityException se) {
            throw se;
        } catch (Exception ex) {
            Object[] obj = { group.getName(), groupDomain.getName() };
            throw new CompositeSecurityException(1900019, obj, ex);
        }
    }



    /**
     * Add the user to the given groups.
     *
     * @param memberships  References to the groups to be associated with the user.
     * @param user
     * @param generateEvents
     */
    @Override
    public void addUserToGroups(RepositoryConnection repoConn, User user, List memberships, boolean generateEvents) throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("addUserToGroups operation for user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "'");
        }

        // The capability test uses the user's domain, while each group is looked up in the
        // reference's domain, falling back to the user's, and checked against the all-group rule
        // with that group's domain. An unknown group stops the loop with 1900020 and groups
        // handled before it keep the user; other failures become 1900021.
        Domain userDomain = user.getDomain();

        try {
            DomainType domainType = getDomainType(userDomain.getDomainTypeName());

            if (!domainType.getCapability("can_edit_group")) {
                throw new CompositeSecurityException(1900018, new Object[]
                    {
                        domainType.getName()
                    });
            }
            for (Iterator it = memberships.iterator(); it.hasNext();) {
                DomainMemberReference memberRef = (DomainMemberReference)it.next();
                String groupName = memberRef.getMemberName();
                String groupDomainName = memberRef.getDomainName();

            	Domain groupDomain = repoConn.getDomain(groupDomainName);
            	if (groupDomain == null) groupDomain = userDomain;

                Group group = groupDomain.getGroup(groupName);
                if (group == null) {
                    Object[] obj = { groupName, groupDomain.getName() };
                    throw new CompositeSecurityException(1900020, obj);
                }

                checkForAllGroup(groupDomain, group, user, true);
                if (group.containsMember(user)) {
                    if (logger.isDebug()) {
                        logger.debug("user '" + user.getName() + "' in domain '" + userDomain.getName() + "' is already a member of group '" + group.getName() + "' in domain '" + groupDomain.getName() + "'");
                    }
                } else {
                    if (logger.isDebug()) {
                        logger.debug("adding user '" + user.getName() + "' in domain '" + userDomain.getName() + "' to group '" + group.getName() + "' in domain '" + groupDomain.getName() + "'");
                    }
                    group.acceptMember(user);
                    if (generateEvents) {
                        ServerEvents.logAddUserToGroupEvent(user.getName(), user.getDomain().getName(), group.getName(), group.getDomain().getName());
                    }
                }
            }
        } catch (CompositeSecurityException se) {
            throw se;
        } catch (Exception ex) {
            Object[] obj = { user.getName(), userDomain.getName() };
            throw new CompositeSecurityException(1900021, obj, ex);
        }
    }


    /**
     * Changes the password of a user.
     *
     * @param user
     * @param oldPassword
     * @param newPassword
     * @param generateEvents
     */
    @Override
    public void changeUserPassword(RepositoryConnection repoConn, User user, String oldPassword, String newPassword, boolean generateEvents) throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("changeUserPassword operation for user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "'");
        }

        try {
            // Only types reporting can_edit_user allow the change (1900026); of the registered
            // types only COMPOSITE sets it. The caller must hold effective right 32 or be the
            // target user, otherwise 1900331. A user changing its own password must also give the
            // current clear text when one is stored, and this holds even for a caller with right
            // 32, because the else-if runs whenever the first test passes.
            DomainType domainType = getDomainType(user.getDomain().getDomainTypeName());

            if (!domainType.getCapability("can_edit_user")) {
                throw new CompositeSecurityException(1900026, new Object[]
                    {
                        domainType.getName()
                    });
            }

            AuthorizationManager azman = AuthorizationManager.Provider.getInstance();
            boolean isAdminCheck = azman.hasEffectiveRight(repoConn, 32);

            // Test for the user matching the user in context for self password change
            IdentityService idService = IdentityService.Provider.getInstance();
            // The identity comes from IdentityService; the thread's session user fetched below
            // serves only the debug message and the 1900331 error.
            boolean userChangingOwnPassword = (idService.getUserIdInContext()==user.getId());

            // The user bound to the current thread
            User callingUser = SessionTlv.getUserInThread(repoConn);

            if (logger.isDebug()) {
                logger.debug("user '"+callingUser.getName()+"' in domain '"+callingUser.getDomain().getName()+" with admin privilege '"+isAdminCheck+"' requesting password change for user '"+user.getName()+"' in domain '"+user.getDomain().getName()+"'");
            }

            // A user without a password (the built-in admin of a new installation) has no old one
            // to give.
            if (!(isAdminCheck || userChangingOwnPassword)) {
                throw new CompositeSecurityException(1900331,
                        new Object[]
                        {
                            callingUser.getName(),
                            callingUser.getDomain().getName(),
                            user.getName(),
                            user.getDomain().getName()
                        });
            } else if (userChangingOwnPassword && user.getPassword() != null
                       && (oldPassword==null || !oldPassword.equals(user.getPassword().getClearText()))) {
                // The comparison is String.equals against the stored password's clear text, so
                // case and whitespace must match exactly. Example: stored "Secret1" and given
                // "secret1" end in 1900332.
                throw new CompositeSecurityException(1900332,
                        new Object[]
                        {
                            user.getName(),
                            user.getDomain().getName()
                        });
            }
            // The policy runs after the authorization checks, so a refused caller gets 1900331 or
            // 1900332 rather than a policy code; only the new password is held to the policy.
            enforcePasswordPolicy(newPassword);
            // Stored as a new EncryptedString; the event is logged only after the write.
            user.setPassword(EncryptedString.createFromClearText(newPassword));

            if (generateEvents)
            {
                ServerEvents.logUserPasswordChangeEvent(user.getName(), user.getDomain().getName());
            }
        } catch (CompositeSecurityException se) {
            throw se;
        } catch (Exception ex) {
            Object[] obj = { user.getName(), user.getDomain().getName() };
            throw new CompositeSecurityException(1900025, obj, ex);
        }
    }


    /**
     * Creates an external (LDAP) domain. The given attributes are validated and stored,
     * the external domain is set up and, if requested, a test connection is made.
     * The /users/domainName folder holding the home folders of the domain's users is created.
     *
     * @param domainName
     * @param domainTypeName should be the LDAP type name
     * @param annotation
     * @param attributes list indicating the name, type and value of the attributes
     */
    @Override
    public Domain createExternalDomain(RepositoryConnection repoConn, String domainName, String domainTypeName, String annotation, AttributeList attributes, boolean generateEvents, boolean enableTestConnection)
    throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("createExternalDomain operation for domain '" + domainName + "' with domainType '" + domainTypeName + "' enableTestConnection '" + enableTestConnection + "'");
        }

        // Lowercased with the default locale before anything else, so "Corp" and "corp" name the
        // same domain; createExternalDomain(Domain) lowercases the ExternalDomain's name the same
        // way.
        domainName = domainName.toLowerCase();
        if (logger.isDebug()) {
            logger.debug("Processed domain name parameter. domain '" + domainName + "'");
        }

        try {
            DomainType domainType = getDomainType(domainTypeName);

            // Only category-3 types are accepted; composite or dynamic type names give 1900001.
            if (domainType.getCategory() != 3) {
                throw new CompositeSecurityException(1900001, new Object[] { domainTypeName });
            }

            // Empty attributes are not allowed at this point, the attributes define and fully qualify an external domain
            if (attributes == null || attributes.size() == 0) {
                throw new CompositeSecurityException(1900003, new Object[]
                    { domainName, "External domain creation with no domain type attributes is not allowed. Please use getDomainTypeAttributeDefs to determine the attribute settings." } );
            }

            // verify the list of attributes is valid
            checkAttributeListTypes(attributes);
            AttributeDefList attrDefs = domainType.getAttributeDefs();
            // Java value types are checked first, then validate checks the list against the LDAP
            // definitions; both run before the domain is created, so a bad list creates nothing.
            attrDefs.validate(attributes);

            Domain domain = repoConn.createDomain(domainName);
            domain.setDomainTypeCategory((short) 3);
            // Only the LDAP type is registered with category 3, so after the check above this
            // literal equals domainType.getName().
            domain.setDomainTypeName("LDAP");
            if (annotation != null) {
                domain.setAnnotation(annotation);
            }

            // set up the attributes
            for (Iterator it = attributes.iterator(); it.hasNext();) {
                Attribute attr = (Attribute) it.next();
                if (attr == null) continue;
                String name = attr.getName();
                Object value = attr.getValue();
                // EncryptedString values are stored as their encrypted text and String values as
                // given. A null value reaching this loop ends in the IllegalArgumentException
                // below, wrapped as 1900003.
                if (value != null && value instanceof EncryptedString) {
                    domain.setAttribute(name, ((EncryptedString)value).getEncrypted());
                } else if (value != null && value instanceof String) {
                    domain.setAttribute(name, value);
                } else {
                    throw new IllegalArgumentException("Error storing attribute \""+name+"\" with value \""+value+"\"");
                }
            }

            // Must follow the attribute loop, because it reads the attributes back from the domain
            // through getDomainAttributes. It caches the ExternalDomain and sends domainEvent(1)
            // before the optional test connection, whose failure is wrapped as 1900003.
            ExternalDomain externalDomain = createExternalDomain(domain);
            if (enableTestConnection) {
                externalDomain.testConnection();
            }

            // Creates the /users/domainName folder where user home folders will be created.
            createDomainFolder(repoConn, domainName);

            if (generateEvents) {
                ServerEvents.logDomainCreateEvent(domainName);
            }
            return domain;
        } catch (CompositeSecurityException ce) {
            throw ce;
        } catch (Exception ex) {
            Object[] obj = { domainName };
            throw new CompositeSecurityException(1900003, obj, ex);
        }
    }


    /**
     * Creates the group
     *
     * @param domain
     * @param groupName
     * @param explicitRights
     * @param annotation
     */
    @Override
    public Group createGroup(RepositoryConnection repoConn, Domain domain, String groupName, int explicitRights, String annotation, boolean generateEvents, boolean enableTestConnection)
    throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("createGroup operation for group '" + groupName + "' in domain '" + domain.getName() + "'");
        }

        try {
            // Composite domains lowercase group names, so "Sales" becomes "sales"; dynamic and
            // LDAP domains keep the case given. The annotation is set only when the type reports
            // can_edit_group, while explicitRights is set in every case.
            DomainType domainType = getDomainType(domain.getDomainTypeName());

            if (domainType.getCategory() == 1) {
                groupName = groupName.toLowerCase();
            }
            if (logger.isDebug()) {
                logger.debug("Processed group name parameter. group '" + groupName + "'");
            }

            Group group = domain.createGroup(groupName);
            group.setExplicitRights(explicitRights);
            if (domainType.getCapability("can_edit_group")) {
                group.setAnnotation(annotation);
            }

            // For category 3 with enableTestConnection, the new group is filled from the external
            // domain before the deleted check below. Unexpected failures are wrapped as 1900012.
            if (domainType.getCategory() == 3) {
                // Synchronize this group with the external domain
                if (enableTestConnection) {
                    synchronizeExternalDomainUsers(repoConn, domain, generateEvents, group);
                }
                // if group deleted, throw an exception
                if (group.isDeleted()) {
                    Object[] obj = { groupName, domain.getName() };
                    throw new CompositeSecurityException(1900030, obj);
                }
            }

            if (generateEvents) {
                ServerEvents.logGroupCreateEvent(groupName, domain.getName());
            }
            return group;
        } catch (CompositeSecurityException ce) {
            throw ce;
        } catch (Exception ex) {
            Object[] obj = { groupName, domain.getName() };
            throw new CompositeSecurityException(1900012, obj, ex);
        }
    }


    /**
     * Creates the user, its home folder, and adds the user to the common group
     * (dynamic domains) or the all group (other domains)
     *
     * @param domain
     * @param userName
     * @param password
     * @param explicitRights The default rights to be set for the user
     * @param annotation
     */
    @Override
    public User createUser(RepositoryConnection repoConn, Domain domain, String userName, EncryptedString password, int explicitRights, String annotation, boolean generateEvents, boolean enableTestConnection) throws CompositeSecurityException {

        try {
            if (logger.isDebug()) {
                logger.debug("createUser operation for user '" + userName + "' in domain '" + domain.getName() + "'");
            }

            // Order matters: the name is lowercased for composite domains before the empty-name
            // test, then the user is created, annotation and password are set, the home folder is
            // made, the default group membership is added and, for category 3, groups are
            // synchronized. A null name in a composite domain fails in toLowerCase and is wrapped
            // as 1900010, the code an empty name also gets.
            DomainType domainType = getDomainType(domain.getDomainTypeName());
            if (domainType.getCategory() == 1) {
                userName = userName.toLowerCase();
            }

            if (logger.isDebug()) {
                logger.debug("Processed user name parameter. user '" + userName + "'");
            }

         	if ("".equals (userName)){
        		String msg = "Empty user names are not allowed.";
                Object[] obj = { userName, domain.getName(), msg };
                throw new CompositeSecurityException(1900010, obj, null);
        	}

            User user = domain.createUser(userName);

            user.setExplicitRights(explicitRights);
            // For types that do not report can_edit_user, the annotation and password arguments
            // are ignored.
            if (domainType.getCapability("can_edit_user")) {
                user.setAnnotation(annotation);
                if (password != null) {
                    user.setPassword(password);
                }
            }

            // set up the folders
            createUserFolder(repoConn, domain, user);

            if (generateEvents) {
                ServerEvents.logUserCreateEvent(userName, domain.getName());
            }

            // Category 2 users join group 3; users of other categories join group 2, the group
            // whose sole membership makes the synchronize methods delete an external user. Both
            // groups are fetched by id from the connection, not from this domain.
            if (domainType.getCategory() == 2) {
        		Group dynamicGroup = repoConn.getGroup(3);

        		if (logger.isDebug()){
        			logger.debug("adding user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' to group '" + dynamicGroup.getName() + "' in domain '" + domain.getName() + "'");
        		}

        		dynamicGroup.acceptMember(user);
        		if (generateEvents) {
        			ServerEvents.logAddUserToGroupEvent(user.getName(), user.getDomain().getName(), dynamicGroup.getName(), dynamicGroup.getDomain().getName());
        		}
            }
            else {
        		Group commonGroup = repoConn.getGroup(2);

        		if (logger.isDebug()){
        			logger.debug("adding user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' to group '" + commonGroup.getName() + "' in domain '" + domain.getName() + "'");
        		}

        		commonGroup.acceptMember(user);
        		if (generateEvents) {
        			ServerEvents.logAddUserToGroupEvent(user.getName(), user.getDomain().getName(), commonGroup.getName(), commonGroup.getDomain().getName());
        		}
            }

            // The sync runs after the group-2 membership exists; the isDeleted check below turns a
            // user removed during it into 1900029.
            if (domainType.getCategory() == 3) {
                // Synchronize the user's groups with the external domain
                if (enableTestConnection) {
                    synchronizeExternalDomainGroups(repoConn, domain, generateEvents, user);
                }
                // if user deleted, throw an exception
                if (user.isDeleted()) {
                    Object[] obj = { userName, domain.getName() };
                    throw new CompositeSecurityException(1900029, obj);
                }
            }

            return user;
        } catch (CompositeSecurityException ce) {
            throw ce;
        } catch (Exception ex) {
            Object[] obj = { userName, domain.getName() };
            throw new CompositeSecurityException(1900010, obj, ex);
        }
    }


    /**
     * Deletes the domain.
     *
     * @param domain
     * @param generateEvents
     */
    @Override
    public void deleteDomain(RepositoryConnection repoConn, Domain domain, boolean generateEvents) throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("deleteDomain operation for domain '" + domain.getName() + "'");
        }

        try {
            // Only category-3 domains can be deleted here; others give 1900001. Groups go first
            // with enableSync false, so deleteGroup does not delete users itself, and the user
            // loop then deletes every user of the domain along with their home folders. After that
            // the cache entry is dropped and sent domainEvent(3), the /users/<domain> folder is
            // deleted, and the domain itself goes last.
            if (domain.getDomainTypeCategory() != 3) {
                throw new CompositeSecurityException(1900001, new Object[]
                    {
                        domain.getDomainTypeName()
                    });
            }

            // delete all the groups in the domain
            List groups = domain.getGroups();
            for (Iterator it = groups.iterator(); it.hasNext();) {
                Group group = (Group) it.next();

                // Null entries are skipped in both loops.
                if (group==null) continue;
                deleteGroup(repoConn, group, generateEvents, false);
            }

            // delete all the users in the domain
            List users = domain.getUsers();
            for (Iterator it = users.iterator(); it.hasNext();) {
                User user = (User) it.next();

                if (user==null) continue;
                deleteUser(repoConn, user, generateEvents, false);
            }

            ExternalDomain externalDomain = null;
            synchronized(externalDomains) {
                externalDomain = (ExternalDomain) externalDomains.remove(new Integer(domain.getId()));
            }
            // The event is sent only when an ExternalDomain was cached for this id.
            if (externalDomain!=null) {
                externalDomain.domainEvent(3);
            }

            // delete folder
            deleteDomainFolder(repoConn, domain.getName());
            // delete the domain
            String domainName = domain.getName();
            // The name was read before delete() for the event below.
            domain.delete();

            if (generateEvents)
            {
                ServerEvents.logDomainDeleteEvent(domainName);
            }


        } catch (CompositeSecurityException ce) {
            throw ce;
        } catch (Exception ex) {
            Object[] obj = { domain.getName() };
            // Unexpected failures become 1900005; work done before the failure, such as deleted
            // groups, is not undone here.
            throw new CompositeSecurityException(1900005, obj, ex);
        }
    }

    /**
     * Deletes the group.
     *
     * @param group
     * @param generateEvents
     */
    @Override
    public void deleteGroup(RepositoryConnection repoConn, Group group, boolean generateEvents, boolean enableSync) throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("deleteGroup operation for group '" + group.getName() + "' in domain '" + group.getDomain().getName() + "'");
        }

        String groupName = group.getName();
        Domain domain = group.getDomain();
        // Save the group ID so we don't need to worry about pointing to an invalid object
        int groupId = group.getId();
        try {
            // Members are removed one by one, each with a remove event when generateEvents is set,
            // then the group is deleted. For category 3 with enableSync, each former member is
            // deleted when none of its remaining groups has an id other than 2 or this group's id.
            // Example: a member in {2, g, h} keeps its account when g is deleted; a member in {2,
            // g} is deleted.
            DomainType domainType = getDomainType(domain.getDomainTypeName());

            // remove all the users from the group
            List groupUsers = group.getUsers();
            // groupUsers is fetched once and reused after group.delete() for the sync pass, so it
            // holds the members the group had before removal.
            for (Iterator groupUsersIt = groupUsers.iterator(); groupUsersIt.hasNext();) {
                User user = (User) groupUsersIt.next();

                if (logger.isDebug()) {
                    logger.debug("removing user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' from group '" + group.getName() + "' in domain '" + group.getDomain().getName() + "'");
                }
                group.removeMember(user);
                if (generateEvents) {
                    ServerEvents.logRemoveUserFromGroupEvent(user.getName(), user.getDomain().getName(), group.getName(), group.getDomain().getName());
                }
            }

            // delete the group
            group.delete();

            if (logger.isDebug()) {
                logger.debug("deleteGroup operation has enableSync set to '" + enableSync + "'");
            }

            // For LDAP domains, delete the former members that are left without any group
            // other than the all group.

            if (enableSync && domainType.getCategory() == 3) {
                for (Iterator it = groupUsers.iterator(); it.hasNext();) {
                    Object o = it.next();
                    if (o != null && o instanceof User) {
                        User u = (User)o;
                        boolean notDangling=false;
                        for (Iterator iu = u.getMemberGroups().iterator();iu.hasNext();) {
                            Object groupEntry = iu.next();
                            if (groupEntry != null && groupEntry instanceof Group) {
                                Group g = (Group)groupEntry;
                                int gid = g.getId();
                                // Skipping the saved groupId keeps the deleted group from counting
                                // as a remaining membership if getMemberGroups still lists it.
                                if (gid!=2 && gid!=groupId) notDangling=true;
                            }
                        }
                        // The cascade passes the same flags on, and deleteUser removes the user
                        // from every group getMemberGroups lists.
                        if (!notDangling) deleteUser(repoConn, u, generateEvents, enableSync);
                    }
                }
            }


            if (generateEvents) {
                ServerEvents.logGroupDeleteEvent(groupName, domain.getName());
            }

        } catch (CompositeSecurityException ce) {
            throw ce;
        } catch (Exception ex) {
            Object[] obj = { groupName, domain.getName() };
            throw new CompositeSecurityException(1900013, obj, ex);
        }
    }


    /**
     * Deletes the user.
     *
     * @param user
     * @param generateEvents
     */
    @Override
    public void deleteUser(RepositoryConnection repoConn, User user, boolean generateEvents, boolean enableSync) throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("delete user operation for user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "'");
        }

        String userName = user.getName();
        Domain domain = user.getDomain();
        try {
                // Removes the user from every group it belongs to without the all-group or
                // admin-group checks, then deletes the home folder and hands remaining owned
                // resources to -1975, then deletes the user. Unlike the sibling methods, every
                // exception here, CompositeSecurityException included, is wrapped as 1900011.
                List userGroups = user.getMemberGroups();
                for (Iterator it = userGroups.iterator(); it.hasNext();) {
                    Group group = (Group) it.next();

                    if (logger.isDebug()) {
                        logger.debug("removing user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' from group '" + group.getName() + "' in domain '" + group.getDomain().getName() + "'");
                    }
                    group.removeMember(user);
                    if (generateEvents) {
                        ServerEvents.logRemoveUserFromGroupEvent(user.getName(), user.getDomain().getName(), group.getName(), group.getDomain().getName());
                    }
                }

                // delete the users folder
                deleteUserFolder(repoConn, domain, user);
                // now delete the user
                user.delete();

            if (logger.isDebug()) {
                logger.debug("deleteUser operation has enableSync set to '" + enableSync + "'");
            }

            if (enableSync && domain.getDomainTypeCategory() == 3) {
            }

            if (generateEvents)
            {
                // The name and domain were captured before delete() so the event can still report
                // them.
                ServerEvents.logUserDeleteEvent(userName, domain.getName());
            }

        } catch (Exception ex) {
            Object[] obj = {
                userName, domain.getName()
            };
            throw new CompositeSecurityException(1900011, obj, ex);
        }
    }


    /**
     * Remove the given users from the group.
     *
     * @param memberReferences  References to the users to be removed from the group.
     * @param group
     * @param generateEvents
     */
    @Override
    public void removeUsersFromGroup(RepositoryConnection repoConn, List memberReferences, Group group, boolean generateEvents) throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("removeUsersFromGroup operation for group '" + group.getName() + "' in domain '" + group.getDomain().getName() + "' userNames '" + memberReferences + "'");
        }

        // Each reference resolves its user as in addUsersToGroup, falling back to the group's
        // domain; an unknown user stops with 1900014 after earlier removals are done. Non-members
        // only log, and members pass the all-group and admin-group checks before removal.
        // Unexpected failures become 1900023.
        Domain groupDomain = group.getDomain();
        try {
            DomainType domainType = getDomainType(groupDomain.getDomainTypeName());

            if (!domainType.getCapability("can_edit_group")) {
                throw new CompositeSecurityException(1900018, new Object[]
                    {
                        domainType.getName()
                    });
            }
            for (Iterator it = memberReferences.iterator(); it.hasNext();) {
                DomainMemberReference memberRef = (DomainMemberReference)it.next();
                String userName = memberRef.getMemberName();
                String userDomainName = memberRef.getDomainName();

            	Domain userDomain = repoConn.getDomain(userDomainName);
            	if (userDomain == null) userDomain = groupDomain;

                User user = userDomain.getUser(userName);
                if (user == null) {
                    Object[] obj = { userName, userDomain.getName() };
                    throw new CompositeSecurityException(1900014, obj);
                }

                if (!group.containsMember(user)) {
                    if (logger.isDebug()) {
                        logger.debug("user '" + user.getName() + "' in domain '" + userDomain.getName() + "' is not a member of group '" + group.getName() + "' in domain '" + groupDomain.getName() + "'");
                    }
                } else {
                    if (logger.isDebug()) {
                        logger.debug("removing user '" + user.getName() + "' in domain '" + userDomain.getName() + "' from group '" + group.getName() + "' in domain '" + groupDomain.getName() + "'");
                    }
                    checkForAllGroup(groupDomain, group, user, false);
                    checkForAdminGroup(groupDomain, group, user);
                    group.removeMember(user);
                    if (generateEvents) {
                        ServerEvents.logRemoveUserFromGroupEvent(user.getName(), user.getDomain().getName(), group.getName(), groupDomain.getName());
                    }
                }
            }
        } catch (CompositeSecurityException se) {
            throw se;
        } catch (Exception ex) {
            Object[] obj = { group.getName(), groupDomain.getName() };
            throw new CompositeSecurityException(1900023, obj, ex);
        }
    }


    /**
     * Remove the user from the given groups.
     *
     * @param memberships  References to the groups to be disassociated from the user.
     * @param user
     * @param generateEvents
     */
    @Override
    public void removeUserFromGroups(RepositoryConnection repoConn, User user, List memberships, boolean generateEvents) throws CompositeSecurityException {
        if (logger.isDebug()) {
            logger.debug("removeUserFromGroups operation for user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' groupNames '" + memberships + "'");
        }
        // The capability test uses the user's domain; each group is found in the reference's
        // domain or, failing that, the user's, and checked with that group's domain. An unknown
        // group stops with 1900020; unexpected failures become 1900024.
        Domain userDomain = user.getDomain();
        try {
            DomainType domainType = getDomainType(userDomain.getDomainTypeName());

            if (!domainType.getCapability("can_edit_group")) {
                throw new CompositeSecurityException(1900018, new Object[]
                    {
                        domainType.getName()
                    });
            }
            for (Iterator it = memberships.iterator(); it.hasNext();) {
                DomainMemberReference memberRef = (DomainMemberReference)it.next();
                String groupName = memberRef.getMemberName();
                String groupDomainName = memberRef.getDomainName();

            	Domain groupDomain = repoConn.getDomain(groupDomainName);
            	if (groupDomain == null) groupDomain = userDomain;

                Group group = groupDomain.getGroup(groupName);
                if (group == null) {
                    Object[] obj = { groupName, groupDomain.getName() };
                    throw new CompositeSecurityException(1900020, obj);
                }

                if (!group.containsMember(user)) {
                    if (logger.isDebug()) {
                        logger.debug("user '" + user.getName() + "' in domain '" + userDomain.getName() + "' is not a member of group '" + group.getName() + "' in domain '" + groupDomain.getName() + "'");
                    }
                } else {
                    if (logger.isDebug()) {
                        logger.debug("removing user '" + user.getName() + "' in domain '" + userDomain.getName() + "' from group '" + group.getName() + "' in domain '" + groupDomain.getName() + "'");
                    }
                    checkForAllGroup(groupDomain, group, user, false);
                    checkForAdminGroup(groupDomain, group, user);
                    group.removeMember(user);
                    if (generateEvents) {
                        ServerEvents.logRemoveUserFromGroupEvent(user.getName(), user.getDomain().getName(), group.getName(), group.getDomain().getName());
                    }
                }
            }
        } catch (CompositeSecurityException se) {
            throw se;
        } catch (Exception ex) {
            Object[] obj = { user.getName(), userDomain.getName() };
            throw new CompositeSecurityException(1900024, obj, ex);
        }
    }


    /**
     * Does a synchronization between a locally defined domain in the internal
     * repository and an external domain.
     *
     * @param domain The domain where the actions are performed. The domain MUST be an external domain
     * @param generateEvents If true, generate logging events for membership changes.
     */
    @Override
    public void synchronizeExternalDomain(RepositoryConnection repoConn, Domain domain, boolean generateEvents)
    throws CompositeSecurityException {
        // Logged at info level on every call, unlike the debug messages elsewhere.
        logger.info("synchronizeExternalDomain operation for domain '" + domain.getName() + "'");

        if (domain.getDomainTypeCategory() != 3) {
            throw new CompositeSecurityException(1900001, new Object[]
                {
                    domain.getDomainTypeName()
                });
        }

        // Unlike the other synchronize methods, this one checks for a missing cache entry and
        // reports 1900028.
        ExternalDomain externalDomain = getExternalDomain(domain.getId());
        if (externalDomain == null) {
            throw new CompositeSecurityException(1900028, new Object[]
                {
                    domain.getName()
                });
        }

        // First perform synchronization for groups
        List groups = domain.getGroups();
        // Groups deleted in the first pass are collected here and later taken out of the local
        // list, so the membership pass below never touches a deleted group.
        List removeGroups = new ArrayList();

        Set externalGroupNames = new HashSet(externalDomain.getExternalGroupNames());

        // First pass: a local group whose name the external domain no longer lists is deleted with
        // sync, which can also delete members left only in group 2. These deletions log events
        // whatever generateEvents says; the flag governs only the membership events further down.
        for (Iterator it = groups.iterator(); it.hasNext();) {
            Group group = (Group) it.next();

            boolean test = externalGroupNames.contains(group.getName());
            if (logger.isDebug()) {
                logger.debug("group '" + group.getName() + "' externalGroupNames '" + externalGroupNames + "' is group in externalGroupNames '" + test + "'" );
            }
            if (!test) {
            	if (logger.isDebug()) {
            		logger.debug("group '" + group.getName() + "' does not " + "exist in the external domain '" + domain.getName() + "'. It will be deleted.");
            	}
            	deleteGroup(repoConn, group, true, true);
                removeGroups.add(group);
            }
            test = false;
        }

        // clean up groups removed in the synchronize process
        groups.removeAll(removeGroups);

        List users = domain.getUsers();
        Set externalUserNames = new HashSet(externalDomain.getExternalUserNames());

        // Now perform synchronization for users and group memberships in the local repository.
        for (Iterator usersIt = users.iterator(); usersIt.hasNext();) {
            // Second pass, per local user: a user absent externally is deleted; otherwise each
            // remaining local group gains or loses the user to match the user's external groups,
            // and a user left with no group or only group 2 is deleted. Example: groups {dev, qa},
            // user's external groups {dev}: the user joins dev if missing, leaves qa, and is kept
            // because dev counts.
            User user = (User) usersIt.next();

            boolean test = externalUserNames.contains(user.getName());
            if (logger.isDebug()) {
                logger.debug("user '" + user.getName() + "' externalUserNames '" + externalUserNames + "' is user in externalUserNames '" + test + "'" );
            }
            if (!test) {
            	if (logger.isDebug()) {
            		logger.debug("user '" + user.getName() + "' does not " + "exist in the external domain '" + domain.getName() + "'. It will be deleted.");
            	}
            	deleteUser(repoConn, user, true, true);
            } else {
                Set externalUserGroupNames = new HashSet(externalDomain.getExternalGroupNames(user.getName()));
                for (Iterator it = groups.iterator(); it.hasNext();) {
                    Group group = (Group) it.next();
                    test = externalUserGroupNames.contains(group.getName());
                    if (logger.isDebug()) {
                        logger.debug("user '" + user.getName() + "' externalUserGroupNames '" + externalUserGroupNames + "' group '" + group.getName() + "' is group in user groups '" + test + "'" );
                    }
                    if (test) {
                        if (!group.containsMember(user)) {
                            if (logger.isDebug()) {
                                logger.debug("adding user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' to group '" + group.getName() + "' in domain '" + domain.getName() + "'");
                            }
                            group.acceptMember(user);
                            if (generateEvents) {
                                ServerEvents.logAddUserToGroupEvent(user.getName(), user.getDomain().getName(), group.getName(), group.getDomain().getName());
                            }
                        }
                    }
                    else {
                        if (logger.isDebug()) {
                            logger.debug("removing user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' from group '" + group.getName() + "' in domain '" + domain.getName() + "'");
                        }
                        group.removeMember(user);
                        if (generateEvents) {
                            ServerEvents.logRemoveUserFromGroupEvent(user.getName(), user.getDomain().getName(), group.getName(), group.getDomain().getName());
                        }
                    }
                }

                // Read after the adds and removals above, so the deletion test sees the updated
                // memberships, groups of other domains included.
                List userGroups = user.getMemberGroups();
                if (logger.isDebug()) {
                    logger.debug("user '" + user.getName() + "' userGroups.size '" + userGroups.size() + "'" );
                }
                if (logger.isDebug()) {
                    for (Iterator it = userGroups.iterator(); it.hasNext();) {
                        Group g = (Group)it.next();
                        logger.debug("user '" + user.getName() + "' is a member of group '"+ g.getName() + "'");
                    }
                }
                // user exists in external domain; delete it if it is in no group other than the all group
                if (userGroups.size() == 0
                        || (userGroups.size() == 1
                                && ((Group)userGroups.get(0)).getId() == 2)) {
                    if (logger.isDebug()) {
                        logger.debug("user '" + user.getName() + "' does not belong to any locally " + "defined external domain groups. It will be deleted." );
                    }
                    deleteUser(repoConn, user, true, true);
                }
            }
            test = false;
        }
    }


    /**
     * Updates the domain attributes.
     *
     * @param domain
     * @param attributes being updated
     */
    @Override
    public void updateDomain(RepositoryConnection repoConn, Domain domain, AttributeList attributes, boolean generateEvents, boolean enableTestConnection)
    throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("updateDomain operation for domain '" + domain.getName() + "' enableTestConnection '" + enableTestConnection + "'");
        }

        try {
            // Only category 3 is accepted (1900001). The incoming list is validated and
            // type-checked, then merged into the stored attributes: stored ones are read back with
            // the password decoded, a new administrator password is accepted only if the given
            // current one matches, incoming values overwrite stored ones of the same name, and the
            // merged list is validated again. The ExternalDomain gets the merged list and may test
            // the connection before the repository is written, so a failed test leaves stored
            // attributes as they were while the cached instance already holds the new list.
            if (domain.getDomainTypeCategory() != 3) {
                throw new CompositeSecurityException(1900001, new Object[]
                    {
                        domain.getDomainTypeName()
                    });
            }

            DomainType domainType = getDomainType(domain.getDomainTypeName());

            AttributeDefList attrDefs = domainType.getAttributeDefs();
            attrDefs.validate(attributes);
            checkAttributeListTypes(attributes);

            // Build the update list from the attributes stored in the repository
            AttributeList domainAttrList = getDomainAttributes(domain);
            AttributeList updateAttrList = new AttributeList();

            // Stored type-37 values are text from the repository and are decoded with
            // createFromEncryptedText; a decode failure is an IllegalStateException, wrapped as
            // 1900004.
            for (Iterator it = domainAttrList.iterator();it.hasNext();) {
            	Attribute attr = (Attribute)it.next();
                if (attr == null) continue;

                String name = attr.getName();
                int type = attr.getType();
                Object value = attr.getValue();
                switch (type) {
                case 9:
                	updateAttrList.add(new Attribute(name, type, value));
                	break;
                case 37:
                	EncryptedString password = null;
                	try {
                		password = EncryptedString.createFromEncryptedText((String)value);
                	}
                	catch (Exception ex) {
                		throw new IllegalStateException("Error creating EncryptedString object for attribute \""+name+"\" with type \""+ConvertApi.convertAttributeTypeIntToString(type)+"\" from repository. "+ex.getMessage());
                	}
                	updateAttrList.add(new Attribute(name, type, password));
                	break;
                default:
                	throw new IllegalStateException("Invalid attribute type \""+ConvertApi.convertAttributeTypeIntToString(type)+"\" for attribute \""+name+"\" returned from repository for domain \""+domain.getName()+"\"");
                }
            }

            // Retrieve new password if any so we can do the proper override
            // of the current password.
            Attribute newPasswordAttribute = attributes.get("a_domain_admin_new_password");
            EncryptedString newPassword = null;
            // Only a non-null new password starts the check. Example: incoming
            // a_domain_admin_password "old" as type 9 and a_domain_admin_new_password "new": "old"
            // is encrypted and compared with the stored password; on a match "new" becomes
            // newPassword and replaces the administrator password in the merge loop below, while a
            // mismatch throws IllegalArgumentException, wrapped as 1900004.
            if (newPasswordAttribute != null && newPasswordAttribute.getValue() != null) {
            	// Test against current password first and don't do anything unless the old password
            	// and the existing password match
            	Attribute domainPasswordAttribute = updateAttrList.get("a_domain_admin_password");
            	EncryptedString domainPassword = (EncryptedString)domainPasswordAttribute.getValue();

            	Attribute oldPasswordAttribute = attributes.get("a_domain_admin_password");
            	EncryptedString oldPassword = null;

            	String name = oldPasswordAttribute.getName();
            	int type = oldPasswordAttribute.getType();
            	Object value = oldPasswordAttribute.getValue();
            	// A type-9 current password is clear text and is encrypted for the comparison; a
            	// type-37 one is cast and used as it is.
            	switch (type) {
            	case 9:
            		try {
            			oldPassword = EncryptedString.createFromClearText((String)value);
            		}
            		catch (Exception ex) {
            			throw new IllegalStateException("Error creating EncryptedString object for attribute \""+name+"\" with type \""+ConvertApi.convertAttributeTypeIntToString(type)+"\" from incoming attributes. "+ex.getMessage());
            		}
            		break;
            	case 37:
            		oldPassword = (EncryptedString)value;
            		break;
            	default:
            		throw new IllegalStateException("Error validating current administrator password for attribute \""+name+"\" with type \""+ConvertApi.convertAttributeTypeIntToString(type)+"\"");
            	}

            	// Compared by their clear text: the same password encrypts to a new text each time.
            	if (!domainPassword.equals(oldPassword)) {
            		throw new IllegalArgumentException("Update administrator password failed. Given administrator password does not match the current administrator password.");
            	}

            	name = newPasswordAttribute.getName();
            	type = newPasswordAttribute.getType();
            	value = newPasswordAttribute.getValue();
            	// The new password is converted the same way as the current one above.
            	switch (type) {
            	case 9:
            		try {
            			newPassword = EncryptedString.createFromClearText((String)value);
            		}
            		catch (Exception ex) {
            			throw new IllegalStateException("Error creating EncryptedString object for attribute \""+name+"\" with type \""+ConvertApi.convertAttributeTypeIntToString(type)+"\" from incoming attributes. "+ex.getMessage());
            		}
            		break;
            	case 37:
            		newPassword = (EncryptedString)value;
            		break;
            	default:
            		throw new IllegalStateException("Error updating administrator password for attribute \""+name+"\" with type \""+ConvertApi.convertAttributeTypeIntToString(type)+"\"");
            	}
            }

            // Merge loop: only names already read back from the repository are updated, so an
            // incoming attribute never stored on the domain, or one whose stored entry reports
            // isUnset(), is skipped.
            for (Iterator attributesIt = attributes.iterator();attributesIt.hasNext();) {
            	Attribute attr = (Attribute)attributesIt.next();
                if (attr == null) continue;

                String name = attr.getName();
                int type = attr.getType();
                Object value = attr.getValue();
                Attribute domainAttr = updateAttrList.get(name);
                if (domainAttr == null || domainAttr.isUnset()) continue;

                switch (type) {
                case 9:
                	domainAttr.setValue(value);
                	break;
                case 37:
                	EncryptedString password = null;
                	// An incoming type-37 value that is neither String nor EncryptedString, such
                	// as null, which checkAttributeListTypes lets through, leaves the stored value
                	// in place.
                	if (value instanceof String) {
                		try {
                			password = EncryptedString.createFromClearText((String)value);
                		}
                		catch (Exception ex) {
                			throw new IllegalStateException("Error creating EncryptedString object for attribute \""+name+"\" with type \""+ConvertApi.convertAttributeTypeIntToString(type)+"\" from incoming attributes. "+ex.getMessage());
                		}
                		domainAttr.setValue(password);
                	}
                	else if (value instanceof EncryptedString) {
                		domainAttr.setValue(value);
                	}

                	// If there is a new password for the administrator, then use it instead of the incoming. Populate
                	// the attribute with the new administrator password
                	if (newPassword!=null && "a_domain_admin_password".equals(name)) {
                		domainAttr.setValue(newPassword);
                	}
                	break;
                default:
                	throw new IllegalStateException("Error updating attribute list for attribute \""+name+"\" with type \""+ConvertApi.convertAttributeTypeIntToString(type)+"\"");
                }
            }

            // Validated again because the merged list, not the incoming one, is what the
            // ExternalDomain and the repository receive.
            attrDefs.validate(updateAttrList);

            ExternalDomain externalDomain = getExternalDomain(domain.getId());
            // The ExternalDomain takes the new attributes before the optional test and before the
            // repository writes below.
            externalDomain.setAttributes(updateAttrList);
            if (enableTestConnection) {
                externalDomain.testConnection();
            }

            for (Iterator it = updateAttrList.iterator();it.hasNext();) {
            	Attribute attr = (Attribute)it.next();
                if (attr == null) continue;

                String name = attr.getName();
                int type = attr.getType();
                Object value = attr.getValue();
                switch (type) {
                case 9:
                	domain.setAttribute(name , value);
                	break;
                case 37:
                	// Type-37 values are written as encrypted text; a null value is written as
                	// null.
                	if (value!=null) domain.setAttribute(name , ((EncryptedString)value).getEncrypted());
                	else domain.setAttribute(name, value);
                	break;
                default:
                	throw new IllegalStateException("Error storing attribute \""+name+"\" with type \""+ConvertApi.convertAttributeTypeIntToString(type)+"\". Only \""+ConvertApi.convertAttributeTypeIntToString(9)+"\" \""+ConvertApi.convertAttributeTypeIntToString(37)+"\" attribute types are supported.");
                }
            }

            // The external domain needs to be notified that the attributes have changed
            externalDomain.domainEvent(2);

        } catch (CompositeSecurityException ce) {
            throw ce;
        } catch (Exception ex) {
            Object[] obj = { domain.getName() };
            throw new CompositeSecurityException(1900004, obj, ex);
        }
    }


    /**
     * Update the group by changing the users that are in the group.
     *
     * @param memberReferences  References to the users to be associated with the group.
     * @param group
     * @param generateEvents
     */
    @Override
    public void updateGroupUsers(RepositoryConnection repoConn, Group group, List memberReferences, boolean generateEvents) throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("updateGroupUsers operation for group '" + group.getName() + "' in domain '" + group.getDomain().getName() + "' userNames '" + memberReferences + "'");
        }

        // Makes the group's members equal to the referenced users. Example: members {a, b},
        // references {b, c}: a is removed, b stays, c is added. Duplicate references collapse in
        // the HashSet, which relies on User equality. Unexpected failures become 1900015.
        Domain groupDomain = group.getDomain();
        Domain userDomain  = null;

        try {
            DomainType domainType = getDomainType(groupDomain.getDomainTypeName());

            if (!domainType.getCapability("can_edit_group")) {
                throw new CompositeSecurityException(1900018, new Object[]
                    {
                        domainType.getName()
                    });
            }

            // Every reference is resolved before any change, so an unknown user stops with 1900014
            // and the group is left untouched.
            Set usersToAdd = new HashSet();
            for (Iterator it = memberReferences.iterator(); it.hasNext();) {
                DomainMemberReference memberRef = (DomainMemberReference)it.next();
                String userName = memberRef.getMemberName();
                String userDomainName = memberRef.getDomainName();

            	userDomain = repoConn.getDomain(userDomainName);
            	if (userDomain == null) userDomain = groupDomain;

                User user = userDomain.getUser(userName);
                if (user == null) {
                    Object[] obj = { userName, userDomain.getName() };
                    throw new CompositeSecurityException(1900014, obj);
                }
                usersToAdd.add(user);
            }

            // Find all the users we need to remove
            List existingUsers = group.getUsers();
            for (Iterator existingUsersIt = existingUsers.iterator(); existingUsersIt.hasNext();) {
                User user = (User)existingUsersIt.next();
                // now remove all the users that are not in this list
                if (!usersToAdd.contains(user)) {
                    if (logger.isDebug()) {
                        logger.debug("removing user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' from group '" + group.getName() + "' in domain '" + group.getDomain().getName() + "'");
                    }
                    // Removals pass the all-group and admin-group checks; a refusal stops the loop
                    // after any earlier removals have been made.
                    checkForAllGroup(groupDomain, group, user, false);
                    checkForAdminGroup(groupDomain, group, user);
                    group.removeMember(user);
                    if (generateEvents) {
                        ServerEvents.logRemoveUserFromGroupEvent(user.getName(), user.getDomain().getName(), group.getName(), group.getDomain().getName());
                    }
                }
                // Remove the user from this list, since the user is in the group already
                usersToAdd.remove(user);
            }

            // Now add the remaining members
            for (Iterator usersToAddIt = usersToAdd.iterator(); usersToAddIt.hasNext();) {
                // What is left in usersToAdd after the loop above are the users not yet members.
                User user = (User)usersToAddIt.next();

                userDomain = user.getDomain();
                if (logger.isDebug()) {
                    logger.debug("adding user '" + user.getName() + "' in domain '" + userDomain.getName() + "' to group '" + group.getName() + "' in domain '" + groupDomain.getName() + "'");
                }
                group.acceptMember(user);
                if (generateEvents) {
                    ServerEvents.logAddUserToGroupEvent(user.getName(), user.getDomain().getName(), group.getName(), groupDomain.getName());
                }
            }

        } catch (CompositeSecurityException se) {
            throw se;
        } catch (Exception ex) {
            Object[] obj = { group.getName(), groupDomain.getName() };
            throw new CompositeSecurityException(1900015, obj, ex);
        }
    }


    /**
     * Updates the list of user groups
     *
     * @param membershipReferences  References to the groups to be associated with the user.
     * @param user
     * @param generateEvents
     */
    @Override
    public void updateUserGroups(RepositoryConnection repoConn, User user, List membershipReferences, boolean generateEvents) throws CompositeSecurityException {

        if (logger.isDebug()) {
            logger.debug("updateUserGroups operation for user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' groupNames '" + membershipReferences + "'");
        }

        // Makes the user's memberships equal to the referenced groups, with no can_edit_group
        // test; instead a category-3 group may be listed only when it is in the user's own domain
        // and the user already belongs to it (1900018). Example: user in {x, y}, references {y,
        // z}: x is dropped after the checks, y stays, z is added. An unknown group stops with
        // 1900014 before any change; other failures become 1900027.
        Domain userDomain  = user.getDomain();
        Domain groupDomain = null;

        try {
            Set groupsToAdd = new HashSet();
            for (Iterator it = membershipReferences.iterator(); it.hasNext();) {
                DomainMemberReference memberRef = (DomainMemberReference)it.next();
                String groupName = memberRef.getMemberName();
                String groupDomainName = memberRef.getDomainName();

                groupDomain = repoConn.getDomain(groupDomainName);
                if (groupDomain == null) groupDomain = userDomain;

                Group group = groupDomain.getGroup(groupName);
                if (group == null) {
                    Object[] obj = { groupName, groupDomain.getName() };
                    throw new CompositeSecurityException(1900014, obj);
                }

                // A group of an external domain may only be listed if it belongs to the user's
                // own domain and the user is already a member of it
                if (groupDomain.getDomainTypeCategory() == 3
                    && (userDomain.getId() != groupDomain.getId() || !user.getMemberGroupIds().contains(group.getId()))) {
                    throw new CompositeSecurityException(1900018, new Object[]{
                            groupDomain.getName()
                        });
                }

                groupsToAdd.add(group);
            }

            // Find all the groups we need to remove this user from
            List existingGroups = user.getMemberGroups();
            for (Iterator existingGroupsIt = existingGroups.iterator(); existingGroupsIt.hasNext();) {
                Group group = (Group)existingGroupsIt.next();
                // now remove this user from all the groups that are not in this list
                if (!groupsToAdd.contains(group)) {
                	if (logger.isDebug()) {
                		logger.debug("removing user '" + user.getName() + "' in domain '" + user.getDomain().getName() + "' from group '" + group.getName() + "' in domain '" + group.getDomain().getName() + "'");
                	}
                	// The all-group and admin-group checks receive the user's domain, and
                	// checkForExternalGroup refuses removal from any category-3 group.
                	checkForAllGroup(userDomain, group, user, false);
                	checkForAdminGroup(userDomain, group, user);
                	checkForExternalGroup(group);
                	group.removeMember(user);
                	if (generateEvents) {
                		ServerEvents.logRemoveUserFromGroupEvent(user.getName(), user.getDomain().getName(), group.getName(), group.getDomain().getName());
                	}

                }
                // Remove this group from this list, since the user is in the group already
                groupsToAdd.remove(group);
            }

            // Now add the remaining members
            for (Iterator groupsToAddIt = groupsToAdd.iterator(); groupsToAddIt.hasNext();) {
                Group group = (Group)groupsToAddIt.next();

                groupDomain = group.getDomain();
                checkForExternalGroup(group);
                if (logger.isDebug()) {
                    logger.debug("adding user '" + user.getName() + "' in domain '" + userDomain.getName() + "' to group '" + group.getName() + "' in domain '" + groupDomain.getName() + "'");
                }
                group.acceptMember(user);
                if (generateEvents) {
                    ServerEvents.logAddUserToGroupEvent(user.getName(), user.getDomain().getName(), group.getName(), groupDomain.getName());
                }
            }

        } catch (CompositeSecurityException se) {
            throw se;
        } catch (Exception ex) {
            Object[] obj = { user.getName(), userDomain.getName() };
            throw new CompositeSecurityException(1900027, obj, ex);
        }
    }
}
