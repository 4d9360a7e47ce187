package com.telrator.client.data.admin.resource;

import com.telrator.client.internal.CaJavaXmlCoder;
import java.util.List;

/**
 * A resource with its cache configuration and privileges, as created in one call.
 */
public class CaResourceBundle extends CaJavaXmlCoder {

  private CaResource resource;
  private CaCacheConfig cacheConfig;
  private List<CaPrivilegeEntry> privilegeEntries;

  public CaResource getResource() {
    return resource;
  }

  public CaCacheConfig getCacheConfig() {
    return cacheConfig;
  }

  public List<CaPrivilegeEntry> getPrivilegeEntries() {
    return privilegeEntries;
  }
}
