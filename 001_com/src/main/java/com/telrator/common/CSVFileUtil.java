package com.telrator.common;

// SKELETON
public class CSVFileUtil {
}
