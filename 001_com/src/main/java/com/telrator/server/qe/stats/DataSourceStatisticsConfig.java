package com.telrator.server.qe.stats;

import com.telrator.common.api.Schedule;

/**
 * The statistics settings of a data source: whether they are configured and used, the default
 * gathering of its tables, how many threads and how much time (seconds) a gathering may take,
 * and how it is refreshed.
 */
public class DataSourceStatisticsConfig implements Scheduled {
  private Boolean configured;
  private Boolean useEnabled;
  private Integer tableDefault;
  private Integer numThreads;
  private Integer maxTime;
  private String refreshMode;
  private Schedule schedule;

  public Boolean isConfigured() {
    return configured;
  }

  public void setConfigured(Boolean configured) {
    this.configured = configured;
  }

  public Boolean isUseEnabled() {
    return useEnabled;
  }

  public void setUseEnabled(Boolean useEnabled) {
    this.useEnabled = useEnabled;
  }

  public Integer getTableDefault() {
    return tableDefault;
  }

  public void setTableDefault(Integer tableDefault) {
    this.tableDefault = tableDefault;
  }

  public Integer getNumThreads() {
    return numThreads;
  }

  public void setNumThreads(Integer numThreads) {
    this.numThreads = numThreads;
  }

  public Integer getMaxTime() {
    return maxTime;
  }

  public void setMaxTime(Integer maxTime) {
    this.maxTime = maxTime;
  }

  public String getRefreshMode() {
    return refreshMode;
  }

  public void setRefreshMode(String refreshMode) {
    this.refreshMode = refreshMode;
  }

  public Schedule getSchedule() {
    return schedule;
  }

  public void setSchedule(Schedule schedule) {
    this.schedule = schedule;
  }
}
