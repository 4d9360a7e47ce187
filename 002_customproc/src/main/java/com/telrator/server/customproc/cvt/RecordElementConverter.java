/*
 * Serves as a view of one element of a RecordDataType at a fixed index. Its name, type, id,
 * nullability, category, occurrence and value accessors, setters included, forward to the owning
 * type with that index, so reads are fresh and setters succeed or fail as the owner does. The copy
 * methods throw. Direction is reported as 0, with isInput and isOutput false and their OrNone
 * forms true. Console hints, annotations and default value expressions are not stored.
 */
package com.telrator.server.customproc.cvt;

import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.data.internal.MemorySizeInfo;

import java.util.IdentityHashMap;
import java.util.Map;

public class RecordElementConverter implements RecordElement {

    /**
     * The owning record type; every forwarded call goes to it.
     */
    private RecordDataType type;
    /**
     * Zero-based element position within the owner, fixed at construction.
     */
    private int index;
    
    public RecordElementConverter(RecordDataType type, int index) {
        this.type = type;
        this.index = index;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public int sizeof(IdentityHashMap isVisited) {
        // Same visited-map rule as the owner: an element already counted adds 0.
        if (isVisited != null) {
            if (isVisited.put(this, 1) != null) {
                return 0;
            }
        }
        int size = MemorySizeInfo.getMemorySize("Size.ObjectSize")
                + MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize"); // table type
        if (type != null) {
            // The owner is counted through its own sizeof, which adds 0 if the map already holds
            // it.
            size += type.sizeof(isVisited);
        }
        size += MemorySizeInfo.getMemorySize("Size.int"); // index
        return MemorySizeInfo.align8(size);
    }

    @Override
    public String getName() {
        // Read from the owner on each call, so a name change in the owner shows here at once.
        return type.getElementName(index);
    }

    public String getQualifiedName() {
        // Returns the plain element name, not the owner's getElementQualifiedName.
        return getName();
    }

    public void setName(String name) {
        // With a RecordDataTypeConverter owner this throws IllegalStateException, as do the other
        // forwarded setters.
        type.setElementName(index, name);
    }

    @Override
    public DataType getDataType() {
        return type.getElementType(index);
    }

    public void setDataType(DataType dataType) {
        type.setElementType(index, dataType);
    }

    public int getId() {
        return type.getElementId(index);
    }

    public void setId(int id) {
        type.setElementId(index, id);
    }

    public byte isNullable() {
        return type.isElementNullable(index);
    }

    public void setNullable(byte isNullable) {
        type.setElementNullable(index, isNullable);
    }

    public int getCategory() {
        return type.getElementCategory(index);
    }

    public void setCategory(int category) {
        type.setElementCategory(index, category);
    }

    public Value getDefaultValue() {
        return type.getDefaultValue(index);
    }

    public void setDefaultValue(Value value) {
        type.setDefaultValue(index, value);
    }

    public Value getFixedValue() {
        return type.getFixedValue(index);
    }

    public void setFixedValue(Value value) {
        type.setFixedValue(index, value);        
    }

    public int getMinOccurs() {
        return type.getMinOccurs(index);
    }

    public void setMinOccurs(int min) {
        type.setMinOccurs(index, min);
    }

    public int getMaxOccurs() {
        return type.getMaxOccurs(index);
    }

    public void setMaxOccurs(int max) {
        type.setMaxOccurs(index, max);        
    }

    public void copyFrom(RecordElement other) {
        // Elements cannot be copied into, shallow or deep.
        throw new UnsupportedOperationException();
    }

    public void copyFrom(RecordElement other, boolean deepCopy, boolean keepNames, boolean keepDetails, Map loopDetect) {
        throw new UnsupportedOperationException();
    }

    /*-- Additional methods for the data type API --*/

    public int getDirection() {
        // Direction is fixed at 0 here; the owner's getElementDirection is not consulted.
        return 0;
    }

    public boolean isInput() {
        return false;
    }

    public boolean isInputOrNone() {
        return true;
    }

    public boolean isOutput() {
        return false;
    }

    public boolean isOutputOrNone() {
        return true;
    }

    public void setDirection(int direction) {
        // Throws directly, without asking the owner.
        throw new IllegalStateException();
    }

    public String getNamespace() {
        // Forwarded; a RecordDataTypeConverter owner returns null.
        return type.getElementNamespace(index);
    }

    /** Sets the namespace for the element. */
    public void setNamespace(String namespace) {
        // A RecordDataTypeConverter owner throws IllegalStateException here.
        type.setElementNamespace(index, namespace);
    }

    public String getConsoleDataHint() {
        return null;
    }

    public void setConsoleDataHint(String dataHint) {
        // ignored
    }

    public int getConsoleDisplayHint() {
        return 0;
    }

    public void setConsoleDisplayHint(int displayHint) {
        // ignored
    }

    public String getAnnotation() {
        return null;
    }

    public void setAnnotation(String annotation) {
        // ignored
    }

    /** Gets the default value expression, always null here. */
    public String getDefaultValueExpression() {
        return null;
    }

    /** The default value expression is ignored. */
    public void setDefaultValueExpression(String defaultValueExpression) {
        // ignored
    }

}
