package com.telrator.server.qe.util;

// SKELETON-FQ
public class QEDataSourceMetaInfo {
}
