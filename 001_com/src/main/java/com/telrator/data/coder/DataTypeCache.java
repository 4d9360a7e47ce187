package com.telrator.data.coder;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeKey;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one instance of each decoded data type, keyed by its binary encoding, for as long as it
 * is in use (weakly held), so equal types decoded again share one instance.
 */
public class DataTypeCache
{
  private static final Map<DataTypeKey, WeakReference<DataType>> cache =
    new ConcurrentHashMap<DataTypeKey, WeakReference<DataType>>();

  public DataTypeKey createKey(byte[] encoding)
  {
    return new DataTypeKey(encoding);
  }

  /** The cached type of the key, or null. */
  public DataType getCached(DataTypeKey key)
  {
    WeakReference<DataType> ref = cache.get(key);
    return ref == null ? null : ref.get();
  }

  /** The cached type of the key; when there is none, dataType, now cached. */
  public DataType ensureCached(DataTypeKey key, DataType dataType)
  {
    synchronized (cache)
    {
      DataType cached = getCached(key);
      if (cached != null)
        return cached;
      cache.put(key, createReference(dataType));
      return dataType;
    }
  }

  protected WeakReference<DataType> createReference(DataType dataType)
  {
    return new WeakReference<DataType>(dataType);
  }

  /** Empties the cache. */
  public static void flush()
  {
    cache.clear();
  }
}
