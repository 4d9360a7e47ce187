package com.telrator.cdms.datasource;

import com.telrator.common.CompositeException;

import java.util.Map;

/**
 * A table of data source state that an adapter registers with the DataSourceManager under a key
 * (e.g. "sapbwcache"); callers act on it by sending it named events with their arguments.
 */
public interface TableDisplayModel {
  void processEvent(String eventId, Map<String, Object> arguments) throws CompositeException;
}
