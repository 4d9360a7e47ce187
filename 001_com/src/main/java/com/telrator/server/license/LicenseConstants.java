package com.telrator.server.license;

/**
 * DOMAIN is applied to every CompositeLicenseException. The key names are looked up under
 * LIC_NODE.
 */
public interface LicenseConstants {
    
    /**
	 * Domain for the CompositeLicenseException
	 */
	public static final String DOMAIN 						= "license";

	/**
	 * Node under which the licenses are stored, and the key names used within it
	 */
	public static final String LIC_NODE                     = "/com/telrator/lk";
	public static final String LIC_KEY_NAME                 = "k";
	public static final String LIC_ACTIVATION_NAME          = "v";

	/**
	 * Duration keyword of licenses that do not expire
	 */
	public static final String KEYWORD_IGNORE_DURATION      = "forever";

	/**
	 * Host keyword of licenses that are not bound to an IP address
	 */
	public static final String KEYWORD_IGNORE_IPADDR        = "any";
}
