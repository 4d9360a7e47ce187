package com.telrator.cluster;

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
		// a failure ends the start (ClusterModule), as a refused cluster licence does in initRemote
		serverNode.load();
	}

	@Override
	public synchronized void initRemote()
	{
		serverNode.start();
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
