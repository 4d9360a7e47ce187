/*
 * Holds a fixed pair of source and target paths; TransformModelFactory.addLink creates subclasses
 * reflectively through their (TransformModel, PathIdentifier, PathIdentifier) constructor and adds
 * them to the model's links.
 */
package com.telrator.common.transform.model.link;

import com.telrator.common.transform.expr.PathIdentifier;

/**
 * A link of a transform from one path to another.
 */
public abstract class TmLink {

  private final PathIdentifier sourcePath;
  private final PathIdentifier targetPath;

  /**
   * Stores both paths as given, without checking for null.
   */
  protected TmLink(PathIdentifier sourcePath, PathIdentifier targetPath) {
    this.sourcePath = sourcePath;
    this.targetPath = targetPath;
  }

  public PathIdentifier getSourcePath() {
    return sourcePath;
  }

  public PathIdentifier getTargetPath() {
    return targetPath;
  }
}
