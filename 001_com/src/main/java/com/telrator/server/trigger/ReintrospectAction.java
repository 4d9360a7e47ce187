/*
 * Reintrospects a data source when a trigger fires and can mail the report through the procedure
 * at /lib/util/SendEMail. Both validate and performAction go through sendReintrospect. Validate
 * passes skipActualSend as true: the addresses are parsed, the resource is checked and, if any
 * recipient is set, the mail configuration is tested, all without running anything. PerformAction
 * passes false, which schedules the reintrospection, builds the mail, sends it and may roll the
 * transaction back. getDependencies and rebind deal with PATH alone, registering it with kind
 * (short) 8 and rewriting it through rebindPath.
 */
package com.telrator.server.trigger;

import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesResult;
import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesTask;
import com.telrator.cdms.datasource.introspect.task.IntrospectionHandlerManager;
import com.telrator.common.EmailUtil;
import com.telrator.common.StackTraceUtil;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.repository.Dependency;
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
 * Trigger action to run reintrospect.
 */
public class ReintrospectAction extends AbstractTriggerAction {
    /**
     * The plain logger records exceptions that have no message and rollback failures; the
     * task-prefixed logger records failures raised from performAction.
     */
    static Logger logger = Logger.getLogger(ReintrospectAction.class.getName());
    static Logger taskLogger = Logger.getLogger("task." + ReintrospectAction.class.getName());

    /**
     * Creates a new ReintrospectAction.
     */
    public ReintrospectAction() {
        super();
        name = "REINTROSPECT";
        displayName = ApiResources.getBundleMessage(6013);
        annotation = ApiResources.getBundleMessage(6113);
    }

    /**
     * { "PATH", "TO", "CC", "BCC", "REPLYTO", "SUBJECT", "CONTENT", "NO_COMMIT", "SKIP_IF_NO_RESULTS" }
     * 
     * @return the property definitions
     * @see com.telrator.server.trigger.TriggerAction#getPropertyDefs()
     */
    public DsPropertyDef[] getPropertyDefs() {
        // The nine definitions name the keys that sendReintrospect reads from the definition map;
        // the third constructor argument is true only for PATH, NO_COMMIT and SKIP_IF_NO_RESULTS.
        DsPropertyDef[] dpd = new DsPropertyDef[9];
        dpd[0] = new DsPropertyDef("PATH",
                ApiResources.getBundleMessage(6201), true,
                13, (byte) 0);
        dpd[1] = new DsPropertyDef("TO",
                ApiResources.getBundleMessage(6205), false,
                1, (byte) 0);
        dpd[2] = new DsPropertyDef("CC",
                ApiResources.getBundleMessage(6206), false,
                1, (byte) 0);
        dpd[3] = new DsPropertyDef("BCC",
                ApiResources.getBundleMessage(6207), false,
                1, (byte) 0);
        dpd[4] = new DsPropertyDef("REPLYTO",
                ApiResources.getBundleMessage(6208), false,
                1, (byte) 0);
        dpd[5] = new DsPropertyDef("SUBJECT",
                ApiResources.getBundleMessage(6209), false,
                1, (byte) 0);
        dpd[6] = new DsPropertyDef("CONTENT",
                ApiResources.getBundleMessage(6210), false,
                15, (byte) 0);
        dpd[7] = new DsPropertyDef("NO_COMMIT",
                ApiResources.getBundleMessage(6213), true,
                9, (byte) 0);
        dpd[8] = new DsPropertyDef("SKIP_IF_NO_RESULTS",
                ApiResources.getBundleMessage(6214),
                true, 9, (byte) 0);
        return dpd;
    }

    /**
     * Checks the email addresses, the path and its impact level without running the introspection
     * 
     * @param repoConn The repository connection
     * @param definition The property definition values
     * @return null if valid, otherwise an error string
     * @see com.telrator.server.trigger.TriggerAction#validate(com.telrator.server.repository.RepositoryConnection
     * , java.util.Map)
     */
    public String validate(RepositoryConnection repoConn, Map definition) {
        try {
            // Passing a null context is allowed because with skipActualSend true the method never
            // reaches code that uses it; any exception, such as a malformed address list, becomes
            // the error string, and one without a message is logged and reported by its class
            // name.
            return sendReintrospect(null, repoConn, definition, true);
        } catch (Exception ex) {
            if (ex.getMessage() == null) {
                logger.log(ex);
                return ex.getClass().getName();
            }
            return ex.getMessage();
        }
    }

    /**
     * Registers the data source 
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
            // The list holds exactly one dependency; if converting the path throws, null is
            // returned instead of a partial list.
            List deps = new ArrayList(1);
            deps.add(new Dependency((short) 8, p));
            return deps;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Rebinds the data source
     * 
     * @param repoConn The repository connection
     * @param definition The property definition values
     * @param mdrMap The map of mdr values
     * @return a rebinded definition map, or null if no rebinding applies
     * @see com.telrator.server.trigger.TriggerAction#rebind(com.telrator.server.repository.RepositoryConnection,
     * java.util.Map, java.util.Map)
     */
    public Map rebind(RepositoryConnection repoConn, Map definition, Map mdrMap) {
        // A copy of the definition is returned only when rebindPath yields a new string, so the
        // caller's map is never modified and null means nothing changed.
        String pathString = (String) definition.get("PATH");
        if (pathString != null) {
            String newPathString = rebindPath((short) 8, pathString, mdrMap);
            if (newPathString != null) {
                Map m = new HashMap(definition);
                m.put("PATH", newPathString);
                return m;
            }
        }
        return null;
    }

    /**
     * Runs the reintrospection and mails the results to the given addresses
     * 
     * @param tcontext The transaction context
     * @param definition The property definition values
     * @param event The event
     * @throws Exception if the action fails
     * @see com.telrator.server.trigger.TriggerAction#performAction(com.telrator.server.request.TransactionContext,
     * java.util.Map, com.telrator.server.trigger.TriggerEvent)
     */
    public void performAction(TransactionContext tcontext, Map definition, TriggerEvent event)
            throws Exception {
        try {
            // The context's own repository connection is used for the lookup; only exceptions are
            // logged with the task logger, and they are rethrown to the caller.
            sendReintrospect(tcontext, tcontext.getRepositoryConnection(), definition, false);
        } catch (Exception ex) {
            taskLogger.log("Exception on Reintrospect trigger action", ex);
            throw ex;
        }
    }


    /**
     * Actually executes reintrospect and sends the mail. Returns an error string if invalid
     * 
     * @param tcontext The transaction context
     * @param repoConn The repository connection
     * @param definition The property definition values
     * @param skipActualSend a boolean to skip executing and send the email
     * @return null if valid, otherwise an error string
     */
    @SuppressWarnings("deprecation")
    private String sendReintrospect(TransactionContext tcontext, RepositoryConnection repoConn, Map definition,
            boolean skipActualSend) {
        // Blank recipient fields are turned into null so that the later checks treat them as
        // absent; in validate mode each field is parsed, so a malformed list throws and becomes
        // validate's error string.
        String toString = (String) definition.get("TO");
        if (toString != null && toString.trim().length() == 0) {
            toString = null;
        }
        if (skipActualSend) {
            EmailUtil.parseDelimitedAddresses(toString);
        }
        String ccString = (String) definition.get("CC");
        if (ccString != null && ccString.trim().length() == 0) {
            ccString = null;
        }
        if (skipActualSend) {
            EmailUtil.parseDelimitedAddresses(ccString);
        }
        String bccString = (String) definition.get("BCC");
        if (bccString != null && bccString.trim().length() == 0) {
            bccString = null;
        }
        if (skipActualSend) {
            EmailUtil.parseDelimitedAddresses(bccString);
        }
        String replyToString = (String) definition.get("REPLYTO");
        if (replyToString != null && replyToString.trim().length() == 0) {
            replyToString = null;
        }
        if (skipActualSend) {
            EmailUtil.parseDelimitedAddresses(replyToString);
        }
        // The subject defaults to empty; content that is present gains a trailing newline, so "Hi"
        // becomes "Hi\nData Source: ..." once the report lines are appended below.
        String subject = (String) definition.get("SUBJECT");
        if (subject == null) {
            subject = "";
        }
        String content = (String) definition.get("CONTENT");
        if (content == null) {
            content = "";
        } else {
            content = content + "\n";
        }

        String pathString = (String) definition.get("PATH");
        Path dsPath = ConvertApi.convertPathString(pathString);
        // Absent flags default to false, which means commit the changes and send the mail even
        // when nothing changed.
        Boolean noCommit = (Boolean) definition.get("NO_COMMIT");
        if (noCommit == null) {
            noCommit = Boolean.FALSE;
        }
        Boolean skipIfNoChange = (Boolean) definition.get("SKIP_IF_NO_RESULTS");
        if (skipIfNoChange == null) {
            skipIfNoChange = Boolean.FALSE;
        }

        // These resource checks run in both modes, so validate reports a missing data source,
        // using the not-found message with the path, or the resource's own impact message.
        Resource r = repoConn.getResource(dsPath, (short) 8, 2);
        if (r == null) {
            return ApiResources.getBundleMessage(9901012, dsPath);
        }
        if (r.getImpactLevel() != 0) {
            return r.getImpactMessage();
        }
        // The pass-through attribute may be stored as a Boolean or as the string "true"; either
        // form rejects the action.
        Object isPassThrough = r.getAttribute("isPassThrough");
        if ((isPassThrough != null) &&
                (((isPassThrough instanceof Boolean) && ((Boolean) isPassThrough).booleanValue()) || (isPassThrough instanceof String) &&
                        "true".equals(isPassThrough))) {
            return ApiResources.getBundleMessage(9901122);
        }

        if (!skipActualSend) {
            // These defaults stay in place when no result or status comes back: the report reads
            // "Nothing introspected", hasChanges remains false, and nothing is rolled back unless
            // noCommit is set.
            String result = "Nothing introspected";
            boolean hasChanges = false;
            boolean doRollback = false;
            try {
                // The task is scheduled, and then both the task object and its result are fetched
                // with the same id; hasChanges is taken from the task only when a status report
                // exists.
                long taskId = DataSourceApi.scheduleReintrospectResourcesTask(
                        tcontext, dsPath, false, true, false, null);
                IntrospectResourcesTask task = IntrospectionHandlerManager.getTask(taskId, IntrospectResourcesTask.class);
                IntrospectResourcesResult introResult = DataSourceApi.introspectResourcesResult(taskId, true, null);
                if (introResult != null && introResult.getStatus() != null) {
                    result = introResult.getStatus().getFullReport(false);
                    hasChanges = task.isDataSourceChanged();
                }
                // Rollback is only flagged here and is carried out in the finally block after the
                // mail is sent, so the report still describes the uncommitted changes.
                if (noCommit) {
                    doRollback = true;
                }
            } catch (Exception ex) {
                // On any failure the stack trace becomes the report, hasChanges is forced true so
                // SKIP_IF_NO_RESULTS cannot suppress the mail, and the work is rolled back.
                result = StackTraceUtil.getExceptionStackTrace(ex);
                hasChanges = true;
                doRollback = true;
            }

            ProcedureRequest req = null;
            try {
                // Returning here still runs the finally block, so a NO_COMMIT rollback happens
                // even when no mail is sent.
                if (skipIfNoChange && !hasChanges) {
                    return null;
                }
                // Mail is sent only when TO, CC or BCC is set; a REPLYTO address alone sends
                // nothing.
                if ((toString != null) || (ccString != null) || (bccString != null)) {
                    content += "Data Source: " + dsPath + "\n";
                    content += result;
                    // The saved-changes note is added only when something changed and no rollback
                    // follows.
                    if (!doRollback && hasChanges) {
                        content += "\nThese changes have been saved in the repository.";
                    }

                    Path path = new Path("/lib/util/SendEMail");
                    req = RequestManager.Provider.getInstance().createProcedureRequest(
                            tcontext, path);
                    // Parameters are filled by position in the procedure's input type: 1 reply-to,
                    // 2 to, 3 cc, 4 bcc, 5 subject, 6 content type, 7 body; index 0 keeps its
                    // default.
                    RecordDataType rdt = req.getProcedure().getSignatureDataType().getInputType();
                    Value[] params = rdt.createValueArray();
                    params[1].setString(replyToString);
                    params[2].setString(toString);
                    params[3].setString(ccString);
                    params[4].setString(bccString);
                    params[5].setString(subject);
                    params[6].setString("TEXT_PLAIN");
                    params[7].setString(content);
                    req.invoke(params);
                    // If invoke throws, this line is skipped, and the finally block closes the
                    // request with the failed status.
                    req.close(Request.REQUEST_STATUS_SUCCESS);
                }
                return null;
            } finally {
                if (req != null && !req.isClosed()) {
                    req.close(Request.REQUEST_STATUS_FAILED);
                }
                // Rollback is attempted only if the context is not already finished, and a
                // rollback failure is logged and swallowed so that it does not replace the
                // method's outcome.
                if (doRollback && !tcontext.isFinished()) {
                    try {
                        tcontext.rollback();
                    } catch (Exception ex2) {
                        logger.log(ex2);
                    }
                }
            }
        } else {
            // In validate mode the mail configuration is tested only when a recipient is set, so a
            // trigger that sends no mail does not need working email settings.
            if ((toString != null) || (ccString != null) || (bccString != null)) {
                TriggerManager tmgr = TriggerManager.Provider.getInstance();
                tmgr.testEMailConfig();
            }
            return null;
        }
    }
}
