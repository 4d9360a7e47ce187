package com.telrator.common.api;

/**
 * How a client shows the editor of an attribute.
 */
public enum AttributeEditorHint {
  CHECK
}
