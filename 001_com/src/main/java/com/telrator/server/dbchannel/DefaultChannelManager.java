package com.telrator.server.dbchannel;

import com.telrator.common.thread.ThreadPool;
import com.telrator.server.module.DbChannelModule;
import com.telrator.server.request.RequestManager;

import java.io.IOException;

/**
 * This class is the implementation of the DB Channel. 
 *
 */
public class DefaultChannelManager implements ChannelManager {
	/**
	 * Set by init and cleared by shutdown. getActiveCount treats null as not running.
	 */
	private RequestSelectThread selectThread;

	/**
	 * Registers this manager and starts the select thread that processes DB Channel requests.
	 */
	public void init(DbChannelModule channelModule) {
		// Register this implementation so others can find it.
		ChannelManager.Provider.register(this);
		CsConfig config = new CsConfig();

		// Common data structures used throughout the DB Channel. 
		CsExec exec = new CsExec();
		CsSessionManager sessionManager = new CsSessionManager(channelModule);

		// Thread pool used to process requests asynchronously.
		ThreadPool requestPool = new ThreadPool("DBChannel",
	                		   	                config.getMaxRequests(),
	                			                1);
		

		// Report thread pool errors to the request manager's error listener.
		requestPool.setErrorListener(RequestManager.Provider.getInstance().getErrorListener());

		// The select thread owns the request pool; getActiveCount and Request reach the pool
		// through it.
		selectThread = new RequestSelectThread(config, exec, sessionManager, requestPool);

		// Run the select thread to process DB Channel requests.
		ThreadPool.runHighPriorityJob(selectThread);
	}

	/**
	 * Returns the number of active request threads, or 0 when not running.
	 */
	@Override
	public int getActiveCount() {
		return (selectThread == null) ? 0 : selectThread.getThreadPool().getActiveCount(); 
	}

	/**
	 * Stops the select thread.
	 */
	public void shutdown() {
		// Must follow init and be called only once, because selectThread is null before init and
		// after shutdown.
		selectThread.shutdown();
		selectThread = null;
	}

	/**
	 * Opens a {@link com.telrator.server.dbchannel.ServerChannelConnection} through the select thread.
	 */
	@Override
	public ServerChannelConnection openChannel(String host, int port, int timeout) throws IOException {
		// Simply invoke the select thread for the channel connection. 
		return selectThread.openChannel(host, port, timeout);
	}
	
	
}
