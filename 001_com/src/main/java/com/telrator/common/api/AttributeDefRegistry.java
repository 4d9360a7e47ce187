/*
 * Indexes definitions by config id; definitions without one are skipped, and a later definition
 * with the same id replaces the earlier one.
 */
package com.telrator.common.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds attribute definitions by their config id.
 */
public class AttributeDefRegistry {

  private final Map<String, AttributeDef> byId = new HashMap<String, AttributeDef>();

  public void addAll(AttributeDefList defs) {
    for (AttributeDef d : defs)
      if (d.getConfigID() != null)
        byId.put(d.getConfigID(), d);
  }

  public AttributeDef getById(String configId) {
    return byId.get(configId);
  }
}
