/*
 * Collects server profiling timings in the entry tree inherited from CommonProfile. When a request
 * is removed, it copies that request's per-key totals into session, user, group and SQL-text
 * profiles, depending on which debug switches are on. The static initializer labels the known keys
 * and registers a RequestListener with the RequestManager. The setTime family feeds data in,
 * recording each time globally and, when a switch allows it, under the current thread's request
 * id. Per-request data stays in requestProfiles until the listener clears it, unless request
 * profiling is enabled. getRootGraphNode and writeToFile both build a root entry, roll child
 * totals up into parents, and then render the tree as graph nodes or as comma-separated lines.
 */
package com.telrator.server.request;

import com.telrator.common.CommonProfile;
import com.telrator.common.ProfileEntry;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.graphnode.GraphNode;
import com.telrator.common.graphnode.GraphRelationType;
import com.telrator.common.logging.Logger;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.User;
import com.telrator.server.repository.internal.MemberImpl;
import com.telrator.server.session.Session;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class ServerProfile extends CommonProfile {

    @SuppressWarnings("unused")
    private static Logger logger = Logger.getLogger(ServerProfile.class.getName());

    /**
     * Each debug switch is queried through getBoolean every time it is tested, rather than being
     * copied into a boolean field here.
     */
    private static ConfigValue sqlProfiling     = ConfigValue.get("/server/config/debug/enableSqlProfiling");
    private static ConfigValue requestProfiling = ConfigValue.get("/server/config/debug/enableRequestProfiling");
    private static ConfigValue sessionProfiling = ConfigValue.get("/server/config/debug/enableSessionProfiling");
    private static ConfigValue userProfiling    = ConfigValue.get("/server/config/debug/enableUserProfiling");
    private static ConfigValue groupProfiling   = ConfigValue.get("/server/config/debug/enableGroupProfiling");

    // set up the display names of the profile entries and register the request listener
    static {
        // Runs once at class load and gives each known key its display label. Keys passed to
        // setDisplayNameSortAndRollUp also receive the two flags that constructGraphNodes and
        // populateRollupEntry later consult; keys set only through setDisplayName keep whatever
        // flags getEntry gives them.
        getEntry("components")
            .setDisplayNameSortAndRollUp("Components", true, true);
        getEntry("components.archive")
            .setDisplayNameSortAndRollUp("Archive", true, true);
        getEntry("components.archive.copyExport")
            .setDisplayName("Copy");
        getEntry("components.archive.copyImport")
            .setDisplayName("Paste");
        getEntry("components.archive.export")
            .setDisplayName("Export to File");
        getEntry("components.archive.import")
            .setDisplayName("Import from File");
        getEntry("components.archive.scan")
            .setDisplayName("Import File Scan");
        getEntry("components.operator")
            .setDisplayNameSortAndRollUp("Data Processing Operators", true, true);
        getEntry("components.operator.distinct")
            .setDisplayName("Distinct");
        getEntry("components.operator.groupBy")
            .setDisplayName("Group By");
        getEntry("components.operator.hash")
            .setDisplayName("Hash");
        getEntry("components.operator.pipe")
            .setDisplayName("Pipe");
        getEntry("components.operator.resetable")
            .setDisplayName("Resetable Cursor");
        getEntry("components.operator.setDistinct")
            .setDisplayName("Distinct on Set");
        getEntry("components.operator.sort")
            .setDisplayName("Order By");
        getEntry("ds")
            .setDisplayNameSortAndRollUp("Data Sources", true, true);
        getEntry("ds.jdbc")
            .setDisplayNameSortAndRollUp("JDBC Data Sources", true, true);
        getEntry("ds.jdbc.data")
            .setDisplayNameSortAndRollUp("Data", true, true);
        getEntry("ds.sp")
            .setDisplayNameSortAndRollUp("SP Data Sources", true, true);
        getEntry("ds.sp.data")
            .setDisplayNameSortAndRollUp("Data", true, true);
        getEntry("event")
            .setDisplayNameSortAndRollUp("Event Logger", true, true);
        getEntry("event.enqueue")
            .setDisplayNameSortAndRollUp("Event Queue", true, true);
        getEntry("event.flush")
            .setDisplayNameSortAndRollUp("Event Queue Flushing", true, true);
        getEntry("internal")
            .setDisplayNameSortAndRollUp("Internal Components", true, true);
        getEntry("internal.privileges")
            .setDisplayNameSortAndRollUp("Metadata Privileges", true, true);
        getEntry("internal.privileges.get")
            .setDisplayName("Get");
        getEntry("internal.privileges.set")
            .setDisplayName("Set");
        getEntry("internal.repository")
            .setDisplayNameSortAndRollUp("Metadata Repository", true, true);
        getEntry("internal.repository.get")
            .setDisplayName("Load Metadata");
        getEntry("internal.repository.get.dependents")
            .setDisplayName("Dependents");
        getEntry("internal.repository.get.dependents.database")
            .setDisplayName("Database");
        getEntry("internal.repository.get.dependents.resource")
            .setDisplayName("Resource");
        getEntry("internal.repository.get.resource")
            .setDisplayName("Resource");
        getEntry("internal.repository.get.resource.wait")
            .setDisplayName("Wait");
        getEntry("internal.repository.get.resource.database")
            .setDisplayName("Database");
        getEntry("internal.repository.commit")
            .setDisplayName("Save Metadata");
        getEntry("internal.repository.commit.database")
            .setDisplayName("Database");
        getEntry("internal.repository.commit.events")
            .setDisplayName("Change Notifications");
        getEntry("internal.repository.gc")
            .setDisplayName("Garbage Collection");
        getEntry("internal.repository.impact")
            .setDisplayNameSortAndRollUp("Impact", true, true);
        getEntry("internal.startup")
            .setDisplayName("Start Up");
        getEntry("monitor")
            .setDisplayNameSortAndRollUp("Monitor", true, true);
        getEntry("monitor.jmx")
            .setDisplayNameSortAndRollUp("Monitor JMX", true, true);
        getEntry("monitor.collector")
            .setDisplayNameSortAndRollUp("CIS Collector", true, true);
        getEntry("monitor.server")
            .setDisplayNameSortAndRollUp("Monitor Server", true, true);
        getEntry("request")
            .setDisplayNameSortAndRollUp("Request Processing", false, true);
        getEntry("request.data")
            .setDisplayNameSortAndRollUp("Data Retrieval", true, true);
        getEntry("request.data.sqlScript")
            .setDisplayNameSortAndRollUp("SQL Script", true, true);
        getEntry("request.shutdown")
            .setDisplayNameSortAndRollUp("Shutdown", true, true);
        getEntry("request.shutdown.sqlScript")
            .setDisplayNameSortAndRollUp("SQL Script", true, true);
        getEntry("request.elapsed")
            .setDisplayNameSortAndRollUp("Elapsed Time", true, true);
        getEntry("request.elapsed.sqlScript")
            .setDisplayNameSortAndRollUp("SQL Script", true, true);
        getEntry("request.client")
            .setDisplayNameSortAndRollUp("Client Time", true, true);
        getEntry("request.setup")
            .setDisplayNameSortAndRollUp("Setup", true, true);
        getEntry("request.setup.sqlScript")
            .setDisplayName("SQL Script");
        getEntry("request.setup.sql")
            .setDisplayNameSortAndRollUp("SQL Engine", false, false);
        getEntry("request.setup.sql.planning")
            .setDisplayNameSortAndRollUp("Planning", false, false);
        getEntry("request.setup.sql.planning.parser")
            .setDisplayName("Parser");
        getEntry("request.setup.sql.planning.resolver")
            .setDisplayName("Resolver");
        getEntry("request.setup.sql.planning.logicalPlan")
            .setDisplayName("Logical Plan");
        getEntry("request.setup.sql.planning.physicalPlan")
            .setDisplayNameSortAndRollUp("Physical Plan", true, true);
        getEntry("request.setup.sql.planning.sqlGeneration")
            .setDisplayName("SQL Generation");
        getEntry("request.setup.sql.planning.planCacheLookup")
            .setDisplayName("Plan Cache Lookup");
        getEntry("request.setup.sql.planning.cloneAndFixQueryPlan")
            .setDisplayName("Clone and Fix Plan");
        getEntry("request.setup.sql.initialize")
            .setDisplayNameSortAndRollUp("Initialize", true, true);
        getEntry("request.setup.sql.execute")
            .setDisplayNameSortAndRollUp("Execution", true, true);
        getEntry("request.setup.sql.planning.logicalPlan.create")
            .setDisplayNameSortAndRollUp("Create", false, false);
        getEntry("request.setup.sql.planning.logicalPlan.planSelector")
            .setDisplayNameSortAndRollUp("Plan Selector", false, false);
        getEntry("request.setup.sql.planning.logicalPlan.planSelector.enhanceAlternate")
            .setDisplayName("Enhance Alternate Plan");
        getEntry("request.setup.sql.planning.logicalPlan.planSelector.enhanceOriginal")
            .setDisplayName("Enhance Original Plan");
        getEntry("request.setup.sql.planning.logicalPlan.planSelector.alternatePlanUsed")
            .setDisplayName("Alternate Plan Used");
        getEntry("request.setup.sql.planning.logicalPlan.enhance")
            .setDisplayNameSortAndRollUp("Enhance", false, false);
        getEntry("request.setup.sql.planning.physicalPlan.select")
            .setDisplayNameSortAndRollUp("Select", false, false);
        getEntry("request.setup.sql.planning.physicalPlan.select.postProcess")
            .setDisplayNameSortAndRollUp("Post Process", false, false);

        // when a request is removed, copy its profile times into the
        // session, user, group and sql profiles that are enabled
        RequestManager requestMgr = RequestManager.Provider.getInstance();
        // Sections run in a fixed order: session, user, group, SQL, then cleanup. An early return
        // in any section also skips every later section and the final clear.
        requestMgr.addRequestListener(new RequestListener(){
            @Override
            public void requestRemoved(long requestId) {
                // These are filled lazily by whichever enabled section runs first. A later section
                // fetches them again only while r is still null.
                Request r = null;
                ConcurrentMap<String,ProfileEntry> profile = null;

                // write session profiling data
                //  only add data, if debug and request id are good
                if (sessionProfiling.getBoolean() && Logger.getSessionTL()!=null) {
                    if (r==null) {
                        RequestManager requestMgr = RequestManager.Provider.getInstance();
                        r = requestMgr.getRecentRequest(requestId);
                        // requestProfiles is inherited from CommonProfile and keyed by request id.
                        // With no entry for this id the callback ends here, and nothing is
                        // cleared.
                        profile = requestProfiles.get(requestId);
                        if (profile==null) {
                            return;
                        }
                    }

                    long sessionId = Logger.getSessionTL();
                    Map.Entry<String,ProfileEntry> entry;
                    for (Iterator<Map.Entry<String,ProfileEntry>> iter = profile.entrySet().iterator(); iter.hasNext(); ) {
                        entry = iter.next();
                        // Only each key's total time is copied; the count, min and max stay in the
                        // request profile.
                        CommonProfile.setSessionTime(sessionId, entry.getKey(), entry.getValue().getTotalTime());
                    }
                }

                // write user profiling data
                //  only add data if debug and request id are good
                if (userProfiling.getBoolean()) {
                    if (r==null) {
                        RequestManager requestMgr = RequestManager.Provider.getInstance();
                        r = requestMgr.getRecentRequest(requestId);
                        profile = requestProfiles.get(requestId);
                        if (profile==null) {
                            return;
                        }
                    }

                    Map.Entry<String,ProfileEntry> entry;
                    // The r != null guard means nothing is written for users when getRecentRequest
                    // finds no recent request, even though a profile exists.
                    for (Iterator<Map.Entry<String,ProfileEntry>> iter = profile.entrySet().iterator(); r != null && iter.hasNext(); ) {
                        entry = iter.next();
                        // User times are keyed by the request's session user name.
                        CommonProfile.setUserTime(r.getSessionUserName(), entry.getKey(), entry.getValue().getTotalTime());
                    }
                }

                // write group profiling data
                //  only add data if debug, request id & session user id are good
                if (groupProfiling.getBoolean()) {
                    if (r==null) {
                        RequestManager requestMgr = RequestManager.Provider.getInstance();
                        r = requestMgr.getRecentRequest(requestId);
                        profile = requestProfiles.get(requestId);
                        if (profile==null) {
                            return;
                        }
                    }

                    RepositoryConnection repositoryConnection = null;
                    try {
                        RepositoryManager repositoryMgr = RepositoryManager.Provider.getInstance();
                        // The connection opened here is closed in the finally block with
                        // close(false), whether or not the loop below throws.
                        repositoryConnection = repositoryMgr.getRepository().getConnection(true);

                        Map.Entry<String,ProfileEntry> entry;
                        for (Iterator<Map.Entry<String,ProfileEntry>> iter = profile.entrySet().iterator(); r != null && iter.hasNext(); ) {
                            entry = iter.next();
                            // The user is looked up by the session user id narrowed to int. Every
                            // group the user belongs to receives the key's total time, so a user
                            // in three groups adds the same time to three group profiles.
                            User user = repositoryConnection.getUser((int) r.getSessionUserId());
                            Collection<MemberImpl> memberGroups = user.getMemberGroups();
                            for (Iterator<MemberImpl> memberIter = memberGroups.iterator(); memberIter.hasNext(); ) {
                                CommonProfile.setGroupTime(memberIter.next().getName(), entry.getKey(), entry.getValue().getTotalTime());
                            }
                        }
                    } finally {
                        if (repositoryConnection != null) {
                            repositoryConnection.close(false);
                        }
                    }
                }

                // write sql profiling data (to memory only)
                if (sqlProfiling.getBoolean()) {
                    if (r==null) {
                        RequestManager requestMgr = RequestManager.Provider.getInstance();
                        r = requestMgr.getRecentRequest(requestId);
                        profile = requestProfiles.get(requestId);
                        if (profile==null) {
                            return;
                        }
                    }

                    // is this an SQL request
                    if (r==null || !"SQL".equals(r.getRequestType()) || (r.getSourceCode()==null)) {
                        if (!requestProfiling.getBoolean()) {
                            CommonProfile.clearRequestProfiles(requestId);
                        }
                        return;
                    }

                    Map.Entry<String,ProfileEntry> entry;
                    for (Iterator<Map.Entry<String,ProfileEntry>> iter = profile.entrySet().iterator(); iter.hasNext(); ) {
                        entry = iter.next();
                        // The SQL source text is the profile key, so identical text from different
                        // requests lands under the same key.
                        CommonProfile.setTime(r.getSourceCode(), entry.getKey(), entry.getValue().getTotalTime());
                    }
                }

                // cleanup the old request profiling data
                if (!requestProfiling.getBoolean()) {
                    CommonProfile.clearRequestProfiles(requestId);
                }
            }
        });
    }

    /**
     * Return the root graph node of the server profile tree
     *
     * @return the root graph node of the server profile tree
     */
    public static GraphNode getRootGraphNode() {
        // A fresh graph is built on each call: a new root entry is assembled, rolled up and then
        // converted.
        GraphNode rootGraphNode = new GraphNode();
        rootGraphNode.setDisplayName("Server Profile");

        // The root entry is new on each call, but its children are the shared entries returned by
        // getEntry.
        ProfileEntry rootEntry = getRootEntry();

        // Roll-up runs before conversion so parent totals are in place when constructGraphNodes
        // takes each entry's graph node.
        populateRollupEntry(rootEntry);

        constructGraphNodes(rootGraphNode, rootEntry);

        return rootGraphNode;
    }

    private static ProfileEntry getRootEntry() {
        ProfileEntry rootEntry = new ProfileEntry("server");
        rootEntry.setDisplayName("Server");

        ProfileEntry componentsEntry = getEntry("components");
        rootEntry.addChild(componentsEntry);

        ProfileEntry dsEntry = getEntry("ds");
        rootEntry.addChild(dsEntry);

        // The "internal" subtree is attached under the root only when detailed profiling is on;
        // the other three children are always attached, in this order.
        if (isDetailedProfilingOn()) {
            ProfileEntry internalEntry = getEntry("internal");
            rootEntry.addChild(internalEntry);
        }

        ProfileEntry requestEntry = getEntry("request");
        rootEntry.addChild(requestEntry);

        return rootEntry;
    }

    private static void constructGraphNodes(GraphNode parentGraphNode, ProfileEntry parentEntry) {

        List<ProfileEntry> childrenEntries = parentEntry.getChildrenAsList();

        // Children are sorted by key only when the parent's sort flag is set; otherwise the order
        // from getChildrenAsList is kept.
        if (parentEntry.hasChildren() && parentEntry.isSortChildrenByKey()) {
            childrenEntries = getSortedEntries(childrenEntries);
        }

        for (ProfileEntry childEntry : childrenEntries) {

            if (!isDetailedProfilingOn()) {
                // skip all internal sub-tree entries
                if (childEntry.getKey().indexOf("internal.") > 0) {
                    continue;
                }
            }

            GraphNode childGraphNode = childEntry.getGraphNode();
            // Each child's graph node is linked under its parent as a RELATION_CHILD, and
            // recursion continues into entries that have children, so the graph mirrors the entry
            // tree.
            parentGraphNode.addRelatedNode(GraphRelationType.RELATION_CHILD, childGraphNode);

            if (childEntry.hasChildren()) {
                constructGraphNodes(childGraphNode, childEntry);
            }
        }
    }

    /**
     * Populate roll-up parent entries with the totals of their children (depth first)
     */
    private static void populateRollupEntry(ProfileEntry parentEntry) {
        // Leaf entries are left untouched; only parents can receive rolled-up totals.
        if (!parentEntry.hasChildren()) {
            return; // nothing to add, just return
        }

        boolean rollUp = false;
        if (parentEntry.isRollUp()) {
            rollUp = true;
        }

        int timeCount      = 0;
        long totalTime     = 0;
        long minTime       = 0;
        long maxTime       = 0;

        int rowsCount      = 0;
        long totalRows     = 0;
        long totalValues   = 0;

        // Every child that has children is recursed into whether or not this parent rolls up.
        // Roll-up entries deeper in the tree therefore get their totals even below a parent that
        // does not roll up, and a child's own rolled-up totals are ready before the parent reads
        // them.
        ProfileEntry[] children = parentEntry.getChildren();
        for (ProfileEntry childEntry : children) {

            // recurse into children first
            if (childEntry.hasChildren()) {
                populateRollupEntry(childEntry);
            }

            // add in result totals
            if (rollUp) {
                // sum up time entries
                int tc = childEntry.getTimeCount();
                // A child with a zero time count contributes nothing, including nothing to the
                // minimum.
                if (tc > 0) {
                    // sum up count
                    timeCount += tc;

                    // sum up total
                    long tt = childEntry.getTotalTime();
                    totalTime += tt;

                    // keep minimum
                    long mt = childEntry.getMinTime();
                    // The first child with recorded times sets the minimum.
                    if (timeCount == tc) {
                        // Right after adding tc, timeCount equals tc only if every earlier child
                        // contributed zero. That is how the first contributing child is detected
                        // even though minTime starts at 0.
                        minTime = mt;
                    } else if (mt < minTime) {
                        minTime = mt;
                    }
                    // maxTime starts at 0 and only grows, so the largest child maximum wins.
                    long mTime = childEntry.getMaxTime();
                    // keep maximum
                    if (mTime > maxTime) {
                        maxTime = mTime;
                    }
                }

                // sum up row entries
                int rc = childEntry.getRowsCount();
                // Row totals are summed independently of time totals, so a child can add rows
                // without adding times, and the reverse.
                if (rc > 0) {
                    // sum up count
                    rowsCount += rc;

                    // sum up total
                    long tr = childEntry.getTotalRows();
                    totalRows += tr;

                    long tv = childEntry.getTotalValues();
                    totalValues += tv;
                }
            }
        }

        // set roll up totals
        if (rollUp) {
            // The setters replace, rather than add to, whatever the parent recorded itself, and
            // they run only when some child had counts. For example, children A (count 2, total
            // 30, min 10, max 20), B (count 0) and C (count 1, total 5, min 5, max 5) give count
            // 3, total 35, min 5 and max 20; if all children were empty, the parent would keep its
            // own values.
            if (timeCount != 0) {
                parentEntry.setTimeCount(timeCount);
                parentEntry.setTotalTime(totalTime);
                parentEntry.setMinTime(minTime);
                parentEntry.setMaxTime(maxTime);
            }

            if (rowsCount != 0) {
                parentEntry.setRowsCount(rowsCount);
                parentEntry.setTotalRows(totalRows);
                parentEntry.setTotalValues(totalValues);
            }
        }
    }

    /**
     * Builds and rolls up the same tree as getRootGraphNode, then writes one line for each key
     * from getKeysToPrint into performance_data.dat.
     */
    public static void writeToFile() throws IOException {
        File f = new File("c:/dev/projects/carbon/performance_data.dat");
        BufferedWriter out = new BufferedWriter(new FileWriter(f));

        ProfileEntry rootEntry = getRootEntry();

        populateRollupEntry(rootEntry);

        // only include the profiling data we want
        List entries = getKeysToPrint();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < entries.size(); i++) {
            String key = (String) entries.get(i);

            // A "\n" marker adds one newline, and the next key adds another before its text, which
            // leaves an empty line between groups. For example, the keys a, "\n", b produce
            // "a,...," then a blank line, then "b,...".
            if ("\n".equals(key)) {
                sb.append("\n");
                continue;
            }

            ProfileEntry entry = getEntry(key);
            if (entry==null) {
                // A listed key with no entry aborts the whole write with this exception before any
                // of the buffered text is written out.
                throw new IllegalStateException("Profile Key not found in map " + key);
            }

            if (i != 0) {
                sb.append("\n");
            }

            // Columns are the key, time count, total, average, average ignoring min and max, min
            // and max, each followed by a comma, including the last.
            sb.append(key).append(",");
            sb.append(entry.getTimeCount()).append(",");
            sb.append(entry.getTotalTime()).append(",");
            sb.append(entry.getAvgTime()).append(",");
            sb.append(entry.getAvgTimeIgnoreMinMax()).append(",");
            sb.append(entry.getMinTime()).append(",");
            sb.append(entry.getMaxTime()).append(",");
        }

        out.write(sb.toString());
        out.close();
    }

    private static List getKeysToPrint() {
        // The list order is the output order, and the "\n" strings are group separators rather
        // than keys. The detailed groups are included only when detailed profiling is on, and the
        // plan-selector group always comes last.
        List entries = new ArrayList();
        entries.add("request.setup");
        entries.add("request.data");
        entries.add("request.shutdown");
        entries.add("request.elapsed");
        entries.add("request.client");
        entries.add("\n");
        entries.add("request.setup.sql.planning");
        entries.add("request.setup.sql.initialize");
        entries.add("request.setup.sql.execute");
        entries.add("\n");
        entries.add("request.setup.sql.planning.resolver");
        entries.add("request.setup.sql.planning.logicalPlan");
        entries.add("request.setup.sql.planning.physicalPlan");
        entries.add("request.setup.sql.planning.postProcess");
        entries.add("request.setup.sql.planning.sqlGeneration");

        if (isDetailedProfilingOn()) {
            entries.add("\n");
            entries.add("request.setup.sql.planning.logicalPlan.create");
            entries.add("request.setup.sql.planning.logicalPlan.enhance");
            entries.add("request.setup.sql.planning.logicalPlan.logicalPlanClone");
            entries.add("request.setup.sql.planning.logicalPlan.planSelector");
            entries.add("\n");
            entries.add("request.setup.sql.planning.physicalPlan.select.physicalPlanGeneration");
            entries.add("request.setup.sql.planning.physicalPlan.select.pushTableScanCreator");
            entries.add("\n");
            entries.add("request.setup.sql.planning.postProcess.functionNodeCreator");
            entries.add("request.setup.sql.planning.postProcess.pushableFunctionSplitter");
            entries.add("request.setup.sql.planning.postProcess.projectionMapper");
            entries.add("request.setup.sql.planning.postProcess.ldapBaseDNFinder");
            entries.add("request.setup.sql.planning.postProcess.aliasMapGenerator");
            entries.add("request.setup.sql.planning.postProcess.sharedScanIdentifier");
            entries.add("\n");
            entries.add("request.setup.sql.planning.logicalPlan.create.functionCaseExpressionCreator");
            entries.add("request.setup.sql.planning.logicalPlan.create.logicalPlanGeneration");
            entries.add("request.setup.sql.planning.logicalPlan.create.matchingIdCorrector");
            entries.add("request.setup.sql.planning.logicalPlan.create.subQueryPlanGenerator");
            entries.add("\n");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.selectionOptimizer");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.aggregateSortDistinctPusher");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.nodeRemover");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.projectionPropagator1");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.pushIdentifier");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.pushTableScanCleaner");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.cardinalityEstimator");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.joinAlgorithmSelector");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.projectionPropagator2");
            entries.add("\n");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.selectionOptimizer.selectionRewriteVisitor");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.selectionOptimizer.selectionResolverVisitor1");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.selectionOptimizer.relationshipFindVisitor");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.selectionOptimizer.expansionProcessor");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.selectionOptimizer.selectionPushVisitor");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.selectionOptimizer.virtualColumnPopulateVisitor");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.selectionOptimizer.virtualColumnFindVisitor");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.selectionOptimizer.virtualColumnValidateVisitor");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.selectionOptimizer.virtualColumnSetVisitor");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.selectionOptimizer.selectionResolverVisitor2");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.selectionOptimizer.selectionRemovalVisitor");
            entries.add("request.setup.sql.planning.logicalPlan.enhance.selectionOptimizer.joinCriteriaVisitor");
        }

        entries.add("\n");
        entries.add("request.setup.sql.planning.logicalPlan.planSelector.enhanceAlternate");
        entries.add("request.setup.sql.planning.logicalPlan.planSelector.enhanceOriginal");
        entries.add("request.setup.sql.planning.logicalPlan.planSelector.alternatePlanUsed");

        return entries;
    }

    /**
     * Generates the performance_data.dat file
     *
     * @param session the session
     * @param args    arguments passed to running executable
     * @throws Exception if an error occurs
     */
    public static void main(Session session, String[] args)
            throws Exception {
        // Ignores both parameters and delegates to writeToFile.
        writeToFile();
    }

    /**
     * Records a time given in nanoseconds as milliseconds.
     */
    public static void setNanoTime(final String key, final long time) {
        // Integer division truncates, so 2,500,000 ns records as 2 ms and 999,999 ns records as 0.
        setTime(key, time / 1000000L);
    }

    public static void setTime(final String key, long time) {
        // clamp negative times to zero
        if (time < 0) {
            time = 0;
        }
        // always set the global profiling hash entry
        CommonProfile.setTime(key, time);

        // simple speed check
        if (sqlProfiling.getBoolean() || requestProfiling.getBoolean() || sessionProfiling.getBoolean() ||
            userProfiling.getBoolean() || groupProfiling.getBoolean()) {
            // The per-request copy needs the request id that Logger holds for the current thread.
            // Work done on a thread without one is recorded only globally, and the listener never
            // sees it.
            Long requestId = Logger.getRequestTL();
            if (requestId==null) {
                return;
            }
            // This per-request entry is the one that requestRemoved later reads from
            // requestProfiles and fans out.
            CommonProfile.setTime(requestId, key, time);
        }
    }

    /**
     * Records a time given in nanoseconds as milliseconds, together with rows and columns.
     */
    public static void setNanoTimeAndRows(final String key, final long time, final int rows, final int cols) {
        // Uses the same truncating conversion as setNanoTime, so rows and columns are recorded
        // alongside whole milliseconds.
        setTimeAndRows(key, time / 1000000L, rows, cols);
    }

    public static void setTimeAndRows(final String key, long time, final int rows, final int cols) {
        // clamp negative times to zero
        if (time < 0) {
            time = 0;
        }
        // always set the global profiling hash entry
        CommonProfile.setTimeAndRows(key, time, rows, cols);

        // simple speed check
        if (sqlProfiling.getBoolean() || requestProfiling.getBoolean() || sessionProfiling.getBoolean()) {
            Long requestId = Logger.getRequestTL();
            if (requestId==null) {
                return;
            }
            CommonProfile.setTimeAndRows(requestId, key, time, rows, cols);
        }
    }
}
