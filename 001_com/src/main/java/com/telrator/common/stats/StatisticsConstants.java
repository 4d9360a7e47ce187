package com.telrator.common.stats;

// SKELETON
public interface StatisticsConstants {
}
