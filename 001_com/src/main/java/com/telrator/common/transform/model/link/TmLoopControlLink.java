package com.telrator.common.transform.model.link;

import com.telrator.common.transform.expr.PathIdentifier;
import com.telrator.common.transform.model.TransformModel;

/**
 * Feeds the repeating element at the source path to a loop iterator, or a loop's result to the
 * target.
 */
public class TmLoopControlLink extends TmLink {

  public TmLoopControlLink(PathIdentifier sourcePath, PathIdentifier targetPath) {
    super(sourcePath, targetPath);
  }

  /** A link made for the model (TransformModelFactory.addLink adds it). */
  public TmLoopControlLink(TransformModel model, PathIdentifier sourcePath, PathIdentifier targetPath) {
    this(sourcePath, targetPath);
  }
}
