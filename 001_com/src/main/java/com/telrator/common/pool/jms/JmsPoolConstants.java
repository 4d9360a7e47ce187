/*
 * Holds shared names and numbers for the JMS pool: fully qualified class names and method names
 * that the connection factories look up by reflection, pool sizing and timeout defaults, and the
 * integer vendor codes stored on each pooled connection wrapper.
 */
package com.telrator.common.pool.jms;

public interface JmsPoolConstants
{
	/**
	 * The factories pass names like these to Class.loadClass and Class.getMethod, so each must
	 * match the vendor class or public method exactly, including case.
	 */
	public static final String SONIC_CONNECTION_FACTORY = "progress.message.jclient.ConnectionFactory";
	public static final String SONIC_CONNECTION = "progress.message.jclient.Connection";
	public static final String SONIC_CONSTANTS = "progress.message.jclient.Constants";
	public static final String SONIC_SET_CONNECTION_URLS_METHOD = "setConnectionURLs";
	public static final String SONIC_SET_CONNECT_ID_METHOD = "setConnectID";    
	public static final String SONIC_SET_FAULT_TOLERANT_METHOD = "setFaultTolerant";	
	public static final String SONIC_SET_FAULT_TOLERANT_RECONNECT_TIMEOUT_METHOD = "setFaultTolerantReconnectTimeout";
	public static final String SONIC_SET_INITIAL_CONNECT_TIMEOUT_METHOD = "setInitialConnectTimeout";
	public static final String SONIC_SET_RECONNECT_TIMEOUT_METHOD = "setReconnectTimeout";
	public static final String SONIC_SET_RECONNECT_INTERVAL_METHOD = "setReconnectInterval";
	public static final String CREATE_CONNECTION_METHOD = "createConnection";
	public static final String SET_CLIENT_ID_METHOD = "setClientID";
	public static final String SONIC_IS_FAULT_TOLERANT_METHOD = "isFaultTolerant";
	public static final String SET_EXCEPTION_LISTENER_METHOD = "setExceptionListener";

	public static final String TIBCO_CONNECTION_FACTORY = "com.tibco.tibjms.TibjmsConnectionFactory";
	public static final String TIBCO_SET_RECONN_ATTEMPT_COUNT_METHOD = "setReconnAttemptCount";
	public static final String TIBCO_SET_RECONN_ATTEMPT_DELAY_METHOD = "setReconnAttemptDelay";
	public static final String TIBCO_SET_RECONN_ATTEMPT_TIMEOUT_METHOD = "setReconnAttemptTimeout";

	/**
	 * Each of these two timeouts evaluates to 3 * 1000, that is 3000.
	 */
	public static final long POOL_DESTROY_TIMEOUT = 3 * 1000;
	public static final long CONNECTION_RETRY_TIMEOUT = 3 * 1000;
	public static final int DEFAULT_MIN_POOL_SIZE = 10;
	public static final int DEFAULT_MAX_POOL_SIZE = 100;
	/**
	 * The trailing lowercase l makes this a long literal of 30.
	 */
	public static final long DEFAULT_POOL_TIMEOUT = 30l;
	
	/**
	 * Vendor codes; CompositeJmsConnectionImpl.setVendor keeps 1 or 2 as given and turns any other
	 * value into OTHER_VENDOR, 3.
	 */
	public final static int SONIC_VENDOR = 1;
	public final static int TIBCO_VENDOR = 2;
	public final static int OTHER_VENDOR = 3;
}
