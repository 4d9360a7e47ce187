package com.telrator.cdms.datasource.excel.poi;

/**
 * Constants of this data source kind; its implementers share them.
 */
public interface ExcelPOIConstants {
}
