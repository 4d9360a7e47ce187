package com.telrator.common.event;

import java.text.MessageFormat;

/**
 * Severities, exposures and the per-event data of server events (see EventType).
 */
public class EventConstants {

  /**
   * Where an event goes: NONE, the handlers by their flag bits (DATABASE 1, FILE 2, SNMP 4,
   * CUSTOM 8), and ALL. A setting lists them, e.g. "DATABASE,FILE".
   */
  public static final String[] EXPOSURE = { "NONE", "DATABASE", "FILE", "SNMP", "CUSTOM", "ALL" };

  /** Severities by id; ids of 2 and more are serious enough to fire triggers. */
  public static final String[] SEVERITY = { "INFO", "LOW", "MEDIUM", "HIGH" };

  /** The flag bits of the exposure names in the text. */
  public static int getExposureFlags(String s) {
    int flags = 0;
    for (int i = 1; i < EXPOSURE.length - 1; i++) {
      if (s.indexOf(EXPOSURE[i]) >= 0 || s.indexOf(EXPOSURE[EXPOSURE.length - 1]) >= 0) {
        flags |= 1 << (i - 1);
      }
    }
    return flags;
  }

  /** The id of the severity name, -1 if unknown. */
  public static int getSeverityId(String severity) {
    for (int i = 0; i < SEVERITY.length; i++) {
      if (SEVERITY[i].equalsIgnoreCase(severity)) {
        return i;
      }
    }
    return -1;
  }

  /** The setting that holds the exposure of the event, or null. */
  public static String getConfigKey(int snmpId) {
    return EventTypeUtil.getTypeFromSnmpId(snmpId).getConfigKey();
  }

  public static String getSnmpName(int snmpId) {
    return EventTypeUtil.getTypeFromSnmpId(snmpId).getSnmpName();
  }

  public static String getEventSeverity(int snmpId) {
    return EventTypeUtil.getTypeFromSnmpId(snmpId).getSeverity();
  }

  public static String getEventStatus(int snmpId) {
    return EventTypeUtil.getTypeFromSnmpId(snmpId).getStatus();
  }

  /** The description of an event without values; null for an unknown id. */
  public static String getEventDescription(int snmpId) {
    EventType t = EventTypeUtil.getTypeFromSnmpId(snmpId);
    return t == EventType.INVALID ? null : MessageFormat.format(t.getDescription(), new Object[0]);
  }

  /**
   * The description with the values filled in; values beyond the description's placeholders are
   * added at its end. Null for an unknown id.
   */
  public static String getEventDescription(int snmpId, String[] values) {
    EventType t = EventTypeUtil.getTypeFromSnmpId(snmpId);
    if (t == EventType.INVALID) {
      return null;
    }
    String d = t.getDescription();
    StringBuilder sb = new StringBuilder(MessageFormat.format(d, (Object[]) values));
    int used = 0;
    while (d.indexOf("{" + used + "}") >= 0) {
      used++;
    }
    for (int i = used; i < values.length; i++) {
      sb.append(i == 0 ? ": " : ", ").append(values[i]);
    }
    return sb.toString();
  }
}
