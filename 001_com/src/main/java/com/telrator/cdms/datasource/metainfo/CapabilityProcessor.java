/*
 * Turns one capability key and value into entries in a given map.
 */
package com.telrator.cdms.datasource.metainfo;

import java.util.Map;

/**
 * Defines processing custom capabilties
 *
 */
public interface CapabilityProcessor {
    public void process(Map<String, Object> existingCustomProperties, String key, String value);
}
