/*
 * Initialises the trigger manager once the server reaches level 4, after the superclass has
 * handled that level. There is no trigger-specific teardown: moving down only logs and defers to
 * the superclass.
 */
package com.telrator.server.module;

import com.telrator.common.logging.Logger;
import com.telrator.server.trigger.DefaultTriggerManager;

/**
 * Trigger server module.
 *
 */
public class TriggerModule extends AbstractCompositeModule {
    private static Logger logger = Logger.getLogger(TriggerModule.class);

    public static final String MODULE_NAME = "Trigger";

    protected TriggerModule() {
        super("Trigger");
    }

    @Override
    public void moveUpToLevel(final int level) {
        if (logger.isDebug()) {
            logger.debug("Entering level \"" + LEVEL_NAMES[level] + "\"");
        }

        super.moveUpToLevel(level);

        switch (level) {
            // Only level 4 does work; every other level passes through with debug logging.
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

        // Every level is forwarded to the superclass with the level and forced flag unchanged.
        super.moveDownFromLevel(level, forced);

        if (logger.isDebug()) {
            logger.debug("Exiting level \"" + LEVEL_NAMES[level] + "\"");
        }
    }

    private void upToInitThree() {
        DefaultTriggerManager.initialize();
    }
}
