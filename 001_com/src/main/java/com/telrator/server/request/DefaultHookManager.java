/*
 * Coordinates "hook" procedures that can be wrapped around SQL and procedure requests. It is a
 * singleton whose static list holds hook procedure ids in hook order; a request's hookIndex
 * selects an entry from that list. init() loads the list from the repository, setHooks replaces
 * it, and a repository change listener removes hooks whose procedures change. The request
 * factories wrap the normal request together with a request for the chosen hook. If the hook
 * cannot be loaded, they fall back to the plain request and may switch hooks off through
 * configuration.
 */
package com.telrator.server.request;

import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeList;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.internal.RepositoryConnectionImpl;
import com.telrator.server.repository.internal.RepositoryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class DefaultHookManager
implements HookManager {
    /**
     * Logged under the HookManager interface name, so messages from this class share that logger.
     */
    private static Logger logger = Logger.getLogger(HookManager.class.getName());
    private static DefaultHookManager instance;
    /**
     * Hook procedure ids in hook order, and shared by every method here. It is null until init()
     * assigns it, so init() must run before any other method reads it. setHooks stores each
     * procedure's hook position counting from 1 in this list's order.
     */
    private static ArrayList<Integer> hookList;

    static {
        // The instance is created before the listener is registered, because the listener calls
        // deleteHook through it.
        instance = new DefaultHookManager();
        Repository repo = RepositoryManager.Provider.getInstance().getRepository();
        RepositoryChangeListener listener = new RepositoryChangeListener(){

            public void changeEvent(short[] typeArray, int[] idArray, RepositoryConnection originalConnection, RepositoryConnection revisedConnection, AttributeList changeList) {
                // If there are no hooks, there is nothing to remove, so the event is ignored.
                if (hookList.isEmpty()) {
                    return;
                }
                // Sorts the caller's array in place, because Arrays.binarySearch needs sorted
                // input; a negative result means the id is absent.
                Arrays.sort(idArray);
                boolean match = false;
                Iterator iterator = hookList.iterator();
                while (iterator.hasNext()) {
                    Integer i = (Integer)iterator.next();
                    if (Arrays.binarySearch(idArray, i) <= -1) continue;
                    match = true;
                    break;
                }
                if (!match) {
                    return;
                }
                // Once any changed id is a hook, every changed id goes through deleteHook;
                // deleteHook leaves the list unchanged for ids that are not in it.
                for (int i = 0; i < idArray.length; ++i) {
                    DefaultHookManager.instance.deleteHook(idArray[i]);
                }
            }
        };
        repo.registerChangeListener(listener, (short)3, (short)32100, 4, "HookManager");
    }

    public static DefaultHookManager getInstance() {
        return instance;
    }

    /**
     * Replaces the list with the hook ids fetched for the repository's current cid, keeping the
     * order in which fetchHooks returns them.
     */
    public static void init() {
        RepositoryImpl repo = (RepositoryImpl)(RepositoryManager.Provider.getInstance()).getRepository();
        int[] hooks = repo.fetchHooks(repo.getCurrentCid());
        hookList = new ArrayList();
        for (int i = 0; i < hooks.length; ++i) {
            if (logger.isDebug()) {
                logger.debug("Load hook '" + hooks[i] + "'");
            }
            hookList.add(new Integer(hooks[i]));
        }
    }

    /**
     * Lists the paths of procedures that could serve as hooks, judged only by their parameter
     * signature, whether or not they are configured as hooks.
     */
    public String[] getPotentialHooks(RepositoryConnection rc) {
        RepositoryConnectionImpl repoConn = (RepositoryConnectionImpl)rc;
        try {
            // A connection is opened only when the caller passed none, and the finally block
            // closes only that one; a caller's connection stays open.
            if (repoConn == null) {
                repoConn = (RepositoryConnectionImpl)(RepositoryManager.Provider.getInstance()).getReadOnlyConnection();
            }
            ArrayList<String> hookPaths = new ArrayList<String>();
            RepositoryImpl repo = repoConn.getRepository();
            int[] procIds = repo.getProcedures(repoConn.getCid(), -114);
            for (int i = 0; i < procIds.length; ++i) {
                Procedure proc = (Procedure)repoConn.getResource(procIds[i]);
                // Because && binds tighter than ||, the fourth test reads "neither OTHER nor
                // 4097". A procedure is kept only if it has exactly 4 parameters typed INTEGER,
                // VARCHAR, OTHER, then OTHER or 4097.
                if (proc.getNumParameters() != 4 || proc.getParameter(0).getDataType().getBaseType() != JdbcDataTypes.INTEGER.getBaseType() || proc.getParameter(1).getDataType().getBaseType() != JdbcDataTypes.VARCHAR.getBaseType() || proc.getParameter(2).getDataType().getBaseType() != JdbcDataTypes.OTHER.getBaseType() || proc.getParameter(3).getDataType().getBaseType() != JdbcDataTypes.OTHER.getBaseType() && proc.getParameter(3).getDataType().getBaseType() != 4097) continue;
                hookPaths.add(proc.getPath().toString());
            }
            return hookPaths.toArray(new String[hookPaths.size()]);
        }
        finally {
            if (rc == null && repoConn != null) {
                repoConn.close(true);
            }
        }
    }

    /**
     * Returns the configured hooks' paths in hook order, read through the given or a temporary
     * read-only connection.
     */
    public String[] getHooks(RepositoryConnection rc) {
        RepositoryConnection repoConn = rc;
        try {
            if (repoConn == null) {
                repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
            }
            ArrayList<String> hookPaths = new ArrayList<String>();
            for (int i = 0; i < hookList.size(); ++i) {
                int metaId = hookList.get(i).intValue();
                Procedure proc = (Procedure)repoConn.getResource(metaId);
                // Ids whose procedure no longer resolves are left out, so the result can be
                // shorter than the hook list.
                if (proc == null) continue;
                hookPaths.add(proc.getPath().toString());
            }
            return hookPaths.toArray(new String[hookPaths.size()]);
        }
        finally {
            if (rc == null && repoConn != null) {
                repoConn.close(true);
            }
        }
    }

    /**
     * Replaces the hook set with the given paths in order. It first clears the position of every
     * current hook, then numbers the new ones from 1.
     */
    public void setHooks(RepositoryConnection rc, String[] hookPaths) {
        RepositoryConnection repoConn = rc;
        try {
            HashSet<String> dupCheck;
            if (repoConn == null) {
                repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
            }
            for (int i = 0; i < hookList.size(); ++i) {
                Integer id = hookList.get(i);
                Procedure proc = (Procedure)repoConn.getResource(id.intValue());
                if (proc != null) {
                    // Position 0 marks a procedure that is no longer a hook; ids with no procedure
                    // are only logged.
                    proc.setHookPosition((short)0);
                    continue;
                }
                logger.log("Missing hook: " + id);
            }
            hookList.clear();
            dupCheck = new HashSet<String>();
            int hookPosition = 1;
            for (int i = 0; i < hookPaths.length; ++i) {
                // Duplicates are detected by exact string, and only the first occurrence counts.
                if (dupCheck.contains(hookPaths[i])) continue;
                dupCheck.add(hookPaths[i]);
                Procedure proc = (Procedure)repoConn.getResource(new Path(hookPaths[i]), (short)3);
                if (proc != null) {
                    hookList.add(new Integer(proc.getId()));
                    // Positions count only resolved paths. For example, ["/a", "/b", "/a", "/x"]
                    // with "/x" unresolved gives /a position 1 and /b position 2, and hookList
                    // becomes [id(/a), id(/b)].
                    proc.setHookPosition((short)hookPosition++);
                    continue;
                }
                logger.log("Invalid hook path: " + hookPaths[i]);
            }
        }
        finally {
            if (rc == null && repoConn != null) {
                repoConn.close(true);
            }
        }
    }

    /**
     * Removes one id from the hook list and renumbers the hooks after it, using its own read-write
     * connection, which is always closed.
     */
    private void deleteHook(int procId) {
        RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
        repoConn.setBypassClusterCheck(true);
        try {
            int removeIndex = -1;
            // hookPos tracks the 1-based position of the current entry. For hooks [10, 20, 30],
            // deleting 20 leaves hookPos at 2 after 10, records index 1 for 20, then sets 30 to
            // position 2, and only then removes index 1.
            int hookPos = 1;
            for (int i = 0; i < hookList.size(); ++i) {
                Integer id = hookList.get(i);
                Procedure elem = (Procedure)repoConn.getResource(id.intValue());
                if (removeIndex != -1) {
                    // After the removed entry, a hook with no procedure is skipped without using
                    // up a position.
                    if (elem == null) continue;
                    elem.setHookPosition((short)hookPos++);
                    continue;
                }
                if (id == procId) {
                    removeIndex = i;
                    continue;
                }
                ++hookPos;
            }
            if (removeIndex != -1) {
                hookList.remove(removeIndex);
            }
        }
        finally {
            repoConn.close(true);
        }
    }

    /**
     * Returns null when hookIndex is outside the hook list; otherwise it looks up the procedure
     * through the transaction's repository connection.
     */
    public Procedure getHookProcedure(int hookIndex, TransactionContext tcontext) {
        Procedure hookProc = null;
        if (hookIndex >= 0 && hookIndex < hookList.size()) {
            int hookId = hookList.get(hookIndex);
            hookProc = (Procedure)tcontext.getRepositoryConnection().getResource(hookId);
        }
        return hookProc;
    }

    public SqlRequest createSqlRequest(Request parentRequest, int hookIndex, TransactionContext tcontext, int dataSourceId, String sqlText) {
        SqlRequest sqlRequest = null;
        ProcedureRequest hookRequest = null;
        // A hook is applied only for a valid index and while the enableHooks setting is true;
        // otherwise the request runs unhooked.
        if (hookIndex >= 0 && hookIndex < hookList.size() && NewConfig.getBoolean("/server/config/hooks/enableHooks")) {
            int hookId = hookList.get(hookIndex);
            Procedure hookProc = (Procedure)tcontext.getRepositoryConnection().getResource(hookId);
            if (logger.isDebug()) {
                logger.debug("Execute hook at index '" + hookIndex + "' [" + hookProc.getName() + "]");
            }
            try {
                // The hook request is created without an authorization check. In this branch no
                // plain SQL request is built, so HookSqlRequest receives null for it alongside the
                // hook request.
                hookRequest = RequestManager.Provider.getInstance().createProcedureRequestNoAuthCheck(parentRequest, tcontext, dataSourceId, hookProc.getPath(), hookProc);
            }
            catch (RuntimeException ex) {
                logger.log("Error encountered trying to load hook procedure.  Bypassing hook for this call.", ex);
                // Unless preventDisablement is set, one failed hook load sets enableHooks to
                // false, so later calls skip hooks entirely.
                if (!NewConfig.getBoolean("/server/config/hooks/preventDisablement")) {
                    logger.log("Disabling hooks because they appear to be nonfunctional");
                    NewConfig.setAttribute(new Attribute("/server/config/hooks/enableHooks", 1, Boolean.FALSE), null, true);
                }
                // On failure the caller gets a bare SQL request, not a HookSqlRequest.
                sqlRequest = RequestManager.Provider.getInstance().createSqlRequestInternal(parentRequest, tcontext, dataSourceId, false, sqlText);
                return sqlRequest;
            }
        } else {
            sqlRequest = RequestManager.Provider.getInstance().createSqlRequestInternal(parentRequest, tcontext, dataSourceId, false, sqlText);
        }
        // Without a hook, the wrapper is given the plain SQL request and a null hook request.
        return new HookSqlRequest(sqlRequest, hookRequest, dataSourceId, sqlText);
    }

    public SqlRequest createSqlRequest(int hookIndex, TransactionContext tcontext, int dataSourceId, String sqlText) {
        return this.createSqlRequest(null, hookIndex, tcontext, dataSourceId, sqlText);
    }

    /**
     * Unlike the SQL variant, the target procedure request is always built first, and the hook
     * request is added alongside it.
     */
    public ProcedureRequest createProcedureRequest(Request parentRequest, int hookIndex, TransactionContext tcontext, int dataSourceId, Path procedurePath) {
        ProcedureRequest procedureRequest = RequestManager.Provider.getInstance().createProcedureRequestInternal(parentRequest, tcontext, false, procedurePath);
        ProcedureRequest hookRequest = null;
        if (hookIndex >= 0 && hookIndex < hookList.size() && NewConfig.getBoolean("/server/config/hooks/enableHooks")) {
            int hookId = hookList.get(hookIndex);
            Procedure hookProc = (Procedure)tcontext.getRepositoryConnection().getResource(hookId);
            // A hook of subtype -115 requires ServerApi.verifyFullLicense to pass before the hook
            // request is created.
            if (hookProc.getSubType() == -115) {
                ServerApi.verifyFullLicense(tcontext);
            }
            if (logger.isDebug()) {
                logger.debug("Execute hook at index '" + hookIndex + "' [" + hookProc.getName() + "]");
            }
            try {
                hookRequest = RequestManager.Provider.getInstance().createProcedureRequestNoAuthCheck(parentRequest, tcontext, dataSourceId, hookProc.getPath(), hookProc);
            }
            catch (RuntimeException ex) {
                logger.log("Error encountered trying to load hook procedure.  Bypassing hook for this call.", ex);
                if (!NewConfig.getBoolean("/server/config/hooks/preventDisablement")) {
                    logger.log("Disabling hooks because they appear to be nonfunctional");
                    NewConfig.setAttribute(new Attribute("/server/config/hooks/enableHooks", 1, Boolean.FALSE), null, true);
                }
                // When the hook fails to load, the already built target request is returned
                // unwrapped.
                return procedureRequest;
            }
        }
        return new HookProcedureRequest(procedureRequest, hookRequest);
    }

    public ProcedureRequest createProcedureRequest(int hookIndex, TransactionContext tcontext, int dataSourceId, Path procedurePath) {
        return this.createProcedureRequest(null, hookIndex, tcontext, dataSourceId, procedurePath);
    }

}
