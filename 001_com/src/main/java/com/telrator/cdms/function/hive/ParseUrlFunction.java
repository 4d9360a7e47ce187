package com.telrator.cdms.function.hive;

// SKELETON-FQ
public class ParseUrlFunction {
}
