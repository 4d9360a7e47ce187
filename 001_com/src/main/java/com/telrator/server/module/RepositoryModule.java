/*
 * Brings up the metadata repository, caches, event logging and domain security across the server's
 * levels. At level 2 it initialises the repository manager with the module manager and registers
 * cache services, and it exits the server hard if either throws. Next it handles a pending
 * repository-change flag by notifying the cache manager, then wires the event logger. Level 4
 * initialises the domain manager. Going down from level 2 cancels the event logger's tasks and
 * then flushes its events.
 */
package com.telrator.server.module;

import com.telrator.common.api.Attribute;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.server.cache.CacheManager;
import com.telrator.server.cache.DefaultCacheManager;
import com.telrator.server.event.EventLogger;
import com.telrator.server.repository.DefaultRepositoryManager;
import com.telrator.server.security.DefaultDomainManager;

/**
 * Repository server module.
 *
 */
public class RepositoryModule extends AbstractCompositeModule {
    private static Logger logger = Logger.getLogger(RepositoryModule.class);

    public static final String MODULE_NAME = "Repository";

    protected RepositoryModule() {
        super("Repository");
    }

    @Override
    public void moveUpToLevel(final int level) {
        if (logger.isDebug()) {
            logger.debug("Entering level \"" + LEVEL_NAMES[level] + "\"");
        }

        super.moveUpToLevel(level);

        switch (level) {
            case 2:
                upToInitOne();
                break;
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
            case 2:
                downFromInitOne();
                break;
        }

        if (logger.isDebug()) {
            logger.debug("Exiting level \"" + LEVEL_NAMES[level] + "\"");
        }
    }

    private void upToInitOne()  {
        // Throwable is caught, so errors as well as exceptions lead to the logged message and the
        // hard exit.
        try {
            final DefaultRepositoryManager repositoryManager = DefaultRepositoryManager.getInstance();
            repositoryManager.init(moduleManager);

            //register metadata cache services
            DefaultCacheManager.register();       
        } catch (Throwable e) {
            logger.log("Error while initializing metadata repository.");
            logger.log(e);
            moduleManager.hardExit();
        }

        // Runs only when the config flag is true. The flag is cleared inside the handler, so a
        // later start skips this unless the flag is set again.
        if (NewConfig.getBoolean("/server/config/database/repositoryChanged")) {
            handleRepositoryConfigChange();
        }

        enableEventLogger();
    }

    private void upToInitThree() {
        DefaultDomainManager.init();
    }

    private void downFromInitOne() {
        final EventLogger eventLogger = EventLogger.getInstance();
        // The flush comes after the tasks are cancelled. A flush failure is logged and the level
        // change continues.
        eventLogger.cancelTasks();

        logger.debug("Flushing Event Logger...");
        try {
            eventLogger.flushEvents();
        } catch (Exception ex) {
            logger.log(ex);
        }
    }

    /**
     * Notifies the cache manager of a repository/configuration change and resets the changed flag.
     */
    private static void handleRepositoryConfigChange() {
        CacheManager cacheManager = CacheManager.Provider.getInstance();
        cacheManager.repoChanged();
        // set the flag back to false
        Attribute attr = NewConfig.getAttribute("/server/config/database/repositoryChanged");
        // A new Attribute is built from the fetched one and its value set to false. It is then
        // stored through setAttribute rather than changing the fetched object.
        attr = new Attribute(attr);
        attr.setValue(Boolean.FALSE);
        NewConfig.setAttribute(attr, null, true);
    }

    private void enableEventLogger() {
        final EventLogger eventLogger = EventLogger.getInstance();

        try {
            // Module id 1 is set before the handlers are initialised with the module manager. An
            // exception from either step is logged and startup continues.
            eventLogger.setModuleId(1);
            eventLogger.initEventHandlers(getModuleManager());
        } catch (Exception e) {
            logger.log("Invalid connection obtained for eventlogger.");
            logger.log(e);
        }
    }

}
