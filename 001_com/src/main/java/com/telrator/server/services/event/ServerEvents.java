/*
 * Records server activity as numbered events through the shared EventLogger and, for some events,
 * fires trigger conditions through SystemEventCondition. Static initializers read a global switch,
 * a flag per event category and a level per event from NewConfig. They then register an instance
 * whose propertyChange overwrites those static fields when config changes. Each public log method
 * checks enableAll(), its category flag and usually its level, builds parallel key and value
 * arrays, calls eventLogger.event, logs any exception from that call and returns the event id or
 * -1. Trigger generation sits inside the same gate, so turning an event off also silences its
 * trigger.
 */
package com.telrator.server.services.event;

import com.telrator.cdms.webapi.support.QueryPlan;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.server.cluster.ClusterLifecycleListener.ClusterLifecycleEvent;
import com.telrator.server.event.EventLogger;
import com.telrator.server.repository.ClusterMember;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.server.trigger.SystemEventCondition;
import com.telrator.server.trigger.TriggerWorkerThread;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the utility methods to log server events. If events are not enabled or if the corresponding
 * event's specific levels are set to 0 then the methods do not log the event.
 */

public class ServerEvents implements PropertyChangeListener
{
    /**
     * Each catch block around eventLogger.event reports its exception here instead of rethrowing
     * it, so a logging failure reaches the caller only as a -1 return. propertyChange also writes
     * its debug note here for config names it does not track.
     */
    private static Logger logger = Logger.getLogger(ServerEvents.class);

    /**
     * Unlike the flags and levels below, this value is read fresh on every enableAll() call rather
     * than copied into a field, so changing it needs no branch in propertyChange. When it reads
     * true, every log method skips event logging and trigger generation, whatever the other
     * settings say.
     */
    private static ConfigValue turboCv = ConfigValue.get("/server/config/debug/disableAllConnectionSafetyChecks");

    /**
     * The event logger through which the event is logged.
     */
    private static EventLogger eventLogger = EventLogger.getInstance();

    /**
     * Listens to any config property changes. It updates the corresponding static class variable with
     * new property value.
     */
    private static ServerEvents listener;
    
    /**
     * Hook through which the server event monitor is told about deleted resources.
     */
    private static ServerEventListenerHack serverEventListenerHackForMonitor;

    /**
     * Maps cluster lifecycle events to SNMP event IDs.
     */
    private static final Map<ClusterLifecycleEvent, Integer> CLUSTER_LIFECYCLE_EVENT_SNMP_IDS;
    /**
     * Keys for logRequestEnd and logRequestCancel when data source timings are off. Both methods
     * fill a values array of the same length by position, so these eleven entries must stay in the
     * same order as the eleven assignments there. Adding or moving a key means changing those
     * assignments too.
     */
    private static String[] LOG_REQUEST_END_KEYS1 = new String[]
        {
        	"Request ID",
        	"Transaction ID",
        	"Session ID",
        	"Session Host",
        	"Session Client Type",
        	"User Name",
        	"Domain Name",
        	"Internal",
        	"Bytes In",
        	"Bytes Out",
        	"Rows Affected"
        };
    /**
     * Chosen when timings are on and detailed profiling is off: the eleven keys of the previous
     * array plus "Time to First Row" in the twelfth slot, which receives the value from
     * QueryPlan.getDataSourceFirstRowReadTime.
     */
    private static String[] LOG_REQUEST_END_KEYS2 = new String[]
        {
        	"Request ID",
        	"Transaction ID",
        	"Session ID",
        	"Session Host",
        	"Session Client Type",
        	"User Name",
        	"Domain Name",
        	"Internal",
        	"Bytes In",
        	"Bytes Out",
        	"Rows Affected",
        	"Time to First Row"
        };
    /**
     * Chosen when timings and detailed profiling are both on; the thirteenth key receives
     * QueryPlan.getDataSourceReadTime. The same array object is handed to eventLogger.event on
     * every call, so writing into it would change the keys of every later event.
     */
    private static String[] LOG_REQUEST_END_KEYS3 = new String[]
        {
        	"Request ID",
        	"Transaction ID",
        	"Session ID",
        	"Session Host",
        	"Session Client Type",
        	"User Name",
        	"Domain Name",
        	"Internal",
        	"Bytes In",
        	"Bytes Out",
        	"Rows Affected",
        	"Time to First Row",
        	"Data Source Time"
        };
    /**
     * Keys for logRequestFail with timings off: the request-end fields with "Message" in the
     * second slot. That is why logRequestFail assigns the message right after the request id and
     * every later value sits one slot further on; twelve entries in all.
     */
    private static String[] LOG_REQUEST_END_KEYS4 = new String[]
        {
        	"Request ID",
        	"Message",
        	"Transaction ID",
        	"Session ID",
        	"Session Host",
        	"Session Client Type",
        	"User Name",
        	"Domain Name",
        	"Internal",
        	"Bytes In",
        	"Bytes Out",
        	"Rows Affected"
        };
    /**
     * logRequestFail's thirteen-entry variant for timings on and detailed profiling off, ending
     * with "Time to First Row".
     */
    private static String[] LOG_REQUEST_END_KEYS5 = new String[]
        {
        	"Request ID",
        	"Message",
        	"Transaction ID",
        	"Session ID",
        	"Session Host",
        	"Session Client Type",
        	"User Name",
        	"Domain Name",
        	"Internal",
        	"Bytes In",
        	"Bytes Out",
        	"Rows Affected",
        	"Time to First Row"
        };
    /**
     * logRequestFail's fourteen-entry variant for timings and detailed profiling both on.
     * logRequestFail also passes whichever of these three arrays it picks to
     * SystemEventCondition.generateEvents, so RequestFailure trigger conditions see the same key
     * names as the event log.
     */
    private static String[] LOG_REQUEST_END_KEYS6 = new String[]
        {
        	"Request ID",
        	"Message",
        	"Transaction ID",
        	"Session ID",
        	"Session Host",
        	"Session Client Type",
        	"User Name",
        	"Domain Name",
        	"Internal",
        	"Bytes In",
        	"Bytes Out",
        	"Rows Affected",
        	"Time to First Row",
        	"Data Source Time"
        };

    /**
     * Maps cluster lifecycle events to 'system' event IDs, the IDs passed on to trigger generation.
     */
    private static final Map<ClusterLifecycleEvent, String> CLUSTER_LIFECYCLE_EVENT_SYSTEM_EVENT_IDS;

    /************* config variable control variables **********************************************/
    /**
     * Controls the running of all events.
     */
    private static boolean enableAll;

    /**
     * Controls the logging of System Overview
     */
    private static boolean enableType_0;

    /**
     * Controls the logging of Requests.
     */
    private static boolean enableType_1;
    
    /**
     * Controls the logging of Internal Requests.
     */
    private static boolean enableType_1_internal;
    
    /**
     * Controls the logging of Data Source timing information within Requests.
     */
    private static boolean enableType_1_datasource;

    /**
     * Controls the logging of Transactions.
     */
    private static boolean enableType_2;

    /**
     * Controls the logging of Caches.
     */
    private static boolean enableType_3;

    /**
     * Controls the logging of Triggers.
     */
    private static boolean enableType_4;

    /**
     * Controls the logging of DataSources.
     */
    private static boolean enableType_5;

    /**
     * Controls the logging of Sessions.
     */
    private static boolean enableType_7;

    /**
     * Controls the logging of Resources.
     */
    private static boolean enableType_8;
    
    /**
     * Controls the logging of Storage.
     */
    private static boolean enableType_10;

    /**
     * Controls the logging of Cluster.
     */
    private static boolean enableType_15;
    
    /**
     * Controls the logging of Security.
     */
    private static boolean enableType_20;

    /************* Start SystemOverview **************************************************************/
    private static int serverStartLevel;
    /**
     * Every level field holds the exposure id that eventLogger.getExposureId returned for its
     * config string. A level of 0 makes the matching log method return -1 without logging or
     * generating triggers; any other value is passed unchanged as the level argument of
     * eventLogger.event. The fields stay at Java's default 0 until the third static block fills
     * them.
     */
    private static int serverStopLevel;
    private static int userCreateLevel;
    private static int groupCreateLevel;
    private static int userDeleteLevel;
    private static int groupDeleteLevel;
    private static int userAddToGroupLevel;
    private static int userRemoveFromGroupLevel;
    private static int domainCreateLevel;
    private static int domainDeleteLevel;
    private static int userPasswordModifyLevel;
    /************* End SystemOverview ****************************************************************/


    /************* Start Requests **************************************************************/
    private static int requestStartLevel;
    /**
     * The request methods that take isInternal also need enableType_1_internal for internal
     * requests before these levels are consulted. logRequestInactive and logRequestRunForTooLong
     * have no level field here and are gated by the flags alone.
     */
    private static int requestWaitLevel;
    private static int requestEndLevel;
    private static int requestFailLevel;
    private static int requestCancelLevel;
    private static int waitQueueThresholdPassLevel;
    private static int waitQueueThresholdResetLevel;
    private static int preparedStatementSuccessLevel;
    private static int preparedStatementFailLevel;
    /************* End Requests **************************************************************/

    /************* Start Transactions **************************************************************/
    private static int transactionStartLevel;
    private static int transactionCommitLevel;
    private static int transactionFailLevel;
    /**
     * Read from the key ending in transactionRollBack with a capital B, both in the static block
     * and in propertyChange, so the key text differs from the field name.
     */
    private static int transactionRollbackLevel;
    private static int transactionCompensateLevel;
    /************* End Transactions **************************************************************/

    /************* Start Caches **************************************************************/
    private static int cacheEnableLevel;
    private static int cacheDisableLevel;
    private static int cacheClearLevel;
    private static int cacheRefreshStartLevel;
    /**
     * The refresh end and fail levels gate the only cache methods that also fire triggers,
     * logCacheRefreshEnd and logCacheRefreshFailed.
     */
    private static int cacheRefreshEndLevel;
    private static int cacheRefreshFailLevel;
    /************* End Caches **************************************************************/

    /************* Start Triggers **************************************************************/
    private static int triggerStartLevel;
    /**
     * Levels for logTriggerStart, logTriggerEnd and logTriggerFail, each of which passes the
     * caller's eventId and category 4 to eventLogger.event.
     */
    private static int triggerEndLevel;
    private static int triggerFailLevel;
    /************* End Triggers **************************************************************/

    /************* Start DataSources **************************************************************/
    private static int dataSourceOnLevel;
    private static int dataSourceOffLevel;
    /**
     * In this group only the up and down events also fire triggers, through logDataSourceUpEvent
     * and logDataSourceDownEvent; on, off and modify only log.
     */
    private static int dataSourceUpLevel;
    private static int dataSourceDownLevel;
    private static int dataSourceModifyLevel;
    private static int dataSourceIntrospectStartLevel;
    private static int dataSourceIntrospectEndLevel;
    private static int dataSourceIntrospectCancelLevel;
    private static int dataSourceIntrospectFailLevel;
    private static int dataSourceTestStartLevel;
    private static int dataSourceTestSuccessLevel;
    private static int dataSourceTestFailLevel;
    /**
     * The pool size, check-out, check-in, invalid, fail and exhausted levels gate methods that
     * take a pool ID object and log only its toString text under the key "ID".
     */
    private static int connPoolSizeIncreaseLevel;
    private static int connPoolSizeDecreaseLevel;
    private static int connCheckOutLevel;
    private static int connCheckInLevel;
    private static int connInvalidLevel;
    private static int connFailLevel;
    private static int connPoolExhaustedLevel;
    /**
     * These three read keys under dataSources/ and gate logStatisticsStartEvent and its two
     * siblings. The three statistics levels in the resources group read keys under resources/ and
     * gate the logStatisticsResource methods, so the two sets can be turned on separately.
     */
    private static int statisticsDSProcessingStartLevel;
    private static int statisticsDSProcessingCompleteLevel;
    private static int statisticsDSProcessingFailedLevel;
    /************* End DataSources **************************************************************/

    /************* Start Sessions **************************************************************/
    private static int sessionLoginFailLevel;
    /**
     * Session levels; logSessionRunForTooLong has no level here and is gated only by the global
     * switch and enableType_7.
     */
    private static int sessionStartLevel;
    private static int sessionEndLevel;
    private static int sessionTerminateLevel;
    private static int sessionNonLocalhostRequestFailLevel;
    private static int sessionMaxConnectionsExhaustLevel;
    /************* End Sessions **************************************************************/

    /************* Start Resources **************************************************************/
    private static int resourceCreateLevel;
    /**
     * Gates only the logging part of logResourceDelete; the monitor hook call there runs before
     * this check and does not depend on it.
     */
    private static int resourceDeleteLevel;
    private static int statisticsProcessingStartLevel;
    private static int statisticsProcessingCompleteLevel;
    private static int statisticsProcessingFailedLevel;
    private static int resourceLockLevel;
    private static int resourceUnlockLevel;
    /************* End Resources **************************************************************/

    /************* Start Storage **************************************************************/
    private static int storageLowWarningLevel;
    /**
     * Storage events carry no keys or values, so these two levels are the only per-event setting
     * that affects them.
     */
    private static int storageLowCriticalLevel;
    /************* End Storage **************************************************************/
    
    /************* Start Cluster **************************************************************/
    private static int serverJoinedLevel;
    /**
     * logClusterEvent picks one of these four through a switch on the lifecycle event instead of
     * testing a fixed field, and returns early when the picked level is 0.
     */
    private static int serverConnectedLevel;
    private static int serverDisconnectedLevel;
    private static int serverShunnedLevel;
    /************* End Cluster **************************************************************/

    /************* Start Security **************************************************************/
    private static int rbsCreateLevel;
    private static int rbsUpdateLevel;
    private static int rbsDeleteLevel;
    private static int rbsEnableLevel;
    private static int rbsDisableLevel;
    private static int rbsAssignLevel;
    private static int rbsRemoveLevel;
    /**
     * Read from the key ending in security/lockStatus, whose name differs from the field's; it
     * gates logUserLockStatusChange.
     */
    private static int userLockStatusLevel;
    private static int userImplicitlyLockedLevel;
    /************* End Security **************************************************************/
    
    static
    {
		// Event codes handed to eventLogger.event by logClusterEvent. Every constant that
		// logClusterEvent's switch accepts has an entry, so unboxing the result of get there never
		// meets a null. Example: NODE_ACTIVATED looks up 21501.
		Map<ClusterLifecycleEvent, Integer> temp = new HashMap<>();
		temp.put(ClusterLifecycleEvent.NODE_JOINED, 21503);
		temp.put(ClusterLifecycleEvent.NODE_ACTIVATED, 21501);
		temp.put(ClusterLifecycleEvent.NODE_DEACTIVATED, 21500);
		temp.put(ClusterLifecycleEvent.NODE_SHUNNED, 21502);
		// temp is a local variable, so once it is wrapped in an unmodifiable view nothing holds a
		// writable reference and the mapping is fixed after class initialization.
		CLUSTER_LIFECYCLE_EVENT_SNMP_IDS = Collections.unmodifiableMap(temp);
	}

    static
    {
    	// Names passed to SystemEventCondition.generateEvents by logClusterEvent, so trigger
    	// conditions match on these strings rather than on the enum constant names. It covers the
    	// same four constants as the code map above.
    	Map<ClusterLifecycleEvent, String> temp = new HashMap<>();
		temp.put(ClusterLifecycleEvent.NODE_JOINED, "ClusterServerJoined");
		temp.put(ClusterLifecycleEvent.NODE_ACTIVATED, "ClusterServerConnected");
		temp.put(ClusterLifecycleEvent.NODE_DEACTIVATED, "ClusterServerDisconnected");
		temp.put(ClusterLifecycleEvent.NODE_SHUNNED, "ClusterServerShunned");
		CLUSTER_LIFECYCLE_EVENT_SYSTEM_EVENT_IDS = Collections.unmodifiableMap(temp);
	}

    /**
     * Sets all the static variables according to the current property state.
     */
    static
    {
        // Field initializers and static blocks run in source order, so eventLogger and the key
        // arrays are already set when this block runs, after the two map blocks. Every flag and
        // level is read once here; from then on only propertyChange changes them.
        enableAll = NewConfig.getBoolean("/server/event/enableEvents");

        // The number in each enableType_ name matches the category argument that most log methods
        // of that group pass to eventLogger.event, for example 5 for the data source methods and 7
        // for the session methods.
        enableType_0 = NewConfig.getBoolean("/server/event/generation/systemOverview/enableAll");

        enableType_1 = NewConfig.getBoolean("/server/event/generation/requests/enableAll");
        // Only consulted for calls with isInternal true. Those methods test (!isInternal ||
        // enableType_1_internal), so with this flag false an internal request is skipped while a
        // non-internal one still logs.
        enableType_1_internal = NewConfig.getBoolean("/server/event/generation/requests/enableInternal");
        // Decides which key array logRequestEnd, logRequestCancel and logRequestFail use, and
        // whether they call QueryPlan for timing values at all. Detailed profiling then decides
        // whether the data source read time is added as well.
        enableType_1_datasource = NewConfig.getBoolean("/server/event/generation/requests/enableDataSourceTimings");

        enableType_2 = NewConfig.getBoolean("/server/event/generation/transactions/enableAll");

        enableType_3 = NewConfig.getBoolean("/server/event/generation/caches/enableAll");

        enableType_4 = NewConfig.getBoolean("/server/event/generation/triggers/enableAll");

        enableType_5 = NewConfig.getBoolean("/server/event/generation/dataSources/enableAll");

        enableType_7 = NewConfig.getBoolean("/server/event/generation/sessions/enableAll");

        enableType_8 = NewConfig.getBoolean("/server/event/generation/resources/enableAll");
        
        enableType_10 = NewConfig.getBoolean("/server/event/generation/storage/enableAll");

        enableType_15 = NewConfig.getBoolean("/server/event/generation/cluster/enableAll");

        enableType_20 = NewConfig.getBoolean("/server/event/generation/security/enableAll");

        /************* Start SystemOverview **************************************************************/
        serverStartLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/systemOverview/serverStart"));
        // getExposureId converts each configured string into the numeric level kept in the field.
        // propertyChange uses the same call, so a level read here and one set later go through the
        // same conversion.
        serverStopLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/systemOverview/serverStop"));

        userCreateLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/systemOverview/userCreate"));
        groupCreateLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/systemOverview/groupCreate"));
        userDeleteLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/systemOverview/userDelete"));
        groupDeleteLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/systemOverview/groupDelete"));
        userAddToGroupLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/systemOverview/userAddToGroup"));
        userRemoveFromGroupLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/systemOverview/userRemoveFromGroup"));
        domainCreateLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/systemOverview/domainCreate"));
        domainDeleteLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/systemOverview/domainDelete"));
        userPasswordModifyLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/systemOverview/userPasswordModify"));
        /************* End SystemOverview ****************************************************************/


        /************* Start Requests **************************************************************/
        requestStartLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/requests/requestStart"));
        requestWaitLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/requests/requestWait"));
        requestEndLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/requests/requestEnd"));
        requestFailLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/requests/requestFail"));
        requestCancelLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/requests/requestCancel"));
        waitQueueThresholdPassLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/requests/requestWaitQueueThresholdPass"));
        waitQueueThresholdResetLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/requests/requestWaitQueueThresholdReset"));
        preparedStatementSuccessLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/requests/preparedStatementSuccess"));
        preparedStatementFailLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/requests/preparedStatementFail"));
        /************* End Requests **************************************************************/


        /************* Start Transactions **************************************************************/
        transactionStartLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/transactions/transactionStart"));
        transactionCommitLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/transactions/transactionCommit"));
        transactionFailLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/transactions/transactionFail"));
        transactionRollbackLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/transactions/transactionRollBack"));
        transactionCompensateLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/transactions/transactionCompensate"));
        /************* End Transactions **************************************************************/


        /************* Start Caches **************************************************************/
        cacheEnableLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/caches/cacheEnable"));
        cacheDisableLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/caches/cacheDisable"));
        cacheClearLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/caches/cacheClear"));

        cacheRefreshStartLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/caches/cacheRefreshStart"));
        cacheRefreshEndLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/caches/cacheRefreshEnd"));
        cacheRefreshFailLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/caches/cacheRefreshFail"));
        /************* End Caches **************************************************************/


        /************* Start Triggers **************************************************************/
        triggerEndLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/triggers/triggerEnd"));
        triggerFailLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/triggers/triggerFail"));
        // Assigned after the end and fail levels; since each of the three lines reads its own key,
        // their order has no effect.
        triggerStartLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/triggers/triggerStart"));
        /************* End Triggers **************************************************************/


        /************* Start DataSources **************************************************************/
        dataSourceOnLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/dataSourceOn"));
        dataSourceOffLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/dataSourceOff"));
        
        dataSourceUpLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/dataSourceUp"));
        dataSourceDownLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/dataSourceDown"));

        dataSourceModifyLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/dataSourceModify"));

        dataSourceIntrospectStartLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/introspectStart"));
        dataSourceIntrospectEndLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/introspectEnd"));
        dataSourceIntrospectCancelLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/introspectCancel"));
        dataSourceIntrospectFailLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/introspectFail"));

        dataSourceTestStartLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/testStart"));
        dataSourceTestSuccessLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/testSuccess"));
        dataSourceTestFailLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/testFail"));

        connPoolSizeIncreaseLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/connPoolSizeIncrease"));
        connPoolSizeDecreaseLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/connPoolSizeDecrease"));

        connCheckOutLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/connCheckOut"));
        connCheckInLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/connCheckIn"));
        connInvalidLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/connInvalid"));
        connFailLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/connFail"));
        connPoolExhaustedLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/connPoolExhaust"));

        // The key ends in statisticsProcessingStartProcess, not statisticsProcessingStart.
        // propertyChange matches the same full name, so renaming the key means changing both
        // places.
        statisticsDSProcessingStartLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/statisticsProcessingStartProcess"));
        statisticsDSProcessingCompleteLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/statisticsProcessingComplete"));
        statisticsDSProcessingFailedLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/dataSources/statisticsProcessingFailed"));
        /************* End DataSources **************************************************************/


        /************* Start Sessions **************************************************************/
        sessionLoginFailLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/sessions/sessionLoginFail"));
        sessionStartLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/sessions/sessionStart"));
        sessionEndLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/sessions/sessionEnd"));
        sessionTerminateLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/sessions/sessionTerminate"));
        sessionNonLocalhostRequestFailLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/sessions/sessionNonLocalhostRequestFail"));
        sessionMaxConnectionsExhaustLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/sessions/sessionMaxConnectionsExhaust"));
        /************* End Sessions **************************************************************/


        /************* Start Resources **************************************************************/
        resourceCreateLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/resources/resourceCreate"));
        resourceDeleteLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/resources/resourceDelete"));

        // Same key endings as the data source statistics levels, but under resources/, so these
        // three are configured independently of those.
        statisticsProcessingStartLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/resources/statisticsProcessingStartProcess"));
        statisticsProcessingCompleteLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/resources/statisticsProcessingComplete"));
        statisticsProcessingFailedLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/resources/statisticsProcessingFailed"));

        resourceLockLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/resources/resourceLock"));
        resourceUnlockLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/resources/resourceUnlock"));
        /************* End Resources **************************************************************/

        /************* Start Storage **************************************************************/
        storageLowWarningLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/storage/storageLowWarning"));
        storageLowCriticalLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/storage/storageLowCritical"));
        /************* End Storage **************************************************************/

        /************* Start Cluster **************************************************************/
        serverJoinedLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/cluster/serverJoined"));
        serverConnectedLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/cluster/serverConnected"));
        serverDisconnectedLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/cluster/serverDisconnected"));
        serverShunnedLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/cluster/serverShunned"));
        /************* End Cluster **************************************************************/

        /************* Start Security **************************************************************/
        rbsCreateLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/security/rbsCreate"));
        rbsUpdateLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/security/rbsUpdate"));
        rbsDeleteLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/security/rbsDelete"));
        rbsEnableLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/security/rbsEnable"));
        rbsDisableLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/security/rbsDisable"));
        rbsAssignLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/security/rbsAssign"));
        rbsRemoveLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/security/rbsRemove"));
        userLockStatusLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/security/lockStatus"));
        userImplicitlyLockedLevel = eventLogger.getExposureId(NewConfig.getString("/server/event/generation/security/userImplicitlyLocked"));
        /************* End Security **************************************************************/

        listener = new ServerEvents();
        // Registering only after every field is assigned means no callback can arrive while a
        // field still holds its default. The instance carries no state of its own: everything
        // propertyChange writes is static, so this one registered instance serves the whole class.
        NewConfig.addPropertyChangeListener(listener);
    }

    /*
     * Updates the static setting that matches the changed config property.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Runs for each change NewConfig reports to the listener registered in the static block,
        // and updates at most one field per call.
        String name = evt.getPropertyName();
        // A null new value fails both instanceof tests below and is ignored like any other type,
        // leaving every field as it was.
        Object objValue = evt.getNewValue();

        // since getNewValue is of class object need to make sure it is a string or boolean
        if (name == null || !(objValue instanceof String || objValue instanceof Boolean))
            return;

        // Converting Boolean and String values the same way lets one equals("true") test serve
        // both. Boolean.TRUE becomes "true" and sets the flag, while a String such as "True" or
        // "yes" fails the case-sensitive test and clears the flag.
        String newValue = objValue.toString();
        
        // Names are compared in full with equals and the first matching branch wins, so each
        // listed name updates exactly one field. Level branches pass the text straight to
        // getExposureId, so a Boolean sent for a level key reaches it as "true" or "false".
        if (name.equals("/server/event/enableEvents"))
            enableAll = (newValue.equals("true") ? true : false);

        else if (name.equals("/server/event/generation/systemOverview/enableAll"))
            enableType_0 = (newValue.equals("true") ? true : false);
        
        else if (name.equals("/server/event/generation/requests/enableAll"))
            enableType_1 = (newValue.equals("true") ? true : false);
        else if (name.equals("/server/event/generation/requests/enableInternal"))
        	enableType_1_internal = (newValue.equals("true") ? true : false);
        else if (name.equals("/server/event/generation/requests/enableDataSourceTimings"))
        	enableType_1_datasource = (newValue.equals("true") ? true : false);
        
        else if (name.equals("/server/event/generation/transactions/enableAll"))
            enableType_2 = (newValue.equals("true") ? true : false);
        
        else if (name.equals("/server/event/generation/caches/enableAll"))
            enableType_3 = (newValue.equals("true") ? true : false);
        
        else if (name.equals("/server/event/generation/triggers/enableAll"))
            enableType_4 = (newValue.equals("true") ? true : false);
        
        else if (name.equals("/server/event/generation/dataSources/enableAll"))
            enableType_5 = (newValue.equals("true") ? true : false);
        
        else if (name.equals("/server/event/generation/sessions/enableAll"))
            enableType_7 = (newValue.equals("true") ? true : false);
        
        else if (name.equals("/server/event/generation/resources/enableAll"))
            enableType_8 = (newValue.equals("true") ? true : false);
        
        else if (name.equals("/server/event/generation/storage/enableAll"))
            enableType_10 = (newValue.equals("true") ? true : false);
       
        else if (name.equals("/server/event/generation/cluster/enableAll"))
            enableType_15 = (newValue.equals("true") ? true : false);
        
        else if (name.equals("/server/event/generation/security/enableAll"))
            enableType_20 = (newValue.equals("true") ? true : false);
       
        
        /****** For SystemOverview *********/
        else if (name.equals("/server/event/generation/systemOverview/serverStart"))
            serverStartLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/systemOverview/serverStop"))
            serverStopLevel = eventLogger.getExposureId(newValue);
        
        else if (name.equals("/server/event/generation/systemOverview/userCreate"))
            userCreateLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/systemOverview/userDelete"))
            userDeleteLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/systemOverview/groupCreate"))
            groupCreateLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/systemOverview/groupDelete"))
            groupDeleteLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/systemOverview/domainCreate"))
            domainCreateLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/systemOverview/domainDelete"))
            domainDeleteLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/systemOverview/userAddToGroup"))
            userAddToGroupLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/systemOverview/userRemoveFromGroup"))
            userRemoveFromGroupLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/systemOverview/userPasswordModify"))
            userPasswordModifyLevel = eventLogger.getExposureId(newValue);

        /****** For Requests *********/
        else if (name.equals("/server/event/generation/requests/requestStart"))
            requestStartLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/requests/requestWait"))
        	requestWaitLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/requests/requestEnd"))
            requestEndLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/requests/requestFail"))
            requestFailLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/requests/requestCancel"))
            requestCancelLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/requests/requestWaitQueueThresholdPass"))
            waitQueueThresholdPassLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/requests/requestWaitQueueThresholdReset"))
            waitQueueThresholdResetLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/requests/preparedStatementSuccess"))
            preparedStatementSuccessLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/requests/preparedStatementFail"))
            preparedStatementFailLevel = eventLogger.getExposureId(newValue);

        /****** For Transactions *********/
        else if (name.equals("/server/event/generation/transactions/transactionStart"))
            transactionStartLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/transactions/transactionCommit"))
            transactionCommitLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/transactions/transactionFail"))
            transactionFailLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/transactions/transactionRollBack"))
            transactionRollbackLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/transactions/transactionCompensate"))
            transactionCompensateLevel = eventLogger.getExposureId(newValue);

        /****** For Caches *********/
        else if (name.equals("/server/event/generation/caches/cacheEnable"))
            cacheEnableLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/caches/cacheDisable"))
            cacheDisableLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/caches/cacheClear"))
            cacheClearLevel = eventLogger.getExposureId(newValue);

        else if (name.equals("/server/event/generation/caches/cacheRefreshStart"))
            cacheRefreshStartLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/caches/cacheRefreshEnd"))
            cacheRefreshEndLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/caches/cacheRefreshFail"))
            cacheRefreshFailLevel = eventLogger.getExposureId(newValue);

        /****** For Triggers *********/
        else if (name.equals("/server/event/generation/triggers/triggerStart"))
            triggerStartLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/triggers/triggerEnd"))
            triggerEndLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/triggers/triggerFail"))
            triggerFailLevel = eventLogger.getExposureId(newValue);

        /****** For DataSources *********/
        else if (name.equals("/server/event/generation/dataSources/dataSourceOn"))
            dataSourceOnLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/dataSources/dataSourceOff"))
            dataSourceOffLevel = eventLogger.getExposureId(newValue);
        
        else if (name.equals("/server/event/generation/dataSources/dataSourceUp"))
            dataSourceUpLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/dataSources/dataSourceDown"))
            dataSourceDownLevel = eventLogger.getExposureId(newValue);
        
        else if (name.equals("/server/event/generation/dataSources/dataSourceModify"))
            dataSourceModifyLevel = eventLogger.getExposureId(newValue);
    
        else if (name.equals("/server/event/generation/dataSources/introspectStart"))
            dataSourceIntrospectStartLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/dataSources/introspectEnd"))
            dataSourceIntrospectEndLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/dataSources/introspectCancel"))
            dataSourceIntrospectCancelLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/dataSources/introspectFail"))
            dataSourceIntrospectFailLevel = eventLogger.getExposureId(newValue);
        
        else if (name.equals("/server/event/generation/dataSources/testStart"))
            dataSourceTestStartLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/dataSources/testSuccess"))
            dataSourceTestSuccessLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/dataSources/testFail"))
            dataSourceTestFailLevel = eventLogger.getExposureId(newValue);
        			   						
        else if (name.equals("/server/event/generation/dataSources/connPoolSizeIncrease"))
            connPoolSizeIncreaseLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/dataSources/connPoolSizeDecrease"))
            connPoolSizeDecreaseLevel = eventLogger.getExposureId(newValue);
        
        else if (name.equals("/server/event/generation/dataSources/connCheckOut"))
            connCheckOutLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/dataSources/connCheckIn"))
            connCheckInLevel = eventLogger.getExposureId(newValue);
        
        else if (name.equals("/server/event/generation/dataSources/connInvalid"))
            connInvalidLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/dataSources/connFail"))
            connFailLevel = eventLogger.getExposureId(newValue);
        
        else if (name.equals("/server/event/generation/dataSources/connPoolExhaust"))
            connPoolExhaustedLevel = eventLogger.getExposureId(newValue);
        
        else if(name.equals("/server/event/generation/dataSources/statisticsProcessingStartProcess"))
            statisticsDSProcessingStartLevel = eventLogger.getExposureId(newValue);
        else if(name.equals("/server/event/generation/dataSources/statisticsProcessingComplete"))
            statisticsDSProcessingCompleteLevel = eventLogger.getExposureId(newValue);
        else if(name.equals("/server/event/generation/dataSources/statisticsProcessingFailed"))
            statisticsDSProcessingFailedLevel = eventLogger.getExposureId(newValue);

        /****** For Sessions *********/
        else if (name.equals("/server/event/generation/sessions/sessionLoginFail"))
            sessionLoginFailLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/sessions/sessionStart"))
            sessionStartLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/sessions/sessionEnd"))
            sessionEndLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/sessions/sessionTerminate"))
            sessionTerminateLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/sessions/sessionNonLocalhostRequestFail"))
            sessionNonLocalhostRequestFailLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/sessions/sessionMaxConnectionsExhaust"))
            sessionMaxConnectionsExhaustLevel = eventLogger.getExposureId(newValue);


        /****** For Resources *********/
        else if (name.equals("/server/event/generation/resources/resourceCreate"))
            resourceCreateLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/resources/resourceDelete"))
            resourceDeleteLevel = eventLogger.getExposureId(newValue);
        
        else if(name.equals("/server/event/generation/resources/statisticsProcessingStartProcess"))
            statisticsProcessingStartLevel = eventLogger.getExposureId(newValue);
        else if(name.equals("/server/event/generation/resources/statisticsProcessingComplete"))
            statisticsProcessingCompleteLevel = eventLogger.getExposureId(newValue);
        else if(name.equals("/server/event/generation/resources/statisticsProcessingFailed"))
            statisticsProcessingFailedLevel = eventLogger.getExposureId(newValue);
        
        else if (name.equals("/server/event/generation/resources/resourceLock"))
            resourceLockLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/resources/resourceUnlock"))
            resourceUnlockLevel = eventLogger.getExposureId(newValue);

        /****** For Storage *********/
        else if (name.equals("/server/event/generation/storage/storageLowWarning"))
            storageLowWarningLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/storage/storageLowCritical"))
            storageLowCriticalLevel = eventLogger.getExposureId(newValue);
        
        /****** For Cluster *********/
        else if (name.equals("/server/event/generation/cluster/serverJoined"))
            serverJoinedLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/cluster/serverConnected"))
            serverConnectedLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/cluster/serverDisconnected"))
        	serverDisconnectedLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/cluster/serverShunned"))
        	serverShunnedLevel = eventLogger.getExposureId(newValue);

        /****** For Security *********/
        else if (name.equals("/server/event/generation/security/rbsCreate"))
            rbsCreateLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/security/rbsUpdate"))
            rbsUpdateLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/security/rbsDelete"))
            rbsDeleteLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/security/rbsEnable"))
            rbsEnableLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/security/rbsDisable"))
            rbsDisableLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/security/rbsAssign"))
            rbsAssignLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/security/rbsRemove"))
            rbsRemoveLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/security/rbsRemove"))
            rbsRemoveLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/security/lockStatus"))
            userLockStatusLevel = eventLogger.getExposureId(newValue);
        else if (name.equals("/server/event/generation/security/userImplicitlyLocked"))
            userImplicitlyLockedLevel = eventLogger.getExposureId(newValue);

        else
        {
            // isDebug guards the concatenation, so no string is built for the many config changes
            // this listener does not track.
            if (logger.isDebug()) logger.debug("Events is ignoring change of config " + name);
        }
    }

    /**
     * Every log method calls this method rather than reading the enableAll field, so the turboCv
     * config value can suppress events even while /server/event/enableEvents is true.
     */
    private static boolean enableAll()
    {
        // Example: field true and turboCv reading false gives true. With field true and turboCv
        // reading true the result is false, and logServerStart then returns -1 without logging or
        // generating ServerStart.
        return enableAll && !turboCv.getBoolean();
    }
    
    /********* Log Server Start Event **************/

    /**
     * Logs server start event.
     */
    public static long logServerStart()
    {
        // Stays -1 both when the gate fails and when eventLogger.event throws, so a -1 return
        // covers either case.
        long id = -1;
        // The gate used by most methods: the global switch, then the category flag, then a nonzero
        // level. && stops at the first false, so a disabled category never has its level read.
        if ( enableAll() && enableType_0 && serverStartLevel != 0 )
        {
            // The try covers only the logging call, so the ServerStart trigger below still runs
            // when event throws. The trigger sits inside the gate, though, so turning the event
            // off or setting its level to 0 also stops it.
            try {
                // The seven-argument form: code, -1L in the eventId position, -1974, category 0,
                // the level, and null keys and values because this event carries no fields.
                id = eventLogger.event(20000, -1L, 
                	-1974, 0, serverStartLevel, null, null);
            } catch (Exception e) {
                logger.log(e);
            }

            /**
             * Handle the ServerStart
             */
            SystemEventCondition.generateEvents("ServerStart", null, null);

            return id;
        }
        return id;
    }

    /******************** Log Server Stop Event **************************/

    /**
     * Logs server stop event.
     */
    public static long logServerStop(long eventId, boolean block)
    {
        // Triggers are generated before the event is logged here, the reverse of logServerStart,
        // so the ServerStop worker threads already exist when blocking begins.
        if ( enableAll() && enableType_0 && serverStopLevel != 0 )
        {
            /**
             * Handle the ServerStop
             */
            Collection<TriggerWorkerThread> c =
                SystemEventCondition.generateEvents("ServerStop", null, null);
            // A throw from event or from a join lands in the catch, which returns -1. When event
            // itself throws, the join loop never runs, so block has no effect in that case.
            try {
                long l = eventLogger.event(20001, eventId,
                	-1974, 0, serverStopLevel, null, null);

                // With block true, the caller waits for each trigger worker in turn until all have
                // finished; with false, the workers keep running and the id is returned at once.
                if(block){
                    for (TriggerWorkerThread run : c)
                    {
                        //block until triggers are run:
                        run.joinWithThread();
                    }
                }
                // Reached only after every join has returned, so with block true the id comes back
                // after the ServerStop triggers are done.
                return l;
            } catch (Exception e) {
                logger.log(e);
                return -1L;
            }
        }

        // Disabled path: no trigger is generated and no waiting happens, whatever block says.
        return -1L;
    }

    /********* Log UserCreate Event **************/

    /**
     * Logs a user created event.
     */
    public static long logUserCreateEvent(String userName, String domainName)
    {
    	// Returns -1 when gated off or when logging throws. A null user or domain name is passed
    	// on as a null value, not replaced.
    	long id = -1;
        if ( enableAll() && enableType_0 && userCreateLevel != 0 )
        {
            // keys and values are parallel arrays: entry i of values is the value for key i, so
            // both must keep the same length and order.
            String[] keys = new String[]
                                       {
                "User",
                "Domain"
                                       };

            String[] values = new String[]
                                         {
                userName,
                domainName
                                        };
            try {
                // The six-argument form, without the -1974 argument; category 0 matches the
                // enableType_0 gate. The delete, group and domain methods below differ from this
                // one only in code, level and fields.
                id = eventLogger.event(20002, -1L,
                    0, userCreateLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /******************** Log User Delete Event **************************/

    /**
     * Logs a user deleted event.
     */
    public static long logUserDeleteEvent(String userName, String domainName)
    {
    	long id = -1;
        // Same gate and payload as logUserCreateEvent but checked against userDeleteLevel, so
        // create and delete events can be turned on separately.
        if ( enableAll() && enableType_0 && userDeleteLevel != 0 )
        {
            String[] keys = new String[]
                                       {
                "User",
                "Domain"
                                       };

            String[] values = new String[]
                                         {
                userName,
                domainName
                                        };
            try {
                // Only the code, 20004, and the level differ from the create call; the keys are
                // the same "User" and "Domain" pair.
                id = eventLogger.event(20004, -1L,
                		0, userDeleteLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /********* Log UserPasswordModify Event **************/

    /**
     * Logs a user password modified event.
     */
    public static long logUserPasswordChangeEvent(String userName, String domainName)
    {
    	long id = -1;
        // Gated by userPasswordModifyLevel, read from the userPasswordModify key; the payload
        // holds only the user and domain names.
        if ( enableAll() && enableType_0 && userPasswordModifyLevel != 0 )
        {
            String[] keys = new String[]
                                       {
                "User",
                "Domain"
                                       };

            String[] values = new String[]
                                         {
                userName,
                domainName
                                        };
            try {
                // Code 20010 with category 0, the category every system overview method passes.
                id = eventLogger.event(20010, -1L,
                		0, userPasswordModifyLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /********* Log GroupCreate Event **************/

    /**
     * Logs a group created event.
     */
    public static long logGroupCreateEvent(String groupName, String domainName)
    {
    	long id = -1;
        // Group events follow the user events' pattern with "Group" as the first key, gated by
        // groupCreateLevel.
        if ( enableAll() && enableType_0 && groupCreateLevel != 0 )
        {
            String[] keys = new String[]
                                       {
                "Group",
                "Domain"
                                       };

            String[] values = new String[]
                                         {
                groupName,
                domainName
                                        };
            try {
                // Any exception from event is logged and swallowed, so the caller sees only the -1
                // return.
                id = eventLogger.event(20003, -1L,
                		0, groupCreateLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /******************** Log Group Delete Event **************************/

    /**
     * Logs a group deleted event.
     */
    public static long logGroupDeleteEvent(String groupName, String domainName)
    {
    	long id = -1;
        // Checked against groupDeleteLevel, separate from groupCreateLevel, so group creation and
        // deletion are configured independently.
        if ( enableAll() && enableType_0 && groupDeleteLevel != 0 )
        {
            String[] keys = new String[]
                                       {
                "Group",
                "Domain"
                                       };

            String[] values = new String[]
                                         {
                groupName,
                domainName
                                        };
            try {
                // Code 20005 with category 0; the keys match the group create event exactly.
                id = eventLogger.event(20005, -1L,
                		0, groupDeleteLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /********* Log DomainCreate Event **************/

    /**
     * Logs a domain created event.
     */
    public static long logDomainCreateEvent(String domainName)
    {
    	long id = -1;
        // Domain events carry a single "Domain" field, so both arrays have length one.
        if ( enableAll() && enableType_0 && domainCreateLevel != 0 )
        {
            String[] keys = new String[]
                                       {
                "Domain"
                                       };

            String[] values = new String[]
                                         {
                domainName
                                        };
            try {
                // Code 20008 with category 0; the six-argument form, like the other system
                // overview events apart from server start and stop.
                id = eventLogger.event(20008, -1L,
                		0, domainCreateLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /******************** Log DomainDeleteEvent **************************/

    /**
     * Logs a domain deleted event.
     */
    public static long logDomainDeleteEvent(String domainName)
    {
    	long id = -1;
        // Checked against domainDeleteLevel; the payload is the same single "Domain" entry as the
        // create event.
        if ( enableAll() && enableType_0 && domainDeleteLevel != 0 )
        {
            String[] keys = new String[]
                                       {
                "Domain"
                                       };

            String[] values = new String[]
                                         {
                domainName
                                        };
            try {
                // Code 20009; a throw here is logged and the method returns -1.
                id = eventLogger.event(20009, -1L,
                		0, domainDeleteLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /********* Log AddUserToGroup Event **************/

    /**
     * Logs an AddUserToGroup event.
     */
    public static long logAddUserToGroupEvent(String userName, String userDomainName,
                                                         String groupName, String groupDomainName)
    {
    	long id = -1;
        // Four fields keep the user's domain and the group's domain as separate values, each
        // listed right after its own name.
        if ( enableAll() && enableType_0 && userAddToGroupLevel != 0 )
        {
            String[] keys = new String[]
                                       {
                "User",
                "UserDomain",
                "Group",
                "GroupDomain"
                                       };

            // The value order user, user domain, group, group domain must match the key order
            // above entry for entry.
            String[] values = new String[]
                                         {
                userName,
                userDomainName,
                groupName,
                groupDomainName
                                        };
            try {
                // Code 20006 with category 0 and userAddToGroupLevel.
                id = eventLogger.event(20006, -1L,
                		0, userAddToGroupLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /********* Log removeUserFromGroup Event **************/

    /**
     * Logs an remove user from group event.
     */
    public static long logRemoveUserFromGroupEvent(String userName, String userDomainName,
                                                         String groupName, String groupDomainName)
    {
    	long id = -1;
        // Same four fields and order as logAddUserToGroupEvent, gated by userRemoveFromGroupLevel
        // instead.
        if ( enableAll() && enableType_0 && userRemoveFromGroupLevel != 0 )
        {
            String[] keys = new String[]
                                       {
                "User",
                "UserDomain",
                "Group",
                "GroupDomain"
                                       };

            String[] values = new String[]
                                         {
                userName,
                userDomainName,
                groupName,
                groupDomainName
                                        };
            try {
                // Code 20007; the remove event differs from the add event only in this code and
                // its level.
                id = eventLogger.event(20007, -1L,
                		0, userRemoveFromGroupLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }
    
    /********* Log RequestStart Event **************/

    /**
     * Logs a request start event.
     */
    public static long logRequestStart(long eventId, long requestId, String sqlText, boolean isInternal, int dataSourceId, RepositoryConnection repoConnection, long txnId, long sessionId)
    {
    	// Returns the new event's id, or -1 when gated off or when logging throws.
    	long id = -1;
        // The isInternal test sits between the category flag and the level: an internal request
        // also needs enableType_1_internal, while a non-internal one ignores that flag. Example:
        // isInternal true and enableType_1_internal false return -1 before the session is looked
        // up.
        if ( enableAll() && enableType_1 && (!isInternal || enableType_1_internal) && requestStartLevel != 0 )
        {
        	// The session fields stay null when no session is found, and those nulls are passed on
        	// as values rather than dropped.
        	String sessionHost = null;
        	String sessionClientType = null;
        	String sessionUserName = null;
        	String sessionDomainName = null;
            // Looked up by id on every call; when the manager returns no session for sessionId,
            // the four session values below stay null.
            Session session = SessionManager.Provider.getInstance().getSession(sessionId);
            if (session != null) {
            	sessionHost = session.getHostName();
            	// The numeric client type indexes Session.CLIENT_TYPES. This and the other lookups
            	// here run outside the try, so an exception from them reaches the caller instead
            	// of being logged.
            	sessionClientType = Session.CLIENT_TYPES[session.getClientType()];
            	sessionUserName = session.getUserName();
            	sessionDomainName = session.getDomainName();
            }
        	
        	String[] keys;
        	String[] values;
        	// Four payload shapes, chosen by whether SQL text is present and whether dataSourceId
        	// is -1. Only the "SQL" and "Ds" entries come and go; the rest keep the same order.
        	// Example: sqlText "SELECT 1" with dataSourceId -1 gives nine keys beginning "Request
        	// ID", "SQL", "Transaction ID".
        	if( sqlText != null )
        	{
	        	if(dataSourceId != -1){
	        		keys = new String[]{"Request ID", "SQL", "Ds", "Transaction ID", "Session ID", "Session Host", "Session Client Type", "User Name", "Domain Name", "Internal"};
		        	// repoConnection is only read when dataSourceId is not -1, so with -1 it is
		        	// never dereferenced.
		        	Resource r = repoConnection.getResource(dataSourceId);
		        	// A resource the connection cannot find is shown as "(Deleted Data Service)"
		        	// rather than failing the event.
		        	String name = ((r == null) ? "(Deleted Data Service)" : r.getName());
		        	values = new String[]{Long.toString(requestId), sqlText, name, Long.toString(txnId), Long.toString(sessionId), sessionHost, sessionClientType, sessionUserName, sessionDomainName, Boolean.toString(isInternal)};
	        	}
	        	else{
	        		keys = new String[]{"Request ID", "SQL", "Transaction ID", "Session ID", "Session Host", "Session Client Type", "User Name", "Domain Name", "Internal"};
		        	values = new String[]{Long.toString(requestId), sqlText, Long.toString(txnId), Long.toString(sessionId), sessionHost, sessionClientType, sessionUserName, sessionDomainName, Boolean.toString(isInternal)};
	        	}
        	}
        	else{
	        	if(dataSourceId != -1){
	        		// Same "Ds" lookup as above, with the "SQL" entry left out because sqlText is
	        		// null.
	        		keys = new String[]{"Request ID", "Ds", "Transaction ID", "Session ID", "Session Host", "Session Client Type", "User Name", "Domain Name", "Internal"};
	        		Resource r = repoConnection.getResource(dataSourceId);
		        	String name = ((r == null) ? "(Deleted Data Service)" : r.getName());
		        	values = new String[]{Long.toString(requestId), name, Long.toString(txnId), Long.toString(sessionId), sessionHost, sessionClientType, sessionUserName, sessionDomainName, Boolean.toString(isInternal)};
	        	}
	        	else{
	        		// The smallest shape, eight keys, used when there is neither SQL text nor a
	        		// data source.
	        		keys = new String[]{"Request ID", "Transaction ID", "Session ID", "Session Host", "Session Client Type", "User Name", "Domain Name", "Internal"};
		        	values = new String[]{Long.toString(requestId), Long.toString(txnId), Long.toString(sessionId), sessionHost, sessionClientType, sessionUserName, sessionDomainName, Boolean.toString(isInternal)};
	        	}
        	}
            try {
                // Category 1 matches enableType_1; the caller's eventId is passed through
                // unchanged in the second position.
                id = eventLogger.event(20100, eventId, 1,
                    requestStartLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }
    
    /********* Logs that the Request is waiting **************/

    /**
     * Logs that request is waiting.
     */
    public static long logRequestWait(long eventId, long requestId, long txnId, long sessionId)
    {
    	long id = -1;
        // There is no isInternal parameter, so unlike the start and end methods this one logs
        // internal and non-internal requests alike once enableType_1 and the level allow.
        if ( enableAll() && enableType_1 && requestWaitLevel != 0 )
        {
        	String sessionHost = null;
        	String sessionClientType = null;
        	String sessionUserName = null;
        	String sessionDomainName = null;
            Session session = SessionManager.Provider.getInstance().getSession(sessionId);
            if (session != null) {
            	sessionHost = session.getHostName();
            	sessionClientType = Session.CLIENT_TYPES[session.getClientType()];
            	sessionUserName = session.getUserName();
            	sessionDomainName = session.getDomainName();
            }
            // Seven keys: the request, transaction and session ids plus the four session details,
            // which are null when no session was found.
            String[] keys = new String[]
                                       {
                "Request ID",
                "Transaction ID",
                "Session ID",
                "Session Host",
                "Session Client Type",
                "User Name",
                "Domain Name"
                                       };

            String[] values = new String[]
                                         {
    			Long.toString(requestId), Long.toString(txnId), Long.toString(sessionId), sessionHost, sessionClientType, sessionUserName, sessionDomainName
                                        };
            try {
                // Code 20101 with category 1 and the caller's eventId.
                id = eventLogger.event(20101, eventId, 1,
                    requestWaitLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /******************** Logs RequestEnd Event **************************/

    /**
     * Logs a Request End event.
     */
    public static long logRequestEnd(long eventId, Request request, boolean isInternal, long txnId, long sessionId)
    {
    	long id = -1;
        // Same gate as logRequestStart, including the internal-request check, but tested against
        // requestEndLevel.
        if ( enableAll() && enableType_1 && (!isInternal || enableType_1_internal) && requestEndLevel != 0 )
        {
        	String sessionHost = null;
        	String sessionClientType = null;
        	String sessionUserName = null;
        	String sessionDomainName = null;
            Session session = SessionManager.Provider.getInstance().getSession(sessionId);
            if (session != null) {
            	sessionHost = session.getHostName();
            	sessionClientType = Session.CLIENT_TYPES[session.getClientType()];
            	sessionUserName = session.getUserName();
            	sessionDomainName = session.getDomainName();
            }
            
            // Picks one of three shared key arrays: KEYS1 with timings off, KEYS2 with timings on
            // and detailed profiling off, KEYS3 with both on. Example: timings on and profiling
            // off give KEYS2, so values gets 12 slots.
            String[] keys = (!enableType_1_datasource) ? LOG_REQUEST_END_KEYS1 : (!ServerProfile.isDetailedProfilingOn() ? LOG_REQUEST_END_KEYS2 : LOG_REQUEST_END_KEYS3);
            // Sized from the chosen keys so the positional writes below fill it exactly; the first
            // eleven writes are the same in every case.
            String[] values = new String[keys.length];
            
            // i tracks the next free slot; each values[i++] must line up with the key at the same
            // index in the chosen array.
            int i = 0;
            values[i++] = Long.toString(request.getRequestId());
            values[i++] = Long.toString(txnId);
            values[i++] = Long.toString(sessionId);
            values[i++] = sessionHost;
            values[i++] = sessionClientType;
            values[i++] = sessionUserName;
            values[i++] = sessionDomainName;
            values[i++] = Boolean.toString(isInternal);
            values[i++] = Long.toString(request.getBytesIn());
            values[i++] = Long.toString(request.getBytesOut());
            // A negative count is written as "0", so -1 becomes "0" while 5 stays "5".
            int rows = request.getNumRowsAffected();
            values[i++] = (rows < 0 ? "0" : Integer.toString(rows));

            // With timings on, slot 11 gets the first-row time. The profiling check below must
            // give the same answer as the one that chose the keys, because only KEYS3 has a slot
            // 12 for the read time.
            if(enableType_1_datasource){
                // QueryPlan derives the first-row time from the request's start time and its query
                // stats, and the result is written as a plain long.
                long time = QueryPlan.getDataSourceFirstRowReadTime(request.getStartTime(), request.getQueryStats());
                values[i++] = Long.toString(time);
                if(ServerProfile.isDetailedProfilingOn()){
                	values[i++] = Long.toString(QueryPlan.getDataSourceReadTime(request.getQueryStats()));
                }
            }
            
            try {
                // Code 20102; unlike logRequestFail, a normal end fires no trigger.
                id = eventLogger.event(20102, eventId, 1,
                    requestEndLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }
    
    /******************** Log RequestCancel Event **************************/

    /**
     * Logs a Request Cancel event.
     */
    public static long logRequestCancel(long eventId, Request request, boolean isInternal, long txnId, long sessionId)
    {
        // getRequestId runs before the gate, so request must be non-null even when events are
        // turned off.
        long requestId = request.getRequestId();

        long id = -1;
        if ( enableAll() && enableType_1 && (!isInternal || enableType_1_internal) && requestCancelLevel != 0 )
        {
        	String sessionHost = null;
        	String sessionClientType = null;
        	String sessionUserName = null;
        	String sessionDomainName = null;
            Session session = SessionManager.Provider.getInstance().getSession(sessionId);
            if (session != null) {
            	sessionHost = session.getHostName();
            	sessionClientType = Session.CLIENT_TYPES[session.getClientType()];
            	sessionUserName = session.getUserName();
            	sessionDomainName = session.getDomainName();
            }
            
            // Uses the request-end key arrays, not the fail ones, so a cancel event carries no
            // "Message" entry; the selection rule is the same as in logRequestEnd.
            String[] keys = (!enableType_1_datasource) ? LOG_REQUEST_END_KEYS1 : (!ServerProfile.isDetailedProfilingOn() ? LOG_REQUEST_END_KEYS2 : LOG_REQUEST_END_KEYS3);
            String[] values = new String[keys.length];
            
            int i = 0;
            // The eleven base values follow the same order as in logRequestEnd and must keep
            // matching the chosen array.
            values[i++] = Long.toString(request.getRequestId());
            values[i++] = Long.toString(txnId);
            values[i++] = Long.toString(sessionId);
            values[i++] = sessionHost;
            values[i++] = sessionClientType;
            values[i++] = sessionUserName;
            values[i++] = sessionDomainName;
            values[i++] = Boolean.toString(isInternal);
            values[i++] = Long.toString(request.getBytesIn());
            values[i++] = Long.toString(request.getBytesOut());
            int rows = request.getNumRowsAffected();
            values[i++] = (rows < 0 ? "0" : Integer.toString(rows));

            if(enableType_1_datasource){
                long time = QueryPlan.getDataSourceFirstRowReadTime(request.getStartTime(), request.getQueryStats());
                values[i++] = Long.toString(time);
                if(ServerProfile.isDetailedProfilingOn()){
                	values[i++] = Long.toString(QueryPlan.getDataSourceReadTime(request.getQueryStats()));
                }
            }

            try {
                // Code 20104 with category 1; like a normal end, a cancel fires no trigger.
                id = eventLogger.event(20104, eventId, 1,
                    requestCancelLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /******************** Log RequestFail Event **************************/

    /**
     * Logs a Request Fail event.
     */
    public static long logRequestFail(long eventId, Request request, boolean isInternal, Throwable t, long txnId, long sessionId)
    {
        // As in logRequestCancel, getRequestId runs before the gate, so request must be non-null
        // whatever the settings.
        long requestId = request.getRequestId();

        long id = -1;
        if ( enableAll() && enableType_1 && (!isInternal || enableType_1_internal) && requestFailLevel != 0 )
        {
        	String sessionHost = null;
        	String sessionClientType = null;
        	String sessionUserName = null;
        	String sessionDomainName = null;
            Session session = SessionManager.Provider.getInstance().getSession(sessionId);
            if (session != null) {
            	sessionHost = session.getHostName();
            	sessionClientType = Session.CLIENT_TYPES[session.getClientType()];
            	sessionUserName = session.getUserName();
            	sessionDomainName = session.getDomainName();
            }
            // A null throwable and a null message both become "N/A", so the Message slot is never
            // null. Example: an exception built with no message logs "N/A".
            String message = ((t != null && t.getMessage() != null) ? t.getMessage() : "N/A");
            // Chooses among KEYS4, KEYS5 and KEYS6 by the same rule logRequestEnd uses for KEYS1
            // to KEYS3; each of the three has "Message" at index 1.
            String[] keys = (!enableType_1_datasource) ? LOG_REQUEST_END_KEYS4 : (!ServerProfile.isDetailedProfilingOn() ? LOG_REQUEST_END_KEYS5 : LOG_REQUEST_END_KEYS6);
            String[] values = new String[keys.length];
            
            int i = 0;
            values[i++] = Long.toString(request.getRequestId());
            // The message goes second to match "Message" at index 1, and every later value sits
            // one slot further on than in logRequestEnd.
            values[i++] = message;
            values[i++] = Long.toString(txnId);
            values[i++] = Long.toString(sessionId);
            values[i++] = sessionHost;
            values[i++] = sessionClientType;
            values[i++] = sessionUserName;
            values[i++] = sessionDomainName;
            values[i++] = Boolean.toString(isInternal);
            values[i++] = Long.toString(request.getBytesIn());
            values[i++] = Long.toString(request.getBytesOut());
            int rows = request.getNumRowsAffected();
            values[i++] = (rows < 0 ? "0" : Integer.toString(rows));

            // Slot 12 gets the first-row time and, with detailed profiling on, slot 13 the read
            // time, filling all fourteen entries of KEYS6.
            if(enableType_1_datasource){
                long time = QueryPlan.getDataSourceFirstRowReadTime(request.getStartTime(), request.getQueryStats());
                values[i++] = Long.toString(time);
                if(ServerProfile.isDetailedProfilingOn()){
                	values[i++] = Long.toString(QueryPlan.getDataSourceReadTime(request.getQueryStats()));
                }
            }

            // The try covers only logging: the RequestFailure trigger below runs with the same
            // keys and values even when event throws, as long as the gate passed.
            try {
                id = eventLogger.event(20103, eventId, 1,
                    requestFailLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            /**
             * Handle RequestFailure
             */
            SystemEventCondition.generateEvents("RequestFailure", keys, values);
            return id;
        }
        return id;
    }

    /********* Log RequestInactive Event **************/

    public static long logRequestInactive(long eventId, long requestId, boolean isInternal, long txnId, long sessionId, int minutes, String sql)
    {
    	// Returns the event id or -1. The gate has no per-event level, so only the global switch,
    	// enableType_1 and, for internal requests, enableType_1_internal can turn it off.
    	long id = -1;
        if ( enableAll() && enableType_1 && (!isInternal || enableType_1_internal) )
        {
        	// Five keys; minutes is written with Integer.toString and the SQL text is passed as
        	// given, null included.
        	String[] keys = new String[]
                     {
            			"Request ID",
            			"Transaction ID",
            			"Session ID",
            			"Inactive Minutes",
        				"SQL"
                      };
            String[] values = new String[]
               		   {
               			Long.toString(requestId),
               			Long.toString(txnId),
               			Long.toString(sessionId),
               			Integer.toString(minutes),
        				sql
               		   };

            try {
                // A fixed 15 takes the level position instead of a configured field; the call uses
                // the seven-argument form with -1974 and category 1.
                id = eventLogger.event(20109, eventId,
                	-1974, 1, 15, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }

            // The RequestInactive trigger runs after the logging attempt whether or not it threw,
            // and receives the same five keys and values.
            SystemEventCondition.generateEvents("RequestInactive", keys, values);

            return id;
        }
        return id;
    }

    /********* Log RequestRunForTooLong Event **************/

    public static long logRequestRunForTooLong(long eventId, long requestId, boolean isInternal, long txnId, long sessionId, int minutes, String sql)
    {
    	long id = -1;
        // Same flag-only gate as logRequestInactive: no level field exists for this event, so it
        // cannot be turned off on its own.
        if ( enableAll() && enableType_1 && (!isInternal || enableType_1_internal) )
        {
        	// Same shape as the inactive event, with "Run Minutes" in place of "Inactive Minutes"
        	// as the fourth key.
        	String[] keys = new String[]
                     {
            			"Request ID",
            			"Transaction ID",
            			"Session ID",
            			"Run Minutes",
        				"SQL"
                      };
            String[] values = new String[]
               		   {
               			Long.toString(requestId),
               			Long.toString(txnId),
        				Long.toString(sessionId),
               			Integer.toString(minutes),
        				sql
               		   };

            try {
                // Code 20110 with the same fixed 15 level and -1974 argument as the inactive
                // event.
                id = eventLogger.event(20110, eventId,
                	-1974, 1, 15, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }

            // RequestRunForTooLong triggers receive the five keys and values and run even when the
            // logging call threw.
            SystemEventCondition.generateEvents("RequestRunForTooLong", keys, values);

            return id;
        }
        return id;
    }
    
    /******************** Logs WaitQueueThresholdPass Event **************************/

    /**
     * Logs a Request Wait Queue Threshold Pass event.
     */
    public static long logWaitQueueThresholdPass(long eventId, long requestId, long txnId, long sessionId)
    {
        long id = -1;
        // No isInternal check: queue threshold events are logged for any request once enableType_1
        // and the level allow.
        if ( enableAll() && enableType_1 && waitQueueThresholdPassLevel != 0 )
        {
            // Three id fields only; unlike logRequestWait, no session details are looked up.
            String[] keys = new String[]
                     {
                        "Request ID",
                        "Transaction ID",
                        "Session ID"
                      };
            String[] values = new String[]
               		   {
                        Long.toString(requestId),
        				Long.toString(txnId),
        				Long.toString(sessionId)
                       };

            try {
                // Code 20105 with category 1 and the caller's eventId.
                id = eventLogger.event(20105, eventId, 1,
                    waitQueueThresholdPassLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /******************** Log WaitQueueThresholdReset Event **************************/

    /**
     * Logs a Request Wait Queue Threshold Reset event.
     */
    public static long logWaitQueueThresholdReset(long eventId, long requestId, long txnId, long sessionId)
    {
        long id = -1;
        // Pairs with the threshold pass event but has its own level, so the two can be turned on
        // separately.
        if ( enableAll() && enableType_1 && waitQueueThresholdResetLevel != 0 )
        {
            String[] keys = new String[]
                                       {
                "Request ID",
                "Transaction ID",
                "Session ID"
                                       };

            String[] values = new String[]
                                         {
                Long.toString(requestId),
                Long.toString(txnId),
                Long.toString(sessionId)
                                         };

            try {
                // Code 20106; payload identical to the pass event apart from this code.
                id = eventLogger.event(20106, eventId, 1,
                    waitQueueThresholdResetLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /******************** Logs the success of a prepared statement **********************************/
    /**
     * Logs a Prepared Statement Success.
     */
    public static long logPreparedStatementSuccess(long eventId, long txnId, String sqlText, long sessionId)
    {
    	long id = -1;
        // Prepared statement events are gated by enableType_1 with no isInternal test.
        if ( enableAll() && enableType_1 && preparedStatementSuccessLevel != 0 )
        {
        	String[] keys;
        	String[] values;
        	// The "SQL" entry is dropped entirely when sqlText is null, so the arrays have three
        	// entries or two.
        	if( sqlText != null){
        		keys = new String[]{"Transaction ID", "SQL", "Session ID"};
        		values = new String[]{Long.toString(txnId), sqlText, Long.toString(sessionId)};
        	}
        	else{
        		keys = new String[]{"Transaction ID", "Session ID"};
        		values = new String[]{Long.toString(txnId), Long.toString(sessionId)};
        	}
        	
            try {
                // Code 20107 with category 1; the success event fires no trigger.
                id = eventLogger.event(20107, eventId, 1,
                    preparedStatementSuccessLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /******************** Logs the failure of a prepared statement **********************************/
    /**
     * Logs a Prepared Statement Failure.
     */
    public static long logPreparedStatementFail(long eventId, long txnId, String sqlText, Throwable t, long sessionId)
    {
    	long id = -1;
        // Gated by preparedStatementFailLevel alone within the request category; like the success
        // method, no isInternal test.
        if ( enableAll() && enableType_1 && preparedStatementFailLevel != 0 )
        {
            // A null throwable gives "N/A", but a throwable whose getMessage returns null leaves
            // message null, and that case drops the "Exception" entry below.
            String message;
            if (t == null)
                message = "N/A";
            else
                message = t.getMessage();
            
        	String[] keys;
        	String[] values;
            // Unlike the success method, the "SQL" entry is always present and its value may be
            // null. Example: an exception with message "syntax error" gives four keys; one with a
            // null message gives three.
            if (message != null)
            {
            	keys = new String[]{"Transaction ID", "SQL", "Exception", "Session ID"};
            	values = new String[]{Long.toString(txnId), sqlText, message, Long.toString(sessionId)};
            }
            else
            {
            	keys = new String[]{"Transaction ID", "SQL", "Session ID"};
            	values = new String[]{Long.toString(txnId), sqlText, Long.toString(sessionId)};
            }
            try {
                // Code 20108 with category 1 and the caller's eventId.
                id = eventLogger.event(20108, eventId, 1,
                    preparedStatementFailLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /********* Log TransactionStart Event **************/

    /**
     * Logs a transaction start event.
     */
    public static long logTransactionStart(long txnId, long sessionId)
    {
    	long id = -1;
        // There is no eventId parameter, so -1L is passed in that position; category 2 matches
        // enableType_2.
        if ( enableAll() && enableType_2 && transactionStartLevel != 0 )
        {
        	String[] keys = new String[]{"Transaction ID", "Session ID"};
        	String[] values = new String[]{Long.toString(txnId), Long.toString(sessionId)};
            try {
                // The two ids are the whole payload, written with Long.toString.
                id = eventLogger.event(20200, -1L,
                	2, transactionStartLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /********* Log TransactionCommit Event **************/

    /**
     * Logs a transaction commit event.
     */
    public static long logTransactionCommit(long eventId, long txnId, long sessionId)
    {
    	long id = -1;
        // Same two-field payload as the start event, but with the caller's eventId and
        // transactionCommitLevel.
        if ( enableAll() && enableType_2 && transactionCommitLevel != 0 )
        {
            String[] keys = new String[]{"Transaction ID", "Session ID"};
            String[] values = new String[]{Long.toString(txnId), Long.toString(sessionId)};
            try {
                // Code 20201 with category 2.
                id = eventLogger.event(20201, eventId,
                	2, transactionCommitLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        // Returns the literal -1, the same value id holds on this path.
        return -1;
    }

    /********* Log TransactionFail Event **************/

    /**
     * Logs a transaction failure event.
     */
    public static long logTransactionFail(long eventId, long txnId, String message, Throwable t, long sessionId)
    {
    	long id = -1;
        // Gated by transactionFailLevel; message is passed through as given and may be null.
        if ( enableAll() && enableType_2 && transactionFailLevel != 0 )
        {
            // Four keys, including a full stack trace text from getStackTrace, which is empty when
            // t is null.
            String[] keys = new String[]{"Transaction ID", "Message", "Stack Trace", "Session ID"};
            String[] values = new String[]{Long.toString(txnId), message, getStackTrace(t), Long.toString(sessionId)};
            // The try covers only logging; the TransactionFailure trigger below runs afterwards
            // with the same four values, stack trace included.
            try {
                id = eventLogger.event(20202, eventId,
                    2, transactionFailLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }

            /**
             * Handle TransactionFailure
             */
            SystemEventCondition.generateEvents("TransactionFailure", keys, values);

            return id;
        }
        return id;
    }

    /********* Log TransactionRollback Event **************/

    /**
     * Logs a rollback event.
     */
    public static long logTransactionRollBack(long eventId, long txnId, long sessionId)
    {
    	long id = -1;
        // Same two-field payload as commit, checked against transactionRollbackLevel.
        if ( enableAll() && enableType_2 && transactionRollbackLevel != 0 )
        {
            String[] keys = new String[]{"Transaction ID", "Session ID"};
            String[] values = new String[]{Long.toString(txnId), Long.toString(sessionId)};
            try {
                // Code 20203 with category 2 and the caller's eventId.
                id = eventLogger.event(20203, eventId,
                    2, transactionRollbackLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /********* Log TransactionCompensate Event **************/

    /**
     * Logs a Compensate event.
     */
    public static long logTransactionCompensate(long eventId, long txnId, String message, long sessionId)
    {
    	long id = -1;
        // Gated by transactionCompensateLevel; message goes into the payload as given.
        if ( enableAll() && enableType_2 && transactionCompensateLevel != 0 )
        {
            // Three keys with "Message" between the two ids; the order must match the values line.
            String[] keys = new String[]{"Transaction ID", "Message", "Session ID"};
            String[] values = new String[]{Long.toString(txnId), message, Long.toString(sessionId)};
            try {
                id = eventLogger.event(20204, eventId,
                    2, transactionCompensateLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /********* Log CacheEnabled Event **************/

    /**
     * Logs a cache enabled event.
     */
    public static long logCacheEnabled(String rsrcName)
    {
    	long id = -1;
        // Cache events check enableType_3 and pass category 3; this one has only the resource name
        // as payload.
        if ( enableAll() && enableType_3 && cacheEnableLevel != 0 )
        {
            String[] keys = new String[]{"Name"};
            String[] values = new String[]{rsrcName};
            
            try {
                // No eventId parameter, so -1L is passed; code 20300.
                id = eventLogger.event(20300, -1L,
                	3, cacheEnableLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }

            return id;
        }
        return id;
    }

    /********* Log CacheDisabled Event **************/

    /**
     * Logs a cache disabled event.
     */
    public static long logCacheDisabled(String rsrcName)
    {
    	long id = -1;
        // Same single "Name" payload as the enable event, checked against cacheDisableLevel.
        if ( enableAll() && enableType_3 && cacheDisableLevel != 0 )
        {
            String[] keys = new String[]{"Name"};
            String[] values = new String[]{rsrcName};

            try {
                id = eventLogger.event(20301, -1L,
                	3, cacheDisableLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /********* Log CacheClear Event **************/

    /**
     * Logs a cache clear event.
     */
    public static long logCacheClear(String rsrcName, String params)
    {
    	long id = -1;
        // Clear, refresh start, refresh end and refresh fail all carry "Name" and "Params" and
        // turn a null params into "".
        if ( enableAll() && enableType_3 && cacheClearLevel != 0 )
        {
            // Replacing null with "" keeps the Params value non-null; rsrcName is not checked and
            // may still be null.
            if (params == null)
                params = "";

            String[] keys = new String[]{"Name","Params"};
            String[] values = new String[]{rsrcName, params};
            
            try {
                // Code 20302 with category 3 and -1L in the eventId position.
                id = eventLogger.event(20302, -1L,
                	3, cacheClearLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /********* Log CacheRefreshStart Event **************/

    /**
     * Logs a cache refresh start event.
     */
    public static long logCacheRefreshStart(String rsrcName, String params)
    {
    	long id = -1;
        // Refresh start takes no eventId and passes -1L; the end and fail methods take the
        // caller's eventId.
        if ( enableAll() && enableType_3 && cacheRefreshStartLevel != 0 )
        {
            if (params == null)
                params = "";

            String[] keys = new String[]{"Name","Params"};
            String[] values = new String[]{rsrcName, params};
            
            try {
                // Code 20303; the start of a refresh fires no trigger, only its end or failure
                // does.
                id = eventLogger.event(20303, -1L,
                	3, cacheRefreshStartLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /********* Log CacheRefreshEnd Event **************/

    /**
     * Logs a cache refresh end event.
     */
    public static long logCacheRefreshEnd(long eventId, String rsrcName, String params)
    {
    	long id = -1;
        // Gated by cacheRefreshEndLevel; with that level at 0 the CacheRefreshSuccess trigger does
        // not run either.
        if ( enableAll() && enableType_3 && cacheRefreshEndLevel != 0 )
        {
            if (params == null)
                params = "";

            String[] keys = new String[]{"Name","Params"};
            String[] values = new String[]{rsrcName, params};
            
            // The try covers only logging; CacheRefreshSuccess triggers receive the same "Name"
            // and "Params" pair even if event throws.
            try {
                id = eventLogger.event(20304, eventId,
                    3, cacheRefreshEndLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }

            /**
             * Handle CacheRefreshSuccess
             */
            SystemEventCondition.generateEvents("CacheRefreshSuccess", keys, values);
            return id;
        }
        return id;
    }


    /********* Log CacheRefreshFail Event **************/

    /**
     * Logs a cache refresh fail event.
     */
    public static long logCacheRefreshFailed(long eventId, String rsrcName, String params, Throwable thr)
    {
    	long id = -1;
        // Gated by cacheRefreshFailLevel, which also controls the CacheRefreshFailure trigger
        // below.
        if ( enableAll() && enableType_3 && cacheRefreshFailLevel != 0 )
        {
            if (params == null)
                params = "";

            // getMessage is called on thr directly, so thr must be non-null once the gate passes.
            String message = thr.getMessage();

            String[] keys;
            String[] values;
            // A null message drops the "Message" entry, so the payload has three keys or two.
            // Example: a failure with message "timeout" logs Name, Params and Message.
            if( message != null ){
            	keys = new String[]{ "Name", "Params", "Message" };
            	values = new String[]{ rsrcName, params, message };
            }
            else{
            	keys = new String[]{ "Name", "Params" };
            	values = new String[]{ rsrcName, params };
            }
            
            // The CacheRefreshFailure trigger below runs after this try with whichever two- or
            // three-key shape was built.
            try {
                id = eventLogger.event(20305, eventId,
                    3, cacheRefreshFailLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }

            /**
             * Handle CacheRefreshFailure
             */
            SystemEventCondition.generateEvents("CacheRefreshFailure", keys, values);
            return id;
        }
        return id;
    }

    /********* Log Trigger Start Event **************/

    /**
     * Logs a trigger start event.
     */
    public static long logTriggerStart(long eventId, String name, String type, String action)
    {
    	long id = -1;
    	// Trigger events check enableType_4 and pass category 4; name, type and action are passed
    	// as given, nulls included.
    	if ( enableAll() && enableType_4 && triggerStartLevel != 0 )
        {
            String[] keys = new String[]{"Name", "Type", "Action"};
            String[] values = new String[]{name, type, action};
            try {
                // Code 20400 with the caller's eventId.
                id = eventLogger.event(20400, eventId,
                    4, triggerStartLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /********* Log TriggerEnd Event **************/

    /**
     * Logs a trigger ended event.
     */
    public static long logTriggerEnd(long eventId, String name, String type, String action)
    {
    	long id = -1;
        // Same three-field payload as the start event, checked against triggerEndLevel.
        if ( enableAll() && enableType_4 && triggerEndLevel != 0 )
        {

            String[] keys = new String[]{"Name", "Type", "Action"};
            String[] values = new String[]{name, type, action};
            try {
                // Code 20401 with category 4.
                id = eventLogger.event(20401, eventId,
                    4, triggerEndLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;

        }

        return id;
    }

    /********* Log TriggerFail Event **************/

    /**
     * Logs a trigger failure event.
     */
    public static long logTriggerFail(long eventId, String name, String type, String action, Throwable t)
    {
    	long id = -1;
        // Gated by triggerFailLevel; this method logs only and generates no system event itself.
        if ( enableAll() && enableType_4 && triggerFailLevel != 0 )
        {
            String message;
            // A null throwable gives "N/A"; a throwable with a null message leaves message null,
            // which drops the "Message" entry below.
            if (t == null)
                message = "N/A";
            else
                message = t.getMessage();

            String[] keys;
            String[] values;
            // With a message the payload has four keys, otherwise three.
            if (message != null)
            {
            	keys = new String[]{"Name", "Type", "Action", "Message"};
            	values = new String[]{name, type, action, message};
            }
            else
            {
            	keys = new String[]{"Name", "Type", "Action"};
            	values = new String[]{name, type, action};
            }
            try {
                // Code 20402 with category 4 and the caller's eventId.
                id = eventLogger.event(20402, eventId,
                    4, triggerFailLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }

        return id;
    }

    /******************** Log DataSourceOn Event **************************/

    /**
     * Logs a DataSourceOn event.
     */
    public static long logDataSourceOnEvent(String dsName, String dsType)
    {
    	long id = -1;
        // Data source events check enableType_5 and pass category 5.
        if ( enableAll() && enableType_5 && dataSourceOnLevel != 0 )
        {
            // The trailing comma in an array initializer is legal Java and adds no element, so
            // both arrays have two entries.
            String[] keys = new String[]
                                       {
                "Name",
                "Type",
                                       };
            String[] values = new String[]
                                         {
                dsName,
                dsType,
                                         };
            try {
                // On, off, up and down use the seven-argument form with -1974; modify,
                // introspection and test events use the six-argument form.
                id = eventLogger.event(20500, -1L,
                		-1974, 5,
                		dataSourceOnLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }
    /******************** Log DataSourceOff Event **************************/

    /**
     * Logs a DataSourceOff event.
     */
    public static long logDataSourceOffEvent(String dsName, String dsType)
    {
    	long id = -1;
        // Same two-field payload as the on event, checked against dataSourceOffLevel.
        if ( enableAll() && enableType_5 && dataSourceOffLevel != 0 )
        {
            String[] keys = new String[]
                                       {
                "Name",
                "Type",
                                       };
            String[] values = new String[]
                                         {
                dsName,
                dsType
                                         };
            try {
                id = eventLogger.event(20501, -1L,
                    -1974, 5,
                    dataSourceOffLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }
    
    
    /******************** Log DataSourceUp Event **************************/

    /**
     * Logs a DataSourceUp event.
     */
    public static long logDataSourceUpEvent(String dsName, String dsType)
    {
    	long id = -1;
        // Gated by dataSourceUpLevel, which also decides whether the DataSourceUp trigger runs.
        if ( enableAll() && enableType_5 && dataSourceUpLevel != 0 )
        {
            String[] keys = new String[]
                                       {
                "Name",
                "Type",
                                       };
            String[] values = new String[]
                                         {
                dsName,
                dsType
                                         };
            
            // The try covers only logging; the DataSourceUp trigger afterwards receives the "Name"
            // and "Type" pair even if event throws.
            try {
                id = eventLogger.event(20502, -1L,
                		-1974, 5,
                		dataSourceUpLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            
            /**
             * Handle DataSourceUp
             */
            SystemEventCondition.generateEvents("DataSourceUp", keys, values);
            return id;
        }
        return id;
    }
    
    
    /******************** Log DataSourceDown Event **************************/

    /**
     * Logs a DataSourceDown event.
     */
    public static long logDataSourceDownEvent(String dsName, String dsType)
    {
    	long id = -1;
        // Mirrors logDataSourceUpEvent with dataSourceDownLevel and the DataSourceDown trigger.
        if ( enableAll() && enableType_5 && dataSourceDownLevel != 0 )
        {
            String[] keys = new String[]
            		{
            	"Name",
            	"Type",
            		};
            String[] values = new String[]
            		{
            	dsName,
            	dsType
            		};
            
            // Code 20503; the DataSourceDown trigger below runs whether or not this call throws.
            try {
                id = eventLogger.event(20503, -1L,
                		-1974, 5,
                		dataSourceDownLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            
            /**
             * Handle DataSourceDown
             */
            SystemEventCondition.generateEvents("DataSourceDown", keys, values);
            return id;
        }
        return id;
    }

    /******************** Log DataSourceModify Event **************************/

   /**
    * Logs a DataSourceModify event.
    */
   public static long logDataSourceModifyEvent(String dsName, String dsType)
   {
	   long id = -1;
    // Modify uses the six-argument form, unlike on, off, up and down, and fires no trigger.
    if ( enableAll() && enableType_5 && dataSourceModifyLevel != 0 )
    {
         String[] keys = new String[]
                                    {
             "Name",
             "Type",
                                    };
         String[] values = new String[]
                                      {
             dsName,
             dsType
                                      };
         try {
             // Code 20504 with category 5 and -1L in the eventId position.
             id = eventLogger.event(20504, -1L,
                 5, dataSourceModifyLevel, keys, values);
         } catch (Exception e) {
             logger.log(e);
         }
         return id;
    }
    return id;
   }
   
   /******************** Log DataSourceIntrospectStart Event **************************/

   /**
    * Logs a DataSourceIntrospectStart event.
    */
   public static long logDataSourceIntrospectStartEvent(String dsName, String dsType)
   {
	   long id = -1;
    // Introspection start takes no eventId; the success, cancel and fail methods take the caller's
    // eventId.
    if ( enableAll() && enableType_5 && dataSourceIntrospectStartLevel != 0 )
    {
         String[] keys = new String[]
                                    {
             "Name",
             "Type",
                                    };
         String[] values = new String[]
                                      {
             dsName,
             dsType
                                      };
         try {
             id = eventLogger.event(20505, -1L,
                 5, dataSourceIntrospectStartLevel, keys, values);
         } catch (Exception e) {
             logger.log(e);
         }
         return id;
    }
    // Returns the literal -1L, the same value id holds on this path.
    return -1L;
   }
   
   /******************** Log DataSourceIntrospectEnd Event **************************/

   /**
    * Logs a DataSourceIntrospectEnd event.
    */
   public static long logDataSourceIntrospectSuccessEvent(long eventId, String dsName, String dsType, String report)
   {
	   long id = -1;
    // Gated by dataSourceIntrospectEndLevel, read from the introspectEnd key, although the method
    // is named for success.
    if ( enableAll() && enableType_5 && dataSourceIntrospectEndLevel != 0 )
    {
         // Three keys; the report text is passed as given and may be null.
         String[] keys = new String[]
                                    {
             "Name",
             "Type",
             "Report",
                                    };
         String[] values = new String[]
                                      {
             dsName,
             dsType,
             report
                                      };
         try {
             // Code 20506 with category 5 and the caller's eventId.
             id = eventLogger.event(20506, eventId,
                 5, dataSourceIntrospectEndLevel, keys, values);
         } catch (Exception e) {
             logger.log(e);
         }
         return id;
    }
    return id;
   }
   
   /******************** Log DataSourceIntrospectCancel Event **************************/

   /**
    * Logs a DataSourceIntrospectCancel event.
    */
   public static long logDataSourceIntrospectCancelEvent(long eventId, String dsName, String dsType)
   {
	   long id = -1;
    // Same two-field payload as the start event, checked against dataSourceIntrospectCancelLevel.
    if ( enableAll() && enableType_5 && dataSourceIntrospectCancelLevel != 0 )
    {
         String[] keys = new String[]
                                    {
             "Name",
             "Type",
                                    };
         String[] values = new String[]
                                      {
             dsName,
             dsType
                                      };
         try {
             id = eventLogger.event(20507, eventId,
                 5, dataSourceIntrospectCancelLevel, keys, values);
         } catch (Exception e) {
             logger.log(e);
         }
         return id;
    }
    return id;
   }
   
   /******************** Log DataSourceIntrospectFail Event **************************/

   /**
    * Logs a DataSourceIntrospectFail event.
    */
   public static long logDataSourceIntrospectFailEvent(long eventId, String dsName, String dsType, Exception ex)
   {
	   long id = -1;
    // Gated by dataSourceIntrospectFailLevel; the exception is required once the gate passes.
    if ( enableAll() && enableType_5 && dataSourceIntrospectFailLevel != 0 )
    {
         String[] keys = new String[]
                                    {
             "Name",
             "Type",
             "Message"
                                    };
         // ex.toString() is called directly, so ex must be non-null; its text includes the class
         // name as well as the message, unlike the getMessage values other fail events log.
         String[] values = new String[]
                                      {
             dsName,
             dsType,
             ex.toString()
                                      };
         try {
             id = eventLogger.event(20508, eventId,
                 5, dataSourceIntrospectFailLevel, keys, values);
         } catch (Exception e) {
             logger.log(e);
         }
         return id;
    }
    return id;
   }
   
   /******************** Log DataSourceTest Event **************************/

   /**
    * Logs a DataSourceTestStart event.
    */
   public static long logDataSourceTestStart(String dsName, String dsType)
   {
	   long id = -1;
    // Test events follow the introspection pattern: start passes -1L, success and fail pass the
    // caller's eventId.
    if ( enableAll() && enableType_5 && dataSourceTestStartLevel != 0 )
    {
         String[] keys = new String[]
                                    {
             "Name",
             "Type",
                                    };
         String[] values = new String[]
                                      {
             dsName,
             dsType,
                                      };
         try {
             // Code 20509 with category 5; the six-argument form.
             id = eventLogger.event(20509, -1L,
                 5, dataSourceTestStartLevel, keys, values);
         } catch (Exception e) {
             logger.log(e);
         }
         return id;
    }
    return id;
   }

   /**
    * Logs a DataSourceTestSuccess event.
    */
   public static long logDataSourceTestSuccess(long eventId, String dsName, String dsType)
   {
	   long id = -1;
    // Same "Name" and "Type" payload as the test start event, checked against
    // dataSourceTestSuccessLevel.
    if ( enableAll() && enableType_5 && dataSourceTestSuccessLevel != 0 )
    {
         String[] keys = new String[]
                                    {
             "Name",
             "Type",
                                    };
         String[] values = new String[]
                                      {
             dsName,
             dsType,
                                      };
         try {
             id = eventLogger.event(20510, eventId,
                 5, dataSourceTestSuccessLevel, keys, values);
         } catch (Exception e) {
             logger.log(e);
         }
         return id;
    }
    return id;
   }

   /**
    * Logs a DataSourceTestFail event.
    */
   public static long logDataSourceTestFail(long eventId, String dsName, String dsType)
   {
	   long id = -1;
    // Gated by dataSourceTestFailLevel; there is no throwable parameter.
    if ( enableAll() && enableType_5 && dataSourceTestFailLevel != 0 )
    {
         // With no throwable to report, the failure event carries only the name and type.
         String[] keys = new String[]
                                    {
             "Name",
             "Type",
                                    };
         String[] values = new String[]
                                      {
             dsName,
             dsType,
                                      };
         try {
             id = eventLogger.event(20511, eventId,
                 5, dataSourceTestFailLevel, keys, values);
         } catch (Exception e) {
             logger.log(e);
         }
         return id;
    }
    return id;
   }
   
   /******************** Log ConnPoolExhausted Event **************************/

  /**
   * Logs a ConnPoolExhausted event.
   */
  public static long logPoolExhaustedEvent(Object poolID)
  {
	  long id = -1;
   // Pool events take any object as poolID and log only its text under the single key "ID".
   if ( enableAll() && enableType_5 && connPoolExhaustedLevel != 0 )
   {
        String[] keys = new String[]
                                   {
        	"ID"
                                   };
        // poolID.toString() is called directly, so poolID must be non-null once the gate passes.
        String[] values = new String[]
                                     {
        	poolID.toString()
                                     };
        try {
            // Code 20518 with category 5 and -1L in the eventId position.
            id = eventLogger.event(20518, -1L,
                5, connPoolExhaustedLevel, keys, values);
        } catch (Exception e) {
            logger.log(e);
        }
        return id;
   }
   return id;
  }
   
   /******************** Log ConnPoolSizeIncrease Event **************************/

   /**
    * Logs a poolSizeIncrease event.
    */
   public static long logPoolIncreaseEvent(Object poolID)
   {
	   long id = -1;
    // Gated by connPoolSizeIncreaseLevel; same single "ID" payload as the other pool events.
    if ( enableAll() && enableType_5 && connPoolSizeIncreaseLevel != 0 )
    {
         String[] keys = new String[]
                                    {
             "ID"
                                    };
         String[] values = new String[]
                                      {
             poolID.toString()
                                      };
         try {
             id = eventLogger.event(20512, -1L,
                 5, connPoolSizeIncreaseLevel, keys, values);
         } catch (Exception e) {
             logger.log(e);
         }
         return id;
    }
    return id;
   }
   
   /******************** Log ConnPoolSizeDecrease Event **************************/

   /**
    * Logs a poolSizeDecrease event.
    */
   public static long logPoolDecreaseEvent(Object poolID)
   {
	   long id = -1;
    // Gated by connPoolSizeDecreaseLevel; poolID must be non-null when the gate passes.
    if ( enableAll() && enableType_5 && connPoolSizeDecreaseLevel != 0 )
    {
         String[] keys = new String[]
                                    {
             "ID"
                                    };
         String[] values = new String[]
                                      {
             poolID.toString()
                                      };
         try {
             id = eventLogger.event(20513, -1L,
                 5, connPoolSizeDecreaseLevel, keys, values);
         } catch (Exception e) {
             logger.log(e);
         }
         return id;
    }
    return id;
   }
   
   /******************** Log ConnectionCheckOut Event **************************/

   /**
    * Logs a CheckOut event.
    */
   public static long logConnectionOutEvent(Object poolID)
   {
	   long id = -1;
    // Gated by connCheckOutLevel; every check-out that reaches this method with the level on
    // produces one event.
    if ( enableAll() && enableType_5 && connCheckOutLevel != 0 )
    {
         String[] keys = new String[]
                                    {
             "ID"
                                    };
         String[] values = new String[]
                                      {
             poolID.toString()
                                      };
         try {
             id = eventLogger.event(20514, -1L,
                 5, connCheckOutLevel, keys, values);
         } catch (Exception e) {
             logger.log(e);
         }
         return id;
    }
    return id;
   }
   
   /******************** Log ConnectionCheckIn Event **************************/

   /**
    * Logs a CheckIn event.
    */
   public static long logConnectionInEvent(Object poolID)
   {
	   long id = -1;
    // Gated by connCheckInLevel; same payload and category as the check-out event.
    if ( enableAll() && enableType_5 && connCheckInLevel != 0 )
    {
         String[] keys = new String[]
                                    {
             "ID"
                                    };
         String[] values = new String[]
                                      {
           poolID.toString()
                                      };
         try {
             id = eventLogger.event(20515, -1L,
                 5, connCheckInLevel, keys, values);
         } catch (Exception e) {
             logger.log(e);
         }
         return id;
    }
    // Returns the literal -1, the same value id holds on this path.
    return -1;
   }
   
   /******************** Log ConnectionInvalid Event **************************/

   /**
    * Logs a Invalid event.
    */
   public static long logConnectionInvalidEvent(Object poolID)
   {
	   long id = -1;
    // Gated by connInvalidLevel; poolID must be non-null when the gate passes.
    if ( enableAll() && enableType_5 && connInvalidLevel != 0 )
    {
         String[] keys = new String[]
                                    {
             "ID"
                                    };
         String[] values = new String[]
                                      {
           poolID.toString()
                                      };
         try {
             id = eventLogger.event(20516, -1L,
                 5, connInvalidLevel, keys, values);
         } catch (Exception e) {
             logger.log(e);
         }
         return id;
    }
    return id;
   }
   
   /**
    * Logs a connection failure for the pool named by poolID's text, gated by connFailLevel, and
    * returns the id or -1; poolID must be non-null when the gate passes.
    */
   public static long logConnectionFailedEvent(Object poolID)
   {
	   long id = -1;
	   if ( enableAll() && enableType_5 && connFailLevel != 0 )
	   {
		   String[] keys = new String[]
		                              {
				   								"ID"
		   									};
		   String[] values = new String[]
		                                {
				   							poolID.toString()
				   							};
		   try {
			   id = eventLogger.event(20517, -1L,
					   5, connFailLevel, keys, values);
		   } catch (Exception e) {
			   logger.log(e);
		   }
		   return id;
	   }
	   return id;
   }
   
   /******************** Log Statistics Processing Start Event **************************/
   
   public static long logStatisticsStartEvent( long eventId, String datasourcePath ){
       long id = -1;
       // Data source statistics events check enableType_5 and use the dataSources statistics
       // levels, separate from the resource statistics methods.
       if ( enableAll() && enableType_5 && statisticsDSProcessingStartLevel != 0 )
       {
            String[] keys = new String[]
                                       {
                "Data Source Path"
                                       };
            String[] values = new String[]
                                         {
                datasourcePath
                                         };
            try {
                // Seven-argument form with -1974, category 5 and the caller's eventId.
                id = eventLogger.event(20519, eventId,
                	-1974, 5, statisticsDSProcessingStartLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
       }
       return id;
   }
   
   /******************** Log Statistics Processing Complete Event **************************/
   
   public static long logStatisticsCompleteEvent( long eventId, String datasourcePath ){
       long id = -1;
       // Same single "Data Source Path" payload as the start event, checked against
       // statisticsDSProcessingCompleteLevel.
       if ( enableAll() && enableType_5 && statisticsDSProcessingCompleteLevel != 0 )
       {
            String[] keys = new String[]
                                       {
                "Data Source Path"
                                       };
            String[] values = new String[]
                                         {
                datasourcePath
                                         };
            try {
                id = eventLogger.event(20520, eventId,
                	-1974, 5, statisticsDSProcessingCompleteLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
       }
       return id;
   }
   
   /******************** Log Statistics Processing Complete Fail Event **************************/
   
   public static long logStatisticsCompleteFailEvent( long eventId, String datasourcePath, String errMsg ){
       long id = -1;
       // Gated by statisticsDSProcessingFailedLevel, which also controls the
       // StatisticsGatheringFailure trigger.
       if ( enableAll() && enableType_5 && statisticsDSProcessingFailedLevel != 0 )
       {
            String[] keys = new String[]
                                       {
                "Data Source Path", "Error Message"
                                       };
            String[] values = new String[]
                                         {
                datasourcePath, errMsg
                                         };
            // The try covers only logging; StatisticsGatheringFailure triggers receive the path
            // and error message even when event throws.
            try {
                id = eventLogger.event(20522, eventId,
                	-1974, 5, statisticsDSProcessingFailedLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }

            /**
             * Handle StatisticsGatheringFailure
             */
            SystemEventCondition.generateEvents("StatisticsGatheringFailure", keys, values);

            return id;
       }
       
       return id;
   }
   

    /********* Log SessionLoginFail Event **************/

    /**
     * Logs a session login fail event.
     */
    public static long logLoginFailEvent(String userName, String domainName, String hostname, String ipAddress, String clientType)
    {
    	long id = -1;
        // Session events check enableType_7 and pass category 7.
        if ( enableAll() && enableType_7 && sessionLoginFailLevel != 0 )
        {
            String[] keys = new String[]{"User", "Domain", "Hostname", "IpAddress", "Client Type"};
            String[] values = new String[]{userName, domainName, hostname, ipAddress, clientType};

            try {
                // Seven-argument form with -1974 and -1L, since a failed login has no session or
                // earlier event.
                id = eventLogger.event(20700, -1L,
                	-1974, 7,
                	sessionLoginFailLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }

            return id;
        }
        return id;
    }

    /********* Log SessionStart Event **************/

    /**
     * Logs a session login event.
     */
    public static long logSessionStart(long sessionId, int userId, String userName, String userDomainName, String hostname, String ipAddress, String clientType)
    {
    	long id = -1;
        // Gated by sessionStartLevel; the userId parameter goes into the event call rather than
        // into the payload.
        if ( enableAll() && enableType_7 && sessionStartLevel != 0 )
        {
            String[] keys = new String[]{"Session ID", "User", "Domain", "Hostname", "IpAddress", "Client Type"};
            String[] values = new String[]{Long.toString(sessionId), userName, userDomainName, hostname, ipAddress, clientType};

            try {
                // userId fills the slot where other seven-argument calls pass -1974.
                id = eventLogger.event(20701, -1L, userId,
                	7, sessionStartLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /********* Log SessionEnd Event **************/

    /**
     * Logs a session logout event.
     */
    public static long logSessionEnd(long eventId, long sessionId, int userId, String userName, String domainName, String hostname, String ipAddress, String clientType)
    {
    	long id = -1;
        // Same six keys as the start event, with the caller's eventId and sessionEndLevel.
        if ( enableAll() && enableType_7 && sessionEndLevel != 0 )
        {
            String[] keys = new String[]{"Session ID", "User", "Domain", "Hostname", "IpAddress", "Client Type"};
            String[] values = new String[]{Long.toString(sessionId), userName, domainName, hostname, ipAddress, clientType};

            try {
                // userId again fills the third slot, as in logSessionStart.
                id = eventLogger.event(20702, eventId, userId,
                	7, sessionEndLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }

            return id;
        }
        return id;
    }

    /********* Log SessionTerminate Event **************/

    /**
     * Logs a session terminate event.
     */
    public static long logSessionTerminate(long eventId, long sessionId, String userName, String domainName, String hostname, String ipAddress, String clientType)
    {
    	long id = -1;
        // Takes no userId, so it uses the six-argument form, unlike start and end.
        if ( enableAll() && enableType_7 && sessionTerminateLevel != 0 )
        {
            String[] keys = new String[]{"Session ID", "User", "Domain", "Hostname", "IpAddress", "Client Type"};
            String[] values = new String[]{Long.toString(sessionId), userName, domainName, hostname, ipAddress, clientType};

            try {
                // Code 20703 with category 7 and the caller's eventId.
                id = eventLogger.event(20703, eventId,
                    7, sessionTerminateLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }

            return id;
        }
        return id;
    }

    /********* Log SessionNonLocalhostRequestFail Event **************/

    /**
     * Logs a session non-localhost request fail event.
     */
    public static long logSessionNonLocalhostRequestFail(String userName, String domainName, String hostname, String localHostname, String localHostIP)
    {
    	long id = -1;
        // Five keys with "User Name" and "Domain Name", spelled differently from the "User" and
        // "Domain" keys of the start and end events.
        if ( enableAll() && enableType_7 && sessionNonLocalhostRequestFailLevel != 0 )
        {
            String[] keys = new String[]{"User Name", "Domain Name", "Hostname", "Local Hostname", "Local Host IP"};
            String[] values = new String[]{userName, domainName, hostname, localHostname, localHostIP};

            try {
                id = eventLogger.event(20704, -1L,
                	7,
                	sessionNonLocalhostRequestFailLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }

            return id;
        }
        return id;
    }

    /********* Log SessionMaxConnectionsExhaust Event **************/

    /**
     * Logs a session max connection exhaust event.
     */
    public static long logSessionMaxConnectionsExhaust(String userName, String domainName, String hostname, int maxConnections)
    {
    	long id = -1;
        // Gated by sessionMaxConnectionsExhaustLevel; the payload includes the limit that was
        // reached.
        if ( enableAll() && enableType_7 && sessionMaxConnectionsExhaustLevel != 0 )
        {
            String[] keys = new String[]{"User Name", "Domain Name", "Hostname", "Max Connections"};
            // maxConnections is written with Integer.toString; the other three values may be null.
            String[] values = new String[]{userName, domainName, hostname, Integer.toString(maxConnections)};

            try {
                id = eventLogger.event(20705, -1L,
                	7,
                	sessionMaxConnectionsExhaustLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }

            return id;
        }
        return id;
    }

    /********* Log RunForTooLong Event **************/

    /**
     * Logs Session for too long
     */
    public static long logSessionRunForTooLong(String userName, String domainName, String hostname, int minutes)
    {
    	long id = -1;
        // No level field exists for this event, so only the global switch and enableType_7 can
        // turn it off.
        if ( enableAll() && enableType_7 )
        {
            String[] keys = new String[]
            {
            	"User Name",
            	"Domain Name",
            	"Hostname",
            	"Minutes"
            };
            String[] values = new String[]
            {
            	userName,
            	domainName,
            	hostname,
            	Integer.toString(minutes)
            };
            
            try {
                // A fixed 15 takes the level position with -1974 and category 7, as in the request
                // inactive and run-too-long events.
                id = eventLogger.event(20706, -1L,
                	-1974, 7, 15, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }

            // SessionRunForTooLong triggers receive the four keys and values and run even when
            // logging threw.
            SystemEventCondition.generateEvents("SessionRunForTooLong", keys, values);
            
            return id;
        }
        return id;
    }
    
    /********* Log ResourceCreate Event **************/

    /**
     * Logs a resource create event.
     */
    public static long logResourceCreate(String name, String path, short type, short subtype)
    {
        long id = -1;
        // Resource events check enableType_8 and pass category 8.
        if ( enableAll() && enableType_8 && resourceCreateLevel != 0 )
        {
            String[] keys = new String[]{"Name", "Path", "Type", "SubType"};
            // type and subtype are short metadata codes that ConvertApi turns into display strings
            // before they enter the payload.
            String[] values = new String[]{name, path
            	, ConvertApi.convertMetadataTypeToTypeString(type)
            	, ConvertApi.convertMetadataSubtypeToSubtypeString(subtype)};

            try {
                // Code 20800 with -1L in the eventId position.
                id = eventLogger.event(20800, -1L,
                	8, resourceCreateLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        // Returns the literal -1, the same value id holds on this path.
        return -1;
    }

    /**
     * Sets the hook that is notified by logResourceDelete when a resource of type 8 is deleted.
     * Passing null removes the hook.
     * @param listener the hook to notify, or null
     */
    public static void setServerEventListenerHackForMonitor(ServerEventListenerHack listener){
        // The hook is a single static slot, so each call replaces the previous one.
        serverEventListenerHackForMonitor = listener;
    }

    /**
     * Log ResourceDelete Event
     */
    public static long logResourceDelete(String name, String path, short type, short subtype){
        /* Notify the monitor hook that a resource has been deleted. */

        long id = -1;
        //verify link exists:
        if(serverEventListenerHackForMonitor != null){
            // Only a resource of type 8 is reported to the hook, and this happens before the event
            // gate, so the hook is told even when events are off.
            if(type == 8){
                // Any exception from the hook is not caught here and reaches the caller before the
                // event is logged.
                serverEventListenerHackForMonitor.HACKResourceDeletedHACK(name, path);
            }
        }

        // From here on the method follows the usual gate, with resourceDeleteLevel.
        if ( enableAll() && enableType_8 && resourceDeleteLevel != 0 )
        {
            String[] keys = new String[]{"Name", "Path", "Type", "SubType"};
            String[] values = new String[]{name, path
            	, ConvertApi.convertMetadataTypeToTypeString(type)
            	, ConvertApi.convertMetadataSubtypeToSubtypeString(subtype)};

            try {
                // Code 20801 with the same four fields as the create event.
                id = eventLogger.event(20801, -1L,
                	8, resourceDeleteLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /********* Log StatisticsResourceComplete Event **************/

     public static long logStatisticsResourceCompleteEvent( long eventId, String resourcePath ){
        long id = -1;
        // Resource statistics methods use the resources statistics levels and category 8, separate
        // from the data source statistics methods.
        if ( enableAll() && enableType_8 && statisticsProcessingCompleteLevel != 0 )
        {
	            String[] keys = new String[]
	                                       {
	                "Resource Path"
	                                       };
	            String[] values = new String[]
	                                         {
	                resourcePath
	                                         };
	            
	            try {
	                // Seven-argument form with -1974, category 8 and the caller's eventId.
	                id = eventLogger.event(20803, eventId,
	                	-1974, 8, statisticsProcessingCompleteLevel, keys, values);
	            } catch (Exception e) {
	                logger.log(e);
	            }
	            
	            return id;
        }
        return id;
    }

    /********* Log StatisticsResourceCompleteFail Event **************/

    public static long logStatisticsResourceCompleteFailEvent( long eventId, String resourcePath, String errMsg ){
        long id = -1;
        // Gated by statisticsProcessingFailedLevel; unlike the data source fail method, no trigger
        // is generated.
        if ( enableAll() && enableType_8 && statisticsProcessingFailedLevel != 0 )
        {
            String[] keys = new String[]
                                       {
                "Resource Path", "Error Message"
                                       };
            String[] values = new String[]
                                         {
                resourcePath, errMsg
                                         };
            
            try {
                // Code 20804 with -1974 and category 8.
                id = eventLogger.event(20804, eventId,
                	-1974, 8, statisticsProcessingFailedLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            
            return id;
        }
        return id;
    }


    /********* Log StatisticsResourceStart Event **************/

    public static long logStatisticsResourceStartEvent( long eventId, String resourcePath ){
        long id = -1;
        // Gated by statisticsProcessingStartLevel; the payload is the resource path alone.
        if ( enableAll() && enableType_8 && statisticsProcessingStartLevel != 0 )
        {
            String[] keys = new String[]
                                       {
                "Resource Path"
                                       };
            String[] values = new String[]
                                         {
                resourcePath
                                         };
            
            try {
                // Code 20802 with the caller's eventId.
                id = eventLogger.event(20802, eventId,
                	-1974, 8, statisticsProcessingStartLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }

        return id;
    }

    /**
     * Logs a resource lock event.
     */
    public static long logResourceLock(long eventId, String userName, String domainName, long lockTime, String path, short type, short subtype){
        long id = -1;
        // Gated by resourceLockLevel, which also controls the ResourceLock trigger.
        if ( enableAll() && enableType_8 && resourceLockLevel != 0 )
        {
            String[] keys = new String[]{"User", "Domain", "LockTime", "Path", "Type", "SubType"};
            // lockTime is written with Long.toString, and type and subtype are converted to
            // strings as in the create event.
            String[] values = new String[]{userName, domainName, Long.toString(lockTime), path
            	, ConvertApi.convertMetadataTypeToTypeString(type)
            	, ConvertApi.convertMetadataSubtypeToSubtypeString(subtype)};

            try {
                id = eventLogger.event(20805, eventId,
                	8, resourceLockLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }

            // The ResourceLock trigger runs after the logging attempt with the same six keys and
            // values, even if logging threw.
            SystemEventCondition.generateEvents("ResourceLock", keys, values);
            return id;
        }
        return id;
    }

    /**
     * Logs a resource unlock event.
     */
    public static long logResourceUnlock(long eventId, String userName, String domainName, long unlockTime, String path, short type, short subtype, String comment){
        long id = -1;
        // Gated by resourceUnlockLevel, which also controls the ResourceUnlock trigger.
        if ( enableAll() && enableType_8 && resourceUnlockLevel != 0 )
        {
            String[] keys = new String[]{"User", "Domain", "UnlockTime", "Path", "Type", "SubType", "Comment"};
            // Seven values ending with the comment, which is passed as given and may be null.
            String[] values = new String[]{userName, domainName, Long.toString(unlockTime), path
            	, ConvertApi.convertMetadataTypeToTypeString(type)
            	, ConvertApi.convertMetadataSubtypeToSubtypeString(subtype)
            	, comment};

            try {
                id = eventLogger.event(20806, eventId, 
                	8, resourceUnlockLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            
            // The ResourceUnlock trigger receives the same seven keys and values and runs even if
            // logging threw.
            SystemEventCondition.generateEvents("ResourceUnlock", keys, values);
            return id;
        }
        return id;
    }

    /**
     * Logs a storage warning with no fields, gated by enableType_10 and storageLowWarningLevel,
     * and returns the id or -1.
     */
    public static long logStorageLowWarning()
    {
    	long id = -1;
        if ( enableAll() && enableType_10 && storageLowWarningLevel != 0 )
        {
            try {
            	// Null keys and values, since this event carries no fields; seven-argument form
            	// with -1974 and category 10.
            	id = eventLogger.event(21000, -1L, 
            		-1974, 10, storageLowWarningLevel, null, null);
            } catch (Exception e) {
                logger.log(e);
            }

            return id;
        }
        return id;
    }
    
    /**
     * Same shape as logStorageLowWarning with code 21001 and storageLowCriticalLevel.
     */
    public static long logStorageLowCritical()
    {
        long id = -1;
        if ( enableAll() && enableType_10 && storageLowCriticalLevel != 0 )
        {
            try {
                id = eventLogger.event(21001, -1L, 
                	-1974, 10, storageLowCriticalLevel, null, null);
            } catch (Exception e) {
                logger.log(e);
            }

            return id;
        }
        return id;
    }
    
	/**
	 * Logs a cluster lifecycle change and fires the matching trigger; clusterMember is read only
	 * for NODE_ACTIVATED and NODE_DEACTIVATED.
	 */
	public static long logClusterEvent(ClusterLifecycleEvent clusterLifecycleEvent, ClusterMember clusterMember) {
		long id = -1;
		// The gate here checks only the flags; the per-event level is chosen by the switch below
		// and tested afterwards.
		if (enableAll() && enableType_15) {
			// Starts at -1 so that only an explicit 0 from the chosen level field counts as turned
			// off.
			int eventExposureLevel = -1;
			String[] keys = null;
			String[] values = null;
			// Switching on a null event throws NullPointerException, and an unlisted constant
			// throws IllegalStateException; both happen outside the try and reach the caller.
			switch (clusterLifecycleEvent) {
				case NODE_JOINED :
					eventExposureLevel = serverJoinedLevel;
					break;
				case NODE_ACTIVATED :
					eventExposureLevel = serverConnectedLevel;
					keys = new String[] { "ServerName" };
					// Activated and deactivated events carry the member's server name; joined and
					// shunned leave keys and values null.
					values = new String[] { clusterMember.getServerName() };
					break;
				case NODE_DEACTIVATED :
					eventExposureLevel = serverDisconnectedLevel;
					keys = new String[] { "ServerName" };
					values = new String[] { clusterMember.getServerName() };
					break;
				case NODE_SHUNNED :
					// Like NODE_JOINED, this case sets no keys or values, so the event and its
					// trigger carry no fields.
					eventExposureLevel = serverShunnedLevel;
					break;
				default :
					// Only constants added to the enum later can reach this branch, since every
					// current case above breaks.
					throw new IllegalStateException("Unexpected cluster lifecycle event: " + clusterLifecycleEvent);
			}
			// A level of 0 returns -1 before logging, so the trigger is skipped as well.
			if (eventExposureLevel == 0) {
				return id;
			}
			try {
				// The code comes from CLUSTER_LIFECYCLE_EVENT_SNMP_IDS. Example: NODE_ACTIVATED
				// for a member named "nodeA" logs 21501 with {"ServerName"} and {"nodeA"}.
				id = eventLogger.event(CLUSTER_LIFECYCLE_EVENT_SNMP_IDS.get(clusterLifecycleEvent), -1L,
						-1974, 15, eventExposureLevel, keys, values);
			} catch (Exception e) {
				logger.log(e);
			}
			// Runs even when logging threw; the name comes from
			// CLUSTER_LIFECYCLE_EVENT_SYSTEM_EVENT_IDS, for example "ClusterServerConnected" for
			// NODE_ACTIVATED.
			SystemEventCondition.generateEvents(CLUSTER_LIFECYCLE_EVENT_SYSTEM_EVENT_IDS.get(clusterLifecycleEvent),
					keys, values);
			return id;
		}
		return id;
	}

    /******************** Log Rbs Create Event **************************/

    /**
     * Logs an rbs created event.
     */
    public static long logRbsCreateEvent(String name, String assignment)
    {
        long id = -1;
        // Security events check enableType_20 but pass category 0, the same category the system
        // overview events pass.
        if ( enableAll() && enableType_20 && rbsCreateLevel != 0 )
        {
            String[] keys = new String[]
            {
                "Name",
                "Assignment"
            };

            String[] values = new String[]
            {
                name,
                assignment
            };
            try {
                // Code 22000 with -1L in the eventId position.
                id = eventLogger.event(22000, -1L,
                		0, rbsCreateLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /******************** Log Rbs Update Event **************************/

    /**
     * Logs an rbs updated event.
     */
    public static long logRbsUpdateEvent(String name, String originalAssignment, String newAssignment)
    {
        long id = -1;
        // Gated by rbsUpdateLevel; the payload keeps the old and new assignments side by side.
        if ( enableAll() && enableType_20 && rbsUpdateLevel != 0 )
        {
            // Three keys; the order name, original, new must match the values line.
            String[] keys = new String[]
            {
                "Name",
                "OriginalAssignment",
                "NewAssignment"
            };

            String[] values = new String[]
            {
                name,
                originalAssignment,
                newAssignment
            };
            try {
                // Code 22001 with category 0.
                id = eventLogger.event(22001, -1L,
                		0, rbsUpdateLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /******************** Log Rbs Delete Event **************************/

    /**
     * Logs an rbs deleted event.
     */
    public static long logRbsDeleteEvent(String name, String assignment)
    {
        long id = -1;
        // Same "Name" and "Assignment" pair as the create event, checked against rbsDeleteLevel.
        if ( enableAll() && enableType_20 && rbsDeleteLevel != 0 )
        {
            String[] keys = new String[]
            {
                "Name",
                "Assignment"
            };

            String[] values = new String[]
            {
                name,
                assignment
            };
            try {
                id = eventLogger.event(22002, -1L,
                		0, rbsDeleteLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /******************** Log Rbs Enable Event **************************/

    /**
     * Logs an rbs enabled event.
     */
    public static long logRbsEnableEvent()
    {
        long id = -1;
        // Enable and disable events carry no fields, so null keys and values are passed.
        if ( enableAll() && enableType_20 && rbsEnableLevel != 0 )
        {
            try {
                // Code 22003 in the six-argument form.
                id = eventLogger.event(22003, -1L,
                		0, rbsEnableLevel, null, null);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /******************** Log Rbs Disable Event **************************/

    /**
     * Logs an rbs disabled event.
     */
    public static long logRbsDisableEvent()
    {
        long id = -1;
        // Same empty payload as the enable event, checked against rbsDisableLevel.
        if ( enableAll() && enableType_20 && rbsDisableLevel != 0 )
        {
            try {
                id = eventLogger.event(22004, -1L,
                		0, rbsDisableLevel, null, null);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /******************** Log Rbs Assign Event **************************/

    /**
     * Logs an rbs assigned event.
     */
    public static long logRbsAssignEvent(String name, String assignment)
    {
        long id = -1;
        // Same "Name" and "Assignment" pair as the create event, checked against rbsAssignLevel.
        if ( enableAll() && enableType_20 && rbsAssignLevel != 0 )
        {
            String[] keys = new String[]
            {
                "Name",
                "Assignment"
            };

            String[] values = new String[]
            {
                name,
                assignment
            };
            try {
                id = eventLogger.event(22005, -1L,
                		0, rbsAssignLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /******************** Log Rbs Remove Event **************************/

    /**
     * Logs an rbs removed event.
     */
    public static long logRbsRemoveEvent(String name, String removement)
    {
        long id = -1;
        // Gated by rbsRemoveLevel; the second key is "Removement" rather than "Assignment".
        if ( enableAll() && enableType_20 && rbsRemoveLevel != 0 )
        {
            // The removement value is stored under its own key, so consumers cannot read it as
            // "Assignment".
            String[] keys = new String[]
            {
                "Name",
                "Removement"
            };

            String[] values = new String[]
            {
                name,
                removement
            };
            try {
                id = eventLogger.event(22006, -1L,
                		0, rbsRemoveLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /******************** Log User Lock Status Change Event **************************/

    
    /**
     * Logs an user has been locked(unlocked) event.
     */
    public static long logUserLockStatusChange(String objUserName, String byUserName, boolean locked)
    {
        long id = -1;
        // One event covers both locking and unlocking; the locked flag tells them apart.
        if ( enableAll() && enableType_20 && userLockStatusLevel != 0 )
        {
            String[] keys = new String[]
            {
            "User",
            "Locked",
            "By"
            };

            // locked is written with Boolean.toString as "true" or "false"; "By" holds the acting
            // user's name.
            String[] values = new String[]
            {
            objUserName,
            Boolean.toString(locked),
            byUserName
            };
            try {
                id = eventLogger.event(22007, -1L,
                	0, userLockStatusLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /******************** Log User Has Been Implicitly Locked Event **************************/

    /**
     * Logs an user has been implicitly locked event.
     */
    public static long logUserImplicitlyLocked(String userName, String domainName)
    {
        long id = -1;
        // Gated by userImplicitlyLockedLevel, separate from the explicit lock status level.
        if ( enableAll() && enableType_20 && userImplicitlyLockedLevel != 0 )
        {
            String[] keys = new String[]
            {
            "User",
            "Domain"
            };

            String[] values = new String[]
            {
            userName,
            domainName
            };
            try {
                // Code 22008 with category 0 and -1L in the eventId position.
                id = eventLogger.event(22008, -1L,
                	0, userImplicitlyLockedLevel, keys, values);
            } catch (Exception e) {
                logger.log(e);
            }
            return id;
        }
        return id;
    }

    /********* Returns the stack trace of an exception as text, empty for null **************/

    private static String getStackTrace(Throwable t)
    {
        // Returning "" for null keeps the "Stack Trace" value of logTransactionFail non-null even
        // when no throwable is given.
        if ( t == null)
            return "";

        // The StringWriter collects the text in memory so the trace can be returned as one string.
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // printStackTrace writes the throwable's own trace followed by its cause chain into the
        // writer.
        t.printStackTrace(printWriter);
        // The text includes line separators, so a transaction failure event carries a multi-line
        // value.
        return writer.toString();
    }
}
