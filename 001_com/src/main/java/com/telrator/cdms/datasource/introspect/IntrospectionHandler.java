/*
 * Serves one data source's introspection: it builds an introspector for the data source id, hands
 * itself to an IntrospectionDriver that runs plans, and answers attribute, resource-id and status
 * queries on top of a RepositoryConnection. Callers bracket work with ensureDataSource and
 * clearThreadLocalDataSource. These keep a per-thread data source and nesting count, so nested
 * calls reuse one fetched DataSource and pass it to the introspector. Attribute values for a path
 * come from layered definitions and, for paths not yet in the repository, from the nearest
 * existing ancestor. Resource-id listing reads a per-data-source cache on the connection and
 * refills it only after a full recursive fetch from the root, and the latest run status is kept as
 * a serialized byte array on the data source container.
 */
package com.telrator.cdms.datasource.introspect;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceIntrospectorFactory;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.introspect.task.GetIntrospectableResourceFieldsTask;
import com.telrator.cdms.datasource.util.CryptoUtil;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.common.security.EncryptedString;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntrospectionHandler {

    private static Logger logger = Logger.getLogger(IntrospectionHandler.class);




    private int dataSourceId;

    private Introspector2 introspector;
    private IntrospectionDriver driver;

    /**
     * Per-thread DataSource cached by ensureDataSource; because it is a ThreadLocal, concurrent
     * threads sharing one handler each hold their own.
     */
    private ThreadLocal<DataSource> dataSourceTlv = new ThreadLocal<>();
    /**
     * Per-thread nesting depth: ensureDataSource adds one, clearThreadLocalDataSource removes one,
     * and the cached data source is dropped only when the depth returns to zero.
     */
    private ThreadLocal<AtomicInteger> dataSourceTlvStackCount = new ThreadLocal<>();

    private long lastFinishedTracking;




    /**
     * The introspector is built once for this data source id, and the driver receives this
     * handler, so each introspection run starts from this object.
     */
    public IntrospectionHandler(RepositoryConnection repoConn, int dataSourceId) throws DataSourceException {
        this.dataSourceId = dataSourceId;
        introspector = DataSourceIntrospectorFactory.make2(repoConn, dataSourceId);
        driver = new IntrospectionDriver(this);
    }




    public long getLastFinishedTracking() {return lastFinishedTracking;}

    public void setLastFinishedTracking(long lastFinishedTracking) {this.lastFinishedTracking = lastFinishedTracking;}

    public int getDataSourceId() {return dataSourceId;}




    /**
     * Ends one ensureDataSource level for this thread. Example: two nested ensure calls raise the
     * count to 2; the first clear leaves 1 and keeps the data source, and the second reaches 0 and
     * empties the thread-local. With no count on this thread it does nothing.
     */
    public void clearThreadLocalDataSource() {
        AtomicInteger count = dataSourceTlvStackCount.get();
        if (null != count) {
            int value = count.decrementAndGet();
            if (0 == value) {
                dataSourceTlv.set(null);
            }
        }
    }

    /**
     * Opens a level and fetches the data source only if this thread has none yet, so inner calls
     * reuse what an outer call loaded; each call must be matched by one
     * clearThreadLocalDataSource.
     */
    public void ensureDataSource(RepositoryConnection repoConn) throws DataSourceException {
        AtomicInteger count = dataSourceTlvStackCount.get();
        if (null == count) {
            count = new AtomicInteger(0);
            dataSourceTlvStackCount.set(count);
        }

        count.incrementAndGet();

        DataSource dataSource = getDataSource();
        if (null == dataSource) {
            // ds was not passed into this method or was not found one level higher, so retrieve it from the database and cache it.
            dataSource = getDataSource(repoConn);
            setThreadLocalDataSource(dataSource);
        }
    }

    /**
     * Unlike the one-argument form, this always reloads the data source and, on a writable
     * connection, applies attrList through editDataSource, replacing whatever an outer level
     * cached for this thread. It still counts as one level to be closed by
     * clearThreadLocalDataSource.
     */
    public void ensureDataSource(@NotNull RepositoryConnection repoConn, @Nullable AttributeList attrList) throws DataSourceException {
        AtomicInteger count = dataSourceTlvStackCount.get();
        if (null == count) {
            count = new AtomicInteger(0);
            dataSourceTlvStackCount.set(count);
        }

        count.incrementAndGet();

        setThreadLocalDataSource(repoConn, attrList);
    }

    private DataSource getDataSource(RepositoryConnection repoConn) throws DataSourceException {
        return DataSourceManager.Provider.getInstance().getDataSource(dataSourceId, repoConn);
    }

    public DataSource getDataSource() {
        return dataSourceTlv.get();
    }

    /**
     * Keeps the thread-local and the introspector's data source in step; both ensureDataSource
     * forms cache their data source through here.
     */
    private void setThreadLocalDataSource(DataSource dataSource) {
        dataSourceTlv.set(dataSource);
        introspector.setDataSource(dataSource);
    }

    private void setThreadLocalDataSource(@NotNull RepositoryConnection repoConn, @Nullable AttributeList attrList) throws DataSourceException {
        DataSource dataSource = getDataSource(repoConn);
        // A read-only connection skips the edit, so attrList is ignored and the stored data source
        // is used unchanged.
        if (!repoConn.isReadOnly()) {
            Path dsPath = dataSource.getPath();
            dataSource = DataSourceApi.editDataSource(repoConn, dsPath, attrList);
        }

        setThreadLocalDataSource(dataSource);
    }




    /**
     * Looks the data source up by its id and casts it to Container; the root listing and the
     * status report methods below use this container.
     */
    public Container getDataSourceMetadata(RepositoryConnection repoConn) {
        return (Container)repoConn.getResource(dataSourceId);
    }

    public Introspector2 getIntrospector() {
        return introspector;
    }

    public void clearIntrospectableResourceIdCache(RepositoryConnection repoConn) {
        repoConn.clearIntrospectableResourceIdCache(dataSourceId);
    }

    public Date getIntrospectableResourceIdCacheLastUpdate() {
        return new Date();
    }

    public String getIntrospectableResourceAnnotation(Path resourcePath, short resourceType) {
        return introspector.getIntrospectableResourceAnnotation(resourcePath, resourceType);
    }

    /**
     * Builds the effective attribute list for a resource. Definitions come from
     * getIntrospectionAttributeDefs with the resource's subtype, or with subtype 0 when the
     * resource is not in the repository yet. Each defined name gets either its resolved value or
     * its definition's default, so the result has one attribute per definition name.
     */
    public AttributeList getIntrospectionAttributes(RepositoryConnection repoConn, Path resourcePath, short resourceType) {
        Map<String, AttributeDef> defMap = new HashMap<>();
        AttributeList attributeList = new AttributeList();

        Resource resource = repoConn.getResource(resourcePath, resourceType, 1);
        if (null == resource) {
            defMap = getIntrospectionAttributeDefs(resourceType, (short) 0);
        } else {
            short resourceSubtype = resource.getSubType();
            defMap = getIntrospectionAttributeDefs(resourceType, resourceSubtype);
        }
        for (AttributeDef def : defMap.values()) {
            // getIntrospectionAttributeValue will crawl up the tree checking to see if the attribute is available, if not at this level.
            Object value = getIntrospectionAttributeValue(repoConn, resourcePath, resourceType, def.getName());
            // Use the found value if there is one; otherwise fall back to the attribute's default.
            if (null != value) {
                // Process any values that need to be encrypted, etc.
                if (def.getType() == 37) {
                    // these attributes are always encrypted
                    try {
                        // An EncryptedString contributes its encrypted text and a String is taken
                        // as is; any other value type leaves propValue null before decrypting.
                        String propValue = null;
                        if (value instanceof EncryptedString) {
                            propValue = ((EncryptedString)value).getEncrypted();
                        } else if (value instanceof String) {
                            propValue = (String)value;
                        }
                        // decrypt those that need it so they are good when displayed in upper layers
                        attributeList.add(def.getName(), def.getType(), CryptoUtil.decrypt(propValue));
                    } catch(DataSourceException e) {
                        // A decryption failure becomes an unchecked CompositeRuntimeException
                        // carrying the attribute name, so this method declares no checked
                        // exception.
                        throw new CompositeRuntimeException(e, 2942000, def.getName());
                    }
                } else {
                    attributeList.add(def.getName(), def.getType(), value);
                }
            } else {
                // A missing value falls back to a new Attribute built from the definition's
                // default, so every defined name still appears in the result.
                attributeList.add(new Attribute(def.getDefaultAttribute()));
            }
        }

        return attributeList;
    }

    /**
     * When the resource exists, its own attribute is returned even if null, with no look at
     * ancestors. Only a path with no resource yet is resolved by walking up through
     * getAncestorResource until some ancestor has a non-null value.
     */
    private Object getIntrospectionAttributeValue(RepositoryConnection repoConn, Path resourcePath, short resourceType, String name) {
        Resource resource = repoConn.getResource(resourcePath, resourceType, 1);
        if (null != resource) {
            return resource.getAttribute(name);
        } else {
            // The resource doesn't exist yet, but may have been given default for new resources
            // Check the parent
            resource = getAncestorResource(repoConn, resourcePath);
            while (null != resource) {
                Object attribute = resource.getAttribute(name);
                if (null != attribute) {
                    return attribute;
                }
                resource = getAncestorResource(repoConn, resource.getPath());
            }
        }
        return null;
    }

    /**
     * Finds the nearest existing ancestor, trying type 1 and then type 8 at each parent and
     * recursing past parents that match neither. Example: for /a/b/c where /a/b is absent and /a
     * exists as type 1, it returns /a. Root or null paths give null, which ends the caller's walk.
     */
    private Resource getAncestorResource(RepositoryConnection repoConn, Path path) {
        if (null != path && !path.isRoot()) {
            Path parentPath = path.getParentPath();

            // Try containers first, then data sources, then keep walking up.
            Resource parentRes = repoConn.getResource(parentPath, (short) 1, 1);
            if (null == parentRes) {
                parentRes = repoConn.getResource(parentPath, (short) 8, 1);
                if (null == parentRes) {
                    return getAncestorResource(repoConn, parentPath);
                }
            }
            return parentRes;
        }
        return null;
    }

    public Map<TypeSubtypePair, AttributeDefList> getIntrospectionAttributeDefs() {
        return introspector.getIntrospectionAttributeDefs();
    }

    /**
     * Merges definitions by name in three layers, (0,0), then (type,0), then (type,subType), where
     * a later layer's put replaces an earlier one. Example: if name x is defined at (0,0) and at
     * (type,subType), the (type,subType) definition is returned. Missing layers are skipped.
     */
    public Map<String, AttributeDef> getIntrospectionAttributeDefs(short type, short subType) {
        Map<TypeSubtypePair, AttributeDefList> map = getIntrospectionAttributeDefs();
        Map<String, AttributeDef> result = new HashMap<>();

        // The order of these checks determines the override precedence of these defaults.
        TypeSubtypePair typeSubtype = new TypeSubtypePair((short) 0, (short) 0);
        addIntrospectionAttributeDefsToMap(result, map.get(typeSubtype));
        typeSubtype = new TypeSubtypePair(type, (short) 0);
        addIntrospectionAttributeDefsToMap(result, map.get(typeSubtype));
        typeSubtype = new TypeSubtypePair(type, subType);
        addIntrospectionAttributeDefsToMap(result, map.get(typeSubtype));
        return result;
    }

    private void addIntrospectionAttributeDefsToMap(Map<String, AttributeDef> defMap, AttributeDefList defsToAdd) {
        if (null != defsToAdd) {
            for (AttributeDef def : defsToAdd) { defMap.put(def.getName(), def); }
        }
    }

    public GetIntrospectableResourceFieldsTask getIntrospectableResourceFields(Path resourcePath, short resourceType) {
        return new GetIntrospectableResourceFieldsTask("fixme", this, resourcePath, resourceType);
    }

    /**
     * @param dsContainerId
     * @param recurse
     * @param introspectableResourceIds
     * @return Returns the number of introspectable resource IDs added to introspectableResourceIds.
     * @throws Exception
     */
    public int getIntrospectableResourceIds(RepositoryConnection repoConn, @Nullable PathTypeSubtype dsContainerId, boolean recurse,
            @NotNull BlockingQueue<LinkableResourceId> introspectableResourceIds, boolean forceCacheRefresh) throws Exception {
        // convert requests for root as /, to null as expected by introspector
        if (null != dsContainerId) {
            if (dsContainerId.getPath().isRoot() || dsContainerId.getPath().isEmpty()) {
                dsContainerId = null;
            }
        }

        // determine whether this request is for a whole recursive namespace, regardless of whether we have to execute the fetch
        boolean fullFetch = dsContainerId == null && recurse;

        // get from cache, if available
        if (forceCacheRefresh) {
            // A forced refresh drops the whole cache for this data source, not only the requested
            // container, and skips the cache read.
            repoConn.clearIntrospectableResourceIdCache(dataSourceId);
        } else {
            Path dsContainerPath = (dsContainerId == null) ? Path.EMPTY : dsContainerId.getPath();
            int cacheSize = repoConn.getIntrospectableResourceIdCache(dataSourceId, dsContainerPath, recurse,
                    introspectableResourceIds);
            // A positive cached count is returned at once; a count of 0 is treated as a miss and
            // falls through to the data source, so an empty result is fetched again each time.
            if (cacheSize > 0) {
                return cacheSize;
            }
        }

        // get from datasource
        LinkableResourceId dsResourceId;
        if (dsContainerId == null) {
            // hack root - do not know ds root attributes
            Container dsContainer = getDataSourceMetadata(repoConn);
            // For the root, the id is made from "/" and the data source container's own type and
            // subtype.
            dsResourceId = new LinkableResourceId("/", dsContainer.getType(), dsContainer.getSubType(), null, null);
        } else {
            dsResourceId = new LinkableResourceId(dsContainerId, null, null);
        }

        LinkedBlockingQueue<LinkableResourceId> introspectableResourceIdsToCache = new LinkedBlockingQueue<>();
        // Bundles the cache-bound queue with the caller's queue so the introspector receives both
        // in one object.
        IntrospectableResourceIdQueues introspectableResourceIdQueues =
                new IntrospectableResourceIdQueues(introspectableResourceIdsToCache, introspectableResourceIds);

        // recursively add the contents
        int countFromDataSource =
                introspector.getIntrospectableResourceIds(dsResourceId, recurse, introspectableResourceIdQueues);

        // cache the full fetch
        if (fullFetch) {
            // Only a recursive fetch from the root is written to the cache; fetches of a subtree
            // or of a single level return without caching.
            repoConn.addIntrospectableResourceIdsToCache(dataSourceId,
                    introspectableResourceIdQueues.getIntrospectableResourceIdsToCache());
        }

        return countFromDataSource;
    }

    // return null if cache is empty, otherwise return the cached size
    public Integer getIntrospectableResourceIdCount(RepositoryConnection repoConn) {
        // Both an absent cache size and a size of 0 come back as null, so callers cannot tell an
        // empty cache from no cache.
        Integer cacheSize = repoConn.getIntrospectableResourceIdCacheSize(dataSourceId);
        return (null == cacheSize || 0 == cacheSize) ? null : cacheSize;
    }

    /**
     * Hands the plan and status to the driver created in the constructor with this handler.
     */
    public void runIntrospectResources(RepositoryConnection repoConn, IntrospectionPlan plan, IntrospectionStatus status) throws Exception {
        driver.introspect(repoConn, plan, status);
    }

    /**
     * Stores the status with Java serialization as a byte array under the attribute
     * introspectionReport on the data source container; getMostRecentIntrospectionStatus reads the
     * same key. Any failure is logged and swallowed, so a report that cannot be saved does not
     * reach the caller as an error.
     */
    public void setMostRecentIntrospectionStatus(RepositoryConnection repoConn, IntrospectionStatus status) {
        Container dsContainer = getDataSourceMetadata(repoConn);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream() {
                public byte[] toByteArray() { return super.buf; }   // return the internal buffer without copying
            };
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(status);
            oos.close();
            bos.close();    // no-op for the ByteArrayOutputStream
            dsContainer.setAttribute("introspectionReport", bos.toByteArray());
        } catch (Throwable ex) {
            logger.log("Failed to save introspection report to data source '" + dsContainer.getPath() + "'.\"", ex);
        }
    }

    /**
     * Reverses setMostRecentIntrospectionStatus: it returns null when no report is stored or when
     * loading or deserializing fails, and the failure is only logged.
     */
    public IntrospectionStatus getMostRecentIntrospectionStatus(RepositoryConnection repoConn) {
        IntrospectionStatus status = null;
        Container dsContainer = null;
        try {
            dsContainer = getDataSourceMetadata(repoConn);
            byte[] buf = (byte[])dsContainer.getAttribute("introspectionReport");
            if (buf != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                ObjectInputStream ois = new ObjectInputStream(bis);
                status = (IntrospectionStatus)ois.readObject();
            }
        } catch (Throwable ex) {
            // dsContainer is still null if the lookup itself threw, so the message leaves out the
            // path.
            if (null == dsContainer) {
                logger.log("Failed to load introspection report from data source.", ex);
            } else {
                logger.log("Failed to load introspection report from data source '" + dsContainer.getPath() + "'.", ex);
            }
        }
        return status;
    }

    /**
     * Passes cancellation to the introspector; no state in this handler changes.
     */
    public void cancelIntrospection() {
        introspector.cancelIntrospection();
    }


}
