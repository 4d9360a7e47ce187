package com.telrator.cluster;

import com.telrator.common.logging.Logger;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.server.dbchannel.ServerChannelConnection;
import com.telrator.server.module.ModuleManager;

/**
 * A request of another cluster node, a "cluster.&lt;operation&gt;" command of the JDBC channel
 * whose session ID is the asking node's server ID. ServerChannelConnection runs it on its select
 * thread, so it hands the work to the channel's thread pool; the server node does it as the
 * administrator and the answer goes back as "nc.reply" or "nc.error" with the same IDs.
 */
public class IncomingClusterCommand
{
	private static final Logger logger = Logger.getLogger(IncomingClusterCommand.class);

	private final ServerChannelConnection connection;
	private final String operation;
	private final String sessionId;
	private final String requestId;
	private final Object[] fields;
	private final ModuleManager moduleManager;

	public IncomingClusterCommand(ServerChannelConnection connection, String cmdName, String sessionId, String requestId,
	                              String[] args, Object[] fields, Object[][] rows, long bytesIn, ModuleManager moduleManager)
	{
		this.connection = connection;
		this.operation = cmdName.substring("cluster.".length());
		this.sessionId = sessionId;
		this.requestId = requestId;
		this.fields = fields;
		this.moduleManager = moduleManager;
	}

	public void run()
	{
		connection.getSelectThread().getThreadPool().runJob(new CompositeRunnable("Cluster-" + operation, -1973)
		{
			@Override
			public void run()
			{
				Object[] answer;
				String command = "nc.reply";
				try
				{
					NewClusterNode node = (NewClusterNode) moduleManager.getClusterManager().getServerNode();
					answer = node.handle(operation, Integer.parseInt(sessionId), fields);
				}
				catch (Throwable t)
				{
					logger.log("Cluster request \"" + operation + "\" of server " + sessionId + " failed", t);
					answer = NewClusterNode.errorFields(t);
					command = "nc.error";
				}
				try
				{
					NewClusterNode.send(connection, command, sessionId, requestId, answer);
				}
				catch (Exception e)
				{
					logger.log("The answer to cluster request \"" + operation + "\" could not be sent", e);
				}
			}
		});
	}
}
