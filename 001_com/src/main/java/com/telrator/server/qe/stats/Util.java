package com.telrator.server.qe.stats;

// SKELETON-FQ
public class Util {
}
