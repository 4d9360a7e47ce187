package com.telrator.common;

// SKELETON
public class ImmutablePair<T0,T1> {
}
