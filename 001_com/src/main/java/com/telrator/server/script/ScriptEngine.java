/*
 * Turns SQL script source into executable ScriptProcedure objects and wraps them as procedure
 * requests. Callers use the single static instance: getProcedureRequest and getAnonymousRequest
 * build an initialized ScriptInstance, and the getProcedure overloads serve compiled procedures
 * from a static ScriptCache or compile and cache them. Every compile overload ends in the
 * nine-argument compile, which parses, resolves against the repository and then compiles the
 * steps. The cache is shared by all callers and is consulted only when isCacheEnabled allows it.
 */
package com.telrator.server.script;

import com.telrator.cdms.function.CustomFunctionMetaData;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.cdms.function.FunctionMetaData;
import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.cdms.services.parser.StoredProcedure;
import com.telrator.cdms.services.parser.Table;
import com.telrator.cdms.services.parser.sqlscript.CollectTableRefSqlScriptVisitor;
import com.telrator.cdms.services.parser.sqlscript.ProcedureResolver;
import com.telrator.cdms.services.parser.sqlscript.ScriptImpl;
import com.telrator.cdms.services.parser.sqlscript.ScriptParameter;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataTypeComparator;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.request.FakeParameter;
import com.telrator.server.request.FakeProcedure;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.compiler.SqlScriptStepCompiler;
import com.telrator.server.security.api.rbs.RowBasedSecurityApi;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public final class ScriptEngine {

    static Logger logger = Logger.getLogger(ScriptEngine.class.getName());

    /**
     * Both fields are static, so every caller of getInstance shares one engine and one cache.
     */
    static ScriptEngine engine = new ScriptEngine();
    static ScriptCache  scriptCache = new ScriptCache();

    public static ScriptEngine getInstance() {
        return engine;
    }

    private ScriptEngine() {
    }

    /**
     * Looks up or compiles the stored procedure through the cache-aware getProcedure, then calls
     * initialize on the new instance before returning it.
     */
    public ProcedureRequest getProcedureRequest(Request parentRequest, TransactionContext tcontext, int dataSourceId,
        boolean isInternal,Path procedurePath, Procedure proc) {

        ScriptProcedure scriptProc = getProcedure(tcontext.getRepositoryConnection(), proc);
        ScriptInstance si = new ScriptInstance(parentRequest, tcontext, dataSourceId, isInternal, scriptProc, procedurePath, proc);
        si.initialize();
        return si;
    }

    /**
     * Compiles the given text with no stored procedure behind it, so resolution runs with a null
     * path and id -1, and nothing is cached. A FakeProcedure built from the compiled short name
     * and parameters is passed as the procedure, and Integer.MIN_VALUE is passed as the data
     * source id.
     */
    public ProcedureRequest getAnonymousRequest(Request parentRequest, TransactionContext tcontext, boolean isInternal,
            String script, String name) {
        logger.debug("Executing anonymous script");
        logger.debug(script);
        ScriptProcedure scriptProc = compile(null, tcontext.getRepositoryConnection(), script, false, name, null, null);
        Procedure fakeProc = new FakeProcedure(tcontext.getRepositoryConnection(),
                scriptProc.getShortName(), scriptProc.getParameterInfo());
        ScriptInstance si = new ScriptInstance(parentRequest, tcontext, Integer.MIN_VALUE, isInternal, scriptProc, null, fakeProc);
        si.initialize();
        return si;
    }

    /**
     * The cache key is the procedure id, but a hit also needs the connection's current cid to
     * equal the cid stored with the entry. For example, an entry put at cid 7 is returned to a
     * connection at cid 7 and ignored at cid 8, where the script is compiled again and put
     * replaces the entry under the same id. On a miss proc must be a SQLScriptProcedure, since it
     * is cast to read its source text.
     */
    public ScriptProcedure getProcedure(RepositoryConnection repoConn, Procedure proc) {
        String procName = proc.getPath().toString();
        if (logger.isDebug()) logger.debug("Looking up script in cache - " + procName);
        Integer id = new Integer(proc.getId());
        boolean cacheEnabled = isCacheEnabled(repoConn);
        ScriptProcedure scriptProc = null;
        if (cacheEnabled) {
            scriptProc = scriptCache.get(id, repoConn.getCid());
        }
        if (scriptProc == null) {
            logger.debug("Loading script from metadata");
            SQLScriptProcedure script = (SQLScriptProcedure)proc;
            scriptProc = compile(script, repoConn, script.getScript(), false, proc.getName(), null, null);
            Boolean explicitlyDesigned = (Boolean)proc.getAttribute("explicitly.designed");
            // For explicitly designed procedures the declared parameters must match the compiled
            // ones by position. A count mismatch raises 1900017, and a differing name, direction
            // or data type at any index raises 1900018 with the compiled and declared values. For
            // example, declared (x IN) against compiled (x OUT) fails at index 0.
            if (explicitlyDesigned != null && explicitlyDesigned) {
                Parameter[] params = scriptProc.getParameterInfo();
                if (proc.getNumParameters() != params.length) {
                    throw new ScriptException(1900017,"");
                }
                for (int i=0;i<params.length;i++) {
                    Parameter param = proc.getParameter(i);
                    if (!param.getName().equals(params[i].getName()) ||
                        param.getDirection() != params[i].getDirection() ||
                        !DataTypeComparator.equals(param.getDataType(), params[i].getDataType())) {
                        throw new ScriptException(
                                    1900018,
                                    params[i].getName(), params[i].getDataType(),
                                    param.getName(), param.getDataType(), "");
                    }
                }
            }
            // The stored object takes its cid from the procedure metadata, while the cache entry
            // is keyed by the connection's cid.
            scriptProc.setQualifiedName(proc.getPath().toSqlString());
            scriptProc.setId(proc.getId());
            scriptProc.setCid(proc.getCid());
            if (cacheEnabled) {
                logger.debug("Adding script to cache");
                scriptCache.put(id, repoConn.getCid(), scriptProc);
            }
        }
        return scriptProc;
    }

    /**
     * Both getProcedure overloads consult this once per call, so when it is false every call
     * compiles and nothing is stored.
     */
    private boolean isCacheEnabled(RepositoryConnection repoConn) {
        // Cache only for read-only connections while row-based security is off.
        return repoConn.isReadOnly() && !RowBasedSecurityApi.isRbsEnabled();
    }

    /**
     * Same lookup, validation and caching as the two-argument overload, but it also passes the
     * chain of procedure paths being compiled to the resolver. This path is pushed before
     * compiling and popped on normal return; a null stack starts a new one.
     */
    public ScriptProcedure getProcedure(RepositoryConnection repoConn, Procedure proc, LinkedList callStack) {
        String procName = proc.getPath().toString();
        if (callStack == null)
            callStack = new LinkedList();
        else {
            int size = callStack.size();
            // check if the procedure being submitted for execution is already on the
            // stack, and if it is, is it not the last entry.  Such a recursive call
            // is rejected.
            if (size > 1) {
                // Walk from the end: if the last entry is this same path, earlier entries are not
                // scanned; otherwise a match anywhere before it is rejected. For example, with
                // stack [A, B], resolving A throws 1910080 while resolving B is allowed, and with
                // a single entry no check runs.
                ListIterator i = callStack.listIterator(size);
                Object previous = i.previous();
                //  check the last entry (we know the previous loop below doesn't check the
                //  last entry, so check that first):
                if (!previous.equals(procName)) {
                    while (i.hasPrevious()) {
                        if (i.previous().equals(procName)) {
                            throw new ScriptException(1910080, procName, "");
                        }
                    }
                }
            }
        }
        callStack.add(procName);
        if (logger.isDebug()) logger.debug("Looking up script in cache - " + procName);
        Integer id = new Integer(proc.getId());
        boolean cacheEnabled = isCacheEnabled(repoConn);
        ScriptProcedure scriptProc = null;
        if (cacheEnabled) {
            scriptProc = scriptCache.get(id, repoConn.getCid());
        }
        if (scriptProc == null) {
            logger.debug("Loading script from metadata");
            SQLScriptProcedure script = (SQLScriptProcedure)proc;
            scriptProc = compile(script, repoConn, script.getScript(), false, proc.getName(), callStack, null, null, null);
            Boolean explicitlyDesigned = (Boolean)proc.getAttribute("explicitly.designed");
            if (explicitlyDesigned != null && explicitlyDesigned) {
                Parameter[] params = scriptProc.getParameterInfo();
                if (proc.getNumParameters() != params.length) {
                    throw new ScriptException(1900017,"");
                }
                for (int i=0;i<params.length;i++) {
                    Parameter param = proc.getParameter(i);
                    if (!param.getName().equals(params[i].getName()) ||
                        param.getDirection() != params[i].getDirection() ||
                        !DataTypeComparator.equals(param.getDataType(), params[i].getDataType())) {
                        throw new ScriptException(
                                    1900018,
                                    params[i].getName(), params[i].getDataType(),
                                    param.getName(), param.getDataType(), "");
                    }
                }
            }
            scriptProc.setQualifiedName(proc.getPath().toSqlString());
            scriptProc.setId(proc.getId());
            scriptProc.setCid(proc.getCid());
            if (cacheEnabled) {
                logger.debug("Adding script to cache");
                scriptCache.put(id, repoConn.getCid(), scriptProc);
            }
        }
        if (callStack != null)
            callStack.removeLast();

        return scriptProc;
    }

    public ScriptProcedure compile(SQLScriptProcedure sp, RepositoryConnection repoConn, String script, boolean calcDependencies, String name, List conflictingDependencies, Map dependencies) {
        return compile(sp, repoConn, script, calcDependencies, name, null /*callstack*/, conflictingDependencies, dependencies, null);
    }

    public ScriptProcedure compile(SQLScriptProcedure sp, RepositoryConnection repoConn, String script, boolean calcDependencies, String name, List conflictingDependencies, Map<Short, Set<Path>> dependencies, List<Parameter> parameters) {
        return compile(sp, repoConn, script, calcDependencies, name, null /*callstack*/, conflictingDependencies, dependencies, parameters);
    }

    /**
     * Parses, then resolves with the stored procedure's path parts and id when sp is given, or
     * with a null path and id -1 otherwise. Resolution failures of either composite type are
     * rethrown as CompositeRuntimeException, after dependencies is filled when a map is supplied.
     * The finally block fills parameters from the parsed script whether resolution succeeded or
     * not.
     */
    public ScriptProcedure compile(SQLScriptProcedure sp, RepositoryConnection repoConn, String script, boolean calcDependencies, String name, LinkedList callStack, List conflictingDependencies, Map<Short, Set<Path>> dependencies, List<Parameter> parameters) {
        if (logger.isDebug()) logger.debug("Parsing");
        SqlScriptProcedure parsedScript = ScriptImpl.parse(script, name);
        if (logger.isDebug()) logger.debug("Resolving");
        ProcedureResolver resolver = new ProcedureResolver();
        ScriptResolutionContext context = null;
        try {
            String[] path = null;
            int id = -1;
            if (sp != null) { // scriptProcedure
                path = ParserUtil.toPathArray(sp.getPath().getParts());
                id = sp.getId();
            }
            context = resolver.resolve(parsedScript, repoConn, calcDependencies, path, callStack, id, conflictingDependencies);
        } catch (CompositeException ce) {
            if (dependencies != null) {
                CollectTableRefSqlScriptVisitor v = new CollectTableRefSqlScriptVisitor();
                v.visit(parsedScript);
                dependencies.put((short) 10,v.getDefs());
                dependencies.put((short) 1,v.getPaths());
                dependencies.put((short) 3,v.getProcedures());
                dependencies.put((short) 2,v.getTables());
                dependencies.put((short) 9,v.getLinks());
                // A function name becomes a path under the system custom-functions namespace when
                // FunctionEngine has no metadata for it or any of its metadata entries is custom;
                // names known only as non-custom functions are skipped. The path is added to the
                // set stored under key 3.
                for (String x : v.v.getFunctionNames()) {
                    FunctionMetaData[] meta = FunctionEngine.getInstance().getFunction(x);
                    boolean include = false;
                    if (meta != null) {
                        for (FunctionMetaData f : meta) {
                            if (f instanceof CustomFunctionMetaData) {
                                include = true;
                                break;
                            }
                        }
                    } else
                        include = true;
                    if (include) {
                        Path p = new Path(NamespaceConstants.PATH_SYSTEM_CUSTOM_FUNCTIONS);
                        p.append(x);
                        dependencies.get((short) 3).add(p);
                    }
                }
            }
            throw new CompositeRuntimeException(ce);
        } catch (CompositeRuntimeException ce) {
            if (dependencies != null) {
                CollectTableRefSqlScriptVisitor v = new CollectTableRefSqlScriptVisitor();
                v.visit(parsedScript);
                dependencies.put((short) 10,v.getDefs());
                dependencies.put((short) 1,v.getPaths());
                dependencies.put((short) 3,v.getProcedures());
                dependencies.put((short) 2,v.getTables());
                dependencies.put((short) 9,v.getLinks());
                for (String x : v.v.getFunctionNames()) {
                    FunctionMetaData[] meta = FunctionEngine.getInstance().getFunction(x);
                    boolean include = false;
                    if (meta != null) {
                        for (FunctionMetaData f : meta) {
                            if (f instanceof CustomFunctionMetaData) {
                                include = true;
                                break;
                            }
                        }
                    } else
                        include = true;
                    if (include) {
                        Path p = new Path(NamespaceConstants.PATH_SYSTEM_CUSTOM_FUNCTIONS);
                        p.append(x);
                        dependencies.get((short) 3).add(p);
                    }
                }
            }
            throw ce;
        }
        finally {
            // Each parsed parameter becomes a FakeParameter appended to the caller's list, so a
            // caller can read the parameters even of a script that failed to resolve.
            if (parameters != null && parsedScript.hasParameters()) {
                for (ScriptParameter param : parsedScript.getParameters()) {
                    Parameter parameter = new FakeParameter(null, param.getName(), (byte)param.getDirection(), param.getDt(), (byte) 1);
                    parameters.add(parameter);
                }
            }
    }

        int[] array = null;
        // The array lists table references first and then path ids, so its length is the sum of
        // both. For example, two table refs and one path id give [ref1, ref2, pathId]. Tables and
        // stored procedures contribute their link id when they have one and their metadata id
        // otherwise, Resource gives its metadata id, and any other reference type throws
        // IllegalStateException.
        if (calcDependencies) {
            Collection c = context.getTableRefs();
            List list = context.getPathIds();
            Iterator i = c.iterator();
            array = new int[c.size()+list.size()];
            int j = 0;
            while (i.hasNext()) {
                int id = 0;
                Object ref = i.next();
                if (ref instanceof Table) {
                    Table t = (Table)ref;
                    id = t.hasLinkId() ? t.getLinkId() : t.getMetadataId();
                }
                else if (ref instanceof StoredProcedure) {
                    StoredProcedure s = (StoredProcedure)ref;
                    id = s.hasLinkId() ? s.getLinkId() : s.getMetadataId();
                }
                else if (ref instanceof Resource) {
                    id = ((Metadata)ref).getId(); // defined function
                }
                else {
                    throw new IllegalStateException("unknown reference type");
                }
                array[j++] = id;
            }
            i = list.iterator();
            while (i.hasNext()) {
                array[j++] = ((Integer)i.next()).intValue();
            }
        }

        // Step compilation needs the resolution context, so it runs only after resolution
        // succeeded.
        ScriptProcedure proc = SqlScriptStepCompiler.getInstance().compile(parsedScript, context);

        // register the procedure's dependencies
        if (calcDependencies) {
            proc.setDependencies(array);
            proc.setUnqualifiedReferences(context.getUnqualifiedReferences());
        }
        return proc;
    }

    /**
     * Drops every cached procedure for all callers; later getProcedure calls compile again on
     * first use.
     */
    public void flushScriptCache() {
        scriptCache.flush();
    }

}
