package com.telrator.common.event;

// SKELETON
public class EventType {
}
