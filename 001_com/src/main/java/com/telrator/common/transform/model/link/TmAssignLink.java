package com.telrator.common.transform.model.link;

import com.telrator.common.transform.expr.PathIdentifier;

/**
 * Assigns the value at the source path to the parameter at the target path.
 */
public class TmAssignLink extends TmLink {

  public TmAssignLink(PathIdentifier sourcePath, PathIdentifier targetPath) {
    super(sourcePath, targetPath);
  }
}
