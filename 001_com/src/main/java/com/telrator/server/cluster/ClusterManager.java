/*
 * Standalone cluster manager: initLocal only logs that clustering is not installed, and the other
 * lifecycle calls do nothing. The node reports itself primary and has no server node or state
 * lock. Static helpers derive related ports from the disableSSL setting.
 */
package com.telrator.server.cluster;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.server.module.ModuleManager;

public class ClusterManager
{
	private static final Logger logger = Logger.getLogger(ClusterManager.class);

	protected ModuleManager moduleManager;

	public ClusterManager(ModuleManager moduleManager)
	{
		this.moduleManager = moduleManager;
	}

	public synchronized void initLocal()
	{
		logger.info("Starting in standalone mode. Clustering option is not installed.");
	}

	public synchronized void initRemote()
	{
	}

	public synchronized void stop(boolean forced)
	{
	}

	public boolean isPrimary()
	{
		return true;
	}

	public ServerNode getServerNode()
	{
		return null;
	}

	public void setServerNode(ServerNode serverNode)
	{
	}

	public Object getStateLock()
	{
		return null;
	}

	/**
	 * Base 8000 gives cluster port 8001 with SSL disabled and 8003 otherwise; getJdbcPort then
	 * yields 8001 in both cases, and getBasePort reverses the mapping.
	 */
	public static int getClusterPort(int basePort)
	{
    	if (NewConfig.getBoolean("/server/config/debug/disableSSL"))
    		return basePort + 1;
    	else
    		return basePort + 3;
	}

	public static int getBasePort(int clusterPort)
	{
    	if (NewConfig.getBoolean("/server/config/debug/disableSSL"))
    		return clusterPort - 1;
    	else
    		return clusterPort - 3;
	}

	public static int getJdbcPort(int clusterPort)
	{
    	if (NewConfig.getBoolean("/server/config/debug/disableSSL"))
    		return clusterPort;
    	else
    		return clusterPort - 2;
	}
}
