package com.telrator.server.qe.stats;

import com.telrator.common.api.Schedule;

/**
 * A statistics setting that is refreshed "MANUAL"ly or "SCHEDULED" on a schedule.
 */
public interface Scheduled {
  String getRefreshMode();

  void setRefreshMode(String refreshMode);

  Schedule getSchedule();

  void setSchedule(Schedule schedule);
}
