package com.telrator.cdms.datasource.jms;

/**
 * Constants of this data source kind; its implementers share them.
 */
public interface JmsConstants {
}
