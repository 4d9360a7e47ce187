/*
 * Declares one connection's access to repository data. It looks up resources by path, id or type,
 * with an optional privilege bypass and cid targeting, and also covers domains, members, config
 * attributes, privilege tables, dependents, relationships, discovery data objects and a per-server
 * cache of introspectable resource ids. A connection ends with close, whose commit flag takes
 * Repository.COMMIT or ROLLBACK and which answers a CommitRecord. Setter and getter pairs hold
 * per-connection state such as bypass switches, ignoreLock, the annotation, change token, change
 * archive, session and hints.
 */
package com.telrator.server.repository;

import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeList;
import com.telrator.common.repository.DiscoveryDataObject;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.RelationshipCriteria;
import com.telrator.common.repository.ResourceRef;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.internal.IdCidPair;
import com.telrator.server.repository.internal.IdPair;
import com.telrator.server.security.PrivilegeTable;
import com.telrator.server.session.Session;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A connection through which repository data is accessed.
 */
public interface RepositoryConnection {

    /**
     * These have the same values as Repository.OPEN_READONLY and OPEN_READWRITE, so either pair of
     * names can be passed wherever a readOnly flag is expected.
     */
    static final boolean READ_ONLY  = true;

    static final boolean READ_WRITE = false;

    /**
     * Pass Repository.COMMIT, which is true, or Repository.ROLLBACK, which is false.
     */
    CommitRecord close(boolean commit);

    void prepareOnParticipant();

    /**
     * The overloads vary the key: a path with a type or subtype, or a numeric id. Some add a
     * privilege bypass flag, a target cid, or a lock holder id with a minimum lock level.
     */
    Resource getResource(Path pathname, short type);

    Resource getResource(Path pathname, short type, boolean bypassPrivileges);

    Resource getResource(int id);

    Resource getResource(int id, boolean bypassPrivileges);

    Resource getResource(Path pathname, short requireSubtype, int targetCid);

    Resource getResource(Path pathname, short requireSubtype, boolean bypassPrivileges,
            int lockHolderId, int minimumLockLevel, int targetCid);

    Resource getResource(int id, int cid);

    List getResourcesByOwner(int domainId, short type);

    List getResourcesByType(short type);

    List getResourcesByType(short type, short subType);

    int[] getResourceIdsByType(short type);

    /**
     * Returns an Iterable rather than a List, and takes a requiredPrivs value alongside the type.
     */
    Iterable<Resource> getResourcesByTypeAndPrivs(final short type, int requiredPrivs);

    /**
     * Matches go into the caller's results list, and the method itself answers only a boolean.
     */
    boolean getResourceDescriptionsByPattern(final String pattern, final int resourceType, final int subtype,
            boolean requireExactMatch, final List results);

    List getResourceIdsByAttribute(short resourceSubtype, String attributeKey);

    List getResources(List pathTypes);

    /**
     * Dependents can be requested by one id, a Metadata, a list of ids, ids with a type and
     * subType, or a set of PathType values.
     */
    Collection<Dependent> getDependents(int id);

    Collection<Dependent> getDependents(Metadata metadata);

    Collection<Dependent> getDependents(List ids);

    Collection<Dependent> getDependents(Collection<Integer> resourceIds, short type, short subType);

    Collection<Dependent> getDependents(Set<PathType> pathTypes);

    List getDomains();

    Domain getDomain(String memberName);

    Domain getDomain(String memberName, int targetCid);

    Domain getDomain(int id);

    Domain createDomain(String memberName);

    User getUser(int id);

    Group getGroup(int id);

    Member getMember(int id);

    Attribute getConfigAttribute(String attributeKey);

    /**
     * requireLock is given on each call; the plural form applies one flag to a whole
     * AttributeList.
     */
    void setConfigAttribute(Attribute attribute, boolean requireLock);

    void setConfigAttributes(AttributeList attributes, boolean requireLock);

    boolean isReadOnly();

    boolean isClosed();

    int getCid();

    Set<Integer> getAuthorizedMembers(int resourceId, int rid, int requiredPrivs);

    Set<Integer> getAuthorizedMembers(int id, int rid, int requiredPrivs, Integer school);

    PrivilegeTable getResourcePrivilegeTable(int rid, int requiredPrivs);

    Map<IdCidPair, PrivilegeTable> getResourcePrivilegeTables(Collection<IdCidPair> ridCids);

    void markPrivilegeTableDirty(PrivilegeTable nt);

    List getDirtyResources(short type);

    List getDeletedResourceIds(short type);

    void makeWritable();

    /**
     * The bypass switches here and the ignoreLock switch below are setter and getter pairs, where
     * each getter carries the switch's bare name.
     */
    void setBypassClusterCheck(boolean bypass);

    boolean bypassClusterCheck();

    void setBypassImpactCheck(boolean bypass);

    boolean bypassImpactCheck();

    ModuleManager getModuleManager();

    ChangeToken getChangeToken();

    void setChangeToken(ChangeToken changeToken);

    /**
     * The change archive is held as raw bytes.
     */
    byte[] getChangeArchive();

    void setChangeArchive(byte[] changeArchive);

    /**
     * Each deletion check takes a targetCid along with the path or names.
     */
    boolean isResourceDeleted(Path path, short target, int targetCid);

    boolean isDomainDeleted(String domainName, int targetCid) ;

    boolean isMemberDeleted(String domainName, String memberName, short memberType, int targetCid);

    String getAnnotation();

    void setAnnotation(String annotation);

    List<Resource> getLockedResources();

    void setIgnoreLock(boolean ignoreLock);

    boolean ignoreLock();

    Session getSession();

    void setSession(Session session);

    Relationship createRelationship();

    Relationship createRelationship(String name);

    Relationship getRelationship(int guid);

    Relationship getRelationship(String name);

    Relationship getRelationship(int id, int cid);

    /**
     * All relationship queries take a RelationshipCriteria and differ only in scope. The scope is
     * one of: table id pairs, a data source, a list of ids, one resource, a list of resource refs,
     * or catalog, schema and table names with a Schema model.
     */
    List<Relationship> getRelationshipsBetweenTables(Collection<IdPair> idPairs, RelationshipCriteria criteria);

    List<Relationship> getRelationshipsFromDataSource(int dataSourceId, RelationshipCriteria criteria);

    List<Relationship> getRelationshipsByCriteria(List<Integer> ids, RelationshipCriteria criteria);

    List<Relationship> getRelationshipsForResource(int id, RelationshipCriteria criteria);

    List<Relationship> getRelationshipsForResources(List<ResourceRef> resources, RelationshipCriteria criteria);

    List<Relationship> getRelationshipsInvolvingTables(String catalogName, String schemaName, String tableName,
                                                       Schema jdbcModel, RelationshipCriteria criteria);

    List<DiscoveryDataObject> getAllDiscoveryDataObjects();

    DiscoveryDataObject getDiscoveryDataObject(int id);

    void deleteDiscoveryDataObjects(int[] ids);

    DiscoveryDataObject createDiscoveryDataObject(DiscoveryDataObject dataObject);

    DiscoveryDataObject updateDiscoveryDataObject(DiscoveryDataObject dataObject);

    /**
     * parentPath is declared nullable and results non-null. Entries come back through the caller's
     * queue, keyed by serverId like the cache methods below.
     */
    int getIntrospectableResourceIdCache(int serverId, @Nullable Path parentPath, boolean refresh,
            @NotNull BlockingQueue<LinkableResourceId> results);

    void addIntrospectableResourceIdsToCache(int serverId, LinkedBlockingQueue<LinkableResourceId> results);

    Integer getIntrospectableResourceIdCacheSize(int serverId);

    void clearIntrospectableResourceIdCache(int serverId);

    /**
     * Takes an EnumSet of Hint; LAZY_LOAD_DATATYPE is the only hint defined.
     */
    void setHints(EnumSet<RepositoryConnection.Hint> hints);

    Map<Integer, UpdateInfo> getUpdateMap(List<Integer> ids);

    enum Hint { LAZY_LOAD_DATATYPE }

}
