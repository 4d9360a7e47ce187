/*
 * Serves server runtime statistics and host facts as attributes through the NewConfigAccess
 * interface, and refuses all writes. getAccessAttribute accepts only definitions whose
 * implementation type is 1 and passes them to getRuntimeAttribute. That method uses the
 * definition's implementation key to pick one live source: host lookup, cluster node, data source,
 * repository caches, request, session, transaction and trigger counters, memory manager,
 * configured ports or module version info. It wraps the value in a fresh Attribute carrying the
 * definition's name and type. Host IP and host name are looked up once and kept in static fields
 * shared by every instance. Both write paths end in an ApiException.
 */
package com.telrator.server.config;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.config.NewConfig;
import com.telrator.common.config.NewConfigAccess;
import com.telrator.common.memory.MemoryManager;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.dbchannel.RequestSelectThread;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.services.CompositeServer;
import com.telrator.server.session.SessionManager;
import com.telrator.server.trigger.TriggerManager;
import com.telrator.xml.xsd.XsdCoder;

import java.net.InetAddress;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NewServerConfig implements NewConfigAccess
{
    /**
     * These constants are the implementation keys matched by getRuntimeAttribute using exact,
     * case-sensitive String.equals. A definition whose key matches none of them gets a null result
     * rather than an error, so a key renamed here must also change in the attribute definitions.
     */
    public static final String ATTR_CLUSTER_GLOBAL_CID             = "globalCid";
    public static final String ATTR_CURRENT_TIME                   = "currentTime";
    public static final String ATTR_DATASOURCE_BYTES_IN            = "datasourceBytesIn";
    public static final String ATTR_DATASOURCE_BYTES_OUT           = "datasourceBytesOut";
    public static final String ATTR_DATASOURCE_REQUESTS_ACTIVE     = "datasourceRequestsActive";
    public static final String ATTR_DATASOURCE_REQUESTS_TOTAL      = "datasourceRequestsTotal";
    public static final String ATTR_DBAPI_SSL_STATUS               = "sslStatus";
    public static final String ATTR_HOST_IP_ADDRESS                = "hostIpAddress";
    public static final String ATTR_HOST_NAME                      = "hostName";
    public static final String ATTR_HTTPS_AUTH_PORT                = "httpsAuthPort";
    public static final String ATTR_HTTPS_PORT                     = "httpsPort";
    public static final String ATTR_HTTPS_STATUS                   = "httpsStatus";
    public static final String ATTR_JAVA_HEAP_CURRENT              = "javaHeapCurrent";
    public static final String ATTR_JDBC_PORT                      = "jdbcPort";
    public static final String ATTR_JDBC_SSL_PORT                  = "jdbcSslPort";
    public static final String ATTR_MANAGED_CURRENT                = "managedCurrent";
    public static final String ATTR_MANAGED_MAX                    = "managedMax";
    public static final String ATTR_MONITOR_PORT                   = "monitorPort";
    public static final String ATTR_REPO_PRIV_CACHE_ACCESSES       = "privCacheAccessTotal";
    public static final String ATTR_REPO_PRIV_CACHE_HITS           = "privCacheHitTotal";
    public static final String ATTR_REPO_PRIV_CACHE_MAX_SIZE       = "privCacheMaxSize";
    public static final String ATTR_REPO_PRIV_CACHE_SIZE           = "privCacheSize";
    public static final String ATTR_REPO_RESOURCE_CACHE_ACCESSES   = "resourceCacheAccessTotal";
    public static final String ATTR_REPO_RESOURCE_CACHE_HITS       = "resourceCacheHitTotal";
    public static final String ATTR_REPO_RESOURCE_CACHE_MAX_SIZE   = "resourceCacheMaxSize";
    public static final String ATTR_REPO_RESOURCE_CACHE_SIZE       = "resourceCacheSize";
    public static final String ATTR_REPO_USER_CACHE_ACCESSES       = "userCacheAccessTotal";
    public static final String ATTR_REPO_USER_CACHE_HITS           = "userCacheHitTotal";
    public static final String ATTR_REPO_USER_CACHE_MAX_SIZE       = "userCacheMaxSize";
    public static final String ATTR_REPO_USER_CACHE_SIZE           = "userCacheSize";
    public static final String ATTR_REQUESTS_ACTIVE                = "requestsActive";
    public static final String ATTR_REQUESTS_TOTAL                 = "requestsTotal";
    public static final String ATTR_REQUESTS_WAITING               = "requestsWaiting";
    public static final String ATTR_SESSIONS_ACTIVE                = "sessionsActive";
    public static final String ATTR_SESSIONS_TOTAL                 = "sessionsTotal";
    public static final String ATTR_TIME_ZONE                      = "timeZone";
    public static final String ATTR_TRANSACTIONS_ACTIVE            = "transactionsActive";
    public static final String ATTR_TRANSACTIONS_COMMIT_FAILED     = "transactionsCommitFailed";
    public static final String ATTR_TRANSACTIONS_ROLLED_BACK       = "transactionsRolledBack";
    public static final String ATTR_TRANSACTIONS_TOTAL             = "transactionsTotal";
    public static final String ATTR_TRIGGERS_TOTAL                 = "triggersTotal";
    public static final String ATTR_TRIGGERS_FAILED                = "triggersFailed";
    public static final String ATTR_VERSION_DETAIL                 = "versionDetail";
    public static final String ATTR_VERSION_FULL_DETAIL            = "versionFullDetail";
    public static final String ATTR_VERSION_NAME                   = "versionName";
    public static final String ATTR_VERSION_NUMBER                 = "versionNumber";
    public static final String ATTR_VERSION_FULL_NUMBER            = "versionFullNumber";


    /**
     * Filled lazily on the first host IP request and never refreshed afterwards. A failed lookup
     * stores "Unknown", and that value also sticks for the life of the class.
     */
    private static String ipAddress;
    /**
     * Same lazy, never-refreshed caching as ipAddress, but filled only by host name requests.
     */
    private static String hostName;
    private static String serverId;

    /**
     * Supplies both the cluster manager and the version info. It is used only by the globalCid and
     * version keys, so the other keys work without touching it.
     */
    private ModuleManager moduleManager;


    /**
     * Stores the manager as given; nothing is read from it until a cluster or version attribute is
     * requested.
     */
    public NewServerConfig( final ModuleManager moduleManager ) {this.moduleManager = moduleManager;}


    /**
     * Returns whatever getRuntimeAttribute yields, which is null for an unrecognised runtime key,
     * so callers must handle a null result.
     */
    @Override
    public Attribute getAccessAttribute( AttributeDef def ) {

        // Implementation type 1 denotes a runtime attribute.
        if ( def.getImplementationType() == 1 ) {
            return getRuntimeAttribute( def );
        }

        // Any implementation type other than 1 is rejected with code 9901066 and the attribute
        // name as the message argument. This is the same code setAccessAttribute uses for
        // non-runtime definitions.
        throw new ApiException( "NotAllowed", 9901066,
                                new Object[]{ def.getName() } );
    }


    /**
     * Applies the same type check as the getter. A runtime definition is forwarded by key to
     * setRuntimeAttribute, which throws code 9901068. Any other type throws 9901066, so the code
     * tells a caller which of the two cases it hit.
     */
    @Override
    public void setAccessAttribute( AttributeDef def, Attribute attr ) {

        if ( def.getImplementationType() == 1 ) {
            setRuntimeAttribute( def.getImplementationKey(), attr );
        }
        else {
            throw new ApiException( "NotAllowed", 9901066,
                                    new Object[]{ def.getName() } );
        }
    }


    /**
     * Builds the Attribute with a null value first, then walks a single if/else chain on the key.
     * Exactly one branch sets the value, using a String, Integer or Long depending on the source.
     * If no branch matches, the prepared attribute is discarded and null is returned.
     */
    private Attribute getRuntimeAttribute( AttributeDef def ) {

        // This key specifies what information will be returned for this Attribute.
        String           key            = def.getImplementationKey();
        // Prepare to return the Attribute.
        Attribute        attr           = new Attribute( def.getName(), def.getType(), null );

        if ( ATTR_HOST_IP_ADDRESS.equals( key ) ) {
            // Only the first request pays for the local host lookup; later calls reuse the static
            // value.
            if ( ipAddress == null ) {
                try {
                    // Get the IP address.
                    InetAddress  addr   = InetAddress.getLocalHost();
                    ipAddress = addr.getHostAddress();
                }
                catch( Exception ex ) {
                    // The fallback is cached just like a real address, so a resolver that recovers
                    // later is not retried.
                    ipAddress = "Unknown";
                }
            }

            attr.setValue( ipAddress );
        }
        else if ( ATTR_HOST_NAME.equals( key ) ) {
            if ( hostName == null ) {
                try {
                    // Get the host name.
                    InetAddress  addr   = InetAddress.getLocalHost();
                    // getCanonicalHostName is best effort and may return the textual IP address
                    // instead of a name when it cannot resolve one.
                    hostName = addr.getCanonicalHostName();
                }
                catch( Exception ex ) {
                    hostName = "Unknown";
                }
            }

            attr.setValue( hostName );
        }
        else if ( ATTR_CLUSTER_GLOBAL_CID.equals( key ) ) {
            // The cluster manager itself is not null-checked. Only a missing server node is
            // handled, reported as -1 instead of a global cid.
            ServerNode serverNode = moduleManager.getClusterManager().getServerNode();

            if ( serverNode == null ) {
                attr.setValue( -1 );
            }
            else {
                attr.setValue( serverNode.getGlobalCid() );
            }
        }
        else if ( ATTR_CURRENT_TIME.equals( key ) ) {
            // Samples the clock on each request. A default GregorianCalendar carries the JVM
            // default time zone, so the encoded XSD dateTime reflects that zone.
            attr.setValue( XsdCoder.encodeDateTime( new GregorianCalendar() ) );
        }
        else if ( ATTR_DATASOURCE_BYTES_IN.equals( key ) ) {
            // The byte totals are read without a DataSourceException handler, unlike the two
            // request counts below, which catch it.
            attr.setValue( DataSourceManager.Provider.getInstance().
                           getTotalBytesIn() );
        }
        else if ( ATTR_DATASOURCE_BYTES_OUT.equals( key ) ) {
            attr.setValue( DataSourceManager.Provider.getInstance().
                           getTotalBytesOut() );
        }
        else if ( ATTR_DATASOURCE_REQUESTS_ACTIVE.equals( key ) ) {
            // -1 marks a failed read, so a reader can tell it apart from a genuine count of zero.
            try {
                attr.setValue( DataSourceManager.Provider.getInstance().
                               getActiveDataSourceRequests() );
            }
            catch( DataSourceException ex ) {
                // If this fails for some reason just set the value to -1.
                attr.setValue( -1 );
            }
        }
        else if ( ATTR_DATASOURCE_REQUESTS_TOTAL.equals( key ) ) {
            try {
                attr.setValue( DataSourceManager.Provider.getInstance().
                               getTotalDataSourceRequests() );
            }
            catch( DataSourceException ex ) {
                // If this fails for some reason just set the value to -1.
                attr.setValue( -1 );
            }
        }
        else if ( ATTR_DBAPI_SSL_STATUS.equals( key ) ) {
            attr.setValue( RequestSelectThread.getSSLStatus() );

        }
        else if ( ATTR_HTTPS_AUTH_PORT.equals( key ) ) {
            // All listener ports are derived from the one configured HTTP port by fixed offsets.
            // JDBC is +1, HTTPS is +2, JDBC SSL is +3, HTTPS auth is +4 and monitor is +6; offset
            // 5 is not used here. For example, a base of 8080 gives JDBC 8081, HTTPS 8082, JDBC
            // SSL 8083, HTTPS auth 8084 and monitor 8086. Changing the base config value moves
            // every one of them.
            attr.setValue( NewConfig.getInteger( "/server/webservices/communications/http/port" ) + 4 );
        }
        else if ( ATTR_HTTPS_PORT.equals( key ) ) {
            // HTTPS port is base + 2, e.g. 8082 for a base of 8080.
            attr.setValue( NewConfig.getInteger( "/server/webservices/communications/http/port" ) + 2 );
        }
        else if ( ATTR_HTTPS_STATUS.equals( key ) ) {
            attr.setValue( CompositeServer.getHttpsConnectorStatus() );
        }
        else if ( ATTR_JAVA_HEAP_CURRENT.equals( key ) ) {
            // The Java heap figure comes from a different MemoryManager getter than the managed
            // current and managed max values below; the three are separate readings.
            attr.setValue( new Long( MemoryManager.getJavaUsedMemory() ) );
        }
        else if ( ATTR_JDBC_PORT.equals( key ) ) {
            // JDBC port is base + 1.
            attr.setValue( NewConfig.getInteger( "/server/webservices/communications/http/port" ) + 1 );
        }
        else if ( ATTR_JDBC_SSL_PORT.equals( key ) ) {
            // JDBC SSL port is base + 3.
            attr.setValue( NewConfig.getInteger( "/server/webservices/communications/http/port" ) + 3 );
        }
        else if ( ATTR_MANAGED_CURRENT.equals( key ) ) {
            attr.setValue( new Long( MemoryManager.getUsedMemory() ) );
        }
        else if ( ATTR_MANAGED_MAX.equals( key ) ) {
            attr.setValue( new Long( MemoryManager.getAvailableMemory() ) );
        }
        else if ( ATTR_MONITOR_PORT.equals( key ) ) {
            // Monitor port is base + 6, e.g. 8086 for a base of 8080.
            attr.setValue( NewConfig.getInteger( "/server/webservices/communications/http/port" ) + 6 );
        }
        else if ( ATTR_REPO_PRIV_CACHE_ACCESSES.equals( key ) ) {
            // The repository exposes three caches with the same four counters each. The privilege
            // keys map to getPrivilegeCache*, the resource keys to the unqualified getCache*
            // methods, and the user keys to getMemberCache*. Only raw counts are reported. A hit
            // ratio such as 750 hits over 1000 accesses, 75%, has to be computed by the reader.
            attr.setValue( new Long( RepositoryManager.Provider.getInstance().
                           getRepository().getPrivilegeCacheAccessCount() ) );
        }
        else if ( ATTR_REPO_PRIV_CACHE_HITS.equals( key ) ) {
            attr.setValue( new Long( RepositoryManager.Provider.getInstance().
                           getRepository().getPrivilegeCacheHitCount() ) );
        }
        else if ( ATTR_REPO_PRIV_CACHE_MAX_SIZE.equals( key ) ) {
            attr.setValue( new Long( RepositoryManager.Provider.getInstance().
                           getRepository().getPrivilegeCacheMaxSize() ) );
        }
        else if ( ATTR_REPO_PRIV_CACHE_SIZE.equals( key ) ) {
            attr.setValue( new Long( RepositoryManager.Provider.getInstance().
                           getRepository().getPrivilegeCacheSize() ) );
        }
        else if ( ATTR_REPO_RESOURCE_CACHE_ACCESSES.equals( key ) ) {
            // The resource keys use the repository's unqualified cache getters.
            attr.setValue( new Long( RepositoryManager.Provider.getInstance().
                           getRepository().getCacheAccessCount() ) );
        }
        else if ( ATTR_REPO_RESOURCE_CACHE_HITS.equals( key ) ) {
            attr.setValue( new Long( RepositoryManager.Provider.getInstance().
                           getRepository().getCacheHitCount() ) );
        }
        else if ( ATTR_REPO_RESOURCE_CACHE_MAX_SIZE.equals( key ) ) {
            attr.setValue( new Long( RepositoryManager.Provider.getInstance().
                           getRepository().getCacheMaxSize() ) );
        }
        else if ( ATTR_REPO_RESOURCE_CACHE_SIZE.equals( key ) ) {
            attr.setValue( new Long( RepositoryManager.Provider.getInstance().
                           getRepository().getCacheSize() ) );
        }
        else if ( ATTR_REPO_USER_CACHE_ACCESSES.equals( key ) ) {
            // The user keys read the member cache.
            attr.setValue( new Long( RepositoryManager.Provider.getInstance().
                           getRepository().getMemberCacheAccessCount() ) );
        }
        else if ( ATTR_REPO_USER_CACHE_HITS.equals( key ) ) {
            attr.setValue( new Long( RepositoryManager.Provider.getInstance().
                           getRepository().getMemberCacheHitCount() ) );
        }
        else if ( ATTR_REPO_USER_CACHE_MAX_SIZE.equals( key ) ) {
            attr.setValue( new Long( RepositoryManager.Provider.getInstance().
                           getRepository().getMemberCacheMaxSize() ) );
        }
        else if ( ATTR_REPO_USER_CACHE_SIZE.equals( key ) ) {
            attr.setValue( new Long( RepositoryManager.Provider.getInstance().
                           getRepository().getMemberCacheSize() ) );
        }
        else if ( ATTR_REQUESTS_ACTIVE.equals( key ) ) {
            // Active, waiting and since-start totals are separate RequestManager readings, each
            // taken at a slightly different moment when several keys are requested.
            attr.setValue( RequestManager.Provider.getInstance().
                           getNumActiveRequests() );
        }
        else if ( ATTR_REQUESTS_TOTAL.equals( key ) ) {
            attr.setValue( RequestManager.Provider.getInstance().
                           getNumRequestsSinceServerStart() );

        }
        else if ( ATTR_REQUESTS_WAITING.equals( key ) ) {
            attr.setValue( RequestManager.Provider.getInstance().
                           getNumWaitingRequests() );
        }
        else if ( ATTR_SESSIONS_ACTIVE.equals( key ) ) {
            // The session counts follow the same pattern as the request counts: one current figure
            // and one cumulative total since server start.
            attr.setValue( SessionManager.Provider.getInstance().
                           getNumActiveSessions() );
        }
        else if ( ATTR_SESSIONS_TOTAL.equals( key ) ) {
            attr.setValue( SessionManager.Provider.getInstance().
                           getNumSessionsSinceServerStart() );
        }
        else if ( ATTR_TIME_ZONE.equals( key ) ) {
            // Uses the JVM default zone. Whether it is in daylight time right now decides which
            // short name is returned, for example PDT rather than PST for a Pacific zone in
            // summer.
            TimeZone tz = TimeZone.getDefault();
            attr.setValue( tz.getDisplayName( tz.inDaylightTime( new Date() ), TimeZone.SHORT ) );
        }
        else if ( ATTR_TRANSACTIONS_ACTIVE.equals( key ) ) {
            // Transaction counts come from static TransactionManager methods rather than a
            // Provider instance like the other managers.
            attr.setValue( TransactionManager.getNumActiveTransactions() );

        }
        else if ( ATTR_TRANSACTIONS_COMMIT_FAILED.equals( key ) ) {
            attr.setValue( TransactionManager.getNumFailedCommitTransactions() );
        }
        else if ( ATTR_TRANSACTIONS_ROLLED_BACK.equals( key ) ) {
            attr.setValue( TransactionManager.getNumRolledBackTransactions() );
        }
        else if ( ATTR_TRANSACTIONS_TOTAL.equals( key ) ) {
            attr.setValue( TransactionManager.getNumTransactions() );
        }
        else if ( ATTR_TRIGGERS_TOTAL.equals( key ) ) {
            // The run count and failure count are separate totals; the failure count is a subset
            // of nothing shown here, so do not assume one is derived from the other.
            attr.setValue( TriggerManager.Provider.getInstance().
                           getRunCount() );
        }
        else if ( ATTR_TRIGGERS_FAILED.equals( key ) ) {
            attr.setValue( TriggerManager.Provider.getInstance().
                           getFailureCount() );
        }
        else if ( ATTR_VERSION_DETAIL.equals( key ) ) {
            // The keys do not map by name. versionDetail gives the full build string,
            // versionFullDetail the dump build string, versionName the base build string,
            // versionNumber the base version id and versionFullNumber the full version string.
            attr.setValue( moduleManager.getVersionInfo().getFullBuildString() );
        }
        else if ( ATTR_VERSION_FULL_DETAIL.equals( key ) ) {
            attr.setValue( moduleManager.getVersionInfo().getDumpBuildString() );
        }
        else if ( ATTR_VERSION_NAME.equals( key ) ) {
            attr.setValue( moduleManager.getVersionInfo().getBaseBuildString() );
        }
        else if ( ATTR_VERSION_NUMBER.equals( key ) ) {
            attr.setValue( moduleManager.getVersionInfo().getBaseVersionId() );
        }
        else if ( ATTR_VERSION_FULL_NUMBER.equals( key ) ) {
            attr.setValue( moduleManager.getVersionInfo().getFullVersionString() );
        }
        else {
            // Returning here, before the final return, is what lets unknown keys yield null
            // instead of an attribute with no value.
            return null;
        }

        return attr;
    }


    /**
     * Ignores the key entirely, so every runtime attribute is read-only. It always throws code
     * 9901068 with the attribute's name, so the declared return type is never used.
     */
    private Attribute setRuntimeAttribute( String key, Attribute attr ) {

        throw new ApiException( "NotAllowed", 9901068,
                                new Object[]{ attr.getName() } );
    }

}
