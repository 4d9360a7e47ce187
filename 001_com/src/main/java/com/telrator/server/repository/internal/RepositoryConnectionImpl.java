/*
 * Gives one caller a connection to the repository. The connection puts its own uncommitted changes
 * on top of the committed state that RepositoryImpl returns for the connection's cid. Reads look
 * first in the per-connection resourceCache or memberCache, then in containerAndDomainCache, and
 * only then ask the repository. Query methods merge the repository results with cached entries
 * that have cid 0 and drop entries deleted in this connection, so callers see their own pending
 * edits. Creating a resource generates a fresh id and writes the new state into the caches, and
 * close(true) hands the whole connection to repository.commitConnection when anything is pending.
 * Public methods mostly call checkClosed first and mutators also call checkReadOnly; the Internal
 * variants skip those checks so they still work after close has set the closed flag.
 */
package com.telrator.server.repository.internal;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.common.ArrayIterator;
import com.telrator.common.ConcurrentReferenceHashMap;
import com.telrator.common.MappingIterator;
import com.telrator.common.Predicate;
import com.telrator.common.PredicateIterator;
import com.telrator.common.ProfileTime;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.DiscoveryDataObject;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.RelationshipCriteria;
import com.telrator.common.repository.ResourceRef;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.CommitRecord;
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
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.ResourceDescription;
import com.telrator.server.repository.Schema;
import com.telrator.server.repository.UpdateInfo;
import com.telrator.server.repository.User;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.PrivilegeTable;
import com.telrator.server.session.Session;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cloneable is implemented so that getReadableImmutableCopy can make a shallow copy with clone(),
 * which shares every cache with the source connection.
 */
public class RepositoryConnectionImpl implements Cloneable, RepositoryConnection, AuthorizationConstants {

    private static final Logger logger = Logger.getLogger(RepositoryConnectionImpl.class);

    /**
     * Shared AuthorizationManager that performs every privilege check in this class, including the
     * lazy filter in getResourcesByTypeAndPrivs.
     */
    static final AuthorizationManager am = AuthorizationManager.Provider.getInstance();

    /**
     * Initial capacities for the per-connection caches. Only writable connections get a resource
     * or member cache, and the privilege-table cache is created on its first write.
     */
    private static final int RESOURCE_CACHE_INITIAL_SIZE = 1001;
    private static final int MEMBER_CACHE_INITIAL_SIZE = 101;
    private static final int AUTH_TABLE_CACHE_INITIAL_SIZE = 101;
    private static final int CONTAINER_DOMAIN_CACHE_INITIAL_SIZE = 101;

    protected RepositoryImpl repository;
    /**
     * The commit id this connection reads at. Nearly every repository call receives it, so all
     * lookups see the repository as of this cid plus the connection's own cached changes.
     */
    protected int connCid;
    /**
     * When true, the resource and member caches may be null, so every merge block below is guarded
     * by a null check on the cache.
     */
    protected boolean readonly;
    protected boolean closed;
    /**
     * Set only on copies made by getReadableImmutableCopy; close returns immediately for such
     * copies without flushing or notifying the repository.
     */
    private boolean isCopy;
    protected ConnectionResourceCache resourceCache;
    protected ConnectionMemberCache memberCache;
    protected ConnectionPrivilegeTableCache privTableCache;
    /**
     * Maps Integer resource ids to loaded MetadataImpl objects of container and domain types. It
     * is consulted after resourceCache and before the repository, and flushOptimisticCaches
     * empties it.
     */
    protected Map containerAndDomainCache;

    protected int connId;

    /**
     * Only read by close, where a non-empty list is enough to force a commit.
     */
    protected List authEntries;
    protected boolean bypassClusterCheck;
    protected boolean bypassImpactCheck;
    protected ChangeToken changeToken;
    protected AttributeList configAttributes;
    protected String annotation;
    protected boolean ignoreLock;
    protected Session session;
    protected byte[] changeArchive;
    /**
     * IdTypePair entries added to the results of getDeletedResourceIds; the copy constructors
     * share this list by reference with the source connection.
     */
    protected List deletedIdTypePairs;
    /**
     * Holds an exception capturing the stack of the thread that closed the connection, recorded
     * only when the debug config flag is set; checkClosed logs it when a closed connection is used
     * again.
     */
    protected Exception closer;

    /**
     * Set and read only through reserveCommitLock and hasReservedCommitLock; nothing else in this
     * class acts on it.
     */
    private boolean hasReservedCommitLock = false;

    /**
     * Data sources cached for this connection, keyed by data source id.
     */
    private Map<Integer, DataSource> cachedDataSources;
    /**
     * Passed unchanged to repository.getResourceStates when getMetadataInternal batch-loads
     * resources.
     */
    private EnumSet<RepositoryConnection.Hint> hints;

    /**
     * Read-only connections get no resource cache, member cache or deleted list, and the null
     * checks elsewhere depend on that. privTableCache is created on demand by
     * markPrivilegeTableDirtyInternal.
     */
    public RepositoryConnectionImpl(RepositoryImpl repository, int cid, boolean readonly, int connId) {
        this.repository = repository;
        this.connCid = cid;
        this.readonly = readonly;

        if (!readonly) {

            this.resourceCache = new ConnectionResourceCache(RESOURCE_CACHE_INITIAL_SIZE);
            this.memberCache = new ConnectionMemberCache(MEMBER_CACHE_INITIAL_SIZE);
            this.deletedIdTypePairs = new ArrayList();
        }
        this.cachedDataSources = new ConcurrentHashMap<Integer, DataSource>();

        this.connId = connId;

        containerAndDomainCache = new ConcurrentReferenceHashMap(CONTAINER_DOMAIN_CACHE_INITIAL_SIZE);
    }

    /**
     * Create a copy of the repository connection with its own resource and member caches
     * built from the caches of the given connection.
     */
    RepositoryConnectionImpl(RepositoryConnectionImpl repoConn, int connCid, int connId) {
        this.repository = repoConn.repository;
        this.connCid = connCid;
        this.readonly = repoConn.readonly;

        // The privilege-table cache object itself is shared, so tables marked dirty through either
        // connection end up in the same cache.
        this.privTableCache = repoConn.privTableCache;

        // A fresh container cache means that containers loaded by the source connection are not
        // reused here.
        this.containerAndDomainCache = new ConcurrentReferenceHashMap(CONTAINER_DOMAIN_CACHE_INITIAL_SIZE);
        // The deleted id list and the config attributes are shared by reference, not copied.
        this.deletedIdTypePairs = repoConn.deletedIdTypePairs;
        this.configAttributes = repoConn.configAttributes;
        this.connId = connId;

        this.cachedDataSources = new ConcurrentHashMap<Integer, DataSource>();
        // The new connection passes itself to the cache constructors, so the copied caches are
        // tied to this connection rather than to repoConn.
        this.resourceCache = new ConnectionResourceCache(repoConn.resourceCache, this);
        this.memberCache = new ConnectionMemberCache(repoConn.memberCache, this);
    }

    /**
     * Create a copy of a repository connection that shares the resource and member caches
     * of the given connection.
     * @param connCid a new cid to use for the copied connection
     * @param connId a new connection id to use for the copied connection
     */
    RepositoryConnectionImpl(int connCid, int connId, RepositoryConnectionImpl repoConn) {
        this.repository = repoConn.repository;
        this.connCid = connCid;
        this.readonly = repoConn.readonly;

        this.privTableCache = repoConn.privTableCache;

        // Uses a synchronized WeakHashMap for the container cache, unlike the
        // ConcurrentReferenceHashMap used by the other two constructors.
        this.containerAndDomainCache = Collections.synchronizedMap(new WeakHashMap<>(CONTAINER_DOMAIN_CACHE_INITIAL_SIZE));
        this.deletedIdTypePairs = repoConn.deletedIdTypePairs;
        this.configAttributes = repoConn.configAttributes;
        this.connId = connId;

        // The same cache objects are used by both connections, so a change made through either is
        // visible through both, and closing either one flushes them for both.
        this.resourceCache = repoConn.resourceCache;
        this.memberCache = repoConn.memberCache;
    }

    /**
     * Create a limited Read-Only copy of a RepositoryConnectionImpl.
     * The copy shares its state with the original connection and is marked read-only;
     * closing the copy has no effect.
     *
     * @param cid the cid used to create this read-only connection copy.
     *
     * @return a copy of the repository connection.
     */
    RepositoryConnectionImpl getReadableImmutableCopy(int cid) {
        RepositoryConnectionImpl result = null;

        try {
            // clone() leaves every field pointing at the same objects as this connection, so the
            // copy reads this connection's pending cached changes.
            result = (RepositoryConnectionImpl) clone(); // shallow copy
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }

        // The copy gets its own closed, readonly and isCopy values. Mutators on it fail through
        // checkReadOnly, close on it is a no-op, and it stays usable when this connection is
        // closed later.
        result.connCid = cid;
        result.closed = false;
        result.readonly = true;
        result.isCopy = true;

        return result;
    }

    /**
     * Only stores the flag for later reads through hasReservedCommitLock.
     */
    void reserveCommitLock(boolean reserveCommitLock) {
        this.hasReservedCommitLock = reserveCommitLock;
    }
    boolean hasReservedCommitLock() {
        return this.hasReservedCommitLock;
    }

    /**
     * Closes the connection and performs an optional commit.
     */
    public CommitRecord close(boolean commit) {
        // Returns before checkClosed, so closing a copy any number of times neither throws nor
        // flushes the shared caches.
        if (isCopy)
            return null; // do not close just copies of the connection.

        // A second close on a real connection throws IllegalStateException here, before any flush.
        checkClosed();
        // When the debug flag is on, the stack of the closing thread is captured so that a later
        // use of the closed connection can log where it was closed.
        boolean recordCloser = NewConfig.getBoolean("/server/config/debug/repositoryConnClosers");
        if (recordCloser)
            closer = new Exception("This thread closed repository connection " + connId + " with cid=" + connCid);

        CommitRecord cr = null;
        try {
            // closed is set before commitConnection runs. While the commit is in progress,
            // getDependentsInternal therefore counts every cached resource with dependencies, not
            // only dirty ones, and the Internal accessors are what must be used.
            closed = true;

            if (readonly) {
                if (logger.isDebug())
                    logger.debug("[" + connId + "] CLOSE readonly.");
            } else if (!commit) {
                if (logger.isDebug()) {
                    logger.debug("[" + connId + "] CLOSE rollback discarding "
                            + resourceCache.size() + " resources.");
                    logger.debug("[" + connId + "] CLOSE rollback discarding "
                            + memberCache.size() + " members.");
                }
            } else {
                if (logger.isDebug()) {
                    logger.debug("[" + connId + "] CLOSE commit "
                            + resourceCache.size() + " resources.");
                    logger.debug("[" + connId + "] CLOSE commit "
                            + memberCache.size() + " members.");
                }

                // Commits only when something is pending. For example, a writable connection with
                // empty resource and member caches, no auth entries, no config attributes and no
                // privilege tables returns null without calling the repository, unless
                // bypassClusterCheck is set and a change token is present.
                if (resourceCache.size() > 0 || memberCache.size() > 0
                        || (authEntries != null && authEntries.size() > 0)
                        || (configAttributes != null && configAttributes.size() > 0)
                        || (privTableCache != null && privTableCache.size() > 0)
                        || (bypassClusterCheck && changeToken != null)) {

                    cr = repository.commitConnection(this);
                }
            }
        } finally {
            // after committed, flush cache and notify repository
            if (resourceCache != null)
                resourceCache.flush();
            if (memberCache != null)
                memberCache.flush();
            if (privTableCache != null)
                privTableCache.flush();

            // The repository is notified in every case that gets past checkClosed, including a
            // failed commit.
            repository.closeConnection(this);
        }

        return cr;
    }

    /**
     * Delegates to the repository with this connection and does not check whether the connection
     * is closed.
     */
    public void prepareOnParticipant() {
        repository.prepareOnParticipant(this);
    }

    /**
     * Retrieves a resource identified by a type and a path.
     *
     * @param path the absolute path to the resource, starting from the root container.
     * @param type the resource type. Multiple types can be ORred. The types are specified in {@link Resource}
     * @return null if no resource is found for these parameters.
     */
    public Resource getResource(Path path, short type) {
        return getResource(path, type, true);
    }

    /**
     * Retrieves a resource identified by a type and a path.
     *
     * @param path the absolute path to the resource, starting from the root container.
     * @param type the resource type. Multiple types can be ORred.
     *             The types are specified in {@link Resource}
     * @return null if no resource is found for these parameters.
     */
    public Resource getResource(Path path, short type, boolean caseSensitive) {
        checkClosed();
        return getResourceInternal(path, type, caseSensitive, true);
    }

    /**
     * Resolves a path by walking containers from the root without decorating the intermediate
     * steps; unlike the access-checked getResource overload, it makes no privilege or license
     * checks.
     */
    public Resource getResourceInternal(Path path, short type, boolean caseSensitive, boolean decorate) {
        if (logger.isDebug())
            logger.debug("[" + connId + "] getResourceInternal(path=\"" + path.toString()
                    + "\",type =" + type + ",caseSensitive=" + caseSensitive
                    + ",decorate=" + decorate + ")");

        // Types outside the mask 32002 are rejected with null before any lookup is done.
        if (!MetadataImpl.matchType((short) 32002, type)) {
            logger.debug("[" + connId + "] type is not a resource");
            return null;
        }

        // The root path maps directly to resource id 1.
        if (path.equals(Path.ROOT)) {
            return (Resource) getResourceInternal(1, -1, decorate);
        }

        ContainerImpl parent = (ContainerImpl) getResourceInternal(1, -1, false);

        List parts = path.getParts();
        // Walks every part except the last. Each part is tried as a container of type 1, then type
        // 8, then as a type 9 link whose target must be of type 1 or 8. For "a/b/c" where "a" is a
        // link to a container, step 0 replaces "a" with the link target, step 1 looks up "b"
        // inside that target, and "c" is looked up below.
        for (int i = 0; i < parts.size() - 1; i++) {
            ContainerImpl container = (ContainerImpl) parent.getResourceInternal(
                    (String) parts.get(i), (short) 1, caseSensitive, false);
            if (container == null)
                container = (ContainerImpl) parent.getResourceInternal(
                        (String) parts.get(i), (short) 8, caseSensitive, false);

            if (container == null) {
                LinkImpl link = (LinkImpl) parent.getResourceInternal(
                        (String) parts.get(i), (short) 9, caseSensitive, false);
                // A link whose target is not of type 1 or 8 ends the walk with null instead of
                // falling through to the missing-container case.
                if (link != null) {
                    if (link.getTargetType() == 1
                            || link.getTargetType() == 8) {
                        container = (ContainerImpl) link.getTargetInternal(false);
                    } else {
                        return null;
                    }
                }
            }
            if (container == null) {
                return null;
            }
            parent = container;
        }

        // The last part is looked up with the caller's type and case rule. A link at the last
        // position is returned as is, not followed.
        ResourceImpl child = (ResourceImpl) parent.getResourceInternal(
                path.getName(), type, caseSensitive, false);

        if (logger.isDebug()) {
            if (child == null)
                logger.debug("[" + connId + "] getResourceInternal returned null.");
            else
                logger.debug("[" + connId + "] getResourceInternal returned id=" + child.getIdInternal() + " cid=" + child.getCidInternal() + ".");
        }

        // Only the final result is decorated, so callers passing decorate=false receive the raw
        // ResourceImpl.
        return decorate ? (Resource) repository.decorate(child) : child;
    }

    /**
     * Retrieves a resource identified by the resource id.
     *
     * @param id the resource id including container and folder ids.
     * @return null if no resource is found for these parameters.
     */
    public Resource getResource(int id) {
        return getResource(id, true);
    }

    /**
     * Retrieves a resource identified by the resource id.
     *
     * @param id the resource id including container and folder ids.
     * @param nullifyDeleted if true, the method will return null for deleted objects. If false, a
     *   deleted object will be returned and methods can be invoked on it that are part of the metadata
     *   interface.
     * @return null if no resource is found for these parameters.
     */
    public Resource getResource(int id, boolean nullifyDeleted) {
        checkClosed();
        // A cid of -1 lets the repository pick the state visible at this connection's cid.
        Metadata m = getResourceInternal(id, -1, true, nullifyDeleted);
        // Ids that resolve to metadata which is not a Resource yield null rather than a cast
        // error.
        if (m instanceof Resource)
            return (Resource) m;
        return null;
    }



    /**
     * Returns a list of all resources owned by a user.
     *
     * @param userId the userId.
     * @param type the resource type. Multiple types can be ORred.
     *             The types are specified in {@link Resource}
     * @return the list of user owned resources. Empty if no resources are found.
     */
    public List getResourcesByOwner(int userId, short type) {
        if (logger.isDebug())
            logger.debug("[" + connId + "] getResourcesByOwner(userId=\"" + userId + ",type=" + type + ")");
        checkClosed();
        // Returns only committed owners at this connection's cid; resources created in this
        // connection are added by the cache scan below.
        int[] ids = repository.getResourceIdsByOwner(userId, connCid, type);
        List mds = new ArrayList();
        for (int i = 0; i < ids.length; i++) {
            // Each resource goes through getResource, which reads the connection cache first, so a
            // resource reassigned in this connection carries its pending owner.
            Metadata md = getResource(ids[i]);

            // Re-check the owner against the loaded metadata.
            if (md != null && md.getUserId() == userId)
                mds.add(md);
        }

        // Adds resources created in this connection (cid 0, not deleted) for the same owner.
        // Cached entries with a non-zero cid are not added here because the repository ids already
        // cover them.
        if (resourceCache != null) {
            Iterator it = resourceCache.iterator();
            while (it.hasNext()) {
                MetadataImpl mi = (MetadataImpl) it.next();
                if (!mi.isDeleted() && mi.getCid() == 0 && mi.getUserId() == userId)
                    mds.add(repository.decorate(mi));
            }
        }
        return mds;
    }

    /**
     * Returns a list of all resources in the repository of a particular type.
     *
     * @param type the resource type. Multiple types can be ORred.
     *             The types are specified in {@link Resource}
     * @return a list of all matching resources. Empty if no resources are found.
     */
    public List getResourcesByType(short type) {
        checkClosed();
        return getMetadataByTypeInternal(type, true);
    }

    /**
     * Loads every committed id of the type through getResourceInternal, which gives cached
     * versions priority and drops deleted ones, then appends resources of the type created in this
     * connection.
     */
    public List getMetadataByTypeInternal(short type, boolean decorate) {
        int[] ids = repository.getResourceIdsByType(connCid, type);
        List mds = new ArrayList();
        for (int i = 0; i < ids.length; i++) {
            Metadata m = getResourceInternal(ids[i], -1, decorate);
            if (m != null)
                mds.add(m);
        }

        if (resourceCache != null) {
            Iterator it = resourceCache.iterator();
            while (it.hasNext()) {
                MetadataImpl mi = (MetadataImpl) it.next();
                if (!mi.isDeleted() && mi.getCid() == 0 && mi.getType() == type) {
                    if (decorate) {
                        mds.add(repository.decorate(mi));
                    } else {
                        mds.add(mi);
                    }
                }
            }
        }
        return mds;
    }

    /**
     * Returns a list of all resource ids in the repository of a particular type.
     *
     * @param type the resource type. Multiple types can be ORred.
     *             The types are specified in {@link Resource}.
     * @return an array of all resource ids matching the given type.  May be empty.
     */
    public int[] getResourceIdsByType(short type) {
        return repository.getResourceIdsByType(connCid, type);
    }

    /**
     * Returns the resources in the repository of a particular type
     * for which the current user has all required security privileges. The resources
     * are loaded lazily while iterating.
     *
     * @param type The resource type.
     * @param priv The combination of user privileges on resources
     * @return The matching resources. Empty if no resources are found.
     * @see AuthorizationConstants
     */
    public Iterable<Resource> getResourcesByTypeAndPrivs(final short type, final int priv) {
        final RepositoryConnection conn = this;
        return new Iterable<Resource>() {
            public Iterator<Resource> iterator() {
                // Chain: ArrayIterator over the type's ids, then PredicateIterator that keeps ids
                // passing hasEffectiveResourcePrivilege, then MappingIterator that loads and
                // decorates each kept id.
                return new MappingIterator(
                        new PredicateIterator(
                                new ArrayIterator(getResourceIdsByType(type)),
                                new Predicate<Integer>() {
                                    public boolean isTrue(Integer t) {
                                        return am.hasEffectiveResourcePrivilege(conn, t.intValue(), priv);
                                    }
                                }),
                        new MappingIterator.Mapping<Integer, Resource>() {
                            public Resource map(Integer t) {
                                // load and decorate the resource.
                                return (Resource) getResourceInternal(t.intValue(), -1, true);
                            }
                        });
            }
        };
    }

    /**
     * Returns a list of all resources in the repository of a particular type and peer-type.
     *
     * @param type a resource type.
     * @param subtype a resource peer-type.
     * @return the list of all matching resources. Empty if no resource are found.
     */
    public List getResourcesByType(short type, short subtype) {
        return getMetadataByTypeInternal(type, subtype, true);
    }

    /**
     * Returns a list of resource descriptions in the repository containing a given string.
     *
     * @param pattern the string that must be contained somewhere in the name of the
     *                returned resources.
     * @param maxResults maximum number of results to return
     * @param minResults minimum number of results to return
     * @param ignoreCase if true, the search is case insensitive.
     * @param descriptions the resulting list of ResourceDescription objects are added to this list.
     * @return true if the database query was done completely <em>and</em> returned a complete set of results
     */
    @Override
    public boolean getResourceDescriptionsByPattern(String pattern, int maxResults, int minResults, boolean ignoreCase, List descriptions) {
        if (logger.isDebug())
            logger.debug("[" + connId + "] getResourceDescriptionsByPattern (pattern=\"" + pattern + "\")");

        checkClosed();
        // The uppercased pattern is reused for the name checks below and for the retry call, so
        // the retry does not convert it again.
        if (ignoreCase)
            pattern = pattern.toUpperCase();

        IdentityService identityService = IdentityService.Provider.getInstance();
        // idList holds the user id followed by its group ids; for user 7 in groups 3 and 5 it
        // becomes "7,3,5", which the repository uses to filter by privilege.
        int uid = identityService.getUserIdInContext();
        User user = getUser(uid);
        Collection groupIds = user.getMemberGroupIds();
        StringBuffer idList = new StringBuffer(Integer.toString(uid));
        Iterator it = groupIds.iterator();
        while (it.hasNext()) {
            Integer id = (Integer) it.next();
            idList.append(',').append(id.intValue());
        }

        boolean isQueryComplete = true;
        // Asks the database for one row more than requested, so truncation can be detected. With
        // maxResults 50 the query allows 51 rows, and getting 51 back sets isQueryComplete to
        // false.
        int dbMaxResults = maxResults;
        if (maxResults > 0)
            dbMaxResults = maxResults + 1;

        // Always check priviles, unless user is admin user
        boolean checkPrivileges = true;
        // Privilege filtering in the query is switched off for user id -1973, for members of group
        // 1, and for users holding effective right 4.
        if (uid == -1973 || groupIds.contains(1)
                || AuthorizationManager.Provider.getInstance().hasEffectiveRight(this, 4)) {
            checkPrivileges = false;
        }

        List idCids = repository.getResourceByPattern(pattern, connCid,
                dbMaxResults, ignoreCase, checkPrivileges, idList.toString());

        if (maxResults > 0)
            isQueryComplete = idCids.size() <= maxResults;

        // getResources checks that the connection is open and corrects each cid. The ArrayList
        // copy lets entries be removed in place below.
        List<Metadata> metadataList = new ArrayList<Metadata>(getResources(idCids));

        if (resourceCache != null) {

            // Drop results whose name in this connection no longer matches the pattern
            String regexPattern = pattern.replace("*", ".*");
            regexPattern = regexPattern.replace("%", ".*");

            // Database hits that have a cached copy in this connection are checked against their
            // current cached name. i-- compensates for the index shift after a removal.
            for (int i = 0; i < metadataList.size(); i++) {
                Metadata md = metadataList.get(i);
                MetadataImpl cachedMd = resourceCache.read(md.getId());

                if (cachedMd != null) {

                    String name = cachedMd.getName();
                    if (ignoreCase)
                        name = name.toUpperCase();

                    if (!name.matches(regexPattern))
                        metadataList.remove(i--);

                }
            }

            // Adds resources created in this connection whose names match. They are not counted in
            // the isQueryComplete check, which only looked at database rows.
            it = resourceCache.iterator();
            while (it.hasNext()) {
                MetadataImpl cachedMd = (MetadataImpl) it.next();

                if (!cachedMd.isDeleted() && cachedMd.getCid() == 0) {
                    String name = cachedMd.getName();
                    if (ignoreCase)
                        name = name.toUpperCase();

                    if (name.matches(regexPattern)) {
                        metadataList.add(repository.decorate(cachedMd));
                    }
                }
            }
        }

        int initialSize = descriptions.size();
        for (int i = 0; i < metadataList.size(); i++) {
            Metadata md = metadataList.get(i);
            // Resources whose path starts with "system" are left out here even though they counted
            // toward the database limit, which is one reason the result can fall below minResults.
            Path systemPath = new Path("system");

            // Remove all resources which are in the system path
            if (!md.getPath().startsWith(systemPath)) {
                ResourceDescription rd = new ResourceDescription();
                rd.setId(md.getId());
                rd.setCid(md.getCid());
                rd.setName(md.getName());
                rd.setPath(md.getPath());
                rd.setType(md.getType());
                rd.setSubType(md.getSubType());
                descriptions.add(rd);
            }
        }

        // re-run query if minResults not reached and database query was not completed
        if (descriptions.size() < minResults && !isQueryComplete) {
            descriptions.subList(initialSize, descriptions.size()).clear();
            getResourceDescriptionsByPattern(pattern, 0, minResults, ignoreCase, descriptions);
        }

        return isQueryComplete;
    }

    /**
     * Subtype variant of getMetadataByTypeInternal: committed ids from the repository, then cached
     * cid 0 entries matching both type and subtype exactly.
     */
    public List getMetadataByTypeInternal(short type, short subType, boolean decorate) {
        int[] ids = repository.getResourceIdsByType(connCid, type, subType);
        List mds = new ArrayList();
        for (int i = 0; i < ids.length; i++) {
            Metadata md = getResourceInternal(ids[i], -1, decorate);
            if (md != null)
                mds.add(md);
        }

        if (resourceCache != null) {
            Iterator it = resourceCache.iterator();
            while (it.hasNext()) {
                MetadataImpl mi = (MetadataImpl) it.next();
                if (!mi.isDeleted() && mi.getCid() == 0
                        && mi.getType() == type && mi.getSubType() == subType) {
                    if (decorate) {
                        mds.add(repository.decorate(mi));
                    } else {
                        mds.add(mi);
                    }
                }
            }
        }
        return mds;
    }

    /**
     * Returns a list of the ids of all resources of a given type and having an 
     * attribute with a given name and any value.
     *
     * @param type the resource type.
     * @param attributeName the attribute name.
     * @return the list resource ids having the given attribute name and type.
     * Empty if no resource are found.
     */
    public List getResourceIdsByAttribute(short type, String attributeName) {
        // The repository list is modified in place below.
        List ids = repository.getResourceIdsByAttribute(connCid, type, attributeName);

        if (resourceCache != null) {
            Iterator it = resourceCache.iterator();
            while (it.hasNext()) {
                MetadataImpl mi = (MetadataImpl) it.next();
                // Removes ids deleted in this connection. new Integer makes the call use
                // List.remove(Object) and not remove(int index), which would drop an entry by
                // position instead.
                if (mi.isDeleted()) {
                    ids.remove(new Integer(mi.getIdInternal()));
                } else {
                    // Resources created in this connection that have the attribute are added,
                    // since the repository query cannot see them.
                    if (mi.getCid() == 0 && mi.getType() == type && mi.getAttribute(attributeName) != null) {
                        ids.add(new Integer(mi.getIdInternal()));
                    }
                }
            }
        }

        // Every id is reloaded in the connection's view and dropped when the resource is gone or
        // no longer has the attribute, for example because the attribute was removed in this
        // connection.
        for (Iterator it = ids.iterator(); it.hasNext();) {
            Integer id = (Integer) it.next();
            Metadata m = getResourceInternal(id.intValue(), -1, false);
            if (m == null || m.getAttribute(attributeName) == null) {
                it.remove();
            }
        }

        return ids;
    }

    /**
     * Get a list of resources. Use preferably this method rather than
     * retrieving resources one by one
     *
     * @param idCidList the resources to retrieve.
     */
    public List getResources(List idCidList) {
        checkClosed();
        return getResourcesInternal(idCidList);
    }

    public List getResourcesInternal(List idCidList) {
        // An empty input returns the shared immutable empty list, so callers must not add to the
        // result.
        if (idCidList.size() == 0) {
            return Collections.EMPTY_LIST;
        }

        // Normalizes each pair's cid in the caller's list. Pairs already cached for this
        // connection's cid and pairs with cid 0 are left alone. For the others a lower cid is
        // raised to the repository's current one: with connCid 40 and pair (12, 30), a repository
        // answer of 35 becomes (12, 35), while an answer of 25 throws.
        for (int k = 0; k < idCidList.size(); k++) {
            IdCidPair idCid = (IdCidPair) idCidList.get(k);
            if (resourceCache != null && resourceCache.read(idCid.id) != null && idCid.cid == connCid) {
                continue;
            }

            // No need to look up the cid when cid = 0.
            if (idCid.cid == 0) {
                continue;
            }

            // Fix the cid of the corresponding row to be the maximum possible.
            int rightCid = repository.findResourceCid(idCid.id, connCid);
            if (idCid.cid < rightCid) {
                IdCidPair rightIdCid = new IdCidPair(idCid.id, rightCid);
                idCidList.set(k, rightIdCid);
            } else if (idCid.cid > rightCid) {
                // The exception message lists every cid stored for the resource, so the mismatch
                // can be diagnosed.
                int[] cids = repository.fetchResourceCids(idCid.id);
                String cidsString = "";
                if (cids != null) {
                    StringBuffer cidsBuf = new StringBuffer();
                    for (int i = 0; i < cids.length; i++) {
                        if (i > 0) {
                            cidsBuf.append(", ");
                        }
                        cidsBuf.append(cids[i]);
                    }
                    cidsString = cidsBuf.toString();
                }
                throw new IllegalArgumentException("The id cid pair " + idCid + " is not valid for this connection with cid=" + connCid +
                        ". The correct cid for resource " + idCid.id + " is " + rightCid + ". " +
                        "The cids fetched from database are " + cidsString);

            }
        }

        return getMetadataInternal(idCidList, true);
    }

    Metadata getResourceInternal(int id, int cid, boolean decorate) {
        return getResourceInternal(id, cid, decorate, true);
    }

    /**
     * Lookup order is resourceCache, then containerAndDomainCache, then the repository.
     * nullifyDeleted only matters for entries deleted in this connection; a state found deleted in
     * the repository always gives null.
     */
    Metadata getResourceInternal(int id, int cid, boolean decorate, boolean nullifyDeleted) {
        MetadataImpl ri = null;

        // Id 0 never resolves to a resource.
        if (id == 0)
            return null;

        if (resourceCache != null) {
            ri = resourceCache.read(id);
            if (ri != null) {
                // A deleted cached entry is returned only when the caller asks for deleted
                // objects; it is then flagged with setInspectingDeleted so that its metadata
                // methods can still be used.
                if (ri.isDeleted()) {
                    if (nullifyDeleted)
                        return null;
                    ri.setInspectingDeleted(true);
                }

                // Post-process for decoration if necessary
                if (decorate) {
                    return repository.decorate(ri);
                } else {
                    return ri;
                }
            }
        }

        Integer key = new Integer(id);
        // Hits in the container cache are returned without a deleted check, because the entry was
        // stored from a state that was not deleted when it was loaded.
        ri = (MetadataImpl) containerAndDomainCache.get(key);
        if (ri != null) {
            if (decorate) {
                return repository.decorate(ri);
            } else {
                return ri;
            }
        }

        ResourceState rs = null;
        if (cid == -1) {
            rs = repository.getResourceState(id, connCid);
        } else {
            rs = repository.getResourceState(id, cid, connCid);
        }
        if (rs != null && !rs.deleted) {
            if (rs.attributes == null) {
                rs.attributes = new HashMap(8);
            }

            // Default the creation attributes when they are missing
            if (!rs.attributes.containsKey("creatorUserName")) {
                rs.attributes.put("creatorUserName", "");
                rs.attributes.put("creatorUserDomain", "");
                rs.attributes.put("creationDate", new Long(0));
            }

            ri = MetadataImpl.createMetadata(this, rs);
            // Types 1, 8 and 14 are remembered in the container cache here; the batch loader in
            // getMetadataInternal remembers only types 1 and 8.
            if (rs.type == 1 || rs.type == 8 || rs.type == 14) {
                containerAndDomainCache.put(key, ri);
            }
            if (decorate) {
                return repository.decorate(ri);
            } else {
                return ri;
            }
        }

        return null;
    }

    /**
     * Get Metadata objects from their ids.
     *
     * @param idCids list of IdCidPairs objects for the resource and container ids.
     * @return the list of Metadata objects matching the ids and cids.
     */
    List getMetadataInternal(Collection idCids, boolean decorate) {
        // we've got to be careful with cids since multiple ones can map to the same id.
        // So we first initialize the children structure in input order, check the cache and then do the db query.
        Map children = new LinkedHashMap(idCids.size() << 1, 1);

        Iterator it = idCids.iterator();
        while (it.hasNext()) {
            children.put(it.next(), null);
        }

        it = idCids.iterator();
        List idCidsToLoad = null;
        while (it.hasNext()) {
            IdCidPair idCid = (IdCidPair) it.next();
            Metadata m = null;
            if (resourceCache != null) {
                // A cached entry hides the repository state entirely, even when it is deleted; the
                // deleted case leaves its slot null.
                m = resourceCache.read(idCid.id);
                if (m != null) {
                    if (!m.isDeleted()) {
                        if (decorate) {
                            m = repository.decorate(m);
                        }
                        children.put(idCid, m);
                    }
                    // Deleted entries stay null and are dropped below.
                    continue;
                }
            }

            Integer key = new Integer(idCid.id);
            m = (Metadata) containerAndDomainCache.get(key);
            if (m != null) {
                if (!m.isDeleted()) {
                    if (decorate) {
                        m = repository.decorate(m);
                    }
                    children.put(idCid, m);
                }
                // Deleted entries stay null and are dropped below.
                continue;
            }

            if (idCidsToLoad == null) {
                idCidsToLoad = new ArrayList();
            }

            idCidsToLoad.add(idCid);

        }

        // Ids missing from both caches are loaded in one batch query, which also receives the
        // connection's hints.
        if (idCidsToLoad != null) {
            Collection states = repository.getResourceStates(idCidsToLoad, connCid, hints);
            Iterator statesIt = states.iterator();
            while (statesIt.hasNext()) {
                ResourceState rs = (ResourceState)statesIt.next();
                if (rs != null && !rs.deleted) {
                    MetadataImpl mi = MetadataImpl.createMetadata(this, rs);
                    Integer key = new Integer(rs.id);
                    if (rs.type == 1 || rs.type == 8) {
                        containerAndDomainCache.put(key, mi);
                    }
                    Metadata m = mi;
                    if (decorate) {
                        m = repository.decorate(m);
                    }
                    // Loaded states are stored under a new IdCidPair built from the loaded id and
                    // cid.
                    children.put(new IdCidPair(rs.id, rs.cid), m);
                }

            }
        }

        // Null slots are removed, so the result can be shorter than the input when resources are
        // missing or deleted.
        List metadatas = new ArrayList(children.values());
        it = metadatas.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o == null) {
                it.remove();
            }
        }
        return metadatas;
    }

    /**
     * Resolves one child id: the connection cache first, then the parent's own lookup. Deleted
     * entries give null in both cases.
     */
    Metadata getMetadataInternal(MetadataImpl parent, int id, boolean decorate) {
        MetadataImpl mi = null;
        if (resourceCache != null) {
            mi = resourceCache.read(id);
            if (mi != null) {
                if (mi.isDeleted()) {
                    return null;
                } else {
                    if (decorate) {
                        return repository.decorate(mi);
                    } else {
                        return mi;
                    }
                }
            }
        }
        mi = parent.getMetadataInternal(id);
        if (mi != null && !mi.isDeleted()) {
            if (decorate) {
                return repository.decorate(mi);
            } else {
                return mi;
            }
        }
        return null;
    }

    /**
     * Returns true if connection is read-only. Committing a read-only connection
     * is an no-op. To make it writable, make makeWriteable.
     */
    public boolean isReadOnly() {
        // Throws on a closed connection instead of reporting its last mode.
        checkClosed();
        return readonly;
    }

    /**
     * Returns true if the connection is closed.
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Retrieve the resources that depend on the resource referred by a given id.
     *
     * @param id the resource id for which the dependents are to be fetched.
     * @return a collection of Dependent objects.
     */
    public Collection getDependents(int id) {
        checkClosed();
        return getDependentsInternal(id);
    }

    /**
     * Turns the id into a path and type, then runs the path-based query. A resource deleted in
     * this connection still resolves through the path and type recorded in its cached state, so
     * resources depending on it are found.
     */
    public Collection getDependentsInternal(int id) {
        ProfileTime totalTime = new ProfileTime();
        ProfileTime databaseTime = new ProfileTime();
        ProfileTime resourceTime = new ProfileTime();

        totalTime.start();
        Path path = null;
        short type = 0;
        try {
            if (logger.isDebug())
                logger.debug("[" + connId + "] getDependents(id=" + id + ")");

            MetadataImpl m = (MetadataImpl) getResourceInternal(id, -1, false);
            if (m != null) {
                path = m.getPathInternal();
                type = m.getType();
            } else if (resourceCache != null) {
                // If the resource is uncommitted and deleted fetch its state.
                MetadataImpl mi = resourceCache.read(id);
                if (mi != null && mi.state != null && mi.state.deleted
                        && mi.state.deletedPath != null) {
                    path = mi.state.deletedPath;
                    type = mi.state.type;
                }
            }
            // An id with no live or recorded path has no dependents and returns an empty list.
            if (path == null) {
                return Collections.EMPTY_LIST;
            }
        } finally {
            totalTime.stop();
            if (ServerProfile.isDetailedProfilingOn()) {
                ServerProfile.setTime("internal.repository.get.dependents", totalTime.getTime());
                if (databaseTime.getTime() > 0) {
                    ServerProfile.setTime("internal.repository.get.dependents.database", databaseTime.getTime());
                }
                ServerProfile.setTime("internal.repository.get.dependents.resource", resourceTime.getTime());
            }
        }

        // The path-based query records its own timings under the same profiling keys.
        return getDependentsInternal(path, type);
    }

    /**
     * Retrieve the resources that depend on the given resource.
     *
     * @param m The metadata object for which the dependents are to be fetched.
     * @return a collection of Dependent objects.
     */
    public Collection getDependents(Metadata m) {
        checkClosed();
        return getDependentsInternal(m);
    }

    public Collection getDependentsInternal(Metadata m) {
        Path path = m.getPath();
        short type = m.getType();

        return getDependentsInternal(path, type);
    }

    /**
     * Finds resources that depend on one path and type. Repository hits are checked against each
     * dependent's current dependency list, and cached uncommitted dependents are added.
     */
    public Collection getDependentsInternal(Path path, short type) {
        // Type 18 is the type given to relationships in createRelationship; no dependents are
        // looked up for it.
        if (type == 18)
            return Collections.EMPTY_LIST;

        ProfileTime totalTime = new ProfileTime();
        ProfileTime databaseTime = new ProfileTime();
        ProfileTime resourceTime = new ProfileTime();

        totalTime.start();
        try {
            databaseTime.start();
            Set deps = repository.getDependents(path.toString(), type, connCid);
            databaseTime.stop();

            // Removes a repository hit when the dependent is gone in this connection, has no
            // dependencies, or no longer lists this exact type and path, for example after its
            // dependencies were edited and not yet committed.
            for (Iterator it = deps.iterator(); it.hasNext();) {
                Dependent dt = (Dependent) it.next();
                resourceTime.start();
                MetadataImpl mi = (MetadataImpl) getResourceInternal(dt.getId(), -1, false);
                resourceTime.stop();
                if (mi == null) {
                    it.remove();
                } else {
                    if (mi.state.dependencies == null) {
                        it.remove();
                    } else {
                        boolean keep = false;
                        for (Iterator it2 = mi.state.dependencies.iterator(); it2.hasNext();) {
                            Dependency dy = (Dependency) it2.next();
                            if (dy.getType() == type && dy.getPath().equals(path)) {
                                keep = true;
                                break;
                            }
                        }
                        if (!keep) {
                            it.remove();
                        }
                    }
                }
            }

            if (resourceCache != null) {
                Iterator it = resourceCache.iterator();
                while (it.hasNext()) {
                    MetadataImpl mi = (MetadataImpl) it.next();
                    // Cached entries of types 5, 7, 6 and 17 are never added as dependents.
                    if (mi.isDeleted() || (mi.getType() == 5)
                            || mi.getType() == 7
                            || mi.getType() == 6
                            || mi.getType() == 17) {
                        continue;
                    }
                    // Only dirty entries count while the connection is open. Once close has set
                    // closed, every cached entry with dependencies counts, which covers the call
                    // made during commitConnection.
                    if ((mi.state.dirty || closed) && mi.state.dependencies != null) {
                        for (Iterator it2 = mi.state.dependencies.iterator(); it2.hasNext();) {
                            Dependency dcy = (Dependency) it2.next();
                            if (path.equals(dcy.getPath()) && type == dcy.getType())
                                deps.add(new Dependent(mi.getIdInternal(), dcy.getSignature(),
                                        path.toString(), type));
                        }
                    }
                }
            }
            return deps;
        } finally {
            totalTime.stop();
            if (ServerProfile.isDetailedProfilingOn()) {
                ServerProfile.setTime("internal.repository.get.dependents", totalTime.getTime());
                if (databaseTime.getTime() > 0) {
                    ServerProfile.setTime("internal.repository.get.dependents.database", databaseTime.getTime());
                }
                ServerProfile.setTime("internal.repository.get.dependents.resource", resourceTime.getTime());
            }
        }
    }


    /**
     * Retrieve the resources that depend on the given resource ids.
     *
     * @param ids the resource ids for which the dependents are to be fetched.
     * @return a collection of Dependent objects.
     */
    public Collection getDependents(List ids) {
        // Passes the fixed masks 32000 and 32100 as the type and subtype filters.
        return getDependents(ids, (short) 32000, (short) 32100);
    }

    public Collection<Dependent> getDependents(Collection<Integer> ids,
            short matchType, short matchSubType) {
        checkClosed();
        return getDependentsInternal(ids, matchType, matchSubType);
    }

    public Collection<Dependent> getDependentsInternal(Collection<Integer> ids,
            short matchType, short matchSubType) {
        if (logger.isDebug())
            logger.debug("[" + connId + "] getDependents(ids)");

        ProfileTime totalTime = new ProfileTime();
        ProfileTime databaseTime = new ProfileTime();
        ProfileTime resourceTime = new ProfileTime();

        ProfileTime checkForDeleted = new ProfileTime();
        ProfileTime checkForChanged = new ProfileTime();

        ProfileTime addNewDep = new ProfileTime();

        totalTime.start();
        try {
            // Collects one PathType per resource: the live path, or the recorded deletedPath for a
            // resource deleted in this connection. Ids with neither are skipped.
            Set pathTypes = new HashSet(ids.size() * 7);
            for (int id : ids) {
                Metadata m = getResourceInternal(id, -1, false);
                if (m != null) {
                    Path path = m.getPath();
                    if (path != null)
                        pathTypes.add(new PathType(path, m.getType()));
                } else if (resourceCache != null) {
                    // If the resource is uncommitted and deleted fetch its state.
                    MetadataImpl mi = resourceCache.read(id);
                    if (mi != null && mi.state != null && mi.state.deleted
                            && mi.state.deletedPath != null) {
                        pathTypes.add(new PathType(mi.state.deletedPath, mi.state.type));
                    }
                }
            }

            // Fetch dependents for resources with database changes.
            databaseTime.start();
            // All path-type pairs go to the repository in a single query.
            Set deps = repository.getDependents(pathTypes, connCid);
            databaseTime.stop();

            for (Iterator it = deps.iterator(); it.hasNext();) {
                Dependent dep = (Dependent) it.next();
                resourceTime.start();
                MetadataImpl mi = (MetadataImpl) getResourceInternal(dep.getId(), -1, false);
                resourceTime.stop();
                checkForDeleted.start();
                if (mi == null) {
                    // A repository hit is removed when the dependent is gone, does not match the
                    // type and subtype masks, or no longer lists a dependency whose type and path
                    // string equal the ones stored on the Dependent.
                    it.remove();
                } else if (!MetadataImpl.matchType(matchType, mi.getType()) ||
                        !MetadataImpl.matchSubType(matchSubType, mi.getSubType())) {
                    it.remove();
                } else {
                    if (mi.state.dependencies == null) {
                        it.remove();
                    } else {
                        boolean keep = false;
                        for (Iterator it2 = mi.state.dependencies.iterator(); it2.hasNext();) {
                            Dependency dy = (Dependency) it2.next();
                            if (dy.getType() == dep.getType() && dy.getPath().toString().equals(dep.getPath())) {
                                keep = true;
                                break;
                            }
                        }
                        if (!keep) {
                            it.remove();
                        }
                    }
                    checkForDeleted.stop();
                }
            }

            // Fetch in-memory uncommitted changes.

            checkForChanged.start();
            // Adds cached dependents that pass the same masks and whose dependency PathType is in
            // the collected set, using the same dirty-or-closed rule as the single-path query.
            if (resourceCache != null) {
                Iterator it = resourceCache.iterator();
                while (it.hasNext()) {
                    MetadataImpl mi = (MetadataImpl) it.next();
                    if (mi.isDeleted() || (mi.getType() == 5)
                            || mi.getType() == 7
                            || mi.getType() == 6
                            || mi.getType() == 17
                            || !MetadataImpl.matchType(matchType, mi.getType()) ||
                            !MetadataImpl.matchSubType(matchSubType, mi.getSubType())) {
                        continue;
                    }
                    if ((mi.state.dirty || closed) && mi.state.dependencies != null) {
                        for (Iterator it2 = mi.state.dependencies.iterator(); it2.hasNext();) {
                            Dependency dcy = (Dependency) it2.next();
                            PathType pt = new PathType(dcy.getPath(), dcy.getType());
                            if (pathTypes.contains(pt)) {
                                addNewDep.start();
                                deps.add(new Dependent(mi.getIdInternal(),
                                        dcy.getSignature(), pt.path.toString(), pt.type));
                                addNewDep.stop();
                            }
                        }
                    }
                }
            }
            checkForChanged.stop();
            if (logger.isDebug())
                logger.debug("[" + connId + "] getDependents returned " + deps.size() + " dependents");

            return deps;
        } finally {
            totalTime.stop();
            if (ServerProfile.isDetailedProfilingOn()) {
                ServerProfile.setTime("internal.repository.get.dependents", totalTime.getTime());
                if (databaseTime.getTime() > 0) {
                    ServerProfile.setTime("internal.repository.get.dependents.database", databaseTime.getTime());
                }
                ServerProfile.setTime("internal.repository.get.dependents.resource", resourceTime.getTime());
                ServerProfile.setTime("internal.repository.get.dependents.checkForChanged", checkForChanged.getTime());
                ServerProfile.setTime("internal.repository.get.dependents.checkForDeleted", checkForDeleted.getTime());
                ServerProfile.setTime("internal.repository.get.dependents.addNewDep", addNewDep.getTime());
            }
        }
    }

    /**
     * Same filtering as the id-based variant but without type or subtype masks. The caller
     * supplies the path-type pairs, so no resource lookup is needed to build them. There is no
     * closed check.
     */
    public Collection<Dependent> getDependents(Set<PathType> pathTypes) {
        if (logger.isDebug())
            logger.debug("[" + connId + "] getDependents(ids)");

        ProfileTime totalTime = new ProfileTime();
        ProfileTime databaseTime = new ProfileTime();
        ProfileTime resourceTime = new ProfileTime();

        ProfileTime checkForDeleted = new ProfileTime();
        ProfileTime checkForChanged = new ProfileTime();

        ProfileTime addNewDep = new ProfileTime();

        totalTime.start();
        try {

            // Fetch dependents for resources with database changes.
            databaseTime.start();
            Set deps = repository.getDependents(pathTypes, connCid);
            databaseTime.stop();

            for (Iterator it = deps.iterator(); it.hasNext();) {
                Dependent dep = (Dependent) it.next();
                resourceTime.start();
                MetadataImpl mi = (MetadataImpl) getResourceInternal(dep.getId(), -1, false);
                resourceTime.stop();
                checkForDeleted.start();
                if (mi == null) {
                    it.remove();
                } else {
                    if (mi.state.dependencies == null) {
                        it.remove();
                    } else {
                        boolean keep = false;
                        for (Iterator it2 = mi.state.dependencies.iterator(); it2.hasNext();) {
                            Dependency dy = (Dependency) it2.next();
                            if (dy.getType() == dep.getType() && dy.getPath().toString().equals(dep.getPath())) {
                                keep = true;
                                break;
                            }
                        }
                        if (!keep) {
                            it.remove();
                        }
                    }
                    checkForDeleted.stop();
                }
            }

            // Fetch in-memory uncommitted changes.

            checkForChanged.start();
            if (resourceCache != null) {
                Iterator it = resourceCache.iterator();
                while (it.hasNext()) {
                    MetadataImpl mi = (MetadataImpl) it.next();
                    if (mi.isDeleted() || (mi.getType() == 5)
                            || mi.getType() == 7
                            || mi.getType() == 6
                            || mi.getType() == 17) {
                        continue;
                    }
                    if ((mi.state.dirty || closed) && mi.state.dependencies != null) {
                        for (Iterator it2 = mi.state.dependencies.iterator(); it2.hasNext();) {
                            Dependency dcy = (Dependency) it2.next();
                            PathType pt = new PathType(dcy.getPath(), dcy.getType());
                            if (pathTypes.contains(pt)) {
                                addNewDep.start();
                                deps.add(new Dependent(mi.getIdInternal(),
                                        dcy.getSignature(), pt.path.toString(), pt.type));
                                addNewDep.stop();
                            }
                        }
                    }
                }
            }
            checkForChanged.stop();
            if (logger.isDebug())
                logger.debug("[" + connId + "] getDependents returned " + deps.size() + " dependents");

            return deps;
        } finally {
            totalTime.stop();
            if (ServerProfile.isDetailedProfilingOn()) {
                ServerProfile.setTime("internal.repository.get.dependents", totalTime.getTime());
                if (databaseTime.getTime() > 0) {
                    ServerProfile.setTime("internal.repository.get.dependents.database", databaseTime.getTime());
                }
                ServerProfile.setTime("internal.repository.get.dependents.resource", resourceTime.getTime());
                ServerProfile.setTime("internal.repository.get.dependents.checkForChanged", checkForChanged.getTime());
                ServerProfile.setTime("internal.repository.get.dependents.checkForDeleted", checkForDeleted.getTime());
                ServerProfile.setTime("internal.repository.get.dependents.addNewDep", addNewDep.getTime());
            }
        }
    }

    protected void checkClosed() {
        if (closed) {
            if (logger.isDebug())
                logger.debug("[" + connId + "] The connection is closed");
            // Logs the stack recorded by close, so the log shows both the misuse and the earlier
            // close.
            if (closer != null)
                logger.log(closer);
            throw new IllegalStateException("The connection is closed.");
        }
    }

    protected void checkReadOnly() {
        if (readonly) {
            if (logger.isDebug())
                logger.debug("[" + connId + "] The connection is read only");
            throw new IllegalStateException("The connection is read only.");
        }
    }

    public int getCid() {
        return connCid;
    }

    public int getConnectionId() {
        return this.connId;
    }

    void setConnectionId(int newId) {
        this.connId = newId;
    }

    public Set<Integer> getAuthorizedMembers(int resourceId, int resourceCid, int privileges) {
        return getAuthorizedMembers(resourceId, resourceCid, privileges, null);
    }

    /**
     * Delegates straight to the repository with this connection's cid; the four-argument overload
     * above passes a null domain id.
     */
    public Set<Integer> getAuthorizedMembers(int resourceId, int resourceCid, int privileges, Integer domainId) {
        return repository.fetchAuthorizedMembers(resourceId, resourceCid, connCid, privileges, domainId);
    }

    public PrivilegeTable getResourcePrivilegeTable(int resourceId, int cid) {
        checkClosed();
        return getResourcePrivilegeTableInternal(resourceId, cid);
    }

    /**
     * Order: the connection's privilege-table cache, then the repository (skipped for resources
     * created in this connection, which have cid 0 in the resource cache), then a new empty table.
     */
    public PrivilegeTable getResourcePrivilegeTableInternal(int resourceId, int cid) {
        PrivilegeTable privilegeTable = null;
        if (privTableCache != null) {
            privilegeTable = privTableCache.read(resourceId);
            if (privilegeTable != null) {
                return privilegeTable;
            }
        }

        MetadataImpl mi = null;
        if (resourceCache != null) {
            mi = resourceCache.read(resourceId);
        }

        // Fetch the privilege table of a resource only if it is not created in the current connection
        if (mi == null || mi.getCidInternal() != 0) {
            privilegeTable = repository.getResourcePrivilegeTable(resourceId, cid, connCid);
        }

        // Create a new privilege table if none has been fetched from repository.
        // On a writable connection the new table is marked dirty.
        if (privilegeTable == null) {
            // The new table has no entries. On a writable connection it is cached as dirty, so
            // later reads return the same object and close sees a pending table and commits.
            privilegeTable = new PrivilegeTable(resourceId, 0, new int[0], null, 0, connCid);
            if (!readonly) {
                markPrivilegeTableDirtyInternal(privilegeTable);
            }
        }

        return privilegeTable;
    }

    /**
     * Batch form: cached tables are taken by id, the rest come from one repository call, and every
     * null answer is replaced by an empty table that uses the pair's cid. There is no closed check
     * on entry.
     */
    public Map<IdCidPair, PrivilegeTable> getResourcePrivilegeTables(Collection<IdCidPair> idCids) {

        Map<IdCidPair, PrivilegeTable> result = new HashMap<IdCidPair, PrivilegeTable>();
        List<IdCidPair> idCidsToLoad = new ArrayList<IdCidPair>();

        Iterator idCidsIt = idCids.iterator();
        while (idCidsIt.hasNext()) {
            IdCidPair idCid = (IdCidPair)idCidsIt.next();
            PrivilegeTable m = null;
            if (privTableCache != null) {
                m = privTableCache.read(idCid.id);
                if (m != null) {
                    result.put(idCid, m);
                    continue;
                }
            }

            if (idCidsToLoad == null)
                idCidsToLoad = new ArrayList<IdCidPair>();

            idCidsToLoad.add(idCid);
        }

        if (idCidsToLoad != null) {
            Map<IdCidPair, PrivilegeTable> privTables = repository.getResourcePrivilegeTables(idCidsToLoad, connCid);
            for (Map.Entry<IdCidPair, PrivilegeTable> entry : privTables.entrySet()) {
                PrivilegeTable pt = entry.getValue();
                if (pt == null) {
                    pt = new PrivilegeTable(entry.getKey().id, entry.getKey().cid,
                            new int[0], null, 0, connCid);
                    if (!readonly) {
                        // Goes through markPrivilegeTableDirty, which checks that the connection
                        // is open and writable before caching the table.
                        markPrivilegeTableDirty(pt);
                    }
                }
                entry.setValue(pt);
                result.put(entry.getKey(), pt);
            }
        }
        return result;
    }

    public void markPrivilegeTableDirty(PrivilegeTable privilegeTable) {
        checkClosed();
        checkReadOnly();
        markPrivilegeTableDirtyInternal(privilegeTable);
    }

    /**
     * Creates the privilege-table cache on first use. Read-only connections reach this only
     * through paths that check readonly first.
     */
    public void markPrivilegeTableDirtyInternal(PrivilegeTable privilegeTable) {
        if (privTableCache == null) {
            privTableCache = new ConnectionPrivilegeTableCache(AUTH_TABLE_CACHE_INITIAL_SIZE);
        }
        privTableCache.write(privilegeTable);
    }

    /**
     * Callers need a writable connection, because the state is written to resourceCache, which
     * read-only connections do not have.
     */
    protected MetadataImpl createMetadataImpl(short type, short subtype, String name,
            int pid, Metadata parent) {
        ResourceState state = ResourceState.createState(type);
        state.id = repository.generateId();
        state.type = type;
        state.subtype = subtype;
        state.name = name;
        state.pid = pid;
        // Type 8 uses its own new id as its data source id; every other type inherits the
        // parent's, so parent must not be null for them.
        if (state.type == 8) {
            state.datasource_id = state.id;
        } else {
            state.datasource_id = parent.getDatasourceId();
        }
        state.mutable = true;
        state.dirty = true;
        IdentityService identityService = IdentityService.Provider.getInstance();
        // The owner is the user in the current identity context, and setDefaultOwnerPrivileges
        // below grants that owner the default privileges.
        state.uid = identityService.getUserIdInContext();

        MetadataImpl mi = MetadataImpl.createMetadata(this, state);
        mi.setDefaultOwnerPrivileges();

        resourceCache.write(mi);

        return mi;
    }

    /**
     * The member is marked created, which getDomainMembers uses to list pending members. It is not
     * put into memberCache here.
     */
    protected MemberImpl createMemberImpl(short subtype, String name, int domainId, Metadata parent) {
        MemberState state = new MemberState();
        state.id = repository.generateMemberId();
        state.type = subtype;
        state.name = name;
        state.domainId = domainId;
        state.created = true;

        MemberImpl mi = new MemberImpl(this, state);
        mi.setDirty();

        return mi;
    }

    public RepositoryImpl getRepository() {
        return repository;
    }

    /**
     * checkReadOnly comes before the cache scan because read-only connections have no
     * resourceCache. The type is matched as a mask through matchType.
     */
    public List getDirtyResources(short type) {
        checkClosed();
        checkReadOnly();
        List dirtyList = new ArrayList();
        Iterator it = resourceCache.iterator();
        while (it.hasNext()) {
            MetadataImpl mi = (MetadataImpl) it.next();
            ResourceState rs = mi.state;
            if (rs != null && MetadataImpl.matchType(type, rs.type) && rs.dirty && !rs.deleted) {
                dirtyList.add(repository.decorate(mi));
            }
        }
        return dirtyList;
    }

    /**
     * Combines ids of cached resources that are both dirty and deleted with the recorded
     * deletedIdTypePairs, each filtered by the type mask.
     */
    public List getDeletedResourceIds(short type) {
        checkClosed();
        checkReadOnly();
        List idList = new ArrayList();
        Iterator it = resourceCache.iterator();
        while (it.hasNext()) {
            MetadataImpl mi = (MetadataImpl) it.next();
            ResourceState rs = mi.state;
            if (rs != null && MetadataImpl.matchType(type, rs.type) && rs.dirty && rs.deleted) {
                idList.add(new Integer(rs.id));
            }
        }

        for (Iterator it2 = deletedIdTypePairs.iterator(); it2.hasNext();) {
            IdTypePair idType = (IdTypePair) it2.next();
            if (MetadataImpl.matchType(type, idType.type)) {
                idList.add(new Integer(idType.id));
            }
        }

        return idList;
    }

    /**
     * Does nothing if the connection is already writable, so pending changes survive repeated
     * calls. The privilege-table cache is left untouched.
     */
    public void makeWritable() {
        checkClosed();
        if (readonly) {
            readonly = false;
            this.resourceCache = new ConnectionResourceCache(RESOURCE_CACHE_INITIAL_SIZE);
            this.memberCache = new ConnectionMemberCache(MEMBER_CACHE_INITIAL_SIZE);

            this.deletedIdTypePairs = new ArrayList();
            if (logger.isDebug())
                logger.debug("[" + connId + "] connection is now writable.");
        }
    }

    public Resource getResource(Path path, short type, int requiredAccess) {
        return getResource(path, type, true, requiredAccess, -1, -1);
    }

    public Resource getResource(Path path, short type,
            boolean caseSensitive,
            int requiredAccess,
            int line,
            int column) {
        // Walks from the root with access checks. getResource(Path.ROOT, 1) also fails on a closed
        // connection. Containers and links with a non-zero cid need privilege 1 and the leaf needs
        // requiredAccess; entries with cid 0 are exempt.
        Container root = (Container) getResource(Path.ROOT, (short) 1);
        Container meta = root;
        for (int i = 0; i < path.getNumParts(); i++) {
            String name = path.getPart(i);
            if (i == (path.getNumParts() - 1)) {
                // Unless the caller asks for type 9 itself, a link at the last part is followed.
                // For "a/b" where "b" links to "x/y", the link is checked, path becomes "x/y", and
                // i = -1 restarts the walk at the root.
                if (type != 9) {
                    Link l = (Link) meta.getMetadata(name, (short) 9, caseSensitive);
                    if (l != null) {
                        if (l.getCid() != 0) {
                            if (!am.hasEffectiveResourcePrivilege(this, l, 1)) {
                                raiseAuthException(l.getId(), l.getPath(), 1, line, column);
                            }
                        }
                        path = l.getTargetPath();
                        i = -1; //Will be incremented by the loop to allow traversal check.
                        meta = root;
                        continue;
                    }
                }
                Resource leaf;
                // Type 32001 accepts a container of type 1 or, failing that, type 8.
                if (type == 32001) {
                    leaf = (Resource) meta.getMetadata(name, (short) 1, caseSensitive);
                    if (leaf == null)
                        leaf = (Resource) meta.getMetadata(name, (short) 8, caseSensitive);
                } else {
                    leaf = (Resource) meta.getMetadata(name, type, caseSensitive);
                }
                if (leaf == null) {
                    return null;
                }

                // A leaf with a license attribute must pass LicenseManager.isValid for its license
                // version; otherwise a RepositoryAuthException with code 1900363 is thrown,
                // carrying the path and source position.
                String license = (String) leaf.getAttribute("license");
                if (license != null) {
                    // Check if this resource is licensed
                    String licenseVersion = (String) leaf.getAttribute("licenseVersion");
                    LicenseManager lm = (LicenseManager)LicenseManager.Provider.getInstance();
                    if (!lm.isValid(license, licenseVersion)) {
                        throw new RepositoryAuthException(1900363, path.toString(),
                                new Integer(line), new Integer(column));
                    }
                }
                if (requiredAccess != 0) {
                    if ((leaf.getCid() != 0) && !am.hasEffectiveResourcePrivilege(this, leaf, requiredAccess)) {
                        raiseAuthException(leaf.getId(), leaf.getPath(), requiredAccess, line, column);
                    }
                }
                return leaf;
            } else {
                // Intermediate parts are tried as type 1, then type 8, then as a link, which
                // restarts the walk over the link's target path.
                Container child = (Container) meta.getMetadata(name, (short) 1, caseSensitive);
                if (child == null) {
                    child = (Container) meta.getMetadata(name, (short) 8, caseSensitive);
                    if (child == null) {
                        Link l = (Link) meta.getMetadata(name, (short) 9, caseSensitive);
                        if (l == null) {
                            return null;
                        }
                        if (l.getCid() != 0) {
                            if (!am.hasEffectiveResourcePrivilege(this, l, 1)) {
                                raiseAuthException(l.getId(), l.getPath(), 1, line, column);
                            }
                        }
                        path = l.getTargetPath();
                        i = -1;
                        meta = root;
                        continue;
                    }
                }
                meta = child;
                if (meta.getCid() != 0) {
                    if (!am.hasEffectiveResourcePrivilege(this, meta, 1)) {
                        raiseAuthException(meta.getId(), meta.getPath(), 1, line, column);
                    }
                }
                continue;
            }
        }
        // Reached only when the path has no parts, for example the root itself or a link whose
        // target is the root. That container must match the requested type, or be of type 1 or 8
        // for type 32001.
        if (meta.getType() != type) {
            if (type != 32001
                    || (meta.getType() != 1
                    && meta.getType() != 8)) {
                return null;
            }
        }
        // requiredAccess is checked here with no cid exemption.
        if (requiredAccess != 0) {
            if (!am.hasEffectiveResourcePrivilege(this, meta, requiredAccess)) {
                raiseAuthException(meta.getId(), path, requiredAccess, line, column);
            }
        }
        return meta;
    }

    /**
     * Get a Resource by its id.
     *
     * @param id the resource id.
     * @param requiredAccess one access mode from the interface AuthorizationConstant
     *        to check on the resource. No check is done in access is 0.
     * @return the Resource object corresponding to the id and resource id.
     * @exception RepositoryAuthException when the resource exists but the current
     *        user has no access to the resource.
     */
    public Resource getResource(int id, int requiredAccess) {
        Resource resource = getResource(id);
        if (resource == null)
            return null;

        if (requiredAccess != 0) {
            if (!am.hasEffectiveResourcePrivilege(this, resource, requiredAccess)) {
                raiseAuthException(resource.getId(), resource.getPath(), requiredAccess, -1, -1);
            }
        }

        // Every ancestor up to the top also needs privilege 1, with no exemption for cid 0. The
        // first ancestor that fails throws.
        Metadata parent = resource.getParent();
        while (parent != null) {
            if (!am.hasEffectiveResourcePrivilege(this, parent, 1)) {
                raiseAuthException(parent.getId(), parent.getPath(), 1, -1, -1);
            }
            parent = parent.getParent();
        }

        return resource;
    }

    /**
     * Every call ends by throwing. The user name is "name/domain", or the numeric id when the
     * lookup fails. The current privileges are shown with spaces replaced by commas, or "no" when
     * the user has none.
     */
    private void raiseAuthException(int id, Object path, int requiredAccess, int line, int column) {
        IdentityService identityService = IdentityService.Provider.getInstance();
        int userId = identityService.getUserIdInContext();
        String userName = null;
        try {
            User user = getUser(userId);
            Domain domain = user.getDomain();
            userName = user.getName() + "/" + domain.getName();
        } catch (Exception e) {
            userName = "" + userId;
            logger.log("Error obtaining user name for user " + userId, e);
        }
        int priv = am.getEffectiveUserResourcePrivilege(this, id);
        String privString = null;
        if (priv == 0) {
            privString = "no";
        } else {
            privString = ConvertApi.convertToPrivilegeString(priv);
            privString = privString.replace(' ', ',');
        }
        int code = 0;
        String requiredAccessString = ConvertApi.convertToPrivilegeString(requiredAccess);
        if (line < 0 && column < 0) {
            switch (requiredAccess) {
                case 2:
                    code = 1900310;
                    break;
                case 1:
                    code = 1900300;
                    break;
                case 4:
                    code = 1900320;
                    break;
                case 8:
                    code = 1900330;
                    break;
                case 3:
                    code = 1900362;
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
            throw new RepositoryAuthException(code, userName, path.toString(), privString, requiredAccessString);
        } else {
            switch (requiredAccess) {
                case 2:
                    code = 1900311;
                    break;
                case 1:
                    code = 1900301;
                    break;
                case 4:
                    code = 1900321;
                    break;
                case 8:
                    code = 1900331;
                    break;
                case 3:
                    code = 1900364;
                    break;
                case 16:
                    code = 1900341;
                    break;
                case 32:
                    code = 1900351;
                    break;
                case 64:
                    code = 1900361;
                    break;
                default:
                    code = 1900301;
            }
            throw new RepositoryAuthException(code, userName, path.toString(),
                    "" + line, "" + column, privString,
                    requiredAccessString);
        }
    }

    /**
     * Domains are the children of the container with id 2; an empty list is returned when that
     * container cannot be loaded.
     */
    public List getDomains() {
        Container domainRoot = (Container) getResourceInternal(2, -1, false);
        if (domainRoot == null)
            return Collections.EMPTY_LIST;

        return domainRoot.getChildren();
    }

    public Domain getDomain(String name) {
        Container domainRoot = (Container) getResourceInternal(2, -1, false);
        if (domainRoot == null)
            return null;
        // Domains are children of type 14 under container 2.
        return (Domain) domainRoot.getChild(name, (short) 14);
    }

    public Domain getDomain(String name, int requiredAccess) {
        Domain domain = getDomain(name);
        // A missing domain is returned as null without any check. A failed check reports the
        // domain name in place of a path.
        if (domain != null && requiredAccess != 0) {
            if (!am.hasEffectiveResourcePrivilege(this, domain.getId(), requiredAccess)) {
                raiseAuthException(domain.getId(), domain.getName(), requiredAccess, -1, -1);
            }
        }
        return domain;
    }

    public Domain getDomain(int id) {
        checkClosed();
        return getDomainInternal(id);
    }

    public Domain getDomainInternal(int id) {
        Metadata metadata = getResourceInternal(id, -1, false);
        if (metadata instanceof Domain)
            return (Domain) metadata;
        return null;
    }

    public Domain createDomain(String name) {
        checkClosed();
        checkReadOnly();
        // A null name fails with 1900110, and a name longer than 255 characters with 1900101.
        if (name == null) {
            throw new RepositoryException(1900110);
        } else if (name.length() > 255) {
            throw new RepositoryException(1900101);
        }

        List domains = getDomains();
        // Duplicate names are compared with String.equals, so the check is case-sensitive.
        for (Iterator it = domains.iterator(); it.hasNext();) {
            Domain domain = (Domain) it.next();
            if (name.equals(domain.getName())) {
                throw new RepositoryException(1900111, domain.getName());
            }
        }

        short type = 14;
        ResourceState state = ResourceState.createState(type);
        state.id = repository.generateId();
        // The domain gets parent id 2 and data source id 0.
        state.pid = 2;
        state.datasource_id = 0;
        state.name = name;
        state.type = type;

        DomainImpl domain = new DomainImpl(this, state);

        resourceCache.write(domain);

        // The domain root is made mutable and given a child reference to the new id with cid 0.
        ContainerImpl domainRoot = (ContainerImpl) getResourceInternal(2, -1, false);
        domainRoot.setMutable();
        domainRoot.state.addChildReference(state.id, 0, name,
                (short) 14, (short) 3);

        return domain;
    }

    public User getUser(int id) {
        Member member = getMemberInternal(id, -1);
        // Members of type 15 are returned as User; any other member type gives null.
        if (member != null && member.getType() == 15) {
            return (User) member;
        }
        return null;
    }

    public Group getGroup(int id) {
        Member member = getMemberInternal(id, -1);
        // Members of type 16 are returned as Group.
        if (member != null && member.getType() == 16) {
            return (Group) member;
        }
        return null;
    }

    public Member getMember(int id) {
        return getMemberInternal(id, -1);
    }

    /**
     * A member found in memberCache wins, and a deleted one there gives null. Otherwise a new
     * MemberImpl is built from the repository state on each call and is not cached, so two calls
     * return distinct objects.
     */
    MemberImpl getMemberInternal(int id, int cid) {
        MemberImpl ri = null;
        if (memberCache != null) {
            ri = memberCache.read(id);
            if (ri != null) {
                if (ri.isDeleted()) {
                    return null;
                } else {
                    return ri;
                }
            }
        }

        MemberState rs = null;
        rs = repository.getMemberState(id, cid, connCid);
        if (rs != null && !rs.deleted) {
            return new MemberImpl(this, rs);
        }
        return null;
    }

    /**
     * Same lookup by domain, name and type: a cached entry hides the repository even when deleted.
     */
    public Member getMember(int domainId, String name, short type) {
        MemberImpl ri = null;
        if (memberCache != null) {
            ri = memberCache.read(domainId, name, type);
            if (ri != null) {
                if (ri.isDeleted()) {
                    return null;
                } else {
                    return ri;
                }
            }
        }
        MemberState rs = null;
        rs = repository.getMemberState(domainId, name, type, connCid);
        if (rs != null && !rs.deleted) {
            return new MemberImpl(this, rs);
        }

        return null;
    }

    /**
     * childMembers maps each child's IdNameTypeTriple to its IdCidPair. Type 32003 takes every
     * child; any other type keeps only the children whose key has that type, and no match gives an
     * empty list.
     */
    public List getMembers(int id, short type) {
        MemberImpl member = getMemberInternal(id, -1);
        // Here we get the children ids of the current member
        // Find a list of IdCid supporting all the children memberships
        if (member != null && member.state.childMembers != null) {
            Collection idCids = null;
            if (type == 32003) {
                idCids = member.state.childMembers.values();
            } else {
                for (Iterator it = member.state.childMembers.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    IdNameTypeTriple ntp = (IdNameTypeTriple )entry.getKey();
                    if (ntp.type == type) {
                        if (idCids == null) {
                            idCids = new ArrayList(member.state.childMembers.size());
                        }
                        idCids.add(entry.getValue());
                    }
                }
            }
            if (idCids == null) {
                return Collections.EMPTY_LIST;
            }
            return getMembersInternal(idCids);
        } else {
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Cached members are added while the input is scanned, and members loaded in the batch are
     * appended after them, so the output does not keep input order. Deleted members are skipped.
     */
    List getMembersInternal(Collection idCids) {
        List children = new ArrayList(idCids.size());
        Iterator it = idCids.iterator();
        List idCidsToLoad = null;
        while (it.hasNext()) {
            IdCidPair idCid = (IdCidPair) it.next();
            if (memberCache != null) {
                Member member = memberCache.read(idCid.id);
                if (member != null) {
                    if (!member.isDeleted()) {
                        children.add(member);
                    }
                    continue;
                }
            }

            if (idCidsToLoad == null) {
                idCidsToLoad = new ArrayList();
            }
            idCidsToLoad.add(idCid);
        }

        if (idCidsToLoad != null) {
            List states = repository.getMemberStates(idCidsToLoad, connCid);
            Iterator statesIt = states.iterator();
            while (statesIt.hasNext()) {
                MemberState state = (MemberState) statesIt.next();
                if (state != null && !state.deleted) {
                    children.add(new MemberImpl(this, state));
                }
            }
        }
        return children;
    }

    public List getDomainMembers(int domainId, short type) {
        Collection idCids = repository.fetchDomainMemberIdCids(domainId, connCid, type);
        List members = getMembersInternal(idCids);

        // Adds members created in this connection for the domain whose type matches (32003 matches
        // any type), and removes members deleted in this connection from the result.
        if (memberCache != null) {
            Iterator it = memberCache.iterator();
            while (it.hasNext()) {
                MemberImpl member = (MemberImpl) it.next();
                if (!member.isDeleted() && member.getDomainId() == domainId
                    && member.isCreated()
                        && (type == 32003 || member.state.type == type)) {
                    members.add(member);
                } else if (member.isDeleted()) {
                    members.remove(member);
                }
            }
        }

        return members;
    }

    /**
     * A value set on this connection takes precedence over the global configuration value of the
     * same name.
     */
    public Attribute getConfigAttribute(String name) {
        checkClosed();
        if (this.configAttributes != null) {
            Attribute attr = configAttributes.get(name);
            if (attr != null)
                return attr;
        }
        return NewConfig.getAttribute(name);
    }

    /**
     * The attribute is validated by NewConfig.checkAttribute before a copy of it replaces any
     * entry with the same name. A pending attribute makes close commit.
     */
    public void setConfigAttribute(Attribute attr, boolean overrideUpdateRule) {
        checkClosed();
        checkReadOnly();
        NewConfig.checkAttribute(attr, overrideUpdateRule);
        if (configAttributes == null)
            this.configAttributes = new AttributeList();
        this.configAttributes.replace(new Attribute(attr));
    }

    public void setConfigAttributes(AttributeList attrList, boolean overrideUpdateRule) {
        checkClosed();
        checkReadOnly();
        // An empty list returns before the closed-or-read-only checks have any follow-up work.
        // Every attribute is checked before any is stored, so a check that throws leaves the
        // stored set unchanged.
        if (attrList.size() == 0)
            return;
        
        for (Iterator ii = attrList.iterator(); ii.hasNext();) {
            Attribute attr = (Attribute) ii.next();
            NewConfig.checkAttribute(attr, overrideUpdateRule);    
        }        
        if (configAttributes == null)
            this.configAttributes = new AttributeList();
        this.configAttributes.replaceAll(attrList);
    }
    public void dump(OutputStream out) throws XmlException {
        // Writes ISO-8859-1 text. The flush pushes the buffered XML to the stream; the stream
        // itself is not closed.
        XmlWriter xw = new StreamWriter(new OutputStreamWriter(out, StandardCharsets.ISO_8859_1), "iso-8859-1", true);
        dump(xw);
        xw.flush();
    }

    public void dump(XmlWriter xw) throws XmlException {
        // The flags are written as attributes of the element currently open on the writer, then a
        // Connection element wraps the resource cache dump.
        xw.writeAttribute("readonly", Boolean.toString(readonly));
        xw.writeAttribute("connCid", Integer.toString(connCid));
        xw.writeAttribute("closed", Boolean.toString(closed));
        xw.writeAttribute("debugId", Integer.toString(connId));
        xw.writeStartElement("Connection");
        resourceCache.dump(xw);
        xw.writeEndElement("Connection");

    }

    /**
     * Together with a non-null change token, this flag makes close commit even when no other
     * change is pending.
     */
    public void setBypassClusterCheck(boolean bypass) {
        checkClosed();
        bypassClusterCheck = bypass;
    }

    public boolean bypassClusterCheck() {
        return bypassClusterCheck;
    }

    /**
     * Only stored here, for readers of bypassImpactCheck().
     */
    public void setBypassImpactCheck(boolean bypass) {
        checkClosed();
        bypassImpactCheck = bypass;
    }

    public boolean bypassImpactCheck() {
        return bypassImpactCheck;
    }

    public ModuleManager getModuleManager() {
        checkClosed();
        return RepositoryManager.Provider.getInstance().getModuleManager();
    }

    public ChangeToken getChangeToken() {
        checkClosed();
        return changeToken;
    }

    /**
     * Skips checkClosed, so the token stays readable after close has set closed, for example while
     * commitConnection runs.
     */
    public ChangeToken getChangeTokenInternal() {
        return changeToken;
    }
    
    public void setChangeToken(ChangeToken changeToken) {
        checkClosed();
        this.changeToken = changeToken;
    }

    public byte[] getChangeArchive() {
        checkClosed();
        return changeArchive;
    }

    /**
     * Skips checkClosed for the same reason as getChangeTokenInternal.
     */
    public byte[] getChangeArchiveInternal() {
        return changeArchive;
    }

    public void setChangeArchive(byte[] changeArchive) {
        checkClosed();
        this.changeArchive = changeArchive;
    }

    public boolean isResourceDeleted(Path path, short type, int cid) {
        if (logger.isDebug())
            logger.debug("[" + connId + "] isResourceDeleted (path=\"" + path.toString() + "\")");

        checkClosed();

        // The cid must be greater than repository.getMaxDeletedCid(); otherwise
        // RepositoryException 2900013 is thrown with that cid.
        if (cid <= repository.getMaxDeletedCid()) {
            Integer offendingCid = Integer.valueOf(cid);
            throw new RepositoryException(2900013, offendingCid);
        }

        // Candidates are matched by name and type only, so the full path of each loaded candidate
        // is compared to confirm the match.
        List idCids = repository.getDeletedResources(path.getName(), type, cid);
        List<Metadata> metadataList = getResources(idCids);

        for (Iterator it = metadataList.iterator(); it.hasNext();) {
            Metadata metadata = (Metadata) it.next();
            if (metadata.getPath().equals(path)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDomainDeleted(String domain, int cid) {
        if (logger.isDebug())
            logger.debug("[" + connId + "] isDomainDeleted (domain=\"" + domain.toString() + "\")");

        checkClosed();

        // Same cid limit as isResourceDeleted before delegating to the repository.
        if (cid <= repository.getMaxDeletedCid()) {
            Integer offendingCid = Integer.valueOf(cid);
            throw new RepositoryException(2900013, offendingCid);
        }

        return repository.isDomainDeleted(domain, cid);
    }

    public boolean isMemberDeleted(String domain, String member, short type, int cid) {
        if (logger.isDebug())
            logger.debug("[" + connId + "] isMemberDeleted (domain=\"" + domain.toString()
                    + "\"member=\"" + member.toString() + "\")");

        checkClosed();

        // Same cid limit as isResourceDeleted.
        if (cid <= repository.getMaxDeletedCid()) {
            Integer offendingCid = Integer.valueOf(cid);
            throw new RepositoryException(2900013, offendingCid);
        }

        return repository.isMemberDeleted(domain, member, type, cid);
    }

    /**
     * Clears only the container and domain cache; pending changes in the resource, member and
     * privilege caches are kept.
     */
    public void flushOptimisticCaches() {
        this.containerAndDomainCache.clear();
    }

    public String getAnnotation() {
        return annotation;
    }
    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public LockState getLockState(int id) {
        checkClosed();
        // A cached resource that is not deleted reports its own lock state, which may be
        // uncommitted, and a deleted one gives null. Anything else falls back to the repository's
        // lockedResources map.
        MetadataImpl ri = resourceCache.read(id);
        if (ri != null) {
            if (ri.isDeleted()) {
                return null;
            }
            if (ri instanceof ResourceImpl)
                return ((ResourceImpl) ri).getLockState();
        }
        return repository.lockedResources.get(id);
    }

    public List<Resource> getLockedResources() {
        Set<Integer> lockedResources = repository.getLockedResources();

        // Returns null rather than an empty list when nothing is locked. Locked resources that
        // this connection cannot load are left out.
        if (lockedResources.isEmpty()) {
            return null;
        }

        List<Resource> resourceList = new ArrayList<Resource>();
        for (Iterator<Integer> it = lockedResources.iterator(); it.hasNext();) {
            Resource resource = getResource(it.next().intValue());
            if (resource != null) {
                resourceList.add(resource);
            }
        }
        return resourceList;
    }

   /**
    * Only stored here, for readers of ignoreLock().
    */
   public void setIgnoreLock(boolean ignoreLock) {
        this.ignoreLock = ignoreLock;
    }

   public boolean ignoreLock() {
       return ignoreLock;
   }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Create a relationship with a generated name
     */
    @Override
    public Relationship createRelationship() {
        return createRelationship(null);
    }
    
    /**
     * Create a relationship with a given name, or a generated one if the name is null
     */
    public Relationship createRelationship(String name) {
        checkClosed();
        checkReadOnly();
        
        ResourceState state = ResourceState.createState((short) 18);
        state.id = repository.generateId();
        state.name = (name != null) ? name : UUID.randomUUID().toString();
        state.pid = 3;
        state.datasource_id = 0;
        state.type = 18;
        state.mutable = true;
        state.dirty = true;
        IdentityService identityService = IdentityService.Provider.getInstance();
        state.uid = identityService.getUserIdInContext();

        RelationshipImpl ri = new RelationshipImpl(this, state);
        ri.setDefaultOwnerPrivileges();
        resourceCache.write(ri);

        return ri;
    }
    
    /**
     * Find a relationship by its id
     */
    public Relationship getRelationship(int relationshipId) {
        checkClosed();
        // Casts without a type check, so an id of a resource that is not a relationship throws
        // ClassCastException.
        return (Relationship)getResource(relationshipId);
    }

    public Relationship getRelationship(String name) {
        checkClosed();
        // Uses only the first match returned and loads it at the cid stored with that match.
        Collection<IdCidPair> idCidPairs =
                repository.fetchResourcesByNameAndType(name, (short) 18, connCid);
        
        if (idCidPairs.isEmpty())
            return null;
        
        IdCidPair idCidPair = idCidPairs.iterator().next();
        return (Relationship)getResourceInternal(idCidPair.id, idCidPair.cid, true);
    }

    public Relationship getRelationship(int relationshipId, int requiredAccess) {
        Relationship relationship = getRelationship(relationshipId);
        if (relationship == null)
            return null;

        if (requiredAccess != 0) {
            // A failed check reports the label "relationship-<id>" in place of a path. The
            // relationship is then loaded a second time through getResource.
            if (!am.hasEffectiveResourcePrivilege(this, relationshipId, requiredAccess)) {
                raiseAuthException(relationshipId, "relationship-" + relationshipId, requiredAccess, -1, -1);
            }
        }

        return (Relationship)getResource(relationshipId);
    }

    /**
     * Returns a list of all relationships between tables from filtering criteria.
     *
     * @return a list of all matching relationships. Empty if no relationships match.
     */
    public List<Relationship>
            getRelationshipsInvolvingTables(String dataSourcePattern,
                 String catalogPattern, String schemaPattern,
                 Schema tablePattern,
                 RelationshipCriteria criteria) {
        checkClosed();

        // Like the other relationship queries below, the repository returns id-cid pairs at this
        // connection's cid, and getResources corrects the cids and loads the pairs, dropping
        // missing ones.
        List<IdCidPair> idCids = repository.getRelationshipsInvolvingTables(dataSourcePattern,
                catalogPattern, schemaPattern, tablePattern, criteria, connCid);

        return getResources(idCids);
    }

    /**
     * Fills the given queue with the introspectable (native) resource ids of a datasource
     * for the user in context.
     */
    public int getIntrospectableResourceIdCache(int datasourceId, @Nullable Path dsContainerPath, boolean recurse,
            @NotNull BlockingQueue<LinkableResourceId> cacheEntryList) {
        IdentityService identityService = IdentityService.Provider.getInstance();
        // The cache is filled for the user in the current identity context. The return value is
        // passed through from the repository unchanged.
        return repository.getIntrospectableResourceIdCache(identityService.getUserIdInContext(),
                datasourceId, dsContainerPath, recurse, cacheEntryList);
    }

    public void addIntrospectableResourceIdsToCache(int datasourceId, LinkedBlockingQueue<LinkableResourceId> cacheEntryList) {
        IdentityService identityService = IdentityService.Provider.getInstance();
        repository.addIntrospectableResourceIdsToCache(identityService.getUserIdInContext(), datasourceId, cacheEntryList);
    }

    public Integer getIntrospectableResourceIdCacheSize(int datasourceId) {
        IdentityService identityService = IdentityService.Provider.getInstance();
        return repository.getIntrospectableResourceIdCacheSize(identityService.getUserIdInContext(), datasourceId);
    }

    public void clearIntrospectableResourceIdCache(int datasourceId) {
        // Clears the cache for the data source without taking a user id, unlike the methods above.
        repository.clearIntrospectableResourceIdCacheForDatasource(datasourceId);
    }

    /**
     * Returns a list of all relationships between the given pairs of tables.
     *
     * @param tableIds a list of pairs of tables
     * @return a list of all matching relationships. Empty if no relationships match.
     */
    @Override
    public List<Relationship>
            getRelationshipsBetweenTables(Collection<IdPair> tableIds, RelationshipCriteria criteria) {
        List<IdCidPair> idCids = repository.getRelationshipsBetweenTablesBatched(tableIds, criteria, connCid);

        return getResources(idCids);
    }

    /**
     * Returns a list of all relationships involving tables from a given datasource.
     *
     * @param dataSourceId the datasource identifier
     * @return a list of all matching relationships. Empty if no relationships match.
     */
    @Override
    public List<Relationship>
            getRelationshipsFromDataSource(int dataSourceId, RelationshipCriteria criteria) {
        List<IdCidPair> idCids = repository.getRelationshipsFromDataSource(dataSourceId, criteria, connCid);

        return getResources(idCids);
    }

    @Override
    public List<Relationship> getRelationshipsByCriteria(List<Integer> resourceIds, 
                            RelationshipCriteria criteria) {
        List<IdCidPair> idCids = repository.getRelationshipsForResources(resourceIds, criteria, connCid);

        return getResources(idCids);
    }
    
    @Override
    public List<Relationship> getRelationshipsForResource(int resourceId,
    RelationshipCriteria criteria) {
        List<IdCidPair> idCids = repository.getRelationshipsForResource(resourceId, criteria, connCid);

        return getResources(idCids);
    }

    @Override
    public List<Relationship> getRelationshipsForResources(List<ResourceRef> resourceList,
                                                             RelationshipCriteria criteria) {
        List<Integer> ids = new ArrayList<Integer>();

        // References that do not resolve to a resource are dropped silently before the batched
        // query.
        for (ResourceRef ref : resourceList) {
            Resource r = getResource(ref.getPath(), ref.getType());

            if (r != null) {
                ids.add(r.getId());
            }
        }
        List<IdCidPair> idCids = repository.getRelationshipsForResourcesBatched(ids, criteria, connCid);

        return getResources(idCids);
    }

    @Override
    public List<DiscoveryDataObject> getAllDiscoveryDataObjects() {
        // The discovery data object methods delegate to the repository with this connection's cid
        // and make no closed check.
        return repository.getAllDiscoveryDataObjects(connCid);
    }

    @Override
    public DiscoveryDataObject getDiscoveryDataObject(int id) {
        return repository.getDiscoveryDataObject(id, connCid);
    }

    public void deleteDiscoveryDataObjects(int[] ids) {
        repository.deleteDiscoveryDataObjects(ids, connCid);
    }

    @Override
    public DiscoveryDataObject createDiscoveryDataObject(DiscoveryDataObject dataObject) {
        return repository.createDiscoveryDataObject(dataObject, connCid);
    }

    @Override
    public DiscoveryDataObject updateDiscoveryDataObject(DiscoveryDataObject dataObject) {
        return repository.updateDiscoveryDataObject(dataObject, connCid);
    }

    public void cacheDataSource(DataSource dataSource) {
        checkClosed();
        // Replaces any data source already cached under the same id.
        this.cachedDataSources.put(dataSource.getId(), dataSource);
    }

    public DataSource getCachedDataSource(int dataSourceId) {
        checkClosed();
        return cachedDataSources.get(dataSourceId);
    }

    /**
     * The hints take effect on the next batch load in getMetadataInternal.
     */
    public void setHints(EnumSet<RepositoryConnection.Hint> hints) {
        this.hints = hints;
    }

    public Map<Integer, UpdateInfo> getUpdateMap(List<Integer> childIds) {
        checkClosed();
        // Delegates to the repository with this connection's cid after checking that the
        // connection is open.
        return repository.getUpdateMap(childIds, connCid);
    }
}
