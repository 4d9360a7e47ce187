package com.telrator.common.stats;

// SKELETON
public class StatisticsUtil {
}
