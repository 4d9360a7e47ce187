package com.telrator.common.archive;

// SKELETON
public class ArchiveHeaderCoder {
}
