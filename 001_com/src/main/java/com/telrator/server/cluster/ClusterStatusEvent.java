package com.telrator.server.cluster;

import java.util.EventObject;

/**
 * A change of the cluster's status, sent by the server node to its ClusterStatusListeners.
 */
public class ClusterStatusEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ClusterStatusEvent(ServerNode source) {
        super(source);
    }
}
