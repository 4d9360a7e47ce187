package com.telrator.common.console;

// SKELETON
public class TableActionEnableValidator {
}
