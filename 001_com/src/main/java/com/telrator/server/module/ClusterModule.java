/*
 * Drives cluster setup through the run levels: INIT_3 runs local initialization and CLUSTER_INIT
 * runs remote initialization, and leaving CLUSTER_INIT stops the manager. getClusterManager
 * creates the manager lazily. It loads a full implementation by class name and falls back to the
 * plain ClusterManager when that class is absent.
 */
package com.telrator.server.module;

import com.telrator.common.logging.Logger;
import com.telrator.server.cluster.ClusterManager;

import java.lang.reflect.Constructor;

@SuppressWarnings("rawtypes")
public class ClusterModule extends AbstractCompositeModule {

    private static Logger logger = Logger.getLogger(ClusterModule.class);

    public static final String MODULE_NAME = "Cluster";

    private ClusterManager clusterManager;

    /**
     * Constructor
     */
    protected ClusterModule()
    {
        super(MODULE_NAME);
    }

    public ClusterManager getClusterManager() {
        if (clusterManager == null) {
            // Try to load the cluster implementation; fall back to the non-cluster manager
            try {
                Class clusterMgrClass = Class.forName("com.telrator.cluster.ClusterManagerImpl");
                Constructor clusterMgrConstructor = clusterMgrClass.getConstructor(ModuleManager.class);
                clusterManager = (ClusterManager) clusterMgrConstructor.newInstance(getModuleManager());
            }
            catch (ClassNotFoundException e) {
                logger.info("Cluster option is not installed.  All cluster actions are disabled.");
                clusterManager = new ClusterManager(getModuleManager());
            }
            catch (Throwable e) {
                logger.log("Error loading the cluster module:", e);
            }
        }
        return clusterManager;
    }

    @Override
    public void moveUpToLevel(final int level) {

        if (logger.isDebug()) {
            logger.debug("Entering level \"" + LEVEL_NAMES[level] + "\"");
        }

        super.moveUpToLevel(level);

        // Any error in either init step, including failure to create the manager, is logged and
        // calls moduleManager.hardExit instead of propagating.
        try {
            switch (level) {
            case LEVEL_INIT_3:
                getClusterManager().initLocal();
                break;
            case LEVEL_CLUSTER_INIT:
                getClusterManager().initRemote();
                break;
            default:
                break;
            }
        }
        catch (final Throwable t) {
            logger.log("Error while initializing cluster.");
            logger.log(t);
            moduleManager.hardExit();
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
            case LEVEL_CLUSTER_INIT:
                // The forced flag is passed to the manager unchanged.
                getClusterManager().stop(forced);
                break;
            default:
                break;
        }

        if (logger.isDebug()) {
            logger.debug("Exiting level \"" + LEVEL_NAMES[level] + "\"");
        }
    }
}
