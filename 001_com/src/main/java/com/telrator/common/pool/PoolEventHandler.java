package com.telrator.common.pool;

// SKELETON
public interface PoolEventHandler<T0> {
}
