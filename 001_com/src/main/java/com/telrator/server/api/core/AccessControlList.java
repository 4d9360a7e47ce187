/*
 * Holds one access control entry for a user or group in a domain as public fields: uid, name, own,
 * inherited and combined privileges, and grant options.
 */
package com.telrator.server.api.core;

public class AccessControlList implements Comparable {
	
	public String domain;
	
	public boolean isGroup;
	
	public String userName;
	
	public int uid;
	
	public int privileges;
	
	public int combinedPrivileges;
	
	public int inheritedPrivileges;
	
	public int grantOptions;
	
	public AccessControlList() {
		
	}
	
	public AccessControlList(int uid, String userName, String domain, boolean isGroup, int privileges, int grantOptions, int combinedPrivileges, int inheritedPrivileges) {
		this.userName = userName;
		this.domain = domain;
		this.uid = uid;
		this.isGroup = isGroup;
		this.privileges = privileges;
		this.combinedPrivileges = combinedPrivileges;
		this.inheritedPrivileges = inheritedPrivileges;
		this.grantOptions = grantOptions;
	}
	
	/**
	 * Orders by domain (case-sensitive), then users before groups, then name ignoring case. For
	 * example, in one domain user bob sorts before group admins. Any other argument type throws
	 * ClassCastException.
	 */
	public int compareTo(Object o) {
		int cmp = 0;
		
		AccessControlList other = (AccessControlList) o;
		
		cmp = domain.compareTo(other.domain);
		if (cmp != 0)
			return cmp;
		
		if (isGroup != other.isGroup) {
			if (isGroup == false) {
				return -1;
			} else {
				return 1;
			}
		}
		
		cmp = userName.compareToIgnoreCase(other.userName);
		return cmp;
	}

}
