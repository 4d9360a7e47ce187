/*
 * Holds a schedule as parseXml reads it from same-named child elements, with numbers parsed from
 * trimmed text and missing elements left null.
 */
package com.telrator.client.data.admin.resource;

import com.telrator.client.internal.CaJavaXmlCoder;
import com.telrator.client.internal.CaToken;
import java.util.Calendar;

/**
 * A schedule (see com.telrator.common.api.Schedule).
 */
public class CaSchedule extends CaJavaXmlCoder {

  /**
   * Matched against the enum constant names: the text INTERVAL gives INTERVAL, and any other token
   * ends parsing with an XmlException.
   */
  private CaScheduleMode mode;
  /**
   * Parsed from xsd:dateTime text by ConvertApi.
   */
  private Calendar startTime;
  private Integer interval;
  private CaToken period;
  private Integer count;
  private Long fromTimeInADay;
  private Long endTimeInADay;
  private Integer recurringDay;
  private Boolean isCluster;

  public CaScheduleMode getMode() {
    return mode;
  }

  public Calendar getStartTime() {
    return startTime;
  }

  public Integer getInterval() {
    return interval;
  }

  public CaToken getPeriod() {
    return period;
  }

  public Integer getCount() {
    return count;
  }

  public Long getFromTimeInADay() {
    return fromTimeInADay;
  }

  public Long getEndTimeInADay() {
    return endTimeInADay;
  }

  public Integer getRecurringDay() {
    return recurringDay;
  }

  public Boolean getIsCluster() {
    return isCluster;
  }
}
