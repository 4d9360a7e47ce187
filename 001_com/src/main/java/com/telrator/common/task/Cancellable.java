package com.telrator.common.task;

// SKELETON
public interface Cancellable {
}
