package com.telrator.common.stats;

import com.telrator.data.DataType;

/**
 * Which resources and columns data statistics apply to. Column configurations are NONE,
 * BOUNDARY (minimum, maximum, distinct count) and ALL (also a histogram or string index).
 */
public class StatisticsUtil {

  /**
   * Subtypes of the physical tables of a data source that statistics are gathered for (database
   * tables and delimited files, as CacheApi.isValidTargetTable takes them); a view has statistics
   * only as a cached resource.
   */
  public static final short[] TABLE_SUBTYPES = { -120, -3903 };

  private static final String VIRTUAL_ROOT = "/services/";

  public static boolean isNumeric(DataType dt) {
    int t = dt == null ? 0 : dt.getBaseType();
    return t == 263 || t == 264 || t == 265;
  }

  public static boolean isDateTime(DataType dt) {
    int t = dt == null ? 0 : dt.getBaseType();
    return t == 261 || t == 262 || t == 268;
  }

  public static boolean isString(DataType dt) {
    return dt != null && dt.getBaseType() == 267;
  }

  /** Whether a column of the type can have a configuration of its own. */
  public static Boolean isColumnOverrideSupported(DataType dt) {
    return Boolean.valueOf(isNumeric(dt) || isDateTime(dt) || isString(dt));
  }

  /** The configurations a column of the type supports, the default first. */
  public static String[] getSupportedStatsColumnFlags(DataType dt) {
    if (isColumnOverrideSupported(dt).booleanValue()) {
      return new String[] { "BOUNDARY", "ALL", "NONE" };
    }
    return new String[] { "NONE" };
  }

  public static boolean isStatsColumnFlagSupported(String cfg, DataType dt) {
    for (String f : getSupportedStatsColumnFlags(dt)) {
      if (f.equals(cfg)) {
        return true;
      }
    }
    return false;
  }

  /** Whether the path lies in a published (virtual) data service. */
  public static boolean isVirtual(String path) {
    return path != null && path.startsWith(VIRTUAL_ROOT);
  }

  /** A data source (other than the server's own System source) or a virtual container. */
  public static boolean isDataSource(String path, short type, short subType, String dsType) {
    if (type == 8) {
      return !"System".equals(dsType);
    }
    return type == 1 && isVirtual(path);
  }

  /** A table of a kind that statistics are gathered for, or a table of a virtual container. */
  public static boolean isTable(String path, short type, short subType) {
    if (type != 2) {
      return false;
    }
    for (short s : TABLE_SUBTYPES) {
      if (s == subType) {
        return true;
      }
    }
    return isVirtual(path);
  }

  /** A view or procedure that is configured to be cached. */
  public static boolean isCachableRes(String path, short type, short subType, boolean cached) {
    return cached && ((type == 2 && subType == -121) || type == 3);
  }
}
