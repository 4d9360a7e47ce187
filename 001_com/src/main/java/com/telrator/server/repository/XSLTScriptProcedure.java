/*
 * Wraps a procedure's metadata to hold an XSLT stylesheet and its validation status as attributes,
 * and reports the stylesheet as the procedure's source code.
 */
package com.telrator.server.repository;

import org.jetbrains.annotations.Nullable;

public class XSLTScriptProcedure extends ProcedureDecorator {
    public XSLTScriptProcedure(Metadata metadata) { super(metadata); }

    public static final int XSLT_OK = 1;
    public static final int XSLT_INVALID = -1;
    public static final int XSLT_UNKNOWN = 0;

    public static final String ATTR_XSLT = "xslt";
    public static final String ATTR_STATUS = "status";

    public String getXSLT() {
        return (String) getAttribute(ATTR_XSLT);
    }

    public void setXSLT(String xslt) {
        setAttribute(ATTR_XSLT, xslt);
    }

    public int getStatus() {
        Integer i = (Integer) getAttribute(ATTR_STATUS);
        // Unset status reads as XSLT_UNKNOWN (0), so a never-checked stylesheet is neither OK (1)
        // nor INVALID (-1).
        return (i==null) ? XSLT_UNKNOWN : i.intValue();
    }

    public void setStatus(int status) {
        setAttribute(ATTR_STATUS, new Integer(status));
    }

    @Override
    public @Nullable String getSourceCode() {
        // Null when no stylesheet has been stored under ATTR_XSLT.
        return getXSLT();
    }
}
