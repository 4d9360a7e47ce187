package com.telrator.server.qe;

// SKELETON-FQ
public class QueryResult {
}
