/*
 * Shared base for built-in API procedures that take one XML request value and return an XML
 * response value and an XML fault value. invoke checks the argument shape and hands off to the
 * subclass's invokeInternal. It turns any XmlException or RuntimeException into a fault document
 * in outValues[1] and rethrows it as InvocationFailedException, and it closes the request reader
 * if that reader is still open. Subclasses stream responses through writeResponse, either on the
 * calling thread into an in-memory queue or on a pool thread through a bounded pipe. They parse
 * requests with the element-testing helpers, which throw ApiException with a ProtocolError
 * category.
 */
package com.telrator.server.api;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.StackTraceUtil;
import com.telrator.common.api.AbstractCoder;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ApiResources;
import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.server.api.ws.archive.ArchiveSchema;
import com.telrator.server.api.ws.common.CommonSchema;
import com.telrator.server.api.ws.execute.ExecuteSchema;
import com.telrator.server.api.ws.resource.ResourceSchema;
import com.telrator.server.api.ws.server.ServerSchema;
import com.telrator.server.api.ws.session.SessionSchema;
import com.telrator.server.api.ws.user.UserSchema;
import com.telrator.server.repository.RepositoryAuthException;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.util.BoundedRamQueue;
import com.telrator.xml.util.RamQueue;
import com.telrator.xml.util.XmlPipe;
import com.telrator.xml.util.XmlQueue;
import com.telrator.xml.util.XmlQueueReader;
import com.telrator.xml.util.XmlQueueWriter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Base class for built-in procedure implementations. */
public abstract class ApiOperation implements BuiltInProcedure {

    static Logger logger = Logger.getLogger(ApiOperation.class.getName());

    /**
     * Built lazily by getPrefixMap under the class lock and null until the first call.
     */
    private static HashMap prefixMap = null; // a map of namespaces to preferred prefix strings
    /**
     * Source of the per-request annotations that getAnnotation returns and createInfo attaches.
     */
    static final AnnotationUtility ANNOTATION_UTIL = new AnnotationUtility("operation.annotations");

    /** Override to return <code>true</code> if procedure is stateful. */
    public boolean isStateful()
    {
        return false;
    }
    
    public boolean isTransactionCached()
    {
        return false;
    }

    public void initialize()
    {
        if (isStateful())
        {
            throw new IllegalStateException("cannot call initialize on stateless procedure");
        }
    }
    
    public void cancel()
    {
        if (isStateful())
        {
            throw new IllegalStateException("cannot call cancel on stateless procedure");
        }
    }
    
    public void close()
    {
        if (isStateful())
        {
            throw new IllegalStateException("cannot call close on stateless procedure");
        }
    }
    
    public Object clone()
    {
        // Subclasses that are stateful should override this to perform an actual clone.
        throw new IllegalStateException("Clone not supported for this procedure " + this);
    }
    
    /**
     * Order matters: testParams must pass before invokeInternal runs. Because writeFault keeps the
     * first fault written, a fault the subclass already placed in outValues[1] is not replaced by
     * the one written here. The thrown exception carries outValues[1], so the caller can reach the
     * fault document.
     */
    public final int invoke(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
    {
        try
        {
            testParams(args, outValues);
            return invokeInternal(request, tcontext, args, outValues);
        }
        catch (XmlException e)
        {
            writeXmlErrorFault(outValues, e);
            throw new InvocationFailedException(e, outValues[1]);
        }
        catch (RuntimeException e)
        {
            writeExceptionFault(outValues, e);
            throw new InvocationFailedException(e, outValues[1]);
        }
        finally
        {
            try
            {
                // Closing the request reader here releases the input whether the call succeeded or
                // failed. A failure to close only adds a fault, which writeFault skips if one is
                // already present, and it is not rethrown.
                if (args[0] != null)
                {
                    XmlReader reader = args[0].getXmlReader();
                    if (reader != null && !reader.isClosed())
                    {
                        reader.close();
                    }
                }
            }
            catch (XmlException e)
            {
                writeXmlErrorFault(outValues, e);
            }
        }
    }

    /**
     * @param request           {@link Request} that allows for lower-level control of execution
     * @param tcontext          {@link TransactionContext} that the request is running within
     * @param args              input parameters
     * @param outValues         output values (pre-allocated)
     * @return the number of rows that were affected (inserted, updated etc.) or -1 if not applicable or unknown
     */
    protected abstract int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
        throws XmlException;
    
    /** Create a built-in procedure info object based on the information from params.
     * @param requestName  input parameter name
     * @param responseName output parameter name
     * @param requestType  data type for the input parameter
     * @param responseType data type for the output parameter
     * @param status       {@link BuiltInProcedureInfo} constant for the implementation state
     * */
    protected BuiltInProcedureInfo createInfo(String requestName, String responseName,
                                              DataType requestType, DataType responseType,
                                              int status)
    {
        BuiltInProcedureInfo bpInfo = new BuiltInProcedureInfo();
        bpInfo.setName(requestName);
        bpInfo.setState(status);
        // The request is the one input (direction 1), and the response and fault are the two
        // outputs (direction 4). This is the one-in, two-out shape that testParams checks at call
        // time.
        bpInfo.addParameter(requestName, (byte) 1, requestType);
        bpInfo.addParameter(responseName, (byte) 4, responseType);
        bpInfo.addParameter("fault", (byte) 4, CommonSchema.FAULT);
        // The annotation is looked up by the request name, not the response name.
        bpInfo.setAnnotation(getAnnotation(requestName));
        
        return bpInfo;
    }

    /** Called at start of invoke. Default implementation ensures parameters have appropriate counts and types. */
    protected void testParams(Value[] args, Value[] outValues)
    {
        // Drops 23 characters, the length of "com.telrator.server.", so a class under api logs
        // as "api.ClassName".
        if (logger.isDebug())
            logger.debug(this.getClass().getName().substring(23));
        
        // Exactly one input and two outputs are required, all of base type 269. A wrong shape is
        // reported as ServerError 9901209, while a request that is present but null or has no
        // reader is reported as IllegalArgument 9901210.
        if (args.length == 1 &&
            args[0].getBaseType() == 269 && 
            outValues.length == 2 && 
            outValues[0].getBaseType() == 269 && 
            outValues[1].getBaseType() == 269)
        {
            if (args[0].isNull() || args[0].getXmlReader() == null)
                throw new ApiException("IllegalArgument", 9901210);
        }
        else
        {
            throw new ApiException("ServerError", 9901209);
        }
    }

    // =======================================================================================
    // error handling helpers
    // =======================================================================================
    
    /** Test <code>obj</code> for null and throws exception if it is null. */
    protected static void testNullObject(Object obj, String elemName, String namespace)
    {
        if( obj == null )
        {
            // Reports the element as missing by its qualified name, with the same code and
            // argument form as throwMissingElementException.
            throw new ApiException("ProtocolError", 9901203, new Object[]{ new QName(namespace, elemName) });
        }
    }
    
    /** Signals a problem with a particular element. */
    protected static void handleMalformedElement(Object obj, String namespace, String elemName)
    {
        throw new ApiException("ProtocolError", 9901202, new Object[]{ elemName });
    }
    
    /** Signals a non-specific error on a particular element. */
    protected static void handleMalformedElement(Throwable t, Object obj, String namespace, String elemName)
    {
        // Unlike the other overload, this one keeps the cause t and passes the offending object as
        // a second message argument.
        throw new ApiException(t, "ProtocolError", 9901202, new Object[]{ elemName, obj });
    }
    
    /** Signals an unexpected element. */
    protected static void handleUnexpectedElement(String namespace, String elemName)
    {
        throw new ApiException("ProtocolError", 9901208, new Object[]{ namespace, elemName });
    }
    
    /** Signals an unexpected element at the reader's current position. */
    protected static void handleUnexpectedElement(XmlReader reader)
    {
        if (logger.isDebug())
            logger.debug("Unexpected element: {" + reader.getNamespaceURI() + "} " + reader.getName());
        // Name and namespace come from the reader's current event, so this must be called before
        // the reader moves past the offending element.
        throw new ApiException("ProtocolError", 9901208, new Object[]{ reader.getNamespaceURI(), reader.getName() });
    }
    
    // =======================================================================================
    // response writing
    // =======================================================================================
    
    protected void writeResponseNoThread(@NotNull Value[] outValues, @Nullable Object obj)
    {
        // The whole response is written into an unbounded in-memory queue on the calling thread
        // before this method returns. The reader is attached to outValues[0] before writing
        // starts.
        RamQueue ramQueue = new RamQueue();
        XmlReader queueReader = new XmlQueueReader(ramQueue);
        XmlWriter queueWriter = new XmlQueueWriter(ramQueue);
        outValues[0].setXmlReader(queueReader);
        
        try
        {
            writeResponse(queueWriter, obj);
        }
        catch (XmlException e)
        {
            if (logger.isDebug())
                logger.debug(e);
            writeXmlErrorFault(outValues, e);
            // A write failure leaves a protocol fault in outValues[1] and is rethrown as a
            // RuntimeException, so a call made from invokeInternal reaches invoke's fault
            // handling.
            throw new IllegalStateException("Response could not be written", e);
        }
        finally
        {
            try
            {
                // Closing the writer ends the queue, so the reader in outValues[0] reaches the end
                // of input even after a failure.
                queueWriter.close();
            }
            catch (XmlException e)
            {
                if (logger.isDebug())
                    logger.debug(e);
            }
        }
    }

    protected void writeResponseThreaded(Value[] outValues, Object obj)
    {
        // The bounded queue limits how far the pool thread can write ahead of whoever reads
        // outValues[0]. The reader is attached before the job is submitted, so the caller can
        // return and consume while writing goes on.
        BoundedRamQueue queue = new BoundedRamQueue(4096L);
        XmlPipe pipe = new XmlPipe(queue);
        outValues[0].setXmlReader(pipe);
        XmlWriter writer = pipe.getProviderWriter();

        // The job runs under the caller's current security context, so writeResponse sees the same
        // identity as the requesting thread.
        ThreadPool.getInstance().runJob(new WriteResponseThreadedCompositeRunnable(((IdentityService) IdentityService.Provider
                .getInstance()).getCurrentContext(), writer, obj));
    }

    /**
     * Pool job that fills the pipe's writer. As an inner class, its run method can call the
     * enclosing operation's writeResponse.
     */
    class WriteResponseThreadedCompositeRunnable extends CompositeRunnable
    {
        XmlWriter writer;
        Object obj;

        WriteResponseThreadedCompositeRunnable(int uid, XmlWriter writer, Object obj)
        {
            super("API Response Thread", uid);
            this.writer = writer;
            this.obj = obj;
        }

        WriteResponseThreadedCompositeRunnable(SecurityContext securityContext, XmlWriter writer, Object obj)
        {
            super("API Response Thread", securityContext);
            this.writer = writer;
            this.obj = obj;
        }

        public void run()
        {
            try
            {
                try
                {
                    writeResponse(writer, obj);
                }
                catch (Throwable t)
                {
                    // A failure here cannot reach the requesting thread, so it is logged and its
                    // stack trace is written as character data into the response itself. Any error
                    // while doing that is dropped.
                    logger.log(t);
                    try
                    {
                        // put the stack trace in the output
                        String stackTrace = StackTraceUtil.getExceptionStackTrace(t);
                        writer.writeCharacters(stackTrace);
                    }
                    catch (Throwable x)
                    {
                    }
                }
            }
            finally
            {
                try
                {
                    // The writer is closed on every path so the consumer of the pipe reaches the
                    // end of input.
                    writer.close();
                }
                catch (XmlException e)
                {
                    if (logger.isDebug())
                        logger.debug(e);
                }
            }
        }
    }

    protected void writeElementUnlessNull(XmlWriter writer, String localName,
                                          String namespaceURI, Object object)
        throws XmlException
    {
        AbstractCoder.writeElementUnlessNull(writer, localName, namespaceURI, object);
    }

    protected void writeNamespace(XmlWriter xw, String ns) throws XmlException
    {
        // Known namespaces get their fixed prefix; for example, the common schema namespace is
        // declared as "common". Any other namespace uses the single-argument form, which leaves
        // the prefix to the writer.
        String prefix = (String) getPrefixMap().get(ns);
        if (prefix == null)
        {
            xw.writeNamespace(ns);
        }
        else
        {
            xw.writeNamespace(prefix, ns);
        }
    }

    /**
     * Builds the namespace-to-prefix table once. It is synchronized so concurrent first calls do
     * not build it twice. Callers read the returned map without the lock, so it must not be
     * modified.
     */
    protected synchronized static HashMap getPrefixMap()
    {
        if (prefixMap != null)
            return prefixMap;

        prefixMap = new HashMap<String,String>();
        prefixMap.put(ArchiveSchema.DEFSET_NAMESPACE, "archive");
        prefixMap.put(CommonSchema.DEFSET_NAMESPACE, "common");
        prefixMap.put(ExecuteSchema.DEFSET_NAMESPACE, "execute");
        prefixMap.put(ResourceSchema.DEFSET_NAMESPACE, "resource");
        prefixMap.put(ServerSchema.DEFSET_NAMESPACE, "server");
        prefixMap.put(SessionSchema.DEFSET_NAMESPACE, "session");
        prefixMap.put(UserSchema.DEFSET_NAMESPACE, "user");
        
        return prefixMap;
    }

    /** overridable routine used to write the response object
     * to an XmlWriter that is intended to be written to the
     * output parameter. */
    protected void writeResponse(XmlWriter dataTarget, @Nullable Object obj)
        throws XmlException
    {
        // Default implementation writes nothing.
    }

    /**
     * Only the first fault sticks: if outValues[1] already holds a value, the call returns without
     * writing. The document is fault/errorEntry with code and name, plus message and detail only
     * when they are non-null, e.g. code 9901212 with name NotSupported.
     */
    protected void writeFault(Value[] outValues, int code, String name, String message, String detail)
    {
        String namespace = CommonSchema.DEFSET_NAMESPACE;
        if (!outValues[1].isNull())
        {
            return;
        }

        if (name == null || namespace == null)
        {
            throw new IllegalStateException("Fault Name / NameSpace cannot be null");
        }

        RamQueue ramQueue = new RamQueue();
        XmlReader queueReader = new XmlQueueReader(ramQueue);
        XmlWriter queueWriter = new XmlQueueWriter(ramQueue);
        outValues[1].setXmlReader(queueReader);

        try
        {
            writeNamespace(queueWriter, namespace);

            queueWriter.writeStartElement("fault", namespace);
            queueWriter.writeStartElement("errorEntry", namespace);
            queueWriter.writeElement("code", namespace, "" + code);
            queueWriter.writeElement("name", namespace, name);
            if (message != null)
            {
                queueWriter.writeElement("message", namespace, message);
            }
            if (detail != null)
            {
                queueWriter.writeElement("detail", namespace, detail);
            }
            queueWriter.writeEndElement("errorEntry", namespace);
            queueWriter.writeEndElement("fault", namespace);
        }
        catch (XmlException e)
        {
            // A write error is only logged, so outValues[1] may hold a partly written fault; the
            // finally block still closes the queue.
            if (logger.isDebug())
                logger.debug(e);
        }
        finally
        {
            try
            {
                queueWriter.close();
            }
            catch (XmlException e)
            {
                if (logger.isDebug())
                    logger.debug(e);
            }
        }
    }

    /**
     * Walks the cause chain until it finds a non-empty message. An XmlException with no message,
     * caused by one reading "unexpected EOF", yields "unexpected EOF". If no exception has a
     * message, the last one seen (null or empty) is used. Detail is "", so an empty detail element
     * is always written.
     */
    protected void writeXmlErrorFault(Value[] outValues, XmlException e)
    {
        String msg = null;
        Throwable t = e;
        while (t != null && (msg == null || msg.length() == 0))
        {
            msg = t.getMessage();
            t = t.getCause();
        }

        writeFault(outValues, 9901211, "ProtocolError", msg, "");
    }

    /**
     * The first matching type decides code and category. ApiException keeps both of its own, the
     * repository auth and composite exceptions keep their own code, and everything else gets a
     * fixed code with a bundle message. Every branch attaches the full stack trace as the detail.
     */
    protected void writeExceptionFault(Value[] outValues, Exception e)
    {
        if (logger.isDebug())
            logger.debug("writeExceptionFault:", e);
        if (e instanceof ApiException)
            writeFault(outValues, ((ApiException) e).getCode(),
                       ((ApiException) e).getCategory(), e.getMessage(), getExceptionStackTrace(e));
        else if (e instanceof RepositoryAuthException)
            writeFault(outValues, ((RepositoryAuthException) e).getCode(),
                       "Security", e.getMessage(), getExceptionStackTrace(e));
        else if (e instanceof CompositeRuntimeException)
            writeFault(outValues, ((CompositeRuntimeException) e).getCode(),
                       "ServerError", e.getMessage(), getExceptionStackTrace(e));
        else if (e instanceof UnsupportedOperationException)
            writeFault(outValues, 9901212, "NotSupported", ApiResources.getBundleMessage(9901212), getExceptionStackTrace(e));
        else
            writeFault(outValues, 9901201, "ServerError", ApiResources.getBundleMessage(9901201, new Object[]{e.getMessage()}), getExceptionStackTrace(e));
    }

    /**
     * Renders the printStackTrace output into a string for the fault's detail element.
     */
    protected String getExceptionStackTrace(Exception e)
    {
        StringWriter swr = new StringWriter();
        PrintWriter wr = new PrintWriter(swr);
        e.printStackTrace(wr);
        wr.flush();
        String details = swr.toString();
        wr.close();
        return details;
    }

    // =======================================================================================
    // unmarshalling helpers
    // =======================================================================================

    protected void throwMissingElementException(String namespace, String elementName)
    {
        throw new ApiException("ProtocolError", 9901203, new Object[]{ new QName(namespace, elementName) });
    }
    
    public void testDocumentElement(XmlReader reader, String elementName, String namespaceURI)
        throws XmlException
    {
        // Moves the reader to the first child element. It throws the missing-element ProtocolError
        // if there is no child or if the child's name or namespace differs.
        if( !reader.firstChildElement() ||
            !elementName.equals(reader.getName()) ||
            !namespaceURI.equals(reader.getNamespaceURI()) )
        {
            throwMissingElementException(namespaceURI, elementName);
        }
    }
    
    public boolean testElement(XmlReader reader, String elementName, String namespaceUri)
        throws XmlException
    {
        // Compares only the reader's current position and does not move it, so handling a mismatch
        // is up to the caller.
        return elementName.equals(reader.getName()) &&
               namespaceUri.equals(reader.getNamespaceURI());
    }

    protected String getAnnotation(String request)
    {
        return ANNOTATION_UTIL.getAnnotation(request);
    }

}
