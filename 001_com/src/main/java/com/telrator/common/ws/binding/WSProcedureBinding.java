package com.telrator.common.ws.binding;

/**
 * An operation bound to a procedure.
 */
public interface WSProcedureBinding {
}
