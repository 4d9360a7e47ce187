package com.telrator.common.transform.codegen.resource;

import com.telrator.common.repository.Path;

/**
 * Holds the resource provider the server installs for transform code generation.
 */
public class CommonResourceHelper {

  private static volatile CommonResourceProvider provider;

  private CommonResourceHelper() {
  }

  public static void setResourceProvider(CommonResourceProvider resourceProvider) {
    provider = resourceProvider;
  }

  /** The subtype of the resource, or 0 when no provider is installed or it cannot tell. */
  public static short getResourceSubType(Path path, short type) {
    CommonResourceProvider p = provider;
    return p != null ? p.getResourceSubType(path, type) : 0;
  }
}
