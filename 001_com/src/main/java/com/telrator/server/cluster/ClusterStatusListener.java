package com.telrator.server.cluster;

import java.util.EventListener;

/**
 * A listener for cluster status events.
 */
public interface ClusterStatusListener extends EventListener {

    /**
     * Extends EventListener so that it can be registered through ServerNode.addEventListener.
     */
    void clusterStatusEventOccurred(ClusterStatusEvent event);

}
