package com.telrator.server.qe.physical.util;

// SKELETON-FQ
public class FunctionExecutor {
}
