/*
 * Compiles stylesheets and serves them through one shared instance. getXSLTProcedure builds a
 * procedure signature by compiling the stylesheet afresh, bypassing the cache, and reading its
 * global params. getXSLTTransformInfo returns a cached compiled transform, compiling and caching
 * it on a miss. Both go through compileXSLT, which builds a new Saxon configuration for each
 * compile. The cache is a static field whose construction registers a repository change listener,
 * so loading this class needs the repository manager to be available.
 */
package com.telrator.server.xslt;

import com.telrator.common.StringUtil;
import com.telrator.common.logging.Logger;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.XSLTScriptProcedure;
import com.telrator.server.request.FakeParameter;
import com.telrator.server.transform.TransformException;
import com.telrator.server.transform.TransformManager;
import com.telrator.xml.XmlErrorHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.jaxp.TransformerImpl;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

/**
 * A singleton class to issue available xslt procedures.
 *
 */
public class XSLTEngine {

    /**
     * The logger.
     */
    static Logger logger = Logger.getLogger(XSLTEngine.class.getName());

    static XSLTEngine engine = new XSLTEngine();

    static XSLTCache xsltCache = new XSLTCache();

    /**
     * @return The one and only instance of XSLTEngine.
     */
    public static XSLTEngine getInstance() {
        return engine;
    }

    private XSLTEngine() {
    }

    /**
     * Builds the procedure signature from the stylesheet: input xml first, then one parameter per
     * global param in the compiled variables' order, then output xml last. XSLTRequest binds arguments
     * to stylesheet parameters in that same order. The stylesheet is always compiled fresh
     * here.
     */
    public XSLTProcedure getXSLTProcedure(XSLTScriptProcedure sp, RepositoryConnection repoConn)
    throws Exception {
        // Drop any cached transform for this procedure.
        xsltCache.remove(sp.getId());

        List<Parameter> params = new ArrayList<Parameter>();
        int[] dependencies = null;

        // The first parameter should always be the xml document.
        DataType inputXmlType = DataTypeFactory.createXmlType("input", sp.getPath().toString(), 1, null);
        Parameter inputParam = new FakeParameter(sp,
                                                 "input",
                                                 (byte) 1,
                                                 inputXmlType,
                                                 (byte) 1);
        params.add(inputParam);

        // Compiled here without the cache; the result is used only to read params and is not
        // stored.
        XSLTTransformInfo xti = this.compileXSLT(sp.getXSLT());
        // Reaching Saxon's compiled stylesheet needs a transformer from Saxon's JAXP layer. The
        // cast holds because compileXSLT always builds templates through Saxon's
        // TransformerFactoryImpl.
        PreparedStylesheet ps = ((TransformerImpl) xti.getTemplates().newTransformer()).getUnderlyingXsltExecutable().getUnderlyingCompiledStylesheet();
        // Get the external parameters of the stylesheet.
        List<GlobalVariable> vars = ps.getCompiledGlobalVariables();
        if (vars != null && vars.size() > 0) {
            for (GlobalVariable value : vars) {
                // Only global params become procedure parameters; plain global variables are
                // skipped.
                if (value instanceof GlobalParam) {
                    StructuredQName paramName = value.getVariableQName();
                    SequenceType st = ((GlobalParam)value).getRequiredType();
                    DataType dt = convertSaxonTypeToDataType(st);
                    // The converted type may be a shared constant such as JdbcDataTypes.XML. For
                    // the base type that XSLTRequest demands of its first argument, the type is
                    // cloned before its namespace and name are set, so the shared instance stays
                    // unchanged.
                    if (dt.getBaseType() == 269) {
                        dt = DataTypeFactory.cloneDataType(dt);
                        dt.setNamespace(sp.getPath().toString());
                        dt.setName(paramName.getLocalPart());
                    }
                    // The display name, possibly prefixed, is used here, while XSLTRequest binds
                    // by position using Clark names. The two names need not match for binding to
                    // work.
                    Parameter inParam = new FakeParameter(sp,
                                                          paramName.getDisplayName(),
                                                          (byte) 1,
                                                          dt,
                                                          (byte) 1);
                    // Add the other parameter.
                    params.add(inParam);
                }
            }
        }
        
        // The last parameter should always be the xml document.
        DataType outputXmlType = DataTypeFactory.createXmlType("output", sp.getPath().toString(), 1, null);
        Parameter outputParam = new FakeParameter(sp,
                                                  "output",
                                                  (byte) 4,
                                                  outputXmlType,
                                                  (byte) 1);
        params.add(outputParam);

        return new XSLTProcedure(sp.getName(), params, dependencies);
    }

    public XSLTTransformInfo getXSLTTransformInfo(XSLTScriptProcedure sp) throws TransformerException {
        // A hit needs both id and cid to match. On a miss, the fresh compile overwrites any entry
        // stored with an older cid.
        XSLTTransformInfo xsltInfo = xsltCache.get(sp.getId(), sp.getCid());
        if (xsltInfo == null) {
            xsltInfo = this.compileXSLT(sp.getXSLT());
            xsltCache.put(sp.getId(), sp.getCid(), sp.getName(), xsltInfo);
        }
        return xsltInfo;
    }

    private XSLTTransformInfo compileXSLT(String xslt) throws TransformerException {

        // Blank text fails at once. A fresh configuration per compile keeps each stylesheet's
        // settings separate, and the error listener collects messages so they can be reported
        // together.
        if (StringUtil.isBlank(xslt)) {
            throw new TransformerException("Cannot compile empty XSLT");
        }

        Templates templates = null;
        Configuration configuration = TransformManager.makeSaxonConfiguration();
        TransformerFactory tf = new TransformerFactoryImpl(configuration);

        XmlErrorHandler eh = new XmlErrorHandler();
        tf.setErrorListener(eh);

        try {
            Source source = new StreamSource(new StringReader(xslt));
            templates = tf.newTemplates(source);
        }
        catch (TransformerConfigurationException e) {
            // The exception's own message is replaced by the handler's collected text under code
            // 1900007.
            throw new TransformException(1900007, eh.toString());
        }
        // Even when compiling returns templates, any message the handler recorded fails the
        // compile.
        if (eh.size() > 0) {
            throw new TransformException(1900007, eh.toString());
        }
        return new XSLTTransformInfo(configuration, templates);
    }
    /**
     * VARCHAR with Integer.MAX_VALUE length, shared by every string-typed parameter.
     */
    private static DataType STRING = DataTypeFactory.createStringDataType("VARCHAR", Integer.MAX_VALUE);

    /**
     * Compares by reference against Saxon's SequenceType constants. For example, a param declared
     * xs:integer? matches OPTIONAL_INTEGER and becomes INTEGER. Types that match no constant,
     * ANY_SEQUENCE among them, become XML.
     */
    private DataType convertSaxonTypeToDataType(SequenceType type){
        if (type == SequenceType.OPTIONAL_BOOLEAN || type == SequenceType.SINGLE_BOOLEAN){
            return JdbcDataTypes.BOOLEAN;
        }else if (type == SequenceType.OPTIONAL_SHORT || type == SequenceType.SINGLE_SHORT){
            return JdbcDataTypes.SMALLINT;
        }else if (type == SequenceType.OPTIONAL_INT || type == SequenceType.SINGLE_INT 
                || type == SequenceType.OPTIONAL_INTEGER || type == SequenceType.SINGLE_INTEGER){
            return JdbcDataTypes.INTEGER;
        }else if (type == SequenceType.OPTIONAL_LONG || type == SequenceType.SINGLE_LONG){
            return JdbcDataTypes.BIGINT;
        }else if (type == SequenceType.OPTIONAL_DOUBLE || type == SequenceType.SINGLE_DOUBLE){
            return JdbcDataTypes.DOUBLE;
        }else if (type == SequenceType.OPTIONAL_FLOAT || type == SequenceType.SINGLE_FLOAT){
            return JdbcDataTypes.FLOAT;
        }else if (type == SequenceType.OPTIONAL_DECIMAL){
            return JdbcDataTypes.DECIMAL;
        }else if (type == SequenceType.OPTIONAL_NUMERIC){
            return JdbcDataTypes.NUMERIC;
        }else if (type == SequenceType.OPTIONAL_STRING || type == SequenceType.SINGLE_STRING){
            return STRING;
        }else if (type == SequenceType.OPTIONAL_BYTE || type == SequenceType.SINGLE_BYTE){
            return JdbcDataTypes.TINYINT;
        }else if (type == SequenceType.OPTIONAL_BYTE || type == SequenceType.SINGLE_BYTE){
            return JdbcDataTypes.TINYINT;
        }else if (type == SequenceType.ANY_SEQUENCE){
            return JdbcDataTypes.XML;
        }
       return JdbcDataTypes.XML;
    }
}
