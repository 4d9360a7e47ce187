package com.telrator.common.pool;

// SKELETON
public class PoolInvalidException extends Exception {
}
