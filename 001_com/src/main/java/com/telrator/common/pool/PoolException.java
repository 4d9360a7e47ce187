package com.telrator.common.pool;

// SKELETON
public class PoolException extends Exception {
}
