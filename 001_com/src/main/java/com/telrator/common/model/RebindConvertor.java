package com.telrator.common.model;

import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tells where moved resources went, from a map of old to new resource references, and holds the
 * unqualified references of the script being rebound.
 */
public class RebindConvertor {

  private final Map<Path, Path> paths = new LinkedHashMap<Path, Path>();
  private Map unqualifiedReferences;

  public RebindConvertor(Map map) {
    for (Object o : map.entrySet()) {
      Map.Entry e = (Map.Entry) o;
      Path from = e.getKey() instanceof ResourceRef ? ((ResourceRef) e.getKey()).getPath() : (Path) e.getKey();
      Path to = e.getValue() instanceof ResourceRef ? ((ResourceRef) e.getValue()).getPath() : (Path) e.getValue();
      if (from != null && to != null && !from.equals(to)) {
        paths.put(from, to);
      }
    }
  }

  /** The old-to-new paths of the moved resources. */
  public Map<Path, Path> getPaths() {
    return paths;
  }

  /** The new path of a moved resource, or null. */
  public Path convert(Path path) {
    return paths.get(path);
  }

  /** The names a script uses without path, with the paths they stand for. */
  public void setUnqualifiedReferences(Map references) {
    this.unqualifiedReferences = references;
  }

  public Map getUnqualifiedReferences() {
    return unqualifiedReferences;
  }

  public void clearAll() {
    unqualifiedReferences = null;
  }
}
