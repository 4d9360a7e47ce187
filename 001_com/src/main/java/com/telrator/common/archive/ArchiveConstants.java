package com.telrator.common.archive;

// SKELETON
public interface ArchiveConstants {
}
