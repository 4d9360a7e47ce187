package com.telrator.common.version;

// SKELETON
public class VersionInfo {
}
