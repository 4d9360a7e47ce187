package com.telrator.server.qe.physical.operator;

// SKELETON-FQ
public class Scan {
}
