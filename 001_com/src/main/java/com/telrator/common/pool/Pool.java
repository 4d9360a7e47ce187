package com.telrator.common.pool;

// SKELETON
public class Pool<T0> {
}
