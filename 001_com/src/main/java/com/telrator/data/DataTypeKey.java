package com.telrator.data;

import java.util.Arrays;

/**
 * Identifies a data type in a DataTypeCache by its binary encoding: equal encodings stand for
 * equal types, so a cache keeps one instance of each.
 */
public class DataTypeKey
{
  private final byte[] encoding;
  private final int hash;

  public DataTypeKey(byte[] encoding)
  {
    this.encoding = encoding;
    this.hash = Arrays.hashCode(encoding);
  }

  public boolean equals(Object o)
  {
    return o instanceof DataTypeKey && ((DataTypeKey) o).hash == hash
      && Arrays.equals(((DataTypeKey) o).encoding, encoding);
  }

  public int hashCode()
  {
    return hash;
  }
}
