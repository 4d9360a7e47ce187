package com.telrator.server.qe.physical.util.sql;

// SKELETON-FQ
public class SelectableSqlGenerator {
}
