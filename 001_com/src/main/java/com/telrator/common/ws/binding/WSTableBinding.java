package com.telrator.common.ws.binding;

/**
 * An operation bound to a table or view.
 */
public interface WSTableBinding {
}
