/*
 * Runs one XSLT procedure call. invoke checks that the first argument holds an xml node and gets
 * the compiled transform from XSLTEngine's cache. It then binds the remaining arguments to the
 * stylesheet's global params by position, makes the input's first element the document root, and
 * transforms into a DOM. The first result element becomes the single output value. invoke may run
 * once per request; a failure closes the request as failed and rethrows. close, cancel and
 * internalClose release table cursor outputs, and close and internalClose clear argument values.
 */
package com.telrator.server.xslt;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.XSLTScriptProcedure;
import com.telrator.server.request.AbstractProcedureRequest;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestInfo;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.transform.TransformException;
import com.telrator.server.transform.TransformManager;
import com.telrator.xml.XmlErrorHandler;
import com.telrator.xml.dom.DomUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.jaxp.TransformerImpl;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Execute a request to an XSLT Procedure
 * 
 */
public class XSLTRequest extends AbstractProcedureRequest {
    private static final Logger logger = Logger.getLogger(XSLTRequest.class);

    /**
     * Nothing in this class assigns it, so getNumRowsAffected returns -1.
     */
    private int numRowsAffected = -1;
    private Value[] outValues;

    private ArrayList<RequestInfo> childReqInfos = new ArrayList<RequestInfo>();
    private ProcedureRequest sourceRequest;

    public XSLTRequest(Request parentRequest, TransactionContext tcontext, int dataSourceId, boolean isInternal, Path procedurePath, Procedure procedure) {
        super(parentRequest, tcontext, dataSourceId, isInternal, procedurePath, procedure);
    }

    /**
     * Invoke an XSLT transform
     */
    @Override
    public void invoke(Value[] args) {
        testNotInvoked();
        this.startWork();
        // Stored before validation, so the failure path through internalClose clears the arguments
        // even when they are rejected.
        this.paramValues = args;
        try {
            XSLTScriptProcedure xp = (XSLTScriptProcedure) this.getProcedure();

            // An empty array passes this check. args[0] then throws
            // ArrayIndexOutOfBoundsException, which the catch at the end handles like any other
            // failure.
            if (args == null) {
                throw new IllegalArgumentException("XSLT Procedure must have one input.");
            }
            if (args[0].getBaseType() != 269) {
                throw new IllegalArgumentException("The first input of XSLT Procedure must be xml.");
            }
            if (args[0].getNode() == null) {
                throw new IllegalArgumentException("XSLT Procedure must have one valid xml.");
            }

            // The document to transform is the first child element of the argument's node; the
            // outer node acts as a wrapper.
            Node source = DomUtils.getFirstChildElement(args[0].getNode());
            if (source == null) {
                throw new IllegalArgumentException("XSLT Procedure must have valid xml input.");
            }

            if (logger.isDebug()) {
                logger.debug("Preparing to execute XSLT Transform :" + xp.getPath());
            }

            String sourceText = xp.getXSLT();
            // Only null is caught here. Blank text is rejected by the engine's compile and
            // reported below under code 1900012.
            if (sourceText == null) {
                throw new TransformException(1900011);
            }
            XSLTTransformInfo xsltInfo;
            Transformer transformer = null;
            try {
                xsltInfo = XSLTEngine.getInstance().getXSLTTransformInfo(xp);
            }
            catch (TransformerException te) {
                String location = TransformManager.getTransformerExceptionLocation(te);
                String message = te.getMessage();
                throw new TransformException(te, 1900012, location, message);
            }

            try {
                Templates templates = xsltInfo.getTemplates();
                transformer = templates.newTransformer();

                // This listener is read back after the transform and cast to XmlErrorHandler to
                // check for errors recorded without throwing.
                transformer.setErrorListener(new XmlErrorHandler());

                // Pass the parameter to XSL Procedure.
                if (args.length > 1) {
                    // Names are collected in the list's order, the same order XSLTEngine
                    // used to declare the procedure's parameters, so args[i] binds to the (i-1)th
                    // name.
                    ArrayList<String> params = new ArrayList<String>();

                    // Params are read from a newly created transformer's compiled stylesheet, the
                    // same way XSLTEngine reads them when building the signature.
                    PreparedStylesheet ps = ((TransformerImpl) transformer).getUnderlyingXsltExecutable().getUnderlyingCompiledStylesheet();
                    // Get the external parameters of the stylesheet.
                    List<GlobalVariable> vars = ps.getCompiledGlobalVariables();
                    if (vars != null && vars.size() > 0) {
                        for (GlobalVariable value : vars) {
                            if (value instanceof GlobalParam) {
                                StructuredQName paramName = value.getVariableQName();
                                // Clark form, {namespace-uri}local, is the form setParameter takes
                                // for namespaced names.
                                params.add(paramName.getClarkName());
                            }
                        }
                    }

                    // For example, a stylesheet declaring params p then q gets args[1] as p and
                    // args[2] as q. A conversion or binding failure names the param under code
                    // 1900014.
                    for (int i=1; i<args.length; i++) {
                        try {
                            Object saxonValue = TransformManager.convertValueToSaxonValue(xsltInfo.getConfig(), args[i]);
                            transformer.setParameter(params.get(i-1), saxonValue);
                        }
                        catch (Exception te) {
                            String message = te.getMessage();
                            throw new TransformException(te, 1900014, params.get(i-1), message);
                        }
                    }
                }
            }
            catch (TransformerConfigurationException e) {
                throw new TransformException(e);
            }
            // Build without validation or DTD loading.
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            builderFactory.setValidating(false);
            builderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", Boolean.FALSE);
            builderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd",  Boolean.FALSE);
            DocumentBuilder builder = null;
            try {
                builder = builderFactory.newDocumentBuilder();
            }
            catch (ParserConfigurationException e) {
                throw new TransformException(e);
            }
            Document document = builder.newDocument();
            Node child = null;
            // The transform appends its result under this placeholder. Because the placeholder
            // belongs to document, the first result element can be moved into document without
            // importing it. Only that first element is kept.
            Element dummyElement = document.createElement("dummyElement");
            DOMResult domResult = new DOMResult(dummyElement);
            String transformInput = null;
            try {
                // In debug mode the input is made durable and captured as text before the lines
                // below alter its DOM.
                if (tcontext.isDebug()) {
                    args[0].makeDurable();
                    transformInput = args[0].toString();
                }
                // The argument's DOM is changed in place: whitespace is stripped, the document
                // element is removed, and source becomes the new document element, so
                // <w><order/></w> becomes <order/>. appendChild first detaches source from its old
                // parent.
                Document inDoc = args[0].getNode().getOwnerDocument();
                DomUtils.stripNormalizedWhitespace(inDoc);
                Element wrapper = inDoc.getDocumentElement();
                inDoc.removeChild(wrapper);
                inDoc.appendChild(source);
                // The Saxon tree is built with the configuration the stylesheet was compiled with,
                // so the tree and the templates share one configuration.
                NodeInfo doc = xsltInfo.getConfig().buildDocument(new DOMSource(inDoc));
                // URIs resolved during the transform, such as document() calls, go to the
                // repository lookup first.
                transformer.setURIResolver(new CisResourceResolver(xsltInfo.getConfig()));
                transformer.transform(doc, domResult);
                child = DomUtils.getFirstChildElement(domResult.getNode());
                if (child != null) {
                    document.appendChild(child);
                }
            }
            catch (Exception e) {
                // Any exception in this block is reported under code 1900018.
                throw new TransformException(e, 1900018);
            }
            XmlErrorHandler errorHandler = (XmlErrorHandler) transformer.getErrorListener();
            // Errors the listener recorded without throwing still fail the request, reported with
            // the first one.
            if (errorHandler.size() > 0) {
                throw new TransformException((Exception) errorHandler.getErrors().get(0));
            }
            String transformOutput = null;
            if (tcontext.isDebug()) {
                try {
                    Node nd = DomUtils.getFirstChildElement(domResult.getNode());
                    if (nd != null) {
                        transformOutput = DomUtils.toString(nd, true);
                    }
                }
                catch (Exception e) {
                    throw new TransformException(e);
                }
            }

            outValues = new Value[1];
            // The procedure's declared output type must yield exactly one value, with the same
            // base type required of the input.
            RecordDataType outputType = xp.getProcDataType().getOutputType();
            outValues = outputType.createValueArray();
            if (outValues.length != 1) {
                throw new IllegalArgumentException("XSLT Procedure must have single output.");
            }
            if (outValues[0].getBaseType() != 269) {
                throw new IllegalArgumentException("XSLT Procedure must have single output of type xml.");
            }
            // child is null when the transform produced no element, which leaves the output node
            // null.
            outValues[0].setNode(child);

            // Update the status to invoked.
            setStatus(REQUEST_STATUS_COMPLETED);
        }
        catch (RuntimeException t) {
            // release resources on any failure
            exception = t;
            // TransformException must be unchecked, since invoke declares no checked exceptions,
            // so every exception thrown above lands here. The request is closed as failed before
            // the rethrow.
            internalClose(REQUEST_STATUS_FAILED);
            throw exception;
        }
    }

    /**
     * Closes the table cursors of output values with base type 4097, then sets each argument value
     * null. Because paramValues is the array passed to invoke, the caller's array loses its
     * elements too. finishClose then records the new status.
     */
    public void internalClose(int newStatus) {
        /* Dispose of any values stored in the output and passed in parameter values. */
        setStatus(REQUEST_STATUS_CLOSING);
        if (outValues != null) {
            for (int i = 0; i < outValues.length; i++) {
                if (outValues[i] != null && !outValues[i].isNull() && outValues[i].getBaseType() == 4097) {
                    // Close the table cursor.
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

        // Update the status to closed.
        finishClose(newStatus);
    }

    /**
     * Returns the output of the procedure
     */
    @Override
    public Value[] getOutputValues() {
        testInvoked();
        return outValues;
    }

    @Override
    public String getRequestType() {
        return "XSLT Procedure";
    }

    @Override
    public int getNumRowsAffected() {
        return numRowsAffected;
    }

    @Override
    public void cancel() {
        // finishCancel runs even if cancelling a cursor throws.
        try {
            if (outValues != null) {
                for (int i = 0; i < outValues.length; i++) {
                    if (outValues[i] != null && !outValues[i].isNull() && outValues[i].getBaseType() == 4097) {
                        outValues[i].getTableCursorFactory().cancel();
                    }
                }
            }
        }
        finally {
            finishCancel();
        }
    }

    @Override
    public void close(int newStatus) {
        // The check and the switch to closing happen under one lock, so repeated or concurrent
        // close calls run internalClose at most once. The failure path in invoke calls
        // internalClose directly.
        synchronized (this) {
            if (isClosed() || getStatus() == REQUEST_STATUS_CLOSING) {
                return;
            }
            setStatus(REQUEST_STATUS_CLOSING);
        }
        internalClose(newStatus);
    }
}
