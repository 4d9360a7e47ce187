package com.telrator.cluster;

import com.telrator.common.logging.Logger;
import com.telrator.server.cluster.ClusterManager;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.module.ModuleManager;

/**
 * The cluster option, which ClusterModule loads by name: the server node is made and reads its
 * cluster at the local start (level 4), and connects to the other members at the cluster start
 * (level 7), behind the cluster licence check.
 */
public class ClusterManagerImpl extends ClusterManager
{
	private static final Logger logger = Logger.getLogger(ClusterManagerImpl.class);

	private final Object stateLock = new Object();
	private NewClusterNode serverNode;

	public ClusterManagerImpl(ModuleManager moduleManager)
	{
		super(moduleManager);
	}

	@Override
	public synchronized void initLocal()
	{
		serverNode = new NewClusterNode(moduleManager, stateLock);
		try
		{
			serverNode.load();
		}
		catch (RuntimeException e)
		{
			logger.log("The cluster configuration could not be loaded; the server starts outside a cluster.", e);
		}
	}

	@Override
	public synchronized void initRemote()
	{
		try
		{
			serverNode.start();
		}
		catch (RuntimeException e)
		{
			logger.log("The server could not join its cluster at the start.", e);
		}
	}

	@Override
	public synchronized void stop(boolean forced)
	{
		if (serverNode != null)
			serverNode.stop();
	}

	@Override
	public boolean isPrimary()
	{
		return serverNode == null || serverNode.isPrimary();
	}

	@Override
	public ServerNode getServerNode()
	{
		return serverNode;
	}

	@Override
	public void setServerNode(ServerNode serverNode)
	{
		this.serverNode = (NewClusterNode) serverNode;
	}

	@Override
	public Object getStateLock()
	{
		return stateLock;
	}
}
