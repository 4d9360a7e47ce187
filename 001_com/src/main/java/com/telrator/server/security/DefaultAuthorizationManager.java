/*
 * Decides whether a member may do something in the repository and reads and writes the privilege
 * tables behind those decisions. Global rights are bit masks taken from a Member: explicit rights
 * are checked first, then explicit OR inherited. Resource and column privileges are built by
 * OR-ing bits derived from those rights, an ownership bit, and the entries for the member and its
 * groups in the resource's PrivilegeTable. Most public overloads fill in missing arguments, such
 * as the member bound to the current thread by SessionTlv or the resource owner, and then call one
 * private Internal method. Writers never change a fetched PrivilegeTable; they build a new one
 * from it and pass that to markPrivilegeTableDirty on the connection.
 */
package com.telrator.server.security;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.logging.Logger;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Member;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.User;
import com.telrator.server.repository.internal.MemberImpl;
import com.telrator.server.repository.internal.RepositoryConnectionImpl;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.SessionTlv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;

/**
 * Single shared instance. getInstance creates it, and init registers it with
 * AuthorizationManager.Provider.
 */
public final class DefaultAuthorizationManager implements AuthorizationManager {

    private static Logger logger = Logger.getLogger(AuthorizationManager.class);

    /**
     * Created lazily by getInstance under the class monitor; init takes the same monitor because
     * it is a static synchronized method.
     */
    private static DefaultAuthorizationManager instance = null;

    private static final int NO_WRITE_PERMISSION = 0xD; // 1101
    private static final int WRITE_PERMISSION_MASK = 0xfffffff2; // ~0xD

    /**
     * Private so that getInstance is the only way to create the instance.
     */
    private DefaultAuthorizationManager() { }

    /**
     * Lets the user through if isGranted is true; otherwise permission.check decides, called with
     * this manager so it can use the rights and privilege queries below. A refusal throws
     * ApiException with code 9904012 and the user and permission names.
     */
    @Override
    public void verifyPermission(RepositoryConnection repoConn, CisPermission permission, Resource... resources) {
        CisIdentityMember user = getUserInThread(repoConn);
        boolean checkIsOK = false;
        CompositeRuntimeException exception = null;
        try {
            // The || short-circuits, so permission.check is never called for a user who already
            // holds the permission.
            checkIsOK = user.isGranted(permission) || permission.check(this, repoConn, user, resources);
        } catch (CompositeRuntimeException e) {
            exception = e;
        } finally {
            // A CompositeRuntimeException from the check becomes the cause of the ApiException, so
            // the caller sees the same code 9904012 as for a plain refusal.
            if (exception != null) {
                throw new ApiException(exception, "Security", 9904012,
                                       new Object[]{user.getName(), permission.getName()});
            }
            // Reached when the check returned false, and also when a different exception left
            // checkIsOK at its initial false.
            if (!checkIsOK) {
                throw new ApiException("Security", 9904012, new Object[]{user.getName(), permission.getName()});
            }
        }
    }

    /**
     * Same decision as verifyPermission, but returns false instead of throwing, and exceptions
     * from permission.check reach the caller unchanged.
     */
    @Override
    public boolean hasPermission(RepositoryConnection repoConn, CisPermission permission, Resource... resources) {
        CisIdentityMember user = getUserInThread(repoConn);
        return user.isGranted(permission) || permission.check(this, repoConn, user, resources);
    }

    /**
     * The null test and the creation run inside the class lock, so two threads calling at once
     * cannot create two instances.
     */
    static DefaultAuthorizationManager getInstance() {
        synchronized (DefaultAuthorizationManager.class) {
            if (instance == null) {
                instance = new DefaultAuthorizationManager();
            }
        }
        return instance;
    }

    /**
     * Must run before AuthorizationManager.Provider can hand out this manager; calling it again
     * registers the same instance again.
     */
    public static synchronized void init() {
        AuthorizationManager.Provider.register(DefaultAuthorizationManager.getInstance());
    }

    private Collection getGroupIds(RepositoryConnection repoConn, int memberId) {
        long stime = System.currentTimeMillis();
        if (memberId == -1) {
            return Collections.EMPTY_LIST;
        }
        Member m = repoConn.getUser(memberId);
        if (m == null) {
            m = repoConn.getGroup(memberId);
            if (m == null) {
                throw new IllegalStateException("Member id="+memberId+" does not exist.");
            }
        }
        Collection groupIds = m.getMemberGroupIds();
        if (ServerProfile.isDetailedProfilingOn()) {
            ServerProfile.setTime("internal.privileges.get.getGroupIds", System.currentTimeMillis() - stime);
        }
        return groupIds;
    }

    /**
     * Returns the group ids the member belongs to, or an empty list for null, so callers can loop
     * without a null check. Callers cast each element to Integer.
     */
    private Collection getGroupIds(RepositoryConnection repoConn, Member m) {
        long stime = System.currentTimeMillis();
        if (m == null) {
            return Collections.EMPTY_LIST;
        }
        Collection groupIds = m.getMemberGroupIds();
        if (ServerProfile.isDetailedProfilingOn()) {
            ServerProfile.setTime("internal.privileges.get.getGroupIds", System.currentTimeMillis() - stime);
        }
        return groupIds;
    }

    /**
     * Opens its own read-only connection for the thread's user and closes it in the finally block,
     * even when the check throws. The argument false is passed to close each time.
     */
    @Override
    public boolean hasEffectiveRight(int rights) {
        // open a new connection for the current member id
        RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        try {
            return hasEffectiveRight(repoConn, getUserInThread(repoConn), rights);
        } finally {
            // Guards against a provider that returned no connection, so finally does not throw
            // NullPointerException and hide the original outcome.
            if (repoConn!=null) {
                repoConn.close(false);
            }
        }
    }

    /**
     * Uses the caller's connection and does not reconnect the thread user to it, unlike the Member
     * overload below.
     */
    @Override
    public boolean hasEffectiveRight(RepositoryConnection repoConn, int rights) {
        return hasEffectiveRight(repoConn, getUserInThread(repoConn), rights);
    }

    /**
     * Looks the member up by id and goes straight to the internal check without reconnectMember;
     * an unknown id gives a null member, which fails any non-zero request.
     */
    @Override
    public boolean hasEffectiveRight(RepositoryConnection repoConn, int memberId, int rights) {
        return hasEffectiveRightInternal(repoConn, repoConn.getMember(memberId), rights);
    }

    /**
     * A null member fails at once here, even for a zero request, which the internal method would
     * allow.
     */
    @Override
    public boolean hasEffectiveRight(RepositoryConnection repoConn, Member member, int rights) {
        if (member == null) {
            return false;
        }
        // Binds the member to repoConn before its rights are read, so the lookups use the
        // connection the caller passed in.
        reconnectMember(repoConn, member);
        return hasEffectiveRightInternal(repoConn, member, rights);
    }

    /**
     * Returns true only when every bit of rights is present. Example: required 0x6, explicit 0x4,
     * inherited 0x2 gives 0x4 | 0x2 = 0x6, so true.
     */
    private boolean hasEffectiveRightInternal(RepositoryConnection repoConn, Member member, int rights) {
        long stime = System.currentTimeMillis();
        try {
            // wrap the member as a CisIdentityMember
            if (member != null && !(member instanceof CisIdentityMember)) {
                CisIdentity identity = new CisIdentity(member.getId());
                Subject subject = SessionTlv.getPreSessionSubject();
                // Uses the pre-session Subject from SessionTlv when one exists, and an empty
                // Subject otherwise.
                identity.setSubject(subject == null ? new Subject() : subject); 
                member = new CisIdentityMember((MemberImpl)member, identity);
            }
            
            // no rights required
            if (rights == 0) {
                return true;
            }

            // Because a zero request has already returned true, a null member passes a zero
            // request and fails any other.
            if (member == null) {
                return false;
            }

            // Ids -1973 and 1 return true for any request without reading their rights.
            int memberId = member.getId();
            // admin accounts have all rights
            if (memberId == -1973 || memberId == 1) {
                return true;
            }

            // get directly assigned rights
            int memberRights = member.getExplicitRights();
            // Fast path: when the explicit bits already cover the request, getInheritedRights is
            // never called.
            if ((memberRights & rights) == rights) {
                return true;
            }

            // get inherited rights
            int effectiveRights = memberRights | member.getInheritedRights();
            // Example: required 0x8 with explicit 0x4 and inherited 0x0 gives 0x4, which does not
            // contain 0x8, so false.
            if ((effectiveRights & rights) != rights) {
                return false;
            }
            return true;
        } finally {
            // Runs in finally, so the time is recorded for every early return as well.
            if (ServerProfile.isDetailedProfilingOn()) {
                ServerProfile.setTime("internal.privileges.hasEffectiveRight",System.currentTimeMillis() - stime);
            }
        }
    }

    /**
     * Every "current user" overload in this class goes through here, so they all see the same
     * thread-bound member.
     */
    private static CisIdentityMember getUserInThread(RepositoryConnection repoConn) {
        return SessionTlv.getUserInThread(repoConn);
    }

    /**
     * Checks the thread user's rights against repoConn and throws on failure; the thread user is
     * reconnected to repoConn first.
     */
    @Override
    public void verifyEffectiveRight(RepositoryConnection repoConn, int rights) {
        Member member = getUserInThread(repoConn);
        reconnectMember(repoConn, member);
        verifyEffectiveRight(repoConn, member, rights, null);
    }

    /**
     * Same as the overload above, but the operation name is carried into the exception so the
     * message uses code 9904011.
     */
    @Override
    public void verifyEffectiveRight(RepositoryConnection repoConn, int rights, String operation) {
        Member member = getUserInThread(repoConn);
        reconnectMember(repoConn, member);
        verifyEffectiveRight(repoConn, member, rights, operation);
    }

    /**
     * Looks the user up with getUser, so a group id gives null and the check then fails for any
     * non-zero rights. The user is not reconnected.
     */
    @Override
    public void verifyEffectiveRight(RepositoryConnection repoConn, int userId, int rights) {
        verifyEffectiveRight(repoConn, repoConn.getUser(userId), rights, null);
    }

    /**
     * Does nothing when the check passes. On failure, the exception reports the user's name, the
     * required rights and the rights actually held, converted to text by ConvertApi.
     */
    private void verifyEffectiveRight(RepositoryConnection repoConn, Member user, int rights, String operation) {
        if (!hasEffectiveRightInternal(repoConn, user, rights)) {
            int userId = -1;
            if (user != null) {
                userId = user.getId();
            }
            // A null user leaves userId at -1 and is reported as "invalid user" instead of being
            // looked up.
            String userName = userId != -1 ? repoConn.getUser(userId).getName() : "invalid user";
            int userRights = getEffectiveRights(repoConn, userId);
            
            // Without an operation the message uses code 9904004; with one it uses 9904011 and has
            // the operation as a fourth argument.
            if (operation == null) {
                throw new ApiException("Security", 9904004, new Object[]{userName,
                                       ConvertApi.convertToRightsString(rights),
                                       ConvertApi.convertToRightsString(userRights)});
            }
            throw new ApiException("Security", 9904011, new Object[]{userName,
                                   ConvertApi.convertToRightsString(rights),
                                   ConvertApi.convertToRightsString(userRights),operation});
        }
    }

    /**
     * Returns 0 when no user is bound to the thread, through the null check of the Member
     * overload.
     */
    @Override
    public int getEffectiveRights(RepositoryConnection repoConn) {
        return getEffectiveRights(repoConn, getUserInThread(repoConn));
    }

    @Override
    public int getEffectiveRights(RepositoryConnection repoConn, int memberId) {
        return getEffectiveRightsInternal(repoConn, repoConn.getMember(memberId));
    }

    /**
     * Reconnects a non-null member before reading its effective rights; null gives 0.
     */
    @Override
    public int getEffectiveRights(RepositoryConnection repoConn, Member member) {
        if (member == null) {
            return 0;
        }
        reconnectMember(repoConn, member);
        return getEffectiveRightsInternal(repoConn, member);
    }

    /**
     * Takes the member's own getEffectiveRights value, unlike hasEffectiveRightInternal, which
     * combines explicit and inherited rights itself.
     */
    private int getEffectiveRightsInternal(RepositoryConnection repoConn, Member member) {
        if (member == null) {
            return 0;
        }
        return member.getEffectiveRights();
    }

    /**
     * Looks the member up by id and reads inherited rights without reconnectMember; an unknown id
     * gives 0.
     */
    @Override
    public int getInheritedRights(RepositoryConnection repoConn, int memberId) {
        return getInheritedRightsInternal(repoConn, repoConn.getMember(memberId));
    }
    
    @Override
    public int getInheritedRights(RepositoryConnection repoConn) {
        return getInheritedRights(repoConn, getUserInThread(repoConn));
    }

    /**
     * Reconnects the member before reading inherited rights; null gives 0.
     */
    @Override
    public int getInheritedRights(RepositoryConnection repoConn, Member member) {
        if (member != null) {
            reconnectMember(repoConn, member);
            return member.getInheritedRights();
        }
        return 0;
    }

    /**
     * Public despite its name; does the same as the overload above without reconnecting the
     * member.
     */
    @Override
    public int getInheritedRightsInternal(RepositoryConnection repoConn, Member member) {
        if (member != null) {
            return member.getInheritedRights();
        }
        return 0;
    }

    /**
     * Checks the thread user against the resource or domain resId, passing its owner so the
     * system-owned rule can apply.
     */
    @Override
    public boolean hasEffectiveResourcePrivilege(RepositoryConnection repoConn, int resId, int priv) {
        return hasEffectiveResourcePrivilege(repoConn, resId, getUserInThread(repoConn), priv);
    }

    /**
     * Resolves both the owner and the member by id; the member is not reconnected.
     */
    @Override
    public boolean hasEffectiveResourcePrivilege(RepositoryConnection repoConn, int resId, int memberId,
                                                 int priv) {
        return hasEffectiveResourcePrivilegeInternal(repoConn, getResourceOrDomainOwner(repoConn, resId), resId, repoConn.getMember(memberId), priv);
    }

    @Override
    public boolean hasEffectiveResourcePrivilege(RepositoryConnection repoConn, int resId, Member member, int priv) {
        if (member==null) {
            return false;
        }
        reconnectMember(repoConn, member);
        return hasEffectiveResourcePrivilegeInternal(repoConn, getResourceOrDomainOwner(repoConn, resId), resId, member, priv);
    }

    /**
     * Returns true only if every bit of priv is held. The shortcut for ids -1973 and 1, for
     * rights, and for ownership skips the privilege table, but still refuses the 0x82 bits on
     * resources owned by -1974.
     */
    private boolean hasEffectiveResourcePrivilegeInternal(RepositoryConnection repoConn, int ownerId, int resId, Member member, int priv) {
        if (member == null) {
            return false;
        }
        if (logger.isDebug()) {
            logger.debug("hasEffectiveResourcePrivilege(" + resId + "," + member.getName() + "," + priv + ")");
        }
        long stime = System.currentTimeMillis();
        try {
            // no privilege requested
            if (priv == 0) {
                // A zero request is refused here, the opposite of hasEffectiveRightInternal, where
                // zero rights always pass.
                return false;
            }

            // check for admin accounts, privilege through rights or resource ownership
            int memberId = member.getId();
            // The conditions are tried in order and stop at the first true one, so privilege
            // tables are read only when both the id and the rights tests fail.
            if (memberId == -1973 || memberId == 1 || hasPrivilegeThroughRight(repoConn, member, priv)
                    || hasPrivilegeThroughOwnership(repoConn, resId, member, priv)) {
                // Example: priv 0x02 for a member holding right 8 on a resource owned by -1974
                // returns false here, with no fallback to the privilege table; member -1974 itself
                // is exempt.
                if ((priv & 0x82) != 0 && ownerId == -1974 && memberId != -1974) {
                    if (logger.isDebug()) {
                        logger.debug("hasEffectiveResourcePrivilege(" + resId + "," + memberId + "," + priv
                                + ") admin cannot write/grant to resource owned by system");
                    }
                    // admin cannot write to resource belonging to system
                    return false;
                }
                return true;
            }

            // get privileges for user and the groups to which the user belongs
            int userPrivs = getEffectiveUserResourcePrivilegeInternal(repoConn, ownerId, resId, member);
            // Example: priv 0x03 with userPrivs 0x01 gives 0x01, which is not 0x03, so false.
            if ((priv & userPrivs) != priv) {
                return false;
            }
            return true;
        } finally {
            // Recorded under a shared key and a key for this method, on every exit path.
            if (ServerProfile.isDetailedProfilingOn()) {
                long endTime = System.currentTimeMillis();
                ServerProfile.setTime("internal.privileges.get", endTime - stime);
                ServerProfile.setTime("internal.privileges.get.hasPrivilege",endTime - stime);
            }
        }
    }

    /**
     * Looks the member up by id without reconnecting it, then uses the Metadata form of the check.
     */
    @Override
    public boolean hasEffectiveResourcePrivilege(RepositoryConnection repoConn, Metadata m, int memberId, int priv) {
        return hasEffectiveResourcePrivilege(repoConn, m, repoConn.getMember(memberId), priv);
    }

    /**
     * Reconnects the thread user to repoConn before the Metadata check.
     */
    @Override
    public boolean hasEffectiveResourcePrivilege(RepositoryConnection repoConn, Metadata m, int priv) {
        Member member = getUserInThread(repoConn);
        reconnectMember(repoConn, member);
        return hasEffectiveResourcePrivilege(repoConn, m, member, priv);
    }

    /**
     * Same decision as hasEffectiveResourcePrivilegeInternal, but the owner and id come from the
     * Metadata, so no resource or domain lookup is needed.
     */
    private boolean hasEffectiveResourcePrivilege(RepositoryConnection repoConn, Metadata m, Member member, int priv) {
        if (member==null) {
            return false;
        }
        if (logger.isDebug()) {
            logger.debug("hasEffectiveResourcePrivilege(" + m.getId() + "," + member.getName() + "," + priv + ")");
        }
        long stime = System.currentTimeMillis();
        try {
            // no privilege requested
            if (priv == 0) {
                return false;
            }

            // check for admin accounts, privilege through rights or resource ownership
            int memberId = member.getId();
            // Ownership is judged from m.getUserId(), not by looking up the resource.
            if (memberId == -1973 || memberId == 1 || hasPrivilegeThroughRight(repoConn, member, priv)
                    || hasPrivilegeThroughOwnership(repoConn, m, member, priv)) {
                // The owner is read only when a 0x82 bit is requested, since only those bits are
                // refused for resources owned by -1974.
                if ((priv & 0x82) != 0) {
                    int ownerId = m.getUserId();
                    if (ownerId == -1974 && memberId != -1974) {
                        if (logger.isDebug()) {
                            logger.debug("hasEffectiveResourcePrivilege(" + m.getId() + "," + memberId + "," + priv
                                    + ") admin cannot write/grant to resource owned by system");
                        }
                        // admin cannot write to resource belonging to system
                        return false;
                    }
                }
                return true;
            }

            // get privileges for user and the groups to which the user belongs
            int userPrivs = getEffectiveUserResourcePrivilegeInternal(repoConn, m.getUserId(), m.getId(), member);
            // Falls back to the table-derived privileges of the member and its groups, using the
            // Metadata owner and id.
            if ((priv & userPrivs) != priv) {
                return false;
            }
            return true;
        } finally {
            if (ServerProfile.isDetailedProfilingOn()) {
                long endTime = System.currentTimeMillis();
                ServerProfile.setTime("internal.privileges.get", endTime - stime);
                ServerProfile.setTime("internal.privileges.get.hasPrivilege",endTime - stime);
            }
        }
    }

    private boolean hasPrivilegeThroughRight(RepositoryConnection repoConn, int priv) {
        if (((priv & 0xfe) != 0) && !hasEffectiveRight(repoConn, 8)) {
            return false;
        }
        if (((priv & 1) != 0) && !hasEffectiveRight(repoConn, 4)) {
            return false;
        }
        return true;
    }

    private boolean hasPrivilegeThroughRight(RepositoryConnection repoConn, int memberId, int priv) {
        if (((priv & 0xfe) != 0) && !hasEffectiveRight(repoConn, memberId, 8)) {
            return false;
        }
        if (((priv & 1) != 0) && !hasEffectiveRight(repoConn, memberId, 4)) {
            return false;
        }
        return true;
    }

    /**
     * Grants priv from global rights alone: any bit in 0xfe needs right 8 and bit 1 needs right 4.
     * Example: priv 0x03 needs both 8 and 4; priv 0x80 needs only 8.
     */
    private boolean hasPrivilegeThroughRight(RepositoryConnection repoConn, Member member, int priv) {
        if (member==null) {
            return false;
        }
        // Calls the internal check directly, so a member already bound by the caller is not
        // reconnected again.
        if (((priv & 0xfe) != 0) && !hasEffectiveRightInternal(repoConn, member, 8)) {
            return false;
        }
        // Checked separately, so a request for bit 1 alone, such as priv 0x01, needs only right 4.
        if (((priv & 1) != 0) && !hasEffectiveRightInternal(repoConn, member, 4)) {
            return false;
        }
        return true;
    }

    /**
     * A null member never owns anything, so the ownership route is refused for it.
     */
    private boolean hasPrivilegeThroughOwnership(RepositoryConnection repoConn, int resId, Member member, int priv) {
        if (member == null) {
            return false;
        }
        return hasPrivilegeThroughOwnership(repoConn, resId, member.getId(), priv);
    }

    /**
     * Ownership helps only when priv includes 0x80; example: priv 0x81 by the owner returns true,
     * while priv 0x01 by the owner returns false here.
     */
    private boolean hasPrivilegeThroughOwnership(RepositoryConnection repoConn, int resId, int memberId, int priv) {
        if ((0x80 & priv) == 0) {
            // only owner can practice Grant rights
            return false;
        }
        // An id that is neither a resource nor a domain gives owner -1, so a member id of -1 would
        // count as its owner.
        int ownerId = getResourceOrDomainOwner(repoConn, resId);
        return ownerId == memberId;
    }

    /**
     * Same null handling as the id-based form, for a caller that has Metadata instead of a
     * resource id.
     */
    private boolean hasPrivilegeThroughOwnership(RepositoryConnection repoConn, Metadata m, Member member, int priv) {
        if (member == null) {
            return false;
        }
        return hasPrivilegeThroughOwnership(repoConn, m, member.getId(), priv);
    }

    /**
     * Same 0x80 gate as the resource-id form, but the owner is read straight from the Metadata.
     */
    private boolean hasPrivilegeThroughOwnership(RepositoryConnection repoConn, Metadata m, int memberId, int priv) {
        if ((0x80 & priv) == 0) {
            // only owner can practice Grant rights
            return false;
        }
        // Plain id comparison; no rights or group membership is checked on this route.
        return m.getUserId() == memberId;
    }

    /**
     * Column-level check for the thread user on table resId; the member is reconnected first and
     * the owner is resolved from the table.
     */
    @Override
    public boolean hasEffectiveColumnPrivilege(RepositoryConnection repoConn, int resId/*tbl*/, int colId, int priv) {
        Member member = getUserInThread(repoConn);
        reconnectMember(repoConn, member);
        return hasEffectiveColumnPrivilege(repoConn, getResourceOrDomainOwner(repoConn, resId), resId, colId, member, priv);
    }

    /**
     * The member is looked up by id and not reconnected; note the argument order puts memberId
     * before resId.
     */
    @Override
    public boolean hasEffectiveColumnPrivilege(RepositoryConnection repoConn, int memberId, int resId/*tbl*/, int colId,
                                               int priv) {
        return hasEffectiveColumnPrivilege(repoConn, getResourceOrDomainOwner(repoConn, resId), resId, colId, repoConn.getMember(memberId), priv);
    }

    /**
     * Follows the resource check, but the fallback reads the column entries of the privilege
     * table.
     */
    private boolean hasEffectiveColumnPrivilege(RepositoryConnection repoConn, int ownerId, int resId, int colId, Member member, int priv) {
        if (member == null) {
            return false;
        }

        if (logger.isDebug()) {
            logger.debug("hasEffectiveColumnPrivilege(" + resId + "," + colId + "," + member.getName() + "," + priv + ")");
        }
        long stime = System.currentTimeMillis();
        try {
            // no privilege requested
            if (priv == 0) {
                return false;
            }

            // check for admin accounts, privilege through rights or resource ownership
            int memberId = member.getId();
            // Ownership is judged on the table resId, so the table's owner passes the 0x80 route
            // for every column of that table.
            if (memberId == -1973 || memberId == 1 || hasPrivilegeThroughRight(repoConn, member, priv)
                    || hasPrivilegeThroughOwnership(repoConn, resId, member, priv)) {
                // Here any member, including -1974 itself, gets false when asking for a 0x82 bit
                // on a table owned by -1974.
                if (((priv & 0x82) != 0) && (ownerId == -1974)) {
                    if (logger.isDebug()) {
                        logger.debug("hasEffectiveColumnPrivilege(" + resId + "," + memberId + "," + priv + ") admin cannot write/grant to resource owned by system");
                    }
                    // admin cannot write to resource belonging to system
                    return false;
                }
                return true;
            }

            // get privileges for user and the groups to which the user belongs
            int userPrivs = getEffectiveUserColumnPrivilegeInternal(repoConn, ownerId, resId, colId, member);
            // Every requested bit must appear among the column privileges gathered for the member
            // and its groups.
            if ((priv & userPrivs) != priv) {
                return false;
            }
            return true;
        } finally {
            if (ServerProfile.isDetailedProfilingOn()) {
                long endTime = System.currentTimeMillis();
                ServerProfile.setTime("internal.privileges.get", endTime - stime);
                ServerProfile.setTime("internal.privileges.get.hasEffectiveColumnPrivilege", endTime - stime);
            }
        }
    }

    /**
     * Reads only the entry stored for userId itself, without rights, ownership or groups, so the
     * value is exactly what setExplicitPrivilege wrote.
     */
    @Override
    public int getExplicitUserResourcePrivilege(RepositoryConnection repoConn, int resId, int userId) {
        long stime = System.currentTimeMillis();
        // The second argument is -1 in every privilege-table lookup in this class.
        PrivilegeTable pt = repoConn.getResourcePrivilegeTable(resId, -1);
        int priv = pt.getPrivilege(userId);

        if (ServerProfile.isDetailedProfilingOn()) {
            long endTime = System.currentTimeMillis();
            ServerProfile.setTime("internal.privileges.get", endTime - stime);
            ServerProfile.setTime("internal.privileges.get.getExplicitUserResourcePrivilege",endTime - stime);
        }
        return priv;
    }

    /**
     * Looks the member up by id and resolves the owner of resId; the member is not reconnected.
     */
    @Override
    public int getEffectiveUserResourcePrivilege(RepositoryConnection repoConn, int resId, int userId) {
        return getEffectiveUserResourcePrivilegeInternal(repoConn, getResourceOrDomainOwner(repoConn, resId), resId, repoConn.getMember(userId));
    }

    @Override
    public int getEffectiveUserResourcePrivilege(RepositoryConnection repoConn, int resId) {
        return getEffectiveUserResourcePrivilege(repoConn, resId, getUserInThread(repoConn));
    }

    /**
     * Calls reconnectMember before the null check in the Internal method; reconnectMember itself
     * does nothing for null.
     */
    @Override
    public int getEffectiveUserResourcePrivilege(RepositoryConnection repoConn, int resId, Member member) {
        reconnectMember(repoConn, member);
        return getEffectiveUserResourcePrivilegeInternal(repoConn, getResourceOrDomainOwner(repoConn, resId), resId, member);
    }

    /**
     * For callers that already know the owner. A null member is replaced by the thread user, which
     * is not reconnected.
     */
    @Override
    public int getEffectiveUserResourcePrivilege(RepositoryConnection repoConn, int ownerId, int resId, Member member) {
        reconnectMember(repoConn, member);
        return getEffectiveUserResourcePrivilegeInternal(repoConn, ownerId, resId, (member==null ? getUserInThread(repoConn) : member));
    }

    /**
     * Builds the privilege mask by OR-ing bits, so adding a source can only add bits. Example:
     * rights 0x4 on a resource owned by the member, not -1974, gives 1 | 0x80 = 0x81 before any
     * table entries.
     */
    private int getEffectiveUserResourcePrivilegeInternal(RepositoryConnection repoConn, int ownerId, int resId, Member member) {
        if (member == null) {
            return 0;
        }
        if (logger.isDebug()) {
            logger.debug("getEffectiveUserResourcePrivilege(" + resId + "," + member.getName() + ")");
        }
        long stime = System.currentTimeMillis();
        // Rights come from the member's getEffectiveRights, so inherited rights take part in the
        // derivation.
        int rights = getEffectiveRightsInternal(repoConn, member);
        int priv;
        int userId = member.getId();

        // Only members other than -1973 and 1 that lack one of bits 4 and 8 go down this path;
        // holding both (0xc) takes the fixed result below.
        if (userId != -1973 && userId != 1 && (rights & 0xc) != 12) {

            // derive privileges from the member's rights
            priv = 0;
            // Right 4 gives privilege bit 1.
            if ((rights & 4) != 0) {
                priv |= 1;
            }
            // if they are the owner then they have owner rights
            if (ownerId == userId && ownerId != -1974) {
                // The owner id -1974 never earns the 0x80 bit this way, even when it is the
                // member.
                priv |= 0x80;
            }
            // Right 8 gives 0x7c, and also 0x82 unless the owner is -1974, so right 8 alone on a
            // normal resource adds up to 0xfe.
            if ((rights & 8) != 0) {
                priv |= 0x7c;
                if (ownerId != -1974) {
                    priv |= 0x82;
                }
            }

            // get privileges for user and the groups to which the user belongs
            PrivilegeTable pt = repoConn.getResourcePrivilegeTable(resId, -1);
            // The member's own table entry is merged in, unlike the inherited variant, which reads
            // only the groups' entries.
            priv |= pt.getPrivilege(userId);

            // Each group's entry is OR-ed in, so a group's bits cannot be taken away by the
            // member's own entry.
            Collection groupIds = getGroupIds(repoConn, member);
            for (Iterator it = groupIds.iterator(); it.hasNext(); ) {
                Integer groupId = (Integer) it.next();
                priv |= pt.getPrivilege(groupId);
            }
        } else { // admin accounts or members with both read-all and manage-all rights
            // Resources owned by -1974 give 0xD here, whatever the table holds.
            if (ownerId == -1974) { // resources owned by the system
                priv = 0xD;
            } else { // all other objects get all permissions
                // 0x7fffffff sets every bit except the sign bit, so any non-negative requested
                // mask is covered.
                priv = 0x7fffffff; // all permissions
            }
        }

        if (ServerProfile.isDetailedProfilingOn()) {
            long endTime = System.currentTimeMillis();
            ServerProfile.setTime("internal.privileges.get", endTime - stime);
            ServerProfile.setTime("internal.privileges.get.getEffectiveUserResourcePrivilege",endTime - stime);
        }
        return priv;
    }

    /**
     * Looks the member up by id without reconnecting it.
     */
    @Override
    public int getInheritedUserResourcePrivilege(RepositoryConnection repoConn, int resId, int userId) {
        return getInheritedUserResourcePrivilegeInternal(repoConn, resId, repoConn.getMember(userId));
    }

    @Override
    public int getInheritedUserResourcePrivilege(RepositoryConnection repoConn, int resId) {
        return getInheritedUserResourcePrivilege(repoConn, resId, getUserInThread(repoConn));
    }

    @Override
    public int getInheritedUserResourcePrivilege(RepositoryConnection repoConn, int resId, Member member) {
        reconnectMember(repoConn, member);
        return getInheritedUserResourcePrivilegeInternal(repoConn, resId, member);
    }

    /**
     * Like the effective variant, except that the owner is looked up here, right 8 adds only bit 2
     * and not 0x82, and the member's own table entry is left out. Example: rights 0x8 on a
     * group-free member of a resource not owned by -1974 gives 0x7c | 2 = 0x7e.
     */
    private int getInheritedUserResourcePrivilegeInternal(RepositoryConnection repoConn, int resId, Member member) {
        if (member == null) {
            return 0;
        }
        if (logger.isDebug()) {
            logger.debug("getInheritedUserResourcePrivilege(" + resId + "," + member.getName() + ")");
        }
        long stime = System.currentTimeMillis();
        int rights = getEffectiveRightsInternal(repoConn, member);
        int priv;
        int userId = member.getId();

        // Same test as the effective variant; ids -1973 and 1, and members holding both rights 4
        // and 8, get the fixed result.
        if (userId != -1973 && userId != 1 && (rights & 0xc) != 12) {

            priv = 0;
            // derive privileges from the member's rights
            if ((rights & 4) != 0) {
                priv |= 1;
            }
            // Looked up only on this path, because the owner is needed here for the 0x80 bit and
            // the right-8 bits.
            int ownerId = getResourceOrDomainOwner(repoConn, resId);
            // if they are the owner then they have owner rights
            if (ownerId == userId && ownerId != -1974) {
                priv |= 0x80;
            }
            if ((rights & 8) != 0) {
                priv |= 0x7c;
                if (ownerId != -1974) {
                    // Only bit 2 is added, so 0x80 comes solely from ownership on this path.
                    priv |= 2;
                }
            }

            // get privileges for the groups to which the user belongs
            PrivilegeTable pt = repoConn.getResourcePrivilegeTable(resId, -1);
            // Only group entries are merged; the member's own entry is left out.
            Collection groupIds = getGroupIds(repoConn, member);
            for (Iterator it = groupIds.iterator(); it.hasNext(); ) {
                Integer groupId = (Integer) it.next();
                priv |= pt.getPrivilege(groupId);
            }
        } else { // admin accounts or members with both read-all and manage-all rights
            int ownerId = getResourceOrDomainOwner(repoConn, resId);
            if (ownerId == -1974) { // resources owned by the system
                priv = 0xD;
            } else { // all other objects get all permissions
                priv = 0x7fffffff; // all permissions
            }
        }

        if (ServerProfile.isDetailedProfilingOn()) {
            long endTime = System.currentTimeMillis();
            ServerProfile.setTime("internal.privileges.get", endTime - stime);
            ServerProfile.setTime("internal.privileges.get.getInheritedUserResourcePrivilege",endTime - stime);
        }
        return priv;
    }

    /**
     * Returns the column entry stored for userId in the table of resId, with no rights, ownership
     * or group bits added.
     */
    @Override
    public int getExplicitUserColumnOrTablePrivilege(RepositoryConnection repoConn, int resId, int colId, int userId) {
        long stime = System.currentTimeMillis();
        PrivilegeTable pt = repoConn.getResourcePrivilegeTable(resId, -1);
        // How a column with no entry of its own is handled is up to
        // PrivilegeTable.getColumnPrivilege.
        int priv = pt.getColumnPrivilege(colId, userId);

        if (ServerProfile.isDetailedProfilingOn()) {
            long endTime = System.currentTimeMillis();
            ServerProfile.setTime("internal.privileges.get", endTime - stime);
            ServerProfile.setTime("internal.privileges.get.getExplicitUserColumnOrTablePrivilege",endTime - stime);
        }
        return priv;
    }

    /**
     * Resolves the owner and the member by id; the member is not reconnected.
     */
    @Override
    public int getEffectiveUserColumnPrivilege(RepositoryConnection repoConn, int resId, int colId, int userId) {
        return getEffectiveUserColumnPrivilegeInternal(repoConn, getResourceOrDomainOwner(repoConn, resId), resId, colId, repoConn.getMember(userId));
    }

    /**
     * Passes through the overload that takes the owner, which uses the thread user when the given
     * member is null.
     */
    @Override
    public int getEffectiveUserColumnPrivilege(RepositoryConnection repoConn, int resId, int colId) {
        return getEffectiveUserColumnPrivilege(repoConn, getResourceOrDomainOwner(repoConn, resId), resId, colId, getUserInThread(repoConn));
    }

    @Override
    public int getEffectiveUserColumnPrivilege(RepositoryConnection repoConn, int resId, int colId, Member member) {
        reconnectMember(repoConn, member);
        return getEffectiveUserColumnPrivilegeInternal(repoConn, getResourceOrDomainOwner(repoConn, resId), resId, colId, member);
    }

    /**
     * A null member is replaced by the thread user after reconnectMember has already done nothing
     * for null.
     */
    @Override
    public int getEffectiveUserColumnPrivilege(RepositoryConnection repoConn, int ownerId, int resId, int colId, Member member) {
        reconnectMember(repoConn, member);
        return getEffectiveUserColumnPrivilegeInternal(repoConn, ownerId, resId, colId, (member==null ? getUserInThread(repoConn) : member));
    }

    /**
     * Column version of getEffectiveUserResourcePrivilegeInternal, except that right 8 adds only
     * bit 2 and not 0x82. Example: rights 0x8 on a table owned by someone else gives 0x7e before
     * the column entries are merged.
     */
    private int getEffectiveUserColumnPrivilegeInternal(RepositoryConnection repoConn, int ownerId, int resId, int colId, Member member) {
        if (member == null) {
            return 0;
        }
        if (logger.isDebug()) {
            logger.debug("getEffectiveUserColumnPrivilege(" + resId + "," + colId + "," + member.getName() + ")");
        }
        long stime = System.currentTimeMillis();
        int rights = getEffectiveRightsInternal(repoConn, member);
        int priv;
        int userId = member.getId();

        if (userId != -1973 && userId != 1 && (rights & 0xc) != 12) {

            priv = 0;
            // derive privileges from the member's rights
            if ((rights & 4) != 0) {
                priv |= 1;
            }
            // if they are the owner then they have owner rights
            if (ownerId == userId && ownerId != -1974) {
                priv |= 0x80;
            }
            if ((rights & 8) != 0) {
                priv |= 0x7c;
                if (ownerId != -1974) {
                    priv |= 2;
                }
            }

            // get privileges for user and the groups to which the user belongs
            PrivilegeTable pt = repoConn.getResourcePrivilegeTable(resId, -1);
            // The member's own column entry for colId is merged first.
            priv |= pt.getColumnPrivilege(colId, userId);

            Collection groupIds = getGroupIds(repoConn, member);
            for (Iterator it = groupIds.iterator(); it.hasNext(); ) {
                Integer groupId = (Integer) it.next();
                // Then each group's column entry is OR-ed in, so any group can only add bits.
                priv |= pt.getColumnPrivilege(colId, groupId);
            }
        } else { // admin accounts or members with both read-all and manage-all rights
            if (ownerId == -1974) {  // resources owned by the system
                priv = 0xD;
            } else { // all other objects get all permissions
                priv = 0x7fffffff; // all permissions
            }
        }

        if (ServerProfile.isDetailedProfilingOn()) {
            long endTime = System.currentTimeMillis();
            ServerProfile.setTime("internal.privileges.get", endTime - stime);
            ServerProfile.setTime("internal.privileges.get.getEffectiveUserColumnPrivilege",endTime - stime);
        }
        return priv;
    }

    /**
     * Looks the member up by id without reconnecting it.
     */
    @Override
    public int getInheritedUserColumnPrivilege(RepositoryConnection repoConn, int resId, int colId, int userId) {
        return getInheritedUserColumnPrivilegeInternal(repoConn, resId, colId, repoConn.getMember(userId));
    }

    @Override
    public int getInheritedUserColumnPrivilege(RepositoryConnection repoConn, int resId, int colId) {
        return getInheritedUserColumnPrivilege(repoConn, resId, colId, getUserInThread(repoConn));
    }

    @Override
    public int getInheritedUserColumnPrivilege(RepositoryConnection repoConn, int resId, int colId, Member member) {
        reconnectMember(repoConn, member);
        return getInheritedUserColumnPrivilegeInternal(repoConn, resId, colId, member);
    }

    /**
     * Column version of the inherited calculation: the owner is looked up here and only group
     * column entries are merged, never the member's own entry.
     */
    private int getInheritedUserColumnPrivilegeInternal(RepositoryConnection repoConn, int resId, int colId, Member member) {
        if (member == null) {
            return 0;
        }
        if (logger.isDebug()) {
            logger.debug("getInheritedUserColumnPrivilege(" + resId + "," + colId + "," + member.getName() + ")");
        }
        long stime = System.currentTimeMillis();
        int rights = getEffectiveRightsInternal(repoConn, member);

        int priv;
        int userId = member.getId();
        // Ids -1973 and 1, or rights containing both 4 and 8, skip the per-bit derivation.
        if (userId != -1973 && userId != 1 && (rights & 0xc) != 12) {

            priv = 0;
            // derive privileges from the member's rights
            if ((rights & 4) != 0) {
                priv |= 1;
            }
            int ownerId = getResourceOrDomainOwner(repoConn, resId);

            // if they are the owner then they have owner rights
            if (ownerId == userId && ownerId != -1974) {
                priv |= 0x80;
            }
            if ((rights & 8) != 0) {
                priv |= 0x7c;
                if (ownerId != -1974) {
                    priv |= 2;
                }
            }

            // get privileges for the groups to which the user belongs
            PrivilegeTable pt = repoConn.getResourcePrivilegeTable(resId, -1);
            // Only group column entries are merged here; the member's own column entry is left
            // out.
            Collection groupIds = getGroupIds(repoConn, member);
            for (Iterator it = groupIds.iterator(); it.hasNext(); ) {
                Integer groupId = (Integer) it.next();
                priv |= pt.getColumnPrivilege(colId, groupId);
            }
        } else { // admin accounts or members with both read-all and manage-all rights
            int ownerId = getResourceOrDomainOwner(repoConn, resId);
            if (ownerId == -1974) {
                priv = 0xD;
            } else { // all other objects get all permissions
                priv = 0x7fffffff; // all permissions
            }
        }

        if (ServerProfile.isDetailedProfilingOn()) {
            long endTime = System.currentTimeMillis();
            ServerProfile.setTime("internal.privileges.get", endTime - stime);
            ServerProfile.setTime("internal.privileges.get.getInheritedUserColumnPrivilege",endTime - stime);
        }
        return priv;
    }

    /**
     * Returns the table's entry list as PrivilegeTable gives it.
     */
    @Override
    public List getExplicitResourcePrivileges(RepositoryConnection repoConn, int resId) {
        long stime = System.currentTimeMillis();

        // get the privilege table for the given resource and return the entries
        PrivilegeTable pt = repoConn.getResourcePrivilegeTable(resId, -1);
        List entries = pt.getPrivileges();

        if (ServerProfile.isDetailedProfilingOn()) {
            long endTime = System.currentTimeMillis();
            ServerProfile.setTime("internal.privileges.get", endTime - stime);
            ServerProfile.setTime("internal.privileges.get.getExplicitResourcePrivileges",endTime - stime);
        }
        return entries;
    }

    /**
     * Never returns null from its own code: a column with no list of its own reports the
     * table-wide list instead.
     */
    @Override
    public List getExplicitColumnOrTablePrivileges(RepositoryConnection repoConn, int resId, int colId) {
        long stime = System.currentTimeMillis();

        // get the explicit column privileges and if the column has none then use the table privileges
        PrivilegeTable pt = repoConn.getResourcePrivilegeTable(resId, -1);
        List entries = pt.getColumnPrivileges(colId);
        // Only null triggers the fallback; an empty column list is returned as it is.
        if (entries == null) {
            entries = pt.getPrivileges();
        }

        if (ServerProfile.isDetailedProfilingOn()) {
            long endTime = System.currentTimeMillis();
            ServerProfile.setTime("internal.privileges.get", endTime - stime);
            ServerProfile.setTime("internal.privileges.get.getExplicitColumnOrTablePrivileges",endTime - stime);
        }
        return entries;
    }

    /**
     * Unlike the method above, there is no table-wide fallback; a column with no list gives a new
     * empty ArrayList.
     */
    @Override
    public List getExplicitColumnPrivileges(RepositoryConnection repoConn, int resId, int colId) {
        long stime = System.currentTimeMillis();

        // get the explicit column privileges, or an empty list if the column has none
        PrivilegeTable pt = repoConn.getResourcePrivilegeTable(resId, -1);
        List entries = pt.getColumnPrivileges(colId);
        // The empty list is created new on each call, so callers get a separate list each time.
        if (entries == null) {
            entries = new ArrayList();
        }

        if (ServerProfile.isDetailedProfilingOn()) {
            long endTime = System.currentTimeMillis();
            ServerProfile.setTime("internal.privileges.get", endTime - stime);
            ServerProfile.setTime("internal.privileges.get.getExplicitColumnPrivileges",endTime - stime);
        }
        return entries;
    }

    /**
     * Returns true only if the stored value changed. Synchronized on this instance, so two
     * concurrent setters cannot both build from the same table and lose one change.
     */
    @Override
    public synchronized boolean setExplicitPrivilege(RepositoryConnection repoConn, int resourceId, int memberId, int priv) {
        /////////////////////////////////
        // write out privileges
        /////////////////////////////////
        PrivilegeTable privilegeTable = repoConn.getResourcePrivilegeTable(resourceId, -1);
        // When the value is unchanged, nothing is forked or marked dirty, and false is returned.
        if (privilegeTable.getPrivilege(memberId) != priv) {
            // The table fetched from repoConn is left as it was; only the new PrivilegeTable built
            // from it gets the change.
            privilegeTable = new PrivilegeTable(privilegeTable);  // fork to avoid impacting other threads
            privilegeTable.setPrivilege(memberId, priv);    // update in this thread
            repoConn.markPrivilegeTableDirty(privilegeTable); // queue for persistent write
            return true;
        }
        return false;
    }

    /**
     * Changes many members on one resource; members whose value already equals priv are skipped.
     */
    @Override
    public synchronized void setExplicitPrivilege(RepositoryConnection repoConn, int resourceId, int[] memberIds, int priv) {
        ////////////////////////////////
        // write out privileges
        ////////////////////////////////
        PrivilegeTable privilegeTable = repoConn.getResourcePrivilegeTable(resourceId, -1);
        // After the first change, each later change builds its new table from the one made in the
        // previous iteration, not from the table first fetched, and marks it dirty again.
        for (int i = 0; i < memberIds.length; i++) {
            if (privilegeTable.getPrivilege(memberIds[i]) != priv) {
                privilegeTable = new PrivilegeTable(privilegeTable);// fork to avoid impacting other threads
                privilegeTable.setPrivilege(memberIds[i], priv);// update thread
                repoConn.markPrivilegeTableDirty(privilegeTable); // queue for persistent write
            }
        }
    }

    /**
     * Applies priv to every member on every listed resource; each resource has its own table and
     * its own chain of new tables.
     */
    @Override
    public synchronized void setExplicitPrivilege(RepositoryConnection repoConn, int[] resourceIds, int[] memberIds, int priv) {
        ////////////////////////////////
        // write out privileges
        ////////////////////////////////
        for (int i = 0; i < resourceIds.length; i++) {
            // Fetched once per resource, before the inner loop replaces it with each new table.
            PrivilegeTable privilegeTable = repoConn.getResourcePrivilegeTable(resourceIds[i], -1);
            for (int j = 0; j < memberIds.length; j++) {
                // only make a change if the new value differs to prevent an unnecessary write/commit
                if (privilegeTable.getPrivilege(memberIds[j]) != priv) {
                    // Built from the table of the previous change on this resource, so changes
                    // made earlier in the inner loop are carried forward.
                    privilegeTable = new PrivilegeTable(privilegeTable);  // fork to avoid impacting other threads
                    privilegeTable.setPrivilege(memberIds[j], priv);  // update in thread
                    repoConn.markPrivilegeTableDirty(privilegeTable); // queue for persistent write
                }
            }
        }
    }

    /**
     * Returns false, with no fork and no dirty mark, when the table has no entries.
     */
    @Override
    public boolean clearAllExplicitPrivileges(RepositoryConnection repoConn, int resourceId) {
        ////////////////////////
        // clear all entries
        ////////////////////////
        PrivilegeTable privilegeTable = repoConn.getResourcePrivilegeTable(resourceId, -1);
        // Column entries are reported by hasColumnPrivileges, not here, so a table holding only
        // column entries returns false.
        if (privilegeTable.hasPrivileges()) {
            privilegeTable = new PrivilegeTable(privilegeTable); // fork to avoid impacting other threads
            privilegeTable.clearAllPrivileges(); // update in thread
            repoConn.markPrivilegeTableDirty(privilegeTable); // queue for persistent write
            return true;
        }
        return false;
    }

    /**
     * Returns true when a new table was queued. A priv of 0 skips the equality shortcut, so
     * setting 0 always forks and marks the table dirty, even when the stored value is already 0.
     */
    @Override
    public synchronized boolean setExplicitColumnPrivilege(RepositoryConnection repoConn, int resourceId, int colId, int memberId, int priv) {
        /////////////
        // modify the table
        /////////////
        PrivilegeTable privilegeTable = repoConn.getResourcePrivilegeTable(resourceId, -1);
        // only make a change if the new value differs to prevent an unnecessary write/commit
        if (priv != 0 && privilegeTable.getColumnPrivilege(colId, memberId) == priv) {
            // A non-zero value equal to what is stored causes no write.
            return false;
        }

        // The change is made on a new table built from the fetched one, as in
        // setExplicitPrivilege.
        privilegeTable = new PrivilegeTable(privilegeTable); // fork to avoid impacting other threads
        privilegeTable.setColumnPrivilege(colId, memberId, priv);
        repoConn.markPrivilegeTableDirty(privilegeTable); // queue for persistent write
        return true;
    }

    /**
     * Clears every column entry of the resource; returns false, with no write, when there were
     * none.
     */
    @Override
    public boolean clearExplicitColumnPrivileges(RepositoryConnection repoConn, int resourceId) {
        //////////////////////////////////////
        // clear all the column privileges (if any)
        //////////////////////////////////////
        PrivilegeTable privilegeTable = repoConn.getResourcePrivilegeTable(resourceId, -1);
        // Only the column entries are cleared; clearAllExplicitPrivileges handles the other
        // entries.
        if (privilegeTable.hasColumnPrivileges()) {

            // Fork the privilege table so I don't disturb other threads.
            privilegeTable = new PrivilegeTable(privilegeTable);
            privilegeTable.clearAllColumnPrivileges();// update in thread
            repoConn.markPrivilegeTableDirty(privilegeTable); // queue for persistent write
            return true;
        }
        return false;
    }

    /**
     * Tries the id as a resource first and then as a domain, so if both exist the resource's owner
     * wins.
     */
    private int getResourceOrDomainOwner(RepositoryConnection repoConn, int id) {
        Resource r = repoConn.getResource(id);
        if (r != null) {
            return r.getUserId();
        }
        Domain d = repoConn.getDomain(id);
        if (d != null) {
            return d.getUserId();
        }
        // Neither exists: -1 is returned, which never equals -1974, so the system-owned rules
        // never apply to an unknown id.
        return -1;
    }

    private void raiseRightsException(TransactionContext tcontext, int userId, int requiredRights) {
        String userName = null;
        try {
            User user = tcontext.getRepositoryConnection().getUser(userId);
            Domain domain = user.getDomain();
            userName = domain.getName() + "/" + user.getName();
        } catch (Exception e) {
            userName = "" + userId;
            logger.log("Error obtaining user name for user " + userId, e);
        }
        String requiredRightsString = null;
        if (requiredRights == 0) {
            requiredRightsString = "None";
        } else {
            requiredRightsString = ConvertApi.convertToRightsString(requiredRights);
            requiredRightsString = requiredRightsString.replace(' ', ',');
        }
        int rights = getEffectiveRights(tcontext.getRepositoryConnection(), userId);
        String rightsString = null;
        if (rights == 0) {
            rightsString = "no";
        } else {
            rightsString = ConvertApi.convertToRightsString(rights);
            rightsString = rightsString.replace(' ', ',');
        }

        throw new ApiException("Security", 9904004, new Object[]{userName, requiredRightsString, rightsString});
    }

    /**
     * Requires a MemberImpl and a RepositoryConnectionImpl; any other type throws
     * ClassCastException.
     */
    private void reconnectMember(RepositoryConnection repoConn, Member member) {
        // A null member is skipped, which lets callers pass the thread user without checking it
        // first.
        if (member != null) {
            // reconnect member in case repoConn changed
            ((MemberImpl)member).setConnection((RepositoryConnectionImpl)repoConn);
        }
    }
}
