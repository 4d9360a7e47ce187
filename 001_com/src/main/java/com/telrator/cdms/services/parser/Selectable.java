package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;

/**
 * An expression that yields a value: a column, literal, function, case, subquery and so on.
 */
public abstract class Selectable extends ParsedObject {

    protected DataType dataType;
    private String alias;
    private String projectionName;
    private int projectionIndex = -1;
    private int aliasId = -1;

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean hasAlias() {
        return alias != null;
    }

    /**
     * The name under which the value is projected: the alias if any, else the expression name.
     */
    public String getProjectionName() {
        if (projectionName != null) {
            return projectionName;
        }
        return hasAlias() ? alias : getName();
    }

    public void setProjectionName(String projectionName) {
        this.projectionName = projectionName;
    }

    public int getProjectionIndex() {
        return projectionIndex;
    }

    public void setProjectionIndex(int projectionIndex) {
        this.projectionIndex = projectionIndex;
    }

    public int getAliasId() {
        return aliasId;
    }

    public void setAliasId(int aliasId) {
        this.aliasId = aliasId;
    }

    /**
     * The name of the expression as written (for a column its name, else its SQL text).
     */
    public String getName() {
        return toString();
    }

    /**
     * Whether the two expressions name the same thing.
     */
    public boolean isNamesEqual(Selectable s, boolean ignoreCase) {
        if (s == null) {
            return false;
        }
        if (s == this) {
            return true;
        }
        String a = getName();
        String b = s.getName();
        if (a == null || b == null) {
            return false;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    public Selectable cloneSelectable() {
        return (Selectable) cloneObject();
    }

    /**
     * Copies the place in the text and the alias of this expression onto the one that stands for
     * it.
     */
    public void cloneSelectable(Selectable target) {
        target.setParsedPosition(this);
        if (hasAlias() && !target.hasAlias()) {
            target.setAlias(getAlias());
        }
        target.setAliasId(getAliasId());
    }

    public abstract void accept(SelectableVisitor visitor);
}
