package com.telrator.common.pool;

// SKELETON
public class PoolableInvalidException extends Exception {
}
