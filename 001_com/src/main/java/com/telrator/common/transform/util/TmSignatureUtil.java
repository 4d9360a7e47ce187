package com.telrator.common.transform.util;

import com.telrator.common.transform.expr.Name;
import com.telrator.common.transform.expr.types.canonical.ValueType;
import com.telrator.common.transform.model.TmDirection;
import com.telrator.common.transform.model.TmParameter;
import com.telrator.common.transform.model.TransformModel;
import com.telrator.common.transform.model.node.TmInvokeResourceNode;
import com.telrator.common.transform.model.node.TmNode;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the signature of a resource into transform parameters.
 */
public class TmSignatureUtil {

  private static final short TYPE_TABLE = 2;
  private static final short TYPE_PROCEDURE = 3;

  private TmSignatureUtil() {
  }

  /** Parameters of the transform itself. */
  public static List<TmParameter> recordDataType2TmParameters(TransformModel model, RecordDataType dataType, short resourceType) {
    return recordDataType2TmParameters((TmNode) null, dataType, resourceType);
  }

  public static List<TmParameter> recordDataType2TmParameters(TmInvokeResourceNode node, RecordDataType dataType, short resourceType) {
    return recordDataType2TmParameters((TmNode) node, dataType, resourceType);
  }

  /**
   * A procedure gives one parameter per element, in the element's direction; a table one output
   * holding any number of its rows; any other resource one output holding its data type once. The
   * one output is named "result", as paths into the node name it.
   */
  private static List<TmParameter> recordDataType2TmParameters(TmNode owner, RecordDataType dataType, short resourceType) {
    List<TmParameter> parameters = new ArrayList<TmParameter>();
    if (resourceType == TYPE_PROCEDURE) {
      for (int i = 0; i < dataType.getNumElements(); i++) {
        RecordElement element = dataType.getElement(i);
        parameters.add(new TmParameter(owner, new Name(element.getNamespace(), element.getName()),
            new ValueType(element.getDataType()), TmDirection.fromCisDirection(element.getDirection()),
            element.isNullable() != 2, 1, 1));
      }
    } else {
      parameters.add(new TmParameter(owner, TmInvokeResourceNode.NAME_RESULT, new ValueType(dataType), TmDirection.OUT,
          true, resourceType == TYPE_TABLE ? 0 : 1, resourceType == TYPE_TABLE ? Integer.MAX_VALUE : 1));
    }
    return parameters;
  }
}
