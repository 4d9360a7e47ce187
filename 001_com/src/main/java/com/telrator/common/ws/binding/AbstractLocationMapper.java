package com.telrator.common.ws.binding;

import java.util.HashMap;
import java.util.Map;

/**
 * A location mapper that maps each old location once and then keeps the result, so every reference
 * to one document gets the same new location. Mappings can also be given ahead.
 */
public abstract class AbstractLocationMapper implements LocationMapper {

  private final Map<String, String> mappings = new HashMap<String, String>();

  public void addLocationMapping(String oldLocation, String newLocation) {
    mappings.put(oldLocation, newLocation);
  }

  public synchronized String getMappedLocation(String oldLocation) throws Exception {
    String newLocation = mappings.get(oldLocation);
    if (newLocation == null) {
      newLocation = mapLocation(oldLocation);
      mappings.put(oldLocation, newLocation);
    }
    return newLocation;
  }

  /** The new location of a document not mapped before. */
  public abstract String mapLocation(String oldLocation) throws Exception;
}
