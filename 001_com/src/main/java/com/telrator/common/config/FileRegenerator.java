package com.telrator.common.config;

// SKELETON
public class FileRegenerator {
}
