package com.telrator.common.cache;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.types.JdbcDataTypes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The layouts of the cache status and tracking tables, and checks of source and target layouts.
 */
public class CacheUtil {

  /** Versions of the status table: V2 adds the columns of incremental caching. */
  public enum CacheVersion {
    V1, V2
  }

  /**
   * How a target table must match its source: EXACTLY (same columns; a table of a newer version
   * may have more after them), TABLE and PROCEDURE (a
   * cachekey column first, then the source's columns), TABLE_OTPS (the source's columns only).
   */
  public enum CompareMode {
    EXACTLY, TABLE, TABLE_OTPS, PROCEDURE
  }

  /** Text columns hold 255 characters: longer messages are cut to fit (see CacheSql). */
  private static final DataType VARCHAR = varchar(255);

  private static DataType varchar(int length) {
    PrimitiveDataType t = new PrimitiveDataType("VARCHAR", JdbcDataTypes.VARCHAR, DataTypeFactory.getNewId());
    t.setMaxLength(length);
    return t;
  }

  /** The status table of the newest version. */
  public static RecordDataType getStatusTableSignature() {
    return getStatusTableSignature(CacheVersion.V2);
  }

  public static RecordDataType getStatusTableSignature(CacheVersion version) {
    RecordDataType t = DataTypeFactory.createTableDataType("status");
    t.addElement("clusterid", VARCHAR, (byte) 1);
    t.addElement("serverid", VARCHAR, (byte) 1);
    t.addElement("resourceid", VARCHAR, (byte) 1);
    t.addElement("parameters", VARCHAR, (byte) 1);
    t.addElement("cachekey", JdbcDataTypes.INTEGER, (byte) 0);
    t.addElement("status", VARCHAR, (byte) 1);
    t.addElement("starttime", JdbcDataTypes.TIMESTAMP, (byte) 1);
    t.addElement("finishtime", JdbcDataTypes.TIMESTAMP, (byte) 1);
    t.addElement("cleartime", JdbcDataTypes.TIMESTAMP, (byte) 1);
    t.addElement("bytes", JdbcDataTypes.BIGINT, (byte) 1);
    t.addElement("message", VARCHAR, (byte) 1);
    if (version == CacheVersion.V2) {
      t.addElement("incrementalmaintenancelevel", JdbcDataTypes.INTEGER, (byte) 1);
      t.addElement("incrementalstatus", VARCHAR, (byte) 1);
    }
    return t;
  }

  public static RecordDataType getTrackingTableSignature() {
    RecordDataType t = DataTypeFactory.createTableDataType("tracking");
    t.addElement("clusterid", VARCHAR, (byte) 1);
    t.addElement("serverid", VARCHAR, (byte) 1);
    t.addElement("resourceid", VARCHAR, (byte) 1);
    t.addElement("catalog", VARCHAR, (byte) 1);
    t.addElement("schema", VARCHAR, (byte) 1);
    t.addElement("table", VARCHAR, (byte) 1);
    t.addElement("createtime", JdbcDataTypes.TIMESTAMP, (byte) 1);
    return t;
  }

  /**
   * The cursor outputs of a procedure signature (outputs are of direction 2, 4 or 8), by name,
   * in signature order.
   */
  public static Map<String, RecordDataType> getResourceOutputsMap(RecordDataType signature) {
    Map<String, RecordDataType> result = new LinkedHashMap<String, RecordDataType>();
    for (int i = 0; i < signature.getNumElements(); i++) {
      DataType t = signature.getElementType(i);
      if ((signature.getElementDirection(i) & (2 | 4 | 8)) != 0 && t instanceof RecordDataType && t.isTable()) {
        result.put(signature.getElementName(i), (RecordDataType) t);
      }
    }
    return result;
  }

  /**
   * Null when the target can hold the rows of the source under the mode, else what does not
   * match. Columns match by position; names must agree only under EXACTLY.
   */
  public static String checkCompatibleMappingOfTypes(RecordDataType source, RecordDataType target, CompareMode mode) {
    int offset = (mode == CompareMode.TABLE || mode == CompareMode.PROCEDURE) ? 1 : 0;
    // a status table of a newer version than the one asked for has more columns after these
    int extra = mode == CompareMode.EXACTLY ? Math.max(0, target.getNumElements() - source.getNumElements()) : 0;
    if (source.getNumElements() + offset + extra != target.getNumElements()) {
      return "expected " + (source.getNumElements() + offset) + " columns but found " + target.getNumElements();
    }
    if (offset == 1 && !target.getElementName(0).equalsIgnoreCase("cachekey")) {
      return "the first column must be cachekey, not " + target.getElementName(0);
    }
    for (int i = 0; i < source.getNumElements(); i++) {
      String sName = source.getElementName(i);
      String tName = target.getElementName(i + offset);
      if (mode == CompareMode.EXACTLY && !sName.equalsIgnoreCase(tName)) {
        return "column " + (i + 1) + " must be " + sName + ", not " + tName;
      }
      if (!DataTypeComparator.canInsertInto(target.getElementType(i + offset), source.getElementType(i))) {
        return "column " + tName + " of type " + target.getElementType(i + offset).getName()
            + " cannot hold values of type " + source.getElementType(i).getName();
      }
    }
    return null;
  }
}
