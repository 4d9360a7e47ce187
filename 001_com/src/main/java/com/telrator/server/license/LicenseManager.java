package com.telrator.server.license;

import com.telrator.common.services.Provided;
import com.telrator.common.services.SingletonProvider;

import java.util.List;
import java.util.Set;

/**
 *  This interface defines the interface provides services for licensing information.<br />&nbsp;<br />
 *  Associated with the interface are static final objects which must not be changed:
 *  <ul>
 *  <li>
 *  	<code><strong> Minimum & Maximum Versions </strong></code>:  The version numbers indicate which range of
 *  		Flex license versions will be acceptable when validating any Flex licenses.  The value stored in the
 *  		integer will represent the version as <code>major*10+minor</code> (for now one digit should always be
 *  		sufficient to represent a minor version release).  This allows testing for acceptance will be invoking 
 *  		simple comparison operations.
 *  </li><li>
 *  	<code><strong> COMPONENT </strong></code>: The list of components represent those which are expected to be
 *  		reviewed in the license and allowed according to configuration rules.
 *  </li><li>
 *  	<code><strong> Available Types... </strong></code>:  These values are given to what the client is expected to
 *  		receive through the getter methods.
 *  </li>
 *  </ul>
 */
public interface LicenseManager extends Provided
{
    /***********************************************************************
	 *
	 * Provider of the LicenseManager to use for each instance
	 *
	 **********************************************************************/
    SingletonProvider<LicenseManager> Provider = new SingletonProvider<LicenseManager>(LicenseManager.class);

	/***********************************************************************
	 *
	 * Section where the version range is specified...
	 *
	 **********************************************************************/
    /** Minimum acceptable license version: <code>major*10 + minor</code> */
    static final int MINIMUM_VERSION                                   = 62;
  
    /** Maximum acceptable license version: <code>major*10 + minor</code> */
    static final int MAXIMUM_VERSION                                   = 62;
    

	/***********************************************************************
	 *
	 * List of Components allowed to be requested of a license
	 *
	 **********************************************************************/
    public static final String LIC_COMPONENT_MONITOR                   = "csmonitor";
    /**
     * These are the component names expected as the feature or component name of a license and
     * accepted by the component-based methods.
     */
    public static final String LIC_COMPONENT_SERVER                    = "csserver";
    public static final String LIC_COMPONENT_CLUSTER                   = "cscluster";
    public static final String LIC_COMPONENT_CMS                       = "cscms";
    public static final String LIC_COMPONENT_OA                        = "csoa";
    public static final String LIC_COMPONENT_SAP                       = "cssap";
    public static final String LIC_COMPONENT_SAPBW                     = "cssapbw";
    public static final String LIC_COMPONENT_SFORCE                    = "cssforce";
    public static final String LIC_COMPONENT_SIEBEL                    = "cssiebel";
    public static final String LIC_COMPONENT_DISCOVERY_SERVER          = "csdiscovery";
    public static final String LIC_COMPONENT_TRANSFORM                 = "cstransform";
    public static final String LIC_COMPONENT_STRONG_ENCRYPTION         = "csstrong";
    public static final String LIC_COMPONENT_ENTERPRISE                = "csela";


    /***********************************************************************
	 *
	 * List of Available Types (unlimited, restricted client, trial, lite, netezza)
	 *
	 **********************************************************************/
    public static final String TYPE_UNRESTRICTED                       = "0";
    /**
     * Each value is the ordinal of the matching Restriction constant, as returned by getType():
     * None 0, Client 1, Trial 2, CisLite 4, CisNetezza 5. Ordinal 3 is PowerCenter, which has no
     * constant here. Reordering Restriction changes these meanings.
     */
    public static final String TYPE_RESTRICTED_CLIENT                  = "1";
    public static final String TYPE_TRIAL                              = "2";
    public static final String TYPE_CIS_LITE                           = "4";
    public static final String TYPE_CIS_NETEZZA                        = "5";
    
    /**
     * The <code>VALIDATE_PERIOD_HOURS</code> indicates how many hours will be 
     * allowed to pass before licenses are forced to go through re-validation.
     */
    static final long VALIDATE_PERIOD_HOURS                 = 4;    // hours before checking again

    /** Limited sessions allowed by the server controls how many sessions will be hosted by the server */
    public static final int LIMITED_SESSIONS                = 6;

    /** Unlimited sessions allowed by the server will place no restrictions on client requests for sessions */
    public static final int UNLIMITED_SESSIONS              = 0;
	

	/**
	 * This will initialize the licenses for the server.
	 *
	 * @throws CompositeLicenseException
	 */
	void initialize() throws CompositeLicenseException;

    /**
     * Get the appropriate number of allowed server sessions.  This 
     * response will either be <code>LicenseManager.LIMITED_SESSIONS</code>
     * or <code>LicenseManager.UNLIMITED_SESSIONS</code>
     * @return
     *    Limited or unlimited number of sessions according to the licenses
     */
    int getSessionLimit();

    /**
     * Is strong encryption enabled for the server?
     *
     * @return true if the server uses strong encryption
     */
    boolean isServerEncryptionStrong();
    
	/**
	 * Checks the validity of the server component.
	 * 
	 * @return
	 * 		Returns true if the server component exists and it is valid.
	 */
	boolean isServerValid();


	/**
	 * Checks the validity of the Discovery server component.
	 *
	 * @return
	 *    true if the Discovery server is runnable, false otherwise
	 */
	boolean isDiscoveryServerValid();


	/**
	 * boolean for whether the cluster component is valid.
	 *
	 * @return true if the cluster component is valid
	 */
	boolean isClusterValid();

	/**
	 * boolean for whether the monitor component is valid.
	 *
	 * @return true if the monitor component is valid
	 */
	boolean isMonitorValid();

	/**
	 * Determine if a data source is valid.
	 *
	 * @param adapter
	 *               the name of the adapter
	 * @param dsName
	 *               the data source name
	 * @return true if the data source is valid based upon the type of the data source to use and the type of software customer has.
	 */
	boolean isDataSourceValid(String adapter, String dsName);

	/**
	 * Determine if the adapter is allowed to run.
	 *
	 * @param adapter
	 *               the name of the adapter
	 * @return true if the adapter is valid based upon the type of the adapter to use and the type of software customer has.
	 */
	boolean isAdapterValid(String adapter);

	/**
	 * This is the generic version of having to call the isServerValid, isMonitorValid, isClusterValid and isDiscoveryServerValid
	 * methods.
	 *
	 * @param component
	 *              Use LIC_COMPONENT types
	 *
	 * @return <CODE>true</code> if the component has a currently active license. <br />
	 * 		   <CODE>false</code> otherwise.
	 */
	boolean isValid(String component);

	/**
	 * This is the generic version of having to call the isServerValid, isClusterValid and isDiscoveryServerValid
	 * methods.
	 *
	 * @param component
	 *              Use LIC_COMPONENT types
	 * @param license
	 *              Check the licenses for an adapter or source.
	 * @return <CODE>true</code> if the component has a currently active license. <br />
	 * 		   <CODE>false</code> otherwise.
	 */
	boolean isValid(String component, String license);

    /**
     * Check the cluster license.  An error is thrown if the cluster should not run.
     *
     * @throws CompositeLicenseException
     *    thrown if the cluster license is invalid
     */
	void checkClusterLicense() throws CompositeLicenseException;

    /**
     * Check the CMS license.  An error is thrown if the CMS should not run.
     *
     * @throws CompositeLicenseException
     *    thrown if the CMS license is invalid
     */
	void checkCMSLicense() throws CompositeLicenseException;

    /**
     * Check the server (CIS) license.  An error is thrown if the server should not run.
     *
     * @throws CompositeLicenseException
     *    thrown if the server license is invalid
     */
	void checkServerLicense() throws CompositeLicenseException;

    /**
     * Check the Discovery license.  An error is thrown if discovery should not run.
     *
     * @throws CompositeLicenseException
     *    thrown if the discovery license is invalid
     */
	void checkDiscoveryServerLicense() throws CompositeLicenseException;
	
	/**
	 * Check if the given license is valid and will allow the server to run.  An error is thrown if the given license is invalid for the server
	 * 
	 * @param license
	 *    String license that will be checked
     *
	 * @throws CompositeLicenseException
	 *    thrown if the given license is invalid
	 */
	void checkLicense(String license) throws CompositeLicenseException;

	/**
	 * Is CIS lite?
	 *
	 * @return true if CIS is the lite version
	 */
	boolean isCisLite();
	
	/**
	 * Check if the token is valid for the server component.
	 * 
	 * @param token
	 *    server component token to check
     *
	 * @throws CompositeLicenseException
	 *    thrown if the token is not valid.
	 */
	void checkServerLicenseToken(String token) throws CompositeLicenseException;

	/**
	 * Check if the token is valid for the component.
	 *
	 * @param componentName
	 * 		Component name that we are checking against
     *
	 * @param token
	 *    component token to check
     *
	 * @throws CompositeLicenseException
	 *    thrown if the token is not valid.
	 */
	void checkLicenseToken(String componentName, String token) throws CompositeLicenseException;

	/**
	 * Is the server a trial version?
	 *
	 * @return true if the server is a trial version
	 */
	boolean isServerTrialVersion();

	/**
	 * Is the discovery server a trial version?
	 *
	 * @return true if the discovery server is a trial version
	 */
	boolean isDiscoveryTrialVersion();

	/**
	 * Is the cluster a trial version?
	 *
	 * @return true if the cluster is a trial version
	 */
	boolean isClusterTrialVersion();

	/**
	 * Is the component a trial version?
	 *
	 * @param componentName
	 *               Use LIC_COMPONENT...
     *
	 * @return true if the named component is a trial version
	 */
	boolean isTrialVersion(String componentName);

	/**
	 * This is a generic method to determine if the component type is a particular type of component.
	 *
	 * @param componentName
	 *               Use LIC_COMPONENT...
	 * @param type
	 *               Use TYPE_...
	 * @param confirmIsType
	 *               Do you want to check if the license is "the" type (true) or "not" the type (false)
	 *
	 * @return boolean depending on the value of confirmIsType.  If true then:  true is type, otherwise not type.
	 * 			If false, then: false is it type and true if not type
	 */
	boolean isType(String componentName, String type, boolean confirmIsType);

	/**
	 * Get the expiration information of the Server license component.
	 *
	 * @return A descriptive string of the expiration.
	 */
	String getServerExpireInfo();

	/**
	 * Get the expiration information of the Discovery Server license component.
	 *
	 * @return A descriptive string of the expiration.
	 */
	String getDiscoveryExpireInfo();

	/**
	 * Get the expiration information about the license associated with the component.
	 *
	 * @param componentName
	 *               Use LIC_COMPONENT...
     *
	 * @return A descriptive string of the expiration.
	 */
	String getExpireInfo(String componentName);

	/**
	 * Return the IP addresses associated with the component.
     *
	 * @return Returns the IP addresses
	 */  
	String[] getIpAddress(String componentName);

	/**
	 * Return all tokens associated with the component.
	 *
	 * @return Returns an array of tokens
	 */
	String[] getAllTokens(String componentName);

	/**
	 * Return the token associated with the server component.
	 *
	 * @return Returns the server token
	 */
	String getServerToken();

    /**
     * Return the token associated with this component if it exists.
     *
     * @param componentName
     *               Use LIC_COMPONENT...
     * @return Returns the component token
     */
    String getToken(String componentName);

    /**
	 * Get all licenses managed by the license manager.
	 *
	 * @return all licenses from the LicenseManager
	 */
	List<? extends CswLicense> getAllLicenses();

	/**
	 * Check the given licenses for ones that are not for this server. 
	 * 
	 * @param licenses
     *
	 * @return
	 *    true if the given licenses are invalid.
	 */
	boolean isInvalid(String[] licenses);

	/**
	 * Is the CswLicense valid?
	 *
	 * @param license
	 * 		License to check
     *
	 * @return
	 *    true if the given license is valid on this server, false otherwise
	 */
	boolean isValidLicense(CswLicense license);
	
	/**
	 * Retrieves the set of the unsupported data source sub-types. 
	 * @return
	 *    a set of data source sub-types that are not supported.
	 */
	Set<Number> getUnsupportedSubTypes();
	
	/**
	 * Retrieves the set of the unsupported data source types. 
	 * @return
	 *    a set of data source types that are not supported.
	 */
	Set<Number> getUnsupportedTypes();
	
	/**
	 * Retrieves the set of the unsupported data sources, by their
	 * string names. 
	 * @return
	 *    a set of data source types by string name that are not supported.
	 */
	Set<String> getUnsupportedDatasoruceTypes();
	
    /**
     * Add licenses to the server.
     * @param licenses
     * @throws CompositeLicenseException
     */
    String [] addLicense(String licenses) throws CompositeLicenseException;
    
    /**
     * Remove the listed licenses.
     * @param licenses
     * @throws CompositeLicenseException
     */
    void removeLicenses(String [] licenses) throws CompositeLicenseException;

  /**
     * This method returns a timestamp which identifies the time of the last
     * modification made to licensing settings.
     * 
     * @return
     *    The timestamp of the last modification
     */
    public long getLastModified();
    
    /**
	 * A means by which users can register a listener for any tasks which need to react
	 * to the details of when a license was changed.
	 *
	 * @param listener
	 *            listener to notify when licenses have changed
	 */
	void registerListener(LicenseChangeListener listener);

	/**
	 * Unregister the given listener from the license manager.
	 * @param listener
	 *    listener to deregister from the license manager
	 */
	void unregisterListener(LicenseChangeListener listener);
}
