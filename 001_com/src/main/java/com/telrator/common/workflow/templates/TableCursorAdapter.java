package com.telrator.common.workflow.templates;

import com.telrator.data.RecordDataType;
import com.telrator.data.Value;

/**
 * A table cursor that a workflow opens, reads and closes on its own thread; S is the status that
 * destroy closes it with.
 */
public interface TableCursorAdapter<S> {

  void init() throws Exception;

  RecordDataType getDataType();

  Value[] createValueArray();

  boolean next(Value[] record) throws Exception;

  void destroy(S status);

  boolean isDestroyed();
}
