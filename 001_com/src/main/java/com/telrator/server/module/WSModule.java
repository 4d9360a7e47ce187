/*
 * Runs the web-service deployment manager with the server's levels and exposes level checks to it.
 * At level 4 it creates and registers the manager on first use, then starts it. Leaving level 4
 * shuts the manager down but keeps the instance, so a later climb restarts the same registered
 * manager. The can* and waitFor* methods check for, or block until, levels 6 and 8.
 */
package com.telrator.server.module;

import com.telrator.common.logging.Logger;
import com.telrator.server.ws.DefaultWSDeploymentManager;
import com.telrator.server.ws.WSDeploymentManager;

/**
 * WS server module.
 *
 */
public class WSModule extends AbstractCompositeModule {
    private static Logger logger = Logger.getLogger(WSModule.class);

    public static final String MODULE_NAME = "WS";

    /**
     * Created once and kept across level cycles, so registration with the provider happens only on
     * the first arrival at level 4.
     */
    private DefaultWSDeploymentManager deploymentManager;

    protected WSModule() {
        super("WS");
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
            case 4:
                upToInitThree();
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
            case 4:
                downFromInitThree();
                break;
        }

        if (logger.isDebug()) {
            logger.debug("Exiting level \"" + LEVEL_NAMES[level] + "\"");
        }
    }

    private void upToInitThree() {
        // The null check keeps a second arrival at level 4 from registering another manager with
        // the provider; start runs every time.
        if (deploymentManager == null) {
            deploymentManager = new DefaultWSDeploymentManager(this);
            WSDeploymentManager.Provider.register(deploymentManager);
        }

        deploymentManager.start();
    }

    private void downFromInitThree() {
        deploymentManager.shutdown();
    }

    @Override
    public ModuleManager getModuleManager() {
        return super.getModuleManager();
    }
}
