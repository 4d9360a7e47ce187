/*
 * Stores port paths in a HashMap keyed by a Pair of target address and SOAP action.
 */
package com.telrator.server.soa.runtime.implementation.cis.dispatch;

import java.util.HashMap;
import java.util.Map;

public class PathMap implements IPathMap {

  private Map<Pair<String, String>, String> pathMap;

  public PathMap() {
    pathMap = new HashMap<Pair<String, String>, String>();
  }

  @Override
  public String get(String targetAddress, String soapAction) {
    // Each call builds a fresh Pair, so lookups match stored entries only through Pair's equals
    // and hashCode; put on an existing pair replaces its port path.
    Pair<String, String> key = new Pair<String, String>(targetAddress,
                                                        soapAction);
    return pathMap.get(key);
  }

  @Override
  public void put(String targetAddress, String soapAction, String portPath) {
    Pair<String, String> key = new Pair<String, String>(targetAddress,
                                                        soapAction);
    pathMap.put(key, portPath);
  }

  @Override
  public void remove(String targetAddress, String soapAction) {
    Pair<String, String> key = new Pair<String, String>(targetAddress,
                                                        soapAction);
    pathMap.remove(key);
  }
}
