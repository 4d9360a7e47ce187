package com.telrator.common.pool;

// SKELETON
public interface PoolStat {
}
