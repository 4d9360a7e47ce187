/*
 * Holds one privilege grant as a plain value made of resource id, resource cid, column id, member
 * id and privilege bits. Equality and hash use all five fields, so two entries match only when
 * every field is equal.
 */
package com.telrator.server.security;

public class PrivilegeEntry {

	public static final int NO_COLUMN = -1;
	public static final int CLEAR_COLUMNS = -2;

	public int resId = 0;
	public int resCid = 0;
	public int colId = 0;
	public int memberId = 0;
	public int priv = 0;

	public PrivilegeEntry(int resId, int resCid, int colId, int memberId, int privs) {
		this.resId = resId;
		this.colId = colId;
		this.memberId = memberId;
		this.priv = privs;
		this.resCid = resCid;
	}

	public PrivilegeEntry(PrivilegeEntry pe) {
		this(pe.resId, pe.resCid, pe.colId, pe.memberId, pe.priv);
	}

	/**
	 * XOR of the fields means swapped values collide: colId 1 with memberId 2 hashes the same as
	 * colId 2 with memberId 1.
	 */
	public int hashCode() {
		return resId ^ colId ^ memberId ^ priv ^ resCid;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof PrivilegeEntry)) {
			return false;
		}
		PrivilegeEntry pe = (PrivilegeEntry) obj;
		return pe.resId == resId && pe.colId == colId && pe.memberId == memberId && pe.priv == priv && pe.resCid == resCid;
	}

	public String toString() {
		return "resId=" + resId + ", resCid=" + resCid + ", colId=" + colId + ", memberId=" + memberId + ", priv=" + priv;
	}
}
