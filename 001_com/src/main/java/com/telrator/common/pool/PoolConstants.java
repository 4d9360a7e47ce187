package com.telrator.common.pool;

// SKELETON
public class PoolConstants {
}
