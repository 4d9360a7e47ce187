/*
 * A base for record types whose shape subclasses supply through abstract getters such as the
 * element count, names, types, ids and nullability. Most setters and the add and delete methods
 * throw IllegalStateException or UnsupportedOperationException, while a few, such as
 * setFixedValue, setSubType, setAnonymous and setKey, do nothing. Elements are
 * RecordElementConverter views, created on the first getElements call and cached; each one reads
 * back through this type by its index. Name lookup, path lookup and child path listing all run
 * over these cached views. Each instance takes a new id from DataTypeFactory and is equal only to
 * itself.
 */
package com.telrator.server.customproc.cvt;

import com.telrator.common.repository.Path;
import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.DataTypeKey;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.TableData;
import com.telrator.data.Value;
import com.telrator.data.internal.MemorySizeInfo;
import com.telrator.data.internal.TableValue;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Abstract base class for read-only RecordDataType implementations.
 */
public abstract class RecordDataTypeConverter implements RecordDataType {

    /**
     * Drawn once per instance when it is created; equals does not consult it.
     */
    private int id = DataTypeFactory.getNewId();
    /**
     * Element view cache. It is sized from getNumElements on first use, so later changes in a
     * subclass's count are not reflected.
     */
    private RecordElement[] elements;

    @Override
    @SuppressWarnings("rawtypes")
    public int sizeof(IdentityHashMap isVisited) {
        // isVisited records objects already counted, so shared or cyclic graphs are counted once.
        // put returns a non-null previous mapping for an object already seen, which then adds 0. A
        // null map skips this tracking.
        if (isVisited != null) {
            if (isVisited.put(this, 1) != null) {
                return 0;
            }
        }
        // Object header plus the int id.
        int size = MemorySizeInfo.getMemorySize("Size.ObjectSize") + MemorySizeInfo.getMemorySize("Size.int");

        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize"); // elements

        // If the views are not yet built, only the reference slot is counted. Otherwise the array
        // header, one slot per element and each element's own size are added.
        if (elements != null) {
            size += MemorySizeInfo.getMemorySize("Size.ObjectSize");
            // With a map given, each element's sizeof finds this type already marked, so its back
            // reference to this type adds nothing more.
            for (RecordElement re : elements) {
                size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize") + re.sizeof(isVisited);
            }
        }

        // Rounds the total up to a multiple of 8.
        return MemorySizeInfo.align8(size);
    }

    @Override
    public abstract boolean isCaseSensitive();
    
    public void setCaseSensitive(boolean caseSensitive) {
        throw new IllegalStateException();
    }

    @Override
    public abstract int getNumElements();
    
    public void setNumElements(int num) {
        throw new IllegalStateException();
    }

    @Override
    public abstract String getElementName(int num);

    @Override
    public void setElementName(int num, String name) {
        throw new IllegalStateException();
    }

    public abstract String getElementQualifiedName(int num);

    @Override
    public abstract DataType getElementType(int num);
    
    @Override
    public void setElementType(int num, DataType type) {
        throw new IllegalStateException();
    }

    public abstract int getElementDirection(int num);
    
    public void setElementDirection(int num, int direction) {
        throw new IllegalStateException();
    }

    @Override
    public abstract int getElementId(int num);
    
    @Override
    public void setElementId(int num, int id) {
        throw new IllegalStateException();
    }

    @Override
    public abstract byte isElementNullable(int num);
    
    @Override
    public void setElementNullable(int num, byte nullable) {
        throw new IllegalStateException();
    }

    /**
     * Every element reports category 0, no fixed or default value, and exactly one occurrence.
     */
    @Override
    public int getElementCategory(int num) {
        return 0;
    }

    @Override
    public void setElementCategory(int num, int category) {
        throw new IllegalStateException();
    }

    @Override
    public Value getFixedValue(int num) {
        return null;
    }

    @Override
    public void setFixedValue(int num, Value value) {
        throw new IllegalStateException();
    }

    @Override
    public Value getDefaultValue(int num) {
        return null;
    }

    @Override
    public void setDefaultValue(int num, Value value) {
        throw new IllegalStateException();
    }

    @Override
    public int getMaxOccurs(int num) {
        return 1;
    }

    @Override
    public void setMaxOccurs(int num, int maxOccurs) {
        throw new IllegalStateException();
    }

    @Override
    public int getMinOccurs(int num) {
        return 1;
    }

    @Override
    public void setMinOccurs(int num, int minOccurs) {
        throw new IllegalStateException();
    }

    @Override
    public RecordElement getElement(int num) {
        // An index outside 0 to the element count minus 1 throws ArrayIndexOutOfBoundsException.
        RecordElement[] elements = getElements();
        return elements[num];
    }

    public RecordElement[] getElements() {
        // The views are built once. Each one holds only this type and its index, and reads its
        // data from this type on demand.
        if (elements == null) {
            elements = new RecordElement[getNumElements()];
            for (int i = 0; i < elements.length; i++) {
                elements[i] = new RecordElementConverter(this, i);
            }
        }
        return elements;
    }

    public void setElement(int num, RecordElement element) {
        throw new IllegalStateException();
    }

    public int[] getPrimaryKey() {
        return null;
    }

    public void setPrimaryKey(int[] primaryKey) {
        throw new IllegalStateException();
    }

    @Override
    public Value createValue() {
        // The new value has no table data attached; createDefaultValue attaches a new TableData
        // built on this type.
        return new TableValue(this, null);
    }
    
    public Value createDefaultValue() {
        return new TableValue(this, new TableData(this));
    }

    @Override
    public Value[] createValueArray() {
        // Gives one fresh value per element, created from that element's own type.
        RecordElement[] elements = getElements();
        Value[] values = new Value[elements.length];
        for (int i = 0; i < elements.length; i++) {
            values[i] = elements[i].getDataType().createValue();
        }
        return values;
    }
            
    public void addElement(RecordElement element) {
        throw new IllegalStateException();
    }
    
    public RecordElement addElement(String name, DataType type, int id) {
        throw new IllegalStateException();
    }

    public RecordElement addElement(String name, DataType type, byte nullable) {
        throw new IllegalStateException();
    }
    
    public RecordElement addElement(String name, String qualifiedName, DataType type, byte nullable) {
        throw new IllegalStateException();
    }

    public RecordElement addElement(String name, String qualifiedName, DataType type, byte nullable, int category, int minOccurs, int maxOccurs) {
        throw new IllegalStateException();
    }

    public void deleteElement(RecordElement element) {
        throw new IllegalStateException();
    }
    
    public void deleteElement(int index) {
        throw new IllegalStateException();
    }

    @Override
    public int getElementIndex(String elementName) {
        // Finds the first element whose name matches exactly, case included, and returns -1 if
        // none does.
        int num = getNumElements();
        for (int i = 0; i < num; i++) {
            if (getElementName(i).equals(elementName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String name) {
        throw new IllegalStateException();
    }

    @Override
    public int getBaseType() {
        // Fixed base type code 4097; isTable compares with the same code, so it is true unless a
        // subclass overrides this.
        return 4097;
    }

    @Override
    public int getId() {
        return id;
    }
    
    public boolean isReadOnly() {
        return true;
    }    

    public void setReadOnly() {
        throw new IllegalStateException();
    }    

    @Override
    public String toString() {
        // Keeps Object's identity-based string.
        return super.toString();
    }
        
    /* ---------------    Additional methods for the data type API --------------------- */

    public String getExtendedName() {
        return null;
    }

    public void setExtendedName(String extendedName) {
        throw new IllegalStateException();
    }

    public String getJdbcName() {
        return null;
    }

    public void setJdbcName(String jdbcName) {
        throw new IllegalStateException();
    }

    public String getNamespace() {
        return null;
    }

    @Override
    public void setNamespace(String namespace) {
        throw new UnsupportedOperationException();
    }

    public String getQualifiedSuperTypeName() {
        return null;
    }

    public String getSuperTypeName() {
        return null;
    }

    public void setSuperTypeName(String superType) {
        throw new UnsupportedOperationException();
    }

    public String getReferenceDefinitionSet() {
        return null;
    }

    public void setReferenceDefinitionSet(String libraryPath) {
       throw new UnsupportedOperationException();
    }

    public String getReferenceType() {
        return null;
    }

    public void setReferenceType(String typeName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object dataType) {
        // Equality is by identity: a type is equal only to this same object.
        return this == dataType;
    }
    
    public String getQualifiedNameString() {
        return null;
    }

    public QName getQualifiedName() {
        return null;
    }

    public Value getFixedValue() {
        return null;
    }

    public void setFixedValue(Value value) {
        // ignored
    }

    public DataType getElementType(String path) {
        return null;
    }

    public void setElementType(String path, DataType type) {
        // ignored
    }

    public RecordElement getElement(Path path) {
        // Walks the path part by part. The first part is looked up in this type, and each later
        // part in the record type of the element found before it. An empty path, an unknown name,
        // a null element or a non-record step gives null. For a path of parts a, b, element a must
        // have a record type that contains b.
        if (path.getNumParts() == 0) {
            return null;
        }
        int index = getElementIndex(path.getPart(0));
        if (index < 0) {
            return null;
        }
        RecordElement re = getElement(index);
        if (re == null) {
            return null;
        }
        for (int i = 1; i < path.getNumParts(); i++) {
            if (re.getDataType() == null) {
                return null;
            }
            if (!(re.getDataType() instanceof RecordDataType)) {
                return null;
            }
            RecordDataType rdt = (RecordDataType) re.getDataType();
            index = rdt.getElementIndex(path.getPart(i));
            if (index < 0) {
                return null;
            }
            re = rdt.getElement(index);
            if (re == null) {
                return null;
            }
        }
        return re;
    }

    public RecordElement[] getPathElements(Path path) {
        // Returns an empty array, not null.
        return new RecordElement[0];
    }

    public RecordElement getElement(String name) {
        return getElement(name, true);
    }

    public RecordElement getElement(String name, boolean caseSensitive) {
        // Called to fill the cached field, since the loops below read elements directly.
        getElements();
        // An exact match wins first, whatever the flag. Only without one, and when case is
        // ignored, a second scan ignores case: "id" against elements "ID" and "Id" throws
        // DataRuntimeException 1900057, while against "ID" alone it returns "ID".
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].getName().equals(name)) {
                return elements[i];
            }
        }
        if (caseSensitive) {
            return null;
        }
        RecordElement found = null;
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].getName().equalsIgnoreCase(name)) {
                if (found != null) {
                    throw new DataRuntimeException(1900057, 
                                                   name, elements[i].getName(), found.getName());
                } else {
                    found = elements[i];
                }
            }
        }
        return found;
    }
    
    @Override
    public List getAllChildPaths() {
        // Leaf elements give one-part paths. Record elements contribute their own child paths,
        // found recursively and prefixed with the element name. Element r of a record {x, y} next
        // to leaf z gives paths [r, x], [r, y] and [z]. A record element with no elements
        // contributes nothing.
        getElements();
        List paths = new ArrayList();
        for (int i = 0; i < elements.length; i++) {
            RecordElement element = elements[i]; 
            DataType elementType = element.getDataType();
            if (elementType instanceof RecordDataType) {
                RecordDataType recordType = (RecordDataType)elementType;
                List childPaths = recordType.getAllChildPaths();
                Path.prependAllPathsWithPart(childPaths, element.getName());
                paths.addAll(childPaths);
            } else {
                paths.add(new Path(element.getName()));
            }
        }
        return paths;
    }

    public boolean isSimple() {
        return false;
    }

    public boolean isNumeric() {
        return false;
    }

    public boolean isComplex() {
        return true;
    }

    public boolean isTable() {
        return getBaseType() == 4097;
    }

    public boolean isArray() {
        return false;
    }

    public int getSubType() {
        return 0;
    }

    @Override
    public void setSubType(int subType) {
        // ignored
    }

    public String getSuperTypeNamespace() {
        return null;
    }

    public void setSuperTypeNamespace(String elementName) {
        // ignored
    }

    @Override
    public RecordDataType getInputType() {
        return null;
    }

    @Override
    public RecordDataType getOutputType() {
        return null;
    }

    @Override
    public String getElementNamespace(int num) {
        return null;
    }

    /** Element namespaces are read-only here. */
    @Override
    public void setElementNamespace(int num, String namespace) {
        throw new IllegalStateException();
    }

    /**
     * This data type is never anonymous.
     *
     * @return always false
     */
    public boolean isAnonymous() {
        return false;
    }

    /**
     * Anonymity is not tracked; the value is ignored.
     *
     * @param anonymous ignored
     */
    public void setAnonymous(boolean anonymous) {
        // ignored
    }

    public Iterator<RecordElement> iterator() {
        // The count is re-read on each hasNext call. Calling next past the end fails inside
        // getElement, and remove throws.
        return new Iterator<RecordElement>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                return i < getNumElements();
            }

            @Override
            public RecordElement next() {
                return getElement(i++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /** Keys are not stored. */
    public void setKey(DataTypeKey key) {
        // ignored
    }

    /** No key is stored, so this is always null. */
    public DataTypeKey getKey() {
        return null;
    }
}
