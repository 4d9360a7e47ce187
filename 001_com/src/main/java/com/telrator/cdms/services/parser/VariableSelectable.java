/*
 * Represents a procedure variable, or a field of one, as a literal whose indexes list doubles as
 * its address. The constructor seeds slot 0 with the data type and slot 1 with a null root, so set
 * calls on those slots never go out of range. setDataType and setValue keep those slots in step
 * with the fields. Further steps are appended with addIndex, and the numbered accessors count from
 * the root rather than from slot 0. Copies start from newCopy, which subclasses override, and
 * cloneSelectable then adds the root, the steps, the value and the flags.
 */
package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;
import com.telrator.data.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * A variable of a procedure (or a field of one) used as a value. Its indexes are the list that
 * the script runtime walks: slot 0 the data type, slot 1 the root (the variable's index or a
 * constant value), then one entry per element step.
 */
public class VariableSelectable extends Literal {

    private String label;
    private String name;
    /**
     * A raw list, because it mixes a DataType, an Integer or Value root, and step objects of any
     * kind.
     */
    private final List indexes = new ArrayList();
    private boolean constant;
    private boolean inParameter;
    private boolean publicVariable;
    private boolean rowField;
    private boolean staticCursor;
    private boolean array;

    public VariableSelectable(String name, DataType dataType) {
        this(null, name, dataType);
    }

    public VariableSelectable(String label, String name, DataType dataType) {
        super(dataType);
        this.label = label;
        this.name = name;
        indexes.add(dataType);
        // Placeholder root; getRootIndex returns -1 until setRootIndex, or setValue on a constant,
        // fills it.
        indexes.add(null);
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean hasLabel() {
        return label != null;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        super.setDataType(dataType);
        indexes.set(0, dataType);
    }

    public List getIndexes() {
        return indexes;
    }

    public int getRootIndex() {
        Object root = indexes.get(1);
        return root instanceof Integer ? ((Integer) root).intValue() : -1;
    }

    public void setRootIndex(int index) {
        indexes.set(1, Integer.valueOf(index));
    }

    /**
     * A constant variable takes its value as root.
     */
    public void setValue(Value value) {
        super.setValue(value);
        // Only a variable already marked constant takes the value as its root, so
        // setConstant(true) must come before setValue.
        if (constant) {
            indexes.set(1, value);
        }
    }

    public void addIndex(Object index) {
        indexes.add(index);
    }

    public void addIndex(int index) {
        indexes.add(Integer.valueOf(index));
    }

    /**
     * Number of steps, the root counted.
     */
    public int getNumIndexes() {
        // Subtracting one drops the type slot. A fresh variable has 1, the root alone, and after
        // two addIndex calls it has 3.
        return indexes.size() - 1;
    }

    public Object getIndexObject(int j) {
        return indexes.get(j + 1);
    }

    public int getIndex(int j) {
        // The entry must be a non-null Integer; reading a constant's Value root this way throws.
        return ((Integer) getIndexObject(j)).intValue();
    }

    public boolean isConstant() {
        return constant;
    }

    public void setConstant(boolean constant) {
        this.constant = constant;
    }

    public boolean isInParameter() {
        return inParameter;
    }

    public void setInParameter(boolean inParameter) {
        this.inParameter = inParameter;
    }

    public boolean isPublic() {
        return publicVariable;
    }

    public void setPublic(boolean publicVariable) {
        this.publicVariable = publicVariable;
    }

    public boolean isRowField() {
        return rowField;
    }

    public void setRowField(boolean rowField) {
        this.rowField = rowField;
    }

    public boolean isStaticCursor() {
        return staticCursor;
    }

    public void setStaticCursor(boolean staticCursor) {
        this.staticCursor = staticCursor;
    }

    public boolean isArray() {
        return array;
    }

    /**
     * Marks the variable as an array (collection) variable.
     */
    public void setArray() {
        this.array = true;
    }

    VariableSelectable newCopy() {
        return new VariableSelectable(label, name, dataType);
    }

    void cloneIndexes(VariableSelectable v) {
        for (int j = 0; j < getNumIndexes(); j++) {
            v.addIndex(getIndexObject(j));
        }
    }

    public Selectable cloneSelectable() {
        VariableSelectable v = newCopy();
        // newCopy seeded a null root. Removing it first lets cloneIndexes append this root and
        // every step in order, without a duplicate slot 1.
        v.indexes.remove(1);
        cloneIndexes(v);
        v.value = value;
        v.constant = constant;
        v.inParameter = inParameter;
        v.publicVariable = publicVariable;
        v.rowField = rowField;
        v.staticCursor = staticCursor;
        v.array = array;
        cloneSelectable(v);
        return v;
    }

    protected boolean equals(Literal literal) {
        if (!(literal instanceof VariableSelectable)) {
            return false;
        }
        VariableSelectable v = (VariableSelectable) literal;
        // Two constants that both have values compare by value through Literal. Otherwise the root
        // and the steps decide, and the type in slot 0 is ignored, so two variables with root 3
        // and step 2 match.
        if (value != null && v.value != null && constant && v.constant) {
            return super.equals(literal);
        }
        return indexes.subList(1, indexes.size()).equals(v.indexes.subList(1, v.indexes.size()));
    }

    public String toString() {
        return label == null ? name : label + "." + name;
    }
}
