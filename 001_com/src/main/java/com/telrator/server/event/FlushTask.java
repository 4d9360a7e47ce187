package com.telrator.server.event;

import com.telrator.common.services.security.IdentityService;

import java.util.TimerTask;

/**
 * Runs on the flush timer thread. Each run flushes whatever is queued at that moment.
 */
public class FlushTask extends TimerTask
{

	/**
	 * This method gets called to do the actual event thread dispatch
	 */
	@Override
	public void run()
	{
		try
		{
			// flush under the system user's context
			IdentityService.Provider.getInstance().beginContext( -1974 );
			EventLogger.getInstance().flushEvents();
		}
		catch( Exception e )
		{
			// Don't allow this to throw since it will kill
			// the timer that spawned it!
			EventLogger.log( e );
		}
	}
}
