package com.telrator.server.qe.physical.dataship;

// SKELETON-FQ
public class TempTableInfo {
}
