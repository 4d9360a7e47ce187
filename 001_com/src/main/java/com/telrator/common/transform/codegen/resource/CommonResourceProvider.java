package com.telrator.common.transform.codegen.resource;

import com.telrator.common.repository.Path;

/**
 * Answers questions about the resources a transform refers to; the server installs one.
 */
public interface CommonResourceProvider {

  /** The subtype of the resource, or 0 when it cannot be determined. */
  short getResourceSubType(Path path, short type);
}
