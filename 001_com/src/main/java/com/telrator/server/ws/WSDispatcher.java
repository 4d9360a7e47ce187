/*
 * Base for dispatchers that turn an incoming SOAP or RESTful message into a repository request and
 * encode its result back into a message of type M. dispatchRequest finds or creates the caller's
 * session and records the web service id on it. It then stores the session's transaction context
 * in a per-thread slot, registers itself with a CompositeContainer, and hands off to the
 * subclass's dispatch. The helpers handleTableRequest and handleProcedureRequest resolve the
 * operation's link in the repository, run a SQL select or a procedure call, and encode the outcome
 * with the binding style's encoder. setPortBinding and setBindingStyle must be called before the
 * first request, since every handler reads both.
 */
package com.telrator.server.ws;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.ws.binding.WSBindingStyle;
import com.telrator.common.ws.binding.WSOperationBinding;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.common.ws.binding.WSProcedureBinding;
import com.telrator.common.ws.binding.WSTableBinding;
import com.telrator.data.Value;
import com.telrator.server.module.WSModule;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.authenticator.AnonymousAuthenticator;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.server.ws.boot.CompositeContainer;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.api.server.WSEndpoint;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Stack;

import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

public abstract class WSDispatcher<M, PB extends WSPortBinding> implements MessageListener {
    private static final Logger logger = Logger.getLogger(WSDispatcher.class);
    protected PB portBinding;
    /**
     * Picks the encoder and decoder from WSFactory on each call. A style that WSFactory does not
     * list throws UnsupportedOperationException there.
     */
    protected WSBindingStyle bindingStyle;
    protected Session session = null;
    protected WSModule module;
    /**
     * Keeps each thread's transaction context apart, so fireMessageConsumed acts on the context
     * that dispatchRequest set on the same thread.
     */
    protected ThreadLocal<TransactionContext> threadLocal = new ThreadLocal<TransactionContext>() ;
    /**
     * Set from the endpoint's container on a request whenever that container is a
     * CompositeContainer.
     */
    protected CompositeContainer compositeContainer ;

    public void setPortBinding(PB portBinding) {
        this.portBinding = portBinding;
    }

    public void setBindingStyle(WSBindingStyle bindingStyle) {
        this.bindingStyle = bindingStyle;
    }

    public void setModule(WSModule module) {
        this.module = module;
    }

    public abstract M dispatch(WebServiceContext wsContext, MessageContext mCtxt, TransactionContext tcontext, M request) ;

    /**
     * Helper method called by web service container of subclass of WSDispatcher.
     *
     * @param wsContext JAX-WS web service context.
     * @param request   SOAP or RESTful request.
     * @return SOAP or RESTful response.
     */
    public M dispatchRequest(WebServiceContext wsContext, M request) {
        if (logger.isDebug()) {
            logger.debug("Get message context from web service context.");
        }
        MessageContext context = wsContext.getMessageContext();
        Session session = null;
            // Reuses the session already bound to this thread; only when there is none is an
            // anonymous session created below.
            session = SessionTlv.getSessionInThread();
            RepositoryConnection repoConn = null ;
            try {
                // A read-only connection is opened just for session setup and the web service
                // lookup, and the finally block closes it whether or not these steps succeed.
                repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection() ;
                if (session == null) {
                    AuthenticatorContext authenticationContext = AuthenticatorContext.newOrDeferredContext();
                    authenticationContext.setRepositoryConnection(repoConn);
                    session = new AnonymousAuthenticator(authenticationContext).getSession();
                    // Detaches the connection from the authenticator context before the finally
                    // block closes it.
                    authenticationContext.setRepositoryConnection(null);
                }
                // If no resource is found at the port binding's path, the session gets -1 as its
                // web service id instead of the call failing.
                Resource r = repoConn.getResource(portBinding.getResourcePath(), (short) 8);
                session.setWebserviceId(r != null ? r.getId() : -1);
            } catch (Exception e) {
                // Any failure here, authentication included, is rethrown unchecked, and dispatch
                // is never reached.
                throw new RuntimeException(e) ;
            } finally {
                if (repoConn!=null) {
                    repoConn.close(true) ;
                }
            }
        // Both dispatch and fireMessageConsumed read the transaction context from this thread's
        // slot.
        setTcontext(CisSessionHelper.getTransactionContext(session));
        // Reads the WSEndpoint stored in the message context under this key; its container decides
        // whether this dispatcher is registered below.
        Container container = ((WSEndpoint) wsContext.getMessageContext().get("com.sun.xml.ws.api.server.WSEndpoint")).getContainer();
        // Only a CompositeContainer gets this dispatcher registered as a message listener.
        if (container != null && container instanceof CompositeContainer) {
            compositeContainer = (CompositeContainer) container;
            compositeContainer.registerMessageListener(this);
        }
        return dispatch(wsContext, context, getTcontext(), request);
    }

    protected M handleTableRequest(WSOperationBinding operationBinding, TransactionContext tcontext, MessageContext messageContext) {
        if (logger.isDebug()) {
            logger.debug(Thread.currentThread().toString() + "Beginning to handle table request.");
        }
        tcontext.getRepositoryConnection().getResource(portBinding.getResourcePath(), (short) 8, 5);
        // Operation resources sit directly under the port binding's resource path and are named by
        // the operation binding.
        Path resourcePath = new Path(portBinding.getResourcePath(), operationBinding.getResourceName());
        if (logger.isDebug()) {
            logger.debug(Thread.currentThread().toString() + "Handling table request at path " + resourcePath.toUrlString());
        }
        M response = null;
        // Only WSTableBinding operations are handled here; any other binding type yields a null
        // response.
        if (operationBinding instanceof WSTableBinding) {
            Resource re = tcontext.getRepositoryConnection().getResource(resourcePath, (short) 9, 1);
            // The resource at the operation path must be a Link, or the cast throws. Its target
            // path names the table to query.
            Link link = (Link) re;
            tcontext.getRepositoryConnection().getResource(link.getTargetPath(), link.getTargetType(), 8);
            // Selects every row of the link target, using the SQL form of its path. The
            // two-argument encodeResponse never swaps the result for an error text.
            SqlRequest sqlRequest = RequestManager.Provider.getInstance().createSqlRequest(tcontext, "select * from " + link.getTargetPath().toSqlString());
            sqlRequest.execute();
            response = encodeResponse(messageContext, operationBinding, sqlRequest);
        }
        if (logger.isDebug()) {
            logger.debug(Thread.currentThread().toString() + "Ending to handle table request.");
        }
        return response;
    }

    protected M handleProcedureRequest(WSOperationBinding operationBinding, M request, TransactionContext tcontext, MessageContext mCtxt) {
        if (logger.isDebug()) {
            logger.debug(Thread.currentThread().toString() + "Beginning to handle procedure request.");
        }
        tcontext.getRepositoryConnection().getResource(portBinding.getResourcePath(), (short) 8, 5);
        Path resourcePath = new Path(portBinding.getResourcePath(), operationBinding.getResourceName());
        if (logger.isDebug()) {
            logger.debug(Thread.currentThread().toString() + "Handling procedure request at path " + resourcePath.toUrlString());
        }
        M response = null;
        // Only WSProcedureBinding operations are handled here; any other binding type returns
        // null.
        if (operationBinding instanceof WSProcedureBinding) {
            Resource link = tcontext.getRepositoryConnection().getResource(resourcePath, (short) 9, 1);
            // The operation path holds a Link whose target is the procedure resource. That
            // resource is used both to decode the inputs and to name the procedure to invoke.
            Resource resource = ((Link)link).getTarget() ;
            Value[] inputValues = decodeRequest(mCtxt, request, operationBinding, resource);
            ProcedureRequest procedureRequest = RequestManager.Provider.getInstance().createProcedureRequest(tcontext, resource.getPath());
            procedureRequest.invoke(inputValues);
            response = encodeResponse(mCtxt, operationBinding, procedureRequest);
        }
        if (logger.isDebug()) {
            logger.debug(Thread.currentThread().toString() + "Ending to handle procedure request.");
        }
        return response;
    }

    protected Value[] decodeRequest(MessageContext mCtxt, M request, WSOperationBinding operationBinding, Resource resource) {
        // A fresh decoder for the current binding style is made on each call, and it gets the
        // message context before decoding.
        WSMessageDecoder messageDecoder = WSFactory.getDecoderInstance(bindingStyle);
        messageDecoder.setContext(mCtxt);
        return messageDecoder.decode(request, portBinding, operationBinding, resource);
    }

    /**
     * Writes every throwable's stack trace into one text, each followed by a blank line, from the
     * bottom of the stack to the top. The result is always a StreamSource, returned as M.
     */
    protected M encapsulatErrorMessage(Stack<Throwable> throwables) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        for (int i = 0; i < throwables.size(); i++) {
            throwables.get(i).printStackTrace(pw);
            pw.println();
        }
        StreamSource source = new StreamSource(new StringReader(sw.toString()));
        return (M) source;
    }

    protected M encodeResponse(MessageContext messageContext, WSOperationBinding operationBinding, Request request) {
        return encodeResponse(messageContext, operationBinding, request, false);
    }

    /**
     * When wrapException is true and the encoder has recorded at least one throwable, the encoded
     * response is discarded and replaced by the stack-trace text. A null or empty throwable stack
     * keeps the encoded response.
     */
    protected M encodeResponse(MessageContext messageContext, WSOperationBinding operationBinding, Request request, boolean wrapException) {
        WSMessageEncoder messageEncoder = WSFactory.getEncoderInstance(bindingStyle);
        messageEncoder.setMessageContext(messageContext);
        M response = (M) messageEncoder.encode(portBinding, operationBinding, request);
        if (wrapException && messageEncoder.getThrowables() != null && messageEncoder.getThrowables().size() != 0) {
            response = (M) encapsulatErrorMessage(messageEncoder.getThrowables());
        }
        return response;
    }

    /**
     * Called after the message has been consumed; commits or rolls back the
     * transaction of this thread according to its mode.
     */
    @Override
    public void fireMessageConsumed() {
        // Does nothing when this thread has no transaction context or when its mode is neither
        // auto-commit nor auto-rollback.
        if (getTcontext() != null && getTcontext().getMode() == TransactionContext.TXN_MODE_AUTO_COMMIT) {
            getTcontext().commitIfNotClosed();
        } else if (getTcontext() != null && getTcontext().getMode() == TransactionContext.TXN_MODE_AUTO_ROLLBACK) {
            getTcontext().rollbackIfNotClosed();
        }
    }

    private TransactionContext getTcontext() {
        return threadLocal.get() ;
    }

    private void setTcontext(TransactionContext tcontext) {
        threadLocal.set(tcontext);
    }


}
