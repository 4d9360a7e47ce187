package com.telrator.common;

// SKELETON
public class Pair<T0,T1,T2> {
}
