package com.telrator.server.license;

import com.telrator.common.logging.Logger;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.VendorInfo;
import com.macrovision.flexlm.licsource.LicenseString;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 *  Class wraps the Flex license calls for use elsewhere in CIS.
 * 
 * 
 */
public final class CompositeFlexLicense implements CswLicense
{
    private static Logger logger = Logger.getLogger(CompositeFlexLicense.class);

    /**
     * Separator between the attribute:value pairs of the vendor string.
     */
    private static final String VENDOR_STRING_ATTR_SEPARATOR = ";";
    private static final String VENDOR_STRING_ATTR_ASSIGNMENT = ":";

    private static final String VENDOR_STRING_ATTR_TOKEN = "token";
    private static final String VENDOR_STRING_ATTR_TYPE = "restriction";
    private static final String VENDOR_STRING_ATTR_OWNER = "owner";
    
    /**
     * Also serves as identity: hashCode, equals and toString all use this text.
     */
    private final String licenseText;
    private Feature feature;
    private boolean licenseIsValid = false;

    private String token;
    private Enum<Restriction> type;
    private String owner;
    private String featureName;
    private String version;
    private String expiration;
    private String hostId;
    private String notice;

    /**
     * Constructor for Flex license that uses the license text as the constructor argument
     * associated with this object.
     * 
     * @param licenseText 
     *            The text of the license that will be passed to Flex licensing for
     *            validation
     */
    CompositeFlexLicense(String licenseText)
    {
        this.licenseText = licenseText;
    }

    /**
     * Validates the license with the supplied vendor information and version range.
     * This method also captures the license properties which we expose externally.
     * 
     * @param vendorInfo
     *            The vendorInfo used to validate the license
     * @param minimumVersion
     *            The minimum acceptable license version (major*10+minor)
     * @param maximumVersion
     *            The maximum acceptable license version (major*10+minor)
     * @param logErrors 
     *             Log errors detected.
     * @return <CODE>true</code> if the license has been validated. <br />
     *         <CODE>false</code> otherwise.
     */
    public boolean validate(VendorInfo vendorInfo, int minimumVersion, int maximumVersion, boolean logErrors)
    {
        try
        {
            // The text is wrapped in triple braces before it is handed to the Flex license parser.
            LicenseString licenseString = new LicenseString("{{{" + licenseText + "}}}", vendorInfo, null);
            String[] featureNameList = licenseString.getFeatureList();
            if (featureNameList == null || featureNameList.length != 1)
                throw new Exception("License text must pertain to exactly one component.");
            Feature[] features = licenseString.getFeatureDetails(featureNameList[0]);
            if (features == null || features.length != 1)
                throw new Exception("License text must contain exactly one feature");
            // This local shadows the field. The field is set only once every check has passed, so
            // a failed validation leaves it as it was.
            Feature feature = features[0];
            if (feature == null) throw new NullPointerException("License feature is null");

            // set the feature name
            featureName = feature.getName();
            
            // Sets the CompositeFlexLicense version field
            version = feature.getVersion();
            // Rejects the license when the version is outside [minimumVersion, maximumVersion],
            // using the major*10+minor encoding.
            if (versionNotAcceptable(version, minimumVersion, maximumVersion))
                throw new Exception("License for " + feature.getName() + ":" + feature.getVersion() + " is not an acceptable version");

            // Process the keywords of the vendor string
            String vendorString = feature.getVendorString();
            processVendorString(vendorString);
            
            // Permanent licenses report "permanent", which is exposed as "never"
            expiration = feature.getExpirationDate();
            if ("permanent".equals(expiration))
                expiration = "never";

            // strip the IP= prefix from the host restriction
            hostId = feature.getHostIdString();
            if (hostId != null && hostId.startsWith("IP="))
                hostId = extractSuffix(hostId, "IP=");
            
            notice = feature.getNotice();

            // we have a valid license feature
            this.feature = feature;
        }
        catch (Exception e)
        {
            // Extract what we can from the raw license text
            if (this.feature == null)
            {
                String [] tokens = licenseText.split("\\s+");
                if (tokens != null)
                {
                    if (tokens.length >= 2) featureName = tokens[1];
                    if (tokens.length >= 4) version = tokens[3];
                    if (tokens.length >= 5) 
                    {
                        expiration = tokens[4];
                        if ("permanent".equals(expiration))
                            expiration = "never";
                    }
                    
                    // pick up the host restriction and the vendor string keywords
                    for (String token : tokens)
                    {
                        if ((token != null) && token.startsWith("HOSTID="))
                        {
                            hostId = extractSuffix(token, "HOSTID=");
                            if (hostId != null && hostId.startsWith("IP="))
                                hostId = extractSuffix(hostId, "IP=");
                        }
                        else if ((token != null) && token.startsWith("VENDOR_STRING="))
                        {
                            try
                            {
                                // A vendor string that cannot be parsed must not hide the original
                                // failure, so its errors are dropped.
                                processVendorString(extractSuffix(token, "VENDOR_STRING="));
                            }
                            catch (Exception e2) { /* ignore, at least we tried */ }
                        }
                    }
                }
            }

            if (logErrors)
                logger.info("Invalid license: " + licenseText);
            return false;
        }
        
        // log any notice carried by the license
        if (notice != null)
            logger.info("License notice: " + notice);

        // Only reached when no exception was thrown. isValid() and daysRemaining() depend on this
        // flag.
        licenseIsValid = true;
        return true;
    }

    
    private String extractSuffix(String token, String prefix)
    {
        int startPos = prefix.length();
        // Callers check startsWith first, so this always holds. A token equal to the prefix gives
        // "".
        if (startPos <= token.length())
            return token.substring(prefix.length());
        
        return null;
    }
    
    /**
     * Process the vendor string for keywords (token, restriction, owner)
     * @param vendorString
     * @throws CompositeLicenseException
     */
    private void processVendorString(String vendorString) throws CompositeLicenseException
    {
        // A null or blank vendor string leaves token, type and owner unchanged.
        if ((vendorString == null) || ((vendorString = vendorString.trim()).length() == 0))
            return;
        
        String[] attributePairs = vendorString.split(VENDOR_STRING_ATTR_SEPARATOR);
        for (String attributePair : attributePairs)
        {
            // Skips pairs with no ':' or an empty value. Example: "token:x;owner:y" sets both,
            // while "owner:" is ignored.
            if (!attributePair.endsWith(VENDOR_STRING_ATTR_ASSIGNMENT) && attributePair.contains(VENDOR_STRING_ATTR_ASSIGNMENT))
            {
                String [] attrValuePair = attributePair.split(VENDOR_STRING_ATTR_ASSIGNMENT);
                // A value that contains another ':' splits into more than two parts and is
                // skipped. Names are not trimmed, so a space after ';' prevents a match.
                if (attrValuePair.length == 2)
                {
                    if (VENDOR_STRING_ATTR_TOKEN.equalsIgnoreCase(attrValuePair[0]))
                        token = FlexLmLicenseManager.decrypt(attrValuePair[1]);
                    else if (VENDOR_STRING_ATTR_TYPE.equalsIgnoreCase(attrValuePair[0]))
                        type = Restriction.fromText(attrValuePair[1]);
                    else if (VENDOR_STRING_ATTR_OWNER.equalsIgnoreCase(attrValuePair[0]))
                        owner = attrValuePair[1];
                }
            }
        }
    }


    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String getActivationTimestamp()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getComponentName()
    {
        return featureName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getComponentVersion()
    {
        return version;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCreationTimestamp()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDuration()
    {
        // Only perpetual licenses have a known duration.
        return isPerpetual() ? LicenseConstants.KEYWORD_IGNORE_DURATION : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEncryptedLicense()
    {
        return licenseText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEncryptionStrength()
    {
        // Flex licenses always report strong encryption
        return "strong";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExpiration()
    {
        return expiration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIpaddress()
    {
        return hostId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLicenseVersion()
    {
        return version;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getToken()
    {
        // avoid null vs empty string issues
        return this.token == null ? " " : this.token;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType()
    {
        // a missing restriction counts as None
    	Enum<Restriction> e = (type == null) ? Restriction.None : type;
        // Returns the ordinal as text, for example CisLite gives "4". This matches the TYPE_
        // constants in LicenseManager, so the order of the Restriction constants matters.
        return String.valueOf(e.ordinal());
    }
    
    /**
     * Get the restriction type. For example trial or cis-lite.
     * @return
     *    The restriction Type
     */
    public String getRestrictionType()
    {
    	// Gives "" for both a missing restriction and None, and otherwise the lower-case text,
    	// such as "trial".
    	if (type == null || type.equals(Restriction.None))
    		return "";
    	else
    		return type.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOwner()
    {
        return owner;
    }

    /**
     * Returns validity status of this license instance. Will be true once validate()
     * has succeeded for the license text set via the constructor.
     *
     * @return
     *    validity status of this license instance.
     */
    public boolean isValid()
    {
        return licenseIsValid;
    }
    
    /**
     * Days remaining in the current license. For a license that did not validate, the
     * expiration text is parsed instead, and zero is returned if that is not possible.
     *
     * @return a float representing days remaining.
     */
    public float daysRemaining()
    {
        // When the license is valid, the feature was set by validate(), so it is not null here.
        if (isValid())
        {
            return feature.getExpirationDateObject().daysUntilExpiration();
        }
        
        // Divides by 86,400,000 ms per day using integer arithmetic. For example, 36 hours left
        // gives 1 and a past date gives a negative value.
        try
        {
            // for invalid licenses, give the parse anyway
            if (expiration == null)
                return 0;
            else
                return (new SimpleDateFormat("dd-MMM-yyyy").parse(expiration).getTime() - System.currentTimeMillis()) / (24L * 60L * 60L * 1000L);
        }
        catch (ParseException e)
        {
            return 0;
        }
    }
    
    /**
     * Given a version of major.minor or major.minor.patch-type, return true
     * iff the license is for an unacceptable version.
     * @param version
     * @param minimumVersion
     * @param maximumVersion
     * @return true if the version is an unacceptable version.
     */
    boolean versionNotAcceptable(String version, int minimumVersion, int maximumVersion)
    {
        try
        {
            // "6.2" and "6.2.1-x" both give 62, and "10.1" gives 101. A minor number of 10 or more
            // overlaps the next major, so "6.12" gives 72.
            String[] bootVersion = version.trim().split("\\."); // ( "major", "minor")
            int cv = Integer.parseInt(bootVersion[0]) * 10 + Integer.parseInt(bootVersion[1]);
            if (cv < minimumVersion || cv > maximumVersion)
                return true;
        }
        catch (NullPointerException e)
        {
            // A null version counts as unacceptable.
            return true;
        }
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPerpetual()
    {
        // the expiration keyword "permanent" is stored as "never"
        return "never".equalsIgnoreCase(expiration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return licenseText.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj)
    {
        // Compares against obj.toString(), so a plain String holding the same text is also equal.
        return obj != null && licenseText.equals(obj.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return licenseText;
    }

}
