/*
 * Serves as the base for metadata that wraps one element of a parent resource's record data type.
 * Names, ids, annotations, subtypes and data types live on the element, while the user id,
 * datasource, cid and attributes come from the parent; attributes are stored on the parent under a
 * prefix that each subclass supplies. Public accessors call checkDeletedOrClosed first, and on a
 * writable connection it may swap in the element of a dirty copy so that edits land on the copy
 * the parent will save. The first change calls setDirty, which dirties the parent and registers
 * this object in the connection's resource cache.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.Empty;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.internal.MemorySizeInfo;
import com.telrator.data.internal.RecordElementImpl;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An abstract class used by metadata which are record elements (such as ParameterImpl).
 */
@SuppressWarnings("unchecked")
public abstract class RecordElementMetadataImpl extends MetadataImpl
{
    private static final Logger logger = Logger.getLogger(RecordElementMetadataImpl.class);

	/** The parent resource. */
	ResourceImpl parent;

	/** The RecordElement. */
	RecordElementImpl element;

	/** True for an element not yet stored; its cid reads as 0. */
	boolean isNew;
	/**
	 * Once true, checkDeletedOrClosed stops looking for a dirty copy of the element, and setDirty
	 * does nothing more.
	 */
	boolean isDirty;

    @Override
    public int sizeof(IdentityHashMap isVisited) {
        int size = super.sizeof(isVisited);
        if (size == 0)
            return 0;
        // Adds one reference each for the parent, the element and one more field, plus two
        // booleans. Parent and element sizes are added through the shared isVisited map.
        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
        if (parent != null) size += parent.sizeof(isVisited);
        size += MemorySizeInfo.getMemorySize("Size.boolean") * 2;
        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
        if (element != null) size += element.sizeof(isVisited);
        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
        return size;
    }

	/**
	 * Constructor.
	 */
	public RecordElementMetadataImpl(RepositoryConnectionImpl conn, ResourceImpl parent, RecordElementImpl element, boolean isNew)
	{
		// The base class gets no state of its own, because everything this object exposes is read
		// from the element or the parent.
		super(conn, null);
		this.parent = parent;
		this.element = element;
		this.isNew = isNew;
	}

	/**
	 * @see Metadata#getAnnotation()
	 */
	@Override
    public String getAnnotation()
	{
		checkDeletedOrClosed();
		return element.getAnnotation();
	}

	/**
	 * @see Metadata#setAnnotation(String)
	 */
	@Override
    public void setAnnotation(String annotation)
	{
		checkDeletedOrClosed();
		checkReadOnly();
		// annotation too long
		if (annotation!=null && annotation.length() > 65535) {
			throw new RepositoryException(1900103);
		}
		// Null and equal values return without marking anything dirty.
		if (annotation == null ? element.getAnnotation() == null : annotation.equals(element.getAnnotation())) return;
		setDirty();
		element.setAnnotation(annotation);
	}

	/**
	 * @see Metadata#getIdInternal()
	 */
	@Override
    public int getIdInternal()
	{
		return element.getId();
	}

	/**
	 * @see Metadata#setId(int)
	 */
	@Override
    public void setId(int id)
	{
		checkDeletedOrClosed();
		checkReadOnly();

		if (id == element.getId()) {
			// no change
			return;
		}

		setDirty();
		element.setId(id);
	}

	/**
	 * @see Metadata#getNameInternal()
	 */
	@Override
    public String getNameInternal()
	{
		return element.getName();
	}

	/**
	 * @see Metadata#setName(String)
	 */
	@Override
    public void setName(String name)
	{
		checkDeletedOrClosed();
		checkReadOnly();
		// Unlike setAnnotation, the no-change test comes first here, so an unchanged name never
		// reaches the length check.
		if (name == null ? element.getName() == null : name.equals(element.getName())) return;
		// name too long
		if (name!=null && name.length() > 255) {
			throw new RepositoryException(1900101);
		}

		setDirty();
		element.setName(name);
	}

	/**
	 * @see Metadata#getPath()
	 */
	@Override
    public Path getPath() {
		checkDeletedOrClosed();
		Path parentPath = parent.getPath();
		String name = getName();
		// Gives null when either the parent path or this element's name is null.
		return (parentPath!=null && name != null) ? new Path(parentPath, name) : null;
	}

	/**
	 * @see Metadata#getUserId()
	 */
	@Override
    public int getUserId()
	{
		checkDeletedOrClosed();
		return parent.getUserId();
	}

	/**
	 * @see Metadata#setUserId(int)
	 */
	@Override
    public void setUserId(int userId)
	{
		checkDeletedOrClosed();
		checkReadOnly();
		// ignore
	}

	/**
	 * @see Metadata#getParentIdInternal()
	 */
	@Override
    public int getParentIdInternal()
	{
		return parent.getIdInternal();
	}

	/**
	 * @see Metadata#setParentId(int)
	 */
	@Override
    public void setParentId(int parentId)
	{
		checkDeletedOrClosed();
		checkReadOnly();
		// ignore
	}

	/**
	 * @see Metadata#getCidInternal()
	 */
	@Override
    public int getCidInternal()
	{
		// An element that is not new always reports its parent's cid, since it is versioned with
		// the parent.
		return (isNew) ? 0 : parent.getCid();
	}

	/**
	 * @see Metadata#setCid(int)
	 */
	@Override
    public void setCid(int cid)
	{
		checkDeletedOrClosed();
		checkReadOnly();
		// ignore
	}

	/**
	 * @see Metadata#getDatasourceId()
	 */
	@Override
    public int getDatasourceId()
	{
		checkDeletedOrClosed();
		return parent.getDatasourceId();
	}

	/**
	 * @see Metadata#isReadOnly()
	 */
	@Override
    public boolean isReadOnly()
	{
		checkDeletedOrClosed();
		return connection.isReadOnly();
	}

	/**
	 * @see Metadata#getSubType()
	 */
	@Override
    public short getSubType()
	{
		checkDeletedOrClosed();
		return (short) element.getCategory();
	}

	/**
	 * @see Metadata#setSubType(short)
	 */
	@Override
    public void setSubType(short subtype)
	{
		checkDeletedOrClosed();
		checkReadOnly();

		if (subtype == element.getCategory()) return;

		setDirty();
		element.setCategory(subtype);
	}

	/**
	 * @see Metadata#getParent()
	 */
	@Override
    public Resource getParent()
	{
		checkDeletedOrClosed();
		return parent;
	}

	/**
	 * @see Metadata#getDataType()
	 */
	@Override
    public DataType getDataType()
	{
		checkDeletedOrClosed();
		return element.getDataType();
	}

	/**
	 * @see Metadata#setDataType(DataType)
	 */
	@Override
    public void setDataType(DataType datatype)
	{
		checkDeletedOrClosed();
		checkReadOnly();
		// Returns early when both types are null, or when a different instance is exactly equal.
		// Passing the very instance the element already holds does not return early, so it still
		// marks the element dirty and sets it again.
		if (datatype == null ? element.getDataType() == null : datatype!=element.getDataType() ? DataTypeComparator.exactlyEquals(datatype,element.getDataType()) : false ) return;

		setDirty();
		element.setDataType(datatype);
	}

	/**
	 * @see Metadata#getChild(String, short)
	 */
	@Override
    public Metadata getChild(String name, short type)
	{
		checkDeletedOrClosed();
		return null;
	}

	/**
	 * @see MetadataImpl#getChild(String, short, boolean)
	 */
	@Override
    public Metadata getChild(String name, short type, boolean caseSensitive) {
		return null;
	}

	/**
	 * @see Metadata#getChildren()
	 */
	@Override
    public List getChildren()
	{
		checkDeletedOrClosed();
		return Collections.EMPTY_LIST;
	}

	/**
	 * @see Metadata#getChildren(short)
	 */
	@Override
    public List getChildren(short type)
	{
		checkDeletedOrClosed();
		return Collections.EMPTY_LIST;
	}

	/**
	 * @see Metadata#getChildren(short, short)
	 */
	@Override
    public List getChildren(short type, short subtype)
	{
		checkDeletedOrClosed();
		return Collections.EMPTY_LIST;
	}

	/**
	 * @see Metadata#getChildren(String)
	 */
	@Override
    public List getChildren(String name)
	{
		checkDeletedOrClosed();
		return Collections.EMPTY_LIST;
	}

	/**
	 * @see Metadata#getAttributeInternal(String)
	 */
	@Override
    public Object getAttributeInternal(String name)
	{
		// With a prefix P, an attribute named n is read from the parent under the key P + n.
		return parent.getAttributeInternal(getAttributePrefix() + name);
	}

	/**
	 * @see Metadata#getAttributes()
	 */
	@Override
    public Map<String, Object> getAttributes()
	{
		checkDeletedOrClosed();
		Map<String, Object> attributes = new HashMap<String,Object>();
		Iterator it = getAttributeNames();
		while (it.hasNext()) {
			String name = (String) it.next();
			attributes.put(name, getAttribute(name));
		}
		return attributes;
	}

	/**
	 * @see Metadata#getAttributeNames()
	 */
	@Override
    public Iterator getAttributeNames()
	{
		checkDeletedOrClosed();
		String prefix = getAttributePrefix();
		List attrNames = null;
		// Scans every parent attribute name, keeps those starting with the prefix and strips the
		// prefix off; no match gives the shared empty iterator.
		Iterator it = parent.getAttributeNamesInternal();
		while (it.hasNext()) {
			String name = (String) it.next();
			if (name.startsWith(prefix)) {
				if (attrNames == null) attrNames = new ArrayList();
				attrNames.add(name.substring(prefix.length()));
			}
		}
		if (attrNames == null) return Empty.ITERATOR;
		return attrNames.iterator();
	}

	/**
	 * @see Metadata#setAttribute(String, Object)
	 */
	@Override
    public boolean setAttribute(String name, Object value)
	{
		// attribute key is missing
		if(name == null)throw new RepositoryException(1900116);
		return parent.setAttribute(getAttributePrefix() + name, value);
	}

	/**
	 * @see Metadata#clearAttribute(String)
	 */
	@Override
    public boolean clearAttribute(String name)
	{
		return parent.clearAttribute(getAttributePrefix() + name);
	}

	/**
	 * @see Metadata#clearAttributes()
	 */
	@Override
    public void clearAttributes()
	{
		checkDeletedOrClosed();

		// A parent without an attribute map has nothing to clear.
		if(parent.state.attributes == null)
		{
			return;
		}

		String prefix = getAttributePrefix();
		// Removes keys straight from the parent state's map through the iterator, not through
		// parent.clearAttribute.
		Iterator it = parent.state.attributes.keySet().iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			if (name.startsWith(prefix)) it.remove();
		}
	}

    /**
     * Fixes the attributes on RecordElements that come after this one when deleting,
     * shifting each element's attributes down by one position.
     *
     * @param elemType the type of RecordElementMetadataImpl
     * @param internalPos the position of the deleted element
     */
    protected void fixAttributesUponDelete(short elemType, short internalPos)
    {
        List child = parent.getChildren(elemType);
        if(child.size() == 0)
            return;

        RecordElementMetadataImpl endElement = (RecordElementMetadataImpl)child.get(child.size()-1);
        Map last = endElement.getAttributes();
        // Walks from the second-to-last child down to the deleted position, giving each child the
        // attributes its successor had before this loop; current is read before clearing so the
        // next step still sees the old values. With children A, B, C, D and position 1, C gets D's
        // attributes, B gets C's, and D is then cleared.
        for(int ndx = child.size()-2; ndx >= internalPos; --ndx)
        {
            RecordElementMetadataImpl remd = (RecordElementMetadataImpl)child.get(ndx);
            Map current = remd.getAttributes();
            remd.clearAttributes();
            for(Iterator itr = last.keySet().iterator(); itr.hasNext();)
            {
                String key = (String)itr.next();
                remd.setAttribute(key, last.get(key));
            }
            last = current;
        }
        endElement.clearAttributes();
    }

	/**
	 * Returns the prefix under which this element's attributes are kept on the parent.
	 */
	public abstract String getAttributePrefix();

	/**
	 * @see Metadata#getConnection()
	 */
	@Override
    public RepositoryConnection getConnection()
	{
		checkDeletedOrClosed();
		return connection;
	}

	/**
	 * Marks the parent dirty, then registers this element in the resource cache.
	 */
	@Override
    public void setDirty()
	{
		checkDeletedOrClosed();
		checkReadOnly();
		if (!isDirty) {
			// The parent is dirtied first so that the check below sees the parent's new cid before
			// this object is written to the resource cache.
			parent.setDirty();
			checkDeletedOrClosed();// getting the new cid...
			connection.resourceCache.write(this);
			testSystemTableImpact();
			isDirty = true;
		}
	}

	@Override
    public boolean isDirty()
	{
		checkDeletedOrClosed();
		return isDirty;
	}

	/**
	 * @see MetadataImpl#checkDeletedOrClosed()
	 */
	@Override
    protected void checkDeletedOrClosed()
	{
		// The parent's own deleted-or-closed check runs first, so a deleted parent fails before
		// this element's checks.
		parent.checkDeletedOrClosed();
		if (isDeleted()) {
			throw new IllegalStateException("The metadata has been deleted. id="+element.getId()+" cid="+parent.state.cid+" name="+element.getName());
		}
		if (connection.isClosed()) {
            if(logger.isDebug()) {
                logger.debug("[" + connection.getConnectionId() + "] The repository connection is closed.");
            }
			throw new IllegalStateException("The repository connection is closed. id="+element.getId()+" cid="+parent.state.cid+" name="+element.getName());
		}
		// This only runs on a writable connection and only until the element is dirty. A dirty
		// copy already in the resource cache wins; failing that, a dirty parent's record type is
		// searched for the element with the same id, and isDirty is set even if none is found.
		if (!connection.isReadOnly() && !isDirty) {
			// use the element of a dirty copy already in the resource cache
			RecordElementMetadataImpl m = (RecordElementMetadataImpl)connection.resourceCache.read(element.getId());
			if (m != null) {
				element = m.element;
				isDirty = true;
			}
			// does the parent know that we're dirty?
			else if (parent.isDirty()) {
				// the parent holds a new set of elements; pick up the one with this id
				RecordElement[] elements = getParentType().getElements();
				for (int i=0; i<elements.length; i++) {
					if (elements[i].getId() == element.getId()) {
						element = (RecordElementImpl) elements[i];
						break;
					}
				}
				isDirty = true;
			}
		}
	}

	/**
	 * @see MetadataImpl#checkReadOnly()
	 */
	@Override
    protected void checkReadOnly()
	{
		if (connection.isReadOnly()) {
			throw new IllegalStateException("The repository connection is read only. Metadata id="+element.getId()+" cid="+parent.getCid()+" name="+element.getName());
		}
	}

    public void addDependency(Dependency dep)
	{
		// not supported
		throw new UnsupportedOperationException();
	}

    public void removeDependency(Dependency dep)
	{
		// not supported
		throw new UnsupportedOperationException();
	}

    public void removeDependencies()
	{
		// not supported
		throw new UnsupportedOperationException();
	}

    public List getDependencies()
	{
		// not supported
		return Collections.EMPTY_LIST;
	}

    /**
     * Record elements report no impact level and no impact message.
     */
    public int getImpactLevel() {
		return 0;
	}

    public void setImpactLevel(int level) {
		throw new UnsupportedOperationException();
	}

    public String getImpactMessage() {
		return null;
	}

    public void setImpactMessage(String msg) {}

	@Override
    public Metadata[] getChildrenAsArray() {
		return new Metadata[0];
	}

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("name=\"").append(getName()).append("\"");
        sb.append(" ").append("type=\"").append(getType()).append("\"");
        sb.append(" ").append("subtype=\"").append(getSubType()).append("\"");
        sb.append(" ").append("id=\"").append(getId()).append("\"");
        sb.append(" ").append("cid=\"").append(getCid()).append("\"");
        return sb.toString();
    }

    @Override
    public short getPosition()
    {
        checkDeletedOrClosed();
        return getPositionInternal();
    }

	/**
	 * Returns the index of this element in the parent type, or -1.
	 */
    public short getPositionInternal()
	{
		RecordDataType parentType = getParentType();
		int numElements = parentType.getNumElements();
		for (short i=0; i<numElements; i++) {
			// Compares element references, not ids, so -1 comes back when the parent type no
			// longer holds this exact element instance.
			if (parentType.getElement(i) == element) return i;
		}
		return -1;
	}

	/**
	 * Returns the record type that holds this element.
	 */
	public abstract RecordDataType getParentType();

	/**
	 * @see Metadata#isDeleted()
	 */
	@Override
    public abstract boolean isDeleted();
}
