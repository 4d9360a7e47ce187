/*
 * Runs a stored XQuery procedure as a request. invoke checks that the procedure declares exactly
 * one output of base type 269. executeXQuery then gets the compiled expression from XQueryEngine
 * and binds the request, the child request list and each input value as query parameters. It
 * serializes the result as indented XML with no declaration and loads that text into the output
 * value. Failures become TransformException, with its own code for missing source, compilation,
 * parameter conversion and execution. internalClose releases table cursors and clears inputs and
 * outputs; close lets only one caller past its guard, and cancel forwards to table cursors.
 */
package com.telrator.server.xquery;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.internal.XmlValue;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.XQueryScriptProcedure;
import com.telrator.server.request.AbstractProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestInfo;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.transform.SaxonExtensions;
import com.telrator.server.transform.TransformException;
import com.telrator.server.transform.TransformManager;
import com.telrator.server.xslt.CisResourceResolver;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.value.ObjectValue;

public class XQueryRequest
    extends AbstractProcedureRequest
{
    @SuppressWarnings({ "hiding", "unused" })
    private static final Logger logger = Logger.getLogger(XQueryRequest.class);

    private int numRowsAffected = -1;
    private Value[] outValues;
    /**
     * Handed to the running query as an object parameter under CHILD_REQUEST_INFOS_KEY; this
     * request keeps the same list after execution.
     */
    private ArrayList<RequestInfo> childReqInfos = new ArrayList<RequestInfo>();
    private static final Pattern xmlDeclPattern = Pattern.compile("\\A\\s*<\\?\\s*[xX][mM][lL]\\s*.*\\?>\\s*(.*)", Pattern.DOTALL);

    /**
     * Primary constructor.
     *
     * @param parentRequest the (optional) parent request object of this request.
     * @param tcontext      the transaction context or <tt>null</tt> if not within a context.
     * @param dataSourceId  the data source id associated with this request.
     * @param isInternal    true if this is an internal request (not requested or controlled by client).
     * @param procedurePath the path of the procedure associated with this execution request.
     * @param procedure     the procedure associated with this execution request.
     */
    public XQueryRequest(final Request parentRequest, final TransactionContext tcontext, final int dataSourceId, final boolean isInternal,
            final Path procedurePath, final Procedure procedure) {
        super(parentRequest, tcontext, dataSourceId, isInternal, procedurePath, procedure);
    }

    /**
     * {@inheritDoc}
     */
    public void invoke(Value[] args)
    {
        // The caller's args array is kept as-is, not copied, so clearing inputs on close also
        // empties that array.
        prepareInvoke(args);
        this.paramValues = args;

        try {
            XQueryScriptProcedure xqProc = (XQueryScriptProcedure) this.getProcedure();

            RecordDataType outputType = xqProc.getProcDataType().getOutputType();
            outValues = outputType.createValueArray();

            // Fails before any query work when the output record has more or fewer than one
            // element, or its element has another base type.
            if (outValues.length != 1 || outValues[0].getBaseType() != 269) {
                throw new IllegalArgumentException("XQuery transforms must have one output of type xml.");
            }
            executeXQuery(this, xqProc, args, (XmlValue)outValues[0], childReqInfos);
            this.setStatus(REQUEST_STATUS_COMPLETED);
        }
        catch (RuntimeException t) {
            // Any runtime failure, including the output check above and every TransformException
            // from executeXQuery, is stored, closes the request as failed and is rethrown.
            this.exception = t;
            internalClose(REQUEST_STATUS_FAILED);
            throw this.exception;
        }
    }

    /**
     * Static so that any request and result value can be used; args are matched to the procedure's
     * input elements by position.
     */
    public static void executeXQuery(Request req, XQueryScriptProcedure xqProc, Value[] args, XmlValue result,
            List childReqInfos)
    {
        if (logger.isDebug()) {
            logger.debug("Preparing to execute XQueryTransform :" + xqProc.getPath());
        }

        // Check if query exists
        String sourceText = xqProc.getXQuery();
        // Only null fails here, with code 1900011; blank text gets past this check and is rejected
        // by the engine's compile step, surfacing as code 1900012.
        if (sourceText == null) {
            throw new TransformException(1900011);
        }

        // Make expression
        XQueryExpression exp;
        try {
            exp = XQueryEngine.getInstance().getXQueryExpression(xqProc);
        }
        catch (TransformerException te) {
            String location = TransformManager.getTransformerExceptionLocation(te);
            String message = te.getMessage();
            throw new TransformException(te, 1900012, location, message);
        }

        // Runtime uses the configuration the expression was compiled with, which also drives
        // parameter conversion and the resolver below.
        Configuration config = exp.getConfiguration();

        // set our parameters and context data
        StringWriter sw = new StringWriter();
        DynamicQueryContext dynamicContext = new DynamicQueryContext(config);
        // The request and child list travel as object parameters under TransformManager's keys,
        // separate from the procedure's declared inputs.
        dynamicContext.setParameter(StructuredQName.fromClarkName(TransformManager.REQUEST_KEY), new ObjectValue<Request>(req));
        dynamicContext.setParameter(StructuredQName.fromClarkName(TransformManager.CHILD_REQUEST_INFOS_KEY), new ObjectValue<List>(childReqInfos));
        dynamicContext.setURIResolver(new CisResourceResolver(config));

        // set params
        String paramName = null;
        try {
            // The loop runs over the input type's element count and indexes args with the same
            // counter, so args needs at least that many entries: three elements read args[0] to
            // args[2].
            if (args != null && args.length > 0) {
                // set each element of the input type as a separate parameter
                RecordDataType inputType = xqProc.getProcDataType().getInputType();
                for (int i = 0; i < inputType.getNumElements(); i++) {
                    // Held outside the loop so a conversion failure can report which parameter it
                    // reached; a name without braces becomes a QName with no namespace.
                    paramName = inputType.getElementName(i);
                    Sequence saxonValue = TransformManager.convertValueToSaxonValue(config, args[i]);
                    if (logger.isDebug()) {
                        logger.debug("Setting XQueryTransform input parameter #" + i + ": " + saxonValue.toString());
                    }
                    dynamicContext.setParameter(StructuredQName.fromClarkName(paramName), saxonValue);
                }
            }

        }
        catch (TransformerException te) {
            String message = te.getMessage();
            throw new TransformException(te, 1900014, paramName, message);
        }

        Properties props = new Properties();
        props.setProperty(OutputKeys.METHOD, "xml");
        props.setProperty(OutputKeys.INDENT, "yes");
        props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        try {
            // execute the actual xquery
            if (logger.isDebug()) {
                logger.debug("Running XQueryProcedure :" + xqProc.getPath());
            }
            exp.run(dynamicContext, new StreamResult(sw), props);
        }
        catch (TransformerException te) {
            // The location is still taken from the outer exception below even when the cause
            // supplies the message.
            Throwable t = te;
            String message = t.getMessage();
            // unwrap anything we need to here
            if (message != null && message.indexOf(SaxonExtensions.class.getName()) >= 0 && te.getCause() != null) {
                t = te.getCause();
            }
            // set our safe descriptive message
            message = t.getMessage();
            // Keeps the TransformException message non-null when the chosen exception has none.
            if (message == null) {
                message = "Unknown error caused by exception of type " + t.getClass().getName();
            }
            String location = TransformManager.getTransformerExceptionLocation(te);
            throw new TransformException(t, 3900013, location, message);
        }

        if (logger.isDebug()) {
            logger.debug("XQuery Procedure Result: " + sw.toString());
        }

        // Write the result to result
        String resultText = sw.toString();

        // A temporary XmlValue of the result's data type takes the serialized text, and its node
        // list is handed to result, so the caller's object (outValues[0] from invoke) receives the
        // output in place.
        XmlValue xv = new XmlValue(result.getDataType());
        xv.setString(resultText);
        result.setNodeList(xv.getNodeList());
    }

    /**
     * Non-null output values of base type 4097 get their table cursor factory closed and are set
     * null; every input value is set null and the array dropped before finishClose records
     * newStatus. invoke's failure path calls this directly, without close's guard.
     */
    public void internalClose(int newStatus)
    {
        this.setStatus(REQUEST_STATUS_CLOSING);

        if (outValues != null) {
            for (int i = 0; i < outValues.length; i++) {
                // Make sure to release table cursors
                if (outValues[i] != null && !outValues[i].isNull() &&
                        outValues[i].getBaseType() == 4097) {
                    outValues[i].getTableCursorFactory().close();
                    outValues[i].setNull();
                }
            }
        }
        if (paramValues != null) {
            for (int i = 0; i < paramValues.length; i++) {
                if (paramValues[i] != null) {
                    paramValues[i].setNull();
                    paramValues[i] = null;
                }
            }
            paramValues = null;
        }
        finishClose(newStatus);
    }

    /**
     * {@inheritDoc}
     */
    public Value[] getOutputValues()
    {
        // Returns this request's own array, so callers see later changes such as internalClose
        // setting values null.
        testInvoked();

        return outValues;
    }

    /**
     * Gets the type of request.  This is the friendly name of the request type; e.g. "SQL", "Mashup", "Virtual Table Procedure", etc.
     *
     * @return the friendly name of the type of this request.
     */
    public String getRequestType()
    {
        return "XQuery Procedure";
    }

    public int getNumRowsAffected()
    {
        return numRowsAffected;
    }

    /**
     * {@inheritDoc}
     */
    public void cancel()
    {
        // Cursors are only cancelled here, not closed; finally makes finishCancel run even when a
        // cancel throws.
        try {
            // Loop through output values and cancel any Table cursors.
            if (outValues != null) {
                for (int i = 0; i < outValues.length; i++) {
                    if (outValues[i] != null && !outValues[i].isNull() &&
                            outValues[i].getBaseType() == 4097) {
                        outValues[i].getTableCursorFactory().cancel();
                    }
                }
            }
        }
        finally {
            finishCancel();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void close(int newStatus)
    {
        synchronized (this)
        {
            // The check and status change happen under one lock, so of two concurrent close calls
            // only one passes; the other sees CLOSING and returns. internalClose then runs outside
            // the lock.
            if (isClosed() || getStatus() == REQUEST_STATUS_CLOSING) {
                return;
            }
            this.setStatus(REQUEST_STATUS_CLOSING);
        }

        internalClose(newStatus);
    }

}
