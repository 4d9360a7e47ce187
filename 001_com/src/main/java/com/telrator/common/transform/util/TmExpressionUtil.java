package com.telrator.common.transform.util;

import com.telrator.common.transform.expr.Expression;
import com.telrator.common.transform.expr.PathIdentifier;
import com.telrator.common.transform.expr.types.canonical.ValueType;
import com.telrator.common.transform.model.TransformModel;
import com.telrator.data.wrapper.ElementWrapper;

/**
 * Works out the types of the expressions of a transform.
 */
public class TmExpressionUtil {

  private TmExpressionUtil() {
  }

  /**
   * The type of the element a path leads to in the model. A path to no element, or another
   * expression, has no type: null, or an IllegalArgumentException when required.
   */
  public static ValueType getExpressionType(TransformModel model, Expression expression, boolean required) {
    ElementWrapper element = expression instanceof PathIdentifier
        ? model.getElementWrapper((PathIdentifier) expression) : null;
    if (element == null && required) {
      throw new IllegalArgumentException("No type for '" + expression + "'.");
    }
    return element == null ? null : element.getDataType();
  }
}
