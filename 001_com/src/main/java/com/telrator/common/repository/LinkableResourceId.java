package com.telrator.common.repository;

/**
 * A resource id that may stand for a link: it carries the path of the link's target and the name
 * to show, both null for a plain resource.
 */
public class LinkableResourceId extends PathTypeSubtype {

  private Path linkTargetPath;
  private final String displayName;

  public LinkableResourceId(Path path, short type, short subtype, Path linkTargetPath, String displayName) {
    super(path, type, subtype);
    this.linkTargetPath = linkTargetPath;
    this.displayName = displayName;
  }

  public LinkableResourceId(String path, short type, short subtype, Path linkTargetPath, String displayName) {
    this(new Path(path), type, subtype, linkTargetPath, displayName);
  }

  public LinkableResourceId(PathTypeSubtype resourceId, Path linkTargetPath, String displayName) {
    this(resourceId.path, resourceId.type, resourceId.subtype, linkTargetPath, displayName);
  }

  /** The path, type and subtype alone, comparable with other resource ids. */
  public PathTypeSubtype getResourceId() {
    return new PathTypeSubtype(path, type, subtype);
  }

  public Path getLinkTargetPath() {
    return linkTargetPath;
  }

  public void setLinkTargetPath(Path linkTargetPath) {
    this.linkTargetPath = linkTargetPath;
  }

  public String getDisplayName() {
    return displayName;
  }
}
