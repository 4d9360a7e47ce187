package com.telrator.common.archive;

// SKELETON
public class UnclosableInputStream {
}
