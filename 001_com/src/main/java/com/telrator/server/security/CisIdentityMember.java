/*
 * Presents a repository member whose group ids also include the groups that a CisIdentity carries
 * as principals, and answers permission grants from that identity.
 */
package com.telrator.server.security;

import com.telrator.common.IntArray;
import com.telrator.server.repository.internal.MemberImpl;
import com.telrator.server.repository.internal.RepositoryConnectionImpl;

import java.util.Set;

public class CisIdentityMember extends MemberImpl {

    private CisIdentity identity;

    public CisIdentityMember(MemberImpl base, CisIdentity identity) {
        super((RepositoryConnectionImpl)base.getConnection(), base);
        this.identity = identity;
    }

    @Override
    protected IntArray getMemberGroupIdsInternal() {
        // Adds the group memberships carried by the identity's group
        // principals to the statically stored group ids.
        final IntArray staticGroupIds = super.getMemberGroupIdsInternal();
        if (!hasDynamicGroupMemberships()) {
            return staticGroupIds;
        }

        // The inherited array is cloned before ids are added, so the stored group ids are not
        // changed, and ids already present are skipped; for example, static ids [3,5] with
        // principals 5 and 8 give [3,5,8].
        final IntArray returnValues = (IntArray)staticGroupIds.clone();

        for (final CisGroupPrincipal groupPrincipal : identity.getGroupPrincipals()) {
            final int groupId = groupPrincipal.getId();
            if (!returnValues.contains(groupId))
                returnValues.add(groupId);
        }

        return returnValues;
    }

    @Override
    public boolean hasDynamicGroupMemberships() {
        final Set<CisGroupPrincipal> principals = identity.getGroupPrincipals();
        return principals != null && !principals.isEmpty();
    }


    public boolean isGranted(final CisPermission permission) {
        // A member without an identity is granted nothing.
        return (identity != null) && identity.isGranted(permission);
    }
}
