package com.telrator.server.module;

import com.telrator.common.logging.Logger;
import com.telrator.server.soa.deployment.SOAContainerService;

/**
 * SCA server module.
 *
 */
public class SOAModule extends AbstractCompositeModule {
    private static Logger logger = Logger.getLogger(SOAModule.class);

    public static final String MODULE_NAME = "SOA";

    protected SOAModule() {
        super("SOA");
    }

    @Override
    public ModuleManager getModuleManager() {
        return super.getModuleManager();
    }

    public boolean canAcceptRequests() {
        return moduleManager.checkForLevel(6);
    }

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

        if (logger.isDebug()) {
            logger.debug("Exiting level \"" + LEVEL_NAMES[level] + "\"");
        }
    }

    private void upToInitTwo() {
        logger.info("Initializing SCA Domain........");
        SOAContainerService.init(this);
        SOAContainerService.start();
    }
}
