package com.telrator.server.qe.logical;

// SKELETON-FQ
public class SubQueryPlanGenerator {
}
