/*
 * Wraps a procedure's metadata to hold XQuery text and a validation status as attributes, and
 * reports that text as the procedure's source code.
 */
package com.telrator.server.repository;

import org.jetbrains.annotations.Nullable;

public class XQueryScriptProcedure extends ProcedureDecorator {
    public XQueryScriptProcedure(Metadata metadata) { super(metadata); }

    public static final int XQUERY_OK = 1;
    public static final int XQUERY_INVALID = -1;
    public static final int XQUERY_UNKNOWN = 0;

    public String getXQuery() {
        return (String) getAttribute("xquery");
    }

    public void setXQuery(String xquery) {
        setAttribute("xquery", xquery);
    }

    public int getStatus() {
        Integer i = (Integer) getAttribute("status");
        // Unset status reads as XQUERY_UNKNOWN (0), distinct from OK (1) and INVALID (-1).
        return (i==null) ? XQUERY_UNKNOWN : i.intValue();
    }

    public void setStatus(int status) {
        setAttribute("status", new Integer(status));
    }

    @Override
    public @Nullable String getSourceCode() {
        // Null when no XQuery text has been stored.
        return getXQuery();
    }
}
