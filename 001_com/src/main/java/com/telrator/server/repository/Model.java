/*
 * Declares a repository Resource that carries a model as two opaque byte blobs (model and
 * cross-model), three string arrays of properties (model, cross-model and table-model), three sets
 * of PathType references (member, descendent and related) and a RelationshipCriteria.
 */
package com.telrator.server.repository;

import com.telrator.common.repository.PathType;
import com.telrator.common.repository.RelationshipCriteria;

import java.util.Set;

public interface Model
    extends Resource
{
  byte[] getModelBlob();

  void setModelBlob(final byte[] modelBlob);

  byte[] getCrossModelBlob();

  void setCrossModelBlob(final byte[] modelBlob);

  String[] getModelProperties();

  @SuppressWarnings("unused")
  void setModelProperties(final String[] modelProperties);

  String[] getCrossModelProperties();

  void setCrossModelProperties(final String[] modelProperties);

  String[] getTableModelProperties();

  @SuppressWarnings("unused")
  void setTableModelProperties(final String[] tableModelProperties);

  /**
   * References are exchanged as whole Sets; the interface offers no call to add or remove a single
   * entry.
   */
  Set<PathType> getMemberResourceRefs();

  void setMemberResourceRefs(Set<PathType> memberRefs);

  Set<PathType> getDescendentResourceRefs();

  @SuppressWarnings("unused")
  void setDescendentResourceRefs(final Set<PathType> descendentRefs);

  Set<PathType> getRelatedResourceRefs();

  void setRelatedResourceRefs(final Set<PathType> relatedRefs);

  void setRelationshipCriteria(final RelationshipCriteria relationshipCriteria);

  RelationshipCriteria getRelationshipCriteria();
}
