/*
 * Provides static server operations for managing the domains, groups and users held in a
 * repository, plus login switches, account lock status, credential checks and external-domain
 * synchronization. Most mutating operations follow one pattern. They take a writable connection
 * from the TransactionContext and verify the session, a full license and an effective right. They
 * then resolve the target through the private lookup helpers and hand the change to the
 * DomainManager in dm. Read operations take a RepositoryConnection directly, check a right through
 * azm and copy repository objects into ApiMember or ApiDomain results. ApiExceptions pass through
 * unchanged, while other exceptions are wrapped in a ServerError ApiException carrying that
 * operation's own code and names.
 */
package com.telrator.server.api.core;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.EncryptedString;
import com.telrator.common.security.SecurityConstants;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.Member;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthenticationManager;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.DomainManager;
import com.telrator.server.security.DomainType;
import com.telrator.server.security.services.AuthenticationLockoutService;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.session.SessionTlv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every member is static, and the only state shared between calls is the logger and the two
 * manager fields; implementing SecurityConstants puts that interface's constants in scope
 * unqualified.
 */
public class UserApi implements SecurityConstants {

    static Logger logger = Logger.getLogger(UserApi.class.getName());

    /**
     * Both managers are fetched once when the class loads and reused by every call. dm performs
     * the structural changes and azm performs the right checks. The results of azm's verify calls
     * are never inspected here, so a refusal has to surface as an exception.
     */
    static final DomainManager dm = DomainManager.Provider.getInstance();
    static final AuthorizationManager azm = AuthorizationManager.Provider.getInstance();

    /**
     * Resolves a domain by name or throws NotFound 9905004 with the name, so callers never receive
     * null.
     */
    private static Domain getDomain(RepositoryConnection repoConn, String domainName) {
        Domain domain = null;

        domain = repoConn.getDomain(domainName);
        if (domain == null) {
            throw new ApiException("NotFound",
                    9905004,
                    domainName);
        }
        return domain;
    }

    /**
     * The domain is resolved first, so a missing domain reports 9905004 before any group lookup; a
     * missing group then yields NotFound 9905016 with both names.
     */
    private static Group getGroup(RepositoryConnection repoConn, String groupName, String domainName) {
        Domain domain = getDomain(repoConn, domainName);

        Group group = domain.getGroup(groupName);
        if (group == null) {
            throw new ApiException("NotFound",
                    9905016,
                    groupName, domainName);
        }
        return group;
    }

    /**
     * Takes an already resolved Domain; a missing user gives NotFound 9905017 with the user name
     * and the domain's own name.
     */
    private static User getUser(Domain domain, String userName) {
        User user = domain.getUser(userName);
        if (user == null) {
            throw new ApiException("NotFound",
                    9905017,
                    userName, domain.getName());
        }
        return user;
    }

    /**
     * Turns repository members into DomainMemberReference entries for API results. A null or empty
     * input returns null, not an empty list, so consumers must handle null references. The domain
     * name is left null when the member lives in the parent domain: with parent 'composite', a
     * member in 'composite' becomes (name, null), while a member in 'ldap1' becomes (name,
     * 'ldap1'). Each element must be a Member or the cast throws ClassCastException, and
     * parentDomainName must be non-null since equals is called on it.
     */
    protected static List createMemberReferences(String parentDomainName, List memberList) {
        if (memberList == null || memberList.size() == 0) {
            return null;
        } else {
            List members = new ArrayList();
            Iterator iter = memberList.iterator();
            while (iter.hasNext()) {
                Member member = (Member) iter.next();
                String domainName = member.getDomain().getName();
                if (parentDomainName.equals(domainName)) {
                    domainName = null;
                }
                members.add(new DomainMemberReference(member.getName(), domainName));
            }
            return members;
        }
    }

    /**
     * Resolves a user purely by lookup with no azm call, so each caller must run its own right
     * check first, as the mutators here do before calling it.
     */
    public static User getUserWithNoRightChecks(RepositoryConnection repoConn, String userName, String domainName) {
        Domain domain = getDomain(repoConn, domainName);
        return getUser(domain, userName);
    }

    /**
     * Returns the user bound to the current thread's session after checking right 1. When no user
     * is bound, the NotFound 9905017 error names the id reported by IdentityService, formatted as
     * uid(n), and gives the domain as 'unknown'.
     */
    public static User getUser(RepositoryConnection repoConn) {
        azm.verifyEffectiveRight(repoConn, 1);

        User user = SessionTlv.getUserInThread(repoConn);
        if (user != null) {
            return user;
        } else {
            throw new ApiException("NotFound",
                    9905017,
                    "uid(" + IdentityService.Provider.getInstance().getUserIdInContext() + ")",
                    "unknown");
        }
    }

    /**
     * Adds the referenced members to one group. The writable connection is obtained outside the
     * try, so a failure there propagates unwrapped. Inside the try, session, license and right 33
     * are checked in that order before the group is resolved.
     */
    public static void addUsersToGroup(TransactionContext tcontext, String groupName,
                                       String domainName, List memberReferences) {
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        try {
            ServerApi.verifySession(tcontext);
            ServerApi.verifyFullLicense(tcontext);
            azm.verifyEffectiveRight(repoConn, 33);

            Group group = getGroup(repoConn, groupName, domainName);
            dm.addUsersToGroup(repoConn, memberReferences, group, true);

        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905022,
                    groupName, domainName);
        }
    }

    /**
     * Counterpart of addUsersToGroup, letting one user join the groups listed in memberships. The
     * user is resolved without its own right check because right 33 has already been verified
     * above; failures that are not ApiExceptions become ServerError 9905023.
     */
    public static void addUserToGroups(TransactionContext tcontext, String domainName,
                                       String userName, List memberships) {
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        try {
            ServerApi.verifySession(tcontext);
            ServerApi.verifyFullLicense(tcontext);
            azm.verifyEffectiveRight(repoConn, 33);

            User user = getUserWithNoRightChecks(repoConn, userName, domainName);
            dm.addUserToGroups(repoConn, user, memberships, true);

        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905023,
                    userName, domainName);
        }
    }

    /**
     * Checks the full license and then always throws NotSupported 9905005, so domainName is never
     * used and a license failure is what surfaces first.
     */
    public static void cancelCreateDomain(TransactionContext tcontext, String domainName) {
        ServerApi.verifyFullLicense(tcontext);
        throw new ApiException("NotSupported",
                9905005);
    }

    /**
     * Creates an external domain through dm. The right is checked on the context's plain
     * connection. The writable connection for the creation is requested only after all checks pass
     * and inside the try, so a failure obtaining it is wrapped as ServerError 9905002.
     */
    public static Domain createDomain(TransactionContext tcontext, String domainName,
                                      String domainTypeName, String annotation, AttributeList attributes) {
        try {
            ServerApi.verifySession(tcontext);
            ServerApi.verifyFullLicense(tcontext);
            azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 33);

            // The two trailing true arguments are the same pair that createGroup and createUser
            // pass to dm.
            return dm.createExternalDomain(tcontext.getWritableRepositoryConnection(),
                    domainName, domainTypeName, annotation, attributes, true, true);

        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905002,
                    domainName);
        }
    }

    public static Group createGroup(TransactionContext tcontext, String groupName, String domainName,
                                    int explicitRights, String annotation) {
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        try {
            ServerApi.verifySession(tcontext);
            ServerApi.verifyFullLicense(tcontext);
            azm.verifyEffectiveRight(repoConn, 33);

            Domain domain = getDomain(repoConn, domainName);
            // Only category 2 refuses group creation; every other category goes to dm. The thrown
            // NotAllowed is itself an ApiException, so the outer catch rethrows it as is rather
            // than wrapping it a second time.
            switch (domain.getDomainTypeCategory()) {
                case 2: // dynamic domain
                    throw new ApiException(
                            new IllegalStateException("Group creation in dynamic domain is not allowed."),
                            "NotAllowed",
                            9905018,
                            groupName, domainName);
                default:
                    return dm.createGroup(repoConn, domain, groupName, explicitRights, annotation, true, true);
            }

        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905018,
                    groupName, domainName);
        }
    }

    /**
     * Creates a user after checking the password against the domain's category and encrypting it;
     * session, license and right 33 are checked first, in the same order as the other mutators.
     */
    public static User createUser(TransactionContext tcontext, String userName,
                                  String domainName, String password, int explicitRights, String annotation) {
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        try {
            ServerApi.verifySession(tcontext);
            ServerApi.verifyFullLicense(tcontext);
            azm.verifyEffectiveRight(repoConn, 33);

            Domain domain = getDomain(repoConn, domainName);
            // Category 2 discards any supplied password, so such users are created with a null
            // EncryptedString. Category 1 demands a non-empty password, and every other category
            // refuses user creation outright. All three refusals share code 9905019 and differ
            // only in their cause message.
            switch (domain.getDomainTypeCategory()) {
                case 2: // dynamic domain
                    password = null;
                    break;
                case 1: { // composite domain
                    if (password == null || "".equals(password))
                        throw new ApiException(
                                new IllegalStateException("User creation with a null or empty password is not allowed."),
                                "NotAllowed",
                                9905019,
                                userName, domainName);
                }
                    break;
                default:
                    throw new ApiException(
                            new IllegalStateException("User creation in external domains is not allowed."),
                            "NotAllowed",
                            9905019,
                            userName, domainName);
            }

            EncryptedString encryptedPassword = null;
            // Only a non-null password reaches this point, which in practice means category 1. The
            // limit counts Java chars, so exactly 64 passes while 65 is refused before any
            // encryption happens.
            if (password != null) {
                // Throw an exception if the password is larger than 64 characters in length.
                if (password.length() > 64) {
                    throw new ApiException(
                            new IllegalStateException("User creation - password string may not exceed 64 characters."),
                            "NotAllowed",
                            9905019,
                            userName, domainName);
                }
                // Clear text is converted here, so dm.createUser only ever receives the encrypted
                // form or null.
                encryptedPassword = EncryptedString.createFromClearText(password);
            }

            return dm.createUser(repoConn, domain, userName, encryptedPassword, explicitRights, annotation, true, true);

        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905019,
                    userName, domainName);
        }
    }

    /**
     * Deletes a domain after the session, license and right 33 checks; getDomain makes a missing
     * name yield NotFound 9905004 instead of a wrapped ServerError.
     */
    public static void destroyDomain(TransactionContext tcontext, String domainName) {
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        try {
            ServerApi.verifySession(tcontext);
            ServerApi.verifyFullLicense(tcontext);
            azm.verifyEffectiveRight(repoConn, 33);

            Domain domain = getDomain(repoConn, domainName);

            dm.deleteDomain(repoConn, domain, true);

        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905006,
                    domainName);
        }
    }

    /**
     * Deletes a group unless it is reserved for the domain's category: ids 1 and 2 in category 1,
     * id 3 in category 2. getGroup has already resolved the domain internally; the second
     * getDomain call fetches it again to read its category.
     */
    public static void destroyGroup(TransactionContext tcontext, String groupName, String domainName) {
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        try {
            ServerApi.verifySession(tcontext);
            ServerApi.verifyFullLicense(tcontext);
            azm.verifyEffectiveRight(repoConn, 33);

            Group group = getGroup(repoConn, groupName, domainName);
            Domain domain = getDomain(repoConn, domainName);
            switch (domain.getDomainTypeCategory()) {
                case 1: // composite domain
                    switch (group.getId()) {
                        case 1:
                        case 2:
                            throw new ApiException(
                                    new IllegalStateException("Operation not allowed for reserved groups in composite domain."),
                                    "NotAllowed",
                                    9905020,
                                    groupName, domainName);
                        default:
                            dm.deleteGroup(repoConn, group, true, true);
                    }
                    break;
                case 2: // dynamic domain
                    switch (group.getId()) {
                        case 3:
                            throw new ApiException(
                                    new IllegalStateException("Operation not allowed for reserved groups in dynamic domain."),
                                    "NotAllowed",
                                    9905020,
                                    groupName, domainName);
                        default:
                            dm.deleteGroup(repoConn, group, true, true);
                    }
                    break;
                // Categories other than 1 and 2 have no reserved groups, so any group there is
                // deleted.
                default:
                    dm.deleteGroup(repoConn, group, true, true);
            }

        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905020,
                    groupName, domainName);
        }
    }

    /**
     * Deletes a user unless it holds a reserved id in a category 1 domain.
     * getUserWithNoRightChecks resolves the domain and user first, so an unknown domain or user is
     * reported before the category is examined.
     */
    public static void destroyUser(TransactionContext tcontext, String userName, String domainName) {
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        try {
            ServerApi.verifySession(tcontext);
            ServerApi.verifyFullLicense(tcontext);
            azm.verifyEffectiveRight(repoConn, 33);

            User user = getUserWithNoRightChecks(repoConn, userName, domainName);
            Domain domain = getDomain(repoConn, domainName);
            switch (domain.getDomainTypeCategory()) {
                case 1: { // composite domain
                    switch (user.getId()) {
                        case -1978:
                        case -1976:
                        case -1975:
                        case -1974:
                        case -1973:
                            throw new ApiException(
                                    new IllegalStateException("Operation not allowed for reserved users in composite domain."),
                                    "NotAllowed",
                                    9905021,
                                    userName, domainName);
                        // The non-reserved delete in a category 1 domain returns immediately;
                        // without this return the shared delete after the switch would run a
                        // second time for the same user.
                        default:
                            dm.deleteUser(repoConn, user, true, true);
                            return;
                    }
                }
            }
            // Reached only for domains whose category is not 1, where no user ids are reserved.
            dm.deleteUser(repoConn, user, true, true);

        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905021,
                    userName, domainName);
        }
    }

    /**
     * Lists all domains at one of two detail levels. 'SIMPLE' needs no right check here, while
     * 'FULL' requires right 17 and adds attributes only where right 16 also holds. Matching is
     * case-sensitive, so 'full' falls into the final branch. Null, empty and unknown values all
     * give IllegalArgument 9905009 with the value.
     */
    public static DomainList getDomains(RepositoryConnection repoConn, String detail) {
        if (detail == null || "".equals(detail)) {
            throw new ApiException("IllegalArgument",
                    9905009,
                    detail);
        } else if (detail.equals("SIMPLE")) {
            return getDomainsDetail(repoConn, false);
        } else if (detail.equals("FULL")) {
            azm.verifyEffectiveRight(repoConn, 17);
            return getDomainsDetail(repoConn, true);
        } else {
            throw new ApiException("IllegalArgument",
                    9905009,
                    detail);
        }
    }

    /**
     * Builds one ApiDomain per repository domain in repository order, always filling name, type
     * name and annotation. With fullDetailFlag set, right 16 is tested per domain through
     * hasEffectiveRight used as a condition, so a false answer leaves the attribute list unset
     * rather than failing the call. An attribute read failure aborts the whole listing with
     * ServerError 9901118.
     */
    private static DomainList getDomainsDetail(RepositoryConnection repoConn, boolean fullDetailFlag) {
        DomainList domainList = new DomainList();

        List domains = repoConn.getDomains();
        for (int i = 0; i < domains.size(); i++) {
            Domain domain = (Domain) domains.get(i);
            ApiDomain apiDomain = new ApiDomain();
            apiDomain.setName(domain.getName());
            apiDomain.setType(domain.getDomainTypeName());
            if (fullDetailFlag && azm.hasEffectiveRight(repoConn, 16)) {
                try {
                    apiDomain.setAttributeList(dm.getDomainAttributes(domain));
                } catch (Exception e) {
                    throw new ApiException(e,
                            "ServerError",
                            9901118);
                }
            }
            apiDomain.setAnnotation(domain.getAnnotation());
            domainList.add(apiDomain);
        }
        return domainList;
    }

    /**
     * Lists a domain's groups as ApiMember records. The scope is validated before the right check,
     * so a bad scope reports IllegalArgument 9905012 even to callers lacking right 17.
     * 'LOCAL_ONLY' returns only groups stored in the repository, while 'ALL' also appends groups
     * that dm reports from the domain's external source.
     */
    public static List getDomainGroups(RepositoryConnection repoConn, String domainName, String scope) {
        // The empty branch accepts exactly these two case-sensitive values; null or anything else
        // reaches the throw.
        if ("ALL".equals(scope) || "LOCAL_ONLY".equals(scope)) {
            ;
        } else {
            throw new ApiException("IllegalArgument",
                    9905012,
                    scope);
        }

        azm.verifyEffectiveRight(repoConn, 17);
        Domain domain = getDomain(repoConn, domainName);

        List memberList = new ArrayList();

        // The result keeps the order in which domain.getGroups returns the stored groups.
        List groups = domain.getGroups();
        for (int i = 0; i < groups.size(); i++) {
            Group group = (Group) groups.get(i);
            // Each stored group carries its explicit rights, the rights azm reports as inherited,
            // and member references whose domain is null when the member belongs to domainName.
            ApiMember member = new ApiMember();
            member.setId(group.getId());
            member.setName(group.getName());
            member.setDomainName(group.getDomain().getName());
            member.setAnnotation(group.getAnnotation());
            member.setMemberReferences(createMemberReferences(domainName, group.getUsers()));
            member.setRights(group.getExplicitRights());
            member.setInheritedRights(azm.getInheritedRights(repoConn, group));
            memberList.add(member);
        }

        // scope cannot be null here because null failed the validation above.
        if (scope.equals("ALL")) {
            List externalGroupNames = null;
            try {
                // A failure reading the external names aborts the call with ServerError 9905013,
                // so no partial list is returned.
                externalGroupNames = dm.getExternalGroupNames(domain);
            } catch (Exception e) {
                throw new ApiException(e,
                        "ServerError",
                        9905013,
                        domainName);
            }

            for (int i = 0; i < externalGroupNames.size(); i++) {
                String externalGroup = (String) externalGroupNames.get(i);
                // External names already stored locally are skipped, so each group appears once.
                // Entries that exist only externally are placeholders with id 0, no annotation or
                // references, and zero explicit and inherited rights. For example, local groups
                // [ops] with external names [ops, sales] yield ops with its real data followed by
                // a placeholder for sales.
                if (domain.getGroup(externalGroup) == null) {
                    ApiMember member = new ApiMember();
                    member.setId(0);
                    member.setName(externalGroup);
                    member.setDomainName(domainName);
                    member.setAnnotation(null);
                    member.setMemberReferences(null);
                    member.setRights(0);
                    member.setInheritedRights(0);
                    memberList.add(member);
                }
            }
        }

        return memberList;
    }

    /**
     * Same structure as getDomainGroups but for users, with scope errors using code 9905014 and
     * external read failures 9905015; stored users also report their locked state and reference
     * the groups they belong to.
     */
    public static List getDomainUsers(RepositoryConnection repoConn, String domainName, String scope) {

        if ("ALL".equals(scope) || "LOCAL_ONLY".equals(scope)) {
            ;
        } else {
            throw new ApiException("IllegalArgument",
                    9905014,
                    scope);
        }

        azm.verifyEffectiveRight(repoConn, 17);
        Domain domain = getDomain(repoConn, domainName);

        List memberList = new ArrayList();

        List users = domain.getUsers();
        for (int i = 0; i < users.size(); i++) {
            User user = (User) users.get(i);
            ApiMember member = new ApiMember();
            member.setId(user.getId());
            member.setName(user.getName());
            member.setDomainName(user.getDomain().getName());
            member.setAnnotation(user.getAnnotation());
            member.setMemberReferences(createMemberReferences(domainName, user.getMemberGroups()));
            member.setRights(user.getExplicitRights());
            member.setInheritedRights(azm.getInheritedRights(repoConn, user));
            member.setLocked(user.isLocked());
            memberList.add(member);
        }

        // External-only users are added as placeholders with id 0 and zero rights, and setLocked
        // is not called for them.
        if ("ALL".equals(scope)) {
            List externalUserNames = null;
            try {
                externalUserNames = dm.getExternalUserNames(domain);
            } catch (Exception e) {
                throw new ApiException(e,
                        "ServerError",
                        9905015,
                        domainName);
            }

            for (int i = 0; i < externalUserNames.size(); i++) {
                String externalUser = (String) externalUserNames.get(i);
                if (domain.getUser(externalUser) == null) {
                    ApiMember member = new ApiMember();
                    member.setId(0);
                    member.setName(externalUser);
                    member.setDomainName(domainName);
                    member.setAnnotation(null);
                    member.setMemberReferences(null);
                    member.setRights(0);
                    member.setInheritedRights(0);
                    memberList.add(member);
                }
            }
        }

        return memberList;
    }

    /**
     * Returns the named groups in the order given, after right 17 and domain resolution. The first
     * missing name aborts with NotFound 9905013 whose cause names the group, so no partial list is
     * returned; an empty names list yields an empty result.
     */
    public static List getGroups(RepositoryConnection repoConn, String domainName, List names) {
        azm.verifyEffectiveRight(repoConn, 17);
        Domain domain = getDomain(repoConn, domainName);

        List memberList = new ArrayList();

        Group group = null;
        String groupName = null;
        try {
            for (int i = 0; i < names.size(); i++) {
                groupName = (String) names.get(i);

                group = domain.getGroup(groupName);
                if (group == null) {
                    throw new ApiException(
                            new IllegalStateException("groupName \"" + groupName + "\" does not exist."),
                            "NotFound",
                            9905013,
                            domainName);
                }

                ApiMember member = new ApiMember();
                member.setId(group.getId());
                member.setName(group.getName());
                member.setDomainName(group.getDomain().getName());
                member.setAnnotation(group.getAnnotation());
                member.setMemberReferences(createMemberReferences(domainName, group.getUsers()));
                member.setRights(group.getExplicitRights());
                member.setInheritedRights(azm.getInheritedRights(repoConn, group));
                memberList.add(member);
            }
        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905013,
                    domainName);
        }

        return memberList;
    }

    /**
     * Scans every group of the domain and keeps those in which group.getUser finds the given user
     * under domainName, so the cost grows with the number of groups. An unknown user is not an
     * error here and simply yields an empty list.
     */
    public static List getGroupsByUser(RepositoryConnection repoConn, String domainName, String userName) {
        azm.verifyEffectiveRight(repoConn, 17);
        Domain domain = getDomain(repoConn, domainName);

        List memberList = new ArrayList();

        Group group = null;
        try {
            List list = domain.getGroups();
            for (int i = 0; i < list.size(); i++) {
                group = (Group) list.get(i);
                User user = group.getUser(domainName, userName);
                if (user != null) {
                    ApiMember member = new ApiMember();
                    member.setId(group.getId());
                    member.setName(group.getName());
                    member.setDomainName(group.getDomain().getName());
                    member.setAnnotation(group.getAnnotation());
                    member.setMemberReferences(createMemberReferences(domainName, group.getUsers()));
                    member.setRights(group.getExplicitRights());
                    member.setInheritedRights(azm.getInheritedRights(repoConn, group));
                    memberList.add(member);
                }
            }
        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905013,
                    domainName);
        }

        return memberList;
    }

    /**
     * Chooses the right from the request. Exactly one name that matches the session user's own
     * name and domain needs only right 1; anything else needs right 17. For example, session user
     * bob@composite asking for ['bob'] in 'composite' checks right 1, while ['bob','carol'] or
     * ['carol'] checks right 17.
     */
    public static List getUsers(RepositoryConnection repoConn, String domainName, List names) {
        if (names.size() != 1) {
            azm.verifyEffectiveRight(repoConn, 17);
        } else {
            // With no user bound to the session thread the self test fails and right 17 is
            // required.
            User self = SessionTlv.getUserInThread(repoConn);
            if (self != null
                && domainName.equals(self.getDomain().getName())
                && ((String) names.get(0)).equals(self.getName())) {
                azm.verifyEffectiveRight(repoConn, 1);
            } else {
                azm.verifyEffectiveRight(repoConn, 17);
            }
        }
        // The domain is resolved only after the right check, so a refused caller gets the right
        // error rather than a NotFound.
        Domain domain = getDomain(repoConn, domainName);

        List memberList = new ArrayList();

        User user = null;
        String userName = null;
        try {
            // As in getGroups, the first unknown name aborts the call with NotFound 9905015 whose
            // cause names the user.
            for (int i = 0; i < names.size(); i++) {
                userName = (String) names.get(i);
                user = domain.getUser(userName);
                if (user == null) {
                    throw new ApiException(
                            new IllegalStateException("userName \"" + userName + "\" does not exist."),
                            "NotFound",
                            9905015,
                            domainName);
                }
                ApiMember member = new ApiMember();
                member.setId(user.getId());
                member.setName(user.getName());
                member.setDomainName(user.getDomain().getName());
                member.setAnnotation(user.getAnnotation());
                member.setMemberReferences(createMemberReferences(domainName, user.getMemberGroups()));
                member.setRights(user.getExplicitRights());
                member.setInheritedRights(azm.getInheritedRights(repoConn, user));
                member.setLocked(user.isLocked());
                memberList.add(member);
            }
        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905015,
                    domainName);
        }

        return memberList;
    }

    /**
     * Lists the users of one group, checking only right 1. Unlike getGroups, a missing group is
     * not an error: the empty list is returned at once. Each user is reported with references to
     * the groups it belongs to and its locked state.
     */
    public static List getUsersByGroup(RepositoryConnection repoConn, String domainName, String groupName) {
        azm.verifyEffectiveRight(repoConn, 1);
        Domain domain = getDomain(repoConn, domainName);

        List memberList = new ArrayList();

        User user = null;
        try {
            Group group = domain.getGroup(groupName);
            if (group == null) {
                return memberList;
            }
            List list = group.getUsers();

            for (int i = 0; i < list.size(); i++) {
                user = (User) list.get(i);
                ApiMember member = new ApiMember();
                member.setId(user.getId());
                member.setName(user.getName());
                member.setDomainName(user.getDomain().getName());
                member.setAnnotation(user.getAnnotation());
                member.setMemberReferences(createMemberReferences(domainName, user.getMemberGroups()));
                member.setRights(user.getExplicitRights());
                member.setInheritedRights(azm.getInheritedRights(repoConn, user));
                member.setLocked(user.isLocked());
                memberList.add(member);
            }
        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905015,
                    domainName);
        }

        return memberList;
    }

    /**
     * Returns attribute definitions for a domain type after right 17. An unknown type name yields
     * an empty AttributeDefList rather than NotFound, and other failures become ServerError
     * 9901117.
     */
    public static AttributeDefList getDomainTypeAttributeDefs(RepositoryConnection repoConn, String domainTypeName) {
        azm.verifyEffectiveRight(repoConn, 17);

        try {
            DomainType domainType = dm.getDomainType(domainTypeName);
            if (domainType == null)
                return new AttributeDefList();
            return domainType.getAttributeDefs();

        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9901117);
        }
    }

    /**
     * Returns the domain types as dm reports them after right 17; failures that are not
     * ApiExceptions become ServerError 9901116.
     */
    public static List getDomainTypes(RepositoryConnection repoConn) {
        azm.verifyEffectiveRight(repoConn, 17);

        try {
            return dm.getDomainTypes();
        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9901116);
        }
    }

    /**
     * Removes one user from the listed groups; the parameter order here is user name before domain
     * name, the reverse of addUserToGroups. Failures share code 9905023 with the other per-user
     * membership changes.
     */
    public static void removeUserFromGroups(TransactionContext tcontext,
                                            String userName, String domainName, List memberships) {
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        try {
            ServerApi.verifySession(tcontext);
            ServerApi.verifyFullLicense(tcontext);
            azm.verifyEffectiveRight(repoConn, 33);

            User user = getUserWithNoRightChecks(repoConn, userName, domainName);

            dm.removeUserFromGroups(repoConn, user, memberships, true);
        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905023,
                    userName, domainName);
        }
    }

    /**
     * Removes the listed members from one group, the inverse of addUsersToGroup, and shares its
     * error code 9905022.
     */
    public static void removeUsersFromGroup(TransactionContext tcontext,
                                            String groupName, String domainName, List members) {
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        try {
            ServerApi.verifySession(tcontext);
            ServerApi.verifyFullLicense(tcontext);
            azm.verifyEffectiveRight(repoConn, 33);

            Group group = getGroup(repoConn, groupName, domainName);
            dm.removeUsersFromGroup(repoConn, members, group, true);

        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905022,
                    groupName, domainName);
        }
    }

    /**
     * Updates a domain's annotation and attributes. The lookup is inline rather than through
     * getDomain but gives the same NotFound 9905004. hasAnnotation tells 'leave the annotation
     * alone' apart from 'set it to this value', which may be null. The annotation is set on the
     * domain object before dm.updateDomain applies the attribute list.
     */
    public static void updateDomain(TransactionContext tcontext, String domainName,
                                    AttributeList attributeList, String annotation, boolean hasAnnotation) {
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        try {
            ServerApi.verifySession(tcontext);
            ServerApi.verifyFullLicense(tcontext);
            azm.verifyEffectiveRight(repoConn, 33);

            Domain domain = repoConn.getDomain(domainName);

            if (domain == null) {
                throw new ApiException("NotFound",
                        9905004,
                        domainName);
            }

            if (hasAnnotation)
                domain.setAnnotation(annotation);

            dm.updateDomain(repoConn, domain, attributeList, true, true);

        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905011,
                    domainName);
        }
    }

    /**
     * Updates membership, annotation and rights of a group. A null memberReferences, a null
     * explicitRights or a false hasAnnotation leaves that part unchanged. Both reserved-group
     * checks run before any change, so a refused request modifies nothing. After them membership
     * goes through dm first, then annotation and rights are set directly on the group.
     */
    public static void updateGroup(TransactionContext tcontext,
                                   String groupName, String domainName, List memberReferences,
                                   Integer explicitRights, String annotation, boolean hasAnnotation) {
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        try {
            ServerApi.verifySession(tcontext);
            ServerApi.verifyFullLicense(tcontext);
            azm.verifyEffectiveRight(repoConn, 33);

            Group group = getGroup(repoConn, groupName, domainName);

            // reserved groups keep their annotation and rights
            if (hasAnnotation && 
                (group.getId() == 2 ||
                 group.getId() == 3 ||
                 group.getId() == 1) &&
                !annotation.equals(group.getAnnotation())) {
                throw new ApiException("NotAllowed", 
                        9901471, 
                        groupName, domainName);
            }

            // Resubmitting a reserved group's current value is allowed, and only a value different
            // from the stored rights is refused. For example, group id 1 with stored rights 5
            // accepts explicitRights 5 and refuses 7, both under code 9901471.
            if (explicitRights != null && 
                (group.getId() == 2 ||
                 group.getId() == 3 ||
                 group.getId() == 1) &&
                explicitRights.intValue() != group.getExplicitRights()) {
                throw new ApiException("NotAllowed", 
                        9901471, 
                        groupName, domainName);
            }

            if (memberReferences != null) {
                dm.updateGroupUsers(repoConn, group, memberReferences, true);
            }
            if (hasAnnotation)
                group.setAnnotation(annotation);
            if (explicitRights != null)
                group.setExplicitRights(explicitRights.intValue());

        } catch (ApiException uae) {
            throw uae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905022,
                    groupName, domainName);
        }
    }

    /**
     * Updates a user's groups, password, annotation and rights in one call, each part optional.
     * Only right 1 is required up front, so a password change alone needs nothing more here.
     * Groups, annotation and rights each demand right 33 at the point they are applied.
     */
    public static void updateUser(TransactionContext tcontext, String userName, String domainName,
                                  List groups, String oldPassword, String newPassword, boolean hasPassword,
                                  Integer explicitRights, String annotation, boolean hasAnnotation) {
        try {
            ServerApi.verifySession(tcontext);
            // The full-license check is skipped in exactly one case: a password change where the
            // caller's id in context is -1973 and the target is admin in composite, both compared
            // case-insensitively. Any other caller or target, and any request without a password
            // change, is checked.
            if (hasPassword) {
                if ((IdentityService.Provider.getInstance().getUserIdInContext() != -1973)
                    || !("admin".equalsIgnoreCase(userName) && "composite".equalsIgnoreCase(domainName))) {
                    ServerApi.verifyFullLicense(tcontext);
                }
            } else {
                ServerApi.verifyFullLicense(tcontext);
            }

            // The writable connection is taken after the session and license checks and inside the
            // try, so a failure obtaining it is wrapped as ServerError 9905023.
            RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
            azm.verifyEffectiveRight(repoConn, 1);

            User user = getUserWithNoRightChecks(repoConn, userName, domainName);

            // reserved users keep their annotation and rights
            if (hasAnnotation && 
                (user.getId() == -1973 ||
                 user.getId() == -1974 ||
                 user.getId() == -1975 ||
                 user.getId() == -1976 ||
                 user.getId() == -1978) && 
                !annotation.equals(user.getAnnotation())) {
                throw new ApiException("NotAllowed", 
                        9901472, 
                        userName, domainName);
            }

            // Same rule as for the annotation: for a reserved id, passing the stored rights value
            // is accepted and only a differing value is refused with 9901472, before any change is
            // made.
            if (explicitRights != null && 
                (user.getId() == -1973 ||
                 user.getId() == -1974 ||
                 user.getId() == -1975 ||
                 user.getId() == -1976 ||
                 user.getId() == -1978) && 
                explicitRights.intValue() != user.getExplicitRights()) {
                throw new ApiException("NotAllowed", 
                        9901472, 
                        userName, domainName);
            }

            // Group membership changes require right 33 even though the update as a whole only
            // needed right 1.
            if (groups != null) {
                azm.verifyEffectiveRight(repoConn, 33);
                dm.updateUserGroups(repoConn, user, groups, true);
            }

            // The old and new passwords are handed to dm as clear text; no right beyond 1 is
            // checked in this method for this step.
            if (hasPassword) {
                dm.changeUserPassword(repoConn, user, oldPassword, newPassword, true);
            }

            if (hasAnnotation) {
                azm.verifyEffectiveRight(repoConn, 33);
                user.setAnnotation(annotation);
            }

            if (explicitRights != null) {
                azm.verifyEffectiveRight(repoConn, 33);
                user.setExplicitRights(explicitRights.intValue());
            }

        } catch (ApiException uae) {
            throw uae;
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905023,
                    userName, domainName);
        }
    }

    /**
     * Lock or unlock the specified user.
     * @param tcontext the transaction context
     * @param userMoniker name of the user to lock or unlock
     * @param lock true to lock the user's account, false to unlock it
     * @return true = the account is now locked, false = it is unlocked now
     * @throws Exception when the user name is invalid or the account may not be locked.
     */
    public static Boolean updateUserLockStatus(TransactionContext tcontext, String userMoniker,
                                               Boolean lock) throws Exception {
        // Right 32 is checked before the arguments are examined, so even a call with null
        // arguments must pass it; a null moniker or lock then returns false without touching any
        // account.
        azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 32);

        if (userMoniker == null || lock == null) {
            return Boolean.FALSE;
        }

        // A moniker of exactly name@domain is split into user and domain. Any other shape, such as
        // 'alice' or 'a@b@c', looks in the 'composite' domain for the moniker as a whole. For
        // example, ' alice@corp ' is trimmed and finds alice in corp, while 'alice' finds alice in
        // composite.
        String[] userParts = userMoniker.trim().split("@");
        Domain domain = tcontext.getRepositoryConnection().getDomain(userParts.length == 2 ? userParts[1] : "composite");
        if (domain == null) {
            throw new Exception("Invalid user name: " + userMoniker);
        }

        User user = domain.getUser(userParts.length == 2 ? userParts[0] : userMoniker);
        if (user == null) { // no user found
            throw new Exception("Invalid user name: " + userMoniker);
        } else {
            // These users may not be locked or unlocked:
            switch (Integer.valueOf(user.getId())) {
                case -1978:
                case -1977:
                case -1975:
                case -1974:
                case -1973:
                case -1:
                    // These ids are refused whatever the lock flag, with a plain Exception as the
                    // throws clause declares, not an ApiException.
                    throw new Exception("The account for " +
                                        user.getName() +
                                        " may not be locked.");
                default: {
                    // The context is switched to mode 1 and the connection made writable only
                    // after validation, so a rejected request leaves the connection as it was.
                    tcontext.setMode(1);
                    tcontext.getRepositoryConnection().makeWritable();
    
                    // Locking only sets the flag, while the unlock branch also calls into
                    // AuthenticationLockoutService.
                    if (lock != null && lock) {
                        // true = requested to lock the user account
                        user.setLocked(true);
                    } else {
                        user.setLocked(false);
                        // Also reset the authentication lockout of the user.
                        AuthenticationLockoutService.resetAthnLockout(user);
                    }
    
                    // find the user in the current request context, to track this event:
                    User currUser = SessionTlv.getUserInThread(tcontext.getRepositoryConnection());
    
                    // The event records the moniker as passed in, the acting user as name@domain
                    // from the session, and the requested lock flag.
                    ServerEvents.logUserLockStatusChange(
                            userMoniker, currUser.getName() + "@" + currUser.getDomain().getName(), lock);
                    // The result is read back from the user rather than echoed from lock.
                    // markUserUnlocked receives its negation, so it gets true after an unlock and
                    // false after a lock.
                    boolean statusNow = user.isLocked();
    
                    AuthenticationLockoutService.markUserUnlocked(user.getId(), !statusNow);
    
                    return Boolean.valueOf(statusNow);
                }
            }
        }
    }

    /**
     *
     * @param tcontext
     * @param type
     * @param allow true to enable, false to disable
     */
    public static void enableLogin(TransactionContext tcontext, String type, boolean allow) {
        // preconditions
        ServerApi.verifySession(tcontext);
        // Toggles anonymous or dynamic login by writing a Boolean config attribute. The session is
        // verified before the writable connection is taken, and right 33 is checked before the
        // type is validated; no license check is made.
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        azm.verifyEffectiveRight(repoConn, 33);
        // validate param

        if ("dynamic".equals(type) || "anonymous".equals(type)) {
            // Type matching is case-sensitive, and any other value, including null, gives
            // IllegalArgument 9901096.
            ;
        } else {
            throw new ApiException("IllegalArgument",
                    9901096,
                    "enableLogin", "None.");
        }

        // Each type maps to its own attribute path; the value is stored as Boolean.TRUE or
        // Boolean.FALSE with 1 as the attribute's second constructor argument, and false is passed
        // as setConfigAttribute's second argument.
        if ("anonymous".equals(type)) {
            repoConn.setConfigAttribute(new Attribute("/server/config/security/enableAnonymousLogin",
                    1, allow ? Boolean.TRUE : Boolean.FALSE), false);
        } else {
            repoConn.setConfigAttribute(new Attribute("/server/config/security/enableDynamicLogin",
                    1, allow ? Boolean.TRUE : Boolean.FALSE), false);
        }
    }

    /**
     * authenticate a user with the give password without establishing or altering
     * the current session.
     * Exceptions are thrown on failure.
     * 
     * @param tcontext
     * @param userName
     * @param domainName
     * @param password
     */
    public static void authenticateUser(TransactionContext tcontext, String userName,
                                        String domainName, String password) {
        // validate params, get transaction object.
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        // Uses the ordinary connection rather than a writable one and checks only the session and
        // right 17, with no license check.
        ServerApi.verifySession(tcontext);
        // requires read rights on domains
        azm.verifyEffectiveRight(repoConn, 17);
        // verify domain exists
        Domain domain = repoConn.getDomain(domainName);
        // The domain is checked here so an unknown domain reports NotFound 9905004 instead of a
        // wrapped authentication failure.
        if (domain == null) {
            throw new ApiException("NotFound",
                    9905004,
                    domainName);
        }

        // authenticate user.
        try {
            AuthenticationManager manager = AuthenticationManager.Provider.getInstance();
            // Every exception from authenticate is wrapped as ServerError 9905024 with the user
            // and domain names, so returning normally is the only sign that the credentials were
            // accepted.
            manager.authenticate(repoConn, userName, domainName, password);
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905024,
                    userName, domainName);
        }
    }

    /**
     * Synchronizes an external domain with its source after right 33 on a writable connection and
     * an existence check giving NotFound 9905004; any failure during synchronization becomes
     * ServerError 9905025.
     */
    public static void synchronizeExternalDomain(TransactionContext tcontext, String domainName) {
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // check rights
        azm.verifyEffectiveRight(repoConn, 33);

        // check domain exists
        Domain domain = repoConn.getDomain(domainName);
        if (domain == null)
            throw new ApiException("NotFound",
                    9905004,
                    domainName);

        // synchronize domain.
        try {
            // This local variable shadows the static dm field for the rest of the try block.
            DomainManager dm = DomainManager.Provider.getInstance();
            dm.synchronizeExternalDomain(repoConn, domain, true);
        } catch (Exception e) {
            throw new ApiException(e,
                    "ServerError",
                    9905025,
                    domainName);
        }
    }
}
