package com.telrator.common.event;

// SKELETON
public interface EventConstants {
}
