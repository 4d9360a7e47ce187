/*
 * Keeps one process-wide registry of callable functions: the inherited funcDefs map holds metadata
 * arrays under upper-case names (or, for native functions, decimal id strings), and functions maps
 * each engine identifier to its implementation object. The constructor loads the built-in function
 * classes, then the custom and native functions stored in the repository, and only after that
 * registers two repository change listeners that keep the registry in step with later edits.
 * Public calls that promote or demote a procedure only flip its function flag and queue its
 * repository id in postProcess; ChangeListener finishes the work when the repository reports the
 * change. That work includes the registry, the metadata entries under the system custom-functions
 * container, their privileges and dependency rechecks. Every registration takes a fresh identifier
 * from funcDefId, which starts at 10000.
 */
package com.telrator.cdms.function;

import com.telrator.cdms.function.aggregate.AggregateFunctions;
import com.telrator.cdms.function.analytic.AnalyticFunctions;
import com.telrator.cdms.function.array.ArrayFunctions;
import com.telrator.cdms.function.binary.BinaryFunctions;
import com.telrator.cdms.function.character.CharacterFunctions;
import com.telrator.cdms.function.conditional.ConditionalFunctions;
import com.telrator.cdms.function.convert.ConvertFunctions;
import com.telrator.cdms.function.crypto.CryptoFunctions;
import com.telrator.cdms.function.date.DateFunctions;
import com.telrator.cdms.function.hive.HivePushOnlyFunctions;
import com.telrator.cdms.function.json.JsonFunctions;
import com.telrator.cdms.function.numeric.NumericFunctions;
import com.telrator.cdms.function.operator.OperatorFunctions;
import com.telrator.cdms.function.phonetic.PhoneticFunctions;
import com.telrator.cdms.function.timeseriesaggregate.TimeseriesAggregateFunctions;
import com.telrator.cdms.function.vertica.VerticaPushOnlyFunctions;
import com.telrator.cdms.function.xml.XmlFunctions;
import com.telrator.common.api.AttributeList;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.ResourceRef;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.api.core.RebindApi;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.NativeFunction;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.internal.RepositoryConnectionImpl;
import com.telrator.server.repository.internal.RepositoryImpl;
import com.telrator.server.security.AuthorizationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Singleton registry; callers reach it through getInstance, and it resolves a name plus argument
 * types to the function object that implements them.
 */
public class FunctionEngine extends FunctionEngineBase implements FunctionConstants, FunctionCodes {

    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.FunctionEngine");

    /**
     * Created eagerly when the class is first loaded, so the repository reads and listener
     * registrations in the constructor run at that moment, once per class loader.
     */
    private static FunctionEngine engine = new FunctionEngine();

    /**
     * Engine identifier (an Integer drawn from funcDefId) to the implementation object: built-in
     * classes, PushOnlyFunction for native functions, CustomFunction for procedures, or whatever
     * register supplies.
     */
    private Map functions;
    /**
     * Next engine identifier to hand out; it only grows, so identifiers are never reused within
     * one run even after a function is removed.
     */
    private int funcDefId = 10000;

    /**
     * Repository resource ids, not engine identifiers, of the procedures currently registered as
     * custom or native functions whose function flag is set.
     */
    private Set<Integer> customFunctionSet;

    @SuppressWarnings("unchecked")
    private FunctionEngine() {
        // funcDefs, which every registration below writes into, is not declared here and comes
        // from FunctionEngineBase.
        super();

        this.functions = new HashMap();
        this.customFunctionSet = new HashSet<Integer>();

        // Loading runs before the listeners are registered, so the initial load cannot race with
        // change events handled by this engine.
        initFunctions();

        RepositoryManager mgr = RepositoryManager.Provider.getInstance();
        Repository repo = mgr.getRepository();

        RepositoryChangeListener listener = new ChangeListener();
        // The second registration passes -130 where the first passes 32100; -130 is the same
        // sub-type loadFunctions uses to fetch the procedures it treats as native functions.
        repo.registerChangeListener(listener, (short) 3, (short) 32100, 7, "FunctionEngine");
        repo.registerChangeListener(new NativeFunctionChangeListener(), (short) 3, (short) -130, 7, "FunctionEngineNativeFunction");
    }

    private void initFunctions() {

        // The built-in groups are loaded first and in this fixed order, so their identifiers run
        // upward from 10000 in this sequence.
        loadPredefinedFunctions(AggregateFunctions.functions);
        loadPredefinedFunctions(AnalyticFunctions.functions);
        loadPredefinedFunctions(BinaryFunctions.functions);
        loadPredefinedFunctions(CharacterFunctions.functions);
        loadPredefinedFunctions(ConvertFunctions.functions);
        loadPredefinedFunctions(CryptoFunctions.functions);
        loadPredefinedFunctions(DateFunctions.functions);
        loadPredefinedFunctions(NumericFunctions.functions);
        loadPredefinedFunctions(OperatorFunctions.functions);
        loadPredefinedFunctions(PhoneticFunctions.functions);
        loadPredefinedFunctions(TimeseriesAggregateFunctions.functions);
        loadPredefinedFunctions(XmlFunctions.functions);
        loadPredefinedFunctions(ConditionalFunctions.functions);
        loadPredefinedFunctions(ArrayFunctions.functions);

        loadPredefinedFunctions(HivePushOnlyFunctions.functions);

        loadPredefinedFunctions(VerticaPushOnlyFunctions.functions);
        
        loadPredefinedFunctions(JsonFunctions.functions);
        
        // Repository-backed functions come last, so each of them gets an identifier above all the
        // built-ins.
        loadFunctions();            // load custom functions
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void loadPredefinedFunctions(Class[] funcCls) {
        for (int ndx = 0; ndx < funcCls.length; ndx++) {
            Class cls = funcCls[ndx];
            // The identifier is consumed even when loadFunctionObject returns null, so a class
            // that fails to load leaves a gap in the numbering.
            int id = funcDefId++;
            Object func = loadFunctionObject(cls, id);
            // Only a successfully built object is stored; a null result is silently dropped.
            if (func != null)
                functions.put(id, func);
        }
    }

    @SuppressWarnings("rawtypes")
    private void loadFunctions() {

        // The cast gives access to getRepository and getCid, which the generic
        // RepositoryConnection type does not offer.
        RepositoryConnectionImpl repoConn = (RepositoryConnectionImpl)
            RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        try
        {
            RepositoryImpl repo = repoConn.getRepository();
            // Each id here resolves either to a NativeFunction or to a plain Procedure, and the
            // instanceof test picks the matching registration path.
            int[] functionIds = repo.fetchFunctions(repoConn.getCid());
            for (int i = 0; i < functionIds.length; i++)
            {
                Resource r = null;
                // The try sits inside the loop, so one unreadable or wrongly typed resource is
                // logged and skipped while the rest still load.
                try {
                    r = repoConn.getResource(functionIds[i]);
                    if (r instanceof NativeFunction)
                        addNativeFunction((NativeFunction)r);
                    else
                        addCustomFunction((Procedure)r);
                }
                catch (Throwable t) {
                    logger.log("Could not custom function " + (r == null ? "Unknown" :r.getPath()), t);
                }
            }
            // A second pass registers every procedure of sub-type -130 as a native function,
            // whether or not fetchFunctions already returned it.
            int[] procIds = repo.getProcedures(repoConn.getCid(), -130);
            for (int i = 0; i < procIds.length; i++)
            {
                NativeFunction proc = null;
                try {
                    proc = (NativeFunction)repoConn.getResource(procIds[i]);
                    addNativeFunction(proc);
                }
                catch (Throwable t) {
                    logger.log("Could not load native function " + (proc == null ? "Unknown" : proc.getPath()), t);
                }
            }
        }
        finally {
            // The connection is closed in every case, even when a loop throws, using the same
            // close(true) flag the listeners use on success.
            if (repoConn != null) {
                repoConn.close(true);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void addNativeFunction(NativeFunction nf)
    {
        if (logger.isDebug()) logger.debug("Add Native function '" + nf.getId() + "'");
        // Metadata and implementation are built from the current funcDefId before it is
        // incremented, so both share one identifier. For example, native function 42 named myFn
        // with funcDefId 10050 gets the keys "42" and "MYFN" pointing to metadata 10050, a
        // PushOnlyFunction at 10050, and funcDefId becomes 10051.
        synchronized (this.funcDefs) {
            NativeFunctionMetaData functionMeta = new NativeFunctionMetaData(funcDefId, nf);
            // Unlike addCustomFunction, no collision check is made, so any existing entry under
            // this id key is overwritten.
            Object metaNameKey = getMetaNameKey(nf);
            // register the function under its id key
            this.funcDefs.put(metaNameKey, new FunctionMetaData[] { functionMeta });

            // also register it under its upper case name when it is a function
            if (nf.isFunction()) {
                // The same metadata object is stored a second time under the name key so lookups
                // by name find it; this happens only while the flag is set.
                this.funcDefs.put(nf.getName().toUpperCase(), new FunctionMetaData[] { functionMeta });
            }
            PushOnlyFunction function = new PushOnlyFunction(funcDefId, nf.getName());
            this.functions.put(funcDefId, function);
            funcDefId++;

            // A native function whose flag is clear is still registered under its id key but is
            // not tracked as a custom function.
            if (nf.isFunction()) {
                customFunctionSet.add(nf.getId());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void addCustomFunction(Procedure proc)
    {
        if (logger.isDebug()) logger.debug("Add custom function '" + proc.getId() + "'");
        synchronized (this.funcDefs) {
            CustomFunctionMetaData functionMeta = new CustomFunctionMetaData(funcDefId, proc);
            // Procedures are keyed by upper-case name, so names that differ only in case collide.
            Object metaNameKey = getMetaNameKey(proc);
            // The first procedure registered under a name keeps it; a later one is logged and
            // dropped, and no identifier is consumed.
            if (this.funcDefs.containsKey(metaNameKey)) {
                String path = proc.getPath().toString();
                String msg = "Unable to add procedure '" + path + "' as custom function under the name '" + metaNameKey +
                "' because there is already another custom function registered with this name.";
                logger.info(msg);
                return;
            }
            this.funcDefs.put(metaNameKey, new FunctionMetaData[] { functionMeta });
            CustomFunction function = new CustomFunction(funcDefId, proc.getId());
            this.functions.put(funcDefId, function);
            funcDefId++;

            // Only reached after a successful registration, so customFunctionSet and funcDefs stay
            // in agreement for procedures.
            customFunctionSet.add(proc.getId());
        }
    }

    @SuppressWarnings("unchecked")
    public void register(Map<Class<FunctionMetaData>, Class<Function>> map)
    {
        synchronized (this.funcDefs) {
            for (Map.Entry<Class<FunctionMetaData>, Class<Function>> entry : map.entrySet()) {
                try {
                    // The identifier is taken before the name check, so a skipped or failed entry
                    // still uses one up.
                    int id = this.funcDefId++;
                    // Metadata and implementation are built from separate classes but with the
                    // same identifier, which ties the funcDefs entry to the functions entry.
                    FunctionMetaData meta = (FunctionMetaData) this.loadFunctionObject(entry.getKey(), id);
                    Function func = (Function) this.loadFunctionObject(entry.getValue(), id);
                    String key = meta.getName().toUpperCase();
                    // A name already present, built-in or custom, wins and the supplied pair is
                    // skipped.
                    if (this.funcDefs.containsKey(key)) {
                        String msg = "Unable to load custom function '" + entry.getKey() + "' under the name '" + key + "' because there is already another function registered with this name";
                        logger.info(msg);
                        continue;
                    }
                    this.funcDefs.put(key, new FunctionMetaData[] { meta });
                    this.functions.put(id, func);
                }
                catch (Exception e) {
                    logger.log("Unable to load custom function '" + entry.getKey() + "'", e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private boolean updateFunction(Procedure oldProc, Procedure newProc)
    {
        Object oldNameKey = getMetaNameKey(oldProc);
        Object newNameKey = getMetaNameKey(newProc);
        synchronized (this.funcDefs) {
            if (newProc instanceof NativeFunction) {
                NativeFunction nf = (NativeFunction)newProc;
                NativeFunction of = (NativeFunction)oldProc;
                // Both old keys are removed first, so a renamed or re-flagged native function does
                // not leave a stale name entry behind.
                FunctionMetaData[] oldFunctionMetadataArray = (FunctionMetaData[]) this.funcDefs.remove(oldNameKey);
                if (oldProc.isFunction())
                    this.funcDefs.remove(oldProc.getName().toUpperCase());
                
                // re-register the native function metadata under its previous identifier
                if (oldFunctionMetadataArray != null) {
                    // The old engine identifier is reused, so the PushOnlyFunction already stored
                    // under it in functions stays valid; if no old entry existed, nothing is
                    // re-registered.
                    NativeFunctionMetaData oldNativeFunctionMeta = (NativeFunctionMetaData)oldFunctionMetadataArray[0];
                    FunctionMetaData newMeta = new NativeFunctionMetaData(oldNativeFunctionMeta.getIdentifier(), nf);
                    this.funcDefs.put(newNameKey, new FunctionMetaData[] { newMeta });
                    if (newProc.isFunction())
                        this.funcDefs.put(newProc.getName().toUpperCase(), new FunctionMetaData[] { newMeta });
                }

                // For native functions only a different signature count or return type is reported
                // as a change.
                if (nf.getSignatureCount() != of.getSignatureCount()) {
                    return true;
                }
                if (!DataTypeComparator.equals(nf.getProcDataType(), of.getProcDataType())) {
                    return true;
                }
            } else if (isPotentialCustomFunction(newProc)) {
                // The old metadata is taken out under the old name key and its identifier is
                // carried over to the new metadata.
                CustomFunctionMetaData functionMeta = (CustomFunctionMetaData)((FunctionMetaData[]) this.funcDefs.remove(oldNameKey))[0];
                FunctionMetaData newMeta = new CustomFunctionMetaData(functionMeta.getIdentifier(), newProc);
                this.funcDefs.put(newNameKey, new FunctionMetaData[] { newMeta });

                // Checks run from cheapest to most detailed: input count, name, output type, then
                // each input type. For example, old (INT) returning INT against new (INT, INT)
                // stops at the first test, because 1 differs from 2.
                if (newMeta.getInputCount() != functionMeta.getInputCount()) {
                    return true;
                }
                if (!newMeta.getName().equals(functionMeta.getName())) {
                    return true;
                }
                DataType out1 = newMeta.getOutputDataType(newMeta.getInputDataTypes());
                DataType out2 = functionMeta.getOutputDataType(functionMeta.getInputDataTypes());
                if (!DataTypeComparator.equals(out1, out2)) {
                    return true;
                }
                // Indexing both arrays with one counter relies on the equal input counts already
                // confirmed above.
                for (int j = 0; j < newMeta.getInputCount(); ++j) {
                    DataType d1 = newMeta.getInputDataTypes()[j];
                    DataType d2 = functionMeta.getInputDataTypes()[j];
                    if (!DataTypeComparator.equals(d1, d2)) {
                        return true;
                    }
                }
            } else {
                // no longer a potential custom function: demote it
                FunctionMetaData functionMeta = ((FunctionMetaData[]) this.funcDefs.remove(oldNameKey))[0];
                customFunctionSet.remove(oldProc.getId());
                this.functions.remove(Integer.valueOf(functionMeta.getIdentifier()));
                return true;
            }
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private void deleteFunction(Procedure proc, Iterator iter)
    {
        Integer metaIdKey = proc.getId();
        Object metaNameKey = getMetaNameKey(proc);
        synchronized (this.funcDefs) {
            // A caller iterating customFunctionSet passes its iterator so the removal goes through
            // it and does not break that iteration; otherwise the id is removed directly.
            if (iter != null)
                iter.remove();
            else
                customFunctionSet.remove(metaIdKey);
            FunctionMetaData[] array = (FunctionMetaData[]) this.funcDefs.get(metaNameKey);
            if (array[0] instanceof CustomFunctionMetaData) {
                CustomFunctionMetaData functionMeta = (CustomFunctionMetaData)array[0];
                // The entries are dropped only if they still belong to this procedure, because
                // another procedure with the same upper-case name may own them by now.
                if (functionMeta.repoProcIdentifier() == proc.getId()) {
                    this.functions.remove(Integer.valueOf(functionMeta.getIdentifier()));
                    this.funcDefs.remove(metaNameKey);
                }
            }
            else {
                // Native entries are removed under the id key and, when the flag is set, under the
                // name key too, mirroring addNativeFunction.
                this.functions.remove(Integer.valueOf(array[0].getIdentifier()));
                this.funcDefs.remove(metaNameKey);
                if (proc.isFunction())
                    this.funcDefs.remove(proc.getName().toUpperCase());
            }
        }
    }

    static private Object getMetaNameKey(Procedure proc)
    {
        // Native functions are keyed by the decimal string of their repository id, so two native
        // functions with the same name still get separate entries; for example id 42 gives "42",
        // while a procedure named myProc gives "MYPROC".
        if (proc instanceof NativeFunction)
            return Integer.toString(proc.getId());
        return proc.getName().toUpperCase();
    }

    private boolean isPotentialCustomFunction(Procedure proc)
    {
        // A -130 procedure qualifies without any parameter checks unless its name is already
        // registered, in which case it qualifies only if it is the tracked owner of that name.
        if (proc.getSubType() == -130) {
            if (this.funcDefs.containsKey(proc.getName().toUpperCase())) {
                return this.customFunctionSet.contains(proc.getId());
            }
            return true;
        }
        // Any other procedure must have one of the listed sub-types to be considered at all.
        if (proc.getSubType() != -114 &&
            proc.getSubType() != -116 &&
            proc.getSubType() != -127 &&
            proc.getSubType() != -117 &&
            proc.getSubType() != -118 &&
            proc.getSubType() != -126 &&
            proc.getSubType() != -115 &&
            proc.getSubType() != -131 &&
            proc.getSubType() != -132 &&
            proc.getSubType() != -303)
        {
            return false;
        }

        // The parameter checks need every parameter to be scalar or of base type 258 or 260,
        // exactly one output, and every other parameter an input. For example, (in INT, in INT,
        // out INT) passes; two outputs, or none, fail.
        boolean foundOut = false;
        for (int p = 0; p < proc.getNumParameters(); ++p) {
            Parameter param = proc.getParameter(p);
            if (!isScalar(param.getDataType()) && param.getDataType().getBaseType() != 258 && param.getDataType().getBaseType() != 260) {
                return false;
            }
            int direction = param.getDirection();
            // 4 and 8 are the output directions, 1 is input
            if (direction == 4 || direction == 8) {
                if (foundOut) {
                    return false;
                }
                foundOut = true;
            }
            else {
                if (direction != 1) {
                    return false;
                }
                continue;
            }
        }
        if (!foundOut) {
            return false;
        }
        return true;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public String[] getPotentialCustomFunctions(RepositoryConnection rc) {

        RepositoryConnectionImpl repoConn = (RepositoryConnectionImpl)rc;

        ArrayList funcPaths = new ArrayList();
        RepositoryImpl repo = repoConn.getRepository();
        // Every procedure in the repository is loaded and tested, so the cost grows with the size
        // of the repository; paths come back in the order getProcedures returns them.
        int[] procIds = repo.getProcedures(repoConn.getCid());
        for (int i = 0; i < procIds.length; i++) {
            Procedure proc = (Procedure)repoConn.getResource(procIds[i]);
            if (isPotentialCustomFunction(proc)) {
                funcPaths.add(proc.getPath().toString());
            }
        }
        return (String[]) funcPaths.toArray(new String[funcPaths.size()]);
    }

    public String[] getCustomFunctions(RepositoryConnection repoConn) {
        // With nothing tracked, no repository lookups are made.
        if (this.customFunctionSet.isEmpty()) {
            return new String[0];
        }
        List<String> list = new ArrayList<String>(this.customFunctionSet.size());

        for (Integer integer : this.customFunctionSet) {
            // Ids whose resource cannot be found through this connection are skipped instead of
            // failing the call.
            Procedure proc = (Procedure)repoConn.getResource(integer.intValue());
            if (proc == null) {
                continue;
            }
            list.add(proc.getPath().toString());
        }

        // Paths are sorted as strings so callers get a stable order regardless of set iteration.
        Collections.sort(list);
        return list.toArray(new String[list.size()]);
    }

    /**
     * Repository ids whose function flag was changed by the methods below; ChangeListener applies
     * the registry side when the matching change event arrives and then removes the id.
     */
    private Set<Integer> postProcess = new HashSet<Integer>();

    public void deleteCustomFunctions(RepositoryConnection repoConn, Procedure proc) {

        // Only the flag is cleared here; the registry is updated later by ChangeListener, which
        // demotes the procedure when it sees the flag cleared.
        if (proc.isFunction()) {
            proc.setFunction(false);
            // The id is queued only when getCid() is nonzero; otherwise the flag is cleared and no
            // follow-up happens through postProcess.
            if (proc.getCid() != 0) {
                this.postProcess.add(proc.getId());
            }
        }
    }

    public void addCustomFunctionsPostProcess(RepositoryConnection repoConn, Procedure proc) {
        
        if (proc.isFunction()) {
            // already a function
            return;
        }

        // check for built-in functions
        FunctionMetaData[] array = getFunction(proc.getName());
        if (array != null) {
            if (array[0] instanceof CustomFunctionMetaData == false && array[0] instanceof NativeFunctionMetaData == false) {
                logger.log("Procedure '" + proc.getName() + "' cannot be promoted to a custom function.  It cannot overwrite a built in function");
                return;
            }
        }

        // setDirty is called here as well as setFunction, and the id is queued so the later change
        // event is applied.
        proc.setFunction(true);
        proc.setDirty();

        this.postProcess.add(proc.getId());
    }

    public void addCustomFunctions(RepositoryConnection repoConn, Procedure proc) {
        if (proc.isFunction()) return;  // already a function

        // The flag is set and the id queued before the overwrite check, so ChangeListener will
        // replace any current holder of the name.
        if (isPotentialCustomFunction(proc)) {
            proc.setFunction(true);
            this.postProcess.add(proc.getId());

            // check for overwrite
            FunctionMetaData[] array = getFunction(proc.getName());
            if (array != null && (array[0] instanceof CustomFunctionMetaData || array[0] instanceof NativeFunctionMetaData)) {
                // The procedure currently holding the name has its flag cleared here; its registry
                // entries are removed when the event for the new procedure is processed.
                Procedure old = (Procedure) repoConn.getResource(array[0].repoProcIdentifier());
                if (old != null) {
                    old.setFunction(false);
                }
            }
            return;
        }
        // Reached only for procedures that fail isPotentialCustomFunction.
        throw new IllegalArgumentException("procedure '" + proc.getPath() + "' cannot be a custom function.");
    }

    /**
     * Makes the tracked set equal to the given paths: tracked ids missing from the list are
     * removed, and listed ids not yet tracked are added. ids gathers every repository id whose
     * dependents must be rechecked; removePathSet gathers system paths that have no metadata to
     * delete.
     */
    public void setCustomFunctions(RepositoryConnection repoConn, String[] funcPaths) {

        Set<Integer> ids = new HashSet<Integer>();
        Set<Integer> newFuncSet = new HashSet<Integer>();
        Set<PathType> removePathSet = new HashSet<PathType>();

        for (int i = 0; i < funcPaths.length; i++) {
            // Paths that do not resolve to a resource are ignored rather than reported.
            Procedure proc = (Procedure) repoConn.getResource(new Path(funcPaths[i]), (short) 3);
            if (proc != null) {
                Integer id = proc.getId();
                newFuncSet.add(id);
            }
        }

        // these functions can no longer be functions
        for (Iterator<Integer> iter = this.customFunctionSet.iterator(); iter.hasNext();) {
            Integer id = iter.next();
            if (!newFuncSet.contains(id)) {
                Procedure proc = (Procedure) repoConn.getResource(id.intValue());
                if (proc != null) {
                    // Each custom function has a metadata entry under the system custom-functions
                    // container named after the procedure.
                    Path systemFunctionPath = new Path(NamespaceConstants.PATH_SYSTEM_CUSTOM_FUNCTIONS).append(proc.getName());
                    // The loop's own iterator is passed so deleteFunction can remove the id while
                    // this loop is still walking customFunctionSet.
                    deleteFunction(proc, iter);
                    proc.setFunction(false);
                    ids.add(id);
                    Metadata m = repoConn.getResource(systemFunctionPath, (short) 3);
                    if (m != null) {
                        ids.add(m.getId());
                        m.delete();
                    }else{
                        // With no metadata to delete, the path itself is kept so dependents that
                        // refer to it by path are still rechecked.
                        removePathSet.add(new PathType(systemFunctionPath, (short) 3));
                    }
                }
            }
        }

        final int[] memberIds = { 2, 3, -1976 };
        AuthorizationManager authzManager = AuthorizationManager.Provider.getInstance();

        // these procedures can now be functions
        for (Integer id : newFuncSet) {
            if (!this.customFunctionSet.contains(id)) {
                Procedure proc = (Procedure) repoConn.getResource(id.intValue());
                if (proc != null) {
                    // The flag is set only when the registry key is free; for a native function
                    // that key is its id string, so the name key is checked again below.
                    if (this.funcDefs.containsKey(getMetaNameKey(proc)) == false) {
                        proc.setFunction(true);
                    }

                    if (proc instanceof NativeFunction) {
                        if (this.funcDefs.containsKey(proc.getName().toUpperCase()) == false) {
                            proc.setFunction(true);
                        }
                        // Registration happens whether or not the flag was set above, so a native
                        // function can end up under its id key while its flag stays clear.
                        addNativeFunction((NativeFunction)proc);
                    }
                    else {
                        addCustomFunction(proc);
                    }
                    ids.add(id);

                    // add resource to system custom functions container
                    Container container = (Container) repoConn.getResource(NamespaceConstants.PATH_SYSTEM_CUSTOM_FUNCTIONS, (short) 1);
                    Metadata m = null;
                    // Existing metadata with this name is reused; otherwise new metadata is
                    // created with owner -1973 and the same two privilege grants ChangeListener
                    // uses.
                    if ((m = container.getMetadata(proc.getName(), (short) 3)) != null) {
                        ids.add(m.getId()); // add existing metadata to dependents list
                    } else {
                        m = container.createMetadata(proc.getName(), (short) 3, (short) -115);
                        m.setUserId(-1973);
                        authzManager.setExplicitPrivilege(repoConn, m.getId(), memberIds, 1);
                        authzManager.setExplicitPrivilege(repoConn, m.getId(), -1973, 3);
                        ids.add(m.getId()); // add new metadata to dependents list
                    }
                }
            }
        }

        // recompute dependencies
        for (Integer id : ids) {
            // Each id is checked on its own, so a failure is logged at debug level and the
            // remaining ids are still processed.
            try {
                ImpactApi.checkDependents(repoConn, id.intValue());
            }catch (Exception e) {
                if (logger.isDebug()) logger.debug(e);
            }
        }

        try {
            ImpactApi.checkDependentsByPathType(repoConn, removePathSet);
        }
        catch (Exception e) {
            if (logger.isDebug()) logger.debug(e);
        }
    }

    private static boolean isScalar(DataType dataType) {
        // A missing data type counts as scalar, so such parameters do not stop a procedure from
        // qualifying.
        if (dataType == null)
        {
            return true;
        }

        switch (dataType.getBaseType()) {
            case 257:
            case 259:
            case 261:
            case 262:
            case 263:
            case 264:
            case 265:
            case 266:
            case 267:
            case 268:
            case 269:
            case 271:
            case 272:
                return true;
        }
        return false;
    }

    public static FunctionEngine getInstance()
    {
        return engine;
    }

	public String[] getFunctionCatagories() {
		return FunctionConstants.ALL_CATAGORIES;
	}

    @SuppressWarnings({ "unchecked", "rawtypes" })
	public FunctionDef[] getAllFunctions() {
		// Entries holding NativeFunctionMetaData are left out entirely, so native functions never
		// appear in this listing, whichever key they sit under.
		List functionDefs = new ArrayList();
        for (Iterator itr = this.funcDefs.values().iterator(); itr.hasNext();)
        {
            FunctionMetaData[] funcMetas = (FunctionMetaData[]) itr.next();
            for (int ndx = 0; ndx < funcMetas.length; ndx++)
            {
            	if (funcMetas[ndx] instanceof NativeFunctionMetaData == false) {
            		functionDefs.add(new FunctionDefImpl(funcMetas[ndx], null));
            	}
            }
        }
        return (FunctionDef[]) functionDefs.toArray(new FunctionDef[functionDefs.size()]);
	}

    @SuppressWarnings({ "unchecked", "rawtypes" })
	public FunctionDef[] getAllFunctionsByCatagory(String catagory)
	{
        // sort the matching definitions by short description

	    FunctionDef[] allDefs = getAllFunctions();

	    // Sorting by short description means two matching functions with equal short descriptions
	    // keep only the one seen last.
	    SortedMap sortedDefMap = new TreeMap();
	    for (int ndx = 0; ndx < allDefs.length; ndx++)
	    {
	        // The category match ignores case.
	        if (allDefs[ndx].getCatagory().equalsIgnoreCase(catagory))
	        {
	            sortedDefMap.put(allDefs[ndx].getShortDescription(), allDefs[ndx]);
	        }
	    }

	    Collection resultDefs = sortedDefMap.values();
	    return (FunctionDef[]) resultDefs.toArray(new FunctionDef[resultDefs.size()]);
	}

	public FunctionDef[] getAllFunctionsByClause(String clause) {
		return null;
	}

	public Function getFunction(String fnName, DataType[] dt) throws FunctionException {
		// Overload resolution is done by the inherited find; this method only maps the resolved
		// identifier to its implementation.
		FunctionDef def = find(fnName, dt);

		Function func = (Function) this.functions.get(def.getIdentifier());

		// A definition whose identifier has no implementation, for example one removed by
		// updateFunction, ends up here as FUNCTION_NOT_FOUND.
		if (func == null) {
			if (logger.isDebug()) logger.debug("ERROR: function is not found for '" + fnName + "'");
			throw new FunctionException(FUNCTION_NOT_FOUND, new Object[] { fnName });
		}
		return func;
	}

	public FunctionMetaData[] getFunction(String fnName)
	{
		// Names are upper-cased and trimmed, so " myFn " finds the entry stored under "MYFN"; a
		// string of digits can also match a native function's id key.
		return (FunctionMetaData[]) this.funcDefs.get(fnName.toUpperCase().trim());
	}

	private void deleteCustomFunction(CustomFunctionMetaData cust)
	{
	    // Clears all three structures for a custom function, with the name key recomputed from the
	    // metadata's own name.
	    this.customFunctionSet.remove(cust.repoProcIdentifier());
	    this.functions.remove(Integer.valueOf(cust.getIdentifier()));
	    this.funcDefs.remove(cust.getName().toUpperCase());
	}

	/**
	 * Keeps native functions in step with repository edits; events and ids are parallel arrays,
	 * and event 1 is handled as an addition, 2 as an update and 4 as a removal.
	 */
	class NativeFunctionChangeListener implements RepositoryChangeListener {
	    @Override
        public void changeEvent(short[] events, int[] ids, RepositoryConnection before, RepositoryConnection after, AttributeList configAttributes)
	    {
	        List<Integer> changeList = new ArrayList<Integer>();
	        for (int i = 0; i < ids.length; i++)
	        {
                if (events[i] == 1) {
    	            NativeFunction newProc = (NativeFunction) after.getResource(ids[i]);
    	            addNativeFunction(newProc);
                    changeList.add(Integer.valueOf(newProc.getId()));
                } else if (events[i] == 2) {
    	            NativeFunction oldProc = (NativeFunction) before.getResource(ids[i]);
    	            NativeFunction newProc = (NativeFunction) after.getResource(ids[i]);
    	            // Only an update that changes the signature count or return type is queued for
    	            // dependency checks.
    	            if (updateFunction(oldProc, newProc))
    	                changeList.add(Integer.valueOf(newProc.getId()));
                } else if (events[i] == 4) {
    	            NativeFunction oldProc = (NativeFunction) before.getResource(ids[i]);
    	            deleteFunction(oldProc, null);
    	            changeList.add(Integer.valueOf(ids[i]));
    	        }
            }

            // Without any changed ids no connection is opened.
            if(changeList.isEmpty()) return;

            RepositoryConnection repoConn = null;
            try {
                repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();

                // compute dependencies of all added (created, updated) objects
                ImpactApi.checkDependentsOfIds(repoConn, changeList);

                // The connection is closed with true only after the dependency check succeeds; any
                // failure closes it with false if it is still open and logs the error.
                repoConn.close(true);
            }
            catch (Throwable e)
            {
                if (repoConn != null && repoConn.isClosed() == false) {
                    repoConn.close(false);
                }
                logger.log("Error while updating custom functions.", e);
            }
	    }
	}

	/**
	 * Applies queued promotions and demotions from postProcess, and keeps already-tracked
	 * functions in step with updates and removals. Registry changes happen in the event loop,
	 * while metadata, demotion and rebind work is collected in the lists and carried out later in
	 * one read-write connection.
	 */
	class ChangeListener implements RepositoryChangeListener {
        @Override
	    public void changeEvent(short[] events, int[] ids, RepositoryConnection before,
	            RepositoryConnection after, AttributeList configAttributes)
	    {
            List<Integer> changeList = new ArrayList<Integer>();
            Set<PathType> removePathSet = new HashSet<PathType>();
            List<String> added = new ArrayList<String>();
            List<String> removed = new ArrayList<String>();
            List<String> touch = new ArrayList<String>();
            List<Integer> demote = new ArrayList<Integer>();
            Map<String, Integer> replaced = new HashMap<String, Integer>();
	        for (int i = 0; i < ids.length; i++)
	        {
	            // Queued ids are handled only for events 1 and 2, and they take priority over the
	            // tracked-function handling below.
	            if ((events[i] == 2 || events[i] == 1)
	                    && postProcess.isEmpty() == false
	                    && postProcess.contains(ids[i])) {
	                Procedure newProc = (Procedure) after.getResource(ids[i]);
                    // The lookup uses the new name, so it finds whichever function currently holds
                    // that name.
                    FunctionMetaData[] meta = getFunction(newProc.getName());
                    if (meta == null) {
                        if (newProc.isFunction()) {
                            addCustomFunction(newProc);
                            added.add(newProc.getName());
                        }
                    } else if (meta[0] instanceof CustomFunctionMetaData) {
                        CustomFunctionMetaData cust = (CustomFunctionMetaData)meta[0];
                        // replace the registered custom function with this procedure
                        deleteCustomFunction(cust);
                        changeList.add(cust.repoProcIdentifier());
                        // The procedure is now flagged as not a function, so only its metadata is
                        // scheduled for removal; continue skips the postProcess removal at the end
                        // of this branch.
                        if (!newProc.isFunction()) {
                            removed.add(newProc.getName());
                            continue;
                        } else {
                            addCustomFunction(newProc);
                            // A different procedure held the name, so it is demoted and its system
                            // path is queued for a dependency recheck.
                            if (cust.repoProcIdentifier() != ids[i]) {
                                demote.add(cust.repoProcIdentifier());
                                // demote the original procedure and remove orphaned metadata
                                Path p = new Path(NamespaceConstants.PATH_SYSTEM_CUSTOM_FUNCTIONS).append(cust.getName());
                                removePathSet.add(new PathType(p, (short) 3));
                            }
                           if (events[i] == 2)
                               touch.add(newProc.getName());
                        }
                    } else {
                        // a built-in function already has this name
                        continue;
                    }
                    postProcess.remove(ids[i]);
                    changeList.add(Integer.valueOf(newProc.getId()));
	            } else if (events[i] != 1 && customFunctionSet.contains(ids[i])) {
	                // handle procedures that were already functions
	                Procedure oldProc = (Procedure) before.getResource(ids[i]);
	                switch(events[i]) {
		                case 2: {
		                    Procedure newProc = (Procedure) after.getResource(ids[i]);
		                    if (updateFunction(oldProc, newProc)) {
		                        changeList.add(Integer.valueOf(newProc.getId()));
		                        // With an unchanged name the metadata is touched, unless the
		                        // procedure is still flagged but no longer qualifies, in which
		                        // case it is demoted and its metadata removed.
		                        if (newProc.getName().equals(oldProc.getName())) {
		                            if (!newProc.isFunction() || isPotentialCustomFunction(newProc) || newProc instanceof NativeFunction) {
		                                touch.add(newProc.getName());// touch allows metadata to get updated.
		                            } else {
		                                // demote the function since this is not a potential custom function any more. remove older metadata
		                                removed.add(newProc.getName());
		                                demote.add(newProc.getId());
		                            }
		                        } else {
                                    removed.add(oldProc.getName());
		                            added.add(newProc.getName());
		                            if (!newProc.getName().equalsIgnoreCase(oldProc.getName()))  //case insensitive
		                                    replaced.put(oldProc.getName(), newProc.getId());
		                        }
		                    }
		                    break;
		                }
		                case 4: {
		                    deleteFunction(oldProc, null);
		                    changeList.add(Integer.valueOf(oldProc.getId()));
		                    removed.add(oldProc.getName());
		                    break;
		                }
	                } //end switch
	            }
	        }

	        // When nothing was collected, no connection is opened.
	        if(changeList.isEmpty() && touch.isEmpty() && removed.isEmpty() && added.isEmpty() && demote.isEmpty() && replaced.isEmpty()) return;

	        RepositoryConnection repoConn = null;
	        try {
	            repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();

	            // use the session of the originating change
	            repoConn.setSession(before.getSession());
	            repoConn.setBypassClusterCheck(true);

	            // adjust metadata resources in container
	            for (String name : removed) {
                    Path p = new Path(NamespaceConstants.PATH_SYSTEM_CUSTOM_FUNCTIONS).append(name);
                    Metadata m = repoConn.getResource(p, (short) 3);
	                if (m != null) {
	                    m.delete();
	                }
                    // The path is queued even when no metadata was found, so dependents that refer
                    // to it by path are still rechecked.
                    removePathSet.add(new PathType(p, (short) 3));
	            }
                for (String name : touch) {
                    Path p = new Path(NamespaceConstants.PATH_SYSTEM_CUSTOM_FUNCTIONS).append(name);
                    Resource r =  repoConn.getResource(p, (short) 3);
                    // Touching means adding the metadata id to changeList so its dependents are
                    // recomputed.
                    if (r != null)
                        changeList.add(Integer.valueOf(r.getId()));
                }
                if (!added.isEmpty()) {
                    Container c = (Container) repoConn.getResource(NamespaceConstants.PATH_SYSTEM_CUSTOM_FUNCTIONS, (short) 1);
                    final int[] memberIds = { 2, 3, -1976 };
                    AuthorizationManager authzManager = AuthorizationManager.Provider.getInstance();
                    for (String name : added) {
                        // there may be old orphaned Metadata
                        if (c.getMetadata(name, (short) 3) != null)
                            continue;
                        Metadata m = c.createMetadata(name, (short) 3, (short) -115);
                        m.setUserId(-1973);
                        authzManager.setExplicitPrivilege(repoConn, m.getId(), memberIds, 1);
                        authzManager.setExplicitPrivilege(repoConn, m.getId(), -1973, 3);
                        changeList.add(Integer.valueOf(m.getId()));
                    }
                }
                // demote procedures that are no longer custom functions
                for (Integer id : demote) {
                    // The id is looked up as Metadata and then cast to Procedure before its flag
                    // is cleared; an id that no longer resolves is skipped.
                    Metadata m = repoConn.getResource(id.intValue());
                    if (m != null)
                        ((Procedure) m).setFunction(false);
                }
                if (!replaced.isEmpty()) {
                    // The map is not cleared between entries, so each RebindApi.convert call
                    // receives every old-to-new pair collected so far.
                    Map<ResourceRef, ResourceRef> map = new HashMap<ResourceRef, ResourceRef>();
                    for (Map.Entry<String, Integer> entry: replaced.entrySet()) {
                        Metadata m = repoConn.getResource(entry.getValue().intValue());
                        // Dependents of the renamed procedure are rebound from the old system path
                        // reference to the one under its new name.
                        Set<Dependent> deps = new HashSet<Dependent>(repoConn.getDependents(m));
                        ResourceRef oldMdr = new ResourceRef((short) 3,new Path(NamespaceConstants.PATH_SYSTEM_CUSTOM_FUNCTIONS).append(entry.getKey()),null);
                        ResourceRef newMdr = new ResourceRef((short) 3,new Path(NamespaceConstants.PATH_SYSTEM_CUSTOM_FUNCTIONS).append(m.getName()),null);
                        map.put(oldMdr,newMdr);
                        RebindApi.convert(repoConn,  map, deps, m);
                    }
                }
	            // compute dependencies of all added (created, updated) objects
                ImpactApi.checkDependentsOfIds(repoConn, changeList);
                ImpactApi.checkDependentsByPathType(repoConn, removePathSet);
	            // The connection is closed with true only when every step succeeded; otherwise the
	            // catch closes it with false and logs the error.
	            repoConn.close(true);
	        }
	        catch (Throwable e)
	        {
	            if (repoConn != null && repoConn.isClosed() == false) {
	                repoConn.close(false);
	            }
                logger.log("Error while updating custom functions.", e);
	        }
	    }
	}
}
