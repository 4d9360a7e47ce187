/*
 * Ties probe and storage-check work to the server's level changes. On reaching level 4 it builds a
 * probe manager and a storage task from the shared module manager, then puts the task on the probe
 * manager's timer. On leaving level 4 it cancels that task and then the probe tasks. Both hooks
 * run after the superclass has handled the level, and the down path uses the fields the up path
 * set.
 */
package com.telrator.server.module;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.server.services.probe.DefaultProbeManager;
import com.telrator.server.services.storage.StorageTask;

/**
 * Probe server module.
 *
 */
public class ProbeModule extends AbstractCompositeModule {
    private static Logger logger = Logger.getLogger(ProbeModule.class);

    public static final String MODULE_NAME = "Probe";
    private StorageTask storageTask;
    private DefaultProbeManager probeManager;

    protected ProbeModule() {
        super("Probe");
    }

    @Override
    public void moveUpToLevel(final int level) {
        if (logger.isDebug()) {
            logger.debug("Entering level \"" + LEVEL_NAMES[level] + "\"");
        }

        super.moveUpToLevel(level);

        // Only level 4 has work here; every other level passes through to the superclass with
        // debug logging.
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
        probeManager = new DefaultProbeManager(moduleManager);
        storageTask = new StorageTask(moduleManager);

        // The configured value is multiplied by the long literal 1000L, so the product is a long
        // and cannot overflow int: a setting of 60 gives a period of 60000. The task's first run
        // has zero delay.
        final long trapPeriod = NewConfig.getInteger("/server/event/conditions/storage/storageLowCheckPeriod") * 1000L;
        probeManager.getTimer().scheduleAtFixedRate(storageTask, 0, trapPeriod);
    }

    private void downFromInitThree() {
        // stop tasks
        storageTask.cancel();
        storageTask = null;

        // cancel probes
        probeManager.cancelTasks();
    }
}
