/*
 * Holds one linked member's id, cid, domain id, name, type and position, all set once by the
 * constructor and readable within the package.
 */
package com.telrator.server.repository.internal;

public class MemberReference
{
    final int id;
    final int cid;
    final int domainId;
    final String name;
    final short type;
    final short position;

    public MemberReference(int id, int cid, String name, short type, short position, int domainId) {
        this.id = id;
        this.cid = cid;
        this.domainId = domainId;
        this.name = name;
        this.type = type;
        this.position = position;
    }
}
