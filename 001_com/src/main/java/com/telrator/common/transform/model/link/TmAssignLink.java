package com.telrator.common.transform.model.link;

import com.telrator.common.transform.expr.PathIdentifier;
import com.telrator.common.transform.model.TransformModel;

/**
 * Assigns the value at the source path to the parameter at the target path.
 */
public class TmAssignLink extends TmLink {

  public TmAssignLink(PathIdentifier sourcePath, PathIdentifier targetPath) {
    super(sourcePath, targetPath);
  }

  /** A link made for the model (TransformModelFactory.addLink adds it). */
  public TmAssignLink(TransformModel model, PathIdentifier sourcePath, PathIdentifier targetPath) {
    this(sourcePath, targetPath);
  }
}
