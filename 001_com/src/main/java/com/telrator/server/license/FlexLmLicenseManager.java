/*
 * Keeps license texts in the user preferences, turns each into a CompositeFlexLicense checked by
 * the license library, and answers component checks from the valid ones. load rebuilds the whole
 * list from the stored texts, swaps it in, stamps lastModified and notifies every registered
 * listener; initialize calls it, as do addLicense and removeLicenses through store. Every query
 * goes through valid, which filters the current list by validity and a case-insensitive component
 * name. Because the list is replaced rather than changed, queries need no lock, and only the two
 * editing methods are synchronized.
 */
package com.telrator.server.license;

import com.macrovision.flexlm.VendorInfo;
import com.telrator.common.logging.Logger;
import com.telrator.server.module.ModuleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

/**
 * The license manager named by /server/config/license/licenseManager. The license texts are kept
 * under LicenseConstants.LIC_NODE, one a line, and each is validated by the Flex license library.
 */
public class FlexLmLicenseManager implements LicenseManager
{
    private static Logger logger = Logger.getLogger(FlexLmLicenseManager.class);

    /** Error code of a component that holds no valid license, and of a license text that does not validate. */
    private static final int LICENSE_NOT_VALID = 1900556;

    /**
     * A copy-on-write list, so load can notify listeners while others register or unregister.
     */
    private final List<LicenseChangeListener> listeners = new CopyOnWriteArrayList<LicenseChangeListener>();
    /**
     * Empty until initialize runs, so before that every check fails and every token lookup finds
     * nothing.
     */
    private volatile List<CompositeFlexLicense> licenses = Collections.emptyList();
    private volatile long lastModified;

    /** The constructor that BasicServicesModule calls. */
    public FlexLmLicenseManager(ModuleManager moduleManager)
    {
    }

    /**
     * Decrypts the token of a license's vendor string. The key is not part of this build, so no
     * token is accepted.
     */
    static String decrypt(String token) throws CompositeLicenseException
    {
        throw new CompositeLicenseException(LICENSE_NOT_VALID, token);
    }

    public void initialize() throws CompositeLicenseException
    {
        load();
    }

    private Preferences node()
    {
        // Read from the user root, so the texts belong to the account that runs the server.
        return Preferences.userRoot().node(LicenseConstants.LIC_NODE);
    }

    private List<String> storedTexts()
    {
        List<String> texts = new ArrayList<String>();
        // All texts are one value with a line each; a missing value gives the empty default and so
        // no texts, and blank lines are dropped.
        for (String line : node().get(LicenseConstants.LIC_KEY_NAME, "").split("\n"))
            if (line.trim().length() > 0)
                texts.add(line.trim());
        return texts;
    }

    private void store(List<String> texts) throws CompositeLicenseException
    {
        try {
            Preferences node = node();
            node.put(LicenseConstants.LIC_KEY_NAME, String.join("\n", texts));
            // If putting or flushing fails, the exception is wrapped and load is not reached, so
            // the licenses in memory stay as they were.
            node.flush();
        }
        catch (Exception e) {
            throw new CompositeLicenseException(e);
        }
        load();
    }

    private void load()
    {
        List<CompositeFlexLicense> loaded = new ArrayList<CompositeFlexLicense>();
        for (String text : storedTexts()) {
            CompositeFlexLicense license = new CompositeFlexLicense(text);
            // The outcome of validate is not used to filter here: every text is kept, and valid
            // later picks the ones whose isValid is true.
            license.validate(new VendorInfo(), MINIMUM_VERSION, MAXIMUM_VERSION, true);
            loaded.add(license);
        }
        // The new list is in place before the listeners are told, so a listener that queries sees
        // it.
        licenses = loaded;
        lastModified = System.currentTimeMillis();
        for (LicenseChangeListener listener : listeners)
            listener.licenseChange();
    }

    /** The valid licenses of a component. */
    private List<CompositeFlexLicense> valid(String component)
    {
        List<CompositeFlexLicense> result = new ArrayList<CompositeFlexLicense>();
        for (CompositeFlexLicense license : licenses)
            if (license.isValid() && component != null && component.equalsIgnoreCase(license.getComponentName()))
                result.add(license);
        return result;
    }

    public int getSessionLimit()
    {
        // A valid server license that is not a trial gives UNLIMITED_SESSIONS; a trial one, or
        // none at all, gives LIMITED_SESSIONS.
        return isServerValid() && !isServerTrialVersion() ? UNLIMITED_SESSIONS : LIMITED_SESSIONS;
    }

    public boolean isServerEncryptionStrong()
    {
        // Either a valid strong-encryption component license or a valid server license whose
        // encryption strength is "strong" is enough.
        if (isValid(LIC_COMPONENT_STRONG_ENCRYPTION))
            return true;
        for (CompositeFlexLicense license : valid(LIC_COMPONENT_SERVER))
            if ("strong".equalsIgnoreCase(license.getEncryptionStrength()))
                return true;
        return false;
    }

    public boolean isServerValid()             { return isValid(LIC_COMPONENT_SERVER); }
    public boolean isDiscoveryServerValid()    { return isValid(LIC_COMPONENT_DISCOVERY_SERVER); }
    public boolean isClusterValid()            { return isValid(LIC_COMPONENT_CLUSTER); }
    public boolean isMonitorValid()            { return isValid(LIC_COMPONENT_MONITOR); }

    public boolean isDataSourceValid(String adapter, String dsName)
    {
        return isAdapterValid(adapter);
    }

    /** An adapter runs under the server license, unless the license leaves its type out. */
    public boolean isAdapterValid(String adapter)
    {
        // getUnsupportedDatasoruceTypes here always returns an empty set, so the result equals
        // isServerValid.
        return isServerValid() && !getUnsupportedDatasoruceTypes().contains(adapter);
    }

    public boolean isValid(String component)
    {
        return !valid(component).isEmpty();
    }

    public boolean isValid(String component, String version)
    {
        // A null version accepts any valid license of the component; otherwise the version must
        // match exactly.
        for (CompositeFlexLicense license : valid(component))
            if (version == null || version.equals(license.getComponentVersion()))
                return true;
        return false;
    }

    public void checkClusterLicense() throws CompositeLicenseException         { checkLicense(LIC_COMPONENT_CLUSTER); }
    public void checkCMSLicense() throws CompositeLicenseException             { checkLicense(LIC_COMPONENT_CMS); }
    public void checkServerLicense() throws CompositeLicenseException          { checkLicense(LIC_COMPONENT_SERVER); }
    public void checkDiscoveryServerLicense() throws CompositeLicenseException { checkLicense(LIC_COMPONENT_DISCOVERY_SERVER); }

    public void checkLicense(String component) throws CompositeLicenseException
    {
        // The exception carries the component name as its detail.
        if (!isValid(component))
            throw new CompositeLicenseException(LICENSE_NOT_VALID, component);
    }

    public boolean isCisLite()
    {
        return isType(LIC_COMPONENT_SERVER, TYPE_CIS_LITE, true);
    }

    public void checkServerLicenseToken(String token) throws CompositeLicenseException
    {
        checkLicenseToken(LIC_COMPONENT_SERVER, token);
    }

    public void checkLicenseToken(String componentName, String token) throws CompositeLicenseException
    {
        for (CompositeFlexLicense license : valid(componentName))
            if (license.getToken().trim().length() == 0 || license.getToken().equals(token))
                return;
        throw new CompositeLicenseException(LICENSE_NOT_VALID, componentName);
    }

    public boolean isServerTrialVersion()    { return isTrialVersion(LIC_COMPONENT_SERVER); }
    public boolean isDiscoveryTrialVersion() { return isTrialVersion(LIC_COMPONENT_DISCOVERY_SERVER); }
    public boolean isClusterTrialVersion()   { return isTrialVersion(LIC_COMPONENT_CLUSTER); }

    public boolean isTrialVersion(String componentName)
    {
        return isType(componentName, TYPE_TRIAL, true);
    }

    /**
     * With confirmIsType, true when a valid license of the component has the type; otherwise true
     * when one has another type.
     */
    public boolean isType(String componentName, String type, boolean confirmIsType)
    {
        for (CompositeFlexLicense license : valid(componentName))
            if (type.equals(license.getType()) == confirmIsType)
                return true;
        return false;
    }

    public String getServerExpireInfo()    { return getExpireInfo(LIC_COMPONENT_SERVER); }
    public String getDiscoveryExpireInfo() { return getExpireInfo(LIC_COMPONENT_DISCOVERY_SERVER); }

    /** The expiration of the component's valid license that lasts longest; null with none. */
    public String getExpireInfo(String componentName)
    {
        CompositeFlexLicense best = null;
        for (CompositeFlexLicense license : valid(componentName))
            if (best == null || license.isPerpetual() || (!best.isPerpetual() && license.daysRemaining() > best.daysRemaining()))
                best = license;
        return best == null ? null : best.getExpiration();
    }

    public String[] getIpAddress(String componentName)
    {
        Set<String> result = new LinkedHashSet<String>();
        // The ordered set drops repeated addresses but keeps the order of first appearance;
        // licenses without an address are skipped.
        for (CompositeFlexLicense license : valid(componentName))
            if (license.getIpaddress() != null)
                result.add(license.getIpaddress());
        return result.toArray(new String[result.size()]);
    }

    public String[] getAllTokens(String componentName)
    {
        Set<String> result = new LinkedHashSet<String>();
        for (CompositeFlexLicense license : valid(componentName))
            result.add(license.getToken());
        return result.toArray(new String[result.size()]);
    }

    public String getServerToken()
    {
        return getToken(LIC_COMPONENT_SERVER);
    }

    public String getToken(String componentName)
    {
        String[] tokens = getAllTokens(componentName);
        // The token of the first valid license in stored order; null when the component has no
        // valid license.
        return tokens.length == 0 ? null : tokens[0];
    }

    public List<? extends CswLicense> getAllLicenses()
    {
        // The list of the last load, including licenses that did not validate.
        return licenses;
    }

    public boolean isInvalid(String[] texts)
    {
        for (String text : texts) {
            CompositeFlexLicense license = new CompositeFlexLicense(text);
            // Stops at the first text that fails; an empty array gives false.
            if (!license.validate(new VendorInfo(), MINIMUM_VERSION, MAXIMUM_VERSION, false))
                return true;
        }
        return false;
    }

    public boolean isValidLicense(CswLicense license)
    {
        return license instanceof CompositeFlexLicense && ((CompositeFlexLicense) license).isValid();
    }

    public Set<Number> getUnsupportedSubTypes()          { return Collections.emptySet(); }
    public Set<Number> getUnsupportedTypes()             { return Collections.emptySet(); }
    public Set<String> getUnsupportedDatasoruceTypes()   { return Collections.emptySet(); }

    public synchronized String[] addLicense(String text) throws CompositeLicenseException
    {
        List<String> texts = storedTexts();
        List<String> added = new ArrayList<String>();
        // Blank lines and texts already stored are skipped, and since each accepted text joins
        // texts, a line repeated within the same input is added only once.
        for (String line : text.split("\n"))
            if (line.trim().length() > 0 && !texts.contains(line.trim())) {
                // a text that does not validate is refused, and nothing of this call is stored
                if (isInvalid(new String[] { line.trim() }))
                    throw new CompositeLicenseException(LICENSE_NOT_VALID, line.trim());
                texts.add(line.trim());
                added.add(line.trim());
            }
        // Stores and reloads even when nothing was added, so the listeners are notified and
        // lastModified is updated on every successful call.
        store(texts);
        logger.info("Licenses added: " + added.size());
        return added.toArray(new String[added.size()]);
    }

    public synchronized void removeLicenses(String[] texts) throws CompositeLicenseException
    {
        List<String> stored = storedTexts();
        // Each given text, trimmed, removes the first equal stored line; texts that are not stored
        // are ignored.
        for (String text : texts)
            stored.remove(text.trim());
        store(stored);
    }

    public long getLastModified()
    {
        // The time of the last load, set whether or not anything changed, and 0 until initialize
        // runs.
        return lastModified;
    }

    public void registerListener(LicenseChangeListener listener)
    {
        listeners.add(listener);
    }

    public void unregisterListener(LicenseChangeListener listener)
    {
        listeners.remove(listener);
    }
}
