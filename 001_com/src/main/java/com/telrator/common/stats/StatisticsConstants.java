package com.telrator.common.stats;

/**
 * Constants of data statistics; the statistics API implements it.
 */
public interface StatisticsConstants {
}
