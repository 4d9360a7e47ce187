package com.telrator.cdms.datasource;

/**
 * Constants shared by data sources: the "selectionState" attribute values of introspected
 * metadata (see SelectionState).
 */
public interface DataSourceConstants {
  Integer SELECTION_NONE_INTEGER = Integer.valueOf(0);
  Integer SELECTION_PARTIAL_INTEGER = Integer.valueOf(1);
  Integer SELECTION_FULL_INTEGER = Integer.valueOf(2);
}
