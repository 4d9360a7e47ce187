package com.telrator.cdms.datasource.util.driver;

/**
 * Marker interface for adapters that can be extended.
 */
public interface ExtendableAdapter extends Adapter {
}
