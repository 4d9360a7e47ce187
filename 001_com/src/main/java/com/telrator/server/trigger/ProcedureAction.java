package com.telrator.server.trigger;

import com.telrator.common.api.ApiResources;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Trigger action to run a procedure.
 */
public class ProcedureAction extends AbstractTriggerAction {
    /**
     * Task-prefixed logger carries execution failures; the plain logger records validation
     * exceptions that have no message and parameter rebind failures.
     */
    static Logger logger = Logger.getLogger(ProcedureAction.class.getName());
    static Logger taskLogger = Logger.getLogger("task." + ProcedureAction.class.getName());

    /**
     * Creates a new ProcedureAction.
     */
    public ProcedureAction() {
        super();
        name = "PROCEDURE";
        displayName = ApiResources.getBundleMessage(6012);
        annotation = ApiResources.getBundleMessage(6112);
    }

    /**
     * { "PATH", "PARAMETERS", "EXHAUST_CURSORS" }
     * 
     * @return the property definitions
     * @see com.telrator.server.trigger.TriggerAction#getPropertyDefs()
     */
    public DsPropertyDef[] getPropertyDefs() {
        DsPropertyDef[] dpd = new DsPropertyDef[3];
        dpd[0] = new DsPropertyDef("PATH",
                ApiResources.getBundleMessage(6202), true,
                11, (byte) 0);
        dpd[1] = new DsPropertyDef("PARAMETERS",
                ApiResources.getBundleMessage(6204), true,
                12, (byte) 0);
        dpd[2] = new DsPropertyDef("EXHAUST_CURSORS",
                ApiResources.getBundleMessage(6218), true,
                9, (byte) 0);
        return dpd;
    }

    /**
     * Make sure the path exists, is a procedure and has sufficient impact level, and validate the input parameters to
     * the procedure
     * 
     * @param repoConn The repository connection
     * @param definition The property definition values
     * @return null if valid, otherwise an error string
     * @see com.telrator.server.trigger.TriggerAction#validate(com.telrator.server.repository.RepositoryConnection,
     * java.util.Map)
     */
    public String validate(RepositoryConnection repoConn, Map definition) {
        // Every failure, including a malformed path, a non-procedure resource or unparsable
        // parameters, becomes the returned error string.
        try {
            String pathString = (String) definition.get("PATH");
            Path p = ConvertApi.convertPathString(pathString);
            Resource r = repoConn.getResource(p, (short) 3, 4);
            if (r == null) {
                return ApiResources.getBundleMessage(9901012, p);
            }
            if (r.getImpactLevel() != 0) {
                return r.getImpactMessage();
            }

            String parameters = (String) definition.get("PARAMETERS");
            RecordDataType rdt = ((Procedure) r).getSignatureDataType().getInputType();
            // The parsed values are discarded; the call only checks that PARAMETERS parses against
            // the input signature.
            ExecuteApi.populateValues(rdt, parameters);
        } catch (Exception ex) {
            // A null message would read as "valid", so the class name is returned instead and the
            // exception is logged.
            if (ex.getMessage() == null) {
                logger.log(ex);
                return ex.getClass().getName();
            }
            return ex.getMessage();
        }
        return null;
    }

    /**
     * Registers the path of the procedure and any dependencies it may use from parameters
     * 
     * @param repoConn The repository connection
     * @param definition The property definition values
     * @return the Dependency list, or null if none
     * @see com.telrator.server.trigger.TriggerAction#getDependencies(com.telrator.server.repository.RepositoryConnection
     * , java.util.Map)
     */
    public List getDependencies(RepositoryConnection repoConn, Map definition) {
        try {
            String pathString = (String) definition.get("PATH");
            Path p = ConvertApi.convertPathString(pathString);
            // The procedure path is added before the lookup, so it is registered as a dependency
            // even when the procedure does not exist yet.
            List<Dependency> deps = new ArrayList<Dependency>(2);
            deps.add(new Dependency((short) 3, p));
            Resource r = repoConn.getResource(p, (short) 3, 4);
            if (r != null) {
                RecordDataType rdt = ((Procedure) r).getSignatureDataType().getInputType();
                // Only a resolvable procedure can report dependencies found in its parameter
                // string.
                reportParameterDependencies(repoConn, rdt, (String) definition.get("PARAMETERS"), deps);
            }
            return deps;
        } catch (Exception ex) {
            // Any failure, even after the path was added, yields null rather than a partial list.
            return null;
        }
    }

    /**
     * Rebinds the path and any parameters
     * 
     * @param repoConn The repository connection
     * @param definition The property definition values
     * @param mdrMap The map of mdr values
     * @return a rebinded definition map, or null if no rebinding applies
     * @see com.telrator.server.trigger.TriggerAction#rebind(com.telrator.server.repository.RepositoryConnection,
     * java.util.Map, java.util.Map)
     */
    public Map rebind(RepositoryConnection repoConn, Map definition, Map mdrMap) {
        // Stays null until something actually changes, so callers get null when no rebinding
        // applies; a copy is made so the caller's definition is never modified.
        Map m = null;

        String pathString = (String) definition.get("PATH");
        if (pathString != null) {
            String newPathString = rebindPath((short) 3, pathString, mdrMap);
            if (newPathString != null) {
                if (m == null) {
                    m = new HashMap(definition);
                }
                m.put("PATH", newPathString);
            }
        }

        String params = (String) definition.get("PARAMETERS");
        if (params != null) {
            try {
                // The procedure is looked up at the original path, not the rebound one, so its
                // signature is the one the stored parameters were written against.
                Path p = ConvertApi.convertPathString(pathString);
                Resource r = repoConn.getResource(p, (short) 3, 4);
                RecordDataType rdt = ((Procedure) r).getSignatureDataType().getInputType();

                params = rebindParameterDependencies(repoConn, rdt, params, mdrMap);
                if (params != null) {
                    if (m == null) {
                        m = new HashMap(definition);
                    }
                    m.put("PARAMETERS", params);
                }
            } catch (Exception ex) {
                logger.log("Unable to rebind parameters of procedure '" + pathString + "'", ex);
            }
        }
        return m;
    }


    /**
     * Executes the procedure. Also exhausts any cursors
     * 
     * @param tcontext The transaction context
     * @param definition The property definition values
     * @param event The event
     * @throws Exception if the procedure fails
     * @see com.telrator.server.trigger.TriggerAction#performAction(com.telrator.server.request.TransactionContext,
     * java.util.Map, com.telrator.server.trigger.TriggerEvent)
     */
    public void performAction(TransactionContext tcontext, Map definition, TriggerEvent event)
            throws Exception {
        String pathString = (String) definition.get("PATH");
        String parameters = (String) definition.get("PARAMETERS");
        Boolean exhaustCursors = (Boolean) definition.get("EXHAUST_CURSORS");
        // Blank or whitespace-only parameters are treated the same as no parameters.
        if ((parameters != null) && (parameters.trim().length() == 0)) {
            parameters = null;
        }
        ProcedureRequest req = null;
        try {
            Path path = new Path(pathString);
            req = RequestManager.Provider.getInstance().createProcedureRequestWithThrottle(
                    tcontext, path);

            req.invoke(req.convertStringToParamValues(parameters));

            // A missing EXHAUST_CURSORS value counts as false.
            if (exhaustCursors != null && exhaustCursors.booleanValue()) {
                Value[] outs = req.getOutputValues();
                for (Value tableValue : outs) {
                    // Outputs are drained only when the base type is 4097, or when it is 4098 with
                    // subtype 4225 or 4229; all other outputs are left unread.
                    if (tableValue.getBaseType() == 4097 ||
                            (tableValue.getBaseType() == 4098 &&
                            (tableValue.getBaseType() != 4098 || tableValue.getSubType() == 4225 || tableValue
                                    .getSubType() == 4229))) {
                        TableCursor tableCursor = tableValue.getTableCursor();
                        Value[] array = tableCursor.createValueArray();

                        // Reading every row until next() returns false is the whole point; rows
                        // are not kept.
                        while (tableCursor.next(array)) {
                            // drain the cursor
                        }
                    }
                }
            }

            // Close code 6 is used only after a full successful run; every other exit is handled
            // by the finally block with code 7.
            req.close(Request.REQUEST_STATUS_SUCCESS);
        } catch (Exception ex) {
            // A failure during request creation (req still null) is logged too; the exception is
            // always rethrown so the trigger sees the failure.
            if (req == null || !req.isClosed()) {
                taskLogger.log("Error executing procedure '" + pathString + "' due to trigger", ex);
            }
            throw ex;
        } finally {
            if (req != null && !req.isClosed()) {
                req.close(Request.REQUEST_STATUS_FAILED);
            }
        }
    }

}
