package com.telrator.common.snmp;

// SKELETON
public class SnmpConstants {
}
