/*
 * Provides the server's repository resource operations as static methods: copying, moving,
 * deleting, locking and unlocking, lookups, change detection for clients, reading and writing
 * privileges, rebinding dependencies, changing owners, and converting between SQL text and encoded
 * models. Most public entry points that take a TransactionContext verify the session first. They
 * then take the writable repository connection and require effective right 1 through the shared
 * AuthorizationManager before calling a package-private or private helper that does the work.
 * Several operations run in two phases, so nothing is written until every input has been resolved
 * and checked. Examples are the copy preparation followed by one archive build and apply, and the
 * privilege updates that validate all entries before setting any. The only shared mutable state is
 * the static logger and authorization manager; every other value travels through parameters.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.cdms.webapi.support.WResourceEntry;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.ProfileTime;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.archive.ArchiveChangeInfo;
import com.telrator.common.logging.Logger;
import com.telrator.common.model.Model;
import com.telrator.common.model.ModelCoder;
import com.telrator.common.model.ModelConstructor;
import com.telrator.common.model.RebindConvertor;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.oldtransform.OldTransformModel;
import com.telrator.common.oldtransform.OldTransformModelCoder;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.xquery.XQueryModel;
import com.telrator.common.xquery.XQueryModelCoder;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.api.ws.resource.PathTypePair;
import com.telrator.server.api.ws.resource.RebindRule;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.model.GridResolverServerImpl;
import com.telrator.server.namespace.NamespaceLoader;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Connector;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.LockState;
import com.telrator.server.repository.Member;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryAuthException;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.ResourceDescription;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.Trigger;
import com.telrator.server.repository.User;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.PrivilegeEntry;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.session.SessionTlv;
import com.telrator.server.soa.deployment.SoaProject;
import com.telrator.server.soa.deployment.store.BundleStoreManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceApi {

    /**
     * Used only for the debug dumps behind getResourceUpdates and for the error logged when
     * throwRepositoryAuthException cannot resolve the current user.
     */
    static Logger logger = Logger.getLogger(ResourceApi.class.getName());
    /**
     * Obtained once when the class loads; every right check (verifyEffectiveRight,
     * hasEffectiveRight) and every resource or column privilege lookup in this class goes through
     * this single instance.
     */
    static AuthorizationManager azm = AuthorizationManager.Provider.getInstance();

    /**
     * Both values are passed to the MemoryChecker built in changeOwner; MIN_REQUIRED_MEMORY is
     * 20e6 cast to long, that is 20,000,000.
     */
    private static int MEMORY_CHECK_INTERVAL = 100;
    private static long MIN_REQUIRED_MEMORY = (long) 20e6;
    /**
     * findResources divides maxResults by this ratio with integer division to get the minimum
     * result count, so maxResults 100 gives 20, and any maxResults below 5 gives 0.
     */
    private static int METADATA_SEARCH_MAX_MIN_RATIO = 5;

    // Privilege masks
    private static final int MASK_RWG = 131;

    /**
     * 135 is 131 plus bit 4 (128 + 4 + 2 + 1); stripInnappropriatePrivileges applies it to type 3,
     * so 255 on type 3 becomes 135.
     */
    private static final int MASK_RWEG = 135;

    /**
     * 155 is 128 + 16 + 8 + 2 + 1; used for type 5 through stripInnappropriateColumnPrivileges and
     * when table privileges are pushed down to columns.
     */
    private static final int MASK_RWSUG = 155;

    /**
     * 251 is 128 + 64 + 32 + 16 + 8 + 2 + 1, every bit up to 255 except 4; applied to types 2 and
     * 4, so 255 on type 2 becomes 251.
     */
    private static final int MASK_RWSUIDG = 251;

    /**
     * Pulls path, type and subtype from the metadata and delegates, so callers that already hold
     * the resource (lock and unlock) need not read those fields themselves.
     */
    public static void logMetadataHistoryChangeEvent(Metadata meta, String eventAction) throws Exception {
        logMetadataHistoryChangeEvent(meta.getPath(),
                                      meta.getType(),
                                      meta.getSubType(),
                                      eventAction);
    }

    /**
     * Writes a history annotation on a separate read-write connection that this method opens and
     * owns, not on the caller's transaction. The annotation names the path, the type and subtype
     * strings from ConvertApi, the action word and the acting user. For example, a destroy records
     * text of the form resource at path "/a/b" with type "..." subtype "..." was destroyed by user
     * "..." in domain "...". The success path closes the connection with true; the finally block
     * closes it with false only when an exception left it open.
     */
    public static void logMetadataHistoryChangeEvent(Path p, short type, short subtype, String eventAction) throws Exception {
        RepositoryConnection repoConn = null;
        try {
            repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
            repoConn.setBypassClusterCheck(true);
            String userName = "UNKNOWN";
            String domainName = "UNKNOWN";
            // The session user may be absent for this thread; then both user name and domain stay
            // "UNKNOWN" instead of failing the log call.
            final User user = SessionTlv.getUserInThread(repoConn);
            if (user != null) {
                userName = user.getName();
                domainName = user.getDomain().getName();
            }
            repoConn.setAnnotation("resource at path \"" + p.toString() + "\" with type \"" +
                                   ConvertApi.convertMetadataTypeToTypeString(type) + "\" subtype \"" +
                                   ConvertApi.convertMetadataSubtypeToSubtypeString(subtype) + "\" was " + eventAction +
                                   " by user \"" + userName + "\" in domain \"" + domainName + "\"");
            // Closing with true is the only path that keeps the annotation; any exception before
            // this point leaves the connection open, and the finally block then closes it with
            // false.
            repoConn.close(true);
        } catch (Exception e) {
            throw e;
        } finally {
            if (repoConn != null && ! repoConn.isClosed()) {
                repoConn.close(false);
            }
        }
    }
    //
    // This method throws an ApiException
    // if the resource is locked by someone other than the user.
    //
    public static void checkMayUpdateIfLocked(RepositoryConnection repoConn, Resource resource, Path path) {
        // Resources that are null or whose change id is zero or negative skip the check entirely.
        // An unlocked resource passes, and so does one locked by the user in the current identity
        // context. A lock held by anyone else raises NotAllowed 9901492 with the path and the
        // owner's name and domain, so callers must run this before changing the resource.
        if (resource != null && resource.getCid() > 0) {
            LockState lockState = null;
            try {
                lockState = resource.getLockState();
            } catch (IllegalStateException ise) {
                throw ise;
            }
            if (lockState != null) {
                if (lockState.getOwnerId() != IdentityService.Provider.getInstance().getUserIdInContext()) {
                    // The owner is looked up only to fill the message arguments; the lock state
                    // alone decides whether to throw.
                    User owner = repoConn.getUser(lockState.getOwnerId());
                    throw new ApiException("NotAllowed", 9901492, new Object[]{path, owner.getName(), owner.getDomain().getName()});
                }
            }
        }
    }
    //
    // =============================================
    //
    public static boolean resourceExists(RepositoryConnection repoConn, Path path, short type) {
        azm.verifyEffectiveRight(repoConn, 1);
        return repoConn.getResource(path, type, 0) != null;
    }
    //
    // =============================================
    //
    /**
     * Merges two folders. Used by copy.
     */
    private static Collection recursiveMerge(RepositoryConnection repoConn, Metadata targetFolder, Metadata sourceFolder, ArchiveChangeInfo info) {
        // Builds the archive entries for copying sourceFolder's children into targetFolder and
        // records each relocation in info. Source children the caller cannot read (privilege 1)
        // are silently left out. When the target already has a child with the same name and type,
        // the caller must hold privilege 2 on it. If that child is type 1, the two are merged one
        // level deeper instead of being copied whole. Every other child becomes one entry
        // relocated to the target folder's path plus the child's name.
        List entries = new ArrayList();
        for (Iterator it = sourceFolder.getChildren().iterator(); it.hasNext();) {
            Metadata child = (Metadata) it.next();

            if (!azm.hasEffectiveResourcePrivilege(repoConn, child, 1)) {
                continue;
            }

            Metadata targetChild = targetFolder.getChild(child.getName(), child.getType());
            if (targetChild != null) {
                if (!azm.hasEffectiveResourcePrivilege(repoConn, targetChild, 2)) {
                    // The lookup with access 2 runs first, so whatever that call raises for the
                    // missing privilege surfaces before the bare IllegalArgumentException below is
                    // reached.
                    targetFolder.getConnection().getResource(targetChild.getId(), 2);
                    throw new IllegalArgumentException();
                }

                // A matching type-1 child contributes only the entries from its own merge and is
                // not added as a whole, so the existing target folder and its other contents are
                // kept.
                if (child.getType() == 1) {
                    entries.addAll(recursiveMerge(repoConn, targetChild, child, info));
                    continue;
                }
            }

            entries.add(new WResourceEntry(child.getId(), child.getPath().toString(), true));
            Path newPath = new Path(targetFolder.getPath(), child.getPath().getName());
            // Example: child /src/x/report merged into target /dst/x records a relocation from
            // /src/x/report to /dst/x/report.
            info.addRelocate(child.getPath(), newPath);
        }

        return entries;
    }

    /**
     * Copies a single resource to a different folder.
     */
    public static void copy(TransactionContext tcontext, Path sourcePath, short sourceType, Path targetContainerPath, String newName, int mode) {

        // Runs in two phases: internalPrepareCopy checks the source and target and decides the
        // final path by mode, and internalDoCopy writes it. Because of this, a rejected source or
        // name clash throws before anything is copied.
        ServerApi.verifySession(tcontext);
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        ResourceApi.azm.verifyEffectiveRight(repoConn, 1);

        // The target must exist as type 32001 with leaf access 2, or getResource throws because
        // throwExceptionIfNotFound is true.
        Metadata targetContainer = getResource(repoConn, targetContainerPath, (short) 32001, 2, true);

        ArchiveChangeInfo changeInfo = new ArchiveChangeInfo();
        List resourceEntries = new ArrayList();
        // Only fills resourceEntries and changeInfo; nothing in the repository changes until
        // internalDoCopy applies the archive.
        internalPrepareCopy(repoConn, sourcePath, sourceType, targetContainer, newName, mode, resourceEntries, changeInfo);

        internalDoCopy(repoConn, resourceEntries, changeInfo, mode);
    }

    /**
     * Copies resources to a different folder.
     */
    public static void copy(TransactionContext tcontext, List list, Path targetContainerPath, int mode) {

        // Each PathTypePair keeps its own name under the target container. All pairs are prepared
        // into one entry list and one ArchiveChangeInfo, so a failure on any pair throws before
        // the single build and apply copies anything.
        ServerApi.verifySession(tcontext);
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);

        Metadata targetContainer = getResource(repoConn, targetContainerPath, (short) 32001, 2, true);

        ArchiveChangeInfo changeInfo = new ArchiveChangeInfo();
        List resourceEntries = new ArrayList();
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            PathTypePair pathType = (PathTypePair) iter.next();
            Path path = pathType.path;
            short type = pathType.type;
            String newName = path.getName();
            internalPrepareCopy(repoConn, path, type, targetContainer, newName, mode, resourceEntries, changeInfo);
        }
        internalDoCopy(repoConn, resourceEntries, changeInfo, mode);
    }

    private static void internalPrepareCopy(RepositoryConnection repoConn,
                                            Path sourcePath,
                                            short sourceType,
                                            Metadata targetContainer,
                                            String newName,
                                            int mode,
                                            List resourceEntries,
                                            ArchiveChangeInfo changeInfo) {
        // The source must be readable (access 1) and must exist, otherwise getResource throws.
        final Metadata source = getResource(repoConn, sourcePath, sourceType, 1, true);

        // isImmutable returns false for protected paths such as the root and the fixed system
        // folders; copying those is refused.
        if (!isImmutable(source)) {
            throw new ApiException("NotAllowed", 9901022, new Object[]{sourcePath});
        }
        if (!RebindApi.isMoveValid(source, targetContainer)) {
            throw new ApiException("NotAllowed", 9901023, new Object[]{source.getPath(), targetContainer.getPath()});
        }

        Path newPath = new Path(targetContainer.getPath(), newName);
        // Looked up without an access level, only to detect a name clash at the destination.
        Resource targetResource = repoConn.getResource(newPath, sourceType);
        // No clash: the source is relocated straight to targetContainer/newName, whatever the
        // mode.
        if (targetResource == null) {
            resourceEntries.add(new WResourceEntry(source.getId(), sourcePath.toString(), true));
            changeInfo.addRelocate(sourcePath, newPath);
        } else {
            // Mode decides what happens on a clash. Mode 0 picks a free name with a numbered
            // suffix. Mode 1 fails with a duplicate-name error. Mode 2 merges folders or
            // overwrites other types in the code after the switch. Mode 3 overwrites after
            // requiring write access, and internalDoCopy then adds the resourceOverwrite option.
            // Any other mode is IllegalArgument 9901004.
            switch (mode) {
            case 0:
                // Tries suffixes from 1 upward until nothing of the same type exists: with
                // "orders" and "orders_Copy_1" taken, the copy lands at "orders_Copy_2". The
                // suffix goes on the original newName each time, so suffixes do not pile up.
                int i = 1;
                while (targetResource != null) {
                    String append = "_Copy_" + i;
                    newPath = new Path(targetContainer.getPath(), newName + append);
                    targetResource = repoConn.getResource(newPath, sourceType);
                    i++;
                }

                resourceEntries.add(new WResourceEntry(source.getId(), source.getPath().toString(), true));
                changeInfo.addRelocate(sourcePath, newPath);
                return;
            case 1:
                throwDuplicateResourceException(targetResource.getName(), targetContainer.getPath().toString());
                break;
            case 2:
                // Mode 2 leaves the switch and takes the merge-or-overwrite path below.
                break;
            case 3:
                // Requires leaf access 2 on the existing target before it may be overwritten; the
                // lookup throws if that access is missing.
                getResource(repoConn, newPath, sourceType, 2, true);
                resourceEntries.add(new WResourceEntry(source.getId(), source.getPath().toString(), true));
                changeInfo.addRelocate(sourcePath, newPath);
                return;
            default:
                throw new ApiException("IllegalArgument", 9901004, new Object[]{"" + mode});
            }

            // For a type-1 source in mode 2, the existing target folder must be writable. Then
            // recursiveMerge copies the children into it, so matching subfolders merge and other
            // children are relocated. Other types are overwritten in place, as in mode 3.
            if (sourceType == 1) {
                getResource(repoConn, newPath, sourceType, 2, true);
                resourceEntries.addAll(recursiveMerge(repoConn, targetResource, source, changeInfo));
            } else {
                getResource(repoConn, newPath, sourceType, 2, true);
                resourceEntries.add(new WResourceEntry(source.getId(), source.getPath().toString(), true));
                changeInfo.addRelocate(sourcePath, newPath);
            }
        }
    }

    private static void internalDoCopy(RepositoryConnection repoConn, List resourceEntries, ArchiveChangeInfo changeInfo, int mode) {
        byte[] archive = null;
        // The HashMap constructor copies the defaults, so adding resourceOverwrite for mode 3
        // changes only this call's options and not the shared Archive.ARCHIVE_COPY_OPTIONS.
        Map copyOptions = new HashMap(Archive.ARCHIVE_COPY_OPTIONS);
        if (mode == 3) {
            copyOptions.put("resourceOverwrite", Boolean.TRUE);
        }
        List messages;

        try {
            WResourceEntry[] array = new WResourceEntry[resourceEntries.size()];
            resourceEntries.toArray(array);
            // Serializes every prepared entry into one metadata archive. Any failure is rethrown
            // as IllegalStateException carrying the original message and cause, so callers see one
            // unchecked type.
            archive = Archive.buildMetadataArchive(repoConn, copyOptions, array);
            messages = null;
        } catch (Exception e) {
            RuntimeException ex = new IllegalStateException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }

        try {
            // Applying the archive with changeInfo makes each entry land at the relocated path
            // chosen during preparation rather than at its source path.
            messages = Archive.applyMetadataArchiveToTransaction(repoConn, copyOptions, changeInfo, archive);
        } catch (Exception e) {
            RuntimeException ex = new IllegalStateException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }

        // Only level-1 messages fail the copy. Each is appended followed by a newline, so errors
        // "A" and "B" produce the exception text "A\nB\n", and messages at other levels are
        // ignored.
        StringBuffer error = new StringBuffer();

        for (Iterator it = messages.iterator(); it.hasNext();) {
            WMessage message = (WMessage) it.next();
            if (message.getLevel() == 1) {
                error.append(message.getMessage());
                error.append('\n');
            }
        }

        if (error.length() > 0) {
            throw new IllegalStateException(error.toString());
        }
    }

    /**
     * Returns false for paths that callers must not copy, move or destroy, and true otherwise;
     * callers throw when it returns false. A metadata without a path returns true, and the root
     * returns false. Anything under PATH_SYSTEM returns false unless it is under
     * PATH_SYSTEM_CONNECTOR. For example, a connector child below PATH_SYSTEM_CONNECTOR returns
     * true, while PATH_SYSTEM_CONNECTOR itself still matches the equality test below and returns
     * false.
     */
    public static boolean isImmutable(Metadata m) {
        Path p = m.getPath();

        if (p == null) {
            return true;
        }
        if (p.isRoot()) {
            return false;
        }
        if (p.startsWith(ApiConstants.PATH_SYSTEM)
            && !p.startsWith(NamespaceConstants.PATH_SYSTEM_CONNECTOR)) {
            return false;
        }
        // The first clause protects every path of at most three parts under PATH_USERS. The equals
        // tests protect only those exact folders and leave their children free, while the
        // startsWith tests protect whole subtrees. Type 10 is protected only under
        // PATH_SERVICES_WEBSERVICES.
        if ((p.getNumParts() <= 3 && p.startsWith(NamespaceConstants.PATH_USERS))
            || p.equals(NamespaceConstants.PATH_SERVICES)
            || p.equals(NamespaceConstants.PATH_POLICY_SECURITY_USER)
            || p.equals(NamespaceConstants.PATH_POLICY_CACHE)
            || p.equals(NamespaceConstants.PATH_SHARED)
            || p.equals(NamespaceConstants.PATH_WEBSERVICES)
            || p.equals(NamespaceConstants.PATH_DATABASES)
            || p.equals(NamespaceConstants.PATH_SYSTEM_CONNECTOR)
            || p.startsWith(NamespaceConstants.PATH_WEBSERVICES_SYSTEM)
            || p.startsWith(NamespaceConstants.PATH_SYSTEM_DATASERVICE)
            || (p.startsWith(ApiConstants.PATH_SERVICES_WEBSERVICES) && (m.getType() == 10))
            || p.startsWith(NamespaceConstants.PATH_CACHE_DATASOURCE)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the metadata to delete in children-first order, so each parent follows all of its
     * descendants, or null when nothing may be deleted. Without privilege 2 and with testSecurity
     * on, force makes the item silently skipped (null), otherwise an auth exception is thrown.
     * Types other than 1 and 8 return a one-element list. Children of a type-8 resource are
     * collected with testSecurity turned off.
     */
    private static List createDestroyResourceList(RepositoryConnection repoConn, Metadata meta, boolean testSecurity, boolean force) {

        if (testSecurity && !azm.hasEffectiveResourcePrivilege(repoConn, meta, 2)) {
            if (force) {
                return null;
            }
            throwRepositoryAuthException(repoConn, meta, 2);
        }

        boolean isDataSource = false;
        //
        // Only folders and data sources contain children.
        //
        if (meta.getType() == 8) {
            isDataSource = true;
        } else if (meta.getType() != 1) {
            final List destroyList = new ArrayList();
            destroyList.add(meta);
            return destroyList;
        }

        final List destroyList = new ArrayList();
        final List children = meta.getChildren();

        int immediateChildrenToDestroyCount = 0;
        for (int i = 0; i < children.size(); i++) {
            // A child counts toward its parent only when it contributed a non-empty list, and that
            // count decides whether the parent itself is deleted.
            List childDestroyList = createDestroyResourceList(repoConn, (Metadata) children.get(i), testSecurity && !isDataSource, force);
            if (childDestroyList != null && childDestroyList.size() > 0) {
                destroyList.addAll(childDestroyList);
                immediateChildrenToDestroyCount++;
            }
        }
        // A container joins the list only when every child contributed, so one child skipped under
        // force keeps the container and its ancestors. Example: a folder with three children, one
        // not writable, yields the two other subtrees but not the folder. An empty container has 0
        // == 0 and is always added.
        if (children.size() == immediateChildrenToDestroyCount) {
            destroyList.add(meta);
        }

        if (destroyList.size() == 0) {
            return null;
        } else {
            return destroyList;
        }
    }

    /**
     * Deletes the list from createDestroyResourceList and returns whether meta itself ended up
     * deleted. A null meta counts as already gone (true), and an empty or null list returns false
     * without deleting anything. After each delete, dependents outside the deleted set are passed
     * to ImpactApi.checkDependents. Any exception in the loop is wrapped in
     * CompositeRuntimeException.
     */
    public static boolean recurseDelete(RepositoryConnection repoConn, Metadata meta, boolean testSecurity, boolean force) {
        if (meta == null) {
            return true;
        }

        ProfileTime totalTime = new ProfileTime();
        totalTime.start();
        ProfileTime createDestroyResourceListTime = new ProfileTime();
        createDestroyResourceListTime.start();
        List<Metadata> metas = createDestroyResourceList(repoConn, meta, testSecurity, force);
        createDestroyResourceListTime.stop();

        if (metas == null || metas.size() == 0) {
            return false;
        }

        ProfileTime impactTime = new ProfileTime();
        ProfileTime deleteTime = new ProfileTime();

        try {
            // Ids of everything being deleted in this call, so dependents that are themselves in
            // the batch are not impact-checked.
            Set<Integer> ids = new HashSet<Integer>(metas.size());
            for (Metadata m : metas) {
                ids.add(m.getId());
            }

            for (Metadata destroyMeta : metas) {
                Collection<Dependent> deps = null;

                // Dependents are read before delete() runs, and only for metadata that isResource
                // accepts; types 5, 6, 7 and 17 get no impact check.
                if (isResource(destroyMeta)) {
                    deps = repoConn.getDependents(destroyMeta);
                }

                deleteTime.start();
                destroyMeta.delete();
                deleteTime.stop();

                if (deps != null && !deps.isEmpty()) {
                    for (Iterator<Dependent> i = deps.iterator(); i.hasNext();) {
                        Dependent d = i.next();
                        if (ids.contains(d.getId())) {
                            i.remove(); // This resource was already deleted
                        }
                    }

                    if (!deps.isEmpty()) {
                        impactTime.start();
                        ImpactApi.checkDependents(repoConn, deps);
                        impactTime.stop();
                    }
                }
            }
        } catch (Exception ex) {
            throw new CompositeRuntimeException(ex);
        }

        totalTime.stop();
        // The stopwatches always run, but their totals are published to ServerProfile only when
        // detailed profiling is on.
        if (ServerProfile.isDetailedProfilingOn()) {
            ServerProfile.setTime("internal.api.recurseDelete", totalTime.getTime());
            ServerProfile.setTime("internal.api.recurseDelete.createList", createDestroyResourceListTime.getTime());
            ServerProfile.setTime("internal.api.recurseDelete.delete", deleteTime.getTime());
            ServerProfile.setTime("internal.api.recurseDelete.impact", impactTime.getTime());
        }

        // Under force with some items skipped, meta is not in the list and stays, so the result is
        // false even though parts were removed.
        return meta.isDeleted();
    }

    /**
     * Only decides whether recurseDelete looks up dependents: types 5, 6, 7 and 17 return false,
     * every other type returns true.
     */
    private static boolean isResource(Metadata meta){
        switch(meta.getType()) {
        case 5:
        case 6:
        case 7:
        case 17:
            return false;

        default:
            return true;
        }
    }

    /**
     * Each entry is an Object[] holding a Path at index 0 and an Integer type at index 1, narrowed
     * to short. A false result from one entry does not stop the loop; an exception (only possible
     * without force) does. Returns true only when every entry reported full deletion.
     */
    public static boolean destroyResources(TransactionContext tcontext, List entries, boolean force) {

        ServerApi.verifySession(tcontext);
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        ResourceApi.azm.verifyEffectiveRight(repoConn, 1);

        boolean failures = false;
        for (Iterator it = entries.iterator(); it.hasNext();) {
            Object[] entry = (Object[]) it.next();
            if (!destroyResourceInternal(repoConn, (Path) entry[0], ((Integer) entry[1]).shortValue(), force)) {
                failures = true;
            }
        }

        return !failures;
    }

    /**
     * Returns false without deleting when the requested type is not 9 and a type-9 resource exists
     * at the same path.
     */
    public static boolean destroyResource(TransactionContext tcontext, Path path, short type, boolean force) {

        ServerApi.verifySession(tcontext);

        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);

        if (type != 9 && repoConn.getResource(path, (short) 9) != null) {
            return false;
        }

        return destroyResourceInternal(repoConn, path, type, force);
    }

    /**
     * Skips the session check and the type-9 guard of the TransactionContext variant; only right 1
     * is verified.
     */
    public static boolean destroyResource(RepositoryConnection repoConn, Path path, short type, boolean force) {
        azm.verifyEffectiveRight(repoConn, 1);
        return destroyResourceInternal(repoConn, path, type, force);
    }

    /**
     * The resource must exist with leaf access 2. With force, any unchecked failure from the
     * lookup or the delete becomes false instead of propagating.
     */
    private static boolean destroyResourceInternal(RepositoryConnection repoConn, Path path, short type, boolean force) {
        try {
            Metadata meta = getResource(repoConn, path, type, 2, true);
            return destroyResourceInternal(meta, force);
        } catch (RuntimeException re) {
            if (force) {
                return false;
            }
            throw re;
        }
    }

    /**
     * Refuses protected paths by raising the privilege-64 auth error. It then deletes recursively
     * with security tests on, records a history annotation and a server delete event, and returns
     * whether meta itself was deleted. ApiException is thrown by methods that declare nothing, so
     * it is unchecked and force turns it into false as well.
     */
    public static boolean destroyResourceInternal(Metadata meta, boolean force) {
        final RepositoryConnection repoConn = meta.getConnection();
        final Path path = meta.getPath();
        final short type = meta.getType();

        try {
            if (!isImmutable(meta)) {
                throwRepositoryAuthException(repoConn, meta, 64);
            }

            // Name and subtype are captured before recurseDelete runs, so the event below reports
            // the values from before deletion.
            final String name = meta.getName();
            final short subType = meta.getSubType();
            final boolean deletaAll = recurseDelete(repoConn, meta, true, force);

            try {
                // Logged even when only part of the tree was deleted; a failure to log becomes
                // ServerError 9901201 with the cause's text.
                logMetadataHistoryChangeEvent(path, type, subType, "destroyed");
            } catch (Exception e) {
                throw new ApiException(e, "ServerError", 9901201, new Object[]{e.toString()});
            }
            ServerEvents.logResourceDelete(name, path.toString(), type, subType);

            return deletaAll;
        } catch (RuntimeException re) {
            if (force) {
                return false;
            }
            throw re;
        }
    }

    /**
     * Returns the repository's locked-resource list unfiltered when includeOnlyUnlockableResources
     * is false or the caller has right 1024. Otherwise only resources whose lock owner is the
     * current context user are returned. A null list from the repository yields an empty list, and
     * resources whose lock state throws IllegalStateException are left out.
     */
    public static List<Resource> getLockedResources(RepositoryConnection repoConn, String detail, boolean includeOnlyUnlockableResources) {

        azm.verifyEffectiveRight(repoConn, 1);
        final List<Resource> allLockedResources = repoConn.getLockedResources();
        final List<Resource> rightToUnlockResources = new ArrayList<Resource>();

        if (allLockedResources == null)
            return rightToUnlockResources;

        final int userId = IdentityService.Provider.getInstance().getUserIdInContext();

        if (!includeOnlyUnlockableResources || azm.hasEffectiveRight(repoConn, 1024)) {
            return allLockedResources;
        } else {
            for (final Iterator it = allLockedResources.iterator(); it.hasNext();) {
                final Resource resource = (Resource) it.next();
                if (resource != null) {
                    LockState lockState = null;
                    try {
                        lockState = resource.getLockState();
                    } catch (IllegalStateException ise) {
                        // Resources whose lock state cannot be read are skipped.
                    }
                    if (lockState != null && userId == lockState.getOwnerId()) {
                        rightToUnlockResources.add(resource);
                    }
                }
            }
            return rightToUnlockResources;
        }
    }

    public static Resource lockResource(TransactionContext tcontext, Path path, short type) {
        ServerApi.verifySession(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);

        // The session check and right 1 have already run here, so lockResourceInternal adds only
        // the per-resource checks.
        return lockResourceInternal(repoConn, path, type);
    }

    /**
     * Locks the entries in order and returns the resources locked, leaving out null results. On
     * the first failure of any kind, every lock taken so far is released through unlockResource,
     * ignoring failures from that release. The original failure is then rethrown: Errors and
     * RuntimeExceptions as they are, checked exceptions wrapped in IllegalStateException.
     */
    public static List<Resource> lockResources(TransactionContext tcontext, List entryList) throws ApiException {
        ServerApi.verifySession(tcontext);

        final List<Resource> lockedResources = new ArrayList<Resource>();

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);

        for (final Iterator iter = entryList.iterator(); iter.hasNext();) {
            final PathTypePair entry = (PathTypePair) iter.next();
            Resource resource = null;
            try {
                resource = lockResourceInternal(repoConn, entry.path, entry.type);
                if (resource != null)
                    lockedResources.add(resource);
            } catch (Throwable t) {
                // Undo the locks taken so far.
                for (final Iterator it = lockedResources.iterator(); it.hasNext();) {
                    final Resource lockedResource = (Resource) it.next();
                    if (lockedResource != null) {
                        try {
                            // The release goes through the public unlockResource, so the session
                            // check and right 1 run again for each resource being released.
                            ResourceApi.unlockResource(tcontext, lockedResource.getPath(), lockedResource.getType(),
                                                       "Unlocking resource \"" + lockedResource.getPath().toString() +
                                                       "\" due to exception: " + t.getStackTrace());
                        } catch (Throwable t1) {
                            // Best effort rollback.
                        }
                    }
                }
                if (t instanceof Error) {
                    throw (Error) t;
                }
                throw (t instanceof RuntimeException) ? (RuntimeException) t : new IllegalStateException(t);
            }
        }

        return lockedResources;
    }

    /**
     * The parent folder, or the path itself when it has no parent, must be readable as type 1; a
     * RepositoryAuthException there becomes Security 9901489. The resource is then read with leaf
     * access 2. Without write access it is read with no access level, but effective right 8 is
     * required instead. A resource that does not exist raises NotFound, and the services folder
     * and anything below it cannot be locked.
     */
    static Resource lockResourceInternal(RepositoryConnection repoConn, Path path, short type) {

        Resource resource = null;

        try {
            repoConn.getResource((path.getParentPath() == null ? path : path.getParentPath()), (short) 1, 1);
        } catch (RepositoryAuthException rae) {
            throw new ApiException(rae, "Security", 9901489, new Object[]{path, rae});
        }

        try {
            resource = repoConn.getResource(path, type, 2);
        } catch (IllegalStateException ise) {
            throw new ApiException(ise, "Security", 9901489, new Object[]{path, ise});
        } catch (RepositoryAuthException rae) {
            try {
                // Reading with no access level lets a caller without write access still lock, but
                // only after verifyEffectiveRight(8) below passes.
                resource = repoConn.getResource(path, type);
            } catch (IllegalStateException ise) {
                throw new ApiException(ise, "Security", 9901489, new Object[]{path, ise});
            }
            azm.verifyEffectiveRight(repoConn, 8);
        }

        if (resource == null) {
            throwResourceNotFoundException(path.toString());
        }

        if ("/services".equals(path.toString()) && 1 == type) {
            throw new ApiException("NotAllowed", 9901489,
                                   new Object[]{path, "Not allowing users to lock the services folder."});
        }

        // Walks every ancestor up to the root. Example: for "/services/app/x", the loop reaches
        // "/services", and if a type-1 folder exists there the lock is refused.
        for (Path parentPaht = path.getParentPath(); null != parentPaht; parentPaht = parentPaht.getParentPath()) {
            if ("/services".equals(parentPaht.toString())) {
                Resource parentResource = repoConn.getResource(parentPaht, (short) 1);
                if (null != parentResource) {
                    throw new ApiException("NotAllowed", 9901489,
                                           new Object[]{path, "Not allowing users to lock the services folder."});
                }
            }
        }

        try {
            LockState lockState = null;
            try {
                // The lock is taken with an empty comment. Every failure from here on, including
                // the missing-lock-state ApiException below, is caught by the outer catch and
                // rethrown as NotAllowed 9901489.
                lockState = resource.lock("");
            } catch (IllegalStateException ise) {
                throw ise;
            }
            if (lockState == null) {
                throw new ApiException("ServerError", 9901489, new Object[]{path, "Lock state missing for resource."});
            }

            // The user named in the history entry and the event is the lock owner reported by the
            // new lock state, with "UNKNOWN" defaults when that user is not found.
            User user = repoConn.getUser(lockState.getOwnerId());
            String userName = "UNKNOWN";
            String domainName = "UNKNOWN";
            if (user != null) {
                userName = user.getName();
                domainName = user.getDomain().getName();
            }

            logMetadataHistoryChangeEvent(resource, "locked");
            ServerEvents.logResourceLock(-1L, userName, domainName, lockState.getLockTime(), path.toString(), type, resource.getSubType());

            return resource;
        } catch (Exception ex) {
            throw new ApiException(ex, "NotAllowed", 9901489, new Object[]{path, ex });
        }
    }

    public static Resource unlockResource(TransactionContext tcontext, Path path, short type, String comment) {
        ServerApi.verifySession(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);

        // The session check and right 1 have already run, so unlockResourceInternal adds only the
        // per-resource and owner checks.
        return unlockResourceInternal(repoConn, path, type, comment);
    }

    /**
     * Unlocks the entries in order. On the first failure, the resources already unlocked are
     * locked again, best effort, before the failure is rethrown.
     */
    public static List<Resource> unlockResources(TransactionContext tcontext, List entryList, String comment) {
        ServerApi.verifySession(tcontext);

        final List<Resource> unlockedResources = new ArrayList<Resource>();

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);

        for (final Iterator iter = entryList.iterator(); iter.hasNext();) {
            final PathTypePair entry = (PathTypePair) iter.next();
            Resource resource = null;
            try {
                resource = unlockResourceInternal(repoConn, entry.path, entry.type, comment);
                if (resource != null)
                    unlockedResources.add(resource);
            } catch (Throwable t) {
                // Restore the locks released so far.
                for (final Iterator it = unlockedResources.iterator(); it.hasNext();) {
                    final Resource unlockedResource = (Resource) it.next();
                    if (unlockedResource != null) {
                        try {
                            // Restoring a lock goes through the public lockResource, with all of
                            // its checks, including the refusal for the services folder; failures
                            // are ignored.
                            ResourceApi.lockResource(tcontext, unlockedResource.getPath(), unlockedResource.getType());
                        } catch (Throwable t1) {
                            // Best effort rollback.
                        }
                    }
                }
                if (t instanceof Error) {
                    throw (Error) t;
                }
                throw (t instanceof RuntimeException) ? (RuntimeException) t : new IllegalStateException(t);
            }
        }

        return unlockedResources;
    }

    /**
     * Unlike locking, there is no read check on the parent. The resource needs leaf access 2, or a
     * plain read plus effective right 8. A lock owned by another user additionally requires right
     * 1024. The history entry and the unlock event name the lock owner, not the caller.
     */
    static Resource unlockResourceInternal(RepositoryConnection repoConn, Path path, short type, String comment) {

        Resource resource = null;

        try {
            resource = repoConn.getResource(path, type, 2);
        } catch (IllegalStateException ise) {
            throw ise;
        } catch (RepositoryAuthException rae) {
            //
            // If can read, then show lock message, otherwise show generic message
            //
            try {
                resource = repoConn.getResource(path, type);
            } catch (IllegalStateException ise) {
                throw new ApiException(ise, "Security", 9901489, new Object[]{path, ise});
            }
            azm.verifyEffectiveRight(repoConn, 8);
        }

        if (resource == null) {
            throwResourceNotFoundException(path.toString());
        }

        final int userId = IdentityService.Provider.getInstance().getUserIdInContext();
        LockState lockState = null;
        try {
            lockState = resource.getLockState();
        } catch (IllegalStateException ise) {
            throw ise;
        }
        if (lockState != null) {
            if (userId != lockState.getOwnerId()) {
                azm.verifyEffectiveRight(repoConn, 1024);
            }
        }

        try {
            // unlock runs before the null check, so on a resource with no lock the unlock call
            // still happens. The ServerError thrown next is then caught below and surfaces as
            // IllegalState 9901490.
            resource.unlock(comment);

            if (lockState == null) {
                throw new ApiException("ServerError", 9901490, new Object[]{path, "Lock state missing for resource."});
            }

            User user = repoConn.getUser(lockState.getOwnerId());
            String userName = "UNKNOWN";
            String domainName = "UNKNOWN";
            if (user != null) {
                userName = user.getName();
                domainName = user.getDomain().getName();
            }

            logMetadataHistoryChangeEvent(resource, "unlocked");
            ServerEvents.logResourceUnlock(-1L, userName, domainName, lockState.getLockTime(), path.toString(), type, resource.getSubType(), comment);

            return resource;
        } catch (Exception ex) {
            throw new ApiException(ex, "IllegalState", 9901490, new Object[]{path, ex });
        }
    }

    /**
     * Probes the path once for each of the nine types, in the order 1, 8, 10, 9, 20, 3, 2, 4, 12,
     * and returns every match in that order. Type 5 is not probed. Missing types are skipped
     * silently; only an empty result raises NotFound, and only when throwExceptionIfNotFound is
     * set.
     */
    public static List getAllResourcesByPath(RepositoryConnection repoConn, Path path, int requiredLeafAccess, boolean throwExceptionIfNotFound) {

        azm.verifyEffectiveRight(repoConn, 1);

        List metaList = new ArrayList();
        final short[] typeArray = new short[]{1, 8, 10, 9, 20, 3, 2, 4, 12};

        for (int tt = 0; tt < typeArray.length; tt++) {
            final Metadata md = getResource(repoConn, path, typeArray[ tt ], requiredLeafAccess, false);
            if (md != null) {
                metaList.add(md);
            }
        }

        if (throwExceptionIfNotFound && metaList.isEmpty()) {
            throwResourceNotFoundException(path.toString());
        }

        return metaList;
    }
    //
    //====================================================================================================
    //
    public static List getConnectors(RepositoryConnection repoConn) {

        // Rights 1 and 64 are checked under the caller's own identity. Only the lookup itself runs
        // in the context begun with id -1974, and the previous context is restored in finally when
        // beginContext returned one. The result is the connector folder's type-1 children, and a
        // missing folder raises NotFound.
        azm.verifyEffectiveRight(repoConn, 1);
        azm.verifyEffectiveRight(repoConn, 64);

        Path path = new Path(ApiConstants.PATH_SYSTEM_CONNECTOR);

        SecurityContext priorContext = null;
        try {
            priorContext = IdentityService.Provider.getInstance().beginContext(-1974);
            final Container container = (Container) getResource(repoConn, path, (short) 1, 1, true);
            return container.getChildren((short) 1);
        } finally {
            if (priorContext != null) {
                IdentityService.Provider.getInstance().setContext(priorContext);
            }
        }
    }
    //
    //====================================================================================================
    //
    public static Set<String> getConnectorGroups(RepositoryConnection repoConn, int requiredLeafAccess) {

        // Collects the distinct group names of all connectors; null and empty names are skipped,
        // and the HashSet returns them in no particular order.
        List<Connector> list = getConnectors(repoConn);
        if (list==null || list.isEmpty()) return Collections.<String>emptySet();

        Set<String> out = new HashSet<String>();
        for (Connector c : list) {
            if (c.getGroupname()!=null && !c.getGroupname().equals("")) out.add(c.getGroupname());
        }
        return out;
    }

    /**
     * Keeps the connectors whose group name equals groupName exactly. With
     * throwExceptionIfNotFound off, an empty connector list or an empty match gives an empty list.
     * With it on, both cases raise NotFound naming the group.
     */
    public static List<Connector> getConnectorGroup(RepositoryConnection repoConn, String groupName, boolean throwExceptionIfNotFound) {

        List<Connector> list = getConnectors(repoConn);
        if (list==null || list.isEmpty()) {
            if (!throwExceptionIfNotFound) {
                return Collections.<Connector>emptyList();
            }
            throwResourceNotFoundException(groupName);
        }

        List<Connector> out = new ArrayList<Connector>(list.size());
        for (Connector c : list) {
            if (groupName.equals(c.getGroupname())) out.add(c);
        }
        if (throwExceptionIfNotFound && out.isEmpty()) {
            throwResourceNotFoundException(groupName);
        }
        return out;
    }
    //
    //====================================================================================================
    //
    public static Connector getConnector(RepositoryConnection repoConn, String name, boolean throwExceptionIfNotFound) {

        // Same context switch as getConnectors. The name is appended to PATH_SYSTEM_CONNECTOR and
        // looked up as type 1 with read access, and the finally block restores whatever
        // beginContext returned.
        azm.verifyEffectiveRight(repoConn, 1);
        azm.verifyEffectiveRight(repoConn, 64);

        SecurityContext priorContext = null;
        try {
            priorContext = IdentityService.Provider.getInstance().beginContext(-1974);
            Path path = new Path(ApiConstants.PATH_SYSTEM_CONNECTOR, name);
            return (Connector) getResource(repoConn, path, (short) 1, 1, throwExceptionIfNotFound);
        } finally {
            IdentityService.Provider.getInstance().setContext(priorContext);
        }
    }
    //
    //====================================================================================================
    //
    public static boolean destroyConnector(TransactionContext tcontext, String name) {

        // Rights 1 and 128 are checked on the transaction's read connection before switching
        // context. The delete runs with force true, so an unchecked failure inside
        // destroyResourceInternal turns into a false result. The false result of the type-9 guard
        // in destroyResource is also returned as is.
        azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 1);
        azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 128);

        SecurityContext priorContext = null;
        try {
            priorContext = IdentityService.Provider.getInstance().beginContext(-1974);
            Path path = new Path(ApiConstants.PATH_SYSTEM_CONNECTOR, name);
            return destroyResource(tcontext, path, (short) 1, true);
        } finally {
            IdentityService.Provider.getInstance().setContext(priorContext);
        }
    }
    //
    //====================================================================================================
    //
    public static List<Relationship> getRelationshipsInvolvingTables(RepositoryConnection repoConn,
                                                                     TransactionContext tcontext,
                                                                     long dataSourceId,
                                                                     String catalogPattern,
                                                                     String schemaPattern,
                                                                     String tablePattern,
                                                                     int relationshipCardinality) {

        // Finds relationships from tables in one data source whose catalog, schema and table names
        // match the LIKE patterns and whose cardinality matches. The numeric values are appended
        // as digits, and the text patterns pass through escapeSqlLiteral first. Example:
        // schemaPattern o'b% becomes the literal 'o''b%'.
        azm.verifyEffectiveRight(repoConn, 1);

        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("select relationship_id, cid ");
        sqlQuery.append(" from system_relationships where from_datasource_id = " + dataSourceId);
        sqlQuery.append(" and from_catalog_name like '").append(escapeSqlLiteral(catalogPattern)).append("'");
        sqlQuery.append(" and from_schema_name like '").append(escapeSqlLiteral(schemaPattern)).append("'");
        sqlQuery.append(" and from_table_name like '").append(escapeSqlLiteral(tablePattern)).append("'");
        sqlQuery.append(" and cardinality = ").append(relationshipCardinality);

        return getRelationships(repoConn, tcontext, sqlQuery.toString());
    }

    /**
     * Gets the relationships between two tables identified by name.
     */
    public static List<Relationship> getRelationshipsBetweenTablesByPath(RepositoryConnection repoConn,
                                                                         TransactionContext tcontext,
                                                                         String fromTableName,
                                                                         String toTableName,
                                                                         int relationshipCardinality) {
        // Matches by exact from and to table names only, across all data sources, with the same
        // quote doubling on both names.
        azm.verifyEffectiveRight(repoConn, 1);

        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("select relationship_id, cid ");
        sqlQuery.append(" from system_relationships where ");
        sqlQuery.append(" from_table_name = '").append(escapeSqlLiteral(fromTableName)).append("'");
        sqlQuery.append(" and to_table_name = '").append(escapeSqlLiteral(toTableName)).append("'");
        sqlQuery.append(" and cardinality = ").append(relationshipCardinality);

        return getRelationships(repoConn, tcontext, sqlQuery.toString());
    }

    /**
     * Gets the relationships between two tables identified by id.
     */
    public static List<Relationship> getRelationshipsBetweenTablesById(RepositoryConnection repoConn,
                                                                       TransactionContext tcontext,
                                                                       long fromTableId,
                                                                       long toTableId,
                                                                       int relationshipCardinality) {
        // Ids and cardinality are numeric, so the query needs no escaping.
        azm.verifyEffectiveRight(repoConn, 1);

        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("select relationship_id, cid ");
        sqlQuery.append(" from system_relationships where ");
        sqlQuery.append(" from_table_id = ").append(fromTableId);
        sqlQuery.append(" and to_table_id = ").append(toTableId);
        sqlQuery.append(" and cardinality = ").append(relationshipCardinality);

        return getRelationships(repoConn, tcontext, sqlQuery.toString());
    }

    // Doubles single quotes so the value stays inside a SQL string literal.
    private static String escapeSqlLiteral(String value) {
        // A null value stays null, and StringBuilder.append then writes the text null inside the
        // quotes, so the query compares against the word null.
        return value == null ? null : value.replace("'", "''");
    }

    private static List<Relationship> getRelationships(RepositoryConnection repoConn, TransactionContext tcontext, String sqlQuery) {

        // Executes the query as a server SQL request under the caller's transaction context. It
        // returns the rows as repository Relationship objects, in the order the cursor yields
        // them.
        SqlRequest sqlRequest = RequestManager.Provider.getInstance().createSqlRequest(tcontext, sqlQuery.toString());

        sqlRequest.execute();

        TableCursor tableCursor = sqlRequest.getResultCursor();

        // One value array is allocated and refilled by each next() call. Column 0 holds the
        // relationship id, which is then loaded by id from the repository.
        Value[] values = tableCursor.createValueArray();
        ArrayList<Relationship> relationships = new ArrayList<Relationship>();
        while (tableCursor.next(values)) {
            int relationshipId = values[0].getInteger();
            values[1].getInteger();
            relationships.add((Relationship) repoConn.getResource(relationshipId));
        }

        return relationships;
    }
    //
    //===================================================================================================
    //
    public static Relationship getRelationship(RepositoryConnection repoConn, int relationshipId) {

        azm.verifyEffectiveRight(repoConn, 1);
        // Only right 1 is checked; no privilege on the relationship itself is tested here.
        return repoConn.getRelationship(relationshipId);
    }
    //
    //===================================================================================================
    //
    public static boolean deleteRelationship(RepositoryConnection repoConn, int relationshipId) {

        // Deletes the relationship loaded by id and returns true whenever delete() itself does not
        // throw.
        azm.verifyEffectiveRight(repoConn, 1);
        Relationship relationship = repoConn.getRelationship(relationshipId);
        relationship.delete();

        return true;
    }
    //
    //====================================================================================================
    //
    public static Metadata getResource(RepositoryConnection repoConn, Path path, short type, int requiredLeafAccess, boolean throwExceptionIfNotFound) {

        // Verifies right 1, then delegates; getResourceInternal itself performs no right check.
        azm.verifyEffectiveRight(repoConn, 1);

        return getResourceInternal(repoConn, path, type, requiredLeafAccess, throwExceptionIfNotFound);
    }

    /**
     * Every type but 5 is a direct lookup at the requested leaf access. Type 5 is found as a child
     * of the parent path, which is read as type 2 with access 1, and is matched by name. Example:
     * "/db/t/c" reads table "/db/t" and picks its type-5 child "c". A type-5 path with fewer than
     * two parts finds nothing. A missing result raises NotFound only when throwExceptionIfNotFound
     * is set.
     */
    static Metadata getResourceInternal(RepositoryConnection repoConn, Path path, short type, int requiredLeafAccess, boolean throwExceptionIfNotFound) {

        Metadata meta = null;

        if (type != 5) {
            //
            // If type is not column then can do a direct lookup
            //
            meta = repoConn.getResource(path, type, requiredLeafAccess);
        } else if (path.getNumParts() >= 2) {
            //
            // Column must be looked up by looking up the parent first and then checking the children
            //
            final Path tablePath = path.getParentPath();
            final Metadata tableMeta = repoConn.getResource(tablePath, (short) 2, 1);
            if (tableMeta != null) {
                final List columns = tableMeta.getChildren((short) 5);
                for (int ii = 0; ii < columns.size(); ii++) {
                    final Metadata column = (Metadata) columns.get(ii);
                    if (path.getName().equals(column.getName())) {
                        // Access 0 accepts the first column with that name. Otherwise column
                        // privileges are checked against the table id and column id, and a failure
                        // throws an auth error for that column instead of trying later ones.
                        if ( requiredLeafAccess == 0
                             || azm.hasEffectiveColumnPrivilege(repoConn, tableMeta.getId(), column.getId(), requiredLeafAccess)) {
                            meta = column;
                            break;
                        } else {
                            throwRepositoryAuthException(repoConn, column, requiredLeafAccess);
                        }
                    }
                }
            }
        }
        if (throwExceptionIfNotFound && meta == null) {
            throwResourceNotFoundException(path.toString());
        }
        return meta;
    }


    /**
     * The parent must be readable (access 1) and must exist. A non-container has no children and
     * returns an empty list. A child is dropped only when its "namespace.visible" attribute is
     * Boolean true; when it is absent or false the child is kept.
     */
    public static List getChildResources(RepositoryConnection repoConn, Path path, short type) {
        azm.verifyEffectiveRight(repoConn, 1);

        List children;
        Metadata meta = repoConn.getResource(path, type, 1);

        if (meta == null) {
            throwResourceNotFoundException(path.toString());
        }

        if (isContainer(meta)) {
            children = meta.getChildren();
        } else {
            children = new ArrayList();
        }

        // Filter out any that are non-visible to the outside world.
        List childResources = new ArrayList(children.size());
        for(int i = 0; i < children.size(); i++) {
            Metadata m = (Metadata)children.get(i);
            Boolean hidden = (Boolean)m.getAttribute("namespace.visible");
            if(hidden == null || hidden.booleanValue() == false) {
                childResources.add(m);
            }
        }

        return childResources;
    }
    //
    //===================================================================================================
    //
    public static List getDependentResources(RepositoryConnection repoConn, Path path, short type) {

        // Looks the resource up with access 0 and then resolves each dependent record by id into
        // its full resource, keeping the order of the collection from getDependents.
        azm.verifyEffectiveRight(repoConn, 1);

        Metadata meta = repoConn.getResource(path, type, 0);
        if (meta == null) {
            throwResourceNotFoundException(path.toString());
        }

        Collection deps = repoConn.getDependents(meta);

        Resource resource = null;
        List list = new ArrayList();
        for (final Iterator it = deps.iterator(); it.hasNext();) {
            Dependent dep = (Dependent) it.next();
            resource = repoConn.getResource(dep.getId());
            list.add(resource);
        }

        return list;
    }
    //
    //===================================================================================================
    //
    public static List getAncestorResources(RepositoryConnection repoConn, Path path, short type) {

        // Returns the chain of parents, nearest first, ending with the topmost one whose
        // getParent() is null. getResource already throws when the resource is missing.
        azm.verifyEffectiveRight(repoConn, 1);
        final List resourceList = new ArrayList();

        final Metadata meta = getResource(repoConn, path, type, 0, true);
        if (meta == null) {
            return resourceList;
        }

        for (Metadata parent = meta.getParent(); parent != null; parent = parent.getParent()) {
            resourceList.add(parent);
        }

        return resourceList;
    }
    //
    //===================================================================================================
    //
    public static Metadata getParentResource(RepositoryConnection repoConn, Path path, short type) {

        azm.verifyEffectiveRight(repoConn, 1);

        // Looked up with access 0 and throwExceptionIfNotFound true, so a missing resource raises
        // NotFound.
        final Metadata meta = getResource(repoConn, path, type, 0, true);
        if (meta == null) {
            return null;
        }

        return meta.getParent();
    }
    //
    //===================================================================================================
    //
    public static List getUsedResources(RepositoryConnection repoConn, Path path, short type) {

        // Only Resource instances have dependencies; any other Metadata at the path raises
        // NotFound, as a missing one does.
        azm.verifyEffectiveRight(repoConn, 1);

        final Metadata meta = getResource(repoConn, path, type, 0, true);

        if ((meta == null) || !(meta instanceof Resource)) {
            throwResourceNotFoundException(path.toString());
        }

        final Resource resource = (Resource) meta;
        final List dependencies = resource.getDependencies();
        final List dependencyResources = new ArrayList();

        for (int i = 0; i < dependencies.size(); i++) {
            final Dependency dep = (Dependency) dependencies.get(i);
            // Each dependency is resolved to its current metadata when it exists. Otherwise the
            // Dependency record itself is added, so the list mixes Metadata and Dependency
            // objects, and callers must check each element's class.
            final Metadata md = repoConn.getResource(dep.getPath(), dep.getType(), 0);
            if (md == null) {
                dependencyResources.add(dep);
            } else {
                dependencyResources.add(md);
            }
        }

        return dependencyResources;
    }
    //
    //===================================================================================================
    //
    public static ApiResourceUpdates getResourceUpdates(RepositoryConnection repoConn,
                                                        List<ApiResourceUpdateInfo> resourcesToUpdate,
                                                        boolean discoverChildren,
                                                        boolean includeLockState,
                                                        Integer changeId,
                                                        String version) {

        // Compares the client's view of a set of resources with the server and returns four lists:
        // deleted ids, moved refs, changed refs and added child refs. Each entry is classified in
        // order: deleted, moved, then changed. The child checks run after the change checks and
        // can add to both the changed and added lists.
        long startTime = System.currentTimeMillis();

        if (logger.isDebug()) {
            logger.debug("getResourceUpdates: Checking Resources:");
        }

        //
        // Resources with a "license" attribute are reported as changed when
        // the license manager was modified after the client's last refresh.
        //
        long lastLicenseManagerUpdate = 0;

        // Compared below with each client's last refresh time, for resources that carry a
        // "license" attribute.
        lastLicenseManagerUpdate = LicenseManager.Provider.getInstance().getLastModified();
        //
        // Keep a set of the resource Ids
        //
        Set<Integer> resourceUpdateIds = new HashSet<Integer>();
        // Ids the client already holds; calculateChildDiffs uses them to find server children the
        // client has not seen.
        for (ApiResourceUpdateInfo info : resourcesToUpdate) {
            resourceUpdateIds.add(info.id);
        }

        List<Integer> deleted = new ArrayList<Integer>();
        List<ApiResourceRef> moved = new ArrayList<ApiResourceRef>();
        List<ApiResourceRef> added = new ArrayList<ApiResourceRef>();
        List<ApiResourceRef> changed = new ArrayList<ApiResourceRef>();

        for (ApiResourceUpdateInfo resourceInfo : resourcesToUpdate) {
            Path clientPath = new Path(resourceInfo.path);
            short clientType = resourceInfo.type;
            int clientId = resourceInfo.id;
            int clientChangeId = resourceInfo.changeId;

            boolean clientHasChildren = resourceInfo.hasChildren == null ? false : resourceInfo.hasChildren;
            boolean isExpanded = resourceInfo.isExpanded == null ? false : resourceInfo.isExpanded;
            long lastClientRefresh = resourceInfo.lastClientRefresh;
            long lastKnownLockCreateTime = resourceInfo.lockCreateTime;

            Resource meta = null;
            try {
                // The lookup by id comes first. On any exception it falls back to the client's
                // path and type, and if that also fails the resource is treated as missing, which
                // ends in the deleted list.
                meta = repoConn.getResource(clientId, 0);
            } catch (Exception ex) {
                try {
                    meta = repoConn.getResource(clientPath, clientType, 0);
                } catch (Exception ex2) {
                    meta = null;
                }
            }

            // A link without a path is treated as deleted.
            if(meta instanceof Link && meta.getPath() == null) {
                meta = null;
            }

            if (meta == null) {
                // Test case 1.  The resource is no longer found
                // on the server.  It has been deleted.
                deleted.add(new Integer(clientId));
            } else {
                ApiResourceRef metaRef = new ApiResourceRef(meta);
                //
                // Test 2.  The server resource is at a different path than the client.
                //
                if(meta.getPath() != null) {
                    Path metaPath = meta.getPath();
                    // A path that differs from the client's marks the resource as moved, and the
                    // change and child checks are skipped for it.
                    if (metaPath != clientPath && (metaPath==null || !metaPath.equals(clientPath))) {
                        moved.add(metaRef);
                        continue;
                    }
                }

                //
                // Test 3.  The resource has changed.
                //
                if (meta.getCid() != clientChangeId) {
                    if (logger.isDebug()) {
                       logger.debug("Changed (CID): " + clientPath
                               + " Client CID: "
                               + clientChangeId + " Server CID: " + meta.getCid());
                    }
                    changed.add(metaRef);
                } else if (meta.getAttribute("license") != null && lastLicenseManagerUpdate > lastClientRefresh) {
                    if (logger.isDebug()) {
                        logger.debug("Changed (LicenseMgr): " + clientPath + " Client refresh: "
                                + lastClientRefresh + " Server refresh: "
                                + lastLicenseManagerUpdate);
                    }
                    changed.add(metaRef);
                } else if (includeLockState) {
                    LockState lockState = null;
                    try {
                        lockState = meta.getLockState();
                    } catch (IllegalStateException ise) {
                        throw ise;
                    }
                    // An unlocked resource counts as lock time 0, so a client that reports 0 for
                    // an unlocked resource sees no change.
                    long lockCreateTime = (lockState == null ? 0 : lockState.getLockTime());
                    if (lockCreateTime != lastKnownLockCreateTime) {
                        if (logger.isDebug()) {
                           logger.debug("Changed (Lock create time): " + clientPath + " Client create: "
                                           + lastKnownLockCreateTime + " Server create: " + lockCreateTime);
                        }
                        changed.add(metaRef);
                    }
                }
                //
                // Check for children added or removed since the client's last refresh.
                //

                if (!azm.hasEffectiveResourcePrivilege(repoConn, meta, 1)) {
                    continue;
                }
                //
                // If not a container then return
                //
                if (!isContainer(meta)) continue;
                //
                // At this point the resource is a folder.  We need to see if there
                // are any new children that have since been resolved
                //
                List<Metadata> children = meta.getChildren();
                boolean serverHasChildren = ( (children != null) && (children.size() > 0) );

                // Client has children, server has none: changed. Client has none, server has some,
                // discoverChildren on: changed, and every child and all descendants are added.
                // Both have children: only the missing ones are added, without marking the parent
                // changed. They are added recursively when discovering, otherwise only when the
                // client counts as expanded. Client has none, server has some, no discovery:
                // changed, and the missing children are added if expanded.
                if (clientHasChildren || serverHasChildren) {
                    if (clientHasChildren && !serverHasChildren) {
                         if (logger.isDebug()) {
                            logger.debug("Changed (Test 2a - children removed): " + clientPath
                                            + " Client has children: " + clientHasChildren
                                            + " Server has children: " + serverHasChildren);
                         }
                         changed.add(metaRef);
                    } else if (!clientHasChildren && serverHasChildren && discoverChildren) {
                        if (logger.isDebug()) {
                           logger.debug("Changed (Test 6a - Children added & discover): " + clientPath
                                        + " Client has children: " + clientHasChildren
                                        + " Server has children: " + serverHasChildren);
                        }
                        changed.add(metaRef);
                        addChildrenToAddedList(added, meta, children, resourcesToUpdate, true);
                    } else {
                        List<Metadata> missingChildren = new ArrayList<Metadata>();
                        List<Metadata> presentChildren = new ArrayList<Metadata>();
                        calculateChildDiffs(children, resourceUpdateIds, missingChildren, presentChildren);
                        // A client counts as expanded if it says so or already holds any child.
                        // Example: a client that sent 2 of 5 children is treated as expanded, and
                        // the other 3 are reported.
                        boolean isClientExpanded = isExpanded || !(presentChildren.isEmpty());
                        boolean childrenDiffer = !missingChildren.isEmpty();

                        if (clientHasChildren && serverHasChildren) {
                            // Client Changed if children differ
                            if (childrenDiffer) {
                                if (discoverChildren) {
                                    // add all missing recursively
                                    addChildrenToAddedList(added, meta, missingChildren, resourcesToUpdate, true);
                                } else {
                                    if (isClientExpanded) {
                                        addChildrenToAddedList(added, meta, missingChildren, resourcesToUpdate, false);
                                    }
                                }
                            }
                            // else no changes
                        } else if (!clientHasChildren && serverHasChildren && !discoverChildren) {
                            if (isClientExpanded) {
                                if (logger.isDebug()) {
                                     logger.debug("Changed (Test 4a - Children added, no discover, expand): " + clientPath
                                                    + " Client has children: " + clientHasChildren
                                                    + " Server has children: " + serverHasChildren);
                                }
                                changed.add(metaRef);
                                addChildrenToAddedList(added, meta, missingChildren, resourcesToUpdate, false);
                            } else {
                                if (logger.isDebug()) {
                                     logger.debug("Changed (Test 4a - Children added, no discover, no expand): " + clientPath
                                            + " Client has children: " + clientHasChildren
                                            + " Server has children: " + serverHasChildren);
                                }
                                changed.add(metaRef);
                            }
                        } else {
                             logger.log("WARNING: Unexpected case in getResourceUpdates.  DiscoverChildren=" + discoverChildren
                                            + " ClientHasChildren: " + clientHasChildren + " ServerHasChildren: " + serverHasChildren
                                            + " ClientExpanded: " + isClientExpanded + " ChildrenDiffer: " + childrenDiffer);
                        }
                    }
                }
            }
        }

        final ApiResourceUpdates changes = new ApiResourceUpdates();
        changes.addedResources = added;
        changes.changedResources = changed;
        changes.movedResources = moved;
        changes.deletedResources = deleted;

        // The dump logs only at debug level and receives the elapsed milliseconds measured from
        // the start of the call.
        dumpUpdates("getResourceUpdates", resourcesToUpdate, changes, System.currentTimeMillis() - startTime);
        return changes;
    }
    //
    //===================================================================================================
    //
    public static List getSOAProjects() {

        // Keeps the bundle store projects whose status, read through getStauts, equals "deployed";
        // projects with a null status are skipped.
        final List projects = new ArrayList();
        for (SoaProject res : BundleStoreManager.getInstance().getResources()) {
            final String status = res.getStauts();
            if ((status != null) && status.equals("deployed")) {
                projects.add(res);
            }
        }

        return projects;
    }
    //
    //===================================================================================================
    //
    private static void calculateChildDiffs(List<Metadata> children, Set<Integer> resourcesToUpdate, List<Metadata> missing, List<Metadata> present) {
        // Splits the children by whether the client sent their id: known ids go to present, the
        // rest to missing. Both lists are supplied and filled by the caller.
        for (Metadata child : children) {
            if (resourcesToUpdate.contains(child.getId())) {
                present.add(child);
            } else {
                missing.add(child);
            }
        }
    }
    //
    //===================================================================================================
    //
    private static void addChildrenToAddedList(List<ApiResourceRef> added, Metadata parent, List<Metadata> children,
                                               List<ApiResourceUpdateInfo> resourcesToUpdate, boolean recurse) {
        // Only Resource children are reported. With recurse on, each one is followed by all of its
        // descendants, in the depth-first order of addAllDescendentRefs.
        for (Metadata child : children) {
            if (child instanceof Resource) {
                ApiResourceRef childRef = new ApiResourceRef((Resource) child);
                added.add(childRef);
                if (recurse) {
                    addAllDescendentRefs((Resource) child, added);
                }
            }
        }
    }
    //
    //===================================================================================================
    //
    private static void addAllDescendentRefs(Resource parent, List<ApiResourceRef> descendents) {
        // Pre-order walk through types 1 and 8 only. Example: folder A holding folder B (which
        // holds C) and a leaf D adds B, C, D in that order.
        if (parent.getType() == 1 || parent.getType() == 8) {
            List<Resource> children = parent.getChildren();
            for (Resource child : children) {
                ApiResourceRef childRef = new ApiResourceRef(child);
                descendents.add(childRef);
                addAllDescendentRefs(child, descendents);
            }
        }
    }
    //
    //===================================================================================================
    //
    // used only in getResourceUpdates
    private static void dumpUpdates(String method, List<ApiResourceUpdateInfo> resources, ApiResourceUpdates resourceUpdates, long duration) {
        // Returns at once unless debug logging is on. Deleted ids are printed as the paths the
        // client sent, via pathForId, which gives null for an id the client did not send.
        if (!logger.isDebug()) return;

        logger.debug("Resource Updates (" + duration + " ms):");
        dumpResources("Changed:", resourceUpdates.changedResources);
        dumpResources("Added:", resourceUpdates.addedResources);
        dumpResources("Moved:", resourceUpdates.movedResources);
        logger.debug("  Deleted:");
        if (resourceUpdates.deletedResources != null) {
            for (int deletedResource : resourceUpdates.deletedResources) {
                logger.debug("    " + pathForId(resources, deletedResource));
            }
        }
        logger.debug("=======================");
    }

    // used only in getResourceUpdates
    private static void dumpResources(String title, List<ApiResourceRef> resourceRefs) {
        if (!logger.isDebug()) return;
        logger.debug("  " + title);
        if (resourceRefs == null)
            return;

        for (ApiResourceRef resourceRef : resourceRefs) {
            logger.debug("    " + getResourceRefString(resourceRef));
        }
    }

    // used only in getResourceUpdates
    private static String getResourceRefString(ApiResourceRef resourceRef) {
        if (resourceRef == null)
            return "null resource";

        // Format: path, then id in parentheses, then the hasChildren flag, for example "/a/b (42)
        // true".
        return resourceRef.getPath() + " (" + resourceRef.getId() + ") " + resourceRef.hasChildren();
    }

    // used only in getResourceUpdates
    private static Path pathForId(List<ApiResourceUpdateInfo> infos, int id) {
        // Linear search that returns the path of the first info with a matching id.
        for (ApiResourceUpdateInfo info : infos) {
            if (info.id == id)
                return info.path;
        }
        return null;
    }
    //
    //===================================================================================================
    //
    public static boolean findResources(RepositoryConnection repoConn, String pattern, int maxResults, boolean ignoreCase, List<PathTypeSubtype> results) {
        // Appends the matches to the caller's results list without clearing it, and returns the
        // repository's flag for whether the query is complete. The minimum is maxResults / 5 with
        // integer division, so maxResults 100 asks for at least 20.
        azm.verifyEffectiveRight(repoConn, 1);

        int minResults = maxResults / METADATA_SEARCH_MAX_MIN_RATIO;
        List<ResourceDescription> descriptions = new ArrayList<ResourceDescription>();
        boolean queryIsComplete = repoConn.getResourceDescriptionsByPattern(pattern, maxResults, minResults, ignoreCase, descriptions);
        for (ResourceDescription desc : descriptions) {
            PathTypeSubtype ref = new PathTypeSubtype(desc.getPath(), desc.getType(), desc.getSubType());
            results.add(ref);
        }

        return queryIsComplete;
    }
    //
    //===================================================================================================
    //
    public static void moveResources(TransactionContext tcontext, List entryList, Path targetContainerPath, boolean overwrite) {
        // Moves each entry under its own name, one after another. After each move the resulting
        // path and type pair is added to a set. When the set already holds that pair, a
        // duplicate-name error is thrown, and the moves done earlier in this call are not undone
        // here.
        ServerApi.verifySession(tcontext);
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);

        Set duplicates = new HashSet();
        for (final Iterator iter = entryList.iterator(); iter.hasNext();) {
            final PathTypePair pathType = (PathTypePair) iter.next();
            final Path sourcePath = pathType.path;
            short sourceType = pathType.type;
            Metadata meta = moveResourceInternal(repoConn, sourcePath, sourceType, targetContainerPath, sourcePath.getName(), overwrite);
            PathTypePair newPathType = new PathTypePair();
            newPathType.path = meta.getPath();
            newPathType.type = meta.getType();
            if (duplicates.contains(newPathType)) {
                throwDuplicateResourceException(meta.getName(), sourcePath.toString());
            } else {
                duplicates.add(newPathType);
            }
        }
    }

    public static Metadata moveResource(TransactionContext tcontext, Path path, short type, Path targetContainerPath, String newName, boolean overwrite) {
        ServerApi.verifySession(tcontext);
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);

        // The session and right 1 have already been verified; moveResourceInternal does the
        // per-resource checks and the move itself.
        return moveResourceInternal(repoConn, path, type, targetContainerPath, newName, overwrite);
    }

    /**
     * The source needs leaf access 3 and must not be a protected path. Its parent must exist as
     * type 1 or type 8 with access 3, and so must the target container as type 32001. An existing
     * resource of the same type at the target name is refused unless overwrite is set, in which
     * case it is deleted before the move. Dependencies are computed before the source is detached,
     * so RebindApi can rewrite references to the new path afterwards.
     */
    static Metadata moveResourceInternal(RepositoryConnection repoConn, Path path, short type, Path targetContainerPath, String newName, boolean overwrite) {
        Metadata md = repoConn.getResource(path, type, 3);
        if (md == null) {
            throwResourceNotFoundException(path.toString());
        }
        if (!isImmutable(md)) {
            throw new ApiException("NotAllowed", 9901020, new Object[]{path});
        }

        final Path parentPath = path.getParentPath();

        final Path targetPath = new Path(targetContainerPath, newName);
        Metadata parent = repoConn.getResource(parentPath, (short) 1, 3);
        if (parent == null) {
            parent = repoConn.getResource(parentPath, (short) 8, 3);
            if (parent == null) {
                throwResourceNotFoundException(parentPath.toString());
            }
        }

        Metadata target = repoConn.getResource(targetPath, type, 0);
        if (target != null && !overwrite) {
            throwDuplicateResourceException(targetPath.getName(), targetPath.toString());
        }

        Container container = (Container) repoConn.getResource(targetContainerPath, (short) 32001, 3);
        if (container == null) {
            throwResourceNotFoundException(targetContainerPath.toString());
        }
        if (!RebindApi.isMoveValid(md, container)) {
            throw new ApiException("NotAllowed", 9901021, new Object[]{md.getPath(), container.getPath()});
        }
        //
        // If overwriting a resource then delete it
        //
        if (target != null) {
            target.delete();
        }

        Set deps = new HashSet();
        // Computed while md is still at its old path; the map and dependents set drive
        // RebindApi.convert and the impact check after the move.
        Map mdrMap = RebindApi.calculateDependencies(repoConn, container, (Resource) md, deps, newName);
        //
        // When moving within the same container, use the parent instance itself.
        //
        if (md.getParent().getId() == container.getId()) {
            container = (Container) md.getParent();
        }

        ((Container) md.getParent()).removeMetadata(md);
        container.acceptMetadata(md, newName);

        // A type-3 resource with subtype -115 that changes name records itself as a dependent, so
        // the impact check below covers it too.
        if ( (md.getType() == 3) &&
             (md.getSubType() == -115) &&
             (!path.getName().equals(newName)) ) {
            deps.add(new Dependent(md.getId(), null, null, (short) 3));
        }

        RebindApi.convert(repoConn, mdrMap, deps, md);
        // An existing trigger is renamed after the new name and marked dirty: moving "orders" to
        // "sales" renames its trigger to "salesTrigger". getTrigger(false) returns null when there
        // is none.
        final Trigger t = ((Resource) md).getTrigger(false);
        if(t != null) {
            t.setName(newName + "Trigger");
            t.setDirty();
        }
        ImpactApi.checkDependents(repoConn, deps);
        RebindApi.setDatasourceName(md);
        return md;
    }

    /**
     * checkResources runs before any change, so a missing source, rule resource or privilege
     * throws before anything is rebound. Each source's dependencies are then mapped to their
     * replacement through needRebind, and the source is rebound with a RebindConvertor over that
     * map. checkDependency then replaces any dependency that still matches a rule. Finally all
     * dependents of the source are impact-checked.
     */
    public static void rebindResources(RepositoryConnection repoConn, List resources, List rules)  throws Exception {

        // Verify all new and old resources exist and can be accessed
        checkResources(repoConn, resources, rules);

        // For each source resource
        for (final Iterator iter = resources.iterator(); iter.hasNext();) {
            final PathTypePair pathType = (PathTypePair) iter.next();
            Path sourcePath = pathType.path;
            short sourceType = pathType.type;
            Resource md = repoConn.getResource(sourcePath, sourceType);

            // Get list of old dependencies of source resource
            List oldDep = md.getDependencies();
            // Sources with no dependencies have nothing to rebind and are skipped, including their
            // dependents' impact check.
            if (oldDep == null || oldDep.size() <= 0) continue;
            // For each old dependency
            Map mdrMap = new HashMap();
            for (int i = 0; i < oldDep.size(); i++) {
                Dependency mdr = (Dependency) oldDep.get(i);
                //
                // Lookup new dependency resource
                //
                Dependency newMdr = needRebind(repoConn, mdr, rules);
                if (newMdr != null) {
                    // For a TransformProcedure with subtype -127, the replacement is rebuilt from
                    // type and path alone.
                    if (md instanceof TransformProcedure) {
                        TransformProcedure sp = (TransformProcedure) md;
                        if (sp.getSubType() == -127) {
                            newMdr = new Dependency(newMdr.getType(), newMdr.getPath());
                        }
                    }
                    // The old dependency used as the map key is rebuilt from type and path alone,
                    // except when its signature equals DataTypeFactory.DATA_TYPE_TREE; then the
                    // original object is kept as the key.
                    if (mdr.getSignature() != DataTypeFactory.DATA_TYPE_TREE) {
                        mdr = new Dependency(mdr.getType(), mdr.getPath());
                    }
                    mdrMap.put(mdr, newMdr);
                }
            }

            RebindConvertor convertor = new RebindConvertor(mdrMap);

            // Rebind source resources
            RebindApi.rebind(repoConn, md, mdrMap, convertor);
            // Check differences
            List l = md.getDependencies();
            for (int i = 0; i < l.size(); i++) {
                Dependency dep = (Dependency) l.get(i);
                checkDependency(repoConn, dep, rules, md);
            }
            // Check dependents
            Set deps = new HashSet();
            RebindApi.getAllDependents(repoConn, md, deps);
            ImpactApi.checkDependents(repoConn, deps);
        }
    }

    /**
     * Every source must exist and carry privileges 1 and 2, otherwise a NotFound or auth error is
     * thrown. For the rules, both the old and new resources only need to exist; no privilege is
     * checked on them.
     */
    static void checkResources(RepositoryConnection repoConn, List resources, List rules)
    {
        Path sourcePath;
        short sourceType;

        // Check that all source resources exist and are accessible
        for (final Iterator iter = resources.iterator(); iter.hasNext();) {
            final PathTypePair pathType = (PathTypePair) iter.next();
            sourcePath = pathType.path;
            sourceType = pathType.type;

            Resource resource = repoConn.getResource(sourcePath, sourceType);

            if (resource == null) {
                throwResourceNotFoundException(sourcePath.toString());
            }
            if (!azm.hasEffectiveResourcePrivilege(repoConn, resource, 1)) {
                throwRepositoryAuthException(repoConn, resource, 1);
            }
            if (!azm.hasEffectiveResourcePrivilege(repoConn, resource, 2)) {
                throwRepositoryAuthException(repoConn, resource, 2);
            }
        }

        // Check that the old and new resources of all rules exist
        for (final Iterator iter = rules.iterator(); iter.hasNext();) {
            RebindRule rule = (RebindRule) iter.next();

            sourcePath = rule.oldPath;
            sourceType = rule.oldType;
            Resource resource = repoConn.getResource(sourcePath, sourceType);

            if (resource == null) {
                throwResourceNotFoundException(sourcePath.toString());
            }
            sourcePath = rule.newPath;
            sourceType = rule.newType;
            resource = repoConn.getResource(sourcePath, sourceType);

            if (resource == null) {
                throwResourceNotFoundException(sourcePath.toString());
            }
        }
    }

    /**
     * Every rule whose needRebind matches the dependency removes it and adds a dependency on that
     * rule's new resource. Unlike needRebind, the loop does not stop at the first match.
     */
    static void checkDependency(RepositoryConnection repoConn, Dependency dep, List rules, Resource resource) {

        for (int i = 0; i < rules.size(); i++) {
            RebindRule rule = (RebindRule) rules.get(i);

            if (rule.needRebind(dep.getPath(), dep.getType())) {
                resource.removeDependency(dep);

                Resource newResource = repoConn.getResource(rule.newPath, rule.newType);
                Dependency newDependency = Dependency.create(newResource);

                resource.addDependency(newDependency);
            }
        }
    }

    /**
     * The first matching rule wins. With rules R1 and R2 both matching, the dependency on R1's new
     * resource is returned; null means no rule applies.
     */
    static Dependency needRebind(RepositoryConnection repoConn, Dependency mdr, List rules)  {

        for (int i = 0; i < rules.size(); i++) {
            RebindRule rule = (RebindRule) rules.get(i);

            if (rule.needRebind(mdr.getPath(), mdr.getType())) {
                Resource md = repoConn.getResource(rule.newPath, rule.newType);
                return Dependency.create(md);
            }
        }

        return null;
    }

    /**
     * Always throws DuplicateName 9901003 with the name and path; callers rely on this and do not
     * return after calling it.
     */
    static void throwDuplicateResourceException(String name, String path) {
        throw new ApiException("DuplicateName", 9901003, new Object[]{name, path});
    }

    /**
     * Always throws NotFound 9901012. Code after a call to it may therefore assume the checked
     * value is non-null.
     */
    static void throwResourceNotFoundException(String path) {
        throw new ApiException("NotFound", 9901012, new Object[]{path});
    }

    /**
     * Always throws a RepositoryAuthException that names the user as "name/domain" and shows the
     * user's effective privileges on the resource. If the user or privileges cannot be read, the
     * numeric context user id is used, the privileges become 0, and the failure is logged. The
     * code is picked by required access: 64 gives 1900360, and values with no case, such as 128,
     * fall back to the same code as 1.
     */
    static void throwRepositoryAuthException (RepositoryConnection repoConn, Metadata meta, int requiredAccess) {
        String userName = null;
        int effectivePrivs = 0;
        try{
            User user = SessionTlv.getUserInThread(repoConn);
            Domain domain = user.getDomain();
            userName = user.getName() + "/" + domain.getName();
            effectivePrivs = azm.getEffectiveUserResourcePrivilege(repoConn, meta.getUserId(), meta.getId(), user);
        } catch (Exception e) {
            int userId = IdentityService.Provider.getInstance().getUserIdInContext();
            userName = ""+ userId;
            logger.log("Error obtaining user name for user "+ userId, e);
        }

        int code;
        switch(requiredAccess){
            case 1:
                code = 1900300;
                break;
            case 2:
                code = 1900310;
                break;
            case 3:
                code = 1900362;
                break;
            case 4:
                code = 1900320;
                break;
            case 8:
                code = 1900330;
                break;
            case 16:
                code = 1900340;
                break;
            case 32:
                code = 1900350;
                break;
            case 64:
                code = 1900360;
                break;
            default:
                code = 1900300;
        }

        throw new RepositoryAuthException(
                code, userName,
                meta.getPath().toString(),
                ConvertApi.convertToPrivilegeString(effectivePrivs));
    }

    /**
     * Only types 1 and 8 are containers here; the child listing, update checks and owner recursion
     * all rely on this test.
     */
    public static boolean isContainer(Metadata meta) {
        return (meta.getType() == 1  || meta.getType() == 8);
    }

    /**
     * Subtypes -303 and -111 always return true. For -127 and -117, the encoded model is decoded
     * and its isCustomized flag returned; a missing encoding returns true, and a decode failure
     * becomes ServerError 9901201. Every other subtype returns false.
     */
    public static boolean isExplicitlyDesignedByDefault(Metadata meta) {  // boolean for oldTransformProc.isCustomized or xqueryModel.isCustomized

        switch (meta.getSubType()){

        case -303:
        case -111:
            return true;

        case -127:
            XQueryModel xqueryModel = null;
            try{
                String s = ( (TransformProcedure) meta).getEncodedXQueryModel();
                if (s != null)
                    xqueryModel = XQueryModelCoder.decode(s);
            }catch(Exception ex){
                throw new ApiException(ex, "ServerError", 9901201, new Object[]{ ex.getMessage() } );
            }

            return (xqueryModel==null ? true : xqueryModel.isCustomized());

        case -117:
            OldTransformModel model = null;
            try{
                String s = ( (TransformProcedure) meta).getEncodedTransformModel();
                if (s != null)
                    model = OldTransformModelCoder.decode(s);
            }catch(Exception ex){
                throw new ApiException(ex, "ServerError", 9901201, new Object[]{ ex.getMessage() } );
            }

            return (model==null ? true : model.isCustomized());

        default:
            return false;
        }
    }
    //
    //===================================================================================================
    //
    public static Resource updateResourceEnabled(TransactionContext tcontext, Path path, short type, boolean enabled) {
        // Only types 8 and 12 can be toggled; any other type is NotAllowed 9901052 with the type's
        // string. The resource needs leaf access 2 and must not be locked by someone else. Type 8
        // is enabled through its DataSourceManager data source, type 12 through the trigger
        // itself. A DataSourceException becomes ServerError 9901201.
        ServerApi.verifySession(tcontext);
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);

        if (type != 8 && type != 12) {
            throw new ApiException("NotAllowed", 9901052, new Object[]{ConvertApi.convertMetadataTypeToTypeString(type)});
        }

        Resource resource = null;
        DataSource ds;
        try {
            resource = (Resource) ResourceApi.getResource(repoConn, path, type, 2, true);
            ResourceApi.checkMayUpdateIfLocked(repoConn, resource, path);
            if (type == 8) {
                ds = DataSourceManager.Provider.getInstance().getDataSource(resource.getId(),repoConn);
                ds.enable(enabled);
            } else if (type == 12) {
                Trigger t = (Trigger)resource;
                t.setEnabled(enabled);
            }
            return resource;
        } catch (DataSourceException ex) {
            throw new ApiException(ex, "ServerError", 9901201, new Object[]{ ex.toString() } );
        }
    }

    /**
     * The path must name a type-5 entry, looked up with access 0. Explicit entries are read
     * against the parent table id and this id, and members -1974 and -1975 are skipped, as are ids
     * with no member. Each remaining member gets its direct and inherited ACL from addAccessEntry.
     * The result is sorted by AccessControlList's natural ordering.
     */
    public static AccessControlList[] getExplicitColumnPrivileges(RepositoryConnection repoConn, Path path) {

        azm.verifyEffectiveRight(repoConn, 1);

        Metadata meta = getResource(repoConn, path, (short) 5, 0, true);
        int metaId = meta.getId();

        List accessList = new ArrayList();
        List entries = azm.getExplicitColumnPrivileges(repoConn, meta.getParent().getId(), metaId);

        for (int ii = 0; ii < entries.size(); ii++) {
            PrivilegeEntry entry = (PrivilegeEntry) entries.get(ii);
            if (entry.memberId != -1974 && entry.memberId != -1975) {
                Member member = repoConn.getMember(entry.memberId);
                if (member != null)
                    addAccessEntry(accessList, meta, member);
            }
        }

        final AccessControlList[] acls = (AccessControlList[]) accessList.toArray(new AccessControlList[accessList.size()]);
        Arrays.sort(acls);

        return acls;
    }

    /**
     * Given a resource name, get all granted and inherited and all granted privileges for each domain and user
     */
    public static AccessControlList[] getResourcePrivileges( RepositoryConnection repoConn, Path path, short type, String filter ){
        // Sorted by AccessControlList's natural ordering. The TransactionContext overload below
        // returns the list unsorted.
        List accessList = _getResourcePrivileges(repoConn, path, type, filter);
        final AccessControlList[] acls = (AccessControlList[]) accessList.toArray(new AccessControlList[accessList.size()]);
        Arrays.sort(acls);
        return acls;
    }


    /**
     * Internal version of <code>getResourcePrivileges</code>
     */
    public static List<AccessControlList> getResourcePrivileges( TransactionContext tcontext, Path path, short type ){
        // Uses the transaction's read connection and the "ALL_EXPLICIT_INTERNAL" filter, which
        // also drops member -1973 from the explicit entries.
        final RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        return _getResourcePrivileges(repoConn, path, type, "ALL_EXPLICIT_INTERNAL");
    }

    /**
     * The filter maps null or "" to 0, "ALL_EXPLICIT" to 1 and "ALL_EXPLICIT_INTERNAL" to 2; any
     * other value is IllegalArgument 4602097. A caller who is not the owner, lacks privilege 128
     * on the resource and lacks right 16 sees only their own entry and their groups', whatever the
     * filter. Otherwise filter 1 or 2 lists the explicitly granted members, and filter 0 lists
     * every user and group in every domain.
     */
    private static List _getResourcePrivileges( RepositoryConnection repoConn, Path path, short type, String filter ) {

        azm.verifyEffectiveRight(repoConn, 1);

        final Metadata meta = getResource(repoConn, path, type, 0, true);
        final int metaId = meta.getId();

        List accessList = new ArrayList();

        short filterOut = 0;

        if ( filter != null ) {
            if ( filter.equals("ALL_EXPLICIT") )
                filterOut = 1;
            else if ( filter.equals("ALL_EXPLICIT_INTERNAL") )
                filterOut = 2;
            else if ( !filter.equals("") )
                throw new ApiException("IllegalArgument", 4602097, new Object[]{filter});
        }


        final int tuid = IdentityService.Provider.getInstance().getUserIdInContext();
        final int ouid = meta.getUserId();
        boolean hasGrant = azm.hasEffectiveResourcePrivilege( repoConn, metaId, 128 );

        if ( (tuid != ouid) && !hasGrant && !azm.hasEffectiveRight( repoConn, 16 ) ){

            Member member = repoConn.getMember(tuid);

            addAccessEntry( accessList, meta, member );

            final Collection groupIds = member.getMemberGroupIds();
            for(final Iterator ii = groupIds.iterator(); ii.hasNext();){
                member = repoConn.getMember((Integer) ii.next());
                addAccessEntry(accessList, meta, member);
            }
        } else if ( filterOut > 0 ) {
            List entries;
            // A type-5 entry reads column and table privileges together, through its parent table
            // id.
            if ( meta instanceof Column ){
                entries = azm.getExplicitColumnOrTablePrivileges( repoConn, meta.getParent().getId(), metaId);
            } else{
                entries = azm.getExplicitResourcePrivileges( repoConn, metaId);
            }

            for ( int ii=0; ii < entries.size(); ii++ ) {
                PrivilegeEntry entry = (PrivilegeEntry) entries.get(ii);
                if ( entry.memberId == -1974 || entry.memberId == -1975 )
                    continue;
                // Only filter level 2 skips member -1973; members -1974 and -1975 are skipped at
                // both levels.
                if ( filterOut >= 2 && entry.memberId == -1973 )
                    continue;
                final int uid = entry.memberId;
                Member member = repoConn.getMember( uid);
                if ( member != null )
                    addAccessEntry( accessList, meta, member );
            }
        } else {
            // Users -1974 and -1975 are left out, but every group is listed, so the list grows
            // with the number of users and groups in every domain.
            List domains = repoConn.getDomains();
            for ( int dd=0; dd < domains.size(); dd++ ) {
                Domain domain = (Domain) domains.get(dd);
                List users = domain.getUsers();
                for ( int ii=0; ii < users.size(); ii++ ) {
                    User user = (User) users.get( ii );
                    if ( user.getId() == -1974 || user.getId() == -1975 )
                        continue;
                    addAccessEntry( accessList, meta, user );
                }
                List groups = domain.getGroups();
                for ( int ii=0; ii < groups.size(); ii++ ) {
                    Group group = (Group) groups.get( ii );
                    addAccessEntry( accessList, meta, group );
                }
            }
        }

        return accessList;
    }

    /**
     * used in getResourcePrivileges
     */
    private static void addAccessEntry(List accessList, Metadata meta, Member member) {
        // A type-5 entry is looked up against its parent table id. The effective value is direct
        // OR inherited: direct 3 and inherited 128 give 131. The sixth constructor argument is
        // always 0 here.
        int directPrivs;
        int inheritedPrivs;

        if ( meta instanceof Column ){
            directPrivs = azm.getExplicitUserColumnOrTablePrivilege(meta.getConnection(), meta.getParent().getId(),meta.getId(),member.getId());
            inheritedPrivs = azm.getInheritedUserColumnPrivilege(meta.getConnection(), meta.getParent().getId(),meta.getId(), member);
        } else {
            directPrivs = azm.getExplicitUserResourcePrivilege( meta.getConnection(), meta.getId(), member.getId());
            inheritedPrivs = azm.getInheritedUserResourcePrivilege( meta.getConnection(), meta.getId(), member);
        }

        final AccessControlList acl = new AccessControlList( member.getId(),
                member.getName(),
                member.getDomain().getName(),
                member.isGroup(),
                directPrivs,
                0,
                (directPrivs | inheritedPrivs),
                inheritedPrivs );

        accessList.add(acl);
    }
    //
    //===================================================================================================
    //
    public static void updateResourcePrivileges( TransactionContext tcontext, List[] entries, boolean updateRecursively, int mode) {

        // entries holds three parallel lists indexed together: paths, Short types and ArrayLists
        // of AccessControlList. Every resource, permission and ACL member is resolved first, so a
        // bad entry throws before any privilege changes. Resolving writes the member id into each
        // ACL's uid, changing the caller's objects. The privileges are then applied, resource by
        // resource.
        ServerApi.verifySession(tcontext);
        ServerApi.verifyFullLicense(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);

        final Member user = SessionTlv.getUserInThread(repoConn);
        final boolean hasAdminPrivilege = azm.hasEffectiveRight(repoConn, 8);

        final Metadata[] resources = new Metadata[entries[0].size()];
        for (int ii=0; ii < entries[0].size(); ii++){

            Path path = (Path) entries[0].get(ii);
            short type =  ((Short) entries[1].get(ii)).shortValue();
            ArrayList privs = (ArrayList) entries[2].get(ii);

            resources[ii] = getResource(repoConn, path, type, 0, true);
            // The caller must own the resource, hold privilege 128 on it, or have admin right 8
            // while the owner is not -1974.
            if ( !maySetPrivilegesOnResource( repoConn, user, hasAdminPrivilege, resources[ii]) )
                throw new ApiException("NotAllowed", 9904001, new Object[]{path});

            for ( int jj=0; jj < privs.size(); jj++ ){
                AccessControlList acl = (AccessControlList) privs.get(jj);

                Member userOrGroup = null;
                final Domain domain = repoConn.getDomain(acl.domain);
                if (domain != null) {
                    if (acl.isGroup) {
                        userOrGroup = domain.getGroup(acl.userName);
                    } else {
                        userOrGroup = domain.getUser(acl.userName);
                    }
                }
                // A domain or member that cannot be found is NotFound 9901073, with the domain and
                // user name as given.
                if (userOrGroup == null) {
                    throw new ApiException("NotFound", 9901073, new Object[]{acl.domain, acl.userName});
                }

                // In domain 11, members -1973 and 1 cannot receive privileges from this call.
                if (domain.getId() == 11 && (userOrGroup.getId() == -1973 || userOrGroup.getId() == 1)) {
                    throw new ApiException("NotAllowed", 9904001, new Object[]{ path });
                }
                acl.uid = userOrGroup.getId();
            }
        }

        final List authEntries = new ArrayList();
        for (int ii=0; ii < entries[0].size(); ii++){
            // A non-recursive update of a type-2 resource first copies its current table
            // privileges to columns that have none. This runs before the table's privileges
            // change, so those columns keep the table-level access from before the update.
            if ( !updateRecursively && resources[ii].getType() == 2 ){
                splitColumnPrivileges( repoConn, resources[ii], authEntries );
            }
            // checkPermission is false because this resource was already checked above; only
            // children reached by recursion are checked.
            recurseUpdateResourcePrivileges(repoConn, authEntries, resources[ii], (ArrayList)entries[2].get(ii), updateRecursively, false, user, hasAdminPrivilege, mode );
        }

        for (final Iterator it = authEntries.iterator(); it.hasNext();){
            PrivilegeEntry pe = (PrivilegeEntry) it.next();
            // Entries are dispatched by colId: -1 sets a resource privilege, -2 clears the table's
            // explicit column privileges, any other value sets that column's privilege.
            if ( pe.colId == -1 ) {
                azm.setExplicitPrivilege(repoConn, pe.resId, pe.memberId, pe.priv);
            }else if ( pe.colId == -2 ) {
                azm.clearExplicitColumnPrivileges(repoConn, pe.resId);
            }else{
                azm.setExplicitColumnPrivilege(repoConn, pe.resId, pe.colId, pe.memberId, pe.priv);
            }
        }
    }
    //
    //===================================================================================================
    //
    /**
     * Like the method above, with separate flags for:
     *  1. updateChildrenRecursively - also update child resources recursively
     *  2. updateDependenciesRecursively - also update the resource dependencies, recursively
     *  3. updateDependentsRecursively - also update the resource dependents, recursively
     */
    public static void updateResourcePrivileges( TransactionContext tcontext, List[] entries, boolean updateChildrenRecursively, boolean updateDependenciesRecursively, int mode, boolean updateDependentsRecursively) {
        // The validation phase matches the other overload. Afterwards each root gets its own and,
        // optionally, its children's privileges, and then the same ACLs can spread along
        // dependencies, dependents or both. Table privileges are split to columns only when
        // neither children nor dependencies recursion is requested.
        ServerApi.verifySession(tcontext);
        ServerApi.verifyFullLicense(tcontext);

        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);

        final Member user = SessionTlv.getUserInThread(repoConn);
        final boolean hasAdminPrivilege = azm.hasEffectiveRight(repoConn, 8);

        final Metadata[] resources = new Metadata[entries[0].size()];
        for (int ii=0; ii < entries[0].size(); ii++){

            Path path = (Path) entries[0].get(ii);
            short type =  ((Short) entries[1].get(ii)).shortValue();
            ArrayList privs = (ArrayList) entries[2].get(ii);

            resources[ii] = getResource(repoConn, path, type, 0, true);
            if ( !maySetPrivilegesOnResource( repoConn, user, hasAdminPrivilege, resources[ii]) )
                throw new ApiException("NotAllowed", 9904001, new Object[]{path});

            for ( int jj=0; jj < privs.size(); jj++ ){
                AccessControlList acl = (AccessControlList) privs.get(jj);

                Member userOrGroup = null;
                final Domain domain = repoConn.getDomain(acl.domain);
                if (domain != null) {
                    if (acl.isGroup) {
                        userOrGroup = domain.getGroup(acl.userName);
                    } else {
                        userOrGroup = domain.getUser(acl.userName);
                    }
                }
                if (userOrGroup == null) {
                    throw new ApiException("NotFound", 9901073, new Object[]{acl.domain, acl.userName});
                }

                if (domain.getId() == 11 && (userOrGroup.getId() == -1973 || userOrGroup.getId() == 1)) {
                    throw new ApiException("NotAllowed", 9904001, new Object[]{ path });
                }
                acl.uid = userOrGroup.getId();
            }
        }

        // Resolves each dependency by path and type. A dependency that no longer resolves yields
        // null, which recurseUpdatePrivileges skips.
        GetResources getDependencies = new GetResources(){
            @Override
            public Collection<Resource> getResources(Metadata m) {
                List<Dependency> l = ((Resource)m).getDependencies();
                if(l.isEmpty()) return Collections.<Resource>emptyList();
                List<Resource> output = new ArrayList<Resource>(l.size());
                for (Dependency d : l) {
                    output.add(repoConn.getResource(d.getPath(), d.getType()));
                }
                return output;
            }
        };
        // Resolves each dependent record by id into its resource.
        GetResources getDependents = new GetResources(){
            @Override
            public Collection<Resource> getResources(Metadata m) {
                Collection<Dependent> deps = repoConn.getDependents(m);
                if(deps.isEmpty()) return Collections.<Resource>emptyList();
                List<Resource> output = new ArrayList<Resource>(deps.size());
                for(Dependent d : deps) {
                    output.add(repoConn.getResource(d.getId()));
                }
                return output;
            }
        };

        final List authEntries = new ArrayList();
        // Shared by every root and by both directions, so a resource reached from two roots, or by
        // both dependencies and dependents, is updated only once. It stays null when neither
        // cascade runs, and then recurseUpdatePrivileges never touches it.
        final Set<Integer> visited = updateDependenciesRecursively || updateDependentsRecursively ? new HashSet<Integer>() : null;

        for (int ii=0; ii < entries[0].size(); ii++){
            if ( ! updateChildrenRecursively && !updateDependenciesRecursively && resources[ii].getType() == 2 ){
                splitColumnPrivileges( repoConn, resources[ii], authEntries );
            }
            // first recurse any children
            recurseUpdateResourcePrivileges(repoConn, authEntries, resources[ii], (ArrayList)entries[2].get(ii), updateChildrenRecursively, false, user, hasAdminPrivilege, mode );
            // then cascade update to dependencies and/or dependents, if needed
            if (updateDependenciesRecursively) {
                // updateSelf is false because the root was already updated by the call above; only
                // resources reached from it are updated here.
                recurseUpdatePrivileges(repoConn, authEntries, resources[ii], (ArrayList)entries[2].get(ii), updateDependenciesRecursively, false, user, hasAdminPrivilege, mode, false, visited, getDependencies);
            }
            if (updateDependentsRecursively) {
                recurseUpdatePrivileges(repoConn, authEntries, resources[ii], (ArrayList)entries[2].get(ii), updateDependentsRecursively, false, user, hasAdminPrivilege, mode, false, visited, getDependents);
            }
        }

        for (final Iterator it = authEntries.iterator(); it.hasNext();){
            PrivilegeEntry pe = (PrivilegeEntry) it.next();
            if ( pe.colId == -1 ) {
                azm.setExplicitPrivilege(repoConn, pe.resId, pe.memberId, pe.priv);
            }else if ( pe.colId == -2 ) {
                azm.clearExplicitColumnPrivileges(repoConn, pe.resId);
            }else{
                azm.setExplicitColumnPrivilege(repoConn, pe.resId, pe.colId, pe.memberId, pe.priv);
            }
        }
    }
    //
    //===================================================================================================
    //
    private static void recurseUpdateResourcePrivileges(RepositoryConnection repoConn, List authEntries, Metadata meta, ArrayList acls, boolean updateRecursively, boolean checkPermission, Member user, boolean hasAdminPrivilege, int mode) {

        // Resources that fail the permission check are not changed, but recursion still reaches
        // their children. Mode 1 clears all explicit privileges before setting the ACLs; other
        // modes set the ACLs over the existing ones. Each privilege is first masked for the
        // resource's type, so 255 on type 3 is stored as 135.
        if ( !checkPermission || maySetPrivilegesOnResource( repoConn, user, hasAdminPrivilege, meta ) ){
            //
            // clear existing (explicit) privilege
            //
            if ( mode == 1 )
                azm.clearAllExplicitPrivileges( repoConn, meta.getId() );
            //
            // set the new privileges
            //
            if ( meta instanceof Column ){
                // A type-5 entry sets its privilege through the parent table id plus its own id.
                for ( int ii=0; ii < acls.size(); ii++ ) {
                    AccessControlList acl = (AccessControlList) acls.get(ii);
                    azm.setExplicitColumnPrivilege(repoConn, meta.getParent().getId(), meta.getId(), acl.uid, stripInnappropriatePrivileges(acl.privileges, meta.getType()) );
                }
            } else {
                for ( int ii=0; ii < acls.size(); ii++ ) {
                    AccessControlList acl = (AccessControlList) acls.get(ii);
                    azm.setExplicitPrivilege(repoConn, meta.getId(), acl.uid, stripInnappropriatePrivileges(acl.privileges, meta.getType()) );
                }
            }
        }

        // Recursion follows children of types 1 and 8. For a type-2 resource it clears the
        // explicit column privileges instead, after the table's own privileges were set above.
        if ( updateRecursively ){
            if (meta.getType() == 1 ||  meta.getType() == 8){
                List children = meta.getChildren();
                for ( int ii=0; ii < children.size(); ii++ ) {
                    recurseUpdateResourcePrivileges( repoConn, authEntries, (Metadata) children.get(ii), acls, updateRecursively, true, user, hasAdminPrivilege, mode);
                }
            } else if ( meta.getType() == 2 ){
                azm.clearExplicitColumnPrivileges(repoConn, (meta.getId()));
            }
        }
    }

    /**
     * Follows the relation supplied by getResources from meta. Each unvisited related resource is
     * updated, with the permission check, and followed further. Its parent is then also updated,
     * but not followed, since updateRecursively is false for that call. meta is marked visited
     * before its relations are read, so cycles stop. Example: view V depends on table T in folder
     * F; starting from V, T is updated and followed, then F is updated.
     */
    private static void recurseUpdatePrivileges(RepositoryConnection repoConn, List authEntries, Metadata meta, ArrayList acls, boolean updateRecursively, boolean checkPermission, Member user, boolean hasAdminPrivilege, int mode, boolean updateSelf, Set<Integer> visited, GetResources getResources) {
        // update this object if *not* checking permissions *or* if the user is sufficiently privileged
        if ( updateSelf && (!checkPermission || maySetPrivilegesOnResource( repoConn, user, hasAdminPrivilege, meta)) ) {
            //
            // clear existing (explicit) privilege
            //
            if ( mode == 1 )
                azm.clearAllExplicitPrivileges( repoConn, meta.getId() );
            //
            // set the new privileges
            //
            if ( meta instanceof Column ){
                for ( int ii = 0; ii < acls.size(); ii++) {
                    AccessControlList acl = (AccessControlList) acls.get(ii);
                    azm.setExplicitColumnPrivilege(repoConn, meta.getParent().getId(), meta.getId(), acl.uid, stripInnappropriatePrivileges(acl.privileges, meta.getType()) );
                }
            } else {
                for ( int ii = 0; ii < acls.size(); ii++) {
                    AccessControlList acl = (AccessControlList) acls.get(ii);
                    azm.setExplicitPrivilege(repoConn, meta.getId(), acl.uid, stripInnappropriatePrivileges(acl.privileges, meta.getType()) );
                }
            }
        }

        if (updateRecursively && meta instanceof Resource) {
            visited.add(meta.getId());
            for (Resource res : getResources.getResources(meta)) {
                if (res == null) continue;
                if (visited.contains(res.getId())) continue; // skip visited resources

                recurseUpdatePrivileges(repoConn, authEntries, res, acls, updateRecursively, true, user, hasAdminPrivilege, mode, true, visited, getResources);
                Resource parent = res.getParent();
                if(parent == null || visited.contains(parent.getId())) continue; // skip missing or visited parents
                recurseUpdatePrivileges(repoConn, authEntries, parent, acls, false, true, user, hasAdminPrivilege, mode, true, visited, getResources);
            }
        }
    }
    //
    //===================================================================================================
    //
    public static void splitColumnPrivileges( RepositoryConnection repoConn, Metadata meta, List authEntries ){
        //
        // the given table privileges need to be propagated to the columns
        //
        Table t = (Table) meta;
        List tablePrivs = azm.getExplicitResourcePrivileges(repoConn, t.getId() );

        Column[] columns = t.getColumns();
        for (int i=0; i < columns.length; i++ ) {
            List colEntries = azm.getExplicitColumnPrivileges(repoConn, t.getId(), columns[i].getId() );
            if ( colEntries == null || colEntries.size() == 0 ){
                for (Iterator it2 = tablePrivs.iterator(); it2.hasNext();){
                    PrivilegeEntry pe = (PrivilegeEntry) it2.next();
                    int stripped = stripInnappropriatePrivileges(pe.priv, (short) 5);
                    azm.setExplicitColumnPrivilege(repoConn, pe.resId, columns[i].getId(), pe.memberId, stripped );
                }
            }
        }
    }
    //
    //===================================================================================================
    //
    private static boolean maySetPrivilegesOnResource(RepositoryConnection repoConn, Member user, boolean hasAdminPrivilege, Metadata resource){

        // Checked in order: the owner may always set privileges, then anyone holding privilege 128
        // on the resource. If the owner is -1974 everyone else is refused, even admins; otherwise
        // the admin flag decides.
        final int owner = resource.getUserId();
        if ( owner == user.getId()  ) {
            return true; // allowed when having ownership
        } else if ( azm.hasEffectiveResourcePrivilege( repoConn, resource.getId(), user, 128 )  ){
            return true; // allowed when having grant privilege on the resource
        } else if ( owner == -1974 ){
            return false; // not allowed when the owner is system
        } else {
            return hasAdminPrivilege;
        }
    }
    //
    //===================================================================================================
    //
    public static int stripInnappropriateColumnPrivileges(int privs){
        // Keeps only the bits in 155: 255 becomes 155, and 4 becomes 0.
        return (privs & (MASK_RWSUG));
    }
    //
    //===================================================================================================
    //
    public static int stripInnappropriatePrivileges(int privs, short type){

        // Types 2 and 4 keep the bits of 251, type 3 those of 135, type 5 those of 155, and types
        // 9, 10, 12, 18, 19 and 20 those of 131. Other types pass unchanged, so 255 on type 9
        // becomes 131 while on type 1 it stays 255.
        switch( type ){
            case 2:
            case 4:
                return privs & (MASK_RWSUIDG);

            case 3:
                return privs & (MASK_RWEG);

            case 5:
                return stripInnappropriateColumnPrivileges(privs);

            case 9:
            case 10:
            case 12:
            case 18:
            case 19:
            case 20:
                return privs & (MASK_RWG);

            default:
                return privs;
        }
    }
    //
    //===================================================================================================
    //
    public static void resetSystemNamespace(TransactionContext tcontext) throws Exception {

        // Requires effective right 9, then reloads the namespace within the caller's transaction
        // and runs the impact test over dirty resources on the same connection.
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 9);

        NamespaceLoader.reloadNamespace(tcontext);
        ImpactApi.testImpactOfDirty( repoConn );
    }
    //
    //===================================================================================================
    //
    public static byte[] generateSqlModel(RepositoryConnection repoConn, String sqlText)  throws Exception {

        // Parses the SQL into a model, resolving names through a GridResolverServerImpl bound to
        // this connection, and encodes it into a byte array. The 4096-byte buffer is only the
        // starting size and grows as needed.
        Model m = ModelConstructor.constructModel(sqlText,  new GridResolverServerImpl(repoConn));

        ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
        DataOutputStream dos = new DataOutputStream(bos);
        ModelCoder.encode(dos, m);
        return bos.toByteArray();
    }
    //
    //===================================================================================================
    //
    public static String generateSqlText(RepositoryConnection repoConn, byte[] binaryModel) throws Exception {

        // Tries the current encoding first. If that fails, a fresh stream over the same bytes is
        // read with oldDecode, since the first attempt has already consumed bytes. If the old
        // format also fails with a RuntimeException, the first decode's exception is rethrown.
        Model model;
        try{
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream( binaryModel ));
            model = ModelCoder.decode(dis, new GridResolverServerImpl(repoConn));
        }catch (Exception ex){
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream( binaryModel ));
                model = ModelCoder.oldDecode(dis, new GridResolverServerImpl(repoConn));
            } catch (RuntimeException e2) {
                throw ex; // throw the exception for the new version, not the old one
            }
        }

        return model.getQueryText();
    }
    //
    //===================================================================================================
    //
    private interface GetResources {
        /**
         * Lets recurseUpdatePrivileges follow either dependencies or dependents with one
         * traversal; each call returns the resources related to m in the chosen direction, and may
         * include nulls.
         */
        Collection<Resource> getResources(Metadata m);
    }
    //
    //===================================================================================================
    //
    //                                  C H A N G E   O W N E R   A P I
    //
    //===================================================================================================
    //
    public static List<Integer> changeOwner(TransactionContext tcontext,
                                            Path path,
                                            short type,
                                            String newOwnerName,
                                            String newOwnerDomain,
                                            String oldOwnerName,
                                            String oldOwnerDomain,
                                            boolean recurse) {
        // Requires right 9, and the resource is looked up with access 0. Outside PATH_SERVICES, a
        // resource with any type-8 ancestor is refused with NotAllowed 9901185. The "dynamic"
        // domain is refused for either owner, and a null domain defaults to "composite". The new
        // owner cannot be user -1974, -1976 or -1978 or belong to domain 12. An old owner, when
        // given, filters which resources change and cannot be -1974.
        ServerApi.verifySession(tcontext);

        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 9);

        Resource resource = repoConn.getResource(path, type, 0);
        if (resource == null) {
            throwResourceNotFoundException(path.toString());
        }

        boolean isVirtual = path.startsWith(ApiConstants.PATH_SERVICES);

        if (!isVirtual) {
            Resource parent = resource.getParent();
            while (parent != null) {
                if (parent.getType() == 8) {
                    throw new ApiException("NotAllowed", 9901185, new Object[]{resource.getPath()});
                }
                parent = parent.getParent();
            }
        }

        if ("dynamic".equals(newOwnerDomain)) {
            throwNewUserNotAllowedException(newOwnerName, newOwnerDomain);
        }

        if ("dynamic".equals(oldOwnerDomain)) {
            throwOldUserNotAllowedException(oldOwnerName, oldOwnerDomain);
        }

        User newOwner;
        newOwnerDomain = newOwnerDomain == null ? "composite" : newOwnerDomain;
        newOwner = UserApi.getUserWithNoRightChecks(repoConn, newOwnerName, newOwnerDomain);

        Domain newDomain = newOwner.getDomain();
        if (newOwner.getId() == -1974) {
            throwNewUserNotAllowedException(newOwner);
        }
        if (newOwner.getId() == -1976) {
            throwNewUserNotAllowedException(newOwner);
        }
        if (newOwner.getId() == -1978) {
            throwNewUserNotAllowedException(newOwner);
        }
        if (newDomain.getId() == 12) {
            throwNewUserNotAllowedException(newOwner);
        }

        User oldOwner = null;
        if (oldOwnerName != null) {
            oldOwnerDomain = oldOwnerDomain == null ? "composite" : oldOwnerDomain;
            oldOwner = UserApi.getUserWithNoRightChecks(repoConn, oldOwnerName, oldOwnerDomain);
        }

        if (oldOwner != null && oldOwner.getId() == -1974) {
            throwOldUserNotAllowedException(oldOwner);
        }

        // Passed through the whole recursion. Once it reports low memory, later visits stop
        // changing owners but are still counted.
        MemoryChecker memoryChecker = new MemoryChecker(MEMORY_CHECK_INTERVAL, MIN_REQUIRED_MEMORY);
        List<Integer> resourceIds = changeOwnerInternal(repoConn, resource.getId(), newOwner, oldOwner, recurse, memoryChecker);
        //
        // If upon returning we find that the memory checker is too low
        // then throw a low memory exception but if not, return OK (normal)
        // with the list of resource ids that were affected.
        //
        if (memoryChecker.isTooLow()) {
            memoryChecker.throwLowMemoryException("Change Owner", resourceIds.size());
        }

        return resourceIds;
    }
    //
    //===================================================================================================
    //
    private static List<Integer> changeOwnerInternal(RepositoryConnection repoConn,
                                                     int resourceId,
                                                     User newOwner,
                                                     User oldOwner,
                                                     boolean recurse,
                                                     MemoryChecker memoryChecker) {
        // A resource changes owner only if all of these hold: it is not already the new owner's,
        // its owner is not -1974, it is not a home folder, it matches the optional old owner, and
        // the caller holds privilege 2 on it. A changed physical data source, meaning type 8
        // outside PATH_SERVICES, then has its whole subtree changed by
        // changeOwnerPhysicalDsChildrenInternal. Other readable containers are recursed into when
        // recurse is set, even if the container itself was not changed.
        List<Integer> resourceIds = new ArrayList<Integer>();
        Resource resource;
        short type;
        Path path;
        boolean isVirtual;
        boolean isPhysicalDs;

        resource = repoConn.getResource(resourceId);
        type = resource.getType();
        path = resource.getPath();
        isVirtual = path.startsWith(ApiConstants.PATH_SERVICES);
        isPhysicalDs = !isVirtual && type == 8;

        if ( resource.getUserId() != newOwner.getId()
             && resource.getUserId() != -1974
             && !isHomeFolder(resource)
             && (oldOwner == null || oldOwner.getId() == resource.getUserId())
             && azm.hasEffectiveResourcePrivilege(repoConn, resource, 2) ) {
            //
            // Do the actual change owner.
            //
            performActualChangeOwner(resource, resourceIds, newOwner.getId(), memoryChecker);
            //
            // As a physical datasource's children can have different owners
            // than the physical datasource itself, we must iterate through
            // them and perform the change owner operation.
            //
            if (isPhysicalDs) {
                List<Resource> children = resource.getChildren();
                // Ids are taken from the children first, and each child is fetched again by id
                // during recursion.
                List<Integer> childrenIds = convertResourcesToResourceIds(children);
                for (Integer childId : childrenIds) {
                    resourceIds.addAll(changeOwnerPhysicalDsChildrenInternal(repoConn, childId, newOwner, memoryChecker));
                }
            }
        }
        //
        // Recurse into the children of other containers.
        //
        if (recurse
            && isContainer(resource)
            && !isPhysicalDs
            && azm.hasEffectiveResourcePrivilege(repoConn, resource, 1)) {
            List<Resource> children = resource.getChildren();
            List<Integer> childrenIds = convertResourcesToResourceIds(children);
            for (Integer childId : childrenIds) {
                resourceIds.addAll(changeOwnerInternal(repoConn, childId, newOwner, oldOwner, recurse, memoryChecker));
            }
        }

        return resourceIds;
    }
    //
    //===================================================================================================
    //
    private static List<Integer> changeOwnerPhysicalDsChildrenInternal(RepositoryConnection repoConn,
                                                                       int dsChildId,
                                                                       User newOwner,
                                                                       MemoryChecker memoryChecker) {
        // Inside a physical data source, every descendant whose owner is not -1974 is changed.
        // There is no privilege check and no old-owner filter, and the walk goes through all
        // containers whatever the recurse flag.
        List<Integer> resourceIds = new ArrayList<Integer>();

        Resource dsChild = repoConn.getResource(dsChildId);
        //
        // Cannot change SYSTEM owner.
        //
        if (dsChild.getUserId() != -1974) {
            //
            // Do the actual change owner.
            //
            performActualChangeOwner(dsChild, resourceIds, newOwner.getId(), memoryChecker);
        }

        if (isContainer(dsChild)) {
            List<Resource> children = dsChild.getChildren();
            List<Integer> childrenIds = convertResourcesToResourceIds(children);

            for (Integer childId : childrenIds) {
                resourceIds.addAll(changeOwnerPhysicalDsChildrenInternal(repoConn, childId, newOwner, memoryChecker));
            }
        }

        return resourceIds;
    }
    //
    //===================================================================================================
    //
    private static void performActualChangeOwner(Resource resource,
                                                 List<Integer> resourceIds,
                                                 int newOwnerId,
                                                 MemoryChecker memoryChecker) {
        // Memory is checked before each change. When it is too low, the owner is not set and the
        // id not recorded, but the item is still counted, so the counter can exceed the number of
        // ids returned.
        memoryChecker.checkMemory();

        //
        // Do the change owner only if the memory checker says memory
        // is OK
        //
        if (!memoryChecker.isTooLow()) {
            resource.setUserId(newOwnerId);
            resourceIds.add(resource.getId());
        }

        memoryChecker.incTotalAffectedItems();
    }
    //
    //===================================================================================================
    //
    private static boolean isHomeFolder(Resource resource) {
        // Exactly three path parts with "users" as the first, as in /users/d/u; shorter or deeper
        // paths under users are not home folders here.
        if (resource.getPath().getNumParts() == 3 && resource.getPath().getPart(0).equals("users")) {
            return true;
        } else {
            return false;
        }
    }
    //
    //===================================================================================================
    //
    private static List<Integer> convertResourcesToResourceIds(List<Resource> resources) {
        // Copies the ids first, so the recursive owner changes fetch each child again by id
        // instead of holding the child list.
        List<Integer> resourceIds = new ArrayList<Integer>();
        for (Resource resource : resources) {
            resourceIds.add(resource.getId());
        }
        return resourceIds;
    }
    //
    //===================================================================================================
    //
    private static void throwNewUserNotAllowedException(User user) {
        // Reads the name and domain from the resolved user and always throws NotAllowed 9901186.
        throwNewUserNotAllowedException(user.getName(), user.getDomain().getName());
    }
    //
    //===================================================================================================
    //
    private static void throwOldUserNotAllowedException(User user) {
        throwOldUserNotAllowedException(user.getName(), user.getDomain().getName());
    }
    //
    //===================================================================================================
    //
    private static void throwNewUserNotAllowedException(String userName, String domainName) {
        // Always throws NotAllowed 9901186 with the user and domain names as given; changeOwner
        // uses it for the "dynamic" domain and for refused new owners.
        throw new ApiException("NotAllowed", 9901186, new Object[]{ userName, domainName });
    }
    //
    //===================================================================================================
    //
    private static void throwOldUserNotAllowedException(String userName, String domainName) {
        // Always throws NotAllowed 9901187 with the user and domain names as given, for a refused
        // old owner.
        throw new ApiException("NotAllowed", 9901187, new Object[]{ userName, domainName });
    }
    //
    //===================================================================================================
}
