/*
 * Guards cluster operations against a running CMS service, and when a server with CMS enabled
 * joins a cluster, turns CMS off in configuration and fires the server-start trigger stored in the
 * repository. One eagerly created instance owns a CMSMonitor, which reads the CMS flags from
 * configuration, and a ClusterMonitor whose hooks consult it. The join hooks depend on order:
 * preJoin clears the flags before postJoin checks them again.
 */
package com.telrator.cm.admin;

import com.telrator.common.config.NewConfig;
import com.telrator.common.repository.Path;
import com.telrator.server.cluster.ClusterException;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.trigger.TriggerEvent;
import com.telrator.server.trigger.TriggerManager;

public class CMSAdmin {
    
    /**
     * One shared event object is passed to the trigger manager on every firing.
     */
    private static final TriggerEvent SERVER_START_EVENT = new TriggerEvent("SYSTEM_EVENT", "ServerStart", "CMS: server started");
    
    public static class MetadataPaths {
        private static final String ADMIN_CMS = "/users/composite/admin/cms";
        /**
         * Resolves to /users/composite/admin/cms/triggers/serverStart, the resource that
         * fireServerStartTrigger looks up.
         */
        private static final String ADMIN_START_TRIGGER = ADMIN_CMS + "/triggers/serverStart";
        
        public static final Path ADMIN_CMS_PATH = new Path(ADMIN_CMS);
        public static final Path ADMIN_START_TRIGGER_PATH = new Path(ADMIN_START_TRIGGER);
    }
    
    private static final CMSAdmin INSTANCE = new CMSAdmin();
    
    private final CMSMonitor cmsMonitor;
    private final ClusterMonitor clusterMonitor;
    
    private CMSAdmin() {
        this.cmsMonitor = new CMSMonitor();
        this.clusterMonitor = new ClusterMonitor();
    }
    
    public static CMSAdmin getInstance() {
        return INSTANCE;
    }
    
    public CMSMonitor getCMSMonitor() {
        return cmsMonitor;
    }
    
    public ClusterMonitor getClusterMonitor() {
        return clusterMonitor;
    }
    
    /**
     * Inner rather than static, so each hook reads the enclosing instance's cmsMonitor.
     */
    public class ClusterMonitor {
        private ClusterMonitor() {
        }
        
        /**
         * CMSAdmin operations on cluster creation.
         * 
         * @throws ClusterException If the cluster cannot be created.
         */
        public void preCreate() throws ClusterException {
            // A CMS started on the central or edge server vetoes creation by throwing; otherwise
            // nothing happens.
            if (cmsMonitor.isCMSStarted())
                throw new ClusterException(2900044);
        }
        
        /**
         * CMSAdmin operations on cluster join.
         * 
         * @throws ClusterException If the server cannot join the cluster.
         */
        public void preJoin() throws ClusterException {
            if (cmsMonitor.isCMSStarted())
                throw new ClusterException(2900044);
            
            // The start check runs first, so disabling only happens where CMS is enabled but not
            // running.
            if (cmsMonitor.isCMSInstalled()) {
                // Clears all three enabled flags before firing, so isCMSInstalled reports false
                // afterwards unless a flag is set again.
                disableCMS();
                fireServerStartTrigger();
            }
        }
        
        /**
         * CMSAdmin operations on postjoin.
         */
        public void postJoin() {
            // Reads the same flags that preJoin clears, so the trigger fires here only if an
            // enabled flag is true when postJoin runs.
            if (cmsMonitor.isCMSInstalled())
                fireServerStartTrigger();
        }
        
        /**
         * CMSAdmin operations on remove.
         * 
         * @throws ClusterException If the cluster cannot be removed.
         */
        public void preRemove() throws ClusterException {
            if (cmsMonitor.isCMSStarted())
                throw new ClusterException(2900044);
        }
    }
    
    private static void fireServerStartTrigger() {
        RepositoryConnection connection = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        try {
            // A missing resource returns null, and then no event is generated.
            Resource trigger = connection.getResource(MetadataPaths.ADMIN_START_TRIGGER_PATH, (short) 12);
            if (trigger != null)
                TriggerManager.Provider.getInstance().generateEvent(trigger.getId(), SERVER_START_EVENT);
        } finally {
            // Closes the connection even when the lookup or event generation throws.
            connection.close(false);
        }
    }
    
    private static void disableCMS() {
        NewConfig.setBoolean("/cms/central/enabled", false, null);
        NewConfig.setBoolean("/cms/edge/enabled", false, null);
        NewConfig.setBoolean("/cms/request/enabled", false, null);
    }
}
