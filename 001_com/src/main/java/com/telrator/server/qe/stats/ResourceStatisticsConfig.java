/*
 * Holds a table's statistics settings in mutable boxed fields that stay null until their setter
 * runs, plus an ordered list of per-column settings. Setters take primitive ints, so a setting can
 * be given a value but never cleared back to null. Each ColumnInfo is fixed once built, while the
 * column list grows through addColumnInfo and is handed out directly.
 */
package com.telrator.server.qe.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * The statistics settings of a table: its cardinality bounds and expected cardinality (-1 when
 * not set), whether and how long (seconds) its statistics are gathered, and its columns'
 * settings.
 */
public class ResourceStatisticsConfig {

  /**
   * A column's statistics setting (cfg) and the minimum, maximum and distinct count given in
   * place of gathered ones (null when not given).
   */
  public static class ColumnInfo {
    private final String name;
    private final String cfg;
    private final Double minValue;
    private final Double maxValue;
    private final Integer distinctValue;
    /**
     * Returned as is by enableColumnOverrides and may be null; whether any override values are
     * present is checked separately by containsColumnOverrides.
     */
    private final Boolean columnOverrideSupported;

    public ColumnInfo(String name, String cfg, Double minValue, Double maxValue, Integer distinctValue,
        Boolean columnOverrideSupported) {
      this.name = name;
      this.cfg = cfg;
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.distinctValue = distinctValue;
      this.columnOverrideSupported = columnOverrideSupported;
    }

    public String getName() {
      return name;
    }

    public String getCfg() {
      return cfg;
    }

    public Double getMinValue() {
      return minValue;
    }

    public Double getMaxValue() {
      return maxValue;
    }

    public Integer getDistinctValue() {
      return distinctValue;
    }

    public Boolean enableColumnOverrides() {
      return columnOverrideSupported;
    }

    /**
     * True when at least one of the three given values is present; cfg and columnOverrideSupported
     * play no part, so a ColumnInfo with only distinctValue 10 gives true.
     */
    public boolean containsColumnOverrides() {
      return minValue != null || maxValue != null || distinctValue != null;
    }
  }

  /**
   * Null until the matching setter is called; the getters hand back that null rather than a
   * default.
   */
  private Integer cardMin;
  private Integer cardMax;
  private Integer cardExp;
  private Integer statsGatherEnabled;
  private Integer statsMaxTime;
  private final List<ColumnInfo> columnInfo = new ArrayList<ColumnInfo>();

  public Integer getCardMin() {
    return cardMin;
  }

  public void setCardMin(int cardMin) {
    this.cardMin = cardMin;
  }

  public Integer getCardMax() {
    return cardMax;
  }

  public void setCardMax(int cardMax) {
    this.cardMax = cardMax;
  }

  public Integer getCardExp() {
    return cardExp;
  }

  public void setCardExp(int cardExp) {
    this.cardExp = cardExp;
  }

  public Integer getStatsGatherEnabled() {
    return statsGatherEnabled;
  }

  public void setStatsGatherEnalbed(int statsGatherEnabled) {
    this.statsGatherEnabled = statsGatherEnabled;
  }

  public Integer getStatsMaxTime() {
    return statsMaxTime;
  }

  public void setStatsMaxTime(int statsMaxTime) {
    this.statsMaxTime = statsMaxTime;
  }

  /**
   * The live list, not a copy, so a caller's changes to it show in this config.
   */
  public List<ColumnInfo> getColumnInfo() {
    return columnInfo;
  }

  /**
   * Appends in call order with no check on names, so two entries for the same column are both
   * kept.
   */
  public void addColumnInfo(ColumnInfo info) {
    columnInfo.add(info);
  }
}
