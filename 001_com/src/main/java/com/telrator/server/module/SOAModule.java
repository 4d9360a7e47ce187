/*
 * Runs an embedded OSGi framework that hosts the SCA runtime, and exposes the server's level
 * checks to it. On reaching level 3 it starts Felix with the runtime's activator, then initialises
 * and starts the SOA container service with this module. Leaving level 3 stops the framework. The
 * framework is kept in a static field, so it is shared by every instance, and the stop path acts
 * on whatever was last started. The can* and waitFor* methods test for, or block until, levels 6
 * and 8 through the module manager.
 */
package com.telrator.server.module;

import com.telrator.common.FileUtil;
import com.telrator.common.logging.Logger;
import com.telrator.server.soa.deployment.SOAContainerService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.tuscany.sca.osgi.runtime.FelixRuntime;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.Constants;

/**
 * SCA server module.
 *
 */
public class SOAModule extends AbstractCompositeModule {
    private static Logger logger = Logger.getLogger(SOAModule.class);

    /**
     * Static, so one framework is held per loaded class and shared by all instances; it stays null
     * until a start completes.
     */
    private static Felix framework;

    public static final String MODULE_NAME = "SOA";

    /**
     * The class-path packages the OSGi framework's system bundle exports: those the SCA runtime's
     * own start of Felix exports, and those a security bundle's login module and activator import.
     */
    private static final String SYSTEM_PACKAGES = "org.osgi.framework; version=1.3.0, org.osgi.service.packageadmin; version=1.2.0, "
        + "org.osgi.service.startlevel; version=1.0.0, org.osgi.service.url; version=1.0.0, org.osgi.util.tracker; version=1.3.2, "
        + "javax.xml, javax.xml.datatype, javax.xml.namespace, javax.xml.parsers, javax.xml.transform, javax.xml.transform.dom, "
        + "javax.xml.transform.sax, javax.xml.transform.stream, javax.xml.validation, javax.xml.xpath, org.apache.xerces.jaxp.datatype, "
        + "org.w3c.dom, org.xml.sax, org.xml.sax.ext, org.xml.sax.helpers, javax.naming, javax.naming.spi, javax.naming.directory, "
        + "javax.management, sun.misc, org.osoa.sca.annotations, org.osoa.sca, commonj.sdo, commonj.sdo.helper, "
        + "org.apache.tuscany.sdo.helper, org.apache.tuscany.sdo.impl, org.apache.tuscany.sdo.model, org.apache.tuscany.sdo.model.impl, "
        + "org.eclipse.emf.ecore, org.eclipse.emf.ecore.util, org.eclipse.emf.ecore.impl, "
        + "javax.security.auth, javax.security.auth.callback, javax.security.auth.login, javax.security.auth.spi, "
        + "com.telrator.common.security.api";

    protected SOAModule() {
        super("SOA");
    }

    @Override
    public ModuleManager getModuleManager() {
        return super.getModuleManager();
    }

    /**
     * A non-blocking check against level 6; the waitFor methods below block until the level is
     * reached instead.
     */
    public boolean canAcceptRequests() {
        return moduleManager.checkForLevel(6);
    }

    /**
     * Same check as above, but against level 8.
     */
    public boolean canUpdateRepository() {
        return moduleManager.checkForLevel(8);
    }

    public void waitForAcceptRequests() {
        moduleManager.waitForLevel(6);
    }

    public void waitForAdminMode() {
        moduleManager.waitForLevel(8);
    }

    @Override
    public void moveUpToLevel(final int level) {
        if (logger.isDebug()) {
            logger.debug("Entering level \"" + LEVEL_NAMES[level] + "\"");
        }

        super.moveUpToLevel(level);

        switch (level) {
            case 3:
                upToInitTwo();
                break;
        }

        if (logger.isDebug()) {
            logger.debug("Exiting level \"" + LEVEL_NAMES[level] + "\"");
        }
    }

    @Override
    public void moveDownFromLevel(final int level, final boolean forced) {
        if (logger.isDebug()) {
            logger.debug("Entering level \"" + LEVEL_NAMES[level] + "\"");
        }

        super.moveDownFromLevel(level, forced);

        switch (level) {
            case 3:
                downFromInitTwo();
                break;
        }

        if (logger.isDebug()) {
            logger.debug("Exiting level \"" + LEVEL_NAMES[level] + "\"");
        }
    }

    private void upToInitTwo() {
        logger.info("Initializing SCA Domain........");
        try {
            startFramework();
        } catch (Exception e) {
            logger.log(e);
            return;
        }
        SOAContainerService.init(this);
        SOAContainerService.start();
    }

    /**
     * Starts Felix with the server's settings (its cache where FelixRuntime puts it: .felix in the
     * working directory, or in its target folder; the system packages above); the SCA runtime's
     * FelixRuntime, its activator, then runs on it.
     */
    private static void startFramework() throws Exception {
        File cache = new File(new File("target").isDirectory() ? "target/.felix" : ".felix");
        // The cache directory is handed to FileUtil for removal before the framework is created.
        FileUtil.deleteFileNoMsg(cache);
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("felix.cache.profiledir", cache.getAbsolutePath());
        settings.put("felix.embedded.execution", "true");
        settings.put(Constants.FRAMEWORK_SYSTEMPACKAGES, SYSTEM_PACKAGES);
        List<BundleActivator> activators = new ArrayList<BundleActivator>();
        // FelixRuntime's instance is cast to BundleActivator and passed in the activator list, so
        // Felix starts it along with the framework.
        activators.add((BundleActivator) FelixRuntime.getInstance());
        Felix felix = new Felix(settings, activators);
        felix.start();
        // Assigned only after start returns, so a failure anywhere above leaves the field null and
        // the stop path skips it.
        framework = felix;
    }

    private static void downFromInitTwo() {
        if (framework != null) {
            try {
                // A stop failure is logged and the field is still cleared, so a later climb to
                // level 3 creates a new framework.
                framework.stop();
            } catch (Exception e) {
                logger.log(e);
            }
            framework = null;
        }
    }
}
