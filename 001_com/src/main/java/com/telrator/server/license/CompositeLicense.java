/*
 * Holds a license that has already been expanded into eleven string fields, plus the encrypted
 * text it came from, and exposes them through the CswLicense getters. The constructor fills the
 * fields by position from an array. The activation timestamp arrives later through a
 * package-private setter. Equality and hashing depend only on the encrypted license text, so an
 * instance matches any CswLicense implementation that carries the same text.
 */
package com.telrator.server.license;

/**
 * CompositeLicense Class for holding an expanded view of the license.
 * 
 */
public class CompositeLicense implements CswLicense
{
    private String                   licenseVersion;
    private String                   componentName;
    private String                   componentVersion;
    private String                   ipaddress;
    private String                   duration;
    private String                   expiration;
    private String                   token;
    private String                   type;
    private String                   owner;
    private String                   creationTimestamp;
    private String                   encryptionStrength;
    private String                   encryptedLicense;
    /**
     * Not part of the constructor array; stays null until setActivationTimestamp is called.
     */
    private String                   activationTimestamp;

    /**
     * Array positions in order: 0 license version, 1 component name, 2 component version, 3 IP
     * address, 4 duration, 5 expiration, 6 token, 7 type, 8 owner, 9 creation timestamp, 10
     * encryption strength. A null array, or one of any length other than 11, raises
     * CompositeLicenseException carrying the encrypted text.
     */
    CompositeLicense(String encryptedLicense, String[] lic) throws CompositeLicenseException
    {
        if (lic == null || lic.length != 11)
            throw new CompositeLicenseException(1900555, encryptedLicense);

        this.encryptedLicense = encryptedLicense;

        this.licenseVersion      = lic[0];
        this.componentName       = lic[1];
        this.componentVersion    = lic[2];
        this.ipaddress           = lic[3];
        this.duration            = lic[4];
        this.expiration          = lic[5];
        this.token               = lic[6];
        this.type                = lic[7];
        this.owner               = lic[8];
        this.creationTimestamp   = lic[9];
        this.encryptionStrength  = lic[10];
    }

    @Override public String getActivationTimestamp()
    {
        return activationTimestamp;
    }

    /**
	 * {@inheritDoc}
     */
    public String getComponentName()
    {
        return componentName;
    }

    /**
	 * {@inheritDoc}
     */
    public String getComponentVersion()
    {
        return componentVersion;
    }

    /**
	 * {@inheritDoc}
     */
    public String getCreationTimestamp()
    {
        return creationTimestamp;
    }

    /**
	 * {@inheritDoc}
     */
    public String getDuration()
    {
        return duration;
    }

    /**
	 * {@inheritDoc}
     */
    public String getEncryptedLicense()
    {
        return encryptedLicense;
    }

    /**
	 * {@inheritDoc}
     */
    public String getEncryptionStrength()
    {
        return encryptionStrength;
    }

    /**
	 * {@inheritDoc}
     */
    public String getExpiration()
    {
        return expiration;
    }

    /**
	 * {@inheritDoc}
     */
    public String getIpaddress()
    {
        return ipaddress;
    }

    /**
	 * {@inheritDoc}
     */
    public String getOwner()
    {
        return owner;
    }

    /**
	 * {@inheritDoc}
     */
    public String getToken()
    {
        return token;
    }

    /**
	 * {@inheritDoc}
     */
    public String getType()
    {
        return type;
    }

    /**
	 * {@inheritDoc}
     */
    public String getLicenseVersion()
    {
        return licenseVersion;
    }

    /**
     * Sets the activation timestamp of this license.  The <code>activated</code>
     * value is expected in the format <code>yyyyMMdd</code> 
     * @param activated
     */
    void setActivationTimestamp(String activated)
    {
    	this.activationTimestamp = activated;
    }
    
    @Override
	public boolean isPerpetual()
    {
    	// A license counts as perpetual when its duration is the keyword "forever" in any letter
    	// case, the same value as LicenseConstants.KEYWORD_IGNORE_DURATION.
    	return duration.equalsIgnoreCase("forever");
    }
    
    @Override
    public int hashCode()
    {
        // Hashes the same text that equals compares, which keeps the two consistent.
        return getEncryptedLicense().hashCode();
    }
    
	@Override
	public boolean equals(Object o)
	{
		if (o == this) return true;
		// Rejects null and non-license objects, because instanceof is false for null.
		if (!(o instanceof CswLicense)) return false;
		CswLicense license = (CswLicense) o;
		// Reads the other object through the interface getter, so a CompositeFlexLicense with
		// identical text is equal to this one.
		return license.getEncryptedLicense().equals(getEncryptedLicense());
	}

}
