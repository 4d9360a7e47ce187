package com.telrator.server.security;

import com.telrator.server.api.core.ResourceApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Privileges for one resource, held in flat int arrays. resPrivs holds (memberId, privs) pairs and
 * colPrivs holds (columnId, memberId, privs) triples. logPrivs holds the same triples for changes
 * made by setters. A null array means no entries.
 */
public class PrivilegeTable {

	private int resId;
	private int resCid;
	private int[] resPrivs;
	private int[] colPrivs;
	private int[] logPrivs;

	private int lowReferenceCid;
	private int highReferenceCid;

	public PrivilegeTable(int resourceId, int resCid, int[] resPrivs, int[] colPrivs,
												final int lowReferenceCid, final int highReferenceCid)
	{
		this.resId = resourceId;
		this.resCid = resCid;
		this.resPrivs = resPrivs;
		this.colPrivs = colPrivs;
		this.lowReferenceCid = lowReferenceCid;
		this.highReferenceCid = highReferenceCid;
	}

	/**
	 * Clones the privilege arrays but not logPrivs, so the copy starts with no spooled log
	 * entries.
	 */
	public PrivilegeTable(PrivilegeTable orig) {
		resId = orig.resId;
		resCid = orig.resCid;
		if (orig.resPrivs != null)
			resPrivs = orig.resPrivs.clone();
		if (orig.colPrivs != null)
			colPrivs = orig.colPrivs.clone();
		lowReferenceCid = orig.lowReferenceCid;
		highReferenceCid = orig.highReferenceCid;
	}

	public int getLowReferenceCid() {
		return lowReferenceCid;
	}

	public void setLowReferenceCid(final int lowReferenceCid) {
		this.lowReferenceCid = lowReferenceCid;
	}

	public int getHighReferenceCid() {
		return highReferenceCid;
	}

	public void setHighReferenceCid(final int highReferenceCid) {
		this.highReferenceCid = highReferenceCid;
	}

	public int getResourceId() {
		return resId;
	}

	public int getResourceCid() {
		return resCid;
	}

	public List getPrivileges() {
		// Reading the field once keeps the loop on one array even if a synchronized setter
		// replaces the field meanwhile.
		int[] tmp = resPrivs;
		if (tmp == null || tmp.length == 0)
			return Collections.EMPTY_LIST;
		// Example: [7, 3, 9, 1] yields member 7 with privs 3 and member 9 with privs 1, both with
		// NO_COLUMN.
		List arr = new ArrayList(tmp.length / 2);
		for (int i = 0; i < tmp.length; i += 2) {
			arr.add(new PrivilegeEntry(resId, resCid, PrivilegeEntry.NO_COLUMN, tmp[i], tmp[i + 1]));
		}
		return arr;
	}

	/**
	 * Get an individual privilege for a user.
	 * @param memberId User id
	 * @return privilege.
	 */
	public int getPrivilege(final int memberId) {
		int[] privs = resPrivs;
		if (privs == null)
			return 0;

		for (int i = 0; i < privs.length; i += 2) {
			// If userid matches, return the corresponding privilege.
			if (privs[i] == memberId)
				return privs[i + 1];
		}

		// No results found, return none.
		return 0;
	}

	/**
	 * Returns null, not an empty list, when no column privileges exist.
	 */
	public List getColumnPrivileges() {
		int[] tmp = colPrivs;
		if (tmp == null) {
			return null;
		}
		List arr = new ArrayList(tmp.length / 3);
		for (int i = 0; i < tmp.length; i += 3) {
			arr.add(new PrivilegeEntry(resId, resCid, tmp[i], tmp[i + 1], tmp[i + 2]));
		}
		return arr;
	}

	public List getColumnPrivileges(final int columnId) {
		int[] tmp = colPrivs;
		if (tmp == null) {
			return null;
		}
		// Stays null when the column has no entries.
		List arr = null;
		for (int i = 0; i < tmp.length; i += 3) {
			if (columnId == tmp[i])
			{
				if (arr == null)
					arr = new ArrayList();
				arr.add(new PrivilegeEntry(resId, resCid, columnId, tmp[i + 1], tmp[i + 2]));
			}
		}
		return arr;
	}

	/**
	 * If the column has any entries, only those count and an unlisted member gets 0. Otherwise the
	 * member's resource-level value is used, with inappropriate column bits stripped.
	 */
	public int getColumnPrivilege(final int columnId, final int memberId) {

		// First check for column-level privileges
		int[] tmp = colPrivs;
		if (colPrivs != null) {

			boolean found = false;
			for (int i = 0; i < tmp.length; i += 3) {
				if (tmp[i] != columnId)
					continue;

				// Determine if the user's id matches.
				found = true;
				if (tmp[i + 1] == memberId) {
					return tmp[i + 2];
				}
			}

			// If the column was found directly, then return none.
			if (found) {
				return 0;
			}
		}

		// No entry for the specific column, use a general resource-level entry
		tmp = resPrivs;
		if (tmp == null)
			return 0;

		for (int i = 0; i < tmp.length; i += 2) {
			// If userid matches, return the corresponding privilege.
			if (tmp[i] == memberId)
			{
				// Let's make sure no containerLevel permissions bleed through here
				return ResourceApi.stripInnappropriateColumnPrivileges(tmp[i + 1]);
			}
		}

		// No results found, return none.
		return 0;
	}

	/**
	 * Updates the member's pair in place, or appends one if none exists. Returns false and logs
	 * nothing when the value is unchanged.
	 */
	public synchronized boolean setPrivilege(final int memberId, final int privileges) {
		if (resPrivs != null)
			for (int i = 0; i < resPrivs.length; i += 2) {
				if (resPrivs[i] == memberId) {
					if (resPrivs[i + 1] == privileges)
						return false;
					resPrivs[i + 1] = privileges;
					spoolLogEntry(PrivilegeEntry.NO_COLUMN /*colId*/, memberId, privileges/*privs*/);
					return true;
				}
			}

		int oldSize = (resPrivs == null ? 0 : resPrivs.length);
		// Grows by exactly one pair, for example from length 4 to 6.
		int[] n = new int[oldSize + 2];
		for (int i = 0; i < oldSize; i += 2) {
			n[i] = resPrivs[i];
			n[i + 1] = resPrivs[i + 1];
		}
		n[oldSize] = memberId;
		n[oldSize + 1] = privileges;
		resPrivs = n;
		spoolLogEntry(PrivilegeEntry.NO_COLUMN /*colId*/, memberId, privileges/*privs*/);
		return true;
	}

	/**
	 * Cleared entries are not written to the log.
	 */
	public synchronized boolean clearAllPrivileges() {
		if (colPrivs == null && resPrivs == null)
			return false;
		colPrivs = null;
		resPrivs = null;
		return true;
	}

	public boolean hasPrivileges() {
		return colPrivs != null || resPrivs != null;
	}


	public synchronized boolean setColumnPrivilege(final int columnId, final int memberId, final int privileges) {

		boolean modified = false;

		// Initialize the column-based privileges if this is the first time, and
		// add an entry for every resource-based privilege in the list
		if (colPrivs == null) {
			// On the first column privilege, every resource-level pair is copied as a stripped
			// triple for this column. Members without an explicit entry thus keep their
			// resource-level access. Because of this, the method reports a change even if the
			// requested value already matches.
			int length = (resPrivs == null ? 0 : resPrivs.length);
			int[] n = new int[(length / 2) * 3];
			for (int i = 0, j = 0; i < length; i += 2, j += 3) {
				n[j] = columnId;
				n[j + 1] = resPrivs[i];
				n[j + 2] = ResourceApi.stripInnappropriateColumnPrivileges(resPrivs[i + 1]);
			}
			colPrivs = n;
			modified = true;
		}

		// See if an entry for this user exists.
		boolean foundColumn = false;
		for (int i = 0; i < colPrivs.length; i += 3) {
			if (colPrivs[i] == columnId) {
				foundColumn = true;
				if (colPrivs[i + 1] == memberId) {
					// Returns modified, which is true only if seeding happened in this call.
					if (colPrivs[i + 2] == privileges)
						return modified;
					colPrivs[i + 2] = privileges;
					spoolLogEntry(columnId, memberId, privileges);
					return true;
				}
			}
		}

		// If the column has no entries yet, use resource-based defaults
		// for every user in this column
		if (!foundColumn) {
			// For a column not yet listed, the resource-level pairs are copied as stripped
			// triples. The member's copied entry, if any, is then overwritten.
			int length = (resPrivs == null ? 0 : resPrivs.length);
			int[] n = new int[colPrivs.length + (length / 2) * 3];
			System.arraycopy(colPrivs, 0, n, 0, colPrivs.length);
			for (int i = 0, j = colPrivs.length; i < length; i += 2, j += 3) {
				n[j] = columnId;
				n[j + 1] = resPrivs[i];
				n[j + 2] = ResourceApi.stripInnappropriateColumnPrivileges(resPrivs[i + 1]);
			}
			colPrivs = n;

			// See if an entry for this user exists.
			for (int i = 0; i < colPrivs.length; i += 3) {
				if (colPrivs[i] == columnId && colPrivs[i + 1] == memberId) {
					colPrivs[i + 2] = privileges;
					spoolLogEntry(columnId, memberId, privileges);
					return true;
				}
			}
		}

		// Create new entries in the permissions array.
		int[] n = new int[colPrivs.length + 3];
		System.arraycopy(colPrivs, 0, n, 0, colPrivs.length);
		n[colPrivs.length] = columnId;
		n[colPrivs.length + 1] = memberId;
		n[colPrivs.length + 2] = privileges;
		colPrivs = n;
		spoolLogEntry(columnId, memberId, privileges);
		return true;
	}

	public synchronized boolean clearAllColumnPrivileges() {
		if (colPrivs == null)
			return false;
		colPrivs = null;
		return true;
	}

	public boolean hasColumnPrivileges() {
		return colPrivs != null;
	}

	/**
	 * Removes every triple for the column. Example: 9 slots with one matching triple leave 6. When
	 * nothing remains the array becomes null, so hasColumnPrivileges turns false.
	 */
	public synchronized boolean clearColumnPrivilege(final int columnId) {
		if (colPrivs == null)
			return false;

		// Determine the number of array slots that will be dropped
		int numPrivsCleared = 0;
		for (int i = 0; i < colPrivs.length; i += 3) {
			if (colPrivs[i] == columnId)
				numPrivsCleared += 3;
		}
		if (numPrivsCleared == 0)
			return false;

		// Short-cut when all privileges are removed
		if (numPrivsCleared == colPrivs.length) {
			colPrivs = null;
			return true;
		}

		// Copy all the privileges *except* the ones being removed.
		int[] n = new int[colPrivs.length - numPrivsCleared];
		for (int i = 0, j = 0; i < colPrivs.length; i += 3) {
			if (colPrivs[i] != columnId) {
				n[j] = colPrivs[i];
				n[j + 1] = colPrivs[i + 1];
				n[j + 2] = colPrivs[i + 2];
				j += 3;
			}
		}
		colPrivs = n;
		return true;
	}

	/**
	 * Keeps only the mask bits in every entry and logs each entry that lost bits. Example: privs
	 * 14 with mask 6 becomes 6.
	 */
	public synchronized boolean maskPrivileges(final int mask) {
		boolean changed = false;
		if (resPrivs != null) {
			for (int i = 0; i < resPrivs.length; i += 2) {
				if ((resPrivs[i + 1] & mask) != resPrivs[i + 1]) {
					changed = true;
					resPrivs[i + 1] &= mask;
					spoolLogEntry(PrivilegeEntry.NO_COLUMN /*colId*/, resPrivs[i] /*userId*/, resPrivs[i + 1] & mask /*privs*/);
				}
			}
		}
		if (colPrivs != null) {
			for (int i = 0; i < colPrivs.length; i += 3) {
				if ((colPrivs[i + 2] & mask) != colPrivs[i + 2]) {
					changed = true;
					colPrivs[i + 2] &= mask;
					spoolLogEntry(colPrivs[i] /*colId*/, colPrivs[i + 1] /*userId*/, colPrivs[i + 2] & mask /*privs*/);
				}
			}
		}
		return changed;
	}

	/**
	 * Adds the to bits to each entry that has any from bit and no to bit. Example: with from 1 and
	 * to 4, privs 3 becomes 7 while 5 is unchanged. These changes are not logged.
	 */
	public synchronized boolean convertPrivileges(final int from, final int to) {
		boolean changed = false;
		if (resPrivs != null) {
			for (int i = 0; i < resPrivs.length; i += 2) {
				if (((resPrivs[i + 1] & from) != 0) && ((resPrivs[i + 1] & to) == 0)) {
					changed = true;
					resPrivs[i + 1] |= to;
				}
			}
		}
		if (colPrivs != null) {
			for (int i = 0; i < colPrivs.length; i += 3) {
				if (((colPrivs[i + 2] & from) != 0) && ((colPrivs[i + 2] & to) == 0)) {
					changed = true;
					colPrivs[i + 2] |= to;
				}
			}
		}
		return changed;
	}

	/**
	 * Shares the arrays with orig instead of copying them. In-place edits through either table
	 * show in both until one of them replaces an array.
	 */
	public void copyPrivsFrom(final PrivilegeTable orig) {
		resPrivs = orig.resPrivs;
		colPrivs = orig.colPrivs;
	}

	/*
		equalPrivs
		Return true if the two PrivilegeTable objects contain the same privileges, false otherwise.
	*/
	public boolean equalPrivs(PrivilegeTable p) {
		// The comparison ignores order. Array lengths must match, and every entry must find the
		// same key with equal privileges in p.
		if ((resPrivs == null && p.resPrivs != null) || (resPrivs != null && p.resPrivs == null))
			return false;

		if (resPrivs != null) {
			if (resPrivs.length != p.resPrivs.length)
				return false;
			for (int i = 0; i < resPrivs.length; i += 2) {
				int userId = resPrivs[i];
				int priv = resPrivs[i + 1];
				boolean found = false;
				for (int j = 0; j < p.resPrivs.length; j += 2) {
					if (p.resPrivs[j] == userId)
						if (p.resPrivs[j + 1] == priv)
							found = true;
						else
							return false;
				}
				if (!found)
					return found;
			}
		}

		if ((colPrivs == null && p.colPrivs != null) || (colPrivs != null && p.colPrivs == null))
			return false;

		if (colPrivs != null) {
			if (colPrivs.length != p.colPrivs.length)
				return false;
			for (int i = 0; i < colPrivs.length; i += 3) {
				int colId = colPrivs[i];
				int userId = colPrivs[i + 1];
				int priv = colPrivs[i + 2];
				boolean found = false;
				for (int j = 0; j < p.colPrivs.length; j += 3) {
					if (p.colPrivs[j] == colId)
						if (p.colPrivs[j + 1] == userId)
							if (p.colPrivs[j + 2] == priv)
								found = true;
							else
								return false;
				}
				if (!found)
					return found;
			}

		}
		return true;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; resPrivs != null && i < resPrivs.length; i += 2) {
			buf.append("(" + resId + "," + resCid + "," + resPrivs[i]
					+ "," + resPrivs[i + 1] + ")");
		}
		for (int i = 0; colPrivs != null && i < colPrivs.length; i += 3) {
			buf.append("(" + resId + "," + resCid + "," + colPrivs[i]
					+ "," + colPrivs[i + 1] + "," + colPrivs[i + 2] + ")");
		}
		return buf.toString();
	}

	public void setResourceCid(final int resourceCid) {
		this.resCid = resourceCid;
	}

	/** Returns a new list of privilege entry complete entries for the log. */
	public List<PrivilegeEntry> getLogEntries() {
		// One entry per (column, member) key, holding the latest value. The log is not cleared
		// here.
		if (logPrivs == null)
			return new ArrayList<PrivilegeEntry>();
		List<PrivilegeEntry> result = new ArrayList<PrivilegeEntry>(logPrivs.length/3);
		for (int i = 0; i < logPrivs.length; i+=3) {
			result.add(new PrivilegeEntry(resId, resCid, logPrivs[i], logPrivs[i+1], logPrivs[i+2]));
		}
		return result;		
	}

	/** Add/replace an entry into the array logPrivs. */
	private void spoolLogEntry(final int columnId, final int memberId, final int privileges) {
		// Keyed by (column, member): a later change replaces the earlier value, so the log holds
		// at most one triple per key.
		if (logPrivs == null) {
			logPrivs = new int[] {};
		}

		// Add privilege entry to the log spooling array, or replace it if it is already present.
		for (int i = 0; i < logPrivs.length; i += 3) {
			if (logPrivs[i] == columnId && logPrivs[i + 1] == memberId) {
				logPrivs[i + 2] = privileges;
				return;
			}
		}
		int origLength = logPrivs.length;
		logPrivs = Arrays.copyOf(logPrivs, origLength + 3);
		logPrivs[origLength] = columnId;
		logPrivs[origLength + 1] = memberId;
		logPrivs[origLength + 2] = privileges;
	}

}
