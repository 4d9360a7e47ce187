/*
 * Brings up the server's core services as the module manager raises the run level, and stops one
 * of them on the way back down. moveUpToLevel sends each level to one private step. PRE_INIT
 * prepares directories, logging and locale, writes startup details to the log and trims old log
 * files. INIT_1 logs security settings, loads the license manager and stores the certificate
 * names. INIT_2 loads the datasource truststore, INIT_3 checks the host name and a web service
 * setting, and RUNNING runs the legacy web service impact test if INIT_3 asked for it.
 * impactTestNeeded carries that request from INIT_3 to RUNNING, and saveDn needs the license
 * manager that enableLicenseManager registers just before it in INIT_1.
 */
package com.telrator.server.module;

import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.Attribute;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.EncryptedString;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.KeyStoreUtil;
import com.telrator.server.security.api.rbs.RowBasedSecurityApi;
import com.telrator.server.services.structlog.LoggerManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

public class BasicServicesModule extends AbstractCompositeModule {

    private static Logger logger = Logger.getLogger(BasicServicesModule.class);

    public static final String MODULE_NAME = "BasicServices";

    /**
     * Holds the datasource truststore from the last successful initializeSSLProtocol; a failed
     * load or a failed privilege check leaves the earlier value, which is null until the first
     * success.
     */
    private KeyStore trustStore;

    /**
     * Set to true in INIT_3 by checkHostname or checkPort and read in RUNNING; only a testImpact
     * call that completes without throwing sets it back to false.
     */
    private boolean impactTestNeeded = false;

    /**
     * Constructor
     */
    protected BasicServicesModule()
    {
        super(MODULE_NAME);
    }

    public KeyStore getTrustStore() { return trustStore; }

    /**
     * Repeats the INIT_2 load, including its privilege check, so a caller without the required
     * right gets no reload.
     */
    public void reloadTrustStore() { initializeSSLProtocol(); }

    @Override
    public void moveUpToLevel(int level) {

        if (logger.isDebug()) {
            logger.debug("Entering level \"" + LEVEL_NAMES[level] + "\"");
        }

        super.moveUpToLevel(level);

        switch (level) {
        case LEVEL_PRE_INIT:
            upToPreInit();
            break;

        case LEVEL_INIT_1:
            upToInitOne();
            break;

        case LEVEL_INIT_2:
            upToInitTwo();
            break;

        case LEVEL_INIT_3:
            upToInitThree();
            break;

        case LEVEL_RUNNING:
            upToRunning();
            break;

        // SHUTDOWN, FIRST_START, SAFE_MODE, CLUSTER_INIT, ADMIN_MODE and AFTER_SYSTEM_READY need
        // no work in this module.
        default:
            break;
        }

        if (logger.isDebug()) {
            logger.debug("Exiting level \"" + LEVEL_NAMES[level] + "\"");
        }
    }

    @Override
    public void moveDownFromLevel(int level, boolean forced) {

        if (logger.isDebug()) {
            logger.info("Entering level \"" + LEVEL_NAMES[level] + "\"");
        }

        super.moveDownFromLevel(level, forced);

        // Leaving INIT_2 is the only step with cleanup here: it stops the structured logger that
        // PRE_INIT started.
        switch (level) {
        case LEVEL_INIT_2:
            downFromInitTwo();
            break;

        default:
            break;
        }

        if (logger.isDebug()) {
            logger.debug("Exiting level \"" + LEVEL_NAMES[level] + "\"");
        }
    }

    /**
     * @throws CompositeRuntimeException
     */
    private void upToPreInit() {
        // Directories and logger settings come first so the log output that follows is configured.
        // Any exception is rethrown as an unchecked CompositeRuntimeException, so it leaves
        // moveUpToLevel instead of being swallowed.
        try {
            createServerDirectories();
            setLoggerDebugLevels();
            setLocale();
            showVersionInfo();
            showPatchLevel();
            showServerHostAndName();
            showOperatingSystem();
            showPorts();
            showAvailableMemory();
            showJREInfo();

            manageLogFiles();
            checkSecurityDisable();
            enableStructLogger();
        }
        catch (Exception ex) {
            throw new CompositeRuntimeException(ex);
        }
    }

    private void upToInitOne() {

        ServerProfile.class.getClass();

        displaySecurityProperties();
        testIfHooksEnabled();
        enableLicenseManager();
        saveDn();
    }

    private void upToInitTwo() {
        // Truststore loading comes before the row-based security listeners are registered.
        initializeSSLProtocol();
        RowBasedSecurityApi.registerListeners();
    }

    private void upToInitThree() {
        checkHostname();
        checkPort();
    }

    private void upToRunning() {
        if (impactTestNeeded) {
            testImpact();
        }
    }

    private void downFromInitTwo() {
        try {
            // A failure to stop is only logged, so moveDownFromLevel still returns normally.
            LoggerManager.getInstance().stop(0L);
        }
        catch (Exception ex) {
            logger.log(ex);
        }
    }

    /**
     * Ensure that needed directories exist
     *
     * @throws Exception
     */
    private void createServerDirectories() throws Exception {

        File f = null;

        // Ensure that our log directory exists
        f = new File(NewConfig.getString("/server/config/files/logDirectory"));
        if (!f.exists()) {
            f.mkdirs();
        }

        // Ensure that the temp directory exists
        f = new File(NewConfig.getString("/server/config/files/tempDirectory"));
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    private void setLoggerDebugLevels() {
        // Passes the debug switch together with the conf and apps install directories.
        Logger.setShowDebugOutput(NewConfig.getBoolean("/server/config/debug/enableDebug"),
                NewConfig.getString("/server/config/files/serverConfInstallDirectory"),
                NewConfig.getString("/server/config/files/serverAppsInstallDirectory"));
    }

    /**
     * Apply the configured locale and follow later changes to it.
     */
    private void setLocale() {
        // The configured string is used only as the language part of the Locale; for example "de"
        // gives a locale with no country.
        Locale.setDefault(new Locale(NewConfig.getString("/server/config/info/locale")));
        NewConfig.addPropertyChangeListener(new LocaleChangeListener());
    }

    /**
     * Dump version info to the log.
     *
     * @return version string
     */
    private String showVersionInfo() {
        String serverStr = "Composite Information Server";

        String s = null;

        // If the version is missing or its lookup throws, the banner holds only the product name
        // and null is returned.
        try {
            s = NewConfig.getString("/server/config/info/version");
            if (s != null) {
                serverStr += " " + s;
            }
        }
        catch (Exception e) {
            // do nothing.
        }

        logger.info(serverStr);
        logger.info("Copyright (c) 2013 Composite Software, Inc.  All rights reserved. Copyright (c) Free Software Foundation, Inc. and other holders as specified in the documentation.");

        return s;
    }

    private void showPatchLevel() {
        logger.info("Detailed Version=\n" + moduleManager.getVersionInfo().getDumpBuildString());
    }

    /**
     * Display the server's hostname, server name and server ID
     */
    private void showServerHostAndName() {

        // Generate and store a server ID if none is configured.
        String serverID = NewConfig.getString("/server/config/info/serverId");
        // When no ID is configured, one is built as hostname-port-hash of the conf install
        // directory. For example, host "app01", port 9400 and a directory whose hashCode is 12345
        // give "app01-9400-12345". A negative hash gives a double dash, as in "app01-9400--12345".
        // The ID is then stored in the configuration.
        if (serverID == null || serverID.length() == 0) {
            serverID = NewConfig.getString("/server/config/info/hostName") + "-"
                    + NewConfig.getInteger("/server/webservices/communications/http/port") + "-"
                    + NewConfig.getString("/server/config/files/serverConfInstallDirectory").hashCode();
            Attribute attr = new Attribute("/server/config/info/serverId", 9, serverID);
            NewConfig.setAttribute(attr, null, true);
        }

        // The display name defaults to the server ID.
        String serverName = NewConfig.getString("/server/config/info/displayName");
        if (serverName == null || serverName.length() == 0) {
            serverName = serverID;
            Attribute attr = new Attribute("/server/config/info/displayName", 9, serverName);
            NewConfig.setAttribute(attr, null, true);
        }
        logger.info("Host name is '" + NewConfig.getString("/server/config/info/hostName")  + "'");

        // When the display name fell back to the ID, a single combined line is logged.
        if (serverID.equals(serverName)) {
            logger.info("Server name and ID are '" + serverName + "'");
        }
        else {
            logger.info("Server name is '" + serverName + "' (ID is '" + serverID + "')");
        }
    }

    /**
     * Dump the Operating system and version to the log.
     */
    private void showOperatingSystem() {
        logger.info(System.getProperty("os.name") + ", " + System.getProperty("os.version") + ", "
                + System.getProperty("os.arch"));
    }

    /**
     * Dump port info to the log.
     */
    private void showPorts() {
        logger.info("Services=" + NewConfig.getInteger("/server/webservices/communications/http/port") + " Jdbc/Odbc="
                + NewConfig.getInteger("/server/jdbc/communications/port") + " Monitor="
                + NewConfig.getInteger("/server/config/monitor/port"));
    }

    /**
     * Dump available memory to the log.
     */
    private void showAvailableMemory() {
        // maxMemory is the most heap, in bytes, that the JVM will try to use, not the memory
        // currently free.
        logger.info("Memory=" + Runtime.getRuntime().maxMemory());
    }

    /**
     * Dump the JRE (Java runtime) version and vendor to the log.
     */
    private void showJREInfo() {
        logger.info("JRE Version=" + System.getProperty("java.version"));
        logger.info("JRE Vendor=" + System.getProperty("java.vendor"));
        logger.info("JRE Class Version=" + System.getProperty("java.class.version"));
        logger.info("JRE VM Mode=" + NewConfig.getString("/server/config/info/jreVmMode"));
    }

    /**
     * Delete the oldest rolled-over log files beyond the retained count.
     */
    private void manageLogFiles() {
        File logDir = new File(NewConfig.getString("/server/config/files/logDirectory"));
        // Creates the log directory if needed, so the listing below has a directory to read.
        logDir.mkdirs();

        // The filter is used only for its side effect. accept files each name of the form
        // <prefix>.out.<digits> under its prefix; for example "server.out.3" goes into group
        // "server". The array that list returns is ignored.
        class LogFileFilter implements FilenameFilter {
            public Map<String, SortedSet<String>> fileGroups = new HashMap<String, SortedSet<String>>();

            private void addToSet(String prefix, String fileName) {
                SortedSet<String> groupNames = fileGroups.get(prefix);
                if (groupNames == null) {
                    fileGroups.put(prefix, groupNames = new TreeSet<String>(new Comparator<String>() {
                        public int compare(String a, String b) {
                            // Orders shorter names first and equal lengths by text, which sorts
                            // numeric suffixes by value within a prefix: "x.out.9" comes before
                            // "x.out.10", and "x.out.10" before "x.out.11".
                            return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
                        }
                    }));
                }
                groupNames.add(fileName);
            }

            /**
             * The whole name must match, so "x.out" and "x.out.1.gz" are skipped. The greedy
             * prefix means "a.out.b.out.2" falls into group "a.out.b".
             */
            private Pattern matchPattern = Pattern.compile("(.*)\\.out\\.[0-9]+");

            public boolean accept(File dir, String name) {
                Matcher m = matchPattern.matcher(name);
                if (m.matches()) {
                    addToSet(m.group(1), m.group(0));
                    return true;
                }
                else {
                    return false;
                }
            }
        }

        LogFileFilter filter = new LogFileFilter();

        // # of log files that will be retained
        int rollover = 10;

        // Names are handled in numeric suffix order. With x.out.1 to x.out.12 and 10 retained, the
        // first two in that order, "x.out.1" and "x.out.2", are deleted.
        logDir.list(filter);
        for (String filePrefix : filter.fileGroups.keySet()) {
            SortedSet<String> fileSet = filter.fileGroups.get(filePrefix);

            int setSize = fileSet.size();
            if (setSize > rollover) {
                logger.info((setSize - rollover) + " " + filePrefix + " log file(s) marked for deletion.");
                for (String fileName : fileSet) {
                    // setSize is decremented after each test, so exactly size minus rollover names
                    // are taken from the front of the order. With 12 files the tests are 12-10=2
                    // (delete), 11-10=1 (delete), then 10-10=0, which breaks.
                    if (setSize-- - rollover > 0) {
                        logger.info("Deleting log file \"" + fileName + "\"");
                        // A failed delete is only logged; that file stays and is counted again on
                        // the next start.
                        if (!new File(logDir + File.separator + fileName).delete()) {
                            logger.info("Error deleting log file \"" + logDir + File.separator + fileName + "\"");
                        }
                    }
                    else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Disable administrative API security if a special marker file exists.
     */
    private void checkSecurityDisable() {
        try {
            // The marker file is looked up in the config directory under the conf install
            // directory.
            final String dir = NewConfig.getString("/server/config/files/serverConfInstallDirectory") + "/"
                    + NewConfig.getString("/server/config/files/configDirectory");
            File f = new File(dir, "api.security.disable");
            if (f.exists()) {
                logger.info("Warning: Administrative API security to prevent metadata modification on scheduled tasks has been disabled.  "
                        + "This may allow users to gain administrative rights.  To re-enable this security, delete the file '"
                        + f.getAbsolutePath() + "'.");
                // Any exception during the check is logged and startup goes on.
                ServerApi.disableSessionSecurityTest();
            }
        }
        catch (Exception ex) {
            logger.log("Failure testing security disable", ex);
        }
    }

    private void displaySecurityProperties() {
        // The file supplies only the property names. The values logged are those seen by
        // java.security.Security and by System properties, not the values written in the file.
        File f = new File(NewConfig.getString("/server/config/files/javaSecurityPropertiesFile"));

        if (f.exists()) {
            logger.info("Java security properties file detected at \"" + f.getPath() + "\"");

            // Read in the security properties and dump both the system and the
            // security provider information.
            Properties p = new Properties();
            try {
                FileInputStream configFile = new FileInputStream(f.getPath());
                try {
                    p.load(configFile);
                }
                finally {
                    // The stream is closed even when load throws. Any read error is logged, the
                    // property dump is skipped and startup goes on.
                    configFile.close();
                }

                for (Enumeration props = p.propertyNames(); props.hasMoreElements();) {
                    String key = (String) props.nextElement();
                    String securityValue = Security.getProperty(key);
                    String systemValue = System.getProperty(key);
                    logger.info("Java security property=" + key + " security value=" + securityValue
                            + " system value=" + systemValue);
                }
            }
            catch (Exception e) {
                logger.log(e.getMessage());
                logger.log("Not loading java security properties from " + f.getPath());
            }
        }
    }

    private void testIfHooksEnabled() {
        if (NewConfig.getBoolean("/server/config/hooks/enableHooks")) {
            logger.info("Hooks are enabled.  With hooks enabled, prepared statements lose all performance benefits.  "
                    + "The server may also suffer from performance and stability problems depending on the logic in installed hooks.  "
                    + "You may be requested to disable hooks when contacting support.");
            logger.info("To disable hooks, the administrator should open the configuration panel and set '"
                    + "/Composite Server/Configuration/Hooks/Enable Hooks" + "' to false.");
        }
    }

    public void initializeSSLProtocol() {
        final RepositoryConnection repoConn =
                RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        try {
            // The right check is skipped when the user id in context is -1974. Any other user
            // needs effective right 64 on the repository, or the method returns early without
            // loading.
            if (IdentityService.Provider.getInstance().getUserIdInContext() != -1974) {
                if (!AuthorizationManager.Provider.getInstance().hasEffectiveRight(repoConn, 64)) {
                    logger.log("Insufficient privileges to initialize SSL protocol.");
                    return;
                }
            }
            if (logger.isDebug()) {
                logger.debug("Loading datasource truststore.");
            }
            try {
                // A load failure is logged and leaves trustStore as it was; the read-only
                // connection is still closed by the finally block.
                trustStore = KeyStoreUtil.loadDataSourceTrustStore().getKeyStore();
            } catch (Exception e) {
                logger.log(e);
            }
        } finally {
            if (repoConn != null) {
                repoConn.close(true);
            }
        }
    }

    private void saveDn()
    {
        try {
            final LicenseManager lm = (LicenseManager) LicenseManager.Provider.getInstance();
            boolean strongLicenseInstalled = lm.isServerEncryptionStrong();
            KeyStore keyStore = null;
            // If the strong keystore cannot be loaded, the flag drops to false so that the weak
            // keystore, password and alias are used together. A failure of that second load falls
            // to the outer catch.
            if (strongLicenseInstalled) {
                try {
                    keyStore = KeyStoreUtil.loadKeyStore(strongLicenseInstalled);
                }
                catch (Exception e) {
                    logger.log("Unable to load strong truststore file.\n" + "Reason: " + e.getMessage());
                    strongLicenseInstalled = false;
                    keyStore = KeyStoreUtil.loadKeyStore(strongLicenseInstalled);
                }
            }
            else {
                keyStore = KeyStoreUtil.loadKeyStore(strongLicenseInstalled);
            }
            // The password and alias are chosen by the same flag as the keystore, so after a
            // fallback they belong to the weak keystore.
            final EncryptedString password = (strongLicenseInstalled) ?
                    NewConfig.getPasswordString("/server/communications/strongKeystorePassword") :
                    NewConfig.getPasswordString("/server/communications/keystorePassword");
            final char[] passwordText = password.getClearText().toCharArray();
            final String alias = (strongLicenseInstalled) ? NewConfig.getString("/server/communications/strongKeystoreKeyAlias") : NewConfig
                    .getString("/server/communications/keystoreKeyAlias");
            final Key key = keyStore.getKey(alias, passwordText);
            // Only a private or secret key under the alias counts. A missing alias, or an entry
            // without such a key, is reported as not found, and no names are stored.
            if ((key == null) || !((key instanceof PrivateKey) || (key instanceof SecretKey))) {
                logger.log("The configured alias '" + alias + "' was not found in the keystore.");
            }
            else {
                final Certificate cert = keyStore.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    final X509Certificate xcert = (X509Certificate) cert;
                    String dn = null;
                    Attribute attr = null;
                    // getName returns the name in RFC 2253 string form, such as "CN=host,O=Org".
                    // The subject and issuer names are each stored only if the certificate has
                    // them.
                    if (xcert.getSubjectX500Principal() != null) {
                        dn = xcert.getSubjectX500Principal().getName();
                        attr = NewConfig.getAttribute("/server/communications/subjectDN");
                        attr = new Attribute(attr);
                        attr.setValue(dn);
                        NewConfig.setAttribute(attr, (Object) null, true);
                    }
                    String issuer = null;
                    if (xcert.getIssuerX500Principal() != null) {
                        issuer = xcert.getIssuerX500Principal().getName();
                        attr = NewConfig.getAttribute("/server/communications/issuerDN");
                        attr = new Attribute(attr);
                        attr.setValue(issuer);
                        NewConfig.setAttribute(attr, (Object) null, true);
                    }
                }
            }
        }
        catch (Throwable ex) {
            logger.log("Error reading subject DN and issuer DN from key store: ", ex);
        }
    }

    /**
     * Call the struct logger initialization routines.
     */
    private void enableStructLogger() {
        try {
            // init must run before start; a CompositeException from either is rethrown unchecked
            // and leaves PRE_INIT.
            LoggerManager.getInstance().init();
            LoggerManager.getInstance().start();
        }
        catch (CompositeException ex) {
            throw new CompositeRuntimeException(ex);
        }
    }

    private void enableLicenseManager() {
        try {
            // Get the license manager class.
            @SuppressWarnings("unchecked")
            final Class<? extends LicenseManager> licenseManagerClass = (Class<? extends LicenseManager>) Class
                    .forName(NewConfig.getString("/server/config/license/licenseManager"));

            // Get the class constructor.
            final Constructor<? extends LicenseManager> ctor = licenseManagerClass
                    .getDeclaredConstructor(ModuleManager.class);

            // Create the license manager.
            final LicenseManager licenseManager = ctor.newInstance(moduleManager);
            // Registration comes before initialize, so the provider holds this instance even if
            // the license check throws.
            LicenseManager.Provider.register(licenseManager);

            // Check the license.
            licenseManager.initialize();
            logger.info("Server encryption mode strength: "
                    + (licenseManager.isServerEncryptionStrong() ? "strong" : "weak"));
        }
        catch (Throwable e) {
            // Any failure prints the stack trace and then logs message 2900134. The throwable goes
            // into that log entry only in debug mode. Startup is not stopped.
            Throwable e1 = e;
            e1.printStackTrace();
            if (!logger.isDebug()) {
                e1 = null;
            }
            logger.log("security", e1, 2900134);
        }
    }

    /**
     * Check the hostname for changes since the last run; a change flags the legacy web service impact test.
     */
    private void checkHostname() {
        // Falls back to "localhost" when the local host cannot be resolved, so the comparison
        // below still runs.
        String hostname = "localhost";
        try {
            hostname = InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (UnknownHostException e) {
            logger.log("Cannot determine hostname. Check tcp/ip configuration.");
        }

        // if the host changed from the previous value, we need to save the new host and set the
        // 'impacts needed' flag
        String savedHost = NewConfig.getString("/server/config/net/hostname");
        String savedWSDLHost = NewConfig.getString("/server/config/net/wsdlhostname");

        // A blank saved host, as on a first run, is filled in without flagging the test. Only a
        // real change sets impactTestNeeded and updates the saved value.
        if (savedHost == null || savedHost.trim().length() == 0) {
            Attribute attr = NewConfig.getAttribute("/server/config/net/hostname");
            attr = new Attribute(attr);
            attr.setValue(hostname);
            NewConfig.setAttribute(attr, (Object) null, true);
        }
        else if (!hostname.equals(savedHost)) {
            logger.info("Host name has changed from " + savedHost + " to " + hostname + " since last run.");
            impactTestNeeded = true;
            Attribute attr = NewConfig.getAttribute("/server/config/net/hostname");
            attr = new Attribute(attr);
            attr.setValue(hostname);
            NewConfig.setAttribute(attr, (Object) null, true);
        }
        // The WSDL host is filled in only while it is blank; later host changes do not update it.
        if (savedWSDLHost == null || savedWSDLHost.trim().length() == 0) {
            Attribute attr = NewConfig.getAttribute("/server/config/net/wsdlhostname");
            attr = new Attribute(attr);
            attr.setValue(hostname);
            NewConfig.setAttribute(attr, (Object) null, true);
        }
    }

    private void checkPort() {
        // Boolean.TRUE.equals treats a missing (null) setting as false.
        if (Boolean.TRUE.equals(NewConfig.getBoolean("/server/webservices/impactOnLegacy"))) {
            impactTestNeeded = true;
        }
    }

    private void testImpact() {
        // The test uses a read-write connection, unlike the read-only one used for the truststore.
        final RepositoryConnection repoConn =
                RepositoryManager.Provider.getInstance().getReadWriteConnection();
        try {
            // test for legacy web services impacts
            ImpactApi.testImpactOfLegacyWebService(repoConn);
            repoConn.close(true);
            impactTestNeeded = false;
        }
        finally {
            if (repoConn != null) {
                if (!repoConn.isClosed()) {
                    repoConn.close(false);
                }
            }
        }
    }

    /**
     * Listens for configuration changes and keeps the JVM default locale in step with property
     * "server.locale". The new value is cast to String, so a value of another type would throw
     * ClassCastException.
     */
    class LocaleChangeListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();
            if ("server.locale".equals(name)) {
                evt.getOldValue();
                Object newValue = evt.getNewValue();
                Locale.setDefault(new Locale((String)newValue));
            }
        }
    }
}
