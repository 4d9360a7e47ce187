package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;

/**
 * A declared (or referenced) exception of a procedure: a variable whose value is the message,
 * optionally qualified by the path of the procedure that declares it.
 */
public class VariableException extends VariableSelectable {

    private String[] path;
    private String fullPath;

    public VariableException(String label, String name, DataType dataType) {
        super(label, name, dataType);
    }

    public String[] getPath() {
        return path;
    }

    public void setPath(String[] path) {
        this.path = path;
    }

    public boolean hasPath() {
        return path != null;
    }

    /**
     * The path of the declaring procedure, then the label and the name.
     */
    public String getFullPath() {
        if (fullPath != null) {
            return fullPath;
        }
        StringBuilder sb = new StringBuilder();
        if (path != null) {
            for (String p : path) {
                sb.append('/').append(p);
            }
            sb.append('.');
        }
        if (hasLabel()) {
            sb.append(getLabel()).append('.');
        }
        return sb.append(getName()).toString();
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    VariableSelectable newCopy() {
        VariableException v = new VariableException(getLabel(), getName(), getDataType());
        v.path = path;
        v.fullPath = fullPath;
        return v;
    }
}
