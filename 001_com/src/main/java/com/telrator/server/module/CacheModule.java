/*
 * Ties the default cache manager to the run levels. It is initialized with the module manager at
 * INIT_3, started at ADMIN_MODE, and told to stop processing when the server leaves INIT_3. init
 * has to happen before getInstance is used, and the level order INIT_3 (4) before ADMIN_MODE (8)
 * ensures that.
 */
package com.telrator.server.module;

import com.telrator.common.logging.Logger;
import com.telrator.server.cache.DefaultCacheManager;

public class CacheModule extends AbstractCompositeModule {

    private static Logger logger = Logger.getLogger(CacheModule.class);

    public static final String MODULE_NAME = "Cache";

    /**
     * Constructor
     */
    protected CacheModule()
    {
        super(MODULE_NAME);
    }

    @Override
    public void moveUpToLevel(final int level) {

        if (logger.isDebug()) {
            logger.debug("Entering level \"" + LEVEL_NAMES[level] + "\"");
        }

        super.moveUpToLevel(level);

        switch (level) {
            case LEVEL_INIT_3:
                upToInitThree();
                break;
            case LEVEL_ADMIN_MODE:
                upToAdminMode();
                break;
            default:
                break;
        }

        if (logger.isDebug()) {
            logger.debug("Exiting level \"" + LEVEL_NAMES[level] + "\"");
        }
    }

    @Override
    public void moveDownFromLevel(final int level, final boolean forced) {

        if (logger.isDebug()) {
            logger.info("Entering level \"" + LEVEL_NAMES[level] + "\"");
        }

        super.moveDownFromLevel(level, forced);

        // Leaving ADMIN_MODE does nothing here; processing stops only when the lower INIT_3 step
        // is left.
        switch (level) {
            case LEVEL_INIT_3:
                downFromInitThree();
                break;
            default:
                break;
        }

        if (logger.isDebug()) {
            logger.info("Exiting level \"" + LEVEL_NAMES[level] + "\"");
        }
    }

    private void upToInitThree()
    {
        DefaultCacheManager.init(moduleManager);
    }

    private void upToAdminMode()
    {
        DefaultCacheManager.getInstance().start();
    }

    private void downFromInitThree() {
        DefaultCacheManager.getInstance().stopProcessing();
    }
}
