/*
 * Compiles XQuery procedure text into Saxon expressions, reusing a shared XQueryCache keyed by
 * procedure id and checked against cid, and derives a procedure description from the compiled
 * form. getXQueryProcedure evicts any cached copy and recompiles through getXQueryExpression. It
 * then builds the parameter list from the main module's external variables plus one trailing
 * output parameter, and runs an optimize pass with XQueryExpressionVisitor to collect literal SQL
 * strings. Each SQL string is parsed and resolved against the repository to gather the ids the
 * procedure depends on. One engine and one cache live in static fields and are shared by every
 * caller.
 */
package com.telrator.server.xquery;

import com.telrator.cdms.services.parser.Command;
import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.cdms.services.parser.TableInfo;
import com.telrator.common.StringUtil;
import com.telrator.common.logging.Logger;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.XQueryScriptProcedure;
import com.telrator.server.request.FakeParameter;
import com.telrator.server.transform.TransformManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.SequenceType;

public class XQueryEngine
{
    static Logger logger = Logger.getLogger(XQueryEngine.class.getName());
    /**
     * Built when the class loads; the private constructor leaves this as the only instance.
     */
    static XQueryEngine engine = new XQueryEngine();
    /**
     * Shared by every caller; building it registers a repository change listener that evicts
     * entries by changed id, so loading this class also subscribes to repository changes.
     */
    static XQueryCache xqueryCache = new XQueryCache();

    public static XQueryEngine getInstance()
    {
        return engine;
    }

    private XQueryEngine()
    {
    }

    /**
     * Always rebuilds from source: the remove call makes getXQueryExpression miss, recompile and
     * cache the fresh result. Compile, optimize and SQL parsing errors propagate unchanged.
     */
    public XQueryProcedure getXQueryProcedure(XQueryScriptProcedure scriptProc,
            RepositoryConnection repoConn)
    throws Exception
    {
        if (logger.isDebug()) {
            logger.debug("Parsing " + scriptProc.getPath());
        }
        // Remove it from cache if it exists
        xqueryCache.remove(scriptProc.getId());
        // then create and parse
        XQueryExpression expression = getXQueryExpression(scriptProc);
        List<Parameter> params = getParameters(scriptProc, expression);
        // The visitor's SQL list is filled only by the optimize call below as it walks the
        // expression tree; before that call getSqls is empty.
        XQueryExpressionVisitor xev = XQueryExpressionVisitor.make(expression.getMainModule());
        ContextItemStaticInfo contextItemType = new ContextItemStaticInfo(Type.ITEM_TYPE, true);
        expression.getExpression().optimize(xev, contextItemType);
        // Null when the query passes no literal SQL to executeQuery; otherwise the distinct ids in
        // first-seen order.
        int[] dependencies = getDependencies(repoConn, xev.getSqls());

        return new XQueryProcedure(scriptProc.getName(), params, dependencies);
    }

    public XQueryExpression getXQueryExpression(XQueryScriptProcedure scriptProc)
    throws TransformerException
    {
        // A hit needs both id and cid to match: with id 42 cached under cid 7, a request with cid
        // 8 misses, recompiles and the put overwrites the entry for id 42.
        XQueryExpression expression = xqueryCache.get(scriptProc.getId(), scriptProc.getCid());
        if (expression == null) {
            // A compile failure throws here, before put, so failed compilations are never cached.
            expression = compileXQuery(scriptProc.getXQuery());
            xqueryCache.put(scriptProc.getId(), scriptProc.getCid(), scriptProc.getName(), expression);
        }
        return expression;
    }

    /**
     * Each call asks TransformManager for a configuration and builds a new static context for
     * XQuery language version 3.0.
     */
    private XQueryExpression compileXQuery(String xquery)
    throws TransformerException
    {
        // Rejected before any configuration or compiler is built.
        if (StringUtil.isBlank(xquery)) {
            throw new TransformerException("Cannot compile empty XQuery");
        }

        // setup the compiler
        Configuration config = TransformManager.makeSaxonConfiguration();
        StaticQueryContext sqc = new StaticQueryContext(config);
        sqc.setLanguageVersion(DecimalValue.THREE);

        // set ourselves for error listening
        final List<TransformerException> errors = new ArrayList<TransformerException>();
        sqc.setErrorListener(new ErrorListener() {

            public void warning(TransformerException exception)
                throws TransformerException
            {
                // Intentionally blank
            }

            public void error(TransformerException exception)
                throws TransformerException
            {
                errors.add(exception);
            }

            public void fatalError(TransformerException exception)
                throws TransformerException
            {
                errors.add(exception);
            }});

        // add pragmas
        sqc.declareNamespace("composite", "http://www.telrator.com/extensions");

        try
        {
            // compile
            return sqc.compileQuery(xquery);
        }
        catch (XPathException e) // rethrow the most detailed exception we have captured, if we have one
        {
            // With nothing recorded, the original XPathException is rethrown instead.
            if (errors.size() > 0)
                throw errors.get(0);

            // otherwise throw this generic one
            throw e;
        }
    }

    /**
     * Only GlobalParam variables, the external ones, become input parameters, in the order
     * getModuleVariables yields them; ordinary globals are skipped. The list always ends with one
     * parameter named output whose XML type is built from the procedure path.
     */
    private List<Parameter> getParameters(XQueryScriptProcedure scriptProc,
            XQueryExpression exp)
    {
        List<Parameter> params = new ArrayList<Parameter>();
        Iterator vars = exp.getMainModule().getModuleVariables();
        while (vars.hasNext()) {
            GlobalVariable gvd = (GlobalVariable) vars.next();
            if (gvd instanceof GlobalParam) {
                // for the xml type, we have to set the namespace to the procedure path.
                SequenceType st = gvd.getRequiredType();
                DataType dt = convertSaxonTypeToDataType(st);
                // The converter returns shared constants, so the type is cloned before
                // setNamespace; setting it in place would change the namespace for every other use
                // of that constant.
                if (dt.getBaseType() == 269) {
                    dt = DataTypeFactory.cloneDataType(dt);
                    dt.setNamespace(scriptProc.getPath().toString());
                }
                // The display name can carry the variable's prefix as well as its local name.
                FakeParameter param = new FakeParameter(scriptProc, gvd.getVariableQName().getDisplayName(),
                        (byte) 1,
                        dt,
                        (byte) 1);
                params.add(param);
            }
        }
        DataType xmlType = DataTypeFactory.createXmlType("output", scriptProc.getPath().toString(),
                1, null);
        FakeParameter param = new FakeParameter(scriptProc, "output",
                (byte) 4,
                xmlType,
                (byte) 1);
        params.add(param);

        return params;
    }

    /**
     * Extract dependencies from a list of sql queries.
     * Get the id using metadata
     * @param sqls
     * @return
     * @throws Exception
     */
    private int[] getDependencies(RepositoryConnection repoConn, List<String> sqls)
    throws Exception
    {
        // No SQL gives null rather than an empty array; SQL strings that all yield no ids give an
        // empty array.
        if (sqls == null || sqls.size() == 0)  {
            return null;
        }
        ArrayList<Integer> dependencies = new ArrayList<Integer>();
        for (String sql : sqls) {
            int[] deps = extractDependencies(repoConn, sql);
            if (deps == null) {
                continue;
            }
            for (int dep : deps) {
                // Keeps ids distinct in first-seen order: deps {3,5} then {5,9} produce [3,5,9].
                if (!dependencies.contains(dep)) {
                    dependencies.add(dep);
                }
            }
        }
        // Unboxes the collected ids into the int array XQueryProcedure takes.
        int[] deps = new int[dependencies.size()];
        for (int i=0; i<dependencies.size(); i++) {
            deps[i] = dependencies.get(i);
        }

        return deps;
    }

    @SuppressWarnings({ "deprecation", "null" })
    private static int[] extractDependencies(RepositoryConnection repoConn, String query)
    throws Exception
    {
        // Returning null here makes getDependencies skip this entry.
        if (query == null) {
            return null;
        }
        // Parsing and the TableInfo lookup through the repository connection can both throw;
        // either exception reaches getXQueryProcedure.
        Command command = ParserImpl.parseSql(query);
        TableInfo info = null;
        try {
            info = TableInfo.getTableInfo(repoConn, command);
        }
        catch (Exception ex) {
            throw ex;
        }
        return info.dependencies;
    }

    /**
     * Unbounded VARCHAR shared by every xs:string parameter.
     */
    private static DataType STRING = DataTypeFactory.createStringDataType("VARCHAR", Integer.MAX_VALUE);

    /**
     * Matches by identity against Saxon's predefined SequenceType constants: xs:int? or xs:integer
     * map to INTEGER, while a single xs:decimal, any type not listed, or an equal type held in a
     * different instance all fall through to XML.
     */
    private DataType convertSaxonTypeToDataType(SequenceType type)
    {
        if (type == SequenceType.OPTIONAL_BOOLEAN || type == SequenceType.SINGLE_BOOLEAN) {
            return JdbcDataTypes.BOOLEAN;
        }
        else if (type == SequenceType.OPTIONAL_SHORT || type == SequenceType.SINGLE_SHORT) {
            return JdbcDataTypes.SMALLINT;
        }
        else if (type == SequenceType.OPTIONAL_INT || type == SequenceType.SINGLE_INT ||
                type == SequenceType.OPTIONAL_INTEGER || type == SequenceType.SINGLE_INTEGER) {
            return JdbcDataTypes.INTEGER;
        }
        else if (type == SequenceType.OPTIONAL_LONG || type == SequenceType.SINGLE_LONG) {
            return JdbcDataTypes.BIGINT;
        }
        else if (type == SequenceType.OPTIONAL_DOUBLE || type == SequenceType.SINGLE_DOUBLE) {
            return JdbcDataTypes.DOUBLE;
        }
        else if (type == SequenceType.OPTIONAL_FLOAT || type == SequenceType.SINGLE_FLOAT) {
            return JdbcDataTypes.FLOAT;
        }
        else if (type == SequenceType.OPTIONAL_DECIMAL) {
            return JdbcDataTypes.DECIMAL;
        }
        else if (type == SequenceType.OPTIONAL_NUMERIC) {
            return JdbcDataTypes.NUMERIC;
        }
        else if (type == SequenceType.OPTIONAL_STRING || type == SequenceType.SINGLE_STRING) {
            return STRING;
        }
        else if (type == SequenceType.OPTIONAL_BYTE || type == SequenceType.SINGLE_BYTE) {
            return JdbcDataTypes.TINYINT;
        }
        else if (type == SequenceType.OPTIONAL_BYTE || type == SequenceType.SINGLE_BYTE) {
            return JdbcDataTypes.TINYINT;
        }
        else if (type == SequenceType.ANY_SEQUENCE) {
            return JdbcDataTypes.XML;
        }
        else {
            return JdbcDataTypes.XML;
        }
    }
}
