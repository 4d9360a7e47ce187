package com.telrator.server.qe;

public class QueryExecutionContext {
}
