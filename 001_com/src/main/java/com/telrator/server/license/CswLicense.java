/*
 * Common read-only view of a license, with every property returned as a string. It lets callers
 * such as LicenseSerializer treat CompositeLicense and CompositeFlexLicense alike; both
 * implementations base equality on the encrypted license text.
 */
package com.telrator.server.license;

/**
 * Public Interface for Composite Licenses
 * 
 * 
 */
public interface CswLicense
{
    String getActivationTimestamp();

    String getComponentName();

    String getComponentVersion();

    String getCreationTimestamp();

    String getDuration();

    String getEncryptedLicense();

    String getEncryptionStrength();

    String getExpiration();

    String getIpaddress();

    String getOwner();

    String getToken();

    String getType();

    String getLicenseVersion();

	boolean isPerpetual();
	
	public int hashCode();
	public boolean equals(Object o);

}
