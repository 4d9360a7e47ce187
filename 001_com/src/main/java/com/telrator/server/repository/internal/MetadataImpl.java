package com.telrator.server.repository.internal;

import com.telrator.common.Empty;
import com.telrator.common.Intern;
import com.telrator.common.Sizeof;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.AbstractAttributeCoder;
import com.telrator.common.repository.Path;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.internal.MemorySizeInfo;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.MetadataAttributeCoder;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.Resource;
import com.telrator.server.security.AuthorizationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This is the implementation of the Metadata interface.
 */
public class MetadataImpl<S extends ResourceState>
implements Metadata, AuthorizationConstants, Sizeof {

    private static final Logger logger = Logger.getLogger(MetadataImpl.class);

    /**
     * The state represents this metadata's attributes in the metadata graph.
     * The state may be shared until this metadata is changed; before a write
     * operation the state is cloned and becomes privately owned (see setMutable).
     */
    protected S state;
    protected RepositoryConnectionImpl connection;

    /**
     * Whether we allow inspection of deleted Metadata or not.
     * If this is set to 'true' it should be temporary
     * and be reverted to "false" when done otherwise it can cause
     * unexpected behavior.
     */
    protected boolean inspectingDeleted = false;

    public MetadataImpl(final RepositoryConnectionImpl connection, final S state) {
        this.state = state;
        this.connection = connection;
    }

    /**
     * The identity map makes a resource shared by several paths count only once. A revisit adds 0.
     * A null map disables that tracking.
     */
    public int sizeof(IdentityHashMap isVisited) {
        if (null != isVisited && null != isVisited.put(this, 1)) {
            //already done
            return 0;
        }

        int size = MemorySizeInfo.getMemorySize("Size.ObjectSize")
                +(null == state ? 0 : state.sizeof(isVisited))
                +MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize")
                +MemorySizeInfo.getMemorySize("Size.int")
                +MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");

        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
        return size;
    }

    @Override
    public String getAnnotation() {
        checkDeletedOrClosed();
        return state.annotation;
    }

    @Override
    public void setAnnotation(final String annotation) {
        checkDeletedOrClosed();
        checkReadOnly();
        if (annotation == null ? state.annotation == null : annotation.equals(state.annotation)) {
            //no change
            return;
        }
        // Annotations are limited to 65535 characters. An unchanged value returns earlier, without
        // this check.
        if (annotation != null && annotation.length() > 0xFFFF) {
            throw new RepositoryException(1900103);
        }
        setDirty();
        state.annotation = annotation;
    }

    public int getId() {
        checkDeletedOrClosed();
        return getIdInternal();
    }

    public int getIdInternal() {
        return state.id;
    }

    public void setId(final int id) {
        checkDeletedOrClosed();
        checkReadOnly();
        // Unchanged values return before setDirty, so no copy of a shared state is made.
        if (state.id == id) {
            //no change
            return;
        }
        setDirty();
        state.id = id;
    }

    public String getName() {
        checkDeletedOrClosed();
        return getNameInternal();
    }

    public String getNameInternal() {
        return state.name;
    }

    @Override
    public void setName(final String name) {
        checkDeletedOrClosed();
        checkReadOnly();
        final MetadataImpl parentImpl = (MetadataImpl)connection.getResourceInternal(state.pid, -1, false);
        // True when exactly one of the names is null, or when the texts differ. Setting the same
        // name is a no-op.
        boolean nameChangingAfterCommit = ((state.name == null && name != null) || (state.name != null && !state.name.equals(name)));
        if (nameChangingAfterCommit) {
            // Names are limited to 255 characters. A null name skips the limit.
            if (name != null && name.length() > 0xFF) {
                throw new RepositoryException(1900101);
            }
            /*
             * PARAMETER (7), COLUMN (5): only the name in the parent's child reference is updated,
             * no uniqueness check is done.
             */
            if (state.type==7 || state.type==5) {
                // Parameters and columns are renamed in place in the parent's reference list.
                // Their order is kept, and no duplicate check is made.
                if (parentImpl != null) {
                    parentImpl.setMutable();
                    parentImpl.state.updateChildReferenceName(
                            state.id, state.cid, state.name, state.type, state.subtype, name);
                }
            } else if (parentImpl != null) {
                // The uniqueness rule depends on the type. Containers and data sources share one
                // name space. A link conflicts with a sibling of any type. Definitions are unique
                // per name and subtype. Other types are unique per name and type.
                switch (getType()) {
                case 1:        // container and data source can't share a name
                case 8:
                    if (parentImpl.getChild(name, (short) 8) != null ||
                        parentImpl.getChild(name, (short) 1) != null) {
                        throw new RepositoryException(1900109, new Object[]{name,parentImpl.getPath()});
                    }
                    break;
                case 9:        // link
                    List children = getParent().getChildren(name);
                    if (children.size() > 0) {
                        throw new RepositoryException(1900109, new Object[] {name, getPath()});
                    }
                    break;
                case 11:       // definition
                    // be sure this library does not already contain a definition with this name and subtype
                    final DefinitionSetImpl lib = (DefinitionSetImpl)parentImpl;
                    if (lib.getDefinition(name, getSubType()) != null) {
                        throw new RepositoryException(1900109,
                                new Object[] {name, getPath()});
                    }
                    break;
                default:
                    if (parentImpl.getChild(name, getType()) != null) {
                        throw new RepositoryException(1900109,
                                new Object[] {name, getPath()});
                    }
                    break;
                }
                // The old reference is removed under the current state.name. This must happen
                // before state.name is overwritten below, or the old entry would not be found.
                parentImpl.setMutable();
                parentImpl.state.removeChildReference(state.id, state.cid, state.name, state.type, state.subtype);
                parentImpl.state.addChildReference(state.id, state.cid, name, state.type, state.subtype);
            }
            setDirty();
            state.name = name;
        }
    }

    public Path getPath() {
        checkDeletedOrClosed();
        return getPathInternal();
    }

    /**
     * Deleted metadata returns the path captured at deletion. Paths are cached only on read-only
     * connections and are valid only for the connection cid they were built at.
     */
    public Path getPathInternal() {

        if (state != null && state.deleted) {
            return state.deletedPath;
        }

        // Check cached path first.
        if (connection.readonly && state.cachedPath!=null && connection.getCid()==state.cachedPathCid) {
            // A copy is returned, so callers cannot alter the cached path.
            return  new Path(state.cachedPath);
        }

        // Not cached, so build it and possibly cache it.
        Path path = null;
        final int id = getIdInternal();
        // Ids 1, 2 and 3 all map to the root path.
        if (id==1 || id==2 || id==3) {
            path = Path.ROOT;
        }
        else if (state.type == 18) {
            // relationships: absolute path made of the name only
            path = new Path(state.name);
            // Relationship paths are never cached because of this early return.
            path.setAbsolute(true);
            return path;
        }
        else {
            final List parts = new ArrayList();
            // The walk climbs parents until it reaches id 1 or 2, or a missing parent. Names are
            // gathered leaf first, so for c under b under a the list is c, b, a before it is
            // reversed to /a/b/c.
            for(MetadataImpl m=this; m!=null && m.getIdInternal()!=1 && m.getIdInternal()!=2; m=(MetadataImpl)connection.getResourceInternal(m.getParentIdInternal(), -1, false)) {
                parts.add( m.getNameInternal() );
            }
            Collections.reverse(parts);
            path = new Path(parts, true);
        }

        // If read-only, cache this path if current path cache is missing or older than current cid
        if (connection.readonly && (state.cachedPath==null || connection.getCid()>state.cachedPathCid)) {
            // A copy is stored, so later changes to the returned path do not reach the cache.
            state.cachedPath = new Path(path);
            state.cachedPathCid = connection.getCid();
        }

        // Return the path.
        return  path;
    }

    @Override
    public int getUserId() {
        checkDeletedOrClosed();
        return state.uid;
    }

    @Override
    public void setUserId(int userId) {
        checkDeletedOrClosed();
        checkReadOnly();
        if (userId == state.uid) {
            // no change
            return;
        }
        setDirty();
        int oldOwnerId = state.uid;
        state.uid = userId;

        // This runs only when the previous owner id was -1974. The new uid must already be stored,
        // because setDefaultOwnerPrivileges reads state.uid.
        if(oldOwnerId == -1974) {
            setDefaultOwnerPrivileges();
        }
    }

    public int getParentId() {
        checkDeletedOrClosed();
        return getParentIdInternal();
    }

    public int getParentIdInternal() {
        return state.pid;
    }

    public void setParentId(final int parentId) {
        checkDeletedOrClosed();
        checkReadOnly();
        if (state.pid == parentId) {
            // no change
            return;
        }
        setDirty();
        state.pid = parentId;
    }

    public int getCid() {
        checkDeletedOrClosed();
        return getCidInternal();
    }

    public int getCidInternal() {
        return state.cid;
    }

    public void setCid(final int cid) {
        checkDeletedOrClosed();
        checkReadOnly();
        if(state.cid == cid) {
            // no change
            return;
        }
        setDirty();
        state.cid = cid;
    }

    @Override
    public int getDatasourceId() {
        checkDeletedOrClosed();
        return getDatasourceIdInternal();
    }

    public int getDatasourceIdInternal() {
        return state.datasource_id;
    }

    public void setDatasourceId(int datasourceId) {
        checkDeletedOrClosed();
        checkReadOnly();
        if(state.datasource_id == datasourceId) {
            // no change
            return;
        }
        setDirty();
        state.datasource_id = datasourceId;
    }

    /**
     * Delete this metadata.
     */
    @Override
    public void delete() {
        checkDeletedOrClosed();
        checkReadOnly();
        deleteInternal();
    }

    /**
     * Delete the children of this metadata.
     */
    protected void deleteChildrenInternal() {
        // Each child goes through the public delete, so its own closed and read-only checks apply.
        // The base class has no children, so this loops only in subclasses that override
        // getChildrenInternal.
        final Iterator it = getChildrenInternal(true).iterator();
        while(it.hasNext()) {
            ((Metadata)it.next()).delete();
        }
    }

    /**
     * Delete this metadata and its children without checking the connection state.
     */
    public void deleteInternal() {

        // Return if already deleted.
        if (state.deleted) {
            return;
        }

        // The metadata with id 1 cannot be deleted.
        if (state.id == 1) {
            // The resource with id 1 is also where the path walk and the ancestor walk stop.
            throw new RepositoryException(1900100);
        }

        // The metadata becomes owned by this connection.
        setMutable(true);

        // Remove the children first in order to not keep orphaned objects.
        deleteChildrenInternal();

        setDirty();
        // The path must be captured before the deleted flag is set. Once the flag is set,
        // getPathInternal returns deletedPath itself.
        state.deletedPath = getPathInternal();
        state.deleted = true;

        // Remove from the parent; a parent id of 0 means there is no parent
        if (state.pid != 0) {
            // The connection's cached copy is preferred, so the child reference is removed from
            // the state this connection is already changing.
            MetadataImpl parent = connection.resourceCache.read(state.pid);
            if(parent == null) {
                parent = (MetadataImpl)connection.getResourceInternal(state.pid, -1, false);
            }
            if(parent != null) {
                parent.setMutable();
                parent.state.removeChildReference(state.id, state.cid, state.name, state.type, state.subtype);
            }
            else if (state.type != 18) {
                // Relationships (type 18) are not reported.
                logger.log("Unable to remove child references. " +
                           "The parent of metadata " +
                           state.id +
                           " is not found. Name=\"" +
                           state.name +
                           "\" Path=\"" +
                           state.cachedPath +
                           "\" Type=" +
                           state.type);
            }
        }
        else {
            if (state.type != 18) {
                // Relationships (type 18) are not reported.
                logger.log("Unable to remove child references. " +
                           "Metadata " +
                           state.id +
                           " has no parent. Name=\"" +
                           state.name +
                           "\" Path=\"" +
                           state.cachedPath +
                           "\" Type=" +
                           state.type);
            }
        }

        // If the cid == 0 then it is committed.
        if (state.cid == 0) {

            // Remove from the resource cache.
            connection.resourceCache.remove(state.id);

            // Track committed metadata objects that are being deleted.
            connection.deletedIdTypePairs.add(new IdTypePair(state.id, state.type));

            // Remove the privilege table for this metadata.
            if (connection.privTableCache != null) {
                // the cache may be absent
                connection.privTableCache.remove(state.id);
            }
        }
    }

    @Override
    public boolean isReadOnly() {
        checkDeletedOrClosed();
        return connection.isReadOnly();
    }

    /**
     * No deleted or closed check is made here.
     */
    @Override
    public boolean isDeleted() {
        // This method should be callable on deleted Metadata since it is used to test if the Metadata is deleted.
        return state.deleted;
    }

    public int getFlags() {
        checkDeletedOrClosed();
        return state.flags;
    }

    public void setFlags(final int flags) {
        checkDeletedOrClosed();
        checkReadOnly();
        if (state.flags == flags) {
            // no change
            return;
        }
        setDirty();
        state.flags = flags;
    }

    public short getPosition() {
        checkDeletedOrClosed();
        return state.position;
    }

    public void setPosition(final short position) {
        checkDeletedOrClosed();
        checkReadOnly();
        if (state.position == position) {
            // no change
            return;
        }
        setDirty();
        state.position = position;
    }

    /**
     * No check is made, so the type stays readable after deletion.
     */
    public short getType() {
        // This method is callable on deleted Metadata.
        return state.type;
    }

    public void setType(final short type) {
        checkDeletedOrClosed();
        checkReadOnly();
        if (state.type == type) {
            // no change
            return;
        }
        setDirty();
        state.type = type;
    }

    public short getSubType() {
        checkDeletedOrClosed();
        return getSubTypeInternal();
    }

    public short getSubTypeInternal() {
        // Returns 0 when there is no state.
        if (state != null) {
            return state.subtype;
        }
        return 0;
    }

    @Override
    public void setSubType(final short subtype) {
        checkDeletedOrClosed();
        checkReadOnly();
        if (subtype == state.subtype) {
            // no change
            return;
        }
        setDirty();
        state.subtype = subtype;
    }

    public Resource getParent() {
        checkDeletedOrClosed();
        return connection.getResource(state.pid);
    }

    public ResourceImpl getParentInternal() {
        return (ResourceImpl)connection.getResourceInternal(state.pid, -1, false);
    }

    public DataType getDataType() {
        // Exposed through API so check exit conditions.
        checkDeletedOrClosed();
        return getDataTypeInternal();
    }

    public DataType getDataTypeInternal() {
        return state.getDataType();
    }

    public void setDataType(final DataType datatype) {
        checkDeletedOrClosed();
        checkReadOnly();
        // A null datatype means no datatype. It is a no-op when none is set.
        if (datatype == null ? !state.hasDataType() : DataTypeComparator.exactlyEquals(datatype, state.getDataType()) ) {
            // no change
            return;
        }
        setDirty();
        state.setDataType(datatype);
    }

    /**
     * Return the child of this metadata with the specified name and type, or null if there is none.
     * The match is done case sensitively.
     *
     * @param name the name of the child to find
     * @param type the type of the child to find, or one of the generic search types
     *
     * @return the child of this metadata with the specified name and type, or null if there is no matching child
     */
    public Metadata getChild(final String name, final short type) {
        // The overload checks for deleted or closed state.
        return getChild(name, type, true);
    }

    /**
     * Return the child of this metadata with the specified name and type, or null if there is none.
     * A link whose target matches the type is resolved to its target.
     * A case insensitive search fails if more than one child matches.
     *
     * @param name the name of the child to find
     * @param type the type of the child to find, or one of the generic search types
     * @param caseSensitive whether the match should be done case sensitively
     *
     * @return the child of this metadata with the specified name and type, or null if there is no matching child
     */
    public Metadata getChild(final String name, final short type, final boolean caseSensitive) {
        checkDeletedOrClosed();
        return getChildInternal(name, type, caseSensitive, true);
    }

    /**
     * The case-sensitive pass runs even for case-insensitive lookups. An exact match is returned
     * first and wins over case-only matches, which would otherwise be ambiguous. A null name
     * matches only children whose name is null.
     */
    public Metadata getChildInternal(final String name, final short type, final boolean caseSensitive, final boolean decorate) {

        // Try case sensitive first.
        final Iterable<ChildReference> childReferences = state.getChildReferences();
        for (final ChildReference child : childReferences) {
            if (name==null ? child.name==null : name.equals(child.name)) {
                if (matchType(type, child.type)) {
                    return connection.getResourceInternal(child.id, child.cid, decorate);
                }
                // If we found a LINK (type 9) of a different type, resolve it and see if the target matches
                else if ( child.type == 9 ) {
                    final LinkImpl link = (LinkImpl)connection.getResourceInternal(child.id, child.cid, false);
                    final Metadata target = link.getTargetInternal(decorate);
                    if ( target != null && matchType(type, target.getType() ) ) {
                        return target;
                    }
                }
            }
        }
        if (caseSensitive) return null;

        // Case insensitive.  Collect matches.
        Metadata found = null;
        for (final ChildReference child : childReferences) {
            if (name==null ? child.name==null : name.equalsIgnoreCase(child.name)) {
                if (matchType(type, child.type)) {
                    // A second case-insensitive match throws, even when one match is a direct
                    // child and the other is a link target.
                    if (found!=null) throw new RepositoryException(1900102, new Object[]{new Path(getPath(),name).toString()});
                    found = connection.getResourceInternal(child.id, child.cid, decorate);
                }
                else if ( child.type == 9 ) {
                    final LinkImpl link = (LinkImpl)connection.getResourceInternal(child.id, child.cid, false);
                    final Metadata target = link.getTargetInternal(decorate);
                    if ( target != null ) {
                        if ( matchType(type, target.getType() ) ) {
                            if (found!=null) throw new RepositoryException(1900102, new Object[]{new Path(getPath(),name).toString()});
                            // We return the TARGET not the LINK here
                            found = target;
                        }
                    }

                }
            }
        }
        return found;
    }

    @Override
    public List getChildResourceRefs() {
        checkDeletedOrClosed();
        return getChildResourceRefsInternal();
    }

    @Override
    public List getChildren() {
        checkDeletedOrClosed();
        return getChildrenInternal(true);
    }

    public List getChildResourceRefsInternal() {
        return Collections.EMPTY_LIST;
    }

    /**
     * Get the children of the metadata.
     *
     * @return the children
     */
    public List getChildrenInternal(final boolean decorate) {
        return Collections.EMPTY_LIST;
    }

    /**
     * Get the children of this metadata.
     *
     * @param type this can be a concrete type or a generic search type.
     *
     * @return the children
     */
    @Override
    public List getChildren(final short type) {
        // Generic search types are accepted, and the deleted and closed checks come from
        // getChildren.
        final List children = new ArrayList();
        for (final Iterator it=getChildren().iterator(); it.hasNext();) {
            final Metadata child = (Metadata)it.next();
            if (matchType(type, child.getType())) {
                children.add(child);
            }
        }
        return children;
    }

    @Override
    public List getChildren(final short type, final short subtype) {
        final List children = new ArrayList();
        for (final Iterator it=getChildren().iterator(); it.hasNext();) {
            final Metadata child = (Metadata)it.next();
            if (matchType(type, child.getType()) && matchSubType(subtype, child.getSubType()) ) {
                children.add(child);
            }
        }
        return children;
    }

    @Override
    public List getChildren(final String name) {
        return getChildren(name, true);
    }

    @Override
    public List getChildren(final String name, final boolean caseSensitive) {
        // A null name matches only children whose name is null.
        final List children = new ArrayList();
        for (final Iterator it=getChildren().iterator(); it.hasNext();) {
            final Metadata child = (Metadata)it.next();
            if (caseSensitive) {
                if (name == null ? child.getName() == null : name.equals(child.getName()) ) {
                    children.add(child);
                }
            }
            else {
                if (name == null ? child.getName() == null : name.equalsIgnoreCase(child.getName()) ) {
                    children.add(child);
                }
            }
        }
        return children;
    }

    /**
     * Get an attribute.  Attributes are Strings with associated values that may be anything.  There is no type
     * constraint on the attribute values, however we do check that the value is supported when it is stored.
     *
     * @param name the name of the attribute.
     *
     * @return the attribute value or null if it is not defined.
     */
    @Override
    public Object getAttribute(final String name) {
        checkDeletedOrClosed();
        return getAttributeInternal(name);
    }

    Object getAttributeInternal(final String name) {
        if (state.attributes == null) {
            return null;
        }
        else {
            return state.attributes.get(name);
        }
    }

    @Override
    public Iterator getAttributeNames() {
        checkDeletedOrClosed();
        if (state.attributes == null ) {
            return Empty.ITERATOR;
        }
        return state.attributes.keySet().iterator();
    }

    @Override
    public Iterator getSortedAttributeNames() {
        final Set result = new TreeSet();
        final Iterator attIt = getAttributeNames();
        while(attIt.hasNext()) {
            result.add(attIt.next());
        }
        return result.iterator();
    }

    @Override
    public Map<String, Object> getAttributes() {
        checkDeletedOrClosed();
        if (state.attributes == null) {
            return Collections.emptyMap();
        }
        // A copy is returned, so changes by the caller do not touch the state or its dirty flag.
        return new HashMap(state.attributes);
    }

    /**
     * Set an attribute value.  This will overwrite any previous value.
     *
     * @param name the name of the attribute
     * @param value the value of the attribute.
     *
     * @return true if data was changed
     *
     * @throws RepositoryException if there are any errors or if the value of the attribute is an unsupported type.
     */
    public boolean setAttributeInternal(final String name, final Object value) {
        // A null name is rejected before the length limit of 255. An unsupported value type is
        // rejected before any state is touched.
        if (name == null) throw new RepositoryException(1900116);

        // Check the name and value before modifying anything.
        if (name.length() > 0xFF) throw new RepositoryException(1900104);
        if (MetadataAttributeCoder.determineAttributeType(value) == -1) throw new RepositoryException(2900109, new Object[]{value.getClass().getName()});

        // If the value has not actually changed, do nothing.
        if (!isDirty() && state.attributes != null && state.attributes.containsKey(name)) {
            // This is reached only while the state is not yet dirty. Once it is dirty, every set
            // is stored and returns true, even for an equal value.
            final Object existing = state.attributes.get(name);
            if (AbstractAttributeCoder.valuesEqual(existing, value)) {
                return false;
            }
        }

        // Store the attribute.
        setDirty();
        if (state.attributes == null) {
            state.attributes = new HashMap(7);
        }
        // The name is interned before it is used as the key.
        state.attributes.put( Intern.intern(name), value );
        return true;
    }

    public boolean setAttribute(final String name, final Object value) {
        checkDeletedOrClosed();
        checkReadOnly();
        return setAttributeInternal(name, value);
    }

    @Override
    public boolean isAttributeSet(final String name) {
        checkDeletedOrClosed();
        if (state.attributes == null) {
            return false;
        }
        return state.attributes.containsKey(name);
    }

    /**
     * Clear an attribute value.
     *
     * @param name the name of the attribute to clear.
     *
     * @return true if the attribute existed and was cleared.
     */
    public boolean clearAttributeInternal(final String name) {
        if (state.attributes == null) {
            return false;
        }
        if (!state.attributes.containsKey(name)) {
            return false;
        }
        setDirty();
        if (state.attributes == null) {
            state.attributes = new HashMap(8);
        }
        // This returns false for a key that was present but mapped to null, even though the key is
        // still removed.
        return state.attributes.remove(name) != null;
    }

    public boolean clearAttribute(final String name) {
        checkDeletedOrClosed();
        checkReadOnly();
        return clearAttributeInternal(name);
    }

    public void clearAttributes() {
        checkDeletedOrClosed();
        checkReadOnly();
        // Nothing is marked dirty when there are no attributes to clear.
        if (state.attributes == null || state.attributes.size() == 0) {
            return;
        }
        setDirty();
        state.attributes.clear();
    }

    @Override
    public RepositoryConnection getConnection() {
        checkDeletedOrClosed();
        return this.connection;
    }

    protected void setMutable() {
        setMutable(false);
    }

    /**
     * Copy-on-write. Until this runs, the state may be shared with other wrappers, so it is cloned
     * before any change. The copy is then registered in the connection's resource cache, so later
     * reads of this id see it. The container-and-domain entry is evicted, and the cached path is
     * cleared. Calling it again is a no-op once the state is mutable.
     */
    protected void setMutable(boolean deleting) {
        if (state.mutable) return;
        this.state = (S)state.cloneState(deleting);
        state.mutable = true;

        // Add this to the resource cache.
        connection.resourceCache.write(this);

        // Remove from the container and domain cache.
        final Integer id = new Integer(this.state.id);
        connection.containerAndDomainCache.remove(id);

        // Remove cached path, if any.
        state.cachedPath = null;
        state.cachedPathCid = 0;
    }

    /**
     * Marks the state dirty at most once. The private copy is made first, so the flag is never set
     * on a shared state. The parent is made mutable but not dirty, because renames and deletes
     * edit the child references held in the parent's state.
     */
    public void setDirty() {
        if (state.dirty) return; //already done
        if (!state.mutable) setMutable();
        state.dirty = true;
        // The parent becomes mutable as well.
        final MetadataImpl parentImpl = (MetadataImpl)connection.getResourceInternal(state.pid, -1, false);
        if (parentImpl != null) parentImpl.setMutable();
    }

    public boolean isDirty() {
        checkDeletedOrClosed();
        return state.dirty;
    }

    public boolean isDirtyInternal() {
        return state.dirty;
    }

    /**
     * Check if the connection is closed and also check if this metadata has been deleted.
     * Do not use this routine if it is ok to operate on a deleted metadata.
     *
     * @throws IllegalStateException if connection is closed
     * @throws IllegalStateException if the metadata is deleted
     */
    protected void checkDeletedOrClosed() {
        // Passing false lets inspectingDeleted relax the deleted check for reads only.
        checkDeleted(false);
        if (connection.isClosed()) {
            if (logger.isDebug()) {
                logger.debug("[" + connection.getConnectionId() + "] The repository connection is closed.");
            }
            if (connection.closer != null) {
                logger.log(connection.closer);
            }
            throw new IllegalStateException(
                "The repository connection is closed. id=" + state.id + " cid=" + state.cid + " name=" +
                    state.name + " connection id=" + connection.getConnectionId());
        }
        // On a writable connection, a wrapper still holding shared state picks up the private copy
        // another wrapper of the same id placed in the resource cache. Without this, it would keep
        // reading stale data. Read-only connections and ids missing from the cache keep their
        // current state.
        if (!connection.isReadOnly()) {
            if (!state.mutable) {
                // The data for this metadata may have been updated in the cache.
                final MetadataImpl m = connection.resourceCache.read(state.id);
                if (m == null) {
                    return;
                }
                state = (S)m.state;
            }
        }
    }

    /**
     * With readonlyCheck true, the inspectingDeleted flag is ignored, so a deleted metadata can
     * never be changed even while it is being inspected.
     */
    private void checkDeleted(boolean readonlyCheck) {
        if (state.deleted && (readonlyCheck || !inspectingDeleted) ) {
            throw new IllegalStateException(
                "The metadata has been deleted. id=" + state.id + " cid=" +
                    state.cid + " name=" + state.name);
        }
    }

    protected void checkReadOnly() {
        if (connection.isReadOnly()) {
            throw new IllegalStateException(
                "The repository connection is read only. id=" + state.id +
                    " cid=" + state.cid + " name=" + state.name);
        }
        // The read-only check runs first, so a read-only connection reports that error even for
        // deleted metadata.
        checkDeleted(true);
    }

    /**
     * Return the children of this metadata in the same way as {@link #getChildren} but as a simple array for
     * convenience.
     *
     * @return the children of this metadata as an array
     */
    public Metadata[] getChildrenAsArray() {
        final List children = getChildren();
        return (Metadata[])children.toArray(new Metadata[children.size()]);
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("name=\"").append(state.name).append("\"");
        sb.append(" ").append("type=\"").append(state.type).append("\"");
        sb.append(" ").append("subtype=\"").append(state.subtype).append("\"");
        sb.append(" ").append("id=\"").append(state.id).append("\"");
        sb.append(" ").append("cid=\"").append(state.cid).append("\"");
        return sb.toString();
    }

    // -----------------------------------------------------------------------------------------------------
    // Object creation
    // -----------------------------------------------------------------------------------------------------

    /**
     * Create a new Metadata of the given type from an existing state.
     *
     * @param repoConn the connection the metadata belongs to
     * @param state the state of the metadata
     *
     * @return the metadata
     */
    public static MetadataImpl createMetadata(final RepositoryConnectionImpl repoConn, final ResourceState state) {

        // Check the cid.
        if (state.cid > repoConn.connCid) {
            // A state newer than the connection's cid is only logged. The resource is still
            // created.
            logger.log("Cid of state " + state.cid + " is not" + " valid for connection at cid " + repoConn.connCid);
        }

        // Create the resource.
        switch (state.type) {
            case 1:  // container
            case 8:  // data source
                return new ContainerImpl(repoConn, state);
            case 2:  // table
                return new TableImpl(repoConn, state);
            case 3:  // procedure
                return new ProcedureImpl(repoConn, state);
            case 4:  // tree
                return new TreeImpl(repoConn, state);
            case 5:  // column
                // Columns, indexes, foreign keys and parameters are never created through this
                // factory.
                throw new IllegalStateException();
            case 6:  // index; intentional fall through
            case 17: // foreign key
                throw new IllegalStateException();
            case 7:  // parameter
                throw new IllegalStateException();
            case 9:  // link
                return new LinkImpl(repoConn, state);
            case 10: // definition set
                // Definition sets need a DefinitionSetState, or the cast fails.
                return new DefinitionSetImpl(repoConn, (DefinitionSetState)state);
            case 11: // definition
                return new DefinitionImpl(repoConn, state);
            case 12: // trigger
                return new TriggerImpl(repoConn, state);
            case 14: // domain
                return new DomainImpl(repoConn, state);
            case 18: // relationship
                return new RelationshipImpl(repoConn, state);
            case 19: // model
                return new ModelImpl(repoConn, state);
            case 20: // policy
                return new PolicyImpl(repoConn, state);
            default:
                // Types not listed fall back to this base class.
                return new MetadataImpl(repoConn, state);
        }
    }

    /**
     * The default implementation returns null.
     *
     * @param id a metadata to load from the repository
     */
    public MetadataImpl getMetadataInternal(final int id) {
        return null;
    }

    /**
     * Prepare this resource for commit.  Prior to committing the connection, all the resources that have been
     * changed should get this method called on them.
     */
    void prepareForCommit() {
        // The default implementation does nothing.
    }

    /**
     * Determine whether this node has any ancestor with one of the specified types and subtypes.
     * If any matching IDs and names are found they are set into the specified arrays.
     * @param types  the expected types
     * @param subTypes the expected subTypes
     * @param ids  the ids to set the IDs of any found ancestors into
     * @param names  the names to set the names of any found ancestors into
     */
    public void getAncestorIdsAndNames(final int[] types, final int[] subTypes, int[] ids, String[] names) {
        // We've reached the top.
        if (state.id == 1) return;
        // Special value of 32100 matches any subtype.
        for (int i=0; i<ids.length; i++) {
            // The node itself is tested too, and a node fills at most the first matching slot. The
            // walk goes upward, so a farther ancestor overwrites a nearer one in the same slot.
            // ids.length bounds the loop, so types and subTypes must be at least as long.
            if (state.type == types[i] && (subTypes[i]==32100 || subTypes[i] == state.subtype ) ) {
                ids[i] = state.id;
                names[i] = state.name;
                break;
            }
        }
        // The recursion stops at id 1 or at a missing parent.
        final MetadataImpl parent = (MetadataImpl)connection.getResourceInternal(state.pid, -1, false);
        if (parent == null) return;
        parent.getAncestorIdsAndNames(types, subTypes, ids, names);
    }

    /**
     * This runs only when the parent is not committed (cid not 0). Links under the services path
     * that depend on the parent are marked dirty.
     */
    public void testSystemTableImpact() {
        final Metadata parent = getParent();
        if (parent!=null && parent.getCid() != 0 ) {
            final Collection deps = getConnection().getDependents(parent);
            for(final Iterator it=deps.iterator();it.hasNext();) {
                final Dependent dep = (Dependent)it.next();
                final Metadata depMeta = getConnection().getResource(dep.getId());
                if (depMeta!=null && depMeta.getType() == 9) { // link
                    final Path path = depMeta.getPath();
                    if (path != null && path.startsWith(ApiConstants.PATH_SERVICES)) {
                        // A link under the services path depends on the parent; mark it dirty.
                        depMeta.setDirty();
                    }
                }
            }
        }
    }

    /**
     * 32000 matches every type. 32001 matches containers and data sources. 32002 matches
     * everything except the six types listed. Any other search type must equal the type exactly.
     */
    protected final static boolean matchType(final short searchType, final short type ) {
        if ( searchType == 32000 ) {
            // any type
            return true;
        }
        else if ( searchType == 32001 && ( type == 1 || type == 8 ) ) {
            // any container: container or data source
            return true;
        }
        else if ( searchType == 32002 ) {
            // Any resource, excluding column, index, parameter, definition, domain and foreign key
            switch(type) {
                case 5:
                case 6:
                case 7:
                case 11:
                case 14:
                case 17:
                    return false;
                default:
                    return true;
            }
        }
        // Incoming types below here are non-generic.
        else if ( searchType == type ) {
            return true;
        }
        return false;
    }

    /**
     * 32100 matches every subtype, and 32101 matches the five listed subtypes. Anything else must
     * match exactly.
     */
    protected final static boolean matchSubType(final short searchType, final short subType ) {
        if ( searchType == 32100 ) {
            // any sub type
            return true;
        }
        else if ( searchType == 32101 &&
                (subType==-126 || subType==-116 ||
                subType==-127 || subType==-117 ||
                subType==-118 )
                ) {
            return true;
        }
        // Incoming types below here are non-generic.
        else if ( searchType == subType ) {
            return true;
        }
        return false;
    }

    //Grants the owner the default privileges for this metadata's type
    public void setDefaultOwnerPrivileges() {
        AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
        // No privileges are granted when the owner id is -1973.
        if(state.uid == -1973) {
            return;
        }
        else {
            // Each group of types receives the privilege value passed here as is.
            switch(state.type) {
            case 1:  // container
            case 8:  // data source
            case 9:  // link
            case 10: // definition set
            case 12: // trigger
            case 14: // domain
            case 18: // relationship
            case 19: // model
            case 20: // policy
                azm.setExplicitPrivilege(connection, state.id, state.uid, 3);
                break;
            case 2:  // table
            case 4:  // tree
                azm.setExplicitPrivilege(connection, state.id, state.uid, 123);
                break;
            case 3:  // procedure
                azm.setExplicitPrivilege(connection, state.id, state.uid, 7);
                break;
            // column, index, parameter, definition and foreign key get no owner privileges here.
            case 5:
            case 6:
            case 7:
            case 11:
            case 17:
                return;
            // Types 15 and 16, and any type not listed, are rejected.
            default:
                throw new IllegalStateException("Unsupported metadata type: " + state.type);
            }
        }
    }

    /**
     * Type 13 and unknown values throw.
     */
    public static String getMetadataTypeName(final short type ) {
        switch ( type ) {
            case 1: return "CONTAINER";
            case 2: return "TABLE";
            case 3: return "PROCEDURE";
            case 4: return "TREE";
            case 5: return "COLUMN";
            case 6: return "INDEX";
            case 7: return "PARAMETER";
            case 8: return "DATA_SOURCE";
            case 9: return "LINK";
            case 10: return "DEFINITION_SET";
            case 11: return "DEFINITION";
            case 12: return "TRIGGER";
            case 14: return "DOMAIN";
            case 15: return "USER";
            case 16: return "GROUP";
            case 17: return "FOREIGN_KEY";
            case 18: return "RELATIONSHIP";
            case 19: return "MODEL";
            case 20: return "POLICY";
            default: throw new IllegalStateException("Unknown metadata type: " + type );
        }
    }

    @Override
    public long getChangeToken() {
        checkDeletedOrClosed();
        // Returns 0 when no token is stored.
        if (state.changeToken != null) {
            return (state.changeToken).getValue();
        }
        return 0;
    }

    @Override
    public void setChangeToken(long changeToken) {
        // The read-only check comes before the closed check here.
        checkReadOnly();
        checkDeletedOrClosed();
        setDirty();
        state.changeToken = new ChangeToken(changeToken);
    }

    @Override
    public boolean isChangeTokenNewer(long changeToken) {
        checkDeletedOrClosed();
        // Returns false when no token is stored.
        final ChangeToken token = new ChangeToken(changeToken);
        if (state.changeToken != null) {
            return (state.changeToken).compare(token) > 0;
        }
        return false;
    }

    /**
     * Set whether we are inspecting deleted resources.
     */
    public void setInspectingDeleted(boolean inspecting) {
        inspectingDeleted = inspecting;
    }


}
