package com.telrator.common.archive;

import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The changes that an archive import makes to what it imports: relocations and rebinds of paths
 * (each a Path[2] of from and to), attribute values to set (String[4] of path, resource type,
 * attribute, value), excluded resources (String[2] of path and type), owners to replace
 * (String[4] of old domain, old user, new domain, new user) and the kinds of resources not to
 * import. It also collects which resources were relocated and rebound.
 */
public class ArchiveChangeInfo {

  /** Target path of a relocation that drops the resource from the import. */
  public static final String NO_IMPORT = "noimport";

  private List relocates = new ArrayList();
  private List rebinds = new ArrayList();
  private List attributeValues;
  private List excludes;
  private List reusers;
  private Set noImportTypes;
  private Set noImportSubtypes;
  private Set noImportDatasourceTypes;
  private final Map<ResourceRef, ResourceRef> relocateMap = new HashMap<ResourceRef, ResourceRef>();
  private final Map<ResourceRef, ResourceRef> rebindMap = new HashMap<ResourceRef, ResourceRef>();
  private Map<ResourceRef, ResourceRef> mergedMap;

  public List getRelocates() {
    return relocates;
  }

  public void setRelocates(List relocates) {
    this.relocates = relocates == null ? new ArrayList() : new ArrayList(relocates);
  }

  public void addRelocate(Path from, Path to) {
    relocates.add(new Path[] { from, to });
  }

  /** A relocation that is applied before all others. */
  public void addPriorityRelocate(Path from, Path to) {
    relocates.add(0, new Path[] { from, to });
  }

  public List getRebinds() {
    return rebinds;
  }

  public void setRebinds(List rebinds) {
    this.rebinds = rebinds == null ? new ArrayList() : new ArrayList(rebinds);
  }

  public List getAttributeValues() {
    return attributeValues;
  }

  public void setAttributeValues(List attributeValues) {
    this.attributeValues = attributeValues;
  }

  public void addAttributeValue(String path, String type, String attribute, String value) {
    if (attributeValues == null) {
      attributeValues = new ArrayList();
    }
    attributeValues.add(new String[] { path, type, attribute, value });
  }

  public List getExcludes() {
    return excludes;
  }

  public void setExcludes(List excludes) {
    this.excludes = excludes;
  }

  public List getReusers() {
    return reusers;
  }

  public void setReusers(List reusers) {
    this.reusers = reusers;
  }

  /** The resource types (Short), subtypes (Short) and data source types (String) not imported. */
  public void setNoImportTypes(Set types, Set subtypes, Set datasourceTypes) {
    this.noImportTypes = types;
    this.noImportSubtypes = subtypes;
    this.noImportDatasourceTypes = datasourceTypes;
  }

  public boolean noImportType(short type) {
    return noImportTypes != null && noImportTypes.contains(Short.valueOf(type));
  }

  public boolean noImportSubtype(short subtype) {
    return noImportSubtypes != null && noImportSubtypes.contains(Short.valueOf(subtype));
  }

  public boolean noImportDatasourceType(String type) {
    return type != null && noImportDatasourceTypes != null && noImportDatasourceTypes.contains(type);
  }

  /** Resources moved by relocations, old to new. */
  public Map<ResourceRef, ResourceRef> getRelocateMap() {
    return relocateMap;
  }

  /** References changed by rebinds, old to new. */
  public Map<ResourceRef, ResourceRef> getRebindMap() {
    return rebindMap;
  }

  public void mapRebind(ResourceRef from, ResourceRef to) {
    rebindMap.put(from, to);
  }

  public void addRebind(Map<ResourceRef, ResourceRef> rebinds) {
    rebindMap.putAll(rebinds);
  }

  /**
   * Orders the relocations and rebinds so that the more specific (longer) source path comes
   * first; "noimport" relocations stay in front.
   */
  public void preProcess() {
    Comparator<Object> bySpecificity = new Comparator<Object>() {
      public int compare(Object a, Object b) {
        Path[] pa = (Path[]) a;
        Path[] pb = (Path[]) b;
        boolean na = NO_IMPORT.equals(pa[1].toString());
        boolean nb = NO_IMPORT.equals(pb[1].toString());
        if (na != nb) {
          return na ? -1 : 1;
        }
        return pb[0].getNumParts() - pa[0].getNumParts();
      }
    };
    Collections.sort(relocates, bySpecificity);
    Collections.sort(rebinds, bySpecificity);
  }

  /** Joins the relocated and rebound references into one map (rebinds win). */
  public void createMergedMap() {
    mergedMap = new HashMap<ResourceRef, ResourceRef>(relocateMap);
    mergedMap.putAll(rebindMap);
  }

  public Map<ResourceRef, ResourceRef> getMergedMap() {
    return mergedMap;
  }
}
