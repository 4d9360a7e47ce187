package com.telrator.common;

// SKELETON
public class BindableList<T0> {
}
