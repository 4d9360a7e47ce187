/*
 * Narrows the run times of a base Schedule to a daily time window and a set of weekdays.
 * getNextRunTime takes the base schedule's next time and steps through later slots with
 * nextSlotAfter until isAllowed accepts one, giving up after 366 days. The restriction is carried
 * through the map form by the Map constructor and convertToMap, and isEqual compares it along with
 * the base fields.
 */
package com.telrator.common.api;

import java.util.Calendar;
import java.util.Map;

/**
 * A schedule that runs only within a window of the day (fromTimeInADay to endTimeInADay,
 * milliseconds after midnight) and on some days of the week (recurringDay: bit
 * 1 << (Calendar.DAY_OF_WEEK - 1) for each day). -1 leaves the window or the days open.
 */
public class ScheduleWithRecurrenceRestriction extends Schedule {

  /**
   * Milliseconds in a day, 86,400,000; it is a long, so the 366 * DAY limit is computed in long
   * arithmetic.
   */
  private static final long DAY = 24L * 3600 * 1000;

  private long fromTimeInADay = -1;
  private long endTimeInADay = -1;
  /**
   * Bitmask of allowed days: Monday (DAY_OF_WEEK 2) is bit 1 << 1 = 2, and Monday plus Friday (6)
   * is 2 | 32 = 34; -1 allows every day.
   */
  private int recurringDay = -1;

  public ScheduleWithRecurrenceRestriction() {
  }

  public ScheduleWithRecurrenceRestriction(long startTime, long endTime, int interval) {
    super(startTime, endTime, interval);
  }

  public ScheduleWithRecurrenceRestriction(long startTime, long endTime, int count, int period) {
    super(startTime, endTime, count, period);
  }

  public ScheduleWithRecurrenceRestriction(long startTime, long endTime, int interval, long fromTimeInADay,
      long endTimeInADay, int recurringDay) {
    super(startTime, endTime, interval);
    setRestriction(fromTimeInADay, endTimeInADay, recurringDay);
  }

  public ScheduleWithRecurrenceRestriction(long startTime, long endTime, int count, int period, long fromTimeInADay,
      long endTimeInADay, int recurringDay) {
    super(startTime, endTime, count, period);
    setRestriction(fromTimeInADay, endTimeInADay, recurringDay);
  }

  public ScheduleWithRecurrenceRestriction(Map map) {
    super(map);
    // A null map leaves all three fields at -1, so neither a window nor a day limit applies.
    if (map != null)
      setRestriction(longValue(map.get("fromTimeInADay"), -1), longValue(map.get("endTimeInADay"), -1),
          (int) longValue(map.get("recurringDay"), -1));
  }

  private void setRestriction(long from, long end, int days) {
    fromTimeInADay = from;
    endTimeInADay = end;
    recurringDay = days;
  }

  @Override
  public Map convertToMap() {
    Map map = super.convertToMap();
    map.put("fromTimeInADay", Long.valueOf(fromTimeInADay));
    map.put("endTimeInADay", Long.valueOf(endTimeInADay));
    map.put("recurringDay", Integer.valueOf(recurringDay));
    return map;
  }

  @Override
  public long getNextRunTime() {
    long next = super.getNextRunTime();
    // at most one year of slots is looked at for one allowed by the restriction
    long limit = next + 366 * DAY;
    // A first time of 0 or below is returned unchanged; otherwise the loop stops at the first
    // allowed slot, or at the one-year limit, which makes the result 0.
    while (next > 0 && next < limit && !isAllowed(next))
      next = nextSlotAfter(next);
    return next >= limit ? 0 : next;
  }

  private boolean isAllowed(long time) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    if (recurringDay != -1 && (recurringDay & (1 << (c.get(Calendar.DAY_OF_WEEK) - 1))) == 0)
      return false;
    // Time of day in the default time zone: 09:30:00.000 gives (9*60+30)*60*1000 = 34,200,000.
    long ofDay = ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000
        + c.get(Calendar.MILLISECOND);
    if (fromTimeInADay != -1 && ofDay < fromTimeInADay)
      return false;
    // Both ends of the window are inclusive.
    return endTimeInADay == -1 || ofDay <= endTimeInADay;
  }

  @Override
  public boolean isEqual(Schedule other) {
    if (!super.isEqual(other))
      return false;
    if (!(other instanceof ScheduleWithRecurrenceRestriction))
      return recurringDay == -1 && fromTimeInADay == -1 && endTimeInADay == -1;
    ScheduleWithRecurrenceRestriction o = (ScheduleWithRecurrenceRestriction) other;
    return fromTimeInADay == o.fromTimeInADay && endTimeInADay == o.endTimeInADay && recurringDay == o.recurringDay;
  }

  public long getFromTimeInADay() {
    return fromTimeInADay;
  }

  public void setFromTimeInADay(long fromTimeInADay) {
    this.fromTimeInADay = fromTimeInADay;
  }

  public long getEndTimeInADay() {
    return endTimeInADay;
  }

  public void setEndTimeInADay(long endTimeInADay) {
    this.endTimeInADay = endTimeInADay;
  }

  public int getRecurringDay() {
    return recurringDay;
  }

  public void setRecurringDay(int recurringDay) {
    this.recurringDay = recurringDay;
  }
}
