package com.telrator.server.api.core;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.stats.StatisticsConstants;
import com.telrator.common.stats.StatisticsUtil;
import com.telrator.data.DataType;
import com.telrator.server.qe.stats.CachedResourceStatisticsConfig;
import com.telrator.server.qe.stats.DataSourceStatisticsConfig;
import com.telrator.server.qe.stats.ResourceStatisticsConfig;
import com.telrator.server.qe.stats.StatisticsManager;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.Trigger;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The API for statistics configuration of DataSources, Tables and cached Resources.
 * <p>
 */
@SuppressWarnings({"unused", "ThrowFromFinallyBlock"})
public final class StatisticsApi implements StatisticsConstants {

  private static final Logger _log = Logger.getLogger(StatisticsApi.class);

  // Each "statsColumns" entry is positional and comma-separated: column name at index 0, then
  // config, min, max and distinct count. An example is "AMT,BOUNDARY,0.5,99.5,null".
  private static final String COL_INFO_DELIM = ",";
  private static final int COL_INFO_CFG      = 1; // column attribute field contains the ALL,NONE,BOUNDARY info
  private static final int COL_INFO_MIN      = 2; // STATS Override, minimum value field
  private static final int COL_INFO_MAX      = 3; // STATS Override, maximum value field
  private static final int COL_INFO_DISTINCT = 4; // STATS Override, distinct count field

  // This path marks a trigger as a statistics trigger, both when the trigger is created and when
  // isStatsTrigger checks it.
  private static final String STATS_REFRESH_PROC_PATH = "/lib/resource/RefreshResourceStatistics";


  /**
   * Determines whether or not the specified DataSource is configured for statistics gathering. If a DataSource has not
   * been configured for statistics gathering, then statistics CANNOT be gathered for any object contained in the
   * DataSource.
   *
   * @param datasource the DataSource to check for statistics configuration.
   * @return whether or not this DataSource has been configured for statistics gathering. Default is FALSE.
   */
  public static boolean isDataSourceStatsConfigured(final Metadata datasource) {
    assertIsDataSource(datasource);
    // A missing attribute reads as false.
    final Boolean configured = (Boolean)datasource.getAttribute("statsConfigured");
    return (configured != null && configured);
  }

  /**
   * If set to TRUE, the specified DataSource will be configured for statistics gathering. If set to FALSE (Default),
   * the DataSource will not be configured for statistics gathering, which means that statistics for any Resource in
   * this DataSource will not be collected, regardless of any other configuration performed on individual Resources.
   *
   * @param datasource the DataSource for which to enable or disable statistics configuration.
   * @param isStatsConfigured whether or not statistics are to be configured for this DataSource.
   */
  public static void setDataSourceStatsConfigured(final Metadata datasource, final boolean isStatsConfigured) {
    assertIsDataSource(datasource);
    // Disabling wipes everything in order: the DataSource attributes, then the schedule trigger,
    // then the statistics attributes of every table found under the DataSource.
    if (isStatsConfigured == false) {
      // when we disable stats, this is an implicit deletion of all stats configuration for the datasource and its objs
      // first clear the datasource metadata
      clearDataSourceAttributes(datasource);
      // disable the stats schedule
      final Trigger trigger = getResourceStatsTrigger(datasource, false);
      if (trigger != null) {
        trigger.delete();
      }
      // finally clear all tables
      for (Table tbl : getTablesInDataSource(datasource)) {
        clearTableAttributes(tbl);
      }
    } else {
      // Enabling only sets the flag. Any other DataSource or table settings stay as they are.
      datasource.setAttribute("statsConfigured", true);
    }
  }

  /**
   * Determines whether or not the specified DataSource is enabled to use statistics gathered for objects contained
   * in this DataSource.
   *
   * @param datasource the DataSource to check for statistics configuration.
   * @return whether or not this DataSource is enabled to use statistics. Default is FALSE.
   */
  public static boolean isDataSourceStatsUseEnabled(final Metadata datasource) {
    assertIsDataSource(datasource);
    Boolean useEnabled = (Boolean)datasource.getAttribute("statsUseEnabled");
    return (useEnabled != null && useEnabled);
  }

  /**
   * If set to TRUE, the statistics for objects in this DataSource will be USED to perform query optimizations.
   * If set to FALSE (Default), the statistics for objects in this DataSource will not be used to perform any
   * query optimizations regardless of whether or not the objects have any statistics collected for it.
   *
   * @param datasource the DataSource for which to enable or disable statistics use.
   * @param isEnabled whether or not statistics are to be used for this DataSource.
   */
  public static void setDataSourceStatsUseEnabled(final Metadata datasource, final boolean isEnabled) {
    assertIsDataSource(datasource);
    assertDataSourceConfigured(datasource);
    // False clears the attribute, because an absent value already reads as false.
    if (isEnabled) {
      datasource.setAttribute("statsUseEnabled", isEnabled);
    } else {
      datasource.clearAttribute("statsUseEnabled");
    }
  }

  /**
   * Gets the statistics gathering option of a Table or cached Resource.
   *
   * @param table the Table or Resource to check for statistics gather enabled.
   * @return the gather option: 0 (off), 1 (on), 2 (use the DataSource default; default for Tables) or
   *         3 (gather during cache refresh; default for cached Resources). Other objects return 0.
   */
  public static int getTableStatsGatherEnabled(final Metadata table) {
    // Tables are tested before cached resources. A table without the attribute reports 2 and a
    // cached resource reports 3.
    if (isTable(table)) {
      final String statsGather = (String)table.getAttribute("statsGatherEnabled");
      return statsGather == null ?
             2 : ConvertApi.convertXsdToStatsGather(statsGather);
    } else if (isCachedRes(table)) {
      final String statsGather = (String)table.getAttribute("statsGatherEnabled");
      return statsGather == null ?
             3 : ConvertApi.convertXsdToStatsGather(statsGather);
    }
    return 0;
  }

  /**
   * Sets the statistics gathering option of a Table.
   *
   * @param table the Table for which to enable or disable statistics gathering.
   * @param flag the gather option for this Table.
   */
  public static void setTableStatsGatherEnabled(final Metadata table, final int flag) {
    assertIsTable(table);
    assertDataSourceConfigured(table);
    // Options 0 and 3 drop per-column settings. Option 2 clears the attribute so the getter falls
    // back to 2.
    switch (flag) {
      case 0:
      case 3:
        // when it is off or gather only during refresh, clear the map
        table.clearAttribute("statsColumns");
        table.setAttribute("statsGatherEnabled", ConvertApi.convertStatsGatherToXsd(flag));
        break;
      case 1:
        table.setAttribute("statsGatherEnabled", ConvertApi.convertStatsGatherToXsd(flag));
        break;
      case 2:
        // clear everything
        table.clearAttribute("statsGatherEnabled");
        table.clearAttribute("statsColumns");
        break;
      default:
        throw new ApiException("IllegalArgument", 9901199,
                               new Object[]{ConvertApi.convertStatsGatherToXsd(flag), table.getPath()});
    }
  }

  /**
   * Gets the default Table configuration for gathering statistics in this DataSource.  This value is used only for
   * Tables whose gather option is the DataSource default.
   *
   * @param datasource the DataSource from which to get the default Table configuration.
   * @return the default Table configuration for this DataSource, from 0 to 3. Default is 0 (explicit configuration).
   */
  public static int getDataSourceStatsTableDefault(final Metadata datasource) {
    assertIsDataSource(datasource);
    String tableDefault = (String)datasource.getAttribute("statsTableDefault");
    return (tableDefault == null) ? 0
                                  : ConvertApi.convertXsdToStatsDSDefault(tableDefault);
  }

  /**
   * Sets the default Table configuration for gathering statistics in this DataSource.  This value is used only for
   * Tables whose gather option is the DataSource default.
   *
   * @param datasource the DataSource for which to set the default Table configuration option.
   * @param tableDefault the default Table configuration for this DataSource.
   */
  public static void setDataSourceStatsTableDefault(final Metadata datasource, final int tableDefault) {
    assertIsDataSource(datasource);
    assertDataSourceConfigured(datasource);
    String def = ConvertApi.convertStatsDSDefaultToXsd(tableDefault);
    // 0 is the getter's default, so it is stored as an absent attribute.
    switch (tableDefault) {
      case 0:
        datasource.clearAttribute("statsTableDefault");
        break;
      case 1:
      case 2:
      case 3:
        datasource.setAttribute("statsTableDefault", def);
        break;
      default:
        throw new RuntimeException("Unexpected ds table default: " + tableDefault);
    }
  }

  /**
   * Gets the number of threads assigned to gather statistics for this DataSource.
   *
   * @param datasource the DataSource from which to get the number of threads assigned to gather statistics.
   * @return the number of threads assigned to gather statistics. Default is 1;
   */
  public static int getDataSourceNumThreads(final Metadata datasource) {
    assertIsDataSource(datasource);
    Integer numThreads = (Integer)datasource.getAttribute("statsNumThreads");
    return (numThreads == null) ? 1 : numThreads;
  }

  /**
   * Sets the number of threads assigned to gather statistics for this DataSource.
   *
   * @param datasource the DataSource for which to set the number of threads assigned to gather statistics.
   * @param numThreads the number of threads to assign to gather statistics.
   */
  public static void setDataSourceStatsNumThreads(final Metadata datasource, final int numThreads) {
    assertIsDataSource(datasource);
    assertDataSourceConfigured(datasource);
    // Values below 1 clear the setting, which then reads back as 1. For example, 0 or -3 read as
    // 1.
    if (numThreads < 1) {
      datasource.clearAttribute("statsNumThreads");
    } else {
      datasource.setAttribute("statsNumThreads", numThreads);
    }
  }

  /**
   * Gets the maximum amount of time (in minutes) to gather statistics for this DataSource.
   *
   * @param datasource the DataSource from which to get the maximum gathering time.
   * @return the maximum gathering time in minutes. Default is 0;
   */
  public static int getDataSourceStatsMaxTime(final Metadata datasource) {
    assertIsDataSource(datasource);
    Integer maxMinutes = (Integer)datasource.getAttribute("statsMaxTime");
    return (maxMinutes == null) ? 0 : maxMinutes;
  }

  /**
   * Sets the maximum amount of time (in minutes) to gather statistics for this DataSource. A value of zero or less
   * clears the setting.
   *
   * @param datasource the DataSource for which to set the maximum gathering time.
   * @param minutes the maximum gathering time in minutes.
   */
  public static void setDataSourceStatsMaxTime(final Metadata datasource, final int minutes) {
    assertIsDataSource(datasource);
    assertDataSourceConfigured(datasource);
    // Zero or less clears the setting, which then reads back as 0.
    if (minutes <= 0) {
      datasource.clearAttribute("statsMaxTime");
    } else {
      datasource.setAttribute("statsMaxTime", minutes);
    }
  }

  /**
   * Gets the maximum amount of time (in minutes) to gather statistics for this Table.
   *
   * @param table the Table from which to get the maximum gathering time.
   * @return the maximum gathering time in minutes, or -1 if it is not set.
   */
  public static int getTableStatsMaxTime(final Metadata table) {
    // -1 means unset. A stored 0 is returned as 0.
    assertIsStatsSupported(table);
    Integer maxMinutes = (Integer)table.getAttribute("statsMaxTime");
    return (maxMinutes == null) ? -1 : maxMinutes;
  }

  /**
   * Sets the maximum amount of time (in minutes) to gather statistics for this Table. A negative value clears the
   * setting.
   *
   * @param table the Table for which to set the maximum gathering time.
   * @param minutes the maximum gathering time in minutes.
   */
  public static void setTableStatsMaxTime(final Metadata table, final int minutes) {
    assertIsStatsSupported(table);
    // Only tables require a configured DataSource here. Cached resources skip that check.
    if (isTable(table)) assertDataSourceConfigured(table);
    // Negative values clear the setting. 0 is a valid stored value.
    if (minutes < 0) {
      table.clearAttribute("statsMaxTime");
    } else {
      table.setAttribute("statsMaxTime", minutes);
    }
  }

  // -1 means no minimum cardinality is stored.
  public static int getTableCardMin(final Metadata table) {
    assertIsStatsSupported(table);
    Integer cardMin = (Integer)table.getAttribute("cardinalityMin");
    return (cardMin == null) ? -1 : cardMin;
  }

  static void setTableCardMin(final Metadata table, final int min) {
    assertIsStatsSupported(table);
    // Negative values clear the setting and 0 is stored. The same rule applies to the max and
    // expected setters.
    if (min < 0) {
      table.clearAttribute("cardinalityMin");
    } else {
      table.setAttribute("cardinalityMin", min);
    }
  }

  // -1 means no maximum cardinality is stored.
  public static int getTableCardMax(final Metadata table) {
    assertIsStatsSupported(table);
    Integer cardMax = (Integer)table.getAttribute("cardinalityMax");
    return (cardMax == null) ? -1 : cardMax;
  }

  static void setTableCardMax(final Metadata table, final int max) {
    assertIsStatsSupported(table);
    if (max < 0) {
      table.clearAttribute("cardinalityMax");
    } else {
      table.setAttribute("cardinalityMax", max);
    }
  }

  // -1 means no expected cardinality is stored.
  public static int getTableCardExpected(final Metadata table) {
    assertIsStatsSupported(table);
    Integer cardExp = (Integer)table.getAttribute("cardinalityExpected");
    return (cardExp == null) ? -1 : cardExp;
  }

  static void setTableCardExp(final Metadata table, final int exp) {
    assertIsStatsSupported(table);
    if (exp < 0) {
      table.clearAttribute("cardinalityExpected");
    } else {
      table.setAttribute("cardinalityExpected", exp);
    }
  }

  // This derives the flag bits for one column from the table gather option and, for option 2, from
  // the DataSource table default. Gather options 0 and 3 always give 0.
  public static int getColumnConfigFlag(final Column c) {
    final Table tbl = (Table)c.getParent();
    final Metadata ds = getDataSource(tbl);
    final int tableGather = getTableStatsGatherEnabled(tbl);

    switch (tableGather) {
      case 0:
      case 3:
        return 0;
      case 1:
        // Under gather 1, a column with no entry in the map gets 0.
        String colMap[] = (String[])tbl.getAttribute("statsColumns");
        if (colMap == null || colMap.length == 0) {
          return 0;
        }
        for (String colConfig : colMap) {
          if (isEntryForColumn(colConfig, c)) {
            return convertCfgToFlags(getColumnConfigFromMap(colConfig), c);
          }
        }
        return 0;

      case 2:
        final int dsTableDefault = getDataSourceStatsTableDefault(ds);
        switch (dsTableDefault) {
          case 0:
          case 3:
            return 0;
          // The DataSource default 1 gives the fullest flags the type allows. Histogram is tested
          // before string index here, so a column supporting both gets 15.
          case 1:
            if (columnSupportsHistogram(c)) {
              return 15;
            } else if (columnSupportsStringIndex(c)) {
              return 20;
            } else if (columnSupportsBoundary(c)) {
              return 7;
            } else if (columnSupportsDistinct(c)) {
              return 4;
            }
            return 0;
          // The DataSource default 2 gives at most boundary statistics: 7 for numeric or date-time
          // columns, 4 for distinct-only types such as strings.
          case 2:
            if (columnSupportsBoundary(c)) {
              return 7;
            } else if (columnSupportsDistinct(c)) {
              return 4;
            }
            return 0;
          default:
            throw new RuntimeException("Unexpected ds table default: " + getDataSourceStatsTableDefault(ds));
        }

      default:
        throw new RuntimeException("unexpected tableGather option: " + tableGather);
    }
  }
  // Returns token 1 of an entry, or null when the entry holds only a name. For
  // "AMT,ALL,null,null,null" this returns "ALL". For "AMT" it returns null, which
  // convertCfgToFlags maps to 0.
  public static String getColumnConfigFromMap(final String colInfo) {
    final String[] tokens = colInfo.split(COL_INFO_DELIM);
    if (COL_INFO_CFG >= tokens.length) {
      // this can happen when a column did not have any attributes set on its column map
      return null;
    }
    return tokens[COL_INFO_CFG];
  }
  // Returns null when the field is missing or is the text "null" in any case. Any other
  // non-numeric text makes Double.parseDouble throw NumberFormatException.
  public static Double getColumnOverrideMin(final String colConfig) {
    final String[] tokens = colConfig.split(COL_INFO_DELIM);
    if (COL_INFO_MIN >= tokens.length) {
      // this can happen when a column did not have any attributes set on its column map
      return null;
    }
    String minStr = tokens[COL_INFO_MIN];

    if (minStr == null || "null".equalsIgnoreCase(minStr)) {
      return null;
    }
    return Double.parseDouble(minStr);
  }
  public static Double getColumnOverrideMax(final String colConfig) {
    final String[] tokens = colConfig.split(COL_INFO_DELIM);
    if (COL_INFO_MAX >= tokens.length) {
      // this can happen when a column did not have any attributes set on its column map
      return null;
    }
    String maxStr = tokens[COL_INFO_MAX];

    if (maxStr == null || "null".equalsIgnoreCase(maxStr)) {
      return null;
    }
    return Double.parseDouble(maxStr);
  }
  // Same rules as the min parser, except the value is parsed as an int. "5" gives 5, and "5.0"
  // throws NumberFormatException.
  public static Integer getColumnOverrideDistinct(final String colConfig) {
    final String[] tokens = colConfig.split(COL_INFO_DELIM);
    if (COL_INFO_DISTINCT >= tokens.length) {
      // this can happen when a column did not have any attributes set on its column map
      return null;
    }
    String distinctStr = tokens[COL_INFO_DISTINCT];

    if (distinctStr == null || "null".equalsIgnoreCase(distinctStr)) {
      return null;
    }
    return Integer.parseInt(distinctStr);
  }
  // Overrides are only read back when the table gather option is 1 and the column's type supports
  // overrides. Otherwise the config is derived from the flags and min, max and distinct are
  // reported as null.
  private static ResourceStatisticsConfig.ColumnInfo getColumnInfo(final Column c) {
    final Table tbl = (Table)c.getParent();
    final Boolean isColumnOverrideSupported = StatisticsUtil.isColumnOverrideSupported(c.getDataType());
    final int tableGather = getTableStatsGatherEnabled(tbl);
    if (tableGather == 1 && isColumnOverrideSupported == true) {
      String colMap[] = (String[])tbl.getAttribute("statsColumns");
      if (colMap != null && colMap.length > 0) {
        for (String colConfig : colMap) {
          if (isEntryForColumn(colConfig, c)) {
            final String columnConfig = getColumnConfigFromMap(colConfig);
            final Double columnOverrideMin = getColumnOverrideMin(colConfig);
            final Double columnOverrideMax = getColumnOverrideMax(colConfig);
            final Integer columnOverrideDistinct = getColumnOverrideDistinct(colConfig);
            return new ResourceStatisticsConfig.ColumnInfo(c.getName(), columnConfig,
                                  columnOverrideMin, columnOverrideMax, columnOverrideDistinct,
                                  isColumnOverrideSupported);
          }
        }
      }
      // column not in list, so return just name with default config
      return new ResourceStatisticsConfig.ColumnInfo(c.getName(), convertFlagsToCfg(0), null, null, null, isColumnOverrideSupported);
    } else {
      // if not gather on, we still want the column info for the old stats gather...
      return new ResourceStatisticsConfig.ColumnInfo(c.getName(), convertFlagsToCfg(getColumnConfigFlag(c)), null, null, null, isColumnOverrideSupported);
    }
  }
  // Under gather 1, a null or empty map means no column is gathered. A listed column with
  // overrides is not gathered, because the override values replace gathered ones. Under any other
  // option, the column is gathered unless its derived flag is 0.
  public static boolean shouldGatherColumnStats(final Column c) {
    final Table tbl = (Table)c.getParent();
    final int tableGather = getTableStatsGatherEnabled(tbl);
    if (tableGather == 1) {
      String colMap[] = (String[])tbl.getAttribute("statsColumns");
      if (colMap == null || colMap.length == 0) {
        // col map null or empty means this column should not have stats
        return false;
      }
      for (String colConfig : colMap) {
        if (isEntryForColumn(colConfig, c)) {
          // if this column contains overrides, then no stats should be gatherered for it
          return !columnContainsOverrides(colConfig);
        }
      }
    } else {
      // may be ds default case, call old getFlags, if flags is 'none', no stats else gather
      return getColumnConfigFlag(c) != 0;
    }
    // if we get here, the column was not found in the map
    return false;
  }

  private static boolean isEntryForColumn(final String colConfig, final Column c) {
    return colConfig != null
           && (colConfig.equals(c.getName()) || colConfig.startsWith(c.getName() + COL_INFO_DELIM));
  }
  // An entry counts as an override when at least one of min, max or distinct is present. All three
  // must be absent for false.
  public static boolean columnContainsOverrides(final String colConfig) {
    final Double min = getColumnOverrideMin(colConfig);
    final Double max = getColumnOverrideMax(colConfig);
    final Integer distinct = getColumnOverrideDistinct(colConfig);
    return !(min == null && max == null && distinct == null);
  }
  // Only gather options 0 and 1 accept column configs. Options 2 and 3 return without writing
  // anything or validating the config. The config is checked against the column type before the
  // map is touched, so a rejected config leaves the map unchanged.
  private static void setColumnConfig(final Column c,
                                      final ResourceStatisticsConfig.ColumnInfo ci) {
    final Table tbl = (Table)c.getParent();
    if (isTable(tbl)) assertDataSourceConfigured(c);
    final int tableGather = getTableStatsGatherEnabled(tbl);
    switch (tableGather) {
      case 0:
      case 1:
        if (!columnSupportsFlags(c, convertCfgToFlags(ci.getCfg(), c))) {
          throw new ApiException("IllegalArgument", 9901200,
                                 new Object[]{ci.getCfg(), c.getPath()});
        }
        updateTableColumnMap(tbl, c, ci);
        return;

      default:
        return;
    }
  }
  // The public form carries no overrides. The entry it writes has min, max and distinct all
  // "null".
  public static void setColumnConfig(final Column c,
                                     final String flag) {
    setColumnConfig(c, new ResourceStatisticsConfig.ColumnInfo(c.getName(), flag, null, null, null,
                                                       StatisticsUtil.isColumnOverrideSupported(c.getDataType())));
  }
  // Entry order is ignored: every entry of before must equal some entry of after, and the lengths
  // must match. A null map and an empty map compare equal.
  public static boolean equalsColumnMap(final Metadata before, final Metadata after) {
    assertIsStatsSupported(before);
    assertIsStatsSupported(after);
    String colMapBefore[] = (String[])before.getAttribute("statsColumns");
    String colMapAfter[] = (String[])after.getAttribute("statsColumns");
    if ((colMapBefore == null || colMapBefore.length <= 0) && (colMapAfter == null || colMapAfter.length <= 0)) {
      return true; // both col maps are null or empty
    }
    if (colMapAfter == null || colMapBefore == null) {
      return false; // only one of them is null -- that's different...
    }
    if (colMapBefore.length != colMapAfter.length) {
      return false; // now we know none are null, the lengths must match
    }
    for (String sb : colMapBefore) {
      // now we know the col maps have same number of lines; so if any line of before is not in after, no match
      boolean found = false;
      for (String sa : colMapAfter) {
        if (sb.equals(sa)) {
          found = true;
          break;
        }
      }
      if (!found) {
        return false;
      }
    }
    return true; // all lines of before are in after, so must be equal...
  }
  @SuppressWarnings({"WeakerAccess"})
  private static void updateTableColumnMap(final Table tbl, final Column c, ResourceStatisticsConfig.ColumnInfo ci) {
    String colMap[] = (String[])tbl.getAttribute("statsColumns");
    final int flags = convertCfgToFlags(ci.getCfg(), c);
    // NONE without overrides removes the entry. NONE with any min, max or distinct override keeps
    // the column in the map with config "NONE".
    if (flags == 0 && !ci.containsColumnOverrides()) {
      // if flags are none, we want to remove this column from map
      if (colMap == null || colMap.length == 0) {
        // there is no column map now, so we have nothing to do to remove this column
        return;
      }
      // Removal copies every entry but index i into an array one shorter. For example, removing
      // i=1 from [a,b,c] gives [a,c]. Removing the only entry leaves an empty array, which
      // updateMap turns into a cleared attribute.
      for (int i = 0; i < colMap.length; i++) {
        if (isEntryForColumn(colMap[i], c)) {
          String oldMap[] = colMap;
          colMap = new String[oldMap.length - 1];
          for (int j=0; j< colMap.length; j++) {
            colMap[j]= oldMap[j>=i ?j+1 :j];
          }
          updateMap(tbl, colMap);
          return;
        }
      }
    } else {
      // we are adding or updating config for this column, so we want this column to be in the map
      if (colMap != null && colMap.length > 0) {
        // i is declared outside the loop so that i == colMap.length afterwards means no entry
        // matched.
        int i = 0;
        for (i = 0; i < colMap.length; i++) {
          if (isEntryForColumn(colMap[i], c)) {
            // found this column, update it in the list
            colMap[i] = getColumnAttrStr(ci);
            break;
          }
        }
        if (i == colMap.length) {
          // column not in map, so add it to the map
          String oldColMap[] = colMap;
          colMap = new String[colMap.length + 1];
          System.arraycopy(oldColMap, 0, colMap, 0, oldColMap.length);
          colMap[oldColMap.length] = getColumnAttrStr(ci);
        }
      } else {
        // there were no entries in the map, so add this entry...
        colMap = new String[1];
        colMap[0] = getColumnAttrStr(ci);
      }
    }
    updateMap(tbl, colMap);

  }

  // Null min, max or distinct values are appended as the literal "null", which the
  // getColumnOverride* parsers read back as null. For example: name QTY, config BOUNDARY, min 1.0,
  // max null, distinct 5 gives "QTY,BOUNDARY,1.0,null,5".
  private static String getColumnAttrStr(final ResourceStatisticsConfig.ColumnInfo ci) {
    StringBuilder sb = new StringBuilder();
    sb.append(ci.getName());
    sb.append(COL_INFO_DELIM);
    sb.append(ci.getCfg());
    sb.append(COL_INFO_DELIM);
    sb.append(ci.getMinValue());
    sb.append(COL_INFO_DELIM);
    sb.append(ci.getMaxValue());
    sb.append(COL_INFO_DELIM);
    sb.append(ci.getDistinctValue());
    return sb.toString();
  }

  // An empty array is cleared instead of stored, so every reader can treat an absent and an empty
  // map the same way.
  private static void updateMap(final Table tbl, final String colMap[]) {
    if (colMap != null && colMap.length > 0) {
      tbl.setAttribute("statsColumns", colMap);
    } else {
      tbl.clearAttribute("statsColumns");
    }
  }
  public static String[] getColumnStatConfigs(final Metadata tbl) {
    return (String[])tbl.getAttribute("statsColumns");
  }
  // Null columns are rejected and 0 (no statistics) always passes. Every other bit pattern must be
  // supported by the column's type.
  public static boolean columnSupportsFlags(final Column c, final int flags) {
    if (c == null) {
      return false;
    }
    if (flags == 0) {
      return true;
    }
    // flag bits: 1 = min, 2 = max, 4 = distinct; 15 needs a histogram, 20 a string index
    if ((flags & 0xf) == 15) {
      if (!columnSupportsHistogram(c)) {
        return false;
      }
    }
    // 0x14 tests bits 16 and 4 together. A value of 20 therefore also carries the distinct bit and
    // is checked again by the distinct test below.
    if ((flags & 0x14) == 20) {
      if (!columnSupportsStringIndex(c)) {
        return false;
      }
    }

    // This applies to 4, 7, 15 and 20, since all of them include bit 4.
    if ((flags & 4) == 4
        && !columnSupportsDistinct(c)) {
      return false;
    }
    if ((flags & 1) == 1
        && !columnSupportsMin(c)) {
      return false;
    }
    return (flags & 2) != 2
           || columnSupportsMax(c);
  }
  private static boolean columnSupportsMin(final Column c) {
    if (c == null) {
      return false;
    }
    return StatisticsUtil.isNumeric(c.getDataType()) || StatisticsUtil.isDateTime(c.getDataType());
  }
  private static boolean columnSupportsMax(final Column c) {
    return columnSupportsMin(c); // Currently the same
  }
  // Strings support distinct but not min or max. This is why BOUNDARY on a string column maps to 4
  // rather than 7.
  private static boolean columnSupportsDistinct(final Column c) {
    return c != null
           && (StatisticsUtil.isNumeric(c.getDataType())
               || StatisticsUtil.isDateTime(c.getDataType())
               || StatisticsUtil.isString(c.getDataType()));
  }
  // Min and max need a numeric or date-time type, so boundary support holds exactly for numeric
  // and date-time columns. Distinct alone also covers strings.
  static boolean columnSupportsBoundary(final Column c) {
    // Column must support distinct, min, and max to support boundary values
    if (c == null) {
      return false;
    }
    return columnSupportsDistinct(c) && columnSupportsMax(c) && columnSupportsMin(c);
  }
  static boolean columnSupportsStringIndex(final Column c) {
    // only simple columns of base type 267 support a string index
    if (c == null || !c.getDataType().isSimple()) {
      return false;
    }
    return c.getDataType().getBaseType() == 267;
  }
  static boolean columnSupportsHistogram(final Column c) {
    // histograms need a numeric or date/time column
    if (c == null) {
      return false;
    }
    final DataType dt = c.getDataType();
    return (StatisticsUtil.isNumeric(dt) || StatisticsUtil.isDateTime(dt));
  }
  /**
   * Indicates whether the Path of the specified Metadata is a "Virtual container" for tables.
   * <p>
   *
   * @param meta the Metadata of the virtual container to check.
   * @return Indicates whether the specified Path is a "Virtual container" for
   *         tables.
   */
  public static boolean isVirtual(final Metadata meta) {
    return StatisticsUtil.isVirtual(meta.getPath().toString());
  }
  /**
   * Indicates whether the specified Metadata is for a DataSource or a Virtual container.
   * <p>
   *
   * @param meta the Metadata for the DataSource or Virtual container to check.
   * @return Indicates whether the specified Metadata is for a DataSource or a Virtual container.
   */
  public static boolean isDataSource(final Metadata meta) {
    return meta != null && StatisticsUtil.isDataSource(meta.getPath().toString(),  meta.getType(), meta.getSubType(),
                                             (String)meta.getAttribute("type"));
  }
  /**
   * Indicates whether the specified Metadata is for a table or a Virtual container.
   * <p>
   *
   * @param meta the Metadata for the table or Virtual container to check.
   * @return Indicates whether the specified Metadata is for a table or a Virtual container.
   */
  public static boolean isTable(final Metadata meta) {
    return meta != null && meta.getPath() != null && StatisticsUtil.isTable(meta.getPath().toString(), meta.getType(), meta.getSubType());
  }
  /**
   * Indicates whether the specified Metadata is for a Resource that is capable of being cached. Examples of caching
   * capable Resources include a simple relational view. However, such Resources are not considered cached until they
   * are flagged as being cached (see {@link CacheApi#isCacheConfigured(Metadata)}).
   *
   * @param meta the Metadata for the Resource to check.
   * @return Indicates whether the specified Metadata is for a Resource that is capable of being cached.
   */
  public static boolean isCachableRes(final Metadata meta) {
    return (meta != null && meta.getPath() != null
            && StatisticsUtil.isCachableRes(meta.getPath().toString(), meta.getType(), meta.getSubType(),
                                            CacheApi.isCacheConfigured(meta)));
  }
  /**
   * Indicates whether the specified Metadata is for a currently-cached Resource for the specified Metadata.
   *
   * @param meta the Metadata for the cached-type Resource to check.
   * @return Indicates whether the specified Metadata is for a currently-cached Resource for the specified Metadata.
   */
  public static boolean isCachedRes(final Metadata meta) {
    // Both the cacheable check and the configured check must hold.
    return isCachableRes(meta) && CacheApi.isCacheConfigured(meta);
  }
  /**
   * Indicates whether the specified Metadata is for a Resource (a cached Resource or a Table of a DataSource) that
   * supports Statistics configuration.
   *
   * @param meta the Metadata for the Resource or RepositoryObject to check.
   * @return Indicates whether the specified Metadata is for a Resource or RepositoryObject that supports Statistics configuration.
   */
  public static boolean isStatsSupported(final Metadata meta) {
    // Tables qualify only when their resolved DataSource passes isDataSource. Cached resources
    // qualify on their own.
    return (meta != null
            && (isCachedRes(meta) || (isTable(meta) && isDataSource(getDataSource(meta)))));
  }
  /**
   * Indicates whether the specified Metadata is for a Column of a Table or Virtual Container.
   *
   * @param meta the Metadata for the Column to check.
   * @return Indicates whether the specified Metadata is for a Column.
   */
  public static boolean isColumn(final Metadata meta) {
    return (meta != null && meta.getType() == 5);
  }
  @SuppressWarnings({"unused", "WeakerAccess"})
  private static String metaToString(final Metadata meta) {
    if (meta == null) {
      return "null";
    }
    return meta.getPath() + "(" + meta.getId() + ')';
  }
  /**
   * Asserts that the specified Metadata is for a cached-type Resource. If not, then an appropriate exception is
   * thrown.
   *
   * @param meta the Metadata for the cached-type Resource to check.
   */
  public static void assertIsCachedRes(final Metadata meta) {
    // A resource that is not cacheable throws ApiException. A cacheable resource without cache
    // configured throws a plain RuntimeException.
    if (!isCachableRes(meta)) {
      throw new ApiException("IllegalArgument", 9901197,
                             new Object[]{meta.getPath()});
    }
    if (!CacheApi.isCacheConfigured(meta)) {
      throw new RuntimeException("Cache must be configured on " + meta.getPath());
    }
  }
  /**
   * Asserts that the specified Metadata is for a Resource (a cached Resource or a Table of a DataSource) that
   * supports Statistics configuration. If not, then an appropriate ApiException is thrown.
   *
   * @param meta the Metadata for the Resource or RepositoryObject to check.
   */
  public static void assertIsStatsSupported(final Metadata meta) {
    if (!isStatsSupported(meta)) {
      throw new ApiException("IllegalArgument", 9901197,
                             new Object[]{meta.getPath()});
    }
  }
  /**
   * Asserts that the specified Metadata is for a table or Virtual container configuration. If not, then an appropriate
   * ApiException is thrown.
   *
   * @param meta the Metadata for the table or Virtual container to check.
   */
  public static void assertIsTable(final Metadata meta) {
    if (!isTable(meta)) {
      throw new ApiException("IllegalArgument", 9901197,
                             new Object[]{meta.getPath()});
    }
  }
  /**
   * Asserts that the specified Metadata is for a DataSource or a Virtual container configuration. If not, then an
   * appropriate ApiException is thrown.
   *
   * @param meta the Metadata for the DataSource or Virtual container to check.
   */
  public static void assertIsDataSource(final Metadata meta) {
    if (!isDataSource(meta)) {
      throw new ApiException("IllegalArgument", 9901196,
                             new Object[]{meta.getPath()});
    }
  }
  /**
   * Asserts that the specified Metadata is for a DataSource or a Resource that supports Statistics configuration.
   * If not, then an appropriate ApiException is thrown.
   *
   * @param meta the Metadata for the DataSource or Resource to check.
   */
  public static void assertIsDataSourceOrTable(final Metadata meta) {
    if (!isDataSource(meta) && !isStatsSupported(meta)) {
      throw new ApiException("NotAllowed",
                             9901488, new Object[]{meta.getPath()});
    }
  }
  /**
   * Asserts that the DataSource, to which the specified Resource belongs, is configured for statistics gathering. If
   * not, then an appropriate ApiException is thrown.
   *
   * @param meta the Metadata for the Resource to check.
   */
  public static void assertDataSourceConfigured(final Metadata meta) {
    // The DataSource is resolved from meta itself, so this check works for tables and columns
    // alike.
    Metadata ds = getDataSource(meta);
    if (!isDataSourceStatsConfigured(ds)) {
      throw new ApiException("IllegalState", 9901198,
                             new Object[]{ds.getPath()});
    }
  }
  // Gather option 3 counts as needing gathering, and so do DataSource defaults 1 to 3. Only option
  // 0, or default 0 under option 2, returns false.
  public static boolean resourceNeedsGathering(final Metadata tableMeta) {
    if (!StatisticsApi.isResourceConfigured(tableMeta)) {
      // If the table is not configured for stats gathering (either the
      // resource, its datasource, or in the case of virtual, its parent
      // datasource)
      return false;
    }
    final int tableGather = StatisticsApi.getTableStatsGatherEnabled(tableMeta);
    switch (tableGather) {
      case 0:
        return false;
      case 1:
      case 3:
        return true;
      case 2:
        final Metadata ds = getDataSource(tableMeta);
        if (ds == null) {
          throw new RuntimeException("Could not find datasource for " + tableMeta.getPath());
        }
        final int dsTableDefault = StatisticsApi.getDataSourceStatsTableDefault(ds);
        switch (dsTableDefault) {
          case 0:
            return false;
          case 1:
          case 2:
          case 3:
            return true;
          default:
            throw new RuntimeException("Unexpected ds table default option: "
                                           + getDataSourceStatsTableDefault(ds));
        }
      default:
        throw new RuntimeException("Unexpeced statsGaherEnabled option: " + getTableStatsGatherEnabled(tableMeta));
    }
  }
  /**
   * @param datasource the REPOSITORY metadata for the data source.
   * @return the list of physical tables in this data source.
   */
  public static List<Table> getTablesInDataSource(final Metadata datasource) {
    assertIsDataSource(datasource);
    final List<Table> tables = new LinkedList<>();
    findAllTables(datasource, tables);
    return tables;
  }
  /**
   * @param container the REPOSITORY metadata for the container.
   * @return the list of physical tables in this container.
   */
  public static List<Table> getTablesInContainer(final Metadata container) {
    final List<Table> tables = new LinkedList<>();
    findAllTables(container, tables);
    return tables;
  }
  /**
   * @param meta the Metadata for the Resource to get the data source.
   * @return the Metadata for the data source.
   */
  public static Metadata getDataSource(final Metadata meta) {
    // The DataSource is looked up through meta's connection by meta's datasource id.
    return meta.getConnection().getResource(meta.getDatasourceId());
  }
  // Cached resources report their parent as their container; everything else reports its
  // DataSource.
  public static Metadata getContainer(final Metadata meta) {
    if (isCachedRes(meta)) {
      return meta.getParent();
    } else {
      return getDataSource(meta);
    }
  }
  /** Recursively find everything in the container and add it to the table list */
  private static void findAllTables(final Metadata meta, final List<Table> tables) {
    // The search is depth-first. Children of every TABLE_SUBTYPES subtype directly under meta are
    // added before those found by recursing into the children listed below.
    for (short subType : StatisticsUtil.TABLE_SUBTYPES) {
      tables.addAll(meta.getChildren((short) 2, subType));
    }
    final List<Metadata> conts = meta.getChildren((short) 1);
    for (Metadata t : conts) {
      findAllTables(t, tables);
    }
  }
  // statsConfigured is cleared here too, so disabling needs no separate write of false.
  private static void clearDataSourceAttributes(final Metadata datasource) {
    assertIsDataSource(datasource);
    datasource.clearAttribute("statsConfigured");
    datasource.clearAttribute("statsUseEnabled");
    datasource.clearAttribute("statsTableDefault");
    datasource.clearAttribute("statsNumThreads");
    datasource.clearAttribute("statsMaxTime");
  }
  private static void clearTableAttributes(final Metadata table) {
    assertIsTable(table);
    table.clearAttribute("cardinalityMin");
    table.clearAttribute("cardinalityMax");
    table.clearAttribute("cardinalityExpected");
    table.clearAttribute("statsGatherEnabled");
    table.clearAttribute("statsColumns");
    table.clearAttribute("statsMaxTime");
  }
  /**
   * Clears all Statistics configuration attributes of a {@link Metadata} and removes its statistics trigger.
   *
   * @param meta the Metadata for the Resource to clear.
   */
  public static void clearResourceAttributes(final Metadata meta) {
    // This clears the cached-resource attributes, including onCacheRefresh, and deletes only a
    // statistics trigger.
    meta.clearAttribute("statsConfigured");
    meta.clearAttribute("statsUseEnabled");
    meta.clearAttribute("cardinalityMin");
    meta.clearAttribute("cardinalityMax");
    meta.clearAttribute("cardinalityExpected");
    meta.clearAttribute("statsGatherEnabled");
    meta.clearAttribute("statsColumns");
    meta.clearAttribute("statsMaxTime");
    meta.clearAttribute("onCacheRefresh");
    removeCachedViewStatsTrigger(meta);
  }
  /**
   * Cancel gathering statistics for the Resource identified by the specified Path. The Resource must be a DataSource
   * or a Resource that supports Statistics configuration.
   *
   * @param tcontext the transaction context of the caller.
   * @param path the Path of the Resource for which to cancel gathering Statistics.
   * @param type the type of the Resource.
   */
  public static void cancelResourceStatistics(final TransactionContext tcontext, final Path path,
                                              final short type) {
    // Only DataSources and resources that support statistics can be cancelled. The same guard
    // applies to clear and refresh below.
    final Metadata meta = ResourceApi.getResource(tcontext.getRepositoryConnection(), path, type, 2, true);
    if (!isDataSource(meta) && !isStatsSupported(meta)) {
      throw new ApiException("NotAllowed",
                             9901488, new Object[]{path});
    }
    StatisticsManager.cancelGather(meta);
  }
  /**
   * Clear the statistics of the Resource identified by the specified Path. The Resource must be a DataSource
   * or a Resource that supports Statistics configuration.
   *
   * @param tcontext the transaction context of the caller.
   * @param path the Path of the Resource for which to clear Statistics.
   * @param type the type of the Resource to clear.
   */
  public static void clearResourceStatistics(final TransactionContext tcontext, final Path path,
                                             final short type) {
    final Metadata meta = ResourceApi.getResource(tcontext.getRepositoryConnection(), path, type, 2, true);
    if (!isDataSource(meta) && !isStatsSupported(meta)) {
      throw new ApiException("NotAllowed",
                             9901488, new Object[]{path});
    }
    StatisticsManager.clearResourceStatistics(meta);
  }
  /**
   * Refresh the statistics of the Resource identified by the specified Path. The Resource must be a DataSource
   * or a Resource that supports Statistics configuration.
   *
   * @param tcontext the transaction context of the caller.
   * @param path the Path of the Resource for which to refresh Statistics.
   * @param type the type of the Resource to refresh.
   */
  public static void refreshResourceStatistics(final TransactionContext tcontext, final Path path,
                                               final short type, final boolean isBlocking) {
    final Metadata meta = ResourceApi.getResource(tcontext.getRepositoryConnection(), path, type, 2, true);
    if (!isDataSource(meta) && !isStatsSupported(meta)) {
      throw new ApiException("NotAllowed",
                             9901488, new Object[]{path});
    }
    StatisticsManager.gather(meta, isBlocking);
  }
  /**
   * Returns the statistics configuration of the DataSource that is identified by the specified Path.  If the
   * DataSource is not configured for statistics gathering (see
   * {@link StatisticsApi#isDataSourceStatsConfigured(Metadata)}), only the configured flag is set.
   *
   * @param tcontext the transaction context of the caller.
   * @param path the Path of the DataSource for which to get the Statistics configuration.
   * @param type the type of the DataSource for which to get the Statistics configuration.
   * @return the statistics configuration of the DataSource identified by the specified Path.
   */
  public static DataSourceStatisticsConfig getDataSourceStatisticsConfig(final TransactionContext tcontext,
                                                                          final Path path,
                                                                          final short type) {
    final Metadata meta = ResourceApi.getResource(tcontext.getRepositoryConnection(), path, type, 1, true);
    assertIsDataSource(meta);

    final DataSourceStatisticsConfig config = new DataSourceStatisticsConfig();
    // An unconfigured DataSource reports only the configured flag. All other fields stay unset.
    if (!isDataSourceStatsConfigured(meta)) {
      config.setConfigured(false);
      return config;
    }
    config.setConfigured(true);
    config.setUseEnabled(isDataSourceStatsUseEnabled(meta));
    config.setTableDefault(getDataSourceStatsTableDefault(meta));
    config.setNumThreads(getDataSourceNumThreads(meta));
    config.setMaxTime(getDataSourceStatsMaxTime(meta));
    Trigger trigger = StatisticsApi.getResourceStatsTrigger(meta, false);
    // The same rule applies here: SCHEDULED needs an existing, enabled trigger with a schedule.
    // Otherwise the mode is MANUAL.
    if (trigger != null && trigger.getConditionSchedule() != null && trigger.isEnabled()) {
      config.setRefreshMode("SCHEDULED");
      config.setSchedule(trigger.getConditionSchedule());
      return config;
    }
    config.setRefreshMode("MANUAL");
    return config;
  }
  /**
   * Updates the statistics configuration of the DataSource that is identified by the specified Path.
   *
   * @param tcontext the transaction context of the caller.
   * @param path the Path of the DataSource for which to update the Statistics configuration.
   * @param type the type of the DataSource for which to update the Statistics configuration.
   * @param newConfig the statistics configuration for this DataSource.
   * @return the statistics configuration of the DataSource identified by the specified Path.
   */
  public static DataSourceStatisticsConfig updateDataSourceStatisticsConfig(final TransactionContext tcontext,
                                                                            final Path path, final short type,
                                                                            final DataSourceStatisticsConfig newConfig) {
    final Metadata meta = ResourceApi.getResource(tcontext.getWritableRepositoryConnection(), path, type, 2,
                                                         true);
    assertIsDataSource(meta);
    try {
      ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), (Resource)meta, path);
      // The configured flag is applied first because every later setter calls
      // assertDataSourceConfigured. Enabling in the same request lets them proceed. If the flag is
      // absent and the DataSource is not configured, they throw IllegalState.
      if (newConfig.isConfigured() != null) {
        // Disabling clears the DataSource and all of its tables and deletes the schedule. The rest
        // of newConfig is ignored.
        if (!newConfig.isConfigured()) {
          setDataSourceStatsConfigured(meta, false);
          return getDataSourceStatisticsConfig(tcontext, path, type);
        }
        setDataSourceStatsConfigured(meta, true);
      }
      if (newConfig.isUseEnabled() != null) {
        setDataSourceStatsUseEnabled(meta, newConfig.isUseEnabled());
      }
      if (newConfig.getTableDefault() != null) {
        setDataSourceStatsTableDefault(meta, newConfig.getTableDefault());
      }
      if (newConfig.getNumThreads() != null) {
        setDataSourceStatsNumThreads(meta, newConfig.getNumThreads());
      }
      if (newConfig.getMaxTime() != null) {
        setDataSourceStatsMaxTime(meta, newConfig.getMaxTime());
      }
      if (newConfig.getRefreshMode() != null) {
        // MANUAL only disables the trigger, keeping it and its schedule in the repository.
        if (newConfig.getRefreshMode().equals("MANUAL")) {
          final Trigger trigger = getResourceStatsTrigger(meta, false);
          if (trigger != null) {
            trigger.setEnabled(false);
          }
        } else if (newConfig.getRefreshMode().equals("SCHEDULED")) {
          // SCHEDULED must carry a schedule. The trigger is created on first use and is then
          // enabled with that schedule.
          if (newConfig.getSchedule() != null) {
            final Trigger trigger = getResourceStatsTrigger(meta, true);
            trigger.setEnabled(true);
            trigger.setConditionSchedule(newConfig.getSchedule());
          } else {
            throw new IllegalArgumentException(
                "<schedule> element is allowed only for SCHEDULED refresh mode");
          }
        } else {
          throw new IllegalArgumentException("Invalid refresh mode " + newConfig.getRefreshMode());
        }
      }
      return getDataSourceStatisticsConfig(tcontext, path, type);
    } finally {
      if (meta != null) {
        ImpactApi.checkDependents(meta.getConnection(), meta);
      }
    }
  }
  // A cached resource carries its own flag, while a table inherits its DataSource's flag. Anything
  // else is never configured.
  public static boolean isResourceConfigured(final Metadata meta) {
    if (isCachedRes(meta)) {
      final Boolean configured = (Boolean)meta.getAttribute("statsConfigured");
      return (configured != null && configured);
    } else if (isTable(meta)) {
      return StatisticsApi.isDataSourceStatsConfigured(getDataSource(meta));
    } else if (isDataSource(meta)) {
      return StatisticsApi.isDataSourceStatsConfigured(meta);
    } else {
      return false;
    }
  }
  // The same precedence applies as in isResourceConfigured: cached resource first, then table,
  // then DataSource.
  public static boolean isResourceUseEnabled(final Metadata meta) {
    if (isCachedRes(meta)) {
      final Boolean useEnabled = (Boolean)meta.getAttribute("statsUseEnabled");
      return (useEnabled != null && useEnabled);
    } else if (isTable(meta)) {
      return StatisticsApi.isDataSourceStatsUseEnabled(getDataSource(meta));
    } else if (isDataSource(meta)) {
      return StatisticsApi.isDataSourceStatsUseEnabled(meta);
    } else {
      return false;
    }
  }
  public static boolean isOnCacheRefresh(final Metadata meta) {
    if (isCachedRes(meta)) {
      final Boolean onCacheRefresh = (Boolean)meta.getAttribute("onCacheRefresh");
      return (onCacheRefresh != null && onCacheRefresh);
    } else {
      return false;
    }
  }
  // An unconfigured resource reports only the configured flag.
  private static CachedResourceStatisticsConfig getCachedResourceStatisticsConfig(final Metadata meta) {
    final CachedResourceStatisticsConfig cfg = new CachedResourceStatisticsConfig();

    cfg.setConfigured(isResourceConfigured(meta));
    if (!cfg.isConfigured()) {
      return cfg;
    }
    cfg.setUseEnabled(isResourceUseEnabled(meta));
    setConfigFromMeta(meta, cfg);

    cfg.setOnCacheRefresh(isOnCacheRefresh(meta));
    // While onCacheRefresh is on, no refresh mode or schedule is reported.
    if (!cfg.onCacheRefresh()) {
      Trigger trigger = StatisticsApi.getResourceCacheTrigger(meta, false);
      // SCHEDULED is reported only when the trigger exists, is enabled and has a schedule. A
      // disabled trigger that still holds a schedule reports MANUAL.
      if (trigger == null || !isStatsTrigger(trigger) || !trigger.isEnabled() || trigger.getConditionSchedule() == null) {
        cfg.setRefreshMode("MANUAL");
        return cfg;
      }
      cfg.setRefreshMode("SCHEDULED");
      cfg.setSchedule(trigger.getConditionSchedule());
    }
    return cfg;
  }

  public static CachedResourceStatisticsConfig getCachedResourceStatisticsConfig(final TransactionContext tcontext,
                                                                                 final Path path,
                                                                                 final short type) {
    final Metadata meta = ResourceApi.getResource(tcontext.getRepositoryConnection(), path, type,
                                                  1, true);
    return getCachedResourceStatisticsConfig(meta);
  }
  // The gather option is read once and reported as stored. Column info then follows, with one
  // entry per column that StatisticsManager returns.
  private static void setConfigFromMeta(final Metadata meta, final ResourceStatisticsConfig config) {
    assertIsStatsSupported(meta);
    final int statsGatherEnabled = getTableStatsGatherEnabled(meta);

    config.setCardMin(getTableCardMin(meta));
    config.setCardMax(getTableCardMax(meta));
    config.setCardExp(getTableCardExpected(meta));
    config.setStatsGatherEnalbed(statsGatherEnabled);
    config.setStatsMaxTime(getTableStatsMaxTime(meta));

    List<Column> cols = StatisticsManager.getColumnsInTable(meta);
    for (Column c : cols) {
      config.addColumnInfo(getColumnInfo(c));
    }
  }
  public static ResourceStatisticsConfig getResourceStatisticsConfig(final TransactionContext tcontext,
                                                                     final Path path, final short type) {
    final Metadata meta = ResourceApi.getResource(tcontext.getRepositoryConnection(), path, type, 1, true);
    assertIsTable(meta);

    final ResourceStatisticsConfig config = new ResourceStatisticsConfig();
    setConfigFromMeta(meta, config);
    return config;
  }
  // Unknown or null configs give 0. ALL on a column that supports neither a string index nor a
  // histogram also gives 0, as does BOUNDARY on a type that is not numeric, date-time or string.
  // Here the string index is tested before the histogram.
  private static int convertCfgToFlags(final String colConfig, final Column col) {
    if ("NONE".equals(colConfig)) {
      return 0;
    } else if ("BOUNDARY".equals(colConfig)) {
      if (StatisticsUtil.isNumeric(col.getDataType())
          || StatisticsUtil.isDateTime(col.getDataType())) {
        return (7);
      } else if (StatisticsUtil.isString(col.getDataType())) {
        return (4);
      }
    } else if ("ALL".equals(colConfig)) {
      if (columnSupportsStringIndex(col)) {
        return (20);
      } else if (columnSupportsHistogram(col)) {
        return (15);
      }
    }
    return 0;
  }
  // This is the inverse used for reporting. 15 and 20 give ALL, 0 gives NONE, and any other value
  // (7 and 4 included) gives BOUNDARY.
  private static String convertFlagsToCfg(final int flags) {
    if (flags == 0) {
      return "NONE";
    } else if ((flags & 0xf) == 15
               || (flags & 0x14) == 20) {
      return "ALL";
    } else {
      return "BOUNDARY";
    }
  }
  // The comparison is case-sensitive, so "all" is rejected.
  public static void validateColumnConfigOption(final String colConfig) {
    if (!"ALL".equals(colConfig)
        && !"BOUNDARY".equals(colConfig)
        && !"NONE".equals(colConfig)) {
      throw new ApiException("IllegalArgument", 9901401,
                             new Object[]{colConfig});
    }
  }
  public static Trigger getResourceCacheTrigger(final Metadata meta, final boolean createIfNotThere) {
    Trigger trigger = ((Resource)meta).getTrigger(false);
    // getTrigger returns a single trigger that can belong to either the cache schedule or
    // statistics. Only one whose action PATH is STATS_REFRESH_PROC_PATH counts as a statistics
    // trigger.
    if (trigger != null && !isStatsTrigger(trigger)) {
      // if this is a trigger for the cache schedule, and it is already enabled
      if (trigger.isEnabled() && createIfNotThere) {
        // if this is a schedule, return a schedule error
        throw new ApiException("IllegalState", 9901477,
                               new Object[]{meta.getPath()});
      }
      if (!trigger.isEnabled() && createIfNotThere) {
        // a disabled non-statistics trigger is replaced by a new statistics trigger
        trigger.delete();
        trigger = null;
      }
    }
    if (trigger == null && createIfNotThere) {
      // only create trigger if it is not already there
      trigger = ((Resource)meta).getTrigger(true);
      if (trigger == null) {
        // The trigger is created disabled with no schedule. Callers must enable it and set a
        // schedule before it fires.
        throw new IllegalStateException("Repository failed to create trigger for resource " + meta.getPath());
      }
      trigger.setUserId(meta.getUserId());

      trigger.setEnabled(false); // default is false, we must set enabled to true
      trigger.setConditionType("TIMER");
      trigger.setActionType("PROCEDURE");

      final Map<String, String> actionDef = new HashMap<>();
      actionDef.put("PATH", STATS_REFRESH_PROC_PATH);
      // The parameters are three single-quoted literals: the resource path, its type string and
      // false. For example: '/shared/V','<type>','false'.
      actionDef.put("PARAMETERS","'" + meta.getPath().toString()
                                             + "','" + ConvertApi.convertMetadataTypeToTypeString(meta.getType())
                                             + "','" + false + "'");
      trigger.setActionDefinition(actionDef);
    }
    return trigger;
  }
  // Statistics triggers are recognized only by their action PATH. A null trigger, or one without
  // an action definition, is not one.
  static boolean isStatsTrigger(final Trigger t) {
    // this is for statistics triggers, i.e. refreshStatistics procedure
    if (t != null) {
      final Map actionDef = t.getActionDefinition();
      if (actionDef != null) {
        final String proc = (String)actionDef.get("PATH");
        if (STATS_REFRESH_PROC_PATH.equals(proc)) {
          return true;
        }
      }
    }
    return false;
  }
  // Any trigger that is not a statistics trigger, such as a cache schedule, is left in place and
  // false is returned.
  private static boolean removeCachedViewStatsTrigger(final Metadata meta) {
    Trigger trigger = getResourceCacheTrigger(meta, false);
    if (isStatsTrigger(trigger)) {
      trigger.delete();
      return true;
    }
    return false;
  }
  public static CachedResourceStatisticsConfig updateCachedResourceStatisticsConfig(final Metadata meta,
                                                                                 final CachedResourceStatisticsConfig newConfig) {
    assertIsCachedRes(meta);

    // Fields left null keep their stored values. Configured=false wipes all statistics attributes
    // and the statistics trigger, ignores the rest of newConfig and returns the resulting config.
    if (newConfig.isConfigured() != null) {
      if (!newConfig.isConfigured()) {
        clearResourceAttributes(meta);
        removeCachedViewStatsTrigger(meta);
        return getCachedResourceStatisticsConfig(meta);
      }
      meta.setAttribute("statsConfigured", true);
    }

    if (newConfig.isUseEnabled() != null) {
      meta.setAttribute("statsUseEnabled", newConfig.isUseEnabled());
    }

    // Cached resources accept only gather options 1 and 3; 0 and 2 throw. The attribute is written
    // after the switch, so a rejected value is never stored.
    if (newConfig.getStatsGatherEnabled() != null) {
      switch (newConfig.getStatsGatherEnabled()) {
        case 1:
          break; // set the attribute at end
        case 3:
          meta.clearAttribute("statsColumns");
          break;
        default:
          throw new ApiException(
              "IllegalArgument", 9901199,
              new Object[]{ConvertApi.convertStatsGatherToXsd(newConfig.getStatsGatherEnabled()), meta.getPath()});
      }
      meta.setAttribute("statsGatherEnabled", ConvertApi.convertStatsGatherToXsd(newConfig.getStatsGatherEnabled()));
    }

    // This runs after the gather option is stored on purpose. setColumnConfig only applies column
    // entries while the gather option is 0 or 1. A cached resource defaults to 3, so its column
    // settings are dropped unless gather 1 has been stored first, in this call or an earlier one.
    updateResMetaFromConfig(meta, newConfig);

    if (newConfig.onCacheRefresh() != null) {
      // Gathering during cache refresh replaces scheduled statistics, so the statistics trigger is
      // removed. Setting it false leaves any existing trigger untouched.
      if (newConfig.onCacheRefresh()) {
        meta.setAttribute("onCacheRefresh", true);
        removeCachedViewStatsTrigger(meta);
      } else {
        meta.setAttribute("onCacheRefresh", false);
      }
    }
    return getCachedResourceStatisticsConfig(meta);
  }
  @SuppressWarnings("ThrowFromFinallyBlock")
  public static CachedResourceStatisticsConfig updateCachedResourceStatisticsConfig(
      final TransactionContext tcontext, final Path path, final short type,
      final CachedResourceStatisticsConfig newConfig) {
    // The session and the caller's right are verified before the resource is fetched for writing.
    ServerApi.verifySession(tcontext);
    AuthorizationManager authorizationManager = AuthorizationManager.Provider.getInstance();
    authorizationManager.verifyEffectiveRight(tcontext.getRepositoryConnection(), 1);

    final Metadata meta = ResourceApi.getResource(tcontext.getWritableRepositoryConnection(), path, type,
                                                         2, true);
    ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), (Resource)meta, path);

    return updateCachedResourceStatisticsConfig(meta, newConfig);
  }
  private static void updateResMetaFromConfig(final Metadata meta, final ResourceStatisticsConfig newConfig) {
    assertIsStatsSupported(meta);

    if (newConfig.getColumnInfo() != null && newConfig.getColumnInfo().size() > 0) {
      List<Column> cols = StatisticsManager.getColumnsInTable(meta);
      // Names are matched ignoring case. Entries that name no column are skipped silently. An
      // unsupported config throws, but by then earlier entries in the list have already been
      // written by this loop.
      for (ResourceStatisticsConfig.ColumnInfo ci : newConfig.getColumnInfo()) {
        for (Column c : cols) {
          if (ci.getName().equalsIgnoreCase(c.getName())) {
            if (StatisticsUtil.isStatsColumnFlagSupported(ci.getCfg(), c.getDataType())) {
              setColumnConfig(c, ci);
            } else {
              throw new ApiException("IllegalArgument",
                  9901452,
                  new Object[]{ci.getCfg(), c.getPath()});
            }
          }
        }
      }
    }

    // Null fields leave stored values alone. Negative values clear a setting, which then reads
    // back as -1.
    if (newConfig.getStatsMaxTime() != null) {
      setTableStatsMaxTime(meta, newConfig.getStatsMaxTime());
    }
    if (newConfig.getCardMin() != null) {
      setTableCardMin(meta, newConfig.getCardMin());
    }
    if (newConfig.getCardMax() != null) {
      setTableCardMax(meta, newConfig.getCardMax());
    }
    if (newConfig.getCardExp() != null) {
      setTableCardExp(meta, newConfig.getCardExp());
    }
  }

  @SuppressWarnings("ThrowFromFinallyBlock")
  public static ResourceStatisticsConfig updateResourceStatisticsConfig(final TransactionContext tcontext,
                                                                        final Path path, final short type,
                                                                        final ResourceStatisticsConfig newConfig) {
    ServerApi.verifySession(tcontext);
    AuthorizationManager authorizationManager = AuthorizationManager.Provider.getInstance();
    authorizationManager.verifyEffectiveRight(tcontext.getRepositoryConnection(), 1);

    final Metadata meta = ResourceApi.getResource(tcontext.getWritableRepositoryConnection(), path, type,
                                                         2, true);
    assertIsTable(meta);
    assertDataSourceConfigured(getDataSource(meta));
    ResourceApi.checkMayUpdateIfLocked(tcontext.getRepositoryConnection(), (Resource)meta, path);

    // The gather option is applied before the column entries because setColumnConfig ignores them
    // unless the option is 0 or 1. A table left on the DataSource default (2) or on 3 keeps no
    // per-column settings.
    if (newConfig.getStatsGatherEnabled() != null) {
      setTableStatsGatherEnabled(meta, newConfig.getStatsGatherEnabled());
    }

    updateResMetaFromConfig(meta, newConfig);

    return getResourceStatisticsConfig(tcontext, path, type);
  }

  public static Trigger getResourceStatsTrigger(final Metadata ds, final boolean createIfNotThere) {
    final Container datasource = (Container)ds;
    // The statistics schedule is the DataSource child named "ScheduledStatistics". A ds that is
    // not a Container fails the cast with ClassCastException.
    Trigger trigger = (Trigger)datasource.getMetadata("ScheduledStatistics", (short) 12);
    if (trigger == null && createIfNotThere) {
      // A new schedule starts hidden, disabled and on a timer, running the STATISTICS action on
      // the DataSource path. Callers enable it and set the schedule.
      trigger = (Trigger)datasource.createMetadata("ScheduledStatistics", (short) 12,
                                                   (short) 0);
      trigger.setUserId(datasource.getUserId());

      trigger.setEnabled(false); // default is false, we must set enabled to true
      trigger.setConditionType("TIMER");
      trigger.setActionType("STATISTICS");

      final Map<String, String> actionDef = new HashMap<>();
      actionDef.put("PATH", ds.getPath().toString());
      trigger.setActionDefinition(actionDef);
      trigger.setAttribute("hidden", Boolean.TRUE);
      // validate the new trigger against the repository
      try{
        // The new trigger is checked against the repository before it is returned. Any failure is
        // rethrown as IllegalStateException, so a trigger that fails the check is never returned.
        ImpactApi.testTriggerImpact(ds.getConnection(), trigger);
      }catch(Exception e){
        throw new IllegalStateException(e);
      }
    }
    return trigger;
  }
}
