package com.telrator.common.event;

// SKELETON
public class EventTypeUtil {
}
