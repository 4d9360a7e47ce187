package com.telrator.server.security;

import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.security.CompositeSecurityException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * LDAP domain. Each call passes this domain's name and its current attribute list to LdapUtils, so
 * attribute changes apply from the next call.
 */
public class LdapExternalDomain extends ExternalDomain {

	private static AttributeDefList attributeDefList;

	public LdapExternalDomain() {
	}

	/**
	 * Attempts to authenticate the given user.   Throws a CompositeSecurityException
	 * in case of failure.
	 */
	public void authenticate(String userid, String password)
			throws CompositeSecurityException
	{
		LdapUtils.authenticateUser(name, attributes, userid, password, false);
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
		// Arrays.asList returns a fixed-size view of the array, so callers cannot add or remove
		// elements.
		return Arrays.asList(LdapUtils.retrieveAllGroupNames(name, attributes));
	}
	/**
	 * Returns a list of strings that represent the names of all
	 * groups that the specified user belongs to in the external
	 * security domain.   
	 */
	public List getExternalGroupNames(String userid)
			throws CompositeSecurityException
	{
		String userDn = null;
		// Any failure to resolve the user, checked or unchecked, gives an empty list instead of an
		// exception. Group synchronization for that user is then skipped rather than aborted.
		try {
			userDn = LdapUtils.findUserPattern(attributes, userid, name, true);
		}
		catch(Exception e) {
			return new ArrayList();
		}
		return Arrays.asList(LdapUtils.retrieveUsersGroupNames(name, attributes, userDn));
	}
	/**
	 * Returns a list of strings that represent all the user names
	 * that exist in the external security domain.   
	 */
	public List getExternalUserNames()
			throws CompositeSecurityException
	{
		return Arrays.asList(LdapUtils.retrieveAllUserNames(name, attributes));
	}

	public void testConnection()
			throws CompositeSecurityException
	{
		// Delegates to LdapUtils.authenticateAdmin. Any exception it throws is the test failure.
		LdapUtils.authenticateAdmin(name, attributes);
	}

	/**
	 * Returns the definitions for the attributes supported by this type
	 * of external domain.
	 */
	public AttributeDefList getAttributeDefs()
			throws CompositeSecurityException
	{
		// Built once and held in a static field, so every instance returns the same list object.
		// Changing it affects all LDAP domains.
		synchronized (LdapExternalDomain.class) {
		if (attributeDefList == null) {
			attributeDefList = new AttributeDefList();
			AttributeDef ad = new AttributeDef();
			ad.setName("a_domain_subtype");
			// Only the subtype uses update rule 1, and only the password uses type 37. The codes
			// are kept as given.
			ad.setType(9);
			ad.setUpdateRule(1);
			ad.setAnnotation("LDAP server type (i.e. iplanet, activedirectory)");
			attributeDefList.add(ad);

			ad = new AttributeDef();
			ad.setName("a_domain_url");
			ad.setType(9);
			ad.setUpdateRule(2);
			ad.setAnnotation("LDAP server URL");
			attributeDefList.add(ad);

			ad = new AttributeDef();
			ad.setName("a_domain_admin_name");
			ad.setType(9);
			ad.setUpdateRule(2);
			ad.setAnnotation("LDAP administrator user name");
			attributeDefList.add(ad);

			ad = new AttributeDef();
			ad.setName("a_domain_admin_password");
			ad.setType(37);
			ad.setUpdateRule(2);
			ad.setAnnotation("LDAP administrator password");
			attributeDefList.add(ad);

			ad = new AttributeDef();
			ad.setName("a_domain_authentication");
			ad.setType(9);
			ad.setUpdateRule(2);
			ad.setAnnotation("LDAP server authentication type");
			attributeDefList.add(ad);

		}
		return attributeDefList;
		}
	}
}
