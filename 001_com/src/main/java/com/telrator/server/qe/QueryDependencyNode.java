package com.telrator.server.qe;

/**
 * A resource that an executed query read: the id of its metadata in the repository.
 */
public class QueryDependencyNode {
  private final int metadataId;

  public QueryDependencyNode(int metadataId) {
    this.metadataId = metadataId;
  }

  public int getMetadataId() {
    return metadataId;
  }
}
