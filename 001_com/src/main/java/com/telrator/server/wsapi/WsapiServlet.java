package com.telrator.server.wsapi;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.ApiException;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.script.ScriptException;
import com.telrator.common.services.security.IdentityService;
import com.telrator.data.coder.Base64Coder;
import com.telrator.server.repository.RepositoryAuthException;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.WsDefinitions;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.server.soa.runtime.core.CisSessionSync;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.Pair;
import com.telrator.server.wsapi.handlers.TargetResource;
import com.telrator.xml.xs.CISXsConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;

/**
 * A servlet that provides a web service api.
 */
@SuppressWarnings({"HardCodedStringLiteral"})
public class WsapiServlet extends HttpServlet implements WsapiConstants, CISXsConstants
{
    private static final Logger logger = Logger.getLogger(WsapiServlet.class);
    private static final Logger clientLogger = Logger.getLogger("client." + WsapiServlet.class.getName());

    public static final String REALM = CONTEXT_PATH.getPart(0);

    protected static long bytesIn = 0;
    protected static long bytesOut = 0;

    private static final ThreadLocal<String> serverAlias = new ThreadLocal<String>();

    public static synchronized void incrementBytesIn(final long bytesIn)
    {
        WsapiServlet.bytesIn += bytesIn;
    }

    public static synchronized void incrementBytesOut(final long bytesOut)
    {
        WsapiServlet.bytesOut += bytesOut;
    }

    public static synchronized long getBytesIn()
    {
        return bytesIn;
    }

    public static synchronized long getBytesOut()
    {
        return bytesOut;
    }

    /**
     * Handle the HTTP GET method. Unprotected resources (images and scripts)
     * are served directly; everything else is dispatched to a handler.
     *
     * @param request the servlet request
     * @param response the servlet response
     *
     * @exception ServletException if an exception occurs
     * @exception IOException if an exception occurs
     */

    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException
    {
        final WsapiServletRequest wsapiRequest = (request instanceof WsapiServletRequest)
                                                 ? (WsapiServletRequest)request
                                                 : new WsapiServletRequest(request);
        final WsapiServletResponse wsapiResponse = (response instanceof WsapiServletResponse)
                                                   ? (WsapiServletResponse)response
                                                   : new WsapiServletResponse(response);

        wsapiResponse.setServletRequest( wsapiRequest );

        try
        {
            doUnprotectedGet(wsapiRequest, wsapiResponse);
            if( response.isCommitted() )
            {
                return;
            }
            doGetOrPost(wsapiRequest,
                    wsapiResponse,
                    (short) 2);
        }
        catch (ServletException e)
        {
            logException(e);
            throw e;
        }
        catch (IOException e)
        {
            logException(e);
            throw e;
        }
        catch (Throwable t)
        {
            logException(t);
            if (logger.isDebug())
            {
                t.printStackTrace();
            }
            wsapiResponse.sendError( 500, t.toString(), t, false );
            return;
        }
        finally
        {
            Logger.clearRequestTL();
        }
    }

    /**
     * Handle the HTTP POST method by dispatching the request to a handler.
     *
     * @param request the servlet request
     * @param response the servlet response
     *
     * @exception ServletException if an exception occurs
     * @exception IOException if an exception occurs
     */

    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException
    {
        final WsapiServletRequest wsapiRequest = (request instanceof WsapiServletRequest)
                                                 ? (WsapiServletRequest)request
                                                 : new WsapiServletRequest(request);
        final WsapiServletResponse wsapiResponse = (response instanceof WsapiServletResponse)
                                                   ? (WsapiServletResponse)response
                                                   : new WsapiServletResponse(response);

        wsapiResponse.setServletRequest(wsapiRequest);
        try
        {
            doGetOrPost( wsapiRequest, wsapiResponse, (short) 1 );
        }
        catch (ServletException e)
        {
            logException(e);
            throw e;
        }
        catch (IOException e)
        {
            logException(e);
            throw e;
        }
        catch (Throwable t)
        {
            logException(t);
            if (logger.isDebug())
            {
                t.printStackTrace();
            }
            wsapiResponse.sendError( 500, t.toString(), t, false );
            return;
        }
        finally
        {
            Logger.clearRequestTL();
        }
    }

    /**
     * The root of the wsapi.
     * Determines the request type from the path and query string, resolves the
     * target resource, obtains a handler for it and executes the handler within
     * the session's transaction, which is committed or rolled back afterwards.
     * @param request the servlet request
     * @param response the servlet response
     * @param method the HTTP method code
     *
     * @throws ServletException if the request cannot be handled
     * @throws java.io.IOException if an input or output exception occurs
     */
    @SuppressWarnings({"ConstantConditions"})
    private void doGetOrPost(final WsapiServletRequest request,
                             WsapiServletResponse response,
                             final short method)
            throws ServletException, IOException
    {
        serverAlias.set(request.getServerName());

        if (logger.isDebug())
        {
            dumpRequestInfo( request );
        }

        Session session = null;
        TransactionContext tcontext = null;
        Object resource = null;
        RepositoryConnection repoConn = null;
        WsapiHandler handler = null;
        try
        {
            CisSessionHelper.ensureInitialization();
            String path = request.getPathInfo();
            final String queryString = request.getQueryString();
            int requestType = 0;

            // Strip a known suffix and derive the request type from it
            if (path.endsWith(".cgi"))
            {
                path = path.substring(0, path.length() - 4);
                requestType = 1;
            }
            else if (path.endsWith(".html"))
            {
                path = path.substring(0, path.length() - 5);
                requestType = 2;
            }
            else if (path.endsWith(".ws"))
            {
                path = path.substring(0, path.length() - 3);
                requestType = 3;
            }
            else if (path.endsWith(".wsdl"))
            {
                path = path.substring(0, path.length() - 5);
                requestType = 4;
            }
            else if (path.indexOf("CISLOCALADDRESS") > -1)
            {
                // Unwrap nested Base64-encoded local addresses
                do
                {
                    path = path.substring(path.indexOf("CISLOCALADDRESS") + "CISLOCALADDRESS".length());
                    final byte[] b = Base64Coder.decode(path);
                    path = new String(b);
                }
                while( path.indexOf("CISLOCALADDRESS") > -1);
                final URI uri = new URI(path);
                path = uri.getPath();
                if ("cis".equalsIgnoreCase(uri.getScheme()))
                {
                    requestType = 6;
                }
                else if ("file".equalsIgnoreCase(uri.getScheme()))
                {
                    requestType = 7;
                }
            }
            else if (path.indexOf("/shared/") > -1)
            {
                path = path.substring(path.indexOf("/shared/"));
                requestType = 6;
            }
            else if ("wsdl".equalsIgnoreCase(queryString))
            {
                requestType = 4;

            }
            else if ("wsdluseImports".equals(queryString))
            {
                requestType = 5;
            }

            if (requestType == 5)
            {
                repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
            }
            else
            {
                repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
            }
            if (requestType == 7)
            {
                resource = new File(path);
            }
            else
            {
                if (requestType == 6)
                {
                    resource = CisSessionHelper.getResource(response, requestType, path, repoConn, (short) 10);
                }
                else
                {
                    resource = CisSessionHelper.getTargetResource(response, requestType, path, repoConn);
                    if (resource == null)
                    {
                        response.sendError(404, false);
                        return;
                    }
                }
            }

            session = SessionTlv.getSessionInThread();

            if( response.isCommitted() )
            {
                return;
            }

            if( session == null)
            {
                response.sendError(500, "Unable to create session");
                return;
            }

            CisSessionSync.readLock(session, true);
            try
            {
                tcontext = CisSessionHelper.getTransactionContext(session);
                try
                {
                    if (requestType == 7 || requestType == 6)
                    {
                        handler = CisSessionHelper.getHandler(request, response, session, tcontext, resource, method, requestType);
                    }
                    else
                    {
                        session.setWebserviceId(((TargetResource)resource).getDefinitions().getId());
                        handler = CisSessionHelper.getHandler(request, response, session, tcontext, (TargetResource)resource, method, requestType);
                    }
                }
                catch (RepositoryAuthException e)
                {
                    response.sendError(401, e.getMessage(), false);
                    return;
                }

                if (handler == null)
                {
                    response.sendError(404, false);
                    return;
                }
            }
            finally
            {
                CisSessionSync.readLock(session, false);
            }

            CisSessionSync.writeLock(session, true);
            try
            {
                handler.execute();
            }
            catch (Exception e)
            {
                if (logger.isDebug())
                {
                    e.printStackTrace();
                }
                throw e;
            }
            finally
            {
                CisSessionSync.writeLock(session, false);
            }

            // The handler may have wrapped the response.  We need to
            // return the new response to ensure that it is closed.
            // It should not be null.
            if (handler.getResponse() != response)
            {
                response = (WsapiServletResponse)handler.getResponse();
            }
            return;
        }
        catch (Throwable t)
        {
            if((tcontext != null) && (tcontext.getMode() == 1))
            {
                tcontext.setMode(2);
            }
            /* Extra special handling for connection previously closed exceptions */
            if(t instanceof IllegalArgumentException)
            {
                final IllegalArgumentException iae = (IllegalArgumentException)t;
                if( (iae.getMessage() != null) && (iae.getMessage().startsWith("The repository connection is closed")))
                {
                    if( (session != null) && (session.isClosed()) )
                    {
                        response.sendError(409, "The session has been closed by another request or another user.", !response.isCommitted());
                        return;
                    }
                    if( (tcontext != null) && (tcontext.isFinished()) )
                    {
                        response.sendError(409, "The request has been closed by another request or another user.", !response.isCommitted());
                        return;
                    }
                }
            }
            else if ((t instanceof ScriptException)
                    && (((ScriptException) t).getCode() == 1900026))
            {
                response.sendError(500, t.getMessage(), !response.isCommitted());
                return;
            }
            logException(t);
            response.sendError(500, t.toString(), !response.isCommitted());
            return;
        }
        finally
        {
            try
            {
                if( handler != null )
                {
                    handler.cleanup();
                }
            }
            catch (Throwable e)
            {
                logger.log(e);
            }
            if( session != null )
            {
                CisSessionSync.writeLock(session, true);
            }
            if( (tcontext != null) && !tcontext.isFinished() )
            {
                try
                {
                    if( tcontext.getMode() == 1 )
                    {
                        tcontext.commit();
                    }
                    else if( tcontext.getMode() == 2 )
                    {
                        tcontext.rollback();
                    }
                }
                catch (Throwable e)
                {
                    logger.log(e.getMessage());
                    logException(e);

                    /* Special handling for deferred response */
                    if (response instanceof WsapiDeferredServletResponse)
                    {
                        final WsapiDeferredServletResponse deferredResponse = (WsapiDeferredServletResponse)response;
                        deferredResponse.clear();
                        if( e.getCause() instanceof ApiException)
                        {
                            deferredResponse.sendError(500, e.getCause().getMessage(), true);
                        }
                        else
                        {
                            deferredResponse.sendError(400, e.getMessage(), true);
                        }
                    }
                }
            }
            if( (repoConn != null) && !repoConn.isClosed() )
            {
                repoConn.close(false);
            }
            if( (session != null) && !session.isClosed() && (session.getMode() == Session.MODE_AUTO_CLOSE))
            {
                session.close(Session.REASON_CLOSED);
            }
            if( session != null )
            {
                CisSessionSync.writeLock(session, false);
            }
            try
            {
                final IdentityService identityService
                        = IdentityService.Provider.getInstance();
                identityService.clearCurrentContext();
            }
            catch (Throwable e)
            {
                logger.log(e);
            }
            session = null;
            try
            {
                request.close();
            }
            catch (Throwable e)
            {
                logException(e);
            }
            try
            {
                response.close();
            }
            catch (Throwable e)
            {
                logException(e);
            }
            Logger.clearRequestTL();
        }
    }

    /**
     * Generate files that require no authentication.
     * @param request servlet request
     * @param response servlet response
     *
     * @throws java.io.IOException a network problem
     */
    private void doUnprotectedGet(final WsapiServletRequest request,
                                  final WsapiServletResponse response)
            throws IOException
    {
        final String pathInfo = request.getPathInfo();
        if( pathInfo != null)
        {
            final Path path = new Path( pathInfo );

            if( (path.getNumParts() == 2) && path.startsWith( IMAGES_PATH) )
            {
                final String name = path.getPart( 1 );
                final ClassLoader cl = getClass().getClassLoader();
                final InputStream is = cl.getResourceAsStream("com/telrator/server/wsapi/images/" + name );
                if( is == null )
                {
                    response.sendError( HttpServletResponse.SC_NOT_FOUND, false );
                    return;
                }
                final String nameLower = name.toLowerCase();
                if( nameLower.endsWith(".gif"))
                {
                    response.setContentType( "image/gif" );
                }
                else if( nameLower.endsWith(".jpg"))
                {
                    response.setContentType( "image/jpg" );
                }
                else
                {
                    response.setContentType( "image" );
                }
                sendResource( is, response );
            }
            else if( (path.getNumParts() == 2) && path.startsWith( SCRIPTS_PATH) )
            {
                final String name = path.getPart( 1 );
                final ClassLoader cl = getClass().getClassLoader();
                final InputStream is = cl.getResourceAsStream("com/telrator/server/wsapi/scripts/" + name );
                if( is == null )
                {
                    response.sendError( HttpServletResponse.SC_NOT_FOUND, false );
                    return;
                }
                final String nameLower = name.toLowerCase();
                if( nameLower.endsWith(".js"))
                {
                    response.setContentType( "application/x-javascript" );
                }
                sendResource( is, response );
            }
        }
    }

    /**
     * Copies a resource to the response, and closes it even when the copy fails.
     */
    private static void sendResource(final InputStream is, final WsapiServletResponse response)
            throws IOException
    {
        try
        {
            final OutputStream os = response.getOutputStream();
            final byte[] buf = new byte[4096];
            int count=0;
            while( (count=is.read(buf)) > 0)
            {
                os.write(buf,0,count);
            }
            os.flush();
        }
        finally
        {
            is.close();
        }
    }


    /**
     * Dump what we know about the request.
     * @param request the request with info
     */
    private void dumpRequestInfo(final WsapiServletRequest request)
    {
        final String EOL = System.getProperty("line.separator");
        final StringBuffer info = new StringBuffer();
        info.append( EOL );
        info.append("Wsapi Request").append( EOL );
        info.append("requestURI:").append(request.getRequestURI()).append( EOL );
        info.append("method: " + request.getMethod()).append( EOL );
        info.append("pathInfo: " + request.getPathInfo()).append( EOL );
        info.append("authType: " + request.getAuthType()).append( EOL );
        info.append("contextPath: " + request.getContextPath()).append( EOL );
        info.append("pathTranslated: " + request.getPathTranslated()).append( EOL );
        info.append("queryString: " + request.getQueryString()).append( EOL );
        final Enumeration names = request.getHeaderNames();
        while( names.hasMoreElements() )
        {
            final String name = (String)names.nextElement();
            info.append("header.").append(name).append(": ");
            // Credentials must not end up in the log
            if( "Authorization".equalsIgnoreCase(name) )
            {
                info.append("****").append( EOL );
            }
            else
            {
                info.append(request.getHeader(name)).append( EOL );
            }
        }
        logger.debug(info.toString());
    }


    /**
     * Return the base URL for the wsapi servlet, i.e. http://hostname:port/webservices.
     *
     * @return the base URL
     */
    public static String getBaseURL()
    {
        String hostname = "localhost";
        if( serverAlias.get() == null )
        {
            try
            {
                hostname = InetAddress.getLocalHost().getCanonicalHostName();
            }
            catch (UnknownHostException e)
            {
                logger.log( "Cannot determine hostname. Check tcp/ip configuration." );
            }
        }
        else
        {
            hostname = serverAlias.get();
        }
        return "http://" + hostname + ":" + NewConfig.getInteger("/server/webservices/communications/http/port") +
               CONTEXT_PATH;
    }

    /**
     * Return the URL for images.
     * @param imageName the image file name
     * @return the images URL
     */
    public static String getImageURL(final String imageName)
    {
        return getBaseURL() + "/images" + '/' + imageName;
    }

    /**
     * Return the URL for scripts (javascript).
     * @param scriptName the script file name
     * @return the scripts URL
     */
    public static String getScriptURL(final String scriptName)
    {
        return getBaseURL() + "/scripts" + '/' + scriptName;
    }

    /**
     * Return the wsapi base url for a data service, i.e. http://hostname:port/webservices/catalog/service.
     *
     * @param wsdlDef the data service definitions
     * @return the data service base URL
     */
    public static String getDataServiceBaseURL(final WsDefinitions wsdlDef)
    {
        Path path = wsdlDef.getPath();
        path = path.subpath(WEBSERVICES_PATH.getNumParts(), path.getNumParts());
        return getBaseURL() + '/' + path.toUrlString();
    }

    /**
     * Return the wsapi wsdl URL for a data service, i.e. http://hostname:port/webservices/catalog/service?wsdl.
     *
     * @param wsdlDef the data service definitions
     * @return the data service WSDL URL
     */
    public static String getDataServiceWsdlURL(final WsDefinitions wsdlDef)
    {
        return getDataServiceBaseURL(wsdlDef) + "?wsdl";
    }

    /**
     * Return the wsapi html URL for a data service, i.e. http://hostname:port/webservices/catalog/service.html.
     *
     * @param wsdlDef the data service definitions
     * @return the data service HTML URL
     */
    public static String getDataServiceHtmlURL(final WsDefinitions wsdlDef)
    {
        return getDataServiceBaseURL(wsdlDef) + ".html";
    }


    /**
     * Return the wsapi base url for a service, i.e. http://hostname:port/webservices/catalog/service/service-name.
     *
     * @param wsdlService the service
     * @return the service base URL
     */
    public static String getServiceBaseURL(final WsService wsdlService)
    {
        final WsDefinitions wsdlDef = wsdlService.getDefinition();
        return getDataServiceBaseURL(wsdlDef) + '/' + wsdlService.getName();
    }

    /**
     * Return the wsapi html url for a service, i.e. http://hostname:port/webservices/catalog/service/service-name.html.
     *
     * @param wsdlService the service
     * @return the service HTML URL
     */
    public static String getServiceHtmlURL(final WsService wsdlService)
    {
        return getServiceBaseURL(wsdlService) + ".html";
    }


    /**
     * Return the wsapi base url for a port, i.e.
     * http://hostname:port/webservices/catalog/service/service-name/port-name.
     *
     * @param wsdlPort the port
     * @return the port base URL
     */
    public static String getPortBaseURL(final WsPort wsdlPort)
    {
        final WsService wsdlService = wsdlPort.getService();
        try
        {
            return getServiceBaseURL(wsdlService) + '/' + URIUtil.encodeWithinPath(wsdlPort.getName());
        }
        catch (URIException e)
        {
            throw new CompositeRuntimeException(e);
        }
    }

    /**
     * Return the wsapi html url for a port, i.e.
     * http://hostname:port/webservices/catalog/service/service-name/port-name.html.
     *
     * @param wsdlPort the port
     * @return the port HTML URL
     */
    public static String getPortHtmlURL(final WsPort wsdlPort)
    {
        return getPortBaseURL(wsdlPort) + ".html";
    }


    /**
     * Return the wsapi base url for an operation, i.e.
     * http://hostname:port/webservices/catalog/service/service-name/port-name/operation-name.
     *
     * @param oper the port and the operation resource
     * @return the operation base URL
     */
    private static String getOperationBaseURL(final Pair<WsPort, Resource> oper)
    {
        final WsPort wsdlPort = oper.getFirst();
        return getPortBaseURL(wsdlPort) + '/' + oper.getSecond().getName();
    }

    /**
     * Return the wsapi html url for an operation, i.e.
     * http://hostname:port/webservices/catalog/service/service-name/port-name/operation-name.html.
     * @param oper the port and the operation resource
     * @return the operation HTML URL
     */
    public static String getOperationHtmlURL(final Pair<WsPort, Resource> oper)
    {
        return getOperationBaseURL(oper) + ".html";
    }

    /**
     * Return the wsapi cgi url for an operation, i.e.
     * http://hostname:port/webservices/catalog/service/service-name/port-name/operation-name.cgi.
     * @param oper the port and the operation resource
     * @return the operation CGI URL
     */
    public static String getOperationCgiURL(final Pair<WsPort, Resource> oper)
    {
        return getOperationBaseURL(oper) + ".cgi";
    }

    private void logException(final Throwable t)
    {
        clientLogger.log(t);
    }
}
