/*
 * Connects Tuscany SCA invocations to CIS repository resources and writes each result or fault
 * back into the same Message. invoke chooses a path from the binding of the message's target.
 * Web-service and JMS bindings go through invokeProcedure: the binding URI and the operation name
 * locate a WsPort through the PathMap, and handleRequest runs a SOAP handler against that port
 * under session locks. Other bindings go through invokeNativeProcedure, which looks up a linked
 * resource and either calls a procedure or runs a SELECT over a table. Each path uses the thread's
 * transaction context, or one taken from the thread's session when there is none.
 */
package com.telrator.server.soa.runtime.implementation.cis;

import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.Select;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.thread.ThreadState;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.WsPort;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;
import com.telrator.server.soa.runtime.binding.ExchangeTlv;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBinding;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.server.soa.runtime.core.CisSessionSync;
import com.telrator.server.soa.runtime.databinding.CIS2JAXBTransformer;
import com.telrator.server.soa.runtime.databinding.CIS2OMElementTransformer;
import com.telrator.server.soa.runtime.databinding.OMElement2CISTransformer;
import com.telrator.server.soa.runtime.faults.CompositeFault;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.PathMap;
import com.telrator.server.soa.runtime.transport.IReadOnlyTransportMessage;
import com.telrator.server.soa.runtime.transport.TransportContextWriteException;
import com.telrator.server.soa.runtime.transport.jms.OMReadOnlyTransportMessage;
import com.telrator.server.soa.runtime.transport.jms.OMWritableTransportMessage;
import com.telrator.server.wsapi.WsapiHandler;
import com.telrator.server.wsapi.handlers.SoapInvocationHandler2;
import com.telrator.server.wsapi.handlers.SoapInvocationHandler3;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import org.apache.axiom.om.OMElement;
import org.apache.tuscany.sca.assembly.Binding;
import org.apache.tuscany.sca.binding.ws.WebServiceBinding;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.invocation.DataExchangeSemantics;
import org.apache.tuscany.sca.invocation.Invoker;
import org.apache.tuscany.sca.invocation.Message;
import org.apache.tuscany.sca.runtime.RuntimeComponentService;

public class CisInvoker implements Invoker, DataExchangeSemantics {
    private RuntimeComponentService service;
    /**
     * Set by invoke from each incoming message and then read by the transformers and error texts,
     * so it holds the operation of the latest call on this instance.
     */
    private Operation targetOperation;
    /**
     * Set by the four-argument constructor; when it is null, invoke fills it from the target
     * component, but only on the non-web-service path.
     */
    private CisImplementation implementation;
    private PathMap pathMap;

    /**
     * Leaves every field null until they are assigned.
     */
    public CisInvoker() {}

    public CisInvoker(RuntimeComponentService service, Operation operation, CisImplementation implementation, PathMap pathMap) {
        this.service = service;
        this.targetOperation = operation;
        this.implementation = implementation;
        this.pathMap = pathMap;
        // Every invoker built here has an OMElement message type, which the later casts of the
        // body to OMElement depend on.
        if (implementation.getMessageType() != OMElement.class)
            throw new RuntimeException("CisService supports only OMElement for now");
    }

    /**
     * Unwraps the payload, resolves the ResourceLink registered for the operation name, and sends
     * Procedure resources to handleLocalRequest and Table resources to handleLocalView; any other
     * resource type is rejected.
     */
    private Object invokeNativeProcedure(String operationName, Object id, Object payload) throws CisInvocationException {
        Object body = payload;
        if (payload == null)
            throw new CisInvocationException("Null Payload is not supported in CIS impl: " + targetOperation.getName());

        // An array payload contributes only its first element, so Object[]{om, x} yields om; an
        // empty array leaves the array itself as the body.
        if (payload.getClass().isArray()) {
            Object[] parts = (Object[]) payload;
            if (parts.length > 0) {
                body = parts[0];
            }
        } else if (payload.getClass() != implementation.getMessageType()) {
            throw new CisInvocationException("Message doesn't match implementation class: " + targetOperation.getName());
        }

        OMElement om = (OMElement) body;
        logMessage(om, id, true);

        ResourceLink link = implementation.getResource(operationName);

        RepositoryConnection conn = null;
        try {
            // A transaction context already bound to the thread takes priority over the one
            // derived from the session.
            TransactionContext tcontext = (TransactionContext) ThreadState.getState(ThreadState.StateType.Transaction);
            if (tcontext == null) {
                tcontext = CisSessionHelper.getTransactionContext(SessionTlv.getSessionInThread());
            }
            conn = tcontext.getWritableRepositoryConnection();
            // The link supplies both the repository path and the resource type code for the
            // lookup; an unknown path yields null and is rejected below.
            Resource resource = conn.getResource(new Path(link.getPath()), link.getType());
            if (resource == null)
                throw new CisInvocationException("Targeted resource:" + link.getPath() + " is not existed!");
            if (resource instanceof Procedure) {
                return handleLocalRequest((Procedure) resource, om);
            } else if (resource instanceof Table) {
                return handleLocalView((Table) resource, om);
            } else {
                throw new CisInvocationException("Targeted resource is not a procedure ");
            }
        } finally {
        }
    }

    /**
     * Resolves the target port from the caller URI and the operation name, then delegates to
     * handleRequest and logs the response it returns.
     */
    private Object invokeProcedure(String from, String operationName, Object id, Object payload) throws CisInvocationException {
        Object body = payload;

        // The operation name is stored for the thread before the payload checks, so it remains set
        // even when those checks throw.
        ExchangeTlv.setOperationNameInThread(operationName);

        if (payload == null)
            throw new CisInvocationException("Null Payload is not supported in CIS impl: " + targetOperation.getName());

        if (payload.getClass().isArray()) {
            Object[] parts = (Object[]) payload;
            if (parts.length > 0) {
                body = parts[0];
            }
        } else if (payload.getClass() != implementation.getMessageType()) {
            throw new CisInvocationException("Message doesn't match implementation class: " + targetOperation.getName());
        }


        if (implementation.getMessageType() == OMElement.class) {
            OMElement om = (OMElement) body;
            OMElement reponse = null;
            try {
                // A from value whose path is /a/b makes the PathMap lookup use "/a/b" together
                // with the operation name; a malformed URI becomes a CisInvocationException.
                URI uri = new URI(from);
                if (logger.isDebug()) logger.debug("Searching operation " + operationName + " using path " + uri.getPath());
                String portPath = pathMap.get(uri.getPath(), operationName);

                RepositoryConnection conn = null;
                try {
                    TransactionContext tcontext = (TransactionContext) ThreadState.getState(ThreadState.StateType.Transaction);
                    if (tcontext == null) {
                        tcontext = CisSessionHelper.getTransactionContext(SessionTlv.getSessionInThread());
                    }
                    conn = tcontext.getWritableRepositoryConnection();

                    // The port is fetched with the fixed type code 1; a null result also fails the
                    // instanceof test and is rejected.
                    Resource port = conn.getResource(new Path(portPath), (short) 1);
                    if (!(port instanceof WsPort))
                        throw new CisInvocationException("Targeted resource is not a port " + portPath);
                    if (logger.isDebug()) logger.debug("Found port " + portPath);

                    // The connection is passed on so that handleRequest closes it in its finally
                    // block.
                    OMElement resp = handleRequest((WsPort) port, id, om, uri, portPath, operationName, conn);
                    logMessage(resp, id, false);
                    return resp;
                } finally {
                }
            } catch (URISyntaxException e) {
                throw new CisInvocationException("wsa:From URI in the incoming mesage context is invalid", e);
            }

        } else {
            throw new CisInvocationException("CisService supports only OMElement for now");
        }
    }

    /**
     * Never throws: any Exception from either path becomes a CompositeFault set as the fault body,
     * and the same message object is returned.
     */
    @Override
    public Message invoke(Message msg) {
        try {
            Binding binding = msg.getTo().getBinding();
            targetOperation = msg.getOperation();
            Object resp = null;
            // A web-service or JMS binding is addressed by its URI.
            if (binding instanceof WebServiceBinding || binding instanceof JMSBinding) {
                // The binding URI serves as the from address that invokeProcedure resolves through
                // the PathMap.
                resp = invokeProcedure(binding.getURI(), msg.getOperation().getName(), msg.getMessageID(), msg.getBody());
            } else {
                if (implementation == null)
                    implementation = (CisImplementation) msg.getTo().getComponent().getImplementation();
                resp = invokeNativeProcedure(msg.getOperation().getName(), msg.getMessageID(), msg.getBody());
            }
            msg.setBody(resp);
        } catch (Exception e) {
            msg.setFaultBody(new CompositeFault("CIS Execution Error", e));
        }
        return msg;
    }

    /**
     * Converts the XML element into argument values, checks them against the procedure's input
     * parameters, runs the procedure, and converts its output values back to XML.
     */
    private Object handleLocalRequest(Procedure procedure, OMElement element) throws CisInvocationException {
        OMElement2CISTransformer trans = new OMElement2CISTransformer(this.targetOperation, procedure);
        Object source[] = new Object[1];
        source[0] = element;
        Object[] values = trans.transform(source, null);

        int inputParamNum = 0;
        for (int i = 0; i < procedure.getNumParameters(); i++) {
            Parameter param = procedure.getParameter(i);
            // counts IN and INOUT parameters
            if ((param.getDirection() & 3) > 0)
                inputParamNum++;
        }

        // A procedure with two inputs and one output accepts exactly two transformed values; three
        // values give "Cannot find a matching 3-argument procedure named : ...".
        if (values.length != inputParamNum)
            throw new CisInvocationException("Cannot find a matching " + values.length
                    + "-argument procedure named : " + procedure.getPath().toString());

        // Each transformed value must be a Value; otherwise the cast throws before any request is
        // created.
        Value[] results = new Value[values.length];
        for (int i = 0; i < values.length; i++) {
            results[i] = (Value) values[i];
        }

        Request request = null;
        TransactionContext tcontext = null;
        // Marks that the context came from the session; only such contexts are committed or rolled
        // back in the finally block, and a context bound to the thread is left to its owner.
        boolean newTransactionContext = false;
        boolean success = false;
        try {
            tcontext = (TransactionContext) ThreadState.getState(ThreadState.StateType.Transaction);
            if (tcontext == null) {
                tcontext = CisSessionHelper.getTransactionContext(SessionTlv.getSessionInThread());
                newTransactionContext = true;
            }
            // The request is created through the throttling factory method, then invoked with the
            // positional input values.
            request = RequestManager.Provider.getInstance().createProcedureRequestWithThrottle(tcontext, procedure.getPath());
            ((ProcedureRequest) request).invoke(results);

            Value[] outputs = ((ProcedureRequest) request).getOutputValues();
            CIS2OMElementTransformer transformer = new CIS2OMElementTransformer(procedure, this.targetOperation);
            Object[] outputElems = transformer.transform(outputs, null);

            success = true; // if we get this far, we're successful
            // Only the first converted output element is returned to the caller.
            return outputElems[0];

        } catch (Exception e) {
            // The message text and the cause are carried into the new exception.
            throw new CisInvocationException(e.getMessage(), e);
        } finally {
            // The request is closed with SUCCESS only when the return was reached; errors on close
            // are logged so they do not replace the result or the original exception.
            if (request != null && !request.isClosed())
                try {
                    request.close(success ? Request.REQUEST_STATUS_SUCCESS : Request.REQUEST_STATUS_FAILED);
                } catch (Throwable e) {
                    logger.log("Error closing request.", e);
                }

            if (newTransactionContext && tcontext != null && !tcontext.isFinished()) {
                try {
                    // The context's mode decides between commit and rollback; a context in any
                    // other mode is left open, and errors are written to the client log.
                    if (tcontext.getMode() == TransactionContext.TXN_MODE_AUTO_COMMIT) {
                        tcontext.commit();
                    } else if (tcontext.getMode() == TransactionContext.TXN_MODE_AUTO_ROLLBACK) {
                        tcontext.rollback();
                    }
                } catch (Throwable e) {
                   logException(e);
                }
            }
        }
    }


    /**
     * Queries every column of the table, applying the select options and WHERE condition held by
     * SqlTlv for this thread, and converts the result cursor through the JAXB transformer.
     */
    private Object handleLocalView(Table table, OMElement element) throws CisInvocationException {
        SqlRequest request = null;
        TransactionContext tcontext = null;
        boolean newTransactionContext = false;
        boolean success = false;
        try {
            tcontext = (TransactionContext) ThreadState.getState(ThreadState.StateType.Transaction);
            if (tcontext == null) {
                tcontext = CisSessionHelper.getTransactionContext(SessionTlv.getSessionInThread());
                newTransactionContext = true;
            }
            Select select = new Select();
            select.addSelectable(new Column("*"));
            com.telrator.cdms.services.parser.Table t = new com.telrator.cdms.services.parser.Table(table.getPath().toStringArray());
            select.addTableRef(t);
            select.setSelectOptions(SqlTlv.getOptions());
            // The WHERE node is combined for this table's path string, so conditions registered
            // under other paths do not apply.
            select.setWherenode(SqlTlv.getCombinedWhereNode(table.getPath().toString()));

            request = RequestManager.Provider.getInstance().createSqlRequestWithThrottle(tcontext, select.toString());
            request.execute();
            TableCursor cursor = request.getResultCursor();
            CIS2JAXBTransformer transformer = new CIS2JAXBTransformer(cursor, this.targetOperation);
            // The same cursor is given both to the transformer's constructor and as its only
            // input.
            Object[] outputs = {cursor};
            Object[] outputElems = transformer.transform(outputs, null);
            success = true;
            return outputElems[0];

        } catch (Exception e) {
            CisInvocationException ex = new CisInvocationException(e.getMessage(), e);
            ex.initCause(e);
            throw ex;
        } finally {
            if (request != null && !request.isClosed())
                try {
                    request.close(success ? Request.REQUEST_STATUS_SUCCESS : Request.REQUEST_STATUS_FAILED);
                } catch (Throwable e) {
                    logger.log("Error closing request.", e);
                }

            if (newTransactionContext && tcontext != null && !tcontext.isFinished()) {
                try {
                    if (tcontext.getMode() == TransactionContext.TXN_MODE_AUTO_COMMIT) {
                        tcontext.commit();
                    } else if (tcontext.getMode() == TransactionContext.TXN_MODE_AUTO_ROLLBACK) {
                        tcontext.rollback();
                    }
                } catch (Throwable e) {
                    logException(e);
                }
            }
        }
    }

    /**
     * Runs one SOAP exchange against a port: a single writable message collects both the output
     * and any error reply, the handler is built under the session read lock and executed under the
     * write lock, and cleanup always follows.
     */
    private OMElement handleRequest(WsPort port, Object id, OMElement request, URI requestURI,
                                 String portPath, String operationName, RepositoryConnection repoConn) throws CisInvocationException {
        logMessage(request, id, true);

        Session session = SessionTlv.getSessionInThread();
        TransactionContext tcontext = null;
        WsapiHandler handler = null;
        // The request is wrapped as a read-only transport message whose SOAP action is set to the
        // operation name.
        IReadOnlyTransportMessage input = new OMReadOnlyTransportMessage<OMElement>(request);
        try {
            // If the SOAP action cannot be written, the exchange continues without it.
            input.getContext().setSoapAction(operationName);
        } catch (TransportContextWriteException e) {
            // silently ignored
        }
        OMWritableTransportMessage<OMElement> outputError = new OMWritableTransportMessage<OMElement>();
        try {
            // A null port is answered with a 500 error reply rather than an exception.
            if (port == null) {
                outputError.sendError(500, "Port not found");
                return outputError.getOMElement();
            }
            // The read lock covers only the choice of transaction context and the construction of
            // the handler, and it is released before execution.
            CisSessionSync.readLock(session, true);
            try {
                tcontext = (TransactionContext) ThreadState.getState(ThreadState.StateType.Transaction);
                if (tcontext == null) {
                    tcontext = CisSessionHelper.getTransactionContext(SessionTlv.getSessionInThread());
                }

                // Ports whose binding profile is one of the two JMS namespaces get
                // SoapInvocationHandler2; all others get SoapInvocationHandler3.
                if (isJMSPort(port)) {
                    // SOAP over JMS
                    // ----------------------------------
                    handler = new SoapInvocationHandler2(input, outputError, outputError, session, tcontext, port);
                    if (logger.isDebug()) logger.debug("Invoking SoapInvocationHandler2");
                } else {
                    // SOAP over HTTP
                    // ----------------------------------
                    handler = new SoapInvocationHandler3(input,
                            outputError,
                            outputError,
                            session, tcontext, port);
                    if (logger.isDebug()) logger.debug("Invoking SoapInvocationHandler");

                }
            } finally {
                CisSessionSync.readLock(session, false);
            }


            // The write lock is held for the whole execute call, so execution excludes other users
            // of the same session lock.
            CisSessionSync.writeLock(session, true);
            try {
                // do actual invocation
                // ============================================
                handler.execute();
            } finally {
                CisSessionSync.writeLock(session, false);
            }
            if (logger.isDebug()) logger.debug("Finishing SoapInvocationHandler2");

            // The writable message is closed before its OMElement is read.
            outputError.close();
            return outputError.getOMElement();

        } catch (Throwable t) {
            try {
                // Switching auto-commit to auto-rollback makes the finally block roll the
                // transaction back instead of committing it.
                if (tcontext != null && tcontext.getMode() == TransactionContext.TXN_MODE_AUTO_COMMIT) {
                    tcontext.setMode(TransactionContext.TXN_MODE_AUTO_ROLLBACK);
                }

                // catch general repository connection exceptions
                if (t instanceof IllegalArgumentException) {
                    IllegalArgumentException iae = ((IllegalArgumentException) t);
                    // A closed repository connection becomes a 409 reply whose text depends on
                    // whether the session was closed or the transaction already finished; in any
                    // other case the error falls through to the exception below.
                    if (iae.getMessage() != null && iae.getMessage().startsWith("The repository connection is closed")) {
                        if (session != null && session.isClosed()) {
                            outputError.sendError(409,
                                    "The session has been closed by another request or another user.");
                            return outputError.getOMElement();
                        } else if (tcontext != null && tcontext.isFinished()) {
                            outputError.sendError(409,
                                    "The request has been closed by another request or another user.");
                            return outputError.getOMElement();
                        }
                    }
                }

                // Only an IOException from sending the error reply is caught here; it is logged
                // and the method returns null. The failure is carried as the cause.
                CisInvocationException ex = new CisInvocationException(t);
                ex.initCause(t);
                throw ex;
            } catch (IOException e) {
               logException(e);
            }
            return null;
        } finally {
            try {
                if (handler != null) {
                    handler.cleanup();
                }
            } catch (Throwable e) {
               logger.log(e);
            }

            // The write lock is taken again while the transaction is finished, the connection
            // closed and the session possibly closed, and it is released after the session check.
            if (session != null) CisSessionSync.writeLock(session, true);
            if (tcontext != null && !tcontext.isFinished()) {
                try {
                    // Same rule as in handleLocalRequest: AUTO_COMMIT commits, AUTO_ROLLBACK rolls
                    // back, and other modes are left untouched.
                    if (tcontext.getMode() == TransactionContext.TXN_MODE_AUTO_COMMIT) {
                        tcontext.commit();
                    } else if (tcontext.getMode() == TransactionContext.TXN_MODE_AUTO_ROLLBACK) {
                        tcontext.rollback();
                    }
                } catch (Throwable e) {
                   logException(e);
                }
            }

            if (repoConn != null && !repoConn.isClosed())
                repoConn.close(false);

            // Only sessions in auto-close mode are closed after the exchange; other sessions stay
            // open for later calls.
            if (session != null && !session.isClosed() && session.getMode() == Session.MODE_AUTO_CLOSE)
                session.close(Session.REASON_CLOSED);
            if (session != null) CisSessionSync.writeLock(session, false);
            try {
                // The current identity context is cleared after every exchange; a failure is
                // logged and does not stop the remaining cleanup.
                IdentityService.Provider.getInstance().clearCurrentContext();
            } catch (Throwable e) {
                logger.log(e);
            }
            session = null;
            try {
                input.close();
            } catch (Throwable e) {
               logException(e);
            }
        }

    }

    /**
     * Sends exceptions to the logger named "client." plus the class name, not to the class logger.
     */
    private void logException(Throwable t) {
            clientLogger.log(t);
    }

    /**
     * Writes only when debug logging or the /server/webservices/logging setting is on. Each call
     * opens the request or response log, writes a start marker with the date and the id (empty for
     * a null id), the message XML and an end marker, then closes the file. IOExceptions are logged
     * at debug level.
     */
    protected void logMessage(OMElement message, Object id, boolean isRequest) {
        if (logger.isDebug() ||
                NewConfig.getBoolean("/server/webservices/logging")) {
            try {
                String sid = id == null ? "" : id.toString();
                FileOutputStream fos;
                if (isRequest) {
                    fos = CisSessionHelper.openRequestLog();
                } else {
                    fos = CisSessionHelper.openResponseLog();
                }
                String msg = "===== Start Document " + new Date() + " ID#" + sid + " =====\n";
                try {
                    fos.write(msg.getBytes());

                    fos.write(message.toString().getBytes());
                    msg = "\n===== End Document " + new Date() + " =====\n";
                    fos.write(msg.getBytes());
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                logger.debug(e);
            }
        }

    }

    /**
     * A null port, or any binding-profile type other than the two fixed JMS namespace strings,
     * gives false.
     */
    private boolean isJMSPort(WsPort afterPort) {
        return afterPort != null && (
                "http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS".equals(afterPort.getBindingProfileType())
                        || "http://schemas.xmlsoap.org/soap/jms".equals(afterPort.getBindingProfileType())
        );
    }

    private static final Logger logger = Logger.getLogger(CisInvoker.class);
    private static final Logger clientLogger = Logger.getLogger("client." + CisInvoker.class.getName());

    /**
     * Returning true tells the Tuscany runtime that this invoker allows message data to be passed
     * by reference.
     */
    public boolean allowsPassByReference() {
        return true;
    }


}
