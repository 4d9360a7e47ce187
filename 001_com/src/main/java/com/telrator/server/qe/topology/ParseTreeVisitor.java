package com.telrator.server.qe.topology;

// SKELETON-FQ
public class ParseTreeVisitor {
}
