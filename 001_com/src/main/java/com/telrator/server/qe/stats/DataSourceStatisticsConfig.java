package com.telrator.server.qe.stats;

import com.telrator.common.api.Schedule;

/**
 * The statistics settings of a data source: whether they are configured and used, the default
 * gathering of its tables, how many threads and how much time (seconds) a gathering may take,
 * and how it is refreshed.
 */
public class DataSourceStatisticsConfig implements Scheduled {
  private boolean configured;
  private boolean useEnabled;
  private int tableDefault;
  private int numThreads;
  private int maxTime;
  private String refreshMode;
  private Schedule schedule;

  public boolean isConfigured() {
    return configured;
  }

  public void setConfigured(boolean configured) {
    this.configured = configured;
  }

  public boolean isUseEnabled() {
    return useEnabled;
  }

  public void setUseEnabled(boolean useEnabled) {
    this.useEnabled = useEnabled;
  }

  public int getTableDefault() {
    return tableDefault;
  }

  public void setTableDefault(int tableDefault) {
    this.tableDefault = tableDefault;
  }

  public int getNumThreads() {
    return numThreads;
  }

  public void setNumThreads(int numThreads) {
    this.numThreads = numThreads;
  }

  public int getMaxTime() {
    return maxTime;
  }

  public void setMaxTime(int maxTime) {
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
