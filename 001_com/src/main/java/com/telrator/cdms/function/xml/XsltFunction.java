/*
 * Applies an XSLT stylesheet to an XML document and stores the transformed output as a string.
 * compute checks both arguments and turns string arguments into XML values. It then looks up the
 * compiled stylesheet in a shared cache keyed by stylesheet text, compiling and caching it on a
 * miss, and streams the document through a transformer handler into a string. The static factory
 * stf is shared by all instances and also serves as the lock for compilation, and every failure is
 * wrapped in CompositeRuntimeException.
 */
package com.telrator.cdms.function.xml;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;
import com.telrator.data.internal.XmlValue;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.transform.TransformManager;
import com.telrator.xml.XmlErrorHandler;
import com.saxonica.config.EnterpriseTransformerFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XsltFunction extends AbstractFunction implements FunctionConstants {
    // The second argument is the XSL to use for the transformation
    // The first argument is the XML to be transformed.

    protected static Map templatesCache = Collections.synchronizedMap(new LinkedHashMap() {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() >= 64;        // max cache size
        }
    });

    public XsltFunction(int identifier) {
        super(identifier);
    }

    /* (non-Javadoc)
     * @see com.telrator.cdms.function.AbstractFunction#compute(com.telrator.data.Value[], int[], com.telrator.data.Value, com.telrator.server.qe.QueryExecutionContext)
     */
    @Override
    public void compute(final Value[] values, final int[] paramCols, final Value outValue, final QueryExecutionContext qec) throws FunctionException {

        // Any null argument, or one whose base type is neither 269 nor 267, gives a null result
        // before anything is compiled.
        for (int i = 0; i < paramCols.length; i++) {
            if (values[paramCols[i]].isNull()
                    || (values[paramCols[i]].getBaseType() != 269 && values[paramCols[i]].getBaseType() != 267)) {
                outValue.setNull();
                return;
            }
        }

        Value xml = null;
        // A type-269 argument is used directly, and the other accepted type is copied by its text
        // into a new XML value; the cast to XmlValue below relies on both paths yielding that
        // class.
        if (values[paramCols[0]].getBaseType() == 269) {
            xml = values[paramCols[0]];
        }
        else {
            xml = DataTypeFactory.DATA_TYPE_XML.createValue();
            xml.setString(values[paramCols[0]].toString());
        }

        Value xslt = null;
        if (values[paramCols[1]].getBaseType() == 269) {
            xslt = values[paramCols[1]];
        }
        else {
            xslt = DataTypeFactory.DATA_TYPE_XML.createValue();
            xslt.setString(values[paramCols[1]].toString());
        }

        String xsltSource = xslt.toString();
        Templates ts = null;
        try {
            // The first lookup is unsynchronized. On a miss it is repeated under the lock, so two
            // threads with the same stylesheet compile it only once.
            ts = (Templates) templatesCache.get(xsltSource);
            XMLReader reader = createReader();
            if (ts == null) {
                // compile each stylesheet only once and cache the resulting templates
                synchronized (stf) {
                    ts = (Templates) templatesCache.get(xsltSource);
                    if (ts == null) {
                        XmlErrorHandler eh = new XmlErrorHandler();
                        // The error listener is set on the shared factory, which is why
                        // compilation has to run inside the lock.
                        stf.setErrorListener(eh);
                        TemplatesHandler templatesHandler = stf.newTemplatesHandler();
                        // A new reader is used here because its content handler becomes the
                        // templates handler; that handler is replaced by the transformer handler
                        // below before the document is parsed.
                        reader = createReader();
                        reader.setContentHandler(templatesHandler);
                        reader.parse(new InputSource(new StringReader(xsltSource)));
                        // Any error collected while compiling aborts the call before the templates
                        // are cached, so a failing stylesheet is compiled again on every call.
                        if (eh.size() > 0) {
                            throw new RuntimeException("Could not compile expression. " + eh.toString());
                        }
                        ts = templatesHandler.getTemplates();
                        templatesCache.put(xsltSource, ts);
                    }
                }
            }
            TransformerHandler handler = stf.newTransformerHandler(ts);
            reader.setContentHandler(handler);

            StreamResult r = new StreamResult(new StringWriter());
            handler.setResult(r);

            // The document is parsed into the transformer handler, which writes the result to the
            // StringWriter that is read back here.
            reader.parse(((XmlValue) xml).getInputSource());
            outValue.setString(r.getWriter().toString());
        }
        catch (Exception e) {
            throw new CompositeRuntimeException(e);
        }
    }

    /**
     * Builds a SAX reader with external general and parameter entities turned off; a parser that
     * rejects these features is used as it was created.
     */
    private static XMLReader createReader() throws SAXException {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // keep external entities out of parsed documents
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException e) {
            // parser does not support these features
        }
        return reader;
    }

    /**
     * The factory is built once from TransformManager's Saxon configuration and is shared by all
     * calls, both for compiling templates and for creating transformer handlers.
     */
    static SAXTransformerFactory stf = new EnterpriseTransformerFactory(TransformManager.makeSaxonConfiguration());
}
