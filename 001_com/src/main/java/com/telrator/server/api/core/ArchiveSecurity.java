package com.telrator.server.api.core;

import com.telrator.common.api.ApiException;
import com.telrator.common.config.NewConfig;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.repository.Member;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.internal.MemberImpl;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.session.SessionTlv;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Provide enforcement of security rules for archive operations. The rules that
 * may be enforced to prevent an ordinary user from performing export (archive)
 * operations are:<ol>
 *
 * <li>only the owner of a resource may export it (site ownerOnly);</li>
 *
 * <li>only users with write privilege on a resource may export it (site writersOnly); and</li>
 *
 * <li>only members of a particular requiredGroupMembership group may export (archive)
 * any resource</li>
 *
 * </ol><p>
 *
 * <p>The ownership and write-privilege rules are verified per exported resource. The
 * group membership rule is verified by inspecting the current user at the start of an
 * export operation and throwing an exception if they are not matched.<p>
 *
 * <p>Passwords may also be stripped from exported resources (site stripPasswords).
 */
public final class ArchiveSecurity
implements PropertyChangeListener {

    /**
     * Shared instance that follows live configuration. The checks never read it directly;
     * setEnforcement only copies it into a thread.
     */
    private static final ArchiveSecurity instance = new ArchiveSecurity();
    private static final ThreadLocal<ArchiveSecurity> inForce;

    static {
        // Registering the shared instance keeps its four settings in step with configuration
        // changes made after the constructor's first read.
        NewConfig.addPropertyChangeListener(instance);
        inForce = new ThreadLocal<ArchiveSecurity>();
    }

    private static final String PROP_OWNER_ONLY =
            "/server/config/security/export/ownerOnly";
    private static final String PROP_WRITERS_ONLY =
            "/server/config/security/export/writersOnly";
    private static final String PROP_STRIP_PASSWORDS =
            "/server/config/security/export/stripPasswords";
    private static final String PROP_REQD_GROUP_MEMBERSHIP =
            "/server/config/security/export/requiredGroupMembership";

    /**
     * Set the rules to be in force for the current thread.
     *
     * @param enforce whether or not the security rules should be enforced.
     */
    public static void setEnforcement(boolean enforce) {
        // Each thread gets its own snapshot, so a configuration change during an export does not
        // alter the rules half way through. Passing false clears the thread's rules: both verify
        // methods then do nothing and shouldStripPasswords returns false.
        synchronized (instance) {
            inForce.set(enforce ? new ArchiveSecurity(instance) : null);
        }
    }

    /**
     * Verify the authorized user is a member of a specific group if so specified.
     * @param repoConn the repository connection
     * @throws ApiException if not authorized
     */
    public static void verifyPerformExport(RepositoryConnection repoConn)
            throws ApiException
    {
        // A thread that never called setEnforcement(true) gets null here and is not checked.
        ArchiveSecurity as = inForce.get();
        if (as != null) as.checkMayPerformExport(repoConn);
    }

    /**
     * Verify the authorized user may export this resource if necessary.
     * @param metadata the resource to export
     * @throws ApiException if not authorized
     */
    public static void verifyExportResource(Metadata metadata)
            throws ApiException
    {
        ArchiveSecurity as = inForce.get();
        if (as != null) as.checkMayExportResource(metadata);
    }

    /**
     * Whether or not passwords should be stripped when exporting metadata resources.
     * @return <tt>true</tt> if passwords should be stripped;<br>
     *         <tt>false</tt> otherwise
     */
    public static boolean shouldStripPasswords() {
        ArchiveSecurity as = inForce.get();
        return as != null && as.stripPasswords;
    }

    private boolean ownerOnly;
    private boolean writersOnly;
    private boolean stripPasswords;
    private String reqdGroupMembership;

    private ArchiveSecurity() {
        ownerOnly = NewConfig.getBoolean(PROP_OWNER_ONLY);
        writersOnly = NewConfig.getBoolean(PROP_WRITERS_ONLY);
        stripPasswords = NewConfig.getBoolean(PROP_STRIP_PASSWORDS);
        reqdGroupMembership = NewConfig.getString(PROP_REQD_GROUP_MEMBERSHIP);
    }

    /**
     * Snapshot copy: later property changes reach only the shared instance, never copies already
     * handed to threads.
     */
    private ArchiveSecurity(ArchiveSecurity as) {
        this.ownerOnly = as.ownerOnly;
        this.writersOnly = as.writersOnly;
        this.stripPasswords = as.stripPasswords;
        this.reqdGroupMembership = as.reqdGroupMembership;
    }

    @Override
    public synchronized void propertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();
        if (PROP_OWNER_ONLY.equals(propertyName)) {
            // The new value is unboxed, so it must be a non-null Boolean.
            ownerOnly = (Boolean) evt.getNewValue();
        } else if (PROP_WRITERS_ONLY.equals(propertyName)) {
            writersOnly = (Boolean) evt.getNewValue();
        } else if (PROP_STRIP_PASSWORDS.equals(propertyName)) {
            stripPasswords = (Boolean) evt.getNewValue();
        } else if (PROP_REQD_GROUP_MEMBERSHIP.equals(propertyName)) {
            reqdGroupMembership = (String) evt.getNewValue();
        }
    }

    private void checkMayPerformExport(RepositoryConnection repoConn)
            throws ApiException
    {
        // A null or empty group setting means there is no group restriction.
        if (reqdGroupMembership == null || reqdGroupMembership.length() <= 0) return;
        Member user = SessionTlv.getUserInThread(repoConn);
        int userId = user.getId();
        // built-in users are exempt
        if (userId == -1973
                || userId == -1974) return;

        for (Object o : user.getMemberGroups()) {
            MemberImpl member = (MemberImpl) o;
            String groupName = member.getName();
            // A setting such as "dom\exporters" is split into domain and group, and both are
            // compared ignoring case. A setting that does not split into exactly two parts, like
            // "a\b\c", matches no group.
            if (reqdGroupMembership.contains("\\")) {            // domain\group ?
                String parts[] = reqdGroupMembership.split("\\\\");
                if (parts.length == 2) {
                    if (groupName.equalsIgnoreCase(parts[1])) {
                        if (member.getDomain().getName().equalsIgnoreCase(parts[0])) {
                            return;
                        }
                    }
                }
            } else {
                if (groupName.equalsIgnoreCase(reqdGroupMembership)) {
                    // A plain group name matches only a group whose domain id is 11.
                    if (member.getDomainId() == 11) {
                        return;
                    }
                }
            }
        }
        // Reached when no group matched, including when the user has no groups.
        throw new ApiException("NotAllowed", 9902129,
                new Object[]{reqdGroupMembership}).quietly();
    }

    private void checkMayExportResource(Metadata metadata)
        throws ApiException
    {
        IdentityService idService = IdentityService.Provider.getInstance();
        int userId = idService.getUserIdInContext();
        // built-in users are exempt
        if (userId == -1973
                || userId == -1974) return;
        // Owner rule: the resource's user id must equal the user id in context.
        if (ownerOnly && metadata.getUserId() != userId) {
            throw new ApiException("NotAllowed", 9902130,
                    new Object[]{metadata.getPath().toString()}).quietly();
        }
        // Checked after the owner rule, so with both rules enabled a non-owner fails with the
        // ownership message first.
        if (writersOnly) {
            AuthorizationManager authz = AuthorizationManager.Provider.getInstance();
            boolean mayWrite = authz.hasEffectiveResourcePrivilege(
                    metadata.getConnection(), metadata.getId(), 2);
            if (!mayWrite) {
                throw new ApiException("NotAllowed", 9902131,
                        new Object[]{metadata.getPath().toString()}).quietly();
            }
        }
    }
}
