package com.telrator.common.pool;

// SKELETON
public class AbstractPoolableFactory<T0> {
}
