package com.telrator.server.services;

import com.telrator.base.FileFinder;
import com.telrator.common.ProfileTime;
import com.telrator.common.config.Cmd;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.net.AuthSSLProtocolSocketFactory;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SubjectSecurityService;
import com.telrator.common.thread.ThreadPool;
import com.telrator.common.transform.model.function.TmFunctionManager;
import com.telrator.data.internal.MemorySizeTestHandler;
import com.telrator.server.cluster.ClusterManager;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.config.NewServerConfig;
import com.telrator.server.dbchannel.ChannelManager;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.security.KeyStoreUtil;
import com.telrator.server.security.authenticator.spi.AuthenticationRegistrar;
import com.telrator.server.security.services.AuthenticationLockoutService;
import com.telrator.server.security.services.ServerIdentityService;
import com.telrator.server.security.services.ServerSubjectSecurityService;
import com.telrator.server.soa.deployment.AccessToolsUriFilter;
import com.telrator.server.soa.deployment.AuthenticationFilter;
import com.telrator.server.soa.deployment.AuthenticationFilterNonSoa;
import com.telrator.server.soa.deployment.BundleImportResolverServlet;
import com.telrator.server.soa.deployment.CompositeGzipFilter;
import com.telrator.server.soa.deployment.DeployProperties;
import com.telrator.server.soa.deployment.DeployTlv;
import com.telrator.server.soa.deployment.HttpsWSDLFilter;
import com.telrator.server.soa.deployment.MultiPartCommonsFilter;
import com.telrator.server.soa.deployment.TransactionFilter;
import com.telrator.server.soa.runtime.binding.ws.CisAxis2ServiceServlet;
import com.telrator.server.transform.ServerFunctionLoader;
import com.telrator.server.trigger.TriggerManager;
import com.telrator.server.ws.jettyserver.JettyHttpServerAdaptor;
import com.telrator.server.ws.jettyserver.JettyHttpsServerAdaptor;
import com.cs.admin.monitor.MonitorConnection;
import com.cs.admin.monitor.MonitorConnectionFactory;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import javax.net.ssl.SSLContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.log4j.PropertyConfigurator;
import org.apache.tuscany.sca.assembly.Binding;
import org.apache.tuscany.sca.assembly.Composite;
import org.apache.tuscany.sca.assembly.Service;
import org.apache.tuscany.sca.binding.ws.WebServiceBinding;
import org.apache.tuscany.sca.binding.ws.axis2.Axis2ServiceServlet;
import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.core.ModuleActivator;
import org.apache.tuscany.sca.host.http.SecurityContext;
import org.apache.tuscany.sca.host.http.ServletHost;
import org.apache.tuscany.sca.host.http.ServletHostExtensionPoint;
import org.apache.tuscany.sca.host.http.ServletMappingException;
import org.apache.tuscany.sca.work.WorkScheduler;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.handler.DefaultHandler;
import org.mortbay.jetty.handler.HandlerCollection;
import org.mortbay.jetty.handler.HandlerList;
import org.mortbay.jetty.handler.RewriteHandler;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterMapping;
import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.servlet.ServletMapping;
import org.mortbay.jetty.webapp.WebAppContext;
import org.mortbay.log.Log;
import org.mortbay.thread.QueuedThreadPool;
import org.mortbay.xml.XmlConfiguration;

/**
 * CompositeServer is the implementation class for {@link ServletHost ServletHost} and {@link ModuleActivator} of
 * Apache Tuscany such that servlets can be programmatically added to the Tuscany runtime.
 *
 */
public class CompositeServer implements ServletHost, ModuleActivator
{
    /**
     *  Composite runtime monitor implementation
     */
    public static class RuntimeMonitor
    {
    	/**
    	 * Maximum thread pool threshold
    	 */
    	public static final double ACTIVITY_LEVEL_THRESHOLD = 10.0;
    	
    	/**
    	 * Number of processors on which CDMS is started
    	 */
    	private static volatile int numberOfProcessors = 0;
    	
        /**
         * Returns server activity. Activity level will be equal to {@link #ACTIVITY_LEVEL_THRESHOLD} if
         * system has number of threads such that number of threads per number of processors equals CDMS hardcoded
         * activity level threshold.
         * 
         * @return server activity level
         */
        public static double getActivityLevel()
        {
        	// The processor count is read lazily on first use and then cached. Two threads racing
        	// here would both store the same value from availableProcessors().
        	if (numberOfProcessors == 0) numberOfProcessors = Runtime.getRuntime().availableProcessors();
        	
            if (logger.isDebug()) {
            	logger.debug("HTTP thread count = " + 
            			((httpConnector == null) ? 0 : httpConnector.getActiveCount()) +
            			" HTTPS thread count = " +
            			((httpsConnector == null) ? 0 : httpsConnector.getActiveCount()) +
            			" DB channel thread count = " +
            			ChannelManager.Provider.getInstance().getActiveCount() +
            			" Common thread count = " + 
            			ThreadPool.getCommonPoolsActiveCount());
            }
            // The level is the number of active threads per processor, summed over the HTTP and
            // HTTPS connectors, the DB channel pool, the common pools and the trigger worker pool.
            // For example, 40 active threads on 4 processors give 10.0, which equals
            // ACTIVITY_LEVEL_THRESHOLD. A connector that was never created counts as 0.
            return (((httpConnector == null) ? 0 : httpConnector.getActiveCount()) +
            		((httpsConnector == null) ? 0 : httpsConnector.getActiveCount()) +
                    ChannelManager.Provider.getInstance().getActiveCount() +
                    ThreadPool.getCommonPoolsActiveCount() +
                    TriggerManager.Provider.getInstance().getWorkerPool().getActiveCount()) /
                    (double)numberOfProcessors;
        }

        /**
         * Returns number of processors on which CDMS is started
         * 
         * @return number of processors
         */
        public static int getNumberOfProcessors() {
        	if (numberOfProcessors == 0) numberOfProcessors = Runtime.getRuntime().availableProcessors();
        	return numberOfProcessors;
        }
    }

    /**
	 * Logger object to be used for logging.
	 */
	private static Logger logger = Logger.getLogger(CompositeServer.class);

	private static Server server;
	private static HttpServer httpServer;
	private static HttpsServer httpsServer;

	private static ServletHandler scaServletHandler;

	/**
	 * This one rewrite handler both hosts the /sca context and holds the external to internal path
	 * rules.
	 */
	private static RewriteHandler rewriteHandler = new RewriteHandler();

	private static RewriteMapping rewriteMapping = new RewriteMapping(rewriteHandler);

	private static final String SCA_CONTEXT_PATH = "/sca";
	private static final String ROOT_CONTEXT_PATH = "/";

	private static CompositeSocketConnector httpConnector;
	private static CompositeSSLSocketConnector httpsConnector;

	private static String httpsStatus;

	/**
	 * Module manager.
	 */
	private static ModuleManager moduleManager;

	/**
	 * These constants are process exit codes for the command-line client mode.
	 */
	private static final int INVALID_SINGLE_ARGUMENT = 2;
	private static final int MISSING_USER_ARGUMENTS = 3;
	private static final int MISSING_PASSWORD_ARGUMENTS = 4;
	private static final int MISSING_ARGUMENTS = 5;
	private static final int INVALID_SERVER_PORT_ARGUMENTS = 6;
	private static final int MISSING_SERVER_PORT_ARGUMENTS = 7;
	private static final int MISSING_SERVER_HOSTNAME_ARGUMENTS = 8;

	private static WebAppContext odataContext;

	/**
	 * Adds the HTTP connector to configure Jetty to accept unsecured HTTP traffic, if it not disallowed through
	 * the "disable" configuration attribute.
	 */
	private static void addHttpConnector()
	{
		// Does Composite Server disallow HTTP connections?
        boolean disableHTTP = NewConfig.getBoolean("/server/webservices/communications/http/disable");

		// When HTTP is disabled, httpConnector stays null, and getActivityLevel counts it as 0.
		if(disableHTTP)
		{
            logger.info("Composite Server disallows unsecured HTTP connections.");
		}
		else
		{// add HTTP connector
            logger.info("Composite Server allows HTTP connections.");

            boolean useBIOConnectors = NewConfig.getBoolean("/server/config/net/useBlockingIOConnectors");
            if (useBIOConnectors) {
            	logger.info("Composite Server uses Blocking IO connectors for communication.");
            }
			httpConnector = new CompositeSocketConnector(useBIOConnectors);
			
			// On Windows, address reuse can let another socket bind a port already in use, so it
			// is switched off there.
			if (isWindows()) {
                httpConnector.setReuseAddress(false);
			}
			  httpConnector.setPort(NewConfig.getInteger("/server/webservices/communications/http/port"));

			  QueuedThreadPool threadPool = new QueuedThreadPool();

			  threadPool.setName("http"); //Thread name
			  threadPool.setMinThreads(   NewConfig.getInteger("/server/webservices/communications/http/minThreads")); //最小线程数:至少有几个线程是永远存活的.
			  threadPool.setMaxThreads(    NewConfig.getInteger("/server/webservices/communications/http/maxThreads"));
            threadPool.setLowThreads     (  NewConfig.getInteger("/server/webservices/communications/http/lowResources"));
			threadPool.setMaxIdleTimeMs(NewConfig.getInteger("/server/webservices/communications/http/maxIdleTime"));//最大空闲时长:所有空闲的线程存在的最大时长, 标记为空闲时长.
            threadPool.setThreadsPriority(1);
            threadPool.setSpawnOrShrinkAt(NewConfig.getInteger("/server/webservices/communications/http/spawnOrShrinkAt"));

            httpConnector.setThreadPool(threadPool); //使用org.mortbay.thread.QueuedThreadPool作为线程池.
            httpConnector.setLowResourceMaxIdleTime( NewConfig.getInteger("/server/webservices/communications/http/lowResourceMaxIdleTime"));
		
			httpConnector.setAcceptQueueSize(NewConfig.getInteger("/server/webservices/communications/http/acceptQueueSize")); //Set the accept queue size (also known as accept backlog).
			
		// Confidential and integral traffic is pointed at the HTTPS port, which is where Jetty
		// sends redirects for such constraints.
		httpConnector.setConfidentialPort(NewConfig.getInteger("/server/webservices/communications/https/port"));
        httpConnector.setIntegralPort(NewConfig.getInteger("/server/webservices/communications/https/port"));
        // Size of the buffer into which the HTTP headers of an incoming request are parsed (in bytes).
        httpConnector.setHeaderBufferSize(NewConfig.getInteger("/server/webservices/communications/http/headerBufferSize"));
        logger.info("HTTP Header Buffer size is " + NewConfig.getInteger("/server/webservices/communications/http/headerBufferSize"));

        // Set the number of milliseconds for which a connection may be idle before it is closed.
        httpConnector.setConnectorMaxIdleTime(NewConfig.getInteger("/server/config/net/nioConnectorMaxIdleTime") * 1000);

        if (logger.isDebug())
            logger.debug("Adding HTTP listener: " + httpConnector.toString());
        httpConnector.addConnectorToTheServer(server);
		}
	}

	private static boolean isWindows()
	{
        String os = System.getProperty("os.name").toLowerCase();
		//windows
		return (os.indexOf( "win" ) >= 0);
	}

	/**
	 * Adds the HTTPS connector to configure Jetty to accept secured HTTPS traffic.
	 *
	 * @return false if the keystore could not be configured and SSL service is disabled.
	 * @throws Exception if the HTTPS was improperly configured.
	 */
	private static boolean  addHttpsConnector() throws Exception
	{

		boolean useBIOConnectors = NewConfig.getBoolean("/server/config/net/useBlockingIOConnectors");
		httpsConnector = new CompositeSSLSocketConnector(useBIOConnectors);
		httpsConnector.setPort(NewConfig.getInteger("/server/webservices/communications/https/port"));

		QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setName("https");
        threadPool.setMinThreads(NewConfig.getInteger("/server/webservices/communications/https/minThreads"));
        threadPool.setMaxThreads(NewConfig.getInteger("/server/webservices/communications/https/maxThreads"));
        threadPool.setLowThreads(NewConfig.getInteger("/server/webservices/communications/https/lowResources"));  
        threadPool.setSpawnOrShrinkAt(NewConfig.getInteger("/server/webservices/communications/https/spawnOrShrinkAt"));
        threadPool.setMaxIdleTimeMs(NewConfig.getInteger("/server/webservices/communications/https/maxIdleTime"));
        threadPool.setThreadsPriority(1);

        httpsConnector.setThreadPool(threadPool); //使用org.mortbay.thread.QueuedThreadPool作为线程池.
        httpsConnector.setLowResourceMaxIdleTime( NewConfig.getInteger("/server/webservices/communications/https/lowResourceMaxIdleTime"));
       httpsConnector.setAcceptQueueSize(NewConfig.getInteger("/server/webservices/communications/https/acceptQueueSize")); //Set the accept queue size (also known as accept backlog).
		httpsConnector.setConfidentialPort(NewConfig.getInteger("/server/webservices/communications/https/port"));
        httpsConnector.setIntegralPort(NewConfig.getInteger("/server/webservices/communications/https/port")); 
        httpsConnector.setProtocol(NewConfig.getString("/server/webservices/communications/https/protocol"));
        // Size of the buffer into which the HTTP headers of an incoming request are parsed (in bytes).
        httpsConnector.setHeaderBufferSize(NewConfig.getInteger("/server/webservices/communications/https/headerBufferSize"));
       logger.info("HTTPS Header Buffer size is " + NewConfig.getInteger("/server/webservices/communications/https/headerBufferSize"));
       
       // Set the number of milliseconds for which a connection may be idle before it is closed.
       httpsConnector.setConnectorMaxIdleTime(NewConfig.getInteger("/server/config/net/nioConnectorMaxIdleTime") * 1000);


		 
		boolean weakEncryptionKeyCheck = !LicenseManager.Provider.getInstance().isServerEncryptionStrong();
		
        String[] excludedCipherSuites = KeyStoreUtil.getDisabledCipherSuites(weakEncryptionKeyCheck);
        // Cipher suites are excluded only when KeyStoreUtil returns some. The choice depends on
        // whether the license allows strong encryption.
        if (excludedCipherSuites.length != 0)
        {
	        httpsConnector.setExcludeCipherSuites(excludedCipherSuites);

	        if (logger.isDebug())
		        logger.debug("excluded cipher suites due to weak key encryption check: " +
		                Arrays.asList(httpsConnector.getExcludeCipherSuites()));
        }
		
		 // Want asks clients for a certificate but accepts a handshake without one. Need, set from
		 // configuration below, rejects clients that send none.
		 httpsConnector.setWantClientAuth(true);


		boolean enableClientAuthentication = NewConfig.getBoolean("/server/communications/enableClientAuthentication");
		if(enableClientAuthentication)
		{
           httpsConnector.setNeedClientAuth(true);
		}
		else
       {
         httpsConnector.setNeedClientAuth(false);
       }

	  boolean strongLicenseInstalled = LicenseManager.Provider.getInstance().isServerEncryptionStrong();
      KeyStoreUtil.setStrongLicenseInstalled(strongLicenseInstalled);

		try {
            KeyStoreUtil.configureKeystore(httpsConnector);
        } catch (Exception e) {
            logger.log(e);
            logger.log("Unable to initialize HTTP/S port.  SSL service is disabled.");
            // On a keystore failure, httpsConnector is left non-null but is never added to the
            // server. Callers do not start it or register the config listener.
            return false;
        }

        KeyStoreUtil.configureTrustStore(httpsConnector);

        if (logger.isDebug()) {
            logger.debug("Adding HTTP/S listener: " + httpsConnector.toString());
        }
		// The connector is added here but not started. enableOrDisableHttpsConnector decides that
		// from configuration.
		httpsConnector.addConnectorToTheServer(server);
        return true;
	}

	 private static void printChildHandlers(Handler[] handlers)
	 {
	     if(logger.isDebug())
	    {
		 for(int i=0; i< handlers.length; i++)
		 {
			 logger.debug("child handlers("+i+") "+handlers[i]);
		 }
       }

	 }

    /**
     * Display all the handlers configured for the current version of the server
     */
	private static void printServerHandlers()
	{
		Handler[] handlers = server.getHandlers();
		if(handlers==null || handlers.length==0) return;

      if(logger.isDebug())
		{
			for(int i=0; i< handlers.length; i++)
			{
				logger.debug("handler("+i+")="+handlers[i]);
				if(handlers[i] instanceof ContextHandlerCollection)
				{
					ContextHandlerCollection chc = (ContextHandlerCollection)handlers[i];
					Handler[] contextHandlers= chc.getHandlers();

				   if(contextHandlers==null || contextHandlers.length==0) continue;
					for(int j=0; j< contextHandlers.length; j++)
					{
						logger.debug("contextHandlerCollection.handler("+j+")="+contextHandlers[j]);
						if(contextHandlers[j] instanceof WebAppContext)
						{
						    WebAppContext wac = (WebAppContext)contextHandlers[j];
							logger.debug("context name "+wac.getDisplayName());
						   logger.debug("resource base "+wac.getResourceBase());
						   logger.debug("servlet handler "+wac.getServletHandler());
						   printChildHandlers(wac.getChildHandlers());
						}
					  else if(contextHandlers[j] instanceof Context)
					  {
						   Context c = (Context)contextHandlers[j];
						   logger.debug("context name "+c.getDisplayName());
						   logger.debug("resource base "+c.getResourceBase());
						   logger.debug("servlet handler "+c.getServletHandler());
						   printChildHandlers(c.getChildHandlers());
					  }
					}
				 }
			}
        }
	}

	/**
	 * Adds the web applications like the CDMS and Manager web applications to run on Jetty web container.
	 *
	 * @param appsInstallDir
	 * @param confInstallDir
	 * @throws Exception if anything went wrong informing the user.
	 */
	private static void addWebApplications(String appsInstallDir, String confInstallDir) throws Exception
	{
		 Handler[] handlers = null;
		 ContextHandlerCollection contexts = null;

        // server.xml may already have installed handlers. This is why the handler tree is built
        // fresh only when none exist, and is otherwise searched for an existing
        // ContextHandlerCollection.
        if (server.getHandlers()==null)
		 {
			 HandlerCollection handlerCollection = new HandlerList();
			 contexts = new ContextHandlerCollection();
			 // In a fresh tree, the rewrite handler that hosts the /sca context comes first (the
			 // web application at / would answer its requests), then the contexts, then
			 // DefaultHandler. Each answers only requests no earlier handler took.
			 handlerCollection.setHandlers(new Handler[]{rewriteHandler,contexts,new DefaultHandler()});//rewriteHandler用于servlet注册.
			 // Set rewriteHandler to not perform special rewriting and just register rules.
			 rewriteHandler.setRewriteRequestURI(false);
			 rewriteHandler.setRewritePathInfo(false);
			 server.setHandler(handlerCollection);
		 }
		 else  // Add new handler
		 {
			 handlers = server.getHandlers();
			 for(int i=0; i< handlers.length; i++)
			 {
			     if(handlers[i] instanceof ContextHandlerCollection) //find ContextHandlerCollection hander in  HandlerCollection server handler
			    {
				    contexts = (ContextHandlerCollection)handlers[i];
				 }
			 }

		 }
		 if(contexts==null)
		 {
			 HandlerCollection handlerCollection = new HandlerCollection();

			 handlers = server.getHandlers();
			 contexts = new ContextHandlerCollection();

			 // The existing handlers are wrapped between a new context collection and a
			 // DefaultHandler. For example, [A, B] becomes [contexts, A, B, DefaultHandler].
			 Handler[] newHandlers = new Handler[handlers.length+2];
			 newHandlers[0] = contexts;
			 System.arraycopy(handlers, 0, newHandlers, 1, handlers.length);
			 newHandlers[newHandlers.length-1] = new DefaultHandler();
			 handlerCollection.setHandlers(newHandlers);
			 server.setHandler(handlerCollection);

		 }
       String webAppDir = unixSeparator(appsInstallDir) + "/apps/server/webapps";
		String cdmsWebAppDir = webAppDir + "/cdms";
		String defaultsDescriptor = cdmsWebAppDir + "/WEB-INF/webdefault.xml";
		 if(logger.isDebug())
		 {
	       logger.debug("Web application directory is: " + cdmsWebAppDir);
          logger.debug("Defaults descriptor is: " + defaultsDescriptor);
		 }
		// Passing the collection to the constructor attaches each WebAppContext to it. This is why
		// the local variable can be reused for the next application.
		WebAppContext context = new WebAppContext(contexts, cdmsWebAppDir, "/cdms");
		context.setDefaultsDescriptor(defaultsDescriptor);
		// setShutdown(false) keeps each context accepting requests.
		context.setShutdown(false);

		context = new WebAppContext(contexts, cdmsWebAppDir, "/services");
		context.setDefaultsDescriptor(defaultsDescriptor);
		context.setShutdown(false);
        context.addFilter(CompositeGzipFilter.class, "/*", Handler.REQUEST);
        context.addFilter(AuthenticationFilterNonSoa.class, "/*", Handler.REQUEST);
		String managerWebAppDir = webAppDir + "/manager/com.telrator.web.Manager";
		// A manager directory found under webapps replaces the default path. When none is found,
		// the default path is used.
		File latestManagerDir = FileFinder.findDirectory(webAppDir, "manager", null);
		if (latestManagerDir != null) {
			managerWebAppDir = latestManagerDir.getPath() + "/com.telrator.web.Manager";
		}

		// Overwriting img directory.
		try {
			// Failure to copy the img directory is logged and does not stop startup.
			Cmd.overwriteFiles(new File(unixSeparator(appsInstallDir) + "/oem/manager/img"), new File(managerWebAppDir + "/img" ) ) ;
		} catch (Exception e) {
			logger.log(e);
		}
		if(logger.isDebug()) logger.debug("loading manager web app directory \""+managerWebAppDir+"\"");

		context = new WebAppContext(contexts, managerWebAppDir, "/manager");
		context.setShutdown(false);
        String restWebAppDir = webAppDir + "/restapi/com.telrator.restapi";
        File latestRestDir = FileFinder.findDirectory(webAppDir, "restapi", null);
        if (latestRestDir != null) {
        	restWebAppDir = latestRestDir.getPath() + "/com.telrator.restapi";
        }
        
        if(logger.isDebug()) logger.debug("loading restapi web app directory \""+restWebAppDir+"\"");

        context = new WebAppContext(contexts, restWebAppDir, "/rest");
        context.setShutdown(false);
        ServletHandler restServletHandler = context.getServletHandler();
        restServletHandler.addFilterWithMapping(AuthenticationFilter.class, "/*", Handler.REQUEST);
        restServletHandler.addFilterWithMapping(AccessToolsUriFilter.class, "/*", Handler.REQUEST);


		String odataWebAppDir = webAppDir + "/odata";
		defaultsDescriptor = cdmsWebAppDir + "/WEB-INF/webdefault.xml";		
		 odataContext = new WebAppContext(contexts, odataWebAppDir, "/odata");
		odataContext.setDefaultsDescriptor(defaultsDescriptor);
		odataContext.setShutdown(false);
        // The OData application is loaded with the server's class loader, not its own web app
        // loader.
        odataContext.setClassLoader(CompositeServer.class.getClassLoader());
        odataContext.addFilter(CompositeGzipFilter.class, "/*", Handler.REQUEST);
        odataContext.addFilter(AuthenticationFilterNonSoa.class, "/*", Handler.REQUEST);


		String homeWebAppDir = webAppDir + "/home";
		context = new WebAppContext(contexts, homeWebAppDir, ROOT_CONTEXT_PATH);
		context.setShutdown(false);
		ServletHandler rootServletHandler = context.getServletHandler();
		rootServletHandler.addFilterWithMapping(AuthenticationFilter.class, "/eclipse/deploy", Handler.REQUEST);
		rootServletHandler.addFilterWithMapping(AccessToolsUriFilter.class, "/eclipse/deploy", Handler.REQUEST);
		rootServletHandler.addFilterWithMapping(MultiPartCommonsFilter.class, "/eclipse/deploy", Handler.REQUEST);

		// Registering the SCA servlet who is responsible for hosting Composite's Web services.
		Context ctx = new Context(rewriteHandler, SCA_CONTEXT_PATH, true, true);
		// The /sca context hangs under the rewrite handler, not the context collection. Web
		// service requests reach it only through the rules registered by RewriteMapping.
		scaServletHandler = ctx.getServletHandler();
		// Setting filterChainsCached to false so that Filters can also be added or removed dynamically.
		scaServletHandler.setFilterChainsCached(false);
		ctx.setShutdown(false);
		ctx.addFilter(CompositeGzipFilter.class, "/*", Handler.REQUEST);
		ctx.getServletHandler().addFilterWithMapping(HttpsWSDLFilter.class, "*", Handler.REQUEST);

	   if(logger.isDebug())
		{
		logger.debug("");
		logger.debug("listing handlers configured for server...");

		printServerHandlers();

		logger.debug("");
		}
	}

	private static void enableOrDisableHttpsConnector()
	{
		// Callers reach this only after addHttpsConnector succeeded, so httpsConnector is
		// non-null. httpsStatus becomes "Started", "Disabled" or "Error: " plus the message, and
		// is null before the first call.
		if (NewConfig.getBoolean("/server/webservices/communications/https/enabled")) {
			try {
				if (!httpsConnector.isStarted()) {
			        if (logger.isDebug()) {
			            logger.debug("Starting HTTP/S listener: " + httpsConnector.toString());
			        }
					httpsConnector.start();
				}
				httpsStatus = "Started";
			} catch (Exception e) {
				logger.log("Error starting HTTP/S listener.", e);
				httpsStatus = "Error: " + e.getMessage();
				// A failed start turns the enabled flag off in configuration, so the stored
				// setting matches the stopped listener.
				NewConfig.setBoolean("/server/webservices/communications/https/enabled", false, null);
			}
		} else {
			if (httpsConnector.isStarted()) {
				try {
		            if (logger.isDebug()) {
		                logger.debug("Stopping HTTP/S listener: " + httpsConnector.toString());
		            }
					httpsConnector.stop();
				} catch (Exception e) {
					logger.log("Error stopping HTTP/S listener.", e);
				}
			}
			httpsStatus = "Disabled";
		}
	}

	private static void loadBaseWebAppConfigFile(String appsInstallDir, String confInstallDir)
	{
    // Load low level Jetty configuration from conf/server/server.xml.
	File serverConfigFile = new File(confInstallDir + "/conf/server", "server.xml");

		if (serverConfigFile.exists() ){
	          if(logger.isDebug()) {
	        	  logger.debug("Loading Web Application configuration file \"" + serverConfigFile.getPath() + "\"");
	          }
			try {
				XmlConfiguration configuration;
				//get low level configuration for the server from conf/server/server.xml
				configuration = new XmlConfiguration(serverConfigFile.toURL());
				//Configures the provided Server object, by parsing the provided $server.xml xml-file.
				configuration.configure(server);
			} catch (Exception e) {
				logger.log("Not applying configuration changes specified in \"" + serverConfigFile.getPath() + "\"");
				logger.log(e);
				// If parsing or applying server.xml fails, the connector filtering is skipped.
				// Whatever part of the configuration was applied before the failure is kept.
				return;
			}

			Connector[] connectors = server.getConnectors();
			if(connectors!=null && connectors.length > 0) {

				List<Connector> connectorList = new ArrayList<Connector>();

				if (logger.isDebug()) {
					logger.debug("Listing Web Application Connector configuration from \"" + serverConfigFile.getPath() + "\"");
				}
				for(int i=0; i<connectors.length; i++) {
					if (logger.isDebug()) {
						logger.debug("connector("+i+")=" + connectors[i] + " configured for port \"" + connectors[i].getPort() + "\"");
					}

					// Existing CIS ports (base HTTP port up to base + 10) cannot be redefined.
					int baseServerPort = NewConfig.getInteger("/server/webservices/communications/http/port");
					// The reserved range is the base port plus the next ten ports. For example,
					// base 9400 reserves 9400 through 9410, and a server.xml connector on any of
					// those ports is discarded.
					int maxPort = baseServerPort + 10;

					if (connectors[i].getPort() >= baseServerPort && connectors[i].getPort() <= maxPort) {
						if (logger.isDebug()) {
							logger.debug("Removing connector("+i+")=" + connectors[i] + " from server configuration. " +
									"Cannot redefine existing CIS ports where x >= " + baseServerPort + " and x <= " + maxPort + " x=" + connectors[i].getPort());
						}
					}
					else {
						connectorList.add(connectors[i]);
					}
				}
				// Only connectors outside the reserved range survive. An empty result leaves the
				// server with no connectors from server.xml.
				server.setConnectors(connectorList.toArray(new Connector[connectorList.size()]));
			}
			printServerHandlers();
		}
	   else
		{
		if(logger.isDebug()) logger.debug("No configuration file at: " + serverConfigFile.getPath());
	    }
	}

	private static void registerHttpsConfigChangeListener()
	{
        // Only changes to the HTTPS enabled flag are acted on, and they start or stop the existing
        // connector.
        NewConfig.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                String name = evt.getPropertyName();
                if ("/server/webservices/communications/https/enabled".equals(name)) {
                	enableOrDisableHttpsConnector();
                }
            }
        });
	}

	private static String unixSeparator(String path) {
		// Backslashes become "/" only on Windows. For example, "C:\cis" becomes "C:/cis".
		if (File.separatorChar == '\\') {
			return path.replace('\\', '/');
		}
		return path;
	}


	/**
	 * Starts web container, inits and starts Modules and internal Web services and keeps
	 * the startup thread running.
	 *
	 * @param confInstallDir conf directory of the current cis installation instance.
	 * @param appsInstallDir root directory of installation for applications.
	 * @param args arguments supplied through configuration files or command line switches.
	 *
	 * @throws Exception if the server could not be started.
	 */
	public static void startServer(String confInstallDir, String appsInstallDir, String[] args) throws Exception
	{
		ProfileTime startupTime = new ProfileTime();
		ProfileTime configTime = new ProfileTime();

		ProfileTime webserviceTime = new ProfileTime();
		startupTime.start();

		// These services are registered before configuration is initialised, because their
		// implementations need no other component.
		registerIndependentServices();

		// The memory size test is skipped only for the "stop" request.
		if (args.length == 0 || !"stop".equalsIgnoreCase(args[0])) {
			MemorySizeTestHandler mstHandler = new MemorySizeTestHandler();
			mstHandler.run();
		}
		//Configure log4j

		String logConfigFile = System.getProperty("log4j.configuration");

		if (logConfigFile != null) {
		     File configFile = new File(logConfigFile);

		     if (configFile.exists()) {
				PropertyConfigurator.configure(logConfigFile);
			}
        }
		// Create ModuleManager so that it can be passed to the NewConfig.
		moduleManager = new ModuleManager();

		// Initializing NewConfig by passing an instance of NewServerConfig which will be listener for server config changes.
		if (logger.isDebug())
		    logger.debug("Initializing configuration system.");
		configTime.start();
		// A ModuleManager must exist first, because NewServerConfig receives it as the listener
		// for server config changes.
		NewConfig.init(new NewServerConfig(moduleManager), true, confInstallDir, appsInstallDir);
		configTime.stop();

		if (logger.isDebug()) {
			logger.debug("server arguments.length=" + args.length);
			StringBuffer sBuf = new StringBuffer("server arguments :");
			for (int i = 0; i < args.length; i++) {
				// never write the password value to the log
				String shownArg = (i > 0 && "-password".equals(args[i - 1])) ? "****" : args[i];
				sBuf.append("arg(" + i + ")=" + shownArg + " ");
			}
			logger.debug(sBuf.toString());
		}
		// Handle start / stop server arguments request
		if (args.length == 1) {
			// A single argument starts the server only when it is "run" or "debug". With more than
			// one argument, the process acts as a client to the monitor and always exits before
			// the server is built.
			if (!("run").equalsIgnoreCase(args[0]) && !("debug").equalsIgnoreCase(args[0])) {
				if (logger.isDebug())
				    logger.debug("Missing required program arguments.");

				System.exit(INVALID_SINGLE_ARGUMENT);  //exit 2
			}

		} else if (args.length > 1) {

			// Unknown arguments are skipped. Host and monitor port default to configuration when
			// "-server" or "-port" are absent.
			String userName = null;
			String password = null;
			String hostName = NewConfig.getString("/server/config/info/hostName");
			int port = NewConfig.getInteger("/server/config/monitor/port");

			// Process command line arguments
			for (int i = 0; i < args.length; i++) {
				// USER ARGUMENT
				if ("-user".equals(args[i])) {
					i++;
					if (i == args.length) {
					    System.out.println("Missing required \"-user\" program argument.");
						System.exit(MISSING_USER_ARGUMENTS);  //exit 3
					}

					userName = args[i];
					// avoid match assuming the next arg is the user name.
					if (userName.startsWith("-")) {
						System.out.println("Missing required \"-user\" program argument.");
						System.exit(MISSING_USER_ARGUMENTS);  //exit 3
					}

					continue;
				}
				// PASSWORD ARGUMENT
				if ("-password".equals(args[i])) {
					i++;
					if (i == args.length) {
						System.out.println("Missing required \"-password\" program argument.");
						System.exit(MISSING_PASSWORD_ARGUMENTS); //exit 4
					}

					password = args[i];
					// avoid match assuming the next arg is the password.
					if (Arrays.asList("-user", "-password", "-server", "-port").contains(password)) {
						System.out.println("Missing required \"-password\" program argument.");
						System.exit(MISSING_PASSWORD_ARGUMENTS);  //exit 4
					}
					continue;
				}
				// HOST NAME ARGUMENT
				if ("-server".equals(args[i])) {
					i++;
					if (i == args.length) {
						System.out.println("Missing optional \"-server\" program argument.");
						System.exit(MISSING_SERVER_HOSTNAME_ARGUMENTS);  //exit 8
					}
					hostName = args[i];
					// avoid match assuming the next arg is the hostname.
					if (hostName.startsWith("-")) {
						System.out.println("Missing optional \"-server\" program argument.");
						System.exit(MISSING_SERVER_HOSTNAME_ARGUMENTS);  //exit 8
					}
					continue;
				}
				// PORT NUMBER ARGUMENT
				if ("-port".equals(args[i])) {
					i++;
					if (i == args.length) {
						System.out.println("Missing optional \"-port\" program argument.");
						System.exit(MISSING_SERVER_PORT_ARGUMENTS);  //exit 7
					}
					int tmpPort = 0;
					try {
						tmpPort = Integer.parseInt(args[i]);
					} catch (Exception e) {
						System.out.println("Invalid optional \"-port\" program argument.");
						System.exit(INVALID_SERVER_PORT_ARGUMENTS);  //exit 6
					}
					int serverPort = NewConfig.getInteger("/server/webservices/communications/http/port");
					if (tmpPort != serverPort) {
						System.out.println("Invalid server port \"" + tmpPort + "\" specified. Please use server port \"" + serverPort + "\".");
						System.exit(INVALID_SERVER_PORT_ARGUMENTS);  //exit 6
					}
					// In client mode the monitor is reached on the HTTP port plus 6. For example,
					// "-port 9400" contacts the monitor on 9406. The given port must equal the
					// configured HTTP port, or the process exits with 6.
					port = tmpPort +6;
					continue;
				}
			}
			//Check required arguments
			if (userName == null || "".equals(userName)) {
				System.out.println("Missing required \"-user\" program arguments");
				System.exit(MISSING_USER_ARGUMENTS);   //exit 3
			}
			if (password == null || "".equals(password)) {
				System.out.println("Missing required \"-password\" program arguments");
				System.exit(MISSING_PASSWORD_ARGUMENTS);   // exit 4
			}
			// Connect to the monitor process with the supplied credentials
			MonitorConnection monitorConn = MonitorConnectionFactory.createConnection(hostName, port, userName, password, 300000);

			logger.info("Sending \"" + args[0] + "\" operation request to monitor process at \"" + hostName + ":" + port + "\"");
			// SERVER ACTION TO BE PERFORMED
			if ("start".equalsIgnoreCase(args[0])) {
				//monitorConn初始化 指定Host 上启动 server
				monitorConn.startServer(hostName);
			} else if ("stop".equalsIgnoreCase(args[0])) {
				monitorConn.stopServer(hostName);
			} else if ("restart".equalsIgnoreCase(args[0])) {
				monitorConn.restartServer(hostName);
			} else {
				if (logger.isDebug())
				    logger.debug("Invalid server operation '" + args[0] + "'");

				System.exit(MISSING_ARGUMENTS);   //exit 5
			}

			// Every client-mode path ends the JVM here or through an earlier exit code, so nothing
			// below runs in that mode.
			System.exit(0);
		} else {
			if (logger.isDebug())
			    logger.debug("Missing required program arguments.");
			System.exit(MISSING_ARGUMENTS);  //exit 5
		}

		if (logger.isDebug())
		    	logger.debug("Initializing Web services transport.");

		webserviceTime.start();

	 	// Silence Jetty's own logging by installing a logger that discards everything.
		Log.setLog(new org.mortbay.log.Logger() {

			public boolean isDebugEnabled() {return false;}
			public void setDebugEnabled(boolean enabled) {}

			public void info(String string, Object object, Object object1) {}
			public void debug(String string, Object object, Object object1) {}
			public void debug(String string, Throwable throwable) {}
			public org.mortbay.log.Logger getLogger(String string) {return this;}
			public void warn(String string, Object object, Object object1) {}
			public void warn(String string, Throwable throwable) {}
		});

		server = new Server();
        // Set up SSL debugging options.
        AuthSSLProtocolSocketFactory.setUpSSLDiagnostics(); //set up ssl logger debug
        String krb5Conf = NewConfig.getString("/server/config/security/authentication/kerberos/Krb5Conf");
        // Set up Kerberos config if it's present in the config.
		if ( krb5Conf != null && krb5Conf.length() != 0) {
			// The Kerberos property is set only when configured and non-empty. Otherwise any
			// existing system property is left untouched.
			System.setProperty("java.security.krb5.conf",krb5Conf);
		}
		//handled by conf/server/server.xml
		loadBaseWebAppConfigFile(appsInstallDir, confInstallDir);

		//handle by apps/server/webapps 
		addWebApplications(appsInstallDir, confInstallDir);        

		addHttpConnector();
		webserviceTime.stop();
		// Dependent services are registered after the web apps and the HTTP connector are in
		// place, and before the server starts.
		registerDependentServices();

		if (logger.isDebug())
	        logger.debug("Starting the server.");
		// Modules are initialised only after Jetty is running. HTTPS is added after the modules
		// have started.
		server.start();
		server.setStopAtShutdown(true);


	    if (logger.isDebug())
	        logger.debug("Initializing the module manager.");

        moduleManager.initialize();

        moduleManager.serverStartup();

        //CIS supports HTTPS subject to addHttpsConnector()
        if(!LicenseManager.Provider.getInstance().isCisLite()) {
        	// The null check prevents a second HTTPS connector if getHttpsServer already created
        	// one during module startup.
        	if (httpsConnector==null) {
				if (addHttpsConnector()) {
					enableOrDisableHttpsConnector();
					registerHttpsConfigChangeListener();
				}
        	}
		} else {
            logger.info("HTTP/S disabled in cis-lite mode.");
        }


		startupTime.stop();
		if (ServerProfile.isDetailedProfilingOn())
		{
			ServerProfile.setTime("internal.startup", startupTime.getTime());
			ServerProfile.setTime("internal.startup.config", configTime.getTime());
			ServerProfile.setTime("internal.startup.webservices", webserviceTime.getTime());
		}
		
		// The lockout listener is attached only when both a cluster manager and a server node
		// exist.
		addClusteredLockoutService();
		logger.info("Ready");

		// The startup thread parks on the class monitor. wait() releases that monitor, so
		// getHttpServer and getHttpsServer can still lock it.
		synchronized (CompositeServer.class) {
			CompositeServer.class.wait();
		}
	}
	
	private static void addClusteredLockoutService() {
		ClusterManager cm = moduleManager.getClusterManager();
		if (cm == null) {
			return;
		}
		
		ServerNode sn = cm.getServerNode();
		if (sn == null) {
			return;
		}

		sn.addClusterLifecycleListener(new AuthenticationLockoutService.ClusterListener());
	}

	/**
	 * Does nothing.
	 */
	public static void startJetty(String baseInstallDir, String homeInstallDir, String[] args) throws Exception
	{

	}

	/**
     * Gets the status of HTTPS listener.
     *
     * @return a string that represents the status of HTTPS connector.
     */
    public static String getHttpsConnectorStatus()
    {
    	return httpsStatus;
    }

	/**
	 * Registers services in case application is able to provide implementations with no dependency on any other
	 * components like configuration, JMX and managers etc.
	 */
	private static void registerIndependentServices()
	{
		//security services
		SubjectSecurityService.Provider.register(new ServerSubjectSecurityService());
		IdentityService.Provider.register(new ServerIdentityService());
	}

	/**
	 * Registers services in case application is able to provide implementations and requires dependencies like class
	 * managers etc.
	 */
	private static void registerDependentServices()
	{
		//security authentication servers
		AuthenticationRegistrar.registerServices();

		//function registration
		TmFunctionManager.registerFunctionLoader(new ServerFunctionLoader());
	}


	/**
	 * Get servlet stored under uriMapping.
	 *
	 * @param uri the URI mapping.
	 * @param remove whether to remove or not.
	 * @return servlet
	 * @throws ServletMappingException
	 */
	private Servlet ejectServletMapping(String uri, boolean remove) throws ServletMappingException
	{
		// find the internal URI
		String internalUniquePath = (String) rewriteHandler.getRewrite().match(uri);
		// An unknown URI yields null for both lookup and removal, and nothing is changed.
		if(internalUniquePath==null){
		   logger.info("Trying to find internal servlet mapping: "+uri+" where mapping is not registered");
		   return null;
		}
		//e.g. /sca/1.0/MyComp/._BI_WS1 --> /1.0/MyComp/._BI_WS1.
		String internalServletPath = internalUniquePath.substring(SCA_CONTEXT_PATH.length());
		if (uri.endsWith("/*")) {
			internalServletPath = internalServletPath + "/*";
		}

		ServletHolder foundHolder = null;
		Servlet removedServlet = null;
		// trying to remove servlet mapping from the underlying ServletHandler.
		List<ServletMapping> mappings = new ArrayList<ServletMapping>(Arrays.asList(scaServletHandler.getServletMappings()));
		for (ServletMapping mapping : mappings) {
			if (!Arrays.asList(mapping.getPathSpecs()).contains(internalServletPath))
				continue;

			// Getting the mapping's corresponding servlet holder to find the actual servlet to be removed.
			try {
				//找到了 mapping servletName
				foundHolder = scaServletHandler.getServlet(mapping.getServletName());
				removedServlet = foundHolder.getServlet();  //holder 中得到 _servlet
			} catch (ServletException e) {
				// Should NOT be able to happen since the mapping's servlet name would have been registered properly with the servlet handler.
				throw new IllegalStateException(e);
			}
			// Only the first mapping whose path specs contain the internal path is handled.
			if (remove)
				mappings.remove(mapping);

			break;
		}

		// if found servlet was to be removed, then we are done; so, we can cleanup a little and set controls back to before allowing garbage
		// collection to take place.
		if(remove)
		{
			// Cleanup only happens when a servlet was found. Otherwise the handler and the rewrite
			// rules are left as they were.
			if(removedServlet!=null)
			{
				// The servlet is destroyed when its mapping is removed.
				removedServlet.destroy();
				scaServletHandler.setServletMappings(mappings.toArray(new ServletMapping[mappings.size()]));  //unRegister mapping
				// Unlinking Servlet must happen after mappings are set on servlet handler.
				ServletHolder[] servlets = scaServletHandler.getServlets();
				// The capacity assumes foundHolder is among the current holders, which holds
				// whenever removedServlet is non-null.
				ArrayList<ServletHolder> newServletList = new ArrayList<ServletHolder>(servlets.length -1);
				for (ServletHolder holder : servlets) {
					if (holder != foundHolder)
						newServletList.add(holder);
				}
				ServletHolder[] newServlets = newServletList.toArray(new ServletHolder[newServletList.size()]);

				// As for removing the filter mapping, we simply add all other filter mapping back. There's no direct way of
				// removing the filter mapping.
				// Remove all filter mappings using the given pathspec
				List<FilterMapping> list = new ArrayList<FilterMapping>(Arrays.asList( scaServletHandler.getFilterMappings()));
				// A filter mapping is removed when its first path spec equals the internal servlet
				// path, once no other servlet is mapped there. This drops both filters added for that
				// path by addServletMapping.
				boolean stillMapped = isMapped(mappings, internalServletPath);
				ListIterator<FilterMapping> it = list.listIterator();
				while (!stillMapped && it.hasNext()) {
					FilterMapping filter = it.next();
					String[] s = filter.getPathSpecs();
					//filt mapping has only one path specs.
		            if (s.length != 0 && internalServletPath.equals(s[0])) {
						it.remove();
					}
				}
				FilterMapping[] array = new FilterMapping[list.size()];
				list.toArray(array);
				scaServletHandler.setFilterMappings(array); //unReg fliterMapping

				scaServletHandler.setServlets(newServlets);//unRegister servlet name when servlet is destory.

				// The rewrite rule is released last, after the servlet, its mapping and its
				// filters have left the handler.
				rewriteMapping.unregisterMapping(uri); //unRegister mapping : external uri -> xxx/internal uri

			}
			else
			{
				logger.info("Trying to Remove servlet mapping: "+uri+" where mapping is not registered");
			}
		}
		return removedServlet;
	}

	/**
	 * Converts the URL path into pathInfo or pathSpec format that Jetty can understand.
	 *
	 * @param url the URL to be converted.
	 * @return the converted path.
	 */
	private String url2path(String url)
	{
		URI uri = URI.create(url);
		String path = uri.getPath();
		if (!path.startsWith("/"))
			path = '/' + path;
		return path;
	}

	/**
	 * Sets the default port. Does nothing.
	 */
	public void setDefaultPort(int port)
	{
	}

	/**
	 * Returns the name of the host.
	 *
	 * @return the host name.
	 */
	public String getHostName()
	{
	        // get host from configuration
	        return NewConfig.getString("/server/config/net/wsdlhostname");
	}

	/**
	 * Gets the default host port.
	 */
	public int getDefaultPort()
	{
		return NewConfig.getInteger("/server/webservices/communications/http/port");
	}

	// Implementation of the ServletHost interface methods.

	/**
	 * Registers the servlet under the given URI mapping with the currect servlet.
	 *
	 * @param url the registration url.
	 * @param servlet servlet being registered.
	 */
	public void addServletMapping(String url, Servlet servlet) throws ServletMappingException {
		 //axis2 包装为  CisAxis2ServiceServlet 
		if (servlet instanceof Axis2ServiceServlet) {
			// Axis2 servlets are wrapped before registration. Later instanceof checks against
			// CisAxis2ServiceServlet then choose the web service filters and the bundle mapping.
			servlet = CisAxis2ServiceServlet.newInstance((Axis2ServiceServlet) servlet);
		}
        //getURI=https://localhost:0/SoapSimpleBusinessService/._BI_WS1  ->/SoapSimpleBusinessService/._BI_WS1
		String path = url2path(url);

		// internalUniquePath = /sca/2.0_SP1/MyComp/._BI_WS1
		// must explicitly create holder for servlet before adding servlet mapping

		ServletHolder holder = new ServletHolder(servlet);  //org.mortbay.jetty.servlet
		ServletMapping mapping = new ServletMapping();
		mapping.setServletName(holder.getName());
		 
		DeployProperties dp = DeployTlv.getDeployProperty();
		String internalUniquePathPrefix = SCA_CONTEXT_PATH+dp.getStringProperty("CompositeProjectRoot"); // context root used internally.
		String internalUniquePath = null;
		String context = dp.getStringProperty("CompositeServletContext");  // customer servlet context for projects.
		if (context != null && context.length() != 0) {
			if (context.equals("/")) {
				internalUniquePath = internalUniquePathPrefix + path;
			}
			else {
				// The project context is cut off the front of the path by length, so the path is
				// expected to start with that context.
				internalUniquePath = internalUniquePathPrefix + path.substring(context.length());
			}
		}
		else {
			// With no servlet context, the external path is used as the internal path unchanged.
			// Its first segment is then what gets dropped to form the pathSpec.
			internalUniquePath = path;
		}
		// The pathSpec drops the first segment of the internal path. For example, with root "/p1"
		// and context "/ws", path "/ws/Svc/op" gives internal "/sca/p1/Svc/op" and pathSpec
		// "/p1/Svc/op". The pathSpec is relative to the /sca context.
		String pathSpec = internalUniquePath.substring(internalUniquePath.indexOf("/", 1));
		mapping.setPathSpec(pathSpec);

		// The holder must be added before the mapping that names it. The mapping refers to the
		// servlet only through holder.getName().
		scaServletHandler.addServlet(holder);

		scaServletHandler.addServletMapping(mapping);  //访问时先找到这个mapping,通过 mapping.servletName --> servlet.name 确定唯一 servlet 来实施访问

		// Register the path mapping (internal unique url, relative path) with RewriteHandler
		String internalUrl = internalUniquePath;
		if (internalUniquePath.endsWith("/*")) {
			// Since we want the URI to resolve to internalUniquePath for the case where uri ends with /*, we register the URI mapping without /*
			internalUrl = internalUrl.substring(0, internalUniquePath.length()-2);
		}
		rewriteMapping.registerMapping(path, internalUrl);
		// Web service servlets also get a bundle import resolver for their folder.
		if (servlet instanceof CisAxis2ServiceServlet) { 
			String bundleServletPath = path.substring(0, path.lastIndexOf("/")) + "/*";
			String internalUniqueServletPath = internalUrl.substring(0, internalUrl.lastIndexOf("/"));
			rewriteMapping.registerMapping(bundleServletPath, internalUniqueServletPath);
			// The authentication and transaction filters for web services are mapped to the folder
			// pattern, not the single servlet. ejectServletMapping removes them when the folder
			// pattern's last servlet is ejected.
			String servletPath = pathSpec.substring(0,pathSpec.lastIndexOf("/"));
			// A folder's first web service maps them; the others of the folder share them.
			boolean folderMapped = isMapped(Arrays.asList(scaServletHandler.getServletMappings()), servletPath+"/*");
			scaServletHandler.addServletWithMapping(BundleImportResolverServlet.class, servletPath+"/*");
			if (!folderMapped) {
				scaServletHandler.addFilterWithMapping(AuthenticationFilter.class, servletPath+"/*", Handler.REQUEST);
				scaServletHandler.addFilterWithMapping(TransactionFilter.class, servletPath+"/*", Handler.REQUEST);
			}
		} else {
			scaServletHandler.addFilterWithMapping(AuthenticationFilterNonSoa.class, pathSpec, Handler.REQUEST);
			scaServletHandler.addFilterWithMapping(TransactionFilter.class, pathSpec, Handler.REQUEST);
		}

	}

	/** Whether one of the servlet mappings names the path spec. */
	private static boolean isMapped(List<ServletMapping> mappings, String pathSpec) {
		for (ServletMapping mapping : mappings) {
			if (Arrays.asList(mapping.getPathSpecs()).contains(pathSpec))
				return true;
		}
		return false;
	}

	/**
	 * Register the given URI with this servlet host and advertise its access by the specified set of bindings.
	 *
	 * @param uri the URI to register.
	 * @param servlet the servlet instance to host at the registered URI.
	 * @param securityContext not used.
	 *
	 * @throws ServletMappingException if the servlet could not successfully be registered.
	 */
	public void addServletMapping(String uri, Servlet servlet, SecurityContext securityContext) throws ServletMappingException
	{
		// Add the servlet registering with the underlying ServletHandler.
		addServletMapping(uri, servlet);
	}

	/**
	 * Unregisters the servlet under the dispatch patterns provided in URL.
	 *
	 * @param url the url mapping variations.
	 * @return the servlet removed.
	 * @throws ServletMappingException
	 */
	public Servlet removeServletMapping(String url) throws ServletMappingException
	{
		String path = url2path(url);
		Servlet servlet = ejectServletMapping(path, true);

		if(servlet instanceof CisAxis2ServiceServlet)
		{
			int lastPart = path.lastIndexOf("/");
			String bundleServletPath = path.substring(0, lastPart) + "/*";
			ejectServletMapping(bundleServletPath, true);
		}
		return servlet;
	}

	/**
	 * Gets the servlet that was previously registered for the given URI mapping. The difference between this method
	 * and the removeServletMapping is that this method does not actually unregister the servlet rather just tells
	 * if servlet was previously registered.
	 *
	 * @param url the URL previously used to register the servlet.
	 * @return the matching servlet.
	 * @throws ServletMappingException
	 */
	public Servlet getServletMapping(String url) throws ServletMappingException
	{
		String path = url2path(url);
		return ejectServletMapping(path, false);
	}

	/**
	 * Gets the dispatcher for the requests on a given relative URI mapping. Not supported; always returns null.
	 *
	 * @param uri URI mapping a dispatcher is being requested for.
	 *
	 * @return null.
	 */
	public RequestDispatcher getRequestDispatcher(String uri) throws ServletMappingException
	{
		return null;
	}

	/**
	 * Gets the context root path being used to prefix every deployed SCA application.
	 *
	 * @return the context path out of the deployed SCA apps.
	 */
	public String getContextPath()
	{
		//Context path being used to prefix every deployed SCA application
		return ROOT_CONTEXT_PATH;
	}


	public void setContextPath(String path)
	{
		 // Changing the root context is not supported.
	}

	/**
	 * Gets the actual URL being used for given URI mapping.
	 *
	 * @param suri the URI that was used for registering a servlet.
	 *
	 * @return the URL that can be used to access the servlet.
	 */
	public URL getURLMapping(String suri) {
		// We should only need the path part of the uri since host and port are appended automatically.
		DeployProperties dp = DeployTlv.getDeployProperty();

		assert dp != null;
		String projectRoot = dp.getStringProperty("CompositeProjectRoot"); 
		String projectName = dp.getStringProperty("CompositeProjectName");
		String context = dp.getStringProperty("CompositeServletContext");
		String category = dp.getStringProperty("Bundle-Category");

		assert projectRoot != null;

		// the servlet context if given, otherwise the project root under /sca
		if (context != null) {
			// A non-null servlet context replaces the project root entirely. Otherwise the root is
			// placed under /sca, so "/p1" becomes "/sca/p1".
			projectRoot = context;
		} else {
			projectRoot = SCA_CONTEXT_PATH + projectRoot;
		}

        // Register Composite and WSDL with Bundle Import registrar.
		Contribution contribution = dp.getContribution();
		// Contributions without a category are treated like "soa" and registered with the bundle
		// import resolver.
		if ( category == null || "soa".equals(category)){
			BundleImportResolverServlet.addContribution(projectRoot, contribution);
		}

		for (Composite c : contribution.getDeployables()) {
			for (Service s : c.getServices()) {
				// Register the folder of the web service binding whose URI is suri.
				setCompositeBinding2Folder(s, contribution, dp, suri);
			}
		}

		String bundleCategory = dp.getStringProperty("Bundle-Category");
		// REST bundles get no URL back. Only the service path is recorded in the deploy
		// properties, under /sca when no servlet context is set.
		if ("rest".equals(bundleCategory)) {
			if (context == null) projectRoot = SCA_CONTEXT_PATH;
			DeployTlv.addActualServiceURI2DeployProperties(projectRoot + suri, dp);
			return null;
		}

		URL actualURL = getActualURL(projectName, suri, getHostName(), getDefaultPort(), projectRoot);
		DeployTlv.addActualServiceURI2DeployProperties(actualURL.getPath(), dp);
		return actualURL;
	}

	/**
	 * Finds the web service binding of the service that uses the given uri and registers its folder together with
	 * the folder of the interface WSDL.
	 *
	 * @param service service to be processed.
	 * @param contribution contribution containing the service.
	 * @param dp deploy properties holding the interface WSDL path.
	 * @param suri uri which is to be used for service's external binding.
	 */
	private void setCompositeBinding2Folder(Service service, Contribution contribution, DeployProperties dp, String suri)
	{
		  WebServiceBinding wsbinding = null;
		  for (Binding binding : service.getBindings()) {
			  // Only a web service binding whose URI equals suri exactly is used. Services without
			  // such a binding are skipped.
			  if (binding instanceof WebServiceBinding && binding.getURI().equals(suri)) {
				wsbinding = (WebServiceBinding)binding;
				break;
			  }
		  }
		  if (wsbinding==null) return;

		  String wsuri = wsbinding.getURI();
		  URI uri = URI.create(wsuri);
		  Path bindingPath = new Path(uri.getPath());
		  Path abstarctWsdlPath = new Path(dp.getStringProperty("interfaceWSDLPath"));

		  // The parent folders are registered, not the files. For example, binding path "/Svc/op"
		  // contributes "/Svc".
		  BundleImportResolverServlet.addCompositeBinding2Folder(contribution,bindingPath.getParent(),abstarctWsdlPath.getParent());
	}

	/**
	 * Gets the absolute URL where the project is hosted.
	 *
	 * @param projectName name of the project being registered.
	 * @param bindingURI URI of the service being registered.  相对路径
	 * @param hostName name of the host machine.
	 * @param portNumber port of the host.
	 * @param projectRoot the context path on which the project is to be deployed.
	 *
	 * @return projects absolute URL for the supplied arguments.
	 */
	public static URL getActualURL(String projectName, String bindingURI, String hostName, int portNumber, String projectRoot)
	{

		URI uri = URI.create(bindingURI);

		// Protocol could be non http or https
		String scheme = uri.getScheme();
		if (scheme == null)
			scheme = "http";
		boolean https = "https".equalsIgnoreCase(scheme);

		// An https scheme always uses the configured HTTPS port, and the portNumber argument is
		// ignored. A URI without a scheme is treated as http.
		if(https){
			 portNumber = NewConfig.getInteger("/server/webservices/communications/https/port");

		}
		// When hostName is null, use the local host name
		String host;
		try {
			host = hostName;
			// A null host falls back to the local host name. If that name cannot be resolved,
			// "localhost" is used.
			if (host == null)
				host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			host = "localhost";
		}

		//make sure / separates the projectRoot and bindingURI
		String path = uri.getPath();
		if(!path.startsWith("/"))
		    path = '/'+path;

		// Exactly one "/" separates root and path. For example, "/sca/p1/" + "/Svc" and "/sca/p1"
		// + "/Svc" both give "/sca/p1/Svc".
		if(projectRoot.endsWith("/")) {
			path = projectRoot + path.substring(1);
		}
		else {
			path = projectRoot + path;
		}
		URL url;
		try {
			// An unsupported scheme surfaces as a ServletMappingException here.
			url = new URL(scheme, host, portNumber, path);
		} catch (MalformedURLException e) {
			throw new ServletMappingException(e);
		}

		if (logger.isInfo()) {
			logger.info(">> Registering SCA service ["+projectName+"] at " + url);
		}
		return url;
	}


	// Implementation of the ModuleActivator interface methods.

	/**
	 * Starts the module
	 */
	public void start(ExtensionPointRegistry extensionPointRegistry) {
		ServletHostExtensionPoint servletHosts = extensionPointRegistry.getExtensionPoint(ServletHostExtensionPoint.class);
		WorkScheduler workScheduler = extensionPointRegistry.getExtensionPoint(WorkScheduler.class);
		// This instance becomes the Tuscany servlet host. The work scheduler is fetched but not
		// used.
		servletHosts.addServletHost(this);
	}

	/**
	 * Stops the module.
	 */
	public void stop(ExtensionPointRegistry extensionPointRegistry) {
        try {
			// Stopping this module stops the whole Jetty server. Failures are only logged.
			server.stop();
		} catch (Exception e) {
			logger.log(e);
		}
	}

	/**
	 * RewriteMapping will be finally used during servlet lookup
	 */
	private static class RewriteMapping
	{
		/**
		 * Each external source maps to the list of internal targets registered for it, in
		 * registration order.
		 */
		private HashMap<String, ArrayList> mapping = new HashMap<String, ArrayList>(); //external_uri vs unique_server_uri
		private RewriteHandler rewriteHandler = null;

		private RewriteMapping(RewriteHandler rewriteHandler)
		{
			this.rewriteHandler = rewriteHandler;
		}

		/**
		 * @param source The regex pattern to match
		 * @param target The substitution string for the matched source result.
		 *
		 */
		protected void registerMapping(String source, String target)
		{
			ArrayList item = mapping.get(source);
			if (item == null) { //source not exist => uri not registered as servlet map key
				item = new ArrayList();
				mapping.put(source, item);
			}
			item.add(target); // a list so that duplicate registrations are supported.
			// Adding the rule to the underlying rewrite handler and also storing the mapping

			rewriteHandler.addRewriteRule(source, target); //(uri or target_uri),unique_server_uri
		}

		/**
		 * @param source The regex pattern to unregister.
		 */
		protected void unregisterMapping(String source)
		{
			ArrayList item = mapping.get(source);
			if (item != null) {
				// Entries are released oldest first. The rule is removed from the rewrite handler
				// only when the last registration for the source is gone.
				item.remove(0);
				if (item.size() == 0) {
					mapping.remove(source);
					rewriteHandler.getRewrite().remove(source);  //rewriteHandler 缓存的
				}
			}
		}
	}

   /**
    * Gets the jetty server being used by Composite Server.
    *
    * @return the server object.
    */
    public static Server getServer()
    {
      return server;
    }


    /**
     * Returns Composite Server module manager.
     *
     * @return module manager.
     */
    public static ModuleManager getModuleManager() {
        return moduleManager;
    }

    public static HttpServer getHttpServer() {
        // Both adaptors are created lazily once under the class monitor. The same monitor is held
        // while startServer waits, but the wait releases it.
        synchronized (CompositeServer.class) {
            if (httpServer == null) {
                httpServer = new JettyHttpServerAdaptor(server, true);
            }
        }
        return httpServer;
    }

    public static HttpsServer getHttpsServer() throws Exception {
        synchronized (CompositeServer.class) {
            if (httpsServer == null) {
                httpsServer = new JettyHttpsServerAdaptor(server, true);

				if (httpsConnector==null) {
					if (addHttpsConnector()) {
						enableOrDisableHttpsConnector();
						registerHttpsConfigChangeListener();
					}
        		}

				// The HTTPS server for the com.sun.net.httpserver API shares the connector's SSL
				// context. Unlike the Jetty connector, it wants but never needs client
				// certificates, whatever enableClientAuthentication says.
				HttpsConfigurator httpsConfigurator = new HttpsConfigurator(httpsConnector.getSSLContext()) {
					public void configure(HttpsParameters param) {
						SSLContext c = getSSLContext();
						c.getProtocol();

						param.setSSLParameters(c.getDefaultSSLParameters());
						param.setWantClientAuth(true);
						param.setNeedClientAuth(false);
					}
				};
				httpsServer.setHttpsConfigurator(httpsConfigurator);
            }
        }

        return httpsServer;
    }

	public static WebAppContext getODataContext() {
		return odataContext;
	}
}
