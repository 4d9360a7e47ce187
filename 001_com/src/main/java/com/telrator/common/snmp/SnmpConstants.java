package com.telrator.common.snmp;

/**
 * The variables of the server's SNMP traps.
 */
public class SnmpConstants {

  /** Variables every trap carries first: event time, server host and server HTTP port. */
  public static final int COMMON_VARIABLES = 3;

  /** Most event values a trap carries after the common variables. */
  public static final int MAX_EVENT_VALUES = 16;

  /**
   * The ids (last part of each variable's OID) of the trap of the event: 1 to 3 for the common
   * variables, then one id per event value. Every event uses the same variables.
   */
  public static int[] getSnmpTrapVariableIds(int snmpId) {
    int[] ids = new int[COMMON_VARIABLES + MAX_EVENT_VALUES];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = i + 1;
    }
    return ids;
  }
}
