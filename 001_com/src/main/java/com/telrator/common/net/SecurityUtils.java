package com.telrator.common.net;

// SKELETON
public class SecurityUtils {
}
