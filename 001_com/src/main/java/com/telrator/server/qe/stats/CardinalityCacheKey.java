package com.telrator.server.qe.stats;

/**
 * The key of a resource's statistics in the CardinalityCache: the id of its table or column.
 */
public class CardinalityCacheKey {
  private final int resourceId;

  public CardinalityCacheKey(int resourceId) {
    this.resourceId = resourceId;
  }

  public int getResourceId() {
    return resourceId;
  }

  public boolean equals(Object o) {
    return o instanceof CardinalityCacheKey && ((CardinalityCacheKey) o).resourceId == resourceId;
  }

  public int hashCode() {
    return resourceId;
  }

  public String toString() {
    return "CardinalityCacheKey(" + resourceId + ")";
  }
}
