/*
 * Matches named system events against regular expressions registered per trigger id, and hands
 * each match to the trigger manager. Register and unregister rebuild the shared static list under
 * a lock and then swap the new list in. GenerateEvents reads the list reference once, without
 * locking, and iterates over that snapshot, so a concurrent change affects only later calls. Each
 * id keeps at most one pattern, because registering it again replaces the earlier one.
 */
package com.telrator.server.trigger;

import com.telrator.common.StringUtil;
import com.telrator.common.api.ApiResources;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.server.repository.RepositoryConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * System event condition
 */
public class SystemEventCondition extends AbstractTriggerCondition {
    /**
     * Pairs a compiled pattern with the trigger id that is passed back to the trigger manager when
     * an event name matches.
     */
    static class PatternInfo {
        final Pattern pattern;
        final Object id;

        PatternInfo(Pattern pattern, Object id) {
            super();
            this.pattern = pattern;
            this.id = id;
        }
    }

    // guarded by 'this'
    static List patterns = new ArrayList();

    /**
     * Creates a new SystemEventCondition.
     */
    public SystemEventCondition() {
        super();
        name = "SYSTEM_EVENT";
        displayName = ApiResources.getBundleMessage(6001);
        annotation = ApiResources.getBundleMessage(6101);
    }

    /**
     * Registers a trigger condition
     * 
     * @param id The id of the trigger
     * @param definition The property definitions to register
     * @see com.telrator.server.trigger.TriggerCondition#register(java.lang.Object, java.util.Map)
     */
    public void register(Object id, Map definition) {
        String matchString = (String) definition.get("EVENT_NAME");
        if (matchString != null) {
            // The pattern is compiled before the lock is taken, so a syntax exception leaves the
            // list unchanged; a missing EVENT_NAME also changes nothing, and any existing
            // registration for the id is kept.
            Pattern p = Pattern.compile(matchString);
            synchronized (this) {
                // A published list is never modified in place: the copy drops the old entry for
                // the id and the new one is appended, so [A(1), B(2)] with id 1 registered again
                // becomes [B(2), A'(1)].
                List newPatterns = new ArrayList(patterns.size());
                for (int i = 0; i < patterns.size(); i++) {
                    PatternInfo info = (PatternInfo) patterns.get(i);
                    if (!id.equals(info.id)) {
                        newPatterns.add(info);
                    }
                }

                newPatterns.add(new PatternInfo(p, id));
                patterns = newPatterns;
            }
        }
    }

    /**
     * Unregisters a trigger condition
     * 
     * @param id the id of the trigger
     * @see com.telrator.server.trigger.TriggerCondition#unregister(java.lang.Object)
     */
    public void unregister(Object id) {
        synchronized (this) {
            // An id that is not registered yields an equal copy, so unregistering twice does no
            // harm.
            List newPatterns = new ArrayList(patterns.size());
            for (int i = 0; i < patterns.size(); i++) {
                PatternInfo info = (PatternInfo) patterns.get(i);
                if (!id.equals(info.id)) {
                    newPatterns.add(info);
                }
            }
            patterns = newPatterns;
        }
    }

    /**
     * { "EVENT_NAME" }
     * 
     * @return the property definitions
     * @see com.telrator.server.trigger.TriggerCondition#getPropertyDefs()
     */
    public DsPropertyDef[] getPropertyDefs() {
        DsPropertyDef[] dpd = new DsPropertyDef[1];
        dpd[0] = new DsPropertyDef("EVENT_NAME",
                ApiResources.getBundleMessage(6215), true,
                2, (byte) 0);
        // Because register compiles EVENT_NAME as a regular expression, each of these names, which
        // contain no special characters, matches only the event of the same name.
        dpd[0].setAllowableValues(new String[] {
                "CacheRefreshFailure", "CacheRefreshSuccess",
                "ClusterServerJoined", "ClusterServerConnected",
                "ClusterServerDisconnected", "ClusterServerShunned",
                "DataSourceDown", "DataSourceUp",
                "RequestFailure", "RequestInactive",
                "RequestRunForTooLong", "ResourceLock",
                "ResourceUnlock", "RequestsSpike",
                "ErrorsSpike", "FailedLoginSpike",
                "StatisticsGatheringFailure",
                "ServerStart", "ServerStop",
                "TransactionFailure", });
        return dpd;
    }

    /**
     * Checks to make sure the event name has a value
     * 
     * @param repoConn The repository connection
     * @param definition The property definition values
     * @return null if valid, otherwise an error string
     * @see com.telrator.server.trigger.TriggerCondition#validate(com.telrator.server.repository.RepositoryConnection
     * , java.util.Map)
     */
    public String validate(RepositoryConnection repoConn, Map definition) {
        // Only presence and non-emptiness are checked here.
        String matchString = (String) definition.get("EVENT_NAME");
        if ((matchString == null) || (matchString.length() == 0)) {
            return ApiResources.getBundleMessage(9901099);
        }
        return null;
    }

    /**
     * generates system events
     * 
     * @param name the name of the event
     * @param keys the property keys
     * @param values the property values
     * @return the collection of trigger worker threads
     */
    public static Collection<TriggerWorkerThread> generateEvents(String name, String[] keys, String[] values) {
        TriggerEvent evt = null;
        String message = null;
        // Local snapshot: the loop stays on this list even if register or unregister swaps in a
        // new one meanwhile.
        List localPatterns = patterns;
        Collection c = new ArrayList();
        for (int i = 0; i < localPatterns.size(); i++) {
            PatternInfo info = (PatternInfo) localPatterns.get(i);
            // matches() requires the whole name to match, so "Cache.*" catches both cache events
            // while "Cache" matches neither.
            Matcher m = info.pattern.matcher(name);
            if (m.matches()) {
                // The message is built once, at the first match; keys and values are paired by
                // index, so values needs at least keys.length entries, and keys {"path"} produce
                // "'path'=" followed by the quoted value.
                if (message == null) {
                    if (keys != null) {
                        StringBuffer buf = new StringBuffer();
                        for (int j = 0; j < keys.length; j++) {
                            if (j != 0) {
                                buf.append(", ");
                            }
                            buf.append("'");
                            buf.append(keys[j]);
                            buf.append("'=");
                            buf.append(StringUtil.quoteString(values[j]));
                        }
                        message = buf.toString();
                    } else {
                        message = "";
                    }
                }
                if (evt == null) {
                    // One event object is shared by every trigger that matches.
                    evt = new TriggerEvent("SYSTEM_EVENT", name, message);
                }
                TriggerWorkerThread job = TriggerManager.Provider.getInstance()
                        .generateEvent(info.id, evt);
                // A null job is skipped, so the collection holds only started jobs and is empty
                // when nothing matches.
                if (job != null) {
                    c.add(job);
                }
            }
        }
        return c;
    }
}
