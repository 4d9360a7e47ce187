package com.telrator.server.dbchannel;

import com.telrator.common.config.ConfigValue;
import com.telrator.common.config.NewConfig;
import com.telrator.common.net.AuthSSLX509TrustManager;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.EncryptedString;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.dbchannel.resources.DbChannelMessageKeys;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.security.KeyStoreUtil;

import cs.jdbc.driver.protocol.ChannelConnection;
import cs.jdbc.driver.protocol.Logger;
import cs.jdbc.driver.protocol.UnexpectedException;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Single NIO selector thread for dbchannel: it accepts cleartext and SSL clients, dispatches
 * connect, read and write readiness to the attached connections, and drains requests queued by
 * other threads. It also starts the monitor that pings idle connections and pushes cluster lists.
 */
public class RequestSelectThread extends CompositeRunnable implements DbChannelMessageKeys
{
    private static Logger logger = new ServerLogger(RequestSelectThread.class);
    
    /**
     * When true, run() logs read and write throughput figures about every ten seconds.
     */
    private static ConfigValue turboCv = ConfigValue.get("/server/config/debug/disableAllConnectionSafetyChecks"); 

    /**
     * Number of consecutive zero-result selects taken as a sign of Winsock bug 4881228.
     * 
     * The iteration count must be high enough to differentiate intentional idleness from the bug,
     * otherwise our server will get stuck in a loop and exhaust resources. It must also not be too
     * high, otherwise the CPU remains active for too long reducing throughput.
     */
    private final static int ZERO_SELECT_COUNT_THRESHOLD = 1000;

    /**
     * Maximum time in milliseconds between two zero-result selects for them to be counted as
     * consecutive.
     */
    private final static long ZERO_SELECT_TIME_THRESHOLD = 1000;

    /**
     * SSL Context for all connections
     */
    private static SSLContext sslContext;
    /**
     * Stays "initializing" until createSSLContext succeeds ("ok") or fails with a security
     * exception (the exception text); other failures leave it unchanged.
     */
    private static String sslStatus = "initializing";

    private CsConfig config;
    private CsExec exec;
    private CsSessionManager sessionManager;
    private final ThreadPool threadPool;

    /**
     * Filled by any thread through registerPendingRequest and drained only on the selector thread
     * after each select.
     */
    private ConcurrentLinkedQueue pending;
    private Selector selector;
    private boolean shutdown;
    private long lastStatsTime;
    private int consecutiveZeroSelectCount;
    private long lastZeroSelectTime;
    /**
     * Used as a concurrent set of live connections; every entry maps to the same shared
     * placeholder value.
     */
    private ConcurrentHashMap<ServerChannelConnection, Integer> registered;
    private Integer keyValue = new Integer(0);
    
    private DbchannelMonitorThread monitorThread;
    
    /**
     * SSL setup failure is logged, not thrown, so the thread still serves cleartext clients; run()
     * then skips the SSL port because sslContext stays null. The monitor job is started before the
     * selector is opened.
     */
    public RequestSelectThread(CsConfig config, CsExec exec, CsSessionManager sessionManager, ThreadPool threadPool)
    {
        super("DbChannel-RequestSelectThread");

        this.config = config;
        this.exec = exec;
        this.sessionManager = sessionManager;
        this.threadPool = threadPool;

        pending = new ConcurrentLinkedQueue();
        registered = new ConcurrentHashMap();
        
        LicenseManager lm = (LicenseManager) LicenseManager.Provider.getInstance();

        if (lm.isCisLite() == false) {
            if (createSSLContext(this.sessionManager.getChannelModule().getModuleManager()) == null) {
                logger.error("Unable to initialize SSL for dbchannel clients.  SSL service is disabled.");
            }
        }
        
        monitorThread=new DbchannelMonitorThread();
        getThreadPool().runJob(monitorThread);

        // open selector
        try {
            selector = Selector.open();
        } catch (IOException ex) {
            throw new UnexpectedException(ex);
        }

    }

    public CsConfig getConfig()
    {
        return config;
    }

    public CsExec getExec()
    {
        return exec;
    }

    public CsSessionManager getSessionManager()
    {
        return sessionManager;
    }

    public ThreadPool getThreadPool()
    {
        return threadPool;
    }

    /**
     * The connection is queued before the wakeup so the select it interrupts is followed by
     * processPendingRequests, which finds the entry.
     */
    public void registerPendingRequest(ServerChannelConnection conn)
    {
        pending.add(conn);
        wakeup();
    }

    /**
     * Each external wakeup makes select() return zero, so removing one from the count offsets the
     * increment that zero select adds to the Windows detection count.
     */
    public void wakeup()
    {
        // disregard wakeups from self to avoid possible never-ending wakeup loop
        if (Thread.currentThread() != this.getRunnableThread()) {

            // do NOT reset consecutiveZeroSelectCount on wakeups, since connection handling
            // would do this all the time and break the windows winsock hack detection logic
            if (consecutiveZeroSelectCount > 0) {
                consecutiveZeroSelectCount--;
            }

            selector.wakeup();
        }
    }

    void addConnection(ServerChannelConnection conn)
    {
        // putIfAbsent keeps a single entry when the same connection is added twice.
        registered.putIfAbsent(conn, keyValue);
    }

    void removeConnection(ServerChannelConnection conn)
    {
        registered.remove(conn);
    }
    
    /**
     * Snapshot of connections that are both connected and initialized; never null, empty when none
     * qualify. Iteration over the concurrent map is weakly consistent, so connections added or
     * removed meanwhile may or may not appear.
     */
    LinkedList<ServerChannelConnection> fetchConnections()
    {
    	LinkedList<ServerChannelConnection> conns=new LinkedList<ServerChannelConnection>();
        ServerChannelConnection tempConn=null;
    	Enumeration<ServerChannelConnection> keys = registered.keys();
        if (keys == null){
        	return conns;
        }
        while (keys.hasMoreElements()) {
        	tempConn= keys.nextElement();
        	if (tempConn==null) continue;
        	if (tempConn.isConnected() && tempConn.isInited()) conns.add(tempConn);
        }
    	return conns;
    }

    /**
     * Detect a strange condition on some Windows platforms where the selector keeps returning
     * zero'th key changes even though nothing is ready. If so, rebuild selector to work around
     * bug.
     * 
     * @param readyCount
     *            number of keys for which Selector.select() returned ready (which is hopefully
     *            zero)
     * @return true if we detected what looks like the bug
     */
    private boolean isWindowsChannelBug4881228(int readyCount)
    {
        // A backslash file separator is taken to mean Windows.
        if (File.separatorChar != '\\') {
            // don't penalize non-Windows platforms
            return false;
        }

        if (readyCount != 0) {
            // reset consecutive count of zero select when it finds something
            consecutiveZeroSelectCount = 0;
            return false;
        }

        // Only zero selects less than a second apart count. With the threshold of 1000, the 1001st
        // such select in a row reports the bug; a gap of 1001 ms or more restarts the count. The
        // first zero select after startup sees an elapsed time since 0 and always resets.
        long curTime = System.currentTimeMillis();
        long elapsedTime = curTime - lastZeroSelectTime;

        lastZeroSelectTime = curTime;

        if (elapsedTime > ZERO_SELECT_TIME_THRESHOLD) {
            // reset consecutive count of zero select when too much time
            // passed between them because presumably server wasn't idle.
            consecutiveZeroSelectCount = 0;
            return false;
        }

        consecutiveZeroSelectCount++;

        // protect against misdetection
        if (consecutiveZeroSelectCount > ZERO_SELECT_COUNT_THRESHOLD) {
            consecutiveZeroSelectCount = 0;
            // Clearing the timestamp makes the first zero select on the rebuilt selector start a
            // new count.
            lastZeroSelectTime = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * This is the main loop for handling incoming requests, such as when new connections are made.
     * An outgoing connection does not initiate that way, since it is handled by
     * ServerChannelConnection.waitForConnect().
     */
    @Override
    public final void run()
    {
        // The listening channels are kept here so they can be re-registered on a rebuilt selector
        // and closed in the finally block.
        ServerSocketChannel serverSocketChannel = null;
        ServerSocketChannel sslSocketChannel = null;
        boolean hitConnectionLimit = false;

        try {

            // register server port for new connections
            if (NewConfig.getBoolean("/server/jdbc/communications/cleartextEnabled")) {
                int dbPort = NewConfig.getInteger("/server/jdbc/communications/port");
                try {
                    //start listing for cleartext connections
                    serverSocketChannel = registerPort(selector, dbPort);
                } catch (IOException ex) {
                    logger.error(msg("1918037",Integer.toString(dbPort)), ex);
                    sessionManager.getChannelModule().getModuleManager().hardExit();
                }
            }
            // The SSL port is opened only when the SSL context was created.
            if (NewConfig.getBoolean("/server/jdbc/communications/sslEnabled") && RequestSelectThread.sslContext != null) {
                int sslPort = NewConfig.getInteger("/server/jdbc/communications/sslPort");
                try {
                    //start listing for ssl connections
                    sslSocketChannel = registerPort(selector, sslPort);
                } catch (IOException ex) {
                    logger.error(msg("1918038",Integer.toString(sslPort)), ex);
                    sessionManager.getChannelModule().getModuleManager().hardExit();
                }
            }
            
            // main processing loop
            while (!shutdown) {
                try {

                    int readyCount = 0;

                    try {
                        readyCount = selector.select();
                    }
                    // selector was closed
                    catch (ClosedSelectorException ex) {
                        readyCount = -1;
                    }

                    // rebuild the selector and its selection keys when it was closed or the bug was detected
                    if (readyCount == -1 || isWindowsChannelBug4881228(readyCount)) {
                        // re-create selection keys compensating for buggy NIO sockets
                        logger.error("windows channel bug 4881228");
                        // Keys are not carried to the new selector: pending connects are cancelled
                        // and connections reading input are closed, so those clients must
                        // reconnect. Only the listening channels are re-registered below.
                        Iterator keyIter = selector.keys().iterator();
                        while (keyIter.hasNext()) {
                            SelectionKey key = (SelectionKey) keyIter.next();
                            int interestOps = key.interestOps();
                            if ((interestOps & SelectionKey.OP_CONNECT) != 0) {
                                // need to pump pending connect operation the other way
                                key.cancel();
                            }
                            if ((interestOps & SelectionKey.OP_READ) != 0) {
                                // server connection should be closed
                                ((ChannelConnection)key.attachment()).registerForClose(null);
                            }
                        }

                        // re-register ServerSocketChannel
                        selector.close();
                        selector = Selector.open();
                        if (serverSocketChannel != null) {
                            serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
                        }
                        if (sslSocketChannel != null) {
                            sslSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
                        }

                    } else if (readyCount == 0) {

                        // receiving no selected keys is a normal Java NIO behavior due
                        // to another thread calling selector.wakeup().

                        logger.debug("select wakeup");

                    } else {

                        // process selection keys
                        Iterator keyIter = selector.selectedKeys().iterator();
                        
                        // Order per key is connect, accept, read, write. After each step the key
                        // may have been cancelled, and the remaining readiness checks are skipped
                        // for an invalid key.
                        processingloop: while (keyIter.hasNext()) {

                            SelectionKey key = (SelectionKey) keyIter.next();
                            // Removed from the selected set before handling; a key left in the set
                            // would be reported again after the next select.
                            keyIter.remove();

                            if (logger.isDebugEnabled()) {
                                logger.debug("SELECTION KEY ready" + ", where attachment="
                                        + key.attachment() + " read=" + key.isReadable()
                                        + " write=" + key.isWritable() + " connect="
                                        + key.isConnectable() + " accept=" + key.isAcceptable());
                            }

                            if (key.isConnectable()) {
                                ((ChannelConnection)key.attachment()).finishConnect();
                                if (!key.isValid()) {
                                    continue processingloop;
                                }
                            }

                            if (key.isAcceptable()) {
                                ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
                                try {
                                    SSLEngine sslEngine = null;

                                    // Identity comparison with the SSL listener decides the
                                    // engine; cleartext connections get a null engine.
                                    if (ssc == sslSocketChannel) {
                                        //create a new ssl engine object
                                        sslEngine = RequestSelectThread.sslContext.createSSLEngine();

                                        //if ssl client authentication is enabled
                                        if (NewConfig.getBoolean("/server/communications/enableClientAuthentication")) {
                                                // Need requires a client certificate; want only
                                                // requests one and continues the handshake without
                                                // it.
                                                sslEngine.setNeedClientAuth(true);
                                        } else {
                                            sslEngine.setWantClientAuth(true);
                                        }
                                        sslEngine.setUseClientMode(false);
                                        
                                        boolean weakEncryptionKeyCheck = !((LicenseManager) LicenseManager.Provider.getInstance()).isServerEncryptionStrong();
                                        String[] cipherSuites = KeyStoreUtil.getEnabledCipherSuites(weakEncryptionKeyCheck);
                                        // An empty list leaves the engine's default cipher suites
                                        // enabled.
                                        if (cipherSuites.length != 0) {
                                            sslEngine.setEnabledCipherSuites(cipherSuites);
                                        }

                                        if (logger.isDebugEnabled()) {
                                            logger.debug("");
                                            logger.debug("run() SSL info");
                                            logger.debug("weak encryption key check " + "\"" + weakEncryptionKeyCheck + "\"");
                                            logger.debug("want client auth " + "\"" + sslEngine.getWantClientAuth() + "\"");
                                            logger.debug("need client auth " + "\"" + sslEngine.getNeedClientAuth() + "\"");
                                            logger.debug("use client mode " + "\"" + sslEngine.getUseClientMode() + "\"");
                                            logger.debug("cipher suites (supported) "
                                                            + Arrays.asList(sslEngine.getSupportedCipherSuites()));
                                            logger.debug("cipher suites (enabled) "
                                                            + Arrays.asList(sslEngine.getEnabledCipherSuites()));
                                        }
                                    }

                                    // accept the new connection
                                    ServerChannelConnection conn = new ServerChannelConnection(this, ssc.accept(),sslEngine,true);

                                    conn.setConnectTime(System.currentTimeMillis());
                                    
									// Zero means no session limit. The count is the selector's
									// registered keys minus one, taken before the new connection
									// registers; with maxSessions 10 and 12 keys, 11 > 10 and the
									// connection is marked for close.
									int maxSessions = config.getMaxSessions();
									if (!sessionManager.getChannelModule()
											.canAcceptSessions()) {
										// wait and then if still not allowed, just refuse the connection
										sessionManager.getChannelModule()
												.waitForAcceptSessions();
										if (!sessionManager.getChannelModule().canAcceptSessions()) {
											// require close so resources can be freed
											conn.setNeedClose(true);
										}
										// register socket to read in event loop
										conn.registerForRead(selector);
										addConnection(conn);
									} 
									else if (maxSessions != 0 && selector.keys().size() - 1 > maxSessions) {
                                        // require close so resources can be freed
                                        conn.setNeedClose(true);

                                        // register socket to read for close in event loop
                                        conn.registerForRead(selector);
                                        addConnection(conn);
                                        // log that they hit the connection limit
                                        if (!hitConnectionLimit) {
                                            String errmsg = msg("1918008",Integer.toString(maxSessions));

                                            logger.error(errmsg);
                                            logger.clientError(errmsg);
                                            hitConnectionLimit = true;
                                        }
                                    } else {
                                        // register socket to read in event loop
                                        conn.registerForRead(selector);
                                        addConnection(conn);
                                        hitConnectionLimit = false;
                                    }
                                } catch (IOException ex) {
                                    logger.error(new DbchannelRuntimeException(ex,"1918039"));
                                }
                                if (!key.isValid()) {
                                    continue processingloop;
                                }
                            }

                            // Any failure in handling input closes only that connection; the loop
                            // goes on with the other keys.
                            if (key.isReadable()) {
                                try {
                                    //process the incoming command.
                                    ((ChannelConnection)key.attachment()).processInput();
                                } catch (Throwable ex) {
                                    logger.error(ex);
                                    ((ChannelConnection)key.attachment()).registerForClose(ex);
                                }
                                if (!key.isValid()) {
                                    continue processingloop;
                                }
                            }

                            if (key.isWritable()) {
                                try {
                                    ((ChannelConnection)key.attachment()).processOutput();
                                } catch (Throwable ex) {
                                    
                                	DbchannelRuntimeException iex = new DbchannelRuntimeException(ex,"1918040");
                                    logger.error(iex);
                                    ((ChannelConnection)key.attachment()).registerForClose(iex);
                                }
                                if (!key.isValid()) {
                                    continue processingloop;
                                }
                            }
                        }
                    }

                    // after dealing with selection keys, process pending requests
                    //
                    processPendingRequests();

                    // report performance numbers
                    if (turboCv.getBoolean()) {

                        // lastStatsTime starts at 0, so the first check fires at once. Example:
                        // period 12000 ms and 600000 bytes read gives 600000*1000/12000 = 50000
                        // b/s. Counters are reset after each report.
                        long period = System.currentTimeMillis() - lastStatsTime;

                        if (period > 10 * 1000) {

                            // normalize numbers into units/second
                            long rps = (1000 * ChannelConnection.bytesRead.get()) / period;
                            long wps = (1000 * ChannelConnection.bytesWritten.get()) / period;

                            // normalize numbers into units/message
                            long rpm = ChannelConnection.bytesRead.get()
                                    / Math.max(1, ChannelConnection.numReads.get());
                            long wpm = ChannelConnection.bytesWritten.get()
                                    / Math.max(1, ChannelConnection.numWrites.get());

                            // normalize numbers into messages/second
                            long rmps = (1000 * ChannelConnection.numReads.get()) / period;
                            long wmps = (1000 * ChannelConnection.numWrites.get()) / period;

                            // reset counters
                            ChannelConnection.bytesRead.set(0);
                            ChannelConnection.numReads.set(0);
                            ChannelConnection.bytesWritten.set(0);
                            ChannelConnection.numWrites.set(0);

                            logger.info("\n  " + "Read:   " + rps + " b/s, " + rpm + " b/msg, "
                                            + rmps + " msgs/s" + "\n  " + "Write: " + wps
                                            + " b/s, " + wpm + " b/msg, " + wmps + " msgs/s");

                            lastStatsTime = System.currentTimeMillis();
                        }
                    }
                } catch (Throwable ex) {
                    // Any failure in an iteration is logged and followed by a one-second pause, so
                    // a repeating error does not spin the loop or flood the log.
                    logger.error(ex.getMessage(), ex);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex2) {
                        // ignore
                    }
                }
            }
        } 
        finally {
        	
            // release resources
            if (selector != null) {
                // Close failures are ignored so that every remaining resource is still released.
                try {
                    selector.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
            if (serverSocketChannel != null) {
                try {
                    serverSocketChannel.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
            if (sslSocketChannel != null) {
                try {
                    sslSocketChannel.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
    }

    /** Register port to listen for incoming connections
     * @param port
     * @return The server socket channel object listening to the port
     * @throws IOException when socket operations fail
     */
    private ServerSocketChannel registerPort(Selector selector, int port) throws IOException
    {


        // Non-blocking mode must be set before register(), which rejects a blocking channel. The
        // address has no host, so the port is bound on all local interfaces.
        ServerSocketChannel ssc = ServerSocketChannel.open();
        ssc.configureBlocking(false);

        InetSocketAddress addr = new InetSocketAddress(port);
        ssc.socket().bind(addr);

        ssc.register(selector, SelectionKey.OP_ACCEPT);
        return ssc;
    }

    private void processPendingRequests()
    {
        ServerChannelConnection conn = null;
        // Drains until empty, including requests queued while draining.
        while ((conn = (ServerChannelConnection) pending.poll()) != null) {
            conn.handlePendingRequest(selector);
        }
    }

    /**
     * The flag is set before the wakeup so the interrupted select sees it when the loop condition
     * is checked.
     */
    public void shutdown()
    {
        shutdown = true;
        wakeup();
    	monitorThread.shutdown();
    }

    /**
     * Create connection to a server.
     * @param host host name
     * @param port Port number
     * @param timeoutMs time to wait for the connection to complete
     * @return ServerChannelConnection
     * @throws IOException
     */
    public final ServerChannelConnection openChannel(String host, int port, int timeoutMs)
            throws IOException
    {

        // configure channel
        InetAddress hostAddr = InetAddress.getByName(host);
        // if (calling remotehost == localhost) then use loopback address
        if (hostAddr.equals(InetAddress.getLocalHost())) {
            hostAddr = InetAddress.getByName("localhost");
        }
        InetSocketAddress channelAddr = new InetSocketAddress(hostAddr, port);

        SocketChannel channel = SocketChannel.open();
        channel.configureBlocking(false);
        channel.socket().setTcpNoDelay(true);
        channel.connect(channelAddr);

        // configure ssl engine
        SSLEngine sslEngine = null;
        LicenseManager lm = (LicenseManager) LicenseManager.Provider.getInstance();
        boolean isCisLite = lm.isCisLite();

        // suppress ssl if tested for in server selector thread and unable to create context
        if (RequestSelectThread.sslContext != null && isCisLite == false && NewConfig.getBoolean("/server/config/debug/disableSSL") == false) {
            sslEngine = RequestSelectThread.sslContext.createSSLEngine();
            // let client setup ssl connection with server
            sslEngine.setUseClientMode(true);

            boolean weakEncryptionKeyCheck = !lm.isServerEncryptionStrong();
            String[] cipherSuites = KeyStoreUtil.getEnabledCipherSuites(weakEncryptionKeyCheck);
            if (cipherSuites.length != 0) {
                sslEngine.setEnabledCipherSuites(cipherSuites);
            }
        }

        // false marks the outgoing side; accepted connections pass true.
        ServerChannelConnection conn = new ServerChannelConnection(this, channel, sslEngine,false); // client

        // wait for the asynchronous SocketChannel.connect() to complete
        //
        conn.waitForConnect(timeoutMs);

        conn.setConnectTime(System.currentTimeMillis());

        return conn;
    }

    /**
     * Create SSLContext for connecting via SSL using information in custom
     * server keystores.
     */
    private static SSLContext createSSLContext(ModuleManager moduleManager)
    {
    	if (sslContext != null){
    		return sslContext;
    	}
        try {
            boolean strongLicenseInstalled =
                ((LicenseManager) LicenseManager.Provider.getInstance()).isServerEncryptionStrong();

            KeyStore keyStore = null;
            if (strongLicenseInstalled) {
                // try loading strong settings, in case only half-way done
                try {
                
                    keyStore = KeyStoreUtil.loadKeyStore(strongLicenseInstalled);

                } catch (Exception e) {

                    logger.log("Unable to load strong truststore file.\nReason: " + e.getMessage());

                    // Revert to weak encryption if unexpected error encountered
                    strongLicenseInstalled = false;
                    // The flag is also cleared so the alias, password and truststore below use the
                    // weak settings matching this keystore.
                    keyStore = KeyStoreUtil.loadKeyStore(strongLicenseInstalled);
                }
            } else {
                // weak encryption because strong is false
                keyStore = KeyStoreUtil.loadKeyStore(strongLicenseInstalled);
            }

            // filtered for keystores with more than one key (key store)
            String keyStoreAlias = "";
            EncryptedString keyStorePassword = null;
            if (strongLicenseInstalled) {
                // filtered for keystores with more than one key (key store)
                keyStoreAlias = NewConfig.getString("/server/communications/strongKeystoreKeyAlias");
                // filtered decryted (key store)
                keyStorePassword = NewConfig.getPasswordString("/server/communications/strongKeystorePassword");
            } else {
                // filtered for keystores with more than one key (key store)
                keyStoreAlias = NewConfig.getString("/server/communications/keystoreKeyAlias");
                // filtered decryted (key store)
                keyStorePassword = NewConfig.getPasswordString("/server/communications/keystorePassword");
            }

            // An empty or null alias leaves the keystore unfiltered, so every key in it is
            // offered.
            if (keyStoreAlias != null && keyStoreAlias.length() > 0) {

                // verify aliases before filtering keystore, otherwise will never find aliases
                if (!com.telrator.common.security.KeyStoreUtil.isAliasInKeyStore(keyStore, keyStorePassword.getClearText(), keyStoreAlias)) {
                    throw new IllegalStateException("Key alias \"" + keyStoreAlias + "\" not found in keystore. Please review your server keystore key alias configuration.");
                }

                KeyStoreUtil.filterKeystoreByAlias(keyStore, keyStoreAlias);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("");
                logger.debug("createSSLContext");
                logger.debug(com.telrator.common.security.KeyStoreUtil.printKeyStore(keyStore, keyStorePassword.getClearText()));
            }

            KeyManagerFactory kmfactory = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmfactory.init(keyStore, keyStorePassword.getClearText().toCharArray());
            KeyManager[] keymanagers = kmfactory.getKeyManagers();

            // load all trust manager keys
            KeyStore trustStore = KeyStoreUtil.loadTrustStore(strongLicenseInstalled);

            if (logger.isDebugEnabled()) {
                logger.debug("");
                logger.debug("createSSLContext");
                logger.debug(com.telrator.common.security.KeyStoreUtil.printTrustStore(trustStore));
            }

            TrustManagerFactory tmfactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmfactory.init(trustStore);
            TrustManager[] trustmanagers = tmfactory.getTrustManagers();

            // wrap the X509 trust managers
            for (int i = 0; i < trustmanagers.length; i++) {
                if (trustmanagers[i] instanceof X509TrustManager) {
                    trustmanagers[i] = new AuthSSLX509TrustManager((X509TrustManager) trustmanagers[i]);
                }
            }

            RequestSelectThread.sslContext = SSLContext.getInstance("TLS");
            // A null source of randomness makes the context use the platform default.
            RequestSelectThread.sslContext.init(keymanagers, trustmanagers, null);
            RequestSelectThread.sslStatus = "ok";

            return RequestSelectThread.sslContext;

        } catch (GeneralSecurityException e) {

            logger.error("createSSLContext failed", e);

            RequestSelectThread.sslStatus = e.toString();

            // allow this to return a disabled SSL status
            return null;

        } catch (CompositeSecurityException e) {

            logger.error("createSSLContext failed", e);

            RequestSelectThread.sslStatus = e.toString();

            // allow this to return a disabled SSL status
            return null;

        } catch (Exception e) {

            logger.error("createSSLContext failed", e);

            // allow this to return a disabled SSL status
            return null;
        }
    }

    /**
     * Return status of SSL. Can be "initializing", "ok", or error text.
     */
    public static String getSSLStatus() 
    {
        return RequestSelectThread.sslStatus;
    }
    
    /**
     * Runs once a second in the thread pool: a noop to every ready connection every five minutes
     * and a cluster list to changed connections every twenty minutes. Both timestamps start at 0,
     * so both run on the first pass. After shutdown() the loop ends within about a second.
     */
    private class DbchannelMonitorThread extends CompositeRunnable{

    	// send sync server list every twenty minutes;
    	private long lastSynClusterTime;
    	// send getconnectionalive flag every 5 minutes;
    	private long lastDetectTime;
    	private volatile boolean shutdown = false;
    	
    	public DbchannelMonitorThread(){
    		super("DBChannel-Monitorthread");
    	}
    	@Override
    	public void run()
    	{
    		do{
    	       detectConnectionAlive();
    	       syncClusterList(); 
    	       try{
    	       Thread.sleep(1000);} catch(Exception ex){};
    		}while(!shutdown); 
    	}
    	
    	public void shutdown()
        {
            shutdown = true;    
        }
    	
    	/**
    	 * Sends only to connections whose cluster list differs from the current one. The header
    	 * carries "-2" ids; each server is one "cluster" row, or a single "Null" row when there
    	 * are none. Writing under the connection's write lock keeps the message from interleaving
    	 * with other output on that connection.
    	 */
    	private void syncClusterList()
    	{
    		  // sync interval in milli seconds
    		  long synClusterInterval = 1200 * 1000L;
    		  if(synClusterInterval==0)return;
    	      long currentTime = System.currentTimeMillis();    
    	      if(currentTime-lastSynClusterTime>synClusterInterval){	    	  
    	    	 LinkedList<ServerChannelConnection> readyConns = fetchConnections();    	     
    	      	   if (readyConns!=null&&readyConns.size()>0) {
    	    	   ModuleManager moduleManager = sessionManager.getChannelModule().getModuleManager();
       	    	   String[] newclusters=config.getClusterServers(moduleManager);  
    	    	   ServerChannelConnection tempConn=null;
    	    	   //loop through all connections
    	    	   for(int i=0;i<readyConns.size();i++){
    	    		tempConn=readyConns.get(i);
    	    		try{
    	    	       //check if server list is different
    	    	       if(!tempConn.isClusterChanged(newclusters)){ 
    	    	    	   continue;
    	    	       }
    	    	       //send it only once when there is new cluster list change;
    	    	    	 synchronized (tempConn.getWriteLock())
   			             {
    	    	           WireEncoder encoder = tempConn.getEncoder();  	        	         
        	         
    	    	           // write the info with type result;
    	    	           encoder.writeHeader("result", "-2", "-2");
						   //send list of servers to client
    	    	     	   if (newclusters != null && newclusters.length != 0) {
							for (int k = 0; k < newclusters.length; k++) {
								encoder.writeRow();
								encoder.writeString("cluster");
								encoder.writeString(newclusters[k]);
								}
							} 
							else {
								encoder.writeRow();
								encoder.writeString("cluster");
								encoder.writeString("Null");								
								}
    	    	     	  encoder.sendCommand();
   			             }
    	    		  } catch (IOException iex)    	    		       
    	    		   {    	    			   
    	    			   // A failed write closes that connection; other failures are swallowed
    	    			   // so one connection cannot stop the pass over the rest.
    	    			   tempConn.registerForClose(iex);    	    			  
    	    		   }
    	    		   catch(Throwable t)
    	    		   {
    	    			
    	    		   }
    	    	   }
    	      	   }
    	    	   
    	    	   // Updated even when there were no connections, so the next attempt waits a full
    	    	   // interval.
    	    	   lastSynClusterTime=System.currentTimeMillis();
    	      }
    	}
    	
    	private void detectConnectionAlive(){
    		//check every 5 minutes
		  long noopInterval = 300 * 1000L;
		  if(noopInterval==0) return;
	      long currentTime = System.currentTimeMillis();    
	      if(currentTime-lastDetectTime>noopInterval){	    	  
	    	 LinkedList<ServerChannelConnection> readyConns = fetchConnections();    	     
	      	   if (readyConns!=null&&readyConns.size()>0) {
	    	   ServerChannelConnection tempConn=null;
	    	   //loop through all connections
	    	   for(int i=0;i<readyConns.size();i++){
	    		tempConn=readyConns.get(i);
	    		try{
	    	       //ok, try to write the message to client
	    	       synchronized(tempConn.getWriteLock())
			       {
	    	    	   //no consequence for client to receive this. just to test if it is in stale connection;	         	        	         
	    	           WireEncoder encoder=tempConn.getEncoder();
	    	           // The "-1" noop exists only to surface dead connections: a write failing
	    	           // with IOException closes that connection.
	    	           encoder.writeHeader("noop","-1","-1");
	    	           encoder.sendCommand();    	    	           
			       }	    	       
	    		  }catch (IOException iex){
	    			  
	    			   tempConn.registerForClose(iex);
	    			    
			       }catch(Throwable t){
		    			//ignore it
		    	   }		    	    	   
	    	     }
	      	   }
	       	     lastDetectTime=System.currentTimeMillis();
	       	     
	    	}
	      
	      }    		
    }   

    
    private static String msg(String key)
    {
        return GetMessage.msg(key);
    }

    private static String msg(String key, String param1)
    {
        return GetMessage.msg(key, param1);
    }
}
