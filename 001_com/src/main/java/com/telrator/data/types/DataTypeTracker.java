package com.telrator.data.types;

import com.telrator.data.DataType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows the built-in data types by id, to tell them from types that a data source or user
 * defined.
 */
public class DataTypeTracker
{
  private static final Map<Integer, DataType> types = new ConcurrentHashMap<Integer, DataType>();

  static void track(DataType type)
  {
    types.put(type.getId(), type);
  }

  /** The built-in type with the id, or null; reading the type constants registers them first. */
  public static DataType getDataType(int id)
  {
    if (XsdDataTypes.STRING_2001 == null || XsDataTypes.XSANYTYPE == null)
      return null;
    return types.get(id);
  }
}
