/*
 * Runs an XQuery given as text, binding optional named parameters and an optional XML context
 * document, and stores the serialized XML output as a string. compute builds a fresh Saxon
 * Enterprise configuration on every call and registers the extension class under a namespace. It
 * then compiles the query, binds the trailing arguments, runs the query into a string buffer and
 * applies the empty-result option. Failures in compiling, binding and running are each rethrown as
 * TransformException with their own code, and createReader supplies the SAX parser for the context
 * document.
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

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XmlQueryFunction extends AbstractFunction implements FunctionConstants {

    public XmlQueryFunction(int identifier) {
        super(identifier);
    }

    /* (non-Javadoc)
     * @see com.telrator.cdms.function.AbstractFunction#compute(com.telrator.data.Value[], int[], com.telrator.data.Value, com.telrator.server.qe.QueryExecutionContext)
     */
    @Override
    public void compute(final Value[] values, final int[] paramCols, final Value outValue, final QueryExecutionContext qec) throws FunctionException {
        // The output is cleared first and is set again only after the query has run, so a thrown
        // exception leaves it null.
        outValue.setNull();

        // Argument 0 selects the empty-result behaviour and argument 1 is the query text; both are
        // read through toString.
        final String emptyOption = values[paramCols[0]].toString();
        final String sourceText = values[paramCols[1]].toString();

        // setup our specialized executor
        final EnterpriseConfiguration config = new EnterpriseConfiguration();
        // Byte-code generation is switched off and a SaxonErrorListener is installed before
        // anything is compiled on this configuration.
        config.setConfigurationProperty("http://saxon.sf.net/feature/generateByteCode", "false");
        config.setErrorListener(new SaxonErrorListener());
        final JavaExtensionLibrary extensionLibrary = (JavaExtensionLibrary) config.getExtensionBinder("java");
        // The cast assumes the "java" binder is a JavaExtensionLibrary; the namespace URI declared
        // here is bound to the prefix "composite" below, so queries call SaxonExtensions methods
        // through that prefix.
        extensionLibrary.declareJavaClass("http://www.telrator.com/extensions", SaxonExtensions.class);

        final StaticQueryContext sqc = new StaticQueryContextEE(config);

        //build our query expression object
        XQueryExpression exp;
        try {
            sqc.declareNamespace("composite", "http://www.telrator.com/extensions");

            // Compile errors are reported with no location; only the TransformerException message
            // is passed on.
            exp = sqc.compileQuery(sourceText);
        }
        catch (final TransformerException te) {
            final String location = null;
            final String message = te.getMessage();
            throw new TransformException(te, 1900012, location, message);
        }

        final StringWriter sw = new StringWriter();

        DynamicQueryContext dynamicContext = new DynamicQueryContext(config);
        String paramName = null;

        try {
            // remaining arguments come in pairs: value, then name (or an XML marker for the context item)
            int j;
            // j advances twice per pass. With paramCols of length 6, the first pass reads the
            // value at index 2 and the name at 3, the second reads 4 and 5, and then j becomes 6
            // and the loop ends.
            for (j = 2; j < paramCols.length; j++) {
                Value expr = values[paramCols[j++]];
                // A name column of base type 266 marks the value as the context document instead
                // of a named parameter. The value text is parsed and its root becomes the context
                // item, and a second such pair is rejected with IllegalArgumentException.
                if (values[paramCols[j]].getBaseType() == 266) {
                    if (dynamicContext.getContextItem() != null) {
                        throw new IllegalArgumentException("only one context item should exist.");
                    }
                    final SAXSource s = new SAXSource(createReader(), new InputSource(new StringReader(expr.toString())));
                    final Item item = sqc.buildDocument(s).getDocumentRoot();
                    dynamicContext.setContextItem(item);
                }
                else {
                    // The name is read as a Clark name, so a namespaced parameter is written as
                    // {uri}local; paramName lives outside the loop so that a failure reports the
                    // last name seen.
                    paramName = values[paramCols[j]].toString();
                    Sequence saxonValue = TransformManager.convertValueToSaxonValue(config, expr);
                    dynamicContext.setParameter(StructuredQName.fromClarkName(paramName), saxonValue);
                }
            }
        }
        catch (final TransformerException te) {
            final String message = te.getMessage();
            throw new TransformException(te, 1900014, paramName, message);
        }
        catch (final SAXException se) {
            final String message = se.getMessage();
            throw new TransformException(se, 1900014, paramName, message);
        }

        // The result is serialized as unindented XML without an XML declaration.
        Properties props = new Properties();
        props.setProperty(OutputKeys.METHOD, "xml");
        props.setProperty(OutputKeys.INDENT, "no");
        props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        try {
            exp.run(dynamicContext, new StreamResult(sw), props);
        }
        catch (final TransformerException te) {
            Throwable t = te;
            String message = t.getMessage();
            // A message that mentions the SaxonExtensions class comes from an extension call, so
            // its cause is reported instead, with the message prefixed by the cause's type; when
            // there is no cause, the original exception is kept.
            if ((message != null) && (message.indexOf(SaxonExtensions.class.getName()) >= 0)) {
                t = te.getCause();
                if (t != null) {
                    message = "Unknown error caused by exception of type " + t.getClass().getName() + "\n" + message;
                }
            }
            final String location = TransformManager.getTransformerExceptionLocation(te);
            throw new TransformException(t, 3900013, location, message);
        }

        final String result = sw.toString();
        // With "EMPTY ON EMPTY" an empty result becomes an empty string, while any other option
        // leaves the output null for an empty result.
        if (emptyOption.equals("EMPTY ON EMPTY")) {
            outValue.setString(result);
        }
        else {
            if (result == null || result.length() == 0) {
                outValue.setNull();
            }
            else {
                outValue.setString(result);
            }
        }
    }

    /**
     * Builds a SAX reader with external general entities, external parameter entities and external
     * DTD loading turned off. If the parser rejects a feature, the reader is returned with the
     * features set before that rejection.
     */
    private static XMLReader createReader() throws SAXException {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // keep external entities out of parsed documents
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (SAXException e) {
            // parser does not support these features
        }
        return reader;
    }
}
