package com.telrator.common.task;

// SKELETON
public class TaskStatus {
}
