/*
 * Starts and stops request handling with the server's levels. At level 2 it initialises the hook
 * manager and then the request manager. At level 6 it calls the transaction logger's interrupt
 * compensation. Going down from level 3, it tells the request manager to stop processing requests.
 * Each hook runs after the superclass has handled the level.
 */
package com.telrator.server.module;

import com.telrator.common.logging.Logger;
import com.telrator.server.request.DefaultHookManager;
import com.telrator.server.request.DefaultRequestManager;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionLogger;

/**
 * Request server module.
 *
 */
public class RequestModule extends AbstractCompositeModule {
    private static Logger logger = Logger.getLogger(RequestModule.class);

    public static final String MODULE_NAME = "Request";

    protected RequestModule() {
        super("Request");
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
            case 6:
                upToSafeMode();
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
            // Stopping is tied to leaving level 3, which comes before leaving level 2 on the way
            // down. So processing stops while the managers set up at level 2 are still in place.
            case 3:
                downFromInitTwo();
                break;
        }

        if (logger.isDebug()) {
            logger.debug("Exiting level \"" + LEVEL_NAMES[level] + "\"");
        }
    }

    private void upToInitOne() {
        DefaultHookManager.init();
        DefaultRequestManager.init();
    }

    private void upToSafeMode() {
        TransactionLogger.compensateForInterrupt();
    }

    private void downFromInitTwo() {
        // The manager is looked up through its provider at shutdown time rather than held in a
        // field.
        final RequestManager rm = RequestManager.Provider.getInstance();
        rm.stopProcessingRequests();
    }
}
