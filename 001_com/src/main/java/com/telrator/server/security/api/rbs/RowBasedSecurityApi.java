/*
 * Manages row-based security filter policies. Each policy lives on a procedure resource that
 * records its settings and the table paths it is assigned to. Each assigned table carries an
 * "rbsFilterProcedure" attribute listing policy procedure paths separated by ";", and an
 * "rbsFilteredTablePath" attribute holding the table's own path. The public methods create, move,
 * assign, detach and delete policies while keeping the policy side and the table side in step, and
 * getFilterExpression runs a table's enabled policy procedures to build one AND-combined
 * predicate. Repository validators, pre-commit listeners and two rebind listeners repeat that
 * bookkeeping when tables or policy procedures change, are deleted, imported or moved; they act
 * only after registerListeners has run, and one static read-write lock guards the policy reads and
 * writes made here.
 */
package com.telrator.server.security.api.rbs;

import com.telrator.common.CompositeException;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeList;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;
import com.telrator.data.Value;
import com.telrator.data.internal.StringValue;
import com.telrator.server.api.core.Archive;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.api.core.RebindApi;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefaultRepositoryManager;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.Validator;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.permissions.RowBasedSecurityPermission;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.session.Session;
import com.telrator.xml.XmlException;
import com.telrator.server.request.Request;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RowBasedSecurityApi {

    final static Logger logger = Logger.getLogger(RowBasedSecurityApi.class);

    /**
     * Shared by the static methods and by the listeners that change policies. Being reentrant, it
     * lets a thread holding the write lock call other locked methods without deadlocking, as
     * upsertFilterPolicy does with removeFilterPolicy and assignFilterPolicy. A writer may also
     * take the read lock.
     */
    private static final ReentrantReadWriteLock BASE_LOCK  = new ReentrantReadWriteLock();
    private static final Lock                   READ_LOCK  = BASE_LOCK.readLock();
    private static final Lock                   WRITE_LOCK = BASE_LOCK.writeLock();

    /**
     * Bound once in the static initialiser. isRbsEnabled reads it through getBoolean on every
     * call, while setRbsEnabled changes the setting by writing the config attribute of the same
     * path rather than through this handle.
     */
    private static final ConfigValue rbsIsEnabled;

    /**
     * Member ids given explicit privileges with flag 1 on each folder that ensureFolderExists
     * creates.
     */
    private static final int[] MEMBER_IDS_ALL   = new int[]{ 2, 3, -1976 };
    /**
     * Member ids given explicit privileges with flag 3 on each policy procedure that
     * createFilterPolicyProcedure creates.
     */
    private static final int[] MEMBER_IDS_ADMIN = new int[]{ 1, -1973 };

    static {
        rbsIsEnabled = ConfigValue.get("/server/config/security/enableRowBasedSecurity");
    }

    /**
     * The read lock keeps this read from overlapping setRbsEnabled, which changes the setting
     * under the write lock. getFilterExpression calls this first and returns null while the flag
     * is off.
     */
    public static boolean isRbsEnabled() {
        READ_LOCK.lock();
        try { return rbsIsEnabled.getBoolean(); }
        finally { READ_LOCK.unlock(); }
    }

    /**
     * The permission is verified before locking, so a caller without it fails without waiting on
     * the lock. The enable or disable event is logged only after the config attribute was set, so
     * a failing write logs no event.
     */
    public static void setRbsEnabled(RepositoryConnection repoConn, boolean enable) {
        checkPermission(repoConn);
        WRITE_LOCK.lock();
        try {
            repoConn.makeWritable();
            repoConn.setConfigAttribute(new Attribute("/server/config/security/enableRowBasedSecurity", Boolean.valueOf(enable)), true);
            if (enable) {
                ServerEvents.logRbsEnableEvent();
            } else {
                ServerEvents.logRbsDisableEvent();
            }
        } finally { WRITE_LOCK.unlock(); }
    }


    //===================================== API Methods ====================================

    public static List<com.telrator.server.security.api.rbs.FilterPolicy> getFilterPolicyList(RepositoryConnection repoConn) throws Exception {
        // Resolves each id returned by the "RbsFilterPolicy" attribute query to a resource and
        // wraps it in a FilterPolicy. Ids that no longer resolve are skipped. A resource whose
        // FilterPolicy construction throws is logged at debug level and left out, so one
        // unreadable policy does not fail the whole list. The result may be empty but is not null.
        checkPermission(repoConn);
        READ_LOCK.lock();
        try {
            final List<FilterPolicy> policies = new ArrayList<FilterPolicy>();
            final List resourceIds = repoConn.getResourceIdsByAttribute((short) 3, "RbsFilterPolicy");
            for (final Object o : resourceIds) {
                final Resource r = repoConn.getResource(((Integer) o).intValue());
                if (r != null) {
                    try { policies.add(new FilterPolicy(r)); }
                    catch (final Exception e) { if (logger.isDebug()) logger.debug(e.getMessage()); /* skip */ }
                }
            }

            return policies;
        } finally { READ_LOCK.unlock(); }
    }

    public static FilterPolicy getFilterPolicy(final TransactionContext tcontext, final String name) throws Exception {
        // findFilterPolicy is asked to throw, so a path holding no readable policy ends in
        // security error 9904013 and the caller never receives null.
        checkPermission(tcontext.getRepositoryConnection());
        READ_LOCK.lock();
        try { return findFilterPolicy(tcontext.getRepositoryConnection(), new Path(name), true); }
        finally { READ_LOCK.unlock(); }
    }

    /**
     * Creates, updates or moves a policy. If originalPath is set and differs from the policy's
     * validated path, the stored policy at originalPath is removed and recreated at the new path.
     * Otherwise the policy at its own path is created or overwritten in place, and tables dropped
     * from its assignment list are detached. Both ways end by writing the policy and attaching it
     * to every assigned table, all under the write lock.
     */
    public static void upsertFilterPolicy(final RepositoryConnection repoConn, final FilterPolicy policy, final Path originalPath)
      throws Exception
    {
        if (logger.isDebug()) logger.debug("Checking permissions for upsert.");
        checkPermission(repoConn);
        WRITE_LOCK.lock();
        Resource procedure;
        try {
            repoConn.makeWritable();

            // Validation must come first, because getPath is built from the name and folder it
            // checks.
            policy.validate(repoConn);

            // name and folder are validated, so it is safe to construct the path
            final Path fpPath = policy.getPath();


            FilterPolicy original = null;
            // The move branch is taken only when a procedure exists at originalPath. The move is
            // refused when something already occupies the new path or RebindApi rejects moving the
            // procedure into the target folder. ensureFolderExists creates that folder so its
            // container can be looked up, and it runs only once the new path is known to be free.
            if (originalPath != null && !fpPath.equals(originalPath) &&
                (procedure = (Resource) findProcedure(repoConn, originalPath)) != null) {
                if (findProcedure(repoConn, fpPath) != null ||
                    !RebindApi.isMoveValid(procedure, repoConn.getResource(ensureFolderExists(repoConn, new Path(policy.getFolder())), (short) 1)))
                    throw new Exception(MessageFormat.format("The Filter Policy may not be moved to path {0}.", fpPath.toString()));

                // Name and/or folder has changed.
                final SQLScriptProcedure originalProc = (SQLScriptProcedure) repoConn.<Procedure>getResource(originalPath, (short) 3);

                // The original procedure was captured just above because removeFilterPolicy
                // detaches it from its tables and deletes it. It is then handed to
                // createFilterPolicyProcedure, which passes it on to the new procedure's
                // writeProcedure. In this branch original stays null, so neither the detach loop
                // nor the update event runs.
                removeFilterPolicy(repoConn, originalPath);

                procedure = createFilterPolicyProcedure(repoConn, policy, originalProc);
                policy.writeProcedure(repoConn, true, null);
            } else {
                // original is the stored version at the same path, read without throwing. It is
                // null when no policy exists there yet, which selects the create branch and logs a
                // create event carrying the new assignments.
                if ((original = findFilterPolicy(repoConn, fpPath, false)) == null) {
                    procedure = createFilterPolicyProcedure(repoConn, policy, null);
                    ServerEvents.logRbsCreateEvent(policy.getPath().toString(), listToString(policy.getAssignments()));
                } else {
                    // findFilterPolicy just read the policy from a procedure at this same path, so
                    // this returns that procedure rather than creating one.
                    procedure = ensureFilterPolicyProcedureExists(repoConn, policy);
                    policy.writeProcedure(repoConn, true, null);

                    // Detach the policy from tables that are no longer in its assignments
                    for (final String path : original.getAssignments()) {
                        // Each path in the old list but not in the new one is unassigned with
                        // writeToPolicy false and writeToResource true, which only clears the
                        // table attribute. The overload still reads the previously stored policy,
                        // because the new one is written later.
                        if (!policy.getAssignments().contains(path))
                            assignFilterPolicy(repoConn, fpPath, path, false, false, true);
                    }
                    // The update event records the assignment lists before and after, each joined
                    // with ";" by listToString.
                    ServerEvents.logRbsUpdateEvent(policy.getPath().toString(),
                            listToString(original.getAssignments()),
                            listToString(policy.getAssignments()));
                }
            }

            // The policy must be stored before the loop below. The 6-arg assignFilterPolicy
            // rebuilds the policy from this procedure and, because writeToPolicy is false, updates
            // a table only when its path is already in the stored assignments. Writing later would
            // leave newly added tables without the table attribute.
            policy.write(procedure);

            // Add the policy to the tables referenced in the new assignments
            for (final String path : policy.getAssignments())
                assignFilterPolicy(repoConn, fpPath, path, true, false, true);
        } finally { WRITE_LOCK.unlock(); }
    }

    /**
     * Single-assignment entry point that updates both the policy's list and the table attribute,
     * then logs an assign or remove event. If the update throws, no event is logged.
     */
    public static void assignFilterPolicy(final RepositoryConnection repoConn, final Path policyPath, final String sqlTablePath, final boolean assign) throws Exception {
        assignFilterPolicy(repoConn, policyPath, sqlTablePath, assign, true, true);
        if (assign) ServerEvents.logRbsAssignEvent(policyPath.toString(), sqlTablePath);
        else ServerEvents.logRbsRemoveEvent(policyPath.toString(), sqlTablePath);
    }

    public static void assignFilterPolicy(final RepositoryConnection repoConn, final Path policyPath, final String sqlTablePath, final boolean assign,
                                          final boolean writeToPolicy, final boolean writeToResource)
      throws Exception {
        // Throws security error 9901012 when no procedure is at policyPath. The FilterPolicy is
        // read fresh from that procedure, so the assignment list consulted next is the stored one.
        final Resource policyProcedure = (Resource) findResource(repoConn, policyPath, (short) 3, true);
        final FilterPolicy fp = new FilterPolicy(policyProcedure);
        assignFilterPolicy(repoConn, fp, policyProcedure, sqlTablePath, assign, writeToPolicy, writeToResource);
    }

    /**
     * The two flags choose which side is written. Worked cases with stored assignments [t1]:
     * assigning t2 with writeToPolicy false and writeToResource true checks t2's columns and
     * caching but leaves t2's attribute untouched, since t2 is not listed. Assigning t1 with the
     * same flags updates t1's attribute. Unassigning with writeToPolicy true and writeToResource
     * false edits only the list and never looks up the table.
     */
    public static void assignFilterPolicy(final RepositoryConnection repoConn, final FilterPolicy fp, final Resource policyProcedure, final String sqlTablePath,
                                          final boolean assign, final boolean writeToPolicy, final boolean writeToResource)
      throws Exception
    {
        // Listeners that call this ignore its exceptions, so for a user without the permission
        // their assignment updates are skipped.
        checkPermission(repoConn);
        repoConn.makeWritable();
        WRITE_LOCK.lock();
        try {
            final List<String> assignments = fp.getAssignments();

            if (assign || writeToResource) {

                // Verify that the columns referenced by the policy are present in the table it is assigned to.
                final Table sqlTable = (Table) findResource(repoConn, new Path(sqlTablePath), (short) 2, true);
                if (assign) {
                    // Only assigning checks that every column the policy uses exists and that
                    // nothing depending on the table is cached. Either check throws before any
                    // side has been written.
                    verifyTableColumns(sqlTable, fp.getColumnNames());
                    verifyCacheIndependence(repoConn, sqlTablePath);
                }
                // Only update the table when removing, when the policy list is written too,
                // or when the table is already in the policy's assignments.
                if (writeToResource)
                    if (!assign || writeToPolicy || assignments.contains(sqlTablePath))
                        setTableFilterPolicy(repoConn, fp, sqlTable, assign);
            }

            // Update the policy's own assignment list
            if (writeToPolicy) {
                // Adding an already listed path or removing an absent one changes nothing in the
                // list, but the policy is still written back to its procedure whenever
                // writeToPolicy is set.
                if (assign) {
                    if (!assignments.contains(sqlTablePath)) assignments.add(sqlTablePath);
                } else if (assignments.contains(sqlTablePath)) assignments.remove(sqlTablePath);
                fp.write(policyProcedure);
            }
        } finally { WRITE_LOCK.unlock(); }
    }



    private static void verifyTableColumns(final Table table, final Set<String> columns)
            throws Exception
    {
        // Stops at the first column the table lacks, and an empty column set passes. Each name is
        // looked up by table.getColumn exactly as the policy gives it.
        for (final String columnName : columns) {
            if (table.getColumn(columnName) == null)
                throw new Exception(MessageFormat
                        .format("Cannot assign filter policy: \"{0}\" does not project a column named \"{1}\".", table
                                .getPath().toString(), columnName));
        }
    }

    /** Fails if any item depending on the table is cached. */
    private static void verifyCacheIndependence(RepositoryConnection repoConn, final String sqlTablePath) throws Exception {
        // The visitor throws on the first visited item with caching enabled, naming that item's
        // path in the message; otherwise the walk completes normally. The table is fetched without
        // a null check, which relies on assignFilterPolicy having already found it at this path.
        Dependency.walk(Dependency.WalkDirection.UP,
                        repoConn.<Metadata>getResource(new Path(sqlTablePath), (short) 2),
                        new Dependency.DependencyVisitor() {
                            @Override
                            public boolean finished(Metadata meta) throws Exception {
                                if (CacheApi.isCacheEnabled(meta))
                                    throw new Exception(MessageFormat.format("Cannot assign filter policy to {0} because dependent item {1} is cached.", sqlTablePath, meta.getPath().toString()));
                                return false;
                            }
                        });
    }

    /** returns true if Metadata has a filter policy procedure (or procedures) */
    public static boolean hasFilterPolicy(final Metadata m) {
        // A missing, blank or non-String attribute counts as no policy. For example, "  " gives
        // false while "/p/a" gives true.
        Object o;
        return (o = m.getAttribute("rbsFilterProcedure")) != null
               && (o instanceof String) && ((String) o).trim().length() > 0;
    }

    /**
     * Throws 9904013 when no readable policy is at fpPath. Each assigned table that still exists
     * has this policy removed from its attribute, and missing tables are skipped silently.
     */
    public static void removeFilterPolicy(final RepositoryConnection repoConn, final Path fpPath) throws Exception {
        checkPermission(repoConn);
        WRITE_LOCK.lock();
        try {
            final FilterPolicy fp = findFilterPolicy(repoConn, fpPath, true);

            repoConn.makeWritable();

            for (final String path : fp.getAssignments()) {
                // The lookup does not throw, so a table that was deleted does not stop the removal
                // from the remaining tables.
                final Resource sqlTable = (Resource) findResource(repoConn, new Path(path), (short) 2, false);
                if (sqlTable != null) setTableFilterPolicy(repoConn, fp, sqlTable, false);
            }

            final Metadata m;
            if ((m = findProcedure(repoConn, fp.getPath())) != null) {
                // "RbsFilterPolicy" is cleared before delete because RbsFilterProcDelValidator
                // rejects deleting a filter policy procedure that still carries it (error
                // 9904015). That validator also rejects a procedure that still has dependents
                // (error 9904019), in which case the delete fails.
                m.setAttribute("RbsFilterPolicy", null);
                m.delete();
            }

            // The delete event lists the assignments the policy had when it was removed.
            ServerEvents.logRbsDeleteEvent(fpPath.toString(), listToString(fp.getAssignments()));
        } finally { WRITE_LOCK.unlock(); }
    }

    // Builds the AND-combined filter predicate of all enabled policies assigned to the resource, or null if there is none
    public static String getFilterExpression(final RepositoryConnection repoConn, final TransactionContext tcontext, final int metadataId,
                                             final String alias)
      throws CompositeException
    {
        // Null is returned in any of these cases: the setting is off, the resource or its
        // "rbsFilterProcedure" attribute is missing, there is no caller transaction and no
        // session, a listed path is empty, or every listed policy is disabled. Example: with
        // "/p/a;/p/b" both enabled and returning "dept = 10" and "region = 'X'", the result is
        // "(dept = 10) AND (region = 'X')". Any failure, including a blank predicate, reaches the
        // caller as a CompositeException.
        if (!isRbsEnabled()) return null;
        READ_LOCK.lock();
        try {
            final Metadata m = repoConn.getResource(metadataId);
            if (m == null) return null;

            final Object o = m.getAttribute("rbsFilterProcedure");
            if (o == null) return null;

            // Because of split, "a;;b" gives an empty middle entry, which makes the method return
            // null at the empty-path check instead of skipping it. A trailing ";" is dropped by
            // split and is harmless.
            final String[] procPathNames = ((String) o).split(";");
            final StringBuffer sb = new StringBuffer();
            boolean isFirst = true;
            // tctx starts as the caller's transaction. The finally below compares the two to tell
            // whether a temporary transaction was created here.
            TransactionContext tctx = tcontext;
            try {
                // Without a caller transaction, the filter procedures run in a temporary one
                if (tctx == null) {
                    final Session session = repoConn.getSession();
                    // Returning here leaves tctx null, equal to tcontext, so the finally does not
                    // attempt a rollback.
                    if (session == null) return null;
                    // The temporary transaction is rolled back in the finally and never committed,
                    // so whatever the filter procedures do in it is discarded.
                    tctx = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0, repoConn, false);
                }
                for (final String procPathName : procPathNames) {
                    if (procPathName.length() == 0) return null;
                    final Path procPath = new Path(procPathName);
                    // findFilterPolicy throws 9904013 when a listed path holds no readable policy,
                    // so a stale entry fails the whole expression rather than being skipped.
                    if (findFilterPolicy(repoConn, procPath, true).isEnabled()) {
                        // Before running, the procedure must exist and have impact level 0, or
                        // this throws 9904013 or 9904014.
                        validateFilterProcNonImpacted(repoConn, procPath);
                        ProcedureRequest req = null;
                        try {
                            // Each procedure is invoked with a single input, the alias as a string
                            // value, and its first output value is taken as the predicate.
                            req = RequestManager.Provider.getInstance().createProcedureRequest(tctx, procPath);
                            final Value[] inputs = new Value[1];
                            inputs[0] = new StringValue(alias);
                            req.invoke(inputs);
                            // The separator is appended after a successful invoke but before the
                            // output check. A blank output throws right after, so a half-built
                            // string is never returned.
                            if (isFirst) isFirst = false;
                            else sb.append(" AND ");

                            final Value filter = req.getOutputValues()[0];
                            if (filter.isNull() || filter.toString().trim().length() == 0)
                                throw new Exception(MessageFormat.format("Security Filter Policy procedure \"{0}\" did not return a valid filter predicate.", procPath));
                            sb.append("(").append(filter.toString()).append(")");
                        } finally {
                            // The request is closed with success status even when invoke or the
                            // output check threw.
                            if (req != null) req.close(Request.REQUEST_STATUS_SUCCESS);
                        }
                    }
                }
                // If isFirst is still true, no enabled policy contributed a predicate.
                return isFirst ? null : sb.toString();
            } catch (final Exception e) {
                throw new CompositeException(e);
            } finally {
                // Only a transaction created here is rolled back; the caller's own transaction is
                // left as it is.
                if (tctx != tcontext) tctx.rollback();
            }
        } finally { READ_LOCK.unlock(); }
    }

    private static void validateFilterProcNonImpacted(final RepositoryConnection repoConn, final Path procPath)
      throws CompositeException
    {
        // Throws 9904013 when no procedure is at the path, and 9904014 when its impact level is
        // not zero.
        final Metadata m = repoConn.getResource(procPath, (short) 3);
        if (m == null) throwSecurityException(9904013, procPath.toString());
        assert m != null;
        if (((Resource) m).getImpactLevel() != 0) throwSecurityException(9904014, procPath.toString());
    }

    /**
     * Runs before commit, only while an import archive and not a backup archive is being applied.
     * Each changed resource that is a filter policy procedure first gets its stored path reset to
     * its actual path, and is disabled if the importing user lacks the permission. It is then
     * written back, and each of its assignments is replayed: a table found at the path gets the
     * table attribute set, and a missing table is removed from the policy's list.
     */
    private static final class RbsProcImportFixupListener implements RepositoryChangeListener {

        public void register(Repository repo) {
            repo.registerPreCommitChangeListener(this, (short) 3, (short) -115, 1, getClass().getCanonicalName());
        }

        @Override
        public void changeEvent(short[] events, final int[] ids, RepositoryConnection before, RepositoryConnection after,
                                AttributeList configAttributes)
        {
            if (events != null && events.length > 0 && Archive.userIsApplyingImportArchive() && !Archive.userIsApplyingBackupArchive()) {
                WRITE_LOCK.lock();
                try {
                    for (final int id : ids) {
                        try {
                            SQLScriptProcedure proc;
                            // The cast throws for a resource that is not an SQLScriptProcedure;
                            // the catch below skips that id and continues with the rest.
                            if ((proc = (SQLScriptProcedure) after.getResource(id)) != null &&
                                FilterPolicy.isFilterPolicyProcedure(proc)) {
                                final FilterPolicy policy = new FilterPolicy(proc);
                                policy.setPath(proc.getPath());

                                // If the current user does not have the correct permissions, we disable the policy
                                if (!getHasPermission(after)) policy.setEnabled(false);

                                // Written before the assignments are replayed, because
                                // assignFilterPolicy rereads the policy from this procedure.
                                policy.write(proc);

                                // The loop iterates this copy's list while assignFilterPolicy
                                // edits a separately read FilterPolicy, so removals do not disturb
                                // the loop. A failure on one assignment is ignored and the rest
                                // are still processed.
                                for (final String assignment : policy.getAssignments())
                                    try {
                                        // if the path exists, then assign the policy to it, otherwise drop it from the policy
                                        final Path targetPath = new Path(assignment);
                                        final Metadata m;
                                        // For an existing table, the assign uses writeToPolicy
                                        // false, so only the table attribute is set; this works
                                        // because the path is already in the stored list. For a
                                        // missing table, the unassign uses writeToResource false,
                                        // so the table is never looked up and only the list entry
                                        // is dropped.
                                        if ((m = after.getResource(targetPath, (short) 2)) != null)
                                            assignFilterPolicy(after, policy.getPath(), assignment, true, false, true);
                                        else
                                            assignFilterPolicy(after, policy.getPath(), assignment, false, true, false);
                                    } catch (Exception e) {
                                        // ignored
                                    }
                            }
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                } finally { WRITE_LOCK.unlock(); }
            }
        }
    }

    // Strips the policy attributes from copies of a filter policy procedure
    private static final class RbsProcCopyFixupListener implements RepositoryChangeListener {
        /**
         * Runs before commit, except while an import or backup archive is applied. The path stored
         * in the policy is compared with the procedure's actual path, and the three attributes are
         * reset only on a mismatch. Resources that are not SQLScriptProcedures or not filter
         * policies are skipped, either by the ignored exception or by the check.
         */
        public void register(Repository repo) {
            repo.registerPreCommitChangeListener(this, (short) 3, (short) -115, 3, getClass().getCanonicalName());
        }

        @Override
        public void changeEvent(
            short[] events,
            final int[] ids,
            RepositoryConnection before,
            RepositoryConnection after,
            AttributeList configAttributes)
        {
            if(events != null && events.length > 0 && !Archive.userIsApplyingImportArchive() && !Archive.userIsApplyingBackupArchive()) {
                WRITE_LOCK.lock();
                try {
                    for (final int id : ids) {
                        try {
                            SQLScriptProcedure proc;
                            if ((proc = (SQLScriptProcedure) after.getResource(id)) != null &&
                                    FilterPolicy.isFilterPolicyProcedure(proc)) {
                                final FilterPolicy policy = new FilterPolicy(proc);
                                // clean up any copied attributes
                                if (!policy.getPath().equals(proc.getPath())) {
                                    // we have to nullify the attributes if they exist
                                    proc.setAttribute("procedureGenerator", null);
                                    proc.setAttribute("RbsFilterPolicy", null);
                                    proc.setAttribute("disallowUIEditing", false);
                                }
                            }
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                } finally {
                    WRITE_LOCK.unlock();
                }
            }
        }
    }

    // Validate the policy signature, and that an enabled policy does not depend on a disabled one
    // and a disabled policy is not used by an enabled one.
    private static final class RbsFilterProcValidator implements Validator {
        /**
         * An enabled policy whose dependency resolves to a type 3 filter policy that is disabled
         * fails with 9904021. A disabled policy with another dependent that is an enabled filter
         * policy fails with 9904020. Both errors name the procedure being validated, not the one
         * it conflicts with. Example: enabling A while it depends on disabled B is refused.
         */
        public void register(Repository repo) {
            repo.registerValidator(this, (short) 3, (short) -115, 3, getClass().getCanonicalName());
        }

        @Override
        public void validate(final Short[] events,
                             final Integer[] ids,
                             final RepositoryConnection before,
                             final RepositoryConnection after,
                             final AttributeList configAttributes)
            throws Exception
        {
            if (events != null && events.length > 0) {


                for (final int id : ids) {
                    final Procedure proc;
                    if ((proc = (Procedure) after.getResource(id)) != null) {
                        if (FilterPolicy.isFilterPolicyProcedure(proc)) {
                            final FilterPolicy fp = new FilterPolicy(proc);
                            fp.setPath(proc.getPath());
                            // The signature is verified for every filter policy procedure, enabled
                            // or not, before the dependency checks run.
                            FilterPolicy.verifyFilterProcedureSignature(proc);
                            if (fp.isEnabled()) {

                                // New or enabling old policy - verify it doesn't reference any disabled policy
                                final List<Dependency> dependencies = proc.getDependencies();
                                if (dependencies != null)
                                    for (final Dependency dep : dependencies) {
                                        final Metadata m;
                                        if ((m = after.getResource(dep.getPath(), dep.getType())) != null &&
                                            m.getType() == 3 &&
                                            FilterPolicy.isFilterPolicyProcedure((Procedure) m) &&
                                            !new FilterPolicy((Resource) m).isEnabled())

                                            RowBasedSecurityApi.throwSecurityException(9904021, proc.getPath().toString());
                                    }
                            } else {
                                // Maybe disabling a policy - is it used by an active policy?
                                final Collection<Dependent> deps = after.getDependents(id);
                                if (deps != null)
                                    for (final Dependent dep : deps) {
                                        if (id == dep.getId()) continue; // skip the procedure being changed
                                        final Metadata m;
                                        if ((m = after.getResource(dep.getId())) != null &&
                                            m.getType() == 3 &&
                                            FilterPolicy.isFilterPolicyProcedure((Procedure) m) &&
                                            new FilterPolicy((Resource) m).isEnabled())

                                            RowBasedSecurityApi.throwSecurityException(9904020, proc.getPath().toString());
                                    }
                            }
                        }
                    }
                }
            }
        }
    }

    // Vetoes deleting a filter policy procedure that is still marked as a policy or still has dependents.
    private static final class RbsFilterProcDelValidator implements Validator {
        /**
         * Skipped while a backup archive is applied. A filter policy procedure that still carries
         * "RbsFilterPolicy" is refused with 9904015, which is why removeFilterPolicy clears it
         * before deleting. One with any dependents is refused with 9904019.
         */
        public void register(Repository repo) {
            repo.registerValidator(this, (short) 3, (short) -115, 4, getClass().getCanonicalName());
        }

        @Override
        public void validate(final Short[] events, final Integer[] ids, final RepositoryConnection before, final RepositoryConnection after,
                             final AttributeList configAttributes)
            throws Exception
        {
            if (!Archive.userIsApplyingBackupArchive() && events != null && events.length > 0) {
                for (final int id : ids) {
                    final Procedure proc;

                    if ((proc = (Procedure) after.getResource(id, false)) != null && FilterPolicy.isFilterPolicyProcedure(proc)) {

                        if (proc.getAttribute("RbsFilterPolicy") != null)
                            RowBasedSecurityApi.throwSecurityException(9904015, proc.getPath().toString());

                        final Collection deps = after.getDependents(id);
                        if (deps != null && !deps.isEmpty())
                            RowBasedSecurityApi.throwSecurityException(9904019, proc.getPath().toString());
                    }
                }
            }
        }
    }

    // Vetoes deleting a table with assigned filter policies when the user lacks the RBS permission.
    private static final class RbsTableDelValidator implements Validator {

        /**
         * Skipped while a backup archive is applied or when there are no events. Tables without
         * policies pass. For the others, the permission is checked against the connection from
         * before the change, and any failure becomes error 9904016 naming the table.
         */
        public void register(Repository repo) {
            repo.registerValidator(this, (short) 2, (short) -121, 4, getClass().getCanonicalName());
            repo.registerValidator(this, (short) 2, (short) -120, 4, getClass().getCanonicalName());
        }

        @Override
        public void validate(final Short[] events,
                             final Integer[] ids,
                             final RepositoryConnection before,
                             final RepositoryConnection after,
                             final AttributeList configAttributes)
          throws Exception
        {
            if (Archive.userIsApplyingBackupArchive() || events == null || events.length <= 0) return;

            for (final int id : ids) {
                final Table table = (Table) after.getResource(id, false);
                if (table != null) {
                    final String[] procPaths = getTableFilterPolicyProcPaths(table);
                    if (procPaths != null && procPaths.length == 0) continue;
                    try {

                        // This throws an exception if you do not have the correct permission
                        RowBasedSecurityApi.checkPermission(before);
                    } catch (final Exception e) {
                        // Users without the RBS permission may not delete a secured table
                        RowBasedSecurityApi.throwSecurityException(9904016, table.getPath().toString());
                    }
                }
            }
        }
    }

    /**
     * For a table with policies, and a caller holding the permission checked on the connection
     * from before the change, the table path is removed from each listed policy's assignment list
     * only. writeToResource is false, so the table itself is not looked up. The try wraps the
     * whole loop: a failure, including a missing permission or a policy that no longer exists, is
     * ignored, and the policies after the failing one are left unchanged.
     */
    private static final class RbsTableDelListener implements RepositoryChangeListener {

        public void register(Repository repo) {
            repo.registerPreCommitChangeListener(this, (short) 2, (short) -121, 4, getClass().getCanonicalName());
            repo.registerPreCommitChangeListener(this, (short) 2, (short) -120, 4, getClass().getCanonicalName());
        }

        @Override
        public void changeEvent(short[] events, int[] ids, RepositoryConnection before, RepositoryConnection after,
                                AttributeList configAttributes)
          {
            if (events != null && events.length > 0) for (final int id : ids) {
                final Table table;
                if ((table = (Table) after.getResource(id, false)) != null) {

                    final String[] procPaths = getTableFilterPolicyProcPaths(table);
                    if (procPaths != null && procPaths.length == 0) continue;

                    try {
                        RowBasedSecurityApi.checkPermission(before);

                        final String tablePathStr = table.getPath().toString();

                        // Remove the deleted table from each assigned policy
                        for (final String pathStr : procPaths)
                            assignFilterPolicy(after, new Path(pathStr), tablePathStr, false, true, false);
                    } catch (final Exception e) { /* ignored */ }
                }
            }
        }
    }

    /**
     * For each table in the change whose "rbsFilteredTablePath" differs from its own path, the
     * dependency on each listed policy procedure is removed and both attributes are cleared.
     * Example: a table at /a/t recording /a/s drops its policies, while one recording /a/t keeps
     * them. Tables with no listed policies are left alone.
     */
    private static final class RbsTableCreateFixupListener implements RepositoryChangeListener {

        public void register(Repository repo) {
            repo.registerPreCommitChangeListener(this, (short) 2, (short) -121, 1, getClass().getCanonicalName());
            repo.registerPreCommitChangeListener(this, (short) 2, (short) -120, 1, getClass().getCanonicalName());
        }

        @Override
        public void changeEvent(short[] events, int[] ids, RepositoryConnection before, RepositoryConnection after,
                                AttributeList configAttributes)
        {
            if (events != null && events.length > 0) for (final int id : ids) {
                final Table table;
                if ((table = (Table) after.getResource(id)) != null) {

                    // If the table carries policy attributes recorded for a different path, drop the policies and their dependencies
                    final String[] procPaths = getTableFilterPolicyProcPaths(table);
                    if (procPaths != null && procPaths.length > 0 && !table.getPath().toString().equals((String) table.getAttribute("rbsFilteredTablePath"))) {
                        for (final String procPath : procPaths) table.removeDependency(new Dependency((short) 3, new Path(procPath)));

                        table.setAttribute("rbsFilterProcedure", null);
                        table.setAttribute("rbsFilteredTablePath", null);
                    }
                }
            }
        }
    }

    // Changed tables must keep projecting the columns used by their assigned filter policies
    private static final class RbsTableProjectionValidator implements Validator {

        /**
         * Skipped while a backup archive is applied. Listed policies whose procedure no longer
         * exists are skipped rather than reported. Example: a table redefined without a column
         * dept that an assigned policy uses fails with 9904017, giving the table, the policy and
         * the column.
         */
        public void register(Repository repo) {
            repo.registerValidator(this, (short) 2, (short) -121, 2, getClass().getCanonicalName());
            repo.registerValidator(this, (short) 2, (short) -120, 2, getClass().getCanonicalName());
        }

        // Will throw an exception if the table breaks/invalidates any assigned filters
        @Override
        public void validate(final Short[] events,
                             final Integer[] ids,
                             final RepositoryConnection before,
                             final RepositoryConnection after,
                             final AttributeList configAttributes)
          throws Exception
        {
            if (Archive.userIsApplyingBackupArchive() || events == null || events.length <= 0) return;

            for (final int id : ids)
            {
                final Table table;
                if ((table = (Table) after.getResource(id, false)) != null) {
                    final String[] procPaths = getTableFilterPolicyProcPaths(table);

                    // Definitively nothing to do
                    if (procPaths == null || procPaths.length == 0) continue;

                    // Re-validate each policy attached to this table
                    for (final String procPath : procPaths) {
                        final Procedure proc;

                        // if it's present, then get the attached filter policy, and verify the columns it uses.
                        if ((proc = (Procedure) after.getResource(new Path(procPath), (short) 3)) != null) {
                            final FilterPolicy fp = new FilterPolicy(proc);

                            // All columns must exist in the table.
                            for (final String colName : fp.getColumnNames()) {
                                if (table.getColumn(colName) == null)
                                    // Only the first missing column is reported.
                                    RowBasedSecurityApi.throwSecurityException(9904017, table.getPath().toString(), fp.getPath().toString(), colName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only while an import or backup archive is applied. For each table, every policy listed
     * on its version from before the change is reassigned to the table as it is after the change.
     * Because writeToPolicy is false, assignFilterPolicy sets the table attribute only if the
     * policy's stored list already holds the table's current path. A table absent before the
     * change yields an empty list, and failures on individual policies are ignored.
     */
    private static final class RbsTableImportFixupListener implements RepositoryChangeListener {

        public void register(Repository repo) {
            repo.registerPreCommitChangeListener(this, (short) 2, (short) -121, 2, getClass().getCanonicalName());
            repo.registerPreCommitChangeListener(this, (short) 2, (short) -120, 2, getClass().getCanonicalName());
        }

        // After an import or backup, re-assign the policies the table had before to the imported table
        @Override
        public void changeEvent(short[] events,
                                final int[] ids,
                                final RepositoryConnection before,
                                final RepositoryConnection after,
                                final AttributeList configAttributes)
      {
            if ((Archive.userIsApplyingBackupArchive() || Archive.userIsApplyingImportArchive()) &&
                events != null && events.length > 0) for (final int id : ids)
            {
                final Table afterTable;
                if ((afterTable = (Table) after.getResource(id)) != null) {

                    final Table beforeTable = (Table) before.getResource(id);

                    final String[] afterPaths = getTableFilterPolicyProcPaths(afterTable);

                    final String[] beforePaths = getTableFilterPolicyProcPaths(beforeTable);

                    for (final String path : beforePaths) {
                        for (final String maybeMatch : afterPaths)
                            if (path.equalsIgnoreCase(maybeMatch)) break;

                        try {
                            assignFilterPolicy(after, new Path(path), afterTable.getPath().toString(), true, false, true);
                        } catch (final Exception e) {
                            // ignored
                        }
                    }
                }
            }
        }
    }


    /**
     * Joins the items with ";" in list order, and a null or empty list gives "". Example: ["/t/a",
     * "/t/b"] gives "/t/a;/t/b", the form getTableFilterPolicyProcPaths splits again.
     */
    private static String listToString(final List<String> list) {
        if (list == null || list.size() == 0) return "";
        final StringBuffer buf = new StringBuffer();
        for (final String item : list) {
            if (buf.length() != 0) buf.append(";");
            buf.append(item);
        }
        return buf.toString();
    }

    // Attaches/Detaches filter policy(ies).  One or many policies may be attached to a single table.
    private static void setTableFilterPolicy(final RepositoryConnection repoConn, final FilterPolicy fp, final Metadata m,
                                             final boolean isAssign)
      throws Exception
    {

        // Our policy attribute is a ; delimited string of policy procedure paths
        final String[] paths = getTableFilterPolicyProcPaths(m);

        // No others on it - just set to ours
        if (paths.length == 0 && isAssign) {
            // When the table has no policies yet, the attribute becomes just this policy's path.
            m.setAttribute("rbsFilterProcedure", fp.getPath().toString());
        } else {
            // merge with the existing assignments
            {
                // Merging goes through a HashSet, which drops duplicates but does not keep order,
                // so the rewritten attribute may list paths in any order. Example: "/p/a;/p/b"
                // plus /p/c gives all three paths in set order, and removing /p/a leaves the other
                // two. Removing the last path leaves "", and an unassign on a table with no
                // policies also ends here and writes "".
                @SuppressWarnings("rawtypes") final Set pathSet = new HashSet();
                for (final String path : paths) pathSet.add(path);
                final String procPath = fp.getPath().toString();
                if (isAssign) pathSet.add(procPath);
                else pathSet.remove(procPath);

                final StringBuffer sb = new StringBuffer();
                boolean first = true;
                final Iterator it = pathSet.iterator();
                while (it.hasNext()) {
                    final String p = (String) it.next();
                    if (!first) sb.append(";");
                    else first = false;
                    sb.append(p);
                }

                m.setAttribute("rbsFilterProcedure", sb.toString());
            }
        }

        // The table's current path is recorded on every call, even for a removal.
        // RbsTableCreateFixupListener compares it with the table's path to drop attributes
        // recorded for another path. ImpactApi.testImpact then runs on the changed table.
        m.setAttribute("rbsFilteredTablePath", m.getPath().toString());

        ImpactApi.testImpact(repoConn, m);
    }

    // Filter procs are semicolon delimited text names
    public static String[] getTableFilterPolicyProcPaths(final Metadata m) {
        // Null metadata, a missing attribute or a blank value give an empty array, never null.
        // Otherwise the value is split on ";": "/p/a;/p/b" gives two entries, an inner empty
        // segment stays as "", and trailing empty segments are dropped by String.split. A
        // non-String attribute value makes the cast throw ClassCastException.
        if (m == null) return new String[0];

        // Our policy attribute is a ; delimited string of policy procedure paths
        final Object o = m.getAttribute("rbsFilterProcedure");
        if (o == null || ((String)o).trim().length() == 0) return new String[0];

        return ((String)o).split(";");
    }


    //=================================== Support Methods ==================================


    private static Resource ensureFilterPolicyProcedureExists(final RepositoryConnection repoConn, final FilterPolicy policy) throws Exception {
        // Returns the procedure already at the policy's path, and creates one only when none
        // exists there.
        final Resource proc;
        // Caller has locked
        return (proc = repoConn.getResource(policy.getPath(), (short) 3)) != null ? proc
          : createFilterPolicyProcedure(repoConn, policy, null);
    }

    // caller has already locked
    private static Resource createFilterPolicyProcedure(final RepositoryConnection repoConn,
                                                       final FilterPolicy policy, final SQLScriptProcedure originalProc)
      throws Exception
    {
        // Creates any missing folders on the policy's path, then creates an empty resource named
        // after the policy in that folder and grants MEMBER_IDS_ADMIN explicit privileges with
        // flag 3. Finally the policy writes its procedure, receiving originalProc, which is null
        // except from the move branch of upsertFilterPolicy.
        final Path procFolder = new Path(policy.getFolder());

        ensureFolderExists(repoConn, procFolder);

        final SQLScriptProcedure proc = (SQLScriptProcedure)
          CreateResourceApi.createResource(repoConn, procFolder, (short) 3, (short) -115, policy.getName(), "", false);

        // Restrict the procedure to administrators
        setMetadataPrivileges(repoConn, proc.getId(), MEMBER_IDS_ADMIN, 3);
        policy.writeProcedure(repoConn, proc, false, originalProc);

        return proc;
    }

    /**
     * Walks from the root container one path part at a time, creating each missing type 1
     * container with (short) -10 and granting MEMBER_IDS_ALL privileges with flag 1; existing
     * folders keep their privileges. Example: for /a/b with only /a present, just b is created.
     * The argument is returned unchanged, so callers can pass the result straight into a lookup.
     */
    private static Path ensureFolderExists(final RepositoryConnection repoConn, final Path folderPath) {
        // Descend the folder structure of the path parts, creating missing folders
        // must lock before calling this
        Container
          current = (Container) repoConn.getResource(Path.ROOT, (short) 1),
          next;

        for (final String folderName : folderPath.getParts()) {
            if ((next = (Container) current.getChild(folderName, (short) 1)) == null) {
                next = (Container) current.createMetadata(folderName, (short) 1, (short) -10);
                setMetadataPrivileges(repoConn, next.getId(), MEMBER_IDS_ALL, 1);
            }
            current = next;
        }

        return folderPath;
    }

    private static void setMetadataPrivileges(final RepositoryConnection repoConn, final int metadataId, final int[] memberIds, final int flags) {
        AuthorizationManager.Provider.getInstance().setExplicitPrivilege(repoConn, metadataId, memberIds, flags);
    }

    // Test if a user can view/apply RBS
    private static void checkPermission(final RepositoryConnection repoConn) {
        // Callers treat a failure here as denial; the table delete validator turns any exception
        // into error 9904016. getHasPermission below only reports the permission, for the import
        // listener that disables a policy instead of failing.
        AuthorizationManager.Provider.getInstance().verifyPermission(repoConn, RowBasedSecurityPermission.INSTANCE);
    }

    private static boolean getHasPermission(final RepositoryConnection repoConn) {
        return AuthorizationManager.Provider.getInstance().hasPermission(repoConn, RowBasedSecurityPermission.INSTANCE);
    }

    // Looks up the resource of the given type, optionally throwing if it is absent
    private static Metadata findResource(final RepositoryConnection repoConn, final Path path, final short type, final boolean throwIfAbsent)
      throws Exception
    {
        // With throwIfAbsent false, a missing resource yields null; otherwise error 9901012 names
        // the path.
        final Metadata m;
        if ((m = repoConn.getResource(new Path(path), type)) == null && throwIfAbsent)
            RowBasedSecurityApi.throwSecurityException(9901012, path.toString());

        return m;
    }

    /**
     * Reads the policy into a fresh FilterPolicy from the procedure at path. When read returns
     * false, the method throws 9904013 if throwIfAbsent is set and returns null otherwise, because
     * the else binds to the inner if.
     */
    private static FilterPolicy findFilterPolicy(final RepositoryConnection repoConn, final Path path, final boolean throwIfAbsent)
      throws Exception
    {
        final FilterPolicy result = new FilterPolicy();
        if (!readFilterPolicy(result, (Resource) findProcedure(repoConn, path)))
            if (throwIfAbsent) RowBasedSecurityApi.throwSecurityException(9904013, path.toString());
            else return null;
        return result;
    }

    // returns false if this is not a filter procedure
    private static boolean readFilterPolicy(final FilterPolicy result, final Resource resource) throws XmlException {return result.read(resource); }

    /**
     * A missing procedure yields null here and never throws.
     */
    private static Metadata findProcedure(final RepositoryConnection repoConn, final Path path) throws Exception {
        return findResource(repoConn, path, (short) 3, false);
    }

    /**
     * Always throws an ApiException in category "Security" carrying the code and the arguments.
     * The void return lets callers write it as a statement, and nothing after it runs when it
     * fires.
     */
    private static void throwSecurityException(final int code, final String... argv) {
        throw new ApiException("Security", code, (Object[]) argv);
    }


    //==================================== Listeners Methods ================================

    public static final void registerListeners() {
        // Installs each validator and pre-commit listener on the default repository, plus the two
        // rebind listeners keyed by type 3 and type 2. Each call registers fresh instances.
        final Repository repo = DefaultRepositoryManager.getInstance().getRepository();
        new RbsProcImportFixupListener().register(repo);   // Re-applies the assignments of imported filter policies
        new RbsFilterProcValidator().register(repo);       // Keeps enabled policies from depending on disabled ones
        new RbsTableCreateFixupListener().register(repo);  // Clears policy attributes recorded for another table path
        new RbsFilterProcDelValidator().register(repo);    // Vetoes deleting a filter policy procedure still in use
        new RbsTableDelValidator().register(repo);         // Vetoes deleting a secured table without the RBS permission
        new RbsTableDelListener().register(repo);          // Removes a deleted table from its policies' assignments
        new RbsTableProjectionValidator().register(repo);  // Keeps the columns used by assigned policies
        new RbsTableImportFixupListener().register(repo);  // Re-assigns policies to imported tables
        new RbsProcCopyFixupListener().register(repo);     // Removes the filter policy attributes from copied procedures

        RebindApi.registerRebindListener(new RbsFilterProcMoveListener(), (short) 3); // Updates references on filter procedure move
        RebindApi.registerRebindListener(new RbsTableMoveRebindListener(), (short) 2); // Updates assignments on table move
    }

    //==================================== Listener Classes ====================================

    // Updates the filter policies assigned to a table when the table is moved
    private static final class RbsTableMoveRebindListener implements RebindApi.RebindListener {

        /**
         * Tables without policies, and any move while an archive is applied, are left alone. Each
         * listed policy path is mapped through moveMap. Procedures that moved in the same
         * operation contribute their new path, and unmoved ones keep their path and have their
         * assignment list moved to the new table path.
         */
        @Override
        public void moveEvent(Metadata before, Metadata after, Map<ResourceRef, ResourceRef> moveMap) {
            final String[] beforeProcs = getTableFilterPolicyProcPaths(before);
            if (beforeProcs == null || beforeProcs.length == 0 || Archive.userIsApplyingBackupArchive() || Archive.userIsApplyingImportArchive()) return;

            // Support when multiple policies are attached to the table.
            final ArrayList<String> fpPaths = new ArrayList<String>();
            String procAfterPath;
            boolean writeRequired = false;

            for (final String procPath : beforeProcs) {
                // getAdjustedPath returns a different path only when the policy procedure moved in
                // the same operation. An unmoved procedure returns its own path and takes the else
                // branch.
                if (!procPath.equals(procAfterPath = RbsFilterProcMoveListener.getAdjustedPath(procPath, moveMap, (short) 3))) {
                    fpPaths.add(procAfterPath);
                } else {
                    writeRequired = true;
                    fpPaths.add(procPath);
                    // procedure was not part of the move; move the assignment to the new table path
                    try {
                        final FilterPolicy fp;
                        // For an unmoved procedure only its assignment list is updated: the old
                        // table path is removed and the new one added, both with writeToResource
                        // false. The table attribute is rewritten after the loop instead. Failures
                        // are ignored.
                        if ((fp = findFilterPolicy(after.getConnection(), new Path(procPath), false)) != null) {
                            assignFilterPolicy(after.getConnection(), fp.getPath(), before.getPath().toString(), false, true, false);
                            assignFilterPolicy(after.getConnection(), fp.getPath(), after.getPath().toString(), true, true, false);
                        }
                    } catch (final Exception squelched) { /* ignored */ }
                }
            }

            // The attribute is rewritten only when at least one procedure stayed in place.
            // Example: with policies /p/a and /p/b where only /p/a moved to /q/a, the result is
            // "/q/a;/p/b". If every procedure moved, the attribute is not rewritten here.
            if (writeRequired) after.setAttribute("rbsFilterProcedure", listToString(fpPaths));
        }
    }


    // Support for watching filter procedures for move, to search and fix tables assigned to it.
    private static final class RbsFilterProcMoveListener implements RebindApi.RebindListener {

        /**
         * For a filter policy procedure whose path changed, outside archive application, the
         * policy is detached from its tables, rewritten with its new path and adjusted list, then
         * reattached. Afterwards, every SQLScriptProcedure that depended on the old procedure and
         * reads as a filter policy has its references to the old path replaced with the new one.
         */
        @Override
        public void moveEvent(Metadata before, Metadata after, Map<ResourceRef, ResourceRef> moveMap) {
            // An XmlException that escapes the per-dependent handling is swallowed. Any other
            // exception, including one from assignFilterPolicy, is rethrown wrapped in
            // RuntimeException, since moveEvent declares no checked exceptions.
            try {
                FilterPolicy fp;
                if ((fp = findFilterPolicy(after.getConnection(), after.getPath(), false)) != null) {
                    if (!before.getPath().equals(after.getPath()) && // moved?
                             !Archive.userIsApplyingBackupArchive() && !Archive.userIsApplyingImportArchive())
                    try {
                        WRITE_LOCK.lock();

                        // Table paths are mapped through moveMap, so tables moved together with
                        // the procedure are addressed at their new location.
                        final ArrayList<String> assignedTables = new ArrayList<String>();
                        for (final String assignment : fp.getAssignments())
                            assignedTables.add(getAdjustedPath(assignment, moveMap, (short) 2));

                        // Detaching uses fp while it still has the path it was read with, so that
                        // path is what setTableFilterPolicy removes from each table's attribute.
                        for (final String assignment : assignedTables)
                            assignFilterPolicy(after.getConnection(), fp, (Resource) after, assignment, false, false, true);

                        // Path and list must be written before reattaching. The 6-arg overload
                        // rereads them from the procedure and updates only tables already in the
                        // stored list.
                        fp.setPath(after.getPath());
                        fp.setAssignments(assignedTables);
                        fp.write((Resource) after);

                        for (final String assignment : assignedTables)
                            assignFilterPolicy(after.getConnection(), after.getPath(), assignment, true, false, true);

                    } finally { WRITE_LOCK.unlock(); }
                }

                // Update other filter policies that reference the moved procedure
                final RepositoryConnection repoConn = before.getConnection();
                // Dependents are looked up on the connection of the before state, and each is
                // resolved on the after connection. The write lock is taken separately for each
                // dependent.
                final Collection<Dependent> depSet = repoConn.getDependents(before);
                Object o;
                for (Iterator<Dependent> iter = depSet.iterator(); iter.hasNext(); )
                    if ((o = iter.next()) != null && o instanceof Dependent) {
                        final Dependent dep = (Dependent) o;
                        final Resource resource;
                        if ((resource = after.getConnection().getResource(dep.getId())) != null &&
                              resource instanceof SQLScriptProcedure) {
                            try {
                                WRITE_LOCK.lock();
                                boolean writtenTo = false;

                                fp = new FilterPolicy();
                                // read returns false for dependents that are not filter policies,
                                // and those are skipped.
                                if (fp.read(resource)) {

                                    final String beforePath = before.getPath().toString();
                                    final String afterPath = after.getPath().toString();

                                    // Example: when /p/a moves to /q/a, a rule of type PROCEDURE
                                    // whose data is /p/a becomes /q/a, while rules of other types
                                    // or with other data stay as they are. Policy group entries
                                    // are matched the same way, by exact string.
                                    final FilterPolicy.PolicyRule pr;

                                    // Fix up every rule referencing the moved procedure to the new path
                                    if ((pr = fp.getDefaultRule()) != null && pr.getType() == FilterPolicy.FilterType.PROCEDURE &&
                                        beforePath.equals(pr.getData())) {
                                        pr.setData(afterPath);
                                        writtenTo = true;
                                    }

                                    final List<FilterPolicy.PolicyRule> memberRules;
                                    if ((memberRules = fp.getMemberRules()) != null) {
                                        FilterPolicy.PolicyRule memberRule;
                                        for (final FilterPolicy.PolicyRule memberRulePr : memberRules)
                                            if ((memberRule = memberRulePr) != null && memberRule.getType() == FilterPolicy.FilterType.PROCEDURE &&
                                                beforePath.equals(memberRule.getData())) {
                                                memberRule.setData(afterPath);
                                                writtenTo = true;
                                            }
                                    }

                                    // Fix up the policy group entries referencing the moved procedure
                                    final FilterPolicy.PolicyGroup policyGroup;
                                    if ((policyGroup = fp.getPolicyGroup()) != null) {
                                        final ArrayList<String> policyList;
                                        if ((policyList = policyGroup.getPolicyList()) != null) {
                                            String policyPathName;
                                            for (int i = 0; i < policyList.size(); i++) {
                                                if (beforePath.equals((policyPathName = policyList.get(i)))) {
                                                    policyList.set(i, afterPath);
                                                    writtenTo = true;
                                                }
                                            }
                                        }
                                    }

                                    // Written only when a rule or group entry changed, so
                                    // untouched dependents are not rewritten.
                                    if (writtenTo) fp.write(resource);
                                }
                            } catch (final XmlException e) {
                                // An unreadable dependent is skipped so the remaining dependents are still updated.
                                if (logger.isDebug()) logger.debug(e.getMessage());
                            } finally { WRITE_LOCK.unlock(); }
                        }
                    }
            } catch (XmlException wontHappen) {
                // swallow
            } catch (final Exception e) { throw new RuntimeException(e); }
        }

        /**
         * Scans moveMap keys in turn, and the first key with a matching type and an exactly equal,
         * case-sensitive path string wins. Example: a key (type 2, /a/t) mapped to /b/t turns
         * "/a/t" into "/b/t". Any unmatched path is returned unchanged.
         */
        static String getAdjustedPath(String basePath, Map<ResourceRef, ResourceRef> moveMap, short metadataType) {
            for (final ResourceRef ref : moveMap.keySet())
                if (ref.getType() == metadataType && ref.getPath().toString().equals(basePath))
                    return moveMap.get(ref).getPath().toString();
            return basePath;
        }
    }
}
