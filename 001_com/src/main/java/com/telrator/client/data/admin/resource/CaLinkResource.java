/*
 * Describes a link resource by the path of its target and the CaResourceType of that target.
 */
package com.telrator.client.data.admin.resource;

/**
 * A link to another resource.
 */
public class CaLinkResource extends CaResource {

  private String linkTargetPath;
  private CaResourceType targetType;

  public String getLinkTargetPath() {
    return linkTargetPath;
  }

  public CaResourceType getTargetType() {
    return targetType;
  }
}
