package com.telrator.data.wrapper;

import com.telrator.common.transform.expr.Name;
import com.telrator.common.transform.expr.PathIdentifier;
import com.telrator.common.transform.expr.types.canonical.ProjectedValueType;
import com.telrator.common.transform.expr.types.canonical.ValueType;

import java.util.List;

/**
 * An element of a transform signature as the transform model hands it out
 * (TransformModel.getElementWrapper): its name and path, its item type and how often it occurs.
 */
public interface ElementWrapper
{
  Name getName();

  PathIdentifier getPath();

  /** The type of one occurrence. */
  ValueType getDataType();

  void setDataType(ValueType dataType);

  /** The type with the element's occurrence and projection qualifications. */
  ProjectedValueType getAsProjectedValueType();

  int getMinOccurs();

  int getMaxOccurs();

  /** Occurs exactly once. */
  boolean isSingleton();

  List<ElementWrapper> getChildElements();
}
