package com.telrator.common;

// SKELETON
public class Predicate<T0> {
}
