package com.telrator.common.ws.binding;

import java.net.URI;

/**
 * Maps the locations of a root document and the documents it imports to locations relative to the
 * root's folder: the root becomes its file name, a document below the root's folder its relative
 * path. A location that is not below it stays as it is.
 */
public class ImportLocationMapper extends AbstractLocationMapper {

  private final URI rootFolder;

  public ImportLocationMapper(String rootLocation) {
    this.rootFolder = URI.create(rootLocation).resolve(".");
  }

  @Override
  public String mapLocation(String oldLocation) throws Exception {
    URI relative = rootFolder.relativize(URI.create(oldLocation));
    return relative.isAbsolute() || relative.toString().length() == 0 ? oldLocation : relative.toString();
  }
}
