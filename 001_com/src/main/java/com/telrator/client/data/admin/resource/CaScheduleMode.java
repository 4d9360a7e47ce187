package com.telrator.client.data.admin.resource;

/**
 * The modes of a schedule (see com.telrator.common.api.Schedule).
 */
public enum CaScheduleMode {
  INTERVAL, CALENDAR, NONE;

  public String getXmlString() {
    return name();
  }
}
