package com.telrator.server.dbchannel;

/**
 * Running this command does no work and prints nothing. It carries only the connection, name and
 * ids kept by AbstractCommand.
 */
public class OutboundCommand extends AbstractCommand 
{
	/**
	 * Creates a new <code>Command</code>.
	 * 
	 * @param connection
	 * @param sessionID
	 */
	public OutboundCommand(ServerChannelConnection connection, String name, String sessionID, String requestId) 
	{
		super(connection, name, sessionID, requestId);
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() 
	{
	}

	/*
	 * @see com.telrator.server.dbchannel.AbstractCommand#printCommand()
	 */
	@Override
	protected void printCommand() 
	{
	}
}
