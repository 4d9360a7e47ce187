package com.telrator.common.api;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * When something runs: mode NONE (never by itself), INTERVAL (every interval seconds from the
 * start time) or CALENDAR (every count periods from the start time; periods 2 day, 3 week,
 * 4 month, 5 year). An end time of 0 means no end. The last run and last scheduled times are
 * kept so the next run time follows on from them.
 */
public class Schedule {

  private String mode = "NONE";
  private long startTime;
  private long endTime;
  private int interval;
  private int count;
  private int period;
  private boolean isCluster;
  private long lastRunTime;
  private long lastScheduledTime;
  /** Entries of the map this schedule was made from, kept when it is turned into a map again. */
  private final Map<String, Object> stored = new HashMap<String, Object>();

  public Schedule() {
  }

  /** An INTERVAL schedule; start and end in milliseconds, interval in seconds. */
  public Schedule(long startTime, long endTime, int interval) {
    this.mode = "INTERVAL";
    this.startTime = startTime;
    this.endTime = endTime;
    this.interval = interval;
  }

  /** A CALENDAR schedule: every count periods. */
  public Schedule(long startTime, long endTime, int count, int period) {
    this.mode = "CALENDAR";
    this.startTime = startTime;
    this.endTime = endTime;
    this.count = count;
    this.period = period;
  }

  /** A schedule from the map convertToMap made; null gives a schedule of mode NONE. */
  public Schedule(Map map) {
    if (map == null)
      return;
    for (Object o : map.entrySet()) {
      Map.Entry e = (Map.Entry) o;
      stored.put(String.valueOf(e.getKey()), e.getValue());
    }
    if (map.get("mode") != null)
      mode = (String) map.get("mode");
    startTime = longValue(map.get("startTime"), 0);
    endTime = longValue(map.get("endTime"), 0);
    interval = (int) longValue(map.get("interval"), 0);
    count = (int) longValue(map.get("count"), 0);
    period = (int) longValue(map.get("period"), 0);
    isCluster = Boolean.TRUE.equals(map.get("isCluster"));
  }

  static long longValue(Object value, long absent) {
    return value instanceof Number ? ((Number) value).longValue() : absent;
  }

  public Map convertToMap() {
    Map<String, Object> map = new HashMap<String, Object>(stored);
    map.put("mode", mode);
    map.put("startTime", Long.valueOf(startTime));
    map.put("endTime", Long.valueOf(endTime));
    map.put("interval", Integer.valueOf(interval));
    map.put("count", Integer.valueOf(count));
    map.put("period", Integer.valueOf(period));
    map.put("isCluster", Boolean.valueOf(isCluster));
    return map;
  }

  /**
   * The first run time after the last scheduled time and after now, 0 when there is none (mode
   * NONE, no step, or past the end time).
   */
  public long getNextRunTime() {
    return nextSlotAfter(Math.max(lastScheduledTime, System.currentTimeMillis()));
  }

  /** The first slot of the schedule later than the given time, 0 if none. */
  long nextSlotAfter(long after) {
    long next;
    if ("INTERVAL".equals(mode)) {
      if (after < startTime)
        next = startTime;
      else if (interval <= 0)
        return 0;
      else {
        long step = interval * 1000L;
        next = startTime + ((after - startTime) / step + 1) * step;
      }
    } else if ("CALENDAR".equals(mode)) {
      if (after < startTime)
        next = startTime;
      else {
        int field = calendarField(period);
        if (field < 0 || count <= 0)
          return 0;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startTime);
        for (int k = 1; c.getTimeInMillis() <= after; k++) {
          c.setTimeInMillis(startTime);
          c.add(field, k * count);
        }
        next = c.getTimeInMillis();
      }
    } else {
      return 0;
    }
    return endTime > 0 && next > endTime ? 0 : next;
  }

  private static int calendarField(int period) {
    switch (period) {
      case 2: return Calendar.DAY_OF_MONTH;
      case 3: return Calendar.WEEK_OF_YEAR;
      case 4: return Calendar.MONTH;
      case 5: return Calendar.YEAR;
      default: return -1;
    }
  }

  /** How often it runs, e.g. "Every 15 minutes" or "Every 2 weeks". */
  public String getFrequencyDescription() {
    if ("INTERVAL".equals(mode)) {
      if (interval > 0 && interval % 3600 == 0)
        return "Every " + interval / 3600 + " hour(s)";
      if (interval > 0 && interval % 60 == 0)
        return "Every " + interval / 60 + " minute(s)";
      return "Every " + interval + " second(s)";
    }
    if ("CALENDAR".equals(mode)) {
      String[] units = {"", "", "day(s)", "week(s)", "month(s)", "year(s)"};
      return "Every " + count + " " + (period >= 2 && period <= 5 ? units[period] : "period(s)");
    }
    return "Once";
  }

  /** Same mode, times, step and cluster setting. */
  public boolean isEqual(Schedule other) {
    return other != null && mode.equals(other.mode) && startTime == other.startTime && endTime == other.endTime
        && interval == other.interval && count == other.count && period == other.period
        && isCluster == other.isCluster;
  }

  public String getMode() {
    return mode;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public int getInterval() {
    return interval;
  }

  public void setInterval(int interval) {
    this.interval = interval;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public int getPeriod() {
    return period;
  }

  public void setPeriod(int period) {
    this.period = period;
  }

  /** True when one node of a cluster runs it for all. */
  public boolean getIsCluster() {
    return isCluster;
  }

  public void setIsCluster(boolean isCluster) {
    this.isCluster = isCluster;
  }

  public void setLastRunTime(long lastRunTime) {
    this.lastRunTime = lastRunTime;
  }

  public void setLastScheduledTime(long lastScheduledTime) {
    this.lastScheduledTime = lastScheduledTime;
  }
}
