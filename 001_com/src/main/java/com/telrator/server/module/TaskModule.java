/*
 * Starts and stops the task managers at level 10. Going up, the superclass handles the level
 * first; then global state is initialised before the discovery, introspection and transient
 * instances. Going down, the order relative to the superclass is reversed. The global shutdown and
 * the three instance shutdowns run before the superclass's own handling.
 */
package com.telrator.server.module;

import com.telrator.common.logging.Logger;
import com.telrator.server.task.TaskManager;

/**
 * Task server module.
 *
 */
public class TaskModule extends AbstractCompositeModule {
    private static Logger logger = Logger.getLogger(TaskModule.class);

    public static final String MODULE_NAME = "Task";

    protected TaskModule() {
        super("Task");
    }

    @Override
    public void moveUpToLevel(final int level) {
        if (logger.isDebug()) {
            logger.debug("Entering level \"" + LEVEL_NAMES[level] + "\"");
        }

        super.moveUpToLevel(level);

        switch (level) {
            // Global initialisation precedes the three instances.
            case 10:
                TaskManager.globalInitialize();
                TaskManager.getDiscoveryInstance().initialize();
                TaskManager.getIntrospectionInstance().initialize();
                TaskManager.getTransientInstance().initialize();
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

        switch (level) {
            // On shutdown the global call also comes first, before the instances, and all of it
            // finishes before the superclass is called.
            case 10:
                TaskManager.globalShutdown();
                TaskManager.getDiscoveryInstance().shutdown();
                TaskManager.getIntrospectionInstance().shutdown();
                TaskManager.getTransientInstance().shutdown();
                break;
        }

        super.moveDownFromLevel(level, forced);

        if (logger.isDebug()) {
            logger.debug("Exiting level \"" + LEVEL_NAMES[level] + "\"");
        }
    }
}
