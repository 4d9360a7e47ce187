/*
 * Holds an immutable group id, member id and cid triple usable as a hash key, with equality on all
 * three fields and a quoted text form for output.
 */
package com.telrator.server.repository.internal;

import java.io.Serializable;

/**********************************************************************************************
 * A class that references groups, members, and the cid of an entry.
 */
public final class GroupIdMemberIdCid
implements Serializable
{

    public final int groupId;
    public final int memberId;
    public final int cid;

    public GroupIdMemberIdCid(
            final int groupId,
            final int memberId,
            final int cid)
    {
        this.groupId  = groupId;
        this.memberId = memberId;
        this.cid      = cid;
    }


    @Override
    public int hashCode()
    {
        // Hash is the XOR of the three fields: (1, 2, 3) gives 0, and so does (3, 2, 1), which is
        // still not equal because each field is compared on its own.
        return groupId ^ memberId ^ cid;
    }


    @Override
    public boolean equals(
            final Object oc)
    {
        // A null or any other type returns false.
        if (!(oc instanceof GroupIdMemberIdCid))
            return false;
        GroupIdMemberIdCid t = (GroupIdMemberIdCid)oc;
        return (groupId == t.groupId && memberId == t.memberId && cid == t.cid);
    }


    @Override
    public String toString()
    {
        // For (1, 2, 3) this gives groupId="1" memberId="2" cid="3".
        return "groupId=\""  + groupId +
                "\" memberId=\"" + memberId +
                "\" cid=\""    + cid +
                "\"";
    }

}
