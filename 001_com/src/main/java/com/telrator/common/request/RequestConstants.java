package com.telrator.common.request;

// SKELETON
public class RequestConstants {
}
