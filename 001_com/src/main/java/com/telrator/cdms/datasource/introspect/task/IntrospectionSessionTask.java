package com.telrator.cdms.datasource.introspect.task;

import com.telrator.cdms.datasource.introspect.IntrospectionHandler;
import com.telrator.common.logging.Logger;
import com.telrator.server.session.SessionTask;
import com.telrator.server.task.TaskResult;

import java.util.Collections;

/**
 * IntrospectionSessionTask is a SessionTask that will invoke the introspection handler and cancel introspection if the 
 * session is cancelled.
 * 
 * @see com.telrator.server.session.SessionTask
 */
public abstract class IntrospectionSessionTask<R extends TaskResult> extends SessionTask<R> {
	private static Logger logger = Logger.getLogger(IntrospectionSessionTask.class);

	protected IntrospectionHandler handler;

	public IntrospectionSessionTask(final String taskName, IntrospectionHandler handler) {
		// Uses scan id -1 and zero for chunk number, chunk size and flags.
		this(taskName, -1, 0, 0, 0, handler);
	}

	public IntrospectionSessionTask(final String taskName, final int scanId, final int chunkNumber, final long chunkSize, final int flags,
			IntrospectionHandler handler) {
		// The handler must be non-null, since its data source id is read before the field is set;
		// the task covers that single data source.
		super(taskName, Collections.singletonList(handler.getDataSourceId()), null, null, null, scanId, chunkNumber, chunkSize, flags);

		this.handler = handler;
	}

	public IntrospectionHandler getHandler() {
		return handler;
	}

	@Override
	public long timeRemainingMillis() {
		return 0;
	}

	@Override
	protected void doTaskWithResultsCancel() {
		// cancel the introspection when the session is cancelled
		handler.cancelIntrospection();
	}
}
