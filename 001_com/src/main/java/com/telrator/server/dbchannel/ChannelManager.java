/*
 * Service reached through a singleton Provider that reports the number of active channels and
 * opens a server channel connection for a deploy name and server id, with a wait duration.
 */
package com.telrator.server.dbchannel;

import com.telrator.common.services.Provided;
import com.telrator.common.services.SingletonProvider;

import java.io.IOException;

public interface ChannelManager extends Provided {

	SingletonProvider<ChannelManager> Provider = new SingletonProvider<>(ChannelManager.class);

	public int getActiveCount();
	
    ServerChannelConnection openChannel(String deployName, int serverId, int waitDuration) throws IOException;
	
}
