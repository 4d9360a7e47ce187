package com.telrator.cm.admin;

import com.telrator.common.config.NewConfig;

/**
 * Every call reads the current config, and nothing is cached.
 */
public class CMSMonitor {
    
    /**
     * Package-private, so instances come from CMSAdmin.
     */
    CMSMonitor() {
        // intentionally empty
    }
    
    
    /**
     * Unlike isEventServer, this is also true when only the request flag is set.
     */
    public boolean isCMSInstalled() {
        return NewConfig.getBoolean("/cms/central/enabled") ||
               NewConfig.getBoolean("/cms/edge/enabled") ||
               NewConfig.getBoolean("/cms/request/enabled");
    }
    
     
    /**
     * Return true if the CMS service is started on the central or the Edge server
     */
    public boolean isCMSStarted() {
        return NewConfig.getBoolean("/cms/central/started") ||
               NewConfig.getBoolean("/cms/edge/started");
    }
    
    
    /**
     * Return true if Event server is enabled on the central or the edge server.
     */
    public boolean isEventServer() {
        return NewConfig.getBoolean("/cms/central/enabled") ||
               NewConfig.getBoolean("/cms/edge/enabled");
    }
}
