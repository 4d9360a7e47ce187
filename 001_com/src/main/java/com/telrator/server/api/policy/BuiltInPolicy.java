/*
 * Supplies a fixed catalogue of built-in security policy definitions, one per authentication
 * scheme, each pointing at an XML resource in this package's own classpath folder. Each call
 * builds a new list, so changes a caller makes to the returned list never reach later calls.
 */
package com.telrator.server.api.policy;

import java.util.ArrayList;
import java.util.List;

public class BuiltInPolicy {
	
	/**
	 * Returns a list of built-in system policies for common authentication mechanisms.
	 * Each item of {"name", "path-to-resource", "description"}
	 */
	public static List<String []> getSystemPolicies() {
		
		ArrayList<String []> list = new ArrayList<String[]>();

		// The trailing slash makes each resource path the prefix plus the file name, e.g.
		// "/com/telrator/server/api/policy/Http-Basic-Authentication.xml".
		String path = "/com/telrator/server/api/policy/";

		// The first element repeats the file name that ends the second, so adding or renaming a
		// policy means editing both strings together.
		list.add(new String [] { "Http-Basic-Authentication.xml", path + "Http-Basic-Authentication.xml", "Http Basic Authentication" });
		list.add(new String [] { "Http-Negotiate-Authentication.xml", path + "Http-Negotiate-Authentication.xml", "Http Negotiate Authentication" });  
		list.add(new String [] { "Http-NTLM-Authentication.xml", path + "Http-NTLM-Authentication.xml", "Http NTLM Authentication" });
		list.add(new String [] { "Http-UsernameToken-Plain.xml", path + "Http-UsernameToken-Plain.xml", "WSS Plain Username Token" });
		list.add(new String [] { "Http-UsernameToken-Digest.xml", path + "Http-UsernameToken-Digest.xml", "WSS Digest Username Token" });	
		list.add(new String [] { "Https-Basic-Authentication.xml", path + "Https-Basic-Authentication.xml", "Https Basic Authentication" });
		list.add(new String [] { "Https-ClientCertificateRequire.xml", path + "Https-ClientCertificateRequire.xml", "Https with Client certificate required" });
		list.add(new String [] { "Https-UsernameToken-Plain.xml", path + "Https-UsernameToken-Plain.xml", "Https with WSS Plain Username Token" });
		list.add(new String [] { "Https-UsernameToken-Digest.xml", path + "Https-UsernameToken-Digest.xml", "Https with WSS Digest Username Token" });
		// The three SAML entries carry an empty description rather than null, so every entry still
		// holds a string at index 2.
		list.add(new String [] { "Saml1.1-HolderOfKey-Wss1.0.xml", path + "Saml1.1-HolderOfKey-Wss1.0.xml", "" });
		list.add(new String [] { "Saml1.1-Bearer-Wss1.1.xml",  path + "Saml1.1-Bearer-Wss1.1.xml",   "" });
		list.add(new String [] { "Saml1.1-SenderVouches-Wss1.1.xml", path + "Saml1.1-SenderVouches-Wss1.1.xml", "" });

		// Returns 12 entries in the order they were added; nothing here checks that the named
		// resources exist.
		return list;
	}

	
}
