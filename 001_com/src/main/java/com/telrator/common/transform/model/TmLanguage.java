package com.telrator.common.transform.model;

/**
 * The expression languages of a transform, each with its own function catalog.
 */
public enum TmLanguage {
  SQL, SQL_SCRIPT, CUSTOM, XQUERY
}
