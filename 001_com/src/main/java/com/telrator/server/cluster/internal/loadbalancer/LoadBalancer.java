/*
 * A startable, stoppable cluster lifecycle listener that picks which member handles the next
 * request from weights.
 */
package com.telrator.server.cluster.internal.loadbalancer;

import com.telrator.server.cluster.ClusterLifecycleListener;

import java.util.Map;

public interface LoadBalancer extends ClusterLifecycleListener {

	public void start();

	public void stop();

	public String getMemberToHandleNextRequest( Map<String,Integer> weights );

}
