package com.telrator.server.security;

import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.security.CompositeSecurityException;

import java.util.Collections;
import java.util.List;

/**
 * Base type for external security domains. Every hook has an empty or no-op default, so a subtype
 * overrides only what its directory can supply.
 */
public abstract class ExternalDomain {


	/**
	 * Event codes passed to domainEvent. The base class ignores all of them.
	 */
	public static final int DOMAIN_EVENT_STARTUP = 1;
	public static final int DOMAIN_EVENT_CHANGE = 2;
	public static final int DOMAIN_EVENT_SHUTDOWN = 3;

	String name;
	AttributeList attributes;

	/**
	 * Starts with an empty list so getAttributes returns non-null until setAttributes is called.
	 */
	public ExternalDomain() {
		attributes = new AttributeList();
	}

	public String getName() { return name; }
	public void setName(String n) { name = n; }

	public AttributeList getAttributes() { return attributes; }
	/**
	 * Keeps the caller's list object itself, so later changes by the caller are seen here.
	 */
	public void setAttributes(final AttributeList a) { attributes = a; }

	/**
	 * Attempts to authenticate the given user.   Throws a CompositeSecurityException
	 * in case of failure.
	 */
	public void authenticate(String userid, String password)
			throws CompositeSecurityException
	{
	}

	/**
	 * Returns a list of strings that represent all the group names
	 * that exist in the external security domain.   If the external
	 * domain type cannot provide all the group names up front, it should
	 * return an empty list.  In this case, no attempt to synchronize
	 * groups will be made.
	 */
	public List getExternalGroupNames()
			throws CompositeSecurityException
	{
		// An empty list means the names cannot be listed up front, and group synchronization is
		// skipped.
		return Collections.EMPTY_LIST;
	}

	/**
	 * Returns a list of strings that represent the names of all
	 * groups that the specified user belongs to in the external
	 * security domain.   If the external domain type cannot
	 * provide this information, then it should return an empty list
	 * and no attempt will be made to synchronize groups.
	 */
	public List getExternalGroupNames(String userid)
			throws CompositeSecurityException
	{
		return Collections.EMPTY_LIST;
	}

	/**
	 * Returns a list of strings that represent all the user names
	 * that exist in the external security domain.   If the external
	 * domain type cannot provide all the user names up front, it should
	 * return an empty list.  In this case, no attempt to synchronize
	 * users will be made.
	 */
	public List getExternalUserNames()
			throws CompositeSecurityException
	{
		return Collections.EMPTY_LIST;
	}
	/**
	 * Tests the connection to the external domain.   Throws a
	 * CompositeSecurityException in case of failure.
	 */
	public void testConnection()
			throws CompositeSecurityException
	{
	}

	/**
	 * Returns the definitions for the attributes supported by this type
	 * of external domain.
	 */
	public AttributeDefList getAttributeDefs()
			throws CompositeSecurityException
	{
		// A new empty list on each call, since the base domain defines no attributes.
		return new AttributeDefList();
	}

	public void domainEvent(final int eventType) {
	}

}
