package com.telrator.server.qe;

// SKELETON-FQ
public class QueryEngineException extends com.telrator.common.CompositeException {
}
