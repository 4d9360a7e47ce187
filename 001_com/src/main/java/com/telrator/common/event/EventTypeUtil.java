package com.telrator.common.event;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds event types by SNMP id.
 */
public class EventTypeUtil {

  private static final Map<Integer, EventType> bySnmpId = new HashMap<Integer, EventType>();

  static {
    for (EventType t : EventType.values()) {
      bySnmpId.put(t.getSnmpId(), t);
    }
  }

  /** The type with the SNMP id, or INVALID. */
  public static EventType getTypeFromSnmpId(int snmpId) {
    EventType t = bySnmpId.get(snmpId);
    return t == null ? EventType.INVALID : t;
  }
}
