package com.telrator.server.dbchannel;

import java.io.IOException;

public class Request 
{
	private String requestId;
	private Result result;
	private ServerChannelConnection connection;
	private CsResultProcessor processer;
	private String sessionId;
    private boolean prefetch;

	/**
	 * This form has no result processor, so fetch must not be called on it; hasPrefetch returns
	 * false.
	 */
	public Request(String requestId, Result result) 
	{
		if (requestId == null || result == null)
			throw new NullPointerException();
		this.requestId = requestId;
		this.result = result;
		this.prefetch = false;
	}

	/**
	 * Creates a prefetching request whose result processor runs in the select thread's pool.
	 * 
	 * @param connection
	 * @param sessionId
	 * @param requestId
	 * @param result
	 * @param queueSize
	 * @param sendMetadata
	 */
	public Request(ServerChannelConnection connection, String sessionId, String requestId, Result result, int queueSize, boolean sendMetadata) 
	{
		if (requestId == null || result == null)
			throw new NullPointerException();
		this.requestId = requestId;
		this.result = result;
		this.connection = connection;
		this.sessionId = sessionId;
		this.prefetch = true;

		// The processor starts in the select thread's pool as soon as the request is built. The
		// connection must be non-null, and the result must be a CsResult.
		processer = new CsResultProcessor(connection, (CsResult) result, sessionId, requestId, queueSize, sendMetadata);
		connection.getSelectThread().getThreadPool().runJob(processer);
	}
 
    public boolean hasPrefetch() {
        return prefetch;
    }

    /**
     * Valid only for prefetching requests.
     */
    public void fetch(String queryId) throws IOException, Exception 
	{
		processer.send(queryId);
	}

	public String getRequestId() {
		return requestId;
	}

	public Result getResult() {
		return result;
	}

	public void cancel() {
		result.cancel();
	}

	public void close(int closeStatus) {
		// Shutdown the result processor before closing the result.
		shutdown();
		result.close(closeStatus);
	}

	/**
	 * Shuts down the result processor, if any; errors are logged.
	 */
	void shutdown() {
		// Shutdown failures are logged and not rethrown, so close still goes on to close the
		// result.
		try {
			if (processer != null) processer.shutdown();
		} catch (Exception ex) {
			connection.getLogger().clientError(ex.getMessage(), ex);
		}
	}

	
}
