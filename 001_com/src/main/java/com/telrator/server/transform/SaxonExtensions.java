/*
 * Provides static extension functions that XPath or XSLT code running in Saxon can call to reach
 * the server. They format XPath sequences as comma-separated SQL literal lists, run SQL
 * statements, procedures and custom functions, evaluate XPath strings and convert text to and from
 * a binary text form. The database functions read the parent Request from the Saxon Controller
 * through TransformManager and create a child request with the parent's transaction context. They
 * record that child in the controller's child request list and close it as success or failure.
 * Query and transform results become Saxon documents by feeding a TableCursor through
 * TableCursor2Sax into Configuration.buildDocument. Procedure outputs are instead written as XML
 * by a thread-pool job into a pipe whose reading end Saxon parses, so writing and parsing run
 * concurrently.
 */
package com.telrator.server.transform;

import com.telrator.cdms.function.CustomFunction;
import com.telrator.cdms.function.CustomFunctionMetaData;
import com.telrator.cdms.function.Function;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.cdms.function.FunctionMetaData;
import com.telrator.common.StackTraceUtil;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.XmlDataType;
import com.telrator.data.coder.XmlValueCoder;
import com.telrator.data.internal.BinaryValue;
import com.telrator.data.internal.XmlValue;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.repository.Procedure;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestInfo;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamWriter;
import com.telrator.xml.util.ElementReader;
import com.telrator.xml.util.XmlDriver;
import com.telrator.xml.util.XmlPipe;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.event.Stripper;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.TimeValue;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Extension functions for the Saxon XPath processor.
 *
 * <pre>
 * executeQuery:
 * Runs a SQL query from within an extension function and returns
 * the result as a DocumentInfo.
 *
 * format*Sequence:
 * Concatenates a SequenceIterator into one comma-separated String.
 * </pre>
 */
public class SaxonExtensions {

    private static final Logger logger = Logger.getLogger(SaxonExtensions.class);

    /**
     * Only static members are used, so no instance is ever created.
     */
    private SaxonExtensions() {

    }

    /**
     * Shared loop for the typed format functions: one Value of a fixed type is reused for every
     * item, each item's string is parsed into it, and the results are joined with commas and no
     * spaces. An empty sequence yields the empty string. With quote set, single quotes inside the
     * text are doubled, so the items a and O'Brien give 'a','O''Brien'.
     */
    private static String formatSequence(XPathContext context, SequenceIterator it, Value value, boolean quote) throws XPathException {
        Item i;
        StringBuilder sb = new StringBuilder();
        // Starts empty so no comma precedes the first item; it becomes a comma after each item is
        // written.
        String comma = "";
        while ((i = it.next()) != null) {
            sb.append(comma);
            value.setString(i.getStringValue());
            // A value that reports null after parsing is written as the bare word NULL, never
            // quoted.
            if (value.isNull()) {
                sb.append("NULL");
            } else if (quote) {
                sb.append("'");
                sb.append(escapeQuotes(value.toString()));
                sb.append("'");
            } else {
                sb.append(value.toString());
            }
            comma = ",";
        }
        return sb.toString();
    }

    /**
     * Doubles each single quote, the SQL way of embedding one in a quoted literal; a null input
     * passes through as null.
     */
    private static String escapeQuotes(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * Unlike formatSequence, chooses the Value type and the quoting per item from the item's Saxon
     * class, so a mixed sequence can be formatted in one call. Numeric and boolean items are
     * written unquoted, while string, date and time items are quoted. Every other item class is
     * also quoted. For the sequence 7, 'x' the result is the integer's text followed by ,'x'.
     */
    public static String formatSeq(XPathContext context, SequenceIterator it) throws XPathException {
        Value value = null;
        boolean quote = false;
        Item i;
        StringBuilder sb = new StringBuilder();
        String comma = "";
        while ((i = it.next()) != null) {
            // A fresh Value is created for each item because consecutive items may have different
            // types; the instanceof chain is tested in order and the first match wins.
            if (i instanceof BooleanValue) {
                value = JdbcDataTypes.BOOLEAN.createValue();
                quote = false;
            } else if (i instanceof DecimalValue) {
                value = JdbcDataTypes.DECIMAL.createValue();
                quote = false;
            } else if (i instanceof DoubleValue) {
                value = JdbcDataTypes.DOUBLE.createValue();
                quote = false;
            } else if (i instanceof FloatValue) {
                value = JdbcDataTypes.FLOAT.createValue();
                quote = false;
            } else if (i instanceof IntegerValue) {
                value = JdbcDataTypes.BIGINT.createValue();
                quote = false;
            } else if (i instanceof StringValue) {
                value = JdbcDataTypes.VARCHAR.createValue();
                quote = true;
            } else if (i instanceof DateValue) {
                value = JdbcDataTypes.DATE.createValue();
                quote = true;
            } else if (i instanceof TimeValue) {
                value = JdbcDataTypes.TIME.createValue();
                quote = true;
            } else {
                value = JdbcDataTypes.VARCHAR.createValue();
                quote = true;
            }

            sb.append(comma);
            value.setString(i.getStringValue());
            if (value.isNull()) {
                sb.append("NULL");
            } else if (quote) {
                sb.append("'");
                sb.append(escapeQuotes(value.toString()));
                sb.append("'");
            } else {
                sb.append(value.toString());
            }
            comma = ",";
        }
        return sb.toString();
    }

    /**
     * The typed variants below differ only in the Value type used to parse each item and whether
     * output is quoted; decimal, double, boolean, float and integer are written unquoted.
     */
    public static String formatDecimalSequence(XPathContext context, SequenceIterator it) throws XPathException {
        return formatSequence(context, it, JdbcDataTypes.DECIMAL.createValue(), false);
    }

    public static String formatDoubleSequence(XPathContext context, SequenceIterator it) throws XPathException {
        return formatSequence(context, it, JdbcDataTypes.DOUBLE.createValue(), false);
    }

    public static String formatBooleanSequence(XPathContext context, SequenceIterator it) throws XPathException {
        return formatSequence(context, it, JdbcDataTypes.BOOLEAN.createValue(), false);
    }

    public static String formatFloatSequence(XPathContext context, SequenceIterator it) throws XPathException {
        return formatSequence(context, it, JdbcDataTypes.FLOAT.createValue(), false);
    }

    public static String formatIntegerSequence(XPathContext context, SequenceIterator it) throws XPathException {
        return formatSequence(context, it, JdbcDataTypes.BIGINT.createValue(), false);
    }

    /**
     * String, date, time and timestamp variants quote each item and double any embedded single
     * quotes.
     */
    public static String formatStringSequence(XPathContext context,SequenceIterator it) throws XPathException {
        return formatSequence(context, it,  JdbcDataTypes.VARCHAR.createValue(), true);
    }

    public static String formatDateSequence(XPathContext context, SequenceIterator it) throws XPathException {
        return formatSequence(context, it,  JdbcDataTypes.DATE.createValue(), true);
    }

    public static String formatTimeSequence(XPathContext context, SequenceIterator it) throws XPathException {
        return formatSequence(context, it,  JdbcDataTypes.TIME.createValue(), true);
    }

    public static String formatTimestampSequence(XPathContext context, SequenceIterator it) throws XPathException {
        return formatSequence(context, it,  JdbcDataTypes.TIMESTAMP.createValue(), true);
    }

    /**
     * Builds SQL text from a MessageFormat pattern and runs it through executeQuery. Every
     * argument item is reduced to its string value first, so pattern select * from T where ID={0}
     * with argument 5 gives select * from T where ID=5. MessageFormat treats single quotes in the
     * pattern as quoting, so a literal quote in the SQL must be written doubled.
     */
    public static DocumentInfo executeStatement(XPathContext context, String statement, SequenceIterator args) throws XPathException {
        List<String> list = new ArrayList<String>();
        for (Item i = args.next(); i != null; i = args.next()) {
            list.add(i.getStringValue());
        }

        String query = MessageFormat.format(statement, list.toArray());
        return executeQuery(context, query);
    }

    /**
     * Invokes the procedure at procPath as a child of the current request. It returns an iterator
     * over the element children of the wrapper element built from the outputs: one child per
     * non-cursor output parameter and one per cursor row. The input sequence is mapped onto the
     * procedure's declared input record, the request is invoked, and the outputs are streamed as
     * XML through mapCISValueToSaxon into a Saxon document. On success the writer job closes the
     * request; on failure here it is closed as failed and rethrown as XPathException.
     */
    public static SequenceIterator executeProcedure(XPathContext context, String procPath, SequenceIterator iter) throws XPathException{
        if (logger.isDebug()) {
            logger.debug("execute procedure at \"" + procPath + "\"");
        }
        ProcedureRequest request = null;
        Controller controller = context.getController();
        // TransformManager keeps the parent request among the controller's parameters; without it
        // there is no transaction context to use, so the call fails before any request is created.
        Request parentRequest = (Request) TransformManager.getObjectParameter(controller, TransformManager.REQUEST_KEY);
        if (parentRequest == null) {
            throw new XPathException("No parent request for invocation of procedure: " + procPath);
        }
        try {
            if (logger.isDebug()) {
                logger.debug("invoke procedure - creating ProcedureRequest");
            }
            // The child request is created with the parent's own transaction context rather than a
            // new one.
            request = RequestManager.Provider.getInstance().createProcedureRequest(parentRequest, parentRequest.getTransactionContext(), new Path(procPath));
            if (request == null) {
                throw new XPathException("Cannot create request to invoke procedure: " + procPath);
            }
            if (logger.isDebug()) {
                logger.debug("execute procedure - executing SqlRequest");
            }
            List childReqInfos = (List) TransformManager.getObjectParameter(controller, TransformManager.CHILD_REQUEST_INFOS_KEY);
            // At most ten child request infos are recorded; later child requests still run but are
            // not added to the list.
            if (childReqInfos != null && childReqInfos.size() < 10) {
                childReqInfos.add(new RequestInfo(3, request));
            }

            TransactionContext transactionContext = parentRequest.getTransactionContext();
            // The Procedure resource is looked up only to read its input and output record types.
            Procedure tp = (Procedure) transactionContext.getRepositoryConnection().getResource(
                    new Path(procPath), (short) 3, 1);
            RecordDataType inputType = tp.getProcDataType().getInputType();
            Value[] inValues = inputType.createValueArray();

            // Fills inValues from the argument sequence according to the declared input types;
            // invoke needs them filled first.
            TransformManager.mapSaxonSequenceToCISValue(iter, inValues, inputType);
            request.invoke(inValues);

            RecordDataType outType = tp.getProcDataType().getOutputType();
            Value[] outValues = request.getOutputValues();

            Configuration config = context.getController().getConfiguration();
            // Returns at once with the reading end of a pipe; a pool thread writes the outputs and
            // closes the request, while buildDocument below reads the pipe as that thread writes.
            Source source = mapCISValueToSaxon(outValues, outType, request);
            NodeInfo contextNode = config.buildDocument(source);
            if (logger.isDebug()) {
              logger.debug("executeProcedure - returning DocumentInfo");
            }
            
            // (byte) 3 selects the child axis
            NodeInfo wrapper = contextNode.getDocumentRoot().iterateAxis((byte) 3, NodeKindTest.ELEMENT).next();
            
            // The serialization properties are built on every call but used only below, to log the
            // wrapper's XML when debug logging is on.
            Properties props = new Properties();
            props.setProperty(OutputKeys.METHOD, "xml");
            props.setProperty(OutputKeys.INDENT, "yes");
            props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter sw = new StringWriter();
            
            if(logger.isDebug()){
                QueryResult.serialize(wrapper, new StreamResult(sw), props,config);           
                logger.debug("Convert cursor value to saxon sequence :" + sw.toString());
            }
        
            // Iterates the element children of wrapper, so callers see the parameter elements
            // directly rather than the wrapper itself.
            return wrapper.iterateAxis((byte) 3, NodeKindTest.ELEMENT);

        } catch (Throwable e) {
            // Catching Throwable means RuntimeExceptions from the pipe setup and Errors are also
            // reported as XPathException; the request is closed as failed only if it exists and is
            // not already closed.
            if (request != null && !request.isClosed()) {
                try {
                    request.close(Request.REQUEST_STATUS_FAILED);
                } catch (Exception ce) {
                    logger.debug(ce.getMessage(), ce);
                }
            }
            throw new XPathException(e.getMessage(), e);
        }
       
    }
    
    /**
     * Same flow as executeProcedure, with query used as the procedure path. It returns the wrapper
     * element node itself instead of an iterator over its children. Failure handling and request
     * closing are identical.
     */
    public static NodeInfo executeProcedureOld(XPathContext context, String query, SequenceIterator iter) throws XPathException {
        if (logger.isDebug()) {
            logger.debug("executeQuery(query=\"" + query + "\")");
        }
        ProcedureRequest request = null;
        Controller controller = context.getController();
        Request parentRequest = (Request) TransformManager.getObjectParameter(controller, TransformManager.REQUEST_KEY);
        if (parentRequest == null) {
            throw new XPathException("No parent request for invocation of query: " + query);
        }
        try {
            if (logger.isDebug()) {
                logger.debug("invoke procedure - creating ProcedureRequest");
            }
            request = RequestManager.Provider.getInstance().createProcedureRequest(parentRequest, parentRequest.getTransactionContext(), new Path(query));
            if (request == null) {
                throw new XPathException("Cannot create request to invoke query: " + query);
            }
            if (logger.isDebug()) {
                logger.debug("executeQuery - executing SqlRequest");
            }
            List childReqInfos = (List) TransformManager.getObjectParameter(controller, TransformManager.CHILD_REQUEST_INFOS_KEY);
            if (childReqInfos != null && childReqInfos.size() < 10) {
                childReqInfos.add(new RequestInfo(3, request));
            }

            Procedure tp = (Procedure) parentRequest.getTransactionContext().getRepositoryConnection().getResource(
                    new Path(query), (short) 3, 1);
            RecordDataType inputType = tp.getProcDataType().getInputType();
            Value[] inValues = inputType.createValueArray();

            TransformManager.mapSaxonSequenceToCISValue(iter, inValues, inputType);
            request.invoke(inValues);

            RecordDataType outType = tp.getProcDataType().getOutputType();
            Value[] outValues = request.getOutputValues();

            Configuration config = context.getController().getConfiguration();
            Source source = mapCISValueToSaxon(outValues, outType, request);
            NodeInfo contextNode = config.buildDocument(source);
            if (logger.isDebug()) {
              logger.debug("executeProcedure - returning DocumentInfo");
            }
            
            // (byte) 3 selects the child axis
            NodeInfo wrapper = contextNode.getDocumentRoot().iterateAxis((byte) 3, NodeKindTest.ELEMENT).next();
            
            Properties props = new Properties();
            props.setProperty(OutputKeys.METHOD, "xml");
            props.setProperty(OutputKeys.INDENT, "yes");
            props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter sw = new StringWriter();
            
            if(logger.isDebug()){
                QueryResult.serialize(wrapper, new StreamResult(sw), props,config);           
                logger.debug("Convert cursor value to saxon sequence :" + sw.toString());
            }
             
            // Callers receive the single wrapper element and must step into its children to reach
            // the output parameters.
            return wrapper;

        } catch (Throwable e) {
            if (request != null && !request.isClosed()) {
                try {
                    request.close(Request.REQUEST_STATUS_FAILED);
                } catch (Exception ce) {
                    logger.debug(ce.getMessage(), ce);
                }
            }
            throw new XPathException(e.getMessage(), e);
        }
    }

    /**
     * Runs a SQL statement as a child request of the current one and returns the root of a Saxon
     * document built from its result cursor. The document is built while the cursor is still open;
     * cursor and request are closed only afterwards.
     */
    public static DocumentInfo executeQuery(XPathContext context, String query) throws XPathException {
        if (logger.isDebug()) {
            logger.debug("executeQuery(query=\"" + query + "\")");
        }
        SqlRequest request = null;
        TableCursor cursor = null;
        try {
            Controller controller = context.getController();
            Request parentRequest = (Request) TransformManager.getObjectParameter(controller, TransformManager.REQUEST_KEY);
            if (parentRequest == null) {
                throw new XPathException("No parent request for invocation of query: " + query);
            }
            // Any failure while creating or executing the request, Errors included, is rethrown as
            // XPathException; the outer finally still closes whatever was opened.
            try {
                if (logger.isDebug()) {
                    logger.debug("executeQuery - creating SqlRequest");
                }
                request = RequestManager.Provider.getInstance().createSqlRequest(parentRequest, parentRequest.getTransactionContext(), query);
                if (request == null) {
                    throw new XPathException("Cannot create request to invoke query: " + query);
                }
                if (logger.isDebug()) {
                    logger.debug("executeQuery - executing SqlRequest");
                }
                List childReqInfos = (List) TransformManager.getObjectParameter(controller, TransformManager.CHILD_REQUEST_INFOS_KEY);
                if (childReqInfos != null && childReqInfos.size() < 10) {
                    childReqInfos.add(new RequestInfo(3, request));
                }
                request.execute();
                cursor = request.getResultCursor();
            } catch (Throwable e) {
                throw new XPathException(e.getMessage(), e);
            }
            if (logger.isDebug()) {
                logger.debug("executeQuery - building DocumentInfo.");
            }
            Stripper stripper = null;
            Configuration config = context.getController().getConfiguration();
            // TableCursor2Sax serves as the SAX reader for this source; the InputSource carries
            // nothing, as the events come from the cursor adapter.
            SAXSource source = new SAXSource(new TableCursor2Sax(cursor), new InputSource());
            NodeInfo contextNode = config.buildDocument(source);
            if (logger.isDebug()) {
                logger.debug("executeQuery - closing resources");
            }
            // Closing explicitly on the success path marks the request as successful; once both
            // are closed the finally block skips them.
            cursor.close();
            request.close(Request.REQUEST_STATUS_SUCCESS);
            if (logger.isDebug()) {
              logger.debug("executeQuery - returning DocumentInfo");
            }
            return contextNode.getDocumentRoot();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    logger.debug(e.getMessage(), e);
                }
            }
            if (request != null && !request.isClosed()) {
                if (logger.isDebug()) {
                    logger.debug("executeQuery - failed");
                }
                try {
                    request.close(Request.REQUEST_STATUS_FAILED);
                } catch (Exception e) {
                    logger.debug(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Extension function that evaluates an XPath expression against the given item.
     *
     * @param xpath  The XPath expression to be evaluated.
     * @param source The item the expression is evaluated against.
     * @throws XPathException Thrown when an error occurs while evaluating the expression.
     *
     * @return An iterator over the resulting items.
     */
    @SuppressWarnings("unchecked")
    public static SequenceIterator executeXPath(XPathContext context, String xpath, Item source) throws XPathException {
        // A new evaluator is created and the expression compiled on every call, using the caller's
        // configuration; nothing is cached, so repeated calls with the same string compile it
        // again.
        XPathEvaluator evaluator = new XPathEvaluator(context.getConfiguration());
        XPathExpression expression = evaluator.createExpression(xpath);
        return expression.iterate(expression.createDynamicContext(source));
    }

    /**
     * Encodes the item's text with the platform default charset, wraps the bytes in a BinaryValue
     * and returns that value's full string form as an xs:string.
     */
    public static Item toBinary(XPathContext context, Item source) throws XPathException {
        String s = source.getStringValue();
        BinaryValue bv = new BinaryValue(s.getBytes());
        StringValue sv = new StringValue(bv.toFullString());
        return (Item) sv;
    }

    /**
     * Parses the item's text into a binary value and decodes the resulting bytes with the platform
     * default charset into an xs:string.
     */
    public static Item binaryToString(XPathContext context, Item source) throws XPathException {
        String s = source.getStringValue();
        BinaryValue bv = new BinaryValue(DataTypeFactory.DATA_TYPE_BINARY);
        bv.setString(s);
        StringValue sv = new StringValue(new String(bv.getByteArray()));
        return (Item) sv;
    }

    /**
     * Serializes the source node into a DOM and reads that DOM through BasicTransformTableCursor
     * against the fixed basic-transform output type. A Saxon document is then built from the
     * cursor via TableCursor2Sax. No request or transaction is involved, so only the cursor needs
     * closing.
     */
    public static DocumentInfo executeBasicTransform(XPathContext context, NodeInfo source) throws XPathException {
        final String sourceMeth = "executeBasicTransform";
        if (logger.isDebug()) {
            logger.debug(sourceMeth);
        }
        TableCursor cursor = null;
        try {
            DOMResult destination = new DOMResult();
            // Serialization failures become XPathException before any cursor exists.
            try {
                Properties props = new Properties();
                props.setProperty(OutputKeys.METHOD, "xml");
                props.setProperty(OutputKeys.INDENT, "yes");
                QueryResult.serialize(source, destination, props, source.getConfiguration());
            } catch (Exception e) {
                throw new XPathException(e);
            }
            RecordDataType outputType = TransformManager.createBasicTransformOutputType();
            cursor = new BasicTransformTableCursor(destination.getNode(), outputType);
            if (logger.isDebug()) {
                logger.debug(sourceMeth + " - building DocumentInfo.");
            }
            Configuration config = context.getController().getConfiguration();
            SAXSource saxSource = new SAXSource(new TableCursor2Sax(cursor), new InputSource());
            NodeInfo contextNode = config.buildDocument(saxSource);
            if (logger.isDebug()) {
                logger.debug(sourceMeth + " - closing resources");
            }
            // Closed only after buildDocument has consumed it; the finally block covers the case
            // where building throws.
            cursor.close();
            if (logger.isDebug()) {
                logger.debug(sourceMeth + " - returning DocumentInfo");
            }
            return contextNode.getDocumentRoot();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    logger.debug(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Resolves a custom function by name and argument count, runs it in the context of the current
     * request and converts its result to a Saxon value. The whole argument iterator is drained
     * first because choosing the overload needs the argument count.
     */
    public static Sequence executeCustomFunction(
          XPathContext context, String functionName, SequenceIterator arguments) throws XPathException {
        FunctionEngine fe = FunctionEngine.getInstance();
        FunctionMetaData[] fmds = fe.getFunction(functionName);
        FunctionMetaData fmd = null;
        ArrayList<Item> args = new ArrayList<Item>();
        for (Item i = arguments.next(); i != null; i = arguments.next()) {
            args.add(i);
        }
        // Picks the first CustomFunctionMetaData whose input count equals the argument count or
        // which accepts a variable number of inputs. With overloads taking one and two inputs, a
        // call with two arguments selects the two-input one. Non-custom metadata with the same
        // name is skipped.
        for (int i = 0; i < fmds.length; i++) {
            if (fmds[i] instanceof CustomFunctionMetaData
                  && (fmds[i].getInputCount() == args.size() || fmds[i].inputsVariable())) {
                fmd = fmds[i];
                break;
            }
        }
        if (fmd == null) {
            throw new XPathException("No customer function named \"" + functionName + "\" can be executed!");
        }

        try {
            // The executable function is fetched again, by name and the chosen metadata's input
            // types.
            Function function = fe.getFunction(functionName, fmd.getInputDataTypes());
            QueryExecutionContext ctx = new QueryExecutionContext();
            Controller controller = context.getController();
            Request parentRequest = (Request) TransformManager.getObjectParameter(controller, TransformManager.REQUEST_KEY);
            if (parentRequest == null) {
                throw new XPathException("No parent request for invocation of function: " + functionName);
            }

            // The execution context carries the parent request and its transaction context for the
            // function's own work.
            ctx.setRequest(parentRequest);
            ctx.setTransactionContext(parentRequest.getTransactionContext());
            // Create input values from arguments.
            DataType[] inputs = fmd.getInputDataTypes();
            // The column map is the identity, 0, 1, 2 for three inputs, because inputValues is
            // laid out in parameter order.
            int[] paramCols = new int[inputs.length];
            Value[] inputValues = new Value[inputs.length];
            for (int i = 0; i < inputs.length; i++) {
                paramCols[i] = i;
                Value inputValue = inputs[i].createValue();
                Item arg = args.get(i);
                // Each argument is converted through its string value into the declared input
                // type, whatever its Saxon type was.
                inputValue.setString(arg.getStringValue());
                inputValues[i] = inputValue;
            }
            // The output Value's type is derived from the metadata for these input types; the
            // function is then initialized with ctx before compute fills output.
            Value output = fmd.getOutputDataType(inputs).createValue();
            ((CustomFunction)function).init(ctx);
            function.compute(inputValues, paramCols, output, ctx);
            return convertCisValue2SaxonValue(context, output);
        } catch (Exception ex) {
            // Every exception, including the missing-parent-request XPathException and the
            // IllegalArgumentException from conversion, is wrapped in a new XPathException.
            throw new XPathException(ex);
        }
    }

    /**
     * Maps a server Value to a Saxon value by switching on its base-type code: each listed code
     * reads the value through the matching getter and builds the corresponding Saxon value. The
     * node-list case wraps every DOM node with transform and returns them as one sequence; an
     * empty list gives an empty sequence. Any other code throws IllegalArgumentException.
     */
    private static Sequence convertCisValue2SaxonValue(XPathContext context, Value cisValue) {
        switch (cisValue.getBaseType()) {
            case 259:
                return BooleanValue.get(cisValue.getBoolean());
            case 261:
                return new DateValue((GregorianCalendar)cisValue.getCalendar(), Integer.MIN_VALUE);
            case 262:
                return new DateTimeValue(cisValue.getCalendar(), false);
            case 263:
                return new DecimalValue(cisValue.getBigDecimal());
            case 264:
                return new FloatValue(cisValue.getFloat());
            case 265:
                return new BigIntegerValue(cisValue.getLong());
            case 267:
                return new StringValue(cisValue.toString());
            case 268:
                return new TimeValue((GregorianCalendar)(cisValue.getCalendar()), Integer.MIN_VALUE);
            case 269:
                NodeList list = cisValue.getNodeList();
                Item[] items = new Item[list.getLength()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = (Item)transform(context, list.item(i));
                }
                return new SequenceExtent(items);
            default:
                throw new IllegalArgumentException("Cannot convert CIS Value:" + cisValue.getDataType() + " to Saxon Value!");
        }
    }

    /** Wraps a DOM node as a Saxon NodeInfo. */
    private static NodeInfo transform( XPathContext context, Node node ) {
            // A document node is first replaced by its document element, so the wrapper is built
            // over the owner document and the element itself is wrapped. Each call creates a fresh
            // DocumentWrapper, so nodes wrapped in separate calls do not share one wrapper.
            Configuration configuration = context.getConfiguration();

            if ( node.getNodeType() == Node.DOCUMENT_NODE )          node = ((Document)node).getDocumentElement();

            DocumentWrapper
               docNode = new DocumentWrapper((node.getNodeType() == Node.DOCUMENT_NODE ? node :
               node.getOwnerDocument()), null, configuration);
            return docNode.wrap(node);
    }

    /**
     * Returns a StreamSource over a piped stream whose other end is written by a
     * WriteProcOutputRunnable on the thread pool. Piped streams are written and read on different
     * threads, so the caller parsing the source and the job writing it run concurrently. The
     * 8000-byte pipe buffer makes the writer wait whenever the reader falls that far behind. The
     * caller's current security context is handed to the job.
     */
    public static Source mapCISValueToSaxon(Value[] outputs, RecordDataType outputType, ProcedureRequest request) {
        PipedInputStream is = null;
        try {
            PipedOutputStream ps = new PipedOutputStream();
            is = new PipedInputStream(ps,8000);
            StreamWriter xmlWriter = new StreamWriter(ps, "UTF-8",false);

            SecurityContext context = IdentityService.Provider.getInstance().getCurrentContext();
            WriteProcOutputRunnable job = new WriteProcOutputRunnable(context, xmlWriter, outputs, outputType, request);
            ThreadPool.getInstance().runJob(job);

            return new StreamSource(is);
        } catch (Exception e) {
           throw new  RuntimeException(e);
        }
    }

    /**
     * Writes procedure output values as an XML document into the pipe. It then closes the
     * procedure request, as success when everything was written and as failed otherwise.
     */
    private static class WriteProcOutputRunnable extends CompositeRunnable{
        private XmlWriter xmlWriter;
        private ProcedureRequest request;
        private Value[] outputs;
        private RecordDataType outputType;
        /**
         * Taken from the request at construction so the catch block can still reach it.
         */
        private TransactionContext tcontext;

        public WriteProcOutputRunnable(SecurityContext context, XmlWriter writer, Value[] outputs, RecordDataType outputType, ProcedureRequest request) {
            super("invoke procedure Thread", context);
            this.xmlWriter = writer;
            this.request = request;
            this.outputs = outputs;
            this.outputType = outputType;
            this.tcontext = request.getTransactionContext();
        }

        /**
         * Exceptions thrown here would not reach the caller, so they are caught
         * and their stack trace is written to the output stream instead.
         */
        @Override
        public void run() {
            // On success the request is closed and then nulled so the finally block does not close
            // it a second time as failed.
            try {
                writeStartWrapper(xmlWriter);
                writeProcedurePayloadTo(xmlWriter, outputType, outputs);
                xmlWriter.writeEndElement("wrapper");
                request.close(Request.REQUEST_STATUS_SUCCESS);
                request = null;
            } catch (Throwable e1) {
                 // A failure during writing switches an auto-commit transaction to auto-rollback;
                 // other modes are left as they are.
                 if (tcontext != null && tcontext.getMode() == TransactionContext.TXN_MODE_AUTO_COMMIT) {
                     tcontext.setMode(TransactionContext.TXN_MODE_AUTO_ROLLBACK);
                 }
                 try {
                     // The stack trace text is written into the document being parsed, so the
                     // failure text reaches the reading side; errors while writing it are ignored.
                     String trace = StackTraceUtil.getExceptionStackTrace(e1);
                     xmlWriter.writeCharacters(trace);
                 } catch (Throwable e2) {
                     // ignore
                 }
              } finally {
                 // The writer is flushed and closed on every path. The inner finally closes a
                 // still-open request as failed even if flush or close throws. XmlException from
                 // these steps is ignored, while other exceptions from request.close propagate out
                 // of run.
                 try {
                     try {
                         xmlWriter.flush();
                         xmlWriter.close();
                     } finally {
                         if (request != null)  request.close(Request.REQUEST_STATUS_FAILED);
                     }
                 } catch (XmlException xe) {
                     // ignore
                 }
             }
        }
    }

    /**
     * Opens the document with the single root element wrapper, which run closes and
     * executeProcedure later steps into; the names must match.
     */
    private static void writeStartWrapper(XmlWriter xmlWriter) throws XmlException {
        xmlWriter.writeXmlDeclaration();
        xmlWriter.writeStartDocument();
        xmlWriter.writeStartElement("wrapper");
    }

    /**
     * Writes one element per declared output element, in the record type's element order; each
     * one's array slot is looked up by element name rather than taken from the loop position.
     */
    private static void writeProcedurePayloadTo(XmlWriter xmlWriter, RecordDataType outputType, Value[] outputs) throws XmlException{
        for (RecordElement element : outputType.getElements()) {
            int index = outputType.getElementIndex(element.getName());
            writeParameterTo(xmlWriter, outputs[index], element);
        }
    }

    /**
     * Picks how to encode one output by its base-type code after the null check, so the cursor,
     * XML and LOB writers never receive a null value from here. A null output always becomes an
     * empty element named after the parameter, in its namespace.
     */
    private static void writeParameterTo(XmlWriter xmlWriter, Value output, RecordElement element) throws XmlException {
        // <paramName>paramValue</paramName>
        QName elementName = new QName(element.getNamespace(),element.getName());
        if (output.isNull()) {
            xmlWriter.writeEmptyElement(elementName.getLocalPart(), elementName.getNamespaceURI());
        } else if(output.getBaseType() == 4097
                || output.getBaseType() == 4098 ){
            // Cursor codes expand to one element per row instead of a single element.
            writeCursorTo(xmlWriter,output.getTableCursor(), elementName);            
        } else if (output.getBaseType() == 269) {
            writeXmlParameterTo(xmlWriter, elementName,  output);
        } else if (output.getBaseType() == 258 
            || output.getBaseType() == 260
            || output.getBaseType() == 257){
            writeLobParameterTo(xmlWriter, elementName, output);
        } else {
            // Remaining types are encoded by XmlValueCoder with no extra properties.
            XmlValueCoder.encode(xmlWriter, elementName.getLocalPart(), elementName.getNamespaceURI(), output, Collections.EMPTY_MAP);
        }
    }
    
    /**
     * Encodes LOB-coded values the same way as the default branch, as one element through
     * XmlValueCoder.
     */
    private static void writeLobParameterTo(XmlWriter xmlWriter, QName elementName, Value output) throws XmlException {
        // <paramName>paramValue</paramName>
        XmlValueCoder.encode(xmlWriter, elementName.getLocalPart(), elementName.getNamespaceURI(), output, Collections.EMPTY_MAP);
    
    }

    /**
     * Writes an XML-typed output either by streaming its reader into this writer or, when it has
     * no reader, as the value's text inside an element.
     */
    private static void writeXmlParameterTo(XmlWriter xmlWriter, QName elementName, Value output) throws XmlException {
        // <paramName>paramValue</paramName>
        if (output.isNull()) {
            xmlWriter.writeEmptyElement(elementName.getLocalPart(), elementName.getNamespaceURI());
            return;
        }
        XmlDataType dataType = (XmlDataType) output.getDataType();
        // When the data type's component type is 0, the element is named after the type's
        // component name instead of the parameter.
        if (dataType.getComponentType() == 0) {
            elementName = dataType.getComponentName();
        }

        XmlValue xmlValue = (XmlValue) output;
        if (xmlValue.getXmlReader() != null) {
            boolean writeEndElement = false;
            // The surrounding element is written only when the type's reference definition set is
            // null or empty; otherwise only the reader's content is copied.
            if (dataType.getReferenceDefinitionSet() == null || "".equals(dataType.getReferenceDefinitionSet())) {
                writeStartElement(xmlWriter, elementName);
                writeEndElement = true;
            }
            
            XmlReader reader = xmlValue.getXmlReader();
            // An XmlPipe is given this writer as its consumer and the call blocks until the
            // producer side is done, so the content is written straight into the output during the
            // wait.
            if(reader instanceof XmlPipe){
                ((XmlPipe)reader).setConsumerWriter(xmlWriter);
                ((XmlPipe)reader).waitForProducerDone();
           
            }else if (reader.firstChildElement()){
                // Otherwise the reader is positioned on its first child element and XmlDriver
                // copies events from there; when there is no child element, only the surrounding
                // element, if any, is written.
                XmlDriver driver = new XmlDriver(new ElementReader(reader, true), xmlWriter);
                driver.processEvents();
            }

            // The end tag is written only if this method wrote the start tag, keeping the element
            // balanced.
            if (writeEndElement) {
                writeEndElement(xmlWriter, elementName);
            }
        } else {
            writeStartElement(xmlWriter, elementName);
            xmlWriter.writeCharacters(output.toString());
            writeEndElement(xmlWriter, elementName);
        }
    }

    /**
     * Uses the namespace-qualified form only for a non-empty namespace URI; writeEndElement
     * applies the same test so start and end tags always agree.
     */
    private static void writeStartElement(XmlWriter xmlWriter, QName elementName) throws XmlException {
        if (elementName.getNamespaceURI() != null && !"".equals(elementName.getNamespaceURI())) {
            xmlWriter.writeStartElement(elementName.getLocalPart(), elementName.getNamespaceURI());
        } else {
            xmlWriter.writeStartElement(elementName.getLocalPart());
        }
    }

    private static void writeEndElement(XmlWriter xmlWriter, QName elementName) throws XmlException {
        if (elementName.getNamespaceURI() != null && !"".equals(elementName.getNamespaceURI())) {
            xmlWriter.writeEndElement(elementName.getLocalPart(), elementName.getNamespaceURI());
        } else {
            xmlWriter.writeEndElement(elementName.getLocalPart());
        }
    }

    /**
     * Writes each cursor row as one element named after the parameter, with one child per column
     * named from the cursor's record type and placed in the parameter's namespace. For columns ID,
     * NAME and rows (1, a), (2, b) under parameter result this gives
     * <result><ID>1</ID><NAME>a</NAME></result> followed by the second row. An empty cursor writes
     * nothing, unlike a null output, which writes an empty element.
     */
    private static void writeCursorTo(XmlWriter xmlWriter, TableCursor tcursor, QName elementName) throws XmlException {
        try{
            
            // One value array is reused across rows; next overwrites it for each row.
            Value[] values = tcursor.createValueArray();
            RecordDataType cursorType = tcursor.getDataType();
            Map properties = Collections.EMPTY_MAP;
            while (tcursor.next(values)) {
                writeStartElement(xmlWriter, elementName);
                for (int i = 0; i < values.length; i++  ) {
                    // <colName>colValue</colName>
                    String colName = cursorType.getElementName(i);
                    XmlValueCoder.encode(xmlWriter, colName, elementName.getNamespaceURI(), values[i], properties);
                }

                writeEndElement(xmlWriter, elementName);
            }
        } finally{
            // The cursor is closed here whether or not writing succeeded, so callers do not close
            // it themselves.
            if (tcursor != null && !tcursor.isClosed()) {
                tcursor.close();
            }
        }
    }
}
