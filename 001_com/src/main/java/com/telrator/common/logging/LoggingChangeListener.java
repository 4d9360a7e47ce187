package com.telrator.common.logging;

// SKELETON
public class LoggingChangeListener {
}
