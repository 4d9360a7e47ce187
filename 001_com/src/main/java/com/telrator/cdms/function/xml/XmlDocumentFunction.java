/*
 * Wraps a value in an XML document node by running a fixed XQuery through Saxon and returns the
 * serialized text. The static initializers build the processor configuration and compile the
 * expression once. Each compute call binds its argument to the external variable $E in a new
 * dynamic context. It then runs the shared expression into a string writer with the shared output
 * properties and stores the resulting string. Failures in binding or running are rethrown as
 * TransformException with different codes.
 */
package com.telrator.cdms.function.xml;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.transform.SaxonErrorListener;
import com.telrator.server.transform.SaxonExtensions;
import com.telrator.server.transform.TransformException;
import com.telrator.server.transform.TransformManager;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.config.JavaExtensionLibrary;
import com.saxonica.expr.ee.StaticQueryContextEE;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;

public class XmlDocumentFunction extends AbstractFunction implements FunctionConstants {

    /**
     * The query declares one external variable, $E, whose value becomes the content of the new
     * document node, so compute must bind exactly that name.
     */
    private static final String XQUERY="declare namespace ns1=\"http://www.w3.org/2001/XMLSchema\"; declare variable $E external; document {$E}";

    /**
     * These output properties are shared by every call and are only written in the static block
     * below.
     */
    private static final Properties props=new Properties();
    static {
        // Leave the XML declaration off of the generated XML document
        props.setProperty(OutputKeys.METHOD, "xml");
        props.setProperty(OutputKeys.INDENT, "no");
        props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    }

    /**
     * Compiled once and reused by every call; the state for each call goes into the
     * DynamicQueryContext that compute creates.
     */
    private static final XQueryExpression exp;
    private static final EnterpriseConfiguration config;

    static {
        // Set up a single instance of the expression for all queries
        // Initialize the XQuery processor
        config=new EnterpriseConfiguration();
        config.setErrorListener(new SaxonErrorListener());

        // Binds SaxonExtensions to a namespace so queries can call its static methods; the line
        // below gives that same namespace the 'composite' prefix.
        JavaExtensionLibrary extensionLibrary=(JavaExtensionLibrary)config.getExtensionBinder("java");
        extensionLibrary.declareJavaClass("http://www.telrator.com/extensions", SaxonExtensions.class);

        StaticQueryContext sqc=new StaticQueryContextEE(config);
        try {
            sqc.declareNamespace("composite", "http://www.telrator.com/extensions");
            // A compile failure is rethrown unchecked with code 1900012 from a static initializer,
            // so it surfaces when the class is first initialized.
            exp=sqc.compileQuery(XQUERY);
        } catch(TransformerException te) {
            throw new TransformException(te, 1900012, null, te.getMessage());
        }
    }

    public XmlDocumentFunction(int identifier) {
        super(identifier);
    }

    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();
        // A result of base type 266 or a null argument leaves the result null and does not run the
        // query.
        if(outValue.getBaseType() == 266 || values[paramCols[0]].isNull()) {
            return;
        }

        DynamicQueryContext dynamicContext=new DynamicQueryContext(config);
        String paramName=null;
        try {
            Value expr=values[paramCols[0]];
            // paramName is set before the conversion so the 1900014 error below can name the
            // variable that failed.
            paramName="E";
            // The converted sequence becomes the content of the document node that the query
            // builds.
            Sequence saxonValue=TransformManager.convertValueToSaxonValue(config, expr);
            dynamicContext.setParameter(StructuredQName.fromClarkName(paramName), saxonValue);
        } catch(TransformerException te) {
            // Keep the original message and throw a new exception
            String message=te.getMessage();
            throw new TransformException(te, 1900014, paramName, message);
        }

        StringWriter sw=new StringWriter();
        try {
            exp.run(dynamicContext, new StreamResult(sw), props);
        } catch(TransformerException te) {
            // Get the wrapped exception so the real error can be reported
            Throwable t=te;
            String message=t.getMessage();
            // The cause is used only when the message contains the SaxonExtensions class name;
            // otherwise t remains the TransformerException itself.
            if(message != null && message.indexOf(SaxonExtensions.class.getName()) >= 0) {
                t=te.getCause();
            }
            message=t.getMessage();
            // When there is no message, the exception's class name is reported instead.
            if(message == null) {
                message="Unknown error caused by exception of type "+t.getClass().getName();
            }
            // The location is taken from the original exception, not from the cause that may have
            // replaced it above.
            String location=TransformManager.getTransformerExceptionLocation(te);
            // Keep the original message and throw a new exception
            throw new TransformException(t, 3900013, location, message);
        }
        // With props applied, the string holds the document without an XML declaration and without
        // indentation.
        String result=sw.toString();
        outValue.setString(result);
    }
}
