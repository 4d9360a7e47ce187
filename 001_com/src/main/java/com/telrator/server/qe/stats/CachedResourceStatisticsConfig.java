package com.telrator.server.qe.stats;

import com.telrator.common.api.Schedule;

/**
 * The statistics settings of a cached table: those of any table, whether they are configured
 * and used, and whether its statistics are gathered on each cache refresh or else refreshed
 * "MANUAL"ly or "SCHEDULED".
 */
public class CachedResourceStatisticsConfig extends ResourceStatisticsConfig implements Scheduled {
  private Boolean configured;
  private Boolean useEnabled;
  private Boolean onCacheRefresh;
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

  public Boolean onCacheRefresh() {
    return onCacheRefresh;
  }

  public void setOnCacheRefresh(Boolean onCacheRefresh) {
    this.onCacheRefresh = onCacheRefresh;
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
