package com.telrator.server.trigger;

import com.telrator.common.api.ApiResources;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.server.api.core.StatisticsApi;
import com.telrator.server.qe.stats.StatisticsManager;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Trigger action to run statistics.
 */
public class StatisticsAction extends AbstractTriggerAction {
    static Logger logger = Logger.getLogger(StatisticsAction.class.getName());
    static Logger taskLogger = Logger.getLogger("task." + StatisticsAction.class.getName());

    /**
     * Creates a new StatisticsAction.
     */
    public StatisticsAction() {
        super();
        name = "STATISTICS";
        displayName = ApiResources.getBundleMessage(6014);
        annotation = ApiResources.getBundleMessage(6114);
    }

    /**
     * { "PATH" }
     * 
     * @return the property definitions
     * @see com.telrator.server.trigger.TriggerAction#getPropertyDefs()
     */
    public DsPropertyDef[] getPropertyDefs() {
        DsPropertyDef[] dpd = new DsPropertyDef[1];
        dpd[0] = new DsPropertyDef("PATH",
                ApiResources.getBundleMessage(6201), true,
                13, (byte) 0);
        return dpd;
    }

    /**
     * Does a dry run to ensure the path is valid, has sufficient impact level and has statistics configured.
     * 
     * @param repoConn The repository connection
     * @param definition The property definition values
     * @return null if valid, otherwise an error string
     * @see com.telrator.server.trigger.TriggerAction#validate(com.telrator.server.repository.RepositoryConnection,
     * java.util.Map)
     */
    public String validate(RepositoryConnection repoConn, Map definition) {
        try {
            // Any exception is returned as its message; a null message becomes the class name so
            // the result is never mistaken for success.
            return sendStatistics(repoConn, definition, true);
        } catch (Exception ex) {
            if (ex.getMessage() == null) {
                logger.log(ex);
                return ex.getClass().getName();
            }
            return ex.getMessage();
        }
    }

    /**
     * Registers dependency on the data source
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
            List deps = new ArrayList(1);
            // Only the data source path is a dependency.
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
        String pathString = (String) definition.get("PATH");
        if (pathString != null) {
            // Statistics carry only a path, so a rebind either replaces PATH in a copy of the
            // definition or returns null.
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
     * Calls statistics on the data source
     * 
     * @param tcontext The transaction context
     * @param definition The property definition values
     * @param event The event
     * @throws Exception if the statistics gathering fails
     * @see com.telrator.server.trigger.TriggerAction#performAction(com.telrator.server.request.TransactionContext,
     * java.util.Map, com.telrator.server.trigger.TriggerEvent)
     */
    public void performAction(TransactionContext tcontext, Map definition, TriggerEvent event)
            throws Exception {
        try {
            sendStatistics(tcontext.getRepositoryConnection(), definition, false);
        } catch (Exception ex) {
            taskLogger.log("Exception on Statistics trigger action", ex);
            throw ex;
        }
    }

    /**
     * Performs statistic gathering
     * 
     * @param repoConn The repository connection
     * @param definition The property definition values
     * @param skipActualSend The boolean to skip actual send
     * @return null if valid, otherwise an error string
     */
    private String sendStatistics(RepositoryConnection repoConn, Map definition, boolean skipActualSend) {
        // Checks run in a fixed order: existence, impact level, statistics configured, then
        // pass-through; the first failure's message is returned.
        String pathString = (String) definition.get("PATH");
        Path p = ConvertApi.convertPathString(pathString);
        Resource r = repoConn.getResource(p, (short) 8, 2);
        if (r == null) {
            return ApiResources.getBundleMessage(9901012, p);
        }
        if (r.getImpactLevel() != 0) {
            return r.getImpactMessage();
        }
        boolean isStatsOn = StatisticsApi.isDataSourceStatsConfigured(r);
        if (!isStatsOn) {
            return ApiResources.getBundleMessage(9901198, p);
        }
        Object isPassThrough = r.getAttribute("isPassThrough");
        if ((isPassThrough != null) &&
                (((isPassThrough instanceof Boolean) && ((Boolean) isPassThrough).booleanValue()) || (isPassThrough instanceof String) &&
                        "true".equals(isPassThrough))) {
            return ApiResources.getBundleMessage(9901122);
        }

        if (!skipActualSend) {
            // Gathering runs only at execution time; any exception it throws reaches
            // performAction, which logs and rethrows it.
            StatisticsManager.gather(r, false);
        }
        return null;
    }
}
