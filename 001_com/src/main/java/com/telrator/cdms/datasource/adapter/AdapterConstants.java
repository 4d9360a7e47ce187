package com.telrator.cdms.datasource.adapter;

/**
 * Constants of this data source kind; its implementers share them.
 */
public interface AdapterConstants {
}
