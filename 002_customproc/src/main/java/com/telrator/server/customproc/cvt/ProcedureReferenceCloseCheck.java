package com.telrator.server.customproc.cvt;

import com.telrator.extension.ProcedureReference;

// Adds getProcName and isClosed to ProcedureReference.

public interface ProcedureReferenceCloseCheck extends ProcedureReference {

    String getProcName();

    /**
     * WorkUnitInvoke sets this before closing, so it is true even if close failed.
     */
    boolean isClosed();
}
