/*
 * Holds the state TableImpl works on. Besides the inherited fields, it caches the decoded index
 * and foreign key data types and a set of deleted children. The copy constructor makes either a
 * deep copy, which clones the cached types, or a shallow copy, which rebuilds the data type and
 * clears its nested types. reset() writes the cached types back into the attributes in encoded
 * form. getIndexSensitiveDataType() derives an adjusted copy of the table's data type for
 * single-column unique or primary indexes.
 */
package com.telrator.server.repository.internal;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.coder.BinaryDataTypeCoder;
import com.telrator.data.internal.MemorySizeInfo;
import com.telrator.data.internal.RecordDataTypeImpl;
import com.telrator.server.repository.RepositoryException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Represents the state of a Table.
 */
public class TableState extends ResourceState
{
    /**
     * Decoded index data; it stays null until it is set or decoded from the indexData attribute by
     * TableImpl.
     */
    RecordDataType indexType;
    /**
     * Decoded foreign key data; it stays null until it is set or decoded from the foreignKeyData
     * attribute by TableImpl.
     */
    RecordDataType foreignKeyType;
    /**
     * Raw set that this class only copies and counts in sizeof().
     */
    Set deletedChildren;

    public TableState()
    {
    }

    public TableState(TableState state, boolean shallow)
    {
        super(state, shallow);
        // A deep copy clones the cached index and foreign key types, while a shallow copy leaves
        // both null.
        if (!shallow)
        {
            if (state.indexType != null)
            {
                indexType = DataTypeFactory.cloneDataType(state.indexType);
            }
            if (state.foreignKeyType != null)
            {
                foreignKeyType = DataTypeFactory.cloneDataType(state.foreignKeyType);
            }
        }
        // For a shallow copy that has a data type, the type is recreated from the source's name
        // and type, and then nested types are cleared: the schema data type for base type 269, and
        // the element data types for base types 4097 to 4099.
        if(state.hasDataType() && shallow) {
            setDataType(DataTypeFactory.createDataType(state.getDataType().getName(), state.getDataType()));
            switch(getDataType().getBaseType()) {
                case 269: {
                    XmlDataType x = (XmlDataType)getDataType();
                    x.setSchemaDataType(null);
                    break;
                }
                case 4097:
                case 4098:
                case 4099: {
                    RecordDataType rdt = (RecordDataType)getDataType();
                        // the shallow copy drops the data types of the record elements
                        for( RecordElement e : rdt.getElements()) {
                            e.setDataType(null);
                    }
                    break;
                }
            }
        }
        // deletedChildren is copied into a new set for both shallow and deep copies, so later
        // additions or removals in either set do not reach the other.
        if (state.deletedChildren != null)
        {
            deletedChildren = new HashSet(state.deletedChildren);
        }
    }

    @Override
    public int sizeof(IdentityHashMap isVisited)
    {
        // A zero from the superclass marks an object already visited, and that zero is passed on
        // unchanged.
        int size = super.sizeof(isVisited);
        if (size == 0)
        {
            return 0; // recursion.
        }
        // The three references stand for the indexType, foreignKeyType and deletedChildren fields.
        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize") * 3;
        if (indexType != null)
        {
            size += estimateAttrSize(indexType, isVisited);
        }
        if (foreignKeyType != null)
        {
            size += estimateAttrSize(foreignKeyType, isVisited);
        }
        if (deletedChildren != null)
        {
            size += estimateAttrSize(deletedChildren, isVisited);
        }
        return size;
    }

    @Override
    public ResourceState cloneState(boolean shallow)
    {
        return new TableState(this, shallow);
    }

    @Override
    public void reset()
    {
        // Re-encodes each cached decoded type into its attribute. A type that was never decoded or
        // set leaves its attribute as it is, and attributes must be non-null whenever a cached
        // type is present.
        if (indexType != null)
        {
            try
            {
                attributes.put(TableImpl.ATTR_INDEX_DATA,
                               BinaryDataTypeCoder.encode(indexType));
            }
            catch (IOException e)
            {
                throw new RepositoryException(e);
            }
        }
        if (foreignKeyType != null)
        {
            try
            {
                attributes.put(TableImpl.ATTR_FOREIGN_KEY_DATA,
                               BinaryDataTypeCoder.encode(foreignKeyType));
            }
            catch (IOException e)
            {
                throw new RepositoryException(e);
            }
        }
    }

    /**
     * Gets the index-sensitive data type.  This is an adjusted copy of the basic data
     * type: every column that alone makes up a unique or primary-key index gets its
     * nullability set to 2. The stored data type is left unchanged.
     * <p>
     * An index is a primary key if its indexType == 5.
     *
     * @return the adjusted DataType, or the basic data type if nothing applies
     */
    public DataType getIndexSensitiveDataType()
    {
        // Only the cached indexType field is read here. When the index data exists only as encoded
        // bytes in the attributes, the basic data type is returned.
        DataType dataType = super.getDataType();
        if (dataType != null
            && dataType instanceof RecordDataType
            && indexType != null)
        {
            RecordDataType rdt = (RecordDataType) dataType;
            RecordDataType result = rdt;
            boolean isCloned = false;
            for (RecordElement recordElement : (indexType.getElements()))
            {
                RecordDataType indexRdt = (RecordDataType) recordElement.getDataType();
                if (null != indexRdt)
                {
                    // Only single-column indexes count, and the column must exist by that name in
                    // the table type. With columns (id, name), a unique index on id changes id,
                    // while a unique index on (id, name) changes nothing.
                    if (1 == indexRdt.getNumElements())
                    {
                        boolean isUnique = IndexImpl.getIsUniqueFromRecordElement(recordElement);
                        boolean isPrimary = IndexImpl.getIsPrimaryFromRecordElement(recordElement);
                        if ((isUnique || isPrimary) &&
                            (null != result.getElement(indexRdt.getElementName(0))))
                        {
                            // The copy is made once, at the first qualifying index, and every
                            // later change goes to that copy. If no index qualifies, the original
                            // data type object itself is returned.
                            if (!isCloned)
                            {
                                result = new RecordDataTypeImpl(rdt.getName(), rdt, rdt.getId(), true, true, true, new HashMap());
                                if (result == null)
                                    return null;
                                isCloned = true;
                            }
                            result.getElement(indexRdt.getElementName(0)).setNullable((byte) 2);
                        }
                    }
                }
            }
            return result;
        }
        else
        {
            return dataType;
        }
    }
}
