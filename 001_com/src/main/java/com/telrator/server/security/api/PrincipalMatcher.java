/*
 * Decides whether a principal satisfies a rule given as a matcher type string and a name. The
 * static matches method turns the type into a MatcherType constant and delegates to it, and an
 * unknown or null type yields false. Each constant checks one kind of principal in its own way.
 */
package com.telrator.server.security.api;

import java.security.Principal;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.x500.X500Principal;

public class PrincipalMatcher
{
	enum MatcherType {
		X500_DN {
			@Override
			boolean matches(String name, Principal principal)
			{
				// true when the principal's DN starts with the given DN
				if (principal != null && principal instanceof X500Principal) {
					try {
						LdapName dn = new LdapName(name);
						// LdapName compares from the rightmost RDN, so the name ou=sales,o=example
						// matches a principal cn=bob,ou=sales,o=example.
						return new LdapName(((X500Principal) principal).getName()).startsWith(dn);
					} catch (InvalidNameException e) {
						return false;
					}
				}
				return false;
			}
		},
		KRB_REALM {
			@Override
			boolean matches(String name, Principal principal)
			{
				if (principal != null && principal instanceof KerberosPrincipal) {
					return name != null && name.equalsIgnoreCase(((KerberosPrincipal) principal).getRealm());
				}
				return false;
			}
		},
		NAME_MATCH {
			@Override
			boolean matches(String name, Principal principal)
			{
				return principal != null && principal.getName() != null
						&& name != null
						&& name.trim().equalsIgnoreCase(principal.getName().trim());
			}
		},
		NAME_REGEX {
			@Override
			boolean matches(String name, Principal principal)
			{
				// The trimmed name must match the whole principal name, so adm.* matches admin but
				// not sysadmin.
				return principal != null && principal.getName() != null
						&& name != null
						&& Pattern.matches(name.trim(), principal.getName().trim());
			}
		};
		
		abstract boolean matches(String name, Principal principal);
	}

	public static final boolean matches(String type, String name, Principal principal)
	{
		MatcherType mt;
		try {
			// valueOf is case-sensitive, so name_match is rejected just like an unknown type.
			mt = MatcherType.valueOf(type);
		} catch (IllegalArgumentException | NullPointerException e) {
			mt = null; // unknown or missing matcher type
		}
		return mt != null &&  mt.matches(name, principal);
	}
}
