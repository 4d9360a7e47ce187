package com.telrator.cdms.datasource.file;

/**
 * Constants of this data source kind; its implementers share them.
 */
public interface FileConstants {
}
