package com.telrator.server.dbchannel;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.dbchannel.resources.DbChannelMessageKeys;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.security.authenticator.AuthIdentity;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;
import com.telrator.server.soa.runtime.core.CisSessionHelper;

import cs.jdbc.driver.protocol.ChannelConnection;
import cs.jdbc.driver.protocol.SafeByteBuffer;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.Subject;
import static com.telrator.server.request.Request.REQUEST_STATUS_TERMINATED;

/**
 * A ChannelConnection represents a single channel and the set of sessions and requests running over it.
 * <p>
 * Message dispatch is handled by {@link ServerCommand}, so see that class to see how messages are processed.
 */

public class ServerChannelConnection extends ChannelConnection implements DbChannelMessageKeys
{

    /**
     * A class specific Logger instance to log data transfer performance metrics and statistics. A separate
     * logger name ("com.telrator.server.dbchannel.ServerChannelConnection.dataTransferPerf") allows it to be
     * turned on and off independently from other debug traces in {@link ServerChannelConnection}.
     */
    
    public static final Logger dataTransferPerfLogger =
        Logger.getLogger(ServerChannelConnection.class.getName() + ".dataTransferPerf");

    /**
     * Check if data transfer perf debug trace is enabled for this channel connection.
     *
     * @return true if the perf metric trace is enabled.
     */
    
    public static boolean isDataTransferPerfEnabled()
    {
        return dataTransferPerfLogger.isDebug();
    }

    /**
     * Get the {@code Method} object that represents the data transfer perf debug trace method.
     *
     * @return the {@code Method} object for the data transfer perf debug method.
     */
    
    public static Method getDataTransferPerfLoggingMethod()
    {
        try
        {
            // The method is looked up by name, so renaming dataTransferPerfDebug or changing its
            // parameter makes this throw IllegalStateException.
            return ServerChannelConnection.class.getMethod("dataTransferPerfDebug", Object.class);
        }
        catch (NoSuchMethodException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Log data transfer perf metrics to the {@code Logger} object.
     *
     * @param message the debug message to log.
     */
    
    public static void dataTransferPerfDebug(final Object message)
    {
        dataTransferPerfLogger.debug(message);
    }

    /**
     * Used to mark all new cluster commands, so that we can direct them to a separate message handling
     * class instead of the default ServerCommand class.  Ie, we call getMessageReceiver on the server node for all
     * commands using this prefix.
     */
    private static final String NEW_CLUSTER_PREFIX = "nc.";

    private static HashSet<String> AcceptableCommands = new HashSet<String>();
    static
    {
        AcceptableCommands.add("ping");
        AcceptableCommands.add("ping2");
        AcceptableCommands.add("stopserver");
        AcceptableCommands.add("noop");
    }

    private static ResourceBundle rb = ResourceBundle.getBundle("com.telrator.server.dbchannel.resources.DbChannelMessages");

    /**
     * Represents the number of currently open DbChannel client connections to this server
     */
    private static AtomicInteger numOpenConnections = new AtomicInteger();

    /**
     * The DbChannel {@link Logger} object.
     */
    private final static cs.jdbc.driver.protocol.Logger logger =
        new ServerLogger(ServerChannelConnection.class);

    // =================================================================================================================

    /**
     * The allowed values for {@link ChannelConnection#pendingState}.
     */
    private final static int PENDING_CONNECT = 1, PENDING_CLOSE = 2,
                             PENDING_WRITE_REGISTER = 3, PENDING_WRITE_UNREGISTER = 4;

    /**
     * The {@link RequestSelectThread} that does the low-level I/O for this object.
     */
    private RequestSelectThread selectThread;

    private Object mapLock;

    /**
     * The objects managed by this object indexed by session ID.
     */
    private final ConcurrentMap<String, CsSession> sessionMap;

    /**
     * The objects managed by this object indexed by session ID's and request ID's.  The Map is indexed by session ID,
     * and the values are Maps whose keys are request ID's and values are {@link Request} objects.
     */
    private final ConcurrentMap<String, Map> requestMap;

    private long bytesIn = 0;
    private long bytesOut = 0;
    private AtomicInteger requestCount = new AtomicInteger();

    /**
     * If true, the channel connect has completed.
     */
    private boolean connectComplete;
    private long connectTime = 0;

    /**
     * If true, the channel needs close.
     */
    private boolean needClose;

    /**
     * If true, the channel has been initialized.
     */
    private boolean inited;

    private HashSet clustersSet = new HashSet();

    // =================================================================================================================

    /**
     * Create a ChannelConnection object and configure the channel as non-blocking.  Sets the "TCP_NODELAY" socket
     * option if indicated -- See {@link ChannelConnection}.
     *
     * @param selectThread  the RequestSelectThread on which accepted channels are registered
     * @param channel  SocketChannel returned by accept
     * @param sslEngine  NULL for non-secure connections
     * @param setTcpNoDelay  if TRUE, then setTcpNoDelay will be called
     * @throws IOException  if the socket option cannot be set or the SSL handshake cannot begin
     */

    public ServerChannelConnection(final RequestSelectThread selectThread, final SocketChannel channel,
                                   final SSLEngine sslEngine, final boolean setTcpNoDelay) throws IOException
    {
        super(channel, sslEngine, logger, 30);

        if (setTcpNoDelay)
        {
            channel.socket().setTcpNoDelay(true);
        }

        this.selectThread = selectThread;
        mapLock = new Object();
        sessionMap = new ConcurrentHashMap<String, CsSession>();
        requestMap = new ConcurrentHashMap<String, Map>();
        // 0 means no pending action.
        pendingState = 0;

        try
        {
            // A channel must be non-blocking before it can be registered with a Selector. A
            // failure here is rethrown as a runtime exception.
            channel.configureBlocking(false);
        }
        catch (IOException ex)
        {
            throw new DbchannelRuntimeException(ex, "1918041");
        }

        // Every constructed connection is counted here. The matching decrement happens in
        // registerForClose.
        numOpenConnections.getAndIncrement();
        if (logger.isConnEnabled())
        {
            logger.info( getConnectionId() + " OPEN" +
                         " from=" + getHost() + ":" + getPort() +
                         " count=" + numOpenConnections);
        }
        if (sslEngine != null)
        {
            // For SSL connections the handshake starts as soon as the connection is built.
            sslEngine.beginHandshake();
        }
    }

    /**
    * @imports cannot be read or modified by this object
    * @post return the number of milliseconds used for the last connect
    */
    public long getConnectTime()
    {
        return connectTime;
    }

    /**
    * @imports cannot be read or modified by this object
    * @post return contains the time in milliseconds for the last connect
    */
    public void setConnectTime(long connectTime)
    {
        this.connectTime = connectTime;
    }

    /**
    * @imports cannot be read or modified by this object
    * @post return the RequestSelectThread on which this object is registered
    */

    public RequestSelectThread getSelectThread()
    {
        return selectThread;
    }

    /**
    * @imports cannot be read or modified by this object
    * @post this.needClose == needClose
    */
    void setNeedClose(boolean needClose)
    {
        this.needClose = needClose;
    }

    /**
    * @imports cannot be read or modified by this object
    * @post this.inited == inited
    */
    void setInited(boolean inited)
    {
        this.inited = inited;
    }

    /**
    * @imports cannot be read or modified by this object
    * @post return TRUE if this.inited == TRUE
    */
    boolean isInited()
    {
        return inited;
    }

    /**
    * @imports cannot be read or modified by this object
    * @post this.clusterSet contains the given cluster IDs
    */
    void putCluster(String [] clusters)
    {
        synchronized (clustersSet)
        {
            // The stored set is replaced, not merged. A null or empty array leaves it empty.
            clustersSet.clear();
            if (clusters != null && clusters.length > 0)
            {
                for (int i = 0; i < clusters.length; i ++)
                {
                    clustersSet.add(clusters[i]);
                }
            }
        }
    }

    /**
    * @imports cannot be read or modified by this object
    * @post return TRUE if clusters have been added to or removed from the given cluster IDs
    */
    boolean isClusterChanged(String [] newclusters)
    {
        HashSet set = new HashSet();
        if (newclusters != null && newclusters.length > 0)
        {
            for (int i = 0; i < newclusters.length; i ++)
            {
                set.add(newclusters[i]);
            }
        }
        synchronized (clustersSet)
        {
            // Equal sizes plus containment mean the sets are equal. Order and duplicates in the
            // array are ignored, so ["a","b","a"] matches a stored {a, b}.
            if (clustersSet.size() != set.size())
            {
                return true;
            }
            if (!set.containsAll(clustersSet))
            {
                return true;
            }
            return false;
        }
    }

    /**
    * @imports cannot be read or modified by this object
    * @post pending socket request is taken care of
    */
    void handlePendingRequest(Selector socketSelector)
    {
        // pendingState holds only one pending action, so a later request replaces an earlier one
        // that the select thread has not yet handled. State 0 does nothing, and a closed channel
        // during connect registration is ignored.
        switch (pendingState)
        {
            case PENDING_CONNECT:
                try
                {
                    registerForConnect(socketSelector);
                }
                catch (ClosedChannelException e) { }
                break;

            case PENDING_CLOSE:
                finishClose();
                break;

            case PENDING_WRITE_REGISTER:
                finishRegisterForWrite(socketSelector);
                break;

            case PENDING_WRITE_UNREGISTER:
                finishUnregisterForWrite(socketSelector);
                break;
        }
    }

    /**
     * Schedules registration of this channel for write on the select thread.
     */
    
    public void registerForWrite() throws IOException
    {
        // Registration is refused when called from the select thread itself. The request must come
        // from another thread and is carried out by handlePendingRequest.
        if (Thread.currentThread() == selectThread.getRunnableThread())
        {
            throw new IOException(msg("1906508"));
        }
        pendingState = PENDING_WRITE_REGISTER;
        selectThread.registerPendingRequest(this);
    }

    /**
     * Schedules unregistration of this channel for write on the select thread.
     */
    
    public void unregisterForWrite()
    {
        pendingState = PENDING_WRITE_UNREGISTER;
        selectThread.registerPendingRequest(this);
    }

    // =================================================================================================================

    /**
     * Sends a fatal error to the client because the server is not initialized.
     */
    
    public void serverNotInitialized()
    {
        writeAsyncFatalError(msg("1918007"));
    }

    /**
     * 
     * Closes the connection due to a client connection limit exceeded exception.  After sending the error
     * message, the client connection will be forced to close.
     *
     * @param response the cluster name to respond to if applicable; this may be null for single server.
     * @param maxConnections the max. number of client connections allowed for the specified cluster.
     */
    
    public void connectionLimitExceeded(final String response, final int maxConnections)
    {
        writeAsyncFatalErrorToCluster(response, msg("1918008", Integer.toString(maxConnections)));
        registerForClose(null);
    }

    /**
     * Closes the connection due to a client connection limit exceeded exception.  After sending the error
     * message, the client connection will be forced to close.
     *
     * @param maxConnections the max. number of client connections allowed.
     */
    
    public void connectionLimitExceeded(final int maxConnections)
    {
        writeAsyncFatalError(msg("1918008", Integer.toString(maxConnections)));
        registerForClose(null);
    }

    /**
     * Returns CsConfig object
     */
    public CsConfig getConfig()
    {
        return selectThread.getConfig();
    }

    /**
     * Returns CsExec object
     */
    public CsExec getExec()
    {
        return selectThread.getExec();
    }

    /**
    * @imports cannot be read or modified by this object
    * @post return the ModuleManager associated with this object
    */
    
    public ModuleManager getModuleManager()
    {
        CsSessionManager sessManager = selectThread.getSessionManager();
        return sessManager.getChannelModule().getModuleManager();
    }

    /**
     * @imports cannot be read or modified by this object
     * @post return the number of bytes received
     */

    public long getBytesIn()
    {
        return bytesIn;
    }

    /**
     * @imports cannot be read or modified by this object
     * @post return the number of bytes sent
     */

    public long getBytesOut()
    {
        return bytesOut;
    }

    /**
    * @imports dbuf cannot be read or modified by this object
    * @post bytesIn has been increased by the number of bytes read from the channel
    * @post the return value is the number of bytes read from the channel
    * @throws IOException  if an I/O error is thrown
    */

    @Override
    public int read(SafeByteBuffer dbuf)
        throws IOException
    {
        // Each read is added both to the server-wide RequestManager total and to this connection's
        // total.
        int count = super.read(dbuf);
        final RequestManager requestManager = RequestManager.Provider.getInstance();
        requestManager.incrementBytesIn(count);
        bytesIn += count;

        return count;
    }

    /**
    * @imports dbuf cannot be read or modified by this object
    * @post bytesOut of the given session and request has been increased by the number of bytes written to the channel
    * @post bytesOut of the given session has been increased by the number of bytes written to the channel
    * @post bytesOut has been increased by the number of bytes written to the channel
    * @post the return value is the number of bytes written to the channel
    * @throws IOException  if an I/O error is thrown
    */

    @Override
    public int write(SafeByteBuffer dbuf, String sessionId, String requestId)
        throws IOException
    {
        CsSession session = null;
        Request request = null;
        if (sessionId != null)
        {
            session = sessionMap.get(sessionId);
        }
        // The size is taken before super.write, because the write consumes the buffer and the
        // remaining count would no longer be the packet size.
        int packetSize = dbuf.remaining(this.getSocket());

        SqlRequest sqlRequest = null;
        if (sessionId != null && requestId != null)
        {
            // The lookup passes 0 so that finding the request here adds nothing to its inbound
            // byte count.
            request = getRequest(sessionId, requestId, 0);
            if (request != null)
            {
                sqlRequest = request.getResult().getSqlRequest();
                if (sqlRequest != null)
                {
                    sqlRequest.incrementBytesOut(packetSize);
                }
            }
        }
        int count = super.write(dbuf, sessionId, requestId);
        bytesOut += count;
        final RequestManager requestManager = RequestManager.Provider.getInstance();
        requestManager.incrementBytesOut(count);
        if (session != null)
        {
            session.getServerSession().incrementBytesOut(count);
        }
        if (sqlRequest != null)
        {
            if (count != packetSize)
            {
                // The request was credited with the whole packet before the write, so this
                // corrects it to the bytes actually written. For example, with packetSize 100 and
                // count 60 it adds -40, leaving a net of 60.
                sqlRequest.incrementBytesOut(-packetSize + count);
            }
        }

        return count;
    }

    /**
    * @imports cannot be read or modified by this object
    * @post a new session has been created in this object's session data structure with the given parameters
    */
    
    public void startSession(String sessionId, String host, String user, String password,
                             String domain, String loggedInUserName, String dataSource,
                             String tracePerf, String testMode, int txnFlags, int sessionTimeout,
                             Locale locale, String sessionToken, String clientType,
                             String registerOutputCursors, String caseSensitive,
                             String ignoreTrailingSpaces, AuthIdentity identity)
        throws CompositeSecurityException
    {
        // domain and identity can't be both null;
        if (identity == null && domain == null)
        {
            // At least one of domain and identity must be supplied.
            throw new DbchannelRuntimeException("1918030");
        }

        if (dataSource == null)
        {
            throw new DbchannelRuntimeException("1918031");
        }
        
        // A negative timeout takes the configured default. Zero and positive values are kept as
        // given.
        if (sessionTimeout < 0) sessionTimeout = this.getConfig().getSessionTimeout();

        CsSession session;
        try
        {
            // Set up the pre-session identity, then start the session
            try
            {
                // get the SSL session if one exists
                SSLEngine sslEngine = this.getSSLEngine();
                // Over SSL, the peer certificate chain is passed to the helper, and a chain that
                // is not an X509Certificate array is ignored. Without SSL, a pre-session subject
                // is set, which is an empty Subject when there is no identity.
                if(sslEngine != null)
                {
                    SSLSession sslSession = sslEngine.getSession();
                    if(sslSession != null)
                    {
                        Certificate[] certificates = sslSession.getPeerCertificates();
                        // pass certificate chain to preSession helper
                        try
                        {
                            CisSessionHelper.setPreSessionCertificates(identity == null ? null : identity.getSubject(), (X509Certificate[]) certificates);
                        }
                        catch (ClassCastException cce) {}
                    }
                }
                else {
                    Subject subject = identity == null ? null : identity.getSubject();
                    if (subject == null)
                    {
                        subject = new Subject();
                    }
                    SessionTlv.setPreSessionSubject(subject);
                }
            }
            catch (SSLPeerUnverifiedException sslE) {}
    
            session = selectThread.getSessionManager().startSession(sessionId, host, user, password,
                                                                    domain, loggedInUserName, dataSource, tracePerf, testMode,
                                                                    txnFlags, sessionTimeout, new CsSessionEventListener()
                                                                    {
                                                                        // Session expiry closes only this session. The
                                                                        // socket closes only when it was the last session.
                                                                        @Override
                                                                        public boolean closeSession(CsSession session)
                                                                        {
                                                                            return expireSession(session);
                                                                        }
                                                                    },
                                                                    locale, sessionToken, clientType, registerOutputCursors,
                                                                    caseSensitive, ignoreTrailingSpaces, channel.socket().getInetAddress(),
                                                                    identity);
        } catch (CompositeRuntimeException ex) {
            // Failures are logged at debug level and rethrown unchanged, and the session is not
            // added to the map.
            logger.debug(null,ex);
            throw ex;
        } catch (CompositeSecurityException ex) {
            logger.debug(null,ex);
            throw ex;
        }

        // The session is published first and then closed at once if the channel has already
        // dropped or the server session closed before it was published. That closing path also
        // registers the connection for close when no sessions remain.
        sessionMap.put(sessionId, session);
        if (!isConnected() || session.getServerSession().isClosed())
        {
            closeSession(sessionId);
        }
    }

    /**
    * @imports cannot be read or modified by this object
    * @post This method looks up the session in the local map
    *   if the session does not exist a DbchannelRuntimeException is thrown
    * @post bytesRead for the found session is updated with the number of bytes read from channel
    * @ returns variable session of this method
    */
    
    public CsSession getSession(String sessionId, long bytesRead)
    {
        CsSession session = sessionMap.get(sessionId);
        if (session == null)
        {
            // An unknown session id throws, and the inbound bytes are counted only for a session
            // that is found.
            DbchannelRuntimeException ex = new DbchannelRuntimeException("1918005");
            if (logger.isDebugEnabled())
            {
                logger.debug(ex);
            }
            throw ex;
        }
        session.getServerSession().incrementBytesIn(bytesRead);
        return session;
    }

    /**
    * @imports cannot be read or modified by this object
    * @post logic to close the server session with the given sessionId
    */
    
    public void closeSession(String sessionId)
    {
        Map map = null;
        CloseSessionCompositeRunnable closeSessionJob = null;
        CsSession session = sessionMap.remove(sessionId);
        // The size is read right after this session's removal. A count of 0 means this was the
        // last session, and the whole connection is then closed.
        int sessionMapSize = sessionMap.size();
        // The session's request map is taken out together with the session, so the close job
        // becomes the only owner of those requests.
        map = requestMap.remove(sessionId);
        if (session != null)
        {
            final Map fmap = map;
            CsSession fsession = session;
            closeSessionJob = new CloseSessionCompositeRunnable("DBChannel-CloseSession", IdentityService.Provider.getInstance().getCurrentContext(), map, session.getServerSession());
            ThreadPool.runNormalPriorityJob(closeSessionJob);
        }

        // Once no sessions remain, wait for the close job and close the connection.
        if (sessionMapSize == 0)
        {
            // This blocks the calling thread until the close job ends or the wait runs out, so the
            // socket is registered for close only after the requests and the session are closed.
            if (closeSessionJob != null)
                closeSessionJob.joinWithThread(300 * (long) 1000); // 5 minutes
            registerForClose(null);
        }
    }

    /**
     * Ensures the hierarchy ordering of close (i.e., first the Requests associated with the session
     * being closed are cancelled and closed, then the session is closed).
     */

    class CloseSessionCompositeRunnable extends CompositeRunnable
    {
        Map map;
        Session session;


        CloseSessionCompositeRunnable(String name, SecurityContext securityContext, Map map, Session session)
        {
            super(name, securityContext);
            this.map = map;
            this.session = session;
        }

        @Override
        public void run()
        {
            // map is null when the session had no requests
            if (map != null)
            {
                // Each request is cancelled and then closed. A failure in either step is logged
                // and the loop moves on, so one bad request does not keep the others open.
                Iterator requestIter = map.values().iterator();
                while (requestIter.hasNext())
                {
                    Request request = (Request) requestIter.next();
                    try
                    {
                        request.cancel();
                    }
                    catch (Throwable t)
                    {
                        logger.debug(t);
                    }
                    try
                    {
                        request.close(REQUEST_STATUS_TERMINATED);
                    }
                    catch (Throwable t)
                    {
                        logger.debug(t);
                    }
                }
            }

            // The session is closed last, after all of its requests.
            session.close(Session.REASON_CLOSED);

        }
    }

    /**
     * Attempt to close the session, but don't close the socket unless all sessions have closed.
     */

    private boolean expireSession(CsSession session)
    {
        String sessionId = null;
        // The listener receives only the session object, so its id is found by identity in a
        // linear scan. If the session is no longer in the map, nothing happens, and true is still
        // returned.
        Iterator iter = sessionMap.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            if (entry.getValue() == session)
            {
                sessionId = (String) entry.getKey();
                break;
            }
        }
        if (sessionId != null)
        {
            closeSession(sessionId);
        }

        return true;
    }

    /**
    * @imports cannot be read or modified by this object
    * @post For the pair of given session ID and request = requestMap[given session ID, given request ID]
    *
    */
    
    public void putRequest(String sessionId, Request request)
    {
        boolean sessionActive = sessionMap.containsKey(sessionId);
        if (sessionActive)
        {
            Map map = requestMap.get(sessionId);
            if (map == null)
            {
                map = new ConcurrentHashMap();
                // If another thread installed a map for this session first, that map is used
                // instead, so no request is lost in the race.
                Map tmp = requestMap.putIfAbsent(sessionId, map);
                if (tmp != null) map = tmp;
            }
            map.put(request.getRequestId(), request);
            requestCount.incrementAndGet();
        }
        else
        {
            // A request for a session that is not, or no longer, active is closed with status 8
            // instead of being stored.
            request.close(REQUEST_STATUS_TERMINATED);
        }
    }

    /**
    *
    * @imports cannot be read or modified by this object
    * @post If there is no requestMap associated with the session ID then the return object is NULL
    * @post Else, return the object of the request in the map with given request ID
    *
    */
    
    public Request getRequest(String sessionId, String requestId, long bytesIn)
    {
        Map<String,Request> map = requestMap.get(sessionId);
        if (map != null)
        {
            // The given inbound bytes are credited to the request's SqlRequest, if it has one. The
            // result is null when either the session or the request is unknown.
            Request request = map.get(requestId);
            if (request != null)
            {
                SqlRequest sqlRequest = request.getResult().getSqlRequest();
                if (sqlRequest != null)
                    sqlRequest.incrementBytesIn(bytesIn);
            }
            return request;
        }
        else
        {
            return null;
        }
    }

    /**
    * @imports cannot be read or modified by this object
    *
    * This method removes the matching requests of the given session and closes each of them
    */
    
    public void closeRequest(String sessionId, String requestId, int closeStatus)
    {
        List<Request> closeList = new ArrayList<Request>();
        Map<String,Request> map = requestMap.get(sessionId);
        if (map != null)
        {
            Request request = map.remove(requestId);
            if (request != null)
            {
                closeList.add(request);
            }
            // A top-level id also takes its sub-requests. Appending "-" makes id "12" match "12-1"
            // and "12-2" but not "123-1". Ids that already contain '-' only remove themselves.
            if (requestId.indexOf('-') == -1)    // If not a sub-request id, also close requests whose ids start with "<requestId>-"
            {
                requestId = requestId + "-";
                Iterator iter = map.entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry<String,Request> entry = (Map.Entry)iter.next();
                    String key = entry.getKey();
                    if (key.startsWith(requestId))
                    {
                        closeList.add(entry.getValue());
                        iter.remove();
                    }
                }
            }
        }
        // Requests are closed only after the map has been walked and the entries removed, so no
        // close runs while the iteration is in progress.
        for (int i = 0; i < closeList.size(); i ++)
        {
            closeList.get(i).close(closeStatus);
        }
    }

    /**
     * This method cancels all requests (and result sets) associated with the specified sessionId/requestId.
     * <p>
     * Cancellation is best effort. The connection is not forcibly closed.
     *
     * @param sessionId : the session ID
     * @param requestId : the request ID; it may be a result set, but if a request then possibly several result sets
     *   exist
     */
    
    public void cancelRequest(String sessionId, String requestId)
    {
        List<Request> cancelList = new ArrayList<Request>();
        Map<String,Request> map = requestMap.get(sessionId);
        if (map != null)
        {
            Request request = map.get(requestId);
            if (request != null)
            {
                cancelList.add(request);
            }
            // Unlike closeRequest, cancelling leaves every matched request in the map, so it can
            // still be found and closed later.
            if (requestId.indexOf('-') == -1)    // If not result set id, then grab subref sets too
            {
                requestId = requestId + "-";
                Iterator iter = map.entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry<String,Request> entry = (Map.Entry)iter.next();
                    String key = entry.getKey();
                    if (key.startsWith(requestId))
                    {
                        cancelList.add(entry.getValue());
                    }
                }
            }
        }
        for (Request request : cancelList)
        {
            request.cancel();
        }
    }

    /**
    * @imports cannot be read or modified by this object
    *
    * This method closes all the non prepare requests associated with the given sessionId
    */
    
    public void closeAllNonPrepareRequests(String sessionId)
    {
        List<Request> cancelList = new ArrayList<Request>();
        Map map = requestMap.get(sessionId);
        if (map != null)
        {
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry)iter.next();
                Request request = (Request)entry.getValue();

                // Requests whose result is a PrepareResult stay in the map. All others are removed
                // and then closed with status 8.
                if (!(request.getResult() instanceof PrepareResult))
                {
                    cancelList.add(request);
                    iter.remove();
                }
            }
        }
        for (int i = 0; i < cancelList.size(); i ++)
        {
            cancelList.get(i).close(REQUEST_STATUS_TERMINATED);
        }
    }
    
    /**
    * @imports cannot be read or modified by this object
    * @post This object has the given received command sent to invokeNewClusterCommand(), invokeClusterCommand()
    *   or a new ServerCommand object
    * @post Logic to process the command in its own thread is enabled
    *
    */
    
    public void commandParsed(String cmdName, String sessionId, String requestId,
                              String[] args, Object[] fields, Object[][] rows, long bytesIn)
    {
        // A connection flagged for close accepts only commands starting with "cluster", plus ping,
        // ping2, stopserver and noop. Any other command gets the limit error and the connection is
        // closed. An accepted command clears the flag.
        if (needClose)
        {
            int maxSession = selectThread.getConfig().getMaxSessions();
            if (!cmdName.startsWith("cluster") && !AcceptableCommands.contains(cmdName))
            {
                connectionLimitExceeded(maxSession);
                return;
            }
            else
            {
                setNeedClose(false);
            }
        }

        setLastReceivedMessage(cmdName + " " + sessionId + " " + requestId);

        // Commands with the "nc." prefix go to the cluster node's message receiver, and "cluster."
        // commands are built by reflection. Only the remaining commands are handled by
        // ServerCommand.
        if (cmdName.startsWith(NEW_CLUSTER_PREFIX))
        {
            invokeNewClusterCommand(cmdName, sessionId, requestId, args, fields, rows, bytesIn);
        }
        else if (cmdName.startsWith("cluster."))
        {
            invokeClusterCommand(cmdName, sessionId, requestId, args, fields, rows, bytesIn);
        }
        else
        {
            AbstractCommand cmd = new ServerCommand(this, cmdName, sessionId, requestId, args, fields, rows, bytesIn);

            // These short control commands go to ThreadPool.runJobImmediately rather than to the
            // select thread's own pool. All other commands are queued on that pool.
            if (cmdName.equals("close") || cmdName.equals("ping") || cmdName.equals("ping2") ||
                cmdName.equals("stopserver") || cmdName.equals("noop") || cmdName.equals("handshake"))
            {
                ThreadPool.runJobImmediately(cmd);
            }
            else
            {
                selectThread.getThreadPool().runJob(cmd);
            }
        }
    }

    /**
    * @imports cannot be read or modified by this object
    * @post The transport mechanism for nc. commands is generating a message and send it to the receive() method of message receiver
    *
    */
    private void invokeNewClusterCommand(String cmdName, String sessionId, String requestId,
                                         String[] args, Object[] fields, Object[][] rows, long bytesIn)
    {
        CsSessionManager sessManager = selectThread.getSessionManager();
        ModuleManager moduleManager = sessManager.getChannelModule().getModuleManager();
        // At level 4 or below, cluster commands are dropped with only a warning, and no reply goes
        // to the client.
        if (moduleManager.getCurrentLevel() <= 4)
        {
            logger.warn("Unable to handle cluster commands at server level " + moduleManager.getCurrentLevel());
            return;
        }

        ServerNode node = moduleManager.getClusterManager().getServerNode();
        // Without a server node the client gets an error reply. If even that reply cannot be sent,
        // the connection is closed with that failure as its cause.
        if (node == null) // System has not been clustered
        {
            ServerCommand cmd = new ServerCommand(this, cmdName, sessionId, requestId, args, fields, rows, bytesIn);
            try
            {
                cmd.sendError("Clustering is not supported on this server");
            }
            catch (Throwable t)
            {
                logger.error(null, t);
                registerForClose(t);
            }
            return;
        }

        //
        // We're going to use reflection here since we need to use classes in the com.telrator.cluster package:
        //

        try {
            Method getMessageReceiverMethod = node.getClass().getMethod("getMessageReceiver");
            Object messageReceiver = getMessageReceiverMethod.invoke(node);

            // Build the message with the cluster prefix stripped off the command name:
            final Class [] messageConstructorArgumentClasses = new Class[] {String.class, String.class, String.class, Object[].class};
            // The prefix is stripped before the message is built, so "nc.join" reaches the
            // receiver as "join".
            Object [] messageConstructorArguments = new Object[] {cmdName.substring(NEW_CLUSTER_PREFIX.length()), sessionId, requestId, fields};
            Class messageClass = Class.forName("com.telrator.cluster.NewClusterNode$Message");
            Constructor messageClassConstructor = messageClass.getConstructor(messageConstructorArgumentClasses);
            Object message = messageClassConstructor.newInstance(messageConstructorArguments);

            // Prepare the receive method
            Method receiveMethod = messageReceiver.getClass().getMethod("receive", new Class[] {messageClass, ChannelConnection.class});
            receiveMethod.invoke(messageReceiver, new Object[] {message, this});
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
    * @imports cannot be read or modified by this object
    * @post A cluster command has been initialized and runs
    *
    */
    private void invokeClusterCommand(String cmdName, String sessionId, String requestId,
                                      String[] args, Object[] fields, Object[][] rows, long bytesIn)
    {
        CsSessionManager sessManager = selectThread.getSessionManager();
        ModuleManager moduleManager = sessManager.getChannelModule().getModuleManager();
        if (moduleManager.getCurrentLevel() <= 4)
        {
            logger.warn("Unable to handle cluster commands at server level " + moduleManager.getCurrentLevel());
            return;
        }

        // sessionId and requestId must not be null here, because their getClass() is called before
        // the try block. The constructor is looked up using the runtime class of this object.
        Class [] ctorArgsClasses = new Class[] {this.getClass(), cmdName.getClass(), sessionId.getClass(), requestId.getClass(),
                                                String[].class, Object[].class, Object[][].class, long.class, ModuleManager.class, };
        Object [] ctorArgsObjects = new Object[] {this, cmdName, sessionId, requestId, args, fields, rows, bytesIn, moduleManager};

        // Create and run the cluster command via reflection:
        try
        {
            Class cmdClass = Class.forName("com.telrator.cluster.IncomingClusterCommand");
            Constructor cmdConstructor = cmdClass.getConstructor(ctorArgsClasses);
            Object cmdObject = cmdConstructor.newInstance(ctorArgsObjects);
            Method cmdMethod = cmdClass.getMethod("run");
            cmdMethod.invoke(cmdObject);
        }
        catch (ClassNotFoundException e) // System has not been clustered
        {
            ServerCommand cmd = new ServerCommand(this, cmdName, sessionId, requestId, args, fields, rows, bytesIn);
            try
            {
                cmd.sendError("Clustering is not supported on this server");
            }
            catch (Throwable t)
            {
                logger.error(null, t);
                registerForClose(t);
            }
        }
        catch (Exception e)
        {
            logger.error(null, e);
        }
    }

    // =================================================================================================================

    /**
     * Handle an error in the command stream.  Log the message and write it to the channel.
     * @param msg  error message
     */

    public void commandError(String msg)
    {
        logger.error(msg);
        writeAsyncFatalError(msg);
    }

    /**
     * Write a fatal error message to an asynchronous channel - this is a utility method which write out a server
     * error lines to the client side.
     * @param response  the response token
     * @param msg  error message
     */
    private void writeAsyncFatalErrorToCluster(final String response, final String msg)
    {
        // Holding the write lock keeps this error frame from interleaving with other writes on the
        // shared encoder.
        synchronized (getWriteLock())
        {
            WireEncoder encoder = getEncoder();
            try
            {
                encoder.writeAscii(response);
                encoder.writeString(msg);
                encoder.sendCommand();
            }
            catch(IOException ex)
            {
                logger.clientError(null, ex);
            }
        }
    }

    /**
     * Write a fatal error message to an asynchronous channel.
     * @param msg  error message
     */
    private void writeAsyncFatalError(final String msg)
    {
        synchronized (getWriteLock())
        {
            WireEncoder encoder = getEncoder();
            try
            {
                // The fixed header "error -1 -1" is sent ahead of the message text.
                encoder.writeAscii("error -1 -1");
                encoder.writeString(msg);
                encoder.sendCommand();
            }
            catch(IOException ex)
            {
                logger.debug(null, ex);
            }
        }
    }

    /**
     * Notify the connection thread that the connection has completed.
     */

    public void channelConnect()
    {
        synchronized (getConnectLock())
        {
            // The flag is set under the connect lock, the same lock waitForConnect waits on, so
            // the waiting thread sees the change when it wakes.
            connectComplete = true;
            getConnectLock().notify();
        }
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public boolean registerForClose(final Throwable cause)
    {
        // The superclass reports whether this call actually registered the close. Only then is the
        // open count decremented, so each connection undoes exactly the one increment made in its
        // constructor.
        boolean closed = super.registerForClose(cause);
        if (!closed) return false;

        numOpenConnections.decrementAndGet();
        if (logger.isConnEnabled())
        {
            logger.info(getConnectionId() + " CLOSE" +
                        " from=" + getHost() + ":" + getPort() +
                        " requests=" + requestCount +
                        " count=" + numOpenConnections + " " + (cause == null ? "" : "ERROR"));
            // The close stack trace is captured only when connection logging is enabled.
            captureCloseStackTrace();
        }
        return true;
    }

    /**
     * Notify the connection thread that the channel should be closed, and gracefully close out all pending work.
     * @param cause  the Throwable that caused the channel to shut down.
     */

    public void channelClosePending(Throwable cause)
    {
        if (logger.isDebugEnabled()) logger.debug(Thread.currentThread().getName() + " is calling channelClosePending().");
        // The close is queued on the select thread first. Then both maps are emptied, so later
        // session and request lookups on this connection find nothing.
        pendingState = PENDING_CLOSE;
        selectThread.registerPendingRequest(this);

        final List<Request> requestList = new ArrayList<Request>();
        final List<CsSession> sessionList = new ArrayList<CsSession>();
        for (Map m : requestMap.values())
            requestList.addAll(m.values());
        requestMap.clear();

        sessionList.addAll(sessionMap.values());
        sessionMap.clear();

        // Cancel and close in a normal priority job; if we don't have any, don't bother to start a thread:
        if (requestList.size() > 0 || sessionList.size() > 0)
        {
            ThreadPool.runNormalPriorityJob(new CompositeRunnable("DBChannel-ClosePending", -1974)
            {
                public void run()
                {
                    if (logger.isDebugEnabled()) logger.debug("DBChannel-ClosePending is canceling all request in channelClosePending().");

                    for (Request request : requestList)
                    {
                        try
                        {
                            request.cancel();
                        }
                        catch (Throwable t)
                        {
                            logger.debug(t);
                        }
                        try
                        {
                            request.close(REQUEST_STATUS_TERMINATED);
                        }
                        catch (Throwable t)
                        {
                            logger.debug(t);
                        }
                    }

                    // Sessions are closed only after every request has been cancelled and closed,
                    // keeping the same order as CloseSessionCompositeRunnable.
                    for (CsSession session : sessionList)
                    {
                        session.getServerSession().close(Session.REASON_CLOSED);
                    }
                }
            });
        }
    }

    /**
     * Remove this connection from the select thread and close the socket shortly afterwards.
     */

    public void channelCloseFinish()
    {
        // The connection leaves the select thread at once, but the socket itself is closed 3000 ms
        // later on a pool thread.
        selectThread.removeConnection(this);

        ThreadPool.runNormalPriorityJob(new CompositeRunnable("DBChannel-CloseFinish")
        {
            public void run()
            {
                try
                {
                    Thread.sleep(3000);
                }
                catch (InterruptedException ex) {} // ignore

                closeSocket();
            }
        });
    }

    /**
     * Wait for registerForConnect instance to signal that the channel connection has completed.
     *
     * @param timeout  maximum time to wait, in seconds
     * @throws java.io.IOException on error.
     */

    public void waitForConnect(int timeout) throws IOException
    {
        synchronized (getConnectLock())
        {
            // A channel that is already connected skips the wait. A timeout of 0 also skips it,
            // because the loop condition is false from the start.
            connectComplete = isConnected();
            pendingState = PENDING_CONNECT;
            selectThread.registerPendingRequest(this);
            long start = System.currentTimeMillis();
            long cur = start;
            // The loop guards against early wakeups and ignored interrupts by re-reading the
            // clock. With timeout 30, after 12000 ms have passed it waits the remaining 18000 ms.
            // The remaining time is always positive here, so wait(0), which waits forever, is
            // never reached.
            while (!connectComplete && ((cur - start) < (timeout * 1000)))
            {
                try
                {
                    getConnectLock().wait((timeout * 1000) - (cur - start));
                }
                catch (InterruptedException ex)
                {
                    // Ignore
                }
                cur = System.currentTimeMillis();
            }
            String exMsg;
            // Success is judged by isConnected, not by the flag. A stored connect error message is
            // used first; otherwise the message reports the elapsed whole seconds, for example 30
            // after a 30500 ms wait.
            if (!isConnected())
            {
                exMsg = getConnectErrorMessage();
                if (exMsg == null)
                {
                    long end = System.currentTimeMillis();
                    exMsg = msg("1918042", Long.toString((end - start) / 1000));
                }
                throw new IOException(exMsg);
            }
        }
    }

    protected ResourceBundle getResourceBundle()
    {
        return rb;
    }
}
